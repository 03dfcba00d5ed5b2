/*
 * Lets the user browse star trajectories stored in a text file. Open picks a .txt file and
 * countStars builds a per-star info list and the star total. The Display radio items choose which
 * pair of vector fields becomes the complex input series. processInputDataPart reads the star
 * chosen by the "Star #" parameter through readStar, marks its positions on a 1024×1024 image,
 * computes a spectrum over daily harmonics, and hands X, Y, dX/dT and dY/dT series to a child
 * TStarTrajectoryProcessor. The fields lastFile, timeAxis, freqAxis and the pd* series carry state
 * between these steps.
 */
package TelleTo;

import ZendaLix.Fourier2;
import ZendaLix.System.TSystem;
import ZendaLix.TAnyData;
import ZendaLix.TAnyType;
import ZendaLix.TAxis;
import ZendaLix.TBuffer;
import ZendaLix.TComplex;
import ZendaLix.TDateTime;
import ZendaLix.TInterval;
import ZendaLix.TUnit;
import ZendaLix.vizu.TDialog;
import ZendaLix.vizu.TPlotPanel;

import MiteNex.VBEvent;

import DorsaVan.AProcessor;
import DorsaVan.TStarTrajectoryProcessor;
import DorsaVan.TVector;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.WindowConstants;
import javax.swing.filechooser.FileFilter;

public class TelleToBrowser extends AProcessor { 

	/**
	 * The five Display items in the index order that readStar's switch uses: 0 Power, 1
	 * Trajectory, 2 Pole, 3 Orbit, 4 Derivative.
	 */
	private JRadioButtonMenuItem[] radioMenus;
	
	public TelleToBrowser(AProcessor pi, String scw, Class<?> c) { 
		// A null class argument falls back to TelleToBrowser.class; the "Star #" parameter is
		// created before the window is shown.
		super(pi, 1, 2, scw, c==null? TelleToBrowser.class: c); 
		setSize(3.0, 2.0);
		initializeParameters();
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		setVisible(true);
	}//TelleToBrowser

	@Override
	public void addMenus(boolean isDebug) {
		// Only a framed processor gets the menus below.
		if (!isFrame()) return;
		super.addMenus(false);
		jMenu = addJMenu("File", null, 0);
		jMenu.setMnemonic(KeyEvent.VK_F);
		jMenuItem = addJMenuItem("Open", jMenu, KeyEvent.VK_O);
		jMenuItem = addJMenuItem("New Stars Browser", jMenu, KeyEvent.VK_S);
		jMenu = getJMenu("Parameters", null);
		addJMenuItem("Info", jMenu, KeyEvent.VK_I);
		JMenu subMenu1 = new JMenu("Display");
		subMenu1.addActionListener(this.getWindow());
		jMenu.add(subMenu1);
		this.radioMenus = new JRadioButtonMenuItem[5];
		jRadioMenuItem = new JRadioButtonMenuItem("Power");
		jRadioMenuItem.addActionListener(this);
		subMenu1.add(jRadioMenuItem);
		this.radioMenus[0] = jRadioMenuItem;
		jRadioMenuItem = new JRadioButtonMenuItem("Trajectory");
		jRadioMenuItem.addActionListener(this);
		subMenu1.add(jRadioMenuItem);
		this.radioMenus[1] = jRadioMenuItem;
		jRadioMenuItem = new JRadioButtonMenuItem("Pole");
		jRadioMenuItem.addActionListener(this);
		subMenu1.add(jRadioMenuItem);
		this.radioMenus[2] = jRadioMenuItem;
		jRadioMenuItem = new JRadioButtonMenuItem("Orbit");
		jRadioMenuItem.addActionListener(this);
		subMenu1.add(jRadioMenuItem);
		this.radioMenus[3] = jRadioMenuItem;
		jRadioMenuItem = new JRadioButtonMenuItem("Derivative");
		jRadioMenuItem.addActionListener(this);
		subMenu1.add(jRadioMenuItem);
		this.radioMenus[4] = jRadioMenuItem;
		// Power is preselected, and a synthetic event runs the same path as a user click, so the
		// first processing uses the Power pair; actionPerformed reads only the event's source and
		// command, not its id.
		this.radioMenus[0].setSelected(true);
		this.actionPerformed(
			new ActionEvent(this.radioMenus[0], -13, 
				this.radioMenus[0].getText()));
	}//addMenus

	private String errMsg = null;
	private File lastFile = null;
	private JFileChooser jFileChooser = new JFileChooser(TSystem.getPWD());
	/**
	 * Readable directories are accepted so the chooser can navigate, and readable files are
	 * accepted only when their name ends in ".txt" in any letter case.
	 */
	FileFilter fF = new FileFilter() {
		public boolean accept(File f) {
			return f.canRead() && 
				(f.isDirectory() || f.getName().toLowerCase().endsWith(".txt"));
		}
		public String getDescription() {
			return "*.txt";
		}
	};
	@Override
	public void actionPerformed(ActionEvent e) {
		// actionCommand and actionSource are inherited fields that super.actionPerformed also
		// sees.
		actionCommand = e.getActionCommand();
		actionSource = e.getSource();
		// This test must come before the JMenuItem test, because JRadioButtonMenuItem extends
		// JMenuItem and would otherwise be treated as a plain menu command.
		if (actionSource instanceof JRadioButtonMenuItem) {
			jRadioMenuItem = (JRadioButtonMenuItem)actionSource;
			jRadioMenuItem.setSelected(true);
			// Exclusivity is kept by hand: every other item is set to !isSelected() of the clicked
			// item, which is false because that item was just selected.
			for (int i=0; i<this.radioMenus.length; i++) {
				if (!this.radioMenus[i].equals(jRadioMenuItem))
					this.radioMenus[i].setSelected(!jRadioMenuItem.isSelected());		
			}//for i
			// Reprocesses the current star so the plot switches to the new field pair.
			errMsg = this.addData(0, START_PROCESSING|PARALLEL, 0, 0, (TUnit[])null);
			if (errMsg != null) setStatusLabel(errMsg);
		} else
		if (actionSource instanceof JMenuItem) { // buttons/menu parent
			jMenuItem = (JMenuItem)e.getSource();
			if (actionCommand.equals("New Stars Browser")) {
				// Opens another browser whose parent processor is this one.
				new TelleToBrowser(this, null, null);
			} else
			if (actionCommand.equals("Info")) {
				TDialog.showMessage(infoArrayList);
			} else
			if (actionCommand.equals("Open")) {
				jFileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
				jFileChooser.addChoosableFileFilter(fF);
				jFileChooser.setFileFilter(fF);
				if (jFileChooser.showOpenDialog(getWindow()) == JFileChooser.APPROVE_OPTION) {
					lastFile = jFileChooser.getSelectedFile();
					setStatusLabel(lastFile.getName());
					// Resets to the first star so a newly opened file starts at star 0.
					processingParameterBlock.getParameterByName(true, "Star #").setValue(0);
					errMsg = this.addData(0, START_PROCESSING|PARALLEL, 0, 0, (TUnit[])null);
					if (errMsg != null) { 
						setStatusLabel(errMsg);
					} else {
						// countStars rebuilds infoArrayList, and the parameter name shows the
						// total, e.g. a file with 7 stars gives "Star #0 of 7".
						int n = countStars();
						TUnit starNTU = processingParameterBlock.getParameterByName(true, "Star #");
						starNTU.setValue(0);
						starNTU.setName("Star #" + starNTU.getValueInt() + " of " + n);
						setPlotLabel(lastFile.getName());
					}
				}
			} else super.actionPerformed(e);
		} else super.actionPerformed(e);
	}

	
	/**
	 * Entry 0 is a header; each later entry is "k)  name:[...]" for star k, with the star's time
	 * span appended when its times parse as DATETIME.
	 */
	private ArrayList<String> infoArrayList = new ArrayList<String>();
	/**
	 * Created once in allocateIOdata, cleared for each star in readStar, and copied into the four
	 * series by fillTrajectoryData.
	 */
	private TAxis timeAxis;
	private TAxis freqAxis;

	/**
	 * Indices into the vector parsed from each trajectory line. Since iPOWERpeak equals
	 * iPOWERaverage, the Power view and the image marks both use the total box power.
	 */
	static final int
		//Fields in trajectory, as TStar.toStringSave writes them (the time follows after " at "):
		iX0 = 0,			// X
		iY0 = 1,			// Y
		iPOWERaverage = 2,		// total POWER of the star box
		iPOWERpeak = 2,			// the same: no peak is written
		iBGR = 3,			// average BGR
		iSIGMAX = 4,			// Sigma of X
		iSIGMAY = 5,			// Sigma of Y
		idXdT = 6,			// dX/dT
		idYdT = 7,			// dY/dT
		iXCenter = 8,       		//Coord of star center (Xc)
		iYCenter = 9,           	//Coord of star center (Yc)
		iRNorth = 10,			// R distance from center of pole
		iPSI = 11;  	 		// Phase of orbit
	

	@Override
	protected void allocateIOdata(int bunchIdx, boolean ioDir, TUnit... units) {
		if (isDebug) TSystem.println(TSystem.className(this) + ".allocateIOdata: ENTER... args=" + units);
		
		// IN/OUT data:
		if (ioDir == true) {		// inputData.
		//-----------------------------------------------------------------------
			if (inputData[bunchIdx] == null) {
				timeAxis = new TAxis(new TUnit("Time", new TDateTime(false), TUnit.Unit.SEC));
				timeAxis.getValueDateTime().setValue(10.);
				inputData[bunchIdx] = new TAnyData(new TUnit(TSystem.className(this)+".inputData[0]", new TComplex(1.0, 1.0), TUnit.Unit.NONE), new TAxis[]{timeAxis});
			}
		} else {		// outputData.
		//-----------------------------------------------------------------------
			if (outputData[bunchIdx] == null)
				switch (bunchIdx) {
				// Spectrum output: entry 0 holds the removed zero-frequency term, later entries
				// hold one harmonic each.
				case 0: freqAxis = new TAxis(13); freqAxis.setName("OmDayHarmNo");
				outputData[bunchIdx] = new TAnyData(new TUnit("SpcOmDay", new TComplex(1.0, 1.0), TUnit.Unit.NONE), new TAxis[]{freqAxis});
				break;
		
				case 1:
				// Integer image on which readStar stamps the star positions.
				outputData[bunchIdx] = new TAnyData(new TUnit("Image", 1, TUnit.Unit.NONE), new int[]{1024, 1024});
				break;
		
				default:
				}
		}
	}//allocateIOdata

	/**
	 * Open file
	 * Count Stars lines: '{'...'}'
	 * Record Star name: '*:*:**:**:**.**: trajectory[' // addInfo
	 * Record Star parameters: '}' ... 'at' ... time BEG, END, DIFF
	 * 
	 * @return number of stars
	 */
	private int countStars() {
		// A star is counted at each closing line, meaning a line with '}' and no ':'. Title and
		// data lines carry ':', so they are never counted.
		int starsNumber = 0;
		infoArrayList.clear();
		if (lastFile != null) {
			BufferedReader br0 = null;
			try {
				br0 = new BufferedReader(new FileReader(lastFile));
				String line0;
				int lineCount = 0;
				// Example: for "S1: trajectory[42] {" the info text is "S1:" followed by "[42]",
				// giving "S1:[42]".
				String trajectoryTitle = ": trajectory["; 
				TInterval timeInterval = null;
				TUnit timeUnitLast = null;
				for (line0 = br0.readLine(); line0 != null; line0 = br0.readLine()) {
					// The three checks are independent, so one line can feed the time interval and
					// the title list at once.
					if (line0.contains(" at ")) {
						// Keeps only the first token after " at ", so "{...} at T extra" yields
						// "T".
						String timeStr = line0.substring(line0.indexOf(" at ") + " at ".length()).trim();
						if (timeStr.indexOf(" ") >= 0) timeStr = timeStr.substring(0, timeStr.indexOf(" ")).trim(); // one token.
						TUnit timeUnit = TUnit.parseUnit(timeStr);
						if (timeUnit != null) {
							// The first time in a block becomes the start; each later time
							// overwrites the end, so when the block closes the interval spans from
							// its first point to its last.
							if (timeInterval == null) timeInterval = new TInterval(new TUnit(timeUnit), 0.0);
							else {
								timeUnit.setName("to");
								timeInterval.getTo().setValue(timeUnit);
							}
						}
					}
					if (line0.contains(trajectoryTitle) && line0.contains("]")) {
						String starInfo = line0.substring(0, line0.indexOf(trajectoryTitle)+1);
						starInfo = starInfo + line0.substring(line0.indexOf(trajectoryTitle) + trajectoryTitle.length()-1, line0.indexOf("]")+1);
						infoArrayList.add(starsNumber + ")  " + starInfo);
					}
					if (!line0.contains(":")) {
						if (line0.contains("}")) {
							// The span and its length (end minus start) are appended to the latest
							// title entry, and the interval is reset so the next star starts
							// fresh.
							if (timeInterval != null && 
								timeInterval.getType().equals(TAnyType.DataType.DATETIME) &&
								infoArrayList.size() > 0) {
								line0 = infoArrayList.get(infoArrayList.size()-1)
									+ " " + timeInterval.toString();
								line0 = line0 + "; " + TDateTime.toStringTimeDelta(timeInterval.getTo().getValueDateTime().getDouble() - timeInterval.getValueDateTime().getDouble());
								infoArrayList.set(infoArrayList.size()-1, line0);
								timeInterval = null;
							}
							starsNumber++;
						}
					}
					lineCount++;
				}//for
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
			if (br0 != null) try { br0.close();
			} catch (IOException e) { e.printStackTrace(); }
			br0 = null;
			}
		}//if
		// Because the header is inserted at index 0 after counting, entry k+1 describes star k.
		infoArrayList.add(0, "\t" + starsNumber + " stars:");
		return starsNumber;
	}//countStars

	/**
	 * @param n Star index
	 * @return null, if no errors
	 */
	private String readStar(int n) {
		BufferedReader br = null;
		String errMsg = null;
		TUnit l_trajectPointTU = null;
		String pvName = null;
		String line = null;
		// Smallest and largest of both the real and imaginary parts over all points; these become
		// the limits of plot axis 1.
		double XYminmax[] = {0, 0};
		// The buffers must exist before they are emptied for the new star.
		allocateIOdata();
		inputData[0].setDimensions(0);		// remove all data.
		outputData[1].operatorZero();
		timeAxis.clear();
		
		try {
			// Get plot resolution:
			TPlotPanel pp =  outputData[1].getPlotPanel();
			// pixelXY first holds the image size, giving aspect ratio 1024/1024 = 1.0, and is
			// later reused for each star pixel.
			int[] pixelXY = {outputData[1].getDimension(0), outputData[1].getDimension(1)};
			if (pp != null) pp.setFixedAspectRatio(((double)pixelXY[0])/((double)pixelXY[1]));
			// RE/IM Data bunch:
			int lineCount = 0, lineCount1 = 0;
			// These defaults stand only if no Display item is selected.
			int idX = 3, idY = 4;		// Power/BGR
			inputData[0].setName("Pow/Bgr");
			boolean isDerivative = false;
			// The first selected item decides the pair, and the loop breaks after it.
			for (int i=0; i<this.radioMenus.length; i++)
				if (this.radioMenus[i] != null && this.radioMenus[i].isSelected()) {
					switch (i) {
						case 1:		// Trajectory
				idX = iX0; idY = iY0;		// Trajectory
				inputData[0].setName("X/Y");
						break;
						case 2: 	// Pole
				idX = iXCenter; idY = iYCenter;		// Pole
				inputData[0].setName("xN/yN");
						break;
						case 3: 	// Orbit
				idX = iRNorth; idY = iPSI;		// Orbit
				inputData[0].setName("R/psi");			// Orbit
						break;
						case 4: 	// Derivative
				isDerivative = true;
				idX = idXdT; idY = idYdT;		// Derivative
				inputData[0].setName("dXdT/dYdT");			// Derivative
						break;
						default: 	// 0: Power
				idX = iPOWERpeak; idY = iBGR;		// Power
				inputData[0].setName("Pow/Bgr");		// Power
					}//switch
					break;
				}//if
			//Read file:
			br = new BufferedReader(new FileReader(lastFile));
			for (line = br.readLine(); line != null; line = br.readLine(), lineCount++) {
				if (isDebug) TSystem.println("(" + lineCount + ") " + line);
				// Skipping phase: closing lines are counted until n blocks have passed, e.g. for
				// n=2 two '}' lines are skipped before the star's own lines.
				if (lineCount1 < n) {
					if (!line.contains(":"))
						if (line.contains("}")) {
							lineCount1++;
							if (lineCount1 > n) break;
						}
				}
				else {
					// On the star's title line, pvName becomes the text before ": trajectory[",
					// e.g. "S1".
					if (pvName == null) {
						String pvgStr = ": trajectory[";
						if (line.contains(pvgStr) && lineCount1 >= n) 
							pvName = line.substring(0, line.indexOf(pvgStr));
					} else {
						if (!line.contains(":")) {
							// The next closing line ends this star's block.
							if (line.contains("}")) {
								lineCount1++;
								if (lineCount1 >= n) break;
							}
						} else {
							if (line.contains(":") && line.contains("{")) {
								// The time text is cut out first; then the name's colon becomes '='
								// for parseUnit.
								String atTU = " at ";
								String timeS = line.substring(line.lastIndexOf(atTU) + atTU.length()).trim();
								line = line.replace(':', '=').trim();
								// Cutting after the last '}' keeps only the vector text for
								// parsing.
								line = line.substring(0, line.lastIndexOf("}") + 1);
								// A parse failure, a value that is not a vector, or a vector too
								// short for the chosen indices sets l_trajectPointTU to null and
								// stops reading. Orbit, for instance, needs at least 12 elements
								// because iPSI is 11.
								l_trajectPointTU = TUnit.parseUnit(line);
								if (l_trajectPointTU == null) break;
								if (!l_trajectPointTU.getType().equals(TAnyType.DataType.VECTOR)){
									l_trajectPointTU = null;
									break;
								} else {
									if (l_trajectPointTU.getValueVector().size() <= Math.max(idX, idY)) {
										l_trajectPointTU = null;
										break;
									}else {
								//---------------------------------------------------------
								// Mark the star position on the image:
								pixelXY[0] = (int)Math.round(l_trajectPointTU.getValueVector().get(iX0).doubleValue());
								pixelXY[1] = (int)Math.round(l_trajectPointTU.getValueVector().get(iY0).doubleValue());
								if(pixelXY[0] >= 0 && pixelXY[0]<outputData[1].getDimension(0) &&
									pixelXY[1] >= 0 && pixelXY[1]<outputData[1].getDimension(1)){		
									int rPix = 13;
									for(int x = Math.max(0, pixelXY[0]-rPix); x<Math.min(outputData[1].getDimension(0), pixelXY[0]+rPix+1); x++)
										for(int y = Math.max(0, pixelXY[1]-rPix); y<Math.min(outputData[1].getDimension(1), pixelXY[1]+rPix+1); y++)
									outputData[1].getSliceBuffer(x).iPointer()[y] = (int)Math.round(l_trajectPointTU.getValueVector().get(iPOWERpeak).doubleValue());
								}
								}
									//---------------------------------------------------------
									while (timeS.contains(" ")) timeS = timeS.substring(0, timeS.lastIndexOf(" ")).trim();
									// timeS has been reduced to its first token and must parse as
									// a DATETIME, or reading stops.
									TUnit pointTimeTU = TUnit.parseUnit(timeS);
									if (pointTimeTU == null) {
									l_trajectPointTU = null;
									break;
									} else if (!pointTimeTU.getType().equals(TAnyType.DataType.DATETIME)){
										l_trajectPointTU = null;
										break;
									} else {
							//------------------------------------------------------------------------
										fillTrajectoryData(inputData[0].getDimension(0), l_trajectPointTU.getValueVector(), pointTimeTU.getValueDateTime());

										// fillTrajectoryData received the count from before this
										// point was added, so 0 for the first point. The stored
										// value is (vec[idX], vec[idY]); for Trajectory that is X
										// + iY.
										l_trajectPointTU = new TUnit(inputData[0].getName(), new TComplex(l_trajectPointTU.getValueVector().get(idX).doubleValue(), l_trajectPointTU.getValueVector().get(idY).doubleValue()), TUnit.Unit.NONE);
										if (inputData[0].getDimension(0) < 1) {
											XYminmax[0] = Math.min(l_trajectPointTU.getValueComplex().real,
										 l_trajectPointTU.getValueComplex().imag);
											XYminmax[1] = Math.max(l_trajectPointTU.getValueComplex().real,
										 l_trajectPointTU.getValueComplex().imag);
										} else if(isDerivative && inputData[0].getDimension(0) == 1){
											inputData[0].getSliceBuffer(0).cPointer()[0].operatorAssign(l_trajectPointTU.getValueComplex());
											XYminmax[0] = Math.min(l_trajectPointTU.getValueComplex().real,
																	l_trajectPointTU.getValueComplex().imag);
											XYminmax[1] = Math.max(l_trajectPointTU.getValueComplex().real,
																	l_trajectPointTU.getValueComplex().imag);
										} else {
											XYminmax[0] = Math.min(XYminmax[0], Math.min(l_trajectPointTU.getValueComplex().real,
										 l_trajectPointTU.getValueComplex().imag));
											XYminmax[1] = Math.max(XYminmax[1], Math.max(l_trajectPointTU.getValueComplex().real,
										 l_trajectPointTU.getValueComplex().imag));
										}
										// The point's time becomes its coordinate on the time
										// axis.
										inputData[0].addDataPoint(l_trajectPointTU, pointTimeTU, -1);
									}//Data point
								}//Vector Data
							}//Data type
						}//Old data
					}//Parent Line
				}//Child Line
			} //for lines
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			// The message replaces line so the final error report shows it.
			line = "FileNotFoundException: " + e.getMessage();
		} catch (IOException e) {
			e.printStackTrace();
			line = "IOException reading br: " + e.getMessage();
		} finally {
		if (br != null) try { br.close();
		} catch (IOException e) {
			e.printStackTrace();
			// A close failure is recorded only when no earlier message exists.
			if (line == null)
			line = "IOException closing br: " + e.getMessage();
		}
		br = null;
		}
		// Null here means no valid point was read or a bad line stopped reading. At end of file
		// line is null, so a star index past the last block gives "ERROR reading 'null'".
		if (l_trajectPointTU == null)  errMsg = "ERROR reading '" + line + "'";
		else {
			// Example name: "X/Y#2[150](S1)" for star 2 with 150 points in the Trajectory view.
			inputData[0].setName((new StringBuilder()).append(inputData[0].getName()).append("#").append(n).append("[")
			.append(inputData[0].getDimension(0)).append("]").append("(").append(pvName).append(")").toString());
			this.getPlotPanel(0, true).setLimits(1, XYminmax[0], XYminmax[1]);
			// At least two points are required; this also ensures the pd* series exist before
			// processTrajectory uses them.
			if (inputData[0].getDimension(0) < 2)
				errMsg = "Star #" + n + ": Too short trajectory: " + inputData[0].getDimension(0) + " point(s)";
		}
		return errMsg;
	}//readStar
	
		
/**
 * Holds the child processor most recently fed by processTrajectory.
 */
TStarTrajectoryProcessor trajectoryProcessor = null;
	/**
	 * The first child of this type is reused, so repeated processing feeds one window. A new child
	 * is created only when none exists, and it runs without parallel processing.
	 */
	private TStarTrajectoryProcessor getStarTrajectoryProcessor() {
		TStarTrajectoryProcessor stp = null;
		for (int i=0; i<getChildrenCount(); i++) {
			if ( getChildProcessor(i) instanceof TStarTrajectoryProcessor) {
				stp = (TStarTrajectoryProcessor)getChildProcessor(i);
				break;
			}
		}//for i
		if (stp == null) {
			stp = new TStarTrajectoryProcessor(this,  null, null);
			stp.setAllowingParallel(false);
			stp.setRelativePosition(this, TSystem.Position.LEFT_BOTTOM);
			stp.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
			stp.setVisible(true);
		}
		return stp;
	}//getStarTrajectoryProcessor
	
		@Override
		public String processInputDataPart(int bunchIdx, int pointNumber,
			int segmentNumber, int length, TUnit... times) {
			String errMsg = null;
			if (isDebug) TSystem.println(TSystem.className(this) + ".processInputDataPart: ENTER...");
			if (lastFile == null) errMsg = "NO file given";
			// 1st: read the star trajectory:
			if (errMsg == null)
				errMsg = readStar((int)processingParameterBlock.getParameterByName(true, "Star #").getValueInt());
			if (errMsg != null) setStatusLabel(errMsg);
			else {
				// Do FFT of the Star trajectory:
				TBuffer tb = new TBuffer(inputData[0].getSliceBuffer(0));	//copy of input data
				// The zero-frequency result goes to entry 0 as magnitude and phase in degrees, and
				// is removed from the copy so the harmonics exclude it.
				TComplex mean = Fourier2.sumExp(inputData[0].getSliceBuffer(0), 0.0, 1.0);
				for (int i=0; i<tb.getLength(); i++) tb.cPointer()[i].operatorMinusAssign(mean);
				outputData[0].getSliceBuffer(0).cPointer()[0].real = mean.abs();
				outputData[0].getSliceBuffer(0).cPointer()[0].imag = mean.angle() * (180/Math.PI);
				for (int w=1; w < freqAxis.getSize(); w++) {		// over frequency
					// Harmonic w is 10*w cycles per day: w=1 gives about 7.27e-4 rad/s, a period
					// of 8640 s, and w=12 gives 120 cycles per day, a period of 720 s.
					TComplex mean1 = Fourier2.sumExp(tb, w*10.0*7.27220521664304e-05, 1.0);		// over time; 2*PI per day in rad/s
					outputData[0].getSliceBuffer(0).cPointer()[w].operatorAssign(mean1);
					outputData[0].setName("Harm:Abs/AngleDEG");
					// Real and imaginary parts are reused as magnitude and angle in degrees, as
					// the name "Harm:Abs/AngleDEG" states.
					outputData[0].getSliceBuffer(0).cPointer()[w].real = mean1.abs();
					outputData[0].getSliceBuffer(0).cPointer()[w].imag = mean1.angle() * (180/Math.PI);
				}//for w
				// Uses the pd* series that readStar just filled.
				processTrajectory();
				rePaint();
			}//if
			if (isDebug) TSystem.println(TSystem.className(this) + ".processInputDataPart: EXIT '" + errMsg + "'.");
			return errMsg;
		}//processInputDataPart

		
	/**
	 * Rebuilt at each star's first point; they hold X, Y, dX/dT and dY/dT against time for the
	 * child processor.
	 */
	TAnyData pdX = null;
	TAnyData pdY = null;
	TAnyData pdDX = null;
	TAnyData pdDY = null;
	/**
	 * listIndex is the number of points already in inputData[0] when this point arrives.
	 */
	private void fillTrajectoryData(int listIndex, TVector vector_XYetc, TDateTime time) {
		if (listIndex == 0) {
			// Each series gets its own copy of timeAxis.
			pdX = new TAnyData(new TUnit("X", 0., TUnit.Unit.NONE), new TAxis[]{new TAxis(timeAxis)});
			pdY = new TAnyData(new TUnit("Y", 0., TUnit.Unit.NONE), new TAxis[]{new TAxis(timeAxis)});
			pdDX = new TAnyData(new TUnit("dX/dT", 0., TUnit.Unit.NONE), new TAxis[]{new TAxis(timeAxis)});
			pdDY = new TAnyData(new TUnit("dY/dT", 0., TUnit.Unit.NONE), new TAxis[]{new TAxis(timeAxis)});
		}
		pdX.addDataPoint(new TUnit(pdX.getName(), (vector_XYetc.get(iX0).doubleValue()), pdX.getUnit()), 
				new TUnit("t", time, TUnit.Unit.DATETIME), -1);
		pdY.addDataPoint(new TUnit(pdY.getName(), vector_XYetc.get(iY0).doubleValue(), pdY.getUnit()), 
				new TUnit("t", time, TUnit.Unit.DATETIME), -1);
		pdDX.addDataPoint(new TUnit(pdDX.getName(), vector_XYetc.get(idXdT).doubleValue(), pdDX.getUnit()), 
				new TUnit("t", time, TUnit.Unit.DATETIME), -1);
		pdDY.addDataPoint(new TUnit(pdDY.getName(), vector_XYetc.get(idYdT).doubleValue(), pdDY.getUnit()), 
				new TUnit("t", time, TUnit.Unit.DATETIME), -1);
		if (listIndex == 1) {
			// The first point takes the second point's derivative, matching readStar's Derivative
			// handling.
			pdDX.getSliceBuffer(0).dPointer()[0] = pdDX.getSliceBuffer(0).dPointer()[1];
			pdDY.getSliceBuffer(0).dPointer()[0] = pdDY.getSliceBuffer(0).dPointer()[1];
		}
	}//fillTrajectoryData
	
		private void processTrajectory() {
			// The leading points, without a sample 10 minutes earlier, take the first finite
			// derivative, so that they do not spoil the fit.
			for (TAnyData pd : new TAnyData[] {pdDX, pdDY}) {
				double[] d = pd.getSliceBuffer(0).dPointer();
				int iFinite = 0;
				while (iFinite < pd.getDimension(0) - 1 && Double.isNaN(d[iFinite])) iFinite++;
				for (int i = 0; i < iFinite; i++) d[i] = d[iFinite];
			}
			trajectoryProcessor = getStarTrajectoryProcessor();
			// Bunch 4 receives the four series in the order X, Y, dX/dT, dY/dT, with pdX's length
			// as the point count.
			trajectoryProcessor.addData(4, START_PROCESSING|PARALLEL, 0, pdX.getDimension(0), pdX, pdY, pdDX, pdDY);
		}//processTrajectory
	
	@Override
	public String processInputDataSyncronously(int bunchIdx, TAnyData data) {return null; }
	@Override
	public String processInputData(int bunchIdx, int blockNumber) { return null; }
	@Override
	public String testInputData(TAnyData inputData, int bunchIdx) { return null; }

	@Override
	protected void initializeParameters() {
		TUnit p = null;
		TVector v = null;
		String pname = "Star #";
		// "Star #" is added only once; the lookups in actionPerformed and processInputDataPart
		// expect it to exist.
		if (processingParameterBlock.getParameterByName(false, pname) == null) {
			p = new TUnit(pname, 0, TUnit.Unit.NONE);
			processingParameterBlock.add(p);
		}
	}//initializeParameters

	@Override
	protected void privateThreadReceive(VBEvent event) {}

	@Override
	public void onVBEvent(VBEvent event) {
		
		System.out.println( getClass().getSimpleName()+".onVBEvent: " + event);
		// An edited parameter block, such as a new "Star #", reprocesses the selected star.
		if (event.getMessage().equals(processingParsEditedEvent.getMessage())) {
			// processingParameterBlock was edited:
			errMsg = this.addData(0, START_PROCESSING|PARALLEL, 0, 0, (TUnit[])null);
		}
		else super.onVBEvent(event);
	}
	
	@Override
	public void setOwner(Object o) {}

	@Override
	protected void onEditParameterBlock(boolean isComressed,
			boolean isCompressedParents) {}


}//class TelleToBrowser
