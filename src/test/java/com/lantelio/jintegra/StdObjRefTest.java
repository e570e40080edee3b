/*
 * Writes OBJREFs and STDOBJREFs with NDRWriter and reads them back through StdObjRef's
 * constructors, using VariantTest's aligned writer and reader. One test checks the MEOW form
 * written by writeObjRef. Another checks the interface pointer and the bare STDOBJREF. The third
 * checks the byte layout, and that the OBJREF's 8-byte fields are aligned from the OBJREF's own
 * start rather than the stream's.
 */
package com.lantelio.jintegra;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class StdObjRefTest
{
	static final Uuid IID = new Uuid("1c2d3e4f-5a6b-4c7d-8e9f-a0b1c2d3e4f5");
	static final Uuid IPID = new Uuid("00112233-4455-6677-8899-aabbccddeeff");

	/**
	 * Builds one string binding and two security bindings, the same on each call, so a fresh copy
	 * can be compared with what was read.
	 */
	static DualStringArray bindings()
	{
		// as GetJvmMoniker builds them
		DualStringArray bindings = new DualStringArray();
		bindings.addStringBinding(7, "127.0.0.1[4711]");
		bindings.addSecurityBinding(10, 65535, "");
		bindings.addSecurityBinding(0, 0, "");
		return bindings;
	}

	@Test
	void monikerObjRefReadsBackWithItsReference() throws Exception
	{
		NDRWriter out = new NDRWriter(true, null);
		// Arguments run IID, flags, public refs, OXID, OID, IPID and bindings, as the assertions
		// show by which value comes back in which field.
		StdObjRef.writeObjRef(out, IID, 4096L, 0L, 7021788454466775370L, 987654321L, IPID, bindings());
		byte[] objRef = out.toByteArray();

		StdObjRef read = new StdObjRef(false, VariantTest.reader(objRef));
		assertEquals(7021788454466775370L, read.oxid);
		assertEquals(987654321L, read.oid);
		assertEquals(IPID, read.getUuid());
		assertEquals(IID, read.iid);
		assertEquals(4096L, read.flags);
		assertEquals(0, read.getCPublicRefs());
		// DualStringArray compares by content; the size check also catches bindings lost at the
		// end.
		assertEquals(bindings(), read.bindings);
		assertEquals(bindings().size(), read.bindings.size());
	}

	@Test
	void interfacePointerAndBareStdObjRefReadBack() throws Exception
	{
		// The constructor takes the OID first and the OXID second: 11 comes back as oid and 22 as
		// oxid.
		StdObjRef ref = new StdObjRef(11L, 22L, bindings(), IPID);
		NDRWriter out = VariantTest.writer();
		out.writeLowWord(out.nextCallId(), null, null);		// the referent, as the callers write it
		ref.writeTo(out, IID, false);
		ByteArrayReader in = VariantTest.reader(out.toByteArray());

		// Skips the referent written above, so the OBJREF is read from where writeTo began.
		in.readInt(null, null);
		StdObjRef read = new StdObjRef(false, in);
		assertEquals(22L, read.oxid);
		assertEquals(11L, read.oid);
		assertEquals(IPID, read.getUuid());
		assertEquals(IID, read.iid);
		assertEquals(ref.getCPublicRefs(), read.getCPublicRefs());
		assertEquals(bindings(), read.bindings);

		// Nothing is left over, so the read consumed exactly the bytes the write produced.
		assertEquals(0, in.available());

		// REMQIRESULT, as ObjectRegistry writes it and RemQueryInterfaceRequest reads it
		out = VariantTest.writer();
		out.writeLowWord(0L, null, null);					// hResult
		out.writeLowWord(out.nextCallId(), null, null);
		ref.writeTo(out);
		in = VariantTest.reader(out.toByteArray());
		assertEquals(0, in.readUnsignedInt(null, null));
		// After the 4-byte hResult the reader is at offset 4; aligning to 8 passes over the second
		// word, so the STDOBJREF is read from offset 8, where it was written.
		in.align(8);
		StdObjRef bare = new StdObjRef(in);
		assertEquals(22L, bare.oxid);
		assertEquals(11L, bare.oid);
		assertEquals(IPID, bare.getUuid());
		assertEquals(0, in.available());
	}

	@Test
	void objRefIsAByteArrayAlignedFromItsOwnStart() throws Exception
	{
		NDRWriter out = VariantTest.writer();
		new StdObjRef(11L, 22L, bindings(), IPID).writeTo(out, IID, false);
		byte[] b = out.toByteArray();
		// The first dword is ulCntData, the byte count of the OBJREF that follows the two 4-byte
		// counts.
		long size = VariantTest.dword(b, 0);
		assertEquals(size, VariantTest.dword(b, 4));		// ulCntData and the conformance
		assertEquals(b.length - 8, size);
		assertEquals(0x574f454dL, VariantTest.dword(b, 8));	// MEOW
		assertEquals(1, VariantTest.dword(b, 12));			// OBJREF_STANDARD
		// 32 = 4 signature + 4 flags + 16 IID + 4 STDOBJREF flags + 4 public refs; the OXID is 8
		// bytes, and only its low dword, 22, is checked.
		assertEquals(22L, VariantTest.dword(b, 8 + 32));	// OXID at offset 32 of the OBJREF

		// after a 4-byte value the OBJREF's 8-byte fields are not padded
		NDRWriter shifted = VariantTest.writer();
		shifted.writeLowWord(1L, null, null);
		new StdObjRef(11L, 22L, bindings(), IPID).writeTo(shifted, IID, false);
		// Only the 4 bytes of the leading value are added, so no padding went in before the
		// OBJREF.
		assertEquals(b.length + 4, shifted.toByteArray().length);
		ByteArrayReader in = VariantTest.reader(shifted.toByteArray());
		in.readInt(null, null);
		assertEquals(11L, new StdObjRef(false, in).oid);
	}
}
