/*
 * getExporter creates exporters on demand and, with the first one, schedules this object's execute
 * as the one repeating background task. Each run of execute snapshots the exporters, flushes their
 * batched releases, then pings each one. Both ping and resolveBinding reach the remote resolver
 * only through the bindings recorded when an OXID first appeared. The exporter table is guarded by
 * this object's lock, while pinging state is guarded separately by the pingedOids lock.
 */
package com.lantelio.jintegra;

import com.lantelio.spi.Executable;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The client's OXID table: one ObjectExporter per OXID, resolved through the OXID resolver
 * named by the bindings of the object reference that first brought the OXID, and pinged,
 * together with its batched releases, while it holds references.
 */
final class SessionManager implements Executable
{
	private static SessionManager instance;
	private Hashtable exporters = new Hashtable();
	private Hashtable resolvers = new Hashtable();
	/**
	 * Per OXID, the OIDs last reported and the set id the resolver returned. ping updates both
	 * under the pingedOids lock, and removeExporter drops them.
	 */
	private Hashtable pingedOids = new Hashtable();
	private Hashtable setIds = new Hashtable();
	private int sequence = 0;
	private Object context = new Jvm();
	private boolean pinging = false;

	static synchronized SessionManager get()
	{
		if (instance == null)
		{
			instance = new SessionManager();
		}
		return instance;
	}

	// the COM version ([MS-DCOM] 2.2.11) this client sends in every ORPCTHIS: 5.2, as the resolver answers
	int getMajorVersion()
	{
		return 5;
	}

	int getMinorVersion()
	{
		return 2;
	}

	Object getContext()
	{
		return context;
	}

	synchronized ObjectExporter getExporter(long oxid, DualStringArray resolverBindings)
	{
		Long key = new Long(oxid);
		ObjectExporter exporter = (ObjectExporter)exporters.get(key);
		if (exporter == null)
		{
			exporter = new ObjectExporter(oxid, this);
			exporters.put(key, exporter);
			// Bindings are recorded only when the exporter is first created; a later call for the
			// same OXID can neither add nor replace them.
			if (resolverBindings != null)
			{
				resolvers.put(key, resolverBindings);
			}
			// The task starts once, with the first exporter made while an executor exists. With no
			// executor the flag stays false, so a later new exporter tries again.
			if (!pinging && Dispatch.getExecutor() != null)
			{
				pinging = true;
				Dispatch.getExecutor().executeRepeatedly(this, InterfaceIds.PONG_SLEEP_INTERVAL_MILLIS);
			}
		}
		return exporter;
	}

	// at shutdown (Cleaner.releaseAll): every exporter gives back the references it holds
	void releaseAll()
	{
		Vector all;
		synchronized (this)
		{
			// The table is copied under the lock and released outside it, so no remote call runs
			// while the table is locked.
			all = new Vector(exporters.values());
		}
		for (Enumeration e = all.elements(); e.hasMoreElements(); )
		{
			((ObjectExporter)e.nextElement()).releaseAll();
		}
	}

	synchronized void removeExporter(long oxid)
	{
		Long key = new Long(oxid);
		exporters.remove(key);
		pingedOids.remove(key);
		setIds.remove(key);
	}

	// IObjectExporter::ResolveOxid2 on the resolver of the exporter's OXID
	void resolveBinding(ObjectExporter exporter, AuthInfo authInfo) throws IOException
	{
		DualStringArray resolver = (DualStringArray)resolvers.get(new Long(exporter.getOxid()));
		if (resolver == null)
		{
			throw new IOException(ErrorMessages.IOXID_RESOLVER_NO_DUAL_STRING_ARRAY);
		}
		ResolveOxid2Request request = new ResolveOxid2Request(exporter.getOxid());
		request.invoke(BindContext.create(resolver, InterfaceIds.IID_IOXID_RESOLVER, authInfo), null, 0, InterfaceIds.IID_IOXID_RESOLVER);
		// The reply's IRemUnknown IPID and bindings are handed to the exporter.
		exporter.setBinding(request.getRemUnknownIpid(), request.getBindings());
	}

	// the repeated task: flush batched releases, then ping every exporter that holds references
	public void execute()
	{
		Vector all;
		synchronized (this)
		{
			all = new Vector(exporters.values());
		}
		for (Enumeration e = all.elements(); e.hasMoreElements(); )
		{
			ObjectExporter exporter = (ObjectExporter)e.nextElement();
			exporter.flushBatchedRefs();
			try
			{
				ping(exporter);
			}
			catch (IOException ex)
			{
				Log.logInfo(ex.toString());
			}
		}
	}

	// SimplePing while the set of OIDs is unchanged, otherwise ComplexPing with the changes ([MS-DCOM] 3.2.4.2.2)
	void ping(ObjectExporter exporter) throws IOException
	{
		// one ping of a set at a time: the background task and a caller may meet
		synchronized (pingedOids)
		{
			Long key = new Long(exporter.getOxid());
			DualStringArray resolver = (DualStringArray)resolvers.get(key);
			Vector oids = new Vector();
			exporter.addMissingOids(oids);
			Vector last = (Vector)pingedOids.get(key);
			if (last == null)
			{
				last = new Vector();
			}
			Long setId = (Long)setIds.get(key);
			// Nothing is sent when there is no resolver, or when nothing is held now and nothing
			// was reported before.
			if (resolver == null || (oids.size() == 0 && last.size() == 0))
			{
				return;
			}
			// SimplePing needs a set id from an earlier ComplexPing and an OID list equal to the
			// last one reported.
			if (setId != null && oids.equals(last))
			{
				Rpc request = new SimplePingRequest(setId.longValue());
				request.invoke(BindContext.create(resolver, InterfaceIds.IID_IOXID_RESOLVER, null), null, 0, InterfaceIds.IID_IOXID_RESOLVER);
				return;
			}
			// Takes the difference of the two lists. Example: last {A, B} and now {B, C} give add
			// {C} and del {A}, while now empty with last {A} sends only del {A}.
			Vector add = new Vector();
			Vector del = new Vector();
			for (Enumeration e = oids.elements(); e.hasMoreElements(); )
			{
				Object oid = e.nextElement();
				if (!last.contains(oid))
					add.addElement(oid);
			}
			for (Enumeration e = last.elements(); e.hasMoreElements(); )
			{
				Object oid = e.nextElement();
				if (!oids.contains(oid))
					del.addElement(oid);
			}
			// Set id 0 asks the resolver to create a set. The returned id and the current list are
			// stored only if the call returns normally, so a failed ComplexPing is sent again with
			// the same difference next time.
			RefChangeSet request = new RefChangeSet(add, del, setId == null ? 0L : setId.longValue(), ++sequence);
			request.invoke(BindContext.create(resolver, InterfaceIds.IID_IOXID_RESOLVER, null), null, 0, InterfaceIds.IID_IOXID_RESOLVER);
			setIds.put(key, new Long(request.getSetId()));
			pingedOids.put(key, oids);
		}
	}
}
