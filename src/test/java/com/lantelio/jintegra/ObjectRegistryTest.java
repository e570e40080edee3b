package com.lantelio.jintegra;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.lang.reflect.Field;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

// IRemUnknown on this JVM's IPID counts the references of an exported
// object; an object released to zero, or left unused past its lease, is
// unexported, the delayed release by the code's own scheduler.
class ObjectRegistryTest {
	static ObjectCalls server;
	static final Uuid IID_RUNNABLE = new Uuid("3a4b5c6d-1111-2222-3333-444455556666");

	@BeforeAll
	static void start() throws Exception {
		server = new ObjectCalls();
		InterfaceDesc.descriptors.put(IID_RUNNABLE, new InterfaceDesc(IID_RUNNABLE, Runnable.class, null, 0, new MemberDesc[0]));
	}

	static void remAddRef(Uuid ipid, int n) throws Exception {
		RemAddRefRequest add = new RemAddRefRequest(ipid, n);
		add.setVersion(5, 7);
		server.invoke(ObjectRegistry.getLocalUuid(), 4, add);
	}

	static void remRelease(Uuid ipid, int n) throws Exception {
		RemReleaseRequest release = new RemReleaseRequest(ipid, n);
		release.setVersion(5, 7);
		byte[] reply = server.call(ObjectRegistry.getLocalUuid(), 5, release);
		assertEquals(12, reply.length); // ORPCTHAT, HRESULT: RemRelease has no [out] results
		assertEquals(0, ByteArrayReader.decodeUint32(true, reply, 8));
	}

	@Test
	void remAddRefRemQueryInterfaceAndRemReleaseCountTheReferences() throws Exception {
		Runnable exported = new Runnable() {
			public void run() {
			}
		};
		StdObjRef ref = ObjectRegistry.marshal(exported, null, null);
		ObjectRefProxy proxy = ObjectRegistry.findByUuid(ref.ipid);
		assertEquals(5, proxy.refCount); // the reference's 5 public references

		remAddRef(ref.ipid, 3);
		assertEquals(8, proxy.refCount);

		RemQueryInterfaceRequest qi = new RemQueryInterfaceRequest(ref.ipid, IID_RUNNABLE);
		qi.setVersion(5, 7);
		server.invoke(ObjectRegistry.getLocalUuid(), 3, qi);
		StdObjRef runnable = qi.getStdObjRef();
		assertEquals(ObjectRegistry.getStartTime(), runnable.oxid);
		assertEquals(ref.oid, runnable.oid);
		assertNotEquals(ref.ipid, runnable.ipid);
		assertSame(proxy, ObjectRegistry.findByUuid(runnable.ipid));
		assertEquals(13, proxy.refCount);

		remRelease(ref.ipid, 12);
		assertSame(proxy, ObjectRegistry.findProxy(exported));
		remRelease(runnable.ipid, 1); // the last one: unexported
		assertNull(ObjectRegistry.findByUuid(ref.ipid));
		assertNull(ObjectRegistry.findByUuid(runnable.ipid));
		assertNull(ObjectRegistry.findByOid(new Long(ref.oid)));
		assertNull(ObjectRegistry.findProxy(exported));
	}

	@Test
	void anUnknownIpidIsRefused() throws Exception {
		Uuid unknown = new Uuid();
		AutomationException e = assertThrows(AutomationException.class, () -> remAddRef(unknown, 1));
		assertEquals(1, e.getCode());

		// RemQueryInterface: no results, RPC_E_INVALID_OBJECT
		RemQueryInterfaceRequest qi = new RemQueryInterfaceRequest(unknown, IID_RUNNABLE);
		qi.setVersion(5, 7);
		byte[] reply = server.call(ObjectRegistry.getLocalUuid(), 3, qi);
		assertEquals(16, reply.length);
		assertEquals(0, ByteArrayReader.decodeUint32(true, reply, 8));
		assertEquals(0x80010114L, ByteArrayReader.decodeUint32(true, reply, 12));

		// a call on an object IPID nobody exports: a fault
		ErrorCodeException f = assertThrows(ErrorCodeException.class, () -> server.invoke(unknown, 3, qi));
		assertEquals(0x80010114L, f.getErrorCode());
		// IRemUnknown has no opnum 6
		f = assertThrows(ErrorCodeException.class, () -> server.invoke(ObjectRegistry.getLocalUuid(), 6, qi));
		assertEquals(1745, f.getErrorCode());
	}

	static class Refused {
	}

	@Test
	void anObjectTheExportCheckerRefusesIsNotExported() throws Exception {
		ObjectRegistry.setExportChecker(new ObjectExportChecker() {
			public boolean exportAllowed(Object obj) {
				return !(obj instanceof Refused);
			}
		});
		Refused refused = new Refused();
		ErrorCodeException e = assertThrows(ErrorCodeException.class, () -> ObjectRegistry.marshal(refused, null, null));
		assertEquals(0x8001011BL, e.getErrorCode()); // RPC_E_ACCESS_DENIED
		assertNull(ObjectRegistry.findProxy(refused));
		assertThrows(SecurityException.class, () -> ObjectRegistry.setExportChecker(null)); // one checker only
	}

	static void backDate(ObjectRefProxy proxy, long millis) throws Exception {
		Field f = ObjectRefProxy.class.getDeclaredField("lastUsedTime");
		f.setAccessible(true);
		f.setLong(proxy, System.currentTimeMillis() - millis);
	}

	@Test
	void anUnusedObjectExpiresAfterItsLeaseUnlessItIsTheJvms() throws Exception {
		Object unused = new Object();
		Object pinged = new Object();
		Object jvms = new Object();
		StdObjRef unusedRef = ObjectRegistry.marshal(unused, null, null);
		StdObjRef pingedRef = ObjectRegistry.marshal(pinged, null, null);
		ObjectRefProxy jvmProxy = new ObjectRefProxy(jvms, new Jvm());
		ObjectRegistry.registerObject(jvms, jvmProxy);

		backDate(ObjectRegistry.findByUuid(unusedRef.ipid), 361000L); // past the 6-minute lease
		backDate(ObjectRegistry.findByUuid(pingedRef.ipid), 359000L);
		backDate(jvmProxy, 361000L);
		ObjectRegistry.touchEntries();

		assertNull(ObjectRegistry.findProxy(unused));
		assertNotNull(ObjectRegistry.findProxy(pinged));
		assertSame(jvmProxy, ObjectRegistry.findProxy(jvms));
	}

	@Test
	void theDelayedReleaseIsMadeByTheScheduler() throws Exception {
		ObjectProxy.countZeroDelay = 200;
		try {
			Object exported = new Object();
			StdObjRef ref = ObjectRegistry.marshal(exported, null, null);
			ObjectRefProxy proxy = ObjectRegistry.findByUuid(ref.ipid);
			assertEquals(6, proxy.refCount); // one more held for the delay

			remRelease(ref.ipid, 5);
			assertSame(proxy, ObjectRegistry.findProxy(exported)); // still exported for the delay
			for (long end = System.currentTimeMillis() + 5000; ObjectRegistry.findProxy(exported) != null
					&& System.currentTimeMillis() < end;)
				Thread.sleep(50);
			assertNull(ObjectRegistry.findProxy(exported));
			assertNull(ObjectRegistry.findByUuid(ref.ipid));
		} finally {
			ObjectProxy.countZeroDelay = 0;
		}
	}
}
