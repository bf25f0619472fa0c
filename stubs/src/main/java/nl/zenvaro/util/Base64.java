package nl.zenvaro.util;

import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the maker's utility library: Base64 decoding to a UTF-8 string.
 */
public class Base64
{
	public static String decodeString(String pEncoded)
	{
		return new String(java.util.Base64.getMimeDecoder().decode(pEncoded), StandardCharsets.UTF_8);
	}
}
