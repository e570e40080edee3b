/*
 * Keeps a list of Unreferenced listeners told about objects that lost their last remote reference,
 * and passes release requests down to StdObjRef or, at shutdown, to SessionManager.
 */
package com.lantelio.jintegra;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Releases references: a remote object's reference or proxy at once, every
 * reference this JVM holds at shutdown; and tells the Unreferenced listeners
 * of exported objects that lost their last remote reference.
 */
final class Cleaner
{
	private static Vector listeners = new Vector();

	static void addUnreferencedListener(Unreferenced listener)
	{
		listeners.addElement(listener);
	}

	/**
	 * Calls every listener, in the order they were added, with the same object; an exception from
	 * one listener stops the rest.
	 */
	static void unreferenced(Object obj)
	{
		for (Enumeration e = listeners.elements(); e.hasMoreElements(); )
		{
			((Unreferenced)e.nextElement()).objectUnreferenced(obj);
		}
	}

	/** Gives back the references of a StdObjRef, or of a Dispatch's StdObjRef. */
	static void release(Object obj)
	{
		// A Dispatch is unwrapped to its StdObjRef first; any other type is ignored.
		if (obj instanceof Dispatch)
		{
			obj = ((Dispatch)obj).getObjRef();
		}
		if (obj instanceof StdObjRef)
		{
			((StdObjRef)obj).release(null);
		}
	}

	/**
	 * Hands the shutdown release to the current SessionManager.
	 */
	static void releaseAll()
	{
		SessionManager.get().releaseAll();
	}
}
