/*
 * Keeps one causality id per thread and exporter key: the first enter creates an id, nested enters
 * reuse it and count depth, and matching exits count down until the entry is dropped.
 */
package com.lantelio.jintegra;

import java.util.Hashtable;

// The causality id of the outbound calls a thread makes to one object
// exporter: calls nested in a call to it carry the id of the outermost one
// (the cid of ORPCTHIS, [MS-DCOM] 2.2.13.1).
final class CausalityTracker
{
	/**
	 * Each thread has its own Hashtable from exporter key (as a Long) to Entry, so ids never leak
	 * across threads and enter and exit must run on the same thread.
	 */
	private static ThreadLocal calls = new ThreadLocal();

	private static final class Entry
	{
		Uuid cid = new Uuid();
		int depth;
	}

	static Uuid enter(long key, String operation)
	{
		Hashtable table = (Hashtable) calls.get();
		if (table == null)
			calls.set(table = new Hashtable());
		Long k = new Long(key);
		Entry e = (Entry) table.get(k);
		if (e == null)
			table.put(k, e = new Entry());
		// Example: enter, enter, exit, exit on one key gives depth 1, 2, 1, 0, and both enters
		// return the same cid; the next enter after that makes a new Uuid.
		e.depth++;
		return e.cid;
	}

	// A call that took no id (entered nothing) leaves the others as they are.
	static void exit(long key, String operation, Uuid cid)
	{
		Hashtable table = (Hashtable) calls.get();
		Long k = new Long(key);
		Entry e = table == null ? null : (Entry) table.get(k);
		// An exit whose cid differs from the stored one leaves the depth alone, so a stray exit
		// cannot end another call's causality.
		if (e == null || !e.cid.equals(cid))
			return;
		if (--e.depth == 0)
		{
			table.remove(k);
			Log.log(3, ErrorMessages.translate(ErrorMessages.CLEAR_CAUSALITY_ID_AFTER_OUTBOUND_REQUEST_TO, operation));
		}
	}
}
