package com.lantelio.jintegra;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

// Listening and a client connection on 127.0.0.1, behind the licence check
// (LicenseGateTest shows it refusing): the code's own accept loop (Pdus.serverPort).
class PduManagerTest {
	static int port;

	@BeforeAll
	static void acceptLoop() throws Exception {
		port = Pdus.serverPort();
	}

	static byte[] readPdu(InputStream in) throws Exception {
		DataInputStream data = new DataInputStream(in);
		byte[] head = new byte[16];
		data.readFully(head);
		byte[] pdu = new byte[RpcPduHeader.readFragLength(head, true)];
		System.arraycopy(head, 0, pdu, 0, 16);
		data.readFully(pdu, 16, pdu.length - 16);
		return pdu;
	}

	@Test
	void acceptedConnectionsAreServed() throws Exception {
		Socket s = new Socket("127.0.0.1", port);
		try {
			s.setSoTimeout(10000);
			OutputStream out = s.getOutputStream();
			out.write(Pdus.bind(11, 1, 5840, 1));
			byte[] ack = readPdu(s.getInputStream());
			assertEquals(12, ack[2]);
			assertEquals(Integer.toString(LocalConnectionHandler.getLocalPort()), new String(ack, 26, ack[24]));
			out.write(Pdus.request(0x03, 2, 3, new byte[0], 0)); // ServerAlive
			byte[] response = readPdu(s.getInputStream());
			assertEquals(2, response[2]);
			assertEquals(2, RpcPduHeader.readCallId(response, true));
			assertEquals(0, ByteArrayReader.decodeUint32(true, response, 24));
		} finally {
			s.close();
		}
	}

	// The client connects through openConnection and ConnectThread; its bind stops
	// at writing the NDR transfer syntax, whose hidden text is empty.
	@Test
	void clientConnectsAndItsBindStopsAtTheHiddenTransferSyntax() {
		DualStringArray binding = new DualStringArray();
		binding.addStringBinding(7, "127.0.0.1[" + port + "]");
		assertEquals("127.0.0.1", binding.getName());
		assertEquals(port, binding.getObjectId());
		assertThrows(StringIndexOutOfBoundsException.class, () -> BindContext.create(binding, Pdus.IID, null));
	}
}
