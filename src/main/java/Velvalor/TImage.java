/*
 * Builds a four-axis brightness image (time, frequency, range, direction) from complex coherences
 * between pairs of antennas. On construction the antenna set is reduced to non-redundant base
 * lines, a grid of look directions is laid out around the field-of-view centre, and a point spread
 * function links each direction to each base line; changing the centre, beam width or
 * super-resolution factor rebuilds the grid and that function. computeImage takes its axes from an
 * IFillCoherenceData source and, one range and frequency pair at a time, runs an inversion thread
 * that gathers coherences and turns them into a map by the selected Method, in Java, through the
 * CLEAN class or through the native tmem2d solver. Each map is rectified, normalised to unit sum
 * and scaled by the source's power. A built-in simulator can serve as the data source, and further
 * methods derive dirty maps, dirty and clean beams and visibilities from the same point spread
 * function.
 */
package Velvalor;

import PrivaRex.tmem2d;

import ZendaLix.System.TSystem;
import ZendaLix.TAnyData;
import ZendaLix.TAnyType;
import ZendaLix.TAxis;
import ZendaLix.TBuffer;
import ZendaLix.TComplex;
import ZendaLix.TDateTime;
import ZendaLix.TInterval;
import ZendaLix.TParameterBlock;
import ZendaLix.TUnit;
import ZendaLix.VBException;
import ZendaLix.vizu.IPercentable;
import ZendaLix.vizu.TDialog;
import ZendaLix.vizu.TProgressBar;

import DorsaVan.TEquationSystem;
import DorsaVan.TMatrix;
import DorsaVan.TShapeImage;
import DorsaVan.TVector;
import DorsaVan.DorsaVan_2;

/**
 * Brightness image with time, frequency, range and direction axes,
 * computed from the coherence between the antennas of an interferometer.
 */
public class TImage extends TAnyData implements IPercentable {

    /**
     * Flat copy of the look directions, three values per direction in the order x, y, z, rebuilt
     * by computeFieldOfView.
     */
    private double[] bearingDirections = null;

    /**
     * Angular widths of the field of view along x and y, in radians; setBeamWidth converts degrees
     * before storing here.
     */
    private double[] beamWidth = {0.06283185307179587, 0.06283185307179587};

    public double[] getBeamWidth() {
        return beamWidth;
    }

    /**
     * Antenna positions with derived base lines, direction grid and point spread function; created
     * at the end of the constructor, so the getters below need a constructed image.
     */
    private TAntennas antennas = null;
    public TBuffer getAntennas() {
        return antennas;
    }
    public TBuffer getBaseLines() {
        return antennas.baseLines;
    }
    /**
     * Includes the zero base line at index 0, so three antennas with no redundancy give 4.
     */
    public int getNumberOfBaseLines() {
        return antennas.baseLines.getLength();
    }
    public int getNumberOfPotentialBaseLines() {
        return antennas.nPotentialBaseLines;
    }
    /**
     * Counts every pair that computeBaseLines dropped, both too short and repeated ones. For
     * antennas at x = 0, 1 and 2 m the pair 1–2 repeats the pair 0–1, so 4 potential minus 3 kept
     * gives 1.
     */
    public int getNumberOfRedundantBaseLines() {
        return getNumberOfPotentialBaseLines() - getNumberOfBaseLines();
    }

    /**
     * When true, an inversion thread stops at its near-infinity check instead of using the stored
     * point spread function.
     */
    private boolean bNearInfinity = false;

    public boolean isNearInfinity() {
        return bNearInfinity;
    }

    public void setNearInfinity(boolean bNearInfinity) {
        this.bNearInfinity = bNearInfinity;
    }

    /**
     * Field-of-view centre as two angles in radians; the first feeds the sines and the second the
     * azimuthal cosine and sine in setCenterFOV.
     */
    private TUnit centerFOV = new TUnit("Zenith and Azimuth center for analysis",
            new TVector(0d, 0d), TUnit.Unit.RAD);
    /**
     * Unit direction vector of the centre, kept in step with centerFOV; (0, 0, 1) for angles (0,
     * 0).
     */
    private TVector vCenterFOV = new TVector(0d, 0d, 1d);
    public TUnit getCenterFOV() {
        return centerFOV;
    }
    /**
     * A null argument resets the centre to (0, 0); otherwise the argument must be a two-element
     * vector in RAD or DEG. Either way the direction vector, grid, point spread function and
     * centre phases are recomputed.
     */
    public void setCenterFOV(TUnit centerFOV) {
        if (centerFOV == null) {
            this.centerFOV.getValueVector().setValue(0d, 0d);
        } else {
            if (centerFOV.getType() != TAnyType.DataType.VECTOR) {
                VBException.stopHere("\n\tInvalid type of\n\t" + centerFOV, true);
            }
            if (centerFOV.getValueVector().size() != 2) {
                VBException.stopHere("\n\tInvalid size of\n" + centerFOV, true);
            }
            switch (centerFOV.getUnit()) {
                case RAD:
                    this.centerFOV.getValueVector().setValue(
                            centerFOV.getValueVector());
                    break;
                // Degrees are copied first and then scaled in place by pi/180, so 90 degrees
                // becomes about 1.5708.
                case DEG:
                    this.centerFOV.getValueVector().setValue(
                            centerFOV.getValueVector());
                    this.centerFOV.getValueVector().operatorMultAssign(Math.PI / 180d);
                    break;
                default:
                    VBException.stopHere("\n\tInvalit units of\n" + centerFOV, true);
            }
            System.out.println("\n\t\t\t"
                    + this.getClass().getSimpleName() + ": centerFOV set to " + centerFOV.toString());
        }
        // x = sin(a)cos(b), y = -sin(a)sin(b), z from the unit norm. For a = pi/6 and b = 0 this
        // gives (0.5, 0, 0.866).
        vCenterFOV.set(0, Math.sin(this.centerFOV.getValueVector().get(0)) * Math.cos(this.centerFOV.getValueVector().get(1)));
        vCenterFOV.set(1, Math.sin(this.centerFOV.getValueVector().get(0)) * Math.sin(-this.centerFOV.getValueVector().get(1)));
        vCenterFOV.set(2, Math.sqrt(1d - vCenterFOV.get(0) * vCenterFOV.get(0) - vCenterFOV.get(1) * vCenterFOV.get(1)));
        // The grid is laid out around vCenterFOV, so it must be set before this call.
        antennas.computeFieldOfView();
    }

    public void setBeamWidth(double bw, TUnit.Unit unit) {
        setBeamWidth(bw, bw, unit);
    }

    /**
     * Both widths share one unit; any unit other than RAD or DEG reaches stopHere. Storing the
     * widths triggers a full rebuild of grid and point spread function.
     */
    public void setBeamWidth(double bwX, double bwY, TUnit.Unit unit) {
        switch (unit) {
            case RAD:
                break;
            case DEG:
                bwX *= Math.PI / 180d;
                bwY *= Math.PI / 180d;
                break;
            default:
                VBException.stopHere("\n\tIllegal bw unit = " + unit, true);
        }
        beamWidth[0] = bwX;
        beamWidth[1] = bwY;
        antennas.computeFieldOfView();
        System.gc();
    }

    /**
     * Antenna coordinates must be a non-empty vector buffer in metres with three components per
     * entry, and the frequency a double in HZ. Only the first entry's size is checked.
     */
    public TImage(TBuffer antennaCoordinates, TUnit operatingFrequency, int... gridSize) {
        super(new TUnit("TImage", 0.1d, TUnit.Unit.M), (int[]) null);
        if (antennaCoordinates == null) {
            VBException.stopHere("antennaCoordinates=" + antennaCoordinates, true);
        } else if (antennaCoordinates.getType() != TAnyType.DataType.VECTOR) {
            VBException.stopHere("Invalid type of antennaCoordinates: " + antennaCoordinates.getType()
                    + "\nantennaCoordinates=" + antennaCoordinates, true);
        } else if (antennaCoordinates.getUnit() != TUnit.Unit.M) {
            VBException.stopHere("Invalid unit of antennaCoordinates: " + antennaCoordinates.getUnit()
                    + "\nantennaCoordinates=" + antennaCoordinates, true);
        } else if (antennaCoordinates.getLength() < 1) {
            VBException.stopHere("Invalid length of antennaCoordinates: " + antennaCoordinates.getLength()
                    + "\nantennaCoordinates=" + antennaCoordinates, true);
        } else if (antennaCoordinates.vPointer()[0].size() != 3) {
            VBException.stopHere("Invalid dimension of antennaCoordinates: " + antennaCoordinates.vPointer()[0].size()
                    + "\nantennaCoordinates=" + antennaCoordinates, true);
        } else if (operatingFrequency == null) {
            VBException.stopHere("Invalid operatingFrequency: " + operatingFrequency, true);
        } else if (operatingFrequency.getType() != TAnyType.DataType.DOUBLE) {
            VBException.stopHere("Invalid type of operatingFrequency: " + operatingFrequency.getType()
                    + "\noperatingFrequency=" + operatingFrequency, true);
        } else if (operatingFrequency.getUnit() != TUnit.Unit.HZ) {
            VBException.stopHere("Invalid unit of operatingFrequency: " + operatingFrequency.getUnit()
                    + "\noperatingFrequency=" + operatingFrequency, true);
        }
        // Wavelength and kLength are derived here, before the antennas are built, because
        // TAntennas reads waveLength for its minimum base line and kLength for the point spread
        // function.
        operationFrequency = new TUnit(operatingFrequency);
        // Wavelength is the constant C divided by the frequency; kLength is 2 pi over that, so a
        // 10 m wavelength gives about 0.628 rad/m.
        waveLength = new TUnit("waveLength",
                DorsaVan_2.C.getValueDouble() / operationFrequency.getValueDouble(), TUnit.Unit.M);
        kLength = new TUnit("kLength", 2d * Math.PI / waveLength.getValueDouble(), TUnit.Unit.RADperM);
        antennas = new TAntennas(this, antennaCoordinates, gridSize);
    }

    /**
     * Same as the constructor above, and additionally lets the progress bar poll this image
     * through getPercentDone.
     */
    public TImage(TProgressBar progressBar, TBuffer antennaCoordinates, TUnit operatingFrequency, int... gridSize) {
        this(antennaCoordinates, operatingFrequency, gridSize);
        if (progressBar != null) {
            progressBar.setPercentable(this, 1000L);
        }
    }

    /**
     * Values of mode; only its low four bits choose the field-of-view layout in
     * computeFieldOfView.
     */
    public static byte FOV_SIMPLE = 0;
    public static byte FOV_SMART = 1;
    /**
     * Positions of the axes as allocateImage appends them: time, frequency, range, then direction.
     */
    public static int iTimeAxis = 0;
    public static int iFrequencyAxis = 1;
    public static int iRangeAxis = 2;
    public static int iDirectionAxis = 3;
    private byte mode = FOV_SIMPLE;
    private TParameterBlock imagingParameterBlock = null;
    /**
     * One group per image; computeImage uses its counter to wait for each slice before starting
     * the next.
     */
    private ImageInversionThreadGroup threadGroup =
            new ImageInversionThreadGroup("Image Inversion Thread Group");
    private TUnit operationFrequency = null;
    private TUnit waveLength = null;
    private TUnit kLength = null;

    public TUnit getkLength() {
        return kLength;
    }

    private CoherenceSimulator simulator = null;

    /**
     * Antenna set of the image. Its constructor derives base lines, the direction grid, the point
     * spread function and the centre phases, in that order, because each step reads the result of
     * the one before.
     */
    public class TAntennas extends TBuffer {

        private TImage image;

        /**
         * Copies the antenna positions and prepares base lines, field of view
         * and point spread function.
         * @param _image_ - the owning image.
         * @param antennaBuffer - antenna positions.
         * @param nGrid - grid size of the field of view (one value for both axes, or two).
         */
        public TAntennas(TImage _image_, TBuffer antennaBuffer, int... nGrid) {
            // The superclass copies the antenna buffer; TAntenna entries are then replaced by
            // fresh TAntenna copies so their patterns can be read.
            super(antennaBuffer);
            image = _image_;
            setName(getClass().getName());
            // Only the first entry is tested; if it is a TAntenna, every entry is cast to TAntenna
            // here and in computePointSpreadFunction.
            if (antennaBuffer.vPointer()[0] instanceof TAntenna) {
                hasPattern = true;
                for (int i = 0; i < getLength(); i++) {
                    vPointer()[i] = new TAntenna((TAntenna) antennaBuffer.vPointer()[i]);
                }
            } else {
                hasPattern = false;
            }
            // Base lines, and differences between base lines, shorter than a tenth of a wavelength
            // count as zero; at 3 m wavelength that is 0.3 m.
            rMin = MIN_BASELINE_TO_WAVELENFGTH * waveLength.getValueDouble();
            computeBaseLines();
            // No size gives 5 by 5, one value is used for both axes, and extra values beyond two
            // are ignored.
            if (nGrid == null || nGrid.length < 1) {
                gridSize[1] = gridSize[0] = 5;
            } else if (nGrid.length < 2) {
                gridSize[0] = gridSize[1] = nGrid[0];
            } else {
                for (int i = 0; i < 2; i++) {
                    gridSize[i] = nGrid[i];
                }
            }
            // At least three points per axis, since the grid step divides the width by gridSize -
            // 1.
            for (int i = 0; i < gridSize.length; i++) {
                gridSize[i] = Math.max(gridSize[i], 3);
            }
            computeFieldOfView();
        }
        private boolean hasPattern;
        private int[] gridSize = {5, 5};
        private TBuffer psfReIm = null;
        private TMatrix invPSF;

        /**
         * Phase factors of the base lines towards the center of the field of view.
         */
        private TBuffer phaseK0Bj;
        private double rMin;
        private static final double MIN_BASELINE_TO_WAVELENFGTH = 0.1d;
        /**
         * Read only by the FOV_SMART layout; the simple grid ignores it.
         */
        private double superResolutionFactor = 1d;
        private TBuffer baseLines = null;
        /**
         * Indices of the two antennas of each base line.
         */
        private TBuffer antennaIndex1 = null;
        private TBuffer antennaIndex2 = null;
        /**
         * Number of base lines.
         */
        private int nb;
        /**
         * Twice the number of base lines.
         */
        private int n2b;
        private TBuffer fieldOfViewGrid = null;
        private int nDirections;
        /**
         * antennaIndex[0] and antennaIndex[1] alias antennaIndex1 and antennaIndex2 so loops can
         * pick either antenna of a base line by index.
         */
        private TBuffer[] antennaIndex = new TBuffer[2];
        /**
         * Complex matrix with one row per direction and one column per base line, holding exp(i k
         * d·b), scaled by antenna patterns when present.
         */
        private TMatrix psf_H_iK_jB;
        /**
         * One for the zero base line plus one per antenna pair, so n antennas give 1 + n(n-1)/2.
         */
        private int nPotentialBaseLines = 0;
        private TVector pointingDirection = new TVector(0d, 0d, +1d);

        /**
         * Rebuilds the direction grid for the current mode, then the flat direction array, then
         * the point spread function and centre phases that depend on the grid.
         */
        private void computeFieldOfView() {
            switch (mode & 0x0f) {
                case 0: // FOV_SIMPLE
                    if (fieldOfViewGrid == null) {
                        fieldOfViewGrid = new TBuffer(TAnyType.DataType.VECTOR, TUnit.Unit.NONE, 0);
                    }
                    // The buffer is reused and emptied, so old directions never survive a rebuild.
                    fieldOfViewGrid.setLength(0);
                    double x,  y;
                    for (int ix = 0; ix < gridSize[0]; ix++) {
                        // Steps of width/(n-1) around the centre x; with 5 points the offsets are
                        // -2 to +2 steps, spanning half a width on each side. The grid is stored
                        // x-major, so direction index is ix * gridSize[1] + iy.
                        x = beamWidth[0] / (gridSize[0] - 1) * (ix - (gridSize[0] / 2)) + (Double) vCenterFOV.get(0);
                        for (int iy = 0; iy < gridSize[1]; iy++) {
                            y = beamWidth[1] / (gridSize[1] - 1) * (iy - (gridSize[1] / 2)) + (Double) vCenterFOV.get(1);
                            fieldOfViewGrid.setLength(fieldOfViewGrid.getLength() + 1);
                            // z completes each point to a unit vector from its x and y.
                            fieldOfViewGrid.vPointer()[fieldOfViewGrid.getLength() - 1].setValue(x, y,
                                    Math.sqrt(1d - x * x - y * y));
                        }
                    }
                    break;
                // The smart layout is generated from kLength, the base lines and the
                // super-resolution factor instead of the beam width.
                case 1: // FOV_SMART
                    fieldOfViewGrid = TImageInversion.generateFieldOfView(fieldOfViewGrid,
                            kLength.getValueDouble(), pointingDirection, baseLines,
                            superResolutionFactor);
                    break;
                default:
                    VBException.stopHere("Unimplemented mode = " + String.format("%02XH", mode)
                            + "\nInversion mode = " + String.format("%02XH", (mode & 0xF0))
                            + "\nField-of-view mode = " + String.format("%02XH", (mode & 0x0F)), true);
            }
            nDirections = fieldOfViewGrid.getLength();
                final int l3 = nDirections << 1;
                final int l2 = l3 + nDirections;
                // l2 is three times the number of directions, one slot per component.
                bearingDirections = new double[l2];
                for (int iDir=0; iDir<nDirections; iDir++) {
                    for (int iRow=0; iRow<3; iRow++)
                    bearingDirections[iDir*3+iRow] = fieldOfViewGrid.vPointer()[iDir].get(iRow);
                }
            computePointSpreadFunction();
        }

        /**
         * Fills the point spread function, its conjugate and an interleaved real/imaginary copy,
         * then the centre phases. With patterns, at most one antenna may be marked as transmitter.
         */
        private void computePointSpreadFunction() {
            int nb = baseLines.getLength();
            int nd = fieldOfViewGrid.getLength();
            psf_H_iK_jB = new TMatrix(nd, nb, TAnyType.DataType.COMPLEX);
            invPSF = new TMatrix(nd, nb, TAnyType.DataType.COMPLEX);
            psfReIm = new TBuffer(TAnyType.DataType.DOUBLE, TUnit.Unit.NONE,
                    nd * nb * 2);
            int indexTX = -1;
            if (hasPattern) {
                for (int i = 0; i < getLength(); i++) {
                    if (((TAntenna) vPointer()[i]).isTx()) {
                        if (indexTX < 0) {
                            indexTX = i;
                        } else {
                            VBException.stopHere("\n\tUnimplemented for multiple TX antennas: "
                                    + indexTX + " and " + i, true);
                        }
                    }
                }
            }
            TVector vK;
            TComplex z = new TComplex();
            int iReIm = 0;
            // Each direction takes one row; psfReIm holds entry (id, ib) at 2(id·nb + ib) for the
            // real part and the next slot for the imaginary part.
            for (int id = 0; id < nd; id++) {
                vK = fieldOfViewGrid.vPointer()[id];
                for (int ib = 0; ib < nb; ib++) {
                    z.operatorAssign(TComplex.expI(kLength.getValueDouble()
                            * vK.operatorScalarProduct(baseLines.vPointer()[ib])));
                    psf_H_iK_jB.cPointer(id)[ib].operatorAssign(z);
                    // invPSF starts as the conjugate of the unscaled phase term and receives the
                    // same pattern factor.
                    invPSF.cPointer(id)[ib].operatorAssign(psf_H_iK_jB.cPointer(id)[ib]);
                    invPSF.cPointer(id)[ib].operatorConjugateAssign();
                    // The factor is the magnitude of the transmitter pattern times the patterns of
                    // both receiving antennas in that direction; it stays 1 without patterns.
                    double norm = 1d;
                    if (hasPattern) {
                        if (indexTX >= 0) {
                            norm *= Math.abs(((TAntenna) vPointer()[indexTX]).getNormalizedPattern(vK, kLength));
                        }
                        for (int i=0; i<2; i++) {
                        norm *= ((TAntenna) vPointer()[antennaIndex[i].iPointer()[ib]]).getNormalizedPattern(vK, kLength);
                        }
                        psf_H_iK_jB.cPointer(id)[ib].operatorMultAssign(norm);
                        invPSF.cPointer(id)[ib].operatorMultAssign(norm);
                    }
                    psfReIm.dPointer()[iReIm++] = psf_H_iK_jB.cPointer(id)[ib].real;
                    psfReIm.dPointer()[iReIm++] = psf_H_iK_jB.cPointer(id)[ib].imag;
                }
                // Progress runs from 100/nd after the first row to 100 after the last.
                percentDone = (100.0d * (id + 1)) / nd;
            }
            // Allocated once and then refilled, so callers holding phaseK0Bj see updated values.
            if (phaseK0Bj == null) {
                phaseK0Bj = new TBuffer(TAnyType.DataType.COMPLEX, TUnit.Unit.NONE, nb);
                phaseK0Bj.setName("phaseK0Bj");
            }
            computeVisibility(vCenterFOV, phaseK0Bj);
        }

        /**
         * Writes exp(-i k c·b) for each base line, the visibility of a point source in direction
         * c; the zero base line always yields 1.
         */
        private void computeVisibility(final TVector vCenterFOV1, TBuffer phaseK0Bj) {
            int nb = baseLines.getLength();
            double arg;
            phaseK0Bj.setLength(nb);
            for (int ib = 0; ib < nb; ib++) {
                arg = -kLength.getValueDouble() * vCenterFOV1.operatorScalarProduct(baseLines.vPointer()[ib]);
                phaseK0Bj.cPointer()[ib].operatorAssign(TComplex.expI(arg));
            }
        }

        /**
         * Rebuilds base lines from scratch: index 0 is the zero base line with both antenna
         * indices 0, then each accepted pair ia1 < ia2 with b = p1 - p2 is appended, with its
         * antenna indices at the same position.
         */
        private void computeBaseLines() {
            boolean bAccept;
            baseLines = new TBuffer(TAnyType.DataType.VECTOR, TUnit.Unit.M, 0);
            baseLines.setName("Baselines");
            antennaIndex1 = new TBuffer(TAnyType.DataType.INT, TUnit.Unit.NONE, 0);
            antennaIndex2 = new TBuffer(TAnyType.DataType.INT, TUnit.Unit.NONE, 0);
            antennaIndex[0] = antennaIndex1;
            antennaIndex[1] = antennaIndex2;
            
            // Compute zero-baseline:
            nPotentialBaseLines = 1;
            baseLines.setLength(baseLines.getLength() + 1);
            baseLines.vPointer()[baseLines.getLength() - 1].operatorAssign(0d, 0d, 0d);
            antennaIndex1.setLength(baseLines.getLength());
            antennaIndex1.iPointer()[antennaIndex1.getLength() - 1] = 0;
            antennaIndex2.setLength(baseLines.getLength());
            antennaIndex2.iPointer()[antennaIndex2.getLength() - 1] = 0;
            // Scratch vector for differences; its starting value is overwritten before use.
            TVector vTemp = new TVector(vPointer()[0]);
            // Compute non-zero baselines, skipping too short and redundant ones:
            for (int ia1 = 0; ia1 < getLength() - 1; ia1++) {
                for (int ia2 = ia1 + 1; ia2 < getLength(); ia2++) {
                    nPotentialBaseLines++;
                    baseLines.setLength(baseLines.getLength() + 1);
                    baseLines.vPointer()[baseLines.getLength() - 1].copyFrom(vPointer()[ia1]);
                    baseLines.vPointer()[baseLines.getLength() - 1].operatorMinusAssign(vPointer()[ia2]);
                    // A candidate is rejected when it is shorter than rMin or lies within rMin of
                    // an earlier base line or of its negative, so b and -b are not both kept.
                    bAccept = !(baseLines.vPointer()[baseLines.getLength() - 1].abs() < rMin);
                    if (bAccept) {
                     for (int ib = 0; ib < baseLines.getLength()-1; ib++) {
                        vTemp.copyFrom(baseLines.vPointer()[ib]);
                        vTemp.operatorMinusAssign(baseLines.vPointer()[baseLines.getLength() - 1]);
                        bAccept = bAccept && !(vTemp.abs() < rMin);
                        if (!bAccept) {
                            break;
                        }
                        // The second test checks |-old - new|, which is small when the new base
                        // line is nearly the negative of an older one.
                        vTemp.copyFrom(baseLines.vPointer()[ib]);
                        vTemp.operatorMinusAssign();
                        vTemp.operatorMinusAssign(baseLines.vPointer()[baseLines.getLength() - 1]);
                        bAccept = bAccept && !(vTemp.abs() < rMin);
                        if (!bAccept) {
                            break;
                        }
                    }
                    }
                    if (bAccept) {
                        antennaIndex1.setLength(baseLines.getLength());
                        antennaIndex1.iPointer()[antennaIndex1.getLength() - 1] = ia1;
                        antennaIndex2.setLength(baseLines.getLength());
                        antennaIndex2.iPointer()[antennaIndex2.getLength() - 1] = ia2;
                    } else {
                        // Rejected candidates are removed again, so index lists and base lines
                        // stay the same length.
                        baseLines.setLength(baseLines.getLength() - 1);
                    }
                }
            }
            // nb and n2b size the coherence buffers of the inversion threads, two doubles per base
            // line.
            nb = baseLines.getLength();
            n2b = nb << 1;
        }

    } // End of public class TAntennas extends TBuffer

    /**
     * Synthetic data source: it reports one time, one frequency and one range point and the
     * image's own directions, and computes coherences from the antenna positions.
     */
    private class CoherenceSimulator implements IFillCoherenceData {

        private TImage image;

        public CoherenceSimulator(TImage image) {
            this.image = image;
        }
        private TAxis timeAxis = null;
        private TAxis freqAxis = null;
        private TAxis rangeAxis = null;
        private TAxis directionAxis = null;
        private double[] blobsABwAwB = null;

        /**
         * Stores the blob parameters and runs a full image computation with this simulator as
         * source.
         */
        public void simulateCoherence(double range, double... blobsABwAwB) {
            this.blobsABwAwB = blobsABwAwB;
            image.computeImage(this);
        }

        /**
         * Blob parameters come in groups of four angles in degrees; a trailing incomplete group is
         * padded with zeros. With no parameters the coherence is 0.
         */
        @Override
        public TComplex getCoherenceBetweenAntennas(TVector pos1, TVector pos2, TUnit range, TUnit frequency) {
            TComplex z = new TComplex(0d, 0d);
            TVector base = new TVector(pos1);
            base.operatorMinusAssign(pos2);
            final int doubles = 4;
            // Rounds up, so 5 values make 2 groups.
            final int blobs = (blobsABwAwB == null) ? 0 : (int) Math.ceil((double) blobsABwAwB.length / (double) doubles);
            for (int ib = 0; ib < blobs; ib++) {
                int idx = doubles * ib;
                double dA = (idx < blobsABwAwB.length) ? blobsABwAwB[idx] : 0d;
                double aRad = dA / (180d / Math.PI);
                idx++;
                double dB = (idx < blobsABwAwB.length) ? blobsABwAwB[idx] : 0d;
                double bRad = dB / (180d / Math.PI);
                idx++;
                // Only blobs at position angles (0, 0) are handled; other positions reach
                // stopHere.
                if (aRad != 0d || bRad != 0d) {
                    VBException.stopHere("Unimplemented", true);
                }
                double dAw = (idx < blobsABwAwB.length) ? blobsABwAwB[idx] : 0d;
                double awRad = dAw / (180d / Math.PI);
                idx++;
                double dBw = (idx < blobsABwAwB.length) ? blobsABwAwB[idx] : 0d;
                double bwRad = dBw / (180d / Math.PI);
                // The direction is (0, 0, -1), so the phase is -k times the vertical component of
                // the base line.
                TVector k = new TVector(0d, 0d, -1d);
                k.operatorMultAssign(kLength.getValueDouble());
                z.operatorAssign(TComplex.expI(k.operatorScalarProduct(base)));
            }
            return z;
        }

        /**
         * Built once on first call and reused afterwards, so allocateImage sees the same axis each
         * time.
         */
        @Override
        public TAxis getTimeAxis() {
            if (timeAxis == null) {
                timeAxis = new TAxis(0);
                timeAxis.addPoint(new TInterval(
                        new TUnit("From",
                        new TDateTime(1986, 8, 13, 13, 13, 13, 0l),
                        TUnit.Unit.DATETIME),
                        2d));
                timeAxis.getAxisValueInterval(0).getValueDateTime().setLocal(false);
            }
            return timeAxis;
        }

        @Override
        public TAxis getFrequencyAxis() {
            if (freqAxis == null) {
                freqAxis = new TAxis(0);
                freqAxis.addPoint(new TUnit("F-", -1000., TUnit.Unit.HZ));
            }
            return freqAxis;
        }

        @Override
        public TAxis getRangeAxis() {
            if (rangeAxis == null) {
                rangeAxis = new TAxis(0);
                rangeAxis.addPoint(new TUnit("Range", 313000., TUnit.Unit.M));
            }
            return rangeAxis;
        }

        /**
         * The axis value holds the grid step per axis, and each point a copy of one grid
         * direction.
         */
        @Override
        public TAxis getDirectionAxis() {
            if (directionAxis == null) {
                directionAxis = new TAxis(0);
                directionAxis.setValue(new TVector(beamWidth[0] / (image.antennas.gridSize[0] - 1),
                        beamWidth[1] / (image.antennas.gridSize[1] - 1), 0d));
                for (int i = 0; i < antennas.fieldOfViewGrid.getLength(); i++) {
                    directionAxis.addPoint(new TUnit("DOA#" + i,
                            new TVector(antennas.fieldOfViewGrid.vPointer()[i]),
                            TUnit.Unit.NONE));
                }
            }
            return directionAxis;
        }

        /**
         * Gaussian in range: exp(-x²/(2s²)) with x the distance from r, so 1 at r and about 0.607
         * at one s away.
         */
        @Override
        public double getPower(TUnit range, TUnit frequency) {
            double r = 313000.;
            double s = 10000.;
            double x = range.getValueDouble() - r;
            return Math.exp(x * -x / (s * (2d * s)));
        }

        @Override
        public TParameterBlock getImagingParameterBlock() {
            return null;
        }

        @Override
        public boolean isVerbose() {
            return false;
        }
    }

    /**
     * Counts pending work itself instead of relying on the platform's thread count, so waitForEnd
     * can block until every counted task has finished.
     */
    private class ImageInversionThreadGroup extends ThreadGroup {

        public ImageInversionThreadGroup(String name) {
            super(name);
        }
        private int nActive = 0;

        /**
         * The count is changed under the group's monitor, and a drop below 1 wakes a thread
         * blocked in waitForEnd.
         */
        public synchronized int setActiveCount(boolean activate) {
            synchronized (this) {
                if (activate) {
                    nActive++;
                } else {
                    nActive--;
                    if (nActive < 1) {
                        notify();
                    }
                }
                return nActive;
            }
        }

        /**
         * The thread's constructor gathers the coherence data on the calling thread; only the
         * inversion runs on the new thread.
         */
        public int addThread(TImage scale,
                IFillCoherenceData source,
                TUnit timePoint,
                TUnit timeInterval) {
            ImageInversionThread iit = new ImageInversionThread(this, scale, source, timePoint, timeInterval);
            iit.start();
            return setActiveCount(true);
        }

        /**
         * Returns the own counter, which includes the extra count held by computeImage.
         */
        @Override
        public int activeCount() {
            return nActive;
        }

        /**
         * Drops the caller's own count first. If the worker has already finished the count reaches
         * 0 and no wait happens; otherwise the worker's later decrement notifies. The check and
         * wait share one monitor, so that notify cannot be lost.
         */
        public void waitForEnd(String sForward) {
            setActiveCount(false);
            if (sForward.length() > 0) {
                System.out.println("\t\t\tWaiting: " + threadGroup.getName()
                        + ": " + sForward);
            }
            synchronized (this) {
                if (nActive > 0) {
                    try {
                        wait();
                    } catch (InterruptedException x) {
                        VBException.stopHere("InterruptedException", x, true);
                    }
                }
            }
            System.gc();
            if (sForward.length() > 0) {
                System.out.println("\t\t\tDone: " + threadGroup.getName()
                        + ": " + sForward + "\n\n\n");
            }
        }
    }

    /**
     * Computes one brightness map for one range and one frequency. Coherences are collected in the
     * constructor, and run writes the chosen method's result into the image slice.
     */
    private class ImageInversionThread extends Thread {

        private ImageInversionThreadGroup threadGroup;
        private TImage image;
        private IFillCoherenceData dataSource;
        private TBuffer myPSF_ReIm = null;
        TMatrix myInvPSF = null;
        private TUnit uRange;
        private TUnit uFrequency;
        private TBuffer coherenceData;
        private TBuffer coherenceDataReIm;
        private double[] coherenceDoubles;
        private TBuffer lambdaBuffer;
        private int nB = -1;
        private int nK = -1;
        private TBuffer brightnessBuffer;
        private double[] brightnessValues;

        public ImageInversionThread(ImageInversionThreadGroup threadGroup,
                TImage image, IFillCoherenceData dataSource,
                TUnit uRange, TUnit uFrequency) {
            super("ImageInversionThread: R=" + uRange.toStringShortValue()
                    + "; F=" + uFrequency.toStringShortValue());
            this.threadGroup = threadGroup;
            this.image = image;
            this.dataSource = dataSource;
            this.uRange = uRange;
            this.uFrequency = uFrequency;
            initializeData();
        }

        /**
         * Entry 0, the zero base line, is fixed at 1 + 0i; entries from 1 on come from the source
         * for each base line's antenna pair.
         */
        private void initializeData() {
            // Compute coherence data:
            coherenceData = new TBuffer(TAnyType.DataType.COMPLEX, TUnit.Unit.NONE, antennas.nb);
            coherenceData.setName("Visibility");
            coherenceDataReIm = new TBuffer(TAnyType.DataType.DOUBLE, TUnit.Unit.NONE, antennas.n2b);
            coherenceDoubles = coherenceDataReIm.dPointer();
            coherenceData.cPointer()[0].operatorAssign(1d, 0d);
            TComplex z;
            for (int iBase = 1; iBase < antennas.antennaIndex1.getLength(); iBase++) {
                z = dataSource.getCoherenceBetweenAntennas(
                        antennas.vPointer()[antennas.antennaIndex[0].iPointer()[iBase]],
                        antennas.vPointer()[antennas.antennaIndex[1].iPointer()[iBase]],
                        uRange, uFrequency);
                coherenceData.cPointer()[iBase].operatorAssign(z);
            }
            // Interleaves the complex values as real and imaginary doubles, base line b at
            // positions 2b and 2b+1, for the MEM code and the native solver.
            for (int iBase = 0, iReIm = 0; iBase < antennas.nb; iBase++, iReIm++) {
            final int i2 = iReIm<<1;
                coherenceDoubles[i2] = coherenceData.cPointer()[iBase].real;
                coherenceDoubles[i2 + 1] = coherenceData.cPointer()[iBase].imag;
            }
        }

        @Override
        public void run() {
            try {
            // The slice for time index 0 at these frequency and range indices receives the map.
            int iFreq = image.getAxis(iFrequencyAxis).indexOf(uFrequency.getValueDouble());
            int iRange = image.getAxis(iRangeAxis).indexOf(uRange.getValueDouble());
            brightnessBuffer = (TBuffer) image.getSlicePointer(new int[]{0, iFreq, iRange});
            brightnessBuffer.setName("Brightness map");
            brightnessValues = brightnessBuffer.dPointer();
            // A near-zero result from minmaxAbs means there is nothing to image, and the map is
            // set to 0.
            if (TBuffer.minmaxAbs(coherenceData, 1, null)[1] < 1e-7) {
                brightnessBuffer.operatorAssign(0d, new int[]{});
                // The early exit also lowers the active count, in the finally block below.
                return;
            }
            if (!image.isNearInfinity()) {
                myPSF_ReIm = antennas.psfReIm;
                myInvPSF = antennas.invPSF;
            } else {
                VBException.stopHere("Unimplemented yet.", true);
            }
            // Mode 1 takes absolute values in normalizeToSum.
            int symmetryMode = 1;
            switch (image.method) {
                // Both single-target methods start by picking the grid direction whose phases best
                // match the measured phases.
                case SINGLE_POINT_TARGET:
                case SINGLE_GAUSS_TARGET:
                    int idiMax = -1;
            double Jmax = -1d;
       int nd = antennas.fieldOfViewGrid.getLength();
                for (int id = 0; id < nd; id++) {
                    double J = 0d;
                final int nb = antennas.baseLines.getLength();
                for (int ib = 1; ib < nb; ib++) {
                        TComplex z = TComplex.expI(image.kLength.getValueDouble()
                        * antennas.fieldOfViewGrid.vPointer()[id].operatorScalarProduct(antennas.baseLines.vPointer()[ib]));
                        // J adds |exp(i k d·b) - exp(-i arg c_b)|² over base lines from 1. If c_b
                        // = exp(-i k d0·b), each term vanishes at d = d0, so J = 0 there.
                        J += z.operatorMinus(TComplex.expI(-coherenceData.cPointer()[ib].angle())).abs2();
                    }
            // J is the mismatch, zero at the matching direction: the direction with the smallest J
            // is chosen. On ties, the first such direction is kept.
            if (idiMax < 0 || J < Jmax) {
                idiMax = id;
                Jmax = J;
                    }
                }
            // The point map is 1 at the chosen direction and 0 elsewhere.
            brightnessBuffer.operatorAssign(0d, new int[]{});
            brightnessBuffer.dPointer()[idiMax] = 1.;
            // The Gaussian variant replaces that with the shape intensity interpolated at every
            // grid direction.
            if (image.method==Method.SINGLE_GAUSS_TARGET) {
                        final TShapeImage shapeImage = new TShapeImage(image.getBaseLines(),
                        coherenceData, antennas.fieldOfViewGrid.vPointer()[idiMax], image.kLength);
                for (int id = 0, nDirs = antennas.fieldOfViewGrid.getLength(); id < nDirs; id++) {
                    brightnessBuffer.dPointer()[id] =
                            shapeImage.interpolateBlobIntensity(antennas.fieldOfViewGrid.vPointer()[id]);
            }
                }
                    break;
                // The map is the real part of the point spread function times the coherences: Σ_b
                // exp(i k d·b) c_b per direction.
                case FOURIER:
                    TBuffer vectorX = antennas.psf_H_iK_jB.operatorMult(coherenceData, null);
                    for (int id = 0, nDirs = brightnessBuffer.getLength(); id < nDirs; id++) {
                        brightnessBuffer.dPointer()[id] = vectorX.cPointer()[id].real;
                    }
                    break;
                case CLEAN:
                    CLEAN.invert(image, coherenceData, brightnessBuffer, null);
                    break;
                // CLEAN writes its map into brightnessBuffer and the dirty residual into
                // vDirtyMap; coherences are then rederived from that residual.
                case CLEAN_MEM:
                    final TBuffer vDirtyMap = new TBuffer(brightnessBuffer);
                    int errorCode = CLEAN.invert(image, coherenceData, brightnessBuffer, vDirtyMap);
                    if ((errorCode != 0) && (image.getErrorTextList() != null)) {
                        String errorText = CLEAN.getErrorMessage(errorCode);
                        if (errorText != null) {
                            synchronized (image.getErrorTextList()) {
                                image.getErrorTextList().add(new TUnit(
                                        uRange.toStringShort() + "; " + uFrequency.toStringShort() + "; Error:",
                                        errorText, TUnit.Unit.NONE));
                            }
                        }
                    }
                    coherenceData = image.computeVisibilityFromDirtyMap(vDirtyMap, coherenceData);
                    // Both maps are rectified and scaled to sum 1, keeping their earlier sums.
                    double cleanSum = normalizeToSum(brightnessBuffer, 1d, symmetryMode);
                    double sum = normalizeToSum(vDirtyMap, 1d, symmetryMode);
                    if (sum > 0d) {
                        // vDirtyMap now holds the CLEAN map, and MEM runs on brightnessBuffer
                        // starting from that same map.
                        vDirtyMap.copyFrom(brightnessBuffer);
                        callMEM();
                        brightnessBuffer.setName("MEM map part");
                        if (cleanSum > 0d) {
                            // The CLEAN part regains its original total and the MEM part takes the
                            // residual's total, so the combined map sums to cleanSum + sum.
                            normalizeToSum(vDirtyMap, cleanSum, symmetryMode);
                        }
                        normalizeToSum(brightnessBuffer, sum, symmetryMode);
                        brightnessBuffer.operatorPlusAssign(vDirtyMap);
                        brightnessBuffer.setName("CLEAN_MEM map");
                    }
                    break;
                case MEM:
                    callMEM();
                    break;
                default:
                    VBException.stopHere("Unimplemented method " + image.method, true);
            }
            // Every method ends with a unit-sum map, which is then multiplied by the source power,
            // so the map's total equals that power.
            normalizeToSum(brightnessBuffer, 1d, symmetryMode);
            double scale = dataSource.getPower(uRange, uFrequency);
            brightnessBuffer.operatorMultAssign(scale);
            } finally {
                threadGroup.setActiveCount(false);
            }
        }

        /**
         * This method rectifies the image buffer depending on the symmetryMode,
         * sums up its elements and scales them so that their sum
         * equals the normalizer.
         * 
         * @param brightness - the buffer to be rectified and scaled.
         * 
         * @param normalizer - the required sum of all elements.
         * 
         * @param symmetryMode - rectification mode: 0 adds the minimum value,
         * 1 takes absolute values, 2 sets negative values to 0.
         * 
         * @return sum of the rectified elements before scaling,
         * or 0 if the buffer could not be scaled.
         */
        private double normalizeToSum(final TBuffer brightness,
                final double normalizer, final int symmetryMode) {
            double sum;
            switch (symmetryMode) {
                case 0x00:
                    double dMin = TBuffer.minmax(brightness, (double[]) null)[0];
                    brightness.operatorPlusAssign(dMin);
                    break;
                case 0x01:
                    brightness.operatorAbsAssign();
                    break;
                case 0x02:
                    for (int i = 0, n = brightness.getLength(); i < n; i++) {
                        brightness.dPointer()[i] = Math.max(0d, brightness.dPointer()[i]);
                    }
                    break;
                default:
                    VBException.stopHere("\n\tUnimplemented mode " + symmetryMode, true);
            }
            // Example with mode 1: [1, -3] becomes [1, 3], sum 4, ratio 0.25, result [0.25, 0.75],
            // and 4 is returned.
            sum = brightness.sum().real;
            final double ratio = normalizer / sum;
            // A zero sum gives an infinite ratio; the map is then zeroed and 0 returned instead of
            // scaling.
            if (Double.isInfinite(ratio)) {
                sum = 0d;
                brightness.operatorAssign(0d, new int[]{});
            } else {
                brightness.operatorMultAssign(ratio);
            }
            return sum;
        }

        /**
         * Equation system for the MEM route: unknowns are one real value per real or imaginary
         * coherence slot, mapped to a brightness map by calf.
         */
        private class TEquationSystemMEM extends TEquationSystem {

            public TEquationSystemMEM(int size) {
                super(size);
            }
            private TMatrix correlationMatrix = null;
            private TMatrix covarianceMatrix = null;
            private TBuffer sig = null;
            private double[] sig2 = null;
            private TComplex[][] rho = null;
            private double[][] cov = null;
            /**
             * Same-antenna correlations use 1 + 1/signalToNoiseRatio, which is 1.02 here.
             */
            private double signalToNoiseRatio = 50d;
            /**
             * Covariance terms are divided by this count, which is 0.01 here.
             */
            private int numberOfIndependentSamples = 100;
            private long eqCallCount = 0;

            /**
             * Requires sig2 to be filled by computeErrorBuffer first, since it is only assigned
             * there.
             */
            @Override
                    public void equations(final TBuffer xValues, final TBuffer fi) {
                final double[] JaCorrectionUnresolved = fi.dPointer();
                final double eegaNoveauxSurTroisSommAlocksKiDeuxAlog4Ka = 1d / (4d * antennas.nb);
                double epsilonJaNorm2 = 0d;
                int ix;
                double dVal;
                // epsilonJaNorm2 is Σ x² sig2 / (4 nb) over all 2nb unknowns.
                for (ix = 0; ix < antennas.n2b; ix++) {
                    dVal = xValues.dPointer()[ix];
                    epsilonJaNorm2 += dVal * dVal * sig2[ix] * eegaNoveauxSurTroisSommAlocksKiDeuxAlog4Ka;
                }
                final double epsilonJa = Math.sqrt(epsilonJaNorm2);
                calf(xValues);
                // Projects the brightness map from calf back through the point spread function
                // into fi.
                TMatrix.operatorDot(brightnessBuffer, antennas.psf_H_iK_jB, fi);
                double d1Over2epsAUnresolved = 1d / (2d * epsilonJa);
                // Each fi entry is reduced by the measured value and by x·sig2/(2 epsilonJa).
                for (int i = 0; i < JaCorrectionUnresolved.length; i++) {
                    JaCorrectionUnresolved[i] +=
                            -coherenceDoubles[i] - xValues.dPointer()[i] * sig2[i] * d1Over2epsAUnresolved;
                }
            }

            /**
             * Maps unknowns to brightness: b = exp(-(psf·alk)) per direction, then scales b so its
             * sum equals the real part of the zero base line coherence, which initializeData sets
             * to 1.
             */
            private void calf(final TBuffer alk) {
                TMatrix.operatorDot(antennas.psf_H_iK_jB, alk,
                        brightnessBuffer);
                for (int id = 0; id < brightnessBuffer.getLength(); id++) {
                    final double expxk = brightnessValues[id];
                    // Arguments above 88 give 0 and below -88 give 1.6E38, roughly exp(88), so exp
                    // never overflows.
                    if (expxk > 88.) {
                        brightnessValues[id] = 0.;
                    } else if (expxk < -88.) {
                        brightnessValues[id] = 1.6E38;
                    } else {
                        brightnessValues[id] = Math.exp(-expxk);
                    }
                }
                final double sum = brightnessBuffer.sum().real;
                final double a00 = coherenceDoubles[0];
                // The lower bound on the sum keeps the division finite when every term is 0.
                final double scale = a00 / Math.max(sum, 1.4e-45);
                brightnessBuffer.operatorMultAssign(scale);
            }

            /**
             * Builds the real covariance of the interleaved coherences from products of
             * antenna-pair correlations, then takes its clamped diagonal as sig2.
             */
            public void computeErrorBuffer() {
                double er, ei;
                TComplex rho_kBarl;
                TComplex quartRho;
                TComplex decorRho;
                TComplex unRhoun;
                TComplex un17;
                TComplex deuxUn12;
                TComplex unUn13;
                TComplex unUn3;
                TComplex unRho13;
                fillCovarianceMatrix();
                // Covariance storage, sig2 and lambdaBuffer are allocated on the first call and
                // reused later.
                if (covarianceMatrix == null) {
                    covarianceMatrix = new TMatrix(antennas.n2b, antennas.n2b, TAnyType.DataType.DOUBLE);
                    cov = new double[antennas.n2b][];
                    for (int i = 0; i < cov.length; i++) {
                        cov[i] = covarianceMatrix.dPointer(i);
                    }
                    sig = new TBuffer(TAnyType.DataType.DOUBLE, TUnit.Unit.NONE, antennas.n2b);
                    sig2 = sig.dPointer();
                    lambdaBuffer = new TBuffer(TAnyType.DataType.DOUBLE, TUnit.Unit.NONE, antennas.n2b);
                }
                final double eegadeInvAlok = 1d / numberOfIndependentSamples;
                final double mu = -1d;
                final int[] antennaIndex1 = antennas.antennaIndex1.iPointer();
                final int[] antennaIndex2 = antennas.antennaIndex2.iPointer();
                final double inverseSNR = 1d / signalToNoiseRatio;
                final TComplex rhoNoiseCorrection = new TComplex(1d + inverseSNR, 0d);
                for (int k2 = 1; k2 < antennas.nb; k2++) {
                    for (int kBar = k2; kBar < antennas.nb; kBar++) {
                        int a1 = antennaIndex1[k2];
                        int a2 = antennaIndex2[k2];
                        int b1 = antennaIndex1[kBar];
                        int b2 = antennaIndex2[kBar];
                        // For base lines (a1,a2) and (b1,b2), same-antenna pairs take the noise
                        // value instead of rho.
                        TComplex rho_12 =
                                (a1 == a2) ? rhoNoiseCorrection : rho[a1][a2];
                        TComplex rho_13 =
                                (a1 == b1) ? rhoNoiseCorrection : rho[a1][b1];
                        TComplex rho_14 =
                                (a1 == b2) ? rhoNoiseCorrection : rho[a1][b2];
                        TComplex rho_23 =
                                (a2 == b1) ? rhoNoiseCorrection : rho[a2][b1];
                        TComplex rho_24 =
                                (a2 == b2) ? rhoNoiseCorrection : rho[a2][b2];
                        TComplex rho_kBar = (b1 == b2)
                                ? rhoNoiseCorrection : rho[b1][b2];
                        un17 = rho_13.operatorMult(rho_23.operatorConjugate());
                        deuxUn12 = rho_14.operatorMult(rho_24.operatorConjugate());
                        unRho13 = rho_13.operatorMult(rho_14.operatorConjugate());
                        unUn13 = rho_23.operatorMult(rho_24.operatorConjugate());
                        unRhoun = rho_kBar.operatorConjugate().operatorMult(un17.operatorPlus(deuxUn12));
                        rho_kBarl = rho_12.operatorMult(unUn13.operatorPlus(unRho13));
                        unUn3 = rho_12.operatorMult(rho_kBar.operatorConjugate())
                                .operatorMult(rho_13.abs2() + rho_14.abs2() + rho_23.abs2() + rho_24.abs2());
                        quartRho = rho_13.operatorMult(rho_24.operatorConjugate());
                        quartRho.operatorMinusAssign(unRhoun.operatorMult(0.5d));
                        quartRho.operatorMinusAssign(rho_kBarl.operatorMult(0.5d));
                        quartRho.operatorPlusAssign(unUn3.operatorMult(0.25d));
                        quartRho.operatorMultAssign(eegadeInvAlok);
                        un17 = rho_kBar.operatorMult(un17.operatorPlus(deuxUn12));
                        deuxUn12 = rho_12.operatorMult(unUn13.operatorPlus(unRho13).operatorConjugate());
                        unUn13 = rho_12.operatorMult(rho_kBar)
                                .operatorMult(rho_13.abs2() + rho_14.abs2() + rho_23.abs2() + rho_24.abs2());
                        decorRho = rho_14.operatorMult(rho_23.operatorConjugate());
                        decorRho.operatorMinusAssign(un17.operatorMult(0.5d));
                        decorRho.operatorMinusAssign(deuxUn12.operatorMult(0.5d));
                        decorRho.operatorPlusAssign(unUn13.operatorMult(0.25d));
                        decorRho.operatorMultAssign(eegadeInvAlok);
                        er = 0.5d * quartRho.operatorPlus(decorRho).real;
                        ei = 0.5d * quartRho.operatorMinus(decorRho).real;
                        double plusIm = 0.5d * quartRho.operatorPlus(decorRho).imag;
                        double minusIm = 0.5d * quartRho.operatorMinus(decorRho).imag;
                        // Each base-line pair fills a 2×2 block: real–real, imaginary–imaginary
                        // and the two mixed entries.
                        cov[2 * kBar][2 * k2] = er;
                        cov[2 * kBar + 1][2 * k2 + 1] = ei;
                        cov[2 * kBar][2 * k2 + 1] = plusIm;
                        cov[2 * kBar + 1][2 * k2] = minusIm;
                        // The mirrored block swaps the two mixed entries.
                        if (kBar > k2) {
                            cov[2 * k2][2 * kBar] = er;
                            cov[2 * k2 + 1][2 * kBar + 1] = ei;
                            cov[2 * k2][2 * kBar + 1] = minusIm;
                            cov[2 * k2 + 1][2 * kBar] = plusIm;
                        }
                    }
                }
                // Clear the rows and columns of the zero base line:
                for (int ix = 0; ix < antennas.n2b; ix += 2) {
                    cov[1][ix + 1] = 0d;
                    cov[0][ix] = 0d;
                    cov[1][ix] = 0d;
                    cov[0][ix + 1] = 0d;
                    cov[ix + 1][1] = 0d;
                    cov[ix][0] = 0d;
                    cov[ix][1] = 0d;
                    cov[ix + 1][0] = 0d;
                }
                cov[1][1] = mu;
                cov[0][0] = mu;
                for (int ix = 0; ix < antennas.n2b; ix++) {
                    sig2[ix] = Math.max(cov[ix][ix], 1E-4d);
                    System.out.println(String.format("cov[%d] = %g, sig2[%d] = %g", ix, cov[ix][ix], ix, sig2[ix]));
                }
            }

            /**
             * Fills the correlation matrix indexed by antenna numbers, with rho[i2][i1] as the
             * conjugate of rho[i1][i2]. The matrix is sized by the base-line count and allocated
             * once.
             */
            private void fillCovarianceMatrix() {
                int nb = antennas.baseLines.getLength();
                if (correlationMatrix == null) {
                    correlationMatrix = new TMatrix(nb, nb, TAnyType.DataType.COMPLEX);
                    rho = new TComplex[nb][];
                    for (int i = 0; i < rho.length; i++) {
                        rho[i] = correlationMatrix.cPointer(i);
                    }
                }
                int i1, i2;
                int[] antennaIndex1 = antennas.antennaIndex1.iPointer();
                int[] antennaIndex2 = antennas.antennaIndex2.iPointer();
                for (int i = 0; i < nb; i++) {
                    i1 = antennaIndex1[i];
                    i2 = antennaIndex2[i];
                    rho[i1][i2].operatorAssign(coherenceData.cPointer()[i]);
                    rho[i2][i1].operatorAssign(rho[i1][i2].operatorConjugate());
                }
            }
        }

        /**
         * Runs the native solver on an nx by ny layout of the directions, with a time limit, and
         * records any error text in the image's list.
         */
        private void callMEM() {
            final int nx = 1, ny = 2;
            final int nd = image.getAxis(iDirectionAxis).getSize();
            final int ndAntennas = image.antennas.nDirections;
            // The image's direction axis and the grid must have the same number of directions.
            if (ndAntennas != nd) {
                VBException.stopHere("nx != nXY: " + ndAntennas + " != " + nd, true);
            }
            // Largest divisor of nd not above its square root:
            int nx_mem = (int) Math.round(Math.sqrt(nd));
            while (nx_mem > 0) {
                if (nd % nx_mem == 0) {
                    break;
                }
                --nx_mem;
            }
            // Example: 12 directions start at round(3.46) = 3, which divides 12, so 3 by 4; 7
            // directions fall to 1 by 7.
            int ny_mem = nd / nx_mem;
            final int[] pnErrorCode = new int[1];
            // The solver works on a copy, so brightnessBuffer only changes when the solver
            // finishes in time.
            final double[] pdImage = brightnessBuffer.dPointer().clone();
            final boolean bVerbose = dataSource.isVerbose();
            // Runs the blocking native call on its own thread so the caller can stop waiting after
            // a time limit; done tells the caller whether the result is complete.
            class TTimeOutThread extends Thread implements Runnable {

                private int nx;
                private int ny;
                private int nb;
                private int[] piErrorCode;
                double[] pdImage;
                double[] coherenceDataReIm;
                boolean done = false;

                public TTimeOutThread(int nx,
                        int ny,
                        int nb,
                        double[] pdImage,
                        double[] coherenceDataReIm,
                        int[] piErrorCode) {
                    super();
                    this.nx = nx;
                    this.ny = ny;
                    this.nb = nb;
                    this.pdImage = pdImage;
                    this.coherenceDataReIm = coherenceDataReIm;
                    this.piErrorCode = piErrorCode;
                    // The error slot holds a preset code until the solver writes its own.
                    this.piErrorCode[0] = -13;
                }

                @Override
                public void run() {
                    // Runs the native solver with a grid of nx by ny directions and nb base lines.
                    // It writes the result into pdImage, a copy of the array of brightnessBuffer,
                    // which is copied back once the solver has finished. The coherence and point
                    // spread function arrays are passed as interleaved real and imaginary pairs.
                    tmem2d.call_mem2dJC(nx, ny, nb, pdImage,
                            antennas.antennaIndex1.iPointer(),
                            antennas.antennaIndex2.iPointer(),
                            coherenceDataReIm,
                            antennas.psfReIm.dPointer(),
                            piErrorCode);
                    synchronized (this) {
                        done = true;
                        notify();
                    }
                }
            }
            TTimeOutThread tot = new TTimeOutThread(nx_mem, ny_mem, antennas.baseLines.getLength(),
                    pdImage, coherenceDataReIm.dPointer(),
                    pnErrorCode);
            // Limit of 37000 ms for the solver.
            long waitTimeOut = 37000l;
            synchronized (tot) {
                try {
                    // The solver thread notifies once it holds this monitor, which the wait below
                    // releases, so its end is never missed.
                    tot.start();
                    tot.wait(waitTimeOut);
                } catch (InterruptedException x) {
                    x.printStackTrace();
                    pnErrorCode[0] = -37;
                }
                // Without completion the map keeps its previous contents.
                if (tot.done) {
                    System.arraycopy(pdImage, 0, brightnessBuffer.dPointer(), 0, pdImage.length);
                }
            }
            // The call details are printed only when verbose and getErrorMessage has no text for
            // the code.
            if (bVerbose) {
                if (tmem2d.getErrorMessage(pnErrorCode[0]) == null) {
                    System.out.println(">>>" + getClass().getName() + ": calling tmem2d..." + "<<<");
                    System.out.println("\t" + uRange.toStringShort()
                            + ", " + uFrequency.toStringShort()
                            + ", Power " + dataSource.getPower(uRange, uFrequency));
                    System.out.println("Coherence: " + coherenceDataReIm.toStringLongValue());
                    System.out.println("<<<" + getClass().getName() + ": calling tmem2d SUCCSESS."
                            + ">>>");
                }
            }
            // Appends are made under the list's lock because several inversion threads may share
            // it.
            if (image.getErrorTextList() != null) {
                String errorText = tmem2d.getErrorMessage(pnErrorCode[0]);
                if (errorText != null) {
                    synchronized (image.getErrorTextList()) {
                        image.getErrorTextList().add(new TUnit(
                                uRange.toStringShort()
                                + "; " + uFrequency.toStringShort() + "; Error:",
                                errorText, TUnit.Unit.NONE));
                    }
                }
            }
        }
    }

    /**
     * Error list collected across one computeImage run; cleared at its start and left null unless
     * a caller sets it.
     */
    private TParameterBlock errorTextList = null;

    public TParameterBlock getErrorTextList() {
        return errorTextList;
    }

    public void setErrorTextList(TParameterBlock errorTextList) {
        this.errorTextList = errorTextList;
    }

    public double getSuperResolutionFactor() {
        return antennas.superResolutionFactor;
    }

    /**
     * Rebuilds the grid and point spread function; the factor only changes the result in the smart
     * layout.
     */
    public void setSuperResolutionFactor(double superResolutionFactor) {
        antennas.superResolutionFactor = superResolutionFactor;
        antennas.computeFieldOfView();
    }

    @Override
    public String toString() {
        String s = getClass().getName() + ": ";
        s += "antennas["
                + ((antennas == null) ? -1 : antennas.getLength())
                + "], ";
        if (antennas != null) {
            s += "baseLines["
                    + antennas.baseLines.getLength()
                    + "] (of " + antennas.nPotentialBaseLines + "), ";
        }
        return s + operationFrequency.toStringShort();
    }

    public TBuffer getFieldOfViewGrid() {
        return antennas.fieldOfViewGrid;
    }

    public TMatrix getPointSpreadFunction() {
        return antennas.psf_H_iK_jB;
    }

    public TMatrix getInversePointSpreadFunction() {
        return antennas.invPSF;
    }

    /**
     * Adds the time, frequency, range and direction axes of the image
     * from the data source, where they are not present yet.
     * @param dataSource - the coherence data provider.
     */
    public void allocateImage(IFillCoherenceData dataSource) {
        // The parameter block is taken from the first source only.
        if (imagingParameterBlock == null) {
            imagingParameterBlock = dataSource.getImagingParameterBlock();
        }
        // Axes are added only while the image rank is below each axis index, so they end up in
        // time, frequency, range, direction order.
        if (getRank() <= iTimeAxis) {
            addAxis(new TAxis(dataSource.getTimeAxis()));
        }
        if (getRank() <= iFrequencyAxis) {
            // The first source's frequency axis is used; later sources must supply an equal axis.
            addAxis(dataSource.getFrequencyAxis());
        } else if (dataSource.getFrequencyAxis().equals(getAxis(iFrequencyAxis))) {
            // OK
        } else {
            VBException.stopHere("Unimplemented", true);
        }
        if (getRank() <= iRangeAxis) {
            addAxis(dataSource.getRangeAxis());
        } else if (dataSource.getRangeAxis().equals(getAxis(iRangeAxis))) {
            // OK
        } else {
            VBException.stopHere("Unimplemented", true);
        }
        // The direction axis is built from the grid, not taken from the source; later calls
        // compare the source's axis with it.
        if (getRank() <= iDirectionAxis) {
            TAxis axis3 = new TAxis(0);
            axis3.setValue(new TVector(beamWidth[0] / (antennas.gridSize[0] - 1),
                    beamWidth[1] / (antennas.gridSize[1] - 1), 0d));
            for (int i = 0; i < antennas.fieldOfViewGrid.getLength(); i++) {
                axis3.addPoint(new TUnit("DOA#" + i,
                        new TVector(antennas.fieldOfViewGrid.vPointer()[i]),
                        TUnit.Unit.NONE));
            }
            addAxis(axis3);
        } else if (dataSource.getDirectionAxis().equals(getAxis(iDirectionAxis))) {
            // OK
        } else {
            VBException.stopHere("Unimplemented", true);
        }
    }

    /**
     * Computes every range and frequency slice in turn, range outer and frequency inner, each on
     * its own thread but waiting for it before the next.
     */
    public void computeImage(IFillCoherenceData dataSource) {
        allocateImage(dataSource);
        // Errors of an earlier run are discarded first.
        if (getErrorTextList() != null) {
            getErrorTextList().clear();
        }
        // A message window is shown only for verbose sources.
        TDialog progressBarWindow = dataSource.isVerbose()
                ? TDialog.infoWindow("Inversion", "\n   Range 000.000 km") : null;
        if (progressBarWindow != null) {
            progressBarWindow.setLocation(TSystem.relativeLocation(progressBarWindow,
                    TSystem.Position.RIGHT_TOP));
        }
        String s = "";

        int nSlices = getAxis(iFrequencyAxis).getSize() * getAxis(iRangeAxis).getSize();
        int si = 0;
        for (int il = 0; il < getAxis(iRangeAxis).getSize(); il++) {
            for (int ik = 0; ik < getAxis(iFrequencyAxis).getSize() * 1 + 0; ik++) {
                if (progressBarWindow != null) {
                    s = "\n   Range " + getAxis(iRangeAxis).getAxisValueUnit(il).toStringShortValue();
                    progressBarWindow.setMessage(s
                            + "\n   Freq. " + getAxis(iFrequencyAxis).getAxisValueUnit(ik).toStringShortValue());
                }
                // This extra count keeps waitForEnd from returning before the worker has
                // decremented its own.
                threadGroup.setActiveCount(true);
                computePartialImage(dataSource,
                        getAxis(iRangeAxis).getAxisValueUnit(il),
                        getAxis(iFrequencyAxis).getAxisValueUnit(ik));
                threadGroup.waitForEnd("");
                // Progress counts finished slices, e.g. 2 of 4 slices gives 50.
                percentDone = (100.0d * (si + 1)) / nSlices;
                ++si;
            }
        }
        if (progressBarWindow != null) {
            progressBarWindow.close(progressBarWindow, true);
        }
        System.gc();
    }

    private void computePartialImage(IFillCoherenceData dataSource, TUnit uRange, TUnit uFrequency) {
        threadGroup.addThread(this, dataSource, uRange, uFrequency);
    }

    public int selectRange(int range0) {
        return TDialog.selectItem("Select Range:", getAxis(iRangeAxis), range0);
    }

    /**
     * The simulator is created once and reused.
     */
    public void simulateCoherence(double r0, double... blobsABwAwB) {
        if (simulator == null) {
            simulator = new CoherenceSimulator(this);
        }
        simulator.simulateCoherence(r0, blobsABwAwB);
    }

    private int iPowerChannelNumber = -1;

    /**
     * The channel number is looked up once and cached; -1 stays when no parameter block or no
     * matching parameter exists.
     */
    public int getPowerChannelNumber() {
        if (iPowerChannelNumber < 0 && imagingParameterBlock != null) {
            TUnit uIndex = imagingParameterBlock.getParameterByName(false,
                    "power", "channel", "number");
            if (uIndex != null) {
                iPowerChannelNumber = uIndex.getValueInt();
            }
        }
        return iPowerChannelNumber;
    }

    /**
     * Returns the real part of the point spread function times the visibility, sized like the
     * first slice; a null buffer gets a new one named "Dirty map".
     */
    public TBuffer computeDirtyMap(TBuffer vVisibility, TBuffer vDirtyMap) {
        if (vDirtyMap == null) {
            TBuffer baseSliceBuffer = (TBuffer) getSlicePointer(new int[]{0, 0, 0});
            vDirtyMap = new TBuffer(baseSliceBuffer);
            vDirtyMap.setName("Dirty map");
        } else {
            vDirtyMap.setLength(
                    ((TBuffer) getSlicePointer(new int[]{0, 0, 0})).getLength());
        }
        TBuffer dirtyMapComplex = antennas.psf_H_iK_jB.operatorMult(vVisibility, null);
        int n = vDirtyMap.getLength();
        for (int i = 0; i < n; i++) {
            percentDone = (100.0d * i) / n;
            vDirtyMap.dPointer()[i] = dirtyMapComplex.cPointer()[i].real;
            percentDone = (100.0d * (i+1)) / n;
        }
        return vDirtyMap;
    }

    /**
     * Writes the dirty beam into the first slice: the map of a point source at the field-of-view
     * centre. Without patterns the centre direction sums nb terms of value 1, giving nb.
     */
    public void computeDirtyBeam(IFillCoherenceData dataSource) {
        allocateImage(dataSource);
        TBuffer point = null;
        TBuffer vVisibility = antennas.phaseK0Bj;
        TBuffer dirtyMap =
                (TBuffer) getSlicePointer(new int[]{0, 0, 0});
        TBuffer dirtyMapComplex = antennas.psf_H_iK_jB.operatorMult(vVisibility, point);
        int n = dirtyMap.getLength();
        for (int i = 0; i < n; i++) {
            percentDone = (100.0d * i) / n;
            dirtyMap.dPointer()[i] = dirtyMapComplex.cPointer()[i].real;
            percentDone = (100.0d * (i+1)) / n;
        }
    }

    /**
     * Fills a Gaussian beam around the given centre. Its angular width comes from the largest base
     * line projection onto the direction of each point from the centre.
     */
    public TBuffer computeCleanBeam(TVector vCleanBeamCenterFOV,
            TBuffer cleanBeam) {
        if (cleanBeam == null) {
            TBuffer baseSliceBuffer = (TBuffer) getSlicePointer(new int[]{0, 0, 0});
            cleanBeam = new TBuffer(baseSliceBuffer);
            cleanBeam.setName("Clean beam");
        } else {
            cleanBeam.setLength(
                    ((TBuffer) getSlicePointer(new int[]{0, 0, 0})).getLength());
        }
        TVector v = new TVector(0d, 0d, 0d);
        double d, dMax = -1d, dMin = -1d;
        for (int id = 0, nd = getDimension(iDirectionAxis); id < nd; id++) {
            TVector vDirection = getAxis(iDirectionAxis).getAxisValueUnit(id).getValueVector();
            v.operatorAssign(vDirection);
            v.operatorMinusAssign(vCleanBeamCenterFOV);
            v.setNorm(1d);
            // The zero base line is skipped; dMax only grows within this loop.
            for (int ib = 1, nb = getBaseLines().getLength(); ib < nb; ib++) {
                d = Math.abs(v.operatorScalarProduct(getBaseLines().vPointer()[ib]));
                if (d > dMax) {
                    dMax = d;
                }
            }
            // cosMin = asin(pi/(2 dMax k)), or pi/2 when that argument reaches 1 or more.
            double cosSafe = 0.5d * Math.PI / (dMax * getkLength().getValueDouble());
            double cosMin;
            if (cosSafe < 1d) {
                cosMin = Math.asin(cosSafe);
            } else {
                cosMin = 0.5d * Math.PI;
            }
            // The value is exp(-0.5 (angle/cosMin)²): 1 at the centre and about 0.607 at angle
            // cosMin.
            d = TVector.angle(vDirection, vCleanBeamCenterFOV);
            d = d / cosMin;
            d *= d;
            // The beam value also serves as the starting maximum for the next direction.
            if (Double.isInfinite(d)) {
                dMax = 0d;
            } else {
                dMax = Math.exp(-0.5d * d);
            }
            cleanBeam.dPointer()[id] = dMax;
        }
        return cleanBeam;
    }

    /**
     * Writes the clean beam for the current centre into the first slice.
     */
    public void computeCleanBeam(IFillCoherenceData dataSource) {
        allocateImage(dataSource);
        TBuffer baseSliceBuffer = (TBuffer) getSlicePointer(new int[]{0, 0, 0});
        computeCleanBeam(vCenterFOV, baseSliceBuffer);
    }
    /**
     * Progress in percent shared by several methods; -1 until one of them has started.
     */
    private double percentDone = -1d;

    @Override
    public double getPercentDone(TProgressBar tProgressBar) {
        return percentDone;
    }

    @Override
    public String getPrefixText(TProgressBar tProgressBar) {
        return getName() + ": ";
    }

    public double getPercentDone() {
        return percentDone;
    }

    /**
     * Computes the visibility of a point source in the given direction
     * for the current constellation of antennas.
     * 
     * @param vCenterFOV - direction of the source.
     * @param vis - buffer for the visibility.
     */
    public void computeVisibility(final TVector vCenterFOV, TBuffer vis) {
        // The result is exp(-i k c·b) per base line, with 1 at the zero base line.
        antennas.computeVisibility(vCenterFOV, vis);
    }

    /**
     * Computes visibility for the current constellation of antennas
     * from the given dirty map.
     * 
     * @param vDirtyMap - the dirty map.
     * @param vis - buffer for the visibility, or null to allocate a new one.
     */
    public TBuffer computeVisibilityFromDirtyMap(final TBuffer vDirtyMap, TBuffer vis) {
        if (vis == null) {
            vis = new TBuffer(TAnyType.DataType.COMPLEX, TUnit.Unit.NONE, getBaseLines().getLength());
            vis.setName("Visibility from dirty map");
        }
        TBuffer v = null;
        // The dirty map is turned into a complex vector and multiplied by the transposed conjugate
        // point spread function, giving one value per base line.
        final TMatrix GDe_alok_bkt = getInversePointSpreadFunction();
        TBuffer xC = new TBuffer(TAnyType.DataType.COMPLEX, vDirtyMap.getUnit(), vDirtyMap.getLength());
        xC.operatorAssign(vDirtyMap);
        TMatrix.operatorDot(
                TMatrix.operatorTransposeS(GDe_alok_bkt), xC, vis);
        // Scales all entries by 1 divided by the zero-baseline real part, then fixes that entry at
        // 1. For example, a zero-baseline value of 4 quarters every visibility.
        final double dScaleFactor = 1d / vis.cPointer()[0].real;
        vis.operatorMultAssign(dScaleFactor);
        vis.cPointer()[0].operatorAssign(1d, 0d);
        return vis;
    }

    public int[] getGridSize() {
        return antennas.gridSize;
    }
    /**
     * Inversion methods; getName returns the description string, while parse matches the constant
     * names.
     */
    public static enum Method {

        FOURIER("Simple Fourier-transform."), MEM("Maximum Enthropy Method"), CLEAN("CLEAN method"), CLEAN_MEM("Combined CLEAN and MEM methods"), SINGLE_POINT_TARGET("Single point target"), SINGLE_GAUSS_TARGET("Single Gaussian target");
        public static Method methods[] = {FOURIER, MEM, CLEAN, CLEAN_MEM, SINGLE_POINT_TARGET, SINGLE_GAUSS_TARGET};

        public String getName() {
            return name;
        }
        private String name = null;

        Method(String name) {
            this.name = name;
        }

        /**
         * Matches the constant name ignoring case. If none matches and bStrong is false, the first
         * name containing s is taken, else FOURIER; with bStrong true an unmatched name gives
         * null. Example: "gauss" gives SINGLE_GAUSS_TARGET.
         */
        public static Method parse(String s, boolean bStrong) {
            Method method = null;
            s = s.toLowerCase();
            for (int i = 0; i < methods.length; i++) {
                if (methods[i].toString().toLowerCase().equals(s)) {
                    method = methods[i];
                    break;
                }
            }
            if ((method == null) && !bStrong) {
                for (int i = 0; i < methods.length; i++) {
                    if (methods[i].toString().toLowerCase().contains(s)) {
                        method = methods[i];
                        break;
                    }
                }
                if (method == null) {
                    method = methods[0];
                }
            }
            return method;
        }
    }
    /**
     * MEM is the default inversion method.
     */
    private Method method = Method.MEM;

    public Method getMethod() {
        return method;
    }

    public void setMethod(Method method) {
        this.method = method;
    }
}
