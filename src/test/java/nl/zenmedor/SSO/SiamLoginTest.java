package nl.zenmedor.SSO;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.security.Principal;
import java.util.Base64;
import java.util.Calendar;
import java.util.GregorianCalendar;

import javax.servlet.ServletException;

import nl.zenvaro.SiamClient.SiamClient;
import nl.zenvaro.SiamClient.SiamContext;
import nl.zenvaro.securityfilter.FilterTest;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;

/**
 * SIAM login by authentication level (SiamZenmedor), and logout.
 */
class SiamLoginTest extends FilterTest
{
	@Test
	void patientLogsInByBsnAndLogsOutAtSiam() throws Exception
	{
		MockHttpServletResponse lResponse = siamLogin("ssoconfig=siam", "uid=123456782&level=30&attributes=");
		assertEquals("http://localhost:8080/?ssoconfig=siam", lResponse.getRedirectedUrl());
		get(lResponse.getRedirectedUrl());
		assertEquals("pat1", principal());
		// Logging in writes the config name into prs_sso for the person who logged in.
		assertEquals("siam", sql("SELECT prs_sso FROM prs_persoon WHERE prs_init = 'pat1'"));

		// Read before logout because logout removes it from the session, as the next lines check.
		SiamContext lContext = (SiamContext) iSession.getAttribute("SIAM_CONTEXT");
		assertEquals("/?ssoconfig=siam", get("http://localhost:8080/logout").getRedirectedUrl());
		assertNull(iSession.getAttribute("SIAM_CONTEXT"));
		// Once the user has logged out, the old context no longer accepts a timeout reset.
		assertThrows(IllegalStateException.class, () -> SiamClient.resetTimeout(lContext));
	}

	@Test
	void caregiverLogsInByCertificateSerialWithoutSsoUpdate() throws Exception
	{
		get(siamLogin("ssoconfig=siam", "uid=x&level=20&attributes=pki_subject_serialnumber%3D111222333").getRedirectedUrl());
		// Level 20 ignores uid x and finds zvl1 by the certificate serial in the attributes (%3D
		// is an encoded '='), and prs_sso keeps ZP42 instead of becoming siam.
		assertEquals("zvl1", principal());
		assertEquals(Role.CAREGIVER, iSession.getAttribute("GZM_SSO_ROLE"));
		assertEquals("ZP42", sql("SELECT prs_sso FROM prs_persoon WHERE prs_init = 'zvl1'"));
	}

	@Test
	void levelsMapToUserAndRole()
	{
		SiamZenmedor lHandler = new SiamZenmedor();
		SiamContext lContext = new SiamContext();
		// The handler reads attributes as Base64 text, so the key=value pair is encoded first; the
		// context is reused and only the level changes per case.
		lContext.setAttributes(Base64.getEncoder().encodeToString("pki_subject_serialnumber=55".getBytes(StandardCharsets.UTF_8)));
		// Levels 10 and 30 give the uid and PATIENT, 20 gives serial 55 and CAREGIVER, and 40
		// gives null for both.
		Object[][] lCases = { { "10", "bsn", Role.PATIENT }, { "20", "55", Role.CAREGIVER }, { "30", "bsn", Role.PATIENT }, { "40", null, null } };
		for (Object[] lCase : lCases)
		{
			lContext.setAuthSpLevel((String) lCase[0]);
			assertEquals(lCase[1], lHandler.getUser("bsn", lContext));
			assertEquals(lCase[2], lHandler.getRole(lContext));
		}
	}

	@Test
	void unknownUserOtherLevelAndSignUp() throws Exception
	{
		assertEquals("/unknownuser.jsp", siamLogin("ssoconfig=siam", "uid=000000000&level=30&attributes=").getForwardedUrl());
		assertEquals("BSN not found", iSession.getAttribute("SECURITYFILTER_REASON"));

		iSession = new MockHttpSession();
		assertEquals("/error.jsp", siamLogin("ssoconfig=siam", "uid=123456782&level=99&attributes=").getForwardedUrl());

		iSession = new MockHttpSession();
		// An authcode on the first request sends a known user to sign-up instead: the principal
		// and the code are parked in the session and nothing reaches the application.
		assertEquals("/signup.jsp", siamLogin("ssoconfig=siam&authcode=c1", "uid=123456782&level=30&attributes=").getForwardedUrl());
		assertEquals("pat1", ((Principal) iSession.getAttribute("GZM_STORED_PRINCIPAL")).getName());
		assertEquals("c1", iSession.getAttribute("GZM_AUTH_CODE"));
		assertNull(principal());
	}

	@Test
	void verifyNeedsContextAndValidCredentials() throws Exception
	{
		get("http://localhost:8080/?ssoconfig=siam");
		// Forged credentials get past the request checks and fail in verification itself,
		// surfacing as IllegalStateException rather than ServletException.
		IllegalStateException lRefused = assertThrows(IllegalStateException.class, () -> get("http://localhost:8080/?aselect_credentials=forged&rid=x"));
		assertTrue(lRefused.getMessage().contains("result_code=0002"));

		iSession = new MockHttpSession();
		get("http://localhost:8080/?ssoconfig=siam");
		assertTrue(assertThrows(ServletException.class, () -> get("http://localhost:8080/?rid=x")).getMessage().contains("no credentials"));

		iSession = new MockHttpSession();
		// Setting the config and the verify state by hand, without ever storing SIAM_CONTEXT, is
		// the one path that reaches the missing-context error.
		iSession.setAttribute("SSO_CONFIG", "siam");
		iSession.setAttribute("SSO_STATE", "SSO_VERIFY");
		assertTrue(assertThrows(ServletException.class, () -> get("http://localhost:8080/?aselect_credentials=c")).getMessage().contains("without Siam Context"));
	}

	@Test
	void timeoutIsResetAtSiamAtMostEveryFiveMinutes() throws Exception
	{
		get(siamLogin("ssoconfig=siam", "uid=123456782&level=30&attributes=").getRedirectedUrl());
		Calendar lFourMinutesAgo = new GregorianCalendar();
		lFourMinutesAgo.add(Calendar.MINUTE, -4);
		// Four minutes is under the limit, so the filter keeps the very same Calendar object and
		// makes no reset.
		iSession.setAttribute("SIAM_TIMESTAMP", lFourMinutesAgo);
		get("http://localhost:8080/");
		assertSame(lFourMinutesAgo, iSession.getAttribute("SIAM_TIMESTAMP"));

		Calendar lSixMinutesAgo = new GregorianCalendar();
		lSixMinutesAgo.add(Calendar.MINUTE, -6);
		iSession.setAttribute("SIAM_TIMESTAMP", lSixMinutesAgo);
		get("http://localhost:8080/");
		// At six minutes the filter stores a new timestamp object, and the user stays logged in.
		assertNotSame(lSixMinutesAgo, iSession.getAttribute("SIAM_TIMESTAMP"));
		assertEquals("pat1", principal());
	}
}
