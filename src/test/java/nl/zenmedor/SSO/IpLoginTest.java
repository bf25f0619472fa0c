/*
 * Drives the IP-address login through the filter. A caregiver named by zorgverlener logs in, and a
 * patient number or name fields select the session's patient. Unknown values land on error pages,
 * and addresses outside the allowed ranges find no handler. IPUtil.check is also tested on CIDR
 * ranges.
 */
package nl.zenmedor.SSO;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import nl.zenvaro.securityfilter.FilterTest;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;

/**
 * Login of a caregiver by IP address (IPZenmedor).
 */
class IpLoginTest extends FilterTest
{
	@Test
	void caregiverLogsInWithPatientAndLaterRequestsReselectThePatient() throws Exception
	{
		// The login request itself selects the patient and answers with a redirect; following that
		// redirect shows the caregiver as principal.
		MockHttpServletResponse lResponse = get("http://localhost:8080/?zorgverlener=Z1&patient=123456782");
		assertEquals("2451546", iSession.getAttribute("S_PRS_PERSOON_NR"));
		get(lResponse.getRedirectedUrl());
		assertEquals("zvl1", principal());

		get("http://localhost:8080/page?patient_achternaam=Pietersen&patient_initialen=P&patient_geslacht=V&patient_geb_datum=1980-01-01");
		assertEquals("zvl1", principal());
		assertEquals("2451547", iSession.getAttribute("S_PRS_PERSOON_NR"));
	}

	@Test
	void missingOrUnknownCaregiverOrPatient() throws Exception
	{
		assertEquals("/error.jsp", get("http://localhost:8080/").getForwardedUrl());

		// A new session drops the SSO state the previous attempt left behind, so each case starts
		// a login afresh.
		iSession = new MockHttpSession();
		assertEquals("/unknownuser.jsp", get("http://localhost:8080/?zorgverlener=nobody").getForwardedUrl());
		assertEquals("User not found", iSession.getAttribute("SECURITYFILTER_REASON"));

		iSession = new MockHttpSession();
		get("http://localhost:8080/?zorgverlener=Z1&patient=000000000");
		assertEquals("patienten_list", iSession.getAttribute("S_NEXT_CDDID"));
		assertNull(iSession.getAttribute("S_PRS_PERSOON_NR"));
	}

	@Test
	void addressOutsideIpAllowIsRefused() throws Exception
	{
		// 401 is what the filter sends when no handler accepts the request, here for an outside
		// IPv4 address and for IPv6 loopback.
		assertEquals(401, request("http://localhost:8080/?zorgverlener=Z1", "192.0.2.7", null).getStatus());
		assertEquals(401, request("http://localhost:8080/?zorgverlener=Z1", "0:0:0:0:0:0:0:1", null).getStatus());
		assertNull(principal());
	}

	@Test
	void ipCheckRules() throws Exception
	{
		// A /24 range compares the first three octets, /32 needs an exact match and /0 accepts any
		// address.
		assertTrue(IPUtil.check("192.168.1.77", "192.168.1.0/24"));
		assertFalse(IPUtil.check("192.168.2.77", "192.168.1.0/24"));
		assertTrue(IPUtil.check("10.0.0.5", "10.0.0.5/32"));
		assertFalse(IPUtil.check("10.0.0.6", "10.0.0.5/32"));
		assertTrue(IPUtil.check("203.0.113.9", "0.0.0.0/0"));
	}
}
