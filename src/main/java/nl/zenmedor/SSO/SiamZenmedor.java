/*
 * Maps a SIAM login to a local user based on the auth level in the context. Level "20" takes the
 * user from pki_subject_serialnumber in the Base64-decoded attribute query string and gives
 * CAREGIVER. Levels "10" and "30" keep the passed user name and give PATIENT. Any other level
 * gives a null user and a null role. getExtUserID then finds prs_init by hashed user value and
 * role. The SIAM client methods cast the context to SiamContext, which matches what getSSOContext
 * creates.
 */
package nl.zenmedor.SSO;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpSession;

import nl.zenvaro.SiamClient.SiamClient;
import nl.zenvaro.SiamClient.SiamContext;
import nl.zenvaro.SiamClient.Utils.QueryString;
import nl.zenvaro.securityfilter.SSO.SSOContext;
import nl.zenvaro.securityfilter.SSO.Siam.SiamHandler;
import nl.zenvaro.util.Base64;
import nl.zenvaro.util.JdbcUtil;

public class SiamZenmedor extends SiamHandler {

    @Override
    protected String getUser(String user, SSOContext siamCtx) {
        // The level must not be null, because equals is called on it.
        String lAuthSpLevel = getAuthSpLevelFromSiamContext(siamCtx);
        logDebug("authSpLevel: " + lAuthSpLevel);
        if (lAuthSpLevel.equals("20")) {
            // For level "20" the passed user argument is ignored, and the identity comes only from
            // the decoded attributes.
            QueryString lAttr = new QueryString(Base64.decodeString(siamCtx.getAttributes()));
            return lAttr.getParameter("pki_subject_serialnumber");
        } 
        else if (lAuthSpLevel.equals("30") || lAuthSpLevel.equals("10")) {
            return user;
        }
        return null;
    }

    @Override
    protected Role getRole(SSOContext siamCtx) {
        String lAuthSpLevel = getAuthSpLevelFromSiamContext(siamCtx);
        logDebug("authSpLevel: " + lAuthSpLevel);
        if (lAuthSpLevel.equals("30") || lAuthSpLevel.equals("10")) {
            return Role.PATIENT;
        } 
        else if (lAuthSpLevel.equals("20")) {
            return Role.CAREGIVER;
        } 
        return null;
    }
    
    @Override
    protected String getExtUserID(HttpSession session, Connection lConnection, String user, Role lRole) 
            throws ServletException {
        PreparedStatement
            lStatement = null;
        ResultSet
            lResultSet = null;
        try {
            // The hashing happens inside the query, so the stored bsn_hash is compared with
            // cryptwrapper.hash of the given value and not with the raw value. The role is matched
            // by its toString.
            String      lStmt = "SELECT prs_init FROM prs_persoon p WHERE p.bsn_hash = cryptwrapper.hash(?) AND p.ref_prs_type=?";
            logDebug(lStmt);
            lStatement = lConnection.prepareStatement(lStmt);
            lStatement.setString(1, user);
            lStatement.setString(2, lRole.toString());
            logDebug(lStatement.toString());
            lResultSet = lStatement.executeQuery();
            // Only the first matching row is read. No match returns null instead of throwing.
            if (!lResultSet.next()) {
                logDebug("Authenticating BSN'"+user+"', BSN not found");
                return null;
            }
            return lResultSet.getString(1);
        } catch (SQLException e) {
            // SQL errors become ServletException. The finally block closes the result set and then
            // the statement, but leaves the passed-in connection open for the caller.
            throw new ServletException("Could not execute query", e);
        } finally {
            JdbcUtil.close(lResultSet);
            JdbcUtil.close(lStatement);
        }
    }
    
    /**
     * Both getUser and getRole read the level only through this method, so overriding it changes
     * both.
     */
    protected String getAuthSpLevelFromSiamContext(SSOContext siamCtx) {
        return siamCtx.getAuthSpLevel(); 
    }

    @Override
    public String siamClientAnnounce(SSOContext siamCtx) {
        // Any context that is not a SiamContext fails with ClassCastException.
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
