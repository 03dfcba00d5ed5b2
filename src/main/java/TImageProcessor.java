/*
 * Without a camera parent, it runs star detection over a directory of FITS files, or loads a saved
 * star set and steps through each star; with a camera parent, it mirrors the camera's frames into
 * two plot panels. The constructor chooses the mode by setting camera, and processInputDataPart
 * dispatches on that field. frameImage and outputImage are the shared state: the input panel's
 * post-drawer paints frameImage and the output panel's post-drawer paints outputImage. vectorStars
 * persists across calls: it is built from the first readable FITS header and saved after each
 * directory batch.
 */
import TelleTo.TStar;
import TelleTo.TelleTo_2;

import ZendaLix.System.IO.FITS.TFitsHeader;
import ZendaLix.System.TSystem;
import ZendaLix.TAnyData;
import ZendaLix.TAnyType;
import ZendaLix.TDateTime;
import ZendaLix.TUnit;
import ZendaLix.VBException;
import ZendaLix.sound.TSoundDataLine;
import ZendaLix.vizu.IDrawPlotPanel;
import ZendaLix.vizu.TDialog;
import ZendaLix.vizu.TPlotImage;
import ZendaLix.vizu.TPlotPanel;
import ZendaLix.vizu.VBGraphics;

import MiteNex.VBEvent;

import DorsaVan.AProcessor;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Arrays;

import javax.swing.JMenuItem;

public class TImageProcessor extends AProcessor {

	private static final long serialVersionUID = -6434174957543597877L;

	public TImageProcessor (AProcessor owner, boolean frame2D) throws VBException {
		// The two count arguments are 2 for a 2D frame and 1 otherwise, and lineWise is set to the
		// opposite of frame2D.
		super (owner, frame2D ? 2 : 1, frame2D ? 2 : 1, owner.getTitle() + " Image Processor", TImageProcessor.class);
		lineWise = !frame2D;
		setSize (2., 1.);
		// For a camera owner, input slot 0 and output slot 0 go through this class's override of
		// allocateIOdata. The camera field is cast from parent processor 0, so that parent must be
		// a TasiCamera.
		if (owner instanceof ACamera) { // set view set camera to input IO data source
			setLocation (TSystem.relativeLocation (this, TSystem.Position.RIGHT_TOP));
			allocateIOdata (0, true, (TUnit[]) null);
			allocateIOdata (0, false, (TUnit[]) null);
			camera = (TasiCamera) getParentProcessor (0);
		} else {
			setLocation (TSystem.relativeLocation (this, TSystem.Position.CENTER_TOP));
			allocateIOdata ();
		}
	}
	
	private TasiCamera camera = null;
	
	private JMenuItem menuCapture;
	private JMenuItem menuFITSHeader;
	
	@Override
	public void addMenus (boolean none) {
		super.addMenus (none);
		jMenu = addJMenu ("File", null, 0);
		jMenuItem = addJMenuItem 	("Info", 							jMenu, KeyEvent.VK_I);
		// menuCapture is kept so actionPerformed can recognise this item by identity.
		menuCapture = jMenuItem = addJMenuItem 	("Capture", 			jMenu, KeyEvent.VK_C);
		// showCamera reads this check box's state on every frame to choose between showing the
		// FITS header data and showing the pixel buffer.
		menuFITSHeader = jMenuItem = addJCheckBoxMenuItem ("Show FITS Header", jMenu, KeyEvent.VK_H, false);
	}

	@Override
	public void actionPerformed (ActionEvent ae) {
		actionCommand = ae.getActionCommand();
		actionSource = 	ae.getSource();
		if (actionSource instanceof javax.swing.JMenuItem) {
			jMenuItem = (javax.swing.JMenuItem) actionSource;
			// Capture is handled here and consumed; every other item, including Info, goes on to
			// the superclass.
			if (actionSource.equals (menuCapture)) {
				captureFrame();
				return;
			}
		} 
		super.actionPerformed (ae); 
	}
	
	/**
	 * Saves the current input frame as JPEG; does nothing until a frame exists. A 16-bit gray frame
	 * is drawn into an 8-bit gray image first, as JPEG takes only 8-bit samples.
	 */
	private void captureFrame () {
		BufferedImage image = frameImage;
		if (image != null && image.getType() == BufferedImage.TYPE_USHORT_GRAY) {
			image = new BufferedImage (image.getWidth(), image.getHeight(), BufferedImage.TYPE_BYTE_GRAY);
			image.getGraphics().drawImage (frameImage, 0, 0, null);
		}
		if (image != null)
			VBGraphics.saveImageAs (image, "jpg", null);
	}

	@Override
	protected void allocateIOdata (int iIOData, boolean in, TUnit... optUnits) {
		TUnit units = null;
		TPlotPanel pPanel;
		if (in) {
			if (iIOData == 0) {
				pPanel = getPlotPanel (0,  0);
				pPanel.setPlotLabel (null);
				pPanel.setName ("imagePostDrawer");
				pPanel.addPostDrawer (imagePostDrawer);
			} else
				getPlotPanel (iIOData, in).setPlotLabel (null);
		} else {	// output
			if (!in && iIOData == 0) {
				pPanel = getPlotPanel (1, 0);
				pPanel.setPlotLabel (null);
				pPanel.setName ("imageOutPostDrawer");
				pPanel.addPostDrawer (this.imageOutPostDrawer);
			}
		}
	}

	/**
	 * These overrides all return null and do no work; all processing happens in
	 * processInputDataPart.
	 */
	@Override
	public String processInputDataSyncronously (int iInData, TAnyData inData) {
		return null;
	}

	@Override
	public String processInputData (int startIndex, int code) {
		return null;
	}

	@Override
	public String testInputData(TAnyData outputData, int iInData) {
		return null;
	}

	@Override
	protected void initializeParameters () {

	}

	@Override
	protected void privateThreadReceive (VBEvent vbe) {
		
	}

	/**
	 * Both mouseMoved handlers pass this one Point to VBGraphics.getRGB and read the pixel from
	 * frameImage.
	 */
	private Point pImage = new Point();
	/**
	 * Attached to the output panel; it paints only while outputImage exists.
	 */
	protected IDrawPlotPanel imageOutPostDrawer = new IDrawPlotPanel () {
		@Override
		public void mouseMoved	(Graphics g, TPlotPanel parentPanel, TUnit[] units, MouseEvent me) {
			String cRGB = VBGraphics.getRGB (frameImage, me.getPoint(), pImage, 
				parentPanel.getPlotArea (TPlotPanel.CENTER), false);
			setPlotLabel (cRGB);
		} 
		@Override
		public boolean isActive (TAnyData outputData) {
			return outputImage != null; 
		}
		
		@Override
		public void drawPlotPanel (Graphics g, TPlotPanel parentPanel) {
			Rectangle pA = parentPanel.getPlotArea (TPlotPanel.CENTER);
			if (outputImage != null) {
				// The aspect ratio is reset from the image on every paint, so a 640x480 image
				// fixes it at 1.333.
				parentPanel.setFixedAspectRatio ((double) outputImage.getWidth() / outputImage.getHeight());
				// Drawing starts at the bottom edge of the plot area with a negated height, so the
				// image spans the area from the bottom upward.
				g.drawImage (outputImage, pA.x, pA.y + pA.height, pA.width, -pA.height, null);
			}
		}
	};
	/**
	 * Attached to input panel 0; it paints frameImage, which comes from the camera, a FITS header
	 * or a loaded trajectory.
	 */
	protected IDrawPlotPanel imagePostDrawer = new IDrawPlotPanel () {
		@Override
		public void mouseMoved	(Graphics g, TPlotPanel parentPanel, TUnit[] units, MouseEvent me) {
			String cRGB = VBGraphics.getRGB (frameImage, me.getPoint(), pImage, 
				parentPanel.getPlotArea (TPlotPanel.CENTER), false);
			setPlotLabel (cRGB);
		} 
		@Override
		public boolean isActive (TAnyData outputData) {
			return frameImage != null;
		}
	
		@Override
		public void drawPlotPanel (Graphics g, TPlotPanel parentPanel) {
			if (frameImage != null) {
				parentPanel.setFixedAspectRatio ((double) frameImage.getWidth() / frameImage.getHeight());
				Rectangle pA = parentPanel.getPlotArea (TPlotPanel.CENTER);
				g.drawImage (frameImage, pA.x, pA.y + pA.height, pA.width, -pA.height, null);
			}
		}
	};
	
	private TPlotImage imageSky = null;
	private BufferedImage frameImage = null, outputImage = null;
	
	public BufferedImage getOutputImage () {
		return outputImage;
	}
	public BufferedImage getFrameImage () {
		return frameImage;
	}	
	/**
	 * A camera takes the showCamera path. Otherwise detectStars gets optUnits, and the shell
	 * command runs after it whether or not it fails. Any message returned is also shown in red.
	 */
	@Override
	public String processInputDataPart (int iInput,  int	remaining, int startIndex, int endIndex, TUnit... optUnits) {
		String errMsg = null;
		TUnit units = null;
		if (camera != null)
			errMsg = showCamera();
		else {
			errMsg = detectStars (optUnits);
			TSystem.doCMD ("eSpeakVB.bash Done");
		}
		if (errMsg != null) 
			setStatusLabel (errMsg, Color.RED);
		
		return errMsg;
	}

	/**
	 * Checks the parent, shares the camera's frame object as frameImage, repaints the input panel,
	 * then fills the output panel with either header data or converted pixels. The early returns
	 * skip the catch block and leave the panels as they were.
	 */
	private String showCamera () {
		String errMsg = null;
		TUnit units = null;
		try {
			if (parentProcessors.size() != 1)
				return "Number of parent processors != 1  (" + parentProcessors.size() + ")";
			if (!(getParentProcessor (0) instanceof TasiCamera))
				return "Parent processor is not a TasiCamera  (" + getParentProcessor (0).getClass().getSimpleName() + ")";
			frameImage = camera.frameImage;
			if (frameImage == null)
				return "Parent processor does not provide a frameImage  (" + camera.frameImage + ")";
			
			TPlotPanel outputPanel = getPlotPanel ( 0,  0);
			if (outputPanel != null) {
				outputPanel.rePaint();
			}
			if (outputImage == null)
				;
			outputPanel = getPlotPanel (1,  0);
			if (outputPanel != null) {
				// With the header option on, outputImage is cleared so the output post-drawer goes
				// inactive, and the panel gets the hdu itself, with its aspect ratio taken from
				// dimensions 0 and 1.
				if (menuFITSHeader != null && menuFITSHeader.isSelected()) {
					outputImage = null;
					if (camera.hdu != null) {
						outputPanel.setFixedAspectRatio ((double) camera.hdu.getDimension (0) / camera.hdu.getDimension (1));
						outputPanel.setData (camera.hdu);
					}
				} else {
					outputPanel.setData (null);
					Dimension resolution = camera.getResolution();
					int imageType = -1;
					// Pixels are copied only when the buffer length equals width*height; a
					// 1280x960 frame needs 1228800 entries. Otherwise the output image stays as it
					// was for this frame.
					if (camera.buffImage == null || camera.buffImage.getLength() != resolution.width * resolution.height)
						;
					else {
						// bitPix picks the image type. outputImage is rebuilt only when the size
						// or the type changes, and colorModel records the type it was built with.
						// Its start value of -1 matches no type, which forces the first
						// allocation.
						switch (camera.hdu.getBitPix()) {
						case 8: imageType = BufferedImage.TYPE_BYTE_GRAY;
							if (outputImage == null ||
								outputImage.getWidth() != resolution.width || outputImage.getHeight() != resolution.height || imageType != colorModel) {
								outputImage = new BufferedImage (resolution.width, resolution.height, imageType);
								outputPanel.setFixedAspectRatio ((double) outputImage.getWidth() / outputImage.getHeight());
								colorModel = imageType;
							}
							break;
						case 16: 
							imageType = BufferedImage.TYPE_USHORT_GRAY;
							if (outputImage == null ||
								outputImage.getWidth() != resolution.width || outputImage.getHeight() != resolution.height || imageType != colorModel) {
								outputImage = new BufferedImage (resolution.width, resolution.height, imageType);
								outputPanel.setFixedAspectRatio ((double) outputImage.getWidth() / outputImage.getHeight());
								colorModel = imageType;
							}
							break;
						case 24:
							imageType = BufferedImage.TYPE_INT_BGR;
							if (outputImage == null ||
								outputImage.getWidth() != resolution.width || outputImage.getHeight() != resolution.height || imageType != colorModel) {
								outputImage = new BufferedImage (resolution.width, resolution.height, imageType);
								outputPanel.setFixedAspectRatio ((double) outputImage.getWidth() / outputImage.getHeight());
								colorModel = imageType;
							}
							break;
						// Any other bitPix drops the output image, and the panel's fixed aspect
						// ratio is released below.
						default: outputImage = null;
						}
						
						// With offset 0 and scansize width, the whole buffer is copied row by row.
						// setRGB reads each int as a default-RGB pixel and converts it to the
						// image's type.
						if (outputImage != null)
							outputImage.setRGB (0, 0, resolution.width, resolution.height, camera.buffImage.iPointer(), 0, resolution.width);
						else
							outputPanel.setFixedAspectRatio (false);
					}
				}			
				outputPanel.rePaint();
			}
		} catch (Exception e) {
			e.printStackTrace();
			errMsg =  "Exception " +  e.getClass().getSimpleName() + " in " + getTitle() + ": " + getClass().getSimpleName() + ".processInputDataPart";
		}
		return errMsg;
	}
	
	/**
	 * Image type of the current outputImage, or -1 before the first one is made.
	 */
	private int colorModel = -1;
	private TSoundDataLine soundDataLine = null;
	protected void playImage (BufferedImage image) {
		if (soundDataLine != null)
			soundDataLine.playImage (image, .13);
	}
	
	@Override
	public void finalize () {
		if (soundDataLine != null) {
			soundDataLine.finalize ();
			soundDataLine = null;
		}
		super.finalize ();
	}

	/**
	 * optUnits[0] must be a STRING unit holding a path. A directory runs batch detection and then
	 * saves vectorStars. An existing file is loaded as a saved star set. A bad argument leaves
	 * dataDir null, so only the save at the end runs and the error message is returned.
	 */
	private String detectStars (TUnit... optUnits) {
		String errMsg = null;
		long l = System.currentTimeMillis();
		File dataDir = null;
		if (optUnits != null && optUnits.length > 0 && optUnits [0].getType().equals (TAnyType.DataType.STRING)) {
			dataDir = new File (optUnits [0].getValueString());
		} else
			errMsg = TSystem.className (this) + ".detectStars"+ "(TUnit... args=" + optUnits + "):  BAD argument(s).";

		if (dataDir != null && dataDir.exists() && dataDir.isDirectory()) {
			// The match on ".fits" is case-sensitive. Sorting is by plain string order, so
			// "f10.fits" is processed before "f2.fits".
			String[] fileNames = dataDir.list (filterFITS);
			if (fileNames == null || fileNames.length < 1)
				return TSystem.className (this) + ".detectStars"+ "(TUnit... args=" + optUnits + "):  fileNames='" + fileNames + "' too short.";
			Arrays.sort(fileNames);
	
			TFitsHeader hduS = null;
			BufferedInputStream bis = null;
			File file = null;
			// lTime[0] times the whole batch and lTime[1] times the current file.
			long[] lTime = new long [] {System.currentTimeMillis(), -1 ,-1};
			setProgressBar (true);
			for (int n = 0; n < fileNames.length; n++) {
				// A stop returns at once: the progress bar is left on and vectorStars is not
				// saved.
				if (waitIfPaused())
					return TSystem.className (this) + ".detectStars"+ "(TUnit... args=" + optUnits + "):  stopped.";
				file = new File (dataDir.getAbsolutePath() + File.separator + fileNames [n]);
				lTime [1] = System.currentTimeMillis();
	
				// The percentage is taken before each file, so four files report 0, 25, 50 and 75.
				setProgressBarValue (n * 100. / fileNames.length, file.getName() + " ");
				// Any read failure leaves hduS null, and that file is skipped after its timing
				// line is printed.
				try {
					bis =  new BufferedInputStream (new FileInputStream (file)); 
					hduS = new TFitsHeader (bis); 
					bis.close();
				} catch (FileNotFoundException e1) {
					e1.printStackTrace();
					hduS = null;
				} catch (IOException e) {
					e.printStackTrace();
					hduS = null;
				} catch (VBException e) {
					e.printStackTrace();
					hduS = null;
				} finally {
					if (bis != null)
						try {
							bis.close();
						} catch (IOException e) {
							e.printStackTrace();
						} finally {
							bis = null;
							System.gc();
						}
				}
				if (hduS != null) {
					// Built once, from the directory and the first readable header's dimensions;
					// later files and later calls reuse it. If construction fails, the next file
					// tries again.
					if (vectorStars == null) {
						try {
							vectorStars = new TelleTo_2 (dataDir, hduS.getDimensions());
						} catch (VBException e) {
							e.printStackTrace();
							errMsg = e.getMessage();
						}
					}
					if (vectorStars != null) {
						// errMsg keeps only the result from the most recent file.
						errMsg = detectStars (hduS, vectorStars);
					}
				}
				TSystem.println (  "Done " + file.getName() + " for " + TDateTime.deltaString (System.currentTimeMillis() - lTime [1]));
			}
			setProgressBar (false);
			setStatusLabel ("Done " + dataDir.getAbsolutePath() + " for " + TDateTime.deltaString (System.currentTimeMillis() - lTime [0]));
		} else if (dataDir != null) {
			// Reached when the path exists but is not a directory; it must then be a regular file.
			if (!dataDir.exists() || !dataDir.isFile())
				return TSystem.className (this) + ".detectStars"+ "(TUnit... args=" + optUnits + "):  datDir='" + dataDir.getAbsolutePath() + "' does not exist.";
			boolean askContinue = false;
			File loadFile = dataDir;
			setStatusLabel ("Loading " + loadFile.getName() + " ...");
			TUnit units = null;
			try {
				TelleTo_2 loadedStars = new TelleTo_2 (loadFile.getAbsolutePath());
				setStatusLabel (String.format ("%d stars loaded from %s", 
					loadedStars.size(), loadFile.getName()) + " for " + TDateTime.deltaString (System.currentTimeMillis() - l));
				
				// The trajectory image of all stars becomes the input frame.
				frameImage = loadedStars.getImageTrajectory (null);
				
				rePaint (0, true, null);
				// imageSky is created on the first load and reused afterwards.
				if (imageSky == null) 
					imageSky = new TPlotImage (loadedStars.getDimensions() [0], loadedStars.getDimensions() [1],  1 << 1 /*sky*/,
						getPlotPanel (1, true), this, null, this);
				loadedStars.analyze (imageSky);
				units = null;
				askContinue = true;
				// For each TStar, the power trajectory goes to output slot 1 and an image of
				// trajectory n alone becomes outputImage, over which the star draws its
				// trajectory. A dialog follows each star, Cancel ends the loop, and otherwise the
				// loop pauses one second.
				for (int n = 0; n < loadedStars.size(); n++) {
					if (loadedStars.get (n) instanceof TStar) {
						TStar star = loadedStars.get (n);
						outputData [1]	= star.getTrajectoryData ("Power", outputData [1]);
						getPlotPanel ( 1,  false).setPlotLabel (null);
						rePaint ( 1,  false, outputData [1]);
						String cStar = String.format ("Star[%d] of %d:\n%s", n, loadedStars.size(), loadedStars.get (n).toString());
						setPlotLabel (cStar);
						setStatusLabel (cStar);
						outputImage = loadedStars.getImageTrajectory (null, n, n);
						rePaint ( 0,  false, null);
						outputImage = star.drawTrajectory (loadedStars.getCalibrator(), outputImage, getPlotPanel ( 0,  false), true, imageSky);
						rePaint ( 0,  false, null);
						
						if (askContinue && TDialog.showMessage ("\n\t" + cStar + "\n\n\n\tContinue?") == TDialog.ANSWER.CANCEL)
							break;
						TSystem.sleep (1000);
					}
				}
				rePaint ();	
				
			} catch (VBException e) {
				e.printStackTrace();
				errMsg = e.getMessageShort();
			}
			// The load path returns here, so vectorStars is not saved.
			return errMsg;
		}
		
		if (vectorStars != null) {
			vectorStars.save (0);
		}
		return errMsg;
	}
	
	private TelleTo_2 vectorStars = null;
	private FilenameFilter filterFITS = new FilenameFilter() {
	      @Override
	      public boolean accept(File dir, String name) {
	        return name.endsWith(".fits");
	    }
	};
	/**
	 * Shows the header's image as the input frame, runs detection into vStars, and shows vStars'
	 * image as the output. It returns null on success; the prebuilt message is returned only when
	 * an argument is null.
	 */
	private String detectStars (TFitsHeader header, TelleTo_2 vStars) {
		String errMsg = TSystem.className (this) + ".detectStars(TFitsHeader hduS=" + header + ", TelleTo vStars=" + vStars + ")";
		if (header == null || vStars == null)
			return errMsg + ":  bad args";
		frameImage = header.getImage (null);
		rePaint (0, true, null);
		vStars.detectStars (header);
		outputImage = vStars.getImage ();
	
		rePaint (0, false, null);
		return null;
	}


	@Override
	protected void onEditParameterBlock(boolean b, boolean c) {
		
	}

	/**
	 * The owner passed in is ignored; the owner here is the one given to the constructor.
	 */
	@Override
	public void setOwner(Object owner) {
		
	}
	
}
