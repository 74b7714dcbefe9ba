package tellevia.sql;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Formats dates as the text a DATETIME column takes.
 */
public class SQLTimeFormatConverter {
	private SQLTimeFormatConverter() {
	}

	/**
	 * @return the date in this JVM's time zone, for example "2026-12-16 23:45:01"
	 */
	public static String convertDateToString(Date date) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
	}
}
