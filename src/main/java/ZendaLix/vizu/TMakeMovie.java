/*
 * Walks a user-chosen directory of FITS frames one by one, draws each frame as an image on the
 * plot panel, and records a per-frame log10 power of a central 100x100 window as a time series in
 * output 1. It also hands each frame to a TMovieMaker and can then run an external script to build
 * an mpeg. The constructor picks a start directory, registers the post drawer, creates the
 * parameters and opens the directory chooser; approving a directory starts the private thread, and
 * privateThreadReceive holds the frame loop. The loop and the post drawer share bImage,
 * fileCurrent, dPow100 and the gain, exposure and scale units, which the loop overwrites for each
 * frame before repainting. The static helpers start a recordmydesktop process wrapped in a TRecord
 * that remembers its pid, and stop it by killing that pid or, failing that, every process with the
 * same command name.
 */
package ZendaLix.vizu;

import ZendaLix.System.IO.FITS.TFileFITS;
import ZendaLix.System.IO.TAnyEndianReader;
import ZendaLix.System.TSystem;
import ZendaLix.TAnyData;
import ZendaLix.TAxis;
import ZendaLix.TBuffer;
import ZendaLix.TDateTime;
import ZendaLix.TParameterBlock;
import ZendaLix.TUnit;
import ZendaLix.VBException;

import MiteNex.VBEvent;

import DorsaVan.AProcessor;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Arrays;

import javax.imageio.ImageIO;
import javax.swing.JFileChooser;

/**
 * Reads FITS frames from a chosen directory, displays them, feeds them to a
 * movie maker and optionally makes an mpeg movie from them.
 * Also starts and stops desktop recording with 'recordmydesktop'.
 **/
public class TMakeMovie extends AProcessor
{

  /**
   * Constructor
   **/
  public TMakeMovie(AProcessor aProcessor, boolean aFixedAspect)
  {
    super(aProcessor, 0, 2, null,
          TMakeMovie.class, false);
    // Kept in a field because drawPlotPanel re-applies it on every paint, not only here.
    fixedAspect = aFixedAspect;
    getPlotPanel(0, 0).setFixedAspectRatio(fixedAspect);

    // Falls back from the working directory to $HOME/images and then to ./ so the chooser opens
    // somewhere that exists; if HOME is unset the concatenation gives "null/images", which
    // isDirectory rejects.
    if (!dirFrames.isDirectory())
      dirFrames = new File(System.getenv("HOME") + "/images");
    if (!dirFrames.isDirectory())
      dirFrames = new File("./");

    // The post drawer is attached to panel (0,0) only, so the frame image and its info lines
    // appear there on each repaint.
    plotPanelFrame = getPlotPanel(0, 0);
    plotPanelFrame.addPostDrawer(postDrawer);

    setLocation(TSystem.relativeLocation(this, TSystem.Position.CENTER));

    // Order matters: initializeParameters reads sEXTENSION, which the field initializers have set
    // by now, and the parameters must exist before the edit dialog shows them.
    initializeParameters();
    allocateIOdata();
    editProcessingParameterBlock();
  }
  /**
   * File Directory or file in that diectory
   **/
  private File dirFrames = new File(TSystem.getPWD());
  /**
   * Frame being processed; set at the start of each loop pass and read by the post drawer for the
   * file name on the info line.
   */
  private File fileCurrent = null;
  private boolean fixedAspect;
  /**
   * BufferedImage for display in this.plotPanel
   **/
  private BufferedImage bImage = null;
  private TPlotPanel plotPanelFrame = null;
  /**
   * Draws the current frame image and its info onto the plot panel
   **/
  private IDrawPlotPanel postDrawer = new IDrawPlotPanel()
  {

    @Override
    public void mouseMoved(Graphics aG, TPlotPanel aTPlotPanel,
                           TUnit[] aUnits, MouseEvent aMouseEvent)
    {
    }

    @Override
    public boolean isActive(TAnyData aAnyData)
    {
      // Nothing is drawn until the first frame has been converted into bImage.
      return bImage != null;
    }

    @Override
    public void drawPlotPanel(Graphics aG, TPlotPanel aTPlotPanel)
    {
      aTPlotPanel.setFixedAspectRatio(fixedAspect);

      Rectangle rPlotPanelCenter = null;
      Rectangle rPlotPanelBottom = aTPlotPanel.getPlotArea(TPlotPanel.BOTTOM);

      rPlotPanelCenter = aTPlotPanel.getPlotArea(TPlotPanel.CENTER);
      // The image is stretched over the whole center area, with y given as the bottom edge of that
      // area and a negative height.
      aG.drawImage(bImage,
                   rPlotPanelCenter.x,
                   rPlotPanelCenter.y + rPlotPanelCenter.height,
                   rPlotPanelCenter.width, -rPlotPanelCenter.height,
                   Color.WHITE, null);

      if (fileCurrent != null)
      {
        String s = fileCurrent.getName();
        // A 640x480 frame with dPow100 of 2 gives "name; ROI 640 x 480; Pow100x100=2.00000", since
        // %g prints six significant digits.
        s += "; ROI " + bImage.getWidth() + " x " + bImage.getHeight();
        VBGraphics.drawString(aG, s + "; Pow100x100=" + String.format("%g", dPow100),
                              rPlotPanelBottom.x,
                              rPlotPanelBottom.y + Math.min(rPlotPanelBottom.height,
                                                            aG.getFont().getSize()),
                              Color.BLACK, null);
      }

      // The top line always shows gain and exposure and adds the scale only when it differs from
      // 1; before the first frame the initial -1 values are shown.
      String s = uGain.toString();
      s += "; " + uExposure.toString();

      if (uScale.getValueDouble() != 1)
        s += "; " + uScale.toString();

      VBGraphics.drawString(aG, s, 0, rPlotPanelCenter.y - 3,
                            Color.BLUE, null);
    }

  };
  /**
   * log10 of the offset-corrected mean power of the latest frame, -1 before any frame; written by
   * the loop and read by the post drawer.
   */
  private double dPow100 = -1;

  @Override
  public boolean editProcessingParameterBlock()
  {
    boolean b = super.editProcessingParameterBlock();
    // The directory chooser opens only when isFrame() is true, starting in the current dirFrames.
    if (isFrame())
    {
      JFileChooser fileChooser = null;

      fileChooser = new JFileChooser(dirFrames);
      fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
      fileChooser.setDialogType(JFileChooser.OPEN_DIALOG);
      fileChooser.setDialogTitle("Select frame directory");
      int result = fileChooser.showOpenDialog(getWindow());
      // Cancelling or picking a non-directory leaves dirFrames unchanged and starts no thread.
      File newDir = result == JFileChooser.APPROVE_OPTION ? fileChooser.getSelectedFile() : null;
      if (newDir != null && newDir.isDirectory())
      {
        dirFrames = newDir;

        startPrivateThread();
      }
    }
    return b;
  }

  @Override
  protected void allocateIOdata(int aInOutIndex, boolean aIsInput,
                                TUnit... aUnits)
  {
    // Only output 1 is built here, and only once: a y unit for the average power over a time axis,
    // which the loop fills with one point per frame.
    if (!aIsInput && aInOutIndex == 1
        && outputData[aInOutIndex] == null)
    {
      outputData[aInOutIndex] =
              new TAnyData(new TUnit("Average Power 100x100", 1.,
                                     TUnit.Unit.NONE),
                           new TAxis[]{new TAxis(new TUnit("Time", new TDateTime(10.),
                                                           TUnit.Unit.DATETIME))});
    }
  }

  @Override
  public String processInputDataPart(int inputsIndex,
                                     int firstDataPoint, int lastDataPoint,
                                     int readInputsCount, TUnit... aUnits)
  {
    return null;
  }

  @Override
  public String processInputDataSyncronously(int aInIndex, TAnyData aAnyData)
  {
    return null;
  }

  @Override
  public String processInputData(int aInputsIndex, int aReadInputsCount)
  {
    return null;
  }

  @Override
  public String testInputData(TAnyData aAnyData, int aInIndex)
  {
    return null;
  }

  /** Initialize all parameters for processing.
   * To be called by all public class CONSTRUCTORS only
   **/
  @Override
  protected void initializeParameters()
  {
    TUnit u = null;

    // Each parameter is added only when it is absent, so values already in the block are kept; the
    // negative Year default makes privateThreadReceive skip the hour filter.
    if (processingParameterBlock.getParameterByName(false, "Year") == null)
    {
      u = new TUnit("Year", -2015, TUnit.Unit.NONE);
      processingParameterBlock.add(u);
    }
    if (processingParameterBlock.getParameterByName(false, "Month") == null)
    {
      u = new TUnit("Month", 10, TUnit.Unit.NONE);
      processingParameterBlock.add(u);
    }
    if (processingParameterBlock.getParameterByName(false, "Day") == null)
    {
      u = new TUnit("Day", 7, TUnit.Unit.NONE);
      processingParameterBlock.add(u);
    }
    if (processingParameterBlock.getParameterByName(false, "Hour") == null)
    {
      u = new TUnit("Hour", 20, TUnit.Unit.NONE);
      processingParameterBlock.add(u);
    }
    if (processingParameterBlock.getParameterByName(false, "Extension") == null)
    {
      // Defaults to the current sEXTENSION, ".fits" unless an earlier edit changed it.
      u = new TUnit("Extension", sEXTENSION, TUnit.Unit.NONE);
      processingParameterBlock.add(u);
    }
  }

  @Override
  public void onVBEvent(VBEvent aVBEvent)
  {
    System.out.println(getClass().getSimpleName()
                       + ".onVBEvent: " + aVBEvent);
    // Only an edit of the parameter block copies Extension into sEXTENSION, which the file filter
    // then uses on the next run.
    if (aVBEvent.getMessage().equals("processingParameterBlock has been edited")
        && (aVBEvent.arg instanceof TParameterBlock))
    {
      sEXTENSION = getProcessingParameter("Extension").getValueString();
    }
  }

  @Override
  protected void onEditParameterBlock(boolean isAboutToBeEdited,
                                      boolean hasBeenEdited)
  {
  }

  @Override
  public void setOwner(Object owner)
  {

  }
  /**
   * SubString to choose from file names for processing.
   **/
  private String sHOUR = String.format("T%02d", 0);
  /**
   * Matched against the lower-cased file name, so a value with upper-case letters matches no file.
   */
  private String sEXTENSION = ".fits";

  @Override
  protected void privateThreadReceive(VBEvent aVBEvent)
  {
    TSystem.println(getClass().getSimpleName()
                    + ".privateThreadRun(VBEvent aVBEvent)"
                    + "start...");

    TSystem.println("\t\t\tRESIZING to full screen...");
    // The window is made full screen and fixed in size for the run; resizing is allowed again only
    // after the loop.
    setSize(TSystem.screenSize());
    setLocation(TSystem.relativeLocation(this, TSystem.Position.LEFT_TOP));
    setResizable(false);

    int hourOfTheDay = processingParameterBlock.getParameterByName(true, "Hour").getValueInt();
    int dayOfTheMonth = processingParameterBlock.getParameterByName(true, "Day").getValueInt();
    int monthOfYear = processingParameterBlock.getParameterByName(true, "Month").getValueInt();
    int yearStart = processingParameterBlock.getParameterByName(true, "Year").getValueInt();

    // Any negative hour or year, or a day or month below 1, disables the name filter. Otherwise
    // the pattern is zero-padded yyyy-MM-ddTHH, so hour 5 becomes "T05".
    if (hourOfTheDay < 0 || dayOfTheMonth < 1 || monthOfYear < 1 || yearStart < 0)
      sHOUR = null;
    else
      sHOUR = String.format("%04d-%02d-%02dT%02d",
                            yearStart, monthOfYear, dayOfTheMonth, hourOfTheDay);

    FileFilter fileFilter = new FileFilter()
    {

      @Override
      public boolean accept(File pathname)
      {
        // A file must exist, be a regular file and end with sEXTENSION; when sHOUR is set its name
        // must also contain that pattern.
        boolean b = pathname.exists() && pathname.isFile()
                    && pathname.getName().toLowerCase().endsWith(sEXTENSION);
        if (b && sHOUR != null)
          b = b && pathname.getName().contains(sHOUR);

        return b;
      }
    };
    File[] frames = dirFrames.listFiles(fileFilter);
    int countProcessed = 0;

    // Cleared on every run, so the power series holds only the frames of this directory.
    outputData[1].clear();

    if (frames != null && frames.length > 0)
    {
      // File's natural order compares path strings, so frames are processed in lexical name order.
      Arrays.sort(frames);
      int step = 0;
      // Starts at 1 because img000000 is already the name given to fileNextFrame before the loop.
      int countFrames = 1;
      String sExtensionMakePPM = "ppm";
      File fileDirNextFrame = new File(frames[0].getParent());
      File fileNextFrame = new File(fileDirNextFrame,
                                    "img" + String.format("%06d", 0)
                                    + "." + sExtensionMakePPM);
      // The movie maker is rooted in the frames' own directory, the same one used for the img*.ppm
      // names.
      TMovieMaker movMaker =
              new TMovieMaker(fileDirNextFrame.getAbsolutePath());

      setPlotLabel(fileNextFrame.getAbsolutePath());
      setProgressBar(true);

      // get TFileFITS frames to analyze...
      for (File frame : frames)
      {
        fileCurrent = frame;
        // A true result from waitIfPaused ends the loop early; the code after the loop still runs.
        if (waitIfPaused()) break;

        TSystem.println("\t" + getClass().getSimpleName()
                        + ": processing file '" + frame + "'..."
                        + getUScaled().toString());
        // read the FITS file
        setStatusLabel(frame.getName() + "...");
        TFileFITS fileFITS = null;
        try
        {
          fileFITS = new TFileFITS(frame, "r");
          // The first call to getUScaled asks the user once; the same answer is then used for
          // every frame and later run.
          bImage = fileFITS.convertToImage(getUScaled().getValueBoolean());

          // grab FITS header values from original file...
          Object u;
          Object cardValue;

          // get gain value from original FITS card
          u = null;
          // Gain card 30 becomes 3.0, then 10^(3.0*0.1) ≈ 1.995. A frame without an Integer card
          // keeps the gain of the previous frame, or -1 before any.
          cardValue = fileFITS.getCardValue(uGain.getName());
          if (cardValue != null
              && cardValue instanceof Integer)
          {
            uGain.setValue(((Integer) cardValue).intValue());
            uGain.setValue(uGain.getValueInt() * 0.1);
            // convert the decibel readout to power units
            uGain.setUnit(TUnit.Unit.dB);
            uGain.setValue(Math.pow(10., uGain.getValueDouble() * 0.1));
            uGain.setUnit(TUnit.Unit.NONE);
          }

          // get NAXIS values from original FITS cards
          int NAXIS[] = new int[]{-1, -1};
          cardValue = fileFITS.getCardValue("NAXIS1");
          if (cardValue != null
              && cardValue instanceof Integer)
            NAXIS[0] = ((Integer) cardValue).intValue();
          cardValue = fileFITS.getCardValue("NAXIS2");
          if (cardValue != null
              && cardValue instanceof Integer)
            NAXIS[1] = (Integer) cardValue;

          // get original exposure time from original FITS card
          double dExposure = -1;
          cardValue = fileFITS.getCardValue("EXPOSURE");
          if (cardValue != null
              && cardValue instanceof Double)
            dExposure = (Double) cardValue;

          // create Unit with date from file name
          TUnit tDate = new TUnit("t",
                                  new TDateTime(false),
                                  TUnit.Unit.DATETIME);
          String sf = fileCurrent.getName();
          // The time is taken from a name with ".UT" and another "." before it; any other name
          // keeps the current time. Example: "ab-cd.ef.UT.fits" becomes "ab-cd.ef", then "ab-cd",
          // then "abcd".
          if (sf.lastIndexOf(".UT") > 0 && sf.lastIndexOf(".", sf.lastIndexOf(".UT") - 1) >= 0)
          {
            sf = sf.substring(0, sf.lastIndexOf(".UT"));
            sf = sf.substring(0, sf.lastIndexOf("."));
            sf = sf.replaceAll("-", "");
            tDate = TUnit.parseUnit("t = " + sf);
          }

          // calculate and store average power from original data: subtract the offset!
          dPow100 = fileFITS.getAveragePower((NAXIS[0] - 100) / 2, (NAXIS[0] + 100) / 2,
                                             (NAXIS[1] - 100) / 2, (NAXIS[1] + 100) / 2);
          // Example: mean 116 minus 16 gives 100; divided by gain 1.995 gives 50.1; divided by
          // exposure 0.5 gives 100.2; log10 gives about 2.0. Any result at or below zero is stored
          // as 0.
          dPow100 -= 16;
          dPow100 /= uGain.getValueDouble();
          if (dExposure > 0)
            dPow100 /= dExposure;
          dPow100 = dPow100 <= 0 ? 0
                    : 1. * Math.log10(dPow100);
          // The point is plotted against tDate, which is the parsed name time or the default time,
          // and output 1 is repainted after every frame.
          outputData[1].setUnit(TUnit.Unit.dB);
          outputData[1].addDataPoint(new TUnit("P 100x100", dPow100,
                                               TUnit.Unit.NONE),
                                     tDate, -1);
          rePaint(1, false, null);

          // get exposure value from original FITS card...
          cardValue = fileFITS.getCardValue("EXPOS_US");
          if (cardValue != null
              && cardValue instanceof Integer)
          {
            uExposure.setValue(((Integer) cardValue).intValue()
                               * 1E-6);
          }

          // get scale factor used for conversion to image...
          uScale.setValue(fileFITS.getScaleFactor());

          // we are done with original FITS frame
          fileFITS.finalize();
          // Nulling it stops the finally block from finalizing the same file a second time.
          fileFITS = null;

          fileNextFrame = new File(fileDirNextFrame,
                                   String.format("img%06d.%s",
                                                 countFrames, sExtensionMakePPM));
          // Frame counter 3 of 10 files gives 30%.
          int p = (int) Math.round((countFrames * 100. / frames.length));
          plotPanelFrame.setPlotLabel(frame.getName() + "  : " + p + "%");
          plotPanelFrame.rePaint();
          TSystem.sleep(133);

          // A case-insensitive "ppm" hands the frame to the movie maker and always advances the
          // counter. Any other extension writes bImage with ImageIO and advances the counter only
          // on success.
          if (sExtensionMakePPM.toUpperCase().equals("PPM"))
          {
            setResizable(false);
            addFrameToMovieMaker(movMaker, fileNextFrame.getParent());
            setPlotLabel(fileNextFrame.getAbsolutePath()
                         + "  : " + p + "%", Color.BLUE);
            countFrames++;
          }
          else
          {
            // The label shows the written size in kB, or "-(" in red when ImageIO reports no
            // writer.
            boolean bSuccess = ImageIO.write(bImage,
                                             sExtensionMakePPM.toUpperCase(),
                                             fileNextFrame);
            setPlotLabel(fileNextFrame.getAbsolutePath() + " :"
                         + (bSuccess ? ((fileNextFrame.exists()
                                         ? fileNextFrame.length() : 0) / 1024) + " kB"
                            : "-("),
                         bSuccess ? Color.BLUE : Color.RED);
            if (bSuccess)
              countFrames++;
          } // success
        } // try
        catch (VBException e)
        {
          // A failing frame is logged and skipped; the progress counters below still advance for
          // it.
          e.printStackTrace();
        }
        catch (FileNotFoundException e)
        {
          e.printStackTrace();
        }
        catch (IOException e)
        {
          e.printStackTrace();
        }
        finally
        {
          if (fileFITS != null)
            fileFITS.finalize();
        }

        // Counts every attempted file, including failed ones, so the progress bar reaches 100% at
        // the end.
        countProcessed++;
        setProgressBarValue(countProcessed * 100. / frames.length,
                            fileCurrent.getName() + "  ");
        TSystem.println(fileCurrent.getName() + ":  "
                        + (int) Math.round((countProcessed * 100. / frames.length))
                        + "%");
      } // for frames
      // Called once more after the loop with the same directory as in each pass.
      addFrameToMovieMaker(movMaker, fileNextFrame.getParent());

      // The mpeg is offered only when the private thread was not asked to stop, and it is built
      // only after the user confirms.
      if (!privateThread.stopRequested)
        if (countFrames > 0
            && TDialog.showMessage("\n\n\t\t" + TSystem.className(this)
                                   + ":\n\n\tMake mpeg movie?").equals(TDialog.ANSWER.OK))
          makeMPEG(fileDirNextFrame, countFrames);
    } // if at least one file found

    setProgressBar(false);
    setPlotLabel(getPlotLabel(), Color.BLACK);

    setResizable(true);

    TSystem.println(getClass().getSimpleName()
                    + ".privateThreadRun(VBEvent aVBEvent)"
                    + "stop.");

    // Because && binds tighter than ||, the program exits without a dialog when this is the main
    // processor; the EXIT? question is asked only when this is the sole child.
    AProcessor mainAProcessor = getMainProcessor();
    if (mainAProcessor.equals(this)
        || mainAProcessor.getChildrenCount() == 1
            && mainAProcessor.getChildProcessor(0).equals(this)
            && TDialog.showMessage("\n\tEXIT?")
            .equals(TDialog.ANSWER.OK))
    {
      System.exit(0);
    }
  }
  /**
   * Whether to scale each frame; asked from the user once
   **/
  private TUnit uScaled = null;
  /**
   * Scaling factor of recently processed image
   **/
  private TUnit uScale = new TUnit("Scaled", -1., TUnit.Unit.NONE);

  /**
   * Lazy and cached: the dialog appears on the first call only, and OK means true.
   */
  private TUnit getUScaled()
  {
    if (uScaled == null)
      uScaled = new TUnit("uScaled",
                          TDialog.showMessage("\n\n\tScale images?")
                          == TDialog.ANSWER.OK,
                          TUnit.Unit.NONE);
    return uScaled;
  }
  /**
   * Electronic gain of camera
   **/
  private TUnit uGain = new TUnit("Gain", -1, TUnit.Unit.NONE);
  /**
   * Exposure time in seconds
   **/
  private TUnit uExposure = new TUnit("Exposure", -1., TUnit.Unit.SEC);

  /**
   * Runs the external movie script on the ppm frames in the given
   * directory, passing the frame count on its standard input.
   */
  private void makeMPEG(File fileDirNextFrame, int count)
  {
    String sCMD;
    sCMD = "ls " + fileDirNextFrame.getAbsolutePath() + " *." + "ppm";
    sCMD = "VaBe makeMovie" + " " + fileDirNextFrame.getAbsolutePath()+File.separator + " " + "ppm";

    // run the movie script as a subprocess
    Process procMEncoder = TSystem.executeCommandLine(sCMD);
    BufferedReader stdInput = new BufferedReader(new InputStreamReader(procMEncoder.getInputStream()));
    final BufferedReader stdError = new BufferedReader(new InputStreamReader(procMEncoder.getErrorStream()));
    BufferedWriter stdOutput = new BufferedWriter(new OutputStreamWriter(procMEncoder.getOutputStream()));
    try
    {
      // For 12 frames the script reads the lines "12", "n" and "y" on its standard input.
      String sInput = String.format("%d\nn\ny\n", count);
      System.out.println("Command '" + sCMD
                         + "':  writing to stdin:\n" + sInput);

      stdOutput.write(sInput);
      stdOutput.flush();
      // Closing stdin sends end-of-file, so the script does not wait for more input.
      stdOutput.close();
      stdOutput = null;
      procMEncoder.getOutputStream().flush();
      procMEncoder.getOutputStream().close();

      System.out.println("Command '" + sCMD
                         + "':  wait for 3 minutes...\n");
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }

    String s = "";
    final StringBuffer sbError = new StringBuffer();
    // stderr is read on its own thread because a script that fills the error pipe would block, and
    // then stdout would never close.
    Thread errorDrain = new Thread(new Runnable()
    {
      @Override
      public void run()
      {
        try
        {
          String sErr;
          while ((sErr = stdError.readLine()) != null)
            sbError.append(sErr).append('\n');
        }
        catch (IOException e)
        {
          e.printStackTrace();
        }
      }
    });
    errorDrain.start();
    System.out.println("Here is the standard output of the command '"
                       + sCMD + "':\n");
    try
    {
      // readLine blocks until the script closes its stdout, so this method returns only after the
      // script finishes. stderr is drained alongside it on a separate thread.
      while ((s = stdInput.readLine()) != null)
        System.out.println(s);
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }

    System.out.println("Here is the standard error of the command '"
                       + sCMD + "' (if any):\n");
    try
    {
      // join returns once the script closes stderr, so all error text is printed after the
      // standard output.
      errorDrain.join();
      System.out.print(sbError);
    }
    catch (InterruptedException e)
    {
      e.printStackTrace();
    }
  }

  /**
   * A File naming the movie output, which also holds the recording process, its command line and
   * its pid so that the process can be stopped later.
   */
  public static class TRecord extends File implements Runnable
  {

    private static final long serialVersionUID = -7970710990969848012L;

    /**
     * Constructor
     */
    public TRecord(String aPathname, boolean bOverwrite, String aCMD)
            throws VBException
    {
      super(aPathname);

      // if movie file exists 
      if (exists())
      {
        // ask for overwrite
        if (!bOverwrite && !TDialog.showMessage("\n\tMovie file\n"
                                                + getAbsolutePath()
                                                + "\n\tEXISTS.  Overwrite?\n")
                .equals(TDialog.ANSWER.OK))
          throw new VBException(TSystem.className(this) + ": Cancelled overwrite"
                                + " '" + getAbsolutePath() + "'.");

        if (!delete())
          throw new VBException(TSystem.className(this) + ": Can't delete"
                                + " '" + getAbsolutePath() + "'.");
      }

      sCMD = aCMD;
      // The pid list is taken just before and just after exec, so a same-named process started in
      // between is seen as a second new pid.
      TBuffer pids0 = TSystem.getPID(aCMD);
      Object p = null;
      try
      {
        // Runtime.exec(String) splits the command on whitespace, so an output path containing
        // spaces becomes separate arguments.
        prc = Runtime.getRuntime().exec(aCMD);
      }
      catch (IOException e)
      {
        e.printStackTrace();
        throw new VBException(TSystem.className(this)
                              + ": IOException '" + e.getMessage() + "'");
      }
      TBuffer pids1 = TSystem.getPID(aCMD);
      // the new process is the one pid that was not there before
      boolean pidFound;
      // A pid is recorded only when exactly one new pid appears; otherwise pid stays -1 and
      // stopping falls back to ps.
      if ((pids1.getLength() - pids0.getLength()) == 1)
        for (int i1 = 0; i1 < pids1.getLength(); i1++)
        {
          pidFound = true;
          for (int i0 = 0; i0 < pids0.getLength(); i0++)
            if (pids1.iPointer()[i1] == pids0.iPointer()[i0])
            {
              pidFound = false;
              break;
            }
          if (pidFound)
          {
            pid = pids1.iPointer()[i1];
            return;
          }
        }
    }

    @Override
    public void run()
    {
      // Running this on a thread stops the recording it describes.
      stopRecordMyDesktop(this);
    }
    // Runnable

    public Process prc;
    /**
     * -1 means the pid could not be identified.
     */
    public int pid = -1;
    public String sCMD;
  }
// static class TRecord extends File

  public static final TRecord startRecordMyDesktop(String aPathname)
  {
    // 24 fps, no sound, whole screen, and an existing file is overwritten without asking.
    return startRecordMyDesktop(aPathname, true,
                                24, false, null);
  }

  public static final TRecord startRecordMyDesktop(String aPathname,
                                                   boolean bOverwrite,
                                                   int aFPS, boolean bSound,
                                                   Component aComponent)
  {
    String sCMD = null;

// add appropriate extension
    String sEXTENSION = ".ogv";
    // The check ignores case, so "a.OGV" is kept as it is and "a" becomes "a.ogv".
    if (!aPathname.toLowerCase().endsWith(sEXTENSION))
      aPathname += sEXTENSION;

    // use the given component or the entire screen
    Rectangle r = new Rectangle(aComponent == null
                                ? new Point(0, 0)
                                : aComponent.getLocation(),
                                aComponent == null
                                ? TSystem.screenSize()
                                : aComponent.getSize());
    // With the defaults this gives "recordmydesktop --no-cursor --fps 24 --no-sound -o a.ogv". A
    // component at (10,20) sized 300x200 adds " -x 10 -y 20 --width 300 --height 200"; the screen
    // rectangle is never passed.
    sCMD = String.format("recordmydesktop --no-cursor --fps %d%s",
                         aFPS, (bSound ? "" : " --no-sound"));
    if (aComponent != null)
      sCMD += String.format(" -x %d -y %d --width %d --height %d",
                            r.x, r.y, r.width, r.height);
    sCMD += String.format(" -o %s", aPathname);

    TRecord tRecord = null;
    try
    {
      // If construction throws, null is both returned and stored in TSystem.movieRecordProcess.
      tRecord = new TRecord(aPathname, bOverwrite, sCMD);
    }
    catch (VBException e)
    {
      e.printStackTrace();
    }

// set the system's process
    TSystem.movieRecordProcess = tRecord;

    return tRecord;
  }

  public static final TRecord stopRecordMyDesktop(TRecord tMovie)
  {
    // Returns null only after a known pid was killed and the process waited for; in every other
    // case the argument comes back unchanged.
    if (tMovie != null)
    {
      if (tMovie.pid > 0)
      {
// kill the process with pid...
        try
        {
          // kill without a signal option sends SIGTERM; waitFor then blocks until the recorder has
          // finished writing and exited.
          Runtime.getRuntime().exec(String.format("kill %d", tMovie.pid));
          System.out.print("\n\tFinalizing '" + tMovie.getAbsolutePath()
                           + "'...");
          tMovie.prc.waitFor();
          TSystem.println("   Done.");
          tMovie = null;
        }
        catch (IOException e)
        {
          e.printStackTrace();
        }
        catch (InterruptedException e)
        {
          e.printStackTrace();
        }
      }
      else
      {
        try
        {
          TSystem.sleep(113);
          // ps -C lists every process whose command name equals the first word of sCMD, so all
          // such recorders are killed, not only this one.
          Process proc = Runtime.getRuntime().exec(new String[]{"ps", "-C",
                                                                tMovie.sCMD.split(" ")[0]});
          proc.waitFor();

          TAnyEndianReader reader = new TAnyEndianReader(proc.getInputStream());

          int pid = -1;
          String s = reader.readLine();
          while (s != null)
          {
            try
            {
              // Only the first token of each line is parsed as the pid; the ps header line fails
              // to parse and is ignored by the empty catch.
              s = s.trim();
              int i = s.indexOf(" ");
              if (i >= 0)
                s = s.substring(0, i);
              pid = Integer.parseInt(s);
              Runtime.getRuntime().exec(String.format("kill %d", pid));
            }
            catch (Exception e)
            {
            }
            s = reader.readLine();
          }

          reader.close();
          reader = null;
        }
        catch (IOException e)
        {
          e.printStackTrace();
        }
        catch (InterruptedException e)
        {
          e.printStackTrace();
        }

      }
    }
    return tMovie;
  }
}
// class TMakeMovie
