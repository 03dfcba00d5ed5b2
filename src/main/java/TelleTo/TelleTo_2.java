/*
 * Tracks stars across a sequence of two-dimensional frames, holding each tracked star as an
 * element of this list. detectStars slides a 19x19 window over a frame's brightness buffer and
 * keeps windows whose first maximum sits at the centre. For each kept window it computes moments
 * of the central 9x9 box and of the surrounding background, then hands them to addStar, which
 * extends a neighbouring star or starts a new one and stamps a footprint into this object's own
 * header image. save writes the list as text that load parses back, and analyze flags stars by
 * hour-angle statistics, then drives the shared TCalibrator through pole finding and catalogue
 * matching. The header hdu, dims, calibrator and the current frame time are state shared by these
 * methods.
 */
package TelleTo;

import ZendaLix.System.IO.FITS.TFitsHeader;
import ZendaLix.System.IO.TAnyEndianFileInputStream;
import ZendaLix.System.IO.TAnyEndianFileOutputStream;
import ZendaLix.System.TSystem;
import ZendaLix.TAnyType;
import ZendaLix.TBuffer;
import ZendaLix.TComplex;
import ZendaLix.TDateTime;
import ZendaLix.TUnit;
import ZendaLix.VBException;
import ZendaLix.vizu.TPlotImage;

import DorsaVan.TVector;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Each star's position in the list is its identity: analyze picks stars by fixed indices, so the
 * order in which stars are detected or loaded matters.
 */
public class TelleTo_2 extends ArrayList<TStar>
{
	private static final long serialVersionUID = -8606792015107617595L;

	public final static int iSaturationValue = 65504;

	/**
	 * Copies at most two sizes into dims; extra values are ignored, and missing ones leave -1
	 * there. A null directory means the working directory. The output file is named after the
	 * runtime class, e.g. "<dir>/TelleTo_2.stars.txt".
	 */
	public TelleTo_2 (File fOutDirIn, int ... iDimensions) throws VBException
	{
		for (int i=0; i<Math.min (iDimensions.length, dims.length); i++)
		{
			dims[i] = iDimensions[i];
		}

		this.hdu = new TFitsHeader (16, iDimensions);

		// The calibrator takes site latitude and longitude from the freshly built header, so it
		// must be created after hdu.
		calibrator = new TCalibrator (
			hdu.getLatitudeRAD(),
			hdu.getLongitudeRAD(),
			dims[0],
			dims[1],
			this);

		if (fOutDirIn == null)
			fOutDir = new File (TSystem.getPWD());
		else
			fOutDir = new File (fOutDirIn.getAbsolutePath());

		this.fOutFile =
			new File (fOutDir.getAbsolutePath()
				+ File.separator
				+ this.getClass().getSimpleName()
				+ ".stars.txt");
	}
	/**
	 * Rebuilds the tracker from a file written by save. The output file goes to the working
	 * directory, and any failure to read or parse throws instead of leaving a half-built object.
	 */
	public TelleTo_2 (String sInFile) throws VBException
	{
		this.fInFile = new File (sInFile);

		this.fOutFile = new File (TSystem.getPWD(), this.getClass().getSimpleName() + ".stars.txt");

		if (!fInFile.exists() || !fInFile.canRead())
		{
			throw new VBException (
				TSystem.className (this) + ".TelleTo(String filePath=" + sInFile + "): can't read");
		}
		else
		{
			String sError = load (this.fInFile);

			// without a parsed header there is no HDU to calibrate against
			if (sError != null)
				throw new VBException (sError);

			// Built only after load succeeded, because load is what sets hdu and dims from the
			// file's header line.
			calibrator = new TCalibrator (
				hdu.getLatitudeRAD(),
				hdu.getLongitudeRAD(),
				dims[0],
				dims[1],
				this);
		}
	}


	/**
	 * Passed to every star in analyze and fed matches there, so stars and tracker share one
	 * instance.
	 */
	private TCalibrator calibrator = null;

	public TCalibrator getCalibrator ()
	{
		return calibrator;
	}


	private int version = 1;

	private TFitsHeader hdu;

	private File fOutDir;
	private File fOutFile;

	private File fInFile;

	/**
	 * Window geometry: a half-width of 9 gives a 19x19 window of 361 pixels, and a half-width of 4
	 * gives a 9x9 star box of 81 pixels, which leaves 280 background pixels.
	 */
	public final static int dXY = 9;
	public final static int nPix = 2*dXY +1;
	public final static int nPixRegion = nPix*nPix;

	public final static int dXYStar = 4;
	public final static int nPixStarSide = 2*dXYStar +1;
	public final static int nPixStar = nPixStarSide*nPixStarSide;

	public final static int nPixBgr = nPixRegion - nPixStar;

	public final int getVersion ()
	{
		return version;
	}


	/**
	 * Scratch copy of the current window, overwritten for every window position in detectStars.
	 */
	private int[][] pRegion = new int [nPix] [nPix];

	/**
	 * Stays {-1,-1} until a constructor or the header line read by load sets it.
	 */
	private int[] dims = {-1,-1};
	/**
	 * Returns the internal array itself, so a caller that writes into it changes this tracker's
	 * dimensions.
	 */
	public int[] getDimensions ()
	{
		return dims;
	}
	/**
	 * Reused scratch pair handed to toLinearIndex for each window pixel.
	 */
	private int[] indices = {-1,-1};

	/**
	 * Kept between frames and passed back into getBrightness, which may refill it instead of
	 * allocating a new one.
	 */
	private TBuffer buffBrightness = null;
	/**
	 * Time of the frame being scanned, set by detectStars and read by addStar; addStar is only
	 * reached after it is set.
	 */
	private TUnit udtCurrent;

	private TStarCatalogue catalogue = null;
	/**
	 * Created lazily on first call; analyze calls this first, so its later direct reads of the
	 * field see a non-null catalogue.
	 */
	public TStarCatalogue getCatalogue ()
	{
		if (catalogue == null)
		{
			catalogue = new TStarCatalogue (null);
		}
		return catalogue;
	}

	/**
	 * Renders this tracker's own header, which holds either the detection footprints or the
	 * trajectories drawn by getImageTrajectory.
	 */
	public BufferedImage getImage ()
	{
		return hdu.getImage(null);
	}

	/**
	 * Fills a 9x9 square centred on the truncated position with the truncated peak, clipped to the
	 * image. For example, a centre at x=2.7 gives x0=2, so columns run from max(0,-2)=0 up to 7
	 * exclusive.
	 */
	public void addStarFootPrint (double xCenter, double yCenter, double powPeak)
	{
		int x0 = (int)xCenter;
		int y0 = (int)yCenter;
		int iPeak = (int)powPeak;
		int sX1 = 0;
		int sX2 = sX1;
		int sY1 = sX1;
		int sY2 = sX1;

		sX1 = Math.max (0, x0 - dXYStar);
		sX2 = Math.min (hdu.getDimension(0), x0 + dXYStar + 1);
		for (int i=sX1; i<sX2; i++)
		{
			sY1 = Math.max (0, y0 - dXYStar);
			sY2 = Math.min (	hdu.getDimension(1), y0 + dXYStar + 1);
			for (int k=sY1; k<sY2; k++)
			{
				hdu
					.getSliceBuffer (i)
						.iPointer()[k] = iPeak;
			}
		}

	}
	/**
	 * Adds the candidate to the first existing star that counts as its neighbour at the current
	 * frame time, or to a new star if none matches. Returns whether the candidate passed the
	 * brightness test.
	 */
	private boolean addStar (TUnit uStarCand, TUnit uBgrCand)
	{
		boolean lnAdded = false;
		TStar cStar = null;

		for (
			int iStar=0, nStar = this.size();
			iStar<nStar;
			iStar++)
		{
			// Skips null entries, since null is never an instance of TStar.
			if (this.get(iStar) instanceof TStar)
			{
				TStar cStarCurrent = (TStar)this.get(iStar);

				if (cStarCurrent
					.isNeighbourStar (
						new TComplex (
							uStarCand.getValueVector().get(3).doubleValue(), // XAve
							uStarCand.getValueVector().get(5).doubleValue()
						),
						udtCurrent
							.getValueDateTime()))
				{
					cStar = cStarCurrent;
					break;
				}
			}
		}

		// A new star needs a peak of at least 5 times the mean background, while continuing a
		// known star needs only 2 times. With a background mean of 100, a peak of 300 extends an
		// existing star but cannot start a new one.
		final double maxPeakSigma = (cStar == null) ? 5. : 2.0;

		if (uStarCand.getValueVector().get(
			7).doubleValue() // powPeak
				>=
			maxPeakSigma
			*
			uBgrCand.getValueVector().get(1).doubleValue()) // background
		{
			lnAdded = true;
			if (cStar == null)
			{
				cStar = new TStar();
				this.add (cStar);
			}

			cStar.addTrajectoryPoint (uStarCand, uBgrCand, udtCurrent.getValueDateTime());
			addStarFootPrint (uStarCand.getValueVector().get(3).doubleValue(),
				uStarCand.getValueVector().get(5).doubleValue(),
				uStarCand.getValueVector().get(7).doubleValue());
		}
		return lnAdded;
	}
	/**
	 * Requires a rank-2 frame with the same size as this tracker's header, and returns an error
	 * text otherwise. On the scanning path it returns null. Pixels within 9 of the border are
	 * never window centres, so that the whole window stays inside the frame.
	 */
	public String detectStars (final TFitsHeader hduS)
	{
		final String msCaller = TSystem.className (this) +
			".detectStars(TFitsHeader hduS=" + hduS +
				"): ";

		if (hduS == null ||
			hduS.getRank() != 2 ||
			hduS.getDimension(0) != this.hdu.getDimension(0) ||
			hduS.getDimension(1) != this.hdu.getDimension(1))
		{
			return msCaller + "bad hduS";
		}

		// background:
		//  0: powT
		//  1: powAve
		//  2: powSig
		//
		this.udtCurrent = hduS.getTimeObservation();

		TUnit uBgrCand = new TUnit ("Background:"
			+ "powT-0,powAve-1,powSig-2",
			new TVector (3), TUnit.Unit.NONE);

		// star:
		//  0: powT
		//  1: powAve
		//  2: powSig
		//  3: xAve
		//  4: xSig
		//  5: yAve
		//  6: ySig
		//  7: powPeak
		//
		TUnit uStarCand = new TUnit ("Star:"
			+ "powT-0,powAve-1,powSig-2,xAve-3,xSig-4,yAve-5,ySig-6,powPeak-7",
			new TVector (8), TUnit.Unit.NONE);

		double dArg = 0;
		double dExp = 0;
		double dSum = 0;
		int iDelta = 0;

		int iCounter = 0;
		int nStar = 0;

		int iPixel = -1;
		int xMax = -1;
		int yMax = -1;

		buffBrightness = hduS.getBrightness (null, buffBrightness);

		// For a width of 100, centres run from x=9 to x=90, so x±9 stays within 0..99.
		for (int x=dXY, xx=hdu.getDimension(0) - dXY; x<xx; x++)
		{
			for (int y=dXY, yy=hdu.getDimension(1) - dXY; y<yy; y++)
			{
				// Starting at -1 lets any non-negative pixel take the maximum. The strict > keeps
				// the first maximum in scan order, so on a tie the centre wins only if no equal
				// pixel comes before it.
				int iMax = -1;

				for (int xi=0; xi<nPix; xi++)
				{
					for (int yi=0; yi<nPix; yi++)
					{
						indices[0] = x - dXY + xi;
						indices[1] = y - dXY + yi;
						iDelta = hduS.toLinearIndex (indices);

						// An out-of-range index is logged with both the window and absolute
						// positions, and iPixel then keeps the value of the previous pixel.
						try
						{
							iPixel = buffBrightness.iPointer()[iDelta];
						}
						catch (ArrayIndexOutOfBoundsException eAOOOB)
						{
							TSystem.println
								(String.format
									("\tBAD indices=[%d, %d]; iLinear=%d\n" +
										"iX/YC=[%d, %d]; iX/Yr=[%d, %d]",
								indices[0], indices[1], iDelta,
								x,y,xi,yi));

							VBException.stopHere();
						}

						pRegion [xi] [yi] = iPixel;

						if (iPixel > iMax)
						{
							iMax = iPixel;
							xMax = xi;
							yMax = yi;
						}
					} // for (int yi=0; yi<nPix; yi++)
				} // for (int xi=0; xi<nPix; xi++)

				// skip non-center:
				//
				if (xMax != dXY || yMax != dXY)
					continue;

				// may be star?
				//
				uBgrCand.getValueVector().operatorZero();

				uStarCand.getValueVector().operatorZero();
				for (int xi=0; xi<nPix; xi++)
				{
					for (int yi=0; yi<nPix; yi++)
					{
						iPixel = pRegion[xi] [yi];

						// Pixels inside the 9x9 box around the window's centre (the peak) feed the
						// star moments, as offsets from the centre. Every other pixel of the
						// 19x19 window counts as background: 81 and 280 pixels respectively.
						if (Math.abs(xi - dXY) <= dXYStar
							&&
							Math.abs(yi - dXY) <= dXYStar)
						{
							// During accumulation, slots hold raw sums: slot 0 holds the pixel
							// sum, slot 2 the sum of squares, slots 3 and 5 the intensity-weighted
							// x and y offsets, and slots 4 and 6 the weighted squared offsets.
							// These are turned into averages and deviations after the loop.
							dArg = xi-dXY;
							dExp = yi-dXY;
							uStarCand.getValueVector().set (0, uStarCand.getValueVector().get(0).doubleValue() + (double)iPixel); // powT

							uStarCand.getValueVector().set (2, uStarCand.getValueVector().get(2).doubleValue() + (double)iPixel*(double)iPixel); // powT^2

							uStarCand.getValueVector().set (3, uStarCand.getValueVector().get(3).doubleValue() + (double)iPixel*dArg); // XAve

							uStarCand.getValueVector().set (5, uStarCand.getValueVector().get(5).doubleValue() + (double)iPixel*dExp); // YAve

							uStarCand.getValueVector().set (4, uStarCand.getValueVector().get(4).doubleValue() + (double)iPixel*dArg*dArg); // XSig

							uStarCand.getValueVector().set (6, uStarCand.getValueVector().get(6).doubleValue() + (double)iPixel*dExp*dExp); // YSig
						}
						else
						{
							dArg = xi-dXY;
							dExp = yi-dXY;

							// Only the sum and the sum of squares are kept for background; the
							// offsets are not used here.
							uBgrCand.getValueVector().set (0, uBgrCand.getValueVector().get(0).doubleValue() + (double)iPixel); // pBgr
							uBgrCand.getValueVector().set (2, uBgrCand.getValueVector().get(2).doubleValue() + (double)iPixel*(double)iPixel); // pBgr^2
						}
					} // for (int yi=0; yi<nPix; yi++)
				} // for (int xi=0; xi<nPix; xi++)

				// powAve is the sum divided by 81, and powSig is sqrt(mean of squares − mean²). If
				// all 81 pixels equal 10, that gives an average of 10 and a sigma of 0.
				uStarCand.getValueVector().set (7, (double)iMax); // powPeak
				// powAve:
				//
				dArg = uStarCand.getValueVector().get(0).doubleValue() / (double)nPixStar;
				uStarCand.getValueVector().set (1, dArg);
				// powSig:
				//
				dArg = Math.sqrt
					(uStarCand.getValueVector().get(2).doubleValue() / (double)nPixStar -dArg*dArg);
				uStarCand.getValueVector().set (2, dArg);
				// XAve:
				//
				dSum = uStarCand.getValueVector().get(3).doubleValue()
					/
					uStarCand.getValueVector().get(0).doubleValue();
				uStarCand.getValueVector().set (3, dSum + (double)x); // + XAve
				// XSig:
				//
				dArg = uStarCand.getValueVector().get(4).doubleValue()
					/
					uStarCand.getValueVector().get(0).doubleValue();
				dArg = Math.sqrt (dArg - dSum*dSum);
				uStarCand.getValueVector().set (4, dArg);

				// YAve:
				//
				dSum = uStarCand.getValueVector().get(5).doubleValue()
					/
					uStarCand.getValueVector().get(0).doubleValue();
				uStarCand.getValueVector().set (5, dSum + (double)y); // + YAve
				// YSig:
				//
				dArg = uStarCand.getValueVector().get(6).doubleValue()
					/
					uStarCand.getValueVector().get(0).doubleValue();
				dArg = Math.sqrt (dArg - dSum*dSum);
				uStarCand.getValueVector().set (6, dArg);

				// background values:
				dSum = uBgrCand.getValueVector().get(0).doubleValue();
				uBgrCand.getValueVector().set (1, dSum/(double)nPixBgr);
				// pBgrSig:
				dArg = uBgrCand.getValueVector().get(2).doubleValue();
				uBgrCand.getValueVector().set (2, Math.sqrt (dArg/(double)nPixBgr - (dSum/(double)nPixBgr)*(dSum/(double)nPixBgr)));

				// may be star?
				//
				if (addStar (uStarCand, uBgrCand))
				{
					nStar++;
				}

			} // for (int y=dXY, yy=hdu.getDimension(1)-dXY; y<yy; y++)
		} // for (int x=dXY, xx=hdu.getDimension(0)-dXY; x<xx; x++)

		// Writes at most once per five minutes, measured from the last save.
		if (nStar > 0)
		{
			this.save (5);
		}

		TSystem.println ("\t\t\t" +
		"nDetected = " + nStar +
			";  Accumulated = " + size());

		return null;
	} // public String detectStars ()

	private int iSubFrame = 0;
	/**
	 * Zero makes the first save after start always pass the timeout test.
	 */
	private long lastSaved = 0;

	/**
	 * Writes a header line of the form "<class>.version.<n>  [<count>] stars, dims=[w, h]", which
	 * is the line load searches for. It then writes the column header of the first star and each
	 * star's own text. A timeout of zero or less forces a write; a timeout of 5 requires 300000 ms
	 * since lastSaved.
	 */
	public void save (int iTimeoutMinutes)
	{
		boolean lnSave =
			iTimeoutMinutes <= 0
			||
			System.currentTimeMillis() - lastSaved
				>= (long)iTimeoutMinutes*60000l;

		if (lnSave)
		{
			TAnyEndianFileOutputStream osFile = null;
			try
			{
				osFile
					= new TAnyEndianFileOutputStream
						(fOutFile, true);

				osFile.writeln
					(TSystem.className(this) + ".version."
					+ version
					+ "  [" + size() + "] "
					+ "stars, dims=["
					+ hdu.getDimension(0)
					+ ", "
					+ hdu.getDimension(1) + "]");

				for (int iStar=0, nStar=size(); iStar<nStar; iStar++)
				{
					if (this.get(iStar) instanceof TStar)
					{
						TStar cStar = (TStar)this.get(iStar);
						if (iStar == 0)
						{
							osFile.writeln
								(cStar.toStringHeader());
						}
						cStar.write (osFile);
					}
				}

			}
			catch (FileNotFoundException e1)
			{
				e1.printStackTrace();
			}
			finally
			{
				if (osFile != null)
				{
					osFile.close();
					osFile = null;
				}
			}

			// Updated even when opening the file failed, so a failed write also delays the next
			// attempt.
			lastSaved = System.currentTimeMillis();

			TSystem.println (
				TSystem.className (this)
					+ ".save(int iTimeoutMinutes="
					+ iTimeoutMinutes +
					"): saved "
					+ this.size()
					+ " stars on "
					+ new TDateTime (true).toStringShortValue());
			TSystem.println
				("\tto '" + this.fOutFile.getAbsolutePath() + "'");
		}
	}

	/**
	 * Returns null on success and an error text otherwise. Lines before a header for the current
	 * version are ignored; after it, star blocks are parsed and appended to this list without
	 * clearing it.
	 */
	public String load (File fLoad)
	{
		final String msCaller = TSystem.className (this) +
			".load(File fLoad=" + fLoad + "): ";

		if (fLoad == null ||
			!fLoad.exists() || !fLoad.canRead())
		{
			return msCaller + "can't read";
		}

		final String msCaller97 = TSystem.className (this) +
			".load(...): ";

		String msError = msCaller97;

			// Dropping the header first means star lines are only parsed once a matching version
			// line has rebuilt it from the file.
			this.hdu = null;

			System.gc();

		TAnyEndianFileInputStream isFile = null;
		try
		{
			isFile
				= new TAnyEndianFileInputStream
					(fLoad, true);

			TStar cStar = null;
			TUnit udtPoint = null;
			TUnit uPoint = null;
			String aLine = null;
			int iPoint2 = -1;
			int iPointTrue = -1;
			int iUnitIndex = -1;
			int iPoint = 0;
			long tAccumulated = System.currentTimeMillis();
			boolean lnLog = false;

			int iLine = 0;
			while ((aLine = isFile.readln()) != null)
			{
				if (lnLog)
				{
					TSystem.println(String.format
						("aLine[%03d] = '%s'",
							iLine, aLine));
				}

				aLine = aLine.trim();

				// Lines are classified as a star start ("<name>: trajectory[<n>] ->"), an opening
				// brace, a closing brace, or a point line ("Image coordinates[...] {...} at
				// <time>"); all other lines are ignored.
				if (this.hdu != null)
				{
					// stars:
					//
					int iSubr = -1;
					if (aLine.contains (": trajectory[") && aLine.contains ("] ->"))
					{
						iSubr = 0;
					}
					else if (aLine.trim().equals("{"))
					{
						iSubr = 1;
					}
					else if (aLine.trim().equals("}"))
					{
						iSubr = 2;
					}
					else if (aLine.contains ("Image coordinates[")
						&& aLine.contains ("]")
						&& aLine.contains ("{")
						&& aLine.contains ("}")
						&& aLine.contains (" at "))
					{
						iSubr = 3;
					}

					switch (iSubr)
					{
					// Blocks must not nest: a start line while a star is still open throws. The
					// name is the text before the first ':', and the number comes from between
					// "trajectory[" and the first ']'.
					case 0:
						tAccumulated = System.currentTimeMillis();
						if (cStar != null)
						{
							throw new VBException
								("Bad stars order");
						}
						else
						{
							String strRequest =
								"trajectory[";

							int iModelBegin = aLine.indexOf (strRequest);

							int iModelEnd = aLine.indexOf ("]");

							String strValue = aLine.substring (iModelBegin + strRequest.length(), iModelEnd);
							int iModel = Integer.parseInt (strValue);

							strRequest = ":";
							int iImageEnd = aLine.indexOf (strRequest);

							final int iTraSize = 6;
							cStar = new TStar (aLine.substring (0, iImageEnd), iTraSize, iModel);
						}

						iPoint = 0;
						break;

					// Closes the open star and appends it. Stars that took 10 seconds or more
					// since their start line are logged.
					case 2: // '}'
						if (cStar == null)
						{
							throw new VBException
								("Bad stars order");
						}
						else
						{
							if (System.currentTimeMillis() - tAccumulated
								>= 10000L)
							{
							TSystem.println
								("Star["
									+ size()
									+ "] '"
									+ cStar.getName() +
									"' loaded for "
								+ TDateTime.deltaString
								(System.currentTimeMillis() - tAccumulated));
							TSystem.println(cStar.toString());
							}
							this.add (cStar);

							cStar = null;
						}
						iPoint = 0;
						break;

					// Parses the braced numbers as a vector and pairs them into complex values.
					// Five elements give three values: (e0,e1), (e2,e3), and (e4, imaginary part
					// left as constructed). The text after " at " must parse as a date-time, and
					// points are stored in reading order.
					case 3: // trajectory point
					{
						if (cStar == null)
						{
							throw new VBException
								("Bad stars order");
						}

						String strRequest =
							"{";
						int iModelBegin2 = aLine.indexOf (strRequest);
						strRequest = "}";
						int iModelEnd2 = aLine.indexOf (strRequest);

						String strValue2 = aLine.substring(iModelBegin2, iModelEnd2+1);
						uPoint = TUnit.parseUnit
							("Trajectory vector = "
								+ strValue2);

						if (uPoint == null ||
							!uPoint.getType().equals (TAnyType.DataType.VECTOR)
							||
							uPoint.getValueVector().size () < 1)
						{
							throw new VBException
								("Failed trajectory from '"
								+ strValue2 + "'");
						}

						// pairs of vector elements become complex values
						TUnit[] udtPoints = new TUnit
							[(uPoint.getValueVector().size() +1) >>1];

						for (int uIdx = 0, uIdx_Cnt = uPoint.getValueVector().size();
							uIdx < uIdx_Cnt; ++uIdx)
						{
							int nComplex = uIdx >> 1;
							if (uIdx % 2 == 0)
							{
								udtPoints[nComplex] = new TUnit (
									"Els " + uIdx + "-" + (uIdx + 1),
									new TComplex (),
									TUnit.Unit.NONE);
								udtPoints[nComplex]
									.getValueComplex()
										.real = uPoint.getValueVector().get(uIdx).doubleValue();
							}
							else
							{
								udtPoints[nComplex]
									.getValueComplex()
										.imag = uPoint.getValueVector().get(uIdx).doubleValue();
							}
						}

						final String strFind2 = " at ";

						strValue2 = aLine.substring (aLine.indexOf(strFind2)
							+ strFind2.length()).trim();
						uPoint = TUnit.parseUnit ("at = " + strValue2);

						if (uPoint == null || !uPoint.getType().equals (TAnyType.DataType.DATETIME))
						{
							throw new VBException
								("Failed trajectory from '"
								+ strValue2 + "'");
						}

						cStar.setDataSlice (1, iPoint++, uPoint, udtPoints);
						break;
					}

					default:
						break;
					} // switch (iSubr)
				} // if (this.hdu != null)

				else
				{
					// HDU dimensions
					//
					if (aLine.contains (".version." + version + " "))
					{
						String searchFor 						= "dims=[";
						int iDimBegin 							= aLine.lastIndexOf (searchFor);
						int iDimEnd								= aLine.lastIndexOf ("]");
						if ((iDimBegin >= 0) && (iDimEnd >= 0) && (iDimBegin < iDimEnd))
						{
							String strDims							= aLine.substring (iDimBegin + searchFor.length(), iDimEnd);
							if (strDims.contains(","))
							{
								int iDim0								= Integer.parseInt (strDims.substring (0, strDims.indexOf(",")).trim());
								int iDim1								= Integer.parseInt (strDims.substring (strDims.indexOf(",") +1).trim());
								this.dims[0] = iDim0;
								this.dims[1] = iDim1;

								this.hdu = new TFitsHeader (16, iDim0, iDim1);
							}
						}
					}
				}
				iLine++;
			}

			// A file ending inside a star block is treated as an error.
			if (cStar != null)
			{
				throw new VBException
					("Bad stars order (cStar" + cStar + " not complete)");
			}

			// Without a header line, the caller prefix alone comes back as the error, with no
			// further detail.
			if (this.hdu != null)
				msError = null;
		}
		catch (FileNotFoundException eFNF)
		{
			eFNF.printStackTrace();
			msError += "FileNotFoundException " + eFNF.getMessage();
		}
		catch (IOException eIO)
		{
			eIO.printStackTrace();
			msError += "IOException " + eIO.getMessage();
		}
		catch (NumberFormatException eNFE)
		{
			eNFE.printStackTrace();
			msError += "NumberFormatException " + eNFE.getMessage();
		}
		catch (VBException eVB)
		{
			eVB.printStackTrace();
			msError += eVB.getMessageShort();
		}
		finally
		{
			if (isFile != null)
			{
				isFile.close();
				isFile = null;
			}
		}

		return msError;
	}

	/**
	 * Clamps the requested star range to the list, defaulting to all stars, clears the header and
	 * lets each selected star draw its trajectory into it. The Polaris marker is added only when
	 * exactly one star is selected.
	 */
	public BufferedImage getImageTrajectory (Integer iFrame, int ... iRange)
	{
		int iStarBegin =
			(iRange == null || iRange.length < 1) ? 0
				: Math.max (0,
					Math.min (this.size() - 1, iRange[0]));

		int iStarEnd =
			(iRange == null ||
			iRange.length < 2)
				? this.size() - 1
				: Math.max (0,
					Math.min (this.size() - 1, iRange[1]));

		this.hdu.operatorZero();

		TStar cStar = null;

		for (int iStar=iStarBegin; iStar<=iStarEnd; iStar++)
		{
			if (this.get(iStar) instanceof TStar)
			{
				cStar = (TStar)this.get(iStar);
				cStar.fillTrajectoryImage(iFrame, this);
			}
		}

		if (cStar != null)
		{
			if (iStarBegin == iStarEnd)
				this.drawPolaris (cStar);
		}

		return this.hdu.getImage (null);
	}
	/**
	 * Draws a filled square of side 2r+1 around the star's circle with r at least 3, clipped to
	 * dims. For centre (100,50) with r=2, r becomes 3 and the square covers columns and rows
	 * 97..103 and 47..53.
	 */
	public void drawPolaris (TStar cStar)
	{
		TUnit uPolarisCircle = cStar.getPolarisCircle();
		if (uPolarisCircle != null)
		{
			Rectangle rcPolaris = new Rectangle();

			rcPolaris.x = (int)Math.round
				(uPolarisCircle.getValueVector().get(0).doubleValue()); // x
			rcPolaris.y = (int)Math.round (uPolarisCircle.getValueVector().get(1).doubleValue()); // y
			rcPolaris.width = (int)Math.round (uPolarisCircle.getValueVector().get(2).doubleValue()); // r
			rcPolaris.width = Math.max (3, rcPolaris.width); // < 3

			rcPolaris.x -= rcPolaris.width;
			rcPolaris.y -= rcPolaris.width;
			rcPolaris.width = rcPolaris.height = (rcPolaris.width << 1) + 1; //* 2 + 1, from IR to SQ

			int iX1 = Math.max (0, rcPolaris.x);
			int iX2 = Math.min (this.dims[0], rcPolaris.x + rcPolaris.width);
			int iY1 = -1;
			int iY2 = -1;
			for (int i=iX1; i<iX2; i++)
			{
				iY1 = Math.max (0, rcPolaris.y);
				iY2 = Math.min (this.dims[1], rcPolaris.y + rcPolaris.height);

				for (int k=iY1; k<iY2; k++)
				{
					this.hdu.setPixel
						(65000, new int[] {i, k});
				}

			}
		}
	}

	/**
	 * Stars whose mean hour angle lies within ±36 degrees qualify in analyze.
	 */
	private TUnit uAllowHA =
		new TUnit ("HA (Hour Angle) allowance",
			+36., TUnit.Unit.DEG);

	/**
	 * First links each star to the catalogue, list and calibrator, and flags it as a star. Then it
	 * lets the calibrator find the pole, beams and collects catalogue candidates for flagged
	 * stars, and feeds unambiguous matches back into the calibrator. Returns the last stage label.
	 */
	public String analyze (TPlotImage pMain)
	{
		String stageLabel = null;

		final TStarCatalogue cCatalog = this.getCatalogue();

		TVector vSymmetryPole = null;
		TVector vPolaris = null;

		double dHourAngleDeg = -1.;
		int iStar = 0;
		TComplex complex = null;

		TBuffer buffer = new TBuffer (TAnyType.DataType.INT, TUnit.Unit.NONE, 0);

		stageLabel = "Stage: find star candidates";
		TSystem.println (
					TSystem.className (this) +
					".analyze():  " +
		stageLabel +
		" ..." +
		"");

		for (iStar = 0; iStar < this.size(); ++iStar)
		{
			if (this.get(iStar) instanceof TStar)
			{
				this.get(iStar).setCatalog (this.catalogue);
				this.get(iStar).setStars (this);
				this.get(iStar).setCalibrator (this.calibrator);

				this.get(iStar).isStar = false;

				// Element 1 of the statistics vector is read as the hour angle, converted from
				// radians when needed, and element 2 is read as the sample count, which must
				// exceed 2.
				TUnit uHA = this.get(iStar).getStatHA();
				if (uHA != null && uHA.getType().equals(TAnyType.DataType.VECTOR))
				{
					switch (uHA.getUnit())
					{
					case DEG:
						dHourAngleDeg =
							uHA.getValueVector().get(1).doubleValue();
						break;

					case RAD:
						dHourAngleDeg =
							uHA.getValueVector().get(1).doubleValue()
							*
							(180./Math.PI);
						break;

					default:
						VBException.stopHere (uHA.getType());
						break;
					}

					this.get(iStar).isStar =
						(int)Math.round (uHA.getValueVector().get(2).doubleValue()) // nSamples
							>2
						&&
						Math.abs(dHourAngleDeg)
							<=
						Math.abs(uAllowHA.getValueDouble())
						;
					// Restricts flagging to fixed list positions, so the result depends on the
					// order in which stars were stored.
					this.get(iStar).isStar &=
						iStar == 4 || // Dubhe
						iStar == 6 || // Merak
						iStar == 8 || // Alioth
						iStar == 9 || // Mizar
						iStar == 10 || // Alkaid
						iStar == 15 || // Phad
						iStar == 1; // Polaris

					switch (iStar)
					{
					case 4: // Dubhe
						this.get(iStar).setName("A:'Dubhe'");
						break;
					case 6: // Merak
						this.get(iStar).setName("A:'Merak'");
						break;
					case 8: // Alioth
						this.get(iStar).setName("A:'Alioth'");
						break;
					case 9: // Mizar
						this.get(iStar).setName("A:'Mizar'");
						break;

					case 10: // Alkaid
						this.get(iStar).setName("A:'Alkaid'");
						break;

					case 15: // Phad
						this.get(iStar).setName("A:'Phad'");
						break;

					case 1: // Polaris
						this.get(iStar).setName("A:'Polaris'");
						break;

					default:
						break;
					}

					if (this.get(iStar).isStar)
					{
						this.get(iStar).getCPosition();
					}
				}
			}
		}

		// Runs after every qualifying star has been linked to the calibrator and flagged.
		calibrator.findPole();

		TSystem.println(String.format("\n%s %s.analyze: Pole symmetry %s",
				TSystem.repeatString(">", 13),
				TSystem.className(this),
				TSystem.repeatString("<", 13)));
		for (iStar = 0; iStar < this.size(); ++iStar)
		{
			if (this.get(iStar) instanceof TStar && this.get(iStar).isStar)
			{
				this.get(iStar).beam(pMain);
			}
		}
		TSystem.println(String.format("%s %s.analyze: Pole symmetry %s",
				TSystem.repeatString("<", 13),
				TSystem.className(this),
				TSystem.repeatString(">", 13)));

		stageLabel = "Stage: find star pairs";

		TSystem.println (
					TSystem.className (this) +
					".analyze():  " +
					stageLabel +
		" ..." +
		"");

		for (iStar = 0; iStar < this.size(); ++iStar)
		{
			if (this.get(iStar) instanceof TStar)
			{
				if (!this.get(iStar).isStar)
					continue;

				// candidates:
				//
				this.get(iStar).findCandidates (pMain);
			}
		}

		reportCandidates();

		boolean lnAffectCalibrator = true;

		for (iStar = 0; iStar < this.size(); ++iStar)
		{
			if (this.get(iStar) instanceof TStar)
			{
				if (!this.get(iStar).isStar)
					continue;

				TStar cStar = (TStar)this.get(iStar);

				cStar.sortCandidates();

				// Only a star with exactly one remaining candidate is assigned a catalogue star
				// and used to update the calibrator.
				if (cStar.getCandidates().size() == 1)
				{
					cStar.catalogued =
						((TStarCandidate)cStar.getCandidates().get(0)).catalogStar;

					if (lnAffectCalibrator)
					{
						this.calibrator.update (
							cStar,
							((TStarCandidate)cStar.getCandidates().get(0)).catalogStar);
					}
				}
			}
		}

		TSystem.println
			("\n\t\t\t"
			+ "AFTER sortCandidates:"
			+ "\n");
		reportCandidates();

		TSystem.println (
					TSystem.className (this) +
					".analyze():  " +
					stageLabel +
					" done." +
		"");

		return stageLabel;
	}

	/**
	 * Prints the counts of tracked and catalogued stars, then the candidates with their counts for
	 * each flagged star that has any; a null catalogue prints as "null".
	 */
	private void reportCandidates ()
	{
		TSystem.println (TSystem.className(this)
			+ String.format
				(": %d stars",
					this.size()));
			TSystem.println("\t catalog: "
				+ ((catalogue == null) ? catalogue : String.format
					(
					"%d stars",
					catalogue.size()
					)));

		for (int iStar=0, nStar=this.size();
			iStar<nStar;
			iStar++)
		{
			if (this.get(iStar) instanceof TStar)
			{
				TStar cStar = (TStar)this.get(iStar);

				if (!(this.get(iStar).isStar &&
					cStar.getCandidates().size() > 0))
					continue;

				TSystem.println ("\t"
					+
					(cStar.isStar
						? "star "
						: "non-star ")
					+ String.format
						("%s[%d]: %d candidates:\n",
							cStar.getName(),
							iStar,
							cStar.getCandidates().size()));

					for (int iCand=0, nCands=cStar.getCandidates().size();
						iCand<nCands; iCand++)
					{
						TSystem.println (String.format
							("\t\t(%02d): %s  * %d",
								iCand,
								((TStarCandidate)cStar.getCandidates().get(iCand)).getName(),
								((TStarCandidate)cStar.getCandidates().get(iCand)).lCount));
					}
			}
		}
	}

	public TFitsHeader getHDU ()
	{
		return hdu;
	}

	/**
	 * Null when the tracker was built from dimensions rather than from a file.
	 */
	public File getFile ()
	{
		return fInFile;
	}
}
