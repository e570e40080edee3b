/*
 * The network layer: init starts on a port, a registered ConnectionHandler receives incoming
 * connections, and openConnection dials out and feeds the peer's PDUs to the given PDUFeedable.
 */
package com.lantelio.spi;

import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;

/** Listens for and opens DCE/RPC connections. */
public interface PDUManager {
   void init(int port);

   String[] getLocalHostNames();

   int getLocalPort();

   void registerConnectionHandler(ConnectionHandler handler);

   OutputStream openConnection(String host, int port, int localPort, int timeout, PDUFeedable feedable) throws BindException, IOException;
}
