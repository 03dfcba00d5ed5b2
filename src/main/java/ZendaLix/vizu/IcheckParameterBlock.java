package ZendaLix.vizu;

import ZendaLix.TParameterBlock;
import ZendaLix.TUnit;

public interface IcheckParameterBlock {
	/* return index of 1st parameter in parameterBlock that sabotages point */
	public int inValidIndex(TParameterBlock param,TParameterBlock RoomToMove);
	/**
	 * Checks the parameter at index for one point against input and RoomToMove.
	 */
	public boolean checkParameter(int index, TUnit point, TParameterBlock input,TParameterBlock RoomToMove);
}
