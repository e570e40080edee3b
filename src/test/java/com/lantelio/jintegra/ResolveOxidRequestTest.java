package com.lantelio.jintegra;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** Activation by CLSID (IRemoteActivation::RemoteActivation, [MS-DCOM] 3.1.2.5.2.3.1). */
class ResolveOxidRequestTest
{
	static final Uuid CLSID = new Uuid("0a1b2c3d-4e5f-4a6b-8c7d-9e0f1a2b3c4d");
	static final Uuid REM_UNKNOWN = new Uuid("99887766-5544-3322-1100-ffeeddccbbaa");

	// the reply a server writes: ORPCTHAT, OXID, bindings, IRemUnknown IPID, authn hint, version, hr, one interface
	static byte[] response(long hr)
	{
		try
		{
			NDRWriter out = VariantTest.writer();
			out.writeLowWord(0L, null, null);				// ORPCTHAT flags
			out.writeLowWord(0L, null, null);				// no extensions
			out.writeLongHeaded(0x1122334455L, null, null);	// OXID
			out.writeLowWord(out.nextCallId(), null, null);
			DualStringArray bindings = StdObjRefTest.bindings();
			out.writeLowWord(bindings.size() - 2, null, null);
			bindings.write(out);
			out.writeUuid(REM_UNKNOWN, null);
			out.writeLowWord(1L, null, null);				// authn hint
			out.writeShortLabeled(5, null, null);
			out.writeShortLabeled(7, null, null);
			out.writeLowWord(hr, null, null);
			out.writeLowWord(1L, null, null);				// ppInterfaceData: conformance, referent
			out.writeLowWord(out.nextCallId(), null, null);
			new StdObjRef(42L, 0x1122334455L, bindings, StdObjRefTest.IPID).writeTo(out, StdObjRefTest.IID, false);
			out.writeLowWord(1L, null, null);				// pResults
			out.writeLowWord(0L, null, null);
			return out.toByteArray();
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
	}

	@Test
	void activationRequestIsWrittenAndItsResponseRead() throws Exception
	{
		ResolveOxidRequest request = new ResolveOxidRequest(CLSID, StdObjRefTest.IID);
		request.setVersion(5, 7);
		NDRWriter out = VariantTest.writer();
		request.writeBody(out);
		ByteArrayReader in = VariantTest.reader(out.toByteArray());
		assertEquals(5, in.readUnsignedShort(null, null));	// ORPCTHIS
		assertEquals(7, in.readUnsignedShort(null, null));
		in.readUnsignedInt(null, null);
		in.readUnsignedInt(null, null);
		in.readUuid(null, null);
		assertEquals(0, in.readUnsignedInt(null, null));
		assertEquals(CLSID, in.readUuid(null, null));
		assertEquals(0, in.readUnsignedInt(null, null));	// pwszObjectName
		assertEquals(0, in.readUnsignedInt(null, null));	// pObjectStorage
		assertEquals(1, in.readUnsignedInt(null, null));	// ClientImpLevel, as NullAuth gives it
		assertEquals(0, in.readUnsignedInt(null, null));	// Mode
		assertEquals(1, in.readUnsignedInt(null, null));	// Interfaces
		assertNotEquals(0, in.readUnsignedInt(null, null));	// pIIDs
		assertEquals(1, in.readUnsignedInt(null, null));
		assertEquals(StdObjRefTest.IID, in.readUuid(null, null));
		assertEquals(1, in.readUnsignedShort(null, null));	// cRequestedProtseqs
		assertEquals(1, in.readUnsignedInt(null, null));
		assertEquals(7, in.readUnsignedShort(null, null));	// ncacn_ip_tcp
		assertEquals(0, in.available());

		request.readBody(VariantTest.reader(response(0)));
		assertEquals(0x1122334455L, request.getOxid());
		assertEquals(REM_UNKNOWN, request.getRemUnknownIpid());
		assertEquals(StdObjRefTest.bindings(), request.getOxidBindings());
		assertEquals(5, request.majorVersion);
		assertEquals(7, request.minorVersion);
		StdObjRef ref = request.getStdObjRef();
		assertEquals(42L, ref.oid);
		assertEquals(StdObjRefTest.IPID, ref.getUuid());
		assertEquals(StdObjRefTest.IID, ref.iid);
	}

	@Test
	void failedActivationRaisesItsHresult() throws Exception
	{
		ResolveOxidRequest request = new ResolveOxidRequest(CLSID, StdObjRefTest.IID);
		AutomationException e = assertThrows(AutomationException.class, () -> request.readBody(VariantTest.reader(response(0x80040154L))));
		assertEquals(0x80040154L, e.getCode());
	}
}
