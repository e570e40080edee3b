/*
 * Checks the Java side of two COM-facing adapters without any connection: JavaUtilVectorCollector
 * serving a Vector through Collectionable, and EnumerationWrapper serving an Enumeration through
 * Next, Skip and Reset. Results are read back through the Vector itself and through the arrays
 * that Next fills.
 */
package com.lantelio.jintegra;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Vector;

import org.junit.jupiter.api.Test;

// A Vector as a VB collection (Count, Item, Add, Remove, _NewEnum) and an
// Enumeration as IEnumVARIANT (Next, Skip, Reset). Their IIDs, the collection's
// class names and member names are hidden: served as the Java side answers them.
class CollectionTest {
	@Test
	void aVectorAnswersAsAVbCollection() throws Exception {
		Vector v = new Vector();
		v.addElement("a");
		v.addElement("b");
		Collectionable c = new JavaUtilVectorCollector();
		assertTrue(c.canHandle(v));
		assertEquals(2, c.count());
		// Indexes start at 1, so item 1 is "a".
		assertEquals("a", c.item(new Integer(1)));
		// "c" goes after item 2, which is "b", and then "0" goes before "a", giving [0, a, b, c].
		c.add("c", null, null, new Integer(2));
		c.add("0", null, "a", null);
		assertEquals("[0, a, b, c]", v.toString());
		// Removing index 1 takes "0", and removing by value takes "b".
		c.remove(new Integer(1));
		c.remove("b");
		assertEquals("[a, c]", v.toString());
		// Passing a key fails with an AutomationException whose code is 0x80020005.
		assertEquals(0x80020005L, assertThrows(AutomationException.class, () -> c.add("x", "key", null, null)).getCode());

		EnumerationWrapper e = (EnumerationWrapper) c._NewEnum();
		Object[] rgVar = new Object[1];
		int[] fetched = new int[1];
		// Asking for 5 elements returns the 2 that are left: rgVar[0] receives them as one array,
		// and fetched[0] holds the count.
		e.Next(5, rgVar, fetched);
		assertEquals(2, fetched[0]);
		assertArrayEquals(new Object[] { "a", "c" }, (Object[]) rgVar[0]);
	}

	@Test
	void anEnumerationAnswersNextSkipAndReset() {
		Vector v = new Vector();
		for (int i = 1; i <= 4; i++)
			v.addElement(new Integer(i));
		EnumerationWrapper e = new EnumerationWrapper(v.elements());
		Object[] rgVar = new Object[1];
		int[] fetched = new int[1];

		// Skip 1 followed by Next 2 gives 2 and 3. Reset then starts again from 1, so the wrapper
		// keeps the elements it has already passed.
		e.Skip(1);
		e.Next(2, rgVar, fetched);
		assertArrayEquals(new Object[] { new Integer(2), new Integer(3) }, (Object[]) rgVar[0]);
		e.Reset();
		e.Next(1, rgVar, fetched);
		assertArrayEquals(new Object[] { new Integer(1) }, (Object[]) rgVar[0]);
		// Skipping past the end leaves nothing, and Next then reports 0 fetched rather than
		// failing.
		e.Skip(10);
		e.Next(1, rgVar, fetched);
		assertEquals(0, fetched[0]);
		e.Reset();
		// After Reset, nextElement also starts again from the first element.
		assertEquals(new Integer(1), e.nextElement());
	}
}
