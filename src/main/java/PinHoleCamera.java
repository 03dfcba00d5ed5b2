/*
 * Runs a desktop window that polls for attached cameras, opens one TasiCamera window per detected
 * device, and serves the latest FITS header to network clients on request. main registers the
 * command-line options on the shared parser and builds the window. The constructor starts a timer
 * whose task calls detectCameras. detectCameras either clears every camera when the daily restart
 * period has run out, or adds or drops cameras to match the native count. Each camera reports new
 * headers through the dataUpdated listener into setLastFitsData, and cmdSendData sends that header
 * once to each client address until a newer one arrives. Menu items open movie, FITS viewer and
 * star-detection windows.
 */
import TelleTo.TStarCatalogue;
import TelleTo.TelleTo_2;

import ZendaLix.System.ACommand;
import ZendaLix.System.IO.FITS.TFITSCard;
import ZendaLix.System.IO.FITS.TFITSImage;
import ZendaLix.System.IO.FITS.TFitsHeader;
import ZendaLix.System.TSystem;
import ZendaLix.TAnyData;
import ZendaLix.TAnyType;
import ZendaLix.TDateTime;
import ZendaLix.TOptParser;
import ZendaLix.TUnit;
import ZendaLix.VBException;
import ZendaLix.vizu.TDialog;
import ZendaLix.vizu.TMakeMovie;
import ZendaLix.vizu.TWindow;

import MiteNex.IVBEventListener;
import MiteNex.VBEvent;

import DorsaVan.AProcessor;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.WindowConstants;
import javax.swing.filechooser.FileFilter;

public class PinHoleCamera extends AProcessor {

	/**
	 * Milliseconds that each blocking read in cmdSendData waits for the client's reply.
	 */
	private long timeOut = 10000;

	private static TUnit isDebud = new TUnit("-D", false, TUnit.Unit.NONE);
	private static TUnit initExposure = new TUnit("-e", 1.0, TUnit.Unit.SEC);
	private static TUnit framePeriod = new TUnit("-P", 10.0, TUnit.Unit.SEC);
	/**
	 * The default for "-C" comes from the environment variable tgCamServerIP, and main replaces it
	 * when that variable is unset or empty.
	 */
	private static TUnit serverCMD = new TUnit("-C", System.getenv("tgCamServerIP"), TUnit.Unit.NONE);
	private static TUnit outputDirectory = new TUnit("-O", TSystem.getHOME(null)
			+ File.separator + "images", TUnit.Unit.NONE);
	/**
	 * The default start time rounds the current time down to whole ten seconds and adds three
	 * minutes; for example 1,234,567 ms becomes 1,230,000 + 180,000 = 1,410,000 ms.
	 */
	private static TUnit startTimeRecording = new TUnit("-S", new TDateTime(
			(System.currentTimeMillis() / 10000) * 10000 + 180000), TUnit.Unit.DATETIME);

	public static void main(String[] args) {
		try {
			optParser = new OptParser(args);
			optParser.setOption(isDebud, false, "Debug, more output.");
			optParser.setOption(new TUnit("--top", false, TUnit.Unit.NONE), false, "Main window 'Always on top'.");
			optParser.setOption(new TUnit("--movie", false, TUnit.Unit.NONE), false, "Save movie frames together with FITS files.");
			optParser.setOption(new TUnit("--place", "SomeWhere", TUnit.Unit.NONE), false,
					"Place name (PLACENAM in TFitsHeader).");
			optParser.setOption(initExposure, false,
					"intitial exposure time.");
			optParser.setOption(framePeriod, false,
					"Frame record period.");
			optParser.setOption(startTimeRecording, false,
					"Start recording time.");
			// Both null and empty are checked because System.getenv returns null when the variable
			// is not set.
			if (serverCMD.getValueString() == null || serverCMD.getValueString().length() == 0)
				serverCMD.setValue("192.168.10.151");
			optParser.setOption(serverCMD, false,
					"Server ip:port to send recorded data files.");
			optParser.setOption(outputDirectory, false,
					"Root directory to record data files in.  Hour sub-directories /yyyy-mm-dd/Thh will be created.");
		} catch (VBException e) {
			VBException.stopHere(e.getMessage(), true);
		}

		// "-D" is applied only when the parser holds it with boolean type, so a missing option or
		// one of another type leaves debug mode unchanged.
		if (optParser.getOption("-D") != null && optParser.getOption("-D").getType().equals(TAnyType.DataType.BOOLEAN))
			TSystem.isDebugMode = optParser.getOption("-D").getValueBoolean();

		try {
			TWindow.allowFrameLess = true;
			phCamera = new PinHoleCamera();

			TSystem.println(optParser.toStringArguments(phCamera));
			if (optParser.getOption("--top") != null && optParser.getOption("--top").getType().equals(TAnyType.DataType.BOOLEAN))
				phCamera.setAlwaysOnTop(optParser.getOption("--top").getValueBoolean());

		} catch (Exception e) {
			e.printStackTrace();
			// Any failure while building the window ends the process with exit status 13, the same
			// status allocateCameras uses when a camera cannot be opened.
			System.exit(13);
		}
	}

	public PinHoleCamera() {
		super(null, 1, 0, PinHoleCamera.class.getSimpleName(), PinHoleCamera.class);
		// Both addMenus calls return at once unless the window is a frame, in which case the
		// override adds the "New" menu with its three items.
		addMenus(false);
		this.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
		addMenus(true);
		setLocation(TSystem.relativeLocation(this, TSystem.Position.LEFT_TOP));
		setVisible(true);

		timer = new Timer("Cameras watchDog");
		// The watchdog first runs after one second, then every 3 s as a frame or once an hour
		// (3,600,000 ms) otherwise; each run calls detectCameras on the timer's own thread.
		timer.schedule(camerasWatchDog, 1000, isFrame() ? 3000 : 3600000);

		initializeParameters();

		TOptParser.TOption optReplay = optParser.getOption("-R");
		// Replay is refused: when "-R" is present and true, startup stops with an
		// unimplemented-option message.
		if (optReplay != null && optReplay.getValueBoolean())
			VBException.stopHere("Unimplemented option '-R'");

		if (getTFileChooser() != null) {
			getTFileChooser().setCurrentDirectory(new File("/Ubuntu-10_04-32bit/home/observer/images/20151217_00-07"));
		}

	}

	/**
	 * Last count reported by the native detector, compared with vCameras.size() to decide whether
	 * cameras are added or cleared.
	 */
	private int nCamerasAttached = 0;
	/**
	 * Camera windows opened so far, in order of creation; the current size also numbers each new
	 * camera's output directory.
	 */
	private Vector<TasiCamera> vCameras = new Vector<TasiCamera>();
	private TimerTask camerasWatchDog = new TimerTask() {
		@Override
		public void run() {
			detectCameras();
		}
	};

	private boolean isLocalTime = false;

	private TFITSImage imageFITS = null;

	@Override
	public void addMenus(boolean add) {

		if (!isFrame())
			return;

		super.addMenus(add);
		JMenu menu = addJMenu("New", null, 0);
		menu.setMnemonic(KeyEvent.VK_E);

		// actionPerformed dispatches on these same three strings as action commands.
		jMenuItem = addJMenuItem("Movie", menu, KeyEvent.VK_M);
		jMenuItem = addJMenuItem("FITS viewer", menu, KeyEvent.VK_T);
		jMenuItem = addJMenuItem("Detect Stars", menu, KeyEvent.VK_D);

	}

	/**
	 * Time the restart countdown is measured from; allocateCameras resets it when the first camera
	 * is added, and needReStart resets it when the period runs out.
	 */
	private TUnit uStarted = new TUnit(TSystem.className(this) + "'s start time", new TDateTime(true), TUnit.Unit.DATETIME);
	/**
	 * 24 h × 60 min × 60 s × 1000 ms = 86,400,000 ms.
	 */
	private long reStartPeriodMS = 24 * 60 * 60 * 1000; // daily

	private boolean needReStart() {
		// A restart is considered only while at least one camera is open, so with no cameras the
		// countdown can pass zero without effect.
		boolean needReStart = vCameras.size() > 0
				&& (System.currentTimeMillis() - uStarted.getValueDateTime().getTime()) >= reStartPeriodMS;
		// Remaining seconds until the period ends, shown in the plot label; 23 hours after
		// uStarted this gives 0.001 × 3,600,000 = 3600 s, and it goes negative once overdue.
		double deltaSec = 0.001 * (uStarted.getValueDateTime().getTime() + reStartPeriodMS - System
				.currentTimeMillis());
		setPlotLabel("ReStart in " + TDateTime.toStringTimeDelta(deltaSec));

		if (needReStart) {
			needReStart = false;
			// The start time moves to now, so the next countdown begins from this moment.
			uStarted.getValueDateTime().setTime(System.currentTimeMillis());

			TSystem.println("\n\n\n\t\t\t" + TSystem.className(this) + ".needReStart() = " + needReStart
					+ (needReStart ? "" : " (debug mode, no actual reStart)") + "\n\n\n");
		}

		return needReStart;
	}

	private final void detectCameras() {

		nCamerasAttached = phNative.detectCameras();

		String str = String.format("At %s we have %d camera(s) connected.",
				TDateTime.currentTimeString(isLocalTime), nCamerasAttached);
		if (vCameras.size() < 1)
			setPlotLabel(str);
		// The status label turns green when at least one camera is detected and red when none are.
		setStatusLabel(str, nCamerasAttached > 0 ? Color.GREEN : Color.RED);

		// Either every camera is cleared for a restart, or the open set is moved toward the
		// detected count.
		if (needReStart()) {
			clearCameras();
		} else {
			allocateCameras();
		}
	}

	private void allocateCameras() {
		TasiCamera c = null;
		// At most one camera is added per call, so several devices plugged in together are opened
		// on successive watchdog ticks.
		if (nCamerasAttached > vCameras.size()) {
			try {
				int cameraNibex = getClassIndex(TasiCamera.class);
				String cameraName = TasiCamera.class.getSimpleName() + " " + cameraNibex;
				c = new TasiCamera(this, cameraName, cameraNibex, null);
				c.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

				// Site coordinates go into each camera's parameter block as FITS cards in degrees,
				// with a descriptive comment each.
				TUnit latitude = new TUnit("LATITUDE", 69.58638888888889d, TUnit.Unit.DEG);
				TFITSCard cardLatitude = new TFITSCard(latitude, "Geographic latitude [deg]");
				c.getParameterBlock().add(cardLatitude);

				TUnit longitude = new TUnit("LONGITUD", 19.22722222222222d, TUnit.Unit.DEG);
				TFITSCard cardLongitude = new TFITSCard(longitude, "Geographic longitude [deg]");
				c.getParameterBlock().add(cardLongitude);

				// The output path is the "-O" value with "C" and the camera's position appended
				// and no separator, so the first camera under "/x/images" gets "/x/imagesC0".
				TUnit tOutputDirectory = new TUnit("OUTPUTRD",
						optParser.getOption("-O").getValueString() + "C" + vCameras.size(), TUnit.Unit.DEG);
				c.getParameterBlock().add(tOutputDirectory);

				vCameras.add(c);
				TSystem.sleep(713);

				c.requestFocus();
				// The restart countdown starts when the first camera is attached, not when the
				// program starts.
				if (vCameras.size() == 1)
					uStarted.getValueDateTime().setTime(System.currentTimeMillis());

				// Routes the camera's new-data events to dataUpdated, which hands FITS headers on
				// to setLastFitsData.
				c.addDataUpdatedVBEVentListener(dataUpdated);

			} catch (VBException e) {
				e.printStackTrace();
				// Failing to open a camera is fatal: the window is disposed, hints about device
				// access permissions are printed, and the process exits with status 13.
				dispose();
				TSystem.println(e.getMessage() + "\n\n\n\t\t\t"
						+ "It seems you need to run this program as a sudo-er:\nsudo java -jar PinHoleCamera.jar\n\n\n");
				String msg = "\n\n\n\t" + "Another possibility from "
						+ "http://zwoug.org/viewtopic.php?f=21&t=1285&sid=1bf51a964229759edbcbeecc3281c491";
				msg += "\n\n\t\t\t\t"
					+ "The default setup on Linux when you plug in your camera is for it to only be accessible by root, to fix this we need to create a udev rule. I'm using Linux Mint 15, but it should be similar on other distro's.\n";
				msg += "\t\t\t\t\t" + "Create a file in /etc/udev/rules.d/ (i called it 70-myrules.rules) an in this put.." + "\n\n";
				msg += "\t\t\t\t\t" + "Code:" + "\n";
				msg += "\t\t\t\t\t" + "ATTR{product}==\"ASI120MM\" ATTR{idVendor}==\"03c3\" ATTR{idProduct}==\"120a\" GROUP=\"users\", MODE=\"0666\"" + "\n";
				msg += "\t\t\t\t\t" + "Now plug in your camera and it should be accessible to all users." + "\n";
				msg += "\t\t\t\t\t" + "" + "\n";
				msg += "\n\n";
				TSystem.println(msg);
				System.exit(13);
			}
		} else if (nCamerasAttached < vCameras.size()) {
			// When fewer devices are detected than windows are open, every camera is cleared, and
			// later ticks reopen them one by one up to the new count.
			clearCameras();
		} else if (nCamerasAttached != 0) {
		}
	}

	private void clearCameras() {
		int n = vCameras.size();
		for (int index = 0; index < n; index++) {
			// Only entries that are ACamera instances are disposed, but every entry is removed
			// from the vector afterwards.
			if (vCameras.get(index) instanceof ACamera)
				((ACamera) vCameras.get(index)).dispose();
		}
		vCameras.clear();
	}

	public static PinHoleCamera phCamera = null;

	@Override
	protected void allocateIOdata(int start, boolean asynch, TUnit... data) {
	}

	@Override
	protected void initializeParameters() {
	}

	@Override
	public String processInputData(int iClassInstance, int nInstances) {
		return null;
	}

	@Override
	public String testInputData(TAnyData dataIn, int iClassInstance) {
		return null;
	}

	@Override
	protected void privateThreadReceive(VBEvent event) {
	}

	@Override
	public String processInputDataSyncronously(int indexParent, TAnyData data) {
		return null;
	}

	@Override
	public void setOwner(Object owner) {
	}

	@Override
	public String processInputDataPart(int startClassInstance, int iClassInstance, int nInstances, int processingModeBitFlags,
			TUnit... data) {
		return null;
	}

	/**
	 * The field is final and null, so getStarCatalogue returns null.
	 */
	private static final TStarCatalogue starCatalogue = null;

	public static TStarCatalogue getStarCatalogue() {
		return starCatalogue;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		String cmd = e.getActionCommand();
		// Only menu items carrying one of the three "New" commands are handled here; every other
		// event goes to the superclass.
		if (e.getSource() instanceof JMenuItem) {
			if (cmd.equals("Movie")) {
				TMakeMovie movie = new TMakeMovie(this, true);
				movie.setVisible(true);
				return;
			} else if (cmd.equals("FITS viewer")) {
				imageFITS = new TFITSImage(this);
				imageFITS.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
				imageFITS.setVisible(true);
				return;
			} else if (cmd.equals("Detect Stars")) {
				if (!isFrame())
					return;
				// The user first picks a data directory; approving it starts a TImageProcessor on
				// that directory with the START_PROCESSING and PARALLEL flags combined by bitwise
				// OR.
				getTFileChooser().setDialogTitle("Select data directory");
				getTFileChooser().setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
				switch (getTFileChooser().showOpenDialog(getWindow())) {
				case JFileChooser.APPROVE_OPTION:
					try {
						getTFileChooser().setCurrentDirectory(getTFileChooser().getSelectedFile());
						TUnit[] args = new TUnit[] { new TUnit("Data Directory", getTFileChooser()
								.getSelectedFile().getAbsolutePath(), TUnit.Unit.NONE) };
						TImageProcessor ip = new TImageProcessor(this, true);
						ip.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
						ip.setVisible(true);
						ip.addData(-1, AProcessor.START_PROCESSING | AProcessor.PARALLEL, -1, -1, args);
					} catch (VBException e1) {
						TDialog.showMessage("\n	ERROR: " + e1.getMessage());
					}
					break;
				// Cancelling the directory dialog offers a TelleTo_2 text file instead. Cancelling
				// that too quits.
				case JFileChooser.CANCEL_OPTION:
					getTFileChooser().setDialogTitle("Select " + TSystem.className(TelleTo_2.class) + " file");
					getTFileChooser().setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
					// The suggested file name TelleTo.2.txt is placed inside whatever the
					// directory dialog last had selected.
					getTFileChooser().setSelectedFile(
							new File(getTFileChooser().getSelectedFile(), "TelleTo.2.txt"));
					FileFilter ffTelleTo = new FileFilter() {
						@Override
						public String getDescription() {
							return TSystem.className(TelleTo_2.class) + " file";
						}

						@Override
						public boolean accept(File file) {
							// Accepts only names that contain the TelleTo_2 class name and end in
							// ".txt".
							return file.getName().contains(TSystem.className(TelleTo_2.class))
									&& file.getName().endsWith(".txt");
						}
					};
					getTFileChooser().addChoosableFileFilter(ffTelleTo);
					getTFileChooser().setFileFilter(ffTelleTo);
					int ret = getTFileChooser().showOpenDialog(getWindow());
					if (ret == JFileChooser.APPROVE_OPTION) {
						getTFileChooser().setCurrentDirectory(getTFileChooser().getSelectedFile());
						TUnit[] args = new TUnit[] { new TUnit("TelleTo File", getTFileChooser()
								.getSelectedFile().getAbsolutePath(), TUnit.Unit.NONE) };
						try {
							TImageProcessor ip = new TImageProcessor(this, true);
							ip.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
							ip.setVisible(true);
							ip.addData(-1, AProcessor.START_PROCESSING | AProcessor.PARALLEL, -1, -1, args);
						} catch (VBException e1) {
							TDialog.showMessage("\n	ERROR: " + e1.getMessage());
						}
					} else
						quit();
					break;
				default:
					// Any other result of the directory dialog, such as an error, also quits.
					quit();
					break;
				}
				return;
			}
		}
		super.actionPerformed(e);
	}

	/**
	 * Handles the "getFrame" request on a client connection: every reply line starts with the
	 * received token, followed by a status message, and retCode records the outcome.
	 */
	protected ACommand cmdSendData = new ACommand("getFrame", null, 1313, null, System.out) {
		@Override
		protected boolean getReply() {
			// The request may already be among the buffered lines; only when the last line is not
			// the command is one more read done, waiting up to timeOut ms.
			String tok = getLine(getLinesOut(), -1);
			if (!tok.equals(command)) {
				read(is, getLinesOut(), PinHoleCamera.this.timeOut);
				tok = getLine(getLinesOut(), -1);
			}
			String msg = "";
			if (tok.equals(command)) {
				// Locking lastSentIPs makes this check-and-send exclusive with setLastFitsData,
				// which swaps the header and clears the list under the same lock.
				synchronized (lastSentIPs) {
					if (lastFitsData != null) {
						String ip = client.getInetAddress().toString();

						// The same header goes at most once to each client address, and a repeat
						// request from that address gets retCode −2; a new header clears the list
						// so every client may fetch it again.
						if (lastFitsData.equals(lastFitsDataSent)) {

							if (lastSentIPs.indexOf(ip) < 0)
								sendFITS(tok, ip);
							else {
								retCode = -2;
								msg = "already sent to " + ip;
								os.writeln(String.format("%s:%s", tok, msg));
							}
						} else {
							lastSentIPs.clear();
							sendFITS(tok, ip);
						}
					} else {
						// retCode −1 means no header has arrived yet, or the last update was null.
						retCode = -1;
						msg = "nothing to send";
						os.writeln(String.format("%s:%s", tok, msg));
					}
				}
			} else {
				// retCode 1 means the last line read was not the command name.
				retCode = 1;
				msg = "invalid command";
				os.writeln(String.format("%s:%s", tok, msg));
			}
			os.flush();
			// The connection is closed after every request, whatever the outcome, and true is
			// returned in every case.
			close();

			return true;
		}

		private void sendFITS(String prevTok, String ip) {
			retCode = 0;
			// The client first gets an "OK..." line, then the header data from funSend, and must
			// answer with a line ending in "done.".
			os.writeln(String.format("%s:%s:%s", prevTok, "sending frame as TFitsHeader", "OK..."));
			os.flush();
			lastFitsDataSent = lastFitsData;
			try {
				lastFitsDataSent.funSend(os);
				read(is, getLinesOut(), PinHoleCamera.this.timeOut);
				String tok1 = getLine(getLinesOut(), -1);
				// Reached only if sending and reading did not throw; the address then counts as
				// served even when the reply lacks "done.", so its next request for this header
				// gets −2.
				lastSentIPs.add(ip);
				if (tok1.endsWith("done.")) {
					retCode = 0;
					TSystem.println(String.format("Confirmed reception '%s' writing TFitsHeader", tok1));
				} else {
					// −64 means a reply arrived without "done.", and −19 below means sending or
					// reading threw.
					retCode = -64;
					read(String.format("Unconfirmed reception '%s' writing TFitsHeader", tok1), getLinesErr());
				}
			} catch (Exception e) {
				e.printStackTrace();
				retCode = -19;
				read(String.format("Exception %s writing TFitsHeader", e.getMessage()), getLinesErr());
			}

		}

	};

	@Override
	protected void onEditParameterBlock(boolean arg0, boolean arg1) {

	}

	/**
	 * Newest header from any camera and the one last sent; an address already in lastSentIPs is
	 * refused only while these two are the same object.
	 */
	private TFitsHeader lastFitsData = null;
	private TFitsHeader lastFitsDataSent = null;
	/**
	 * busy drops an update that arrives while another is being stored; busyTime is the minimum gap
	 * in ms between stored updates.
	 */
	private boolean busy = false;
	private long busyTime = 0;
	private long busyLastTime = 0;

	private Vector<String> lastSentIPs = new Vector<String>();

	private void setLastFitsData(TFitsHeader fits) {
		if (busy)
			return;
		busy = true;
		// With busyTime 0 the elapsed time is always at least 0, so every update not dropped by
		// busy is stored.
		if (System.currentTimeMillis() - busyLastTime >= busyTime) {
			synchronized (lastSentIPs) {
				lastFitsData = null;
				// A null header clears lastFitsData but keeps the address list, so requests get
				// "nothing to send" until the next header arrives.
				if (fits != null) {
					synchronized (fits) {
						lastFitsData = fits;
						lastSentIPs.clear();
					}
				}
			}
			busyLastTime = System.currentTimeMillis();
		}
		busy = false;
	}

	private IVBEventListener dataUpdated = new IVBEventListener() {

		@Override
		public void setOwner(Object owner) {
		}

		@Override
		public void addVBEVentListener(IVBEventListener l) {
			if (vbEventListenerList != null) {
				synchronized (vbEventListenerList) {
					vbEventListenerList.addVBEventListener(l);
				}
			}
		}

		@Override
		public void removeVBEVentListener(IVBEventListener l) {
			if (vbEventListenerList != null) {
				synchronized (vbEventListenerList) {
					vbEventListenerList.removeVBEventListener(l);
				}
			}
		}

		@Override
		public void onVBEvent(VBEvent event) {
			// Only events whose source is a TFitsHeader are stored; all others are ignored.
			if (event != null && event.getSource() instanceof TFitsHeader)
				setLastFitsData((TFitsHeader) event.getSource());
		}

	};

}
