/*
 * Runs OpenID Connect logins end to end. Each login starts with an issuer and login hint, follows
 * the redirect to the provider's authorize page, signs in there with form fields as claims and
 * fetches the callback. The tests check how claims fill the Person objects, that ssoconfig
 * restarts a login in a new session, and that unknown subjects go to sign-up. They also check that
 * a wrong issuer, state, code, token signature or token endpoint status is raised.
 */
package nl.zenmedor.SSO;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.Optional;

import javax.servlet.ServletException;

import nl.zenvaro.securityfilter.FilterTest;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;

/**
 * OpenID Connect login (OpenID, OpenIDClient) against the stand-in provider.
 */
class OpenIdLoginTest extends FilterTest
{
	private static final String START = "http://localhost:8080/?iss=" + SIGNIN + "/oidc&login_hint=dr";

	/**
	 * Starts the login, types the form on the provider's authorize page and comes back.
	 *
	 * @return the filter's answer on the callback
	 */
	private MockHttpServletResponse oidcLogin(String pStart, String pForm) throws Exception
	{
		String lAuthorize = get(pStart).getRedirectedUrl();
		// The state in the authorize URL is the SHA-256 hash of the session ID, which ties the
		// callback to this session.
		assertTrue(lAuthorize.endsWith("&state=" + new OpenID().sha256Hash(iSession.getId())));
		// The provider answers the submitted form with a redirect whose Location is the
		// application's callback.
		return get(signin(lAuthorize, pForm).headers().firstValue("Location").get());
	}

	@Test
	void caregiverLogsInWithUserInfoAndContextAndRestartsOnSsoconfig() throws Exception
	{
		// gender=F comes out as Gender.V, and agb_code, care_group_agb_code and
		// organization_agb_code fill the personal, care and organisation AGB fields.
		MockHttpServletResponse lResponse = oidcLogin(START, "sub=sub-1&initials=A.&family_name=Arts&gender=F&agb_code=111"
				+ "&patient_bsn=123456782&patient_family_name=Jansen&care_group_agb_code=222&organization_agb_code=333");
		get(lResponse.getRedirectedUrl());
		assertEquals("zvl1", principal());
		Person lCaregiver = (Person) iSession.getAttribute("GZM_CAREGIVER_OBJECT");
		assertEquals(Optional.of(Person.Gender.V), lCaregiver.getGender());
		assertEquals(Optional.of("111"), lCaregiver.getPersAgb());
		assertEquals(Optional.of("222"), lCaregiver.getCareAgb());
		assertEquals(Optional.of("333"), lCaregiver.getOrgAgb());
		assertEquals(Optional.of("123456782"), ((Person) iSession.getAttribute("GZM_PATIENT_OBJECT")).getBsn());

		MockHttpSession lOldSession = iSession;
		// Asking again with ssoconfig=openid ends the old session and restarts the login with
		// ssoconfig kept in the redirect; the final redirect no longer carries it.
		String lRestart = get(START + "&ssoconfig=openid").getRedirectedUrl();
		assertTrue(lRestart.contains("ssoconfig=openid"));
		assertTrue(lOldSession.isInvalid());
		lResponse = oidcLogin(lRestart, "sub=sub-1");
		assertFalse(lResponse.getRedirectedUrl().contains("ssoconfig"));
		get(lResponse.getRedirectedUrl());
		assertEquals("zvl1", principal());
	}

	@Test
	void unknownSubjectGoesToSignUp() throws Exception
	{
		// An unknown subject forwards to the unknown-user page and flags sign-up in the session.
		assertEquals("/unknownuser.jsp", oidcLogin(START, "sub=nobody").getForwardedUrl());
		assertEquals("true", iSession.getAttribute("GZM_SIGNUP"));
	}

	@Test
	void issuerStateAndCodeAreChecked() throws Exception
	{
		assertThrows(ServletException.class, () -> get("http://localhost:8080/?iss=http://localhost:9/other&login_hint=dr"));

		iSession = new MockHttpSession();
		get(START);
		// A callback whose state is not the hash of the session ID is refused.
		assertTrue(assertThrows(ServletException.class, () -> get("http://localhost:8080/?code=c&state=forged")).getMessage().contains("State"));

		iSession = new MockHttpSession();
		get(START);
		assertTrue(assertThrows(ServletException.class, () -> get("http://localhost:8080/?state=s")).getMessage().contains("No auth code"));
	}

	@Test
	void tokensSignedByAnotherKeyAreRefused() throws Exception
	{
		byte[] lKey = Files.readAllBytes(Paths.get(KEY_FILE));
		String lCallback = signin(get(START).getRedirectedUrl(), "sub=sub-1").headers().firstValue("Location").get();
		try
		{
			// Writes a fresh RSA public key, so tokens from the provider no longer verify. The
			// same callback fails first on the ID token, then on the user info.
			Files.write(Paths.get(KEY_FILE), ("-----BEGIN PUBLIC KEY-----\n" + Base64.getMimeEncoder().encodeToString(
					KeyPairGenerator.getInstance("RSA").generateKeyPair().getPublic().getEncoded()) + "\n-----END PUBLIC KEY-----\n").getBytes());
			assertEquals("Invalid JWT signature for ID token", assertThrows(ServletException.class, () -> get(lCallback)).getMessage());
			assertEquals("Invalid JWT signature for user info", assertThrows(ServletException.class, () -> get(lCallback)).getMessage());
		}
		finally
		{
			// Restores the original key so that later tests verify again.
			Files.write(Paths.get(KEY_FILE), lKey);
		}
	}

	@Test
	void tokenEndpointStatusOtherThan200IsRaised()
	{
		// Wrong client credentials make the token endpoint answer 401, which the exception message
		// carries.
		OpenIDException lRefused = assertThrows(OpenIDException.class,
				() -> OpenIDClient.callTokenEndPoint(SIGNIN + "/oidc/token", "gzm", "wrong", "c", "http://localhost:8080/"));
		assertTrue(lRefused.getMessage().contains("401"));
	}

	@Test
	void stateHashIsPaddedLowercaseHex() throws Exception
	{
		// The SHA-256 of abc must come out as 64 lowercase hex digits with leading zeros kept.
		assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", new OpenID().sha256Hash("abc"));
	}
}
