/*
 * Keeps what was typed on the authorize form, first under a one-use code in iCodes and then under
 * an access token in iTokens, and answers token, userinfo and ssocontext from that.
 */
package signin;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/**
 * Stand-in for the OpenID Connect provider. The authorize page asks the subject, the user-info
 * claims and the SSO-context claims and sends the browser back to redirect_uri with a code; token
 * (client id and secret as basic auth) answers an access token and an RS256 ID token; userinfo and
 * ssocontext (bearer token) answer RS256 JWTs of what was typed.
 */
class Oidc implements HttpHandler
{
	private static final String[] USER_INFO = { "agb_code", "initials", "given_name", "family_name_prefix", "family_name", "gender", "birthdate" };
	private static final String[] PATIENT = { "bsn", "initials", "given_name", "family_name_prefix", "family_name", "gender", "birthdate" };

	private final String iIssuer;
	private final KeyPair iKeyPair;
	private final String iClientAuthorization;
	/** code, then access token, to what was typed on the authorize page */
	private final Map<String, Map<String, String>> iCodes = new ConcurrentHashMap<String, Map<String, String>>();
	private final Map<String, Map<String, String>> iTokens = new ConcurrentHashMap<String, Map<String, String>>();
	private final ObjectMapper iMapper = new ObjectMapper();

	Oidc(String pIssuer, KeyPair pKeyPair, String pClientId, String pClientSecret)
	{
		iIssuer = pIssuer;
		iKeyPair = pKeyPair;
		iClientAuthorization = "Basic " + Base64.getEncoder().encodeToString((pClientId + ":" + pClientSecret).getBytes(StandardCharsets.UTF_8));
	}

	public void handle(HttpExchange pExchange) throws IOException
	{
		Map<String, String> lParameters = SignInServer.parameters(pExchange);
		String lPath = pExchange.getRequestURI().getPath();
		String lAuthorization = String.valueOf(pExchange.getRequestHeaders().getFirst("Authorization"));
		if (lPath.endsWith("/authorize") && pExchange.getRequestMethod().equals("GET"))
		{
			List<String> lFields = new ArrayList<String>(List.of("sub"));
			lFields.addAll(List.of(USER_INFO));
			for (String lName : PATIENT)
				lFields.add("patient_" + lName);
			lFields.addAll(List.of("care_group_agb_code", "organization_agb_code"));
			SignInServer.send(pExchange, 200, "text/html", SignInServer.form("OpenID login (hint: " + lParameters.get("login_hint") + ")",
					Map.of("client_id", lParameters.get("client_id"), "redirect_uri", lParameters.get("redirect_uri"), "state", lParameters.get("state")), lFields.toArray(new String[0])));
		}
		else if (lPath.endsWith("/authorize"))
		{
			String lCode = SignInServer.newId();
			iCodes.put(lCode, lParameters);
			// Any redirect_uri is accepted here, unlike OpenID Connect providers, which return
			// only to a redirect URI registered for the client.
			SignInServer.redirect(pExchange, lParameters.get("redirect_uri") + (lParameters.get("redirect_uri").contains("?") ? "&" : "?")
					+ "code=" + lCode + "&state=" + SignInServer.encode(lParameters.get("state")));
		}
		else if (lPath.endsWith("/token"))
		{
			Map<String, String> lLogin = iCodes.remove(lParameters.getOrDefault("code", ""));
			if (!iClientAuthorization.equals(lAuthorization))
				SignInServer.send(pExchange, 401, "application/json", "{\"error\":\"invalid_client\"}");
			else if (lLogin == null || !lLogin.get("redirect_uri").equals(lParameters.get("redirect_uri")))
				SignInServer.send(pExchange, 400, "application/json", "{\"error\":\"invalid_grant\"}");
			else
			{
				String lToken = SignInServer.newId();
				iTokens.put(lToken, lLogin);
				// The ID token has no exp claim, which OpenID Connect Core requires in every ID
				// token.
				ObjectNode lIdToken = iMapper.createObjectNode().put("iss", iIssuer).put("sub", lLogin.get("sub"))
						.put("aud", lLogin.get("client_id")).put("iat", System.currentTimeMillis() / 1000);
				SignInServer.send(pExchange, 200, "application/json", iMapper.createObjectNode().put("access_token", lToken)
						.put("token_type", "Bearer").put("id_token", sign(lIdToken)).toString());
			}
		}
		else
		{
			Map<String, String> lLogin = iTokens.get(lAuthorization.replaceFirst("^Bearer ", ""));
			if (lLogin == null)
			{
				SignInServer.send(pExchange, 401, "application/json", "{\"error\":\"invalid_token\"}");
				return;
			}
			ObjectNode lClaims = iMapper.createObjectNode().put("sub", lLogin.get("sub"));
			if (lPath.endsWith("/userinfo"))
				claims(lClaims, lLogin, "", USER_INFO);
			else
			{
				claims(lClaims.putObject("patient"), lLogin, "patient_", PATIENT);
				claims(lClaims.putObject("care_group"), lLogin, "care_group_", "agb_code");
				claims(lClaims.putObject("organization"), lLogin, "organization_", "agb_code");
			}
			// Userinfo is always a signed JWT, whereas OpenID Connect providers answer JSON unless
			// the client registered for signed userinfo.
			SignInServer.send(pExchange, 200, "application/jwt", sign(lClaims));
		}
	}

	/**
	 * Puts the typed, non-empty fields pPrefix + name as the claims name.
	 */
	private static void claims(ObjectNode pClaims, Map<String, String> pLogin, String pPrefix, String... pNames)
	{
		for (String lName : pNames)
		{
			if (!pLogin.getOrDefault(pPrefix + lName, "").isEmpty())
				pClaims.put(lName, pLogin.get(pPrefix + lName));
		}
	}

	private String sign(ObjectNode pClaims)
	{
		try
		{
			Base64.Encoder lEncoder = Base64.getUrlEncoder().withoutPadding();
			String lContent = lEncoder.encodeToString("{\"alg\":\"RS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8)) + "."
					+ lEncoder.encodeToString(pClaims.toString().getBytes(StandardCharsets.UTF_8));
			Signature lSignature = Signature.getInstance("SHA256withRSA");
			lSignature.initSign(iKeyPair.getPrivate());
			lSignature.update(lContent.getBytes(StandardCharsets.US_ASCII));
			return lContent + "." + lEncoder.encodeToString(lSignature.sign());
		}
		catch (java.security.GeneralSecurityException e)
		{
			throw new IllegalStateException(e);
		}
	}
}
