package nl.zenvaro.util;

/**
 * Stand-in for the maker's utility library: reads a setting as a boolean.
 */
public class StringUtil
{
	/**
	 * True for "true", "yes", "y", "on" and "1" in any case; false for anything else and null.
	 */
	public static boolean equalsTrueInSomeForm(String pValue)
	{
		return pValue != null && pValue.trim().toLowerCase().matches("true|yes|y|on|1");
	}
}
