package com.lantelio.jintegra;

import com.dorrotor.license.Container;
import com.dorrotor.license.LicenseException;
import com.lantelio.spi.ConnectionHandler;
import com.lantelio.spi.PDUFeedable;
import com.lantelio.spi.PDUManager;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.AccessController;
import java.security.PrivilegedActionException;

/**
 * This class implements the DCE/RPC PDU server connection handling.
 * 
 */
public class PDUManagerImpl implements PDUManager, Runnable, LicensedComponent {

	/** the buffer size for incoming PDUs */
	private static final int BUFFER_SIZE = 5840;

	// used for server connections
	private ServerSocket serverSocket;

	private PDUFeedable feedable;

	private Socket socket;

	private static ConnectionHandler connectionHandler;

	private static int localPort = SystemSettings.pickPort(-1);

	private static String[] localHostNames;

	private static int soTimeout = 0;

	private static boolean tcpNoDelay = SystemSettings.readTcpNoDelay();

	private static boolean licenseVerified = false;

	private static boolean initialized = false;

	/**
	 * Constructs a new PDUManagerImpl instance.
	 */
	public PDUManagerImpl() {}

	/**
	 * Constructs a new PDUManagerImpl instance to handle incoming connections.
	 * 
	 * @param serverSocket
	 *            the server socket for serviced incoming connections
	 */
	private PDUManagerImpl(ServerSocket serverSocket) {
		this.serverSocket = serverSocket;
	}

	/**
	 * Constructs a new PDUManagerImpl instance to handle incoming connectionless
	 * and callback pdus for an opened socket.
	 * 
	 * @param feedable
	 *            the handler of the PDUs read from the socket
	 * @param socket
	 *            the socket to listen to
	 */
	PDUManagerImpl(PDUFeedable feedable, Socket socket) {
		this.feedable = feedable;
		this.socket = socket;
	}

	// Checks the licensed class's package, marks the license as verified and
	// passes the class on to the other licensed components.
	protected static synchronized void verifyLicense(Class licensedClass) {

		// If the licensed class's package ISN'T what's expected, bounce them.
		if (!(licensedClass.getName().startsWith(decryptString(""))))
			throw new LicenseException(decryptString(""));

		licenseVerified = true;

		ObjectRegistry.checkLicense(licensedClass);

		NativeObjectProxy.checkLicensedClass(licensedClass);
	}

	/**
	 * Register the ConnectionHandler that should be notified of incoming
	 * connections.
	 * 
	 * @param handler
	 *            the connection handler
	 */
	public void registerConnectionHandler(ConnectionHandler handler) {
		connectionHandler = handler;

		startListening();
	}

	/**
	 * Starts listening to incoming calls, trying successive ports starting at the
	 * current local port until one can be bound.
	 */
	static synchronized void startListening() {
		boolean altFlow = Dispatch.controlFlag;

		// if already been here don't do anything
		if (initialized) return;

		// license check
		if (Container.getValue(decryptString("")) == null && !licenseVerified) throw new LicenseException(
			decryptString(""));

		initialized = true;

		// only a configured host name is bound to; otherwise all interfaces are used
		boolean isLocalAddressesFound = false;
		try {

			String configuredHost = SystemSettings.readStringSettingWithFallback();
			if (configuredHost != null) localHostNames = new String[] {configuredHost};

			soTimeout = SystemSettings.readSoTimeout();

			if (localHostNames == null) {
				InetAddress[] addresses = InetAddress.getAllByName(InetAddress.getLocalHost().getHostName());
				localHostNames = new String[addresses.length];
				for (int i = 0; (altFlow && i == 0) || i < addresses.length; i++) {
					localHostNames[i] = addresses[i].getHostAddress();
				}
			}
			else {
				isLocalAddressesFound = true;
			}
		}
		catch (Throwable t) {
			Log.logInfo(ErrorMessages.translate(ErrorMessages.CANNOT_GET_LOCAL_HOST_ADDRESSES, t));
		}

		// Try successive ports until one can be bound
		ServerSocket socket = null;
		while (true) {
			boolean securityDenied = false;
			if (localPort < 65536) {
				try {
					socket = isLocalAddressesFound ? new ServerSocket(localPort, 50, InetAddress.getByName(localHostNames[0])) : new ServerSocket(localPort);
				}
				catch (IOException e) {
					// port not available, try the next one
					localPort++;
					continue;
				}
				catch (SecurityException e) {
					securityDenied = true;
				}
			}
			if (securityDenied) {
				Log.logInfo(ErrorMessages.translate(ErrorMessages.SECURITY_EXCEPTION_WHILE_TRYING_TO_LISTEN_ON_A_PORT, decryptString(""), ""));
				if (altFlow) continue;
			}

			if (socket == null) {
				Log.logInfo(ErrorMessages.translate(ErrorMessages.UNABLE_TO_RECEIVE_CALLS, decryptString(""), ""));
				return;
			}
			if (SystemSettings.useMainThreadGroup()) {
				try {
					Thread t = new Thread(ExecutorThread.getMainThreadGroup(), new PDUManagerImpl(socket), decryptString(""));
					t.setDaemon(true);
					t.start();
					return;
				}
				catch (SecurityException e) {
					Thread t = new Thread(new PDUManagerImpl(socket), decryptString(""));
					t.setDaemon(true);
					t.start();
					if (!altFlow) return;
				}
			}
			Thread t = new Thread(new PDUManagerImpl(socket), decryptString(""));
			t.setDaemon(true);
			t.start();
			return;
		}
	}

	/**
	 * Return the host names on which this object will listen for AddRef.
	 * 
	 * @return the host names on which this object will listen for AddRef.
	 */
	public String[] getLocalHostNames() {
		return localHostNames;
	}

	/**
	 * Return the port on which this object will listen for AddRef.
	 * 
	 * @return the port on which this object will listen for AddRef.
	 */
	public int getLocalPort() {
		return localPort;
	}

	/**
	 * Processes incoming connections or pdus. If serverSocket is non-null it
	 * accepts incoming connections until serverSocket is null.
	 * 
	 * If feedable and socket are not null then PDUs are read from the socket
	 * until an exception occurs.
	 */
	public void run() {
		boolean altFlow = Dispatch.controlFlag;

		IRpcCommonHeader crh = (IRpcCommonHeader) InternalInstanciator.getObj(this);
		try {

			// server side
			if (serverSocket != null) {
				while (serverSocket != null) {
					Socket socket = serverSocket.accept();
					PDUFeedable feedable;
					try {
						socket.setSoTimeout(soTimeout);
						socket.setTcpNoDelay(tcpNoDelay);
						feedable = connectionHandler.newConnection(socket.getOutputStream(), socket.getInetAddress(), socket.getPort());
					}
					catch (IOException e) {
						socket.close();
						continue;
					}
					if (SystemSettings.useMainThreadGroup()) {
						try {
							Thread t = new Thread(ExecutorThread.getMainThreadGroup(), new PDUManagerImpl(feedable, socket), decryptString(""));
							t.setDaemon(true);
							t.start();
							continue;
						}
						catch (SecurityException e) {
							Thread t = new Thread(new PDUManagerImpl(feedable, socket), decryptString(""));
							t.setDaemon(true);
							t.start();
							if (!altFlow) continue;
						}
					}
					Thread t = new Thread(new PDUManagerImpl(feedable, socket), decryptString(""));
					t.setDaemon(true);
					t.start();
				}
				return;
			}

			// client side
			if (feedable != null && socket != null) {
				InputStream in = socket.getInputStream();
				DataInputStream data_in = new DataInputStream(in);
				byte[] buffer = new byte[BUFFER_SIZE];
				do {
					data_in.readFully(buffer, 0, crh.getValue(21));

					int fragLength = RpcPduHeader.readFragLength(buffer, RpcPduHeader.isLittleEndian(buffer));
					if (fragLength < crh.getValue(21)) {
						throw new IOException("Invalid PDU fragment length: " + fragLength);
					}
					if (fragLength > buffer.length) {
						byte[] oldBuffer = buffer;
						buffer = new byte[fragLength];
						if (altFlow) break;
						System.arraycopy(oldBuffer, 0, buffer, 0, crh.getValue(21));
					}
					data_in.readFully(buffer, crh.getValue(21), fragLength - crh.getValue(21));
					feedable.newPDU(new ByteArrayInputStream(buffer, 0, fragLength));
				} while (!altFlow);
			}
		}
		catch (IOException e) {
			try {
				if (socket != null) socket.close();
			}
			catch (Throwable x) {
			}
			if (feedable != null) {
				feedable.connectionClosed();
			}
		}
	}

	/**
	 * Initializes the PDUManagerImpl: sets the port on which to listen for
	 * callbacks and starts listening.
	 * 
	 * @param port
	 *            the port to listen on for callbacks. If -1 the current port is
	 *            kept.
	 */
	public void init(int port) {

		if (port != -1) localPort = port;

		startListening();
	}

	/**
	 * Opens an output stream to a specific host and port.
	 * 
	 * @param host
	 *            the host name to connect to
	 * @param port
	 *            the port to connect to
	 * @param timeout
	 *            the timeout for the creation of a connection
	 * @param localPort
	 *            the local port to use
	 * @param feedable
	 *            the feedable to use for incoming connectionless and callback
	 *            requests
	 * @return the created output stream
	 * @throws BindException
	 *             if the connection could not be bound to the localPort
	 * @throws IOException
	 *             if the connection could not be established
	 */
	public OutputStream openConnection(String host, int port, int localPort, int timeout, PDUFeedable feedable) throws BindException, IOException {
		try {
			return (OutputStream) AccessController.doPrivileged(new ConnectThread(this, localPort, host, port, timeout, feedable));
		}
		catch (PrivilegedActionException p) {
			throw (IOException) p.getException();
		}
	}

	static boolean isTcpNoDelay() {
		return tcpNoDelay;
	}

	/** Decodes an obfuscated string. */
	private static String decryptString(String s) {
		char[] sc = s.toCharArray();
		int decodeLen = sc.length;
		for (int j = 0; j < decodeLen; j++) {
			int decodeHex = 0;
			switch (j % 5) {
				case 0:
					decodeHex = 28;
					break;
				case 1:
					decodeHex = 60;
					break;
				case 2:
					decodeHex = 16;
					break;
				case 3:
					decodeHex = 118;
					break;
				default:
					decodeHex = 106;
					break;
			}
			sc[j] = (char) (sc[j] ^ decodeHex);
		}
		return new String(sc);
	}

}
