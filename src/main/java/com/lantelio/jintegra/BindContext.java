/*
 * Pools client RPC connections in a static vector. create reuses an idle open connection with the
 * same binding key and equal credentials, or opens, binds and pools a new one, and always
 * publishes its Auth as the thread's current one. Incoming fragments arrive through newPDU, which
 * groups them by call id and wakes every waiter when the last one lands; receiveFragments blocks
 * on that same monitor. Callers pair create with release, which frees the connection or drops it
 * if the transport closed meanwhile.
 */
package com.lantelio.jintegra;

import com.lantelio.spi.Manager;
import com.lantelio.spi.PDUFeedable;
import com.lantelio.spi.PDUManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

// A client connection to one server: bound to the interfaces called on it,
// it sends the request fragments and collects the fragments of each answer
// by call id. Connections are kept and handed out again, one caller at a time.
final class BindContext implements PDUFeedable
{
	/**
	 * Locked explicitly in create; the other uses rely on the Vector's own synchronized methods.
	 */
	private static Vector contexts = new Vector();

	/**
	 * Incremented under the contexts lock, so each connection gets a distinct id starting at 1.
	 */
	private static long nextAuthContextId = 1;

	/**
	 * create hands out only connections with this false and sets it under the lock; release clears
	 * it.
	 */
	boolean inUse;

	private String key;
	private AuthInfo authInfo;
	private Auth auth;
	private OutputStream out;
	private boolean closed;

	/**
	 * Shared by bind, alter_context and callers, each request taking the next value.
	 */
	private long callId = 0;
	private long authContextId;
	private long assocGroup = 0;
	/**
	 * Kept until the bind_ack replaces it with the server's limit.
	 */
	private int maxFragmentSize = 5840;
	private Uuid interfaceId;

	// presentation context id by interface id
	private Hashtable contextIds = new Hashtable();

	// fragments by call id, those of calls whose last fragment came and of the others
	private Hashtable partial = new Hashtable();
	/**
	 * Filled when a call's last fragment lands, and emptied as receiveFragments hands each entry
	 * out.
	 */
	private Hashtable complete = new Hashtable();

	private BindContext(DualStringArray binding, AuthInfo info)
	{
		key = binding.getKey();
		authInfo = info;
		// No account means no authentication; otherwise a PureAuth is built from the account.
		auth = info == null ? (Auth) NullAuth.instance : new PureAuth(info);
		synchronized (contexts)
		{
			authContextId = nextAuthContextId++;
		}
	}

	// A connection to the server of the binding, bound to the interface.
	static BindContext create(DualStringArray binding, Uuid iid, AuthInfo info) throws IOException
	{
		BindContext context = null;
		synchronized (contexts)
		{
			for (Enumeration e = contexts.elements(); e.hasMoreElements();)
			{
				BindContext c = (BindContext) e.nextElement();
				// Credentials must match exactly, either both null or equal in domain, user and
				// password.
				if (!c.inUse && !c.closed && c.key.equals(binding.getKey())
						&& (info == null ? c.authInfo == null : info.equals(c.authInfo)))
				{
					// Claimed while still holding the lock, so two threads cannot take the same
					// connection.
					c.inUse = true;
					context = c;
					break;
				}
			}
		}
		// Connecting happens outside the lock, so a slow connect does not block other callers.
		if (context == null)
		{
			context = new BindContext(binding, info);
			context.inUse = true;
			boolean bound = false;
			try
			{
				context.connect(binding, iid);
				bound = true;
			}
			finally
			{
				// On a failed connect or bind the stream is closed, and the context never enters
				// the pool.
				if (!bound && context.out != null)
					context.out.close();
			}
			// Added only after a successful bind.
			contexts.addElement(context);
		}
		// Set on every return, reused or new, so the thread's later calls use this connection's
		// Auth.
		Auth.setCurrent(context.auth);
		return context;
	}

	static void release(BindContext context)
	{
		// A connection that closed while in use was left in the pool by connectionClosed, so it is
		// removed here.
		context.inUse = false;
		if (context.closed)
			contexts.removeElement(context);
	}

	private void connect(DualStringArray binding, Uuid iid) throws IOException
	{
		PDUManager manager = (PDUManager) Manager.get(BindContext.class, PDUManager.class);
		// Without a registered PDUManager no connection can be opened, and the failure is
		// unchecked.
		if (manager == null)
			throw new RuntimeException(ErrorMessages.NO_SPI_SOCKET_MANAGER);
		try
		{
			// Registers this object as the PDUFeedable of the new connection.
			out = manager.openConnection(binding.getName(), binding.getObjectId(), -1, 0, this);
		}
		catch (IOException e)
		{
			// Logs which binding key failed, then rethrows the original exception.
			Log.logInfo(ErrorMessages.translate(ErrorMessages.UNABLE_TO_ESTABLISH_RPC_CONNECTION, key));
			throw e;
		}
		bind(iid);
	}

	// bind, bind_ack and, when authenticated, rpc_auth_3 (C706 12.6.4.3, [MS-RPCE] 2.2.2.10)
	private void bind(Uuid iid) throws IOException
	{
		// The bind takes its own call id, and its answer is matched on that id below.
		nextCallId();
		RpcBind bind = new RpcBind(iid, 0, this, auth);
		NDRWriter writer = newWriter();
		bind.write(writer);
		byte[] bytes = writer.toByteArray();
		// Lengths are written into the finished bytes, since the total size is known only after
		// the body is written.
		RpcPduHeader.writeLengths(bytes, bytes.length, bind.getAuthLength(), true);
		send(bytes);

		// Waits for the whole answer but reads only its first fragment.
		ByteArrayReader reader = newReader((byte[]) receiveFragments(new Long(callId)).firstElement());
		RpcPduHeader header = new RpcPduHeader(reader);
		int ack = ((IRpcCommonHeader) InternalInstanciator.getObj(this)).getValue(4);
		// Any packet type other than the one from InternalInstanciator aborts with an unchecked
		// error.
		if (header.getPacketType() != ack)
			throw new RuntimeException(ErrorMessages.translate(ErrorMessages.EXPECTED_BIND_ACK_BUT_GOT,
					Integer.toString(header.getPacketType())));
		RpcBindPdu bindAck = new RpcBindPdu(reader, header, auth);
		// Keeps the server's maximum receive fragment and association group for later requests.
		maxFragmentSize = bindAck.maxRecvFrag;
		assocGroup = bindAck.getAssocGroup();
		// The bound interface takes the next id, 0 on a fresh connection.
		contextIds.put(iid, new Integer(contextIds.size()));
		interfaceId = iid;

		// Only authenticated connections send the third message, and no reply is awaited for it.
		if (!(auth instanceof NullAuth))
		{
			PduMessage message = new PduMessage(auth, authContextId);
			writer = newWriter();
			message.write(writer);
			bytes = writer.toByteArray();
			RpcPduHeader.writeLengths(bytes, bytes.length, message.getLength(), true);
			send(bytes);
		}
	}

	void setInterfaceId(Uuid iid)
	{
		interfaceId = iid;
	}

	// Makes sure the interface has a presentation context, by alter_context.
	void selectInterface(Uuid iid) throws IOException
	{
		// An interface that already has an id switches without any network traffic.
		if (contextIds.get(iid) == null)
		{
			nextCallId();
			RpcAlterContext alter = new RpcAlterContext(iid, 0, this);
			NDRWriter writer = newWriter();
			alter.write(writer);
			byte[] bytes = writer.toByteArray();
			RpcPduHeader.writeLengths(bytes, bytes.length, 0, true);
			send(bytes);

			ByteArrayReader reader = newReader((byte[]) receiveFragments(new Long(callId)).firstElement());
			RpcPduHeader header = new RpcPduHeader(reader);
			int resp = ((IRpcCommonHeader) InternalInstanciator.getObj(this)).getValue(7);
			if (header.getPacketType() != resp)
				throw new RuntimeException(ErrorMessages.translate(ErrorMessages.EXPECTED_ALTER_CONTEXT_RESP_BUT_GOT,
						Integer.toString(header.getPacketType())));
			new RpcBindAckPdu(reader, header);
			// The new interface takes the next id, for example 1 after the first bound one.
			contextIds.put(iid, new Integer(contextIds.size()));
		}
		// Either way, the interface becomes the current one.
		interfaceId = iid;
	}

	// The presentation context id of the interface; a new one while it has none.
	int getContextId(Uuid iid)
	{
		Integer id = (Integer) contextIds.get(iid);
		// For an unknown interface this returns size(), the id selectInterface would assign next;
		// with two bound interfaces it returns 2.
		return id == null ? contextIds.size() : id.intValue();
	}

	NDRWriter newWriter()
	{
		return new NDRWriter(true, null);
	}

	// A reader in the byte order the PDU's data representation gives.
	ByteArrayReader newReader(byte[] pdu)
	{
		// Double negation: a little-endian PDU reaches ByteArrayReader with its first argument
		// true.
		return newReader(pdu, !RpcPduHeader.isLittleEndian(pdu));
	}

	ByteArrayReader newReader(byte[] bytes, boolean bigEndian)
	{
		return new ByteArrayReader(!bigEndian, new ByteArrayInputStream(bytes), null);
	}

	int getMaxFragmentSize()
	{
		return maxFragmentSize;
	}

	long getCallId()
	{
		return callId;
	}

	/**
	 * Synchronized so concurrent callers never get the same id; the first call returns 1.
	 */
	synchronized long nextCallId()
	{
		return ++callId;
	}

	long getAuthContextId()
	{
		return authContextId;
	}

	long getAssocGroup()
	{
		return assocGroup;
	}

	Auth getAuth()
	{
		return auth;
	}

	void send(byte[] pdu) throws IOException
	{
		// Locking the stream keeps PDUs of concurrent calls from interleaving.
		synchronized (out)
		{
			out.write(pdu);
			out.flush();
		}
	}

	// Forgets a call that has no answer.
	synchronized void releaseCall(Long id)
	{
		// Drops whatever fragments have arrived so far for the call.
		partial.remove(id);
		complete.remove(id);
	}

	// Waits for the last fragment of the call's answer; all its fragments in order.
	synchronized Vector receiveFragments(Long id) throws IOException
	{
		while (true)
		{
			// Taking the entry out delivers each answer only once.
			Vector fragments = (Vector) complete.remove(id);
			if (fragments != null)
				return fragments;
			// Checked after the lookup, so an answer completed before the close is still returned.
			if (closed)
				throw new IOException(ErrorMessages.DCOM_TO_REMOTE_OBJ_DISCONNECTED_IN_WAIT_FOR_RESPONSE);
			try
			{
				// newPDU and connectionClosed call notifyAll, and every woken waiter rechecks its
				// own call id.
				wait();
			}
			catch (InterruptedException e)
			{
				// An interrupt ends the wait, and the call's entries stay until releaseCall.
				throw new InterruptedIOException(ErrorMessages.RPC_CONNECTION_HANDLER_WAIT_FOR_RESPONSE_FAILED);
			}
		}
	}

	public void newPDU(InputStream in) throws IOException
	{
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		// Reads the stream to its end; a read returning 0 also stops the loop.
		for (int n; (n = in.read(buffer)) > 0;)
			bout.write(buffer, 0, n);
		byte[] pdu = bout.toByteArray();
		// The call id is read from the raw bytes in the PDU's own byte order, before taking the
		// lock.
		Long id = new Long(RpcPduHeader.readCallId(pdu, RpcPduHeader.isLittleEndian(pdu)));
		synchronized (this)
		{
			Vector fragments = (Vector) partial.get(id);
			if (fragments == null)
				partial.put(id, fragments = new Vector());
			fragments.addElement(pdu);
			// A single-fragment answer moves to complete at once. Call 5 arriving as three
			// fragments is published as one three-element vector when the last one lands.
			if (RpcPduHeader.isLastFragment(pdu))
			{
				partial.remove(id);
				complete.put(id, fragments);
				// Wakes all waiters, since several threads may be waiting on different call ids.
				notifyAll();
			}
		}
	}

	public synchronized void connectionClosed()
	{
		// Set before waking, so waiters in receiveFragments see the close and throw.
		closed = true;
		notifyAll();
		// A connection still in use stays in the pool until release removes it.
		if (!inUse)
			contexts.removeElement(this);
	}
}
