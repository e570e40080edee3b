/*
 * Exports an EnumerationWrapper over a one-item Vector through Loopback and walks it with
 * VariantEnumeration, whose remote Next call fails and ends the walk.
 */
package com.lantelio.jintegra;

import static org.junit.jupiter.api.Assertions.*;

import java.util.NoSuchElementException;
import java.util.Vector;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

/**
 * Walking a remote IEnumVARIANT. VariantEnumeration names its interface by a
 * hidden (empty) IID, which every hidden IID equals: Next is looked up in whatever
 * description is registered under it (none, or the VB collection's), and the reference
 * asked for it is the object's IConnectionPointContainer, the first hidden IID the
 * server matches. The call fails there, and the enumeration ends.
 */
class VariantEnumerationTest
{
	@AfterAll
	static void closeConnections() throws Exception
	{
		// Closes the pooled loopback connections once all tests have run.
		Loopback.unpool();
	}

	@Test
	void walkingStopsAtTheHiddenEnumerationIid() throws Exception
	{
		Vector items = new Vector();
		items.addElement("a");
		StdObjRef ref = Loopback.export(new EnumerationWrapper(items.elements()), new Uuid("9f304152-0001-4e88-8daa-0123456789ab"));
		VariantEnumeration e = new VariantEnumeration(ref);
		// Reports true before any remote call has been made.
		assertTrue(e.hasMoreElements());
		// Arguments of IEnumVARIANT::Next, opnum 3: a count of 1 and holder arrays for its out
		// values.
		Object[] next = {new Integer(1), new Object[1], new int[1], new Object[1]};
		assertThrows(AutomationException.class, () -> e.vtblInvoke("", 3, next));
		// The failed call leaves nothing to return, so nextElement throws, and the enumeration
		// counts as ended from then on.
		assertThrows(NoSuchElementException.class, () -> e.nextElement());
		assertFalse(e.hasMoreElements());
	}
}
