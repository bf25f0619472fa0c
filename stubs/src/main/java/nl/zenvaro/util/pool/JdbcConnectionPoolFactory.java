package nl.zenvaro.util.pool;

import java.util.HashMap;
import java.util.Map;

import nl.zenvaro.util.ConfigurationProperties;

/**
 * Stand-in for the maker's pool library: one pool per name, its URL, user and password read from
 * jdbc.&lt;name&gt;.url, .user and .password in configuration.properties.
 */
public class JdbcConnectionPoolFactory
{
	private static final Map<String, JdbcConnectionPool> iPools = new HashMap<String, JdbcConnectionPool>();

	public static synchronized JdbcConnectionPool getConnectionPool(String pName)
	{
		JdbcConnectionPool lPool = iPools.get(pName);
		if (lPool == null)
		{
			ConfigurationProperties lProperties = ConfigurationProperties.get();
			lPool = new JdbcConnectionPool(lProperties.get("jdbc." + pName + ".url"),
					lProperties.get("jdbc." + pName + ".user"), lProperties.get("jdbc." + pName + ".password"));
			iPools.put(pName, lPool);
		}
		return lPool;
	}
}
