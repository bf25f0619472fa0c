package nl.zenvaro.securityfilter;

import java.io.IOException;
import java.io.InputStream;
import java.security.Principal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.xml.parsers.DocumentBuilderFactory;

import nl.buildersenperformers.securityfilter.SamlInterface.SAMLInterface;
import nl.zenvaro.securityfilter.SSO.SSOHandler;
import nl.zenvaro.util.ConfigurationProperties;
import nl.zenvaro.util.Log4jUtil;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Lets a request through only when its session holds a logged-in principal. Without one, the SAML
 * interface named by saml.interface in configuration.properties, or else the first handler of the
 * file named by the init-param config that can handle the request, logs the user in:
 *
 * <SecurityFilter>
 *   <AuthenticationHandler handler="nl.zenmedor.SSO.IPZenmedor">
 *     <config name="configname" value="ip"/>
 *   </AuthenticationHandler>
 * </SecurityFilter>
 *
 * A request for /logout ends the login through the handler in use.
 */
public class SecurityFilter implements Filter
{
	/** Returned by a handler that has answered the request itself (forward or redirect). */
	public static final Principal AUTHENTICATION_IN_PROGRESS = new SecurityFilterPrincipal("AUTHENTICATION_IN_PROGRESS", null);

	/** Session attribute with the reason a login failed, for the page the handler forwards to. */
	public static final String SESSIONATTRIBUTE_REASON = "SECURITYFILTER_REASON";

	private static final String SESSIONATTRIBUTE_PRINCIPAL = "SECURITYFILTER_PRINCIPAL";
	private static final String SSO_CONFIG = "SSO_CONFIG";
	private static final String SSO_STATE = "SSO_STATE";
	private static final String SSO_STATE_VERIFY = "SSO_VERIFY";
	private static final String SSO_SAVEDREQUEST = "SSO_SAVEDREQUEST";

	private static Logger log4j = Log4jUtil.createLogger();

	private final List<SSOHandler> iHandlers = new ArrayList<SSOHandler>();

	private SAMLInterface iSamlInterface = null;

	public void init(FilterConfig pConfig) throws ServletException
	{
		String lConfigFile = pConfig.getInitParameter("config");
		try (InputStream lStream = pConfig.getServletContext().getResourceAsStream(lConfigFile))
		{
			NodeList lHandlers = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(lStream)
					.getElementsByTagName("AuthenticationHandler");
			for (int i = 0; i < lHandlers.getLength(); i++)
			{
				Element lHandlerElement = (Element) lHandlers.item(i);
				Map<String, String> lConfig = new HashMap<String, String>();
				NodeList lSettings = lHandlerElement.getElementsByTagName("config");
				for (int j = 0; j < lSettings.getLength(); j++)
				{
					Element lSetting = (Element) lSettings.item(j);
					lConfig.put(lSetting.getAttribute("name"), lSetting.getAttribute("value"));
				}
				SSOHandler lHandler = (SSOHandler) Class.forName(lHandlerElement.getAttribute("handler")).getDeclaredConstructor().newInstance();
				lHandler.setConfig(lConfig);
				iHandlers.add(lHandler);
			}
			String lSamlInterface = ConfigurationProperties.get().get("saml.interface");
			if (lSamlInterface != null)
			{
				iSamlInterface = (SAMLInterface) Class.forName(lSamlInterface)
						.getConstructor(ConfigurationProperties.class, SecurityFilter.class)
						.newInstance(ConfigurationProperties.get(), this);
			}
		}
		catch (Exception e)
		{
			log4j.error("Could not load the security filter configuration " + lConfigFile, e);
			throw new ServletException("Could not load the security filter configuration " + lConfigFile, e);
		}
		if (log4j.isDebugEnabled())
			log4j.debug("Loaded " + iHandlers.size() + " handlers, SAML interface: " + iSamlInterface);
	}

	public void doFilter(ServletRequest pRequest, ServletResponse pResponse, FilterChain pChain)
			throws IOException, ServletException
	{
		HttpServletRequest lRequest = (HttpServletRequest) pRequest;
		HttpServletResponse lResponse = (HttpServletResponse) pResponse;
		HttpSession lSession = lRequest.getSession();
		Principal lPrincipal = (Principal) lSession.getAttribute(SESSIONATTRIBUTE_PRINCIPAL);
		String lConfigName = (String) lSession.getAttribute(SSO_CONFIG);
		SSOHandler lHandler = getHandler(lConfigName);

		if (lPrincipal != null)
		{
			if (lRequest.getRequestURI().equals(lRequest.getContextPath() + "/logout"))
			{
				logout(lRequest, lResponse, lHandler);
				return;
			}
			HttpServletRequest lWrapped = wrap(lRequest, lPrincipal);
			if (lHandler != null)
			{
				lHandler.updateTimeout(this, lWrapped, lResponse);
				if (lResponse.isCommitted())
					return;
			}
			pChain.doFilter(lWrapped, lResponse);
			return;
		}

		if (iSamlInterface != null && iSamlInterface.canHandleAuthication(this, lRequest, lResponse))
		{
			lPrincipal = iSamlInterface.authenticate(this, lRequest, lResponse, null);
		}
		else
		{
			lHandler = null;
			for (SSOHandler lCandidate : iHandlers)
			{
				if (lCandidate.canHandleAuthentication(this, lRequest, lResponse))
				{
					lHandler = lCandidate;
					break;
				}
			}
			if (lHandler == null)
			{
				lResponse.sendError(HttpServletResponse.SC_UNAUTHORIZED);
				return;
			}
			lPrincipal = login(lRequest, lResponse, lHandler, lConfigName);
		}

		if (log4j.isDebugEnabled())
			log4j.debug("Login gave principal " + lPrincipal);
		if (lPrincipal == null || lPrincipal == AUTHENTICATION_IN_PROGRESS)
		{
			if (!lResponse.isCommitted())
				lResponse.sendError(HttpServletResponse.SC_FORBIDDEN);
			return;
		}
		lSession = lRequest.getSession();
		lSession.setAttribute(SESSIONATTRIBUTE_PRINCIPAL, lPrincipal);
		SavedRequest lSavedRequest = (SavedRequest) lSession.getAttribute(SSO_SAVEDREQUEST);
		if (lSavedRequest != null)
		{
			lSession.removeAttribute(SSO_SAVEDREQUEST);
			lSavedRequest.redirect(lRequest, lResponse);
		}
		else
		{
			pChain.doFilter(wrap(lRequest, lPrincipal), lResponse);
		}
	}

	/**
	 * Announces the login at the handler unless its verify step is due, then verifies it.
	 *
	 * @param pLastConfigName the SSO_CONFIG of the session before the handlers were asked
	 * @return the principal, or null or AUTHENTICATION_IN_PROGRESS when the handler answered itself
	 */
	private Principal login(HttpServletRequest pRequest, HttpServletResponse pResponse, SSOHandler pHandler,
			String pLastConfigName) throws ServletException
	{
		HttpSession lSession = pRequest.getSession();
		String lConfigName = pHandler.getConfig().get("configname");
		lSession.setAttribute(SSO_CONFIG, lConfigName);
		boolean lVerifyDue = SSO_STATE_VERIFY.equals(lSession.getAttribute(SSO_STATE)) && lConfigName.equals(pLastConfigName);
		if (log4j.isDebugEnabled())
			log4j.debug("Handler " + lConfigName + ", verify due: " + lVerifyDue);
		if (!lVerifyDue && pHandler.shouldAuthenticate(pRequest))
		{
			if (lSession.getAttribute(SSO_SAVEDREQUEST) == null)
				lSession.setAttribute(SSO_SAVEDREQUEST, new SavedRequest(pRequest));
			lSession.setAttribute(SSO_STATE, SSO_STATE_VERIFY);
			pHandler.announce(this, pRequest, pResponse, null);
			if (pResponse.isCommitted())
				return AUTHENTICATION_IN_PROGRESS;
		}
		Principal lPrincipal;
		try
		{
			lPrincipal = pHandler.verify(this, pRequest, pResponse, null);
		}
		finally
		{
			lSession.removeAttribute(SSO_STATE);
		}
		return lPrincipal != null ? lPrincipal : pHandler.handleUnknownPrincipal(this, pRequest, pResponse, null);
	}

	/**
	 * Logs out at the handler in use, ends the session and redirects to the handler's
	 * RedirOnLogout, else to the root.
	 */
	private void logout(HttpServletRequest pRequest, HttpServletResponse pResponse, SSOHandler pHandler)
			throws IOException, ServletException
	{
		String lRedirect = pRequest.getContextPath() + "/";
		if (pHandler != null)
		{
			if (pHandler.getConfig().get("RedirOnLogout") != null)
				lRedirect = pHandler.getConfig().get("RedirOnLogout");
			pHandler.logout(this, pRequest, pResponse);
		}
		HttpSession lSession = pRequest.getSession(false);
		if (lSession != null)
			lSession.invalidate();
		pResponse.sendRedirect(lRedirect);
	}

	/**
	 * Checks a user name and password with the servlet container's login.
	 *
	 * @return the container's principal, or null when the pair is refused
	 */
	public Principal authenticate(HttpServletRequest pRequest, String pUser, String pPassword, Principal pExpiredPrincipal)
	{
		try
		{
			pRequest.login(pUser, pPassword);
			return pRequest.getUserPrincipal();
		}
		catch (ServletException e)
		{
			log4j.info("Login refused for " + pUser + ": " + e.getMessage());
			return null;
		}
	}

	private SSOHandler getHandler(String pConfigName)
	{
		for (SSOHandler lHandler : iHandlers)
		{
			if (lHandler.getConfig().get("configname").equals(pConfigName))
				return lHandler;
		}
		return null;
	}

	private static HttpServletRequest wrap(HttpServletRequest pRequest, final Principal pPrincipal)
	{
		return new HttpServletRequestWrapper(pRequest)
		{
			@Override
			public Principal getUserPrincipal()
			{
				return pPrincipal;
			}
		};
	}

	public void destroy()
	{
	}
}
