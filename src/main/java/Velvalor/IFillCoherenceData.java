package Velvalor;

import ZendaLix.TAxis;
import ZendaLix.TComplex;
import ZendaLix.TParameterBlock;
import ZendaLix.TUnit;

import DorsaVan.TVector;

public interface IFillCoherenceData {
	/**
	 * The antenna coherence function
	 * @param r1 location of first antenna
	 * @param r2 location of the second antenna
	 * @param frequency frequency in Hz
	 * @param powerLevel power level as required by coherence computation
	 * @return the coherence between these antennas
	 */
	TComplex getCoherenceBetweenAntennas (TVector r1, TVector r2, TUnit frequency, TUnit powerLevel);

	/**
	 * The power level for this imaging parameter set (dynamic range parameter)
	 * @param frequency frequency in Hz
	 * @param powerLevel power level as required by coherence computation (object, range, etc.)
	 * @return the equivalent power
	 */
	double getPower (TUnit frequency, TUnit powerLevel);

	TAxis getTimeAxis();
	TAxis getFrequencyAxis();
	TAxis getRangeAxis();
	TAxis getDirectionAxis();
	TParameterBlock getImagingParameterBlock();

	boolean isVerbose();

}
