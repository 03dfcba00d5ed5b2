/*
 * Solves n equations in n unknowns by Newton iteration, where a subclass supplies equations(x, r)
 * to write the residuals at x into r. The object itself, a square DOUBLE matrix, holds the
 * forward-difference Jacobian and then, inverted in place, its inverse. solve alternates two steps
 * while the sum of squared residuals stays above maxSSQ: checkSolution accepts, bisects or
 * shortens the trial point and copies it into x0, then a Jacobian rebuild and Newton step make the
 * next trial point. Work buffers and lastSSQ persist between calls.
 */
package DorsaVan;

import ZendaLix.System.StopWatch;
import ZendaLix.TAnyType;
import ZendaLix.TBuffer;
import ZendaLix.VBException;

//  ===================================================== TEquationSystem
public abstract class TEquationSystem extends TMatrix{
	public TEquationSystem(int nEquations) {
		super(nEquations, nEquations, TAnyType.DataType.DOUBLE);
	}
	abstract public void equations(TBuffer x, TBuffer r);

	//!------------------------------------------------------------------------
	//! Control from external
	//!------------------------------------------------------------------------
	private boolean debugMode = false;
	public void setDebugMode(boolean mode){debugMode = mode;}
	public boolean isDebugMode(){return debugMode;}
	
	
	private TBuffer x = null;
	private TBuffer dx = null;
	private TBuffer y0 = null;
	private TBuffer y = null;
	/**
	 * Relative step for the numerical Jacobian: dx = max(max|y0| * kStep, kStep)
	 */
	private double kStep = 1.e-7;
	/**
	 * Example: y0 = (3, -0.05) gives maxY0 = 3 and a step of 3e-7 for every unknown; all-zero
	 * residuals give the floor of 1e-7.
	 */
	private void computeDX(){
		int i;
		double maxY0=0.0;
		
		for(i=0; i < dx.getLength(); i++)
			 maxY0 = Math.max(Math.abs(y0.dPointer()[i]), maxY0);
		dx.operatorAssign( Math.max( maxY0 * kStep, kStep), new int[0]);
	}
	
	/**
	 * Iteration stops once the residuals' sum of squares is at or below this value.
	 */
	private double maxSSQ = 0.1;
	public double getMaxSSQ(){return maxSSQ;}
	public void setMaxSSQ(double maxSSQ){this.maxSSQ = maxSSQ;}
	
	/**
	 * A negative value means there is no earlier point; the first checkSolution seeds it with the
	 * current sum, so the halving loop does not run on that call.
	 */
	private double lastSSQ = -1.;
	private boolean hasSolution = false;
	private boolean nextStep;
	private boolean verbose = false;
	public boolean isVerbose(){return verbose;	}
	public void setVerbose(boolean doVerbose){verbose = doVerbose;}
	public long getStepMax(){return stepMax;}
	public void setStepMax(long stepMax){this.stepMax = stepMax;}
	
	/**
	 * Holds a bracket per unknown, with the previous value at index 2i and the trial value at
	 * 2i+1, so it is twice the length of x.
	 */
	private TBuffer xLims = null;
	private long stepCount;

	/**
	 * True when every residual has changed sign (or reached zero) between y0 and y
	 */
	private boolean hasSolution(){
		hasSolution = true;
		// The scan stops at the first residual that kept its sign: y0 = -1, y = 2 passes, while y0
		// = 1, y = 2 fails. A zero on either side counts as a change.
		for(int i=0; (i < y.getLength()) && hasSolution; i++){
			hasSolution = hasSolution && (
				(
					(y.dPointer()[i] >= 0.0e0) && (y0.dPointer()[i] <= 0.0e0)
				)||(
					(y.dPointer()[i] <= 0.0e0) &&  (y0.dPointer()[i] >= 0.0e0)
				));
		}
		
		return hasSolution;
	}
	/**
	 * Checks the stop condition and updates x0 with the accepted point
	 */
	private boolean checkSolution(TBuffer x0) throws VBException{
		// Returns false once the sum at x is small enough. Otherwise, if every residual brackets a
		// root, x moves to the midpoint of x0 and x. If not, the step x - x0 is halved until the
		// sum no longer exceeds the last one, and an exception is thrown if the step reaches all
		// zeros.
		double ssq;
		
		nextStep = false;
		
		equations(x, y);
		ssq = y.operatorSumSquares();
		if(lastSSQ < 0.0){ lastSSQ = ssq;}
		
		nextStep = ( (ssq > this.maxSSQ) );
		if(nextStep){
			
			if(hasSolution()){
				// bisect between the previous and the current point
				for(int i=0; i < y.getLength(); i++){
					int i2=i<<1, i2i=i2+1;
					xLims.dPointer()[i2] = x0.dPointer()[i];
					xLims.dPointer()[i2i] = x.dPointer()[i];
					x.dPointer()[i] = 0.5 * (xLims.dPointer()[i2] + xLims.dPointer()[i2i]);
				}
				
				
				equations(x, y);
				ssq = y.operatorSumSquares();
			}
			else{
				dx = x.operatorMinus(x0, dx);
				
				// halve the step until the sum of squares decreases
				while( ssq > lastSSQ ){
					dx = TBuffer.operatorMultAssign(dx, 0.5);
					if(dx.operatorIsZeroes()) throw new VBException("Bad decrease direction");
					x = TBuffer.operatorPlus(x0, dx, x);
					equations(x, y);
					ssq = y.operatorSumSquares();
				}
			}
		}
		
		
		if(verbose){
			System.out.println( 
				String.format("\nSTEP %07d:\t\t\t\tX0\t\tY0\t\tX\t\tY", stepCount)
			);
			for(int i=0; i < y.getLength(); i++){
				int i2=i<<1, i2i=i2+1;
				if(hasSolution)
					System.out.println(String.format(
						"%03d) hasSolution = %b:\t%13g\t%13g\t%13g\t%13g\t%13g\t%13g", 
					    i, 
					    hasSolution, 
					    x0.dPointer()[i], 
					    y0.dPointer()[i], 
					    x.dPointer()[i], 
					    y.dPointer()[i], 
					    xLims.dPointer()[i2], 
					    xLims.dPointer()[i2i]
					));
				else
					System.out.println(String.format(
						"%03d) hasSolution = %b:\t%13g\t%13g\t%13g\t%13g", 
					    i, 
					    hasSolution, 
					    x0.dPointer()[i], 
					    y0.dPointer()[i], 
					    x.dPointer()[i], 
					    y.dPointer()[i]
					));
			}
			System.out.println( String.format( "\t\t\t>>>>>>> SSQ = %g >>>>>>> nextStep: %b <<<<<<<", ssq, nextStep ) );
		}
		
		
		
		lastSSQ = ssq;
		// The accepted point becomes the base for the next Jacobian, and its sum becomes the
		// reference for the next decrease test.
		x0.copyFrom(x);
		return nextStep;
	}
	/**
	 * verbose is still false when this initializer runs, so the default is 1000.
	 */
	private long stepMax = verbose ? 30 : 1000;
	
	public long getStepCount(){return stepCount;}
	/**
	 * x0 must be DOUBLE, non-empty and as long as the matrix has columns; it is overwritten with
	 * the solution and returned. Throws when the Jacobian cannot be inverted or when stepMax steps
	 * pass without convergence.
	 */
	public TBuffer solve(TBuffer x0) throws VBException{
		if(
			(x0.getType() != TAnyType.DataType.DOUBLE) 
			|| (x0.getLength() != this.nColumns())
		)
			VBException.stopHere();
		
		if( x0.getLength() < 1 ){
			VBException.stopHere();
		}
		if(isDebugMode()) VBException.stopHere();
		lastSSQ = -1.;
		
		StopWatch stopWatch = verbose ? new StopWatch() : null;

		if(x == null){
			x = new TBuffer(x0);
			x.setName("x0+dx");
			
			dx = new TBuffer(x);
			dx.setName("dx");
			
			y0 = new TBuffer(x);
			y0.setName("y0");
			
			y = new TBuffer(x);
			y.setName("y");
		

			xLims = new TBuffer(x);
			xLims.setName("xLimits");
			xLims.setLength(xLims.getLength()<<1);
		}
		else{
			x.copyFrom(x0);
		}
		
		
		// y0 is evaluated at the start point, and nextStep starts true so checkSolution runs at
		// least once.
		for(stepCount = 0, nextStep = true, hasSolution = false,  equations(x0, y0); nextStep && (stepCount < stepMax); ){
			if( checkSolution(x0) ){
				
				// checkSolution may have moved x0, so its residuals are recomputed before
				// differencing.
				equations(x0, y0);
				computeDX();
				
				// numerical Jacobian
				for(int i=0; i < this.nLines(); i++){
					// Entry dPointer(j)[i] becomes (y_j at x0 plus dx_i along unknown i, minus
					// y0_j) / dx_i; for y = x^2 at x0 = 2 with a step of 4e-7 it is about 4.
					x.copyFrom(x0);
					x.dPointer()[i] += dx.dPointer()[i];
					equations(x, y);
					for(int j=0; j < this.nColumns(); j++)
						dPointer(j)[i]= (y.dPointer()[j] - y0.dPointer()[j]) / 
						dx.dPointer()[i];
				}
				
				try{
					if(verbose){
						System.out.println("\t\t\t.... Jacobian = " +this.toString());
						System.out.println("\t\t@ x0: " + x0.toString());
						System.out.println("\t\tand dx: " + dx.toString());
						stopWatch.start();
					}
					TMatrix.operatorInverseAssign(this);
					if(verbose){
						stopWatch.lap(null);
						stopWatch.report();
						System.out.println("\t\t\tInv. Jacobian = " +this.toString());
					}
					
				}
				catch (VBException e){
					throw new VBException("Zero Jacobian at " + stepCount + "-th step.");
				}
				
				// Together with the next lines this forms x = x0 - J^-1 y0. For the single
				// equation y = x^2 - 4 at x0 = 3: y0 = 5, J = 6, and x = 3 - 5/6, about 2.167.
				dx = TBuffer.operatorMult(y0, -1., dx);
				x = TMatrix.operatorDot(this, dx, x);
				
				if(verbose){
					System.out.println("\t\t\tNEW dx: " + x.toStringShort());
				}
				
				x = x.operatorPlusAssign(x0);
				
				// Only Jacobian steps count against stepMax.
				stepCount++;
			}
		}
		
		
		if(nextStep)
			throw new VBException("Have not converged for " + stepCount +" steps.");

		return x0;
	}
	
}
//  ===================================================== TEquationSystem
