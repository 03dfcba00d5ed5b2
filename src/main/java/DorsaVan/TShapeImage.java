package DorsaVan;

import ZendaLix.TAnyData;
import ZendaLix.TAnyType;
import ZendaLix.TBuffer;
import ZendaLix.TUnit;

/**
* Represents a radio image by means of a set of linear elements, <br>
* their correlation data, <br>
* and the direction of arrival of the phase centre.
*/
public class TShapeImage extends TAnyData
{
	//!
	//! Construction
	//!
	//! \param [in] $1	Line elements
	//!	\param [in] $2	Mutual linear correlations
	//! \param [in] $3	Direction of arrival of a phase center
	//! \param [in] $4	Scale factor units
	public TShapeImage(TBuffer b, TBuffer c, TVector u, TUnit w)
	{
		// The data is b itself, shaped as one dimension of b's length.
		super(
			b, 
			new int[]{
				b.getLength()
			}
		);
		
		bLines = b;
		cData = c;
		doaVector = u;
		kUnit= w;
		
		angSigmas2 = new TBuffer(TAnyType.DataType.DOUBLE, TUnit.Unit.RAD, bLines.getLength());
		planeNormals = new TBuffer(TAnyType.DataType.VECTOR, TUnit.Unit.AU, bLines.getLength());
		
		planeNormals.copyFrom(bLines);
		
		int i, n = bLines.getLength();
		for(i=0; i < n; i++){
			// Each normal is the cross product of a line element with the direction of arrival.
			planeNormals.vPointer()[i].operatorVectorProductAssign(doaVector);
			
			double logAmpl = Math.log(cData.cPointer()[i].abs());
			
			// angSigmas2 = -ln|c| / (|b x u| * k)^2. Example: |c| = e^-1 and |b x u| * k = 2 give
			// 1/4 = 0.25. |c| = 1 gives 0, |c| > 1 a negative value, and a zero cross product
			// divides by zero.
			angSigmas2.dPointer()[i]= planeNormals.vPointer()[i].abs() * kUnit.getValueDouble();
			angSigmas2.dPointer()[i] *= angSigmas2.dPointer()[i];
			angSigmas2.dPointer()[i] = -logAmpl / angSigmas2.dPointer()[i];
		}
	}

	/**
	 \brief	Line elements
	 */
	private TBuffer bLines;
	/**
	 \brief	Mutual linear correlations
	 */
	private TBuffer cData;

	private TBuffer angSigmas2 = null;
	private TBuffer planeNormals = null;

	/**
	 \brief	Direction of arrival of a phase center
	 */
	private TVector doaVector;

	/**
	 \brief	Interpolates original blob intensity from its sample's data
	 */
	public double interpolateBlobIntensity(TVector dot)
	{
		double	retVal = 1.0;
		
		
		double	angVal, angLess0=0.0,threshold=0.0;
		double	angLess1=Math.PI / 2;
		double	angLess2=Math.PI / 2;
		int		less1 = -1;
		int		less2 = -1 ;

		double	dSigma;
		double 	fi = 0.0, fiBar;
		double 	zero_fi = 0.0;
		double	arg;
		int		i, n;

		TVector		normalVector;
		
		n = bLines.getLength()  ;

		normalVector = dot.operatorMinus(doaVector);
		// A dot within 1e-13 of the direction of arrival returns full intensity.
		if(normalVector.norm() < 1.e-13) retVal = 1.0;
		else{
			// two nearest planes by angle
			for (i = 0; i < n; i++){
				// asin|sin| folds the angle into [0, pi/2], so a normal and its opposite count as
				// the same plane.
				angVal = Math.asin(Math.abs(Math.sin(planeNormals.vPointer()[i].angle(normalVector)))) ;
				if(angVal <angLess1)
				{
					angLess2=angLess1;
					angLess1=angVal;

					less2=less1;
					less1=i;					
				}
				else if(angVal <angLess2)
				{
					// closer than the second nearest only
					angLess2=angVal;
					less2=i;
				}
			}
			if(less2<0)
			{
				if(less1<0){
					dSigma=Math.PI / 2;
					fi=0.0;
				}
				else{
					dSigma=angSigmas2.dPointer()[less1];
					fi=bLines.vPointer()[less1].operatorScalarProduct(doaVector);
				}
			 }
			 else{
				threshold=(angSigmas2.dPointer()[less2]-angSigmas2.dPointer()[less1])/(angLess2-angLess1);
				 fiBar=(bLines.vPointer()[less2].operatorScalarProduct(doaVector)
					 -bLines.vPointer()[less1].operatorScalarProduct(doaVector))/(angLess2-angLess1);
				 // Equal angles for the two planes make the slope infinite; the nearest plane's
				 // values are then used as they are.
				 if(Double.isInfinite(threshold) || angLess2 == angLess1)
				 {
					dSigma=angSigmas2.dPointer()[less1];
					fi=bLines.vPointer()[less1].operatorScalarProduct(doaVector);
				 }
				 else{
					// linear extrapolation to zero angle
					fi=bLines.vPointer()[less1].operatorScalarProduct(doaVector)
						+(zero_fi - angLess1)*fiBar;
					dSigma= angSigmas2.dPointer()[less1] +(zero_fi - angLess1)*threshold;
				 }
			 }
			 arg = fi * kUnit.getValueDouble() * normalVector.norm() / dSigma;
			 // A Gaussian falloff in (0, 1]; arg = 1 gives about 0.368. A point source (sigma 0) with
			 // no phase term (at the zenith) gives 0/0: it has no intensity beside its direction.
			 retVal = Double.isNaN(arg) ? 0.0 : Math.exp(-(arg * arg));
		 }
		return retVal;
	}
	private TUnit kUnit;
}
