/*
 * Lends the last returned idle connection, else opens one through DriverManager, with no limit on
 * their number.
 */
package nl.zenvaro.util.pool;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Stand-in for the maker's pool library: JDBC connections to one URL, kept in a plain idle list.
 */
public class JdbcConnectionPool implements ObjectPool
{
	private final String iUrl;
	private final String iUser;
	private final String iPassword;
	private final Deque<Connection> iIdle = new ArrayDeque<Connection>();

	public JdbcConnectionPool(String pUrl, String pUser, String pPassword)
	{
		iUrl = pUrl;
		iUser = pUser;
		iPassword = pPassword;
	}

	public synchronized Connection borrowConnection() throws SQLException
	{
		Connection lConnection = iIdle.poll();
		return lConnection != null ? lConnection : DriverManager.getConnection(iUrl, iUser, iPassword);
	}

	public synchronized void returnConnection(Connection pConnection)
	{
		if (pConnection != null)
			iIdle.push(pConnection);
	}

	public Object borrowObject() throws SQLException
	{
		return borrowConnection();
	}

	public void returnObject(Object pObject)
	{
		returnConnection((Connection) pObject);
	}
}
