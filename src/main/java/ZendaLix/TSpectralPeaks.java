package ZendaLix;

import java.util.Vector;

//IDEA:

//after plotting spectrum, activate/select this obj to a spectral peak following click-location

//also, println the fitted spectral data at top mouse position here
//  ( frequency, amplitude, phase, ... )
public class TSpectralPeaks extends TUnit {
	//SIGNAL frequency := iFreq/(sampTime * nSpectral), eg
	//		200   / (    (1/100)* 1024     ) = 19.53 Hz

	public TSpectralPeaks(
			TBuffer buf,
			TUnit tSampling_sec,		// = null,
			int phaseZero,		// = 0,
			boolean bShift, 		// = true,
			int maxNumPeaks,		// = 1,
			TSpectralPeaks previous
	) {
		// The unit value holds the complex spectrum value at the peak, updated by findPeak.
		super( "Spectral peak ", new TComplex (0.0, 0.0),
				buf.getUnit()		//what UNIT here??
		);

		// Only the first peak of a chain runs the FFT; later peaks share the spectrum, resolution
		// and used-index list, so each finds the largest remaining bin.
		if ( previous == null ) {
			fft = new Fourier2();
			originalSpectrum = new TBuffer(
					TAnyType.DataType.COMPLEX,	//what data type here??
					buf.getUnit(), 	//what unit here??
					buf.getLength()	//what number of samples here??
			);
			// Without a sampling time, 1 is used, so frequencies come out in cycles per sample.
			tSampling =  tSampling_sec == null ? 1 : tSampling_sec.getValueDouble();
			fft.fft( buf, originalSpectrum, tSampling);

			// Bin width in Hz, e.g. 1 / (0.01 * 1024) = 0.0977 Hz.
			fResolution = 1 /( tSampling * buf.getLength());

			//...........................................PREVIOUS PEAK INDICES
			doneIndices = new Vector<Integer>();
			shifted = bShift;
		}		// if prev==null

		else {
			fft = previous.fft;
			originalSpectrum = previous.originalSpectrum;
			fResolution = previous.fResolution;
			tSampling = previous.tSampling;
			this.previous = previous;
			doneIndices = previous.doneIndices;
			shifted = previous.shifted;
		}		// else

		// The suffix counts earlier peaks: the first is "Spectral peak 0", the next "Spectral peak
		// 1".
		setName( getName() + getNprevious() );

		findPeak( buf);

		if ( phaseZero != 0 ) {
			// Rotates the peak value by dIndex * phaseZero * 2*pi/N, using the interpolated index.
			double phaseUnit = 2* Math.PI / originalSpectrum.getLength();

			TComplex cFilter = TComplex.expI( dIndex * phaseUnit * phaseZero,
					(TComplex) null);
			cFilter.operatorMultAssign( getValueComplex());
			setValue( cFilter);
		}		// if phaseZeroFrequency


		// Builds the rest of the chain recursively, one peak per level, with this as previous.
		if ( maxNumPeaks > 1 )
			next =
			new TSpectralPeaks( buf,
										tSampling_sec,
					phaseZero, bShift,
					maxNumPeaks-1, this
			);
	}		//SpectralPeaks


	private Fourier2 fft;
	private Vector<Integer> doneIndices;

	private TSpectralPeaks previous = null;
		private TSpectralPeaks next = null;

	private TBuffer originalSpectrum = null;

	private int
		iIndex = -1;
		private double	dIndex = -1;
	private double dPower0 = -1, dPower1 = -1;

	private double
		tSampling;
		private double fResolution;

	private boolean shifted;

	public TSpectralPeaks getNextPeak() {
		return( next);
	}

	public double getFineFrequency() {
		double res = Double.NaN;

		if ( getIndex() >= 0 ) {

		//TODO IDEA: eventually use most neighboring indices for this (more than 3)
		//			to compensate window asymmetry
			if ( shifted) {
				// Fractional offset after findPeak rounded iIndex, within [-0.5, 0.5].
				double dIndexF = dIndex - iIndex;
				//index for where ZERO frequency should be in shifted spectrum

				int iZero = Fourier2.shiftFFT( (double[]) null,
															originalSpectrum.getLength(), true);

				res = ( getIndex() - iZero + dIndexF) * fResolution;
				}		// if shifted
			else
				res = dIndex * fResolution;
		}		// if current index is valid

		return( res);
	}		// getFineFrequency

	public int getNprevious() {
		int res = 0;
		TSpectralPeaks sp = previous;

		while ( sp != null ) {
			res++;
			sp = sp.previous;
		}

		return( res);
	}		// getNprevious


	public int getIndex() {
		//index accounting for the zero-frequency shift of a shifted spectrum
		int zeroF = 0;

		zeroF = Fourier2.shiftFFT( (double[]) null, originalSpectrum.getLength(), true);

		// Negative means no peak found. In a shifted spectrum the bin is moved by the zero
		// position and wrapped modulo N.
		return( iIndex < 0
						? iIndex
				: shifted
						? (iIndex + zeroF) % originalSpectrum.getLength()
					:iIndex );
	}		// getIndex


	private void findPeak( TBuffer buf) {
		int iAdd = 0;

		double factor = 2* Math.PI / buf.getLength();

		// Coarse search for the largest unused bin; dPower0 starts at -1, so the first unused bin
		// is taken even if it is zero.
		for ( int iS = 0, nSpectral = originalSpectrum.getLength(); iS < nSpectral; iS++) {
			//CHECK INDEX NOT ALREADY USED:
			boolean isUsed = false;

			for ( Integer i : doneIndices) {
				isUsed = isUsed || i == iS;
			}		// for i

			if ( ! isUsed ) {
				double absVal = originalSpectrum.cPointer()[iS].abs();

				if ( dPower0 < absVal ) {
					iIndex = iS;
					dPower0 = absVal;
				}
			} 	// if not used
		}		// for iS

		dIndex = iIndex;

		dPower1 = dPower0;		//TODO:change to post-float

		// iIndex stays -1 only when every bin has already been used by earlier peaks.
		if ( iIndex >= 0 ) {
		//.........................NOW INTERPOLATED SEARCH FOR LOCAL MAX
		setValue( originalSpectrum.cPointer()[iIndex] );

		// Steps of 1/100 bin; if one step up does not raise the magnitude, the climb goes down
		// instead.
		int nSteps = 100;

		double rDf = 1 /((double)nSteps);

		//first up, afterwards down:
			double freq = iIndex + rDf;
			TComplex value = Fourier2.sumExp( buf, factor* freq, 1.);

			//TODO IDEA: take increasing peaks only down
			double absVal = value.abs();

			if ( absVal > dPower1 ) {
				while ( absVal > dPower1 ) {
					setValue( value);
					dIndex = freq;
					dPower1 = absVal;

					freq += rDf;

					value = Fourier2.sumExp( buf, factor* freq, 1.);
					absVal = value.abs();
				}		// while incrementing freq
			} 				// if peak persists towards up

			else {	// => go down in freq
				freq = iIndex - rDf;

				value = Fourier2.sumExp( buf, factor * freq, 1.);
				absVal = value.abs();

				while ( absVal > dPower1 ) {
					setValue( value);
					dIndex = freq;
					dPower1 = absVal;
					freq -= rDf;
					value = Fourier2.sumExp( buf, factor * freq, 1.);
					absVal = value.abs();
				}		// while decrementing freq
			}		// else decrement freq

			// The coarse bin is recorded, not the interpolated one, so later peaks skip exactly
			// this bin.
			doneIndices.add( iIndex);

		}		//	if iIndex >= 0

		// With no peak, dIndex is -1, so iIndex stays -1.
		iIndex = (int) Math.round( dIndex);
	}		// findPeak

}		// b-class TSpectralPeaks
