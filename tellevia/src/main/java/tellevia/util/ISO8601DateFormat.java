package tellevia.util;

import java.text.ParseException;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.format.DateTimeParseException;
import java.time.temporal.TemporalAccessor;
import java.util.Date;

/**
 * Reads ISO 8601 date and time text such as 2026-12-16T23:45:01, with an optional fraction of a
 * second and an optional Z or offset. Text without either is taken in this JVM's time zone.
 */
public class ISO8601DateFormat {
	private static final DateTimeFormatter FORMAT = new DateTimeFormatterBuilder()
			.append(DateTimeFormatter.ISO_LOCAL_DATE_TIME)
			.optionalStart().appendOffsetId().toFormatter();

	public Date parse(String text) throws ParseException {
		try {
			TemporalAccessor t = FORMAT.parseBest(text, OffsetDateTime::from, LocalDateTime::from);
			if (t instanceof OffsetDateTime)
				return Date.from(((OffsetDateTime) t).toInstant());
			return Date.from(((LocalDateTime) t).atZone(ZoneId.systemDefault()).toInstant());
		} catch (DateTimeParseException e) {
			throw new ParseException(e.getMessage(), e.getErrorIndex());
		}
	}
}
