package nl.zenvaro.securityfilter;

import java.io.Serializable;
import java.security.Principal;

/**
 * The principal of a logged-in user, kept in the session.
 */
public class SecurityFilterPrincipal implements Principal, Serializable
{
	private static final long serialVersionUID = 1L;

	private final String iName;

	/**
	 * @param pName  the user's login name
	 * @param pRoles the user's roles; the handlers pass none
	 */
	public SecurityFilterPrincipal(String pName, String[] pRoles)
	{
		iName = pName;
	}

	public String getName()
	{
		return iName;
	}

	@Override
	public String toString()
	{
		return iName;
	}
}
