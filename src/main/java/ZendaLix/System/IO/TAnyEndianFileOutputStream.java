package ZendaLix.System.IO;

import ZendaLix.System.TSystem;
import ZendaLix.VBException;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Class extending the standard java.io.BufferedOutputStream with a byte ordering capability as member
 * functions.
 * </p>
 * Please note that the convenience methods {@linkplain #write(byte[], int, int, int)} and 
 * {@linkplain #write(String)} require a flush() before closing the underlying stream; close() flushes itself.
 * <p>
 */
public class TAnyEndianFileOutputStream extends BufferedOutputStream {

  /**
   * This constructor creates a BufferedOutputStream instance with the default buffer size from the file
   * f. The output is big endian.
   * @param f the file
   * @throws FileNotFoundException
   */
  public TAnyEndianFileOutputStream(final File f) throws FileNotFoundException {
    super(new FileOutputStream(f));
    bigEndian = true;
  }

  /**
   * This constructor creates an BufferedOutputStream instance with the default buffer size from the file
   * f, which can be optionally set big or little endian.
   * @param f the file
   * @param bigEndian true: selects the big endian, false: selects the little endian option
   * @throws FileNotFoundException
   */
  public TAnyEndianFileOutputStream(final File f, final boolean bigEndian) throws FileNotFoundException {
    super(new FileOutputStream(f));
    this.bigEndian = bigEndian;
  }

  /**
   * This constructor creates a BufferedOutputStream instance with the default buffer size from the 
   * output stream out. The output is, optionally, big or little endian.
   * @param out the output stream to write data to
   * @param bigEndian true: big endian, false: little endian
   * @throws FileNotFoundException
   */
  public TAnyEndianFileOutputStream(final OutputStream out, final boolean bigEndian) throws FileNotFoundException {
    super(out);
    this.bigEndian = bigEndian;
  }

  /**
   * The initializer runs before each constructor body, so the value set by a constructor wins.
   */
  private boolean bigEndian = true;

  /**
   * Returns the byte order.
   * 
   * @return true in case of big endian, false in case of little endian
   */
  public boolean isBigEndian() {
    return bigEndian;
  }

  /**
   * Sets the byte ordering.
   * 
   * @param bigEndian true for big endian, false for little endian
   */
  public void setBigEndian(final boolean bigEndian) {
    this.bigEndian = bigEndian;
  }

  /**
   * Writes the whole buffer b to this stream after reversing the bytes of each sample in the given range.<br>
   * To write basic data types but take care of byte ordering the property 
   * {@linkplain ZendaLix.System.IO.TAnyEndianDataOutputStream} should be used instead.
   * 
   * @param b the buffer holding the data to be written
   * @param iSat first byte index of the range to be reversed
   * @param nSamples the end of the range to be reversed
   * @param nBytesToReverse the number of bytes to reverse per sample. For one byte data no reversion is
   * done. For all other data lengthes endianvertation is always done.
   * @throws VBException
   */
  public void write(final byte[] b, final int iSat, final int nSamples, final int nBytesToReverse) throws VBException {
    int n, m1, m0, j, last;
    byte dummy0, dummy1;
    byte[] ptr;
    // Swapping also sets the stream to little endian, and that setting persists after the call.
    if (nBytesToReverse > 1) {
      // --- swap each n_byte_to_rev block according to little endian
      setBigEndian(false);
      n = nBytesToReverse >> 1; // = n/2
      // Example: iSat 0, nSamples 8, nBytesToReverse 4 gives last 5, so i takes 0 and 4. Bytes
      // 0..3 and 4..7 are each reversed with n = 2 swaps. Trailing bytes shorter than one sample
      // are not swapped. For an odd size the middle byte stays in place.
      last = nSamples - nBytesToReverse + 1;
      ptr = b;
      for (int i = iSat; i < last; i += nBytesToReverse) {
        for (j = 0; j < n; j++) {
          m0 = i + j;
          m1 = i + nBytesToReverse - j - 1;
          // The caller's array is changed in place.
          dummy0 = ptr[m0];
          dummy1 = ptr[m1];
          ptr[m0] = dummy1;
          ptr[m1] = dummy0;
        }
      }
    }
    try {
      // The whole array is written, not only the swapped range.
      super.write(b);
    } catch (IOException ex) {
      // Turns the checked IOException into a VBException for callers.
      throw new VBException("IOException '" + ex.getMessage() + "' in " + TSystem.className(this)
          + ".write(byte b[]=" + b + ", int nBytesToReverse=" + nBytesToReverse + ")");
    }
  }

  /**
   * Writes the given string terminating it by the newline '\n' character.
   * @param s the string to be written
   * @return the number of successfully written bytes, 0 on error
   */
  public int writeln(final String s) {
    return write(s + "\n");
  }

  /**
   * Writes the given string.
   * 
   * @param s the string to be written
   * @return the number of successfully written bytes, 0 on error
   */
  public int write(final String s) {
    int result = 0;
    // Uses the platform default charset.
    byte[] bytes = s.getBytes();
    try {
      write(bytes);
      // Set only after the write succeeds, so 0 signals an error.
      result = bytes.length;
    } catch (IOException ex) {
      ex.printStackTrace();
    }
    return result;
  }

  /**
   * Flushes written data, printing a trace instead of throwing on errors.
   */
  @Override
  public void flush() {
    try {
      // Errors are only printed, so callers cannot detect a failed flush.
      super.flush();
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  /**
   * Closes stream by calling flush() before.
   */
  @Override public void close() {
    try {
      // The explicit flush makes close write out the buffer even when it has been used through the
      // string writers.
      flush();
      super.close();
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

}
