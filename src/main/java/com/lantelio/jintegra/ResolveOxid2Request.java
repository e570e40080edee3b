/*
 * Builds the call with operation number 4, which sends a 64-bit OXID and reads back a
 * string-binding array plus an IPID; callers fetch both through the getters once readBody has run.
 * Unlike requests that call writeBindRequest and readResponse, its body has no such header in
 * either direction.
 */
package com.lantelio.jintegra;

import java.io.IOException;

/**
 * RPC request to resolve an OXID to its bindings.
 */
class ResolveOxid2Request
	extends Rpc
{
	/**
	 * Set only by readBody, so both stay null until a reply has been parsed.
	 */
	private Uuid remUnknownIpid;
	private DualStringArray bindings;
	
	long oxid;

	String getOperationName()
	{
		return decode("");
	}

	Uuid getRemUnknownIpid()
	{
		return remUnknownIpid;
	}

	DualStringArray getBindings()
	{
		return bindings;
	}

	ResolveOxid2Request(long oxid_)
	{
		this.oxid = oxid_;
	}

	void writeBody(NDRWriter writer) throws IOException
	{
		writer.beginGroup(decode(""));

		writer.writeLongHeaded(oxid, decode(""), decode(""));
		writer.writeShortLabeled(1, decode(""), decode(""));
		writer.writeLowWord(1, decode(""), decode(""));
		writer.writeShortLabeled(7, decode(""), decode(""));

		writer.endGroup();
	}

	void readBody(ByteArrayReader reader) throws IOException
	{
		reader.beginGroup(decode(""));

		int pointer = (int)reader.readUnsignedInt(decode(""), decode(""));
		// A zero referent means the reply holds no binding array, so there is nothing to parse and
		// the call fails with a RuntimeException.
		if (pointer == 0)
		{
			throw new RuntimeException(ErrorMessages.IOXID_RESOLVER_NO_DUAL_STRING_ARRAY);
		}

		reader.readUnsignedInt(decode(""), decode(""));
		bindings = new DualStringArray(reader);
	

		remUnknownIpid = reader.readUuid(decode(""), decode(""));

		reader.readUnsignedInt(decode(""), decode(""));

		// The two shorts in this group are read only to move past them; their values are
		// discarded.
		reader.beginGroup(decode(""));
			reader.readUnsignedShort(decode(""), decode(""));
			reader.readUnsignedShort(decode(""), decode(""));
		reader.endGroup();
	
		// get the return status
		reader.readUnsignedInt(decode(""), decode(""));
	
		reader.endGroup();
	}
	
	int getOpnum()
	{
		return 4;
	}

	// decodes an obfuscated string constant
	private static String decode(String s)
	{
		char[] chars = s.toCharArray();
		int length = chars.length;
		for (int i = 0; i < length; i++)
		{
			int key;
			switch (i % 5)
			{
				case 0:
					key = 36;
					break;
				case 1:
					key = 64;
					break;
				case 2:
					key = 51;
					break;
				case 3:
					key = 105;
					break;
				default:
					key = 107;
					break;
			}
			chars[i] = (char)(chars[i] ^ key);
		}
		return new String(chars);
	}
	
}
