/*
 * Maps scalar values to colors for plotting. Both static computeVBColor overloads normalize a
 * value against fmin and fmax into a position from 0 to 1: one uses a fixed triangle ramp with
 * opacity taken from a second range, the other a selectable ColorMap. The instance method
 * combineVBColor walks one axis of a data set, mixes red, green and blue by each sample's axis
 * position, scales by the peak sample, and sets opacity from color limits. The axis span it uses
 * is cached on the first call. A lazily built popup lists the map names.
 */
package ZendaLix.vizu;

import ZendaLix.TAnyData;
import ZendaLix.TBuffer;
import ZendaLix.VBException;

import MiteNex.TDataLimits;

import java.awt.Color;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

public class TColor extends Color{
	private static final long serialVersionUID = -4930118857643140447L;

	public static enum ColorMap{ TriangleVB,FreeMat,Gray,GrayInverse };
	public static ColorMap[]colorMaps = {ColorMap.TriangleVB,ColorMap.FreeMat,ColorMap.Gray,ColorMap.GrayInverse};
	
	private static double oneThird = 1./3.,twoThirds = 2./3.;

	private static JPopupMenu colorMapPopup = null;
	/**
	 * Built once and shared; its items carry only the enum names and no listeners are attached
	 * here.
	 */
	public static JPopupMenu getColorMapPopup() {
		if ( colorMapPopup == null ) {
			colorMapPopup = new JPopupMenu("Color map");
			JMenuItem menuItem = null;
			for ( int i= 0; i < colorMaps.length; i++ ) {
				menuItem = new JMenuItem(colorMaps[i].toString());
				colorMapPopup.add(menuItem);
			}
		}
		return colorMapPopup;
	}
	
	private double fMin, fMax;
	/**
	 * Filled on the first combineVBColor call and never reset, so the axis and range of that first
	 * call fix the mapping for all later calls.
	 */
	private float[] delta = null;
	
	public TColor( double fmin, double fmax) {
		super(0,0,0);
		fMin = fmin;
		fMax = fmax;
	}

	
	public class TPalette {
		TBuffer rB = null;
		TBuffer gB = null;
		TBuffer bB = null;
	}
	

	
	public static Color computeVBColor(double fmin,double fmax,double f0,double p0,double p1,double currentValue) {
		TPalette mPalet = null;


		// Example: fmin 0, fmax 10, f0 2.5 gives 0.25, so red 0.5, green 0.5, blue 0.
		double sign_f0 = ( f0 - fmin )/(fmax - fmin);

		// An empty or inverted opacity range, or a value below fmin, gives black; a value above
		// fmax gives white.
		if ( p0 >= p1 || sign_f0 < 0) return Color.black;
		if ( sign_f0 > 1 ) return Color.white;

		float red = sign_f0 >= 0.5 ? 0f : (float)(2*(0.5 - sign_f0));
		float green = (float)(1 - 2*Math.abs(sign_f0 - 0.5));
		float blue = sign_f0 <=0.5 ? 0f : (float)(2*(sign_f0 - 0.5));
		// currentValue must lie within p0 to p1, since the Color constructor throws
		// IllegalArgumentException for a component outside 0 to 1.
		float alpha = (float)(( currentValue - p0)/(p1 - p0));

		return new Color(red , green , blue , alpha);
	}
	
	public static Color computeVBColor(double fmin,double fmax,double f0, ColorMap type) {
	
		// Non-finite values draw white, and out-of-range values draw blue below and red above,
		// whatever map is chosen.
		if (Double.isNaN(f0) || Double.isInfinite(f0) ) return Color.white;
		
		float red = 0f, green = 0f, blue = 0f;
		float alpha = 1f;
		double sign_f0 = (f0 - fmin)/(fmax - fmin);

		if ( sign_f0 < 0 ) return Color.BLUE;
		if ( sign_f0 > 1 ) return Color.RED;
		if ( type == null ) type = TColor.ColorMap.FreeMat;
		switch ( type ) {
		case GrayInverse: 
			red = (float)(1 - sign_f0);
			green = (float)(1 - sign_f0);
			blue = (float)(1 - sign_f0);
			break;
		case Gray: 
			red = (float)sign_f0;
			green = (float)sign_f0;
			blue = (float)sign_f0;
			break;
		case TriangleVB : {
			blue = (float)(( sign_f0 < 0.5 ) ? (2*(0.5 - sign_f0)) : 0.);
			green = (float)(1 - 2*Math.abs(sign_f0-0.5));
			red = (float)(( sign_f0 <= 0.5 ) ? 0. : (2*(sign_f0-0.5)));
			break;
		}
		case FreeMat: {
			// Three linear segments, blue to cyan, cyan to yellow, yellow to red; example 0.5
			// gives red 0.5, green 1, blue 0.5.
			if( sign_f0 <  oneThird) {
				red = 0;
				green = (float) ( sign_f0 / oneThird);
				blue = 1;
			} else if( sign_f0 >  twoThirds) {
				red = 1;
				green = (float)( ( 1 - sign_f0)/oneThird );
				blue = 0;
			} else {
				red = (float)( (sign_f0-oneThird)/oneThird );
				green = 1;
				blue = (float)( (twoThirds - sign_f0)/oneThird);
			}
			break;
		}
		
		default:
			VBException.stopHere("\n\tUnrecognized ColorMap " + type,true);
		}
		
		// Clamping keeps float rounding at segment ends from pushing a component past 0 or 1.
		return new Color(
				Math.max(0, Math.min(1f,red)),
				Math.max(0, Math.min(1f,green)),
				Math.max(0, Math.min(1f,blue)),
				alpha);
	}


	private enum PowerType { TOTAL, PEAK };

	public Color combineVBColor(
			TAnyData data, 
			int axis, 
			TDataLimits colorLimits, 
			TDataLimits powLimits, 
			double[] theRange, 
			boolean logScale, 
			int... theIndex ) { 
		TPalette mPalet = null;

		// The leading entries of theIndex address a slice, with the axis entry overwritten in the
		// loop, and the last entry picks the sample within that slice's buffer.
		int[] theIndexBase = new int[theIndex.length-1];

		for (int k = 0; k < theIndexBase.length; k++) theIndexBase[k] = theIndex[k];
		
		float rB=0, gB=0, bB=0;
		float alpha = 1f, tempRB, tempGB,tempBB;
		double tempFloat = 0, tempAbsFloat = 0, f0=0;
		float red, green,blue;
		int index,from,theTo;

		from  = 0;
		theTo = data.getAxis(axis).getSize()-1;

		if (theRange != null) {	// Restrict the loop to theRange and store the axis values actually used
			from = data.getAxis(axis).indexOf(theRange[0]);
			theTo = data.getAxis(axis).indexOf(theRange[1]);
			theRange[0] = data.getAxis(axis).getAxisValueDouble(from);
			theRange[1] = data.getAxis(axis).getAxisValueDouble(theTo);
		}
		// Cached axis range, made to span zero: delta[0] = lower, delta[1] = upper, delta[2] = 1/(upper - lower)
		if( delta == null ) {
			delta = new float[3];
			delta[0] = (float)data.getAxis(axis).getAxisValueDouble(from);
			delta[1] = (float)data.getAxis(axis).getAxisValueDouble(theTo);
			// A zero-width or inverted span is made one-sided, then mirrored to be symmetric about
			// zero; for example axis 2 to 8 becomes -8 to 8 with delta[2] 1/16.
			if ( delta[1] <= delta[0] ) {
				if ( delta[0] == 0.) { delta[0] = -1; delta[1] = 1;}
				else delta[ delta[0] < 0 ? 1 : 0 ] = 0;
			}
			if ( delta[0] >= 0 ) {
				delta[0] = -delta[1];
			} else if ( delta[1] <= 0 ) {
				delta[1] = -delta[0];
			}
			delta[2] = 1f/(delta[1] - delta[0]);
		}
		// Set before the loop because samples pass through powLimits when logScale is true.
		colorLimits.setLogScale(logScale);
		powLimits.setLogScale(logScale);
		// Fixed to PEAK, so tempAbsFloat ends as the largest sample, never below its starting 0.
		PowerType powType = PowerType.PEAK;
		for ( index = from; index <= theTo; index++) {
			theIndexBase[axis] = index;
			
			tempFloat = ((TBuffer)data.getSlicePointer(theIndexBase)).dPointer()[theIndex[theIndex.length-1]];
			if (logScale) tempFloat = powLimits.SmartdB(tempFloat);
			switch (powType) {
				case TOTAL :tempAbsFloat += tempFloat; break;
				case PEAK: tempAbsFloat = Math.max(tempAbsFloat, tempFloat);break;
				default: VBException.stopHere("Unrecognized powType = " + powType, true); break;
			}
			
			// Axis value zero maps to 0.5; positive values feed blue, negative ones red, and green
			// peaks at zero. Example: span -8 to 8 and value 4 give 0.75, adding a quarter of the
			// sample to blue and to green.
			f0 = (data.getAxis(axis).getAxisValueDouble(index)-delta[0])*delta[2];
			if ( f0 >= 0.5 ) bB += (float)((f0-0.5)*tempFloat);
			else rB += (float)((0.5-f0)*tempFloat);
			gB += (float)((0.5 - Math.abs(f0-0.5))*tempFloat);
		}

		// The strongest channel is normalized to 1, then all channels are scaled by the peak's
		// position within powLimits, so a peak halfway there gives that channel 0.5.
		tempFloat = Math.max(Math.max(rB, gB),bB);
		if ( tempFloat > 0 ) {
			rB /= tempFloat;
			gB /= tempFloat;
			bB /= tempFloat;
		}
		tempFloat = (float)((tempAbsFloat-powLimits.getPointer()[0])/(powLimits.getPointer()[1]-powLimits.getPointer()[0]));
		tempRB = (float)(rB*tempFloat);
		tempGB = (float)(gB*tempFloat);
		tempBB = (float)(bB*tempFloat);
		
		red = (float) Math.max(Math.min(1,tempRB),0.0);
		green = (float) Math.max(Math.min(1,tempGB),0.0);
		blue =(float) Math.max(Math.min(1,tempBB),0.0);

		// Opacity is the peak divided by the color-limit width, or full when the limits are empty
		// or inverted, then clamped to 0 to 1.
		tempFloat = (float)(colorLimits.getPointer()[1] > colorLimits.getPointer()[0] ? 
					(tempAbsFloat / (colorLimits.getPointer()[1] - colorLimits.getPointer()[0])): 
					1f);
		alpha = (float) Math.max(Math.min(1,tempFloat),0.0);
		
		return new Color(red, green, blue, alpha);
	}
}
