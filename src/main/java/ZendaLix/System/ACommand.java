package ZendaLix.System;

import ZendaLix.System.IO.TAnyEndianFileInputStream;
import ZendaLix.System.IO.TAnyEndianFileOutputStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Vector;

/**
 * A TCP command server: it serves on the given port from its construction on, on a daemon thread.<br>
 * For each client that connects it reads the client's line into getLinesOut() and calls getReply(),
 * one client at a time.
 */
public class ACommand {

	/** The command word this server answers to. */
	protected final String command;
	/** The connection of the client being served, and its streams. */
	protected Socket client = null;
	protected TAnyEndianFileInputStream is = null;
	protected TAnyEndianFileOutputStream os = null;
	/** The result code of the last request, set by getReply(). */
	protected int retCode = 0;

	private final Vector<String> linesOut = new Vector<String>();
	private final Vector<String> linesErr = new Vector<String>();
	private final PrintStream log;
	private ServerSocket server = null;
	/** How long the first line of a client is waited for, in milliseconds. */
	private static final long TIMEOUT_FIRST_LINE = 10000;

	/**
	 * @param command the command word
	 * @param host the address to serve on, null: every address of this machine
	 * @param port the port to serve on
	 * @param options not used
	 * @param log where the connections are logged, null: nowhere
	 */
	public ACommand(String command, String host, int port, Object options, PrintStream log) {
		this.command = command;
		this.log = log;
		try {
			server = host == null ? new ServerSocket(port) : new ServerSocket(port, 50, InetAddress.getByName(host));
			Thread thread = new Thread(this::serve, getClass().getSimpleName() + " " + command + ":" + port);
			thread.setDaemon(true);
			thread.start();
		} catch (IOException e) {
			linesErr.add(e.getMessage());
			TSystem.println("%s '%s': can't serve on port %d: %s", TSystem.className(this), command, port, e.getMessage());
		}
	}

	private void serve() {
		while (!server.isClosed()) {
			try {
				Socket socket = server.accept();
				synchronized (this) {
					client = socket;
					is = new TAnyEndianFileInputStream(socket.getInputStream(), true);
					os = new TAnyEndianFileOutputStream(socket.getOutputStream(), true);
					if (log != null)
						log.println(command + ": client " + toStringClient());
					linesOut.clear();
					try {
						read(is, linesOut, TIMEOUT_FIRST_LINE);
						getReply();
					} finally {
						close();
					}
				}
			} catch (Exception e) {
				if (!server.isClosed())
					e.printStackTrace();
			}
		}
	}

	/**
	 * Answers the client; overridden by the users of the command.
	 * @return true when the request was handled
	 */
	protected boolean getReply() {
		retCode = 1;
		os.writeln(String.format("%s:%s", getLine(linesOut, -1), "invalid command"));
		return true;
	}

	public Vector<String> getLinesOut() {
		return linesOut;
	}

	public Vector<String> getLinesErr() {
		return linesErr;
	}

	/**
	 * @param index the line's index, -1: the last line
	 * @return the line, "" when there is none
	 */
	public String getLine(Vector<String> lines, int index) {
		if (index < 0)
			index += lines.size();
		return (index >= 0 && index < lines.size()) ? lines.get(index) : "";
	}

	/**
	 * Reads a line into lines, waiting at most timeout milliseconds for it.
	 * @return the line, null if none came
	 */
	public String read(InputStream in, Vector<String> lines, long timeout) {
		String s = null;
		try {
			s = (in instanceof TAnyEndianFileInputStream) ? ((TAnyEndianFileInputStream) in).readln(timeout)
					: new TAnyEndianFileInputStream(in, true).readln(timeout);
		} catch (IOException e) {
			linesErr.add(e.getMessage());
		}
		if (s != null)
			lines.add(s);
		return s;
	}

	/** Adds a message line to lines. */
	public void read(String message, Vector<String> lines) {
		lines.add(message);
		if (log != null)
			log.println(message);
	}

	/** Closes the connection of the client being served. */
	public void close() {
		if (client == null)
			return;
		os.close();
		is.close();
		try {
			client.close();
		} catch (IOException e) {
			linesErr.add(e.getMessage());
		}
	}

	/** @return the address of the client being served */
	public String toStringClient() {
		return client == null ? "none" : client.getInetAddress() + ":" + client.getPort();
	}
}
