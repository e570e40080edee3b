package com.lantelio.jintegra;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

// Test helper: one bound server connection (as it stands behind the licence
// check) that takes requests written by the code's own Rpc classes, with or
// without an object IPID, and gives back the reply to read with them.
final class ObjectCalls {
	final ByteArrayOutputStream out = new ByteArrayOutputStream();
	final RpcConnection connection;
	private long callId = 100;

	ObjectCalls() throws Exception {
		Pdus.serverStateBehindLicence(4444);
		connection = Pdus.connection(out);
		Pdus.feed(connection, Pdus.bind(11, 1, 5840, 1));
	}

	// a request body given in place of an Rpc's: ORPCTHIS, then the body; ORPCTHAT, then the reply
	abstract static class Call extends Rpc {
		Call() {
			setVersion(5, 7);
		}

		String getOperationName() {
			return "";
		}

		int getOpnum() {
			return 0;
		}

		void writeBody(NDRWriter w) throws IOException {
			writeBindRequest(w);
			write(w);
		}

		void readBody(ByteArrayReader r) throws IOException {
			readResponse(r);
			read(r);
		}

		abstract void write(NDRWriter w) throws IOException;

		abstract void read(ByteArrayReader r) throws IOException;
	}

	// the reply stub of a call on an object IPID (null: on the OXID resolver); the fault status as a reply of 4 bytes
	synchronized byte[] call(Uuid ipid, int opnum, Rpc rpc) throws Exception {
		NDRWriter body = new NDRWriter(true, null);
		body.setAlignmentEnabled(true);
		body.reserve(ipid == null ? 24 : 40);
		rpc.writeBody(body);
		byte[] stub = body.toByteArray();

		NDRWriter w = new NDRWriter(true, null);
		new RpcPduHeader(0, ipid == null ? 0x03 : 0x83, ++callId).write(w);
		w.writeLowWord(stub.length, null, null);
		w.writeShortLabeled(0, null, null);
		w.writeShortLabeled(opnum, null, null);
		if (ipid != null)
			w.writeUuid(ipid, null);
		w.writeBytes(stub, 0, stub.length, null);
		byte[] pdu = w.toByteArray();
		RpcPduHeader.writeLengths(pdu, pdu.length, 0, true);

		out.reset();
		Pdus.feed(connection, pdu);
		// object calls run on the executor: wait for the last fragment
		byte[][] pdus = null;
		for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(10)) {
			byte[] b = out.toByteArray();
			if (b.length >= 16) {
				pdus = Pdus.split(b);
				if ((pdus[pdus.length - 1][3] & 0x02) != 0)
					break;
			}
			pdus = null;
		}
		if (pdus == null)
			throw new IOException("no reply");
		ByteArrayOutputStream reply = new ByteArrayOutputStream();
		for (int i = 0; i < pdus.length; i++) {
			if (RpcPduHeader.readCallId(pdus[i], true) != callId)
				throw new IOException("reply to another call");
			fault = pdus[i][2] == 3;
			reply.write(pdus[i], 24, pdus[i].length - 24);
		}
		return reply.toByteArray();
	}

	boolean fault;

	// the call, then the reply read by the Rpc
	void invoke(Uuid ipid, int opnum, Rpc rpc) throws Exception {
		byte[] reply = call(ipid, opnum, rpc);
		if (fault)
			throw new ErrorCodeException(ByteArrayReader.decodeUint32(true, reply, 0));
		rpc.readBody(VariantTest.reader(reply));
	}
}
