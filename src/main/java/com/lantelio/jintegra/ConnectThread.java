/*
 * Opens a client TCP socket as a privileged action, binding to a chosen local port when one is
 * given. It applies the read timeout and the TCP_NODELAY setting kept by PDUManagerImpl. It then
 * starts a daemon thread running a new PDUManagerImpl that reads PDUs from the socket and passes
 * them to the given PDUFeedable. The caller receives the socket's output stream for sending.
 */
package com.lantelio.jintegra;

import com.lantelio.spi.PDUFeedable;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.PrivilegedExceptionAction;

class ConnectThread implements PrivilegedExceptionAction {
  private final int localPort;
  private final String host;
  private final int port;
  private final int timeoutMillis;
  private final PDUManagerImpl manager;
  private final PDUFeedable feedable;

  ConnectThread(PDUManagerImpl manager, int localPort, String host, int port,
      int timeoutMillis, PDUFeedable feedable) {
    this.manager = manager;
    this.localPort = localPort;
    this.host = host;
    this.port = port;
    this.timeoutMillis = timeoutMillis;
    this.feedable = feedable;
  }

  /**
   * A localPort of -1 lets the system choose the local port; any other value binds that port on
   * the address from InetAddress.getLocalHost().
   */
  public Object run() throws IOException {
    Socket localSocket =
        localPort == -1
            ? new Socket(host, port)
            : new Socket(host, port, InetAddress.getLocalHost(), localPort);
  
    // Per Socket.setSoTimeout, a timeout of zero makes reads block indefinitely.
    localSocket.setSoTimeout(timeoutMillis);
    localSocket.setTcpNoDelay(PDUManagerImpl.isTcpNoDelay());
    // When settings ask for it, the reader thread joins the main thread group; a SecurityException
    // from that falls back to the default group.
    if (SystemSettings.useMainThreadGroup()) {
      try {
        Thread x  = new Thread(ExecutorThread.getMainThreadGroup(), new PDUManagerImpl(feedable,
            localSocket), decryptString(""));
        // Daemon, so the reader thread does not keep the JVM running on its own.
        x.setDaemon(true);
        x.start();
      }
      catch (SecurityException se) {
        Thread x = new Thread(new PDUManagerImpl(feedable,
            localSocket), decryptString(""));
        x.setDaemon(true);
        x.start();
      }
    }
    else {
      Thread x = new Thread(new PDUManagerImpl(feedable,
          localSocket), decryptString(""));
      x.setDaemon(true);
      x.start();
    }

    // Returned only after the reader thread is started, so replies written to this stream can
    // already be received.
    return localSocket.getOutputStream();
  }

  private static String decryptString(String str) {
    char[] ca = str.toCharArray();
    int c, l = ca.length; for (int x=0; x<l; x++) { c = x%5; ca[x] = (char)((int) ca[x] ^ (int)(c==0?9:(c==1?49:(c==2?57:(c==3?72:116)))) ); } return new String(ca);
  }
}
