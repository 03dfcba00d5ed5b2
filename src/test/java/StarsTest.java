/*
 * Checks star detection, the star catalogue and the stars browser on synthetic data. frames()
 * writes four FITS frames, each with two Gaussian spots that shift one pixel per frame. detect()
 * fires Detect Stars on a separate thread and points its file chooser at that folder. It then
 * polls until TelleTo_2.stars.txt holds the last frame's points. turningSky() instead writes a
 * stars file straight from catalogue positions turning about the frame centre, and the browser
 * test checks the pole, radius and angle it derives. Every GUI step goes through
 * TestProgram.answer, so each action that opens a modal dialog runs off the test thread.
 */
import static org.junit.jupiter.api.Assertions.*;

import TelleTo.TCatalogueStar;
import TelleTo.TStar;
import TelleTo.TStarCatalogue;
import TelleTo.TelleTo_2;
import ZendaLix.System.IO.FITS.TFITSCard;
import ZendaLix.System.IO.FITS.TFitsHeader;
import ZendaLix.TDateTime;
import ZendaLix.TUnit;

import java.awt.event.ActionEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

import javax.swing.JFileChooser;
import javax.swing.JMenuItem;

import org.junit.jupiter.api.Test;

/** New > Detect Stars, the star catalogue (read from the stand-in pages) and the stars browser. */
class StarsTest {

	/** Frames of 160x120 with two spots that move 1 pixel right per frame, one minute apart. */
	static File frames() throws Exception {
		// The nanoTime suffix gives each call a fresh folder, so the two tests that call frames()
		// never read each other's frames.
		File d = new File("stars-test/frames-" + System.nanoTime());
		d.mkdirs();
		for (int n = 0; n < 4; n++) {
			TFitsHeader fh = new TFitsHeader(16, 160, 120);
			for (int y = 0; y < 120; y++)
				for (int x = 0; x < 160; x++) {
					double v = 100;
					// Frame n centres the spots at (40+n, 30) and (100+n, 80), so frame 3 puts the
					// first spot at x=43, which the first test expects.
					for (int[] s : new int[][] {{40 + n, 30}, {100 + n, 80}}) {
						double r2 = (x - s[0]) * (x - s[0]) + (y - s[1]) * (y - s[1]);
						// Each spot adds 20000·exp(−r²/3) to a background of 100: 20100 at the
						// centre pixel, about 7458 where r²=3.
						v += 20000 * Math.exp(-r2 / 3.);
					}
					// The cast truncates, so a pixel of 7458.6 is stored as 7458.
					fh.setPixel((int) v, null, x, y);
				}
			fh.readBytes(null);
			// The minute is n, which puts the four frames one minute apart.
			TDateTime t = new TDateTime(2026, 12, 17, 21, n, 0, 0L);
			fh.addCard(new TFITSCard(new TUnit("DATE-OBS", t, TUnit.Unit.DATETIME), "Acquisition start UT"));
			// The name repeats the DATE-OBS time, and %02d pads the minute so names sort in frame
			// order.
			fh.write(new File(d, String.format("2026-12-17T21%02d00.000.UTC.fits", n)));
		}
		return d;
	}

	static File detect(File d) throws Exception {
		// Starts the shared program on its first use and returns the running camera afterwards.
		TestProgram.camera();
		// The action blocks on a modal chooser, so it runs on its own thread while this thread
		// answers it.
		new Thread(() -> PinHoleCamera.phCamera.actionPerformed(
				new ActionEvent(new JMenuItem("Detect Stars"), ActionEvent.ACTION_PERFORMED, "Detect Stars"))).start();
		TestProgram.answer("Open", dialog -> {
			JFileChooser chooser = PinHoleCameraTest.components(dialog, JFileChooser.class).get(0);
			chooser.setSelectedFile(d);
			chooser.approveSelection();
		});
		// The catalogue of detected stars is written inside the frame folder itself.
		File stars = new File(d, "TelleTo_2.stars.txt");
		// the file is saved as the frames are read: wait for the last frame's points
		return TestProgram.waitFor(60, () -> {
			try {
				// A read can fail while the file is being rewritten; returning null lets waitFor
				// poll again.
				return stars.exists() && Files.readString(stars.toPath()).contains("trajectory[4]") ? stars : null;
			} catch (java.io.IOException e) {
				return null;
			}
		});
	}

	@Test
	void detectStarsWritesTheStarsOfAFolderAndTheyLoadBack() throws Exception {
		File stars = detect(frames());
		List<String> lines = Files.readAllLines(stars.toPath());
		// The header line carries the star count and the frame size of 160x120.
		assertEquals("TelleTo_2.version.1  [2] stars, dims=[160, 120]", lines.get(0));
		TelleTo_2 loaded = new TelleTo_2(stars.getAbsolutePath());
		assertEquals(2, loaded.size());
		TStar first = loaded.get(0);
		// Dimension 1 holds one trajectory point per frame, so four frames give 4.
		assertEquals(4, first.getDimension(1));
		// the centroid of the first spot in the first and the last frame
		double x0 = first.getSliceBuffer(0).cPointer()[0].real, y0 = first.getSliceBuffer(0).cPointer()[0].imag;
		double x3 = first.getSliceBuffer(0).cPointer()[3].real;
		// The spot is symmetric about its centre, so its centroid falls within 0.05 px of (40,
		// 30).
		assertEquals(40, x0, 0.05);
		assertEquals(30, y0, 0.05);
		assertEquals(43, x3, 0.05);
	}

	@Test
	void starsFileLoadsAnalysesAndShowsEachStar() throws Exception {
		// detect() has already started the program, so the camera() call below returns the same
		// instance.
		File stars = detect(frames());
		TestProgram.camera();
		new Thread(() -> PinHoleCamera.phCamera.actionPerformed(
				new ActionEvent(new JMenuItem("Detect Stars"), ActionEvent.ACTION_PERFORMED, "Detect Stars"))).start();
		// The first dialog is dismissed with Cancel; the Open dialog that follows is given the
		// stars file rather than a folder.
		TestProgram.answer("Cancel", null);
		TestProgram.answer("Open", dialog -> {
			JFileChooser chooser = PinHoleCameraTest.components(dialog, JFileChooser.class).get(0);
			chooser.setSelectedFile(stars);
			chooser.approveSelection();
		});
		// analysed, each star is shown and asked for
		String shown = TestProgram.answer("OK", null);
		// answer returns the TDialog message: OK on star 0 moves on, and Cancel on star 1 ends the
		// run.
		assertTrue(shown.contains("Star[0] of 2"), shown);
		assertTrue(TestProgram.answer("Cancel", null).contains("Star[1] of 2"));
	}

	/**
	 * The Plough (then Polaris) turning about a pole at the centre of 444x444 frames, 150 px per
	 * unit of tan(polar distance): 31 points 2 min apart, written as Detect Stars writes them.
	 */
	static File turningSky(TStarCatalogue catalogue) throws Exception {
		File d = new File("stars-test/sky-" + System.nanoTime());
		d.mkdirs();
		// The 444x444 frame puts the pole at pixel (222, 222).
		TelleTo_2 sky = new TelleTo_2(d, 444, 444);
		// Saved star k is catalogue star 1..7 for k=0..6, then Polaris; so saved stars 0 and 2 are
		// catalogue stars 1 and 3, as the browser test expects.
		for (int s : new int[] {1, 2, 3, 4, 5, 6, 7, 0}) {
			TStar star = new TStar();
			for (int n = 0; n < 31; n++) {
				// n=0..29 give 20:00 to 20:58 in 2-minute steps, and n=30 gives 21:00.
				TDateTime t = new TDateTime(2026, 12, 17, 20 + n / 30, 2 * n % 60, 0, 0L);
				// |position| is the tangent of the polar distance, as the catalogue test shows, so
				// r is in pixels; the angle is the local hour angle plus π/2.
				double phi = catalogue.get(s).getLocalHourAngleRAD(t, 0.33) + Math.PI / 2, r = 150 * catalogue.get(s).getCPosition().getValueComplex().abs();
				DorsaVan.TVector point = new DorsaVan.TVector(7), bgr = new DorsaVan.TVector(7);
				// The point's x and y go in the fourth and sixth entries, on the circle of radius
				// r about 222.
				point.setValue(50000, 0, 0, 222 + r * Math.cos(phi), 1.5, 222 + r * Math.sin(phi), 1.5);
				bgr.set(1, 100.);
				star.addTrajectoryPoint(new TUnit("star", point, TUnit.Unit.NONE), new TUnit("bgr", bgr, TUnit.Unit.NONE), t);
			}
			sky.add(star);
		}
		// Writes TelleTo_2.stars.txt into d, the file returned below.
		sky.save(0);
		return new File(d, "TelleTo_2.stars.txt");
	}

	/** Waits for the trajectory processor's outputs other than those given: X_pole, Y_pole, A_s, PSI_s. */
	static double[][] trajectory(DorsaVan.AProcessor processor, Object old) throws Exception {
		ZendaLix.TAnyData last = TestProgram.waitFor(30, () -> {
			ZendaLix.TAnyData d = processor.getDataIO(1, false);
			// The output must differ in identity from old, hold all 31 points and have a nonzero
			// last one, so a stale output is never taken for the reprocessed one.
			return d != null && d != old && d.getDimension(0) == 31 && d.getSliceBuffer(0).dPointer()[30] != 0 ? d : null;
		});
		double[][] out = new double[4][];
		for (int i = 0; i < 4; i++)
			out[i] = processor.getDataIO(i, false).getSliceBuffer(0).dPointer();
		return out;
	}

	@Test
	void browserFollowsAStarOfATurningSkyToThePoleAndEachDisplayModeReprocesses() throws Exception {
		TStarCatalogue catalogue = new TStarCatalogue(null);
		File stars = turningSky(catalogue);
		TelleTo.TelleToBrowser browser = new TelleTo.TelleToBrowser(null, null, null);
		TUnit starNo = browser.getProcessingParameterBlock().getParameterByName(true, "Star #");
		// Set before Open, so the first processing follows saved star 0.
		starNo.setValue(0);
		new Thread(() -> browser.actionPerformed(new ActionEvent(new JMenuItem("Open"), ActionEvent.ACTION_PERFORMED, "Open"))).start();
		TestProgram.answer("Open", dialog -> {
			JFileChooser chooser = PinHoleCameraTest.components(dialog, JFileChooser.class).get(0);
			chooser.setSelectedFile(stars);
			chooser.approveSelection();
		});
		DorsaVan.AProcessor processor = TestProgram.waitFor(30, () -> browser.getChildrenCount() > 0 ? browser.getChildProcessor(0) : null);
		assertTrue(processor instanceof DorsaVan.TStarTrajectoryProcessor);
		double[][] star0 = trajectory(processor, null);
		// star 2, through its parameter and the Display mode Trajectory
		starNo.setValue(2);
		javax.swing.JMenu display = (javax.swing.JMenu) PinHoleCameraTest.item(browser, "Display");
		// Kept so trajectory() can tell the output of the reprocessing from this one.
		Object old = processor.getDataIO(1, false);
		// The menu item is clicked on the event thread, and only the item titled Trajectory.
		javax.swing.SwingUtilities.invokeAndWait(() -> {
			for (int i = 0; i < display.getItemCount(); i++)
				if (display.getItem(i).getText().equals("Trajectory"))
					display.getItem(i).doClick();
		});
		double[][] star2 = trajectory(processor, old);
		// The browser's input is renamed after the selected star number.
		assertTrue(browser.getDataIO(0, true).getName().startsWith("X/Y#2"), browser.getDataIO(0, true).getName());
		int[] catalogued = {1, 3};
		double[][][] both = {star0, star2};
		double[] psi = new double[2];
		for (int k = 0; k < 2; k++) {
			// The expected radius comes from the same catalogue star the saved star was built
			// from.
			double r = 150 * catalogue.get(catalogued[k]).getCPosition().getValueComplex().abs(), min = 1e9, max = -1e9;
			for (int n = 0; n < 31; n++) {
				assertEquals(222, both[k][0][n], 15, "X_pole of star " + 2 * k);
				assertEquals(222, both[k][1][n], 15, "Y_pole of star " + 2 * k);
				assertEquals(r, Math.abs(both[k][2][n]), 0.15 * r, "A_s of star " + 2 * k);
				// PSI_s about its first value
				double p = Math.IEEEremainder(both[k][3][n] - both[k][3][0], 360);
				min = Math.min(min, p);
				max = Math.max(max, p);
			}
			// Each star turns rigidly with the sky, so its PSI_s must stay within 6 degrees over
			// the hour.
			assertTrue(max - min < 6, "PSI_s of star " + 2 * k + " within " + (max - min));
			// The middle point, n=15, stands for each star's angle.
			psi[k] = both[k][3][15];
		}
		// Both stars share the same hour angle, so their PSI_s differ by their difference in right
		// ascension, here in degrees.
		double ra = (catalogue.get(3).getCPosition().getValueComplex().angle() - catalogue.get(1).getCPosition().getValueComplex().angle()) * 180 / Math.PI;
		assertEquals(0, Math.IEEEremainder(psi[1] - psi[0] - ra, 360), 5);
		browser.getWindow().dispose();
	}

	@Test
	void theCatalogueIsReadFromItsPagesInRadians() throws Exception {
		TStarCatalogue catalogue = new TStarCatalogue(null);
		// Eight stars, matching the indices 0 to 7 that turningSky uses.
		assertEquals(8, catalogue.size());
		TCatalogueStar polaris = catalogue.get(0);
		assertEquals("Polaris", polaris.getName());
		// RA 2h 31min 49,09sec, DEC +89°15'50,8''
		ZendaLix.TComplex p = polaris.getCPosition().getValueComplex();
		// 2h31m49.09s = 2.53030 h; ×15 gives 37.9545°, about 0.66244 rad.
		assertEquals((2 + 31 / 60. + 49.09 / 3600) * 15 * Math.PI / 180, p.angle(), 1e-9);
		// |p| = tan(polar distance), so π/2 − atan(|p|) gives back the declination. Later, 0.044″
		// per year is 2.133e-7 rad over 3.156e7 s, about 6.76e-15 rad/s.
		assertEquals((89 + 15 / 60. + 50.8 / 3600) * Math.PI / 180, Math.PI / 2 - Math.atan(p.abs()), 1e-9);
		// proper motion 0,044 arcsec/a in RAD/s
		assertTrue(polaris.toString().contains("6.75964 [frad/s]"), polaris.toString());
	}

	@Test
	void aNegativeDeclinationKeepsItsSignInMinutesAndSeconds() throws Exception {
		File page = new File("stars-test/sirius.html");
		page.getParentFile().mkdirs();
		// ISO-8859-1 on both read and write keeps the degree sign as a single byte.
		String text = Files.readString(new File(System.getProperty("basedir"), "stubs/catalogue/dubhe.html").toPath(), java.nio.charset.StandardCharsets.ISO_8859_1)
				.replace("Dubhe", "Sirius").replace("+61\u00b045'3,7''", "-16\u00b042'58,0''");
		Files.writeString(page.toPath(), text, java.nio.charset.StandardCharsets.ISO_8859_1);
		TCatalogueStar sirius = new TCatalogueStar("Sirius");
		// The page is read through a file URL, the same path a remote catalogue page takes.
		sirius.read(page.toURI().toURL());
		assertTrue(sirius.toString().contains("-16\u00b0 42' 58\""), sirius.toString());
	}
}
