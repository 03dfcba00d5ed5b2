/*
 * Holds data of any rank as nested ArrayLists whose innermost entries are TBuffer slices, with one
 * TAxis per dimension whose sizes define the shape. computeDimensions copies the axis sizes into
 * the cached dimensions, nPoints and nSlices, and allocate rebuilds the nested container from
 * them, so a change to an axis has to be followed by one of these before slices are read. Slices
 * are addressed by every index but the last through getSliceContainer and getSlicePointer, which
 * many other methods go through. A lazily filled minmax buffer caches the value range over all
 * slices, and reComputeMinMax empties it to force a new scan. The class also appends data while
 * keeping the axes in step, attaches itself to plot panels and windows, and writes and reads a
 * line-oriented text format.
 */
package ZendaLix;

import ZendaLix.System.TSystem;
import ZendaLix.vizu.TDialog;
import ZendaLix.vizu.TMultiDataWindow;
import ZendaLix.vizu.TPlotImage;
import ZendaLix.vizu.TPlotPanel;
import ZendaLix.vizu.TWindow;
import ZendaLix.vizu.TWindowContainer;
import ZendaLix.vizu.VBGraphics;

import MiteNex.ISaveLoadData;
import MiteNex.IVBEventListener;
import MiteNex.VBEvent;
import MiteNex.VBEventListenerList;

import DorsaVan.TVector;

import java.awt.Component;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

import javax.swing.JFrame;
import javax.swing.JTabbedPane;

/** Multi dimensional data with one axis per dimension.<br>
 * Storage ArrayList&lt;ArrayList&lt;...&lt;TBuffer&gt;...&gt;&gt;<br>
 *   e.g. TBuffer array aa[iChannel][iTof][Time]; where Time.getLength() = aa[iChannel][iTof].getLength()
 */
public class TAnyData
                      extends       TUnit
                      implements    ISaveLoadData, IVBEventListener{


	/**
	 * ARRAYLIST keeps scalar values directly in the innermost list and TBUFFER keeps one TBuffer
	 * per slice; the default is TBUFFER, and many methods handle only TBUFFER and pass other modes
	 * to VBException.stopHere.
	 */
	public static enum StorageMode {ARRAYLIST, TBUFFER};

	/** Storage mode of the slices */
	private StorageMode storageMode = StorageMode.TBUFFER;

	/** Event Listener Management */
	protected VBEventListenerList vbEventList = new VBEventListenerList();

    /**
     * One axis per dimension; the number of axes is the rank of the data
     */
    private ArrayList<TAxis> axes = new ArrayList<TAxis>();

    /** data buffer */
    private ArrayList<Object> container = new ArrayList<Object>();

	/**  Data dimensions */
	private int[] dimensions = null;

	/*Internal Use to access data storage*/
	private TBuffer lastIndices = new TBuffer(new TUnit(this.getClass().getSimpleName()+".lastIndices", 0, Unit.NONE), 0);
	/**
	 * Cache reused by getDataValue: one TUnit per axis followed by one for the datum, rebuilt only
	 * when the rank changes; callers receive this same array, so the next call overwrites what
	 * they hold.
	 */
	private TUnit[] lastDataValues = null;

	/** Product of all dimensions but the last */
	private long nSlices;

	/** Total number of points */
	private long nPoints;
	/*Internal Use...*/

	/** Regular data flag */
	private boolean isRegular = true;

    /** Inialise to false == defult for new data.  Set to true if the data is acceptable */
    private boolean isValidData = false;

    /** Set for model simulated data: keep the old data buffer(s) up to the present number
     * of points; and init. the new ones with the seed value
     * = false recommended for all other data sources*/
    private boolean keepOldDataAllocate = false;

	/** For stand alone data with a window, not beeing in a list of data: */
	private TWindowContainer windows = null;

	/** The plot screen. if not null,
	 * plotData and rePaint() requests are sent there */
	private TPlotPanel plotPanel = null;

	/** [0], [1] min and max, [4] smallest value greater zero;<br>
	 *  [2], [3], [5] hold the previous values while merging slices */
	private TBuffer minmax = new TBuffer(new TUnit(this.getClass().getName()+".minmax", 0., Unit.AU), 0);

	/** used if storageMode != ArrayList */
	private TBuffer dBuffer = new TBuffer(new TUnit(this.getClass().getName()+".dBuffer", 0., Unit.AU), 8);

	/** using TBuffer with operator for operations.
	 * Must be initialised when beeing used.
	 * Use allocate() to do so.*/
	private TBuffer aBuffer = null;

	/** User parameters */
	protected TParameterBlock usersParameters = new TParameterBlock();

	/** this block of TUnit describes the origin of this data */
	private TParameterBlock parameterBlock = new TParameterBlock();

	/** No need to save/load yet; set from outside */
	private TPlotImage plotImage = null;


    //	------------------------------------------------------------------------------------------------------------------------
	//	Methods start
	//	------------------------------------------------------------------------------------------------------------------------
	/**  */
	public long getNPoints() {
        // Product of all dimension sizes as of the last computeDimensions; changing an axis
        // without calling computeDimensions or allocate leaves it at the old count.
        return nPoints;
    }
	/**  */
	public boolean isKeepOldDataAllocate() {
		// Read by allocateDimension: when true, TBuffers already at the second-to-last level are
		// reused and resized instead of replaced. appendAData sets it.
		return keepOldDataAllocate;
	}
	/**  */
	public void setKeepOldDataAllocate(boolean keepOldDataAllocate) {
		this.keepOldDataAllocate = keepOldDataAllocate;
	}
	/**  */
	public TPlotPanel getPlotPanel() {
		return plotPanel;
	}
	/**  */
	public TPlotImage getPlotImage() {
		return plotImage;
	}
	/**  */
	public void setPlotImage(TPlotImage plotImage) {
		this.plotImage = plotImage;
	}

	/** a new empty dataset with one generated axis per given size;
	 * the number of sizes is this dataset's rank */
	public TAnyData(TUnit aDatumUnit, int... sizes){
		// The datum unit becomes this object's type and unit, and every slice buffer is later
		// built from this object, so it fixes the type of all slices.
		super(aDatumUnit);
		// A null sizes array adds no axis, so the rank is 0 and allocate puts one TBuffer of
		// length 0 into the container.
		if(sizes != null){
			for(int iD = 0; iD < sizes.length; iD++) {
				// Each generated axis is named by its position, e.g. "Axis-1", with value 1 and
				// unit AU; generate gives it sizes[iD] points, and the dimensions are later read
				// from the axis sizes, not from sizes itself.
				TAxis dimensionAxis = new TAxis(new TUnit("Axis-"+iD, 1., Unit.AU));
				dimensionAxis.generate(sizes[iD]);
				axes.add(dimensionAxis);
			}
		}

		// Builds the nested storage: sizes {3, 100} give a container of three TBuffers of 100
		// points, sizes {2, 5, 100} two lists of five TBuffers of 100.
		allocate();
	}
	public TAnyData(TBuffer aBuffer){
		// The buffer itself serves as the datum unit, and its length becomes the single dimension.
		this(aBuffer, new int[]{aBuffer.getLength()});
		// The slice allocated by the delegated constructor is replaced by a new TBuffer made from
		// aBuffer, so the caller's buffer object is not the one stored.
		container.set(0, new TBuffer(aBuffer));
	}
	public TAnyData(TBuffer aBuffer, TAxis aXAxis){
		// The delegated constructor keeps the axis object itself, so this data and the caller
		// share it.
		this(aBuffer, new TAxis[]{aXAxis});
		// Unlike the single-buffer constructor, the caller's buffer object itself becomes the
		// slice, so writes on either side are seen by both.
		container.set(0, aBuffer);
	}
	/** a new empty dataset with an array of axes.
	 * the size of each axes[i] implies this dataset's rank and dimension */
	public TAnyData(TUnit aDatumUnit, TAxis... axes){
		super(aDatumUnit);
		// The given axis objects are stored as they are; the rank is axes.length and each
		// dimension is the size of its axis.
		for (int i = 0; i < axes.length; i++) {
			this.axes.add(axes[i]);
		}

		allocate();
	}
	/** a new dataset initialised using a deep copy */
	public TAnyData(TAnyData aData){
		// Delegates to the sizes constructor because TAnyData is a TUnit: the new object takes
		// aData's type and unit, gets freshly generated axes of the same sizes, and allocate gives
		// it slices of matching length.
		this(aData, aData.getDimensions());
		if(getRank() == 1){
			// Rank 1 has a single slice, reached with no indices.
			TBuffer defaultBuffer = (TBuffer) aData.getSlicePointer();
			TBuffer it = (TBuffer) getSlicePointer();
			it.copyFrom(defaultBuffer);
		}else if(getRank() == 2){
			// Rank 2: one slice per index of the first dimension.
			for(int i = 0; i < getDimension(0); i++) {
				TBuffer itBuf = (TBuffer) aData.getSlicePointer(new int[]{i});
				((TBuffer) getSlicePointer(new int[]{i})).copyFrom(itBuf);
			}
		}else if(getRank() == 3){
			// Rank 3: every (iX, iY) pair addresses one slice; e.g. dimensions {2, 5, 100} copy 10
			// slices of 100 points.
			for(int iX = 0; iX < getDimension(0); iX++) {
				for(int iY = 0; iY < getDimension(1); iY++) {
					TBuffer itBuf = (TBuffer) aData.getSlicePointer(new int[]{iX, iY});
					((TBuffer) getSlicePointer(new int[]{iX, iY})).copyFrom(itBuf);
				}
			}
		}else
			VBException.stopHere("Unimplemented for rank = "+getRank());
		// Both objects must hold the same number of axes before the axes are replaced one by one.
		if(axes.size() != aData.axes.size()) VBException.stopHere();
		for(int iD = 0; iD < aData.axes.size(); iD++) {
			// The generated axes are replaced by clones of the source axes only after the slices
			// are copied, since copying needs just the sizes.
			axes.set(iD, aData.axes.get(iD).clone());
		}
		for(int iP = 0; iP < aData.getParameterBlock().size(); iP++) {
			// Each parameter is added as a new TUnit built from the source's, so the two parameter
			// blocks hold separate entries.
			getParameterBlock().add(new TUnit(aData.getParameterBlock().get(iP)));
		}
		return;
	}

	public TParameterBlock getUsersParameters() { return usersParameters;	}
	/** */
	public StorageMode getStorageMode() {
		return storageMode;
	}
	/** */
	public void setStorageMode(StorageMode askedStorageMode) {
		// Only the field changes; the container keeps its present layout until allocate runs.
		storageMode = askedStorageMode;
		VBException.stopHere();
	}

	/** */
	public TParameterBlock getParameterBlock() {
		return parameterBlock;
	}

	/** True if minmax is set, ie length >= 6 */
	public boolean hasMinMax() {
		// minmax holds six entries once computed; reComputeMinMax sets its length to 0 to mark it
		// stale, and findMinMax sets it back to 6 on the first slice it examines.
		return minmax != null && minmax.getLength() >= 6;
	}

	public boolean isRegular() { return isRegular;	}

	/** aIndex < 0 == axes.size() + aIndex */
	public TAxis getAxis(int aIndex) {
		// With three axes, -1 gives axes.get(2) and -3 gives axes.get(0); -4 becomes -1 and
		// ArrayList.get throws IndexOutOfBoundsException.
		if(aIndex < 0) aIndex += axes.size();
		return axes.get(aIndex);
	}
	/** axe[i] = a*/
	public void setAxis(int aIndex, TAxis a) {
		// Replacing an axis changes neither the cached dimensions nor the slices;
		// computeDimensions or allocate must follow before the sizes agree.
		axes.set(aIndex, a);
	}

    /**
     * @return the isValidData
     */
    public boolean isValidData() {
        return isValidData;
    }

    /**
     * Set to true if the data is acceptable.
     * @param isValidData the isValidData to set
     */
    public void setValidData(boolean isValidData) {
        this.isValidData = isValidData;
    }

    public double[] getMinMaxPointer() {
        // The range is computed over all slices only while none is cached; the internal array
        // itself is returned, so writing into it changes the cache.
        if(!hasMinMax()) checkMinMax();
        return minmax.dPointer();
    }
    /**
     * Copies the cached range into the caller's array: a null array or one shorter than 2 is
     * replaced by a new array of 6; a shorter target gets only min and max, a target of 6 or more
     * also gets the previous min and max and the smallest positive value.
     */
    public double[] getMinMax(double[] minMax) {

        getMinMaxPointer();

        if(minMax == null || minMax.length < 2) minMax = new double[6];

        // Fallback when the internal array is still unavailable: a buffer shorter than 2 entries
        // triggers a full rescan, anything else is reported through VBException.stopHere.
        if(minmax == null || minmax.dPointer() == null) {
            if(minmax != null && minmax.getLength() < 2) {
                reComputeMinMax();
            }else
                VBException.stopHere("minmax in "+toString()+"\n"+minmax);
        }

        // Copies 2 entries when the target holds fewer than 6, else 6; e.g. a 3-element array
        // receives [0] and [1] only.
        System.arraycopy(minmax.dPointer(), 0, minMax, 0, minMax.length < 6 ? 2 : 6);
        return minMax;
    }

	/** Return the number of elements in the dimension i.e. the size of this dimension */
	public int getDimension(int iDim) {
		// Fast path for the last dimension: it reads the last entry without the rank check, so it
		// needs a rank of at least one.
		if(iDim == -1){
			return dimensions[dimensions.length-1];
		}
		// -1 returns the last size without a rank check. Other negative values count from the end,
		// so for rank 3, -2 gives the middle dimension and -3 the first. Anything outside halts.
		if(iDim >= getRank() || iDim < -getRank()){
			VBException.stopHere(getClass().getName() + ".getDimension():\n"+"\t"+" bad iDim="+iDim+".  Rank="+getRank()+"\n"+" instance: {"+super.toString()+"}", true);
		}
		if(iDim < 0){
			return dimensions[dimensions.length+iDim];
		}
		return dimensions[iDim];
	}

	/**
	 * Set name and the name of the plot window if any
	 */
	@Override
	public void setName(String name) {
		// Keeps the plot panel's name in step with the data name.
		super.setName(name);
		if(plotPanel != null){
			plotPanel.setName(name);
		}
	}
	/**
	 * Allocate if type != aType
	 */
	@Override
	public void setType(DataType aType) {
		// A real type change rebuilds the slices through allocate from this object, which now
		// carries the new type; setTypeKeepData is the variant that converts existing values.
		if(getType() != aType) {
			super.setType(aType);
			allocate();
		}
	}

    /**
     * Do not allocate<br>
     * Try to keep values
     */
    public void setTypeKeepData(DataType aType) {
        if(getType() != aType) {
            super.setType(aType);
            if(getRank() > 1){
                VBException.stopHere();
                int[] indices = new int[getRank()-1];
                long nSlices = 1;
                for (int i = 0; i < indices.length; i++) {
                    indices[i] = 0;
                    nSlices *= getDimension(i);
                }
                for(long iSlice = 0; iSlice < nSlices; iSlice++) {

                }
            }else{
                // Rank 0 or 1 has a single slice, and that buffer converts its own values to the
                // new type, so the data are kept.
                getSliceBuffer(0).setTypeKeepData(aType);
            }
        }
    }
    /**
     * Do not allocate<br>
     * Do not keep values
     */
    public void setTypeOnly(DataType aType) {
        if(getType() != aType) {
            // Only this object's declared type changes; the slices keep their old type until
            // allocate or setTypeKeepData runs, so getType() and the slice types may disagree
            // meanwhile.
            super.setType(aType);
        }
    }

	//	------------------------------------------------------------------------------------------------------------------------
	//	Private methods start
	//	------------------------------------------------------------------------------------------------------------------------

	/** Slow; for one data set only TBuffer */
	private void findMinMax(Object aContainer) {

		int iStart = 0;
		// A null slice leaves the cached range as it is; only TBuffer slices are examined further,
		// and any other object changes nothing.
		if(aContainer == null) return;

		else if(aContainer instanceof TBuffer) {
			TBuffer aBuf = (TBuffer)aContainer;
			switch(aBuf.getType()) {
			case  DOUBLE:
				switch(this.getStorageMode()){
				case TBUFFER:
					// The first slice seen (length below 6) initialises [0], [1] and [4] from its
					// own values and copies them into the previous-value slots [2], [3] and [5].
					if(!hasMinMax()) {
						minmax.setLength(6);
						minmax(aBuf.dPointer(), aBuf.getLength(), minmax.dPointer());

						minmax.dPointer()[2] = minmax.dPointer()[0];
						minmax.dPointer()[3] = minmax.dPointer()[1];
						minmax.dPointer()[5] = minmax.dPointer()[4];
					}else {
						// Later slices first save the running min, max and smallest positive value
						// into [2], [3] and [5], let minmax overwrite [0], [1] and [4] with this
						// slice's values, and then merge both; e.g. a running range of -2..5 and a
						// slice range of 1..9 give -2..9.
						minmax.dPointer()[2] = minmax.dPointer()[0];
						minmax.dPointer()[3] = minmax.dPointer()[1];
						minmax.dPointer()[5] = minmax.dPointer()[4];
						minmax(aBuf.dPointer(), aBuf.getLength(), minmax.dPointer());

						minmax.dPointer()[0] = Math.min(minmax.dPointer()[0], minmax.dPointer()[2]);
						minmax.dPointer()[1] = Math.max(minmax.dPointer()[1], minmax.dPointer()[3]);

						// Smallest positive value: when both are positive the smaller wins;
						// otherwise the larger is kept, so a slot holding 0 or less, meaning no
						// positive value yet, yields to a positive one, e.g. 0 and 0.5 give 0.5.
						if(minmax.dPointer()[4] > 0 && minmax.dPointer()[5] > 0)
							minmax.dPointer()[4] = Math.min(minmax.dPointer()[4], minmax.dPointer()[5]);
						else
							minmax.dPointer()[4] = Math.max(minmax.dPointer()[4], minmax.dPointer()[5]);
					}
					break;
				case ARRAYLIST:
					@SuppressWarnings("unchecked")
					ArrayList<Double> aList = (ArrayList<Double>)aContainer;
					if(!hasMinMax()) {
						minmax.setLength(6);
						minmax.dPointer()[0] = minmax.dPointer()[1] = minmax.dPointer()[4] = aList.get(0);
						iStart = 1;
					}
					for(int iVal = iStart; iVal < aList.size(); iVal++){
						Double aDatum = aList.get(iVal);
						minmax.dPointer()[0] = Math.min(minmax.dPointer()[0], aDatum);
						minmax.dPointer()[1] = Math.max(minmax.dPointer()[1], aDatum);
						if(minmax.dPointer()[0] > 0) minmax.dPointer()[4] = minmax.dPointer()[0];
					}
					break;
				default:
					VBException.stopHere(getClass().getName()+".findMinMax():\n"+"\t"+" unimplemented for getStorageMode '"+getStorageMode()+"'\n"+" instance: {"+toString()+"}", true);
				}
				break;
			case  INT:
				// INT slices follow the same initialise-then-merge steps as DOUBLE, using the
				// int[] helper.
				switch(this.getStorageMode()){
				case TBUFFER:
					if(!hasMinMax()) {
						minmax.setLength(6);
						minmax(aBuf.iPointer(), aBuf.getLength(), minmax.dPointer());

						minmax.dPointer()[2] = minmax.dPointer()[0];
						minmax.dPointer()[3] = minmax.dPointer()[1];
						minmax.dPointer()[5] = minmax.dPointer()[4];
					}else {
						minmax.dPointer()[2] = minmax.dPointer()[0];
						minmax.dPointer()[3] = minmax.dPointer()[1];
						minmax.dPointer()[5] = minmax.dPointer()[4];
						minmax(aBuf.iPointer(), aBuf.getLength(), minmax.dPointer());

						minmax.dPointer()[0] = Math.min(minmax.dPointer()[0], minmax.dPointer()[2]);
						minmax.dPointer()[1] = Math.max(minmax.dPointer()[1], minmax.dPointer()[3]);

						if(minmax.dPointer()[4] > 0 && minmax.dPointer()[5] > 0)
							minmax.dPointer()[4] = Math.min(minmax.dPointer()[4], minmax.dPointer()[5]);
						else
							minmax.dPointer()[4] = Math.max(minmax.dPointer()[4], minmax.dPointer()[5]);
					}
					break;
				default:
					VBException.stopHere(getClass().getName()+".findMinMax():\n"+"\t"+" unimplemented for getStorageMode '"+getStorageMode()+"'\n"+" instance: {"+toString()+"}", true);
				}
				break;
			case  BYTE: {
				// BYTE slices use the byte[] helper with the same initialise-then-merge steps.
				switch(this.getStorageMode()){
				case TBUFFER:
					if(!hasMinMax()) {
						minmax.setLength(6);
						minmax(aBuf.bPointer(), aBuf.getLength(), minmax.dPointer());

						minmax.dPointer()[2] = minmax.dPointer()[0];
						minmax.dPointer()[3] = minmax.dPointer()[1];
						minmax.dPointer()[5] = minmax.dPointer()[4];
					}else {
						minmax.dPointer()[2] = minmax.dPointer()[0];
						minmax.dPointer()[3] = minmax.dPointer()[1];
						minmax.dPointer()[5] = minmax.dPointer()[4];
						minmax(aBuf.bPointer(), aBuf.getLength(), minmax.dPointer());

						minmax.dPointer()[0] = Math.min(minmax.dPointer()[0], minmax.dPointer()[2]);
						minmax.dPointer()[1] = Math.max(minmax.dPointer()[1], minmax.dPointer()[3]);

						if(minmax.dPointer()[4] > 0 && minmax.dPointer()[5] > 0)
							minmax.dPointer()[4] = Math.min(minmax.dPointer()[4], minmax.dPointer()[5]);
						else
							minmax.dPointer()[4] = Math.max(minmax.dPointer()[4], minmax.dPointer()[5]);
					}
					break;
				default:
					VBException.stopHere(getClass().getName()+".findMinMax():\n"+"\t"+" unimplemented for getStorageMode '"+getStorageMode()+"'\n"+" instance: {"+toString()+"}", true);
				}
			}
			/* Byte data continue with the magnitude range below */
			case  COMPLEX:
				switch(this.getStorageMode()){
				case TBUFFER:
					// A complex slice is ranged over its magnitudes from TBuffer.abs; only [0] and
					// [1] are saved into [2] and [3] and merged here, and [5] is not saved in this
					// branch.
					aBuf = TBuffer.abs((TBuffer) aContainer, (TBuffer) null);
					if(!hasMinMax()) {
						minmax.setLength(6);
						TBuffer.minmax(aBuf, minmax.dPointer());
						minmax.dPointer()[2] = minmax.dPointer()[0];
						minmax.dPointer()[3] = minmax.dPointer()[1];
					}else {
						minmax.dPointer()[2] = minmax.dPointer()[0];
						minmax.dPointer()[3] = minmax.dPointer()[1];
						TBuffer.minmax(aBuf, minmax.dPointer());

						minmax.dPointer()[0] = Math.min(minmax.dPointer()[0], minmax.dPointer()[2]);
						minmax.dPointer()[1] = Math.max(minmax.dPointer()[1], minmax.dPointer()[3]);
					}
					break;
				default:
					VBException.stopHere(getClass().getName()+".findMinMax():\n"+"\t"+" unimplemented for getStorageMode '"+getStorageMode()+"'\n"+" instance: {"+toString()+"}", true);
				}
				break;
			case  DATETIME:
				if(!hasMinMax()) {
					minmax.setLength(6);
				}
				// Times are compared through getDouble; the range restarts from this slice's first
				// time on every call, so with several slices it is the range of the last slice
				// examined.
				TDateTime localTime = aBuf.dtPointer()[0];
				minmax.dPointer()[0] = minmax.dPointer()[1] = localTime.getDouble();
				for(int iTime = 1; iTime < aBuf.getLength(); iTime++){
					localTime = aBuf.dtPointer()[iTime];
					minmax.dPointer()[0] = Math.min(minmax.dPointer()[0], localTime.getDouble());
					minmax.dPointer()[1] = Math.max(minmax.dPointer()[1], localTime.getDouble());
				}
				break;
			case  VECTOR:
				if(!hasMinMax()) {
					minmax.setLength(6);
				}
				// The range is seeded from the first component of the first vector, then widened
				// by each vector's own min and max, the first vector included; an empty first
				// vector goes to VBException.stopHere instead.
				TVector localVector = aBuf.vPointer()[0];
				if(localVector.size() > 0) {
					minmax.dPointer()[0] = minmax.dPointer()[1] = localVector.get(0);
					for(int iTime = 0; iTime < aBuf.getLength(); iTime++){
						localVector = aBuf.vPointer()[iTime];
						minmax.dPointer()[0] = Math.min(minmax.dPointer()[0], localVector.min());
						minmax.dPointer()[1] = Math.max(minmax.dPointer()[1], localVector.max());
					}
				}else
					VBException.stopHere();
				break;
			default:
				VBException.stopHere(getClass().getName()+".findMinMax():\n"+"\t"+" unimplemented for type '"+getTypeName()+"'\n"+" instance: {"+super.toString()+"}", true);
			}
		}
	}

	public void computeDimensions() {

		// The array is replaced only when the rank differs, so an array obtained from
		// getDimensions stays the live one across size changes of the same rank.
		if(dimensions == null || dimensions.length != axes.size()) dimensions = new int[axes.size()];

		nSlices = 1;
		nPoints = 1;
		for(int iDim = 0; iDim < dimensions.length; iDim++) {
			dimensions[iDim] = axes.get(iDim).getSize();
			nPoints *= dimensions[iDim];
			// nSlices multiplies every size but the last, counting the TBuffers of the container;
			// e.g. dimensions {2, 5, 100} give nPoints 1000 and nSlices 10, and rank 0 leaves both
			// at 1.
			nSlices *= iDim + 1 < dimensions.length ? dimensions[iDim] : 1;
		}
	}

	/**
	 * Set all = aDatum
	 */
	@SuppressWarnings("unchecked")
	private void updateDimensions(int MScount, TUnit aDatum) {
		// Grows the storage after an axis has been lengthened, filling the new places with aDatum;
		// MScount is passed on to TBuffer.append when the last dimension grew.
		if(axes.size() != getRank()) VBException.stopHere("\n"+"\t"+"Bad rank:"+"\n"+this+"\n"+"\t"+"axes:\nsize() = "+axes.size(), true);
		ArrayList<Object> allocateList = null;
		int nGrow = 0;
		int iDimGrow = -1;
		// The cached dimensions still hold the old sizes here, so comparing them with the axis
		// sizes finds the first dimension that grew; computeDimensions must not run before this
		// scan.
		for(int iDim = 0; iDim < getRank(); iDim++){
			/* Request to shrink ? */
			nGrow = axes.get(iDim).getSize() - getDimension(iDim);
			// An axis smaller than the stored size is reported through VBException.stopHere.
			if(nGrow < 0){
				VBException.stopHere("\n"+"\t"+"Unimplemented for shrinking data", true);
			}
			/* Request to grow ? */
			if(nGrow > 0){
				iDimGrow = iDim;
				break;
			}
		}

		if(iDimGrow >= 0){
			// Only now are the cached dimensions refreshed, so the loops below see the new sizes.
			computeDimensions();
			int[] indices = null;
			// indices addresses every dimension but the last, starting at all zeros; rank 1 keeps
			// it null.
			if( getRank() > 1 ) {
				indices = new int[getRank()-1];
				for (int i = 0; i < indices.length; i++) {
					indices[i] = 0 ;
				}
			}

			/* Easy for the lowest dimension... */
			if(iDimGrow == getRank()-1) {
				// The last dimension grew: every slice gets nGrow new entries, visited like an
				// odometer with the last index fastest.
				for(int i = 0; true; i++) {
					aBuffer = (TBuffer) getSlicePointer(indices);
					aBuffer.append(MScount, aDatum, nGrow);
					/* Scalar manegement */
					if(indices == null) break;
					/* Like numbering */
					for(int iDi = indices.length-1; iDi >= 0; iDi--){
						indices[iDi]++;
						// Index 0 is never reset, so the walk ends once it reaches the first
						// dimension's size; e.g. dimensions {2, 3, N} visit [0,0], [0,1], [0,2],
						// [1,0], [1,1], [1,2] and stop at [2,0].
						if(iDi == 0 || indices[iDi] < getDimension(iDi)) break;
						indices[iDi] = 0;
					}
					if(indices[0] >= getDimension(0)) break;
				}
			/* Maybe a bit messy, also order & timing */
			}else{
				Object anObject = null;
				/* Appending a vector of higher rank? */
				if(iDimGrow > 0) {
					int[] newIndices = new int[iDimGrow];
					for (int i = 0; i < newIndices.length; i++) {
						newIndices[i] = -1;
					}
					anObject = getSlicePointer(newIndices);
					if(anObject != null && anObject instanceof ArrayList<?> ) allocateList = (ArrayList<Object>) anObject;

					ArrayList<Object> aList = null;
					for(int iMS = 0; iMS < nGrow; iMS++) {
						aList = new ArrayList<Object>();
						allocateList.add(aList);
						allocateDimension(iDimGrow, aList, aDatum);
					}
					VBException.stopHere("Needs check/debug yet.", true);

				}else {
					// Growth of the first dimension: nGrow new TBuffers of the last dimension's
					// length go to the top container, each set to aDatum.
					allocateList = container;
					for(int i = 0; i < nGrow; i++) {
						// aBuffer here is the shared scratch field, so after this loop it refers
						// to the last stored slice.
						aBuffer = new TBuffer(this, getDimension(-1));
						allocateList.add(aBuffer);
						aBuffer.operatorAssign(aDatum);
					}
				}
			}
		}
	}

	public void clear() {
		// Each axis is cleared too, and allocate rebuilds the container from the sizes they then
		// report; the number of axes, and so the rank, is kept.
		container.clear();
		for(TAxis axe : axes) axe.clear();
		allocate();
		computeDimensions();
	}

    public void allocate() {
    	// The scratch buffer is made once and reused by many methods; it only has to be non-null
    	// here.
    	if(aBuffer == null) aBuffer = new TBuffer(this, 0);
    	// allocateDimension reads the cached dimensions, so they must be refreshed from the axes
    	// first.
    	computeDimensions();
		allocateDimension(0, container, null);
    }
    /**
     * Fills subContainer for dimension iDim and recurses into deeper dimensions, placing TBuffers
     * at the second-to-last level, or one TBuffer directly for rank 0 or 1; aValue, when given, is
     * assigned to every buffer made at the second-to-last level.
     */
    private void allocateDimension(int iDim, ArrayList<Object> subContainer, TUnit aValue) {
    	Object[] oldContainer = null;
    	// The old entries are saved in an array before the list is cleared, so their buffers can
    	// be reused below when keepOldDataAllocate is set.
    	if(isKeepOldDataAllocate()) oldContainer = subContainer.toArray(new Object[subContainer.size()]);
		TBuffer aBuf = null;
    	subContainer.clear();
		// True only for rank 0 or 1, reached from allocate with iDim 0.
		if( (iDim + 1) >= getRank()){

			/* One dimension management */
			switch(this.getStorageMode()){
			case ARRAYLIST:
				// ARRAYLIST stores one Double 0.0 per point; only DOUBLE data are handled.
				subContainer.ensureCapacity(dimensions[iDim]);
				for(int i = 0; i < dimensions[iDim]; i++) {
					switch(this.getType()) {
					case DOUBLE:
						subContainer.add((double)(0));
						break;
					default:
						VBException.stopHere(getClass().getName()+".allocateDimension():\n"+"\t"+" unimplemented for type '"+getTypeName()+"'\n"+" instance: {"+toString()+"}", true);
					}
				}
				break;
			case TBUFFER:
				/* One dimension management */
				subContainer.ensureCapacity(1);
				// One TBuffer holds the whole dimension; with rank 0 it has length 0.
				subContainer.add(new TBuffer( this, dimensions.length > 0 ? dimensions[iDim] : 0));
				break;
			default:
				VBException.stopHere(getClass().getName()+".allocateDimension(int iDim, ArrayList<Object> subContainer):\n"+"\t"+" unimplemented for storage mode '"+getStorageMode()+"'\n"+" instance: {"+toString()+"}", true);
			}
		}else{
			subContainer.ensureCapacity(dimensions[iDim]);
			/* Deeper than 1D dimension management */
			switch(this.getStorageMode()){
			case ARRAYLIST:
				VBException.stopHere();
				break;
			case TBUFFER:
				/* 2D */
				if((iDim + 2) >= getRank()) for(int i = 0; i < dimensions[iDim]; i++) {
					// With keepOldDataAllocate, the old TBuffer at the same index is kept and only
					// resized; indices beyond the old count get new buffers.
					if(oldContainer != null && oldContainer.length > i && oldContainer[i] instanceof TBuffer) {
						aBuf = (TBuffer) oldContainer[i];
						aBuf.setLength(getDimension(iDim + 1));
					}else
						aBuf = new TBuffer( this, getDimension(iDim+1));
					subContainer.add(aBuf);
					if(aValue != null)
						aBuf.operatorAssign(aValue);
				}
				/* More than 2D */
				else for(int i = 0; i < dimensions[iDim]; i++) {
					// Deeper levels get one new list per index, filled by recursion; e.g.
					// dimensions {2, 5, 100} give two lists of five TBuffers.
					ArrayList<Object> newPan = new ArrayList<Object>();
					subContainer.add( newPan);
					allocateDimension(iDim+1, newPan, aValue);
				}
				break;
			default:
				VBException.stopHere(getClass().getName()+".allocateDimension(int iDim, ArrayList<Object> subContainer):\n"+"\t"+" unimplemented for getStorageMode '"+getStorageMode()+"'\n"+" instance: {"+toString()+"}", true);
			}
		}
		aBuf = null;
		oldContainer = null;
		// A garbage collection is requested at the end of every call, so a rank 3 allocation with
		// a first dimension of 2 requests it three times.
		System.gc();
    }

    /**
     * Feeds every slice to findMinMax in index order; it does not clear minmax first, so
     * reComputeMinMax is what turns it into a fresh scan instead of a merge into the cached range.
     */
    private void checkMinMax() {
		TBuffer  slicePointer = null;
    	int localNSlices = 0;
		Object anObject = null;
		switch(getRank()){
		case 1:
			switch(this.getStorageMode()){
			case ARRAYLIST:
				// In ARRAYLIST mode the whole container is passed, since the values sit directly
				// in it.
				findMinMax(container);
				break;
			case TBUFFER:
				findMinMax(container.get(0));
				break;
			default:
				VBException.stopHere(getClass().getName()+".checkMinMax():\n"+"\t"+" unimplemented for getStorageMode '"+getStorageMode()+"'\n"+" instance: {"+toString()+"}", true);
			}
			break;
		case 2:
			// Rank 2: each index of the first dimension addresses one slice.
			localNSlices = getDimension(0);
			for(int iSlice = 0; iSlice < localNSlices; iSlice++) {
				anObject = getSlicePointer(iSlice);
				findMinMax(anObject);
			}
			break;
		case 3:
			localNSlices = getDimension(0);
			for(int iSlice = 0; iSlice < localNSlices; iSlice++) {
				for(int jSlice = 0; jSlice < getDimension(1); jSlice++) {
					anObject = getSlicePointer(new int[] {iSlice, jSlice});
					findMinMax(anObject);
				}
			}
			break;
		default:
			// Rank 4 and up: an odometer over every index but the last, starting at all zeros.
			int[] indices = new int[ getRank()-1];
			localNSlices = 1;
			for (int iD = 0; iD < indices.length; iD++) {
				indices[iD] = 0;
				localNSlices *= getDimension(iD);
			}
			// A missing first slice skips the scan and leaves minmax as it was.
			slicePointer = (TBuffer) getSlicePointer(indices);
			if(slicePointer != null){
				findMinMax(slicePointer);
				for (int i = 1; i < localNSlices; i++) {
					/* Next slice: increase the last index with carry */
					int jR = indices.length-1;
					indices[jR]++;
					// Carry: an index reaching its size returns to 0 and the one before it
					// advances; e.g. dimensions {2, 2, 3, N} visit 12 slices, [0,0,2] being
					// followed by [0,1,0].
					while(indices[jR] >= getDimension(jR)) {
						indices[jR] = 0;
						jR--;
						indices[jR]++;
					}
					slicePointer = (TBuffer) getSlicePointer(indices);
					findMinMax(slicePointer);
				}
			}
		}
	}


	//	------------------------------------------------------------------------------------------------------------------------
	//	Public methods start
	//	------------------------------------------------------------------------------------------------------------------------

	/** If a slice is a single vector, the Object of this slice can be ArrayList<TBuffer>
	 * param[] = {} for rank = 1
	 *           = {iSlice}  for rank = 3 (slice, time)
	 *           = {iSlice, iTime} for rank = 2
	 *           */
	@SuppressWarnings("unchecked")
	private ArrayList<Object> getSliceContainer(int...indices ) {
		// Returns the list that holds the addressed slice, walking down through every index but
		// the last, so the caller picks the slice with the last index.
		ArrayList<Object> sliceContainer = null;
		/* Take default if null */
		sliceContainer = container;
		// No indices address the top container.
		if(indices == null || indices.length < 1) {
			sliceContainer = container;
		}else {
			/* Complete the index vector meaning -1 = last element */
			for(int i = 0; i < indices.length; i++) {
				// A -1 is written back into the caller's array as the last index of that
				// dimension, so the array passed in is changed; any other negative value goes to
				// VBException.stopHere.
				if(indices[i] < 0) {
					if(indices[i] != -1) VBException.stopHere();
					indices[i] = getDimension(i) - 1;
				}
			}
			/* Walk through the ArrayList<> of each dimension */
			for(int iR = 0;  iR < indices.length - 1; iR++) {
				// An index beyond a list, or a non-list entry on the way, gives null instead of an
				// exception.
				if(sliceContainer.size() <= indices[iR]) {
					String txt = "";
					for(int i = 1; i < indices.length - 1; i++) {
						txt += indices[i]+", ";
					}
					txt += indices[indices.length-1];
					return null;
				}
				// Example: dimensions {2, 5, 100} and indices {1, 3} step into container.get(1)
				// and return that list of five TBuffers.
				Object anObject = sliceContainer.get(indices[iR]);
				if(anObject instanceof ArrayList<?>) {
					sliceContainer = (ArrayList<Object>) anObject;
				}else
					return null;
			}
		}
		return sliceContainer;
	}
	/** */
	public TBuffer getSliceBuffer(int...indices ) {
		// Same lookup as getSlicePointer with the result cast; a slice stored as a list throws
		// ClassCastException.
		return (TBuffer) getSlicePointer(indices);
	}

	/** If a slice is a single vector, the Object of this slice can be ArrayList<TBuffer>
	 * param[] = {} for rank = 1
	 *           = {iSlice}  for rank = 3 (slice, time)
	 *           = {iSlice, iTime} for rank = 2
	 *           */
	public Object getSlicePointer(int...indices ) {
		// Picks the slice out of the list from getSliceContainer by the last index; an empty index
		// list takes the first entry.
		ArrayList<Object> aList = null;
		Object  slicePointer = null;

		try{
			aList = getSliceContainer(indices);

			switch(this.getStorageMode()){
			case ARRAYLIST:
				VBException.stopHere();
				break;
			case TBUFFER:
				// When as many indices as the rank or more are given, the last entry of the list
				// is returned whatever the last index says; e.g. rank 1 with {-1} or with {5} both
				// give the one slice.
				if(indices.length < 0 || indices.length >= getRank()) {
					switch(aList.size()){
					case 0:
						return null;
					default:
						slicePointer =  aList.get(aList.size()-1);
					}
				} else{
					switch(indices.length){
					case 0:
						slicePointer =  aList.get(0);
						break;
					default:
						// e.g. rank 2 with {4} returns container.get(4), rank 3 with {1, 3} the
						// fourth TBuffer of the second list.
						slicePointer =  aList.get(indices[indices.length-1]);
						break;
					}
				}
				break;
			default:
				VBException.stopHere(getClass().getName()+".allocateDimension(int iDim, ArrayList<Object> subContainer):\n"+"\t"+" unimplemented for getStorageMode '"+getStorageMode()+"'\n"+" instance: {"+toString()+"}", true);
			}
		}catch(java.lang.IndexOutOfBoundsException anE) {
			// An index past the end of a list yields null rather than an exception.
			return null;
		}
		return slicePointer;
	}
	/** returns this data vector value and axis values the respective argument if any.
	 * and retVal.getRank() = getRank()+1.<br>
	 * If axisValues is of length getRank() the data value is returned<br><br>
	 * retVal[] = {}  for rank = 1  TUnit is a detection of axis values type
	 *          = {1}  for rank = 2 (time)
	 *          = {1, 1} for rank = 3
	 * @Return the data value and the axes values at axisValues*/
	public TUnit[] getDataValue(TBuffer tempRetVal, double... axisValues) {
		// Records the found index per axis; its length always equals the rank.
		lastIndices.setLength(getRank());
		// Fewer axis values than the rank are allowed: the leading indices then come from
		// tempRetVal.
		if(getRank() < axisValues.length) VBException.stopHere("Bad axisValues.length");
		// The cache gets copies of the axes, interval copies for interval axes, plus a copy of
		// this datum unit, and is rebuilt only when the rank changed.
		if( lastDataValues == null || lastDataValues.length != getRank()+1 ){
			lastDataValues = new TUnit[getRank()+1];
			for(int iD = 0; iD < getRank(); iD++){
				TAxis anX = getAxis(iD);
				if((Object) anX instanceof TInterval){
					lastDataValues[iD] = new TInterval((TInterval) (Object) anX);
				}else
					lastDataValues[iD] = new TUnit(anX);
			}
			lastDataValues[lastDataValues.length-1] = new TUnit(this);
		}
		// Number of leading indices taken from tempRetVal's int values, which it must hold when
		// fewer axis values are given; e.g. rank 2 with one axis value takes the first index from
		// tempRetVal and looks up only the last axis.
		int iA2D = getRank() - axisValues.length;
		if(iA2D > 0) System.arraycopy(tempRetVal.iPointer(), 0, lastIndices.iPointer(), 0, iA2D);

		for(int iV = 0; iV < axisValues.length; iV++){
			int iV2D = iV + iA2D;
			TAxis anX = getAxis(iV2D);
			// Each axis value is turned into an index by the axis itself; a value not found
			// empties tempRetVal and returns null.
			lastIndices.iPointer()[iV2D] = anX.indexOf(axisValues[iV]);
			if(lastIndices.iPointer()[iV2D] < 0){
				tempRetVal.setLength(0);
				return null;
			}else
				/* Set indices of where we are  may cause index out of bounds */
				try {
					// The axis value at that index is stored into the cache; when that fails the
					// axis is read as an interval instead, keeping or creating an integration bin
					// or interval entry of the matching kind.
					lastDataValues[iV2D].setValue(anX.getAxisValueUnit(lastIndices.iPointer()[iV2D]));
				}catch(Exception anE) {
					try{
						TInterval anIntv = anX.getAxisValueInterval(lastIndices.iPointer()[iV2D]);
						if(anIntv instanceof TIntegrationBin){
							TIntegrationBin bin = (TIntegrationBin) anIntv;
							if(lastDataValues[iV2D] instanceof TIntegrationBin)
								((TIntegrationBin)lastDataValues[iV2D]).setValue(bin);
							else  lastDataValues[iV2D] = new TIntegrationBin(bin);
						}else if(lastDataValues[iV2D] instanceof TInterval)
							lastDataValues[iV2D].setValue(anIntv);
						else
							lastDataValues[iV2D] = new TInterval(anIntv);
					}catch(IndexOutOfBoundsException jE) {
						// An interval index out of range also ends the lookup with null.
						return null;
					}catch(Exception e) {
						VBException.stopHere();
					}
				}
		}
		/* Get the data value storage unit */
		tempRetVal.copyFrom(lastIndices);
		// The returned array is the shared cache, so its contents change on the next call.
		TUnit[] retVal = lastDataValues;
		// Rank 0 or 1 reads the datum from the single slice, addressed with an empty index array;
		// this branch also reads BYTE and DATETIME values.
		if(getRank() < 2) {
			int[] someIndices = new int[lastIndices.getLength()-1];
			System.arraycopy(lastIndices.iPointer(), 0, someIndices, 0, lastIndices.getLength()-1);
			switch(getType()){
			case  DOUBLE:
				// Rank 1: element lastIndices[0] of the single slice.
				lastDataValues[lastDataValues.length-1].setValue(((TBuffer) getSlicePointer(someIndices)).dPointer()[lastIndices.iPointer()[lastIndices.getLength()-1]]);
				break;
			case  INT:
				lastDataValues[lastDataValues.length-1].setValue(((TBuffer) getSlicePointer(someIndices)).iPointer()[lastIndices.iPointer()[lastIndices.getLength()-1]]);
				break;
			case  BYTE: {
				lastDataValues[lastDataValues.length-1].setValue(((TBuffer) getSlicePointer(someIndices)).bPointer()[lastIndices.iPointer()[lastIndices.getLength()-1]]);
			} break;
			case  COMPLEX:
				lastDataValues[lastDataValues.length-1].setValue(((TBuffer) getSlicePointer(someIndices)).cPointer()[lastIndices.iPointer()[lastIndices.getLength()-1]]);
				break;
			case  DATETIME:
				lastDataValues[lastDataValues.length-1].setValue(((TBuffer) getSlicePointer(someIndices)).dtPointer()[lastIndices.iPointer()[lastIndices.getLength()-1]]);
				break;
			/* NOTE: IMPLEMENT OTHER TYPES HERE  */
			default:
				VBException.stopHere(getClass().getName()+".getDataValue():\n"+"\t"+" unimplemented for type '"+getTypeName()+"'\n"+" instance: {"+toString()+"}", true);
			}
		}else{
			// Rank 2 and up read DOUBLE, INT and COMPLEX values; VECTOR data return null.
			int[] someIndices = new int[lastIndices.getLength()-1];
			System.arraycopy(lastIndices.iPointer(), 0, someIndices, 0, lastIndices.getLength()-1);
			switch(getType()){
			case  DOUBLE:
				// The slice is addressed by every index but the last, and the last one selects the
				// value; e.g. rank 2 with indices [3, 7] reads element 7 of slice 3.
				lastDataValues[lastDataValues.length-1].setValue(((TBuffer) getSlicePointer(someIndices)).dPointer()[lastIndices.iPointer()[lastIndices.getLength()-1]]);
				break;
			case  INT:
				lastDataValues[lastDataValues.length-1].setValue(((TBuffer) getSlicePointer(someIndices)).iPointer()[lastIndices.iPointer()[lastIndices.getLength()-1]]);
				break;
			case  COMPLEX:
				lastDataValues[lastDataValues.length-1].setValue(((TBuffer) getSlicePointer(someIndices)).cPointer()[lastIndices.iPointer()[lastIndices.getLength()-1]]);
				break;
			case  VECTOR:
				return null;
			/* NOTE: IMPLEMENT OTHER TYPES HERE  */
			default:
				VBException.stopHere(getClass().getName()+".copyFrom():\n"+"\t"+" unimplemented for type '"+getTypeName()+"'\n"+" instance: {"+toString()+"}", true);
			}

		}
		return retVal;
	}

	/** */
	public double[] getSlicePointer(double[] cV, int...indices ) {

		TBuffer  aBuf = null;

		switch(this.getStorageMode()){
		case TBUFFER:
			aBuf = (TBuffer) getSlicePointer(indices);
			// A non-null cV is not used: a dialog warns about it, and answering CANCEL ends the
			// whole JVM through System.exit(0).
			if(cV != null && TDialog.showMessage("Warning: non-null retVal in "+this.getClass().getName()+".getSlicePointer(double[] cV, int...indices)") == TDialog.ANSWER.CANCEL) System.exit(0);
			// The slice's own double array is returned, not a copy, so writes into it change the
			// data.
			cV = aBuf.dPointer();
			break;
		default:
			VBException.stopHere(getClass().getName()+".getSlicePointer(double[] cV, int...indices):\n"+"\t"+" unimplemented for getStorageMode '"+getStorageMode()+"'\n"+" instance: {"+toString()+"}", true);
		}
		return cV;
	}
	public double[] getSliceCopy(double[] cV, int...indices ) {

		// These copy methods leave the shared scratch field aBuffer pointing at the live slice, so
		// later code writing into aBuffer without reassigning it writes into this data.
		aBuffer = (TBuffer) getSlicePointer(indices);

		// The conversion and any reuse of cV are left to TBuffer.toArray.
		cV = aBuffer.toArray(cV);

		return cV;
	}
	public TComplex[] getSliceCopy(TComplex[] cV, int...indices ) {

		aBuffer = (TBuffer) getSlicePointer(indices);

		cV = aBuffer.toArray(cV);

		return cV;
	}

	/** */
	public double[] getSliceCopyReal(double[] cV, int...indices ) {

		aBuffer = (TBuffer) getSlicePointer(indices);

		// cV is passed through TSystem.updateBufferExact with the slice length before being
		// filled.
		cV = TSystem.updateBufferExact(cV, aBuffer.getLength());

		// Real parts, read from the slice's complex array, so the slice must hold COMPLEX values.
		TComplex.real(aBuffer.cPointer(), aBuffer.getLength(), cV);

		return cV;
	}
	/** */
	public double[] getSliceCopyImag(double[] cV, int...indices ) {

		aBuffer = (TBuffer) getSlicePointer(indices);

		cV = TSystem.updateBufferExact(cV, aBuffer.getLength());

		// Imaginary parts, likewise from the complex array.
		TComplex.imag(aBuffer.cPointer(), aBuffer.getLength(), cV);

		return cV;
	}
	/** */
	public double[] getSliceCopyAngle(double[] cV, int...indices ) {

		aBuffer = (TBuffer) getSlicePointer(indices);

		cV = TSystem.updateBufferExact(cV, aBuffer.getLength());

		// Phase angle of each complex value.
		TComplex.angle(aBuffer.cPointer(), aBuffer.getLength(), cV);

		return cV;
	}

	/** Returns corresponding slice phases */
	public TBuffer getSliceCopyPha(TBuffer retVal, int...indices ) {

		TBuffer aBuf = (TBuffer) getSlicePointer(indices);

		// Without a target a new TBuffer is built from the phase buffer; otherwise the target is
		// overwritten with it.
		if(retVal == null)  retVal = new TBuffer(aBuf.operatorPhase());
		else  retVal.copyFrom(aBuf.operatorPhase());

		return retVal;
	}

	/** Returns corresponding slice phases */
	public double[] getSliceCopyPha(double[] cV, int...indices ) {

		aBuffer = (TBuffer) getSlicePointer(indices);

		cV = TSystem.updateBufferExact(cV, aBuffer.getLength());

		// DOUBLE values are given phase 0 and COMPLEX values their angle.
		switch(this.getType()){
		case  DOUBLE:
			for(int iV = 0; iV < aBuffer.getLength(); iV++)  cV[iV] = 0;
			break;
		case  COMPLEX:
			TComplex.angle(aBuffer.cPointer(), aBuffer.getLength(), cV);
			break;
		default:
			VBException.stopHere(getClass().getName()+".getSliceCopyAbs():\n"+"\t"+" unimplemented for type '"+getTypeName()+"'\n"+" instance: {"+toString()+"}", true);
		}

		return cV;
	}

	/** Returns corresponding slice magnitudes */
	public double[] getSliceCopyAbs(double[] cV, int...indices ) {

		aBuffer = getSliceBuffer(indices);

		// A missing slice prints the indices and returns cV as passed, unfilled; the second lookup
		// only stores its result in aBuffer.
		if (aBuffer == null) {
			String aDataVector = getClass().getName()+".getSliceCopyAbs(...): aBuffer == null; indices = [";
			for (int j = 0; j < indices.length; j++) {
				if(j+1 < indices.length)
					aDataVector += indices[j] + ", ";
				else
					aDataVector += indices[j] + "]";
			}
			System.out.println(aDataVector);
			aBuffer = (TBuffer) getSlicePointer(indices);
		}else {

			cV = TSystem.updateBufferExact(cV, aBuffer.getLength());

			// DOUBLE slices are copied straight, INT slices widened element by element, COMPLEX
			// slices replaced by their magnitudes.
			switch(this.getType()){
			case  DOUBLE:
				System.arraycopy(aBuffer.dPointer(), 0, cV, 0, aBuffer.getLength());
				break;
			case  INT:
				int nV = aBuffer.getLength();
				for(int iV = 0; iV < nV; iV++)  cV[iV] = aBuffer.iPointer()[iV];
				break;
			case  COMPLEX:
				TComplex.abs(aBuffer.cPointer(), aBuffer.getLength(), cV);
				break;
			default:
				VBException.stopHere(getClass().getName()+".getSliceCopyAbs():\n"+"\t"+" unimplemented for type '"+getTypeName()+"'\n"+" instance: {"+toString()+"}", true);
			}
		}

		return cV;
	}

	/** Returns corresponding slice magnitudes */
	public double[] getSliceCopyAbs2(double[] cV, int...indices ) {

		aBuffer = (TBuffer) getSlicePointer(indices);

		cV = TSystem.updateBufferExact(cV, aBuffer.getLength());

		// Squared magnitudes of a complex slice.
		TComplex.abs2(aBuffer.cPointer(), aBuffer.getLength(), cV);

		return cV;
	}

	/** */
	public TBuffer getSliceCopy(TBuffer newTie, int...indices) {

		// A missing target is made from a copy of this datum unit with length 0 and then filled by
		// copyFrom.
		if(newTie == null)  newTie = new TBuffer(new TUnit(this), 0);

		TBuffer  aBuf = (TBuffer) getSlicePointer(indices);

		switch(this.getStorageMode()){
		case ARRAYLIST:
			VBException.stopHere();
			break;
		case TBUFFER:
			// Only rank 0 or 1 slices are copied; higher ranks go to VBException.stopHere.
			if(getRank() < 2) {
				newTie.copyFrom(aBuf);
			}else
				VBException.stopHere();
			break;
		default:
			VBException.stopHere(getClass().getName()+".getSlice():\n"+"\t"+" unimplemented for getStorageMode '"+getStorageMode()+"'\n"+" instance: {"+toString()+"}", true);
		}
		return newTie;
	}
	/** */
	public void getSlice(long where, TBuffer newTie) {
		VBException.stopHere();
	}
	/** return this dataset's dimensions */
	public int[] getDimensions(){
		// The cached array itself is returned; it stays the same object while the rank is
		// unchanged and is refreshed by computeDimensions.
		return dimensions;
	}

	/** return this dataset's dimension data size
	 * e.g. rank = 1 {3 Dimensions} -> aList = {3} */
	public int getRank() {
		// The rank is the length of the cached dimensions, not axes.size(); the two differ after
		// an axis is added and before computeDimensions runs. Every constructor calls allocate, so
		// the array exists after construction.
		return dimensions.length;
	}

	/** Details like axes setups etc */
	@Override
	public String toDetails() {
		String txt = this.toString();
		// Rank 1 and 2 append the details of each slice; other ranks give only the summary.
		switch(getRank()) {
		case 1:
			txt += "\n"+((TBuffer) getSlicePointer()).toDetails();
			break;
		case 2:
			for(int iV = 0; iV < getDimension(0); iV++) {
				txt += "\n"+"dim("+iV+") = "+((TBuffer) getSlicePointer(new int[] {iV})).toDetails();
			}
			break;
		default:
		}
		return txt;
	}

	@Override
	public String toString() {
		String txt = "\t"+this.getClass().getName()+":\n"+super.toString();

		// Example: "rank=2; dimensions=[3, 100]"; rank 0 prints "dimensions=[]". loadText parses
		// this line back.
		txt += "\n\trank="+getRank()+"; dimensions=[";
		for(int i = 0; i < dimensions.length-1; i++) {
			txt += String.format("%d, ", dimensions[i]);
		}
		txt += dimensions.length > 0 ? String.format("%d]", dimensions[dimensions.length-1]) : "]";

		return txt;
	}

	/**
	 * @param aWindow  plot on this frame; if not null
	 * @param appendIt passed on as the swap XY axis flag of the plot panel
	 */
	public void setVisibleIn(TMultiDataWindow aWindow, boolean appendIt) {
		/* Only if the data are not yet in */
		if(aWindow != null && aWindow.getParameterBlock().indexOf(this) < 0) {
			// Data already listed in the window's parameter block are not added twice; otherwise
			// the window's own plot panel is passed on and takes the TPlotPanel branch of the
			// Component overload.
			aWindow.addData(this);
			setVisibleIn(aWindow.getPlotPanel(), appendIt);
		}
	}

	public void setVisibleIn(Component container, boolean append) {
		// A plot panel as target simply becomes this data's panel; no frame, tab or listener is
		// set up then.
		if(container instanceof TPlotPanel){
			plotPanel = (TPlotPanel)container;
			plotPanel.setSwapXYaxis(append);
			plotPanel.setData(this);
			return;
		}

		// Otherwise an existing panel is kept, then one held by a TWindow for this data is tried,
		// and only then a new one is made.
		if(plotPanel == null && container instanceof TWindow) plotPanel = ((TWindow)container).getPlotPanelOf(this);
		if(plotPanel == null) plotPanel = new TPlotPanel();
		plotPanel.setData(this);
		// The range is rescanned from all slices before the panel is placed.
		reComputeMinMax();
		plotPanel.setSwapXYaxis(append);
		if(container instanceof JFrame) {
			JFrame  aFrame = (JFrame)container;
			// Removing before adding keeps one registration, since Swing delivers each event once
			// per repeated add; the mouse listeners below follow the same pattern.
			aFrame.removeKeyListener(plotPanel);
			aFrame.addKeyListener(plotPanel);
		}
		JFrame  aFrame = VBGraphics.getFrame(container);
		// The target must lie inside a JFrame; otherwise VBException.stopHere reports the
		// component class.
		if(aFrame == null) VBException.stopHere("Can't add plot panel to a "+container.getClass().getCanonicalName(), true);

		JTabbedPane jTabbedPanel = null;
		// A panel not yet in a tabbed pane gets a tab named after the data, in the target's tabbed
		// pane or in a new one added to the frame's content pane.
		if(VBGraphics.getJTabbedPane(plotPanel) == null) {
			jTabbedPanel = VBGraphics.getJTabbedPane(container);

			if(jTabbedPanel == null) {
				jTabbedPanel = new JTabbedPane();
				jTabbedPanel.setFocusTraversalPolicy(null);
				aFrame.getContentPane().add(jTabbedPanel);
			}
			// The tab is added while holding the tabbed pane's lock.
			synchronized (jTabbedPanel) {
				jTabbedPanel.addTab(this.getName(), plotPanel);
			}
			jTabbedPanel.addMouseListener(plotPanel);
		}
		aFrame.setVisible(true);

		if(aFrame != null) {
			aFrame.removeMouseListener(plotPanel);
			aFrame.addMouseListener(plotPanel);
			aFrame.setVisible(true);
			if(aFrame instanceof TWindow){
				// A TWindow's container frame also gets the panel as mouse listener.
				JFrame aContainerFrame = ((TWindow)aFrame).getContainerParent();
				if(aContainerFrame != null) {
					aContainerFrame.removeMouseListener(plotPanel);
					aContainerFrame.addMouseListener(plotPanel);
				}
			}
		}
		TWindowContainer  aContainer = VBGraphics.getWindowContainer(container);
		// The enclosing window container, if any, has checkMenus called after the panel is placed.
		if(aContainer != null)  aContainer.checkMenus();
	}

	public JFrame show(String title) {
		// The frame of the present plot panel is reused; only when there is none and no window
		// container exists yet, a new container and frame are created, titled with title or, when
		// it is null, with the data name.
		JFrame  aFrame = VBGraphics.getFrame(plotPanel);
		if(aFrame == null && windows == null) {
			windows = new TWindowContainer(null);
			aFrame = windows.add(title == null ? getName() : title);
			// Closing that frame disposes it.
			aFrame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		}
		setVisibleIn(aFrame, false);
		return aFrame;
	}

	/** */
	@SuppressWarnings("unchecked")
	public ArrayList<?> getSliceCopy(ArrayList<?> retVal, int...indices ) {

		// This first switch only checks the type; VECTOR and other types go to
		// VBException.stopHere before any lookup.
		switch(this.getType()){
		case  DOUBLE:
			break;
		case  INT:
			break;
		case  BYTE:
			break;
		case  COMPLEX:
			break;
		case  DATETIME:
			break;
		default:
			VBException.stopHere(getClass().getName()+".getSliceCopy():\n"+"\t"+" unimplemented for type '"+getTypeName()+"'\n"+" instance: {"+toString()+"}", true);
		}

		Object  aBufferObj = getSlicePointer(indices);

		switch(this.getStorageMode()){
		case TBUFFER:
			TBuffer  aBuf = null;
			// A slice stored as a list contributes its first entry.
			if(aBufferObj instanceof ArrayList<?>)
				aBuf = ((ArrayList<TBuffer>) aBufferObj).get(0);
			else
				aBuf = (TBuffer) aBufferObj;

			switch(this.getType()){
			case  DOUBLE:
				// The target list is cleared and refilled; INT, BYTE and DATETIME values are
				// converted to Double, DATETIME through getDouble.
				if(retVal == null)  retVal = new ArrayList<Double>();
				((ArrayList<Double>)retVal).ensureCapacity(getDimension(-1));
				((ArrayList<Double>)retVal).clear();
				for(int iVal = 0; iVal < aBuf.getLength(); iVal++) ((ArrayList<Double>)retVal).add(aBuf.dPointer()[iVal]);
				break;
			case  INT:
				if(retVal == null)  retVal = new ArrayList<Double>();
				((ArrayList<Double>)retVal).ensureCapacity(getDimension(-1));
				((ArrayList<Double>)retVal).clear();
				for(int iVal = 0; iVal < aBuf.getLength(); iVal++) ((ArrayList<Double>)retVal).add((double) ((double)aBuf.iPointer()[iVal]));
				break;
			case  BYTE:
				if(retVal == null)  retVal = new ArrayList<Double>();
				((ArrayList<Double>)retVal).ensureCapacity(getDimension(-1));
				((ArrayList<Double>)retVal).clear();
				for(int iVal = 0; iVal < aBuf.getLength(); iVal++) ((ArrayList<Double>)retVal).add((double) aBuf.bPointer()[iVal]);
				break;
			case  COMPLEX:
				if(retVal == null)  retVal = new ArrayList<TComplex>();
				((ArrayList<TComplex>)retVal).ensureCapacity(getDimension(-1));
				((ArrayList<TComplex>)retVal).clear();
				// COMPLEX elements are added as the slice's own TComplex objects, not copies.
				for(int iVal = 0; iVal < aBuf.getLength(); iVal++) ((ArrayList<TComplex>)retVal).add(aBuf.cPointer()[iVal]);
				break;
			case  DATETIME:
				if(retVal == null)  retVal = new ArrayList<Double>();
				((ArrayList<Double>)retVal).ensureCapacity(getDimension(-1));
				((ArrayList<Double>)retVal).clear();
				for(int iVal = 0; iVal < aBuf.getLength(); iVal++) ((ArrayList<Double>)retVal).add(aBuf.dtPointer()[iVal].getDouble());
				break;
			default:
				VBException.stopHere(getClass().getName()+".getSliceCopy():\n"+"\t"+" unimplemented for type '"+getTypeName()+"'\n"+" instance: {"+toString()+"}", true);
			}
			break;
		default:
			VBException.stopHere(getClass().getName()+".getSlice(ArrayList<Double> retVal, int...indices):\n"+"\t"+" unimplemented for getStorageMode '"+getStorageMode()+"'\n"+" instance: {"+toString()+"}", true);
		}
		return retVal;
	}


	/**
	 * Appends size -1 for possibly present axis,
	 * does not check the number of points disagreement with axis size.
	 * In general: use first 'clear()', 'setDimensions(...)', 'appendXXX(...)'
	 * @param aXaxis
	 */
	public void addAxis(TAxis aXaxis){
		// The new axis raises the rank by one and allocate rebuilds the container for the new
		// shape; e.g. rank 1 of 100 points plus an axis of size 3 becomes dimensions {100, 3}, 100
		// TBuffers of 3.
		axes.add(aXaxis);
		allocate();
	}
	/** Fast for multidimensional data...*/
	public void appendValue(TVector aVect, int...indices) {
		// The vector is wrapped in a TUnit with an empty name and unit M and appended by the TUnit
		// overload.
		appendValue(new TUnit("", aVect, Unit.M), indices);
		computeDimensions();
	}

	/** Fast for multidimensional data...*/
	public void appendValue(TUnit aDatum, int...indices) {
		// Only VECTOR data of rank 1 are handled; the datum type must match this type.
		if(getType() != aDatum.getType()) VBException.stopHere();
		switch(getType()){
		case VECTOR: {
			ArrayList<Object> slicePointer = getSliceContainer(indices);
			switch(getRank()){
			case 1:
				TBuffer aBuf = (TBuffer) slicePointer.get(0);
				// A slice holding one empty vector is the fresh placeholder; it is replaced rather
				// than appended to, and the axis is left as it is.
				if(aBuf.getLength() == 1 && aBuf.vPointer()[0].size() == 0) {
					aBuf.vPointer()[0] = new TVector(aDatum.getValueVector());
					computeDimensions();
					return;
				}else {
					// Otherwise the slice grows to one past the cached count and the axis gains a
					// point valued at that new count; e.g. three vectors stored give length 4 and
					// axis value 4.
					aBuf.setLength(getDimension(0)+1);
					aBuf.vPointer()[aBuf.getLength()-1] = new TVector(aDatum.getValueVector());
					getAxis(0).addPoint(getDimension(0)+1);
					computeDimensions();
					return;
				}
			default:
				VBException.stopHere("Unimplemented for Rank="+getRank());
			}
			break;
		}
		default:
			VBException.stopHere(getClass().getName()+".appendValue():\n"+"\t"+" unimplemented for type '"+getTypeName()+"'\n"+" instance: {"+toString()+"}", true);
		}
		computeDimensions();
	}

	/** Fast for one dimensional data like
	   	TAnyData aData;
	   	...
	   	aData.append...(new TBuffer(...))...... */
	public void appendSliceCopy(TBuffer aBuf, int...indices) {
		// For rank 2 the empty index list returns the top container, so the copy becomes a new
		// row.
		ArrayList<Object> someContainer = getSliceContainer(indices);

		// An empty first dimension with one placeholder slot replaces that slot. Otherwise a copy
		// is added, and an empty last axis is generated with the slice length.
		if(getDimension(0) == 0 && someContainer.size() == 1) {
			someContainer.set(0, new TBuffer(aBuf));
		}else {
			someContainer.add(new TBuffer(aBuf));
			if(getAxis(-1).getSize() == 0) getAxis(-1).generate(aBuf.getLength());
		}
		// Each call adds one point of value 0 to the first axis, so its size counts the appended
		// slices.
		getAxis(0).addPoint(0.);

		computeDimensions();
		return;
	}

	/** Fast for one/two (anyData/dataAxis) dimensional data like aData[.][dataAxis] in which
	 * each row has to be appended in the order of the dataAxis axis. Grant: X-axis is given<br><br>
	 *
	 * Appends size -1 for possibly present axis,
	 * does not check the number of points disagreement with axis size.
	 * In general: use first 'clear()', 'addDimension()', 'appendValues(...)' */
	public void appendValues(TUnit newX, TUnit newValue) {
		// Only TBUFFER storage is handled.
		if(getStorageMode() != StorageMode.TBUFFER) VBException.stopHere();

		ArrayList<Object> someContainer = null;
		TBuffer aBuf = null;
		int iR = getRank()-1;
		switch(getRank()){
		case 1:
			// Rank 1: -1 addresses the single slice, which grows by one; a null newValue leaves
			// the new last entry as setLength left it.
			aBuf = (TBuffer) getSlicePointer(-1);
			if(aBuf == null) VBException.stopHere();
			iR = aBuf.getLength();
			aBuf.setLength(iR+1);
			if(newValue != null) {
				// Type and unit of newValue must be those of the slice.
				if(newValue.getType() != aBuf.getType() || newValue.getUnit() != aBuf.getUnit())
					VBException.stopHere();
				switch(aBuf.getType()) {
				case DOUBLE:
					aBuf.dPointer()[iR] = newValue.getValueDouble();
					break;
				case COMPLEX: {
					aBuf.cPointer()[iR].operatorAssign(newValue.getValueComplex());
				} break;
				case FLOAT:
					aBuf.fPointer()[iR] = newValue.getValueFloat();
					break;
				default:
					VBException.stopHere(getClass().getName()+".appendValues():\n"+"\t"+" unimplemented for type '"+getTypeName()+"'\n"+" instance: {"+toString()+"}", true);
				}
			}
			break;
		case 3: {
			// Rank 3: a new plane is added holding one TBuffer of the last dimension's length per
			// index of the second dimension; newValue must be null here.
			someContainer = new ArrayList<Object>();
			container.add(someContainer);

			if(newValue != null)
				VBException.stopHere();
			for(int i = 0; i < getDimension(1); i++)  someContainer.add(new TBuffer(this, getDimension(2)));

		} break;
		default:
			VBException.stopHere("Unimplemented for rank = "+getRank());
		}
			// newX must be a TInterval and becomes the new point of the first axis.
			if(newX instanceof TInterval)
				((TAxis)getAxis( 0)).addPoint((TInterval) newX);
			else
				VBException.stopHere();

		someContainer = null;
		aBuf = null;

		// Refreshes the dimensions from the axes after both storage and axis have grown.
		computeDimensions();
		return;
	}


	/** Fast for two dimensional data like aData[.][dataAxis] in which
	 * each row has to be appended in the order of the dataAxis axis. Grant: X-axis is given<br><br>
	 *
	 * Appends size -1 for possibly present axis,
	 * does not check the number of points disagreement with axis size.
	 * In general: use first 'clear()', 'addDimension()', 'appendValues(...)' */
	public synchronized void appendValues(TBuffer aBuf, TUnit aValue,  TAxis aDataAxis) {
		synchronized (aBuffer) {
			if(getType() != aBuf.getType())
				VBException.stopHere(getClass().getName()+".appendValues(TBuffer aBuffer, TUnit intBin, TAxis dataAxis):\n"+"\t"+" bad data request for types '"+getTypeName()+" and "+aBuf.getTypeName()+"'\n"+" instance: {"+toString()+"}", true);
			int i = 0;
			int size = 0;
			switch(getRank()){
				/*====================================================================================================================================*/
				/******  2D, First Index = X Axis*************************************************************************************************/
				/*====================================================================================================================================*/
			case 2:
				// Rank 2: the buffer length must equal the size of the second axis.
				size = axes.get(1).getSize();
				if(aBuf.getLength() != size) VBException.stopHere(getClass().getName()+".appendValues():\n"+"\t"+" bad dimensions"+": "+size+" != "+aBuf.getLength()+"\n"+" instance: {"+toString()+"}", true);
				switch(this.getStorageMode()){
				case TBUFFER:
					ArrayList<Object> someContainer = getSliceContainer();
					if(someContainer == null) {
						VBException.stopHere();
						someContainer = new ArrayList<Object>();
						if(container.size() != 0) VBException.stopHere();
						container.add(someContainer);
					}
					// The caller's buffer object itself becomes the new row, so later writes to it
					// change this data.
					someContainer.add(aBuf);
					break;
				default:
					VBException.stopHere(getClass().getName()+".appendValues(double[] pd, TUnit intBin, TAxis dataAxis):\n"+"\t"+" unimplemented for getStorageMode '"+getStorageMode()+"'\n"+" instance: {"+toString()+"}", true);
				}
				// An interval value is added through the interval overload of addPoint, any other
				// value through the plain one.
				if(aValue instanceof TInterval){
					((TAxis)getAxis( 0)).addPoint((TInterval) aValue);
				}else
					getAxis(0).addPoint( aValue);

				computeDimensions();
				break;
			case 3: {
				i = axes.size()-1;
				size = axes.get(i).getSize();
				if(aBuf.getLength() != size) VBException.stopHere(getClass().getName()+".appendValues():\n"+"\t"+" bad dimensions"+"\n"+" instance: {"+toString()+"}", true);
				switch(this.getStorageMode()){
				case TBUFFER:
					// Rank 3: the new plane holds only this one buffer.
					ArrayList<Object> someContainer = new ArrayList<Object>();
					container.add(someContainer);
					someContainer.add(aBuf);
					break;
				default:
					VBException.stopHere(getClass().getName()+".appendValues(double[] pd, TUnit intBin, TAxis dataAxis):\n"+"\t"+" unimplemented for getStorageMode '"+getStorageMode()+"'\n"+" instance: {"+toString()+"}", true);
				}
				((TAxis)getAxis(0)).addPoint((TInterval) aValue);

				computeDimensions();
			} break;
			/*====================================================================================================================================*/
			/******  Default***************************************************************************************************************/
			/*====================================================================================================================================*/
			default:
				VBException.stopHere(getClass().getName()+".appendValues():\n"+"\t"+" unimplemented for rank="+getRank()+"\n"+" instance: {"+toString()+"}", true);
			}
		}
	}
	/** Fast for two dimensional data like aData[.][dataAxis] in which
	 * each row has to be appended in the order of the dataAxis axis. Grant: X-axis is given<br><br>
	 *
	 * Appends size -1 for possibly present axis,
	 * does not check the number of points disagreement with axis size.
	 * In general: use first 'clear()', 'addDimension()', 'appendValues(...)' */
	@SuppressWarnings("unchecked")
	public synchronized void appendValues(double[] pd, TUnit intBin, TAxis dataAxis) {
		Object  someObject = null;
		// Only DOUBLE data of rank 2 are handled.
		if(getType() != DataType.DOUBLE) VBException.stopHere(getClass().getName()+".appendValues():\n"+"\t"+" bad pointer request for type '"+getTypeName()+"'\n"+" instance: {"+toString()+"}", true);

		switch(getRank()){
		/*====================================================================================================================================*/
		/******  2D, First Index = X Axis**************************************************************************************************/
		/*====================================================================================================================================*/
		case 2:
			int size = axes.get(1).getSize();
			if(pd.length != size) VBException.stopHere(getClass().getName()+".appendValues():\n"+"\t"+" bad dimensions"+"\n"+" instance: {"+toString()+"}", true);
			switch(this.getStorageMode()){
			case ARRAYLIST:
				VBException.stopHere();
				ArrayList<Double> alist = new ArrayList<Double>();
				alist.ensureCapacity(size);
				for(int i=0; i<size; i++) alist.add(pd[i]);
				container.add(alist);
				break;
			case TBUFFER:
				someObject = getSliceContainer();
				// A new TBuffer filled from pd becomes the row, so pd itself is not kept.
				aBuffer = new TBuffer(this, pd.length);
				aBuffer.fromArray(pd);
				((ArrayList<TBuffer>)someObject).add(aBuffer);
				/* Update min max */
				findMinMax( aBuffer);
				// The row was merged into the cached range just before; when no range was cached
				// yet, the cache now covers only this row. The scratch field then gets a new empty
				// buffer so it no longer refers to the stored row.
				aBuffer = new TBuffer(this, 0);
				break;
			default:
				VBException.stopHere(getClass().getName()+".appendValues(double[] pd, TUnit intBin, TAxis dataAxis):\n"+"\t"+" unimplemented for getStorageMode '"+getStorageMode()+"'\n"+" instance: {"+toString()+"}", true);
			}
			((TAxis)getAxis( 0)).addPoint((TInterval) intBin);
			computeDimensions();
			break;
		/*====================================================================================================================================*/
		/******  Default***************************************************************************************************************/
		/*====================================================================================================================================*/
		default:
			VBException.stopHere(getClass().getName()+".appendValues():\n"+"\t"+" unimplemented for rank="+getRank()+"\n"+" instance: {"+toString()+"}", true);
		}
		return;
	}
	/** */
	public void setSliceCopy(TBuffer aBuf, int...indices) {
		// Type and length must match the existing slice.
		if(aBuf.getType() != getType())  VBException.stopHere(getClass().getName()+".setSlice():\n"+"\t"+" bad data type: "+aBuf.getTypeName()+" != "+getTypeName()+"\n"+" instance: {"+toString()+"}", true);
		switch(this.getStorageMode()){
		case TBUFFER:
			TBuffer  aBufSet  = (TBuffer) getSlicePointer(indices);
			if(aBufSet.getLength() != aBuf.getLength()) VBException.stopHere(getClass().getName()+".setSlice():\n"+"\t"+" bad data size: "+aBuf.getLength()+" != "+aBufSet.getLength()+"\n"+" instance: {"+toString()+"}"+
					"\n\tUSE:\n setDimension()", true);
			// Values are copied into the existing slice object, so references to that slice stay
			// valid.
			aBufSet.copyFrom(aBuf);
			break;
		default:
			VBException.stopHere(getClass().getName()+".setSlice():\n"+"\t"+" unimplemented for getStorageMode="+getStorageMode()+"\n"+" instance: {"+toString()+"}", true);
		}
	}

	//	------------------------------------------------------------------------------------------------------------------------
	// 	Set of functions of this class
	//	------------------------------------------------------------------------------------------------------------------------
	
	/** */
	public static enum Function {GAUSS, UNIT, PARABOLIC}

	/** 10*log10(value); 0 for values not above 1e-4 */
	public static double dB(double value) {
		// Example: 100 gives 20, 0.001 gives -30, and 0.0001 or less, negatives included, gives 0.
		return value > 0.0001 ? 10 * Math.log10(value) : 0;
	}
	/** */
	public static double[] dB(double[] values, double[] retVal) {
		// A given retVal must be at least as long as values.
		if(retVal == null) retVal = new double[values.length];
		for(int i = 0; i < values.length; i++) retVal[i] = dB(values[i]);
		return retVal;
	}
	/** */
	public static TBuffer dB(TBuffer aBuf, TBuffer retVal) {
		// A new result is a DOUBLE buffer in dB; the input is read through its double array.
		if(retVal == null) retVal = new TBuffer(DataType.DOUBLE, Unit.dB, aBuf.getLength());
		for(int i = 0; i < aBuf.getLength(); i++) retVal.dPointer()[i] = dB(aBuf.dPointer()[i]);
		return retVal;
	}

	/** Fill aBuf with the shape.<br>
	 * GAUSS, PARABOLIC: param = {amplitude, center, width} per peak; missing values take defaults<br>
	 * UNIT: param = {value} */
	public static void generate(TBuffer aBuf, Function method, double... param) {
		switch(method) {
		case GAUSS: {
			// Three parameters per peak, with the peak count rounded up: {2, 10} is one peak of
			// amplitude 2 at index 10 with the default width, {1, 20, 5, 3} two peaks, the second
			// with amplitude 3 at the default center.
			int nPar = 3;
			int nPeaks = 1;
			if(param.length > 0) {
				nPeaks = param.length / nPar;
				if(param.length % nPar != 0) nPeaks++;
			}
			for(int iPeak = 0; iPeak < nPeaks; iPeak++) {
				double amplitude = 1;
				int iP = iPeak*nPar;
				if(param.length > iP) amplitude = param[iP];
				iP++;
				// Defaults: center at half the length and width 0.3 of the length; e.g. 100 points
				// give center 50 and width 30.
				double center = aBuf.getLength()*0.5;
				if(param.length > iP) center = param[iP];
				iP++;
				double width = 0.3*aBuf.getLength();
				if(param.length > iP) width = param[iP];
				// width2 is width squared over 2, so each value is amplitude times
				// exp(-2(i-center)^2/width^2); with width 30, center 50 and i = 65 this is
				// exp(-225/450) = exp(-0.5), about 0.607 of the amplitude.
				double width2 = width*(0.5*width);
				for(int i = 0; i < aBuf.getLength(); i++) {
					// The first peak overwrites the buffer and later peaks add to it.
					if(iPeak == 0)
						aBuf.dPointer()[i] = amplitude*Math.exp((center - i)*(i - center)/width2);
					else
						aBuf.dPointer()[i] += amplitude*Math.exp((center - i)*(i - center)/width2);
				}
			}
		} break;
		case PARABOLIC: {
			int nPar = 3;
			int nPeaks = 1;
			if(param.length > 0) {
				nPeaks = param.length / nPar;
				if(param.length % nPar != 0) nPeaks++;
			}
			for(int iPeak = 0; iPeak < nPeaks; iPeak++) {
				double amplitude = 1;
				int iP = iPeak*nPar;
				if(param.length > iP) amplitude = param[iP];
				iP++;
				double center = aBuf.getLength()*0.5;
				if(param.length > iP) center = param[iP];
				iP++;
				// Default half-width is 0.5 of the length; values are amplitude times (1 - x^2)
				// inside |i - center| < width and 0 outside, e.g. x = 0.5 gives 0.75 of the
				// amplitude.
				double width = 0.5*aBuf.getLength();
				if(param.length > iP) width = param[iP];
				for(int i = 0; i < aBuf.getLength(); i++) {
					double x = Math.abs((i - center)/width);
					double value;
					if(x < 1)
						value = amplitude*(1 - x*x);
					else
						value = 0;
					if(iPeak == 0)
						aBuf.dPointer()[i] = value;
					else
						aBuf.dPointer()[i] += value;
				}
			}
		} break;
		case UNIT: {
			double value = 1;
			// A single value fills every point, 1 by default.
			if(param.length > 0) value = param[0];
			for(int i = 0; i < aBuf.getLength(); i++) aBuf.dPointer()[i] = value;
		} break;
		default:
			VBException.stopHere("TBuffer.generate():\n"+"\t"+" unimplemented for function '"+method+"'\n"+" instance: {"+aBuf.toString()+"}", true);
		}
	}

	/** */
	public void generate(Function method, double... param) {
		switch(this.getRank()){
		case 1:
			switch(this.getStorageMode()){
			case TBUFFER:
				// Rank 1: the shape fills the single slice.
				generate((TBuffer) getSlicePointer(), method, param);
				break;
			default:
				VBException.stopHere(getClass().getName()+".generate(TAnyData.Function fun):\n"+"\t"+" unimplemented for getStorageMode '"+getStorageMode()+"'\n"+" instance: {"+toString()+"}", true);
			}
			break;
		case 2:
			/* Create a X amplitude shape */
			TBuffer amplitude = new TBuffer(this, getDimension(0));
			// Rank 2: one profile along the first dimension scales each row, and each row is
			// filled with the same shape along its own length, giving a separable product; e.g.
			// default GAUSS on {100, 50} has center 50 and width 30 across rows and center 25 and
			// width 15 within each row.
			generate(amplitude, method, param);
			/* Apply to all slices */
			switch(this.getStorageMode()){
			case ARRAYLIST:
				VBException.stopHere();
				break;
			case TBUFFER:
				for(int i = 0; i < getDimension(0); i++) {
					// aBuffer is left pointing at the last row.
					aBuffer = (TBuffer) getSlicePointer(new int[] {i});
					generate(aBuffer, method, param);
					aBuffer.operatorMultAssign(amplitude.dPointer()[i]);
				}
				break;
			default:
				VBException.stopHere(getClass().getName()+".generate(TAnyData.Function fun):\n"+"\t"+" unimplemented for getStorageMode '"+getStorageMode()+"'\n"+" instance: {"+toString()+"}", true);
			}
			break;
		default:
			VBException.stopHere(getClass().getName()+".generate(TAnyData.Function fun):\n"+"\t"+" unimplemented for getRank '"+getRank()+"'\n"+" instance: {"+toString()+"}", true);
		}
	}	
	
	/**  Redraw */
	public void rePaint(boolean findMinMax) {
		// With findMinMax true the range is rescanned first; any radar image on the panel is
		// cleared before the repaint request.
		if(findMinMax) reComputeMinMax();
		if(getPlotPanel() != null) {
			if(getPlotPanel().getRadarImage() != null) getPlotPanel().setRadarImage(null);
			getPlotPanel().rePaint();
		}
	}
	/**  Redraw */
	public void rePaint(boolean findMinMax, TPlotPanel localPlotPanel) {
		if(findMinMax) reComputeMinMax();
		// A null panel falls back to this data's own panel.
		if(localPlotPanel == null) localPlotPanel = this.plotPanel;
		if(localPlotPanel != null) {
			if(localPlotPanel.getRadarImage() != null) localPlotPanel.setRadarImage(null);
			localPlotPanel.rePaint();
		}
	}
	/**  */
	public void reComputeMinMax() {
		// Length 0 makes hasMinMax false, so the first slice in checkMinMax initialises the range
		// instead of merging with the old values.
		minmax.setLength(0);
		checkMinMax();
	}

	@Override
	@SuppressWarnings("deprecation")
	public void finalize() {
		if(plotPanel != null) {
		}
		try {
			super.finalize();
		} catch (Throwable e) {
			VBException.stopHere("Throwable", new Exception(e), true);
		}
	}
	
	/** Inside the mathematical limits return a displayable vertical range */
	public static void safeMinMax(double[] minmax) {
		// Orders the pair so that min is not above max and widens an empty range: [0, 0] becomes
		// [0, 1], [3, 3] becomes [-3, 3], and [-2, -2] becomes [2, -2], which the recursive call
		// swaps to [-2, 2].
		if(minmax[0] > minmax[1]){
			double s = minmax[0];
			minmax[0] = minmax[1];
			minmax[1] = s;
		}else if(minmax[0] == minmax[1]){
			if(minmax[0] == 0){
				minmax[1] = 1;
			}else{
				minmax[0] = -minmax[1];
				safeMinMax(minmax) ;
			}
		}
	}

	/**  */
	@Override
	public boolean saveText(String fileName, boolean bAppend, boolean checkAvailability) {
		boolean retVal = false;
		// Refreshes the cached dimensions first, since the header and the loops below are written
		// from them.
		computeDimensions();
		File   aFile = new File(fileName);
		// With availability checking, an existing file not opened for appending is left alone when
		// the dialog answer is CANCEL, and the method returns false.
		if(checkAvailability && aFile.exists() && !bAppend) {
			if( TDialog.showMessage("File '"+aFile.getAbsolutePath()+"' exists.\n\tOverwrite?") == TDialog.ANSWER.CANCEL) {
				aFile = null;
			}
		}
		if(aFile != null) {
			FileWriter aWriter = null;
			try {
				aWriter = new FileWriter(aFile, bAppend);
				aWriter.write("Header: begin"+eol);
				aWriter.write("Name: "+getName()+eol);
				// The summary includes the "rank=...; dimensions=[...]" line that loadText reads
				// back for the shape.
				aWriter.write(toString() );
				aWriter.write(eol+"Header: end"+eol);
				String aDataVector;
				/* The parameter block */
				aWriter.write("Parameters: begin"+eol);
				aWriter.write(getParameterBlock().toString()+eol);
				aWriter.write("Parameters: end"+eol);
				/* The axes declaration */
				aWriter.write("Axes: begin"+eol);
				TAxis anAxis = null;
				for (int i=0; i<getRank(); i++) {
					anAxis = getAxis(i);
					// Each axis is written as a short unit line followed by its values joined with
					// ", ".
					aWriter.write("Axis["+i+"]: "+anAxis.toStringShort()+eol);
					aWriter.write(anAxis.toStringLongValue(", ")+eol);
				}
				aWriter.write("Axes: end"+eol);
				/* The axes values */
				aWriter.write("Data: begin"+eol);
				aWriter.write("Data type: "+getType()+eol);
				// Column width 14 and 7 significant digits for every number.
				int  cW = 14;
				int dd = 7;
				String aFormat1 = null;
				String aFormat2 = null;
				// Local block counter, separate from the nSlices field.
				long nSlices = 1;
				switch(getRank()) {
				case 0:
					break;
				case 1:
					TBuffer aBuf = (TBuffer) getSlicePointer();
					TAxis anAxis0 = getAxis(0);
					switch(this.getType()) {
					case  DOUBLE:
						// Rank 1 DOUBLE: two right-aligned columns per line, axis value and data
						// value; COMPLEX writes the real and imaginary parts as two columns.
						aFormat1 = String.format("%%%ds  %%%ds", cW, cW);
						aWriter.write(String.format( aFormat1, "Axis value", "Data value")+eol);
						aFormat2 = String.format("%%%d.%dg  %%%d.%dg", cW, dd, cW, dd);
						for(int iP = 0; iP < getDimension(0); iP++) {
							aDataVector = String.format(aFormat2, anAxis0.getAxisValueDouble(iP), aBuf.dPointer()[iP]);
							aWriter.write(aDataVector);
							aWriter.write(eol);
						}
						break;
					case  COMPLEX:
						aFormat1 = String.format("%%%ds  %%%ds  %%%ds", cW, cW, cW);
						aWriter.write(String.format(aFormat1, "Axis value", "Real", "Imag")+eol);
						aFormat2 = String.format("%%%d.%dg  %%%d.%dg  %%%d.%dg", cW, dd, cW, dd, cW, dd);
						for(int iP = 0; iP < getDimension(0); iP++) {
							aDataVector = String.format(aFormat2, anAxis0.getAxisValueDouble(iP), aBuf.cPointer()[iP].real, aBuf.cPointer()[iP].imag);
							aWriter.write(aDataVector);
							aWriter.write(eol);
						}
						break;
					default:
						VBException.stopHere("Unimplemented for type "+getType(), true);
					}
					break;
				// For ranks 2 to 4 there is one block per combination of all indices but the last
				// two. Each block lists the higher axis values, then the last axis values as a
				// header row, then one row per point of the second to last axis. Example with
				// dimensions {2,5,100}: 2 blocks of 5 rows of 100 values.
				case 2:
				case 3:
				case 4:
					// aList holds the indices of every dimension but the last; its last entry is
					// the row index set while writing, the ones before it count the blocks.
					int[] aList = new int[getRank()-1];
					for(int i = 0; i < getRank()-2; i++){
						nSlices *= getDimension(i);
						aList[i] = 0;
					}
					for(long iSlice = 0; iSlice < nSlices ; iSlice++){
						aWriter.write("Higher axes values: begin"+eol);
						for(int i = 0; i < getRank()-2; i++){
							aWriter.write(getAxis(i).getAxisValueUnit( aList[i]).toString());
							aWriter.write(eol);
						}
						aWriter.write("Higher axes values: end"+eol);
						{
							TAxis anX = getAxis(getRank()-1);
							aWriter.write(String.format("%14s  ", " ")+anX.getName()+" axis values:"+eol);
							// The header line starts with 18 blank characters so its first value
							// ends at column 32, where the first data value ends after the
							// 16-character row label; a complex point takes 32 characters (two
							// 14-wide numbers with their gaps), matching the 30-wide header column
							// plus its two spaces.
							if(getType() == DataType.COMPLEX) {
								aDataVector = String.format("  %14s  %30.7g", " ", anX.getAxisValueDouble(0));
							}else
								aDataVector = String.format("  %14s  %14.7g", " ", anX.getAxisValueDouble(0));

							for(int bP = 1; bP < anX.getSize(); bP++) {
								if(getType() == DataType.COMPLEX) {
									aDataVector += String.format("  %30.7g", anX.getAxisValueDouble(bP));
								}else
									aDataVector += String.format("  %14.7g", anX.getAxisValueDouble(bP));
							}
							aDataVector += eol;
							aWriter.write(aDataVector);
						}

						{
							// Each row begins with the second-to-last axis value, followed by all
							// values of the slice at that row.
							TAxis anYVy = getAxis(getRank()-2);
							aWriter.write(anYVy.getName()+" axis values|"+eol);

							for(int iP = 0; iP < getDimension(getRank()-2); iP++){
								aWriter.write(String.format( "%14.7g  ", anYVy.getAxisValueDouble(iP)));
								// Setting the row index makes aList address one slice; e.g. rank 2
								// with {iP} is row iP.
								aList[getRank()-2] = iP;
								aBuf = (TBuffer) getSlicePointer( aList);
								for(int jP = 0; jP < getDimension(getRank()-1); jP++){
									switch(getType()) {
									case  DOUBLE:
										aDataVector = String.format("  %14.7g", aBuf.dPointer()[jP]);
										aWriter.write(aDataVector);
										break;
									case  COMPLEX:
										aDataVector = String.format("  %14.7g  %14.7g", aBuf.cPointer()[jP].real, aBuf.cPointer()[jP].imag);
										aWriter.write(aDataVector);
										break;
									default:
										VBException.stopHere("Unimplemented for type = "+getType(), true);
									}
								}
								aWriter.write(eol);
							}
						}
						// Advances the block indices like an odometer over all but the last two
						// dimensions; e.g. dimensions {2, 5, 100} step aList[0] from 0 to 1.
						for(int i = aList.length-2; i >= 0; i--){
							aList[i]++;
							if(aList[i] < getDimension(i)) break;
							aList[i] = 0;
						}
					}
					break;
				default:
					VBException.stopHere("Unimplemented yet for rank = "+getRank(), true);
				}
				aWriter.write("Data: end"+eol);
				// Reached only when every write succeeded; an IOException prints its stack trace
				// and leaves false.
				retVal = true;
			} catch (IOException anE) {
				anE.printStackTrace();
				retVal = false;
			}
			if(aWriter != null) {
				try {
					// The writer is closed even after a write error; a failed close also gives
					// false.
					aWriter.close();
				} catch (IOException anE) {
					anE.printStackTrace();
					retVal = false;
				}
			}
		}
		return retVal;
	}

	/** Returns null on success, else Exception text */
	@Override
	public String loadText(String aFileName) {
		// Each step below runs only while retVal is still null, so the first missing or malformed
		// line decides the returned message and later steps are skipped.
		String   retVal     = null;
		String line = null;
		String value  = null;
		String   aHeaderBegin = "Header: begin";
		String   aHeaderEnd   = "Header: end";

		/* Dump format data */
		double  aXvalue= 0;
		double aDataValue=0;
		double  scaleX = 1;
		int iR = 0;
		TBuffer  aBuf = null;
		int[] dims = null;
		BufferedReader instream = null;

		try {
			instream = new BufferedReader( new FileReader(aFileName) );
			if(retVal == null) {
				aHeaderBegin = "Header: begin";
				line =	instream.readLine();
				// The first line must contain "Header: begin".
				if (line == null || !line.contains(aHeaderBegin)) retVal = "Data Header line not found.";
			}

			if(retVal == null) {
				aHeaderBegin = "Name: ";
				line = instream.readLine();
				// The text after "Name: " becomes the data name.
				if (line == null || !line.contains(aHeaderBegin))
				  retVal = "Data Name line not found.";
				else
					setName(line.substring(line.indexOf(aHeaderBegin)+aHeaderBegin.length(), line.length()));
			}

			if(retVal == null) {
				aHeaderBegin = ":";
				line = instream.readLine();
				if (line == null || !line.contains(aHeaderBegin))
				  retVal = "Data Class line not found.";
				else{
					// The text before the first colon must be part of this class's full name, so a
					// file written by this class passes.
					aHeaderBegin = line.substring(0, line.indexOf(aHeaderBegin)).trim();
					/* OK? */
					if( !getClass().getName().contains( aHeaderBegin)) retVal = aHeaderBegin+" is not instanceof "+getClass().getName();
				}
			}

			if(retVal == null) {
				// The unit line is found by the name read above followed by " =", and is parsed
				// into this object's value.
				aHeaderBegin = getName()+" =";
				line = instream.readLine();
				if (line == null || !line.contains(aHeaderBegin))
				  retVal = "Data Unit line not found.";
				else{
					TUnit aUnit = TUnit.parseUnit(line);
					if(aUnit != null)
						setValue(aUnit);
					else
						retVal = "Error reading Unit line '"+line+"'.";
				}
			}

			if(retVal == null) {
				aHeaderBegin = ";";
				line = instream.readLine();
				if (line == null || !line.contains(aHeaderBegin))
				  retVal = "Data Dimensions line not found.";
				else{
					int  iS = line.indexOf(aHeaderBegin);
					TUnit  aUnit = TUnit.parseUnit(line.substring(0, iS));
					// The text before ';' must parse as an INT unit whose name contains "rank" and
					// whose value is positive; ranks above 2 are refused.
					if(aUnit == null || aUnit.getType() != DataType.INT || !aUnit.getName().contains("rank") || aUnit.getValueInt() <= 0)
						retVal = "Error reading Dimensions line '"+line+"': BAD RANK.";
					else{
						iR = aUnit.getValueInt();
						if(iR > 2)
							retVal = "Unimplemented for rank > 2  (newRank = "+iR+")";
						else{
							// The sizes between '[' and ']' are split at commas and each must be a
							// positive INT; e.g. "dimensions=[3, 100]" gives dims {3, 100}. Axes
							// are then added until the rank is reached, each addAxis rebuilding
							// the container.
							String[] sizes = line.substring(line.indexOf("[")+1, line.indexOf("]")).split(",");
							dims = new int[iR];
							for(int iD = 0; iD < iR && retVal == null; iD++) {
								aUnit = TUnit.parseUnit(sizes[iD].trim());
								if(aUnit == null || aUnit.getType() != DataType.INT || aUnit.getValueInt() <= 0)
									retVal = "Error reading Dimensions line '"+line+"': BAD DIMENSIONS.";
								else
									dims[iD] = aUnit.getValueInt();
							}
							while(getRank() < iR) addAxis(new TAxis(new TUnit("Axis-"+getRank(), 1., Unit.AU)));
						}
					}
				}
			}

			if(retVal == null) {
				aHeaderBegin = aHeaderEnd;
				line =	instream.readLine();
				if (line == null || !line.contains(aHeaderBegin)) retVal = "Data Header End ('" + aHeaderBegin + "') line not found.";
			}

			if(retVal == null) {
				aHeaderBegin = "Parameters: begin";
				line =	instream.readLine();
				if (line == null || !line.contains(aHeaderBegin)) retVal = "Parameters Begin ('" + aHeaderBegin + "') line not found.";
			}

			if(retVal==null) {
				aHeaderBegin = "TParameterBlock:";
				line =	instream.readLine();
				// Only the block's header line is checked here.
				if (line == null || !line.contains(aHeaderBegin))
				  retVal = "Parameter Block Size ('" + aHeaderBegin + "') line not found.";
			}
			//	Parameters are not parsed (zero parameters only)

			if(retVal==null) {
				aHeaderBegin = "Parameters: end";
				line =	instream.readLine();
				if (line == null || !line.contains(aHeaderBegin))
				  retVal = "Parameter Block End ('" + aHeaderBegin + "') line not found.  Possibly: unimplemented for 'TParameterBlock: NON-ZERO parameters.'";
			}

			if(retVal == null) {
				aHeaderBegin = "Axes: begin";
				line =	instream.readLine();
				if (line == null || !line.contains(aHeaderBegin))
				  retVal = "Axes Begin ('" + aHeaderBegin + "') line not found.";
			}

			if(retVal == null) {
				aHeaderBegin = "Axis[0]:";
				line =	instream.readLine();
				if (line == null || !line.contains(aHeaderBegin))
				  retVal = "Axis[0] ('" + aHeaderBegin + "') line not found.";
				  else{
					// Axis[0]'s unit is parsed from the text after its label and set on the first
					// axis.
					TUnit aUnit = TUnit.parseUnit( line.substring(line.indexOf(aHeaderBegin)+aHeaderBegin.length()));
					if(aUnit != null)
						getAxis(0).setValue(aUnit);
					else
						retVal = "Error reading Axis[0] Unit from aLine = '"+line+"'.";
				  }
			}

			// Only the axis unit lines are parsed (Axis[1] for rank 2). The axis values that follow
			// are skipped up to "Axes: end", because the data rows bring their own axis values.
			aHeaderEnd   = "Axes: end";
			line =	instream.readLine();
			while (line != null && !line.contains(aHeaderEnd)) {
				// Axis[1]'s unit is taken from a line starting with its label; the other lines are
				// passed over.
				if(line.startsWith("Axis[1]:")) getAxis(1).setValue(TUnit.parseUnit(line.substring(8)));
				line = instream.readLine();
			}
			if (line == null) retVal = "Axes End ('" + aHeaderEnd + "') line not found.";

			if(retVal == null) {
				aHeaderBegin = "Data: begin";
				line =	instream.readLine();
				if (line == null || !line.contains(aHeaderBegin))
				  retVal = "Data Begin ('" + aHeaderBegin + "') line not found.";
			}

			if(retVal == null) {
				// Only DOUBLE data are read.
				aHeaderBegin = "Data type: DOUBLE";
				line =	instream.readLine();
				if (line == null || !line.contains(aHeaderBegin))
				  retVal = "Data Type ('" + aHeaderBegin + "') line not found.  Possibly unimplemented for other than DOUBLE.";
			}

			if(retVal == null && iR == 2) {
				// The one block of rank 2: the last axis values, then a row per first axis value.
				for(int i = 0; i < 4; i++) line = instream.readLine();
				// After skipping the two higher-axes marker lines and the axis name line, this
				// line holds the last axis values.
				String[] values = line.trim().split(" +");
				// Both axes are regenerated to the file's sizes, then allocate builds dims[0]
				// slices of dims[1] points before any value is stored.
				getAxis(0).generate(0, getAxis(0), dims[0]);
				getAxis(1).generate(0, getAxis(1), dims[1]);
				allocate();
				for(int jP = 0; jP < dims[1]; jP++) getAxis(1).setAxisValue(jP, Double.parseDouble(values[jP]));
				// Skips the line naming the first axis.
				line = instream.readLine();
				for(int iP = 0; iP < dims[0]; iP++) {
					// Each row: the first token is the first axis value, the following dims[1]
					// tokens the slice values.
					values = instream.readLine().trim().split(" +");
					getAxis(0).setAxisValue(iP, Double.parseDouble(values[0]));
					aBuf = (TBuffer) getSlicePointer(new int[] {iP});
					for(int jP = 0; jP < dims[1]; jP++) aBuf.dPointer()[jP] = Double.parseDouble(values[jP + 1]);
				}
			} else if(retVal == null) {
				aHeaderBegin = "Axis value";
				line =	instream.readLine();
				if (line == null || !line.contains(aHeaderBegin))
				  retVal = "Data Begin Header ('" + aHeaderBegin + "') line not found.";
			}
			// For rank 1 the axis is emptied; it is regenerated from the first data line.
			if(retVal == null && iR == 1) getAxis(0).clear();
			int  iP = 0;
			int      iF = -1;

			aHeaderEnd = "Data: end";
			// After a rank 2 block this reads the end marker, so the loop below runs only for rank
			// 1.
			line =	instream.readLine();
			while (retVal == null && line != null && !line.contains(aHeaderEnd)) {
				value = line.trim();
				// The line is split at its first space; the leading spaces left on the second part
				// are accepted because Double.parseDouble ignores surrounding whitespace. A
				// malformed number throws NumberFormatException, which is not caught here.
				iF = value.indexOf(" ");
				aXvalue = Double.parseDouble(value.substring( 0, iF));
				aDataValue = Double.parseDouble(value.substring( iF + 1, value.length()));
				/* First point */
				if(iP == 0) {
					// The first point regenerates the axis with dims[0] points from its x value
					// and allocates the slice; later points only fill values.
					getAxis(0).generate(aXvalue, getAxis(0), dims[0]);
					allocate();
					aBuf = (TBuffer) getSlicePointer(new int[] {0});
				}
				// scaleX stays 1 in this method, so axis values are stored as read.
				getAxis(0).setAxisValue(iP, aXvalue*scaleX);
				aBuf.dPointer()[iP] = aDataValue;
				line =	instream.readLine();
				iP++;
			}
			// Reaching the end of the file before "Data: end" is an error.
			if (retVal == null && line == null) retVal = "Data End ('" + aHeaderEnd + "') line not found.";

			instream.close();
		}catch (FileNotFoundException anE) {
			anE.printStackTrace();
			retVal = anE.getMessage();
		}catch (IOException anE) {
			anE.printStackTrace();
			retVal = anE.getMessage();
		}finally {
			if(instream != null) {
				try {
					instream.close();
				} catch (IOException anE) {
					anE.printStackTrace();
				}
			}
		}
		// Listeners are told only after a successful load.
		if(retVal == null) vbEventList.fireVBEvent(new VBEvent( this, null, 0,
				getClass().getSimpleName()+": "+ "'"+getName()+"' loaded from '"+aFileName+"'", this));
		return retVal;
	}


	/** ====================================================================
	 * STATIC helper: value[0 : nValues-1], NaN and infinite values skipped
	 * minmax[] => [0], [1] min and max, [4] smallest value greater zero
	 */
	public static void minmax( double[] value, int nValues, double[] minmax) {
		if(value == null || value.length == 0)  return;
		// The first value that is neither NaN nor infinite seeds all three results; with none,
		// they are set to 0. [2], [3] and [5] are not touched.
		int n0 = -1;
		for(int i=0; i<value.length; i++) {
			if(Double.isNaN(value[i])) continue;
			if(!Double.isInfinite(value[i])) { n0 = i; break; }
		}
		if(n0 >= 0) {
			minmax[4] = value[n0];
			minmax[1] = minmax[4];
			minmax[0] = minmax[4];
			for(int i=n0+1; i<nValues; i++) {
				if(Double.isNaN(value[i])) continue;
				if(!Double.isInfinite(value[i])) {
					minmax[0] = Math.min(minmax[0], value[i]);
					minmax[1] = Math.max(minmax[1], value[i]);
					// [4] starts from the first finite value even if it is not positive, and the
					// first positive value replaces it; e.g. {-3, 0, 2, 0.5} give min -3, max 2
					// and smallest positive 0.5.
					if(value[i] > 0) {
						if(minmax[4] <= 0)
							minmax[4] = value[i];
						else
							minmax[4] = Math.min(minmax[4], value[i]);
					}
				}
			}
		}else{
			minmax[4] = 0;
			minmax[1] = 0;
			minmax[0] = 0;
		}
		return ;
	}
	/** ====================================================================
	 * STATIC helper: value[0 : nValues-1]
	 * minmax[] => [0], [1] min and max, [4] smallest value greater zero
	 */
	public static void minmax( byte[] value, int nValues, double[] minmax) {
		if(value == null || value.length == 0)  return;
		// Byte values are signed, -128 to 127; the first element seeds the results, as there is no
		// NaN to skip.
		int n0 = 0;
		if(n0 >= 0) {
			minmax[4] = value[n0];
			minmax[1] = minmax[4];
			minmax[0] = minmax[4];
			for(int i=n0+1; i<nValues; i++) {
				minmax[0] = Math.min(minmax[0], value[i]);
				minmax[1] = Math.max(minmax[1], value[i]);
				if(value[i] > 0) {
					if(minmax[4] <= 0)
						minmax[4] = value[i];
					else
						minmax[4] = Math.min(minmax[4], value[i]);
				}
			}
		}else{
			minmax[4] = 0;
			minmax[1] = 0;
			minmax[0] = 0;
		}
		return ;
	}
	/** ====================================================================
	 * STATIC helper: value[0 : nValues-1]
	 * minmax[] => [0], [1] min and max, [4] smallest value greater zero
	 */
	public static void minmax( int[] value, int nValues, double[] minmax) {
		if(value == null || value.length == 0)  return;
		int n0 = 0;
		if(n0 >= 0) {
			// Same steps as the byte helper, with int values.
			minmax[4] = value[n0];
			minmax[1] = minmax[4];
			minmax[0] = minmax[4];
			for(int i=n0+1; i<nValues; i++) {
				minmax[0] = Math.min(minmax[0], value[i]);
				minmax[1] = Math.max(minmax[1], value[i]);
				if(value[i] > 0) {
					if(minmax[4] <= 0)
						minmax[4] = value[i];
					else
						minmax[4] = Math.min(minmax[4], value[i]);
				}
			}
		}else{
			minmax[4] = 0;
			minmax[1] = 0;
			minmax[0] = 0;
		}
		return ;
	}
	/** */
	public void appendValue(boolean overwrite, TUnit external_x, TUnit... aValue) {
		
		// Nothing happens without a value; only aValue[0] is used, and it is written through the
		// double array.
		if(aValue == null || aValue.length < 1)  return;
		
		if(getRank() != 1) VBException.stopHere("Unimplemented for Rank = "+getRank(), true);
		
		if(getType() != aValue[0].getType())
			VBException.stopHere("Unimplemented for different types", true);
		
		int iLast = 0;
		TBuffer localAbuf = getSliceBuffer(-1);
		TAxis localAxis = getAxis(0);
		// Overwrite keeps the length and shifts like a rolling window: data [1, 2, 3] with new
		// value 4 become [2, 3, 4], and each axis value moves down one place with external_x as
		// the new last one.
		if(overwrite){
			iLast = localAxis.getSize()-1;
			
			System.arraycopy(localAbuf.dPointer(), 1, localAbuf.dPointer(), 0, iLast);
			localAbuf.dPointer()[iLast] = aValue[0].getValueDouble();
			
			for(int iP = 0; iP < iLast; iP++) {
				localAxis.getAxisValueUnit(iP).setValue(localAxis.getAxisValueUnit(iP+1));
			}
			localAxis.getAxisValueUnit(iLast).setValue(external_x);
            // The axis range is refreshed after its values were shifted.
            localAxis.computeMinMax(false);
		}else{
			// Otherwise slice and axis each grow by one; computeDimensions is not called, so
			// getDimension(0) and nPoints keep the old count until it is.
			localAbuf.setLength(localAbuf.getLength()+1);
	    	localAbuf.dPointer()[localAbuf.getLength()-1] = aValue[0].getValueDouble();
	
			localAxis.addPoint(external_x);
		}
		
		return;
	}

	/** Adds a data point with its axis value at the given indices; no repaint at the end */
    public void addDataPoint(TUnit value, TUnit axisValue, int ... indices){

        // The value must have this data's type, and indices must not be null.
        if(value.getType() != getType()) VBException.stopHere("\n"+"\t"+"Wrong type:"+"\n"+getType()+" != "+value.getType(), true);
        if(indices == null) VBException.stopHere("\n"+"\t"+"No indices given for"+"\n"+this+"\n"+"\t"+"to add dataPoint"+"\n"+value, true);
        /* Appending a point (value) to a slice */
        if(getRank() == 1 && indices.length == 1){
            /* Single series */
            aBuffer = (TBuffer) this.getSlicePointer( new int[]{0});
            // Rank 1 with one index: the single slice grows to one past the cached count and the
            // value goes last, whatever the index says.
            aBuffer.setLength(getDimension(0)+1);

            switch(value.getType()) {
            case DOUBLE:
                aBuffer.dPointer()[ aBuffer.getLength()-1] = value.getValueDouble();
                break;
            case INT:
                aBuffer.iPointer()[ aBuffer.getLength()-1] = value.getValueInt();
                break;
            case COMPLEX:
                aBuffer.cPointer()[ aBuffer.getLength()-1] = new TComplex( value.getValueComplex());
                break;
            default:
                VBException.stopHere("\n"+"\t"+"Unimplemented for type "+value.getType(), true);
            }

            /* Set dimension to the new number of points */
            ((TAxis)getAxis(0)).addPoint( axisValue);

            /* Reallocate, then copy the extended buffer back */
            TBuffer  tempBuf = aBuffer;
            // allocate sizes the new slice from the axis, which now has one more point, and the
            // extended buffer kept in tempBuf is copied back into it; e.g. 10 points: buffer and
            // axis grow to 11, allocate makes a new slice of 11, and copyFrom restores the values.
            allocate();

            /* Copy the actual data stack to this series */
            aBuffer = (TBuffer) this.getSlicePointer( new int[]{0});
            aBuffer.copyFrom(tempBuf);
        }else{
            // Otherwise rank or rank+1 indices are needed; any other count goes to
            // VBException.stopHere with the indices listed.
            if(indices.length < getRank() || indices.length > getRank()+1) {
                String si = "[";
                for(int i=0; i<indices.length; i++) {
                    si += indices[i];
                    if(i+1 < indices.length)
                        si += ", ";
                    else
                        si += "]";
                }
                VBException.stopHere("\n"+"\t"+"Bad indices "+si+" given for"+"\n"+this+"\n"+"\t"+"to add dataPoint"+"\n"+value, true);
            }

            int  nGrow = 0;
            int iDimGrow = -1;
            // As in updateDimensions, the cached sizes are compared with the axes to find a
            // dimension that grew.
            for(int iDim = 0; iDim < getRank(); iDim++){
                /* Request to grow ? */
                nGrow = getAxis(iDim).getSize() - getDimension(iDim);
                /* Request to shrink ? */
                if(nGrow < 0) VBException.stopHere("Unimplemented for shrinking data", true);
                /* Positive growth ? */
                if(nGrow > 0) {
                    iDimGrow = iDim;
                    break;
                }
            }
            /* Grow the storage if an axis got longer */
            if(iDimGrow >= 0) {
                // New storage is filled with the datum from NaN(), the last index passed on as
                // MScount.
                updateDimensions( indices[indices.length-1], NaN());

            }

            // The slice is addressed by the first rank-1 indices; rank 1 uses the one-element
            // array {indices[0]}.
            int[] n2D = new int[]{indices[0]};
            if(getRank() > 1) {
                n2D = new int[getRank()-1];
                System.arraycopy( indices, 0, n2D, 0, n2D.length);
            }

            aBuffer = (TBuffer) getSlicePointer( n2D);

            // When the axis at position indices.length-1 does not hold axisValue yet, it gains it
            // and the slice grows by one.
            if(getAxis(indices.length-1).indexOf( axisValue, false) < 0) {
                ((TAxis)getAxis(indices.length-1)).addPoint( axisValue);
                aBuffer.setLength(aBuffer.getLength()+1);
                computeDimensions();
            }

            switch(getType()) {
            case DOUBLE:
                // The value is written at the last index; e.g. rank 2 with indices {3, 7} writes
                // element 7 of slice 3.
                aBuffer.dPointer()[indices[indices.length-1]] = value.getValueDouble();
                break;
            case COMPLEX: {
                aBuffer.cPointer()[indices[indices.length-1]].operatorAssign(value.getValueComplex());
            } break;
            default:
                VBException.stopHere("Unimplemented type "+getType(), true);
            }
        }
    }

    /** */
    public void reduceLength(int length) {
        switch(getRank()){
        case 1:
            // Rank 1 only: shortens to length points when at least that many exist; axis,
            // dimensions and range are updated only when the buffer's reduceLength returns true.
            if(getDimension(0) >= length) {
                if(getSliceBuffer(0).reduceLength(length)) {
                    getAxis(0).reduceLength(length);
                    computeDimensions();
                    reComputeMinMax();
                }
            }
            break;
        default:
            VBException.stopHere("\n"+"\t"+"Unimplemented for rank "+getRank(), true);
        }
    }

    /** */
    public void reduceLength(int length, boolean notAvailableYet) {
        // The flag changes the meaning: true keeps length points, false removes length points from
        // the end; e.g. 100 points and length 30 leave 30 or 70.
        if(notAvailableYet) {
            reduceLength(length);
        }else{
            TBuffer buf = getSliceBuffer(0);
            int newLength = buf.getLength() - length;
            buf.setLength(newLength);
            TAxis   axe = (TAxis) getAxis(0);
            axe.setAxisSize(newLength);
            // The axis range is recomputed after the resize.
            axe.computeMinMax(getRank() > 1);
            computeDimensions();
            reComputeMinMax();
        }
    }

    /**
     * React on an event from a thrown VBEvent
     */
    @Override
    public void onVBEvent(VBEvent evt) {
    }

    /**
     * Register as an event listener of any type of family.
     */
    @Override
    public void addVBEVentListener(IVBEventListener aListener) {
        vbEventList.addVBEventListener(aListener);
    }

    /**
     * Remove as an event listener of any type of family.
     */
    @Override
    public void removeVBEVentListener(IVBEventListener aListener) {
        vbEventList.removeVBEventListener(aListener);
    }

    /** rank one only */
    public void appendShift(TBuffer aBuf) {
        // Only non-empty buffers and rank 1 are handled.
        if(aBuf == null || aBuf.getLength() <= 0 || getRank() != 1) {
            VBException.stopHere("\n"+"\t"+"Unimplemented yet.");
            return;
        }

        TBuffer  thisBuf = getSliceBuffer(0);
        // Without a slice, a new TBuffer made from aBuf becomes the slice, this object takes
        // aBuf's value and the axis is regenerated to its length.
        if(thisBuf == null) {
            TBuffer newBuf = new TBuffer(aBuf);
            container.set(0, newBuf);
            setValue(aBuf);
            getAxis(0).generate( newBuf.getLength());
            computeDimensions();
            return;
        }

        // An empty dataset takes aBuf's values into its existing buffer instead of shifting.
        if(getDimension(0) < 1) {
            thisBuf.copyFrom(aBuf);
            container.set(0, thisBuf);
            setValue(aBuf);
            getAxis(0).generate( thisBuf.getLength());
            computeDimensions();
            return;
        }

        // A type mismatch leaves the data unchanged without notice.
        if(thisBuf.getType() != aBuf.getType()) return;
        /* Use the arrays to use System.arraycopy( ...) */
        Object src = null;
        Object dst = null;
        // The raw arrays are taken so System.arraycopy can shift any element type.
        switch(thisBuf.getType()) {
        case DOUBLE:
            src = aBuf.dPointer();
            dst = thisBuf.dPointer();
            break;
        case INT:
            src = aBuf.iPointer();
            dst = thisBuf.iPointer();
            break;
        case COMPLEX:
            src = aBuf.cPointer();
            dst = thisBuf.cPointer();
            break;
        case DATETIME:
            src = aBuf.dtPointer();
            dst = thisBuf.dtPointer();
            break;
        case VECTOR:
            src = aBuf.vPointer();
            dst = thisBuf.vPointer();
            break;
        default:
            VBException.stopHere("\n"+"\t"+"Unimplemented for type "+thisBuf.getType(), true);
        }

        // Example: 10 stored points and 3 new ones give nCopy 3 and nStart 7, so old elements 3 to
        // 9 move to 0 to 6 and the new values fill 7 to 9; a new buffer longer than the slice
        // gives nStart 0 and its first 10 values overwrite all. The length never changes.
        int  nCopy = Math.min(aBuf.getLength(), thisBuf.getLength());
        int  nStart = thisBuf.getLength() - nCopy;

        /* If (nStart > 0) we shift, else we just overwrite */
        if(nStart > 0) {
            /* Shift the kept tail to the front */
            System.arraycopy(dst, thisBuf.getLength()-nStart, dst, 0, nStart);

        }
        /* Copy the new data behind the kept values */
        System.arraycopy(src, 0, dst, nStart, nCopy);

        /* WARNING: we do not copy the axe here */
    }

    /** Append the data contained in aBuffer to the
     * dataAxis with implied axis values. <br>
     * dataAxis values are set so the added curve begins at the former end;
     * Implemented only for single buffer containers so far.
     * @param aBuffer
     */
    public void appendData(TBuffer aBuffer) {
        switch(getRank()) {
        case 1:
            TBuffer  dataBuffer = getSliceBuffer(0);
            TAxis  dataAxis = (TAxis) getAxis(0);
            /* Avoiding the duplication of the buffers with the same values*/
            TBuffer  buf = dataBuffer.equals(aBuffer) ? new TBuffer(aBuffer) : aBuffer;
            dataBuffer.append(buf, 0);
            // For DOUBLE axes the axis unit's own value is added to the last axis value to get the
            // start, e.g. last value 9.0 and unit value 1.0 start at 10.0; other types start at
            // the last value itself, and an empty axis starts from a copy of the axis unit.
            TAxis tempAxisValue = new TAxis((TUnit) dataAxis);
            TUnit lastValue = null;
            if(dataAxis.getSize() > 0)
                lastValue = dataAxis.getAxisValueUnit(dataAxis.getSize()-1);
            else
                lastValue = new TUnit(dataAxis);
            switch(lastValue.getType()) {
            case DOUBLE:
                lastValue.setValue(lastValue.getValueDouble()+tempAxisValue.getValueDouble());
                break;
            default:
                break;
            }
            // A temporary axis of buf.getLength() points is generated from that start and appended
            // to the data axis.
            tempAxisValue.generate( lastValue, tempAxisValue, buf.getLength());

            dataAxis.append( tempAxisValue);
            computeDimensions();
            break;
        default:
            VBException.stopHere("\n"+"\t"+this.getClass().getSimpleName()+".appendData(TAnyData aData):\n"+"Unimplemented for rank "+getRank(), true);
        }
    }

    /**  Append aData and its axis values to this data.<br>
     * Implemented only for single buffer containers so far.
     * @param aData
     */
    public void appendData(TAnyData aData) {
        switch(getRank()) {
        case 1:
            // The other data's single slice and its axis are appended from their start.
            getSliceBuffer(0).append(aData.getSliceBuffer(0), 0);
            getAxis(0).append( aData.getAxis(0));
            computeDimensions();
            break;
        default:
            VBException.stopHere("\n"+"\t"+this.getClass().getSimpleName()+".appendData(TAnyData aData):\n"+"Unimplemented for rank "+getRank(), true);
        }
    }


    /**  Append the range i0, i1 of aData and its axis values to this data.<br>
     * Implemented only for single buffer containers so far.
     * @param aData
     */
    public void appendData(TAnyData aData, int i0, int i1) {
        switch(getRank()) {
        case 1:
			// Only the part from i0 to i1 of the other slice and axis is appended, with the same
			// bounds for both.
			getSliceBuffer(0).append(aData.getSliceBuffer(0), i0, i1);
            getAxis(0).append( aData.getAxis(0), i0, i1);
            computeDimensions();
            break;
        default:
            VBException.stopHere("\n"+"\t"+this.getClass().getSimpleName()+".appendData(TAnyData aData):\n"+"Unimplemented for rank "+getRank(), true);
        }
    }

    /** */
    public void setDimensions(int... aSize) {
    	if(aSize != null){
    		TAxis  dimensionAxis = null;
    		TAxis  newAxis = null;
    		// Existing axes are rebuilt from their own unit and regenerated to the new size from
    		// their old minimum; missing axes are new, named by position with unit NONE.
    		for(int iD = 0; iD < aSize.length; iD++) {

    			if(iD < axes.size()) {
        			dimensionAxis = axes.get(iD);
    				newAxis = new TAxis(new TUnit(dimensionAxis));
    			}else {
    				dimensionAxis = null;
    				newAxis = new TAxis(new TUnit("Axis-"+iD, 1., Unit.NONE));
    			}
    			// With exactly two sizes the axes are named X and Y, existing ones included.
    			if(aSize.length == 2) switch(iD) {
    			case 0: newAxis.setName("X"); break;
    			case 1: newAxis.setName("Y"); break;
    			}
    			if(dimensionAxis == null) {
    				newAxis.generate(aSize[iD]);
    				axes.add(newAxis);
    			}else{
                    newAxis.generate(dimensionAxis.getMinUnit(), dimensionAxis, aSize[iD]);
                    axes.set(iD, (TAxis) newAxis);
    			}
    		}
    		while(axes.size() > aSize.length) axes.remove(axes.size()-1);
    	}
        // Axes beyond aSize.length were dropped above, so setDimensions(4, 6) on rank 3 data
        // leaves rank 2 with four TBuffers of six after allocate; an empty aSize removes every
        // axis.
        allocate();
		return ;
    }	
    
    
	/** Set dimensions from last to first using the present dimension 
	 * array dimensions[]*/
    public void setDimensionsReverse() {
    	int[] newDimensions = new int[getRank()];
    	int iLast = getRank()-1;
    	// Example: dimensions {3, 100} become {100, 3}; only the shape changes and the slices are
    	// reallocated, not transposed.
    	for(int iD = 0; iD <= iLast; iD++) newDimensions[iLast-iD] = getDimension(iD);
 		setDimensions(newDimensions);
    }    

	/** this = abs(this) */
	public void operatorAbsAssign() {
		switch(getType()) {
		case COMPLEX:
			// super.setType changes the declared type without the allocate that this.setType would
			// run, and only the slice at index 0 converts its own values to DOUBLE.
			super.setType(DataType.DOUBLE);
			getSliceBuffer(0).setTypeKeepData(DataType.DOUBLE);
			break;
		default:
			VBException.stopHere(getType());
		}
		reComputeMinMax();
	}

    /**
	 * Set all values to zero
	 */
	public void operatorZero() {
        // Empty data return at once; rank 1 zeroes the single slice, rank 2 every row.
        if(getNPoints() <= 0) return;
		switch(getRank()){
		case 1:
			getSliceBuffer( 0).operatorAssign( 0);
			break;
		case 2:
			for(int iX=0; iX < getDimension(0); iX++)
				getSliceBuffer( iX).operatorAssign( 0);
			break;
		default:
			VBException.stopHere("\n\t"+TSystem.className(this)+".operatorZero():\n"+"\n\tUnimplemented for Rank = "+getRank(), true);
		}
    }
    
	/** */
	public void copyFrom(TAnyData aData){
		// Copies slice 0 and axis 0 only.
		getSliceBuffer(0).copyFrom(aData.getSliceBuffer(0));
		getAxis(0).copy(aData.getAxis(0));
	}
	@Override
	public void setOwner(Object anObject) {
	}
	/**  */
	public void operatorAssign(double newValue) {
		if(getRank() < 2) {
			getSliceBuffer( 0).operatorAssign( newValue);
		}else{
			int[] iR = new int[getRank()-1];
			// Ranks 2 and up are walked recursively, starting at the highest slice index level.
			recurseDimensions( newValue, iR.length-1, iR);
		}
	}
	/**  */
	private void recurseDimensions(double newValue, int iLevel, int[] iR){
		// Below level 0 every slice index is set, so the slice is assigned; otherwise each index
		// of this level is tried in turn. E.g. dimensions {2, 5, N} visit 10 slices, index 0
		// varying fastest.
		if(iLevel < 0 || iLevel >= iR.length) {
			getSliceBuffer( iR).operatorAssign( newValue);
		}else{
			int iSet = getDimension(iLevel);
			for(int i = 0; i < iSet; i++) {
				iR[iLevel] = i;
				recurseDimensions( newValue, iLevel-1, iR);
			}
		}
	}
	
	/** Append args[0] as a new slice behind the last slice */
	@SuppressWarnings("unchecked")
	public void appendAData(TUnit... newNext) {
		// The flag stays set after this call, so later allocate calls on this data also keep
		// existing buffers.
		setKeepOldDataAllocate(true);
		if(newNext == null || newNext.length <= 0)  return;
		TAxis anX = getAxis(0);

		/* Index of the last element in each higher dimension */
		int[] iDim = new int[getRank()-1];
		// iDim holds the last index of every dimension but the last, addressing the last slice.
		for (int i = 0; i < iDim.length; i++) {
			iDim[i] = getDimension(i) - 1;
		}
		if(newNext[0] instanceof TBuffer) {
			TBuffer aBuffer = (TBuffer)newNext[0];

			// The new buffer must be as long as the last dimension.
			if(getDimension(getRank()-1) != aBuffer.getLength())
				VBException.stopHere("\n"+"\t"+"Bad dimension["+(getRank()-1)+"] = "+getDimension(0)+"  !=  "+aBuffer.getLength(), true);

            Object anObject = container;
			ArrayList<Object> someContainer = container;
			int i = 0;
			/* Search last ArrayList to append aBuffer; if exists */
			for(i = 0; i < iDim.length && anObject != null; i++) {
				if(!(anObject instanceof ArrayList<?>)){
					someContainer = null;
					break;
				}
				if(iDim[i] < 0 || iDim[i] >= someContainer.size())
					break;
				anObject = someContainer.get(iDim[i]);
				// The walk stops at the list that holds TBuffers, which receives the new slice;
				// for rank 2 that is the top container.
				if(anObject instanceof TBuffer)
					break;
				else if(anObject instanceof ArrayList<?>)
					someContainer = (ArrayList<Object>) anObject ;
				else
					VBException.stopHere("\n"+"\t"+"Bad container", true);
			}
			if(someContainer == null)
				VBException.stopHere("\n"+"\t"+"Bad dimensions", true);
			// A new TBuffer made from the argument becomes the new slice, the first axis grows by
			// one point, and allocate, keeping the stored buffers, brings the dimensions up to
			// date; e.g. {4, 100} become {5, 100} with the new slice at index 4.
			someContainer.add(new TBuffer(aBuffer));
			anX.generate(anX.getSize()+1);
			allocate();

		}else
			VBException.stopHere("\n"+"\t"+"Unimplemented for args[0] = "+newNext[0].toString(), true);

	}
	
	/** Plot data vs this.getAxis(0) and do not use the interval axis */
	public void show(TPlotPanel aPlotPanel, TBuffer... imaginary) {
		if(imaginary.length > 0 && imaginary[0] != null) {
			// Builds a complex dataset on this data's first axis object, named "{name, imaginary
			// name}", e.g. "{I, Q}", or "{name}" when the imaginary buffer is unnamed.
			TAnyData cData = new TAnyData(new TUnit("{"+getName()+(imaginary[0].getName().length() > 0 ? ", "+imaginary[0].getName() : "") +"}",
					new TComplex(getValueDouble(),imaginary[0].getValueDouble()), getUnit()), new TAxis[] {getAxis(0)});
			TBuffer cBuf = cData.getSliceBuffer();
			TBuffer real = getSliceBuffer();
			TBuffer imag = imaginary[0];
			/* Work on double copies if needed */
			if(!real.getType().equals(DataType.DOUBLE)) {
				// Non-DOUBLE inputs are converted on new TBuffers, so the originals keep their
				// type.
				real = new TBuffer(real);
				real.setTypeKeepData(DataType.DOUBLE);
			}
			if(!imag.getType().equals(DataType.DOUBLE)){
				imag = new TBuffer(imag);
				imag.setTypeKeepData(DataType.DOUBLE);
			}

			// Only the shortest length is combined; remaining points repeat the last combined
			// value, which needs at least one point.
			int  n = Math.min(cBuf.getLength(), Math.min(imag.getLength(),  real.getLength()));
			for(int i = 0; i < n; i++)  cBuf.cPointer()[i].operatorAssign( real.dPointer()[i], imag.dPointer()[i]);
			/* Pad with constant last */
			for(int i = n; i < cBuf.getLength(); i++)  cBuf.cPointer()[i].operatorAssign( cBuf.cPointer()[n-1]);

			cData.reComputeMinMax();

			// Both branches plot in REIM mode with the same limits.
			aPlotPanel.setLimits(1, 0, 0);
			aPlotPanel.setPlotMode(TPlotPanel.PlotMode.REIM);
			aPlotPanel.setData(cData );
		}else{
			this.reComputeMinMax();
			aPlotPanel.setLimits(1, 0, 0);
			aPlotPanel.setPlotMode(TPlotPanel.PlotMode.REIM);
			aPlotPanel.setData(this);
		}
	}
	public void showAC(TPlotPanel aPlotPanel, TBuffer... imaginary) {
		if(imaginary.length > 0 && imaginary[0] != null) {
			TAnyData cData = new TAnyData(new TUnit("{"+getName()+(imaginary[0].getName().length() > 0 ? ", "+imaginary[0].getName() : "") +"}",
					new TComplex(getValueDouble(),imaginary[0].getValueDouble()), getUnit()), new TAxis[] {getAxis(0)});
			TBuffer cBuf = cData.getSliceBuffer();
			TBuffer real = getSliceBuffer();
			TBuffer imag = imaginary[0];
			/* Work on double copies if needed */
			if(!real.getType().equals(DataType.DOUBLE)) {
				real = new TBuffer(real);
				real.setTypeKeepData(DataType.DOUBLE);
			}
			if(!imag.getType().equals(DataType.DOUBLE)){
				imag = new TBuffer(imag);
				imag.setTypeKeepData(DataType.DOUBLE);
			}

			// The imaginary part is shifted so its mean equals the mean of the real part: a real
			// mean of 2.0 and an imaginary mean of 0.5 give an offset of 1.5.
			double  meanImag = imag.sum().real / imag.getLength();
			double offsetImag = real.sum().real / real.getLength()   - meanImag;
			
			// Every point of the complex slice is filled, so both inputs must be at least that
			// long.
			int    nPts = cBuf.getLength();
			for(int i = 0; i < nPts; i++)  
			    cBuf.cPointer()[i].operatorAssign( 
			    		real.dPointer()[i], imag.dPointer()[i] + offsetImag);
			
			cData.reComputeMinMax();

			aPlotPanel.setPlotMode(TPlotPanel.PlotMode.REIM);
			aPlotPanel.setData(cData );
		}else{
			// Without an imaginary buffer this data is plotted as it is, without setting a plot
			// mode.
			aPlotPanel.setData(this);
		}
	}


}
