/*
 * Writes small 16-bit FITS images, reads them back through TFitsHeader, TFITSFile, TFileFITS, the
 * viewer windows and the movie tools, and checks pixels and cards against values worked out by
 * hand. Each test gets a fresh directory from dir(). header() builds in-memory images whose pixels
 * follow a formula, so each expected value follows from its coordinates. Calls that open modal
 * dialogs (New > Movie, Save as) run on their own thread first, and only then does the test answer
 * the dialogs in order through TestProgram.answer; the reverse order would leave the test waiting.
 */
import static org.junit.jupiter.api.Assertions.*;

import ZendaLix.System.IO.FITS.TFITSCard;
import ZendaLix.System.IO.FITS.TFITSFile;
import ZendaLix.System.IO.FITS.TFITSHeaderViewer;
import ZendaLix.System.IO.FITS.TFITSImage;
import ZendaLix.System.IO.FITS.TFileFITS;
import ZendaLix.System.IO.FITS.TFitsHeader;
import ZendaLix.TAnyType;
import ZendaLix.TBuffer;
import ZendaLix.TDateTime;
import ZendaLix.TUnit;
import ZendaLix.vizu.TMakeMovie;
import ZendaLix.vizu.TMovieMaker;
import ZendaLix.vizu.VBGraphics;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.List;

import javax.swing.JFileChooser;

import org.junit.jupiter.api.Test;

/** The FITS windows and calls: New > Movie, New > FITS viewer, the header viewer, and their slips. */
class FitsTest {

	private static File dir(String name) {
		// The nanoTime suffix makes each call a new directory, so files left by earlier runs or
		// other tests never meet; the result of mkdirs is not checked.
		File d = new File("fits-test/" + name + "-" + System.nanoTime());
		d.mkdirs();
		return d;
	}

	/** A 16-bit w x h header whose pixel (x, y) holds f(x, y). */
	private static TFitsHeader header(int w, int h, java.util.function.IntBinaryOperator f) throws Exception {
		TFitsHeader fh = new TFitsHeader(16, w, h);
		// Row-major fill: for w 5, h 4 and f = x + 10 * y, pixel (3, 2) gets 23.
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++)
				fh.setPixel(f.applyAsInt(x, y), null, x, y);
		fh.readBytes(null);
		return fh;
	}

	@Test
	void createFitsFileWritesTheDataAndCardsGiven() throws Exception {
		File d = dir("create");
		// Twelve INT values 0, 1000, ..., 11000, one for each pixel of the 4 x 3 image written
		// below.
		TBuffer data = new TBuffer(TAnyType.DataType.INT, TUnit.Unit.NONE, 12);
		for (int i = 0; i < 12; i++)
			data.iPointer()[i] = 1000 * i;
		File f = new File(d, "made.fits");
		new TFITSImage(null).createFITSfile(f.getPath(), 16, data, false, new Dimension(4, 3),
				new TUnit("GAIN", 7, TUnit.Unit.NONE));
		TFitsHeader back = new TFitsHeader(f);
		assertEquals(f, back.getFile());
		assertEquals(4, back.getDimension(0));
		assertEquals(3, back.getDimension(1));
		// With width 4, pixel (3, 1) is element 1 * 4 + 3 = 7, which holds 7000, and (3, 2) is
		// element 11, which holds 11000.
		assertEquals(7000, back.getPixel(null, 3, 1));
		assertEquals(11000, back.getPixel(null, 3, 2));
		assertEquals(7, back.getCard("GAIN").getValueInt());
		// The mandatory SIMPLE card must appear exactly once among the parameters read back.
		long simple = back.getParameterBlock().stream().filter(u -> u.getName().equals("SIMPLE")).count();
		assertEquals(1, simple);
		// Besides the FITS file, the call is expected to leave latest.png and index.html in the
		// same directory.
		assertTrue(new File(d, "latest.png").exists());
		assertTrue(new File(d, "index.html").exists());
	}

	@Test
	void fitsViewerOpensWithoutItsFixedFileAndShowsTrueGreyLevels() throws Exception {
		File f = new File(dir("viewer"), "grey.fits");
		// A 2 x 2 image with pixel (0, 0) black and the other three at the 16-bit maximum 65535.
		header(2, 2, (x, y) -> x == 0 && y == 0 ? 0 : 65535).write(f);
		TFITSImage viewer = new TFITSImage(null);
		assertTrue(viewer.getWindow().isVisible());
		// The test expects load to return null when the file opens without error.
		assertNull(viewer.load(f));
		BufferedImage image = (BufferedImage) viewer.getPlotPanel(0, true).getRadarImage();
		// The raster keeps the full 16-bit sample 65535 rather than a value cut to 8 bits, and
		// that pixel reads as opaque white.
		assertEquals(65535, image.getRaster().getSample(1, 1, 0));
		assertEquals(0xFFFFFFFF, image.getRGB(1, 1));
		assertEquals(0, image.getRaster().getSample(0, 0, 0));
		viewer.getWindow().dispose();
	}

	@Test
	void headerSlips() throws Exception {
		// the region may end at the last column and row
		TFitsHeader fh = header(5, 4, (x, y) -> x + 10 * y);
		// Columns 3 to 4 and rows 2 to 3 of the 5 x 4 image; the region's pixel (1, 1) is the
		// source pixel (4, 3), which holds 4 + 10 * 3 = 34.
		TFitsHeader region = fh.getRegion(new Rectangle(3, 2, 2, 2));
		assertNotNull(region);
		assertEquals(34, region.getPixel(1, 1));
		// a two-HDU file: the second header is read from its own place
		File f = new File(dir("hdu"), "two.fits");
		// Both HDUs go into the same stream, one after the other, so the second starts where the
		// first one's blocks end.
		try (OutputStream out = new FileOutputStream(f)) {
			header(3, 3, (x, y) -> 1).write(out);
			header(5, 4, (x, y) -> 2 + x).write(out);
		}
		// Four 2880-byte blocks in all: per HDU, the test expects one header block and one data
		// block; 3 * 3 * 2 = 18 and 5 * 4 * 2 = 40 data bytes each fit in a single block.
		assertEquals(2880 * 4, f.length());
		TFitsHeader second = new TFITSFile(f.getPath()).getHeader(1);
		assertEquals(5, second.getDimension(0));
		// Pixel (4, 3) of the second image is 2 + 4 = 6, a value its first HDU (all 1) cannot
		// give.
		assertEquals(6, second.getPixel(4, 3));
		// a header without data (NAXIS 0) is followed straight by the next one
		try (OutputStream out = new FileOutputStream(f)) {
			// The NAXIS 0 header is written to memory, and only its first blockLength bytes are
			// copied, so no data block follows it in the file.
			java.io.ByteArrayOutputStream empty = new java.io.ByteArrayOutputStream();
			new TFitsHeader(16).write(empty);
			out.write(empty.toByteArray(), 0, TFitsHeader.blockLength);
			header(3, 2, (x, y) -> 7).write(out);
		}
		assertEquals(7, new TFITSFile(f.getPath()).getHeader(1).getPixel(2, 1));
		// the calendar year, not the week year, at New Year
		fh.addCard(new TFITSCard(new TUnit("DATE-OBS", new TDateTime(2026, 12, 31, 12, 0, 0, 0L), TUnit.Unit.DATETIME), null));
		assertTrue(TFitsHeader.infoCamera(null, fh, 0).contains("2026-12-31"), TFitsHeader.infoCamera(null, fh, 0));
	}

	@Test
	void fileFitsReadsNonSquareFramesRowByRow() throws Exception {
		File f = new File(dir("rows"), "wide.fits");
		// A 6 x 2 frame, wider than high, whose row 1 holds 1000 and row 0 holds 0.
		header(6, 2, (x, y) -> y == 1 ? 1000 : 0).write(f);
		TFileFITS file = new TFileFITS(f, "r");
		// Columns 0 to 5 with rows 1 to 1 average to 1000, and with rows 0 to 0 to 0; reading the
		// frame as if it were square would mix the rows.
		assertEquals(1000, file.getAveragePower(0, 5, 1, 1), 1e-9);
		assertEquals(0, file.getAveragePower(0, 5, 0, 0), 1e-9);
		BufferedImage image = file.convertToImage(false);
		// convertToImage(false) keeps the raw sample 1000 at the last column of row 1.
		assertEquals(1000, image.getRaster().getSample(5, 1, 0));
		file.close();
	}

	@Test
	void movieFramesAreRenormalizedInOrderAndRawBayerBytesStayUnsigned() throws Exception {
		File d = dir("ppm");
		TMovieMaker maker = new TMovieMaker(d.getPath());
		BufferedImage image = new BufferedImage(8, 1, BufferedImage.TYPE_INT_RGB);
		// An 8 x 1 frame with red 200 in its first pixel, blue 200 in its last one, and black in
		// between.
		image.setRGB(0, 0, 0xC80000);
		image.setRGB(7, 0, 0x0000C8);
		maker.addFrame(image, new double[] {0, 1});
		maker.addFrame(image, new double[] {0, 2});
		// The directory of the renormalized frames is returned, or null on failure, and then
		// getErrorMessage gives the assertion text.
		File out = maker.reNormalizePPMframes(null, null);
		assertNotNull(out, maker.getErrorMessage());
		List<String> lines = Files.readAllLines(new File(out, "img000001.ppm").toPath());
		// The last line holds the R, G, B samples of the 8 pixels: samples[0] and samples[2] are
		// the red and blue of pixel 0, and samples[23] = 7 * 3 + 2 is the blue of pixel 7.
		String[] samples = lines.get(lines.size() - 1).trim().split(" +");
		assertTrue(Integer.parseInt(samples[0]) > 0, lines.toString());
		assertEquals(0, Integer.parseInt(samples[2]), lines.toString());
		assertTrue(Integer.parseInt(samples[23]) > 0, lines.toString());
		// a raw 16-bit sensor file of a uniform RGGB mosaic: R 200, G 100, B 50
		File raw = new File(d, "frame.raw");
		// Only the first byte of each 2-byte sample is set. For pixel p = i / 2 in row p / 640:
		// (row + p) odd gives green 100, else an even row gives red 200 and an odd row blue 50.
		// For example, row 0 gives 200, 100, ... and row 1 gives 100, 50, ....
		byte[] bytes = new byte[640 * 480 * 2];
		for (int i = 0; i < bytes.length; i += 2)
			bytes[i] = (byte) ((i / 2 / 640 + i / 2) % 2 == 1 ? 100 : i / 2 / 640 % 2 == 0 ? 200 : 50);
		Files.write(raw.toPath(), bytes);
		// Opaque R 200, G 100, B 50: a red site (10, 10) and a green one (11, 10) both come out as
		// the full mosaic colour, and each byte is read as unsigned.
		assertEquals(0xFFC86432, VBGraphics.readRawImage(raw, null).getRGB(10, 10));
		assertEquals(0xFFC86432, VBGraphics.readRawImage(raw, null).getRGB(11, 10));
	}

	@Test
	void makeMovieTurnsCameraNamedFramesIntoPpmFramesAndAMovie() throws Exception {
		File d = dir("movie");
		for (int i = 0; i < 3; i++)
			header(300, 200, (x, y) -> 2000 + x).write(new File(d, String.format("2026-12-17T0904%02d.002.UTC.fits", 10 * i)));
		new File(d, "no-time.fits").delete();
		header(300, 200, (x, y) -> 100).write(new File(d, "no-time.fits"));
		// New > Movie of the program (alone, a TMakeMovie ends the program when done)
		TestProgram.camera();
		new Thread(() -> new TMakeMovie(PinHoleCamera.phCamera, true)).start();
		// The dialogs come in a fixed order: OK, the Open chooser set to d, OK on "Scale images?"
		// and OK on "Make mpeg movie?". answer returns the dialog's text, which the contains
		// checks test.
		TestProgram.answer("OK", null);
		TestProgram.answer("Open", dialog -> {
			JFileChooser chooser = PinHoleCameraTest.components(dialog, JFileChooser.class).get(0);
			chooser.setSelectedFile(d);
			chooser.approveSelection();
		});
		assertTrue(TestProgram.answer("OK", null).contains("Scale images?"));
		String question = TestProgram.answer("OK", null);
		assertTrue(question.contains("Make mpeg movie?"), question);
		// Waits, with a limit of 60, until movie.mpeg has content; the frame checked next must
		// also be there by then.
		TestProgram.waitFor(60, () -> new File(d, "movie.mpeg").length() > 0);
		assertTrue(new File(d, "img000004.ppm").exists());
	}

	@Test
	void headerViewerOpensAFileAndSavesItAsFits() throws Exception {
		File d = dir("hv");
		File f = new File(d, "two.fits");
		try (OutputStream out = new FileOutputStream(f)) {
			// The first HDU is 6 x 4 with pixel 100 * x + y, and the second is a 2 x 2 image of
			// 9s.
			header(6, 4, (x, y) -> 100 * x + y).write(out);
			header(2, 2, (x, y) -> 9).write(out);
		}
		TFITSHeaderViewer viewer = new TFITSHeaderViewer(null, null, null, null);
		viewer.load(f);
		// The viewer shows the first HDU, whose width is 6.
		assertEquals(6, viewer.getFITSHeader().getDimension(0));
		File saved = new File(d, "saved.fits");
		// Save as opens a file chooser and blocks, so the action runs on another thread while this
		// one answers the chooser.
		new Thread(() -> viewer.actionPerformed(new java.awt.event.ActionEvent(new javax.swing.JMenuItem("Save as"), 0, "Save as"))).start();
		TestProgram.answer("Save", dialog -> {
			JFileChooser chooser = PinHoleCameraTest.components(dialog, JFileChooser.class).get(0);
			chooser.setSelectedFile(saved);
			chooser.approveSelection();
		});
		TestProgram.waitFor(10, () -> saved.length() > 0);
		TFitsHeader back = new TFitsHeader(saved);
		// Pixel (5, 3) of the first HDU is 100 * 5 + 3 = 503, so the saved file holds the HDU the
		// viewer showed.
		assertEquals(503, back.getPixel(null, 5, 3));
		viewer.getWindow().dispose();
	}
}
