/*
 * Checks that Cloud.GDrive uploads, updates and removes duplicate Drive files. Each Drive file is
 * a directory under TestProgram.DRIVE, named by its id and holding content and parent files. Local
 * files under gdrive-local carry nanoTime in their names, so runs never find each other's Drive
 * entries.
 */
import static org.junit.jupiter.api.Assertions.*;

import Cloud.GDrive;

import java.io.File;
import java.nio.file.Files;
import java.util.Vector;

import org.junit.jupiter.api.Test;

/** Cloud.GDrive on the gdrive stand-in, whose Drive is target/gdrive with the folder "movies". */
class GDriveTest {

	private static File local(String name, String content) throws Exception {
		// The movies folder is made first, so it exists as an upload parent.
		new File(TestProgram.DRIVE, "movies").mkdirs();
		File f = new File("gdrive-local", name);
		f.getParentFile().mkdirs();
		Files.writeString(f.toPath(), content);
		return f;
	}

	private static String content(String id) throws Exception {
		return Files.readString(new File(TestProgram.DRIVE, id + "/content").toPath());
	}

	@Test
	void writeUploadsThenUpdatesTheSameFileAndDeletesTheLocalOne() throws Exception {
		File f = local("upload " + System.nanoTime() + ".txt", "first");
		// 0 means success; with the second argument true, the local file is deleted after the
		// upload, as the check at the end shows.
		assertEquals(0, GDrive.write(f, false, false, "movies"));
		Vector<String> ids = GDrive.getFileID(f.getName());
		assertEquals(1, ids.size());
		assertEquals("movies", Files.readString(new File(TestProgram.DRIVE, ids.get(0) + "/parent").toPath()).trim());
		Files.writeString(f.toPath(), "second");
		assertEquals(0, GDrive.write(f, true, false, "movies"));
		// The second write leaves the same single id, so it updates the file rather than adding
		// one.
		assertEquals(ids, GDrive.getFileID(f.getName()));
		assertEquals("second", content(ids.get(0)));
		assertFalse(f.exists(), "deleteLocal removes the uploaded file");
	}

	@Test
	void duplicatesAreDeletedAndAnUnknownParentFails() throws Exception {
		File f = local("dup-" + System.nanoTime() + ".txt", "one");
		for (int i = 0; i < 2; i++)
			assertEquals(0, new ProcessBuilder("gdrive", "upload", "--parent", "movies", "--name", f.getName(), f.getPath())
					.inheritIO().start().waitFor());
		Vector<String> ids = GDrive.getFileID(f.getName());
		assertEquals(2, ids.size());
		Files.writeString(f.toPath(), "newest");
		assertEquals(0, GDrive.write(f, false, false, "movies"));
		// After the write, only the first of the two ids is left, and it holds the new content.
		assertEquals(ids.subList(0, 1), GDrive.getFileID(f.getName()));
		assertEquals("newest", content(ids.get(0)));
		// TGmovieDirID unset: the parent "null" is not in the Drive
		File g = local("orphan-" + System.nanoTime() + ".txt", "x");
		// Failure returns 1, and the local file is kept even though the second argument asks to
		// delete it.
		assertEquals(1, GDrive.write(g, true, false, (String) null));
		assertTrue(g.exists());
		assertTrue(GDrive.getFileID(g.getName()).isEmpty());
	}
}
