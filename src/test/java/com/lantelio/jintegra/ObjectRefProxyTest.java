package com.lantelio.jintegra;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.EventListener;
import java.util.EventObject;
import java.util.Vector;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

// A Java object exported with ObjectRegistry.marshal serves IDispatch;
// a Java event source serves its connection point.
class ObjectRefProxyTest {
	static ObjectCalls server;
	static final Uuid ANY_IID = new Uuid("0badcafe-0000-1111-2222-333344445555");
	static final Uuid EVENTS_IID = new Uuid("5e5e5e5e-0000-1111-2222-333344445555");

	@BeforeAll
	static void start() throws Exception {
		server = new ObjectCalls();
	}

	public static class Calculator {
		public int add(int a, int b) {
			return a + b;
		}

		public String concat(String a, String b) {
			return a + b;
		}

		public int divide(int a, int b) {
			return a / b;
		}
	}

	// an IDispatch method's reply: ORPCTHAT, then the fields the test reads
	static ObjectCalls.Call call(final Object[] written, final long[] read) {
		return new ObjectCalls.Call() {
			void write(NDRWriter w) throws IOException {
				for (int i = 0; i < written.length; i++) {
					if (written[i] instanceof Uuid)
						w.writeUuid((Uuid) written[i], null);
					else if (written[i] instanceof String)
						w.writeChars((String) written[i], null);
					else
						w.writeLowWord(((Number) written[i]).longValue(), null, null);
				}
			}

			void read(ByteArrayReader r) throws IOException {
				for (int i = 0; i < read.length; i++)
					read[i] = r.readUnsignedInt(null, null);
			}
		};
	}

	static long[] getIDsOfNames(Uuid ipid, String name) throws Exception {
		long[] reply = new long[3];
		String s = name + '\0';
		server.invoke(ipid, 5, call(new Object[] { ANY_IID, 1, 7, s.length(), 0, s.length(), s, 1, 1033 }, reply));
		return reply; // count, DISPID, HRESULT
	}

	// IDispatch::Invoke, DISPATCH_METHOD, of a method taking two ints: its result and HRESULT
	static ObjectCalls.Call invoke(final int dispid, final int a, final int b, final Variant[] result, final long[] hresult) {
		return new ObjectCalls.Call() {
			void write(NDRWriter w) throws IOException {
				w.writeLowWord(dispid, null, null);
				w.writeUuid(ANY_IID, null);
				w.writeLowWord(1033, null, null);
				w.writeLowWord(1, null, null); // DISPATCH_METHOD
				w.writeLowWord(1, null, null); // rgvarg
				w.writeLowWord(0, null, null); // rgdispidNamedArgs
				w.writeLowWord(2, null, null);
				w.writeLowWord(0, null, null);
				w.writeLowWord(2, null, null);
				w.writeLowWord(2, null, null);
				w.writeLowWord(3, null, null);
				new Variant("b", 3, new Integer(b)).writeTo(w); // the last argument first
				new Variant("a", 3, new Integer(a)).writeTo(w);
				w.writeLowWord(0, null, null); // cVarRef
				w.writeLowWord(0, null, null);
				w.writeLowWord(0, null, null);
			}

			void read(ByteArrayReader r) throws IOException {
				r.readUnsignedInt(null, null);
				r.readUnsignedInt(null, null);
				r.align(8);
				result[0] = new Variant("result");
				result[0].readFrom(r);
				byte[] rest = new byte[r.available()];
				r.readFully(rest, null);
				hresult[0] = ByteArrayReader.decodeUint32(true, rest, rest.length - 4);
			}
		};
	}

	@Test
	void getIDsOfNamesAndInvokeRunTheJavaMethod() throws Exception {
		StdObjRef ref = ObjectRegistry.marshal(new Calculator(), null, null);

		long[] ids = getIDsOfNames(ref.ipid, "Add");
		assertEquals(0, ids[2]);
		int dispid = (int) ids[1];
		assertEquals(dispid, getIDsOfNames(ref.ipid, "ADD")[1]);

		Variant[] result = new Variant[1];
		long[] hresult = new long[1];
		server.invoke(ref.ipid, 6, invoke(dispid, 2, 3, result, hresult));
		assertEquals(new Integer(5), result[0].getVARIANT());
		assertEquals(0, hresult[0]);
	}

	@Test
	void idispatchErrorsAnswerTheirHresults() throws Exception {
		StdObjRef ref = ObjectRegistry.marshal(new Calculator(), null, null);
		long[] reply = getIDsOfNames(ref.ipid, "nope");
		assertEquals(0x80020006L, reply[2]); // DISP_E_UNKNOWNNAME
		assertEquals(0xFFFFFFFFL, reply[1]);

		reply = new long[3];
		server.invoke(ref.ipid, 5, call(new Object[] { ANY_IID, 2, 0, 0 }, reply));
		assertEquals(0x80020007L, reply[2]); // DISP_E_NONAMEDARGS: one name at a time

		// a method that throws: its EXCEPINFO reply first reads a property whose name is
		// hidden (System.getProperty("") throws), so the call faults with RPC_E_UNEXPECTED
		int divide = (int) getIDsOfNames(ref.ipid, "divide")[1];
		ErrorCodeException f = assertThrows(ErrorCodeException.class,
				() -> server.invoke(ref.ipid, 6, invoke(divide, 1, 0, new Variant[1], new long[1])));
		assertEquals(0x8001FFFFL, f.getErrorCode());

		reply = new long[2];
		server.invoke(ref.ipid, 3, call(new Object[0], reply)); // GetTypeInfoCount
		assertEquals(0, reply[0]);
		assertEquals(0x80004001L, reply[1]); // E_NOTIMPL
		server.invoke(ref.ipid, 4, call(new Object[] { 0, 1033 }, reply)); // GetTypeInfo
		assertEquals(0x8002000BL, reply[1]); // DISP_E_BADINDEX
	}

	// DISPPARAMS: a named argument takes the place its DISPID names, but a property put's value is argument 0
	@Test
	void namedArgumentsGoWhereTheirDispidsSay() throws Exception {
		ObjectRefProxy proxy = ObjectRegistry.findByUuid(ObjectRegistry.marshal(new Calculator(), null, null).ipid);
		Variant a = new Variant("a");
		Variant b = new Variant("b");
		Variant[] args = { a, b };
		proxy.copyOutArgs(args, new int[] { 1 }, 1); // DISPATCH_METHOD
		assertSame(b, args[1]);
		args = new Variant[] { a };
		proxy.copyOutArgs(args, new int[] { -3 }, 4); // DISPATCH_PROPERTYPUT, DISPID_PROPERTYPUT
		assertSame(a, args[0]);
	}

	public interface TickListener extends EventListener {
		void tick(EventObject e);
	}

	public static class Clock {
		Vector listeners = new Vector();

		public void addTickListener(TickListener l) {
			listeners.addElement(l);
		}

		public void removeTickListener(TickListener l) {
			listeners.removeElement(l);
		}

		void fire() {
			for (int i = 0; i < listeners.size(); i++)
				((TickListener) listeners.elementAt(i)).tick(new EventObject(this));
		}
	}

	// stands where a generated sink proxy would: passes the events to the client's sink
	public static class TickSink extends Dispatch implements TickListener {
		static Vector received = new Vector();

		public TickSink(StdObjRef sink) throws IOException {
			super(sink, null);
		}

		public void tick(EventObject e) {
			received.addElement(getObjRef());
		}
	}

	@Test
	void adviseAndUnadviseOnAJavaEventSource() throws Exception {
		InterfaceDesc.descriptors.put(EVENTS_IID, new InterfaceDesc(EVENTS_IID, TickSink.class, null, 7, null));
		Clock clock = new Clock();
		StdObjRef container = ObjectRegistry.marshal(clock, InterfaceIds.IID_ICONNECTION_POINT_CONTAINER, null);
		ObjectRefProxy proxy = ObjectRegistry.findByUuid(container.ipid);

		// FindConnectionPoint makes the connection point (its reply names the hidden IID_ICONNECTION_POINT)
		server.call(container.ipid, 4, call(new Object[] { EVENTS_IID }, new long[0]));
		DispatchBridge bridge = (DispatchBridge) proxy.bridgesByIid.get(EVENTS_IID);
		assertNotNull(bridge);
		final Uuid cpIpid = (Uuid) bridge.getIpid();
		assertSame(proxy, ObjectRegistry.findByUuid(cpIpid));

		// Advise: the client's sink
		final StdObjRef sink = ObjectRegistry.marshal(new Object(), null, null);
		final long[] cookie = new long[2];
		server.invoke(cpIpid, 5, new ObjectCalls.Call() {
			void write(NDRWriter w) throws IOException {
				w.writeLowWord(1, null, null);
				sink.writeTo(w, ANY_IID, false);
			}

			void read(ByteArrayReader r) throws IOException {
				cookie[0] = r.readUnsignedInt(null, null);
				cookie[1] = r.readUnsignedInt(null, null);
			}
		});
		assertEquals(0, cookie[1]);
		assertEquals(1, clock.listeners.size());
		clock.fire();
		assertEquals(1, TickSink.received.size());
		assertEquals(sink.ipid, ((StdObjRef) TickSink.received.elementAt(0)).ipid);

		long[] reply = new long[1];
		server.invoke(cpIpid, 6, call(new Object[] { cookie[0] }, reply));
		assertEquals(0, reply[0]);
		assertTrue(clock.listeners.isEmpty());
		server.invoke(cpIpid, 6, call(new Object[] { cookie[0] }, reply));
		assertEquals(0x80040200L, reply[0]); // CONNECT_E_NOCONNECTION
	}
}
