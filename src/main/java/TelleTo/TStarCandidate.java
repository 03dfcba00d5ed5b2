/*
 * Holds one hypothesis that a tracked star is a given catalogue star. It is named after the
 * catalogue star, keeps its own calibrator built from the reference and updated with that pair,
 * and has an occurrence count starting at 1.
 */
package TelleTo;

import ZendaLix.TComplex;
import ZendaLix.TUnit;

public class TStarCandidate extends TUnit
{
	public TStarCandidate(TStar starTrackedToBe, TCatalogueStar starCatalogue, TComplex cH, TCalibrator calibratorReference)
	{
  	super(starCatalogue.getName(), cH, Unit.NONE);
		trackStar = starTrackedToBe;
		catalogStar = starCatalogue;
		
	  calibrator = new TCalibrator(calibratorReference);
    calibrator.update(trackStar, catalogStar);
	}
	
	// members
	public TStar trackStar = null;			// tracked star
	public TCatalogueStar catalogStar = null;	// catalogue star candidate hypothesis
	public TCalibrator calibrator = null;		// calibrator
	
	public long lCount = 1; // occurrence count
}
