package nl.zenvaro.util;

import org.apache.log4j.Logger;

/**
 * Stand-in for the maker's utility library: creates the log4j logger of the calling class.
 */
public class Log4jUtil
{
	public static Logger createLogger()
	{
		return Logger.getLogger(new Throwable().getStackTrace()[1].getClassName());
	}
}
