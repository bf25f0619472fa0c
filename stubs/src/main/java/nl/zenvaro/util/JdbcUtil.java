package nl.zenvaro.util;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Stand-in for the maker's utility library: null-safe, quiet closing of JDBC objects.
 */
public class JdbcUtil
{
	public static void close(ResultSet pResultSet)
	{
		try
		{
			if (pResultSet != null)
				pResultSet.close();
		}
		catch (SQLException e)
		{
			// closing quietly
		}
	}

	public static void close(Statement pStatement)
	{
		try
		{
			if (pStatement != null)
				pStatement.close();
		}
		catch (SQLException e)
		{
			// closing quietly
		}
	}
}
