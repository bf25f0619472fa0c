/*
 * Turns a SAML assertion into an application login: authenticate reads the care provider and
 * patient attributes, finds the provider's login name by institution config name and SSO id, and
 * finds the patient's person number by hashed identifier. Each lookup borrows its own connection
 * through getConnection and hands it back through releaseConnection in a finally block. The
 * session attribute S_PRS_PERSOON_NR is set only when a patient is found.
 */
package nl.zenmedor.saml.leiden;

import java.security.Principal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.ZonedDateTime;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import nl.buildersenperformers.securityfilter.SamlInterface.SAMLHandler;
import nl.buildersenperformers.securityfilter.SamlInterface.SAMLUtil;
import nl.zenvaro.securityfilter.SecurityFilter;
import nl.zenvaro.securityfilter.SecurityFilterPrincipal;
import nl.zenvaro.util.ConfigurationProperties;
import nl.zenvaro.util.JdbcUtil;

import org.opensaml.saml2.core.Assertion;

public class SAMLHandlerLeiden extends SAMLHandler
{
	public SAMLHandlerLeiden()
	{
		super();
        // The pool name is read from global configuration properties, not from this handler's
        // config map.
        iJdbcPoolName = ConfigurationProperties.get().get("saml.JdbcPoolName");
	}

	public Principal authenticate(SecurityFilter pSecurityFilter, HttpServletRequest pRequest, HttpServletResponse pResponse, Principal pExpiredPrincipal, Assertion pAssertion) throws ServletException
	{
	    HttpSession lSess= pRequest.getSession(true);

	    // Cleared first so that a patient number from an earlier login in the same session does
	    // not outlive an assertion whose patient is unknown.
	    if (lSess.getAttribute("S_PRS_PERSOON_NR") != null)
	        lSess.removeAttribute("S_PRS_PERSOON_NR");

	    SAMLUtil lSUtil = new SAMLUtil(pAssertion);
	    String zpiId = lSUtil.getAttribute("zorgverlener.zpId");
	    String patientBsn = lSUtil.getAttribute("patient.bsn");
	    
	    // The provider principal is returned whatever the patient lookup gives; it is null when no
	    // row matches or the query throws SQLException.
	    Principal lZvl = getZorgverlener(pRequest, zpiId, (String) getConfig().get("configname"));
		int lPatNr = getPatient(pRequest, patientBsn);
		
		// Zero means no patient row or a failed query; otherwise the number is stored as a string,
		// for example 1234 becomes "1234".
		if (lPatNr != 0)
		  lSess.setAttribute("S_PRS_PERSOON_NR", "" + lPatNr);

		return lZvl;
	}

	private Principal getZorgverlener(HttpServletRequest pRequest, String zprId, String sso_id) throws ServletException
	{
		String lStmt = "SELECT prs_init" +
			" FROM prs_persoon where prs_instelling=? and prs_sso=?";
		if (log4j.isDebugEnabled()) log4j.debug(lStmt);

		Connection conn = null;
		PreparedStatement lStatement= null;
		ResultSet lResultSet = null;
		Principal lPrincipal = null;

		try
		{
			conn = getConnection(pRequest);
			lStatement = conn.prepareStatement(lStmt);
			//setting the zorgverlenerinstelling as sso_id
			lStatement.setString(2, zprId);
			lStatement.setString(1, sso_id);

			lResultSet = lStatement.executeQuery();

			// Only the first matching row is used; further matches are ignored.
			if (!lResultSet.next())
			{
				if (log4j.isDebugEnabled()) log4j.debug("Authenticating SAML'" + zprId + "', " + sso_id + " not found");
				return lPrincipal;
			}

			String lUsername = lResultSet.getString(1);

			lPrincipal = new SecurityFilterPrincipal(lUsername, null);
		}
		catch(SQLException e)
		{
			log4j.error("Could not lookup user", e);
		}
		finally
		{
			JdbcUtil.close(lResultSet);
			JdbcUtil.close(lStatement);
			releaseConnection(pRequest, conn);
		}

		return lPrincipal;
	}

    private int getPatient(HttpServletRequest pRequest, String bsn) throws ServletException
    {
        // The identifier is compared only after the database's cryptwrapper.hash is applied, and
        // only rows whose ref_prs_type is Patient can match.
        String lStmt = "SELECT to_number(to_char(prs_persoon_nr,'J')) prs_nr "+
                     "	FROM prs_persoon p" +
                     "	WHERE p.bsn_hash = cryptwrapper.hash(?)" +
                     "	AND p.ref_prs_type=?";
        if (log4j.isDebugEnabled()) log4j.debug(lStmt);

        Connection conn = null;
        PreparedStatement lStatement= null;
        ResultSet lResultSet = null;
        int lPatNr=0;

        try
        {
            conn = getConnection(pRequest);
            lStatement = conn.prepareStatement(lStmt);
            lStatement.setString(1, bsn);
            lStatement.setString(2, "Patient");
            lResultSet = lStatement.executeQuery();

            if (!lResultSet.next())
            {
                if (log4j.isDebugEnabled()) log4j.debug("Patient' with bsn:" + bsn + " not found");
                return lPatNr;
            }
            // getInt returns 0 for SQL NULL, which callers cannot tell apart from not found.
            lPatNr = lResultSet.getInt(1);
            if (log4j.isDebugEnabled()) log4j.debug("Patient' with bsn:" + bsn + "  found, pers_nr: " + lPatNr);
        }
        catch(SQLException e)
        {
            log4j.error("Could not lookup user", e);
        }
        finally
        {
            JdbcUtil.close(lResultSet);
            JdbcUtil.close(lStatement);
            releaseConnection(pRequest, conn);
        }

        return lPatNr;
    }

	/**
	 * Prints assertion details to standard output; it throws NullPointerException when the
	 * subject, issuer, conditions or NotOnOrAfter are absent.
	 */
	private void dump(Assertion lAss)
	{
	    System.out.println("Subject: " + lAss.getSubject().getNameID().getValue());
	    System.out.println("Issuer: " +lAss.getIssuer().getValue());
	    System.out.println("Asserion ID " + lAss.getID());
	    
	    System.out.println("NotOnOrAfter: " + lAss.getConditions().getNotOnOrAfter().toGregorianCalendar().toZonedDateTime());	 
	    System.out.println("after now?" + lAss.getConditions().getNotOnOrAfter().toGregorianCalendar().toZonedDateTime().isAfter(ZonedDateTime.now()));	 
	    System.out.println("OneTimeUse: " + lAss.getConditions().getOneTimeUse());	 
	    		
	}
	/**
	 * Returns null for an unknown principal, with no forward or redirect.
	 */
	public Principal handleUnknownPrincipal(SecurityFilter pLSecurityFilter, HttpServletRequest pLRequest, HttpServletResponse pLResponse, Principal pExpiredPrincipal) throws ServletException
	{
		return null;
	}
	
}
