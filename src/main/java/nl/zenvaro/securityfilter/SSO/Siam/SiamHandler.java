package nl.zenvaro.securityfilter.SSO.Siam;

import java.io.IOException;
import java.security.Principal;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import nl.zenvaro.securityfilter.SSO.SSOContext;
import nl.zenvaro.securityfilter.SSO.SSOHandler;
import nl.zenvaro.securityfilter.SecurityFilter;
import nl.zenvaro.securityfilter.SecurityFilterPrincipal;
import nl.zenvaro.util.CalendarUtil;
import nl.zenvaro.util.ExceptionUtil;
import nl.zenvaro.util.JdbcUtil;
import nl.zenvaro.util.Log4jUtil;
import nl.zenvaro.util.pool.JdbcConnectionPoolFactoryServletUtils;
import nl.zenvaro.util.pool.ObjectPool;

import org.apache.log4j.Logger;

/**
 * SiamHandler for building SSO login.
 *
 * From the SecurityFilter.xml file:
 *
 * <AuthenticationHandler handler="nl.zenvaro.securityfilter.SSO.Siam.SIAMHandler">
 *   <config name="SharedSecret" value="geheim"/>
 *   <config name="aSelectServer" value="myASelectServer"/>
 *   <config name="ApplicationID" value="myASelectServer"/>
 *   <config name="ApllicationURL" value="myApllicationURL"/>
 *   <config name="Protocol" value="http"/>
 *   <config name="Host" value="someserver"/>
 *   <config name="Port" value="80"/>
 *   <config name="Path" value="someaSelectServer"/>
 *   <config name="JdbcPoolName" value="JdbcPool"/>
 * </AuthenticationHandler>
 */
abstract public class SiamHandler extends SSOHandler
{
	/** Source code version. */
	public final static String SOURCECODE_VERSION = "$Revision: 1.6 $";

	/** Log4j category for logging. */
	private static Logger log4j = Log4jUtil.createLogger();

	/**
	 * Abstract SSO handler: subclasses supply the calls to the SIAM server, the user and role
	 * mapping and the context object. announce stores the context in the session and redirects;
	 * verify reads it back on the return request.
	 */
	final static String SIAM_CONTEXT = "SIAM_CONTEXT";
	final static String SESSION_ATTRIBUTE_SIAM_USER = "SIAM_USER";
	final static protected String SESSION_ATTRIBUTE_SSO_CONTEXT = "SSO_CONTEXT";
	final static String SIAM_TIMESTAMP = "SIAM_TIMESTAMP";
	final static String GZM_SIGNUP = "GZM_SIGNUP";
	final static String GZM_AUTH_CODE = "GZM_AUTH_CODE";
	final static String GZM_SSO_ROLE = "GZM_SSO_ROLE";
	final static String GZM_STORED_PRINCIPAL = "GZM_STORED_PRINCIPAL";
	final static String GZM_ON_ERROR = "GZM_ON_ERROR";
	final static String GZM_ON_LOGOUT = "lRedirOnLogout";

	/** Minimum time between two timeout resets at the SIAM server. */
	final static long MINUTE5INMILISEC = 5 * 60 * 1000;

	private String iSharedSecret = null;
	private String iASelectServer = null;
	private String iAppId = null;
	private String iAppUrl = null;
	private String iProtocol = null;
	private String iHost = null;
	private int iPort = 0;
	private String iPath = null;
	private String iOnUnkownUser = null;
	private String iOnSignUp = null;
	private String iOnError = null;
	private String iOnLogout = null;
	private String iJdbcPoolName = null;
	/**
	 * Records the pool each borrowed connection came from so releaseConnection can hand it back to
	 * that pool. The map is synchronized so concurrent put and remove calls don't corrupt it.
	 */
	private final Map<Connection, ObjectPool> iConnectionToPool = Collections.synchronizedMap(new HashMap<Connection, ObjectPool>());

	/**
	 * Method for getting the User ID.
	 * 
	 * @param httpUser                              the user from the http servlet request
	 * @param siamCtx                               the SIAM context
	 * @return                                      the string with the user ID
	 */
	abstract protected String getUser(String httpUser, SSOContext siamCtx) ;

	/**
	 * Method for getting the  role.
	 * 
	 * @param siamCtx                               the SIAM context
	 * @return                                      the role of the user
	 */
	abstract protected nl.zenmedor.SSO.Role getRole(SSOContext siamCtx) ;

	/**
	 * Method for getting the external user id.
	 *
	 * @param lSess                                 the http request session 
	 * @param lConnection                           the connection to the database
	 * @param user                                  the principal user
	 * @param lRole                                 the role for which user is looked up
	 * @return                                      the external user id
	 */
	abstract protected String getExtUserID(HttpSession lSess, Connection lConnection, String user, nl.zenmedor.SSO.Role lRole) throws ServletException ;

    /**
     * Set the configuration.
     *
     * @param config                                a map of configuration settings
     */
	public void setConfig(Map<String, String> config)
	{
	       logDebug("Loading configuration file...");
		// The base class is configured first, before the fields below are filled.
		super.setConfig(config);

		iSharedSecret = config.get("SharedSecret");
		iASelectServer = config.get("aSelectServer");
		iAppId = config.get("ApplicationID");
		iAppUrl = config.get("ApllicationURL");
		iProtocol = config.get("Protocol");
		iHost = config.get("Host");
		String port = config.get("Port");
		try
		{
			// A missing Port makes parseInt throw as well, so a missing or non-numeric value is
			// only logged and iPort keeps its previous value (0 initially).
			iPort = Integer.parseInt(port);
		}
		catch (NumberFormatException lException)
		{
			log4j.error(ExceptionUtil.getStacktrace(lException));
		}
		iPath = config.get("Path");
		iJdbcPoolName = config.get("JdbcPoolName");
		iOnUnkownUser = config.get("OnUnkownUser");
		iOnSignUp = config.get("OnSignUp");
		iOnError = config.get("OnError");
		iOnLogout = config.get("RedirOnLogout");
		
		if (log4j.isDebugEnabled())
		{
			log4j.debug("SharedSecret=" + iJdbcPoolName);
			log4j.debug("aSelectServer=" + iASelectServer);
			log4j.debug("ApplicationID=" + iAppId);
			log4j.debug("ApllicationURL=" + iAppUrl);
			log4j.debug("Protocol=" + iProtocol);
			log4j.debug("Host=" + iHost);
			log4j.debug("Port(String)=" + port);
			log4j.debug("Port(Integer)=" + iPort);
			log4j.debug("Path=" + iPath);
			log4j.debug("JdbcPoolName=" + iJdbcPoolName);
			log4j.debug("OnUnkownUser=" + iOnUnkownUser);
			log4j.debug("OnSignUp=" + iOnSignUp);
			log4j.debug("OnError=" + iOnError);
			log4j.debug("OnLogout=" + iOnLogout);
		}
		        logDebug( "Configuration file loaded.");
	}

	/**
	 * This is the announce step.
	 *
	 * @throws 	ServletException if the user cannot be redirected to the SSO login.
	 */
	public void announce(SecurityFilter lSecurityFilter, HttpServletRequest lRequest,
	HttpServletResponse lResponse, Principal expiredPrincipal) throws ServletException
	{
	       logDebug("Announcing...");
		HttpSession lSess = lRequest.getSession();
		// Stored so later pages in this session can find the error and logout targets.
		lSess.setAttribute(GZM_ON_ERROR, iOnError);
		lSess.setAttribute(GZM_ON_LOGOUT, iOnLogout);

		// An authcode parameter marks this login as a sign-up. Otherwise "false" is stored
		// explicitly, so a value from an earlier announce in the same session never carries over.
		String lAuthCode = lRequest.getParameter("authcode");
		if (lAuthCode != null)
		{
			lSess.setAttribute(GZM_SIGNUP, "true");
			lSess.setAttribute(GZM_AUTH_CODE, lAuthCode);
			log4j.debug("Got sign-up code");
		}
		else
		{
			lSess.setAttribute(GZM_SIGNUP, "false");
		}
		
		logDebug(GZM_SIGNUP + "=" + lSess.getAttribute(GZM_SIGNUP));

		SSOContext siamCtx = getSSOContext();
		siamCtx.setServerProtocol(iProtocol);
		siamCtx.setServerHost(iHost);
		siamCtx.setServerPort(iPort);
		siamCtx.setServerPath(iPath);
		siamCtx.setSharedSecret(iSharedSecret);
		siamCtx.setASelectServer(iASelectServer);
		siamCtx.setAppUrl(iAppUrl);
		siamCtx.setAppId(iAppId);

               logDebug("Announcing SSO to SIAM server");
		String lRedirectUrl = siamClientAnnounce(siamCtx);
		              logDebug( "Announce returned RID: " + siamCtx.getRID());
		              logDebug( "Redirecting user to:" + lRedirectUrl);
			// The context must be in the session before the redirect, because verify on the return
			// request fails without it.
			lSess.setAttribute(SIAM_CONTEXT, siamCtx);
		try
		{
			lResponse.sendRedirect(lRedirectUrl);
		}
		catch(IOException e)
		{
			log4j.error("Could not redirect user to SSO login", e);
			throw new ServletException("Could not redirect user to SSO login", e);
		}
		logDebug( "Finished announcing.");
	}

	/**
	 * To be implemented by the derived class
	 *
	 * @param siamCtx   the SIAM context
	 * @return the URL the user is redirected to for the SSO login
	 */
	abstract public String siamClientAnnounce(SSOContext siamCtx);

	/**
	 * To be implemented by the derived class
	 *
	 * @param siamCtx   the SIAM context
	 * @return          the http user
	 */
	abstract public String siamClientVerify(SSOContext siamCtx);

	/**
	 * To be implemented by the derived class
	 *
	 * @param siamCtx   the SIAM context
	 */
	abstract public void siamClientLogout(SSOContext siamCtx);

	/**
	 * To be implemented by the derived class
	 *
	 * @param siamCtx   the SIAM context
	 */
    abstract public void siamClientResetTimeout(SSOContext siamCtx);

	/**
	 * Verify of Single Sign On.
	 *
	 * @param   lRequest        servlet request.
	 * @throws  ServletException
	 */
	public Principal verify(SecurityFilter lSecurityFilter, HttpServletRequest lRequest,
	HttpServletResponse lResponse, Principal expiredPrincipal) throws ServletException
	{
		logDebug("Verifying...");
		HttpSession lSess = lRequest.getSession();
		if (lSess.getAttribute(SIAM_CONTEXT) == null)
        {
            log4j.error("Verify Single Sign On without Siam Context.");
            throw new ServletException("Verify Single Sign On without Siam Context.");
        }
		SSOContext siamCtx = getSSOContextFromSession(lSess);

		// Verification cannot proceed without the credentials SIAM appends to the return request.
		if (lRequest.getParameter("aselect_credentials") == null)
			{
				log4j.error("Verify Single Sign On got no credentials from siam.");
				throw new ServletException("Verify Single Sign On  got no credentials from siam.");
			}

		siamCtx.setCredentials(lRequest.getParameter("aselect_credentials"));
		String user = siamClientVerify(siamCtx);

		// Update timer for the inactivity timeout
		updateTimestamp(lSess);

		try
		{
			// Fully verified Single Sign on
			return authenticate(lRequest, lResponse, user);
		}
		finally
		{
			logDebug( "Finished verifying...");
		}

	}

	/**
	 * Returns the unknown principal page as configured.
	 */
	public Principal handleUnknownPrincipal(SecurityFilter lSecurityFilter,
		HttpServletRequest lRequest, HttpServletResponse lResponse, Principal expiredPrincipal) throws ServletException
	{
	       logDebug("Handling unknown principal...");
		try
		{
			// The response is forwarded here, so AUTHENTICATION_IN_PROGRESS is returned instead of
			// a principal.
			lRequest.getSession().setAttribute(SecurityFilter.SESSIONATTRIBUTE_REASON, "BSN not found");
			logDebug( "Forwarding to OnUnkownUser:" + iOnUnkownUser);
			lRequest.getRequestDispatcher(iOnUnkownUser).forward(lRequest, lResponse);
		}
		catch (IOException e)
		{
			throw new ServletException(e);
		}
		logDebug( "Unknown principle handled.");

		return SecurityFilter.AUTHENTICATION_IN_PROGRESS;
	}

	/**
	 * Logout of Single Sign On.
	 *
	 * @param   lRequest        servlet request.
	 * @throws  ServletException
	 */
	public void logout(SecurityFilter lSecurityFilter, HttpServletRequest lRequest, HttpServletResponse lResponse) throws ServletException
	{
	       logDebug("Logging out...");
		HttpSession lSess = lRequest.getSession();
		try
		{
			// Even when this check throws, the finally block still invalidates the session before
			// the exception propagates.
			if (lSess.getAttribute(SIAM_CONTEXT) == null)
			{
				log4j.error("Logout Single Sign On without Siam Context.");
				throw new ServletException("Logout Single Sign On without Siam Context.");
			}
			SSOContext siamCtx = getSSOContextFromSession(lSess);

			siamClientLogout(siamCtx);
			              logDebug( "Logged out of Siam client.");
		}
		finally
		{
			// Runs whether or not the SIAM logout succeeded.
			lSess.invalidate();
			              logDebug( "Session invalided.");
		}
	}

	/**
	 * Update the server timeout of GM session
	 *
	 * @param   lRequest        servlet request.
	 * @throws  ServletException
	 */
	public void updateTimeout(SecurityFilter lSecurityFilter, HttpServletRequest lRequest,
	HttpServletResponse lResponse) throws ServletException
	{
	       logDebug("Updating timeout...");
		HttpSession lSess = lRequest.getSession();
		// getSSOContextFromSession throws when the session has no context.
		SSOContext siamCtx = getSSOContextFromSession(lSess);

		if (siamCtx == null)
		{
			log4j.warn("Update Timeout Single Sign On without Siam Context.");
			return;
		}

		// Without a stored timestamp the delta stays 0 and the server is not contacted.
		Calendar lLastTimeStamp = getTimestamp(lSess);
		long lDelta = 0;
		// check delta against max
		if (lLastTimeStamp != null)
		{
			Calendar lNow = new GregorianCalendar();
			lDelta = lNow.getTimeInMillis() - lLastTimeStamp.getTimeInMillis();
		}
		// The reset is sent at most once per 300000 ms. For example, a last reset 4 minutes ago is
		// skipped, while one 6 minutes ago triggers a reset and a new timestamp.
		if ((lLastTimeStamp != null) && (lDelta >= MINUTE5INMILISEC))
		{
			siamClientResetTimeout(siamCtx);
			updateTimestamp(lSess);
                       logDebug( "Timeout updated.");
		}
		else
		{
                        logDebug( "Timeout updated not necessary.");
		}

		return;
	}

	/**
	 * Complete Single Sign On procedure.
	 *
	 * @param   lRequest        servlet request.
	 * @throws  ServletException if Principal cannot be found due to SQL issues, if no connection
	 *            could be retrieved, or if forwarding fails.
	 */
	Principal authenticate(HttpServletRequest lRequest,
		HttpServletResponse lResponse, String httpUser) throws ServletException
	{
	       logDebug("Authenticating...");
		// Retrieve all context variables
		HttpSession lSess = lRequest.getSession();
		SSOContext siamCtx = getSSOContextFromSession(lSess);

		// A null user means the subclass could not map the SIAM user. The request is then
		// forwarded to the error page and no connection is borrowed.
		String user = getUser(httpUser, siamCtx);
		Connection lConnection = null;

		              logDebug( "bsnHash: " + user);
		try
		{
			// Check if we successfully received a bsnHash.
			if (user == null)
			{
				// if no bsnHash, go to on error page
				lRequest.getRequestDispatcher(iOnError).forward(lRequest, lResponse);

				return SecurityFilter.AUTHENTICATION_IN_PROGRESS;
			}
			lSess.setAttribute(SESSION_ATTRIBUTE_SIAM_USER, user);
			// Determine role for user
			nl.zenmedor.SSO.Role lRole = getRole(siamCtx);

                            logDebug( "Role: " + lRole);
			lSess.setAttribute(GZM_SSO_ROLE, lRole);

			// retrieve database connection
			lConnection = getConnection(lRequest);
			// Check if a Connection was actually retrieved
			if (lConnection == null)
			{
				throw new ServletException("No JDBC Connection");
			}

			// retrieve principal from database (using connection)
			Principal lUserPrincipal = getPrincipalToReturnByUserAndRole(lRequest, lResponse, lSess, user, lRole, lConnection);
			
                       
			if (log4j.isDebugEnabled())
			{
				log4j.debug("Check for PRS_SSO update, principal: " + lUserPrincipal + ", princiap is auth_in_progress: " + (lUserPrincipal!=SecurityFilter.AUTHENTICATION_IN_PROGRESS) + ", role: " + lRole);
			}
			// update prs_sso for an authenticated patient
			
			if (lUserPrincipal != null && lUserPrincipal != SecurityFilter.AUTHENTICATION_IN_PROGRESS && lRole == nl.zenmedor.SSO.Role.PATIENT)
			{
				updateUserSSO(lConnection, lUserPrincipal.getName(), lSess);
				}

			return lUserPrincipal;

		}
		catch (SQLException e)
		{
			throw new ServletException("Could not get JDBC Connection", e);
		}
		catch (IOException e)
		{
			throw new ServletException("Could not redirect", e);
		}
		finally
		{
			// Runs on every path, including the early forward. releaseConnection only acts on
			// connections recorded by getConnection.
			releaseConnection(lRequest, lConnection);
			              logDebug( "Authenticating finished.");
		}
	}

	/**
	 * Update PRS_SSO in database.
	 * @param pConnection               connection to database.
	 * @param pUser                     user for which PRS_SSO will be updated.
	 * @param pSess                     session for which the SSO_CONFIG setting will be retrieved.
	 * @throws ServletException
	 */
	private void updateUserSSO(Connection pConnection, String pUser, HttpSession pSess) throws ServletException
	{
		log4j.debug("updateUserSSO called for user:" + pUser);
		CallableStatement lUpdatePrsSsoStmt = null;
		try
		{
			// retrieve SSO_Configname to update PRS_SSO column
			String lSsoconfig = pSess.getAttribute("SSO_CONFIG").toString();

			String lUpdatePrsSso = "UPDATE PRS_PERSOON SET PRS_SSO=? WHERE PRS_INIT= ?";
			if (log4j.isDebugEnabled())
				log4j.debug("SQL: " + lUpdatePrsSso);
			lUpdatePrsSsoStmt = pConnection.prepareCall(lUpdatePrsSso);
			lUpdatePrsSsoStmt.setString(1, lSsoconfig);
			lUpdatePrsSsoStmt.setString(2, pUser);
			lUpdatePrsSsoStmt.executeUpdate();
			lUpdatePrsSsoStmt.close();
			// The commit happens here, before authenticate returns the connection to its pool.
			pConnection.commit();

		}
		catch (SQLException lException)
		{
			log4j.error("Error updating PRS_SSO for user: " + pUser, lException);
			// Rethrown as ServletException, so a failed update fails the whole login.
			throw new ServletException(lException);
		}
		finally
		{
			JdbcUtil.close(lUpdatePrsSsoStmt);
		}
		log4j.debug("end updateUserSSO");
	}
	
	private Principal getPrincipalToReturnByUserAndRole(HttpServletRequest lRequest, HttpServletResponse lResponse, HttpSession lSess, String user, nl.zenmedor.SSO.Role lRole, Connection lConnection) throws ServletException, IOException
	{
	    // A null external id with no sign-up yields null. During sign-up the id may be null, so
	    // the stored principal can carry a null name.
	    String externalUserID = getExtUserID(lSess, lConnection, user, lRole);
	    
	    logDebug("siamUserID: " + externalUserID);
            
	    // announce always stores "true" or "false" under this key.
	    String lSignUp = (String)lSess.getAttribute(GZM_SIGNUP);
        
        logDebug("SignUp: " + lSignUp);
        
        if ((externalUserID == null) && (!"true".equals(lSignUp)) )
        {
            return null;
        }
        else
        {
            Principal lPrincipal = new SecurityFilterPrincipal(externalUserID, null);
            if (lSignUp.equals("true"))
            {
                return handleSignUp(lRequest, lResponse, lPrincipal, lSess);
            }
            return lPrincipal;
        }
	}
	
	/**
	 * Never returns null; a session without a context is an error.
	 */
	protected SSOContext getSSOContextFromSession(HttpSession lSess) throws ServletException
	{
		if (lSess.getAttribute(SIAM_CONTEXT) == null)
		{
			logError("Authenticate Single Sign On without Siam Context.");
			throw new ServletException("Authenticate Single Sign On without Siam Context.");
		}
		return (SSOContext)lSess.getAttribute(SIAM_CONTEXT);
	}
	
	protected Principal handleSignUp(HttpServletRequest lRequest, HttpServletResponse lResponse, Principal lPrincipal, HttpSession lSess) throws ServletException, IOException
	{
	       logDebug("Handling sign up...");
		// Store principal in session until after signup
		lSess.setAttribute(GZM_STORED_PRINCIPAL, lPrincipal);

		// signup user, after signup principal can be
		// retrieved from session
		forwardToSignupPage(lRequest, lResponse);
                logDebug("Sign up handled.");

		// principal authentication in process, no personId returned
		return SecurityFilter.AUTHENTICATION_IN_PROGRESS;
	}
	
	
	/**
	 * Forward to iOnSignUp.
	 * 
	 * @param lRequest      servlet request
	 * @param lResponse     servlet response
	 * @throws ServletException
	 * @throws IOException
	 */
	private void forwardToSignupPage(HttpServletRequest lRequest, HttpServletResponse lResponse) throws ServletException, IOException
	{
		logDebug("Forwarding to OnSignUp:" + iOnSignUp + "...");
		if (lRequest == null)
		{
			throw new ServletException("no request found");
		}

		RequestDispatcher requestDispatcher = lRequest.getRequestDispatcher(iOnSignUp);
		if (requestDispatcher == null)
		{
			throw new ServletException("no requestDispatcher found on request");
		}
		requestDispatcher.forward(lRequest, lResponse);
		logDebug( "Forwarded.");
	}


	/**
	 * Get connection to database.
	 *
	 * @param   pRequest        servlet request.
	 * @return  the connection, or null if no JdbcPool is configured.
	 */
	protected Connection getConnection(HttpServletRequest pRequest) throws ServletException, SQLException
	{
		logDebug("Retrieving connection");
		Connection lConnection = null;

		logDebug("JdbcPool: " + iJdbcPoolName);
		if (iJdbcPoolName != null)
		{
			logDebug("Using JdbcPool " + iJdbcPoolName);
			ObjectPool lConnectionObjectPool =
			        JdbcConnectionPoolFactoryServletUtils.getConnectionPool(pRequest.getSession().getServletContext(), iJdbcPoolName);
			lConnection = (Connection)lConnectionObjectPool.borrowObject();
			iConnectionToPool.put(lConnection, lConnectionObjectPool);
                       logDebug("Connection retrieved.");
		}
		else
		{
                        logDebug("No connection retrieved.");
		}

		return lConnection;
	}



	/**
	 * Release connection to database.
	 *
	 * @param   pRequest        servlet request.
	 * @param   connection      connection to release.
	 */
	protected void releaseConnection(HttpServletRequest pRequest, Connection connection)
	{
		logDebug("Releasing connection...");
		if (iConnectionToPool != null && iConnectionToPool.containsKey(connection))
		{
			try
			{
				ObjectPool objectPool = iConnectionToPool.get(connection);
				if (objectPool != null)
				{
					objectPool.returnObject(connection);
					logDebug("Connection returned to pool.");
				}
			}
			finally
			{
				// Removed in finally, so the map never keeps an entry even when returnObject
				// throws.
				iConnectionToPool.remove(connection);
			}
		}
	}

	/**
	 * Update timestamp to current time.
	 *
	 * @param   session        HttpSession on which to set the current time for.
	 */
	public void updateTimestamp(HttpSession session)
	{
		logDebug("Updating timestamp...");
		Calendar lNewTimestamp = new GregorianCalendar();
                logDebug("Setting the timestamp: " + CalendarUtil.quickFormatCalendar(lNewTimestamp));
		session.setAttribute(SIAM_TIMESTAMP, lNewTimestamp);
                logDebug("Timestamp updated.");
	}

	/**
	 * Get timestamp of a session.
	 *
	 * @param   session        HttpSession from which session to get the time.
	 * @return  the timestamp that has been set on the session.
	 */
	public Calendar getTimestamp(HttpSession session)
	{
		if (session.getAttribute(SIAM_TIMESTAMP) != null)
			return (Calendar) session.getAttribute(SIAM_TIMESTAMP);
		else
			return null;
	}

	/**
	 * @return                                      the iOnSignUp
	 */
	public String getiOnSignUp()
	{
		return iOnSignUp;
	}

	/**
	 * Create SSOContext.
	 * 
	 * @return SSOContext
	 */
	public abstract SSOContext getSSOContext();
    
    protected void logDebug(String message)
    {
        if (log4j.isDebugEnabled())
        {
            log4j.debug(message);
        }
    }

    protected void logError(String message)
    {
        log4j.error(message);
    }

    public boolean shouldAuthenticate(HttpServletRequest pRequest)
    {
        return true;
    }
}
