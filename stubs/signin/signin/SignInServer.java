package signin;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the sign-in services the login handlers use: the SIAM server (/siam), the OpenID
 * Connect provider (/oidc) and the SAML identity provider (/saml), on the JDK's HTTP server. Not
 * the real services: every answer is computed from what is typed into its pages, and its state is
 * kept in memory. At start it makes an RSA key pair and writes the public key as PEM to the file
 * that the app's settings name (PublicKeyPath, publicKeyFile).
 *
 * Settings (system properties): signin.port (8081), signin.publicKeyFile
 * (target/signin-public.pem), signin.siamSecret, signin.clientId, signin.clientSecret,
 * signin.keystore, signin.keystorePassword, signin.keyAlias (the app's SAML keystore, whose
 * certificate encrypts assertions) and signin.app (where SAML responses are posted).
 */
public class SignInServer
{
	private final HttpServer iServer;

	public SignInServer(int pPort, String pPublicKeyFile) throws Exception
	{
		KeyPairGenerator lGenerator = KeyPairGenerator.getInstance("RSA");
		lGenerator.initialize(2048);
		KeyPair lKeyPair = lGenerator.generateKeyPair();
		Path lPem = Paths.get(pPublicKeyFile).toAbsolutePath();
		Files.createDirectories(lPem.getParent());
		Files.write(lPem, ("-----BEGIN PUBLIC KEY-----\n" + Base64.getMimeEncoder().encodeToString(lKeyPair.getPublic().getEncoded())
				+ "\n-----END PUBLIC KEY-----\n").getBytes(StandardCharsets.US_ASCII));

		String lBaseUrl = "http://localhost:" + pPort;
		iServer = HttpServer.create(new InetSocketAddress("localhost", pPort), 0);
		iServer.createContext("/siam", new Siam(lBaseUrl + "/siam", setting("siamSecret", "siam-secret")));
		iServer.createContext("/oidc", new Oidc(lBaseUrl + "/oidc", lKeyPair, setting("clientId", "gzm"), setting("clientSecret", "gzm-secret")));
		iServer.createContext("/saml", new Saml(lBaseUrl + "/saml", lKeyPair, setting("keystore", "target/saml-keystore.p12"),
				setting("keystorePassword", "changeit"), setting("keyAlias", "gzm"), setting("app", "http://localhost:8080/")));
		iServer.start();
	}

	public void stop()
	{
		iServer.stop(0);
	}

	public static void main(String[] pArgs) throws Exception
	{
		int lPort = Integer.parseInt(setting("port", "8081"));
		new SignInServer(lPort, setting("publicKeyFile", "target/signin-public.pem"));
		System.out.println("Sign-in stand-in on http://localhost:" + lPort + "/ (SIAM /siam, OpenID /oidc, SAML /saml/<name>)");
	}

	static String setting(String pName, String pDefault)
	{
		return System.getProperty("signin." + pName, pDefault);
	}

	/**
	 * @return the parameters of the query string and of a form body
	 */
	static Map<String, String> parameters(HttpExchange pExchange) throws IOException
	{
		String lQuery = pExchange.getRequestURI().getRawQuery();
		return parse(lQuery + "&" + new String(pExchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
	}

	/**
	 * @return the parameters of a URL-encoded query string
	 */
	public static Map<String, String> parse(String pQuery)
	{
		Map<String, String> lParameters = new HashMap<String, String>();
		for (String lPair : pQuery.split("&"))
		{
			int lIs = lPair.indexOf('=');
			if (lIs > 0)
				lParameters.put(URLDecoder.decode(lPair.substring(0, lIs), StandardCharsets.UTF_8), URLDecoder.decode(lPair.substring(lIs + 1), StandardCharsets.UTF_8));
		}
		return lParameters;
	}

	static void send(HttpExchange pExchange, int pStatus, String pContentType, String pBody) throws IOException
	{
		byte[] lBody = pBody.getBytes(StandardCharsets.UTF_8);
		pExchange.getResponseHeaders().set("Content-Type", pContentType + ";charset=UTF-8");
		pExchange.sendResponseHeaders(pStatus, lBody.length);
		try (OutputStream lOut = pExchange.getResponseBody())
		{
			lOut.write(lBody);
		}
	}

	static void redirect(HttpExchange pExchange, String pLocation) throws IOException
	{
		pExchange.getResponseHeaders().set("Location", pLocation);
		pExchange.sendResponseHeaders(302, -1);
		pExchange.close();
	}

	/**
	 * @return an HTML page with a form of text fields, posted back to the page itself
	 */
	static String form(String pTitle, Map<String, String> pHidden, String... pFields)
	{
		StringBuilder lPage = new StringBuilder("<html><body><h1>" + pTitle + "</h1><form method=\"post\">");
		pHidden.forEach((lName, lValue) -> lPage.append("<input type=\"hidden\" name=\"" + lName + "\" value=\"" + lValue + "\">"));
		for (String lField : pFields)
			lPage.append("<p>" + lField + " <input name=\"" + lField + "\"></p>");
		return lPage.append("<p><input type=\"submit\" value=\"Log in\"></p></form></body></html>").toString();
	}

	static String encode(String pValue)
	{
		return URLEncoder.encode(pValue, StandardCharsets.UTF_8);
	}

	static String newId()
	{
		return UUID.randomUUID().toString();
	}
}
