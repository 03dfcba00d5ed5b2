/*
 * A processor with one input and one output that fits polynomials along rank-1 data. The input is
 * a copy of the TAnyData passed first, and the output is a renamed copy of the input.
 * processInputDataPart hands the input's first slice and an order to
 * DorsaVan_2.interpolatePolynom, which writes into the output slice. The other hooks do nothing
 * and return null.
 */
package DorsaVan;

import ZendaLix.System.TSystem;
import ZendaLix.TAnyData;
import ZendaLix.TAnyType;
import ZendaLix.TUnit;
import ZendaLix.VBException;

import MiteNex.VBEvent;

/**
 * Input and output are equal sized.
 */
public class TInterpolator extends AProcessor{
	private static final long serialVersionUID = 1483542374520579574L;

	public TInterpolator(AProcessor parent, String startupParamsFile, Class<?> clazz) {
		// Passing a null class registers the processor under TInterpolator itself.
		super(parent, 1, 1, startupParamsFile, clazz == null ? TInterpolator.class : clazz);
	}

	@Override
	protected void privateThreadReceive(VBEvent event) {
	}

	@Override
	protected void allocateIOdata(int index, boolean isInput, TUnit... args) {
		if(isInput){
			if(args != null && args.length > 0 && args[0] instanceof TAnyData){
				TAnyData dataIn = (TAnyData) args[0];
				
				inputData[0] = new TAnyData(dataIn);
			}
			else
				VBException.stopHere(
					"\n\t" + TSystem.className(this) 
					+ ".allocateIOdata(int iDataIndex, boolean doOnInputData, TUnit... args="+args+
					")\n\n"
					+ "\tBad args",
					true
				);
		}
		else{
			
			// Output allocation copies inputData[0], so the input must be allocated first; this
			// keeps both the same size.
			outputData[0] = new TAnyData(inputData[0]);
			outputData[0].setName("Interp("+outputData[0].getName()+")");
		}
	}

	@Override
	public String processInputDataPart(int index, int mode, int pos, int length, TUnit... args) {
		String error = null;
		
		if(isDebug) TSystem.println(TSystem.className(this)+".processInputDataPart: ENTER...");
		
		if(
			args != null && args.length > 0 
			&& args[0] instanceof TAnyData && ((TAnyData) args[0]).getRank() == 1
		){
			
			// Allocation comes before dim is read, because dim is taken from the input copy.
			allocateIOdata(args);
			
			int dim, nRange = 2;
			dim = inputData[0].getDimension(0);
			
			// The order defaults to 2; an INT in args[1] replaces it with its absolute value, so
			// -3 gives 3.
			if(args.length > 1 && args[1] != null && args[1].getType().equals(TAnyType.DataType.INT)){
				nRange = Math.abs(args[1].getValueInt());
			}
			
			
			DorsaVan_2.interpolatePolynom(
				inputData[0].getSliceBuffer(0), 
				nRange, 
				dim, 
				outputData[0].getSliceBuffer(0)
			);
			
			this.setStatusLabel("Order = " + nRange); 
		}
		else error = TSystem.className(this) + ".processInputDataPart(int iDataIndex, int iMODE, int pos, int length, TUnit... args="+args+")";
		
		if(isDebug) TSystem.println(TSystem.className(this)+".processInputDataPart: EXIT '"+error+"'");
		
		// null means success; otherwise the string names the call that received unsuitable args.
		return error;
	}

	@Override
	public String processInputDataSyncronously(int index, TAnyData data) {
		return null;
	}

	@Override
	protected void initializeParameters() {
	}

	@Override
	public String processInputData(int index, int mode) {
		return null;
	}

	@Override
	protected void onEditParameterBlock(boolean isStart, boolean cancel) {
	}

	@Override
	public void setOwner(Object owner) {
	}

	@Override
	public String testInputData(TAnyData data, int index) {
		return null;
	}

}
