/*
 * Captures the URL and parameters of the request that started a login, so that the SecurityFilter
 * can redirect back to it once a principal exists. It is Serializable because the filter keeps it
 * in the session.
 */
package nl.zenvaro.securityfilter;

import java.io.IOException;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A copy of a request's URL and parameters, kept in the session to be replayed after a login.
 */
public class SavedRequest implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final String iRequestURL;
	private final LinkedHashMap<String, String[]> iParameters;

	public SavedRequest(HttpServletRequest pRequest)
	{
		iRequestURL = pRequest.getRequestURL().toString();
		// getRequestURL carries no query string, so getURL can append every parameter without
		// repeating any.
		iParameters = new LinkedHashMap<String, String[]>(pRequest.getParameterMap());
	}

	public void addAdditionalParameter(String pName, String pValue)
	{
		// Replaces any existing values of that name with the single value.
		iParameters.put(pName, new String[] { pValue });
	}

	public void removeParameter(String pName)
	{
		iParameters.remove(pName);
	}

	/**
	 * @return the URL with its parameters as query string
	 */
	public String getURL()
	{
		StringBuilder lUrl = new StringBuilder(iRequestURL);
		try
		{
			for (Map.Entry<String, String[]> lParameter : iParameters.entrySet())
			{
				for (String lValue : lParameter.getValue())
				{
					lUrl.append(lUrl.length() == iRequestURL.length() ? '?' : '&');
					lUrl.append(URLEncoder.encode(lParameter.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(lValue, "UTF-8"));
				}
			}
		}
		catch (UnsupportedEncodingException e)
		{
			throw new IllegalStateException(e);
		}
		return lUrl.toString();
	}

	public void redirect(HttpServletRequest pRequest, HttpServletResponse pResponse) throws ServletException
	{
		try
		{
			pResponse.sendRedirect(getURL());
		}
		catch (IOException e)
		{
			throw new ServletException("Could not redirect to " + iRequestURL, e);
		}
	}
}
