/*
 * Tests BindContext after its bind. bound() builds a context through reflection, with its output
 * swapped for a byte buffer and the Pdus.IID context already registered, so no network or bind
 * exchange is needed. Answers go in through newPDU as whole PDUs built by response(), and
 * receiveFragments collects them by call id. The tests check how a 12000-byte request is split,
 * how fragments are collected and how waiting fails after a close, and they round-trip a
 * DualStringArray through NDR.
 */
package com.lantelio.jintegra;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.Hashtable;
import java.util.Vector;

import org.junit.jupiter.api.Test;

// The client side past its bind: a call sent in fragments of the negotiated
// size, and the answer's fragments collected by call id.
class BindContextTest {
	// a context as create leaves it once bound to Pdus.IID, writing to out
	static BindContext bound(ByteArrayOutputStream out) throws Exception {
		// The private constructor needs a DualStringArray with one string binding; nothing ever
		// connects to it, because out is replaced below.
		DualStringArray binding = new DualStringArray();
		binding.addStringBinding(7, "127.0.0.1[1]");
		Constructor c = BindContext.class.getDeclaredConstructor(DualStringArray.class, AuthInfo.class);
		c.setAccessible(true);
		BindContext context = (BindContext) c.newInstance(binding, null);
		Field f = BindContext.class.getDeclaredField("out");
		f.setAccessible(true);
		f.set(context, out);
		f = BindContext.class.getDeclaredField("contextIds");
		f.setAccessible(true);
		((Hashtable) f.get(context)).put(Pdus.IID, new Integer(0));
		// Marks the context as taken, as create would for its caller.
		context.inUse = true;
		return context;
	}

	static byte[] response(int flags, long callId, byte[] stub) throws IOException {
		NDRWriter w = new NDRWriter(true, null);
		// Builds one response PDU: a header of packet type 2 with the given flags and call id,
		// then the stub length, two zero shorts and the stub.
		new RpcPduHeader(2, flags, callId).write(w);
		w.writeLowWord(stub.length, null, null);
		w.writeShortLabeled(0, null, null);
		w.writeShortLabeled(0, null, null);
		w.writeBytes(stub, 0, stub.length, null);
		byte[] b = w.toByteArray();
		// writeLengths patches the total length into the header once the byte count is known.
		RpcPduHeader.writeLengths(b, b.length, 0, true);
		return b;
	}

	@Test
	void aCallGoesOutInFragmentsOfTheMaximumSize() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		BindContext context = bound(out);
		// the answer: an ORPCTHAT with no extensions
		context.newPDU(new ByteArrayInputStream(response(0x03, 1, new byte[8])));
		byte[] stub = new byte[12000];
		for (int i = 0; i < stub.length; i++)
			stub[i] = (byte) i;
		Request request = new Request(6, stub, "call", Pdus.IID);
		// This first request on the context gets call id 1, the id the queued answer carries.
		request.invoke(context, null, 0, Pdus.IID);

		// split cuts the written bytes into PDUs using their length fields.
		byte[][] pdus = Pdus.split(out.toByteArray());
		assertEquals(3, pdus.length);
		int[] flags = { 0x01, 0x00, 0x02 };
		// Each fragment is a 24-byte header plus at most 5816 stub bytes, so full fragments are
		// 5840 bytes. 12000 − 2 × 5816 = 368 stub bytes remain, so the last fragment is 392 bytes.
		int[] lengths = { 5840, 5840, 24 + 12000 - 2 * 5816 };
		ByteArrayOutputStream sent = new ByteArrayOutputStream();
		for (int i = 0; i < 3; i++) {
			// Byte 2 is the packet type, 0 for a request. Byte 3 holds the flags: 0x01 on the
			// first fragment, none on the middle one, 0x02 on the last.
			assertEquals(0, pdus[i][2]);
			assertEquals(flags[i], pdus[i][3]);
			assertEquals(lengths[i], pdus[i].length);
			assertEquals(1, RpcPduHeader.readCallId(pdus[i], true));
			// Offset 16 carries the full stub size, 12000, in every fragment, and byte 22 carries
			// the operation number, 6 here.
			assertEquals(12000, ByteArrayReader.decodeUint32(true, pdus[i], 16));
			assertEquals(6, pdus[i][22]);
			// Joining the bodies that follow the 24-byte headers must give back the stub in order.
			sent.write(pdus[i], 24, pdus[i].length - 24);
		}
		assertArrayEquals(stub, sent.toByteArray());
		// The answer's 8 stub bytes become the request's response data.
		assertArrayEquals(new byte[8], request.getResponseData());
	}

	@Test
	void answersAreCollectedByCallIdUntilTheirLastFragment() throws Exception {
		BindContext context = bound(new ByteArrayOutputStream());
		// Call 4 arrives in two fragments, with call 5's single-fragment answer arriving between
		// them.
		byte[] first = response(0x01, 4, new byte[] { 1 });
		byte[] other = response(0x03, 5, new byte[] { 9 });
		byte[] last = response(0x02, 4, new byte[] { 2 });
		context.newPDU(new ByteArrayInputStream(first));
		context.newPDU(new ByteArrayInputStream(other));
		context.newPDU(new ByteArrayInputStream(last));
		// Call 4's fragments come back in the order they arrived, ending with the one flagged
		// 0x02, while call 5's answer stays queued under its own id.
		Vector v = context.receiveFragments(new Long(4));
		assertEquals(2, v.size());
		assertArrayEquals(first, (byte[]) v.elementAt(0));
		assertArrayEquals(last, (byte[]) v.elementAt(1));
		assertArrayEquals(other, (byte[]) context.receiveFragments(new Long(5)).firstElement());

		// After the connection closes, waiting for a call that has no answer fails with the
		// disconnect message. assertSame checks that the message is the constant itself.
		context.connectionClosed();
		IOException e = assertThrows(IOException.class, () -> context.receiveFragments(new Long(6)));
		assertSame(ErrorMessages.DCOM_TO_REMOTE_OBJ_DISCONNECTED_IN_WAIT_FOR_RESPONSE, e.getMessage());
	}

	// [MS-DCOM] 2.2.19: the bindings a client connects by, in wide characters ending in NULs
	@Test
	void bindingsReadBackWithTheirHostAndPort() throws Exception {
		DualStringArray dsa = new DualStringArray();
		dsa.addStringBinding(7, "127.0.0.1[135]");
		dsa.addSecurityBinding(10, 0xffff, "");
		NDRWriter w = new NDRWriter(true, null);
		dsa.write(w);
		byte[] b = w.toByteArray();
		int entries = 1 + 14 + 1 + 1 + 2 + 1 + 1;
		// The first two little-endian 16-bit values are the entry count, 21, and the offset where
		// the security bindings start, 17.
		assertEquals(entries, b[0] | b[1] << 8);
		assertEquals(1 + 14 + 1 + 1, b[2] | b[3] << 8);
		// The total is 4 header bytes plus 2 × 21 entry bytes, or 46 bytes.
		assertEquals(4 + 2 * entries, b.length);
		DualStringArray back = new DualStringArray(new ByteArrayReader(true, new ByteArrayInputStream(b), null));
		assertEquals("127.0.0.1", back.getName());
		// The number in brackets comes back from getObjectId.
		assertEquals(135, back.getObjectId());
		// rewind restarts the walk over the bindings, so next gives the first host again.
		back.rewind();
		assertEquals("127.0.0.1", back.next());
	}
}
