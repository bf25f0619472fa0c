/*
 * Authenticates a caregiver named by a request parameter for callers whose remote address falls in
 * the configured IpAllow range, and records the selected patient in the session.
 * canHandleAuthentication checks the address and stores SSO state, a saved copy of the request and
 * the config name in the session. verify then maps the 'zorgverlener' parameter through the
 * prs_sso_config table to a principal named by the person's prs_init value, and resolves the
 * patient by BSN hash or by name, sex and birthdate. updateTimeout repeats the patient lookup on
 * later requests of an authenticated session. Pool names, forward targets and the IP range are set
 * only in setConfig, so they stay null until it has run.
 */
package nl.zenmedor.SSO;

import java.io.IOException;
import java.net.UnknownHostException;
import java.security.Principal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import nl.zenvaro.securityfilter.SSO.SSOHandler;
import nl.zenvaro.securityfilter.SavedRequest;
import nl.zenvaro.securityfilter.SecurityFilter;
import nl.zenvaro.securityfilter.SecurityFilterPrincipal;
import nl.zenvaro.util.JdbcUtil;
import nl.zenvaro.util.Log4jUtil;
import nl.zenvaro.util.pool.JdbcConnectionPoolFactoryServletUtils;
import nl.zenvaro.util.pool.ObjectPool;

import org.apache.log4j.Logger;

/**
 * IP based authentication handler.
 */
public class IPZenmedor extends SSOHandler
{
    /** Source code identification */
    public static final String SOURCECODE_VERSION = "$Revision: 1.4 $";
    
    /** Our logger */
    private static Logger log4j = Log4jUtil.createLogger();

    /** DigiDoor attribute SAML/SSO handler configname */
    private static final String ATTRIBUTE_SSO_CONFIG = "configname";

    /** DigiDoor session attribute SAML/SSO handler configname */
    static final String SESSION_ATTRIBUTE_SSO_CONTEXT = "SSO_CONTEXT";

    /** SAML/SSO handler State Id */
    private static String REQUEST_ID_SSO_STATE = "SSO_STATE";

    /** SAML/SSO handler State verify */
    private static String SSO_STATE_VERIFY = "SSO_VERIFY";

    /** SAML/SSO handler Id */
    private static String REQUEST_ID_SSO_CONFIG = "SSO_CONFIG";

    /** Session attribute for the Saved Request */
    private static String SSO_SAVEDREQUEST = "SSO_SAVEDREQUEST";

    /** Session attribute for the Role parameter */
    private static final String GZM_SSO_ROLE = "GZM_SSO_ROLE";
    /** Jdbc pool name */
    private String iJdbcPoolName = null;

    /** Unknown user JSP */
    private String iOnUnkownUser = null;

    /** Sign up JSP */
    private String iOnSignUp = null;

    /** Error JSP */
    private String iOnError = null;

    /** Logout JSP */
    private String iOnLogout = null;

    /** Ip allow range */
    private String iIPAllow = null;

    /** Connection to pool */
    private final Map<Connection, ObjectPool> iConnectionToPool = Collections
            .synchronizedMap(new HashMap<Connection, ObjectPool>());

    /** Main Jdbc pool name */
    private String iMainJdbcPoolName = null;

    /**
     * Has an empty body, so nothing is sent to the client or stored in the session at this step;
     * identification relies on the parameters read in verify.
     */
    public void announce(SecurityFilter lSecurityFilter, HttpServletRequest lRequest,
            HttpServletResponse lResponse, Principal expiredPrincipal) throws ServletException
    {
    }

    /**
     * Authenticates the caregiver from the 'zorgverlener' parameter and then stores the patient
     * selection in the session. The patient step runs whatever authenticate returned, including
     * null or AUTHENTICATION_IN_PROGRESS after a forward to the error page.
     */
    public Principal verify(SecurityFilter lSecurityFilter, HttpServletRequest lRequest,
            HttpServletResponse lResponse, Principal expiredPrincipal) throws ServletException
    {
        if (log4j.isDebugEnabled())
        {
            log4j.debug("verify called");
        }
        // The session is created here if absent, before authenticate, which also writes to it.
        HttpSession lSess = lRequest.getSession();
        String lZvlNr = lRequest.getParameter("zorgverlener");
        Principal lZvlPrin = authenticate(lRequest, lResponse, lZvlNr);
        // Positive means a patient was found, 0 means patient parameters were present but nothing
        // matched or the lookup failed, and -1 means no patient parameters at all. For -1 the
        // session is left untouched, so an earlier patient choice stays in place.
        int lPatId = getPatientFromRequest(lRequest);
        if (lPatId > 0)
        {
            // Stored as a string, so person number 4711 becomes "4711".
            lSess.setAttribute("S_PRS_PERSOON_NR", "" + lPatId);
        }
        else if (lPatId == 0)
        {
            // When parameters were given but matched no one, S_NEXT_CDDID is set to patienten_list
            // instead of a patient number; any earlier S_PRS_PERSOON_NR is left as it was.
            lSess.setAttribute("S_NEXT_CDDID", "patienten_list");
        }

        if (log4j.isDebugEnabled())
        {
            log4j.debug("verify returned value=" + lZvlPrin);
        }
        return lZvlPrin;
    }

    /**
     * Get the internal PatientID from the request parameters
     * 
     * @param pRequest
     * @return the PatientID, 0 if not found, -1 if the request has no patient parameters
     */
    protected int getPatientFromRequest(HttpServletRequest pRequest)
    {
        if (log4j.isDebugEnabled())
        {
            log4j.debug("getPatientFromRequest called");
        }
        // Starts at 0 so that a missing 'patient' parameter goes straight to the name lookup
        // below.
        int lPatId = 0;
        // Returns -1 only when all five patient parameters are absent; any one of them being
        // present, even with an empty value, counts as a patient request.
        if (pRequest.getParameter("patient") == null && pRequest.getParameter("patient_achternaam") == null && pRequest.getParameter("patient_initialen") == null && pRequest.getParameter("patient_geslacht") == null && pRequest.getParameter("patient_geb_datum") == null)
            return -1;
        String lPatNr = pRequest.getParameter("patient");
        // The BSN lookup is tried first, and its result is kept whenever it is not 0.
        if (lPatNr != null)
            lPatId = getPatientByBSN(lPatNr, pRequest);
        // Also reached when the BSN lookup hit a SQL error, because that returns 0 as well.
        // Example: patient=123 is unknown and no name parameters are sent, so the name query runs
        // with four nulls; in SQL a comparison with NULL is never true, so it matches nothing and
        // 0 is returned.
        if (lPatId == 0)
        {
            // Fall back to a lookup by name, sex and birthdate
            String lLastname = pRequest.getParameter("patient_achternaam");
            String lInitials = pRequest.getParameter("patient_initialen");
            String lSex = pRequest.getParameter("patient_geslacht");
            String lBirthdate = pRequest.getParameter("patient_geb_datum");
            lPatId = getPatientByName(lLastname, lInitials, lSex, lBirthdate, pRequest);
        }
        if (log4j.isDebugEnabled())
        {
            log4j.debug("getPatientFromRequest returned value=" + lPatId);
        }
        return lPatId;
    }

    /**
     * Looks up a patient by exact last name, initials, sex and a birthdate in YYYY-MM-DD form,
     * such as "1970-05-31", which the query parses with to_date. Only the first row is used, so
     * with several matching persons the result depends on the order the database returns them. A
     * SQLException is logged and swallowed, leaving 0.
     */
    private int getPatientByName(String lLastname, String lInitials, String lSex,
            String lBirthdate, HttpServletRequest pRequest)
    {
        if (log4j.isDebugEnabled())
        {
            log4j.debug("getPatientByName called");
        }
        String lStmt = "SELECT   TO_NUMBER (TO_CHAR (prs_persoon_nr, 'J')) prs_nr  FROM   prs_persoon p WHERE   P.PRS_NAAM=? AND P.PRS_VOORLETTERS=? AND P.PRS_GESLACHT=? AND P.PRS_GEB_DAT=to_date(?,'YYYY-MM-DD')         AND p.ref_prs_type = 'Patient'";

        if (log4j.isDebugEnabled())
        {
            log4j.debug(lStmt);
        }
        Connection conn = null;
        PreparedStatement lStatement = null;
        ResultSet lResultSet = null;

        // 0 is the not-found result, and is also what a SQL error leaves behind.
        int lPatId = 0;

        try
        {
            // Borrowed from the JdbcPoolName pool; the finally block hands it back through
            // releaseConnection.
            conn = getConnection(pRequest);
            lStatement = conn.prepareStatement(lStmt);
            lStatement.setString(1, lLastname);
            lStatement.setString(2, lInitials);
            lStatement.setString(3, lSex);
            lStatement.setString(4, lBirthdate);

            lResultSet = lStatement.executeQuery();

            if (!lResultSet.next())
            {
                if (log4j.isDebugEnabled())
                {
                    log4j.debug("Patient' with name:" + lLastname + ", intials: " + lInitials
                            + ", birthdate: " + lBirthdate + ", sex: " + lSex + " not found");
                }
            }
            else
            {
                // Reads the person number that the query converted to a number, as an int.
                lPatId = lResultSet.getInt(1);
                if (log4j.isDebugEnabled())
                {
                    log4j.debug("Patient' with name:" + lLastname + ", intials: " + lInitials
                            + ", birthdate: " + lBirthdate + ", sex: " + lSex + "  found, pers_nr: "
                            + lPatId);
                }
            }
        }
        catch (SQLException e)
        {
            // Not rethrown, so the caller cannot tell a database failure from a patient that does
            // not exist.
            log4j.error("Could not lookup user", e);
        }
        finally
        {
            // Result set and statement are closed before the connection goes back to the pool.
            JdbcUtil.close(lResultSet);
            JdbcUtil.close(lStatement);
            releaseConnection(pRequest, conn);
        }
        if (log4j.isDebugEnabled())
        {
            log4j.debug("getPatientByName returns, value=" + lPatId);
        }

        return lPatId;
    }

    /**
     * Get the internal PatientID from the external patientID
     * 
     * @param pPatNr
     *            the external PatientID
     * @param pRequest
     * @return the PatientID
     */
    private int getPatientByBSN(String pPatNr, HttpServletRequest pRequest)
    {
        if (log4j.isDebugEnabled())
        {
            log4j.debug("getPatientByBSN called");
        }
        // The raw parameter is never compared directly: the query passes it to the database
        // function cryptwrapper.hash and matches the result against the bsn_hash column,
        // restricted to persons of type Patient.
        String lStmt = "SELECT to_number(to_char(prs_persoon_nr,'J')) prs_nr "
                + "	FROM prs_persoon p"
                + "	WHERE p.bsn_hash = cryptwrapper.hash(?)" + "	AND p.ref_prs_type=?";

        if (log4j.isDebugEnabled())
        {
            log4j.debug(lStmt);
        }
        Connection conn = null;
        PreparedStatement lStatement = null;
        ResultSet lResultSet = null;

        // 0 is the not-found result; getPatientFromRequest uses it to decide on the name fallback.
        int lPatId = 0;

        try
        {
            conn = getConnection(pRequest);
            lStatement = conn.prepareStatement(lStmt);
            lStatement.setString(1, pPatNr);
            // The person type is bound as a parameter here, while the name lookup has it written
            // into its SQL text.
            lStatement.setString(2, "Patient");
            lResultSet = lStatement.executeQuery();

            if (!lResultSet.next())
            {
                if (log4j.isDebugEnabled())
                {
                    log4j.debug("Patient' with bsn:" + pPatNr + " not found");
                }
            }
            else
            {
                // Only the first matching row is read.
                lPatId = lResultSet.getInt(1);
                if (log4j.isDebugEnabled())
                {
                    log4j.debug("Patient' with bsn:" + pPatNr + "  found, pers_nr: " + lPatId);
                }
            }
        }
        catch (SQLException e)
        {
            // Logged and swallowed; lPatId stays 0, which triggers the name lookup in
            // getPatientFromRequest.
            log4j.error("Could not lookup user", e);
        }
        finally
        {
            JdbcUtil.close(lResultSet);
            JdbcUtil.close(lStatement);
            // Returns the borrowed connection even when the query threw.
            releaseConnection(pRequest, conn);
        }
        if (log4j.isDebugEnabled())
        {
            log4j.debug("getPatientByBSN returns, value=" + lPatId);
        }

        return lPatId;
    }

    /**
     * @param pRequest
     * @param pResponse
     * @param pZvlNr
     * @return a Principal
     * @throws ServletException
     */
    private Principal authenticate(HttpServletRequest pRequest, HttpServletResponse pResponse, String pZvlNr)
            throws ServletException
    {
        if (log4j.isDebugEnabled())
        {
            log4j.debug("authenticate called, pZvlNr=" + pZvlNr);
        }
        // Stays null unless a matching prs_sso_config row is found; the finally block logs
        // whatever it ends up as.
        Principal lZvlUser = null;
        // Null until borrowed, so releaseConnection in finally does nothing when the method
        // returns before borrowing.
        Connection lConnection = null;
        try
        {
            // Without a caregiver number the request is forwarded to the OnError page and
            // AUTHENTICATION_IN_PROGRESS is returned instead of null.
            if (pZvlNr == null)
            {
                if (log4j.isDebugEnabled())
                {
                    log4j.debug("authenticate returned, forward to=" + iOnError);
                }
                pRequest.getRequestDispatcher(iOnError).forward(pRequest, pResponse);
                return SecurityFilter.AUTHENTICATION_IN_PROGRESS;
            }

            // The role attribute is written before the lookup, so it stays in the session even
            // when no user is found.
            pRequest.getSession().setAttribute(GZM_SSO_ROLE, "Zorgverlener");
            lConnection = getConnection(pRequest);
            // Maps the external caregiver number, within the configured SSO config name, to the
            // internal login; the string form of Role.CAREGIVER is matched against ref_prs_type.
            String externalUserID = getExtUserID(pRequest.getSession(), lConnection, pZvlNr, Role.CAREGIVER);
            if (externalUserID==null) {
                if (log4j.isDebugEnabled()) {
                    log4j.debug("authenticate retunred, value=null=");
                }
                // Null tells the caller the caregiver is not known.
                return null;
            }
            // The principal is named by the prs_init value from the database, not by the external
            // number.
            lZvlUser = new SecurityFilterPrincipal(externalUserID, null);
        }
        catch (IOException e)
        {
            // Only the forward can throw IOException in this block.
            log4j.error("Could not redirect", e);
            throw new ServletException("Could not redirect", e);
        }
        catch (SQLException e)
        {
            // SQL errors from borrowing the connection become a ServletException; getExtUserID
            // already wraps errors from its own query.
            log4j.error("Could not get JDBC Connection", e);
            throw new ServletException("Could not get JDBC Connection", e);
        }
        finally
        {
            // Runs on every exit path, including both early returns above.
            releaseConnection(pRequest, lConnection);
            if (log4j.isDebugEnabled())
            {
                log4j.debug("authenticate returned, value=" + lZvlUser);
            }
        }

        return lZvlUser;
    }

    /**
     * Decides by remote address whether this handler takes the request and prepares the session
     * for verify: it stores the SSO state, a copy of the request with ddservletSkipIpCheck=yes
     * added, and the configured config name. These session writes happen whether the address
     * matched or not, but are skipped when the address check throws UnknownHostException, which is
     * logged and leaves the result false.
     */
    public boolean canHandleAuthentication(SecurityFilter lSecurityFilter,
            HttpServletRequest lRequest, HttpServletResponse lResponse)
    {
        if (log4j.isDebugEnabled())
        {
            log4j.debug("canHandleAuthentication called");
        }
        // Stays false if the address check throws.
        boolean ok = false;
        HttpSession lSession = lRequest.getSession();
        String lRemote = lRequest.getRemoteAddr();
        // The IpAllow value from setConfig; it is dereferenced below, so it has to be configured
        // before this method runs.
        String lSubnet = iIPAllow;
        if (log4j.isDebugEnabled())
        {
            log4j.debug("checking ip:" + lRemote + " against " + lSubnet);
        }

        try
        {
            if (lSubnet.equals("0.0.0.0/0"))
            {
                ok = true;
            }
            else
            {
                ok = IPUtil.check(lRemote, lSubnet);
            }

            lSession.setAttribute(REQUEST_ID_SSO_STATE, SSO_STATE_VERIFY);

            // The saved copy carries the extra parameter ddservletSkipIpCheck=yes and replaces any
            // copy stored by an earlier call.
            SavedRequest lSavedRequest = new SavedRequest(lRequest);
            lSavedRequest.addAdditionalParameter("ddservletSkipIpCheck", "yes");

            lSession.setAttribute(SSO_SAVEDREQUEST, lSavedRequest);
            lSession.setAttribute(REQUEST_ID_SSO_STATE, SSO_STATE_VERIFY);
            // The same config name that getExtUserID binds into its query.
            lSession.setAttribute(REQUEST_ID_SSO_CONFIG, getConfig().get(ATTRIBUTE_SSO_CONFIG));
        }
        catch (UnknownHostException e)
        {
            // Logged only; the result stays false and the session attributes above this point are
            // not written.
            log4j.error(e);
        }

        if (log4j.isDebugEnabled())
        {
            log4j.debug("canHandleAuthentication returned value=" + ok);
        }
        return ok;
    }

    /**
     * Stores the reason "User not found" under the filter's reason attribute, forwards to the
     * OnUnkownUser page and then returns AUTHENTICATION_IN_PROGRESS. An IOException from the
     * forward is wrapped in a ServletException.
     */
    public Principal handleUnknownPrincipal(SecurityFilter lSecurityFilter,
            HttpServletRequest lRequest, HttpServletResponse lResponse, Principal expiredPrincipal)
            throws ServletException
    {
        if (log4j.isDebugEnabled())
        {
            log4j.debug("handleUnknownPrincipal called");
        }

        try
        {
            // Set before the forward so the target page can read it from the session.
            lRequest.getSession().setAttribute(
                    SecurityFilter.SESSIONATTRIBUTE_REASON,
                    "User not found");
            if (log4j.isDebugEnabled())
            {
                log4j.debug("Forwarding to OnUnkownUser:" + iOnUnkownUser);
            }
            lRequest.getRequestDispatcher(iOnUnkownUser).forward(lRequest, lResponse);
        }
        catch (IOException e)
        {
            throw new ServletException(e);
        }
        if (log4j.isDebugEnabled())
        {
            log4j.debug("handleUnknownPrincipal returned");
        }
        return SecurityFilter.AUTHENTICATION_IN_PROGRESS;
    }

    /**
     * Only logs; nothing in the session or on the response is cleared, and the RedirOnLogout
     * target is not used here.
     */
    public void logout(SecurityFilter lSecurityFilter, HttpServletRequest lRequest,
            HttpServletResponse lResponse) throws ServletException
    {
        if (log4j.isDebugEnabled())
        {
            log4j.debug("logout skipped");
        }
    }

    /**
     * Updates the patient in the session from the request parameters.
     */
    public void updateTimeout(SecurityFilter lSecurityFilter, HttpServletRequest lRequest,
            HttpServletResponse lResponse) throws ServletException
    {
        if (log4j.isDebugEnabled())
        {
            log4j.debug("updateTimeout called");
        }

        HttpSession lSess = lRequest.getSession();
        Principal lSessionUser = lRequest.getUserPrincipal();
        // canHandleAuthentication runs first on every call, so each request rewrites the SSO
        // session attributes and saved request even without a logged-in user. The patient is
        // refreshed only when the address check passes and a real principal is present, not while
        // authentication is still in progress.
        if (canHandleAuthentication(lSecurityFilter, lRequest, lResponse) && (lSessionUser != null && lSessionUser != SecurityFilter.AUTHENTICATION_IN_PROGRESS))
        {
            // Same handling of the lookup codes as in verify: -1 leaves the session patient
            // unchanged.
            int lPatId = getPatientFromRequest(lRequest);
            if (lPatId > 0)
            {
                lSess.setAttribute("S_PRS_PERSOON_NR", "" + lPatId);
            }
            else if (lPatId == 0)
            {
                lSess.setAttribute("S_NEXT_CDDID", "patienten_list");
            }
        }

    }

    /**
     * Get a connection from the pool. This function remembers the Connection vs. Pool relation.
     * Therefore, when releasing the Connection, there is no need to supply the Pool.
     * 
     * @param pRequest
     *            The current HttpServletRequest.
     * @return The new Connection object.
     * @throws SQLException
     */
    protected Connection getConnection(HttpServletRequest pRequest) throws SQLException
    {
        if (log4j.isDebugEnabled())
        {
            log4j.debug("getConnection called");
        }
        // Without JdbcPoolName no connection is borrowed and null is returned.
        if (iJdbcPoolName != null)
        {
            // The pool is looked up by name from the servlet context on every call.
            ObjectPool lConnectionObjectPool = JdbcConnectionPoolFactoryServletUtils.getConnectionPool(
                    pRequest.getSession().getServletContext(),
                    iJdbcPoolName);
            Connection lConnection = (Connection) lConnectionObjectPool.borrowObject();
            // Records which pool lent this connection so releaseConnection can return it without
            // knowing the pool name.
            iConnectionToPool.put(lConnection, lConnectionObjectPool);
            if (log4j.isDebugEnabled())
            {
                log4j.debug("getConnection returned, value=" + lConnection);
            }
            return lConnection;
        }
        if (log4j.isDebugEnabled())
        {
            log4j.debug("getConnection returned, value=null");
        }
        return null;
    }

    /**
     * Get a connection from the pool. This function remembers the Connection vs. Pool relation.
     * Therefore, when releasing the Connection, there is no need to supply the Pool.
     * 
     * @param pRequest
     *            The current HttpServletRequest.
     * @return The new Connection object.
     * @throws SQLException
     */
    protected Connection getMainConnection(HttpServletRequest pRequest) throws SQLException
    {
        if (log4j.isDebugEnabled())
        {
            log4j.debug("getMainConnection called");
        }
        // Same steps as getConnection but for MainJdbcPoolName; both share iConnectionToPool, so
        // releaseConnection can return these connections too.
        if (iMainJdbcPoolName != null)
        {
            ObjectPool lConnectionObjectPool = JdbcConnectionPoolFactoryServletUtils.getConnectionPool(
                    pRequest.getSession().getServletContext(),
                    iMainJdbcPoolName);
            Connection lConnection = (Connection) lConnectionObjectPool.borrowObject();
            iConnectionToPool.put(lConnection, lConnectionObjectPool);
            if (log4j.isDebugEnabled())
            {
                log4j.debug("getMainConnection returned, value=" + lConnection);
            }
            return lConnection;
        }
        if (log4j.isDebugEnabled())
        {
            log4j.debug("getMainConnection returned, value=null");
        }
        return null;
    }

    /**
     * Releases a Connection to the Pool it was borrowed from.
     * 
     * @param pRequest
     *            The current HttpServletRequest.
     * @param connection The connection to be released
     */
    protected void releaseConnection(HttpServletRequest pRequest, Connection connection)
    {
        if (log4j.isDebugEnabled())
        {
            log4j.debug("releaseConnection called");
        }
        // Connections not in the map, including null and ones already released, are ignored, so
        // releasing the same connection twice returns it only once.
        if (iConnectionToPool != null && iConnectionToPool.containsKey(connection))
        {
            try
            {
                ObjectPool objectPool = iConnectionToPool.get(connection);

                if (objectPool != null)
                {
                    objectPool.returnObject(connection);
                    if (log4j.isDebugEnabled())
                    {
                        log4j.debug("Connection returned to pool.");
                    }
                }
            }
            finally
            {
                // The mapping is removed in finally so it goes away even if returnObject throws.
                iConnectionToPool.remove(connection);
                if (log4j.isDebugEnabled())
                {
                    log4j.debug("releaseConnection returned");
                }
            }
        }
    }

    /**
     * Same steps as releaseConnection, for connections from getMainConnection; both work on the
     * same map.
     */
    protected void releaseMainConnection(HttpServletRequest pRequest, Connection connection)
    {
        if (log4j.isDebugEnabled())
        {
            log4j.debug("releaseConnection called");
        }
        if (iConnectionToPool != null && iConnectionToPool.containsKey(connection))
        {
            try
            {
                ObjectPool objectPool = iConnectionToPool.get(connection);

                if (objectPool != null)
                {
                    objectPool.returnObject(connection);
                    if (log4j.isDebugEnabled())
                    {
                        log4j.debug("Connection returned to pool.");
                    }
                }
            }
            finally
            {
                iConnectionToPool.remove(connection);
                if (log4j.isDebugEnabled())
                {
                    log4j.debug("releaseConnection returned");
                }
            }
        }
    }

    /** {@inheritDoc} */
    @Override
    public void setConfig(Map<String, String> config)
    {
        if (log4j.isDebugEnabled())
        {
            log4j.debug("setConfig called");
        }
        super.setConfig(config);
        // Keys missing from the map leave their field null; for JdbcPoolName that makes
        // getConnection return null.
        iJdbcPoolName = config.get("JdbcPoolName");
        iMainJdbcPoolName = config.get("MainJdbcPoolName");
        iOnUnkownUser = config.get("OnUnkownUser");
        iOnSignUp = config.get("OnSignUp");
        iOnError = config.get("OnError");
        // The logout target is read from the key RedirOnLogout, not OnLogout.
        iOnLogout = config.get("RedirOnLogout");
        // Kept as text and compared in canHandleAuthentication.
        iIPAllow = config.get("IpAllow");

        if (log4j.isDebugEnabled())
        {
            log4j.debug("JdbcPoolName=" + iJdbcPoolName);
            log4j.debug("MainJdbcPoolName=" + iMainJdbcPoolName);
            log4j.debug("OnUnkownUser=" + iOnUnkownUser);
            log4j.debug("OnSignUp=" + iOnSignUp);
            log4j.debug("OnError=" + iOnError);
            log4j.debug("OnLogout=" + iOnLogout);
            log4j.debug("IPAllow=" + iIPAllow);
        }
        if (log4j.isDebugEnabled())
        {
            log4j.debug("setConfig returned");
        }
    }

    /**
     * Try to locate a user based on the external user ID & the role
     * 
     * @param session
     *            Session to store the SSO context
     * @param lConnection
     *            The Connection the DB
     * @param user
     *            External GZM userID
     * @param role The requested role of the user
     * @return The internal user login if found, otherwise null
     * @throws ServletException
     */
    protected String getExtUserID(HttpSession session, Connection lConnection, String user, Role role)
            throws ServletException
    {
        if (log4j.isDebugEnabled())
        {
            log4j.debug("getExtUserID called, user=" + user);
        }
        Map<String, String> config = getConfig();
        // A null role returns null before the session is touched.
        if (role == null) {
            return null;
        }
        String ssoConfig = config.get(ATTRIBUTE_SSO_CONFIG);

        String lGzmUser = null;
        // The SSO config name is written to the session under SSO_CONTEXT before the query, so it
        // is set even when the user is not found or the query fails.
        session.setAttribute(SESSION_ATTRIBUTE_SSO_CONTEXT, ssoConfig);

        ResultSet lResultSet = null;
        PreparedStatement lStatement = null;

        try
        {
            // The caller borrows and releases the connection; a null one is rejected here, and the
            // finally block closes only the statement and result set.
            if (lConnection == null)
            {
                throw new ServletException("No JDBC Connection");
            }

            // Finds the person whose prs_sso_config row has this external id and config name and
            // whose type equals the role's string form, and returns their prs_init login.
            String lStmt = " SELECT   p.prs_init"
                    + " FROM   prs_persoon p"
                    + "   INNER JOIN prs_sso_config c"
                    + "       ON p.prs_persoon_nr = c.prs_persoon_nr"
                    + "       AND c.ext_user_id = ?"
                    + "      AND c.ssoconfig = ?"
                    + " WHERE   p.ref_prs_type = ?";

            if (log4j.isDebugEnabled())
            {
                log4j.debug("SQL: " + lStmt);
            }
            lStatement = lConnection.prepareStatement(lStmt);
            lStatement.setString(1, user);
            lStatement.setString(2, ssoConfig);
            lStatement.setString(3, role.toString());
            if (log4j.isDebugEnabled())
            {
                log4j.debug("Statement: " + lStatement.toString());
            }

            lResultSet = lStatement.executeQuery();

            if (!lResultSet.next())
            {
                if (log4j.isDebugEnabled())
                {
                    log4j.debug("Authenticating user '" + user + "', user not found");
                }
                if (log4j.isDebugEnabled())
                {
                    log4j.debug("getExtUserID returned, value=null");
                }
                // Null means no match for this external id, config name and role.
                return null;
            }
            // Only the first row is read; further matches are ignored.
            lGzmUser = lResultSet.getString(1);
            if (log4j.isDebugEnabled())
            {
                log4j.debug("Authenticating user '" + user + "', user found: " + lGzmUser);
            }
        }
        catch (SQLException e)
        {
            // Unlike the patient lookups, query errors here propagate as ServletException.
            throw new ServletException("Could not execute query", e);
        }
        finally
        {
            // Close result set & statement
            JdbcUtil.close(lResultSet);
            JdbcUtil.close(lStatement);
        }

        if (log4j.isDebugEnabled())
        {
            log4j.debug("getExtUserID returned, value=" + lGzmUser);
        }
        return lGzmUser;
    }

    /**
     * Try to locate an internal person number based on the user login
     * 
     * @param session
     *            Session to store the SSO context
     * @param lConnection
     *            The Connection the DB
     * @param user
     *            The user login
     * @return The internal person number if found, otherwise 0
     * @throws ServletException
     */
    protected int getUserID(HttpSession session, Connection lConnection, String user)
            throws ServletException
    {
        if (log4j.isDebugEnabled())
        {
            log4j.debug("getUserID called, user=" + user);
        }
        Map<String, String> config = getConfig();
        String ssoConfig = config.get(ATTRIBUTE_SSO_CONFIG);

        int lGzmUser = 0;
        // Writes SSO_CONTEXT just as getExtUserID does, although this query does not use the
        // config name.
        session.setAttribute(SESSION_ATTRIBUTE_SSO_CONTEXT, ssoConfig);

        ResultSet lResultSet = null;
        PreparedStatement lStatement = null;

        try
        {
            if (lConnection == null)
            {
                throw new ServletException("No JDBC Connection");
            }

            // Matches on prs_init alone, with no filter on person type.
            String lStmt = " SELECT   to_number(to_char(p.prs_persoon_nr,'J')) prs_persoon_nr"
                    + " FROM   prs_persoon p"
                    + " WHERE   p.prs_init = ?";

            if (log4j.isDebugEnabled())
            {
                log4j.debug("SQL: "
                        + lStmt);
            }
            lStatement = lConnection.prepareStatement(lStmt);
            lStatement.setString(1, user);
            if (log4j.isDebugEnabled())
            {
                log4j.debug("Statement: " + lStatement.toString());
            }

            lResultSet = lStatement.executeQuery();

            if (!lResultSet.next())
            {
                if (log4j.isDebugEnabled())
                {
                    log4j.debug("Finding user '" + user + "', user not found");
                }
                if (log4j.isDebugEnabled())
                {
                    log4j.debug("getUserID returned, value=0");
                }
                // 0 means no person has this login.
                return 0;
            }
            // Reads the person number that the query converted to a number, as an int.
            lGzmUser = lResultSet.getInt(1);
            if (log4j.isDebugEnabled())
            {
                log4j.debug("Authenticating user '" + user + "', user found: " + lGzmUser);
            }
        }
        catch (SQLException e)
        {
            // Query errors propagate as ServletException; the connection stays with the caller.
            throw new ServletException("Could not execute query", e);
        }
        finally
        {
            // Close result set & statement
            JdbcUtil.close(lResultSet);
            JdbcUtil.close(lStatement);
        }

        if (log4j.isDebugEnabled())
        {
            log4j.debug("getUserID returned, value=" + lGzmUser);
        }
        return lGzmUser;
    }

    /**
     * Checks to see if a user has access to a patient entry. Should be used by
     * extenders to see if they allow access to this person
     * 
     * @param lConnection
     *            The Connection the DB
     * @param pPatNr
     *            user PatientID
     * @param pZvlNr
     *            the Zorgverlener ID
     * @return true if there is a match, false in all other cases
     */
    protected boolean checkPatZVL(Connection lConnection, int pPatNr, int pZvlNr)
    {
        // Calls ACL.ZVL_Has_Patient with the patient, the caregiver and null as its third
        // argument.
        String lStmt = "SELECT ACL.ZVL_Has_Patient(?,?,null) FROM DUAL";

        PreparedStatement lCallStmt = null;
        ResultSet lResultSet = null;
        try
        {
            lCallStmt = lConnection.prepareStatement(lStmt);
            lCallStmt.setInt(1, pPatNr);
            lCallStmt.setInt(2, pZvlNr);
            lResultSet = lCallStmt.executeQuery();
            // Returns true as soon as the query yields a row; the value in that row is not read.
            if (lResultSet.next())
            {
                if (log4j.isDebugEnabled())
                {
                    log4j.debug("Pat: " + pPatNr + ", ZVL: " + pZvlNr + " have a match");
                }
                return true;
            }
            return false;
        }
        catch (SQLException e)
        {
            // SQL errors are logged as a warning and return false, the same result as no match.
            log4j.warn("ZVL check PAT, pat: " + pPatNr + ", zvl: " + pZvlNr + " no match", e);
            return false;
        }
        finally
        {
            // Only the statement and result set are closed; the connection belongs to the caller.
            JdbcUtil.close(lResultSet);
            JdbcUtil.close(lCallStmt);
        }

    }
}
