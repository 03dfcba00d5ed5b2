package ZendaLix.System;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.Vector;

public class TextFile extends File {

    private static final long serialVersionUID = 7919845624693683145L;

    public TextFile(String filePath){
	super(filePath);
    }
    
    public TextFile(File f){
	super(f.getAbsolutePath());
    }

    private BufferedReader in = null;
    
    private BufferedReader getReader(){
	// The reader is opened once and kept, so a later readLines continues where the earlier one
	// stopped until close() drops it.
	if (in == null) {
	    try {
		in = new BufferedReader(new FileReader(getAbsolutePath()));
	    } catch (FileNotFoundException e) {
		e.printStackTrace();
	    }
	}
	return in;
    }
    
    public Vector<String> readLines(boolean ignoreblank) {
	Vector<String> result = new Vector<String>();
	String inputLine = null;
	try {
	    inputLine = getReader().readLine();
	} catch (IOException e1) {
	    e1.printStackTrace();
	    // A read error makes the whole result null rather than a partial list.
	    result = null;
	}
	while (inputLine != null) {
	    result.add(inputLine);
	    try {
		inputLine = getReader().readLine();
	    } catch (IOException e) {
		e.printStackTrace();
		inputLine = null;
		result = null;
	    }
	}
	return result;
    }

    public void close() {
	// close() and finalize() share one path, and both leave in null so the next read opens the
	// file again.
	finalize();
    }

    @Override
    public void finalize() {
	if (in != null) {
	    try {
		in.close();
	    } catch (IOException e) {
		e.printStackTrace();
	    }
	    in = null;
	}
    }
}
