package ZendaLix.System;

import ZendaLix.System.IO.TAnyEndianFileRA;
import ZendaLix.System.IO.TAnyEndianReader;
import ZendaLix.TAnyType;
import ZendaLix.TBuffer;
import ZendaLix.TComplex;
import ZendaLix.TParameterBlock;
import ZendaLix.TUnit;
import ZendaLix.VBException;
import ZendaLix.vizu.TDialog;
import ZendaLix.vizu.TMakeMovie;
import ZendaLix.vizu.TWindow;
import ZendaLix.vizu.TWindowFrameLess;

import DorsaVan.AProcessor;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.HeadlessException;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Vector;

import javax.swing.JFileChooser;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileSystemView;

/**
 * the class TSystem 
 * @see ZendaLix 
 */
public class TSystem 
{
  /***
   * dimension DIN A 4
   */
  public static final Dimension sizeA4=new Dimension(523,753);    
  
  /**
   * relative to a stray space on Unix shell xy screens 
   */
  public static final int scrUnixOffset = (isUnix()?24:0);

  /**
   * screen position of the upper left border contributed by stray space  
   */
  public static final Point screenLeftUpper = new Point( 2*scrUnixOffset, scrUnixOffset );

  /**
   * reference to main class object 
   */
  public static Object mainClassObject = null;
  
  /**
   * specified position on the screen 
   */
  public static enum Position
  {
    /**
     * Each mask is (horizontal, vertical), each part in -1..1. relativeLocation selects by
     * constant, not by mask, so these values do not move anything there. Code that reads getMask
     * gets a distinct mask for each constant.
     */
    CENTER_TOP(0,-1),
    CENTER_BOTTOM(0,1),
    LEFT_TOP(-1,-1),
    LEFT_BOTTOM(-1,1),
    LEFT_CENTER(-1,0),
    RIGHT_TOP(1,-1),
    RIGHT_BOTTOM(1,1),
    RIGHT_CENTER(1,0),
    CENTER(0,0)
    ;

    /**
     * masks
     */
    private Point mask;

    /**
     * get mask
     * @return mask
     */
    public Point getMask() {
      // This returns the constant's own Point, not a copy. Writing to it changes the mask for
      // every later caller of that constant.
      return mask;
    }

    /**
     * constructor
     */
    Position(int right,int up) {
      mask = new Point(right,up);
    }
  }
  
  /**
   *  specified directions on the screen
   */
  public static enum Direction {
    /**
     * Each mask is a distinct bit, so directions can be OR-ed into one int and tested with &. For
     * example, UP|LEFT is 5.
     */
    UP(1),
    CENTER(2),
    LEFT(4),
    RIGHT(8),
    DOWN(16); 

    /**
     * masks
     */
    private int mask;

    /**
     * get mask
     * @return mask
     */
    public int getMask() {
      return mask;
    }

    /**
     * constructor
     */
    Direction(int mask) {
      this.mask = mask;
    }
  }
  
  /**
   * parameter file of jar archive
   */
  public static final String jarParameterFileName = "Resources"+File.separator+"jarParameterFile.txt";


  
  /**
   * known and supported systems 
   */
  public static enum ESystem {
    /**
     * eSystem takes the first match in the order mac, unix/linux, windows. Any other os.name, not
     * only Solaris, ends up as Ssolaris.
     */
    Smac,
    Slinux,
    Swindows,
    Ssolaris
  }
  
  /**
   * actual system
   */
  public static ESystem eSystem = 
      isMac() ? 
    ESystem.Smac : isUnix() ? 
    ESystem.Slinux : isWindows() ?
    ESystem.Swindows : 
    ESystem.Ssolaris; 
  
  /**
   * set main class object
   * @param mainClassResourceObject main class object to locate the resources from
   */
  public static final void setResource(Object mainClassResourceObject)
  {
    // Only the first call that gets a non-null object does the setup. Later calls skip straight to
    // the shutdown hook test below. A null argument leaves the field null, so a later call can
    // still set it.
    if (TSystem.mainClassResourceObject==null)
    {
      TSystem.mainClassResourceObject=mainClassResourceObject;
      
      if (TSystem.mainClassResourceObject!=null)
      {
        // A Class is asked directly and any other object through its runtime class. Either way the
        // relative name "Resources" is looked up in that class's package.
        URL url = (TSystem.mainClassResourceObject instanceof Class) ?
            ((Class)TSystem.mainClassResourceObject).getResource("Resources") :
            TSystem.mainClassResourceObject.getClass().getResource("Resources");

        if (url!=null) 
        {
          // "...doitd/.doitd.jar!..."
          String  path    = url.getFile();
          
          // Inside a jar the path looks like file:/opt/x/app.jar!/Resources. Cutting after "file:"
          // and before the last "!" leaves /opt/x/app.jar.
          String  pre     = "file:";
          String  ext     = "!";
          int     iStart=path.indexOf(pre);
          int     iEnd=path.lastIndexOf(ext);

          // A path without both markers is not inside a jar. Then nothing below runs, and
          // resourceDir stays as it was (null on a first call).
          if(
              iStart>=0 && 
              iEnd>0
              )
          {
            iStart+=pre.length();
            path=path.substring(iStart,iEnd);
            
            // jar file
            resourceFil = new File(path);
            
            // Setup needs a real jar file and a writable folder next to it, because the working
            // copy lives in a hidden sibling folder.
            if(
                resourceFil.isFile() && 
                resourceFil.getParentFile().canWrite()
                )
            {
              // The hidden sibling is named after the jar, so /opt/x/app.jar gives
              // /opt/x/.app.jar.
              resourceDir = new File(resourceFil.getParentFile(),"."+resourceFil.getName());

              if(!resourceDir.exists())
              {
                // The mkdir result is not checked here; the isDirectory and canWrite test below
                // stops the setup if the folder is still missing.
                resourceDir.mkdir();
              }
              if(
                  resourceDir.isDirectory() && 
                  resourceDir.canWrite()
                  )
              {
                resourceFilCopy = new File(resourceDir,resourceFil.getName());

                // immediate=false makes doCMD wait for cp and return its exit status. Any non-zero
                // status skips the scripts, so no script ever refers to a copy that was not made.
                if(doCMD("cp -v "+ resourceFil.getAbsolutePath() + " " + resourceFilCopy.getAbsolutePath() + "",null,false)==0)
                {
                  // "jar {ctxu}[vfm0Mif] jar-file [jManifest-file] [-C dir] files ..."

                  filBASH = new File(resourceDir,"doIt.bash");
                  try {
                    // The first script unpacks Resources/ from the copy into the hidden folder, so
                    // the program reads and writes plain files there rather than jar entries.
                    TAnyEndianFileRA raf = new TAnyEndianFileRA(filBASH, "rw");
                    raf.write(("cd "+resourceDir.getAbsolutePath() + "\n").getBytes());
                    raf.write(("jar x"+(isDebugMode?"v":"")+"f "+resourceFilCopy.getName()+" Resources/\n").getBytes());
                    raf.close();
                    filBASH.setExecutable(true);

                    // The single-argument doCMD reads the script's output to its end before
                    // returning. Only then is the script deleted, so the same file name can hold
                    // the second script.
                    doCMD(filBASH.getAbsolutePath());
                    filBASH.delete();

                    // The second script is written but not run here; releaseResource runs it at
                    // shutdown. The cp must come before rm -Rf, because rm -Rf also deletes the
                    // updated copy.
                    raf = new TAnyEndianFileRA(filBASH, "rw");
                    raf.write(("cd "+resourceDir.getAbsolutePath() + "\n").getBytes());
                    raf.write(("jar uf "+resourceFilCopy.getName()+" Resources/\n").getBytes());
                    raf.write( ("cp "+ resourceFilCopy.getAbsolutePath() + " " + resourceFil.getAbsolutePath() + "\n").getBytes());
                    raf.write( ("rm -Rf "+ resourceDir.getAbsolutePath() + "\n").getBytes());
                    raf.close();

                    filBASH.setExecutable(true);

                    // From here resourceDir is the unpacked folder, e.g.
                    // /opt/x/.app.jar/Resources. releaseResource takes its parent to be the hidden
                    // folder.
                    resourceDir = new File(resourceDir,"Resources");
                  } catch (FileNotFoundException e) {
                    e.printStackTrace();
                  } catch (IOException e) {
                    e.printStackTrace();
                  }
                }
              }
            }
          }
        }
        else {
          // refering to 'Resources' in the actual working directory
          resourceDir = new File(getPWD(),"Resources");
          
          // Outside a jar, the working directory's Resources folder is used as it is, with no copy
          // and no script. If that folder is missing, resourceDir becomes null.
          if(!resourceDir.exists())
          {
            resourceDir = null;
          }
        }
      } // if(this.mainClassResourceObject!=null)
    } // if(mainClassResourceObject==null)

    // The hook is added only when a writable resource folder exists, in both the jar case and the
    // working-directory case.
    if(
        resourceDir!=null && 
        resourceDir.exists() && 
        resourceDir.isDirectory() && 
        resourceDir.canWrite()
        )
    {
      try {
        // addShutdownHook throws IllegalArgumentException when the same thread is already
        // registered, as on a repeated call. That case is ignored.
        Runtime.getRuntime().addShutdownHook(quitThread);
      } catch(IllegalArgumentException e) {}
    }
  } // public void setResource(Object mainClassResourceObject)
  
  /**
   * debug mode
   */
  public static boolean isDebugMode = false;

  /**
   * restores resource directory 
   */
  public static final void releaseResource()
  {
    // The script exists only after setResource prepared a jar copy. Otherwise only a debug message
    // is printed and the fields stay as they are.
    if(filBASH!=null && filBASH.exists() && filBASH.canExecute())
    {
      if(isDebugMode)
      {
        println("\n\n\n\t\t\t***Releasing \'"+filBASH.getAbsolutePath()+"\'...***");
      }
      
      // This waits for the script. Its exit status only picks the debug message; the steps below
      // run either way.
      if(doCMD(filBASH.getAbsolutePath(),null,false)==0)
      {
        if(isDebugMode)
        {
          println("\t\t\t\t\t\t\t*******Updated \'"+resourceFil.getAbsolutePath()+"\'.*******");
        }
      }
      else {
        if(isDebugMode)
        {
          println("\t\t\t\t\t\t\t*******Failed to update \'"+resourceFil.getAbsolutePath()+"\'.*******");
        }
      }
      
      // The parent of resourceDir is the hidden folder. The script's rm -Rf has normally removed
      // it already, so the usual path is the "Released" branch. File.delete removes only an empty
      // folder.
      File delFil=resourceDir.getParentFile();
      
      if(delFil.exists())
      {
        if(delFil.delete())
        {
          if(isDebugMode)
          {
            println("\t\t\t\t\t\t\t*******Deleted \'"+delFil.getAbsolutePath()+"\'.*******");
          }
        }
        else {
          if(isDebugMode)
          {
            println("\t\t\t\t\t\t\t*******Can't delete \'"+delFil.getAbsolutePath()+"\'.*******");
          }
        }
      }
      else {
        if(isDebugMode)
        {
          println("\n\n\n\t\t***Released \'"+delFil.getAbsolutePath()+"\'.***");
        }
      }
        
      if(isDebugMode)
      {
        println("\n\n\n");
      }
      
      // Clearing the fields sends a second call, e.g. from the hook after an explicit call, to the
      // else branch, so the script runs only once.
      resourceFil = null;
      resourceDir = null;
      filBASH     = null;
    }
    else {
      if(isDebugMode)
      {
        println("\n\n\n\t\t***Released resourceDir = \'"+resourceDir+"\'.***");
      }
    }
   
    try {
      // removeShutdownHook throws IllegalStateException once shutdown has begun, as when this runs
      // from quitThread itself. That case is ignored.
      Runtime.getRuntime().removeShutdownHook(quitThread);
    } catch (Exception e) {}
  } // public void releaseResource()
  
  
  /**
   * The thread stops its parent in order to releases any resources here.
   */
  public static final Thread quitThread = new Thread ( new Runnable() {
	
      public void run() {
        // The main object is stopped or disposed before releaseResource, so the jar is packed from
        // the resource files as they are after the program stopped.
        if(mainClassResourceObject instanceof AProcessor) {
          ((AProcessor)mainClassResourceObject).quit(quitThread);
        }
        else
        if(mainClassResourceObject instanceof TWindow) {
          ((TWindow)mainClassResourceObject).dispose();
        }
        releaseResource();
        
        // A pending movie recording runs last, after the resources were released.
        if(movieRecordProcess!=null) {
          movieRecordProcess.run();
        }
      }
  });
  

  /**
   * reference to main class object
   */
  public static Object mainClassResourceObject = null;

  /**
   * resources root directory
   */
  private static File resourceDir = null;
  
  /**
   * jar file 
   */
  private static File resourceFil = null;
  
  /**
   * jar file copy
   */
  private static File resourceFilCopy = null;
  
  /**
   * script to update jar file
   */
  private static File filBASH = null;
  
  /**
   * get resource directory
   * @return resource directory
   */
  public static final File getResourceDir() {
    return resourceDir;
  }
  
  // ****************************************************************************************************************
  
  /**
   * process of recording of a movie
   */
  public static TMakeMovie.TRecord movieRecordProcess=null;

  // ****************************************************************************************************************
  
  /**
   * sleep
   * @param millis milliseconds to sleep
   */
  public static void sleep(long millis)
  {
      try {
        Thread.sleep(millis);
      } catch (InterruptedException e) {
        VBException.stopHere(InterruptedException.class.getSimpleName(),e,true);
      }
  }

  /**
   * starts stop watch
   * @return nano time starts stop watch
   */
  public static long statrStopWatch()
  {
    return System.nanoTime();
  }
  
  /**
   * stops stop watch
   * @param start nano time stops stop watch
   * @return time as long value
   */
  public static long lapStopWatch(long start)
  {
    // The result is elapsed nanoseconds since start; 1_500_000 means 1.5 ms. The same start value
    // can be passed again for further laps.
    long lap = System.nanoTime() - start;
    return lap;
  }
  
  // ****************************************************************************************************************
  
  /**
   * full path of the actual working directory excluding the file separator at the end
   * @return actual working directory 
   */
  public static String getPWD()
  {
    return System.getProperty("user.dir");
  }
  
  /**
   * set path of the actual working directory excluding the file separator at the end
   * @param dirPath actual working directory 
   */
  public static String setPWD(String dirPath)
  {
    // This changes only the user.dir property. It returns the previous value, or null if the
    // property was unset.
    return System.setProperty("user.dir",dirPath);
  }
  
  // ****************************************************************************************************************
  

  /**
   * returns file extension
   * @param fil 
   * @return extenstion
   */
  public static String getFileExtension(File fil)
  {
    String fileExtension = "";
    String fileName = fil.getName();
    // The extension is taken after the last dot: "a.tar.gz" gives "gz" and ".bashrc" gives
    // "bashrc". A name without a dot gives the initial value.
    int index = fileName.lastIndexOf(".");
    if (index >= 0 && index < fileName.length()) {
      fileExtension = fileName.substring(index + 1);
    }

    return fileExtension;
  }
  
  // ****************************************************************************************************************

  /**
   * get absolute path from path string
   * @param path related path
   * @return absolute path
   */
  public static String absolutePath(String path)
  {
    // A relative path is resolved against user.dir, so setPWD changes what this returns.
    return joinPath(path,"");
  }  
  
  /**
   * join path and try to return absolute path
   * @param prefix parent path
   * @param suffix child path
   * @return joined absolute path
   */
  private static String joinPath(String prefix,String suffix)
  {
    // The prefix is made absolute first, so the suffix is always appended to an absolute parent.
    // Inside this class, a call with exactly two strings binds to this private overload before the
    // varargs one is considered. Outside callers reach only the varargs form.
    File pathFile = new File(prefix);
    pathFile=new File(pathFile.getAbsolutePath(),suffix);
    return pathFile.getAbsolutePath();
  }


  /**
   * join path and try to return absolute path
   * @param paths parent path followed by children paths
   * @return joined absolute path
   */
  public static String joinPath(String... paths)
  {
    String  pathString  = null;
    // A null or empty array returns null. A single element returns that path made absolute.
    if(
        paths!=null && 
        paths.length>0
        )
    {
      if(paths.length>1)
      {
        pathString = paths[0];
        int i=1;
        for(;i<paths.length && pathString!=null;i++)
        {
            // This folds left: ("a","b","c") with user.dir /w gives /w/a/b, then /w/a/b/c.
            pathString = joinPath(pathString,paths[i]);
        }
      }
      else
      {
        pathString=joinPath(paths[0],"");        
      }
    }

    return pathString;
  }  
    
  // ****************************************************************************************************************
  
  /**
   * screen size
   * @return Dimensions of the devices main monitor
   */
  public static Dimension screenSize()
  {
    // 1920x1280 is used only when no display is available.
    Dimension dimension = new Dimension(1920,1280);
    try {
      dimension = Toolkit.getDefaultToolkit().getScreenSize();
    } catch (HeadlessException e) {}
   
    // The free area excludes the Unix offset. On Unix, 1920x1280 becomes 1872x1256; elsewhere the
    // size is unchanged.
    dimension.width-=screenLeftUpper.x;
    dimension.height-=screenLeftUpper.y;
    return dimension;
  }
  
  /**
   * recycled screen size
   * @param dimension dimension to be recycled
   * @return the recycled Dimensions of the devices main monitor
   */
  public static Dimension screenSize(Dimension dimension)
  {
    Dimension dim = screenSize();
    // A null argument returns a new Dimension. Otherwise the given object is overwritten and
    // returned, so callers can reuse one instance.
    if(dimension==null) {
      dimension=dim;
    }
    else {
      dimension.width=dim.width;
      dimension.height=dim.height;
    }

    return dimension;
  }
  
  /**
   * computes a relative location for a component object
   * @param object component object
   * @param position position
   * @return relative location
   */
  public static Point relativeLocation(Object object,Position position)
  {
    Point point = new Point(); 
    
    relativeLocation(object,null,position,point); 
    
    return point;
  }

  /**
   * computes a relative location for a component object
   * @param object component object
   * @param relComp related component
   * @param position position
   * @return relative location
   */
  public static Point relativeLocation(Object object,Component relComp,Position position)
  {
    Point point = new Point(); 
    
    relativeLocation(object,relComp,position,point); 
    
    return point;
  }

  /**
   * computes a relative location for a component object
   * @param object component object
   * @param relComp related component
   * @param position position
   * @param point relative location
   */
  public static void relativeLocation(Object object,Component relComp,Position position, Point point)
  {
    Component comp = null;
    
    // Only Components and TWindowFrameLess windows are placed. For any other object, or a null
    // window, point is left untouched: (0,0) for the two overloads that create it.
    if(object instanceof Component) {
      comp = (Component)object;
    }
    else
    if(object instanceof TWindowFrameLess) {
      comp = ((TWindowFrameLess)object).getWindow();
    }
      
    if(comp!=null) 
    {
      Dimension compDimension = comp.getSize();

      // Without relComp, the reference is the free screen area from screenSize. The offset left
      // out there is added back below.
      Dimension relDimension = (relComp==null?screenSize():relComp.getSize());
     
      // A component that was never laid out reports 0x0, so its preferred size is used instead. If
      // that call fails, 0x0 is kept.
      if(compDimension.width == 0 && compDimension.height == 0)
      {
        try {
          compDimension = comp.getPreferredSize();
        } catch (Exception e) {}
      }
    
      // position must not be null, because a switch on a null enum throws NullPointerException.
      // When the component is larger than the reference, the results go negative.
      switch(position) {
      case CENTER :
        // On 1872x1256 with an 800x600 window this gives (536,328). After the Unix offset below,
        // it becomes (584,352).
        point.x = (relDimension.width - compDimension.width)/2;
        point.y = (relDimension.height - compDimension.height)/2;
        break;

      case CENTER_TOP:
        point.x = (relDimension.width - compDimension.width)/2;
        point.y = 0;
        break;

      case CENTER_BOTTOM:
        point.x = (relDimension.width - compDimension.width)/2;
        point.y = relDimension.height - compDimension.height;
        break;

      case LEFT_TOP  :
        point.x = 0;
        point.y = 0;
        break;

      case LEFT_CENTER  :
        point.x = 0;
        point.y = (relDimension.height - compDimension.height)/2;
        break;

      case LEFT_BOTTOM  :
        point.x = 0;
        point.y = relDimension.height - compDimension.height;
        break;

      case RIGHT_TOP  :
        point.x = relDimension.width - compDimension.width;
        point.y = 0;
        break;

      case RIGHT_CENTER  :
        point.x = relDimension.width - compDimension.width;
        point.y = (relDimension.height - compDimension.height)/2;
        break;

      case RIGHT_BOTTOM  :
        point.x = relDimension.width - compDimension.width;
        point.y = relDimension.height - compDimension.height;
        break;

      default:
        VBException.stopHere("Unimplemented position "+position, false);
      }

      // Without relComp, the result is in screen coordinates shifted by screenLeftUpper. With
      // relComp, it is shifted by relComp's location, which for a child component is in its
      // parent's coordinates.
      if(relComp==null)
      {
        point.x += screenLeftUpper.x;
        point.y += screenLeftUpper.y;
      }
      else
      {
        point.x += relComp.getLocation().x;
        point.y += relComp.getLocation().y;
      }
    } // if(comp!=null)
  } // public static void relativeLocation(Object object,Component relComp,Position position, Point point)
  
  // ****************************************************************************************************************
  
  /**
   * converts 8, 16, 32 or 64 bit bit value to string
   * @param value64 8, 16, 32 or 64 bit value
   * @param separator bit separator 
   * @return bit value as string
   */
  public static String toBitString(long value64,String separator)
  {
    String s = "";
    
    // The most significant bit comes first, giving 64 digits and 7 separators. For example, 5
    // gives seven groups of 00000000 and then 00000101, joined by ":".
    for(int i = 64-1; 0 <= i;i--)
    {
      if((value64 & (1l<<i)) == 0) {
        s+="0";
      }
      else 
      {
        s+="1";
      }

      // The test i>0 && i%8==0 puts a separator after bit 8, 16, ... 56, so separators fall only
      // between bytes and never at the end.
      if(0<i && 0 == i%8)
      {
        s+=separator;
      }
    }

    return s;
  }
  
  /**
   * converts 64 bit bit value to string
   * @param value64 64 bit bit value
   * @return bit value as string
   */
  public static String toBitString(long value64)
  {
    return toBitString(value64,":");
  }
  
  /**
   * converts 64 bit bit value to string
   * @param value64 64 bit bit value
   * @return bit value as string
   */
  public static String toBitString(double value64)
  {
    // This uses the raw IEEE 754 bits, NaN payloads included. 1.0 is 0x3FF0000000000000, so its
    // string starts 00111111:11110000.
    return toBitString(Double.doubleToRawLongBits(value64),":");
  }
  
  /**
   * converts 32 bit bit value to string
   * @param value32 32 bit value
   * @param separator bit separator 
   * @return bit value as string
   */
  public static String toBitString(int value32,String separator)
  {
    String s = "";
    
    for(int i = 32-1; 0 <= i;i--)
    {
      // The int is widened to long, but only bits 31..0 are tested. A negative int therefore
      // prints its own 32-bit pattern, with 3 separators.
      if((value32 & (1l<<i)) == 0) {
        s+="0";
      }
      else 
      {
        s+="1";
      }

      if(0<i && 0 == i%8)
      {
        s+=separator;
      }
    }

    return s;
  }
  
  /**
   * converts 8 bit bit value to string
   * @param value8 8 bit value
   * @return bit value as string
   */
  public static String toBitString(byte value8)
  {
    String s = "";
    
    for(int i = 8-1; 0 <= i;i--)
    {
      // Only bits 7..0 are tested, so a negative byte prints its two's complement pattern: -1
      // gives 11111111 and -128 gives 10000000.
      if((value8 & (1l<<i)) == 0) {
        s+="0";
      }
      else 
      {
        s+="1";
      }
    }

    return s;
  }
  
  /**
   * converts 8 bit bit value to string
   * @param value8
   * @param offs
   * @param len8
   * @return bit value as string
   */
  public static String toBitString(byte[] value8,int offs,int len8)
  {
    String s = "";
    
    // offs through offs+len8-1 must lie inside the array, or an ArrayIndexOutOfBoundsException is
    // thrown.
    for(int i=offs,len=i+len8;i<len;i++) {
      s+=TSystem.toBitString(value8[i]);
      if (i<len-1) {
        s+=",";
      }
    }

    return s;
  }
  
  /**
   * converts 8 bit bit value to string
   * @param value8
   * @return bit value as string
   */
  public static String toBitString(byte[] value8)
  {
    String s = "";
    
    // This covers the whole array; a null array throws NullPointerException.
    return TSystem.toBitString(value8,0,value8.length);
  }
  
  // ****************************************************************************************************************
  
  /**
   * sets the look and feel accoring to the string
   */
  public static void setLookAndFeel()
  {
    // Set the look and feel.
    String guiFrameworks = "None";
    try {
      guiFrameworks = "com.sun.java.swing.plaf.motif.MotifLookAndFeel";
      // Any failure to load Motif is passed to VBException.stopHere with the class name and the
      // exception message.
      UIManager.setLookAndFeel(guiFrameworks);
    } catch (ClassNotFoundException e) {
      e.printStackTrace();
      VBException.stopHere("CAN'T setLookAndFeel \'"+guiFrameworks+"\':\n"+e.getMessage(),true);
    } catch (InstantiationException e) {
      e.printStackTrace();
      VBException.stopHere("CAN'T setLookAndFeel \'"+guiFrameworks+"\':\n"+e.getMessage(),true);
    } catch (IllegalAccessException e) {
      e.printStackTrace();
      VBException.stopHere("CAN'T setLookAndFeel \'"+guiFrameworks+"\':\n"+e.getMessage(),true);
    } catch (UnsupportedLookAndFeelException e) {
      e.printStackTrace();
      VBException.stopHere("CAN'T setLookAndFeel \'"+guiFrameworks+"\':\n"+e.getMessage(),true);
    }
  }

  /**
   * update buffer of double values
   * @param value sourc buffer 
   * @param len length to be increased up to
   * @return increased buffer 
   */
  public static double[] updateBuffer(double[] value,int len)
  {
    // The buffer only grows, never shrinks. The old values are kept and the new tail is 0.0.
    // Callers must use the return value, since a larger array is a new object and a large enough
    // one is returned as is.
    if(value==null || value.length<len) {
      double[] v = new double[len];

      if(value!=null) {
        System.arraycopy(value,0, v,0,value.length);

        value=null;
      }

      value=v;
    }

    return value;
  }

  /**
   * update buffer of double values exactly increased up to specified len
   * @param value sourc buffer 
   * @param len length to be increased up to
   * @return increased/decreased buffer
   */
  public static double[] updateBufferExact(double[] value,int len)
  {
    // The array is resized to exactly len, which truncates or zero-pads it: length 5 with len 3
    // keeps 3 values, and with len 8 it adds 3 zeros. A non-null empty array is returned as it is,
    // whatever len asks for.
    if(
        (value==null || value.length!=len) && (value==null || 0<value.length)
        ) {
      double[] v = new double[len];

      if(value!=null) {
        System.arraycopy(value,0, v,0,Math.min(value.length,len));
      }

      value=v;
      v=null;
    }

    return value;
  }

  /**
   * update buffer of TComplex objects
   * @param value sourc buffer 
   * @param len length to be increased up to
   * @return increased buffer 
   */
  public static TComplex[] updateBuffer(TComplex[] value,int len)
  {
    if(value==null || value.length<len) {
      TComplex[] v = new TComplex[len];

      int offs = 0;
      if(value!=null) {
        // offs is set to the old length, so the loop below starts after the copied part.
        System.arraycopy(value,0, v,0,offs=value.length);

        value=null;
      }

      // Only the new tail gets fresh objects. The copied slots refer to the same TComplex
      // instances as the old array.
      for(int i=offs;i<v.length;i++) {
        v[i]=new TComplex();
      }

      value=v;
    }

    return value;
  }


  // ****************************************************************************************************************
  
  /**
   * in out struct
   */
  public static class TExecInOut {
    /**
     * input lines
     */
    public final String[] inLines   = null;
    
    /**
     * output lines
     */
    public final Vector<String> outLines = new Vector<String>();
    
    /**
     * error lines
     */
    public final Vector<String> errLines = new Vector<String>();
    
    /**
     * exit code
     */
    public int exitCode = 1957;
    
    /**
     * @return text
     */
    public String toString()
    {
      String str=""; 
      str += getClass().getSimpleName()+":\n";
      str += "\tinLines = ";
      // inLines is final and null, so this branch is always taken.
      if(inLines==null) {
        str += inLines;
      }
      else {
        str += inLines.length+" lines:\n[";
        for(int i=0;i<inLines.length;i++) {
          str+="\n'"+inLines[i]+"'";
        }
        str+="\n]";
      }
      str += "\n\n\toutLines = "+outLines.size()+" lines:\n[";
      for(int i=0;i<outLines.size();i++) {
        str+="\n'"+outLines.get(i)+"'";
      }
      str+="\n]";
      str += "\n\n\terrLines = "+errLines.size()+" lines:\n[";
      for(int i=0;i<errLines.size();i++) {
        str+="\n'"+errLines.get(i)+"'";
      }
      str+="\n]";
      str += "\n\n\texitCode = "+exitCode;
      str+="\n";
      return str;
    } // public String toString()
  } // public static class TExecInOut 
  
  // ****************************************************************************************************************
  
  public static TExecInOut unix(String command,boolean beInteractive,TExecInOut tExecInOut)
  {
    // Interactive mode only prints a notice and returns null, leaving tExecInOut untouched.
    if(beInteractive)
    {
      println(TSystem.class.getSimpleName()+".unix(..., interactive = "+beInteractive+", ...): unimplemented yet :-(");
      return null;
    }

    if(tExecInOut==null) {
      tExecInOut = new TExecInOut();
    }
  
    // The line lists are cleared but exitCode is not. If exitValue below throws, a reused struct
    // keeps the previous run's code and a fresh one keeps 1957.
    tExecInOut.outLines.clear();
    tExecInOut.errLines.clear();

    Process execProcess = null;

    // If the command cannot be started, this returns null and the next line throws
    // NullPointerException.
    execProcess = executeCommandLine(command);  

    BufferedReader reader = new BufferedReader(new InputStreamReader(execProcess.getInputStream()));
    BufferedReader errorReader = new BufferedReader(new InputStreamReader(execProcess.getErrorStream()));

    if(isDebugMode) {
      System.out.println("Here is the standard output of the command \'" + command + "\':\n");
    }

    String s = "";
    try {
      // stdout is read to its end before stderr is touched. Every line is also echoed to
      // System.out, outside debug mode as well.
      while ((s = reader.readLine()) != null)
      { 
        tExecInOut.outLines.add(s);

        System.out.println(s);
      }

      reader.close();

    } catch (IOException e) {
      e.printStackTrace();
    }

    if(isDebugMode) {
      System.out.println("Here is the standard error of the command \'" + command + "\' (if any):\n");
    }
    
    try {
      while ((s = errorReader.readLine()) != null)
      { 
        tExecInOut.errLines.add(s);

        System.out.println(s);
      }

      errorReader.close();

    } catch (IOException e) {
      e.printStackTrace();
    }
    
    try {
      // Both streams have ended; the exit code is read once the child has ended.
      tExecInOut.exitCode = execProcess.waitFor();
    } catch(InterruptedException e) {};
    
    return tExecInOut;
  } // public static TExecInOut unix(String command,boolean beInteractive,TExecInOut tExecInOut)
  
  /**
   * @param PPath
   * @param echo
   * @param beInteractive
   * @param cmdLineToDo command line to be executed
   * @return errorcode
   */
  public static int executeCommandLine(String PPath,boolean echo,boolean beInteractive, String cmdLineToDo,TExecInOut tExecInOut)
  {
    // The return value is the child's exit code. It is 0 when starting or reading fails with an
    // IOException, and the failure then shows only in the echo and, if interactive, through
    // stopHere.
    int rCode = 0;
    String errMsg = "";
    
    if(echo) {
      System.out.println("\n\t>>>>>>> EXECUTING \'"+cmdLineToDo.toString()+"\'... <<<<<<<");
    }
    Runtime rt = Runtime.getRuntime();
    try {
      Process process = rt.exec(cmdLineToDo, null, PPath==null?null:new File(PPath));
      // stderr is drained alongside, so the child cannot block on a full pipe.
      new Thread(() -> discard(process.getErrorStream())).start();

      InputStream r = process.getInputStream();
      // Each byte becomes one char, so a multi-byte UTF-8 character turns into several chars.
      int c=r.read();
      String Out="";
      while(c!=-1) {
        Out+=(char)c;
        c=r.read();
      }
      r.close();
      boolean exec=true;
      // The exit code is taken once the output has been read.
      while(exec) {
        try {
          rCode = process.waitFor();
          exec=false;
        } catch(InterruptedException e) {}
      }
      if(echo) {
        System.out.println(Out);
      }
      if(tExecInOut!=null) {
        tExecInOut.outLines.clear();
        // Only text followed by \n becomes a line, so a last line without \n is dropped: "a\nb"
        // gives just "a".
        int i=Out.indexOf("\n");
        while(i>=0) {
          tExecInOut.outLines.add(Out.substring(0,i));
          Out = Out.substring(i+1);
          i=Out.indexOf("\n");
        }
      }
    } catch (IOException e) {
      errMsg="IOException";
      if(beInteractive) {
        VBException.stopHere("IOException",e,true);
      }
    } 

    if(echo) {
      System.out.println("\t<<<<<<< "+(errMsg.length()>0?"FAILED ("+errMsg+"):":"DONE")+" \'"+cmdLineToDo.toString()+"\'.  retVal="+rCode+" >>>>>>>\n");
    }

    return rCode;
  } // public static int executeCommandLine(String PPath,boolean echo,boolean beInteractive, String cmdLineToDo,TExecInOut tExecInOut)

  public static void sleep(double s)
  {
    try {
      Thread.currentThread();
      // s is in seconds; 0.7 gives 700 ms and fractions below 1 ms are cut off. A negative s makes
      // Thread.sleep throw IllegalArgumentException, which is not caught here.
      Thread.sleep((long) (s*1000L));
    } catch (InterruptedException ie) {
      ie.printStackTrace();
    }
  } // public static void sleep(double s)
  
  // ****************************************************************************************************************
 

  /**
   * command line as a string
   * @param cmdLine command line as a string
   * @return started process, null if it could not be started
   */
  public static Process executeCommandLine(String cmdLine) 
  {
    Process p  = null;
    
    try {
      Runtime rt = Runtime.getRuntime();
      // Runtime.exec(String) splits on whitespace and uses no shell. Quotes, pipes, redirections
      // and ~ reach the program as literal text.
      p = rt.exec(cmdLine);
    }
    catch (IOException e)
    {
      // lastMessage is set only on failure and never cleared, so after a success it may still hold
      // an older message.
      lastMessage = e.getMessage();
      
      e.printStackTrace();
    }
    
    return p;
  }

  /**
   * last message
   */
  public static String lastMessage = null;
  
  public static final int[] symbolsMath = {176,177,178,178,8711};
  public static final int[] symbolsGreekSmall = {0x3B1,0x3B5,0x3C6,0x3B6}; 
  public static final int[] symbolsGreekCapital = {0x391,0x394}; 
  
  public static final String printSymbols(int... symbolsIntegers)
  {
    String println="";
    
    // With no arguments, three blocks of 80 code points are printed, starting at 176, 913 and 945.
    if(symbolsIntegers==null || symbolsIntegers.length<1) {
      // math symbols, capital and small greek symbols
      println = printSymbols(176,80)+printSymbols(913,80)+printSymbols(945,80);
      return println;
    }
    
    int symOffset   = 0x391; // capital greece symbols
    int symCount    = 0xA0;   
    int rowSymCount = 16; 
    
    // The cases fall through on purpose: two or more values set both count and start, while one
    // value sets only the start and keeps the count of 0xA0 (160).
    switch(symbolsIntegers.length) {
    default:
    case 2:
      symCount = symbolsIntegers[1];
    case 1:
      symOffset = symbolsIntegers[0];
    case 0:
      break;
    }

    println = "\n"+repeatString("***",7)+String.format(" printSymbols(0x%04X, %d) ",symOffset,symCount)+repeatString("***",7)+"\n";                 

    // count is fixed at the first row's width, min(16, symCount), so every step is 16 wide when
    // symCount is at least 16. 80 symbols give five rows.
    for(int i=0,lineCount=0,count = (i+rowSymCount<symCount?rowSymCount:symCount-i);i<symCount;i+=count)
    {
      if(i%rowSymCount==0)
      {
        if(lineCount>0) {
          println+="\n";
        }
        println += String.format("%2d)  ",++lineCount);
      }
      for(int j=0;j<count;j++) 
      {
        // Each row prints the hex codes first, then a second line with the glyphs in the same
        // columns.
        println+=String.format("   0x%04X", j+i+symOffset);
      }      

      println+="\n     ";
      for(int j=0;j<count;j++)
      {
        println+=String.format("    ' %c '",j+i+symOffset);
      }
    }
    println+="\n";

    println += repeatString("***",21)+"\n";
    
    return println; 
  } // public static void printSymbols()

  public static void say(String s) {
    
    if (TSystem.isMac())
    {
      // Spaces become underscores so the text stays one argument after exec splits on whitespace.
      // immediate=true returns as soon as the process has started, without waiting for the speech.
      String cmd = String.format("say %s",s.replaceAll(" ","_"));
      doCMD(cmd,null,true);
    }
    else
    {
      String cmd = String.format("espeak -a 113 -p 0 -s 60 %s",s.replaceAll(" ","_"));
      doCMD(cmd,null,true);
    }
  } // public say(String s) 
  
  /**
   * runs the 'tty' command and prints whether it succeeded
   * @return always true
   */
  public static boolean isTTY()
  {
    boolean ret = true;
    
      
    TUnixCommand command = new TUnixCommand("tty");
    
    command.execute(true);
    
    switch(command.errorCode) {
    case 0:
      println("errCode = "+0);
      break;
    default:
      println("errCode != 0");
      break;
    }
    
    return ret;
  }
  
  /**
   * command line as a string
   * @param cmdLine command line as a string
   * @param out collected output lines
   * @param timeout
   * @param unit
   */
  public static ArrayList<String> executeCommandLine(String cmdLine, ArrayList<String> out, long timeout,TUnit unit) 
  {
    // A given list is cleared and refilled, so callers can reuse one list; null gets a new list.
    if (out != null)
    {
      out.clear();
    }
    else
    {
      out = new ArrayList<String>();
    }
    
    Process p  = executeCommandLine(cmdLine);
    
    // -13 stays when the process could not start or did not end within the timeout, and unit then
    // receives it.
    int retVal = -13;
    
    if(p==null) {  // command not found
      out.add(lastMessage); 
      out.add("(command not found?)"); 
    }
    else {
      // Object.wait needs the monitor of p, hence this block. Nothing calls notify, so wait only
      // pauses for up to timeout ms.
      synchronized (p) {
        try {
          BufferedReader stdErr = null;
          
          if(timeout>0)
          {
            p.wait(timeout);
            // If the child is still running after the timeout, exitValue throws
            // IllegalThreadStateException. The catch below then adds a message and the process is
            // not destroyed.
            retVal = p.exitValue();
          }
          else
          { 
            retVal = p.waitFor();
          }

          // stderr is collected only for a non-zero exit, and those lines come before the stdout
          // lines in out.
          if(retVal != 0)
          {
            String ss = null;
            stdErr = new BufferedReader(new InputStreamReader(p.getErrorStream()));
            while ((ss = stdErr.readLine()) != null) 
            {
            // write to error void 
            out.add(ss);
            }
          }

          BufferedReader stdIn = new BufferedReader(new InputStreamReader(p.getInputStream()));

          String s = null;
          while ((s = stdIn.readLine()) != null) 
          {
            // write to output
            out.add(s);
          }

          // destroy is reached only after both streams were read.
          p.destroy();
          p = null;
          stdIn = null;    
        } catch(IllegalThreadStateException e) {
          out.add("Command \'"+cmdLine+"\' exited after timeout "+timeout+" ms.");
        } catch (InterruptedException e) {
          e.printStackTrace();
        } catch (IOException e) {
          e.printStackTrace();
        } finally {
          if (out != null && out.size()>0) {
          }
        }
      } // synchronized (p)
    }
    
    if(unit!=null) {
      unit.setValue(retVal);
    }
    return out;
  }  // public static ArrayList<String> executeCommandLine(String cmdLine, ArrayList<String> out, long timeout,TUnit unit)
  
  /**
   * read output until the last character is read 
   * @param inStream
   * @return output string
   */
  public static String readStream(InputStream inStream)
  {
    String outString = "";
    
    int r = -1;
    try {
      // Each byte becomes one char. An IOException ends the read quietly and keeps what was read
      // so far.
      r=inStream.read();
      while(r>=0)  {
        outString+=(char)r;
        r=inStream.read();
      } 
    }
    catch(IOException e){};
 
    return outString;
  }
  
  /** Reads a stream to its end, keeping nothing. */
  private static void discard(InputStream inStream)
  {
    try {
      inStream.transferTo(OutputStream.nullOutputStream());
    }
    catch(IOException e){};
  }

  /**
   * "find [PPath] -[i]name '[name]'"
   * @param PPath searching path 
   * @param fileName the name pattern, e.g '*.[hp]'
   * @param caseSensitive case sensitive
   * @return found items
   */
  public static ArrayList<String> findFiles(String PPath,String fileName,boolean caseSensitive)
  { 
    ArrayList<String> items = new ArrayList<String>();
    
    // No shell runs the command, so the pattern is passed without quotes.
    String cmd = "find "+PPath+" -"+(caseSensitive?"":"i")+"name "+fileName;
    System.out.println(cmd);
    
    Process p = executeCommandLine(cmd);
    
    // find's output is collected while it runs, so find cannot block on a full pipe.
    final Process child = p;
    final String[] errText = {""};
    Thread errThread = new Thread(() -> errText[0] = readStream(child.getErrorStream()));
    errThread.start();
    String outStreamString = readStream(p.getInputStream());
    
    // This polls without sleeping until find exits, then waits a further 3 s.
    while(true) {
      try {
        p.exitValue();
        System.out.println("prc finished.");
        break;
      } catch(IllegalThreadStateException e) {
      }
    }
    
    double sleepTime = 3.0;
    System.out.println("sleeping "+sleepTime);
    sleep(sleepTime);
    try {
      System.out.println("exitValue = "+p.exitValue()+"; available = "+p.getInputStream().available());
    } catch (IOException e) {
      e.printStackTrace();
    }
    try {
      errThread.join();
    } catch (InterruptedException e) {
      e.printStackTrace();
    }
    String outStreamStringErr = errText[0];
    System.out.println("ERR: \'"+outStreamStringErr+"\'; exitValue = "+p.exitValue());
    
    outStreamStringErr=null;
    
    System.out.println("\'"+outStreamString+"\'");
    
    // Empty output still yields one item, because "".split("\n") returns a single empty string.
    String sNames [] = outStreamString.split("\n");
    for(int i=0;i<sNames.length;i++) 
    {
      items.add(sNames[i]);
    }
    
    sNames=null;
    outStreamString=null;
    
    p=null;
    
    return items;
  }
  
  /**
   * @return a string of CPU number on the system
   */
  public static String cpuUsageString()
  {
    int cpuNumber=Runtime.getRuntime().availableProcessors();
    
    // For example, 1 gives "1 CPU" and 8 gives "8 CPUs".
    return String.format("%d %s",cpuNumber,"CPU"+(cpuNumber>1?"s":""));
  }
  
  // ****************************************************************************************************************

  /**
   * copies a file from source to destination directory
   * @param source Source file
   * @param destDir destination dir
   * @return successful operation
   */
  public static boolean copyFile(File source,File destDir)
  {
    boolean ret = false;
    
    // The copy is made only for an existing source and an existing destination directory;
    // otherwise the result is false and nothing is written.
    if(source.exists() && destDir.exists() && destDir.isDirectory())
    {
      try {
        InputStream is = new FileInputStream(source);
        // The target keeps the source's name and replaces any file of that name in destDir.
        OutputStream os = new FileOutputStream(joinPath(destDir.getAbsolutePath(),source.getName()));
        byte[] buf = new byte[1024];

        int len = is.read(buf);
        while(len > 0)
        {
          os.write(buf,0,len);
          len = is.read(buf);
        }

        os.close();
        is.close();

        ret = true;

        buf=null;
        os=null;
        is=null;
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    
    return ret;
  }
  
  // ****************************************************************************************************************
  
  /**
   * @return true, if Windows
   */
  public static boolean isWindows()
  {
    // These tests are substring matches on the lower-cased os.name. eSystem relies on checking
    // isMac before the others.
    return (System.getProperty("os.name").toLowerCase().indexOf("win") >= 0);
  }

  /**
   * @return true if Mac
   */
  public static boolean isMac()
  {
    return (System.getProperty("os.name").toLowerCase().indexOf("mac") >= 0);
  }

  /**
   * @return true if Unix or Linux
   */
  public static boolean isUnix()
  {
    // "nix" matches names containing unix and "nux" matches linux. "Mac OS X" matches neither.
    return (System.getProperty("os.name").toLowerCase().indexOf("nix") >= 0) || (System.getProperty("os.name").toLowerCase().indexOf("nux") >= 0);
  }

  /**
   * @return true if Solaris
   */
  public static boolean isSolaris()
  {
    return (System.getProperty("os.name").toLowerCase().indexOf("sunos") >= 0);
  }
  
  /**
   * finds lines hosting a key word in a list of lines
   * @param lines lines
   * @param key key word
   * @return found lines
   */
  public static Vector<String> findLinesContain(Vector<String> lines,String key)
  {
    Vector<String> foundLines = new Vector<String>();
    
    for(String line:lines) 
    {
      // The match is case-sensitive and finds the key anywhere in the line.
      if(line.contains(key))
      {
        foundLines.add(line);
      }
    }
    
    return foundLines;
  }

  /**
   * finds lines hosting a key word in a list of lines
   * @param lines 
   * @param key key word
   * @param foundIndices line index
   * @return found lines
   */
  public static Vector<Integer> findIndicesContain(Vector<String> lines,String key,Vector<Integer> foundIndices)
  {
    if(foundIndices==null) {
      foundIndices = new Vector<Integer>();
    }
    
    // The caller's vector is emptied first, so it holds only this call's indices.
    foundIndices.clear();
    
    for(int i=0;i<lines.size();i++) 
    {
      if(lines.get(i).contains(key))
      {
        foundIndices.add(i);
      }
    }
    
    return foundIndices;
  }
  
  /**
   * Creates the named Fil if and only if a file with this name does not yet exist
   * @param baseDir path
   * @param fileName fileName
   * @return file
   */
  public static File createNewFile(String baseDir,String fileName,boolean mustExist,int checkLevels)
  {
    String totalPth = joinPath(baseDir,fileName);
    File file = new File(totalPth);
    
    boolean nextLevel=false;
    for(int i=0;i<13 && !nextLevel;i++) {
      try {
        nextLevel=file.createNewFile();
      } catch (IOException e) {
      }
      
      if(!nextLevel) {
        new File(splitPath(totalPth)[0]).mkdirs();
      }
      file = new File(totalPth);
    }
    
    VBException.stopHere("Unimplemented yet.",true);
    return file;
  } // public static File createNewFile(String baseDir,String fileName,boolean mustExist,int checkLevels)
  
  
  /**
   * 
   * @param absPath path and file name appended
   * @return path and file name separately just as return value
   */
  public static String[] splitPath(String absPath)
  {
    // A relative path is resolved against user.dir: "docs/a.txt" with /w gives ["/w/docs",
    // "a.txt"]. The trailing separator is removed from the directory part.
    String fileComp [] = new String[2];
    
    File dirtyFil = new File(absPath);
    fileComp[1]=dirtyFil.getName();
    fileComp[0]=dirtyFil.getAbsolutePath().substring(0, dirtyFil.getAbsolutePath().length()-fileComp[1].length());
    if(fileComp[0].endsWith(File.separator)) {
      fileComp[0]=fileComp[0].substring(0,fileComp[0].length()-File.separator.length());
    }

    dirtyFil=null;
    
    return fileComp;
  } // public static String[] splitPath(String absPath)
  
  /**
   * writes a vector of strings into a given file
   * @param strItems all text lines collected in a vector
   * @param liveDataFileName path and file name
   * @param askForOverwrite
   * @param dialogText
   * @return text file
   */
  public static File writeTextFile(Vector<String> strItems,String liveDataFileName,boolean askForOverwrite,String dialogText) 
  {
    File datFil = null;
    {
      // A null name opens a file dialog, and cancelling it returns null. An existing file is
      // overwritten unless askForOverwrite is set and the user cancels.
      if (liveDataFileName == null) {
        datFil = TDialog.selectFileDialog("Select file", "./", null, false, 1);
        if (datFil == null) return null;
      }
      else {
        datFil = new File(liveDataFileName);
      }

      if (datFil.exists() && askForOverwrite) {
        if (TDialog.showMessage("\n File \'"+datFil.getAbsolutePath()+"\' exists. \n\tOverwrite? \n") == TDialog.ANSWER.CANCEL) {
          return null;
        }
      }
      try {
        BufferedWriter out = new BufferedWriter(new FileWriter(datFil));
        if (dialogText != null) {
          // The optional header becomes the first line, prefixed with "# ". Every item then ends
          // with \n, including the last.
          out.write("# " + dialogText+"\n");
        }
        for(String str:strItems) {
          out.write(str+"\n");
        }
        out.close();
      } catch (IOException e) {
        // On an IOException the result is null, and a partly written file may remain.
        e.printStackTrace();
        datFil = null;
      }      
    }

    return datFil;
  }

  /**
   * writes a vector of strings into a given file
   * @param parameter the parameter block
   * @param liveDataFileName path and file name
   * @param askForOverwrite
   * @param dialogText
   * @return text file
   */
  public static File writeTextFile(TParameterBlock parameter,String liveDataFileName,boolean askForOverwrite,String dialogText) 
  {
    File datFil = null;
    if(parameter!=null) 
    {
      Vector<String> strItems = new Vector<String>();

      // Each unit becomes one line in its short value form. A null block writes no file and
      // returns null.
      for(TUnit unit:parameter) {
        strItems.add(unit.toStringShortValue());
      }
      
      datFil = writeTextFile(strItems,liveDataFileName,askForOverwrite,dialogText);
    }
    return datFil;
  }

  // ****************************************************************************************************************

  
  /**
   * returns local computer name
   * @return local computer name
   */
  public static String getIP()
  {
    String localhost = null;
    
    localhost = null;
      
    try {
      localhost = InetAddress.getLocalHost().toString();
      String rm="local/";
      int i=localhost.indexOf(rm);
      if (i>=0) localhost=localhost.substring(i+rm.length());
    } catch (UnknownHostException e) {
    }
    
    return localhost;
  } // public static String getIP()
  
  /**
   * selectFile
   * @param title dialog title
   * @param fileSelectionMode file selection mode
   * @param currentDirectory start directory
   * @param fileFilter file filter
   * @param open true for an open dialog, false for a save dialog
   * @param component parent component
   * @return File file
   */
  public static File selectFile(String title,int fileSelectionMode,File currentDirectory,FileFilter fileFilter,boolean open,Component component)
  {
    File selectedFile=null;

    // Without a start directory, the dialog opens in user.home.
    JFileChooser chooser = new JFileChooser(currentDirectory==null?new File(System.getProperty("user.home")):currentDirectory,FileSystemView.getFileSystemView());

    chooser.setDialogTitle(title==null?TSystem.class.getSimpleName()+".selectFile(...)":title);

    chooser.setFileSelectionMode(fileSelectionMode);
    chooser.setFileFilter(fileFilter);

    chooser.setVisible(true);

    // The calling thread is blocked 0.7 s before the dialog opens.
    TSystem.sleep(0.7);

    if (open) {
      // Cancelling either dialog leaves the result null.
      if(chooser.showOpenDialog(component) == JFileChooser.APPROVE_OPTION)
      {
        selectedFile = chooser.getSelectedFile();
      }
    }
    else {
      if(chooser.showSaveDialog(component) == JFileChooser.APPROVE_OPTION)
      {
        selectedFile = chooser.getSelectedFile();
      }
    }


    return selectedFile;
  } // public File selectFile(String title,int fileSelectionMode,File currentDirectory,FileFilter fileFilter,boolean open,Component component)

  public static void println(String text)
  {
    System.out.println(text==null?"null":text);
  }
  public static String println(String format, Object...other)
  {
    String ret =String.format(format, other);
    System.out.println(ret);

    // The text is printed without the extra \n, but returned with it, so results can be
    // concatenated into a log.
    return ret+"\n";
  }
  public static String println(String elementName, byte [] data)
  {
    String printText = elementName==null?"":elementName;
    if(data!=null)  {
      printText=printText+"[";

      if(data.length>0) {
        for(int i=0;i<data.length;i++) {
          printText=printText.concat(String.format("%d\'%c\', ",data[i],(char)data[i]));
        }
        // This drops the final ", ". Null data prints only the name, without brackets.
        printText=printText.substring(0,printText.length()-2);
      }
      printText=printText+"]";
    }
    System.out.println(printText);

    return printText+"\n";
  }

  public static void printlnClass(Object object,String message)
  {
    TSystem.println(""+className(object)+"."+message);
  }

  
  public static <T> String className(Object object)
  {
    // For a Class, toString gives "class a.b.Outer$Inner", which becomes "Outer$Inner". An
    // interface prints as "interface ..." and is kept whole. A null object gives "null".
    String className = object==null?"null":object.getClass().getSimpleName();
    
    if(object instanceof Class<?>) {
      className=object.toString();
      
      String pref="class ";
      if(className.toLowerCase().startsWith(pref)) {
        className=className.substring(pref.length());
        
        int pos=className.lastIndexOf(".");
        if(0<=pos && pos<className.length()) {
          className = className.substring(pos+1);
        }
      }
    }
    
    return className;
  }
  
  /**
   * executes a array of string commands 
   * @param commands
   * @return return value of System call
   */
  public static int doCMD(Object...commands)
  {
    int ret  = 0;
    Process doCMD = null;

    BufferedReader buffReader = null;
    BufferedReader buffReaderErr = null;
    // Strings are echoed, while TUnixCommand entries collect stdout, stderr and errorCode without
    // echo. Other objects and nulls are skipped.
    for (int iCmd=0; commands!=null && iCmd<commands.length; iCmd++) 
    {
      String command=null;
      TUnixCommand unixCommand=null;
      boolean echo = true;
      if(commands[iCmd] instanceof String) {
        command=(String)commands[iCmd];
      }
      else
      if(commands[iCmd] instanceof TUnixCommand) {
        unixCommand=(TUnixCommand)commands[iCmd];
        command=unixCommand.command;
        unixCommand.stdOUT="";
        unixCommand.stdERR="";
        echo=false;
      }
      
      if(command==null) {
        continue;
      }

      try {
        doCMD=executeCommandLine(command);
      } catch (Exception e) {
        e.printStackTrace();
      }
      if(doCMD!=null) 
      {
        // The child's output is collected while it runs, so it cannot block on a full pipe.
        final Process child = doCMD;
        final ByteArrayOutputStream errBytes = new ByteArrayOutputStream();
        Thread errThread = new Thread(() -> { try { child.getErrorStream().transferTo(errBytes); } catch (IOException e) {} });
        errThread.start();
        ByteArrayOutputStream outBytes = new ByteArrayOutputStream();
        try {
          doCMD.getInputStream().transferTo(outBytes);
        } catch (IOException e) {
          e.printStackTrace();
        }
        int childExitState=13;
        // Wait for the child to exit
        try {
          childExitState = doCMD.waitFor();
          errThread.join();
          // Exit codes are OR-ed together, so 1 and 2 give 3. The result is 0 only if every
          // command that was waited for returned 0.
          ret|=childExitState;
        } catch (InterruptedException ex) {
          ex.printStackTrace();
          // An interrupted wait skips reading this command's output. Its exit code is neither
          // OR-ed in nor stored in errorCode.
          continue;
        } 

        if(unixCommand!=null) {
          unixCommand.errorCode=childExitState;
        }

        // see what we get as stdout of the child process.
        buffReader = new BufferedReader( new InputStreamReader( new ByteArrayInputStream(outBytes.toByteArray()) ) );
        buffReaderErr = new BufferedReader( new InputStreamReader( new ByteArrayInputStream(errBytes.toByteArray()) ) );

        String line = null ;

        if(echo) {
          System.out.println("Here is the standard output of the command \'" + command + "\':\n");
        }
        String outMsg="";
        try {
          while(( line = buffReader.readLine()) != null )
          { 
            if(unixCommand==null) {
              if(echo) {
                System.out.println(line);
              }
            }
            else {
              // Collected lines are joined with \n and have no trailing newline.
              unixCommand.stdOUT=unixCommand.stdOUT+String.format("%s%s",unixCommand.stdOUT.length()>0?"\n":"",line);
            }
          }
        }
        catch (IOException e)
        {
          e.printStackTrace();
        }

        if(echo) {
          System.out.println("Here is the standard error of the command \'" + command + "\' (if any):\n");
        }
        try {
          while(( line = buffReaderErr.readLine()) != null )
          { 
            if(unixCommand==null) {
              if(echo) {
                System.out.println(line);
              }
            }
            else {
              unixCommand.stdERR=unixCommand.stdERR+String.format("%s%s",unixCommand.stdERR.length()>0?"\n":"",line);
            }
          }
        }
        catch (IOException e)
        {
          e.printStackTrace();
        }

        if(buffReader!=null)  try {
          buffReader.close();
        } catch (IOException e) {
          e.printStackTrace();
        } buffReader=null;
        if(buffReaderErr!=null)  try {
          buffReaderErr.close();
        } catch (IOException e) {
          e.printStackTrace();
        } buffReaderErr=null;
        System.gc();
      }
    }
    return ret;
  }
  
  /**
   * executes a string commands 
   * @param command
   * @return return value of System call
   */
  public static int doCMD(String command)
  {
    int ret  = 13;
    Process doCMD = null;

    BufferedReader buffReader = null;
    BufferedReader buffReaderErr = null;

    try {
      doCMD=executeCommandLine(command);
    } catch (Exception e) {
      e.printStackTrace();
    }
    // stdout and then stderr are read to their end and always printed; only the headers depend on
    // debug mode. The result is 0 whatever the child's exit status.
    if(doCMD!=null) {
      // see what we get as stdout of the child process.
      buffReader = new BufferedReader( new InputStreamReader( doCMD.getInputStream() ) );
      buffReaderErr = new BufferedReader( new InputStreamReader( doCMD.getErrorStream() ) );
      String outMsg="";
      if(isDebugMode) {
        System.out.println("Here is the standard output of the command \'" + command + "\':\n");
      }
      String line = null ;
      try {
        while(( line = buffReader.readLine()) != null )
        {    
          System.out.println(line);
        }
      }      
      catch (IOException e)
      {
        e.printStackTrace();
      }

      if(isDebugMode) {
        System.out.println("Here is the standard error of the command \'" + command + "\' (if any):\n");
      }
      try {
        while(( line = buffReaderErr.readLine()) != null )
        {    
          System.out.println(line);
        }
      }      
      catch (IOException e)
      {
        e.printStackTrace();
      }
    }

    return 0;
  }  // public static int doCMD(String command)
    
  /**
   * executes a string command 
   * @param command
   * @param immediate
   * @return return value of System call
   */
  public static int doCMD(String command,File outfil,boolean immediate)
  {
    int ret  = 13;
    Process doCMD = null;

    boolean createProcessFinished = false;
    
    try {
      doCMD=executeCommandLine(command);
    } catch (Exception e) {
      e.printStackTrace();
    }
    if(doCMD!=null) {
      if(!immediate) {
        // The child's output is read while it runs, so a child that writes more than a pipe holds
        // can end.
        final Process child = doCMD;
        new Thread(() -> discard(child.getErrorStream())).start();
        discard(child.getInputStream());
      }
      while(!createProcessFinished) {
        // immediate returns 0 as soon as the process has started, without waiting.
        if(immediate) {
          ret=0;
          createProcessFinished=true;
        } 
        else {
          try {
            doCMD.waitFor();
            // This returns the child's exit status. 13 is returned when the process could not
            // start or the wait was interrupted.
            ret=doCMD.exitValue();
            createProcessFinished=true;
          } catch (IllegalThreadStateException e) {
            // An IllegalThreadStateException will be thrown if the subprocess represented by this Process object has not yet terminated.
            sleep(100);
          } catch (InterruptedException e) {
            e.printStackTrace();
            createProcessFinished=true;
            ret=13;
          }
        }
      }
    }
    
    return ret;
  }  // public static int doCMD(String command,File outfil,boolean immediate)
    

  /**
   * gets the process IDs of a command
   * @param myFunction function to get its process ID
   * @return PID process ID
   */
  public static TBuffer getPID(String myFunction)
  {
    // Only the first word is used, so "java -jar x.jar" looks up "java".
    if(myFunction.trim().indexOf(" ")>0)
    {
      myFunction = myFunction.trim().substring(0, myFunction.trim().indexOf(" "));
    }
    TBuffer pidB = new TBuffer("PID("+myFunction+")",TAnyType.DataType.INT, TUnit.Unit.NONE,0);  
    String pids = null;      
    try {
      // ps -C selects processes by command name, and waitFor lets ps finish before its output is
      // read.
      Process p = Runtime.getRuntime().exec(String.format("ps -C %s",myFunction));

      p.waitFor();

      TAnyEndianReader in = new TAnyEndianReader(p.getInputStream());

      pids = null;
      int pid = -1;

      String ppid;
      for(pids = in.readLine(); pids !=null; pids = in.readLine())
      {
        try {
          ppid=pids.trim();
          // The first token of each line is taken as the PID: "  1234 pts/0 00:00:01 java" gives
          // 1234.
          int endIndex = ppid.indexOf(" ");
          if(endIndex>=0) {
            ppid=ppid.substring(0,endIndex);
          }
          // The header line and any other non-numeric line fail to parse and are skipped by the
          // catch.
          pid=Integer.parseInt(ppid);

          pidB.append(pid);
        } catch(Exception e) {}
      }

      in.close();

      pids = null;
      
      p=null;
    } catch (IOException e) {
      e.printStackTrace();
    } catch (InterruptedException e) {
      e.printStackTrace();
    }

    return pidB;
  }  // public static TBuffer getPID(String myFunction)
  
  // ****************************************************************************************************************
  
  public static Cursor getRectangleCursor(int w,int h) 
  {
    Cursor cursor=null;
    
    BufferedImage bi = null;
    // The hotspot is the bottom-left pixel, (0, h-1).
    Point         pt = new Point(0,h-1);

    // w and h must be positive, or the BufferedImage constructor throws IllegalArgumentException.
    bi = new BufferedImage(w,h,BufferedImage.TYPE_4BYTE_ABGR);

    // The border pixels alternate between opaque white and opaque red ARGB on every pixel, giving
    // a dashed frame.
    int c1=0xffffffff;
    int c2=0xffff0000;
    for(int i=0;i<w;i++) {
      int sign=(i%2==0?c1:c2);
      bi.setRGB(i, 0, sign);
      bi.setRGB(i, h-1, sign);
    }
    for(int i=0;i<h;i++) {
      int sign=(i%2==0?c1:c2);
      bi.setRGB(0, i, sign);
      bi.setRGB(w-1, i, sign);
    }
    
    bi.getGraphics().drawRect(pt.x,pt.y-w-4,3,3);
    
    try {
      // If the toolkit cannot create the cursor, the result is null.
      cursor=Toolkit.getDefaultToolkit().createCustomCursor(bi,pt,"Rectangle");
    } catch(Exception e) {}
    
    return cursor;
  }
  
  // ****************************************************************************************************************
  
  public static TUnit getJarParameter(String parameterName)
  {
    TUnit parameter = null;

    // Without mainClassObject, nothing is read and the result is null.
    if(mainClassObject!=null) 
    {
      String URI_PREFIX = jarParameterFileName;

      // test old fashioned way
      URL URL = mainClassObject.getClass().getResource(URI_PREFIX);

      TSystem.println(URI_PREFIX+"=\'"+URL+"\'");

      if(URL==null) {
        URI_PREFIX = "jar:file:"+mainClassObject.getClass().getSimpleName()+".jar"+"!"+File.separator+jarParameterFileName;
        try {
          URL = new URL(URI_PREFIX);
        } catch (MalformedURLException e) {
          e.printStackTrace();
        }

        TSystem.println(URI_PREFIX+"=\'"+URL+"\'");

        if(URL!=null)
        try {
          String sURL="";

          BufferedReader readBuffer = new BufferedReader( new InputStreamReader(URL.openStream()) );

          while((sURL = readBuffer.readLine())!=null) {
            TSystem.println("read sURL = \'"+sURL+"\'");

            parameter=TUnit.parseUnit(sURL);

            // The first line whose parsed unit has the wanted name wins.
            if(parameter!=null && parameter.getName().equals(parameterName)) {
              break;
            }
            // The value is reset for each non-matching line, so a file without a match yields
            // null.
            parameter=null;
          }
          
          readBuffer.close();

        } catch (IOException e) {
          e.printStackTrace();
        }      
      }
      else try {
        BufferedReader readBuffer = new BufferedReader( new InputStreamReader(URL.openStream()) );

        String sURL="";

        while((sURL = readBuffer.readLine())!=null) {
          TSystem.println("read sURL = \'"+sURL+"\'");

          parameter=TUnit.parseUnit(sURL);

          if(parameter!=null && parameter.getName().equals(parameterName)) {
            break;
          }
          parameter=null;
        }

        readBuffer.close();

      } catch (IOException e) {
        e.printStackTrace();
      }      
    }

    TSystem.println("retVal = "+parameter);
    
    return parameter;
  } // public static TUnit getJarParameter(String parameterName)
  

  /**
   * @param user get home of user
   * @return user's home
   */
  public static String getHOME(String user)
  {
    String retVal=null;
    
    // get home of user
    if(user==null) {
      // A null user returns the home directory of the running user.
      retVal = System.getProperty("user.home");
    }
    else 
    {
      VBException.stopHere("\n\t"+className(TSystem.class)+".getHOME(String userName="+user+"): UNIMPLEMENTED YET.",true);
    }
    
    return retVal;
  } // public static String getHOME(String user)
  
  // ****************************************************************************************************************

  
  /**
   * asks the user whether to proceed, stops if cancelled and requested
   * @param stopIfCancel stop if the user cancels
   * @param message message to be asked for question
   * @return true, if the user cancelled
   */
  public static boolean askProceed(boolean stopIfCancel,String...message) 
  {
    String msg="";
    
    // The message parts are joined without separators.
    for(int i=0;i<message.length;i++) {
      msg+=message[i];
    }
    
    TDialog.ANSWER a = TDialog.showMessage(msg+"\n\n\tProceed ?");
    // The result is true on cancel and false on any other answer. With stopIfCancel, stopHere is
    // called before returning.
    if(a.equals(TDialog.ANSWER.CANCEL)) {  
      if(stopIfCancel)
      {
        VBException.stopHere("User stop."); 
      }
      return true;
    }
    return false;
  }

  
  /**
   * @param symbol symbol to build a string
   * @param count length of returned string
   * @return string 
   */
  public static String repeatString(String symbol,int count)
  {
    String ret="";
    
    // One copy is appended before the loop, so a count of 0 or below still gives one copy.
    // repeatString("***",7) gives 21 stars.
    ret+=symbol;
    for(int i=1;i<count;i++)
    {
      ret+=symbol;
    }
    
    return ret;
  }
  
  public static String alphaNumeric(String str,boolean toNum,String alphaNumericSet)
  {
    String ret="";
    
    // This keeps letters, digits and characters listed in alphaNumericSet. A character listed
    // twice in the set is copied twice.
    if(!toNum) {
      for(int i=0;i<str.length();i++)
      {
        char ch = str.charAt(i);
        if(Character.isLetterOrDigit(ch)) {
          ret+=ch;
        }
        else {
          if(alphaNumericSet!=null) {
        	  for(int j=0;j<alphaNumericSet.length();j++) {
        		  if(alphaNumericSet.charAt(j)==ch) {
        			  ret+=ch;
        		  }
        	  }
          }
        }
      }
    }
    else {
      // The toNum branch keeps only digits plus the set: ("a-1.5", true, ".") gives "1.5".
      for(int i=0;i<str.length();i++)
      {
        char ch = str.charAt(i);
        if(Character.isDigit(ch)) {
          ret+=ch;
        }
        else {
          if(alphaNumericSet!=null) {
            for(int j=0;j<alphaNumericSet.length();j++) {
              if(alphaNumericSet.charAt(j)==ch) {
                ret+=ch;
              }
            }
          }
        }
      } 
    }
    
    return ret;
  }
   /**
   * replaces each character of the pattern by the character at the same position of the replacement
   * @param str
   * @param patternStr
   * @param replacementStr
   * @return replaced string
   */
  
  public final static String replaceAll(String str, String patternStr, String replacementStr)
  {
    String ret=str;
    if(str!=null) {
      int strIdx=0;
      // Pattern characters are replaced one after another, cycling through the replacement.
      // ("ab","ab","ba") first gives "bb", then "aa", because later steps also rewrite earlier
      // results. replacementStr must not be empty when patternStr is non-empty, since i % 0 throws
      // ArithmeticException.
      for(int i=0;i<patternStr.length();i++) {
        String patChar=patternStr.substring(i,i+1);
        strIdx=i%replacementStr.length();
        String repChar=replacementStr.substring(strIdx,strIdx+1);
        // Each pattern character is replaced as plain text.
        ret=ret.replace(patChar,repChar);
      }
    }
    return ret; 
  }
  
  public static Object toStringPrintable(String string) 
  {
    // The listed code points become short ASCII strings and NUL becomes a space. The result is a
    // String, returned as Object, and a null string throws NullPointerException.
    return string.replaceAll(String.format("%c",0x3B5),"el").replaceAll(String.format("%c",0x3C6),"az").replaceAll(String.format("%c",0x3B4),"d").replaceAll(String.format("%c",0x3A6),"F").replaceAll(String.format("%c",(char)176),"o").replace('\0',' ');
  }
  
}
