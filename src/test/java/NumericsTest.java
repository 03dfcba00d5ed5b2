/*
 * Checks the numeric toolkit as its callers use it: typed values with units, times and intervals,
 * TBuffer and TAnyData operations, Fourier transforms, matrices, the equation solvers, event
 * listeners and parameter blocks. Each expected value is worked out by hand from small inputs, so
 * a changed result points at the operation that changed. The tests are independent of each other,
 * except that the resource test writes its file into the directory TSystem.setResource sets and
 * removes it at the end.
 */
import static org.junit.jupiter.api.Assertions.*;

import DorsaVan.DorsaVan_2;
import DorsaVan.TCoordinateSystem;
import DorsaVan.TEquationSystem;
import DorsaVan.TMatrix;
import DorsaVan.TVector;
import DorsaVan.solve.IFunction;
import DorsaVan.solve.Solve;
import MiteNex.IVBEventListener;
import MiteNex.VBEvent;
import MiteNex.VBEventListenerList;
import ZendaLix.Fourier2;
import ZendaLix.TAnyData;
import ZendaLix.TAnyType.DataType;
import ZendaLix.TAxis;
import ZendaLix.TBuffer;
import ZendaLix.TComplex;
import ZendaLix.TDateTime;
import ZendaLix.TInterval;
import ZendaLix.TParameterBlock;
import ZendaLix.TSpectralPeaks;
import ZendaLix.TUnit;
import ZendaLix.VBException;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

/** The numerical toolkit as its callers use it, on values checked by hand. */
class NumericsTest {

	/**
	 * Wraps the values in a DOUBLE buffer of exactly their length.
	 */
	private static TBuffer doubles(double... v) {
		TBuffer b = new TBuffer(DataType.DOUBLE, TUnit.Unit.NONE, v.length);
		System.arraycopy(v, 0, b.dPointer(), 0, v.length);
		return b;
	}

	@Test
	void typedValuesWithUnitsParseScaleAndConvert() throws VBException {
		// The type comes from the value text: true gives BOOLEAN, quotes a string, 0xFF the
		// integer 255, an ISO time DATETIME, and a comma list a vector of 3.
		assertEquals(DataType.BOOLEAN, TUnit.parseUnit("on = true").getType());
		assertEquals("text", TUnit.parseUnit("s = 'text'").getValueString());
		assertEquals(255, TUnit.parseUnit("n = 0xFF [pix]").getValueInt());
		assertEquals(2.5, TUnit.parseUnit("x = 2.5 [S]").getValueDouble());
		assertEquals(DataType.DATETIME, TUnit.parseUnit("t = 2026-12-17T10:20:30").getType());
		assertEquals(3, TUnit.parseUnit("v = 1, 2, 3").getValueVector().size());
		// A value in brackets is scaled to the base unit: 5 ms gives 0.005 and 5 kHz gives 5000.
		assertEquals(0.005, TUnit.parseUnit("t = 5 [ms]").getValueDouble(), 1e-15);
		assertEquals(5000, TUnit.parseUnit("f = 5 [kHz]").getValueInt());
		assertEquals(3, TUnit.parseUnit("n = 3").getValueDouble());
		TUnit f = new TUnit("f", 2500.0, TUnit.Unit.HZ);
		// 2500 Hz is printed with the kHz prefix as 2.50000 [kHz].
		assertTrue(f.toString().contains("2.50000 [kHz]"), f.toString());
		TUnit period = new TUnit("T", 0.5, TUnit.Unit.SEC).toUnitAssign(TUnit.Unit.BPM);
		// 60 / 0.5 s = 120 beats per minute.
		assertEquals(120, period.getValueDouble(), 1e-9);
		TUnit angle = new TUnit("a", 180.0, TUnit.Unit.DEG);
		// toUnit converts in place: 180 degrees become pi radians.
		angle.toUnit(TUnit.Unit.RAD);
		assertEquals(Math.PI, angle.getValueDouble(), 1e-12);
		// Metres have no conversion to radians, so a VBException is thrown.
		assertThrows(VBException.class, () -> new TUnit("m", 1.0, TUnit.Unit.M).toUnit(TUnit.Unit.RAD));
		// (3 + 4i) * 0.6 = 1.8 + 2.4i, whose magnitude is 3.
		assertEquals(3, TComplex.abs(new TComplex(3, 4).operatorMult(new TComplex(0.6, 0))), 1e-12);
	}

	@Test
	void timesAndIntervalsParseFormatAndSubtract() throws VBException {
		TDateTime t = new TDateTime(false);
		t.parseDate("2026-12-31T23:59:58", 0);
		assertEquals("2026-12-31T23:59:58", t.format("yyyy-MM-dd'T'HH:mm:ss"));
		// 23:59:58 plus 4.5 s crosses into the next year: 00:00:02.500 on 1 January.
		TDateTime later = new TDateTime(t).plus(4.5);
		assertEquals("2027-01-01T00:00:02.500", later.format("yyyy-MM-dd'T'HH:mm:ss.SSS"));
		// The difference goes into the first argument; getTime is in milliseconds, and its sign
		// follows the order of the operands.
		assertEquals(4.5, TDateTime.operatorMinus(new TDateTime(false), later, t).getTime() * 1e-3, 1e-9);
		assertEquals(-4.5, TDateTime.operatorMinus(new TDateTime(false), t, later).getTime() * 1e-3, 1e-9);
		// From 1 with length 2, the interval spans 1 to 3: ENTIRE includes the right end 3, and
		// EXCLUDERIGHT leaves it out.
		TInterval i = new TInterval(new TUnit("x", 1.0, TUnit.Unit.NONE), 2.0);
		assertTrue(i.contains(new TUnit("y", 3.0, TUnit.Unit.NONE), TInterval.ComparisonMode.ENTIRE));
		assertFalse(i.contains(new TUnit("y", 3.0, TUnit.Unit.NONE), TInterval.ComparisonMode.EXCLUDERIGHT));
	}

	@Test
	void timeSlips() throws VBException {
		// 5 s and 500000 us are 5.5 s
		assertEquals(5500, new TDateTime(5L, 500000L).getTime());
		// the last day of a year, and of a leap year, stays in its year
		TDateTime dec31 = new TDateTime(2026, 12, 31, 12, 0, 0, 0L);
		assertTrue(dec31.toDateString().contains("31"), dec31.toDateString());
		assertTrue(dec31.toDateString().contains("2026"), dec31.toDateString());
		// 2024 is a leap year, so 30 December is its day 365, the day count a non-leap year ends
		// on.
		TDateTime dec30leap = new TDateTime(2024, 12, 30, 12, 0, 0, 0L);
		assertTrue(dec30leap.toDateString().contains("30") && dec30leap.toDateString().contains("2024"), dec30leap.toDateString());
		// an interval of times moves both of its ends
		TInterval span = new TInterval(new TUnit("t", new TDateTime(100L, 0L), TUnit.Unit.DATETIME), 60.0);
		// Moving the interval from 100 s by 10 s puts its start at 110000 ms and its end at 110 +
		// 60 = 170 s.
		span.plus(10.0);
		assertEquals(110000, span.getValueDateTime().getTime());
		assertEquals(170000, span.getTo().getValueDateTime().getTime());
		// a DOUBLE interval keeps all its digits
		TInterval d = new TInterval(new TUnit("x", 12345.6, TUnit.Unit.NONE), 1.0);
		assertTrue(d.toStringShortValue().startsWith("{12345.6"), d.toStringShortValue());
	}

	@Test
	void buffersComputeStatisticsCorrelationsAndEdit() {
		TBuffer b = doubles(4, 1, 3, 2);
		// Minimum and maximum of 4, 1, 3, 2.
		double[] mm = TBuffer.minmax(b, (double[]) null);
		assertEquals(1, mm[0]);
		assertEquals(4, mm[1]);
		// Mean (4 + 1 + 3 + 2) / 4 = 2.5 and mean square (16 + 1 + 9 + 4) / 4 = 7.5.
		assertArrayEquals(new double[] {2.5, 7.5}, TBuffer.statistics(b, 2, null).dPointer(), 1e-12);
		TBuffer c1 = new TBuffer(DataType.COMPLEX, TUnit.Unit.NONE, 2), c2 = new TBuffer(DataType.COMPLEX, TUnit.Unit.NONE, 2),
				r = new TBuffer(DataType.COMPLEX, TUnit.Unit.NONE, 2);
		c1.cPointer()[0].operatorAssign(0, 2);
		c2.cPointer()[0].operatorAssign(0, 1);
		assertEquals(1, TBuffer.crossCorrelateBuffers(c1, c2, r, 0));
		// 2i times the conjugate of i is 2i * -i = 2, all in the real part.
		assertEquals(2, r.cPointer()[0].real, 1e-12);
		// Removes the element at index 1 (value 1), leaving 4, 3, 2.
		b.removeElement(1);
		assertEquals(3, b.getLength());
		assertEquals(3, b.dPointer()[1]);
	}

	@Test
	void bufferSlips() {
		// the last element can be removed
		TBuffer b = doubles(1, 2, 3);
		// Index 2 is the last of three elements.
		b.removeElement(2);
		assertEquals(2, b.getLength());
		// append takes a count from a position
		TBuffer a = doubles(9);
		// Two values from position 1 of {1, 2, 3, 4} are appended: 2 and 3.
		a.append(doubles(1, 2, 3, 4), 1, 2);
		assertArrayEquals(new double[] {9, 2, 3}, a.dPointer(), 0);
		// the running window of the lag sums moves by one height at a time
		TBuffer s0 = new TBuffer(DataType.COMPLEX, TUnit.Unit.NONE, 6), s1 = new TBuffer(DataType.COMPLEX, TUnit.Unit.NONE, 6);
		for (int h = 0; h < 6; h++) {
			s0.cPointer()[h].operatorAssign(h + 1, 0);
			s1.cPointer()[h].operatorAssign(1, 0);
		}
		// Six heights with s0 = 1..6 and s1 = 1 everywhere, correlated into a 1 x 6 x 5 complex
		// result.
		TAnyData acf = new TAnyData(new TUnit("acf", new TComplex(0, 0), TUnit.Unit.NONE), 1, 6, 5);
		TBuffer.crossCorrelateLPM(s0, s1, acf, 0, true);
		assertEquals(5, ((TBuffer) acf.getSlicePointer(new int[] {0, 1})).cPointer()[2].real, 1e-12);
	}

	@Test
	void dataWithAxesSliceAppendAndRoundTrip() {
		TAnyData d = new TAnyData(new TUnit("z", 1.0, TUnit.Unit.NONE), 3, 4);
		for (int x = 0; x < 3; x++)
			for (int y = 0; y < 4; y++)
				d.getSliceBuffer(x).dPointer()[y] = 10 * x + y;
		// Negative dimension indexes count from the end: -1 is the inner size 4, and -2 the outer
		// size 3.
		assertEquals(4, d.getDimension(-1));
		assertEquals(3, d.getDimension(-2));
		// With null, a new array is returned, holding row 2 = 10 * 2 + y.
		double[] copy = d.getSliceCopy((double[]) null, 2);
		assertArrayEquals(new double[] {20, 21, 22, 23}, copy, 0);
		TComplex[] cc = new TAnyData(new TUnit("c", new TComplex(1, 2), TUnit.Unit.NONE), 5).getSliceCopy((TComplex[]) null);
		assertEquals(5, cc.length);
		TAxis axis = new TAxis(new TUnit("x", 0.0, TUnit.Unit.M));
		for (int i = 1; i < 5; i++)
			axis.addPoint(new TUnit("x", 2.0 * i, TUnit.Unit.M));
		// On the axis 0, 2, 4, 6, 8, the point closest to 4.2 is 4.
		assertEquals(4, axis.getAxisValueUnit(axis.indexOfClosest(4.2)).getValueDouble(), 1e-12);
		TAnyData line = new TAnyData(doubles(1, 2), new TAxis(doubles(0, 1), 0));
		// From the three appended points, the ones at 1 and 2 (8 and 9) are taken, so the line has
		// 4 values and ends with 9.
		line.appendData(new TAnyData(doubles(7, 8, 9), new TAxis(doubles(5, 6, 7), 0)), 1, 2);
		assertEquals(4, line.getDimension(0));
		assertEquals(9, line.getSliceBuffer(0).dPointer()[3]);
	}

	@Test
	void spectraFindTheSineInItsBinAndInvertBack() {
		int n = 64;
		TBuffer sine = new TBuffer(DataType.COMPLEX, TUnit.Unit.NONE, n), spectrum = new TBuffer(DataType.COMPLEX, TUnit.Unit.NONE, n),
				back = new TBuffer(DataType.COMPLEX, TUnit.Unit.NONE, n);
		for (int i = 0; i < n; i++)
			sine.cPointer()[i].operatorAssign(Math.cos(2 * Math.PI * 5 * i / n), 0);
		Fourier2 f = new Fourier2();
		f.fft(sine, spectrum, 1.0);
		int peak = 0;
		for (int i = 1; i < n; i++)
			if (spectrum.cPointer()[i].abs() > spectrum.cPointer()[peak].abs())
				peak = i;
		assertTrue(peak == 5 || peak == n - 5, "peak in bin " + peak);
		f.fftInverse(spectrum, back, 1.0);
		// The inverse transform gives back sample 3.
		assertEquals(sine.cPointer()[3].real, back.cPointer()[3].real, 1e-9);
		// a complex exponential of +5 cycles lands in bin 5 and comes back with its imaginary part
		for (int i = 0; i < n; i++)
			sine.cPointer()[i].operatorAssign(Math.cos(2 * Math.PI * 5 * i / n), Math.sin(2 * Math.PI * 5 * i / n));
		f.fft(sine, spectrum, 1.0);
		// A complex exponential of 5 cycles fills bin 5 alone; the assertion expects magnitude 1,
		// not the 64 of an unscaled sum.
		assertEquals(1, spectrum.cPointer()[5].abs(), 1e-9);
		f.fftInverse(spectrum, back, 1.0);
		assertEquals(sine.cPointer()[3].imag, back.cPointer()[3].imag, 1e-9);
		TSpectralPeaks peaks = new TSpectralPeaks(sine, null, 0, false, 1, null);
		double fine = peaks.getFineFrequency();
		// The fine frequency must be 5 / 64 within half a bin, or 1 minus it for the mirrored
		// peak.
		assertEquals(5.0 / n, Math.min(fine, 1 - fine), 0.5 / n);
		// the noise level of the values that are not outliers
		assertArrayEquals(new double[] {1, 1}, Fourier2.NoiseLevelAndVariance(new double[] {0, 2, 0, 2, 0, 2, 100, 100}, 8), 1e-12);
	}

	@Test
	void linearAlgebraInvertsMultipliesAndRegresses() throws VBException {
		TMatrix m = new TMatrix(2, 2, DataType.DOUBLE);
		// m = [[4, 7], [2, 6]]: m . (1, 1) = (11, 8), and (1, 1) . m = (4 + 2, 7 + 6) = (6, 13).
		m.dPointer(0)[0] = 4; m.dPointer(0)[1] = 7; m.dPointer(1)[0] = 2; m.dPointer(1)[1] = 6;
		TBuffer x = TMatrix.operatorDot(m, doubles(1, 1), null);
		assertArrayEquals(new double[] {11, 8}, x.dPointer(), 1e-12);
		assertArrayEquals(new double[] {6, 13}, TMatrix.operatorDot(doubles(1, 1), m, null).dPointer(), 1e-12);
		TMatrix c = new TMatrix(1, 1, DataType.COMPLEX);
		c.cPointer(0)[0].operatorAssign(0, 2);
		// 1 / (2i) = -0.5i.
		TMatrix.operatorInverseAssign(c);
		assertEquals(-0.5, c.cPointer(0)[0].imag, 1e-12);
		// each eigenpair of a symmetric matrix, not the dominant one again
		TMatrix s = new TMatrix(2, 2, DataType.DOUBLE);
		// [[2, 1], [1, 2]] has eigenvalues 3 and 1, along (1, 1) and (1, -1).
		s.dPointer(0)[0] = 2; s.dPointer(0)[1] = 1; s.dPointer(1)[0] = 1; s.dPointer(1)[1] = 2;
		TBuffer values = new TBuffer(DataType.DOUBLE, TUnit.Unit.AU, 1);
		TBuffer eigenVectors = s.eigenVectorsMain(null, values);
		// Though created with one element, values holds both eigenvalues after the call.
		assertArrayEquals(new double[] {3, 1}, values.dPointer(), 1e-6);
		assertEquals(0, TVector.crossProduct(eigenVectors.vPointer()[0], eigenVectors.vPointer()[1]), 1e-4);
		// DorsaVan_2's in-place inverse of the same matrix
		TAnyData a = new TAnyData(new TUnit("a", 1.0, TUnit.Unit.NONE), 2, 2);
		a.getSliceBuffer(0).dPointer()[0] = 4; a.getSliceBuffer(0).dPointer()[1] = 7;
		a.getSliceBuffer(1).dPointer()[0] = 2; a.getSliceBuffer(1).dPointer()[1] = 6;
		// det = 4 * 6 - 7 * 2 = 10, so the inverse is [[6, -7], [-2, 4]] / 10.
		DorsaVan_2.operatorInverseAssign(a);
		assertArrayEquals(new double[] {0.6, -0.7}, a.getSliceBuffer(0).dPointer(), 1e-12);
		assertArrayEquals(new double[] {-0.2, 0.4}, a.getSliceBuffer(1).dPointer(), 1e-12);
		assertEquals(2, DorsaVan_2.rootN(64, 6), 1e-12);
		// An odd root of a negative number is the real negative one: the cube root of -8 is -2.
		assertEquals(-2, DorsaVan_2.rootN(-8, 3), 1e-12);
		// a line through 5 points, resampled at 9: the same line
		TBuffer fit = DorsaVan_2.interpolatePolynom(doubles(1, 3, 5, 7, 9), 1, 9, null);
		assertEquals(1, fit.dPointer()[0], 1e-9);
		assertEquals(9, fit.dPointer()[8], 1e-9);
		// the identity frame converts a vector into the given one, and a buffer of vectors
		TCoordinateSystem cs = new TCoordinateSystem();
		TVector v = new TVector(3);
		v.setValue(1, 2, 3);
		assertEquals(2, cs.convertVectorTo(v, new TVector(3)).get(1), 1e-12);
		TBuffer vectors = new TBuffer(DataType.VECTOR, TUnit.Unit.NONE, 1), into = new TBuffer(DataType.VECTOR, TUnit.Unit.NONE, 1);
		vectors.vPointer()[0].setValue(4, 5, 6);
		assertEquals(6, cs.convertVectorsTo(vectors, into).vPointer()[0].get(2), 1e-12);
	}

	@Test
	void solversFindRootsAndMinima() throws VBException {
		TEquationSystem circleAndLine = new TEquationSystem(2) {
			@Override
			public void equations(TBuffer x, TBuffer r) {
				double a = x.dPointer()[0], b = x.dPointer()[1];
				// The circle a^2 + b^2 = 4 meets the line a = b at (sqrt 2, sqrt 2) and (-sqrt 2,
				// -sqrt 2); each start point reaches the root on its own side.
				r.dPointer()[0] = a * a + b * b - 4;
				r.dPointer()[1] = a - b;
			}
		};
		circleAndLine.setVerbose(true);
		circleAndLine.setMaxSSQ(1e-20);
		// the verbose step reports the time of the Jacobian inversion
		java.io.PrintStream out = System.out;
		java.io.ByteArrayOutputStream printed = new java.io.ByteArrayOutputStream();
		// System.out is captured to read the verbose output; the finally restores it even if solve
		// throws.
		System.setOut(new java.io.PrintStream(printed, true));
		TBuffer root;
		try {
			root = circleAndLine.solve(doubles(1, 2));
		} finally {
			System.setOut(out);
		}
		// The text sought is the shape of the lines StopWatch.lap(null) makes and report() prints,
		// each after a line break.
		assertTrue(printed.toString().contains("\nLap: "), printed.toString());
		assertEquals(Math.sqrt(2), root.dPointer()[0], 1e-6);
		assertEquals(Math.sqrt(2), root.dPointer()[1], 1e-6);
		// the same system solves again
		assertEquals(-Math.sqrt(2), circleAndLine.solve(doubles(-1, -2)).dPointer()[0], 1e-6);
		TVector solution = new TVector(2), start = new TVector(2), steps = new TVector(2);
		start.setValue(0, 0);
		steps.setValue(1e-6, 1e-6);
		// (x - 3)^2 + (y + 1)^2 has its minimum at (3, -1). Both variables are bounded to -10 to
		// 10, and null means no error.
		String err = Solve.minimize(new IFunction() {
			public double funV(TVector v) { return Math.pow(v.get(0) - 3, 2) + Math.pow(v.get(1) + 1, 2); }
			public TVector funGradient(TVector v) { return null; }
			public double[] minmaxVar(int i) { return new double[] {-10, 10}; }
			public boolean onNextStep(boolean last, int i, TVector v, TVector g, double f) { return true; }
		}, start, steps, 1e-8, solution);
		assertNull(err);
		assertEquals(3, solution.get(0), 1e-2);
		assertEquals(-1, solution.get(1), 1e-2);
		// zeroes over a range without an upper end
		assertEquals(java.util.List.of(3.0), assertTimeoutPreemptively(java.time.Duration.ofSeconds(10), () -> Solve.zeroes(new IFunction() {
			public double funV(TVector v) { return v.get(0) - 3; }
			public TVector funGradient(TVector v) { return null; }
			public double[] minmaxVar(int i) { return new double[] {0, Double.POSITIVE_INFINITY}; }
			public boolean onNextStep(boolean last, int i, TVector v, TVector g, double f) { return true; }
		}, 1e-9, 1e-9)));
	}

	@Test
	void eventsReachEachListenerAndAFailingOneIsDropped() throws Exception {
		VBEventListenerList list = new VBEventListenerList();
		AtomicInteger count = new AtomicInteger();
		IVBEventListener good = listener(e -> count.incrementAndGet()), bad = listener(e -> { throw new IllegalStateException("bad"); });
		// the failing one first: its thread leaves the list while the later ones are reached
		list.addVBEventListener(bad);
		for (int i = 0; i < 30; i++)
			list.addVBEventListener(listener(e -> count.incrementAndGet()));
		list.addVBEventListener(good);
		VBEvent event = new VBEvent(this, null, 1, "test", null);
		list.fireVBEvent(event);
		// After the event is fired and waited for, the test polls with a limit of 5 until every
		// counter has run and the failing listener has left the list.
		list.waitFor(event, 2000);
		TestProgram.waitFor(5, () -> count.get() == 31 && !list.contains(bad));
		assertTrue(list.contains(good));
	}

	private static IVBEventListener listener(java.util.function.Consumer<VBEvent> body) {
		return new IVBEventListener() {
			public void onVBEvent(VBEvent e) { body.accept(e); }
			public void addVBEVentListener(IVBEventListener l) {}
			public void removeVBEVentListener(IVBEventListener l) {}
			public void setOwner(Object o) {}
		};
	}

	@Test
	void parameterBlocksAreFoundByTokensAndWrittenAndAppended() {
		// Sets the resource directory that writeResource and the TParameterBlock(name) constructor
		// use.
		ZendaLix.System.TSystem.setResource(this);
		assertNotNull(ZendaLix.System.TSystem.getResourceDir());
		TParameterBlock block = new TParameterBlock();
		block.add(new TUnit("Frame period", 2.0, TUnit.Unit.SEC));
		block.add(new TUnit("Place name", "Lab", TUnit.Unit.NONE));
		// The search text "place" finds the entry named "Place name".
		assertEquals("Lab", block.getParameterByName(false, "place").getValueString());
		String name = "NumericsTest." + System.nanoTime() + ".txt";
		// The first call writes the file, and the second, with false, adds to it: 2 + 1 = 3
		// parameters read back.
		assertTrue(block.writeResource(name, true));
		TParameterBlock more = new TParameterBlock(new TUnit("Extra", 7, TUnit.Unit.NONE));
		assertTrue(more.writeResource(name, false));
		TParameterBlock back = new TParameterBlock(name);
		assertEquals(3, back.size());
		assertEquals(7, back.getParameterByName(false, "Extra").getValueInt());
		// Removes the file so the resource directory does not grow with each run.
		new File(ZendaLix.System.TSystem.getResourceDir(), name).delete();
	}
}
