/*
 * Turns the SAMLResponse parameter of a request into an OpenSAML Response, takes its first
 * assertion and checks that assertion's signature with an RSA key read from a PEM file. init must
 * run once before parsing, because the bootstrap registers the unmarshallers that
 * getResponseFromRequest looks up. setPublicKey must run before checkAssertionSignature.
 */
package nl.buildersenperformers.securityfilter.SamlInterface;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import javax.servlet.http.HttpServletRequest;

import org.opensaml.DefaultBootstrap;
import org.opensaml.saml2.core.Assertion;
import org.opensaml.saml2.core.Response;
import org.opensaml.security.SAMLSignatureProfileValidator;
import org.opensaml.xml.Configuration;
import org.opensaml.xml.ConfigurationException;
import org.opensaml.xml.io.UnmarshallingException;
import org.opensaml.xml.parse.BasicParserPool;
import org.opensaml.xml.parse.XMLParserException;
import org.opensaml.xml.security.credential.BasicCredential;
import org.opensaml.xml.signature.SignatureValidator;
import org.opensaml.xml.validation.ValidationException;
import org.w3c.dom.Element;

/**
 * Reads the SAMLResponse of a request and checks the signature of its assertion against the public
 * key (PEM) of the identity provider.
 */
public class SAMLValidator
{
	private String iPublicKeyFile = null;

	public void init() throws ConfigurationException
	{
		DefaultBootstrap.bootstrap();
	}

	public void setPublicKey(String pPublicKeyFile)
	{
		iPublicKeyFile = pPublicKeyFile;
	}

	public Response getResponseFromRequest(HttpServletRequest pRequest) throws XMLParserException, UnmarshallingException
	{
		// The MIME decoder skips line breaks inside the posted Base64.
		byte[] lXml = Base64.getMimeDecoder().decode(pRequest.getParameter("SAMLResponse"));
		BasicParserPool lParserPool = new BasicParserPool();
		// Namespace awareness is needed because the unmarshaller is chosen by the root element's
		// namespace-qualified name.
		lParserPool.setNamespaceAware(true);
		Element lRoot = lParserPool.parse(new ByteArrayInputStream(lXml)).getDocumentElement();
		return (Response) Configuration.getUnmarshallerFactory().getUnmarshaller(lRoot).unmarshall(lRoot);
	}

	public Assertion getAssertion(Response pResponse)
	{
		// Only the first assertion is used, and a response without any assertion throws
		// IndexOutOfBoundsException.
		return pResponse.getAssertions().get(0);
	}

	/**
	 * @return the assertion, when its signature follows the SAML profile and is made with the
	 *         private key of the public key
	 * @throws ValidationException when the signature is not valid
	 */
	public Assertion checkAssertionSignature(Assertion pAssertion) throws IOException, GeneralSecurityException, ValidationException
	{
		// The profile check runs first, so a signature of the wrong shape is refused before any
		// key is read.
		new SAMLSignatureProfileValidator().validate(pAssertion.getSignature());
		String lPem = new String(Files.readAllBytes(Paths.get(iPublicKeyFile)), StandardCharsets.US_ASCII);
		// Strips the BEGIN and END lines. The file is read on every call, so a replaced key
		// applies at the next check. The body must be an X.509 SubjectPublicKeyInfo, or
		// generatePublic throws.
		byte[] lKey = Base64.getMimeDecoder().decode(lPem.replaceAll("-----[A-Z ]+-----", ""));
		BasicCredential lCredential = new BasicCredential();
		lCredential.setPublicKey(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(lKey)));
		new SignatureValidator(lCredential).validate(pAssertion.getSignature());
		return pAssertion;
	}
}
