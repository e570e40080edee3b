package com.lantelio.jintegra;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;

// Test helper: builds client PDUs with the code's own writer, splits a server's
// output into PDUs, and sets the server up as it stands after its licence check.
final class Pdus {
	// any transfer syntax: the server echoes the one offered
	static final Uuid SYNTAX = new Uuid("11111111-2222-3333-4444-555555555555");
	static final Uuid IID = new Uuid("99999999-8888-7777-6666-555555555555");

	static byte[] bind(int type, long callId, int maxRecv, int transferSyntaxes) throws IOException {
		NDRWriter w = new NDRWriter(true, null);
		new RpcPduHeader(type, 3, callId).write(w);
		w.writeShortLabeled(5840, null, null);
		w.writeShortLabeled(maxRecv, null, null);
		w.writeLowWord(0, null, null);
		w.writeByteLabeled(1, null, null);
		w.writeByteLabeled(0, null, null);
		w.writeShortLabeled(0, null, null);
		w.writeShortLabeled(0, null, null);
		w.writeByteLabeled(transferSyntaxes, null, null);
		w.writeByteLabeled(0, null, null);
		w.writeUuid(IID, null);
		w.writeLowWord(0, null, null);
		for (int i = 0; i < transferSyntaxes; i++) {
			w.writeUuid(SYNTAX, null);
			w.writeLowWord(2, null, null);
		}
		byte[] b = w.toByteArray();
		RpcPduHeader.writeLengths(b, b.length, 0, true);
		return b;
	}

	static byte[] request(int flags, long callId, int opnum, byte[] stub, int allocHint) throws IOException {
		NDRWriter w = new NDRWriter(true, null);
		new RpcPduHeader(0, flags, callId).write(w);
		w.writeLowWord(allocHint, null, null);
		w.writeShortLabeled(0, null, null);
		w.writeShortLabeled(opnum, null, null);
		w.writeBytes(stub, 0, stub.length, null);
		byte[] b = w.toByteArray();
		RpcPduHeader.writeLengths(b, b.length, 0, true);
		return b;
	}

	static RpcConnection connection(ByteArrayOutputStream out) {
		return new RpcConnection(out, new String[] { "127.0.0.1" }, 4444, InetAddress.getLoopbackAddress(), 5555);
	}

	static void feed(RpcConnection c, byte[] pdu) throws IOException {
		c.newPDU(new ByteArrayInputStream(pdu));
	}

	// the PDUs of a byte stream, by their frag_length
	static byte[][] split(byte[] stream) throws IOException {
		java.util.Vector v = new java.util.Vector();
		for (int at = 0; at < stream.length;) {
			byte[] head = new byte[16];
			System.arraycopy(stream, at, head, 0, 16);
			int len = RpcPduHeader.readFragLength(head, true);
			byte[] pdu = new byte[len];
			System.arraycopy(stream, at, pdu, 0, len);
			v.addElement(pdu);
			at += len;
		}
		byte[][] pdus = new byte[v.size()][];
		v.copyInto(pdus);
		return pdus;
	}

	private static ServerSocket server;

	// The code's own accept loop on 127.0.0.1, given a server socket as
	// PDUManagerImpl.startListening does once its licence check has passed.
	static synchronized int serverPort() throws Exception {
		if (server == null) {
			server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
			serverStateBehindLicence(server.getLocalPort());
			Field handler = PDUManagerImpl.class.getDeclaredField("connectionHandler");
			handler.setAccessible(true);
			handler.set(null, new LocalConnectionHandler());
			Constructor c = PDUManagerImpl.class.getDeclaredConstructor(ServerSocket.class);
			c.setAccessible(true);
			Thread t = new Thread((Runnable) c.newInstance(server));
			t.setDaemon(true);
			t.start();
		}
		return server.getLocalPort();
	}

	// LocalConnectionHandler's state as its init leaves it once the listener
	// runs: the object layer (OxidResolver) starts from it.
	static synchronized void serverStateBehindLicence(int port) throws Exception {
		if (LocalConnectionHandler.getStringBindings() != null)
			return;
		LocalConnectionHandler.initialized = true;
		LocalConnectionHandler.setLocalHosts(new String[] { "127.0.0.1" });
		LocalConnectionHandler.setLocalPort(port);
		Field f = LocalConnectionHandler.class.getDeclaredField("stringBindings");
		f.setAccessible(true);
		f.set(null, new String[] { "127.0.0.1[" + port + "]" });
	}
}
