package ZendaLix.System.IO;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * This class extends the java.io.RandomAccessFile class with the "safe" functions, i.e. functions that
 * do not throw an exception and simply may return after error printing to System.err.<br>
 * <p>
 */
public class TAnyEndianFileRA extends RandomAccessFile {

  /**
   * This constructor opens the argument file.<br>
   * 
   * @param f the file to be read
   * @param mode the access mode, "r", "rw", or "rws"
   * @param bigEndian true: big endian, false: little endian
   * @throws FileNotFoundException
   */
  public TAnyEndianFileRA(final File f, final String mode, final boolean bigEndian) throws FileNotFoundException {
    super(f, mode);
    // Kept for getFile.
    this.file = f;
    // Only reported through isBigEndian. No read or write here uses it.
    this.bigEndian = bigEndian;
  }

  /**
   * This constructor opens the argument file in big endian mode.<br>
   * 
   * @param f the file to be read
   * @param mode the access mode, "r", "rw", or "rws"
   * @throws FileNotFoundException
   */
  public TAnyEndianFileRA(final File f, final String mode) throws FileNotFoundException {
    this(f, mode, true);
  }

  /**
   * This constructor opens the argument file in read mode and with big endian.<br>
   * 
   * @param f the file to be read
   * @throws FileNotFoundException
   */
  public TAnyEndianFileRA(final File f) throws FileNotFoundException {
    this(f, "r", true);
  }

  /** 
   * This members holds the byte ordering information.
   */
  private boolean bigEndian = true;
  
  /**
   * Holding the current file.
   */
  private File file;
  
  /**
   * Returns this objects byte ordering information.
   * @return true: byte ordering big endian, false: byte ordering little endian. 
   */
  public boolean isBigEndian() {
    return bigEndian;
  }

  /**
   * Reads a line of text.<br>
   * This function returns null at the end of the file and on errors and exceptions.<br>
   * 
   * @return the line read, or null at the end of the file or on exceptions
   */
  public String readLineSafe() {
    String s = null;
    try {
      // Returns null both at end of file and after an error, so callers cannot tell the two apart.
      s = readLine();
    } catch (IOException e) {
      e.printStackTrace();
    }
    return s;
  }

  /**
   * writes the string s.
   * 
   * @param s the string to be written.
   */
  public void writeStringSafe(final String s) {
    if (s != null) {
      try {
        // Uses the platform default charset.
        write(s.getBytes());
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * writes the line of string s.
   * 
   * @param s the string to be written.
   */
  public void writeLineSafe(String s) {
    if (s != null) {
      // Appends "\n" unless the string already ends with one. "a" becomes "a\n" and "a\n" stays
      // the same. "a\nb" becomes "a\nb\n".
      if (s.lastIndexOf("\n") < s.length() - 1) {
        s += "\n";
      }
      writeStringSafe(s);
    }
  }

  /**
   * Returns the length of this file, measured in bytes on implementation error -1.<br>
   * 
   * @return the length of this file in bytes
   * @see #seek(long)
   */
  @Override
  public long length() {
    // -1 replaces the exception, so callers must check for it before using the value as a
    // position.
    long result = -1;
    try {
      result = super.length();
    } catch (IOException e) {
      e.printStackTrace();
    }
    return result;
  }

  /**
   * Returns the current offset in this file, on implementation error -1.<br>
   * 
   * @return the offset from the beginning of the file, in bytes, at which the next read or write occurs.
   * @see #seek(long)
   */
  @Override
  public long getFilePointer() {
    long result = -1;
    try {
      result = super.getFilePointer();
    } catch (IOException e) {
      e.printStackTrace();
    }
    return result;
  }

  /**
   * Sets the file-pointer offset, measured from the beginning of this file, at which the next read or
   * write occurs.<br>
   * <p>
   * The offset pos may be set beyond to the current end of file. In case of such a position setting
   * the function length() returns position after the necessary writing process.<br>
   * 
   * @param pos the offset position, measured in bytes from the beginning of the file, at which to
   * set the file
   */
  @Override
  public void seek(final long pos) {
    try {
      // Errors are only printed. Callers get no signal that the pointer was not moved.
      super.seek(pos);
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  /**
   * sets file pointer to zero.
   * @see #seek(long)
   */
  public void rewind() {
    seek(0L);
  }

  /**
   * Closes the file and calls afterwards the finalize() function of the super class java::RandomAccessFile.<br>
   */
  @Override public void finalize() {
    try {
      // Releases the file handle if the object is collected while the file is still open.
      close();
    } catch (IOException e) {
      e.printStackTrace();
    }
    try {
      super.finalize();
    } catch (Throwable e) {
      e.printStackTrace();
    }
  }

  /**
   * Reads up to nBytes bytes of data, starting at the current file pointer, from this file to an array of bytes.<br>
   * <br>
   * Any IOException thrown by the parent function read() is caught and printed; in that case -1 is returned.<br>
   * 
   * @param b the buffer into which the data is read
   * @param iStart the start offset in array b at which the data is written
   * @param nBytes the number of bytes to be read
   * @return int the total number of bytes read into the buffer, or -1 if there is no more data because the end of this
   * file has been reached or an error occurred
   */
  public int readSafe(final byte[] b, final int iStart, final int nBytes) {
    int i = -1;
    try {
      // Returns -1 both at end of file and after an error.
      i = super.read(b, iStart, nBytes);
    } catch (IOException e) {
      e.printStackTrace();
    }
    return i;
  }

  /**
   * Returns the file instance holding file name, path name, and permissions.
   * 
   * @return the current used file instance
   */
  public File getFile() {
    return file;
  }
}
