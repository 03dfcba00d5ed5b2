package ZendaLix.System;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Runs a command and keeps its exit code and output lines.<br>
 * The command runs when execute() is called, or the first time a result is asked for.
 * A command line is run by /bin/sh -c; a program with its arguments is run as it is.
 */
public class CommandUnix {

	private final List<String> command;
	private final boolean printOnTheFly;
	private final ArrayList<String> linesOut = new ArrayList<String>();
	private int retCode = -1;
	private boolean executed = false;
	private Process process = null;

	public CommandUnix(String cmdLine) {
		this(cmdLine, false);
	}

	public CommandUnix(String cmdLine, boolean printOnTheFly) {
		this.command = Arrays.asList("/bin/sh", "-c", cmdLine);
		this.printOnTheFly = printOnTheFly;
	}

	public CommandUnix(String program, String[] args) {
		this(program, args, false);
	}

	public CommandUnix(String program, String[] args, boolean printOnTheFly) {
		this.command = new ArrayList<String>();
		this.command.add(program);
		this.command.addAll(Arrays.asList(args));
		this.printOnTheFly = printOnTheFly;
	}

	/**
	 * Runs the command, again on each call, waiting for its end.
	 * @return the exit code, -1 when it could not be started
	 */
	public int execute() {
		executed = true;
		linesOut.clear();
		retCode = -1;
		try {
			process = new ProcessBuilder(command).redirectErrorStream(true).start();
			process.getOutputStream().close();
			BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
			for (String s = reader.readLine(); s != null; s = reader.readLine()) {
				linesOut.add(s);
				if (printOnTheFly)
					TSystem.println(s);
			}
			retCode = process.waitFor();
		} catch (IOException e) {
			linesOut.add(e.getMessage());
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		} finally {
			close();
		}
		return retCode;
	}

	public int getRetCode() {
		if (!executed)
			execute();
		return retCode;
	}

	public ArrayList<String> getLinesOut() {
		if (!executed)
			execute();
		return linesOut;
	}

	/** Ends the command's process if it still runs. */
	public void close() {
		if (process != null) {
			process.destroy();
			process = null;
		}
	}

	@Override
	public String toString() {
		if (!executed)
			execute();
		return String.join(" ", command) + " -> " + retCode + (linesOut.isEmpty() ? "" : "\n" + String.join("\n", linesOut));
	}
}
