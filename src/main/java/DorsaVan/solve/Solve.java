package DorsaVan.solve;

import ZendaLix.System.TSystem;

import DorsaVan.TVector;

import java.util.Vector;

public class Solve
{
		public static int maxIter = 10000;
		/**
		 * A function value at or below this counts as solved; with the default 0 only a value of 0
		 * or less stops early.
		 */
		public static double maxFunVerror = 0.0;

		/**
		 * Find local minimum of function fun, real
		 * @param fun
		 * @param vInitial initial solution vector
		 * @param vErr step vector for the numerical gradient
		 * @param dErr gradient norm accepted as minimum
		 * @param vSolution solution vector
		 * @return null, if a solution has been found;
		 * 			otherwise error message.
		 */
		static final public String minimize(IFunction fun, TVector vInitial, TVector vErr, double dErr, TVector vSolution, boolean...lPrintTN)
		{
			String sErr = null;
			String sMethod = TSystem.className(Solve.class)+".minimize(IFunction fun="+fun+", TVector vInitial="+vInitial+", TVector vErr="+dErr+", TVector vSolution="+vSolution+"): ";
			boolean lPrintPoint = 		(lPrintTN != null && lPrintTN.length > 0)? lPrintTN[0]: false;
			boolean lPrintSolution = 	(lPrintTN != null && lPrintTN.length > 1)? lPrintTN[1]: false;
			// Only the magnitude of dErr is used.
			dErr = dErr > 0.0? dErr: -dErr;
			if (	fun == null || vInitial == null || vSolution == null ||
					vInitial.size() != vSolution.size() ||
					vInitial.size() < 1)
			{
				sErr = sMethod+"Invalid argument(s)";
			}
			else
			{
				TVector vPoint = new TVector(vSolution);
				TVector vGradient = new TVector(vPoint.size());
				vSolution.operatorAssign(vInitial);
				double dFunV = Double.NaN;
				double dLastFunV = dFunV;
				boolean lFindMinimum = true;
				// Prior startup step call:
				boolean lFeedback = true;
				// The startup call uses step -1 and a NaN function value.
				lFeedback = fun.onNextStep(true, -1, vPoint, vGradient, dFunV);
				try
				{
					int iStep;
					for (iStep = 0; lFindMinimum && iStep < Solve.maxIter; iStep++)
					{
						vPoint.operatorAssign(vSolution);
		
						dFunV = fun.funV(vPoint);
						// Reaching this threshold ends the search before any gradient is computed.
						if (dFunV <= Solve.maxFunVerror)
						{
							vSolution.operatorAssign(vPoint);
							
							// 8711: nabla character
							if (lPrintSolution)
								TSystem.println(
									"\t\t Solution f(v) = %g(%s) abs(f(v)) <= %g,  %d/%d iterations;  %c=%s",
									fun.funV(vSolution), vSolution.toString(), Solve.maxFunVerror, iStep+1, Solve.maxIter,
									8711,
									vGradient.toString()
							);
		
							// Post termination step call:
							lFeedback = fun.onNextStep(true, iStep, vPoint, vGradient, dFunV);
							
							return null;
						}
						else
						{
							vGradient = computeGradient(fun, vPoint, vErr, vGradient);
		
							double dnGrad = vGradient.norm();
							
							if (lPrintPoint)
								TSystem.println(
									"\t Point[%d/%d] f(v) = %g(%s), %c(%s) = %s",
									iStep+1, Solve.maxIter, dFunV, vPoint.toString(),
									8711,
									vErr.toString(),
									vGradient.toString()
							);
							
							// lFeedback: continue calling back as long as the function asks for it
							if (lFeedback)
								lFeedback = fun.onNextStep(false, iStep, vPoint, vGradient, dLastFunV);
		
							if (dnGrad <= dErr)
							{	// find solution with maximal dErr abs value:
								vSolution.operatorAssign(vPoint);
								
								if (lPrintSolution)
									TSystem.println(
											"\t\t Solution f(v) = %g(%s),  %d/%d iterations;  %c=%s",
											fun.funV(vSolution), vSolution.toString(), iStep, Solve.maxIter,
											8711,
											vGradient.toString()
										);
		
								// Post termination step call:
								lFeedback = fun.onNextStep(true, iStep, vPoint, vGradient, dFunV);
		
								return null;
							}
							else
							{
								// Step length is f times min(|g|, 1/|g|): f=4 with |g|=2 or
								// |g|=0.5 both give -2; f is above maxFunVerror here, so dFrac is
								// negative for the default threshold.
								double dFrac = (dnGrad < 1)? -dFunV*dnGrad: -dFunV/dnGrad;
								vGradient.setNorm(dFrac);
								vPoint = vSolution.operatorPlus(vGradient, vPoint);

								// Correct step for point inside boundaries: halve the step and recheck the variable
								for (int Iarg = 0; Iarg < vPoint.size(); Iarg++)
								{
									double[] minmaxVar = fun.minmaxVar(Iarg);
									if (	vPoint.get(Iarg) < minmaxVar[0]||
											vPoint.get(Iarg) > minmaxVar[1])
									{
										vGradient.set(Iarg, vGradient.get(Iarg)*.5);
										vPoint.set(Iarg, vSolution.get(Iarg)+vGradient.get(Iarg));
										// Revisits the same component, halving it until the
										// coordinate lies inside minmaxVar.
										Iarg--;
									}
								}
		
								// Norm of the step
								dnGrad = vGradient.norm();
								// Compute step length:
								double ndVecDiff = vSolution.operatorMinus(vPoint).norm2();
								// New function value for search for minimum:
								dLastFunV = fun.funV(vPoint);
								// halve the step while the function value does not decrease
								for (	;
										dLastFunV >= dFunV && dnGrad > 0.0 && ndVecDiff > 0;
										dLastFunV = fun.funV(vPoint) )
								{
									vGradient.setNorm(vGradient.norm()*.5);
									dnGrad = vGradient.norm();
									vPoint = vSolution.operatorPlus(vGradient, vPoint);
									ndVecDiff = vSolution.operatorMinus(vPoint).norm2();
								}
			
								vSolution.operatorAssign(vPoint);
								// The search goes on only while the point still moves and either
								// the value dropped or the gradient is above dErr.
								lFindMinimum = (dLastFunV < dFunV || dnGrad > dErr) && ndVecDiff > 0;
							}
						}
					}

					// Ending through maxIter or a stalled step also returns null.
					sErr = null;

					if (lPrintSolution)
						TSystem.println(
							"\t\t Solution f(v) = %g(%s),  %d iterations",
							fun.funV(vSolution), vSolution.toString(), iStep
					);
					
					// Post termination step call:
					lFeedback = fun.onNextStep(true, iStep, vPoint, vGradient, dLastFunV);
				}
				catch (Exception e)
				{
					// An exception from funV becomes the returned message; vSolution keeps its
					// last assigned value.
					sErr = "Exception "+e.toString()+" '"+e.getMessage()+"'";
				}
			}
			return sErr;
		}

		static final public TVector computeGradient(IFunction fun, TVector vPoint, TVector vErrors, TVector vGradient) throws Exception
		{
			// A supplied vGradient is overwritten and returned.
			if (vGradient == null)
				vGradient = new TVector(vPoint.size());
	
			TVector vPartialDerivatives = fun.funGradient(vPoint);
			if (vPartialDerivatives != null)
			{
				vGradient.setValue(vPartialDerivatives);
			}
			else
			{	// compute numerically:
				vGradient.operatorAssign(0.0);
	
				// position or motion of point along axis in the n dimensional vector space:
				double dAlongAxis = .0;
				
				double dFunV = fun.funV(vPoint);

				int nVar = vPoint.size();
				
				for (int iVar = 0; iVar < nVar; iVar++)
				{
					double dAlongAxisDefault = vErrors.get(iVar);
					dAlongAxis = dAlongAxisDefault;

					// A zero step leaves that component of the gradient at 0.
					if (dAlongAxis != 0.0)
					{
						double dOldPoint = vPoint.get(iVar);
	
						vPoint.set(iVar, dOldPoint+dAlongAxis);
						// Past the upper bound the step is taken backward instead.
						if (vPoint.get(iVar) > fun.minmaxVar(iVar)[1])
						{
							dAlongAxis = -dAlongAxis;
							vPoint.set(iVar, dOldPoint+dAlongAxis);
						}
						
						double dFunVPartial = fun.funV(vPoint);
						// vPoint is restored so the caller sees it unchanged.
						vPoint.set(iVar, dOldPoint);
						
						vGradient.set(iVar, (dFunVPartial-dFunV)/dAlongAxis);
					}
				}
			}
			
			return vGradient;
		}

		static final public String zeroLocal()
		{
			String sErr = null;

			return sErr;
		}
		/**
		 * Find zero, i.e. f(x) = 0
		 * @param fun
		 * @param dabserrxVal [0]: abs error of x, [1]: abs(f(x)) <= aberr
		 * @return
		 */
		static final public double zero(IFunction fun, double...dabserrxVal)
		{
			// Bisection on minmaxVar(0); both tolerances default to 0.
			double dZero = Double.NaN;
			// Default: numerical accuracy, algebraic equation:
			double dAbserrx = ((dabserrxVal != null) && (dabserrxVal.length >= 1))? Math.abs(dabserrxVal[0]): 0.0;
			double dAbserrVal = ((dabserrxVal != null) && (dabserrxVal.length >= 2))? Math.abs(dabserrxVal[1]): 0.0;
			double lim[] = new double[] {fun.minmaxVar(0)[0], fun.minmaxVar(0)[1]};
			if (lim[1] < lim[0])
			{
				double v = lim[0];
				lim[0] = lim[1];
				lim[1] = v;
			}
			TVector var = new TVector(new double[] {lim[0]});
			try
			{
				// Check zero at interval bounds:
				double lowerV = fun.funV(var);
				// abs(f(zero)) <= aberr
				if (Math.abs(lowerV) <= dAbserrVal)
					return lim[0];
				var.set(0, lim[1]);
				double upperV = fun.funV(var);
				if (Math.abs(upperV) <= dAbserrVal)
					return lim[1];

				// Same sign at both bounds gives NaN.
				if (lowerV*upperV > 0.0)
					// No sign change at the interval bounds
					return Double.NaN;
				
				// Infinite bounds count as 0 for the first midpoint, later as -(m*m+2) and m*m+2
				// of the last midpoint m, e.g. (-inf, inf) with f(0) negative on the left probes
				// 0, then 1, then 2.
				for (	dZero = .5*(	(Double.isInfinite(lim[0])? 0.0: lim[0])+
										(Double.isInfinite(lim[1])? 0.0: lim[1])		);
						lowerV*upperV < 0.0 && Math.abs(lim[1]-lim[0]) >= dAbserrx && dZero != var.get(0);
						dZero = .5*(	(Double.isInfinite(lim[0])? -(dZero*dZero+2): lim[0])+
										(Double.isInfinite(lim[1])? (dZero*dZero+2): lim[1])	)
					)
				{
					var.set(0, dZero);
					double centerV = fun.funV(var);
					// abs(f(zero)) <= aberr
					if (Math.abs(centerV) <= dAbserrVal)
						return dZero;

					if (lowerV*centerV < 0.0)
					{	// Interval [lim[0]...dZero]
						upperV = centerV;
						lim[1] = var.get(0);
					}
					else
					{	// Interval [dZero...lim[1]]
						lowerV = centerV;
						lim[0] = var.get(0);
					}
				}
			}
			catch (Exception e)
			{
				// On an exception NaN is returned.
				e.printStackTrace();
				dZero = Double.NaN;
			}
			return dZero;
		}
		/**
		 * Find zeroes, solve f(x) = 0
		 * @param fun
		 * @param dabserrxValOfInterval [0], [1] as for zero(), [2]: width of the searched sub-intervals
		 * @return Vector of zeroes
		 */
		static final public Vector<Double> 	zeroes(IFunction fun, double...dabserrxValOfInterval)
		{
			// Scans the range in fixed windows and runs zero() on each; a zero on a shared window
			// edge can be added twice.
			Vector<Double> vector = new Vector<Double>();
			double dpartialIteralUpperVal = dabserrxValOfInterval != null && dabserrxValOfInterval.length >= 3? Math.abs(dabserrxValOfInterval[2]): 0.0;
			
			final double lim[] = new double[] {0.0, 0.0};
			System.arraycopy(fun.minmaxVar(0), 0, lim, 0, 2);

			double limStart = lim[0];
			
			if (lim[1] < lim[0])
			{
				double v = lim[0];
				lim[0] = lim[1];
				lim[1] = v;
			}
			double limEnd = lim[1];
			if (dpartialIteralUpperVal <= 0.0)
			{	// 0.1% of interval between lim[0] and lim[1]:
				// Example: range [0, 10] gives windows of width 0.01, i.e. 1000 windows; infinite
				// bounds count as 0.
				dpartialIteralUpperVal = Math.abs(	.001*
													(	(Double.isInfinite(lim[1])? 0.0: lim[1])-
														(Double.isInfinite(lim[0])? 0.0: lim[0]))
										);
				if (dpartialIteralUpperVal <= 0.0)
					dpartialIteralUpperVal = 0.001;
			}	

			double dZero;
			IFunction oFunction =
				new IFunction()
				{
					public double[] minmaxVar(int iVar)
					{
						// Returns the shared lim array, so zero() sees the current window.
						return lim;
					}

					public boolean onNextStep(boolean lastStep, int iStep, TVector vVariables, TVector vCurrentFuture, double dFunV)
					{
						return 
							fun.onNextStep(lastStep, iStep, vVariables, vCurrentFuture, dFunV);
					}

					public double funV(TVector vVariables) throws Exception
					{
						return fun.funV(vVariables);
					}

					public TVector funGradient(TVector vVariables)
					{
						return fun.funGradient(vVariables);
					}
				};

			if (Double.isInfinite(lim[0]) || Double.isInfinite(limEnd))
			{	// Infinite range: a single search over the whole range
				dZero = zero(oFunction, dabserrxValOfInterval);
				if (! Double.isNaN(dZero))
					vector.add(dZero);
			}
			else
			// The last window may reach past limEnd.
			for (lim[1] = lim[0]+dpartialIteralUpperVal; lim[0] < limEnd; lim[0] += dpartialIteralUpperVal, lim[1] = lim[0]+dpartialIteralUpperVal)
			{
				dZero = zero(oFunction, dabserrxValOfInterval);
				if (! Double.isNaN(dZero))
				{	// Add zero to solution vector:
					vector.add(dZero);
				}
			}
					
			return vector;
		}
}
