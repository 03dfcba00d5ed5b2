/*
 * Holds a command text together with its collected output, error text and exit code. execute
 * passes the command to TSystem.doCMD and returns the code. send writes only the command text to a
 * TCP socket and collects any connection errors in stdERR.
 */
package ZendaLix.System;

import ZendaLix.System.IO.TAnyEndianFileOutputStream;

import java.io.IOException;
import java.net.Socket;

public class TUnixCommand {
	public TUnixCommand(String command) {
		this.command = command;
	}
	
	public TUnixCommand(TUnixCommand copy) {
		this.command = copy.command;
		this.sender = copy.sender;
		this.stdOUT = copy.stdOUT;
		this.stdERR = copy.stdERR;
		this.ip = copy.ip;
		this.errorCode = copy.errorCode;
	}

	public String command = "", sender = null, stdOUT = "", stdERR = "", ip = null;
	/**
	 * 13 is what execute returns when doCMD leaves errorCode unchanged.
	 */
	int errorCode = 13;

	/**
	 * Appends a line to stdOUT (err == 0) or stdERR (err == 1).
	 */
	public void addLine(final int err, final String line) {
		// Any other err value is ignored; the first line goes in without a leading newline.
		switch (err) {
		case 0:
			if (stdOUT == null || stdOUT.length() <= 0)
				stdOUT = line;
			else
				stdOUT += "\n" + line;
			break;
		case 1:
			if (stdERR == null || stdERR.length() <= 0)
				stdERR = line;
			else
				stdERR += "\n" + line;
			break;
		}
	}

	public int execute(final boolean print) {
		TSystem.doCMD(this);
		if (print)
			TSystem.println(toString());
		return errorCode;
	}

	public void send(String host,final int port) {
			Socket outSocket = null;
			// stdERR is cleared so that afterwards it holds only this send's errors.
			stdERR = "";
			try {
				outSocket = new Socket(host, port);
				TAnyEndianFileOutputStream out = new TAnyEndianFileOutputStream(outSocket.getOutputStream(), true);
				out.write(command);
				out.close();
				out = null;
			} catch (final IOException e) {
				addLine(1, e.toString());
			}
			// The socket is closed separately from the stream, and a close error is also appended
			// to stdERR.
			if (outSocket != null) {
				try {
					outSocket.close();
				} catch (final IOException e) {
					addLine(1, e.toString());
				}
				outSocket = null;
			}
	}

	@Override
	public String toString() {

		// Null fields show as "null", and the sender line is left out entirely when sender is
		// null.
		return String.format("<<< %s: command = '%s'\n%s errorCode = %d\n stdOUT = '%s'\n stdERR = '%s'\n>>>", this.getClass().getName(), command == null ? "null" : command, sender == null ? "" : " sender = " + sender + "\n", errorCode, stdOUT == null ? "null" : stdOUT, stdERR == null ? "null" : stdERR);
	}
}
