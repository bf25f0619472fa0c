/*
 * Holds a SAML handler's settings and lends it JDBC connections from a named pool. Subclasses turn
 * an assertion into a principal in authenticate, and decide in handleUnknownPrincipal what happens
 * when no user matches. setConfig must run before getConnection or releaseConnection, since it
 * fixes the pool name that both use.
 */
package nl.buildersenperformers.securityfilter.SamlInterface;

import java.security.Principal;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import nl.zenvaro.securityfilter.SecurityFilter;
import nl.zenvaro.util.ConfigurationProperties;
import nl.zenvaro.util.Log4jUtil;
import nl.zenvaro.util.pool.JdbcConnectionPoolFactory;

import org.apache.log4j.Logger;
import org.opensaml.saml2.core.Assertion;

/**
 * Base of a SAML login handler: turns a checked assertion into a principal. Its database is the
 * pool named by its JdbcPoolName setting, else by saml.JdbcPoolName.
 */
public abstract class SAMLHandler
{
	protected static Logger log4j = Log4jUtil.createLogger();

	protected String iJdbcPoolName = null;

	@SuppressWarnings("rawtypes")
	private Map iConfig = null;

	@SuppressWarnings("rawtypes")
	public Map getConfig()
	{
		return iConfig;
	}

	@SuppressWarnings("rawtypes")
	public void setConfig(Map pConfig)
	{
		iConfig = pConfig;
		// The handler's own JdbcPoolName wins, and the global saml.JdbcPoolName applies only when
		// the map lacks it. A null map throws NullPointerException here.
		iJdbcPoolName = (String) pConfig.get("JdbcPoolName");
		if (iJdbcPoolName == null)
			iJdbcPoolName = ConfigurationProperties.get().get("saml.JdbcPoolName");
	}

	public abstract Principal authenticate(SecurityFilter pSecurityFilter, HttpServletRequest pRequest,
			HttpServletResponse pResponse, Principal pExpiredPrincipal, Assertion pAssertion) throws ServletException;

	public abstract Principal handleUnknownPrincipal(SecurityFilter pSecurityFilter, HttpServletRequest pRequest,
			HttpServletResponse pResponse, Principal pExpiredPrincipal) throws ServletException;

	protected Connection getConnection(HttpServletRequest pRequest) throws SQLException
	{
		// The request is not used, so every call of one handler borrows from the same pool. The
		// caller must give the connection back through releaseConnection.
		return JdbcConnectionPoolFactory.getConnectionPool(iJdbcPoolName).borrowConnection();
	}

	protected void releaseConnection(HttpServletRequest pRequest, Connection pConnection)
	{
		// Null is accepted so that callers can release in a finally block even when borrowing
		// failed.
		if (pConnection != null)
			JdbcConnectionPoolFactory.getConnectionPool(iJdbcPoolName).returnConnection(pConnection);
	}
}
