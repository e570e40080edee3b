/*
 * Exercises client object references against this JVM's own server side. Loopback.export registers
 * an object and returns a StdObjRef to it, and the tests call through that reference while reading
 * the server's counts from ObjectRegistry. SessionManager is a shared singleton that holds
 * exporters by OXID, ping sets and the batched releases, so the tests read its private tables by
 * reflection through field(). ObjectExporter is also tested on its own with IPIDs and OIDs made up
 * for the test.
 */
package com.lantelio.jintegra;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Hashtable;
import java.util.Vector;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

/**
 * Client references and the rules they rest on: a reference read off the wire to an object this JVM's
 * server side exports, its OXID resolved, another interface queried, references added,
 * released (also batched) and pinged, over loopback behind the client's bind: the bind
 * itself stops at the hidden NDR transfer syntax and at the hidden IIDs of IRemUnknown and
 * IObjectExporter, so the test hands the client connections bound already.
 */
class ClientReferenceTest
{
	@AfterAll
	static void closeConnections() throws Exception
	{
		// Loopback's connections are shared by every test in the class and are let go once, after
		// the last test.
		Loopback.unpool();
	}

	/**
	 * Only the second group of digits differs, which gives each test a distinct interface id;
	 * Thing is exported under IID_A.
	 */
	static final Uuid IID_A = new Uuid("6a0c1e22-0001-4b55-9a77-0123456789ab");
	static final Uuid IID_B = new Uuid("6a0c1e22-0002-4b55-9a77-0123456789ab");

	public interface Named
	{
		String name();
	}

	public static class Thing implements Named
	{
		public String name() { return "thing"; }
	}

	static
	{
		// Registered in a static block before any test runs, so the server can answer a query for
		// IID_B with Named, which Thing implements.
		InterfaceDesc.descriptors.put(IID_B, new InterfaceDesc(IID_B, Named.class, null, 3, null));
	}

	static long serverRefs(Uuid ipid)
	{
		// Gives the server's reference count for one interface pointer, looked up by its IPID.
		return ObjectRegistry.findByUuid(ipid).refCount;
	}

	@Test
	void referenceIsResolvedQueriedCountedReleasedAndPinged() throws Exception
	{
		StdObjRef ref = Loopback.export(new Thing(), IID_A);
		StdObjRef named = ref.queryInterface(IID_B, null);
		assertNotNull(named);
		// The new reference points to the same object, with the same OID, through a new interface
		// pointer that has its own IPID.
		assertEquals(ref.oid, named.oid);
		assertEquals(IID_B, named.iid);
		assertNotEquals(ref.getUuid(), named.getUuid());
		long held = serverRefs(named.getUuid());

		// Adding 2 references on the client raises the server's count by exactly 2.
		named.addRef(2, null);
		assertEquals(held + 2, serverRefs(named.getUuid()));

		ObjectExporter exporter = SessionManager.get().getExporter(ref.oxid, ref.bindings);
		// Returns the 2 references straight through the exporter for this OXID rather than through
		// the background batch, so the count drops at once.
		exporter.releaseRemote(named.getUuid(), named.oid, 2, true, null);
		assertEquals(held, serverRefs(named.getUuid()));

		// the first ping puts the OIDs held into a set on the resolver, the next pings the set
		SessionManager.get().ping(exporter);
		// setIds maps an OXID to its ping set id. The second ping keeps the same id, which shows
		// it pings the existing set instead of making a new one.
		Long setId = (Long)field(SessionManager.get(), "setIds").get(new Long(ref.oxid));
		assertNotNull(setId);
		assertNotEquals(0L, setId.longValue());
		SessionManager.get().ping(exporter);
		assertEquals(setId, field(SessionManager.get(), "setIds").get(new Long(ref.oxid)));
	}

	/**
	 * Reads a private Hashtable field declared by o's own class; fields inherited from a
	 * superclass are not found.
	 */
	static Hashtable field(Object o, String name) throws Exception
	{
		java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return (Hashtable)f.get(o);
	}

	// a release given back in the background: a ReleaseTask batches it, and the session's
	// repeated task sends the batch as one RemRelease
	@Test
	void batchedReleasesGoOutAsOneRemRelease() throws Exception
	{
		StdObjRef ref = Loopback.export(new Thing(), IID_A);
		StdObjRef named = ref.queryInterface(IID_B, null);
		named.addRef(3, null);
		// This is the reference's count after addRef, and release hands all of them back at once.
		int count = named.getCPublicRefs();
		long held = serverRefs(ref.getUuid());
		ObjectExporter exporter = SessionManager.get().getExporter(ref.oxid, ref.bindings);
		named.release(null);
		// The release is queued in the background, so the loop polls every 20 ms, for up to 5
		// seconds, until it appears in the exporter's batch.
		for (long end = System.currentTimeMillis() + 5000; field(exporter, "batchedRefs").get(named.getUuid()) == null
				&& System.currentTimeMillis() < end; )
			Thread.sleep(20);
		assertEquals(count, ((RefCount)field(exporter, "batchedRefs").get(named.getUuid())).count);
		// The release is batched but not yet sent, so the server count is unchanged. execute runs
		// the session's task once, which sends the batch and lowers the count by count.
		assertEquals(held, serverRefs(ref.getUuid()));
		SessionManager.get().execute();
		assertEquals(held - count, serverRefs(ref.getUuid()));
	}

	// the server answers an interface the object lacks with a zeroed STDOBJREF, whose
	// IPID is the hidden NULL_UUID: it cannot write it and faults the call
	@Test
	void queryForAnInterfaceTheObjectLacksFails() throws Exception
	{
		StdObjRef ref = Loopback.export(new Thing(), IID_A);
		// This third IID is registered nowhere, so the query must fail.
		assertThrows(AutomationException.class,
			() -> ref.queryInterface(new Uuid("6a0c1e22-0003-4b55-9a77-0123456789ab"), null));
	}

	@Test
	void referencesAreCountedByIpidAndByOid() throws Exception
	{
		Uuid ipid1 = new Uuid("6a0c1e22-0011-4b55-9a77-0123456789ab");
		Uuid ipid2 = new Uuid("6a0c1e22-0012-4b55-9a77-0123456789ab");
		// Built directly, so its counts come only from the addRef calls below.
		ObjectExporter exporter = new ObjectExporter(98L, SessionManager.get());
		// Counts are kept per IPID and OID pair. ipid1 and ipid2 share OID 5, and ipid1 also holds
		// OID 6, so two distinct OIDs are reported.
		exporter.addRef(ipid1, 5L, 3);
		exporter.addRef(ipid2, 5L, 2);
		exporter.addRef(ipid1, 6L, 1);
		Vector oids = new Vector();
		exporter.addMissingOids(oids);
		assertEquals(2, oids.size());
		exporter.releaseRef(ipid1, 6L, 1);
		// OID 6 has dropped to zero and is gone, while OID 5 stays because ipid2 still holds 2 on
		// it.
		exporter.releaseRef(ipid1, 5L, 3);
		oids.removeAllElements();
		exporter.addMissingOids(oids);
		assertEquals(1, oids.size());
		assertEquals(new Long(5L), oids.firstElement());
		exporter.releaseRef(ipid2, 5L, 2);
		oids.removeAllElements();
		exporter.addMissingOids(oids);
		// Once every count is back to zero, there is no OID left to report.
		assertEquals(0, oids.size());
	}

	@Test
	void aReleasedExporterRefusesCalls() throws Exception
	{
		ObjectExporter exporter = new ObjectExporter(99L, SessionManager.get());
		exporter.addRef(IID_A, 7L, 1);
		try
		{
			// After releaseAll the exporter refuses any later query by throwing.
			exporter.releaseAll();
			assertThrows(RuntimeException.class, () -> exporter.queryInterface(IID_A, IID_B, null));
		}
		finally
		{
			ReleaseTask.setCancelled(false);	// releaseAll stops every background release (it runs at shutdown)
		}
	}
}
