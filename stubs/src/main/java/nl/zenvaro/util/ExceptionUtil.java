package nl.zenvaro.util;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Stand-in for the maker's utility library: the stack trace of an exception as text.
 */
public class ExceptionUtil
{
	public static String getStacktrace(Throwable pThrowable)
	{
		StringWriter lWriter = new StringWriter();
		pThrowable.printStackTrace(new PrintWriter(lWriter));
		return lWriter.toString();
	}
}
