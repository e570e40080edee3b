/*
 * Callback through which PDUManager hands each new connection's output stream, peer address and
 * port to code returning the PDUFeedable for that connection.
 */
package com.lantelio.spi;

import java.io.OutputStream;
import java.net.InetAddress;

/** Gives each accepted connection the PDUFeedable that serves it. */
public interface ConnectionHandler {
   PDUFeedable newConnection(OutputStream out, InetAddress endPoint, int port);
}
