/*
 * Checks the NTLM pieces in three ways: against fixed vectors, against the server's accept and
 * refuse decisions, and through PDUs fed to an RpcConnection whose output lands in a byte stream.
 * PureAuth writes NEGOTIATE and AUTHENTICATE and computes the responses; NTLMAuthenticate checks
 * them. authBind builds the authenticated bind that the last two tests feed before anything else.
 */
package com.lantelio.jintegra;

import static com.lantelio.jintegra.NdrStreamTest.hex;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

// NTLMv1 on the client (PureAuth, AuthInfo) and its check on the server (NTLMAuthenticate).
class NtlmTest {
	static final AuthInfo ACCOUNT = new AuthInfo("Domain", "User", "Password");

	// [MS-NLMP] 4.2.2: NTOWFv1, LMOWFv1 and the NTLMv1 responses to server challenge 0123456789abcdef
	@Test
	void hashesAndResponsesMatchTheSpecificationVectors() {
		assertArrayEquals(hex("a4f49c406510bdcab6824ee7c30fd852"), ACCOUNT.getNtHash());
		assertArrayEquals(hex("e52cac67419a9a224a3b108f3fa6cb6d"), ACCOUNT.getLmHash());
		PureAuth auth = new PureAuth(ACCOUNT);
		byte[] challenge = hex("0123456789abcdef");
		assertArrayEquals(hex("67c43011f30298a2ad35ece64f16331c44bdbed927841f94"), auth.ntResponseForChallenge(challenge));
		assertArrayEquals(hex("98def7b87f88aa5dafe2df779688a172def11c7d5ccdef13"), auth.computeLmResponse(challenge));
	}

	@Test
	void serverAcceptsTheRightPasswordAndRefusesAWrongOne() {
		// The server takes its account as one Domain\User:Password string.
		NTLMAuthenticate server = new NTLMAuthenticate("Domain\\User:Password");
		byte[] challenge = server.negotiate();
		assertEquals(8, challenge.length);
		PureAuth right = new PureAuth(ACCOUNT);
		PureAuth wrong = new PureAuth(new AuthInfo("Domain", "User", "Passw0rd"));
		// Domain and user match in any case. One valid response is enough, and the other may be
		// empty.
		assertTrue(server.authenticate("DOMAIN", "user", right.ntResponseForChallenge(challenge), new byte[0]));
		assertTrue(server.authenticate("Domain", "User", new byte[0], right.computeLmResponse(challenge)));
		assertFalse(server.authenticate("Domain", "User", wrong.ntResponseForChallenge(challenge),
				wrong.computeLmResponse(challenge)));
		// The right response for a different user is refused.
		assertFalse(server.authenticate("Domain", "Other", right.ntResponseForChallenge(challenge), new byte[0]));
		// After close, even the right response is refused.
		server.close();
		assertFalse(server.authenticate("Domain", "User", right.ntResponseForChallenge(challenge), new byte[0]));
	}

	// The messages PureAuth writes, the last in rpc_auth_3; their signature text is
	// hidden (empty), so each starts with the signature's terminating NUL alone.
	@Test
	void negotiateAndAuthenticateMessages() throws Exception {
		PureAuth auth = new PureAuth(ACCOUNT);
		NDRWriter w = new NDRWriter(true, null);
		auth.write(w); // before the challenge: NEGOTIATE
		byte[] negotiate = w.toByteArray();
		// Offset 1 skips the signature's NUL, so the next word is the message type.
		ByteArrayReader r = new ByteArrayReader(true, new ByteArrayInputStream(negotiate, 1, negotiate.length - 1), null);
		assertEquals(1, r.readUnsignedInt(null, null)); // message type
		assertEquals(0xb203, r.readUnsignedInt(null, null)); // flags

		// CHALLENGE: signature, type 2, target name, flags (unicode), challenge
		NDRWriter c = new NDRWriter(true, null);
		// The fields sit where the CHALLENGE layout expects them: type 2 at 8, an empty target
		// name (length, maximum, offset 40) at 12, flags at 20, and the challenge at 24.
		c.writeBytes(new byte[8], 0, 8, null);
		c.writeLowWord(2, null, null);
		c.writeShortLabeled(0, null, null);
		c.writeShortLabeled(0, null, null);
		c.writeLowWord(40, null, null);
		c.writeLowWord(0x8201, null, null);
		c.writeBytes(hex("0123456789abcdef"), 0, 8, null);
		auth.read(new ByteArrayReader(true, new ByteArrayInputStream(c.toByteArray()), null));

		// The 5 given here comes back as the last word of the 16 bytes from offset 12.
		PduMessage message = new PduMessage(auth, 5);
		w = new NDRWriter(true, null);
		message.write(w); // rpc_auth_3 carrying the AUTHENTICATE
		byte[] pdu = w.toByteArray();
		// Byte 2 of the header is the PDU type: 16 here for rpc_auth_3, and 12 for the bind_ack
		// below.
		assertEquals(16, pdu[2]);
		assertArrayEquals(hex("00000000 00000000 0a020000 05000000"), Arrays.copyOfRange(pdu, 12, 28));
		byte[] a = Arrays.copyOfRange(pdu, 28, pdu.length);
		assertEquals(a.length, message.getLength());
		// The AUTHENTICATE starts after the one-byte signature, so its type 3 is at offset 1 and
		// its two response lengths are at 5 and 13.
		assertEquals(3, ByteArrayReader.decodeUint32(true, a, 1));
		assertEquals(24, a[5]); // LmChallengeResponse length
		assertEquals(24, a[13]); // NtChallengeResponse length
		// The payload ends with domain, user, host and the two 24-byte responses. Stepping back 48
		// bytes, then 2 bytes for each host-name character and each of the 10 characters of
		// DomainUser, lands on the domain; the next 20 bytes decode to DomainUser.
		String tail = new String(a, a.length - 48 - 2 * (AuthInfo.getHostName().length() + 10), 20, "UTF-16LE");
		assertEquals("DomainUser", tail);
		byte[] lm = new byte[24], nt = new byte[24];
		System.arraycopy(a, a.length - 48, lm, 0, 24);
		System.arraycopy(a, a.length - 24, nt, 0, 24);
		assertArrayEquals(auth.computeLmResponse(hex("0123456789abcdef")), lm);
		assertArrayEquals(auth.ntResponseForChallenge(hex("0123456789abcdef")), nt);
	}

	// A bind with an NTLM NEGOTIATE of these flags ([MS-NLMP] 2.2.1.1)
	static byte[] authBind(long flags) throws Exception {
		NDRWriter w = new NDRWriter(true, null);
		byte[] bind = Pdus.bind(11, 1, 5840, 1);
		w.writeBytes(bind, 0, bind.length, null);
		w.writeBytes(hex("0a020000 01000000"), 0, 8, null); // sec_trailer
		w.writeBytes(new byte[8], 0, 8, null); // signature
		w.writeLowWord(1, null, null);
		w.writeLowWord(flags, null, null);
		byte[] b = w.toByteArray();
		// Patches the header lengths: the whole PDU, and 16 bytes of auth data (8 signature, 4
		// type, 4 flags).
		RpcPduHeader.writeLengths(b, b.length, 16, true);
		return b;
	}

	// NTLMSSP_REQUEST_TARGET: the bind_ack's auth trailer ends with the target name's count, here none
	@Test
	void bindAckCountsTheTargetName() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Pdus.feed(Pdus.connection(out), authBind(0x205));
		byte[] ack = out.toByteArray();
		// The last word of the bind_ack's auth trailer is the target name count, 0.
		assertEquals(12, ack[2]);
		assertEquals(0, ByteArrayReader.decodeUint32(true, ack, ack.length - 4));
	}

	// A bind with an NTLM NEGOTIATE, then rpc_auth_3 with an AUTHENTICATE ([MS-NLMP] 2.2.1.3):
	// the server reads the caller's names from it. No account is set for the check (its setting's
	// name is hidden), so the caller counts as not authenticated.
	@Test
	void authenticateOfAuth3NamesTheCaller() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		RpcConnection c = Pdus.connection(out);
		// Unlike 0x205 above, 0x201 leaves the 0x4 bit clear.
		Pdus.feed(c, authBind(0x201));
		assertEquals(12, out.toByteArray()[2]);

		NDRWriter w = new NDRWriter(true, null);
		new RpcPduHeader(16, 3, 1).write(w);
		w.writeBytes(hex("00000000 00000000 0a020000 01000000"), 0, 16, null); // call_id, pad, sec_trailer
		w.writeBytes(new byte[8], 0, 8, null); // signature
		w.writeLowWord(3, null, null);
		// Each entry is written as length, maximum and offset, in the order LM, NT, domain, user,
		// workstation, session key. Offsets count from the 8-byte signature: 8 + 4 + 48 + 4 = 64
		// for the domain. 12 bytes of Domain reach 76 for User, 8 more reach 84 for W, then the
		// two responses sit at 86 and 110 and end at 134.
		int[][] fields = { { 24, 86 }, { 24, 110 }, { 12, 64 }, { 8, 76 }, { 2, 84 }, { 0, 134 } };
		for (int i = 0; i < fields.length; i++) {
			w.writeShortLabeled(fields[i][0], null, null);
			w.writeShortLabeled(fields[i][0], null, null);
			w.writeLowWord(fields[i][1], null, null);
		}
		w.writeLowWord(0x201, null, null);
		w.writeChars("DomainUserW", null);
		w.writeBytes(new byte[48], 0, 48, null);
		byte[] b = w.toByteArray();
		// The auth length is everything after the first 28 bytes: the header plus the call id, pad
		// and sec_trailer written above.
		RpcPduHeader.writeLengths(b, b.length, b.length - 28, true);
		Pdus.feed(c, b);

		final StringBuffer caller = new StringBuffer();
		ConnectionListener listener = new ConnectionListener() {
			public boolean newConnection(InetAddress address, String domain, String user, boolean authenticated) {
				caller.append(domain + '\\' + user + ' ' + authenticated);
				return true;
			}

			public void connectionClosed(InetAddress address) {
			}
		};
		// The listener is static, so it is removed in finally and never records other tests'
		// connections.
		RpcConnection.addConnectionListener(listener);
		try {
			Pdus.serverPort();
			Pdus.feed(c, Pdus.request(0x03, 2, 3, new byte[0], 0));
		} finally {
			RpcConnection.removeConnectionListener(listener);
		}
		assertEquals("Domain\\User false", caller.toString());
	}
}
