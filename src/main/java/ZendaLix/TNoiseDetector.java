/*
 * Estimates a background noise power spectrum, either from stored profiles or from a signal given
 * directly. addProfile without ccSignal adds each new last slice's squared magnitude into
 * powerProfile and keeps the slice; computeNoiseSpectrum then takes a noise level from that
 * profile, picks the quiet positions, and folds the FFT power of the stored slices at those
 * positions into noiseSpectrum. addProfile with ccSignal folds its spectra into noiseSpectrum at
 * once and marks it ready. The static interpolate and scale methods resample that spectrum and
 * scale it to a recorded picture.
 */
package ZendaLix;

import DorsaVan.DorsaVan_2;

//==============================================================================

public class TNoiseDetector 
extends TAnyData
{
	private double thresholdSNR = 1.1d;
	private double noiseThreshold;
	/**
	 * Sum of the squared magnitudes of the slices added without ccSignal, sized by the first such
	 * slice; computeNoiseSpectrum reads it whenever the spectrum is not ready.
	 */
	private TBuffer powerProfile = null;
	private TBuffer noiseSpectrum = null;
	
	public TBuffer getNoiseSpectrum() {
		return noiseSpectrum;
	}

	private Fourier2 fft = new Fourier2();
	
	private int mode = 0;	// if 0 then use continuous part of profile, if 1 then use arbitrary points of profile
	/**
	 * nIntegrations never rises above this value in the paths that apply Math.min.
	 */
	private int maxIntegrations = 1000;
	private long nIntegrations= 0;
	/**
	 * Cleared by each plain profile and set by the ccSignal path or by a full computation; when
	 * set, computeNoiseSpectrum returns the stored spectrum without recomputing it.
	 */
	private boolean noiseSpectrumReady = false;
	
	// Constructor
	public TNoiseDetector(TNoiseDetector srcNoiseDetector)
	{
		super(new TUnit("ND",new TComplex(), TUnit.Unit.AU), new int[]{0,0});
		// The spectrum and its count carry over only when the source has a spectrum whose name, in
		// any case, does not contain integrated.
		if (srcNoiseDetector != null && srcNoiseDetector.noiseSpectrum != null  && !srcNoiseDetector.noiseSpectrum.getName().toLowerCase().contains("integrated")) {
			noiseSpectrum = new TBuffer(srcNoiseDetector.noiseSpectrum);
			nIntegrations = srcNoiseDetector.nIntegrations;
		}
	}	// public TNoiseDetector(TNoiseDetector srcNoiseDetector)

	
	public void addProfile(TAnyData dataChunk, TBuffer ccSignal, int featureCount) {
		if (ccSignal == null) {
		//---------------------- integrate the power of the last slice into the power profile
			TBuffer profilePart = (TBuffer) dataChunk.getSlicePointer(new int[]{-1});
			if (powerProfile == null) {
				powerProfile = new TBuffer(TAnyType.DataType.DOUBLE, TUnit.Unit.AU, profilePart.getLength());
			}
			// add profilePart to actual profile
			TBuffer.addIntegrationPart(powerProfile, TBuffer.abs2(profilePart, null), getDimension(0) /*nProfiles*/);
			// Appending after the integration means the count passed above from getDimension(0)
			// excludes this slice.
			super.appendSliceCopy(profilePart, -1);	// add the part as collection member
			noiseSpectrumReady = false;
		}	// if (ccSignal == null)
//---------------------- calculate noiseSpectrum from ccSignal
		else {
			// Created on first use with featureCount bins, named after ccSignal and zeroed so the
			// first part sums from zero.
			if (noiseSpectrum == null) {
				noiseSpectrum = new TBuffer(TAnyType.DataType.DOUBLE, TUnit.Unit.AU, featureCount);
				noiseSpectrum.setName(ccSignal.getName());
				noiseSpectrum.operatorAssign(0.0d);
			}

			switch (ccSignal.getType()) {
				case COMPLEX: {
//---------------------- calculate integrated spectrum from raw data segments
					int nSegments = ccSignal.getLength() / featureCount;					
					// A length of 1000 with featureCount 256 gives 3 full segments and 232
					// leftover samples, so 4 segments in all.
					int nExcess = ccSignal.getLength() % featureCount;
					if (nExcess != 0) {
						nSegments++;
					}	// if is incomplete
					TBuffer segment = new TBuffer(TAnyType.DataType.COMPLEX, TUnit.Unit.AU, featureCount);
					TBuffer spectrum = new TBuffer(TAnyType.DataType.COMPLEX, TUnit.Unit.AU, featureCount);
					TBuffer tbTempPhase = new TBuffer(TAnyType.DataType.DOUBLE, TUnit.Unit.AU, featureCount);
					TBuffer tbTempMag = null;
					for (int i = 0; i < nSegments; i++) {
						if (i == nSegments-1) {	// an incomplete last segment is zero-padded
							if (nExcess != 0) {
								segment.operatorAssign(0.0d);	// padding with zeros
								System.arraycopy(ccSignal.cPointer(), i*featureCount, segment.cPointer(), 0, nExcess);
								// The padded segment's power is raised by featureCount/nExcess to
								// make up for the zero bins; with 232 of 256 samples that is about
								// 1.103 in power and about 1.050 in amplitude.
								segment.operatorMultAssign(Math.sqrt((double) featureCount/nExcess));	// amplitude scaling of fft over nExcess
							}
							else {	// complete last segment
								System.arraycopy(ccSignal.cPointer(), i*featureCount, segment.cPointer(), 0, featureCount);
							}
						}	// if i == nSegments
						else {
							System.arraycopy(ccSignal.cPointer(), i*featureCount, segment.cPointer(), 0, featureCount);
						}	// if not last segment
						// processing of complex spectrum
						fft.fft(segment, spectrum, 1.0d/*direction*/);

						Fourier2.shiftFFT(spectrum.cPointer(), spectrum.getLength(), true);
						tbTempMag = TBuffer.abs2(spectrum, tbTempMag);
						nIntegrations = Math.min(maxIntegrations, TBuffer.addIntegrationPart(noiseSpectrum, tbTempMag, nIntegrations));
					}	// for nSegments
					break;
				}
				case DOUBLE: {
			        // interpolate srcSpectrum to integratedSpectrum
					TBuffer integratedSpectrum = DorsaVan_2.interpolateFFT(ccSignal, (int) Math.round(ccSignal.getValueDouble()), noiseSpectrum.getLength(), null);
					// A DOUBLE ccSignal is treated as a spectrum and interpolated to the length of
					// noiseSpectrum before it is added.
					nIntegrations = TBuffer.addIntegrationPart(noiseSpectrum, integratedSpectrum, nIntegrations);
					break;
				}
	
				default:
					VBException.stopHere("\n\tUnimplemented decision for type "+ccSignal.getType(),true);
				}
			
			noiseSpectrumReady = true;
		}	// if (ccSignal == null) else
	}
	
	//***********************************************************
	public TBuffer computeNoiseSpectrum(int featureCount, boolean clearDataChunk) {
		// A ready spectrum is returned unchanged; only clear runs, and only when asked.
		if (noiseSpectrumReady) {
			if (clearDataChunk) clear();
		}
		else {
			double[] ret = Fourier2.NoiseLevelAndVariance(powerProfile.dPointer(),powerProfile.getLength());
			double bgrVarianceThreshold = 3.0d;
			// The first value from NoiseLevelAndVariance is the threshold; powerProfile samples at
			// or below it count as noise.
			noiseThreshold = ret[0];
			int nFeatures;
			if (noiseSpectrum == null) {
				noiseSpectrum = new TBuffer(TAnyType.DataType.DOUBLE, TUnit.Unit.AU, featureCount);
			}
			TBuffer tbTempMag = null;
			TBuffer bufferSrc = new TBuffer(TAnyType.DataType.COMPLEX, TUnit.Unit.AU, featureCount);
			TBuffer backgroundProfile = new TBuffer(TAnyType.DataType.COMPLEX, TUnit.Unit.AU, featureCount);
			TBuffer variance = new TBuffer(TAnyType.DataType.DOUBLE, TUnit.Unit.AU, featureCount);

			switch (mode) {
			//---------------------------- of noiseSpectrum
				case 0: {
					// consecutive search for windows of 'power' profile where power <= noiseThreshold for featureCount consecutive samples
					int maxPosition = getDimension(1) - featureCount;
					nFeatures = getDimension(0);
					int noiseLength;
					// Each window start counts quiet samples up to the first loud one; a fully
					// quiet window is transformed for every stored slice, and i then jumps past
					// the quiet run. With featureCount 4 and samples 0 to 2 quiet but sample 3
					// loud, i jumps from 0 to 3, and a loud first sample gives a step of 1.
					for (int i = 0; i <= maxPosition; i+= Math.max(1, noiseLength)) {
						noiseLength = 0;
						for (int j = 0; j < featureCount; j++) {
							if (powerProfile.dPointer()[i+j] > noiseThreshold) {
								break;
							} else	noiseLength++;
						}	// for j detect noiseSpectrum
						if (noiseLength >= featureCount) {	// for each appended slice calculate bgrProfiles of featureCount width from location i
							for (int j = 0; j < nFeatures; j++) {
								System.arraycopy(((TBuffer) getSlicePointer(new int[]{j})).cPointer(),i,  bufferSrc.cPointer(),0,  featureCount);
								// calculate fft for this slice
								fft.fft(bufferSrc, backgroundProfile, 1.0d/*direction*/);
								Fourier2.shiftFFT(backgroundProfile.cPointer(), backgroundProfile.getLength(), true);
								tbTempMag = TBuffer.abs2(backgroundProfile, tbTempMag);
								nIntegrations = Math.min(maxIntegrations, TBuffer.addIntegrationPart(noiseSpectrum, tbTempMag, nIntegrations));
								// variance sums the square of each power spectrum using the
								// updated count less one, and so feeds the spread formula below.
								TBuffer.addIntegrationPart(variance, TBuffer.abs2(tbTempMag,null), nIntegrations-1);
							}	// for j (nFeatures)
						}	// noiseLength >= featureCount
					}	// for i detect noiseSpectrum	
				}	// mode 0
				break;

				case 1: {
					TBuffer isNoisePosition = new TBuffer(TAnyType.DataType.INT, TUnit.Unit.NONE, powerProfile.getLength());
					isNoisePosition.setLength(0);	// keeps capacity of initial size, the length grows while appending
					for (int i = 0; i < powerProfile.getLength(); i++) {
						if (powerProfile.dPointer()[i] <= noiseThreshold) {
							isNoisePosition.setLength(isNoisePosition.getLength()+1); isNoisePosition.iPointer()[isNoisePosition.getLength()-1] = i;
						}
					}	// for i detect noiseSpectrum

					for (int j = 0; j < getDimension(0); j++) {
						TBuffer tb = (TBuffer) getSlicePointer(new int[]{j});	// calculate fft for this slice
						// Quiet positions need not be adjacent: they are grouped in order,
						// featureCount at a time, and leftovers are dropped, so 10 quiet positions
						// with featureCount 4 give 2 transforms per slice and leave 2 unused.
						int nFFTs = isNoisePosition.getLength() / featureCount;
						for (int i = 0; i < nFFTs; i++) {
							for (int k = 0; k < featureCount; k++) {
								bufferSrc.cPointer()[k] = tb.cPointer()[isNoisePosition.iPointer()[k+i*featureCount]]; 
							}	// for k
							fft.fft(bufferSrc, backgroundProfile, 1.0d/*direction*/);
							Fourier2.shiftFFT(backgroundProfile.cPointer(), backgroundProfile.getLength(), true);
							tbTempMag = TBuffer.abs2(backgroundProfile, tbTempMag);
							nIntegrations = Math.min(maxIntegrations, TBuffer.addIntegrationPart(noiseSpectrum, tbTempMag, nIntegrations));
							TBuffer.addIntegrationPart(variance, TBuffer.abs2(tbTempMag,null), nIntegrations-1);
						}	// for i nFFTs
					}	// for j (nFeatures)
				}	// mode 1
				break;

				default:
					VBException.stopHere();
			}	// switch()
			
			// variance[i] = sqrt(square[i] - spectrum[i]*spectrum[i]);
			variance.operatorMinus(noiseSpectrum.operatorSquare(null), null).operatorSqrt(null).operatorMultAssign(bgrVarianceThreshold*0.3d);
			if (clearDataChunk)	clear();
			noiseSpectrumReady = true;
		}	// if (noiseSpectrumReady) else
		return noiseSpectrum;
	}

	//***********************************************************
	public static TBuffer interpolate(TBuffer noiseSpectrum, int nSamples, int nResampleFactor, TBuffer interpolatedBgrSpectrum) {
		// A given buffer is reused with its length set to nSamples; otherwise a new DOUBLE buffer
		// in the spectrum's unit is made, and either one is filled by interpolatePolynom.
		if (interpolatedBgrSpectrum == null) {
			interpolatedBgrSpectrum = new TBuffer(TAnyType.DataType.DOUBLE, noiseSpectrum.getUnit(), nSamples);
			interpolatedBgrSpectrum.setName("Interpolated bgr spectrum");
		}
		else interpolatedBgrSpectrum.setLength(nSamples);

		return DorsaVan_2.interpolatePolynom(noiseSpectrum, nResampleFactor, nSamples, interpolatedBgrSpectrum);
	}

	//***********************************************************
	public static TBuffer scale(TBuffer interpolatedBgrSpectrum, TAnyData pictures, TBuffer scaledBgrSpectrum, int indexedLastWrittenRecord) {
		// The background must have one value for each sample of the last dimension of pictures, or
		// stopHere is called.
		if (interpolatedBgrSpectrum.getLength() != pictures.getDimension(-1)) 
			VBException.stopHere("\n\tDifferent sizes:\n"+interpolatedBgrSpectrum.getLength()+" != "+pictures.getDimension(-1), true);

		if (scaledBgrSpectrum == null) {
			scaledBgrSpectrum = new TBuffer(pictures.getType(), pictures.getUnit(), pictures.getDimension(-1));
			scaledBgrSpectrum.setName("Scaled background spectrum");
		}
		scaledBgrSpectrum.setLength(interpolatedBgrSpectrum.getLength());
		
		scaledBgrSpectrum.operatorAssign(interpolatedBgrSpectrum);
		
		// A negative record index picks the last record along dimension -2.
		if (indexedLastWrittenRecord < 0) indexedLastWrittenRecord = pictures.getDimension(-2) - 1;
		
		double snr0, snr1, snrCorr;
		snr0 = Double.NaN;
		snr1 = Double.NaN;
		double bgrThreshold = 0.07d;
		snrCorr = 0.0d;
		int nnCorrection=0;
		TBuffer recordI0;
		if (pictures.getRank() < 3) recordI0 = (TBuffer) pictures.getSlicePointer(new int[]{indexedLastWrittenRecord});
		else {
			int[] indices = new int[pictures.getRank()-1];
			for (int i = 0; i < indices.length-1; i++) {
				indices[i] = -1;
			}
			indices[indices.length-1] = indexedLastWrittenRecord;
			recordI0 = (TBuffer) pictures.getSlicePointer(indices);
		}
		// average ratio of the record to the background spectrum at the background positions
		for (int j = 0; j < recordI0.getLength(); j++) {
			// Positions count as background when their value lies in the top 93% of the range;
			// with min 0 and max 1 that means 0.07 and up. Infinite ratios, which come from a zero
			// background, are skipped.
			if (interpolatedBgrSpectrum.dPointer()[j] >= bgrThreshold*(interpolatedBgrSpectrum.max()-interpolatedBgrSpectrum.min()) + interpolatedBgrSpectrum.min()) {		// detect the 'background' positions
				double par;
				par = recordI0.dPointer()[j] / interpolatedBgrSpectrum.dPointer()[j];
				if (!Double.isInfinite(par)) {
					snrCorr += par;
					nnCorrection++;
					if (Double.isNaN(snr0)) {
						snr0 = par;
						snr1 = par;
					}
					else {
						snr0 = Math.min(snr0, par);
						snr1 = Math.max(snr1, par);
					}
				}
			}
		}	// for all i0.length
		// The factor is the mean of the average ratio and the largest ratio, so ratios 2, 3 and 4
		// give 0.5*(3+4) = 3.5. With no usable position, 0.0/0 is NaN and the spectrum stays as
		// copied.
		snrCorr = 0.5d*(snrCorr/nnCorrection + snr1); 
		if (!Double.isNaN(snrCorr)) scaledBgrSpectrum.operatorMultAssign(snrCorr);

		return scaledBgrSpectrum;
	}

}	// public class TNoiseDetector extends TAnyData
//==============================================================================
