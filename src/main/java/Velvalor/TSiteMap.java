/*
 * Shows a set of antenna positions, their baselines and one slice of an image in a single
 * multi-data plot window, with an Actions menu to switch between the views. The constructor builds
 * three plot data sets: the antenna vectors, the baselines (each baseline plus its negated copy),
 * and a slice image. It allocates the slice image through the fillAntennas callback, which
 * supplies that image's axes and coherences. Without a source image the slice is built from the
 * antennas alone; with one, the slice is copied from the source at the chosen range. The menu
 * handlers re-plot through plotAntennas, plotBaselines or plotImage, and post-drawers add antenna
 * labels or a target marker on top.
 */
package Velvalor;

import ZendaLix.TAnyData;
import ZendaLix.TAxis;
import ZendaLix.TBuffer;
import ZendaLix.TComplex;
import ZendaLix.TParameterBlock;
import ZendaLix.TUnit;
import ZendaLix.VBException;
import ZendaLix.vizu.IDrawPlotPanel;
import ZendaLix.vizu.TColor;
import ZendaLix.vizu.TMultiDataWindow;
import ZendaLix.vizu.TPlotPanel;
import ZendaLix.vizu.TWindowContainer;
import ZendaLix.vizu.VBGraphics;

import DorsaVan.TVector;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.Random;

import javax.swing.JMenuItem;
import javax.swing.JRadioButtonMenuItem;

/**
 * <p>The class TSiteMap creates a window showing the antennas, the baselines
 * and an image slice of the target source structure.</p>
 */
public class TSiteMap extends TMultiDataWindow {
	private static final long serialVersionUID = 7247914847974786214L;
	/**
	 * Number of baselines from getBaseLines, not counting element 0; it is also the offset of the
	 * mirrored half of baselines.
	 */
	private int nActualBaseLines;
	/**
	 * Creates a window with a plot of antennas, baselines and a target source
	 * structure created on the basis of the list of antennas.
	 * @param title Title of window.
	 * @param image Source image used to create a TSiteMap.
	 * @param antennaPositions A list of antenna positions.
	 * @param steering Steering direction.
	 * @param refD If it is a TTargetDetector, it is used to request the
	 * direction to the target to use for the window.
	 * @param owner Parent of window.
	 */
	public TSiteMap(String title, TImage image, TBuffer antennaPositions, TUnit steering, Object refD, TWindowContainer owner) {
		super(title, owner, null);
		if(refD != null && refD instanceof TTargetDetector)
			tarDet = (TTargetDetector)refD;
		sourceImage = image;
		if (sourceImage == null) {
			antennas = antennaPositions;
			imgAntennas = new TVectorPlotData(antennas);
			imgAntennas.setName("Antennas");
			sliceImage = new TImage(getProgressBar(), antennas, steering, 13);
			// fillAntennas is already set here because field initializers run before the
			// constructor body; it supplies the axes and coherences for the new image.
			sliceImage.allocateImage(fillAntennas);
			sliceImage.setName("Image");
			// The buffer is grown from n+1 to 2n+1 entries and each baseline k in 1..n is copied
			// to k+n and negated, so every baseline is also plotted mirrored through the origin;
			// with 3 baselines the length goes 4 to 7 and slot 4 holds -slot 1.
			baselines = new TBuffer(sliceImage.getBaseLines());
			nActualBaseLines = baselines.getLength()-1;
			baselines.setLength(2*nActualBaseLines+1);
			for(int i=0;i<nActualBaseLines;i++) {
				baselines.vPointer()[i+nActualBaseLines+1].operatorAssign(baselines.vPointer()[i+1]);
				baselines.vPointer()[i+nActualBaseLines+1].operatorMinusAssign();
			}
		} else {
			antennas = antennaPositions;
			imgAntennas = new TVectorPlotData(antennas);
			imgAntennas.setName("Reference Antennas");
			// The range index must be set before allocateImage, because fillAntennas.getRangeAxis
			// reads it. A range axis of 10 points gives index 3, and one of 3 points gives 3/2 =
			// 1.
			if(sourceImage.getDimension(TImage.iRangeAxis) > 3) iCurrentRange=3;
			else iCurrentRange=sourceImage.getDimension(TImage.iRangeAxis)/2;
			sliceImage = new TImage(getProgressBar(), antennas, steering, sourceImage.getGridSize());
			double[] beamWidth = sourceImage.getBeamWidth();
			sliceImage.setBeamWidth(beamWidth[0],beamWidth[1],TUnit.Unit.RAD);
			sliceImage.setCenterFOV(sourceImage.getCenterFOV());
			sliceImage.allocateImage(fillAntennas);
			sliceImage.setName("Slice Image");
			fillSliceImage();
			baselines = new TBuffer(sliceImage.getBaseLines());
			nActualBaseLines = baselines.getLength()-1;
			baselines.setLength(2*nActualBaseLines+1);
			for(int i=0;i<nActualBaseLines;i++) {
				baselines.vPointer()[i+nActualBaseLines+1].operatorAssign(baselines.vPointer()[i+1]);
				baselines.vPointer()[i+nActualBaseLines+1].operatorMinusAssign();
			}
		}
		imgBaseLines = new TVectorPlotData(baselines);
		imgBaseLines.setName("Baselines");
		// Add instruments of interest
		getPlotPanel().addPostDrawer(imagePostDrawer);
		addData(sliceImage);
		addData(imgBaseLines);
		addData(imgAntennas);
		// Add menu
		jMenu=addJMenu("Actions", null);
		jMenu.setMnemonic(KeyEvent.VK_A);
		showCoherenceOrBaselinesMI=addJMenuItem("Show coherence", jMenu, KeyEvent.VK_S);
		showCoherenceOrBaselinesMI.setMnemonic(KeyEvent.VK_S);
		showCoherenceOrBaselinesMI.addActionListener(showCoherenceListener);
		jMenuItem=addJMenuItem("Select Range",jMenu,KeyEvent.VK_R);
		jMenuItem.setMnemonic(KeyEvent.VK_R);
	}
	private int iCurrentFrequency = -1;
	private int iCurrentRange = -1;
	private TBuffer antennas;
	private TBuffer baselines;
	private TVectorPlotData imgAntennas = null;
	public TVectorPlotData getAntennaPositionData() {
		return imgAntennas;
	}
	private TVectorPlotData imgBaseLines = null;
	private TImage sliceImage = null;
	private TImage sourceImage = null;
	private TTargetDetector tarDet = null;
	public void setOpticsData(Object refDA) {
		if(refDA!= null)
		{
			tarDet=null;
			if (refDA instanceof TTargetDetector)
			{
				tarDet = (TTargetDetector)refDA;
			}
		}
	}
	private TAxis timeAxis;
	private TAxis frequencyAxis;
	private TAxis rangeAxis;
	private TAxis antennasAxis;
	private JMenuItem showCoherenceOrBaselinesMI = null;
	/**
	 * The menu label names the view a click switches to, so a label containing "baselines" means
	 * coherence is currently shown; before the item exists this returns false.
	 */
	private boolean isShowCoherence() {
		return showCoherenceOrBaselinesMI != null
				&& showCoherenceOrBaselinesMI.getText().contains("baselines");
	}
	/**
	 * Action listener for the button show coherence or baselines. ActionPerformed is 
	 * called when a menu option is selected. If show coherence is selected then the plot is 
	 * made up of coherence between antennas.
	 */
	private ActionListener showCoherenceListener = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			if (isShowCoherence())
				showCoherenceOrBaselinesMI.setText("Show coherence");
			else
				showCoherenceOrBaselinesMI.setText("Show baselines");
			plotBaselines();
		}
	};
	/**
	 * Copies the last time interval and the value at iCurrentRange into point 0 of the slice axes.
	 * With iCurrentFrequency negative it copies every frequency plane at that range; otherwise it
	 * copies the one chosen plane into plane 0.
	 */
	private void fillSliceImage() {
		TBuffer imgSlice=null;
		TBuffer imgData=null;
		// Copy time interval
		sliceImage.getAxis(TImage.iTimeAxis).getAxisValueInterval(0).copy(
			sourceImage.getAxis(TImage.iTimeAxis).getAxisValueInterval(-1));
		// Copy range
		sliceImage.getAxis(TImage.iRangeAxis).setAxisValue(0,
			sourceImage.getAxis(TImage.iRangeAxis).getAxisValueDouble(iCurrentRange));
		if(iCurrentFrequency < 0) {
			int nFreq = sourceImage.getDimension(TImage.iFrequencyAxis);
			for(int l=0;l<nFreq;l++) {
				imgSlice=
					((TBuffer)sliceImage.getSlicePointer(new int[]{0,l,0}));
				imgData = ((TBuffer)sourceImage.getSlicePointer(
					new int[]{0,l,iCurrentRange}));
				imgSlice.operatorAssign(imgData);
			}
		}
		else {
			imgSlice = ((TBuffer)sliceImage.getSlicePointer(new int[]{0,0,0}));
			imgData = ((TBuffer)sourceImage.getSlicePointer(
				new int[]{0,iCurrentFrequency,iCurrentRange}));
			imgSlice.operatorAssign(imgData);
		}
	}
	/**
	 * The antenna name labels are drawn by antPostDrawer; the image and baseline views remove it
	 * again.
	 */
	private void plotAntennas() {
		getPlotPanel().addPostDrawer(antPostDrawer);
		imgAntennas.plotVectors(this,String.format("%d antennas",
			imgAntennas.getDimension(-1)));
	}
	IDrawPlotPanel antPostDrawer = new IDrawPlotPanel() {
		public void drawPlotPanel(Graphics graphics, TPlotPanel panel) {
			TAntenna sat=null;
			TVector vec = null;
			int n = 0;
			// Labels are drawn only when the first entry is a TAntenna, and every entry is then
			// cast as one.
			if (antennas.getLength() > 0
					&& antennas.vPointer()[0] instanceof TAntenna) {
				double[][] limit = panel.getDataLimits();
				Rectangle rec = panel.getPlotArea(TPlotPanel.CENTER);
				double P0 = limit[0][0];
				double P1 = limit[1][0];
				int X = 0;
				int Y = 0;
				n = antennas.getLength();
				for (int l = 0; l < n; l++) {
					vec = (TVector) antennas.vPointer()[l];
					sat = (TAntenna) antennas.vPointer()[l];
					// The data-to-pixel mapping takes limit[k][0] as the lower bound and
					// limit[k][2] as the scale. Y is flipped because screen y grows downward, then
					// moved up 8 pixels so the name sits above the point.
					X = (int) Math.round((vec.get(0).doubleValue() - P0)
							* limit[0][2])
							+ rec.x;
					Y = (int) Math.round((vec.get(1).doubleValue() - P1)
							* limit[1][2]);
					Y = rec.height - Y + rec.y;
					Y-=8;
					VBGraphics.drawStringCentered(graphics, sat.getName(), X, Y,
							Color.RED, null);
				}
			}
		}
		public boolean isActive(TAnyData ad) {
			return true;
		}
		public void mouseMoved(Graphics graphics, TPlotPanel panel, TUnit[] u,
				MouseEvent e) {
		}
	};
	IDrawPlotPanel imagePostDrawer = new IDrawPlotPanel() {
		public void drawPlotPanel(Graphics graphics, TPlotPanel panel) {
			// Draws a 7-pixel dot, offset by half its size so it is centred, only while the slice
			// image is shown and a target detector is set.
			if (isActive(sliceImage)) {
				int length = 7;
				int half = length/2;
				int x = 0;
				int y = 0;
				double[][] limit = panel.getDataLimits();
				if(tarDet != null)
				{
					Color currColor = graphics.getColor();
					graphics.setColor(Color.WHITE);
					TUnit trueDetectedTupleV;
						if (tarDet != null && sourceImage != null
								&& (trueDetectedTupleV = tarDet.getTargetVector()) != null) {
							// The target vector is read as two angles. The horizontal distance is
							// range times the sine of the first angle; the second angle sets the
							// bearing, with y negated. For range 1000 and a first angle of pi/6,
							// rh is 500, and a bearing of 0 puts the dot at (500, 0).
							double rR=sourceImage.getAxis(TImage.iRangeAxis).getAxisValueDouble(iCurrentRange);
							double rh = rR*Math.sin(trueDetectedTupleV.getValueVector().get(0).doubleValue());
							x = panel.computeScreenCoordinateX(rh*Math.cos(trueDetectedTupleV.getValueVector().get(1).doubleValue()));
							y = panel.computeScreenCoordinateY(rh*Math.sin(-trueDetectedTupleV.getValueVector().get(1).doubleValue()));
							graphics.setColor(Color.WHITE);
						}
						else { // Mark center
							// Without a target vector or source image, a red dot marks the centre
							// of the data limits.
							x = panel.computeScreenCoordinateX(
								0.5*(limit[0][1]+limit[0][0]));
							y = panel.computeScreenCoordinateY(
								0.5*(limit[1][1]+limit[1][0]));
							graphics.setColor(Color.RED);
						}
						graphics.fillOval(x-half, y-half, length, length);
						graphics.setColor(currColor);
				}
			}
		}
		public boolean isActive(TAnyData ad) {
			return isShowing(ad);
		}
		public void mouseMoved(Graphics graphics, TPlotPanel panel, TUnit[] u,
				MouseEvent e) {
		}
	};
	private void plotBaselines() {
		getPlotPanel().getPostDrawers().remove(antPostDrawer);
		imgBaseLines.plotVectors(this,
			String.format("%d baselines (+%d redundant)",
				sliceImage.getNumberOfBaseLines(),
				sliceImage.getNumberOfRedundantBaseLines()));
		// plot coherence on top
		TPlotPanel plotPanel = getPlotPanel();
		// Element 0 is set to 1.0. Each baseline slot p and its mirror p+n get the magnitude of
		// the visibility at the same index p, computed from the dirty map of slice plane 0, so
		// both halves of the plot show the same coherence.
		if (isShowCoherence()) {
			TBuffer imgData = ((TBuffer)imgBaseLines.getSlicePointer(
				new int[]{-1,-1,-1}));
			imgData.dPointer()[0] = 1.0;
			// the coherences of the shown slice, from its map
			TBuffer vis = sliceImage.computeVisibilityFromDirtyMap(
				(TBuffer)sliceImage.getSlicePointer(new int[]{0,0,0}), null);
			int p;
			for (int i = 0; i < nActualBaseLines; i++) {
				p=i+1;
				imgData.dPointer()[p]=
					imgData.dPointer()[p+nActualBaseLines] =
					vis.cPointer()[p].abs();
			}
			plotPanel.setColorMap(TColor.ColorMap.FreeMat);
			plotPanel.setAxisAndArea(2, true, true);
		}
	}
	/**
	 * When a source image exists, the slice is refilled first so that a new iCurrentRange takes
	 * effect before repainting.
	 */
	private void plotImage() {
		TPlotPanel plotPanel = getPlotPanel();
		plotPanel.getPostDrawers().remove(antPostDrawer);
		setShowing(sliceImage);
		if (sourceImage != null)
			fillSliceImage();
		plotPanel.setColorMap(TColor.ColorMap.TriangleVB);
		plotPanel.setAxisAndArea(2, true, true);
		plotPanel.setLimits(2, 0.0, 0.0);
		// A negative range index only happens without a source image, so the label then shows only
		// the time.
		if(iCurrentRange < 0) {
			plotPanel.setPlotLabel("Image at "
				+sliceImage.getAxis(TImage.iTimeAxis).
				getAxisValueInterval(0).getValueDateTime().toStringShortValue());
		}
		else {
			plotPanel.setPlotLabel("Image at "
				+sliceImage.getAxis(TImage.iRangeAxis).getAxisValueUnit(0).toStringShortValue()
				+", "+sliceImage.getAxis(TImage.iTimeAxis).
				getAxisValueInterval(0).getValueDateTime().toStringShortValue());
		}
		sliceImage.rePaint(true, plotPanel);
	}
	/**
	 * Activates the action that has been selected through one of the menu
	 * options.
	 */
	public void actionPerformed(ActionEvent actionEvent) {
		Object source = actionEvent.getSource();
		String s = actionEvent.getActionCommand();
		// The radio item commands are matched against the data names set in the constructor, so
		// renaming a data set changes which command it answers to.
		if (source instanceof JRadioButtonMenuItem) {
			if (s.equals(imgAntennas.getName())) {
				plotAntennas();
				return;
			}
			if (s.equals(imgBaseLines.getName())) {
				plotBaselines();
				return;
			}
			if (s.equals(sliceImage.getName())) {
				plotImage();
				return;
			}
		}
		if (source instanceof JMenuItem && s.equals("Select Range")) {
			// selectRange returns the new range index, or a negative value to keep the current
			// one; without a source image nothing changes.
			int iR = sourceImage == null ? -1 : sourceImage.selectRange(iCurrentRange);
			if (iR >= 0) {
				iCurrentRange=iR;
				plotImage();
			}
			return;
		}
		// Any other command is handled by the superclass.
		super.actionPerformed(actionEvent);
	}
	/**
	 * Callback used by TImage.allocateImage to build the slice image. Without a source image the
	 * axes come from the antenna plot data; with one, they are axes holding a single point for the
	 * last time interval and the current range.
	 */
	private IFillCoherenceData fillAntennas = new IFillCoherenceData() {
		// The fixed seed makes the random coherences repeat from run to run.
		private Random rnd = new Random(1957);
		public boolean isVerbose() {
			return false;
		}
		public TAxis getTimeAxis() {
			TAxis t = null;
			if(sourceImage == null)
				t = imgAntennas.getAxis(TImage.iTimeAxis);
			else {
				t = new TAxis((TUnit)sourceImage.getAxis(TImage.iTimeAxis));
				t.addPoint(sourceImage.getAxis(TImage.iTimeAxis).getAxisValueInterval(-1));
			}
			return t;
		}
		public TAxis getRangeAxis() {
			TAxis t = null;
			if(sourceImage == null)
				t = imgAntennas.getAxis(TImage.iRangeAxis);
			else {
				t = new TAxis((TUnit)sourceImage.getAxis(TImage.iRangeAxis));
				t.addPoint(sourceImage.getAxis(TImage.iRangeAxis).getAxisValueDouble(iCurrentRange));
			}
			return t;
		}
		public double getPower(TUnit unit0, TUnit unit1) {
			return 0.0;
		}
		public TAxis getFrequencyAxis() {
			TAxis t = null;
			if(sourceImage == null)
				t = imgAntennas.getAxis(TImage.iFrequencyAxis);
			else {
				// A negative frequency index keeps the source's whole frequency axis, matching the
				// plane-by-plane copy in fillSliceImage.
				if(iCurrentFrequency < 0)
					t = sourceImage.getAxis(TImage.iFrequencyAxis);
				else {
					t = new TAxis((TUnit)sourceImage.getAxis(TImage.iFrequencyAxis));
					t.addPoint(sourceImage.getAxis(TImage.iFrequencyAxis).getAxisValueDouble(iCurrentFrequency));
				}
			}
			return t;
		}
		public TParameterBlock getImagingParameterBlock() {
			return null;
		}
		public TAxis getDirectionAxis() {
			VBException.stopHere("\n\tMust not be called.",true);
			return antennasAxis;
		}
		public TComplex getCoherenceBetweenAntennas(TVector vector0, TVector vector1,
				TUnit unit0, TUnit unit1) {
			// Each antenna pair gets a real coherence drawn uniformly from [0, 1), whatever
			// antennas are given.
			return new TComplex(rnd.nextDouble());
		}
	};
	public void update() {
		plotImage();
	}
}
