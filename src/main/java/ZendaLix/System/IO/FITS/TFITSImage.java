/*
 * A processor window that opens FITS files through a File > Open menu and draws the image of the
 * loaded header in plot panel 0. The chain runs actionPerformed, then a file chooser, then load,
 * then TFitsHeader(File), then showHeader. The window can also write a FITS file from a pixel
 * buffer: createFITSfile builds a TImageData header with extra cards, fills its pixels and writes
 * it, and updateHTML then puts latest.png and index.html into the same directory. Both paths set
 * the shared field fh. The data-processing hooks of AProcessor are empty or return null.
 */
package ZendaLix.System.IO.FITS;

import ZendaLix.System.TSystem;
import ZendaLix.TAnyData;
import ZendaLix.TAnyType;
import ZendaLix.TBuffer;
import ZendaLix.TDateTime;
import ZendaLix.TUnit;
import ZendaLix.VBException;

import MiteNex.VBEvent;

import DorsaVan.AProcessor;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.swing.JFileChooser;
import javax.swing.JMenuItem;
import javax.swing.filechooser.FileFilter;

public class TFITSImage extends AProcessor {

	private File 		aFile 			= null;

	private TFitsHeader	fh				= null;
	/**
	 * Replaced by the parent directory of each file that passes the checks in load.
	 */
	private String		lastOpenDir		= TSystem.getPWD();
	private BufferedImage
						bImage			= null;

	/**
	 * The window processes no input channels, so these hooks do nothing and the data methods
	 * return null.
	 */
	protected void allocateIOdata(int channel, boolean sourceState, TUnit... signalParameters) {}
	protected void initializeParameters() {}
	protected void onEditParameterBlock(boolean shown, boolean moved) {	}
	protected void privateThreadReceive(VBEvent anEvent) {}

	public String processInputDataPart(int channel, int begin, int size, int count, TUnit... signalParameters) { return null; }
	public String processInputDataSyncronously(int channel, TAnyData inputData) { return null; }
	public String processInputData(int channel, int count) { return null; }
	public String testInputData(TAnyData inputData, int channel) { return null; }

	public void setOwner(Object newOwner) { }

	/**
	 * Releases the header before the superclass finalizes.
	 */
	public void finalize() {
		if (fh != null) {
			fh.finalize();
			fh = null;
		}
		super.finalize();
	}
	/**
	 * Returns null on success and also when the file is null, missing, not a regular file or
	 * unreadable; only an exception while parsing yields a message.
	 */
	public String load(File aFile) {
		String msg = null;
		if (aFile != null && aFile.exists() && aFile.isFile() && aFile.canRead()) {
			lastOpenDir = aFile.getParent();
			try {
				fh = new TFitsHeader(aFile);
				showHeader(fh);
				// The field changes only after the header is parsed and shown, so a failed load
				// keeps the previous file.
				this.aFile = aFile;
				setPlotLabel(this.aFile.getName());
				setStatusLabel(this.aFile.getName()+" loaded.");
			} catch (Exception e) {
				msg = "ERROR loading "+aFile.getName()+": "+e.getMessage();
				setPlotLabel(msg);
				setStatusLabel(msg);
			}
		}

		return msg;
	}
	private void showHeader(TFitsHeader h) {
		if (h != null) {
			try {
				// Failures of getImage or of the panel are shown in the status label instead of
				// propagating to load.
				getPlotPanel(0, true).setRadarImage(h.getImage(null));
			} catch (Exception e) {
				setStatusLabel(e.getMessage());
			}
		}
	}
	private class TImageData extends TFitsHeader {
		/**
		 * Two bytes give nBits 16 and iMaskFF 65535.
		 */
		private int nBytes = 2;
		private int nBits = nBytes << 3;
		private int iMaskFF = (1 << nBits) - 1;

		public TImageData(int aBitpix, boolean isFile, int... someAxes) throws VBException {
			super(aBitpix, someAxes);
		}
		protected void fillData(TBuffer buf, boolean signed) {
			// The values become this header's pixels, row after row; BYTE and INT buffers are
			// implemented.
			int w = getDimension(0);
			// Index i maps to column i % w and row i / w; with w = 640, i = 1300 sets pixel (20,
			// 2). Any buffer entries beyond w*h are ignored.
			for (int i = 0, n = Math.min(buf.getLength(), w * getDimension(1)); i < n; i++)
				switch (buf.getType()) {
					case BYTE:
						// When unsigned, the byte is masked to 0..255, so -1 becomes 255.
						setPixel(signed ? buf.bPointer()[i] : buf.bPointer()[i] & 0xFF, null, i % w, i / w);
						break;
					case INT:
						setPixel(buf.iPointer()[i], null, i % w, i / w);
						break;
					default:
						// Any other buffer type stops at the first element and returns before
						// readBytes.
						VBException.stopHere(TSystem.className(this)+".fillData: Unimplemented type "+buf.getType(), true);
						return;
				}
			try {
				// Runs once, after all pixels are set.
				readBytes(null);
			} catch (VBException e) {
				VBException.stopHere(e.getMessage(), e, false);
			}
		}
	}
	public void createFITSfile(String pathName, int bitpix, TBuffer buf, boolean asDouble, Dimension dim, TUnit... someAdditionParameters) {
		int[] someAxes = { dim.width, dim.height };
		try {
			// The header starts with SIMPLE, BITPIX, NAXIS, NAXIS1..n and ends with END.
			TImageData data = new TImageData(bitpix, false, someAxes);
			fh = data;
			if (someAdditionParameters != null) {
				String s = null;
				for (int i = 0; i < someAdditionParameters.length; i++) { if (someAdditionParameters[i] == null) continue;
					// The card comment is the parameter's unit text, or its name when the unit is
					// NONE or DATETIME.
					if (someAdditionParameters[i].getUnit() != TUnit.Unit.NONE && someAdditionParameters[i].getUnit() != TUnit.Unit.DATETIME) 
						s = someAdditionParameters[i].toStringUnit();
					else s = someAdditionParameters[i].getName();
					fh.addCard(new TFITSCard(someAdditionParameters[i], s));
				}
			}
			// asDouble is passed to fillData as its signed flag.
			data.fillData(buf, asDouble);
		} catch (Exception e) { e.printStackTrace(); return; }

		File aFile = new File(pathName);
		try {
			// The PNG and index.html go into the directory of the written file.
			fh.write(aFile); updateHTML(aFile, buf, dim);
		} catch (Exception e) {
			e.printStackTrace(); TSystem.println("\n\n\n\t\t\tERROR writing to "+e.getMessage()+"\n\n\n");
		}
	}
	private void updateHTML(File aFile, TBuffer buf, Dimension dim) {
		// The preview is always named latest.png in the FITS file's directory, so each call
		// replaces the previous one.
		File latestPNGfile = new File(aFile.getParent()+File.separator+"latest.png");
		TSystem.println("latestPNGfile = "+latestPNGfile.getAbsolutePath());
		if (buf != null) {
			// A 16-bit gray image; only INT buffers are written as PNG, and other types produce no
			// preview.
			BufferedImage bi = new BufferedImage(dim.width, dim.height, BufferedImage.TYPE_USHORT_GRAY);
			switch (buf.getType()) {
				case INT:
					// setPixels reads width*height ints from the buffer, one sample per pixel.
					bi.getRaster().setPixels(0, 0, dim.width, dim.height, buf.iPointer());
					try { ImageIO.write(bi, "png", latestPNGfile);
					} catch (IOException e) { e.printStackTrace(); bi = null; }
					break;
				default:
					break;
			}
		}
		String dirPath = aFile.getParent();
		File dir = new File(dirPath);
		// index.html is written only when the target directory exists and is writable.
		if (dir.exists() && dir.isDirectory() && dir.canWrite()) {
			File index = new File(dir.getAbsolutePath()+File.separator+"index.html");
			Vector<String> v = new Vector<String>();
			v.add("<!DOCTYPE html>"  );
			v.add("<html>"           );
			v.add("<head>"           );
			v.add("  <title>PinHoleCamera.fits</title>");
			v.add("  <style>"        );
			v.add("    body {"       );
			v.add("      color: blue;");
			v.add("    }"            );
			v.add("  </style>"       );
			v.add("</head>"          );
			// The page reloads every 10 seconds, so a browser keeps showing the newest latest.png.
			v.add("<META HTTP-EQUIV=\"refresh\" CONTENT=\"10\">");
			v.add("<body>"           );
			v.add("  This is the "   );
			v.add("  <a href=\""+aFile.getAbsolutePath()+"\">latest</a>");
			v.add("(<a href=\""+aFile.getName()+"\">"+aFile.getName()+"</a>)");
			v.add("  image file taken by PinHoleCamera.jar");
			v.add(" <p>");
			// The preview is referenced once by its absolute directory path and once relative to
			// the page.
			v.add("                         <img src=\""+dirPath+File.separator+"latest.png\" alt=\"Latest png file :-(\" />");
			v.add(" </p>");
			v.add(" <p>");
			v.add("                         <img src=\"latest.png\" alt=\"Latest png file :-(\" />");
			v.add(" </p>");
			v.add(" <p>");
			v.add("                         <img src=\""+dirPath+File.separator+"PinHole.Logo.2014-05-16.png\" alt=\"Pinhole AS icon\" />");
			v.add(" </p>");
			v.add(" <p>");
			v.add("                         <img src=\"PinHole.Logo.2014-05-16.png\" alt=\"Pinhole AS icon\" />");
			v.add(" </p>");
			v.add("</body>"          );
			v.add("</html>"          );
			TSystem.writeTextFile(v, index.getAbsolutePath(), false, null);
		}
	}
	@Override
	public void addMenus(boolean yesNo) {
    	super.addMenus(yesNo);
		jMenu			= addJMenu("File", null, 0);
		// The command string "Open" is what actionPerformed matches, and VK_O goes to
		// addJMenuItem.
		jMenuItem		= addJMenuItem("Open", jMenu, KeyEvent.VK_O);
	}
	@Override
	public void actionPerformed(ActionEvent ev) {
		actionCommand = ev.getActionCommand();
		actionSource = ev.getSource();
		if (actionSource instanceof JMenuItem && actionCommand.equals("Open")) {
			FileFilter filter = null;
			filter = new FileFilter() {
				@Override
				public boolean accept(File file) {
					return file.isDirectory() || file.getName().endsWith(".fits");
				}
				@Override
				public String getDescription() {
					return "FITS files";
				}
			};
			// Filters with the same description are removed first, so repeated Open actions don't
			// stack duplicate "FITS files" entries.
			for (FileFilter f : jFileChooser.getChoosableFileFilters()) if (filter.getDescription().equals(f.getDescription())) jFileChooser.removeChoosableFileFilter(f);
			jFileChooser.addChoosableFileFilter(filter);
			jFileChooser.setFileFilter(filter);

			File aFile = null;
			// Cancelling the dialog returns without touching the loaded file.
			if (jFileChooser.showOpenDialog(getWindow()) != JFileChooser.APPROVE_OPTION) return;

			aFile = jFileChooser.getSelectedFile();
			load(aFile);
		} else {
			// Commands other than Open go to the superclass.
			super.actionPerformed(ev);
		}
	}
	public TFITSImage(AProcessor anIDE) {
		super(anIDE, 1, 0, null, TFITSImage.class);
		
		Dimension d = new Dimension(getSize());
		// Doubles the height.
		d.height <<= 1; // Make bigger
		setSize(d.width, d.height);
		Point p = TSystem.relativeLocation(this, TSystem.Position.CENTER); // Default

		if (anIDE != null) {
			Dimension anIDEsize = anIDE.getSize();
			Point anIDElocation = anIDE.getLocation();
			// When the owner's title contains "camera" in any case, the window sits 13 px below
			// the owner and 13 px in from its left edge; otherwise it goes to the left center.
			if (anIDE.getTitle().toLowerCase().contains("camera")) {
				p.x = anIDElocation.x + 13;
				p.y = anIDElocation.y + anIDEsize.height + 13;
			} else {
				p = TSystem.relativeLocation(this, TSystem.Position.LEFT_CENTER);
			}
		}
		setLocation(p);
		// A fixed startup file is loaded; when it is absent, load returns null and nothing is
		// shown.
		aFile = new File("/home/user/VBlibs/Apps/PinHoleCamera/AIDA/images/2002031017132700B.fits");
		load(aFile);
		setVisible(true);
	}
}
