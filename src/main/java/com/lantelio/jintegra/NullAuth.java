/*
 * A shared Auth singleton for calls without authentication. It reports authentication level 1, and
 * its negotiate, challenge and authenticate steps each throw a RuntimeException, so it must never
 * be driven through a handshake.
 */
package com.lantelio.jintegra;

import java.io.IOException;

// No authentication: the PDUs carry no auth verifier.
final class NullAuth extends Auth
{
	static final NullAuth instance = new NullAuth();

	int getAuthnLevel()
	{
		return 1;
	}

	void writeNegotiate(NDRWriter out) throws IOException
	{
		throw new RuntimeException(ErrorMessages.INVALID_USE_OF_NULL_AUTH);
	}

	void readChallenge(ByteArrayReader in) throws IOException
	{
		throw new RuntimeException(ErrorMessages.INVALID_USE_OF_NULL_AUTH);
	}

	void writeAuthenticate(NDRWriter out) throws IOException
	{
		throw new RuntimeException(ErrorMessages.INVALID_USE_OF_NULL_AUTH);
	}
}
