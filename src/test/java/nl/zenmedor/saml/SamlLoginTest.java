package nl.zenmedor.saml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.StringWriter;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletException;

import nl.zenmedor.SSO.Person;
import nl.zenvaro.securityfilter.FilterTest;
import nl.zenvaro.util.ConfigurationProperties;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;

/**
 * SAML login through GZMSamlInterface, SAMLDecrypter and StandardSAMLHandler, which requires
 * encrypted assertions; SAML login of the Leiden handler.
 */
class SamlLoginTest extends FilterTest
{
	private static final String CAREGIVER = "NameID=saml-zvl&attributes=" + URLEncoder.encode("patient.bsn=123456782&zorgverlener.agb=999", StandardCharsets.UTF_8);

	/**
	 * @return the SAMLResponse that the stand-in's page at /saml/pPage answers to the form
	 */
	private static String samlResponse(String pPage, String pForm) throws Exception
	{
		Matcher lMatcher = Pattern.compile("name=\"SAMLResponse\" value=\"([^\"]+)\"").matcher(signin(SIGNIN + "/saml/" + pPage, pForm).body());
		lMatcher.find();
		return lMatcher.group(1);
	}

	/**
	 * Posts the response to the filter in a new session, as a browser coming from /saml/pPage.
	 */
	private MockHttpServletResponse post(String pPage, String pSamlResponse) throws Exception
	{
		iSession = new MockHttpSession();
		return request("http://localhost:8080/?SAMLResponse=" + URLEncoder.encode(pSamlResponse, StandardCharsets.UTF_8), "127.0.0.1", SIGNIN + "/saml/" + pPage);
	}

	@Test
	void encryptedAssertionLogsInCaregiverWithPatient() throws Exception
	{
		// NotOnOrAfter=5 keeps the assertion valid for five minutes. The attributes become the
		// caregiver and patient Person objects in the session.
		post("samlstandard", samlResponse("samlstandard", CAREGIVER + "&NotOnOrAfter=5&encrypt=yes"));
		assertEquals("zvl1", principal());
		assertEquals(Optional.of("999"), ((Person) iSession.getAttribute("GZM_CAREGIVER_OBJECT")).getPersAgb());
		assertEquals(Optional.of("123456782"), ((Person) iSession.getAttribute("GZM_PATIENT_OBJECT")).getBsn());
	}

	@Test
	void samlResponseIsNotWrittenToTheInfoLog() throws Exception
	{
		StringWriter lLog = new StringWriter();
		Logger lLogger = Logger.getLogger(GZMSamlInterface.class);
		// INFO is forced and the output captured so the test can search it. Afterwards the level
		// and appenders are reset, and setLevel(null) makes the logger inherit its level again.
		lLogger.setLevel(Level.INFO);
		lLogger.addAppender(new WriterAppender(new SimpleLayout(), lLog));
		String lResponse = samlResponse("samlstandard", CAREGIVER + "&encrypt=yes");
		post("samlstandard", lResponse);
		lLogger.setLevel(null);
		lLogger.removeAllAppenders();
		assertEquals("zvl1", principal());
		assertFalse(lLog.toString().contains(lResponse));
	}

	@Test
	void unknownUserGoesToSignUp() throws Exception
	{
		assertEquals("/unknownuser.jsp", post("samlstandard", samlResponse("samlstandard", "NameID=nobody&encrypt=yes")).getForwardedUrl());
		// An unknown NameID also marks the session for sign-up.
		assertEquals("true", iSession.getAttribute("GZM_SIGNUP"));
	}

	@Test
	void unencryptedUnsignedTamperedAndExpiredAssertionsAreRefused() throws Exception
	{
		String lUnencrypted = samlResponse("samlstandard", CAREGIVER);
		// Missing encryption and a missing signature arrive as the cause of the ServletException.
		// Failed conditions, such as the expired NotOnOrAfter=-1, are in its own message.
		assertEquals("Assertion not encrypted", assertThrows(ServletException.class, () -> post("samlstandard", lUnencrypted)).getCause().getMessage());
		String lUnsigned = samlResponse("samlstandard", CAREGIVER + "&encrypt=yes&unsigned=yes");
		assertEquals("Assertion not signed", assertThrows(ServletException.class, () -> post("samlstandard", lUnsigned)).getCause().getMessage());
		String lExpired = samlResponse("samlstandard", CAREGIVER + "&encrypt=yes&NotOnOrAfter=-1");
		assertEquals("NotOnOrAfter condition failed", assertThrows(ServletException.class, () -> post("samlstandard", lExpired)).getMessage());

		// A signed leiden assertion is decoded and ZP41 is swapped for ZP42 after signing, so only
		// the signature check can refuse it.
		String lSigned = new String(Base64.getDecoder().decode(samlResponse("leiden", "NameID=x&attributes=zorgverlener.zpId%3DZP41")), StandardCharsets.UTF_8);
		String lTampered = Base64.getEncoder().encodeToString(lSigned.replace("ZP41", "ZP42").getBytes(StandardCharsets.UTF_8));
		assertThrows(ServletException.class, () -> post("leiden", lTampered));
		// The refused request never reached the chain, so there is no principal.
		assertEquals(null, principal());
	}

	@Test
	void oneTimeUseAssertionIsRefusedTheSecondTime() throws Exception
	{
		String lResponse = samlResponse("samlstandard", CAREGIVER + "&encrypt=yes&OneTimeUse=yes");
		post("samlstandard", lResponse);
		assertEquals("zvl1", principal());
		// The identical response was already used once, so it now fails the OneTimeUse condition.
		assertEquals("OneTimeUse condition failed", assertThrows(ServletException.class, () -> post("samlstandard", lResponse)).getMessage());
	}

	@Test
	void leidenAssertionLogsInCaregiverOfTheInstitutionWithPatient() throws Exception
	{
		post("leiden", samlResponse("leiden", "NameID=x&attributes=" + URLEncoder.encode("zorgverlener.zpId=ZP42&patient.bsn=123456782", StandardCharsets.UTF_8)));
		assertEquals("zvl1", principal());
		assertEquals("2451546", iSession.getAttribute("S_PRS_PERSOON_NR"));
	}

	@Test
	void incompleteKeystoreSettingsAreRefusedAtStart()
	{
		ConfigurationProperties lProperties = new ConfigurationProperties();
		lProperties.setProperty("saml.handler.x.class", StandardSAMLHandler.class.getName());
		lProperties.setProperty("saml.handler.x.requireEncryptedAssertion", "true");
		lProperties.setProperty("saml.handler.x.keystore", "target/saml-keystore.p12");
		// Only the keystore path comes with requireEncryptedAssertion, so building the interface
		// must fail with ServletException at construction rather than at the first login.
		assertThrows(ServletException.class, () -> new GZMSamlInterface(lProperties, null));
	}
}
