/*
 * Feeds bind and alter_context PDUs, built by Pdus, into a server RpcConnection that writes to an
 * in-memory stream. It then parses what was written with RpcPduHeader and the bind and bind-ack
 * parsers. Each test builds a fresh connection. In the alter_context test, a bind is fed first and
 * its reply discarded before the alter_context is sent.
 */
package com.lantelio.jintegra;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

// Bind and alter_context answered by the server connection.
class RpcBindTest {
	@Test
	void bindIsAnsweredWithABindAck() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Packet type 11 is a DCE RPC bind; its call id 7 and fragment size 5840 are checked below
		// to come back in the ack.
		Pdus.feed(Pdus.connection(out), Pdus.bind(11, 7, 5840, 1));
		byte[] ack = out.toByteArray();

		ByteArrayReader r = new ByteArrayReader(true, new ByteArrayInputStream(ack), null);
		RpcPduHeader header = new RpcPduHeader(r);
		assertEquals(12, header.getPacketType());
		assertEquals(7, header.getCallId());
		// The frag length in the header covers every byte written, so the server sent exactly one
		// PDU.
		assertEquals(ack.length, header.getFragLength());
		// 60 bytes break down as: 16 of common header; 8 of max_xmit_frag, max_recv_frag and
		// assoc_group; the sec_addr's 2-byte length and port text, padded to offset 32; 4 bytes of
		// result count and reserved; a 4-byte result and reason; then the 20-byte transfer syntax
		// read below from offset 40.
		assertEquals(60, ack.length);
		RpcBindPdu pdu = new RpcBindPdu(r, header, null);
		assertEquals(5840, pdu.getMaxXmitFrag());
		assertEquals(1, pdu.getAssocGroup());
		// sec_addr is the listening port, the transfer syntax is echoed
		assertEquals("4444", new String(ack, 26, 4));
		ByteArrayReader tail = new ByteArrayReader(true, new ByteArrayInputStream(ack, 40, 20), null);
		assertEquals(Pdus.SYNTAX, tail.readUuid(null, null));
		// 2 is the syntax version echoed after the UUID.
		assertEquals(2, tail.readUnsignedInt(null, null));
	}

	@Test
	void alterContextIsAnsweredWithAnAlterContextResp() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		RpcConnection c = Pdus.connection(out);
		Pdus.feed(c, Pdus.bind(11, 1, 5840, 1));
		// Drops the bind_ack so the buffer holds only the answer to the alter_context.
		out.reset();
		Pdus.feed(c, Pdus.bind(14, 2, 5840, 1));
		byte[] resp = out.toByteArray();
		ByteArrayReader r = new ByteArrayReader(true, new ByteArrayInputStream(resp), null);
		RpcPduHeader header = new RpcPduHeader(r);
		// 15 is alter_context_resp, sent with the call id of the alter_context, not that of the
		// bind.
		assertEquals(15, header.getPacketType());
		assertEquals(2, header.getCallId());
		// An alter_context_resp body has the bind_ack layout, so the check is that RpcBindAckPdu
		// parses it without an exception.
		new RpcBindAckPdu(r, header);

		// an auth verifier behind it is passed over ([MS-RPCE] 2.2.2.11)
		byte[] withAuth = Arrays.copyOf(resp, resp.length + 16);
		// The header's lengths are rewritten so the frag length takes in the 16 appended bytes;
		// the parser has to step over them rather than read them as body.
		RpcPduHeader.writeLengths(withAuth, withAuth.length, 8, true);
		r = new ByteArrayReader(true, new ByteArrayInputStream(withAuth), null);
		new RpcBindAckPdu(r, new RpcPduHeader(r));
	}

	@Test
	void aContextWithMoreThanOneTransferSyntaxIsRefused() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		RuntimeException e = assertThrows(RuntimeException.class,
				() -> Pdus.feed(Pdus.connection(out), Pdus.bind(11, 1, 5840, 2)));
		// assertSame: the exception carries the ErrorMessages constant itself, not just equal
		// text.
		assertSame(ErrorMessages.RPC_BIND_ERROR, e.getMessage());
		// The refusal comes before any reply, so nothing at all is written.
		assertEquals(0, out.size());
	}
}
