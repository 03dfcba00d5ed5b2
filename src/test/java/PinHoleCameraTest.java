import static org.junit.jupiter.api.Assertions.*;

import ZendaLix.System.IO.FITS.TFitsHeader;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JMenuBar;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** PinHoleCamera from its start, on the stand-in camera library (issue: the program's start and recording). */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class PinHoleCameraTest {

	@Test
	@Order(1)
	void startOpensMainWindowAndTheWatchdogFindsTheCamera() throws Exception {
		TasiCamera camera = TestProgram.camera();
		JMenuBar bar = PinHoleCamera.phCamera.getJMenuBar();
		List<String> menus = new ArrayList<>();
		for (int i = 0; i < bar.getMenuCount(); i++)
			menus.add(bar.getMenu(i).getText());
		assertTrue(menus.containsAll(List.of("Parameters", "New", "File")), menus.toString());
		assertTrue(PinHoleCamera.phCamera.getWindow().getProgressBar().getString().contains("we have 1 camera(s) connected."));
		assertEquals("TasiCamera 0", camera.getTitle());
		assertTrue(camera.controls.getWindow().isVisible());
		assertEquals(4, components(camera.controls.getWindow(), TCameraControlPanel.class).size());
	}

	@Test
	@Order(2)
	void setOnAControlRowChangesTheCamera() throws Exception {
		TasiCamera camera = TestProgram.camera();
		TCameraControl flip = camera.controls.getCameraControl("Flip", null);
		TCameraControlPanel row = flip.getControlPanel();
		row.setControlValue(1);
		components(row, JButton.class).get(0).doClick();
		TestProgram.waitFor(5, () -> flip.getControlValue() == 1);
		int[] value = {-1};
		phNative.getControlValue(0, flip.getControlIndex(), value, new boolean[1]);
		assertEquals(1, value[0]);
	}

	@Test
	@Order(3)
	void recordsFitsFilesUnderTheOutputFolderWithTheirCards() throws Exception {
		TestProgram.camera();
		File[] files = TestProgram.waitFor(40, () -> TestProgram.recorded().length > 0 ? TestProgram.recorded() : null);
		File fits = files[0];
		assertTrue(fits.getPath().startsWith(TestProgram.OUT.getPath() + File.separator), fits.getPath());
		assertTrue(fits.getParentFile().getName().matches("T\\d\\d"), fits.getPath());
		TFitsHeader header = new TFitsHeader(fits);
		for (String card : new String[] {"DATE-OBS", "EXPOSURE", "PLACENAM", "LATITUDE", "LONGITUD"})
			assertNotNull(header.getCard(card), card + " in " + header);
		assertEquals("Lab", header.getCard("PLACENAM").getValueString());
		assertEquals(1280, header.getDimension(0));
		assertEquals(960, header.getDimension(1));
		assertTrue(new File(fits.getParentFile(), "index.html").exists());
	}

	@Test
	@Order(4)
	void autoExposureLowersOnASaturatedFrameAndRaisesOnADarkOne() throws Exception {
		TasiCamera camera = TestProgram.camera();
		TCameraControl exposure = camera.controls.getCameraControl("Exposure", null);
		// -e 60: the first frames are saturated
		TestProgram.waitFor(40, () -> TestProgram.recorded().length > 0);
		TestProgram.waitFor(10, () -> exposure.getControlValue() < 60000000);
		exposure.setControlValue(100, false);
		TestProgram.waitFor(10, () -> exposure.getControlValue() > 100 && exposure.getControlValue() < 1000);
	}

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
