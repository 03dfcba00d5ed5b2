/*
 * Binds a native 2-D MEM routine and checks its result afterwards. The static block loads the
 * library for the current platform once, when the class is loaded. call_mem2dJC passes all arrays
 * to the native method and then may rewrite the status in ptrfint[0]. getErrorMessage turns such a
 * status into text and returns null for status 1 only. call_mem2dJC sets two codes of its own: -1
 * when the native call throws an Exception, and -11 for input it judges flat.
 */
package PrivaRex;

import ZendaLix.System.TSystem;
import ZendaLix.VBException;

public class tmem2d
{
	static
    {
		String s = "java.library.path";
		System.out.println(s + " = " + System.getProperty(s));
		
		// Only the mac and linux cases load a library; every other system goes to stopHere with
		// the system name.
		switch(TSystem.eSystem)
		{
			case Smac:
				System.loadLibrary("MEM2dJCmac");
				break;
			case Slinux:
				System.loadLibrary("MEM2dJClinux64");
				break;
			default:
				VBException.stopHere("Unimplemented for system " + TSystem.eSystem, true);
				break;
		}
    }

	public static void call_mem2dJC(int nx, int ny, int newdata, double[] inptr, int[] parms, int[] ptrint, double[] ptrfdbl, double[] aptrfdbl2, int[] ptrfint)
	{
		
		// ptrfint[0] carries the status back from native code; any Exception becomes status -1,
		// which getErrorMessage reports as a memory error.
		try { mem2dJC(nx,ny,newdata,inptr,parms,ptrint,ptrfdbl,aptrfdbl2,ptrfint); }
		catch(Exception e) { ptrfint[0] = -1; }
		
		if(ptrfint[0]==1)  // Successful return: check whether the input data is flat
		{
			
			int ptrfintReturn = ptrfint[0];
			ptrfint[0] = -11; // Set to flat-data return code
			double dAnyPos = -1.0;
			
			// The first positive sample is the reference, and status 1 is restored once a later
			// positive sample differs from it by more than 10% of it. For example, with {0, 5,
			// 5.2, 6} the value 5.2 is 4% off and 6 is 20% off, so the status returns to 1. Zero
			// and negative samples are skipped, so input with no positive value stays at -11.
			for(int i=0; i<inptr.length; i++)
			{
				if(inptr[i]>0.0)
				{
					if(dAnyPos < 0)
					{
						dAnyPos = inptr[i];
					}
					else if(Math.abs(dAnyPos - inptr[i])/dAnyPos > 0.1) // Clearly different values mean the data is not flat
					{
						ptrfint[0] = ptrfintReturn;
						break;
					}
				}
			}
		}
		
	}
	
	private static native void mem2dJC(int nx, int ny, int newdata, double[] inptr, int[] parms, int[] ptrint, double[] ptrfdbl, double[] aptrfdbl2,int[] ptrfint);
	    
	
	public static String getErrorMessage(int nError)
	{
		final String sMEM = "MEM: ";
		String s;
		
		// Codes 2 to 5 carry the solver's info texts; any code not listed falls to the default
		// message.
		switch(nError)
		{
			case -37: s = sMEM+ String.format("#%d: Interrupted.", nError); break;
			case -13: s = sMEM+ String.format("#%d: Timeout.", nError); break;
			case -11: s = sMEM+ String.format("#%d: Flatter.", nError); break;
			case -1: s = sMEM+ String.format("#%d: Memory error in C code.", nError); break;
			case 0: s = sMEM+ String.format("#%d: improper input parameters.", nError); break;
			case 1: s = null; break; // ok
			case 2: s = sMEM+ String.format("#%d: number of calls to fcn with iflag = 1 has reached maxfev.", nError); break;
			case 3: s = sMEM+ String.format("#%d: xtol is too small. no further improvement in the approximate solution x is possible.", nError); break;
			case 4: s = sMEM+ String.format("#%d: iteration is not making good progress, as measured by the improvement from the last five jacobian evaluations.", nError); break;
			case 5: s = sMEM+ String.format("#%d: iteration is not making good progress, as measured by the improvement from the last ten iterations.", nError); break;
			default: s = sMEM+ String.format("Invalid/unrecognized value of info/errorCode = %d.", nError); break;
		}
		return s;
	}
}
