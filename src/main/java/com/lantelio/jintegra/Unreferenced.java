/*
 * Callback for an exported object that has lost its last remote reference. The object concerned is
 * passed to it.
 */
package com.lantelio.jintegra;

/** Told when an exported object has no more remote references. */
interface Unreferenced
{
	void objectUnreferenced(Object obj);
}
