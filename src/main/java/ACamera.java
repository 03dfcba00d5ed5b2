import Cloud.GDrive;

import ZendaLix.System.CommandUnix;
import ZendaLix.System.IO.FITS.TFITSCard;
import ZendaLix.System.IO.FITS.TFITSHeaderViewer;
import ZendaLix.System.IO.FITS.TFITSImage;
import ZendaLix.System.IO.FITS.TFitsHeader;
import ZendaLix.System.IO.IO;
import ZendaLix.System.TSynchronizeProcessor;
import ZendaLix.System.TSystem;
import ZendaLix.TAnyType.DataType;
import ZendaLix.TBuffer;
import ZendaLix.TDateTime;
import ZendaLix.TOptParser;
import ZendaLix.TOptParser.TOption;
import ZendaLix.TParameterBlock;
import ZendaLix.TUnit;
import ZendaLix.TUnit.ICheckUnit;
import ZendaLix.TUnit.Unit;
import ZendaLix.VBException;
import ZendaLix.vizu.TDialog;
import ZendaLix.vizu.TMovieMaker;
import ZendaLix.vizu.TPlotPanel;
import ZendaLix.vizu.VBGraphics;
import ZendaLix.vizu.edit.TEditUnitPanel;

import MiteNex.IVBEventListener;
import MiteNex.VBEvent;

import DorsaVan.AProcessor;
import DorsaVan.DorsaVan_2;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FilenameFilter;
import java.util.Arrays;
import java.util.TimeZone;
import java.util.Vector;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.WindowConstants;

/**
 * Field initializers below run after AProcessor's constructor and before this constructor's body,
 * so maxResolution already calls the subclass's getCameraSize at that point, before the subclass's
 * own field initializers have run.
 */
public abstract class ACamera extends AProcessor {

	/**
	 * Maps the four 2x2 colour filter layouts to the integer index a subclass returns from
	 * getColorBayer; each value equals its position in BayerPatterns, so parse(i).getValue() is i.
	 */
	public static enum BayerPattern {
		RG(0), BG(1), GR(2), GB(3);

		private int iValue = -1;

		private BayerPattern(int iValue) {
			this.iValue = iValue;
		}

		public int getValue() {
			return iValue;
		}

		/**
		 * Accepts only 0 to 3; any other index, for example -1 or 4, throws VBException with the
		 * offending value instead of an array index exception.
		 */
		public static final BayerPattern parse(final int iValue)
				throws VBException {
			if (iValue < 0 || iValue >= BayerPatterns.length)
				throw new VBException(
						ACamera.class.getSimpleName()
								+ ".BayerPattern.parse("
								+ "int iValue = " + iValue
								+ "): index out of bounds");

			BayerPattern bayer = BayerPatterns[iValue];

			return bayer;
		}
	}

	/**
	 * Lookup table for BayerPattern.parse; its order must match the enum values, or parse(i) would
	 * return a constant whose getValue() differs from i.
	 */
	public static final BayerPattern[] BayerPatterns = { BayerPattern.RG,
			BayerPattern.BG, BayerPattern.GR, BayerPattern.GB };

	protected boolean bigEndianByteBuffer = false;

	/**
	 * Order matters here: the camera must be open before its controls and ROI limits are read, the
	 * resolution must be set before initializeParameters clamps saved values, and the controls
	 * processor must exist before exposure, gain and flip are applied.
	 */
	public ACamera(AProcessor parent, int mode, int numProcessorInputs,
			String title, int iCameraNum, Dimension minResolution)
			throws VBException {
		super(parent, mode, numProcessorInputs, title, ACamera.class);

		// Keeps the camera window's always-on-top state the same as its parent's.
		if (parent != null)
			setAlwaysOnTop(parent.isAlwaysOnTop());

		this.iCameraNum = iCameraNum;
		// openCamera reports failure with a negative value; the window is disposed and the sign
		// flipped so the positive code can be looked up by name, e.g. -5 becomes 5 for
		// ASI_ERROR_CODE.getName.
		this.iCameraID = openCamera(this.iCameraNum);
		if (this.iCameraID < 0) {
			dispose();
			this.iCameraID = -this.iCameraID;
			String errorMessage = "Can't open camera "
					+ title
					+ ":\n"
					+ "ASI_ERROR_CODE = "
					+ this.iCameraID
					+ " -> "
					+ phNative.ASI_ERROR_CODE.getName(iCameraID);
			
			TSystem.println(errorMessage);
			throw new VBException(errorMessage);
		}

		// Read once; getInfoText iterates control indices 0 to nMAX_CONTROLs - 1 from this value.
		nMAX_CONTROLs = getMaxControls(); // Initialization.
		{
			// One-element arrays act as out-parameters; a non-null result is an error text, in
			// which case that dimension of maxResolution keeps the value from getCameraSize and
			// the text is shown in red.
			int[] pWidth = new int[] { -1 };
			String errorMessage = getMaxWidthROI(pWidth);
			if (errorMessage == null)
				maxResolution.width = pWidth[0];
			else setStatusLabel(errorMessage, Color.RED);

			int[] pHeight = new int[] { -1 };
			errorMessage = getMaxHeightROI(pHeight);
			if (errorMessage == null)
				maxResolution.height = pHeight[0];
			else setStatusLabel(errorMessage, Color.RED);
		}

		// Requests the full sensor area; dResolution only changes if setFormatROI accepts it, so a
		// refused size can leave it at its initial -1 x -2.
		setResolution(getMaxResolution());
		// Runs after the resolution is known, so saved X and Y parameters are clamped between the
		// minimum and maximum resolution and new ones start from the current resolution.
		initializeParameters();
		addMenus(true);
		// Places the window right of the parent and shifts it by its own width times the camera
		// number, so camera 0 sits next to the parent and camera 1 one window width further.
		if (parent != null)
			setLocation(new Point(parent.getLocation().x
					+ parent.getSize().width + (iCameraNum + 0)
					* this.getSize().width, this.getLocation().y));

		// Closing only hides the window; the camera stays open until finalize calls closeCamera.
		this.setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE);
		controls = new TCameraControlsProcessor(this);
		controls.setVisible(true);
		// Installs the resolution checker that accepts or adjusts edits of the parameter block.
		editParameterBlockChecker = parameterBlockCheckerCamera;
		setVisible(true);

		TOption option = null;

		// Default start is the next whole minute: with t = 125000 ms, (125000 + 60000) / 60000 = 3
		// gives 180000 ms; an exact minute such as 120000 also moves to 180000, so the start lies
		// strictly after t.
		TDateTime startTime = new TDateTime(false);
		startTime.setTime(60000l * ((startTime.getTime() + 60000l) / 60000l));

		// -P gives the period in seconds, rounded to milliseconds, e.g. 2.5 becomes 2500; without
		// it frames are 10000 ms apart.
		long millisAcquisitionSequencePeriod = 10000l;
		if (optParser != null
				&& ((option = optParser.getOption("-P")) != null))
			millisAcquisitionSequencePeriod = Math.round(option
					.getValueDouble() * 1000);

		// -S is used only when it is a DATETIME option actually given on the command line; then
		// its value is both the synchronizer's start and startTime, otherwise the next-minute
		// default is used.
		if (optParser != null
				&& (option = optParser.getOption("-S")) != null
				&& option.getType().equals(DataType.DATETIME)
				&& option.isPresent()) {
			synchronizationProcessor = new TSynchronizeProcessor(this,
					millisAcquisitionSequencePeriod,
					option.getValueDateTime());
			startTime.setValue(option.getValueDateTime());
		} else synchronizationProcessor = new TSynchronizeProcessor(this,
				millisAcquisitionSequencePeriod, startTime);
		TSystem.println(TSystem.className(this)
				+ " '"
				+ this.getTitle()
				+ "' allocated "
				+ TSystem.className(synchronizationProcessor)
				+ " with "
				+ synchronizationProcessor.getStartTime());

		// Exposure control values are microseconds: -e 0.02 seconds becomes round(0.02 * 1000000)
		// = 20000, while debug mode forces 5000.
		TCameraControl cameraControl = controls.getCameraControl("Exposure",
				null);
		if (cameraControl != null) {
			if (isDebug)
				cameraControl.setControlValue(5000, false);
			else if (optParser != null
					&& (option = optParser.getOption("-e")) != null)
				cameraControl.setControlValue(
						(int) Math.round(option.getValueDouble() * 1000000),
						false);
			else cameraControl.setControlValue(1000000, false); // 1[s].
		}

		// -G is rounded to the control's integer value; without it gain starts at 0.
		cameraControl = controls.getCameraControl("Gain", null);
		if (cameraControl != null) {
			if (optParser != null
					&& (option = optParser.getOption("-G")) != null)
				cameraControl.setControlValue(
						(int) Math.round(option.getValueDouble()), false);
			else cameraControl.setControlValue(0, false);
		}

		cameraControl = controls.getCameraControl("Flip", null);
		if (cameraControl != null) cameraControl.setControlValue(3, false);

		// Colour cameras are read as RGB24 and mono cameras as RAW16, with binning 1; a failure
		// stops through VBException.stopHere with the requested size and format in the message.
		int iImgFormat = isColorCamera() ? phNative.ASI_IMG_TYPE
				.parseValue("RGB24") : phNative.ASI_IMG_TYPE.parseValue("RAW16");

		if (true) {
			String errorMessage = setFormatROI(getResolution(), 1, iImgFormat);
			if (errorMessage != null)
				VBException.stopHere("\n\tERROR in setFormatROI(getResolution()="
						+ getResolution().width
						+ "x"
						+ getResolution().height
						+ ", 1, imgFormat="
						+ iImgFormat
						+ "=="
						+ phNative.ASI_IMG_TYPE.parseValue(iImgFormat)
						+ "):\n\n\t" + errorMessage, true);
		}

		// The image processor is created once; captureFrame notifies it of each new single frame.
		if (imageProcessor == null) {
			imageProcessor = new TImageProcessor(this, true);
			imageProcessor.setVisible(true);
		}

		// Needs the open camera; an index outside 0 to 3 throws and aborts construction.
		bayer = BayerPattern.parse(this.getColorBayer());
		// In a framed window, debug mode starts streaming, or, when the parser has a -S option,
		// synchronized recording starts, both by simulating a click on that menu item; an unframed
		// instance starts capture at once and processInputDataPart records on every tick.
		if (isFrame())
		{
			if (isDebug)
			actionPerformed(new ActionEvent(menuStream,
					13, menuStream.getText()));
			else if (optParser != null && optParser.getOption("-S") != null)
				actionPerformed(new ActionEvent(menuRecord,
						13, menuRecord.getText()));
		} else startCapture();
	}

	protected int nMAX_CONTROLs = -1;

	protected int iCameraNum = -1;
	/**
	 * Camera identifier returned by openCamera; after a failed open it holds the positive error
	 * code while the exception is built.
	 */
	protected int iCameraID = -1;
	/**
	 * Current region-of-interest size; getResolution returns this same object rather than a copy,
	 * so callers holding it see later changes.
	 */
	private Dimension dResolution = new Dimension(-1, -2);

	protected BayerPattern bayer;

	/**
	 * Brightness values of the latest frame, refilled by hdu.getBrightness in
	 * adjustCameraParameters; its length is the pixel count used in the 1/10 and 1/100 saturation
	 * tests.
	 */
	protected TBuffer buffImage = new TBuffer(
			TSystem.className(this) + ".buffImage", DataType.INT, Unit.NONE, 0);

	/**
	 * Header and image of the latest frame; the single-frame capture thread sets it, and the
	 * writer, display, colour-model handler and exposure control read it after each acquisition.
	 */
	protected TFitsHeader hdu = null;

	public TFitsHeader getTFitsHeader() {
		return this.hdu;
	}

	/**
	 * Lower bound used by the resolution checker and initializeParameters; setResolution also
	 * falls back to it when given null.
	 */
	protected Dimension minResolution = new Dimension(1, 1);

	public Dimension getMinResolution() {
		return minResolution;
	}

	/**
	 * Starts from getCameraSize and is then overwritten per dimension by the ROI maxima in the
	 * constructor; the checker uses width times height as the pixel-count limit.
	 */
	protected Dimension maxResolution = new Dimension(getCameraSize());

	public Dimension getMaxResolution() {
		return maxResolution;
	}

	/**
	 * Drives timed recording; its period also sets the exposure ceiling in adjustCameraParameters.
	 */
	protected TSynchronizeProcessor synchronizationProcessor = null;

	/**
	 * Positions of the X and Y resolution parameters in the processing parameter block, matching
	 * indices 0 and 1 handled by the checker.
	 */
	public static final int indexXresolution = 0;
	public static final int indexYresolution = 1;

	/**
	 * Returns -1 until the controls processor exists.
	 */
	public int getExposureTimeMS() {
		int exposure = -1;
		if (controls != null) exposure = controls.getExposureTimeMS();
		return exposure;
	}

	/**
	 * Checks edits of the X (index 0) and Y (index 1) resolution parameters, asking the user
	 * before each adjustment; accept returns null to accept the edit or the error text when the
	 * user declines an adjustment.
	 */
	protected ICheckUnit parameterBlockCheckerCamera = new ICheckUnit() {

		@Override
		public boolean editingEnabled(int indexChangedUnit) {
			boolean enabled = false;
			switch (indexChangedUnit) {
			case 1:
			case 4:
				enabled = true;
				break;
			default:
				enabled = false;
				break;
			}
			return enabled;
		}

		@Override
		public String accept(final TUnit originalUnit,
				final TUnit changedUnit, final TParameterBlock parBlockOwner) {
			String errorMessage = "Unidentified error.";
			String msg = "\n\t";
			String answer = null;
			final TUnit[] unitValues = new TUnit[] { null, null };

			// Position of the edited unit in its block, or -1 when no block is given; a negative
			// index ends in the default branch's error text.
			int indexChangedUnit = parBlockOwner == null ? -1 : parBlockOwner
					.indexOf(originalUnit);

			// Pixel budget is the full sensor area, e.g. 1920 x 1080 = 2073600; the chosen area
			// must also be a multiple of bytesPerLine (1024) and at least 1024.
			final int imageSize = getMaxResolution().width
					* getMaxResolution().height;
			final int bytesPerLine = 1024;

			// First pass: when a dimension exceeds the maximum and the user agrees, both
			// dimensions, including the partner's edit panel target, are set to the full sensor
			// size, so the checks below start from a valid pair.
			if (indexChangedUnit == 0) {// "X resolution [pic]"
				unitValues[1] = parBlockOwner.get(1);
				if (changedUnit.getValueInt() > getMaxResolution().width
						&& TDialog
								.showMessage(
										msg
												+ "Too big resolution requested:\n\n"
												+ changedUnit
												+ "  >  "
												+ getMaxResolution().width
												+ "\n\n\n\tSet maximum resolution?")
								.equals(TDialog.ANSWER.OK)) {
					changedUnit.setValue(getMaxResolution().width);
					unitValues[1].setValue(getMaxResolution().height);
					TEditUnitPanel editPanel = unitValues[1].getEditPanel();
					if (editPanel != null)
						editPanel.getTargetUnit().setValue(
								getMaxResolution().height);
				}
			} else if (indexChangedUnit == 1) {// "Y resolution [pic]"
				unitValues[1] = parBlockOwner.get(0);
				if (changedUnit.getValueInt() > getMaxResolution().height
						&& TDialog
								.showMessage(
										msg
												+ "Too big resolution requested:\n\n"
												+ changedUnit
												+ "  >  "
												+ getMaxResolution().height
												+ "\n\n\n\tSet maximum resolution?")
								.equals(TDialog.ANSWER.OK)) {
					changedUnit.setValue(getMaxResolution().height);
					unitValues[1].setValue(getMaxResolution().width);
					TEditUnitPanel editPanel = unitValues[1].getEditPanel();
					if (editPanel != null)
						editPanel.getTargetUnit().setValue(
								getMaxResolution().width);
				}// if
			}

			TEditUnitPanel editPanel = null;
			switch (indexChangedUnit) {
			case 0: // "X resolution [pic]"
				errorMessage = null;
				// The partner is the Y unit, or the unit behind its open edit panel, so the checks
				// use the value the user currently sees.
				unitValues[1] = parBlockOwner.get(1);
				editPanel = unitValues[1].getEditPanel();
				if (editPanel != null) unitValues[1] = editPanel.getTargetUnit();

				// Each check shows the problem and asks; OK clamps the value and continues, while
				// Cancel returns the message at once and skips the later checks.
				if (answer == null
						&& changedUnit.getValueInt() < getMinResolution().width) {
					errorMessage = changedUnit.getName() + " too small:\n "
							+ changedUnit.toStringShortValue() + "  <  "
							+ getMinResolution().width;
					if (TDialog
							.showMessage(
									msg
											+ errorMessage
											+ "\n\n\t\tAdjust?")
							.equals(TDialog.ANSWER.OK)) {
						answer = null;
						errorMessage = null;
						changedUnit.setValue(getMinResolution().width);
					} else return errorMessage;
				}// if answer

				if (answer == null
						&& changedUnit.getValueInt() > getMaxResolution().width) {
					errorMessage = changedUnit.getName() + " too big:\n "
							+ changedUnit.toStringShortValue() + "  >  "
							+ getMaxResolution().width;
					if (TDialog
							.showMessage(
									msg
											+ errorMessage
											+ "\n\n\t\tAdjust?")
							.equals(TDialog.ANSWER.OK)) {
						answer = null;
						errorMessage = null;
						changedUnit.setValue(getMaxResolution().width);
					} else return errorMessage;
				}// if answer

				// Area check: X 4000 with Y 1000 against 2073600 gives 4000000, and on OK X
				// becomes 2073600 / 1000 = 2073.
				if (answer == null
						&& changedUnit.getValueInt()
								* unitValues[1].getValueInt() > imageSize) {
					errorMessage = changedUnit + "  too big:\n "
							+ changedUnit.getValueInt()
							* unitValues[1].getValueInt() + "  >  "
							+ imageSize;
					if (TDialog
							.showMessage(
									msg
											+ errorMessage
											+ "\n\n\t\tAdjust?")
							.equals(TDialog.ANSWER.OK)) {
						answer = null;
						errorMessage = null;
						changedUnit
								.setValue(imageSize
										/ unitValues[1].getValueInt());
					} else return errorMessage;
				}// if answer

				// Rounds the pixel count to the nearest multiple of 1024 and derives X, then Y,
				// from it. Example: X 1000, Y 700 gives 700000, which rounds to 684 * 1024 =
				// 700416, so X = round(700416 / 700) = 1001; then 1001 * 700 = 700700 rounds to
				// 700416 again and Y = round(700416 / 1001) = 700.
				int numPix = changedUnit.getValueInt()
						* unitValues[1].getValueInt();
				if (answer == null
						&& (numPix % bytesPerLine != 0
								|| numPix < bytesPerLine || numPix > imageSize)) {
					// Keep the number of pixels a multiple of bytesPerLine
					int newX;
					{
						int nBytes = Math.max((int) Math.round(((double) numPix)
								/ bytesPerLine) * bytesPerLine, bytesPerLine);
						newX = (int) Math.round(((double) (nBytes))
								/ unitValues[1].getValueInt());
					}

					newX = Math.max(newX, getMinResolution().width);
					// A derived X above the maximum width is halved rather than clamped.
					if (newX > getMaxResolution().width) newX >>= 1;
					changedUnit.setValue(newX);

					int newY;
					{
						int nBytes = Math.max((int) Math.round(((double) (changedUnit.getValueInt()
								* unitValues[1].getValueInt())) / bytesPerLine)
								* bytesPerLine, bytesPerLine);
						newY = (int) Math.round(((double) (nBytes))
								/ changedUnit.getValueInt());
					}

					newY = Math.max(newY, getMinResolution().height);
					unitValues[1].setValue(newY);
					// Refreshes the partner's edit panel so the adjusted Y shows there; the edited
					// unit itself was changed in place.
					if (editPanel != null) editPanel.update(false);
				}// if answer
				break;

			// Mirror of case 0 with width and height swapped: Y is checked against the height
			// limits and X is the partner recomputed from the rounded pixel count.
			case 1: // "Y resolution [pic]"
				errorMessage = null;
				unitValues[1] = parBlockOwner.get(0);
				editPanel = unitValues[1].getEditPanel();
				if (editPanel != null) unitValues[1] = editPanel.getTargetUnit();

				if (answer == null
						&& changedUnit.getValueInt() < getMinResolution().height) {
					errorMessage = changedUnit.getName() + " too small:\n "
							+ changedUnit.toStringShortValue() + "  <  "
							+ getMinResolution().height;
					if (TDialog
							.showMessage(
									msg
											+ errorMessage
											+ "\n\n\t\tAdjust?")
							.equals(TDialog.ANSWER.OK)) {
						answer = null;
						errorMessage = null;
						changedUnit.setValue(getMinResolution().height);
					} else return errorMessage;
				}// if answer

				if (answer == null
						&& changedUnit.getValueInt() > getMaxResolution().height) {
					errorMessage = changedUnit.getName() + " too big:\n "
							+ changedUnit.toStringShortValue() + "  >  "
							+ getMaxResolution().height;
					if (TDialog
							.showMessage(
									msg
											+ errorMessage
											+ "\n\n\t\tAdjust?")
							.equals(TDialog.ANSWER.OK)) {
						answer = null;
						errorMessage = null;
						changedUnit.setValue(getMaxResolution().height);
					} else return errorMessage;
				}// if answer

				if (answer == null
						&& changedUnit.getValueInt()
								* unitValues[1].getValueInt() > imageSize) {
					errorMessage = changedUnit + "  too big:\n "
							+ changedUnit.getValueInt()
							* unitValues[1].getValueInt() + "  >  "
							+ imageSize;
					if (TDialog
							.showMessage(
									msg
											+ errorMessage
											+ "\n\n\t\tAdjust?")
							.equals(TDialog.ANSWER.OK)) {
						answer = null;
						errorMessage = null;
						changedUnit
								.setValue(imageSize
										/ unitValues[1].getValueInt());
					} else return errorMessage;
				}// if answer

				numPix = changedUnit.getValueInt()
						* unitValues[1].getValueInt();
				if (answer == null
						&& (numPix % bytesPerLine != 0
								|| numPix < bytesPerLine || numPix > imageSize)) {
					// Keep the number of pixels a multiple of bytesPerLine
					int newY;
					{
						int nBytes = Math.max((int) Math.round(((double) numPix)
								/ bytesPerLine) * bytesPerLine, bytesPerLine);
						newY = (int) Math.round(((double) (nBytes))
								/ unitValues[1].getValueInt());
					}

					newY = Math.max(newY, getMinResolution().height);
					if (newY > getMaxResolution().height) newY >>= 1;
					changedUnit.setValue(newY);

					int newX;
					{
						int nBytes = Math.max((int) Math.round(((double) (changedUnit.getValueInt()
								* unitValues[1].getValueInt())) / bytesPerLine)
								* bytesPerLine, bytesPerLine);
						newX = (int) Math.round(((double) (nBytes))
								/ changedUnit.getValueInt());
					}

					newX = Math.max(newX, getMinResolution().width);
					unitValues[1].setValue(newX);
					if (editPanel != null) editPanel.update(false);
				}// if answer
				break;

			// Indices other than 0 and 1 are accepted unchanged; a unit not found in the block is
			// rejected with a message naming both.
			default:
				if (indexChangedUnit < 0)
					errorMessage = "originalUnit " + originalUnit
							+ "\n" + "does not belong to parBlockOwner = "
							+ "\n" + parBlockOwner;
				else errorMessage = null;
				break;
			}// switch

			return errorMessage;
		}
	};

	/**
	 * Shows the live resolution in the dialog; after acceptance it applies the edited size through
	 * setResolution and writes back the size actually in effect, which stays the old one if the
	 * camera refused the new size.
	 */
	@Override
	public boolean editProcessingParameterBlock() {
		if (processingParameterBlock.size() > 1) {
			processingParameterBlock.get(0).setValue(getResolution().width);
			processingParameterBlock.get(1).setValue(getResolution().height);
		}// if size()

		boolean accepted = super.editProcessingParameterBlock();
		if (accepted && processingParameterBlock.size() > 1) {
			Dimension aResolution = new Dimension(processingParameterBlock
					.get(0).getValueInt(),
					processingParameterBlock.get(1).getValueInt());
			setResolution(aResolution);
			processingParameterBlock.get(0).setValue(getResolution().width);
			processingParameterBlock.get(1).setValue(getResolution().height);
		}
		return accepted;
	}

	@Override
	public void onVBEvent(VBEvent vbEvent) {
		if (vbEvent.arg.equals(processingParameterBlock))
			return;
	}

	protected TCameraControlsProcessor controls = null;

	/**
	 * Image of the last single-frame capture, converted with the current colour model; it is also
	 * the payload of the streaming event.
	 */
	protected BufferedImage frameImage = null;

	protected TImageProcessor imageProcessor = null;

	private JMenuItem menuCapture;
	private JMenuItem menuStream;
	private JMenuItem menuRecord;
	private JCheckBoxMenuItem menuSendImageSynchronously;

	/**
	 * <b>true</b> if camera is in recording mode.<br>
	 * Writes timed sequence of files.
	 */
	protected boolean recording = false;

	/**
	 * Releases the camera by its number when the object is finalized; hiding the window does not
	 * do this.
	 */
	@Override
	public void finalize() {
		closeCamera(iCameraNum);

		super.finalize();
	}

	/**
	 * The item texts added here are the commands actionPerformed compares, and some are renamed at
	 * run time (Stream image and Stop Streaming, Record synchronized and Stop recording) to switch
	 * what the next click on the same item does.
	 */
	@Override
	public void addMenus(boolean withParameters) {
		super.addMenus(withParameters);

		JMenu jMenu = null;
		// adding items to the top menu bar

		jMenu = addJMenu("File", null, 0);
		addJMenuItem("Info", jMenu, KeyEvent.VK_I);
		menuCapture = addJMenuItem("Capture", jMenu, KeyEvent.VK_C);
		menuStream = addJMenuItem("Stream image", jMenu, KeyEvent.VK_V);
		menuRecord = addJMenuItem("Record synchronized", jMenu, KeyEvent.VK_R);
		menuSendImageSynchronously = addJCheckBoxMenuItem(
				"Send image Synchronously", jMenu, KeyEvent.VK_N, false);

		jMenu = getJMenu("Parameters", null);

		addJMenuItem("Binning", jMenu, KeyEvent.VK_B);
		jMenuItem = addJMenuItem("Image Type", jMenu, KeyEvent.VK_T);
		// Auto Stop starts selected only in debug mode; when selected, the next streamed or
		// recorded acquisition fires the matching stop item.
		menuAutoStop = addJCheckBoxMenuItem("Auto Stop Recording", jMenu,
				KeyEvent.VK_A, isDebug);
	}

	/**
	 * Colour model used to turn the FITS data into an image; the Color Model menu changes it and
	 * also updates the current header.
	 */
	protected TFitsHeader.ColorModel colorModel = TFitsHeader.defaultColorModel;

	protected JCheckBoxMenuItem menuAutoStop;

	/**
	 * <b>Overrides</b> {@link AProcessor#actionPerformed(ActionEvent)}<br>
	 */
	@Override
	public void actionPerformed(ActionEvent actionEvent) {

		// Stores the command and source in inherited fields, which the streaming listener also
		// overwrites.
		actionCommand = actionEvent.getActionCommand();
		actionSource = actionEvent.getSource();

		if (actionSource instanceof JMenuItem) {
			jMenuItem = (JMenuItem) actionSource;
			// Receives binning at [0] and image type at [1] from getFormatROI.
			int[] iMinMaxType = new int[3];

			if (actionCommand.startsWith("Color Model")) {
				colorModel = TFitsHeader.selectColorModel(colorModel);
				jMenuItem.setText("Color Model = " + colorModel);
				if (hdu != null) hdu.colorModel = colorModel;
				return;
			} else if (actionCommand.startsWith("Image Type")) {
				String errorMessage = getFormatROI(dResolution, iMinMaxType);
				if (errorMessage == null) {
					Vector<String> options = getOptionsImageType();
					if (options != null && options.size() > 0) {
						int selection = -1;
						for (int i = 0; i < options.size(); i++) {
							TUnit tempUnit = TUnit.parseUnit(options.get(i));
							if (tempUnit != null
									&& tempUnit.getValueInt() == iMinMaxType[1]) {
								selection = i;
								break;
							}
						}// for i

						selection = TDialog.selectItem("Select "
								+ actionCommand, options, selection);
						if (selection >= 0) {
							TUnit newUnit = TUnit.parseUnit(options
									.get(selection));
							if (newUnit == null) {
								TDialog.showMessage("\n\tError in setFormatROI:"
										+ "\n\nCan't parse unit from '"
										+ options.get(selection) + "'");
								return;
							}

							errorMessage = setFormatROI(getResolution(),
									iMinMaxType[0], newUnit.getValueInt());
							if (errorMessage != null) {
								TDialog.showMessage("\n\tError in setFormatROI:"
										+ "\n\n" + errorMessage);
								return;
							}// if
							jMenuItem.setText("Image Type "
									+ options.get(selection));
						}// if selection >= 0
					}// if options != null
				} else TDialog
						.showMessage("\n\tError in getFormatROI:" + "\n\n"
								+ errorMessage);
				return;
			} else if (actionCommand.startsWith("Binning")) {
				String errorMessage = getFormatROI(dResolution, iMinMaxType);
				if (errorMessage == null) {
					Vector<String> options = getOptionsBinning();
					if (options != null && options.size() > 0) {
						int selection = TDialog.selectItem("Select "
								+ actionCommand, options, iMinMaxType[0] - 1);
						if (selection >= 0) {
							try {
								iMinMaxType[0] = Integer.parseInt(options
										.get(selection));
							} catch (Exception exc) {
								exc.printStackTrace();
							}

							errorMessage = setFormatROI(getResolution(),
									iMinMaxType[0], iMinMaxType[1]);
							if (errorMessage != null) TDialog
									.showMessage("\n\tError in setFormatROI:"
											+ "\n\n" + errorMessage);
							else jMenuItem.setText("Binning = "
									+ iMinMaxType[0]);
						}// if selection >= 0
					}// if options != null
				} else TDialog
						.showMessage("\n\tError in getFormatROI:" + "\n\n"
								+ errorMessage);
				return;
			} else if (actionCommand.equals("Info")) {
				showInfo();
				return;
			} else if (actionCommand.equals("Capture")) {
				captureFrame(true);
				return;
			} else if (actionCommand.equals("Stream image")) {
				jMenuItem.setText("Stop Streaming");
				streamImage();
				return;
			} else if (actionCommand.equals("Stop Streaming")) {
				jMenuItem.setText("Stream image");
				stop();
				return;
			} else if (actionCommand.equals("Record synchronized")) {
				errorMessage = startCapture();
				if (errorMessage != null) {
					TDialog.showMessage("\n\tERROR in startCapture():" + "\n\n   "
							+ errorMessage);
					return;
				}
				jMenuItem.setText("Stop recording");
				menuCapture.setEnabled(false);
				menuStream.setEnabled(false);
				jMenu = getJMenu("Parameters", getJMenuBar());
				if (jMenu != null) jMenu.setEnabled(false);
				recording = true;

				if (synchronizationProcessor != null) this
						.setStatusLabel(""
								+ synchronizationProcessor.getStartTime());
				else this.setStatusLabel("Recording started.");
				return;
			} else if (actionCommand.equals("Stop recording")) {
				errorMessage = stopCapture();
				if (errorMessage != null) {
					TDialog.showMessage("\n\tERROR in stopCapture():" + "\n\n   "
							+ errorMessage);
					return;
				}
				jMenuItem.setText("Record synchronized");
				menuCapture.setEnabled(true);
				menuStream.setEnabled(true);
				jMenu = getJMenu("Parameters", getJMenuBar());
				if (jMenu != null) jMenu.setEnabled(true);
				recording = false;
				this.setStatusLabel("Recording stopped.");
				return;
			}
		}

		// Everything not handled above, including non-menu sources, goes to AProcessor.
		super.actionPerformed(actionEvent);
	}

	/**
	 * Body of a streaming run started by streamImage: it locks the menus, starts capture, acquires
	 * frames until waitIfPaused returns true or an acquisition fails, then stops capture and
	 * restores the menus. Only onVBEvent does work; the registration methods are empty.
	 */
	private IVBEventListener privateStreamingListener = new IVBEventListener() {

		@Override
		public void setOwner(Object aTarget) {
		}

		@Override
		public void addVBEVentListener(IVBEventListener aVBEventListener) {
		}

		@Override
		public void removeVBEVentListener(IVBEventListener aVBEventListener) {
		}

		@Override
		public void onVBEvent(VBEvent vbEvent) {
			TSystem.println("\t\t\t %s.privateStreamingListener.onVBEvent:ENTER",
					this.getClass().getName());

			jMenuItem = ACamera.this.getJMenuItem("Stream image",
					ACamera.this.getJMenu("File", getJMenuBar()),
					getJMenuBar());

			// Relabels the stream item and disables Capture, Record and Parameters so no other
			// acquisition runs alongside the stream.
			if (jMenuItem != null) jMenuItem.setText("Stop Streaming");
			ACamera.this.menuCapture.setEnabled(false);
			ACamera.this.menuRecord.setEnabled(false);
			jMenu = ACamera.this.getJMenu("Parameters", getJMenuBar());
			if (jMenu != null) jMenu.setEnabled(false);

			errorMessage = ACamera.this.startCapture();
			if (errorMessage != null) {
				TDialog.showMessage("\n\tERROR in startCapture() in "
						+ "privateStreamingListener:" + "\n\n   "
						+ errorMessage);
				return;
			}

			// Each pass acquires one frame through getVideoData0, which also adjusts exposure and
			// gain for the next pass; the first error is shown in the plot label and ends the
			// loop.
			while (!ACamera.this.waitIfPaused()) {
				if (menuAutoStop.isSelected()
						&& menuStream.getText().startsWith("Stop ")) actionPerformed(new ActionEvent(
						menuStream, 13,
						menuStream.getText()));
				errorMessage = ACamera.this.getVideoData0();
				if (errorMessage != null) {
					ACamera.this.setPlotLabel(errorMessage);
					System.out
							.println("\t\t\t\t\t\t\t privateStreamingListener.ERROR: "
									+ "\n" + errorMessage);
					break;
				}// if
			}// while

			// Appends the stop time to the current status text.
			String msg = (ACamera.this.getStatusLabel() == null ? "" : ACamera.this
					.getStatusLabel().getText() + ".  ")
					+ "Stopped at " + TDateTime.currentTimeString(false);
			ACamera.this.setStatusMessage(msg, false, Color.BLACK, -1);

			errorMessage = ACamera.this.stopCapture();
			if (errorMessage != null) {
				TDialog.showMessage("\n\tERROR in stopCapture() in "
						+ "privateStreamingListener:" + "\n\n   "
						+ errorMessage);
				return;
			}
			jMenuItem = ACamera.this.getJMenuItem("Stop Streaming",
					ACamera.this.getJMenu("File", getJMenuBar()),
					getJMenuBar());

			if (jMenuItem != null) jMenuItem.setText("Stream image");
			ACamera.this.menuCapture.setEnabled(true);
			ACamera.this.menuRecord.setEnabled(true);
			jMenu = ACamera.this.getJMenu("Parameters", getJMenuBar());
			if (jMenu != null) jMenu.setEnabled(true);

			TSystem.println("\t\t\t %s.privateStreamingListener.onVBEvent: EXIT",
					this.getClass().getName());
			return;
		}// onVBEvent
	};// privateStreamingListener

	/** Streams images on a private thread. */
	public boolean streamImage() {
		boolean accepted = false;
		this.stop();

		privateThread = vbEventListenerList.fireSingleEvent(new VBEvent(this,
				this, 1957, this.getClass().getSimpleName()
						+ ".streamImage()", frameImage),
				privateStreamingListener);

		return accepted;
	}

	public Dimension getResolution() {
		return dResolution;
	}

	/**
	 * Reads the current binning and image type, then requests the new size with them;
	 * dResolution's fields are copied only on success, so a refused size keeps the old resolution
	 * and shows a dialog. A null request becomes the minimum resolution.
	 */
	protected Dimension setResolution(Dimension desiredResolution) {
		if (desiredResolution == null) desiredResolution = new Dimension(
				minResolution);

		Dimension resolution = new Dimension();

		int[] iMinMaxType = new int[] { -1, -1, -1 };

		String errorMessage = getFormatROI(resolution, iMinMaxType);
		if (errorMessage != null) {
			this.setStatusLabel(errorMessage);
			return this.getResolution();
		}

		errorMessage = setFormatROI(desiredResolution, iMinMaxType[0],
				iMinMaxType[1]);
		if (errorMessage == null) {
			dResolution.width = desiredResolution.width;
			dResolution.height = desiredResolution.height;
		} else TDialog.showMessage("\n\tFAILED to "
				+ "setImageFormat(" + desiredResolution.width + ", "
				+ desiredResolution.height + ") :-(");

		return this.getResolution();
	}

	/**
	 * Ensures the X and Y resolution and place parameters exist. A correctly typed saved X or Y is
	 * clamped into the minimum to maximum range and copied into dResolution, e.g. a saved 5000
	 * with maximum width 1920 gives 1920; a missing one is created from the current resolution,
	 * and a wrongly typed one is overwritten with it.
	 */
	@Override
	protected void initializeParameters() {
		TUnit parameter = null;

		String TNTN = null;
		TNTN = "X resolution [pic]";
		parameter = processingParameterBlock.getParameterByName(false, TNTN);
		if (parameter == null || !parameter.getType().equals(DataType.INT)
				|| !parameter.getUnit().equals(Unit.PIX)) if (parameter == null) {
			parameter = new TUnit(TNTN, this.getResolution().width, Unit.PIX);
			processingParameterBlock.add(parameter);
		} else {
			parameter.setValue(this.getResolution().width);
			parameter.setUnit(Unit.PIX);
		} // if parameter not correct.
		else {
			dResolution.width = Math.max(Math.min(this.getMaxResolution().width,
					parameter.getValueInt()), this.getMinResolution().width);
			parameter.setValue(dResolution.width);
		}

		TNTN = "Y resolution [pic]";
		parameter = processingParameterBlock.getParameterByName(false, TNTN);
		if (parameter == null || !parameter.getType().equals(DataType.INT)
				|| !parameter.getUnit().equals(Unit.PIX)) if (parameter == null) {
			parameter = new TUnit(TNTN, this.getResolution().height, Unit.PIX);
			processingParameterBlock.add(parameter);
		} else {
			parameter.setValue(this.getResolution().height);
			parameter.setUnit(Unit.PIX);
		} // if parameter not correct.
		else {
			dResolution.height = Math.max(Math.min(this
					.getMaxResolution().height, parameter.getValueInt()),
					this.getMinResolution().height);
			parameter.setValue(dResolution.height);
		}

		// --place, when given as a string, sets or creates the place parameter; otherwise a
		// missing one gets a default name and an existing one keeps its value.
		TNTN = "Place (name)";
		parameter = processingParameterBlock.getParameterByName(false, TNTN);
		{
			TOptParser.TOption option = this.getOptParser().getOption(
					"--place");
			if (option != null && option.getType().equals(DataType.STRING)
					&& option.isPresent()) if (parameter == null) {
				parameter = new TUnit(TNTN, option.getValueString(),
						Unit.NONE);
				processingParameterBlock.add(parameter);
			} else parameter.setValue(option.getValueString());
			else if (parameter == null) {
				parameter = new TUnit(TNTN, "SomeWhere", Unit.NONE);
				processingParameterBlock.add(parameter);
			}
		}
	}

	/**
	 * Uses the subclass's info text when it gives one, otherwise a model line and a colour or mono
	 * line, then appends name, description and values of each available control; writeFITSfile
	 * searches this text for the sensor temperature.
	 */
	protected String getInfoText() {
		String infoText = getCameraInfoText();

		if (infoText == null) {
			infoText = "\n\t" + getCameraModel();
			if (isColorCamera()) infoText += "\n Color Camera: bayer pattern["
					+ getColorBayer() + "]: ";
			else infoText += "\n Mono camera";
		} else infoText = "\n" + infoText;

		infoText += "\n\tgetMaxControls() = " + nMAX_CONTROLs;

		for (int i = 0; i < nMAX_CONTROLs; i++) {
			infoText += "\n Control[" + i + "]: \t" + getControlName(i) + ":";
			if (!isAvailableControl(i)) infoText += "\t\t  Unavailable.";
			else {
				infoText += "\n   Description:  " + getControlDescription(i);
				infoText += "\n   Values:  " + getControlValues(i);
			}
		}// for (int i = 0; i < nMAX_CONTROLs; i++)

		return infoText;
	}

	/**
	 * Builds and shows the text on a new thread, so the menu handler is not blocked while the
	 * dialog is open.
	 */
	protected void showInfo() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				TDialog.showMessage(getInfoText());
			}// run()
		}).start();
	}

	protected void updateStatus() {
		if (controls != null) controls.updateStatus();
	}

	/**
	 * Thread of the last single-frame capture; it notifies its own monitor when done, so the next
	 * capture can wait for it.
	 */
	private Thread captureThread = null;

	/**
	 * @param withStatus
	 *            <b>true</b> to capture a frame on a new thread;
	 *            <b>false</b> is not implemented.
	 */
	private void captureFrame(final boolean withStatus) {
		// Waits at most one second for the previous capture to notify; after that the reference is
		// dropped and a new capture starts even if the old thread is still running.
		if (captureThread != null && captureThread.isAlive()) {
			synchronized (captureThread) {
				try {
					captureThread.wait(1000);
				} catch (InterruptedException ie) {
					ie.printStackTrace();
				}// catch
			}// synchronized

			captureThread = null;
		}// if captureThread

		if (withStatus) {
			captureThread = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						String statusMsg = "CAPTURING...";
						setStatusLabel(statusMsg, Color.MAGENTA);
						System.out.println(statusMsg);
						// captureFrame() returns the new header or null; on null the failure is
						// shown and the previous frameImage is kept.
						hdu = captureFrame();
						if (hdu == null) {
							statusMsg = "captureFrame failed :-(";
							setStatusLabel(statusMsg, Color.RED);
							System.out.println(statusMsg);
						} else {
							frameImage = hdu.getImage(colorModel);
							
							// Tells the image processor that a new frame is ready, passing
							// START_PROCESSING as the counter argument.
							if (imageProcessor != null)
								imageProcessor
										.processInputDataPart(
												0,
												START_PROCESSING,
												0,
												-13,
												(TUnit[]) null);
						}// else
					} catch (Exception exc) {
						exc.printStackTrace();
					}
					// notifyAll needs this thread's own monitor, which captureFrame(boolean) waits
					// on.
					synchronized (Thread.currentThread()) {
						try {
							Thread.currentThread().notifyAll();
						} catch (IllegalMonitorStateException exc) {
						}
					}// synchronized
				}// run()
			});

			captureThread.start();

			// Refreshes the controls panel right after the thread starts, not when the capture
			// completes.
			updateStatus();
		} else
		{
			VBException.stopHere("\n\tUNIMPLEMENTED", true);
			updateStatus();
		}// else
	}

	/**
	 * Returns a non-negative camera ID on success or a negated error code; the constructor relies
	 * on that sign.
	 */
	protected abstract int openCamera(final int iCameraNum) throws VBException;

	protected abstract int closeCamera(final int iCameraNum);

	protected abstract void initCamera();

	protected abstract Dimension getCameraSize();

	protected abstract String getCameraModel();

	/**
	 * Element 1 is the saturation level the exposure control compares the peak brightness with.
	 */
	protected abstract int[] getBrightnessLimits();

	protected abstract boolean isColorCamera();

	/**
	 * Must return 0 to 3, the range BayerPattern.parse accepts.
	 */
	protected abstract int getColorBayer();

	protected abstract String getColorBayerName(final int iIndex);

	protected abstract int getMaxControls();

	protected abstract String getControlName(final int iIndex);

	protected abstract String getControlDescription(final int iIndex);

	protected abstract String getControlValues(final int iIndex);

	protected abstract String getCameraInfoText();

	protected abstract int getControlType(final int iIndex);

	protected abstract boolean setControlValue(final int iIndex,
			final long lValue, final boolean bAuto);

	protected abstract String getControlValue(final int iIndex,
			final int[] iValue, final boolean[] bAuto);

	protected abstract String getControlValueMin(final int iIndex,
			final int[] iValue);

	protected abstract String getControlValueMax(final int iIndex,
			final int[] iValue);

	protected abstract String getControlValueDefault(final int iIndex,
			final int[] iValue);

	protected abstract boolean isAvailableControl(final int iIndex);

	protected abstract boolean isAutoSupportedControl(final int iIndex);

	protected abstract boolean isAutoSetControl(final int iIndex);

	protected abstract boolean isWritableControl(final int iIndex);

	/**
	 * Results are null on success or an error text; the int array is an out-parameter that
	 * receives the limit in element 0.
	 */
	protected abstract String getMaxWidthROI(final int[] iValue);

	protected abstract String getMaxHeightROI(final int[] iValue);

	protected abstract String setFormatROI(final Dimension aResolution,
			final int iBinning, final int iImgFormat);

	/**
	 * Callers read the binning from iMinMaxType[0] and the image type from iMinMaxType[1].
	 */
	protected abstract String getFormatROI(final Dimension aResolution,
			final int[] iMinMaxType);

	/**
	 * Binning options must parse as integers; image-type options must parse as TUnit values whose
	 * int value is the format code passed to setFormatROI.
	 */
	protected abstract Vector<String> getOptionsBinning();

	protected abstract Vector<String> getOptionsImageType();

	/**
	 * Both return null on success; recording and streaming call them around their acquisitions.
	 */
	protected abstract String startCapture();

	protected abstract String stopCapture();

	/**
	 * @return <b>null</b> if not error.<br>
	 *         errorMessage if found.
	 */
	protected abstract String getVideoData();

	/**
	 * Start and end of the latest acquisition; the start is written as DATE-OBS and also names the
	 * FITS file and its day and hour folders.
	 */
	protected TUnit uStartAcquireTime = new TUnit("DATE-OBS",
			new TDateTime(false), Unit.DATETIME);
	protected TUnit uEndAcquireTime = new TUnit("Image acquisition END time",
			new TDateTime(false), Unit.DATETIME);
	/**
	 * Set before each recorded acquisition and cleared by adjustCameraParameters when the sky is
	 * too bright at minimum exposure, which skips writing that frame.
	 */
	private boolean fWriteFITSfile;

	/**
	 * @return <b>null</b> if not error.<br>
	 *         errorMessage if found.
	 */
	private String getVideoData0() {
		String errorMessage = null;

		// The timestamps wrap only the getVideoData call, so the recorded start and end times
		// cover the hardware read itself.
		uStartAcquireTime.getValueDateTime().setCurrent();
		errorMessage = getVideoData();
		uEndAcquireTime.getValueDateTime().setCurrent();

		if (errorMessage == null && hdu != null) {
			// Requests an image with a null colour model when the header has none yet, so the
			// exposure control and writer can use it.
			if (hdu.getImage() == null) hdu.getImage(null);
			adjustCameraParameters();
		}// if success

		return errorMessage;
	}// getVideoData0()

	/**
	 * Shows the frame and its labels on the main processor's first plot panel and then on this
	 * processor's own, skipping either one that has no panel.
	 */
	private void showHDU() {
		TPlotPanel plotPanel = null;

		AProcessor mainProcessor = getMainProcessor();
		if (hdu != null && mainProcessor != null
				&& mainProcessor.getPlotPanel(0, true) != null) {
			plotPanel = mainProcessor.getPlotPanel(0, true);
			plotPanel.setRadarImage(hdu.getImage());
			plotPanel.setPlotLabel(TFitsHeader.infoCamera(null, hdu, 1));
			mainProcessor.setPlotLabel(TFitsHeader
					.infoCamera(null, hdu, 0));
		}// if

		AProcessor copyProcessor = this;
		if (hdu != null && copyProcessor != null
				&& copyProcessor.getPlotPanel(0, true) != null) {
			plotPanel = copyProcessor.getPlotPanel(0, true);
			plotPanel.setRadarImage(hdu.getImage());
			plotPanel.setPlotLabel(TFitsHeader.infoCamera(null, hdu, 1));
			copyProcessor.setPlotLabel(TFitsHeader
					.infoCamera(null, hdu, 0));
		}
	}

	/**
	 * Single-frame capture used by the Capture menu; returns the new header or null on failure.
	 */
	protected abstract TFitsHeader captureFrame();

	protected abstract TUnit[] getGeoCoordinates();

	/**
	 * Handles one synchronization tick: when recording, it starts capture, acquires one frame,
	 * stops capture and writes the FITS file unless the frame was marked too bright. dataUnits[0]
	 * must hold the tick's date-time for the status line. Returns null or the first error text.
	 */
	@Override
	public String processInputDataPart(int numInputParts, int iCounter,
			int countUnits, int iBinsAccumulated, TUnit... dataUnits) {
		errorMessage = null;

		TSystem.println("\t\t\t %s.processInputDataPart:ENTER",
				this.getClass().getName());

		// Without a frame window every tick records.
		if (isFrame() == false) recording = true;

		if (recording) {
			// With Auto Stop selected the stop item is fired, which clears recording and restores
			// the menus, yet this tick still acquires and writes its frame.
			if (isFrame() && menuAutoStop.isSelected()
					&& menuRecord.getText().startsWith("Stop ")) actionPerformed(new ActionEvent(
					menuRecord, 13,
					menuRecord.getText()));

			this.setStatusLabel(
					"Recording: "
							+ dataUnits[0].getValueDateTime()
									.toStringShortValue() + " ...",
					Color.BLUE);

			// Reset for each frame; adjustCameraParameters may clear it before the write below.
			fWriteFITSfile = true;

			errorMessage = startCapture();

			if (errorMessage != null) {
				TDialog.showMessage("\n\tERROR in startCapture():" + "\n\n   "
						+ errorMessage);
				return errorMessage;
			}

			if (imageProcessor == null) ;

			errorMessage = getVideoData0();
			if (errorMessage != null) {
				ACamera.this.setPlotLabel(errorMessage);
				this.setStatusLabel(errorMessage, Color.RED);
				System.out
						.println("\t\t\t\t\t\t\t privateStreamingListener.ERROR: "
								+ "\n" + errorMessage);
				return errorMessage;
			}// if

			errorMessage = stopCapture();
			if (errorMessage != null) {
				TDialog.showMessage("\n\tERROR in stopCapture():" + "\n\n   "
						+ errorMessage);
				return errorMessage;
			}

			if (fWriteFITSfile) writeFITSfile();

			TSystem.println("\t\t\t %s.processInputDataPart: EXIT: 1228",
					this.getClass().getName());
			return errorMessage;
		}// if recording

		TSystem.println("\t\t\t %s.processInputDataPart: EXIT",
				this.getClass().getName());
		return errorMessage;
	}

	/**
	 * Gain as a linear factor; the exposure control compares it with a minimum of 1.0, and it is
	 * also the BSCALE card value.
	 */
	protected abstract double getGainLinear();

	/**
	 * Receives the target linear factor and the gain control's minimum when reducing or its
	 * maximum when increasing.
	 */
	protected abstract void setGainLinear(final double aGain,
			final int targetControlValue);

	/**
	 * Looked up again on every adjustment so they follow the controls processor.
	 */
	protected TCameraControl ccGain = null;
	protected TCameraControl ccExposure = null;
	/**
	 * Peak brightness of the latest frame and how many pixels have it, written into the FITS
	 * header.
	 */
	protected TUnit uOverExposedValue = new TUnit("OverExpValue", 0, Unit.NONE);
	protected TUnit uOverExposedCount = new TUnit("OverExpNumberOfPixels", 0,
			Unit.NONE);
	/**
	 * Built from the latest frame in adjustCameraParameters and added as cards by fillFitsCards,
	 * so they stay null until the first adjustment.
	 */
	protected TUnit uGain = null;
	protected TUnit uAmplification = null;
	protected TUnit uExposure = null;
	protected TUnit uExposureD = null;

	/**
	 * Automatic exposure control.<br>
	 * If the peak brightness is saturated in more than 1/10 of the pixels, the
	 * linear gain is reduced (or, at minimum gain, the exposure).<br>
	 * If the peak is below half of the range, or saturated in fewer than 1/100
	 * of the pixels, the exposure is increased by 1/4 (or, at maximum
	 * exposure, the linear gain).
	 */
	private void adjustCameraParameters() {
		// Without a control found under this name no brightness is measured, no cards are filled
		// and only the status line is updated.
		ccGain = controls.getCameraControl("gain", null);
		if (ccGain != null) {
			final double gainMin = 1.0;
			getGainLinearMax();
			double gainCurrent = getGainLinear();

			double[] minMaxValue = null;

			buffImage = hdu.getBrightness(hdu.getByteBuffer(), buffImage);
			final Object[][] buffMinmaxcount = DorsaVan_2.minmaxCount(buffImage);

			if (minMaxValue == null) minMaxValue = new double[2];
			for (int i = 0; i < 2; i++)
				minMaxValue[i] = (Integer) buffMinmaxcount[i][0];

			// Row 1 holds the peak value at [1][0] and the number of pixels reaching it at [1][1];
			// both are kept for the FITS header.
			int countPixelsMax = (Integer) buffMinmaxcount[1][1];
			// 2-D array containing min and max values with their counts.
			uOverExposedValue.setValue(((Integer) buffMinmaxcount[1][0]).intValue());
			uOverExposedCount.setValue(((Integer) buffMinmaxcount[1][1]).intValue());

			this.uGain = new TUnit("Gain", //
					(this.ccGain == null ? -1 : ccGain.getControlValue()),
					Unit.NONE);

			this.uAmplification = new TUnit("Amplification", //
					this.getGainLinear()
					, Unit.NONE);

			this.ccExposure = controls.getCameraControl("Exposure", null);

			uExposure = new TUnit("Expos_us", //
					(ccExposure == null ? -1 : ccExposure.getControlValue()),
					Unit.NONE);
			uExposureD = new TUnit("Exposure", //
					(ccExposure == null ? -1. : //
					(double) (ccExposure.getControlValue()) * 1.e-6), Unit.SEC);
			// Cards are filled before exposure or gain change below, so the header records the
			// settings used for this frame, not the next one.
			fillFitsCards();

			final double imageMaxValue = minMaxValue[1];
			final double imageMinValue = minMaxValue[0];

			// Used squared (0.25) in the reductions, which keep 75% of the range above the
			// minimum, and unsquared as the half-range underexposure test.
			final double threshold = 0.5;
			final int iImgMax = this.getBrightnessLimits()[1];
			TSystem.println(String.format(
					"dImgMax = %g,  iImgMax = %d,  dImgMin = %g",
					imageMaxValue, iImgMax, imageMinValue));

			// Overexposed when the peak reaches the saturation level in more than a tenth of the
			// pixels, e.g. more than 100000 of a 1000000-pixel frame.
			if (imageMaxValue >= iImgMax
					&& countPixelsMax > buffImage.getLength() / 10) {

				TSystem.println(String.format(
						"\t\t\tOverExposed:  %g >= %d  %d pixels.",
						imageMaxValue, iImgMax, countPixelsMax));

				if (gainCurrent > gainMin) {
					// Decrease Amplification
					final double gainAmplificationLinear = gainMin + (gainCurrent - gainMin) * (1 - threshold * threshold);
					this.setGainLinear(gainAmplificationLinear, (int) ccGain.getMinValue());

					TSystem.println(String
									.format("\t\t\t Gain (linear) reduced to %g",
											gainAmplificationLinear));
				} else {
					{
						String msg = String.format(
								"\tGain (linear) = %g, Exposure = %d [us] ->  ", gainCurrent, this.ccExposure
										.getControlValue());

						final double exposureCurrent = this.ccExposure
								.getControlValue();
						final double exposureMin = this.ccExposure
								.getMinValue();

						if (exposureCurrent > exposureMin) {
							// Decrease exposure time
							double nextExposure;
							// Example: exposure 1000000 with minimum 32 becomes round(999968 *
							// 0.75 + 32) = 750008; at 34 or below the result is truncated instead
							// of rounded.
							if (exposureCurrent > 34)
								nextExposure = (int) Math.round((exposureCurrent - exposureMin)
										* (1 - threshold * threshold)
										+ exposureMin);
							else
								nextExposure = (int) ((exposureCurrent - exposureMin)
										* (1 - threshold * threshold)
										+ exposureMin);
							ccExposure.setControlValue((int) nextExposure, false);

							TSystem.println(String.format(
									"\t\t\t Exposure reduced to %g [us]",
									nextExposure));

							msg += String.format("%g  (min = %g)", nextExposure, exposureMin);
						} else {
							msg += "\n\t\t\tToo bright sky.  (Need a smaller aperture?)" +
									"\n\t\t\tSkipping image to save disk space...  :-(";
							// At minimum gain and minimum exposure the frame is marked and not
							// written.
							fWriteFITSfile = false;
							this.setStatusLabel("Too bright sky  :-(",
									Color.RED);
						}
						TSystem.println(msg);
					}
				}// else
			} else if (imageMaxValue < threshold * iImgMax || imageMaxValue >=
					iImgMax && countPixelsMax < buffImage.getLength() / 100) {

				// Reached when the peak is below half the saturation level, or reaches it in fewer
				// than a hundredth of the pixels; && binds tighter than || in that condition.
				double exposureCurrent = this.ccExposure.getControlValue();
				// Exposure ceiling is the synchronization period times 100, capped at 1000000; the
				// default 10000 ms period gives exactly 1000000.
				final double exposureMax = (int) Math.min(synchronizationProcessor
						.getPeriod() * 100, 1000000);

				TSystem.println(String.format(
						"%g < %g (%d * %g)\n\tExposure = %g  (max = %g)",
						imageMaxValue, iImgMax * threshold, iImgMax,
						threshold, exposureCurrent, exposureMax));

				if (exposureCurrent < exposureMax) {
					String msg = String.format(
							"\t\t\t Gain (linear) = %g, Exposure = %d  ->  ",
							exposureCurrent, this.ccExposure.getControlValue());

					// Increase exposure time
					exposureCurrent += exposureCurrent * 0.25 > 0 ? exposureCurrent * 0.25
							: 1;
					// Exposure grows by a quarter, e.g. 400000 to 500000, or by 1 when it is 0,
					// and is then capped at the ceiling.
					exposureCurrent = Math.min(exposureCurrent, exposureMax);

					ccExposure.setControlValue((int) exposureCurrent, false);

					TSystem.println(String.format(
							"\t\t\t Exposure increased to %g [us]",
							exposureCurrent));
					msg += String.format("%g", exposureCurrent);
					TSystem.println(msg);
				} else {
					final double amplificationMin = 1.0;
					double amplificationCurrent = getGainLinear();
					// Once exposure is at the ceiling, linear gain grows by a quarter instead,
					// e.g. 4 to 5, capped at getGainLinearMax.
					amplificationCurrent += amplificationCurrent * 0.25 > 0 ? amplificationCurrent * 0.25
							: 1;
					amplificationCurrent = Math.min(amplificationCurrent,
							getGainLinearMax());
					setGainLinear(amplificationCurrent, (int) ccGain.getMaxValue());

					TSystem.println(String.format(
							"\t\t\t Gain (linear) increased to %g",
							amplificationCurrent));
				}// else Exposure < exposureMax
			}// else

			final int gainCtrlValue = (this.ccGain == null ? -1 : this.ccGain
					.getControlValue());

			this.setStatusLabel((fWriteFITSfile ? "Recorded: " : "Skipped: ")
					+ uEndAcquireTime.getValueDateTime().toStringShortValue()
					+ ",  gain = " + gainCtrlValue + " => "
					+ this.ccGain.getControlValue());
		} else
		{
			this.setStatusLabel("Recorded: "
					+ uEndAcquireTime.getValueDateTime().toStringShortValue()
					+ ",  gain = " + this.ccGain);
		}
	}// adjustCameraParameters()

	protected abstract double getGainLinearMax();

	private TFITSImage fitsImage = null;

	/**
	 * Stores the latest header as a FITS file in an hour folder inside a day folder under a root,
	 * after freeing space if it is low, optionally adds the frame to an hourly movie, then updates
	 * latest.png and index.html and may send the header when -C is given.
	 */
	private void writeFITSfile() {
		if (fitsImage == null) ;

		// File name is the start time's text with colons removed and spaces turned into dots.
		String fileName = uStartAcquireTime.getValueDateTime().toString()
				.replaceAll(":", "").replaceAll(" ", ".");

		// -O, when given, is the root of the recorded files, in a folder per camera.
		TOption optionO = optParser == null ? null : optParser.getOption("-O");
		// With -O the root is a subfolder named by getPlaceCameraName and is created if needed;
		// without it a fixed default root is used.
		File prepareDirectory = optionO != null && optionO.isPresent()
				? new File(optionO.getValueString(), getPlaceCameraName()) : new File("/Volumes/BIVB-0/images");
		if (optionO != null && optionO.isPresent()) prepareDirectory.mkdirs();

		// Falls back to other directories until a writable one is found.
		for (int i = 0; i < 3; i++)
			if (prepareDirectory.exists() && prepareDirectory.isDirectory()
					&& prepareDirectory.canWrite()) break;
			else {
				switch (i) {
				case 0:
					// First fallback: images/ plus the place-camera name under HOME, created if
					// missing.
					prepareDirectory = new File(System.getenv("HOME")
							+ File.separator + "images" + File.separator
							+ getPlaceCameraName());

					if (!prepareDirectory.exists()) {
						if (!prepareDirectory.mkdirs()) {
							TSystem.println("\n\n\n\tCan't create directory '"
									+ prepareDirectory.getAbsolutePath()
									+ "'  :-(\n\n\n");
							break;
						}
						TSystem.println("\n\n\n\tCreated directory '"
								+ prepareDirectory.getAbsolutePath()
								+ "'  :-)\n\n\n");
					}
					break;

				// Second fallback is a fixed RAW folder, created if possible; the last candidate
				// is the filesystem root.
				case 1:
					prepareDirectory = new File("/images/RAW");
					if (!prepareDirectory.exists() && !prepareDirectory.mkdirs()) ;
					break;

				default:
					prepareDirectory = new File("/");
					break;
				}// switch
			}// for selecting a writable directory

		// Day folder name is the first ten characters of the start time in ISO form and the hour
		// folder the next three, with spaces replaced by underscores.
		String DirectoryName = prepareDirectory.getAbsolutePath();
		String directoryNameDay = DirectoryName + File.separator
				+ uStartAcquireTime.getValueDateTime().toIsoformat().substring(
						0, 10);
		String directoryNameHour = directoryNameDay
				+ File.separator
				+ uStartAcquireTime.getValueDateTime().toIsoformat().substring(10, 13);
		directoryNameHour = directoryNameHour.replaceAll(" ", "_");

		File directoryNameHourFile = new File(directoryNameHour);
		// True only when this call created the hour folder; that starts a new movie below.
		boolean fIsNewDirectoryHour = false;
		if (!directoryNameHourFile.exists()) {
			fIsNewDirectoryHour = directoryNameHourFile
					.mkdirs(); // Current hour
			if (fIsNewDirectoryHour) TSystem.println("directoryNameHour '%s' created.",
					directoryNameHourFile.getAbsolutePath());
			else TSystem.println("directoryNameHour '%s' NOT created.",
					directoryNameHourFile.getAbsolutePath());
		}

		// Free-space floor is 3 GiB, 3 * 1073741824 = 3221225472 bytes, measured on the hour
		// folder's volume.
		long nGBytes = 3;
		final long BYTES_IN_GIGABYTE = 1073741824l;
		final long freeBytes = directoryNameHourFile.getFreeSpace();
		if (freeBytes < BYTES_IN_GIGABYTE * nGBytes) {
			switch (1) {
			case 1:
				TSystem.println(TSystem.className(this)
						+ ".writeFITSfile(uStartAcquireTime="
						+ uStartAcquireTime
						+ ", puCards):\n\tnGBytes limit of free space = "
						+ nGBytes + " GB has been reached in '"
						+ prepareDirectory.getAbsolutePath()
						+ "'.\n\t\tFreeing ...");

				// Frees space by removing the lexicographically first writable subfolder of the
				// root, the oldest day since day folders are ISO dates, unless it is today's; a
				// non-empty folder fails delete() and is removed with rm -Rf, and if that fails
				// the program exits with status 13. One folder goes per written file.
				File dirToRemove = chooseDirToRemove(prepareDirectory);
				if (!dirToRemove.getAbsolutePath().equals(
						new File(directoryNameDay).getAbsolutePath())
						&& !dirToRemove.delete())
					if (TSystem.doCMD("rm -Rf "
							+ dirToRemove.getAbsolutePath(), null,
							false) != 0) {
						TSystem.println("\n\n\nERROR.  exiting");
						System.out.flush();
						System.exit(13);
					}
				break;

			default:
				TSystem.println(TSystem.className(this)
						+ ".writeFITSfile(uStartAcquireTime="
						+ uStartAcquireTime
						+ ", puCards):\n\tnGBytes limit of free space = "
						+ nGBytes + " GB has been reached in '"
						+ directoryNameHourFile.getAbsolutePath() + "'."
						+ "\n\t\tExiting on " + (new TDateTime(false)).toString());
				System.out.flush();
				System.exit(13);
				break;
			}// switch
		} else
		TSystem.println("Remaining disk space (quota=%d [GB]) = %g [GB]", nGBytes,
				(double) (freeBytes - nGBytes * BYTES_IN_GIGABYTE)
						/ BYTES_IN_GIGABYTE);

		// A movie maker is created on the first frame and whenever a new hour folder appeared; the
		// previous maker's folder is then turned into a movie in the background.
		if (isMakeMovie()) {
			if (movieMaker == null || fIsNewDirectoryHour) {

				if (movieMaker != null) {
					final File dirHourMovie = movieMaker.getFramesDirectory();
					final File parentFile = dirHourMovie.getParentFile();
					final File dirDayMovie = parentFile;
					final File fileOutMovie = new File(prepareDirectory,
							String.format("%s.%s%s.mpeg",
									this.getPlaceCameraName(),
									dirDayMovie.getName(),
									dirHourMovie.getName()).replaceAll(" ",
									"_"));
					final String sCMD = String.format("makeMovie.bash "
									+ "-s " + "-f " + "-d %s/ " + "-o %s",
							dirHourMovie.getAbsolutePath(),
							fileOutMovie.getAbsolutePath());
					TSystem.println("Movie will be created as '%s'.",
							fileOutMovie.getAbsolutePath());

					// start thread to create the movie and remove its frames
					(new Thread(new Runnable() {
						@Override
						public void run() {
							if (TSystem.doCMD(sCMD, null, false) == 0) {
								TSystem.println("Movie created as '%s'.",
										fileOutMovie.getAbsolutePath());

								final String idGDriveDirectory = System
										.getenv("TGmovieDirID");
								try {
									String fmt = "";
									String aName = fileOutMovie.getName();
									// Takes the two characters before .mpeg, which are the hour
									// from the hour folder name; a non-numeric value lands in the
									// catch and uploads the hourly movie alone.
									final String deciHour1 = aName.substring(
											(fmt = aName).length() - 7,
											fmt.length() - 5);

									// Movies of this many hours are joined into one file.
									final int MPEG_SEQUENCE_LENGTH = 4;
									final int mpegSequenceIndexLast = MPEG_SEQUENCE_LENGTH - 1;

									final int iTime = Integer
											.parseInt(deciHour1);
									// Hours are grouped in fours: hour 14 belongs to the file
									// ending 1200-1559.mpeg, and hour 15, where 15 % 4 == 3, is
									// the last of that group.
									final int iTime1 = iTime - iTime
											% MPEG_SEQUENCE_LENGTH;
									final String mpgAll =
											aName.substring(0,
													aName.length()
															- 7)
									+ String.format("%02d00-%02d59.mpeg", iTime1, iTime1
											+ mpegSequenceIndexLast);
									final File fileMpgAll = new File(
											fileOutMovie.getParentFile(),
											mpgAll);

									String retCmd = null;
									// An existing group file gets this hour's movie concatenated
									// through IO.concatenate and an ls -l of both files serves as
									// the success check; otherwise mv renames the hourly movie
									// into the group file.
									if (fileMpgAll.exists()) {
										retCmd = String.format(
												"cat %s >> %s",
												fileOutMovie
														.getAbsolutePath(),
												fileMpgAll.getAbsolutePath());
										IO.concatenate(fileMpgAll,
												fileOutMovie);
										retCmd = String.format(
												"ls -l %s %s",
												fileOutMovie
														.getAbsolutePath(),
												fileMpgAll.getAbsolutePath());
									} else retCmd = String.format("mv %s %s",
											fileOutMovie.getAbsolutePath(),
											fileMpgAll.getAbsolutePath());

									CommandUnix cmdUnix = new CommandUnix(
											retCmd);
									// On success the group file is uploaded and the hourly file
									// removed, and after the last hour of a group the group file
									// is deleted too; on failure only the hourly movie is
									// uploaded.
									if (cmdUnix.getRetCode() == 0) {
										final boolean isLastInSequence = iTime
												% MPEG_SEQUENCE_LENGTH == mpegSequenceIndexLast;
										GDrive.write(fileMpgAll,
												isLastInSequence,
												false,
												idGDriveDirectory);
										if (fileOutMovie.exists()) fileOutMovie
												.delete();
										if (isLastInSequence && fileMpgAll.exists()) fileMpgAll
												.delete();
									} else {
										GDrive.write(fileOutMovie,
												false,
												false,
												idGDriveDirectory);
									}// else
								}// try
								catch (NumberFormatException nfe) {
									GDrive.write(fileOutMovie,
											false,
											false,
											idGDriveDirectory);
								}// catch
								// Removes the img*.ppm frames of that hour once the movie was
								// made.
								deleteFiles(dirHourMovie, "img", ".ppm");
							} else TSystem.println("Movie NOT created as '%s'.",
									fileOutMovie.getAbsolutePath());
						}// ----run
					}// ----thread
					)).start();
				}// if movieMaker != null
				movieMaker = new TMovieMaker(directoryNameHourFile
						.getAbsolutePath());
				// Overwrite warnings are enabled only for framed windows.
				movieMaker.warnOverwrite = this.isFrame();
			}// if movieMaker == null

			if (movieMaker != null
					&& hdu.getImage() instanceof BufferedImage) {

				// Caption height is 1/32 of the image height but at least 8, e.g. 1080 rows give
				// 33.
				int descrHeight = Math.max(8, hdu.getImage().getHeight() >> 5);
				TUnit uSignsDateTime = new TUnit(uStartAcquireTime);
				uSignsDateTime.getValueDateTime().setTimeZone(
						TimeZone.getDefault());
				Color descrColor = Color.WHITE;

				String description = String.format("%s   %s",
						uSignsDateTime.getValueDateTime().format(
								"E dd MMM yyyy HH:mm:ss z"), getPlaceName());

				String infoText = getInfoText();

				if (infoText != null) {
					String key = "Sensor temperature = ";
					int indexTC = infoText.indexOf(key);
					if (indexTC >= 0) {
						// Appends whatever follows the sensor temperature key in the info text, up
						// to the next newline.
						String CT = infoText.substring(indexTC + key.length())
								.trim();
						int indexNL = CT.indexOf("\n");
						if (indexNL > 0) CT = CT.substring(0, indexNL);
						description += "   " + CT;
					}// if indexTC
				}// if infoText

				Font descriptionFont = new Font("TimesRoman", Font.PLAIN,
						Math.abs(descrHeight));
				Graphics g = hdu.getImage().getGraphics();
				Font saveFont = g.getFont();
				g.setFont(descriptionFont);
				int descrLength = g.getFontMetrics().stringWidth(description);
				int rgb = hdu.getImage().getRGB(0, 0);
				g.setFont(saveFont);

				descrLength = Math
						.min(descrLength, hdu.getImage().getWidth());
				// Averages the pixels under the caption area: (rgb + pixel) >> 1 is what runs,
				// since + binds tighter than >>, so later pixels weigh more; the bitwise
				// complement of the result becomes the caption colour.
				for (int x = 0; x < descrLength; x++) {
					int h = Math.min(descrHeight, hdu.getImage().getHeight());
					for (int y = 0; y < h; y++) rgb = rgb + hdu.getImage()
							.getRGB(x, y) >> 1;
				}// for x
				descrColor = new Color(~rgb);
				VBGraphics.drawString(g, description, 0,
						descrHeight, descrColor, null, descrHeight);
				g.dispose();

				movieMaker.addFrame(hdu.getImage(), null);
				TSystem.println("Movie frame added to '%s' directory.",
						directoryNameHourFile.getAbsolutePath());
			}// if
		}

		String outFileGolden = "/home/someuser/VBlibs/Apps/PinHoleCamera/AIDA/images"
				+ File.separator + fileName + ".fits";

		// Adds a separator only when the hour path does not already end with one.
		String outFileName = directoryNameHour
				+ (directoryNameHour.lastIndexOf(File.separator) == directoryNameHour
						.length() - 1 ? "" : File.separator) + fileName
				+ ".fits";

		if (hdu != null) {
			File fileName2Write = new File(outFileName);

			String error = hdu.write(fileName2Write);

			if (error != null) {
				this.setStatusLabel(error);
				TSystem.println("'" + fileName2Write.getAbsolutePath()
						+ "': ERROR '" + error + "'.");
			} else {
				this.setStatusLabel(fileName2Write.getAbsolutePath());
				TSystem.println("'" + fileName2Write.getAbsolutePath()
						+ "' written.");
				if (fitsImage != null) ;

				// The header viewer is created once and reloaded with each written file.
				if (fitsViewerVB == null)
					fitsViewerVB = new TFITSHeaderViewer(this, null, null, null);
				if (fitsViewerVB != null)
					fitsViewerVB.load(fileName2Write);

				updateHTML(buffImage, getResolution(), fileName2Write);

				TOption option = null;
				// -C names a destination for hdu.send; sending waits for completion only in a
				// framed window with Send image Synchronously checked.
				if ((option = optParser.getOption("-C")) != null
						&& option.isPresent()
						&& option.getType().equals(DataType.STRING)) {
					String error2 = hdu
							.send(option.getValueString(), isFrame() ? menuSendImageSynchronously
									.isSelected() : false);
					if (error2 != null) {
						TSystem.println(error2);
						this.setStatusLabel(error2);
					}// if ERROR
				}// if ! null
			}// if file written
		} else VBException.stopHere("\n\tERROR DEBUG: hdu=" + hdu, true);
	}// writeFITSfile()

	/**
	 * Deletes files in a writable folder whose names start with the first string, end with the
	 * last and contain every string in between; fewer than two strings match nothing.
	 */
	private void deleteFiles(final File dirToRemove, final String... string) {
		if (dirToRemove != null
				&& dirToRemove.exists()
				&& dirToRemove.isDirectory()
				&& dirToRemove.canWrite()) {
			final File[] FilesToRemove = dirToRemove
					.listFiles(new FilenameFilter() {
						@Override
						public boolean accept(File dir, String name) {
							/*
							 * @return <code>true</code> if and only if the name
							 * starts with the first part, ends with the last
							 * part and contains all the others
							 */
							{
								boolean ret = string != null
										&& string.length > 0
										&& name.startsWith(string[0])
										&& string.length > 1
										&& name.endsWith(string[string.length - 1]);
								for (int i = 1; ret && i < string.length - 1; i++)
									ret = ret && name.contains(string[i]);
								return ret;
							}
						}
					});

			if (FilesToRemove != null)
				for (int i = 0; i < FilesToRemove.length; i++)
					FilesToRemove[i].delete();
		}// if
	}

	/**
	 * Find the lexicographically "first" dir name
	 * 
	 */
	private File chooseDirToRemove(final File prepareDirectory) {
		// Returns prepareDirectory itself when it has no writable subfolder.
		File dirToRemove = prepareDirectory;
		String[] list2find = prepareDirectory.list(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				/*
				 * @return <code>true</code> if and only if the name
				 * should be included in the file list; <code>false</code> otherwise
				 */
				File file2Remove = new File(dir, name);
				boolean ret = file2Remove != null && //
						file2Remove.isDirectory() &&
						file2Remove.canWrite();
				return ret;
			}
		});

		if (list2find != null && list2find.length > 0) {
			Arrays.sort(list2find);
			dirToRemove = new File(prepareDirectory, list2find[0]);
		}// if list2find

		return dirToRemove;
	}

	/**
	 * @return <b>true</b> if the <code>--movie</code> option is present.
	 */
	private boolean isMakeMovie() {
		boolean makeIt = false;

		if (this.getOptParser() != null) {
			TOption option = this.getOptParser().getOption("--movie");
			makeIt = option != null
					&& option.getType().equals(DataType.BOOLEAN)
					&& option.isPresent();
		}

		return makeIt;
	}

	/**
	 * PLACENAM from the environment wins; otherwise the Place (name) parameter, found by its name
	 * parts, with spaces, commas and semicolons turned into underscores; otherwise a default name.
	 */
	private String getPlaceName() {
		String placeName = System.getenv("PLACENAM");
		if (placeName == null || placeName.isEmpty()) {
			TUnit placeNameUnit = getProcessingParameterBlock()
					.getParameterByName(false, "Place", "name");
			if (placeNameUnit != null
					&& placeNameUnit.getType().equals(DataType.STRING)) placeName = TSystem
					.replaceAll(placeNameUnit.getValueString(), " ,;", "_");
			else placeName = "SomeWhere";
		}// if placeName empty
		return placeName;
	}

	/**
	 * Example: model Cam X, number 0, ID 2 and place Lab give Cam_X.no0.id2.@Lab; the result names
	 * the root subfolder and movie files.
	 */
	private String getPlaceCameraName() {
		return (new StringBuilder())
				.append(//
						TSystem.replaceAll(getCameraModel(), " ,;", "_")
						)
				.append(".no")
				.append(iCameraNum)
				.append(".id").append(iCameraID)
				.append(".")
				.append("@")
				.append(getPlaceName()).toString();
	}

	/**
	 * Adds this frame's cards to hdu, shows it and signals that its data is ready; it must run
	 * after adjustCameraParameters has set uGain, uAmplification and the exposure units.
	 */
	private void fillFitsCards() {
		TUnit[] puCards = new TUnit[0];

		// The place card starts with a default and takes the Place (name) parameter when that is a
		// string.
		puCards = Arrays.copyOf(puCards, puCards.length + 5);
		puCards[puCards.length - 5] = uOverExposedValue;
		puCards[puCards.length - 4] = uOverExposedCount;
		puCards[puCards.length - 3] = new TUnit("Cam_type",
				getCameraModel(),
				Unit.NONE);
		puCards[puCards.length - 2] = new TUnit("BAYER", bayer.toString()
		, Unit.NONE);
		puCards[puCards.length - 1] = new TUnit("PLACENAM",
				"SomeWhere",
				Unit.NONE);
		TUnit unit = processingParameterBlock.getParameterByName(false,
				"Place (name)");
		if (unit != null && unit.getType().equals(DataType.STRING)) puCards[puCards.length
				- 1].setValue(unit.getValueString());

		// The start time is added twice: as given, and as a second card renamed DATELOBS whose
		// date-time is set to local.
		TFITSCard fitsCard = new TFITSCard(uStartAcquireTime,
				"Image acquisition start");
		hdu.addCard(fitsCard);
		fitsCard = new TFITSCard(uStartAcquireTime, "Acquisition start LT");
		fitsCard.setName("DATELOBS");
		fitsCard.getValueDateTime().setLocal(true);
		hdu.addCard(fitsCard);

		if (puCards != null)
			for (int i = 0; i < puCards.length; i++) {
				hdu.addCard(new TFITSCard(puCards[i], null));
			}

		// Adds scaling cards when a GAIN card is present without them.
		if (hdu.getCard("GAIN") != null
				&& hdu.getCard("BZERO") == null
				&& hdu.getCard("BSCALE") == null) {
			hdu.addCard(new TFITSCard("BZERO", 16, Unit.NONE,
					"MaxIm DL writes 32768 = 0x8000"));
			hdu.addCard(new TFITSCard(new TUnit("BSCALE", this.getGainLinear(),
					Unit.NONE), "10^(GAIN/10)/10 for ZWO cameras"));
		}// if

		hdu.addCard(new TFITSCard(new TUnit("Cam_type", getCameraModel(),
				Unit.NONE), "Camera type"));
		hdu.addCard(new TFITSCard(uEndAcquireTime, "End acquisition time"));
		hdu.addCard(new TFITSCard(uGain, "Gain (log scale)"));
		hdu.addCard(new TFITSCard(uAmplification, "Gain (linear scale)"));
		hdu.addCard(new TFITSCard(uExposure, "Exposure [us]"));
		hdu.addCard(new TFITSCard(uExposureD, "Exposure [S]"));
		hdu.addCard(new TFITSCard(uOverExposedValue, "OverExposure value"));
		hdu.addCard(new TFITSCard(uOverExposedCount,
				"OverExposed pixel count"));
		hdu.addCard(new TFITSCard(uOverExposedValue, "Peak brightness"));
		hdu.addCard(new TFITSCard(uOverExposedCount,
				"Number of peak brightness pixels"));
		hdu.addCard(new TFITSCard(new TUnit("BAYER", bayer.toString(),
				Unit.NONE), "Bayer pattern"));

		// Any FITS cards held in the parameter block are copied in as well.
		for (TUnit card : this.getParameterBlock()) {
			if (card instanceof TFITSCard) hdu.addCard((TFITSCard) card);
		}

		showHDU();

		// Signalled last, after every card is in place, so listeners see the complete header.
		hdu.signalDataReady();
	}// fillFitsCards()

	private TFITSHeaderViewer fitsViewerVB = null;

	/**
	 * Saves the current image as latest.png three levels above the FITS file, in the root next to
	 * the day folders, uploads it in the background, and rewrites index.html in the hour folder
	 * with a 10-second refresh linking the FITS file and that PNG, also as ../../latest.png.
	 */
	private void updateHTML(final TBuffer buff,
			final Dimension resolution, final File fitsFile) {
		final File latestPNGfile = new File(fitsFile.getParentFile().getParentFile().getParent()
				+ File.separator + "latest.png");
		TSystem.println("latestPNGfile = " + latestPNGfile.getAbsolutePath());

		if (buff != null) {
			BufferedImage actualImage = hdu.getImage();
            
			try {
				VBGraphics.saveImageAs(actualImage, "png", latestPNGfile);

				(new Thread(new Runnable() {
					@Override
					public void run() {
						// The upload result is only logged; it does not affect the FITS file
						// already written.
						if (syncMovie(latestPNGfile)) TSystem.println(
								"Movie '%s' copied to google-drive.",
								latestPNGfile.getAbsolutePath());
						else TSystem.println(
								"Movie '%s' NOT copied to google-drive.",
								latestPNGfile.getAbsolutePath());
					}// void run()

					private boolean syncMovie(final File latestFileName) {
						final boolean returnError = false;
						final boolean doClean = false;

						boolean ok = false;
						// The target folder ID comes from the TGmovieDirID environment variable.
						final String idGDriveDirectory = System
								.getenv("TGmovieDirID");
						ok = GDrive.write(
								latestFileName, returnError, doClean,
								idGDriveDirectory) == 0;
						return ok;
					}// syncMovie(latestPNGfile)

				}// run
				)).start();
			} catch (Exception e) {
				e.printStackTrace();
			}// catch
		}// if buff

		String dirName = fitsFile.getParent();

		if (true) {
			File htmlDir = new File(dirName);
			if (htmlDir.exists() && htmlDir.isDirectory() && htmlDir.canWrite()) {
				File htmlIndexFileName = new File(htmlDir.getAbsolutePath()
						+ File.separator + "index.html");

				// create a new file
				Vector<String> html = new Vector<String>();
				html.add("<!DOCTYPE html>");
				html.add("<html>");
				html.add("<head>");
				html.add("  <title>PinHoleCamera.fits</title>");
				html.add("  <style>");
				html.add("    body {");
				html.add("      color: blue;");
				html.add("    }");
				html.add("  </style>");
				html.add("</head>");
				html.add("<META HTTP-EQUIV=\"refresh\" CONTENT=\"10\">");
				html.add("<body>");
				html.add("  This is the ");
				html.add("  <a href=\"" + fitsFile.getAbsolutePath() + "\">latest</a>");
				html.add("(<a href=\"" + fitsFile.getName() + "\">"
						+ fitsFile.getName() + "</a>)");
				html.add("  image file taken by PinHoleCamera.jar");

				if (true) {
					html.add(" <p>");
					html.add("                         <img src=\""
							+ latestPNGfile.getAbsolutePath()
							+ "\" alt=\"Latest png file :-(\" />");
					html.add(" </p>");

					html.add(" <p>");
					html.add("                         <img src=\""
							+ "../../latest.png"
							+ "\" alt=\"Latest png file :-(\" />");
					html.add(" </p>");
				}// if

				html.add(" <p>");
				html.add("                         <img src=\""
						+ dirName
						+ File.separator
						+ "PinHole.Logo.2014-05-16.png"
						+ "\" alt=\"Pinhole AS icon\" />");
				html.add(" </p>");
				html.add(" <p>");
				html.add("                         <img src=\""
						+ "PinHole.Logo.2014-05-16.png"
						+ "\" alt=\"Pinhole AS icon\" />");
				html.add(" </p>");
				html.add("</body>");
				html.add("</html>");

				TSystem.writeTextFile(html, htmlIndexFileName.getAbsolutePath(), false, null);
			}// if htmlDir
		}// if latest.html
	}// updateHTML()

	protected IVBEventListener aDataUpdatedListener = null;

	/**
	 * Keeps the listener and registers it with the current header, if one exists.
	 */
	public void addDataUpdatedVBEVentListener(IVBEventListener anObserver) {
		aDataUpdatedListener = anObserver;
		if (hdu != null) {
			hdu.addVBEVentListener(aDataUpdatedListener);
		}
	}

	/**
	 * <b>Overrides</b>
	 * {@link AProcessor#onEditParameterBlock(boolean,boolean)}<br>
	 * <p>
	 * Writes the processing parameter block to its resource file when edited.
	 * <p>
	 */
	@Override
	protected void onEditParameterBlock(boolean isEdited,
			boolean isWritable) {
		// Written only when the block was edited and has a resource file name.
		if (isEdited)
			if (processingParameterBlock
					.getResourceFileName() != null)
				processingParameterBlock.writeResource(
				processingParameterBlock.getResourceFileName(),
				true);
	}
}
