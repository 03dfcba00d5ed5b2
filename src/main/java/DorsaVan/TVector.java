/*
 * Stores real-valued vectors as a growable list of doubles and supplies the arithmetic, geometry
 * and formatting used on them. Most operations come in pairs: a plain form that writes to a new or
 * caller-given vector, and an Assign form that overwrites this vector and returns it for chaining.
 * Geometric helpers convert between Cartesian triples and elevation/azimuth or zenith/azimuth
 * angles, measure angles between vectors and rotate about an axis. Static overloads apply the same
 * per-vector step to every vector held in a TBuffer. Text output depends on the shared
 * coordinateSystem setting, which every vector reads.
 */
package DorsaVan;

import ZendaLix.System.TSystem;
import ZendaLix.TAnyType;
import ZendaLix.TBuffer;
import ZendaLix.TComplex;
import ZendaLix.TUnit;
import ZendaLix.VBException;

import java.util.Vector;

public class TVector extends Vector <Double> implements Cloneable
{
	private static final long serialVersionUID = -7667422205139724702L;

	public
	     TVector (                    )
	{
		;
	}
	public
	     TVector (TVector src         )
	{
		super (src);
	} // copy constructor
	public
	     TVector (double ... elements )
	{
		operatorAssign (elements);
	}
	public
	     TVector (int size            )
	{
		// Fills the vector with size zeros; a size of zero or less leaves it empty.
		for (int i=0; i<size; i++) add (0.);
	}
	public
	     TVector (TComplex z          )
	{
		// Builds a two-element vector (real, imag) from the complex value.
		this (z.real, z.imag);
	}
	public enum COORDINATE_SYSTEM {
		DECART,
		SPHERIC_REA,
		SPHERIC_RZA
	};
	/**
	 * Shared by every instance: the no-argument toString reads it, so changing it changes how all
	 * vectors print.
	 */
	public static COORDINATE_SYSTEM coordinateSystem = COORDINATE_SYSTEM.DECART;
	//*************************************************
	//		OPERATORS
	public TVector operatorAssign            (TVector src         )
	{
		clear();
		addAll (src);
		return this;
	}
	/**
	 * Reads the azimuth from element 0 and the zenith from element 1 of the argument, and writes
	 * the Cartesian unit vector (sin z·cos a, sin z·sin a, cos z). This vector is first reset to
	 * three zeros if its size is not 3.
	 */
	public TVector operatorAssignAzimuthZenithRAD (TVector a4_elZenAz) //(azimuth, zenith) in rad
	{
		if (size() != 3)
		{
			clear();
			for (int i=0; i<3; i++) add (0.d);
		}

		double sZen = Math.sin(a4_elZenAz.get (1));
		set (0, Math.cos(a4_elZenAz.get (0))*sZen);
		set (1, Math.sin(a4_elZenAz.get (0))*sZen);
		set (2, Math.cos(a4_elZenAz.get (1)));
		return this;
	}
	public TVector operatorAssign            (double ... arElem   )
	{
		setSize (arElem.length);
		for (int i=0; i<arElem.length; i++)
			set(i, arElem[i]);
		return this;
	}
	public TVector operatorAssign            (double val    )
	{
		// Fills the existing elements with val; the size is not changed, so an empty vector stays
		// empty.
		for (int i=0, sz=size(); i<sz; i++)
			set(i, val);
		return this;
	}
	public TVector operatorAssign            (TBuffer bufIn )
	{
		setSize (bufIn.getLength());
		for (int i=0; i<size(); i++)
			set(i, bufIn.dPointer()[i]);
		return this;
	}
	public TVector operatorPlus              (TVector rhs,
			TVector dest)
	{
		if (dest == null)
			dest = new TVector ();
		// The result takes this vector's length, so rhs must have at least as many elements.
		dest.setSize (size());
		for (int i=0; i<size(); i++)
			dest.set(i, get(i) + rhs.get(i));
		return dest;
	}
	public TVector operatorPlusAssign        (TVector rhs        )
	{
		for (int i=0; i<size(); i++)
			set(i, get(i) + rhs.get(i));
		return this;
	}
	public TVector operatorMult              (double dVal, TVector dest)
	{
		// A null dest is made as a copy of this and every element is then overwritten, so only the
		// size of the copy matters.
		if      (dest ==             null) dest=new TVector (this);
		else                               dest.setSize (size());

		for (int i=0; i<size(); i++)       dest.set(i, get(i)*dVal);
		return  dest;
	}
	public TVector operatorMultAssign        (double dVal        )
	{
		for (int i=0; i<size(); i++)       set(i, get(i)*dVal);
		return  this;
	}
	public double  operatorScalarProduct (TVector vt2)
	{
		double ret=0;
		for (int i=0; i<size(); i++)
			ret += get(i)*vt2.get(i);
		return  ret;
	}
	public TVector operatorVectorProduct     (TVector vt2 )
	{
		//vt_out.Result = vt_in1{j }*vt_in2{k } - vt_in1{k }*vt_in2{j }
		//                vt_in1{k }*vt_in2{i } - vt_in1{i }*vt_in2{k }
		//				  vt_in1{i }*vt_in2{j } - vt_in1{j }*vt_in2{i }
		int sz1=this.size();
		int sz2=vt2 .size();
		if ( sz1 != sz2 || sz1 != 3 )    VBException.stopHere();
		// The result goes into a copy so the loop never reads an element it has already
		// overwritten.
		TVector vt1 =new TVector (this);
		// Cyclic indices give the cross-product components: for i=0 it computes this[1]·vt2[2] −
		// this[2]·vt2[1]. For example, (1,0,0)×(0,1,0) gives (0,0,1).
		for (int i=0; i<sz1; i++)
			vt1.set (i, get((i+1)%sz1)*vt2.get((i+2)%sz1) - get((i+2)%sz1)*vt2.get((i+1)%sz1));

		return vt1;
	}
	public TVector operatorVectorProductAssign (TVector vt2 )
	{
		int sz1=this.size();
		int sz2=vt2 .size();
		if ( sz1 != sz2 || sz1 != 3 )    VBException.stopHere();
		TVector vt1 =new TVector (this);
		for (int i=0; i<sz1; i++)
			vt1.set (i, get((i+1)%sz1)*vt2.get((i+2)%sz1) - get((i+2)%sz1)*vt2.get((i+1)%sz1));

		// The product is copied back only after all three components are computed, for the same
		// reason as in operatorVectorProduct.
		setValue (vt1);
		return this;
	}
	public static TBuffer operatorVectorProductAssign (TBuffer buf1, TVector vt2)
	{
		for (int i=0; i<buf1.getLength(); i++)
			buf1.vPointer()[i].setValue(buf1.vPointer()[i].operatorVectorProduct (vt2));

		return buf1;
	}
	public TVector operatorRotateAssign      (double dAngle,
			TVector vtOrt)
	{
		if (size() != 3)   VBException.stopHere();
		TVector vtOrt_local= new TVector (vtOrt);
		// A unit axis is needed by the axis–angle matrix below; the caller's axis is left
		// unchanged because a copy is normalized.
		vtOrt_local.setNorm (1.d);
		double[][] rotationMatrix = new double[3][3];
		double dArr[] = new double[3];
		double cosAl =            Math.cos(dAngle);
		double sinAl =            Math.sin(dAngle);
		// Rodrigues rotation matrix: the diagonal is cos + u_i²(1−cos), and each off-diagonal
		// element is u_i·u_j(1−cos) ± u_k·sin.
		rotationMatrix[0][0] =          cosAl
				+ vtOrt_local.get(0)*vtOrt_local.get(0)
				                                      *(1-cosAl);
		rotationMatrix[0][1] =          vtOrt_local.get(0)*vtOrt_local.get(1)
				*(1-cosAl)- vtOrt_local.get(2)*sinAl;
		rotationMatrix[0][2] =          vtOrt_local.get(0)*vtOrt_local.get(2)
				*(1-cosAl)+ vtOrt_local.get(1)*sinAl;
		rotationMatrix[1][0] =          vtOrt_local.get(0)*vtOrt_local.get(1)
				*(1-cosAl)+ vtOrt_local.get(2)*sinAl;
		rotationMatrix[1][1] =          cosAl
				+ vtOrt_local.get(1)*vtOrt_local.get(1)
				                                      *(1-cosAl);
		rotationMatrix[1][2] =          vtOrt_local.get(1)*vtOrt_local.get(2)
				*(1-cosAl)- vtOrt_local.get(0)*sinAl;
		rotationMatrix[2][0] =          vtOrt_local.get(0)*vtOrt_local.get(2)
				*(1-cosAl)- vtOrt_local.get(1)*sinAl;
		rotationMatrix[2][1] =          vtOrt_local.get(1)*vtOrt_local.get(2)
				*(1-cosAl)+ vtOrt_local.get(0)*sinAl;
		rotationMatrix[2][2] =          cosAl
				+ vtOrt_local.get(2)*vtOrt_local.get(2)
				                                      *(1-cosAl);

		// The product is collected in dArr rather than written to this at once, because each row
		// still needs all three original elements.
		for (int i=0; i<size(); i++)
		{
			dArr[i]            =       0.0;
			for (int j=0; j<size(); j++)
				dArr[i]       += rotationMatrix[i][j]
						* this    .get(j);
		}
		operatorAssign(dArr);
		return this;
	}
	public TVector operatorRotate            (double dAngle      ,
			TVector vector      )
	{
		TVector vtOut = new TVector (this);
		vtOut.operatorRotateAssign(dAngle, vector);

		return  vtOut;
	}
	public TVector operatorRotateAssign      (double dAngle      )
	{
		// Treats the first two elements as a complex number and multiplies it by expI(−dAngle);
		// any further elements are left unchanged.
		TComplex z1 =            new TComplex(get(0), get(1));
		z1.operatorMultAssign    (TComplex.expI (-dAngle));
		set (0, z1.real);
		set (1, z1.imag);
		return this;
	}
	public static TBuffer operatorRotateAssign      (TBuffer bufSrcDst, double dAngle, TVector vector)
	{
		int bufLen =       bufSrcDst.getLength();
		for (int i=0; i<bufLen; i++)
			bufSrcDst.vPointer()[i].operatorRotateAssign (dAngle, vector);

		return        bufSrcDst;
	}
	public double     min                    ()
	{
		// An empty vector returns 0.
		double ret=0;
		if (size() > 0)
		{
			ret = get(0);
			for (int i=1; i<size(); i++)
				ret=Math.min (ret, get(i));
		}
		return ret;
	}
	public double     max                    ()
	{
		double ret=0;
		if (size() > 0)
		{
			ret = get(0);
			for (int i=1; i<size(); i++)
				ret=Math.max (ret, get(i));
		}
		return ret;
	}
	public double     abs                    ()
	{
		double ret=0;
		for (Double val : this)
		{
			ret += val*val;
		}
		return Math.sqrt(ret);
	}
	public double     maxAbs                 ()
	{
		// An empty vector returns 0; otherwise the result is the largest absolute element, e.g. 3
		// for (1,−3,2).
		double ret=0;
		if (size() > 0)
		{
			ret = Math.abs(get(0));
			for (int i=1; i<size(); i++)
				ret=Math.max (ret, Math.abs(get(i)));
		}
		return ret;
	}
	public double	  norm                   ()
	{
		double ret=0;
		for (int i=0; i<size(); i++)
			ret += get(i)*get(i);
		return Math.sqrt(ret);
	}
	public double	  norm2                  ()
	{
		double ret=0;
		for (int i=0; i<size(); i++)
			ret += get(i)*get(i);
		return ret;
	}
	public TVector    setNorm                (double nv          )
	{
		// Scales by nv/norm, so the result points the same way with length nv; e.g. (3,4) with
		// nv=1 becomes (0.6,0.8).
		operatorMultAssign (nv / norm())     ;
		return             this              ;
	}
	/**
	 * Replaces element i so that the whole vector has length |val|, keeping the sign of val. For
	 * example, with (3, x) and i=1, val=5, element 1 becomes 4.
	 */
	public TVector    normalizeElement       (double val, int  i)
	{
		double dSqSum=0d;
		for (int k=0; k<size(); k++)
			if  (i!=k)   dSqSum += get(k)*get(k);
		set (i, val<0 ? -Math.sqrt(val*val-dSqSum):Math.sqrt (val*val-dSqSum));
		return this;
	}
	/**
	 * Returns the sum of products of matching elements, e.g. (1,2,3) and (4,5,6) give 32.
	 */
	public static double crossProduct (TVector vtA  , TVector vtB   )
	{
		if (vtA.size() != vtB.size())
			VBException.stopHere();
		double ret=0;
		for (int i=0; i<vtA.size(); i++)
			ret+=vtA.get(i)*vtB.get(i);
		return ret;
	}
	/**
	 * Returns the candidate with the largest crossProduct against vtSignal; the element itself is
	 * returned, not a copy.
	 */
	public static TVector maxCrossProduct (TVector vtSignal, TVector ... vtSpectrum)
	{
		double arRes[] =new double[vtSpectrum  .length ];
		for   (int  i  =0; i<arRes.length; i++)
			arRes [  i]=crossProduct (vtSignal, vtSpectrum [i]);
		return vtSpectrum [DorsaVan_2.indexOfMax (arRes)];
	}
	public static TVector maxCrossProduct (TVector vtSignal, TBuffer bufSpectrum)
	{
		double arRes[] =new double[bufSpectrum .getLength()];
		for   (int  i  =0; i<arRes.length; i++)
			arRes [  i]= crossProduct (vtSignal   , bufSpectrum.vPointer()[i]);
		return bufSpectrum.vPointer()[DorsaVan_2.indexOfMax (arRes)];
	}
	public static TVector unitVectorDEG(double elevationDEG, double azimuthDEG)
	{
		// Each degree angle is divided by the degree-to-radian factor; the result has unit length,
		// with z = sin(elevation).
		return new TVector (Math.cos(elevationDEG/57.29577951308232)*Math.cos(azimuthDEG/57.29577951308232),
				Math.cos(elevationDEG/57.29577951308232)*Math.sin(azimuthDEG/57.29577951308232),
				Math.sin(elevationDEG/57.29577951308232));
	}
	//*************************************************
	//		METHODS
	public TVector    subVector	           (int    l,   int  len)
	{
		TVector vt;
		vt = new TVector ();
		for (int i=0; i<len; i++)
			vt.add(get(i+l));
		return vt;
	}
	/**
	 * Elements are moved down starting from index 0; with l ≥ 0, each source index i+l is read
	 * before any later step overwrites it.
	 */
	public TVector    subVectorAssign	   (int    l,   int  len)
	{
		for (int i=0; i<len; i++)
			set(i, get(i+l));
		setSize (len); // size is long AFTER assigning the elements!
		return this;
	}
	public double  []    toElevationAzimuthDEG  (double a2Src[])
	{
		return DorsaVan_2.operatorMultAssign (toElevationAzimuthRAD (a2Src), 57.29577951308232);
	}
	public double  []    toElevationAzimuthRAD  (double a2Src[])
	{	//Polar wird nicht ausgegeben!
		//azimuth = angle(V.x,V.y,0,1,0,0);        //Polar angle (AZIMUTH) within the x-y plane
		//elevation = atan2(V.z,sqrt(V.x^2+V.y^2)); //from HORIZONTAL plane
		if (size() != 3)
			VBException.stopHere();
		// The caller's array is reused when it has room for two values, so passing one avoids an
		// allocation.
		if (a2Src == null || a2Src.length < 2)
			a2Src = new double[2];
		// A zero vector has no direction; it is reported as elevation π/2 and azimuth 0.
		if (norm() == 0)
		{
			a2Src[0] = Math.PI/2;
			a2Src[1] = 0;
		}
		else
		{
			// The length of the x–y projection; it is zero only on the z axis, where the azimuth
			// is set to 0.
			double dMag = subVector (0,2)
					.norm ();
			if (dMag == 0) a2Src[1] = 0.0;
			else           a2Src[1] = Math.atan2(get (1), get (0));
			// For example, (1,1,0) gives azimuth π/4 and elevation 0.
			a2Src[0] = Math.atan2(get (2), dMag);
		}
		return a2Src;
	}
	public static TVector fromElevationAzimuthRAD(double dElev_rad, double dAzimuth_rad)
	{
		double dCosElev = Math.cos(dElev_rad);
		double dCosAzim = Math.cos(dAzimuth_rad);
		double dSinAzim = Math.sin(dAzimuth_rad);
		// This is the inverse of toElevationAzimuthRAD for unit vectors: elevation 0 and azimuth 0
		// give (1,0,0).
		return new TVector (new double[]{
				dCosElev * dCosAzim,
				dCosElev * dSinAzim,
				Math.sin (dElev_rad)
		});
	}
	public static TVector fromZenithAzimuthRAD(double dZenith_rad, double dAzimuth_rad)
	{
		double dSinZen = Math.sin(dZenith_rad);
		double dCosAzim = Math.cos(dAzimuth_rad);
		double dSinAzim = Math.sin(dAzimuth_rad);
		return new TVector (new double[]{
				dSinZen * dCosAzim,
				dSinZen * dSinAzim,
				Math.cos (dZenith_rad)
		});
	}
	public static double angle (TVector vtIn1 ,
			TVector vtIn2 )
{
		// Vectors with more than three elements are passed to VBException.stopHere.
		if (vtIn1 == null || vtIn2 == null || vtIn1.size() != vtIn2.size() || vtIn1.size() > 3)
				VBException.stopHere ("Bad argument(s)");

				double result = 0;
				double signum = 1.0;
				// The original size decides below whether the angle is signed.
				int    size   = vtIn1.size(); // original dimension, before 2D vectors are extended to 3D
				switch      (size)
				{
				// Zero- and one-element vectors yield 0.
				case  0:
				case  1:
					break;
				case  2: // hier koennte man indices Auswahlen mit z.B. subVector (1,2) usw. und dadurch 2D richtig bilden
					// A 2D vector is lifted to z = 0 and falls through to the 3D case on purpose.
					vtIn1 = new TVector (vtIn1.get(0), vtIn1.get(1), 0.0);
					vtIn2 = new TVector (vtIn2.get(0), vtIn2.get(1), 0.0);
				default:
					TVector vtResult = vtIn1.operatorVectorProduct (vtIn2);
					double  dPr      = crossProduct (vtIn1 , vtIn2 );
					// In 2D the z component of the cross product sets the sign, so (1,0) to (0,1)
					// gives +π/2 and the reverse order gives −π/2. In 3D the result stays in [0,
					// π].
					if (size < 3)	signum= Math.signum(vtResult.get (2));
					// atan2 of the cross-product length and the sum of products avoids the
					// precision loss of acos near 0 and π.
					result   = Math.atan2(signum*vtResult.norm (), dPr);
				}
				return result;
	}
	public double  angle(TVector vtIn2)
	{
		return  angle(this, vtIn2);
	}
	public static double angleDEG (TVector vtIn1 ,
			TVector vtIn2 )
	{
		return angle (vtIn1, vtIn2)*57.29577951308232;
	}
	public static void   subVector                      (int dFirst, int dCount, TBuffer bufDst)
	{
		for (int i=0; i<bufDst.getLength(); i++)
			bufDst.vPointer()[i].subVectorAssign(dFirst, dCount);
	}
	public static TBuffer operatorDirectionAnglesAssign           (TBuffer buf_azElZen                  )
	{
		//		asin(V_XYZ{2}/norm(V_XYZ))
		//		asin(V_XYZ{3}/norm(V_XYZ))
		//		asin(V_XYZ{1}/norm(V_XYZ))

		for (int i=0; i<buf_azElZen.getLength(); i++)
			buf_azElZen.vPointer ()[i].operatorDirectionAnglesAssign ();
		return  buf_azElZen;
	}
	public TVector operatorDirectionAnglesAssign            (                            )
	{
		if (size() != 3) VBException.stopHere();
		// After normalizing, each element is the sine of the angle between the vector and the
		// plane normal to that axis, so (0,0,5) becomes (0,0,π/2).
		setNorm(1);
		for (int i=0; i<size(); i++)
			set (i, Math.asin(get(i)));
		return this;
	}
	public TVector operatorMinus             (TVector vt  )
	{
		// The result has this vector's length; vt must be at least as long.
		TVector result = new TVector ();
		for          (int i       =0; i< size() ; i++)
		{
			double dVal =get(i)-vt.get(i);
			result.add (dVal);
		}
		return result;
	}
	public TVector operatorMinus             (            )
	{
		TVector result = new TVector ();
		for          (int i       =0; i< size() ; i++)
			result.add (-get(i));
		return result;
	}
	public TVector operatorMinusAssign       (TVector src )
	{
		if (size() != src.size()) VBException.stopHere("Different vector lengths: "+size()+" != "+src.size(), true);

		for (int i=0; i<size()  ; i++) set     (i, get(i) - src.get(i));
		return this;
	}
	public TVector operatorMinusAssign       (            )
	{
		for (int i=0; i<size()  ; i++) set     (i, -get (i));
		return this;
	}
	public static TVector operatorMinusAssign(TVector vt1, TVector vt2, TVector vtOut)
	{
		//////////////////////////////////////////////////////////////////////////////
		if (vtOut==  null) vtOut= new TVector (vt1);
		if (vt1.size() != vt2.size() || vt1.size() != vtOut.size())
			VBException.stopHere("Bad dimension", true);
		//////////////////////////////////////////////////////////////////////////////
		for   (int i = 0; i< vt1.size() ; i++)
		{
			vtOut.set (i, vt1.get (i)-vt2.get (i));
		}
		return vtOut;
	}
	public TVector copyFrom                  (TVector src )
	{
		setSize (src .size());
		for (int i=0; i<src.size(); i++) set     (i, src.get(i));
		return this;
	}
	public Object  clone(){
		return new TVector (this);
	}
	public TVector setValue(TVector src)
	{
		setSize (src.size());
		for (int i=0; i<src.size(); i++) set(i, src.get(i));

		return this;
	}
	public TVector setValue(double ... src)
	{
		setSize (src.length);
		for (int i=0; i<src.length; i++) set(i, src[i]     );

		return this;
	}

	public TVector operatorReverse() {
		TVector v = new TVector(this);
		// Negates a copy; this vector is left unchanged.
		v.operatorMultAssign(-1);
		return v;
	}
	public void operatorZero() {
		int size = this.size();
		for (int i=0; i<size; i++) this.set(i, 0.d);
	}
	public void operatorAbsAssign() {
		int size = this.size();
		for (int i=0; i<size; i++) this.set(i, Math.abs (this.get(i)));
	}
	public void operatorAssign(TComplex src) {
		setSize(2);
		operatorAssign (src.real, src.imag);
	}
	public String toString (COORDINATE_SYSTEM cs_out)
	{
		String ret = "";
		// Vectors that are not three-dimensional are always printed as a Cartesian list, whatever
		// mode is requested.
		if (cs_out == COORDINATE_SYSTEM.DECART || this.size() != 3)
		{
			int sz=size()-1;
			ret =        "[";
			int i;
			for (i=0; i<sz; i++)
				ret +=     String.format ("%g, ", get (i));
			// sz is −1 for an empty vector, which then prints as "[]".
			if (sz >= 0) ret +=  String.format ("%g", get (sz));
			ret +=       "]";
		}
		else
		{
			double []a4_elZenAz = toElevationAzimuthDEG (null);
			TUnit unZen = null;
			switch        (cs_out)
			{
			case SPHERIC_REA:
				unZen = new TUnit (String.format ("%c", TSystem.symbolsGreekSmall[0]+4), a4_elZenAz[0], TUnit.Unit.DEG);
				break;
			case SPHERIC_RZA:
				// The RZA form prints 90 minus the elevation, i.e. the angle from the z axis.
				unZen = new TUnit (String.format ("%c", 950), 90-a4_elZenAz[0], TUnit.Unit.DEG);
				break;
			default: VBException.stopHere("\n\tInvalid coordSys = "+cs_out, true);
			}
			// The output shows the length, then the first angle, then the azimuth; the same TUnit
			// object is renamed and reused for the azimuth.
			ret           = String.format("[%g{%s, ", norm(),
					unZen.toStringAlternative());

			unZen.setName(String.format("%c", 966)); // phi
			unZen.setValue(a4_elZenAz[1]);
			ret          += String.format("%s}]", unZen.toStringAlternative());
		}
		return ret;
	}
	public String toString ()
	{
		return toString(coordinateSystem);
	}
	public double sum() {
 double dSum = 0.0;
		int size = this.size();
		for (int i=0; i<size; i++) dSum += this.get (i);

		return dSum;
	}
	public TVector operatorRotateAroundTheAxis            (double dAngle_rad, TVector vtOrt)
	{
		// Builds the same axis–angle matrix as operatorRotateAssign, but as a TMatrix, and returns
		// the product as a new vector without changing this.
		TVector vtOrt_local= new TVector (vtOrt);
		vtOrt_local.setNorm (1.d);
		TMatrix rotationMatrix = new TMatrix (3, 3, TAnyType.DataType.DOUBLE);
		double cosAl =            Math.cos(dAngle_rad);
		double sinAl =            Math.sin(dAngle_rad);
		rotationMatrix.dPointer(0)[0] = cosAl
				+ vtOrt_local.get(0)*vtOrt_local.get(0)
				                                      *(1-cosAl);
		rotationMatrix.dPointer(0)[1] = vtOrt_local.get(0)*vtOrt_local.get(1)
				*(1-cosAl)- vtOrt_local.get(2)*sinAl;
		rotationMatrix.dPointer(0)[2] = vtOrt_local.get(0)*vtOrt_local.get(2)
				*(1-cosAl)+ vtOrt_local.get(1)*sinAl;
		rotationMatrix.dPointer(1)[0] = vtOrt_local.get(0)*vtOrt_local.get(1)
				*(1-cosAl)+ vtOrt_local.get(2)*sinAl;
		rotationMatrix.dPointer(1)[1] = cosAl
				+ vtOrt_local.get(1)*vtOrt_local.get(1)
				                                      *(1-cosAl);
		rotationMatrix.dPointer(1)[2] = vtOrt_local.get(1)*vtOrt_local.get(2)
				*(1-cosAl)- vtOrt_local.get(0)*sinAl;
		rotationMatrix.dPointer(2)[0] = vtOrt_local.get(0)*vtOrt_local.get(2)
				*(1-cosAl)- vtOrt_local.get(1)*sinAl;
		rotationMatrix.dPointer(2)[1] = vtOrt_local.get(1)*vtOrt_local.get(2)
				*(1-cosAl)+ vtOrt_local.get(0)*sinAl;
		rotationMatrix.dPointer(2)[2] = cosAl
				+ vtOrt_local.get(2)*vtOrt_local.get(2)
				                                      *(1-cosAl);
		return rotationMatrix.operatorMult(this);
	}
	public TVector operatorRotateAroundTheAxisAssign      (double dAngle_rad, TVector vtOrt)
	{
		// The rotated result is computed fully first and then copied in.
		setValue (operatorRotateAroundTheAxis(dAngle_rad, vtOrt));
		return this;
	}
	public TVector operatorOrthogonal (TVector vtDst)
	{
		// The output starts as a copy of this, so it has the same size.
		if (vtDst == null) vtDst = new TVector (this);
		else               vtDst.setValue(this);

		/////////////////////////////////////////////////////////////////////////////////////////////////
		int iFirstNot0 = -1;
		for (int i=0; i<size(); i++)
			if (get(i) != 0)
			{
				iFirstNot0 = i;
				break;
			}
		/////////////////////////////////////////////////////////////////////////////////////////////////
		if (iFirstNot0 < 0) vtDst.set(vtDst.size()-1, 1.d);
		else
		{
			double dSum = 0;
			for    (int i=0; i<vtDst.size();i++)
			{
				// Every other element becomes 1, and the first non-zero element is solved so that
				// the sum of products with this vector is zero. For example, (2,1,1) gives
				// (−1,1,1) before normalizing.
				if (i != iFirstNot0) //  + for others - for 1 (positive filde sign)
				{
					dSum+=get(i);
					vtDst.set (i, 1.d);
				}
			}
			vtDst.set(iFirstNot0, -dSum/get(iFirstNot0));
		}
		vtDst.setNorm(1.);
		return vtDst;
	}
	public String toStringPrintable()
	{
		// Replaces three special characters in the text with ASCII words or letters so the output
		// can be printed anywhere.
		return toString()
				.replaceAll (String.format("%c",  949), "el")
				.replaceAll (String.format("%c",  966), "az")
				.replaceAll (String.format("%c",  176), "o");
	}
}
