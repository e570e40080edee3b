package com.lantelio.jintegra;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashSet;
import java.util.Vector;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

// The OXID resolver answers ResolveOxid, ResolveOxid2, SimplePing and
// ComplexPing as its client-side requests read them (ServerAlive: RpcConnectionTest).
class OxidResolverTest {
	static ObjectCalls server;

	@BeforeAll
	static void start() throws Exception {
		server = new ObjectCalls();
	}

	static long status(byte[] reply) {
		return ByteArrayReader.decodeUint32(true, reply, reply.length - 4);
	}

	@Test
	void resolveOxid2GivesTheBindingsTheIRemUnknownIpidAndTheComVersion() throws Exception {
		ResolveOxid2Request request = new ResolveOxid2Request(ObjectRegistry.getStartTime());
		byte[] reply = server.call(null, 4, request);
		request.readBody(VariantTest.reader(reply));
		assertEquals(ObjectRegistry.getLocalUuid(), request.getRemUnknownIpid());
		assertEquals(LocalConnectionHandler.getStringBindings()[0], request.getBindings().getKey());
		assertEquals(OxidResolver.getLocalBindings().size(), request.getBindings().size());
		assertEquals(0, status(reply));

		// ResolveOxid: the same without the COMVERSION; the JVM moniker's OXID is known too
		byte[] reply0 = server.call(null, 0, new ResolveOxid2Request(OxidResolver.localOxid));
		assertEquals(reply.length - 4, reply0.length);
		assertEquals(0, status(reply0));
	}

	@Test
	void complexPingMakesASetThatSimplePingKeepsAlive() throws Exception {
		Object exported = new Object();
		StdObjRef ref = ObjectRegistry.marshal(exported, null, null);
		ObjectRefProxy proxy = ObjectRegistry.findByUuid(ref.ipid);
		Vector add = new Vector();
		add.addElement(new Long(ref.oid));

		RefChangeSet ping = new RefChangeSet(add, new Vector(), 0L, 1);
		server.invoke(null, 2, ping);
		long setId = ping.getSetId();
		assertNotEquals(0L, setId);

		long before = proxy.getLastUsedTime();
		Thread.sleep(5);
		assertEquals(0, status(server.call(null, 1, new SimplePingRequest(setId))));
		assertTrue(proxy.getLastUsedTime() > before);
		assertEquals(1, status(server.call(null, 1, new SimplePingRequest(setId + 1)))); // an unknown set

		// sets made within the same millisecond get keys of their own
		HashSet keys = new HashSet();
		for (int i = 0; i < 5; i++) {
			RefChangeSet set = new RefChangeSet(new Vector(), new Vector(), 0L, 1);
			server.invoke(null, 2, set);
			keys.add(new Long(set.getSetId()));
		}
		assertEquals(5, keys.size());
	}
}
