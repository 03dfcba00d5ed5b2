package ZendaLix;

/**
 * The checked exception of the toolkit, and its stopHere() reports.<br>
 * stopHere() prints the message and the place it was called from on System.err, then returns:
 * the callers go on with their fallback code after it.
 */
public class VBException extends Exception {

	private static final long serialVersionUID = 1313L;

	/** An error code given by the thrower, 0 when none. */
	private int code = 0;

	public VBException(String message) {
		super(message);
	}

	public VBException(String message, int code) {
		super(message);
		this.code = code;
	}

	/**
	 * @return the first line of the message
	 */
	public String getMessageShort() {
		String s = getMessage();
		if (s == null)
			return getClass().getSimpleName() + (code != 0 ? " " + code : "");
		s = s.trim();
		int i = s.indexOf('\n');
		return i < 0 ? s : s.substring(0, i);
	}

	public static void stopHere() {
		report(null, null, false);
	}

	public static void stopHere(String message) {
		report(message, null, false);
	}

	public static void stopHere(Object object) {
		report(String.valueOf(object), null, false);
	}

	/**
	 * @param showStack true: the whole call stack is printed, false: only the calling place
	 */
	public static void stopHere(String message, boolean showStack) {
		report(message, null, showStack);
	}

	public static void stopHere(String message, Exception e, boolean showStack) {
		report(message, e, showStack);
	}

	private static void report(String message, Exception e, boolean showStack) {
		StackTraceElement[] stack = new Throwable().getStackTrace();
		// stack[0] is report(), stack[1] stopHere(), stack[2] its caller
		String where = stack.length > 2 ? stack[2].toString() : "?";
		System.err.println("stopHere at " + where + (message == null ? "" : ": " + message));
		if (showStack)
			for (int i = 3; i < stack.length; i++)
				System.err.println("\tat " + stack[i]);
		if (e != null)
			e.printStackTrace();
	}
}
