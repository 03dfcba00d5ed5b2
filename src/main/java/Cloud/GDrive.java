package Cloud;

import ZendaLix.System.CommandUnix;
import ZendaLix.System.TSystem;

import java.io.File;
import java.util.Arrays;
import java.util.Vector;

public class GDrive {

	public static String getErrorMessage(int retCode) {
		String errorMessage = "";
		switch (retCode) {
			case 1:
				errorMessage = "No valid arguments given, use 'gdrive help' to see available commands";
				break;

			default:
				break;
		}
		return errorMessage;
	}
	
	/**
	 * Return the IDs of the files with the given name
	 * @param aFileName name used to find the file in google drive (exact match ('name = "aFileName"')
	 * @return a Vector of strings (IDs), empty if none was found, null on failure
	 */
	public static Vector<String> getFileID (String aFileName) {
		Vector<String> ret = null;

		try {
			ret = new Vector<String> ();
			String[] args = {
				"list",
				"--max", "0",
				"--name-width", "0",
				"--no-header",
				"--query", String.format("name = '%s'", aFileName.replace("\\", "\\\\").replace("'", "\\'"))
			};

			CommandUnix cmdID = new CommandUnix ("gdrive", args);
			if (cmdID.getRetCode() == 0) {
				int retSize = cmdID.getLinesOut().size();
				for (int i = 0; i < retSize; i++) {
					String s = cmdID.getLinesOut().get(i);
					int loc = s.indexOf(" ");
					if (loc > 0) s = s.substring(0, loc);
					ret.add(s);
				}
			} else {
				TSystem.println("%s", getErrorMessage(cmdID.getRetCode()));
			}
			cmdID.close();
		} catch (Exception e) {
			e.printStackTrace();
			ret = null;
		}

		return ret;
	}

	// Upload the file to gdrive, or update it if a file with the same name already exists
	public static int write(final File aFile, final boolean fDelete, boolean fInBackGround, String... parentIDs) {
		// Uploading it, the name and path as arguments of their own
		Vector<String> command = new Vector<String>();

		int ret = 13;

		// get the file ID of an existing file with same name
		final Vector<String> fileIds = getFileID(aFile.getName());
		if (fileIds == null) return ret;
		if (fileIds.size() > 0) {
			// the file has already been created
			command.addAll(Arrays.asList("update", "--no-progress"));
			command.addAll(Arrays.asList("--name", aFile.getName(), fileIds.get(0), aFile.getAbsolutePath()));
		}
		else {
			// create a new file
			command.addAll(Arrays.asList("upload", "--no-progress", "--share"));
			for (int i = 0; i < parentIDs.length; i++) {
				command.addAll(Arrays.asList("--parent", String.valueOf(parentIDs[i])));
			}
			command.addAll(Arrays.asList("--name", aFile.getName(), aFile.getAbsolutePath()));
		}

		if (fInBackGround) {
			// run it asynchronously in its own thread
			final CommandUnix gdCMD = new CommandUnix("gdrive", command.toArray(new String[0]), true);
			(new Thread (new Runnable() {
					@Override
					public void run() {
						try {
							// check for success of writing to gdrive
							int ret = 13;
							for (int t = 0; (ret != 0) && (t < 3); t++, ret = gdCMD.getRetCode()) {
								// execute the command with on-the-fly output
								gdCMD.execute ();
							}

							// delete the file 
							if (ret == 0) {
								if (fDelete && aFile.exists()) aFile.delete();// delete the local file after upload
								if (fileIds != null && fileIds.size() > 1) {
									CommandUnix cuDeleteIDID = null;
									for (int i = 1; i < fileIds.size(); i++) {
										cuDeleteIDID = new CommandUnix(String.format("gdrive delete %s", fileIds.get(i)));
										cuDeleteIDID.toString();// execute effectively it
										cuDeleteIDID = null;
									}
								}
							}
						} 
						catch (Exception e) {
							// nothing
						}
						gdCMD.close();
						return;			
					}
				}) 
			).start();
		}
		else {
			// execute it with waiting for finish...
			CommandUnix gdCMD = null;
			try {
				gdCMD = new CommandUnix("gdrive", command.toArray(new String[0]));

				// check for success of writing to gdrive
				for (int t = 0, tryRet = 13; (tryRet != 0) && (t < 3); t++, tryRet = gdCMD.getRetCode()) {
					// execute the command with on-the-fly output
					gdCMD.execute ();
				}

				ret = gdCMD.getRetCode();

				// delete the file 
				if (ret == 0) {
					if (fDelete && aFile.exists()) aFile.delete();// delete the local file after upload
					if (fileIds != null && fileIds.size() > 1) {
						CommandUnix cuDeleteIDID = null;
						for (int i = 1; i < fileIds.size(); i++) {
							cuDeleteIDID = new CommandUnix(String.format("gdrive delete %s", fileIds.get(i)));
							cuDeleteIDID.execute();
							cuDeleteIDID.close();
							cuDeleteIDID = null;
						}
					}
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			if (gdCMD != null) gdCMD.close();
		}

		return ret;
	}

}
