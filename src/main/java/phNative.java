/*
 * Binds Java to a native camera library and turns its numeric codes into readable names. The
 * static initializer picks a shared library for the running system. It looks for that library and
 * two dependencies on java.library.path, then loads it by absolute path when found or by bare name
 * otherwise. A failed load or an unsupported system ends in VBException.stopHere. The enums map
 * the integers used for errors, controls and image formats, and the ASI_ERROR_CODES and
 * ASI_IMG_TYPES arrays drive the lookups in getName and parseValue. All native methods are static,
 * and all but detectCameras take a camera number, so callers carry the camera selection
 * themselves.
 */
import ZendaLix.System.TSystem;
import ZendaLix.VBException;
import ZendaLix.vizu.TDialog;
import ZendaLix.vizu.TWindow;

import java.io.File;

public class phNative {


  /**
   * Pairs each error number with a message; the number is stored explicitly and happens to equal
   * the declaration position.
   */
  public static enum ASI_ERROR_CODE {
    ASI_SUCCESS(0, "SUCCESS"), ASI_ERROR_INVALID_INDEX(1, "No camera connected or index value out of boundary"), ASI_ERROR_INVALID_ID(2, "Invalid ID"), ASI_ERROR_INVALID_CONTROL_TYPE(3, "Invalid control type"),
    ASI_ERROR_CAMERA_CLOSED(4, "Camera didn't open"), ASI_ERROR_CAMERA_REMOVED(5, "Failed to find the camera, maybe the camera has been removed"), ASI_ERROR_INVALID_PATH(6, "Cannot find the path of the file"), ASI_ERROR_INVALID_FILEFORMAT(7, "Invalid file format"), ASI_ERROR_INVALID_SIZE(8, "Wrong video format size"),
    ASI_ERROR_INVALID_IMGTYPE(9, "Unsupported image format"), ASI_ERROR_OUTOF_BOUNDARY(10, "The image is out of boundary"), ASI_ERROR_TIMEOUT(11, "Timeout"), ASI_ERROR_INVALID_SENQUENCE(12, "Stop capture first"), ASI_ERROR_BUFFER_TOO_SMALL(13, "Buffer size is not big enough"), ASI_ERROR_VIDEO_MODE_ACTIVE(14, "Video mode active"), ASI_ERROR_EXPOSURE_IN_PROGRESS(15, "Exposure in progress"), ASI_ERROR_GENERAL_ERROR(16, "General error, eg: value is out of valid range"), ASI_ERROR_END(17, "Number of ASI_ERROR_CODEs");
    ASI_ERROR_CODE(int iValue, String name) {
      this.iValue = iValue;
      this.Name = name;
    }
    private int iValue = -1;
    public int getValue() {
      return iValue;
    }
    private String Name = null;
    public String getName() {
      return Name;
    }

    // negative return values are prefixed with "VB: "
    public static String getName(int retVal){
      String s;
      if(retVal<0){
        s = "VB: ";
      }else{
        s = "";
      }
      int code = Math.abs(retVal);
      // Math.abs maps -11 and 11 both to ASI_ERROR_TIMEOUT, giving "VB: Timeout" and "Timeout";
      // the code>=0 test still matters because Math.abs(Integer.MIN_VALUE) stays negative.
      if(code>=0 && code<phNative.ASI_ERROR_CODES.length){
        s += phNative.ASI_ERROR_CODES[code].getName();
      }else{
        // An out-of-range code such as 20 or -20 replaces the whole string, so the result is
        // "UNDEFINED (20)" with no "VB: " prefix.
        s = "UNDEFINED ("+code+")";
      }
      return s;
    }

  }//ENUM ASI_ERROR_CODE
  /**
   * getName indexes this array directly by error number, so each entry must sit at the index equal
   * to its getValue(); inserting or reordering entries would shift every message.
   */
  public static ASI_ERROR_CODE[] ASI_ERROR_CODES = {
    ASI_ERROR_CODE.ASI_SUCCESS,
    ASI_ERROR_CODE.ASI_ERROR_INVALID_INDEX,
    ASI_ERROR_CODE.ASI_ERROR_INVALID_ID,
    ASI_ERROR_CODE.ASI_ERROR_INVALID_CONTROL_TYPE,
    ASI_ERROR_CODE.ASI_ERROR_CAMERA_CLOSED,
    ASI_ERROR_CODE.ASI_ERROR_CAMERA_REMOVED,
    ASI_ERROR_CODE.ASI_ERROR_INVALID_PATH,
    ASI_ERROR_CODE.ASI_ERROR_INVALID_FILEFORMAT,
    ASI_ERROR_CODE.ASI_ERROR_INVALID_SIZE,
    ASI_ERROR_CODE.ASI_ERROR_INVALID_IMGTYPE,
    ASI_ERROR_CODE.ASI_ERROR_OUTOF_BOUNDARY,
    ASI_ERROR_CODE.ASI_ERROR_TIMEOUT,
    ASI_ERROR_CODE.ASI_ERROR_INVALID_SENQUENCE,
    ASI_ERROR_CODE.ASI_ERROR_BUFFER_TOO_SMALL,
    ASI_ERROR_CODE.ASI_ERROR_VIDEO_MODE_ACTIVE,
    ASI_ERROR_CODE.ASI_ERROR_EXPOSURE_IN_PROGRESS,
    ASI_ERROR_CODE.ASI_ERROR_GENERAL_ERROR,
    ASI_ERROR_CODE.ASI_ERROR_END

  };
  // ASI control types
  public static enum ASI_CONTROL_TYPE {
    /**
     * The numbers run 0 to 16 in declaration order, but getValue() returns the stored number, not
     * the ordinal, so code may treat the two as interchangeable only while they agree.
     */
    ASI_GAIN(0), ASI_EXPOSURE(1), ASI_GAMMA(2), ASI_WB_R(3), ASI_WB_B(4), ASI_BRIGHTNESS(5), ASI_BANDWIDTHOVERLOAD(6), ASI_OVERCLOCK(7), ASI_TEMPERATURE(8),
    ASI_FLIP(9), ASI_AUTO_MAX_GAIN(10), ASI_AUTO_MAX_EXP(11), ASI_AUTO_MAX_BRIGHTNESS(12), //in auto mode, max gain,exp,and brightness
    ASI_HARDWARE_BIN(13), ASI_HIGH_SPEED_MODE(14), ASI_COOLER_POWER_PERC(15), ASI_TARGET_TEMP(16);
    ASI_CONTROL_TYPE(int iValue) {
      this.iValue = iValue;
    }
    private int iValue = -1;
    public int getValue() {
      return iValue;
    }
  } // ASI_CONTROL_TYPE
  // ASI image formats
  public static enum ASI_IMG_TYPE {
    /**
     * ASI_IMG_END carries -1 and is left out of ASI_IMG_TYPES, so neither parseValue overload can
     * return it.
     */
    ASI_IMG_RAW8(0), ASI_IMG_RGB24(1), ASI_IMG_RAW16(2), ASI_IMG_Y8(3), ASI_IMG_END(-1);
    ASI_IMG_TYPE(int iValue) {
      this.iValue = iValue;
    }
    private int iValue = -1;
    public int getValue() {
      return iValue;
    }
    public static String getName(ASI_IMG_TYPE enumASI_IMG_TYPE) {
      return enumASI_IMG_TYPE.toString();
    }
    /**
     * Linear search of ASI_IMG_TYPES by number: parseValue(3) gives ASI_IMG_Y8, while
     * parseValue(-1) or any unknown number gives null, which callers must check.
     */
    public static ASI_IMG_TYPE parseValue(int iASI_IMG_TYPE){
      ASI_IMG_TYPE  retEnum = null;
      int iParamV;
      for(int i=0; i<phNative.ASI_IMG_TYPES.length; i++){
        iParamV = phNative.ASI_IMG_TYPES[i].getValue();
        if(iParamV == iASI_IMG_TYPE){
          retEnum = phNative.ASI_IMG_TYPES[i];
          break;
        }
      }
      return retEnum;
    }
    // returns the value of the first type whose name contains imgTypeName (case-insensitive), or -1
    public static int parseValue(String imgTypeName) {
      // Matching is a substring test in array order, so "raw" yields 0 because RAW8 precedes
      // RAW16, while "raw16" or "16" yields 2; a null name throws NullPointerException at
      // toLowerCase.
      int indexOfASI_IMG_TYPE  = -1;
      for(int i=0; i<phNative.ASI_IMG_TYPES.length; i++){
        if(getName(phNative.ASI_IMG_TYPES[i]).toLowerCase().contains(imgTypeName.toLowerCase())){
          indexOfASI_IMG_TYPE   = phNative.ASI_IMG_TYPES[i].getValue();
          break;
        }
      }
      return indexOfASI_IMG_TYPE;
    }
  } // ASI_IMG_TYPE
  public static final ASI_IMG_TYPE[] ASI_IMG_TYPES= {
    ASI_IMG_TYPE.ASI_IMG_RAW8,
    ASI_IMG_TYPE.ASI_IMG_RGB24,
    ASI_IMG_TYPE.ASI_IMG_RAW16,
    ASI_IMG_TYPE.ASI_IMG_Y8};
  //MUST BE DONE BEFORE USE FUNCTIONS!
  static{
    // Read once; the same string goes to every checkLibFile call and is quoted in the failure
    // message.
    String sjavaLibPath         = System.getProperty("java.library.path");
    String sLibExt              = null;
    String sPrefix              = null;
    String sNativeDarwin64Macos = null;
    String nativeNeo4jLinux64   = null;
    String absentMessage        = null;
    try{
      switch(TSystem.eSystem){
        case Smac:
            sPrefix       = "lib";
            sLibExt       = ".dylib";
            nativeNeo4jLinux64  = "phNativeDarwin64";
            // Yields the full file name, e.g. libphNativeDarwin64.dylib; on both systems
            // sNativeDarwin64Macos holds the file name that checkLibFile searches for, and
            // nativeNeo4jLinux64 holds the bare name used by loadLibrary.
            sNativeDarwin64Macos=   sPrefix+nativeNeo4jLinux64+sLibExt;

            // These dependency checks only print where each file was found; their results are
            // discarded, so a missing dependency does not stop loading here.
            checkLibFile("libusb-1.0.dylib", sjavaLibPath);
            checkLibFile("libASICamera2.dylib", sjavaLibPath);
            // Declared inside this case but, through switch-block scope, also assigned in the
            // Slinux case, so the cases cannot be wrapped in their own braces unless the
            // declaration moves out.
            String foundLocationPhNativeLibFile   = checkLibFile(sNativeDarwin64Macos, sjavaLibPath);
            try {
              // With no match on the path, loadLibrary lets the JVM resolve the bare name with its
              // own prefix and extension; with a match, load takes the absolute path from
              // checkLibFile.
              if(foundLocationPhNativeLibFile==null){
                TSystem.println("\n\n\n\t\t\tLoading '"+nativeNeo4jLinux64+"' library...\n\n\n");
                System.loadLibrary(nativeNeo4jLinux64);
              }else{
                TSystem.println("\n\n\n\t\t\tLoading '"+foundLocationPhNativeLibFile+"' library file...\n\n\n");
                System.load(foundLocationPhNativeLibFile);
              }
            } catch (UnsatisfiedLinkError ex) {
              // UnsatisfiedLinkError is an Error, not an Exception, so only this inner catch sees
              // it; the outer catch would let it pass.
              absentMessage  = "\n\t\tCan't load library\n\n\t'"+nativeNeo4jLinux64+"'\n\nfile: '"+sNativeDarwin64Macos+"'";
              absentMessage +=" absent in java.library.path = \n'" + sjavaLibPath +
                              "'.\n\n\tYou need to copy the "+sNativeDarwin64Macos+
                              " file (included in the PinHoleCamera.jar) to one of the java.library.path directories";
              absentMessage +=" and re-run the jar file.\n";
              // The dialog is skipped when frameless mode is allowed; the message still reaches
              // stopHere either way.
              if(!TWindow.allowFrameLess){
                TDialog.showMessage(absentMessage);
              }
              checkLibFile("libusb-1.0.dylib", sjavaLibPath);
              VBException.stopHere(absentMessage);
            }
            break;
        case Slinux:
          TSystem.TExecInOut execOut = null;
          TSystem.TExecInOut ret = null;
          TSystem.println("Acquiring bitness...");
          // Kept when getconf fails, exits non-zero or prints nothing; otherwise its first output
          // line is used unchanged, e.g. "32" leads to libphNativeLinux32.so.
          String bitness  = "64";  //default (possibly wrong for 32 bit systems...)
          ret = TSystem.unix("getconf LONG_BIT", false, execOut);
          if(ret!=null && ret.exitCode==0 && ret.outLines.size()>0){
            bitness = ret.outLines.get(0);
          }
          sPrefix       = "lib";
          sLibExt       = ".so";
          nativeNeo4jLinux64     = "phNativeLinux"+bitness;


          sNativeDarwin64Macos=   sPrefix+nativeNeo4jLinux64+sLibExt;
          checkLibFile("libusb-1.0.so", sjavaLibPath);
          checkLibFile("libASICamera2.so", sjavaLibPath);
          foundLocationPhNativeLibFile   = checkLibFile(sNativeDarwin64Macos, sjavaLibPath);

          try {
            if(foundLocationPhNativeLibFile==null){
              TSystem.println("\n\n\n\t\t\tLoading '"+nativeNeo4jLinux64+"' library...\n\n\n");
              System.loadLibrary(nativeNeo4jLinux64);
            }else{
              TSystem.println("\n\n\n\t\t\tLoading '"+foundLocationPhNativeLibFile+"' library file...\n\n\n");
              System.load(foundLocationPhNativeLibFile);
            }
          } catch (UnsatisfiedLinkError ex) {
            absentMessage  = "\n\t\tCan't load library\n\n\t'"+nativeNeo4jLinux64+"'\n\nfile: '"+sNativeDarwin64Macos+"'";
            absentMessage +=" absent in java.library.path = \n'" + sjavaLibPath +
              "'.\n\n\tYou need to copy the "+sNativeDarwin64Macos+
              " file (included in the PinHoleCamera.jar) to one of the java.library.path directories";
            absentMessage +=" and re-run the jar file.\n";
            if(!TWindow.allowFrameLess){
              TDialog.showMessage(absentMessage);
            }
            checkLibFile("libusb-1.0.so", sjavaLibPath);
            VBException.stopHere(absentMessage);
          }
          break;
        default:
          // Any system other than the two cases above ends here before a library is loaded.
          VBException.stopHere("Unimplemented for system "+TSystem.eSystem, true);
          break;
      }//SWITCH
    }catch (Exception e) {
      // Catches Exceptions raised anywhere in the selection above, such as from TSystem.unix; link
      // errors are handled by the inner catches instead.
      VBException.stopHere("Load Lib ERROR",e, true);
    }
  }//STATIC

  // Searches the ':'-separated library path for forFile; returns its full path or null
  private static String checkLibFile(String forFile, String sjavaLibPath){
    // Splits on ':' only, taking one directory per pass from the front, so "/a:/b" is checked as
    // "/a" and then "/b". The loop stops at the first directory holding a regular file of that
    // name, so earlier entries win. A null path skips the loop and returns null.
    String  ret   = null;
    String  path  = sjavaLibPath;
    String  s     = null;
    String  dir   = null;
    int     f     = -1;
    File    fDir  = null;
    boolean bFound  = false;
    int   cnt   = 0;
    while( (path!=null) && (!bFound) ){
      f   = path.indexOf(":");
      if(f<0){
        dir   = path;
        path  = null;
      }else{
        dir   = path.substring(0, f);
        path  = path.substring(f+1);
      }//IF
      fDir = new File(dir);
      // Entries that do not exist or are not directories are skipped instead of ending the search.
      if(fDir!=null && fDir.exists() && fDir.isDirectory()){
        File file         = new File(fDir.getAbsolutePath()+File.separator+forFile);
        bFound  = file!=null && file.exists() && file.isFile();
      }
      cnt++;
    }//WHILE
    s = "\n\tLibrary file '"+forFile+"'";
    if(bFound){
      // Correct only because the loop exits right after the match, leaving fDir on the matching
      // directory.
      dir   = fDir.getAbsolutePath();
      System.out.println(s+" found in "+dir);
      ret   = dir+File.separator+forFile;
    }else{
      s += " absent in java.library.path = '" + sjavaLibPath +
              "'.\nYou need to copy the "+forFile+
              " file (included in the PinHoleCamera.jar) to one of the java.library.path directories";
       s += " and re-run the jar file.\n";
    }//IF
    return  ret;
  }//checkLibFile


    //NATIVE METHODS:
  public native static int detectCameras();
  /**
   * Calling any native method first runs the static initializer if the class is not yet
   * initialized, so the library is loaded at that first call.
   */
  public native static int getMaxControls(int cameraNo);

  public native static int getControlType(int cameraCNo, int controlNo);
  public native static String getControlName(int cameraCNo, int controlNo);
  public native static String getControlDescription(int cameraCNo, int controlNo);
  public native static String getControlValues(int cameraCNo, int controlNo);

  public native static String getCameraInfoText(int cameraCNo);
  /**
   * The int[] and boolean[] parameters are arrays, so the native side can write into them; a plain
   * int or boolean argument could not carry a value back to the caller.
   */
  public native static int getControlValue(int cameraCNo, int controlNo, int[] value, boolean[] isAuto);
  public native static int getControlValueMin(int cameraCNo, int controlNo, int[] min);
  public native static int getControlValueMax(int cameraCNo, int controlNo, int[] max);
  public native static int getControlValueDefault(int cameraCNo, int controlNo, int[] value);

  public native static boolean setControlValue(int cameraCNo, int controlNo, long value, boolean auto);
  public native static boolean isAvailableControl(int cameraCNo, int controlNo);
  public native static boolean isAutoSupportedControl(int cameraCNo, int controlNo);
  public native static boolean isAutoSetControl(int cameraCNo, int controlNo);
  public native static boolean isWritableControl(int cameraCNo, int controlNo);
  public native static String getCameraModel(int cameraIndex);
  public native static int openCamera(int cameraIndex);
  public native static int closeCamera(int cameraIndex);
  public native static boolean isColorCamera(int cameraIndex);
  public native static int getColorBayer(int cameraIndex);
  public native static String getColorBayerName(int cameraIndex);
  public native static float getSensorTemperature(int cameraIndex);
  public native static boolean captureFrame(int cameraCNo, byte[] imageData, int y8bufSize);
  /**
   * Like getFormatROI, these take their width and height as int[] parameters, so a result can come
   * back through the array as well as through the int return.
   */
  public native static int getMaxWidthROI(int cameraIndex, int[] maxWidth);
  public native static int getMaxHeightROI(int cameraIndex, int[] maxHeight);
  public native static String getOptionsBinning(int cameraIndex);
  public native static String getOptionsImageType(int cameraIndex);
  public native static int getFormatROI(int cameraIndex, int[] width, int[] height);

  public native static int setFormatROI(int cameraCno, int width, int height,
                                    int binning, int imageType);

  public native static int startCapture(int piCameraCno);
  public native static int stopCapture(int piCameraCno);
  public native static int getVideoData(int aiCameraCno, int aMjrTimeoutMs,
                                        byte[] aBuf, int aBufLen, int[] abInside, boolean bNewFrame);

}//phNative
