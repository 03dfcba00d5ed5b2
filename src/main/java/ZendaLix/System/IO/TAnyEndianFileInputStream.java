package ZendaLix.System.IO;

import ZendaLix.System.TSystem;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/** 
 * This class extends the BufferedInputStream class by line reading functions.
 * <p>
 */
public class TAnyEndianFileInputStream extends BufferedInputStream {

  /**
   * This constructor creates an BufferedInputStream instance on a FileInputStream of the given file.
   * 
   * @param f the file to be streamed
   * @param bigEndian byte order flag, not used
   * @throws FileNotFoundException
   */
  public TAnyEndianFileInputStream(final File f, final boolean bigEndian) throws FileNotFoundException {
    // The byte order flag is ignored and not stored.
    super(new FileInputStream(f));
  }

  /**
   * This constructor creates an BufferedInputStream instance on the given input stream.
   * 
   * @param in the input stream to be streamed
   * @param bigEndian byte order flag, not used
   */
  public TAnyEndianFileInputStream(final InputStream in, final boolean bigEndian) {
    super(in);
  }

  /**
   * Closes the stream.
   */
  @Override
  public void close() {
    try {
      super.close();
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  /**
   * Reads a string up to a line break.
   * 
   * @return the read line or null in case the end of the stream was reached before any character
   * @throws IOException
   */
  public String readln() throws IOException {
    // Each byte is cast to a char, so only single-byte text keeps its characters. CR or LF ends
    // the line and is consumed, so for "ab\r\n" this returns "ab" and the next call returns "" for
    // the LF.
    String result = null;
    int i = -1;
    i = read();
    while (i != -1) {
      if (i != 0x0A && i != 0x0D) {
        if (result == null) {
          result = String.valueOf((char) i);
        } else {
          result += String.valueOf((char) i);
        }
        i = read();
      } else {
        // A line break with no text before it gives "". null means end of stream before any
        // character. Text cut off by end of stream is returned as it is.
        if (result == null) {
          result = "";
        }
        break;
      }
    }
    return result;
  }

  /**
   * Keeps characters across calls of readln(long) when the timeout expires mid-line.
   */
  private String partialLine = null;

  /**
   * Returns the partial string accumulated inside readln(long) and resets it.
   * 
   * @param debug not used
   * @return the partial line or null if nothing read up to the message
   */
  public String getPartialLine(boolean debug) {
    String result = partialLine;
    partialLine = null;
    return result;
  }

  /**
   * Reads a string up to a line break with timeout on empty input stream.<br>
   * If the stream is empty the process waits for timeout milliseconds before returning null.<br>
   * If timeout expires while the string is read, the partial string is retrievable with getPartialLine().
   * 
   * @param timeout maximum time to wait, in milliseconds, counted from the call
   * @return the read line or null in case the reading process was not successful
   * @throws IOException
   * @see #getPartialLine(boolean)
   */
  public String readln(final long timeout) throws IOException {
    String result = null;
    int i = -1;
    long runtime = 0;
    long t0 = System.currentTimeMillis();
    // Polls every 100 ms, so the real wait can exceed timeout by up to about one sleep.
    while ((available() == 0) && (runtime < timeout)) {
      TSystem.sleep(100L);
      runtime = System.currentTimeMillis() - t0;
    }
    if (available() > 0) {
      i = read();
      while (i != -1) {
        if (i == 0x0A || i == 0x0D) {
          // The line includes any characters left over from an earlier timed-out call.
          result = partialLine == null ? "" : partialLine;
          partialLine = null;
          return result;
        }
        if (partialLine == null) {
          partialLine = String.valueOf((char) i);
        } else {
          partialLine += String.valueOf((char) i);
        }
        while ((available() == 0) && (runtime < timeout)) {
          TSystem.sleep(100L);
          runtime = System.currentTimeMillis() - t0;
        }
        // result is always null here. The characters read so far stay in partialLine for
        // getPartialLine or the next call.
        if (runtime > timeout) {
          return result;
        }
        i = read();
      }
    }
    // null when nothing arrived within timeout. partialLine is left unchanged then.
    return result;
  }

}
