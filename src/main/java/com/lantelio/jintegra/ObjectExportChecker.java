/*
 * A single yes-or-no test, applied to one candidate object at a time.
 */
package com.lantelio.jintegra;

/** Decides whether a Java object may be exported to remote callers. */
interface ObjectExportChecker
{
	boolean exportAllowed(Object obj);
}
