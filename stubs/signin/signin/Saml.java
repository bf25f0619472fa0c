/*
 * A GET serves the form. Any other request runs response(), Base64-encodes the XML and sends it
 * back in an auto-submitting form, or answers 500 with the exception text when building fails.
 */
package signin;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyStore;
import java.util.Base64;
import java.util.Map;

import javax.xml.namespace.QName;

import org.joda.time.DateTime;
import org.opensaml.DefaultBootstrap;
import org.opensaml.common.SAMLVersion;
import org.opensaml.saml2.core.Assertion;
import org.opensaml.saml2.core.Attribute;
import org.opensaml.saml2.core.AttributeStatement;
import org.opensaml.saml2.core.AttributeValue;
import org.opensaml.saml2.core.AuthnStatement;
import org.opensaml.saml2.core.Conditions;
import org.opensaml.saml2.core.Issuer;
import org.opensaml.saml2.core.NameID;
import org.opensaml.saml2.core.OneTimeUse;
import org.opensaml.saml2.core.Response;
import org.opensaml.saml2.core.Subject;
import org.opensaml.saml2.encryption.Encrypter;
import org.opensaml.xml.Configuration;
import org.opensaml.xml.ConfigurationException;
import org.opensaml.xml.encryption.EncryptionConstants;
import org.opensaml.xml.encryption.EncryptionParameters;
import org.opensaml.xml.encryption.KeyEncryptionParameters;
import org.opensaml.xml.schema.XSString;
import org.opensaml.xml.security.SecurityHelper;
import org.opensaml.xml.security.credential.BasicKeyInfoGeneratorFactory;
import org.opensaml.xml.signature.Signature;
import org.opensaml.xml.signature.SignatureConstants;
import org.opensaml.xml.signature.Signer;
import org.opensaml.xml.util.XMLHelper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/**
 * Stand-in for the SAML identity provider, at /saml/&lt;name&gt; (the app tells its handlers apart by
 * that Referer). The page asks the NameID, the attributes (a query string), NotOnOrAfter (minutes
 * from now, empty for none), OneTimeUse, encrypt and unsigned (yes or empty); the answer is a form
 * that POSTs the SAMLResponse to the app. The assertion is signed with the stand-in's key and
 * encrypted with the certificate of the app's keystore.
 */
class Saml implements HttpHandler
{
	private final String iIssuer;
	private final KeyPair iKeyPair;
	private final String iKeystore;
	private final String iKeystorePassword;
	private final String iKeyAlias;
	private final String iApp;

	Saml(String pIssuer, KeyPair pKeyPair, String pKeystore, String pKeystorePassword, String pKeyAlias, String pApp) throws ConfigurationException
	{
		iIssuer = pIssuer;
		iKeyPair = pKeyPair;
		iKeystore = pKeystore;
		iKeystorePassword = pKeystorePassword;
		iKeyAlias = pKeyAlias;
		iApp = pApp;
		DefaultBootstrap.bootstrap();
	}

	public void handle(HttpExchange pExchange) throws IOException
	{
		Map<String, String> lParameters = SignInServer.parameters(pExchange);
		if (pExchange.getRequestMethod().equals("GET"))
		{
			SignInServer.send(pExchange, 200, "text/html", SignInServer.form("SAML login", Map.of(), "NameID", "attributes", "NotOnOrAfter", "OneTimeUse", "encrypt", "unsigned"));
			return;
		}
		try
		{
			String lResponse = Base64.getEncoder().encodeToString(response(lParameters).getBytes(StandardCharsets.UTF_8));
			SignInServer.send(pExchange, 200, "text/html", "<html><head><meta name=\"referrer\" content=\"unsafe-url\"></head>"
					+ "<body onload=\"document.forms[0].submit()\"><form method=\"post\" action=\"" + iApp + "\">"
					+ "<input type=\"hidden\" name=\"SAMLResponse\" value=\"" + lResponse + "\"><input type=\"submit\" value=\"Continue\"></form></body></html>");
		}
		catch (Exception e)
		{
			SignInServer.send(pExchange, 500, "text/plain", e.toString());
		}
	}

	private String response(Map<String, String> pParameters) throws Exception
	{
		DateTime lNow = new DateTime();
		Assertion lAssertion = build(Assertion.DEFAULT_ELEMENT_NAME);
		lAssertion.setID("_" + SignInServer.newId());
		lAssertion.setIssueInstant(lNow);
		lAssertion.setVersion(SAMLVersion.VERSION_20);
		lAssertion.setIssuer(issuer());
		// The Subject holds only a NameID, with no bearer SubjectConfirmation, which the SAML 2.0
		// Web Browser SSO profile requires in assertions an identity provider sends.
		Subject lSubject = build(Subject.DEFAULT_ELEMENT_NAME);
		NameID lNameId = build(NameID.DEFAULT_ELEMENT_NAME);
		lNameId.setValue(pParameters.get("NameID"));
		lSubject.setNameID(lNameId);
		lAssertion.setSubject(lSubject);
		// Conditions never get an AudienceRestriction, which that profile also requires alongside
		// a bearer confirmation.
		Conditions lConditions = build(Conditions.DEFAULT_ELEMENT_NAME);
		if (!pParameters.getOrDefault("NotOnOrAfter", "").isEmpty())
			lConditions.setNotOnOrAfter(lNow.plusMinutes(Integer.parseInt(pParameters.get("NotOnOrAfter"))));
		if (yes(pParameters, "OneTimeUse"))
			lConditions.getConditions().add(build(OneTimeUse.DEFAULT_ELEMENT_NAME));
		lAssertion.setConditions(lConditions);
		AuthnStatement lAuthn = build(AuthnStatement.DEFAULT_ELEMENT_NAME);
		lAuthn.setAuthnInstant(lNow);
		lAssertion.getAuthnStatements().add(lAuthn);
		AttributeStatement lStatement = build(AttributeStatement.DEFAULT_ELEMENT_NAME);
		for (Map.Entry<String, String> lEntry : SignInServer.parse(pParameters.getOrDefault("attributes", "")).entrySet())
		{
			Attribute lAttribute = build(Attribute.DEFAULT_ELEMENT_NAME);
			lAttribute.setName(lEntry.getKey());
			XSString lValue = (XSString) Configuration.getBuilderFactory().getBuilder(XSString.TYPE_NAME).buildObject(AttributeValue.DEFAULT_ELEMENT_NAME, XSString.TYPE_NAME);
			lValue.setValue(lEntry.getValue());
			lAttribute.getAttributeValues().add(lValue);
			lStatement.getAttributes().add(lAttribute);
		}
		lAssertion.getAttributeStatements().add(lStatement);

		if (!yes(pParameters, "unsigned"))
		{
			Signature lSignature = build(Signature.DEFAULT_ELEMENT_NAME);
			lSignature.setSigningCredential(SecurityHelper.getSimpleCredential(iKeyPair.getPublic(), iKeyPair.getPrivate()));
			lSignature.setSignatureAlgorithm(SignatureConstants.ALGO_ID_SIGNATURE_RSA_SHA256);
			lSignature.setCanonicalizationAlgorithm(SignatureConstants.ALGO_ID_C14N_EXCL_OMIT_COMMENTS);
			lAssertion.setSignature(lSignature);
			Configuration.getMarshallerFactory().getMarshaller(lAssertion).marshall(lAssertion);
			Signer.signObject(lSignature);
		}

		// The Response carries no Status element, which SAML 2.0 core requires. It also has no
		// InResponseTo, since no AuthnRequest is ever read.
		Response lResponse = build(Response.DEFAULT_ELEMENT_NAME);
		lResponse.setID("_" + SignInServer.newId());
		lResponse.setIssueInstant(lNow);
		lResponse.setVersion(SAMLVersion.VERSION_20);
		lResponse.setIssuer(issuer());
		if (yes(pParameters, "encrypt"))
			lResponse.getEncryptedAssertions().add(encrypter().encrypt(lAssertion));
		else
			lResponse.getAssertions().add(lAssertion);
		return XMLHelper.nodeToString(Configuration.getMarshallerFactory().getMarshaller(lResponse).marshall(lResponse));
	}

	/**
	 * @return an encrypter for the certificate of the app's keystore
	 */
	private Encrypter encrypter() throws Exception
	{
		KeyStore lStore = KeyStore.getInstance("PKCS12");
		try (FileInputStream lIn = new FileInputStream(iKeystore))
		{
			lStore.load(lIn, iKeystorePassword.toCharArray());
		}
		EncryptionParameters lDataParameters = new EncryptionParameters();
		lDataParameters.setAlgorithm(EncryptionConstants.ALGO_ID_BLOCKCIPHER_AES128);
		KeyEncryptionParameters lKeyParameters = new KeyEncryptionParameters();
		lKeyParameters.setEncryptionCredential(SecurityHelper.getSimpleCredential(lStore.getCertificate(iKeyAlias).getPublicKey(), null));
		lKeyParameters.setAlgorithm(EncryptionConstants.ALGO_ID_KEYTRANSPORT_RSAOAEP);
		BasicKeyInfoGeneratorFactory lKeyInfo = new BasicKeyInfoGeneratorFactory();
		lKeyInfo.setEmitPublicKeyValue(true);
		lKeyParameters.setKeyInfoGenerator(lKeyInfo.newInstance());
		Encrypter lEncrypter = new Encrypter(lDataParameters, lKeyParameters);
		lEncrypter.setKeyPlacement(Encrypter.KeyPlacement.INLINE);
		return lEncrypter;
	}

	private Issuer issuer()
	{
		Issuer lIssuer = build(Issuer.DEFAULT_ELEMENT_NAME);
		lIssuer.setValue(iIssuer);
		return lIssuer;
	}

	private static boolean yes(Map<String, String> pParameters, String pName)
	{
		return "yes".equalsIgnoreCase(pParameters.get(pName));
	}

	@SuppressWarnings("unchecked")
	private static <T> T build(QName pName)
	{
		return (T) Configuration.getBuilderFactory().getBuilder(pName).buildObject(pName);
	}
}
