/*
 * Keeps no state and passes the target straight to Cleaner.unreferenced.
 */
package com.lantelio.jintegra;

/** Hands an exported object whose last remote reference is gone to the Cleaner's listeners. */
final class ProxyReleaser
{
	static void release(Object target)
	{
		Cleaner.unreferenced(target);
	}
}
