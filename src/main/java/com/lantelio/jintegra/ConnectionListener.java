/*
 * Receives the caller's address and NTLM result for each new connection, and later the address
 * when that connection closes.
 */
package com.lantelio.jintegra;

import java.net.InetAddress;

// Told of each connection to this DCOM server and of its closing;
// a connection it refuses is closed.
interface ConnectionListener {
	boolean newConnection(InetAddress address, String domain, String user, boolean authenticated);

	void connectionClosed(InetAddress address);
}
