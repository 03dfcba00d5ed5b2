package Velvalor;

import ZendaLix.TBuffer;
import ZendaLix.TParameterBlock;

import DorsaVan.TVector;

public class CLEAN extends TParameterBlock {

	private static final long serialVersionUID = 5895408504913701226L;
	private static int maxIter = 1000;
	private static double gamma = 0.13;

	public static int invert (TImage image, TBuffer visibility, TBuffer cleanMap, TBuffer residualMap) {
		int retError = (image == null ? 1 : (visibility == null ? 2 : (cleanMap == null ? 3 : 0)));
		if (cleanMap != null) cleanMap.setName("CLEAN map part");

		if (retError == 0) {
			// real part of residual map
			if (residualMap == null) {
				residualMap = new TBuffer(cleanMap);
			}

			// the map of CLEAN components
			TBuffer cleanMapPrime = new TBuffer(cleanMap);
			cleanMapPrime.setName("Clean map prime");
			cleanMapPrime.operatorAssign(0.0);// make the map empty (CLEAN loop adds 'peaks' to it)

			TBuffer dirtyBeamResponse = null;
			TBuffer powerSpec = new TBuffer(residualMap);// residual response
			residualMap.setName("Residual dirty map");
			powerSpec.setName("Dirty response");
			TBuffer peakStatsWanted = null;
			TBuffer peakStatsPrev = null;
			TBuffer visibilityResidualMap = image.getPointSpreadFunction().operatorMult(visibility, dirtyBeamResponse);

			// initialize the residual map with the real part of the inverted visibility
			for (int i = 0, n = residualMap.getLength(); i < n; i++) residualMap.dPointer()[i] = visibilityResidualMap.cPointer()[i].real;

			// statistics of residual map
			if (peakStatsWanted == null) {
				peakStatsWanted = TBuffer.statistics(residualMap, 2, peakStatsWanted);
				peakStatsWanted.dPointer()[1] = peakStatsWanted.dPointer()[1] - peakStatsWanted.dPointer()[0] * peakStatsWanted.dPointer()[0];// variance
			}
			else {
				peakStatsPrev = TBuffer.statistics(residualMap, 2, peakStatsPrev);
			}

			// iterate
			boolean fStop = false;
			int iter;
			for (iter = 0; iter < maxIter && !fStop; iter++) {
				// find the peak of the residual map
				int pixIndex = 0;
				double maxValue = residualMap.dPointer()[pixIndex];
				TVector cleanFreq = image.getAxis(TImage.iDirectionAxis).getAxisValueUnit(pixIndex).getValueVector();
				for (int i = 1, n = residualMap.getLength(); i < n; i++) {
					if (maxValue < residualMap.dPointer()[i]) {
						pixIndex = i;
						maxValue = residualMap.dPointer()[pixIndex];
						cleanFreq = image.getAxis(TImage.iDirectionAxis).getAxisValueUnit(pixIndex).getValueVector();
					}
				}

				// subtract the scaled dirty response of the peak and add the peak to the CLEAN components
				image.computeVisibility(cleanFreq, visibilityResidualMap);
				image.computeDirtyMap(visibilityResidualMap, powerSpec);
				powerSpec.operatorMultAssign(gamma);
				residualMap.operatorMinusAssign(powerSpec);
				cleanMapPrime.dPointer()[pixIndex] += maxValue * gamma;

				// prepare the next peak of interest: the statistics

				if (peakStatsWanted == null) {
					peakStatsWanted = TBuffer.statistics(residualMap, 2, peakStatsWanted);
					peakStatsWanted.dPointer()[1] = peakStatsWanted.dPointer()[1] - peakStatsWanted.dPointer()[0] * peakStatsWanted.dPointer()[0];// variance
				}
				else {
					peakStatsPrev = TBuffer.statistics(residualMap, 2, peakStatsPrev);
					peakStatsPrev.dPointer()[1] = peakStatsPrev.dPointer()[1] - peakStatsPrev.dPointer()[0] * peakStatsPrev.dPointer()[0];// variance
					boolean f1 = (peakStatsPrev.dPointer()[1] >= peakStatsWanted.dPointer()[1]);
					peakStatsWanted.dPointer()[1] = peakStatsPrev.dPointer()[1];
					fStop = f1 && (maxValue < 0.3);
				}
			}

			// compute the final CLEAN map
			cleanMap.operatorAssign(0.0);
			for (int i = 0, n = cleanMapPrime.getLength(); i < n; i++) {
				double s = cleanMapPrime.dPointer()[i];
				if (s > 0) {
					image.computeCleanBeam(image.getAxis(TImage.iDirectionAxis).getAxisValueUnit(i).getValueVector(), powerSpec);
					powerSpec.operatorMultAssign(s);// scale now the beam by its max amplitude
					cleanMap.operatorPlusAssign(powerSpec);
				}
			}

			// successful loop?
			if (iter >= maxIter) retError = 4;
		}

		return retError;
	}

	public static String getErrorMessage (int errorCode) {
		final String CLEANString = "CLEAN: ";
		String msg = null;

		switch (errorCode) {
			case 0: {
				msg = null; 
			}; break;
			case 1: {
				msg = CLEANString +  "Missing input data: image instance."; 
			}; break;
			case 2: {
				msg = CLEANString +  "Missing input data: visibility.";
			}; break;
			case 3: {
				msg = CLEANString +  "Missing input data: cleanMap buffer."; 
			}; break;
			case 4: {
				msg = CLEANString +  "Could not converge in " + maxIter + " iterations."; 
			}; break;
			default: {
				msg = "Unidentified error code " + errorCode;
			}
		}
		return msg;
	}

}
