package nl.zenvaro.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Stand-in for the maker's utility library: formats a calendar for log lines.
 */
public class CalendarUtil
{
	public static String quickFormatCalendar(Calendar pCalendar)
	{
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(pCalendar.getTime());
	}
}
