/*
 * Authenticates servlet requests that carry a SAML response. It picks a configured handler, checks
 * the assertion and decrypts it when needed, then lets that handler turn it into a Principal. The
 * constructor runs once and builds a SAMLDecrypter for each handler whose keystore settings are
 * complete, keyed by the handler map key. canHandleAuthication decides whether a request is for
 * this interface. authenticate then reads the cached decrypters and the handler config on every
 * request, turning failures into ServletExceptions.
 */
package nl.zenmedor.saml;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.Principal;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import nl.buildersenperformers.securityfilter.SamlInterface.SAMLHandler;
import nl.buildersenperformers.securityfilter.SamlInterface.SAMLInterface;
import nl.buildersenperformers.securityfilter.SamlInterface.SAMLValidator;
import nl.zenvaro.securityfilter.SecurityFilter;
import nl.zenvaro.util.ConfigurationProperties;
import nl.zenvaro.util.Log4jUtil;
import nl.zenvaro.util.StringUtil;

import org.apache.log4j.Logger;
import org.joda.time.DateTime;
import org.opensaml.saml2.core.Assertion;
import org.opensaml.saml2.core.EncryptedAssertion;
import org.opensaml.saml2.core.Response;
import org.opensaml.xml.ConfigurationException;

public class GZMSamlInterface extends SAMLInterface {
	private static Logger log4j = Log4jUtil.createLogger();

	/**
	 * Session attribute holding a handler name; a request without a SAML response is still
	 * accepted when this value resolves to a handler.
	 */
	private static final String GZM_SSO_CONFIG = "SSO_CONFIG";

	public GZMSamlInterface(ConfigurationProperties pIConfigurationProperties,
			SecurityFilter pSecurityFilter) throws ServletException {
		// The superclass fills iSamlHandlers, which the loop below walks. The field initializers
		// declared further down run right after this call returns, so the assignments in this body
		// are kept.
		super(pIConfigurationProperties, pSecurityFilter);

		log4j.debug("Setup SAML Decrypters");
		iValidator = new SAMLValidator();
		try {
			iValidator.init();
		} catch (ConfigurationException e1) {
			throw new ServletException("Could not init saml", e1);
		}

		iCrypterCache = new HashMap<String, SAMLDecrypter>();

		for (Map.Entry<String, SAMLHandler> lEntry : iSamlHandlers.entrySet()) {
			if (log4j.isDebugEnabled()) {
				log4j.debug("Handler: " + lEntry.getKey());
			}
			SAMLHandler lHandler = lEntry.getValue();
			String lNeedEncryption = (String) lHandler.getConfig().get(
					"requireEncryptedAssertion");

			String lKeystore = (String) lHandler.getConfig().get("keystore");
			String lKeystorePassword = (String) lHandler.getConfig().get(
					"keystorePassword");
			String lKeyAlias = (String) lHandler.getConfig().get("keyAlias");
			String lKeyPassword = (String) lHandler.getConfig().get(
					"keyPassword");

			if (log4j.isDebugEnabled()) {
				log4j.debug("requireEncryptedAssertion: " + lNeedEncryption
						+ "="
						+ StringUtil.equalsTrueInSomeForm(lNeedEncryption));
				log4j.debug("keystore: " + lKeystore);
				log4j.debug("keystorePassword: " + (lKeystorePassword != null ? "****" : null));
				log4j.debug("keyAlias: " + lKeyAlias);
				log4j.debug("keyPassword: " + (lKeyPassword != null ? "****" : null));
			}

			// All four keystore settings must be present; with only keyPassword missing, for
			// example, no decrypter is built for this handler.
			boolean lStoreConfigCompleet = (lKeystore != null
					&& lKeystorePassword != null && lKeyAlias != null && lKeyPassword != null);
			if (log4j.isDebugEnabled()) {
				log4j.debug("keystore config complete? " + lStoreConfigCompleet);
			}
			// Incomplete keystore settings stop startup only when the handler requires encrypted
			// assertions; otherwise an encrypted response for that handler is rejected later in
			// authenticate.
			if ((lNeedEncryption != null && StringUtil
					.equalsTrueInSomeForm(lNeedEncryption))
					&& !lStoreConfigCompleet) {
				log4j.error("Handler keystore configuration for samlhandler "
						+ lEntry.getKey() + " not compleet");
				throw new ServletException(
						"Handler keystore configuration for samlhandler "
								+ lEntry.getKey() + " not compleet");
			}
			// A decrypter is built whenever the settings are complete, even if encryption is not
			// required, so such a handler still accepts encrypted responses.
			if (lStoreConfigCompleet) {
				try {
					SAMLDecrypter lDecr = new SAMLDecrypter(lKeystore,
							lKeystorePassword, lKeyAlias, lKeyPassword);
					iCrypterCache.put(lEntry.getKey(), lDecr);
				} catch (GeneralSecurityException e) {
					log4j.error("Can not load decrypter for samlhandler"
							+ lEntry.getKey());
					throw new ServletException(
							"Can not load decrypter for samlhandler "
									+ lEntry.getKey());
				}
			}

		}
	}

	/**
	 * One decrypter per handler map key, filled by the constructor and only read afterwards.
	 */
	private Map<String, SAMLDecrypter> iCrypterCache = null;

	private SAMLValidator iValidator = null;

	@Override
	public Principal authenticate(SecurityFilter pSecurityFilter,
			HttpServletRequest pRequest, HttpServletResponse pResponse,
			Principal pExpiredPrincipal) throws ServletException {
		// A new validator per request gets the public key file of the chosen handler, so keys set
		// here never carry over between requests.
		SAMLValidator lValidator = new SAMLValidator();

		String lSamlSetting = pRequest.getParameter("saml_id");
		if (lSamlSetting == null) {
			lSamlSetting = "default";
		}


		// The handler is chosen from the Referer header; with no match, the method returns null at
		// the end.
		SAMLHandler lHandler = getSamlHandlerByOrigin(pRequest
				.getHeader("Referer"));

		if (lHandler != null) {
			if (log4j.isDebugEnabled()) {
				log4j.debug("Using handler: " + lHandler.getConfig().get("configname"));
			}

			Assertion lSamlAssertion = null;
			String lPubKeyFile = (String) lHandler.getConfig().get(
					"publicKeyFile");
			lValidator.setPublicKey(lPubKeyFile);
			try {

				Response lSamlResponse = lValidator
						.getResponseFromRequest(pRequest);

				// Only the first encrypted assertion is decrypted, and plain assertions in the
				// same response are not read on this path.
				if (lSamlResponse.getEncryptedAssertions().size() > 0) {
					if (log4j.isDebugEnabled()) {
						log4j.debug("Decrypting assertion");
					}
					EncryptedAssertion lEncAssertion = lSamlResponse
							.getEncryptedAssertions().get(0);
					String lConfigName = (String) lHandler.getConfig().get(
							"configname");
					// The lookup uses the handler's configname value, so a decrypter is found only
					// when that value equals the key the constructor stored it under.
					if (!iCrypterCache.containsKey(lConfigName)) {
						log4j.error("No decryptor loaded for handler "
								+ lConfigName);
						throw new ServletException(
								"No decryptor loaded for handler "
										+ lConfigName);
					}
					SAMLDecrypter lDecrypt = iCrypterCache.get(lConfigName);

					lSamlAssertion = lDecrypt.decrypt(lEncAssertion);

				} else {
					if (log4j.isDebugEnabled()) {
						log4j.debug("Using unencrypted assertion ");
					}
					// A plain assertion is refused when the handler requires encryption, so
					// sending it unencrypted cannot skip decryption.
					String lNeedEncryption = (String) lHandler.getConfig().get(
							"requireEncryptedAssertion");
					if (StringUtil.equalsTrueInSomeForm(lNeedEncryption)) {
						log4j.error("Assertion not encrypted");
						throw new ServletException("Assertion not encrypted");
					}
					lSamlAssertion = lValidator
							.getAssertion(lSamlResponse);
				}

				// Unless skipSignature is true, the assertion element itself must carry a
				// signature; a signature on the enclosing Response alone fails isSigned.
				String lSkipSignature = (String) lHandler.getConfig().get(
						"skipSignature");
				if (!StringUtil.equalsTrueInSomeForm(lSkipSignature)) {
					if (!lSamlAssertion.isSigned()) {
						log4j.error("Assertion not signed");
						throw new ServletException("Assertion not signed");
					}
					if (log4j.isDebugEnabled()) {
						log4j.debug("Checking assertion signature, cert: "
								+ lPubKeyFile);
					}
					lSamlAssertion = lValidator
							.checkAssertionSignature(lSamlAssertion);
				}
			} catch (Exception e) {

				// Every failure above, including the ServletExceptions thrown inside the block, is
				// rewrapped with the original as its cause.
				throw new ServletException("Error checking assertion", e);

			}

			// A null assertion without an exception forwards to the handler's onError path, and
			// the request is reported as still in progress because the response was already
			// forwarded.
			if (lSamlAssertion != null) {
				if (log4j.isDebugEnabled()) {
					log4j.debug("Subject: "
							+ lSamlAssertion.getSubject().getNameID()
									.getValue());
					log4j.debug("Issuer: "
							+ lSamlAssertion.getIssuer().getValue());
					log4j.debug("Asserion ID " + lSamlAssertion.getID());
					DateTime lNotOnOrAfter = lSamlAssertion.getConditions()
							.getNotOnOrAfter();
					if (lNotOnOrAfter == null
							&& lSamlAssertion.getAuthnStatements().get(0) != null) {
						lNotOnOrAfter = lSamlAssertion.getAuthnStatements()
								.get(0).getSessionNotOnOrAfter();
					}
					log4j.debug("NotOnOrAfter: " + lNotOnOrAfter);
					log4j.debug("OneTimeUse: "
							+ lSamlAssertion.getConditions().getOneTimeUse());

				}
				Principal lPrincipal = lHandler.authenticate(pSecurityFilter,
						pRequest, pResponse, pExpiredPrincipal, lSamlAssertion);
				
				if (log4j.isDebugEnabled()) {
					log4j.debug("returned princiap by handler.authenticate: " + lPrincipal);					
				}
				// When the handler maps the assertion to no user, handleUnknownPrincipal gets a
				// second try, and its result is returned even if null.
				if (lPrincipal == null)
					lPrincipal = lHandler.handleUnknownPrincipal(pSecurityFilter,pRequest,pResponse,pExpiredPrincipal);
				
				return lPrincipal;
			} else {
				try {
					String onError = (String)lHandler.getConfig().get("onError");
					pRequest.getRequestDispatcher(onError).forward(pRequest, pResponse);
				} catch (IOException e) {
					throw new ServletException(e);
				}
				return SecurityFilter.AUTHENTICATION_IN_PROGRESS;
			}
		}

		return null;
	}

	@Override
	public boolean canHandleAuthication(SecurityFilter pSecurityFilter,
			HttpServletRequest pRequest, HttpServletResponse pResponse) {

		log4j.info("Can handle by SAML? Origin:" + pRequest.getHeader("Origin") + " SAMLResp:" + (pRequest.getParameter("SAMLResponse") != null));
		String lSSOConfig = null;
		// A SAML response plus a Referer header is enough here; which handler applies is settled
		// later from the Referer.
		if ((pRequest.getParameter("SAMLResponse") != null)
				&& pRequest.getHeader("Referer") != null){
			return true;
		}
		
		
		// getSession() creates a session when none exists, so this check can start one for any
		// request without a SAML response.
		lSSOConfig = (String) pRequest.getSession().getAttribute(GZM_SSO_CONFIG);
		log4j.info("Can handle by SSO CONFIG: " + lSSOConfig);
		
		if (pRequest.getSession().getAttribute(GZM_SSO_CONFIG) != null) {
			SAMLHandler lHandler = getSamlHandler(lSSOConfig);
			log4j.info("SSO CONFIG SAML HANDLER: " + lHandler);
			if (lHandler != null) {
				return true;
			}
		}

		return false;
	}

	

}
