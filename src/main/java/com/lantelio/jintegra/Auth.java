/*
 * Base class for a three-step handshake. write sends the negotiate message until read has consumed
 * a challenge, and the authenticate message after that. A thread-local slot holds the Auth of the
 * connection the thread calls on, falling back to NullAuth.instance when none was set.
 */
package com.lantelio.jintegra;

import java.io.IOException;

/** The authentication of a client connection: its bind carries the first
  * message, the bind_ack the server's answer, and rpc_auth_3 the last. */
public abstract class Auth
{
	private static ThreadLocal current = new ThreadLocal();

	/**
	 * Set by read and never cleared, so one instance serves a single handshake.
	 */
	private boolean challenged;

	// The authentication of the connection the current thread calls on.
	static Auth current()
	{
		Auth auth = (Auth) current.get();
		return auth == null ? NullAuth.instance : auth;
	}

	static void setCurrent(Auth auth)
	{
		current.set(auth);
	}

	// RPC_C_AUTHN_LEVEL_CONNECT, the level the bind asks for
	int getAuthnLevel()
	{
		return 2;
	}

	// The negotiation before the server's challenge is read, the answer after it.
	void write(NDRWriter out) throws IOException
	{
		if (challenged)
			writeAuthenticate(out);
		else
			writeNegotiate(out);
	}

	void read(ByteArrayReader in) throws IOException
	{
		readChallenge(in);
		challenged = true;
	}

	abstract void writeNegotiate(NDRWriter out) throws IOException;

	abstract void readChallenge(ByteArrayReader in) throws IOException;

	abstract void writeAuthenticate(NDRWriter out) throws IOException;
}
