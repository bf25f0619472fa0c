package nl.zenvaro.securityfilter.SSO;

import java.security.Principal;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import nl.zenvaro.securityfilter.SecurityFilter;

/**
 * Base of the login handlers that the SecurityFilter loads from SecurityFilter.xml. The filter
 * asks canHandleAuthentication, then calls announce (unless the handler's verify step is due) and
 * verify, and handleUnknownPrincipal when verify finds no user.
 */
public abstract class SSOHandler
{
	private Map<String, String> iConfig = null;

	public void setConfig(Map<String, String> pConfig)
	{
		iConfig = pConfig;
	}

	public Map<String, String> getConfig()
	{
		return iConfig;
	}

	/**
	 * @return true when the request parameter ssoconfig or the session's SSO_CONFIG names this
	 *         handler's configname
	 */
	public boolean canHandleAuthentication(SecurityFilter pSecurityFilter, HttpServletRequest pRequest,
			HttpServletResponse pResponse)
	{
		String lConfigName = iConfig.get("configname");
		return lConfigName != null && (lConfigName.equals(pRequest.getParameter("ssoconfig"))
				|| lConfigName.equals(pRequest.getSession().getAttribute("SSO_CONFIG")));
	}

	public boolean shouldAuthenticate(HttpServletRequest pRequest)
	{
		return true;
	}

	public abstract void announce(SecurityFilter pSecurityFilter, HttpServletRequest pRequest,
			HttpServletResponse pResponse, Principal pExpiredPrincipal) throws ServletException;

	public abstract Principal verify(SecurityFilter pSecurityFilter, HttpServletRequest pRequest,
			HttpServletResponse pResponse, Principal pExpiredPrincipal) throws ServletException;

	public abstract Principal handleUnknownPrincipal(SecurityFilter pSecurityFilter, HttpServletRequest pRequest,
			HttpServletResponse pResponse, Principal pExpiredPrincipal) throws ServletException;

	public abstract void logout(SecurityFilter pSecurityFilter, HttpServletRequest pRequest,
			HttpServletResponse pResponse) throws ServletException;

	public abstract void updateTimeout(SecurityFilter pSecurityFilter, HttpServletRequest pRequest,
			HttpServletResponse pResponse) throws ServletException;
}
