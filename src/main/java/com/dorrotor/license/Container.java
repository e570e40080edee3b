/*
 * Keeps license values in one static table for the whole process. Writes go through the
 * package-private put, and reads are open to any caller by key.
 */
package com.dorrotor.license;

import java.util.Hashtable;

/**
 * The process wide store of license values, keyed by name.  Only the
 * license package puts values into it.
 */
public class Container
{
	private static Hashtable values = new Hashtable();

	private Container()
	{
	}

	static void put(String key, Object value)
	{
		values.put(key, value);
	}

	// null when nothing is stored under the key
	public static Object getValue(String key)
	{
		return values.get(key);
	}
}
