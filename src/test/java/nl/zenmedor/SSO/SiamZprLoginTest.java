/*
 * Tests SIAM login where SiamZenmedorByZPR_ID takes the user and the role from the zpr-id and
 * zpr-rol attributes instead of the auth level, both through the filter and by calling the handler
 * directly.
 */
package nl.zenmedor.SSO;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import nl.zenvaro.SiamClient.SiamContext;
import nl.zenvaro.securityfilter.FilterTest;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpSession;

/**
 * SIAM login by zpr-id and zpr-rol (SiamZenmedorByZPR_ID).
 */
class SiamZprLoginTest extends FilterTest
{
	@Test
	void caregiverAndPatientLogInByZprId() throws Exception
	{
		get(siamLogin("ssoconfig=siamzpr", "uid=x&level=&attributes=zpr-id%3Dzpr-7%26zpr-rol%3DZorgverlener").getRedirectedUrl());
		assertEquals("zvl1", principal());

		iSession = new MockHttpSession();
		get(siamLogin("ssoconfig=siamzpr", "uid=x&level=&attributes=zpr-id%3Dzpr-9%26zpr-rol%3DBurger").getRedirectedUrl());
		assertEquals("pat1", principal());
		assertEquals("siamzpr", sql("SELECT prs_sso FROM prs_persoon WHERE prs_init = 'pat1'"));

		iSession = new MockHttpSession();
		// The same zpr-9 under the caregiver role finds no user, so the role decides where the id
		// is looked up.
		assertEquals("/unknownuser.jsp", siamLogin("ssoconfig=siamzpr", "uid=x&level=&attributes=zpr-id%3Dzpr-9%26zpr-rol%3DZorgverlener").getForwardedUrl());
	}

	@Test
	void zprRoleMapping()
	{
		SiamZenmedorByZPR_ID lHandler = new SiamZenmedorByZPR_ID();
		SiamContext lContext = new SiamContext();
		String[] lRoles = { "zpr-rol=Burger", "zpr-rol=Zorgverlener", "zpr-rol=Burger,Zorgverlener", "zpr-rol=Beheerder", "zpr-id=1" };
		// Both roles together still give PATIENT; Beheerder, or no zpr-rol at all, gives null.
		Role[] lExpected = { Role.PATIENT, Role.CAREGIVER, Role.PATIENT, null, null };
		for (int i = 0; i < lRoles.length; i++)
		{
			lContext.setAttributes(Base64.getEncoder().encodeToString(lRoles[i].getBytes(StandardCharsets.UTF_8)));
			assertEquals(lExpected[i], lHandler.getRole(lContext));
		}
		// The last attributes set are zpr-id=1, so the user comes from there and the uid x is
		// ignored.
		assertEquals("1", lHandler.getUser("x", lContext));
	}
}
