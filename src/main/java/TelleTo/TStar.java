package TelleTo;

import ZendaLix.System.IO.FITS.TFitsHeader;
import ZendaLix.System.IO.TAnyEndianFileInputStream;
import ZendaLix.System.IO.TAnyEndianFileOutputStream;
import ZendaLix.System.TSystem;
import ZendaLix.TAnyData;
import ZendaLix.TAnyType.DataType;
import ZendaLix.TAxis;
import ZendaLix.TBuffer;
import ZendaLix.TComplex;
import ZendaLix.TDateTime;
import ZendaLix.TUnit;
import ZendaLix.TUnit.Unit;
import ZendaLix.VBException;
import ZendaLix.vizu.TDialog;
import ZendaLix.vizu.TDialog.ANSWER;
import ZendaLix.vizu.TPlotImage;
import ZendaLix.vizu.TPlotPanel;
import ZendaLix.vizu.TPoint;
import ZendaLix.vizu.VBGraphics;

import DorsaVan.TVector;
import DorsaVan.solve.IFunction;
import DorsaVan.solve.Solve;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.util.Vector;

import javax.swing.JFrame;

/**
 * A trajectory of one star composed of a set of N right ascension - declination
 * coordinates at specific times.
 */
public class TStar extends TAnyData {
	/** The index of complex items in the star data buffer storing hour angle for example. */
	public static final int  indexRA = 0,
	                         indexDecl = 1,
	                         indexPoleCenter = 4,
	                         indexRvector = 0,
	                         indexRcenterPSI = 5;
	/** For a sequence of stars and calibration data, this is the reference (holder). */
	private TelleTo_2 stars = null;
	/** The catalog can be an internally assigned name list or a reference. */
	private TStarCatalogue catalog = null;
	/** Common calibration data. */
	private TCalibrator commonCalibrator = null;
	/** Own calibration data. */
	public TCalibrator calibratorPrivate = null;
	/**	Complex unit measuring and respresenting the current position of the star,
	 * 	usually in image coordinates. */
	protected TUnit uCPosition = null;
	/**	Complex unit measuring and respresenting the current position accuracy of the star,
	 * 	usually in image coordinates. */
	protected TUnit uCPositionError = null;
	/** The pole (center of rotation) of the track in image coordinates. */
	private TComplex cR0 = new TComplex(),
	/** The mean radius of the star around the pole and its variance.*/
		             cR_S = new TComplex(),
	/** The Hour Angle, or Right Ascension, of the star measured as angle
	 * 	in the image coordinate range (-PI, PI], and its variance. */
		             cTHETA = new TComplex(),
	/** The position of the star using the radius cR_s and the absolute hour angle cTHETA. */
		             cR_s_expPSI = new TComplex();
	/** Modes for function minimizing. */
	private int iFunMode = 0;
	/** The variation of R around the Pole cR0. */
	private TBuffer buff_delta_R = new TBuffer("buff_delta_R", DataType.DOUBLE, Unit.PIX, 64);
	/** Buffer to store locally the trajectory. */
	private TBuffer buff_R = new TBuffer("buff_R", DataType.COMPLEX, Unit.PIX, 64);
	/** Buffer of the y component of the trajectory. */
	private TBuffer buff_Y = new TBuffer("buff_Y", DataType.DOUBLE, Unit.PIX, 64);
	/** The variation of PSI around angle(cR_s). */
	private TBuffer buff_delta_PSI = new TBuffer("buff_delta_PSI", DataType.DOUBLE, Unit.DEG, 64);
	/** To store PSI angles created during mimimizing function call. */
	private TAxis axisPSI = new TAxis(new TUnit("FI", 1.0, Unit.DEG));
	/** To store times created during mimimizing function call. */
	private TAxis axisT = new TAxis(new TUnit("Time", new TDateTime(false), Unit.SEC));
	/** To store CCD X coordinates created during mimimizing function call. */
	private TAxis axisX = new TAxis(new TUnit("X", 1.0, Unit.PIX));
	/** The range of trajectory samples used by the minimized function (-1 for all). */
	private int iN0 = -1,
				iN1 = -1;
	/** Field variable limits for the funRsAndCenter function. */
	private double[][] ppdFunVarLims = {{0, 16}, {0, 16}};
	/** The definition of R-center and R-star position by minimized variation
	 * 	of the distance between star track and current center (adjustable). */
	private IFunction funRsAndCenter = new IFunction() {
		/**
		 * Defines the distance-to-center variance as function of tested center.
		 * @param v a TVector containing (x,y) the tested center relative to
		 *          the sensor array (offsets)
		 * @return the variance of the distance to the center or of the angle,
		 *         depending on iFunMode ({@link TStar#iFunMode})<code>.</code>
		 * @see IFunction#funV(TVector)
		 * @see TStar#iFunMode
		 */
		@Override
		public double funV(TVector v) {
			// Evaluates the fit for the pole candidate in v over samples iN0 (inclusive) to iN1
			// (exclusive) of slice 0. Bit 0 of iFunMode picks the returned value: 0 gives the
			// radius variance, 1 gives the mean squared angle deviation. Bit 1 (value 2) also
			// fills the diagnostic buffers and axes. Every call overwrites cR0, cR_S, cTHETA and
			// cR_s_expPSI.
			double  sum = 0,
					sumAbs = 0,
					d,
					factL;
			TBuffer buff_0 = getSliceBuffer(0);
			int iL = buff_0.getLength();
			factL = 1. / (double)iL;
			// An iN1 outside [0, length] is written back as the full length, so later calls see it
			// as an explicit end.
			if ((iN1 >= 0) && (iN1 <= iL))
				iL = iN1;
			else
				iN1 = iL;
			iN0 = Math.max(0, iN0);
			// iL becomes the number of samples used. For example iN0=5 and iN1=16 give 11. With an
			// empty range factLt is infinite and the averages become NaN.
			iL -= iN0;
			double factLt = 1. / (double)iL;
			if (iFunMode > 1) {
				buff_delta_R.setLength(iL);
				buff_delta_PSI.setLength(iL);
				axisPSI.clear();
				buff_R.setLength(iL);
				buff_Y.setLength(iL);
				axisT.getValueDateTime().setTime(10000);
				axisT.clear();
				axisX.clear();
			}
			cR0.operatorAssign(v.get(0).doubleValue(), v.get(1).doubleValue());
			cTHETA.operatorAssign(0, 0);
			cR_s_expPSI.operatorAssign(0, 0);
			TComplex cRj;
			for (int i = iN0; i < iN1; i++) {
				cRj = buff_0.cPointer()[i].operatorMinus(cR0);
				if (iFunMode > 1) {
					buff_delta_PSI.dPointer()[i - iN0] = cRj.angle() * 57.29577951308232;
					axisPSI.addPoint(buff_delta_PSI.dPointer()[i - iN0]);
					buff_R.cPointer()[i - iN0].operatorAssign(buff_0.cPointer()[i]);
					axisT.addPoint(getAxis(-1).getAxisValueUnit(i));
					buff_Y.dPointer()[i - iN0] = buff_0.cPointer()[i].imag;
					axisX.addPoint(new TUnit("X", buff_0.cPointer()[i].real, Unit.PIX));
				}
				d = cRj.abs();
				if (iFunMode > 1)
					buff_delta_R.dPointer()[i - iN0] = d;
				sumAbs += d;
				sum += d * d;
				/* Earth rotation angle of the day at the sample time */
				cRj.operatorDivideAssign(TComplex.expI(getAxis(-1).getAxisValueUnit(i).getValueDateTime().getDouble() % 86400.0 * 7.27220521664304e-05));
				cR_s_expPSI.operatorPlusAssign(cRj);
				// Angle of the current de-rotated vector against the running sum so far. Its
				// square accumulates in cTHETA.imag as the angle spread.
				cTHETA.real = cRj.operatorDivide(cR_s_expPSI).angle();
				cTHETA.imag += cTHETA.real * cTHETA.real;
			}
			cR_s_expPSI.operatorMultAssign(factLt);
			cTHETA.imag *= factLt;
			sumAbs *= factLt;
			// Variance as mean of squares minus squared mean. For example distances 9 and 11 give
			// 101 - 100 = 1. abs() keeps rounding from producing a negative value.
			double variance = Math.abs(sum * factLt - sumAbs * sumAbs);
			cR_S.operatorAssign(sumAbs, variance);
			double DR = 0;
			switch (iFunMode % 2) {
				case 1 : DR = cTHETA.imag;
					break;
				default: DR = variance;
			}
			return DR;
		}
		@Override
		public TVector funGradient(TVector x) {
			return null;
		}
		/**
		 * Returns a component of limits vector for the function Variable
		 * iVar = 0 for x or 1 for y.
		 *
		 * @param iVar an index of variable to set limits (0 for the X-axis
		 *             variable and 1 for the Y-axis one).
		 */
		@Override
		public double[] minmaxVar (int iVar) {
			return ppdFunVarLims[iVar];
		}	
		@Override
		public boolean onNextStep(boolean refreshOnStepOnly,
                                  int iStep,
                                  TVector X_i, TVector Grad_i, double dF_i) {
			return false;
		}
	};
	/** Defines if this object is an identified star. */
	public boolean isStar = false;	
	/** Defines if this object is Polaris. */
	public boolean isPolaris = false;
	/** Link to the source HDU of the lists of stars. */
	private TelleTo_2 hduStars = null;
	/** The catalog data of a catalog star or null. */
	public TCatalogueStar catalogued = null;
	private Vector<TStarCandidate> vCandidates = new Vector<TStarCandidate>();
	public static final long t2000r1970_MS = 946684800000L;
	/**
	 * Create an empty TStar to been filled later by {@link TStar#addDataSlice(int, TUnit, TUnit...)}.
	 */
	public TStar() {
		super(new TUnit("X-star", new TComplex(1,1), Unit.PIX), new TAxis[] {new TAxis(0), new TAxis(new TUnit("Time", new TDateTime(false), Unit.SEC))});
		getAxis(1).getValueDateTime().setValue(10.0);
		getAxis(0).setName("Trajectory Parameter No");
		setKeepOldDataAllocate(true);
	}
	/**
	 * Trajectory of one star composed of a set of {@code nPar} coordinates
	 * each of type <code>COMPLEX</code> at {@code nSmp} samples.
	 *
	 * @param name the name of the star
	 * @param nPar X axis size
	 * @param nSmp Y axis size of the buffers AND the second axis for time
	 *             samples
	 */
	public TStar(String name, int nPar, int nSmp) {
		super(new TUnit(name, new TComplex(1,1), Unit.PIX), new TAxis[] {new TAxis(nPar), new TAxis(new TUnit("Time", new TDateTime(false), Unit.SEC))});
		getAxis(1).getValueDateTime().setValue(10.0);
		getAxis(1).generate(nSmp);
		getAxis(0).setName("Trajectory Parameter No");
		setDimensions(nPar, nSmp);
	}
	/**
	 * @return the stars
	 */
	public TelleTo_2 getStars() {
		return stars;
	}
	/**
	 * @param stars the stars to set
	 */
	public void setStars(TelleTo_2 stars) {
		this.stars = stars;
	}
	/**
	 * @return the catalog
	 */
	public TStarCatalogue getCatalog() {
		return catalog;
	}
	/**
	 * @param catalog the catalog to set
	 */
	public void setCatalog(TStarCatalogue catalog) {
		this.catalog = catalog;
	}
	/**
	 * @return the commonCalibrator
	 */
	public TCalibrator getCalibrator() {
		return commonCalibrator;
	}
	/**
	 * @param commonCalibrator the commonCalibrator to set
	 */
	public void setCalibrator(TCalibrator commonCalibrator) {
		this.commonCalibrator = commonCalibrator;
	}
	/**
	 * @return the complex unit measuring and respresenting the current position
	 *         accuracy of the star, usually in image coordinates.
	 */
	public TUnit getCPositionError() {
		if(uCPositionError == null)
			uCPosition = getCPosition();
		return uCPositionError;
	}
	/**
	 * @return the complex unit measuring and respresenting the current position
	 * of the star, usually in image coordinates.
	 */
	public TUnit getCPosition() {
		// Computed only once and cached. Setting uCPosition and uCPositionError to null forces a
		// new fit with the current iN0/iN1, as beam does.
		if(uCPosition == null) {
			uCPosition = new TUnit("Complex Position (r=DEC, angle=HA/RA)",
							   		new TComplex(Double.NaN, Double.NaN),
							   		Unit.PIX);
			uCPositionError = new TUnit("Complex Position (r=DEC, angle=HA/RA) allowance/error",
					   		new TComplex(Double.NaN, Double.NaN),
					   		Unit.PIX);
			if (this instanceof TCatalogueStar) {
				uCPosition.setName("Complex Position (r=tan(PI/2 - DEC), angle=RA)");
				TUnit uRA = new TUnit(((TCatalogueStar)this).uRA);
				TUnit uDEC = new TUnit(((TCatalogueStar)this).uDEC);
				try {
					uRA.toUnit(Unit.RAD);
					uDEC.toUnit(Unit.RAD);
				} catch (VBException e) {
					VBException.stopHere("VBException",e,true);
				}
				// Catalog stars map to radius tan(90° - DEC) at angle RA. For example DEC 45°
				// gives radius 1 and DEC 90° gives radius 0.
				uCPosition.getValueComplex().operatorAssign(TComplex.expI(uRA.getValueDouble()).operatorMultAssign(Math.tan(Math.PI / 2 - uDEC.getValueDouble())));
				uCPositionError.getValueComplex().operatorAssign(TComplex.expI(0.01029744258676654364005213306373).operatorMultAssign(1));
			} else {
				uCPosition.setName("Complex Position (r=R_s, angle=PSI)");
				uCPositionError.setName("Complex Position Error (r=1, angle=sigma_PSI)");
				TUnit ha = getStatHA(),
						rs = getStatRS(0);
				if (ha != null && rs != null) {
				switch (ha.getUnit()) {
					case DEG:
						// Converts mean and deviation from degrees to radians. The DEG case then
						// falls through into RAD on purpose. Any other unit stops.
						ha.getValueVector().set(0, ha.getValueVector().get(0).doubleValue() * 0.017453292519943295);
						ha.getValueVector().set(1, ha.getValueVector().get(1).doubleValue() * 0.017453292519943295);
						ha.setUnit(Unit.RAD);
					case RAD :
						break;
					default:
						VBException.stopHere(ha.getType());
				}
				uCPosition.getValueComplex().operatorAssign(TComplex.expI(ha.getValueVector().get(0).doubleValue()).operatorMultAssign(rs.getValueVector().get(0).doubleValue()));
				uCPositionError.getValueComplex().operatorAssign(TComplex.expI(ha.getValueVector().get(1).doubleValue()).operatorMultAssign(1));
				}
				int[] dims = stars.getDimensions();
				// Overwrites the shared search limits with the image size of the holder. stars
				// must be non-null here.
				for (int i = 0; i < dims.length; i++)
					ppdFunVarLims[i][1] = dims[i];
				if (calibratorPrivate == null)
					calibratorPrivate = new TCalibrator(getCalibrator());
				// The search starts at the image center. Its limits are [0, image size] on each
				// axis.
				TVector
					Xc = new TVector(dims[0] * .5, dims[1] * .5),
					Xm = new TVector(Xc),
					step = new TVector(1d, 1d);
				long tC0 = System.nanoTime();
				TSystem.println("\n\t"+TSystem.className(this)+": "+getName()+": "
						+String.format("[%d samples], observed for %s",
								getDimension(-1),
								TDateTime.toStringTimeDelta(getAxis(-1).getMaxUnit().getValueDouble() - getAxis(-1).getMinUnit().getValueDouble()))
						);
				TSystem.println("\told:\n\t\t"+uCPosition.toString()+"\n\t\t"+uCPositionError.toString());
				// Two passes follow. Each minimization in a mode with bit 1 clear is followed by
				// one evaluation at Xc with bit 1 set. That evaluation leaves the fields and
				// buffers holding the values at Xc before they are read.
				iFunMode = 0;
				Solve.minimize(funRsAndCenter, Xm, step, 1E-1, Xc);
				iFunMode = +0 + (1 << 1);
				try {
					funRsAndCenter.funV(Xc);
				} catch (Exception e) {
					e.printStackTrace();
				}
				TSystem.println("\tminimizing R variance:\n\t\t"
						   	   +String.format("Pole={%g, %g} [pix];  ", cR0.real, cR0.imag)
						   	   +String.format("R=%g %c%g [pix]", cR_S.real, TSystem.symbolsMath[1], Math.sqrt(cR_S.imag))
							   +String.format(";  PSI=%g %c%g [DEG]",
									   cR_s_expPSI.angle() * 57.29577951308232, TSystem.symbolsMath[1],
									   Math.sqrt(cTHETA.imag) * 57.29577951308232));
				calibratorPrivate.setR_Pole(cR0);
				// This holds the standard deviation of the radius (square root of the variance)
				// from the radius-variance fit. It replaces cR_S.imag below.
				double Rstar_mem = Math.sqrt(cR_S.imag);
				// The magnitude of the mean de-rotated vector from the radius fit. Only its angle
				// is replaced later by the angle fit.
				double PSIstar_mem = cR_s_expPSI.abs();
				iFunMode = +1 + (0 << 1);
				Solve.minimize(funRsAndCenter, Xm, step, 1E-1, Xc);
				iFunMode = +1 + (1 << 1);
				try {
					funRsAndCenter.funV(Xc);
				} catch (Exception e) {
					e.printStackTrace();
				}
				TSystem.println("\tminimizing PSI variance:\n\t\t"
					   	   	   +String.format("Pole={%g, %g} [pix];  ", cR0.real, cR0.imag)
					   	   	   +String.format("R=%g %c%g [pix]", cR_S.real, TSystem.symbolsMath[1], Math.sqrt(cR_S.imag))
							   +String.format(";  PSI=%g %c%g [DEG]",
									   cR_s_expPSI.angle() * 57.29577951308232, TSystem.symbolsMath[1],
									   Math.sqrt(cTHETA.imag) * 57.29577951308232));
				calibratorPrivate.setR_PSI(cR0);				
				// cR0 is restored to the pole from the radius fit. The angle fit's center is kept
				// only in calibratorPrivate.
				cR0.operatorAssign(calibratorPrivate.getR_Pole());				
				// From here on cR_S.imag and cTHETA.imag hold standard deviations, not variances.
				// reportRadii and getStatRS read them in that form.
				cR_S.imag = Rstar_mem;
				cTHETA.imag = Math.sqrt(cTHETA.imag);
				// Combines the angle from the angle fit with the radius magnitude from the radius
				// fit.
				cR_s_expPSI = TComplex.expI(cR_s_expPSI.angle()).operatorMult(PSIstar_mem);				
				long tC = System.nanoTime() - tC0;	
				TSystem.println("\t\t\t"+TDateTime.deltaString(tC * .000000001));				
				TSystem.println(TSystem.className(this)+": "+getName()
						+": R_s="+cR_s_expPSI.abs()+" +/-"+cR_S.imag
						+"; THETA="+cR_s_expPSI.angle() * 57.29577951308232+" +/-"+cTHETA.imag * 57.29577951308232+" [DEG]"
						+";  R0="+cR0.toString()+" [pix]"
						);
				uCPosition.getValueComplex().operatorAssign(cR_s_expPSI);
				// The angular standard deviation is encoded as the phase of a unit complex number.
				// findCandidates reads it back with angle().
				uCPositionError.getValueComplex().operatorAssign(TComplex.expI(cTHETA.imag).operatorMultAssign(1));
				TSystem.println("\tnew:\n\t"+uCPosition.toString()+"\n\t"+uCPositionError.toString());
				TSystem.println("\t\tcR0_Pole, cR0_PSI = "
						+calibratorPrivate.getR_Pole().toString()+",  "+calibratorPrivate.getR_PSI().toString()+"\n\t\t\trelative_DR="
						+calibratorPrivate.getR_Pole().operatorMinus(calibratorPrivate.getR_PSI()).abs() / uCPosition.getValueComplex().abs());
			}
		}
		return uCPosition;
	}
	private void showSlice (int iSource, String title) {
		TBuffer buff;
		buff = new TBuffer(getSliceBuffer(iSource));
		title = getName() + ": " + title;
		buff.setName(title);
		JFrame frame = buff.show(title);
		// Debug viewer. Cancel stops the run.
		if (TDialog.showMessage("\n\tSee '" + title + "'\n\n\tResume?").equals(ANSWER.CANCEL))
			VBException.stopHere("User's debug stop");
		frame.dispose();
	}
	private void showSlice (TBuffer buff, TAxis axis, String title) {
		buff = new TBuffer(buff);
		TAnyData aData = new TAnyData(buff, axis == null ? axisPSI : axis);
		title = getName() + ": " + title;
		buff.setName(title); 
		aData.setName(title);
		aData.reComputeMinMax();
		JFrame frame = aData.show(title);
		if (TDialog.showMessage("\n\tSee '" + title + "'\n\n\tResume?").equals(ANSWER.CANCEL))
			VBException.stopHere("User's debug stop");
		frame.dispose();
	}
	public TComplex getRPole() {
		return cR0;
	}
	private void subFrames() {
		final int szFSub = 9,																	/* A SIZE OF THE CLIPPED FRAME SUB-IMAGE */
				  iN0 = 5, iN1 = 16;
		final TPoint pt = new TPoint();
		final TVector xG = new TVector(cR0.real, cR0.imag);										/* THE POLE WITHOUT INDEX AS IN THE NORMAL CODING */
		TBuffer buff = getSliceBuffer(0);
		// The fields are set from the local range, so funV and axisT cover only samples 5 to 15.
		this.iN0 = iN0;
		this.iN1 = iN1;
		iFunMode = +0 + (1 << 1);
		try {
			funRsAndCenter.funV(xG);
		} catch (Exception e) {
			e.printStackTrace();
		}
		String strFile;
		File file, fileDir;
		for (int i = iN0; i < iN1; i++) {
			// axisT was filled from iN0 onward, so its index is shifted by iN0.
			strFile = axisT.getAxisValueUnit(i - iN0).getValueDateTime().toString();
			strFile = strFile.replaceAll(":", "");
			// The file name is the sample time without colons and with spaces turned into dots,
			// plus ".fits".
			strFile = strFile.replaceAll(" ", ".");
			strFile += ".fits";
			fileDir = stars.getFile().getParentFile();
			file = new File(fileDir, strFile);							/* INPUT FITS FILE */
			try {
				TAnyEndianFileInputStream inS = new TAnyEndianFileInputStream(file, true);
				TFitsHeader head = new TFitsHeader(inS);
				inS.close();
				if (true) {
					pt.operatorAssign(buff.cPointer()[this.iN0]);					/* CALCULATE AND CLIP A SZFxSZF SUB-FRAME */
					// A 9x9 region centered on the point. szFSub >> 1 = 4, so it spans x-4 to x+4.
					head = head.getRegion(new Rectangle(pt.x - (szFSub >> 1), pt.y - (szFSub >> 1), szFSub, szFSub));
					strFile = getName() + " @ " + axisT.getAxisValueUnit(i - iN0).getValueDateTime().toString();
					head.setName(strFile);
					head.show(strFile).dispose();
				} else {
					pt.operatorAssign(buff.cPointer()[i]);									/* CREATE SUB-FRAME HDU */
					head = new TFitsHeader(head, pt.x - (szFSub >> 1), szFSub, pt.y - (szFSub >> 1), szFSub);
					head.write(new File(file.getAbsolutePath() + String.format(".subFrame.%dx%d.fits", szFSub, szFSub)));
				}
			} catch (VBException e) {
				e.printStackTrace();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}
		// Restores the full sample range and mode 0.
		this.iN1 = -1;
		this.iN0 = -1;
		iFunMode = +0 + (0 << 1);
		VBException.stopHere("\n\t\t\tDEBUG STOP.");
	}
	/**
	 * @return the source HDU stars
	 */
	public TelleTo_2 getHduStars() {
		return hduStars;
	}
	/**
	 * @param hduStars the source HDU stars to set
	 */
	public void setHduStars(TelleTo_2 hduStars) {
		this.hduStars = hduStars;
	}
	/**
	 * @param desc
	 * @return 0/indexRvector, 1/indexDecl or 4/indexPoleCenter, 5/indexRadius
	 */
	public final static int parseDataIndex(String desc) {
		int index = 0;
		if (desc != null) {
			desc = desc.toLowerCase();
			// The tests run in order. "Star's radius" gives 5, "Pole position" gives 4, any text
			// with "pow" gives 1. Everything else, including null and "coordinates", gives slice
			// 0.
			if (desc.contains("star") && desc.contains("radi"))
				index = indexRcenterPSI;
			else if (desc.contains("pole") && desc.contains("position"))
				index = indexPoleCenter;
			else if (desc.contains("pow"))
				index = indexDecl;
		}
		return index;
	}
	/**
	 * Returns the trajectory data named {@code desc}.
	 * @param saveTo a instance to be stored into or <code>null</code> to new one
	 * @return the trajectory data named {@code desc}
	 */
	public TBuffer getTrajectoryBuffer(String desc, TBuffer saveTo) {
		int indx = parseDataIndex(desc);
		TBuffer buff = getSliceBuffer(indx);
		if (saveTo == null)
			saveTo = new TBuffer(buff);
		else
			saveTo.copyFrom(buff);
		return saveTo;
	}
	/**
	 * Extracts data of type TAnyData named {@code desc} to {@code saveTo}.
	 * If {@code saveTo} is null a new TAnyData will be created.
	 * @param desc a textual description
	 * @param saveTo a instance to be stored into or <code>null</code> to new one
	 * @return the stored TAnyData
	 */
	public TAnyData getTrajectoryData(String desc, TAnyData saveTo) {
		TBuffer buff = null;
		boolean ok = true; 
		if (saveTo == null) {
			buff = getTrajectoryBuffer(desc, buff);
			saveTo = new TAnyData(buff);
		} else
			buff = getTrajectoryBuffer(desc, saveTo.getSliceBuffer());
		saveTo.setType(buff.getType());
		saveTo.setName(desc == null ? "Trajectory data null" : desc);
		saveTo.setName(getName() + ": "+ saveTo.getName());
		ok = ok && (saveTo.getAxis(0).getType() == getAxis(-1).getType());
		ok = ok && (saveTo.getAxis(0).getSize() == getAxis(-1).getSize());
		if(!ok) {
			// The time axis is copied when the type or size differs from this star's.
			saveTo.setAxis(0, new TAxis(getAxis(-1)));
		}
		saveTo.computeDimensions();
		return saveTo;
	}
	/**
	 * Return 1xN Buffer with <code>DataType.COMPLEX</code> stored values.
	 */
	public TBuffer getR() {
		return getSliceBuffer(parseDataIndex("coordinates"));
	}
	/**
	 * Returns TUnit with position and maximum allowance of the best candidate for Polaris.
	 * @return TUnit
	 */
	public TUnit getPolarisCircle() {
		TUnit uPole = null;
		TBuffer buffStatX = null;
		uPole = new TUnit("Pole X, Y, sigmaR", new TVector(3), Unit.PIX);
		// Statistics mode 1 takes the real part (x) and mode 2 the imaginary part (y). Element 0
		// is the mean and element 1 the deviation.
		buffStatX = getStatistics(1, parseDataIndex("Pole position"), null);
		uPole.getValueVector().set(0, buffStatX.dPointer()[0]);
		uPole.getValueVector().set(2, buffStatX.dPointer()[1]);
		buffStatX = getStatistics(2, parseDataIndex("Pole position"), buffStatX);
		uPole.getValueVector().set(1, buffStatX.dPointer()[0]);
		// Combines the x and y deviations. For example 3 and 4 give 5.
		uPole.getValueVector().set(2, Math.hypot(buffStatX.dPointer()[1], uPole.getValueVector().get(2).doubleValue()));
		return uPole;
	}
	/**
	 * Returns true if the last point in the list is before {@code date} and
	 * at most 2 pixels away from {@code point}.
	 *
	 * @param point the candidate next point
	 * @param date the time of the candidate next point
	 * @return true if the last point is close enough
	 */
	public boolean isNeighbourStar(TComplex point, TDateTime date) {
		boolean ok = true;
		int i = getDimension(1)-1;
		// An empty trajectory gives i = -1 and returns false.
		ok = ok && (i >= 0);
		// The last sample must be strictly earlier than date.
		ok = ok && (getAxis(1).getAxisValueUnit (i).getValueDateTime().isLT(date));
		ok = ok && (getR().cPointer()[i].operatorMinus(point).abs() <= 2);
		return ok;
	}
	/**
	 * Adds a slice at the end of the given axis containing a value for each
	 * trajectory element.
	 *
	 * @param axis the axis to be extended (negative for the last one).
	 * @param uAxisPoint the axis point to be added.
	 * @param puDataValues the data values of the new slice
	 */
	public void addDataSlice(int axis, TUnit uAxisPoint, TUnit... puDataValues) {
		if(axis < 0)
			axis = getRank() - 1;
		// Keeps existing data when the dimensions grow.
		setKeepOldDataAllocate(true);
		if (axis == 0) {
			getAxis(axis).addPoint(uAxisPoint);
			int axisPointIndex = getAxis(axis).getSize() - 1;
			// Adds one parameter slice. Only complex slices are supported.
			setDimensions(getAxis(axis).getSize(), Math.max(puDataValues.length, getDimension(1)));
			TBuffer buff = getSliceBuffer(axisPointIndex);
			switch (buff.getType()) {
				case COMPLEX : {
						for (int i = 0; i < puDataValues.length; i++) {
							buff.cPointer()[i].operatorAssign(puDataValues[i].getValueComplex());
						}
					}
					break;
				default:
					VBException.stopHere(TSystem.className(this)+".addDataSlice(int iAxis, TUnit uAxisPoint, TUnit... puDataValues): Unimplemented for type "+buff.getType());
			}
		} else if (axis == getRank()-1) {
			getAxis(axis).addPoint(uAxisPoint);
			int axisPointIndex = getAxis(axis).getSize() - 1,
				dim0 = getDimension(1),
				dim1 = getAxis(axis).getSize();
			dim0 = Math.max(puDataValues.length, dim0);
			// The dimensions are set only while fewer than two time points exist. After that each
			// slice buffer is lengthened on its own.
			if(dim1 < 2)
				setDimensions(dim0, dim1);
			for (int i = 0; i < puDataValues.length; i++) {
				if(puDataValues[i] instanceof TUnit) {
					TBuffer buff = getSliceBuffer(i);
					buff.setLength(dim1);
					buff.setType(puDataValues[i].getType());
					switch (buff.getType()) {
					case COMPLEX:
							buff.cPointer()[axisPointIndex].operatorAssign(puDataValues[i].getValueComplex());
						break;
					default:
						VBException.stopHere(TSystem.className(this)+".addDataSlice(int iAxis, TUnit uAxisPoint, TUnit... puDataValues): Unimplemented for type "+buff.getType()
									);
					}
				}
			}
		} else
			VBException.stopHere();
		computeDimensions();
	}
	/**
	 * Sets the slice at {@code iIndex} of the given axis containing a value
	 * for each trajectory element.
	 *
	 * @param iAxis the axis of the slice (negative for the last one).
	 * @param iIndex the axis point slice to be set.
	 * @param uAxis the axis point value(s) to set
	 * @param puDataValues data values to set
	 */
	public void setDataSlice(int iAxis, int iIndex, TUnit uAxis, TUnit[] puDataValues) {
		if(iAxis < 0)
			iAxis = getRank() - 1;
		TAxis axis = null;
		if (iAxis == 0) {
			axis = getAxis(iAxis);
			axis.getAxisValueUnit(iIndex).setValue(uAxis);
			TBuffer buff = getSliceBuffer(iIndex);
			switch (getType()) {
			case COMPLEX:
				for (int i = 0; i < puDataValues.length; i++)
					buff.cPointer()[i].operatorAssign(puDataValues[i].getValueComplex());
				break;
			default:
					VBException.stopHere();
			}
		} else if (iAxis == getRank() - 1) {
			axis = getAxis(iAxis);
			axis.getAxisValueUnit(iIndex).setValue(uAxis);
			for (int i = 0; i < puDataValues.length; i++) {
				TBuffer buff = getSliceBuffer(i);
				if(puDataValues[i] instanceof TUnit) {
					buff.setType(puDataValues[i].getType());
					switch (getType()) {
						case COMPLEX:
								buff.cPointer()[iIndex].operatorAssign(puDataValues[i].getValueComplex());
							break;
						default:
							VBException.stopHere();
					}
				}
			}
		} else {
			VBException.stopHere();		
		}
		// iIndex must already exist on the axis. Only complex data is supported.
		axis.computeMinMax(false);
	}
	/**
	 * String that represents or outputs defined populated minimum size TStar.
	 */
	@Override
	public String toString() {
		String aString = getName();
		aString = aString.concat(String.format("[%d], observed for %s",
											   getDimension(-1),
											   TDateTime.toStringTimeDelta(getAxis(-1).getMaxUnit().getValueDouble() - getAxis(-1).getMinUnit().getValueDouble())
											   ));
		aString = aString.concat(String.format("\n\t spans:"));
		double[] mm = null, mm_x, mm_y;
		mm_x = getSliceBuffer(0).real(null).minmaxJ(mm);
		aString = aString.concat(String.format("\n\t X{%g <-> %g}=|%g|",
											   mm_x[0], mm_x[1], mm_x[1] - mm_x[0]));
		mm_y = getSliceBuffer(0).imag(null).minmaxJ(mm_x);
		aString = aString.concat(String.format("\n\t Y{%g <-> %g}=|%g|",
											   mm_y[0], mm_y[1], mm_y[1] - mm_y[0]));
		TDateTime dtMinMax[] = new TDateTime[] {
				getAxis(-1).getAxisValueUnit(0).getValueDateTime(),
				getAxis(-1).getAxisValueUnit(-1).getValueDateTime()};
		aString = aString.concat(String.format("\n\t t{%s <-> %s}=|%s|",
											   dtMinMax[0].toString(), dtMinMax[1].toString(),
											   TDateTime.deltaString(dtMinMax[1].getTime() - dtMinMax[0].getTime())
											   ));
		aString = aString.concat(String.format("\n\t statistics:"));
		TBuffer buffStatX = null;
		buffStatX = getStatistics(1, parseDataIndex("Star's radius"), null);
		aString = aString.concat(String.format("\n\t %3s = %g %c |%g| [pix]",
											   "R", buffStatX.dPointer()[0],
											   (int) '\u00B1', buffStatX.dPointer()[1]));
		buffStatX = getStatistics(2, parseDataIndex("Star's radius"), buffStatX);
		aString = aString.concat(String.format("\n\t %3s = %g %c |%g| [DEG]",
											   "PSI", buffStatX.dPointer()[0] * 57.29577951308232,
											   (int) '\u00B1', buffStatX.dPointer()[1] * 57.29577951308232));
		buffStatX = getStatistics(1, parseDataIndex("Pole position"), buffStatX);
		aString = aString.concat(String.format("\n\t %3s = %g %c |%g| [pix]",
											   "POLE_X", buffStatX.dPointer()[0],
											   (int) '\u00B1', buffStatX.dPointer()[1]));
		buffStatX = getStatistics(2, parseDataIndex("Pole position"), buffStatX);
		aString = aString.concat(String.format("\n\t %3s = %g %c |%g| [pix]",
											   "POLE_Y", buffStatX.dPointer()[0],
											   (int) '\u00B1', buffStatX.dPointer()[1]));
		TUnit uPole = getPolarisCircle();
		if(uPole != null)
			aString = aString.concat(String.format("\n\t %3s = {%g, %g} %c |%g| [pix]",
										   "POLE",
										   uPole.getValueVector().get(0),
										   uPole.getValueVector().get(1),
										   (int) '\u00B1', uPole.getValueVector().get(2)));
		return aString;
	}
	/**
	 * Unusual to-string method for saving into data file.
	 */
	public String toStringSave() {
		String aString;
		int tSize = getDimension(1),
			xSize = getDimension(0);
		aString = getName()+": trajectory["+getDimension(1)+"] ->\n\t{\n";
		TBuffer buffer = null;
		// One line per time sample, listing the real and imaginary parts of every slice.
		for (int i = 0; i < tSize; i++) {
			aString = aString.concat(String.format("\tImage coordinates[%d]: {", xSize));
			for(int ix = 0; ix < xSize; ix++) {
				buffer = getSliceBuffer(ix);
				aString = aString.concat(String.format("%g, %g", buffer.cPointer()[i].real, buffer.cPointer()[i].imag));
				if(ix + 1 < xSize)
					aString = aString.concat(String.format(", "));
			}
			aString = aString.concat(String.format("} at %s\n", getAxis(1).getAxisValueUnit(i).getValueDateTime().toString()));
		}
		aString = aString.concat("\t}");
		return aString;
	}
	/**
	 * Add more point to the data of TStar.
	 * @param theUPoint the measured point values
	 * @param aUBgr the background values
	 * @param dt the time of the point
	 */
	public void addTrajectoryPoint(TUnit theUPoint, TUnit aUBgr, TDateTime dt) {
		// Vector indices 3 and 5 are the x and y position, 0 the total power, 4 and 6 the sigmas.
		// Index 1 of aUBgr is the background.
		TUnit	theDataPoint = new TUnit("R vector", new TComplex(theUPoint.getValueVector().get(3).doubleValue(), theUPoint.getValueVector().get(5).doubleValue()), Unit.NONE),
				theDataPoint2 = new TUnit("Pow S_total/Bgr_average", new TComplex(theUPoint.getValueVector().get(0).doubleValue(), aUBgr.getValueVector().get(1).doubleValue()), Unit.NONE),
				theDataPoint3 = new TUnit("Sigma x/y", new TComplex(theUPoint.getValueVector().get(4).doubleValue(), theUPoint.getValueVector().get(6).doubleValue()), Unit.NONE),
				theDataPoint4 = new TUnit("(dx/dt)/(dy/dt)", new TComplex(Double.NaN, Double.NaN), Unit.NONE),
				theDataPoint5 = new TUnit("x/y Pole", new TComplex(Double.NaN, Double.NaN), Unit.NONE),
				theDataPoint6 = new TUnit("Rs/PSIs", new TComplex(Double.NaN, Double.NaN), Unit.NONE),
				theDataPoint7 = new TUnit("dtPast to estimate dx/dt and dy/dt", dt.operatorMinus(20*60.0), Unit.DATETIME);
		double dT;
		// Looks for a stored sample exactly 20 minutes earlier, then 10 minutes earlier. Without
		// one, the speed, pole and Rs/PSIs slices stay NaN for this point.
		int iT = getAxis(1).indexOf(theDataPoint7, false);
		if(iT < 0) {
			theDataPoint7.getValueDateTime().operatorPlusAssign(10*60.0);
			iT = getAxis(1).indexOf(theDataPoint7, false);
		}
		if(iT >= 0) {
			dT = dt.getDouble() - getAxis(1).getAxisValueUnit(iT).getValueDateTime().getDouble();
			TComplex cPast = getSliceBuffer(0).cPointer()[iT];
			theDataPoint4.getValueComplex().operatorAssign(theDataPoint.getValueComplex());
			theDataPoint4.getValueComplex().operatorMinusAssign(cPast);
			// Velocity in pixels per second from the chosen past sample to this point.
			theDataPoint4.getValueComplex().operatorMultAssign(1 / dT);
			/* the speed divided by the Earth rotation rate gives the radius */
			theDataPoint6.getValueComplex().real = Math.sqrt(theDataPoint4.getValueComplex().abs2() / 5.288496871297023e-09);
			double dT0 = dt.getDouble() % 86400.0;
			// The radius direction is perpendicular to the velocity. Subtracting the angle of the
			// day refers PSIs to the start of the day.
			theDataPoint6.getValueComplex().imag = Math.atan2(-theDataPoint4.getValueComplex().real, theDataPoint4.getValueComplex().imag);
			theDataPoint6.getValueComplex().imag -= 7.27220521664304e-05 * dT0;
			// Wraps PSIs into (-π, π].
			theDataPoint6.getValueComplex().imag = Math.atan2(Math.sin(theDataPoint6.getValueComplex().imag), Math.cos(theDataPoint6.getValueComplex().imag));
			theDataPoint5.getValueComplex().operatorAssign(theDataPoint.getValueComplex());
			// Pole = position - Rs*exp(i*(rate*t + PSIs)).
			theDataPoint5.getValueComplex().operatorMinusAssign(TComplex.expI(7.27220521664304e-05 * dT0 + theDataPoint6.getValueComplex().imag).operatorMultAssign(theDataPoint6.getValueComplex().real));
		}
		// Adds six complex slices in the order described by toStringHeader. parseDataIndex relies
		// on this order.
		addDataSlice(1, new TUnit("t", dt, Unit.DATETIME), theDataPoint, theDataPoint2, theDataPoint3, theDataPoint4, theDataPoint5, theDataPoint6);
	}
	/**
	 * Returns a description of the trajectory slices
	 * @return a text description of the trajectory elements
	 */
	public String toStringHeader() {
		String str = "trajectory elements: ";
		int xSize = getDimension(0);
		for(int ix = 0; ix < xSize; ix++) {
			// Slice ix fills text positions 2*ix and 2*ix+1. More than six slices stops.
			switch(ix) {
			case 0:
				str = str.concat(String.format("[%d]", ix * 2));
				str = str.concat("=x, ");
				str = str.concat(String.format("[%d]", ix * 2 + 1));
				str = str.concat("=y");
				break;
			case 1:
				str = str.concat(String.format("[%d]", ix * 2));
				str = str.concat("=PowSTotal(81 pix), ");
				str = str.concat(String.format("[%d]", ix * 2 + 1));
				str = str.concat("=PowBgrAve(280 pix)");
				break;
			case 2:
				str = str.concat(String.format("[%d]", ix * 2));
				str = str.concat("=sigma_x, ");
				str = str.concat(String.format("[%d]", ix * 2 + 1));
				str = str.concat("=sigma_y");
				break;
			case 3:
				str = str.concat(String.format("[%d]", ix * 2));
				str = str.concat("=dX/dT, ");
				str = str.concat(String.format("[%d]", ix * 2 + 1));
				str = str.concat("=dY/dT");
				break;
			case 4:
				str = str.concat(String.format("[%d]", ix * 2));
				str = str.concat("=xPole, ");
				str = str.concat(String.format("[%d]", ix * 2 + 1));
				str = str.concat("=yPole");
				break;
			case 5:
				str = str.concat(String.format("[%d]", ix * 2));
				str = str.concat("=Rs, ");
				str = str.concat(String.format("[%d]", ix * 2 + 1));
				str = str.concat("=PSIs");
				break;
			default:
				VBException.stopHere();
			}
			if(ix + 1 < xSize)
				str = str.concat(", ");
		}
		return str;
	}
	public void write(TAnyEndianFileOutputStream outStream) {
		outStream.writeln(toStringSave());
	}
	/**
	 * Adds the footprints of the trajectory points to {@code to}.
	 * If {@code xColor} is <code>null</code> the total power of each point
	 * is used as value, otherwise {@code xColor}.
	 */
	public void fillTrajectoryImage(Integer xColor, TelleTo_2 to) {
		if(to != null) {
			double dVal = 1023;
			TBuffer buffData0 = getSliceBuffer(0);
			TBuffer buffData1 = getSliceBuffer(1);
			int nD = getDimension(1);
			for (int i=0; i < nD; i++) {
				if (xColor == null)
					dVal = buffData1.cPointer()[i].real;
				else
					dVal = (double)xColor.intValue();
				// Values are capped at 65504.
				dVal = Math.min(65504.0, dVal);
				to.addStarFootPrint(buffData0.cPointer()[i].real, buffData0.cPointer()[i].imag, dVal);
			}
		}
	}
	public TBuffer getStatistics (int iWhat, int iSCenters, TBuffer outBuff) {
		outBuff = TBuffer.statisticsCenteredComplex(iWhat, getSliceBuffer(iSCenters), 2, outBuff);
		return outBuff;
	}
	public void drawPolaris(BufferedImage bm) {

		Graphics g = bm.getGraphics();
		TUnit uPoleCircle = getPolarisCircle();		
		if(uPoleCircle != null) {
			Rectangle rectPole = new Rectangle();
			rectPole.x = (int)Math.round(uPoleCircle.getValueVector().get(0).doubleValue());
			rectPole.y = (int)Math.round(uPoleCircle.getValueVector().get(1).doubleValue());
			rectPole.width = (int)Math.round(uPoleCircle.getValueVector().get(2).doubleValue());
			// The radius is at least 3 pixels. The square side is 2r+1. For example r=3 at
			// (100,50) gives (97,47,7,7).
			rectPole.width = Math.max(3, rectPole.width);
			rectPole.x -= rectPole.width;
			rectPole.y -= rectPole.width;												
			rectPole.width = rectPole.height = (rectPole.width << 1) + 1;
			Color c = g.getColor();
			g.setColor(Color.RED);
			g.drawOval(rectPole.x, rectPole.y, rectPole.width, rectPole.height);	
			g.setColor(c);
		}
	}
	/**
	 * Calculates the average Hour Angle of the track in (-Pi, +Pi].
	 * @return the average Hour Angle of the track in degrees, or null.
	 */
	public TUnit getStatHA() {
		TUnit uHAstat = null;
		TBuffer buffPSIs, buffStatistics = null;
		buffPSIs = getSliceBuffer(parseDataIndex("Star's radius"));		
		if(buffPSIs != null) {
			buffPSIs = new TBuffer(buffPSIs);
			TBuffer.removeNaNs(buffPSIs);
			int mBuffsPSIs = buffPSIs == null ? 0 : buffPSIs.getLength();
			// At least three non-NaN samples are needed. Otherwise the result is null.
			if (mBuffsPSIs > +2) {
			int ityp = 2; 									/* Avg shift and standard abs shift deviation */
			buffStatistics = null;
			buffStatistics = TBuffer.statisticsCenteredComplex(ityp, buffPSIs, 2, buffStatistics);
			if(buffStatistics != null) {
				if(stars == null)
					VBException.stopHere(TSystem.className(this)+".getCPosition(): stars = "+stars);
				double dDiffPSI0 = 0.08726646259971647;				/* 5 DEG */
				// Only holder version 1 is handled. It shifts the mean angle by 5° and wraps it to
				// (-π, π].
				switch (stars.getVersion()) {
					case 1 :
						buffStatistics.dPointer()[0] = Math.atan2(Math.sin(buffStatistics.dPointer()[0] + dDiffPSI0), Math.cos(buffStatistics.dPointer()[0] + dDiffPSI0));
						break;
					default : 
						VBException.stopHere(TSystem.className(this)+".getCPosition(): unimplemented stars.getVersion() = "+stars.getVersion());
				}
				// Holds mean, deviation and sample count, in degrees. getCPosition converts it to
				// radians.
				uHAstat = new TUnit("Stat HA (Hour Angle)", new TVector(3), Unit.DEG);
				uHAstat.getValueVector().set(0, buffStatistics.dPointer()[0] * 57.29577951308232);
				uHAstat.getValueVector().set(1, buffStatistics.dPointer()[1] * 57.29577951308232);
				uHAstat.getValueVector().set(2, (double) mBuffsPSIs);
				}
			}
		}
		return uHAstat;
	}
	/**
	 * Calculates the average radial distance of the track in [pix].
	 * <p>
	 * The result depends on iMode like:
	 * <ul>
	 * <li>iMode = 1 - the radius and its deviation found by the minimization
	 * of getCPosition();</li>
	 * <li>otherwise - the statistics of the stored radius slice.</li>
	 * </ul>
	 * @return the average radial distance/track in [pix], or null.
	 * @see TStar#getStatCenter()
	 * @see TStar#getStatHA()
	 */
	public TUnit getStatRS(int iMode) {
		TUnit uRstat = null;
		TBuffer buffPSIs, buffStatistics = null;
		switch (iMode) {
			case 1 :
				getCPosition();
				// Holds |cR_s_expPSI|, the radius deviation and the sample count. This relies on
				// getCPosition having run its fit.
				uRstat = new TUnit("Stat RS (Radius Star's), try 1", new TVector(cR_s_expPSI.abs(), cR_S.imag, getDimension(-1)), Unit.PIX);
				break;
			default :
				buffPSIs = getSliceBuffer(parseDataIndex("Star's radius"));
				if(buffPSIs != null) {									/* FROM ITS ARC SEGMENTS */
					buffPSIs = new TBuffer(buffPSIs);
					TBuffer.removeNaNs(buffPSIs);
					int mBuffsPSIs = buffPSIs == null ? 0 : buffPSIs.getLength();
					if (mBuffsPSIs > +2) {
						int ityp = 1; 					/* Avg shift and standard abs shift deviation */
						buffStatistics = null;
						buffStatistics = TBuffer.statisticsCenteredComplex(ityp, buffPSIs, 2, buffStatistics);
						if(buffStatistics != null) {
							uRstat = new TUnit("Stat RS (Radius Star's)", new TVector(3), Unit.PIX);
							uRstat.getValueVector().set(0, buffStatistics.dPointer()[0]);
							uRstat.getValueVector().set(1, buffStatistics.dPointer()[1]);
							uRstat.getValueVector().set(2, (double) mBuffsPSIs);
						}
					}
				}
		}
		return uRstat;
	}
	/**
	 * Calculates the pole (center of rotation) of the track in [pix].
	 * <p>
	 * The pole is taken from the minimization of getCPosition(); the
	 * statistics of the stored pole slice are the alternative.
	 * @return the pole, its deviations and the number of samples in [pix].
	 * @see TStar#getStatRS(int)
	 * @see TStar#getStatHA()
	 */
	public TUnit getStatCenter() {
		TUnit uCenterStat = null;
		TBuffer buffPSIs, buffStatistics = null;
		// The fitted pole is always used. The vector is {x, y, σ, σ, count}.
		switch (1) {
			case 1 :
				getCPosition();
				uCenterStat = new TUnit("Stat Pole (center of rotation), try 1", new TVector(cR0.real, cR0.imag, cR_S.imag , cR_S.imag, getDimension(-1)), Unit.PIX);
				break;
			default:
				buffPSIs = getSliceBuffer(parseDataIndex("Pole position"));
				if(buffPSIs != null) {
					TBuffer.removeNaNs(buffPSIs);
					int mBuffsPSIs = buffPSIs == null ? 0 : buffPSIs.getLength();
					if (mBuffsPSIs > +2) {
						int ityp = 1; 					/* Avg shift and standard abs shift deviation */
						buffStatistics = null;
						buffStatistics = TBuffer.statisticsCenteredComplex(ityp, buffPSIs, 2, buffStatistics);
						if(buffStatistics != null) {
							uCenterStat = new TUnit("Stat Pole (center of rotation)", new TVector(5), Unit.PIX);
							uCenterStat.getValueVector().set(0, buffStatistics.dPointer()[0]);
							uCenterStat.getValueVector().set(2, buffStatistics.dPointer()[1]);
							buffStatistics = TBuffer.statisticsCenteredComplex(2, buffPSIs, 2, buffStatistics);
							uCenterStat.getValueVector().set(1, buffStatistics.dPointer()[0]);
							uCenterStat.getValueVector().set(3, buffStatistics.dPointer()[1]);
							uCenterStat.getValueVector().set(4, (double) mBuffsPSIs);							
						}
					}
				}
		}
		return uCenterStat;
	}
	/**
	 * Draws the catalogue positions and the star trajectories at the sample times.
	 * @return the last drawn image.
	 */
	public BufferedImage drawTrajectory(TCalibrator calib, BufferedImage layers, TPlotPanel comm, boolean drawCatalog, TPlotImage layerTrajectories) {
		if(calib != null && layers != null && comm != null) {
			TAxis axis = null;
			boolean changed;
			calib.drawAxes(layerTrajectories, true);
			BufferedImage layersSave = VBGraphics.clone(layers, null);
			axis = getAxis(-1);
			Point pLastImage = new Point(-1,-1);
			for (int is = 0; is < axis.getSize(); is++) {
				changed = false;
				if(layerTrajectories != null) {
					layerTrajectories.fill(Color.GRAY, false);
					calib.drawAxes(layerTrajectories, false);
				}
				// Each time sample starts again from the saved base layers.
				layers = VBGraphics.clone(layersSave, layers);
				TDateTime dAxis = axis.getAxisValueUnit(is).getValueDateTime();
				TCatalogueStar catalogStar = catalogued;
				if(drawCatalog && getCatalog() != null) {
					for (TUnit u : getCatalog())
						if (u instanceof TCatalogueStar)
							changed |= ((TCatalogueStar)u).drawPosition(calib, layers, dAxis, pLastImage, layerTrajectories, false);
				} else if(catalogStar != null)
					changed = catalogStar.drawPosition(calib, layers, dAxis, pLastImage, layerTrajectories, false);
				if(changed) {
					comm.setPlotLabel(dAxis.toIsoformat());
					comm.repaint();
				}
				if(layerTrajectories != null && stars != null) {
					TUnit uCurSky = new TUnit("tSky", dAxis, Unit.DATETIME);
					Point ptA = new Point();
					for (int icts = 0; icts < stars.size(); icts++)
						if(stars.get(icts) instanceof TStar && ((TStar) stars.get(icts)).isStar) {
							final TStar aStarData = stars.get(icts);							
							// Only stars with a sample at exactly this time are drawn.
							int itCrs = aStarData.getAxis(-1).indexOf(uCurSky, false);
							if(itCrs >= 0) {
								TComplex c = aStarData.getR().cPointer()[itCrs];
								ptA.x = (int)Math.round(c.real); ptA.y = (int)Math.round(c.imag);
								layerTrajectories.drawCircle(ptA, 5, Color.BLUE, 1.0f, true, false);
								layerTrajectories.setPlotLabel(String.format("%s", uCurSky.toString()));
							}
						}
					if(layerTrajectories != null) {
						layerTrajectories.rePaint();
						// The pause animates the trajectory step by step.
						TSystem.sleep(20);
					}
				}
			}
		}
		return layers;
	}
	/**
	 * Compares the ratio of the positions of two image stars with the ratio of
	 * the positions of two catalogue stars.
	 *
	 * @return the catalogue stars in the matching order and the relative ratio,
	 *         or null if the angles do not agree within the position errors.
	 */
	private Object[] findCandidates(TStar aRelStar, TStar aStar, TCatalogueStar acScA, TCatalogueStar acScB) {
		Object[] arRes = null;
		// The ratio of two complex positions cancels a common rotation and scale, so it can be
		// compared directly with the catalog ratio.
		TComplex cR0 = aRelStar.getCPosition().getValueComplex().operatorDivide(aStar.getCPosition().getValueComplex());
		TComplex cR0Err = new TComplex(getCPositionError().getValueComplex());
		cR0Err.operatorMultAssign(aStar.getCPositionError().getValueComplex());
		double dColError = cR0Err.angle();
		TComplex cR0cat = acScA.getCPosition().getValueComplex().operatorDivide(acScB.getCPosition().getValueComplex());
		TComplex cR0refA = cR0.operatorDivide(cR0cat);
		double dDCol = Math.abs(cR0refA.angle());
		// Multiplying the two unit error numbers adds their phases, so dColError is the combined
		// angular allowance. A match also requires that allowance to be below π/5 (36°).
		if(Math.abs(dDCol) < dColError
				&& dColError < 0.6283185307179586) {
			arRes = new Object[3];
			// When the magnitudes of the two ratios lie on different sides of 1, the catalog pair
			// is swapped and the residual ratio inverted to match.
			if(cR0.abs() > 1 && cR0cat.abs() > 1
					|| cR0.abs() < 1 && cR0cat.abs() < 1) {
				arRes[0] = acScA;
				arRes[1] = acScB;
				arRes[2] = cR0refA;
			} else {
				arRes[0] = acScB;
				arRes[1] = acScA;
				arRes[2] = TComplex.expI(0).operatorDivide(cR0refA);
			}
		}
		return arRes;
	}
	public void findCandidates(TPlotImage aImg) {
		TStar scStar;
		TCatalogueStar acScAbeg, acScA;
		if(stars == null || catalog == null)
			VBException.stopHere("NULL stars = "+stars+" or catalog = "+catalog);
		int iS0 = 0;
		if(iS0 < 0) VBException.stopHere(String.format("iS0 = %d", iS0));
		// Starts at index 1 of the holder and pairs this star with every other identified star.
		for (int iss = iS0+1; iss < stars.size(); iss++) {
			if(stars.get(iss) instanceof TStar && !equals(stars.get(iss))
					&& ((TStar)stars.get(iss)).isStar) {
				scStar = (TStar) stars.get(iss);
				int mM1Ctc = catalog.size() - 1;
				// Each unordered pair of catalog stars that are not Polaris is tried once, with
				// ic0 < icc.
				for (int ic0 = 0; ic0 < mM1Ctc; ic0++) {
					if(catalog.get(ic0) instanceof TCatalogueStar && !((TCatalogueStar) catalog.get(ic0)).isPolaris) {
						acScAbeg = catalog.get(ic0);
						for (int icc = ic0+1; icc < catalog.size(); icc++) {
							if(catalog.get(icc) instanceof TCatalogueStar && !((TCatalogueStar) catalog.get(icc)).isPolaris) {
								acScA = catalog.get(icc);
								try {
									TStarCatPair scPairCand = new TStarCatPair(this,
																		   acScAbeg, scStar, acScA,
																		   stars, catalog,
																		   aImg);
									TSystem.println("new scPair = "+scPairCand.toString());
									scPairCand.findNextPairs();
									TSystem.println(scPairCand.toStringChain());
								} catch (VBException e) {	/* Pairs that cannot be built are skipped */
								}
							}
						}
					}
				}
			}
		}
	}
	/**
	 * Returns the Vector of <code>TStarCandidate</code>'s to this star.
	 */
	public Vector<TStarCandidate> getCandidates() {
		return vCandidates;
	}
	/**
	 * Adds given tracking catalogue star candidate to the current vector
	 * of candidates, or increments its presence current amount of catalogue
	 * stars tracked for this star.
	 * @param catalogStar the <code>catalogue star</code>
	 * @param residCenter the current difference of this star to catalogued one
	 */
	public void addCandidate(TCatalogueStar catalogStar, TComplex residCenter) {
		int find = -1;
		TStarCandidate sc = null;
		for (int i = 0; i < vCandidates.size(); i++)
			if(vCandidates.get(i).catalogStar.equals(catalogStar)) {
				find = i;
				sc = vCandidates.get(find);
				break;
			} 
		if(find >= 0 && find < vCandidates.size()) {
			vCandidates.get(find).lCount++;
		} else {
			sc = new TStarCandidate(this, catalogStar, residCenter, commonCalibrator);
			vCandidates.add(sc);
		}
		sc.calibrator.update(this, sc.catalogStar);
	}
	public void sortCandidates() {
		TBuffer pdfCandidates = new TBuffer("PDF", DataType.DOUBLE, unit, vCandidates.size());
		TBuffer statAxed = null;
		TStarCandidate	scBest = null;
		if(vCandidates.size() > 0) {
			int iBest = +0;
			for (int is = 0; is < vCandidates.size(); is++)
				pdfCandidates.dPointer()[is] = vCandidates.get(is).lCount;
			// Element 3 of minmaxJ is used as the index of the candidate with the highest count.
			iBest = (int)Math.round(pdfCandidates.minmaxJ(null)[3]);
			scBest = vCandidates.get(iBest);
			String astroFrame = getName() + " <=> " + scBest.catalogStar.getName();
			TAnyData adCur = new TAnyData(pdfCandidates);
			adCur.setName(astroFrame);
			TBuffer.statisticsAxed(adCur, 1, true, statAxed);
			JFrame frame = adCur.show(astroFrame);
			if(TDialog.showMessage("Resume?").equals(ANSWER.CANCEL))
				VBException.stopHere();
			frame.dispose();
		}
		boolean removed = false;
		while (removed) {
			removed = false;
			for (int iv = 0; iv < vCandidates.size(); iv++)
				if(!getName().contains(vCandidates.get(iv).getName())) {
					vCandidates.remove(iv);
					removed = true;
					break;
				}
		}
		// Removes every candidate but the best one.
		removed = scBest != null;										/* REMOVE ALL OTHER CANDIDATES BUT THE BEST ONE */
		while (removed) {
			removed = false;
			for (int iv = 0; iv < vCandidates.size(); iv++)
				if(!scBest.equals(vCandidates.get(iv))) {
					vCandidates.remove(iv);
					removed = true;
					break;
				}
		}
	}
	public final static double LSTj2000_RAD(TDateTime time, double purDeclination) {
		double dT_GMST = time.getTime() - t2000r1970_MS - 43200000L;
		dT_GMST = dT_GMST * .001 / 86400.0;
		// Linear sidereal angle in degrees from the days since the reference. For example 0 days
		// gives 280.46°, and 1 day gives 641.446 % 360 = 281.446°.
		dT_GMST = (280.46061837 + 360.98564736629 * dT_GMST) % 360;
		dT_GMST = dT_GMST * 0.017453292519943295;
		// The parameter is added as an angle in radians. The sum is wrapped to (-π, π].
		dT_GMST += purDeclination;
		return Math.atan2(Math.sin(dT_GMST), Math.cos(dT_GMST));
	}
	private String reportRadii(int iOffsPos) {
		// Needs calibratorPrivate, which getCPosition creates.
		String aReportRadii = TSystem.println("%sR0={%g, %g} [pix]",
				TSystem.repeatString(" ", iOffsPos), cR0.real, cR0.imag);
		aReportRadii += TSystem.println("%sR_track=%g %c%g [pix]",
				TSystem.repeatString(" ", iOffsPos), cR_S.real, TSystem.symbolsMath[1], cR_S.imag);
		aReportRadii += TSystem.println("%sPSI=%g %c%g [DEG] @ {%g, %g} [pix]",
											TSystem.repeatString(" ", iOffsPos),
											cR_s_expPSI.angle() * 57.29577951308232,
											TSystem.symbolsMath[1],
											cTHETA.imag * 57.29577951308232,
							   				calibratorPrivate.getR_PSI().real, calibratorPrivate.getR_PSI().imag);
		return aReportRadii;
	}
	public void beam(TPlotImage outImage) {
		String aMsgLog = TSystem.println("%s ref %s %s", TSystem.repeatString("-", 13), getName(), TSystem.repeatString("-", 13));
		aMsgLog += reportRadii(+1);
		TComplex cCcd0 = new TComplex(calibratorPrivate.getDimensions()[0] >> 1, calibratorPrivate.getDimensions()[1] >> 1);
		TVector	axis0   = new TVector(cCcd0.real, cCcd0.imag),
				axis0def = new TVector(Math.cos((cCcd0.operatorMinus(cR0)).angle()), Math.sin((cCcd0.operatorMinus(cR0)).angle()));
		if(outImage != null) {
			Color clTrack = Color.MAGENTA;
			TPlotImage axes = outImage.addLayer(null);
			outImage.fill(Color.WHITE, true);
			String name = getName() + ": beam";
			float fWidth = 5;
			int   iOffs = 43;
			TPoint ptPole = new TPoint(cR0), ptI = new TPoint(), ptJ = new TPoint();
			TVector axis0Ends = axis0def.operatorMult(axis0.norm(), null);
			axis0Ends.operatorPlusAssign(axis0);
			outImage.drawCircle(ptPole, 13, clTrack, fWidth, false, false);
			outImage.drawString("Pole for " + getName(), ptPole, Color.RED, iOffs, false);
			ptI.operatorAssign(cCcd0);
			outImage.drawCircle(ptI, 13, Color.GREEN, fWidth, false, false);
			outImage.drawString("Sensor center", ptI, Color.GREEN, iOffs, false);		
			ptI.operatorAssign(ptPole);
			ptJ.operatorAssign(axis0Ends);
			axis0Ends.operatorMultAssign(fWidth);
			outImage.drawLine(ptI, ptJ, clTrack, fWidth, false);
			ptI.operatorAssign(drawTrack(outImage, Color.blue, false));
			outImage.drawString(getName() + "'s track", ptI, Color.blue, iOffs, true);
			TUnit uOmeg_t0 = new TUnit(String.format("%c", TSystem.symbolsGreekSmall[0]), 0.0, Unit.DEG);
			TUnit uOmeg_t1 = new TUnit(String.format("%c", TSystem.symbolsGreekSmall[0] + 1), 0.0, Unit.DEG);
			int mS0 = stars.size();
			TStar scCand; 
			TBuffer bgArrowTip = null;
			for(int is = 0; is < mS0; is++) {
				scCand = stars.get(is);
				if(scCand != null && scCand.isStar && !equalNames(scCand)) {
					axes.clear();
					ptJ.operatorAssign(scCand.cR0);
					axes.drawCircle(ptJ, 13, Color.BLACK, fWidth, false, false);
					axes.drawString(TSystem.Position.RIGHT_BOTTOM, "Pole for " + scCand.getName(), ptJ, Color.BLACK, iOffs, false);
					ptI.operatorAssign(scCand.drawTrack(axes, Color.black, false));
					axes.drawString(scCand.getName() + "'s track", ptI, Color.black, iOffs, false);
					bgArrowTip = scCand.getSliceBuffer(0);
					ptJ.operatorAssign(bgArrowTip.cPointer()[0]);
					axes.drawLine(ptPole, ptJ, Color.RED, fWidth, false);
					// Angle in degrees between this axis and the first sample of the other track,
					// seen from this pole.
					uOmeg_t0.setValue(TVector.angle(new TVector(bgArrowTip.cPointer()[0].operatorMinus(cR0)), axis0def) * 57.29577951308232);
					axes.drawString(uOmeg_t0.toString(), ptJ, Color.RED, iOffs+13, false);
					int iTmp = Math.max(0, bgArrowTip.getLength() - 1);
					ptJ.operatorAssign(bgArrowTip.cPointer()[iTmp]);
					axes.drawLine(ptPole, ptJ, Color.GREEN, fWidth, false);
					uOmeg_t1.setValue(TVector.angle(new TVector(bgArrowTip.cPointer()[iTmp].operatorMinus(cR0)), axis0def) * 57.29577951308232);
					axes.drawString(uOmeg_t1.toString(), ptJ, Color.GREEN, iOffs+13, false);
					/* the track crosses the beam when the end angles have opposite signs */
					boolean inside = Math.signum(uOmeg_t0.getValueDouble() * uOmeg_t1.getValueDouble()) < 0;
					outImage.rePaint();
					if(inside) {
						String aMsgRel = TSystem.println("%s rel %s IN  %s", TSystem.repeatString("+", 13), scCand.getName(), TSystem.repeatString("+", 13));
						aMsgRel += scCand.reportRadii(+3);			/* Relative IMAGES */
						scCand.iN1 = -1;
						scCand.iN0 = -1;
						// dPSIbase is the smaller of the two end angles. The scan starts from the
						// end with the larger angle, so it stops at the latest on the opposite
						// end, whose angle equals dPSIbase, and the index stays in range.
						double dPSIbase = Math.min(Math.abs(uOmeg_t0.getValueDouble()), Math.abs(uOmeg_t1.getValueDouble()));
						if(Math.abs(uOmeg_t1.getValueDouble()) <= Math.abs(uOmeg_t0.getValueDouble())) { 
							scCand.iN0 = 0;
							while (scCand.iN0 < bgArrowTip.getLength()) {
								uOmeg_t0.setValue(TVector.angle(new TVector(bgArrowTip.cPointer()[scCand.iN0].operatorMinus(cR0)), axis0def) * 57.29577951308232);
								if (Math.abs(uOmeg_t0.getValueDouble()) <= dPSIbase)
									break;
								scCand.iN0++;
							}
							ptJ.operatorAssign(bgArrowTip.cPointer()[scCand.iN0]);
							axes.drawLine(ptPole, ptJ, Color.RED, fWidth * 2, false);
							aMsgRel += TSystem.println("\t\t\tAdjusted %s.iN0 to %d for %g minimum angle [DEG]", scCand.getName(), scCand.iN0, dPSIbase);
						} else {
							scCand.iN1 = bgArrowTip.getLength() - 1; 
							while (scCand.iN1 >= 0) {
								uOmeg_t1.setValue(TVector.angle(new TVector(bgArrowTip.cPointer()[scCand.iN1].operatorMinus(cR0)), axis0def) * 57.29577951308232);
								if (Math.abs(uOmeg_t1.getValueDouble()) <= dPSIbase)
									break;
								scCand.iN1--;
							}
							ptJ.operatorAssign(bgArrowTip.cPointer()[scCand.iN1]);
							axes.drawLine(ptPole, ptJ, Color.GREEN, fWidth * 2, false);
							aMsgRel += TSystem.println("\t\t\tAdjusting %s.iN1 to %d to %g minimum angle [DEG]", scCand.getName(), scCand.iN1, dPSIbase);
						}
						// Clearing the cached units makes getCPosition refit over the restricted
						// sample range.
						scCand.uCPositionError = null;
						scCand.uCPosition = null;
						scCand.getCPosition();
						aMsgRel += scCand.reportRadii(+3);
						ptJ.operatorAssign(scCand.cR0);
						axes.drawCircle(ptJ, 13, Color.BLACK, fWidth, false, false);
						axes.drawString(TSystem.Position.RIGHT_BOTTOM, "NEW Pole for " + scCand.getName(), ptJ, Color.BLACK, iOffs, false);
						outImage.rePaint();
						TSystem.askProceed(true, aMsgLog + aMsgRel);				/* IN_BEAM */
						TSystem.sleep(1000);
						// Restores the full range and refits, so the candidate's position is not
						// left based on the partial track.
						scCand.iN1 = -1;
						scCand.iN0 = -1;
						scCand.uCPositionError = null;
						scCand.uCPosition = null;
						scCand.getCPosition();
					} else {
						String aMsgRel = TSystem.println("%s rel %s OUT %s", TSystem.repeatString("+", 13), scCand.getName(), TSystem.repeatString("+", 13));
						aMsgRel += scCand.reportRadii(+13);
						TSystem.sleep(1000);
					}
					axes.clear();
					outImage.rePaint();
				}
			}
			TSystem.println("%s ref %s %s\n", TSystem.repeatString("-", 13), getName(), TSystem.repeatString("-", 13));
			outImage.rePaint();
			if(TDialog.showMessage("\n\t"+name+"\n\n\tResume?").equals(ANSWER.CANCEL))
				VBException.stopHere("User's debug break");
			outImage.getLayers().remove(axes);
		}
	}	
	private TPoint drawTrack(TPlotImage outStream, Color trajectoryColor, boolean bUpdateGUI) {
		TPoint ptPrev = null, ptImg;
		if (outStream != null) {
			Color clPlot = (trajectoryColor == null) ? Color.blue : trajectoryColor;
			TBuffer buffData = getSliceBuffer(0);
			ptImg = new TPoint();
			// Returns the middle sample as the label anchor, or null for an empty track.
			int h = buffData.getLength();
			for(int i = 0; i < h; i++) {
				ptImg.operatorAssign(buffData.cPointer()[i]);
				outStream.drawCircle(ptImg, 5, clPlot, 1.0f, true, false);
				if (ptPrev == null) {
					if (i == h / 2) {
						ptPrev = new TPoint();
						ptPrev.operatorAssign(ptImg);
					}
				}
			}
			if(bUpdateGUI) outStream.rePaint();
		}
		return ptPrev;
	}
}
