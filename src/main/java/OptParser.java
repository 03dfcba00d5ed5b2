/*
 * Fills in missing command-line options through dialogs: for "-C" it first asks, then lets the
 * user pick a "txt" file, and for "-O" it opens a directory chooser at once.
 */
import ZendaLix.TOptParser;
import ZendaLix.TUnit;
import ZendaLix.vizu.TDialog;

import java.io.File;

public class OptParser extends TOptParser {

	public OptParser(String[] args) {
		super(args);
	}

	@Override
	public TUnit handleOption(TUnit opt) {
		File f = null;
		if (opt.getName().equals("-C")) {
			if (TDialog.showMessage("Option '" + opt.getName() + "' (-C commandFileName) is missing.\n\n"
					+ "	Will you select command file?") == TDialog.ANSWER.OK) {
				f = TDialog.selectFileDialog("Select command file", null, "txt", false, 0);
				if (f != null) {
					opt.setValue(f.getAbsolutePath());
					return opt;
				}
			}
		} else if (opt.getName().equals("-O")) {
			f = TDialog.selectFileDialog("-O option is missing.  Select output directory", null, null, true, 0);
			if (f != null) {
				opt.setValue(f.getAbsolutePath());
				return opt;
			}
		}
		// Null is returned for any other option and whenever a dialog is declined or cancelled.
		return null;
	}

}
