package nl.zenvaro.SiamClient;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;

import nl.zenvaro.SiamClient.Utils.QueryString;
import nl.zenvaro.util.IOUtil;

/**
 * Stand-in for the maker's SIAM client library: speaks HTTP to the SIAM server named by the
 * context (protocol://host:port/path). Every request carries the application's a-select server
 * and shared secret; an answer whose result_code is not 0000 raises an IllegalStateException.
 */
public class SiamClient
{
	/**
	 * Asks the server for a login, keeps its rid in the context.
	 *
	 * @return the URL of the server's login page
	 */
	public static String announce(SiamContext pCtx)
	{
		QueryString lAnswer = call(pCtx, "authenticate", "&app_id=" + encode(pCtx.getAppId()) + "&app_url=" + encode(pCtx.getAppUrl()));
		pCtx.setRID(lAnswer.getParameter("rid"));
		return lAnswer.getParameter("as_url") + "&rid=" + encode(pCtx.getRID());
	}

	/**
	 * Checks the returned credentials; keeps the authentication level and the attributes in the
	 * context.
	 *
	 * @return the user id
	 */
	public static String verify(SiamContext pCtx)
	{
		QueryString lAnswer = call(pCtx, "verify_credentials", "&rid=" + encode(pCtx.getRID()) + "&aselect_credentials=" + encode(pCtx.getCredentials()));
		pCtx.setAuthSpLevel(lAnswer.getParameter("authsp_level"));
		pCtx.setAttributes(lAnswer.getParameter("attributes"));
		return lAnswer.getParameter("uid");
	}

	public static void logout(SiamContext pCtx)
	{
		call(pCtx, "kill_tgt", "&aselect_credentials=" + encode(pCtx.getCredentials()));
	}

	public static void resetTimeout(SiamContext pCtx)
	{
		call(pCtx, "reset_timeout", "&aselect_credentials=" + encode(pCtx.getCredentials()));
	}

	private static QueryString call(SiamContext pCtx, String pRequest, String pParameters)
	{
		String lUrl = pCtx.getServerProtocol() + "://" + pCtx.getServerHost() + ":" + pCtx.getServerPort() + pCtx.getServerPath()
				+ "?request=" + pRequest + "&a-select-server=" + encode(pCtx.getASelectServer())
				+ "&shared_secret=" + encode(pCtx.getSharedSecret()) + pParameters;
		try
		{
			QueryString lAnswer = new QueryString(IOUtil.toString(new URL(lUrl).openStream()));
			if (!"0000".equals(lAnswer.getParameter("result_code")))
				throw new IllegalStateException("SIAM " + pRequest + " refused, result_code=" + lAnswer.getParameter("result_code"));
			return lAnswer;
		}
		catch (IOException e)
		{
			throw new IllegalStateException("SIAM " + pRequest + " failed", e);
		}
	}

	private static String encode(String pValue)
	{
		try
		{
			return pValue == null ? "" : URLEncoder.encode(pValue, "UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			throw new IllegalStateException(e);
		}
	}
}
