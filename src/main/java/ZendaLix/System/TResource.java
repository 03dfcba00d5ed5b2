/*
 * Finds a named resource for a main class: first through the class's resource lookup, then as a
 * path in the working directory. It can load an image from the URL it finds. When the lookup falls
 * back to the working directory, it records the file, which getFile then returns. ensureLibrary
 * prints whether a library file exists in the first entry of java.library.path.
 */
package ZendaLix.System;

import ZendaLix.TUnit;
import ZendaLix.VBException;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import javax.imageio.ImageIO;

public class TResource extends TUnit {

    public TResource(Class<?> mainClass) throws VBException {

	super();
	this.mainClass = mainClass;
	// A null class is rejected here, so every instance holds a non-null mainClass.
	if (this.mainClass == null)
	    throw new VBException(TSystem.className(this)+": mainClass = "+mainClass);
    }

    public TResource() throws VBException {

	// When TSystem.mainClassObject is null, this passes null, and the constructor above throws.
	this((TSystem.mainClassObject == null) ? null : TSystem.mainClassObject.getClass());
    }

    private Class<?> mainClass = null;
    private File     file      = null;

    public final File getFile() {

	return file;
    }

    /**
     * For any class within a given package, find a given Resource
     */

    public static TUnit resourceFile(Class<?> aClass, String fileName, String aFolder) {

	// Returns null unless the class and file name are both given and the resource exists. For
	// class Foo, file "a.png" and a null folder, the path is "Resources/a.png" and the second text
	// is "jar xvf Foo.jar Resources/a.png".
	TUnit uResFile = null;
	if ((aClass != null) && (fileName != null)) {
	    String path = ((aFolder == null) ? "Resources" : aFolder)+"/"+fileName;
	    URL url = aClass.getResource(path);
	    if (url != null) {
		String uQ = ""+url;
		String uA = "jar xvf "+aClass.getSimpleName()+".jar "+path;
		uResFile = new TUnit(uQ, uA, TUnit.Unit.NONE);
	    }
	}
	return uResFile;
    }

    /**
     * 1. Find the given path in Resources 2. Find the given path in current Directory
     */
    public URL getURL(String path) {

	// Class.getResource resolves a path relative to the class's package unless the path starts
	// with "/".
	URL url = (mainClass == null) ? null : mainClass.getResource(path);

	if (url == null) {
	    File aFile = new File(path);
	    if (aFile.exists()) {
		// file is set only on this fallback, so after a class-path hit getFile still returns
		// whatever an earlier call left there.
		file = aFile;
		try {
		    url = new URL("file:"+aFile.getAbsolutePath());
		} catch (MalformedURLException e) {
		    // A malformed URL is printed and the method returns null.
		    e.printStackTrace();
		}
	    }
	}

	return url;
    }

    /**
     * For any class within a given package, find a given Resource
     */

    public static URL getURL(Class<?> aClass, String path, String name) {

	URL tURL = null;
	if ((aClass != null) && (path != null)) {
	    if (name == null)
		name = "Resources";
	    // The folder name defaults to "Resources" and goes before the path, as in resourceFile.
	    tURL = aClass.getResource(name+"/"+path);
	}
	return tURL;
    }

    public BufferedImage getImage(String path) {

	BufferedImage image = null;
	URL url = getURL(path);

	if (url != null) {
	    try {
		// A read failure is printed and the method returns null; ImageIO.read also returns null
		// when no reader handles the data.
		image = ImageIO.read(url);
	    } catch (IOException e) {
		e.printStackTrace();
	    }
	}

	return image;
    }

    /**
     * Looks for the library in the first entry of java.library.path and reports the result.
     */
    public boolean ensureLibrary(String libraryName) {

	final boolean verbose = true;
	int ip;
	String s = System.getProperty("java.library.path"), d = null;

	// Only the part before the first platform path separator is checked.
	if ((ip = s.indexOf(File.pathSeparator)) >= 0)
	    d = s.substring(0, ip);
	else
	    d = s;
	File libraryPath = new File(d);
	if (libraryPath.exists() && libraryPath.isDirectory()) {
	    File libFile = new File(libraryPath.getAbsolutePath()+File.separator+libraryName);
	    if (verbose)
		System.out.println("\n\t\t\tlibFile '"+libFile.getAbsolutePath()+"' does "+((libFile.exists()) ? "" : "not")+" exist.");
	    if (!libFile.exists()) {
		// The resource lookup result is only printed, not used to copy or load anything.
		TUnit resource = resourceFile(mainClass, libraryName, null);
		if (verbose)
		    System.out.println("\n\t\t\tuResFile = "+resource);
	    }
	}
	// The result is true whether or not the library was found.
	return true;
    }
}
