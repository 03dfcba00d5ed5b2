/*
 * Computes discrete Fourier transforms by running a Goertzel recurrence for every bin, so a
 * transform of length N costs O(N²). Each instance caches sine and cosine tables per length, four
 * scratch arrays and optional window coefficients. updateCoeffs refreshes these at the start of
 * every transform, and later calls such as generateFrequencyAxis and getNormalizedFreqs read the
 * N, N2 and dF left by the last transform. Complex transforms are built from two real ones, and
 * the inverse reuses the forward recurrence through conjugation. Static helpers rotate spectra,
 * convert to polar form, estimate noise floors, compute coherence, synthesise signals from
 * harmonic coefficients and apply simple low-pass filters.
 */
package ZendaLix;

import ZendaLix.System.TSystem;
import ZendaLix.TAnyType.DataType;
import ZendaLix.TUnit.Unit;

import DorsaVan.DorsaVan_2;

import java.util.ArrayList;
import java.util.Arrays;

public class Fourier2
{
  //================================================================
  public enum WINDOW {
    NONE, Hann;
    public static WINDOW[] availableWINDOWs = {NONE, Hann};
    public static int nAvailableWINDOWs = availableWINDOWs.length;
    /**
     * Upper-cases the name and returns the first entry of availableWINDOWs whose upper-cased name
     * occurs anywhere inside it, so "hann window" gives Hann. NONE is tested first and wins when
     * both names appear. A null name throws from toUpperCase, and an unmatched name goes to
     * VBException.stopHere.
     */
    public static WINDOW parseWindowType(String windowName)
    {
      WINDOW WINDOWTypeNew = null;
      windowName = windowName.toUpperCase();
      for (int iW = 0; iW < nAvailableWINDOWs; ++iW) {
        if (windowName.contains(availableWINDOWs[iW].toString().toUpperCase())) {
          WINDOWTypeNew = availableWINDOWs[iW];
          break;
        }
      }
      if (WINDOWTypeNew == null) {
        VBException.stopHere("\n\tUnrecognized WINDOW '" + windowName + "'.", true);
      }
      return(WINDOWTypeNew);
    }
  }

  public static double Pi2 = 2.0 * Math.PI;
  //================================================================

  public Fourier2()
  {
  }

  /**
   * Field initializers have already run, so setWindowType reaches updateCoeffs with N still 0;
   * nothing size-dependent is built until the first transform supplies N.
   */
  public Fourier2(WINDOW windowType)
  {
    setWindowType(windowType);
  }

  //================================================================
  private TBuffer windowCoeffs = new TBuffer(DataType.DOUBLE, Unit.NONE, 0);
  /**
   * Destinations for the windowed real and imaginary parts. They are passed to operatorMult and
   * replaced by what it returns, so later complex transforms can reuse them.
   */
  private TBuffer convBuffRe = null, convBuffIm = null;

  //================================================================
  public static WINDOW defaultWindowType = WINDOW.NONE;

  private WINDOW windowType = defaultWindowType;
  /**
   * Window type that windowCoeffs was last built for; updateCoeffs compares it with windowType to
   * decide whether to rebuild.
   */
  private WINDOW oldWindowType = defaultWindowType;

  public WINDOW getWindowType() {return(windowType);}

  /**
   * Rebuilds the window at once for the length and sampling interval of the last transform, so the
   * change applies before any new transform runs.
   */
  public void setWindowType(WINDOW windowType)
  {
    this.windowType = windowType;
    updateCoeffs(N, tSampling);
  }

  public void setWindowType(String windowName)
  {
    setWindowType(WINDOW.parseWindowType(windowName));
  }

  //================================================================
  private double[] sn = null, cs = null;
  /**
   * Two-slot holder that getSiCo fills with the sine and cosine tables for the requested length;
   * updateCoeffs then copies them into sn and cs.
   */
  private double[][] sico = {sn, cs};
  private double v0, v1, v2, oneOverN;
  /**
   * Scratch for the complex transforms: slots 0 and 1 hold the real and imaginary input, slots 2
   * and 3 receive each real transform. They only grow, so they may be longer than N.
   */
  private double[][] bufs = {null, null, null, null};
  /**
   * State of the last updateCoeffs call plus loop variables shared by the methods. Because i, k
   * and v0 to v2 are fields, one instance must not run two transforms at the same time.
   */
  private int N = 0, N2, i, k;
  private FourierCoeffList coeffList = new FourierCoeffList();
  private double tSampling, dF, fMax;

  /**
   * Twiddle table for one length N: co[k] = cos(2πk/N) and si[k] = -sin(2πk/N). For N = 4, co is
   * about {1, 0, -1, 0} and si about {0, -1, 0, 1}.
   */
  private class FourierCoeffs
  {
    private double [] si;
    private double [] co;

    public FourierCoeffs(int N)
    {
      si = new double[N];
      co = new double[N];
      double dF = Pi2 / N;
      double fPrime;
      for (int k = 0; k < co.length; ++k) {
        fPrime = dF * k;
        co[k] = Math.cos(fPrime);
        si[k] = -Math.sin(fPrime);
      }
    }
  }

  private class FourierCoeffList extends ArrayList<FourierCoeffs>
  {
    private static final long serialVersionUID = -6589507057985585422L;

    /**
     * Searches linearly for a table of length N. On a miss a new one is built and appended, so the
     * list holds one entry for each length this instance has used and never drops any.
     */
    public void getSiCo(int N, double[][] sico)
    {
      for (FourierCoeffs fc : this) {
        if (fc.co.length == N) {
          sico[0] = fc.si;
          sico[1] = fc.co;
          return;
        }
      }
      FourierCoeffs fc = new FourierCoeffs(N);
      add(fc);
      sico[0] = fc.si;
      sico[1] = fc.co;
    }
  }

  /**
   * Tables, oneOverN and N2 are refreshed only when N changes. tSampling, fMax and dF are
   * recomputed on every call. The window is rebuilt when its type or length no longer matches.
   */
  private void updateCoeffs(int N, double tSampling)
  {
    int i;
    if (this.N != N) {
      this.N = N;
      oneOverN = 1.0 / N;
      N2 = N >> 1;
      coeffList.getSiCo(N, sico);
      sn = sico[0];
      cs = sico[1];
      // Arrays are reallocated only when they are too short; a smaller N reuses the longer arrays.
      if (bufs[0] == null || bufs[0].length < N) {
        for (i = 0; i < bufs.length; ++i) {
          bufs[i] = new double[N];
        }
      }
    }
    this.tSampling = tSampling;
    fMax = 1.0 / this.tSampling;
    {
      // Bin spacing is 1/(tSampling·N): tSampling = 0.001 and N = 8 give fMax = 1000 and dF = 125.
      dF = fMax / N;

      // Length is compared as well, because a new N needs a new window even when the type is
      // unchanged.
      boolean windowUpdateNeeded = oldWindowType != getWindowType() || N != windowCoeffs.getLength();
      if (windowUpdateNeeded) {
        windowCoeffs.setLength(N);
        windowCoeffs.setName("Window coeffs: " + windowType);
        if (N > 0) {
          switch (windowType) {
          // For NONE the coefficients are zeroed and element 0 is set to N. The complex fft
          // multiplies by windowCoeffs only when the type is not NONE, so these values are not
          // applied there.
          case NONE:
            windowCoeffs.operatorAssign(0.0);
            windowCoeffs.dPointer()[0]    = N;
            break;
          case Hann:
            DorsaVan_2.HannFunction(windowCoeffs);
            break;
          default:
            VBException.stopHere("\n\tUnimplemented window type " + windowType, true);
            break;
          }
        }
        oldWindowType = getWindowType();
      }
    }
  }

  /**
   * Rotates the first length elements of array in place through a copy. Forward moves element
   * shift to index 0: with length 5 and shift 2, {a,b,c,d,e} becomes {c,d,e,a,b}. Reverse gives
   * {d,e,a,b,c} from the same input and undoes the forward step. A supplied scratch array is used
   * instead of a new one.
   */
  public static void shiftCycle(Object[] array,
      int length, int shift, Object[] arrayNewNullObject,
      boolean forwardTrueReverseFalse)
  {
    Object[] arrayNew = null;
    if (arrayNewNullObject == null) {
      arrayNew = new Object[length];
    } else {
      arrayNew = arrayNewNullObject;
    }
    System.arraycopy(array, 0, arrayNew, 0, arrayNew.length);
    final int nPartA = (length - shift);
    if (forwardTrueReverseFalse) {
      System.arraycopy(arrayNew, shift, array,      0, nPartA);
      System.arraycopy(arrayNew,     0, array, nPartA,  shift);
    } else {
      System.arraycopy(arrayNew,     0, array, shift,  nPartA);
      System.arraycopy(arrayNew, nPartA, array,     0,   shift);
    }
  }

  public static void shiftCycle(double[] array,
      int length, int shift, double[] arrayNewNullObject,
      boolean forwardTrueReverseFalse)
  {
    // Arrays shorter than two elements have nothing to rotate and are returned as they are.
    if (array == null || array.length < 2) {
      return;
    }
    double[] arrayNew = null;
    if (arrayNewNullObject == null) {
      arrayNew = new double[length];
    } else {
      arrayNew = arrayNewNullObject;
    }
    System.arraycopy(array, 0, arrayNew, 0, length);
    final int nPartA = (length - shift);
    if (forwardTrueReverseFalse) {
      System.arraycopy(arrayNew, shift, array,      0, nPartA);
      System.arraycopy(arrayNew,     0, array, nPartA,  shift);
    } else {
      System.arraycopy(arrayNew,     0, array, shift,  nPartA);
      System.arraycopy(arrayNew, nPartA, array,     0,   shift);
    }
  }

  /**
   * Rotates by ceil(N/2), to the left for forward and to the right for reverse, and returns that
   * shift minus one (0 for N = 0). For N = 5 the shift is 3, {x0..x4} becomes {x3,x4,x0,x1,x2} and
   * 2 is returned; for N = 8 the shift is 4 and 3 is returned.
   */
  public static int shiftFFT(double[] array, int N, boolean forwardTrueReverseFalse)
  {
    final int shift = (N+1) >> 1;
    shiftCycle(array, N, shift, null, forwardTrueReverseFalse);
    if (shift == 0) {
      return(0);
    } else {
      return(shift - 1);
    }
  }

  public static int shiftFFT(TComplex[] array, int N, boolean forwardTrueReverseFalse)
  {
    final int shift = (N+1) >> 1;
    shiftCycle(array, N, shift, null, forwardTrueReverseFalse);
    if (shift == 0) {
      return(0);
    } else {
      return(shift - 1);
    }
  }

  /**
   * Magnitude comes from hypot, which avoids overflow in the squares, and phase from atan2, which
   * lies between -π and π. abs and phi need at least re.length entries.
   */
  public static void toPolar(double[] re, double[] im, double[] abs, double[] phi)
  {
    for (int k = 0; k < re.length; ++k) {
      abs[k] = Math.hypot(re[k], im[k]);
      phi[k] = Math.atan2(im[k], re[k]);
    }
  }

  public static void toPolar(TComplex[] cp, double[] abs, double[] phi)
  {
    for (int k = 0; k < cp.length; ++k) {
      abs[k] = Math.hypot(cp[k].real, cp[k].imag);
      phi[k] = Math.atan2(cp[k].imag, cp[k].real);
    }
  }

  public static void toPower(TComplex[] cp, double[] posPower)
  {
    for (int k = 0; k < cp.length; ++k) {
      posPower[k] = cp[k].abs2();
    }
  }

  /**
   * Forward DFT of a real input with 1/N scaling: F[k] = (1/N) Σ fIn[m]·e^(-2πikm/N). Each bin
   * runs the Goertzel recurrence v2 = 2cos(2πk/N)·v1 - v0 + x over all N samples. F_re and F_im
   * need at least N entries.
   */
  public void fft(double[] fIn, int N, double[] F_re, double[] F_im, double tSampling)
  {
    updateCoeffs(N, tSampling);
    for (k = 0; k < N; k++) {
      v0  = 0.0;
      v2  = fIn[0];
      v1  = v2;
      // Samples are fed in the order fIn[0], fIn[N-1], ..., fIn[1]. Together with the final
      // combination below, this order gives the e^(-i) sign convention instead of its conjugate.
      for (i = N - 1 ; i > 0 ; i--) {
        v2 =  cs[k] * v1*2.0 - v0 + fIn[i];
        v0 = v1;
        v1 = v2;
      }
      // Combines the last two states as v1·e^(-2πik/N) - v0: the real part is v1·cos - v0, and the
      // imaginary part uses sn, which holds -sin. For N = 1 the loop is skipped and F[0] = fIn[0].
      F_re[k] = (v1 * cs[k] - v0)*oneOverN;
      F_im[k] = v1*sn[k]*oneOverN;
    }
  }

  /**
   * Runs the same recurrence as fft but multiplies back by N, giving the unscaled sum Σ
   * fIn[m]·e^(-2πikm/N). The complex fftInverse turns this into an inverse by conjugation.
   */
  public void fftInverse(double[] fIn, int N, double[] F_re, double[] F_im, double tSampling)
  {
    updateCoeffs(N, tSampling);
    for (k = 0; k < N; k++) {
      v0  = 0.0;
      v2  = fIn[0];
      v1  = v2;
      for (i = N - 1 ; i > 0 ; i--) {
        v2 =  cs[k] * v1*2.0 - v0 + fIn[i];
        v0 = v1;
        v1 = v2;
      }
      F_re[k] = (v1 * cs[k] - v0)*oneOverN;
      F_im[k] = (v1 * sn[k])*oneOverN;
      F_re[k] *= N;
      F_im[k] *= N;
    }
  }

  /**
   * Treats both buffers as complex arrays, after resizing FcOut to the input length.
   */
  public void fft(TBuffer fIn, TBuffer FcOut, double tSampling)
  {
    FcOut.setLength(fIn.getLength());
    fft(fIn.cPointer(), fIn.getLength(), FcOut.cPointer(), tSampling);
  }

  public void fftInverse(TBuffer fIn, TBuffer FcOut, double tSampling)
  {
    FcOut.setLength(fIn.getLength());
    fftInverse(fIn.cPointer(), fIn.getLength(), FcOut.cPointer(), tSampling);
  }

  /**
   * Complex forward DFT with 1/N scaling. FcOut is replaced by whatever TSystem.updateBuffer
   * returns for length N, so callers must use the returned array.
   */
  public TComplex[] fft(TComplex[] fcIn, int N, TComplex[] FcOut, double tSampling)
  {
    updateCoeffs(N, tSampling);
    FcOut = TSystem.updateBuffer(FcOut, N);
    TComplex.real(fcIn, N, bufs[0]);
    TComplex.imag(fcIn, N, bufs[1]);
    // When a window other than NONE is set, both parts are multiplied by windowCoeffs and copied
    // back into bufs[0] and bufs[1], so the transforms below see windowed data.
    if (getWindowType() != WINDOW.NONE) {
      TBuffer fcReWinTB = new TBuffer(DataType.DOUBLE, Unit.NONE, N);
      fcReWinTB.operatorAssign(bufs[0]);
      fcReWinTB.setLength(N);
      convBuffRe = fcReWinTB.operatorMult(windowCoeffs, convBuffRe);
      fcReWinTB.operatorAssign(bufs[1]);
      fcReWinTB.setLength(N);
      convBuffIm = fcReWinTB.operatorMult(windowCoeffs, convBuffIm);
      System.arraycopy(convBuffRe.dPointer(), 0, bufs[0], 0, N);
      System.arraycopy(convBuffIm.dPointer(), 0, bufs[1], 0, N);
    }

    // The complex transform is built from two real transforms by linearity. The real part's
    // transform is stored first, then i times the imaginary part's transform is added.
    fft(bufs[0], N, bufs[2], bufs[3], tSampling);
    for (k = 0; k < N; ++k) {
      FcOut[k].real = bufs[2][k];
      FcOut[k].imag = bufs[3][k];
    }
    fft(bufs[1], N, bufs[2], bufs[3], tSampling);
    for (k = 0; k < N; ++k) {
      FcOut[k].real -=  bufs[3][k];
      FcOut[k].imag +=  bufs[2][k];
    }

    return(FcOut);
  }

  /**
   * Uses N and N2 from updateCoeffs, so it must follow a transform of the matching length. With no
   * unit the step is 1/N in arbitrary units; otherwise it is 1/(sampling interval·N) in Hz.
   */
  public TAxis generateFrequencyAxis(DataType fDataType, TUnit tUnit, TAxis fAxis)
  {
    double dt = 0.0;
    switch (fDataType) {
    //========== DATA_TYPE_FOURIER_TRSF_REAL =============
    case DOUBLE:
    case INT:
      if (tUnit == null) { // bei DataType Spc DOUBLE soll für die Ausgabefrequenzen die Einheit Au  gelten
        dt = 1.0 / N;
        if (fAxis == null) {
          fAxis = new TAxis(new TUnit("F", 1.0, Unit.AU));
          fAxis.setName("F");
          fAxis.setUnit(Unit.AU);
        }
      } else {
        // Example: a sampling interval of 0.001 s and N = 8 give dt = 125 Hz, and a real spectrum
        // gets the N2 = 4 points 0, 125, 250, 375.
        dt = 1.0 / (tUnit.getValueDouble() * N);
        if (fAxis == null) {
          fAxis = new TAxis(tUnit.transformUnit(Unit.HZ));
        } else {
          fAxis.setUnit(Unit.HZ);
        }
        fAxis.setValue(1.0 / (tUnit.getValueDouble() * fAxis.getSize()));
        fAxis.setName("Frequency");
      }
      // The axis is regenerated only when its size differs, so an axis that already has the right
      // size keeps its existing spacing.
      if (fAxis.getSize() != N2) {
        fAxis.setValue(dt);
        fAxis.generate(0.0, dt, N2);
      }
      break;
    //========== DATA_TYPE_FOURIER_TRSF_COMPLEX =============
    case COMPLEX:
      if (tUnit == null) {
        dt = 1.0 / N;
        if (fAxis == null) {
          fAxis = new TAxis(new TUnit("F", 1.0, Unit.AU));
          fAxis.setName("F");
          fAxis.setUnit(Unit.AU);
        }
      } else {
        dt = 1.0 / (tUnit.getValueDouble() * N);
        if (fAxis == null) {
          fAxis = new TAxis(tUnit.transformUnit(Unit.HZ));
          fAxis.setName("Frequency");
        }
      }
      if (fAxis.getSize() != N) {
        fAxis.setValue(dt);
        // Complex spectra include negative frequencies: with N = 8 and dt = 125 the axis runs
        // -500, -375, ..., 375, with zero at index N2.
        fAxis.generate(-N2 * dt, dt, N);
      }
      break;
    default:
      VBException.stopHere("\n\tUnimplemented for time series of type " + fDataType, true);
      break;
    }
    return(fAxis);
  }

  /**
   * Transforms a buffer into a new or reused TAnyData with a frequency axis. Real input (DOUBLE or
   * INT) keeps only bins 0..N2-1, while complex input keeps all N bins, rotated so that zero
   * frequency sits in the middle.
   */
  public TAnyData fft(TBuffer fIn, TUnit tUnit, TAnyData fResultNullObject)
  {
    double[] F_re = new double[fIn.getLength()];
    double[] F_im = new double[fIn.getLength()];

    final double tSampling = (tUnit == null) ? 1.0 : tUnit.getValueDouble();

    int fLength = -1;
    switch (fIn.getType()) {
    case DOUBLE:
      fft(fIn.dPointer(), fIn.getLength(), F_re, F_im, tSampling);
      // For real input the remaining bins mirror these by conjugate symmetry, so N2 = N/2 (rounded
      // down) bins are kept.
      fLength = N2;
      break;
    //======================================================================
    case INT:
      TBuffer fInD = new TBuffer(DataType.DOUBLE, fIn.getUnit(), fIn.getLength());
      int fDLength = fInD.getLength();
      for (k = 0; k < fDLength; ++k) {
        fInD.dPointer()[k] = fIn.iPointer()[k];
      }
      fft(fInD.dPointer(), fInD.getLength(), F_re, F_im, tSampling);
      fLength = N2;
      break;
    //======================================================================
    case COMPLEX:

      // A copy of the input gives a complex destination of the right length for the complex fft to
      // write into.
      TBuffer fInData = new TBuffer(fIn, fIn.getLength());
      fft(fIn.cPointer(), fIn.getLength(), fInData.cPointer(), tSampling);
      for (k = 0; k < F_im.length; ++k) {
        F_re[k] = fInData.cPointer()[k].real;
        F_im[k] = fInData.cPointer()[k].imag;
      }
      fLength = N;
      break;
    default:
      VBException.stopHere("\n\tUnimplemented for time series of type " + fIn.getType(), true);
      break;
    }

    TAxis fOutAxis = null;
    TAnyData fResult = null;
    if (fResultNullObject == null) {
      fOutAxis = generateFrequencyAxis(fIn.getType(), tUnit, fOutAxis);
      fResult = new TAnyData(new TUnit("Spc{" + fIn.getName() + "}",
          new TComplex(fIn.getValueDouble()), fIn.getUnit()),
          new TAxis[] {fOutAxis});
    } else {
      fResult = fResultNullObject;
      fOutAxis = fResult.getAxis(0);
    }
    fResult.setType(DataType.COMPLEX);
    // A supplied result keeps its own axis; the axis is regenerated and the data reallocated only
    // when its size differs from the number of bins kept.
    if (fOutAxis.getSize() != fLength) {
      generateFrequencyAxis(fIn.getType(), tUnit, fOutAxis);
      fResult.allocate();
    }
    TComplex[] fOutC = ((TBuffer)fResult.getSlicePointer(new int[] {0})).cPointer();
    int k2;
    switch (fIn.getType()) {
    case INT:
    case DOUBLE:
      for (k = 0; k < N2; ++k) {
        fOutC[k].operatorAssign(F_re[k], F_im[k]);
      }
      break;
    case COMPLEX:
      for (k = 0; k < N; ++k) {
        // This centres the spectrum: out[k] takes bin (k + N - N2) mod N, so zero frequency lands at
        // index N2. For N = 8, out[0] = F[4] and out[4] = F[0]. This matches the axis
        // generateFrequencyAxis builds from -N2*dt.
        k2 = (k + N - N2) % N;
        fOutC[k].operatorAssign(F_re[k2], F_im[k2]);
      }
      break;
    default:
      VBException.stopHere("\n\tUnimplemented for time series of type " + fIn.getType(), true);
      break;
    }

    return(fResult);
  }

  /**
   * Unscaled inverse DFT, FcOut[m] = Σ fcIn[k]·e^(+2πikm/N), which exactly undoes the 1/N-scaled
   * forward fft. It uses inverse(z) = conj(F(conj z)), where F is the unscaled forward sum. For z
   * = a + ib with F(a) = A and F(b) = B this is (A.re + B.im) + i(B.re - A.im), which the two
   * loops assemble. No window is applied.
   */
  public TComplex[] fftInverse(TComplex[] fcIn, int N, TComplex[] FcOut, double tSampling)
  {
    updateCoeffs(N, tSampling);
    FcOut = TSystem.updateBuffer(FcOut, N);
    TComplex.real(fcIn, N, bufs[0]);
    TComplex.imag(fcIn, N, bufs[1]);

    fftInverse(bufs[0], N, bufs[2], bufs[3], tSampling);
    for (k = 0; k < N; ++k) {
      FcOut[k].real = bufs[2][k];
      FcOut[k].imag = -bufs[3][k];
    }
    fftInverse(bufs[1], N, bufs[2], bufs[3], tSampling);
    for (k = 0; k < N; ++k) {
      FcOut[k].real +=  bufs[3][k];
      FcOut[k].imag +=  bufs[2][k];
    }
    return(FcOut);
  }

  //================================================================
  public void getNormalizedFreqs(double[] F, boolean zeroInTheMiddle)
  {
    // Fills N frequencies spaced by the dF of the last transform, starting either at zero or
    // shifted so that index N2 is zero. With N = 8 and dF = 125 the centred form runs from -500 to
    // 375. F needs at least N entries.
    if (zeroInTheMiddle) {
      for (k = 0; k < N; k++) {
        F[k] = (k - N2) * dF;
      }
    } else {
      for (k = 0; k < N; k++) {
        F[k] = k * dF;
      }
    }
  }
  //================================================================

  /**
   * Removes the spectral components inside the given frequency windows
   * from a rank 1 time series.
   * @param srcData            time series to filter
   * @param destDataNullObject destination, or null to filter srcData in place
   * @param fWindows           frequency windows to remove
   */

  public void filterNotch(TAnyData srcData, TAnyData destDataNullObject, TInterval ... fWindows)
  {
    if (fWindows == null || srcData == null
        || srcData.getRank() != 1) {
      VBException.stopHere(
          "\n\tBad arguments:\nsrcData = " + srcData + "\ndF = " + fWindows, true);
      return;
    }
    TBuffer TS =
        (TBuffer)srcData.getSlicePointer(new int[] {0});
    TAnyData spectrum = null;
    TBuffer  filtered = destDataNullObject == null ? TS
        : (TBuffer)destDataNullObject.getSlicePointer(new int[] {0});
    int k;
    switch (srcData.getType()) {
    //==========================================================
    case DOUBLE :
    case INT :
      // Real samples are placed in a complex buffer so that the complex fft path is taken. That
      // path yields all N bins centred on zero, with an axis starting at -N2·dt, and the window
      // indices below refer to that layout.
      TBuffer invBuffer = new TBuffer("invBuffer", DataType.COMPLEX,
          srcData.getUnit(), TS.getLength());
      invBuffer.copyReal(TS);
      spectrum = fft(invBuffer, srcData.getAxis(0), spectrum);
      TBuffer spectrumBuffer = (TBuffer)spectrum.getSlicePointer(new int[] {0});
      for (k = 0; k < fWindows.length; ++k) {
        // Window ends are mapped to the nearest axis index. A missing start skips the window, and
        // a missing end extends it to the last bin.
        int fFrom = spectrum.getAxis(0).indexOfClosest(fWindows[k].getValueDouble());
        if (fFrom < 0) {
          continue;
        }
        fFrom = Math.min(fFrom, spectrum.getDimension(0));
        int fTo = spectrum.getAxis(0).indexOfClosest(fWindows[k].getTo().getValueDouble());
        fTo = fTo < 0 ? spectrum.getDimension(0) - 1 : fTo;
        fTo = Math.min(fTo, spectrum.getDimension(0) - 1);
        if (fFrom < 0 || fTo >= spectrum.getDimension(0)) {
          continue;
        }
        for (int iS = fFrom; iS <= fTo; ++iS) {
          spectrumBuffer.cPointer()[iS].operatorAssign(0.0, 0.0);
        }
        // Mirrors the zeroed band onto negative frequencies, with index j pairing with N - j.
        // Example: N = 8, dt = 125, zero at index 4. Removing 125..250 zeroes indices 5 and 6,
        // then fFrom2 = min(3, 4) = 3 and fTo2 = max(0, min(2, 4)) = 2 zero indices 3 and 2, which
        // are -125 and -250.
        int fFrom2 = Math.min(spectrum.getDimension(0) - fFrom, spectrum.getDimension(0) >> 1);
        int fTo2 = Math.max(0, Math.min(spectrum.getDimension(0) - fTo, spectrum.getDimension(0) >> 1));
        for (int iS = fFrom2; iS >= fTo2; --iS) {
          spectrumBuffer.cPointer()[iS].operatorAssign(0.0, 0.0);
        }
      }
      // Rotating left by N2 undoes the centring: centred index k held bin (k + N - N2) mod N, so
      // after the rotation bin j is back at index j before the inverse transform.
      shiftCycle(spectrumBuffer.cPointer(), spectrumBuffer.getLength(), N2, null, true);
      fftInverse(spectrumBuffer, invBuffer, srcData.getAxis(0).getValueDouble());
      // The forward transform scaled by 1/N and the inverse does not, so the real part copied here
      // keeps the original amplitude.
      filtered.copyReal(invBuffer);
      break;
    default:
      VBException.stopHere("\n\tUnimplemented for type " + srcData.getType(), true);
      break;
    }
  }

  /**
   * Estimates the noise level (result[0]) and its standard deviation (result[1])
   * of the first n input values.
   */
  static public double[] NoiseLevelAndVariance(double[] input, int n) {

    int i;
    double[] data, data2;

    data = new double[n]; // array for sorting
    data2 = new double[n]; // array for dat2*dat2

    // Only the first n values are used, and n must be at least 1 because data[0] and data[n-1] are
    // read.
    System.arraycopy(input, 0, data, 0, n);

    double variance = -1.0;
    double m2 = -1.0;// m*m;

    // Sort array
    Arrays.sort(data);
    // Shifting the values so the smallest is 0 guarantees the loop ends by the time one value is
    // left, because that value and its variance are then 0 and the ratio is set to 1.
    final double offset = data[0];
    // subtract offset
    for (i = 0; i < data.length; ++i) {
      data[i] -= offset;
      data2[i] = data[i] * data[i];
    }

    /*
     * Drop the biggest values one by one from the end of the sorted array,
     * compute m and var and compare m² with var. Stop when var is not bigger
     * than m².
     */
    int len = n;
    int m = len - 1;
    double tmp, rm, rm1;

    // y is also the returned pair: y[0] ends as the noise level and y[1] as the standard
    // deviation.
    double[] r = {0.0, 0.0}, y = {data[n - 1], data[n - 1]};

    rm1 = 1.0 / len;

    // Loop while m^2 / var < 1
    while ((r[1] < 1.0) && len > 0) {

      // Compute mean
      rm1 = 1.0 / len;
      tmp = 0.0;
      for (i = 0; i < len; i++) {
        tmp += data[i];
      }
      rm = tmp * rm1;
      m2 = rm * rm;

      // Compute variance
      tmp = 0.0;
      for (i = 0; i < len; i++) {
        tmp += data2[i];
      }
      // Variance is the mean of the squares minus the squared mean, taken over the len smallest
      // values.
      variance = tmp / len - m2;

      // Set starting limits
      // x0 = last x1
      y[0] = y[1];
      // x1 = actual largest value
      y[1] = data[len - 1];

      // The loop keeps dropping the largest value while m²/var is below 1, that is, while the
      // standard deviation exceeds the mean. Example after the offset: {0, 1, 2, 10} gives mean
      // 3.25, var 15.69 and ratio 0.67, so 10 is dropped. {0, 1, 2} then gives mean 1, var 0.67
      // and ratio 1.5, and the loop stops.
      if (variance > 0) {
        // r0 = r1
        r[0] = r[1];

        // r1 = m²/var
        r[1] = m2 / variance;
      } else { // no difference between m and var
        r[0] = r[1];
        r[1] = 1.0;
      }

      // len is decremented after the statistics are taken, so on exit m2 and variance describe the
      // set that ended the loop.
      len--;
      // Compute new limit as linear interpolation
      //
      // x1 = x0 + (x1-x0)*(1-r0)/(r1-r0)
      //
      // only if r0!=r1 and len<end

      if ((r[1] != 1.0) && (r[1] != r[0]) && (len < m)) {
        y[1] = y[0] + (y[1] - y[0]) / (r[1] - r[0]) * (1 - r[0]);
      }
    } // end while

    // noise level is m
    y[1] = Math.sqrt(m2);
    // The level is the mean of the kept values plus the offset removed earlier. In the example
    // above this is 1 + offset, and the standard deviation is sqrt(0.67) ≈ 0.82.
    y[1] = y[1] + offset;

    // pre noise level is the same as noise level
    y[0] = y[1];

    y[1] = Math.sqrt(variance);

    return (y);

  }

  /**
   * With P = transformType % 4, the method analyses input into harmonic coefficients (P = 0 or 1)
   * or synthesises input from them (P = 2 or 3). A negative transformType gives a negative P and
   * ends in stopHere. The input is shifted cyclically by |shiftP| before analysis and back after
   * synthesis, so calls with the same shiftP round-trip. phase and Fsincos need N/2 entries;
   * offset and power need one each.
   */
  public static void fftTemplate(double[] input, int N,
      double[] phase, double[] Fsincos, double[] offset, double[] power,
      int transformType, int shiftP) {
    int P = transformType % 4; // DFT, Power, Amplitude, Phase
    int absShift = Math.abs(shiftP);
    double[] inputBuf = new double[N];
    int N2 = N >> 1;
    switch (P) {
    // transformierte DFT, Power, Amplitude, Phase
    case 0: // DFT  Input => sin-cosine transform
    case 1: // Amplitude and phase
      for (int k = 0; k < N; ++k) {
        // Left rotation by absShift: for N = 4 and absShift = 1, the buffer holds input[1],
        // input[2], input[3], input[0].
        inputBuf[k] = input[(k + absShift) % N];
      }

      // offset[0] holds the fundamental angle 2π/N only until the DC term overwrites it below.
      offset[0] = Pi2 / N;
      power[0] = 0.0;

      for (int k = 0; k < N2; k++) {
        double fPrime = offset[0] * (k + 1);
        double fPrimeCo = Math.cos(fPrime);
        double fPrimeSi = Math.sin(fPrime);
        double v0, v1, v2;
        // Goertzel recurrence for sine and cosine part
        v0 = 0.0;
        v2 = inputBuf[0];
        v1 = v2;
        for (int i = N - 1; i > 0; i--) {
          v2 = 2.0 * fPrimeCo * v1 - v0 + inputBuf[i];
          v0 = v1;
          v1 = v2;
        }
        // Cosine coefficient a of harmonic k+1 in x ≈ a·cos + b·sin. It is scaled by 2/N, except
        // that the Nyquist harmonic of an even N (2(k+1) = N) is scaled by 1/N because it appears
        // only once. For N = 4, harmonic 1 uses 2/4 and harmonic 2 uses 1/4.
        Fsincos[k] = (v1 * fPrimeCo - v0) * (2 * (k + 1) == N ? 1.0 : 2.0) / N;
        // Sine coefficient b: the recurrence gives -Σ x·sin as its imaginary part, and multiplying
        // by +sin, instead of the -sin used in fft, flips the sign back.
        phase[k] = (v1 * fPrimeSi) * (2 * (k + 1) == N ? 1.0 : 2.0) / N;
        // Power
        double curPower = phase[k] * phase[k] + Fsincos[k] * Fsincos[k];
        power[0] += curPower;

        // For P = 1 the pair becomes the amplitude in phase[k] and the angle atan2(b, a) in
        // Fsincos[k], the form that P = 3 sums as amplitude·cos(θ - angle). Harmonics with zero
        // power keep their zero coefficients.
        if (P == 1) {
          if (curPower != 0.0) {
            Fsincos[k] = Math.atan2(phase[k], Fsincos[k]); // Phase
            phase[k] = Math.sqrt(curPower); // Amplitude
          }
        }
      }
      double v0, v1, v2;
      v0 = 0.0;
      v1 = 0.0;
      for (int i = N - 1; i >= 0; i--) {
        v2 = 2.0 * v1 - v0 + inputBuf[i];
        v0 = v1;
        v1 = v2;
      }
      // This is the recurrence at zero frequency, where cos = 1, so v1 - v0 is the sample sum.
      // offset[0] therefore becomes twice the mean, and synthesis adds back half of it.
      offset[0] = (v1 - v0) * 2.0 / N;

      break;
    case 2: // Sinus und Cosinus Summe
    case 3:
      double fPrime, fPrimeCo;
      fPrime = Pi2 / N;
      switch (P) {
      case 2:
        for (int k = 0; k < N; ++k) {
          fPrimeCo = fPrime * k;
          // Each synthesised sample is the mean plus Σ b·sin + a·cos over the N/2 harmonics,
          // evaluated directly at O(N²) cost.
          inputBuf[k] = 0.5 * offset[0];
          for (int m = 0; m < N2; ++m) {
            double arg = fPrimeCo * (m + 1);
            inputBuf[k] += phase[m] * Math.sin(arg) + Fsincos[m] * Math.cos(arg);
          }
        }
        break;
      case 3: // Sum of cosines, Amplitudes in phase and phase in fsincosBuf
        for (int k = 0; k < N; ++k) {
          fPrimeCo = fPrime * k;
          inputBuf[k] = 0.5 * offset[0];
          for (int m = 0; m < N2; ++m) {
            inputBuf[k] += phase[m]
                * Math.cos(fPrimeCo * (m + 1) - Fsincos[m]);
          }
        }
        break;
      } // end switch
        // Copying shifted result to input
        for (int k = 0; k < N; ++k) {
          // Right rotation by absShift mod N, the inverse of the left rotation used during
          // analysis.
          input[k] = inputBuf[(k + N - absShift % N) % N];
        }
        break;
    default:
      VBException.stopHere("Invalid P=" + P, true);
      break;
    }
  }

  /**
   * Computes cell wise the coherence function from Ca minus M and Pros minus M.
   *
   * output[i] = |Cross[i]| / sqrt( (PCa[i]-M[i]) * (PPros[i]-M[i]) ), limited to 1
   * @param outputCoherenceNullObject on entry memory allocator or null if allocation is demanded,
   *                   on exit the result vector
   * @param inputPCa   power density of the signal Ca
   * @param inputCross cross PCa and PPros
   * @param inputPPros power density of the signal Pros
   * @param subMeanPCa subtracting power density
   * @param subMeanPPros subtracting power density
   * @param estimateNoise   generate own noise level upper limit for subtracting value if
   *                   no subtracting power densities are given
   * @param threshold  SNR threshold, or null
   * @return the coherence
   */

  static public TBuffer computeCoherence(TBuffer outputCoherenceNullObject,
      TBuffer inputCross, TBuffer inputPCa, TBuffer inputPPros,
      TBuffer subMeanPCa, TBuffer subMeanPPros, boolean estimateNoise,
      TUnit threshold) {
    // Noise references are multiplied by this factor, so a power counts as signal only once it
    // exceeds three times its noise.
    final double SNRLevel = 3.0;
    if (inputCross.getLength() != inputPCa.getLength()
        || inputCross.getLength() != inputPPros.getLength()) {
      VBException.stopHere();
    }
    if (outputCoherenceNullObject == null) {
      // The output takes its size and type from inputCross and is then overwritten cell by cell,
      // with amplitudes set through operatorAssignAmplitude.
      outputCoherenceNullObject = new TBuffer(inputCross);
    } else {
      outputCoherenceNullObject.copyFrom(inputCross);
    }
    final TBuffer outCoherence = outputCoherenceNullObject;
    outCoherence.setLength(inputCross.getLength());
    outCoherence.setName("Coherence");
    int i;
    double hiThr1 = 0.0, hiThr2 = 0.0;

    if (subMeanPCa != null && subMeanPPros != null) {
      for (i = 0; i < inputCross.getLength(); ++i) {
        double pca = subMeanPCa.dPointer()[i], ppros = subMeanPPros.dPointer()[i];
        pca *= SNRLevel;
        ppros *= SNRLevel;
        double CrossXCi = inputCross.cPointer()[i].abs();
        // PCa > mPCa && PPros > mPPros
        if (CrossXCi == 0.0) {
          outCoherence.cPointer()[i].operatorAssign(0.0, 0.0);
        } else if (inputPCa.dPointer()[i] <= pca || inputPPros.dPointer()[i] <= ppros) {
          outCoherence.cPointer()[i].operatorAssignAmplitude(0.0);
        } else {
          // Example: PCa = 10 with noise 1 (3 after scaling) and PPros = 20 with noise 2 (6 after
          // scaling) give div = sqrt(7·14) ≈ 9.9. A cross magnitude of 5 then yields about 0.505,
          // and magnitudes at or above div are capped at 1.
          double div = Math.sqrt((inputPCa.dPointer()[i] - pca)
              * (inputPPros.dPointer()[i] - ppros));
          if (CrossXCi < div)
            outCoherence.cPointer()[i].operatorAssignAmplitude(CrossXCi / div);
          else
            outCoherence.cPointer()[i].operatorAssignAmplitude(1.0);
        }
      }
    } else {
      double[] noiselevel = null;
      if (estimateNoise) {
        noiselevel = NoiseLevelAndVariance(inputPCa.dPointer(), inputPCa.getLength());
        // Without noise references, each channel's threshold is (noise level + 3 standard
        // deviations)·3. With estimateNoise false both thresholds stay 0: only cells with a zero
        // cross or a non-positive power are zeroed, and the rest get |cross|/sqrt(PCa·PPros).
        double lowThr1 = noiselevel[0] + noiselevel[1] * 3;

        noiselevel = NoiseLevelAndVariance(inputPPros.dPointer(), inputPCa.getLength());
        double lowThr2 = noiselevel[0] + noiselevel[1] * 3;
        hiThr1 = lowThr1 * SNRLevel;
        hiThr2 = lowThr2 * SNRLevel;
      }
      double pca, ppros;
      TComplex c;
      // more noise reduction by separated noise around pca and ppros

      int slippingWindowWith = 1;
      for (i = 0; i < inputCross.getLength(); ++i) {
        if (slippingWindowWith > 1) {
          pca = TBuffer.slideValue(inputPCa, i, slippingWindowWith)
              .getValueDouble();
          ppros = TBuffer.slideValue(inputPPros, i, slippingWindowWith)
              .getValueDouble();
          c = TBuffer.slideValue(inputCross, i, slippingWindowWith)
              .getValueComplex();
        } else {
          pca = inputPCa.dPointer()[i];
          ppros = inputPPros.dPointer()[i];
          c = inputCross.cPointer()[i];
        }
        double CrossXCi = c.abs();

        // Cells whose cross magnitude is below the geometric mean of the two thresholds are zeroed
        // before the power checks.
        if (CrossXCi < Math.sqrt(hiThr1 * hiThr2)) {
          outCoherence.cPointer()[i].operatorAssign(0.0, 0.0);
          continue;
        }
        // PCa > mPCa && PPros > mPPros
        if (CrossXCi == 0.0) {
          outCoherence.cPointer()[i].operatorAssign(0.0, 0.0);
        } else if (inputPCa.dPointer()[i] <= hiThr1 || inputPPros.dPointer()[i] <= hiThr2) {
          outCoherence.cPointer()[i].operatorAssign(0.0, 0.0);
        } else {
          double div = Math.sqrt((pca - hiThr1) * (ppros - hiThr2));
          if (CrossXCi < div)
            outCoherence.cPointer()[i].operatorAssignAmplitude(CrossXCi / div);
          else
            outCoherence.cPointer()[i].operatorAssignAmplitude(1.0);
        }
      }
    }
    if (threshold != null) {
      double thresholdSNR = -1.0;
      switch (threshold.getType()) {
      case DOUBLE:
        thresholdSNR = threshold.getValueDouble();
        break;
      case INT:
        thresholdSNR = threshold.getValueInt();
        break;
      default:
        VBException
            .stopHere("\n\tInvalid thresholdSNR type = " + threshold.getType(), true);
      }
      switch (threshold.getUnit()) {
      case NONE:
        break;
      case dB:
        // A dB value becomes a power ratio: 10 dB gives 10, and 3 dB gives about 2.
        thresholdSNR = Math.pow(10.0, thresholdSNR * 0.1);
        break;
      default:
        VBException
            .stopHere("\n\tInvalid thresholdSNR unit = " + threshold.getUnit(), true);
      }
      // Adding 1 and clamping at 0 means that 10 dB gives 11, while a linear value of -1 or less
      // gives 0, which leaves every cell unchanged below.
      thresholdSNR = Math.max(0.0, thresholdSNR + 1.0);
      if (thresholdSNR > 0.0) {
        double[] noiselevelCoh = NoiseLevelAndVariance(inputCross.operatorAbs().dPointer(),
            outCoherence.getLength());
        // The factor is scaled by the noise level of |cross|. When that level is essentially zero,
        // 30 % of the largest |cross| is used instead.
        if (noiselevelCoh[0] > 1e-13) {
          thresholdSNR *= noiselevelCoh[0];
        } else {
          TBuffer Acoh = inputCross.operatorAbs();
          thresholdSNR = 0.3 * Acoh.maxAbs();
        }
      }
      int n = inputCross.getLength();
      for (i = 0; i < n; ++i) {
        if (inputCross.cPointer()[i].abs() < thresholdSNR) {
          // below the threshold: scale down, keeping the phase
          outCoherence.cPointer()[i].operatorMultAssign(1e-13);
        }
      }
    }
    return(outCoherence);
  }

  /**
   * Needs an odd length so that n = N/2 is the centre index; for N = 7, n = 3.
   */
  static public double subtractNoiseFromLPM(TBuffer LPM)
  {
    int N = LPM.getLength();
    if (N % 2 != 1) {
      VBException.stopHere("Unimplemented for even LPM length = " + N, true);
    }
    final int n = N / 2;
    final boolean parabolicFit = false;
    double value = 0.0;
    double i1, i2;
    double q = 1.0;
    double p = 2.0;
    boolean failedParabolicFit = false;
    if (parabolicFit) {
      i1 = LPM.cPointer()[n + 1].real;
      i2 = LPM.cPointer()[n + 2].real;
      if (i2 > i1)
        failedParabolicFit = true;
      if (!failedParabolicFit) {
        double p2 = p / q;
        p2 = p2 * p2;
        value = (i2 - p2 * i1) / (1 - p2);
        if (value < i1)
          failedParabolicFit = true;
        if (failedParabolicFit || value < 0)
          failedParabolicFit = true;
      }
      if (failedParabolicFit) {
        i1 -= (i1 - i2) / (q - p) * q;
        value = Math.max(i1, 0.0);
      }
    } else {
      // Transforms LPM as a complex buffer with unit sampling interval and no window. The
      // zero-frequency magnitude is then cleared so that it does not affect minmaxJ.
      Fourier2 ft = new Fourier2(WINDOW.NONE);
      TBuffer spectrum = new TBuffer(LPM);
      ft.fft(LPM, spectrum, 1.0);
      TBuffer magn = spectrum.operatorAbs();
      magn.dPointer()[0] = 0.0; // Remove offset
      double[] params = magn.minmaxJ(null);
      int spectralMode = 0;
      int orderOfAddedHarmonics = 1;
      switch (spectralMode) {
      case 0:
        value = params[1]; // apparent noise floor level
        for (int k = 0; k < orderOfAddedHarmonics; k++) {
          double fPrimeSi = k * (2.0 * Math.PI) / spectrum.getLength();
          TComplex flo = spectrum.cPointer()[(int)Math.round(params[3])];
          // With orderOfAddedHarmonics = 1 only k = 0 runs, so the angle is 0. The centre of LPM
          // is overwritten with the real part of the spectrum at index round(params[3]) and a zero
          // imaginary part.
          LPM.cPointer()[n-k].operatorAssign(flo.real*Math.cos(-fPrimeSi), flo.imag*Math.sin(-fPrimeSi));
          if (k != 0) {
            LPM.cPointer()[n+k].operatorAssign(flo.real*Math.cos(fPrimeSi), flo.imag*Math.sin(fPrimeSi));
          }
        }
        break;
      case 1: // Spektrale Leistungsdichte
        value = TBuffer.sum(magn).getValueDouble();
        break;
      default:
        value = LPM.cPointer()[n].real - params[0] * (double)magn.getLength();
      }
    }
    // The centre is read after the overwrite above, so the denominator uses the new value; for
    // example, value 2 and centre 10 give 0.25.
    return(value / (LPM.cPointer()[n].real - value));
  }

  /**
   * Evaluates the mean of fBufr[k]·e^(i·freq·tSampling·k) with a positive exponent, the opposite
   * sign to fft. No 2π factor is applied, so freq is in radians per time unit. ta is reused as the
   * expI destination on every step.
   */
  public static TComplex sumExp(TBuffer fBufr, double tSampling, double freq)
  {
    TComplex result = null, ta = null;

    // sum exp(i*freq*tSampling*k)
    result = new TComplex(0.0, 0.0);
    switch (fBufr.getType()) {
    case DOUBLE:
      final int l = fBufr.getLength();
      for (int k = 0; k < l; ++k) {
        ta = TComplex.expI(freq * tSampling * k, ta);
        ta.operatorMultAssign(fBufr.dPointer()[k]);
        result.operatorPlusAssign(ta);
      }
      break;
    case COMPLEX:
      final int nA = fBufr.getLength();
      for (int k = 0; k < nA; ++k) {
        ta = TComplex.expI(freq * tSampling * k, ta);
        ta.operatorMultAssign(fBufr.cPointer()[k]);
        result.operatorPlusAssign(ta);
      }
      break;
    default:
      VBException.stopHere("\n\tUnimplemented for type " + fBufr.getType(), true);
    }

    double KOMPR = 1.0 / fBufr.getLength();
    result = result.operatorMultAssign(KOMPR);
    return (result);
  }

  public static void filterLowPassRC(double tSampling, double rc, TBuffer timeSeries)
  {
    /*
     * Yi = c*Xi+(1-c)*Y(i-1), Yi is the output of the current sample, Xi is
     * the input of the current sample, Y(i-1) is the output of the previous
     * sample, c is a constant, Delta(T_Samp)/(Delta(T_Samp)+T_RC), where
     * Delta(T_Samp) is your sampling interval, and T_RC is your RC time
     * constant.
     */
    TBuffer inputTimeSeriesCopytB = new TBuffer(timeSeries);
    // Smoothing factor Ts/(RC + Ts). Example: Ts = 1 ms and RC = 9 ms give 0.1, so a step from 0
    // to 1 yields 0.1, 0.19, 0.271. At least one sample is needed because outValues[0] is set
    // unconditionally.
    double alpha = tSampling / (rc + tSampling);
    double[] inValues = inputTimeSeriesCopytB.dPointer();
    double[] outValues = timeSeries.dPointer();
    outValues[0] = inValues[0];
    int N = timeSeries.getLength();
    for (int i = 1; i < N; ++i) {
      double previous = outValues[i - 1];
      outValues[i] = previous + alpha * (inValues[i] - previous);
    }
  }

  /**
   * Builds a taper of N = round(rc/tSampling) taps, transforms it as a real series, and returns
   * the real part of that spectrum normalised to unit sum. N must be at least 1 because cArray[0]
   * is written.
   */
  static public TBuffer createFilterLowPass(double tSampling,
      double rc, double thr, TBuffer resultNullObject) {
    double[] cArray;
    int N = (int)Math.round(rc / tSampling);
    if (resultNullObject == null) {
      resultNullObject = new TBuffer(Fourier2.class.getSimpleName() + ".createFilterLowPass",
          DataType.DOUBLE, Unit.NONE, N);
    }
    resultNullObject.setType(DataType.DOUBLE);
    resultNullObject.setLength(N);
    cArray = resultNullObject.dPointer();
    cArray[0] = 1.0;
    for (int i = 1; i < N; ++i) {
      // Taps fall from 1 towards 0 at i = N: with rc = 10, tSampling = 1 and thr = 2 there are 10
      // taps and c[5] = 1 - 0.25 = 0.75.
      cArray[i] = 1.0 - Math.pow(i * tSampling / rc, thr);
    }
    Fourier2 ft = new Fourier2();
    TAnyData fFourier =
        ft.fft(resultNullObject, new TUnit("dT", tSampling, Unit.SEC), null);
    TBuffer result = fFourier.getSliceBuffer(0).real(resultNullObject);
    // Dividing by the sum makes the returned coefficients add up to 1.
    result.operatorMultAssign(1.0 / TBuffer.sum(result).getValueDouble());
    return(result);
  }

  /**
   * Causal FIR filter applied in place: data[n] = Σ F[k]·data[n-k] for k < min(fN, n+1). It reads
   * from a copy, so earlier outputs do not feed back. F = {0.5, 0.5} turns {2, 4, 6} into {1, 3,
   * 5}.
   */
  public static void filter(TBuffer F, TBuffer data)
  {
    TBuffer inVal = new TBuffer(data);
    double val = 0.0;
    final int dN = data.getLength(), fN = F.getLength();
    for (int n = 0; n < dN; ++n) {
      val = 0.0;
      // Near the start fewer taps fit, which amounts to treating samples before index 0 as zero.
      int kMax = Math.min(fN, n + 1);
      for (int k = 0; k < kMax; ++k) {
        val += inVal.dPointer()[n - k] * F.dPointer()[k];
      }
      data.dPointer()[n] = val;
    }

  }
}
