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
		File d = new File("stars-test/frames-" + System.nanoTime());
		d.mkdirs();
		for (int n = 0; n < 4; n++) {
			TFitsHeader fh = new TFitsHeader(16, 160, 120);
			for (int y = 0; y < 120; y++)
				for (int x = 0; x < 160; x++) {
					double v = 100;
					for (int[] s : new int[][] {{40 + n, 30}, {100 + n, 80}}) {
						double r2 = (x - s[0]) * (x - s[0]) + (y - s[1]) * (y - s[1]);
						v += 20000 * Math.exp(-r2 / 3.);
					}
					fh.setPixel((int) v, null, x, y);
				}
			fh.readBytes(null);
			TDateTime t = new TDateTime(2026, 12, 17, 21, n, 0, 0L);
			fh.addCard(new TFITSCard(new TUnit("DATE-OBS", t, TUnit.Unit.DATETIME), "Acquisition start UT"));
			fh.write(new File(d, String.format("2026-12-17T21%02d00.000.UTC.fits", n)));
		}
		return d;
	}

	static File detect(File d) throws Exception {
		TestProgram.camera();
		new Thread(() -> PinHoleCamera.phCamera.actionPerformed(
				new ActionEvent(new JMenuItem("Detect Stars"), ActionEvent.ACTION_PERFORMED, "Detect Stars"))).start();
		TestProgram.answer("Open", dialog -> {
			JFileChooser chooser = PinHoleCameraTest.components(dialog, JFileChooser.class).get(0);
			chooser.setSelectedFile(d);
			chooser.approveSelection();
		});
		File stars = new File(d, "TelleTo_2.stars.txt");
		// the file is saved as the frames are read: wait for the last frame's points
		return TestProgram.waitFor(60, () -> {
			try {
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
		assertEquals("TelleTo_2.version.1  [2] stars, dims=[160, 120]", lines.get(0));
		TelleTo_2 loaded = new TelleTo_2(stars.getAbsolutePath());
		assertEquals(2, loaded.size());
		TStar first = loaded.get(0);
		assertEquals(4, first.getDimension(1));
		// the centroid of the first spot in the first and the last frame
		double x0 = first.getSliceBuffer(0).cPointer()[0].real, y0 = first.getSliceBuffer(0).cPointer()[0].imag;
		double x3 = first.getSliceBuffer(0).cPointer()[3].real;
		assertEquals(40, x0, 0.05);
		assertEquals(30, y0, 0.05);
		assertEquals(43, x3, 0.05);
	}

	@Test
	void starsFileLoadsAnalysesAndShowsEachStar() throws Exception {
		File stars = detect(frames());
		TestProgram.camera();
		new Thread(() -> PinHoleCamera.phCamera.actionPerformed(
				new ActionEvent(new JMenuItem("Detect Stars"), ActionEvent.ACTION_PERFORMED, "Detect Stars"))).start();
		TestProgram.answer("Cancel", null);
		TestProgram.answer("Open", dialog -> {
			JFileChooser chooser = PinHoleCameraTest.components(dialog, JFileChooser.class).get(0);
			chooser.setSelectedFile(stars);
			chooser.approveSelection();
		});
		// analysed, each star is shown and asked for
		String shown = TestProgram.answer("OK", null);
		assertTrue(shown.contains("Star[0] of 2"), shown);
		assertTrue(TestProgram.answer("Cancel", null).contains("Star[1] of 2"));
	}

	@Test
	void browserReadsTheStarsFileAndItsTrajectoryProcessorGivesThePole() throws Exception {
		File stars = detect(frames());
		TelleTo.TelleToBrowser browser = new TelleTo.TelleToBrowser(null, null, null);
		new Thread(() -> browser.actionPerformed(new ActionEvent(new JMenuItem("Open"), ActionEvent.ACTION_PERFORMED, "Open"))).start();
		TestProgram.answer("Open", dialog -> {
			JFileChooser chooser = PinHoleCameraTest.components(dialog, JFileChooser.class).get(0);
			chooser.setSelectedFile(stars);
			chooser.approveSelection();
		});
		DorsaVan.AProcessor trajectory = TestProgram.waitFor(30, () -> browser.getChildrenCount() > 0 ? browser.getChildProcessor(0) : null);
		assertTrue(trajectory instanceof DorsaVan.TStarTrajectoryProcessor);
		ZendaLix.TAnyData pole = TestProgram.waitFor(30, () -> {
			ZendaLix.TAnyData d = trajectory.getDataIO(0, false);
			return d != null && d.getName().equals("X_pole") && d.getDimension(0) == 4 ? d : null;
		});
		assertEquals(4, browser.getDataIO(0, true).getDimension(0));
		assertFalse(Double.isNaN(pole.getSliceBuffer(0).dPointer()[0]));
		browser.getWindow().dispose();
	}

	@Test
	void theCatalogueIsReadFromItsPagesInRadians() throws Exception {
		TStarCatalogue catalogue = new TStarCatalogue(null);
		assertEquals(8, catalogue.size());
		TCatalogueStar polaris = catalogue.get(0);
		assertEquals("Polaris", polaris.getName());
		// RA 2h 31min 49,09sec, DEC +89°15'50,8''
		ZendaLix.TComplex p = polaris.getCPosition().getValueComplex();
		assertEquals((2 + 31 / 60. + 49.09 / 3600) * 15 * Math.PI / 180, p.angle(), 1e-9);
		assertEquals((89 + 15 / 60. + 50.8 / 3600) * Math.PI / 180, Math.PI / 2 - Math.atan(p.abs()), 1e-9);
		// proper motion 0,044 arcsec/a in RAD/s
		assertTrue(polaris.toString().contains("6.75964 [frad/s]"), polaris.toString());
	}

	@Test
	void aNegativeDeclinationKeepsItsSignInMinutesAndSeconds() throws Exception {
		File page = new File("stars-test/sirius.html");
		page.getParentFile().mkdirs();
		String text = Files.readString(new File(System.getProperty("basedir"), "stubs/catalogue/dubhe.html").toPath(), java.nio.charset.StandardCharsets.ISO_8859_1)
				.replace("Dubhe", "Sirius").replace("+61\u00b045'3,7''", "-16\u00b042'58,0''");
		Files.writeString(page.toPath(), text, java.nio.charset.StandardCharsets.ISO_8859_1);
		TCatalogueStar sirius = new TCatalogueStar("Sirius");
		sirius.read(page.toURI().toURL());
		assertTrue(sirius.toString().contains("-16\u00b0 42' 58\""), sirius.toString());
	}
}
