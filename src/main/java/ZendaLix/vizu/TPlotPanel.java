package ZendaLix.vizu;

import Velvalor.TImage;
import Velvalor.TTargetDetector;

import ZendaLix.System.IO.TFileChooser;
import ZendaLix.System.TSystem;
import ZendaLix.TAnyData;
import ZendaLix.TAnyType.DataType;
import ZendaLix.TAxis;
import ZendaLix.TBuffer;
import ZendaLix.TComplex;
import ZendaLix.TInterval;
import ZendaLix.TParameterBlock;
import ZendaLix.TUnit;
import ZendaLix.TUnit.Unit;
import ZendaLix.VBException;

import MiteNex.TDataLimits;

import DorsaVan.TCoordinateSystem;
import DorsaVan.TMatrix;
import DorsaVan.TVector;
import DorsaVan.DorsaVan_2;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.File;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JTabbedPane;
import javax.swing.event.MouseInputListener;

/**
 * Panel plotting data of rank 1 to 4 with axes, color map and a popup menu
 */
public class TPlotPanel extends JPanel implements ComponentListener, MouseInputListener, KeyListener,
    ActionListener, Printable
{
    private static final long serialVersionUID = 4076491167701405112L;

    /**
     * Constructor setting up axes, limits, listeners and the popup menu
     */
    public TPlotPanel()
    {
        super();
        // The six flags are read back as axis * 2 + ind (see getAxisAndArea), so their order must
        // stay X, X area, Y, Y area, Z, Z area.
        axisAndArea = new TParameterBlock();
        axisAndArea.add(new TUnit("X axis", true, Unit.NONE));
        axisAndArea.add(new TUnit("X axis area", true, Unit.NONE));
        axisAndArea.add(new TUnit("Y axis", true, Unit.NONE));
        axisAndArea.add(new TUnit("Y axis area", true, Unit.NONE));
        axisAndArea.add(new TUnit("Z (color) axis", true, Unit.NONE));
        axisAndArea.add(new TUnit("Z (color) axis area", true, Unit.NONE));

        // Entries run Xmin, Xmax, Ymin, Ymax, Zmin, Zmax, the order that setLimits and the Limits
        // menu address with i * 2 + ind. givenLimits is filled by its field initializer before
        // this body runs, and it must not have more rows than dims.
        dataLimsPB = new TParameterBlock();
        final String[] dims = {"X m", "Y m", "Z m"};
        for (int i = 0; i < givenLimits.length; i++) {
            String dim = dims[i];
            for (int ind = 0; ind < 2; ind++)
                dataLimsPB.add(new TUnit(dim + (ind == 0 ? "in" : "ax"), givenLimits[i][ind], Unit.NONE));
        }

        setBackground(bgrColor);
        addMouseMotionListener(this);
        addMouseListener(this);
        addKeyListener(this);
        // The radio items start selected according to the current plot mode, which is the field
        // default ABS at this point.
        PlotMode.makePopupMenu(this, getName());
        addComponentListener(this);
    }
    public void setOpacity(byte opacity)
    {
        // Color reads the alpha as an int in 0..255, so the byte is taken as unsigned and every
        // value 0..255 is accepted.
        bgrColor = new Color(bgrColor.getRed(), bgrColor.getGreen(), bgrColor.getBlue(), opacity & 0xFF);
        setBackground(bgrColor);
    }/*setOpacity() */
    private  TFileChooser tFileChooser = null;
    /**
     * Types of areas in the plot available as constants for buffer index
     * it can be used in operators [TOP], [BOTTOM], [LEFT], [RIGHT], [CENTER]
     */
    public static enum PlotArea
    {
        TOP,     // top area bar
        BOTTOM,  // bottom area bar
        LEFT,    // vertical left (Y-axis) area
        RIGHT,   // right side area bar
        CENTER;  // center is the plot area itself

        /**
         * Must equal the number of constants above, because it sizes plotAreas.
         */
        public static int length()
        {
            return 5;
        }/*TPlotPanel.PlotArea.length() */
    };/*TPlotPanel.PlotArea */

    public static enum Shape3D {
        OVAL,
        RECTANGLE
    }/**/;
        /**
         * Shape that plotRadarImage3D fills for each 3D point.
         */
        private Shape3D shape3D = Shape3D.OVAL;
        
        public Shape3D getShape3D()
        {
            return shape3D;
        }/*getShape3D() */
        public void setShape3D(Shape3D shape3D)
        {
            this.shape3D = shape3D;
        }/*setShape3D() */
        
    /**
     * TOP border of the plot
     */
    public static int TOP = 0;    // top area bar
    /**
     * BOTTOM border of the plot
     */
    public static int BOTTOM = 1;
    /**
     * LEFT border of the plot
     */
    public static int LEFT = 2;
    /**
     * RIGHT border of the plot
     */
    public static int RIGHT = 3;
    /**
     * area of the plot itself
     */
    public static int CENTER = 4;
    /**
     * While plotLabel is null, paintPlotLabel shows plotLabelLocal, which the plot routines
     * compose during painting.
     */
    private String plotLabel = null;
    private String plotLabelLocal = "";
    /**
     * label to paint as a title for the plot
     * @return plotLabel
     */
    public String getPlotLabel()
    {
        return plotLabel;
    }/*getPlotLabel() */
    /**
     * Sets label to paint as a title for the plot
     * @param label new label of the plot
     * @see #getPlotLabel()
     */
    public void setPlotLabel(String label)
    {
        plotLabel = label;
    }/*setPlotLabel() */
    /**
     * data of any rank shown by this panel. It can be null.
     */
    private TAnyData anyData = null;
    /**
     * Returns current dataBuffer of this panel
     * @return dataBuffer
     */
    public TAnyData getData()
    {
        return anyData;
    }/*getData() */
    /**
     * rank of the data buffer
     * @see #getDataRank()
     */
    private int dataRank = 0;
    /**
     * current size of font for labels/axes
     */
    private int fontSize = 13;
    /**
     * font - to restore after painting
     */
    private Font zFont = null;
    /**
     * font used for plotting
     */
    private Font plotFont = null;
    /**
         * font used for plotting
         * @return the plotFont
         */
        public Font getPlotFont()
        {
            return plotFont;
        }/*getPlotFont() */

    /**
     * color - to restore after painting
     */
    private Color zColor = null;
    /**
     * color - for plotting
     */
    private Color plotColor = Color.BLUE;
    /**
     * background color for the plot surface
     */
    private Color bgrColor = Color.WHITE;
    /**
         * @return the bgrColor
         */
        public Color getBgrColor()
        {
            return bgrColor;
        }/*getBgrColor() */
        /**
         * @param bgrColor the bgrColor to set
         */
        public void setBgrColor(Color bgrColor)
        {
            this.bgrColor = bgrColor;
        }/*setBgrColor(bgrColor) */	
            
    /**
     * areas for different areas of display screen - Rectangles
     * describing individual areas of the plot such that the center
     * includes data and the rest includes color coordinates and
     * axes
     * @see #TOP
     * @see #BOTTOM
     * @see #LEFT
     * @see #RIGHT
     * @see #CENTER
     */
    private Rectangle plotAreas[] = new Rectangle[PlotArea.length()];
    /**
     * retrieves a particular area descriptor (Rectangle)
     * @param index index of area to be retrieved
     * @return a particular area descriptor Rectangle
     * @see #TOP
     * @see #BOTTOM
     * @see #LEFT
     * @see #RIGHT
     * @see #CENTER
     */
    public Rectangle getPlotArea(int index)
    {
        // Entries are null until initializePlotData has run once. Index them with TOP, BOTTOM,
        // LEFT, RIGHT or CENTER.
        return plotAreas[index];
    }/*getPlotArea() */
    /**
     * mouse location temporary buffer to prevent numerous
     * allocations
     */
    private Point point = new Point();
    /**
     * re-entrancy semaphore
     */
    private boolean amBusy = false;
    /**
     * fixedAspectRatio for the plot panel (x to y)
     * the x to y ratio is 1:1 as default
     */
    private boolean fixedAspectRatio = false;
    /**
     * Should scan lines be unwrapped to avoid phase accumulation ambiguities
     * (it is only valid for PHASE images)
     */
    private boolean unwrapPhase = false;
    /**
     * @return the isUnwrapPhase
     */
    public boolean isUnwrapPhase()
    {
            return unwrapPhase;
    }/*getUnwrapPhase() */
    /**
     * @param unwrapPhase the setUnwrapPhase to set
     */
    public void setUnwrapPhase(boolean unwrapPhase)
    {
            this.unwrapPhase = unwrapPhase;
    }/*setUnwrapPhase() */
    /**
     * fixedAspectRatio for the plot panel (x to y)
     * @return the fixedAspectRatio
     */
    public boolean isFixedAspectRatio()
    {
            return fixedAspectRatio;
    }/*getFixedAspectRatio() */
    /**
     * @param fixedAspectRatio the fixedAspectRatio to set
     */
    public void setFixedAspectRatio(boolean fixedAspectRatio)
    {
            this.fixedAspectRatio = fixedAspectRatio;
            // getGraphics() returns null while the panel is not displayable. initializePlotData
            // then skips the font step but still lays out the areas.
            initializePlotData(getGraphics());
    }/*setFixedAspectRatio() */
    /**
         * @param ratio the ratio of the {@code fixedAspectRatio} to set
         */
        public void setFixedAspectRatio(double ratio)
        {
            // The sign is dropped, so -2 and 2 both give a width to height ratio of 2:1.
            dFixedAspectRatio = Math.abs(ratio);
            setFixedAspectRatio(true);
        }/*setFixedAspectRatio() */
    /**
     * value if 'fixedAspectRatio' for the plot panel (x to y)
     */
    private double dFixedAspectRatio = 1.0;
    /**
     * dimensions showed if any simultaneous show is in progress
     * @see #showSliceIndices
     * @see #indContainer
     */
    private TBuffer showSliceIndices = new TBuffer(DataType.INT, Unit.NONE, 0);

    /**
     * timer task moving through the slices of the data (or rotating the camera for pictures)
     * @see #showSliceIndices
     */
    public class ShowTask extends TimerTask
    {
        private TPlotPanel panel = null;
        private Timer timer = null;
        private long frameDelayMS = 1000;//milliseconds
        private int movingIndex = 0;
        public ShowTask(TPlotPanel panel)
        {
            super();
            this.panel = panel;
            // The timer runs this task at once and then every frameDelayMS milliseconds until
            // stopShow cancels it.
            timer = new Timer(panel.anyData.getName());
            // One index per non-plotted dimension. It starts at -1, so the first tick shows slice
            // 0.
            panel.showSliceIndices.setLength(panel.anyData.getRank() - 1);
            panel.showSliceIndices.operatorAssign(-1.0, new int[0]);
            timer.schedule(this,0,frameDelayMS);
        }/*ShowTask() */
        public void run()
        {
            // Pictures and rank-4 data do not step through slices. Instead the camera swings
            // through 180 steps for as long as the panel is visible, and the task ends once the
            // panel is hidden.
            if (panel.anyData != null && (panel.anyData.getType() == DataType.VECTOR || panel.anyData.getRank() > 3))
            {
                while (panel.isShowing())
                {
                    for (int angle = 0; angle < 180; angle++)
                    {
                        // Each step changes both angles by 2 degrees: the first argument runs from
                        // 90 down to -268, the second from 0 up to 358.
                        panel.cameraVector.setValue(TVector.unitVectorDEG(90.0 - 2.0 * angle, 2.0 * angle));
                        panel.rePaint();
                        TSystem.sleep(.1);
                    }
                }
                stopShow(false);
                return;
            }
            if (panel.anyData == null || panel.anyData.getRank() < 3)
            {
                TDialog.showMessage("\n\tNothing to move through.\t+n");
                stopShow(false);
                return;
            }
            // Only the first index moves. Example: for dimension 0 of size 4, slices 0 to 3 are
            // shown on four ticks; the fifth tick finds 3 + 1 = 4, which is not below 4, and
            // stops.
            if (panel.showSliceIndices.iPointer()[movingIndex] + 1 < panel.anyData.getDimension(movingIndex))
            {
                panel.showSliceIndices.iPointer()[movingIndex]++;
                panel.rePaint();
            }
            else
                stopShow(true);
        }/*run() */
        private void stopShow(boolean testAnswer)
        {
            // Length 0 no longer matches indContainer, so updateIndPointer falls back to -1
            // indices on the next paint.
            panel.showSliceIndices.setLength(0);
            timer.cancel();
            if (testAnswer && TDialog.showMessage("\n\tMove done.\t\n") == TDialog.ANSWER.CANCEL)
                VBException.stopHere("STOPPED by user");
            // Clearing the reference lets the Move through item or plotPicture start a new task.
            panel.showTask = null;
        }/*stopShow() */
    }/*ShowTask */
    private ShowTask showTask = null;

    /**
     * different methods of visualizing the data
     * @see #getMode()
     * @see #getModeByIndex(int)
     * @see #getModeByName(java.lang.String)
     * @see #getName()
     * @see #getName(int)
     */
    public static enum PlotMode {

        /**
         * The numbers of ABS to PHASE equal their positions in modeNames, which the menus use to
         * mark the selected item. NONE is -1, so no item index matches it.
         */
        NONE(-1, "NONE"),
        ABS(1, "abs"),
        REAL(2, "re"),
        IMAG(3, "im"),
        REIM(4, "re/im"),
        PHASE(5, "pha"), 
        BAR(6, "");

        private String name;
        /**
         * mode index as seen by generic getModeName() and simplifying access
         */
        private int mode;
        /**
         * mode index as seen by generic getModeName() and simplifying access
         * @return the mode
         */
        public int getMode()
        {
            return mode;
        }/*getMode() */
        /**
         * the name of this plot mode
         * @return the name
         */
        public String getName()
        {
            return name;
        }/*getName() */
        /**
         * how many plotting modes are defined (in {@link #modeNames})
         */
        public static final int nModes = 6;
        /**
         * names of the plotting modes (for radio-button menus and conditional execution)
         * @see TPlotPanel#PlotMode.getModeByIndex()
         * @see TPlotPanel#PlotMode.getModeByName()
         * @see TPlotPanel#PlotMode.getMode()
         * @see TPlotPanel#PlotMode.makePopupMenu()
         */
        public static final String modeNames[] = new String[]{"NONE", "abs", "re", "im", "re/im", "pha", "pict"};

        /**
         * Constructor
         *
         * @param mode
         */
        PlotMode(int mode, String name)
        {
            this.mode = mode;
            this.name = name;
        }/*PlotMode() */
        /**
         * returns the mode for an index of {@link #modeNames}
         * @return corresponding mode
         * @see #getName(int)
         * @see #getModeByName(java.lang.String)
         */
        public static PlotMode getModeByIndex(int index)
        {
            // Indices follow the positions in modeNames. BAR has no index here. Anything above 5
            // is reported through stopHere and yields NONE.
            switch (index)
            {
                case 0:
                    return NONE;
                case 1:
                    return ABS;
                case 2:
                    return REAL;
                case 3:
                    return IMAG;
                case 4:
                    return REIM;
                case 5:
                    return PHASE;
                default:
                    VBException.stopHere("Invalid index i=" + index, true);
            }
            return NONE;
        }/*getModeByIndex() */

        /**
         * returns the mode whose name (item of {@link #modeNames}) equals the given one
         * @return corresponding mode, NONE if not found
         * @see #getModeByName(java.lang.String)
         * @see #getModeByIndex(int)
         */
        public static PlotMode getModeByName(String name)
        {
            PlotMode mode = NONE;
            // name must not be null, since equals is called on it. Returns NONE when no entry
            // below nModes matches; this is how actionPerformed tells the Log scale and Insight
            // items apart from modes.
            for (int i = 0; i < nModes; i++)
                if (name.equals(getName(i)))
                    return getModeByIndex(i);
            return mode;
        }/*getModeByName() */

        /**
         * returns the name of a mode (item of {@link #modeNames})
         * @return name of corresponding mode
         * @see #getModeByName(java.lang.String)
         * @see #getModeByIndex(int)
         */
        public static String getName(int i)
        {
            // i must be a valid index of modeNames, or an ArrayIndexOutOfBoundsException is
            // thrown.
            return modeNames[i];
        }/*getName() */

        /**
         * make popup menu items for plot modes
         *
         * @param targetPopup JMenu to create menu radiobuttomitems into
         */
        public void makeMenuItems(JMenu targetPopup, TPlotPanel plotPanel)
        {
            JRadioButtonMenuItem menuItem;
            boolean selected = false;
            // Starts at 1, which leaves out the NONE entry.
            for (int i = 1; i < nModes; i++)
            {
                selected = plotPanel.getPlotMode().getMode() == i;
                menuItem = new JRadioButtonMenuItem(getName(i), selected);
                menuItem.addActionListener(plotPanel);
                targetPopup.add(menuItem);
            }
        }/*makeMenuItems() */

        /**
         * make popup menu
         *
         * @param plotPanel TPlotPanel to create radiobuttonmenuitems into
         * @param title to set a title of the popup menu
         */
        public static void makePopupMenu(TPlotPanel plotPanel, String title)
        {
            plotPanel.popupMenu = new JPopupMenu(title);
            JRadioButtonMenuItem menuItem;
            boolean selected = false;
            for (int i = 0; i < nModes; i++)
            {
                // Example: with mode ABS (1), the abs item at i = 1 starts selected.
                selected = plotPanel.getPlotMode().getMode() == i;
                menuItem = new JRadioButtonMenuItem(getName(i), selected);
                menuItem.addActionListener(plotPanel);
                plotPanel.popupMenu.add(menuItem);
            }
            // These item texts are the keys that actionPerformed compares. Renaming one needs the
            // same change there and in setLogScale, setInsight and setTargetDetector.
            menuItem = new JRadioButtonMenuItem("Log scale", plotPanel.isLogScale());
            menuItem.addActionListener(plotPanel);
            plotPanel.popupMenu.add(menuItem);
            menuItem = new JRadioButtonMenuItem("Insight", plotPanel.isInsight());
            menuItem.addActionListener(plotPanel);
            plotPanel.popupMenu.add(menuItem);
            plotPanel.popupMenu.add(new JMenuItem("Color map")).addActionListener(plotPanel);
            plotPanel.popupMenu.add(new JMenuItem("Move through")).addActionListener(plotPanel);
            plotPanel.popupMenu.add(new JMenuItem("Print")).addActionListener(plotPanel);
            plotPanel.popupMenu.add(new JMenuItem("Export PPM")).addActionListener(plotPanel);
            plotPanel.popupMenu.add(new JMenuItem("Export PNG")).addActionListener(plotPanel);
            plotPanel.popupMenu.add(new JMenuItem("Save as text")).addActionListener(plotPanel);
            plotPanel.popupMenu.add(new JMenuItem("Load as text")).addActionListener(plotPanel);
            plotPanel.popupMenu.add(new JMenuItem("Add frame")).addActionListener(plotPanel);
            plotPanel.popupMenu.add(new JMenuItem("3D view angles")).addActionListener(plotPanel);
            plotPanel.popupMenu.add(new JMenuItem("Axes")).addActionListener(plotPanel);
            plotPanel.popupMenu.add(new JMenuItem("Limits")).addActionListener(plotPanel);
            plotPanel.popupMenu.add(new JMenuItem("Target detector")).addActionListener(plotPanel);
            plotPanel.popupMenu.add(new JMenuItem("UnDock")).addActionListener(plotPanel);
        }/*makePopupMenu() */
    }/*PlotMode */
   
        /**
         * Current plot mode
         */
        private PlotMode plotMode =  PlotMode.ABS;
        
    /**
         * plot mode {@link PlotMode}
         * @return the plot mode mode
         * @see PlotMode#NONE
         * @see PlotMode#ABS
         * @see PlotMode#REAL
         * @see PlotMode#IMAG
         * @see PlotMode#REIM
         * @see PlotMode#PHASE
         * @see PlotMode#BAR
         */
        public PlotMode getPlotMode()
        {
            return plotMode;
        }/*getPlotMode() */

    private TColor.ColorMap colorMap = TColor.ColorMap.FreeMat;

    /**
     * returns colorMap {@link TColor#ColorMap}
     * @return the colorMap
     */
    public TColor.ColorMap getColorMap()
    {
        return colorMap;
    }

    /**
     * set colorMap and rePaint {@link TColor#ColorMap}
     * @param cm the colorMap to set
     */
    public void setColorMap(TColor.ColorMap cm)
    {
        this.colorMap = cm;
        rePaint();
    }

    /**
     * receiver of color map selections
     */
    private JPopupMenu colorMapPopup = TColor.getColorMapPopup();
    private ActionListener colorMapPopupListener = new ActionListener()
    {

        public void actionPerformed(ActionEvent ae)
        {
            colorMapPopup.setVisible(false);
            if (!(ae.getSource() instanceof JMenuItem))
                return;
            JMenuItem menuItem = (JMenuItem) ae.getSource();
            for (int m = 0; m < TColor.colorMaps.length; m++)
            {
                // Items are matched by their text, so each popup item's text must equal toString()
                // of its color map.
                if (TColor.colorMaps[m].toString().equals(menuItem.getText()))
                {
                    TPlotPanel.this.setColorMap(TColor.colorMaps[m]);
                    break;
                }
            }

        }
    };

    private void selectColorMap()
    {
        if (colorMapPopup == null)
            return;
        for (int m = 0; m < colorMapPopup.getComponentCount(); m++)
        {
            if (!(colorMapPopup.getComponent(m) instanceof JMenuItem))
                continue;
            JMenuItem menuItem = (JMenuItem) colorMapPopup.getComponent(m);
            ActionListener[] als = menuItem.getActionListeners();
            // The listener is attached only once per item. Without this check, every opening of
            // the popup would add another copy and setColorMap would run repeatedly.
            boolean alsh = false;
            for (int m2 = 0; m2 < als.length; m2++)
            {
                if (als[m2].equals(colorMapPopupListener))
                {
                    alsh = true;
                    break;
                }
            }
            if (!alsh)
                menuItem.addActionListener(colorMapPopupListener);
        }
        colorMapPopup.show(this, 0, 0);
    }
    private TMovieMaker movieMaker = null;

    /**
     * get movieMaker
     * @return the movieMaker
     */
    public TMovieMaker getMovieMaker()
    {
        return movieMaker;
    }/*getMovieMaker() */
    /**
     * set movieMaker
     * @param movieMaker the movieMaker to set
     */
    public void setMovieMaker(TMovieMaker movieMaker)
    {
        this.movieMaker = movieMaker;
    }/*setMovieMaker() */
    /**
     * current data limits [{min, max, scaling, span, extension}, , ...]
     */
    private double dataLims[][] =
        {
            /* {minX, maxX, xAxisScaling, spanX, scaling}, ...*
             X axis                 Y axis                   Z axis (color)
             */
            {0.0, 1.0, 1.0, 1.0, 0.0}, {0.0, 1.0, 1.0, 1.0, 0.0}, {0.0, 1.0, 1.0, 1.0, 0.0}
        };
    private TParameterBlock axisAndArea = null;
    private TParameterBlock dataLimsPB = null;
        public boolean getAxisAndArea(int axis, int ind)
        {
            // The index is axis * 2 + ind: ind 0 is the axis itself, ind 1 its area; axis 0, 1 and
            // 2 are X, Y and Z. Example: (2, 1) reads entry 5, the color area.
            return axisAndArea.get(axis * 2 + ind).getValueBoolean();
        }/*getAxisAndArea() */
    /**
     * Shows or hides an axis and its area
     * @param axis axis 0-2 for x-z
     * @param axisShow show or not
     * @param areaToo keep the area even without the axis
     */
    public void setAxisAndArea(int axis, boolean axisShow, boolean areaToo)
    {
        setAxisAndArea(axis, axisShow, areaToo, true);
    }/*setAxisAndArea() */
    /**
     * Shows or hides an axis and its area
     * @param axis axis 0-2 for x-z
     * @param axisShow show or not
     * @param areaToo keep the area even without the axis
     * @param repaint repaint
     */
    private void setAxisAndArea(int axis, boolean axisShow, boolean areaToo, boolean repaint)
    {
        axisAndArea.get(axis * 2).setValue(axisShow);
        // The area stays whenever the axis is shown. Example: axisShow false with areaToo true
        // keeps an empty band of the same width.
        axisAndArea.get(axis * 2 + 1).setValue(axisShow || areaToo);
        initializePlotData(getGraphics());
        if (repaint)
            rePaint();
    }/*setAxisAndArea() */
    /**
     * Show limits of data
     * @return double[axis][limits{minX, maxX, xAxisScaling, spanX, scaling}]
     */
    public double[][] getDataLimits()
    {
        // Returns the panel's own array. Writes by callers change what the next paint and the
        // coordinate conversions use.
        return dataLims;
    }/*getDataLimits() */
    /**
     * show limits of data in axis index (0=x, 1=y, 2=z)
     * @param axis axis to take data limits from
     * @param i index into the limits of the axis
     * @return data limit coordinate
     */
    public double getDataLimit(int axis, int i)
    {
        return dataLims[axis][i];
    }
    /**
     * set the extension of the limits of an axis (0=x, 1=y, 2=z)
     * @param axis axis to set the scaling of
     * @param alpha scaling
     */
    public void setScaling(int axis, double alpha)
    {
        // A fraction of the span that scaleXY adds on each side; the 3D radar plot calls scaleXY.
        // A value of 0 leaves the limits as found.
        dataLims[axis][4] = alpha;
    }/*setScaling() */

    /**
     * Axis for show of data values
     */
    private TAxis dataAxis = new TAxis(2);
    /**
     * resizable buffer for additional slots of different types
     */
    private double bufDouble[] = new double[16];
    private Double bufDDouble[] = new Double[16];
    /**
     * data size x,y
     */
    private int dataLength[] =
        {
            0,0
        };
    /**************************************************************************
     * *menu area
     *************************************************************************/
    /**
     * popup menu for context-sensitive right-button request
     */
    private JPopupMenu popupMenu = null;
    /**
     * slice window containing window with a plot slice when 'insight'
     * for data dimensions >1 is selected
     */
    private TSliceWindow sliceWindow = null;
    /**
     * current rotation of the image [0..2*pi]
     * (internal interpretation depends on data type)
     * 0 for no rotation
     */
    private double rotAngle = 0.0;
   
    /**
     * list of drawers implementing interface {@link IDrawPlotPanel}
     */
    private Vector<IDrawPlotPanel> postDrawers = new Vector<IDrawPlotPanel>();

    /**
     * get list of active post drawers implementing interface {@link IDrawPlotPanel}
     * @return list of active post drawers implementing interface {@link IDrawPlotPanel}
     */
    public Vector<IDrawPlotPanel> getPostDrawers()
    {
        return postDrawers;
    }/*getPostDrawers(Vector<IDrawPlotPanel>) */

    /**
     * add a drawer implementing interface {@link IDrawPlotPanel} to the post-draw list
     * @param drawer drawer to add
     * @return index of the drawer (-1 if drawer is null)
     */
    public int addPostDrawer(IDrawPlotPanel drawer)
    {
        int success = -1;
        if (drawer == null)
            return success;
        // A drawer that is already registered keeps its place and gets its index back, so the list
        // holds no duplicates.
        success = postDrawers.indexOf(drawer);
        if (success < 0 && postDrawers.add(drawer))
            success = postDrawers.size() - 1;
        return success;
    }/*addPostDrawers(IDrawPlotPanel drawer) */

    /**
     * remove a drawer implementing interface {@link IDrawPlotPanel} from the post-draw list
     * @param drawer drawer to remove
     * @return index of the drawer removed (-1 if none removed)
     */
    public int removePostDrawer(IDrawPlotPanel drawer)
    {
        int success = -1;
        if (drawer == null)
            return success;
        success = postDrawers.indexOf(drawer);
        if (success >= 0)
            postDrawers.remove(success);
        return success;
    }/*removePostDrawers(IDrawPlotPanel drawer) */

    /**
     * remove all post drawers from the post drawing list {@link #postDrawers}
     */
    public void clearDrawers()
    {
        postDrawers.clear();
    }/*clearDrawers() */

    /**
     * sets the data limits and areas relative to
     * the newly initialized data for paint, namely
     * {@link #plotAreas[TOP]},{@link #plotAreas[BOTTOM]},
     * {@link #plotAreas[LEFT]},{@link #plotAreas[RIGHT]},
     * {@link #plotAreas[CENTER]}
     * @param graphics  graphics context for a new font information update
     */
    private void initializePlotData(Graphics graphics)
    {
        final Dimension d = getSize();
        int spacing = 3;
        // The font size follows the panel height, clamped to 7..13. Example: height 100 gives 10,
        // height 40 gives 7, height 400 gives 13.
        fontSize = Math.max(7, Math.min(d.height / 10, 13));
        {// set fonts and colors
            // Only the first call with a graphics context records the restore font and color, so
            // plotFont keeps the size chosen at that moment.
            if (zFont == null && graphics != null)
            {
                zColor = graphics.getColor();
                zFont = graphics.getFont();
                if (plotFont == null || plotFont.getSize() != zFont.getSize())
                    plotFont = new Font(zFont.getFontName(), zFont.getStyle(), fontSize - 1);
            }
        }
        // All five rectangles are created together, so a non-null first entry means all of them
        // exist.
        if (plotAreas[0] == null)
        {
            for (int i = 0; i < plotAreas.length; i++)
                plotAreas[i] = new Rectangle();
        }
        // Y - top area
        plotAreas[TOP].y = 0;
        plotAreas[TOP].height = fontSize + spacing;
        {// X - right area
            // Each side band is two text lines wide: with fontSize 13 and spacing 3 that is 32
            // pixels, or 0 when its area is switched off.
            plotAreas[RIGHT].width = getAxisAndArea(2, 1) ? (fontSize + spacing) * 2 : 0;
        }{// X - left area
            plotAreas[LEFT].x = 0;
            plotAreas[LEFT].width = getAxisAndArea(1, 1) ? (fontSize + spacing) * 2 : 0;
        }{// X - bottom area
            plotAreas[BOTTOM].height = getAxisAndArea(0, 1) ? (fontSize + spacing) * 2 : 0;
            // BOTTOM.y must be set before the center height is derived from it.
            plotAreas[BOTTOM].y = d.height - plotAreas[BOTTOM].height;
        }// central plot area (the y points down the display)
        plotAreas[CENTER].x = plotAreas[LEFT].x + plotAreas[LEFT].width;
        plotAreas[CENTER].y = plotAreas[TOP].y + plotAreas[TOP].height;
        plotAreas[CENTER].height = plotAreas[BOTTOM].y - plotAreas[CENTER].y;
        plotAreas[CENTER].width = d.width - plotAreas[LEFT].width - plotAreas[RIGHT].width;

        if (isFixedAspectRatio())
        {// shrink the data area
            // The center keeps its top left corner and shrinks to the ratio. The bottom band moves
            // up to touch it, and the other bands follow below.
            int[] sizeScreen = getSizeAspect(plotAreas[CENTER].width, plotAreas[CENTER].height);
            plotAreas[CENTER].width = sizeScreen[0];
            plotAreas[CENTER].height = sizeScreen[1];
            // adjust position of slave areas
            plotAreas[BOTTOM].y = plotAreas[CENTER].y + plotAreas[CENTER].height;
        }

        // The bands are aligned to the final center only here, after any aspect shrink.
        plotAreas[TOP].x = plotAreas[CENTER].x;
        plotAreas[TOP].width = plotAreas[CENTER].width;

        plotAreas[RIGHT].x = plotAreas[CENTER].x + plotAreas[CENTER].width;
        plotAreas[RIGHT].y = plotAreas[CENTER].y;
        plotAreas[RIGHT].height = plotAreas[CENTER].height;

        plotAreas[LEFT].y = plotAreas[CENTER].y;
        plotAreas[LEFT].height = plotAreas[CENTER].height;

        plotAreas[BOTTOM].x = plotAreas[CENTER].x;
        plotAreas[BOTTOM].width = plotAreas[CENTER].width;
    }/*initializePlotData() */

    /**
     * keeping the aspect ratio of the data generates correctly scaled
     * image area within given area touching one of the limits
     * @param areaWidth
     * @param areaHeight
     * @return {width, height}
     */
    public int[] getSizeAspect(int areaWidth, int areaHeight)
    {
        int[] sizeScreen = new int[2];
        // A ratio of 0, or one so small that its reciprocal overflows to infinity, keeps the whole
        // area.
        if (dFixedAspectRatio <= 0 || Double.isInfinite(1.0 / dFixedAspectRatio))
        {
            sizeScreen[0] = areaWidth;
            sizeScreen[1] = areaHeight;
            return sizeScreen;
        }
        // Height is tried first. Example: ratio 1.5 in 300 x 200 gives 300 x 200. In 240 x 200 the
        // width of 300 is too wide, so the result is 240 x round(240 / 1.5) = 160.
        sizeScreen[0] = (int) Math.round((areaHeight * dFixedAspectRatio));
        sizeScreen[1] = areaHeight;
        // A zero area height, or a NaN ratio (which rounds to 0), falls back to the whole area.
        if (sizeScreen[0] <= 0)
        {
            sizeScreen[0] = areaWidth;
            sizeScreen[1] = areaHeight;
        }
        else if (sizeScreen[0] > areaWidth)
        {
            sizeScreen[0] = areaWidth;
            sizeScreen[1] = (int) Math.round(areaWidth / dFixedAspectRatio);
        }
        return sizeScreen;
    }/*getSizeAspect() */

    /**
     * avoid re-entrancy of paint
     */
    private class PaintComponentNOHUP
    {
        private boolean busy = false;

        /**
         * Returns true when another caller holds the flag. On false the caller owns the flag and
         * must call free() when done.
         */
        private boolean exitIfBusy()
        {
            int i = 0;
            synchronized (this)
            {
                if (busy)
                    return true;
                busy = true;
                return false;
            }
        }/*exitIfBusy() */

        private void free()
        {
            // UNBUSY
            synchronized (this)
            {
                busy = false;
            }
        }/*free() */
    }/*PaintComponentNOHUP */
    private PaintComponentNOHUP paintNoHUP = new PaintComponentNOHUP();

    private void paintPlotLabel(Graphics g)
    {
        if (plotAreas[0] != null)
            VBGraphics.drawStringCentered(g, plotLabel == null ? plotLabelLocal : plotLabel,
                plotAreas[TOP].x + (plotAreas[TOP].width >> 1),
                plotAreas[TOP].y + plotAreas[TOP].height, Color.BLACK, null);
    }/*paintPlotLabel() */

    /**
     * @pre {@link initializePlotData} 
     * @param g
     */
    protected synchronized void paintComponent(Graphics g)
    {
        try
        {
            // nothing to plot from the data: paint only the image, the drawers and the label
            if ((!(isShowing() || isDirectPrinting())) || getData() == null
                    || getData().getPlotImage() != null || getData().getNPoints() <= 0)
            {
                super.paintComponent(g);
                drawImageAspect.drawPlotPanel(g, this);//paint image
                // general home made mark paint call-back
                doDrawing(g, postDrawers);
                // paint label if any
                paintPlotLabel(g);
                return;
            }
            Color tColor = g.getColor();
            g.setColor(bgrColor);
            g.fillRect(plotAreas[CENTER].x, plotAreas[CENTER].y, plotAreas[CENTER].width,
                plotAreas[CENTER].height);
            g.setColor(tColor);

            super.paintComponent(g);

            if (anyData != null)
            {
                if (anyData != null && anyData.getRank() > 1 && !anyData.isRegular())
                    VBException.stopHere("Unimplemented plotting irregular " + anyData.getClass().getName()
                        + " for rank " + anyData.getRank(), true);

                setBusy(false);
                g.setFont(plotFont);
                g.setColor(plotColor);

                // BAR mode is drawn by plotBar whatever the rank.
                if (getPlotMode().equals(PlotMode.BAR))
                    plotBar(g);
                else // switch plotting according to data
                    
                    switch (anyData.getRank())
                    {
                        case 0:
                            break;
                        case 1: // 1D
                            switch (anyData.getType())
                            {
                                case DOUBLE:
                                case INT:
                                case BYTE:
                                case COMPLEX:
                                case DATETIME:         
                                            plot1D(g, plotAreas[CENTER]);                                            
                                    break;
                                case VECTOR:
                                    plotPicture(g);break;
                                default:
                                    VBException.stopHere("\n\t" + getClass().getName()
                                        + ".paintComponent():\n\t unimplemented for type '" + anyData.getTypeName()
                                        + "'\n instance: {" + toString() + "}", true);
                                    break;
                            }
                            break;
                        case 2: case 3: 
                        plotND(g, plotAreas[CENTER]); break;
                        case 4:         plotRadarImagePlane(g);break;
                    }
                setBusy(false);

                // The font and color restored here are those captured by initializePlotData or,
                // for rank 4, by plotRadarImage3D.
                g.setFont(zFont);
                g.setColor(zColor);
            }
            // general ZendaLix.vizu.IDrawPlotPanel call-back
            doDrawing(g, postDrawers);
            // paint label if any
            paintPlotLabel(g);
        } catch (Exception e)
        {
            // consume, maybe a failed attempt to paint again
        }
    }/*paintComponent() */

    private void plotBar(Graphics g)
    {
        // Rank 1 gives one row and rank 2 one row per index of dimension 0; any other rank draws
        // nothing.
        int nRows =
            anyData.getRank() == 1 ? 1 : anyData.getRank() == 2 ? anyData.getDimension(0)
                : -1;
        if (nRows <= 0)
            return;

        // To the RIGHT
        Rectangle region = getPlotArea(CENTER);
        Rectangle rRow = new Rectangle(region.width >> 1, region.height >> 1);
        int width = nRows == 1 ? anyData.getDimension(0) : anyData.getDimension(1);

        int baseY = region.y + region.height;
        double x2_1 = -1, x1_1 = -1; //keep track of last value

        double wX = (double) region.width / width;
        // dl is the Y row of dataLims itself, not a copy. The limits and scale set below replace
        // the panel's Y limits and are used by the coordinate conversions too.
        double dl[] = getDataLimits()[1];	    // local dataLims for
        // geometry=>coordinates

        System.arraycopy((givenLimitsIndices[1] == 0 ? givenLimits[1] : anyData.getMinMaxPointer()), 0,
            dl, 0, 2);
        // Pixels per data unit. Example: height 200 for limits 0..50 gives 4.
        dl[2] = region.height / (dl[1] - dl[0]);

        plotLabelLocal = String.format("%s: %.3g => %.3g%s", anyData.getName(), dl[0], dl[1],
            anyData.getUnit().equals(Unit.NONE) ? "" : " [" + anyData.getUnit().getName() + "]");

        Graphics2D g2 = (Graphics2D) g;
        g2.setStroke(new BasicStroke(TPlotImage.autoLineWidth(region.width, region.height)));

        rRow.width = g2.getFontMetrics().stringWidth("ZZZZZZZ");
        // A column about seven characters wide at the right edge holds one label per row.
        rRow.x = region.x + region.width - rRow.width;
        rRow.y = region.y;
        int y2, x2;
        Color rColor, cI = g2.getColor();
        Vector<Color> colors = new Vector<Color>();
        boolean limitedColors = false;
        // Colors
        for (int r = 0; r < nRows; r++)
        {
            if (limitedColors)
                switch (r)
                {
                    case 0:
                        rColor = Color.cyan;
                        break;
                    default:
                        rColor = Color.red;
                }
            else
                rColor = TColor.computeVBColor(0.0, nRows - 1, r, colorMap);
            colors.add(rColor);
        }
        // Rows
        int titleRow_dY = g2.getFontMetrics().getHeight();
        for (int r = 0; r < nRows; r++)
        {
            TBuffer row = new TBuffer(anyData.getSliceBuffer(r));
            row.setTypeKeepData(DataType.DOUBLE);
            {
                g2.setColor(colors.get(r));
                y2 = -1;
                x2 = -1;
                for (int c = 0; c < width; c++)
                {
                    // Values rise from the bottom edge, since screen y grows downward.
                    int yy = baseY - DorsaVan_2.round((row.dPointer()[c] - dl[0]) * dl[2]);
                    // A riser joins the previous level to this one, except at the first and last
                    // sample.
                    if (c > 0 && c + 1 < width)
                        g2.drawLine(DorsaVan_2.round(x1_1), y2, DorsaVan_2.round(x1_1), yy);
                    // Each sample is a flat step wX pixels wide. Example: 400 pixels for 100
                    // samples gives 4 pixels per step.
                    double x1 = region.x + c * wX;
                    double dx = x1 + wX;
                    g2.drawLine(DorsaVan_2.round(x1), yy, DorsaVan_2.round(dx), yy);
                    y2 = yy;
                    x1_1 = dx;
                }
                g2.drawString(anyData.getAxis(0).getAxisValueUnit(r).getValueString(), rRow.x,
                    rRow.y + (r + 1) * titleRow_dY);
            }
        }
        g.setColor(cI);
        if (nRows == 1)
        {
            anyData.getAxis(0).draw(g, getPlotArea(BOTTOM), false, null);
            TAxis y = new TAxis(2);
            y.setUnit(anyData.getUnit());
            y.setName(anyData.getName());
            y.generate(dl[0], dl[1], dl[1] - dl[0]);
            y.draw(g, getPlotArea(LEFT), true, null);
        }
        else
        {
            anyData.getAxis(1).draw(g, getPlotArea(BOTTOM), false, null);
            TAxis y = new TAxis(2);
            y.setUnit(anyData.getUnit());
            y.setName(anyData.getName());
            y.generate(dl[0], dl[1], dl[1] - dl[0]);
            y.draw(g, getPlotArea(LEFT), true, null);
        }
    }/*plotBar() */

    /**
     * calls the active post drawers
     * @see #addPostDrawer
     * @param g Graphics context for plotting broadcasted between each
     * active listener in VectorElements of Vector{@link #postDrawers}
     * @param postDrawers collection of items implementing interface
     * ZendaLix.vizu.IDrawPlotPanel {@link IDrawPlotPanel}
     * @see IDrawPlotPanel
     * @see #postDrawers
     * @see #removePostDrawer
     */
    private void doDrawing(Graphics g, Vector<IDrawPlotPanel> postDrawers)
    {
        for (int d = 0; d < postDrawers.size(); d++)
        {
            // The list is typed, so this test only skips null entries.
            if (!(postDrawers.get(d) instanceof IDrawPlotPanel))
                continue;
            // active
            if (!postDrawers.get(d).isActive(getAnyData()))
                continue;
            // active and painting
            IDrawPlotPanel ipp = postDrawers.get(d);
            try
            {
                // A drawer that throws is taken out of the list, so it cannot stop later paints.
                ipp.drawPlotPanel(g, this);
            } catch (Exception e)
            {
                e.printStackTrace();
                // remove the offender to continue
                postDrawers.remove(ipp);
            }
        }
    }/*doDrawing() */

    /**
     * passes mouse movement to the active post drawers
     * @see #addPostDrawer
     * @param g Graphics context for plotting broadcasted between each
     * active listener in VectorElements of Vector{@link #postDrawers}
     * @param postDrawers collection of items implementing interface
     * ZendaLix.vizu.IDrawPlotPanel {@link IDrawPlotPanel}
     * @param coordinatesXY
     * @param mouseEvent location in component e.getX(),e.getY()
     * @see IDrawPlotPanel
     * @see #postDrawers
     * @see #removePostDrawer
     */
    private void signalDrawing(Graphics g, Vector<IDrawPlotPanel> postDrawers, TUnit[] coordinatesXY, MouseEvent mouseEvent)
    {
        for (int d = 0; d < postDrawers.size(); d++)
        {
            if (!(postDrawers.get(d) instanceof IDrawPlotPanel))
                continue;
            // active
            if (!postDrawers.get(d).isActive(getAnyData()))
                continue;
            // active and painting
            IDrawPlotPanel ipp = postDrawers.get(d);
            try
            {
                ipp.mouseMoved(g, this, coordinatesXY, mouseEvent);
            } catch (Exception e)
            {
                VBException.stopHere("Exception in doDrawing:\n", e, true);
                // remove the offender to continue
                postDrawers.remove(ipp);
                continue;
            }
        }
    }/*signalDrawing() */
    /**
     * camera vector {@link TVector} the picture is viewed from
     * @see #getCameraVector()
     * @see #setCameraVector(TVector cameraVector)
     */
    private TVector cameraVector = new TVector(0.0, 0.0, 1.0);
    public TVector getCameraVector()
    {
        return cameraVector;
    }/*getCameraVector() */
    /**
     * Sets this camera vector and the Z vector of the local coordinate system
     * @param cameraVector vector to set as current camera vector
     */
    public void setCameraVector(TVector cameraVector)
    {
        // The given object itself is kept, so later changes made by the caller move the camera.
        this.cameraVector = cameraVector;
        // rotate the coordinate vector too
        localCoordinateSystem.setZvector(this.cameraVector);
    }/*setCameraVector() */
        
    /**
     * coordinate system following the camera vector
     */
    private TCoordinateSystem localCoordinateSystem = new TCoordinateSystem();
    
    /**
     * bitmap image for 3D rendering
     */
    private Image bitMapImage = null;
    
    /**
     * 3D plotting conversion matrix calculated by {@link #setViewAngles()} from the view angles
     * @see #viewAngles
     */
    private TMatrix coordConvMatrix = null;
    
    /**
     * viewAngles[0] = cAngle;
     * viewAngles[1] = xAngle;
     * viewAngles[2] = yAngle;
     * viewAngles[3] = anim;
     * @see #coordConvMatrix
     */
    private TParameterBlock viewAngles = null;
    /**
     * radar image 'mapping'
     * not updated until GUI parameters change so that image must be re-calculated
     */
    private Image radarImage = null;

        /**
         * @return the radarImage {@link Image}
         */
        public Image getRadarImage()
        {
            return radarImage;
        }/*getRadarImage() */
        /**
         * @param radarImage the radarImage to set {@link Image}
         */
        public void setRadarImage(Image radarImage)
        {
            // A new image clears the X and Y axes, so drawImageAspect centers it as it does while
            // those entries are null.
            this.radarImage = radarImage;
            if (this.radarImage == null)
            {
                // Dropping the image only clears it. The next rank-4 paint rebuilds the cache.
                System.gc();
                return;
            }
            // clear axes to be recalculated
            if (axes != null)
                for (int a = 0; a < axes.length; a++)
                    axes[a] = null;

            // keep it follow
            repaint();
        }/*setRadarImage() */
       
    /**
     * plots 3D image of range axis spread around direction axis, colored
     * by the data values. The rotation is given by the view angles.
     *
     * @param g local graphics for plot
     * @pre TImage.TIME and TImage.RANGE exist
     * 
     * @see setViewAngles
     * 
     */
    private synchronized void plotRadarImage3D(Graphics g)
    {
        // Paints the whole center black first, and keeps the caller's font and color in zFont and
        // zColor so they can be restored at the end.
        if (anyData == null)
            return;
        zColor = g.getColor();
        g.setColor(Color.BLACK);
        g.fillRect(plotAreas[CENTER].x, plotAreas[CENTER].y, plotAreas[CENTER].width,
            plotAreas[CENTER].height);
        zFont = g.getFont();
        g.setFont(plotFont);
        // The projection matrix is made on first use, with all view angles zero.
        if (coordConvMatrix == null)
            setViewAngles(0, 0, 0);

        // buffer for directional axis of TImage {N x Unit.M}
        TBuffer buffer =
            new TBuffer(DataType.VECTOR, Unit.M, anyData.getAxis(TImage.iDirectionAxis).getSize());
        buffer.operatorAssign(anyData.getAxis(TImage.iDirectionAxis));
        // copy of the direction axis vector {Unit.M}
        TBuffer mBuffer =
            new TBuffer(buffer);
        // mapped directional (with size) directional axis {Unit.AU} vectors
        TBuffer dm = null;
        TVector minmaxVectors[] = null, minmaxCDM[] = null;
        TVector limitsZ = null, limitsCDM = null;
        // find directional coordinate limits
        for (int rangeSlice = 0; rangeSlice < anyData.getAxis(TImage.iRangeAxis).getSize(); rangeSlice++)
        {
            // Every range slice repeats the direction vectors scaled by that range, giving one 3D
            // point per direction and range.
            mBuffer.operatorAssign(buffer);//=direction
            // multiply the same directions by their range
            mBuffer.operatorMultAssign(anyData.getAxis(TImage.iRangeAxis).getAxisValueUnit(rangeSlice).getValueDouble());
            minmaxVectors = TBuffer.minmax(mBuffer, minmaxVectors);
            // rotate them to the view direction
            dm = coordConvMatrix.operatorMult(mBuffer, dm);
            // get largest coordinate values
            minmaxCDM = TBuffer.minmax(dm, minmaxCDM);
            // The first slice sets the projected X and Y limits; later slices only widen them.
            if (rangeSlice == 0)
            {
                dataLims[0][0] = minmaxCDM[0].get(0).doubleValue();
                dataLims[0][1] = minmaxCDM[1].get(0).doubleValue();
                dataLims[1][0] = minmaxCDM[0].get(1).doubleValue();
                dataLims[1][1] = minmaxCDM[1].get(1).doubleValue();
                if (isFixedAspectRatio())
                {
                    // The smaller span is widened evenly on both sides to match the larger one.
                    // Example: X 0..4 and Y 0..2 give range 4, so Y becomes -1..3.
                    double range = Math.max(dataLims[0][1] - dataLims[0][0],
                        dataLims[1][1] - dataLims[1][0]);
                    for (int i = 0; i < 2; i++)
                    {
                        double spreadEnlarge = (range - (dataLims[i][1] - dataLims[i][0])) * .5;
                        dataLims[i][0] -= spreadEnlarge;
                        dataLims[i][1] += spreadEnlarge;
                    }
                }
                // copies of the direction buffer limits
                limitsZ = new TVector(minmaxVectors[0]);
                limitsCDM = new TVector(minmaxVectors[1]);
            }
            else
            {
                for (int i = 0; i < 2; i++)
                {
                    dataLims[i][0] = Math.min(dataLims[i][0], minmaxCDM[0].get(i).doubleValue());
                    dataLims[i][1] = Math.max(dataLims[i][1], minmaxCDM[1].get(i).doubleValue());
                }
                if (isFixedAspectRatio())
                {
                    double range = Math.max(dataLims[0][1] - dataLims[0][0],
                        dataLims[1][1] - dataLims[1][0]);
                    for (int i = 0; i < 2; i++)
                    {
                        double spreadEnlarge = (range - (dataLims[i][1] - dataLims[i][0])) * .5;
                        dataLims[i][0] -= spreadEnlarge;
                        dataLims[i][1] += spreadEnlarge;
                    }
                }
                // limitsZ and limitsCDM track the lowest and highest unrotated corner over all
                // points, for the box edges drawn below.
                for (int i = 0; i < 3; i++)
                {
                    limitsZ.set(i, Math.min(limitsZ.get(i).doubleValue(),
                        minmaxVectors[0].get(i).doubleValue()));
                    limitsCDM.set(i, Math.max(limitsCDM.get(i).doubleValue(),
                        minmaxVectors[1].get(i).doubleValue()));
                }
            }
        }
        // X and Y are extended by their extension fractions before the pixel scales are computed.
        scaleXY();
        double minmaxValues[] = anyData.getMinMax((double[]) null);
        // Equal or reversed value limits put the minimum at a tenth of the maximum. Example: max 5
        // gives 0.5.
        if (minmaxValues[0] >= minmaxValues[1])
            minmaxValues[0] = 1e-1 * minmaxValues[1];

        // When slot 4 of the min/max result is positive, it becomes the minimum. It is then
        // lowered by a tenth of the span if that stays above 0. Example: slot 4 = 2 and max 12
        // give 2 - 1 = 1.
        if (minmaxValues[4] > 0)
        {
            minmaxValues[0] = minmaxValues[4];
            if (minmaxValues[1] > minmaxValues[0])
            {
                minmaxValues[5] = minmaxValues[0]-(minmaxValues[1] - minmaxValues[0]) * 1e-1;
                if (minmaxValues[5]  > 0)
                {
                minmaxValues[0] = minmaxValues[5];
                }
            }
        }

        // User limits for the color axis take priority over those of the data.
        checkGivenLimits(2, minmaxValues);
        // scaling data buffer value according to log mode
        for (int i = 0; i < 3; i++)
        {
            // Pixels per unit for X and Y. Example: width 400 over a span of 8 gives 50. The Z row
            // gets only its span.
            dataLims[i][3] = dataLims[i][1] - dataLims[i][0];
            switch (i)
            {
                case 0:
                    dataLims[i][2] = plotAreas[CENTER].width / dataLims[i][3];
                    break;
                case 1:
                    dataLims[i][2] = plotAreas[CENTER].height / dataLims[i][3];
                    break;
            }
        }
        TDataLimits colorLimits = new TDataLimits(anyData.getName() + "'s color limits",
            anyData.getUnit(), dataLims[2], isLogScale());

        TVector limitsCMD = null;//limits for 3D=>2D linear transformation
        // With more than one range slice, three white lines run from the lowest corner toward the
        // highest, one per coordinate, showing the box edges.
        if (anyData.getAxis(TImage.iRangeAxis).getSize() > 1)
        {
            g.setColor(Color.white);
            minmaxVectors[0] = coordConvMatrix.operatorMult(limitsZ);
            for (int i = 0; i < 3; i++)
            {
                //minmaxVectors[1] to map each corner of the direction/range buffer to V[0]
                minmaxVectors[1].setValue(limitsZ);
                minmaxVectors[1].set(i, limitsCDM.get(i));
                // where edge minimum point goes 2D
                limitsCMD = coordConvMatrix.operatorMult(minmaxVectors[1]);
                // draw white bars
                final int xx0 = (int) Math.round((minmaxVectors[0].get(0).doubleValue() - dataLims[0][0]) * dataLims[0][2]);
                final int xx1 = (int) Math.round((limitsCMD.get(0).doubleValue() - dataLims[0][0]) * dataLims[0][2]);
                final int yy0 = plotAreas[CENTER].height - (int) Math.round((minmaxVectors[0].get(1).doubleValue() - dataLims[1][0]) * dataLims[1][2]);
                final int yy1 = plotAreas[CENTER].height - (int) Math.round((limitsCMD.get(1).doubleValue() - dataLims[1][0]) * dataLims[1][2]);
                g.drawLine(xx0 + plotAreas[CENTER].x, yy0 + plotAreas[CENTER].y, xx1 + plotAreas[CENTER].x, yy1 + plotAreas[CENTER].y);
            }
        }
        // draw each pre-rotated point, color it with right color
        int image = anyData.getAxis(TImage.iTimeAxis).getSize() - 1;
        // last Time slice
        final double zTime = anyData.getAxis(TImage.iRangeAxis).getValueDouble();
        // Color function of Data
        TColor colorFunction = new TColor(1308d, 1957d);

        final int SHAPE_EDGES = 10;
        final int WIN = 9, A = 1, B = 2, R = 3, G = 4, D = 5, C = 6, E = 7, P = 0, Q = 8;
        TBuffer dBox = new TBuffer(DataType.VECTOR, Unit.M, SHAPE_EDGES);
        // Slot P is the origin and A is the half-size corner at this range. B to R are the box
        // corners built from A's coordinates. Q and WIN hold projected vectors during the search
        // below.
        dBox.vPointer()[P].setValue(0.0, 0.0, 0.0);
        for (int r = 0; r < anyData.getDimension(TImage.iRangeAxis); r++)
        {
            mBuffer.operatorAssign(buffer);
            if (anyData == null)
                return;//interrupted during calculation
            mBuffer.operatorMultAssign(anyData.getAxis(TImage.iRangeAxis).getAxisValueUnit(r).getValueDouble());
            // Rotate to view direction
            dm = coordConvMatrix.operatorMult(mBuffer, dm);

            // Get a corner box edge vector
            if (limitsCMD == null)
                limitsCMD = new TVector(anyData.getAxis(TImage.iDirectionAxis).getValueVector());
            else
                limitsCMD.setValue(anyData.getAxis(TImage.iDirectionAxis).getValueVector());
            limitsCMD.operatorMultAssign(0.5 * anyData.getAxis(TImage.iRangeAxis).getAxisValueUnit(r).getValueDouble());
            limitsCMD.set(2, zTime);
            dBox.vPointer()[A].setValue(limitsCMD);
            dBox.vPointer()[B].setValue(dBox.vPointer()[A].get(0).doubleValue(), 0, 0);
            dBox.vPointer()[C].setValue(dBox.vPointer()[A].get(0).doubleValue(),
                dBox.vPointer()[A].get(1).doubleValue(), 0);
            dBox.vPointer()[D].setValue(dBox.vPointer()[A].get(0).doubleValue(), 0,
                dBox.vPointer()[A].get(2).doubleValue());
            dBox.vPointer()[E].setValue(0, dBox.vPointer()[A].get(1).doubleValue(), 0);
            dBox.vPointer()[G].setValue(0, 0, dBox.vPointer()[A].get(2).doubleValue());
            dBox.vPointer()[R].setValue(0, dBox.vPointer()[A].get(1).doubleValue(),
                dBox.vPointer()[A].get(2).doubleValue());
            // clear minmax extreme corners distance
            limitsCMD.setValue(0.0, 0.0);
            // extremes of a cube [0..6] X [1..7]
            for (int in1 = 0; in1 < Q - 1; in1++)
                for (int in2 = in1 + 1; in2 < Q; in2++)
                {
                    // Over all corner pairs, the largest projected difference in X and in Y gives
                    // the on-screen size of one cell.
                    dBox.vPointer()[Q] = coordConvMatrix.operatorMult(dBox.vPointer()[in1]);
                    dBox.vPointer()[WIN] = coordConvMatrix.operatorMult(dBox.vPointer()[in2]);
                    dBox.vPointer()[WIN].operatorMinusAssign(dBox.vPointer()[Q]);
                    for (int i = 0; i < 2; i++)
                        limitsCMD.set(i, Math.max(limitsCMD.get(i).doubleValue(), Math.abs(dBox.vPointer()[WIN].get(i).doubleValue())));
                }
            // scale the extent to pixels
            for (int i = 0; i < 2; i++)
            {
                // Converted to pixels with the X and Y scales.
                limitsCMD.set(i, Math.abs(limitsCMD.get(i).doubleValue() * dataLims[i][2]));
            }
            // Markers are at least 2 pixels, and the drawn size is 2 * dX - 1. Example: dX 3 gives
            // a 5 pixel shape starting 3 pixels left of the point.
            int dX = Math.max((int) Math.round(limitsCMD.get(0).doubleValue()), 2),
                dXeff = (dX << 1) - 1;
            int dY = Math.max((int) Math.round(limitsCMD.get(1).doubleValue()), 2),
                dYeff = (dY << 1) - 1;

            // main plot
            for (int k = 0; k < dm.getLength(); k++)
            {
                int xx = (int) Math.round((dm.vPointer()[k].get(0).doubleValue() - dataLims[0][0]) * dataLims[0][2]);
                // Y is flipped because screen rows grow downward. Both coordinates are relative to
                // the center area, whose origin is added when drawing.
                int yy = plotAreas[CENTER].height - (int) Math.round((dm.vPointer()[k].get(1).doubleValue() - dataLims[1][0]) * dataLims[1][2]);
                // The data may be replaced by null from another thread during this long loop; the
                // plot stops if so.
                if (anyData == null)
                    return;//interrupted during calculation

                g.setColor(colorFunction.combineVBColor(anyData, TImage.iFrequencyAxis,
                    colorLimits, colorLimits,
                    frequencyLimits, isLogScale(), image, -1, r, k));
                switch(getShape3D())
                {
                    case OVAL:
                         g.fillOval((xx) + plotAreas[CENTER].x - dX, yy + plotAreas[CENTER].y - dY, dXeff, dYeff);
                         break;
                    case RECTANGLE:
                         g.fillRect((xx) + plotAreas[CENTER].x - dX, yy + plotAreas[CENTER].y - dY, dXeff, dYeff);
                         break;
                    default:
                    	VBException.stopHere("Invalid shape3D: "+getShape3D(), true);
                         break;
                }
                 
            }
        }
        g.setColor(zColor);
        g.setFont(zFont);
        // TriangleVB colors by frequency, so the color axis is labelled in Hz. Given frequency
        // limits leave the axis values as they were.
        if (colorMap == TColor.ColorMap.TriangleVB)
        {
            dataAxis.setName("Frequency");
            dataAxis.setUnit(Unit.HZ);
            dataAxis.setColourAxis(true);
            if (frequencyLimits == null)
                dataAxis.setValues(anyData.getAxis(TImage.iFrequencyAxis).min(), 2, anyData.getAxis(TImage.iFrequencyAxis).max()
                    - anyData.getAxis(TImage.iFrequencyAxis).min());
        }
        else
        {
            dataAxis.setName("Value");
            dataAxis.setUnit(anyData.getUnit());
            dataAxis.setColourAxis(true);
            dataAxis.setValues(dataLims[2][0], 2, dataLims[2][1] - dataLims[2][0]);

        }
        if (getAxisAndArea(2, 0))
            dataAxis.draw(g, plotAreas[RIGHT], true, colorMap, dataLims[2]);

        // finally show 1D range slices => rays
        String rayLabel = "";
        // With a single range slice the plot is a picture of rays, so X and Y axes in range units
        // are drawn.
        if (anyData.getDimension(TImage.iRangeAxis) == 1)
        {
            TAxis rangeAxis = anyData.getAxis(TImage.iRangeAxis);
            rayLabel = " (at " + rangeAxis.getAxisValueUnit(0).toStringShort() + ")";
            for (int l = 0; l < 2; l++)
            {
                TAxis r = new TAxis(2);
                r.setUnit(rangeAxis.getUnit());
                r.generate(dataLims[l][0], dataLims[l][1] - dataLims[l][0], 2L);

                r.setName(l == 0 ? "X (N)" : "Y (W)");
                r.draw(g, plotAreas[l == 0 ? BOTTOM : LEFT], (l == 1), colorMap, dataLims[l]);
            }
        }
        // show scale details as text
        plotLabelLocal = anyData.getNameWithUnit() + ": "
            + String.format("%.3g -> %.3g", dataLims[2][0], dataLims[2][1])
            + (isLogScale() ? " [dB]" : "") + rayLabel;
        g.setColor(zColor);
    }/*plotRadarImage3D() */
    
    /**
      * extend the x and y data limits by their scaling factors
      */
     private void scaleXY()
     {
         // Example: limits 0..10 with extension 0.1 become -1..11, a span of 12.
         for (int i = 0; i < 2; i++)
         {
             dataLims[i][3] = dataLims[i][1] - dataLims[i][0];
             dataLims[i][0] -= dataLims[i][3] * dataLims[i][4];
             dataLims[i][1] += dataLims[i][3] * dataLims[i][4];
             dataLims[i][3] = dataLims[i][1] - dataLims[i][0];
         }
     }/*scaleXY() */
     /**
      * update scale in axis i
      * @param i axis (x=0, y=1, z or data=2) of data
      * @param minmaxValues candidate minimum, maximum
      */
     private void checkGivenLimits(int i, double minmaxValues[])
     {
		// Without user limits, a null candidate leaves the current limits untouched.
		if (givenLimitsIndices[i] >= 0)
		    for (int l = 0; l < 2; l++)
		        dataLims[i][l] = givenLimits[i][l];
		else if (minmaxValues != null)
		    for (int l = 0; l < 2; l++)
		        dataLims[i][l] = minmaxValues[l];
     }/*checkGivenLimits() */
		    
        /**
         * Frequency limits for the coloring of 3D images
         */
        private double frequencyLimits[] = null;
        /**
         * Get frequency limits
         * @return the frequencyLimits
         */
        public double[] getFrequencyLimits()
        {
            return frequencyLimits;
        }//getFrequencyLimits
        /**
         * Set frequency limits
         * @param min
         * @param max
         */ 
        public void setFrequencyLimits(double min, double max)
        {
            if(frequencyLimits==null)
            {
                frequencyLimits = new double[2];
            }
            frequencyLimits[0]=min;
            frequencyLimits[1]=max;
        }/*setFrequencyLimits()*/

    /**
     * Sets the view angles (radians) of the 3D plot and drops the cached image
     */
    public void setViewAngles(double cAngle, double xAngle, double yAngle)
    {
        // Angles arrive in radians and are stored in degrees; for example, pi / 2 is stored as 90.
        // The animation entry is created once with 0 and kept on later calls.
        if (viewAngles == null)
        {
            viewAngles = new TParameterBlock();
            viewAngles.add(new TUnit("Z angle", cAngle * (180.0 / Math.PI), Unit.DEG));
            viewAngles.add(new TUnit("X angle", xAngle * (180.0 / Math.PI), Unit.DEG));
            viewAngles.add(new TUnit("Y angle", yAngle * (180.0 / Math.PI), Unit.DEG));
            viewAngles.add(new TUnit("Anim. (360 deg rot.) of N frames (negative - counterclockwise)", 0, Unit.NONE));
        }
        else
        {
            viewAngles.get(0).setValue(cAngle * (180.0 / Math.PI));
            viewAngles.get(1).setValue(xAngle * (180.0 / Math.PI));
            viewAngles.get(2).setValue(yAngle * (180.0 / Math.PI));
        }

        coordConvMatrix = TMatrix.rotationMatrix(cAngle, xAngle, yAngle);
        // The plot code reads only components 0 and 1 of the projected vectors.
        coordConvMatrix.setNlines(2);
        System.gc();
        // A cached image is dropped so that the next paint uses the new angles.
        if (radarImage != null)
        {
            radarImage = null;
            rePaint();
        }
    }/*setViewAngles() */

    /**
     * plots the 3D radar image, cached in {@link #radarImage} unless printing directly
     *
     * @param g local graphics for plot
     *
     * @see setViewAngles
     *
     */
    private synchronized void plotRadarImagePlane(Graphics g)
    {
        // Printing draws straight into the given graphics, bypassing the cache.
        if (isDirectPrinting())
        {
            plotRadarImage3D(g);
            return;
        }


        // The cache takes the panel's size at creation. drawImage below stretches it to the
        // current size until rePaint or new view angles drop it.
        if (radarImage == null)
        {
            // create a buffered image in which to draw
            radarImage =
                new BufferedImage(getWidth(), getHeight(), BufferedImage.TYPE_INT_ARGB);

            if (radarImage != null)
            {
                // draw it
                plotRadarImage3D(radarImage.getGraphics());
                // draw other panel stuff
                try
                {
                // Post drawers are painted into the cached image as well.
                if (postDrawers != null)
                    doDrawing(radarImage.getGraphics(), postDrawers);
                } catch (NullPointerException npe)
                {
                    // consume this one: the image stays in place
                }
            }
        }
        g.drawImage(radarImage, 0, 0, getWidth(), getHeight(), null);
    }/*plotRadarImagePlane() */

    /**
     * plots the 3D vector points of the data rotated to the camera vector,
     * colored by their depth
     * @pre anyData is VECTOR and has a 1D buffer
     */
    private synchronized void plotPicture(Graphics g)
    {
        if (anyData == null)
            return;
        zColor = g.getColor();
        g.setColor(Color.RED);
        TBuffer picture = new TBuffer((TBuffer) anyData.getSlicePointer());
        TBuffer iData = new TBuffer(DataType.DOUBLE, Unit.AU, picture.getLength());
        // Rotation vector from picture to screen Z (X is {U-right}, Y is {V - up})
        TVector rotationZtoP = new TVector(0.0, 0.0, 1.0);
        // Points are turned so that the camera direction becomes the screen Z axis.
        rotAngle = TVector.angle(cameraVector, rotationZtoP);
        // rotate only when the camera is more than about a degree off the Z axis
        if (!(rotAngle < 0.0174532))
        {
            // Close to the opposite direction the cross product is nearly zero, so the Y axis
            // serves as the rotation axis there.
            if (rotAngle > 3.1241228)
            {
                rotationZtoP.setValue(0.0, 1.0, 0.0);
            }
            else
            {
                // rotate around the cross-product of the vectors
                rotationZtoP.operatorVectorProductAssign(cameraVector);
            }
            TVector.operatorRotateAssign(picture, rotAngle, rotationZtoP);
        }
        for (int i = 0; i < picture.getLength(); i++)
        {
            // The depth along Z, taken before the vectors are cut to X and Y, gives each point its
            // color.
            iData.dPointer()[i] = picture.vPointer()[i].get(2).doubleValue();//take Z
        }
        TBuffer.minmax(iData, dataLims[2]);
        // now strip to x,y
        TVector.subVector(0, 2, picture);

        // One min/max covers both X and Y, so both share a scale and the picture keeps its shape.
        double mM[] = TBuffer.minmax(picture, (double[]) null);

        // d will contain a scaling ratio
        double d =
            Math.min(plotAreas[CENTER].width / (mM[1] - mM[0]),
            plotAreas[CENTER].height / (mM[1] - mM[0]));
        // marker radius is 1 per cent of the scaled data extent
        int iRadius = (int) Math.round((mM[1] - mM[0]) * d * 1e-2);
        // Example: span 2 in a 400 x 300 area gives d = 150 pixels per unit, radius round(2 * 150
        // * 0.01) = 3, and a 6 pixel circle.
        int iD = iRadius << 1;
        for (int i = 0; i < picture.getLength(); i++)
        {
            int xx =
                plotAreas[CENTER].x
                + // bottom offset
                (int) Math.round((picture.vPointer()[i].get(0).doubleValue() - mM[0]) * d - iRadius);
            int yy =
                plotAreas[CENTER].y + plotAreas[CENTER].height
                - // left offset

                (int) Math.round((picture.vPointer()[i].get(1).doubleValue() - mM[0]) * d + iRadius);

            g.setColor(TColor.computeVBColor(dataLims[2][0], dataLims[2][1],
                iData.dPointer()[i], colorMap));
            g.fillOval(xx, yy, iD, iD);
        }
        g.setColor(zColor);

        dataAxis.setName("X: sin(alpha)");
        dataAxis.setUnit(Unit.NONE);
        dataAxis.setColourAxis(false);
        dataAxis.setValues(mM[0], 2, mM[1] - mM[0]);
        dataAxis.draw(g, plotAreas[BOTTOM], false, colorMap, mM);
        dataAxis.setName("Y: sin(beta)");
        dataAxis.draw(g, plotAreas[LEFT], true, colorMap, mM);
        // legend
        String sLegend = anyData.getNameWithUnit();

        double[] cameraAngles = cameraVector.toElevationAzimuthDEG((double[]) null);
        plotLabelLocal = sLegend + "; " + "camera={"+ String.format("%5.3g", cameraAngles[0])
                + ", "
                + String.format("%5.3g", cameraAngles[1]) + "}";

        // Painting a picture starts the ShowTask camera animation if none is running.
        if (showTask == null)
            showTask = new ShowTask(this);

    }/*plotPicture() */

    /**
     * X and Y axes
     */
    private TAxis axes[] = new TAxis[2];
    /**
     * X and Y bins
     */
    private TInterval bins[] =
        {
            new TInterval(new TUnit("X-bin", 0.0, Unit.AU), 1),
            new TInterval(new TUnit("Y-bin", 0.0, Unit.AU), 1)
        };
    /**
     * log scale of the plotted values
     */
    private boolean logScale = false;
    /**
     * @return the logScale
     */
    public boolean isLogScale()
    {
        return logScale;
    }/*getlogScale() */
    /**
     * sets the log scale and updates its menu item
     * @param logScale the logScale to set
     */
    public void setLogScale(boolean logScale)
    {
        this.logScale = logScale;
        // The menu item follows programmatic changes too. No repaint is triggered here.
        JMenuItem menuItem = VBGraphics.getMenuItem(popupMenu, "Log scale");
        if (menuItem != null)
            menuItem.setSelected(isLogScale());
    }/*setLogScale() */

    /**
     * swap the domain and range ie x and y axes
     */
    private boolean swapXYaxes = false;
    /**
     * @return the swapXYaxes
     */
    public boolean isSwapXYaxis()
    {
        return swapXYaxes;
    }/*getSwapXYaxis() */
    /**
     * @param swapXYaxes the swapXYaxes to set
     */
    public TPlotPanel setSwapXYaxis(boolean swapXYaxes)
    {
        this.swapXYaxes = swapXYaxes;
        return this;
    }/*setSwapXYaxis() */

    /**
     * givenLimits for each data dimension (up to 3)
     * {{xMin, xMax}, {yMin, yMax}, {zMin, zMax}} 
     */
    private double givenLimits[][] =
        {
            /* {minX, maxX}, */
            {0.0, 0.0}, /*{y}*/ {0.0, 0.0}, /*{z}*/ {0.0, 0.0}
        };
    /**
     * index flag denoting that the given limits {@link #givenLimits} have priority over data buffer
     */
    private int givenLimitsIndices[] = {-1, -1, -1};

    /**
     * set from/to limits of a dimension; from >= to switches to automatic limits
     * @param i dimension 0=x,1=y,2=z
     * @param from data to limit image
     * @param to data to limit image
     * @return this plotPanel
     */
    public TPlotPanel setLimits(int i, double from, double to)
    {
        // Example: setLimits(1, 5, 5) returns Y to automatic limits and clears the stored pair to
        // {0, 0}.
        if (from >= to)
        {//reject, switch to auto
            givenLimitsIndices[i] = -1;
            givenLimits[i][0] = 0;
            givenLimits[i][1] = 0;
        }
        else
        {
            // 0 marks user limits as active; -1 means automatic.
            givenLimitsIndices[i] = 0;
            givenLimits[i][0] = from;
            givenLimits[i][1] = to;
        }
        //update parameter block
        for (int ind = 0; ind < givenLimits[i].length; ind++)
            dataLimsPB.get((i << 1) + ind).setValue(givenLimits[i][ind]);

        rePaint();
        return this;
    }/*setLimits() */

    /**
     * given limits of a dimension
     * @param i dimension
     * @return double[2] of from/to limit set by the user if any ::= {0,0} no givenLimits is active
     */
    public double[] getLimits(int i)
    {
        // The stored row itself is returned. It is {0, 0} while limits are automatic.
        return givenLimits[i];
    }/*getLimits() */

    /**
     * plot 2D or 3D buffer as a colored image
     * {@link anyData}
     *
     * @param g
     *
     */
    private synchronized void plotND(Graphics g, Rectangle region)
    {
        // find move indices for line/column plot
        updateIndPointer();
        // handle the holder of the side axis (rotated at mirror)
        if (dataAxis == null)
            dataAxis = new TAxis(2);
        dataAxis.setName(
            getPlotLabel()==null?anyData.getNameWithUnit():getPlotLabel());
        final int lowDimension = -1,
            maxDecodeDimensions = 2;
        for (int a = 0; a < maxDecodeDimensions; a++)
        {
            // Without swapping, X takes getAxis(-2) and Y takes getAxis(-1); swapping exchanges
            // them.
            int id = swapXYaxes? a: 1-a;
            axes[id] = anyData.getAxis(-(a) - 1);
            // An empty axis ends the plot before anything is drawn.
            if (axes[id].getSize() < 1)
                return;
            // X<->Y swap
            if (givenLimitsIndices[id] >= 0)
            {
                for (int l = 0; l < 2; l++)
                    dataLims[id][l] = givenLimits[id][l];
            }
            else
            {
                axes[id].getMinmax(dataLims[id]);
            }
            try
            {
                bins[id].setValue(axes[id].getAxisValueInterval(0));
            }
            catch (IndexOutOfBoundsException ioobe)
            {
                // Axes without intervals give points. The increment widens the limit on its own
                // side so that the last point gets a full cell. Example: points 0..9 with
                // increment 1 give limits 0..10.
                bins[id].setValue(axes[id]);
                bins[id].setValue(axes[id].getAxisValueDouble(0));
                bins[id].setIncrement(axes[id].getValueDouble());
                if (bins[id].getIncrement() > 0)
                    dataLims[id][1] += bins[id].getIncrement();
                else
                    dataLims[id][0] += bins[id].getIncrement();
            }
            // compute data length in current dimension
            dataLims[id][3] = dataLims[id][1] - dataLims[id][0];
        }// end of axes
        // The - 1 maps the upper limit onto the last pixel. Example: width 401 over a span of 10
        // gives 40 pixels per unit.
        dataLims[0][2] = (region.width-1) / dataLims[0][3];
        dataLims[1][2] =(region.height-1)/ dataLims[1][3];

        // resize line buffer
        TBuffer cBuff =
            new TBuffer(new TUnit("cBuff", 0.0, anyData.getUnit()), anyData.getDimension(lowDimension));
        // Without user color limits, getMinMax is retried for as long as it throws
        // NullPointerException, with no retry limit.
        int counter = 1;
        if (givenLimitsIndices[2] != -1)
            System.arraycopy(givenLimits[2], 0, dataLims[2], 0, 2);
        else
            while (counter -- != 0)
            {
            	try
            	{
                    dataLims[2] = anyData.getMinMax(dataLims[2]);
                    counter = 0;
            	}
            	catch(NullPointerException npe)
            	{
            		counter ++;// and try again
            	}
            }
        // Limits go to dB together with the slices below, so colors compare values in the same
        // scale.
        if (logScale)
        {
            TAnyData.dB(dataLims[2], dataLims[2]);
        }
        Color cI = g.getColor(); // keep for restore
        if (anyData.getRank() > 2)
        {
        }
        // rRow starts at the bottom left corner of the region and is moved for every cell.
        final Rectangle rRow =
            new Rectangle(region.x, region.y + region.height, 0, 0); // rect
        if (swapXYaxes)
        {
            final int a = 1;
            for (int row = 0; row < axes[a].getSize(); row++)
            {
                try// set up current range
                {
                    bins[a].setValue(axes[a].getAxisValueInterval(row));
                }
                catch (IndexOutOfBoundsException ioobe)
                {
                    bins[a].setValue(axes[a].getAxisValueDouble(row));
                }
                // paint current row y
                rRow.height =
                    (region.y + region.height)
                    - (int) Math.round((bins[a].getValueDouble() - dataLims[1][0]) * dataLims[1][2]);
                // paint current row ytop
                rRow.y =
                    (region.y + region.height)
                    - (int) Math.round((bins[a].getTo().getValueDouble() - dataLims[1][0]) * dataLims[1][2]);

                // too small rows are invisible
                if ((rRow.height -= rRow.y - 1) > 0)
                {
                    //	paint current row
                    indContainer[indContainer.length - 1] = row;
                    // The last slice index selects this row; the other indices come from
                    // updateIndPointer.
                    switch (plotMode)
                    {
                        case PHASE:
                            anyData.getSliceCopyPha(cBuff.dPointer(), indContainer);
                            if (this.unwrapPhase)
                            	DorsaVan_2.unwrapPhaseAssign(cBuff, true);
                            break;
                        // Every mode other than PHASE paints magnitudes here.
                        default:
                            anyData.getSliceCopyAbs(cBuff.dPointer(), indContainer);
                            break;
                    }
                    if (logScale)
                        TAnyData.dB(cBuff, cBuff);
                    int b = 0;
                    // each axisValueUnits (axis 0=X W)
                    for (int xrs0 = 0; xrs0 < axes[b].getSize() - 0; xrs0++)
                    {
                        // find a plausible range width (from-to)
                        try// set up current range
                        {
                            bins[b].setValue(axes[b].getAxisValueInterval(xrs0));
                        }
                        catch (IndexOutOfBoundsException ioobe)
                        {
                            bins[b].setValue(axes[b].getAxisValueDouble(xrs0));
                        }
                        
                        // current column
                        rRow.x = region.x + (int) Math.round((bins[b].getValueDouble() - dataLims[0][0]) * dataLims[0][2]);
                        rRow.width =
                            region.x + (int) Math.round((bins[b].getTo().getValueDouble() - dataLims[0][0]) * dataLims[0][2]);
                        // too small pixels are invisible
                        if ((rRow.width -= rRow.x - 1) > 0)
                        { 
                            g.setColor(
                                TColor.computeVBColor(dataLims[2][0], dataLims[2][1],
                                cBuff.dPointer()[xrs0], colorMap));
                            g.fillRect(rRow.x, rRow.y, rRow.width, rRow.height);
                        }
                    }
                }
            } // end of rows
        }
        else
        {
            final int a = 0;
            for (int column = 0; column < axes[a].getSize() - 0; column++)
            {
                try
                {
                    bins[a].setValue(axes[a].getAxisValueInterval(column));
                }
                catch (IndexOutOfBoundsException ioobe)
                {
                    bins[a].setValue(axes[a].getAxisValueDouble(column));
                }
                // coordinates of range view plot
                rRow.x =
                    region.x + (int) Math.round((bins[a].getValueDouble() - dataLims[0][0]) * dataLims[0][2]);
                // A column's width comes out as right - left + 1. Columns of zero or negative
                // width are skipped.
                rRow.width =
                    region.x + (int) Math.round((bins[a].getTo().getValueDouble() - dataLims[0][0]) * dataLims[0][2]);
                // too small pixels are invisible
                if ((rRow.width -= rRow.x - 1) > 0)
                {
                    // paint current row
                    indContainer[indContainer.length - 1] = column;
                    switch (plotMode)
                    {
                        case PHASE:
                            anyData.getSliceCopyPha(cBuff.dPointer(), indContainer);
                            if (this.unwrapPhase)
                            	DorsaVan_2.unwrapPhaseAssign(cBuff, true);
                            break;
                        default:
                            anyData.getSliceCopyAbs(cBuff.dPointer(), indContainer);
                            break;
                    }
                    if (logScale)
                        TAnyData.dB(cBuff, cBuff);
                    // each axisValueUnits (axis 1=Y)
                    int b = 1;
                    for (int yrs1 = 0; yrs1 < axes[b].getSize(); yrs1++)
                    {
                        // find a plausible range width (from-to)
                        try
                        {
                            bins[b].setValue(axes[b].getAxisValueInterval(yrs1));
                        }
                        catch (IndexOutOfBoundsException ioobe)
                        {
                            bins[b].setValue(axes[b].getAxisValueDouble(yrs1));
                        }
                        // The height is first set to the bottom pixel, then the top is computed,
                        // and subtracting top - 1 leaves bottom - top + 1. Example: a bin 2..3 at
                        // 40 pixels per unit, in a region at y 0 of height 401, gives 321 and 281,
                        // so 41 pixels; reversed bins give no cell.
                        rRow.height =
                            (region.y + region.height)
                            - (int) Math.round((bins[1].getValueDouble() - dataLims[1][0]) * dataLims[1][2]);
                        // paint current row ytop
                        rRow.y =
                            (region.y + region.height)
                            - (int) Math.round((bins[1].getTo().getValueDouble() - dataLims[1][0]) * dataLims[1][2]);

                        // too small pixels are invisible
                        if ((rRow.height -= rRow.y - 1) > 0)
                        {
                            g.setColor(
                                TColor.computeVBColor(dataLims[2][0], dataLims[2][1],
                                cBuff.dPointer()[yrs1], colorMap));
                            g.fillRect(rRow.x, rRow.y, rRow.width, rRow.height);
                        }
                    }
                } // end of rows
            }
        }

        g.setColor(cI); // restore for parent
        {// auxiliary info
            // Each axis and the color bar are drawn only while their axis flag is on.
            if (getAxisAndArea(0,0))
                axes[0].draw(g, getPlotArea(BOTTOM), false, colorMap, dataLims[0]);
            if (getAxisAndArea(1,0))
                axes[1].draw(g, getPlotArea(LEFT), true, colorMap, dataLims[1]);
            if (getAxisAndArea(2,0))
            {
                dataAxis.setColourAxis(true);
                dataAxis.setValues(dataLims[2][0], 2, dataLims[2][1] - dataLims[2][0]);
                dataAxis.draw(g, plotAreas[RIGHT], true, colorMap, dataLims[2]);
            }
            // show scale details as text
            String sLegend;
            if (getPlotLabel() == null)
            {
                if (getData().getType() == DataType.COMPLEX && getPlotMode() == PlotMode.PHASE)
                    sLegend = "pha" + "(" + anyData.getName() + ")" + ": "
                        + String.format("%.3g -> %.3g", dataLims[2][0], dataLims[2][1])
                        + (isLogScale() ? " [dB]" : "");
                else
                    sLegend = anyData.getName() + ": "
                        + String.format("%.3g -> %.3g", dataLims[2][0], dataLims[2][1])
                        + (isLogScale() ? " [dB]" : "");
            }
            else
                sLegend = getPlotLabel();
            plotLabelLocal = sLegend;
        }

    }/*plotND() */

    private void setBusy(boolean iAmBusy)
    {
        if (amBusy == iAmBusy)
            ;
        amBusy = iAmBusy;
    }/*setBusy(boolean iAmBusy) */

    private void plot1D(Graphics g, Rectangle region)
    {
        Graphics2D g2 = (Graphics2D) g;

        // The pen scales with the panel's share of the screen width. Example: 960 pixels on a 1920
        // screen gives 2.
        float lineWidth = (float) (4 * ((float) getWidth() / (float)TSystem.screenSize().width));
        g2.setStroke(new BasicStroke(lineWidth));
        // The rotation stays on this graphics for the rest of the paint, post drawers included.
        if (rotAngle != 0.0)
            g2.rotate(rotAngle, getWidth() >> 1, getHeight() >> 1);

        TAxis axis = anyData.getAxis(0);

        // At least two axis values are needed for a non-zero span.
        if (axis.getSize() < 2)
            return;

        axis.getMinmax(dataLims[0]);
        dataLims[0][2] = (region.width-1) / (dataLims[0][1] - dataLims[0][0]);

        if (dataAxis == null)
            dataAxis = new TAxis(2);
        dataAxis.setName(anyData.getNameWithUnit());

        ArrayList<Double> vSlice = null;
        String dataName = "";
        DataType plotType = anyData.getType();
        switch (plotType)
        {
            case DATETIME:
            case DOUBLE:
            case INT:
            case BYTE:

                switch (anyData.getStorageMode())
                {
                    case TBUFFER:
                        vSlice = (ArrayList<Double>) anyData.getSliceCopy((ArrayList) null);//linear assumed
                        break;
                    case ARRAYLIST:
                        VBException.stopHere();
                        break;
                    default:
                        VBException.stopHere(getClass().getName() + ".plot1D(Graphics g, Rectangle region):"
                            + "\n\t unimplemented for getStorageMode '" + anyData.getStorageMode()
                            + "'\n instance: {" + toString() + "}", true);
                }
                if (vSlice.size() < 1)
                    return;
                dataLength[0] = vSlice.size();
                if (givenLimitsIndices[1] >= 0)
                {
                    dataLims[1][0] = givenLimits[1][0];
                    dataLims[1][1] = givenLimits[1][1];
                }
                else
                {
                    dataLims[1] = anyData.getMinMax(dataLims[1]);
                    // Flat data gets usable limits: all zeros give 0..1, anything else gives
                    // -|max|..|max|. Example: 5..5 becomes -5..5.
                    if (dataLims[1][0] >= dataLims[1][1])
                        if (dataLims[1][0]  == 0  )
                            dataLims[1][1]  = 1;
                        else
                    {
                        dataLims[1][1] = Math.abs(dataLims[1][1] );
                        dataLims[1][0] = - dataLims[1][1];
                    }
                }
                bufDouble = TSystem.updateBuffer(bufDouble, dataLength[0]);
                bufDDouble = vSlice.toArray(bufDDouble);
                String sLegend = dataName + "(" + anyData.getNameWithUnit() + "): "
                    + String.format("%g -> %g", dataLims[1][0], dataLims[1][1]);
                plotLabelLocal = sLegend;
                double dx1 = (region.width-1) / (dataLength[0] - 1d); // binning
                dataLims[1][2] =  (region.height-1) / (dataLims[1][1] - dataLims[1][0]);

                //convert to pixels
                int x1_1 =  region.x;
                // The lower limit maps to the last row of the region and the upper limit to its
                // first.
                int	y1_1 = region.y + region.height-1 - (int) Math.round((bufDDouble [0].doubleValue() - dataLims[1][0]) * dataLims[1][2]);
                
                for (int k = 1; k < dataLength[0]; k++)
                {
                    // convert both axes x to columns and y to rows
                    int x2 = (int) Math.round((axis.getAxisValueDouble(k) - dataLims[0][0]) * dataLims[0][2]) +  region.x;

                    int y2 = region.y + region.height - 1 - (int) Math.round((bufDDouble[k].doubleValue() - dataLims[1][0]) * dataLims[1][2]);

                    g2.drawLine(x1_1, y1_1, x2, y2);
                    x1_1 = x2;
                    y1_1 = y2;
                }
                // redirect axis into graphics and paint
                axis.draw(g2, getPlotArea(BOTTOM), false, colorMap, dataLims[0]);
                break;
            case COMPLEX:
                ArrayList c = anyData.getSliceCopy((ArrayList) null);
                dataLength[0] = c.size();
                if (c.size() < 1)
                    return;
                bufDouble = TSystem.updateBuffer(bufDouble, dataLength[0]);
                TComplex.abs(c, bufDouble);
                if (givenLimitsIndices[1] >= 0)
                {
                    dataLims[1][0] = givenLimits[1][0];
                    dataLims[1][1] = givenLimits[1][1];
                }
                else
                    dataLims[1] = TBuffer.minmax(anyData.getSliceBuffer(), dataLims[1]);

                switch (plotMode)
                {
                    case REAL:
                    {
                        TComplex.real(c, bufDouble);
                        dataName = "re";
                    }
                    break;
                    case IMAG:
                    {
                        TComplex.imag(c, bufDouble);
                        dataName = "im";
                    }
                    break;
                    // case REIM : plot a two pen plot REAL and IMAG
                    case REIM:
                    {
                        TComplex.real(c, bufDouble);
                        dataName = "re/im";
                    }
                    break;
                    case PHASE:
                    {
                        TComplex.angle(c, bufDouble);
                        dataName = "pha";
                        // Phase limits are fixed to -pi..pi, ignoring any user Y limits.
                        dataLims[1][0] = -Math.PI;
                        dataLims[1][1] = Math.PI;
                    }
                    break;
                    case ABS:
                        TComplex.abs(c, bufDouble);
                        if (isLogScale())
                        {
                            // Magnitudes up to 1 are scaled by 1e7 before smartDB, values and
                            // upper limit alike.
                            if (dataLims[1][1] <= 1)
                            {
                                final double r = 1e7;
                                DorsaVan_2.operatorMultAssign(bufDouble, r);
                                dataLims[1][1] *= r;
                            }
                            DorsaVan_2.smartDB(bufDouble);
                            dataLims[1][1] = DorsaVan_2.smartDB(dataLims[1][1]);
                        }
                        // minimum 0
                        dataLims[1][0] = 0;
                        dataName = "abs";
                        break;
                    default:
                        VBException.stopHere("Invalid this.plotMode=" + plotMode.getMode(), true);
                }
                sLegend = dataName + "(" + anyData.getNameWithUnit() + "): "
                    + String.format("%g -> %g", dataLims[1][0], dataLims[1][1])
                    + (isLogScale() ? " [dB]" : "");
                plotLabelLocal = sLegend;

                // Samples are spread evenly. Example: 101 samples over 401 pixels give 4 pixels
                // each.
                dx1 = (region.width-1) / (dataLength[0] - 1d); // binning
                dataLims[1][2] =  (region.height-1) / (dataLims[1][1] - dataLims[1][0]);

                // paint the zero axis if has any
                if(dataLims[1][0]<0&&dataLims[1][1]>0)
                {
                    // A magenta line marks zero when the range contains it, at bottom - round(-min
                    // * scale).
                    Color cI = g2.getColor();
                    g2.setColor(Color.MAGENTA);
                    int y = region.y + region.height-1- (int) Math.round(-dataLims[1][0] * dataLims[1][2]);
                    g2.drawLine(region.x, y, region.x + region.width-1, y);
                    g2.setColor(cI);
                }
                
                x1_1 =  region.x;
                y1_1 = region.y + region.height-1 - (int) Math.round((bufDouble[0] - dataLims[1][0]) * dataLims[1][2]);
                for (int k = 1; k < dataLength[0]; k++)
                {

                    // x=range
                    int x2 = (int) Math.round(k * dx1)+  region.x;
                    int y2 = region.y + region.height-1 - (int) Math.round((bufDouble[k] - dataLims[1][0]) * dataLims[1][2]);

                    g2.drawLine(x1_1, y1_1, x2, y2);

                    x1_1 = x2;
                    y1_1 = y2;

                }
                // re/im draws the imaginary part in red over the real curve, using the same
                // limits.
                if (plotMode == PlotMode.REIM)
                {
                    g2.setColor(Color.RED);
                    TComplex.imag(c, bufDouble);
                    x1_1 = region.x;
                    y1_1 = region.y + region.height-1 - (int) Math.round((bufDouble[0] - dataLims[1][0]) * dataLims[1][2]);

                    for (int k = 1; k < dataLength[0]; k++)
                    {
                        int x2 = (int) Math.round(k * dx1)+  region.x ;
                        int y2 = region.y + region.height-1- (int) Math.round((bufDouble[k] - dataLims[1][0]) * dataLims[1][2]);
                        g2.drawLine(x1_1, y1_1, x2, y2);

                        x1_1 = x2;
                        y1_1 = y2;
                    }
                }
                axis.draw(g2, getPlotArea(BOTTOM), false, colorMap, dataLims[0]);
                break;
            default:
                VBException.stopHere("Unimplemented data type " + anyData.getTypeName(), true);
        }
        // redirect axis into graphics and paint
        dataAxis.setColourAxis(false);
        dataAxis.setValues(dataLims[1][0], 2, dataLims[1][1] - dataLims[1][0]);
        dataAxis.draw(g2, getPlotArea(LEFT), true, colorMap, dataLims[1]);

    }/*plot1D() */

    /**
     * indices pointer into the data buffer
     */
    private int[] indPointer = {0, 0}; // Scalar
    /**
     * Slice Index buffer
     */
    private int indContainer[] = {0};

    /**
     * 
     * fill in indices for the data {@link anyData} slice pointer
     */
    private void updateIndPointer()
    {
        // The index arrays are rebuilt when the rank changes. indContainer holds rank - 1 entries,
        // so none for rank 1.
        if (indPointer.length != anyData.getRank())
        {
            indPointer = new int[anyData.getRank()];
            indContainer = new int[anyData.getRank() - 1];
        }
        for (int i = 0; i < indPointer.length; i++)
            indPointer[i] = -1;
        // While a Move through runs, its indices select the slice; otherwise every entry is -1.
        if (showSliceIndices != null && showSliceIndices.getLength() == indContainer.length)
        {
            for (int i = 0; i < indContainer.length; i++)
                indContainer[i] = showSliceIndices.iPointer()[i];
        }
        else
        {
            for (int i = 0; i < indContainer.length; i++)
                indContainer[i] = -1;
        }
    }/*updateIndPointer() */

    /**
     * creates 1D data of the size of the argument if there is no data yet
     *
     * @param vD block of values
     * @param name name of the set if any
     * @see anyData
     */
    public void setData(double[] vD, String name)
    {
        // Creates data only when the panel has none yet; otherwise the call is reported through
        // stopHere.
        if (anyData == null)
        {
            anyData = new TAnyData(new TUnit("Array double[" + vD.length + "]", 1.0, Unit.NONE), new int[]
                {
                    vD.length
                });
            anyData.setName(name);
            System.arraycopy(vD, 0, anyData.getSliceBuffer().dPointer(), 0, vD.length);
            setPlotMode(PlotMode.REAL);
        }
        else
            VBException.stopHere("Unimplemented data1D != null", true);

        rePaint();
    }/*setData() */

    /**
     * setData to show any data into this plot panel
     * @param anyData contains a data X to be plotted
     * @return this plot panel
     */
    public TPlotPanel setData(TAnyData anyData)
    {
        // Replacing data keeps the current plot mode and color map. Defaults are set only when the
        // panel had no data before.
        boolean keepFalse = this.anyData!=null;
        this.anyData = anyData;
        if (this.anyData == null)
        {
            repaint();
            return this;
        }
        // The cached 3D image belongs to the old data.
        setRadarImage(null);
        // allow for change
        if (!keepFalse)
        {
            // Rank 4 starts with the TriangleVB map, which colors by frequency.
            if (this.anyData.getRank() == 4)
                colorMap = TColor.ColorMap.TriangleVB;
              switch (this.anyData.getRank())
              {
            

                  case 1:
                    switch (this.anyData.getType())
                    {
                        case DOUBLE:
                        case INT:
                        case BYTE:
                        case DATETIME:
                            setPlotMode(PlotMode.REAL);
                            break;
                        case COMPLEX:
                            setPlotMode(PlotMode.REIM);
                            break;
                        case VECTOR:
                            break;
                        default:
                            VBException.stopHere("Unimplemented for data type=" + anyData.getTypeName(), true);
                    }
                    break;
                case 3: case 2:
                    switch (this.anyData.getType())
                    {
                        case DOUBLE:
                        case INT:
                            setPlotMode(PlotMode.ABS);
                            break;
                        case COMPLEX:
                            setPlotMode(PlotMode.ABS);
                            break;
                        default:
                            VBException.stopHere("Unimplemented for data type=" + anyData.getTypeName(), true);
                    }
                    break;
                
                case 4:

                    break;
                case 0:
                default:
                    // Rank 0 and ranks above 4 return without repainting.
                    return this;
            }
        }
        rePaint();

        return this;
    }/*setData() */

    /**
     * repaints the panel if it is showing, dropping the cached image when there is data
     * @see #getData()
     */
    public void rePaint()
    {// keep these in windows
        // Hidden panels are not repainted. With data, the cached 3D image is dropped first so that
        // the next paint recomputes it.
        if (isShowing())
        {
            // to avoid old image depiction
            if (getData() != null)
                setRadarImage(null);
            repaint();
        }
    }/*rePaint() */

    /**
     * Returns the data rank
     */
    public synchronized int getDataRank()
    {
        return anyData == null ? dataRank : anyData.getRank();
    }/*getDataRank() */

    /**
     * Returns the last dataBuffer as TAnyData
     * 
     * @return anyData
     */
    public TAnyData getAnyData()
    {
        return anyData;
    }/*getAnyData() */

    /**
     * previous log scale when going to or out of Phase mode
     */
    private boolean oldLogScale = isLogScale();
    /**
     * previous limits when going to or out of phase mode
     */
    private double oldLims[] =
        {
            0, 0
        };

    /**
     * Sets the plot mode; the phase mode sets the limits to [-pi, pi] and switches the
     * log scale off, leaving it restores both
     */
    public void setPlotMode(PlotMode plotMode)
    {
        synchronized (this.plotMode)
        {
            PlotMode oldMode = this.plotMode;
            this.plotMode = plotMode;
            if (getData() != null)
            {
                // The limits that hold data values: Y (1) for rank 1, the color axis (2) for
                // higher ranks.
                int iData = Math.min(2, anyData.getRank());
                if (this.plotMode == PlotMode.PHASE)
                {
                    // Entering PHASE saves the user limits and the log flag, then fixes -pi..pi
                    // with log scale off.
                    for (int ii = 0; ii < oldLims.length; ii++)
                        oldLims[ii] = givenLimits[iData][ii];
                    setLimits(iData, -Math.PI, Math.PI);
                    oldLogScale = isLogScale();
                    setLogScale(false);
                }
                else if (oldMode == PlotMode.PHASE)
                {
                    // Leaving PHASE restores both. A saved {0, 0} switches back to automatic
                    // limits, since setLimits treats from >= to that way.
                    setLimits(iData, oldLims[0], oldLims[1]);
                    setLogScale(oldLogScale);
                }
            }
            rePaint();
        }//synchronized(plotMode)
    }
    //*setPlotMode() */
    /**
     * finalize
     */
    protected void finalize()
    {
        if (sliceWindow != null)
        {
            sliceWindow.dispose();
            sliceWindow = null;
        }

        try
        {
            super.finalize();
        } catch (Throwable ex)
        {
            VBException.stopHere("Throwable", new Exception(ex), true);
        }
    }/*finalize() */

    /**
     * sets panel name and repaint the tab name of the parent panel
     * @param name
     */
    public void setName(String name)
    {
        super.setName(name);
        JTabbedPane tP = VBGraphics.getJTabbedPane(this);
        // The tab keeps its place and takes the new title.
        if (tP != null && tP.indexOfComponent(this) >= 0)
            tP.setTitleAt(tP.indexOfComponent(this), name);
    }/*setName() */

    /*
     * ... MouseMotionListener interface ...
     */

    /**
     * mouse drag - prints the Y coordinate
     */
    public void mouseDragged(MouseEvent arg0)
    {
        System.out.println("Y:" + arg0.getY());
    }/*mouseDragged() */

    /**
     * insight into the data seen by selecting a slice
     */
    private boolean insight = false;
    /**
     * show slice on data rank touch and request
     * @return {@code true}= show slice of data on data rank touch >1,
     * else
     * {@code false}= show tool tip 
     */
    public boolean isInsight()
    {
        return insight;
    }/*isInsight() */
    /**
     * show slice on data rank touch and request
     * @param insight
     */
    public void setInsight(boolean insight)
    {
        this.insight = insight;
        // Any open slice window is closed on every change.
        if (sliceWindow != null)
        {
            sliceWindow.dispose();
            sliceWindow = null;
        }
        JMenuItem menuItem = VBGraphics.getMenuItem(popupMenu, "Insight");
        if (menuItem != null)
            menuItem.setSelected(isInsight());
    }/*setInsight() */

    /**
     * mouseMoved is a MouseMotionListener for a tooltip showing a value of a
     * data point close to the cursor and an image (if any) of the slice
     * across the cursor
     *
     * @param arg0
     */
    public synchronized void mouseMoved(MouseEvent arg0)
    {
        if (plotAreas == null || plotAreas[CENTER] == null)
            return;
        double wX = 13;
        double wY = 8;
        int zi = arg0.getX();
        int ordinate = arg0.getY();

        // Outside the center area the slice window is hidden and nothing else happens.
        if (zi < plotAreas[CENTER].x
            || zi > (plotAreas[CENTER].x + plotAreas[CENTER].width)
            || ordinate < plotAreas[CENTER].y
            || ordinate > (plotAreas[CENTER].y + plotAreas[CENTER].height))
        {
            if (sliceWindow != null)
                sliceWindow.setVisible(false);
            return;
        }
        // Inverse of the pixel scale. Example: 200 pixels right of the center's left edge, at 50
        // pixels per unit from limit 0, gives X 4.
        double resX = ((double) (zi - plotAreas[CENTER].x) / dataLims[0][2]) + dataLims[0][0];
        // lower left is (0,0)
        double resY = (double) ((plotAreas[CENTER].y + plotAreas[CENTER].height) - 1 - ordinate)
            / dataLims[1][2]
            + dataLims[1][0];
        // Without data, drawers still get the event, with no coordinates.
        if (anyData == null)
        {
            signalDrawing(getGraphics(), postDrawers, null, arg0);
            return;
        }
        TUnit[] resXY = null;
        String tt =
            "", tCDataxWY[] =
                {
                    "X: ", "; Y: ", "; Z: "
                };
        TBuffer iPointer = new TBuffer(new TUnit("indices", 1, Unit.NONE), anyData.getRank()), rowBuff;
        switch (anyData.getRank())
        {
            case 0:
                break;
            case 1:
                resXY = anyData.getDataValue(iPointer, resX);
                if (resXY != null)
                    setToolTipText(
                        "X: "
                        + resXY[0].toStringShortValue()
                        + "; Y: "
                        + resXY[1].toStringShortValue());
                else
                    setToolTipText("X: ?" + "; Y: ?");
                break;
            case 2:
                // Swapped axes exchange the coordinates passed to the lookup.
                if (isSwapXYaxis())
                    resXY = anyData.getDataValue(iPointer, resY, resX);
                else
                    resXY = anyData.getDataValue(iPointer, resX, resY);
                for (int x = 0; resXY != null && x < resXY.length; x++)
                {
                    tt += tCDataxWY[x] + resXY[x].toStringShortValue();
                }
                if (resXY != null)
                {
                    // non pop-ups only
                    if (!isInsight())
                    {
                        // Without insight, only the tooltip and the drawers are updated.
                        this.setToolTipText(tt);
                        Graphics mg = getGraphics();
                        signalDrawing(mg, postDrawers, resXY, arg0);
                        if (mg != null)
                            mg.dispose();
                        break;
                    }
                    if (iPointer.getLength() > 0)
                    {
                        // SLICE display
                        if (plotMode == PlotMode.PHASE)
                            rowBuff = anyData.getSliceCopyPha((TBuffer) null, iPointer.iPointer()[0]);
                        else
                            rowBuff = (TBuffer) anyData.getSlicePointer(new int[]
                                {
                                    iPointer.iPointer()[0]
                                });

                        if (sliceWindow == null)
                        {
                            sliceWindow = new TSliceWindow(tt, this);
                            Component parentWindow = getParentWindow();
                            if (parentWindow == null)
                                sliceWindow.setLocation(0, 0);
                            else if (parentWindow.getLocation().x < sliceWindow.getSize().width)
                                sliceWindow.setLocation(TSystem.screenSize().width
                                    - parentWindow.getSize().width, 0);
                            else
                                sliceWindow.setLocation(0, 0);
                            sliceWindow.myPlotPanel.setData(getData());
                            sliceWindow.myPlotPanel.setPlotMode(this.getPlotMode());
                        }
                        rowBuff.setName(getData().getName());
                        rowBuff.show(tt, sliceWindow, anyData.getAxis(1));
                        Dimension dms = TSystem.screenSize();
                        // The slice window takes a quarter of the screen in each direction.
                        int w = dms.width >> 2;
                        int h = dms.height >> 2;
                        int pointerVbarHeight = 30, pointerVbarWidth = 13;

                        sliceWindow.setSize(w, h);

                        int x1 = getLocation().x;
                        int y1 = getLocation().y;

                        // The window goes to the right of the cursor, unless it would pass the
                        // screen edge; then it goes to the left.
                        if (zi + x1 + w + pointerVbarWidth > dms.width)
                            x1 = zi + x1 - w - pointerVbarWidth;
                        else
                            x1 = zi + x1 + pointerVbarWidth;
                        // The shift binds after the addition: (30 + 13) << 1 keeps 86 pixels of
                        // room below the window.
                        if (ordinate + y1 + h + (pointerVbarHeight + pointerVbarWidth << 1) > dms.height)
                            y1 = ordinate + y1 - (h >> 1) - pointerVbarHeight - pointerVbarWidth;
                        else
                            y1 = ordinate + y1 + (h >> 1) - pointerVbarHeight + pointerVbarWidth;
                        sliceWindow.setLocation(x1, y1);
                        sliceWindow.setTitle(tt);
                        sliceWindow.setVisible(true);
                        TPlotPanel p = VBGraphics.getPlotPanel(sliceWindow, null);
                        p.rotate(0);
                        p.setToolTipText(tt);
                        this.setToolTipText(tt);
                    }
                    else
                        this.setToolTipText(tt);
                }
                else
                {
                    this.setToolTipText("X: ?; Y: ?; Z: ?");
                    if (sliceWindow != null)
                    {
                        sliceWindow.dispose();
                        sliceWindow = null;
                    }
                }

                break;
            case 3:
                // Rank 3 shows nothing unless insight is on.
                if (!isInsight())
                {
                    this.setToolTipText(null);
                    return;
                }

                {
                    // The current slice indices are copied in. The lookup fills the rest, and they
                    // are copied back to indContainer below.
                    iPointer.setLength(anyData.getRank());
                    System.arraycopy(indContainer, 0, iPointer.iPointer(), 0, indContainer.length);
                    if (isSwapXYaxis())
                        resXY = anyData.getDataValue(iPointer, resY, resX);
                    else
                        resXY = anyData.getDataValue(iPointer, resX, resY);
                }
                for (int x = 0; resXY != null && x < resXY.length; x++)
                    tt += (x < tCDataxWY.length ? tCDataxWY[x] : "" + x + ": ") + resXY[x].toStringShortValue();
                if (resXY != null)
                {
                    if (iPointer.getLength() > 0)
                    {
                        System.arraycopy(iPointer.iPointer(), 0, indContainer, 0, indContainer.length);
                        // SLICE display
                        if (plotMode == PlotMode.PHASE)
                            rowBuff = anyData.getSliceCopyPha((TBuffer) null, indContainer);
                        else
                            rowBuff = (TBuffer) anyData.getSlicePointer(indContainer);

                        if (sliceWindow == null)
                        {
                            sliceWindow = new TSliceWindow(tt, this);
                            sliceWindow.myPlotPanel.setData(this.getData());
                            sliceWindow.myPlotPanel.setPlotMode(this.getPlotMode());
                        }

                        rowBuff.setName(getData().getName());
                        rowBuff.show(tt, sliceWindow, anyData.getAxis(-1));

                        Dimension dms = TSystem.screenSize();
                        int w = dms.width >> 2;
                        int h = dms.height >> 2;
                        int pointerVbarHeight = 30, pointerVbarWidth = 13;

                        sliceWindow.setSize(w, h);
                        // place the window beside the cursor

                        int x1 = getLocation().x;
                        int y1 = getLocation().y;

                        if (zi + x1 + w + pointerVbarWidth > dms.width)
                            x1 = zi + x1 - w - pointerVbarWidth;
                        else
                            x1 = zi + x1 + pointerVbarWidth;
                        // Same spacing rule as for rank 2: (30 + 13) << 1 keeps 86 pixels below
                        // the window.
                        if (ordinate + y1 + h + (pointerVbarHeight + pointerVbarWidth << 1) > dms.height)
                            y1 = ordinate + y1 - (h >> 1) - pointerVbarHeight - pointerVbarWidth;
                        else
                            y1 = ordinate + y1 + (h >> 1) - pointerVbarHeight + pointerVbarWidth;
                        sliceWindow.setLocation(x1, y1);
                        sliceWindow.setTitle(tt);
                        sliceWindow.setVisible(true);
                        TPlotPanel p = VBGraphics.getPlotPanel(sliceWindow, null);
                        p.rotate(0);

                        p.setToolTipText(tt);
                        this.setToolTipText(tt);
                    }
                    else
                        this.setToolTipText(tt);
                }
                else
                {
                    this.setToolTipText("X: ?; Y: ?; Z: ?");
                    if (sliceWindow != null)
                        sliceWindow.setVisible(false);
                }
                break;
            default:
                break;
        }// switch (getRank())
    }/*mouseMoved() */

    private void rotate(double angle)
    {
        rotAngle = angle;
    }/*rotate() */

    /**
     * handle popup menu item events
     * @param ae action event
     */
    public void actionPerformed(ActionEvent ae)
    {
        // Every source is taken to be a menu item inside a JPopupMenu.
        JMenuItem source = (JMenuItem) (ae.getSource());
        ((JPopupMenu) source.getParent()).setVisible(false);
        if (source instanceof JRadioButtonMenuItem)
        {
            // set plot mode and repaint
            PlotMode mD = PlotMode.getModeByName(ae.getActionCommand());
            // Log scale, Insight and the NONE item itself all resolve to NONE. Choosing NONE
            // changes nothing.
            if (mD == PlotMode.NONE) // log scale or insight
            {
                if (source.getText().equals("Insight"))
                    setInsight(source.isSelected());
                else if (source.getText().equals("Log scale"))
                {
                    setLogScale(source.isSelected());
                    rePaint();
                }
                return;
            }
            setPlotMode(mD);

            // Only the chosen mode item stays selected; Log scale and Insight keep their marks.
            for (Component c : popupMenu.getComponents())
                if (c instanceof JRadioButtonMenuItem && !((JMenuItem) c).getText().equals("Log scale")
                    && !((JMenuItem) c).getText().equals("Insight"))
                {
                    boolean selected = c.equals(source);
                    ((JMenuItem) c).setSelected(selected);
                }
        }
        else if (source instanceof JMenuItem)//MenuItem
        {
            if (source.getText().equals("UnDock"))
            {
                unDock(null);
            }
            else if (source.getText().equals("Color map"))
                selectColorMap();
            else if (source.getText().equals("Move through"))
            {
                if (showTask == null && anyData != null)
                    showTask = new ShowTask(this);
                return;
            }
            else if (source.getText().equals("Print"))
            {
                printPage();
            }
            else if (source.getText().equals("Export PPM"))
            {
                java.io.File ppmFile = VBGraphics.writePPM(this, null, true, null);
                TDialog.showMessage("Written to\n" + (ppmFile == null ? "null" : ppmFile.getAbsolutePath()));
            }
            else if (source.getText().equals("Export PNG"))
            {
                // search the parent chain for the application window's file chooser
                Component tmp = this;
                // The first TWindow among the parents lends its file chooser once. The chooser
                // returned by screenShot is kept for the next export.
                while (tmp != null)
                {// the main application window
                    if (!(tmp instanceof TWindow))
                        ;
                    else
                    {
                        if (tFileChooser == null)
                            tFileChooser = ((TWindow)tmp).tFileChooser;
                        break;
                    }
                    tmp = tmp.getParent();
                }
                tFileChooser = VBGraphics.screenShot(null, this, tFileChooser);
            }
            else if (source.getText().equals("Save as text"))
            {
                if (getData() != null)
                {
                    File choosenFile = TDialog.selectFileDialog("Select file", null, ".txt", false,
                        1);
                    if (choosenFile != null)
                    {
                        if (getData().saveText(choosenFile.getAbsolutePath(), false, false))
                            TDialog.showMessage("Written to '" + choosenFile.getAbsolutePath() + "'");
                        else
                            TDialog.showMessage("Error writing to '" + choosenFile.getAbsolutePath() + "'");
                    }
                }
                return;
            }

            else if (source.getText().equals("Load as text"))
            {
                if (getData() != null)
                {
                    File choosenFile = TDialog.selectFileDialog("Select file", null, ".txt", false,
                        0);
                    if (choosenFile != null)
                    {
                        String message = getData().loadText(choosenFile.getAbsolutePath());
                        if (message == null)
                            setData(getAnyData());
                        else
                            TDialog.showMessage("\n\tError loading from '" + choosenFile.getAbsolutePath() + "':" + message);
                    }
                }
                return;
            }
            else if (source.getText().equals("Add frame"))
            {
                addFrameToMovieMaker(movieMaker,null);
            }
            else if (source.getText().equals("3D view angles"))
            {
                // The angles exist once a 3-D plot was drawn; before that they start at zero.
                if (viewAngles == null)
                    setViewAngles(0, 0, 0);
                if (TEditParameterBlockDialog.editParameterBlock("View angles", viewAngles, null))
                {
                    // Degrees from the dialog are turned back into radians.
                    setViewAngles(viewAngles.get(0).getValueDouble() / (180.0 / Math.PI), viewAngles.get(1).getValueDouble() / (180.0 / Math.PI), viewAngles.get(2).getValueDouble() / (180.0 / Math.PI));
                    // Direct printing stays on after this, so later rank-4 paints bypass the
                    // cached image.
                    setDirectPrinting(true);
                    rePaint();
                    {
                        // make movie of this frame
                        int nFrames = viewAngles.get(3).getValueInt();
                        if (nFrames != 0)
                        {
                            TDialog dlg = TDialog.infoWindow("Making movie...", String.format("\n\tFrame %d ready (%d%%)", 0, 0));
                            // STart
                            addFrameToMovieMaker(movieMaker,null);
                            dlg.setMessage(String.format("\n\tFrame %d ready (%d%%)", 1, Math.round(100.0 / Math.abs(nFrames))));
                            dlg.setTitle(String.format("Making movie (%d%%)", Math.round(100.0 / Math.abs(nFrames))));
                            // The current view is frame 1, and |nFrames| - 1 more follow. Z and X
                            // both step by dA while Y is set to 0. Example: 13 frames step by 360
                            // / 12 = 30 degrees, -13 frames by 360 / -12 = -30.
                            if (Math.abs(nFrames) > 1)
                            {
                                String origPlotLabel = getPlotLabel();
                                // 360 or other rotation
                                double dA = 360.0 / (nFrames < 0 ? 1 + nFrames : nFrames - 1);
                                double cA = viewAngles.get(0).getValueDouble(), xA = viewAngles.get(1).getValueDouble();
                                for (int i = 0; i < Math.abs(nFrames) - 1; i++)
                                {
                                    cA += dA;
                                    xA += dA;
                                    setViewAngles(cA / (180.0 / Math.PI), xA / (180.0 / Math.PI), 0 / (180.0 / Math.PI));
                                    setPlotLabel(String.format("Z:%1.1f X:%1.1f o", viewAngles.get(0).getValueDouble(), viewAngles.get(1).getValueDouble()));
                                    rePaint();
                                    addFrameToMovieMaker(movieMaker,null);
                                    dlg.setMessage(String.format("\n\tFrame %d ready (%d%%)", i + 2, Math.round((i + 2) * 100.0 / Math.abs(nFrames))));
                                    dlg.setTitle(String.format("Making movie (%d%%)", Math.round((i + 2) * 100.0 / Math.abs(nFrames))));
                                }
                                setPlotLabel(origPlotLabel);
                            }
                            if (dlg != null)
                                dlg.close(dlg, true);
                            TDialog.showMessage("" + Math.abs(nFrames) + " added to movie.");
                        }
                    }
                }
                return;
            }
            else if (source.getText().equals("Axes"))
            {
                if (TEditParameterBlockDialog.editParameterBlock("Axes and areas", axisAndArea, null))
                    for (int i = 0; i < 3; i++)
                    {
                        // Only the last axis triggers a repaint, so the three updates paint once.
                        setAxisAndArea(i, getAxisAndArea(i, 0), getAxisAndArea(i, 1), i == 2);
                    }
                return;
            }
            else if (source.getText().equals("Limits"))
            {
                if (TEditParameterBlockDialog.editParameterBlock("Plot limits (min/max)", dataLimsPB, null))
                {
                    // All three axes are set, and each setLimits call repaints.
                    for(int i=0;i<3; i++)
                        setLimits(i,
                            dataLimsPB.get(i*2).getValueDouble(),
                            dataLimsPB.get(i*2+1).getValueDouble());
                    
                }
            }
            else if (source.getText().equals("Target detector"))
            {
                setTargetDetector(!source.isSelected());
            }
        }
    }/*actionPerformed() */
    private TTargetDetector targetDetector = null;

    /**
     * get targetDetector
     * @return the targetDetector
     */
    public TTargetDetector getTargetDetector()
    {
        return targetDetector;
    }/*getTargetDetector() */

    /**
     * turns the target detector of the panel on/off
     * @param onOff {@code true} if to turn on the detector {@link #getTargetDetector()}
     */
    public void setTargetDetector(boolean onOff)
    {
        if (onOff)
        {
            // a detector on the panel's time/range/frequency data
            if (targetDetector == null && getData() != null)
                targetDetector = new TTargetDetector(getData(), null, VBGraphics.getWindowContainer(this), null, null);
        }
        else if (targetDetector != null)
        {
            targetDetector.finalize();
            targetDetector = null;
        }
        // The detector menu
        JMenuItem menuItem = VBGraphics.getMenuItem(popupMenu, "Target detector");
        // After this call the menu item shows whether a detector exists.
        if (menuItem != null)
            menuItem.setSelected(targetDetector != null);
    }/*setTargetDetector() */

    /**
     * adds this panel as a frame to a movie maker
     * @param movieMaker movie maker to use; {@code null} uses (and creates) the panel's own
     * @param frameName name for a newly created movie maker
     */
    public void addFrameToMovieMaker(TMovieMaker movieMaker, String frameName)
    {
        // A null maker means the panel's own maker, created on first use under frameName.
        if (movieMaker == null)
        {
            // adding to the internal
            if (this.movieMaker == null)
            {
                this.movieMaker = new TMovieMaker(frameName);
            }
            movieMaker = this.movieMaker;
        }
        movieMaker.addFrame(this, null);

    }/*addFrameToMovieMaker() */

    /**
     * mouse button clicked
     * @param arg0 MouseEvent.getSource()
     */
    public void mouseClicked(MouseEvent arg0)
    {
    }/*mouseClicked() */

    /**
     * mouse entered mouse entering the component
     * @param arg0 MouseEvent.getSource()
     */
    public void mouseEntered(MouseEvent arg0)
    {
    }/*mouseEntered() */

    /**
     * mouse entered mouse exiting the component
     * @param arg0 MouseEvent.getSource()
     */
    public void mouseExited(MouseEvent arg0)
    {
    }/*mouseExited() */

    /**
     * right button (or control-click) toggles the popup menu
     * @param arg0 MouseEvent.getSource()
     */
    public void mousePressed(MouseEvent arg0)
    {
        // Control with any button, or button 3, toggles the menu.
        if (((arg0.getModifiersEx() & InputEvent.CTRL_DOWN_MASK) != 0 || arg0.getButton() == 3) 
            && popupMenu != null)
        {
            JFrame parentFrame = VBGraphics.getFrame(this); 
            if (parentFrame != null)
            {
                // The reused point avoids an allocation per click. JPopupMenu.setLocation takes
                // screen coordinates, so the frame's position is added to the event offset.
                point = parentFrame.getLocation(point);
            } else
            {
                point = getLocation(point);
            }
            popupMenu.setLocation(arg0.getX() + point.x, arg0.getY() + point.y);
            popupMenu.setVisible(!popupMenu.isVisible());
        }
    }/*mousePressed() */

    /**
     * mouse button released
     * @param arg0 MouseEvent.getSource()
     */
    public void mouseReleased(MouseEvent arg0)
    {
    }/*mouseReleased() */

    /**
     * prints the panel, resizing its frame to the paper size meanwhile
     * @return 0 on success, 1 otherwise
     */
    public int printPage()
    {
        int status = 1;
        PrinterJob printJob = PrinterJob.getPrinterJob();
        PageFormat pf = printJob.getPageFormat(null);
        Paper paper = pf.getPaper();

        JFrame frameToResize = VBGraphics.getFrame(this);
        boolean resizeRequest = frameToResize != null && frameToResize.isResizable();


        Dimension dim = resizeRequest ? frameToResize.getSize() : null;
        Dimension localSize = getSize();
        Point loc = resizeRequest ? frameToResize.getLocation() : null;
        if (resizeRequest)
        {
            // 90 percent of the paper size in points. Example: 612 x 792 paper gives 550 x 712.
            Dimension printD = new Dimension(TSystem.sizeA4);
            printD.width = (int) (paper.getWidth() * .9);
            printD.height = (int) (paper.getHeight() * .9);
            if (isFixedAspectRatio())
            {// shrink the data area
                int sizeScreen[] = getSizeAspect(printD.width, printD.height);
                printD.width = sizeScreen[0];
                printD.height = sizeScreen[1];

            }
            // position for page width
            frameToResize.setLocation(0, 0);
            frameToResize.setSize(printD);
            frameToResize.setVisible(false);
            setSize(printD);
        }
        Dimension printDimension = getSize();

        printJob.setPrintable(this);
        boolean ok = printJob.printDialog();
        if (ok)
        {
            try
            {
                setSize(printDimension);
                printJob.print();
            } catch (PrinterException pex)
            {
                pex.printStackTrace(System.err);
                TDialog.showMessage("\t\t\tERROR printing anyData="
                    + (anyData == null ? "null" : anyData.getName()) + "\t");
                // This path restores the frame and panel sizes itself before returning.
                if (resizeRequest)
                {
                    setSize(localSize);
                    frameToResize.setVisible(true);
                    frameToResize.setSize(dim);
                    frameToResize.setLocation(loc);
                }
                return status;
            }
            TDialog.showMessage("\tSUCCESS printing anyData="
                + (anyData == null ? "null" : anyData.getName()) + "\t" + "\n\t"
                + printJob.getJobName() + "\n" + printJob.getUserName());
            status = 0;
        }
        // The original sizes and position are restored after a successful print or a cancelled
        // dialog.
        if (resizeRequest)
        {
            setSize(localSize);
            frameToResize.setVisible(true);
            frameToResize.setSize(dim);
            frameToResize.setLocation(loc);
        }
        return status;
    }/*printPage() */

    /**
     * prints the single page by painting the component directly
     */
    public int print(Graphics g, PageFormat pf, int pageIndex) throws PrinterException
    {
        int status = Printable.NO_SUCH_PAGE;
        // Everything fits on one page, so later pages do not exist.
        if (pageIndex > 0)
        {
            return status;
        }
        Graphics2D g2 = (Graphics2D) g;
        // The origin moves to the printable area of the page.
        g2.translate(pf.getImageableX(), pf.getImageableY());
        // keep the direct printing flag during printing
        boolean directPrinting = isDirectPrinting();
        // printPage hides the frame while printing, so isShowing() is false. This flag keeps
        // paintComponent from taking its early exit. It also makes rank-4 data draw straight into
        // the printer graphics instead of into the cached image.
        setDirectPrinting(true);
        paintComponent(g);
        // restore the flag
        setDirectPrinting(directPrinting);
        return Printable.PAGE_EXISTS;
    }/*print() */
    /**
    * paint directly into the graphics instead of a cached image
    */
        private boolean directPrinting = false;
    /**
     * @return the directPrinting
     */
    public boolean isDirectPrinting()
    {
        return directPrinting;
    }/*getDirectPrinting() */
    /**
     * @param directPrinting the directPrinting to set
     */
    public void setDirectPrinting(boolean directPrinting)
    {
        this.directPrinting = directPrinting;
    }/*setDirectPrinting() */
        
    /**
     * escape closes the slice window
     * @param arg0 key event
     */
    public void keyPressed(KeyEvent arg0)
    {
        if (arg0.getKeyCode() == KeyEvent.VK_ESCAPE)
        {
            if (arg0.getSource() instanceof TSliceWindow)
            {
                TSliceWindow sliceWindow = (TSliceWindow) arg0.getSource();
                // The owning panel's reference is cleared first so that it does not keep a
                // disposed window.
                if (sliceWindow.owner != null && sliceWindow.owner.sliceWindow != null)
                {
                    sliceWindow.owner.sliceWindow = null;
                    sliceWindow.dispose();
                }
            }
            else if (sliceWindow != null)
            {
                sliceWindow.dispose();
                sliceWindow = null;
            }
        }
    }/*keyPressed() */

    /**
     * keyReleased ...
     * @param arg0 key event
     */
    public void keyReleased(KeyEvent arg0)
    {
    }/*keyReleased() */

    /**
     * keyTyped KeyListener
     * @param arg0 key event
     */
    public void keyTyped(KeyEvent arg0)
    {
    }/*keyTyped() */
    
    public Component getParentWindow()
    {
        Component w = null;
        // Nearest JFrame among the parents, or null when there is none.
        for (Container p = getParent(); p!=null; p = p.getParent())
        {
            if (p instanceof JFrame)
                return p;
        }
        return w;
    }/*getParentWindow() */

    /**
     * convert plot coordinate x to the screen coordinate of the panel
     * 
     * @param x plot coordinate x
     * @return screen coordinate x
     * @see #computeScreenCoordinateY(double)
     */
    public int computeScreenCoordinateX(double x)
    {
        // Inverse of getXcoordinate: data X to a pixel column, using the X limit and scale.
        return (int) Math.round((x - dataLims[0][0]) * dataLims[0][2]) + plotAreas[CENTER].x;
    }/*computeScreenCoordinateX() */

    /**
     * convert plot coordinate y to the screen coordinate of the panel
     * 
     * @param y plot coordinate y
     * @return screen coordinate y
     * @see #computeScreenCoordinateX(double)
     */
    public int computeScreenCoordinateY(double y)
    {
        // Example: y 3 with lower limit 1 at 40 pixels per unit lies 80 pixels above the center's
        // bottom edge.
        int dy = (int) Math.round((y - dataLims[1][0]) * dataLims[1][2]);
        return plotAreas[CENTER].y +plotAreas[CENTER].height- dy;
    }/*computeScreenCoordinateY() */

    /**
     * get x coordinate in plot bounds with a currently shown data buffer
     * @param x screen coordinate x >=0
     * @return coordinate in plot area in TUnit units
     */
    public TUnit getXcoordinate(int x)
    {
    	TUnit coordinateX = null;
    	if(getData()!=null)
    	{
	    	// Example: pixel 250 with center x 50, scale 50 and lower limit 0 gives X 4, in the
	    	// unit of axis 0.
	    	double resultX = (x - plotAreas[CENTER].x) / dataLims[0][2] + dataLims[0][0];
	    	coordinateX = new TUnit("X",resultX,getData().getAxis(0).getUnit()); 
    	}
    	return coordinateX;
    }/*getXcoordinate() */
    
    /**
     * undock (make standalone large resolution copy view window)
     * @param parentWindow
     */
    public void unDock(TWindowContainer parentWindow)
    {
        TAnyData anyDataLocal = getAnyData();
        if (anyDataLocal != null)
        {
            TMultiPanelWindow freeWindow =
                new TMultiPanelWindow(1, 1, anyDataLocal.getName(), parentWindow);
            
            freeWindow.setDefaultCloseOperation(javax.swing.JFrame.DISPOSE_ON_CLOSE);//instead exit application
            freeWindow.setSize(1.5d, 1.5d);
            freeWindow.setLocation(TSystem.relativeLocation(freeWindow, TSystem.Position.CENTER));//center
            TPlotPanel p = freeWindow.getPlotPanel(0, 0);
            p.setSwapXYaxis(this.isSwapXYaxis());
            p.setColorMap(getColorMap());
            p.setData(new TAnyData(anyDataLocal));
            anyDataLocal.rePaint(true,freeWindow.getPlotPanel(0, 0));
            freeWindow.setVisible(true);
        }
    }/*unDock() */
	    public void componentHidden(ComponentEvent arg02)
        {
        }/*componentHidden*/

        public void componentMoved(ComponentEvent arg0)
        {
        }/*componentMoved*/
        public void componentResized(ComponentEvent arg0)
        {
            // The areas are laid out again for the new size. repaint, unlike rePaint, keeps the
            // cached 3D image, which plotRadarImagePlane then stretches to the new size.
            initializePlotData(getGraphics());
            repaint();
        }/*componentResized*/
        public void componentShown(ComponentEvent arg0)
        {
        }/*componentShown*/
    /*
     * conversion of plot coordinates to screen coordinates for external drawers
     */
        public int toPlotX(double x)
       {
           return (int) Math.round((x - getDataLimits()[0][0]) * getDataLimits()[0][2]) + getPlotArea(CENTER).x;
       }/*toPlotX() */

       public int toPlotY(double y)
       {
           int dy = (int) Math.round((y - getDataLimits()[1][0]) * getDataLimits()[1][2]);
           return getPlotArea(CENTER).y + getPlotArea(CENTER).height - dy;
       }/*toPlotY() */

    /*
     * paints the component at once with its own graphics
     */
    public void rePaintSynchronized()
    {
        paintComponent(this.getGraphics());
    }/*rePaintSynchronized() */

    /**
     * shows vertical marker lines at the given indices of axis 0
     * (negative values are labelled at the bottom)
     * @param markersI => double[] in index coordinates
     */
    public void showMarkersIndex(double... markersI)
    {
        // An empty call clears this kind. The marker drawer is added once and stays registered; it
        // is inactive while all three lists are empty.
        if (this.markersI.length != markersI.length)
            this.markersI = new double[markersI.length];
        System.arraycopy(markersI, 0, this.markersI, 0, this.markersI.length);
        if (this.markersI.length > 0)
            addPostDrawer(drawerMarkers);
        rePaint();
    }/*showMarkersIndex() */

    /**
     * shows vertical marker lines at the given X values
     * @param markersX => double[] in X (or that of axis 0) units
     */
    public void showMarkersX(double... markersX)
    {
        if (this.markersX.length != markersX.length)
            this.markersX = new double[markersX.length];
        for (int i = 0; i < markersX.length; i++)
            this.markersX[i] = markersX[i];

        if (this.markersX.length > 0)
            addPostDrawer(drawerMarkers);
        rePaint();
    }/*showMarkersX() */

    /**
     * shows horizontal marker lines at the given Y values
     * @param markersY => double[] in Y (or that of axis 1)
     */
    public void showMarkersY(double... markersY)
    {
        if (this.markersY.length != markersY.length)
            this.markersY = new double[markersY.length];
        for (int i = 0; i < markersY.length; i++)
            this.markersY[i] = markersY[i];

        if (this.markersY.length > 0)
            addPostDrawer(drawerMarkers);
        rePaint();
    }/*showMarkersY() */

    /**
     * no flag causes removal of all markers
     * @param flags e.g. 1 0 1 removes markers of the kinds set to non-zero (index, X, Y)
     */
    public void clearMarkers(int... flags)
    {
        if (flags.length < 1)// remove all
        {
            showMarkersIndex();
            showMarkersX();
            showMarkersY();
            return;
        }
        // Example: clearMarkers(0, 1) clears only the X markers.
        if (flags.length >= 1 && flags[0] != 0)
            showMarkersIndex();
        if (flags.length >= 2 && flags[1] != 0)
            showMarkersX();
        if (flags.length >= 3 && flags[2] != 0)
            showMarkersY();
        return;
    }/*clearMarkers() */
    /**
     * index markers
     */
    private double markersI[] = new double[0];
    /**
     * X value markers
     */
    private double markersX[] = new double[0];
    /**
     * Y value markers
     * @see #markersY
     */
    private double markersY[] = new double[0];
    /**
     * colors cycled for the markers
     */
    private final static Color colors[] =
        {
            Color.red,Color.magenta,Color.black,Color.blue
        };

    /**
     * drawer of the index, X and Y markers
     */
    
    private IDrawPlotPanel drawerMarkers = new IDrawPlotPanel()
    {

        public void mouseMoved(Graphics g, TPlotPanel plotPanel, TUnit resXY[], MouseEvent e)
        {
        }/*mouseMoved() */

        public boolean isActive(TAnyData anyData)
        {
            return markersI.length > 0 || markersX.length > 0 || markersY.length > 0;
        }/*isActive() */

        public void drawPlotPanel(Graphics g, TPlotPanel plotPanel)
        {

            TAnyData anyData = plotPanel.getAnyData();
            if (anyData == null)
                return;
            Rectangle region = plotPanel.getPlotArea(CENTER);//relative to component
            Color c = g.getColor();
            int width = anyData.getDimension(0) - 1;
            // Index markers are spread over the width by sample index. Example: 101 samples over
            // 400 pixels give 4 pixels per index.
            double dx = (double) region.width / (width); // binning

            int px = 0, py = 1;

            for (int i = 0; markersI != null && i < markersI.length; i++)
            {

                // A negative index is placed at its absolute value and labelled at the bottom, to
                // the left of the line.
                double mi = markersI[i], amI = Math.abs(mi);

                // Markers cycle through the four colors.
                g.setColor(colors[i % colors.length]);
                
                px = (int) Math.round(amI * dx);
                px += region.x;
                py = region.y + region.height;
                g.drawLine(px, py, px, region.y);
                String line;
                if (mi < 0)
                {
                    // Whole numbers are printed without decimals.
                    line = mi % 1 == 0 ? String.format("%d>", Math.round(amI)) : String.format("%1g>", amI);
                    g.drawString(line, px - g.getFontMetrics().stringWidth(line), py - 9);
                }
                else
                {
                    line = mi % 1 == 0 ? String.format("<%d", Math.round(amI)) : String.format("<%1g", amI);
                    g.drawString(line, px, region.y + 9);
                }// if negative index

            }
            // ==> map markersX in X UNIT coordinates. <=//
            double[][] dLims = plotPanel.getDataLimits();
            for (py = 0; markersX != null && py < markersX.length; py++)
            {
                double mx = markersX[py];
                g.setColor(colors[py % colors.length]);

                // X markers use the panel's X limits and scale, as the plotted data does.
                px = (int) Math.round((mx - dLims[0][0]) * dLims[0][2]);
                px += region.x;
                g.drawLine(px, region.y + region.height - 9, px, region.y + 9);
                String line = null;

                // Values up to 0 get their label left of the line near the bottom; others get it
                // right of the line near the top.
                if (mx <= 0)
                {
                    line = String.format("%g>", mx);
                    g.drawString(line, px - g.getFontMetrics().stringWidth(line), region.y + region.height - 9 * 2);
                }
                else
                    g.drawString(String.format("<%g", mx), px, region.y + 18);
            }
            for (int k = 0; markersY != null && k < markersY.length; k++)
            {
                double y = markersY[k];
                g.setColor(colors[k % colors.length]);

                px = region.x;
                // Y markers are horizontal lines placed with the Y scale, labelled at the right
                // edge just above the line.
                py = region.y + region.height - (int) Math.round(((y) - dLims[1][0]) * dLims[1][2]);
                g.drawLine(px, py, px + region.width, py);

                String line = String.format("%g", y);
                g.drawString(line, region.x + region.width - g.getFontMetrics().stringWidth(line), py - 3);
            }
            g.setColor(c);
        }/*drawPlotPanel() */
    };// markers ZendaLix.vizu.IDrawPlotPanel

    /**
     * shows a double[] as a buffer, or two double[] of equal length via showAC
     *
     * @param anyTemplate objects to show
     */
    public void showObjects(Object... anyTemplate)
    {
    	
        if (anyTemplate != null &&
            anyTemplate.length > 0 && anyTemplate[0] instanceof double[])
        {
            TBuffer tBuff = new TBuffer(new TVector((double[]) anyTemplate[0]), Unit.NONE);
            // A second double[] of the same length goes to showAC with the first; otherwise only
            // the first is shown.
            if (anyTemplate.length > 1 && anyTemplate[1] instanceof double[]
                && ((double[]) anyTemplate[1]).length == tBuff.getLength())
            {
                TBuffer pha = new TBuffer(new TVector((double[]) anyTemplate[1]), Unit.NONE);
                tBuff.showAC(this, pha);
            }
            else
                tBuff.show(this);

        }


    }/*showObjects() */
     // some global drawers here
    public static IDrawPlotPanel drawImageAspect = new IDrawPlotPanel()
    {

        public void mouseMoved(Graphics g, TPlotPanel plotPanel, TUnit resXY[], MouseEvent e)
        {
        }/*mouseMoved() */

        public boolean isActive(TAnyData anyData)
        {
            return true;
        }/*isActive() */

        public void drawPlotPanel(Graphics g, TPlotPanel plotPanel)
        {
            // obvious cases
            if (plotPanel.radarImage != null)
            {

                Rectangle rPP = new Rectangle(plotPanel.getPlotArea(CENTER));
                int oW = plotPanel.radarImage.getWidth(null),
                    oH = plotPanel.radarImage.getHeight(null);
                // The image keeps its shape within the center area. Example: 200 x 100 into 400 x
                // 400 gives scales 2 and 4, so 400 x 200, moved down 100 pixels while the axes are
                // unset.
                double xScale = rPP.width / (double) oW;
                double yScale = rPP.height / (double) oH;
                int w, h;
                if (yScale < xScale)
                {
                    w = DorsaVan_2.round(oW * yScale);
                    h = rPP.height;
                }
                else
                {
                    w = rPP.width;
                    h = DorsaVan_2.round(oH * xScale);
                }
                // center the image when there are no axes
                if (plotPanel.axes == null || plotPanel.axes.length < 2 || plotPanel.axes[0] == null || plotPanel.axes[1] == null)
                {
                    rPP.x += (rPP.width - w) >> 1;
                    rPP.y += (rPP.height - h) >> 1;
                }
                if (plotPanel.radarImage instanceof BufferedImage)
                {
                    g.drawImage(plotPanel.radarImage, rPP.x, rPP.y + h, w, -h, null);
                }
                else
                    g.drawImage(plotPanel.radarImage,
                        rPP.x, rPP.y, w, h, null);
            }/*radarImage != null*/
        }/*drawPlotPanel() */
    };
    /*drawImageAspect ZendaLix.vizu.IDrawPlotPanel */
}/*TPlotPanel() */
