package ZendaLix;

import ZendaLix.vizu.TColor;
import ZendaLix.vizu.VBGraphics;

import DorsaVan.DorsaVan_2;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Vector;

/**
 * An axis keeps its points in one of three lists: plain doubles, TUnit values or TIntervals.
 * getSize and most getters check them in that order. The add and insert methods stop when a
 * different list already holds points. The axis's own unit value acts as its resolution; for
 * example, indexOf(double) uses it as the width of the last bin.
 */
public class TAxis extends TUnit{
	private ArrayList<Double> axisValues;
	private ArrayList<TUnit> axisUnitValues;//TODO: better with data container?
	private ArrayList<TInterval> axisIntervalValues;
	private TUnit minmaxUnit[];
	private double dMinMax[];
	public boolean isColourAxis() {
		return isColourAxis;
	}
	public void setColourAxis(boolean isColourAxis) {
		this.isColourAxis = isColourAxis;
	}
	private boolean isColourAxis=false;
	private Point point0=new Point(),point1=new Point();
	/**
	 * This initializer runs after super(...), so the type tested is the one taken from the parent
	 * unit. dt serves as scratch for formatting time tick labels.
	 */
	private TDateTime dt=new TDateTime(this.getType()==TAnyType.DataType.DATETIME?this.getValueDateTime().isLocal():false);
	private TTicks ticks;
	
	//reference parent class (unit) constructor
	public TAxis(TUnit unit) {
		super(unit);
		this.axisValues=new ArrayList<Double>();
		this.axisUnitValues=new ArrayList<TUnit>();
		this.axisIntervalValues=new ArrayList<TInterval>();
		this.minmaxUnit=new TUnit[]{new TUnit(this),new TUnit(this)};
		this.dMinMax=new double[2];
		this.ticks=new TTicks(this);
	}
	//reference copy constructor
	public TAxis(TAxis axis){
		super(axis);
		this.axisValues=new ArrayList<Double>();
		this.axisUnitValues=new ArrayList<TUnit>();
		this.axisIntervalValues=new ArrayList<TInterval>();
		this.minmaxUnit=new TUnit[]{new TUnit(this),new TUnit(this)};
		this.dMinMax=new double[2];
		this.ticks=new TTicks(this);
		this.copy(axis);
	}
	
	public TAxis(int length) {
		super(new TUnit("AX", 1.,Unit.NONE));
		this.axisValues=new ArrayList<Double>();
		this.axisUnitValues=new ArrayList<TUnit>();
		this.axisIntervalValues=new ArrayList<TInterval>();
		this.ticks=new TTicks(this);
		this.minmaxUnit=new TUnit[]{new TUnit(this),new TUnit(this)};
		this.dMinMax=new double[2];
		// Produces points 0..length-1; each addPoint recomputes min and max.
		for(int i=0;i<length;i++){
			this.addPoint(i);
		}
	}

	/** Constructor using a TBuffer object.
	 * @param rBuffer Buffer to process
	 * @param iOffset Number of elements in the buffer to be skipped (0 denotes the first element in the buffer) 
	 */
	public TAxis(TBuffer rBuffer,int iOffset) {
		this(rBuffer);
		int iCount=0;
		this.axisUnitValues.ensureCapacity(rBuffer.getLength()-iOffset);
		// Elements before iOffset are skipped, and each remaining one becomes a TUnit point.
		for(int i=iOffset,iS=rBuffer.getLength();i<iS;i++,iCount++){
			switch(this.getType()){
			case DOUBLE:this.axisUnitValues.add(new TUnit("d",rBuffer.dPointer()[i],this.getUnit()));
			break;
			case DATETIME:TDateTime d=rBuffer.dtPointer()[i];this.axisUnitValues.add(new TUnit("dt",d,this.getUnit()));
			break;
			default:
				VBException.stopHere("\n\t"+this.getClass().getSimpleName()+".TAxis(TBuffer rBuffer, int iOffset):\n\n\nUnimplemented for type "+this.getType(), true);
			}

		}
		this.computeMinMax(false);
	}

	/** Constructor the axis values of which correspond to the specified list of strings.
	 * @param sName Axis name
	 * @param sValues Axis values
	 */
	public TAxis(String sName,Vector<String> sValues) {
		this(new TUnit(sName, "", Unit.NONE));
		// Each string is both the name and the value of its point.
		this.axisUnitValues.ensureCapacity(sValues.size());
		for(int i=0;i<sValues.size();i++)
			this.axisUnitValues.add(new TUnit(sValues.get(i), sValues.get(i), Unit.NONE));
		this.computeMinMax(false);
	}

	/** Computes maximum and minimum coordinates of this axis' points.
	 * @param bAddIntervalIncrement If set to true and if this axis contains TIntervals the DELTA value of these
	 * 										TIntervals is added to determine maximum coordinate. Otherwise, only the first
	 * 										coordinate value of TIntervals is used.
	 */
	public void computeMinMax(boolean bAddIntervalIncrement){
		synchronized (this) {
			TUnit d=null;
			// An empty axis leaves the previous min and max unchanged.
			if(this.axisValues.size()>0){
				this.dMinMax[0]=this.dMinMax[1]=this.axisValues.get(0);
				for(Double dV:this.axisValues){
					this.dMinMax[0]=Math.min(this.dMinMax[0], dV);
					this.dMinMax[1]=Math.max(this.dMinMax[1], dV);
				}
				for(int i=0;i<this.dMinMax.length;i++)	this.minmaxUnit[i].setValue(this.dMinMax[i]);
			}
			else if(this.axisUnitValues.size()>0){
				// This replaces the minmaxUnit objects with copies of the first point. TUnit
				// references obtained earlier from minUnit() or maxUnit() then stop being updated.
				for(int i=0;i<this.minmaxUnit.length;i++)
					this.minmaxUnit[i]=new TUnit(this.axisUnitValues.get(0));
				for(int i=1;i<this.axisUnitValues.size();i++){
					d=this.axisUnitValues.get(i);
					if(d==null)	VBException.stopHere("\n\t"+this.getClass().getSimpleName()+".computeMinMax(boolean addIntervalIncrement):\n"+"d = "+d, true);
					this.minmaxUnit[0].setValue(TUnit.min(this.minmaxUnit[0],d));
					this.minmaxUnit[1].setValue(TUnit.max(this.minmaxUnit[1],d));
				}
				for(int i=0;i<this.dMinMax.length;i++)
					this.dMinMax[i]=this.minmaxUnit[i].getValueDouble();
			}
			else if(this.axisIntervalValues.size()>0){
				// With bAddIntervalIncrement, each interval contributes both its start and
				// getTo(); otherwise only its start counts.
				this.minmaxUnit[0].setValue(TUnit.min(this.axisIntervalValues.get(0),bAddIntervalIncrement?this.axisIntervalValues.get(0).getTo():this.axisIntervalValues.get(0)));
				this.minmaxUnit[1].setValue(this.minmaxUnit[0]);
				for(TInterval V:this.axisIntervalValues){
					this.minmaxUnit[0].setValue(TUnit.min(this.minmaxUnit[0],TUnit.min(V,bAddIntervalIncrement?V.getTo():V)));
					this.minmaxUnit[1].setValue(TUnit.max(this.minmaxUnit[1],TUnit.max(V,bAddIntervalIncrement?V.getTo():V)));
				}
				for(int i=0;i<this.dMinMax.length;i++)
					this.dMinMax[i]=this.minmaxUnit[i].getValueDouble();
			}
		}
	}
	
	/** Computes and returns number of points in this axis. */
	public int getSize(){
		if(this.axisValues.size()>0)	return this.axisValues.size();
		else if(this.axisUnitValues.size()>0)	return this.axisUnitValues.size();
		else	return this.axisIntervalValues.size();
	}
	
	/** Returns value of axis point with the requested index. */
	public double getAxisValueDouble(int iIndex){
		switch (this.getType()) {
		case DOUBLE:
		case FLOAT:
			// The index wraps modulo size: with 5 points, -1 gives 4 and 7 gives 2. This works for
			// indexes down to -size.
			return (this.axisValues.size()>0?this.axisValues.get((iIndex+this.axisValues.size())%this.axisValues.size()):
											(this.axisUnitValues.size()>0?this.axisUnitValues.get((iIndex+this.axisUnitValues.size())%this.axisUnitValues.size()).getValueDouble():
																		this.axisIntervalValues.get((iIndex+this.axisIntervalValues.size())%this.axisIntervalValues.size()).getValueDouble()));
		case DATETIME:
			// Time axes do not wrap. Intervals are checked first, then units, then raw doubles.
			if (this.axisIntervalValues.size()>iIndex)
				return this.axisIntervalValues.get(iIndex).getValueDateTime().getDouble();
			else if(this.axisUnitValues.size()>iIndex)
					return this.axisUnitValues.get(iIndex).getValueDateTime().getDouble();
			return this.axisValues.get(iIndex);
		case STRING:
			// String axes use the index itself as the coordinate.
			return iIndex;
		default:
			break;
		}
		VBException.stopHere("Bad type: "+getTypeName(), true);
		return -1;
	}
	
	/** Returns value of axis point with the given index as an TUnit object. */
	public TUnit getAxisValueUnit(int iIndex){
		if(this.axisUnitValues.size()>0){
			// A negative index counts from the end, so -1 is the last point. An empty axis returns
			// null.
			return (iIndex<0?this.axisUnitValues.get(this.axisUnitValues.size()+iIndex):this.axisUnitValues.get(iIndex));
		}
		TUnit vr=null;
		if(this.axisValues.size()>0){
			switch(this.getType()){
			case DOUBLE:vr = new TUnit(this.getName(),iIndex<0?this.axisValues.get(this.axisValues.size()+iIndex):this.axisValues.get(iIndex),this.getUnit());
			break;
			case DATETIME:vr = new TUnit(this.getName(),new TDateTime(iIndex<0?this.axisValues.get(this.axisValues.size()+iIndex):this.axisValues.get(iIndex)),this.getUnit());vr.getValueDateTime().setLocal(this.getValueDateTime().isLocal());
			break;
			default:VBException.stopHere("\n\tUnimplemented for axis type "+this.getType(), true);
			}
			return vr;
		}
		else if (this.axisIntervalValues.size()>0)
			return new TUnit(iIndex<0?this.axisIntervalValues.get(this.axisIntervalValues.size()+iIndex):this.axisIntervalValues.get(iIndex));
		return null;
	}
	
	/** Returns value of axis point with the given index as a TInterval object. */
	public TInterval getAxisValueInterval(int iIndex){
		return (iIndex<0?this.axisIntervalValues.get(this.axisIntervalValues.size()+iIndex):this.axisIntervalValues.get(iIndex));
	}
	
	/** Copies coordinates of axis points to the given array. */
	public void getAxisValuesCopy(double[] rpdValues){
		if(rpdValues==null) rpdValues=new double[this.getSize()];
		if(rpdValues.length!=this.getSize())	VBException.stopHere("Different dimensions", true);
		// Only the plain-double list is copied, yet the array length must still equal getSize.
		for(int i=0;i<this.axisValues.size();i++){
			rpdValues[i]=this.axisValues.get(i);
		}
	}
	
	public void getSortedAxisValuesCopy(double[] rpdValues){
		// The caller's array is sorted in place.
		if(rpdValues.length!=this.getSize())	VBException.stopHere("Different dimensions", true);
		for(int i=0;i<this.axisValues.size();i++){
			rpdValues[i]=this.axisValues.get(i);
		}
		Arrays.sort(rpdValues);
	}
	
	/** Copies coordinates of axis points to the given array. */
	public void getAxisValuesCopy(Double[] rpdValues){
		if(rpdValues.length!=this.getSize())	VBException.stopHere("Different dimensions", true);
		for(int i=0;i<this.axisValues.size();i++){
			rpdValues[i]=this.axisValues.get(i);
		}
	}
	
	/** Returns array of values of all axis points. */
	public Double[] getAxisValuesCopyDouble(){
		Double[] rpdValues=new Double[this.axisValues.size()];
		this.axisValues.toArray(rpdValues);
		return rpdValues;
	}
	
	/**
	 * dDelta serves as the point count and dFrom as the step: (10, 3, 0.5) gives 10, 10.5 and 11.
	 * A fractional count rounds up.
	 */
	public void setValues(double dTo, double dDelta, double dFrom){
		this.clear();
		for(int i=0;i<dDelta;i++)
			this.axisValues.add(dTo+i*dFrom);
		this.computeMinMax(true);
	}
	/** Copies coordinates in given number from the given array. */
	public void setAxisValuesCopy(double[] rpdVal,int iNum){
		this.clear();
		for(int iLimit=iNum,i=0;i<iLimit;i++)
			this.axisValues.add(rpdVal[i]);
		this.computeMinMax(true);
	}
	/** Copies coordinates in given number from the given array. */
	public void setAxisValuesCopy(double[] pdValues){
		this.setAxisValuesCopy(pdValues, pdValues.length);
	}
	/** Copies coordinates of axis points from the given array. */
	public void setAxisValuesCopy(Double[] rpdVal){
		this.clear();
		for(int i=0;i<rpdVal.length;i++)
			this.axisValues.add(rpdVal[i]);
		this.computeMinMax(true);
	}
	/** Creates a copy of axis reference using the given array. */
	public void setAxisValuesCopy(TUnit[] rpV){
		this.clear();
		for(int i=0;i<rpV.length;i++)
			this.axisUnitValues.add(new TUnit(rpV[i]));
		this.computeMinMax(true);
	}
	/** Sets the axis points to the intervals of the given array. */
	public void setAxisValues(TInterval[] rpV){
		this.clear();
		// The intervals are stored as given, not copied.
		for(int i=0;i<rpV.length;i++)
			this.axisIntervalValues.add(rpV[i]);
		this.computeMinMax(true);
	}
	
	public double min(){return this.dMinMax[0];}
	public double max(){return this.dMinMax[1];}
	public TUnit minUnit(){return minmaxUnit[0];}
	public TUnit maxUnit(){return minmaxUnit[1];}
	/** Copy minimum and maximum coordinates of axis points to the given array. */
	public void getMinmax(double[] rpdMinMax){
		for(int i=0;i<this.dMinMax.length;i++)	rpdMinMax[i]=this.dMinMax[i];
	}
	/** Returns minimum coordinate of all points in this axis. */
	public double getMin(){return this.dMinMax[0];}
	/** Returns maximum coordinate of all points in this axis. */
	public double getMax(){return this.dMinMax[1];}
	/** Returns minimum coordinate of all points in this axis. */
	public TUnit getMinUnit(){return minmaxUnit[0];}
	/** Returns maximum coordinate of all points in this axis. */
	public TUnit getMaxUnit(){return this.minmaxUnit[1];}
		
	/** Sorts all axis points in increasing order. */
	public void sortValuesDouble(){
		double[] pdV=new double[this.getSize()];
		// The sorted result is stored as plain doubles, replacing whatever list held the points.
		for(int i=0;i<pdV.length;i++)	pdV[i]=this.getAxisValueDouble(i);
		java.util.Arrays.sort(pdV);
		this.setAxisValuesCopy(pdV);
	}
	
	/** Returns a string containing description of this object and coordinates of all axis points. */
	@Override
	public String toDetails() {
		String vr = super.toString()+"\n";
		int iModulo=10;
		for(int i=0;i<this.getSize();i++){
			// A line break is inserted every 10 points.
			if(i%iModulo==0) vr+="\n";
			vr+="["+i+"]{"+this.getAxisValueUnit(i).toStringShortValue()+"}, ";
		}
		return vr;
	}	
	
	/** Returns a string containing information about this axis. */
	@Override
	public String toString() {
		String vr = this.getClass().getSimpleName()+": resolution: "+super.toString();
		vr+="; {"+this.getSize()+" points: "+this.minUnit().toStringShortValue()+" => "+this.maxUnit().toStringShortValue()+"}";
		return vr;
	}
	
	/** Checks whether coordinates of this axis' points are monotonously INCREASING or DECREASING.
	 * @return Array of two int values. Element 0 is 1 for increasing and -1 for decreasing order;
	 * 		   otherwise it is set to 0. Element 1 is the number of first non-increasing/non-decreasing 
	 * 		   point in the sequence or -1 in case of perfectly increasing/decreasing order. */
	public int[] isMonotonousJ(){
		// Equal first two points give {0, 1}. Examples: 1,2,2 gives {0, 2} and 3,2,1 gives {-1,
		// -1}. Fewer than two points give {0, -1}.
		int[] rv=new int[2];
		rv[0]=0;//monotonously increasing/decreasing (direction 1/-1) axis
		rv[1]=-1;//number of first non-increasing/non-decreasing element of the sequence or -1 if perfect increasing/decreasing order of elements in this axis
		if(this.getSize()>1){
			double dF2=this.getAxisValueUnit(0).getValueDouble(),dF1=this.getAxisValueUnit(1).getValueDouble();
			if(dF1>dF2) rv[0]=1;//increasing sequence
			else if(dF1<dF2) rv[0]=-1;//decreasing sequence
			else {rv[1]=1;return rv;}//illegal situation in the sequence
			for(int i=2,iS=this.getSize();i<iS;i++){//start at 3rd element of the sequence
				dF2=dF1;
				dF1=this.getAxisValueUnit(i).getValueDouble();
				if((rv[0]==-1&&dF1>=dF2)||(rv[0]==1&&dF1<=dF2)){ rv[1]=i;rv[0]=0;return rv;}
			}
		}
		return rv;
	}
	
	/**
	 * Returns the first interval in list order that contains dt, or null if none does.
	 */
	public TInterval findInterval(TUnit dt,TInterval.ComparisonMode comparisonMode){
		TUnit d=null;
		for(int i=0;i<this.axisIntervalValues.size();i++){
			d=this.axisIntervalValues.get(i);
			if(d instanceof TInterval)
				if(((TInterval)d).contains(dt,comparisonMode))
					return ((TInterval)d);
		}
		return null;
	}
	
	@Override
	/** Returns a deep copy of this object. */
	public TAxis clone(){
		return new TAxis(this);
	}
	
	/** Removes all values and intervals from this axis. */
	public void clear(){
		this.axisValues.clear();
		this.axisUnitValues.clear();
		this.axisIntervalValues.clear();
	}

	/** Assigns the given axis to this one. */
	public void copy(TAxis rAxis){
			// Points are deep-copied, while min and max are copied from rAxis rather than
			// recomputed.
			super.copy(rAxis);//TODO decide if to copy all of the parameters from rAxis or not
			this.clear();
			int i,iS=rAxis.getSize();
			if(rAxis.axisValues.size()>0){
				this.axisValues.ensureCapacity(iS);
				for(i=0;i<iS;i++)
					this.axisValues.add(new Double(rAxis.axisValues.get(i)));
			}
			else if(rAxis.axisUnitValues.size()>0){
				this.axisUnitValues.ensureCapacity(iS);
				for(i=0;i<iS;i++)
					this.axisUnitValues.add(new TUnit(rAxis.axisUnitValues.get(i)));
			}
			else if(rAxis.axisIntervalValues.size()>0){
				this.axisIntervalValues.ensureCapacity(iS);
				for(i=0;i<iS;i++)
					this.axisIntervalValues.add(new TInterval(rAxis.axisIntervalValues.get(i)));
			}
			for(i=0;i<rAxis.dMinMax.length;i++){
				this.dMinMax[i]=rAxis.dMinMax[i];
				this.minmaxUnit[i].setValue(rAxis.minmaxUnit[i]);
			}
	}
	/** Assigns given TBuffer object to this axis object.
	 * @param rrBuffer The TBuffer object to be copied.
	 */
	public void copy(TBuffer rrBuffer){
		super.copy(rrBuffer);
		this.clear();
		// Only DOUBLE buffers are taken.
		if(((Object)rrBuffer) instanceof TInterval){VBException.stopHere();}
		else if(rrBuffer.getType()==TAnyType.DataType.DOUBLE)
			for(int i=0;i<rrBuffer.getLength();i++)
				this.axisValues.add((double)rrBuffer.dPointer()[i]);
		else VBException.stopHere();
		this.computeMinMax(true);
	}
	
	/** Adds one more axis coordinate with value of the given double value. */
	public void addPoint(double dVal){
		if(this.axisIntervalValues.size()>0||this.axisUnitValues.size()>0)	VBException.stopHere(this.getClass().getName()+".addPoint():\n\t bad axis type '"+this.getTypeName()+"'\n instance: {"+this.toString()+"}",true);
		this.axisValues.add(dVal);
		this.computeMinMax(true);
	}
	/** Adds one more axis coordinate with value of the given TUnit object. */
	public void addPoint(TUnit rVal){
		if(this.axisValues.size()>0||this.axisIntervalValues.size()>0)	VBException.stopHere(this.getClass().getName()+".addPoint():\n\t bad axis type '"+this.getTypeName()+"'\n instance: {"+this.toString()+"}",true);
		// The axis stores a clone and adopts the point's type.
		this.axisUnitValues.add(rVal.clone());
		if(!this.getType().equals(rVal.getType()))	this.setType(rVal.getType());//FIXME: otherwise after appending 0 length time intervals those are plotted with label from X axis - ???
		this.computeMinMax(true);
	}
	public void insertPoint(int index,TUnit rVal){
		if(this.axisValues.size()>0||this.axisIntervalValues.size()>0)	VBException.stopHere(this.getClass().getName()+".addPoint():\n\t bad axis type '"+this.getTypeName()+"'\n instance: {"+this.toString()+"}",true);
		this.axisUnitValues.add(index,rVal.clone());
		this.computeMinMax(true);
	}
	/** Adds one more axis coordinate with value of the given TInterval object. */
	public void addPoint(TInterval rVal){
			synchronized (this) {
				if(this.axisValues.size()>0||this.axisUnitValues.size()>0)	VBException.stopHere(this.getClass().getName()+".addPoint():\n\t bad axis type '"+this.getTypeName()+"'\n instance: {"+this.toString()+"}",true);
				// The axis stores the interval object itself, so later changes made by the caller
				// show in the axis.
				this.axisIntervalValues.add(rVal);
				this.computeMinMax(true);
			}
	}
	public void insertPoint(int index,TInterval rVal){
			synchronized (this) {
				if(this.axisValues.size()>0||this.axisUnitValues.size()>0)	VBException.stopHere(this.getClass().getName()+".addPoint():\n\t bad axis type '"+this.getTypeName()+"'\n instance: {"+this.toString()+"}",true);
				this.axisIntervalValues.add(index,rVal);
				this.computeMinMax(true);
		}
	}
	private static class TTicks extends TUnit{
		private int axisLength=-1;//temporary values
		private String sFMT="%3.0f";
		private int iPow;
		private double vMin=1,vMax=-1;
		private String sTick;
		private TAxis axis;
		
		TTicks(TAxis parent) {
			super(parent);
			axis=parent;
		}
		public Vector<TTick> ticks=new Vector<TTick>();
		private static double[] remsT={1.,1.5,2.,3.,6.},remsD={1.,2.,2.5,5.};
		private int remsL;
		private static double[] rems={1.,1.5,2.,3.,6.};
		private class TTick{
			public int iPosition;
			public String sLabel;
		}
		/** Computes tick positions and their labels.
		 * @param iTickBandWidth Length of band/axis where to plot the ticks in pixels.
		 * @param rGraphics Graphics context used to measure label widths.
		 * @param dMinMax Optional minimum and maximum axis values to be used as range limits.
		 */
		private void computeTicks(int iTickBandWidth,Graphics rGraphics,double ... dMinMax){
			int iDateTime=getType()==TAnyType.DataType.DATETIME?1:0;
			boolean isUnitLabel=false;
			double dMin=dMinMax!=null&&dMinMax.length>=1?dMinMax[0]:axis.dMinMax[0],dMax=dMinMax!=null&&dMinMax.length>=2?dMinMax[1]:axis.dMinMax[1];//axis extremes are used by default
			axisLength=iTickBandWidth;
			vMin = dMin;
			vMax = dMax;
			this.setName(axis.getName());
			int iDist=axisLength+1;// band length in pixels
			switch(this.getType()){
			case DATETIME:
			case FLOAT:
			case DOUBLE:{
				int iDigits;
				double dLimit,lgStep,dw;//tmp values
				double dPdiv;
				int iwL;
				TUnit dV0;
				if(iDateTime==1){
					remsL=remsT.length;
					if(Math.abs(axis.minmaxUnit[0].getValueDateTime().getDouble())>Math.abs(axis.minmaxUnit[1].getValueDateTime().getDouble())) iwL=0;else iwL=1;
					if(axis.minUnit().getValueDateTime().getDouble()*axis.maxUnit().getValueDateTime().getDouble()>=0)	{dV0=new TUnit(axis.minUnit());dV0.getValueDateTime().setValue(0.5*(dV0.getValueDateTime().getDouble()+axis.maxUnit().getValueDateTime().getDouble()));}
					else	dV0=new TUnit(axis.minmaxUnit[iwL]);
				}else{
					remsL=remsD.length;
					if(Math.abs(axis.minmaxUnit[0].getValueDouble())>Math.abs(axis.minmaxUnit[1].getValueDouble())) iwL=0;else iwL=1;
					// For a range that does not cross zero, the scale unit comes from the
					// midpoint. Otherwise it comes from the extreme with the larger magnitude,
					// e.g. -2..10 uses 10.
					if(axis.minUnit().getValueDouble()*axis.maxUnit().getValueDouble()>=0)	{dV0=new TUnit(axis.minUnit());dV0.setValue(0.5*(dV0.getValueDouble()+axis.maxUnit().getValueDouble()));}
					else	dV0=new TUnit(axis.minmaxUnit[iwL]);
				}
				dw = dV0.factor;
				if(iDateTime==1) this.setName("Time, "+this.axis.getValueDateTime().getLTsuffix());
				else if(this.axis.getUnit()!=Unit.NONE){
					this.setName(this.getName()+", "+dV0.prefix+this.axis.unit.getName());
					rGraphics.getFontMetrics().stringWidth(this.getName());
					isUnitLabel=true;
				}else{
					// Without a unit, the power of ten of the scale factor is appended to the
					// name; a factor of 1000 adds ", 10**3".
					iPow=(int)Math.round(Math.log10(dw));
					this.setName(this.getName()+(iPow==0?"":", 10**"+iPow));
					rGraphics.getFontMetrics().stringWidth(this.getName());
					isUnitLabel=false;
				}
				double dmn= vMin/dw,dmx= vMax/dw;iDigits=3;
				double firstTickValue=dmn;sTick=(iDateTime==1?"Z00:00:00":"00");
				for(int i=0;i<iDigits;i++) sTick+="0"; //space-holder to compute band length of e.g. "-00.000"
				// Example: a 300 px band with a 40 px placeholder gives 7 ticks. While fewer than
				// 3 fit, the placeholder loses a digit, down to one extra digit.
				int numTicks = iDist / rGraphics.getFontMetrics().stringWidth(sTick);// number of 'space-holders' fit into given band length
				while(numTicks<3&&iDigits>1){
					iDigits--;sTick="00";for(int i=0;i<iDigits;i++) sTick+="0";
					numTicks = iDist / rGraphics.getFontMetrics().stringWidth(sTick);
				}
				double dr=(dmx-dmn)/(numTicks-1);
				lgStep = Math.log10(Math.abs(dr));//allows to determine sign and log-order
				// When min equals max, dr is 0 and its logarithm is infinite. A single tick is
				// then placed at dmn, and its position computes to 0.
				if(Double.isInfinite(lgStep))	{firstTickValue=dmn;dLimit=1;}
				else{
					// The raw step is snapped to a rounder value. The candidates are the base
					// factors times the power of ten at or below the step. Candidates still
					// smaller than the step are raised tenfold, and the one whose ratio to the
					// step is closest to 1 wins. For dr=0.37 the candidates become 1, 2, 2.5 and
					// 0.5, and 0.5 is picked.
					dPdiv=Math.pow(10, (int) Math.floor(lgStep));
					// rems is static scratch storage shared by every TTicks. Each call writes and
					// reads only its first remsL entries.
					for(int i = 0; i<remsL; i++) rems[i] = (iDateTime==1?remsT[i]:remsD[i])*dPdiv;
				
					for(int i = 0; i<remsL; i++){
						if (rems[i] < dr) {
							rems[i] *= 10;
						}
					}
					int mr=0;double drt=Math.abs(1.-dr/rems[mr]);
					for(int i = 1; i<remsL; i++)
						if (drt > Math.abs(1.-dr/rems[i])) {
							drt = Math.abs(1.-dr/rems[mr=i]);
						}
					
					dr=rems[mr];
					if(iDateTime==1){
						dr=Math.max(dr,1.);//time step <1 second does not make sense
						// The first time tick is the next multiple of the step after dmn, unless
						// dmn already lies within 0.1% of a step of one.
						double dmod=dmn%dr;
						if(Math.abs(dmod/dr)<0.001)	firstTickValue=dmn;
						else {firstTickValue=dmn+(dr-dmod);
						}
						if(firstTickValue>dmx)	firstTickValue=dmn;//only in extrem case > rarely if ever/
					}
					else
						firstTickValue= dr * ((int)Math.floor(dmn/dr)+(dmn>0D?1:0));
					// Example: first tick 0.5, dmx 7 and step 0.5 give floor(13)+1 = 14 candidate
					// ticks.
					int iNum = (int)Math.floor((dmx-firstTickValue)/dr)+1;
					dLimit = iNum;
				}
				if(iDateTime==0){
					if(dr<1&&dr>0){
						// Decimal places follow the step: 0.5 gives "%3.1f" and 0.05 gives
						// "%4.2f". Steps of 1 or more print without decimals.
						iDigits = Math.abs((int)Math.floor(Math.log10(dr)));
						sFMT = "%"+(2+iDigits)+"."+iDigits+"f";
					}else sFMT="%1.0f";
				}
				
				int iw0;double iw;
				TTick tick;
				for(iw0=0,iwL=0;iwL<dLimit;iwL++){
					iw = firstTickValue+iwL*dr;
					// Position is linear in value across iDist pixels. Ticks falling outside
					// 0..iDist are skipped.
					int iu0=(int)Math.round((iw-dmn)/(dmx-dmn)*iDist);
					if(iu0 >= 0 && iu0 <= iDist){
						// Tick objects are reused between calls, and setSize below trims the ones
						// left over.
						if(iw0>=ticks.size())	{tick=new TTick();ticks.add(tick);}
						else	tick=this.ticks.get(iw0);iw0++;
						tick.iPosition=iu0;
						if(iDateTime==1){
							axis.dt.setValue(iw);
							sTick = axis.dt.toIsoformat();
							int ix = sTick.indexOf("T");
							// Labels show the date part when the resolution is at least one day
							// (86400 s). Otherwise they show the eight characters HH:MM:SS after
							// the 'T'.
							if(this.getValueDateTime().getDouble()>=86400.)	sTick = sTick.substring(0, ix);else sTick = sTick.substring(ix+1, ix+9);
							tick.sLabel = sTick;
							sTick="Time, "+axis.dt.getLTsuffix();
							if(axis.getSize()>0) {TUnit V;V=axis.getAxisValueUnit(0);	sTick+="  "+V.getValueDateTime().toDateString();}
							// If the name with the date is wider than the band, it is rebuilt
							// without the "Time, " prefix.
							if(rGraphics.getFontMetrics().stringWidth(sTick)>axisLength){sTick = axis.dt.getLTsuffix();
								if(axis.getSize()>0){TUnit V;V=axis.getAxisValueUnit(0);sTick+="  "+V.getValueDateTime().toDateString();}}
							this.setName(sTick);
							sTick=null;
						}else	tick.sLabel=String.format(this.sFMT,iw);
					}
				}
				ticks.setSize(iw0);
				if(isUnitLabel){
					sTick=null;}
				else sTick=null;
				break;
			}
			case STRING:{ticks.clear();int iL=this.axis.getSize();double dr=(double)axisLength/(iL);
						for(int i=0;i<iL;i++){
							// Categories get equal slots, with each tick at a slot centre. For
							// example, 300 px and 3 labels give positions 50, 150 and 250. An
							// empty axis gives no ticks.
							TTick tick=new TTick();tick.iPosition=DorsaVan_2.round(i==0?0.5*dr:(this.ticks.get(0).iPosition+i*dr));
							tick.sLabel=this.axis.getAxisValueUnit(i).getValueString().trim();
							this.ticks.add(tick);
						}
						break;
			}
			default:VBException.stopHere("Unimplemented for type "+this.getTypeName(), true);
			}
		}
	}
	
	/** Draw this axis to the given graphics context. 
	 * @param rGraphics Graphics context where to draw to
	 * @param rBand Axis plotting band 
	 * @param isVaxis Defines if to draw vertical (or horizontal) axis
	 * @param colorSpectrum Colour map used for the colour axis
	 * @param dAxisRanges Specifies explicit axis range limits.
	 */
	public synchronized void draw(Graphics rGraphics,Rectangle rBand,boolean isVaxis,TColor.ColorMap colorSpectrum,double ...dAxisRanges){
		// The band is cleared to white first; the caller's colour and font are restored at the
		// end.
		Color oc=rGraphics.getColor();rGraphics.setColor(Color.white);rGraphics.fillRect(rBand.x,rBand.y,rBand.width,rBand.height);rGraphics.setColor(Color.black);
		Font f=rGraphics.getFont(),FONT_INFO=new Font(f.getFontName(),f.getStyle(),f.getSize()-1);
		int iw,iw0=0;
		// Horizontal labels sit 3 px plus one font height below the top of the band.
		int y0=rBand.y+((iw0+1)*3+rGraphics.getFont().getSize()),x0;
		int u0;
		if(this.isColourAxis()){
			ticks.computeTicks(rBand.height,rGraphics,dAxisRanges);
			point0.x=-(rBand.y + rBand.height);point0.y=rBand.x + rBand.width;point1.y=rBand.x + rBand.width;point1.x=-(rBand.y);
			u0=rBand.x + f.getSize();x0=rBand.x + rBand.width-(f.getSize()>>1)+2;
			// Drawing takes place in a frame rotated by -90 degrees, where x is minus the device
			// y. Tick positions therefore count upward from the bottom edge of the band. The
			// rotation is reversed afterwards, or all later drawing would stay rotated.
			double dAngleZ=-Math.PI/2,ox=0,oy=0;
			double dAxisMin=ticks.vMin,dAxisMax=ticks.vMax,dS=(ticks.vMax-ticks.vMin)/(rBand.height-1),dSC;
			((Graphics2D)rGraphics).rotate(dAngleZ, ox, oy);
			rGraphics.drawLine(point0.x, point0.y, point1.x, point1.y);
			for (TTicks.TTick tick:ticks.ticks){
				iw =-(rBand.y + rBand.height)+tick.iPosition;
				rGraphics.drawLine(iw, u0, iw,u0+3);VBGraphics.drawStringCentered(rGraphics,tick.sLabel,iw,x0, Color.black, null);
			}
			boolean isSonogramFrequencyAxis=this.getName().toLowerCase().contains("frequency");
			// Colour strips are one pixel tall and counted from the top of the band. If the name
			// contains "frequency", the top row gets the minimum; otherwise it gets the maximum.
			// dS spreads the range over height-1 steps, so the end rows hit min and max exactly.
			for(int i=0;i<rBand.height;i++){
				if(isSonogramFrequencyAxis)	dSC=dAxisMin+i*dS;
				else	dSC=dAxisMin+(rBand.height-1-i)*dS;
				rGraphics.setColor(TColor.computeVBColor(dAxisMin, dAxisMax, dSC, colorSpectrum));
				rGraphics.fillRect(-(rBand.y + i + 1), rBand.x + 1, 1, f.getSize());
			}
			
			VBGraphics.drawStringCentered(rGraphics,this.ticks.getName(),-(rBand.y + (rBand.height >> 1)),rBand.x+f.getSize(),Color.black,null);
			((Graphics2D)rGraphics).rotate(-dAngleZ, ox, oy);
			rGraphics.setFont(f);
		}else{
			int iHalfFontSize=rGraphics.getFont().getSize();
			if (isVaxis){
				ticks.computeTicks(rBand.height,rGraphics,dAxisRanges);
				point0.x=-(rBand.y + rBand.height);point0.y=rBand.x + rBand.width;point1.y=rBand.x + rBand.width;point1.x=-(rBand.y);
				u0=rBand.x + rBand.width;x0=u0-(f.getSize()>>1);
				// Same rotated frame as the colour axis, with ticks drawn from the band's right
				// edge.
				double dAngleZ=-Math.PI/2,ox=0,oy=0;
				((Graphics2D)rGraphics).rotate(dAngleZ, ox, oy);
				rGraphics.drawLine(point0.x, point0.y, point1.x, point1.y);
				for (TTicks.TTick tick:ticks.ticks){
					iw =-(rBand.y + rBand.height)+tick.iPosition;
					rGraphics.drawLine(iw, u0, iw,u0-3);VBGraphics.drawStringCentered(rGraphics,tick.sLabel,iw,x0, Color.black, null);
				}
				if(ticks.sTick!=null){
					rGraphics.setFont(FONT_INFO);
					VBGraphics.drawStringCentered(rGraphics,ticks.sTick,rBand.x+rBand.width-iHalfFontSize, u0 + iHalfFontSize,Color.red, point1);
					iw = rBand.x+rBand.width-iHalfFontSize-1 + rGraphics.getFontMetrics().stringWidth(ticks.sTick);
					VBGraphics.drawString(rGraphics, String.format("%d",ticks.iPow), iw, u0 + iHalfFontSize -f.getSize()/2,Color.red, null);
				}
				VBGraphics.drawStringCentered(rGraphics,this.ticks.getName(),-(rBand.y + (rBand.height >> 1)),rBand.x+f.getSize(),Color.black,null);
				((Graphics2D)rGraphics).rotate(-dAngleZ, ox, oy);
				rGraphics.setFont(f);
			}else{//horizontal
				
				point0.x=rBand.x;point0.y=rBand.y;point1.x=rBand.x + rBand.width;point1.y=rBand.y;
				rGraphics.drawLine(point0.x,point0.y, point1.x, point1.y);
				ticks.computeTicks(rBand.width,rGraphics,dAxisRanges);
				for (TTicks.TTick tick:ticks.ticks){
					iw = rBand.x+tick.iPosition;
					rGraphics.drawLine(iw, rBand.y,iw,rBand.y+3);VBGraphics.drawStringCentered(rGraphics,tick.sLabel,iw,y0, Color.black, null);
				}
				if(ticks.sTick!=null){
					rGraphics.setFont(FONT_INFO);
					VBGraphics.drawStringCentered(rGraphics,ticks.sTick,rBand.x+rBand.width-iHalfFontSize, y0 + iHalfFontSize,Color.red, point1);//bottom point, defines rectangular band of string
					iw = rBand.x+rBand.width-iHalfFontSize-1 + rGraphics.getFontMetrics().stringWidth(ticks.sTick);
					VBGraphics.drawString(rGraphics, String.format("%d",ticks.iPow), iw, y0 + iHalfFontSize -f.getSize()/2,Color.red, null);
				}
				rGraphics.setFont(f);VBGraphics.drawStringCentered(rGraphics,this.ticks.getName(),(rBand.x + (rBand.width >> 1)),rBand.y + rBand.height-2,Color.black,null);
			}
		}
		rGraphics.setColor(oc);
		rGraphics.setFont(f);
	}
	
	/** Generates a monotonously increasing axis of specified length i.e. generating series of 0, 1, .., N-1
	 * @param iSize Number of points to generate 
	 */
	public void generate(int iSize){
		// Produces points 0..iSize-1.
		clear();
		axisValues.ensureCapacity(iSize);
		for(int i=0;i<iSize;i++)	axisValues.add(new Double(i));
		computeMinMax(true);
	}
	
	/** Generates axis points in a LINEAR way.
	 * @param dStart First point value.
	 * @param dStep	 Step between points.
	 * @param dNumber Number of points to be generated.
	 */
	public void generate(double dStart,double dStep,long dNumber){
		clear();
		// The step is kept as the axis's own value.
		setValue(dStep);
		for(int i=0;i<dNumber;i++)	axisValues.add(dStart+i*dStep);
		computeMinMax(true);
	}
	
	/** Generates axis points in a LINEAR way.
	 * @param dStart First point value.
	 * @param dStep	 Step between points.
	 * @param dNumber Number of points to be generated.
	 */
	public void generate(double dStart,TUnit dStep,long dNumber){
		clear();
		setValue(dStep);
		for(int i=0;i<dNumber;i++)	axisValues.add(dStart+i*dStep.getValueDouble());
		computeMinMax(true);
	}
	
	/** Generates axis points in a LINEAR way.
	 * @param dStart First point value.
	 * @param dStop Last point value 
	 * @param dStep	Step between two adjacent points. 
	 */
	public void generate(double dStart,double dStop,double dStep){
		clear();
		// The count is floor(|stop-start|/step)+1, so 0..1 by 0.25 gives 5 points.
		for(int i=0,dN=(int)Math.floor(Math.abs((dStop-dStart)/dStep))+1;i<dN;i++)
			addPoint(dStart+i*dStep);
	}
	
	public void generate(TUnit rTo){
		// This axis serves as the step, and its current size as the count.
		this.generate(rTo,this,this.getSize());
	}
	public void generate(TUnit rTo,int iRange){
		this.generate(rTo,this,iRange);
	}
	/**
	 * rTo is the first value and rFrom the step.
	 */
	public void generate(TUnit rTo,TUnit rFrom,int iRange){
		double dw,dd;
		TUnit dd1;
		switch (rTo.getType()) {
		case DATETIME:
			if(rTo.getType()!=getType()){this.setValue(new TDateTime(rFrom.getValueDouble()));this.getValueDateTime().setLocal(rTo.getValueDateTime().isLocal());this.setName("Time");this.setUnit(Unit.SEC);this.minmaxUnit[0]=new TUnit(rTo);this.minmaxUnit[1]=new TUnit(rTo);}
			final int MAXLENGTH=iRange;
			// Time generation needs seconds on both this axis and rFrom.
			if(!(this.getUnit()==Unit.SEC&&rFrom.getUnit()==Unit.SEC))	VBException.stopHere(this.getClass().getName()+".generate():\n\t unimplemented for types '"+this.getTypeName()+"' and '"+rTo.getTypeName()+"' and getUnit()="+this.getUnit()+"\n instance: {"+this.toString()+"}", true);
			if(this.axisValues.size()>0)	this.axisValues.clear();
			if(this.axisIntervalValues.size()>0)	this.axisIntervalValues.clear();
			dw=rFrom.getValueDouble();this.setValue(rFrom.getValueDouble());
			if(this.axisUnitValues.size()!=MAXLENGTH){
				this.axisUnitValues.clear();this.axisUnitValues.ensureCapacity(MAXLENGTH);
				this.axisUnitValues.add(new TUnit(rTo));
				for(int i=1;i<MAXLENGTH;i++){
					dd1=new TUnit(rTo);dd1.getValueDateTime().setValue(rTo.getValueDateTime().getDouble()+i*dw);
					this.axisUnitValues.add(dd1);
				}
			}else if(MAXLENGTH>0){
				TUnit dv=this.axisUnitValues.get(0);
				long iT=rTo.getValueDateTime().getTime();dv.getValueDateTime().setTime(iT);
				dd=dw*1000;
				for(int i=1;i<MAXLENGTH;i++){//ms
					dv=this.axisUnitValues.get(i);
					dv.getValueDateTime().setTime(Math.round(iT+i*dd));
				}
			}
			this.computeMinMax(true);
			break;//DATETIME
		default:
			this.clear();
			// The name is saved before copy and restored after it.
			final String S_NAME=this.getName();
			this.copy(rFrom);
			this.setName(S_NAME);
			this.setUnit(rTo.getUnit());
			this.setType(rTo.getType());
			this.axisValues.clear();
			this.axisIntervalValues.clear();
			this.axisUnitValues.clear();
			if(rTo instanceof TInterval)	VBException.stopHere();
			switch (this.getType()) {
			case DOUBLE:
			case FLOAT:
				for(int i=0;i<iRange;i++)	this.axisUnitValues.add(new TUnit(String.format("%d", i),rTo.getValueDouble()+i*rFrom.getValueDouble(),this.getUnit()));
				break;
			case DATETIME:
				switch (rFrom.getType()) {
				case DOUBLE:
					for(int i=0;i<iRange;i++)	this.axisValues.add(rTo.getValueDateTime().getDouble()+i*rFrom.getValueDouble());
					this.computeMinMax(true);
					break;//DOUBLE
				default:
					VBException.stopHere(this.getClass().getName()+".generate():\n\t unimplemented for resolution type '"+rFrom.getTypeName()+"'\n instance: {"+this.toString()+"}", true);
					this.computeMinMax(true);
					return;
				}
				break;//datetime
			default:
				VBException.stopHere(this.getClass().getName()+".generate():\n\t unimplemented for type '"+this.getTypeName()+"'\n instance: {"+this.toString()+"}", true);
			}
			this.computeMinMax(true);
			break;
		}
	}
	
	/**
	 * Return codes: -4 for a type mismatch, -2 for an empty axis or a value above max, -1 for a
	 * value below min, and -3 when no exact match is found. When bAxisMonotonousEquidistant is
	 * true, only exact equality matches. min and max are recomputed with intervals excluded for
	 * the search and included again before returning.
	 */
	public int indexOf(TUnit val,boolean bAxisMonotonousEquidistant){
		double dw;int vr=-3;
		this.computeMinMax(false);
		if(this.getType()!=val.getType())	vr=-4;//invalid type value
		else if(this.getSize()<1)	vr=-2;
		else if(this.getSize()==1){
			vr=0;
			if(val.getValueDouble()<this.minmaxUnit[0].getValueDouble())	vr=-1;
			else if(val.getValueDouble()>this.minmaxUnit[1].getValueDouble())	vr=-2;
		}
		else if(val.getValueDouble()<this.minmaxUnit[0].getValueDouble())	vr=-1;
		else if(val.getValueDouble()>this.minmaxUnit[1].getValueDouble())	vr=-2;
		else{
			if(bAxisMonotonousEquidistant){
				for(int i=0;i<this.getSize();i++)
					if(val.getValueDouble()==this.getAxisValueUnit(i).getValueDouble())	{ vr=i;computeMinMax(true);return vr;}
				computeMinMax(true);
				return vr;
			}
			dw=(this.minmaxUnit[1].getValueDouble()-this.minmaxUnit[0].getValueDouble());
			if(dw<=0)	VBException.stopHere("Unimplemented for negative axis increment:\n"+"axis = "+this+"\n\t"+"dV = "+dw, true);
			else{
				// On uneven spacing, the first bracketing pair wins and its nearer end is
				// returned, the upper one at the midpoint. On even spacing the result is
				// round((v-min)/(max-min)*(n-1)); for min 0, max 10, 11 points and v 3.4 it gives
				// 3.
				if(!this.isEquiDistant()) for (int i0=1,i1=0,iS=this.getSize();i0<iS;i0++,i1++)	{dw=(val.getValueDouble()-this.getAxisValueUnit(i1).getValueDouble())/(this.getAxisValueUnit(i0).getValueDouble()-this.getAxisValueUnit(i1).getValueDouble());if(dw>=0&&dw<=1)	{vr=dw<0.5?i1:i0;this.computeMinMax(true);return vr;}}
				else
					vr=(int)Math.round(((val.getValueDouble()-this.minmaxUnit[0].getValueDouble()))/dw*(this.getSize()-1));
			}
		}
		this.computeMinMax(true);
		return vr;
	}
	
	public boolean isEquiDistant(){
		boolean vr=true;
		// The tolerance is step/(100*size), so a step of 1 with 10 points allows 0.001. Steps
		// compare by absolute value, so descending axes pass too. Two points or fewer always pass.
		if(this.getSize()>2)	{double dStep=Math.abs(this.getAxisValueUnit(1).getValueDouble()-this.getAxisValueUnit(0).getValueDouble()),eps=dStep/(100*this.getSize());
						for (int i0=1,i1=0,iS=this.getSize();i0<iS&&vr;i0++,i1++)	{vr=Math.abs(Math.abs(this.getAxisValueUnit(i0).getValueDouble()-this.getAxisValueUnit(i1).getValueDouble())-dStep)<eps?true:false;}	}
		return vr;
	}

	public int indexOf(double dX){
		int vr=-1;
		if(this.axisIntervalValues.size()>0){
			TUnit p=new TUnit(this);
			switch(this.getType()){
			case DOUBLE:p.setValue(dX);
			break;
			case DATETIME:p.getValueDateTime().setValue(dX);
			break;
			default:VBException.stopHere("\n\tUnimplemented for type "+this.getType(), true);
			}
			// Intervals are matched with their right end excluded.
			TInterval rI=this.findInterval(p,TInterval.ComparisonMode.EXCLUDERIGHT);
			if(rI!=null) vr=this.axisIntervalValues.indexOf(rI);
		}
		else if(this.axisValues.size()>0||this.axisUnitValues.size()>0){
			int iL=Math.max(Math.max(this.axisValues.size(),this.axisIntervalValues.size()),this.axisUnitValues.size());
			iL--;double x1,x2;
			getAxisValueDouble(0);
			double dR=this.getValueDouble();
			// Bins are half-open, [x_i, x_{i+1}). The last bin is as wide as the axis's own value.
			// With points 0,1,2 and value 1, 2.5 gives 2 and 3 gives -1.
			for(int i=0,i1=iL;i<=i1;i++){x1=this.getAxisValueDouble(i);x2=i<i1?this.getAxisValueDouble(i+1):x1+dR;
				if(dX>=x1&&dX<x2)	{vr=i;return vr;}
			}
		}
		return vr;
	}
	
	/** Find an axis' point closest to the specified one. 
	 * @param dX Value of the point.
	 * @return Index of closest point. */
	public int indexOfClosest(double dX){
		int vr=-1;double x1,x2;
		if(this.axisIntervalValues.size()>0){
			VBException.stopHere("Unimplemented yet.", true);
			TUnit p=new TUnit(this);
			switch(this.getType()){
			case DOUBLE:p.setValue(dX);
			break;
			case DATETIME:p.getValueDateTime().setValue(dX);
			break;
			default:VBException.stopHere("\n\tUnimplemented for type "+this.getType(), true);
			}
			TInterval rI=this.findInterval(p,TInterval.ComparisonMode.EXCLUDERIGHT);
			if(rI!=null) vr=this.axisIntervalValues.indexOf(rI);
		}
		else if(this.axisValues.size()>0||this.axisUnitValues.size()>0){
			int iL=Math.max(Math.max(this.axisValues.size(),this.axisIntervalValues.size()),this.axisUnitValues.size());
			iL--;
			getAxisValueDouble(0);
			double dR=this.getValueDouble();
			for(int i=0,i1=iL;i<=i1;i++){x1=this.getAxisValueDouble(i);x2=i<i1?this.getAxisValueDouble(i+1):x1+dR;
				// At or past the midpoint the upper point wins, so with points 0 and 1, 0.5 gives
				// 1. In the last bin the last index stays.
				if(dX>=x1&&dX<x2)	{vr=i;if(i<i1)if(dX-x1>=x2-dX)	vr++;return vr;}
			}
		}
		return vr;
	}
	public void setAxisValue(int index, TInterval v) {
		// An index equal to the size appends; a larger index changes nothing.
		if(index<this.axisIntervalValues.size())
			this.axisIntervalValues.set(index, v);
		else if (index==this.axisIntervalValues.size())
			this.axisIntervalValues.add(v);
		computeMinMax(true);
	}
	public void setAxisValue(int index, double v) {
		if(index<this.axisValues.size())
			this.axisValues.set(index, v);
		else if (index==this.axisValues.size())
			this.axisValues.add(v);
		computeMinMax(true);
	}
	public String toStringLongValue(String sDelimiter) {
		// Returns null for an empty axis.
		String V=this.getSize()>0?this.getAxisValueUnit(0).toStringShortValue():null;
		for(int i=1;i<this.getSize();i++)
			V+=sDelimiter+this.getAxisValueUnit(i).toStringShortValue();
		return V;
	}
	
	/**
	 * Turns plain doubles into intervals that start at value*dv with width dv; 0,1,2 with 0.5
	 * gives starts 0, 0.5 and 1. The axis's own value becomes dv.
	 */
	public void scale(TUnit dv){//TODO:should this be only for double type of this?
		if(this.axisValues.size()<1)	VBException.stopHere("Can't scale not a double axis.", true);
		this.setValue(dv);//FIXME: this works OK, but maybe scale also climits of parent domain
		if(dv instanceof TInterval)	VBException.stopHere("Unimplemented yet.", true);
		else{
			TUnit xt;
			this.axisIntervalValues.clear();
			for(int i=0;i<this.axisValues.size();i++){
				xt=new TUnit(this.getName()+":"+i,this.axisValues.get(i)*dv.getValueDouble(),this.getUnit());
				this.axisIntervalValues.add(new TInterval(xt,dv.getValueDouble()));
			}
			xt=null;
		}
		this.axisValues.clear();
		this.computeMinMax(true);
	}
	
	public void reduceLength(int iNewLength){
		// Drops the first iNewLength points, with the count clamped to 0..size. A size of 10 and
		// an argument of 3 leave 7 points.
		int iL=Math.min(Math.max(iNewLength, 0),this.getSize());
		if(this.axisUnitValues.size()==this.getSize())
			for(int i=0;i<iL;i++)
				this.axisUnitValues.remove(0);
		else if(this.axisIntervalValues.size()==this.getSize())
			for(int i=0;i<iL;i++)
				this.axisIntervalValues.remove(0);
		else if(this.axisValues.size()==this.getSize())
			for(int i=0;i<iL;i++)
				this.axisValues.remove(0);
		else	VBException.stopHere("\n\tUnrecognized axis container type", true);
		this.computeMinMax(false);
	}
	
	public void append(TAxis rA){
	
		// Plain doubles are moved to TUnit form first, because appended points are stored as
		// TUnits.
		if(this.axisValues.size()>0){
			Double[] rv=new Double[1];
			Double[] d=this.axisValues.toArray(rv);this.axisValues.clear();
			this.axisIntervalValues.clear();this.axisUnitValues.clear();
			for(int i=0;i<d.length;i++)	this.axisUnitValues.add(new TUnit("AxV"+i,d[i],this.getUnit()));
		}
		TUnit dLL = null;//correct last Label for initial equality to Labels of temporal data segments 
		boolean b=this.getSize()>0&&rA.getSize()>0&&rA.getType()!=TAnyType.DataType.DATETIME;//offset is applied only for non-time axes
		// If this axis ends at or above rA's last value, appended points are shifted by this
		// axis's last value. Ending at 10 and appending 0..5 gives 10..15.
		if(b){
			TUnit d=this.getAxisValueUnit(this.getSize()-1);
			b=b&&d.getValueDouble()>=rA.getAxisValueUnit(rA.getSize()-1).getValueDouble();}
		if(b){dLL = new TUnit(this.getAxisValueUnit(this.getSize()-1));}
		TUnit dt;
		for(int i=0,iS=rA.getSize();i<iS;i++){
			dt=new TUnit(rA.getAxisValueUnit(i));
			if(dLL!=null)	dt.operatorPlusAssign(dLL);
			this.axisUnitValues.add(dt);
		}
		computeMinMax(false);
	}

	public void append(TAxis rA,int iFrom,	int iCount){
		if(this.axisValues.size()>0){
			Double[] rv=new Double[1];
			Double[] d=this.axisValues.toArray(rv);this.axisValues.clear();
			this.axisIntervalValues.clear();this.axisUnitValues.clear();
			for(int i=0;i<d.length;i++)	this.axisUnitValues.add(new TUnit("AxV"+i,d[i],this.getUnit()));
		}
		TUnit dLL = null;//correct last Label for initial equality to Labels of temporal data segments 
		boolean b=this.getSize()>0&&rA.getSize()>0&&rA.getType()!=TAnyType.DataType.DATETIME;//offset is applied only for non-time axes
		if(b){
			TUnit d=this.getAxisValueUnit(this.getSize()-1);
			b=b&&d.getValueDouble()>=rA.getAxisValueUnit(rA.getSize()-1).getValueDouble();}
		if(b){dLL = new TUnit(this.getAxisValueUnit(this.getSize()-1));}
		TUnit dt;
		for(int i=iFrom,iS=iFrom+iCount;i<iS;i++){
			dt=new TUnit(rA.getAxisValueUnit(i));
			if(dLL!=null)	dt.operatorPlusAssign(dLL);
			this.axisUnitValues.add(dt);
		}
		computeMinMax(false);
	}
	
	public void setAxisSize(int newSize){
		
		// Only shrinks, removing from the end; a larger newSize changes nothing. min and max are
		// not recomputed here.
		if(this.axisValues.size()>0)
			while(this.axisValues.size()>newSize)	this.axisValues.remove(this.axisValues.size()-1);
		else if(this.axisUnitValues.size()>0)
			while(this.axisUnitValues.size()>newSize)	this.axisUnitValues.remove(this.axisUnitValues.size()-1);
		else
			while(this.axisIntervalValues.size()>newSize)	this.axisIntervalValues.remove(this.axisIntervalValues.size()-1);
	}
	
}
