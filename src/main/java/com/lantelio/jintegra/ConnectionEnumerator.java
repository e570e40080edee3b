/*
 * Pulls one connection at a time from a remote IEnumConnections and caches it in next until
 * nextElement takes it, so hasMoreElements can be called repeatedly without extra remote calls.
 */
package com.lantelio.jintegra;

import java.io.IOException;
import java.util.Enumeration;
import java.util.NoSuchElementException;

/** Walks a remote IEnumConnections one connection at a time; each element is the sink's StdObjRef. */
class ConnectionEnumerator implements Enumeration
{
	private StdObjRef enumRef;
	private AuthInfo authInfo;
	private StdObjRef next;
	/**
	 * Once set, no further remote calls are made and the enumeration stays empty.
	 */
	private boolean done = false;

	ConnectionEnumerator(StdObjRef enumRef, AuthInfo authInfo)
	{
		this.enumRef = enumRef;
		this.authInfo = authInfo;
	}

	public boolean hasMoreElements()
	{
		if (next == null && !done)
		{
			BatchRefsRequest request;
			try
			{
				// Asks for a single reference per round trip; the reply's refs list is empty when
				// the remote enumerator is used up.
				request = new BatchRefsRequest(1);
				enumRef.invoke(request, InterfaceIds.IID_IENUM_CONNECTIONS, authInfo);
			}
			catch (IOException e)
			{
				// as VariantEnumeration does, a failed call ends the enumeration
				done = true;
				return false;
			}
			if (request.getRefs().size() == 0)
			{
				done = true;
			}
			else
			{
				// Only the first returned reference is kept; the request asked for one.
				next = (StdObjRef)request.getRefs().firstElement();
			}
		}
		return next != null;
	}

	public Object nextElement()
	{
		if (!hasMoreElements())
		{
			throw new NoSuchElementException();
		}
		StdObjRef ref = next;
		next = null;
		return ref;
	}
}
