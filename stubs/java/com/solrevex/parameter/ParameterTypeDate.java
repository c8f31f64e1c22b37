/* Stand-in for the host program: a date parameter, written in DATE_FORMAT (UTC). */
package com.solrevex.parameter;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

public class ParameterTypeDate extends ParameterType {

	public static final ThreadLocal<DateFormat> DATE_FORMAT = ThreadLocal.withInitial(() -> {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format;
	});

	public ParameterTypeDate(String key, String description) {
		super(key, description);
	}
}
