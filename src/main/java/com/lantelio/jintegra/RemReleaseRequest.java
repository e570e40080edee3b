package com.lantelio.jintegra;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * RPC request to a COM server to release an array of IPIDs.
 */
class RemReleaseRequest
	extends Rpc
{
	/**
	 * A <code>Hashtable</code> that maps a <code>Uuid</code> to a
	 * <code>RefCount</code> holding the number of times to release that
	 * <code>Uuid</code>.
	 */
	Hashtable uuidToRefCount;

	/**
	 * Creates an RPC <code>RemReleaseRequest</code>.
	 * @param uuidToRefCount_ <code>Hashtable</code> with unique
	 * <code>Uuid</code>s as keys and <code>RefCount</code>s as values.
	 */
	RemReleaseRequest(Hashtable uuidToRefCount_)
	{
		this.uuidToRefCount = uuidToRefCount_;
	}

	/**
	 * Creates an RPC <code>RemReleaseRequest</code> to release only one
	 * 	<code>Uuid</code> a given number of times.
	 * @param uuid <code>Uuid</code> to release the given number of
	 * times.
	 * @param count <code>int</code> the number of times to release the given
	 * <code>Uuid</code>.
	 */
	RemReleaseRequest(Uuid uuid, int count)
	{
		uuidToRefCount = new Hashtable();
		uuidToRefCount.put(uuid, new RefCount(count));
	}

	String getOperationName()
	{
		return decode("");
	}

	/* (non-Javadoc)
	 * @see com.lantelio.jintegra.Rpc#writeBody(com.lantelio.jintegra.NDRWriter)
	 */
	void writeBody(NDRWriter ndrWriter)
		throws IOException
	{
		ndrWriter.beginGroup(decode(""));

		writeBindRequest(ndrWriter);

		// write out an NDR conformant array
		int uuidCount = uuidToRefCount.size();
		ndrWriter.writeShortLabeled(uuidCount, decode(""), decode(""));
		ndrWriter.writeLowWord(uuidCount, decode(""), decode("")); // Conformance Max Count
		ndrWriter.beginGroup(decode(""));
		for (Enumeration e = uuidToRefCount.keys(); e.hasMoreElements(); )
		{
			Uuid uuid = (Uuid)e.nextElement();
			int references = ((RefCount)uuidToRefCount.get(uuid)).count;

			ndrWriter.writeUuid(uuid, decode(""));
			ndrWriter.writeLowWord(references, decode(""), decode(""));
			ndrWriter.writeLowWord(0, decode(""), decode(""));
		}
		ndrWriter.endGroup();

		ndrWriter.endGroup();
	}

	/* (non-Javadoc)
	 * @see com.lantelio.jintegra.Rpc#readBody(com.lantelio.jintegra.ByteArrayReader)
	 */
	void readBody(ByteArrayReader byteArrayReader)
		throws IOException
	{
		byteArrayReader.beginGroup(decode(""));

		readResponse(byteArrayReader);

		byteArrayReader.endGroup();
	}

	int getOpnum()
	{
		return 5;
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
					key = 82;
					break;
				case 1:
					key = 58;
					break;
				case 2:
					key = 5;
					break;
				case 3:
					key = 75;
					break;
				default:
					key = 126;
					break;
			}
			chars[i] = (char)(chars[i] ^ key);
		}
		return new String(chars);
	}
	
}
