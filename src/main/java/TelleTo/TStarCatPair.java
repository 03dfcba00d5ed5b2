/*
 * Matches two tracked stars against two catalogue stars for the generic pairing in APair.
 * Candidates are tracks flagged isStar and catalogue stars not flagged Polaris, newPair builds
 * further instances of this class, and setCorrespondence records a match on the track. isPair
 * compares the complex position ratios of both pairs, returns -1, 0 or 1, and writes the rotation
 * into cCH when there is a match.
 */
package TelleTo;

import ZendaLix.System.TSystem;
import ZendaLix.TComplex;
import ZendaLix.VBException;
import ZendaLix.vizu.TPlotImage;

import DorsaVan.Combinatorics.APair;
import DorsaVan.TVector;

import java.util.ArrayList;

// Pair of tracked stars matched to a pair of catalogue stars by a scale and a rotation.

public class TStarCatPair extends APair<TStar, TCatalogueStar>
{	
	public TStarCatPair(TStar t1, TCatalogueStar s1_cand, TStar t2, TCatalogueStar s2_cand, ArrayList<TStar> refTS, ArrayList<TCatalogueStar> refCS, TPlotImage plotImg) throws VBException
	{
		super(t1, s1_cand, t2, s2_cand, refTS, refCS, plotImg);
	}

	@Override public APair<TStar, TCatalogueStar> newPair(TStar t1, TCatalogueStar s1_cand, TStar t2, TCatalogueStar s2_cand, ArrayList<TStar> refTracks, ArrayList<TCatalogueStar> refStarsCatalogue, APair<TStar, TCatalogueStar> ref_pair, TPlotImage plotImg) throws VBException
	{
		APair<TStar, TCatalogueStar> pair = new TStarCatPair(t1, s1_cand, t2, s2_cand, refTracks, refStarsCatalogue, plotImg);
		return pair;
	}

	@Override public String toString()
	{
		return String.format("{t1'%s'[%d] <-> t2'%s'[%d]} <=> {s1'%s'[%d] <-> s2'%s'[%d]}", t1.getName(), tList.indexOf(t1), t2.getName(), tList.indexOf(t2), s1.getName(), sList.indexOf(s1), s2.getName(), sList.indexOf(s2));
	}

	@Override
	public boolean isCandidateT(TStar eligibleTrack)
	{
		return eligibleTrack != null && eligibleTrack.isStar;
	}

	@Override
	public boolean isCandidateS(TCatalogueStar eligibleCatalogue)
	{
		return eligibleCatalogue != null && !eligibleCatalogue.isPolaris;
	}

	@Override
	public void setCorrespondence(TStar t, TCatalogueStar s, TComplex correspondence)
	{
		t.addCandidate(s, correspondence);
	}

	/**
	 * Returns -1 for no match, 0 for rotation only and 1 for rotation with flipping; cCH is
	 * written only when the result is not -1.
	 */
	@Override public int isPair(TStar t1_, TStar t2_, TCatalogueStar s1_cand, TCatalogueStar s2_cand, TComplex cCH)
	{
		if (t1_ == null || t2_ == null || s1_cand == null || s2_cand == null ||	! t1_.isStar || !t2_.isStar || s1_cand.isPolaris || s2_cand.isPolaris) return -1;
		int pairYESNO = -1;
		TComplex cRS1 = new TComplex(t1_.getCPosition().getValueComplex());
		TComplex cRS2 = new TComplex(t2_.getCPosition().getValueComplex());
		TComplex cRC1 = new TComplex(s1_cand.getCPosition().getValueComplex());
		TComplex cRC2 = new TComplex(s2_cand.getCPosition().getValueComplex());

		// error angle
		double psiERR = Math.abs(t1_.getCPositionError().getValueComplex().angle()) + Math.abs(t2_.getCPositionError().getValueComplex().angle());

		// scale of catalogue stars:
		TComplex cRRS = cRS1.operatorDivide(cRS2);	// ratio of tracked star positions
		TComplex cRRC = cRC1.operatorDivide(cRC2);	// ratio of catalogue star positions
		// Conjugation leaves the modulus unchanged but makes the angle test use the sum of both
		// ratio angles: a track angle of +20° with a catalogue angle of -20° gives a cSimilar
		// angle of 0°.
		cRRC.operatorConjugateAssign();	// "divide" => multiply by conjugate
		TComplex cSimilar = cRRS.operatorDivide(cRRC);

		TVector
			vec1 = t1_.getStatRS(1).getValueVector(),
			vec2 = t2_.getStatRS(1).getValueVector();

		double
			A1minusDifB2 = (vec1.get(0).doubleValue() - vec1.get(1).doubleValue())/(vec2.get(0).doubleValue() + vec2.get(1).doubleValue()),
			diffA2minusB1 = (vec1.get(0).doubleValue() + vec1.get(1).doubleValue())/(vec2.get(0).doubleValue() - vec2.get(1).doubleValue());

		// Diagnostic output appears only when each track's name contains its candidate's name,
		// ignoring case.
		if (true & t1_.getName().toLowerCase().contains(s1_cand.getName().toLowerCase()) & t2_.getName().toLowerCase().contains(s2_cand.getName().toLowerCase()))
			TSystem.println("\n\t\t\t" + TSystem.className(this) + ".isPair: comparing " + s1_cand.getName() + " to " + s2_cand.getName() + ":" + 
					String.format("\n\t cRS1=%s,  cRS2=%s", cRS1.toStringAlternative(), cRS2.toStringAlternative()) +
					String.format("\n\t cRC1=%s,  cRC2=%s", cRC1.toStringAlternative(), cRC2.toStringAlternative()) +
					String.format("\n\t\t cRRS=%s,  cRRC=%s", cRRS.toStringAlternative(), cRRC.toStringAlternative()) +
					String.format("\n\t\t\t cSimilar=%s,  psiERR=%g%c", cSimilar.toStringAlternative(), psiERR, TSystem.symbolsMath[0]));

		// The summed error angle must be below 36°, and the rotation must lie within it; example:
		// errors of 5° and 10° allow |angle| up to 15°.
		if (psiERR < 0.6283185307179586 && Math.abs(cSimilar.angle()) <= psiERR)	// 36 degrees
		{
    	// Both branches give 0 when the two moduli lie on the same side of 1 and 1 otherwise; they
    	// differ only when a modulus is exactly 1, which the inclusive test below counts as the
    	// same side.
    	if ((A1minusDifB2 > 1. && diffA2minusB1 > 1.) || (A1minusDifB2 < 1. && diffA2minusB1 < 1.))
    	{
      	if ((cRRS.abs() > 1. && cRRC.abs() > 1.) || (cRRS.abs() < 1. && cRRC.abs() < 1.))
      	{	// rotation without flipping
      		// Example: track distances 2 and 1 give |cRRS| 2, and a catalogue ratio of 1.5 gives
      		// |cRRC| 1.5; both are above 1, so there is no flip, while a catalogue ratio of 0.7
      		// would give 1.
      		pairYESNO = 0;
      	}
      	else
      	{	// flipping
        	pairYESNO = 1;
        	cSimilar.operatorInverseAssign();	// rotation + flipping
      	}
    	}
    	else if ((cRRS.abs() >= 1. && cRRC.abs() >= 1.) || (cRRS.abs() <= 1. && cRRC.abs() <= 1.))
    	{
    		pairYESNO = 0;
    	}
    	else
    	{
    		pairYESNO = 1;
      	cSimilar.operatorInverseAssign();	// rotation + flipping
    	}
  		cCH.operatorAssign(cSimilar);
		}

		return pairYESNO;
	}
}
