package nl.zenmedor.SSO;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import nl.curavista.jwt.JWT;
import nl.zenvaro.securityfilter.SavedRequest;
import nl.zenvaro.securityfilter.SecurityFilter;
import nl.zenvaro.securityfilter.SecurityFilterPrincipal;
import nl.zenvaro.util.Log4jUtil;

import org.apache.log4j.Logger;

/**
 * The class OpenID handles all OpenID connect related authentication request.
 *
 *
 * @see    SecurityFilter
 */
public class OpenID extends GZMSSOHandler {


	/**
	 * sourcecode version
	 */
	public static final String SOURCECODE_VERSION="$Revision: 1.5 $";

	private static final String ISSUER_PARAMETER = "iss";

	private static final String LOGINHINT_PARAMETER = "login_hint";

	private static final String CODE_PARAMETER = "code";

	private static final String STATE_PARAMETER = "state";

	/**
	 * This is the session key for the OpenIDContext. Its presence routes all later requests of the
	 * session to this engine.
	 */
	private static final String CONTEXT_SESSION_NAME = "OpenIDContext";

	private static final String GZM_SSO_ROLE = "GZM_SSO_ROLE";
	
	private static final String GZM_SSO_EXT_ID = "GZM_SSO_EXT_ID";

	/**
	 * This request attribute is set by announce and verify. updateTimeout reads it to skip a
	 * request that this engine already handled.
	 */
	private static final String OPENID_HANDELED = "OPENID_HANDELED";

	private static final String SSO_SAVEDREQUEST = "SSO_SAVEDREQUEST";

	private static final String GZM_SIGNUP = "GZM_SIGNUP";

	private static final String GZM_SIGNUP_TRIES = "GZM_SIGNUP_TRIES";

	private static Logger log4j = Log4jUtil.createLogger();

	private String iIssuerIdentifier;
	private String iClientId;
	private String iClientSecret;
	private String iOAuth2Scope;
	private String iAuthorizationEndPoint;
	private String iTokenEndPoint;
	private String iUserInfoEndPoint;
	private String iSSOContextEndPoint;
	private String iPublicKeyPath;
	private String iRedirToGzmUrl;


	/**
	 * 
	 * In this method the filter gets a chance to indicate if it recognizes the request as a
	 * authorization token by returning true. If so, this Authentication Engine
	 * is exclusively called for the request. An Authentication Engine can only set the
	 * principal in Requestcallback and has the responsibility of redirecting
	 * the remote user for authentication.
	 * 
	 * @param pSecurityFilter		The instance of the SecurityFilter reserved for this request
	 * @param pRequest			The HttpServletRequest object sent to the server
	 * @param pResponse			The HttpServletResponse object supplied to the user
	 * @return boolean			Should return true if the SecurityFilter recognizes
	 * 					the authentication request
	 *
	 *
	 * @see     	SecurityFilter
	 * @see     	HttpServletRequest
	 * @see     	HttpServletResponse
	 */
	public boolean canHandleAuthentication(SecurityFilter pSecurityFilter, HttpServletRequest pRequest, HttpServletResponse pResponse) {
		log4j.debug("canHandleAuthentication called");

		// Once an OpenID context is in the session, this engine claims every later request of that
		// session, whether or not it carries iss.
		if (pRequest.getSession().getAttribute(CONTEXT_SESSION_NAME) != null) {
			if (log4j.isDebugEnabled()) log4j.debug("OpenID Context in session.");
			return true;
		}

		Optional<String> lIssuer = Optional.ofNullable(pRequest.getParameter(ISSUER_PARAMETER));
		if (log4j.isDebugEnabled()) log4j.debug("Issuer: "+lIssuer.orElse("-none-"));

		log4j.debug("canHandleAuthentication returns "+lIssuer.isPresent());
		return lIssuer.isPresent();
	}


	/**
	 * 
	 * In this method the filter gets a chance to indicate if authentication is required for
	 * authorization token by returning true.
	 * 
	 * @param pRequest			The HttpServletRequest object sent to the server
	 * @return boolean			Should return true if the SecurityFilter recognizes
	 * 					the authentication request
	 *
	 *
	 * @see     	SecurityFilter
	 * @see     	HttpServletRequest
	 * @see     	HttpServletResponse
	 */
	public boolean shouldAuthenticate(HttpServletRequest pRequest) {
		// An "ssoconfig" parameter forces a new authentication even when a context exists.
		// updateTimeout invalidates the session for such requests.
		if(pRequest.getSession().getAttribute(CONTEXT_SESSION_NAME) != null && pRequest.getParameter("ssoconfig") == null) {
			if (log4j.isDebugEnabled()) log4j.debug("OpenID Context in session.");
			return false;
		}

		return true;
	}

	

	/**
	 * This returns the SHA-256 of the string's bytes in the platform default charset as lowercase
	 * hex, always 64 characters long. A missing SHA-256 provider is rethrown as IOException.
	 */
	public String sha256Hash(String pMessage) throws IOException {
		try {
			MessageDigest lDigest = MessageDigest.getInstance("SHA-256");
			lDigest.update(pMessage.getBytes());

			StringBuffer lHexString = new StringBuffer();
			byte[] lDigested = lDigest.digest();
				
			for(int i = 0; i < lDigested.length; i++){
				// Masking with 0xff turns the signed byte into 0..255. Byte -1 gives "ff"; without
				// the mask, toHexString(-1) gives "ffffffff".
				String lHex = Integer.toHexString(0xff & lDigested[i]);
				// Single-digit values are padded so every byte takes two characters. Byte 0x0A
				// gives "a", which becomes "0a".
				if(lHex.length() == 1) lHexString.append('0');
				lHexString.append(lHex);
			}
	
			return lHexString.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IOException(e);
		}
	}


	/**
	 * 
	 * If foundPrincipal has returned false (meaning that the SecurityFilter authentication
	 * method should do the authentication) the announce method gets called in order
	 * to get the user to the requested resource. This method should activate
	 * the correct Authentication Engine, providing all needed information. 
	 * In general this will be done by sending a redirect to a security server.
	 * 
	 * @param pLSecurityFilter		The SecurityFilter that is used
	 * @param pRequest			The HttpServletRequest object sent to the server
	 * @param pResponse			The HttpServletResponse object supplied to the user
	 * @param pExpiredPrincipal	Either <c>Delegate.NO_PRINCIPAL</c>, <c>Delegate.LOGGING_OUT</c>,
	 * 				that reflects that there is an expired Principal in the session or in the form of 
	 * 				an object that iIsAPrincipal that was expired
	 *
	 *
	 * @see     	SecurityFilter
	 * @see     	HttpServletRequest
	 * @see     	HttpServletResponse
	 */
	public void announce(SecurityFilter pLSecurityFilter, HttpServletRequest pRequest, HttpServletResponse pResponse, Principal pExpiredPrincipal) throws ServletException {
		log4j.debug("Announce called");
		// This marks the request so that updateTimeout does not invalidate the session that was
		// just given the OpenID context.
		pRequest.setAttribute(OPENID_HANDELED, "true");

		OpenIDContext lCtx = new OpenIDContext();

		// Both iss and login_hint are required. Without either one, no context is stored and no
		// redirect is sent.
		if (pRequest.getParameter(ISSUER_PARAMETER) != null) {
			lCtx.setIssuer( pRequest.getParameter(ISSUER_PARAMETER) );
		} else {
			throw new ServletException("iss parameter not set");
		}

		if (pRequest.getParameter(LOGINHINT_PARAMETER) != null) {
			lCtx.setLoginHint( pRequest.getParameter(LOGINHINT_PARAMETER) );
		} else {
			throw new ServletException("login_hint parameter not set");
		}

		// The comparison is exact and case-sensitive. If IssuerIdentifier is not configured, every
		// announce fails here.
		if (!lCtx.getIssuer().equals(iIssuerIdentifier)) {
			throw new ServletException("Request issuer does not match with config issuer");
		}

		// The context is stored before the redirect. On the callback, which carries code and state
		// but no iss, canHandleAuthentication then still returns true and shouldAuthenticate
		// returns false.
		pRequest.getSession().setAttribute(CONTEXT_SESSION_NAME,lCtx);

		// Build the redirect to the authorization endpoint
		StringBuffer lRedirUrl = new StringBuffer();
		lRedirUrl.append( getAuthorizationEndPoint() );
		// An endpoint configured with a trailing "?" gets the parameters appended directly after
		// it.
		if (!getAuthorizationEndPoint().endsWith("?")) lRedirUrl.append("?");

		try {
			lRedirUrl.append("client_id=");
			lRedirUrl.append(getClientId());
			lRedirUrl.append("&response_type=code");
			lRedirUrl.append("&redirect_uri=");
			// Only redirect_uri and login_hint are URL-encoded. client_id and scope are appended
			// as configured, so they must already be valid in a query string.
			lRedirUrl.append(URLEncoder.encode(getRedirToGzmUrl(),"UTF-8"));
			lRedirUrl.append("&scope=");
			lRedirUrl.append(getOAuth2Scope());
			lRedirUrl.append("&login_hint=");
			lRedirUrl.append(URLEncoder.encode(lCtx.getLoginHint(),"UTF-8"));
			lRedirUrl.append("&state=");
			// The state is the 64-character hex SHA-256 of the session id. Nothing extra is stored
			// for it, because verify recomputes the same value from the session.
			lRedirUrl.append(sha256Hash(pRequest.getSession().getId()));
			//Log request to debuglogging
			if (log4j.isDebugEnabled()) log4j.debug("Announce(redir) to url: "+lRedirUrl);
			// Ensure save of session
			pRequest.getSession().setAttribute("ForceSessionStore", "true");
			pResponse.sendRedirect( lRedirUrl.toString() );
		} catch (IOException e) {
			log4j.error("Could not redirect user to SSO login", e);
			throw new ServletException("Could not redirect user to SSO login", e);
		}

		log4j.debug("Announce returns");
	}


	/**
	 * 
	 * If the SecurityFilter previously sent the user a redirect to the login
	 * or signup form, this method gets called by the servlet container when
	 * that form is submitted, in order to retrieve the requested file.
	 * 
	 * 
	 * @param pLSecurityFilter		The SecurityFilter that is used
	 * @param pRequest			The HttpServletRequest object sent to the server
	 * @param pResponse			The HttpServletResponse object supplied to the user
	 * @param pExpiredPrincipal	Either <c>Delegate.NO_PRINCIPAL</c>, <c>Delegate.LOGGING_OUT</c>,
	 * 				that reflects that there is an expired Principal in the session or in the form of 
	 * 				an object that iIsAPrincipal that was expired
	 *
	 *
	 * @see     	SecurityFilter
	 * @see     	HttpServletRequest
	 * @see     	HttpServletResponse
	 * @see     	Principal
	 */
	public Principal verify(SecurityFilter pLSecurityFilter, HttpServletRequest pRequest, HttpServletResponse pResponse,
				Principal pExpiredPrincipal) throws ServletException {
		log4j.debug("verify called, expired principal: "+pExpiredPrincipal);

		HttpSession lSession = pRequest.getSession();
		//Ensure save of session
		pRequest.getSession().setAttribute("ForceSessionStore", "true");

		Principal lPrincipal = null;
		String lSubject = null;

		pRequest.setAttribute(OPENID_HANDELED, "true");

		OpenIDContext lCtx = (OpenIDContext) lSession.getAttribute(CONTEXT_SESSION_NAME);

		if (pRequest.getParameter(CODE_PARAMETER) != null) {
			lCtx.setAuthorizationCode( pRequest.getParameter(CODE_PARAMETER) );
		}

		if (lCtx.getAuthorizationCode() == null) {
			throw new ServletException("No auth code returned");
		}

		// If the callback has no state parameter, the value kept in the context from an earlier
		// callback is compared instead.
		if (pRequest.getParameter(STATE_PARAMETER) != null) {
			lCtx.setState( pRequest.getParameter(STATE_PARAMETER) );
		}
		// The returned state must match the hash of the session id
		try {
			// The state must equal the SHA-256 hex of the current session id, which announce sent
			// as state. The callback therefore has to arrive in the same session that started the
			// login; a new session id gives a different hash and the request is rejected.
			if (!sha256Hash(pRequest.getSession().getId()).equals(lCtx.getState())) {
				throw new ServletException("State returned by request is invalid");
			}
		} catch (IOException e) {
			log4j.error("The world has ended!", e);
		}

		//if a start has been called before (login request which is going thru the OpenID process, use stored tokens)
		try {
			// The token endpoint is only called on the first pass. Later passes reuse the access
			// token from the context and the subject stored under GZM_SSO_EXT_ID.
			if (lCtx.getAccessToken() == null) {
				log4j.debug("TokenEndPoint is being called, access token unknown");
				
				// The redirect URI sent here is the same configured value that announce put in the
				// authorization request.
				String lTokenRaw = OpenIDClient.callTokenEndPoint( getTokenEndPoint(), getClientId(), getClientSecret(),  lCtx.getAuthorizationCode(), getRedirToGzmUrl());
				
				JsonNode lToken = new ObjectMapper().readTree(lTokenRaw);
				lCtx.setAccessToken( lToken.findValue( "access_token" ).asText() );
				String lIDTokenRaw = lToken.findValue( "id_token" ).asText();
				
				if (log4j.isDebugEnabled()) log4j.debug("ID token (unparsed): "+lIDTokenRaw);
				
				//	Verify the signature of the JWT
				JWT lIDTokenJwt = new JWT(lIDTokenRaw);
				log4j.debug("Checking signature of ID token");

				// The signature is checked before any claim is read, so the subject only comes
				// from a verified ID token.
				if (!lIDTokenJwt.checkSignatureWithPubKey(iPublicKeyPath)) {
					throw new ServletException("Invalid JWT signature for ID token");
				}
				log4j.debug("Signature check passed");
				
				//	Entract the user id from the JWT after validating the signature
				JsonNode lClaims = lIDTokenJwt.getDecodedPayloadObject();
				if (log4j.isDebugEnabled()) log4j.debug("IDToken: "+lClaims.toString());
				
				// A token without "sub" stores and uses a null subject.
				lSubject = lClaims.has("sub") ? lClaims.findValue("sub").asText() : null;
				lSession.setAttribute(GZM_SSO_EXT_ID, lSubject);
			}
			else {
				log4j.debug("Access token is in session, use access token and external id from session");
				lSubject = (String) lSession.getAttribute(GZM_SSO_EXT_ID);
			}

			if (log4j.isDebugEnabled()) {
				log4j.debug("Access token present: "+(lCtx.getAccessToken() != null));
				log4j.debug("Subject (external id): "+lSubject);
			}
			
			//	Retrieve the GZM user name
			String lGZMUser = getExtUserID(lSession, lSubject, Role.CAREGIVER);
			if (log4j.isDebugEnabled()) {
				log4j.debug("GZM User: "+lGZMUser);
			}
			// The role is always CAREGIVER and is set whether or not a GZM user was found.
			lSession.setAttribute(GZM_SSO_ROLE, Role.CAREGIVER.toString());
							
			//	Build the principal
			if (lGZMUser != null) {
				lPrincipal = new SecurityFilterPrincipal(lGZMUser, null);
			}
		} catch (IOException | GeneralSecurityException e) {
			log4j.error("Could not process ID Token", e);
			throw new ServletException("Could not process ID Token", e);
		} catch (OpenIDException e){
			log4j.error("Could not process ID Token", e);
			throw new ServletException("Could not get ID Token", e);				
		}

		try {
			log4j.debug("UserInfoEndPoint is being called");
			// Both endpoints are called with the same access token and return JWTs. Both are
			// checked against the same public key as the ID token.
			String lUserInfoRaw = OpenIDClient.callInfoEndPoint( getUserInfoEndPoint() , lCtx.getAccessToken());
			if (log4j.isDebugEnabled()) log4j.debug("User-info token (unparsed): "+lUserInfoRaw);
				
			log4j.debug("SSOContextEndPoint is being called");
			String lSSOContextRaw = OpenIDClient.callInfoEndPoint( getSSOContextEndPoint() , lCtx.getAccessToken());
			if (log4j.isDebugEnabled()) log4j.debug("SSO context token (unparsed): "+lSSOContextRaw);
				
			//	Verify the signature of the JWT
			JWT lUserInfoJwt = new JWT(lUserInfoRaw);
			JWT lSSOContextJwt = new JWT(lSSOContextRaw);

			log4j.debug("Checking signature of userinfo token");
			if (!lUserInfoJwt.checkSignatureWithPubKey(iPublicKeyPath)) {
				throw new ServletException("Invalid JWT signature for user info");
			}
			log4j.debug("Signature check passed");


			log4j.debug("Checking signature of ssocontext token");
			if (!lSSOContextJwt.checkSignatureWithPubKey(iPublicKeyPath)) {
				throw new ServletException("Invalid JWT signature for SSO context");
			}
			log4j.debug("Signature check passed");

			//	User info
			JsonNode lUserInfoClaims = lUserInfoJwt.getDecodedPayloadObject();
			if (log4j.isDebugEnabled()) log4j.debug("UserInfo token: "+lUserInfoClaims.toString());

			// A claim that is absent becomes null in the map passed to Caregiver.
			String lZvlAgb = lUserInfoClaims.has("agb_code") ? lUserInfoClaims.findValue("agb_code").asText() : null;
			if (log4j.isDebugEnabled()) log4j.debug("Caregiver agb code: "+lZvlAgb);

			String lZvlInitials = lUserInfoClaims.has("initials") ? lUserInfoClaims.findValue("initials").asText() : null;
			if (log4j.isDebugEnabled()) log4j.debug("Caregiver initials: "+lZvlInitials);

			String lZvlGivenName = lUserInfoClaims.has("given_name") ? lUserInfoClaims.findValue("given_name").asText() : null;
			if (log4j.isDebugEnabled()) log4j.debug("Caregiver given name: "+lZvlGivenName);

			String lZvlFamilyNamePrefix = lUserInfoClaims.has("family_name_prefix") ? lUserInfoClaims.findValue("family_name_prefix").asText() : null;
			if (log4j.isDebugEnabled()) log4j.debug("Caregiver family name prefix: "+lZvlFamilyNamePrefix);

			String lZvlFamilyName = lUserInfoClaims.has("family_name") ? lUserInfoClaims.findValue("family_name").asText() : null;
			if (log4j.isDebugEnabled()) log4j.debug("Caregiver family name: "+lZvlFamilyName);

			String lZvlGender = lUserInfoClaims.has("gender") ? lUserInfoClaims.findValue("gender").asText() : null;
			if (log4j.isDebugEnabled()) log4j.debug("Caregiver gender: "+lZvlGender);

			String lZvlBirthdate = lUserInfoClaims.has("birthdate") ? lUserInfoClaims.findValue("birthdate").asText() : null;
			if (log4j.isDebugEnabled()) log4j.debug("Caregiver birthdate: "+lZvlBirthdate);

			//	SSO Context
			JsonNode lSSOContextClaims = lSSOContextJwt.getDecodedPayloadObject();
			if (log4j.isDebugEnabled()) log4j.debug("SSOContext token: "+lSSOContextClaims.toString());

			// findValue searches the whole SSO context tree. A missing care_group or organization,
			// or one without agb_code, gives a null AGB code.
			JsonNode lCareGroup = lSSOContextClaims.findValue("care_group");
			String lZvlCareAgb = (lCareGroup != null && lCareGroup.has("agb_code")) ? lCareGroup.findValue("agb_code").asText() : null;
			JsonNode lOrganization = lSSOContextClaims.findValue("organization");
			String lZvlOrgAgb = (lOrganization != null && lOrganization.has("agb_code")) ? lOrganization.findValue("agb_code").asText() : null;

			//	Correct gender code from M/F to M/V
			if ("F".equals(lZvlGender)) {
				lZvlGender = "V";
			}

			//	Create the caregiver
			Map<String, String> lZvlInfo = new HashMap<String, String>();
			lZvlInfo.put("initials", lZvlInitials);
			lZvlInfo.put("givenName", lZvlGivenName);
			lZvlInfo.put("familyNamePrefix", lZvlFamilyNamePrefix);
			lZvlInfo.put("familyName", lZvlFamilyName);
			lZvlInfo.put("gender", lZvlGender);
			lZvlInfo.put("birthdate", lZvlBirthdate);
			lZvlInfo.put("persAgb", lZvlAgb);
			lZvlInfo.put("orgAgb", lZvlOrgAgb);
			lZvlInfo.put("careAgb", lZvlCareAgb);

			Person lZvl = new Caregiver(lZvlInfo); 
			if (log4j.isDebugEnabled()) log4j.debug("Caregiver: "+lZvl.toString() );
			
			//	Patient
			JsonNode lPatient = lSSOContextClaims.findValue("patient");

			// Without a patient object in the SSO context, a Patient is still created and stored,
			// with every field null.
			String lPatBsn = (lPatient != null && lPatient.has("bsn")) ? lPatient.findValue("bsn").asText() : null;
			if (log4j.isDebugEnabled()) log4j.debug("Patient bsn: "+lPatBsn);

			String lPatInitials = (lPatient != null && lPatient.has("initials")) ? lPatient.findValue("initials").asText() : null;
			if (log4j.isDebugEnabled()) log4j.debug("Patient initials: "+lPatInitials);

			String lPatGivenName = (lPatient != null && lPatient.has("given_name")) ? lPatient.findValue("given_name").asText() : null;
			if (log4j.isDebugEnabled()) log4j.debug("Patient given name: "+lPatGivenName);

			String lPatFamilyNamePrefix = (lPatient != null && lPatient.has("family_name_prefix")) ? lPatient.findValue("family_name_prefix").asText() : null;
			if (log4j.isDebugEnabled()) log4j.debug("Patient family name prefix: "+lPatFamilyNamePrefix);

			String lPatFamilyName = (lPatient != null && lPatient.has("family_name")) ? lPatient.findValue("family_name").asText() : null;
			if (log4j.isDebugEnabled()) log4j.debug("Patient family name: "+lPatFamilyName);

			String lPatGender = (lPatient != null && lPatient.has("gender")) ? lPatient.findValue("gender").asText() : null;
			if (log4j.isDebugEnabled()) log4j.debug("Patient gender: "+lPatGender);

			String lPatBirthdate = (lPatient != null && lPatient.has("birthdate")) ? lPatient.findValue("birthdate").asText() : null;
			if (log4j.isDebugEnabled()) log4j.debug("Patient birthdate: "+lPatBirthdate);

			//	Correct gender code from M/F to M/V
			if ("F".equals(lPatGender)) {
				lPatGender = "V";
			}

			//	Create the patient
			Map<String, String> lPatInfo = new HashMap<String, String>();
			lPatInfo.put("bsn", lPatBsn);
			lPatInfo.put("initials", lPatInitials);
			lPatInfo.put("givenName", lPatGivenName);
			lPatInfo.put("familyNamePrefix", lPatFamilyNamePrefix);
			lPatInfo.put("familyName", lPatFamilyName);
			lPatInfo.put("gender", lPatGender);
			lPatInfo.put("birthdate", lPatBirthdate);

			Person lPat = new Patient(lPatInfo); 
			if (log4j.isDebugEnabled()) log4j.debug("Patient: "+lPat.toString() );

			// These objects are how later requests in the session get the caregiver and patient
			// from the SSO context.
			lSession.setAttribute("GZM_CAREGIVER_OBJECT", lZvl);
			lSession.setAttribute("GZM_PATIENT_OBJECT", lPat);

			//	Patch savedrequest to allow the follow-through
			SavedRequest lSavedRequest = (SavedRequest) pRequest.getSession().getAttribute(SSO_SAVEDREQUEST);
			if (lSavedRequest != null) {
				if (log4j.isDebugEnabled()) {
					log4j.debug("removing ssoconfig parameter from request");
					log4j.debug("- URL before: "+lSavedRequest.getURL());
				}

				// Dropping ssoconfig from the saved request keeps its replay from reaching
				// updateTimeout as a new ssoconfig request. That would invalidate the session and
				// restart the login.
				lSavedRequest.removeParameter("ssoconfig");
				if (log4j.isDebugEnabled()) {						
					log4j.debug("- URL after: "+lSavedRequest.getURL());
				}

				lSession.setAttribute(SSO_SAVEDREQUEST, lSavedRequest);
			}
		} catch (IOException | GeneralSecurityException e) {
			log4j.error("Could not process ID Token", e);
			throw new ServletException("Could not process ID Token", e);
		} catch (OpenIDException e){
			log4j.error("Could not process ID Token", e);
			throw new ServletException("Could not get ID Token", e);				
		}

		// The context is written back after the code, state and access token may have changed in
		// this call.
		lSession.setAttribute(CONTEXT_SESSION_NAME, lCtx);
		log4j.debug("verify returns principal: "+lPrincipal);
		return lPrincipal;
	}


	/**
	 * Forwards a user that was not found to the signup page.
	 */
	public Principal handleUnknownPrincipal(SecurityFilter pSecurityFilter , HttpServletRequest pRequest, HttpServletResponse pResponse, Principal pExpiredPrincipal) throws ServletException {
		log4j.debug("Handling unknown principal...");

		try {
			pRequest.getSession().setAttribute(SecurityFilter.SESSIONATTRIBUTE_REASON,"User not found");
			log4j.debug("Forwarding to OnUnkownUser:"+iOnUnkownUser);
			pRequest.getSession().setAttribute(GZM_SIGNUP, "true");
			// Each time an unknown user is forwarded to signup, the signup flag is set and the try
			// counter restarts at 0.
			pRequest.getSession().setAttribute(GZM_SIGNUP_TRIES, 0);
			// A forward keeps the same request and session, so the signup page sees the attributes
			// set above.
			pRequest.getRequestDispatcher(iOnUnkownUser).forward(pRequest, pResponse);
		} catch (IOException e) {
			throw new ServletException(e);
		}

		log4j.debug("Unknown principle handled.");
		// Give our object back to indicate that we handled this situation, though not good request was authenticated.
		return SecurityFilter.AUTHENTICATION_IN_PROGRESS;
	}


	/**
	 * This method is called by the SecurityFilter when the user wants to logout.
	 * Authentication Engines that need special logout logic, should handle this.
	 * 
	 * @param pLSecurityFilter		The SecurityFilter that is used
	 * @param pRequest			The HttpServletRequest object sent to the server
	 * @param pResponse			The HttpServletResponse object supplied to the user
	 *
	 *
	 * @see     	SecurityFilter
	 * @see     	HttpServletRequest
	 * @see     	HttpServletResponse
	 */
	public void logout(SecurityFilter pLSecurityFilter, HttpServletRequest pRequest, HttpServletResponse pResponse) throws ServletException {
	}


	/**
	 * This method is called by the SecurityFilter for every single request. It is
	 * OK for Authentication Engines that do no require this, to give an 
	 * empty implementation. It should not be used to determine if the
	 * authentication is done, but only to handle supplemental things,
	 * for instance timeout or logout registration.
	 * 
	 * @param pLSecurityFilter		The SecurityFilter that is used
	 * @param pRequest			The HttpServletRequest object sent to the server
	 * @param pResponse			The HttpServletResponse object supplied to the user
	 *
	 *
	 * @see     	SecurityFilter
	 * @see     	HttpServletRequest
	 * @see     	HttpServletResponse
	 */
	public void updateTimeout(SecurityFilter pLSecurityFilter, HttpServletRequest pRequest, HttpServletResponse pResponse) throws ServletException {
		// This only acts on ssoconfig requests that announce or verify did not handle in this same
		// request, and only while the response can still be redirected.
		if (pRequest.getParameter("ssoconfig") == null || pResponse.isCommitted()) return;

		if (pRequest.getAttribute(OPENID_HANDELED) != null) return;

		if (log4j.isDebugEnabled()) log4j.debug("New ssoconfig request detected. ");
		// The request is captured before invalidate so the same URL can be replayed in a fresh
		// session, which starts the login from scratch.
		SavedRequest lSavedRequest = new SavedRequest(pRequest);

		pRequest.getSession().invalidate();

		//Ensure current request sends the site to the SSO service for login
		//Instead of through validation
		//Up to the servlet container to handle this.
		if (log4j.isDebugEnabled()) log4j.debug("Redirecting to URL: "+lSavedRequest.getURL());
		lSavedRequest.redirect(pRequest, pResponse);
	}


	/**
	 * This method receives the configuration.
	 * It should extract from pConfig what it needs and should create the
	 * context parameter.
	 * 
	 * @param pConfig 		Map of Config parameters
	 *
	 *
	 * @see     	Map
	 */
	@Override
	public void setConfig(Map<String, String> pConfig) {
		log4j.debug("setConfig called");

		// The base handler receives the same map first. Keys are case-sensitive, and a missing key
		// leaves its field null.
		super.setConfig(pConfig);

		iIssuerIdentifier = pConfig.get("IssuerIdentifier");
		iClientId = pConfig.get("ClientId");
		iClientSecret = pConfig.get("ClientSecret");
		iPublicKeyPath = pConfig.get("PublicKeyPath");
		iOAuth2Scope = pConfig.get("OAuth2scope");
		iAuthorizationEndPoint = pConfig.get("AuthorizationEndPoint");
		iTokenEndPoint = pConfig.get("TokenEndPoint");
		iUserInfoEndPoint = pConfig.get("UserInfoEndPoint");
		iSSOContextEndPoint = pConfig.get("SSOContextEndPoint");
		iRedirToGzmUrl = pConfig.get("RedirToGzmUrl");

		if (log4j.isDebugEnabled()) {
			log4j.debug("IssuerIdentifier="+iIssuerIdentifier);
			log4j.debug("ClientId="+iClientId);
			// The secret itself is never logged; only whether it is set.
			log4j.debug("ClientSecret="+(iClientSecret != null ? "********" : null));
			log4j.debug("PublicKeyPath="+iPublicKeyPath);
			log4j.debug("OAuth2scope="+iOAuth2Scope);
			log4j.debug("AuthorizationEndPoint="+iAuthorizationEndPoint);
			log4j.debug("TokenEndPoint="+iTokenEndPoint);
			log4j.debug("UserInfoEndPoint="+iUserInfoEndPoint);
			log4j.debug("SSOContextEndPoint="+iSSOContextEndPoint);
			log4j.debug("RedirToGzmUrl="+iRedirToGzmUrl);
		}

		log4j.debug("setConfig returns");
	}


	/*******************************
	*       getIssuerIdentifier                             *
	*******************************/
	protected String getIssuerIdentifier() {
		return iIssuerIdentifier;
	}


	/*******************************
	*       setIssuerIdentifier                             *
	*******************************/
	protected void setIssuerIdentifier(String pIssuerIdentifier) {
		iIssuerIdentifier = pIssuerIdentifier;
	}


	/*******************************
	*       getClientId                             *
	*******************************/
	protected String getClientId() {
		return iClientId;
	}


	/*******************************
	*       setClientId                             *
	*******************************/
	protected void setClientId(String pClientId) {
		iClientId = pClientId;
	}


	/*******************************
	*       getClientSecret                             *
	*******************************/
	protected String getClientSecret() {
		return iClientSecret;
	}


	/*******************************
	*       setClientSecret                             *
	*******************************/
	protected void setClientSecret(String pClientSecret) {
		iClientSecret = pClientSecret;
	}


	/*******************************
	*       getOAuth2Scope                             *
	*******************************/
	protected String getOAuth2Scope() {
		return iOAuth2Scope;
	}


	/*******************************
	*       setOAuth2Scope                             *
	*******************************/
	protected void setOAuth2Scope(String pOAuth2Scope) {
		iOAuth2Scope = pOAuth2Scope;
	}


	/*******************************
	*       getAuthorizationEndPoint                             *
	*******************************/
	protected String getAuthorizationEndPoint() {
		return iAuthorizationEndPoint;
	}


	/*******************************
	*       setAuthorizationEndPoint                             *
	*******************************/
	protected void setAuthorizationEndPoint(String pAuthorizationEndPoint) {
		iAuthorizationEndPoint = pAuthorizationEndPoint;
	}


	/*******************************
	*       getTokenEndPoint                             *
	*******************************/
	protected String getTokenEndPoint() {
		return iTokenEndPoint;
	}


	/*******************************
	*       setTokenEndPoint                             *
	*******************************/
	protected void setTokenEndPoint(String pTokenEndPoint) {
		iTokenEndPoint = pTokenEndPoint;
	}


	/*******************************
	*       getUserInfoEndPoint                             *
	*******************************/
	protected String getUserInfoEndPoint() {
		return iUserInfoEndPoint;
	}


	/*******************************
	*       setUserInfoEndPoint                             *
	*******************************/
	protected void setUserInfoEndPoint(String pUserInfoEndPoint) {
		iUserInfoEndPoint = pUserInfoEndPoint;
	}


	/*******************************
	*       getSSOContextEndPoint                             *
	*******************************/
	protected String getSSOContextEndPoint() {
		return iSSOContextEndPoint;
	}


	/*******************************
	*       setSSOContextEndPoint                             *
	*******************************/
	protected void setSSOContextEndPoint(String pSSOContextEndPoint) {
		iSSOContextEndPoint = pSSOContextEndPoint;
	}


	/*******************************
	*       getPublicKeyPath                             *
	*******************************/
	protected String getPublicKeyPath() {
		return iPublicKeyPath;
	}


	/*******************************
	*       setPublicKeyPath                             *
	*******************************/
	protected void setPublicKeyPath(String pPublicKeyPath) {
		iPublicKeyPath = pPublicKeyPath;
	}


	/*******************************
	*       getRedirToGzmUrl                             *
	*******************************/
	protected String getRedirToGzmUrl() {
		return iRedirToGzmUrl;
	}


	/*******************************
	*       setRedirToGzmUrl                             *
	*******************************/
	protected void setRedirToGzmUrl(String pRedirToGzmUrl) {
		iRedirToGzmUrl = pRedirToGzmUrl;
	}

}
