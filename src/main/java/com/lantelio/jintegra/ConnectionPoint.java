/*
 * Wraps a remote reference to the connection-point interface and turns subscribe, unsubscribe and
 * enumerate requests into invoke calls on it. advise sends an Advise request, finds the local
 * ObjectProxy for the reference the call returns, attaches the observer to it and hands back the
 * returned cookie. unadvise finds the observer's proxy, sends UnAdvise and then detaches the
 * observer. Each construction first runs a synchronized static setup that loads a manager class
 * and passes it to PDUManagerImpl.verifyLicense.
 */
package com.lantelio.jintegra;

import java.io.IOException;

class ConnectionPoint
{
	private StdObjRef objRef;

	/**
	 * Starts true and is set to false only after verifyLicense returns normally, so a failed
	 * attempt is tried again on the next construction.
	 */
	private static boolean initialized = true;

	/**
	 * Cached once loaded; loadClass runs only while this is null.
	 */
	static Class managerClass;

  void release(AuthInfo authInfo)
  {
    objRef.release(authInfo);
  }

	/**
	 * Synchronized, so concurrent constructors run the check one at a time; an exception from
	 * loading or verifying is caught and leaves initialized true.
	 */
	protected static synchronized void init4()
	{
		if(initialized)
		{
			try
			{
				
				if(managerClass == null) managerClass =
						loadClass(decryptString(""));
				PDUManagerImpl.verifyLicense(managerClass);
				initialized = false;
			}
			catch (Exception e)
			{
			}
		}
	}

	ConnectionPoint(StdObjRef objRef) throws IOException
	{
		ConnectionPoint.init4();
		this.objRef = objRef;
	}

  /**
   * Returns the cookie from the remote reply even when no local proxy is found; in that case the
   * message is only logged and the observer is not attached.
   */
  Long advise(Object sink, Object observer,
      AuthInfo authInfo) throws IOException
  {
    // advertise connection point
    Advise requestObj = new Advise(sink);
    objRef.invoke(requestObj, InterfaceIds.IID_ICONNECTION_POINT,
        authInfo);

    // start receiving connections from the object
    ObjectProxy objProxy = null;
    if (Dispatch.isNativeMode()) {
      // In native mode the returned reference is cast to NativeObjRef, which carries its own
      // proxy; otherwise the proxy is looked up in the registry by the reference's UUID.
      objProxy = ((NativeObjRef)requestObj.getObjRef()).getObjectProxy();
    } else {
      objProxy = ObjectRegistry.findByUuid(requestObj.getObjRef().getUuid());
    }
    if (objProxy == null) {
      String message = ErrorMessages.translate(ErrorMessages.CANNOT_FIND_OBJECT_PROXY, requestObj.getObjRef());
      Log.logInfo(message);
    }
    else
      objProxy.setObserver(observer);

    // return the cookie
    return new Long(requestObj.getCookie());
  }

  /**
   * If no proxy is known for the observer, it logs and returns before any UnAdvise is sent. The
   * observer is detached only after invoke returns, so if invoke throws it stays attached.
   */
  void unadvise(Long cookie, Object observer, AuthInfo authInfo)
      throws IOException
  {
    // find the proxy listener to detach
		ObjectProxy objProxy = Dispatch.isNativeMode() ? NativeObjectProxy.proxyFor(observer) :
				ObjectRegistry.findProxy(observer);

    if (objProxy == null) {
      String message = ErrorMessages.translate(ErrorMessages.ATTEMPT_TO_UNSUBSCRIBE_FROM_UNKNOWN_LISTENER, observer);
      Log.logInfo(message);
      return;
    }

    UnAdvise requestObj = new UnAdvise(cookie);
    objRef.invoke(requestObj, InterfaceIds.IID_ICONNECTION_POINT,
        authInfo);

    // detach the listener proxy
    objProxy.setObserver(null);
  }

  /**
   * The reply carries a new object reference, which becomes the ConnectionEnumerator together with
   * the same AuthInfo.
   */
  ConnectionEnumerator enumerateConnections(
      AuthInfo authInfo) throws IOException
  {
    // request an enumerator from remote COM object
    EnumConnPointsResponse responseObj = new EnumConnPointsResponse();
    objRef.invoke(responseObj, InterfaceIds.IID_ICONNECTION_POINT,
        authInfo);

    // decode the reference
    return new ConnectionEnumerator(responseObj.getRef(),
        authInfo);
  }

	/**
	 * Turns the checked ClassNotFoundException into an unchecked NoClassDefFoundError, so callers
	 * need no try block.
	 */
	static Class loadClass(String clsName)
	{
		try
		{
			return Class.forName(clsName);
		}
		catch (ClassNotFoundException ex)
		{
			throw new NoClassDefFoundError(ex.getMessage());
		}
	}

	/**
	 * XORs each char with one of five fixed values picked by its index mod 5, so the key repeats
	 * every five chars; for example, index 7 gives 7 % 5 = 2 and uses the case 2 value. Running
	 * the result through again restores the input.
	 */
	private static String decryptString(String s) {
		char[] cs = s.toCharArray();
		int l = cs.length;
		for(int i=0; i < l; ++i)
		{
			int m = i % 5;
			char c;
			switch (m)
			{
				case 0:
					c = (char)(cs[i] ^ 2);
					cs[i] = c;
					break;
				case 1:
					c = (char)(cs[i] ^ 104);
					cs[i] = c;
					break;
				case 2:
					c = (char)(cs[i] ^ 77);
					cs[i] = c;
					break;
				case 3:
					c = (char)(cs[i] ^ 69);
					cs[i] = c;
					break;
				default:
					c = (char)(cs[i] ^ 76);
					cs[i] = c;
					break;
			}
		}
		return new String(cs);
	}
}
