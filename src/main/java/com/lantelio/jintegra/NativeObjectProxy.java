/*
 * Three static hooks with no effect: checkLicensedClass has an empty body, proxyFor always returns
 * null, and thunkFor always returns 0, so no object ever gets a proxy or thunk from this class.
 */
package com.lantelio.jintegra;

/**
 * Stand-in for the native (in-process COM) proxies of exported Java objects:
 * that mode needs a Windows DLL, which this host lacks, so Dispatch.isNativeMode()
 * is false and the pure-Java ObjectRefProxy serves every object.
 */
final class NativeObjectProxy
{
	// the native library would be told of the licensed class; there is none here
	// (PDUManagerImpl.verifyLicense and ObjectRegistry.checkLicense make the checks)
	static void checkLicensedClass(Class clazz)
	{
	}

	static ObjectProxy proxyFor(Object obj)
	{
		return null;
	}

	static long thunkFor(Object obj, String iid)
	{
		return 0L;
	}
}
