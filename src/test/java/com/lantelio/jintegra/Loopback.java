/*
 * Each export marshals the target in this JVM, reads its OBJREF back as a client would, and then
 * puts three bound connections for the reference's bindings into BindContext's static pool. Client
 * code then finds ready connections without binding. The opened sockets are kept in a static list
 * that unpool closes.
 */
package com.lantelio.jintegra;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.net.Socket;
import java.util.Hashtable;
import java.util.Vector;

// Test helper for the client-side tests: the server side of this JVM behind its licence
// check (the code's own accept loop on a loopback socket), and client connections
// to it as BindContext.create leaves them once bound, since the client's own bind
// stops at the hidden NDR transfer syntax.
final class Loopback
{
	private static Vector sockets = new Vector();

	/**
	 * Reflective access to a private field: it sets the field when value is non-null and then
	 * returns its current value. A null value therefore only reads the field, and a null o reaches
	 * a static field.
	 */
	private static Object field(Object o, Class c, String name, Object value) throws Exception
	{
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		if (value != null)
			f.set(o, value);
		return f.get(o);
	}

	// a bound connection to the server in BindContext's pool for the binding, with the
	// interfaces given (hidden ones included: they all are the one empty Uuid) on its context
	static void pool(DualStringArray binding, Uuid[] iids) throws Exception
	{
		Socket s = new Socket("127.0.0.1", Pdus.serverPort());
		sockets.addElement(s);
		// Sends a bind and reads the server's reply before the context is built, so the socket is
		// already bound when the reader thread takes it over.
		s.getOutputStream().write(Pdus.bind(11, 1, 5840, 1));
		PduManagerTest.readPdu(s.getInputStream());
		Constructor c = BindContext.class.getDeclaredConstructor(DualStringArray.class, AuthInfo.class);
		c.setAccessible(true);
		BindContext context = (BindContext) c.newInstance(binding, null);
		field(context, BindContext.class, "out", s.getOutputStream());
		field(context, BindContext.class, "callId", new Long(1));
		// The PDU manager reads replies on a daemon thread, so an open connection never keeps the
		// JVM alive.
		Thread t = new Thread(new PDUManagerImpl(context, s));
		t.setDaemon(true);
		t.start();
		Vector contexts = (Vector) field(null, BindContext.class, "contexts", null);
		contexts.addElement(context);
		// Every pooled context, not only the new one, gets IRemUnknown and the requested IIDs
		// mapped to context id 0.
		for (int i = 0; i < contexts.size(); i++)
		{
			Hashtable ids = (Hashtable) field(contexts.elementAt(i), BindContext.class, "contextIds", null);
			ids.put(InterfaceIds.IID_IREM_UNKNOWN, new Integer(0));
			for (int j = 0; j < iids.length; j++)
				ids.put(iids[j], new Integer(0));
		}
	}

	// closes the pooled connections, which leave the pool as they close
	static void unpool() throws Exception
	{
		for (int i = 0; i < sockets.size(); i++)
			((Socket) sockets.elementAt(i)).close();
		sockets.removeAllElements();
	}

	// the reference a client reads off the wire for an object this JVM exports
	static StdObjRef export(Object target, Uuid iid) throws Exception
	{
		// Makes the same serverPort call that pool uses, before anything is marshalled.
		Pdus.serverPort();
		StdObjRef local = ObjectRegistry.marshal(target, null, null);
		NDRWriter out = new NDRWriter(true, null);
		// Alignment is on for both writer and reader, so the padding written is the padding read.
		out.setAlignmentEnabled(true);
		local.writeTo(out, iid, false);
		ByteArrayReader in = new ByteArrayReader(true, new ByteArrayInputStream(out.toByteArray()), null);
		in.setAlignmentEnabled(true);
		StdObjRef ref = new StdObjRef(false, in);
		// Three connections are pooled for every exported reference.
		for (int i = 0; i < 3; i++)
			pool(ref.bindings, new Uuid[] {iid});
		return ref;
	}
}
