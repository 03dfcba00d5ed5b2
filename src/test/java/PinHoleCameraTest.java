/*
 * Drives the running camera program end to end through its windows, its frame service on port 1313
 * and the FITS files it records. The tests run in the order their @Order values give because they
 * share one program and one camera from TestProgram, and later tests rely on what earlier ones
 * leave behind, such as recorded frames or the receiver socket closed in test 6. The helpers at
 * the end click menu items on the Swing event thread, find items and components by walking a
 * window's tree, and talk to the frame service as a client does.
 */
import static org.junit.jupiter.api.Assertions.*;

import ZendaLix.System.IO.FITS.TFITSHeaderViewer;
import ZendaLix.System.IO.FITS.TFitsHeader;
import ZendaLix.VBException;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;
import javax.swing.JMenuBar;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** PinHoleCamera from its start, on the stand-in camera library. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class PinHoleCameraTest {

	/**
	 * Runs first, when no frame is expected yet, so getFrame is answered with nothing to send, and
	 * an unknown command gets invalid command.
	 */
	@Test
	@Order(0)
	void getFrameServiceRefusesBeforeAFrameAndUnknownCommands() throws Exception {
		TestProgram.camera();
		assertEquals("getFrame:nothing to send", getFrame("getFrame", null));
		assertEquals("getImage:invalid command", getFrame("getImage", null));
	}

	@Test
	@Order(1)
	void startOpensMainWindowAndTheWatchdogFindsTheCamera() throws Exception {
		TasiCamera camera = TestProgram.camera();
		JMenuBar bar = PinHoleCamera.phCamera.getJMenuBar();
		List<String> menus = new ArrayList<>();
		for (int i = 0; i < bar.getMenuCount(); i++)
			menus.add(bar.getMenu(i).getText());
		assertTrue(menus.containsAll(List.of("Parameters", "New", "File")), menus.toString());
		// The main window's progress bar text is where one connected camera is expected to be
		// reported.
		assertTrue(PinHoleCamera.phCamera.getWindow().getProgressBar().getString().contains("we have 1 camera(s) connected."));
		assertEquals("TasiCamera 0", camera.getTitle());
		assertTrue(camera.controls.getWindow().isVisible());
		// The camera's control window is expected to hold four control rows, found at any depth of
		// its components.
		assertEquals(4, components(camera.controls.getWindow(), TCameraControlPanel.class).size());
	}

	@Test
	@Order(2)
	void setOnAControlRowChangesTheCamera() throws Exception {
		TasiCamera camera = TestProgram.camera();
		TCameraControl flip = camera.controls.getCameraControl("Flip", null);
		TCameraControlPanel row = flip.getControlPanel();
		// The row's value takes effect when its first button is clicked, and the control reaches 1
		// asynchronously, so the test polls for it and then reads camera 0 through the native
		// layer to confirm.
		row.setControlValue(1);
		components(row, JButton.class).get(0).doClick();
		TestProgram.waitFor(5, () -> flip.getControlValue() == 1);
		int[] value = {-1};
		phNative.getControlValue(0, flip.getControlIndex(), value, new boolean[1]);
		assertEquals(1, value[0]);
		// an exposure between whole milliseconds is no change of the row
		TCameraControl exposure = camera.controls.getCameraControl("Exposure", null);
		int old = exposure.getControlValue();
		exposure.setControlValue(2500, false);
		exposure.getControlPanel().updateStatus();
		// Running an empty task and waiting for it lets any status update queued on the event
		// thread by updateStatus finish before the button is checked.
		SwingUtilities.invokeAndWait(() -> {});
		assertFalse(components(exposure.getControlPanel(), JButton.class).get(0).isEnabled());
		// Restores the old exposure so later tests start from it.
		exposure.setControlValue(old, false);
	}

	@Test
	@Order(3)
	void recordsFitsFilesUnderTheOutputFolderWithTheirCards() throws Exception {
		TestProgram.camera();
		// a file whose header has been written: its frame follows
		File[] files = TestProgram.waitFor(40, () -> TestProgram.recorded().length > 0 && TestProgram.recorded()[0].length() > 1280 * 960 ? TestProgram.recorded() : null);
		File fits = files[0];
		assertTrue(fits.getPath().startsWith(TestProgram.OUT.getPath() + File.separator), fits.getPath());
		// Frames go into hour folders named T plus two digits, directly under the output folder's
		// date folders.
		assertTrue(fits.getParentFile().getName().matches("T\\d\\d"), fits.getPath());
		TFitsHeader header = new TFitsHeader(fits);
		for (String card : new String[] {"DATE-OBS", "EXPOSURE", "PLACENAM", "LATITUDE", "LONGITUD"})
			assertNotNull(header.getCard(card), card + " in " + header);
		assertEquals("Lab", header.getCard("PLACENAM").getValueString());
		assertEquals(1280, header.getDimension(0));
		assertEquals(960, header.getDimension(1));
		// An index.html is expected beside the frames in their hour folder.
		TestProgram.waitFor(10, () -> new File(fits.getParentFile(), "index.html").exists());
		// the camera's FITS header viewer shows the written frames
		TasiCamera camera = TestProgram.camera();
		// Returning null keeps waitFor polling while no header viewer among the camera's child
		// processors has a header yet; the first viewer with a header decides the result.
		TestProgram.waitFor(10, () -> {
			for (int i = 0; i < camera.getChildrenCount(); i++)
				if (camera.getChildProcessor(i) instanceof TFITSHeaderViewer
						&& ((TFITSHeaderViewer) camera.getChildProcessor(i)).getFITSHeader() != null)
					return ((TFITSHeaderViewer) camera.getChildProcessor(i)).getFITSHeader().getDimension(0) == 1280;
			return null;
		});
	}

	@Test
	@Order(4)
	void autoExposureLowersOnASaturatedFrameAndRaisesOnADarkOne() throws Exception {
		TasiCamera camera = TestProgram.camera();
		TCameraControl exposure = camera.controls.getCameraControl("Exposure", null);
		// -e 60: the first frames are saturated
		TestProgram.waitFor(40, () -> TestProgram.recorded().length > 0);
		// 60000000 is the 60 seconds of -e 60 counted in microseconds, so any lower value shows
		// the exposure was cut after saturated frames.
		TestProgram.waitFor(10, () -> exposure.getControlValue() < 60000000);
		// At 100 the frames are dark, so the exposure is expected to rise above 100 while staying
		// under 1000 within ten seconds.
		exposure.setControlValue(100, false);
		TestProgram.waitFor(10, () -> exposure.getControlValue() > 100 && exposure.getControlValue() < 1000);
	}

	@Test
	@Order(5)
	void getFrameServiceSendsTheNewestFrameOncePerClient() throws Exception {
		TestProgram.waitFor(40, () -> TestProgram.recorded().length > 0);
		TFitsHeader[] frame = {null};
		// A nothing-to-send reply is retried because a frame may not be ready yet, and the
		// IOException is rethrown unchecked because the lambda cannot throw it.
		String reply = TestProgram.waitFor(10, () -> {
			try {
				String line = getFrame("getFrame", frame);
				return line.endsWith("nothing to send") ? null : line;
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		});
		assertEquals("getFrame:sending frame as TFitsHeader:OK...", reply);
		assertEquals(1280, frame[0].getDimension(0));
		assertEquals(960, frame[0].getDimension(1));
		// The same client asking again is expected to be refused as already served.
		String again = getFrame("getFrame", null);
		// a newer frame may have come in between
		assertTrue(again.equals("getFrame:already sent to /127.0.0.1") || again.equals(reply), again);
	}

	@Test
	@Order(6)
	void eachWrittenFrameIsPushedToTheServerOfOptionC() throws Exception {
		TestProgram.camera();
		// receiver is the server socket the program pushes written frames to; accept waits at most
		// 30 seconds.
		TestProgram.receiver.setSoTimeout(30000);
		try (Socket pushed = TestProgram.receiver.accept()) {
			InputStream in = pushed.getInputStream();
			// Each push starts with the 21-byte text "Sending FITSHeader..." before the FITS data.
			assertEquals("Sending FITSHeader...", new String(in.readNBytes(21)));
			TFitsHeader frame = new TFitsHeader(in);
			assertEquals(1280, frame.getDimension(0));
			assertNotNull(frame.getCard("DATE-OBS"));
		}
		// later pushes find no receiver
		TestProgram.receiver.close();
	}

	@Test
	@Order(7)
	void cameraMenusStopRecordingSetFormatCaptureStreamAndInform() throws Exception {
		TasiCamera camera = TestProgram.camera();
		// Stopping recording is expected to swap that item for Record synchronized.
		menu(camera, "Stop recording", true);
		assertNotNull(item(camera, "Record synchronized"));
		// the view's Capture keeps the camera's own 16-bit frame as an 8-bit JPEG in the home folder
		TImageProcessor view = camera.imageProcessor;
		camera.controls.getCameraControl("Exposure", null).setControlValue(1000000, false);
		// The recorded image is kept so the test can tell when Capture has replaced it in the
		// view.
		java.awt.image.BufferedImage recorded = camera.frameImage;
		menu(camera, "Capture", true);
		java.awt.image.BufferedImage frame = TestProgram.waitFor(10, () -> view.getFrameImage() != recorded && view.getFrameImage() == camera.frameImage ? view.getFrameImage() : null);
		assertEquals(java.awt.image.BufferedImage.TYPE_USHORT_GRAY, frame.getType());
		// Counting the JPEGs in the home folder before and after the view's Capture shows exactly
		// one new file, and the newest by modification time is the one read.
		File[] before = new File(System.getProperty("user.home")).listFiles((d, n) -> n.endsWith(".jpg"));
		SwingUtilities.invokeAndWait(() -> item(view, "Capture").doClick());
		File[] after = new File(System.getProperty("user.home")).listFiles((d, n) -> n.endsWith(".jpg"));
		assertEquals(before.length + 1, after.length);
		java.util.Arrays.sort(after, java.util.Comparator.comparingLong(File::lastModified));
		java.awt.image.BufferedImage jpeg = javax.imageio.ImageIO.read(after[after.length - 1]);
		assertEquals(1280, jpeg.getWidth());
		assertEquals(960, jpeg.getHeight());
		// on a dark sky, its brightest pixel is at the frame's brightest star
		int[] peak = new int[3];
		// sum collects the JPEG's grey levels for the mean, while peak keeps the brightest 16-bit
		// sample of the captured frame and its x and y.
		long sum = 0;
		for (int y = 0; y < 960; y++)
			for (int x = 0; x < 1280; x++) {
				sum += jpeg.getRaster().getSample(x, y, 0);
				if (frame.getRaster().getSample(x, y, 0) > peak[0])
					peak = new int[] {frame.getRaster().getSample(x, y, 0), x, y};
			}
		// A mean under 20 out of 255 means the JPEG is mostly dark.
		assertTrue(sum / (1280 * 960) < 20, "mean " + sum / (1280 * 960));
		assertTrue(jpeg.getRaster().getSample(peak[1], peak[2], 0) > 200, "" + jpeg.getRaster().getSample(peak[1], peak[2], 0));
		// 640x480 at binning 2, then RAW8: the next captured frame has that size and depth
		camera.setResolution(new Dimension(640, 480));
		// Each dialog menu is clicked without waiting because its modal dialog would block
		// invokeAndWait; answer picks an entry in the dialog's first combo box and presses OK.
		menu(camera, "Binning", false);
		TestProgram.answer("OK", d -> components(d, JComboBox.class).get(0).setSelectedIndex(1));
		menu(camera, "Image Type", false);
		TestProgram.answer("OK", d -> components(d, JComboBox.class).get(0).setSelectedIndex(0));
		int[] size = new int[2], format = new int[3];
		// The format changes asynchronously, so the native format is polled until getFormatROI
		// succeeds with 2 and 0 in its first two entries.
		TestProgram.waitFor(5, () -> phNative.getFormatROI(0, size, format) == 0 && format[0] == 2 && format[1] == 0);
		// Capture shows the frame in the camera's image view, with its header when asked
		assertEquals("TasiCamera 0 Image Processor", view.getTitle());
		SwingUtilities.invokeAndWait(() -> item(view, "Show FITS Header").doClick());
		menu(camera, "Capture", true);
		java.awt.image.BufferedImage captured = TestProgram.waitFor(10, () -> view.getFrameImage() != null && view.getFrameImage().getWidth() == 640 ? view.getFrameImage() : null);
		assertTrue(view.getWindow().isShowing());
		// BITPIX 8 confirms that the 8-bit frame reached the camera's header.
		assertEquals(8, camera.hdu.getBitPix());
		// The panel at plot position (1, 0) is expected to show the camera's own hdu once the
		// header is shown.
		TestProgram.waitFor(5, () -> view.getPlotPanel(1, 0).getData() == camera.hdu);
		// the view's Capture keeps the frame as JPEG in the home folder
		before = new File(System.getProperty("user.home")).listFiles((d, n) -> n.endsWith(".jpg"));
		SwingUtilities.invokeAndWait(() -> item(view, "Capture").doClick());
		assertEquals(before.length + 1, new File(System.getProperty("user.home")).listFiles((d, n) -> n.endsWith(".jpg")).length);
		// streaming shows frames there until stopped
		menu(camera, "Stream image", true);
		// Any image other than the captured one shows that streaming is delivering frames.
		TestProgram.waitFor(10, () -> view.getFrameImage() != captured);
		menu(camera, "Stop Streaming", true);
		// The Stream image item coming back marks streaming as stopped.
		TestProgram.waitFor(10, () -> item(camera, "Stream image"));
		menu(camera, "Info", true);
		// answer returns the dialog's text as it presses OK, and the Info text is expected to
		// report the sensor temperature.
		assertTrue(TestProgram.answer("OK", null).contains("Sensor temperature = 21.5 C"));
		// back to the recording format
		camera.setFormatROI(new Dimension(1280, 960), 1, 2);
		camera.setResolution(new Dimension(1280, 960));
		menu(camera, "Record synchronized", true);
		assertNotNull(item(camera, "Stop recording"));
	}

	@Test
	@Order(8)
	void withMovieAnHourChangeMakesTheHoursMovieAndUploadsIt() throws Exception {
		TasiCamera camera = TestProgram.camera();
		// The folder of the first recorded frame is the current hour's folder.
		File hour = TestProgram.waitFor(40, () -> TestProgram.recorded().length > 0 ? TestProgram.recorded()[0] : null).getParentFile();
		// the frames of an earlier hour, made as the camera makes them
		int hh = Integer.parseInt(hour.getName().substring(1));
		// the first hour of the 4-hour group before this hour's
		int b = (hh - hh % 4 + 20) % 24;
		// Worked example of b: for T13, 13 - 1 + 20 = 32 and 32 % 24 = 8, giving T08; for T02, (0
		// + 20) % 24 = 20, giving T20 of the day before.
		File before = new File(hour.getParentFile(), String.format("T%02d", b));
		// Three small frames added through a TMovieMaker on that folder make it look like an hour
		// already recorded.
		ZendaLix.vizu.TMovieMaker frames = new ZendaLix.vizu.TMovieMaker(before.getPath());
		for (int i = 0; i < 3; i++)
			frames.addFrame(new java.awt.image.BufferedImage(64, 48, java.awt.image.BufferedImage.TYPE_INT_RGB), null);
		// Reflection puts this maker into the movieMaker field declared in TWindowFrameLess, so
		// the camera finishes these frames as its own movie.
		java.lang.reflect.Field maker = ZendaLix.vizu.TWindowFrameLess.class.getDeclaredField("movieMaker");
		maker.setAccessible(true);
		maker.set(camera, frames);
		// the next frame finds a new hour folder
		assertTrue(hour.renameTo(new File(hour.getPath() + ".kept")));
		// The expected name joins the two folder names above the hour with the group's hours, so b
		// = 8 gives ...T0800-1159.mpeg.
		String group = String.format("%s.%sT%02d00-%02d59.mpeg", hour.getParentFile().getParentFile().getName(), hour.getParentFile().getName(), b, b + 3);
		// Each entry of DRIVE is a folder with name, parent and content files, and the one whose
		// name matches is the uploaded movie.
		File inDrive = TestProgram.waitFor(60, () -> {
			File[] files = TestProgram.DRIVE.listFiles();
			for (File f : files)
				try {
					if (new File(f, "name").exists() && Files.readString(new File(f, "name").toPath()).trim().equals(group))
						return f;
				} catch (IOException e) {
					throw new IllegalStateException(e);
				}
			return null;
		});
		assertEquals("movies", Files.readString(new File(inDrive, "parent").toPath()).trim());
		assertTrue(new File(inDrive, "content").length() > 0);
		// Afterwards the .ppm frames in the earlier hour folder are expected to be removed.
		TestProgram.waitFor(10, () -> before.list((d, n) -> n.endsWith(".ppm")).length == 0);
	}

	/** Chooses the camera window's menu item as a click does; waits for its action or not (a dialog). */
	static void menu(TasiCamera camera, String text, boolean wait) throws Exception {
		// The item may be missing while a menu is being changed, so it is polled for up to ten
		// seconds.
		JMenuItem item = TestProgram.waitFor(10, () -> item(camera, text));
		if (wait)
			SwingUtilities.invokeAndWait(item::doClick);
		else
			SwingUtilities.invokeLater(item::doClick);
	}

	/**
	 * Looks only at the items of each top-level menu, not at submenus, and returns null when none
	 * has exactly this text, which waitFor treats as not yet; separators come back as null items
	 * and are skipped.
	 */
	static JMenuItem item(ZendaLix.vizu.TWindowFrameLess window, String text) {
		JMenuBar bar = window.getJMenuBar();
		for (int i = 0; i < bar.getMenuCount(); i++)
			for (int j = 0; j < bar.getMenu(i).getItemCount(); j++) {
				JMenuItem item = bar.getMenu(i).getItem(j);
				if (item != null && item.getText().equals(text))
					return item;
			}
		return null;
	}

	/**
	 * Asks the service on port 1313 as a client does.
	 * @param frame where a sent frame is read to, confirmed with "done.", null: none is expected
	 * @return the service's first line
	 */
	static String getFrame(String command, TFitsHeader[] frame) throws IOException {
		// Each request uses its own connection, and the 20-second read timeout keeps a silent
		// service from hanging the test.
		try (Socket s = new Socket("127.0.0.1", 1313)) {
			s.setSoTimeout(20000);
			s.getOutputStream().write((command + "\n").getBytes());
			s.getOutputStream().flush();
			InputStream in = s.getInputStream();
			StringBuilder line = new StringBuilder();
			// Reads byte by byte up to the newline, so the FITS bytes after it stay in the stream
			// for TFitsHeader.
			for (int c = in.read(); c >= 0 && c != '\n'; c = in.read())
				line.append((char) c);
			if (frame != null && line.toString().endsWith("OK...")) {
				try {
					frame[0] = new TFitsHeader(in);
				} catch (VBException e) {
					throw new IOException(e);
				}
				// The reply tells the service the frame was received, before it closes the
				// connection.
				s.getOutputStream().write("received, done.\n".getBytes());
				s.getOutputStream().flush();
			}
			assertEquals(-1, in.read(), "the service closes the connection");
			return line.toString();
		}
	}

	/**
	 * Collects matches at any depth, depth first; a match that is itself a container is searched
	 * too.
	 */
	static <T> List<T> components(Container c, Class<T> type) {
		List<T> found = new ArrayList<>();
		for (Component child : c.getComponents()) {
			if (type.isInstance(child))
				found.add(type.cast(child));
			if (child instanceof Container)
				found.addAll(components((Container) child, type));
		}
		return found;
	}
}
