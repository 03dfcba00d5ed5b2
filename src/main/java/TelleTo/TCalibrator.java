/*
 * Holds a calibration that maps catalogue stars to image pixels. A five-entry value vector keeps
 * latitude, longitude, the pole's pixel position and the angle FI0, and a buffer of complex
 * Fourier harmonics gives the radius in pixels as a function of angle around the pole. update
 * folds measured stars into running means of the pole position, the 0th harmonic and FI0.
 * pixelPoint uses those values through rDeclination, and drawAxes overlays the pole and compass
 * directions. findPole gathers per-star pole estimates from the parent collection and prints
 * statistics.
 */
package TelleTo;

import ZendaLix.System.TSystem;
import ZendaLix.TAnyType;
import ZendaLix.TBuffer;
import ZendaLix.TComplex;
import ZendaLix.TDateTime;
import ZendaLix.TUnit;
import ZendaLix.VBException;
import ZendaLix.vizu.TPlotImage;

import DorsaVan.TVector;
import DorsaVan.DorsaVan_2;

import java.awt.Color;
import java.awt.Point;

public class TCalibrator extends TUnit
{
	/**
	 * Indices into the value vector; indexFI0 (4) is the last of the five entries allocated in the
	 * constructor.
	 */
	public static final int indexLatitude=0, indexLongitude=1;
	public static final int indexXCenter=2, indexYCenter=3;
	public static final int indexFI0=4;
	/**
	 * Image width and height in pixels; getDimensions returns this same array, so writes to it
	 * change this calibrator.
	 */
	private int[] dims = new int[]{-1,-1};
	private TelleTo_2 stars;  // Parent
	
	private TBuffer buffFFT_HA = null;
	/**
	 * lCountUpdate counts update calls that got past the center check; lCountR0 counts only
	 * samples folded into the 0th harmonic, so the two can differ.
	 */
	private long lCountUpdate = 0;
	private long lCountR0 = 0;
	/**
	 * Mean of unit complex numbers exp(i*FI0); its angle is FI0, and its modulus, at most 1 for
	 * unit samples, is reported as coherence.
	 */
	private TComplex cAverage_FI0 = new TComplex(0,0);
	private TComplex cR_Pole;
	private TComplex cR_PSI;
	private TUnit uR_Pole_ave = new TUnit("R_Pole_average", new TComplex(), TUnit.Unit.PIX);
	private TUnit uR_Pole_sigma = new TUnit("R_Pole_sigma", new TComplex(), TUnit.Unit.PIX);
	
	/**
	 * The pole starts at the image center, e.g. 640x480 gives (320, 240), until update moves it.
	 */
	public TCalibrator(double dLatitude_RAD, double dLongitude_RAD, int pxWidth, int pxHeight, TelleTo_2 stars)
	{ 
		super(TSystem.className(TCalibrator.class), new TVector(5), TUnit.Unit.RAD);
		this.stars = stars;
		dims[0] = pxWidth; dims[1] = pxHeight;
		
		getValueVector().set(indexLatitude,  dLatitude_RAD);
		getValueVector().set(indexLongitude, dLongitude_RAD);
		getValueVector().set(indexXCenter, 0.5*(double) dims[0]);
		getValueVector().set(indexYCenter, 0.5*(double) dims[1]);
	}
	
	/**
	 * Copies only latitude, longitude, image size and parent; pole, FI0, harmonics and counters
	 * start afresh.
	 */
	public TCalibrator(TCalibrator c)
	{ this(c.getLatitudeRAD(), c.getLongitudeRAD(), c.getDimensions()[0], c.getDimensions()[1], c.stars); }
	
	public int[] getDimensions()
	{ return dims; }
	
	
	
	
	public double getLatitudeRAD()
	{ return getValueVector().get(indexLatitude).doubleValue(); }
	
	public void setLatitudeRAD(double d) 
	{ getValueVector().set(indexLatitude, d); }
	
	public double getLongitudeRAD()
	{ return getValueVector().get(indexLongitude).doubleValue(); }
	
	public void setLongitudeRAD(double d) 
	{ getValueVector().set(indexLongitude, d); }

	
	
	public TBuffer getBuffFFT_HA()
	{ 
		// Created on first use with one coefficient, the 0th harmonic, set to half the image
		// width. Until update changes it, rDeclination returns width/2 times its scale.
		if(buffFFT_HA==null)
		{
			buffFFT_HA = new TBuffer("R(fi) harmonics", TAnyType.DataType.COMPLEX, TUnit.Unit.PIX, 1);
			buffFFT_HA.cPointer()[0].operatorAssign(0.5*(double) dims[0], 0);
		}
		return buffFFT_HA;
	}
	
	public void setBuffFFT_HA(TBuffer buffCopy)
	{ this.buffFFT_HA = buffCopy; }
	
	public TComplex rPole()  // Pole position as a complex number (x + iy) in pixels
	{ 
		return new TComplex(getValueVector().get(indexXCenter).doubleValue(), getValueVector().get(indexYCenter).doubleValue());
	}
	
	/**
	 * Evaluates the real Fourier series R(phi) = a0 + the sum over k of (Re c_k cos(k phi) + Im
	 * c_k sin(k phi)) from the harmonics buffer, then multiplies by the scale. With only a0 = 320
	 * and a scale of 0.5 the result is 160 pixels.
	 */
	public double rDeclination(double dPhi_RAD, double RADToRawUnit)
	{
		double dR_pix = getBuffFFT_HA().cPointer()[0].real;
		int nSpots = getBuffFFT_HA().getLength();
		
		// getBuffFFT_HA above has already created the buffer, so the loop reads the field
		// directly.
		for(int iSpot=1; iSpot<nSpots; iSpot++)
		{
			double dPhiHarmonic = iSpot * dPhi_RAD;
			dR_pix += buffFFT_HA.cPointer()[iSpot].real * Math.cos(dPhiHarmonic) + buffFFT_HA.cPointer()[iSpot].imag * Math.sin(dPhiHarmonic);
		}
		
		return dR_pix * RADToRawUnit;
	}
	
	public Point pixelPoint(TCatalogueStar cs, TDateTime astroTimeNow)
	{
		Point pt = new Point();
		TComplex c = cs.getCPosition().getValueComplex();
		// The angle around the pole is the star's local hour angle plus a quarter turn plus FI0.
		// The radius scale is the modulus of the catalogue position, the same modulus that update
		// divides measured radii by.
		double phi = cs.getLocalHourAngleRAD(astroTimeNow, getValueVector().get(indexLongitude).doubleValue()) + Math.PI*0.5 + getValueVector().get(indexFI0).doubleValue();
		double r = rDeclination(phi, c.abs());
		TComplex cPole = rPole();
		// Polar to Cartesian about the pole, rounded to the nearest pixel.
		pt.x = (int) Math.round(r * Math.cos(phi) + cPole.real);
		pt.y = (int) Math.round(r * Math.sin(phi) + cPole.imag);
		
		return pt;
	}
	
	public void update(TStar starAdded, TCatalogueStar csLast)
	{
		// Only measured stars are used; null and catalogue stars leave everything unchanged.
		if((starAdded==null) || (starAdded instanceof TCatalogueStar)) return;
				
		// Running-mean weight: new mean = (old mean * n + sample)/(n+1) with n = lCountUpdate. For
		// example, an X of 100 after n = 2 and a sample of 106 gives (200+106)/3 = 102.
		double dFactor = 1./(lCountUpdate+1);
		if(!DorsaVan_2.isNumericAndNonNaN(dFactor)) return;

		// X + iY
		TUnit uCG = starAdded.getStatCenter();
		// The count advances only past this check; the pole and FI0 running means share it.
		if(uCG==null) return;
		double dX = getValueVector().get(indexXCenter).doubleValue()*lCountUpdate + uCG.getValueVector().get(0).doubleValue();
		getValueVector().set(indexXCenter, dX*dFactor);
		double dY = getValueVector().get(indexYCenter).doubleValue()*lCountUpdate + uCG.getValueVector().get(1).doubleValue();
		getValueVector().set(indexYCenter, dY*dFactor);

		// FFT_HA
		if(starAdded.catalogued!=null && (starAdded.catalogued instanceof TCatalogueStar))
		{
			// The radius sample is used only when the star is matched to a catalogue star, whose
			// position modulus normalizes it.
			TUnit uRS = starAdded.getStatRS(1);
			if(uRS!=null)
			{
				double dR0 = uRS.getValueVector().get(0).doubleValue();
				TComplex cPosition = starAdded.catalogued.getCPosition().getValueComplex();
				double dAbs = 1./cPosition.abs();  // calibration constant to normalize measured value
				if(DorsaVan_2.isNumericAndNonNaN(dAbs))
				{   // 0th order harmonic: running mean of the normalized radius
					// The 0th harmonic uses its own count lCountR0, so updates without radius
					// statistics do not dilute it.
					dR0 = getBuffFFT_HA().cPointer()[0].real*lCountR0 + dR0*dAbs;
					lCountR0++;
        			buffFFT_HA.cPointer()[0].real = dR0/lCountR0;
				}
			}
			
			// fi0
			TUnit ux = starAdded.getStatHA();
			if(ux!=null)
			{
				// Only the time of day of the star's timestamp enters the angle, taken modulo
				// 86400.
				TDateTime tStar = new TDateTime(starAdded.getAxis(-1).getAxisValueUnit(0).getValueDateTime());
				double dTSeconds_CPU = tStar.getDouble() % 86400.;
				// Earth rotation angle of the time of day (2*PI per 86400 s)
				TComplex cFI0new = TComplex.expI(7.27220521664304e-05*dTSeconds_CPU + ux.getValueVector().get(0).doubleValue()*0.017453292519943295 - (starAdded.catalogued.getLocalHourAngleRAD(tStar, getValueVector().get(indexLongitude).doubleValue())+Math.PI*0.5) );
				// Averaging on the unit circle avoids wrap-around: samples at 170 and -170 degrees
				// average to 180 degrees with coherence about 0.985, whereas averaging the plain
				// angles gives 0.
				cAverage_FI0.operatorMultAssign(lCountUpdate);
				cAverage_FI0.operatorPlusAssign(cFI0new);  // add new value
				cAverage_FI0.operatorMultAssign(dFactor);   // normalize
				double dFI0 = cAverage_FI0.angle();
				getValueVector().set(indexFI0, dFI0);
			}
		}
		
		// Incremented last, so the means above use the count before this sample as n and n+1 as
		// the divisor.
		lCountUpdate++;
	}


	/**
	 * Reads the averaged angle directly; update copies the same angle into value-vector entry FI0
	 * whenever it had hour-angle statistics.
	 */
	public double getFI0_RAD()
	{ return cAverage_FI0.angle(); }
	
	public double getFI0_Coherence()
	{ return cAverage_FI0.abs(); }
	
	public void drawAxes(TPlotImage img, boolean bOverlay)
	{
		if(img==null) return;
		// Half-transparent green (alpha 128).
		Color color = new Color(0,255,0,128);
		Point ptC = new Point((int) Math.round(getValueVector().get(indexXCenter).doubleValue()), (int) Math.round(getValueVector().get(indexYCenter).doubleValue()));
		Point pt = new Point();
		
		// Center
		img.drawCircle(ptC, 13, color, 3, false, bOverlay);
		img.drawString("Pole", ptC, color, 53, bOverlay);
		
		// Axis length is three quarters of half the smaller image side, e.g. 800x600 gives
		// 0.75*300 = 225 pixels.
		int dR = (int) Math.round(0.75*(Math.min(img.getWidth(), img.getHeight())>>1));  // Max. size
		
		// Direction East
		pt.x = ptC.x + (int) (dR*Math.cos(getValueVector().get(indexFI0).doubleValue()));
		pt.y = ptC.y + (int) (dR*Math.sin(getValueVector().get(indexFI0).doubleValue()));
		img.drawLine(ptC, pt, color, 3, bOverlay);
		img.drawString(String.format("E:%d%c", Math.round(57.29577951308232*getValueVector().get(indexFI0).doubleValue()), TSystem.symbolsMath[0]), pt, color, 53, bOverlay);

		// Direction North
		pt.x = ptC.x + (int) (dR*Math.cos(getValueVector().get(indexFI0).doubleValue() + Math.PI*0.5));
		pt.y = ptC.y + (int) (dR*Math.sin(getValueVector().get(indexFI0).doubleValue() + Math.PI*0.5));
		img.drawLine(ptC, pt, color, 3, bOverlay);
		img.drawString("N", pt, color, 53, bOverlay);

		// Direction West
		pt.x = ptC.x + (int) (dR*Math.cos(getValueVector().get(indexFI0).doubleValue() + Math.PI));
		pt.y = ptC.y + (int) (dR*Math.sin(getValueVector().get(indexFI0).doubleValue() + Math.PI));
		img.drawLine(ptC, pt, color, 3, bOverlay);
		img.drawString("W", pt, color, 53, bOverlay);
		
		// Direction South
		pt.x = ptC.x + (int) (dR*Math.cos(getValueVector().get(indexFI0).doubleValue() - Math.PI*0.5));
		pt.y = ptC.y + (int) (dR*Math.sin(getValueVector().get(indexFI0).doubleValue() - Math.PI*0.5));
		img.drawLine(ptC, pt, color, 3, bOverlay);
		img.drawString("S", pt, color, 53, bOverlay);
	}
	
	
	
	public void setR_Pole(TComplex c)
	{ cR_Pole = new TComplex(c); }
	
	public TComplex getR_Pole()
	{ return cR_Pole; }
	
	public void setR_PSI(TComplex c)
	{ cR_PSI = new TComplex(c); }
	
	public TComplex getR_PSI()
	{ return cR_PSI; }
	
	public void findPole()
	{
		String sTitle = TSystem.className(this)+".findPole():\n";
		TBuffer buffCRPole = new TBuffer(TSystem.className(this)+".findPole()."+"buffCRPole", TAnyType.DataType.COMPLEX, TUnit.Unit.PIX, 0);
		TBuffer buffWeights = null;
		
		// 1. Statistics
		for(int i=0; i<stars.size(); i++) if((stars.get(i) instanceof TStar) && ((TStar) stars.get(i)).isStar) buffCRPole.append(stars.get(i).getRPole());
		TBuffer buffHistReal = TBuffer.statisticsCenteredComplex(1, buffCRPole, 2, buffWeights);
		TBuffer buffHistImag = TBuffer.statisticsCenteredComplex(2, buffCRPole, 2, buffWeights);
		
		// X + iY
		uR_Pole_ave.getValueComplex().operatorAssign(buffHistReal.dPointer()[0],   buffHistImag.dPointer()[0]);
		uR_Pole_sigma.getValueComplex().operatorAssign(buffHistReal.dPointer()[1], buffHistImag.dPointer()[1]);
		{ TSystem.println(uR_Pole_ave.toString()); TSystem.println(uR_Pole_sigma.toString()); }
		
		// 2. Report acceptable stars
		for(int i=0; i<stars.size(); i++)
		{
			// A star is printed as acceptable when its pole estimate lies within three times the
			// sigma modulus of the average and isStar is false, so it was not among the samples.
			TStar s = stars.get(i);
			
			// Acceptable
			if(s.getRPole().operatorMinus(uR_Pole_ave.getValueComplex()).abs()<=3*uR_Pole_sigma.getValueComplex().abs() && !s.isStar)
				TSystem.println("Acceptable:  " + s.toString());
			
			// Found
			if(s.getName().toLowerCase().contains("polaris"))
			{
				// For any star whose name contains polaris, ignoring case, the distance to the
				// average and the 3-sigma limit are printed.
				TSystem.println("aStarPole=%s;  uR_Pole_ave=%s", s.getRPole().toString(), uR_Pole_ave.toString());
				TSystem.println("absDiff=%g;  absSigma=%g", s.getRPole().operatorMinus(uR_Pole_ave.getValueComplex()).abs(), 3*uR_Pole_sigma.getValueComplex().abs());
				TSystem.println("Polaris:  " + s.toString());
			}
		}
		
		VBException.stopHere("\n\n\n\t\t\t"+sTitle+"\n\n\n");
	}
	
}
