package Velvalor;

import ZendaLix.TComplex;

import DorsaVan.TVector;

public class TBearingDirection extends TVector {

	private static final long serialVersionUID = -4407089376899281614L;
	public TBearingDirection[] sigmaReference = {null, null};// null if no sigma reference or the sigma reference location 
	public TBaseLine baseLineSolution = null;// the solution base line

	public TBearingDirection () {
		super();
	}
	public TBearingDirection (TVector x) {
		super(x);
	}
	public TBearingDirection (TBearingDirection x) {
		super();
		setValue (x);
	}
	public TBearingDirection (double... v) {
		super(v);
	}
	public TBearingDirection (int dimension) {
		super(dimension);
	}
	public TBearingDirection (TComplex value) {
		super(value);
	}
	/**
	 * Copy the value, the sigma references and the base line solution of x into this
	 * @return this
	 */
	public TBearingDirection setValue (TBearingDirection x) {
		super.setValue(x);
		this.setSigmaReference(x.sigmaReference);
		this.baseLineSolution = x.baseLineSolution;
		return this;
	}
	/**
	 * Assign a new value to this and return this.
	 * @param v
	 */
	public TBearingDirection operatorAssign (TBearingDirection v) {
		return setValue (v);
	}
	/**
	 * Special set for sigma reference which is nullable however
	 * @param sigmaReference
	 */
	public void setSigmaReference (TBearingDirection[] sigmaReference) {
		if (sigmaReference == null) {
			for (int i = 0; i < this.sigmaReference.length; i++) this.sigmaReference[i] = null;
		}
		else {
			System.arraycopy(sigmaReference, 0, this.sigmaReference, 0, Math.min(this.sigmaReference.length, sigmaReference.length));
		}
	}
	
}
