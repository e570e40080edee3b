package com.lantelio.jintegra;

import java.io.IOException;

/**
 * RPC request to a COM server to get an object given the IPID of another object
 * and the IID of the new object.
 */
class RemQueryInterfaceRequest
	extends Rpc
{
    StdObjRef getStdObjRef()
    {
        return this.stdObjRef;
    }

	/**
	 * Creates an RPC <code>RemQueryInterfaceRequest</code>.
	 * @param objectUuid_ 	The IPID of the object to query.
	 * @param interfaceUuid_ 	The IID of the interface to get.
	 */
	RemQueryInterfaceRequest(Uuid objectUuid_, Uuid interfaceUuid_)
	{
		this.objectUuid = objectUuid_;
		this.interfaceUuid = interfaceUuid_;
	}

	String getOperationName()
	{
		return decode("");
	}

	void writeBody(NDRWriter writer) throws IOException
	{
		writer.beginGroup(decode(""));

		writeBindRequest(writer);
	
		writer.writeUuid(this.objectUuid, decode(""));
				
		long references = 0x1EL;
		writer.writeLowWord(references, decode(""), decode(""));
		
		int iids = 1;
		writer.writeShortLabeled(iids, decode(""), decode(""));
		
		writer.beginGroup(decode(""));
		writer.writeLowWord(1, decode(""), decode(""));

		writer.writeUuid(this.interfaceUuid, decode(""));
		writer.endGroup();
		writer.endGroup();
	}

	void readBody(ByteArrayReader reader) throws IOException
	{
		reader.beginGroup(decode(""));

		readResponse(reader);

		reader.beginGroup(decode(""));

		long referent = reader.readUnsignedInt(decode(""), decode(""));

		if (referent == 0)
		{
			StringBuffer sb = new StringBuffer();
			{
				int count = reader.available();
				for (int i = 0; i < count; ++i)
				{
					int b = reader.readByte(null, null);
					sb.append(Integer.toHexString(b) + " ");
				}
			}
			Log.logInfo(ErrorMessages.translate(ErrorMessages.NO_QI_RESULT, sb));

			throw new RuntimeException(ErrorMessages.NO_QI_RESULTS_IN_RESPONSE);
		}

		long count = reader.readUnsignedInt(decode(""), decode(""));

		if (count == 1)
		{
			long hresult = reader.readUnsignedInt(decode(""), decode(""));
			if (hresult == 0)
			{
				reader.align(8);
				stdObjRef = new StdObjRef(reader);
			}
			else // error
			{
				Log.logInfo(decode("") + hresult);

				return;
			}
		}
		reader.endGroup();

		// skip errorblock
		reader.readUnsignedInt(decode(""), decode(""));

		reader.endGroup();
	}

	int getOpnum()
	{
		return 3;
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
					key = 103;
					break;
				case 1:
					key = 18;
					break;
				case 2:
					key = 58;
					break;
				case 3:
					key = 44;
					break;
				default:
					key = 120;
					break;
			}
			chars[i] = (char)(chars[i] ^ key);
		}
		return new String(chars);
	}
	
	Uuid objectUuid;
	Uuid interfaceUuid;
	StdObjRef stdObjRef;
	

}
