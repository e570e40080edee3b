/*
 * Builds the operation-0 call, which sends an object UUID and one interface UUID. From the reply
 * it keeps an OXID, its string bindings, an IPID, an interface version and a StdObjRef for the
 * getters. writeBody picks one of two request layouts from a flag read once at class load, while
 * readBody parses a single reply layout whichever one was sent.
 */
package com.lantelio.jintegra;

import java.io.IOException;

/**
 * RPC request to activate a class by its CLSID (IRemoteActivation::RemoteActivation);
 * the answer brings the OXID, its bindings and a reference to the new object.
 */
class ResolveOxidRequest
	extends Rpc
{
	private Uuid objectUuid;
	private Uuid interfaceUuid;
	private Uuid remUnknownIpid; // stored off the response
	private long oxid; // stored off the response
	private StdObjRef stdObjRef; // stored off the response
	private DualStringArray oxidBindings; // stored off the response
	/**
	 * Captured once at class load, and writeBody consults only this copy.
	 */
	private static boolean legacyMode = SystemSettings.isLegacyMode();
	
	// interface version read from the response
	int majorVersion;
	int minorVersion;

	long getOxid()
	{
		return oxid;
	}

	Uuid getRemUnknownIpid()
	{
		return remUnknownIpid;
	}

	StdObjRef getStdObjRef()
	{
		return stdObjRef;
	}

	DualStringArray getOxidBindings()
	{
		return oxidBindings;
	}

	ResolveOxidRequest(Uuid objectUuid_, Uuid interfaceUuid_)
	{
		this.objectUuid = objectUuid_;
		this.interfaceUuid = interfaceUuid_;
	}

	String getOperationName()
	{
		return decode("");
	}

	int getOpnum()
	{
		return 0;
	}
	
	// alternative request layout, used in legacy mode
	void writeAlt(NDRWriter writer) throws IOException
	{
		writer.beginGroup(decode(""));
	
		writeBindRequest(writer);
	
		writer.writeUuid(this.objectUuid, decode(""));
	
		long objectName = 0;
		long objectStorage = 0;
	
		// In this layout the two zero words sit inside a group and a second group of two zeros
		// follows. writeBody instead writes the pair flat with no extra words.
		writer.beginGroup(decode(""));
		writer.writeLowWord(objectName, decode(""), decode(""));
		writer.writeLowWord(objectStorage, decode(""), decode(""));
		writer.endGroup();
	
		writer.beginGroup(decode(""));
		writer.writeLowWord(0, decode(""), decode(""));
		writer.writeLowWord(0, decode(""), decode(""));
		writer.endGroup();
	
		Auth auth = Auth.current();
		// A null current Auth falls back to level 1.
		int authnLevel = auth == null ? 1 : auth.getAuthnLevel();
		writer.writeLowWord(authnLevel, decode(""), decode(""));
	
		// This layout sends mode -1, and unlike writeBody it sends no call id and no extra word
		// before the interface UUID.
		int mode = -1;
		int interfaces = 1;
		writer.writeLowWord(mode, decode(""), decode(""));
		writer.writeLowWord(interfaces, decode(""), decode(""));
	
		writer.writeUuid(interfaceUuid, decode(""));
	
		int count = 1;
		writer.writeShortLabeled(count, decode(""), decode(""));
	
		writer.beginGroup(decode(""));
	
		writer.writeLowWord(count, decode(""), decode(""));
	
		int i;
		for (i = 0; i < count; ++i)
		{
			writer.writeShortLabeled(7, decode(""), decode(""));
		}
	
		writer.endGroup();
		writer.endGroup();
	}

	void writeBody(NDRWriter writer) throws IOException
	{
		// legacy mode uses the alternative layout
		if (ResolveOxidRequest.legacyMode)
		{
			writeAlt(writer);

			return;
		}

		writer.beginGroup(decode(""));

		writeBindRequest(writer);

		writer.writeUuid(this.objectUuid, decode(""));

		long objectName = 0;
		long objectStorage = 0;

		writer.writeLowWord(objectName, decode(""), decode(""));
		writer.writeLowWord(objectStorage, decode(""), decode(""));

		Auth auth = Auth.current();
		// A NullAuth is not asked for a level; level 1 is sent instead.
		int authnLevel = (auth instanceof NullAuth) ? 1 : auth.getAuthnLevel();
		writer.writeLowWord(authnLevel, decode(""), decode(""));

		int mode = 0;
		int interfaces = 1; // the one IID below ([MS-DCOM] 3.1.2.5.2.3.1)
		writer.writeLowWord(mode, decode(""), decode(""));
		writer.writeLowWord(interfaces, decode(""), decode(""));

		// The call id comes from the writer at write time rather than being stored on the request.
		long callId = writer.nextCallId();
		writer.writeLowWord(callId, decode(""), decode(""));

		writer.writeLowWord(1, decode(""), decode(""));

		writer.writeUuid(interfaceUuid, decode(""));

		int protseqCount = 1;
		writer.writeShortLabeled(protseqCount, decode(""), decode(""));

		// The count goes out twice, once as a short and once as a word, followed by that many
		// entries of 7; with protseqCount of 2, two entries would be written.
		writer.writeLowWord(protseqCount, decode(""), decode(""));

		for (int i = 0; i < protseqCount; i++)
		{
			writer.writeShortLabeled(7, decode(""), decode(""));
		}

		writer.endGroup();
	}

	void readBody(ByteArrayReader reader) throws IOException, AutomationException
	{
		reader.beginGroup(decode(""));

		readResponse(reader);
		// The OXID comes straight after the response header, read as an aligned 64-bit value.
		oxid = reader.readAlignedLong(decode(""), decode(""));

		/* binding */
		long p = reader.readUnsignedInt(decode(""), decode(""));
		// A zero pointer means no bindings; oxidBindings then stays null and parsing goes on with
		// the IPID.
		if (p != 0)
		{
			reader.readUnsignedInt(decode(""), decode(""));
			oxidBindings = new DualStringArray(reader);
		}

		remUnknownIpid = reader.readUuid(decode(""), decode(""));

		reader.readUnsignedInt(decode(""), decode(""));
		reader.beginGroup(decode(""));
		majorVersion = reader.readUnsignedShort(decode(""), decode(""));
		minorVersion = reader.readUnsignedShort(decode(""), decode(""));
		reader.endGroup();

	
		// status return
		long status = reader.readUnsignedInt(decode(""), decode(""));
		// A non-zero status aborts with an AutomationException carrying it, leaving stdObjRef
		// unset while the OXID, bindings, IPID and version already hold the reply's values.
		if (status != 0L)
		{
			throw new AutomationException(status);
		}

		// Two words before the object reference and two after it are read and discarded.
		reader.readUnsignedInt(decode(""), decode(""));
		reader.readUnsignedInt(decode(""), decode(""));
	
		// read in the stdobjref
		stdObjRef = new StdObjRef(false, reader);
	
		reader.readUnsignedInt(decode(""), decode(""));
	
		reader.readUnsignedInt(decode(""), decode(""));
		reader.endGroup();
	}

	// decodes an obfuscated string constant
	private static String decode(String s)
	{
		char[] chars = s.toCharArray();
		int length = chars.length;
		// Each character is XORed with one of five keys chosen by index modulo 5, so index 6 uses
		// the case-1 key; applying it twice restores the input.
		for (int i = 0; i < length; i++)
		{
			int key;
			switch (i % 5)
			{
				case 0:
					key = 107;
					break;
				case 1:
					key = 119;
					break;
				case 2:
					key = 58;
					break;
				case 3:
					key = 118;
					break;
				default:
					key = 97;
					break;
			}
			chars[i] = (char)(chars[i] ^ key);
		}
		return new String(chars);
	}
	
}
