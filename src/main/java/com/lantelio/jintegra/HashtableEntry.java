package com.lantelio.jintegra;

/** One entry of a JHashtable chain. */
final class HashtableEntry
{
	int hash;
	Object key;
	Object value;
	HashtableEntry next;
}
