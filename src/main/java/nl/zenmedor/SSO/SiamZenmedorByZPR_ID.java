/*
 * Identifies a SIAM user by the zpr-id attribute and not by the user name that is passed in. The
 * role comes from the text of the zpr-rol attribute. getExtUserID stores the configured SSO config
 * name in the session and then looks up prs_init through prs_sso_config, matching the external
 * user id, that config name and the role. The SIAM client methods cast the context to SiamContext
 * and pass it on to the static SiamClient calls.
 */
package nl.zenmedor.SSO;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpSession;

import nl.zenvaro.SiamClient.SiamClient;
import nl.zenvaro.SiamClient.SiamContext;
import nl.zenvaro.SiamClient.Utils.QueryString;
import nl.zenvaro.securityfilter.SSO.SSOContext;
import nl.zenvaro.securityfilter.SSO.Siam.SiamHandler;
import nl.zenvaro.util.Base64;
import nl.zenvaro.util.JdbcUtil;

public class SiamZenmedorByZPR_ID extends SiamHandler {

    /**
     * The config key is looked up in getConfig(); the other two keys are looked up in the
     * Base64-decoded attribute query string.
     */
    private static final String ATTRIBUTE_SSO_CONFIG = "configname"; 
    private static final String ATTRIBUTE_ZPR_ID = "zpr-id";
    private static final String ATTRIBUTE_ZPR_ROLE = "zpr-rol";

    @Override
    protected Role getRole(SSOContext siamCtx) {
        QueryString lAttr = new QueryString(Base64.decodeString(siamCtx.getAttributes()));
        String zprRole = lAttr.getParameter(ATTRIBUTE_ZPR_ROLE);
        logDebug("getRole - attr "+ATTRIBUTE_ZPR_ROLE+" = "+zprRole);
        if (zprRole == null) {
            logDebug("no role found.");
            return null;
        }
        // Substring, case-sensitive matching is used, so a value containing both "Burger" and
        // "Zorgverlener" gives PATIENT, because "Burger" is checked first.
        if (zprRole.contains("Burger")) {
            return Role.PATIENT;
        } else if (zprRole.contains("Zorgverlener")) {
            return Role.CAREGIVER;
        }
        return null;                
    }

    @Override
    protected String getUser(String user, SSOContext siamCtx) {
        // The user argument is ignored; the result depends only on the zpr-id attribute.
        QueryString lAttr = new QueryString(Base64.decodeString(siamCtx.getAttributes()));
        return lAttr.getParameter(ATTRIBUTE_ZPR_ID);
    }

    @Override
    protected String getExtUserID(HttpSession session, Connection lConnection, String user, Role role)
            throws ServletException {

        Map<String, String> config = getConfig();
        // With a null role the method returns before the session is touched or any query runs.
        if (role == null) {
            return null;
        }

        // keep the SSO config name in the session
        String ssoConfig = config.get(ATTRIBUTE_SSO_CONFIG);
        logDebug("ssoConfig: "+ssoConfig);
        // The session attribute is written before the connection check and the query, so it stays
        // set even when no user is found or an exception follows.
        session.setAttribute(SESSION_ATTRIBUTE_SSO_CONTEXT, ssoConfig);

        ResultSet
            lResultSet = null;
        PreparedStatement
            lStatement = null;
        try {
            // A null connection throws ServletException, but only after the session has already
            // been updated.
            if (lConnection == null) {
               throw new ServletException("No JDBC Connection");
            }
            
            // Putting ext_user_id and ssoconfig in the join condition keeps only the sso rows for
            // this config. The same person can have rows under other config names without matching
            // here.
            String lStmt = 
                  " SELECT"
                + "   p.prs_init"
                + " FROM"
                + "   prs_persoon p"
                + "   INNER JOIN prs_sso_config c"
                + "       ON p.prs_persoon_nr = c.prs_persoon_nr"
                + "       AND c.ext_user_id = ?"
                + "      AND c.ssoconfig = ?"
                + " WHERE"
                + "   p.ref_prs_type = ?";
            
            logDebug(lStmt);            
            lStatement = lConnection.prepareStatement(lStmt);

            // The parameter order must follow the placeholders: user, then config name, then the
            // role's toString.
            lStatement.setString(1, user);
            lStatement.setString(2, ssoConfig);
            lStatement.setString(3, role.toString());
            logDebug(lStatement.toString());
            
            lResultSet = lStatement.executeQuery();
            // Only the first row is used, so several matching rows still give a single prs_init.
            if (!lResultSet.next()) {
                logDebug("Authenticating user '" + user+"', user not found");
                return null;
            }
            String siamUser = lResultSet.getString(1);
            logDebug("Authenticating user '" + user+"', user found: "+siamUser);

            return siamUser;
        } catch (SQLException e) {
            // The finally block closes the result set and statement; the connection belongs to the
            // caller and stays open.
            throw new ServletException("Could not execute query", e);
        } finally {
            JdbcUtil.close(lResultSet);
            JdbcUtil.close(lStatement);
        }
    }

    @Override
    public String siamClientAnnounce(SSOContext siamCtx) {
        // Fails with ClassCastException unless the context is a SiamContext, such as the one
        // getSSOContext returns.
        return SiamClient.announce((SiamContext) siamCtx);
    }

    @Override
    public String siamClientVerify(SSOContext siamCtx) {
        return SiamClient.verify((SiamContext) siamCtx);
    }

    @Override
    public void siamClientLogout(SSOContext siamCtx) {
        SiamClient.logout((SiamContext) siamCtx);
    }

    @Override
    public void siamClientResetTimeout(SSOContext siamCtx) {
        SiamClient.resetTimeout((SiamContext) siamCtx);
    }    
    
    @Override
    public SSOContext getSSOContext() {
        return new SiamContext();
    }    
    
}
