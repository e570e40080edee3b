/*
 * Holds the static local endpoint used for incoming RPC connections and creates one RpcConnection
 * per accepted connection. init runs once: it gets a PDUManager from Manager.get, registers a
 * handler, starts it on the port, then records the manager's host names and port. It also builds
 * one "host[port]" binding per host and finally initializes ServiceRegistry. newConnection reads
 * the static hosts and port each time it is called, so values set later through the setters apply
 * to later connections.
 */
package com.lantelio.jintegra;

import com.lantelio.spi.ConnectionHandler;
import com.lantelio.spi.Manager;
import com.lantelio.spi.PDUFeedable;
import com.lantelio.spi.PDUManager;

import java.io.OutputStream;
import java.net.InetAddress;

class LocalConnectionHandler implements ConnectionHandler
{
	private static String[] stringBindings;

	private static String[] localHosts = null;

	private static int localPort;

	/**
	 * Set to true before any setup step, so an init that throws is not retried.
	 */
	static boolean initialized = false;

	/**
	 * Both fields start non-null, so the loadClass calls in init run only if a field has been set
	 * to null.
	 */
	static Class managerClass = LocalConnectionHandler.class;
	static Class handlerClass = PDUManager.class;

	public static void setLocalHosts(String[] newLocalHosts)
	{
		localHosts = newLocalHosts;
	}

	public static void setLocalPort(int newLocalPort)
	{
		localPort = newLocalPort;
	}

	public static String[] getLocalHosts()
	{
		return localHosts;
	}

	public static int getLocalPort()
	{
		return localPort;
	}

	public static String[] getStringBindings()
	{
		return stringBindings;
	}


	public PDUFeedable newConnection(OutputStream out, InetAddress endPoint,
									 int port)
	{
		return new RpcConnection(out, localHosts, localPort, endPoint, port);
	}

	static synchronized void init(int port)
	{
		if(initialized) return;

		initialized = true;

		if(managerClass == null) managerClass =
				loadClass(decryptString(""));
		if(handlerClass == null) handlerClass =
				loadClass(decryptString(""));

		// A null manager causes a RuntimeException, with initialized already true.
		PDUManager impl = (PDUManager)Manager.get(managerClass, handlerClass);

		if(impl == null)
		{
			throw new RuntimeException(ErrorMessages.NO_SPI_SOCKET_MANAGER);
		}

		// the handler is in place before the first connection is accepted
		impl.registerConnectionHandler(new LocalConnectionHandler());

		impl.init(port);

		// These overwrite any values set earlier through the setters, and the bindings below are
		// built from them.
		localHosts = impl.getLocalHostNames();
		localPort = impl.getLocalPort();

		// For example, hosts {"a", "b"} and port 5000 give the bindings "a[5000]" and "b[5000]",
		// in host order.
		stringBindings = new String[localHosts.length];

		for(int ctr = 0; ctr < localHosts.length; ++ctr)
		{
			// network address and endpoint ([MS-DCOM] 2.2.19.3)
			stringBindings[ctr] = localHosts[ctr] + "[" + localPort + "]";
		}

		ServiceRegistry.initialize();
	}

	static Class loadClass(String clsName)
	{
		try
		{
			return Class.forName(clsName);
		}
		catch (ClassNotFoundException ex)
		{
			throw new NoClassDefFoundError(ex.getMessage());
		}
	}

	/**
	 * Works like the other decode helpers (XOR by index mod 5), but with its own five values.
	 */
	private static String decryptString(String s) {
		char[] cs = s.toCharArray();
		int l = cs.length;
		for(int i=0; i < l; ++i)
		{
			int m = i % 5;
			char c;
			switch (m)
			{
				case 0:
					c = (char)(cs[i] ^ 2);
					cs[i] = c;
					break;
				case 1:
					c = (char)(cs[i] ^ 108);
					cs[i] = c;
					break;
				case 2:
					c = (char)(cs[i] ^ 19);
					cs[i] = c;
					break;
				case 3:
					c = (char)(cs[i] ^ 74);
					cs[i] = c;
					break;
				default:
					c = (char)(cs[i] ^ 21);
					cs[i] = c;
					break;
			}
		}
		return new String(cs);
	}
}
