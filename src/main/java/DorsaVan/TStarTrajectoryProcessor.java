/*
 * Turns four sampled inputs (X, Y, declination and right ascension, per the loop's comments) into
 * four outputs named X_pole, Y_pole, A_s=Decl and PSI_s=R.A. Inputs 2 and 3 are first smoothed by
 * a child TInterpolator at order 2, and every output is a zeroed copy shaped like input 0. Each
 * processing call reallocates from args and then recomputes every sample. The computation uses
 * each sample's time from input 0's axis and the Longitude and Theta parameters, which the
 * constructor seeds with defaults.
 */
package DorsaVan;

import javax.swing.WindowConstants;

import ZendaLix.System.TSystem;
import ZendaLix.TAnyData;
import ZendaLix.TUnit;
import ZendaLix.VBException;

import MiteNex.VBEvent;

public class TStarTrajectoryProcessor extends AProcessor {

	private static final long serialVersionUID = 1152467823319882606L;

	public TStarTrajectoryProcessor(
		AProcessor parent, 
		String startupParamsFile, 
		Class<?> clazz
	) {
		super(parent, 4, 4, startupParamsFile, clazz == null ? TStarTrajectoryProcessor.class : clazz);
		initializeParameters();
	}

	/**
	 * Reuses the first child that is a TInterpolator. Only if none exists is one created under
	 * this processor, shown, placed at its left bottom and kept from running in parallel.
	 */
	private TInterpolator getInterpolator(){
		TInterpolator retVal = null;
		int i;
		
		for(i = 0; i < getChildrenCount(); i++){
			if(
				getChildProcessor(i) instanceof TInterpolator
			)
			{
				retVal = (TInterpolator) getChildProcessor(i);
				break;
			}
		}
		
		if(retVal == null){
			retVal = new TInterpolator(this, null, null);
			retVal.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
			retVal.setRelativePosition(this, TSystem.Position.LEFT_BOTTOM);
			retVal.setAllowingParallel(false);
			retVal.setVisible(true);
		}
		
		return retVal;
	}
	@Override
	protected void allocateIOdata(int index, boolean isInput,
			TUnit... args) {
		TAnyData inputAnyDat;
		
		// At least four data items must be passed, even when only one index is being allocated.
		if(args == null || args.length < 4)
			VBException.stopHere(
				"\n\t" + TSystem.className(this) 
				+ ".allocateIOdata(int iDataIndex="+index
				+", boolean doOnInputData="+isInput
				+", TUnit... args"+args+")\n\n"
				+ "\tERROR"
				,true
			);
		
		if(isInput){
			if(index >= args.length || !(args[index] instanceof TAnyData))
				VBException.stopHere(
					"\n\t" + TSystem.className(this) 
					+ ".allocateIOdata(int iDataIndex="+index
					+", boolean doOnInputData="+isInput
					+", TUnit... args"+args+")\n\n"
					+ "\tERROR"
					,false
				);
			
			inputAnyDat = (TAnyData) args[index];
			// Runs synchronously over the whole first dimension with order 2; the stored input is
			// a copy of the interpolator's output 0, not of the raw data.
			if(index >1){
				// inputs 2 and 3 are passed through the interpolator
				getInterpolator().addData(0, 
					START_PROCESSING | SYNCHRONOUS,
					0,
					inputAnyDat.getDimension(0),
					inputAnyDat,
					new TUnit("Order", 2, TUnit.Unit.NONE)
				);
				inputData[index] = new TAnyData(getInterpolator().outputData[0]);
			}else
				inputData[index] = new TAnyData(inputAnyDat);
		}
		else{
			// Outputs are created from input 0, so it must be allocated before any output.
			outputData[index] = new TAnyData(inputData[0]);
			outputData[index].operatorZero();
			switch(index){
				case 0:
					outputData[index].setName("X_pole");
					outputData[index].setUnit(TUnit.Unit.PIX);
				break;
				case 1:
					outputData[index].setName("Y_pole");
					outputData[index].setUnit(TUnit.Unit.PIX);
				break;
				case 2:
					outputData[index].setName("A_s=Decl");
					outputData[index].setUnit(TUnit.Unit.PIX);
				break;
				case 3:
					outputData[index].setName("PSI_s=R.A.");
					outputData[index].setUnit(TUnit.Unit.DEG);
				break;
			}
		}
	}

	@Override
	public String processInputDataPart(int index, int mode, int pos,
			int length, TUnit... args) {
		String 		retVal = null;
		
		// index, mode, pos and length are not used, and the call always returns null.
		allocateIOdata(args);
		
		solve();

		return retVal;
	}

	private void solve() {
		// All four inputs are read at the same index, so each needs at least as many samples as
		// input 0.
		int i, n=inputData[0].getDimension(0);
		double azi, ev, rightAsscent, haEv;
		double coordT, siCoordT;
		double si2_s, co2_s, h, cosDecl;
		double x, y, z, decl, c_To_L, s_To_L;
		
		for(i =0; i < n; i++){
			//0	1	2	3
			//X	Y	Decl	R.A.
			// x and dX/dT are mirrored, so that the sky turns as TStar has it; X_pole is mirrored back.
			x = -inputData[0].getSliceBuffer(0).dPointer()[i];
			y = inputData[1].getSliceBuffer(0).dPointer()[i];
			decl = -inputData[2].getSliceBuffer(0).dPointer()[i];
			rightAsscent = inputData[3].getSliceBuffer(0).dPointer()[i];
			
			// time of day in seconds times the rotation rate 2*pi/86400 rad/s
			coordT = (inputData[0].getAxis(0).getAxisValueUnit(i).getValueDateTime().getDouble() % 86400.0)
						* 7.27220521664304e-05;
			
			// degrees to radians
			azi = processingParameterBlock.getParameterByName(true, "Longitude").getValueDouble()
				/ 57.29577951308232;
			// For coordT, a time of 43200 s into the day gives pi. siCoordT holds the sine of the
			// Longitude parameter, whose default is 68.7 degrees.
			siCoordT = Math.sin(azi);
			
			azi = processingParameterBlock.getParameterByName(true, "Theta").getValueDouble() / 57.29577951308232;
			ev= Math.cos(azi);
			s_To_L = Math.sin(azi);
			// With the default Theta of 180 degrees, ev is -1, so c_To_L is -1 and flips the sign
			// of the declination result and of the X and Y corrections below.
			c_To_L = Math.signum(ev);
			
			haEv = Math.atan2(-rightAsscent, decl * siCoordT);
			
			si2_s = Math.sin(haEv);
			co2_s = Math.cos(haEv);
			
			h= coordT - haEv;
			// wrap to (-pi, pi]
			h = Math.atan2(Math.sin(h), Math.cos(h));
			// Example: h = 4 rad wraps to 4 - 2pi, about -2.283, and is stored as about -130.8
			// degrees.
			outputData[3].getSliceBuffer(0).dPointer()[i] = h * 57.29577951308232;
			
			// Divides by whichever of sin and cos of haEv is larger in magnitude, which keeps the
			// divisor away from zero; haEv = pi/2 takes the first branch.
			if(Math.abs(si2_s) > Math.abs(co2_s))
				cosDecl = -rightAsscent/(7.27220521664304e-05*siCoordT*si2_s);
			else cosDecl = decl /(7.27220521664304e-05*co2_s);
			
			//a_s
			decl = (cosDecl ) * c_To_L;
			outputData[2].getSliceBuffer(0).dPointer()[i] = decl;
			
			z = x - decl*si2_s;
			outputData[0].getSliceBuffer(0).dPointer()[i] = -(x - c_To_L *decl*si2_s);
			
			z = y - decl*siCoordT*co2_s;
			outputData[1].getSliceBuffer(0).dPointer()[i] = y - c_To_L *decl*siCoordT*co2_s;
		}
	}

	@Override
	public String processInputDataSyncronously(int index, TAnyData data) {
		return null;
	}

	@Override
	public String processInputData(int index, int mode) {
		return null;
	}

	@Override
	public String testInputData(TAnyData data, int index) {
		return null;
	}

	@Override
	protected void initializeParameters() {
		TUnit tu = null, tu0 = null;
		String k = "Longitude";
		
		// Parameters are added only when absent, so values already in the block are kept.
		if(processingParameterBlock.getParameterByName(false, k) == null){
			tu = new TUnit(k, 68.7, TUnit.Unit.DEG);
			processingParameterBlock.add(tu);
		}
		
		k = "Theta";
		if(processingParameterBlock.getParameterByName(false, k) == null){
			tu0 = new TUnit(k, 180.0, TUnit.Unit.DEG);
			processingParameterBlock.add(tu0);
		}
	}

	@Override
	protected void privateThreadReceive(VBEvent e) {
	}

	@Override
	protected void onEditParameterBlock(boolean isStart, boolean cancel) {
	}

	@Override
	public void setOwner(Object owner) {
	}

}
