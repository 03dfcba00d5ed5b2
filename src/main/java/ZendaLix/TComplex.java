/*
 * Mutable complex number kept as public real and imag doubles, with static helpers that apply
 * modulus, squared modulus, phase, or real or imaginary extraction element by element over arrays
 * and ArrayLists. Most arithmetic comes in pairs. operatorX builds a new TComplex and leaves both
 * operands alone, while operatorXAssign changes this and returns it for chaining. Division
 * multiplies by the conjugate and scales by 1/|b|^2. expI and operatorMultExpI can write into a
 * caller-supplied object, and the text forms give Cartesian, polar-in-degrees or compact output.
 */
package ZendaLix;

import ZendaLix.System.TSystem;

import java.util.ArrayList;

public class TComplex implements Cloneable {

    public double real = 0., imag = 0.;

    //---------------------------------------------------------------------
    public TComplex(double real, double imag) {
        this.real = real;
        this.imag = imag;
    }

    //-------------
    public TComplex(double real) {
        this(real, 0.);
    }

    //-------------
    public TComplex(TComplex src) {
        this(src.real, src.imag);
    }

    //constructors

    public TComplex() {
        this(0., 0.);
    }

    //-------------
    public double abs() {
        // Math.hypot avoids overflow in the intermediate squares, so (3, 4) gives 5 and (1e200,
        // 1e200) gives about 1.414e200 rather than Infinity.
        return Math.hypot(real, imag);
    }

    //-----------------
    public static void abs(TComplex src[], int loops, double[] dest) {
        // Fills only the first loops entries of dest, which must have at least that many slots;
        // nothing is allocated.
        for (int iLoop = 0; iLoop < loops; iLoop++) {
            dest[iLoop] = abs(src[iLoop]);
        }
    }

    //------------
    public static double[] abs(TComplex[] src) {
        // Returns a fresh array of src.length entries, so an empty input gives an empty array.
        double destinationAbs[] = new double[src.length];
        for (int n = 0; n < src.length; n++) {
            destinationAbs[n] = abs(src[n]);
        }
        return destinationAbs;
    }

    //------------
    public static double[] abs(ArrayList<TComplex> src) {
        int length = src.size();
        double destinationAbs[] = new double[length];
        for (int n = 0; n < length; n++) {
            destinationAbs[n] = abs(src.get(n));
        }
        return destinationAbs;
    }

    //---------------------------------------------------------------------
    public static void abs(ArrayList<TComplex> src, double[] dest) {
        // Fills dest in place, and dest must be at least src.size() long.
        int length = src.size();
        for (int n = 0; n < length; n++) {
            dest[n] = abs(src.get(n));
        }
    }

    //------------------------------------------------------------------
    public double abs2() {
        // Squares the hypot result instead of summing real*real + imag*imag, so (3, 4) gives 25,
        // though results can differ from the direct sum in the last bits.
        double abs = Math.hypot(real, imag);
        return (abs * abs);
    }

    //------------------------------------------------------------------
    public double angle() {
        return angle(this);
    }

    //------------------------------------------------------------------
    public static double[] abs2(TComplex[] src, int loops, double[] dest) {
        // Fills and returns the array that TSystem.updateBuffer gives back for loops entries, so
        // callers should use the return value rather than assume dest was the one filled.
        double[] destinationAbs2 = TSystem.updateBuffer(dest, loops);
        for (int n = 0; n < loops; n++) {
            destinationAbs2[n] = abs2(src[n]);
        }
        return (destinationAbs2);
    }

    //------------------------------------------------------------------
    public static double[] abs2(TComplex[] src, double[] dest) {
        double[] destinationAbs2 = TSystem.updateBuffer(dest, src.length);
        for (int n = 0; n < src.length; n++) {
            destinationAbs2[n] = abs2(src[n]);
        }
        return (destinationAbs2);
    }

    //------------------------------------------------------------------
    public static double[] abs2(TComplex[] src, int loops) {
        // Allocates loops entries; if loops is larger than src.length, the loop ends in
        // ArrayIndexOutOfBoundsException.
        double[] destinationAbs2 = new double[loops];
        for (int n = 0; n < loops; n++) {
            destinationAbs2[n] = abs2(src[n]);
        }
        return (destinationAbs2);
    }

    //------------------------------------------------------------------
    public static double[] abs2(TComplex[] src) {

        double destinationAbs2[] = new double[src.length];
        for (int n = 0; n < src.length; n++) {
            destinationAbs2[n] = abs2(src[n]);
        }

        return destinationAbs2;
    }

    //------------------------------------------------------------------
    public static double[] abs2(ArrayList<TComplex> src) {
        double destinationAbs2[] = new double[src.size()];

        for (int n = 0; n < destinationAbs2.length; n++) {
            destinationAbs2[n] = src.get(n).abs2();
        }

        return destinationAbs2;
    }

    //---------------------------------------------------------------------
    public static double[] real(TComplex[] src) {
        double destinationReal[] = new double[src.length];
        for (int n = 0; n < src.length; n++) {
            destinationReal[n] = src[n].real;
        }

        return destinationReal;
    }

    //---------------------------------------------------------------------
    public static void real(TComplex[] src, double[] destinationReal) {
        // dest must be at least src.length long; these two- and three-argument forms allocate
        // nothing.
        for (int n = 0; n < src.length; n++) {
            destinationReal[n] = src[n].real;
        }
    }

    //---------------------------------------------------------------------
    public static void real(TComplex[] src, int loops, double[] destinationReal) {
        for (int n = 0; n < loops; n++) {
            destinationReal[n] = src[n].real;
        }
    }

    //--------------------------------------------------
    public static double[] real(ArrayList<TComplex> src) {
        double[] destinationReal = new double[src.size()];
        for (int n = 0; n < destinationReal.length; n++) {
            destinationReal[n] = src.get(n).real;
        }

        return destinationReal;
    }

    //--------------------------------------------------
    public static void real(ArrayList<TComplex> src, double[] destinationReal) {
        for (int n = 0; n < src.size(); n++) {
            destinationReal[n] = src.get(n).real;
        }
    }

    //---------------------------------------------------------------------
    public static double[] imag(TComplex[] src) {
        double destinationImag[] = new double[src.length];
        for (int n = 0; n < src.length; n++) {
            destinationImag[n] = src[n].imag;
        }

        return destinationImag;
    }

    //---------------------------------------------------------------------
    public static void imag(TComplex[] src, double[] destinationImag) {
        for (int n = 0; n < src.length; n++) {
            destinationImag[n] = src[n].imag;
        }
    }

    //---------------------------------------------------------------------
    public static void imag(TComplex[] src, int loops, double[] destinationImag) {
        for (int n = 0; n < loops; n++) {
            destinationImag[n] = src[n].imag;
        }
    }

    //-----------------------------------------------------------------
    public static double[] imag(ArrayList<TComplex> src) {
        double[] destinationImag = new double[src.size()];
        for (int n = 0; n < destinationImag.length; n++) {
            destinationImag[n] = src.get(n).imag;
        }

        return destinationImag;
    }

    //--------------------------------------------------
    public static void imag(ArrayList<TComplex> src, double[] destinationImag) {
        for (int n = 0; n < src.size(); n++) {
            destinationImag[n] = src.get(n).imag;
        }
    }

    //--------------------------------------------------
    public static void split(TComplex[] src, double[] real, double[] imag) {
        // Both outputs are written at the same index and must each hold at least src.length
        // values.
        for (int n = 0; n < src.length; n++) {
            real[n] = src[n].real;
            imag[n] = src[n].imag;
        }
    }

    //---------------------------------------------------------------------
    public static void angle(TComplex[] src, int loops, double[] destinationReal) {
        for (int n = 0; n < loops; n++) {
            destinationReal[n] = angle(src[n]);
        }
    }

    //---------------------------------------------------------------------
    public static double[] angle(TComplex[] src) {
        double destinationAngle[] = new double[src.length];
        for (int n = 0; n < src.length; n++) {
            destinationAngle[n] = angle(src[n]);
        }

        return destinationAngle;
    }

    //--------------------------------------------------
    public static double[] angle(ArrayList<TComplex> src) {
        double[] destinationAngle = new double[src.size()];
        for (int n = 0; n < destinationAngle.length; n++) {
            destinationAngle[n] = angle(src.get(n));
        }

        return destinationAngle;
    }

    //--------------------------------------------------
    public static void angle(ArrayList<TComplex> src, double[] dest) {
        for (int n = 0; n < src.size(); n++) {
            dest[n] = angle(src.get(n));
        }
    }

    //------------------------------------------------
    public static TComplex[] fromShort(short[] src) {
        // Reads the shorts as interleaved (real, imag) pairs, and an odd length drops the last
        // value, so {1, 2, 3, 4, 5} gives (1, 2) and (3, 4).
        TComplex[] dest = new TComplex[src.length / 2];

        for (int n = 0; n < dest.length; n++) {
            dest[n] = new TComplex(src[n * 2], src[n * 2 + 1]);
        }

        return dest;
    }

    //------------------------------------------------
    public static double min(TComplex[] src) {
        double min;
        // Real and imaginary parts are pooled into one minimum, so {(3, -1), (0, 2)} gives -1; an
        // empty array fails on src[0].
        min = Math.min(src[0].real, src[0].imag);
        for (int n = 1; n < src.length; n++) {
            min = Math.min(Math.min(src[n].real, src[n].imag), min);
        }

        return min;
    }

    //------------------------------------------------
    public static double max(TComplex[] src) {
        double max;
        // Pools both parts the same way as min, so {(3, -1), (0, 2)} gives 3.
        max = Math.max(src[0].real, src[0].imag);
        for (int n = 1; n < src.length; n++) {
            max = Math.max(Math.max(src[n].real, src[n].imag), max);
        }

        return max;
    }

    //====SUMS====
    public void plus(TComplex val) {
        // Adds in place like operatorPlusAssign(TComplex) but returns nothing.
        this.real += val.real;
        this.imag += val.imag;
    }

    //------------------------------------------------
    public static TComplex sum(TComplex[] src) {
        // Starts from zero, so an empty array sums to (0, 0).
        TComplex sum = new TComplex(0, 0);
        for (int n = 0; n < src.length; n++) {
            sum.plus(src[n]);
        }

        return sum;
    }

    //-----------------------------------------
    //------------------------------------------------
    public static double abs(TComplex src) {
        return src.abs();
    }
    //------------------------------------------------

    public static double angle(TComplex src) {
        // atan2 takes imag first and returns the phase in [-π, π], so (0, 1) gives π/2 and (-1, 0)
        // gives π.
        return (Math.atan2(src.imag, src.real));
    }

    //------------------------------------------------
    public static double abs2(TComplex src) {
        return (src.abs2());
    }
    //------------------------------------------------

    public static TComplex[] fromDouble(double[] src) {
        TComplex[] dest = new TComplex[src.length];

        for (int n = 0; n < src.length; n++) {
            dest[n] = new TComplex(src[n], 0);
        }

        return dest;
    }

    //---------------------------------------------------------------------
    //getters
    public double getReal() {
        return real;
    }

    public double getImag() {
        return imag;
    }

    //---------------------------------------------------------------------
    //toString
    @Override
    public String toString() {
        // Appends the polar form to the Cartesian one. With the default "%.6g", (1, 1) prints
        // "{1.00000, +J*(1.00000)} == {1.41421* exp(J * 45.0000 [DEG])}", and a negative imaginary
        // part still follows the literal "+".
        String strRet = String.format(
                "{" + TAnyType.decimalFormatString + ", +J*(" + TAnyType.decimalFormatString + ")}", real, imag);
        return strRet + " == " + this.toStringAlternative();

    }

    //---------------------------------------------------------------------
    public String toStringAlternative() {
        return this.toStringRFI();
    }

    //---------------------------------------------------------------------
    public String toStringRFI() {

        // The radian phase is multiplied by 180/π to give the degrees the text labels, so (0, 2)
        // shows modulus 2 at 90 degrees.
        String strRet = String.format(
                "{" + TAnyType.decimalFormatString + "* exp(J * " + TAnyType.decimalFormatString + " [DEG])}", abs(),
                angle() * 57.29577951308232);

        return strRet;
    }

    //---------------------------------------------------------------------
    public String toStringShortValue() {
        // Six significant digits in a minimum width of five, so (0.5, -2) prints
        // "{0.500000+J*(-2.00000)}".
        String strRet = String.format("{%5g+J*(%5g)}", real, imag);
        return strRet;
    }

    //---------------------------------------------------------------------
    //copy
    public void copy(TComplex val) {
        this.real = val.real;
        this.imag = val.imag;
    }

    //---------------------------------------------------------------------
    //clone
    @Override
    public TComplex clone() {
        // Builds a new instance directly instead of calling super.clone(), so no
        // CloneNotSupportedException can arise.
        return new TComplex(this.real, this.imag);
    }

    //*******************************
    //=======OPERATORS=======
    //*******************************
    public TComplex operatorMult(TComplex b) {

        // Computes (a + bi)(c + di) = (ac - bd) + (ad + bc)i; for (1, 2) times (3, 4) that is (3 -
        // 8, 4 + 6) = (-5, 10).
        return new TComplex(real * b.real - imag * b.imag,
                real * b.imag + imag * b.real);
    }

    //-------------------------------
    public TComplex operatorMult(double b) {
        return new TComplex(real * b, imag * b);
    }

    //---------------------------------------------------------------------
    public TComplex operatorMult(double b, double c) {
        // Treats b and c as the parts of b + ci, giving the same product as operatorMult(new
        // TComplex(b, c)) without building that operand.
        return new TComplex(real * b - imag * c,
                imag * b + real * c);
    }

    //---------------------------------------------------------------------
    public TComplex operatorMultAssign(double b) {
        real *= b;
        imag *= b;
        return this;
    }

    //---------------------------------------------------------------------
    public TComplex operatorMultAssign(TComplex b) {
        // The new real part goes to a temporary because the imag line still needs the old real.
        // Assigning real first would turn (1, 2) times (3, 4) into imag -5*4 + 2*3 = -14 instead
        // of 10.
        double realTemp = real * b.real - imag * b.imag;
        imag = real * b.imag + imag * b.real;
        real = realTemp;
        return this;
    }

    //-------------------------------
    public TComplex operatorDivide(TComplex b) {
        // Works on a copy, multiplying by conj(b) and then by 1/|b|^2, so (1, 0) / (0, 1) gives
        // (0, -1). A zero b makes the factor Infinity, and 0 * Infinity leaves both parts NaN.
        TComplex tmp = new TComplex(this);
        double absb = b.abs2();
        tmp.operatorMultAssign(b.operatorConjugate());
        tmp.operatorMultAssign(1 / absb);
        return tmp;
    }

    //*******************************
    public TComplex operatorDivide(double b) {
        TComplex tmp = new TComplex(this);
        // Multiplies by the reciprocal, so b = 0 gives infinite parts, or NaN where a part is 0.
        tmp.operatorMultAssign(1 / b);
        return tmp;
    }

    public TComplex operatorDivideAssign(TComplex b) {
        // equals is the identity test inherited from Object. Dividing an object by itself first
        // sets it to (1, 0), and because b is that same object, the remaining steps divide 1 by 1,
        // giving 1 even for zero.
        if (b.equals(this)) {
            operatorAssign(1., 0.);

        }
        double absb = b.abs2();
        // Scales by 1/|b|^2 first and then multiplies by conj(b). For (2, 0) / (0, 2), |b|^2 = 4
        // gives (0.5, 0) and then (0, -1), and an infinite |b|^2 makes the factor 0.
        double oneOverabsb = Double.isInfinite(absb) ? 0 : (1 / absb);
        // this / b = this * conj(b) / |b|^2
        operatorMultAssign(oneOverabsb);
        operatorMultAssign(b.operatorConjugate());
        return this;
    }

    //*******************************
    public TComplex operatorPlus(TComplex b) {
        return new TComplex(real + b.real, imag + b.imag);
    }

    //---------------------------------------------------------------------
    public TComplex operatorPlusAssign(double b) {
        // Only the real part changes when adding a real number, and the same holds for
        // operatorMinusAssign(double).
        real += b;
        return this;
    }

    //---------------------------------------------------------------------
    public TComplex operatorPlusAssign(TComplex b) {
        real += b.real;
        imag += b.imag;
        return this;
    }

    //*******************************
    public TComplex operatorMinus(TComplex b) {
        return new TComplex(real - b.real, imag - b.imag);
    }

    //---------------------------------------------------------------------
    public TComplex operatorMinusAssign(double b) {
        real -= b;
        return this;
    }

    //---------------------------------------------------------------------
    public TComplex operatorMinusAssign(TComplex b) {
        real -= b.real;
        imag -= b.imag;
        return this;
    }

    //*******************************
    public TComplex operatorConjugate() {
        return new TComplex(real, -imag);
    }

    //---------------------------------------------------------------------
    public TComplex operatorConjugateAssign() {
        // Flips the sign in place, whereas operatorConjugate returns the same value as a new
        // object.
        imag = -imag;
        return this;
    }

    //---------------------------------------------------------------------
    public TComplex operatorAssign(TComplex src) {
        real = src.real;
        imag = src.imag;

        return this;
    }

    //---------------------------------------------------------------------
    public TComplex operatorAssign(double real1, double imag1) {
        real = real1;
        imag = imag1;
        return this;
    }

    //---------------------------------------------------------------------
    public static TComplex expI(double angle) {
        // Unit-modulus point at the given radian angle; π/2 gives about (6.1e-17, 1) because
        // cos(π/2) is not exactly zero in double.
        return new TComplex(Math.cos(angle), Math.sin(angle));
    }

    //---------------------------------------------------------------------
    public static TComplex expI(double angle, TComplex tmpResult) {
        // A null tmpResult is replaced by a new object, otherwise the given one is overwritten, so
        // callers passing null must use the return value.
        if (tmpResult == null) {
            tmpResult = new TComplex();
        }
        return tmpResult.operatorAssign(Math.cos(angle), Math.sin(angle));
    }

    //---------------------------------------------------------------------
    public static TComplex exp(TComplex c1) {
        // Uses e^(a + bi) = e^a (cos b + i sin b), so (0, π) gives about (-1, 1.2e-16).
        double real = Math.exp(c1.real);
        return new TComplex(real * Math.cos(c1.imag), real * Math.sin(c1.imag));
    }

    //---------------------------------------------------------------------
    public static TComplex operatorMultExpI(double angle, TComplex tmpResult) {
        if (tmpResult == null) {
            tmpResult = new TComplex();
            // A null tmpResult becomes a new zero after stopHere is called, and rotating zero
            // leaves zero.
            VBException.stopHere();
        }
        // calc: tmpResult*exp(J*angle), stored in tmpResult
        double cosAlpha = Math.cos(angle);
        double sinAlpha = Math.sin(angle);
        // Rotates tmpResult in place by angle. Both arguments are computed from the old parts
        // before either is stored, so no temporary is needed, and (1, 0) at π/2 becomes about (0,
        // 1).
        return tmpResult.operatorAssign(tmpResult.real * cosAlpha - tmpResult.imag * sinAlpha,
                tmpResult.real * sinAlpha + tmpResult.imag * cosAlpha);
    }

    //---------------------------------------------------------------------
    public TComplex operatorAssignAmplitude(double amplitude) {
        // Rescales to the given modulus and keeps the phase: (3, 4) with amplitude 10 has factor
        // 10 / 5 = 2 and becomes (6, 8). A zero value makes the factor infinite or NaN, so both
        // parts become NaN.
        double realDivisor = amplitude / this.abs();
        real *= realDivisor;
        imag *= realDivisor;
        return (this);
    }

    //-----------
    //returns 1/this as a new value
    public TComplex operatorInverse() {
        // Inverts a copy and leaves this unchanged.
        TComplex result = new TComplex(this);
        result.operatorInverseAssign();
        return result;

    }

    //---------------------------------------------------------------------
    public TComplex operatorInverseAssign() {
        // 1/z = conj(z) / |z|^2
        double abs2 = this.abs2();
        // Divides the conjugate by |z|^2, so (0, 2), with |z|^2 = 4, becomes (0, -0.5). Zero gives
        // 0/0, so both parts become NaN.
        this.real = this.real / abs2;
        this.imag = -this.imag / abs2;
        return this;
    }
}
