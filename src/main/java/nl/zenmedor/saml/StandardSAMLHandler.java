/*
 * Turns a SAML assertion into a servlet principal for the security filter. authenticate first
 * rejects expired assertions and, through checkOneTimeUse, assertions whose ID is already recorded
 * in saml_used_ids. It then reads the external user id and optional caregiver and patient
 * attributes, using attribute names that setConfig copies from the handler configuration.
 * getExtUserID maps the external id to an internal user through the prs_persoon and prs_sso_config
 * tables, keyed by the configured configname, and SSO details plus non-empty Person objects are
 * stored in the HTTP session. When no internal user matches, handleUnknownPrincipal forwards to
 * the OnUnkownUser page in signup mode and returns the filter's in-progress token.
 */
package nl.zenmedor.saml;

import java.io.IOException;
import java.security.Principal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.ZonedDateTime;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import nl.buildersenperformers.securityfilter.SamlInterface.SAMLHandler;
import nl.buildersenperformers.securityfilter.SamlInterface.SAMLUtil;
import nl.zenmedor.SSO.Caregiver;
import nl.zenmedor.SSO.Patient;
import nl.zenmedor.SSO.Person;
import nl.zenmedor.SSO.Role;
import nl.zenvaro.securityfilter.SavedRequest;
import nl.zenvaro.securityfilter.SecurityFilter;
import nl.zenvaro.securityfilter.SecurityFilterPrincipal;
import nl.zenvaro.util.JdbcUtil;

import org.joda.time.DateTime;
import org.opensaml.saml2.core.Assertion;

public class StandardSAMLHandler extends SAMLHandler {
	/**
	 * Key into the handler configuration. Its value is stored in the session as SSO_CONFIG and
	 * bound as the ssoconfig column filter in getExtUserID.
	 */
	private static final String ATTRIBUTE_SSO_CONFIG = "configname";
	/**
	 * Session attribute keys written by authenticate and handleUnknownPrincipal; any other code
	 * reading these session values must use the same strings.
	 */
	private static final String GZM_SSO_ROLE = "GZM_SSO_ROLE";
	private static final String GZM_SSO_EXT_ID = "GZM_SSO_EXT_ID";
	private static final String GZM_CAREGIVER_OBJECT = "GZM_CAREGIVER_OBJECT";
	private static final String GZM_PATIENT_OBJECT = "GZM_PATIENT_OBJECT";
	private static final String SSO_SAVEDREQUEST = "SSO_SAVEDREQUEST";
	private static final String GZM_SIGNUP = "GZM_SIGNUP";
	private static final String GZM_SIGNUP_TRIES = "GZM_SIGNUP_TRIES";
	private static final String GZM_SSO_CONFIG = "SSO_CONFIG";

	/**
	 * Names of SAML attributes to read. A null name means that value is not taken from the
	 * assertion; for iUserIdIdentifier the subject NameID is used instead.
	 */
	private String iUserIdIdentifier;
	private String iPersAgbIdentifier;
	private String iInstAgbIdentifier;
	private String iBigIdentifier;
	private String iUziIdentifier;
	private String iBsnIdentifier;
	private String iGivenNameIdentifier;
	private String iInitialsIdentifier;
	private String iFamilyNameIdentifier;
	private String iFamilyNamePrefixIdentifier;
	private String iBirthdateIdentifier;
	private String iGenderIdentifier;

	/**
	 * Dispatcher path used when the external user has no internal mapping, read from the config
	 * key spelled OnUnkownUser.
	 */
	private String iOnUnkownUser;

	/**
	 * Until setConfig has run, every identifier field is null, so only the subject NameID is used
	 * and both Person maps stay empty.
	 */
	@Override
	public Principal authenticate(SecurityFilter pSecurityFilter,
			HttpServletRequest pRequest, HttpServletResponse pResponse,
			Principal pExpiredPrincipal, Assertion pAssertion)
			throws ServletException {

		Principal lPrincipal = null;

		// Check NotOnOrAfter
		if (log4j.isDebugEnabled()) {
			log4j.debug("Checking NotOnOrAfter condition");
		}

		// The assertion-level NotOnOrAfter takes precedence; only when it is absent is the session
		// expiry of the first authentication statement used.
		DateTime lNotOnOrAfter = pAssertion.getConditions().getNotOnOrAfter();
		if (lNotOnOrAfter == null) {
			// Fetch session NotOnOrAfter from authentication statement
			if (pAssertion.getAuthnStatements().get(0) != null) {
				lNotOnOrAfter = pAssertion.getAuthnStatements().get(0)
						.getSessionNotOnOrAfter();
			}
		}

		// If NotOnOrAfter is defined check it
		if (lNotOnOrAfter != null) {
			// The expiry must lie strictly after now, so an assertion expiring at exactly the
			// current instant is rejected. When neither value is present, no expiry check is done.
			if (!(lNotOnOrAfter.toGregorianCalendar().toZonedDateTime()
					.isAfter(ZonedDateTime.now()))) {
				throw new ServletException("NotOnOrAfter condition failed");
			}
		}

		if (log4j.isDebugEnabled()) {
			log4j.debug("NotOnOrAfter condition passed");
		}

		// Check OneTimeUse
		if (log4j.isDebugEnabled()) {
			log4j.debug("Checking OneTimeUse condition");
		}

		// Runs before any attributes are read or the session is touched, so a replayed assertion
		// fails with nothing stored.
		checkOneTimeUse(pRequest, pAssertion);

		if (log4j.isDebugEnabled()) {
			log4j.debug("OneTimeUse condition passed");
		}

		// Create SSO helper object
		SAMLUtil lSUtil = new SAMLUtil(pAssertion);

		// Resolve all attributes
		String lExtUser;

		// UserIdIdentifier
		if (iUserIdIdentifier != null) {
			// Fetch userid from attribute
			lExtUser = lSUtil.getAttribute(iUserIdIdentifier);
			if (log4j.isDebugEnabled()) {
				log4j.debug("Using " + iUserIdIdentifier + " to fetch user ID");
				log4j.debug(iUserIdIdentifier + "=" + lExtUser);
			}
		} else {
			// Default to subject
			lExtUser = pAssertion.getSubject().getNameID().getValue();
			if (log4j.isDebugEnabled()) {
				log4j.debug("Using subject to fetch user ID");
				log4j.debug("subject=" + lExtUser);
			}
		}

		// Create caregiver object
		Map<String, String> lZvlInfo = new HashMap<String, String>();
		// PersAgbIdentifier
		if (iPersAgbIdentifier != null) {
			// The map keys are fixed strings that the Caregiver constructor receives; the InstAgb
			// attribute is stored under orgAgb. A value is put whenever the attribute name is
			// configured, whatever getAttribute returns.
			lZvlInfo.put("persAgb", lSUtil.getAttribute(iPersAgbIdentifier));
			if (log4j.isDebugEnabled()) {
				log4j.debug("persAgb: " + iPersAgbIdentifier + "="
						+ lZvlInfo.get("persAgb"));
			}
		}

		// InstAgbIdentifier
		if (iInstAgbIdentifier != null) {
			lZvlInfo.put("orgAgb", lSUtil.getAttribute(iInstAgbIdentifier));
			if (log4j.isDebugEnabled()) {
				log4j.debug("instAgb: " + iInstAgbIdentifier + "="
						+ lZvlInfo.get("orgAgb"));
			}
		}

		// BigIdentifier
		if (iBigIdentifier != null) {
			lZvlInfo.put("big", lSUtil.getAttribute(iBigIdentifier));
			if (log4j.isDebugEnabled()) {
				log4j.debug("big: " + iBigIdentifier + "="
						+ lZvlInfo.get("big"));
			}
		}

		// UziIdentifier
		if (iUziIdentifier != null) {
			lZvlInfo.put("uzi", lSUtil.getAttribute(iUziIdentifier));
			if (log4j.isDebugEnabled()) {
				log4j.debug("uzi: " + iUziIdentifier + "="
						+ lZvlInfo.get("uzi"));
			}
		}
		// Built even when no identifiers are configured; it is then empty and is left out of the
		// session below.
		Person lZvl = new Caregiver(lZvlInfo);

		// Create patient object
		Map<String, String> lPatInfo = new HashMap<String, String>();
		// BsnIdentifier
		if (iBsnIdentifier != null) {
			// Patient data uses the same pattern: only configured attribute names are read, under
			// the fixed keys bsn, initials, givenName, familyNamePrefix, familyName, gender and
			// birthdate.
			lPatInfo.put("bsn", lSUtil.getAttribute(iBsnIdentifier));
			if (log4j.isDebugEnabled()) {
				log4j.debug("bsn: " + iBsnIdentifier + "="
						+ lPatInfo.get("bsn"));
			}
		}

		// InitialsIdentifier
		if (iInitialsIdentifier != null) {
			lPatInfo.put("initials", lSUtil.getAttribute(iInitialsIdentifier));
			if (log4j.isDebugEnabled()) {
				log4j.debug("initials: " + iInitialsIdentifier + "="
						+ lPatInfo.get("initials"));
			}
		}

		// GivenNameIdentifier
		if (iGivenNameIdentifier != null) {
			lPatInfo.put("givenName", lSUtil.getAttribute(iGivenNameIdentifier));
			if (log4j.isDebugEnabled()) {
				log4j.debug("givenName: " + iGivenNameIdentifier + "="
						+ lPatInfo.get("givenName"));
			}
		}

		// iFamilyNamePrefixIdentifier
		if (iFamilyNamePrefixIdentifier != null) {
			lPatInfo.put("familyNamePrefix",
					lSUtil.getAttribute(iFamilyNamePrefixIdentifier));
			if (log4j.isDebugEnabled()) {
				log4j.debug("fameliyNamePrefix: " + iFamilyNamePrefixIdentifier
						+ "=" + lPatInfo.get("familyNamePrefix"));
			}
		}

		// iFamilyNameIdentifier
		if (iFamilyNameIdentifier != null) {
			lPatInfo.put("familyName", lSUtil.getAttribute(iFamilyNameIdentifier));
			if (log4j.isDebugEnabled()) {
				log4j.debug("familyName: " + iFamilyNameIdentifier + "="
						+ lPatInfo.get("familyName"));
			}
		}

		// iGenderIdentifier
		if (iGenderIdentifier != null) {
			lPatInfo.put("gender", lSUtil.getAttribute(iGenderIdentifier));
			if (log4j.isDebugEnabled()) {
				log4j.debug("gender: " + iGenderIdentifier + "="
						+ lPatInfo.get("gender"));
			}
		}

		// iBirthdateIdentifier
		if (iBirthdateIdentifier != null) {
			lPatInfo.put("birthdate", lSUtil.getAttribute(iBirthdateIdentifier));
			if (log4j.isDebugEnabled()) {
				log4j.debug("birthdate: " + iBirthdateIdentifier + "="
						+ lPatInfo.get("birthdate"));
			}
		}

		Person lPat = new Patient(lPatInfo);

		if (log4j.isDebugEnabled()) {
			log4j.debug("Fetching internal user");
		}

		// Only the caregiver role is looked up. A null result means no person is linked to this
		// external id for the current SSO configuration.
		String lGzmUser = getExtUserID(pRequest, lExtUser, Role.CAREGIVER);

		if (log4j.isDebugEnabled()) {
			log4j.debug("internal user = " + lGzmUser);
		}

		// getSession() creates a session if none exists, so the attributes below always have
		// somewhere to go.
		HttpSession lSession = pRequest.getSession();

		// Add SSO info to session attributes
		lSession.setAttribute(GZM_SSO_EXT_ID, lExtUser);
		// These are set before the unknown-user branch, so they are already in the session when
		// that branch forwards the request.
		lSession.setAttribute(GZM_SSO_ROLE, Role.CAREGIVER.toString());
		lSession.setAttribute(GZM_SSO_CONFIG, this.getConfig().get(ATTRIBUTE_SSO_CONFIG));
		// Add caregiver object (if not empty)
		if (!lZvl.isEmpty()) {
			lSession.setAttribute(GZM_CAREGIVER_OBJECT, lZvl);
		}
		// Add patient object (if not empty)
		if (!lPat.isEmpty()) {
			lSession.setAttribute(GZM_PATIENT_OBJECT, lPat);
		}

		if (log4j.isDebugEnabled()) {
			log4j.debug("Constructing principal");
		}

		// The principal carries the internal user code and null as its second argument.
		if (lGzmUser != null) {
			lPrincipal = new SecurityFilterPrincipal(lGzmUser, null);
		} else {
			// Handle unknown authentication, returns
			// AUTHENTICATION_IN_PROGRESS token
			lPrincipal = handleUnknownPrincipal(pSecurityFilter, pRequest, pResponse, pExpiredPrincipal);
		}

		// Fix saved return url
		SavedRequest lSavedRequest = (SavedRequest) lSession
				.getAttribute(SSO_SAVEDREQUEST);
		// When a request was saved under SSO_SAVEDREQUEST, its ssoconfig parameter is stripped and
		// the changed object is written back under the same key.
		if (lSavedRequest != null) {
			if (log4j.isDebugEnabled()) {
				log4j.debug("removing ssoconfig parameter from request");
				log4j.debug("- URL before: " + lSavedRequest.getURL());
			}
			lSavedRequest.removeParameter("ssoconfig");
			if (log4j.isDebugEnabled()) {
				log4j.debug("- URL after: " + lSavedRequest.getURL());
			}

			lSession.setAttribute(SSO_SAVEDREQUEST, lSavedRequest);
		}

		// Return decoded principal
		return lPrincipal;
	}

	/**
	 * Only assertions with a OneTimeUse condition are checked. For them the assertion ID must not
	 * yet be in saml_used_ids, and it is inserted once the lookup finds nothing. Example: the
	 * first post of assertion ID X inserts X; posting the same assertion again finds that row and
	 * throws. Any SQLException, from the lookup or the insert, is logged and rethrown as a
	 * ServletException, so the login is rejected.
	 */
	private void checkOneTimeUse(HttpServletRequest pRequest,
			Assertion pAssertion) throws ServletException {
		if (pAssertion.getConditions().getOneTimeUse() != null) {
			String lStmt = " SELECT id FROM saml_used_ids WHERE id = ? ";

			if (log4j.isDebugEnabled()) {
				log4j.debug(lStmt);
			}

			Connection conn = null;
			PreparedStatement lStatement = null;
			ResultSet lResultSet = null;

			try {
				conn = getConnection(pRequest);
				lStatement = conn.prepareStatement(lStmt);
				lStatement.setString(1, pAssertion.getID());
				lResultSet = lStatement.executeQuery();
				if (lResultSet.next()) {
					// A ServletException is not caught by the SQLException handler below, but the
					// finally block still closes the resources.
					throw new ServletException("OneTimeUse condition failed");
				}
				// Record the ID, so the assertion is refused when it comes again
				JdbcUtil.close(lStatement);
				lStatement = conn.prepareStatement("INSERT INTO saml_used_ids (id) VALUES (?)");
				lStatement.setString(1, pAssertion.getID());
				lStatement.executeUpdate();
			} catch (SQLException e) {
				// Lookup failure is logged and the assertion is rejected
				log4j.error("Could not lookup SAML ID", e);
				throw new ServletException("Could not lookup SAML ID", e);
			} finally {
				JdbcUtil.close(lResultSet);
				JdbcUtil.close(lStatement);
				// Called even when conn is still null because getConnection threw.
				releaseConnection(pRequest, conn);
			}
		}
	}

	/**
	 * Maps an external user id to the prs_init of a person whose prs_sso_config row matches that
	 * id and the current configname, and whose ref_prs_type equals role.toString(). Returns null
	 * for a null role or when no row matches; when several rows match, only the first row read is
	 * used. Example: external id u1 under config A with role CAREGIVER yields the linked person's
	 * prs_init, or null if no link exists.
	 */
	private String getExtUserID(HttpServletRequest pRequest, String user,
			Role role) throws ServletException {
		if (log4j.isDebugEnabled()) {
			log4j.debug("getExtUserID called, user=" + user);
		}

		// GZM SSO only handles caregivers

		if (role == null) {
			return null;
		}
		String ssoConfig = (String) this.getConfig().get(ATTRIBUTE_SSO_CONFIG);

		String lGzmUser = null;
		Connection lConnection = null;
		ResultSet lResultSet = null;
		PreparedStatement lStatement = null;
		try {
			lConnection = getConnection(pRequest);
			// A null connection becomes a ServletException; finally still runs and skips the
			// release because there is nothing to return.
			if (lConnection == null) {
				throw new ServletException("No JDBC Connection");
			}

			String lStmt = " SELECT "
					+ "  p.prs_init " + "FROM "
					+ "  prs_persoon p " + "  INNER JOIN prs_sso_config c "
					+ "      ON p.prs_persoon_nr = c.prs_persoon_nr "
					+ "      AND c.ext_user_id = ? "
					+ "     AND c.ssoconfig = ?" + " WHERE "
					+ "  p.ref_prs_type = ?";
			
			if (log4j.isDebugEnabled()) {
				log4j.debug("SQL: " + lStmt);
			}

			lStatement = lConnection
					.prepareStatement(lStmt);

			// Prepare statement
			lStatement.setString(1, user);
			// Bound in placeholder order: external id, configname, role name.
			lStatement.setString(2, ssoConfig);
			lStatement.setString(3, role.toString());

			if (log4j.isDebugEnabled()) {
				log4j.debug("Statement: " + lStatement.toString());
			}

			// Execute statement
			lResultSet = lStatement.executeQuery();

			// Read result
			if (lResultSet.next()) {
				lGzmUser = lResultSet.getString(1);
				if (log4j.isDebugEnabled()) {
					log4j.debug("Authenticating user '" + user
							+ "', user found: " + lGzmUser);
				}
			} else {
				if (log4j.isDebugEnabled()) {
					log4j.debug("Authenticating user '" + user
							+ "', user not found");
				}

				if (log4j.isDebugEnabled()) {
					log4j.debug("getExtUserID returned, value=null");
				}

				// Returning here still runs the finally block, so the result set, statement and
				// connection are released.
				return null;
			}

		} catch (SQLException e) {
			// Query failures are wrapped so callers only see ServletException.
			throw new ServletException("Could not execute query", e);
		} finally {
			JdbcUtil.close(lResultSet);
			JdbcUtil.close(lStatement);
			if (lConnection != null) {
				releaseConnection(pRequest, lConnection);
			}
		}
		if (log4j.isDebugEnabled()) {
			log4j.debug("getExtUserID returned, value=" + lGzmUser);
		}
		return lGzmUser;
	}

	/**
	 * Marks the session for signup, resets the try counter and forwards the request to the
	 * OnUnkownUser path, so the response is produced by that page before this method returns. The
	 * return value is the filter's AUTHENTICATION_IN_PROGRESS constant rather than a user
	 * principal. An IOException from the forward is wrapped in a ServletException.
	 */
	@Override
	public Principal handleUnknownPrincipal(SecurityFilter pSecurityFilter,
			HttpServletRequest pRequest, HttpServletResponse pResponse,
			Principal pExpiredPrincipal) throws ServletException {
		log4j.debug("Handling unknown principal...");
		try {
			// The reason goes under the filter's own session attribute key.
			pRequest.getSession().setAttribute(SecurityFilter.SESSIONATTRIBUTE_REASON, "User not found");

			log4j.debug("Forwarding to OnUnkownUser:" + iOnUnkownUser);
			// Set signup flag in session to go into signup mode in jsp
			pRequest.getSession().setAttribute(GZM_SIGNUP, "true");
			// The counter is stored as an Integer 0, while the signup flag is the string "true".
			pRequest.getSession().setAttribute(GZM_SIGNUP_TRIES, 0);

			pRequest.getRequestDispatcher(iOnUnkownUser).forward(pRequest,
					pResponse);
		} catch (IOException e) {
			throw new ServletException(e);
		}
		log4j.debug("Unknown principle handled.");
		// Returns AUTHENTICATION IN PROGRESS
		return SecurityFilter.AUTHENTICATION_IN_PROGRESS;
	}

	/**
	 * Hands the map to the base class first, then copies each identifier name. A key missing from
	 * the map sets its field to null, which switches that attribute off in authenticate, and a
	 * repeated call replaces every field.
	 */
	@Override
	public void setConfig(@SuppressWarnings("rawtypes") Map pConfig) {
		log4j.debug("setConfig called");
		// Set default config
		super.setConfig(pConfig);

		// Set all identifiers as defined in config
		iUserIdIdentifier = (String) pConfig.get("UserIdIdentifier");
		iPersAgbIdentifier = (String) pConfig.get("PersAgbIdentifier");
		iInstAgbIdentifier = (String) pConfig.get("InstAgbIdentifier");
		iBigIdentifier = (String) pConfig.get("BigIdentifier");
		iUziIdentifier = (String) pConfig.get("UziIdentifier");
		iBsnIdentifier = (String) pConfig.get("BsnIdentifier");
		iGivenNameIdentifier = (String) pConfig.get("GivenNameIdentifier");
		iInitialsIdentifier = (String) pConfig.get("InitialsIdentifier");
		iFamilyNameIdentifier = (String) pConfig
				.get("FamilyNameIdentifier");
		iFamilyNamePrefixIdentifier = (String) pConfig
				.get("FamilyNamePrefixIdentifier");
		iBirthdateIdentifier = (String) pConfig.get("BirthdateIdentifier");
		iGenderIdentifier = (String) pConfig.get("GenderIdentifier");

		// The key is spelled OnUnkownUser, as the field is; a configuration using any other
		// spelling leaves the path null.
		iOnUnkownUser = (String) pConfig.get("OnUnkownUser");

		if (log4j.isDebugEnabled()) {
			log4j.debug("UserIdIdentifier=" + iUserIdIdentifier);
			log4j.debug("PersAgbIdentifier=" + iPersAgbIdentifier);
			log4j.debug("InstAgbIdentifier=" + iInstAgbIdentifier);
			log4j.debug("BigIdentifier=" + iBigIdentifier);
			log4j.debug("UziIdentifier=" + iUziIdentifier);
			log4j.debug("BsnIdentifier=" + iBsnIdentifier);
			log4j.debug("GivenNameIdentifier=" + iGivenNameIdentifier);
			log4j.debug("InitialsIdentifier=" + iInitialsIdentifier);
			log4j.debug("FamilyNameIdentifier=" + iFamilyNameIdentifier);
			log4j.debug("FamilyNamePrefixIdentifier="
					+ iFamilyNamePrefixIdentifier);
			log4j.debug("BirthdateIdentifier=" + iBirthdateIdentifier);
			log4j.debug("GenderIdentifier=" + iGenderIdentifier);
			log4j.debug("OnUnkownUser=" + iOnUnkownUser);
		}

		log4j.debug("setConfig returns");
	}

	/**
	 * These accessors let subclasses read or replace single identifier names; a value set before
	 * setConfig is overwritten when setConfig runs.
	 */
	protected String getUserIdIdentifier() {
		return iUserIdIdentifier;
	}

	protected void setUserIdIdentifier(String pUserIdIdentifier) {
		iUserIdIdentifier = pUserIdIdentifier;
	}

	protected String getPersAgbIdentifier() {
		return iPersAgbIdentifier;
	}

	protected void setPersAgbIdentifier(String pPersAgbIdentifier) {
		iPersAgbIdentifier = pPersAgbIdentifier;
	}

	protected String getInstAgbIdentifier() {
		return iInstAgbIdentifier;
	}

	protected void setInstAgbIdentifier(String pInstAgbIdentifier) {
		iInstAgbIdentifier = pInstAgbIdentifier;
	}

	protected String getBigIdentifier() {
		return iBigIdentifier;
	}

	protected void setBigIdentifier(String pBigIdentifier) {
		iBigIdentifier = pBigIdentifier;
	}

	protected String getUziIdentifier() {
		return iUziIdentifier;
	}

	protected void setUziIdentifier(String pUziIdentifier) {
		iUziIdentifier = pUziIdentifier;
	}

	protected String getBsnIdentifier() {
		return iBsnIdentifier;
	}

	protected void setBsnIdentifier(String pBsnIdentifier) {
		iBsnIdentifier = pBsnIdentifier;
	}

	protected String getGivenNameIdentifier() {
		return iGivenNameIdentifier;
	}

	protected void setGivenNameIdentifier(String pGivenNameIdentifier) {
		iGivenNameIdentifier = pGivenNameIdentifier;
	}

	protected String getInitialsIdentifier() {
		return iInitialsIdentifier;
	}

	protected void setInitialsIdentifier(String pInitialsIdentifier) {
		iInitialsIdentifier = pInitialsIdentifier;
	}

	protected String getFamilyNameIdentifier() {
		return iFamilyNameIdentifier;
	}

	protected void setFamilyNameIdentifier(String pFamilyNameIdentifier) {
		iFamilyNameIdentifier = pFamilyNameIdentifier;
	}

	protected String getFamilyNamePrefixIdentifier() {
		return iFamilyNamePrefixIdentifier;
	}

	protected void setFamilyNamePrefixIdentifier(
			String pFamilyNamePrefixIdentifier) {
		iFamilyNamePrefixIdentifier = pFamilyNamePrefixIdentifier;
	}

	protected String getBirthdateIdentifier() {
		return iBirthdateIdentifier;
	}

	protected void setBirthdateIdentifier(String pBirthdateIdentifier) {
		iBirthdateIdentifier = pBirthdateIdentifier;
	}

	protected String getGenderIdentifier() {
		return iGenderIdentifier;
	}

	protected void setGenderIdentifier(String pGenderIdentifier) {
		iGenderIdentifier = pGenderIdentifier;
	}

	/**
	 * Returns the forward path that handleUnknownPrincipal uses for unmapped users.
	 */
	protected String getOnUnkownUser() {
		return iOnUnkownUser;
	}

	protected void setOnUnkownUser(String pOnUnkownUser) {
		iOnUnkownUser = pOnUnkownUser;
	}
}
