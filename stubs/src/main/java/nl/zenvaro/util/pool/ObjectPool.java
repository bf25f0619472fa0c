package nl.zenvaro.util.pool;

import java.sql.SQLException;

/**
 * Stand-in for the maker's pool library: a pool that lends objects and takes them back.
 */
public interface ObjectPool
{
	Object borrowObject() throws SQLException;

	void returnObject(Object pObject);
}
