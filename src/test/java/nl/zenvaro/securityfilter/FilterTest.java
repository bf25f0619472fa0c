package nl.zenvaro.securityfilter;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

import nl.zenvaro.util.ConfigurationProperties;
import nl.zenvaro.util.pool.JdbcConnectionPool;
import nl.zenvaro.util.pool.JdbcConnectionPoolFactory;

import org.junit.jupiter.api.BeforeAll;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockFilterConfig;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockServletContext;

import signin.SignInServer;

/**
 * Drives the real SecurityFilter as web.xml sets it up, with src/test/resources/SecurityFilter.xml,
 * H2 in memory with testdata.sql and the stand-in sign-in service on port 8082. A test's requests
 * share one session, as a browser's would.
 */
public abstract class FilterTest
{
	protected static final String SIGNIN = "http://localhost:8082";
	protected static final String KEY_FILE = "target/test-signin-public.pem";
	private static final HttpClient iHttp = HttpClient.newHttpClient();
	private static SecurityFilter iFilter = null;

	protected MockHttpSession iSession = new MockHttpSession();
	protected MockFilterChain iChain;

	@BeforeAll
	static synchronized void startFilter() throws Exception
	{
		if (iFilter != null)
			return;
		ConfigurationProperties lProperties = ConfigurationProperties.get();
		String lUrl = "jdbc:h2:mem:gzm;MODE=Oracle;BUILTIN_ALIAS_OVERRIDE=TRUE;DB_CLOSE_DELAY=-1;INIT=RUNSCRIPT FROM 'classpath:schema.sql'";
		lProperties.setProperty("jdbc.GZM.url", lUrl);
		lProperties.setProperty("jdbc.MAIN.url", lUrl);
		for (String lHandler : new String[] { "samlstandard", "leiden" })
		{
			lProperties.setProperty("saml.handler." + lHandler + ".origin", SIGNIN + "/saml/" + lHandler);
			lProperties.setProperty("saml.handler." + lHandler + ".publicKeyFile", KEY_FILE);
		}
		new SignInServer(8082, KEY_FILE);
		sql("RUNSCRIPT FROM 'classpath:testdata.sql'");
		MockFilterConfig lConfig = new MockFilterConfig(new MockServletContext("file:src/test/resources"));
		lConfig.addInitParameter("config", "/SecurityFilter.xml");
		iFilter = new SecurityFilter();
		iFilter.init(lConfig);
	}

	/**
	 * Runs a statement on the GZM pool.
	 *
	 * @return the first column of the first row of a query, else null
	 */
	protected static String sql(String pStatement, Object... pValues) throws Exception
	{
		JdbcConnectionPool lPool = JdbcConnectionPoolFactory.getConnectionPool("GZM");
		Connection lConnection = lPool.borrowConnection();
		try (PreparedStatement lStatement = lConnection.prepareStatement(pStatement))
		{
			for (int i = 0; i < pValues.length; i++)
				lStatement.setObject(i + 1, pValues[i]);
			if (!lStatement.execute())
				return null;
			ResultSet lResult = lStatement.getResultSet();
			return lResult.next() ? lResult.getString(1) : null;
		}
		finally
		{
			lPool.returnConnection(lConnection);
		}
	}

	protected MockHttpServletResponse get(String pUrl) throws Exception
	{
		return request(pUrl, "127.0.0.1", null);
	}

	/**
	 * Sends a request with the parameters of the URL's query through the filter. The servlet
	 * container's login accepts any user with the password "geheim".
	 */
	protected MockHttpServletResponse request(String pUrl, String pRemoteAddr, String pReferer) throws Exception
	{
		URI lUri = URI.create(pUrl);
		MockHttpServletRequest lRequest = new MockHttpServletRequest("GET", lUri.getPath())
		{
			@Override
			public void login(String pUser, String pPassword) throws ServletException
			{
				if (!"geheim".equals(pPassword))
					throw new ServletException("Wrong password");
				setUserPrincipal(new SecurityFilterPrincipal(pUser, null));
			}
		};
		lRequest.setServerPort(8080);
		lRequest.setRemoteAddr(pRemoteAddr);
		if (lUri.getRawQuery() != null)
		{
			lRequest.setQueryString(lUri.getRawQuery());
			SignInServer.parse(lUri.getRawQuery()).forEach(lRequest::addParameter);
		}
		if (pReferer != null)
			lRequest.addHeader("Referer", pReferer);
		lRequest.setSession(iSession);
		MockHttpServletResponse lResponse = new MockHttpServletResponse();
		iChain = new MockFilterChain();
		iFilter.doFilter(lRequest, lResponse, iChain);
		iSession = (MockHttpSession) lRequest.getSession();
		return lResponse;
	}

	/**
	 * @return the name of the principal that the filter let through to the application, or null
	 */
	protected String principal()
	{
		return iChain.getRequest() == null ? null : ((HttpServletRequest) iChain.getRequest()).getUserPrincipal().getName();
	}

	/**
	 * Sends a request to the stand-in sign-in service, a POST of the form when one is given.
	 */
	protected static HttpResponse<String> signin(String pUrl, String pForm) throws Exception
	{
		HttpRequest.Builder lRequest = HttpRequest.newBuilder(URI.create(pUrl));
		if (pForm != null)
			lRequest.header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(pForm));
		return iHttp.send(lRequest.build(), HttpResponse.BodyHandlers.ofString());
	}

	/**
	 * Logs in at the SIAM stand-in: starts with the query, types the form on its login page and
	 * comes back to the filter.
	 *
	 * @return the filter's answer on the return from the SIAM server
	 */
	protected MockHttpServletResponse siamLogin(String pQuery, String pForm) throws Exception
	{
		String lLoginPage = get("http://localhost:8080/?" + pQuery).getRedirectedUrl();
		return get(signin(lLoginPage, pForm).headers().firstValue("Location").get());
	}
}
