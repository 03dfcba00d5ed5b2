package ZendaLix.System.IO;

import ZendaLix.VBException;
import ZendaLix.vizu.TDialog;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Vector;

import javax.swing.JFileChooser;

/**
 * This class delivers some static methods for easy handling data in files.
 */
public class IO extends Vector<String> {

  private static final long serialVersionUID = -8768650035476060646L;

  /**
   * Splits the input file name into path and file name.
   * 
   * @param filename the file name to be split
   * @return the split file and path name: [0] = path, [1] = filename
   */
  public static String[] split(final String filename) {
    // Only the last separator splits. With "/" as separator, "/a/b.txt" gives ["/a", "b.txt"].
    // Without a separator both entries stay null.
    String[] result = new String[2];
    int index = filename.lastIndexOf(File.separator);
    if (index >= 0) {
      result[0] = filename.substring(0, index);
      result[1] = filename.substring(index + 1);
    }
    return result;
  }

  /**
   * Reads a generic text file.
   * 
   * @param f the file to be read
   * @param stopOnError true to enable an exception catching
   * @return a vector of child elements containing strings in the file f or null in case of an error
   * @see VBException#stopHere(String, boolean)
   * @see #readTextFile(String, boolean)
   */
  public static Vector<String> readTextFile(final File f, final boolean stopOnError) {
    return readTextFile(f.getAbsolutePath(), stopOnError);
  }

  /**
   * Reads a text line returned by a file.
   * 
   * @param fileName the name of the file to read. If null a file selection dialog is launched.
   * @param stopOnError true: try to catch exceptions
   * @return a vector of child elements. In case of an error null is returned.
   * @see VBException#stopHere(String, boolean)
   */
  public static Vector<String> readTextFile(final String fileName, final boolean stopOnError) {
    // Stays null when no file is chosen and stopOnError is false, so null means nothing was read.
    Vector<String> result = null;
    File f = null;
    if (fileName == null) {
      f = TDialog.selectFileDialog("Select file to read", null, null, false, JFileChooser.FILES_ONLY);
    } else {
      f = new File(fileName);
    }
    // f can be null here only when the dialog was cancelled. If stopHere returns, f is still null,
    // the code below is skipped, and null is returned.
    if (f == null) {
      if (stopOnError) {
        VBException.stopHere("IO.readTextFile: fileName = " + fileName + "\nf = " + f, true);
      } else {
        return result;
      }
    }
    // Re-prompts until an existing regular file is chosen or the dialog returns null, so a
    // directory or missing path is never opened.
    while ((f != null) && (!(f.exists() && f.isFile()))) {
      f = TDialog.selectFileDialog("Re-Select file to read", null, null, false, JFileChooser.FILES_ONLY);
    }
    if (f != null) {
      // file selected
      BufferedReader b = null;
      try {
        DataInputStream is = new DataInputStream(new FileInputStream(f));
        b = new BufferedReader(new InputStreamReader(is));
        // Created before the first read, so an empty file yields an empty vector rather than null.
        result = new Vector<String>();
        String s = null;
        try {
          s = b.readLine();
          while (s != null) {
            result.add(s);
            s = b.readLine();
          }
        } catch (IOException e) {
          if (stopOnError) {
            VBException.stopHere("IOException", e, true);
          }
          // A read error returns null whatever stopOnError is. Lines read so far are dropped.
          result = null;
        }
      } catch (FileNotFoundException e1) {
        // Reported whatever stopOnError is. result is still null here, so null is returned if
        // stopHere returns.
        VBException.stopHere("FileNotFoundException", e1, true);
      }
      if (b != null) {
        try {
          b.close();
        } catch (IOException e1) {
          if (stopOnError) {
            VBException.stopHere("IOException", e1, true);
          }
          return null;
        }
      }
    }
    return result;
  }

  /**
   * Writes the text lines to a text file, each terminated by a newline.
   * 
   * @param fileName the name of the file to be written. If fileName is null a file selection dialog is opened
   * @param text the lines to be written
   * @param stopOnError true: try to catch exceptions
   * @return the File instance to which data has been saved, or null if no file was selected or writing failed
   */
  public static File writeTextFile(final String fileName, Vector<String> text, final boolean stopOnError) {
    File f = null;
    if (fileName == null) {
      f = TDialog.selectFileDialog("Select file to read", null, null, false, JFileChooser.FILES_ONLY);
    } else {
      f = new File(fileName);
    }
    if (f == null) {
      if (stopOnError) {
        VBException.stopHere("IO.writeTextFile: fileName = " + fileName + "\nf = " + f, true);
      } else {
        return f;
      }
    }
    BufferedWriter writer = null;
    try {
      // FileWriter replaces an existing file's content. Every line ends in "\n" whatever the
      // platform separator is.
      writer = new BufferedWriter(new FileWriter(f));
      for (String entry : text) {
        writer.write(entry + "\n");
      }
      writer.close();
    } catch (IOException ex) {
      if (writer != null) {
        try {
          writer.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
      if (stopOnError) {
        VBException.stopHere("IOException", ex, true);
      }
      ex.printStackTrace();
      f = null;
    }
    return f;
  }

  /**
   * This function concatenates the binary files given as array instance files and stores the concatenated file as 
   * output file.
   * 
   * @param output File holding the output data. Note: If the file exists the data is appended after the 
   * end of the file.
   * @param files the array containing the files to be concatenated
   * @return an error/state code:<br>
   * 0:  files concatenated<br>
   * 13: not all files could be copied<br>
   */
  public static int concatenate(final File output, final File... files) {
    int result = 0;
    TAnyEndianFileRA out = null;
    TAnyEndianFileRA in = null;
    int n;
    byte[] buf = new byte[8192];
    try {
      // "rw" creates the output file if it is missing.
      out = new TAnyEndianFileRA(output, "rw");
      // Starting at the current end appends to existing content instead of overwriting it.
      out.seek(out.length());
      for (int i = 0; i < files.length; i++) {
        in = new TAnyEndianFileRA(files[i]);
        n = in.read(buf);
        // read returns -1 at end of file, which ends the copy of this input.
        while (n > 0) {
          out.write(buf, 0, n);
          n = in.read(buf);
        }
        in.close();
        in = null;
      }
    } catch (FileNotFoundException ex) {
      // A failure stops at the current input. Bytes already appended stay in the output.
      result = 13;
    } catch (IOException ex) {
      result = 13;
      if (in != null) {
        try {
          in.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
        in = null;
      }
    }
    // The output is closed on every path, including after errors.
    if (out != null) {
      try {
        out.close();
      } catch (IOException e) {
        e.printStackTrace();
      }
      out = null;
    }
    return result;
  }

}
