package DorsaVan;

import ZendaLix.TAnyType;
import ZendaLix.TBuffer;
import ZendaLix.TComplex;
import ZendaLix.TUnit;
import ZendaLix.VBException;

import java.util.Vector;

/**
 * TMatrix implements the double array buffer
 * <BR>The matrix value have matrix[nLines][nColumns] format
 * <BR>
 *      0 - TBuffer of doubles who is correspond for nLines number of lines
 *
 * @todo clarify how to define  row and column (line or column is main?)
 */
public class TMatrix extends ZendaLix.TUnit
{

    /**
     * There is one TBuffer per line; item (line, column) is matrix[line] at index column.
     */
    private TBuffer[] matrix = null;

    /**
     * Every line gets its own buffer of nCol items of type dt, so all lines start with the same
     * length. nColumns() and getDimension(1) read only line 0 and rely on that.
     */
    public TMatrix ( int   nLines
                   , int   nCol
                   , TAnyType.DataType dt
                   )
        {
            super();
            setType(dt);
            setName(this.getClass().getSimpleName());
            matrix = new TBuffer[nLines];
            for (int i = 0; i<nLines; i++)
                matrix[i] = new TBuffer(dt, TUnit.Unit.AU, nCol);
        }

    /**
     * Constructor for copy from other matrix
     * @param tmx
     */
    public TMatrix(TMatrix tmx)
    {
        this ( tmx.nLines()
                , tmx.nColumns()
                , tmx.getType()
        );
        copy(tmx);
    }

    public TMatrix copy(TMatrix tmx)
    {
        // Both matrices must have exactly the same shape. The name is copied as well.
        if ((nLines() != tmx.nLines()) || (nColumns() != tmx.nColumns())) VBException.stopHere();

        for (int i = 0; i < nLines(); i++) matrix[i].copyFrom(tmx.getSlicePointer(i));
        setName(tmx.getName());
        return this;
    }

    public String toString()
    {
        int i,j;
        String ret = getName() + "[" + getDimension(0) + ", " + getDimension(1) + "] =\n{";
        for (i=0; i<nLines(); i++)
        {
            ret += "\n" + i + ") [";
            for (j=0; j<nColumns(); j++)
            {
                switch ( getType() )
                {
                    case DOUBLE -> ret += String.format("%g", dPointer(i)[j]);
                    case COMPLEX -> ret += cPointer(i)[j].toString();
                    default -> VBException.stopHere("Unimplemented for type " + getType(), true);
                }
                if (j + 1 == nColumns()) ret += "]";
                else ret += ", ";
            }
        }
        return ret + "\n}";
    }

    /**
     * Get the dimension length
     * @param iDim - work dimension: 1 - colums, 0 - line
     * @return the buffer length or 0 in case of absent buffers
     */
    public int getDimension(int iDim)
    {
        int ret = 0;
        if (matrix != null)
            switch (iDim)
            {
                case 0 -> ret = matrix.length;
                // The column count is read from line 0, so this needs at least one line.
                case 1 -> ret = matrix[0].getLength();
                default -> VBException.stopHere(getClass().getName()
                        + ".getDimension():\n\t unimplemented for iDim = " + iDim, true);
            }
        return ret;
    }

    /**
     * Get the number of lines, i.e. the 0'th dimension
     * @return matrix.length
     */
    public int nLines (){return matrix.length;}

    /**
     * Get the number of columns, i.e. the 1'st dimension
     * @return matrix[0].getLength()
     */
    public int nColumns (){return matrix[0].getLength();}

    public boolean isSquare(){return nLines() == nColumns();}

    /**
     * Get i buffer which is access to the i'th line
     * @param i - line number
     * @return i line buffer
     */
    public TBuffer getSlicePointer(int i){return matrix[i];}

    /**
     * Get the pointer to the i'th line data
     * @param i - line number
     * @return i line data pointer
     */
    public double[] dPointer(int i){ return getSlicePointer(i).dPointer();}

    /**
     * Get the pointer to the i'th line data
     * @param i - line number
     * @return i line data pointer
     */
    public TComplex[] cPointer(int i){ return getSlicePointer(i).cPointer();}

    /**
     * Metod allowing operate with matrix in a syntax of operation by method
     * @return TComplex value of determinant
     */
    public TComplex operatorDeterminant() {return operatorDeterminant(this);}

    /**
     * METhod allowing operate with matrix in a syntax of operation by method
     * @return TMatrix value of invertion matrix or VBException("Zero determinant")
     */
    public TMatrix operatorInverse() throws VBException {return operatorInverse(this);}


    /**
     * Searches eigen vectors by power iteration starting from each matrix line
     * <BR> Eigen values are estimated as {v*(M*v)}/|v|
     * <BR> Each found pair is then deflated from the matrix (M - l*v*v), so the next line finds the
     * next pair; the vectors are exact for symmetric matrices
     * @param EigenVectors - buffer of eigen vectors or null
     * @param EigenNumbers - buffer of eigen values or null
     * @return buffer of eigen vectors
     * @throws VBException
     */
    public TBuffer eigenVectorsMain(TBuffer EigenVectors, TBuffer EigenNumbers) throws VBException
    {
        if ((nColumns() != nLines()) || (nColumns() < 1)) VBException.stopHere("Bad dimensions", true);

        if (EigenVectors == null)
        {
            EigenVectors = new TBuffer(TAnyType.DataType.VECTOR, TUnit.Unit.AU, 1);
            EigenVectors.setName("eigenVectors(" + this.getName()+")");
        }

        TBuffer EigenValues = EigenNumbers;
        if (EigenValues == null)
        {
            EigenValues = new TBuffer(TAnyType.DataType.DOUBLE, TUnit.Unit.AU, 1);
            EigenValues.setName("eigenNumbers(" + this.getName()+")");
        }

        int nDim = nLines();

        /// Eigen vectors is buffer of vectors
        EigenVectors.setLength(1);
        EigenValues.setLength(1);
        TVector eVector = EigenVectors.vPointer()[0];
        TVector nextEVector = new TVector();
        TMatrix m = new TMatrix(this);
        switch (nDim)
        {
            // A 1x1 matrix has its single item as its eigenvalue, with [1.0] as the eigenvector.
            case 1 ->
            {
                eVector.clear();
                eVector = EigenVectors.vPointer()[0];
                EigenValues.dPointer()[0] = dPointer(0)[0];    /// The unique eigen value!
                eVector.add(1.0);             /// The unique eigen vector along the only axis
            }
            default ->
            {
                long iIter = 0;
                long nMaxIter = 1000;
                // The tolerance shrinks with the size; for a 3x3 matrix 1E-9/3 is about 3.3E-10.
                double gPrecision = 1E-9/nColumns();
                for (int k = 0; k < nDim; k++)
                {
                    // Both output buffers grow by one entry per start line, so after the loop each
                    // holds nDim entries.
                    EigenVectors.setLength(k + 1);
                    eVector = EigenVectors.vPointer()[k];
                    eVector.setSize(nDim);
                    EigenValues.setLength(k + 1);
                    if (k > 0)
                    {
                        // Power iteration starts from line k of the deflated matrix.
                        eVector.operatorAssign(m.dPointer(k));
                    }
                    else eVector.operatorAssign(dPointer(k));
                    System.out.println("Init " + k + ": " + eVector.toString());
                    // The work is done in the loop condition. nextEigenVector advances eVector and
                    // returns the size of the change, so the body is empty. At most nMaxIter + 1 =
                    // 1001 steps are made, and the loop ends once the change is not above
                    // gPrecision.
                    for (iIter = 0; (iIter <= nMaxIter)
                            && (nextEigenVector(m, eVector, nextEVector) > gPrecision)
                            ; iIter++)
                    {
                        /// 1. Copy current b(k[m-1]) vector to real vector v(k[m-1]) value
                        /// 2. Calculate next b(k[m]) = M*b(k[m-1]) normalized to 1
                        /// 3. Stop when the change of the vector is below the precision
                    }
                    System.out.println("Result " + (iIter+1) + ": " + eVector.toString());
                    // The eigenvalue is estimated on the deflated matrix from the final vector of
                    // this start line, divided by its norm2.
                    EigenValues.dPointer()[k] = TVector.crossProduct(eVector, DorsaVan_2.operatorDot(m, eVector, null))
                                / eVector.norm2();
                    for (int i = 0; i < nDim; i++)
                        for (int j = 0; j < nDim; j++)
                            m.dPointer(i)[j] -= EigenValues.dPointer()[k] * eVector.get(i) * eVector.get(j) / eVector.norm2();
                }
            }
        }
        //@todo make on this moment the correctly values of EigenNumbers based on sourse matrix parameters and EigenVectors
        return EigenVectors;
    }

    /**
     * Main determinant search procedure
     * Algorythm - using reqursive way
     * @param M - sourse matrix
     * @return TComplex - the value of detrterminant
     */
    public static TComplex operatorDeterminant (TMatrix M)
    {
        // Method has two blocks: the first is for real type, the second for complex type...
        TComplex ret = new TComplex(0,0);
        TComplex v00 = new TComplex(0,0);
        TComplex v11 = new TComplex(0,0);
        TComplex v01 = new TComplex(0,0);
        TBuffer d;
        // Only square matrices are accepted, because the branches below read n x n items.
        if (!M.isSquare()) VBException.stopHere();
        switch (M.getType())
        {
            case DOUBLE -> {
                switch (M.nLines()) {
                    case 1 -> ret.real = M.getSlicePointer(0).dPointer()[0];
                    case 2 -> {
                        d = M.getSlicePointer(0);
                        v00.real = d.dPointer()[0];
                        v01.real = d.dPointer()[1];
                        d = M.getSlicePointer(1);
                        v11.real = d.dPointer()[1];
                        // 2x2 case: ad - bc. d still holds line 1 here, so d.dPointer()[0] is the
                        // lower-left item.
                        ret.real = v00.real * v11.real - v01.real * d.dPointer()[0];
                    }
                    case 3 -> {
                        // Sarrus rule: sum of the direct diagonals minus sum of the reverse diagonals
                        ret.real = 0;
                        for (int k = 0; k < M.nColumns(); k++) {
                            v00.real = 1;
                            for (int l = 0; l < M.nColumns(); l++)
                                v00.real *= M.dPointer(l)[(l + k) % M.nColumns()];
                            ret.real += v00.real;
                        }
                        for (int k = 0; k < M.nColumns(); k++) {
                            v00.real = 1;
                            for (int l = 0; l < M.nColumns(); l++)
                                v00.real *= M.dPointer(l)[(2 * M.nColumns() - l - 1 - k) % M.nColumns()];
                            ret.real -= v00.real;
                        }
                    }
                    // Laplace expansion along line 0 with alternating signs. Each level recurses
                    // on n minors of size n-1, so the cost grows factorially; the recursion stops
                    // at the 3x3 case.
                    default -> {
                        d = M.getSlicePointer(0);
                        ret.operatorAssign(0, 0);
                        for (int k = 0; k < M.getDimension(0); k++) {
                            TMatrix A = operatorAlgebraicSupplement(M, 0, k);
                            if (k % 2 == 0)   //sign = 1, //sign = -1
                                ret.real += d.dPointer()[k] * operatorDeterminant(A).real;
                            else ret.real -= d.dPointer()[k] * operatorDeterminant(A).real;
                        }
                    }
                }
            }
            case COMPLEX -> {
                switch (M.nLines()) {
                    case 1 -> ret.operatorAssign(M.getSlicePointer(0).cPointer()[0]);
                    case 2 -> {
                        d = M.getSlicePointer(0);
                        v00.operatorAssign(d.cPointer()[0]);
                        v01.operatorAssign(d.cPointer()[1]);
                        d = M.getSlicePointer(1);
                        v11.operatorAssign(d.cPointer()[1]);
                        ret.operatorAssign(v00.operatorMult(v11).operatorMinus(v01.operatorMult(d.cPointer()[0])));
                    }
                    // Complex values have no 3x3 case, so the expansion recurses down to 2x2.
                    default -> {
                        d = M.getSlicePointer(0);
                        ret.operatorAssign(0, 0);
                        for (int k = 0; k < M.getDimension(0); k++) {
                            TMatrix A = operatorAlgebraicSupplement(M, 0, k);
                            if (k % 2 == 0)  //sign = 1
                                ret.operatorPlusAssign(d.cPointer()[k].operatorMult(operatorDeterminant(A)));
                            else ret.operatorMinusAssign(d.cPointer()[k].operatorMult(operatorDeterminant(A)));
                        }
                    }
                }
            }
            default -> VBException.stopHere("Unimplemented for type " + M.getType(), true);
        }
        return ret;
    }

    /**
     * Main inverse matrix
     * Algorithm: A(inverse) = adjugate(A)/|A| where |A| != 0
     * @param M
     * @return
     */
    public static TMatrix operatorInverse (TMatrix M) throws VBException
    { return operatorInverseAssign(new TMatrix(M));}

   /**
    * Inverts M in place and returns it. operatorInverse passes a copy, so its own argument is
    * kept.
    */
   public static TMatrix operatorInverseAssign (TMatrix M) throws VBException
    {
        if ((!M.isSquare())||(M.nLines()<1)) VBException.stopHere();
        TMatrix A;
        TComplex det = new TComplex();
        switch (M.getType())
        {
            case DOUBLE -> {
                det.real = operatorDeterminant(M).real;
                // Only an exact zero is rejected; a tiny determinant is still used as a divisor.
                if (det.real == 0.0) throw new VBException("Zero determinant");
                // A 1x1 matrix has no minors, so its inverse is 1/det.
                if (M.nColumns() < 2) {
                    M.dPointer(0)[0] = 1.0 / det.real;
                } else {
                    int i,j;
                    // A is a snapshot of the original values. M is overwritten cell by cell below,
                    // and the minors must still come from the untouched matrix, or later cofactors
                    // would read items that were already replaced.
                    A = new TMatrix(M);
                    for (i = 0; i < M.getDimension(0); i++)
                        for (j = 0; j < M.getDimension(1); j++) {
                            TComplex complex = operatorDeterminant(operatorAlgebraicSupplement(A, i, j));
                            // The cofactor sign is (-1)^(i+j).
                            if ((i + j) % 2 == 1) complex.real = -complex.real;
                            M.dPointer(i)[j] = complex.real / det.real;
                        }
                    // The loop stored cofactor(i,j)/det at (i,j), and transposing turns this into
                    // adjugate/det. Example: [[1,2],[3,4]] has det -2 and cofactors
                    // [[4,-3],[-2,1]]. The loop gives [[-2,1.5],[1,-0.5]], and after transposing
                    // [[-2,1],[1.5,-0.5]].
                    operatorTransposeAssign(M);
                }
            }
            case COMPLEX -> {
                det.operatorAssign(operatorDeterminant(M));
                // A zero modulus is the complex singular case.
                if (det.abs() == 0.0) throw new VBException("Zero determinant");
                if (M.nColumns() < 2) {
                    M.cPointer(0)[0].operatorAssign(det.operatorInverseAssign());
                } else {
                    int i;
                    int j;
                    A = new TMatrix(M);
                    for (i = 0; i < M.getDimension(0); i++)
                        for (j = 0; j < M.getDimension(1); j++) {
                            TComplex complex = operatorDeterminant(operatorAlgebraicSupplement(A, i, j));
                            // Both parts are negated to flip the sign of the complex cofactor.
                            if ((i + j) % 2 == 1) {
                                complex.real = -complex.real;
                                complex.imag = -complex.imag;
                            }
                            M.cPointer(i)[j].operatorAssign(complex.operatorDivide(det));
                        }
                    operatorTransposeAssign(M);
                }
            }
            default -> VBException.stopHere("Unimplemented for type " + M.getType(), true);
        }
        return M;
    }

    /**
     * Minor matrix: M without the i'th line and the j'th column
     */
    public static TMatrix operatorAlgebraicSupplement (TMatrix M, int i, int j)
    {
        // The minor has one line and one column fewer, so M must be at least 2x2 for it to hold
        // items.
        TMatrix A = new TMatrix(M.nLines() - 1, M.nColumns() - 1, M.getType());
        switch (M.getType())
        {
            case DOUBLE -> {
                for (int k = 0; k < M.nLines(); k++) {
                    TBuffer s = M.getSlicePointer(k);
                    TBuffer d = null;
                    // Lines above i keep their index and lines below move up by one. Within a
                    // line, the columns after j move left by one.
                    if (k < i) {
                        d = A.getSlicePointer(k);
                        for (int l = 0; l < M.nColumns(); l++)
                            if (l < j) d.dPointer()[l] = s.dPointer()[l];
                            else if (l > j) d.dPointer()[l - 1] = s.dPointer()[l];
                    } else if (k > i) {
                        d = A.getSlicePointer(k - 1);
                        for (int l = 0; l < M.nColumns(); l++)
                            if (l < j) d.dPointer()[l] = s.dPointer()[l];
                            else if (l > j) d.dPointer()[l - 1] = s.dPointer()[l];
                    }
                }
            }
            case COMPLEX -> {
                for (int k = 0; k < M.nLines(); k++) {
                    TBuffer s = M.getSlicePointer(k);
                    TBuffer d = null;
                    if (k < i) {
                        d = A.getSlicePointer(k);
                        for (int l = 0; l < M.nColumns(); l++)
                            if (l < j) d.cPointer()[l].operatorAssign(s.cPointer()[l]);
                            else if (l > j) d.cPointer()[l - 1].operatorAssign(s.cPointer()[l]);
                    } else if (k > i) {
                        d = A.getSlicePointer(k - 1);
                        for (int l = 0; l < M.nColumns(); l++)
                            if (l < j) d.cPointer()[l].operatorAssign(s.cPointer()[l]);
                            else if (l > j) d.cPointer()[l - 1].operatorAssign(s.cPointer()[l]);
                    }
                }
            }
            default -> VBException.stopHere("Unimplemented for type " + M.getType(), true);
        }
        return A;
    }

    /**
     * QR iteration attempt: A(k+1) = Q(k)^T * A(k) * Q(k), Q from Gram-Schmidt orthonormalisation
     * <BR> Eigen values are not computed, the eigen numbers buffer is filled by 1.0
     * @param b - buffer of eigen vectors or null
     * @param eigenNumbers - buffer of eigen values or null
     * @return b filled by the lines of the last iterated matrix
     * @throws VBException
     */
    @Deprecated
    public TBuffer eigenVectorsBadTry(TBuffer b, TBuffer eigenNumbers) throws VBException
    {
        int i;
        int nDim = nLines();

        if ((nColumns() != nLines()) || (nDim<1)) VBException.stopHere("Bad dimensions", true);

        if (b == null)
        {
            b = new TBuffer(TAnyType.DataType.VECTOR, TUnit.Unit.AU, nDim);
            b.setName("eigenVectors(" + this.getName()+")");
        }
        b.setLength(nDim);

        TBuffer l = eigenNumbers;
        if (l == null)
        {
            l = new TBuffer(TAnyType.DataType.DOUBLE, TUnit.Unit.AU, nDim);
            l.setName("eigenNumbers(" + this.getName()+")");
        }
        l.setLength(nDim);

        TMatrix mQ = null;
        TMatrix mQT = null;
        TMatrix A = new TMatrix(this);
        // oA holds the previous iterate, so sigma measures the change made by one step.
        TMatrix oA = new TMatrix(A);
        // At most 10 steps are made. The loop also ends when the summed squared change is not
        // above 1E-3.
        long nIters = 10;
        double episilon = 1E-3;
        long iIter = 0;
        double sigma = 10 * episilon;       /// Start above Episilon Threshold to enter the iterations loop
        //! MAIN LOOP
        while ((iIter < nIters) && (sigma > episilon))
        {
            //@todo make unitarisation matrix
            oA.copy(A);

            // Gram-Schmidt algorithm;
            mQ = A.operatorNormalizeGramSchmidt(mQ);
            mQT = mQ.operatorTranspose(mQT);

            A = DorsaVan_2.operatorDot(mQT, DorsaVan_2.operatorDot(A, mQ, null), null);   ///  Ak+1 = operatorDot(Qk_T, Ak*Qk)
            //@todo make post iteration overheads
            sigma = DorsaVan_2.sumSquaresDiff(A, oA);
            iIter += 1;
        }
        for (i = 0; i < nDim;i++)
            b.vPointer()[i].operatorAssign(A.getSlicePointer(i));
        // Eigenvalues are not computed here; every entry is set to 1.0.
        l.operatorAssign(1.0, new int[0]);
        return b;
    }

    /**
     * Gram-Schmidt orthonormalisation of the matrix lines
     * @param ret - result matrix or null
     * @return
     */
    public TMatrix operatorNormalizeGramSchmidt(TMatrix ret)
    {
        int nDim = nLines();

        if (nColumns() != nDim || nDim < 1) VBException.stopHere("Bad dimensions", true);

        if (ret == null)
        {
            // Starting from a copy gives ret this matrix's shape and type; its lines are
            // overwritten below.
            ret = new TMatrix(this);
            ret.setName("operatorNormalizeGramSchmidt(" + getName()+")");
        }
        // A supplied ret must be nDim x nDim.
        if (ret.nColumns() != nDim || ret.nColumns() != ret.nLines()) VBException.stopHere("Bad retVal dimensions", true);

        int i,j;
        TBuffer   b1,b0,tmp = null;
        for (i = 0; i < nDim; i++)
        {
            b1 = ret.getSlicePointer(i);
            b0 = getSlicePointer(i);
            b1.copyFrom(b0);
            // Each projection is taken of the original line b0 onto the already normalised result
            // lines. It is subtracted from b1, which started as a copy of b0.
            for (j = 0; j < i; j++)
            {
                // proj_u(v) = (v*u/(u*u))*u
                tmp = DorsaVan_2.operatorProjection(ret.getSlicePointer(j), b0, tmp);
                b1.operatorMinusAssign(tmp);
            }
            // Line i is made unit length before the later lines project onto it.
            b1.setNorm(1.0);
        }
        return ret;
    }

    public TMatrix operatorDot(TMatrix M, TMatrix ret) {return DorsaVan_2.operatorDot(this, M, ret);}

    /**
     * Matrix times column vector, DOUBLE or COMPLEX.
     * @param ret the result, allocated when null
     * @return ret = m.v
     */
    public static TBuffer operatorDot(TMatrix m, TBuffer v, TBuffer ret)
    {
        if (v.getLength() != m.nColumns()) VBException.stopHere("Bad lengths: " + v.getLength() + " != " + m.nColumns(), true);
        return dot(m, v, ret, true);
    }

    /**
     * Row vector times matrix, DOUBLE or COMPLEX.
     * @param ret the result, allocated when null
     * @return ret = v.m
     */
    public static TBuffer operatorDot(TBuffer v, TMatrix m, TBuffer ret)
    {
        if (v.getLength() != m.nLines()) VBException.stopHere("Bad lengths: " + v.getLength() + " != " + m.nLines(), true);
        return dot(m, v, ret, false);
    }

    /**
     * @param columnVector true: ret[i] = sum over k of m[i][k].v[k], false: ret[i] = sum over k of v[k].m[k][i]
     */
    private static TBuffer dot(TMatrix m, TBuffer v, TBuffer ret, boolean columnVector)
    {
        final int n = columnVector ? m.nLines() : m.nColumns();
        final int nSum = v.getLength();
        final boolean complex = m.getType() == TAnyType.DataType.COMPLEX || v.getType() == TAnyType.DataType.COMPLEX;
        if (ret == null) ret = new TBuffer(complex ? TAnyType.DataType.COMPLEX : TAnyType.DataType.DOUBLE, v.getUnit(), n);
        ret.setLength(n);
        final TComplex sum = new TComplex();
        for (int i = 0; i < n; i++)
        {
            sum.operatorAssign(0., 0.);
            for (int k = 0; k < nSum; k++)
            {
                final TComplex a = columnVector ? m.at(i, k) : m.at(k, i);
                sum.operatorPlusAssign(a.operatorMult(v.getType() == TAnyType.DataType.COMPLEX ? v.cPointer()[k] : new TComplex(v.dPointer()[k])));
            }
            if (ret.getType() == TAnyType.DataType.COMPLEX) ret.cPointer()[i].operatorAssign(sum);
            else ret.dPointer()[i] = sum.real;
        }
        return ret;
    }

    /** @return item (line, column) as a new TComplex */
    private TComplex at(int line, int column)
    {
        return getType() == TAnyType.DataType.COMPLEX ? new TComplex(cPointer(line)[column]) : new TComplex(dPointer(line)[column]);
    }

    public TMatrix operatorTranspose(TMatrix ret)
    {
        if (ret == null)
        {
            // Without ret a copy is made; otherwise this matrix is copied into ret, which must
            // have the same shape. The transposition then happens in place, so only square
            // matrices work.
            ret = new TMatrix(this);
            ret.setName("operatorTranspose(" + getName()+")");
        }
        else ret.copy(this);
        return operatorTransposeAssign(ret);
    }

    public static TMatrix operatorTransposeS(TMatrix M)
    {
        // The result has the swapped shape, so non-square matrices are allowed here, unlike in
        // operatorTransposeAssign.
        TMatrix ret = new TMatrix( M.nColumns()
                                 , M.nLines()
                                 , M.getType()
                                 );
        switch (M.getType())
        {
            case COMPLEX ->
            {
                for (int i = 0; i < M.nLines(); i++)
                    for (int j = 0; j < M.nColumns(); j++)
                        ret.cPointer(j)[i].operatorAssign(M.cPointer(i)[j]);
            }
            default -> VBException.stopHere("\n\tUnimplemented for type " + M.getType(), true);
        }
        return ret;
    }
    
    public static TMatrix operatorTransposeAssign(TMatrix M)
    {
        // In-place transposition keeps the shape, so only square matrices are accepted.
        if(!M.isSquare()) VBException.stopHere();
        switch (M.getType())
        {
            case DOUBLE ->
            {
                for (int i = 0; i < M.getDimension(0); i++)
                {
                    double[] a = M.dPointer(i);
                    double[] b;
                    // j starts at i + 1 so each off-diagonal pair is swapped exactly once;
                    // visiting both halves would swap every pair back. The diagonal stays in
                    // place.
                    for (int j = i + 1; j < M.getDimension(1); j++)
                    {
                        b = M.dPointer(j);
                        double tmp = a[j];
                        a[j] = b[i];
                        b[i] = tmp;
                    }
                }
            }
            case COMPLEX ->
            {
                TComplex[] a;
                TComplex[] b;
                TComplex tmp = new TComplex();
                for (int i = 0; i < M.getDimension(0); i++)
                {
                    a = M.cPointer(i);
                    for (int j = i + 1; j < M.getDimension(1); j++)
                    {
                        b = M.cPointer(j);
                        tmp.operatorAssign(a[j]);
                        a[j].operatorAssign(b[i]);
                        b[i].operatorAssign(tmp);
                    }
                }
            }
            default -> VBException.stopHere("Unimplemented for type " + M.getType(), true);
        }
        return M;
    }

    /**
     * Search eigenvectors and eigen values for square matrix
     * <P>Algorithm:
     * <BR> - triangulate matrix by Givens rotations and fill eigen values buffer by diagonal items
     * <BR> - search eigen vector for each value by solving the triangular system (M - eigen value * I) * x = 0
     * <BR> - transform found vectors back by the rotation list
     * @param b - buffer of eigen vectors
     * @param eigenNumbers - connected by vectos buffer of eigen values
     * @return - correctly filed b buffer or VBException("Bad dimensions" or ("Already triangular")
     * @throws VBException expanations of exception
     */
    public TBuffer eigenVectors(TBuffer b, TBuffer eigenNumbers) throws VBException
    {
        int nDim = nLines();

        if ((nColumns() != nDim) || (nDim<1)) VBException.stopHere("Bad dimensions", true);

        if (b == null)
        {
            b = new TBuffer(TAnyType.DataType.VECTOR, TUnit.Unit.AU, nDim);
            b.setName("eigenVectors(" + this.getName()+")");
        }
        b.setLength(nDim);

        TBuffer l = eigenNumbers;
        if (l == null)
        {
            l = new TBuffer(TAnyType.DataType.DOUBLE, TUnit.Unit.AU, nDim);
            l.setName("eigenNumbers(" + this.getName()+")");
        }
        l.setLength(nDim);

        int i,k;

        boolean useTriangular = true;

        System.out.println("|A| = " + this);
        System.out.println("det|A| = " + operatorDeterminant(this));
        /***************************************
         * Eigen values decomposiotion search block
         **************************************/
        k = 3;
        TMatrix mQ = null;
        Vector rotationList = new Vector();
        for (i = 0; i < k; i++)
        {
            mQ = DorsaVan_2.operatorTriangulateGivens(this, useTriangular, rotationList, mQ);
            // An empty rotation list means no rotation was needed, and this is treated as a stop.
            if (rotationList.size()<1) VBException.stopHere("Already triangular!", true);
            System.out.println("\n\n\n\t************* iIter = " + i + " rotationList.size() = " + rotationList.size() + " *************");
            // The rotations are applied in the reverse of their recorded order.
            for(int iR = rotationList.size()-1;iR >= 0;iR--)
            {
                System.out.println("\t\t>>>>>>>>>>>>> " + rotationList.get(iR));
                mQ = DorsaVan_2.operatorDot((TMatrix) rotationList.get(iR), mQ, null);
            }
            mQ.setName("mTriangular");
            System.out.println("|mTriangular| = " + mQ);
            System.out.println("det|mTriangular| = " + operatorDeterminant(mQ));
        }
        VBException.stopHere();

        TBuffer zeroB = new TBuffer(getType(), getUnit(), nDim);
        zeroB.setName("b = right-hand values vector");
        zeroB.operatorAssign(0.0, new int[0]);

        // The diagonal items of the triangular matrix are its eigenvalues.
        for (i = 0;i < nDim;i++)
            l.dPointer()[i] = mQ.dPointer(i)[i];

        TBuffer eN0 = new TBuffer(l);
        for(i=rotationList.size()-1;i >= 0;i--)
            eN0 = DorsaVan_2.operatorDot(eN0, (TMatrix) rotationList.get(i), null);

        TMatrix mT = new TMatrix(mQ);
        TMatrix A = new TMatrix(this);
        TBuffer eN = l;
        System.out.println("eNT = " + l);
        System.out.println("eN0 = " + eN0);

        TBuffer eVT = null;
        TBuffer eVT_eN = null;
        for (i = 0;i < nDim;i++)
        {
            mT.copy(mQ);

            System.out.println("\n\n\n");
            A.copy(this);
            for(int j = 0;j < nDim;j++)
            {
                mT.dPointer(j)[j] -= eN.dPointer()[i];
                A.dPointer(j)[j] -= eN.dPointer()[i];
            }
            System.out.println("\t************************   |mTi| = " + mT + "\n\t************************");
            System.out.println("\teN["+i+"] = " + eN.dPointer()[i] + ": det|mTi| = " + operatorDeterminant(mT));
            System.out.println("\t************************   |A|-I*eNT = " + A + "\n\t************************");
            System.out.println("\teN["+i+"] = " + eN.dPointer()[i] + ": det|A-I*eNT| = " + operatorDeterminant(A));
            // The right-hand side is all zeros, so the solver returns a vector that the shifted
            // matrix maps to zero; it is then normalised.
            eVT = solveTriangularMatrix(mT, zeroB, useTriangular, eVT);

            eVT.setNorm(1.0);
            System.out.println("\t\teVT["+i+"] = " + eVT);
            if (eVT_eN == null) eVT_eN = new TBuffer(eVT);
            else eVT_eN.copyFrom(eVT);
            eVT_eN.operatorMultAssign(eN.dPointer()[i]);
            eVT_eN.setName("LambdaT * eVT");
            System.out.println("\t\t\t|mTriangular| * eVT = " + operatorDot(mQ, eVT, null) + " == eN * eVT = " + eVT_eN);
            System.out.println("\t\t\t|A| * eVT = " + operatorDot(this, eVT, null) + " == eN * eVT = " + eVT_eN);
            eN0.copyFrom(eN);
            // The vector is taken back through the rotations in reverse order.
            for(int j = rotationList.size()-1;j >= 0;j--)
                eVT = DorsaVan_2.operatorDot(eVT, (TMatrix) rotationList.get(j), null);

            A.copy(this);
            for(int j = 0;j < nDim;j++)
                A.dPointer(j)[j] -= eN0.dPointer()[i];
            System.out.println("\t************************   |A|-I*eN0 = " + A + "\n\t************************");
            System.out.println("\teN0["+i+"] = " + eN0.dPointer()[i] + ": det|A-I*eN0| = " + operatorDeterminant(A));


            b.vPointer()[i].operatorAssign(eVT);
        }

        VBException.stopHere();

        return b;
    }

    /**
     * calculate next eigen vector by (M*EigenVector/|EigenVecotr|)
     * @param m
     * @param b
     * @param next_b
     * @return norm2 of the difference between the new and the previous vector
     */
    private double nextEigenVector(TMatrix m, TVector b, TVector next_b)
    {
        double    eqValue = 0;
        // next_b keeps the previous vector. b receives M times it and is normalised to 1, then
        // next_b becomes the difference of the two. b is passed as the result buffer of
        // operatorDot so that the caller's vector is the one updated.
        next_b.operatorAssign(b);
        b = DorsaVan_2.operatorDot(m, next_b, b);
        b.setNorm(1.0);
        next_b = TVector.operatorMinusAssign(b, next_b, next_b);
        return next_b.norm2();
    }

    public static TMatrix unitMatrix(int nDim, TMatrix ret)
    {
        if (ret == null)
        {
            ret = new TMatrix( nDim
                             , nDim
                             , TAnyType.DataType.DOUBLE
                             );
            ret.setName("unitMatrix");
        }
        int i,j;
        double[] b;
        // A supplied ret must be nDim x nDim, and all its items are overwritten.
        if ((ret.nColumns() != ret.nLines()) || (ret.nColumns() != nDim)) VBException.stopHere("Bad retVal dimensions", true);

        for(i = 0; i < nDim; i++)
        {
            b = ret.dPointer(i);
            for(j = 0; j < nDim; j++)
                b[j] = DorsaVan_2.symbolKroneker(i,j);
        }
        return ret;
    }

    /**
     * Solves the lower triangular system M * x = b by forward substitution
     * <BR> A zero diagonal item at position k fixes x[k] (b[k], or 1.0 when b[k] is zero)
     * and the reduced system without line and column k is solved recursively
     * @param M - triangular matrix
     * @param b - right-hand values
     * @param useTriangular - false reverses the line order (stops here)
     * @param x - result buffer or null
     * @return setted buffer of X
     */
    public static TBuffer solveTriangularMatrix ( TMatrix M
                                                , TBuffer b
                                                , boolean useTriangular
                                                , TBuffer x
                                                )
    {
        int nDim = M.nLines();

        if ((nDim != M.nColumns()) || (nDim<1)) VBException.stopHere("Bad dimensions: {"
                                                                + nDim +", " + M.nColumns() + "}", true);

        if (x == null)
        {
            x = new TBuffer(M.getType(), M.getUnit(), nDim);   /// Using M AU because of dividing
            x.setName("solveTriangularMatrix(" + M.getName() + ")");
        }
        // A caller-supplied x is resized to the system size.
        x.setLength(nDim);
        
        double BV_ETALON = 1.0;
        if (nDim == 1)
        {
            if (M.dPointer(0)[0] == 0.0)
                if (b.dPointer()[0] == 0.0)
                    x.dPointer()[0] = BV_ETALON;
                else x.dPointer()[0] = b.dPointer()[0];
            else x.dPointer()[0] = b.dPointer()[0]/M.dPointer(0)[0];
        }
        else
        {
            int     i;

            // Work on a copy, so the line reversal below never changes the caller's M.
            TMatrix mL = new TMatrix(M);
            if (!useTriangular)
            {
                VBException.stopHere();
                // x is used as the temporary line buffer
                int iHalf = nDim >> 1;
                for (i = 0; i < iHalf; i++)
                {
                    int iTo = nDim - i - 1;
                    TBuffer s1 = mL.getSlicePointer(i);
                    x.operatorAssign(s1);
                    s1.operatorAssign(M.getSlicePointer(iTo));
                    mL.getSlicePointer(iTo).operatorAssign(x);
                }
            }
            int iBreakPoint = -1;
            for (i = 0; i < nDim; i++)
                if (mL.dPointer(i)[i] == 0)
                {
                    iBreakPoint = i;
                    break;
                }
            if (iBreakPoint < 0)    /// No zero diagonal item: forward substitution
            {
                // Forward substitution. For example, M = [[2,0],[1,4]] and b = [4,6] give x0 = 2
                // and x1 = (6 - 1*2)/4 = 1.
                x.dPointer()[0] = b.dPointer()[0] / mL.dPointer(0)[0];
                for (i = 1; i < nDim; i++)
                {
                    double tmp = 0;
                    for (int j = 0; j < i; j++) tmp += mL.dPointer(i)[j] * x.dPointer()[j];
                    x.dPointer()[i] = (b.dPointer()[i] - tmp) / mL.dPointer(i)[i];
                }
            }
            else    /// Zero diagonal item: fix the value and solve the reduced system
            {
                double value = b.dPointer()[iBreakPoint] == 0 ? BV_ETALON : b.dPointer()[iBreakPoint];
                x.dPointer()[iBreakPoint] = value;
                TBuffer c = new TBuffer(b.getType(), b.getUnit(), b.getLength()-1);
                for (i = 0; i < nDim; i++)
                    if (i != iBreakPoint)
                    {
                        // Lines after the break point move up by one in the reduced system; with
                        // iBreakPoint = 1, line 2 goes to index 1.
                        int iTo = i - (i < iBreakPoint ? 0 : 1);
                        // The fixed unknown's column is moved to the right-hand side. In a lower
                        // triangular matrix the lines above iBreakPoint hold zero in that column,
                        // so their right-hand values are unchanged.
                        c.dPointer()[iTo] = b.dPointer()[i] - value * mL.dPointer(i)[iBreakPoint];
                    }
                
                TBuffer alg;
                // The reduced system drops line and column iBreakPoint, so each recursion shrinks
                // the size by one and ends at the one-line case. Only the first zero diagonal item
                // is handled here; later ones are handled by the recursive call.
                alg = solveTriangularMatrix(operatorAlgebraicSupplement(mL, iBreakPoint, iBreakPoint), c, useTriangular, null);
                for (i = 0; i < nDim; i++)
                    if (i < iBreakPoint) x.dPointer()[i] = alg.dPointer()[i];
                    else if (i > iBreakPoint) x.dPointer()[i] = alg.dPointer()[i-1];
            }
        }
        return x;
    }

    public double maxAbs()
    {
        double ret = 0;
        // The maximum starts from 0, so a matrix with no lines gives 0.
        for (int l = 0; l < nLines(); l++) ret = Math.max(ret, getSlicePointer(l).maxAbs());
        return ret;
    }

    public TVector operatorMult(TVector v)
    {
        // v must have nColumns items. The result has nLines items and is computed from the double
        // data only.
        if (v.size() != nColumns()) VBException.stopHere("Invalid dimensions: " + v.size() + " != " + nColumns(), true);
        TVector ret = new TVector();
        ret.setSize(nLines());
        for (int i = 0; i < ret.size(); i++) ret.set(i, 0.0);
        for (int i = 0; i < nLines(); i++)
            for (int j = 0; j < nColumns(); j++) ret.set(i,ret.get(i)
                                                        + v.get(j)* dPointer(i)[j]);
        return ret;
    }


    public TBuffer operatorMult(TBuffer b, TBuffer ret)
    {
        switch (b.getType()) {
            case COMPLEX -> {
                // In the complex case the matrix and the buffer must both be COMPLEX, and the
                // buffer length must equal the column count. ret is resized to the line count.
                if (getType() != b.getType()) VBException.stopHere("Incompatible types: " + getType() + " != " + b.getType(), true);
                if (b.getLength() != getDimension(1)) VBException.stopHere("Incompatible length: " + getDimension(1) + " != " + b.getLength(), true);
                if (ret == null) ret = new TBuffer(b.getType(), b.getUnit(), getDimension(0));
                ret.setLength(getDimension(0));
                for (int i = 0; i < ret.getLength(); i++) {
                    ret.cPointer()[i].operatorAssign(0, 0);
                    for (int j = 0; j < getDimension(1); j++)
                        ret.cPointer()[i].operatorPlusAssign(cPointer(i)[j].operatorMult(b.cPointer()[j]));
                }
            }
            case VECTOR -> {
                // Each vector of b is multiplied separately. A new ret gets one entry per vector
                // of b, while a supplied ret keeps its own length.
                if (ret == null) ret = new TBuffer(TAnyType.DataType.VECTOR, b.getUnit(), b.getLength());
                for (int i = 0; i < ret.getLength(); i++) {
                    ret.vPointer()[i].setSize(nLines());
                    ret.vPointer()[i].setValue(operatorMult(b.vPointer()[i]));
                }
            }
            default -> VBException.stopHere("Unimplemented for type " + b.getType(), true);
        }
        return ret;
    }
    /**
      * Rotation matrix built as the product of three rotations (in direct order):
      * <UL>
      *  <LI> alpha around Z-axis
      *  <LI> beta around X-axis
      *  <LI> gamma around Y-axis
      * </UL>
      * @param alpha - rotation angle around Z-axis
      * @param beta  - rotation angle around X-axis
      * @param gamma - rotation angle around Y-axis
      * @return 3x3 rotation matrix
     **/
    public static TMatrix rotationMatrix(double alpha, double beta, double gamma) {
        // ret starts as the identity. alx is reused for each of the three factors, which are
        // applied in the order alpha, beta, gamma.
        TMatrix ret = unitMatrix(3, 3, TAnyType.DataType.DOUBLE);
        TMatrix alx = unitMatrix(3, 3, TAnyType.DataType.DOUBLE);

        double cb = Math.cos(beta);
        double sb = Math.sin(beta);
        double cg = Math.cos(gamma);
        double sg = Math.sin(gamma);
        double ca = Math.cos(alpha);
        double sa = Math.sin(alpha);

        alx.dPointer(0)[0] = ca;  alx.dPointer(0)[1] = -sa; alx.dPointer(0)[2] = 0.0;
        alx.dPointer(1)[0] = sa;  alx.dPointer(1)[1] = ca;  alx.dPointer(1)[2] = 0.0;
        alx.dPointer(2)[0] = 0.0; alx.dPointer(2)[1] = 0.0; alx.dPointer(2)[2] = 1.0;
        ret.operatorMultAssign(alx);

        alx.dPointer(0)[0] = 1.0; alx.dPointer(0)[1] = 0.0; alx.dPointer(0)[2] = 0.0;
        alx.dPointer(1)[0] = 0.0; alx.dPointer(1)[1] = cb;  alx.dPointer(1)[2] = -sb;
        alx.dPointer(2)[0] = 0.0; alx.dPointer(2)[1] = sb;  alx.dPointer(2)[2] = cb;
        ret.operatorMultAssign(alx);
        alx.dPointer(0)[0] = cg; alx.dPointer(0)[1] = 0.0; alx.dPointer(0)[2] = sg;
        alx.dPointer(1)[0] = 0.0; alx.dPointer(1)[1] = 1.0; alx.dPointer(1)[2] = 0.0;
        alx.dPointer(2)[0] = -sg; alx.dPointer(2)[1] = 0.0; alx.dPointer(2)[2] = cg;
        ret.operatorMultAssign(alx);

        return ret;
    }

    public TMatrix setValue(TMatrix m) {
        // The line count is fixed first, then every line is resized, before items are copied. Only
        // double items are copied.
        super.setValue(m);
        setNlines(m.nLines());
        setNcolumns(m.nColumns());
        for (int l = 0; l < nLines(); l++)
            for (int c = 0; c < nColumns(); c++)
                dPointer(l)[c] = m.dPointer(l)[c];
        return this;
    }

    public TMatrix operatorMultAssign(TMatrix m) {setValue(operatorMult(m));return this;}

    public TMatrix operatorMult(TMatrix m) {
        if (nColumns() != m.nLines()) VBException.stopHere("Mismatched dimensions", true);
        if (getType() != m.getType()) VBException.stopHere("Mismatched types", true);
        TMatrix ret = new TMatrix(nLines(), m.nColumns(), getType());
        switch (getType()) {
            case DOUBLE:
                for (int i = 0; i < ret.nLines(); i++)
                    for (int j = 0; j < ret.nColumns(); j++) {
                        ret.dPointer(i)[j] = 0;
                        for (int k = 0; k < nColumns(); k++)
                            ret.dPointer(i)[j]+= dPointer(i)[k] * m.dPointer(k)[j];
                    }
                break;
            default: VBException.stopHere("Unimplemented for matrix type " + getType(), true);
        }
        return ret;
    }

    public static TMatrix unitMatrix(int nLines, int nColumns, TAnyType.DataType type) {
        TMatrix ret = new TMatrix(nLines, nColumns, type);
        switch (ret.getType()) {
            case DOUBLE:
                for (int l = 0; l < ret.getDimension(0); l++)
                    for (int c = 0; c < ret.getDimension(1); c++)
                        if (l == c) ret.dPointer(l)[c] = 1;
                        else ret.dPointer(l)[c] = 0;
                break;
            default:
                VBException.stopHere("Unimplemented for matrix type " + ret.getType(), true);
                break;
        }
        return ret;
    }

    /**
     * Builds the first two lines of the Euler rotation matrix
     * @param alpha
     * @param beta
     * @param gamma
     * @return 2x3 matrix
     */
    public static TMatrix eulerRotationMatrix(double alpha, double beta, double gamma)
    {
        // Only the first two lines of the 3x3 rotation are built. With all angles zero the result
        // is [[1,0,0],[0,1,0]].
        TMatrix ret = new TMatrix(2, 3, TAnyType.DataType.DOUBLE);
        double ca = Math.cos(alpha);
        double sa = Math.sin(alpha);
        double cb = Math.cos(beta);
        double sb = Math.sin(beta);
        double cg = Math.cos(gamma);
        double sg = Math.sin(gamma);
        ret.dPointer(0)[0] = cb;
        ret.dPointer(0)[1] = -cg * sb;
        ret.dPointer(0)[2] = sb * sg;
        ret.dPointer(1)[0] = ca * sb;
        ret.dPointer(1)[1] =  ca * cb * cg - sa * sg;
        ret.dPointer(1)[2] = -cg * sa - ca * cb * sg;
        return ret;
    }

    public int setNlines(int nLines) {
        TBuffer[] pm = null;
        // Shrinking keeps the first nLines line buffers as they are.
        if (nLines < nLines()) {
            pm = new TBuffer[nLines];
            for (int l = 0; l < nLines; l++)
                pm[l] = matrix[l];
            matrix = pm;
        } else if (nLines > nLines()) {
            pm = new TBuffer[nLines];
            for (int l = 0; l < nLines(); l++)
                pm[l] = matrix[l];
            for (int l = nLines(); l < nLines; l++) {
                // New lines copy line 0 for type and length and are then zeroed, so growing needs
                // at least one existing line.
                pm[l] = new TBuffer(matrix[0]);
                pm[l].operatorAssign(0.0, new int[0]);
            }
            matrix = pm;
        }
        return nLines();
    }

    public int setNcolumns(int nColumns) {
        // Every line gets the same length, which keeps nColumns() valid.
        for (int l = 0; l < nLines(); l++)
            matrix[l].setLength(nColumns);
        return nColumns();
    }

    public double setValue(double v, int ... pos) {
        // One index addresses a column of line 0; two indices are line and column.
        switch (pos.length) {
            case 1:
                matrix[0].dPointer()[pos[0]] = v;
                break;
            case 2:
                matrix[pos[0]].dPointer()[pos[1]] = v;
                break;
            default: VBException.stopHere("\n\tUnimplemented for rank = " + pos.length, true);
        }
        return v;
    }
};
