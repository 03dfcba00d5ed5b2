package ZendaLix;

import ZendaLix.System.IO.TAnyEndianFileRA;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads samples of a file at any position, in either byte order.
 */
public class TanyEndianBufferedInputStream extends TAnyEndianFileRA {

	private final int bytesPerSample;
	private boolean littleEndian = false;

	/**
	 * @param path the file to read
	 * @param bytesPerSample the size of one sample in bytes
	 */
	public TanyEndianBufferedInputStream(String path, int bytesPerSample) throws FileNotFoundException {
		super(new File(path), "r");
		this.bytesPerSample = bytesPerSample;
	}

	public void setLittleEndian(boolean littleEndian) {
		this.littleEndian = littleEndian;
	}

	/**
	 * Reads n 16-bit samples, in the set byte order, into dst from off on.
	 */
	public void readShort(int[] dst, int off, int n) throws IOException {
		byte[] b = new byte[n * bytesPerSample];
		readFully(b);
		for (int i = 0; i < n; i++) {
			int lo = b[i * bytesPerSample] & 0xFF, hi = b[i * bytesPerSample + 1] & 0xFF;
			dst[off + i] = littleEndian ? (hi << 8) | lo : (lo << 8) | hi;
		}
	}
}
