/*
 * Returns one shared object from every get, so every thread outside the executor yields the same
 * context value.
 */
package com.lantelio.jintegra;

/**
 * The context of objects exported from threads that the executor does not run:
 * in keyed threading their calls share one thread.
 */
final class DefaultThreadContext
{
	private static DefaultThreadContext instance = new DefaultThreadContext();

	static Object get()
	{
		return instance;
	}
}
