/*
 * An unsynchronised counter; add and subtract check no bounds, so the count can go negative.
 */
package com.lantelio.jintegra;

/** A mutable reference count, kept per IPID and per OID by an ObjectExporter. */
final class RefCount
{
	int count;

	RefCount(int count)
	{
		this.count = count;
	}

	void add(int number)
	{
		count += number;
	}

	void subtract(int number)
	{
		count -= number;
	}
}
