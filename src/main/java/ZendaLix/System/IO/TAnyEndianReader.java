package ZendaLix.System.IO;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the lines of an input stream, as single-byte text.
 */
public class TAnyEndianReader extends TAnyEndianFileInputStream {

	public TAnyEndianReader(final InputStream in) {
		super(in, true);
	}

	/**
	 * @return the next line without its line break, or null at the end of the input
	 * @see TAnyEndianFileInputStream#readln()
	 */
	public String readLine() throws IOException {
		return readln();
	}
}
