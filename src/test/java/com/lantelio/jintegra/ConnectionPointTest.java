/*
 * Exercises event subscription against an object this JVM exports over loopback. Each test gets a
 * client reference from Loopback.export and then takes one step of the connection-point protocol:
 * the container query, FindConnectionPoint, or the ConnectionPoint constructor. The unadvise and
 * enumeration tests use no socket at all. They write a request body, or feed hand-built reply
 * bytes to readBody, and check both the decoded fields and that the reader ends empty. Every
 * export opens pooled connections that closeConnections shuts once the class is done.
 */
package com.lantelio.jintegra;

import static org.junit.jupiter.api.Assertions.*;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

/**
 * Listening to a remote object's events. The client asks the object for its
 * IConnectionPointContainer, whose IID is hidden (empty): writing it into the
 * RemQueryInterface request is where the call stops. Past it, the server finds no
 * connection point; and a ConnectionPoint made from a reference runs its licence
 * hook, whose class name is hidden too.
 */
class ConnectionPointTest
{
	/**
	 * Runs once after all tests, closing the connections each export added to BindContext's shared
	 * pool so they do not outlive this class.
	 */
	@AfterAll
	static void closeConnections() throws Exception
	{
		Loopback.unpool();
	}

	static final Uuid IID = new Uuid("8e2f3041-0001-4d77-9c99-0123456789ab");

	/**
	 * Exported target for every test here; its listener methods have empty bodies because the
	 * tests only need an object to reference.
	 */
	public static class Source
	{
		public void addActionListener(java.awt.event.ActionListener l) {}
		public void removeActionListener(java.awt.event.ActionListener l) {}
	}

	/**
	 * Renders the full stack trace as text so tests can compare where frame names occur.
	 * printStackTrace lists the innermost frame first, so a smaller index means a deeper call.
	 */
	static String trace(Throwable t)
	{
		StringWriter s = new StringWriter();
		t.printStackTrace(new PrintWriter(s));
		return s.toString();
	}

	@Test
	void subscribingStopsAtTheHiddenContainerIid() throws Exception
	{
		StdObjRef ref = Loopback.export(new Source(), IID);
		StringIndexOutOfBoundsException e = assertThrows(StringIndexOutOfBoundsException.class,
			() -> new ConnectionPointContainer(ref, null));
		String trace = trace(e);
		// Proves the nesting of the calls: the constructor wrote the RemQueryInterface request
		// body, and that body wrote the Uuid that threw.
		assertTrue(trace.indexOf("Uuid.writeTo") < trace.indexOf("RemQueryInterfaceRequest.writeBody"), trace);
		assertTrue(trace.indexOf("RemQueryInterfaceRequest.writeBody") < trace.indexOf("ConnectionPointContainer.<init>"), trace);
	}

	// past the container's QI (its reference as the server makes it): with no sink class
	// registered for the event IID (InterfaceDesc), the server finds no connection point
	@Test
	void findConnectionPointIsAnsweredWithoutAConnectionPoint() throws Exception
	{
		StdObjRef ref = Loopback.export(new Source(), IID);
		// Marshals the same object again for the container interface, giving the reference the
		// server itself would build, so the client-side query is skipped.
		StdObjRef container = ObjectRegistry.marshal(ref.getObject(), InterfaceIds.IID_ICONNECTION_POINT_CONTAINER, null);
		FindConnectionPoint find = new FindConnectionPoint(IID);
		RuntimeException e = assertThrows(RuntimeException.class,
			() -> container.invoke(find, InterfaceIds.IID_ICONNECTION_POINT_CONTAINER, null));
		// Compares the exact class: a subclass such as AutomationException would pass assertThrows
		// but fail here. The top frame must be readBody, meaning the failure came while decoding
		// the reply.
		assertEquals(RuntimeException.class, e.getClass());
		assertEquals("readBody", e.getStackTrace()[0].getMethodName());
		// After the failed read, the request holds no connection point.
		assertNull(find.getConnectionPoint());
	}

	@Test
	void unadviseSendsItsCookieAndRaisesARefusal() throws Exception
	{
		UnAdvise unadvise = new UnAdvise(new Long(7));
		// Sets the COM version that writeBody puts into the ORPCTHIS.
		unadvise.setVersion(5, 7);
		NDRWriter out = VariantTest.writer();
		unadvise.writeBody(out);
		byte[] body = out.toByteArray();
		assertEquals(36, body.length);						// ORPCTHIS, dwCookie
		// The cookie follows the 32-byte ORPCTHIS directly: the body is 36 bytes, and 36 - 4 = 32
		// is where the little-endian value 7 is read.
		assertEquals(7, ByteArrayReader.decodeUint32(true, body, 32));

		NDRWriter reply = VariantTest.writer();
		reply.writeLowWord(0L, null, null);					// ORPCTHAT
		reply.writeLowWord(0L, null, null);
		reply.writeLowWord(0x80040200L, null, null);		// CONNECT_E_NOCONNECTION
		// The HRESULT at the end of the reply is raised as the exception's code instead of being
		// returned.
		AutomationException e = assertThrows(AutomationException.class,
			() -> unadvise.readBody(VariantTest.reader(reply.toByteArray())));
		assertEquals(0x80040200L, e.getCode());
	}

	// IEnumConnections::Next as the server answers it: CONNECTDATA (pUnk, dwCookie), the
	// sinks' references, the count fetched and S_OK
	@Test
	void enumConnectionsNextKeepsTheConnectionsItReads() throws Exception
	{
		DualStringArray bindings = StdObjRefTest.bindings();
		// The reply is built word by word in the order readBody consumes it, so any field it skips
		// or over-reads breaks the available() check below.
		NDRWriter reply = VariantTest.writer();
		reply.writeLowWord(0L, null, null);					// ORPCTHAT
		reply.writeLowWord(0L, null, null);
		reply.writeLowWord(1L, null, null);					// max, offset, actual
		reply.writeLowWord(0L, null, null);
		reply.writeLowWord(1L, null, null);
		// The single CONNECTDATA entry's two 32-bit words come before the sink's OBJREF.
		reply.writeLowWord(3L, null, null);
		reply.writeLowWord(3L, null, null);
		// The sink's reference is written with oid 42 so the test can tell it apart once it is
		// read back.
		new StdObjRef(42L, 0x1122L, bindings, StdObjRefTest.IPID).writeTo(reply, IID, false);
		reply.writeLowWord(1L, null, null);
		reply.writeLowWord(0L, null, null);
		// A BatchRefsRequest for one reference reads the Next reply.
		BatchRefsRequest next = new BatchRefsRequest(1);
		ByteArrayReader in = VariantTest.reader(reply.toByteArray());
		next.readBody(in);
		// Zero bytes left shows readBody consumed everything, including the trailing count and
		// status.
		assertEquals(0, in.available());
		assertEquals(1, next.getRefs().size());
		StdObjRef sink = (StdObjRef)next.getRefs().firstElement();
		assertEquals(42L, sink.oid);
		assertEquals(StdObjRefTest.IPID, sink.getUuid());
	}

	@Test
	void connectionPointRunsItsLicenceHookFirst() throws Exception
	{
		StdObjRef ref = Loopback.export(new Source(), IID);
		// Constructing from a reference fails with NoClassDefFoundError, which comes from loading
		// the licence hook's class inside the constructor.
		assertThrows(NoClassDefFoundError.class, () -> new ConnectionPoint(ref));
	}
}
