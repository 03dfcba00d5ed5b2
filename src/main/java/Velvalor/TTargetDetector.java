/*
 * Builds a grid of watch-window plots for a data set with range and frequency axes, and on each
 * call to detect finds spectral maxima per range and follows the strongest one over time. Each
 * detect call sums the spectra into a power profile and records a running maximum and its
 * predecessor per range. It then keeps the strongest range's values at the current time point,
 * zeros every non-peak bin in copies of the data, and, once a target position file is set,
 * compares a predicted interferometric phase with the measured one. The first call allocates the
 * per-range and per-time buffers, and timeCount and timeAxis grow by one point per call.
 * allocateSatelliteData is reached through getTargetVector, so setTargetPositionFile must run
 * before the first detect that needs it.
 */
package Velvalor;

import ZendaLix.Fourier2;
import ZendaLix.System.TSystem;
import ZendaLix.System.TextFile;
import ZendaLix.TAnyData;
import ZendaLix.TAnyType;
import ZendaLix.TAxis;
import ZendaLix.TBuffer;
import ZendaLix.TComplex;
import ZendaLix.TDateTime;
import ZendaLix.TInterval;
import ZendaLix.TParameterBlock;
import ZendaLix.TSpectralPeaks;
import ZendaLix.TUnit;
import ZendaLix.VBException;
import ZendaLix.vizu.IDrawPlotPanel;
import ZendaLix.vizu.TDialog;
import ZendaLix.vizu.TPlotPanel;
import ZendaLix.vizu.TWatchWindow;
import ZendaLix.vizu.TWindowContainer;

import DorsaVan.TVector;
import DorsaVan.DorsaVan_2;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Vector;

/**
 * Registers itself as a Runnable with its watch window, and run performs one detection pass with
 * no external data sets to clean.
 */
public class TTargetDetector
extends TParameterBlock
implements Runnable
{
	private static final long serialVersionUID = -2679537330886474289L;

	/**
	 * Optional per-range time series; when present, each detect call builds fine spectral peaks
	 * from its column at every range.
	 */
	private TAnyData timeSeries=null;
	/**
	 * Built in the constructor from the time series axis at index iFrequencyAxis, then passed to
	 * every TSpectralPeaks.
	 */
	private TUnit uSamplingInterval=null;
	/**
	 * Set to half the length of the data's iFrequencyAxis axis whenever a time series is supplied;
	 * otherwise it stays 0.
	 */
	private int tOffset0=0;

	///////////////////////////////////////////////////////////////////
	// Reference map of the geographical sites ////////////////////////
	private TSiteMap siteMap=null; // reference to geographical map
	/**
	 * The panels are taken from fixed cells of the watch window in the constructor, and detect
	 * sets their data and limits.
	 */
	private TPlotPanel pPP;
	private TPlotPanel pSPC;
	private TPlotPanel pFRQ2;
	private TPlotPanel pPHA2;
	private TPlotPanel pPOW2;
	private TPlotPanel pCOH2;
	private TPlotPanel pBL;
	private TPlotPanel pTM;
	private TPlotPanel pTMD;
	private TPlotPanel pFRQ2t;
	private TPlotPanel pPHA2t;
	private TPlotPanel pPOW2t;
	private TPlotPanel pCOH2t;
	private TPlotPanel pRt;
	public TSiteMap getSiteMap()
	{
		return siteMap;
	}
	/**
	 * The site map's plot panel receives satellitePostDrawer in getTargetVector, and its
	 * visibility decides whether that drawer is active.
	 */
	public void setSiteMap(TSiteMap siteMap)
	{
		this.siteMap=siteMap;
	}
	///////////////////////////////////////////////////////////////////
	
	
	public TTargetDetector(
		TAnyData data,
		IFillCoherenceData coherenceDataSource,
		TWindowContainer windowContainer,
		TAnyData coherence,
		TAnyData timeSeries)
	{
		// When coherence is given, a TAnyData built from it becomes sourceCoherenceCopy; its
		// non-peak bins are zeroed in detect instead of those of coherence.
		this.coherence=coherence;
		if(this.coherence!=null) sourceCoherenceCopy=new TAnyData(this.coherence);
		wWindow=new TWatchWindow(5,3,this.getClass().getName()+": "+data.getName(),null);
		wWindow.setVisible(false);
		// The window is sized to the full screen, and its top-left corner is placed at the screen
		// centre.
		Dimension d=TSystem.screenSize();
		wWindow.setSize(d);
		wWindow.setLocation(d.width/2,d.height/2);
		// The window is embedded only when a container is given and the window is a frame.
		if(windowContainer!=null && wWindow.isFrame())
		{
			wWindow.setAlwaysOnTop(false);
			windowContainer.add(wWindow.getWindow());
		}
		wWindow.setVisible(true);
		this.data=data;
		// Axes are matched by a lower-case substring of their names; without a match the indices
		// keep their defaults of -1 and -2.
		for(int i=0;i<this.data.getRank();i++)
		{
			if(this.data.getAxis(i).getName().toLowerCase().contains("freq")) iFrequencyAxis=i;
			if(this.data.getAxis(i).getName().toLowerCase().contains("range")) iRangeAxis=i;
		}
		// There is one entry fewer than the data's rank; -1 leaves a position free, and later code
		// fixes only the iRangeAxis entry to pick one range.
		subIndices=new int[this.data.getRank()-1];
		for(int i=0;i<subIndices.length;i++) subIndices[i]=-1;
		this.coherenceDataSource=coherenceDataSource;
		// A coherence source may supply its own frequency axis; every later lookup maps its values
		// into the data's frequency axis through indexOf.
		if(this.coherenceDataSource!=null) frequencyAxis=this.coherenceDataSource.getFrequencyAxis();
		else frequencyAxis=this.data.getAxis(iFrequencyAxis);
		// A separate time axis starts from the data's first axis and is forced to DATETIME type
		// and unit, because detect appends one point per time step.
		timeAxis=new TAxis(this.data.getAxis(0));
		if(timeAxis.getType()!=TAnyType.DataType.DATETIME) timeAxis.setType(TAnyType.DataType.DATETIME);
		if(timeAxis.getUnit()!=TUnit.Unit.DATETIME) timeAxis.setUnit(TUnit.Unit.DATETIME);
		// Holds the summed spectral magnitude per range before it is copied into the real part of
		// the power profile.
		dPP=new TBuffer(TAnyType.DataType.DOUBLE,TUnit.Unit.NONE,
			this.data.getDimension(iRangeAxis));
		// Complex profile: real is the r²-corrected summed power, and imag is the noise level set
		// in detect.
		powerProfileBuffer=new TBuffer(TAnyType.DataType.COMPLEX,TUnit.Unit.NONE,
			this.data.getDimension(iRangeAxis));
		powerProfile=new TAnyData(powerProfileBuffer,this.data.getAxis(iRangeAxis)); powerProfile.setName("PP");
		subIndices[iRangeAxis]=0;
		// Sized to the chosen frequency axis, which may be shorter than the data's own frequency
		// axis.
		spectrumBuffer=new TBuffer(TAnyType.DataType.DOUBLE,TUnit.Unit.NONE,getFrequencyAxis().getSize());
		spectrum=new TAnyData(spectrumBuffer,getFrequencyAxis());
		spectrum.setName("S");
		pPP=wWindow.getPlotPanel(1,1);
		pSPC=wWindow.getPlotPanel(0,1);
		pBL=wWindow.getPlotPanel(3,1);
		pPOW2=wWindow.getPlotPanel(0,0);
		pFRQ2=wWindow.getPlotPanel(1,0);
		pPHA2=wWindow.getPlotPanel(2,0);
		pCOH2=wWindow.getPlotPanel(3,0);
		pTM=wWindow.getPlotPanel(3,1);
		pTMD=wWindow.getPlotPanel(4,1);
		pPOW2t=wWindow.getPlotPanel(0,2);
		pRt=wWindow.getPlotPanel(1,2);
		pFRQ2t=wWindow.getPlotPanel(2,2);
		pPHA2t=wWindow.getPlotPanel(3,2);
		pCOH2t=wWindow.getPlotPanel(4,2);
		pSatPos=wWindow.getPlotPanel(4,0);
		// The copy panel shows the data with swapped axes; detect gives it the cleaned copy.
		pSourceDataCopy=wWindow.getPlotPanel(2,1); pSourceDataCopy.setSwapXYaxis(true);
		pPP.setData(powerProfile);
		pSPC.setLogScale(false);
		pSPC.setPlotMode(TPlotPanel.PlotMode.ABS);
		pSPC.setLimits(1,0.,0.);
		pSPC.setData(spectrum);
		// One vector per range holding the indices of the last two running maxima in the data's
		// frequency axis.
		frequencyIndices=new TBuffer(TAnyType.DataType.VECTOR,TUnit.Unit.NONE,
			this.data.getDimension(iRangeAxis));
		wWindow.addRunnable(this);
		// Only without a coherence source does a dialog ask whether the window timer should run;
		// otherwise the timer is off.
		if(this.coherenceDataSource==null)
			wWindow.setTimer(TDialog.showMessage("\n\tTimed auto-detection?")==TDialog.ANSWER.OK);
		else wWindow.setTimer(false);
		
		this.timeSeries=timeSeries;
		if(timeSeries!=null)
		{
			// The sampling interval comes from the time series axis at the same index as the
			// data's frequency axis.
			uSamplingInterval=new TUnit(timeSeries.getAxis(iFrequencyAxis));
			tOffset0=data.getAxis(iFrequencyAxis).getSize()/2;
		}
	}
	private TWatchWindow wWindow=null;
	public TWatchWindow getWindow() {return wWindow;}
	
	
	
	/**
	 * The iRangeAxis and iFrequencyAxis defaults are distinct negative values, so the two stay
	 * apart until an axis name matches.
	 */
	private TAnyData data=null;
	private TAnyData coherence=null;
	private int iRangeAxis=-2;
	private int iFrequencyAxis=-1;
	
	private int subIndices[]=null; // used for slicing
	private TBuffer powerProfileBuffer=null;
	private TBuffer spectrumBuffer=null;
	private TBuffer dPP=null;
	private TAnyData powerProfile=null;
	private TAnyData spectrum=null;
	private TUnit frequencyLimits=null;
	public TUnit getFrequencyLimits() {return frequencyLimits;}
	private TAxis frequencyAxis=null;
	public TAxis getFrequencyAxis() {return frequencyAxis;}
	private IFillCoherenceData coherenceDataSource=null;
	
	/**
	 * Each per-range pair stores the current running maximum in real and the maximum it replaced
	 * in imag.
	 */
	private TAnyData pow2data=null; 
	TBuffer pow2buff=null;
	private TAnyData frq2data=null; 
	TBuffer frq2buff=null;
	private TAnyData pha2data=null; 
	TBuffer pha2buff=null;
	private TAnyData coh2data=null; 
	TBuffer coh2buff=null;

	/**
	 * A copy of the data's first axis; detect adds one point whenever timeCount reaches its size.
	 */
	private TAxis timeAxis=null; // time axis for time dependencies
	/**
	 * Each detect call increments it once, and it indexes the current time point in the *T
	 * buffers.
	 */
	private int timeCount=0; // counter of time points
	/**
	 * The per-time buffers begin with length 1 and are resized with timeAxis.
	 */
	private TAnyData pow2Tdata=null;
	TBuffer pow2Tbuff=null;
	private TAnyData frq2Tdata=null;
	TBuffer frq2Tbuff=null;
	private TAnyData pha2Tdata=null;
	TBuffer pha2Tbuff=null;
	private TAnyData coh2Tdata=null;
	TBuffer coh2Tbuff=null;
	
	private TAnyData r1Tdata=null;
	TBuffer r1Tbuff=null;
	
	private boolean r2corrected=true; // correct the power profile 
		// to have the constant reflectivity per unit volume

	private boolean snrSPC=true; // examine spectra instead of the power profile
	
	private TBuffer frequencyIndices=null; // per range, a pair of frequency indices of the last maxima,
		// where -1 means no maximum (target)
	
	private Vector<TSpectralPeaks> finePeaks=new Vector<TSpectralPeaks>();
	
	/**
	 * A non-null file switches on the target-versus-measured phase part of detect.
	 */
	private File targetPositionFile=null;
	public File getTargetPositionFile() {return targetPositionFile;}
	/**
	 * Stores the antenna positions and the wavenumber-like length under the names that detect and
	 * phaseDifference lookups use, then records the file; the file itself is read later, on the
	 * first getTargetVector.
	 */
	public void setTargetPositionFile(File f,TUnit antenna1,TUnit antenna2,TUnit kLength)
	{
		satelliteParBlock=new TParameterBlock();
		satelliteParBlock.add(new TUnit(antenna1)); satelliteParBlock.get(satelliteParBlock.size()-1).setName("Antenna1");
		satelliteParBlock.add(new TUnit(antenna2)); satelliteParBlock.get(satelliteParBlock.size()-1).setName("Antenna2");
		satelliteParBlock.add(new TUnit(kLength)); satelliteParBlock.get(satelliteParBlock.size()-1).setName("kLength");
		targetPositionFile=f;
	} TParameterBlock satelliteParBlock=null;
	
	
	/**
	 * Called once per time step. It sums spectra into the power profile, finds maxima per range
	 * and across ranges, appends the values at the strongest range to the time series, zeros
	 * non-peak bins, builds the label, and may run the target phase comparison.
	 */
	public void detect(ArrayList<TAnyData> list)
	// list - data sets with the same frequencies and ranges as data.
	//        The removal of the noise is done automatically, based on
	//        the indices of the detected frequency maxima.
	//        If null, no removal of the noise is performed. 
	{
		int i;
		// The copy is rebuilt from this.data on every call; later zeroing acts on the copy, not on
		// this.data.
		sourceDataCopy=new TAnyData(this.data); pSourceDataCopy.setData(sourceDataCopy);
		// The coherence copy is shown on pTM only when there is no target file, because otherwise
		// pTM displays the target/measured phase.
		if(sourceCoherenceCopy!=null && targetPositionFile==null)
		{
			sourceCoherenceCopy=new TAnyData(this.coherence); pTM.setSwapXYaxis(true);
			pTM.setData(sourceCoherenceCopy); pTM.setLimits(2,0.,1.);
		}
		// Reset because the loop below accumulates with +=.
		dPP.operatorAssign(0.);
		double r2=1.;
		// For each range, only the frequencies of the chosen axis are summed, each located in the
		// data's own frequency axis.
		for(i=0;i<this.data.getDimension(iRangeAxis);i++)
		{
			subIndices[iRangeAxis]=i;
			TBuffer slice=(TBuffer)this.data.getSlicePointer(subIndices);
			switch(this.data.getType())
			{
			case DOUBLE:
				{
					int size=getFrequencyAxis().getSize();
					for(int j=0;j<size;j++)
						dPP.dPointer()[i]+=slice.dPointer()[this.data.getAxis(iFrequencyAxis).
							indexOf(getFrequencyAxis().getAxisValueDouble(j))];
				}
				break;
			case COMPLEX:
				{
					int size=getFrequencyAxis().getSize();
					for(int j=0;j<size;j++)
						dPP.dPointer()[i]+=slice.cPointer()[this.data.getAxis(iFrequencyAxis).
							indexOf(getFrequencyAxis().getAxisValueDouble(j))].abs();
				}
				break;
			default:
				VBException.stopHere("\n\tUnimplemented for type "+this.data.getType(),true);
				break;
			}
			// this corrects for r^2, because the volume of spheric segment is proportional to:
			// r^3-constant etc
			if(r2corrected)
			{
				// Factor (r_i/r_0)²; for ranges 100, 200 and 300 m the factors are 1, 4 and 9, so
				// farther echoes are weighted up.
				r2=this.data.getAxis(iRangeAxis).getAxisValueDouble(i)/
					this.data.getAxis(iRangeAxis).getAxisValueDouble(0);
				r2*=r2;
			}
			// When r2corrected is false, r2 stays 1 and the profile is unscaled.
			dPP.dPointer()[i]*=r2;
			powerProfileBuffer.cPointer()[i].real=dPP.dPointer()[i];
		}
		// dpp[0] acts as the noise level of the profile, both as the imaginary part of the profile
		// and as the SNR denominator in the non-spectral branch.
		double dpp[]=Fourier2.NoiseLevelAndVariance(dPP.dPointer(),dPP.getLength());
		double dsp[]=null;
		// Allocation happens on the first call only; per-range buffers are sized to the range
		// dimension, and per-time buffers start at length 1.
		if(pow2data==null)
		{
			pow2buff=new TBuffer(TAnyType.DataType.COMPLEX,TUnit.Unit.NONE,this.data.getDimension(iRangeAxis));
			pow2buff.setName("P2(r)"); pow2data=new TAnyData(pow2buff,this.data.getAxis(iRangeAxis));
			pPOW2.setData(pow2data);
			frq2buff=new TBuffer(TAnyType.DataType.COMPLEX,TUnit.Unit.NONE,this.data.getDimension(iRangeAxis));
			frq2buff.setName("Frq1/Frq2(r)"); frq2data=new TAnyData(frq2buff,this.data.getAxis(iRangeAxis));
			pFRQ2.setData(frq2data).setLimits(1,frequencyAxis.getAxisValueDouble(0),frequencyAxis.getAxisValueDouble(frequencyAxis.getSize()-1));
			pha2buff=new TBuffer(TAnyType.DataType.COMPLEX,TUnit.Unit.NONE,this.data.getDimension(iRangeAxis));
			pha2buff.setName("PHA2(r)"); pha2data=new TAnyData(pha2buff,this.data.getAxis(iRangeAxis));
			pPHA2.setData(pha2data).setLimits(1,-Math.PI,Math.PI);
			coh2buff=new TBuffer(TAnyType.DataType.COMPLEX,TUnit.Unit.NONE,this.data.getDimension(iRangeAxis));
			coh2buff.setName("COH2(r)"); coh2data=new TAnyData(coh2buff,this.data.getAxis(iRangeAxis));
			pCOH2.setData(coh2data).setLimits(1,0.,1.);
			pow2Tbuff=new TBuffer(TAnyType.DataType.COMPLEX,TUnit.Unit.NONE,1);
			pow2Tbuff.setName("P2(t)"); pow2Tdata=new TAnyData(pow2Tbuff,timeAxis);
			pPOW2t.setData(pow2Tdata);
			frq2Tbuff=new TBuffer(TAnyType.DataType.COMPLEX,TUnit.Unit.NONE,1);
			frq2Tbuff.setName("Frq1/Frq2(t)"); frq2Tdata=new TAnyData(frq2Tbuff,timeAxis);
			pFRQ2t.setData(frq2Tdata).setLimits(1,frequencyAxis.getAxisValueDouble(0),frequencyAxis.getAxisValueDouble(frequencyAxis.getSize()-1));
			pha2Tbuff=new TBuffer(TAnyType.DataType.COMPLEX,TUnit.Unit.NONE,1);
			pha2Tbuff.setName("Pha1/Pha2(t)"); pha2Tdata=new TAnyData(pha2Tbuff,timeAxis);
			pPHA2t.setData(pha2Tdata).setLimits(1,-Math.PI,Math.PI);
			coh2Tbuff=new TBuffer(TAnyType.DataType.COMPLEX,TUnit.Unit.NONE,1);
			coh2Tbuff.setName("COoh1/Coh2(t)"); coh2Tdata=new TAnyData(coh2Tbuff,timeAxis);
			pCOH2t.setData(coh2Tdata).setLimits(1,0.,1.);
			r1Tbuff=new TBuffer(TAnyType.DataType.COMPLEX,TUnit.Unit.NONE,1);
			r1Tbuff.setName("Rpeak(t)"); r1Tdata=new TAnyData(r1Tbuff,timeAxis);
			pRt.setData(r1Tdata).
				setLimits(1,this.data.getAxis(iRangeAxis).getAxisValueDouble(0),
					this.data.getAxis(iRangeAxis).getAxisValueDouble(this.data.getAxis(iRangeAxis).getSize()-1));
		}
		// The -1 sentinels work because all compared values are magnitudes, which are never
		// negative.
		double peakPower=-1.;
		double snr=-1.;
		int iPeakPower=-1;
		double pow2maxReal=-1.;
		int iPow2maxReal=-1;
		
		// Placeholder; it is overwritten when a stronger spectral peak is found and again after
		// the range loop.
		TUnit peakFrequency=new TUnit("F",-1.,getFrequencyAxis().getUnit());
		r2=1.;
		// Profile mode: only the range of the largest summed power is found, and the per-time
		// buffers are not written.
		if(!snrSPC)
		{
			for(i=0;i<this.data.getDimension(iRangeAxis);i++) // find maximum
			{
				powerProfileBuffer.cPointer()[i].imag=dpp[0];
				if(peakPower<dPP.dPointer()[i])
				{
					peakPower=dPP.dPointer()[i];
					iPeakPower=i;
				} 
			}
		}
		else
		{
			int jmax;
			for(i=0;i<this.data.getDimension(iRangeAxis);i++) // find maximum
			{
				// expand the time axis when any range point is to be added
				if(timeCount>=timeAxis.getSize())
				{
					// Growth happens at most once per call, because after the first growth
					// timeCount is below the new size; all five per-time buffers are resized to
					// match.
					timeAxis.addPoint(this.data.getAxis(0).getAxisValueInterval(0)); // add the time point
					pow2Tbuff.setLength(timeAxis.getSize());
					frq2Tbuff.setLength(timeAxis.getSize());
					pha2Tbuff.setLength(timeAxis.getSize());
					coh2Tbuff.setLength(timeAxis.getSize());
					r1Tbuff.setLength(timeAxis.getSize());
				}
				// Every range gets the noise level as its imaginary part; the peak range is set to
				// 0 later.
				powerProfileBuffer.cPointer()[i].imag=dpp[0];
				// this corrects for r^2, because the volume of spheric segment is proportional to:
				// r^3-constant etc
				if(r2corrected)
				{
					r2=this.data.getAxis(iRangeAxis).getAxisValueDouble(i)/
						this.data.getAxis(iRangeAxis).getAxisValueDouble(0);
					r2*=r2;
				}

				// Cleared to 0 so the first strictly positive bin becomes the maximum; a spectrum
				// of all zeros leaves the indices at -1.
				pow2buff.cPointer()[i].operatorAssign(0.,0.);

				frequencyIndices.vPointer()[i].setValue(-1.,-1.); // no frequency indices
				subIndices[iRangeAxis]=i;
				TBuffer slice=(TBuffer)this.data.getSlicePointer(subIndices);
				
				//////////////////////////////////////////////////////////////////////////////////////
				// fine spectral peaks of the time series at this range
				TSpectralPeaks fpk=null;
				// finePeaks is filled in range order, so on the first call add puts entry i at
				// index i; later calls replace it.
				if(timeSeries!=null)
				{
					fpk=new TSpectralPeaks((TBuffer)timeSeries.
						getSlicePointer(new int[]{-1,i}),uSamplingInterval,tOffset0,true,2,null);
					if(finePeaks.size()<=i) finePeaks.add(fpk);
					else finePeaks.set(i,fpk);
				}
				//////////////////////////////////////////////////////////////////////////////////////
				
				jmax=getFrequencyAxis().getSize();
				// j walks the chosen frequency axis, and k is the matching index in the data's
				// frequency axis, which is the index stored in frequencyIndices.
				for(int j=0;j<jmax;j++)
				{
					int k=this.data.getAxis(iFrequencyAxis).indexOf(getFrequencyAxis().getAxisValueDouble(j));
					switch(slice.getType())
					{
					case DOUBLE:
						spectrumBuffer.dPointer()[j]=slice.dPointer()[k];
						break;
					case COMPLEX:
						spectrumBuffer.dPointer()[j]=slice.cPointer()[k].abs();
						break;
					default:
						VBException.stopHere("Unimplemented yet.",true);
						break;
					}
					// Only a strictly larger value shifts the old maximum into slot 1 / imag, so
					// the second entry is the previous running maximum, not the second-largest.
					// For bins 3, 5, 4 the result is real 5, imag 3, and 4 is never recorded.
					if(spectrumBuffer.dPointer()[j]>pow2buff.cPointer()[i].real)
					{
						// keep the previous maximum index and store the new one
						frequencyIndices.vPointer()[i].set(1,frequencyIndices.vPointer()[i].get(0));
						frequencyIndices.vPointer()[i].set(0,(double)k);
						pow2buff.cPointer()[i].imag=pow2buff.cPointer()[i].real;
						pow2buff.cPointer()[i].real=spectrumBuffer.dPointer()[j]; // save the value
						frq2buff.cPointer()[i].imag=frq2buff.cPointer()[i].real;
						frq2buff.cPointer()[i].real=frequencyAxis.getAxisValueDouble(j);
						pha2buff.cPointer()[i].imag=pha2buff.cPointer()[i].real;
						pha2buff.cPointer()[i].real=slice.getType()==TAnyType.DataType.DOUBLE ? 0 :
							TComplex.angle(slice.cPointer()[k]);
						// Coherence at each new maximum is also written to the current time slot;
						// after the loop that slot is overwritten with the strongest range's
						// value.
						if(coherence!=null)
						{
							coh2buff.cPointer()[i].imag=coh2buff.cPointer()[i].real;
							coh2buff.cPointer()[i].real=((TBuffer)coherence.getSlicePointer(subIndices)).cPointer()[k].abs();
							coh2Tbuff.cPointer()[timeCount].operatorAssign(coh2buff.cPointer()[i]);
						}
					}
				} // for(int j=0;...
				// detect a global maximum and its range index
				if(pow2maxReal<pow2buff.cPointer()[i].real)
				{
					pow2maxReal=pow2buff.cPointer()[i].real;
					iPow2maxReal=i;
				}
				// r² scaling is applied only after the maxima are stored, so the corrected
				// spectrum affects peakPower and SNR alone.
				spectrumBuffer.operatorMultAssign(r2);
				// look for maximum peak
				dsp=spectrumBuffer.minmaxJ(dsp);
				if(peakPower<dsp[1])
				{
					peakPower=dsp[1];
					peakFrequency.setValue(getFrequencyAxis().getAxisValueDouble((int)Math.round(dsp[3])));
					// The noise level is computed only when a new peak appears; SNR =
					// 10·log10(peak/noise), so peak 1000 over noise 10 gives 20 dB.
					dsp=Fourier2.NoiseLevelAndVariance(spectrumBuffer.dPointer(),spectrumBuffer.getLength());
					snr=10*Math.log10(peakPower/dsp[0]);
					iPeakPower=i;
				}
			} // for(i=0....
			// update r1 peak data, all of them
			r1Tbuff.cPointer()[timeCount].real=this.data.getAxis(iRangeAxis).getAxisValueDouble(iPow2maxReal);
			r1Tbuff.cPointer()[timeCount].imag=this.data.getAxis(iRangeAxis).getAxisValueDouble(iPow2maxReal);

			pow2Tbuff.cPointer()[timeCount].operatorAssign(pow2buff.cPointer()[iPow2maxReal]);
			/////////////////////////////////////////////////
			// phase and fine frequency of the strongest peak; without a time series, those of its
			// spectrum
			if(timeSeries!=null)
			{
				pha2Tbuff.cPointer()[pha2Tbuff.getLength()-1].real=finePeaks.
					get(iPow2maxReal).getValueComplex().angle();
				frq2Tbuff.cPointer()[frq2Tbuff.getLength()-1].real=finePeaks.
					get(iPow2maxReal).getFineFrequency();
			}
			else
			{
				pha2Tbuff.cPointer()[pha2Tbuff.getLength()-1].real=pha2buff.cPointer()[iPow2maxReal].real;
				frq2Tbuff.cPointer()[frq2Tbuff.getLength()-1].real=frq2buff.cPointer()[iPow2maxReal].real;
			}
			coh2Tbuff.cPointer()[timeCount].operatorAssign(coh2buff.cPointer()[iPow2maxReal]);
			// The label's frequency becomes the coarse frequency at the strongest range, replacing
			// the one set during the search.
			peakFrequency.setValue(frq2buff.cPointer()[iPow2maxReal].real);
		} // SNR spectral or power profile - independent frequency or range
			
		for(i=0;i<this.data.getDimension(iRangeAxis);i++) // recreate specdatas w/o noise and values around max
		{
			// Index -1 keeps the whole frequency column of the copy at range i.
			TBuffer specdata=(TBuffer)sourceDataCopy.getSlicePointer(new int[]{-1,i});
			for(int j=0;j<this.data.getDimension(iFrequencyAxis);j++)
			{
				int hit=0;
				int idx=-1;
				// A bin counts as a hit when it equals either stored maximum index; (-1,-1)
				// matches nothing.
				for(int k=0;k<frequencyIndices.vPointer()[i].size();k++)
				{
					if(j==(int)Math.round(frequencyIndices.vPointer()[i].get(k).doubleValue()))
					{
						hit=1;
						// At a hit, the fine peak whose index equals the bin restores that bin's
						// complex value; without a match the copied value stays.
						if(i<finePeaks.size())
						{
							TSpectralPeaks pf=finePeaks.get(i);
							while(pf!=null)
							{
								if(pf.getIndex()==j)
								{
									// restore original point because it is a part of the useful signal
									specdata.cPointer()[j].operatorAssign(pf.getValueComplex());
									break;
								}
								pf=pf.getNextPeak();
							}
						}
					}
				}
				// For stored indices (12,7), only bins 7 and 12 keep a value at this range; every
				// other bin becomes 0.
				if(hit==0) // erase not included and non subpixel-included points
					switch(specdata.getType())
					{
					case DOUBLE: specdata.dPointer()[j]=0.; break;
					case COMPLEX: specdata.cPointer()[j].operatorAssign(0.,0.); break;
					default: 
						VBException.stopHere("\n\tUnimplemented for type "+specdata.getType(),true);
						break;
					}
			} // clean each specdata - j
			// The coherence copy is masked with the same indices but without fine-peak
			// restoration.
			if(sourceCoherenceCopy!=null)
			{
				TBuffer cohdata=(TBuffer)sourceCoherenceCopy.getSlicePointer(new int[]{-1,i});
				for(int j=0;j<this.data.getDimension(iFrequencyAxis);j++)
				{
					int hit=0;
					for(int k=0;k<frequencyIndices.vPointer()[i].size();k++)
						hit=hit==1 || j==(int)Math.round(frequencyIndices.vPointer()[i].get(k).doubleValue())? 1 : 0;
					if(hit==0) // erase not included and non subpixel-included points
						switch(cohdata.getType())
						{
						case DOUBLE: cohdata.dPointer()[j]=0.; break;
						case COMPLEX: cohdata.cPointer()[j].operatorAssign(0.,0.); break;
						default: 
							VBException.stopHere("\n\tUnimplemented for type "+cohdata.getType(),true);
							break;
						}
				} // clean each cohdata - j
			} // if(sourceCoherenceCopy!=null)
			// The caller's data sets are zeroed in place, using each set's own frequency
			// dimension; run passes null, so this never happens from run.
			if(list!=null) // clean the data from the noise
			{
				for(int l=0;l<list.size();l++)
				{
					TBuffer timedata=(TBuffer)list.get(l).getSlicePointer(new int[]{-1,i});
					for(int j=0;j<list.get(l).getDimension(iFrequencyAxis);j++)
					{
						int hit=0;
						for(int k=0;k<frequencyIndices.vPointer()[i].size();k++)
							hit=hit==1 || j==(int)Math.round(frequencyIndices.vPointer()[i].get(k).doubleValue())? 1 : 0;
						if(hit==0) // erase not included and non subpixel-included points
							switch(timedata.getType())
							{
							case DOUBLE: timedata.dPointer()[j]=0.; break;
							case COMPLEX: timedata.cPointer()[j].operatorAssign(0.,0.); break;
							default: 
								VBException.stopHere("\n\tUnimplemented for type "+timedata.getType(),true);
								break;
							}
					} // for(int j=0;... - j
				} // for(int l=0;... - l
			} // if(list!=null) // clean the data from the noise
		} // for i range
		
		sourceDataCopy.reComputeMinMax();
		
		TInterval ti=this.data.getAxis(0).getAxisValueInterval(-1);
		String tst=ti.getValueDateTime().toStringShortValue();
		// The label starts with the last time interval of the data's first axis, as a time
		// interval string.
		tst=TDateTime.toTimeIntervalString(ti);
		String st=tst+", ";
		// Skipped when no peak range was found, and the label then holds only the time.
		if(iPeakPower>=0)
		{
			subIndices[iRangeAxis]=iPeakPower;
			// The displayed spectrum is rebuilt, without r² scaling, from the range of the
			// corrected peak, because the search loop left the last range's scaled spectrum in the
			// buffer.
			TBuffer slice=(TBuffer)this.data.getSlicePointer(subIndices);
			switch(slice.getType())
			{
			case DOUBLE:
				{
					int size=getFrequencyAxis().getSize();
					for(int j=0;j<size;j++)
						spectrumBuffer.dPointer()[j]=slice.dPointer()[this.data.getAxis(iFrequencyAxis).
							indexOf(getFrequencyAxis().getAxisValueDouble(j))];
				}
				break;
			case COMPLEX:
				{
					int size=getFrequencyAxis().getSize();
					for(int j=0;j<size;j++)
						spectrumBuffer.dPointer()[j]=slice.cPointer()[this.data.getAxis(iFrequencyAxis).
							indexOf(getFrequencyAxis().getAxisValueDouble(j))].abs();
				}
				break;
			default:
				VBException.stopHere("Unimplemented for type "+slice.getType(),true);
				break;
			}
			if(snrSPC)
			{
				// The SNR is infinite or NaN when the noise level is 0 or the ratio is otherwise
				// undefined.
				if(Double.isInfinite(snr) || Double.isNaN(snr)) 
					st+="SNR=Infinity, "+peakFrequency.toStringShort();
				else st+=String.format("SNR=%d dB, %s",Math.round(snr),peakFrequency.toStringShort());
			}
			else
			{
				st+=String.format("SNR=%d dB",
					Math.round(10*Math.log10(peakPower/dpp[0])));
			}
			// The range shown is that of the uncorrected maximum, which can differ from
			// iPeakPower, the range chosen after r² correction.
			st+=", "+this.data.getAxis(iRangeAxis).getAxisValueUnit(iPow2maxReal).toStringShortValue();
			st+=", "+this.data.getName();
			// Only the peak range gets a zero imaginary part; all other ranges keep the noise
			// level.
			powerProfileBuffer.cPointer()[iPeakPower].imag=0.;
			powerProfile.reComputeMinMax();
			// Each plot's upper limit is the largest magnitude in its buffer.
			pPP.setLimits(1,0.,powerProfileBuffer.maxAbs());
			spectrum.reComputeMinMax();
			pSPC.setLimits(1,0.,spectrumBuffer.maxAbs());
			pow2data.reComputeMinMax();
			pPOW2.setLimits(1,0.,pow2buff.maxAbs());
			pow2Tdata.reComputeMinMax();
			pPOW2t.setLimits(1,0.,pow2Tbuff.maxAbs());
		}
		
		// Incremented on both branches, whether or not a peak was found.
		timeCount++; // data sliced or full are already supplied for a time point
		
		//////////////////////////////////////////////////////////////
		//////////////////////////////////////////////////////////////
		// Drive a target to the plotting routines for later overlay
		//////////////////////////////////////////////////////////////
		//////////////////////////////////////////////////////////////
		
		if(targetPositionFile!=null) // generate target motion data-driven data
		{
			// Allocated on the first call; both buffers share timeAxis and grow with it.
			if(phaTargetMeasured==null)
			{
				phaTargetMeasured=new TBuffer(TAnyType.DataType.COMPLEX,TUnit.Unit.RAD,1);
				phaTargetMeasured.setName("Pha Target/Measured(t)");
				phaTargetMeasuredData=new TAnyData(phaTargetMeasured,timeAxis); // the same axis
				pTM.setData(phaTargetMeasuredData);
				phaTargetMeasuredDifference=new TBuffer(TAnyType.DataType.COMPLEX,TUnit.Unit.NONE,1);
				phaTargetMeasuredDifference.setName("Pha Target/Measured Difference (t)");
				phaTargetMeasuredDifferenceData=new TAnyData(phaTargetMeasuredDifference,timeAxis); // the same axis
				pTMD.setData(phaTargetMeasuredDifferenceData);
			}
			phaTargetMeasured.setLength(timeAxis.getSize());
			phaTargetMeasuredDifference.setLength(timeAxis.getSize());
			TUnit u=null;
			TUnit ph=null;
			TUnit limits=new TUnit();
			// The first call also reads the position file through allocateSatelliteData.
			TUnit vec=getTargetVector(); // may be absent - null
			// Without a position at this time, the predicted phase is 0 rad.
			if(vec==null) 
				u=new TUnit("Absent",0.,TUnit.Unit.RAD);
			else
			{
				// Zenith/azimuth becomes a direction vector; the y sign is flipped and the vector
				// is scaled by the peak range, giving a 3-component position in metres for
				// phaseDifference.
				vec.setValue(TVector.fromZenithAzimuthRAD(
					vec.getValueVector().get(0).doubleValue(),
					vec.getValueVector().get(1).doubleValue()));
				
				// invert the y component and scale to the range of the peak
				vec.getValueVector().set(1,-vec.getValueVector().get(1).doubleValue());
				vec.getValueVector().operatorMultAssign(data.getAxis(iRangeAxis)
					.getAxisValueUnit(iPow2maxReal).getValueDouble());
				vec.setUnit(TUnit.Unit.M);
				// A 3-component vector selects the distance-difference formula; ph is null, so the
				// result comes only from the return value.
				u=phaseDifference(
					satelliteParBlock.getParameterByName(true,"antenna1"),
					satelliteParBlock.getParameterByName(true,"antenna2"),
					vec,
					satelliteParBlock.getParameterByName(true,"kLength"),false,ph);
			}
			u.setValue(DorsaVan_2.wrapToLimits(
				u.getValueDouble(),-Math.PI,+Math.PI,limits));
			// The last time point stores the predicted phase in real and the measured phase of the
			// strongest range in imag.
			phaTargetMeasured.cPointer()
				[timeAxis.getSize()-1].real=u.getValueDouble();
			phaTargetMeasured.cPointer()
				[timeAxis.getSize()-1].imag=pha2Tbuff.cPointer()
					[pha2Tbuff.getLength()-1].real;
			// The whole history is unwrapped twice, with the flag false and then true, before the
			// plot limits are taken.
			DorsaVan_2.unwrapPhaseAssign(phaTargetMeasured,false);
			DorsaVan_2.unwrapPhaseAssign(phaTargetMeasured,true);
			double[] mm1=TBuffer.minmax(phaTargetMeasured,dsp);
			pTM.setLimits(1,mm1[0],mm1[1]);
			// The current difference, predicted minus measured, is wrapped into [-π, π].
			phaTargetMeasuredDifference.cPointer()
				[phaTargetMeasuredDifference.getLength()-1].real=
				DorsaVan_2.wrapToLimits(
					phaTargetMeasured.cPointer()[timeAxis.getSize()-1].real-
					phaTargetMeasured.cPointer()[timeAxis.getSize()-1].imag,
					-Math.PI,+Math.PI,null);
			// Straight lines are fitted to the predicted and measured phase histories; element 0
			// of each fit is used as the offset and element 1 as the slope.
			if(vec!=null)
			{
				TBuffer src,dst;
				TUnit slope1,slope2;
				src=new TBuffer(TAnyType.DataType.DOUBLE,TUnit.Unit.RADperS,
					phaTargetMeasured.getLength()); src.setName("Target");
				dst=new TBuffer(TAnyType.DataType.DOUBLE,TUnit.Unit.RADperS,
					phaTargetMeasured.getLength()); dst.setName("Measured");
				int jmax=src.getLength();
				for(int j=0;j<jmax;j++)
				{
					src.dPointer()[j]=phaTargetMeasured.cPointer()[j].real;
					dst.dPointer()[j]=phaTargetMeasured.cPointer()[j].imag;
				}
				src=DorsaVan_2.polynomialRegression(src,1,(TBuffer)null);
				dst=DorsaVan_2.polynomialRegression(dst,1,(TBuffer)null);
				slope1=new TUnit("dPH",src.dPointer()[0]-dst.dPointer()[0],phaTargetMeasured.getUnit());
				slope2=new TUnit("dBL",0.,satelliteParBlock.getParameterByName(true,"antenna1").getUnit());
				String tmd="(M-T): "+slope1.toStringShort()+", ";
				TVector diff=satelliteParBlock.getParameterByName(true,"antenna2").getValueVector().
					operatorMinus(satelliteParBlock.getParameterByName(true,"antenna1").getValueVector());
				// Skipped when the measured slope is 0, to avoid dividing by it.
				if(dst.dPointer()[1]!=0)
				{
					// dBL = |baseline|·(1 − slope_target/slope_measured); a 100 m baseline with
					// the target slope at 0.9 of the measured gives 10 m.
					slope2.setValue(diff.abs()*(1.-src.dPointer()[1]/dst.dPointer()[1]));
					// Corrections of 0.1 m or less are not added to the label; larger ones are
					// shown as a vector along the baseline with that length.
					if(Math.abs(slope2.getValueDouble())>0.1)
					{
						diff.setNorm(slope2.getValueDouble());
						st+=", dBL="+diff.toString()+ " [m]";
					}
				}
				tmd+=slope2.toStringShort()+", ";
				pTMD.setPlotLabel(tmd);			}
		}
		
		wWindow.setPlotLabel(st);
		wWindow.repaint();
	}
	
	/**
	 * Positions read from the file: the axis holds times, real is the zenith angle and imag is the
	 * azimuth, both in radians.
	 */
	private TBuffer satPosBuff=null;
	private TAnyData satPosData=null;
	private TAnyData sourceDataCopy=null;
	private TAnyData sourceCoherenceCopy=null;
	private TPlotPanel pSatPos;
	private TPlotPanel pSourceDataCopy=null;
	
	/**
	 * Reads the file in three stages: a line of 6 numbers giving the start time, then a line of 2
	 * numbers, then lines of 5 numbers up to the first line that cannot be read. Fields 0, 3 and 4
	 * of each line become the time offset added to the start, the azimuth and the elevation.
	 */
	private void allocateSatelliteData()
	{
		TextFile f=new TextFile(targetPositionFile);
		@SuppressWarnings("unchecked")
		Vector<String> list=f.readLines(true);
		f.close();
		if(list==null) 
			VBException.stopHere("\n\tERROR reading target position file:\n'"+
				targetPositionFile.getAbsolutePath()+"'",true);
		int i;
		double[] data=null;
		TDateTime startTime=new TDateTime(false);
		for(i=0;i<list.size();i++)
		{
			data=sscanfDouble(list.get(i),6);
			// i++ is needed because break skips the loop increment, so the next stage starts after
			// the matched line.
			if(data!=null) {i++; break;}
		}
		if(data!=null) startTime.setValue((int)data[1],(int)data[2],(int)data[3],(int)data[4],(int)data[5],0,0);
		else VBException.stopHere("\n\tERROR reading target position file:\n'"+
				targetPositionFile.getAbsolutePath()+"'",true);
		for(;i<list.size();i++)
		{
			data=sscanfDouble(list.get(i),2);
			if(data!=null) {i++; break;}
		}
		if(data==null)
			VBException.stopHere("\n\tERROR reading target position file:\n'"+
				targetPositionFile.getAbsolutePath()+"'",true);
		TParameterBlock pb=new TParameterBlock();
		for(;i<list.size();i++)
		{
			data=sscanfDouble(list.get(i),5);
			// The first unreadable line ends the point list.
			if(data==null) break; // cannot read it, probably a terminating string
			pb.add(new TUnit("Satellite position "+pb.size(),
				new TVector(data[0]+startTime.getDouble(),data[3],data[4]),TUnit.Unit.RAD));
		}
		// At least two points are needed to derive a time step.
		if(pb.size()<2) VBException.stopHere("\n\tERROR reading target position file:\n'"+
			targetPositionFile.getAbsolutePath()+"'"+
			"\n\ttoo short data: "+pb.size()+" point(s).",true);
		// The step between the first two points goes into the unit the axis is built from; then
		// every point's time is added to the axis.
		double time_step=pb.get(1).getValueVector().get(0).doubleValue()-
			pb.get(0).getValueVector().get(0).doubleValue(); 
		startTime.setValue(time_step);
		TAxis ax=new TAxis(new TUnit("Target position data",startTime,TUnit.Unit.DATETIME));
		for(int j=0;j<pb.size();j++)
		{
			startTime.setValue(pb.get(j).getValueVector().get(0).doubleValue());
			ax.addPoint(new TUnit("UT"+j,startTime,TUnit.Unit.DATETIME));
		}
		satPosData=new TAnyData(new TUnit("Target position, ZA/AZ",new TComplex(1e-3,1e-3),TUnit.Unit.RAD),
			new TAxis[] {ax});
		satPosBuff=(TBuffer)satPosData.getSlicePointer();
		double min=Math.PI,max=-Math.PI;
		Vector<Double> dx=null;
		Vector<Double> dy=null;
		for(int j=0;j<pb.size();j++)
		{
			// zenith angle from the elevation, azimuth as read
			satPosBuff.cPointer()[j].operatorAssign(Math.PI*0.5-pb.get(j).getValueVector().get(2).doubleValue(),
				pb.get(j).getValueVector().get(1).doubleValue());
			// One min/max spans both components, so zenith and azimuth share one plot range.
			min=Math.min(Math.min(min,satPosBuff.cPointer()[j].real),satPosBuff.cPointer()[j].imag);
			max=Math.max(Math.max(max,satPosBuff.cPointer()[j].real),satPosBuff.cPointer()[j].imag);
		}
		pSatPos.setData(satPosData);
		pSatPos.setLimits(1,min,max);
		String st="\n\tSatellite pass:";
		// The azimuth is negated when building direction vectors here and in the drawer.
		TVector v0=TVector.fromZenithAzimuthRAD(satPosBuff.cPointer()[0].real,-satPosBuff.cPointer()[0].imag);
		int i0=satPosBuff.getLength()-1;
		TVector v1=TVector.fromZenithAzimuthRAD(satPosBuff.cPointer()[i0].real,-satPosBuff.cPointer()[i0].imag);
		st+="\nStart: "+satPosData.getAxis(0).getAxisValueUnit(0).toStringShortValue()+", V="+v0.toString();
		st+="\nStop : "+satPosData.getAxis(0).getAxisValueUnit(i0).toStringShortValue()+", V="+v1.toString();
		st+="\nSpan : "+TVector.angle(v0,v1)+" [rad] = "+TVector.angleDEG(v0,v1)+" [deg]";
		TDialog.showMessage(st);
		// The bounds (min x, max x, min y, max y) come from the first and last positions only, and
		// the post drawer scales with them.
		satPosData.getParameterBlock().add(
			new TUnit("MinMax vector",
				new TVector(Math.min(v0.get(0).doubleValue(),v1.get(0).doubleValue()),
					Math.max(v0.get(0).doubleValue(),v1.get(0).doubleValue()),
					Math.min(v0.get(1).doubleValue(),v1.get(1).doubleValue()),
					Math.max(v0.get(1).doubleValue(),v1.get(1).doubleValue()))
				,TUnit.Unit.AU));
	}
	// Returns the target zenith/azimuth [rad] at the last time point of the plot,
	// or null if the position file has no entry for that time.
	public TUnit getTargetVector()
	{
		// Requires targetPositionFile to be set, since the first call reads it.
		TUnit u=null;
		if(satPosData==null) allocateSatelliteData();
		Object obj=null;
		TUnit utnow=timeAxis.getAxisValueUnit(-1);
		if(((Object)timeAxis) instanceof TInterval)
			timeAxis.getAxisValueInterval(-1).getTo();
		// A negative index means no position entry matches the current time point, and u then
		// stays null.
		int i=satPosData.getAxis(0).indexOf(utnow,false);
		if(i>=0) 
		{
			utnow=satPosData.getAxis(0).getAxisValueUnit(i);
			u=new TUnit("Target position ZA/AZ at "+utnow.toStringShortValue(),
				new TVector(satPosBuff.cPointer()[i].real,satPosBuff.cPointer()[i].imag),TUnit.Unit.RAD);
		}
		// The drawer reads the stored vector and indices; the first index is set once and the
		// current index on every call.
		uCurrentSatellitePositionVector=u;
		if(iCurrentSatellitePositionIndex[0]<0) iCurrentSatellitePositionIndex[0]=i;
		iCurrentSatellitePositionIndex[1]=i;
		// The post drawer is passed to the site map's panel on every call.
		if(siteMap!=null) siteMap.getPlotPanel().addPostDrawer(satellitePostDrawer);
		return u;
	}
	private TUnit uCurrentSatellitePositionVector=null;
	private int[] iCurrentSatellitePositionIndex={-1,-1}; // first and current satellite position index
	
	/**
	 * Draws the pass in blue from the first to the current index, mapping unit-vector x and y into
	 * pixels through the MinMax bounds and the panel's data limits.
	 */
	public IDrawPlotPanel satellitePostDrawer=new IDrawPlotPanel()
	{
		@Override
		public void drawPlotPanel(java.awt.Graphics g,TPlotPanel pp)
		{
			Rectangle r;
			double[][] d;
			if(uCurrentSatellitePositionVector!=null)
			{
				d=pp.getDataLimits();
				r=pp.getPlotArea(TPlotPanel.CENTER);
				
				TUnit u=satPosData.getParameterBlock().getParameterByName(false,"MinMax","vector");
				double dx0=u.getValueVector().get(0).doubleValue();
				double dy0=u.getValueVector().get(2).doubleValue();
				// scale from the vector range to the data limits
				double mx=(d[0][1]-d[0][0])/(u.getValueVector().get(1).doubleValue()-u.getValueVector().get(0).doubleValue());
				double my=(d[1][1]-d[1][0])/(u.getValueVector().get(3).doubleValue()-u.getValueVector().get(2).doubleValue());
				int ix,jx,iy,jy;
				int k=iCurrentSatellitePositionIndex[0];
				TVector v=TVector.fromZenithAzimuthRAD(satPosBuff.cPointer()[k].real,-satPosBuff.cPointer()[k].imag);
				ix=(int)Math.round((v.get(0).doubleValue()-dx0)*mx*d[0][2])+r.x;
				jx=(int)Math.round((v.get(1).doubleValue()-dy0)*my*d[1][2]);
				// Flipped because pixel rows grow downward.
				jx=r.height-jx+r.y;
				// The previous colour is restored after drawing.
				Color oldColor=g.getColor();
				g.setColor(Color.BLUE);
				g.drawOval(ix-1,jx-1,3,3); // draw initial oval
				while(k<=iCurrentSatellitePositionIndex[1])
				{
					v=TVector.fromZenithAzimuthRAD(satPosBuff.cPointer()[k].real,-satPosBuff.cPointer()[k].imag);
					iy=(int)Math.round((v.get(0).doubleValue()-dx0)*mx*d[0][2])+r.x;
					jy=(int)Math.round((v.get(1).doubleValue()-dy0)*my*d[1][2]);
					jy=r.height-jy+r.y;
					g.drawLine(ix,jx,iy,jy); 
					ix=iy; jx=jy;
					k++;
				}
				g.setColor(oldColor);
			}
		}
		@Override
		public boolean isActive(TAnyData data)
		{
			// The drawer acts only while the site map shows its antenna position data.
			return siteMap!=null && siteMap.isShowing(siteMap.getAntennaPositionData());
		}
		@Override
		public void mouseMoved(java.awt.Graphics g,TPlotPanel p,TUnit[] u,MouseEvent e) {}
	};
	
	/**
	 * Uses a single space as the delimiter; runs of spaces collapse because each remainder is
	 * trimmed.
	 */
	private double[] sscanfDouble(String src,int n)
	{
		return sscanfDouble(src," ",n);
	}
	// Scans and returns an array of 'n' doubles separated by the delimiter.
	// If there are not n doubles, returns null.
	private double[] sscanfDouble(String src,String delim,int n)
	{
		// The first n-1 values are read up to each delimiter and the last value from the
		// remainder, so exactly n values are required. "1 2  3" with n=3 gives [1,2,3]; "1 2" and
		// "1 2 3 4" give null.
		double[] dst=new double[n];
		int i,j;
		i=0;
		src=src.trim(); j=1;
		while(j<n && i>=0)
		{
			i=src.indexOf(delim);
			if(i>0) 
			{
				String val=src.substring(0,i);
				try{dst[j-1]=Double.parseDouble(val);}
				catch(NumberFormatException e){return null;}
				src=src.substring(i+1).trim();
				j++;
				continue;
			}
			dst=null;
			break;
		}
		if(dst!=null)
		{
			try{dst[n-1]=Double.parseDouble(src);}
			catch(NumberFormatException e){dst=null;}
		}
		return dst;
	} 

	private TBuffer phaTargetMeasured=null;
	private TBuffer phaTargetMeasuredDifference;
	private TAnyData phaTargetMeasuredData=null;
	private TAnyData phaTargetMeasuredDifferenceData;
	
	// Returns the phase difference [rad] between the antenna positions 'position1'
	// and 'position2' [m] for a target given either by its zenith/azimuth angles
	// or by its position [m]. If 'wrap' is set, the phase is wrapped to [-pi,pi]
	// before the sign of the result is changed.
	public TUnit phaseDifference(
		TUnit position1, // [m]
		TUnit position2, // [m]
		TUnit direction, // angular [rad] or linear geodesic vector [m]
		TUnit frequencyAngularLength, // [rad/m], [m] or [Hz]
		boolean wrap,
		TUnit pd) // Phase difference []
	{
		// Both antennas must be 3-vectors in metres; each invalid argument is reported through
		// VBException.stopHere.
		if(position1==null || position1.getType()!=TAnyType.DataType.VECTOR || 
			position1.getValueVector().size()!=3  || position1.getUnit()!=TUnit.Unit.M)
			VBException.stopHere("\n\tInvalid antenna1 = "+position1,true);
		if(position2==null || position2.getType()!=TAnyType.DataType.VECTOR ||
			position2.getValueVector().size()!=3 || position2.getUnit()!=TUnit.Unit.M)
			VBException.stopHere("\n\tInvalid antenna2 = "+position2,true);
		if(frequencyAngularLength==null || frequencyAngularLength.getType()!=TAnyType.DataType.DOUBLE)
			VBException.stopHere("\n\tInvalid kLength = "+frequencyAngularLength,true);
		if(direction==null || direction.getType()!=TAnyType.DataType.VECTOR ||
			(direction.getValueVector().size()!=3 && direction.getValueVector().size()!=2))
			VBException.stopHere("\n\tInvalid targetVector = "+direction,true);
		if(direction.getValueVector().size()==3 && direction.getUnit()!=TUnit.Unit.M)
			VBException.stopHere("\n\tInvalid targetVector = "+direction,true);
		if(direction.getValueVector().size()==2 && direction.getUnit()!=TUnit.Unit.RAD &&
			direction.getUnit()!=TUnit.Unit.DEG)
				VBException.stopHere("\n\tInvalid targetVector = "+direction,true);
		// A new result is created when pd is null; the caller's variable stays null, so the
		// returned object must be used.
		if(pd==null) pd=new TUnit("Phase difference",0.,TUnit.Unit.RAD);
		pd.setUnit(TUnit.Unit.RAD);
		TUnit kLength=null;
		// kLength is always in [rad/m] after this switch. For [Hz] it is 2*pi*f divided by
		// DorsaVan_2.C.
		switch(frequencyAngularLength.getUnit()) // convert to [rad/m]
		{
		case RADperM:
			kLength=frequencyAngularLength; 
			break; // [rad/m] always
		case M:
			kLength=frequencyAngularLength.transformUnit(TUnit.Unit.RADperM);
			break;
		// For frequency input, k = 2π·f / DorsaVan_2.C.
		case HZ: // transform [Hz] into [rad/m]
			kLength=new TUnit("kLength",2*Math.PI*frequencyAngularLength.
				getValueDouble()/DorsaVan_2.C.getValueDouble(),
				TUnit.Unit.RADperM);
			break;
		default:
			VBException.stopHere("\n\tInvalid unit of kLength = "+frequencyAngularLength,true);
			break;
		}
		switch(direction.getValueVector().size())
		{
		// Two angles: the phase is k·(unit direction)·(p2 − p1). With a baseline of (10,0,0), a
		// direction along x and k=0.5, this gives 5 rad, returned as -5.
		case 2: // (vertical angle,horizontal angle)
			///////////////////////////////
			// HANDLE GEODISIC VECTOR /////
			///////////////////////////////
			// projection of the baseline onto the wave vector of the direction
			TVector targetDir=TVector.fromZenithAzimuthRAD
				(direction.getValueVector().get(0).doubleValue(),
					direction.getValueVector().get(1).doubleValue());
			targetDir.operatorMultAssign(kLength.getValueDouble());
			TVector vec=new TVector(position2.getValueVector());
			vec.operatorMinusAssign(position1.getValueVector());
			pd.setValue(vec.operatorScalarProduct(targetDir));
			break;
		// With p1 at the origin, p2=(10,0,0) and the target at (0,0,100), the distances are 100
		// and about 100.499, so the phase is about -0.499·k before the sign change.
		case 3:
			///////////////////////////////
			// HANDLE LINEAR VECTOR ///////
			///////////////////////////////
			// [rad/m * m], difference of the cartesian distances to the target
			pd.setValue((position1.getValueVector().operatorMinus(direction.getValueVector()).abs()-
				position2.getValueVector().operatorMinus(direction.getValueVector()).abs())*
				kLength.getValueDouble());
			break;
		default:
			VBException.stopHere("\n\tInvalid targetVector = "+direction,true);
			break;
		}
		if(wrap)
			pd.setValue(DorsaVan_2.wrapToLimits(pd.getValueDouble(),
				-Math.PI,Math.PI,null));
		// The sign is reversed after the optional wrapping, in both branches.
		pd.setValue(-pd.getValueDouble()); 
		return pd;
	}
		
	public void savePPM(String fileName)
	{
		if(wWindow!=null) wWindow.savePPM(fileName);
	}
	
	/**
	 * One pass with no external data sets to clean.
	 */
	@Override
	public void run()
	{
		detect(null);
	}
	
	/**
	 * Disposes the window when the object is finalized.
	 */
	@Override
	public void finalize() 
	{
		wWindow.dispose(); wWindow=null;
		try {super.finalize();}
		catch (Throwable e) {e.printStackTrace();}
	}
}
