/*
 * Builds the SAML handlers from configuration.properties once, at construction, and lets
 * subclasses pick one by configname or by the Referer of a request. For each key
 * saml.handler.<name>.class it gathers every saml.handler.<name>.* setting into a map without that
 * prefix, adds configname, creates the named class through its no-argument constructor and passes
 * it the map. Subclasses decide in canHandleAuthication whether a request is a SAML login, and
 * they produce the principal in authenticate.
 */
package nl.buildersenperformers.securityfilter.SamlInterface;

import java.security.Principal;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import nl.zenvaro.securityfilter.SecurityFilter;
import nl.zenvaro.util.ConfigurationProperties;
import nl.zenvaro.util.Log4jUtil;

import org.apache.log4j.Logger;

/**
 * Base of the SAML login that the SecurityFilter asks before its handlers. Builds one SAMLHandler
 * per saml.handler.&lt;configname&gt;.class setting of configuration.properties; that handler's
 * config map holds its saml.handler.&lt;configname&gt;.&lt;name&gt; settings and configname.
 */
public abstract class SAMLInterface
{
	private static final String HANDLER_PREFIX = "saml.handler.";

	private static Logger log4j = Log4jUtil.createLogger();

	/** The handlers by configname. */
	protected Map<String, SAMLHandler> iSamlHandlers = new HashMap<String, SAMLHandler>();

	public SAMLInterface(ConfigurationProperties pConfigurationProperties, SecurityFilter pSecurityFilter)
			throws ServletException
	{
		for (String lKey : pConfigurationProperties.stringPropertyNames())
		{
			if (!lKey.startsWith(HANDLER_PREFIX) || !lKey.endsWith(".class"))
				continue;
			// Example: saml.handler.idp.class gives configname idp and prefix saml.handler.idp.,
			// so saml.handler.idp.origin lands in the map as origin and the class key itself lands
			// as class.
			String lConfigName = lKey.substring(HANDLER_PREFIX.length(), lKey.length() - ".class".length());
			String lPrefix = HANDLER_PREFIX + lConfigName + ".";
			Map<String, String> lConfig = new HashMap<String, String>();
			for (String lSetting : pConfigurationProperties.stringPropertyNames())
			{
				if (lSetting.startsWith(lPrefix))
					lConfig.put(lSetting.substring(lPrefix.length()), pConfigurationProperties.get(lSetting));
			}
			lConfig.put("configname", lConfigName);
			try
			{
				SAMLHandler lHandler = (SAMLHandler) Class.forName(pConfigurationProperties.get(lKey)).getDeclaredConstructor().newInstance();
				lHandler.setConfig(lConfig);
				iSamlHandlers.put(lConfigName, lHandler);
			}
			catch (ReflectiveOperationException e)
			{
				// A missing class or constructor stops startup, since SecurityFilter.init rethrows
				// this as its own ServletException.
				throw new ServletException("Could not create SAML handler " + lConfigName, e);
			}
			if (log4j.isDebugEnabled())
				log4j.debug("SAML handler " + lConfigName + ": " + lConfig.get("class"));
		}
	}

	public SAMLHandler getSamlHandler(String pConfigName)
	{
		return iSamlHandlers.get(pConfigName);
	}

	/**
	 * @return the handler whose origin setting starts the given Referer, or null
	 */
	public SAMLHandler getSamlHandlerByOrigin(String pReferer)
	{
		// HashMap order is unspecified, so when several origins begin the same Referer, which
		// handler is returned is not defined. A null Referer never matches.
		for (SAMLHandler lHandler : iSamlHandlers.values())
		{
			String lOrigin = (String) lHandler.getConfig().get("origin");
			if (pReferer != null && lOrigin != null && pReferer.startsWith(lOrigin))
				return lHandler;
		}
		return null;
	}

	public abstract Principal authenticate(SecurityFilter pSecurityFilter, HttpServletRequest pRequest,
			HttpServletResponse pResponse, Principal pExpiredPrincipal) throws ServletException;

	public abstract boolean canHandleAuthication(SecurityFilter pSecurityFilter, HttpServletRequest pRequest,
			HttpServletResponse pResponse);
}
