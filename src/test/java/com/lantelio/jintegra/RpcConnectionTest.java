/*
 * Drives a server RpcConnection through Pdus with requests after a bind, and reads the replies
 * back by splitting the output stream into PDUs. The bind fixes the largest fragment the server
 * may send, which decides how the response to a two-fragment request is cut. Replies are checked
 * at fixed offsets of the DCE RPC response and fault layouts. A class-wide connection listener is
 * shown refusing a call and being told of the close.
 */
package com.lantelio.jintegra;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

// Requests reassembled from their fragments, dispatched, answered in
// fragments of the client's size, and faults.
class RpcConnectionTest {
	@BeforeAll
	static void server() throws Exception {
		Pdus.serverPort();
	}

	/**
	 * Reads the unsigned 32-bit field at a byte offset of a PDU, as a long so values above 2^31
	 * stay positive.
	 */
	static long uint32(byte[] pdu, int at) {
		return ByteArrayReader.decodeUint32(true, pdu, at);
	}

	// IObjectExporter::ServerAlive (opnum 3) in two fragments; the client takes 26-byte fragments
	@Test
	void twoFragmentRequestIsAnsweredInFragments() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		RpcConnection c = Pdus.connection(out);
		// With 26-byte fragments, the 24-byte response header (16 common, 4 alloc_hint, 2
		// p_cont_id, 1 cancel_count, 1 reserved) leaves 2 stub bytes per fragment, so the 4-byte
		// result needs two.
		Pdus.feed(c, Pdus.bind(11, 1, 26, 1));
		out.reset();

		// Flag 0x01 marks the first fragment and 0x02 the last; both fragments share call id 5, so
		// the connection joins their stubs into one call.
		Pdus.feed(c, Pdus.request(0x01, 5, 3, new byte[] { 1, 2, 3, 4 }, 8));
		assertEquals(0, out.size()); // nothing before the last fragment
		Pdus.feed(c, Pdus.request(0x02, 5, 3, new byte[] { 5, 6, 7, 8 }, 8));

		byte[][] pdus = Pdus.split(out.toByteArray());
		assertEquals(2, pdus.length);
		ByteArrayOutputStream stub = new ByteArrayOutputStream();
		for (int i = 0; i < pdus.length; i++) {
			assertEquals(2, pdus[i][2]); // response
			// The first response fragment carries the first-fragment flag and the second the
			// last-fragment flag, mirroring the request.
			assertEquals(i == 0 ? 0x01 : 0x02, pdus[i][3]);
			assertEquals(5, RpcPduHeader.readCallId(pdus[i], true));
			// alloc_hint is the full 4-byte stub in every fragment, not that fragment's share.
			assertEquals(4, uint32(pdus[i], 16)); // alloc_hint: the whole stub
			assertTrue(pdus[i].length <= 26);
			// Each fragment's stub starts after the 24-byte header; appending them rebuilds the
			// whole result.
			stub.write(pdus[i], 24, pdus[i].length - 24);
		}
		assertArrayEquals(new byte[4], stub.toByteArray()); // S_OK
	}

	@Test
	void aFailingCallIsAnsweredWithAFault() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		RpcConnection c = Pdus.connection(out);
		Pdus.feed(c, Pdus.bind(11, 1, 5840, 1));
		out.reset();
		// 0x03 sets both flags, making this a single-fragment request; opnum 77 names no method,
		// so the call fails.
		Pdus.feed(c, Pdus.request(0x03, 9, 77, new byte[0], 0));
		byte[][] pdus = Pdus.split(out.toByteArray());
		assertEquals(1, pdus.length);
		assertEquals(3, pdus[0][2]); // fault
		assertEquals(0x03, pdus[0][3]);
		assertEquals(9, RpcPduHeader.readCallId(pdus[0], true));
		// 32 bytes are the 24-byte header, the 4-byte status and 4 reserved bytes.
		assertEquals(32, pdus[0].length);
		assertEquals(1745, uint32(pdus[0], 24)); // RPC_S_PROCNUM_OUT_OF_RANGE
	}

	@Test
	void connectionListenersAreToldAndMayRefuse() throws Exception {
		final StringBuffer seen = new StringBuffer();
		ConnectionListener refuse = new ConnectionListener() {
			public boolean newConnection(InetAddress address, String domain, String user, boolean authenticated) {
				// Records 'n' only for a loopback caller, so a wrong address shows up in the
				// recorded string.
				seen.append(address.isLoopbackAddress() ? 'n' : '?');
				return false;
			}

			public void connectionClosed(InetAddress address) {
				seen.append('c');
			}
		};
		// Listeners are registered on the class and reach every connection, so this one is removed
		// in finally before it can refuse connections in other tests.
		RpcConnection.addConnectionListener(refuse);
		try {
			RpcConnection c = Pdus.connection(new ByteArrayOutputStream());
			Pdus.feed(c, Pdus.bind(11, 1, 5840, 1));
			// The bind is accepted; the refusal surfaces at the first request, as an IOException.
			IOException e = assertThrows(IOException.class, () -> Pdus.feed(c, Pdus.request(0x03, 2, 3, new byte[0], 0)));
			assertSame(ErrorMessages.CONNECTION_LISTENER_REJECTED_CONNECTION, e.getMessage());
			c.connectionClosed();
			// One newConnection call, then one connectionClosed call, in that order.
			assertEquals("nc", seen.toString());
		} finally {
			RpcConnection.removeConnectionListener(refuse);
		}
	}
}
