/*
 * Holds an authentication PDU that can be written out or parsed in. The first constructor keeps an
 * Auth body and request id for write. write emits a header, eight zero bytes and an auth trailer
 * of four bytes and a low word, then the body, and stores the body's size in length. The second
 * constructor reads the trailer and a type-3 message: five length fields, then the domain, user
 * and workstation strings, then the two response byte arrays. Every read and write passes label
 * strings alongside the data inside nested groups.
 */
package com.lantelio.jintegra;

import java.io.IOException;

final class PduMessage implements Pdu
{
	Auth body;
	/**
	 * Filled only by the parsing constructor, with sizes taken from the length fields.
	 */
	byte[] lmResponse;
	byte[] ntResponse;
	int length; // length of the body as written
	long requestId;
	String domain;
	String user;
	String workstation;

	PduMessage(Auth body, long requestId)
	{
		this.body = body;
		this.requestId = requestId;
	}

	PduMessage(ByteArrayReader pacReader, RpcPduHeader header)
		throws IOException
	{
		// Opens three nested groups; endGroup is called three times at the end of a full parse.
		pacReader.beginGroup(decryptString(""));
		pacReader.readFully(new byte[4], decryptString(""));
		pacReader.beginGroup(decryptString(""));
		pacReader.readUnsignedByte(decryptString(""), decryptString(""));
		pacReader.readUnsignedByte(decryptString(""), decryptString(""));
		pacReader.readUnsignedByte(decryptString(""), decryptString(""));
		pacReader.readUnsignedByte(decryptString(""), decryptString(""));
		pacReader.readUnsignedInt(decryptString(""), decryptString(""));
		pacReader.beginGroup(decryptString(""));

		pacReader.readFully(new byte[8], decryptString(""));

		// message type
		long messageType = pacReader.readUnsignedInt(decryptString(""), decryptString(""));
		// Any other type is logged and the constructor returns early, leaving domain, user,
		// workstation and both responses null.
		if(messageType != PureAuth.MSG_TYPE_3)
		{
			String typeText = Long.toString(messageType);
			String message = ErrorMessages.translate(ErrorMessages.UNEXPECTED_MESSAGE_TYPE_IN_SPDU, typeText);
			Log.logInfo(message);
			return;
		}

		// Each field takes three reads: a two-byte length that is kept, a two-byte value that is
		// discarded and a four-byte value. The four-byte value is discarded except for the
		// domain's, which is kept in stringLength.
		int lmResponseLength = pacReader.readUnsignedShort(decryptString(""), decryptString(""));
		pacReader.readUnsignedShort(decryptString(""), decryptString(""));
		pacReader.readUnsignedInt(decryptString(""), decryptString(""));

		int ntResponseLength = pacReader.readUnsignedShort(decryptString(""), decryptString(""));
		pacReader.readUnsignedShort(decryptString(""), decryptString(""));
		pacReader.readUnsignedInt(decryptString(""), decryptString(""));

		int domainLength = pacReader.readUnsignedShort(decryptString(""), decryptString(""));
		pacReader.readUnsignedShort(decryptString(""), decryptString(""));
		long stringLength = pacReader.readUnsignedInt(decryptString(""), decryptString(""));
		int userLength = pacReader.readUnsignedShort(decryptString(""), decryptString(""));
		pacReader.readUnsignedShort(decryptString(""), decryptString(""));
		pacReader.readUnsignedInt(decryptString(""), decryptString(""));

		int workstationLength = pacReader.readUnsignedShort(decryptString(""), decryptString(""));
		pacReader.readUnsignedShort(decryptString(""), decryptString(""));
		pacReader.readUnsignedInt(decryptString(""), decryptString(""));

		boolean ansiStrings = true;

		// When the domain's four-byte value is 52, no sixth field or flags word is read, the
		// strings are taken as single-byte, and formatCode stays 52, which leaves bit 0x02000000
		// clear.
		boolean alignedPdu = (stringLength == 52);
		int restStubData = 0;

		if(!alignedPdu)
		{
			// The sixth field's length is kept in restStubData, and that many bytes are skipped
			// after the responses.
			restStubData = pacReader.readUnsignedShort(decryptString(""), decryptString(""));
			pacReader.readUnsignedShort(decryptString(""), decryptString(""));
			pacReader.readUnsignedInt(decryptString(""), decryptString(""));

			// bit 0 of the format code selects two-byte characters
			stringLength = pacReader.readUnsignedInt(decryptString(""), decryptString(""));
			// For example, flags 0x02000001 give two-byte strings plus an eight-char skip, and a
			// domain length of 12 then reads 12 / 2 = 6 chars.
			ansiStrings = (stringLength & 0x01) == 0;
		}
			
		long formatCode = stringLength;

		// this format flag is followed by eight extra characters
		if((formatCode & 0x02000000) != 0)
		{
			pacReader.readBytesAsString(8, decryptString(""));
		}
		// read the three strings
		if(ansiStrings)
			domain = pacReader.readBytesAsString(domainLength, decryptString(""));
		else
			domain = pacReader.readFixedString(decryptString(""), domainLength / 2);
		if(ansiStrings)
			user = pacReader.readBytesAsString(userLength, decryptString(""));
		else
			user = pacReader.readFixedString(decryptString(""), userLength / 2);
		if(ansiStrings)
			workstation = pacReader.readBytesAsString(workstationLength, decryptString(""));
		else
			workstation = pacReader.readFixedString(decryptString(""), workstationLength / 2);

		// The responses follow the strings and are read with the lengths taken from the header
		// fields.
		this.lmResponse = new byte[lmResponseLength];
		pacReader.readFully(lmResponse, decryptString(""));
		this.ntResponse = new byte[ntResponseLength];
		pacReader.readFully(ntResponse, decryptString(""));

		if(!alignedPdu)
		{
			pacReader.readFully(new byte[restStubData], decryptString(""));
		}
			

		pacReader.endGroup();
		pacReader.endGroup();
		pacReader.endGroup();

	}

	int getLength()
	{
		return length;
	}

	/**
	 * Must be called before getLength gives a useful value. The first header argument comes from
	 * an IRpcCommonHeader looked up for this message.
	 */
	final void write(NDRWriter pacWriter)
		throws IOException
	{
		pacWriter.beginGroup(decryptString(""));
		IRpcCommonHeader hci = (IRpcCommonHeader)InternalInstanciator.getObj(this);
		new RpcPduHeader(hci.getValue(8), 0, 0L).write(pacWriter);

		// call_id and the 4-byte pad of rpc_auth_3 ([MS-RPCE] 2.2.2.10)
		pacWriter.writeBytes(new byte[]
		{
			0, 0, 0, 0, 0, 0, 0, 0
		}, 0, 8, decryptString(""));

		pacWriter.beginGroup(decryptString(""));
		pacWriter.writeByteLabeled(RpcBind.AUTH_TYPE, decryptString(""), decryptString(""));
		// These are the three bytes after the auth type, written as fixed values.
		pacWriter.writeByteLabeled(2, decryptString(""), decryptString(""));
		pacWriter.writeByteLabeled(0, decryptString(""), decryptString(""));
		pacWriter.writeByteLabeled(0, decryptString(""), decryptString(""));
		pacWriter.writeLowWord(requestId, decryptString(""), decryptString(""));

		int startOfData = pacWriter.getPosition();
		body.write(pacWriter);
		// Counts only the bytes body.write adds; for example, a position of 40 before and 112
		// after gives 72.
		length = pacWriter.getPosition() - startOfData;

		pacWriter.endGroup();
		pacWriter.endGroup();
	}

	/**
	 * Works like the other decode helpers (XOR by index mod 5), but with its own five values.
	 */
	private static String decryptString(String s) {
		char[] cs = s.toCharArray();
		int l = cs.length;
		for(int i=0; i < l; ++i)
		{
			int m = i % 5;
			char c;
			switch (m)
			{
				case 0:
					c = (char)(cs[i] ^ 110);
					cs[i] = c;
					break;
				case 1:
					c = (char)(cs[i] ^ 98);
					cs[i] = c;
					break;
				case 2:
					c = (char)(cs[i] ^ 99);
					cs[i] = c;
					break;
				case 3:
					c = (char)(cs[i] ^ 12);
					cs[i] = c;
					break;
				default:
					c = (char)(cs[i] ^ 79);
					cs[i] = c;
					break;
			}
		}
		return new String(cs);
	}
}
