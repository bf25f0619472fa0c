package nl.zenvaro.util.pool;

import javax.servlet.ServletContext;

/**
 * Stand-in for the maker's pool library: the named pool for a web application.
 */
public class JdbcConnectionPoolFactoryServletUtils
{
	public static ObjectPool getConnectionPool(ServletContext pContext, String pName)
	{
		return JdbcConnectionPoolFactory.getConnectionPool(pName);
	}
}
