package nl.zenvaro.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Stand-in for the maker's utility library: the settings of configuration.properties on the class
 * path, loaded once.
 */
public class ConfigurationProperties extends Properties
{
	private static final long serialVersionUID = 1L;

	private static ConfigurationProperties iInstance = null;

	public static synchronized ConfigurationProperties get()
	{
		if (iInstance == null)
		{
			iInstance = new ConfigurationProperties();
			try (InputStream lStream = ConfigurationProperties.class.getResourceAsStream("/configuration.properties"))
			{
				if (lStream != null)
					iInstance.load(lStream);
			}
			catch (IOException e)
			{
				throw new IllegalStateException("Could not read configuration.properties", e);
			}
		}
		return iInstance;
	}

	/**
	 * @return the setting, or null when it is absent
	 */
	public String get(String pKey)
	{
		return getProperty(pKey);
	}
}
