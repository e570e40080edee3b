/*
 * Builds the operation-1 call, whose body is only the 64-bit set id given at construction; nothing
 * in the reply is read.
 */
package com.lantelio.jintegra;

import java.io.IOException;

/**
 * RPC request to ping the given set of OIDs.
 */
class SimplePingRequest
	extends Rpc
{
	long setId;

	SimplePingRequest(long setId_)
	{
		this.setId = setId_;
	}

	String getOperationName()
	{
		return decode("");
	}

	void writeBody(NDRWriter writer) throws IOException
	{
		writer.beginGroup(decode(""));

		writer.writeLongHeaded(setId, decode(""), decode(""));

		writer.endGroup();
	}

	/**
	 * Nothing is read here, so no state changes when a reply arrives.
	 */
	void readBody(ByteArrayReader reader) throws IOException
	{
		// empty response
	}

	int getOpnum()
	{
		return 1;
	}

	// decodes an obfuscated string constant
	private static String decode(String s)
	{
		char[] chars = s.toCharArray();
		int length = chars.length;
		// Each character is XORed with the key for its index modulo 5.
		for (int i = 0; i < length; i++)
		{
			int key;
			switch (i % 5)
			{
				case 0:
					key = 90;
					break;
				case 1:
					key = 114;
					break;
				case 2:
					key = 63;
					break;
				case 3:
					key = 87;
					break;
				default:
					key = 6;
					break;
			}
			chars[i] = (char)(chars[i] ^ key);
		}
		return new String(chars);
	}
	
	
}
