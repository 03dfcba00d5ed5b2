/*
 * Checks the system helpers against real processes, files, sockets and choosers: command execution
 * with output and exit codes, a command sent over TCP, text-file write, read, concatenate and
 * split, chooser folders remembered by name, and resource lookup. Each test works in its own
 * folder from dir(); the commands assume a Unix shell and a 64-bit system.
 */
import static org.junit.jupiter.api.Assertions.*;

import ZendaLix.System.IO.IO;
import ZendaLix.System.IO.TFileChooser;
import ZendaLix.System.TResource;
import ZendaLix.System.TSystem;
import ZendaLix.System.TUnixCommand;
import ZendaLix.System.TextFile;
import ZendaLix.TUnit;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.junit.jupiter.api.Test;

/** The system helpers: commands, text files, file choosers, resources. */
class SystemTest {

	private static File dir() {
		// Absolute, so the comparison with getCurrentDirectory matches; nanoTime keeps runs apart.
		File d = new File("system-test/" + System.nanoTime()).getAbsoluteFile();
		d.mkdirs();
		return d;
	}

	@Test
	void commandsRunAndGiveTheirOutputAndExitCodes() throws Exception {
		Process p = TSystem.executeCommandLine("echo hello");
		// trim drops the newline that echo appends.
		assertEquals("hello", new String(p.getInputStream().readAllBytes()).trim());
		TUnit code = new TUnit("code", -1, TUnit.Unit.NONE);
		// ls on a missing path exits nonzero, yet its error text still comes back as lines.
		ArrayList<String> lines = TSystem.executeCommandLine("ls /no/such/path", null, 500, code);
		assertNotEquals(0, code.getValueInt());
		assertFalse(lines.isEmpty());
		// the exit code is the child's, read when it has ended
		assertEquals(0, TSystem.unix("sleep 0.3", false, null).exitCode);
		assertEquals("64", TSystem.unix("getconf LONG_BIT", false, null).outLines.get(0));
		// a child that writes more than a pipe holds still ends
		assertEquals(0, TSystem.doCMD("seq 1 200000", null, false));
		assertEquals(1, TSystem.doCMD("false", null, false));
		// Still running when getPID searches; finally kills it even if the assertion fails.
		Process sleeper = new ProcessBuilder("sleep", "5").start();
		try {
			assertTrue(TSystem.getPID("sleep").toString().contains(String.valueOf(sleeper.pid())));
		} finally {
			sleeper.destroy();
		}
		File d = dir();
		Files.writeString(new File(d, "a.txt").toPath(), "a");
		Files.writeString(new File(d, "b.log").toPath(), "b");
		List<String> found = TSystem.findFiles(d.getPath(), "*.txt", true);
		assertTrue(found.stream().anyMatch(s -> s.endsWith("a.txt")), found.toString());
		assertFalse(found.stream().anyMatch(s -> s.endsWith("b.log")), found.toString());
	}

	@Test
	void unixCommandsExecuteAndSendTheirText() throws Exception {
		TUnixCommand cmd = new TUnixCommand("echo unix");
		assertEquals(0, cmd.execute(false));
		assertTrue(cmd.stdOUT.contains("unix"), cmd.toString());
		// Port 0 lets the system pick a free port.
		try (ServerSocket receiver = new ServerSocket(0)) {
			cmd.send("127.0.0.1", receiver.getLocalPort());
			try (Socket s = receiver.accept()) {
				// readAllBytes ends once the sender closes; the command text arrives, not its
				// output.
				assertEquals("echo unix", new String(s.getInputStream().readAllBytes()));
			}
		}
	}

	@Test
	void textFilesAreWrittenReadJoinedAndSplit() throws Exception {
		File d = dir();
		File f = new File(d, "t.txt");
		Vector<String> text = new Vector<>(List.of("first", "second"));
		assertNotNull(IO.writeTextFile(f.getPath(), text, false));
		assertEquals(text, IO.readTextFile(f, false));
		assertEquals(text, new TextFile(f).readLines(false));
		File g = new File(d, "g.txt");
		TSystem.writeTextFile(new Vector<>(List.of("third")), g.getPath(), false, null);
		// 0 reports success; g's line is appended to f, as the next assertion reads back.
		assertEquals(0, IO.concatenate(f, g));
		assertEquals(List.of("first", "second", "third"), IO.readTextFile(f, false));
		assertArrayEquals(new String[] {d.getPath(), "t.txt"}, IO.split(f.getPath()));
	}

	@Test
	void aChosenFolderIsOfferedAgainAndResourcesAreFound() throws Exception {
		// the resource folder of the program and its main object, as the program makes them
		ZendaLix.System.IO.FITS.TFITSImage viewer = new ZendaLix.System.IO.FITS.TFITSImage(null);
		assertNotNull(TSystem.getResourceDir());
		File d = dir();
		File chosen = new File(d, "chosen.fits");
		Files.writeString(chosen.toPath(), "x");
		String name = "SystemTest." + System.nanoTime() + ".txt";
		// The unique name keys the remembered folder, stored in the resource folder and deleted
		// below.
		TFileChooser chooser = new TFileChooser(name);
		chooser.setSelectedFile(chosen);
		chooser.approveSelection();
		// A second chooser of the same name opens in the folder of the approved file.
		assertEquals(d, new TFileChooser(name).getCurrentDirectory());
		new File(TSystem.getResourceDir(), name).delete();
		// resources: on the class path first, else in the working folder
		TResource resources = new TResource();
		// A service file on the JDK class path shows the class-path branch of the lookup.
		assertNotNull(resources.getURL("/META-INF/services/javax.sound.sampled.spi.MixerProvider"));
		javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(3, 2, java.awt.image.BufferedImage.TYPE_INT_RGB), "png",
				new File(d, "pic.png"));
		// A plain file path reaches the working-folder branch; the 3-pixel width shows the real
		// image came back.
		assertEquals(3, resources.getImage(new File(d, "pic.png").getPath()).getWidth());
		viewer.getWindow().dispose();
	}
}
