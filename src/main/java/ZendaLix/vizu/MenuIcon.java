/*
 * Swing icon that shows either a loaded image or a small filled color square. The label
 * constructor matches the label against icon-name pairs from VBGraphics, looks for the named file
 * in each image directory, and falls back to treating the label itself as a file path. The color
 * and URL constructors set one mode directly. Size checks color first while painting checks the
 * image first; each constructor sets at most one of them.
 */
package ZendaLix.vizu;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.io.File;
import java.net.URL;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.ImageIcon;

public class MenuIcon implements Icon {
	private ImageIcon imageIcon = null;
	private Color color = null;

	@SuppressWarnings("unchecked")
	public MenuIcon(String someLabel, String theImageDirectory) {
		Vector<String[]> availableIconNames = VBGraphics.getAvailableIcons ();
		Vector<String> availableImagePaths = VBGraphics.getAvailableImagePaths (theImageDirectory);
		File f = null;
		for (String[] iconNames : availableIconNames) {
			// Case-insensitive substring test: the first pair whose first element occurs in the
			// label supplies the file name in its second element.
			if (someLabel.toLowerCase().contains(iconNames[0].toLowerCase ())) {
				for (String path : availableImagePaths) {
					f = new File (path, iconNames[1]);
					if (f.exists () && f.isFile ()) break;

					// Reset so that a miss in the last directory leaves f null and the outer loop
					// moves on to the next pair.
					f = null;
				}
			}
			if (f != null) {
				imageIcon = new ImageIcon(f.getAbsolutePath ());
				break;
			}
		}
		// No pair matched, so the label is tried as a file path; if that file is absent too, the
		// icon has size 0 and paints nothing.
		if (imageIcon == null) {
			f = new File (someLabel);
			if (f.exists ()) imageIcon = new ImageIcon(f.getAbsolutePath ());
		}
	}

	public MenuIcon(Color theColor){
		color = theColor;
	}

	public MenuIcon(URL someURL) {
		if (someURL != null) imageIcon = new ImageIcon (someURL);
		else color = Color.CYAN;
	}

	@Override
	public int getIconHeight() {
		return color == null ? (imageIcon == null ? 0 : imageIcon.getIconHeight ()) : 7;
	}

	@Override
	public int getIconWidth() {
		return color == null ? (imageIcon == null ? 0 : imageIcon.getIconWidth ()) : 7;
	}

	@Override
	public void paintIcon(Component comp, Graphics g, int x, int y) {
		if (comp == null) return;
		if (imageIcon != null) {
			int width = comp.getWidth();
			int height = comp.getHeight();
			int x0 = Math.max(0,x);
			int y0 = Math.max(0,y);
			// The image is stretched to the component's height, with its width capped at the
			// smaller of the component's width and height, ignoring the icon's own size.
			g.drawImage(imageIcon.getImage(), x0, y0, Math.min(width,height), height, null);
		}
		else if (this.color != null) {
			Color toPop = g.getColor();
			g.setColor(this.color);
			g.fillRect(Math.max(0,x), Math.max(0,y), getIconWidth (), getIconHeight ());
			g.setColor(toPop);
		}
	}
}
