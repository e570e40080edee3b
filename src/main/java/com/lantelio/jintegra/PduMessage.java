package com.lantelio.jintegra;

import java.io.IOException;

final class PduMessage implements Pdu
{
	Auth body;
	byte[] payload;
	byte[] auxData;
	int length; // length of the body as written
	long requestId;
	String firstString;
	String secondString;
	String thirdString;

	PduMessage(Auth body, long requestId)
	{
		this.body = body;
		this.requestId = requestId;
	}

	PduMessage(ByteArrayReader pacReader, RpcPduHeader header)
		throws IOException
	{
		int ctr = 1;

		pacReader.startStruct(decryptString(""));
		pacReader.readBytes(new byte[4], decryptString(""));
		pacReader.startStruct(decryptString(""));
		pacReader.readUnsignedByte(decryptString(""), decryptString(""));
		pacReader.readUnsignedByte(decryptString(""), decryptString(""));
		pacReader.readUnsignedByte(decryptString(""), decryptString(""));
		pacReader.readUnsignedByte(decryptString(""), decryptString(""));
		pacReader.readUnsignedInt(decryptString(""), decryptString(""));
		pacReader.startStruct(decryptString(""));

		pacReader.readBytes(new byte[8], decryptString(""));

		// message type
		long messageType = pacReader.readUnsignedInt(decryptString(""), decryptString(""));
		if(messageType != 3)
		{
			String typeText = Long.toString(messageType);
			String message = ErrorMessages.translate(ErrorMessages.UNEXPECTED_MESSAGE_TYPE_IN_SPDU, typeText);
			Log.logInfo(message);
			return;
		}

		int payloadLength = pacReader.readUnsignedShort(decryptString(""), decryptString(""));
		pacReader.readUnsignedShort(decryptString(""), decryptString(""));
		pacReader.readUnsignedInt(decryptString(""), decryptString(""));

		int auxDataLength = pacReader.readUnsignedShort(decryptString(""), decryptString(""));
		pacReader.readUnsignedShort(decryptString(""), decryptString(""));
		pacReader.readUnsignedInt(decryptString(""), decryptString(""));

		int firstStringLength = pacReader.readUnsignedShort(decryptString(""), decryptString(""));
		pacReader.readUnsignedShort(decryptString(""), decryptString(""));
		long stringLength = pacReader.readUnsignedInt(decryptString(""), decryptString(""));
		int secondStringLength = pacReader.readUnsignedShort(decryptString(""), decryptString(""));
		pacReader.readUnsignedShort(decryptString(""), decryptString(""));
		pacReader.readUnsignedInt(decryptString(""), decryptString(""));

		int thirdStringLength = pacReader.readUnsignedShort(decryptString(""), decryptString(""));
		pacReader.readUnsignedShort(decryptString(""), decryptString(""));
		pacReader.readUnsignedInt(decryptString(""), decryptString(""));

		boolean ansiStrings = true;

		boolean alignedPdu = (stringLength == 52);
		int restStubData = 0;

		if(!alignedPdu)
		{
			restStubData = pacReader.readUnsignedShort(decryptString(""), decryptString(""));
			pacReader.readUnsignedShort(decryptString(""), decryptString(""));
			pacReader.readUnsignedInt(decryptString(""), decryptString(""));

			// bit 0 of the format code selects two-byte characters
			stringLength = pacReader.readUnsignedInt(decryptString(""), decryptString(""));
			ansiStrings = (stringLength & 0x01) == 0;
		}
			
		long formatCode = stringLength;

		// this format flag is followed by eight extra characters
		if((formatCode & 0x02000000) != 0)
		{
			pacReader.readAsciiString(8, decryptString(""));
		}
		// read the three strings
		if(ansiStrings)
			firstString = pacReader.readAsciiString(firstStringLength, decryptString(""));
		else
			firstString = pacReader.readUnicodeString(decryptString(""), firstStringLength / 2);
		if(ansiStrings)
			secondString = pacReader.readAsciiString(secondStringLength, decryptString(""));
		else
			secondString = pacReader.readUnicodeString(decryptString(""), secondStringLength / 2);
		if(ansiStrings)
			thirdString = pacReader.readAsciiString(thirdStringLength, decryptString(""));
		else
			thirdString = pacReader.readUnicodeString(decryptString(""), thirdStringLength / 2);

		this.payload = new byte[payloadLength];
		pacReader.readBytes(payload, decryptString(""));
		this.auxData = new byte[auxDataLength];
		pacReader.readBytes(auxData, decryptString(""));

		if(!alignedPdu)
		{
			pacReader.readBytes(new byte[restStubData], decryptString(""));
		}
			

		pacReader.endStruct();
		pacReader.endStruct();
		pacReader.endStruct();

	}

	int getLength()
	{
		return length;
	}

	final void write(NDRWriter pacWriter)
		throws IOException
	{
		pacWriter.startStruct(decryptString(""));
		IRpcCommonHeader hci = (IRpcCommonHeader)InternalInstanciator.getObj(this);
		int offset = hci.getValue(8);

		new RpcPduHeader(offset, 0, 0L).write(pacWriter);

		pacWriter.writeBytes(new byte[]
		{
		}, 0, 8, decryptString(""));

		pacWriter.startStruct(decryptString(""));
		pacWriter.writeByteLabeled(10, decryptString(""), decryptString(""));
		pacWriter.writeByteLabeled(2, decryptString(""), decryptString(""));
		pacWriter.writeByteLabeled(0, decryptString(""), decryptString(""));
		pacWriter.writeByteLabeled(0, decryptString(""), decryptString(""));
		pacWriter.writeLowWord(requestId, decryptString(""), decryptString(""));

		int startOfData = pacWriter.getPosition();
		body.write(pacWriter);
		length = pacWriter.getPosition() - startOfData;

		pacWriter.endStruct();
		pacWriter.endStruct();
	}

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
