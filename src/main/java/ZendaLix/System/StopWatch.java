package ZendaLix.System;

import ZendaLix.TDateTime;

import java.util.Vector;

/**
 * Laps started explicitly: each lap keeps the time since start() or the previous lap, and the
 * report is printed.
 */
public class StopWatch extends Vector<String> {

	private static final long serialVersionUID = 1313L;

	private long nanoSeconds = System.nanoTime();

	/** Sets the reference time of the next lap to now. */
	public void start() {
		nanoSeconds = System.nanoTime();
	}

	/** Keeps the time since the reference, named idString ("Lap" for null), and resets it. */
	public void lap(String idString) {
		add((idString == null ? "Lap" : idString) + ": " + TDateTime.toStringTimeDelta(1e-9 * (System.nanoTime() - nanoSeconds)));
		nanoSeconds = System.nanoTime();
	}

	/** Prints the laps and returns the report. */
	public String report() {
		String s = "\n   >>>>>>>>>>>>> StopWatch <<<<<<<<<<<<<\n" + String.join("\n", this) + "\n   <<<<<<<<<<<<< StopWatch >>>>>>>>>>>>>\n";
		TSystem.println(s);
		return s;
	}
}
