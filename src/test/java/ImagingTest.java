/*
 * Feeds TImage and its helpers coherences computed for point sources, and checks where the
 * brightness ends up on the 7 x 7 direction grid. Directions are indexes into the field-of-view
 * grid, row-major with 7 per row: 30 is column 2, row 4; 12 is column 5, row 1; 24 is the centre.
 * Each imaging method is run through computeImage, then the clean beam, TImageInversion,
 * TTargetDetector on synthetic spectra, and TSiteMap. Windows that open dialogs are made on
 * another thread, and TestProgram.answer closes the dialogs.
 */
import static org.junit.jupiter.api.Assertions.*;

import DorsaVan.TVector;
import Velvalor.IFillCoherenceData;
import Velvalor.TImage;
import ZendaLix.TAnyType.DataType;
import ZendaLix.TAxis;
import ZendaLix.TBuffer;
import ZendaLix.TComplex;
import ZendaLix.TDateTime;
import ZendaLix.TInterval;
import ZendaLix.TParameterBlock;
import ZendaLix.TUnit;

import org.junit.jupiter.api.Test;

/** Radio images from antenna coherences by every method (Velvalor), with the MEM solver stand-in. */
class ImagingTest {

	/** Five antennas within about 100 wavelengths (2 m at 150 MHz). */
	static TBuffer antennas() {
		// Coordinates in metres; at the 2 m wavelength, the 110 m antenna is 55 wavelengths out.
		double[][] xyz = {{0, 0, 0}, {90, 0, 0}, {0, 110, 0}, {-70, -40, 0}, {50, 80, 0}};
		TBuffer b = new TBuffer(DataType.VECTOR, TUnit.Unit.M, xyz.length);
		for (int i = 0; i < xyz.length; i++)
			b.vPointer()[i].setValue(xyz[i][0], xyz[i][1], xyz[i][2]);
		return b;
	}

	static TImage image(TImage.Method method) {
		// The 7 x 7 grid of directions that brightest() walks.
		TImage image = new TImage(antennas(), new TUnit("f", 150e6, TUnit.Unit.HZ), 7, 7);
		image.setMethod(method);
		return image;
	}

	/** A point source in direction d0 of the field of view, and ones of 0.7 its brightness in directions d1. */
	static IFillCoherenceData pointSource(TImage image, TVector d0, TVector... d1) {
		// For b = r1 - r2, each source adds exp(-i k d . b), the weaker ones times 0.7, and the
		// sum is divided by 1 + 0.7 * n. On the zero base line every term is 1, so with one weaker
		// source the coherence is (1 + 0.7) / 1.7 = 1.
		return new IFillCoherenceData() {
			TAxis time, frequency, range;

			public TComplex getCoherenceBetweenAntennas(TVector r1, TVector r2, TUnit r, TUnit f) {
				TVector b = new TVector(r1);
				b.operatorMinusAssign(r2);
				TComplex c = TComplex.expI(-image.getkLength().getValueDouble() * d0.operatorScalarProduct(b));
				for (TVector d : d1)
					c.operatorPlusAssign(TComplex.expI(-image.getkLength().getValueDouble() * d.operatorScalarProduct(b)).operatorMult(new TComplex(0.7, 0)));
				return c.operatorMult(new TComplex(1 / (1 + 0.7 * d1.length), 0));
			}

			// Every range and frequency gets power 1, so only the coherence phases place the
			// sources.
			public double getPower(TUnit r, TUnit f) { return 1; }

			public TAxis getTimeAxis() {
				// Each axis is built on its first call, and the same object is returned after
				// that: one time interval of length 2, one frequency point at 0 Hz and one range
				// of 100000 m.
				if (time == null) {
					time = new TAxis(0);
					time.addPoint(new TInterval(new TUnit("From", new TDateTime(2026, 12, 17, 0, 0, 0, 0L), TUnit.Unit.DATETIME), 2d));
				}
				return time;
			}

			public TAxis getFrequencyAxis() {
				if (frequency == null) {
					frequency = new TAxis(0);
					frequency.addPoint(new TUnit("F", 0., TUnit.Unit.HZ));
				}
				return frequency;
			}

			public TAxis getRangeAxis() {
				if (range == null) {
					range = new TAxis(0);
					range.addPoint(new TUnit("Range", 100000., TUnit.Unit.M));
				}
				return range;
			}

			// No direction axis or parameter block is given, so the directions come from the
			// TImage grid.
			public TAxis getDirectionAxis() { return null; }
			public TParameterBlock getImagingParameterBlock() { return null; }
			public boolean isVerbose() { return false; }
		};
	}

	/** The brightest direction of the 7x7 map more than one grid step from each of those away. */
	static int brightest(TImage image, int... away) {
		// Slice {0, 0, 0} is the map for the single time, frequency and range.
		TBuffer map = (TBuffer) image.getSlicePointer(new int[] {0, 0, 0});
		int best = -1;
		for (int i = 0; i < map.getLength(); i++) {
			boolean near = false;
			for (int a : away)
				near |= Math.abs(i % 7 - a % 7) < 2 && Math.abs(i / 7 - a / 7) < 2;
			// Ties keep the lower index; -1 is returned only when every index is near one of those
			// away.
			if (!near && (best < 0 || map.dPointer()[i] > map.dPointer()[best]))
				best = i;
		}
		return best;
	}

	@Test
	void everyMethodPutsTheSourcesInTheirDirections() {
		// Every method is imaged with the same two sources, and the method name is the assertion
		// message.
		for (TImage.Method method : TImage.Method.methods) {
			TImage image = image(method);
			TVector d0 = new TVector(image.getFieldOfViewGrid().vPointer()[30]), d1 = new TVector(image.getFieldOfViewGrid().vPointer()[12]);
			image.computeImage(pointSource(image, d0, d1));
			assertEquals(30, brightest(image), method.toString());
			// the imaging methods show the weaker source next; the single-target ones only the stronger
			if (method.ordinal() < TImage.Method.SINGLE_POINT_TARGET.ordinal())
				assertEquals(12, brightest(image, 30), method.toString());
		}
		// a Gaussian target at the zenith (the grid's centre)
		TImage image = image(TImage.Method.SINGLE_GAUSS_TARGET);
		// One source at the centre, index 24; the Gaussian target fit must put exactly 1 there,
		// within 1e-9.
		image.computeImage(pointSource(image, new TVector(image.getFieldOfViewGrid().vPointer()[24])));
		assertEquals(24, brightest(image));
		assertEquals(1, ((TBuffer) image.getSlicePointer(new int[] {0, 0, 0})).dPointer()[24], 1e-9);
	}

	@Test
	void imagingRulesDirtyAndCleanBeamsAndProgress() throws Exception {
		TImage image = image(TImage.Method.MEM);
		ZendaLix.vizu.TProgressBar bar = new ZendaLix.vizu.TProgressBar();
		long t0 = System.currentTimeMillis();
		image.computeImage(pointSource(image, new TVector(image.getFieldOfViewGrid().vPointer()[12])));
		// no slice waits out the MEM time-out
		assertTrue(System.currentTimeMillis() - t0 < 20000);
		// After computeImage the progress bar reads 100 percent, and it has a prefix text.
		assertEquals(100, image.getPercentDone(bar), 1e-9);
		assertNotNull(image.getPrefixText(bar));
		// A clean beam centred on direction 24 must have its peak at index 24.
		TBuffer clean = image.computeCleanBeam(new TVector(image.getFieldOfViewGrid().vPointer()[24]), null);
		int peak = 0;
		for (int i = 1; i < clean.getLength(); i++)
			if (clean.dPointer()[i] > clean.dPointer()[peak])
				peak = i;
		assertEquals(24, peak);
	}

	@Test
	void inversionGivesTheSourceDirectionTheMostBrightness() {
		// three antennas: the solver's determinants grow as the factorial of 2 x base lines + 1
		TBuffer three = antennas();
		// Only the first three antennas are kept.
		three.setLength(3);
		Velvalor.TImageInversion inversion = new Velvalor.TImageInversion(5, 5, three, new TUnit("f", 150e6, TUnit.Unit.HZ));
		TBuffer baseLines = inversion.getNormalizedBaseLines();
		// The source direction lies a third of the way along direction axis 1.
		int source = inversion.getAxis(1).getSize() / 3;
		TVector d0 = inversion.getAxis(1).getAxisValueUnit(source).getValueVector();
		TBuffer coherences = new TBuffer(DataType.COMPLEX, TUnit.Unit.NONE, baseLines.getLength());
		for (int k = 0; k < baseLines.getLength(); k++)
			coherences.cPointer()[k].operatorAssign(TComplex.expI(TVector.crossProduct(d0, baseLines.vPointer()[k])));
		// antenna pairs: the zero base line, then the base lines in their order
		TBuffer pairs = new TBuffer(DataType.INT, TUnit.Unit.NONE, 2 * (2 * baseLines.getLength() + 1));
		for (int i = 0, k = 1; i < 3; i++)
			for (int j = i + 1; j < 3; j++, k++) {
				pairs.iPointer()[2 * k] = i;
				pairs.iPointer()[2 * k + 1] = j;
			}
		inversion.setAntennaPairs(pairs);
		TBuffer brightness = inversion.computeBrightness(coherences, 100, 100, null);
		int best = 0;
		for (int i = 1; i < brightness.getLength(); i++)
			if (brightness.dPointer()[i] > brightness.dPointer()[best])
				best = i;
		// The brightest direction must be the one the coherences were made for.
		assertEquals(source, best);
		// a layout for which some directions of the field of view have no solution
		three.vPointer()[1].setValue(70, 10, 0);
		three.vPointer()[2].setValue(-20, 95, 0);
		assertTrue(new Velvalor.TImageInversion(5, 5, three, new TUnit("f", 150e6, TUnit.Unit.HZ)).getAxis(1).getSize() > 0);
	}

	/** time/range/frequency spectra of noise with one target at range 6 km, 30 Hz */
	static ZendaLix.TAnyData spectra() {
		// One time interval, 8 ranges from 1000 m to 8000 m, and 16 frequencies from -80 Hz to 70
		// Hz in 10 Hz steps.
		TAxis time = new TAxis(0);
		time.addPoint(new TInterval(new TUnit("Time", new TDateTime(2026, 12, 17, 0, 0, 0, 0L), TUnit.Unit.DATETIME), 2d));
		TAxis range = new TAxis(0);
		range.setName("Range");
		for (int i = 0; i < 8; i++)
			range.addPoint(new TUnit("Range", 1000. * (i + 1), TUnit.Unit.M));
		TAxis freq = new TAxis(0);
		freq.setName("Frequency");
		for (int j = 0; j < 16; j++)
			freq.addPoint(new TUnit("Frequency", 10. * (j - 8), TUnit.Unit.HZ));
		ZendaLix.TAnyData d = new ZendaLix.TAnyData(new TUnit("spectra", 1.0, TUnit.Unit.NONE), time, range, freq);
		// Seed 1 makes the noise the same on every run; each value lies between 1 and 1.1.
		java.util.Random r = new java.util.Random(1);
		for (int i = 0; i < 8; i++) {
			TBuffer s = (TBuffer) d.getSlicePointer(new int[] {0, i});
			for (int j = 0; j < 16; j++)
				s.dPointer()[j] = 1 + 0.1 * r.nextDouble();
		}
		((TBuffer) d.getSlicePointer(new int[] {0, 5})).dPointer()[11] = 500;
		return d;
	}

	@Test
	void targetDetectorFindsTheTargetsRangeAndFrequency() throws Exception {
		ZendaLix.TAnyData data = spectra();
		Velvalor.TTargetDetector[] detector = {null};
		// The constructor opens a dialog, so it runs on its own thread. Cancel closes the dialog,
		// and join waits up to 10000 ms before detect is called.
		Thread make = new Thread(() -> detector[0] = new Velvalor.TTargetDetector(data, null, null, null, null));
		make.start();
		TestProgram.answer("Cancel", null);
		make.join(10000);
		detector[0].detect(null);
		String label = detector[0].getWindow().getPlotLabel();
		// The plot label must name the target's frequency and range, 30 Hz at 6000 m.
		assertTrue(label.contains("F=30.0000, 6000.00"), label);
		// the target is 500 times the noise
		java.util.regex.Matcher snr = java.util.regex.Pattern.compile("SNR=(-?\\d+) dB").matcher(label);
		assertTrue(snr.find() && Integer.parseInt(snr.group(1)) > 10, label);
	}

	@Test
	void siteMapShowsAntennasBaselinesAndTheImageAndSelectsRanges() throws Exception {
		TImage image = image(TImage.Method.SINGLE_POINT_TARGET);
		image.computeImage(pointSource(image, new TVector(image.getFieldOfViewGrid().vPointer()[30])));
		Velvalor.TSiteMap withImage = new Velvalor.TSiteMap("site", image, antennas(), new TUnit("f", 150e6, TUnit.Unit.HZ), null, null);
		withImage.setVisible(true);
		assertTrue(withImage.isShowing());
		// a point source has coherence 1 on every base line
		javax.swing.SwingUtilities.invokeAndWait(() -> {
			javax.swing.JMenuBar bar = withImage.getJMenuBar();
			for (int i = 0; i < bar.getMenuCount(); i++)
				for (int j = 0; j < bar.getMenu(i).getItemCount(); j++)
					if (bar.getMenu(i).getItem(j) != null && "Show coherence".equals(bar.getMenu(i).getItem(j).getText()))
						bar.getMenu(i).getItem(j).doClick();
		});
		// Every value of the whole slice {-1, -1, -1} must be 1 within 1e-6.
		for (double c : ((TBuffer) withImage.getPlotPanel().getData().getSlicePointer(new int[] {-1, -1, -1})).dPointer())
			assertEquals(1, c, 1e-6);
		// Select Range blocks on a dialog, so it runs on another thread and is answered with OK.
		new Thread(() -> withImage.actionPerformed(new java.awt.event.ActionEvent(new javax.swing.JMenuItem("Select Range"), 0, "Select Range"))).start();
		TestProgram.answer("OK", null);
		withImage.dispose();
	}
}
