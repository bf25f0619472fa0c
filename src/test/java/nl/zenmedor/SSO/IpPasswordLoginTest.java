/*
 * Checks the password login by IP address. A right pair logs in and selects a linked patient. A
 * wrong password forwards to the unknown-user page. An unlinked patient number leaves no patient
 * and leads to the patient list.
 */
package nl.zenmedor.SSO;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import nl.zenvaro.securityfilter.FilterTest;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * Login by IP address with user name and password (IPZenmedorUP); a patient only when
 * ACL.ZVL_Has_Patient links it to the caregiver.
 */
class IpPasswordLoginTest extends FilterTest
{
	@Test
	void caregiverLogsInWithPasswordAndKeepsOnlyLinkedPatients() throws Exception
	{
		MockHttpServletResponse lResponse = get("http://localhost:8080/?_username=zvl1&_passwd=geheim&patient=123456782");
		assertEquals("2451546", iSession.getAttribute("S_PRS_PERSOON_NR"));
		get(lResponse.getRedirectedUrl());
		assertEquals("zvl1", principal());

		get("http://localhost:8080/?patient=987654321");
		assertEquals("patienten_list", iSession.getAttribute("S_NEXT_CDDID"));
	}

	@Test
	void wrongPasswordIsRefused() throws Exception
	{
		// A refused password sets neither a principal nor a patient.
		assertEquals("/unknownuser.jsp", get("http://localhost:8080/?_username=zvl1&_passwd=wrong&patient=123456782").getForwardedUrl());
		assertNull(principal());
		assertNull(iSession.getAttribute("S_PRS_PERSOON_NR"));
	}

	@Test
	void unlinkedPatientGivesThePatientList() throws Exception
	{
		get("http://localhost:8080/?_username=zvl1&_passwd=geheim&patient=987654321");
		assertEquals("patienten_list", iSession.getAttribute("S_NEXT_CDDID"));
		assertNull(iSession.getAttribute("S_PRS_PERSOON_NR"));
	}
}
