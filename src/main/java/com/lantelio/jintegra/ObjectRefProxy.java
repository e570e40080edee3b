/*
 * Serves a Java object to remote DCOM clients by standing in for it on the server side. Each
 * instance registers several interface pointer ids (IPIDs) and one object id with ObjectRegistry.
 * dispatchInvoke routes each incoming call by IPID to a handler that reads the NDR request from a
 * ByteArrayReader and writes the reply to an NDRWriter: IDispatch, connection-point container,
 * connection points, error info, connection enumeration, or a reflective call driven by
 * InterfaceDesc. A reference count ties the object's lifetime to its clients: OBJREFs handed out
 * add references, releases subtract them, and reaching zero unregisters everything and releases
 * the target.
 */
package com.lantelio.jintegra;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Represents an exported object on the server side which is called
 * by clients using the DCOM protocol.
 */
final class ObjectRefProxy extends ObjectProxy
{
	/**
	 * Maps each IPID created by getInterfaceRef or registerInterface to the InterfaceDesc that
	 * invokeMethod uses to turn a method number into a member of the target.
	 */
	private Hashtable interfaceDescs = new Hashtable();
	/**
	 * Maps each connection-point IPID created by handleFindConnectionPoint to its DispatchBridge;
	 * dispatchInvoke checks this table to send IConnectionPoint calls to
	 * handleConnectionPointCall.
	 */
	private Hashtable connectionPoints = new Hashtable();
	/**
	 * Seeded from the clock when the class loads, then advanced under idLock once for each object
	 * built by the two-argument constructor.
	 */
	private static long nextObjectId = System.currentTimeMillis();
	/**
	 * Guards the increments of nextObjectId and instanceCount, which are shared by all instances.
	 */
	private static Object idLock = new Object();
	private long objectId;
	/**
	 * Each fixed IPID gets a fresh Uuid per instance; the constructors register all of them except
	 * extraIpid, and getInterfaceRef reuses dispatchIpid for IUnknown.
	 */
	private Uuid dispatchIpid = new Uuid();
	private Uuid containerIpid = new Uuid();
	private Uuid errorInfoIpid = new Uuid();
	private Uuid simpleIpid = new Uuid();
	private Uuid extraIpid = new Uuid();
	private Uuid enumConnectionsIpid = new Uuid();
	/**
	 * Number of references currently held by remote clients; it is raised by the public refs of
	 * every OBJREF this proxy hands out.
	 */
	long refCount = 0;
	/**
	 * Read by getRemainingLeaseMillis, which measures the orphan timeout from this value;
	 * updateLastUsedTime refreshes it.
	 */
	private long lastUsedTime = System.currentTimeMillis();

	/**
	 * Sequence number of this instance, taken from instanceCount while holding idLock.
	 */
	int serialNumber;
	static volatile int instanceCount = 0;
	Throwable lastError = null;

	/**
	 * Adds to the count. If the inherited countZeroTime is anything other than -1, it is reset to
	 * 0, which clears any deadline that releaseReferences set.
	 */
	synchronized void addReferences (int number)
	{
		refCount += number;
		if (countZeroTime != -1)
		{
			countZeroTime = 0;
		}
	}

	/**
	 * Subtracts from the count, and at exactly zero releases every registration and the target.
	 * When the count drops to 1, countZeroTime is not -1 and countZeroDelay is nonzero, it records
	 * a deadline: with a delay of 5000 and a release at time T, countZeroTime becomes T + 5000.
	 * The constructors add one extra reference when countZeroDelay is nonzero, so a count of 1
	 * leaves only that reference.
	 */
	synchronized void releaseReferences (long number)
	{
		refCount -= number;
		if (refCount == 0)
		{
			releaseResources();
			if (!Dispatch.flowFlag)
			{
				return;
			}
		}
		if (countZeroTime != -1)
		{
			if (refCount == 1)
			{
				if (ObjectProxy.countZeroDelay != 0)
				{
					countZeroTime = System.currentTimeMillis() + ObjectProxy.countZeroDelay;
				}
			}
		}
	}

	/**
	 * Tells the caller how many milliseconds remain before this object counts as orphaned. An
	 * object with no references, or one just found to be orphaned, yields
	 * PONG_SLEEP_INTERVAL_MILLIS.
	 */
	synchronized long getRemainingLeaseMillis (long currentTime)
	{
		if (refCount == 0)
		{
			return InterfaceIds.PONG_SLEEP_INTERVAL_MILLIS;
		}
		// Idle for longer than the orphan timeout: every remaining reference is dropped at once,
		// which brings the count to zero and runs releaseResources.
		if (lastUsedTime < currentTime - InterfaceIds.ORPHAN_TIMEOUT_MILLIS)
		{
			releaseReferences (refCount);
			return InterfaceIds.PONG_SLEEP_INTERVAL_MILLIS;
		}
		// Example: with lastUsedTime 1000, a timeout of 60000 and currentTime 31000, the result is
		// 30000.
		return lastUsedTime + InterfaceIds.ORPHAN_TIMEOUT_MILLIS - currentTime;
	}

	/**
	 * Undoes every registration: the fixed IPIDs, the per-interface IPIDs in interfaceDescs, the
	 * connection-point IPIDs (which are also removed from their table), the entries of
	 * bridgesByIid, and finally the object id. It then unexports the target and hands it to
	 * ProxyReleaser.
	 */
	private void releaseResources()
	{
		if (dispatchIpid != null)
		{
			ObjectRegistry.unregisterByUuid(dispatchIpid);
		}
		if (containerIpid != null)
		{
			ObjectRegistry.unregisterByUuid(containerIpid);
		}
		if (errorInfoIpid != null)
		{
			ObjectRegistry.unregisterByUuid(errorInfoIpid);
		}
		if (simpleIpid != null)
		{
			ObjectRegistry.unregisterByUuid(simpleIpid);
		}
		if (extraIpid != null)
		{
			ObjectRegistry.unregisterByUuid(extraIpid);
		}
		if (enumConnectionsIpid != null)
		{
			ObjectRegistry.unregisterByUuid(enumConnectionsIpid);

			// An enumerator proxy whose target is a RefDelegate also passes its enumeration IPID
			// to that delegate's release.
			if (target instanceof RefDelegate)
			{
				((RefDelegate)target).release (enumConnectionsIpid);
			}
		}

		if (interfaceDescs != null)
		{
			boolean break_level_2 = Dispatch.flowFlag;
			for (Enumeration keys = interfaceDescs.keys(); break_level_2 || keys.hasMoreElements(); )
			{
				break_level_2 = false;
				Uuid ipid = (Uuid)keys.nextElement();
				ObjectRegistry.unregisterByUuid(ipid);
			}
		}

		if (connectionPoints != null)
		{
			boolean break_level_2 = Dispatch.flowFlag;
			for (Enumeration keys = connectionPoints.keys(); break_level_2 || keys.hasMoreElements(); )
			{
				break_level_2 = false;
				Uuid ipid = (Uuid)keys.nextElement();
				connectionPoints.remove(ipid);
				ObjectRegistry.unregisterByUuid(ipid);
			}
		}

		if (bridgesByIid != null)
		{
			boolean break_level_2 = Dispatch.flowFlag;
			for (Enumeration keys = bridgesByIid.keys(); break_level_2 || keys.hasMoreElements(); )
			{
				break_level_2 = false;
				Uuid uuid = (Uuid)keys.nextElement();
				bridgesByIid.remove(uuid);
				ObjectRegistry.unregisterByUuid(uuid);
			}
		}

		ObjectRegistry.unregisterByOid (objectId);

		ObjectRegistry.unexport (target);

		ProxyReleaser.release (target);
		
		// From here target and owner are null, so any call that reaches this proxy later finds no
		// target.
		target = null;
		
		this.owner = null;
		
	}

	long getLastUsedTime()
	{
		return lastUsedTime;
	}

	void updateLastUsedTime()
	{
		lastUsedTime = System.currentTimeMillis();
	}

	/**
	 * Create a new ObjectRefProxy targeting the specified Java object.
	 *
	 * @param target The target object.
	 * @param owner The owner.
	 */
	ObjectRefProxy (java.lang.Object target, java.lang.Object owner)
	{
		// The super constructor receives the target and owner; the serial number is taken before
		// anything else under the shared lock.
		super (target, owner);

		synchronized (ObjectRefProxy.idLock)
		{
			serialNumber = instanceCount ++;
		}

		// Starts with one reference for the creator; a countZeroDelay adds a second one at the
		// end.
		addReferences (1);

		synchronized (ObjectRefProxy.idLock)
		{
			// Takes the next process-wide object id, which is also the key used by registerByOid.
			objectId = ObjectRefProxy.nextObjectId ++;
		}
		// Registers the fixed IPIDs so that the registry can route calls on them to this proxy;
		// extraIpid is never registered here.
		ObjectRegistry.registerByUuid (dispatchIpid, this);
		ObjectRegistry.registerByUuid (containerIpid, this);
		ObjectRegistry.registerByUuid (errorInfoIpid, this);
		ObjectRegistry.registerByUuid (simpleIpid, this);
		ObjectRegistry.registerByUuid (enumConnectionsIpid, this);
		ObjectRegistry.registerByOid (objectId, this);

		if (ObjectProxy.countZeroDelay != 0)
		{
			addReferences (1);
		}
	}

	/**
	 * Builds a proxy for an object id the caller already holds, without advancing nextObjectId.
	 * Unlike the other constructor it adds no creator reference, so refCount starts at 0, or at 1
	 * when countZeroDelay is nonzero.
	 */
	ObjectRefProxy (java.lang.Object target, long objectId, java.lang.Object owner)
	{
		super (target, owner);

		synchronized (ObjectRefProxy.idLock)
		{
			serialNumber = instanceCount ++;
		}

		this.objectId = objectId;
		ObjectRegistry.registerByUuid (dispatchIpid, this);
		ObjectRegistry.registerByUuid (containerIpid, this);
		ObjectRegistry.registerByUuid (errorInfoIpid, this);
		ObjectRegistry.registerByUuid (simpleIpid, this);
		ObjectRegistry.registerByUuid (enumConnectionsIpid, this);
		ObjectRegistry.registerByOid (objectId, this);

		if (ObjectProxy.countZeroDelay != 0)
		{
			addReferences (1);
		}
	}

	StdObjRef createObjRef()
	{
		// Builds a standard OBJREF from this object's id, the registry start time, the local
		// bindings and the dispatch IPID.
		StdObjRef newObjRef = new StdObjRef
		(
			objectId,
			ObjectRegistry.getStartTime(),
			OxidResolver.getLocalBindings(),
			dispatchIpid
		);

		// Every OBJREF handed out counts its public refs against this object, so the client's
		// later releases balance it.
		addReferences (newObjRef.getCPublicRefs());

		return newObjRef;
	}

	/**
	 * Same as createObjRef but names the given IPID. getInterfaceRef uses it for each interface,
	 * and handleFindConnectionPoint uses it for connection points, so each of these also raises
	 * refCount.
	 */
	StdObjRef createObjRefFor (Uuid ipid)
	{
		StdObjRef newObjRef = new StdObjRef
		(
			objectId,
			ObjectRegistry.getStartTime(),
			OxidResolver.getLocalBindings(),
			ipid
		);

		addReferences (newObjRef.getCPublicRefs());

		return newObjRef;
	}

	/**
	 * Routes a call by IPID: to the container, a connection point, IDispatch, error info, the
	 * simple interface or the connection enumerator. Any other IPID goes to invokeMethod, which
	 * resolves it through interfaceDescs. Handlers for the fixed IPIDs write the whole reply and
	 * return null; only invokeMethod can return an AutomationException for the caller to report.
	 */
	AutomationException dispatchInvoke
		(ByteArrayReader in, NDRWriter out, Uuid ipid, int methodNumber) throws IOException
	{
		boolean fallThrough = Dispatch.flowFlag;
		if (ipid.equals (containerIpid))
		{
			handleConnectionPointContainerCall(in, out, methodNumber);
			if (!fallThrough)
			{
				return null;
			}
		}
		if (connectionPoints.containsKey(ipid))
		{
			handleConnectionPointCall(in, out, methodNumber, ipid);
			if (!fallThrough)
			{
				return null;
			}
		}
		if (ipid.equals (dispatchIpid))
		{
			handleIDispatchCall(in, out, methodNumber);
			if (!fallThrough)
			{
				return null;
			}
		}
		if (ipid.equals (errorInfoIpid))
		{
			handleSupportErrorInfoCall(in, out, methodNumber);
			if (!fallThrough)
			{
				return null;
			}
		}
		if (ipid.equals (simpleIpid))
		{
			handleSimpleCall(in, out, methodNumber);
			if (!fallThrough)
			{
				return null;
			}
		}
		if (ipid.equals (enumConnectionsIpid))
		{
			handleEnumConnectionsCall(in, out, methodNumber, ipid);
			if (!fallThrough)
			{
				return null;
			}
		}
		return invokeMethod(in, out, ipid, methodNumber);
	}

	/**
	 * Method numbers 0 to 2 belong to IUnknown under COM's vtable layout, so 3 is the first slot
	 * of an interface. Slot 3 replies with three words of 1, slot 5 with 1, 1 and 0, and every
	 * other slot is logged and rejected with ErrorCodeException 1745.
	 */
	private void handleSimpleCall (ByteArrayReader in, NDRWriter out, int methodNumber)  throws IOException
	{
		switch (methodNumber)
		{
			case 3:
				out.writeLowWord (1L, decode (""),
					decode (""));
				out.writeLowWord (1L, decode (""),
					decode (""));
				out.writeLowWord (1L, decode (""),
					decode (""));
				if (!Dispatch.flowFlag)
				{
					return;
				}
				// falls through
			case 5:
				out.writeLowWord (1L, decode (""),
					decode (""));
				out.writeLowWord (1L, decode (""),
					decode (""));
				out.writeLowWord (0L, decode (""),
					decode (""));
				if (!Dispatch.flowFlag)
				{
					return;
				}
				break;
			default:
				break;
		}
		Log.log(1, ErrorMessages.translate(ErrorMessages.ITYPE_INFO_METHOD_NOT_IMPLEMENTED, Integer.toString(methodNumber)));
		throw new ErrorCodeException(1745L);
	}

	/**
	 * Slot 3 reads one IID and answers status 0 whatever IID was asked for; any other slot is
	 * rejected with 1745.
	 */
	private void handleSupportErrorInfoCall (ByteArrayReader in, NDRWriter out, int methodNumber)  throws IOException
	{
		switch (methodNumber)
		{
			case 3:
				in.beginGroup (decode (""));
				in.readUuid (decode (""), decode (""));
				in.endGroup();
				out.beginGroup (decode (""));
				out.writeLowWord (0L, decode (""), decode (""));
				out.endGroup();
				if (!Dispatch.flowFlag)
				{
					return;
				}
				break;
			default:
				break;
		}
		Log.log(1, ErrorMessages.translate(ErrorMessages.ISUPPORT_ERROR_INFO_METHOD_NOT_IMPLEMENTED, Integer.toString(methodNumber)));
		throw new ErrorCodeException(1745L);
	}

	/**
	 * IConnectionPoint slots 5, 6 and 7 map to Advise, Unadvise and EnumConnections; slots 3 and 4
	 * are rejected with 1745.
	 */
	private void handleConnectionPointCall (ByteArrayReader in, NDRWriter out, int methodNumber, Uuid ipid)  throws IOException
	{
		switch (methodNumber)
		{
			case 5:
				handleAdvise (in, out, ipid);
				if (!Dispatch.flowFlag)
				{
					return;
				}
				// falls through
			case 6:
				handleUnadvise (in, out, ipid);
				if (!Dispatch.flowFlag)
				{
					return;
				}
				// falls through
			case 7:
				handleEnumConnections (in, out, ipid);
				if (!Dispatch.flowFlag)
				{
					return;
				}
				break;
			default:
				break;
		}
		Log.log(1, ErrorMessages.translate(ErrorMessages.ICONNECTION_POINT_METHOD_NOT_IMPLEMENTED, Integer.toString(methodNumber)));
		throw new ErrorCodeException(1745L);
	}

	/**
	 * Reads and discards one unsigned int, then unmarshals the client's sink OBJREF and registers
	 * it with this connection point's bridge. The reply is the returned cookie followed by status
	 * 0.
	 */
	private void handleAdvise (ByteArrayReader in, NDRWriter out, Uuid ipid)  throws IOException
	{
		in.beginGroup (decode (""));
		in.readUnsignedInt (decode (""), decode (""));	// unused
		StdObjRef unmarshalledObjRef = new StdObjRef (false, in);
		in.endGroup();
		long cookie;
		try
		{
			cookie = ((DispatchBridge)connectionPoints.get (ipid)).registerDispatch (unmarshalledObjRef);
			out.beginGroup (decode (""));
			out.writeLowWord (cookie, decode (""),
				decode (""));
			out.writeLowWord (0L, decode (""), decode (""));
			out.endGroup();
			return;
		}
		catch (InvocationTargetException e)
		{
			Log.logInfo (ErrorMessages.translate
			(
				ErrorMessages.PROXY_NOT_FOUND_OR_NOT_CREATED, e
			));
			e.getTargetException().printStackTrace();
			throw new RuntimeException (ErrorMessages.translate
			(
				ErrorMessages.PROXY_NOT_FOUND_OR_NOT_CREATED, e.getTargetException()
			));
		}
		catch (Exception e)
		{
			Log.logInfo (ErrorMessages.translate
			(
				ErrorMessages.PROXY_NOT_FOUND_OR_NOT_CREATED, e
			));
			e.printStackTrace();
			throw new RuntimeException (ErrorMessages.translate
			(
				ErrorMessages.PROXY_NOT_FOUND_OR_NOT_CREATED, e
			));
		}
	}

	/**
	 * Reads the cookie and asks the bridge to drop it. A null result means no such connection, and
	 * the status is chosen to match.
	 */
	private void handleUnadvise (ByteArrayReader in, NDRWriter out, Uuid ipid)  throws IOException
	{
		in.beginGroup (decode (""));
		long cookie = in.readUnsignedInt (decode (""), decode (""));
		in.endGroup();
		// This initial status is written only if releaseDispatch throws.
		long retval = 0x80020009L;
		try
		{
			// CONNECT_E_NOCONNECTION for a cookie that no Advise gave
			retval = ((DispatchBridge)connectionPoints.get (ipid)).releaseDispatch (cookie) == null ? 0x80040200L : 0;
		}
		catch (IllegalAccessException e)
		{
			Log.logInfo (ErrorMessages.translate
			(
				ErrorMessages.PROXY_NOT_FOUND_OR_NOT_CREATED, e
			));
			throw new RuntimeException (ErrorMessages.translate
			(
				ErrorMessages.PROXY_NOT_FOUND_OR_NOT_CREATED, e
			));
		}
		catch (InvocationTargetException e)
		{
			Log.logInfo (ErrorMessages.translate
			(
				ErrorMessages.PROXY_NOT_FOUND_OR_NOT_CREATED, e
			));
			throw new RuntimeException (ErrorMessages.translate
			(
				ErrorMessages.PROXY_NOT_FOUND_OR_NOT_CREATED, e.getTargetException()
			));
		}
		finally
		{
			// The finally block writes the reply in every case, including before a reflective
			// failure is rethrown as a RuntimeException.
			out.beginGroup (decode (""));
			out.writeLowWord (retval, decode (""), decode (""));
			out.endGroup();
		}
	}

	/**
	 * Takes no input. It wraps this connection point's bridge in a new RefDelegate, marshals that
	 * delegate as IEnumConnections and writes its OBJREF with status 0. getInterfaceRef answers
	 * IEnumConnections with enumConnectionsIpid only for a RefDelegate target, and that is how
	 * calls on this enumerator reach handleEnumRefs.
	 */
	private void handleEnumConnections
		(ByteArrayReader in, NDRWriter out, Uuid ipid)  throws IOException
	{
		in.beginGroup (decode (""));
		in.endGroup();
		out.beginGroup (decode (""));
		// A value from nextCallId precedes each interface pointer that is written;
		// writeInvokeResult writes 0 in this position when no object follows.
		out.writeLowWord (out.nextCallId(), decode (""), decode (""));
		RefDelegate connections = new RefDelegate
		(
			(DispatchBridge)connectionPoints.get (ipid)
		);
		ObjectRegistry.marshal
		(
			connections,
			InterfaceIds.IID_IENUM_CONNECTIONS,
			null
		).writeTo (out, InterfaceIds.IID_IENUM_CONNECTIONS, false);
		out.writeLowWord (0L, decode (""), decode (""));
		out.endGroup();
	}

	/**
	 * Only slot 3, which is Next, is served; any other slot is rejected with 1745.
	 */
	private void handleEnumConnectionsCall (ByteArrayReader in, NDRWriter out, int methodNumber, Uuid ipid)  throws IOException
	{
		switch (methodNumber)
		{
			case 3:
				handleEnumRefs (in, out, ipid);
				if (!Dispatch.flowFlag)
				{
					return;
				}
				break;
			default:
				break;
		}
		Log.log(1, ErrorMessages.translate(ErrorMessages.IENUM_CONNECTION_POINTS_METHOD_NOT_IMPLEMENTED, Integer.toString(methodNumber)));
		throw new ErrorCodeException(1745L);
	}

	/**
	 * Reads how many connections are wanted, and the RefDelegate target fills up to that many
	 * cookies and OBJREFs for this IPID, returning how many it fetched. The reply follows NDR's
	 * conformant varying array form: the maximum, an offset of 0 and the actual count, then each
	 * cookie written twice, then each non-null ref as an IUnknown OBJREF.
	 */
	private void handleEnumRefs (ByteArrayReader in, NDRWriter out, Uuid ipid)  throws IOException
	{
		in.beginGroup (decode (""));
		long requested = in.readUnsignedInt (decode (""), decode (""));
		RefDelegate connections = (RefDelegate)target;

		in.endGroup();

		// The arrays are sized by the client's requested count, not by the number of connections
		// that exist.
		long[] cookies = new long[(int)requested];
		StdObjRef[] refs = new StdObjRef[(int)requested];
		int fetched = connections.marshal (ipid, cookies, refs);

		out.beginGroup (decode (""));
		out.writeLowWord (requested, decode (""), decode (""));
		out.writeLowWord (0L, decode (""), decode (""));
		out.writeLowWord (fetched, decode (""), decode (""));

		boolean break_level_1 = Dispatch.flowFlag;
		for (int i = 0; break_level_1 || i < fetched; i ++)
		{
			break_level_1 = false;
			out.writeLowWord (cookies[i], decode (""), decode (""));
			out.writeLowWord (cookies[i], decode (""), decode (""));
		}

		boolean break_level_2 = Dispatch.flowFlag;
		for (int i = 0; break_level_2 || i < fetched; i ++ )
		{
			break_level_2 = false;
			if (refs[i] != null)
			{
				refs[i].forInterface (InterfaceIds.IID_IUNKNOWN, null).writeTo (out, InterfaceIds.IID_IUNKNOWN, false);
			}
		}

		out.writeLowWord (fetched, decode (""), decode (""));
		// Example: 4 requested and 2 fetched gives status 1; only an exact match gives 0.
		out.writeLowWord (fetched == requested ? 0L : 1L, decode (""), decode (""));
		out.endGroup();
	}

	/**
	 * Only slot 4, which is FindConnectionPoint, is served. Any other slot is logged, prints a
	 * stack trace and is rejected with 1745.
	 */
	private void handleConnectionPointContainerCall
	(
		ByteArrayReader in, NDRWriter out, int methodNumber
	) throws IOException
	{
		switch (methodNumber)
		{
			case 4:
				handleFindConnectionPoint (in, out);
				if (!Dispatch.flowFlag)
				{
					return;
				}
				break;
			default:
				break;
		}
		Log.log(1, ErrorMessages.translate(ErrorMessages.ICONNECTION_POINT_CONTAINER_METHOD_NOT_IMPLEMENTED, Integer.toString(methodNumber)));
		try {
			throw new Exception();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			throw new ErrorCodeException(1745L);
		}
	}

	/**
	 * Reads the event IID the client wants. A bridge already made for that IID is reused, so
	 * repeated requests get the same connection-point IPID.
	 */
	private void handleFindConnectionPoint (ByteArrayReader in, NDRWriter out) throws IOException
	{
		in.beginGroup (decode (""));
		Uuid uuid = in.readUuid (decode (""), decode (""));
		in.endGroup();

		DispatchBridge bridge = (DispatchBridge)bridgesByIid.get (uuid);

		if (bridge == null)
		{
			// No bridge yet: the IID is mapped to a class name, and the target's matching add and
			// remove listener methods are looked up.
			String className = ObjectProxy.classNameFor (uuid);

			try
			{
				Class clazz = findClass (className);
				Method addMethod = findAddListenerMethod (className, listenerTypeOf (clazz));
				Method removeMethod = findRemoveListenerMethod (addMethod);
				// Both methods must exist. The new connection-point IPID routes to this proxy, and
				// the bridge is stored by IPID for dispatchInvoke and by IID for later reuse.
				if (addMethod != null && removeMethod != null)
				{
					Uuid cpIpid = new Uuid();					
					ObjectRegistry.registerByUuid (cpIpid, this);
					
					if (clazz != null)
					{
						bridge = new DispatchBridge (target, addMethod, removeMethod, 
													 clazz, cpIpid,
													 uuid);
					}
					else
					{
						// When no class was found for the name, the bridge is given the type name
						// of the add method's first parameter instead.
						Class[] parameterTypes = addMethod.getParameterTypes();
						
						bridge = new DispatchBridge (target, addMethod, removeMethod, 
													 parameterTypes[0].getName(),
													 cpIpid,
													 uuid);
					}					
					
					connectionPoints.put (cpIpid, bridge);
					bridgesByIid.put (uuid, bridge);
				}
			}
			catch (ClassNotFoundException e) {}
			catch (NoSuchMethodException e) {}
		}
		if (bridge != null)
		{
			Uuid connectionPointIpid = (Uuid)bridge.getIpid();

			out.beginGroup (decode (""));
			out.writeLowWord (out.nextCallId(), decode (""), decode (""));
			// Handing out the connection point's OBJREF adds references to this proxy, the
			// container.
			StdObjRef connectionPoint = createObjRefFor (connectionPointIpid);
			connectionPoint.writeTo (out, InterfaceIds.IID_ICONNECTION_POINT, false);
			out.writeLowWord (0L, decode (""), decode (""));
			out.endGroup();
			if (!Dispatch.flowFlag)
			{
				return;
			}
		}
		Log.logInfo (ErrorMessages.translate
		(
			ErrorMessages.ICONNECTION_POINT_CONTAINER_FIND_CONNECTION_POINT_FAILED, this)
		);
		out.beginGroup (decode (""));
		out.writeLowWord (0L, decode (""), decode (""));
		// Null pointer plus the same failure code that the Unadvise comment names for an unknown
		// connection.
		out.writeLowWord (0x80040200, decode (""), decode (""));
		out.endGroup();
	}

	/**
	 * Answers a request for interface iid with an OBJREF, or with null when it is unsupported.
	 * Fixed IIDs map to the fixed IPIDs, and IUnknown shares dispatchIpid. Collections,
	 * IEnumVARIANT and other described interfaces get a fresh IPID on each call, added to
	 * interfaceDescs, so repeated requests create several IPIDs; releaseResources releases all of
	 * them.
	 */
	StdObjRef getInterfaceRef (Uuid iid)
	{
		if (iid.equals (InterfaceIds.IID_IENUM_CONNECTIONS) && target instanceof RefDelegate)
		{
			return createObjRefFor (enumConnectionsIpid);
		}
		else if (iid.equals (InterfaceIds.IID_ICONNECTION_POINT_CONTAINER))
		{
			return createObjRefFor (containerIpid);
		}
		else if (iid.equals (InterfaceIds.IID_IDISPATCH))
		{
			return createObjRefFor (dispatchIpid);
		}
		else if (iid.equals (InterfaceIds.IID_IUNKNOWN))
		{
			return createObjRefFor (dispatchIpid);
		}
		else if (iid.equals (InterfaceIds.IID_ISUPPORT_ERROR_INFO))
		{
			return createObjRefFor (errorInfoIpid);
		}
		else if (iid.equals (InterfaceIds.IID_VB_COLLECTION))
		{
			// The collection interface is offered only when _CollectionProxy finds a
			// Collectionable for the target; that object is attached as an intermediary for this
			// IID.
			Collectionable collectionable = _CollectionProxy.findCollectionable (target);
			if (collectionable != null)
			{
				Uuid uuid = new Uuid();

				ObjectRegistry.registerByUuid (uuid, this);

				interfaceDescs.put (uuid, _CollectionProxy.interfaceDesc);

				addIntermediary (iid, collectionable);

				return createObjRefFor (uuid);
			}
			else
			{
				return null;
			}
		}
		else if (iid.equals (InterfaceIds.IID_IENUM_VARIANT))
		{
			// IEnumVARIANT is offered only for a target that is an EnumerationWrapper.
			if (target instanceof EnumerationWrapper)
			{
				Uuid uuid = new Uuid();
				ObjectRegistry.registerByUuid (uuid, this);

				interfaceDescs.put
				(
					uuid, InterfaceDesc.forIid (InterfaceIds.IID_IENUM_VARIANT)
				);

				return createObjRefFor (uuid);
			}
			else
			{
				return null;
			}
		}
		else
		{
			// For any other IID, loadInterface runs before forIid is asked for the descriptor, and
			// the IID is served only if the target is an instance of the descriptor's targetClass.
			loadInterface (iid);
			InterfaceDesc interfaceDesc = InterfaceDesc.forIid (iid);
			if (interfaceDesc != null)
			{
				if (interfaceDesc.targetClass.isInstance (target))
				{
					Uuid uuid = new Uuid();
					ObjectRegistry.registerByUuid (uuid, this);
					interfaceDescs.put (uuid, interfaceDesc);

					return createObjRefFor (uuid);
				}
				else
				{
					Log.logInfo (ErrorMessages.translate
					(
						ErrorMessages.TARGET_NOT_INTERFACE_DESC_TARGET_CLASS,
						target, interfaceDesc.targetClass
					));
					if (!Dispatch.flowFlag)
					{
						return null;
					}
				}
			}
			// Reached when no descriptor exists; the null result tells the caller the interface is
			// not supported.
			Log.logInfo (ErrorMessages.translate
			(
				ErrorMessages.INTERFACE_IS_NULL, iid
			));
			
			return null;
		}
	}

	/**
	 * Binds a caller-chosen IPID to the descriptor for iid, so that calls on that IPID go through
	 * invokeMethod.
	 */
	void registerInterface (Uuid uuid, Uuid iid)
	{
		ObjectRegistry.registerByUuid (uuid, this);

		interfaceDescs.put (uuid, InterfaceDesc.forIid (iid));
	}

	/**
	 * Looks up the descriptor for the IPID, reads the arguments with a Marshaller, calls the
	 * member on the target, and writes the out values and return value followed by a status word.
	 * An AutomationException from the member is written as its code and returned wrapped.
	 * ErrorCodeException passes through unchanged; any other Throwable is logged and becomes
	 * ErrorCodeException 0x8001FFFF.
	 */
	private AutomationException invokeMethod
	(
		ByteArrayReader in,
		NDRWriter out,
		Uuid ipid,
		int methodNumber
	) throws IOException
	{
		MemberDesc memberDesc = null;
		try
		{
			InterfaceDesc interfaceDesc = (InterfaceDesc)interfaceDescs.get (ipid);
			// An IPID that was never given a descriptor is logged and rejected with 1745.
			if (interfaceDesc == null)
			{
				java.lang.Object[] extra = {Integer.toString (methodNumber), ipid, this};
				Log.log (1, ErrorMessages.translate (ErrorMessages.CALL_METHOD_ON_NONEXISTANT_IPID, extra));
				throw new ErrorCodeException(1745L);
			}
			// A descriptor with no member list, whose typeKind is 7 or which has no base
			// interface, is treated as plain IDispatch for slots up to 6.
			if
			(
				interfaceDesc.memberDescs == null
				&& methodNumber <= 6
				&& (interfaceDesc.typeKind == 7 || interfaceDesc.baseInterface == null)
			)
			{
				handleIDispatchCall (in, out, methodNumber);
				return null;
			}
			memberDesc = interfaceDesc.memberAt (methodNumber);

			Marshaller marshaller = new Marshaller (memberDesc);
			// Converts the request bytes into the Java argument array expected by memberAt's
			// member.
			java.lang.Object[] args = marshaller.readResults (in);

			java.lang.Object retVal = null;
			AutomationException exception = null;
			try
			{
				retVal = invokeMember (interfaceDesc, methodNumber, args);
			}
			catch (AutomationException e)
			{
				exception = e;
			}
			// Out values are written before the status, whether or not the call failed, with
			// retVal left null on failure.
			marshaller.writeArgs (out, retVal);
			if (exception == null)
			{
				out.writeLowWord (0L, decode (""), decode (""));
			}
			else
			{
				if (exception instanceof AutomationException)
				{
					out.writeLowWord (exception.getCode(), decode (""), decode (""));
					return AutomationException.wrap (exception);
				}
				else
				{
					out.writeLowWord (0x80010105L, decode (""), decode (""));
					return AutomationException.wrap (exception);
				}
			}
		}
		catch (ErrorCodeException e)
		{
			throw e;
		}
		catch (java.lang.Throwable e)
		{
			Log.logInfo (ErrorMessages.translate
			(
				ErrorMessages.UNEXPECTED_ERROR_INVOKING, e, memberDesc
			));
			Log.printStackTrace (e);
			e.printStackTrace();
			throw new ErrorCodeException(0x8001FFFFL);
		}
		return null;
	}

	/**
	 * IDispatch slots 3 to 6 are GetTypeInfoCount, GetTypeInfo, GetIDsOfNames and Invoke; any
	 * other slot is logged and rejected with 1745.
	 */
	private void handleIDispatchCall (ByteArrayReader in, NDRWriter out, int methodNumber) throws IOException
	{
		switch (methodNumber)
		{
			case 3:
				handleGetTypeInfoCount (in, out);
				if (!Dispatch.flowFlag)
				{
					return;
				}
				// falls through
			case 4:
				handleGetTypeInfo (in, out);
				if (!Dispatch.flowFlag)
				{
					return;
				}
				// falls through
			case 5:
				handleGetIDsOfNames (in, out);
				if (!Dispatch.flowFlag)
				{
					return;
				}
				// falls through
			case 6:
				handleInvoke (in, out);
				if (!Dispatch.flowFlag)
				{
					return;
				}
				break;
			default:
				break;
		}
		Log.log(1, ErrorMessages.translate(ErrorMessages.ATTEMPT_TO_INVOKE_UNSUPPORTED_IDISPATCH_METHOD, Integer.toString(methodNumber), this));
		throw new ErrorCodeException(1745L);
	}

	/**
	 * Consumes an empty request and replies with a count of 0 and a fixed failure status, so no
	 * type information is offered.
	 */
	private void handleGetTypeInfoCount (ByteArrayReader in, NDRWriter out)   throws IOException
	{
		in.beginGroup (decode (""));
		in.endGroup();
		out.beginGroup (decode (""));
		out.writeLowWord (0L, decode (""), decode (""));
		out.writeLowWord (0x80004001L, decode (""), decode (""));
		out.endGroup();
	}

	/**
	 * Reads the two request words and replies with a null pointer and a failure status.
	 */
	private void handleGetTypeInfo (ByteArrayReader in, NDRWriter out)   throws IOException
	{
		in.beginGroup (decode (""));
		in.readUnsignedInt (decode (""), decode (""));
		in.readUnsignedInt (decode (""), decode (""));
		in.endGroup();
		out.beginGroup (decode (""));
		out.writeLowWord (0L, decode (""), decode (""));
		out.writeLowWord (0x8002000BL, decode (""), decode (""));
		out.endGroup();
	}

	/**
	 * Resolves one member name to a dispid. The defaults, -1 and the unknown-name status, stay in
	 * place when the lookup fails.
	 */
	private void handleGetIDsOfNames (ByteArrayReader in, NDRWriter out)
	throws IOException
	{
		int dispid = -1;
		long status = 0x80020006L;
		in.beginGroup (decode (""));
		in.readUuid (decode (""), decode (""));
		long namedParametersLength = in.readUnsignedInt (decode (""), decode (""));

		// Only a single name is supported. Any other count answers dispid 0 with a different
		// failure status and leaves the names unread.
		if (namedParametersLength != 1)
		{
			dispid = 0;
			status = 0x80020007L;
			
			Log.log(1, ErrorMessages.translate(ErrorMessages.IDISPATCH_GET_IDS_OF_NAMES_NAMED_PARAMETERS_NOT_SUPPORTED, this));
		}

		// the name is only read when exactly one is supplied
		if (namedParametersLength == 1 || Dispatch.flowFlag)
		{
			in.readUnsignedInt (decode (""), decode (""));
			in.readUnsignedInt (decode (""), decode (""));
			in.readUnsignedInt (decode (""), decode (""));
			in.readUnsignedInt (decode (""), decode (""));
			// The name is upper-cased before getIdOfName looks it up.
			String name = in.readWideZeroTerminated (decode ("")).toUpperCase();
			in.readUnsignedInt (decode (""), decode (""));
			in.readUnsignedInt (decode (""), decode (""));
			in.endGroup();

			dispid = getIdOfName (name);
			if (dispid != -1)
			{
				status = 0;
				if (Dispatch.flowFlag)
				{
					Log.log(1, ErrorMessages.translate(ErrorMessages.IDISPATCH_GET_IDS_OF_NAMES_UNKNOWN_MEMBER, this, name));
				}
			}
			else
			{
				Log.log(1, ErrorMessages.translate(ErrorMessages.IDISPATCH_GET_IDS_OF_NAMES_UNKNOWN_MEMBER, this, name));
			}
		}

		out.beginGroup (decode (""));
		// The reply is always a one-element dispid array followed by the status.
		out.writeLowWord (1L, decode (""), decode (""));
		out.writeLowWord (dispid, decode (""), decode (""));
		out.writeLowWord (status, decode (""), decode (""));
		out.endGroup();
	}

	/**
	 * Reads in order the dispid, an IID, a word and the call flags, then the positional arguments,
	 * the index array, and the by-reference arguments. It reorders the arguments, invokes, and
	 * writes the result with the by-reference values. An AutomationException produces an error
	 * reply; any other Throwable becomes ErrorCodeException 0x8001FFFF.
	 */
	private void handleInvoke (ByteArrayReader in, NDRWriter out) throws IOException
	{
		AutomationException ex = null;
		Variant[] validRefArgs = null;
		try
		{
			in.beginGroup (decode (""));
			int dispid = in.readInt (decode (""), decode (""));

			in.readUuid (decode (""), decode (""));
			in.readUnsignedInt (decode (""), decode (""));
			long flags = in.readUnsignedInt (decode (""), decode (""));

			// One-element array so that readVariantArgs can return the argument count as well as
			// the variants.
			int[] numArgs = {0};
			Variant[] args = readVariantArgs (in, flags, numArgs);
			int[] refIndexes = readIntArray (in, numArgs[0]);
			int numOptions = (int)in.readUnsignedInt (decode (""), decode (""));
			int[] refArgIndexes = new int[numOptions];
			validRefArgs = readVariantArgsByIndex (in, args, refArgIndexes);
			copyOutArgs (args, refIndexes, flags);
			Variant result = performIDispatchInvoke (dispid, flags, args);

			boolean break_level_1 = Dispatch.flowFlag;
			for (int i = 0; break_level_1 || i < numOptions; i ++)
			{
				break_level_1 = false;
				// Positions in args run in reverse: with 3 args, reference index 0 is args[2]. A
				// slot the call left null is not sent back.
				if (args[args.length - refArgIndexes[i] - 1] == null)
				{
					validRefArgs[i] = null;
				}
			}
			writeInvokeResult (out, null, result, validRefArgs);
			return;
		}
		catch (AutomationException e)
		{
			ex = e;
		}
		catch (Throwable th)
		{
			Log.logInfo (ErrorMessages.translate
			(
				ErrorMessages.UNEXPECTED_ERROR_AT_STAGE,
				Integer.toString (-1),
				th
			));
			th.printStackTrace();
			throw new ErrorCodeException(0x8001FFFFL);
		}

		// Whether the by-reference values go into the error reply depends on a system property
		// matching a fixed string; otherwise the error reply carries none.
		String propertyValue = System.getProperty (decode (""));
		if (propertyValue.equals(decode ("")))
		{
			writeInvokeResult (out, ex, null, validRefArgs);
			if (!Dispatch.flowFlag)
			{
				return;
			}
		}
		writeInvokeResult (out, ex, null, null);
	}

	/**
	 * Reads two skipped words, the number of variants that follow, the argument count (stored in
	 * numArgs[0]) and one more word, then a 4-byte tag per variant.
	 */
	private Variant[] readVariantArgs
		(ByteArrayReader in, long flags, int[] numArgs) throws IOException
	{
		in.beginGroup (decode (""));
		in.readUnsignedInt (decode (""), decode (""));
		in.readUnsignedInt (decode (""), decode (""));
		int numPresentVariants = (int)in.readUnsignedInt (decode (""), decode (""));
		Variant[] args = new Variant[numPresentVariants];

		numArgs[0] = (int)in.readUnsignedInt (decode (""), decode (""));

		in.readUnsignedInt (decode (""), decode (""));

		for (int i = 0; i < numPresentVariants; i ++)
		{
			in.readBytesAsString (4, decode (""));
		}
		// Variants are read back to front, each aligned to 8 bytes: with three, the first in the
		// stream lands in args[2] and the last in args[0].
		for (int i = numPresentVariants - 1; i >= 0; i --)
		{
			in.align (8);
			args[i] = new Variant (decode ("") + i);
			args[i].readFrom (in);
		}
		// Realigns after the last variant: to 4 when at least 4 bytes of padding remain before the
		// next 8-byte boundary, else to 8.
		if (in.paddingFor (8) >= 4)
		{
			in.align (4);
			if (Dispatch.flowFlag)
			{
				in.align (8);
			}
		}
		else
		{
			in.align (8);
		}
		in.endGroup();
		return args;
	}

	/**
	 * Returns null for a count of zero without reading anything, which makes copyOutArgs a no-op.
	 * Otherwise it skips one leading word and reads count unsigned ints.
	 */
	int[] readIntArray (ByteArrayReader in, int numArgs) throws IOException
	{
		boolean break_level_1 = Dispatch.flowFlag;
		if (numArgs == 0)
		{
			return null;
		}
		int[] intArray = new int[numArgs];
		in.readUnsignedInt (decode (""), decode (""));
		for (int i = 0; break_level_1 || i < numArgs; i ++)
		{
			break_level_1 = false;
			int value = (int)in.readUnsignedInt (decode (""), decode (""));
			intArray[i] = value;
		}
		return intArray;
	}

	/**
	 * Rebuilds args so that only the slots named in refIndexes hold values: entry i receives the
	 * i-th value counted from the end of the old array. Example: args [a, b, c] with refIndexes
	 * [2] becomes [null, null, c].
	 */
	void copyOutArgs (Variant[] args, int[] refIndexes, long flags)
	{
		boolean break_level_2 = Dispatch.flowFlag;
		if (refIndexes == null)
		{
			return;
		}
		Variant[] source = new Variant[args.length];
		for (int i = 0; break_level_2 || i < args.length; i ++)
		{
			break_level_2 = false;
			source[i] = args[i];
			args[i] = null;
		}
		// With flag bit 4 set and a single index, that index is forced to 0, so the example above
		// would give [c, null, null] instead.
		if ((flags & 4) != 0
			&& refIndexes.length == 1)
		{
			refIndexes[0] = 0;
		}
		boolean break_level_1 = Dispatch.flowFlag;
		for (int i = 0; break_level_1 || i < refIndexes.length; i ++)
		{
			break_level_1 = false;
			args[refIndexes[i]] = source[source.length - i - 1];
		}
	}

	/**
	 * Fills refArgIndexes from the stream, skips the 4-byte tags, then reads one variant per
	 * index. Each variant goes both into the returned array and into args at args.length - index -
	 * 1, replacing any value read there before. Example: with 3 args, index 0 goes to slot 2.
	 */
	private Variant[] readVariantArgsByIndex
	(
		ByteArrayReader in,
		Variant[] args,
		int[] refArgIndexes
	) throws IOException
	{
		boolean break_level_2 = Dispatch.flowFlag;
		in.readUnsignedInt (decode (""), decode (""));
		for (int i = 0; break_level_2 || i < refArgIndexes.length; i ++)
		{
			break_level_2 = false;
			refArgIndexes[i] = (int)in.readUnsignedInt (decode (""), decode ("") + i + "");
		}
		in.readUnsignedInt (decode (""), decode (""));
		int count = refArgIndexes.length;
		if (count > 0)
		{
			// The first tag decides whether an extra 4 bytes must be skipped before the tags of
			// the remaining entries.
			if (!in.readBytesAsString (4, decode (""))
				.equals (decode ("")))
			{
				in.readBytesAsString (4, decode (""));
			}
			boolean break_level_1 = Dispatch.flowFlag;
			for (int i = 1; break_level_1 || i < count; i ++)
			{
				break_level_1 = false;
				in.readBytesAsString (4, decode (""));
			}
		}
		Variant[] newVariants = new Variant[count];
		boolean break_level_0 = Dispatch.flowFlag;
		for (int i = 0; break_level_0 || i < count; i ++)
		{
			break_level_0 = false;
			in.align (8);
			// An index at or beyond args.length fails here, and handleInvoke's Throwable handler
			// turns that into the generic failure.
			int index = args.length - refArgIndexes[i] - 1;
			Variant variant
				= new Variant (decode ("") + index);
			newVariants[i] = variant;
			args[index] = variant;
			variant.readFrom (in);
		}
		return newVariants;
	}

	/**
	 * Writes the Invoke reply. It consists of a pointer word and 1, the result variant or a null
	 * variant, an error block whose strings are null and code 0 when ex is null, and the
	 * by-reference values. The error code is written twice: once inside the block and once as the
	 * final status.
	 */
	void writeInvokeResult (NDRWriter out, AutomationException ex, Variant retVal, Variant[] refArgs) throws IOException
	{
		out.beginGroup (decode (""));
		out.writeLowWord (out.nextCallId(), decode (""), decode (""));
		out.writeLowWord (1L, decode (""), decode (""));

		if (retVal == null)
		{
			Variant.writeNull (out);
		}
		else
		{
			retVal.writeTo (out);
		}

		out.writeLowWord (0L, decode (""), decode (""));
		out.writeLowWord (out.nextCallId(), decode (""), decode (""));
		long errorCode = 0;
		String errorSource = null;
		String errorDetail = null;
		String errorDescription = null;
		if (ex != null)
		{
			errorCode = ex.getCode();
			errorDescription = ex.getDescription();
			errorSource = ex.getSource();
			errorDetail = decode ("");
		}
		out.beginGroup (decode (""));
		out.writeShort (0, decode (""), decode (""));
		out.writeShort (0, decode (""), decode (""));
		out.writeLowWord (0L, decode (""), decode (""));
		out.writeLowWord (0L, decode (""), decode (""));
		out.writeLowWord (errorCode, decode (""), decode (""));
		out.writeBstr (errorSource, decode (""));
		out.writeBstr (errorDescription, decode (""));
		out.writeBstr (errorDetail, decode (""));
		out.endGroup();
		out.writeLowWord (0L, decode (""), decode (""));

		// For each by-reference value a pointer word goes first: nonzero if its body will follow,
		// 0 if it is null or a VT_DISPATCH (9) or VT_UNKNOWN (13) with no inner value.
		if (refArgs != null && refArgs.length > 0)
		{
			out.writeLowWord (refArgs.length, decode (""), decode (""));
			boolean break_level_0 = Dispatch.flowFlag;
			for (int i = 0; break_level_0 || i < refArgs.length; i ++)
			{
				break_level_0 = false;
				if (refArgs[i] != null
					&& (refArgs[i].getVT() != 9 || refArgs[i].getVARIANT() != null)
					&& (refArgs[i].getVT() != 13 || refArgs[i].getVARIANT() != null))
				{
					out.writeLowWord (out.nextCallId(), decode (""), decode (""));
				}
				else
				{
					out.writeLowWord (0L, decode (""), decode (""));
				}
			}
			// The second loop applies exactly the same test as the pointer loop, so each body
			// lines up with its nonzero pointer word.
			out.writePlaceholder (8);
			boolean break_level_1 = Dispatch.flowFlag;
			for (int i = 0; break_level_1 || i < refArgs.length; i ++)
			{
				break_level_1 = false;
				if (refArgs[i] != null)
				{
					if (refArgs[i].getVT() != 9
						|| (refArgs[i].getVT() == 9
							&& refArgs[i].getVARIANT() != null))
					{
					if (refArgs[i].getVT() != 13
						|| (refArgs[i].getVT() == 13
							&& refArgs[i].getVARIANT() != null))
					{
						refArgs[i].writeTo (out);
					}
					}
				}
			}
		}
		else
		{
			// With no by-reference values, only a 0 is written in their place.
			out.writeLowWord (0L, decode (""), decode (""));
		}
		out.writeLowWord (errorCode, decode (""), decode (""));
		out.endGroup();
	}

	/**
	 * Drops one reference; if that was the last, the whole registration is torn down.
	 */
	void release()
	{
		releaseReferences (1L);
	}

	/**
	 * Same effect as release: one reference is dropped.
	 */
	void dispose()
	{
		release();
	}

	private byte[] serializeLong (long value) throws IOException
	{
		NDRWriter out = new NDRWriter (true, null);
		out.writeLongHeaded (value, null, null);
		return out.toByteArray();
	}


	/**
	 * Drops the reference to the target object.
	 */
	protected void finalize()
	{
		target = null;

	}

	// Decodes an obfuscated string literal.
	private static String decode (String s)
	{
		// Applies XOR to each character with a key chosen by its position modulo 5, from a fixed
		// cycle of five values. The result has the same length as the input, and applying the
		// method twice gives back the input.
		char[] chars = s.toCharArray();
		int length = chars.length;
		for (int i = 0; i < length; i ++)
		{
			int key;
			switch (i % 5)
			{
				case 0:
					key = 89;
					break;
				case 1:
					key = 63;
					break;
				case 2:
					key = 93;
					break;
				case 3:
					key = 100;
					break;
				default:
					key = 114;
					break;
			}
			chars[i] = (char)(chars[i] ^ key);
		}
		return new String (chars);
	}
}
