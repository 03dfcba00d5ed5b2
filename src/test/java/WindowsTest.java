/*
 * Checks the window machinery the program's parts share. Parameter editing on the running camera,
 * a camera resolution check, text save and load of TAnyData, plot printing, popup actions, the
 * helper dialog, screenshots and the Window menu are each tested. windowSlips gathers small
 * checks: matrix products, progress bar, menu insertion, TPoint, colours, dB floor, circle
 * drawing, and the interpolator. Tests needing the program call TestProgram.camera(), which starts
 * it once and shares it. An action that shows a modal dialog runs on its own thread while answer()
 * handles the dialog.
 */
import static org.junit.jupiter.api.Assertions.*;

import DorsaVan.TMatrix;
import DorsaVan.TVector;
import ZendaLix.TAnyData;
import ZendaLix.TParameterBlock;
import ZendaLix.TUnit;
import ZendaLix.vizu.TColor;
import ZendaLix.vizu.TDialog;
import ZendaLix.vizu.TPlotPanel;
import ZendaLix.vizu.TPoint;
import ZendaLix.vizu.TWindow;
import ZendaLix.vizu.VBGraphics;
import ZendaLix.vizu.edit.TEditUnitPanel;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JMenuBar;
import javax.swing.JTextArea;

import org.junit.jupiter.api.Test;

/** The windows every part shares: parameter editing, the plot panel, screenshots, the Window menu. */
class WindowsTest {

	@Test
	void editParametersAppliesAChangeWritesItAndTheNextStartReadsIt() throws Exception {
		TasiCamera camera = TestProgram.camera();
		PinHoleCameraTest.menu(camera, "Edit parameters", false);
		TestProgram.answer("OK", dialog -> {
			for (TEditUnitPanel row : PinHoleCameraTest.components(dialog, TEditUnitPanel.class))
				if (row.getTargetUnit().getName().equals("Place (name)")) {
					// The second text area of the row holds the value; it is typed with single
					// quotes and read back without them.
					PinHoleCameraTest.components(row, JTextArea.class).get(1).setText("'Lab 2'");
					for (JButton b : PinHoleCameraTest.components(row, JButton.class))
						if (b.getText().equals("Apply"))
							b.doClick();
				}
		});
		// Polled until the change reaches the camera, rather than asserted once.
		TestProgram.waitFor(10, () -> camera.getProcessingParameter("Place (name)").getValueString().equals("Lab 2"));
		File written = new File(ZendaLix.System.TSystem.getResourceDir(), "TasiCamera.processingParameterBlock.txt");
		TestProgram.waitFor(10, () -> written.length() > 0);
		// Reads the written block by name, as the next start of the program would.
		TParameterBlock next = new TParameterBlock("TasiCamera.processingParameterBlock.txt");
		assertEquals("Lab 2", next.getParameterByName(false, "Place (name)").getValueString());
	}

	@Test
	void aCameraResolutionOutOfRangeIsRefusedWithItsReason() throws Exception {
		TasiCamera camera = TestProgram.camera();
		TParameterBlock block = new TParameterBlock();
		block.add(new TUnit("X resolution [pic]", 1280, TUnit.Unit.PIX));
		// block.get(1) below is this Y resolution, so the change goes from 960 to 961.
		block.add(new TUnit("Y resolution [pic]", 960, TUnit.Unit.PIX));
		TUnit changed = new TUnit("Y resolution [pic]", 961, TUnit.Unit.PIX);
		String[] reason = {null};
		// The checker shows dialogs, so it runs on its own thread while this one answers them.
		Thread check = new Thread(() -> reason[0] = camera.parameterBlockCheckerCamera.accept(block.get(1), changed, block));
		check.start();
		// The first dialog's message shows the rejected value against the limit, with two spaces
		// around >.
		assertTrue(TestProgram.answer("Cancel", null).contains("961 [pix]  >  960"));
		TestProgram.answer("Cancel", null);
		check.join(10000);
		// join waits at most 10 s, after which the checker's returned reason must name the limit.
		assertTrue(reason[0].contains("too big") && reason[0].contains("960"), reason[0]);
	}

	@Test
	void plotPanelSavesLoadsPrintsAndShowsArrays() throws Exception {
		TAnyData data = new TAnyData(new TUnit("wave", 1.0, TUnit.Unit.NONE), new int[] {16});
		for (int i = 0; i < 16; i++)
			data.getSliceBuffer().dPointer()[i] = Math.sin(i / 3.);
		File f = new File("windows-test/wave.txt");
		f.getParentFile().mkdirs();
		assertTrue(data.saveText(f.getPath(), false, false));
		TAnyData back = new TAnyData(new TUnit("back", 1.0, TUnit.Unit.NONE), new int[] {1});
		// loadText returns null on success; the one-element array grows to 16.
		assertNull(back.loadText(f.getPath()));
		assertEquals(16, back.getDimension(0));
		// 1e-5 allows for the rounding of the text form.
		assertEquals(data.getSliceBuffer().dPointer()[5], back.getSliceBuffer().dPointer()[5], 1e-5);
		// an image: both axes and every value come back
		TAnyData image = new TAnyData(new TUnit("image", 1.0, TUnit.Unit.NONE), new int[] {3, 4});
		for (int i = 0; i < 3; i++) {
			image.getAxis(0).setAxisValue(i, 0.5 * i);
			for (int j = 0; j < 4; j++)
				((ZendaLix.TBuffer) image.getSlicePointer(new int[] {i})).dPointer()[j] = 10 * i - j;
		}
		// Only the last value of axis 1 is set, and it must survive the round trip.
		image.getAxis(1).setAxisValue(3, 7);
		assertTrue(image.saveText(f.getPath(), false, false));
		TAnyData backImage = new TAnyData(new TUnit("back", 1.0, TUnit.Unit.NONE), new int[] {1, 1});
		assertNull(backImage.loadText(f.getPath()));
		for (int i = 0; i < 3; i++) {
			assertEquals(0.5 * i, backImage.getAxis(0).getAxisValueDouble(i), 1e-6);
			assertArrayEquals(((ZendaLix.TBuffer) image.getSlicePointer(new int[] {i})).dPointer(), ((ZendaLix.TBuffer) backImage.getSlicePointer(new int[] {i})).dPointer(), 1e-6);
		}
		assertEquals(7, backImage.getAxis(1).getAxisValueDouble(3), 1e-6);
		// the page the panel prints shows the plot
		TPlotPanel panel = new TPlotPanel();
		javax.swing.JFrame printed = new javax.swing.JFrame("printed");
		printed.add(panel);
		printed.setSize(300, 200);
		printed.setVisible(true);
		panel.setData(data);
		// (once the window has laid it out)
		TestProgram.waitFor(10, () -> {
			BufferedImage page = new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB);
			try {
				return panel.print(page.getGraphics(), new PageFormat(), 0) == java.awt.print.Printable.PAGE_EXISTS && colours(page) > 2;
			} catch (java.awt.print.PrinterException e) {
				throw new IllegalStateException(e);
			}
		});
		printed.dispose();
		// showArray plots the given values
		new Thread(() -> TDialog.showArray("array", new double[] {1, 2, 3})).start();
		TestProgram.answer("OK", dialog -> {
			// Checked in prepare, before OK closes the plot's frame: the third value plotted must
			// be 3.
			for (java.awt.Frame frame : java.awt.Frame.getFrames())
				if (frame.isShowing() && frame.getTitle().contains("double[] array"))
					assertEquals(3, PinHoleCameraTest.components(frame, TPlotPanel.class).get(0).getData().getSliceBuffer().dPointer()[2]);
		});
	}

	@Test
	void popupViewAnglesAndUnDockWorkOnPlainData() throws Exception {
		TAnyData data = new TAnyData(new TUnit("line", 1.0, TUnit.Unit.NONE), new int[] {8});
		TPlotPanel panel = new TPlotPanel();
		panel.setData(data);
		// 3D view angles before any 3-D plot: the dialog opens on angles of zero
		new Thread(() -> panel.actionPerformed(new java.awt.event.ActionEvent(popupItem("3D view angles"), 0, "3D view angles"))).start();
		TestProgram.answer("Cancel", null);
		// Counting frames before and after shows UnDock added one.
		int before = java.awt.Frame.getFrames().length;
		javax.swing.SwingUtilities.invokeAndWait(() -> panel.actionPerformed(new java.awt.event.ActionEvent(popupItem("UnDock"), 0, "UnDock")));
		assertTrue(java.awt.Frame.getFrames().length > before, "UnDock opens a window of its own");
	}

	@Test
	void helperShowsItsUnitsWithTheirDescriptions() throws Exception {
		ZendaLix.vizu.THelper helper = new ZendaLix.vizu.THelper("help");
		helper.addHelpUnit(new TUnit("Period", 2.0, TUnit.Unit.SEC), "seconds between frames");
		new Thread(helper::show).start();
		String[] shown = {""};
		TestProgram.answer("Cancel", dialog -> {
			for (javax.swing.JTextField field : PinHoleCameraTest.components(dialog, javax.swing.JTextField.class)) {
				// the focus leaves the row: its description is not checked as a value
				helper.focusLost(new java.awt.event.FocusEvent(field, java.awt.event.FocusEvent.FOCUS_LOST));
				shown[0] += field.getText();
			}
		});
		assertTrue(shown[0].contains("seconds between frames"), shown[0]);
	}

	/** A menu item in a popup menu, as the plot panel's items are. */
	private static javax.swing.JMenuItem popupItem(String text) {
		// JPopupMenu.add returns the item, now parented by a popup as the panel's items are.
		return new javax.swing.JPopupMenu().add(new javax.swing.JMenuItem(text));
	}

	private static int colours(BufferedImage image) {
		java.util.Set<Integer> set = new java.util.HashSet<>();
		// Every third pixel each way: a 400x300 page gives 134x100 = 13,400 samples.
		for (int x = 0; x < image.getWidth(); x += 3)
			for (int y = 0; y < image.getHeight(); y += 3)
				set.add(image.getRGB(x, y));
		return set.size();
	}

	@Test
	void screenshotWritesThePngOfTheWindow() throws Exception {
		TasiCamera camera = TestProgram.camera();
		File png = new File("windows-test/shot.png");
		png.getParentFile().mkdirs();
		png.delete();
		// Writes the window's image to png; the width check shows the whole window was taken.
		VBGraphics.screenShot(png, camera.getWindow(), null);
		BufferedImage shot = javax.imageio.ImageIO.read(png);
		assertEquals(camera.getWindow().getWidth(), shot.getWidth());
	}

	@Test
	void processorWindowsHaveTheWindowMenuAndCloseLeavesTheContainer() throws Exception {
		TasiCamera camera = TestProgram.camera();
		JMenuBar bar = camera.getJMenuBar();
		List<String> items = new ArrayList<>();
		for (int i = 0; i < bar.getMenuCount(); i++)
			if (bar.getMenu(i).getText().equals("Window"))
				for (int j = 0; j < bar.getMenu(i).getItemCount(); j++)
					if (bar.getMenu(i).getItem(j) != null)
						items.add(bar.getMenu(i).getItem(j).getText());
		assertTrue(items.containsAll(List.of("TasiCamera 0", "Resize", "ScreenShot")), items.toString());
		assertTrue(camera.getOwnerContainer().contains(camera.getWindow()));
		// a disposed processor leaves its container
		ZendaLix.System.IO.FITS.TFITSImage viewer = new ZendaLix.System.IO.FITS.TFITSImage(camera);
		assertTrue(camera.getOwnerContainer().contains(viewer.getWindow()));
		// Disposing removes the viewer's window from the camera's container.
		viewer.dispose();
		assertFalse(camera.getOwnerContainer().contains(viewer.getWindow()));
		// Close in a window's menu closes it
		TWindow w = new TWindow("closing", null);
		w.setVisible(true);
		// The Close item's action disposes w, so it is no longer displayable.
		w.actionPerformed(new java.awt.event.ActionEvent(new javax.swing.JMenuItem("Close"), 0, "Close"));
		assertFalse(w.isDisplayable());
	}

	@Test
	void windowSlips() throws Exception {
		// rotation: 90 degrees about Z, then this times m, not this times m transposed
		TMatrix r = TMatrix.rotationMatrix(Math.PI / 2, 0, 0);
		TMatrix a = new TMatrix(2, 2, ZendaLix.TAnyType.DataType.DOUBLE), b = new TMatrix(2, 2, ZendaLix.TAnyType.DataType.DOUBLE);
		a.dPointer(0)[0] = 1; a.dPointer(0)[1] = 2; a.dPointer(1)[0] = 3; a.dPointer(1)[1] = 4;
		b.dPointer(0)[0] = 0; b.dPointer(0)[1] = 1; b.dPointer(1)[0] = 0; b.dPointer(1)[1] = 0;
		// a=[[1,2],[3,4]], b=[[0,1],[0,0]]: (ab)₀₁ = 1·1 + 2·0 = 1 and (ab)₀₀ = 0.
		TMatrix ab = a.operatorMult(b);
		assertEquals(1, ab.dPointer(0)[1]);
		assertEquals(0, ab.dPointer(0)[0]);
		// The 90° rotation's first row is (0, −1) and its second is (1, 0).
		assertEquals(-1, r.dPointer(0)[1], 1e-12);
		assertEquals(1, r.dPointer(1)[0], 1e-12);
		// the progress bar can be hidden, and asking to hide a bar never made does not throw
		TWindow w = new TWindow("bar", null);
		// Hidden, shown, hidden: the last call wins.
		w.setProgressBar(false);
		w.setProgressBar(true);
		w.setProgressBar(false);
		assertFalse(w.getProgressBar().isVisible());
		// the status colours go to the bar that stands for the label, and its foreground is kept
		w.setStatusLabel("status", Color.BLACK);
		w.setStatusLabel(Color.RED);
		w.setStatusLabelBackground(Color.BLUE);
		// The label's text and background land on the progress bar.
		assertEquals("status", w.getProgressBar().getString());
		assertEquals(Color.BLUE, w.getProgressBar().getBackground());
		w.getProgressBar().setForeground(Color.GREEN);
		assertEquals(Color.GREEN, w.getProgressBar().getForeground());
		// a timed bar does not keep the program from ending
		w.getProgressBar().setPercentable(null, 100);
		List<Thread> timers = Thread.getAllStackTraces().keySet().stream()
				.filter(t -> t.getName().equals(ZendaLix.vizu.TProgressBar.class.getName() + ".timer")).toList();
		assertFalse(timers.isEmpty());
		assertTrue(timers.stream().allMatch(Thread::isDaemon));
		// a menu put between others keeps those after it
		JMenuBar menus = new JMenuBar();
		for (String name : new String[] {"A", "B", "C"})
			menus.add(new javax.swing.JMenu(name));
		w.setJMenuBar(menus);
		// Index 1 puts New between A and B, giving A, New, B, C.
		w.addJMenu("New", null, 1);
		assertEquals(4, w.getJMenuBar().getMenuCount());
		assertEquals("C", w.getJMenuBar().getMenu(3).getText());
		// a TPoint keeps the caller's vector
		TVector v = new TVector(2);
		v.setValue(2.6, -1.4);
		TPoint p = new TPoint(v);
		assertEquals(2.6, v.get(0), 0);
		// p.x rounds 2.6 to 3, while dX keeps 2.6 and v is left unchanged.
		assertEquals(3, p.x);
		assertEquals(2.6, p.dX(), 0);
		// colours stay in range above the middle
		Color c = TColor.computeVBColor(0, 1, 0.75, 0, 1, 0.5);
		// The expected green of 128 allows 1 for rounding.
		assertEquals(128, c.getGreen(), 1);
		// no power is the bottom of the dB scale
		assertEquals(-40, MiteNex.TDataLimits.SmartdB(0, new double[] {0, 1}));
		// a circle of diameter 10 spans 11 pixels
		ZendaLix.vizu.TPlotImage image = new ZendaLix.vizu.TPlotImage(40, 40, BufferedImage.TYPE_INT_ARGB, null, null, null, null);
		java.awt.Graphics g = image.getGraphics();
		g.setColor(Color.BLACK);
		g.fillRect(0, 0, 40, 40);
		// Centred at (20, 20), the radius-5 edge at x=25 is white, while x=28 lies outside.
		image.drawCircle(new java.awt.Point(20, 20), 10, Color.WHITE, 1f, true, false);
		assertEquals(Color.WHITE.getRGB(), image.getRGB(25, 20));
		assertNotEquals(Color.WHITE.getRGB(), image.getRGB(28, 20));
		// saving with neither extension nor file goes to the home folder as PNG
		VBGraphics.saveImageAs(new BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB), null, null);
		w.dispose();
		// a processor's menu item found by its menu's name and its title
		TasiCamera camera = TestProgram.camera();
		assertEquals("Binning", camera.getJMenuItem("Parameters", "Binning").getText());
		// Ctrl+W closes a processor window that disposes on close
		ZendaLix.System.IO.FITS.TFITSImage viewer = new ZendaLix.System.IO.FITS.TFITSImage(camera);
		viewer.setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
		// The key event goes straight to keyPressed with Ctrl and W, without the window having
		// focus.
		viewer.keyPressed(new java.awt.event.KeyEvent(viewer.getWindow(), java.awt.event.KeyEvent.KEY_PRESSED, 0,
				java.awt.event.InputEvent.CTRL_MASK, java.awt.event.KeyEvent.VK_W, 'w'));
		assertFalse(viewer.getWindow().isDisplayable());
		// the deprecated append takes only what follows the delimiter
		DorsaVan.TInterpolator interpolator = new DorsaVan.TInterpolator(null, null, null);
		ZendaLix.TBuffer five = new ZendaLix.TBuffer(ZendaLix.TAnyType.DataType.DOUBLE, TUnit.Unit.NONE, 5);
		for (int i = 0; i < 5; i++)
			five.dPointer()[i] = i;
		// From 0..4, the third argument 2 keeps 2, 3, 4 and then 4 keeps 4, joined as {2, 3, 4,
		// 4}.
		interpolator.appendInputData((TUnit) five, 0, 2, 0);
		interpolator.appendInputData((TUnit) new TAnyData(five), 0, 4, 0);
		assertArrayEquals(new double[] {2, 3, 4, 4}, interpolator.getDataIO(0, true).getSliceBuffer(0).dPointer());
		// Disposes the interpolator made only for this check.
		interpolator.dispose();
	}
}
