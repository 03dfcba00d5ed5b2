/*
 * Static helpers for Java2D and Swing, in three groups. Drawing primitives save the caller's
 * color, stroke or font and restore them after each call. Lookups walk a Swing container tree up
 * or down to find a JFrame, JTabbedPane or TPlotPanel. Image I/O reads and writes plain-text PPM
 * (P3), demosaics 16-bit little-endian raw sensor files, saves through ImageIO and takes
 * screenshots. The file-based methods share a pattern: a null file name opens a dialog, and a
 * non-null parent component gets the loaded image drawn stretched over its whole area.
 */
package ZendaLix.vizu;

import ZendaLix.System.IO.TFileChooser;
import ZendaLix.System.TSystem;
import ZendaLix.TAnyData;
import ZendaLix.TAnyType;
import ZendaLix.TComplex;
import ZendaLix.TDateTime;
import ZendaLix.TParameterBlock;
import ZendaLix.TUnit;
import ZendaLix.TanyEndianBufferedInputStream;
import ZendaLix.VBException;
import ZendaLix.sound.VBSound;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.Toolkit;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JRootPane;
import javax.swing.JTabbedPane;

/**
 * Has no fields, so every method works only on its arguments and the objects they reach.
 */
public class VBGraphics {

/**
 * (x, y) is the center of the oval, not its corner; for example center (10, 10) with width 6 and
 * height 4 fills the box at (7, 8) of size 6 x 4.
 */
public static void fillOvalCentered(Graphics2D g, float x, float y, float width, float height, Color fillColor)
{
	Color colorOld = g.getColor();
	g.setColor(fillColor);
	float[] a = {x - width / 2, y - height / 2, width, height};
	// a[0] and a[1] are the top-left corner of the bounding box, and all four values are rounded to
	// whole pixels.
	g.fillOval(Math.round(a[0]), Math.round(a[1]), Math.round(a[2]), Math.round(a[3]));
	// Restoring the color leaves the caller's Graphics state as it was before the call.
	g.setColor(colorOld);
}

/**
 * Centers only horizontally; y is passed on unchanged as the text baseline. With integer halving,
 * a text 41 pixels wide at x = 100 starts at x = 80.
 */
public static void drawStringCentered(Graphics gr, String text, int x, int y, Color color, Point lowerRightCornerOfText)
{
    //
    // stores the right most point in lowerRightCornerOfText after the string is written
    //
    try
    {
		FontMetrics fm = gr.getFontMetrics();
		int width = fm.stringWidth(text);
		// A NullPointerException from this block, for example from a null Graphics, is caught and
		// ignored, so the call returns silently.
		drawString(gr, text, x - width / 2, y, color, lowerRightCornerOfText);
    }
    catch (java.lang.NullPointerException e)
    {
    }
}

/**
 * y is the baseline of the text, not its top. The optional point is changed in place: text 50
 * pixels wide drawn at x = 20 leaves it at (70, y).
 */
public static void drawString(Graphics gr, String text, int x, int y, Color color, Point lowerRightCornerOfText)
{
    //
    //  stores the right most point in lowerRightCornerOfText after the string is written
    //
    Color colorBuff = gr.getColor();
    gr.setColor(color);
    gr.drawString(text, x, y);
    if(lowerRightCornerOfText != null)
    {
    	// The width is measured with the same font the text was just drawn with, so the point
    	// matches the drawn text.
    	lowerRightCornerOfText.x = x + gr.getFontMetrics().stringWidth(text);
    	lowerRightCornerOfText.y = y;
    }
    gr.setColor(colorBuff);
}

public static void drawString(Graphics gr, String str, int x, int y, Color col, Point rPos, int fontSize)
{
	//
	// stores the right most point in rPos after the string is written;
	// a negative fontSize draws the text mirrored vertically
	//

	Font fontold = gr.getFont();
	// The absolute value means -12 and 12 both select a 12-point TimesRoman font; the sign only
	// chooses mirroring.
	gr.setFont(new Font("TimesRoman", Font.PLAIN, Math.abs(fontSize)));
	if(fontSize < 0)
	{
		Graphics2D g = (Graphics2D) gr;

		AffineTransform at = g.getTransform();
		// The (1, -1) scale flips the y axis, so passing -y puts the baseline back on device row y
		// while the glyphs appear upside down. For example y = 50 is drawn at user -50, which is
		// device 50.
		g.transform(AffineTransform.getScaleInstance(1, -1));

		// In the mirrored case rPos.y receives -y, because the inner call stores the y it was
		// given.
		drawString(gr, str, x, -y, col, rPos);
		// Restoring the saved transform ends the mirroring before the font is restored below.
		g.setTransform(at);
	}
	else
	{
		drawString(gr, str, x, y, col, rPos);
	}
	gr.setFont(fontold);
}

/**
 * The start is marked by a 7 x 7 circle around from. The head is two fixed strokes ending 7 pixels
 * left of the tip and 3 above and below it; they are not rotated with the line.
 */
public static void drawArrow(Graphics gr, Point from, Point to, Color color)
{
	Color colorBuff = gr.getColor();
    gr.setColor(color);
	gr.drawOval(from.x - 3, from.y - 3, 7, 7);
    gr.drawLine(from.x, from.y, to.x, to.y); 
    gr.drawLine(to.x - 7, to.y - 3, to.x, to.y); 
    gr.drawLine(to.x - 7, to.y + 3, to.x, to.y);
    gr.setColor(colorBuff);
}

public static void drawArrow(Graphics gr, Point from, Point to)
{
	// Same arrow with black as the color.
	drawArrow(gr,from,to,Color.BLACK);
}

/**
 * Unlike the fixed-size version, the head is turned along the line and scaled by thickness:
 * half-width ur = 3t and length vr = 7t, so a thickness of 2 gives 6 and 14.
 */
public static void drawArrow(Graphics gr, Point from, Point to, Color color, float thickness)
{
	Graphics2D g2 = (Graphics2D) gr;
	float ur = 3.0f * thickness;
	float vr = 7.0f * thickness;
	Color colorBuff = g2.getColor();
	Stroke strokeBuff = g2.getStroke();
	g2.setColor(color);
	g2.setStroke(new BasicStroke(thickness));
	double y = (double) to.y - (double) from.y;
	double x = (double) to.x - (double) from.x;
	TComplex arrowUV = new TComplex(x,y);
	// al serves as the direction of the vector from from to to; sl and cl turn the head offsets
	// into that direction.
	double al = arrowUV.angle();
	double sl = Math.sin(al);
	double cl = Math.cos(al);
	int ur_i = Math.round(ur);
	int vr_i = Math.round(vr);
	// vr_i is the circle's diameter and ur_i its offset, so a thickness of 1 reproduces the fixed
	// version's (from - 3, 7 x 7) circle.
	g2.drawOval(from.x - ur_i, from.y - ur_i, vr_i, vr_i);
	g2.drawLine(from.x, from.y, to.x, to.y); 
	// Each head point is the tip moved back by vr along the line and sideways by ur. For a line
	// along +x (sl = 0, cl = 1) the points are (to.x - vr, to.y - ur) and (to.x - vr, to.y + ur).
	g2.drawLine((int) Math.round(to.x - vr * cl + ur * sl), (int) Math.round(to.y - vr * sl - ur * cl), to.x, to.y);
	g2.drawLine((int) Math.round(to.x - vr * cl - ur * sl), (int) Math.round(to.y - vr * sl + ur * cl), to.x, to.y);
	// Both color and stroke are restored, so later drawing by the caller keeps its own line width.
	g2.setColor(colorBuff);
	g2.setStroke(strokeBuff);
}

/**
 * Walks up the parent chain from owner, owner included, and returns the first JFrame. It returns
 * null when owner is not a Component or has no JFrame ancestor.
 */
public static JFrame getFrame(Object owner)
{
	JFrame ownerFrame = null;
	if(owner instanceof Component)
	{
		Component object  = (Component) owner;
		while(object != null)
		{
			if(object instanceof JFrame)
			{
				ownerFrame = (JFrame) (object);
				break;
			}
			object = object.getParent();
		}
	} 
	return ownerFrame;
}

public static Vector<TPlotPanel> getPlotPanels(JFrame aFrame, Vector<TPlotPanel> aRetVal)
{
	// A vector passed in is reused and cleared first; a null argument gets a fresh one.
	if(aRetVal == null)
	{
		aRetVal = new Vector<TPlotPanel>();
	}
	aRetVal.clear();
	//
	int nTabs, nTP;
	//
	Component components[] = aFrame.getContentPane().getComponents();
	for(Component c : components)
	{
		if(c instanceof JTabbedPane)
		{
			JTabbedPane tabbedPane = (JTabbedPane) c;	 
			nTabs = tabbedPane.getTabCount();
			for(nTP = 0; nTP < nTabs; nTP++)
			{
				// the tabs are not inspected yet
			}
		}
	}
	return aRetVal;
}

/**
 * Scans only the direct children of the tabbed pane and returns the first TPlotPanel. It returns
 * null for a null pane or when none is found.
 */
public static TPlotPanel getPlotPanel(JTabbedPane aTabbedPane)
{
	TPlotPanel aRetVal = null;
	//
	if(aTabbedPane != null)
	{
		Component coms[] = aTabbedPane.getComponents();
		for(Component c : coms)
		{
			if (c instanceof TPlotPanel) {
				aRetVal = (TPlotPanel) c;
				break;
			}
		}
	}
	return aRetVal;
}

/**
 * A JFrame owner is searched through the direct children of its content pane, and there required
 * is not checked. A JTabbedPane owner is searched tab by tab, and a non-null required also demands
 * equal data.
 */
public static TPlotPanel getPlotPanel(Object aOwner, TAnyData required)
{
	TPlotPanel aRetVal = null;
	//
	if(aOwner instanceof JFrame)
	{
		JFrame aFrame = (JFrame) (aOwner);
		Component components[] = aFrame.getContentPane().getComponents();
		for(Component c : components)
		{
			if (c instanceof TPlotPanel)
			{
				aRetVal = (TPlotPanel) c;
				break;
			}
		}
	}
	else if (aOwner instanceof JTabbedPane)
	{
		JTabbedPane tabbedPane = (JTabbedPane) aOwner;	 
		int nTabs = tabbedPane.getTabCount();
		for(int nTP = 0; nTP < nTabs; nTP++)
		{
			Component c = tabbedPane.getComponentAt(nTP);
			if (c instanceof TPlotPanel)
			{
				aRetVal = (TPlotPanel) c;
				if (required == null)
				{
					break;
				}
				else
				{
					final TAnyData foundData = aRetVal.getAnyData();
					if (required.equals(foundData))
					{
						break;
					}
					else
					{
						// Resetting to null on a mismatch makes a loop that ends without a match
						// return null, not the last panel it looked at.
						aRetVal = null;
					}
				}
			}
		}
	}
	else
	{
		// Any other owner, null included, reaches VBException.stopHere and the method returns
		// null.
		VBException.stopHere();
	}
	return aRetVal;
}

public static Vector<JTabbedPane> getJTabbedPanes(JFrame aFrame)
{
	Vector<JTabbedPane> aRetVal = new Vector<JTabbedPane>();
	//
	int nTabs, nTP;
	Component c = null;
	//
	Component components[] = aFrame.getComponents();
	for(Component c0 : components)
	{
		if (c0 instanceof JTabbedPane)
		{
			JTabbedPane tabbedPane = (JTabbedPane)c0;	 
			nTabs = tabbedPane.getTabCount();
			for(nTP = 0; nTP < nTabs; nTP++)
			{
				// the tabs are not inspected yet
			}
		}
	}
	//
	components = aFrame.getContentPane().getComponents();
	for(Component c0 : components)
	{
		if (c0 instanceof JTabbedPane)
		{
			JTabbedPane tabbedPane = (JTabbedPane)c0;	 
			nTabs = tabbedPane.getTabCount();
			for(nTP = 0; nTP < nTabs; nTP++)
			{
				// the tabs are not inspected yet
			}
		}
	}
	return aRetVal;
}

/**
 * Looks first among the frame's direct children, then among the content pane's children, and
 * returns the first JTabbedPane or null.
 */
public static JTabbedPane getJTabbedPane(JFrame aFrame)
{
	JTabbedPane aRetVal = null;
	//
	Component components[] = aFrame.getComponents();
	for(Component c0 : components)
	{
		if (c0 instanceof JTabbedPane)
		{
			aRetVal = (JTabbedPane)c0;	 
			return aRetVal;
		}
	}
	//
	components = aFrame.getContentPane().getComponents();
	for(Component c0 : components)
	{
		if (c0 instanceof JTabbedPane)
		{
			aRetVal = (JTabbedPane) c0;	 
			return aRetVal;
		}
	}
	return aRetVal;
}

/**
 * Searches upward first, so the nearest enclosing JTabbedPane wins, owner itself included. A
 * JFrame with no such ancestor is then searched downward.
 */
public static JTabbedPane getJTabbedPane(Object owner)
{
	//
	// Trying to find the JTabbedPane that owns "owner", known as a Component
	//
	JTabbedPane jTabbedPane = null;
	if(owner instanceof Component)
	{
		Component object  = (Component) owner;
		while(object != null)
		{
			if(object instanceof JTabbedPane)
			{
				jTabbedPane = (JTabbedPane) object;
				break;
			}
			object = object.getParent();
		}
		// object is null only when the upward walk found nothing, because a match leaves the loop
		// through break with object still set.
		if(object == null)
		{
			if(owner instanceof JFrame)
			{
				final Container innerConatiner = ((JFrame) (owner)).getContentPane();
				for(Component c0 : ((JFrame) (owner)).getComponents())
				{
					object = c0;
					if(object instanceof JTabbedPane)
					{
						jTabbedPane = (JTabbedPane) object;
						break;
					}
				}
				if(jTabbedPane == null)
				{
					for(Component c0 : innerConatiner.getComponents())
					{
						object = c0;
						if(object instanceof JTabbedPane)
						{
							jTabbedPane = (JTabbedPane) object;
							break;
						}
					}
				}
			}
		}
	}
	return jTabbedPane;
}



/**
 * Only a TWindow yields a container; every other owner, null included, gives null.
 */
public static TWindowContainer getWindowContainer(Object owner)
{
	//
	// Only a TWindow yields its owner container
	//
	TWindowContainer retVal = null;
	Component object = null;
	if(owner instanceof TWindow)
	{
		retVal = ((TWindow) owner).getOwnerContainer();
	}
	else if(owner instanceof Component)
	{
	}
	return retVal;
}

/**
 * Renders the component into an ARGB image of its current size and writes that image as plain-text
 * PPM. The component must have a positive width and height for the BufferedImage to be created.
 */
public static File writePPM(Component c, String fileName, boolean alwaysOverwrite, String info)
{
	File aRetVal = null;
	File file2write = null;
	// A null file name opens a save dialog; cancelling it returns null without writing anything.
	if(fileName == null)
	{
		file2write = TDialog.selectFileDialog("Select file", "./", null, false, JFileChooser.SAVE_DIALOG);
		if(file2write == null)
		{
			return aRetVal;
		}
	}
	else
	{
		file2write = new File(fileName);
	}
	// The prompt appears only when the file exists and alwaysOverwrite is true; a CANCEL answer
	// aborts with null. Every other case writes the file.
	if(file2write.exists() && alwaysOverwrite)
	{
		if(TDialog.showMessage("\n File '" + file2write.getAbsolutePath() + "' exists. \n" + "\tOverwrite? \n")
				== TDialog.ANSWER.CANCEL)
		{
			return aRetVal;
		}
	}
	//
	int w, h, x, y, i, r, g, b;
	x = c.getWidth();
	y = c.getHeight();
	java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(x, y, BufferedImage.TYPE_INT_ARGB);
	// A TPlotPanel is painted through paintComponent alone, a TWindow through paintComponents (its
	// children), and any other component through paintAll.
	if(c instanceof TPlotPanel)
	{
		((TPlotPanel) (c)).paintComponent(img.getGraphics());
	}
	else if(c instanceof TWindow)
	{
		((TWindow) (c)).paintComponents(img.getGraphics());
	}
	else
	{
		c.paintAll(img.getGraphics());
	}
	TSystem.sleep(113);
	BufferedWriter out = null;
	try
	{
		File aFile = file2write;
		out = new BufferedWriter(new FileWriter(aFile));
		// The header is the P3 magic, a comment line with the optional info, then "width height"
		// and a maximum sample value of 255.
		out.write("P3\n" + "# Created by VBGraphics.writePPM"
				+ (info == null ? "" : "   " + info) + "\n");
		w = x;
		h = y;
		out.write(String.format("%d %d\n255\n", w, h));
		// countInLine is not reset per row, so line breaks come after every 8 pixels counted
		// across row ends, not at image rows.
		int countInLine = 0;
		for(y = 0; y < h; y++)
		{
			x = 0;
			while(x < w)
			{
				if(countInLine >= 8)
				{
					countInLine = 0;
					out.write("\n");
				}
				i = img.getRGB(x, y);
				// Masking drops alpha and keeps 8-bit channels; 0xFF102030 is written as "016 032
				// 048 ".
				r = (i >> 16) & 0xFF;
				g = (i >> 8) & 0xFF;
				b = (i >> 0) & 0xFF;
				out.write(String.format("%03d %03d %03d ", r, g, b));
				x++;
				countInLine++;
			}
		}
		out.close();
		// The file is returned only after a successful close; on an IOException the error is
		// printed and null is returned.
		aRetVal = file2write;
	}
	catch (IOException e)
	{
		e.printStackTrace();
		if(out != null)
		{
			try
			{
				out.close();
			}
			catch(IOException e1)
			{
				e1.printStackTrace();
			}
		}
	}
	return aRetVal;
}

/**
 * Same PPM output as the Component overload, taken directly from an existing image, with no
 * painting step.
 */
public static File writePPM(BufferedImage img, String fileName, boolean alwaysOverwrite, String info)
{
	File aRetVal = null;
	File file2write = null;
	if(fileName == null)
	{
		file2write = TDialog.selectFileDialog("Select file", "./", null, false, JFileChooser.SAVE_DIALOG);
		if(file2write == null)
		{
			return aRetVal;
		}
	}
	else
	{
		file2write = new File(fileName);
	}
	if(file2write.exists() && alwaysOverwrite)
	{
		if(TDialog.showMessage("\n File '" + file2write.getAbsolutePath() + "' exists. \n" + "\tOverwrite? \n")
				== TDialog.ANSWER.CANCEL)
		{
			return aRetVal;
		}
	}
	//
	int w, h, x, y, i, r, g, b;
	x = img.getWidth();
	y = img.getHeight();
	BufferedWriter out = null;
	try
	{
		File aFile = file2write;
		out = new BufferedWriter(new FileWriter(aFile));
		out.write("P3\n" + "# Created by VBGraphics.writePPM"
				+ (info == null ? "" : "   " + info) + "\n");
		w = x;
		h = y;
		out.write(String.format("%d %d\n255\n", w, h));
		int countInLine = 0;
		for(y = 0; y < h; y++)
		{
			x = 0;
			while(x < w)
			{
				if(countInLine >= 8)
				{
					countInLine = 0;
					out.write("\n");
				}
				i = img.getRGB(x, y);
				r = (i >> 16) & 0xFF;
				g = (i >> 8) & 0xFF;
				b = (i >> 0) & 0xFF;
				out.write(String.format("%03d %03d %03d ", r, g, b));
				x++;
				countInLine++;
			}
		}
		out.close();
		aRetVal = file2write;
	}
	catch (IOException e)
	{
		e.printStackTrace();
		if(out != null)
		{
			try
			{
				out.close();
			}
			catch(IOException e1)
			{
				e1.printStackTrace();
			}
		}
	}
	return aRetVal;
}

/**
 * Returns pairs of [name, image file name], six entries in a fixed order.
 */
public static Vector<String[]>  getAvailableIcons()
{
	Vector<String[]> aRetVal = new Vector<String[]>();
	//
	String[] s = null;
	s = new String[2];
	s[0] = "Open";
	s[1] = "FileOpenIcon.jpg";
	aRetVal.add(s);
	s = new String[2];
	s[0] = "Save";
	s[1] = "FileSaveIcon.jpg";
	aRetVal.add(s);
	s = new String[2];
	s[0] = "Brush";
	s[1] = "BrushIcon.jpg";
	aRetVal.add(s);
	s = new String[2];
	s[0] = "Clean";
	s[1] = "CleanIcon.jpg";
	aRetVal.add(s);
	s = new String[2];
	s[0] = "TrafficLight1";
	s[1] = "TrafficLight1Icon.jpg";
	aRetVal.add(s);
	s = new String[2];
	s[0] = "FilmCamera";
	s[1] = "FilmCamera.jpg";
	aRetVal.add(s);
	return aRetVal;
}

/**
 * The first entry is always present: the first existing directory among ../Resources/Images and
 * ../../Resources/Images, otherwise ./, all relative to the working directory.
 */
public static Vector<String> getAvailableImagePaths(String applicationName)
{
	Vector<String> aRetVal = new Vector<String>();
	//
	File dir = null;
	dir = new File("../Resources/Images");
	if(!(dir.exists() && dir.isDirectory()))
	{
		dir = new File("../../Resources/Images");
		if(!(dir.exists() && dir.isDirectory()))
		{
			dir = new File("./");
		}
	}
	aRetVal.add(dir.getAbsolutePath());
	// For applicationName "Foo" this checks ./Foo.app/Contents/Resources, and adds it only if it
	// exists.
	dir = new File("./"+applicationName+".app/Contents/Resources");
	if(dir.exists() && dir.isDirectory())
	{
		aRetVal.add(dir.getAbsolutePath());
	}
	return aRetVal;
}

/**
 * Parses plain-text PPM. It returns null on a cancelled dialog, an empty file, or a first line
 * that does not start with P3.
 */
public static BufferedImage readPPM(String fileName, Component parent)
{
	BufferedImage aRetVal = null;
	File file2read = null;
	if(fileName == null)
	{
		file2read = TDialog.selectFileDialog("Select file", "./", null, false, JFileChooser.OPEN_DIALOG);
		if(file2read == null)
		{
			return aRetVal;
		}
	}
	else
	{
		file2read = new File(fileName);
	}
	BufferedReader in = null;
	try
	{
		String line = null;
		DataInputStream input = new DataInputStream(new FileInputStream(file2read));
		in = new BufferedReader(new InputStreamReader(input));
		line = in.readLine();
		if(line == null)
		{
			try
			{
				in.close();
			}
			catch(IOException e)
			{
				e.printStackTrace();
			}
			return aRetVal;
		}
		line = line.trim();
		if(!line.startsWith("P3"))
		{
			try
			{
				in.close();
			}
			catch(IOException e)
			{
				e.printStackTrace();
			}
			return aRetVal;
		}
		line = in.readLine().trim();
		// Comment lines after the magic are skipped until the dimension line.
		while(line.startsWith("#"))
		{
			line = in.readLine().trim();
		}
		if(line == null)
		{
			try
			{
				in.close();
			}
			catch(IOException e)
			{
				e.printStackTrace();
			}
			return aRetVal;
		}
		int columns = 0;
		int rows = 0;
		int r = 0,g = 0,b = 0;
		int i,j;
		// The dimension line must be "width height" split at the first space; "640 480" gives w
		// "640" and h "480".
		String w = line.substring(0, line.indexOf(" ")),  h = line.substring(line.indexOf(" ")).trim();
		int c0 = Integer.valueOf(w).intValue();
		line = in.readLine().trim();
		// A maximum value other than 255 reaches stopHere, and parsing then goes on without
		// rescaling.
		if(Integer.valueOf(line).intValue() != 255)
		{
			VBException.stopHere("Unimplemented yet.", true);
		}
		int r0 = Integer.valueOf(h).intValue();
		// The product is taken as a long so a large width times height cannot overflow int.
		long nP = (long) c0 * r0;
		long count = 0;
		aRetVal = new java.awt.image.BufferedImage(c0, r0, java.awt.image.BufferedImage.TYPE_INT_ARGB);
		// Reading stops at end of file or at the first blank line.
		while ((line = in.readLine()) != null)
		{
			line = line.trim();
			if(line.length() == 0)
			{
				break;
			}
			// a line may hold several pixels, each given as "r g b"
			while (line.length() > 0)
			{
				// Each pass takes three tokens r, g and b; a token with no following space is the
				// last one on the line.
				for(i = 0; i < 3; i++)
				{
					j = line.indexOf(" ");
					switch(i)
					{
						case 0:
							if(j < 0)
							{
								r = Integer.valueOf(line).intValue();
							}
							else
							{
								r = Integer.valueOf(line.substring(0, j)).intValue();
								line = line.substring(j).trim();
							}
							break;
						case 1:
							if(j < 0)
							{
								g = Integer.valueOf(line).intValue();
							}
							else
							{
								g = Integer.valueOf(line.substring(0, j)).intValue();
								line = line.substring(j).trim();
							}
							break;
						case 2:
							if(j < 0)
							{
								b = Integer.valueOf(line).intValue();
								line = "";
							}
							else
							{
								b = Integer.valueOf(line.substring(0, j)).intValue();
								line = line.substring(j).trim();
							}
							break;
						default:
							VBException.stopHere("Unimplemented yet.", true);
					}
				}
				// b is reused to hold the packed opaque ARGB pixel: r = 16, g = 32, b = 48 gives
				// 0xFF102030.
				b = 0xFF000000 + (r << 16) + (g << 8) + b;
				aRetVal.setRGB(columns, rows, b);
				count++;
				// More pixels than width times height reach stopHere.
				if(count > nP)
				{
					VBException.stopHere("Cycling...", true);
				}
				columns++;
				// The column wraps at the image width, which moves the pixel to the next row.
				if (columns >= c0)
				{
					rows++;
					columns = 0;
				}
			}
		}
		if(in != null)
		{
			try
			{
				in.close();
			}
			catch(IOException e)
			{
				e.printStackTrace();
			}
		}
		// A pixel count that differs from width times height is reported through stopHere after
		// the stream is closed.
		if(nP != count)
		{
			VBException.stopHere("Unimplemented: nP != count :" + nP + " != " + count,true);
		}
	}
	catch (Exception e)
	{
		e.printStackTrace();
		if(in != null)
		{
			try
			{
				in.close();
			}
			catch(IOException e1)
			{
				e1.printStackTrace();
			}
		}
	}
	
	if(parent != null)
	{
		if(aRetVal != null)
		{
			// The image is drawn scaled to the parent's full width and height.
			parent.getGraphics().drawImage(aRetVal, 0, 0, parent.getWidth(), parent.getHeight(), null);
		}
	}
	return aRetVal;
}

/**
 * Treats the file as 16-bit samples from an RGGB mosaic, demosaics each interior pixel from its 3
 * x 3 neighborhood, and fills an ARGB image on a worker thread while reporting progress.
 */
public static BufferedImage readRawImage(final File rawFile, Component parent)
{
	BufferedImage aRetVal = null;
	//
	final long excepted = rawFile.length() / 2;
	//
	final TParameterBlock rawPB = new TParameterBlock();
	//
	boolean known = true;
	// A recognized sample count selects a fixed width; for example 307200 gives Nx 640, so Ny =
	// 307200 / 640 = 480.
	if(excepted == 5038848)
	{
		rawPB.add(new TUnit("Nx pixels", 2592, TUnit.Unit.NONE));
	}
	else if(excepted == 3145728)
	{
		rawPB.add(new TUnit("Nx pixels", 2048, TUnit.Unit.NONE));
	}
	else if(excepted == 2073600)
	{
		rawPB.add(new TUnit("Nx pixels", 1920, TUnit.Unit.NONE));
	}
	else if(excepted == 921600)
	{
		rawPB.add(new TUnit("Nx pixels", 1280, TUnit.Unit.NONE));
	}
	else if(excepted == 307200)
	{
		rawPB.add(new TUnit("Nx pixels", 640, TUnit.Unit.NONE));
	}
	else
	{
		// An unrecognized count uses the floor of its square root as width, so 1000000 gives 1000
		// x 1000, and the user is asked to confirm the size.
		rawPB.add(new TUnit("Nx pixels", (int) (java.lang.Math.sqrt(excepted)), TUnit.Unit.NONE));
		known = false;
	}
	rawPB.add(new TUnit("Ny pixels", (int) (excepted / rawPB.get(0).getValueInt()), TUnit.Unit.NONE));

	// Validates the size dialog. inValidIndex returns -1 when Nx * Ny equals the sample count and
	// 0 otherwise; checkParameter recomputes the other dimension from a positive INT entry.
	class IRawImage implements IcheckParameterBlock
	{
		@Override
		public int inValidIndex(TParameterBlock pbOld, TParameterBlock pbNew)
		{
			if((long) pbNew.get(0).getValueInt() * pbNew.get(1).getValueInt() == excepted)
			{
				return -1;
			}
			else
			{
				return 0;
			}
		}

		@Override
		public boolean checkParameter(int index, TUnit newTU, TParameterBlock pbOld, TParameterBlock pbNew)
		{
			if(newTU.getType() == TAnyType.DataType.INT && newTU.getValueInt() > 0)
			{
				// (index + 1) % 2 selects the other of the two parameters: editing 0 sets 1, and
				// editing 1 sets 0.
				pbNew.get((index + 1) % 2).setValue((int) (excepted / newTU.getValueInt()));
				return false;
			}
			else
			{
				return true;
			}
		}
	}
	// The dialog is shown only for an unrecognized size; when it returns false nothing is read and
	// null is returned.
	if(known || TEditParameterBlockDialog.editParameterBlock("Pixels in raw image file", rawPB, new IRawImage()))
	{
		///////////////////////////////////////////////
		TWindow owner = null;
		String title = null;
		Component tmp = parent;
		// The nearest TWindow ancestor shows the progress, and its title is saved here to be
		// restored at the end.
		while(tmp != null)
		{
			if(tmp instanceof TWindow)
			{
				owner = (TWindow) tmp;
				title = owner.getTitle();
				break;
			}
			tmp = tmp.getParent();
		}
		if(owner != null)
		{
			owner.setProgressBar(true);
			owner.setProgressBarValue(0, null);
			owner.repaint();
		}
		//
		///////////////////////////////////////////////
		final TWindow aProgressBarWindow = owner;
		try
		{
			final int nX = rawPB.get(0).getValueInt();
			final int nY = rawPB.get(1).getValueInt();
			// The output is one pixel smaller than the sensor in each direction.
			aRetVal = new BufferedImage(nX - 1, nY - 1, java.awt.image.BufferedImage.TYPE_INT_ARGB);
			///////////////////////////////////////////////
			final BufferedImage aRetVal_final = aRetVal;
			final TanyEndianBufferedInputStream in = new TanyEndianBufferedInputStream(rawFile.getAbsolutePath(), 2);
			// Samples are read as little-endian 16-bit values.
			in.setLittleEndian(true);
			// pos holds byte offsets into three consecutive sensor rows, each starting 2 bytes
			// before its row. For nX = 640 they are -2, 1278 and 2558, and they advance to 0, 1280
			// and 2560 at the first line start.
			final long[] pos = {-2, 2L*(nX - 1), 2L*(2L*nX - 1)};
			// Row c of the 3 x 3 window goes into a[c], three samples for columns x - 1 to x + 1.
			final int[][] a = {{0, 0, 0}, {0, 0, 0}, {0, 0, 0}};
			// One-element arrays serve as mutable holders because the anonymous Runnable can only
			// capture effectively final locals.
			final int[] v = {0};
			final byte[] rgb = {0, 0, 0};
			Runnable r = new Runnable()
			{
				@Override
				public void run()
				{
					// Only interior pixels, y from 1 to nY - 2 and x from 1 to nX - 2, are
					// computed, so the 3 x 3 window stays inside the sensor.
					for(int y = 1; y < nY - 1; y++)
					{
						//
						// dummy read at the line starts:
						//
						for(int c = 0; c < 3; c++)
						{
							// Together with the per-pixel and end-of-row steps, each offset
							// advances 2 + 2(nX - 2) + 2 = 2nX bytes per row, exactly one sensor
							// row.
							pos[c] += 2;
						}
						for(int x = 1; x < nX - 1; x++)
						{
							//
							// assuming top left RGGB coming from camera
							//
							// to interpolate all 3 color planes
							// one pixel from each of the RGB planes scattered
							// along the sensor is needed at once:
							//
							for(int c = 0; c < 3; c++)
							{
								in.seek(pos[c]);
								try
								{
									in.readShort(a[c], 0, 3);
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
							// The parity of (x, y) decides which color lies at the window center.
							// The shifts divide the sums by 2 or 4, so 100 and 104 average to 102,
							// and the byte cast keeps only the low 8 bits.
							if(y % 2 == 1 && x % 2 == 1)
							{
								// a[1][1] must be blue:
								rgb[0] = (byte) (a[1][1] >> 0); // avg: (4*[1][1] / 4)
								rgb[1] = (byte) ((a[1][0] + a[1][2]) >> 1); // avg: (2*[1][0] + 2*[1][2]) / 4
								rgb[2] = (byte) ((a[0][0] + a[0][2] + a[2][0] + a[2][2]) >> 2); // avg: (1*[0][0] + 1*[0][2] + 1*[2][0] + 1*[2][2]) / 4
							}
							else if(y % 2 == 1 && x % 2 == 0)
							{
								// a[1][1] must be green:
								rgb[0] = (byte) ((a[1][0] + a[1][2]) >> 1); // avg: (2*[1][0] + 2*[1][2]) / 4
								rgb[1] = (byte) (a[1][1] >> 0); // avg: (4*[1][1] / 4)
								rgb[2] = (byte) ((a[0][1] + a[2][1]) >> 1); // avg: (2*[0][1] + 2*[2][1]) / 4
							}
							else if(y % 2 == 0 && x % 2 == 1)
							{
								// a[1][1] must be green:
								rgb[0] = (byte) ((a[0][1] + a[2][1]) >> 1); // avg: (2*[0][1] + 2*[2][1]) / 4
								rgb[1] = (byte) (a[1][1] >> 0); // avg: (4*[1][1] / 4)
								rgb[2] = (byte) ((a[1][0] + a[1][2]) >> 1);	// avg: (2*[1][0] + 2*[1][2]) / 4
							}
							else
							{
								// a[1][1] must be red:
								rgb[0] = (byte) ((a[0][0] + a[0][2] + a[2][0] + a[2][2]) >> 2); // avg: (1*[0][0] + 1*[0][2] + 1*[2][0] + 1*[2][2]) / 4
								rgb[1] = (byte) ((a[0][1] + a[1][0] + a[1][2] + a[2][1]) >> 2); // (1*[0][1] + 1*[1][0] + 1*[1][2] + 1*[2][1]) / 4
								rgb[2] = (byte) (a[1][1] >> 0); // (4*[1][1] / 4)
							}
							// rgb[2] goes to the red bits and rgb[0] to the blue bits; & 0xFF
							// undoes the sign extension of each byte.
							v[0] = 0xFF000000 + ((rgb[2] & 0xFF) << 16) + ((rgb[1] & 0xFF) << 8) + (rgb[0] & 0xFF);
							for(int c = 0; c < 3; c++)
							{
								pos[c] += 2;
							}
							aRetVal_final.setRGB(x - 1, y - 1, v[0]);
						}
						for(int c = 0; c < 3; c++)
						{
							pos[c] += 2;
						}
						if( aProgressBarWindow != null)
						{
							// Progress is y / (nY - 2) * 100, which reaches 100 on the last
							// computed row.
							double percent = 100.0 * y / (nY - 2);
							aProgressBarWindow.setProgressBarValue(percent, null);
							aProgressBarWindow.setTitle(String.format("%d%% done.", Math.round(percent)));
						}
					}
				}
			};
			Thread thread = new Thread(r);
			thread.start();
			try
			{
				// join blocks the caller until the whole image is done, so the method still
				// returns a finished image.
				thread.join();
			}
			catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			in.close();
		}
		catch(FileNotFoundException e2)
		{
			e2.printStackTrace();
		}
		catch(IOException e)
		{
			e.printStackTrace();
		}
		///////////////////////////////////////////////
		if(owner != null)
		{
			owner.setProgressBar(false);
			owner.setTitle(title);
		}
		//
		///////////////////////////////////////////////
	}
	if(parent != null)
	{
		if(aRetVal != null)
		{
			parent.getGraphics().drawImage(aRetVal, 0, 0, parent.getWidth(), parent.getHeight(), null);
		}
	}
	return aRetVal;
}

/**
 * Only a JPopupMenu is searched, through its direct JMenuItem children, by exact text match. Any
 * other component reaches stopHere and gets null.
 */
public static JMenuItem getMenuItem(Component comp, String text)
{
	JMenuItem aRetVal = null;
	if(comp instanceof JPopupMenu)
	{
		JPopupMenu pm = (JPopupMenu) comp;
		for(int i = 0; i < pm.getComponentCount(); i++)
		{
			if(pm.getComponent(i) instanceof JMenuItem)
			{
				JMenuItem menuItem = (JMenuItem) pm.getComponent(i);
				String iText = menuItem.getText();
				if(iText.equals(text))
				{
					aRetVal = menuItem;
					break;
				}
				else
				{
					aRetVal = null;
				}
			}
		}
	}
	else
	{
		VBException.stopHere("Unimplemented yet.", true);
	}
	return aRetVal;
}

public static Image setIcon(JFrame aFrame, URL imageUrl, boolean importantForApplicationMenu)
{
	Image aRetVal = null;
	if(imageUrl != null)
	{
		// The image is returned even when no frame is given; the frame icon is set only for a
		// non-null frame.
		aRetVal = Toolkit.getDefaultToolkit().getImage(imageUrl);
		if(aRetVal != null && aFrame != null)
		{
			aFrame.setIconImage(aRetVal);
		}
	}
	return aRetVal;
}

@Deprecated
public static void setIcon(JFrame aFrame, Class<?> aClass, String RessourcePath, boolean importantForApplicationMenu)
{
	// The path is resolved through Class.getResource relative to aClass; a missing resource leaves
	// the icon unchanged.
	URL imageUrl = aClass.getResource(RessourcePath);
	if(imageUrl != null)
	{
		VBGraphics.setIcon(aFrame, imageUrl, importantForApplicationMenu);
	}
}

public static void saveImageAs(BufferedImage img, String extension, File file, boolean... flipv)
{
	if(extension == null)
	{
		// Without an explicit extension the format comes from the text after the last dot of the
		// file name, or is PNG when there is no file.
		extension = file == null ? "png" : file.getName().substring(file.getName().lastIndexOf(".") + 1);
	}
	extension = extension.toLowerCase();
	//
	TDateTime dt = new TDateTime(false);
	File targetFile = null;
	if (file != null)
	{
		targetFile = file;
	}
	else
	{
		// With no file, the image goes to the user's home directory under a TDateTime string with
		// colons removed and spaces replaced by underscores.
		targetFile = new File(System.getProperty("user.home") +
				java.io.File.separator + dt.toString().replaceAll(":", "").replaceAll(" ", "_") +
				"." + extension);
	}
	if (img != null)
	{
		if(flipv.length > 0 && flipv[0])
		{
			System.out.print("VBGraphics.saveImageAs: flipping vertically " + extension + " file '" + targetFile.getAbsolutePath() + "'...   ");
			// Flipping changes the caller's image in place, so it stays flipped after the save.
			VBGraphics.flipVert(img);
		}
		System.out.print("VBGraphics.saveImageAs: writing " + extension + " file '" + targetFile.getAbsolutePath() + "'...   ");
		boolean wasSaved = false;
		try
		{
			// ImageIO.write returns false when no writer exists for the format, which prints
			// "failed ." without an exception.
			wasSaved = ImageIO.write(img, extension, targetFile);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			targetFile = null;
			wasSaved = false;
		}
		TSystem.println(wasSaved ? "written." : "failed .");
	}
}

/**
 * Swaps each row y of the top half with row h - 1 - y in place; with h = 5 rows 0 and 4 swap, 1
 * and 3 swap, and row 2 stays.
 */
public static void flipVert(BufferedImage im)
{
	final int w = im.getWidth();
	final int h = im.getHeight();
	final int hi = h - 1;
	final int h2 = h >> 1;
	int a;
	for(int x=0; x < w; x++)
	{
		for(int y=0; y < h2; y++)
		{
			a = im.getRGB(x, y);
			im.setRGB(x, y, im.getRGB(x, hi - y));
			im.setRGB(x, hi - y, a);
		}
	}
}

/**
 * Maps a point in display coordinates, inside the rectangle where the image is drawn scaled, to an
 * image pixel and returns "[x, y]=0x" plus its ARGB value in hex. Outside the rectangle or for
 * null inputs it returns "?"; ip receives the pixel position.
 */
public static String getRGB(BufferedImage img, Point p, Point ip, Rectangle edge, boolean flipVert)
{
	String aRetVal = "?";
	if(img != null && p != null && edge != null)
	{
		if(ip == null)
		{
			ip = new Point(p);
		}
		ip.x = p.x - edge.x;
		ip.y = p.y - edge.y;
		if(ip.x >= 0 && ip.x < edge.width && ip.y >= 0 && ip.y < edge.height)
		{
			final int currentWidth = img.getWidth();
			final int currentHeight = img.getHeight();
			double fx = (double) currentWidth / edge.width;
			if(fx <= 0 || Double.isInfinite(fx))
			{
				fx = 1;
			}
			// The scale is image size over display size; an edge width of 200 over a 400-pixel
			// image gives fx 2, so display offset 50 maps to pixel 100.
			ip.x = (int) Math.floor(ip.x * fx);
			double fy = (double) currentHeight / edge.height;
			if(fy <= 0 || Double.isInfinite(fy))
			{
				fy = 1;
			}
			if(flipVert)
			{
				ip.y = (int) Math.floor(ip.y * fy);
			}
			else
			{
				// Without flipVert, y is counted from the bottom: with edge.height 100, display
				// row 0 maps to (99 * fy).
				ip.y = (int) Math.floor((edge.height - 1 - ip.y) * fy);
			}
			if(ip.x >= 0 && ip.x < currentWidth && ip.y >= 0 && ip.y < currentHeight)
			{
				final int i = img.getRGB(ip.x, ip.y);
				// %H prints the Integer's hashCode, which for Integer is its value, so the ARGB
				// value appears in upper-case hex.
				aRetVal = String.format("[%d, %d]=0x%H", (int) ip.x, (int) ip.y, i);
			}
		}
	}
	return aRetVal;
}

/**
 * dest is reused only when its size and type match src; otherwise a new image is made, so callers
 * must use the return value.
 */
public static BufferedImage clone(BufferedImage src, BufferedImage dest)
{
	if(dest == null || dest.getWidth() != src.getWidth() || dest.getHeight() != src.getHeight() || dest.getType() != src.getType())
	{
		dest = new BufferedImage(src.getWidth(), src.getHeight(), src.getType());
	}
	// Pixels are copied as one int ARGB array through getRGB and setRGB.
	dest.setRGB(0, 0, dest.getWidth(), dest.getHeight(), src.getRGB(0, 0, dest.getWidth(), dest.getHeight(), null, 0, dest.getWidth()), 0, dest.getWidth());
	return dest;
}

/**
 * Returns the first TPlotPanel in the content pane's child order, or null.
 */
public static TPlotPanel findPlotPanel(JFrame owner)
{
	TPlotPanel pp = null;
	JRootPane rp = owner.getRootPane();
	int n = rp.getContentPane().getComponentCount();
	// Only direct children of the content pane are checked.
	for(int i = 0; i < n; i++)
	{
		Component c = rp.getContentPane().getComponent(i);
		if(c instanceof TPlotPanel)
		{
			pp = (TPlotPanel) c;
			break;
		}
	}
	return pp;
}

public static final TFileChooser screenShot(File f, Component aParent, TFileChooser fc)
{
	if(f == null)
	{
		if(fc == null)
		{
			// With no chooser given, a new one is built with a name derived from the parent's
			// class.
			fc = new TFileChooser((aParent == null ? TFileChooser.class.getCanonicalName() : aParent.getClass().getCanonicalName()) + ".screenShotFileChooser.txt");
		}
		fc.setFileFilter(TFileChooser.fileFilterPNG);
		fc.setDialogTitle("Choose png file to save screenshot to:");
		fc.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
		if(fc.getSelectedFile() == null)
		{
			// A chooser with no previous selection gets a default name made of "ScreenShot.", the
			// first 10 characters of the ISO date and ".png".
			fc.setSelectedFile(new File("ScreenShot." + new TDateTime(true).toIsoformat().substring(0,10)+".png"));
		}
		final int PLOT_FILE_CHOOSER_RETURN = fc.showSaveDialog(aParent);
		// Any return value other than APPROVE_OPTION leaves f null, so nothing is saved.
		switch(PLOT_FILE_CHOOSER_RETURN)
		{
			case JFileChooser.APPROVE_OPTION:
				f = fc.getSelectedFile();
				break;
			case JFileChooser.CANCEL_OPTION:
				break;
		}
	}
	if(f != null)
	{
		// aParent must be non-null whenever a file is given or chosen, since its size sets the
		// image size.
		TPlotImage aImage = new TPlotImage(aParent.getWidth(), aParent.getHeight(), BufferedImage.TYPE_INT_ARGB, null, null, null, null);
		// printAll renders the component and all of its children into the image.
		aParent.printAll(aImage.getGraphics());
		try
		{
			ImageIO.write(aImage, "png", f);
			// The sound plays only after the PNG was written without an exception.
			VBSound.play("camera", true);
			TSystem.println(TSystem.className(TWindow.class) + ".screenShot(File aFile="+ f.getAbsolutePath()+") done.");
		}
		catch (IOException e1)
		{
			e1.printStackTrace();
		}
	}
	// Returning the chooser lets the caller pass it back next time and keep its directory and
	// selection.
	return fc;
}


}
