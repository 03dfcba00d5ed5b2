/*
 * Wraps a native astronomy-camera driver (phNative) as an ACamera: the constructor loads a shared
 * logo and sets limits, and most methods forward to phNative, turning its integer return codes
 * into null on success or an error-name string otherwise. Capture goes through getFormatROI, which
 * reports the current width, height and image type. captureFrame and getVideoData use that type to
 * size a TFitsHeader, fill its byte buffer natively and parse it. getVideoData also keeps running
 * timing counters in plSpeed, reset by startCapture, and repaints the plot panel that
 * allocateIOdata assigns for data index 2. Gain is kept as a control value x and converted to
 * linear gain as 10^(x/100).
 */
import ZendaLix.System.IO.FITS.TFitsHeader;
import ZendaLix.System.TSystem;
import ZendaLix.TAnyData;
import ZendaLix.TDateTime;
import ZendaLix.TUnit;
import ZendaLix.VBException;
import ZendaLix.vizu.TDialog;
import ZendaLix.vizu.TPlotPanel;

import MiteNex.VBEvent;

import DorsaVan.AProcessor;
import DorsaVan.DorsaVan_2;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Vector;

import javax.imageio.ImageIO;

public class TasiCamera extends ACamera
{
  // mandatory:
  public TasiCamera (AProcessor aProcessor, String cCameraFriendlyName, int iCameraNum, Dimension dMinResolution) throws VBException
  {
    // The superclass is set up first, so minResolution and the other inherited fields exist before
    // they are changed below.
    super (aProcessor, 0, 3, cCameraFriendlyName, iCameraNum, dMinResolution);
    // Native frames are read as little-endian; captureFrame and getVideoData copy this flag onto
    // each new TFitsHeader.
    bigEndianByteBuffer = false;
    // phLogo is static, so the logo is loaded once and shared by every instance; later
    // constructors skip the loading.
    if (phLogo==null)
    {
      phLogo = resources.getImage (phLogoFileName);
      if (phLogo==null)
      {
        // Fallback when the resource lookup returns null: a JPEG under Resources in the working
        // directory. A missing file leaves phLogo null, and a read failure is only printed.
        File f = new File (System.getProperty ("user.dir")+File.separator+"Resources"+File.separator+"VBiKontoret.3x4.jpg");
        if (f.exists())
          try {phLogo = ImageIO.read (f);} catch (IOException e) {    e.printStackTrace ();  }
      }
    }
    // Replaces whatever minimum the superclass set with 128 x 4, whatever dMinResolution was.
    minResolution.width = 128;  minResolution.height = 4;
    // Data index 2 is the only case that allocateIOdata accepts.
    allocateIOdata0 (null, 2, false);
  }

  // Input Output data AND functions operating on them
  private TPlotPanel plotPanelImage = null;


  // mandatory:
  protected TAnyData allocateIOdata (TAnyData data, int iData, boolean todata)
//----------------------------------------------------------------------------
  {
    // aData is never assigned in this method, so the label below is set to null and the method
    // returns null.
    TAnyData aData = null;
    if (todata) // todata
      VBException.stopHere ();
    else // !todata (fromdata)
    {
      // Only index 2 is valid; any other index goes to VBException.stopHere with a message naming
      // the bad index.
      switch (iData)
      {
        case 2:
          // Stores the panel that getVideoData later repaints, so this must run before the first
          // video frame.
          plotPanelImage = getPlotPanel (iData, todata);
          plotPanelImage.setPlotLabel ((aData == null) ? null : "Image");
          break;
        default:
          VBException.stopHere ("\n\t" + getClass ().getSimpleName () + ".allocateIOdata"
              + "(TAnyData aData, int iDataIndex, boolean doOnInputData):\n" + "Bad iDataIndex = " + iData, true);
      }
    }
    return aData;
  }


  // mandatory (also used):
  protected String getCameraModel()   {  String s = "A model :-)";  s = phNative.getCameraModel (iCameraNum);   return s;  } ;
  protected int openCamera (int iCameraNum) throws VBException
  {
    // A negative result means failure, and its absolute value is the error code; for example -5
    // becomes code 5, which is logged and carried in the thrown VBException.
    int n = phNative.openCamera (iCameraNum);
    if (n<0)
    {
      n = -n; String s = "Can't open camera #"+iCameraNum+":" + "\nASI_ERROR_CODE = "+n+" -> "+phNative.ASI_ERROR_CODE.getName (n);
      TSystem.println (s);
      throw new VBException (getClass ().getSimpleName () +".openCamera: " + s, n);
    }
    return n;
  }
  protected void initCamera () {};
  protected Dimension getCameraSize () {return new Dimension (640, 480);};


  protected boolean isColorCamera () {  return phNative.isColorCamera (iCameraNum);};
  protected int     getColorBayer () {  return phNative.getColorBayer (iCameraNum);};
  protected String  getColorBayerName (int n)
  {
    return phNative.getColorBayerName (n);
  }

  /**
   * Returns null on success, the native error name on failure, or a fixed message when the array
   * is null or empty; the array itself is passed to the native call.
   */
  protected String getMaxWidthROI (int[] piBinningAndImageType)
  {
    String s = "piMaxWidth = null or too small";
    if (piBinningAndImageType!=null && piBinningAndImageType.length>0)
    {
      s = null;
      int iBinning = -1;
      int i = phNative.getMaxWidthROI (iCameraNum, piBinningAndImageType);
      if (i!=phNative.ASI_ERROR_CODE.ASI_SUCCESS.getValue ())
      {
        s = phNative.ASI_ERROR_CODE.getName (i);
      }
    }
    return s;
  }
  protected String getMaxHeightROI (int[] piBinningAndImageType)
  {
    String s = "piMaxWidth = null or too small";
    if (piBinningAndImageType!=null && piBinningAndImageType.length>0)
    {
      s = null;
      int iBinning = -1;
      int i = phNative.getMaxHeightROI (iCameraNum, piBinningAndImageType);
      if (i!=phNative.ASI_ERROR_CODE.ASI_SUCCESS.getValue ())
      {
        s = phNative.ASI_ERROR_CODE.getName (i);
      }
    }
    return s;
  }
  /**
   * The native side returns binnings as one newline-separated string; for example "1\n2\n4" yields
   * the three entries "1", "2", "4". A result starting with "ERROR", or an empty or null result,
   * shows a dialog and returns null.
   */
  protected Vector<String> getOptionsBinning ()
  {
    Vector<String> vBinnings = null;
    String s = phNative.getOptionsBinning (iCameraNum);
    if (s!=null && s.length ()>=1)
    {
      if (s.startsWith ("ERROR"))
        TDialog.showMessage ("\n\t" + TSystem.className (this) + ".getOptionsBinning():"+"\n\n\t" + s);
      else
      {
                vBinnings = new Vector<String> ();
        String[] a = s.split ("\n"); for (int i=0;   i<a.length; i++)  vBinnings.add (a[i]);
      }
    }
    else
      TDialog.showMessage ("\n\tUnknown ERROR in " + TSystem.className (this) + ".getOptionsBinning()");

    return vBinnings;
  }
  /**
   * Same parsing as getOptionsBinning, applied to the native image-type list.
   */
  protected Vector<String> getOptionsImageType ()
  {
    Vector<String> vImageTypes = null;
    String s = phNative.getOptionsImageType (iCameraNum);
    if (s!=null && s.length ()>=1)
    {
      if (s.startsWith ("ERROR"))
        TDialog.showMessage ("\n\t" + TSystem.className (this) + ".getOptionsBinning():"+"\n\n\t" + s);
      else
      {
        vImageTypes = new Vector<String> ();
        String[] a = s.split ("\n"); for (int i=0;  i<a.length; i++) vImageTypes.add (a[i]);
      }
    }
    else
      TDialog.showMessage ("\n\tUnknown ERROR in " + TSystem.className (this) + ".getOptionsBinning()");

    return vImageTypes;
  }
  /**
   * On success writes the native width and height into dResolution and returns null;
   * piBinningAndImageType needs at least two slots, and index 1 is read by callers as the image
   * type.
   */
  protected String getFormatROI (Dimension dResolution, int[] piBinningAndImageType)
  {
    String vResult = "ERR";
    // The null and length checks return a message instead of calling the native code with too
    // small an array.
    if (dResolution==null || piBinningAndImageType==null || piBinningAndImageType.length < 2)
      return  TSystem.className (this)+"getFormatROI(Dimension dResolution="+dResolution
        +", int piBinningAndImageType[]="+ piBinningAndImageType
        +(piBinningAndImageType==null ?"" :"["+piBinningAndImageType.length+"]")
        +"):  Bad right-hand arguments";

    int[] a = new int[2]; // width, height
    int retCode = phNative.getFormatROI (iCameraID, a, piBinningAndImageType);
    if (retCode==phNative.ASI_ERROR_CODE.ASI_SUCCESS.getValue ())
    {
      if (dResolution!=null)
      {
        dResolution.width = a[0]; dResolution.height = a[1];
      }
      vResult = null; // success
    }
    else
      vResult = phNative.ASI_ERROR_CODE.getName (retCode);

    return vResult;
  }
  protected String setFormatROI (Dimension dResolution, int iBinning, int iImageType)
  {
    String vResult = "ERROR";
    // dResolution must be non-null; unlike getFormatROI there is no argument check.
    int retCode = phNative.setFormatROI (iCameraID, dResolution.width, dResolution.height, iBinning, iImageType);
    if (retCode == phNative.ASI_ERROR_CODE.ASI_SUCCESS.getValue ())
      vResult = null;
    else
      vResult = phNative.ASI_ERROR_CODE.getName (retCode);

    return vResult;
  }
  protected int getMaxControls ()
  {
    return phNative.getMaxControls (iCameraID);
  }


  // mandatory:
  protected void allocateIOdata (int iData, boolean todata, TUnit ... units)
//------------------------------------------------------------------------
  {
  }


  // mandatory:
  public String processInputDataSyncronously (int iDataIndex, TAnyData data)
//--------------------------------------------------------------------------
  {
    return null;
  }


  // mandatory:
  public String processInputData (int iDataIndex, int iOptions)
//-------------------------------------------------------------------------
  {
    return null;
  }


  public String testInputData (TAnyData tInData, int iDataIndex)  {return null;};


  protected void initializeParameters ()
  {
    super.initializeParameters ();
  }


  // mandatory (also used)
  protected int closeCamera (int iCameraNum)  {return phNative.closeCamera (iCameraNum);};


  protected String getControlName (int iControlIndex)
  {	return phNative.getControlName (iCameraID, iControlIndex);	}


  protected String getControlDescription (int iControlIndex)
  {	 return phNative.getControlDescription (iCameraID, iControlIndex);	 }


  protected String getControlValues (int iControlIndex)
  {	 return phNative.getControlValues (iCameraID, iControlIndex);	 }


  protected String getCameraInfoText ()
  {	 return phNative.getCameraInfoText (iCameraNum);	 }


  /**
   * Shared mapping from a native return code to null on success or the code's name on failure.
   */
  private final String getErrorString (int retCode)
  {	return  (retCode==phNative.ASI_ERROR_CODE.ASI_SUCCESS.getValue ()) ?
      null : phNative.ASI_ERROR_CODE.getName (retCode);	}


  /**
   * Like the min, max and default getters below, this prints a line on failure and returns the
   * result of getErrorString, so a null return means piValue was filled.
   */
  protected String getControlValue (int iControlIndex, int[] piValue, boolean[] pbAuto)
  {
    int retCode = phNative.getControlValue (iCameraID, iControlIndex, piValue, pbAuto);
    if (retCode!=phNative.ASI_ERROR_CODE.ASI_SUCCESS.getValue ())
      System.out.println (getClass ().getSimpleName ()+".getControlValueMin: failed: retCode = "+retCode+" ("+phNative.ASI_ERROR_CODE.getName (retCode)+")");
    return getErrorString (retCode);
  }
  protected String getControlValueMin (int iControlIndex, int[] piValue)
  {
    int retCode = phNative.getControlValueMin (iCameraID, iControlIndex, piValue);
    if (retCode!=phNative.ASI_ERROR_CODE.ASI_SUCCESS.getValue ())
      System.out.println (getClass ().getSimpleName ()+".getControlValueMin: failed: retCode = "+retCode+" ("+phNative.ASI_ERROR_CODE.getName (retCode)+")");
    return getErrorString (retCode);
  }
  protected String getControlValueMax (int iControlIndex, int[] piValue)
  {
    int retCode = phNative.getControlValueMax (iCameraID, iControlIndex, piValue);
    if (retCode!=phNative.ASI_ERROR_CODE.ASI_SUCCESS.getValue ())
      System.out.println (getClass ().getSimpleName ()+".getControlValueMin: failed: retCode = "+retCode+" ("+phNative.ASI_ERROR_CODE.getName (retCode)+")");
    return getErrorString (retCode);
  }
  protected String getControlValueDefault (int iControlIndex, int[] piValue)
  {
    int retCode = phNative.getControlValueDefault (iCameraID, iControlIndex, piValue);
    if (retCode!=phNative.ASI_ERROR_CODE.ASI_SUCCESS.getValue ())
      System.out.println (getClass ().getSimpleName ()+".getControlValueMin: failed: retCode = "+retCode+" ("+phNative.ASI_ERROR_CODE.getName (retCode)+")");
    return getErrorString (retCode);
  }


  protected int getControlType    (int iControlIndex)          {	return phNative.getControlType (iCameraID, iControlIndex);	}


  protected boolean setControlValue (int iControlIndex, long lValue, boolean bAuto)
  {  return phNative.setControlValue (iCameraID, iControlIndex, lValue, bAuto);  }


  protected boolean isAvailableControl (int iControlIndex)
  {	 return phNative.isAvailableControl (iCameraID, iControlIndex);	 }
  protected boolean isAutoSupportedControl (int iControlIndex)
  {	 return  phNative.isAutoSupportedControl (iCameraID, iControlIndex); }
  /**
   * The short-circuit && skips the auto-set query for controls that do not support auto mode,
   * which then always report false.
   */
  protected boolean isAutoSetControl (int iControlIndex)
  {	 return  phNative.isAutoSupportedControl (iCameraID, iControlIndex)  &&  phNative.isAutoSetControl (iCameraID, iControlIndex); }
  protected boolean isWritableControl (int iControlIndex)
  {	 boolean bAuto = phNative.isWritableControl (iCameraID, iControlIndex);
  	 return phNative.isWritableControl (iCameraID, iControlIndex);
  }

  protected String getInfoText ()
  {
    String s = super.getInfoText () + "\n";
    // For example, 23.456 prints as "23.5 C", since %g with precision 3 keeps three significant
    // digits.
    return s + "\n\tSensor temperature = "+ String.format ("%4.3g C", phNative.getSensorTemperature (iCameraID));
  }

  protected TFitsHeader captureFrame ()
  {
    TFitsHeader aData = null;
    Dimension dResolution = new Dimension (); int iBPP = 0;
    // Both slots must exist because getFormatROI rejects arrays shorter than 2; slot 1 comes back
    // as the image type.
    int[] ai = {-1,-1}; // iBinning, iImageType
    String s = getFormatROI (dResolution, ai);
    if (s!=null)
      setStatusLabel (s);
    else
    {
      // Maps the image type to bits per pixel: RAW8 to 8, RAW16 to 16, RGB24 to 24. Any other type
      // shows a dialog and returns null.
      if (ai[1]==phNative.ASI_IMG_TYPE.ASI_IMG_RAW8.getValue ())
        iBPP = 8;
      else if (ai[1]==phNative.ASI_IMG_TYPE.ASI_IMG_RAW16.getValue ())
        iBPP = 16;
      else if (ai[1]==phNative.ASI_IMG_TYPE.ASI_IMG_RGB24.getValue ())
        iBPP = 24;
      else
      {
        TDialog.showMessage ("\n\t" + TSystem.className (this) + ".captureFrame:\n\n"
          +"UNIMPLEMENTED ImageType " + ai[1]);
        return aData;
      }

      try
      {
        aData = new TFitsHeader (iBPP, dResolution.width, dResolution.height);
        aData.setBigEndian (bigEndianByteBuffer);
        aData.addVBEVentListener (aDataUpdatedListener);
      }
      catch (VBException e) { e.printStackTrace (); }
      if (aData!=null)
      {
        // The native capture writes straight into the header's byte buffer, so the buffer length
        // must match the allocated width, height and depth.
        phNative.captureFrame (iCameraID, aData.getByteBuffer ().bPointer (), aData.getByteBuffer ().getLength ());
        aData.setBigEndian (bigEndianByteBuffer);
        // readBytes parses the filled buffer; on failure the header is released and null is
        // returned.
        try {aData.readBytes (null);} catch (VBException e)
        {
          e.printStackTrace ();
          aData.finalize (); aData = null; System.gc ();
        }
      }
    }
    return aData;
  }


  protected void privateThreadReceive (VBEvent e) {};


  /**
   * On success the speed counters are cleared, so the timing shown by getVideoData covers only the
   * current capture run.
   */
  protected String startCapture ()
  {
    String  sResult = null; int retCode;
    retCode = phNative.startCapture (iCameraID);
    if (retCode==phNative.ASI_ERROR_CODE.ASI_SUCCESS.getValue ())
    {
      sResult = null; // success
      resetSpeedCount ();
    }
    else
      sResult = phNative.ASI_ERROR_CODE.getName (retCode);
    return sResult;
  }


  protected String stopCapture ()
  {
    String sResult = null;  int retCode;
    retCode = phNative.stopCapture (iCameraID);
    if (retCode==phNative.ASI_ERROR_CODE.ASI_SUCCESS.getValue ())
        sResult = null; // success
      else
        sResult = phNative.ASI_ERROR_CODE.getName (retCode);
    return sResult;
  }

  // total time, frame count, average time per frame (ms), start of current frame
  private long[] plSpeed = {0,0,0,0};
  /**
   * The counters are total milliseconds, frame count, average milliseconds per frame, and start
   * time of the current frame.
   */
  private void resetSpeedCount ()
  {
    if (plSpeed!=null)
      for (int i=0; i<plSpeed.length; i++)    plSpeed[i] = 0;
  }
  protected String getVideoData ()
  {
    String sResult = null; int retCode;
    // Marks the start of this frame; the elapsed time is added to the totals at the end of the
    // method.
    if (plSpeed!=null)  plSpeed[3] = System.currentTimeMillis ();
    Dimension dResolution = new Dimension ();
    // A third slot is allocated, but only slots 0 and 1 are covered by getFormatROI's length
    // check.
    int[] a = new int[3]; // iBinning, iImageType
    sResult = getFormatROI (dResolution, a);
    if (sResult==null)
    // ASI_IMG_RAW8, ASI_IMG_RAW16, ASI_IMG_RGB24
    {
      int iBpixel = -1;// 8, 16 or 24
      if (a[1]==phNative.ASI_IMG_TYPE.ASI_IMG_RGB24.getValue ())
        iBpixel = 24;
      else if (a[1]==phNative.ASI_IMG_TYPE.ASI_IMG_RAW16.getValue ())
        iBpixel = 16;
      else if (a[1]==phNative.ASI_IMG_TYPE.ASI_IMG_RAW8.getValue ())
        iBpixel = 8;
      else
      {
        sResult = "Unimplemented ImageType " + a[1];
        // Early returns here and below skip the timing update, so frames with an unknown type or a
        // header error are not counted.
        return sResult;
      }
      // The previous frame's header is dropped before a new one of the current size is allocated,
      // so the size follows any format change.
      hdu = null;  System.gc ();
      try
      {
        hdu = new TFitsHeader (iBpixel, dResolution.width, dResolution.height);
        hdu.addVBEVentListener (aDataUpdatedListener);
      }
      catch (VBException e)
      {
        e.printStackTrace ();
        sResult = e.getMessage ();
        return sResult;
      }

      // The int image buffer is resized to one entry per pixel before the native call fills it
      // alongside the header bytes.
      buffImage.setLength (dResolution.width * dResolution.height);
      retCode  = phNative.getVideoData (iCameraNum, iCameraID, hdu.getByteBuffer ().bPointer (),
                                        hdu.getByteBuffer ().getLength (), buffImage.iPointer (), isDebug);
      hdu.setBigEndian (bigEndianByteBuffer);
      if (isDebug)
      {
      }
      if (retCode==phNative.ASI_ERROR_CODE.ASI_SUCCESS.getValue ())
      {
        sResult = null; // success
        try {hdu.readBytes (null);} catch (VBException e)
        {
          e.printStackTrace ();
          sResult = e.getMessage ();
          return sResult;
        }

        if (imageProcessor==null)
        {
        }
        // Converts the parsed header to the displayed image using the current colorModel.
        frameImage = hdu.getImage (colorModel);
        if (imageProcessor!=null)
        {
          imageProcessor.processInputDataPart (0, START_PROCESSING, 0, -13, (TUnit[])  null);
          // The status line is refreshed on every tenth frame, counting from zero, so the first
          // frame also updates it.
          if (plSpeed[1]%10==0) // dt = number of milliseconds
          {
            // The average is kept in milliseconds and converted to seconds; for example 300 ms
            // over 3 frames gives 100 ms, so dt = 0.1 s and the status shows 10 fps.
            double dt = plSpeed[2]*0.001;
            Thread t = Thread.currentThread ();
            // The status reads as streaming only when this runs on privateThread; otherwise the
            // frame counts as a single capture and is shown in black.
            boolean isStreaming = t!=null && t.equals (privateThread);
            String sStatus = (isStreaming ?  "Streaming... " :  "Captured ") +getResolution ().width + "x"+getResolution ().height
                                + " "+ TDateTime.currentTimeString (false);
            Color cStatus = isStreaming ? Color.BLUE : Color.BLACK;
            sStatus += "  <dt> = "+TDateTime.toStringTimeDelta (dt)+(dt>0 ? " ("+Math.round (1/dt)+" fps)" : "");
            sStatus += "  T = " +TDateTime.toStringTimeDelta (plSpeed[0]*0.001);
            setStatusMessage (sStatus, false, cStatus, -1);
          }
        }

        // plotPanelImage must already be set by allocateIOdata for index 2.
        plotPanelImage.repaint ();
      }
      else
      {
        // A native failure still reaches the timing update below, so failed reads count as frames
        // in the average.
        sResult = phNative.ASI_ERROR_CODE.getName (retCode);
      }
    }
    else
    {
      return sResult;
    }
    if (plSpeed!=null)
    {
      plSpeed[0] += (System.currentTimeMillis () - plSpeed[3]);
      plSpeed[1] += 1; // count
      // Integer division; for example a total of 250 ms over 3 frames gives an average of 83 ms.
      plSpeed[2]= plSpeed[0]/plSpeed[1]; // dt_average
    }
    return sResult;
  }


  protected TUnit[] getGeoCoordinates ()
  {
    // Returns three fixed values (latitude, longitude, altitude) on each call, independent of the
    // camera.
    TUnit[] geoCoordinates = new TUnit[3];
    geoCoordinates[0] = new TUnit ("Latitude", 69.19, TUnit.Unit.DEG);
    geoCoordinates[1] = new TUnit ("Longitude", 19.13, TUnit.Unit.DEG);
    geoCoordinates[2] = new TUnit ("Altitude", 13.13, TUnit.Unit.M);
    return geoCoordinates;
  }


  protected int[] getBrightnessLimits ()
  {
    int[] piLimits = null;
    int[] ai = new int[3]; // iBinning, iImageType
    // Only the image type is needed, so a throwaway Dimension takes the size.
    String s = getFormatROI (new Dimension (-1,-1), ai);
    if (s==null)
    {
      piLimits = new int[2];
      // Returns an inclusive minimum and maximum per image type: 0 to 255 for RAW8, 16 (0x10) to
      // 65504 (0xFFE0) for RAW16, and 0 to 765 for RGB24. Any other type returns null.
      phNative.ASI_IMG_TYPE iImageType = phNative.ASI_IMG_TYPE.parseValue (ai[1]);
      switch (iImageType)
      {
        case ASI_IMG_RAW8:
          piLimits[0] = 0;
          piLimits[1] = 255;
          break;
         case ASI_IMG_RAW16:
          piLimits[0] = 0x10;
          piLimits[1] = 0xFFE0;
          break;
        case ASI_IMG_RGB24:
          piLimits[0] = 0;
          piLimits[1] = 255 * 3;
          break;
        default:
          piLimits = null;
          VBException.stopHere ("Unimplemented image type "+iImageType);
      }
    }
    return piLimits;
  }


  /**
   * Creates the controls processor and the gain control the first time they are needed; later
   * calls reuse both, so the gain methods can call this on every use.
   */
  private void getGainControl ()
  {
    if (controls==null)
      try {controls = new TCameraControlsProcessor (this);} catch (VBException e)  {VBException.stopHere (e.getMessageShort (), e, false);}
    if (ccGain==null)
    {
      ccGain = controls.getCameraControl ("gain", null);
      if (ccGain==null)  VBException.stopHere ("Can't allocate ccGain.");
    }
  }


  protected double getGainLinear ()
  {
    double dGain = 1;
    getGainControl ();
    // The control value is in hundredths of a decade; for example x = 200 gives 10^2 = 100 and x =
    // 0 gives 1.
    int x = ccGain.getControlValue (); dGain = Math.pow (10, 0.01 * x);
    return dGain;
  }


  protected double getGainLinearMax ()
  {
    double dGainLinearMax = 1;
    getGainControl ();
    dGainLinearMax = Math.pow (10, 0.01 * ccGain.getMaxValue ());
    return dGainLinearMax;
  }


  protected void setGainLinear (double dGain, int iOption)
  {
    getGainControl ();
    int dg, g = ccGain.getControlValue (); // dBel = Math.round (10*log10(P/P0))
    // Reverses the conversion; for example dGain = 2 gives 100*log10(2) = 30.1, which is rounded
    // to 30 by DorsaVan_2.round.
    dg = DorsaVan_2.round (100 * Math.log10 (dGain));
    // unchanged value: step by one towards iOption
    if (dg==g)    {    if (g<iOption) dg = Math.min (iOption, dg+1); else if (g>iOption) dg = Math.max (iOption, dg-1);      }
    // Writes the value in manual mode, since bAuto is false.
    ccGain.setControlValue (dg, false);
  }


  public void setOwner (Object oParent)  {}  // mandatory


// auxiliary:
  private static final String phLogoFileName = "PinHole.Logo.2014-05-16.png";
  /**
   * Shared by all instances and filled by the first constructor that finds the image.
   */
  private static BufferedImage phLogo = null;
}
