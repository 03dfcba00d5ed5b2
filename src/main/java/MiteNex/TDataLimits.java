package MiteNex;

import ZendaLix.TAnyType;
import ZendaLix.TBuffer;
import ZendaLix.TUnit;
import ZendaLix.VBException;

/**
 * TDataLimits - Just the map of ready data limits
 *
 */
public class TDataLimits extends TBuffer {
	private boolean logScale=false;
	public boolean isLogScale() {
		return logScale;
	}
	/**
	 * Set Log Scale
	 * @param logScale
	 */
	public void setLogScale(boolean logScale) {
		if (this.logScale!=logScale) {
			this.logScale = logScale;
			reCompute();
		}
	}
	private double[] srcPointer=null;

	/**
	 * Simple data limits
	 * @param _name			- the name
	 * @param _unit			- the unit
	 * @param dLimits		- the limits
	 * @param _logScale		- log scale
	 */
	public TDataLimits(String _name, TUnit.Unit _unit, double dLimits[], boolean _logScale) {
		super(TAnyType.DataType.DOUBLE, _unit, 2);
		setName(_name);
		this.logScale=_logScale;
		setPointer(dLimits, _logScale);
	}
	
	/**
	 * Recompute the image if some parameters has changed
	 */
	private void reCompute() {
		if (isLogScale()) {
			// The result is a new array, so the caller's array passed to setPointer keeps its
			// linear values. The limits used are the linear copy held in dPointer().
			srcPointer=TDataLimits.SmartdB(srcPointer, dPointer(), null);
		} else {
			VBException.stopHere("\n\tUnimplemented for isLogScale() = "+isLogScale(), true);
		}
	}
	
	/**
	 * Mantiene queste operazioni...
	 * Un puntatore da un array di doubles. In caso di valori nulli oppure size<2 non fa niente
	 * e mantiene quello che già c'aveva...
	 * @param pointer
	 * @param _logScale
	 */
	public void setPointer(double[] pointer, boolean _logScale) {
		if (pointer==null || pointer.length<2) {
			VBException.stopHere("\n\t"+getClass().getName()+": too short dLimits: "+(pointer==null? "null":"double["+pointer.length+"]"), true);
		} else { 
			setLength(2);
			// Arrays do not override equals, so this is an identity test. A different array with
			// the same values still counts as new. Either copy resets logScale to false, so
			// setLogScale below recomputes whenever _logScale is true.
			if (!pointer.equals(this.srcPointer)) { //. Duplica i due valori
				this.srcPointer=pointer;
				for (int i=0; i<getLength(); i++) dPointer()[i]=pointer[i];
				this.logScale=false;
			} else { //. Anche se è uguale, ma nella buffer sono diversi, ...rifà
				if ( this.srcPointer[0] != dPointer()[0] || this.srcPointer[1] != dPointer()[1] ){
					for (int i=0; i<getLength(); i++) dPointer()[i]=pointer[i];
					this.logScale=false;
				}
			}
		}

		// This also runs when the pointer was rejected above, using whatever values were already
		// held.
		setLogScale(_logScale);
	}

	/**
	 * Da Quello che ce...
	 * @return pointer	- il puntatore all'oggetto originale.
	 */
	public double[] getPointer() { return this.srcPointer; }

	/**
	 * SmartdB: converte in dB il valore in ingresso value rispetto ai limiti di questo buffer: 
	 *   0 <= value <= +infinity
	 * @param value
	 * @return il valore in dB.
	 */
	public double SmartdB(double value) {
		double ret=0;
		ret = SmartdB(value, this.dPointer());
		return ret;
	}
	/**
	 * Converte l'array di valori in dB rispetto ai limiti
	 * copiando i dati nel contenitore result o ricostruendolo se non valido (null oppure con dimensioni
	 * insufficienti)
	 * @param values
	 * @param dLimits		array, lineare finiti, delle distribuzioni. Deve essere lungo almeno 2
	 * @param result		double[] e' il contenitore (puo' essere assegnato con result)
	 * @return double dB
	 */
	public static double[] SmartdB(double[] values, double[] dLimits, double[] result) {
		double value=0;
		// The given result array is reused only if it is at least as long as values. Entries past
		// values.length are left untouched.
		if (result==null || result.length<values.length)
			result = new double[values.length];
		for (int i=0; i<values.length; i++) {
			value = values[i];
			result[i] = SmartdB(value, dLimits);
		}
		return result;
	}

	public static double minDBvalue=-40d;
	/**
	 * Computed once when the class loads, so a later change to minDBvalue does not update it.
	 */
	public static double minPowerValue=Math.pow(10, minDBvalue*0.1); //! 0.0001 @ -40 dB
	/**
	 * SmartdB: converte in dB il valore in ingresso value rispetto ai valori limite madre: 
	 *   0 <= value <= +infinity
	 * @param value
	 * @param dLimits		array, lineare finiti, delle distribuzioni. Deve essere lungo almeno 2
	 * 								minimo valore anche = 0 (anche Max=0) , normalmente =1 fs.Max 
	 * @return il valore in dB. Se i dati sono fuori dai limiti (value, dMin o dMax non validi) ret=minDBvalue, +infinito ret=-minDBvalue;
	 */
	public static double SmartdB(double value, double[] dLimits) {
		double ret=0;
		if (dLimits==null || dLimits.length<1) {
			//. al minimo 1 indica 100% (rapporto col max in 3D)
			ret = 10d * Math.log10(value);
		}else {
			switch (dLimits.length) {
			case 1:
				//. al def è 1 indica 100% (rapporto col max in 3D)
				ret = 10d * Math.log10(value/dLimits[0]);
				break;

			default:
				// With min < max and min above minPowerValue, the value is referred to the max.
				// Otherwise it is referred to minPowerValue. Example: limits {0.01,1} and value
				// 0.1 give -10 dB, while limits {0,1} and value 0.1 give 10*log10(0.1/0.0001) = 30
				// dB.
				if (dLimits[0]<dLimits[1]) {
					if (dLimits[0]>minPowerValue) {
						ret = 10d * Math.log10(value/dLimits[1]);
					} else {
						ret = 10d * Math.log10(value/minPowerValue);
					}
				} else {
					ret = 10d * Math.log10(value/minPowerValue);
				}
				break;
			}
		}

		// A value of 0 gives -Infinity and a negative value gives NaN. Both become minDBvalue,
		// which is -40, and +Infinity becomes -minDBvalue. The final max keeps results at or above
		// -40; for example, 1e-6 against limits {0.01,1} gives -60, which is returned as -40.
		if (Double.isInfinite(ret) || Double.isNaN(ret)) ret=(ret>0) ? -minDBvalue : minDBvalue;

		return Math.max(ret, minDBvalue);
	}
}
