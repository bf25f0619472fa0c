package nl.zenvaro.SiamClient.Utils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the maker's SIAM client library: the parameters of a URL-encoded query string.
 */
public class QueryString
{
	private final Map<String, String> iParameters = new HashMap<String, String>();

	public QueryString(String pQuery)
	{
		for (String lPair : pQuery.split("&"))
		{
			int lIs = lPair.indexOf('=');
			if (lIs > 0)
				iParameters.putIfAbsent(decode(lPair.substring(0, lIs)), decode(lPair.substring(lIs + 1)));
		}
	}

	private static String decode(String pValue)
	{
		try
		{
			return URLDecoder.decode(pValue, "UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			throw new IllegalStateException(e);
		}
	}

	/**
	 * @return the first value of the parameter, or null when it is absent
	 */
	public String getParameter(String pName)
	{
		return iParameters.get(pName);
	}
}
