/*
 * Keeps an image that shows itself inside a TPlotPanel: it registers as the panel's post-drawer
 * and mouse listener, and draws itself mirrored vertically with X, Y and Z (colour-bar) axes, an
 * optional local label and any overlay layers. Mouse clicks and moves are mapped back through the
 * axes to data coordinates. Those coordinates go to the owning window's labels and to the
 * registered VBEvent listeners. The drawing helpers paint into the image's own pixels and only
 * reach the screen through rePaint, which repaints the panel and then lets the processor block the
 * calling thread while it is paused. plotData turns 1-D DOUBLE data into a colour-coded polyline
 * with alarm marks.
 */
package ZendaLix.vizu;

import ZendaLix.System.TSystem;
import ZendaLix.TAnyData;
import ZendaLix.TAxis;
import ZendaLix.TBuffer;
import ZendaLix.TUnit;
import ZendaLix.VBException;

import MiteNex.IVBEventListener;
import MiteNex.VBEvent;
import MiteNex.VBEventListenerList;

import DorsaVan.AProcessor;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.BufferedImage;
import java.util.Random;
import java.util.Vector;

public class TPlotImage extends BufferedImage implements IDrawPlotPanel, MouseListener {

  /**
   * Used by the constructor whenever the given imageType is negative.
   */
  public static final int imageTypeDefault = BufferedImage.TYPE_INT_ARGB;
	/**
	 * Fixed at construction; clear walks this size rather than asking the image again.
	 */
	private Dimension size;
	/**
	 * Index 0 is X (bottom, sized to the width), 1 is Y (left, sized to the height) and 2 is Z
	 * (right colour bar, also sized to the height); drawPlotPanel picks the area for each axis by
	 * its index.
	 */
	protected TAxis[] axes;
  protected VBEventListenerList vbEventListenerList;
	protected TPlotPanel plotPanel;
	protected TMultiPanelWindow window;
  /**
   * Only used by rePaint to call waitIfPaused after each repaint request.
   */
  private AProcessor processor;
  private boolean keepAspectRatio;
  private double dFixedAspectRatio;
	private Vector<TPlotImage> layers;
  private String sPlotLabelLocal;
	/**
	 * A fixed seed makes every new image start with the same noise pattern.
	 */
	private Random rnd = new Random(13081957);
  /**
   * Holds the data coordinates of the last click; mouseClicked overwrites it.
   */
  protected double[] pdXYcurrent = new double[2];
  /**
   * Fully transparent, so cleared layers let the base image show through.
   */
  public static final Color colorZero = new Color(0, 0, 0, 0);
  
  {
    // Instance initializers run after the BufferedImage constructor, so getWidth and getHeight
    // already hold the constructor's sizes here.
    axes = new TAxis[]{new TAxis(getWidth()), new TAxis(getHeight()), new TAxis(getHeight())};
    vbEventListenerList = new VBEventListenerList();
    keepAspectRatio = true;
    // A 640 x 480 image gives 1.333; the constructor pushes this ratio to the panel.
    dFixedAspectRatio = (double )getWidth() / getHeight();
    layers = new Vector<TPlotImage>();
    sPlotLabelLocal = null;
  }//initializations

  public TPlotImage(int nColumns, int nLines, int imageType, TPlotPanel plotPanel, TMultiPanelWindow window, IVBEventListener vbEventListener, AProcessor processor) {
    super(nColumns, nLines, imageType < 0 ? imageTypeDefault : imageType);
    size = new Dimension(nColumns, nLines);
    this.window = window;
    this.processor = processor;

    if (vbEventListener != null) {
			vbEventListenerList.add(vbEventListener);
		}

		// Attaching to the panel first makes this image its post-drawer and mouse listener; the
		// stored aspect ratio is then sent to that same panel.
		setPlotPanel(plotPanel);
    setAspectRatio(plotPanel);
    
    // Opaque random pixels make a fresh image visible before any data is drawn; the axes start in
    // pixel units.
    fillRandom();
    axes[0].setName("X");
    axes[1].setName("Y");
    axes[2].setName("Z");
    for(int iAxis=0; iAxis<axes.length; iAxis++)
      axes[iAxis].setUnit(TUnit.Unit.PIX);
    rePaint();
  }//TPlotImage

  public TPlotImage(TPlotImage source) {
  	// A layer gets no panel, window, listener or processor, so its own rePaint calls do nothing
  	// and its owner must be repainted instead.
  	this(source.getWidth(), source.getHeight(), source.getType(), null, null, null, null);
  	
  	// The main constructor filled the layer with opaque noise; clearing it keeps the layer from
  	// hiding the source image.
  	clear();
  	source.addLayer(this);
  	source.rePaint();
  }//TPlotImage layer constructor

	public Dimension getSize() {
		return this.size;
	}
	
	public TMultiPanelWindow getWindow() {
		return window;
	}//getWindow

	public void setWindow(TMultiPanelWindow window) {
		this.window = window;
	}//setWindow

	public TAxis getAxis(int iAxis) {
    return axes[iAxis];
  }//getAxis

	public void setAxis(int iAxis, TAxis axis) {
    axes[iAxis] = axis;
  }//setAxis
  
	public Vector<TPlotImage> getLayers() {
    return layers;
  }//getLayers

	/**
	 * A null argument builds a new layer through the layer constructor, which adds itself to this
	 * list. Adding a layer that is already present leaves the list unchanged.
	 */
	public TPlotImage addLayer(TPlotImage layer) {
  	TPlotImage layerAdded = layer;
  	if (layer == null) {
			layerAdded = new TPlotImage(this);
		} else {
			if (layers.indexOf(layer) < 0) {
				layers.add(layer);
			}//add
		}//add a new layer
  	return layerAdded;
  }//addLayer

	public void setPlotLabelLocal(String l) {
    sPlotLabelLocal = l;
  }//setPlotLabelLocal

	/**
	 * Swapping panels gives the old panel back its own mouse listener. The new panel's own
	 * listener is removed, so its clicks reach only this image, and its label is cleared.
	 */
	public void setPlotPanel(TPlotPanel plotPanel) {
    if (this.plotPanel != null) {
    	// detach this image and restore the TPlotPanel default mouse listener
    	this.plotPanel.removeMouseListener(this);
    	this.plotPanel.removePostDrawer(this);
    	this.plotPanel.addMouseListener(this.plotPanel);
    }//if
    this.plotPanel = plotPanel;
    if (this.plotPanel != null) {
    	this.plotPanel.removeMouseListener(this.plotPanel);
    	this.plotPanel.addPostDrawer(this);
    	this.plotPanel.addMouseListener(this);
			this.plotPanel.setPlotLabel(null);
    }//if
	}//setPlotPanel
	
	public void generateAxis(int iAxis, TUnit ...units) {
		// Folds any index into 0..2, for example -4 becomes 1. Axis 0 spans the width and the
		// others span the height.
		iAxis = Math.abs(iAxis) % axes.length;
		int nPoints = (iAxis == 0)? getWidth(): getHeight(); 
		if ((units == null) || (units.length <= 0)){
		  // With no units the axis starts at 0 with a step of 1.
		  axes[iAxis].generate(new TUnit("ax#" + iAxis , 0.0, TUnit.Unit.NONE), new TUnit("ax#" + iAxis , 1.0, TUnit.Unit.NONE), nPoints);
		} else {
			switch (units.length) {
			  // One unit sets the start; the step is 1 in that unit's kind.
			  case 1: axes[iAxis].generate(units[0], new TUnit("ax#" + iAxis , 1.0, units[0].getUnit()), nPoints);
			          break;
			  case 2:	TUnit step = new TUnit(units[1]);
			  				// Two units are the start and the end; for example 0 to 10 over 11
			  				// pixels gives a step of 1. With three or more units nothing is
			  				// generated, but the image is still repainted.
			  				step.setValue((units[1].getValueDouble() - units[0].getValueDouble()) / (nPoints - 1));
		            axes[iAxis].generate(units[0], step, nPoints); 	        	
		            break;
			}//switch
		}//if
    rePaint();
	}//generateAxis
	
	/**
	 * Sends either the stored ratio or false to the panel; does nothing without a panel.
	 */
	private void setAspectRatio(TPlotPanel plotPanel) {
		if (plotPanel != null) {
			if (keepAspectRatio) {
				plotPanel.setFixedAspectRatio(dFixedAspectRatio);
      } else {
        plotPanel.setFixedAspectRatio(keepAspectRatio);
      }// if
    }//if
	}//setAspectRatio
	
	public void setAspectRatio(double dFixedAspectRatio) {
    // Storing the ratio and then enabling keep also applies it to the current panel.
    this.dFixedAspectRatio = dFixedAspectRatio;
    setAspectRatio(true);
	}//setAspectRatio
	
	public void rePaint() {
    if (plotPanel != null) {
    	plotPanel.repaint();
    }//if
    if (processor != null) {
    	// May block the calling thread until the processor resumes.
    	processor.waitIfPaused();
    }//if
	}//rePaint
	
	public boolean isActive(TAnyData data) {
		return true;
	}//isActive

	/**
	 * Implements {@link IDrawPlotPanel#drawPlotPanel(Graphics, TPlotPanel)}: draws this image (y-axis mirrored) into the center area of the
	 * plot panel, the optional local label on top, the axes on the bottom, left and right (color bar) areas, and finally all layers over it.
	 */
	public void drawPlotPanel(Graphics g, TPlotPanel plotPanel) {

		Rectangle plotArea = plotPanel.getPlotArea(TPlotPanel.CENTER);
		Rectangle labelAreaX = plotPanel.getPlotArea(TPlotPanel.BOTTOM);
		Rectangle labelAreaY = plotPanel.getPlotArea(TPlotPanel.LEFT);
		Rectangle labelAreaColorBar = plotPanel.getPlotArea(TPlotPanel.RIGHT);
		Color colorDefault = g.getColor();
		
		// The negative height flips the image, so row 0 lands at the bottom of the plot area and Y
		// grows upward.
		g.drawImage(this, plotArea.x, plotArea.y + plotArea.height, plotArea.width, -plotArea.height, null);
    if (sPlotLabelLocal != null) {
      Rectangle plotAreaLabel = plotPanel.getPlotArea(TPlotPanel.TOP);
  	  g.setColor(Color.WHITE);
    	g.fillRect(plotAreaLabel.x, plotAreaLabel.y, plotAreaLabel.width, plotAreaLabel.height);
      // Centred horizontally on the top area and drawn at that area's bottom edge.
      VBGraphics.drawStringCentered(g, sPlotLabelLocal, plotAreaLabel.x + (plotAreaLabel.width >> 1), plotAreaLabel.y + plotAreaLabel.height, Color.BLACK, null);
    }//if
		
		// Each axis area is filled white before its axis is drawn, which erases the previous
		// frame. Y and Z are drawn vertical, and Z uses the FreeMat colour map as a colour bar.
		for (int iAxis = 0; iAxis < axes.length; iAxis++) {
			if (axes[iAxis] != null) {
				switch (iAxis) {
					case 0: g.setColor(Color.WHITE);
					        g.fillRect(labelAreaX.x, labelAreaX.y, labelAreaX.width, labelAreaX.height);
					        g.setColor(colorDefault);
									axes[iAxis].draw(g, plotPanel.getPlotArea(TPlotPanel.BOTTOM), false, null, null);
									break;
					case 1: g.setColor(Color.WHITE);
		              g.fillRect(labelAreaY.x, labelAreaY.y, labelAreaY.width, labelAreaY.height);
					        g.setColor(colorDefault);
									axes[iAxis].draw(g, plotPanel.getPlotArea(TPlotPanel.LEFT), true, null, null);
									break;
					case 2: g.setColor(Color.WHITE);
		              g.fillRect(labelAreaColorBar.x, labelAreaColorBar.y, labelAreaColorBar.width, labelAreaColorBar.height);
		              g.setColor(colorDefault);
									axes[iAxis].draw(g, plotPanel.getPlotArea(TPlotPanel.RIGHT), true, TColor.ColorMap.FreeMat, null);
									break;
					default: VBException.stopHere();
				}//switch
			}//if - axis 0
		}//ENDfor - axes

		//printing the layer(s) over
		for (TPlotImage layer: layers) {
			if (layer != null) {
		    // Layers use the same flipped placement, so their pixels line up with the base image.
		    g.drawImage(layer, plotArea.x, plotArea.y + plotArea.height, plotArea.width, -plotArea.height, null);
			}//if
		}//ENDfor
	}//drawPlotPanel

	public String toPositionString(Point pointClick, Rectangle areaClick, double[] pXY) {
		Point scrCoord = new Point();

		// in case the panel/image was resized
		VBGraphics.getRGB(this, pointClick, scrCoord, areaClick, false);
		// Linear map from pixel to axis value: with axis 0..100 and width 200, pixel 50 gives 25.
		double xValue = (axes[0].getMax() - axes[0].getMin()) / getWidth() * scrCoord.x + axes[0].getMin();
		double yValue = (axes[1].getMax() - axes[1].getMin()) / getHeight() * scrCoord.y + axes[1].getMin();

		// Only as many entries are written as pXY can hold.
		if (pXY != null) {
			if (pXY.length > 0) {
				pXY[0] = xValue;
			}//if
			if (pXY.length > 1) {
				pXY[1] = yValue;
			}//if
		}//if
		return String.format("{%g, %g}", xValue, yValue);
	}//toPositionString
	
	/**
	 * Coordinates of the canvas, NOT the original data!
	 * 
	 * @param p point to fill, created if null
	 * @param pXY data coordinates (x and optionally y)
	 * @return the point in image coordinates
	 */
	public Point toImageCoords(Point p, double ...pXY) {
		if (p == null) {
			p = new Point();
		}//if
		// Inverse of the toPositionString map: with axis 0..100 and width 200, value 25 gives
		// pixel 50.
		p.x = (int )Math.round((double )getWidth() / (axes[0].getMax() - axes[0].getMin()) * (pXY[0] - axes[0].getMin()));
		// With only an x value, p.y keeps whatever it held before.
		if (pXY.length > 1) {
			p.y = (int )Math.round((double )getHeight() / (axes[1].getMax() - axes[1].getMin()) * (pXY[1] - axes[1].getMin()));
		}//if
		return p;
	}//toImageCoords

	/**
	 * Coordinates of the canvas, NOT the original data!
	 * 
	 * @param p point to fill, created if null
	 * @param pXY data coordinates (x and optionally y)
	 * @return the point in image coordinates
	 */
	public TPoint toImageCoords(TPoint p, double ...pXY) {
		if (p == null) {
			p = new TPoint();
		}//if
		// Reuses the Point version on the same object, then copies the result back into p.
		p.operatorAssign((TPoint )toImageCoords((Point )p, pXY));
		return p;
	}//toImageCoords

	public void mouseMoved(Graphics g, TPlotPanel plotPanel, TUnit[] XYunit, MouseEvent ev) {
		if (window != null) {
			// Moving the mouse only updates the window's plot label with the position; nothing is
			// stored or fired.
			window.setPlotLabel(toPositionString(ev.getPoint(), plotPanel.getPlotArea(TPlotPanel.CENTER), null));
		}
	}//mouseMoved
	
	private void fillRandom() {
		int nLines = getWidth();
		int nColumns = getHeight();
		// Despite the names, j runs over the width (x) and k over the height (y); the alpha is
		// forced opaque over 24 random colour bits.
		for (int j = 0; j < nLines; j++) {
			for (int k = 0; k < nColumns; k++) {
				setRGB(j, k, 0xFF000000 | rnd.nextInt(256*256*256));
			}//for
		}//for
	}//fillRandom
	
	public void fill(Color color, boolean repaint) {
		Graphics g = getGraphics();
		Color cReset = g.getColor();
		g.setColor(color);
		// The whole image goes through the Graphics, so a colour that is not opaque is blended
		// onto the existing pixels.
		g.fillRect(0, 0, getWidth(), getHeight());
		g.setColor(cReset);
		if (repaint) {
			rePaint();
		}//if
	}//fill
	
	public void drawRect(int xTopLeftPix, int yTopLeftPix, int wPix, int hPix, Color color, boolean filled) {
		Graphics g = getGraphics();
		Color cReset = g.getColor();
		g.setColor(color);
		if (filled) {
			g.fillRect(xTopLeftPix, yTopLeftPix, wPix, hPix);
		} else {
			g.drawRect(xTopLeftPix, yTopLeftPix, wPix, hPix);
		}//if FILL
		g.setColor(cReset);
	}//drawRect
	
	public void drawOval(Point center, int rxPix, int ryPix, double f, Color color, float lineWidth, boolean filled, boolean rePaint) {
		Graphics2D g2D = ((Graphics2D )getGraphics());
		Color cReset = g2D.getColor();
		g2D.setColor(color);
		Stroke strokeDefault = g2D.getStroke();
		g2D.setStroke(new BasicStroke(lineWidth));
		if (center == null) {
			// A null center means the image centre, for example (320, 240) for a 640 x 480 image.
			center = new Point(getWidth() >> 1, getHeight() >> 1);
		}//if
		if (filled) {
			// The bounding box is 2r+1 wide so the oval is centred on a pixel: rx 5 gives x from
			// center-5 with width 11.
			g2D.fillOval(center.x -rxPix, center.y -ryPix, (rxPix << 1) +1, (ryPix << 1) +1);
		} else {
			g2D.drawOval(center.x -rxPix, center.y -ryPix, (rxPix << 1) +1, (ryPix << 1) +1);
		}//if FILL
		g2D.setStroke(strokeDefault);
		g2D.setColor(cReset);
		if (rePaint) {
			rePaint();
		}//if rePaint
	}//drawOval
	
	public void drawCircle(Point center, int diamPix, Color color, float lineWidth, boolean filled, boolean rePaint) {
		// The diameter is halved by a shift: 7 gives radius 3 and a box of 7, while 8 gives radius
		// 4 and a box of 9.
		drawOval(center, diamPix >> 1, diamPix >> 1, 0, color, lineWidth, filled, rePaint);
	}//drawCircle
	
	public void drawLine(Point p1, Point p2, Color color, float lineWidth, boolean rePaint) {
		Graphics2D g2D = ((Graphics2D )getGraphics());
		Color cReset = g2D.getColor();
		g2D.setColor(color);
		Stroke strokeDefault = g2D.getStroke();
		g2D.setStroke(new BasicStroke(lineWidth));
		g2D.drawLine(p1.x, p1.y, p2.x, p2.y);
		g2D.setStroke(strokeDefault);
		g2D.setColor(cReset);
		if (rePaint) {
			rePaint();
		}//if rePaint
	}//drawLine

	public void mouseClicked(MouseEvent ev) {
		// Clicks are handled only while the image is attached to a panel.
		if (plotPanel != null) {
	    double[] pdXY = new double[]{0.0, 0.0};
	    String toString = toPositionString(ev.getPoint(), plotPanel.getPlotArea(TPlotPanel.CENTER), pdXY);
			System.arraycopy(pdXY, 0, pdXYcurrent, 0, pdXY.length);
	    if (window != null) {
	    	window.setStatusLabel(toString);
	    }//if
			// Listeners receive the event with id -1 and the same two data coordinates.
			vbEventListenerList.fireVBEvent(new VBEvent(this, ev, -1, "Mouse clicked", pdXY));
    }//if
  }//mouseClicked

	public void mouseEntered(MouseEvent e) {}//mouseEntered

	public void mouseExited(MouseEvent e) {}//mouseExited

	public void mousePressed(MouseEvent e) {}//mousePressed

	public void mouseReleased(MouseEvent e) {}//mouseReleased

	public void setPlotLabel(String label) {
    if (window != null) {
    	// Does nothing when no window owns this image.
    	window.setPlotLabel(label);
    }
  }//setPlotLabel

	public void setAspectRatio(boolean keepAspectRatio) {
    this.keepAspectRatio = keepAspectRatio;
    // Re-applies the flag to the current panel straight away.
    setAspectRatio(plotPanel);
  }//setAspectRatio

	/**
	 * Plots the data as a line; works only for 1-D data of type DOUBLE.
	 * 
	 * @param data the data to plot
	 * @param rePaint whether to repaint the plot panel afterwards
	 */
	public void plotData(TAnyData data, boolean rePaint) {

		// Empty or rank-0 data skips drawing. Only rank 1 with DOUBLE values is drawn; other ranks
		// and types reach VBException.stopHere.
		if ((data != null) && (data.getRank() > 0) && (data.getDimension(0) > 0)) {
			data.setPlotImage(this);
			TPoint pPix = new TPoint();
			TPoint pPixPrevious = new TPoint();

			// Black background without repainting; one repaint happens at the end.
			fill(Color.BLACK, false);

			TBuffer buffer = null;
			TAxis axisX = null;
			
			int nData = data.getDimension(0);
			int imageHeight = getHeight();
			double[] dArrayXYlim = data.getMinMaxPointer();
			float lineWidth = autoLineWidth();
			axisX = data.getAxis(0);

			double dX_Old = 0;
			double dY_Old = 0;

			Color lineColor = Color.BLUE;
			double dX = 0.0;
			double dY = 0.0;
			switch (data.getRank()) {
				case 1:
					buffer = data.getSliceBuffer(-1);
					//no need to recreate the axes each time!
					TAxis axis1 = (getAxis(1) == null)? new TAxis(new TUnit(data.getName(), 1.0, data.getUnit())): getAxis(1);
					setAxis(1, axis1);
					double[] dArrayYlim = (plotPanel == null)? dArrayXYlim: plotPanel.getLimits(1);
					// Panel limits whose minimum is not below their maximum fall back to the
					// data's own first two min/max entries.
					if (dArrayYlim[0] >= dArrayYlim[1]) {
						dArrayYlim = dArrayXYlim;
					}//Y axis limits
					// The step spreads the range over the image rows: limits 0..100 on a height of
					// 101 give a step of 1 per row.
					axis1.setValue((dArrayYlim[1] - dArrayYlim[0]) / (imageHeight - 1));
					axis1.generate(new TUnit("Y_min", dArrayYlim[0], data.getUnit()), imageHeight);
					// Z shares the Y axis object, so the colour bar shows the same scale.
					setAxis(2, getAxis(1));
					switch (data.getType()) {
						case DOUBLE:
								dX_Old = axisX.getAxisValueUnit(0).getValueDouble();
								dY_Old = buffer.dPointer()[0];
								// X pixels come from this image's axis 0, not from the data axis,
								// so axis 0 must already span the data's X range.
								pPixPrevious = toImageCoords(pPixPrevious, dX_Old, dY_Old);
								// Each step draws a segment from the previous point to the current
								// one, coloured by the current value: 50 gives green, while 30 or
								// 90 gives red.
								for (int iPixel = 1; iPixel < nData; iPixel++) {
									dX = axisX.getAxisValueUnit(iPixel).getValueDouble();
									dY = buffer.dPointer()[iPixel];
									pPix = toImageCoords(pPix, dX, dY);

									// red outside the (30, 80) range, green inside
									Color colorLine = new Color((dY >= 80 || dY <= 30)? 255: 0,
									                            (dY < 80 && dY > 30)? 255: 0,
									                            0,
									                            255);
									drawLine(pPixPrevious, pPix, colorLine, lineWidth, false);
									drawAlarm(pPix, dY);

									// Copies the values, because toImageCoords keeps writing into
									// the same pPix object.
									pPixPrevious.operatorAssign(pPix);
								}//for
								break;
						default: VBException.stopHere(data.getType());
					}//switch (data.getType()) - 1D
					break;
					default: VBException.stopHere();
			}//switch rank
		}//if data			

		if (rePaint) {
			rePaint();
		}//if
	}//plotData

  private void drawAlarm(TPoint pPix, double dPoint) {
		// Only values at or below 30, or at or above 80, get a mark.
		if ((dPoint >= 80) || (dPoint <= 30)) {
			String alrm = "!";
			// alarm color: red above 120 or at/below 30, yellow otherwise
			Color cText = Color.RED;
			// For example 130 gives red, 95 gives yellow and 25 gives red.
			if (dPoint >= 120) {
				cText = Color.RED;
			} else if (dPoint >= 80) {
				cText = Color.YELLOW;
			} else {
				cText = Color.RED;
			}//if
			int size = 33;
			// The mark sits 33 rows below the image's last row, which the flipped drawing shows
			// near the top of the panel.
			drawString(alrm, new TPoint(pPix.x, getHeight() - size), cText, size, false);
		}//ENDif dPoint
	}//drawAlarm
  
  /**
   * Instead of a line, paints a half-transparent vertical band for each pair of neighbouring
   * points, red when the value is at or above 80 and green below.
   */
  private void fillBackGroundColored(TAnyData data, boolean rePaint) {

		if ((data != null) && (data.getRank() > 0) && (data.getDimension(0) > 0)) {
			data.setPlotImage(this);
			TPoint pPix = new TPoint();
			TPoint pPixPrevious = new TPoint();

			fill(Color.BLACK, false);
			
			int nData = data.getDimension(0);
			TAxis axisX = data.getAxis(0);
    	double dX_Old = 0;
    	double dY_Old = 0;
			double dX = 0.0;
			double dY = 0.0;
		  
			switch (data.getRank()) {
				case 1:
					TBuffer buffer = data.getSliceBuffer(-1);
					switch (data.getType()) {
						case DOUBLE:
							dX_Old = axisX.getAxisValueUnit(0).getValueDouble();
							dY_Old = buffer.dPointer()[0];
							pPixPrevious = toImageCoords(pPixPrevious, dX_Old, dY_Old);
							for (int iPixel = 1; iPixel < nData; iPixel++) {
								dX = axisX.getAxisValueUnit(iPixel).getValueDouble();
								dY = buffer.dPointer()[iPixel];
								pPix = toImageCoords(pPix, dX, dY);

								// semi-transparent background: red at/above 80, green below
								Color colorLine = new Color((dY >= 80)? 255: 0,
								                            (dY < 80)? 255: 0,
								                            0,
								                            127);
								// The band starts midway between the two points and is one pixel
								// wider than their gap: x 10 and 20 give a band at 15 with width
								// 11, over the full height.
								drawRect(pPixPrevious.x + ((pPix.x - pPixPrevious.x) >> 1), 0, pPix.x - pPixPrevious.x + 1, getHeight(), colorLine, true);

								pPixPrevious.operatorAssign(pPix);
							}//for
							break;
							
						default: VBException.stopHere(data.getType());
					}//switch (data.getType()) - 1D
					break;
					default: VBException.stopHere();
			}//switch rank
		}//if data

		if (rePaint) {
			rePaint();
		}//if
	}//fillBackGroundColored

	
public static float autoLineWidth(int nLines, int nColumns) {
	float lineWidth = 1.0f;
	final float coeff = 256;// pixels per line width unit
	// One width unit per 256 pixels of the larger side, rounded: 1024 x 600 gives max(4, 2) = 4.
	lineWidth = java.lang.Math.max((float )Math.round(nLines / coeff), (float )Math.round(nColumns / coeff));
	// Never thinner than 1; for example 300 x 200 rounds to 1.
	return Math.max(lineWidth, 1.0f);
}//autoLineWidth

public float autoLineWidth() {
	float lineWidth = 1.0f;
	final float coeff = 256;// pixels per line width unit
	// Same rule applied to this image's own size.
	lineWidth = java.lang.Math.max((float )Math.round(getWidth() / coeff), (float )Math.round(getHeight() / coeff));
	return Math.max(lineWidth, 1.0f);
}//autoLineWidth
	
public int autoFontSize() {
	int fontSize = getGraphics().getFont().getSize();
	// Grows the current font size by 0.7 times the line width but never shrinks it: size 12 with
	// width 4 gives 34.
	return Math.max(fontSize, Math.round(fontSize * autoLineWidth() * 0.7f));
}//autoFontSize

public void clear() {
	for (int x = 0; x < size.width; x++) {
		for (int y = 0; y < size.height; y++) {
			// setRGB writes the transparent value directly, because a transparent fill through a
			// Graphics with the default source-over composite would leave the pixels as they are.
			setRGB(x, y, colorZero.getRGB());
		}//for
	}//for
}//clear

public void drawString(TSystem.Position position, String s, final TPoint pPixels, Color color, int fontSize, boolean repaint) {
	Graphics g = getGraphics();
	Font fontReset = g.getFont();
	// Bold TimesRoman at the absolute size is used only to measure the text; the old font is
	// restored before drawing.
	g.setFont(new Font("TimesRoman", Font.BOLD, Math.abs(fontSize)));
	FontMetrics fontMetrics = g.getFontMetrics();
	int wPix = fontMetrics.stringWidth(s);
	int hPix = fontMetrics.getHeight();
	g.setFont(fontReset);
	TPoint pPixels1 = pPixels;
	// RIGHT_BOTTOM shifts left by the full width so the text ends at the point. LEFT_CENTER and
	// CENTER_BOTTOM shift by half the width, and every other position draws at the point; y is
	// never changed.
	switch (position) {
		case RIGHT_BOTTOM: pPixels1 = new TPoint(pPixels.x - wPix, pPixels.y);
			break;
		case LEFT_CENTER: case CENTER_BOTTOM: pPixels1 = new TPoint(pPixels.x - (wPix >> 1), pPixels.y);
			break;
		default: break;
	}//switch
	drawString(s, pPixels1, color, fontSize, repaint);
}//drawString

/**
 * Draws a string at the given pixel position.
 * @param s the text
 * @param pPixels position in pixels
 * @param color text color
 * @param fontSize font size (its absolute value is used)
 * @param repaint whether to repaint the plot panel afterwards
 */
public void drawString(String s, final Point pPixels, Color color, int fontSize, boolean repaint) {
	// The size is always passed negated, whatever sign the caller gave.
	VBGraphics.drawString(getGraphics(), s, pPixels.x, pPixels.y, color, null, -Math.abs(fontSize));
	if (repaint) {
		rePaint();
	}//if rePaint
}//drawString

}//TPlotImage
