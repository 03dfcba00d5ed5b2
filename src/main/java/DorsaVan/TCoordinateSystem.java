/*
 * Keeps three basis vectors in a three-element VECTOR buffer and a 3x3 DOUBLE transform matrix,
 * which the constructor sets to the standard axes and the identity. Vectors are converted one at a
 * time, or a buffer at a time, by passing each through the matrix's operatorMult.
 */
package DorsaVan;

import ZendaLix.TAnyType;
import ZendaLix.TBuffer;
import ZendaLix.TUnit;
import ZendaLix.VBException;

//  ===================================================== TCoordinateSystem
public class TCoordinateSystem extends TBuffer {
	public TCoordinateSystem(){
		super(TAnyType.DataType.VECTOR, TUnit.Unit.NONE, 3);
		for(int i=0; i < this.getLength(); i++){
			// Element i gets 1.0 in component i and 0.0 elsewhere, so i=1 gives (0, 1, 0).
			vPointer()[i].setValue( (i==0)? 1.0:0.0, (i==1)? 1.0:0.0, (i==2)? 1.0:0.0);
		}
		transformMatrix = new TMatrix(3, 3, TAnyType.DataType.DOUBLE);
		for(int i = 0; i < transformMatrix.getDimension(0); i++){
			for(int j = 0; j < transformMatrix.getDimension(1); j++){
				transformMatrix.dPointer(i)[j] = (i == j)? 1.0 : 0.0;
			}
		}
	}
	
	private TMatrix transformMatrix = null;

	/**
	 * A null toBuffer is created as a copy of vectors; otherwise it is resized to vectors' length.
	 * Each element is then replaced by what convertVectorTo returns.
	 */
	public TBuffer convertVectorsTo(TBuffer vectors, TBuffer toBuffer){
		if(toBuffer == null){
			toBuffer = new TBuffer(vectors);
		}
		else{
			toBuffer.setLength(vectors.getLength());
		}
		for(int i = 0; i < vectors.getLength(); i++){
			toBuffer.vPointer()[i] = convertVectorTo(vectors.vPointer()[i], toBuffer.vPointer()[i]);
		}
		
		
		return toBuffer;
	}
	public TVector convertVectorTo(TVector vIn, TVector vOut){
		// Only three-component vectors are accepted.
		if(vIn.size()!=3) VBException.stopHere();
		
		if(vOut == null )
			vOut = new TVector(vIn);
		else if(vOut.equals(vIn)){
			vOut = new TVector(vIn);
		}
		else vOut.setSize(vIn.size());
		
		
		vOut = transformMatrix.operatorMult(vIn);
		
		return vOut;
	}
	
	public TCoordinateSystem setZvector(TVector v0){
		v0.toElevationAzimuthRAD(null);
		
		VBException.stopHere("Unimplemented yet.", true);
		
		return this;
	}
}
//  ===================================================== TCoordinateSystem
