/*
 * Represents a catalogue star whose parameters are read from a web page. read streams the page
 * line by line through eight parse states in a fixed order, each looking for its value between its
 * own begin and end markers. It converts RA and DEC to degrees, proper motions to radians per
 * second and visual magnitude to dB, and stores each value in its own field and in the pars array.
 * toString reports those slots, getLocalHourAngleRAD combines the position with
 * TStar.LSTj2000_RAD, and drawPosition draws the star through a TCalibrator onto simulated images.
 */
package TelleTo;

import ZendaLix.System.IO.TAnyEndianReader;
import ZendaLix.System.TSystem;
import ZendaLix.TComplex;
import ZendaLix.TDateTime;
import ZendaLix.TUnit;
import ZendaLix.VBException;
import ZendaLix.vizu.TPlotImage;
import ZendaLix.vizu.VBGraphics;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.URL;
import java.util.Vector;

public class TCatalogueStar extends TStar
{
	// constructor
	public TCatalogueStar(String starName)
	{
		super(starName, 7, 0);
		isStar = true;
		// The Polaris flag comes from a case-insensitive name prefix, so "Polaris" and "POLARIS A"
		// both set it; TStarCatPair uses this flag to reject the star as a catalogue candidate.
		isPolaris = starName.toUpperCase().startsWith("POLARIS");
	}
	
	// getters, setters
	@Override public TStarCatalogue getCatalog() { return catalog; }
	@Override public void setCatalog(TStarCatalogue catalog) { this.catalog = catalog; }
	
	/**
	 * Throws VBException if the stream fails, a number does not parse, a unit marker is absent, or
	 * any of the eight parameters is not found before the stream ends; the reader is closed on
	 * IOException, on VBException (including converted NumberFormatExceptions) and on normal
	 * completion.
	 */
	public void read(URL url) throws VBException
	{
		TAnyEndianReader reader = null;
		String sLine; int iLine = 0;
		int parametersIndex = 0;
		int parametersIndexOld = -1;
		boolean bFinished = false;
		
		// Clearing the slots first means a repeated call starts from eight empty slots, so the
		// final check passes only for values found by this call.
		for (int i = 0; i < pars.length; i++) pars[i] = null;
		// The first state looks for the star's name inside the page title.
		String sTextBegin = "<title>", sTextEnd = "</title>";
		boolean bVerbose = false;				
		try
		{
			reader = new TAnyEndianReader(url.openStream());
			// The loop ends at end of stream or once the default state sets bFinished.
			for (sLine = reader.readLine(); sLine != null && !bFinished; sLine = reader.readLine())
			{
				if (bVerbose) TSystem.println(String.format("%d) '%s'", iLine, sLine));

				// each parameter is searched between its own begin and end markers, in this order
				Vector<String> vecParts = TStarCatalogue.getLineParts(sLine, sTextBegin, sTextEnd);
				// A state that succeeds clears vecParts, which ends this loop, so the rest of the
				// line is not searched with the new markers; they apply from the next line on.
				for (int iPart = 0; iPart < vecParts.size(); iPart++)
				{
        	String part = vecParts.get(iPart).trim();
        	switch (parametersIndex)
        	{
        	case 0:
        		// A title part that differs from the star name, ignoring case, leaves the state
        		// and vecParts unchanged, so the next part or line is tried.
        		if (!part.toUpperCase().equals(this.getName().toUpperCase())) break;
        		pars[parametersIndex++] = uNameCat = new TUnit("Name in catalogue", part, TUnit.Unit.NONE);
        		sTextBegin = "position (J"; sTextEnd = ")"; vecParts.clear(); break;
        		
        	case 1:
        		try
        		{
	  					// Example: "position (J2000)" yields the part 2000, which later labels the
	  					// RA and DEC units.
	  					pars[parametersIndex++] = uJYear = new TUnit("JYEAR", Integer.parseInt(part), TUnit.Unit.NONE);
        		}
        		catch (NumberFormatException ex)
        		{
        			throw new VBException(TSystem.className(this) + ".read(URL url=" + url + "): NumberFormatException '" + ex.getMessage() + "'");
        		}
        		sTextBegin = ">RA:"; sTextEnd = "</td>"; vecParts.clear(); break;

        	case 2:
        		try
        		{
	  					// The slot is filled before parsing, but parametersIndex advances only
	  					// after all three units were found.
	  					pars[parametersIndex] = uRA = new TUnit("RA (Right Ascention), J" + uJYear.getValueInt(), Double.NaN, TUnit.Unit.DEG);
    					{
            		// The expected form is hours "h", minutes "min", seconds "sec", each marker
            		// ending its number; example: 2h 31min 48sec gives 2 + 31/60 + 48/3600 = 2.53
            		// h.
            		String sun = "h";
    					  int posi = part.indexOf(sun);
            		if (posi < 0)
            			throw new VBException(TSystem.className(this) + ".read(URL url=" + url + "): ERROR reading '" + part + "'");
  	  					uRA.setValue(Double.parseDouble(part.substring(0, posi).trim()));
  	  					
  	  					String partBeyond = part.substring(posi + sun.length());
  	  					sun = "min";
    					  posi = partBeyond.indexOf(sun);
            		if (posi < 0)
            			throw new VBException(TSystem.className(this) + ".read(URL url=" + url + "): ERROR reading '" + partBeyond + "'");
  	  					uRA.setValue(uRA.getValueDouble() + Double.parseDouble(partBeyond.substring(0, posi).trim())/60.);
  	  					
  	  					String partBeyond2 = partBeyond.substring(posi + sun.length());
  	  					sun = "sec";
    					  posi = partBeyond2.indexOf(sun);
            		if (posi < 0)
            			throw new VBException(TSystem.className(this) + ".read(URL url=" + url + "): ERROR reading '" + partBeyond2 + "'");
            		// Only the seconds may carry a decimal comma; replacing one character by one
            		// keeps posi valid for the replaced string.
            		partBeyond = partBeyond2.replaceAll(",", ".");
  	  					uRA.setValue(uRA.getValueDouble() + Double.parseDouble(partBeyond.substring(0, posi).trim())/3600.);
  	  					partBeyond.substring(posi + sun.length());
    					}
  	  					// At 15° per hour, 2.53 h becomes 37.95°.
  	  					uRA.setValue(uRA.getValueDouble()*15.);	// hours to degrees
	  					parametersIndex++;
        		}
        		catch (NumberFormatException ex)
        		{
        			throw new VBException(TSystem.className(this) + ".read(URL url=" + url + "): NumberFormatException '" + ex.getMessage() + "'");
        		}
        		
        		sTextBegin = "DEC:"; sTextEnd = "</td>"; vecParts.clear(); break;

        	case 3:
        		try
        		{
	  					pars[parametersIndex] = uDEC = new TUnit("DEC (DEClination), J" + uJYear.getValueInt(), Double.NaN, TUnit.Unit.DEG);
  	  				{
            		String deg = String.format("%c", 176);	// degree symbol
    					  int posi = part.indexOf(deg);
            		String partBeyond2;
            		if (posi >= 0)
            		{
    	  					uDEC.setValue(Double.parseDouble(part.substring(0, posi).trim()));
    	  					partBeyond2 = part.substring(posi + deg.length());
            		}
            		else
            		{    		
              		// Without the degree sign, the text must carry the literal marker "degree?"
              		// after the degrees instead.
              		String sun = "degree?";
              		VBException.stopHere();
    					    posi = part.indexOf(sun);
            			if (posi < 0)
            				throw new VBException(TSystem.className(this) + ".read(URL url=" + url + "): ERROR reading '" + part + "'");
    	  					uDEC.setValue(Double.parseDouble(part.substring(0, posi).trim()));
    	  					partBeyond2 = part.substring(posi + sun.length());
            		}
            		
  	  					String sun = "'";
    					  posi = partBeyond2.indexOf(sun);
            		if (posi < 0)
            			throw new VBException(TSystem.className(this) + ".read(URL url=" + url + "): ERROR reading '" + partBeyond2 + "'");
  	  					// Example: 89°15'51'' gives 89 + 15/60 + 51/3600 = 89.2642°. Minutes and
  	  					// seconds take the sign of the degrees: -5°30' is -5.5°.
  	  					final double sign = part.trim().startsWith("-") ? -1. : 1.;
  	  					// The sign comes from the text, not from the parsed degrees, so -0°30'
  	  					// gives -0.5° even though the degrees parse to -0.
  	  					uDEC.setValue(uDEC.getValueDouble() + sign*Double.parseDouble(partBeyond2.substring(0, posi).trim())/60.);
  	  					
  	  					String partBeyond3 = partBeyond2.substring(posi + sun.length());
  	  					sun = "''";
    					  posi = partBeyond3.indexOf(sun);
            		if (posi < 0)
            			throw new VBException(TSystem.className(this) + ".read(URL url=" + url + "): ERROR reading '" + partBeyond3 + "'");
            		// Only the seconds may carry a decimal comma; the same-length replacement
            		// keeps posi valid.
            		partBeyond2 = partBeyond3.replaceAll(",", ".");
  	  					uDEC.setValue(uDEC.getValueDouble() + sign*Double.parseDouble(partBeyond2.substring(0, posi).trim())/3600.);
  	  					partBeyond2.substring(posi + sun.length());
            	}
            	
    					// parametersIndex advances only here, after minutes and seconds were both
    					// found.
    					pars[parametersIndex++] = uDEC;
        		}
        		catch (NumberFormatException ex)
        		{
        			throw new VBException(TSystem.className(this) + ".read(URL url=" + url + "): NumberFormatException '" + ex.getMessage() + "'");
        		}

        		sTextBegin = "proper motion (J"; sTextEnd = ")"; vecParts.clear(); break;

        	case 4:
        		try
        		{
	  					// Same as state 1, for the epoch inside "proper motion (J...)".
	  					pars[parametersIndex++] = uJYEAR_PM = new TUnit("PM (Proper Motion) Jyear", Integer.parseInt(part), TUnit.Unit.NONE);
        		}
        		catch (NumberFormatException ex)
        		{
        			throw new VBException(TSystem.className(this) + ".read(URL url=" + url + "): NumberFormatException '" + ex.getMessage() + "'");
        		}
        		
        		// This RA marker has no leading ">", and the value must be followed directly by
        		// "arcsec/a</td>".
        		sTextBegin = "RA:"; sTextEnd = "arcsec/a</td>"; vecParts.clear(); break;

        	case 5:
        		try
        		{
        			part = part.replaceAll(",", ".");
	  					// The value is first stored raw in arcsec/year with unit NONE; it becomes
	  					// rad/s only after the division and setUnit below.
	  					pars[parametersIndex++] = uRA_PM = new TUnit("RA proper motion, [arcsec/year] converted to RAD/sec; Jyear:" + uJYEAR_PM.getValueInt(), Double.parseDouble(part), TUnit.Unit.NONE);
  						// arcsec/year to RAD/s: 206264.8 arcsec per radian, 365.25 days of 86400 s
  						// a year. The DEC case uses the same constant.
  						uRA_PM.setValue(uRA_PM.getValueDouble()/(206264.8*86400*365.25));
  						// Example: 1 arcsec/year becomes 1/(206264.8·31557600) ≈ 1.536e-13 rad/s.
  						uRA_PM.setUnit(TUnit.Unit.RADperS);
        		}
        		catch (NumberFormatException ex)
        		{
        			throw new VBException(TSystem.className(this) + ".read(URL url=" + url + "): NumberFormatException '" + ex.getMessage() + "'");
        		}

        		sTextBegin = "DEC:"; sTextEnd = "arcsec/a</td>"; vecParts.clear(); break;

        	
        	case 6:
        		try
        		{
        			part = part.replaceAll(",", ".");
	  					pars[parametersIndex++] = uDEC_PM = new TUnit("DEC proper motion, [arcsec/year] converted to RAD/sec; Jyear:" + uJYEAR_PM.getValueInt(), Double.parseDouble(part), TUnit.Unit.NONE);
  						uDEC_PM.setValue(uDEC_PM.getValueDouble()/(206264.8*86400*365.25));
  						uDEC_PM.setUnit(TUnit.Unit.RADperS);
        		}
        		catch (NumberFormatException ex)
        		{
        			throw new VBException(TSystem.className(this) + ".read(URL url=" + url + "): NumberFormatException '" + ex.getMessage() + "'");
        		}

        		sTextBegin = ">visual magnitude"; sTextEnd = "</td>"; vecParts.clear(); break;

        	case 7:
        		// The marker pair must be adjacent, as in ">visual magnitude</td>", so a non-empty
        		// part is an error.
        		if (part.length() != 0)
        			throw new VBException(TSystem.className(this) + ".read(URL url=" + url + "): ERROR reading VM from '" + sLine + "'");	// not after </td>
        		
        		// the magnitude value is on the next line
        		sLine = reader.readLine();
        		// This read consumes the value line, so the outer loop continues with the line
        		// after it; end of stream here is an error.
        		if (sLine == null)
        			throw new VBException(TSystem.className(this) + ".read(URL url=" + url + "): ERROR reading VM from '" + sLine + "'");
        			
        		Vector<String> vec = TStarCatalogue.getLineParts(sLine, "(", ")");	// (AB)
        		// Exactly one parenthesised part, the band label, must be on the value line; it
        		// becomes part of the unit's name.
        		if (vec.size() != 1)
          		throw new VBException(TSystem.className(this) + ".read(URL url=" + url + "): ERROR reading VM from '" + sLine + "'");
          	
  					pars[parametersIndex++] = uVM = new TUnit("VM (Visual Magnitude), [" + vec.get(0) + "]", Double.NaN, TUnit.Unit.NONE);

  					// The number is the single text between a ">" and the following "<br>" on the
  					// same line.
  					sTextBegin = ">"; sTextEnd = "<br>";
  					vecParts = TStarCatalogue.getLineParts(sLine, sTextBegin, sTextEnd);
  					if (vecParts.size() != 1)	// ERROR finding trailing <br>
          		throw new VBException(TSystem.className(this) + ".read(URL url=" + url + "): ERROR reading VM from '" + sLine + "'");

      		part = vecParts.get(0).trim();
      		try
      		{
        		part = part.replaceAll(",", ".");
        		// One magnitude is a flux factor of 10^0.4, which is 4 dB, hence the factor -4.
        		uVM.setValue(Double.parseDouble(part));
        	
              // Example: magnitude 2.5 is stored as -10 dB. Brighter stars (smaller magnitudes)
              // give larger values.
              uVM.setValue(-uVM.getValueDouble()*4.); uVM.setName(uVM.getName() + " (converted to dB power)"); uVM.setUnit(TUnit.Unit.dB);
        			
            	// Empty markers and parametersIndex 8 leave only the default state, which stops
            	// the loop at the next part it receives.
            	sTextBegin = ""; sTextEnd = ""; vecParts.clear(); break;
      		}
      		catch (NumberFormatException ex)
      		{
      			throw new VBException(TSystem.className(this) + ".read(URL url=" + url + "): NumberFormatException '" + ex.getMessage() + "'");
      		}

        	// Reached only after all eight parameters; setting bFinished stops reading further
        	// lines.
        	default: bFinished = true; vecParts.clear(); break;
        	}
				}
				iLine++;
			} // for (sLine = reader.readLine(); sLine != null && !bFinished; sLine = reader.readLine())
		}
		catch (IOException ex)
		{
			// The reader is closed before rethrowing so a failed read does not leave the stream
			// open.
			ex.printStackTrace(); if (reader != null) { reader.close(); reader = null; }
			throw new VBException(TSystem.className(this) + ".read(URL url=" + url + "): IOException '" + ex.getMessage() + "'");
		}
		catch (VBException ex)
		{
			ex.printStackTrace(); if (reader != null) { reader.close(); reader = null; }
			throw ex;
		}
		if (reader != null) { reader.close(); reader = null; }
		
		// check for missing parameters
		for (int i = 0; i < pars.length; i++)
		{
			// Any empty slot means its parameter never appeared; example: a page without the
			// star's name in the title leaves every slot null, and the error names pars[0].
			if (pars[i] != null) continue;
			throw new VBException(TSystem.className(this) + ".read(URL url=" + url + "): pars[" + i + "] = " + pars[i]);
		}
	} // read
	
	/**
	 * Returns parameters of this star catalogue record in a printable form as a String.
	 */
	@Override
	public String toString()
	{
		// Builds one indented line per slot in parse order, writing "missing." for slots that read
		// has not filled.
		String s = getName() + ": pars[" + pars.length + "] = ";
		for (int i = 0; i < pars.length; i++)
		{
			String sInfo = s + "\n\t" + i + ") ";
			if (pars[i] != null) s = sInfo + pars[i].toString();
			else                 s = sInfo + "missing.";
		}
		return s;
	}
	
	public double getLocalHourAngleRAD(TDateTime dateTime, double longitude)
	{
		// The argument of the complex position is subtracted from the TStar.LSTj2000_RAD value,
		// then atan2(sin, cos) wraps the difference into (-π, π]; example: 3π/2 becomes -π/2.
		double az = getCPosition().getValueComplex().angle();
		double l = TStar.LSTj2000_RAD(dateTime, longitude); 
		l -= az; l = Math.atan2(Math.sin(l), Math.cos(l));	// local hour angle
		return l;
	}

	// Plots this catalogue star on the simulated image.
	public boolean drawPosition(TCalibrator calibrator, BufferedImage imageSimulated,
		TDateTime dateTime, Point pointTrailRef, TPlotImage plotImageSimulated, boolean simulationAntiAlising)
	{
  	// Returns true only when imageSimulated and pointTrailRef are both given and the star's pixel
  	// point differs from the one stored there; with no calibrator nothing is drawn.
  	boolean bChanged = false;
		if (imageSimulated != null || plotImageSimulated != null)
		{
    	if (calibrator != null)
    	{	// plot catalogue star candidate crosspoint
    		Point ptCrossCand = calibrator.pixelPoint(this, dateTime);
    	
				if (plotImageSimulated != null)
				{
    			// A half-transparent red disc of diameter 7 marks the candidate on the plot image.
    			int diameterCand = 7; Color colorCand = new Color(0xFF, 0x00, 0x00, 0x80); float fCand = 1;
    			plotImageSimulated.drawCircle(ptCrossCand, diameterCand, colorCand, fCand, true, simulationAntiAlising);
				}
				if (imageSimulated != null)
				{
  				boolean bDraw = true;
  				if (pointTrailRef != null)
  				{
  					// pointTrailRef is the caller's object and is updated in place, so the next
  					// call compares against this position and redraws only after the point moves.
  					bDraw = pointTrailRef.x != ptCrossCand.x || pointTrailRef.y != ptCrossCand.y;	// x, y changed
  					pointTrailRef.x = ptCrossCand.x; pointTrailRef.y = ptCrossCand.y;
  					bChanged = bDraw;
  				}
  				if (bDraw)
  				{  					
  					// plot trace of the star
  					Graphics graphics = imageSimulated.getGraphics();
  			
  					// Sizes scale with image width relative to 1024 px; example: width 2048 gives
  					// py1 10, a dot size of 10>>1 = 5 and a label size of 114, while width 100
  					// falls to the minimums, py1 1 and label size 8.
  					double factorDim = imageSimulated.getWidth()/1024.;
  					int py1 = Math.max((int)Math.round(5*factorDim), 1);
  					graphics.setColor(Color.WHITE);
  					// fillOval takes the top-left corner, so the dot lies to the right of and
  					// below the pixel point.
  					graphics.fillOval(ptCrossCand.x, ptCrossCand.y, py1>>1, py1>>1);
  					
  					TComplex cpole = calibrator.rPole();
  					// The pole position is rounded to whole pixels to start the arrow.
  					Point pPole = new Point((int)Math.round(cpole.real), (int)Math.round(cpole.imag));
  					VBGraphics.drawArrow(graphics, pPole, ptCrossCand, Color.RED, py1);	// arrow from the pole to the star
  		
  					String sCand = getName();
  					py1 = Math.max((int)Math.round(57*factorDim), 8);
  					VBGraphics.drawString(graphics, sCand, ptCrossCand.x, ptCrossCand.y, Color.WHITE, null, -py1);
  				}
				}
    	}
		}
		return bChanged;
	}


	
	// members
	private TStarCatalogue catalog = null;	// catalogue record in which this catalogue star is found
	/**
	 * read sets each field together with its pars slot: RA and DEC in degrees, proper motions in
	 * rad/s, and magnitude in dB after conversion.
	 */
	protected TUnit
		uNameCat = null,
		uJYear = null,
		uRA = null,
		uDEC = null,
		// proper motion parameters
		uJYEAR_PM = null, uRA_PM = null, uDEC_PM = null,
		// visual magnitude
		uVM = null; 
	/**
	 * The initialisers copy the fields while they are still null, so this starts as eight empty
	 * slots, ordered like the parse states 0 to 7 in read.
	 */
	private TUnit pars[] = { uNameCat, uJYear, uRA, uDEC, uJYEAR_PM, uRA_PM, uDEC_PM, uVM };
}
