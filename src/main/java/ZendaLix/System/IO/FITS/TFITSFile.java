/*
 * Reads the headers of a FITS file by constructing TFitsHeader objects one after another from a
 * single buffered stream. Reading stops at the first VBException, and the headers read before it
 * are kept in order. The String constructor throws when the file can't be opened, while the others
 * leave the list empty. getHeader returns null for any index outside the list.
 */
package ZendaLix.System.IO.FITS;

import ZendaLix.System.TSystem;
import ZendaLix.VBException;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.Vector;

public class TFITSFile extends File {

	private static final long serialVersionUID = 6466384597541987189L;

	private Vector<TFitsHeader> headers = new Vector<TFitsHeader>();

	private void load(InputStream anIn) {
		TFitsHeader h;
		headers.clear();
		// Every pass either adds a header or breaks out on VBException, which also happens once
		// the stream is exhausted.
		do { h = null;
			try {
				h = new TFitsHeader(anIn);
				headers.add(h);
			} catch (VBException e) { h = null;
				break;
			}
		} while (h != null);
	}
	public TFITSFile(String pathname) throws VBException {
		super(pathname);

		BufferedInputStream bIn = null;
		try {
			bIn = new BufferedInputStream(new FileInputStream(this));
			load(bIn);
		} catch (FileNotFoundException e) {
			throw new VBException(TSystem.className(this)+".TFITSFile: FileNotFoundException");
		}
		// The stream is closed only after load returns, and a failure to close is ignored.
		if (bIn != null) try {
			bIn.close();
		} catch (IOException e) { /* ignore */ }
	}
	public TFITSFile(URI uri) { super(uri); loadIfPresent(); }
	public TFITSFile(String parent, String child) { super(parent, child); loadIfPresent(); }
	public TFITSFile(File parent, String child) { super(parent, child); loadIfPresent(); }

	/**
	 * Loads the headers when the file can be opened; otherwise the header list stays empty.
	 */
	private void loadIfPresent() {
		BufferedInputStream bIn = null;
		try {
			bIn = new BufferedInputStream(new FileInputStream(this));
			load(bIn);
		} catch (FileNotFoundException e) { /* no headers */ }
		if (bIn != null) try {
			bIn.close();
		} catch (IOException e) { /* ignore */ }
	}

	public TFitsHeader getHeader(int n) {
		TFitsHeader h = null;
		if (n >= 0 && n < headers.size())
			h = headers.get(n);

		return h;
	}
}
