/*
 * Turns measured coherences of antenna pairs into a brightness value for each look direction by a
 * maximum-entropy fit. The constructor checks the antenna coordinates and frequency, turns every
 * antenna pair into a baseline scaled by the wavenumber k0, and fills axis 1 with direction
 * vectors. It then builds the inner equation system, whose unknown count comes from the baseline
 * count. computeBrightness loads the coherences into that system, solves it and copies the fitted
 * distribution fI out. setAntennaPairs must run before computeBrightness, because the error step
 * reads the pair table it stores.
 */
package Velvalor;

import ZendaLix.TAnyData;
import ZendaLix.TAnyType;
import ZendaLix.TAxis;
import ZendaLix.TBuffer;
import ZendaLix.TComplex;
import ZendaLix.TUnit;
import ZendaLix.VBException;

import DorsaVan.TEquationSystem;
import DorsaVan.TMatrix;
import DorsaVan.TVector;
import DorsaVan.DorsaVan_2;

public class TImageInversion extends TAnyData
{
	/**
	 * Кооперируем инструмент TEquationSystem с целью реализации в нём
	 * аналитического метода инверсии Максимальная Энтропия (MEM)
	 */
	private class EquationSystem extends TEquationSystem
	{
		private TImageInversion owner;

		/**
		 * n is 2·baselines+1: one unknown for the constant term and a real/imaginary pair for each
		 * baseline. The sigma directions are read from axis 1, so the owner must fill that axis
		 * before this runs.
		 */
		public EquationSystem(int n, TImageInversion owner)
		{
			super(n);
			this.owner = owner;
			nBaseLines = owner.normalizedBaseLines.getLength();

			M = n;
			sigmaAxisIndex = 1;
			nSigmas = owner.getAxis(sigmaAxisIndex).getSize();

			this.gJ = (TBuffer) new TBuffer(TAnyType.DataType.DOUBLE, TUnit.Unit.AU, M);
			this.eJ = (TBuffer) new TBuffer(TAnyType.DataType.DOUBLE, TUnit.Unit.AU, M);
			this.fI = (TBuffer) new TBuffer(TAnyType.DataType.DOUBLE, TUnit.Unit.AU, nSigmas);

			generatePointSpreadFunction();
		}

		/**
		 * Row k of hIJ is direction k. Column 0 is 1, and baseline j fills columns 2j+1 and 2j+2
		 * with the real and imaginary parts of expI of the scalar TVector.crossProduct of that
		 * direction and baseline. For example, baseline 1 lands in columns 3 and 4. The same
		 * TComplex c is passed back in on every step and reused.
		 */
		private void generatePointSpreadFunction()
		{
			hIJ = new TMatrix(nSigmas, nLines(), TAnyType.DataType.DOUBLE);
			TComplex c = null;

			double[] v0 = null;
			double[] v1 = null;
			int k0, k1;
			for(int k = 0; k < nSigmas; k++)
			{
				for(int j = 0; j < nBaseLines; j++)
				{
					k1 = (j << 1) + 1;
					k0 = k1 + 1;
					TVector baseLine = owner.normalizedBaseLines.vPointer()[j];
					c = TComplex.expI(TVector.crossProduct(owner.getAxis(sigmaAxisIndex).getAxisValueUnit(k).getValueVector(), baseLine), c);
					hIJ.dPointer(k)[k1] = c.real;
					hIJ.dPointer(k)[k0] = c.imag;
				}
				hIJ.dPointer(k)[0] = 1.0;
			}
		}

		/**
		 * Field initializers run right after super(n), before owner is set, so this size can only
		 * come from the parent's nColumns().
		 */
		private TBuffer initialLambdas = (TBuffer) new TBuffer(TAnyType.DataType.DOUBLE, TUnit.Unit.AU, nColumns());

		private TMatrix hIJ = null;
		private TBuffer gJ, eJ, fI;
		private int M;
		private int nBaseLines;
		private int nSigmas;
		private int sigmaAxisIndex;

		/**
		 * Every call rewrites gJ and coherenceP1 and then rebuilds the covariance. Position 0 of
		 * both holds the constant 1 that matches column 0 of hIJ. Baseline k goes to gJ[2k+1]
		 * (real part) and gJ[2k+2] (imaginary part).
		 */
		private void generateCoherenceData(TBuffer coherences, double rho0, int rN)
		{
			if(coherenceP1 == null)
			{
				coherenceP1 = new TBuffer(TAnyType.DataType.COMPLEX, TUnit.Unit.AU, M);
				coherenceP1.setName("coherenceP1");
			}
			System.arraycopy(coherences.cPointer(), 0, coherenceP1.cPointer(), 1, coherences.getLength());
			coherenceP1.cPointer()[0].operatorAssign(1.0, 0.0);

			int k1, k0;
			double[] pointer = gJ.dPointer();
			TComplex[] cPointer = coherences.cPointer();
			for(int k = 0; k < nBaseLines; k++)
			{
				k1 = (k << 1) + 1;
				k0 = k1 + 1;
				pointer[k1] = cPointer[k].real;
				pointer[k0] = cPointer[k].imag;
			}
			pointer[0] = 1.0;

			errors_(rho0, rN);
		}

		TMatrix rho = null;

		private TComplex r12  = new TComplex(),
			r13  = new TComplex(),
			r14  = new TComplex(),
			r23  = new TComplex(),
			r24  = new TComplex(),
			r34  = new TComplex(),
			a1   = new TComplex(),
			a2   = new TComplex(),
			a3   = new TComplex(),
			a4   = new TComplex(),
			a5   = new TComplex(),
			a6   = new TComplex(),
			a7   = new TComplex(),
			a8   = new TComplex();

		TBuffer antennaPairs = null;
		TBuffer covariance = null;
		TBuffer coherenceP1 = null;

		/**
		 * rho and covariance are allocated on the first call only and reused after that. The
		 * matrix is (2M)×(2M) and is addressed in 2×2 blocks, one block per pair index.
		 */
		private void errors_(double rho0, int rN)
		{
			if(rho == null)
			{
				rho = new TMatrix(nBaseLines, nBaseLines, TAnyType.DataType.COMPLEX);
				rho.setName("rho");
				covariance = new TBuffer(TAnyType.DataType.DOUBLE, TUnit.Unit.AU, 2 * M * (2 * M));
				covariance.setName("covariance");
			}

			double d0 = -1.0;
			// k stands in for a correlation wherever both antennas of a term are the same one.
			// rho0 = 0 makes k infinite, and rN = 0 makes DoverN infinite.
			double k = 1.0 + 1.0 / rho0;
			double DoverN = 1.0 / rN;
			double[] pC = covariance.dPointer();

			int i1, i2, j1, j2, kc, kj;

			// antennaPairs must hold at least 2M ints: the two antenna indices of pair i sit at 2i
			// and 2i+1, and both must be below nBaseLines. Storing the conjugate in the mirrored
			// cell keeps rho Hermitian.
			for(int i = 0; i < M; i++)
			{
				kc = i << 1;
				i1 = antennaPairs.iPointer()[kc];
				i2 = antennaPairs.iPointer()[kc + 1];
				rho.cPointer(i1)[i2].operatorAssign(coherenceP1.cPointer()[i]);
				rho.cPointer(i2)[i1].operatorAssign(coherenceP1.cPointer()[i]);
				rho.cPointer(i2)[i1].operatorConjugateAssign();
			}

			// Only j ≥ i is visited, and the mirrored block is written by hand below. Together
			// with the zeroing of pair 0 afterwards, this rewrites every matrix entry on each
			// call.
			for(int i = 1; i < M; i++)
			{
				kc = i << 1;
				i1 = antennaPairs.iPointer()[kc];
				i2 = antennaPairs.iPointer()[kc + 1];

				for(int j = i; j < M; j++)
				{
					kj = j << 1;
					j1 = antennaPairs.iPointer()[kj];
					j2 = antennaPairs.iPointer()[kj + 1];

					// Each of the six correlations among the four antennas of pairs i and j falls
					// back to k when its two indices coincide.
					if(i1 == i2) r12.operatorAssign(k, 0);
					else r12.operatorAssign(rho.cPointer(i1)[i2]);

					if(i1 == j1) r13.operatorAssign(k, 0);
					else r13.operatorAssign(rho.cPointer(i1)[j1]);

					if(i1 == j2) r14.operatorAssign(k, 0);
					else r14.operatorAssign(rho.cPointer(i1)[j2]);

					if(i2 == j1) r23.operatorAssign(k, 0);
					else r23.operatorAssign(rho.cPointer(i2)[j1]);

					if(i2 == j2) r24.operatorAssign(k, 0);
					else r24.operatorAssign(rho.cPointer(i2)[j2]);

					if(j1 == j2) r34.operatorAssign(k, 0);
					else r34.operatorAssign(rho.cPointer(j1)[j2]);

					a1.operatorAssign(r23); a1.operatorConjugateAssign(); a1.operatorMultAssign(r13);
					a2.operatorAssign(r24); a2.operatorConjugateAssign(); a2.operatorMultAssign(r14);
					a3.operatorAssign(r14); a3.operatorConjugateAssign(); a3.operatorMultAssign(r13);
					a4.operatorAssign(r24); a4.operatorConjugateAssign(); a4.operatorMultAssign(r23);
					a5.operatorAssign(r34); a5.operatorConjugateAssign(); a5.operatorMultAssign(a1.operatorPlus(a2));
					a6.operatorAssign(a3); a6.operatorPlusAssign(a4); a6.operatorMultAssign(r12);
					a7.operatorAssign(r34); a7.operatorConjugateAssign(); a7.operatorMultAssign(r12);

					a8.operatorAssign(a7);
					a8.operatorMultAssign(r13.abs2() + r14.abs2() + r23.abs2() + r24.abs2());
					d2.operatorAssign(r24); d2.operatorConjugateAssign(); d2.operatorMultAssign(r13);
					d2.operatorMinusAssign(a5.operatorMult(0.5));
					d2.operatorMinusAssign(a6.operatorMult(0.5));
					d2.operatorPlusAssign(a8.operatorMult(0.25));
					d2.operatorMultAssign(DoverN);

					a5.operatorAssign(a1);
					a5.operatorPlusAssign(a2);
					a5.operatorMultAssign(r34);

					a6.operatorAssign(a3);
					a6.operatorPlusAssign(a4);
					a6.operatorConjugateAssign();
					a6.operatorMultAssign(r12);

					a7.operatorAssign(r12);
					a7.operatorMultAssign(r34);

					a8.operatorAssign(a7);
					a8.operatorMultAssign(r13.abs2() + r14.abs2() + r23.abs2() + r24.abs2());

					d2p.operatorAssign(r23); d2p.operatorConjugateAssign(); d2p.operatorMultAssign(r14);
					d2p.operatorMinusAssign(a5.operatorMult(0.5));
					d2p.operatorMinusAssign(a6.operatorMult(0.5));
					d2p.operatorPlusAssign(a8.operatorMult(0.25));
					d2p.operatorMultAssign(DoverN);

					// d2 and d2p are combined into one real 2×2 block. For example, d2 = 4+2i and
					// d2p = 2+0i give dpr1 = 3, dpr2 = 1, dpi1 = 1 and dpi2 = 1.
					double dpr1 = 0.5 * (d2.real + d2p.real);
					double dpr2 = 0.5 * (d2.real - d2p.real);
					double dpi1 = 0.5 * (d2.imag + d2p.imag);
					double dpi2 = 0.5 * (d2.imag - d2p.imag);

					// The matrix is 2M x 2M, stored row after row with a stride of 2M, as it is
					// allocated, cleared and read.
					pC[kc + 2 * M * kj] = dpr1;
					pC[kc + 1 + 2 * M * (kj + 1)] = dpr2;
					pC[kc + 1 + 2 * M * kj] = dpi1;
					pC[kc + 2 * M * (kj + 1)] = dpi2;

					// The block at (kc,kj) is the transpose of the block at (kj,kc), so the
					// off-diagonal imaginary terms swap places and the matrix stays symmetric.
					if(j > i)
					{
						pC[kj + 2 * M * kc] = dpr1;
						pC[kj + 1 + 2 * M * (kc + 1)] = dpr2;
						pC[kj + 1 + 2 * M * kc] = dpi2;
						pC[kj + 2 * M * (kc + 1)] = dpi1;
					}
				}
			}

			// This loop runs after the fill, so its writes override the entries filled above: the
			// real and imaginary parts of the first pair are decoupled from all the others.
			final int S = 2 * M;
			for(int i = 0; i < S; i+=2)
			{
				pC[i + 1 + S] = 0.0; pC[i] = 0.0;
				pC[i + S] = 0.0; pC[i + 1] = 0.0;
				pC[1 + S * (i + 1)] = 0.0; pC[S * i] = 0.0;
				pC[1 + S * i] = 0.0; pC[S * (i + 1)] = 0.0;
			}
			// Rows and columns 0 and 1 end as zeros, apart from a diagonal of d0 = -1.
			pC[S + 1] = d0; pC[0] = d0;

			// This prints the diagonal entries to standard output on every call.
			for(int i = 0; i < S; i++) System.out.printf("cov[%d] = %g\n", i, pC[i * S + i]);
		}

		private TComplex d2  = new TComplex();
		private TComplex d2p = new TComplex();

		/**
		 * Takes the diagonal of the covariance matrix, clipped from below,
		 * and averages each real/imaginary pair of it.
		 */
		private void imginvert(double[][] aArray, double[] bArray,
							   double rho0S, int[] rho1S, int[] rho2S,
							   int n,
							   int rN)
		{
			// errors_ receives n in the rN position, so the sample count used here is n, not rN.
			int m = M;
			double[] pC = covariance.dPointer();
			double[] xRecord = new double[2 * m];
			double[] xArray = new double[2 * m];
			double[] work = new double[20 * m];
			long info = 0L;
			long lWork = 20 * m;
			String jobz = "V";
			String uplo = "L";

			errors_(rho0S, n);

			// The diagonal entry for x index ri sits at ri·(2m+1). For example, diagonals of
			// 0.0001 and 0.003 clip to 0.0005 and 0.003 and both become their mean, 0.00175. Pair
			// 0, set to -1 by errors_, always ends at 0.0005.
			for(int ri = 0; ri < xArray.length; ri++)
				xArray[ri] = Math.max(pC[ri + ri * 2 * m], 0.0005);

			for(int ri = 0; ri < m; ri++)
			{
				double mean = (xArray[2 * ri] + xArray[2 * ri + 1]) / 2.0;
				xArray[2 * ri + 1] = mean;
				xArray[2 * ri] = mean;
			}
			long imLWork = 2 * m;
		}

		private void generateFIData(TBuffer brightness)
		{
			// fI becomes exp(hIJ·lambda), from the unknowns lambda, normalised to sum 1; for
			// example, 0 and ln 3 become 0.25 and 0.75. A very large entry overflows exp to
			// infinity and turns the result into NaN.
			fI = TMatrix.operatorDot(hIJ, brightness, fI);
			fI = (TBuffer) DorsaVan_2.exp(fI, fI);
			double e = DorsaVan_2.sum(fI);
			fI = TBuffer.operatorMultAssign(fI, 1.0 / e);
		}

		/**
		 * The residual is gJ + eJ minus fI weighted over the rows of hIJ. Column 0 of hIJ is all 1
		 * and fI sums to 1, so entry 0 of the product is 1 and cancels gJ[0] = 1, which leaves
		 * eJ[0].
		 */
		@Override
		public void equations(TBuffer brightness, TBuffer equationErrors)
		{
			generateFIData(brightness);
			equationErrors.operatorAssign(gJ);
			equationErrors.operatorPlusAssign(eJ);
			equationErrors.operatorMinusAssign(DorsaVan_2.operatorDot(fI, hIJ, null));
		}
	}

	/**
	 * MEM is the only constant, and computeBrightness accepts only this one.
	 */
	public enum InversionMethod
	{
		MEM;
	}

	private EquationSystem eqSystem = null;
	private InversionMethod method = InversionMethod.MEM;
	private TBuffer antennaCoordinates = null, normalizedBaseLines = null;
	private TUnit operatingFrequency = null, k0 = null,
			sigmaDirection = new TUnit(this.getClass().getSimpleName() + ".sigmaDirection", new TVector(), TUnit.Unit.RAD);
	private TVector pointingDir = null;
	private double superResolutionFactor = 1.0;
	private boolean smartSigmas = true;

	public void setMethod(InversionMethod method)
	{
		this.method = method;
		VBException.stopHere();
	}

	public InversionMethod getMethod()
	{
		return method;
	}

	/**
	 * The order matters: the baselines are needed by the sigma generation, and both are needed by
	 * the EquationSystem constructor, which reads axis 1 and the baseline count.
	 */
	public TImageInversion(int width, int height, TBuffer aAntennaCoordinates, TUnit aOperatingFrequency)
	{
		super(new TUnit("Brightness", 1.0, TUnit.Unit.AU), new int[]{0, 0, width, height});

		if(aAntennaCoordinates == null
			|| aAntennaCoordinates.getType() != TAnyType.DataType.VECTOR
			|| aAntennaCoordinates.getUnit() != TUnit.Unit.M)
			VBException.stopHere("Bad antennaCoordinates: " + aAntennaCoordinates, true);
		antennaCoordinates = new TBuffer(aAntennaCoordinates);

		if(aOperatingFrequency == null
			|| aOperatingFrequency.getType() != TAnyType.DataType.DOUBLE
			|| aOperatingFrequency.getUnit() != TUnit.Unit.HZ)
			VBException.stopHere("Bad operatingFrequency: " + aOperatingFrequency, true);
		operatingFrequency = new TUnit(aOperatingFrequency);

		k0 = operatingFrequency.transformUnit(TUnit.Unit.RADperM);
		k0.setName(this.getClass().getSimpleName() + ": '" + getName() + "'.k0");

		normalizedBaseLines = computeNormalizedBaseLines(normalizedBaseLines, antennaCoordinates, k0.getValueDouble());
		pointingDir = new TVector(0.0, 0.0, 1.0);
		generateSigmaVectors();

		// For example, 4 antennas give 6 baselines and so 13 unknowns.
		eqSystem = new EquationSystem(((normalizedBaseLines.getLength() << 1) + 1), this);
	}

	public TBuffer getNormalizedBaseLines()
	{
		return normalizedBaseLines;
	}

	public TVector getPointingDir()
	{
		return pointingDir;
	}

	public void setPointingDir(TVector pointingDir)
	{
		this.pointingDir = pointingDir;
		VBException.stopHere();
	}

	/**
	 * The first call creates the stored buffer from the argument. Later calls copy into the
	 * existing one. errors_ reads it, so computeBrightness needs this call to have happened first.
	 */
	public void setAntennaPairs(TBuffer buffer)
	{
		if(eqSystem.antennaPairs == null) eqSystem.antennaPairs = new TBuffer(buffer);
		else eqSystem.antennaPairs.copyFrom(buffer);
	}

	/**
	 * Clears axis 1 and refills it with unit direction vectors, then recomputes the dimensions.
	 * The smart branch derives the directions from the baselines; the other branch lays a fixed
	 * grid.
	 */
	private void generateSigmaVectors()
	{
		TAxis axis = getAxis(1);
		axis.setType(TAnyType.DataType.VECTOR);
		axis.clear();

		if(smartSigmas)
		{
			TBuffer fov = generateFieldOfView(null, k0.getValueDouble(), pointingDir, normalizedBaseLines,
				superResolutionFactor);
			for(int k = 0; k < fov.getLength(); k++)
			{
				sigmaDirection.setValue(fov.vPointer()[k]);
				axis.addPoint(sigmaDirection);
			}
		}
		else
		{
			// The step is (π/10)/12 = π/120 and the offsets run from -6 to 6, so x and y each span
			// -π/20 to π/20. Each z is chosen so the vector has unit length.
			int countX = 13, countY = 13;
			double fieldOfViewX = Math.PI / 10;
			double x, y;

			sigmaDirection.getValueVector().clear();
			for(int i = 0, k = 0; i < countX; i++)
			{
				x = fieldOfViewX / (countX - 1) * (i - (countX >> 1));
				for(int j = 0; j < countY; j++)
				{
					y = fieldOfViewX / (countY - 1) * (j - (countY >> 1));
					sigmaDirection.getValueVector().add(0, x);
					sigmaDirection.getValueVector().add(1, y);
					sigmaDirection.getValueVector().add(2, Math.sqrt(1.0 - x * x - y * y));
					axis.addPoint(sigmaDirection);
					k++;
				}
			}
		}
		computeDimensions();
	}

	/**
	 * Generates the sigma vectors (directions) covering the field of view
	 * of the given baselines.
	 */
	public static TBuffer generateFieldOfView(TBuffer sigmaVectorsList, double k0, TVector pointingDirection,
											  TBuffer rawBaseLines, double superResolutionFactor)
	{
		if(sigmaVectorsList == null) sigmaVectorsList = new TBuffer(TAnyType.DataType.VECTOR, TUnit.Unit.NONE, 1);
		sigmaVectorsList.setName("Field of view");
		pointingDirection.setNorm(1.0);
		pointingDirection.toElevationAzimuthRAD(null);

		double delta_phi;
		TVector toZaxis = new TVector(0.0, 0.0, 1.0);

		// The baselines are rotated by the angle between the pointing direction and the z axis,
		// about their normalised cross product, so the search below works as if the pointing were
		// along z. The last loop undoes this rotation.
		delta_phi = TVector.angle(pointingDirection, toZaxis);
		if(delta_phi == 0.0)
			toZaxis.operatorAssign(0, 0, 1);
		else
		{
			toZaxis = toZaxis.operatorVectorProduct(pointingDirection);
			toZaxis.setNorm(1.0);
		}

		// The search works on this rotated copy. Baselines in metres are scaled by k0, those in
		// RAD are kept, and any other unit goes to stopHere.
		TBuffer normalizedBaseLines = new TBuffer(rawBaseLines);
		for(int i = 0; i < normalizedBaseLines.getLength(); i++)
		{
			normalizedBaseLines.vPointer()[i].operatorRotateAssign(delta_phi, toZaxis);

			switch(rawBaseLines.getUnit())
			{
				case M:
					normalizedBaseLines.vPointer()[i].operatorMultAssign(k0);
					break;
				case RAD:
					break;
				default:
					VBException.stopHere("TImageInversion.generateFieldOfView():\n\t unimplemented for unit '" + rawBaseLines.getUnit()
						+ "'\n instance: {" + rawBaseLines.toString() + "}", true);
			}

			if(rawBaseLines.getUnit() == TUnit.Unit.M);
		}

		TVector pointingDirectionZ_Axis = new TVector(0.0, 0.0, 1.0);
		double az, a_z, x, y, z, R, phi;

		// The list always starts with the z axis, and the first pass expands around it.
		sigmaVectorsList.setLength(1);
		sigmaVectorsList.vPointer()[0].operatorAssign(pointingDirectionZ_Axis);

		TVector phi_XY_Plane = TVector.maxCrossProduct(pointingDirectionZ_Axis, normalizedBaseLines);
		double[] croos_elAz = phi_XY_Plane.toElevationAzimuthRAD(null);
		// delta_p is the projection tolerance and delta_phix the angular one. For example, a
		// maxCrossProduct norm of π with factor 1 gives delta_x = 0.5 and delta_phix = π/6. Any
		// delta_x above 1 is capped at π/2.
		double delta_p = Math.PI / superResolutionFactor;
		double delta_x = phi_XY_Plane.norm() / (2.0 * Math.PI * superResolutionFactor);
		double delta_phix = (delta_x > 1.0)? Math.PI / 2.0 : Math.asin(delta_x);
		double sF = 1.0;

		delta_p *= sF;
		delta_phix *= sF;

		// With a tilt of π/2, cpA is about 0 and spA is 1, so x ≈ a_z and y ≈ -az.
		double elevationTilt = Math.PI / 2.0;
		double cpA = Math.cos(elevationTilt);
		double spA = Math.sin(elevationTilt);
		double az2 = croos_elAz[1];
		double caz = Math.cos(az2);
		double saz = Math.sin(az2);

		for(int i = 0; i < normalizedBaseLines.getLength(); i++)
		{
			az = normalizedBaseLines.vPointer()[i].get(0).doubleValue() * caz
				+ normalizedBaseLines.vPointer()[i].get(1).doubleValue() * saz;
			a_z = normalizedBaseLines.vPointer()[i].get(2).doubleValue();
			x = az * cpA + a_z * spA;
			y = -az * spA + a_z * cpA;

			R = Math.sqrt(x * x + y * y);
			phi = Math.atan2(y, x);
			az = TVector.crossProduct(normalizedBaseLines.vPointer()[i], pointingDirectionZ_Axis);
			// This counts the positive steps of π/superResolutionFactor that still fit within R.
			// For example, R = 10, az = 0.5 and factor 1 give (9.5)/π ≈ 3.02, so steps 1 to 3. The
			// negative side uses (R+az), which here gives 3 as well.
			az2 = (R - az) / (Math.PI / superResolutionFactor);

			for(int iSolution = 1; iSolution <= az2; iSolution++)
			{
				TVector solution = solveElevation(iSolution, superResolutionFactor, az, R, phi, saz, spA);
				if(solution == null) VBException.stopHere("Bad iSolution = " + iSolution);
				// A candidate is appended only when checkNearSolutions finds no close existing
				// entry, so the list grows one vector at a time.
				if(solution != null && checkNearSolutions(normalizedBaseLines, sigmaVectorsList, solution, delta_p, delta_phix))
				{
					sigmaVectorsList.setLength(sigmaVectorsList.getLength() + 1);
					sigmaVectorsList.vPointer()[sigmaVectorsList.getLength() - 1].operatorAssign(solution);
				}
			}

			a_z = (R + az) / (Math.PI / superResolutionFactor);

			for(int iSolution = 1; iSolution <= a_z; iSolution++)
			{
				TVector solution = solveElevation(-iSolution, superResolutionFactor, az, R, phi, saz, spA);
				if(solution == null) VBException.stopHere("Bad iSolution = " + iSolution);
				if(solution != null && checkNearSolutions(normalizedBaseLines, sigmaVectorsList, solution, delta_p, delta_phix))
				{
					sigmaVectorsList.setLength(sigmaVectorsList.getLength() + 1);
					sigmaVectorsList.vPointer()[sigmaVectorsList.getLength() - 1].operatorAssign(solution);
				}
			}
		}

		// length is fixed before the second pass, so vectors added in this pass are not expanded
		// again themselves.
		int length = sigmaVectorsList.getLength();

		for(int j = 1; j < length; j++)
		{
			croos_elAz = sigmaVectorsList.vPointer()[j].toElevationAzimuthRAD(croos_elAz);
			double za = croos_elAz[0];
			cpA = Math.cos(za);
			spA = Math.sin(za);
			az2 = croos_elAz[1];
			caz = Math.cos(az2);
			saz = Math.sin(az2);

			for(int i = 0; i < normalizedBaseLines.getLength(); i++)
			{
				x = normalizedBaseLines.vPointer()[i].get(0).doubleValue() * spA;
				z = normalizedBaseLines.vPointer()[i].get(0).doubleValue() * caz
					+ normalizedBaseLines.vPointer()[i].get(1).doubleValue() * saz;
				y = -normalizedBaseLines.vPointer()[i].get(0).doubleValue() * saz
					+ normalizedBaseLines.vPointer()[i].get(1).doubleValue() * caz;

				R = Math.sqrt(z * z + y * y);
				phi = Math.atan2(y, z);
				a_z = TVector.crossProduct(normalizedBaseLines.vPointer()[i], sigmaVectorsList.vPointer()[j]);
				az = (R * cpA + x - a_z) / (Math.PI / superResolutionFactor);

				for(int iSolution = 1; iSolution <= az; iSolution++)
				{
					TVector solution = solveAzimuth(iSolution, superResolutionFactor, a_z, x, R, phi, x, saz);
					if(solution == null) VBException.stopHere("Bad iSolution = " + iSolution);
					if(solution != null && checkNearSolutions(normalizedBaseLines, sigmaVectorsList, solution, delta_p, delta_phix))
					{
						sigmaVectorsList.setLength(sigmaVectorsList.getLength() + 1);
						sigmaVectorsList.vPointer()[sigmaVectorsList.getLength() - 1].operatorAssign(solution);
					}
				}

				az = (R * cpA - x + a_z) / (Math.PI / superResolutionFactor);

				for(int iSolution = 1; iSolution <= az; iSolution++)
				{
					TVector solution = solveAzimuth(-iSolution, superResolutionFactor, a_z, x, R, phi, x, saz);
					if(solution == null) VBException.stopHere("Bad iSolution = " + iSolution);
					if(solution != null && checkNearSolutions(normalizedBaseLines, sigmaVectorsList, solution, delta_p, delta_phix))
					{
						sigmaVectorsList.setLength(sigmaVectorsList.getLength() + 1);
						sigmaVectorsList.vPointer()[sigmaVectorsList.getLength() - 1].operatorAssign(solution);
					}
				}
			}
		}

		// Rotates every vector back by -delta_phi. Any vector left with negative z is negated,
		// which puts all results in the z ≥ 0 half.
		for(int j = 0; j < sigmaVectorsList.getLength(); j++)
		{
			sigmaVectorsList.vPointer()[j].operatorRotateAssign(-delta_phi, toZaxis);
			if(sigmaVectorsList.vPointer()[j].get(2).doubleValue() < 0) sigmaVectorsList.vPointer()[j].operatorMultAssign(-1.0);
		}
		return sigmaVectorsList;
	}

	/**
	 * The elevation is the last argument plus acos(cosA)+phi, and the second-to-last argument is
	 * passed through as azimuth. For example, a_z = 0.5, step 1, factor 1 and R = 10 give cosA ≈
	 * 0.364 and acos ≈ 1.198 rad. Returns null when |cosA| > 1.
	 */
	private static TVector solveElevation(int iSolution, double superResolutionFactor, double a_z, double R, double phi,
										  double caz, double za)
	{
		double cosA = (a_z + iSolution * (Math.PI / superResolutionFactor)) / R;

		if(Math.abs(cosA) > 1.0) return null;
		return TVector.fromElevationAzimuthRAD(za + (Math.acos(cosA) + phi), caz);
	}

	/**
	 * Like solveElevation, but the step shifts the azimuth: the second-to-last argument is passed
	 * through as elevation, and the last one plus acos(cosA)+phi becomes the azimuth. Returns null
	 * when |cosA| > 1.
	 */
	private static TVector solveAzimuth(int iSolution, double superResolutionFactor, double a_z, double x, double R, double phi,
										double za, double az)
	{
		double cosA = (a_z + iSolution * (Math.PI / superResolutionFactor) - x) / R;

		if(Math.abs(cosA) > 1.0) return null;
		return TVector.fromElevationAzimuthRAD(za, az + (Math.acos(cosA) + phi));
	}

	/**
	 * Returns false as soon as, for some baseline, an existing vector has a projection within near
	 * of the candidate's and lies at an angle below nearA from it. An empty list accepts every
	 * candidate.
	 */
	private static boolean checkNearSolutions(TBuffer normalizedBaseLines, TBuffer sigmaVectorsList,
											  TVector newSolution, double near, double nearA)
	{
		double a_z, az;
		boolean ret = true;

		for(int j = 0; j < normalizedBaseLines.getLength(); j++)
		{
			if(ret)
			{
				a_z = TVector.crossProduct(newSolution, normalizedBaseLines.vPointer()[j]);
				for(int i = 0; i < sigmaVectorsList.getLength(); i++)
				{
					if(ret)
					{
						az = TVector.crossProduct(sigmaVectorsList.vPointer()[i],
							normalizedBaseLines.vPointer()[j]);
						if(Math.abs(az - a_z) >= near) continue;
						az = TVector.angle(newSolution, sigmaVectorsList.vPointer()[i]);
						if(az >= nearA) continue;
						ret = false;
					}
					else break;
				}
			}
			else break;
		}

		return ret;
	}

	/**
	 * Pairs run in the order (0,1), (0,2), …, (1,2), …, giving na(na-1)/2 baselines. For example,
	 * 3 antennas give c0-c1, c0-c2 and c1-c2. A non-null buffer passed in is reused, resized to
	 * that count. Everything is scaled by k0 and tagged RAD.
	 */
	public static TBuffer computeNormalizedBaseLines(TBuffer normalizedBaseLines, TBuffer coordinates, double k0)
	{
		if(normalizedBaseLines == null) normalizedBaseLines = new TBuffer(coordinates);

		int na = coordinates.getLength();
		normalizedBaseLines.setLength((na * (na - 1)) >> 1);
		for(int i = 0, k = 0; i < na - 1; i++)
			for(int j = i + 1; j < na; j++)
			{
				// Each baseline is coordinate i minus coordinate j; the entries beyond the copied
				// coordinates start empty, so each takes the size of the coordinates.
				normalizedBaseLines.vPointer()[k].copyFrom(coordinates.vPointer()[i]);
				normalizedBaseLines.vPointer()[k].operatorMinusAssign(coordinates.vPointer()[j]);
				k++;
			}
		normalizedBaseLines = TBuffer.operatorMultAssign(normalizedBaseLines, k0);
		normalizedBaseLines.setUnit(TUnit.Unit.RAD);
		normalizedBaseLines.setName("BaseLines from '" + coordinates.getName() + "'");

		return normalizedBaseLines;
	}

	/**
	 * coherences must have one entry per baseline. brightness is created if null and resized to
	 * the number of sigma directions, so a caller's buffer can change length.
	 */
	public TBuffer computeBrightness(TBuffer coherences, double rho0, int rN, TBuffer brightness)
	{
		if(method != InversionMethod.MEM) VBException.stopHere();

		if(coherences.getLength() != normalizedBaseLines.getLength())
			VBException.stopHere("Bad coherences length = " + coherences.getLength(), true);

		int size = getAxis(1).getSize();
		if(brightness == null)
		{
			brightness = new TBuffer(TAnyType.DataType.DOUBLE, TUnit.Unit.AU, size);
			brightness.setName("Brightness");
		}

		brightness.setLength(size);
		eqSystem.generateCoherenceData(coherences, rho0, rN);

		try
		{
			eqSystem.solve(eqSystem.initialLambdas);
		}
		catch(VBException e)
		{
			VBException.stopHere(e.getMessage(), true);
		}

		// The result is whatever fI holds after the solve. Since generateFIData normalises it, its
		// entries sum to 1.
		brightness.copyFrom(eqSystem.fI);

		return brightness;
	}

	/**
	 * Returns the live inner system, not a copy, so changes made through it affect later
	 * computeBrightness calls.
	 */
	public TEquationSystem getEquationSystem()
	{
		return eqSystem;
	}
}
