package ZendaLix.System;

/**
 * A TDebugStopWatch that is started explicitly and prints its report.
 */
public class StopWatch extends TDebugStopWatch {

	private static final long serialVersionUID = 1313L;

	/** Sets the reference time of the next lap to now. */
	public void start() {
		nanoSeconds = System.nanoTime();
	}

	/** Prints the laps and returns the report. */
	public String report() {
		String s = report(null, false);
		TSystem.println(s);
		return s;
	}
}
