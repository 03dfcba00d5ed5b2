package ZendaLix.System.IO;

import ZendaLix.System.TSystem;

import java.awt.Component;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;

/**
 * This class extends the JFileChooser class. <br>
 * In difference to the mother class it manages a current directory between TFileChooser instances
 * in a resource definition file.
 * </p>
 * In addition there are prepared some file format definitions for comfortable usage.
 * <p>
 */
public class TFileChooser extends JFileChooser {

  private static final long serialVersionUID = 6272920790317628334L;

  /**
   * A standard file format definition for PNG pictures.
   */
  public static final FileFilter fileFilterPNG = new FileFilter() {
    
    @Override public String getDescription() {
      return "Portable Network Graphics (png)";
    }

    @Override public boolean accept(final File f) {
      // The extension check ignores case. Directories are accepted so the user can navigate into
      // them.
      return f.isDirectory() || f.getName().toLowerCase().endsWith(".png");
    }
  };

  /**
   * A standard file format definition for FITS files.
   */
  public static final FileFilter fileFilterFits = new FileFilter() {
    
    @Override
    public String getDescription() {
      return "FITS Graphics (fits)";
    }

    @Override
    public boolean accept(final File f) {
      return f.isDirectory() || f.getName().toLowerCase().endsWith(".fits");
    }
  };

  /**
   * This constructor uses the given settings file in the resource directory to persist the current
   * directory. When the file exists its read/write access is tested, and the stored directory is read.
   * 
   * @param resFileName the name of the settings file in the resource directory
   */
  public TFileChooser(final String resFileName) {
    // Without a name or resource directory, resFile stays null, and nothing is read or saved.
    if ((resFileName != null) && (TSystem.getResourceDir() != null)) {
      resFile = new File(TSystem.getResourceDir(), resFileName);
      if (resFile != null && resFile.exists()) {
        try {
          // Opening in "rw" tests read and write access. A failure only prints a trace, and
          // resFile is kept.
          TAnyEndianFileRA ra = new TAnyEndianFileRA(resFile, "rw");
          ra.close();
        } catch (FileNotFoundException e) {
          e.printStackTrace();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }
    // resFile must be set before this call, because the read depends on it.
    readCurrentDirectory();
  }

  /**
   * Holds the resource file.
   */
  private File resFile = null;

  /**
   * Returns the resourcefile if available.
   * 
   * @return the resource file object or null if a resource file has not been defined for this instance
   */
  public File getResourceFile() {
    return resFile;
  }

  /**
   *  This function prevents from adding the identical file filter twice.
   * @param filter the file filter to be applied to the file chooser
   */
  @Override
  public void setFileFilter(final FileFilter filter) {
    FileFilter[] fileFilters = getChoosableFileFilters();
    for (int i = 0; i < fileFilters.length; i++) {
      // equals on these filters is identity, so only the same instance is recognised. Two
      // separately created but equivalent filters both get added.
      if (fileFilters[i].equals(filter)) {
        super.setFileFilter(fileFilters[i]);
        return;
      }
    }
    if (filter != null) {
      addChoosableFileFilter(filter);
    }
    super.setFileFilter(filter);
  }

  /**
   * This file opens the file open dialog, using the parent dialog, and optionally the varargs of
   * filters like fileFilterFits and fileFilterPNG.
   * 
   * @param parent the parent component
   * @param ffilter a var arg array of selected file types to be selectable for the user
   * @return the selected file object. In case of Cancel: null
   */
  public File openFile(final Component parent, final FileFilter... ffilter) {
    File f = null;
    FileFilter[] filters = getChoosableFileFilters();
    FileFilter tfilter;
    // Each filter is selected in turn, so the last one passed ends up as the active filter.
    for (int i = 0; i < ffilter.length; i++) {
      tfilter = ffilter[i];
      for (int j = 0; j < filters.length; j++) {
        if (filters[j].equals(tfilter)) {
          tfilter = null;
          break;
        }
      }
      if (tfilter != null) {
        addChoosableFileFilter(tfilter);
      }
      setFileFilter(ffilter[i]);
    }
    // Set on every call, so a directory can also be returned.
    setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
    if (showOpenDialog(parent) == JFileChooser.APPROVE_OPTION) {
      f = getSelectedFile();
    }
    return f;
  }

  /**
   * This function reads the current directory from the resource files, as saved at one of the
   * previous run of the containing program.<br>
   * When no file is defined then no read is done. When a read error occurs a trace is
   * printed.<br>
   * <p>
   * The function is automatically called by constructor.<br>
   * <p>
   * It is only intended to be used along a complete initialization of the TFileChooser instance at constructing the
   * application.
   */
  private void readCurrentDirectory() {
    TAnyEndianFileInputStream is = null;
    String line;
    // A missing or unreadable file leaves the chooser's default directory in place.
    if (resFile != null && resFile.exists() && resFile.canRead()) {
      try {
        is = new TAnyEndianFileInputStream(new FileInputStream(resFile), true);
      } catch (IOException ex) {
        ex.printStackTrace();
      }
    }
    if (is != null) {
      // file exists
      File f = null;
      try {
        line = is.readln();
        // The first line naming an existing path wins, and later lines are ignored.
        while (line != null) {
          f = new File(line);
          if (f.exists()) {
            break;
          }
          f = null;
          line = is.readln();
        }
      } catch (IOException ex) {
        ex.printStackTrace();
      }
      is.close();
      if (f != null && f.exists()) {
        if (f.isDirectory()) {
          setCurrentDirectory(f);
        } else {
          // For a stored file, the chooser opens its parent directory and scrolls to the file.
          setCurrentDirectory(f.getParentFile());
          ensureFileIsVisible(f);
        }
      }
    }
  }

  /**
   * This function writes the currently selected file, or the current directory if no existing file
   * is selected, to the resource file.
   * <p>
   * The function is called when a choice is approved, and by finalize().
   */
  private void writeCurrentDirectory() {
    if (resFile != null) {
      TAnyEndianFileRA os = null;
      
      try {
        os = new TAnyEndianFileRA(resFile, "rw");
        // Truncating first leaves exactly one line in the file, however long the old content was.
        os.setLength(0L);
        // The selected file is preferred only if it exists. Otherwise the current directory is
        // stored.
        if (getSelectedFile() != null && getSelectedFile().exists()) {
          os.writeLineSafe(getSelectedFile().getAbsolutePath());
        } else {
          os.writeLineSafe(getCurrentDirectory().getAbsolutePath());
        }
      } catch (FileNotFoundException e) {
        e.printStackTrace();
      } catch (IOException e) {
        e.printStackTrace();
      }
      if (os != null) {
        try {
          os.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
        os = null;
      }
    }
  }

  /**
   * Keeps the approved choice in the resource file at once.
   */
  @Override
  public void approveSelection() {
    super.approveSelection();
    writeCurrentDirectory();
  }

  /**
   * Finalize saves the current directory inside a resource defined file.
   * @see #writeCurrentDirectory() 
   */
  @Override
  public void finalize() {
    // Saving happens only if the garbage collector calls finalize, which Java does not guarantee
    // before exit.
    writeCurrentDirectory();
    try {
      super.finalize();
    } catch (Throwable e) {
      e.printStackTrace();
    }
  }

}
