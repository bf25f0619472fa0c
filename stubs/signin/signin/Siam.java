package signin;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/**
 * Stand-in for the SIAM sign-in server. request=authenticate gives a rid and the URL of the login
 * page; the page asks the user id, the authentication level and the attributes (a query string)
 * and sends the browser back to the app with aselect_credentials; request=verify_credentials,
 * kill_tgt and reset_timeout answer for those credentials. Result code 0000 is success, 0001 a
 * wrong shared secret, 0002 an unknown rid or credentials.
 */
class Siam implements HttpHandler
{
	private final String iUrl;
	private final String iSharedSecret;
	/** rid to the app_url it came from */
	private final Map<String, String> iLogins = new ConcurrentHashMap<String, String>();
	/** credentials to the rid and what was typed on the login page */
	private final Map<String, Map<String, String>> iCredentials = new ConcurrentHashMap<String, Map<String, String>>();

	Siam(String pUrl, String pSharedSecret)
	{
		iUrl = pUrl;
		iSharedSecret = pSharedSecret;
	}

	public void handle(HttpExchange pExchange) throws IOException
	{
		Map<String, String> lParameters = SignInServer.parameters(pExchange);
		String lRequest = lParameters.getOrDefault("request", "");
		String lRid = lParameters.getOrDefault("rid", "");
		if (lRequest.equals("login"))
		{
			if (!iLogins.containsKey(lRid))
				SignInServer.send(pExchange, 404, "text/html", "<html><body>Unknown rid</body></html>");
			else if (pExchange.getRequestMethod().equals("GET"))
				SignInServer.send(pExchange, 200, "text/html", SignInServer.form("SIAM login", Map.of("request", "login", "rid", lRid), "uid", "level", "attributes"));
			else
			{
				String lCredentials = SignInServer.newId();
				lParameters.put("attributes", Base64.getEncoder().encodeToString(lParameters.getOrDefault("attributes", "").getBytes(StandardCharsets.UTF_8)));
				iCredentials.put(lCredentials, lParameters);
				String lAppUrl = iLogins.get(lRid);
				SignInServer.redirect(pExchange, lAppUrl + (lAppUrl.contains("?") ? "&" : "?") + "aselect_credentials="
						+ SignInServer.encode(lCredentials) + "&rid=" + SignInServer.encode(lRid));
			}
			return;
		}
		String lAnswer = "result_code=0002";
		Map<String, String> lLogin = iCredentials.get(lParameters.getOrDefault("aselect_credentials", ""));
		if (!iSharedSecret.equals(lParameters.get("shared_secret")))
			lAnswer = "result_code=0001";
		else if (lRequest.equals("authenticate"))
		{
			lRid = SignInServer.newId();
			iLogins.put(lRid, lParameters.get("app_url"));
			lAnswer = "result_code=0000&rid=" + lRid + "&as_url="
					+ SignInServer.encode(iUrl + "?request=login&a-select-server=" + SignInServer.encode(lParameters.get("a-select-server")));
		}
		else if (lRequest.equals("verify_credentials") && lLogin != null && lLogin.get("rid").equals(lRid))
			lAnswer = "result_code=0000&uid=" + SignInServer.encode(lLogin.get("uid")) + "&authsp_level=" + SignInServer.encode(lLogin.get("level"))
					+ "&attributes=" + SignInServer.encode(lLogin.get("attributes"));
		else if (lRequest.equals("kill_tgt") && iCredentials.remove(lParameters.getOrDefault("aselect_credentials", "")) != null)
			lAnswer = "result_code=0000";
		else if (lRequest.equals("reset_timeout") && lLogin != null)
			lAnswer = "result_code=0000";
		SignInServer.send(pExchange, 200, "text/plain", lAnswer);
	}
}
