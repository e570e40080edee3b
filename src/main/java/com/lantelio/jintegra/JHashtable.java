/*
 * Chains entries in buckets chosen by System.identityHashCode and compares keys with ==; put grows
 * the table once it reaches three quarters full, and elements walks the buckets with
 * HashEnumerator.
 */
package com.lantelio.jintegra;

import java.util.Enumeration;

/**
 * The export table: keyed by the identity of the exported Java objects, so
 * that objects with their own equals and hashCode never share a proxy.
 */
final class JHashtable
{
	private HashtableEntry[] table = new HashtableEntry[101];
	private int count;

	synchronized Object get(Object key)
	{
		int hash = System.identityHashCode(key);
		// The mask clears the sign bit so the bucket index is never negative; for example hash -5
		// becomes 2147483643, and 2147483643 % 101 is bucket 29.
		for (HashtableEntry e = table[(hash & 0x7FFFFFFF) % table.length]; e != null; e = e.next)
		{
			if (e.key == key)
				return e.value;
		}
		return null;
	}

	synchronized Object put(Object key, Object value)
	{
		int hash = System.identityHashCode(key);
		int index = (hash & 0x7FFFFFFF) % table.length;
		for (HashtableEntry e = table[index]; e != null; e = e.next)
		{
			if (e.key == key)
			{
				Object old = e.value;
				e.value = value;
				return old;
			}
		}
		// With 101 buckets the limit is 75 entries, so the 76th new key first grows the table to
		// 203 buckets, then 407 later.
		if (count >= table.length * 3 / 4)
		{
			rehash();
			index = (hash & 0x7FFFFFFF) % table.length;
		}
		HashtableEntry e = new HashtableEntry();
		// The hash is stored so rehash can place the entry again without calling identityHashCode.
		e.hash = hash;
		e.key = key;
		e.value = value;
		e.next = table[index];
		table[index] = e;
		count++;
		return null;
	}

	synchronized Object remove(Object key)
	{
		int index = (System.identityHashCode(key) & 0x7FFFFFFF) % table.length;
		for (HashtableEntry e = table[index], prev = null; e != null; prev = e, e = e.next)
		{
			if (e.key == key)
			{
				if (prev != null)
					prev.next = e.next;
				else
					table[index] = e.next;
				count--;
				return e.value;
			}
		}
		return null;
	}

	synchronized Enumeration elements()
	{
		return new HashEnumerator(table, false);
	}

	private void rehash()
	{
		HashtableEntry[] old = table;
		table = new HashtableEntry[old.length * 2 + 1];
		for (int i = old.length; i-- > 0; )
		{
			for (HashtableEntry e = old[i]; e != null; )
			{
				HashtableEntry next = e.next;
				// Entries move to the head of their new bucket, so the order within a chain may
				// change after growth.
				int index = (e.hash & 0x7FFFFFFF) % table.length;
				e.next = table[index];
				table[index] = e;
				e = next;
			}
		}
	}
}
