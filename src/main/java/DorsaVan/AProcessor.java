/*
 * Base Swing window for a data processor that lays out one plot panel per input and per output
 * data set in a grid, keeps those data sets and draws them. Processors are linked into a
 * parent/child graph whose links are kept in both directions. Quit requests, status text, key
 * presses and pause toggling travel along those links, and disposal cascades down to children.
 * Data arrives through setDataIO, appendShift and the appendInputData overloads. addData then runs
 * processInputDataPart either on the caller's thread or on VBEventThreads started through
 * vbEventListenerList, with at most maxProcessingThreads of them tracked at once. A private event
 * thread can be paused, stepped from the keyboard and stopped through shared pause and stop flags;
 * subclasses supply allocation, input checks and the processing callbacks.
 */
package DorsaVan;

import ZendaLix.Fourier2;
import ZendaLix.System.StopWatch;
import ZendaLix.System.TDebugStopWatch;
import ZendaLix.System.TResource;
import ZendaLix.System.TSystem;
import ZendaLix.TAnyData;
import ZendaLix.TAnyType;
import ZendaLix.TAxis;
import ZendaLix.TBuffer;
import ZendaLix.TDateTime;
import ZendaLix.TOptParser;
import ZendaLix.TParameterBlock;
import ZendaLix.TUnit;
import ZendaLix.VBException;
import ZendaLix.sound.TSoundPlayerVB;
import ZendaLix.vizu.TDialog;
import ZendaLix.vizu.TMultiPanelWindow;
import ZendaLix.vizu.TPlotPanel;
import ZendaLix.vizu.TWindow;
import ZendaLix.vizu.TWindowContainer;

import MiteNex.IVBEventListener;
import MiteNex.VBEvent;
import MiteNex.VBEventListenerList;
import MiteNex.VBEventListenerList.VBEventThread;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowEvent;
import java.util.Timer;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;

/**
 * Base window of a data processor: holds input/output data shown in plot panels,
 * links to parent and child processors and runs processing on event threads.
 */
@SuppressWarnings({"unused", "Duplicates"})
public abstract class AProcessor extends TMultiPanelWindow implements IVBEventListener, KeyListener {

    /**
     * Toplevel module is supposed to allocate optionparser to use in its detendants.
     */
    protected static TOptParser optParser;

    // Returns the static parser shared by every processor; it stays null until a top-level module
    // assigns optParser, and the constructor then treats debug as off.
    public TOptParser getOptParser() {
        return optParser;
    }

    /**
     * Message texts.
     */
    public static final String sBadInputData = "Bad Input data";
    public static final String sProcessingError = "Error processing";
    // Format for a beats-per-minute figure: at least four characters wide with three significant
    // digits, switching to exponent notation for very large or small values.
    public static final String sBPMformat = "%4.3G [BPM]";

    // Bit flags for the mode of addData and the flag of the deprecated appendInputData; 1, 2 and 4
    // can be ORed together, and EMPTY_MASK is 0x7, covering all three bits. Example:
    // START_PROCESSING | PARALLEL is 5.
    public static int
        NO_PROCESSING = 0,
        START_PROCESSING = 1,
        SYNCHRONOUS = 2,
        PARALLEL = 4,
        EMPTY_MASK = 0x7
      ;

    public enum DATATYPE {
        DATA_TYPE_DEFAULT,
        DATA_TYPE_RAW,
        DATA_TYPE_PREPROCESSED_0
    };

    /**
     * @param processor: the parent processor (or null if none)
     * @param nInput: a number of input data
     * @param nOutput: a number of output data
     * @param title: window title; if null, it is built from the parent's title and c
     * @param c: class used in the generated title; if null, AProcessor is used
     */
    public AProcessor(AProcessor processor, int nInput, int nOutput, String title, Class<?> c) {
        // Delegates with lineWise set to true.
        this(processor, nInput, nOutput, title, c, true);
    }
    /**
     *
     * @param processor
     * @param nInput
     * @param nOutput
     * @param title
     * @param c
     * @param lineWise: var {@link #lineWise} ...
     */
    public AProcessor(AProcessor processor, int nInput, int nOutput, String title, Class<?> c, boolean lineWise) {
        // The grid is sized for nInput + nOutput panels by DorsaVan_2.nRowsXnColumns, whose result
        // is taken once for rows and once for columns. An explicit title wins. Otherwise a root
        // gets the simple name of c (or AProcessor), and a child gets "parentTitle.Class.N", where
        // N is the parent's getClassIndex(c) + 1, counted before this processor is linked.
        // Example: parent "Main" with two Filter processors already below its root gives
        // "Main.Filter.3". A parent's owner container is reused, so child windows share it.
        super(
            DorsaVan_2.nRowsXnColumns(nInput + nOutput, lineWise)[0],
            DorsaVan_2.nRowsXnColumns(nInput + nOutput, lineWise)[1],
            (title == null ?
                (
                 processor == null ?
                            (c == null ? AProcessor.class.getSimpleName() : c.getSimpleName())
                                        :
                            (
                             processor.getTitle() + "." +
                                            (c == null ?
                                                AProcessor.class.getSimpleName() : String.format("%s.%d",
                                                        c.getSimpleName(),
                                                        ((AProcessor) processor).getClassIndex(c) + 1 ))
                            )
                )
                                        :
             title
            )
           , (processor == null ? new TWindowContainer(null) : ((AProcessor) processor).getOwnerContainer())
        );
        // Must be set before initialize(), because every grid position computed there and later
        // depends on it.
        this.lineWise = lineWise;
        // Debug is on only when option -D exists, has BOOLEAN type and holds true; a missing
        // parser or option gives false.
        isDebug = (optParser == null || optParser.getOption("-D") == null ? false : optParser.getOption("-D").getType().equals(TAnyType.DataType.BOOLEAN) && optParser.getOption("-D").getValueBoolean());
        // Both arrays start with null entries; slots are filled by the allocateIOdata family,
        // setDataIO or the first append.
        this.inputData = new TAnyData[nInput];
        this.outputData = new TAnyData[nOutput];
        // Labels the panels, so it needs the arrays created just above.
        initialize();
        setPlotLabel("In " + nInput + ", Out " + nOutput);
        setStatusLabel("Ready.");
        this.addKeyListener(this);
        // Registers this processor on its own listener list, so that fireVBEvent and
        // startProcessingAsync reach its onVBEvent.
        addVBEVentListener(this);
        addMenus(false);
        // Links both ways and also puts the parent on this processor's listener list; it runs
        // after initialize, so panel setup never sees parents.
        addParentProcessor(processor);
        // resources is static: it is loaded once, from the main processor's class. If TResource
        // throws VBException, it stays null and the next constructed processor tries again.
        if (resources == null) {
            AProcessor mainProcessor = getMainProcessor();
            // the program's main object, whose jar parameters and resources are read
            if (TSystem.mainClassObject == null)
                TSystem.mainClassObject = mainProcessor;
            try {
                resources = new TResource(mainProcessor.getClass());    // < resources of the main processor's class
            }
            catch (VBException e) {
            }
        }
        rePaint();
    }

    // Shared by all processors; filled from the main processor's class by the first constructor
    // that succeeds.
    protected static TResource resources = null;
    // Target length for input data when appendInputData is asked to release; older points beyond
    // it are dropped from the data before appending.
    protected int maxNPointsToShow = 1024;
    public void setmaxNPointsToShow(int maxNPointsToShow) {
        this.maxNPointsToShow = maxNPointsToShow;
    }
    // The event thread whose pauseRequested and stopRequested flags are read and written by
    // isPaused, setPaused, isRunning and stop. It is set by addData and startPrivateThread, and
    // cleared by stop or by the private listener when its run ends.
    protected VBEventThread privateThread = null;
    protected Fourier2 fft = null;
    protected Timer timer = null;

    //<editor-fold desc="Data">

    /**
     * Add data, fit it's length either by SHIFT or CIRCULAR.
     */
    public enum APPEND_DATA_MODE {NORMAL, SHIFT, CIRCULAR};

    /**
     * How to append data: (default) SHIFT or CIRCULAR
     */
    protected APPEND_DATA_MODE appendDataMode = APPEND_DATA_MODE.SHIFT;

    // While false, addData clears the PARALLEL bit, so parallel requests fall back to serial
    // processing.
    private boolean allowingParallel = false;

    public boolean isAllowingParallel() {
        return allowingParallel;
    }

    public void setAllowingParallel(boolean allowingParallel) {
        this.allowingParallel = allowingParallel;
    }

    protected boolean isDebug = false;

    private DATATYPE dataType = DATATYPE.DATA_TYPE_DEFAULT;

    public DATATYPE getDataType() {
        return dataType;
    }

    public void setDataType(DATATYPE dataType) {
        this.dataType = dataType;
    }

    // A single reusable unit; getRTR overwrites and returns this same object.
    protected TUnit uRTR = new TUnit("RTR (real-time-rate)", 1., TUnit.Unit.NONE);

    // Computes (eT - sT) / eT as a percentage. Example: sT = 20, eT = 100 gives 80 %. With eT = 0
    // the double division yields NaN or an infinity. The shared uRTR is mutated, so any earlier
    // returned reference shows the new value.
    public TUnit getRTR(long sT, long eT) {
        uRTR.setUnit(TUnit.Unit.PerCent);
        uRTR.setValue(100. * ((double) (eT - sT) / eT));
        return uRTR;
    }

    //</editor-fold>

    //<editor-fold desc="Sound">

    protected TSoundPlayerVB soundPlayer = null;

    // The player is created on first use; f picks the DO note frequency, otherwise SI, both at
    // volume 127.
    public final void beep(boolean f) {
        if (soundPlayer == null)
            soundPlayer = new TSoundPlayerVB();
        if (soundPlayer != null)
            soundPlayer.PlaySound((f ? TSoundPlayerVB.NOTE.DO.getBtFreq() : TSoundPlayerVB.NOTE.SI.getBtFreq()), 127);
    }

    //</editor-fold>

    //<editor-fold desc="Navigation">

    /** <p>Window brought to the top while stepping */
    private Window activeWindow = null;

    public Window getActiveWindow() {
        return activeWindow;
    }

    /**
     * <p>Bring <b>activeWindow</b> (or this window, if null) to the top
     */
    public void setActiveWindow(Window activeWindow) {
        // Does nothing for non-frame windows. A null argument brings this processor's own window
        // up, but the null is still stored as the active window.
        if (isFrame()) {
            this.activeWindow = activeWindow;
            if (activeWindow == null) {
                TWindow.bringToTop(getWindow());
            } else {
                TWindow.bringToTop(activeWindow);
            }
        }
    }

    /**
     * Add shutdown hook that disposes this processor when the JVM exits (only for EXIT_ON_CLOSE windows).
     */
    public void addShutdownHook() {
        // Registers the hook at most once, and only for EXIT_ON_CLOSE windows; the hook thread
        // runs shutDownThreadRunnable, which calls dispose.
        if ((this.getDefaultCloseOperation() == JFrame.EXIT_ON_CLOSE) && (shutDownThread == null)) {
            shutDownThread = new Thread(shutDownThreadRunnable, this.getClass().getSimpleName() + ".shutDownThreadRunnable");
            Runtime.getRuntime().addShutdownHook(shutDownThread);
        }
    }

    //</editor-fold>

    /**
     * Icon drawn from the first icon image of this window.
     */
    protected Icon icon = new Icon() {
        // Draws the first icon image scaled to 10 x 16 pixels at (x, y); draws nothing when the
        // window has no icon images.
        @Override
        public void paintIcon(Component c, Graphics g, int x, int y) {
            Image im = (getIconImages() == null) ? null : (getIconImages().size() > 0 ? getIconImages().get(0) : null);
            if (im != null) {
                g.drawImage(im, x, y, 10, 16, null);
            }
        }
        @Override
        public int getIconWidth() {
            // Reports the unscaled image width, which Image.getWidth(null) gives as -1 while still
            // unknown, and 0 when there is no icon image.
            Image im = (getIconImages() == null) ? null : (getIconImages().size() > 0 ? getIconImages().get(0) : null);
            if (im != null) {
                return im.getWidth(null);
            }
            return 0;
        }
        @Override
        public int getIconHeight() {
            // Same lookup as the width, for the unscaled height.
            Image im = (getIconImages() == null) ? null : (getIconImages().size() > 0 ? getIconImages().get(0) : null);
            if (im != null) {
                return im.getHeight(null);
            }
            return 0;
        }
    };

    /**
     * Adds the "Parameters" menu and, optionally, the "File" menu.
     * @param withFileMenu
     */
    public void addMenus(boolean withFileMenu) {
        // Menus are added only to frames. The item labels double as action commands: "Edit
        // parameters" and "Quit" are matched by text in actionPerformed.
        if (isFrame()) {

            JMenu jmMainMenuBar = addJMenu("Parameters", null, 0);
            jmMainMenuBar.setMnemonic(KeyEvent.VK_R);

            addJMenuItem("Edit parameters", jmMainMenuBar, KeyEvent.VK_E);

            if (withFileMenu) {
                // The File menu is optional; its "Screenshot" item is not matched in
                // actionPerformed here, so it falls through to super.actionPerformed.
                JMenu jmFile = addJMenu("File", null, 0);
                jmFile.setMnemonic(KeyEvent.VK_F);
                jmFile.addSeparator();
                addJMenuItem("Screenshot", jmFile, KeyEvent.VK_H).setBackground(new Color(0, 0, 0xFF, 0x3F));
                jmFile.addSeparator();
                addJMenuItem("Quit", jmFile, KeyEvent.VK_Q).setBackground(Color.RED);
                jmFile.addSeparator();
            }
        }
    }

    // For a non-null message, stops the progress bar, shows the text in red, stores it and returns
    // true. For null, it clears errorMessage and returns false.
    protected boolean isError(String mess) {
        if (mess != null) {
            setProgressBar(false);
            setStatusLabel(mess, Color.red);
            errorMessage = mess;
            return true;
        } else {
            errorMessage = null;
            return false;
        }
    }

    //<editor-fold desc="StatusLabel">
    protected Color statusLabelColorLast = Color.BLACK;
    // Text saved before each replacement, so that a later call with a null message can put it
    // back.
    protected String statusLabelTextLast = "statusLabelTextLast-0";
    // A null message re-shows the saved text. Otherwise the new text (appended to the current
    // label when append is set) replaces the label, after the current label is saved. Example:
    // label "Loading", mess ". done", append true shows "Loading. done" and saves "Loading".
    // Colour comes from c, else the label's foreground, else the last colour used. levelDown > 0
    // copies the result to the direct parents, < 0 to the direct children; it goes one level only,
    // because they receive setStatusLabel rather than this method.
    public final void setStatusMessage(String mess, boolean append, java.awt.Color c, int levelDown) {
        String s;
        if (mess == null) {
            s = statusLabelTextLast;
        } else {
            s = (append && getStatusLabel() != null ? getStatusLabel().getText() : "") + mess;
            statusLabelTextLast = (getStatusLabel() == null ? null : getStatusLabel().getText());
        }

        Color currColor = (c == null ? (getStatusLabel() == null ? statusLabelColorLast : getStatusLabel().getForeground()) : c);
        this.setStatusLabel(s, currColor);
        if (levelDown > 0) {    // < to parents
            for (int i = 0; i < parentProcessors.size(); i ++) {
                AProcessor prc = (AProcessor) parentProcessors.get(i);
                if (prc != null) {
                    prc.setStatusLabel(s, currColor);
                }
            }
        } else if (levelDown < 0) {    // < to children
            for (int i = 0; i < childrenProcessors.size(); i ++) {
                AProcessor prc = (AProcessor) childrenProcessors.get(i);
                if (prc != null) {
                    prc.setStatusLabel(s, currColor);
                }
            }
        }
        statusLabelColorLast = (currColor == null ? statusLabelColorLast : currColor);
     }
    //</editor-fold>

    //<editor-fold desc="Check processor arguments">
    /**
     * Checks that arg is a TUnit[] with at least nPars non-null leading elements.
     * @return null if valid, else an error text
     **/
    protected final String checkArguments(final int nPars, final Object arg) {
        // Returns null when arg is a TUnit[] at least nPars long whose first nPars entries are
        // non-null; entries beyond nPars are not checked. Example: nPars = 2 and {u, null, u}
        // gives "bad arg[1] = null". A null or non-array arg gives "bad arg = …".
        if (arg != null && (arg instanceof TUnit[])) {
            TUnit[] argArray = (TUnit[]) arg;
            if (argArray.length >= nPars) {
                for (int i = 0; i < nPars; i++) {
                    if (argArray[i] == null) {
                        return "bad arg[" + i + "] = " + argArray[i];
                    }
                }
                return null;
            }   // if (argArray.length < nPars)
            else {
                return "too short arg.length = " + argArray.length;
            }
        } else {
            return "bad arg = " + arg;
        }
    }
    //</editor-fold>

    //<editor-fold desc="Parents, Children:  2 X Vector, maintain, signalChildrenProcessors events of other processors">
    /**
     *<p>Counts the instances of class c among the children (recursively) of the main processor.
     *
     */
    public int getClassIndex(Class<?> c) {
        // Climbs first-parent links to the root, then sums the counts over the root's children's
        // subtrees. The root itself is not counted. Matching is by exact class, so subclasses of c
        // are not counted.
        Integer I = 0;
        AProcessor mP = this, p = null;
        while (mP.parentProcessors.size() > 0) {
            mP = (AProcessor) mP.parentProcessors.get(0);
        }
        for (int i = 0; i < mP.childrenProcessors.size(); i ++) {
            p = (AProcessor) mP.childrenProcessors.get(i);
            if (p != null) {
                I += p.getClassIndexInChildren(c);
            }
        }
        return I;
    }
    private int getClassIndexInChildren(Class<?> c) {
        // Counts this processor when its runtime class equals c, plus all descendants recursively.
        // A processor reachable through two parents is counted once per path.
        int I = (getClass().equals(c) ? 1 : 0);
        AProcessor p = null;
        for (int i = 0; i < childrenProcessors.size(); i ++) {
            p = (AProcessor) childrenProcessors.get(i);
            if (p != null) {
                I += p.getClassIndexInChildren(c);
            }
        }
        return I;
    }

    protected TAnyData[] inputData = null;
    protected TAnyData[] outputData = null;
    // The index is not range-checked, and the returned slot may be null.
    public TAnyData getDataIO(int i, boolean input) {return (input ? inputData[i] : outputData[i]);}

    // Stores a new TAnyData built from the argument (or null), binds it to the slot's panel and
    // repaints. For null, assignPlotPanel returns early, but the slot has already been set to null
    // here.
    public void setDataIO(TAnyData anyData, int i, boolean input) {
        TAnyData anyData_ = (anyData == null ? null : new TAnyData(anyData));
        if (input) {
            inputData[i] = anyData_;
        } else {
            outputData[i] = anyData_;
        }
        assignPlotPanel(anyData_, i, input);
        rePaint(i, input, anyData_);
    }

    /**
     * A list of thread launcher(s)
     */
    protected VBEventListenerList vbEventListenerList = new VBEventListenerList();
    // Decides how DorsaVan_2 maps a data index to a grid cell; it is fixed once the constructor
    // has run.
    protected boolean lineWise = true;
    // FIFO of event threads used by waitForQueuedThreads, so that non-parallel processing started
    // from event threads runs one after another.
    protected Vector<VBEventThread> queuedThreads = new Vector<>();
    protected int maxQueueLenght = 8;
    /**
     * Launch a new event & thread.
     */
    protected VBEventThread startPrivateThread(VBEvent vbEvent, IVBEventListener vbEventListener) {
        // Delivers vbEvent to the single listener and returns the VBEventThread that
        // fireSingleEvent produces for it.
        return vbEventListenerList.fireSingleEvent(vbEvent, vbEventListener);
    }
    // Acts only when PARALLEL is clear and the caller runs on a VBEventThread; otherwise it
    // returns at once. It drains the queue from the head, waiting on each other live thread, then
    // appends the caller, so the next caller waits for this one. A JVM thread calls notifyAll on
    // itself when it ends, which is what wakes these waits.
    private void waitForQueuedThreads(int mode, long timeOut) {
        if ((mode & PARALLEL) == 0) {
            Thread currThread = Thread.currentThread();
            if (currThread instanceof VBEventThread) {
                VBEventThread vbThread = (VBEventThread) currThread;
                VBEventThread rdThread = null;
                while (queuedThreads.size() > 0) {
                    rdThread = (VBEventThread) queuedThreads.get(0);
                    if (rdThread != null && rdThread != vbThread && rdThread.isAlive()) {
                        // wait needs the thread's monitor. Rechecking isAlive inside the lock
                        // avoids waiting forever on a thread that ended before the lock was taken.
                        synchronized (rdThread) {
                            long waitStartTime = System.nanoTime();
                            if (isDebug) {
                                System.out.println("\n\t\t\t" + getClass().getSimpleName() + ".waitForQueuedThreads: Waiting for " + rdThread.getName() + "...");
                            }
                            try {
                                if (timeOut > 0) {
                                    // A positive timeOut bounds the wait to that many
                                    // milliseconds; the head is dropped afterwards even if it is
                                    // still running.
                                    rdThread.wait(timeOut);
                                } else {
                                    if (rdThread.isAlive()) rdThread.wait();    // < our private thread is suspended here...
                                }
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            if (isDebug) {
                                System.out.println("\t\t" + getClass().getSimpleName() + ".waitForQueuedThreads: Waiting done for " + rdThread.getName() + ":" + (System.nanoTime() - waitStartTime) + " [ns]\n");
                            }
                        }
                    }
                    // The head is removed in every case: after waiting, or when it was null, dead
                    // or the caller itself.
                    queuedThreads.remove(0);
                }
                queuedThreads.add(vbThread);
            }
        }
    }

//</editor-fold>

    // <editor-fold desc="Parents, Children">

    /**
     * Parent and child processors; links are kept in both directions.
     */
    protected Vector<AProcessor> parentProcessors = new Vector<>();
    protected Vector<AProcessor> childrenProcessors = new Vector<>();

    public int getParentsCount() {
        return parentProcessors.size();
    }

    public int getChildrenCount() {
        return childrenProcessors.size();
    }

    public AProcessor getParentProcessor(int i) {
        return parentProcessors.get(i);
    }

    // Follows first-parent links up to a processor with no parents; returns this for a root.
    public AProcessor getMainProcessor() {
        AProcessor proc = this;
        AProcessor parProc = null;
        if (parentProcessors.size() > 0) {
            parProc = (AProcessor) parentProcessors.get(0);
            while (parProc != null) {
                proc = parProc;
                if ((proc.parentProcessors == null) || (proc.parentProcessors.size() < 1)) {
                    break;
                }
                parProc = (AProcessor) proc.parentProcessors.get(0);
            }
        }
        return proc;
    }

    public AProcessor getChildProcessor(int i) {
        return childrenProcessors.get(i);
    }


    // Null and already-linked parents are ignored. That duplicate check is what stops the mutual
    // call through addChildProcessor from recursing. The parent also joins this processor's
    // listener list, so events fired here reach it.
    public void addParentProcessor(AProcessor processor) {
        if (processor != null) {
            if (parentProcessors.indexOf(processor) < 0) {
                parentProcessors.add(processor);
                vbEventListenerList.addVBEventListener(processor);
                processor.addChildProcessor(this);
            }
        }
    }

    // Mirror of addParentProcessor: the child is registered as a listener here, and the reverse
    // link is added with the same duplicate guard.
    public void addChildProcessor(AProcessor processor) {
        if (processor != null) {
            if (childrenProcessors.indexOf(processor) < 0) {
                childrenProcessors.add(processor);
                vbEventListenerList.addVBEventListener(processor);
                processor.addParentProcessor(this);
            }
        }
    }

    // Reaches direct parents only; each parent decides whether to pass the signal further up.
    public void signalParentProcessors(AProcessor prc, int I, String mess) {
        for (int i = 0; i < parentProcessors.size(); i ++) {
            AProcessor parPrc = getParentProcessor(i);
            if (parPrc != null) {
                parPrc.signalFromChildProcessor(prc, I, mess);
            }
        }
    }

    // Reaches direct children only, through their signalFromParentProcessor.
    public void signalChildrenProcessors(AProcessor prc, int I, String mess) {
        for (int i = 0; i < childrenProcessors.size(); i ++) {
            AProcessor childPrc = getChildProcessor(i);
            if (childPrc != null) {
                childPrc.signalFromParentProcessor(prc, I, mess);
            }
        }
    }

    public void signalAllProcessors(AProcessor prc, int I, String mess) {
        signalParentProcessors(prc, I, mess);
        signalChildrenProcessors(prc, I, mess);
    }

    // Posts quit code -13 to this processor as if from a child. signalFromChildProcessor either
    // exits here or forwards the request upward until an EXIT_ON_CLOSE processor handles it.
    protected void quit() {
        signalFromChildProcessor(this, -13, "Quit requested");
    }

    public final void quit(Object requester) {
        // && binds tighter than ||, so a request from this processor itself quits without a
        // dialog. Any other requester, including null, is asked and quits only on OK.
        if ((requester instanceof AProcessor) && requester.equals(this) || (TDialog.showMessage("\n\tQuit requested by " + (requester == null ? "ANONYM" : requester.getClass().getCanonicalName()) + ":\n\n\t Quit?").equals(TDialog.ANSWER.OK))) {
            quit();
        }
    }

    public void signalFromChildProcessor(AProcessor prc, int code, String messg) {
        // Only code -13 with text "Quit requested" is handled, so messg must be non-null whenever
        // code is -13. At an EXIT_ON_CLOSE window, a request from itself exits straight away,
        // while one from another processor asks first. Elsewhere it is forwarded to all parents
        // with the original requester.
        if ((code == -13) && (messg.equals("Quit requested"))) {
            if (getDefaultCloseOperation() == JFrame.EXIT_ON_CLOSE) {
                if (equals(prc) || (TDialog.showMessage("\n\t'" + prc.getTitle() + "' requests Quit.") == TDialog.ANSWER.OK)) {
                    dispose();
                    System.exit(0);
                }
            } else {
                signalParentProcessors(prc, code, "Quit requested");
            }
        }
    }

    public void signalFromParentProcessor(AProcessor prc, int code, String messg) {
        // Code -13 with "Dispose" disposes this processor; finalize sends exactly this to its
        // linked processors.
        if ((code == -13) && (messg.equals("Dispose"))) {
            dispose();
        }
    }

    protected String errorMessage = null;

    public String getErrorMessage() {
        return errorMessage;
    }

    //</editor-fold>

    //<editor-fold desc="VbEvent(s)">
    public final VBEvent
        processInputDataEvent = new VBEvent(this, this, 0, "processInputDataEvent", -1)
      , processingParsEditedEvent = new VBEvent(this, this, 0, "processingParameterBlock has been edited", -2)
    ;
    public static final VBEvent processInputDataFinishedEvent = new VBEvent(null, null,
            0, "processInputDataFinishedEvent", null);
    //</editor-fold>

    //<editor-fold desc="Init(s)">

    private void initialize() {
        // Input i is labelled in the cell for grid index i, and output i in the cell for nInput +
        // i, matching assignPlotPanel, rePaint and getPlotPanel.
        String s = null;
        int[] ind = null;
        TPlotPanel pp = null;
        for (int i = 0; i < inputData.length; i ++) {
            //<editor-fold desc="Legend, Label ...">
            s = "Input data " + i;
            ind = DorsaVan_2.indices(getNlines(), getNcolumns(), i, lineWise);
            pp = getPlotPanel(ind[0], ind[1]);
            pp.setPlotLabel(s);
            //</editor-fold>
        }
        for (int i = 0; i < outputData.length; i ++) {
            //<editor-fold desc="Legend, Label ...">
            s = "Output data " + i;
            ind = DorsaVan_2.indices(getNlines(), getNcolumns(), i + inputData.length, lineWise);
            pp = getPlotPanel(ind[0], ind[1]);
            pp.setPlotLabel(s);
            //</editor-fold>
        }
        // Closing hides the window by default. Ctrl+W in keyPressed disposes only under
        // DISPOSE_ON_CLOSE, so with this default it does nothing.
        setDefaultCloseOperation(javax.swing.JFrame.HIDE_ON_CLOSE);
        double size = 2.1;
        // Size 2.1 for both dimensions and a right-top placement are applied only when there is no
        // owner container.
        if (getOwnerContainer() == null) {
            setSize(size, size);
            setLocation(TSystem.relativeLocation(this, TSystem.Position.RIGHT_TOP));
        }
        rePaint();
    }

    // Null data returns null and leaves the slot untouched. Otherwise the data is shown in its
    // cell and marked with setVisibleIn(panel, false), and the same object is stored in the slot.
    // The slot is updated even when no panel exists at that cell; the return value is then null.
    public TPlotPanel assignPlotPanel(final TAnyData anyData, int i, boolean input) {
        if (anyData == null) {
            return null;
        }
        TPlotPanel TPP_ = null;
        int[] indices = null;
        if (input) {
            indices = DorsaVan_2.indices(getNlines(), getNcolumns(), i, lineWise);
            TPP_ = getPlotPanel(indices[0], indices[1]);
            if (TPP_ != null) {
                TPP_.setPlotLabel(null);
                TPP_.setData(anyData);
                anyData.setVisibleIn(TPP_, false);
            }
            inputData[i] = anyData;
            return TPP_;
        } else {
            indices = DorsaVan_2.indices(getNlines(), getNcolumns(), i + inputData.length, lineWise);
            TPP_ = getPlotPanel(indices[0], indices[1]);
            if (TPP_ != null) {
                TPP_.setData(anyData);
                TPP_.setPlotLabel(null);
                if ((anyData) != null) {
                    anyData.setVisibleIn(TPP_, false);
                }
            }
            outputData[i] = anyData;
            return TPP_;
        }
    }

    // A null array, or one longer than inputData, fails at once. Example: two input slots and
    // three elements give "Bad Input data: too long inputDataArray: 3 > 2". Each element gets the
    // rank check, then the subclass check for its index, stopping at the first error. An empty
    // array passes. errorMessage is overwritten with the result, including null.
    public String testInputData(final TAnyData[] dataArray) {
        String error = null;
        if (dataArray != null) {
            if (inputData.length >= dataArray.length) {
                for (int k = 0; k < dataArray.length; k++) {
                    error = testInputData(dataArray[k]);
                    if (error != null) {
                        break;
                    } else {
                        error = testInputData(dataArray[k], k);
                        if (error != null) {
                            break;
                        }
                    }
                }
            } else {
                error = sBadInputData + ": too long inputDataArray: " + dataArray.length + " > " + inputData.length;
            }
        } else {
            error = sBadInputData + ": inputDataArray = " + dataArray;
        }
        errorMessage = error;
        return error;
    }

    // Accepts only non-null data of rank 1, and also overwrites errorMessage with its result.
    protected String testInputData(final TAnyData data) {
        String error = null;
        if (data != null) {
            if (data.getRank() != 1) {
                error = sBadInputData + ": Rank != 1: anInputData = " + data;
            }
        } else {
            error = sBadInputData + ": anInputData = " + data;
        }
        errorMessage = error;
        return error;
    }
    //</editor-fold>

    /**
     * The last timestamp of appended data
     */
    private TUnit uLastTimePoint = null;

    public TUnit getLastTimePoint() {
        // Created on first request with value 0 seconds; the same object is returned afterwards.
        TUnit unit_ = uLastTimePoint;
        if (unit_ == null)
            unit_ = (uLastTimePoint = new TUnit("Last Time Point", 0., TUnit.Unit.SEC));
        return unit_;
    }

    /**
     * number of appendings
     */
    private long lDataAppended = 0;

    // Incremented only by the deprecated appendInputData, after a successful append.
    public long getNDataAppended() {
        return lDataAppended;
    }

    // A null or empty buffer and an out-of-range slice are ignored. An empty slot gets the buffer
    // as its first data through appendInputData or appendOutputData. Existing data gets
    // appendShift(buffer) applied to the stored object.
    public void appendShift(TBuffer buffer, int slice, boolean input) {
        if ((buffer != null) && (buffer.getLength() > 0)) {
            TAnyData data = null;
            if (input) {
                if ((slice >= 0) && (slice < inputData.length)) {
                    if ((data = inputData[slice]) == null) {
                        appendInputData(new TAnyData(buffer), slice, 0, false);
                        return;
                    }
                } else {
                    return;
                }
            } else {
                if ((slice >= 0) && (slice < outputData.length)) {
                    if ((data = outputData[slice]) == null) {
                        appendOutputData(new TAnyData(buffer), slice, 0);
                        return;
                    }
                } else {
                    return;
                }
            }
            data.appendShift(buffer);
        }
    }

    // Out-of-range indices are silently ignored. In range, allocateIOdata(anyData, …) builds the
    // object (overridable) and assignPlotPanel binds it and stores it in the slot.
    public final void allocateIOdata0(TAnyData anyData, int ind, boolean input) {
        if (input) {
            if ((ind >= 0) && (ind < inputData.length)) {
                assignPlotPanel(allocateIOdata(anyData, ind, input), ind, input);
            }
        } else {
            if ((ind >= 0) && (ind < outputData.length)) {
                assignPlotPanel(allocateIOdata(anyData, ind, input), ind, input);
            }
        }
    }

    // Every input slot, then every output slot, is allocated by the subclass with a null argument
    // array, then bound to its panel. Slots the subclass leaves null are skipped by
    // assignPlotPanel.
    public final void allocateIOdata() {
        for (int j = 0; j < 2; j++) {
            int N = (j == 0 ? inputData.length : outputData.length);
            for (int i = 0; i < N; i ++) {
                allocateIOdata(i, (j == 0), (TUnit[]) null);
                TAnyData data = (j == 0 ? inputData[i] : outputData[i]);
                assignPlotPanel(data, i, (j == 0));
            }
        }
    }

    // Same as the no-argument version, but the same arg array is passed to every slot.
    public final void allocateIOdata(TUnit ...arg) {
        for (int j = 0; j < 2; j++) {
            int N = (j == 0 ? inputData.length : outputData.length);
            for (int i = 0; i < N; i ++) {
                allocateIOdata(i, (j == 0), arg);
                TAnyData data = (j == 0 ? inputData[i] : outputData[i]);
                assignPlotPanel(data, i, (j == 0));
            }
        }
    }

    /* Abstract(s) */
    protected abstract void allocateIOdata(int i, boolean input, TUnit ...arg);

    // Default hook used by allocateIOdata0; subclasses can override it to shape new slots.
    protected TAnyData allocateIOdata(final TAnyData anyData, int i, boolean input) {
        return new TAnyData(anyData);
    }

    protected TAnyData allocateIOdata(final TBuffer buffer, int i, boolean input) {
        return new TAnyData(buffer);
    }

    // Writes the buffer into slice 0 of anyData from nullIndex on, ring-buffer style, for INT data
    // only. Other types call VBException.stopHere and return nullIndex, as do null arguments and a
    // type mismatch. Copying stops at the end of the slice without wrapping. Example: dimension
    // 10, nullIndex 7, length 5 copies 3 values into 7..9 and returns (7 + 5) % 10 = 2.
    public int updateData(TAnyData anyData, final TBuffer buffer, int nullIndex) {
        int k = nullIndex;
        if ((anyData != null) && (buffer != null) && (anyData.getType().equals(buffer.getType()))) {
            int[] src = null;
            int[] dst = null;
            switch (anyData.getType()) {
                case INT:
                    src = buffer.iPointer();
                    dst = anyData.getSliceBuffer(0).iPointer();
                    break;
                default:
                    VBException.stopHere(anyData.getType());
                    return k;
            }
            System.arraycopy(
                    src
                            , 0
                    , dst, nullIndex
                    , Math.min(buffer.getLength(), (anyData.getDimension(0) - nullIndex)));
            k = ((nullIndex + buffer.getLength()) % anyData.getDimension(0));
        }
        return k;
    }

    // An empty slot is allocated from anyData and bound to its panel, and that allocation holds
    // the data. Otherwise, with release set, old + new - maxNPointsToShow leading points are
    // released first. Example: 1000 + 100 - 1024 releases 76, leaving 1024 after the append.
    // Non-positive counts are ignored by releaseInputData, so short data is kept whole.
    public void appendInputData(final TAnyData anyData, int ind, int position, boolean release) {
        int[] indices = null;
        TAnyData data = null;
        TPlotPanel TPP = null;
        if ((data = inputData[ind]) == null) {
            allocateIOdata0(anyData, ind, true);
            data = (inputData[ind]);
            indices = DorsaVan_2.indices(getNlines(), getNcolumns(), ind, lineWise);
            TPP = getPlotPanel(indices[0], indices[1]);
            // Rebinds the panel to the object actually stored in the slot, which may differ from
            // anyData when allocateIOdata is overridden.
            TPP.setPlotLabel(null);
            TPP.setData(data);
        } else {
            if (release) {
                releaseInputData(ind, inputData[ind].getDimension(0) + anyData.getDimension(0) - this.maxNPointsToShow);
            }
            data.appendData(anyData);
        }
    }

    // Same flow as the overload above, but only count elements of anyData, starting at position,
    // are appended to existing data. The release count still uses the full length of anyData.
    public void appendInputData(final TAnyData anyData, int ind, int position, int count, boolean release) {
        int[] indices = null;
        TAnyData data = null;
        TPlotPanel TPP = null;
        if ((data = inputData[ind]) == null) {
            allocateIOdata0(anyData, ind, true);
            data = (inputData[ind]);
            indices = DorsaVan_2.indices(getNlines(), getNcolumns(), ind, lineWise);
            TPP = getPlotPanel(indices[0], indices[1]);
            TPP.setPlotLabel(null);
            TPP.setData(data);
        } else {
            if (release) {
                releaseInputData(ind, inputData[ind].getDimension(0) + anyData.getDimension(0) - this.maxNPointsToShow);
            }
            data.appendData(anyData, position, count);
        }
    }

    // An empty slot is allocated from the buffer. With release, k = old + new - maxNPointsToShow.
    // When k equals the old length, slice 0 is overwritten in place and nothing is appended.
    // Example: old 1024, buffer 1024, max 1024 gives k = 1024. Otherwise k points are released and
    // the buffer is appended. Example: old 1024, buffer 100 releases 100 and ends at 1024.
    public void appendInputData(final TBuffer buffer, int ind, int position, boolean release) {
        int k = -1;
        if (inputData[ind] == null) {
            allocateIOdata0(allocateIOdata(buffer, ind, true), ind, true);
        } else {
            if (release) {
                if (0 != (k = (inputData[ind].getDimension(0) + buffer.getLength() - this.maxNPointsToShow))) {
                    if (k == inputData[ind].getDimension(0)) {
                        TBuffer aBuffer = inputData[ind].getSliceBuffer(0);
                        aBuffer.copyFrom(buffer);
                        return;
                    } else {
                        releaseInputData(ind, k);
                    }
                }
            }
            inputData[ind].appendData(buffer);
        }
    }

    /**
     * A subroutine, which should be run when a next part of data is ready for processing.
     * Data appended are to be found in args.
     */
    public abstract String processInputDataPart(final int iDataIndex, final int iMODE, final int pos, final int length, TUnit ...args);

    /**
     * ARGUMENTS (signal pars)
     */
    public class TProcArgs {
        public int iDataIndex;
        public int iMODE;
        public int pos;
        public int length;
        /**
         * Holds one addData request for parallelListener; the args array is kept as passed.
         */
        public TProcArgs(int iDataIndex, int iMODE, int pos, int length, TUnit ...args) {
            this.iDataIndex = iDataIndex;
            this.iMODE = iMODE;
            this.pos = pos;
            this.length = length;
            this.args = args;
        }
        public TUnit[] args = null;
    };
    // Runs on the event thread that addData starts. It unpacks TProcArgs and calls
    // processInputDataPart. The result goes into the shared errorMessage, so with several threads
    // the last one to finish wins. A non-TProcArgs argument is only reported in debug mode.
    private IVBEventListener parallelListener = new IVBEventListener() {
        @Override
        public void removeVBEVentListener(IVBEventListener vbEventListener) {
        }
        @Override
        public void onVBEvent(VBEvent event) {
            if (event.arg instanceof TProcArgs) {
                TProcArgs pro = (TProcArgs) event.arg;
                errorMessage = processInputDataPart(pro.iDataIndex, pro.iMODE, pro.pos, pro.length, pro.args);
                if (errorMessage != null) {
                    setStatusLabel(errorMessage);
                }
            } else if (isDebug) {
                System.out.println("\n\t\t\tBAD VBEvent.arg = '" + event.arg + "'\n");
            }
        }
        @Override
        public void addVBEVentListener(IVBEventListener vbEventListener) {
        }
        @Override
        public void setOwner(Object owner) {
        }
    };
    // Upper bound on vThreads checked by addData for both the parallel and the serial path.
    protected int maxProcessingThreads = 1;    // MAX number of parallel processing threads;  default is set to 1
    // Threads started by addData that are still counted against maxProcessingThreads.
    private Vector<VBEventThread> vThreads = new Vector<>();
    // Without START_PROCESSING, nothing runs. PARALLEL is cleared unless allowed. Example: mode 5
    // with parallel disallowed becomes 1 and takes the serial path. SYNCHRONOUS wins over PARALLEL
    // and returns processInputDataPart's message from the caller's thread. Both threaded paths
    // return null, and the thread's error ends up in errorMessage.
    public final String addData(int iDataIndex, int iMODE, int pos, int count, TUnit ... args) {
        String message = null;
        if ((iMODE & START_PROCESSING) != 0) {
            if (!isAllowingParallel()) {
                iMODE &= ~PARALLEL;
            }
            if ((iMODE & SYNCHRONOUS) != 0) {
                Thread theThread = Thread.currentThread();
                if (theThread instanceof VBEventThread) {
                    // Recording the calling event thread lets pause, step and stop act on the
                    // synchronous run.
                    privateThread = (VBEventThread) theThread;
                }
                message = processInputDataPart(iDataIndex, iMODE, pos, count, args);
            } else if ((iMODE & PARALLEL) != 0) {
                VBEventThread cThread = null;
                boolean needToWait = true;
                // The scan restarts after each removal, because remove(i) shifts the following
                // entries.
                while (needToWait) {
                    needToWait = false;
                    for (int i = 0; i < vThreads.size(); i++) {
                        cThread = (vThreads.get(i));
                        // Threads that are null, dead or interrupted no longer count against the
                        // limit.
                        if (!((cThread != null) && (cThread.isAlive()) && !cThread.isInterrupted())) {
                            vThreads.remove(i); // < without remove, number of threads would grow forever;
                            needToWait = true;
                            break;
                        }
                    }
                }
                if (vThreads.size() < maxProcessingThreads) {
                    //<editor-fold desc="turn on processing thread ...">
                    cThread = vbEventListenerList.fireSingleEvent(
                        new VBEvent(this, this, iMODE, TSystem.className(this) + ".cThread-serial"
                            , (new TProcArgs(iDataIndex, iMODE, pos, count, args))), parallelListener);
                    vThreads.add(cThread);
                    privateThread = cThread;
                    //</editor-fold>
                } else {
                    // At the limit, this part is not queued: it is dropped and only the status
                    // label reports it.
                    setStatusLabel("   Late  (too many parallel threads: >= " + maxProcessingThreads + ")");    // < wait ...
                }
            } else {    // < SERIAL
                VBEventThread cThread = null;
                // Blocks until there is room by waiting on the oldest thread, then removing it.
                // With the default limit 1, each part waits for the previous one to end, so parts
                // are processed in order.
                while (vThreads.size() >= maxProcessingThreads) {
                    cThread = (vThreads.get(0));
                    if ((cThread != null) && (cThread.isAlive())) {
                        try {
                            synchronized (cThread) {
                                long waitStartTime = System.nanoTime();
                                if (isDebug) {
                                    System.out.println("\t\t" + getClass().getSimpleName() + ".addData: Waiting for " + cThread.getName() + ":...");
                                }
                                if (cThread.isAlive()) {
                                    // Returns when the thread ends, since a terminating thread
                                    // notifies its own monitor. The isAlive check inside the lock
                                    // avoids waiting on a thread that has already ended.
                                    cThread.wait();
                                }
                                if (isDebug) {
                                    System.out.println("\t\t" + getClass().getSimpleName() + ".addData: Waiting done for " + cThread.getName() + ":" + (System.nanoTime() - waitStartTime) + " [ns]\n");
                                }
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    vThreads.remove(0);
                }
                // After the loop there is room, unless maxProcessingThreads is zero or less, in
                // which case the part is reported late and not run.
                if (vThreads.size() < maxProcessingThreads) {
                    cThread = vbEventListenerList.fireSingleEvent(
                        new VBEvent(this, this, iMODE, TSystem.className(this) + ".cThread-serial"
                            , (new TProcArgs(iDataIndex, iMODE, pos, count, args))), parallelListener);
                    vThreads.add(cThread);
                    privateThread = cThread;
                }   else {
                    setStatusLabel("   Late  :-(");    // < wait ...
                }
            }
        } else {
            message = "Processing not started";
        }
        return message;
    }

    // Accepts a TAnyData (slice 0 is used) or a TBuffer, and appends only the elements from
    // delimiterIndex to the end. N = length - delimiterIndex must lie in 1..length, so
    // delimiterIndex must be 0..length-1. Example: length 100, delimiter 40 appends 60. With
    // START_PROCESSING it then runs processing synchronously, or fires the asynchronous processing
    // event.
    @Deprecated
    public String appendInputData(final TUnit anIData, int iIData, int delimiterIndex, int iANFlag) {
        String message = null;
        TBuffer buffer = null;
        int N = 0;    // < number of elements to append
        int nBefore = 0;    // < number of input points available before appending anIData
        if ((anIData != null) && (inputData != null) && (iIData >= 0) && (iIData < inputData.length)) {
            int iAppClass = -1; // -1: buffer was not specified or messed;
            TAnyData anyData = null;
            if (anIData instanceof TAnyData) {
                N = (buffer = (anyData = (TAnyData) anIData).getSliceBuffer(0)).getLength();
                iAppClass = 0;
            } else if (anIData instanceof TBuffer) {
                N = (buffer = (TBuffer) anIData).getLength();
                iAppClass = 1;
            } else {
                message = sBadInputData + ": bad type = " + anIData.getClass().getSimpleName() + "; anInputData = " + anIData;
                errorMessage = message;
                return message;
            }
            // Overwrites the N computed in the branches above with the count after the delimiter.
            N = buffer.getLength() - delimiterIndex;
            if ((N < 1) || (N > buffer.getLength())) {
                message = sBadInputData + ": bad number of points to append: srcPos = " + delimiterIndex + "; anInputData = " + anIData;
                errorMessage = message;
                return message;
            }
            // Trimming to maxNPointsToShow happens only when this call does not also start
            // processing.
            boolean deleteIfLongerThan = ((iANFlag & START_PROCESSING) == 0);
            TAnyData anyInputData = inputData[iIData];
            // Length before appending; it becomes the Integer argument of the asynchronous event,
            // which onVBEvent hands to processInputData.
            nBefore = ((anyInputData == null) ? 0 : anyInputData.getDimension(0));
            switch (iAppClass) {
                case 0: {
                    // The subclass check runs on the whole incoming data, not only on the tail
                    // being appended.
                    message = testInputData((TAnyData) anIData, iIData);
                    if (message == null) {
                        // only the part after the delimiter is appended
                        TAnyData tail = new TAnyData(anIData, new TAxis((TUnit) anyData.getAxis(0)));
                        tail.appendData(anyData, delimiterIndex, N);
                        appendInputData(tail, iIData, 0, deleteIfLongerThan);
                    } else {
                        errorMessage = message;
                        return message;
                    }
                    break;
                }
                case 1: {
                    // The tail receives the buffer's elements from delimiterIndex on.
                    TBuffer tail = new TBuffer(buffer, 0);
                    tail.append(buffer, delimiterIndex);
                    appendInputData(tail, iIData, 0, deleteIfLongerThan);
                    break;
                }
                default: {
                    message = "Bad iAppClass = " + iAppClass;
                    errorMessage = message;
                    return message;
                }
            }
            // Reached only when the append succeeded; an invalid index or null data skips both the
            // append and this count.
            lDataAppended++;
        }

        if ((message == null) && ((iANFlag & START_PROCESSING) != 0)) {
            if ((iANFlag & SYNCHRONOUS) != 0) {
                if (anIData instanceof TAnyData) {
                    // startProcessingSync ignores the data it is given and processes slot iIData
                    // with flag 0.
                    message = startProcessingSync(iIData, (TAnyData) anIData);
                } else if (anIData instanceof TBuffer) {
                    message = startProcessingSync(iIData, new TAnyData((TBuffer) anIData));
                } else {
                    message = "Bad Input data: bad type = " + anIData.getClass().getSimpleName() + "; anInputData = " + anIData;
                    errorMessage = message;
                    return message;
                }
            } else {
                // An unbounded wait (-1) for earlier queued event threads, so successive
                // asynchronous starts do not overlap unless PARALLEL is set.
                waitForQueuedThreads(iANFlag, -1);
                startProcessingAsync(iIData, nBefore, iANFlag);
            }
        }
        // errorMessage always ends up equal to the returned result, so a successful call clears an
        // earlier error.
        errorMessage = message;
        if (message != null) {
            setStatusLabel("Processing FAILED: " + getErrorMessage(), Color.RED);
        }
        return message;
    }

    // The first call allocates the slot from anOData; later calls append the whole of anOData. It
    // returns null in every case.
    public String appendOutputData(final TAnyData anOData, int iIData, int delimiterIndex) {
        String message = null;
        if (outputData[iIData] == null) {
            allocateIOdata0(anOData, iIData, false);
        } else {
            outputData[iIData].appendData(anOData);
        }
        return message;
    }

    // Wraps the pre-append length as the event argument and the data index in the event. It fires
    // to every listener on vbEventListenerList, including this processor, whose onVBEvent selects
    // it by message and Integer argument.
    private void startProcessingAsync(int iIData, int nDataShotsAdded, int iANFlag) {
        VBEvent VBE = new VBEvent(this, null
                , START_PROCESSING, processInputDataEvent.getMessage(), nDataShotsAdded);
        VBE.setDataIndex(iIData);
        this.fireVBEvent(VBE);
    }

    // The local variable shadows the field, and the field is set explicitly afterwards; anyData is
    // ignored.
    public String startProcessingSync(int iIData, final TAnyData anyData) {
        String errorMessage = null;
        errorMessage = processInputData(iIData, 0);
        this.errorMessage = errorMessage;
        return errorMessage;
    }

    /**
     * Number of processed input points, released from all input data by {@link #releaseInputData()}.
     */
    protected int nProcessedPoints = 0;

    /**
     * Release first nProcessedPoints of every input data
     *
     */
    protected void releaseInputData() {
        // Releases the same count from every non-null input slot, then resets the counter to 0
        // even when it was zero or negative.
        if (nProcessedPoints > 0) {
            for (int i = 0; i < inputData.length; i ++) {
                if (inputData[i] != null) {
                    releaseInputData(i, nProcessedPoints);
                }
            }
        }
        nProcessedPoints = 0;
    }

    protected void releaseInputData(int iIn, int nDataPoints) {
        // Bad indices, null slots and non-positive counts are ignored. The plot label then shows
        // the length before and after. Example: releasing 76 of 1100 points gives "InData[0][1100]
        // released -> 1024".
        if ((iIn >= 0) && (iIn < inputData.length) && (nDataPoints > 0)) {
            TAnyData gentlemensInputData = inputData[iIn];
            if (gentlemensInputData != null) {
                int NN = gentlemensInputData.getDimension(0);
                (gentlemensInputData).reduceLength(nDataPoints);
                setPlotLabel("InData[" + iIn + "][" + NN + "] released -> " + inputData[iIn].getDimension(0));
            }
        }
    }


    //<editor-fold desc="paint(s)">
    public void rePaintPlotPanel(int i, int j) {
    }

    public void rePaint(int i, boolean input) {
        // Repaints whatever data the panel already holds.
        rePaint(i, input, null);
    }

    // Outputs sit after inputs, at grid index nInput + i. Without new data, the panel's own data
    // is repainted, or the bare panel. With new data, the panel is rebound. If the data does not
    // equal the slot's current object, it is also stored into the slot through assignPlotPanel.
    public void rePaint(int i, boolean input, TAnyData paintWithData) {
        int[] ind = null;
        if (input) {
            ind = DorsaVan_2.indices(getNlines(), getNcolumns(), i, lineWise);
        } else {
            ind = DorsaVan_2.indices(getNlines(), getNcolumns(), (i + inputData.length), lineWise);
        }
        if (ind != null) {
            TPlotPanel TPP = getPlotPanel(ind[0], ind[1]);
            if (TPP != null) {
                if (paintWithData == null) {
                    TAnyData aData = TPP.getAnyData();
                    if (aData != null) {
                        aData.rePaint(true, TPP);
                    } else {
                        TPP.rePaint();
                    }
                } else {
                    TPP.setData(paintWithData);
                    if (!paintWithData.equals(input ? inputData[i] : outputData[i])) {
                        assignPlotPanel(paintWithData, i, input);
                    }
                }
            }
        }
    }

    // Visits every grid cell, not only the data slots, repainting its data or, for an empty panel,
    // the component itself.
    public void rePaint() {
        TPlotPanel TPP = null;
        for (int i = 0; i < getNlines(); i ++) {
            for (int j = 0; j < getNcolumns(); j ++) {
                TPP = getPlotPanel(i, j);
                if (TPP != null) {
                    TAnyData aData = TPP.getData();
                    if (aData != null) {
                        aData.rePaint(true, TPP);
                    } else {
                        TPP.repaint();
                    }
                }
            }
        }
    }

    // Inputs first, then outputs. Each slot is passed as the paint data, so null slots just
    // repaint their panels.
    public void rePaintData() {
        for (int i = 0; i < 2; i ++) {
            boolean inp = (i == 0);
            TAnyData[] data = (inp ? inputData : outputData);
            for (int j = 0; j < data.length; j ++) {
                rePaint(j, inp, data[j]);
            }
        }
    }
    //</editor-fold>

    // <editor-fold desc="Input Data process">

    public abstract String processInputDataSyncronously(int iIn, final TAnyData anInData);

    /**
     * @param iIn: input data index
     * @param iANFlag: number of input points passed with the processing event (0 when synchronous)
     */
    public abstract String processInputData(int iIn, int iANFlag);

    // Subclass check for one input index. It runs after the rank check in
    // testInputData(TAnyData[]) and on incoming data in the deprecated appendInputData; null means
    // the data is accepted.
    public abstract String testInputData(final TAnyData anInData, int iIn);
    //</editor-fold>

    //<editor-fold desc="Initialize Processing Parameter(s)">

    protected abstract void initializeParameters();
    //</editor-fold>

    //<editor-fold desc="Signalling output data ready">

    /**
     * Removes null entries from the children list.
     */
    protected void signalOutputDataReady() {
        AProcessor AMP_ = null;
        boolean needToWait = true;
        synchronized (childrenProcessors) {
            // The scan restarts after each removal, because removal shifts indices; it holds the
            // list's monitor meanwhile.
            while (needToWait) {
                needToWait = false;
                for (int i = 0; i < childrenProcessors.size(); i++) {
                    AMP_ = (AProcessor) childrenProcessors.get(i);
                    if (AMP_ == null) {
                        childrenProcessors.remove(i);
                        needToWait = true;
                        break;
                    }
                }
            }
            for (int i = 0; i < childrenProcessors.size(); i++) {
                AMP_ = (AProcessor) childrenProcessors.get(i);
                if (AMP_ != null) {
                }
            }
        }
    }
    //</editor-fold>

    /**
     * Runs {@link #processInputData(int, int)} on a {processInputDataEvent} with an Integer argument.
     *
     * @param event
     */
    @Override
    public void onVBEvent(VBEvent event) {
        if (this.isDebug) System.out.println(this.getClass().getSimpleName() + ".onVBEvent: " + event);
        // Only events carrying processInputDataEvent's message and an Integer argument are
        // handled. The integer, the input length before the append, becomes the second argument of
        // processInputData; other events are ignored.
        if (event.getMessage().equals(processInputDataEvent.getMessage())) {
            if (event.arg instanceof Integer) {
                errorMessage = processInputData(event.getDataIndex(), (Integer) (event.arg));
                if (getErrorMessage() != null) {
                    setStatusLabel("Processing FAILED: " + getErrorMessage(), Color.RED);
                }
            }
        }
    }

    @Override
    public void addVBEVentListener(IVBEventListener vbEventListener) {
        vbEventListenerList.addVBEventListener(vbEventListener);
    }

    @Override
    public void removeVBEVentListener(IVBEventListener vbEventListener) {
        vbEventListenerList.removeVBEventListener(vbEventListener);
    }

    // The file name is built from the runtime class's canonical name, so each subclass reads its
    // own parameter file.
    protected TParameterBlock processingParameterBlock = new TParameterBlock(getClass().getCanonicalName() + ".processingParameterBlock.txt");

    protected void reAllocateProcessingParameterBlock() {
        // Replaces the block with a new one for the same file name while holding this object's
        // lock; System.gc is only a hint to the JVM.
        synchronized (this) {
            this.processingParameterBlock = null;
            System.gc();
            this.processingParameterBlock = new TParameterBlock(getClass().getCanonicalName() + ".processingParameterBlock.txt");
        }
    }

    public TParameterBlock getProcessingParameterBlock() {
        // Rebuilds the block when it is null, or when it is empty and was not loaded from a
        // resource file.
        if ((processingParameterBlock == null) || ((processingParameterBlock.size() == 0) && !processingParameterBlock.hadResourceFile())) {
            reAllocateProcessingParameterBlock();
        }
        return processingParameterBlock;
    }

    /**
     * Checker passed to the edit dialog of {@link #processingParameterBlock}.
     */
    protected TUnit.ICheckUnit editParameterBlockChecker = null;

    //<editor-fold desc="Parameters and menu">
    public boolean editProcessingParameterBlock() {
        // The private thread is paused during the edit dialog, and its previous pause state is
        // restored afterwards. A successful edit fires processingParsEditedEvent's message with
        // the block as argument, before onEditParameterBlock runs. Non-frame windows return false
        // without editing.
        if (isFrame()) {
            boolean wasPaused = isPaused();
            setPaused(true);
            boolean edited = processingParameterBlock.edit(getTitle() + ": processingParameterBlock", getWindow(), 780., editParameterBlockChecker), cancelled = processingParameterBlock.isCancelled();
            if (isDebug) System.out.println("edited = " + edited);
            if (edited) {
                vbEventListenerList.fireVBEvent(new VBEvent(this, processingParameterBlock, START_PROCESSING, processingParsEditedEvent.getMessage(), processingParameterBlock));
            }
            onEditParameterBlock(edited, cancelled);
            setPaused(wasPaused);
            return edited;
        } else {
            return false;
        }
    }

    /**
     * To override in order to do something once processing Parameter Block  has been edited.
     *
     * @param edited
     * @param cancelled
     */
    abstract protected  void onEditParameterBlock(boolean edited, boolean cancelled);

    public TUnit getProcessingParameter(String pName) {
        // Reads the current field directly, without the rebuild done by
        // getProcessingParameterBlock.
        return processingParameterBlock.getParameterByName(false, pName);
    }

    //</editor-fold>

    //<editor-fold desc="Title">
    @Override
    public String toString() {
        return getClass().getSimpleName();
    }
    //</editor-fold>

    //<editor-fold desc="Window Listeners">
    @Override
    public void windowClosing(WindowEvent e) {
        // Only logs the event; what closing does is set by the default close operation.
        System.out.println("\n\t" + this.getClass().getSimpleName() + ".windowClosing(e): e = " + e + "\n");
    }

    public void fireVBEvent(VBEvent ev) {
        vbEventListenerList.fireVBEvent(ev);
    }
    //</editor-fold>

    //<editor-fold desc="Actions">
    public void actionPerformed(ActionEvent e) {
        // Menu items are matched by their text. "Close" and "Quit" return after acting, and any
        // other command is passed to the superclass.
        String aC = e.getActionCommand();
        if (e.getSource() instanceof JMenuItem) {
            if (aC.equals("Edit parameters")) {
                if (editProcessingParameterBlock()) {
                }
                return;
            } else if (aC.equals("Close")) {
                dispose();
                return;
            } else if (aC.equals("Quit")) {
                quit();
                return;
            }
        }
        boolean threaded = false;
        if (threaded) {
            if (thrMenu == null) {
                thrMenu = new ThreadedMenu(this, e);
            };
        } else {
            super.actionPerformed(e);
        }
    }
    //</editor-fold>

    //<editor-fold desc="Threaded menu">
    protected ThreadedMenu thrMenu  = null;

    /**
     * Threaded menu
     */
    public class ThreadedMenu extends Thread {
        private AProcessor prc = null;
        private ActionEvent e = null;
        /**
         * The thread starts itself from the constructor, so creating a ThreadedMenu runs it at
         * once.
         */
        public ThreadedMenu(AProcessor prc, ActionEvent e) {
            this.prc = prc;
            this.e = e;
            this.start();
        }
        public boolean wasPaused = false;
        /**
         * Pauses the processor, waits 313 ms, runs actionPerformedThreaded and ignores any
         * exception it throws. It then restores the earlier pause state and clears thrMenu, so a
         * new threaded menu can start.
         */
        @Override
        public void run() {
            wasPaused = prc.isPaused();
            prc.setPaused(true);
            TSystem.sleep(313);
            try {
                prc.actionPerformedThreaded(e);
            }
            catch (Exception ex) {
            }
            prc.setPaused(wasPaused);
            prc.thrMenu = null;
        }
    };

    /**
     * Called from {@link ThreadedMenu} while processing is paused; to be overridden.
     */
    protected void actionPerformedThreaded(ActionEvent e) {
    }
    //</editor-fold>

    //<editor-fold desc="Dispose(s) & finalize">
    public void dispose() {
        // Stops the private thread, then removes this processor from each parent's children list.
        // Children are then disposed depth-first. Each child's dispose already removes it from
        // this list, so the extra remove is harmless and the loop ends when the list is empty.
        stop();
        AProcessor AMP_ = null;
        int iOfThisInEnvCh = -1;
        for (int i = 0; i < parentProcessors.size(); i ++) {
            AMP_ = (AProcessor) parentProcessors.get(i);
            if (AMP_ != null) {
                if ((iOfThisInEnvCh = AMP_.childrenProcessors.indexOf(this)) >= 0) {
                    AMP_.childrenProcessors.remove(iOfThisInEnvCh);
                }
            }
        }
        while (childrenProcessors.size() > 0) {
            (AMP_ = (AProcessor) childrenProcessors.get(0)).dispose();
            childrenProcessors.remove(AMP_);
            AMP_ = null;
        }
        if (getOwnerContainer() != null) {
            // out of the Window menus, then out of the list
            getOwnerContainer().remove(getWindow());
            getOwnerContainer().remove((Object) getWindow());
        }
        // The superclass dispose runs last, after every link and child has been handled.
        super.dispose();
    }

    public void finalize() {
        // Sends "Dispose" to direct parents and children. Only children act on it, because
        // signalFromChildProcessor handles just "Quit requested". The parameter block and sound
        // player are then released.
        activeWindow = null;
        this.stop();
        signalAllProcessors(this, -13, "Dispose");
        if (processingParameterBlock != null) {
            processingParameterBlock.finalize();
            processingParameterBlock = null;
        }
        if (soundPlayer != null) {
            soundPlayer.finalize();
            soundPlayer = null;
        }
        super.finalize();
    }
    //</editor-fold>

    //<editor-fold desc="Accept main-JMenuItem(s) key strokes">
    public void keyPressed(java.awt.event.KeyEvent e) {
        // Q quits whatever modifiers are held, provided the extended key code is Q or undefined
        // (0).
        if ((e.getKeyCode() == KeyEvent.VK_Q) && (e.getExtendedKeyCode() == KeyEvent.VK_Q || e.getExtendedKeyCode() == 0)) {
            quit();
            return;
        }
        // The modifiers must equal CTRL_MASK exactly, so Ctrl+Shift+W does not match. The key is
        // consumed here even when the close operation prevents disposal.
        if (getWindow() == e.getSource() && (e.getKeyCode() == KeyEvent.VK_W) && (e.getModifiers() == InputEvent.CTRL_MASK)) {
            if (this.getDefaultCloseOperation() == JFrame.DISPOSE_ON_CLOSE) {
                dispose();
            }
            return;
        } else if (isDebug) {
            System.out.println(getClass().getSimpleName() + ".keyPressed: " + e);
        }
    //</editor-fold>

        if (e.getKeyCode() == KeyEvent.VK_SPACE) {
            // Clears any step request, then toggles the pause of the private thread, or through
            // linked processors when there is no live one.
            setStepping(0);
            togglePaused();
            return;
        }
        switch (e.getKeyCode()) {
            //<editor-fold desc="Steps left/right (CTRL: 2, ALT: 3)">
            case KeyEvent.VK_LEFT:
                // Alt is tested before Ctrl, so Ctrl+Alt+Left steps by -3; Right mirrors this with
                // +1, +2 and +3.
                if ((e.getModifiersEx() & KeyEvent.ALT_DOWN_MASK) != 0) {
                    setStepping(-3);
                } else if ((e.getModifiersEx() & KeyEvent.CTRL_DOWN_MASK) != 0) {
                    setStepping(-2);
                } else {
                    setStepping(-1);
                }
                return;
            case KeyEvent.VK_RIGHT:
                if ((e.getModifiersEx() & KeyEvent.ALT_DOWN_MASK) != 0) {
                    setStepping(3);
                } else if ((e.getModifiersEx() & KeyEvent.CTRL_DOWN_MASK) != 0) {
                    setStepping(2);
                } else {
                    setStepping(1);
                }
                return;
            //</editor-fold>

            //<editor-fold desc="event transfer...">
            default:
                // Any other key goes to every parent's keyPressed, so it climbs to the roots. A
                // processor reached through several paths handles it once per path.
                for (int i = 0; i < parentProcessors.size(); i ++) {
                    ((AProcessor) (parentProcessors.get(i))).keyPressed(e);
                }
            //</editor-fold>
        }
    }

    //<editor-fold desc="Step-by-step processing, when pausing">

    /**
     * Step request set from {@link #keyPressed(KeyEvent)}; 0 means no stepping.
     */
    protected int step = 0;

    /**
     * @return true if a step is requested
     */
    public boolean isStepping() {
        return !(step == 0);
    }
    protected boolean doingStep = false;
    //</editor-fold>

    /**
     * Sets the step request; un-pauses when stepping while paused,
     * else calls {@link #onStep()} if there is no private thread.
     */
    public final void setStepping(int step) {
        // A non-zero step while paused un-pauses the private thread, so it runs to its next
        // onStep. Otherwise onStep is called directly, but only when there is no private thread.
        this.step = step;
        if (isStepping() && isPaused()) {
            setPaused(false);    // < switch it on...
        } else if (privateThread == null) {
            onStep();
        }
    }

    /**
     * Brings source (if a Window) to the top, speaks message (if any) and pauses for one step.
     *
     * @param source
     * @param message
     */
    public void onStep(Object source, String ...message) {
        // Returns at once when waitIfPaused reports a stop, which it also does on a thread that is
        // not a VBEventThread. When stepping, the source window (or this one) is brought up and
        // the message parts are joined with spaces turned into underscores. Example: "step ",
        // "one" become "step_one", passed to the eSpeakVB.bash command. The thread then pauses,
        // and the earlier active window is restored.
        if (waitIfPaused()) return;
        if (isStepping()) {
            Window aW = activeWindow;
            if (source instanceof Window) {
                setActiveWindow((Window) source);
            } else {
                setActiveWindow((Window) null);
            }
            if (message.length > 0) {
                String m = message[0];
                for (int i = 1; i < message.length; i++) {
                    m += message[i];
                }
                m = m.replaceAll(" ", "_");
                TSystem.doCMD("eSpeakVB.bash " + m, null, true);
            }
            onStep();
            setActiveWindow(aW);
        }
    }

    /**
     * Pauses and waits, if stepping.
     */
    protected void onStep() {
        // Pausing and then waiting blocks the calling event thread until a key un-pauses it or
        // stop is requested.
        if (isStepping()) {
            setPaused(true);
            waitIfPaused();
        }
    }

    public AProcessor getCaller() {
        AProcessor aMP = null;
        // Scans from the end, so the result is the last non-null parent, or null when there is
        // none.
        for (int i = getParentsCount() - 1; i >= 0; i --) {
            if (getParentProcessor(i) instanceof AProcessor) {
                aMP = getParentProcessor(i);
                break;
            }
        }
        return aMP;
    }
    //</editor-fold>

    //<editor-fold desc="Consume the rest of keyboard events (pass them to the parents)">

    @Override
    public void keyReleased(java.awt.event.KeyEvent e) {
        // Released and typed keys are forwarded to all parents in the same way as keyPressed's
        // default case.
        for (int i = 0;i < parentProcessors.size(); i ++) {
            ((AProcessor) (parentProcessors.get(i))).keyReleased(e);
        }
    }

    @Override
    public void keyTyped(java.awt.event.KeyEvent e) {
        for (int i = 0;i < parentProcessors.size(); i ++) {
            ((AProcessor) (parentProcessors.get(i))).keyTyped(e);
        }
    }
    //</editor-fold>

    //<editor-fold desc="">
    protected void stopWatchStart(int limit) {
        // Acts only with debugMode on and a stopwatch allocated; the laps are cleared once their
        // number exceeds limit, then timing restarts.
        if (debugMode && (stopWatch != null)) {
            if (stopWatch.size() > limit) {
                stopWatch.clear();
            }
            stopWatch.start();
        }
    }
    protected void stopWatchLap(String processProcedureMessage) {
        if (debugMode && (stopWatch != null)) {
            stopWatch.lap(getClass().getSimpleName() + "." + processProcedureMessage);
        }
    }
    protected void stopWatchReport() {
        if (debugMode && (stopWatch != null)) {
            stopWatch.report();
        }
    }
    /**
     * When set to TRUE, the {@link #stopWatch} (if allocated) is started, lapped and reported.
     */
    protected boolean debugMode = false;
    protected StopWatch stopWatch = null;
    protected TDebugStopWatch nanoStopWatch = null;
    protected long lLapTime = System.currentTimeMillis();
    public String lapTimeString() {
        // Milliseconds since the previous call, or since construction, converted to seconds;
        // example: 1500 ms gives 1.5. The reference time is then reset.
        String S = TDateTime.toStringTimeDelta(0.001 * (double) (System.currentTimeMillis() - lLapTime)) + " ";
        lLapTime = System.currentTimeMillis();
        return S;
    }
    //</editor-fold>

    public String classPrefix() {
        return getClass().getSimpleName();
    }

    //<editor-fold desc="Pause/ unpause of processing AND its timer">

    /**
     * @return true if {@link #privateThread} is alive and not paused
     */
    public boolean isRunning() {
        boolean R = true;
        if (R) {
            // False when there is no private thread, when it has ended, or when it is paused.
            return ((privateThread == null) || !privateThread.isAlive() || (privateThread.pauseRequested == true)) ? false : true;
        } else {
            return !false;
        }
    }

    /**
     * Waits while the event thread is paused.
     *
     * @return the thread's stopRequested, or TRUE if not called on an event thread
     */
    public boolean waitIfPaused(Thread ...tt) {
        // The first VBEventThread among the arguments is used, otherwise the current thread. Any
        // other thread returns true at once. An alive event thread that is stopping or not paused
        // returns its stopRequested at once. Otherwise the method blocks, blinking the plot label,
        // until the pause is lifted or a stop is requested.
        boolean stop = true;
        Thread t = null;
        for (int i = 0; i < tt.length; i ++) {
            if (tt[i] instanceof VBEventThread) {
                t = tt[i];
                break;
            }
        }
        if (t == null) t = Thread.currentThread();
        if ((t != null) && (t instanceof VBEventThread) && t.isAlive()) {
            VBEventThread rP = (VBEventThread) t;
            // stop captures stopRequested here; the branch is empty, so a stopped or un-paused
            // thread skips the waiting below.
            if (((stop = rP.stopRequested) || !rP.pauseRequested) || stop) {
            } else {
                if (isDebug) System.out.println(getClass().getSimpleName() + ".waitIfPaused(): current vbThread '" + rP + "' paused.");
                String mess1 = getPlotLabel(), mess0 = "Paused@" + new TDateTime(true).toString();
                Color fgFill = this.plotLabel.getForeground(), fg = java.awt.Color.RED;
                setPlotLabel(mess0, fg);
                boolean twf = false;
                // stop is refreshed on each pass, so a stop requested during the pause is
                // returned. Per cycle the red "Paused@…" text shows for 1400 ms and the original
                // label for 2000 ms (700 + 1300 ms sleeps).
                while (rP.pauseRequested && !(stop = rP.stopRequested)) {    // < blink the label while paused
                    TSystem.sleep(700);
                    if (!twf) {
                        setPlotLabel(mess0, fg);
                    } else {
                        setPlotLabel(mess1, fgFill);
                        TSystem.sleep(1300);
                    }
                    twf = !twf;
                }
                if (isDebug) System.out.println(getClass().getSimpleName() + ".waitIfPaused(): current vbThread '" + rP + "' un-paused.  retVal (stopRequested) = " + stop);
                setPlotLabel(mess1, fgFill);
            }
        }
        return stop;
    }

    public boolean isPaused() {
        boolean paused = false;
        // Reports false when there is no live private thread, even if linked processors are
        // paused.
        if ((privateThread != null) && privateThread.isAlive()) {
            paused = privateThread.pauseRequested;
        }
        return paused;
    }

    protected void togglePaused() {
        // Toggle request (0) with no originator, so a processor without a live thread starts the
        // propagation itself.
        setPaused(0, null, 0);
    }

    /**
     * Pause/un-pause the {@link #privateThread}, if alive.
     *
     * @param request
     */
    public void setPaused(boolean request) {
        // Only a live private thread is affected; linked processors are not.
        if (privateThread != null) {
            if (privateThread.isAlive()) {
                privateThread.pauseRequested = request;
            }
        }
    }

    // With a live private thread, 0 toggles its pause, a negative value pauses and a positive one
    // un-pauses. Without one, the call forwards to its parents (side 1), or to its children (side
    // -1) when it has no parents. A receiver returns when it is the originator or its own side
    // differs from the incoming side. Example: C forwards to parent P with side 1; if P has no
    // thread and no parents, its side is -1, so it stops there.
    private final void setPaused(int nToggled0FromL1orRAll2, AProcessor originator, int fromSide0WhereParentsL1ChildrenRAll2) {
        if ((privateThread != null) && privateThread.isAlive()) {
            privateThread.pauseRequested = (nToggled0FromL1orRAll2 == 0 ? !privateThread.pauseRequested : nToggled0FromL1orRAll2 < 0);
        } else {
            int fromSide = 0;
            Vector parents = null;
            if (parentProcessors.size() > 0) {
                parents = parentProcessors;
                fromSide = 1;
            } else {
                parents = childrenProcessors;
                fromSide = -1;
            }
            if (originator == null) {
                originator = this;
            } else if (equals(originator) || (fromSide0WhereParentsL1ChildrenRAll2 != fromSide)) {  // funct. recursion should return from the same end from where it came
                return;
            }
            AProcessor AMP = null;
            for (int i = 0; i < parents.size(); i ++) {
                AMP = ((AProcessor) parents.get(i));
                if (AMP != null) {
                    AMP.setPaused(nToggled0FromL1orRAll2, originator, fromSide);
                }
            }
        }
    }

    protected void stop() {
        if (privateThread != null) {
            if (privateThread.isAlive()) {
                // Clearing the pause first lets a thread blocked in waitIfPaused leave its loop
                // and see the stop flag.
                privateThread.pauseRequested = false; // < otherwise would hang in waitIfPaused(), while setting stopRequested=true...
                privateThread.stopRequested = true;
                try {
                    // Waits at most 300 ms on the thread's monitor, returning earlier if the
                    // thread ends. The thread is not interrupted, so it has to check stopRequested
                    // itself.
                    synchronized (privateThread) {
                        if (privateThread != null) {
                            privateThread.wait(300);
                        }
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (isDebug)
                    System.out.println(getClass().getSimpleName() + ".stop(): privateThread '" + privateThread + "' stopped.");
            }
        }
        // Cleared whether or not the thread has actually ended.
        privateThread = null;
    }

    protected void startPrivateThread() {
       // Any previous private thread is stopped first. The new event, with code -1357, is
       // delivered on a fresh event thread to privateThreadRunnableListener.
       stop();
       privateThread = vbEventListenerList.fireSingleEvent(new VBEvent(this, this, -1357, TSystem.className(this) + ".cThread-serial", null), privateThreadRunnableListener);
    }

    protected abstract void privateThreadReceive(VBEvent vbE);

    // Runs privateThreadReceive on the private thread and prints any exception, so the cleanup
    // below still runs. privateThread is cleared only if it still refers to this thread, so a
    // newer thread started meanwhile is kept.
    private IVBEventListener privateThreadRunnableListener = new IVBEventListener() {
        @Override
        public void removeVBEVentListener(IVBEventListener vbEventListener) {
        }
        @Override
        public void onVBEvent(VBEvent event) {
            try {
                privateThreadReceive(event);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (Thread.currentThread().equals(privateThread)) {
                privateThread = null;
            }
        }
        @Override
        public void addVBEVentListener(IVBEventListener vbEventListener) {
        }
        @Override
        public void setOwner(Object owner) {
        }
    };

    //</editor-fold>

    //<editor-fold desc="toolkit">
    public boolean isParentProcessor(Object processor) {
        // Checks direct parents only, using equals; null and non-processor arguments give false.
        boolean res = false;
        if (processor != null) {
            if (processor instanceof AProcessor) {
                AProcessor prc = (AProcessor) processor;
                for (AProcessor prc0 : parentProcessors) {
                    if (prc.equals(prc0)) {
                        res = true;
                        break;
                    }
                }
            }
        }
        return res;
    }

    public boolean isChildProcessor(Object processor) {
        // Same check, over the direct children.
        boolean res = false;
        if (processor != null) {
            if (processor instanceof AProcessor) {
                AProcessor prc = (AProcessor) processor;
                for (AProcessor prc0 : childrenProcessors) {
                    if (prc.equals(prc0)) {
                        res = true;
                        break;
                    }
                }
            }
        }
        return res;
    }

    public TPlotPanel getPlotPanel(int i, boolean input) {
        int[] ind = null;
        // Output i maps to grid index nInput + i, the same layout used by initialize and
        // assignPlotPanel.
        ind = DorsaVan_2.indices(getNlines(), getNcolumns(), (i + (input ? 0 : inputData.length)), lineWise);
        return getPlotPanel(ind[0], ind[1]);
    }

    //</editor-fold>

    /**
     * To be kept as private field:
     */
    private Thread shutDownThread = null;
    /**
     * To be kept as private field:
     */
    private Runnable shutDownThreadRunnable = new Runnable() {
        // Runs on the JVM's shutdown-hook thread and disposes this processor, which also disposes
        // its children.
        @Override
        public void run() {
            if (isDebug) System.out.println("\n\n\n\t\t" + getClass().getSimpleName() + " '" + getTitle() + "':  shutDownThread run...\n\n\n");
            dispose();
            if (isDebug) System.out.println("\n\n\n\t\t" + getClass().getSimpleName() + " '" + getTitle() + "':  shutDownThread exit.\n\n\n");
        }
    };

    /**
     * Put this window below the given processor (LEFT_BOTTOM), or relative to the screen if relation is null.
     *
     * @param relation
     */
    public void setRelativePosition(AProcessor relation, TSystem.Position pos) {
        // Without a relation, placement is left to TSystem.relativeLocation. With one, only
        // LEFT_BOTTOM moves the window, to just below the relation with left edges aligned. The
        // move happens only if the relation's bottom plus 13 pixels is above the screen bottom.
        // Example: y 100, height 400, screen 1080 gives 513 < 1080, so the window goes to y 500.
        if ((relation == null)) {
            TSystem.relativeLocation(this, pos);
        } else {
            Dimension wR = relation.getSize();
            Point wP = relation.getLocation();
            switch (pos) {
                case LEFT_BOTTOM:
                    if ((wP.y + wR.height + 13) < TSystem.screenSize().height) {
                        setLocation(wP.x, wP.y + wR.height);
                    }
                    break;
                default:
            }
        }
    }
}
