/*
 * Encodes bytes as standard Base64 text with padding and no line breaks.
 */
package com.lantelio.jintegra;

/** Base64 of the JVM moniker's OBJREF, on the JDK's codec (RFC 4648). */
class Base64Codec
{
	static String encode(byte[] data)
	{
		return java.util.Base64.getEncoder().encodeToString(data);
	}
}
