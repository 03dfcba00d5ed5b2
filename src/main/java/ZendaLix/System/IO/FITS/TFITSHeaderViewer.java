/*
 * Loads a FITS header with its data from a file or a stream, plots the data and a colour image
 * built from it, and lets the user move a rectangular cursor over the image to fill two lower
 * panels with the matching image crop and data region. Every read goes through read(), which takes
 * whatever objSource holds (an InputStream or a File), replaces fitsHeader, rebuilds imgData and
 * resets the region panels. The constructor, both load methods, the Open menu's private thread and
 * parameter changes all feed read(). objSource also acts as a busy marker: read() clears it, and
 * Open and Save as act only while it is null. The mouse listeners share cursorMode, rCursor and
 * imgCursor, and the shared post-drawer repaints all four panels from these fields.
 */
package ZendaLix.System.IO.FITS;

import TelleTo.TelleToBrowser;

import ZendaLix.System.TSystem;
import ZendaLix.TAnyData;
import ZendaLix.TDateTime;
import ZendaLix.TUnit;
import ZendaLix.VBException;
import ZendaLix.vizu.IDrawPlotPanel;
import ZendaLix.vizu.TDialog;
import ZendaLix.vizu.TPlotPanel;
import ZendaLix.vizu.VBGraphics;

import MiteNex.VBEvent;

import DorsaVan.AProcessor;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import javax.swing.JFileChooser;
import javax.swing.JMenuItem;
import javax.swing.filechooser.FileFilter;

/**
 ******************************************************************************
 *
 * TFITSHeaderViewer
 *
 ******************************************************************************
 *
 * Shows FITS data, its image and a region of both.
 *
 ******************************************************************************
 ******************************************************************************
 */
@SuppressWarnings("ClassWithoutLogger")
public class TFITSHeaderViewer extends AProcessor {

    /**
     ******************************************************************************
     * Constructs TFITSHeaderViewer instance.
     *
     * @param processor
     * @param name
     * @param cls
     * @param src
     ******************************************************************************
     */
    public TFITSHeaderViewer(AProcessor processor, String name, Class<?> cls, Object src) {
        // A null cls falls back to this class before the base constructor runs.
        super(processor, 2, 2, name, cls == null ? TFITSHeaderViewer.class : cls);
        // Shift from the location of the last sibling viewer
        final int childOffset = 26;

        this.setSize(3.0, 2.0);
        // point stays null unless another TFITSHeaderViewer is found among processor's children.
        // The search runs from the last child backwards, so the most recently added sibling viewer
        // is the one used.
        Point point = null;

        if (processor != null) {
            for (int childIndex = processor.getChildrenCount() - 1; childIndex >= 0; --childIndex) {
                if (processor.getChildProcessor(childIndex) instanceof TFITSHeaderViewer) {
                    // The equals test skips this instance itself, should it already be listed
                    // among processor's children.
                    if (!this.equals(processor.getChildProcessor(childIndex))) {
                        point = processor.getChildProcessor(childIndex).getLocation();

                        // The sibling's location is moved by 26 on both axes: a sibling at (100,
                        // 80) puts this viewer at (126, 106).
                        point.x += childOffset;
                        point.y += childOffset;

                        break;
                    }
                }
            }
        } // if (processor != null) {

        // With no parent, or no other viewer among its children, the location comes from
        // TSystem.relativeLocation at the left-top position.
        if (point == null) {
            point = TSystem.relativeLocation(this, TSystem.Position.LEFT_TOP);
        }

        this.setLocation(point);

        // Menus come first, then parameters and panels, because read() below queries the
        // byte-order and column-wise parameters and paints into the panels. Running read() any
        // earlier would find neither.
        this.addMenus(true);

        this.initializeParameters();

        this.initializePanels();

        // A File goes through load(File), which opens a buffered stream and reads it through the
        // InputStream branch of read(). Any other source is stored as given, so an InputStream is
        // read as is and not closed here. A null source or one of another type leaves read() with
        // nothing to do.
        if (src instanceof File) {
            this.load((File) src);
        } else {
            this.objSource = src;

            this.read();
        }

        this.setVisible(true);
    }

    /**
     * Source awaiting read(): a File, an InputStream or null. read() clears it, and Open and Save
     * as only act while it is null.
     */
    private Object objSource = null;

    /**
     * lastDir starts at the working directory and follows each Open or Save as choice. lastFile is
     * set only by Open, and it is what onVBEvent and reloadFITSImage load again.
     */
    private File lastDir = new File(TSystem.getPWD()), lastFile = null;

    /**
     ******************************************************************************
     * Return FITS Header.
     *
     * @return
     ******************************************************************************
     */
    public TFitsHeader getFITSHeader() {
        return this.fitsHeader;
    }

    /**
     ******************************************************************************
     * FITS Header.
     ******************************************************************************
     */
    private TFitsHeader fitsHeader = null;

    /**
     ******************************************************************************
     * Data, image and region plot panels.
     ******************************************************************************
     */
    private TPlotPanel ppData = null, ppImageData = null, ppDataRegion = null, ppImageRegion = null;

    /**
     * imgData is the colour image that read() builds from fitsHeader. imgRegion is the crop under
     * the LOOK cursor; mouseMoved rebuilds it and each read resets it to null.
     */
    private BufferedImage imgData = null, imgRegion = null;

    /**
     ******************************************************************************
     * Return current image associated to FITS Header if any.
     *
     * @return
     ******************************************************************************
     */
    public BufferedImage getImage() {
        return this.imgData;
    }

    /**
     * Colour model passed to getImage when read() builds imgData, and when Save as has no image
     * yet. Changing it from the menu does not rebuild imgData.
     */
    private TFitsHeader.ColorModel colorModel = TFitsHeader.defaultColorModel;

    /**
     ******************************************************************************
     * Return is FITS Header "columnWise".
     *
     * @return boolean
     ******************************************************************************
     */
    public boolean isColumnWise() {
        return this.getProcessingParameter("Read Columnwise").getValueBoolean();
    }

    /**
     ******************************************************************************
     * Set columnWise.
     *
     * @param bvalue
     ******************************************************************************
     */
    public void setColumnWise(boolean bvalue) {
        // The parameter is stored first and then copied to the current header, without re-reading
        // the data. Later reads take the stored value.
        this.getProcessingParameter("Read Columnwise").setValue(bvalue);

        if (this.fitsHeader != null) {
            this.fitsHeader.setColumnWise(bvalue);
        }
    }

    /**
     ******************************************************************************
     * Return "isBigEndian"?
     *
     * @return boolean
     ******************************************************************************
     */
    public boolean isBigEndian() {
        return this.getProcessingParameter("isBigEndian (msbFirst)").getValueBoolean();
    }

    /**
     ******************************************************************************
     * Set "isBigEndian".
     *
     * @param bvalue
     ******************************************************************************
     */
    public void setBigEndian(boolean bvalue) {
        // Same pattern as setColumnWise: the stored parameter is the value that read() and
        // onVBEvent apply to headers.
        this.getProcessingParameter("isBigEndian (msbFirst)").setValue(bvalue);

        if (this.fitsHeader != null) {
            this.fitsHeader.setBigEndian(bvalue);
        }
    }

    private final void initializePanels() {
        // Only the two image panels, (0,1) and (1,1), lose their own mouse handlers and get this
        // viewer's listeners. The two data panels keep the default TPlotPanel interaction, and all
        // four share drawPanel as their post-drawer.
        TPlotPanel plotPanel = this.ppData = getPlotPanel(0, 0);

        plotPanel.setFixedAspectRatio(true);

        plotPanel.addPostDrawer(this.drawPanel);

        plotPanel.setPlotLabel("FITS data");

        plotPanel = this.ppImageData = getPlotPanel(0, 1);

        plotPanel.setFixedAspectRatio(true);

        // Removing the panel as its own listener means clicks and moves on the image reach only
        // mouseListener and mouseMotionListener and their cursor state machine.
        plotPanel.removeMouseListener(plotPanel);

        plotPanel.removeMouseMotionListener(plotPanel);

        plotPanel.addMouseListener(this.mouseListener);

        plotPanel.addMouseMotionListener(this.mouseMotionListener);

        plotPanel.addPostDrawer(this.drawPanel);

        plotPanel.setPlotLabel("FITS image");

        plotPanel = this.ppDataRegion = getPlotPanel(1, 0); // Region Data

        plotPanel.setFixedAspectRatio(true);

        plotPanel.addPostDrawer(this.drawPanel);

        plotPanel.setPlotLabel("FITS region");

        plotPanel = this.ppImageRegion = getPlotPanel(1, 1);

        plotPanel.setFixedAspectRatio(true);

        plotPanel.addPostDrawer(this.drawPanel);

        plotPanel.removeMouseListener(plotPanel);

        plotPanel.removeMouseMotionListener(plotPanel);

        plotPanel.addMouseListener(this.mouseListener);

        plotPanel.addMouseMotionListener(this.mouseMotionListener);

        plotPanel.setPlotLabel("Image region");
    }

    /**
     ******************************************************************************
     * Adds the File menu and the Color Model item.
     *
     * @param paintBar
     ******************************************************************************
     */
    @Override
    public void addMenus(boolean paintBar) {
        // The base menus are built with false whatever paintBar is. The File menu and the Color
        // Model item are then added. Quit has no branch in actionPerformed, so
        // super.actionPerformed handles it.
        super.addMenus(false);

        // File menu file management
        jMenu = this.addJMenu("File", null, 0);
        jMenu.setMnemonic('F');

        jMenuItem = this.addJMenuItem("Open", jMenu, 'O');

        jMenuItem = this.addJMenuItem("Save as", jMenu, 'A');

        jMenuItem = this.addJMenuItem("New FITS Image Viewer", jMenu, 'V');

        jMenuItem = this.addJMenuItem("New Stars Browser", jMenu, 'S');

        jMenuItem = this.addJMenuItem("de-Bayer", jMenu, 'D');

        // Quit
        jMenu.addSeparator();

        jMenuItem = this.addJMenuItem("Quit", jMenu, 'Q');

        jMenuItem.setBackground(Color.RED);

        // Color Model is appended to the Parameters menu already on the bar rather than to a new
        // menu.
        jMenu = this.getJMenu("Parameters", this.getJMenuBar());

        jMenuItem = this.addJMenuItem("Color Model", jMenu, 'M');
    }

    /**
     * A new chooser is made on every Open or Save as, so the filters and the property listener
     * added to it do not pile up across dialogs. The inner listener reads the chooser through this
     * field.
     */
    private JFileChooser jFileChooser = null;

    /**
     ******************************************************************************
     * Implement ACTION EVENT in all instances.
     *
     * @param event
     ******************************************************************************
     */
    @Override
    public void actionPerformed(ActionEvent event) {
        // Each menu command handled here returns. Everything else, including non-menu sources and
        // Quit, falls through to super.actionPerformed.
        actionCommand = event.getActionCommand();

        actionSource = event.getSource();

        if (actionSource instanceof JMenuItem) {
            jMenuItem = (JMenuItem) event.getSource();

            if (actionCommand.equals("New Stars Browser")) {
                new TelleToBrowser(this, null, null);
                return;
            }

            if (actionCommand.equals("de-Bayer")) {
                // de-Bayer does nothing without a header. After deBayer only the data panel is
                // repainted; imgData stays as the last read built it.
                if (this.fitsHeader != null) {
                    this.fitsHeader.deBayer();

                    this.fitsHeader.rePaint(true, this.ppData);
                }

                return;
            }

            if (actionCommand.equals("Color Model")) {
                // selectColorModel is given the current model, and its result replaces it. The new
                // model takes effect the next time read() or Save as calls getImage.
                this.colorModel = TFitsHeader.selectColorModel(this.colorModel);

                return;
            }

            if (actionCommand.equals("New FITS Image Viewer")) {
                new TFITSImage(this);
                return;
            }

            if (actionCommand.equals("Open")) {
                // Read image and header from file
                if (this.objSource == null) {
                    this.jFileChooser = new JFileChooser(this.lastDir);

                    this.jFileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);

                    final FileFilter filter = new FileFilter() {
                        @Override
                        public String getDescription() {
                            return "*.fits";
                        }

                        @Override
                        public boolean accept(File file) {
                            // Unreadable entries are hidden. Directories pass so the user can
                            // navigate, and the .fits match ignores case, so IMG.FITS is listed.
                            return file.canRead()
                                    && (file.isDirectory() || file.getName().toLowerCase().endsWith(".fits"));
                        }
                    };

                    this.jFileChooser.addChoosableFileFilter(filter);

                    this.jFileChooser.setFileFilter(filter);

                    if (this.jFileChooser.showOpenDialog(getWindow()) == JFileChooser.APPROVE_OPTION) {
                        this.lastFile = this.jFileChooser.getSelectedFile();

                        this.lastDir = this.lastFile.getParentFile();

                        this.objSource = this.lastFile;

                        if (this.objSource != null) {
                            // The Open item stays disabled until the File branch of read() enables
                            // it again at its end.
                            jMenuItem.setEnabled(false);

                            // privateThreadReceive reads the chosen File on the private thread.
                            // Meanwhile reloadFITSImage loads the same file into any TFITSImage
                            // children on this thread.
                            startPrivateThread();

                            this.reloadFITSImage();
                        }
                    }
                }

                return;
            } // if (actionCommand.equals("Open")) {

            if (actionCommand.equals("Save as")) {
                // Save as needs an idle viewer and a loaded header; otherwise it just returns.
                if (this.objSource == null) {
                    if (this.fitsHeader == null) {
                        return;
                    }

                    this.jFileChooser = new JFileChooser(this.lastDir);

                    this.jFileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);

                    // Order matters: only index 0 (*.fits) is written as FITS below, and the other
                    // three go to the image writer.
                    final FileFilter[] choosableFilters = new FileFilter[] {
                        new FileFilter() {
                            @Override
                            public String getDescription() {
                                return "*.fits";
                            }

                            @Override
                            public boolean accept(File file) {
                                return file.isDirectory() || file.getName().toLowerCase().endsWith(".fits");
                            }
                        },
                        new FileFilter() {
                            @Override
                            public String getDescription() {
                                return "*.jpeg";
                            }

                            @Override
                            public boolean accept(File file) {
                                return file.isDirectory() || file.getName().toLowerCase().endsWith(".jpeg");
                            }
                        },
                        new FileFilter() {
                            @Override
                            public String getDescription() {
                                return "*.png";
                            }

                            @Override
                            public boolean accept(File file) {
                                return file.isDirectory() || file.getName().toLowerCase().endsWith(".png");
                            }
                        },
                        new FileFilter() {
                            @Override
                            public String getDescription() {
                                return "*.gif";
                            }

                            @Override
                            public boolean accept(File file) {
                                return file.isDirectory() || file.getName().toLowerCase().endsWith(".gif");
                            }
                        }
                    };

                    for (int i = 0; i < choosableFilters.length; i++) {
                        this.jFileChooser.addChoosableFileFilter(choosableFilters[i]);
                    }

                    this.jFileChooser.setFileFilter(choosableFilters[0]);

                    // When the user switches filter, a selected name ending in the old extension
                    // gets the new one. The description without its leading '*' serves as the
                    // extension, so switching from *.fits to *.png turns /data/m31.fits into
                    // /data/m31.png.
                    this.jFileChooser.addPropertyChangeListener("fileFilterChanged", new PropertyChangeListener() {

                        @Override
                        public void propertyChange(PropertyChangeEvent event) {
                            try {
                                final FileFilter lF = (FileFilter) event.getOldValue(), nF = (FileFilter) event.getNewValue();

                                final String lS = lF.getDescription().substring(1).toLowerCase(), nS = nF.getDescription().substring(1).toLowerCase();

                                if (TFITSHeaderViewer.this.jFileChooser.getSelectedFile() != null) {
                                    final String path = TFITSHeaderViewer.this.jFileChooser.getSelectedFile().getAbsolutePath();

                                    // lastIndexOf together with the end test below accepts the old
                                    // extension only as a true suffix. cur > 0 also leaves a path
                                    // that is nothing but the extension unchanged.
                                    final int cur = path.toLowerCase().lastIndexOf(lS);

                                    TSystem.println("'" + lS + "' in '" + path.toLowerCase() + "' = " + cur);

                                    if (cur > 0 && cur == path.length() - lS.length()) {
                                        final String nxtPath = path.substring(0, cur) + nS;

                                        TFITSHeaderViewer.this.jFileChooser.setSelectedFile(new File(nxtPath));
                                    }
                                }
                            } catch (Exception e) {
                                // Any failure while renaming, such as a null filter or an empty
                                // description, is printed and the selection is left as it was.
                                e.printStackTrace();
                            }
                        }
                    }); // this.jFileChooser.addPropertyChangeListener("fileFilterChanged", new PropertyChangeListener() {

                    if (this.jFileChooser.showSaveDialog(getWindow()) == JFileChooser.APPROVE_OPTION) {
                        final File file = this.jFileChooser.getSelectedFile();

                        this.lastDir = file.getParentFile();

                        // An existing file is only replaced after the user answers OK. Any other
                        // answer writes nothing.
                        if (!file.exists() || TDialog.showMessage("\n\tFile\n\n" + file.getAbsolutePath() + "\n\n\tEXISTS.\n\n\tOverwrite?") == TDialog.ANSWER.OK) {
                            // filterIndex stays -1 when the active filter is none of the four,
                            // such as the chooser's accept-all filter. Like jpeg, png and gif, -1
                            // takes the default branch.
                            int filterIndex = -1;

                            for (int i = 0; i < choosableFilters.length; i++) {
                                if (this.jFileChooser.getFileFilter().equals(choosableFilters[i])) {
                                    filterIndex = i;

                                    break;
                                }
                            }

                            switch (filterIndex) {
                                case 0: {
                                    this.fitsHeader.write(file);
                                }
                                break;

                                default: {
                                    // imgData is saved when present; otherwise an image is built
                                    // from the header with the current colour model.
                                    VBGraphics.saveImageAs(this.imgData == null ? this.fitsHeader.getImage(this.colorModel) : this.imgData, null, file);
                                }
                                break;
                            }
                        } // if (!file.exists() || TDialog.showMessage(
                    } // if
                } // if (objSource == null) {

                return;
            }
        } // if (event.getSource() instanceof JMenuItem) {

        super.actionPerformed(event);
    } // public void actionPerformed(ActionEvent event)

    /**
     ******************************************************************************
     * Reload FITS Image to all {@link TFITSImage} children if need.
     ******************************************************************************
     */
    private void reloadFITSImage() {
        // Without a file chosen through Open there is nothing to reload.
        if (this.lastFile != null) {
            AProcessor processor = null;

            // Each TFITSImage child loads lastFile itself; other child processors are skipped.
            for (int i = 0, childCount = this.getChildrenCount(); i < childCount; i++) {
                if ((processor = this.getChildProcessor(i)) instanceof TFITSImage) {
                    ((TFITSImage) processor).load(this.lastFile);
                }
            }
        }
    }

    /**
     ******************************************************************************
     * Nothing to allocate.
     *
     * @param noc
     * Number Of Channels if known or 0 if fixed Number Of Channels
     *
     * @param isInputData
     * Is input or output data
     *
     * @param templates
     * {@link TUnit Templates}.
     *
     ******************************************************************************
     */
    @Override
    protected void allocateIOdata(int noc, boolean isInputData, TUnit... templates) {
    }

    /**
     ******************************************************************************
     * No data part processing.
     *
     * @param dataPartIndex Absolute data part index to compute.
     * @param startOffset Offset to start at (in part size items).
     * @param computeSize Number of items (part size) to compute.
     * @param headers Headers to merge.
     *
     * @return null for OK.
     ******************************************************************************
     */
    @Override
    public String processInputDataPart(int dataPartIndex, int iMODE, int startOffset, int computeSize, TUnit... headers) {
        return null;
    }

    /**
     ******************************************************************************
     * No synchronous processing.
     *
     * @param index
     * @param anyData
     * @return null for OK
     ******************************************************************************
     */
    @Override
    public String processInputDataSyncronously(int index, TAnyData anyData) {
        return null;
    }

    /**
     ******************************************************************************
     * No input data processing.
     *
     * @param dataUnitIndex Where to process data
     * @param maxSize Max data size (in channels) to consider.
     *
     * @return null for OK.
     ******************************************************************************
     */
    @Override
    public String processInputData(int dataUnitIndex, int maxSize) {
        return null;
    }

    /**
     ******************************************************************************
     * Any input data is accepted.
     *
     * @return null for OK.
     ******************************************************************************
     */
    @Override
    public String testInputData(TAnyData anyData, int index) {
        return null;
    }

    /**
     ******************************************************************************
     * Declare byte order and reading direction parameters.
     ******************************************************************************
     */
    @Override
    protected void initializeParameters() {
        // Each parameter is added only if absent, so a repeated call does not duplicate it.
        // Defaults are big-endian true and column-wise false.
        String paramName = "isBigEndian (msbFirst)";

        if (this.getProcessingParameter(paramName) == null) {
            this.processingParameterBlock.add(new TUnit(paramName, true, TUnit.Unit.NONE));
        }

        paramName = "Read Columnwise";

        if (this.getProcessingParameter(paramName) == null) {
            this.processingParameterBlock.add(new TUnit(paramName, false, TUnit.Unit.NONE));
        }
    }

    /**
     ******************************************************************************
     * Read the current source in private read thread.
     *
     * @param event
     * @see {@link AProcessor#startPrivateThread() startPrivateThread}
     ******************************************************************************
     */
    @Override
    protected void privateThreadReceive(VBEvent event) {
        TSystem.println(TSystem.className(this) + ".privateThreadReceive:  ENTER");

        // Runs the File branch of read() for the file chosen through Open.
        this.read();

        this.objSource = null;

        TSystem.println(TSystem.className(this) + ".privateThreadReceive:  EXIT ");
    }

    private void read() {
        // Nothing is pending: return without touching panels or menus.
        if (this.objSource == null) {
            return;
        }

        File file = null;
        TFITSFile fitsFile = null;
        TPlotPanel panel = null;

        if (this.objSource instanceof InputStream) {
            InputStream inputStream = (InputStream) this.objSource;

            // The old header is finalized and dropped before parsing. If the parse then fails,
            // fitsHeader stays null and the panels keep their previous plots.
            if (this.fitsHeader != null) {
                this.fitsHeader.finalize();
                this.fitsHeader = null;
            }

            try {
                // Byte order and direction are fixed at construction here, whereas the File branch
                // sets them on the header afterwards.
                this.fitsHeader = new TFitsHeader(inputStream, this.isBigEndian(), this.isColumnWise());
            } catch (VBException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (this.fitsHeader != null) {
                panel = getPlotPanel(0, 0);

                // The first two entries of getMinMaxPointer become the limits of axis index 2 on
                // the data panel.
                double[] minmaxPointer = this.fitsHeader.getMinMaxPointer();

                panel.setLimits(2, minmaxPointer[0], minmaxPointer[1]);

                // The aspect ratio is the first dimension over the second: a 1024 by 768 header
                // gives 1.333.
                panel.setFixedAspectRatio((double) this.fitsHeader.getDimension(0) / this.fitsHeader.getDimension(1));

                this.fitsHeader.setVisibleIn(panel, false);

                panel = getPlotPanel(0, 1);

                // imgData is built with the current colourModel, and the image panel then takes
                // the image's own width-to-height ratio.
                this.imgData = this.fitsHeader.getImage(this.colorModel);

                panel.setFixedAspectRatio((double) this.imgData.getWidth() / this.imgData.getHeight());

                panel.rePaint();

                panel = getPlotPanel(1, 0);

                // The data-region panel starts from a 1 by 1 region at the origin until mouseMoved
                // picks a real one. When getRegion returns null, the panel is only repainted.
                TFitsHeader fhRegion = this.fitsHeader.getRegion(new Rectangle(0, 0, 1, 1));

                if (fhRegion != null) {
                    panel.setFixedAspectRatio((double) fhRegion.getDimension(0) / fhRegion.getDimension(1));

                    fhRegion.reComputeMinMax();

                    fhRegion.setVisibleIn(panel, false);
                }

                panel.rePaint();

                // The image crop is discarded, so the lower-right panel stays blank until the next
                // LOOK move.
                this.imgRegion = null;

                getPlotPanel(1, 1).rePaint();

                this.setStatusLabel(this.fitsHeader + " received.  Plotting...");
            }
        } else if (this.objSource instanceof File) {
            file = (File) this.objSource;

            try {
                // TFITSFile opens the file by path. On a VBException fitsFile stays null, and
                // because the old header is still finalized below, fitsHeader ends up null.
                fitsFile = new TFITSFile(file.getAbsolutePath());
            } catch (VBException e) {
                e.printStackTrace();
            }

            if (this.fitsHeader != null) {
                this.fitsHeader.finalize();
                this.fitsHeader = null;
            }

            if (fitsFile != null) {
                // Only the first header, index 0, is shown.
                this.fitsHeader = fitsFile.getHeader(0);
            }

            if (this.fitsHeader != null) {
                // Byte order and direction are set before readBytes so that the data are decoded
                // with the current parameters. readBytes failures are printed, and plotting goes
                // ahead with whatever the header holds.
                this.fitsHeader.setBigEndian(this.isBigEndian());

                this.fitsHeader.setColumnWise(this.isColumnWise());

                try {
                    this.fitsHeader.readBytes(null);
                } catch (VBException e) {
                    e.printStackTrace();
                }

                panel = getPlotPanel(0, 0);

                double[] minmaxPointer = this.fitsHeader.getMinMaxPointer();

                panel.setLimits(2, minmaxPointer[0], minmaxPointer[1]);

                this.fitsHeader.setVisibleIn(panel, false);

                panel = getPlotPanel(0, 1);

                this.imgData = this.fitsHeader.getImage(this.colorModel);

                panel.rePaint();

                this.imgRegion = null;

                getPlotPanel(1, 1).rePaint();

                panel = getPlotPanel(1, 0);

                TFitsHeader fhRegion = this.fitsHeader.getRegion(new Rectangle(0, 0, 1, 1));

                if (fhRegion != null) {
                    fhRegion.reComputeMinMax();

                    fhRegion.setVisibleIn(panel, false);
                }

                panel.rePaint();

                this.setStatusLabel(this.fitsHeader + " received.  Plotting...");
            }
            // Re-enable the Open item of the File menu
            jMenu = this.addJMenu("File", null);

            // This is also reached when the file could not be read, so the Open item disabled in
            // actionPerformed becomes usable again either way.
            jMenuItem = getJMenuItem("Open", this.getJMenu("File", this.getJMenuBar()), this.getJMenuBar());

            if (jMenuItem != null) {
                jMenuItem.setEnabled(true);
            }
        } // if (objSource instanceof File) {

        // Clearing the source marks the viewer idle again for Open and Save as, whichever branch
        // ran.
        this.objSource = null;
    } // private void read()

    /**
     * IDLE shows the plain cursor. A press in IDLE enters RESIZE while the button is held. In LOOK
     * the rectangle cursor follows the mouse and refills the region panels.
     */
    private enum CursorMode {

        LOOK, IDLE, RESIZE;
    }

    /**
     * Shared by both listeners and the menu code's state; starts in IDLE.
     */
    private CursorMode cursorMode = CursorMode.IDLE;

    /**
     * Drives cursorMode from presses and releases on the image panel. A click from IDLE (press to
     * RESIZE, release without movement) enters LOOK. A drag from IDLE resizes the cursor and then
     * enters LOOK. A click in LOOK returns to IDLE, which freezes the region panels.
     */
    private MouseListener mouseListener = new MouseListener() {

        // zCursor is the viewer's cursor when the listener is created, restored on IDLE and on
        // exit. cursorRect is the rectangle cursor, built on first entry.
        private Cursor zCursor = TFITSHeaderViewer.this.getCursor(), cursorRect = null;

        private Point ptPressed = new Point();

        @Override
        public void mouseReleased(MouseEvent event) {
            if (!(event.getSource() instanceof TPlotPanel)) {
                return;
            }

            final TPlotPanel panel = (TPlotPanel) event.getSource();

            // Releases on the image-region panel are ignored here, even though this listener is
            // registered there too.
            if (!TFITSHeaderViewer.this.ppImageData.equals(panel)) {
                return;
            }

            switch (event.getButton()) {
                case MouseEvent.BUTTON1: {
                    switch (TFITSHeaderViewer.this.cursorMode) {
                        // Any mode other than IDLE and RESIZE, that is LOOK, returns to IDLE, and
                        // the region panels keep the last crop.
                        default: {
                            TFITSHeaderViewer.this.cursorMode = CursorMode.IDLE;

                            TFITSHeaderViewer.this.setCursor(this.zCursor);

                            panel.setToolTipText("Click to LOOK, Drag to RESIZE");
                        }
                        break;

                        case IDLE: {
                            TFITSHeaderViewer.this.cursorMode = CursorMode.LOOK;

                            TFITSHeaderViewer.this.setCursor(this.cursorRect);

                            panel.setToolTipText("Click to FREEZE region at bottom");
                        }
                        break;

                        case RESIZE: {
                            // ptPressed becomes press minus release. A press at (50, 60) and a
                            // release at (80, 40) give (-30, 20), so the cursor becomes 31 by 21
                            // pixels; the +1 counts both end pixels.
                            this.ptPressed.x -= event.getX();

                            this.ptPressed.y -= event.getY();

                            // A drag along one axis only, or a plain click, has a zero component
                            // and keeps the old size.
                            if (this.ptPressed.x != 0 && this.ptPressed.y != 0) {
                                TFITSHeaderViewer.this.rCursor.width = Math.abs(this.ptPressed.x) + 1;

                                TFITSHeaderViewer.this.rCursor.height = Math.abs(this.ptPressed.y) + 1;

                                final Cursor zz = this.cursorRect;

                                this.cursorRect = TSystem.getRectangleCursor(TFITSHeaderViewer.this.rCursor.width, TFITSHeaderViewer.this.rCursor.height);

                                // If no rectangle cursor can be made for the new size, the
                                // previous cursor object stays in use.
                                if (this.cursorRect == null) {
                                    this.cursorRect = zz;
                                }
                            } // if (ptPressed.x != 0 && ptPressed.y != 0) {

                            TFITSHeaderViewer.this.cursorMode = CursorMode.LOOK;

                            TFITSHeaderViewer.this.setCursor(this.cursorRect);

                            panel.setToolTipText("Click to FREEZE region at bottom");
                        }
                        break;
                    } // switch (cursorMode) {
                }
                break;

                default: {
                    // Other buttons only change the tooltip; cursorMode is left as it was.
                    panel.setToolTipText("Bad BUTTON #" + event.getButton() + ".  Use left one.");
                }
            } // switch (event.getButton()) {
        } // public void mouseReleased(MouseEvent event)

        @Override
        public void mousePressed(MouseEvent event) {
            // ptPressed is recorded for every button before filtering. RESIZE measures from this
            // point on release.
            this.ptPressed = event.getPoint();

            if (event.getButton() != MouseEvent.BUTTON1 || !(event.getSource() instanceof TPlotPanel)) {
                return;
            }

            final TPlotPanel panel = (TPlotPanel) event.getSource();

            if (!TFITSHeaderViewer.this.ppImageData.equals(panel)) {
                return;
            }

            switch (TFITSHeaderViewer.this.cursorMode) {
                case IDLE: {
                    // Only IDLE reacts to a press. In LOOK the press does nothing, and the release
                    // then returns to IDLE.
                    TFITSHeaderViewer.this.cursorMode = CursorMode.RESIZE;
                }
                break;

                default: {
                }
                break;
            }
        } // public void mousePressed(MouseEvent event)

        @Override
        public void mouseExited(MouseEvent event) {
            if (event.getSource() instanceof TPlotPanel) {
                if (event.getSource().equals(TFITSHeaderViewer.this.ppImageData)) {
                    final TPlotPanel panel = (TPlotPanel) event.getSource();

                    if (!TFITSHeaderViewer.this.ppImageData.equals(panel)) {
                        return;
                    }

                    panel.setToolTipText(null);
                }
            }

            // The default cursor is restored on leaving any panel the listener is on, whatever the
            // mode.
            TFITSHeaderViewer.this.setCursor(this.zCursor);
        } // public void mouseExited(MouseEvent event)

        @Override
        public void mouseEntered(MouseEvent event) {
            if (event.getSource() instanceof TPlotPanel) {
                if (event.getSource().equals(TFITSHeaderViewer.this.ppImageData)) {
                    final TPlotPanel panel = (TPlotPanel) event.getSource();

                    if (!TFITSHeaderViewer.this.ppImageData.equals(panel)) {
                        return;
                    }

                    // The rectangle cursor is made once. Its side is a sixteenth of the data
                    // panel's plot width but at least 16: a width of 640 gives 40 by 40, and 200
                    // gives 16 by 16. This also seeds rCursor's size, which LOOK uses.
                    if (this.cursorRect == null) {
                        // The loop makes a single pass with cType 0. Exceptions from
                        // getRectangleCursor are swallowed and leave cursorRect null.
                        for (int cType = 0; this.cursorRect == null && cType < 1; ++cType) {
                            TFITSHeaderViewer.this.rCursor.width = Math.max(16, TFITSHeaderViewer.this.ppData.getPlotArea(TPlotPanel.CENTER).width >> 4);

                            TFITSHeaderViewer.this.rCursor.height = TFITSHeaderViewer.this.rCursor.width;

                            try {
                                switch (cType) {
                                    case 0: {
                                        this.cursorRect = TSystem.getRectangleCursor(TFITSHeaderViewer.this.rCursor.width, TFITSHeaderViewer.this.rCursor.height);
                                    }
                                    break;
                                } // switch (cType) {
                            } catch (Exception ex) {
                            }
                        } // for (int cType = 0; cursorRect == null && cType < 1; ++cType) {

                        // Fall back to the standard move cursor when no rectangle cursor could be
                        // made.
                        if (this.cursorRect == null) {
                            this.cursorRect = Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR);
                        }
                    }

                    switch (TFITSHeaderViewer.this.cursorMode) {
                        case IDLE: {
                            panel.setToolTipText("Click to LOOK, Drag to RESIZE");
                        }
                        break;

                        // Entering the panel in LOOK or RESIZE puts the viewer in LOOK with the
                        // rectangle cursor.
                        default: {
                            TFITSHeaderViewer.this.cursorMode = CursorMode.LOOK;

                            TFITSHeaderViewer.this.setCursor(this.cursorRect);

                            panel.setToolTipText("Click to FREEZE region at bottom");
                        }
                        break;
                    } // switch (cursorMode) {
                } // if (event.getSource().equals(ppImageData)) {
            } // if (event.getSource() instanceof TPlotPanel) {
        } // public void mouseEntered(MouseEvent event)

        @Override
        public void mouseClicked(MouseEvent event) {
        }

    };

    /**
     * Scratch fields written by each mouseMoved: mP is the mouse point, and rC is the plot area of
     * the panel under the mouse.
     */
    private Point mP = null;

    /**
     * rCursor is the cursor rectangle in plot-area pixels, with y counted from the bottom. Its
     * size comes from mouseEntered or a RESIZE drag, and its x and y from mouseMoved. imgCursor is
     * the same rectangle scaled to image pixels.
     */
    private Rectangle rC, rCursor = new Rectangle(-1, -1, -1, -1), imgCursor = new Rectangle();

    private TPlotPanel panel;

    private Object src;

    private MouseMotionListener mouseMotionListener = new MouseMotionListener() {

        // Scales a plot-area rectangle to image pixels on each axis separately. An image 1000 wide
        // in a 500-pixel area gives factor 2, so x 40 and width 16 become x 80 and width 32. A
        // null image leaves imgRect unchanged.
        private void toImageRectangle(BufferedImage image, Rectangle panelRect, Rectangle cursorRect, Rectangle imgRect) {
            if (image != null) {
                double scaleXY = (double) image.getWidth() / panelRect.width;

                imgRect.x = (int) Math.round(cursorRect.x * scaleXY);

                imgRect.width = (int) Math.round(cursorRect.width * scaleXY);

                scaleXY = (double) image.getHeight() / panelRect.height;

                imgRect.y = (int) Math.round(cursorRect.y * scaleXY);

                imgRect.height = (int) Math.round(cursorRect.height * scaleXY);
            }
        }

        @Override
        public void mouseMoved(MouseEvent event) {
            TFITSHeaderViewer.this.src = event.getSource();

            // Only moves over plot panels are handled; events from any other source return here.
            if (!(TFITSHeaderViewer.this.src instanceof TPlotPanel)) {
                return;
            }

            TFITSHeaderViewer.this.panel = (TPlotPanel) TFITSHeaderViewer.this.src;

            TFITSHeaderViewer.this.rC = TFITSHeaderViewer.this.panel.getPlotArea(TPlotPanel.CENTER);

            TFITSHeaderViewer.this.mP = event.getPoint();

            // Position relative to the plot area, with y then flipped to count from the bottom.
            // For an area at y 10 with height 400, a mouse y of 110 is 100 from the top, so
            // rCursor.y becomes 300.
            TFITSHeaderViewer.this.rCursor.x = TFITSHeaderViewer.this.mP.x - TFITSHeaderViewer.this.rC.x;

            TFITSHeaderViewer.this.rCursor.y = TFITSHeaderViewer.this.mP.y - TFITSHeaderViewer.this.rC.y;

            TFITSHeaderViewer.this.rCursor.y = TFITSHeaderViewer.this.rC.height - TFITSHeaderViewer.this.rCursor.y;

            if (TFITSHeaderViewer.this.ppData.equals(TFITSHeaderViewer.this.panel)) {
                // Nothing to do over the data panel
            } else if (TFITSHeaderViewer.this.panel.equals(TFITSHeaderViewer.this.ppImageData)) {
                if (TFITSHeaderViewer.this.imgData != null) {
                    // Only LOOK updates the regions. IDLE and RESIZE leave them as they are, which
                    // is what freezes the lower panels.
                    switch (TFITSHeaderViewer.this.cursorMode) {
                        case LOOK: {
                            this.toImageRectangle(TFITSHeaderViewer.this.imgData, TFITSHeaderViewer.this.rC, TFITSHeaderViewer.this.rCursor, TFITSHeaderViewer.this.imgCursor);

                            // The whole rectangle must lie inside imgData. With x 990 and width 32
                            // in a 1000-wide image, 990 + 31 is not below 1000, so the move is
                            // ignored and the previous region remains.
                            if (TFITSHeaderViewer.this.imgCursor.x >= 0 && TFITSHeaderViewer.this.imgCursor.x + TFITSHeaderViewer.this.imgCursor.width - 1 < TFITSHeaderViewer.this.imgData.getWidth() && TFITSHeaderViewer.this.imgCursor.y >= 0 && TFITSHeaderViewer.this.imgCursor.y + TFITSHeaderViewer.this.imgCursor.height - 1 < TFITSHeaderViewer.this.imgData.getHeight()) {
                                // A new crop image of the same type is made on each move and
                                // filled pixel by pixel through getRGB and setRGB.
                                TFITSHeaderViewer.this.imgRegion = new BufferedImage(TFITSHeaderViewer.this.imgCursor.width, TFITSHeaderViewer.this.imgCursor.height, TFITSHeaderViewer.this.imgData.getType());

                                // The status shows the start corner and the exclusive end corner:
                                // a 32 by 32 rectangle at (80, 60) shows {80, 60}{112, 92}.
                                final String rStatus = String.format("{%d, %d}{%d, %d}", TFITSHeaderViewer.this.imgCursor.x + 0, TFITSHeaderViewer.this.imgCursor.y + 0, TFITSHeaderViewer.this.imgCursor.x + TFITSHeaderViewer.this.imgCursor.width, TFITSHeaderViewer.this.imgCursor.y + TFITSHeaderViewer.this.imgCursor.height);

                                for (int i = 0; i < TFITSHeaderViewer.this.imgCursor.width; ++i) {
                                    for (int j = 0; j < TFITSHeaderViewer.this.imgCursor.height; ++j) {
                                        TFITSHeaderViewer.this.imgRegion.setRGB(i, j, TFITSHeaderViewer.this.imgData.getRGB(TFITSHeaderViewer.this.imgCursor.x + i, TFITSHeaderViewer.this.imgCursor.y + j));
                                    } // for (int j = 0; j < imgCursor.height; ++j) {
                                } // for (int i = 0; i < imgCursor.width; ++i) {

                                TFITSHeaderViewer.this.setStatusLabel(rStatus);

                                TFITSHeaderViewer.this.ppImageRegion.setFixedAspectRatio((double) TFITSHeaderViewer.this.imgRegion.getWidth() / TFITSHeaderViewer.this.imgRegion.getHeight());

                                TFITSHeaderViewer.this.ppImageRegion.repaint();

                                // The same image-pixel rectangle is passed to getRegion. The
                                // region's min/max is recomputed before its limits are read, so
                                // the data-region panel is scaled to the region's own range.
                                final TFitsHeader header = TFITSHeaderViewer.this.fitsHeader;

                                if (header != null) {
                                    TFitsHeader fhRegion = header.getRegion(TFITSHeaderViewer.this.imgCursor);

                                    if (fhRegion != null) {
                                        fhRegion.reComputeMinMax();

                                        double[] minmaxPointer = fhRegion.getMinMaxPointer();

                                        TFITSHeaderViewer.this.ppDataRegion.setLimits(2, minmaxPointer[0], minmaxPointer[1]);

                                        TFITSHeaderViewer.this.ppDataRegion.setFixedAspectRatio((double) fhRegion.getDimension(0) / fhRegion.getDimension(1));

                                        fhRegion.setVisibleIn(TFITSHeaderViewer.this.ppDataRegion, false);
                                    }
                                } // if (fitsHeader != null) {
                            } // if the cursor region lies inside imgData
                        }
                        break;
                    } // switch (cursorMode) {
                }
            } else if (!TFITSHeaderViewer.this.ppDataRegion.equals(TFITSHeaderViewer.this.panel)) {
                if (TFITSHeaderViewer.this.panel.equals(TFITSHeaderViewer.this.ppImageRegion) && TFITSHeaderViewer.this.imgRegion != null) {
                    switch (TFITSHeaderViewer.this.cursorMode) {
                        case IDLE: {
                            this.toImageRectangle(TFITSHeaderViewer.this.imgRegion, TFITSHeaderViewer.this.rC, TFITSHeaderViewer.this.rCursor, TFITSHeaderViewer.this.imgCursor);

                            String rStatus = String.format("{%d, %d}", TFITSHeaderViewer.this.imgCursor.x, TFITSHeaderViewer.this.imgCursor.y);

                            // Inside the crop, the pixel's RGB value is appended as eight hex
                            // digits.
                            if (TFITSHeaderViewer.this.imgCursor.x >= 0 && TFITSHeaderViewer.this.imgCursor.x < TFITSHeaderViewer.this.imgRegion.getWidth() && TFITSHeaderViewer.this.imgCursor.y >= 0 && TFITSHeaderViewer.this.imgCursor.y < TFITSHeaderViewer.this.imgRegion.getHeight()) {
                                rStatus += String.format("  x%08X", TFITSHeaderViewer.this.imgRegion.getRGB(TFITSHeaderViewer.this.imgCursor.x, TFITSHeaderViewer.this.imgCursor.y));
                            }

                            TFITSHeaderViewer.this.panel.setToolTipText(rStatus);
                        }
                        break;
                    } // switch (cursorMode) {
                } // if (panel.equals(ppImageRegion) && imgRegion != null) {
            } // if (ppData.equals(panel)) {
        } // public void mouseMoved(MouseEvent event) {

        @Override
        public void mouseDragged(MouseEvent event) {
        }
    }; // private MouseMotionListener mouseMotionListener = new MouseMotionListener() {

    /**
     * Post-drawer for all four panels. Each repaint re-applies the aspect ratio of what the panel
     * shows, and the two image panels have their image drawn here.
     */
    private IDrawPlotPanel drawPanel = new IDrawPlotPanel() {

        @Override
        public void mouseMoved(Graphics graphics, TPlotPanel panel, TUnit[] axis, MouseEvent event) {
        }

        @Override
        public boolean isActive(TAnyData anyData) {
            return true;
        }

        @Override
        public void drawPlotPanel(Graphics graphics, TPlotPanel panel) {
            String title = null;

            final long nanoTime = System.nanoTime();

            panel.getPlotArea(TPlotPanel.CENTER);

            if (TFITSHeaderViewer.this.ppData.equals(panel)) {
                if (TFITSHeaderViewer.this.fitsHeader != null) {
                    panel.setFixedAspectRatio((double) TFITSHeaderViewer.this.fitsHeader.getDimension(0) / TFITSHeaderViewer.this.fitsHeader.getDimension(1));
                }
            } else if (panel.equals(TFITSHeaderViewer.this.ppImageData)) {
                title = "Data image";

                if (TFITSHeaderViewer.this.imgData != null) {
                    panel.setFixedAspectRatio((double) TFITSHeaderViewer.this.imgData.getWidth() / TFITSHeaderViewer.this.imgData.getHeight());

                    final Rectangle fr1 = panel.getPlotArea(TPlotPanel.CENTER);

                    // The image is drawn into the plot area with its destination y at the bottom
                    // edge and a negative height, the same bottom-up sense that mouseMoved gives
                    // rCursor.y.
                    graphics.drawImage(TFITSHeaderViewer.this.imgData, fr1.x, fr1.y + fr1.height, fr1.width, -fr1.height, null);
                }
            } else if (TFITSHeaderViewer.this.ppDataRegion.equals(panel)) {
                // The data-region panel holds whatever setVisibleIn last gave it. Its aspect ratio
                // follows that data's dimensions, and rePaint(false) redraws it.
                if (panel.getData() != null) {
                    panel.setFixedAspectRatio((double) panel.getData().getDimension(0) / panel.getData().getDimension(1));

                    panel.getData().rePaint(false);
                }
            } else if (TFITSHeaderViewer.this.ppImageRegion.equals(panel)) {
                title = "Image region";

                if (TFITSHeaderViewer.this.imgRegion != null) {
                    panel.setFixedAspectRatio((double) TFITSHeaderViewer.this.imgRegion.getWidth() / TFITSHeaderViewer.this.imgRegion.getHeight());

                    final Rectangle fR1 = panel.getPlotArea(TPlotPanel.CENTER);

                    graphics.drawImage(TFITSHeaderViewer.this.imgRegion, fR1.x, fR1.y + fR1.height, fR1.width, -fR1.height, null);
                }
            } else {
                title += "UNRECOGNIZED";
            }

            final long delta = System.nanoTime() - nanoTime;

            // A draw taking 100,000,000 ns (0.1 s) or more is logged with its duration; faster
            // draws print nothing.
            if (delta >= 100000000L) {
                TSystem.println(title + " ... " + String.format("%d *E-9", delta));
            }

            // Only the two image panels get a label here; the data panels keep the labels set in
            // initializePanels.
            if (title != null) {
                panel.setPlotLabel(title);
            }
        } // public void drawPlotPanel(Graphics graphics, TPlotPanel panel) {

    }; // private IDrawPlotPanel drawPanel = new IDrawPlotPanel() {

    /**
     ******************************************************************************
     * Load FITS content from File
     *
     * @param file
     ******************************************************************************
     */
    @SuppressWarnings("empty-statement")
    public void load(File file) {
        // The old header is renamed before reading and the new one after. A null file skips the
        // first rename.
        if (this.fitsHeader != null && file != null) {
            this.fitsHeader.setName(file.getName());
        }

        this.objSource = null;

        BufferedInputStream bufferedInputStream = null;

        try {
            // objSource is the buffered stream, so read() takes its InputStream branch even for a
            // file. A missing file leaves objSource null, and nothing is read.
            this.objSource = bufferedInputStream = new BufferedInputStream(new FileInputStream(file));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        if (bufferedInputStream != null) {
            try {
                this.read();

                if (this.fitsHeader != null) {
                    this.fitsHeader.setName(file.getName());
                }

                // The stream is closed once read() has consumed it, and objSource is then cleared
                // so the viewer is idle again.
                bufferedInputStream.close();

                this.setStatusLabel(file.getName());
            } catch (IOException e) {
                e.printStackTrace();
            }

            this.objSource = null;
        }
    }

    /**
     ******************************************************************************
     * Digest FITS content from a drawn out InputStream.
     *
     * @param src
     ******************************************************************************
     */
    @SuppressWarnings("empty-statement")
    public void load(InputStream src) {
        if (this.fitsHeader != null && src != null) {
            this.fitsHeader.setName("InputStream");
        }

        this.objSource = null;

        BufferedInputStream bufferedInputStream = null;

        try {
            // Closing the BufferedInputStream below also closes src, so the caller hands the
            // stream over.
            this.objSource = bufferedInputStream = new BufferedInputStream(src);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (bufferedInputStream != null) {
            try {
                this.read();

                bufferedInputStream.close();

                if (this.fitsHeader != null && src != null) {
                    // The header is named with the time of loading, and the status label then
                    // shows that name.
                    this.fitsHeader.setName("InputStream @ " + new TDateTime(false).toString());

                    this.setStatusLabel(this.fitsHeader.getName());
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            this.objSource = null;
        }
    }

    /**
     ******************************************************************************
     * Processes {@link MiteNex.VBEvent VBEvent}; a parameter block change
     * re-applies byte order and reading direction and reloads the last file.
     *
     * @param event
     ******************************************************************************
     */
    @Override
    public void onVBEvent(VBEvent event) {
        // A change to this viewer's parameter block applies byte order and direction to the
        // current header. If a file was chosen through Open, that file is then loaded again
        // through load(File). Without a header nothing is applied or reloaded.
        if (event != null && this.processingParameterBlock.equals(event.target)) {
            if (this.fitsHeader != null) {
                this.fitsHeader.setBigEndian(this.isBigEndian());

                this.fitsHeader.setColumnWise(this.isColumnWise());

                if (this.lastFile != null) {
                    this.load(this.lastFile);
                }
            }

            // Parameter-block events stop here and never reach super.onVBEvent.
            return;
        }

        super.onVBEvent(event);
    }

    /**
     ******************************************************************************
     * Parameter block editing is ignored.
     *
     * @param visible
     * @param enable
     ******************************************************************************
     */
    @Override
    protected void onEditParameterBlock(boolean visible, boolean enable) {
    }

    /**
     ******************************************************************************
     * Owner is ignored.
     *
     * @param owner
     ******************************************************************************
     */
    @Override
    public void setOwner(Object owner) {
    }

}
