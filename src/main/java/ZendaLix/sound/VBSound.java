/*
 * Finds system sound files and plays one through a shell script. The sound root is chosen by
 * platform; getSoundDirectories walks every readable subdirectory below it recursively, and
 * listSoundFiles scans each of those for names ending in one of the listed extensions, printing
 * each match with its running number. play passes a file path to a script run through
 * TSystem.doCMD.
 */
package ZendaLix.sound;

import ZendaLix.System.TSystem;
import ZendaLix.TParameterBlock;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Vector;

/**
 *  VBSound.java
 */
public class VBSound extends TParameterBlock {

	private static final long serialVersionUID = -8459408190612163718L;

	// ====================================================================================
	//  static data
	// ====================================================================================
    public static final String[]
            soundFileExtentions      =  {   "aiff",
                                            "ogg",
                                            "oga",
                                            "wav",
                                        }                                 ;

	// ====================================================================================
	//  static methods
	// ====================================================================================
	/**	@return	root directory of the system sounds
	 */
	public static final File getSoundRootDirectory()	{
		// Mac systems use /System/Library/Sounds, all others /usr/share/sounds.
		return new File(TSystem.isMac()?"/System/Library/Sounds":"/usr/share/sounds");
														}

	/**	@return	v
	 */
	public static final Vector<File> getSoundDirectories(){
		Vector<File>		v	= new Vector<File>()		;
		File				d	= getSoundRootDirectory();
		
		// Only subdirectories are collected, not the root itself, so files placed directly in the
		// root are not scanned.
		if(d != null && d.isDirectory() && d.canRead())	{
			v				= listSubDirs(d, v)			;
		}

		return v		;
														}

	/**	@param	d
	 *	@param	v
	 *	@return	v
	 */
	private static final Vector<File> listSubDirs(File d ,Vector<File> v)			{
				
		if(v == null) v		= new Vector<File>()	;
		
		if(d != null && d.isDirectory() && d.canRead())	{
				File[] f 		= d.listFiles()			;
			// gets subdir list:
    		if(f != null)			
    			for(int i=0; i<f.length; i++)			{
    				if(f[i].isDirectory() && f[i].canRead())	{
    					v.add(f[i])		;
    					// Depth-first: each readable subdirectory is added before its own
    					// children, all into the same vector.
    					listSubDirs(f[i], v)	;
														}
														}
														}
		
      	return v	;
														}

	/**	@return	v
	 */
	public static final Vector<File> listSoundFiles()				{

		FilenameFilter	filefilter	=	
			new FilenameFilter(){
	
				public boolean accept(File dir, String name){
					name			= name.toLowerCase()	;
					boolean			ok	= false				;
					// Stops at the first matching extension; e.g. "Ping.AIFF" is lowercased to
					// "ping.aiff" and matches "aiff".
					for(int i=0; !ok && i<soundFileExtentions.length; ok =name.endsWith("."+soundFileExtentions[i]), i++);
					return ok	;
														 }
								}	  						;
    

	    Vector<File>		v		= new Vector<File>()	;
	    Object[]			o		= null					;
    Vector<File>		vd				= getSoundDirectories();
    
    if(vd				!= null)		{
    	
	    for(int i=0; i<vd.size(); i++)	{
    		// gets dir list:
			o 			= ((File) vd.get(i)).listFiles(filefilter);
    		// listFiles returns null when a directory cannot be read, and such directories are
    		// skipped.
    		if(o		!= null)
    			for(int j=0; j<o.length; j++)	{
    				// copies dir list:
    				v.add((File)o[j])			;
    				// prints dir list:
    				TSystem.println("%d) '%s'", v.size(),((File)o[j]).getName());
											    }
											}
										}
	    return v;
												 }


	/**	@param	soundFile
	 *	@param wiatFor
	 */
	public static final void play(String soundFile, boolean wiatFor)		{
		String			cmd;
		cmd = "paPlay.bash";
		// With a null soundFile the script runs without an argument.
		if(soundFile != null)			{
			cmd			+= " "+soundFile;
		}
		// doCMD waits unless asked to return at once
		TSystem.doCMD(cmd, null, !wiatFor);
			
	}

}
