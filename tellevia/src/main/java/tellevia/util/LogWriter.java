package tellevia.util;

/**
 * Writes log lines to standard error. DEBUG lines are written only when the system property
 * tellevia.debug is true.
 */
public class LogWriter {
	public static final String DEBUG_PROPERTY = "tellevia.debug";

	private LogWriter() {
	}

	/**
	 * Writes one line: the level, then the items one after another.
	 */
	public static void qwrite(String level, Object... items) {
		if (level.equals("DEBUG") && !Boolean.getBoolean(DEBUG_PROPERTY))
			return;
		StringBuilder line = new StringBuilder(level).append(' ');
		for (Object item : items)
			line.append(item);
		System.err.println(line);
	}
}
