/*
 * Contract for the solvers: function value, gradient (null makes Solve estimate it numerically),
 * variable bounds and step callback.
 */
package DorsaVan.solve;

import DorsaVan.TVector;

public interface IFunction
{
	double			funV(TVector vVariables) throws Exception;
	TVector			funGradient(TVector vVariables);
	double[] 		minmaxVar(int iVar);
	boolean			onNextStep(boolean lastStep, int iStep, TVector vVariables, TVector vGradient, double dFunV);
}
