/*
 * Parses and writes DCOM object references and, once attached, serves as the client handle for
 * calls on the referenced interface. Reading fills the fields through readObjRef and readStd, and
 * writing builds each OBJREF in its own NDRWriter first so its byte length can be written ahead of
 * it. An error OBJREF carries an AutomationException instead of a STDOBJREF. Client operations
 * lazily attach the reference to the SessionManager's exporter for its OXID, which then counts the
 * public references held here.
 */
package com.lantelio.jintegra;

import java.io.ByteArrayInputStream;
import java.io.IOException;

/**
 * A reference to one interface of a COM object: the OBJREF of [MS-DCOM]
 * 2.2.18 with its STDOBJREF (OXID, OID, IPID, public references) and the
 * bindings of its object exporter.
 */
class StdObjRef
{
	static final long SIGNATURE = 0x574f454dL;	// "MEOW"
	static final int OBJREF_STANDARD = 1;
	static final int OBJREF_HANDLER = 2;
	static final int OBJREF_CUSTOM = 4;
	static final int OBJREF_EXTENDED = 8;
	static final int PUBLIC_REFS = 5;			// references handed out with a reference made here

	Uuid iid;
	int objRefFlags = OBJREF_STANDARD;
	long flags;									// STDOBJREF flags, SORF_*
	int cPublicRefs;
	long oxid;
	long oid;
	Uuid ipid;
	DualStringArray bindings;
	AutomationException exception;				// carried by an error OBJREF_CUSTOM

	/** A reference to a local IPID, made by this JVM's object exporter. */
	StdObjRef(long oid, long oxid, DualStringArray bindings, Uuid ipid)
	{
		this.oid = oid;
		this.oxid = oxid;
		this.bindings = bindings;
		this.ipid = ipid;
		// A reference made here starts with flags 0, no IID, and PUBLIC_REFS references.
		this.cPublicRefs = PUBLIC_REFS;
	}

	/** A bare STDOBJREF, as in a REMQIRESULT. */
	StdObjRef(ByteArrayReader in) throws IOException
	{
		// Only the STDOBJREF fields are set and bindings stay null, so writeObjRef, which calls
		// bindings.write, cannot be used on such a reference.
		readStd(in);
	}

	/**
	 * An MInterfacePointer ([MS-DCOM] 2.2.14): ulCntData, the conformance and
	 * the OBJREF; pointer tells whether its unique-pointer referent comes first.
	 */
	StdObjRef(boolean pointer, ByteArrayReader in) throws IOException
	{
		this(pointer, false, in);
	}

	/**
	 * As above. The error extension of ORPCTHAT passes custom for its
	 * OBJREF_CUSTOM; every form is read by the OBJREF's own flags.
	 */
	StdObjRef(boolean pointer, boolean custom, ByteArrayReader in) throws IOException
	{
		in.beginGroup("");
		if (pointer)
			in.readUnsignedInt("", "");
		long size = in.readUnsignedInt("", "");
		// If the first word is the signature there was no length prefix, and the OBJREF is parsed
		// in place from the outer stream with no size bound.
		if (size == SIGNATURE)
		{
			// a bare OBJREF, as an objref moniker holds it
			readObjRef(in);
			in.endGroup();
			return;
		}
		in.readUnsignedInt("", "");		// conformance of abData
		// This check runs before allocation, so an oversized count fails with IOException instead
		// of allocating. It also keeps the int cast below exact.
		if (size > in.available())
			throw new IOException("OBJREF size " + size);
		byte[] data = new byte[(int)size];
		in.readFully(data, null);
		in.endGroup();

		// the OBJREF is a byte array: aligned from its own start, little-endian
		ByteArrayReader objRef = new ByteArrayReader(true, new ByteArrayInputStream(data), null);
		objRef.setAlignmentEnabled(true);
		if (objRef.readUnsignedInt("", "") != SIGNATURE)
			throw new IOException("no OBJREF signature");
		readObjRef(objRef);
	}

	// the OBJREF ([MS-DCOM] 2.2.18) after its signature
	private void readObjRef(ByteArrayReader in) throws IOException
	{
		objRefFlags = in.readInt("", "");
		iid = in.readUuid("", "");
		// Every custom OBJREF is read in the layout writeErrorCustomObjRef produces: CLSID and two
		// counts are skipped, the body is read as an error, and ipid and bindings stay null.
		if (objRefFlags == OBJREF_CUSTOM)
		{
			in.readUuid("", "");				// clsid
			in.readUnsignedInt("", "");			// cbExtension
			in.readUnsignedInt("", "");			// size
			exception = readError(in);
			return;
		}
		readStd(in);
		if (objRefFlags == OBJREF_HANDLER)
			in.readUuid("", "");				// clsid
		bindings = new DualStringArray(in);
	}

	// STDOBJREF ([MS-DCOM] 2.2.18.2)
	private void readStd(ByteArrayReader in) throws IOException
	{
		flags = in.readUnsignedInt("", "");
		cPublicRefs = in.readInt("", "");
		oxid = in.readAlignedLong("", "");
		oid = in.readAlignedLong("", "");
		ipid = in.readUuid("", "");
	}

	/** The bare STDOBJREF, as in a REMQIRESULT. */
	void writeTo(NDRWriter out) throws IOException
	{
		out.writePlaceholder(8);
		writeStd(out, flags, cPublicRefs, oxid, oid, ipid);
	}

	private static void writeStd(NDRWriter out, long flags, long cPublicRefs, long oxid, long oid, Uuid ipid)
		throws IOException
	{
		out.writeLowWord(flags, "", "");
		out.writeLowWord(cPublicRefs, "", "");
		out.writeLongHeaded(oxid, "", "");
		out.writeLongHeaded(oid, "", "");
		out.writeUuid(ipid, "");
	}

	/** The MInterfacePointer of this reference for interface iid. */
	void writeTo(NDRWriter out, Uuid iid, boolean pointer) throws IOException
	{
		// Built separately so its length is known for ulCntData and the conformance; the iid
		// argument, not the field, goes into the OBJREF.
		NDRWriter objRef = new NDRWriter(true, null);
		writeObjRef(objRef, iid, flags, cPublicRefs, oxid, oid, ipid, bindings);
		writeInterfacePointer(out, objRef.toByteArray(), pointer);
	}

	void write(NDRWriter out, Uuid iid, boolean pointer) throws IOException
	{
		writeTo(out, iid, pointer);
	}

	private static void writeInterfacePointer(NDRWriter out, byte[] data, boolean pointer)
		throws IOException
	{
		if (pointer)
			out.writeLowWord(out.nextCallId(), "", "");
		// Count and conformance are written with the same length, in the order the reading
		// constructor expects after the optional referent id.
		out.writeLowWord(data.length, "", "");		// ulCntData
		out.writeLowWord(data.length, "", "");		// conformance of abData
		out.writeBytes(data, 0, data.length, null);
	}

	/** An OBJREF_STANDARD ([MS-DCOM] 2.2.18.4). */
	static void writeObjRef(NDRWriter out, Uuid iid, long flags, long cPublicRefs, long oxid, long oid,
		Uuid ipid, DualStringArray bindings) throws IOException
	{
		out.writeLowWord(SIGNATURE, "", "");
		out.writeLowWord(OBJREF_STANDARD, "", "");
		out.writeUuid(iid, "");
		writeStd(out, flags, cPublicRefs, oxid, oid, ipid);
		bindings.write(out);
	}

	/**
	 * The error information of a failed call, an OBJREF_CUSTOM ([MS-DCOM]
	 * 2.2.18.6) of the error object in an MInterfacePointer. Its object data
	 * is the HRESULT, the source and the description.
	 */
	static void writeErrorCustomObjRef(NDRWriter out, AutomationException ex) throws IOException
	{
		// The body is built first so its length can be written as size ahead of it.
		NDRWriter body = new NDRWriter(true, null);
		body.setAlignmentEnabled(true);
		body.writeLowWord(ex.getCode(), "", "");
		writeText(body, ex.getSource());
		writeText(body, ex.getDescription());
		byte[] data = body.toByteArray();

		NDRWriter objRef = new NDRWriter(true, null);
		objRef.setAlignmentEnabled(true);
		objRef.writeLowWord(SIGNATURE, "", "");
		objRef.writeLowWord(OBJREF_CUSTOM, "", "");
		objRef.writeUuid(InterfaceIds.IID_IUNKNOWN, "");
		objRef.writeUuid(InterfaceIds.ERROR_HANDLER_CLSID, "");
		objRef.writeLowWord(0L, "", "");				// cbExtension
		objRef.writeLowWord(data.length, "", "");		// size
		objRef.writeBytes(data, 0, data.length, null);
		writeInterfacePointer(out, objRef.toByteArray(), false);
	}

	// a counted UTF-16 string: maximum, offset, actual count, characters
	private static void writeText(NDRWriter out, String s) throws IOException
	{
		// A null string is sent as empty, and readError turns empty back into null, so a null
		// survives the round trip. "abc" goes out as 3, 0, 3 and then three characters.
		if (s == null)
			s = "";
		out.writeLowWord(s.length(), "", "");
		out.writeLowWord(0L, "", "");
		out.writeLowWord(s.length(), "", "");
		out.writeChars(s, "");
	}

	private static AutomationException readError(ByteArrayReader in) throws IOException
	{
		long code = in.readUnsignedInt("", "");
		String source = readText(in);
		String description = readText(in);
		return new AutomationException(code, source.length() == 0 ? null : source,
			description.length() == 0 ? null : description);
	}

	private static String readText(ByteArrayReader in) throws IOException
	{
		in.readUnsignedInt("", "");
		in.readUnsignedInt("", "");
		long n = in.readUnsignedInt("", "");
		// Each character takes two bytes, so a count above half the remaining input is rejected
		// before reading.
		if (n > in.available() / 2)
			throw new IOException("string length " + n);
		return in.readFixedString("", (int)n);
	}

	/** The error carried by an error OBJREF, else null. */
	AutomationException getException()
	{
		return exception;
	}

	int getCPublicRefs()
	{
		return cPublicRefs;
	}

	/** The IPID. */
	Uuid getUuid()
	{
		return ipid;
	}

	/** The local Java object behind the reference if this JVM exports it, else null. */
	Object getObject()
	{
		// A reference counts as local only when its OXID equals this JVM's ObjectRegistry start
		// time and it has an IPID; the IPID is then looked up among the exported proxies.
		if (oxid != ObjectRegistry.getStartTime() || ipid == null)
			return null;
		ObjectRefProxy proxy = ObjectRegistry.findByUuid(ipid);
		return proxy == null ? null : proxy.target;
	}

	/** The reference to hand out for interface iid of the same object. */
	StdObjRef forInterface(Uuid iid, AuthInfo authInfo) throws IOException
	{
		Object local = getObject();
		// Marshals anew only for a local object and a different non-null IID. For a remote
		// reference, or for the same IID, this reference itself is returned.
		if (local != null && iid != null && !iid.equals(this.iid))
			return ObjectRegistry.marshal(local, iid, authInfo);
		return this;
	}

	public String toString()
	{
		return "OBJREF oxid=" + oxid + " oid=" + oid + " ipid=" + ipid;
	}

	// client side: calls, interfaces and references through the exporter of the OXID

	private ObjectExporter exporter;
	private Object context;						// the session this reference belongs to

	/** Joins the reference to its exporter, which now counts its public references. */
	void attach(Object context, ObjectExporter exporter, Uuid iid)
	{
		this.context = context;
		this.exporter = exporter;
		this.iid = iid;
		exporter.addRef(ipid, oid, cPublicRefs);
	}

	// a reference read off the wire is attached on first use
	private synchronized ObjectExporter getExporter()
	{
		// Synchronized so that concurrent first calls attach, and add the public references, only
		// once.
		if (exporter == null)
		{
			SessionManager sessions = SessionManager.get();
			attach(sessions.getContext(), sessions.getExporter(oxid, bindings), iid);
		}
		return exporter;
	}

	void invoke(Rpc request, Uuid iid, AuthInfo authInfo) throws IOException
	{
		getExporter().sendRequest(ipid, request, iid, authInfo);
	}

	/** A reference to another interface of the same object, or null. */
	StdObjRef queryInterface(Uuid iid, AuthInfo authInfo) throws IOException
	{
		return getExporter().queryInterface(ipid, iid, authInfo);
	}

	void addRef(int count, AuthInfo authInfo) throws IOException
	{
		// The local count grows only after the remote AddRef returns without throwing.
		getExporter().sendAddRef(ipid, oid, count, authInfo);
		cPublicRefs += count;
	}

	/** Gives back every reference this one holds, in the background where batching is on. */
	void release(AuthInfo authInfo)
	{
		int count = cPublicRefs;
		// Zeroed before the call, so a repeated release sends nothing even if the first one
		// failed. With a count of 0 the exporter is never looked up or attached.
		cPublicRefs = 0;
		try
		{
			if (count != 0)
				getExporter().releaseRemote(ipid, oid, count, false, authInfo);
		}
		catch (IOException e)
		{
			// Failures are logged and not rethrown; the references count as given back either way.
			Log.logInfo(e.toString());
		}
	}
}
