/*
 * Runs a single sign-on round trip against a SIAM server through SiamClient, then maps the
 * verified user to a local principal. setConfig must run first because every later step reads its
 * fields. announce builds a SiamContext, stores it in the session and redirects the browser away.
 * On a later request, verify reads that context, passes the returned credentials to
 * SiamClient.verify and calls authenticate. authenticate asks subclasses for user, role and
 * external ID, borrows a pooled JDBC connection, may forward to a sign-up page and releases the
 * connection; the session carries the shared state (context, timestamp, sign-up flag, role, stored
 * principal) between requests.
 */
package nl.zenmedor.SSO;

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

import nl.zenvaro.SiamClient.SiamClient;
import nl.zenvaro.SiamClient.SiamContext;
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
 * Subclasses supply only the three abstract lookups; the announce, verify, authenticate and logout
 * flow is fixed here.
 */
public abstract class AbstractSiamZenmedor extends SSOHandler {
	/**
	 * Creates a new AbstractSiamZenmedor object.
	 */
	public AbstractSiamZenmedor() {
		super();
	}

	/** The source file version. */
	public static final String SOURCECODE_VERSION="$Revision: 1.4 $";

	/** A logger for this class. */
	private static Logger log4j=Log4jUtil.createLogger();
	
	static final String SIAM_CONTEXT="SIAM_CONTEXT";     /* session attribute */
	static final String SESSION_ATTRIBUTE_SIAM_USER="SIAM_USER";  /* session attribute */
	static final String SESSION_ATTRIBUTE_SSO_CONTEXT="SSO_CONTEXT";  /* session attribute */
	static final String SIAM_TIMESTAMP="SIAM_TIMESTAMP"; /* session attribute, a Calendar object */
	static final String GZM_SIGNUP="GZM_SIGNUP";         /* session attribute */
	static final String GZM_AUTH_CODE="GZM_AUTH_CODE";   /* session attribute */
	static final String GZM_SSO_ROLE="GZM_SSO_ROLE";         /* session attribute */
	static final String GZM_STORED_PRINCIPAL="GZM_STORED_PRINCIPAL"; /* session attribute */
	static final String GZM_ON_ERROR="GZM_ON_ERROR";     /* session attribute */
	static final String ATTRIBUTE_REDIR_ON_LOGOUT="RedirOnLogout";
	/**
	 * 1000 ms × 60 × 5 = 300000 ms, five minutes; the long cast makes the multiplication long
	 * arithmetic, and updateTimeout compares elapsed milliseconds against it.
	 */
	static final long MINUTE5INMILISEC=(long)1000*60*5 ;
	
	private String iSharedSecret=null;
	private String iASelectServer=null;
	private String iAppId=null;
	private String iAppUrl=null;
	private String iProtocol=null;
	private String iHost=null;
	/**
	 * Keeps its previous value (0 at first) when Port is missing or not numeric, since setConfig
	 * only logs the parse error.
	 */
	private int iPort=0;
	private String iPath=null;
	private String iOnUnkownUser=null;
	private String iOnSignUp=null;
	private String iOnError=null;
	private String iRedirOnLogout=null;
	
	/**
	 * The name of the JDBC pool used for getting a connection.
	 * A value of <code>null</code> means that no connection is retrieved.
	 */
	private String iJdbcPoolName=null;

	/** A map containing borrowed connections as keys and their pools as values. */
	private final Map<Connection,ObjectPool> iConnectionToPool =
			Collections.synchronizedMap(new HashMap<>());

	/**
	 * Receives the user string returned by SiamClient.verify; authenticate stores the result as
	 * SIAM_USER, and updateUserSSO uses it as the PRS_INIT key.
	 */
	protected abstract String getUser(String bsn, SiamContext lCtx);
	/**
	 * The result is stored under GZM_SSO_ROLE, and only Role.PATIENT triggers the PRS_SSO update
	 * in authenticate.
	 */
	protected abstract Role getRole(SiamContext lCtx);
	
	/**
	 * A null result means no local account exists; getPrincipalToReturnByUserAndRole then returns
	 * null unless the session is in sign-up mode.
	 */
	protected abstract String getExtUserID(HttpSession pSession, Connection pConnection,
	                                    String pUsername, Role lRole) throws ServletException;

	/**
	 * Copies this handler's settings from the map after the superclass has taken its own; a
	 * missing key leaves its field null, and the key strings, including "ApllicationURL" and
	 * "OnUnkownUser", must match the configuration exactly.
	 */
	@Override
	public void setConfig(Map<String,String> config) {
		logDebug("Loading configuration file...");
		
		super.setConfig(config);
		
		iSharedSecret=config.get("SharedSecret");
		
		iASelectServer=config.get("aSelectServer");
					
		iAppId=config.get("ApplicationID");
		
		iAppUrl=config.get("ApllicationURL");
		
		iProtocol=config.get("Protocol");

		iHost=config.get("Host");
		
		String port = config.get("Port");
		
		// Integer.parseInt throws NumberFormatException for null or non-numeric text such as
		// "abc", which is logged and leaves iPort unchanged.
		try 
		{
			iPort=Integer.parseInt(port);
		}
		catch (NumberFormatException lException)
		{
			log4j.error(ExceptionUtil.getStacktrace(lException));
			//ignore
		}
		
		iPath=config.get("Path");
		
		iJdbcPoolName =config.get("JdbcPoolName");
		
		iOnUnkownUser=config.get("OnUnkownUser");
		
		iOnSignUp=config.get("OnSignUp");
		
		iOnError=config.get("OnError");
		
		iRedirOnLogout=config.get(ATTRIBUTE_REDIR_ON_LOGOUT);
		
		if (log4j.isDebugEnabled()) {
		  log4j.debug("SharedSecret="+iJdbcPoolName);
	    log4j.debug("aSelectServer="+iASelectServer);
	    log4j.debug("ApplicationID="+iAppId);
	    log4j.debug("ApllicationURL="+iAppUrl);
	    log4j.debug("Protocol="+iProtocol);
	    log4j.debug("Host="+iHost);
	    log4j.debug("Port(String)="+port);
	    log4j.debug("Port(Integer)="+iPort);
	    log4j.debug("Path="+iPath);
		  log4j.debug("JdbcPoolName="+iJdbcPoolName);
		  log4j.debug("OnUnkownUser="+iOnUnkownUser);
		  log4j.debug("OnSignUp="+iOnSignUp);
		  log4j.debug("OnError="+iOnError);
		}
		logDebug("Configuration file loaded.");
  }
	
	/**
	 * Starts the login: an "authcode" request parameter marks the session as a sign-up and keeps
	 * the code, otherwise GZM_SIGNUP is set to "false", so later steps always find a string there
	 * after announce.
	 */
	public void announce(SecurityFilter lSecurityFilter, HttpServletRequest lRequest, HttpServletResponse lResponse,
	                     Principal expiredPrincipal) throws ServletException {
		logDebug("Announcing...");
		
		HttpSession lSess = lRequest.getSession();

		// set the on-error page in the session
		lSess.setAttribute(GZM_ON_ERROR, iOnError);
		
		String lAuthCode = lRequest.getParameter("authcode");
		if (lAuthCode != null)
		{
			lSess.setAttribute(GZM_SIGNUP, "true");
			lSess.setAttribute(GZM_AUTH_CODE, lAuthCode);
			log4j.debug("Got sign-up code: " + lAuthCode);
		} else {
		  lSess.setAttribute(GZM_SIGNUP, "false");
		}
		logDebug("GZM_SIGNUP="+ lSess.getAttribute(GZM_SIGNUP));
		
		// A fresh context per announce; the RID that SiamClient.announce sets lives in this
		// object, which verify later reads back from the session.
		SiamContext siamCtx = createTheSiamClientContext();
		
		logDebug("Announcing SSO to SIAM server");
		String lRedirectUrl = SiamClient.announce(siamCtx);
		logDebug("Announce returned RID: " +siamCtx.getRID());
		logDebug("Redirecting user to:" + lRedirectUrl);
		
		// Stored before the redirect so the context is already in the session when the browser
		// comes back and verify runs.
		lSess.setAttribute(SIAM_CONTEXT, siamCtx);
		
		try {
			lResponse.sendRedirect(lRedirectUrl);
		}
		catch (IOException e) {
			log4j.error("Could not redirect user to SSO login", e);
			
			throw new ServletException("Could not redirect user to SSO login", e);
		}
		logDebug("Finished announcing.");
	}

	private SiamContext createTheSiamClientContext() {
		SiamContext siamCtx = new SiamContext();
		
		siamCtx.setServerProtocol(iProtocol);
		siamCtx.setServerHost(iHost);
		siamCtx.setServerPort(iPort);
		siamCtx.setServerPath(iPath);
		siamCtx.setSharedSecret(iSharedSecret);
		siamCtx.setASelectServer(iASelectServer);
		siamCtx.setAppUrl(iAppUrl);
		siamCtx.setAppId(iAppId);
		return siamCtx;
	}

	/**
	 * Runs when the browser returns from the SIAM server; it throws ServletException if announce
	 * stored no context in this session or the aselect_credentials parameter is missing.
	 */
	public Principal verify(SecurityFilter lSecurityFilter, HttpServletRequest lRequest, HttpServletResponse lResponse,
	                        Principal expiredPrincipal) 
		throws ServletException 
	{
		logDebug("Verifying...");
		
		HttpSession lSess = lRequest.getSession();
		SiamContext siamCtx = null;
		
		if(lSess.getAttribute(SIAM_CONTEXT) == null) {
			log4j.error("Verify Single Sign On without Siam Context.");
			throw new ServletException("Verify Single Sign On without Siam Context.");
		}
		
		siamCtx = (SiamContext)lSess.getAttribute(SIAM_CONTEXT);
		
		if(lRequest.getParameter("aselect_credentials") == null)
		{
			log4j.error("Verify Single Sign On got no credentials from siam.");
			throw new ServletException("Verify Single Sign On  got no credentials from siam.");
		}
		// Set the credentials the client sends.
		siamCtx.setCredentials(lRequest.getParameter("aselect_credentials"));
		lRequest.getSession().setAttribute("lRedirOnLogout", iRedirOnLogout);
		String user = SiamClient.verify(siamCtx);
		
		// This timestamp is the starting point for updateTimeout, which never calls resetTimeout
		// while no timestamp exists.
		updateTimestamp(lSess);
		
		// The finally block only logs, so any exception from authenticate reaches the caller
		// unchanged.
		try
		{
			return authenticate(lRequest, lResponse, user);
		}
		finally
		{
			logDebug("Finished verifying...");
		}
	}

	/**
	 * Records a reason in the session and forwards to the OnUnkownUser page, then returns the
	 * AUTHENTICATION_IN_PROGRESS marker, the same value handleSignUp returns after its forward.
	 */
	public Principal handleUnknownPrincipal(SecurityFilter lSecurityFilter, HttpServletRequest lRequest,
	                                         HttpServletResponse lResponse, Principal expiredPrincipal)
		throws ServletException 
	{
		logDebug("Handling unknown principal...");
		
		try {
			lRequest.getSession().setAttribute(SecurityFilter.SESSIONATTRIBUTE_REASON, "BSN not found");
			logDebug("Forwarding to OnUnkownUser:" + iOnUnkownUser);
			lRequest.getRequestDispatcher(iOnUnkownUser).forward(lRequest, lResponse);
		}
		catch (IOException e) 
		{
			throw new ServletException(e);
		}

		logDebug("Unknown principle handled.");
		return SecurityFilter.AUTHENTICATION_IN_PROGRESS;
	}

	/**
	 * The finally block invalidates the session even when the context is missing or
	 * SiamClient.logout throws, so the local session ends either way while the exception still
	 * propagates.
	 */
	public void logout(SecurityFilter lSecurityFilter, HttpServletRequest lRequest, HttpServletResponse lResponse)
		throws ServletException 
	{
		logDebug("Logging out...");
		
	  HttpSession lSess = lRequest.getSession();

		try
		{
			if(lSess.getAttribute(SIAM_CONTEXT) == null) {
				log4j.error("Logout Single Sign On without Siam Context.");
				throw new ServletException("Logout Single Sign On without Siam Context.");
			}
			SiamContext siamCtx = (SiamContext)lSess.getAttribute(SIAM_CONTEXT);
			
			SiamClient.logout(siamCtx);
			logDebug("Logged out of Siam client.");
		}
		finally
		{
			// finally also invalidate existing server-side session
			lSess.invalidate();
			logDebug("Session invalided.");
		}
	}

	/**
	 * Resets the SIAM-side timeout at most once per five minutes per session: a timestamp 299000
	 * ms old gives a delta below 300000 and nothing happens, one 300000 ms old triggers
	 * resetTimeout and a new timestamp.
	 */
	public void updateTimeout(SecurityFilter lSecurityFilter, HttpServletRequest lRequest, HttpServletResponse lResponse) 
	{
		logDebug("Updating timeout...");
		
		HttpSession lSess = lRequest.getSession();
		SiamContext siamCtx = (SiamContext)lSess.getAttribute(SIAM_CONTEXT);
		
		if (siamCtx==null)
		{
			log4j.warn("Update Timeout Single Sign On without Siam Context.");
			return;
		}
		Calendar lLastTimeStamp = getTimestamp(lSess);
		// Compute the time passed since the last timestamp.
		long lDelta = 0;
		// With no timestamp the delta stays 0 and the check below also requires a timestamp, so no
		// reset happens and none is recorded.
		if (lLastTimeStamp != null)
		{
			Calendar lNow = new GregorianCalendar();
			lDelta = lNow.getTimeInMillis() - lLastTimeStamp.getTimeInMillis();	
		}
		
		// check if it was to much time ago
		if (lLastTimeStamp != null && lDelta >= MINUTE5INMILISEC)
		{		
			SiamClient.resetTimeout(siamCtx);
			// Set the new timestamp.
			updateTimestamp(lSess);
			logDebug("Timeout updated.");
		}
		else
		{
			logDebug("Timeout updated not necessary.");
		}
		
	}

	/**
	 * User and role are stored in the session before the connection is borrowed, so they stay set
	 * even when a later step throws; the result is null for an unknown user with no sign-up, the
	 * in-progress marker after a forward, or the user's principal.
	 */
	Principal authenticate(HttpServletRequest lRequest, HttpServletResponse lResponse, String httpUser) 
		throws ServletException 
	{
		logDebug("Authenticating...");
		
		HttpSession lSess = lRequest.getSession();

		SiamContext siamCtx = getSiamContextFromSession(lSess);
		
		String user=getUser(httpUser, siamCtx);
		logDebug("bsnHash: " + user);
		
		
		lSess.setAttribute(SESSION_ATTRIBUTE_SIAM_USER, user);

		Role lRole = getRole(siamCtx);
		logDebug("Role: " + lRole);
		lSess.setAttribute(GZM_SSO_ROLE, lRole);
		// open a temporary connection
		Connection lConnection = null;
		try {
			lConnection = getConnection(lRequest);
			// getConnection returns null when no JdbcPoolName is configured, so this flow cannot
			// complete without a pool.
			if (lConnection == null)
			{
				throw new ServletException("No JDBC Connection");
			}
			
			// return a user with an ID
			Principal lUserPrincipal = getPrincipalToReturnByUserAndRole(lRequest, lResponse, lSess, user, lRole, lConnection);
			
			if (log4j.isDebugEnabled()) {
			  log4j.debug("Check for PRS_SSO update, principal: " + lUserPrincipal + ", princiap is auth_in_progress: " + (lUserPrincipal != SecurityFilter.AUTHENTICATION_IN_PROGRESS) + ", role: " + lRole );
			}
			// Null, the in-progress marker (compared by reference) and non-patient roles all skip
			// the PRS_SSO update.
			if (lUserPrincipal != null && (lUserPrincipal != SecurityFilter.AUTHENTICATION_IN_PROGRESS) && lRole == Role.PATIENT) {
				// Runs before the finally block releases lConnection, so the update uses the same
				// borrowed connection.
				updateUserSSO(lConnection, user, lSess);
			}

			return lUserPrincipal;
		} catch (SQLException e) {
			throw new ServletException("Could not get JDBC Connection", e);
		} catch (IOException e) {
		  throw new ServletException("Could not redirect", e);
		} finally {
			// always release connection
			releaseConnection(lRequest, lConnection);
			
			logDebug("Authenticating finished.");
		}

	}

	/**
	 * Writes the session's SSO_CONFIG value into PRS_SSO of the PRS_PERSOON row whose PRS_INIT
	 * equals the user from getUser; the values are bound as parameters rather than joined into the
	 * SQL text, and an SQLException is logged and rethrown as ServletException.
	 */
	private void updateUserSSO(Connection pConnection, String pUser, HttpSession pSess) throws ServletException {
		log4j.debug("updateUserSSO called for user:"+pUser);
		CallableStatement lUpdatePrsSsoStmt = null;
		try {
		  String lSsoconfig = pSess.getAttribute("SSO_CONFIG").toString();
		  
			String lUpdatePrsSso="UPDATE PRS_PERSOON SET PRS_SSO=? WHERE PRS_INIT= ?";

			if (log4j.isDebugEnabled())
			{
			  log4j.debug("SQL: " + lUpdatePrsSso);
			}
			lUpdatePrsSsoStmt = pConnection.prepareCall(lUpdatePrsSso);
			lUpdatePrsSsoStmt.setString(1, lSsoconfig);
			lUpdatePrsSsoStmt.setString(2, pUser);
			
			lUpdatePrsSsoStmt.executeUpdate();
			lUpdatePrsSsoStmt.close();
			// Committing here makes the update durable before authenticate hands the connection
			// back to its pool.
			pConnection.commit();
		}
		catch (SQLException lException)
		{
			log4j.error("Error updating PRS_SSO for user: "+pUser, lException);
			throw new ServletException(lException);
		}
		finally
		{
			// Runs on every path, including when executeUpdate throws before the explicit close.
			JdbcUtil.close(lUpdatePrsSsoStmt);
		}
		log4j.debug("end updateUserSSO");
	}

	/**
	 * Three outcomes: no external ID and no sign-up gives null; sign-up stores the principal,
	 * forwards, and returns the in-progress marker; otherwise a SecurityFilterPrincipal wrapping
	 * the external ID, whose name may be null in the sign-up case.
	 */
	private Principal getPrincipalToReturnByUserAndRole(HttpServletRequest lRequest, HttpServletResponse lResponse, HttpSession lSess,
	                                                    String user, Role lRole, Connection lConnection) 
		throws ServletException, IOException 
	{
		String externalUserID=getExtUserID(lSess, lConnection, user, lRole);
		logDebug("siamUserID: " + externalUserID);
		
		String lSignUp = (String)lSess.getAttribute(GZM_SIGNUP);
		logDebug("SignUp: " + lSignUp);
		// check if it's a new user, are there any roles?
		if (externalUserID == null && !"true".equals(lSignUp))
		{
			return null;
		} else {
			// Get the user principal
			Principal lPrincipal = new SecurityFilterPrincipal(externalUserID, null);
		
			if (lSignUp.equals("true"))
			{
			  return handleSignUp(lRequest, lResponse, lPrincipal, lSess);
			}
			else
			{
				return lPrincipal;
			}
		}
	}

	/**
	 * Same guard as verify and logout, but reported through logError before throwing.
	 */
	protected SiamContext getSiamContextFromSession(HttpSession lSess)
			throws ServletException {
		if(lSess.getAttribute(SIAM_CONTEXT) == null) {
			logError("Authenticate Single Sign On without Siam Context.");
			throw new ServletException("Authenticate Single Sign On without Siam Context.");
		}
		
		return (SiamContext)lSess.getAttribute(SIAM_CONTEXT);
	}

	/**
	 * The principal is stored under GZM_STORED_PRINCIPAL before the forward, so it is already in
	 * the session when the OnSignUp page runs; subclasses may override this step.
	 */
	protected Principal handleSignUp(HttpServletRequest lRequest, HttpServletResponse lResponse, Principal lPrincipal,
	                                 HttpSession lSess) throws ServletException, IOException {
		logDebug("Handling sign up...");	
		lSess.setAttribute(GZM_STORED_PRINCIPAL, lPrincipal);
		forwardToSignupPage(lRequest, lResponse);
		
		logDebug("Sign up handled.");
		return SecurityFilter.AUTHENTICATION_IN_PROGRESS;
	}

	/**
	 * Throws ServletException instead of forwarding when either the request or its dispatcher for
	 * iOnSignUp is null.
	 */
	private void forwardToSignupPage(HttpServletRequest lRequest, HttpServletResponse lResponse) throws ServletException,
			IOException {
		logDebug("Forwarding to OnSignUp:" + iOnSignUp + "...");
		if (lRequest == null)
			throw new ServletException("no request found");
		RequestDispatcher requestDispatcher = lRequest.getRequestDispatcher(iOnSignUp);
		if (requestDispatcher == null) {
			throw new ServletException("no requestDispatcher found on request");
		}
		requestDispatcher.forward(lRequest, lResponse);
		logDebug("Forwarded.");
	}

    /**
	 * Returns a database connection.
	 */
	protected Connection getConnection(HttpServletRequest pRequest) throws ServletException, SQLException {
		// Each call borrows a new connection and records its pool, so every call must be paired
		// with releaseConnection or the connection stays borrowed and in the map.
		logDebug("Retrieving connection");
		logDebug("JdbcPool: " + iJdbcPoolName);
        
		if (iJdbcPoolName != null) {
			logDebug("Using JdbcPool " + iJdbcPoolName);
			// Obtain the connection pool.
			ObjectPool lConnectionObjectPool=JdbcConnectionPoolFactoryServletUtils.getConnectionPool(pRequest.getSession().getServletContext(),
					iJdbcPoolName);
			// Borrow an object from the pool.
			Connection lConnection = (Connection)lConnectionObjectPool.borrowObject();

			// Remember the pool that belongs to the connection.
			iConnectionToPool.put(lConnection, lConnectionObjectPool);
				
			// Return the connection.
			logDebug("Connection retrieved.");
			return lConnection;
		} else {
			logDebug("No connection retrieved.");
			return null;
		}
	}

	/** 
	 * Releases a database connection.
	 */
	protected void releaseConnection(HttpServletRequest pRequest, Connection connection) 
	{
		// Only connections recorded by getConnection are handled; anything else, including the
		// null that authenticate may pass, is ignored.
		logDebug("Releasing connection...");
		if (iConnectionToPool!=null && iConnectionToPool.containsKey(connection)) {
			try {
				ObjectPool objectPool=iConnectionToPool.get(connection);
				if (objectPool!=null) {
					objectPool.returnObject(connection);
					logDebug("Connection returned to pool.");
				}
			} finally {
				// Removing in finally drops the entry even when returnObject throws, so the map
				// never keeps a connection that was handed back.
				iConnectionToPool.remove(connection);
			}
		}
	}
	
	/**
	 * Updates the timestamp.
	 */
	public void updateTimestamp(HttpSession session) 
	{
		logDebug("Updating timestamp...");
		
		// Records the current time; getTimestamp reads it back under the same SIAM_TIMESTAMP key.
		Calendar lNewTimestamp = new GregorianCalendar();
		logDebug("Setting the timestamp: "+CalendarUtil.quickFormatCalendar(lNewTimestamp));
		session.setAttribute(SIAM_TIMESTAMP,  lNewTimestamp);
		
		logDebug("Timestamp updated.");
	}
	
	/** 
	 * Returns the timestamp. If the session attribute was not set, null is returned.
	 */
	public Calendar getTimestamp(HttpSession session) 
	{
		// Returns null only when no timestamp was stored, which updateTimeout treats as no reset
		// needed.
		if(session.getAttribute(SIAM_TIMESTAMP) != null) {
			return  (Calendar)session.getAttribute(SIAM_TIMESTAMP);
		}
		return null;
	}
	
	/**
	 * The configured OnSignUp path, or null when that key was missing.
	 */
	public String getiOnSignUp() {
		return iOnSignUp;
	}
	
	/**
	 * Logs the given message if log is in debug mode.
	 */
	protected void logDebug(String message) {
		// Skips the logger call when debug is off, though the caller has already built the message
		// string.
		if (log4j.isDebugEnabled()) {
			log4j.debug(message);
		}
	}
	
	protected void logError(String message) {
		log4j.error(message);
	}
}
