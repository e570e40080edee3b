/*
 * Serves a Java Enumeration as IEnumVARIANT by caching every element pulled from the source in
 * read, with position indexing into the cache, so Reset and Clone can replay what was already
 * read.
 */
package com.lantelio.jintegra;

import java.util.Enumeration;
import java.util.Vector;

/**
 * A Java Enumeration served as IEnumVARIANT (Next, Skip, Reset, Clone). The
 * elements read so far are kept so that Reset can start again.
 */
class EnumerationWrapper implements Enumeration
{
	private Enumeration source;
	private Vector read = new Vector();
	private int position;

	EnumerationWrapper(Enumeration source)
	{
		this.source = source;
	}

	public synchronized boolean hasMoreElements()
	{
		// Cached elements come first; the source is only asked once position has reached the end
		// of the cache.
		return position < read.size() || source.hasMoreElements();
	}

	public synchronized Object nextElement()
	{
		// Pulls from the source only at the end of the cache, so each source element is read once.
		if (position == read.size())
			read.addElement(source.nextElement());
		return read.elementAt(position++);
	}

	/** IEnumVARIANT::Next: up to celt elements into rgVar[0], their count into pCeltFetched[0]. */
	public synchronized void Next(int celt, Object[] rgVar, int[] pCeltFetched)
	{
		Vector fetched = new Vector();
		// Example: celt 5 with 3 elements left gives an array of 3 in rgVar[0] and 3 in
		// pCeltFetched[0]; with none left both are empty or zero.
		while (fetched.size() < celt && hasMoreElements())
			fetched.addElement(nextElement());
		Object[] elements = new Object[fetched.size()];
		fetched.copyInto(elements);
		rgVar[0] = elements;
		pCeltFetched[0] = elements.length;
	}

	/** IEnumVARIANT::Skip: passes over up to celt elements. */
	public synchronized void Skip(int celt)
	{
		for (int i = 0; i < celt && hasMoreElements(); i++)
			nextElement();
	}

	public synchronized void Reset()
	{
		position = 0;
	}

	public synchronized void Clone(Object[] ppEnum)
	{
		// The copy shares the source and the read cache, so an element pulled by either one is
		// cached at the same index for both, while each keeps its own position.
		EnumerationWrapper copy = new EnumerationWrapper(source);
		copy.read = read;
		copy.position = position;
		ppEnum[0] = copy;
	}
}
