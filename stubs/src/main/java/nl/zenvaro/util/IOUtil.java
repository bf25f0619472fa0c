package nl.zenvaro.util;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the maker's utility library: reads a stream to the end as UTF-8 text.
 */
public class IOUtil
{
	public static String toString(InputStream pStream) throws IOException
	{
		try (InputStream lStream = pStream)
		{
			return new String(lStream.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}
