/*
 * Refers to a native object by IID only and hands out its proxy from NativeObjectProxy.proxyFor;
 * nothing here talks to the remote protocol.
 */
package com.lantelio.jintegra;

/**
 * Stand-in for a reference to an object served by the native (in-process COM)
 * layer, which needs a Windows DLL this host lacks; never made while
 * Dispatch.isNativeMode() is false.
 */
final class NativeObjRef extends StdObjRef
{
	NativeObjRef(String iid, int flags, long thunk)
	{
		super(0L, 0L, null, null);
		// The IID string is parsed into the inherited iid field, replacing what the superclass
		// constructor set.
		this.iid = new Uuid(iid);
	}

	ObjectProxy getObjectProxy()
	{
		return NativeObjectProxy.proxyFor(this);
	}
}
