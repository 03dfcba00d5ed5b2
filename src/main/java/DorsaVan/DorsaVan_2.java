package DorsaVan;

import ZendaLix.Fourier2;
import ZendaLix.TAnyData;
import ZendaLix.TAnyType;
import ZendaLix.TAxis;
import ZendaLix.TBuffer;
import ZendaLix.TComplex;
import ZendaLix.TUnit;
import ZendaLix.VBException;

import java.awt.Dimension;
import java.util.Vector;

public class DorsaVan_2 {

	public static final double RAD = 180./Math.PI;
    public static final double RADm1 = 0.017453292519943295;
    public static final double pi2 = 2.*Math.PI;
    public static final double pi5 = 0.5*Math.PI;
    public static final long nSECsInDay = 24*60*60;
    /**
     * The product is computed in int arithmetic before widening; 31 536 000 fits in an int.
     */
    public static final long nSECsInYearLow = 365*24*3600;
    public static final long nSECsInYearHigh = nSECsInYearLow + 24*3600;
    public static final double dOMEGA_DAY = 7.27220521664304e-05;
    public static final double dOMEGA_DAY_2 = 5.288496871297023e-09;
    public static final TUnit C = new TUnit("Speed of light", 299792458., TUnit.Unit.MperS);
    public static final TUnit Cradar = new TUnit("Half speed of light", 1.49896229e08, TUnit.Unit.MperS);
    /**
     * Boltzmann constant
     */
	public static final TUnit kBoltzmann = new TUnit("Boltzmann constant", 1.3806488813e-23, TUnit.Unit.JperK);
    public static final TUnit electronMass = new TUnit("Electron mass", 9.10938188e-31, TUnit.Unit.kg);
	/**
	 * 60.
	 */
	public static final double SecsInMinute = 60.;
	
	/**
	 * @param x
	 * @return number of significant bits in x
	 */
	public static int log2(int x) {    
	    // Bits are counted up to the highest set one, so 5 gives 3 and 0 gives 0.
	    int res = 0;
	    
	    while (x != 0) {
	        res ++;
	        x >>>= 1;
	    }
	    
	    return res;
	}
	
	/**
	 * @param values
	 * @return min value from values
	 */
	public static double min(double...values) {
		// values must not be empty. A NaN anywhere makes the result NaN.
		double val = values[0];
		for (int i = 1; i < values.length; i ++) {
			val = Math.min(val, values[i]);
		}
		return val;
	}

	/**
	 * Smart:
	 * <code>
	 <li> skips NaN and -Inf/Inf
	 * </code>
	 * @param values
	 * @return min value from values
	 */
	public static double minSmart(final double val, double...values) {
		// val is returned only when values has no finite entry, and it is never compared with
		// them. So minSmart(-1, 2) gives 2 and minSmart(5, NaN, 3, 7) gives 3.
		double minValue = val;
		if (values != null && values.length > 0) {
			int smartKey = -1;
			// Find first finite value in 'values'
			for (int i = 0; i < values.length; i ++) {
				if (!Double.isNaN(values[i]) && !Double.isInfinite(values[i])) {
					minValue = values[i];
					smartKey = i;
					break;
				}
			}
			if (smartKey >= 0) {
				for (int i = smartKey + 1; i < values.length; i ++) {
					minValue = (Double.isNaN(values[i]) || Double.isInfinite(values[i])) ? minValue : Math.min(minValue, values[i]);
				}
			}
		}
		return minValue;
	}

	/**
	 * Smart:
	 * <code>
	 <li> skips NaN and -Inf/Inf
	 * </code>
	 * @param values
	 * @return max value from values
	 */
	public static double maxSmart(final double val, double...values) {
		// As in minSmart, val is returned only when values has no finite entry.
		double maxValue = val;
		if (values != null && values.length > 0) {
			int smartKey = -1;
			// Find first finite value in 'values'
			for (int i = 0; i < values.length; i ++) {
				if (!Double.isNaN(values[i]) && !Double.isInfinite(values[i])) {
					smartKey = i;
					maxValue = values[i];
					break;
				}
			}
			if (smartKey >= 0) {
				for (int i = smartKey + 1; i < values.length; i ++) {
					maxValue = (Double.isNaN(values[i]) || Double.isInfinite(values[i])) ? maxValue : Math.max(maxValue, values[i]);
				}
			}
		}
		return maxValue;
	}
	
	/**
	 * @param values
	 * @return max value from values
	 */
	public static double max(double...values) {
		double val = values[0];
		for (int i = 1; i < values.length; i ++) {
			val = Math.max(val, values[i]);
		}
		return val;
	}
	/**
	 * @param values
	 * @return double[2] : [0] - min, [1] - max
	 */
	public static double[] minmax(double[] minMaxD, double...values) {
		// An array of length 2 or more is reused in place; values must not be empty.
		if (minMaxD == null || minMaxD.length < 2) {
			minMaxD = new double[2];
		}
		minMaxD[0] = minMaxD[1] = values[0];
		for (int i = 1; i < values.length; i ++) {
			minMaxD[0] = Math.min(minMaxD[0], values[i]);
			minMaxD[1] = Math.max(minMaxD[1], values[i]);
		}
		return minMaxD;
	}

	/**
	 * @param values
	 * @return index of maximal value in array 'values' or -1 
	 */
	public static int indexOfMax(double...values) {
		int index = -1;
		if (values.length > 0) {
			index = 0;
			double maxValue = values[index];
			for (int i = 1; i < values.length; i ++) {
				// The strict comparison keeps the first of equal maxima, and a NaN after index 0
				// is never chosen.
				if (maxValue < values[i]) {
					index = i;
					maxValue = values[index];
				}
			}
		}
		return index;
	}
	/**
	 * @param firstOperand
	 * @param secondOperand
	 * @return firstOperand 
	 */
	public static double[] operatorMultAssign(double[] firstOperand, double secondOperand) {
		for (int i = 0; i < firstOperand.length; i ++) {
			firstOperand[i] *= secondOperand;
		}
		return firstOperand;
	}
	
	/**
	 * This is an inner, non-static class, so an instance needs an enclosing DorsaVan_2 instance.
	 */
	public abstract class Fcaller {
		public abstract void F(int size, double[] x, double[] results);
	}

	public static synchronized void funcMEM(int ignoreN, double x[], double results[]) {
		VBException.stopHere();
	}
	
	public static void NS01A(int flag, double[] buff, double[] results, Fcaller f, double[][] x, double dT, double dF, double fTolerance, int nIterations, int n, double[] work) {
		
		VBException.stopHere();
		
	}

	/**
	 * <code>
	 * <li> transposes square matrix in place.
	 * </code>
	 * @param a - square matrix
	 * @return a
	 */
	public static TAnyData operatorTransposeAssign(TAnyData a) {
		if (a.getRank() != 2 || a.getDimension(0) != a.getDimension(1)) {
			VBException.stopHere();
		}
		for (int i = 0; i < a.getDimension(0); i ++) {
			double[] slice = ((TBuffer)a.getSlicePointer(i)).dPointer();
			// each pair above the diagonal is swapped once
			for (int j = i + 1; j < a.getDimension(1); j ++) {
				double[] slice2 = ((TBuffer)a.getSlicePointer(j)).dPointer();
				double tmp = slice[j];
				slice[j] = slice2[i];
				slice2[i] = tmp;
			}
		}
		return a;
	}
	
	/**
	 * <code>
	 * <li> finds out algebraic supplement of the element (i, j).
	 * </code>
	 * @param a - square matrix
	 * @param i
	 * @param j
	 * @return minor matrix without row i and column j
	 */
	public static TAnyData operatorAlgebraicSupplement(TAnyData a, int i, int j) {
		if (a.getRank() != 2 || a.getDimension(0) != a.getDimension(1)) {
			VBException.stopHere();
		}
		// Minor matrix
		TAnyData mm = new TAnyData(a, new int[]{a.getDimension(0) - 1, a.getDimension(1) - 1});
		// Minors[i][j] element
		for (int x = 0; x < a.getDimension(0); x ++) {
			// Rows above i keep their index and rows below move up by one; columns before j stay
			// put and later ones move left. Removing (1, 0) from a 3x3 keeps rows 0 and 2 and
			// columns 1 and 2. No cofactor sign is applied here.
			if (x < i) {
				TBuffer b = (TBuffer)mm.getSlicePointer(x);
				TBuffer slc = (TBuffer)a.getSlicePointer(x);
				for (int y = 0; y < a.getDimension(1); y ++) {
					if (y < j) {
						b.dPointer()[y] = slc.dPointer()[y];
					} else if (y > j) {
						b.dPointer()[y-1] = slc.dPointer()[y];
					}
				}
			} else if (x > i) {
				TBuffer b = (TBuffer)mm.getSlicePointer(x-1);
				TBuffer slc = (TBuffer)a.getSlicePointer(x);
				for (int y = 0; y < a.getDimension(1); y ++) {
					if (y < j) {
						b.dPointer()[y] = slc.dPointer()[y];
					} else if (y > j) {
						b.dPointer()[y-1] = slc.dPointer()[y];
					}
				}
			}
		}
		return mm;
    }
	 
	/**
	 * @param a
	 * @return determinant of a
	 */
	public static double operatorDeterminant(TAnyData a) {
		// The determinant is expanded along row 0 with alternating signs, and the minors recurse
		// down to 2x2, so the work grows roughly as n!. Example: [[1, 2], [3, 4]] gives 1*4 - 2*3
		// = -2.
		double dD = 0;
		TBuffer slc1 = null;
		switch (a.getRank()) {
		case 1:
			if (a.getDimension(0) != 1) {
				VBException.stopHere();
			}
			dD = ((TBuffer)a.getSlicePointer()).dPointer()[0];
			break;
		case 2:
			if (a.getDimension(0) != a.getDimension(1)) {
				VBException.stopHere();
			}
			switch (a.getDimension(0)) {
			case 1:
				slc1 = (TBuffer)a.getSlicePointer(0);
				dD = slc1.dPointer()[0];
				break;
			case 2:
				TBuffer slc0 = (TBuffer)a.getSlicePointer(0);
				double pp0 = slc0.dPointer()[0];
				double pp1 = slc0.dPointer()[1];
				slc1 = (TBuffer)a.getSlicePointer(1);
				dD = pp0*slc1.dPointer()[1] - pp1*slc1.dPointer()[0];
				break;
			default:
				TAnyData m = null;
				slc0 = (TBuffer)a.getSlicePointer(0);
				for (int i = 0; i < a.getDimension(0); i ++) {
					// The minor drops row 0 and column i; the parity test below supplies the
					// (-1)^i sign.
					m = operatorAlgebraicSupplement(a, 0, i);
					if (i%2 == 0) {
						dD += slc0.dPointer()[i]*operatorDeterminant(m);
					} else {
						dD -= slc0.dPointer()[i]*operatorDeterminant(m);
					}
				}
				break;
			}
			break;
		default:VBException.stopHere("Bad rank = " + a.getRank());break;
		}
		return dD;
	}
	 
	/**
	 * Inverts square matrix in place
	 * @param a
	 * @throws VBException 
	 */
	public static void operatorInverseAssign(TAnyData a) throws VBException {
		if (a.getRank() != 2 || a.getDimension(0) != a.getDimension(1)) {
			VBException.stopHere();
		}
		// a0 keeps the original values, because a is overwritten row by row while later minors are
		// still taken from the original.
		TAnyData a0 = new TAnyData(a);
		double detA = operatorDeterminant(a);
		// Only an exactly zero determinant is rejected.
		if (detA == 0) {
			throw new VBException("Zero determinant");
		} else {
			// Simple case: invertingB (i, j) = M (i, j) / detA
			for (int i = 0; i < a.getDimension(0); i ++) {
				TBuffer slc = (TBuffer)a.getSlicePointer(i);
				for (int j = 0; j < a.getDimension(1); j ++) {
					double detMij = operatorDeterminant(operatorAlgebraicSupplement(a0, i, j));
					// the cofactor carries the sign (-1)^(i+j)
					slc.dPointer()[j] = ((i + j) % 2 == 0 ? 1 : -1)*detMij/detA;
				}
			}
			operatorTransposeAssign(a);
		}
	}
	 
	/**
	 * @param m - square matrix
	 * @param v
	 * @param retB
	 * @return retB = m.v
	 */
	public static TBuffer operatorDot(TAnyData m, TBuffer v, TBuffer retB) {
		if (m.getRank() != 2 || m.getDimension(0) != m.getDimension(1) || v.getLength() != m.getDimension(0)) {
			VBException.stopHere();
		}
		retB.setLength(v.getLength());
		for (int i = 0; i < m.getDimension(0); i ++) {
			TBuffer slc = (TBuffer)m.getSlicePointer(i);
			// retB[i] is zeroed before v is fully read, so retB must not be the same buffer as v.
			retB.dPointer()[i] = 0;
			for (int j = 0; j < m.getDimension(1); j ++) {
				retB.dPointer()[i] += slc.dPointer()[j]*v.dPointer()[j];
			}
		}
		return retB;
    }

	/**
	 * Transforms square matrix to a triangular form by Givens rotations.
	 * @param a - square matrix
	 * @param zeroUpper - 
	 * 	<li> true - zeroes elements above the diagonal  
	 * 	<li> false - zeroes elements below the diagonal
	 * @param transposition - chain of Givens rotations applied to 'a'
	 * @param resultTriangleMatrix - permits to pass resulting matrix where it desires to store, in case <code>null</code> - creates its own.
	 * @return resultTriangleMatrix or newly created one
	 */
	public static TMatrix operatorTriangulateGivens(TMatrix a, boolean zeroUpper, Vector<TMatrix> transposition, TMatrix resultTriangleMatrix) {
		int nDim = a.nLines();
		
		if (resultTriangleMatrix == null) {
			resultTriangleMatrix = new TMatrix(a);
			resultTriangleMatrix.setName("operatorTriangulize(" + a.getName() + ")");
		}
		if (nDim != a.nColumns() || nDim != resultTriangleMatrix.nLines() || nDim != resultTriangleMatrix.nColumns()) {
			VBException.stopHere("Bad dimensions", true);
		}

		resultTriangleMatrix.copy(a);
		if (transposition != null) {
			transposition.clear();
		}
		
		if (nDim > 1) {
			double[] mI; // i-th row
			TMatrix matrixRotation = new TMatrix(a);
			// Elements at or below this threshold count as zero. It scales with the largest
			// magnitude and shrinks with nDim squared: maxAbs 100 and nDim 3 give about 1.1e-8.
			double power10 = resultTriangleMatrix.maxAbs()*1.e-9/(nDim*nDim);
			int nTransposition = 0; // Число преобразований
			int row1 = 0, row2 = -1;
			boolean bInverse = true;
			int col1 = 0, col2 = -1;
			double sine, cosine;
			double val;
			// Zeroing of small elements is never switched on
			boolean bActiveMatrix = false;
			if (zeroUpper) {
				// Each pass rescans from the top and rotates away the first element above the
				// threshold. A rotation also changes other entries, so the loop only ends when a
				// full scan finds nothing to rotate.
				while (bInverse) {
					bInverse = false;
					// Search for next non-zero element above the diagonal
					for (col1 = 0; col1 < nDim; col1 ++) {
						mI = resultTriangleMatrix.dPointer(col1);
						for (col2 = col1 + 1; col2 < nDim; col2 ++) {
							if (Math.abs(mI[col2]) > power10) {
								bInverse = true;
								break;
							} else if (bActiveMatrix) {
								mI[col2] = 0.;
							}
						}
						if (bInverse) {
							break;
						}
					}
					if (bInverse) {
						// First, we should find sine & cosine of the rotation
						nTransposition ++;
						val = resultTriangleMatrix.dPointer(col1)[col1];
						sine = resultTriangleMatrix.dPointer(col1)[col2];
						// The chosen element is above the threshold, so the hypotenuse is positive
						// and both divisions are defined.
						cosine = Math.hypot(val, sine);
						sine /= cosine;
						cosine = val/cosine;
						// Secondary, we should to make matrix of rotation
						for (int i = 0; i < nDim; i ++) {
							mI = matrixRotation.dPointer(i);
							for (int j = 0; j < nDim; j ++) {
								if (i == j) { // Fill the diagonal block
									if (i == col1 || j == col2) {
										mI[j] = cosine;
									} else {
										mI[j] = 1.;
									}
								} else if (i == col1 && j == col2) {
									mI[j] = -sine;
								} else if (i == col2 && j == col1) {
									mI[j] = sine;
								} else {
									mI[j] = 0.;
								}
							}
						}
						// Thirdly, we should transform 'resultTriangleMatrix'
						resultTriangleMatrix.copy(resultTriangleMatrix.operatorDot(matrixRotation, null));
						// Fourth, store the matrix
						if (transposition != null) {
							TMatrix r = new TMatrix(matrixRotation);
							// Negating both off-diagonal entries stores the transpose, which for a
							// rotation is its inverse.
							r.dPointer(col1)[col2] = -r.dPointer(col1)[col2];
							r.dPointer(col2)[col1] = -r.dPointer(col2)[col1];
							r.setName("r" + nTransposition);
							transposition.add(r);
						}
					}
				}
			} else {
				while (bInverse) {
					bInverse = false;
					// Search for next non-zero element below the diagonal
					for (row1 = 1; row1 < nDim; row1 ++) {
						mI = resultTriangleMatrix.dPointer(row1);
						for (row2 = 0; row2 < row1; row2 ++) {
							if (Math.abs(mI[row2]) > power10) {
								bInverse = true;
								break;
							} else if (bActiveMatrix) {
								mI[row2] = 0.;
							}
						}
						if (bInverse) {
							break;
						}
					}
					if (bInverse) {
						// First, we should find sine & cosine of the rotation
						nTransposition ++;
						val = resultTriangleMatrix.dPointer(row2)[row2];
						sine = resultTriangleMatrix.dPointer(row1)[row2];
						cosine = Math.hypot(val, sine);
						sine /= cosine;
						cosine = val/cosine;
						// Secondary, we should to make matrix of rotation
						for (int i = 0; i < nDim; i ++) {
							mI = matrixRotation.dPointer(i);
							for (int j = 0; j < nDim; j ++) {
								if (i == j) { // Fill the diagonal block
									if (i == row1 || j == row2) {
										mI[j] = cosine;
									} else {
										mI[j] = 1.;
									}
								} else if (i == row1 && j == row2) {
									mI[j] = -sine;
								} else if (i == row2 && j == row1) {
									mI[j] = sine;
								} else {
									mI[j] = 0.;
								}
							}
						}
						// Thirdly, we should transform 'resultTriangleMatrix'
						resultTriangleMatrix.copy(matrixRotation.operatorDot(resultTriangleMatrix, null));
						// Fourth, store the matrix
						if (transposition != null) {
							TMatrix r = new TMatrix(matrixRotation);
							r.dPointer(row1)[row2] = -r.dPointer(row1)[row2];
							r.dPointer(row2)[row1] = -r.dPointer(row2)[row1];
							r.setName("r" + nTransposition);
							transposition.add(r);
						}
					}
				}
			}
		}
		return resultTriangleMatrix;
	}
	
	/**
	 * Another method for getting triangle matrix
	 * @param a - square matrix
	 * @param zeroUpper - 
	 * 	<li> true - zeroes elements above the diagonal  
	 * 	<li> false - unimplemented
	 * @param transposition - cleared
	 * @param resultTriangleMatrix - permits to pass resulting matrix where it desires to store, in case <code>null</code> - creates its own.
	 * @return resultTriangleMatrix or newly created one
	 */
	public static TMatrix operatorTriangulateGaussianElimination(TMatrix a, boolean zeroUpper, Vector<TMatrix> transposition, TMatrix resultTriangleMatrix) {
		int nDim = a.nLines();
		
		if (resultTriangleMatrix == null) {
			resultTriangleMatrix = new TMatrix(a);
			resultTriangleMatrix.setName("operatorTriangulize(" + a.getName() + ")");
		}
		if (nDim != a.nColumns() || nDim != resultTriangleMatrix.nLines() || nDim != resultTriangleMatrix.nColumns()) {
			VBException.stopHere("Bad dimensions", true);
		}

		resultTriangleMatrix.copy(a);
		if (transposition != null) {
			transposition.clear();
		}
		
		if (nDim > 1) {
			for (int i = 0; i < nDim; i ++) {
				// Every diagonal element of the copy must be nonzero before elimination starts.
				if (resultTriangleMatrix.dPointer(i)[i] == 0) {
					VBException.stopHere();
				}
			}
			
			if (zeroUpper) {
				// Columns are cleared from the last towards the first. Row l has already lost its
				// entries right of l, so subtracting it from the rows above leaves those columns
				// at zero.
				for (int k = nDim - 1 - 1; k >= 0; k --) {
					int l = k + 1;
					double[] mL = resultTriangleMatrix.dPointer(l);
					for (int i = 0; i <= k; i ++) {
						double[] mI = resultTriangleMatrix.dPointer(i);
						double mIL = mI[l]; // The element to make up a zero
						if (mIL != 0) {
							double rayon = mIL/mL[l]; // result[l, l] - master value
							for (int j = 0; j < nDim; j ++) {
								mI[j] -= rayon*mL[j]; // transform i-th row
							}
						}
					}
				}
			} else {
                VBException.stopHere();
            }
		}
		return resultTriangleMatrix;
	}
	/**
	 * @param vec
	 * @param axe
	 * @param result - if <code>null</code> -> the new one
	 * @return result = vec*(vec.axe)/(vec.vec)
	 */
	public static TBuffer operatorProjection(TBuffer vec, TBuffer axe, TBuffer result) {
		if (vec.getLength() != axe.getLength()) {
			VBException.stopHere("Bad dimensions", true);
		}
		if (result == null) {
			result = new TBuffer(vec);
			result.setName("operatorProjection(" + vec.getName() + ", " + axe.getName() + ")");
		}
		result.copyFrom(vec);
		// This projects axe onto the direction of vec. A zero vec gives 0/0, i.e. NaN in every
		// element.
		double scalarMultiplication = vec.operatorDot(axe);
		scalarMultiplication /= vec.operatorDot(vec);
		result.operatorMultAssign(scalarMultiplication);
		return result;
	}
	
	
	public static TVector operatorDot(final TMatrix a, final TVector b, TVector result) {
		if (b.size() != a.nColumns()) {
		    VBException.stopHere("Bad lengths: " + b.size() + " != " + a.nColumns(), true);
		}
		if (result == null) {
			result = new TVector();
		}
		result.setSize(a.nLines());
		
		for (int i = 0; i < a.nLines(); i ++) {
	        TBuffer mA_i = a.getSlicePointer(i);
	        double val = 0.;
	        for (int k = 0; k < a.nColumns(); k++) {
	        	val += mA_i.dPointer()[k] * b.get(k).doubleValue();
	        }
		    result.set(i, val);
		}
		return result;
	}
	
	public static TBuffer operatorDot(final TBuffer b, final TMatrix a, TBuffer result) {
		if (b.getLength() != a.nLines()) {
		    VBException.stopHere();
		}
		if (result == null) {
			result = new TBuffer(b.getType(), b.getUnit(), a.nColumns());
		}
		result.setLength(a.nColumns());
		
		for (int j = 0; j < a.nColumns(); j++) {
	        double[] aj = result.dPointer();
	        // result[j] is zeroed while b is still being read, so result must not be b.
	        aj[j] = 0.;
	        for (int i = 0; i < a.nLines(); i++) {
				aj[j] += a.dPointer(i)[j]*b.dPointer()[i];
	        }
		}
		return result;
	}
	
	/**
	 * @param mLeft
	 * @param mRight
	 * @param result
	 * @return result = mLeft.mRight
	 */
	public static TMatrix operatorDot(final TMatrix mLeft, final TMatrix mRight, TMatrix result) {
		// The columns of mLeft must match the lines of mRight: 2x3 times 3x4 passes, 2x3 times 2x3
		// stops. Both must share one element type.
		if (mRight.nLines() != mLeft.nColumns() ||
			mLeft.getType() != mRight.getType()) {
		    VBException.stopHere("Bad input matrices");
		}
		if (result == null) {
			result = new TMatrix(mLeft.nLines(), mRight.nColumns(), mLeft.getType());
		}
		switch (mLeft.getType()) {
		case DOUBLE:
			for (int i = 0; i < mLeft.nLines(); i ++) {
	        	double[] mLeft_i = mLeft.dPointer(i);
	        	double[] result_i = result.dPointer(i);
	            for (int j = 0; j < mRight.nColumns(); j++) {
	            	result_i[j] = 0.;
	                for (int k = 0; k < mLeft.nColumns(); k++) {
	                    result_i[j] += mLeft_i[k] * mRight.dPointer(k)[j];
	                }
	            }
			}
			break;
		case COMPLEX:
			for (int i = 0; i < mLeft.nLines(); i ++) {
	        	TComplex[] mLeft_i = mLeft.cPointer(i);
	        	TComplex[] result_i = result.cPointer(i);
	            for (int j = 0; j < mRight.nColumns(); j++) {
	            	// COMPLEX entries are reset in place, so result must already hold TComplex
	            	// objects.
	            	result_i[j].operatorAssign(0., 0.);
	                for (int k = 0; k < mLeft.nColumns(); k++) {
	                    result_i[j].operatorPlusAssign(mLeft_i[k].operatorMult(mRight.cPointer(k)[j]));
	                }
	            }
			}
			break;
		default:
			VBException.stopHere("Unimplemented for type " + mLeft.getType(), true);
		}
		return result;
	}

	/**
	 * @param source
	 * @param retValTBuffer
	 * @return retValTBuffer = e^(source_i)
	 */
	public static TBuffer exp(TBuffer source, TBuffer retValTBuffer) {
		retValTBuffer.setLength(source.getLength());
		for (int i = 0; i < source.getLength(); i ++) {
			retValTBuffer.dPointer()[i] = Math.exp(source.dPointer()[i]);
		}
		return retValTBuffer;
	}

	/**
	 * get summ of elements of vector/matrix
	 * @param source
	 * @return summ
	 */
	public static double sum(TBuffer source) {
		double s = 0.;
		for (int i = 0; i < source.getLength(); i ++) {
			s += source.dPointer()[i];
		}
		return s;
	}
	
    public static double symbolKroneker(int i, int j) {
        return (i == j) ? 1. : 0.;
    }

	public static double sumSquaresDiff(TMatrix x, TMatrix y) {
		double sSqrs = 0;
		int nLines = x.nLines();
		int nColumns = x.nColumns();

		for (int i = 0; i < nLines; i ++) {
			for (int j = 0; j < nColumns; j ++) {
				double diff = x.dPointer(i)[j] - y.dPointer(i)[j];
				sSqrs += diff*diff;
			}
		}
		return sSqrs;
	}

	/**
	 * @param z
	 * @param result - if <code>null</code> - created
	 * @return error function of complex argument z (result)
	 */
	public static TComplex erf(TComplex z, TComplex result) {
		if (result == null) {
			result = new TComplex();
		}
		if (z.abs2() < 10.) {
			double[] pf = {0.278393, 0.230389, 0.000972, 0.078108};
			TComplex ztmp = new TComplex(z);
			result.operatorAssign(0., 0.);
			for (int i = 0; i < pf.length; i ++) {
				result.operatorPlusAssign(ztmp.operatorMult(pf[i]));
				ztmp.operatorMultAssign(z);
			}
			result.operatorPlusAssign(1.);
			result.operatorMultAssign(result);
			result.operatorMultAssign(result);
			result.operatorInverseAssign();
		} else {
			double[] dT = {-0.5, 0.75, -1.875, 6.5625};
			TComplex ztmp = new TComplex(z);
			ztmp.operatorInverseAssign();
			result.operatorAssign(ztmp);
			for (int i = 0; i < dT.length; i ++) {
				ztmp.operatorMultAssign(ztmp);
				ztmp.operatorMultAssign(ztmp);
				result.operatorPlusAssign(ztmp.operatorMult(dT[i]));
			}
			ztmp.operatorAssign(z);
			ztmp.operatorMultAssign(ztmp);
			ztmp.operatorAssign(-ztmp.real, -ztmp.imag);
			result.operatorMultAssign(TComplex.exp(ztmp));
			result.operatorMultAssign(1./Math.sqrt(Math.PI));
			result.operatorAssign(1. - result.real, -result.imag);
		}
		VBException.stopHere("Unimplemented yet.", true);
		return result;
	}

	/**
	 * @param z
	 * @param result
	 * <code>
	 * error function of imaginary complex argument
	 * </code>
	 * @return error function of imaginary complex argument z
	 */
	public static TComplex erfi(TComplex z, TComplex result) {
		TComplex res = erf(z.operatorMult(0., 1.), result);
		res.operatorAssign(res.imag, -res.real);
		VBException.stopHere("Unimplemented yet.", true);
		return res;
	}

	public static double erfi(double x, Double precision) {
		double s = 0;
		double f = 1.;
		// The starting el only has to differ from the first partial sum, so the loop runs at least
		// once.
		double el = 1.057e16;
		double tmp = x;
		double n = 0;

		double epsilon = (precision == null) ? 1.e-7 : Math.abs(precision);	

		// The loop stops when two successive partial sums differ by at most epsilon, and the sign
		// of precision is ignored. The series is the sum of x^(2n+1)/(n!(2n+1)): x = 1 gives about
		// 1.4627 before scaling and 1.6504 after.
		while (Math.abs(s - el) > epsilon) {
			el = s;
			s += tmp/(f*(2*n + 1));
			n++;
			f *= n;
			tmp *= x*x;
		}
		s *= (2/Math.sqrt(Math.PI));
		return s;
	}
	
	public static TComplex erfi(TComplex z, Double precision) {
		TComplex s = new TComplex(0, 0);
		double f = 1.;
		double n = 0;

		double epsilon = (precision == null) ? 1.e-7 : Math.abs(precision);	

		TComplex tmp = new TComplex(z);
		TComplex el = new TComplex(1.957e15, 1.3e9);
		while (s.operatorMinus(el).abs() > epsilon) {
			el = new TComplex(s);
			s.operatorPlusAssign(tmp.operatorDivide(f*(2*n + 1)));
			n++;
			f *= n;
			tmp.operatorMultAssign(z.operatorMult(z));
		}
		s.operatorMultAssign(2/Math.sqrt(Math.PI));
		
		VBException.stopHere("Untested yet.", true);
		return s;
	}
	/**
	 * @param x
	 * @return = sin(x)/x 
	 */
	public static double sinc(double x) {
		double val = 1.;
		// sinc(0) is taken as the limit 1.
		if (x != 0) {
			val = Math.sin(x)/x;
			if (Double.isInfinite(val)) {
				val = 1.;
			}
		}
		return val;
	}

	/**
	 * @param buff - source data
	 * @param subSamplingFactor - unused
	 * @param length - result length
	 * @return retValTBuffer - linearly interpolated source
	 */
	public static TBuffer interpolateFFT(TBuffer buff, int subSamplingFactor, int length, TBuffer retValTBuffer) {
		if (retValTBuffer == null) {
			retValTBuffer = new TBuffer(buff.getType(), buff.getUnit(), length);
			retValTBuffer.setName("Intrpl(" + buff.getName() + ")");
		}
		retValTBuffer.setLength(length);
		Fourier2 fft = new Fourier2();
        TBuffer im = new TBuffer(buff); double[] v0 = im.dPointer();
        TBuffer sinus = new TBuffer(buff); double[] v1 = sinus.dPointer();
        fft.fft(buff.dPointer(), buff.getLength(), v0, v1, 1.);
        
		retValTBuffer.operatorAssign(0., new int[]{});
        int iOld = buff.getLength() - 1;
        int iNew = retValTBuffer.getLength() - 1;
        for (int k = 0; k <= iNew; k ++) {
        	// k/iNew = xx/iOld
        	double xx = (double)k*iOld/iNew;
        	int x = (int)xx;
        	// At the last point xx equals iOld. Stepping x back keeps x + 1 in range and uses a
        	// fraction of 1.
        	if (x >= iOld) {
        		x--;
        	}
        	double dd = buff.dPointer()[x + 1] - buff.dPointer()[x];
        	retValTBuffer.dPointer()[k] = buff.dPointer()[x] + dd*(xx - x);
        }
        return retValTBuffer;
	}
	
	
	/**
	 * Wraps phase to the nearest [-pi; pi] range
	 * @param phase - phase, <b>rad</b>
	 * @param cycle (int*) - output cycles(phase = unw_phase + cycle * 2pi)
	 * @return unwrapped phase
	 */
	public static double unwrapPhase(double phase, TUnit cycle) {
		double initialPhase = phase;
		// Math.round rounds halves up, so the result lies in [-pi, pi). For example, 4 rad gives
		// cycle 1 and 4 - 2pi ≈ -2.283.
		long nAmbiquity = Math.round(phase/pi2);
		phase -= nAmbiquity*pi2;
		if (cycle != null) {
			cycle.setValue(nAmbiquity);
		}
		return phase;
	}
	
	/**
	 * Unwraps phase in-place
	 * @param buff
	 * @param imag - if <tt>true</tt> - unwraps Imaginary part of complex data
	 */
	public static void unwrapPhaseAssign(TBuffer buff, boolean imag) {
		if (buff.getType() != TAnyType.DataType.DOUBLE && buff.getType() != TAnyType.DataType.COMPLEX) {
			VBException.stopHere("\n\tUnimplemented for type " + buff.getType(), true);
		}
		boolean blComplex = (buff.getType() == TAnyType.DataType.COMPLEX);
        // Each correction is added to the current and all later samples before the next difference
        // is taken, so differences compare against already corrected data. For example, {3.0,
        // -3.0} becomes {3.0, 3.283}. The cost is up to n squared additions.
        for (int iPrev = 0, iCurr = iPrev + 1, n = buff.getLength(); iCurr < n; iPrev ++, iCurr ++) {
        	double unwrap = 0;
        	double delta;
        	if (blComplex) {
            	if (imag) {
            		delta = buff.cPointer()[iCurr].imag - buff.cPointer()[iPrev].imag;
            	} else {
            		delta = buff.cPointer()[iCurr].real - buff.cPointer()[iPrev].real;
            	}
            } else {
            	delta = buff.dPointer()[iCurr] - buff.dPointer()[iPrev];
        	}
        	// A jump of exactly pi is left alone.
        	if (delta < -Math.PI) {
        		unwrap = pi2;
        	} else if (delta > Math.PI) {
        		unwrap = -pi2;
        	}
        	delta = unwrap; // Reuse
        	if (delta != 0.) {
            	if (blComplex) {
                	if (imag) {
                		for (int iC = iCurr; iC < n; iC ++) {
                			buff.cPointer()[iC].imag += delta;
                    	}
                	} else {
                		for (int iC = iCurr; iC < n; iC ++) {
                			buff.cPointer()[iC].real += delta;
                    	}
                	}
                } else {
                	for (int iC = iCurr; iC < n; iC ++) {
                		buff.dPointer()[iC] += delta;
                	}
            	}
        	}
        }
	}
	
	/**
	 * @param value
	 * @param min
	 * @param max 
	 * @param cycle (int*) - output cycles(value = result + cycle * (max-min))
	 * @return anyValue in the range [min; max]
	 */
	public static double wrapToLimits(double value, double min, double max, TUnit cycle) {
		double initialMin = min;
		long nMult = 0;
		double dT = (max - min);
		// An empty range returns the value unchanged, since nMult times 0 is 0. cycle still
		// reports Long.MAX_VALUE or Long.MIN_VALUE for the side the value lies on.
		if (dT == 0.) {
			if (value > min) {
				nMult = Long.MAX_VALUE;
			} else if (value < min) {
				nMult = Long.MIN_VALUE;
			}
		} else {
			// Reversed limits are swapped, so cycle counts along the ascending range.
			if (dT < 0.) {
				double x = min;
				min = max;
				max = x;
				dT = -dT;
			}
			// Both limits are inclusive. With [0, 10], 23 gives 3 (cycle 2), -3 gives 7 (cycle -1)
			// and 10 stays 10.
			if (value < min) {
				nMult = ((long)Math.ceil((value-min)/dT) - 1);
			} else if (value > max) {
				nMult = ((long)Math.ceil((value-max)/dT));
			}
		}
		value -= nMult*dT;
		
		if (cycle != null) {
			cycle.setValue(nMult);
		}
		return value;
	}

	/**
	 * @param - source:
	 * <code>
	 * y = coeffs[n]*x^n + coeffs[n-1]*x^(n-1) + ... coeffs[1]*x + coeffs[0]
	 * </code>
	 * @param retValTBuffer - double
	 */
	public static TBuffer polynomialRegression(
			final TBuffer source, 
			final int degree, 
			TBuffer retValTBuffer) {
		// Coefficients belong to the centered index t = i - (length - 1)/2. Values are shifted by
		// the midpoint of their min and max before fitting, and only coefficient 0 gets that shift
		// back. Worked example: {1, 3, 5} with degree 1 gives p = -1, 0, 1 and shift 3, so the
		// system is [[3, 0], [0, 2]]·c = [0, 4]. That gives c = {0, 2}, then c[0] = 3, i.e. y = 3
		// + 2*(i - 1).
		if (degree < 0) {
			VBException.stopHere("\n\tUnimplemented for order " + degree + " < 0", true);
		}
		// retValTBuffer is of degree+1
		int nSamples = degree + 1;
		if (retValTBuffer == null) {
			retValTBuffer = new TBuffer(source.getType(), source.getUnit(), nSamples);
			retValTBuffer.setName(degree + "-order polynomial regression coefficients (" + source.getName() + ")");
		} else {
			retValTBuffer.setLength(nSamples);
		}
		retValTBuffer.operatorAssign(0.d, new int[]{});
		// An empty source leaves every coefficient at zero.
		if (source.getLength() < 1) { 
			return retValTBuffer; 
		}
		double[] d = TBuffer.minmax(source, (double[]) null);
		final double valueSystemShift = 0.5*(d[0] + d[1]);
		
		switch (source.getType()) {
		case DOUBLE:
			switch (degree) {
				case 0:
					switch (source.getLength()) {
					case 0:
						break;
					default:
						retValTBuffer.dPointer()[0] = TBuffer.sum(source).getValueDouble()/(double)source.getLength();
						break;
					}
					break;
				default:
					// The system size is capped by the sample count, so degree 5 fitted to 3
					// points solves for 3 coefficients and the rest stay zero.
					TMatrix sym = new TMatrix(Math.min(nSamples, source.getLength()), Math.min(nSamples, source.getLength()), TAnyType.DataType.DOUBLE);
					// summ[k] collects the sum of p^k for k up to 2*(size - 1), which fills the
					// Hankel matrix sym[i][j] = summ[i + j].
					TBuffer summ = new TBuffer(TAnyType.DataType.DOUBLE, TUnit.Unit.NONE, 2*(sym.nLines() - 1) + 1);
					summ.operatorAssign(0., new int[]{});
					for (int i = 0; i < sym.nLines(); i ++) {
						sym.getSlicePointer(i).operatorAssign(0., new int[]{});
					}
					double midl = 0.5*(source.getLength() - 1);
					for (int i = 0, n = source.getLength(); i < n; i++) {
						summ.dPointer()[0] += 1.;
						double p = i - midl;
						for (int j = 1, nj = summ.getLength(); j < nj; j++) {
							summ.dPointer()[j] += p;
							p *= (i - midl);
						}
					}
					// The centered indices are symmetric about zero, so odd power sums are zero in
					// exact arithmetic; clearing them removes rounding residue.
					for (int j = 1, nj = summ.getLength(); j < nj; j+= 2) {
						summ.dPointer()[j] = 0.;
					}
					for (int i = 0, ni = sym.nLines(); i < ni; i ++) {
						for (int j = 0, nj = sym.nColumns(); j < nj; j ++) {
							sym.dPointer(i)[j] = summ.dPointer()[i + j];
						}
					}
					summ.setLength(sym.nColumns());
					summ.operatorAssign(0., new int[]{});
					for (int i = 0, n = source.getLength(); i < n; i++) {
						double p = i - midl;
						double s = 1;
						for (int j = 0, nj = sym.nColumns(); j < nj; j ++) {
							// The right-hand side uses shifted values; the shift is added back to
							// coefficient 0 after solving.
							summ.dPointer()[j] += (source.dPointer()[i] - valueSystemShift)*s;
							s *= p;
						}
					}
					TMatrix invM = null;
					try {
						invM = sym.operatorInverse();
					} catch (VBException ex) {
						ex.printStackTrace();
						// A singular system falls back to the plain mean, with the higher
						// coefficients left at zero.
						retValTBuffer.dPointer()[0] = TBuffer.sum(source).getValueDouble()/(double)source.getLength();
						break;
					}
					TBuffer resB = TMatrix.operatorDot(invM, summ, null);
					resB.dPointer()[0] += valueSystemShift;
					System.arraycopy(resB.dPointer(), 0, retValTBuffer.dPointer(), 0, sym.nColumns());
					break;
			}
			break;
		default:
			VBException.stopHere("\n\tUnimplemented for type " + source.getType(), true);
		}
		return retValTBuffer;
	}
	
	
	/**
	 * Correlation function estimate of source and scale.
	 * @param source
	 * @param scale
	 * @param result - of length 2*source.getLength() - 1, accumulated with weight degree_maxDelay
	 * @param blBiased - if <tt>false</tt> - each lag is normalized by its overlap length
	 * @param degree_maxDelay
	 * @return degree_maxDelay + 1
	 */
	public static long correlationFunction(final TBuffer source, final TBuffer scale, final TBuffer result, boolean blBiased, long degree_maxDelay) {
		
		if (source == null || scale == null || result == null) {
			VBException.stopHere("\n\tBad data:\nsrc1=" + source + "\nsrc2=" + scale + "\ncorrF=" + result, true);
		}
		if (source.getType() != scale.getType() || source.getType() != result.getType()) {
			VBException.stopHere("\n\tBad data types:\nsrc1=" + source + "\nsrc2=" + scale + "\ncorrF=" + result, true);
		}
		if (source.getLength() != scale.getLength()) {
			VBException.stopHere("\n\tBad source lengths:\nsrc1=" + source + "\nsrc2=" + scale, true);
		}
		
		int length = source.getLength();
		int newLength = length*2 - 1;
		if (result.getLength() != newLength) {
			VBException.stopHere("\n\tBad result length:\nsrc1=" + source + "\nsrc2=" + scale + "\ncorrF=" + result + " (len != " + newLength + ")", true);
		}
		
		// Old contents keep the weight degree_maxDelay/(degree_maxDelay + 1). With blBiased false
		// the new estimate gets the remaining 1/(degree_maxDelay + 1). Pass the returned count
		// back in on the next call.
		long lMaxDelay = degree_maxDelay + 1;
		double dFactor = 1.;

		result.operatorMultAssign(degree_maxDelay);
		
		int back = source.getLength() - 1;
		TComplex dnaA = new TComplex();
		double dnaR = 0;
		int startFrom;
		int shiftOfScale = 0;
		int shiftOfSource = 0;
		// Lag startFrom runs from -(length - 1) to length - 1 and lands at result[length - 1 +
		// startFrom]. A negative lag pairs source[i] with scale[i + |lag|], a positive one pairs
		// source[i + lag] with scale[i]. The overlap is length - |lag|, so length 4 at lag -3 uses
		// a single product.
		for (startFrom = -back; startFrom <= back; startFrom ++) {
			int jPos = length - Math.abs(startFrom);
			dnaA.operatorAssign(0., 0.);
			dnaR = 0;
			// Sliding over...
			if (startFrom <= 0) {
				shiftOfSource = 0;
				shiftOfScale = length - jPos;
			} else {
				shiftOfScale = 0;
				shiftOfSource = length - jPos;
			}
			for (int i = 0; i < jPos; ++ i) {
				switch (source.getType()) {
				case DOUBLE:
					dnaR += source.dPointer()[i + shiftOfSource] * scale.dPointer()[i + shiftOfScale];
					break;
				case COMPLEX:
					// Complex products use the conjugate of scale.
					dnaA.operatorPlusAssign(source.cPointer()[i + shiftOfSource].operatorMult(scale.cPointer()[i + shiftOfScale].operatorConjugate()));
					break;
				default:
					VBException.stopHere("\n\tUnimplemented for type " + source.getType(), true);
				}
			}
			if (!blBiased) {
				// Each lag is divided by its own overlap count, so outer lags built from few
				// products get the same scale as lag 0.
				dFactor = 1./(double)jPos;
			}
			switch (source.getType()) {
			case DOUBLE:
				result.dPointer()[back + startFrom] += dnaR*dFactor;
				break;
			case COMPLEX:
				dnaA.operatorMultAssign(dFactor);
				result.cPointer()[back + startFrom].operatorPlusAssign(dnaA);
				break;
			default:
				VBException.stopHere(source.getType());
			}
		}
		result.operatorMultAssign(1./(double)lMaxDelay);
		return lMaxDelay;
	}
	
	/**
	 * Normalized (cyclic) correlation function of source and scale.
	 * @param source
	 * @param scale
	 * @param retVal - TBuffer for result or <code>null</code> to create the new one
	 * @param blUnbiasedNotBiased - unused
	 * @param degree_maxDelay - unused
	 * @param newLength - result length
	 * @param units - TAxis to generate lag axis for, or unit with "interval" in its name
	 * @return retVal
	 */
	public static TUnit correlationFunctionEx(
		TBuffer source, 
		TBuffer scale, 
		TUnit retVal,
		boolean blUnbiasedNotBiased,
		long degree_maxDelay,
		int newLength,
		TUnit... units) {
        TAxis axisKey = null;
        TUnit tUnit = null;
        for (int i = 0; i < units.length; i ++) {
        	if (units[i] instanceof TAxis) {
        		tUnit = new TUnit(units[i]);
        		tUnit.setValue(units[i].getValueDouble());
        		axisKey = (TAxis)units[i];
        		// The axis takes the step of the first TAxis found. Its grid then starts -nAddr
        		// steps out, so it lines up with the lags.
        		axisKey.setValue(tUnit);
        		break;
        	}
        }
        if (tUnit == null) {
        	for (int i = 0; i < units.length; i ++) {
        		if (units[i] != null && units[i].getName().toLowerCase().contains("interval")) {
        			tUnit = new TUnit(units[i]);
        			break;
        		}
        	}
        	if (tUnit == null) {
        		tUnit = new TUnit("Sampling interval", 1., TUnit.Unit.SEC);
        	}
        }
       	// Either input being null counts as autocorrelation. The flag only chooses the name of a
       	// new result.
       	boolean blAutoCorrelation = (source == null || scale == null || source.equals(scale));
       	TBuffer result = null;
       	TBuffer[] source_spectral = new TBuffer[]{
       		source != null ? source : scale,
       		scale != null ? scale : source};
       	if (retVal == null) {
       		if (blAutoCorrelation) {
       			retVal = new TBuffer("ACF(" + source_spectral[0].getName() + ")",
	       					 TAnyType.DataType.DOUBLE, 
	       					 TUnit.Unit.NONE, 
	       					 newLength);
    		} else {
    			retVal = new TBuffer("CF(" + source_spectral[0].getName() + ", " + source_spectral[1].getName() + ")",
    					 TAnyType.DataType.DOUBLE, 
    					 TUnit.Unit.NONE, 
    					 newLength);
       		}
    		result = (TBuffer)retVal;
       	} else if (retVal instanceof TBuffer) {
       		result = (TBuffer)retVal;
       		// A supplied buffer only grows to newLength; a longer one keeps its length, and every
       		// element is recomputed.
       		result.setLength(Math.max(newLength, result.getLength()));
       	} else {
       		VBException.stopHere("\n\tUnimplemented instance of retVal:\n" + retVal.toString(), true);
       	}
       	// Statistics: [0] - average, [1] - spread
		TBuffer metrics[] = new TBuffer[source_spectral.length];
		for (int i = 0; i < metrics.length; i ++) {
			metrics[i] = TBuffer.statisticsCentered(source_spectral[i], 2, metrics[i]);
		}
       	double[] avg = new double[source_spectral.length];
       	double[] mDis = new double[source_spectral.length];
       	for (int i = 0; i < avg.length; i ++) {
       		avg[i] = metrics[i].dPointer()[0];
       		mDis[i] = metrics[i].dPointer()[1];
       	}
		// Result index i holds lag i - nAddr with nAddr = length/2, so a length of 5 gives lags
		// -2..2. The modulo below stays non-negative only while nAddr does not exceed the scale
		// length.
		int nAddr = (result.getLength() >> 1);
		int ki = source_spectral[1].getLength();
		int kr = source_spectral[0].getLength();
		if (axisKey != null) {
			TUnit lAddrBeg = new TUnit(tUnit);
			lAddrBeg.setValue(-nAddr * axisKey.getValueDouble());
			axisKey.generate(lAddrBeg, result.getLength());
		}
		for (int i = 0; i < result.getLength(); i ++) {
			result.dPointer()[i] = 0.;
			int nCurL = i - nAddr;
			for (int k = 0; k < kr; k++) {
				// The scale index wraps cyclically: ki 4, k 3 and lag 2 read index 1.
				int curLength = (k + nCurL + ki) % ki;
				result.dPointer()[i] += (source_spectral[0].dPointer()[k] - avg[0])*(source_spectral[1].dPointer()[curLength] - avg[1]);
			}
		}
		result.operatorMultAssign(1./(kr*mDis[0]*mDis[1]));
		return retVal;
	}

	/**
	 * Polynomial interpolation.<br/>
	  <li>DOUBLE and COMPLEX data are converted to polynomial regression coefficients
	  by {@link #polynomialRegression} and the result is restored by {@link #polynomialFunction(TBuffer, double)}.<br/>
	  <li>INT data are converted to DOUBLE, processed the same way and rounded back to INT.<br/>
	 * @param source - source data
	 * @param degree - degree of the approximating polynomial
	 * @param resamplingRate - result length
	 * @param retValTBuffer - result
	 * @return retValTBuffer
	 */
	public static TBuffer interpolatePolynom(
			TBuffer source, 
			int degree, 
			int resamplingRate,
			TBuffer retValTBuffer
			) {
		return interpolatePolynom(source, degree, resamplingRate, retValTBuffer, null);
	}
	
	public static TBuffer interpolatePolynom(
			TBuffer source, 
			int degree, 
			int resamplingRate,
			TBuffer retValTBuffer,
			TBuffer regressionCoeffsHandle
			) {
		if (retValTBuffer == null) {
			retValTBuffer = new TBuffer(source.getType(), source.getUnit(), resamplingRate);
			retValTBuffer.setName(degree + "-order interpolated (" + source.getName() + ")");
		} else {
			retValTBuffer.setLength(resamplingRate);
		}
		// centred as polynomialRegression centres the source
		double centerModelTime = 0.5*(source.getLength() - 1),
				scaleToAnyRate = resamplingRate > 1 ? (source.getLength() - 1.)/(resamplingRate-1) : 0;
		switch (source.getType()) {
		case DOUBLE:
			TBuffer targr = polynomialRegression(source, degree, regressionCoeffsHandle);
			for (int i = 0, j = retValTBuffer.getLength(); i < j; i ++) {
				retValTBuffer.dPointer()[i] = polynomialFunction(
						targr, 
						i*scaleToAnyRate - centerModelTime);
			}
			return retValTBuffer;
		case COMPLEX:
			TBuffer tbIm = new TBuffer(TAnyType.DataType.DOUBLE, source.getUnit(), source.getLength());
			for (int i = 0; i < tbIm.getLength(); i ++) {
				tbIm.dPointer()[i] = source.cPointer()[i].real;
			}
			targr = polynomialRegression(tbIm, degree, regressionCoeffsHandle);
			for (int i = 0, j = retValTBuffer.getLength(); i < j; i ++) {
				retValTBuffer.cPointer()[i].real = polynomialFunction(
						targr, 
						i*scaleToAnyRate - centerModelTime);
			}
			for (int i = 0; i < tbIm.getLength(); i ++) {
				tbIm.dPointer()[i] = source.cPointer()[i].imag;
			}
			// The imaginary fit writes into targr and overwrites the real coefficients, so the
			// real part must be evaluated first. regressionCoeffsHandle ends up holding the
			// imaginary coefficients.
			TBuffer mXi = polynomialRegression(tbIm, degree, targr);
			for (int i = 0, j = retValTBuffer.getLength(); i < j; i ++) {
				retValTBuffer.cPointer()[i].imag = polynomialFunction(
						mXi, 
						i*scaleToAnyRate - centerModelTime);
			}
			return retValTBuffer;
		case INT:
			tbIm = new TBuffer(source);
			tbIm.setTypeKeepData(TAnyType.DataType.DOUBLE);
			targr = polynomialRegression(tbIm, degree, regressionCoeffsHandle);
			for (int i = 0, j = retValTBuffer.getLength(); i < j; i ++) {
				// INT results are rounded half up by Math.round.
				retValTBuffer.iPointer()[i] = (int)Math.round(polynomialFunction(targr, i*scaleToAnyRate - centerModelTime));
			}
			return retValTBuffer;
		default:
			VBException.stopHere("\n\tUnimplemented for type " + source.getType(), true);
		}
		return retValTBuffer;
	}
	/**
	 * Derivative of y = c0 + c1 x + ... + c_n x^n
	 * @return polynomial of degree (n-1)
	 */
	public static TBuffer polyDeriv(TBuffer source, TBuffer retValTBuffer) {
		if (retValTBuffer == null) {
			retValTBuffer = new TBuffer(source.getType(), source.getUnit(), source.getLength() - 1);
			retValTBuffer.setName("polyDeriv(" + source.getName() + ")");
		}
		retValTBuffer.setLength(source.getLength() - 1);
		for (int i = 0, n = retValTBuffer.getLength(); i < n; i ++) {
			// Each coefficient i+1 is multiplied by its power, so {1, 2, 3} gives {2, 6}.
			retValTBuffer.dPointer()[i] = source.dPointer()[i + 1]*(i + 1);
		}
		return retValTBuffer;
	}
	/**
	 * Polynomial regression inverse: <code>mod = (data[degree]*t + data[degree-1])*t + data[degree-2]...</code><br/>
	 * @param data - data from {@link #polynomialRegression}
	 * @param pointsCount - number of points, if <= 0 - resultData.getLength()
	 * @param resultData - model at centered addresses
	 */
	public static void polynomialFunction(TBuffer data, int pointsCount, TBuffer resultData) {
		if (pointsCount <= 0) {
			pointsCount = resultData.getLength();
		}
		resultData.setType(TAnyType.DataType.DOUBLE);
		resultData.setLength(pointsCount);
		// Addresses are centered as in polynomialRegression: 4 points are evaluated at -1.5, -0.5,
		// 0.5 and 1.5.
		double centerModelTime = 0.5*(pointsCount - 1);
		for (int i = 0; i < pointsCount; i ++) {
			resultData.dPointer()[i] = polynomialFunction(data, i - centerModelTime);
		}
	}
	/**
	 * @param data - polynomial coefficients
	 * @param pointsCount - number of elements in resultData
	 * @param floatParamAddressOffset - offset in points needed to bring resultData to centered
	 */
	public static TBuffer polynomialFunction(TBuffer data, int pointsCount, double floatParamAddressOffset, TBuffer resultData) {
		if (resultData == null) {
			resultData = new TBuffer("", TAnyType.DataType.DOUBLE, TUnit.Unit.NONE, pointsCount);
		}
		resultData.setType(TAnyType.DataType.DOUBLE);
		resultData.setLength(pointsCount);
		for (int i = 0; i < pointsCount; i ++) {
			// The address is i - floatParamAddressOffset; passing (length - 1)/2 matches the
			// regression centering.
			resultData.dPointer()[i] = polynomialFunction(data, i - floatParamAddressOffset);
		}
		return resultData;
	}
	

	/**
	 * @param data - polynomial coefficients
	 * @param arg
	 * @return polynomial value at arg
	 */
	public static double polynomialFunction(TBuffer data, double arg) {
		// Powers are accumulated in ascending order, and data must hold at least one coefficient.
		double p = data.dPointer()[0], v = 1.;
		for (int i = 1, n = data.getLength(); i < n; i++) {
			v *= arg;
			p += data.dPointer()[i]*v;
		}
		return p;
	}

    /**
     * Multiplies buff by <code>cos^2(pi*n/(2N))</code>, where N is the length of buff.
     * @param buff - buff multiplier
     * @return buff modified
     */
	public static TBuffer HannFunctionMultiply(TBuffer buff) {
		if (buff == null || buff.getLength() <= 1) {
			return buff;
		}
        // The factor falls from 1 at k = 0 toward 0 without reaching it. For N = 4 the factors are
        // 1, 0.854, 0.5, 0.146.
        double d0 = Math.PI/(2d*buff.getLength());
        double dArg, value = 1.;
        switch (buff.getType()) {
        case DOUBLE:
            for (int k = 0, n = buff.getLength(); k < n; ++k) {
                dArg = d0*k;
                value = Math.cos(dArg); value *= value;
                buff.dPointer()[k] *= value;
            };
            break;
        default:
			VBException.stopHere("\n\tUnimplemented for type " + buff.getType(), true);
        }
        return buff;
    }

	/**
	 * @param buff
	 * @return buff filled with Hann window <code>0.5*(1 - cos(2*pi*n/N))</code>
	 */
	public static TBuffer HannFunction(TBuffer buff) {
		if (buff == null || buff.getLength() <= 1) {
			return buff;
		}
        // Dividing by N rather than N - 1 gives the periodic form: N = 4 yields 0, 0.5, 1, 0.5,
        // with no closing zero.
        double d0 = 2.*Math.PI/(buff.getLength() - 0);
        switch (buff.getType()) {
        case DOUBLE:
            for (int k = 0, n = buff.getLength(); k < n; ++k) {
                buff.dPointer()[k] = 0.5*(1. - Math.cos(d0*k));
            }
            break;
        default:
			VBException.stopHere("\n\tUnimplemented for type " + buff.getType(), true);
        }
        return buff;
    }

	/**
	 * <b>function</b>(k) = dAmpl*sin(2*pi*dFreq*k/N - dPhase)
	 * @param dAmpl
	 * @param dFreq - number of periods over the buffer
	 * @param dPhase
	 * @param retValTBuffer
	 * @return retValTBuffer
	 */
	public static TBuffer SineFunction(final double dAmpl, final double dFreq, final double dPhase, TBuffer retValTBuffer) {
		// Null buffers and buffers of length 0 or 1 are returned untouched.
		if (retValTBuffer == null || retValTBuffer.getLength() <= 1) {
			return retValTBuffer;
		}
        // Worked example: length 8 with dFreq 2 gives a phase step of pi/2, i.e. two full periods
        // over the buffer.
        double d0 = 2.*Math.PI/(retValTBuffer.getLength())*dFreq;
        switch (retValTBuffer.getType()) {
        case DOUBLE:
            for (int k = 0, n = retValTBuffer.getLength(); k < n; ++k) {
                retValTBuffer.dPointer()[k] = dAmpl*Math.sin(d0*k - dPhase);
            }
            break;
        default:
			VBException.stopHere("\n\tUnimplemented for type " + retValTBuffer.getType(), true);
        }
        return retValTBuffer;
    }
	
	
	/**
	 * Method finds cyclic convolution of f and g
	 * @param f
	 * @param g
	 * @param result
	 * @return result
	 */
	public static TBuffer operatorConvolution(final TBuffer f, final TBuffer g, TBuffer result) {
		if (f == null || g == null || f.getLength() != g.getLength()) {
			VBException.stopHere("\n\tInvalid input function(s):\nf = " + f + "\ng = " + g, true);
		}
		int nLength = f.getLength();
		if (result == null) {
			result = new TBuffer(
					(g.getType() != TAnyType.DataType.COMPLEX && f.getType() != TAnyType.DataType.COMPLEX) ? TAnyType.DataType.DOUBLE : TAnyType.DataType.COMPLEX,
					TUnit.Unit.NONE,
					nLength);
			result.setName("Convolution{" + f.getName() + " * " + g.getName() + "}");
		}
		result.setLength(nLength);
		switch (f.getType()) {
		case DOUBLE:
			switch (g.getType()) {
			case DOUBLE:
				for (int x = 0; x < nLength; x++) {
					result.dPointer()[x] = 0;
					int nCurl = x;
					for (int nPos_1 = 0; nPos_1 < nLength; ++nPos_1) {
				        // result[x] = (1/N) * sum over n of f[n]*g[(x - n) mod N]. Adding nLength
				        // keeps the index non-negative: N 4, x 0, n 1 reads g[3]. result must not
				        // be f or g, since result[x] is zeroed first.
				        int l = ((x - nPos_1) + nLength) % nLength;
						result.dPointer()[x] += f.dPointer()[nPos_1] * g.dPointer()[l];
					}
				}
				break;
			default:
				VBException.stopHere("\n\tUnimplemented for types: f[" + f.getType() + "] and g[" + g.getType() + "]", true);
			}
			break;
		default:
			VBException.stopHere("\n\tUnimplemented for types: f[" + f.getType() + "] and g[" + g.getType() + "]", true);
		}
		result.operatorMultAssign(1./nLength);
		return result;
	}
	
	/**
	 * Method finds a table arrangement {nRows, nColumns} close to a square
	 * that holds 'squareableSide' cells.
	 * 
	 * @param squareableSide - number of cells
	 * @param nPreferredColumns - 
	 * 		<br> <code>true</code> - columns = floor(sqrt(squareableSide))
	 * 		<br> <code>false</code> - columns = ceil(sqrt(squareableSide))
	 * @return {nRows, nColumns}, or {0, 0} if squareableSide <= 0
	 */
	public static int[] nRowsXnColumns(int squareableSide, boolean nPreferredColumns) {
	
		int retVal[] = new int[2];
		if (squareableSide > 0) {
			// Worked example: 10 cells give 3 columns and 4 rows with floor, or 4 columns and 3
			// rows with ceil. Rows are rounded up so every cell fits.
			retVal[1] = (int)(nPreferredColumns ? Math.floor(Math.sqrt(squareableSide)) : Math.ceil(Math.sqrt(squareableSide)));
			retVal[1] = Math.max(retVal[1], 1);
			retVal[0] = (squareableSide/retVal[1])	/* quotient */ + 
				((squareableSide%retVal[1] == 0)? 0 : 1);
			retVal[0] = Math.max(retVal[0], 1);
		} else {
			retVal[1] = retVal[0] = 0;
		}
		return retVal;
	}
	
	
	
	/**
	 * @param nRows
	 * @param nColumns
	 * @param index
	 * @param isColumnDominant
	 * @return <code>
       <li> <code>-1</code> If wrong params
       <li> <code>iRow(0, 0, 25) = -1</code>
     * </code>
	 */
	public static int iRow(int nRows, int nColumns, int index, boolean isColumnDominant) {
		if (nRows <= 0 || nColumns <= 0 || index >= nRows*nColumns) {
			return -1;
		}	
		// Column-dominant order counts down the columns first. With 3 rows and 4 columns, index 7
		// is row 1, column 2, while row-dominant order gives row 1, column 3.
		return isColumnDominant ? (index%nRows) : (index/nColumns);
	}

	/**
	 * @param nRows
	 * @param nColumns
	 * @param index
	 * @param isColumnDominant
	 * @return <code>-1</code> If wrong params
	 */
	public static int iColumn(int nRows, int nColumns, int index, boolean isColumnDominant) {
		if (nRows <= 0 || nColumns <= 0 || index >= nRows*nColumns) {
			return -1;
		}	
		return isColumnDominant ? (index/nRows) : (index%nColumns);
	}
	
	/**
	 * @param nRows
	 * @param nColumns
	 * @param index
	 * @param isColumnDominant
	 * @return <code>null</code> If wrong params
	 */
	public static int[] indices(int nRows, int nColumns, int index, boolean isColumnDominant) {
		int[] indices = null;
		if (nRows <= 0 || nColumns <= 0 || index >= nRows*nColumns) {
			return indices;
		}	
		indices = new int[2];
		indices[0] = iRow(nRows, nColumns, index, isColumnDominant);
		indices[1] = iColumn(nRows, nColumns, index, isColumnDominant);
		return indices;
	}
	
	public static double smartDB(double val) {
		double smartDB_retValue = 0.;
		// Values up to 1, including 0, negatives and NaN, map to 0 dB, so log10 only sees values
		// above 1. For example, 100 gives 20.
		if (val > 1.) {
			smartDB_retValue = 10.*Math.log10(val);
		}
		return smartDB_retValue;
	}

	public static TBuffer smartDB(final TBuffer buff) {
		// The buffer is converted in place and the same object is returned.
		TBuffer smartDB_retValue = buff;
		for (int i = 0, n = buff.getLength(); i < n; i ++) {
			smartDB_retValue.dPointer()[i] = smartDB(smartDB_retValue.dPointer()[i]);
		}
		return smartDB_retValue;
	}

	public static double[] smartDB(double[] buff) {
		// The array is converted in place and the same array is returned.
		double[] smartDB_retValue = buff;
		for (int i = 0; i < smartDB_retValue.length; i ++) {
			smartDB_retValue[i] = smartDB(smartDB_retValue[i]);
		}
		return smartDB_retValue;
	}
	/**
	 * @param input - dimension to shrink accordingly to preserve aspect ratio  
	 * @param reference - dimensional reference for preserving aspect ratio
	 * @param output - dimension
	 * @return output
	 */
	public static Dimension keepAspectRatio(final Dimension input, final Dimension reference, Dimension output) {
		if (output == null) {
			output = new Dimension();
		}
		// The smaller ratio makes the result fit inside reference: 400x200 into 300x300 gives
		// 0.75, i.e. 300x150. The factor can exceed 1, so a small input is enlarged; sizes are
		// truncated.
		double scaleAccordingToCurrentFrame = Math.min(
			(double)reference.width/(double)input.width, (double)reference.height/(double)input.height);
		output.width = (int)((double)input.width*scaleAccordingToCurrentFrame);
		output.height = (int)((double)input.height*scaleAccordingToCurrentFrame);
		return output;
	}
	
	public static String angleDegMinSec(double radians) {
		String strDegMinSec = radians < 0 ? "-" : "";
		// Rounding to whole arcseconds before splitting lets a carry reach minutes and degrees, so
		// 60" never appears. For example, 0.5 rad gives 28° 38' 52". The sign is written once in
		// front, and -0.0 gets none.
		int rs = (int)Math.round(Math.abs(radians*RAD)*3600);
		strDegMinSec += String.format("%d°", (rs)/3600);
		rs %= 3600;
		strDegMinSec += String.format(" %d'", rs/60);
		rs %= 60;
		strDegMinSec += String.format(" %d\"", rs);
		return strDegMinSec;
	}
	
	
	/**
	 * Wrapper to fix Math.atan2 issues when it returns NaN<br/>
	 * @param y
	 * @param x
	 * @return atan2(y, x)
	 */
	public static double atan2(double y, double x) {
		double atan2 = Math.atan2(y, x);
		// Math.atan2 returns NaN only when an argument is NaN, and that case maps to 0.
		return Double.isNaN(atan2) ? 0 : atan2;
	}
	
	/**
	 * @param buff
	 * @return array of Object[2][2], where 1st index list [0 = min, 1 = max] and 2nd index list [0 = value, 1 = count]<br/>
	 * or <code>null</code>, if buff is null or empty
	 */
	public static Object[][] minmaxCount(TBuffer buff) {
		Object minmax[][] = null;
		if (buff == null || buff.getLength() < 1) {
			return minmax;
		}
		minmax = new Object[2][2];
		for (int i = 0; i < minmax.length; i ++) {
			minmax[i][1] = new Integer(1);
		}
		
		switch (buff.getType()) {
		case INT:
			int iMin = -1;
			for (int i = 0; i < minmax.length; i ++) {
				iMin = buff.iPointer()[0];
				minmax[i][0] = new Integer(iMin);
			}
			for (int i = 1, n = buff.getLength(); i < n; i ++) {
				iMin = ((Integer)minmax[0][0]).intValue();
				if (buff.iPointer()[i] < iMin) {
					minmax[0][0] = buff.iPointer()[i];
					minmax[0][1] = 1;
				} else if (buff.iPointer()[i] == iMin) {
					minmax[0][1] = ((Integer)minmax[0][1]).intValue() + 1;
				}
				iMin = ((Integer)minmax[1][0]).intValue();
				if (buff.iPointer()[i] > iMin) {
					minmax[1][0] = buff.iPointer()[i];
					minmax[1][1] = 1;
				} else if (buff.iPointer()[i] == iMin) {
					minmax[1][1] = ((Integer)minmax[1][1]).intValue() + 1;
				}
			}
			break;
		default:
			VBException.stopHere("\n\t" + DorsaVan_2.class.getSimpleName() + ".minmaxCount(TBuffer buff) : \nUnimplemented for type " + buff.getType(), true);
		}
		return minmax;
	}

	
	public static boolean isNumeric(double value) {
		// Infinities count as numeric here.
		return !Double.isNaN(value);
	}

	public static boolean isNumericAndNonNaN(double value) {
		return !Double.isNaN(value) && !Double.isInfinite(value);
	}

	/**
	 * @param buff
	 * @param min_max
	 * @return double[2] where [0] - smart min, [1] - smart max
	 */
	public static double[] minmaxSmart(final double initialValue, TBuffer buff, double[] min_max) {
		if (min_max == null || min_max.length < 2) {
			min_max = new double[2];
		}
		for (int i = 0; i < min_max.length; i ++) {
			// min starts at initialValue and max at -initialValue. These stay when no numeric
			// element exists, so Double.POSITIVE_INFINITY yields {+Inf, -Inf} for an all-NaN
			// buffer.
			min_max[i] = (i%2 == 0 ? 1 : -1)*initialValue;
		}
		if (buff != null) {
			int firstInterestingIndex = -1;
			int n = buff.getLength();
			if (n > 0) {
				switch (buff.getType()) {
				case COMPLEX:
					for (int i = 0; i < n; i ++) {
						// Find first non-NaN value in complex 'buff'
						{
							// Real and imaginary parts are pooled into one range. Infinities take
							// part; only NaN is skipped.
							double val = buff.cPointer()[i].real;
							if (isNumeric(val)) {
								firstInterestingIndex = i;
								min_max[1] = val;
								min_max[0] = val;
							}
							val = buff.cPointer()[i].imag;
							if (isNumeric(val)) {
								if (firstInterestingIndex >= 0) {
									min_max[0] = Math.min(min_max[0], val);
									min_max[1] = Math.max(min_max[1], val);
								} else {
									firstInterestingIndex = i;
									min_max[1] = val;
									min_max[0] = val;
								}
							}
						}
						if (firstInterestingIndex >= 0) {
							break;
						}
					}
					if (firstInterestingIndex >= 0) {
						for (int i = firstInterestingIndex + 1; i < n; i ++) {
							double val = buff.cPointer()[i].real;
							if (isNumeric(val)) {
								min_max[0] = Math.min(min_max[0], val);
								min_max[1] = Math.max(min_max[1], val);
							}
							val = buff.cPointer()[i].imag;
							if (isNumeric(val)) {
								min_max[0] = Math.min(min_max[0], val);
								min_max[1] = Math.max(min_max[1], val);
							}
						}
					}
					break;
				// Only COMPLEX buffers are scanned.
				default:VBException.stopHere(buff.getType());
				}
			}
		}
		return min_max;
	}
	
	
	/**
	 * @param base
	 * @param power
	 * @return root of degree 'power' of base
	 */
	public static double rootN(double base, int power) {
        double d = base;
        boolean bool0 = false, bool1 = false;
		// NaN is returned as given. A zero base gives 0 for power 0 or above and +Infinity for a
		// negative power; a negative power with a nonzero base stops.
		if (isNumeric(base)) {
			d = Math.abs(base);
	        bool0 = (base < 0);
	        bool1 = (base != 0);
	        if (bool1) {
	            // Power 0 returns 1 for any nonzero base.
	            if (power == 0) {
	                d = 1;
	            } else if (power > 0) {
                    if (bool0) {
                        if (power%2 == 0) {
                            d = Double.NaN;
                        } else {
                            // Odd roots of negative numbers keep their sign, so rootN(-8, 3) = -2.
                            // Even roots of negatives give NaN.
                            d = -Math.pow(-base, 1/((double) power));
                        }
                    } else {
                        d = Math.pow(base, 1/((double) power));
                    }
	            } else {
	                VBException.stopHere();
	            }
	        } else if (power < 0) {
                d = Double.POSITIVE_INFINITY;
            }
		}
		return d;
	}
	
	/**
	 * @param data
	 * @param address
	 * @param result - if null - same-to-buff
	 * @return result = differentiated data
	 */
	public static TBuffer differentiate(TBuffer data, TAxis address, TBuffer result) {
		if (result == null) {
			result = data;
		}
		int n = data.getLength();
		result.setLength(n);
		double p1;
		switch (data.getType()) {
		case DOUBLE:
			// This is a backward difference, and result[0] is always 0. Each value is saved in p1
			// before its slot is written, so result may be data itself.
			p1 = data.dPointer()[0];
			for (int i = 0; i < n; i ++) {
				double dDiff = data.dPointer()[i] - p1;
				p1 = data.dPointer()[i];
				result.dPointer()[i] = dDiff;
			}
			break;
		case INT:
			int a1 = data.iPointer()[0];
			for (int i = 0; i < n; i ++) {
				int iDiff = data.iPointer()[i] - a1;
				a1 = data.iPointer()[i];
				result.iPointer()[i] = iDiff;
			}
			break;
		default:VBException.stopHere(data.getType());break;
		}
		return result;
	}
	
	
	/**
	 * @param data
	 * @param address
	 * @param result - if null - same-to-buff
	 * @return result = differences accumulated while their sign is kept
	 */
	public static TBuffer differentiateCumulative(TBuffer data, TAxis address, TBuffer result) {
		if (result == null) {
			result = data;
		}
		int n = data.getLength();
		result.setLength(n);
		double p1, c;
		switch (data.getType()) {
		case DOUBLE:
			p1 = data.dPointer()[0];
			c = 0.;
			for (int i = 0; i < n; i ++) {
				double dDiff = data.dPointer()[i] - p1;
				// Differences are summed while their sign holds; a zero continues the run and an
				// opposite sign restarts it. For example, {0, 1, 3, 2, 1} gives {0, 1, 3, -1, -2}.
				if (dDiff*c >= 0) {
					c += dDiff;
				} else {
					c = dDiff;
				}
				p1 = data.dPointer()[i];
				result.dPointer()[i] = c;
			}
			break;
		case INT:
			int a1 = data.iPointer()[0];
			int ic = 0;
			for (int i = 0; i < n; i ++) {
				int iDiff = data.iPointer()[i] - a1;
				if (iDiff*ic >= 0.) {
					ic += iDiff;
				} else {
					ic = iDiff;
				}
				a1 = data.iPointer()[i];
				result.iPointer()[i] = ic;
			}
			break;
		default:VBException.stopHere(data.getType());break;
		}
		return result;
	}
	
	/**
	 * Solves <tt>(coeffs[0] + coeffs[1])*sin(x) + coeffs[2]*cos(x) = coeffs[3]</tt>;
	 * missing coefficients are taken as 0.
	 * @return both solutions x, or <code>null</code> if there is none
	 */
	public static final double[] solutionSinCos(double... coeffs) {
		double[] aS0 = null;
		double[] a = new double[4];
		
		for (int i = 0; i < a.length; i ++) {
			a[i] = (coeffs != null && coeffs.length > i) ? coeffs[i] : 0;
		}
		// With A = a0 + a1 and B = a2, the equation becomes R*cos(x - phi) = C, where R = hypot(A,
		// B) and phi = atan2(A, B). The roots are phi ± acos(C/R).
		double sigmax = a[0] + a[1];
		double sigday = Math.hypot(sigmax, a[2]);
		// The division comes before the check: R = 0 gives an infinite or NaN ratio, which the
		// test rejects along with |C/R| > 1. Example: A = 1, B = 0, C = 1 gives pi/2 twice.
		// Results are not wrapped to any range.
		a[3] /= sigday; // Cos value
		if (sigday > 0 && !Double.isNaN(a[3]) && !Double.isInfinite(a[3]) && Math.abs(a[3]) <= 1) {
			double aS0_0 = Math.atan2(sigmax, a[2]);
			double arc = Math.acos(a[3]);
			aS0 = new double[2];
			aS0[0] = arc + aS0_0;
			aS0[1] = -arc + aS0_0;
		}
		return aS0;
	}
	
	/**
	 * @param n
	 * @return n!
	 */
	public static final double factorial(int n) {
		// n of 1 or less, negatives included, returns 1. In double, 170! is the largest finite
		// result and 171! is Infinity.
		double factL = 1.;
		for (int i = 2; i <= n; i ++) {
			factL *= i;
		}
		return factL;
	}
	
	/**
	 * Smooth polynomial through the first and the last source values:
	 * the polynomial takes these values at the ends of the centered result range
	 * and its higher derivatives vanish there.
	 * @param degree
	 * @param source
	 * @param resultEntries - result length
	 * @param result
	 * @param resultModel - polynomial coefficients
	 * @return result
	 */
	public static TBuffer interpolatePolynomSmooth(
			final int degree, 
			TBuffer source, 
			final int resultEntries, 
			TBuffer result,
			TBuffer resultModel) {

		// The coefficient count is rounded up to even so that rows pair up at both ends: degree 2
		// or 3 gives 4, degree 4 gives 6.
		int nCoeffs = degree + 1 + (degree + 1)%2;
		
		if (result == null) {
			result = new TBuffer("poly3fit", TAnyType.DataType.DOUBLE, source.getUnit(), resultEntries);
		}
		result.setLength(resultEntries);
		result.setType(TAnyType.DataType.DOUBLE);
		
		if (resultModel == null) {
			resultModel = new TBuffer("poly3fit coeffs", TAnyType.DataType.DOUBLE, source.getUnit(), nCoeffs);
		}
		resultModel.setLength(nCoeffs);
		resultModel.setType(TAnyType.DataType.DOUBLE);
		
		TMatrix mA = new TMatrix(nCoeffs, nCoeffs, TAnyType.DataType.DOUBLE);
		double centerModelTime = (resultEntries - 1)*0.5, x = 1, argument;
		TVector vY = new TVector(nCoeffs);
		// Row i holds derivative order i/2, taken at -c for even i and at +c for odd i, with c =
		// (resultEntries - 1)/2. Degree 3 with 5 entries (c = 2) gives rows [1,-2,4,-8],
		// [1,2,4,8], [0,1,-4,12], [0,1,4,12].
		for (int i = 0; i < nCoeffs; i ++) {
			double curPower = 1;
			argument = (i%2 == 0) ? -centerModelTime : centerModelTime;
			int fctX = (i >> 1);
			for (int j = 0; j < nCoeffs; j ++) {
				if (i < 2) {
					mA.dPointer(i)[j] = curPower;		// d/dj(c_j*x_i^j)
					curPower *= argument;
				} else {
					if (j < fctX) { // d/dj(c_j*x_i^K') = 0
						mA.dPointer(i)[j] = 0;
					} else {
						// This is the falling factorial j*(j-1)*...*(j-order+1), the factor of
						// x^(j-order) in the order-th derivative of x^j.
						double fact_dCn = j;
						int q = fctX;
						for (int k0 = 1; k0 < q; ++k0) {
							fact_dCn *= j - k0;
						}
						mA.dPointer(i)[j] = fact_dCn*curPower;
						curPower *= argument;
					}
				}
			}
		}
		// b
		for (int i = 0; i < vY.size(); i ++) {
			switch (i) {
			// Only the first and the last source values enter; all derivative conditions are zero.
			case 0:vY.set(i, source.dPointer()[0]);break;
			case 1:vY.set(i, source.dPointer()[source.getLength() - 1]);break;
			default:vY.set(i, 0.);
			}
		}
		try {
			vY = TMatrix.operatorInverse(mA).operatorMult(vY);
			for (int i = 0; i < vY.size(); i ++) {
				resultModel.dPointer()[i] = vY.get(i).doubleValue(); 
			}
			for (int i = 0, j = result.getLength(); i < j; i ++) {
				result.dPointer()[i] = polynomialFunction(resultModel, i - centerModelTime);
			}
		} catch (VBException ex) {
			// When mA cannot be inverted, result and resultModel keep whatever they held.
			ex.printStackTrace();
		}
		return result;
	}

	public static int round(double value) {
		// Math.round rounds halves up, so 2.5 gives 3 and -2.5 gives -2; the long is then cast to
		// int.
		return (int)Math.round(value);
	}
	
	public static final void assign(double value, double[] respVallll, int... params) {
		// params[0] is the first index and params[1] a count, so assign(7, a, 2, 3) fills a[2..4].
		// With only a start, it fills to the end.
		int bPos = params != null && params.length > 0 ? params[0] : 0;
		int bLen = params != null && params.length > 1 ? bPos + params[1] : respVallll.length;
		for (int i = bPos; i < bLen; i ++) {
			respVallll[i] = value;
		}
	}

	public static final void assign(int value, int[] respVallll) {
		for (int i = 0; i < respVallll.length; i ++) {
			respVallll[i] = value;
		}
	}
	
	/**
	 * Rotates array in place
	 * @param shiftBy
	 * @param array
	 */
	public static void shift(final int shiftBy, Object array) {
		if (array instanceof double[]) {
			double[] dArray = (double[])array;
			int shiftByMod = dArray.length > 0 ? Math.abs(shiftBy)%dArray.length : 0;
			int nPos0 = dArray.length - shiftByMod; 
			if (dArray.length <= 0 || shiftByMod%dArray.length == 0) {
				return;
			}
			// A positive shiftBy rotates toward higher indices and a negative one toward lower:
			// {1,2,3,4,5} by 2 gives {4,5,1,2,3}, by -2 gives {3,4,5,1,2}. Shifts are taken modulo
			// the length, and arrays other than double[] are left alone.
			if (shiftBy > 0) {
				shiftByMod = dArray.length - shiftByMod;
				nPos0 = dArray.length - shiftByMod;
			}
			double[] dTmp = new double[shiftByMod];
			System.arraycopy(dArray, 0, dTmp, 0, dTmp.length);
			// System.arraycopy copies overlapping ranges as if through a temporary array, so the
			// in-place move holds.
			System.arraycopy(dArray, shiftByMod, dArray, 0, nPos0);
			System.arraycopy(dTmp, 0, dArray, nPos0, dTmp.length);
		}
	}

}
