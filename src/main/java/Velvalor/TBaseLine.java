package Velvalor;

import ZendaLix.TAnyType;
import ZendaLix.TBuffer;
import ZendaLix.TUnit;

import DorsaVan.TVector;

public class TBaseLine extends TVector {

	private static final long serialVersionUID = -7807610475014821900L;

	/**
	 * A baseline vector is always 3 dimensional (x, y, z)
	 * <pre>
	 *                        z
	 *                        |
	 *                        |
	 *                        |
	 *                        +--- y
	 *	         x
	 * </pre>
	 */
	public TBaseLine (TVector b) {
		super(b);
		this.d = this.norm();
		this.dm1 = 1.0/this.d;
	}
	private double d = 1;
	private double dm1 = 1;
	
	/**
	 * The two bearing directions at one sigma on each side of the bearing direction along this baseline.
	 * @param bearingDir bearing direction
	 * @param sigmaHalfFract optional argument of the half sigma fraction of the baseline 
	 * @return a TBuffer of the bearing vectors that are solutions (at most two)
	 */
	public TBuffer nextSigmas (TBearingDirection bearingDir, double ...sigmaHalfFract) {
		TBuffer out = new TBuffer("nextSigmas", TAnyType.DataType.VECTOR, TUnit.Unit.NONE, 2);// the count is in dimension
		out.setLength(0);
		double sigma = ((((sigmaHalfFract == null) || sigmaHalfFract.length < 1) ? 0.5 : sigmaHalfFract[0]) * dm1);
		//make the sigma direction orthogonal unit direction
		TVector sigmaDir = this.operatorVectorProduct(bearingDir);
		if (sigmaDir.norm() < d * 0.01) sigmaDir = this.operatorOrthogonal(sigmaDir);
		
		double sigmaCos = this.operatorScalarProduct(bearingDir) * dm1; 
		// compute sigma and add it
		
		addSolution(out, sigmaCos + sigma, sigmaDir, bearingDir);
		addSolution(out, sigmaCos - sigma, sigmaDir, bearingDir);
		
		return out;
	}
	
	/**
	 * Add a single solution to the TBuffer out
	 * @param out
	 * @param cosSigma
	 * @param sigmaDir
	 * @param bearingDir
	 * @return null if does not exist otherwise the requested added solution
	 */
	private TBearingDirection addSolution (TBuffer out, double cosSigma, TVector sigmaDir, TBearingDirection bearingDir) {
		TBearingDirection sol = null;
		if (Math.abs(cosSigma) <= 1) { // only real solutions
			if (out == null) {
				sol = new TBearingDirection(this);
			}
			else {
				int n = out.getLength();
				out.setLength(n + 1);
				out.vPointer()[n] = new TBearingDirection (out.vPointer()[n]);
				sol = (TBearingDirection)out.vPointer()[n];
				sol.setValue(this);
			}
			sol.baseLineSolution = this;
			sol.sigmaReference[0] = bearingDir;// also store the reference direction at zero sigma
			double theta = Math.acos(cosSigma);
			sol.operatorRotateAroundTheAxisAssign(theta, sigmaDir);
			sol.setNorm(1);
		}
		return sol;
	}
	
	/**
	 * Get in the vicinity of the bearing direction up to a resolution of sigma (fraction of baseline max extent)
	 * @param bearingDir
	 * @param sigmaHalfFract optional argument (can be zero length) of one element to compute the distance fraction between projections on this baseline
	 * @return one vectors of bearing having the same angle as requested.
	 */
	public TBearingDirection nextSigma (TBearingDirection bearingDir, double ...sigmaHalfFract) {
		TBearingDirection sol = null;
		double sigma = ((((sigmaHalfFract == null) || sigmaHalfFract.length < 1) ? 0.5 : sigmaHalfFract[0]) * dm1);

		//make the sigma direction ortogonal unit direction
		TVector sigmaDir = this.operatorVectorProduct(bearingDir);
		if (sigmaDir.norm() < d * 0.01) sigmaDir = this.operatorOrthogonal(sigmaDir);
		double sigmaCos = this.operatorScalarProduct(bearingDir) * dm1; 
		// compute sigma and add it
		sol = addSolution(null, sigmaCos + sigma, sigmaDir, bearingDir);
		return sol;
	}
}
