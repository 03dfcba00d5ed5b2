import java.io.File;
import java.net.ServerSocket;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.function.Supplier;

/**
 * Starts PinHoleCamera once for the tests, as the README's start command does: on the stand-in
 * camera library, with -O in target/, recording every 2 s from a -S 14 s after the start, with
 * --movie, and -C pointing at a receiver on this machine.
 */
final class TestProgram {

	static final File OUT = new File("test-images").getAbsoluteFile();
	/** The stand-in Drive (GDRIVE_DIR, set by the build), with the folder TGmovieDirID = movies. */
	static final File DRIVE = new File(System.getenv("GDRIVE_DIR"));
	/** The receiver of the frames pushed to -C, opened before the program starts. */
	static ServerSocket receiver;
	private static TasiCamera camera;

	static synchronized TasiCamera camera() throws Exception {
		if (camera != null)
			return camera;
		deleteAll(OUT);
		deleteAll(DRIVE);
		new File(DRIVE, "movies").mkdirs();
		receiver = new ServerSocket(0);
		String start = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss").withZone(ZoneOffset.UTC)
				.format(Instant.now().plusSeconds(14));
		PinHoleCamera.main(new String[] {"-O", OUT.getPath(), "-P", "2", "-S", start, "-e", "60", "--place", "Lab", "--movie",
				"-C", "127.0.0.1:" + receiver.getLocalPort()});
		java.lang.reflect.Field cameras = PinHoleCamera.class.getDeclaredField("vCameras");
		cameras.setAccessible(true);
		camera = waitFor(60, () -> {
			try {
				java.util.Vector<?> v = (java.util.Vector<?>) cameras.get(PinHoleCamera.phCamera);
				return v.isEmpty() ? null : (TasiCamera) v.get(0);
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(e);
			}
		});
		return camera;
	}

	/** @return the first non-null value of what within the given seconds, else fails */
	static <T> T waitFor(int seconds, Supplier<T> what) throws InterruptedException {
		for (long end = System.currentTimeMillis() + seconds * 1000L; System.currentTimeMillis() < end; Thread.sleep(100)) {
			T t = what.get();
			if (t != null && !Boolean.FALSE.equals(t))
				return t;
		}
		throw new AssertionError("waited " + seconds + " s in vain");
	}

	/**
	 * Waits for a dialog, lets prepare act on it, then presses its button (if it still shows).
	 * @return the message a TDialog showed, else the dialog's title
	 */
	static String answer(String button, java.util.function.Consumer<javax.swing.JDialog> prepare) throws Exception {
		// the newest dialog that shows
		javax.swing.JDialog dialog = waitFor(30, () -> {
			javax.swing.JDialog last = null;
			for (java.awt.Window w : java.awt.Window.getWindows())
				if (w instanceof javax.swing.JDialog && w.isShowing())
					last = (javax.swing.JDialog) w;
			return last;
		});
		String message = dialog instanceof ZendaLix.vizu.TDialog ? ((ZendaLix.vizu.TDialog) dialog).getMessage() : dialog.getTitle();
		javax.swing.SwingUtilities.invokeAndWait(() -> {
			if (prepare != null)
				prepare.accept(dialog);
			if (dialog.isShowing())
				for (javax.swing.JButton b : PinHoleCameraTest.components(dialog, javax.swing.JButton.class))
					if (button.equals(b.getText()) && b.isShowing()) {
						b.doClick();
						break;
					}
		});
		waitFor(10, () -> !dialog.isShowing());
		return message;
	}

	static void deleteAll(File f) {
		File[] list = f.listFiles();
		if (list != null)
			for (File child : list)
				deleteAll(child);
		f.delete();
	}

	/** @return the FITS files recorded so far */
	static File[] recorded() {
		java.util.List<File> files = new java.util.ArrayList<>();
		collect(OUT, files);
		return files.toArray(new File[0]);
	}

	private static void collect(File dir, java.util.List<File> files) {
		File[] list = dir.listFiles();
		if (list != null)
			for (File f : list)
				if (f.isDirectory())
					collect(f, files);
				else if (f.getName().endsWith(".fits"))
					files.add(f);
	}
}
