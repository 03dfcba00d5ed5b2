package TelleTo;

import ZendaLix.System.IO.TAnyEndianReader;
import ZendaLix.System.TSystem;
import ZendaLix.TDateTime;
import ZendaLix.VBException;
import ZendaLix.vizu.TPlotPanel;

import java.awt.Point;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Vector;

/**
 * This class represents list of the Stars in the catalog
 *
 */
public class TStarCatalogue extends ArrayList<TCatalogueStar> {
	public TStarCatalogue(File file) {
		super();
		
		// (1) File	is the catalog file: if it exists and accessible, read it; else, read web
		if (file != null && file.exists() && file.isFile() && file.canRead() && file.canWrite()) {
			// do nothing
		} else {
			String headFile = "Resources";
			String tailFile = TSystem.className(this)+".txt";		
			file = new File(TSystem.getHOME(null) + File.separator + "VBlibs" + File.separator + "Apps" + File.separator + "PinHoleCamera" + File.separator + headFile + File.separator + tailFile);
		}
		
		if (file != null && file.exists() && file.isFile() && file.canRead() && file.canWrite()) {		
			this.file = file;		
			load(this.file);
		} else {
			// A null file means the list came from the web.
			this.file = null;
			try {
				download();
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (VBException e) {
				e.printStackTrace();
			}			
		}
		
	}

	private void load(File file2) {
		VBException.stopHere();		
	}

	private static final long serialVersionUID = 2625622555907922852L;
	private String[] starNames = { "Polaris", "Dubhe" , "Merak", "Phad", "Megrez", "Mizar", "Alkaid", "Alioth" };
	private File file; 



	private void download() throws IOException, VBException {
		URL url = null;
		
		for (int i = 0; i<starNames.length; i++) {
			TSystem.println(TSystem.className(this)+".download(): reading '"+starNames[i]+"'...");
			TCatalogueStar star = null;
			try {
				star = download(starNames[i]);
			} catch (VBException e) {
				// A star that fails with VBException is only logged and skipped; an IOException
				// stops the loop and leaves the stars added so far.
				TSystem.println(TSystem.className(this)+".download(): VBException '"+e.getMessageShort() + "'");
			}
			if (star != null) {
				star.setCatalog(this);
				add(star);
				TSystem.println(TSystem.className(this)+".download(): added: "+star.toString());
			}     	
		}
		TSystem.println(TSystem.className(this)+".download():  Loaded "+size()+" TCatalogueStar(s)");
	}

	private TCatalogueStar download(String star) throws IOException, VBException {
		TCatalogueStar starPoint = null;
		
		// The environment variable TStarCatalogueURL may point the catalogue elsewhere.
		String address = System.getenv("TStarCatalogueURL");
		URL url = new URL(address == null || address.isEmpty() ? "http://www.alcyone.de/brightest_stars.html" : address);
		TAnyEndianReader r = new TAnyEndianReader(url.openStream());
		try {
		//open url for reading
		String s = null; 	//string as read
		int i = 0;			//# of line as read
		boolean log = false;//log read bytes ?
		// The whole page is fetched again for every star name; if a name matches on several lines,
		// the last successful read is kept.
		for (s = r.readLine(); s!= null; s = r.readLine(), i++) {
			if (log) {
				TSystem.println(String.format("%d) '%s'",i,s));
			}
			Vector<String> starNameV = getLineParts(s, ">", "<");
			for (int j=0; j<starNameV.size(); j++) {
				String starName = starNameV.get(j);
				// Matches only text that is exactly the name between '>' and '<', ignoring case.
				if (starName.toUpperCase().equals(star.toUpperCase())) {
					// the list is reused for the link references; clearing it below ends the scan of this line
					starNameV = getLineParts(s.substring(0, s.indexOf(starName)), "href=\"", "\">");
					URL starHttp = null;
											// Links are tried from the last one before the star
											// name back to the first, so the nearest preceding
											// href wins; the loop stops at the first that forms a
											// valid URL.
											for (int k=starNameV.size()-1; k>=0 && starHttp == null; k--) {
						try {
												// The link is taken relative to the catalogue's page.
												starHttp = new URL(url, starNameV.get(k));
						} catch (MalformedURLException e) {
							e.printStackTrace();
							starHttp = null;
						}
					}

					if (starHttp != null) {
						starPoint = new TCatalogueStar(star);
						try {
							starPoint.read( starHttp );
						} catch (VBException e) {
							starPoint = null;
							r.close();
							throw e;
						}
					}
					starNameV.clear();
				}
			}
		}		
		} catch (IOException e) {
			r.close();
			throw e;
		}
		r.close();
		return starPoint;
	}	
	

	/**
	 * Splits a text into parts separated by startMarker and endMarker
	 * @param text: Input line to split into parts
	 * @param startMarker: String starts any part of a list
	 * @param endMarker: String ends any part of a list
	 * @return List of all the parts
	 */
	public static Vector<String> getLineParts (String text, String startMarker, String endMarker) {
		Vector<String> partV = new Vector<String>();
		
		if (text != null && startMarker != null && endMarker != null) {
			int iStart = -1;
			int iEnd = - 1;
			// Search resumes after each end marker, so parts never overlap; a start marker with no
			// end marker after it yields nothing. E.g. "<b>x</b>" with ">" and "<" gives ["x"].
			for (iStart = text.indexOf(startMarker); iStart >= 0; ) {
				text = text.substring(iStart+startMarker.length());

				if (endMarker.length() > 0) {
					iEnd = text.indexOf(endMarker);
					if (iEnd >= 0) {
						partV.add(text.substring(0 , iEnd));
						text = text.substring(iEnd+endMarker.length());
					}
				} else {
					partV.add(text);
					break;
				}
				iStart = text.indexOf(startMarker);

			}
		}

		return partV;
	}

	public BufferedImage drawStarPositions(TCalibrator calibrator, BufferedImage bImage, TDateTime date, TPlotPanel panel) {
		if (bImage != null && calibrator != null) {
			Point pImage = new Point(-1,-1);
			for (int i=0; i<size();i++) {
				if (get(i) instanceof TCatalogueStar) {
					get(i).drawPosition(calibrator, bImage, date, pImage, null, true);
				}
			}
		}
		
		return bImage;
	}

}
