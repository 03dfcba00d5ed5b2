/*
 * Holds two matched correspondences, (t1, s1) and (t2, s2), between elements of a T list and an S
 * list, and links such pairs into a doubly linked chain through previousPair and nextPair. The
 * constructor calls the subclass's isPair to decide which S belongs to which T, and throws
 * VBException for a non-pair, so newPair may fail and the search loops skip such failures.
 * findNextPairs records the base correspondences, then tries each free T with each candidate S
 * against every link and appends each accepted combination to the chain. Every chain helper first
 * walks to an end of the chain, so it sees the whole chain from any link. Drawing and dialog
 * helpers act only on star-specific element and list types.
 */
package DorsaVan.Combinatorics;

import TelleTo.TCatalogueStar;
import TelleTo.TStar;
import TelleTo.TStarCatalogue;
import TelleTo.TelleTo_2;

import ZendaLix.System.TSystem;
import ZendaLix.TComplex;
import ZendaLix.TDateTime;
import ZendaLix.VBException;
import ZendaLix.vizu.TDialog;
import ZendaLix.vizu.TPlotImage;
import ZendaLix.vizu.TPoint;

import java.awt.Color;
import java.awt.Point;
import java.util.ArrayList;

public abstract class APair<T, S> 
{
	protected T t1, t2;
	protected S s1, s2;
	protected ArrayList<T> tList;
	protected ArrayList<S> sList;
	
	public APair<T, S> previousPair = null;
	public APair<T, S> nextPair = null;
	
	/**
	 * Filled by isPair in the constructor; findNextPairs passes it to setCorrespondence for the
	 * base pair and each appended link's own value for that link.
	 */
	public TComplex similarity = new TComplex();
	
	protected TPlotImage imgPanel = null;
	public TPlotImage getImgPanel()
	{
		return this.imgPanel;
	}
	public void setImgPanel(TPlotImage imgPanel)
	{
		this.imgPanel = imgPanel;
	}
	
	public APair(T _t1, S _s1, T _t2, S _s2,
			ArrayList<T> _tList, ArrayList<S> _sList, TPlotImage _imgPanel) throws VBException
	{
		// isPair runs before any field is assigned, so an override sees null t1, s1, tList and
		// sList and must rely only on its arguments.
		int isP = this.isPair(_t1, _t2, _s1, _s2, this.similarity);
		switch (isP)
		{
			// Result 1 swaps the S values, so after construction s1 always belongs to t1 and s2 to
			// t2.
			case 0:
			{
				this.s1 = _s1; this.s2 = _s2;
				break;
			}
			case 1:
			{
				this.s1 = _s2; this.s2 = _s1;
				break;
			}
			default:
			{
				throw new VBException(
					TSystem.className(this)+".APair(T t1, S s1, T t2, S s2, ArrayList<T> tList, ArrayList<S> sList): not APair<T, S>"
				);
			}
		}
		this.setImgPanel(_imgPanel);
		this.t1 = _t1; this.t2 = _t2;
		this.tList = _tList;
		this.sList = _sList;
	}
	// returns:
	//		0: 	if (_t1, _s1), (_t2, _s2) is a next pair,
	//		1: 	if (_t1, _s2), (_t2, _s1) is a next pair,
	//	   -1: 	otherwise
	abstract public int isPair(T _t1, T _t2, S _s1, S _s2, TComplex similarity);
	abstract public boolean isCandidateT(T _t);
	abstract public boolean isCandidateS(S _s);
	abstract public void setCorrespondence(T _t, S _s, TComplex similarity);
	abstract public String toString();
	abstract public APair<T, S> newPair(T _t1, S _s1, T _t2, S _s2,
			ArrayList<T> _tList, ArrayList<S> _sList,
			APair<T, S> _previousPair, TPlotImage _imgPanel) throws VBException;
	
	public APair<T, S> getFirstPair()
	{
		APair<T, S> thisPair = this;
		while (thisPair.previousPair != null)
			thisPair = thisPair.previousPair;
		return thisPair;
	}
	public APair<T, S> getLastPair()
	{
		APair<T, S> thisPair = this;
		while (thisPair.nextPair != null)
			thisPair = thisPair.nextPair;
		return thisPair;
	}
	/**
	 * Counts from the first link, so every link of a chain reports the same length.
	 */
	public int getChainLength()
	{
		int chainLength = 0;
		for (APair<T, S> pair = this.getFirstPair(); pair != null; pair = pair.nextPair)
			chainLength++;

		return chainLength;
	}
	// return true, if candidate corresponds with all pairs in the chain
	private boolean isNextPair(APair<T, S> candidate)
	{
		boolean isNext = true;
		for (	APair<T, S> pair = this.getFirstPair();
				pair != null && isNext;
				pair = pair.nextPair)
		{
			// A link rejects the candidate only when they share a T but pair it with different
			// partners; a candidate sharing no T with a link passes it. The loop condition stops
			// at the first rejecting link.
			isNext &=	(!candidate.t1.equals(pair.t1) || candidate.t2.equals(pair.t2)) 					&
						(!candidate.t1.equals(pair.t2) || candidate.t2.equals(pair.t1));
		}
		return isNext;
	}
	// return true, if t is a free candidate and has not been used yet
	public boolean isFreeCandidateT(T t)
	{
		// A null or non-candidate T is never free; otherwise it must not appear as t1 or t2 in any
		// link.
		boolean isFreeCandidate = t != null && this.isCandidateT(t);
		
		if (isFreeCandidate)
		{
			for (	APair<T, S> pair = this.getFirstPair();
					pair != null && isFreeCandidate;
					pair = pair.nextPair)
			{
				isFreeCandidate &=	!t.equals(pair.t1) && !t.equals(pair.t2);
						
			}
		}
		
		return isFreeCandidate;
	}
	private APair<T, S> findNextPair(T _t)
	{
		APair<T, S> nextPair = null;
		
		int tCount = this.tList.size();
		int sCount = this.sList.size();
		// tLast is sCount - 1 because s2x starts at s1x + 1, so each unordered pair of S indices
		// is tried once; with 3 S values the order is (0,1), (0,2), (1,2).
		for (int t = 0, tLast = sCount - 1; t < tCount; t++)
		{
			T tx = this.tList.get(t);
			if (tx != null && !_t.equals(tx))
			{
				for (int s1x = 0; s1x < tLast; s1x++)
				{
					S s1 = this.sList.get(s1x);
					if (s1 != null)
					{
						for (int s2x = s1x + 1; s2x < sCount; s2x++)
						{
							S s2 = this.sList.get(s2x);
							if (s2 != null)
							{
								nextPair = null;
								
								try
								{
									nextPair =
										this.newPair(	_t, s1, //t1, 
														tx, s2, //t2,
														this.tList, this.sList,
														this,
														this.imgPanel);
									TSystem.println("newPair = "+nextPair.toString());
								}
								catch (VBException e)
								{
									// A VBException here means isPair rejected the combination, so
									// it is skipped.
									continue;
								}
								if (this.isNextPair(nextPair))
									return nextPair;
								nextPair = null;
							}
						}
					}
				}
			}
		}
		
		return nextPair;
	}
	// search for pairs corresponding with the pairs of the chain
	// a new pair is also a pair for all pairs of the chain
	private APair<T, S> findNextPair(APair<T, S> _pair)
	{
		APair<T, S> nextPair = null;
		APair<T, S> candidate = null;
		
		int tCount = this.tList.size();		// index range
		int sCount = this.sList.size();		// index range
		
		T t1 = _pair.t1; S s1 = _pair.s1;
		
		for (int t2x = 0; t2x < tCount; t2x++)
		{
			T t2 = this.tList.get(t2x);
			// The new T must differ from both T of the pair being extended, and the new S from
			// both of its S values.
			if (	this.isCandidateT(t2) &&
					!t2.equals(t1) && !t2.equals(_pair.t2))
			{
				for (int s2x = 0; s2x < sCount; s2x++)
				{
					S s2 = this.sList.get(s2x);
					if (	this.isCandidateS(s2) &&
							!s2.equals(s1) && !s2.equals(_pair.s2))
					{
						candidate = null;
						
						try
						{
							candidate = this.newPair(
									t1, s1, //t1,
									t2, s2, //t2,
									this.tList, this.sList,
									this,
									this.imgPanel);

							// test, if candidate is compatible with all pairs of the chain:	
							if (this.isNextPair(candidate))
							{	// chain can be extended by a new pair:
								return candidate;
							}
						}
						catch (VBException e)
						{
							continue;
						}
					}
				}
			}
		}
		
		return nextPair;
	}
	public void findNextPairsOld()
	{
		APair<T, S> nextPair = null;
		APair<T, S> lastPair;
		
		if (this.imgPanel != null)
			this.imgPanel.fill(Color.BLACK, false);
		
		askYN(this, "Base pair");
		
		// extend all linked pairs ...
		for (	lastPair = this.getLastPair();
				lastPair != null;
				lastPair = lastPair.nextPair)
		{
			nextPair = this.findNextPair(lastPair);
			if (nextPair != null)
			{
				askYN(nextPair, "Next pair LEFT");
				
				// Once linked, the new pair becomes the loop's next lastPair, so extension
				// continues from it until findNextPair returns null.
				lastPair.nextPair = nextPair;
				nextPair.previousPair = lastPair;
			}
		}

	}
	public void findNextPairs()
	{
		// The base pair's two correspondences are recorded before the scan, using the similarity
		// computed by the constructor.
		this.setCorrespondence(this.t1, this.s1, this.similarity);
		this.setCorrespondence(this.t2, this.s2, this.similarity);
		
		int tCount = this.tList.size();		// index range
		int sCount = this.sList.size();		// index range
		
		
		APair<T, S> candidate;
		// A scratch value for the compatibility tests only; the similarity stored for a link comes
		// from newPair.
		TComplex similarity = new TComplex();
		
		for (int t = 0; t < tCount; t++)
		{
			T tx = this.tList.get(t);
			
			// Freedom is checked against the chain as it stands, including links appended earlier
			// in this scan, but only once for each tx before its S loop.
			if (this.isFreeCandidateT(tx))
			{
				for (int s = 0; s < sCount; s++)
				{
					S sx = this.sList.get(s);
					
					if (this.isCandidateS(sx))
					{
						boolean allPairs = true;
						for (	APair<T, S> pair = this.getFirstPair();
								pair != null && allPairs;
								pair = pair.nextPair)
						{
							// tx and sx must pair, in unswapped order (result 0), with both ends
							// of every link; for a chain of 2 links that is 4 isPair calls
							// returning 0.
							allPairs &= 	(this.isPair(pair.t1, tx, pair.s1, sx, similarity) == 0) &
											(this.isPair(pair.t2, tx, pair.s2, sx, similarity) == 0);
						}
						if (allPairs)
						{
							candidate = null;
							
							try
							{
								// The new link pairs the base (t1, s1) with (tx, sx);
								// addLinkToChain then replaces the previousPair given here with
								// the chain's last link.
								candidate = this.newPair(
										this.t1, this.s1, //t1,
										tx, sx, //t2,
										this.tList, this.sList,
										this,
										this.imgPanel);
								this.addLinkToChain(candidate);
								this.setCorrespondence(tx, sx, candidate.similarity);
							}
							catch (VBException e)
							{
								// The checks above should make newPair succeed, so a rejection
								// here is reported through stopHere instead of being skipped.
								VBException.stopHere("\n\tNOT a next pair despite checks!", e, true);
							}
						}
					}
				}
			}
		}
	}
	// chain may have several links, go to last link and attach candidate
	private void addLinkToChain(APair<T, S> candidate)
	{
		// The tail is found from this link, so the candidate goes at the end of the chain even
		// when this is not the last link.
		APair<T, S> pair = this.getLastPair();
		candidate.previousPair = pair;
		
		pair.nextPair = candidate;
	}
	public String toStringChain()
	{
		String str = TSystem.className(this)+".chain:\n";
		
		str += "\t******* chain of "+this.getChainLength()+" links *******\n";
		int index = 0;
		for (APair<T, S> link = this.getFirstPair(); link != null; link = link.nextPair)
		{
			// Links are numbered from 000 in three digits, in chain order from the first link.
			str += String.format("%03d) %s\n\tsimilarity = %s\n",
					index, link.toString(), link.similarity.toStringAlternative());
			index++;
		}
		str += "\t******* chain of "+this.getChainLength()+" links *******\n";
		return str;
	}
	
	private void askYN(APair<T, S> pair, String message)
	{
		this.drawPosition(pair);
		// Draws the pair before the dialog; the Cancel answer stops through stopHere, and any
		// other answer continues.
		if (TDialog.showMessage("\n\t"+message+"\n\n"+pair.toStringChain()+"\n\n\n\tProceed?").equals(TDialog.ANSWER.CANCEL))
		{
			VBException.stopHere("User debug stop.");
		}
	}
	private void drawPosition(APair<T, S> pair)
	{
		// Draws only when all four elements are star types; any other pair draws nothing.
		if (	pair.t1 instanceof TStar && pair.t2 instanceof TStar &&
				pair.s1 instanceof TCatalogueStar  && pair.s2 instanceof TCatalogueStar )
		{
			this.drawPosition(pair.t1, pair.s1, Color.GREEN);
			this.drawPosition(pair.t2, pair.s2, Color.YELLOW);
		}
	}
	private void drawPosition(T t, S s, Color color)
	{
		if (	this.imgPanel != null && t != null &&
				this.tList instanceof TelleTo_2 && this.sList instanceof TStarCatalogue)
		{
			// The time from t's axis is used to project each catalogue star to pixel coordinates.
			TDateTime dateTime = ((TStar)t).getAxis(-1).getAxisValueUnit(0).getValueDateTime();
			
			for (int i = 0; i < this.sList.size(); i++)
			{
				TCatalogueStar star = ((TStarCatalogue)this.sList).get(i);
				// Every catalogue star is drawn as a filled red circle at its projected position.
				Point p = ((TelleTo_2)this.tList).getCalibrator().pixelPoint(star, dateTime);
				TPoint point = new TPoint(p);
				this.imgPanel.drawCircle(point, 7, Color.RED, 3f, true, false);
			}
			Point p = ((TelleTo_2)this.tList).getCalibrator().pixelPoint((TCatalogueStar)s, dateTime);
			TPoint point = new TPoint(p);
			// s itself gets a thin yellow ring, then image stars flagged isStar are drawn as
			// filled blue circles.
			this.imgPanel.drawCircle(point, 7, Color.YELLOW, 1f, false, false);
			
			for (int i = 0; i < this.tList.size(); i++)
			{
				TStar star = ((TelleTo_2)this.tList).get(i);
				if (star.isStar)
				{
					TPoint p1 = new TPoint(star.getR().cPointer()[0]);
					this.imgPanel.drawCircle(p1, 7, Color.BLUE, 1f, true, false);
				}
			}
			TPoint point1 = new TPoint(((TStar)t).getR().cPointer()[0]);
			// t gets a thick green ring, and the line joining it to s uses the given colour at
			// alpha 127, about half transparent.
			this.imgPanel.drawCircle(point1, 7, Color.GREEN, 3f, false, false);
			
			this.imgPanel.drawLine(point1, point, new Color(color.getRed(), color.getGreen(), color.getBlue(), 127), 7f, false);

			this.imgPanel.rePaint();
		}
	}
}
