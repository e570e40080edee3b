package com.lantelio.jintegra;

import com.lantelio.spi.CallerCredentials;
import com.lantelio.spi.Executable;

import java.io.IOException;

/**
 * A request on an object IPID, run on the executor in its object's context:
 * IRemUnknown on this JVM's IPID, otherwise the exported object's interface.
 * The reply is ORPCTHAT followed by the body, sent on the call's connection
 * and presentation context.
 */
final class IncomingCall implements Executable
{
	private ObjectRegistry registry;
	private RpcConnection connection;
	private ByteArrayReader in;
	private NDRWriter out;
	private int callId;
	private int contextId;
	private int opnum;
	private Uuid ipid;
	private CallerCredentials credentials;

	IncomingCall(ObjectRegistry registry, RpcConnection connection, ByteArrayReader in, NDRWriter out, int callId,
			int contextId, int opnum, Uuid ipid, Uuid causalityId, int authLength, CallerCredentials credentials)
	{
		this.registry = registry;
		this.connection = connection;
		this.in = in;
		this.out = out;
		this.callId = callId;
		this.contextId = contextId;
		this.opnum = opnum;
		this.ipid = ipid;
		this.credentials = credentials;
	}

	static void dispatch(IncomingCall call)
	{
		ObjectRefProxy proxy = ObjectRegistry.findByUuid(call.ipid);
		Object context = proxy == null ? null : proxy.owner;
		if (!Dispatch.getExecutor().executeOnce(call, context, call.credentials))
		{
			// RPC_S_SERVER_TOO_BUSY
			call.connection.sendResponse(new ErrorCodeException(1723L), call.callId, call.contextId);
		}
	}

	public void execute()
	{
		try
		{
			AutomationException ex = null;
			if (ipid.equals(ObjectRegistry.getLocalUuid()))
			{
				switch (opnum)
				{
				case 3:
					registry.handleRemQueryInterface(in, out);
					break;
				case 4:
					registry.handleRemAddRef(in, out);
					break;
				case 5:
					registry.handleRemRelease(in, out);
					break;
				default:
					throw new ErrorCodeException(1745L); // RPC_S_PROCNUM_OUT_OF_RANGE
				}
			}
			else
			{
				ObjectRefProxy proxy = ObjectRegistry.findByUuid(ipid);
				if (proxy == null)
				{
					Log.log(1, ErrorMessages.translate(ErrorMessages.IREM_UNKNOWN_REQUEST_RECEIVED_ON_UNKNOWN_IPID, "", ipid));
					throw new ErrorCodeException(0x80010114L); // RPC_E_INVALID_OBJECT
				}
				ex = proxy.dispatchInvoke(in, out, ipid, opnum);
			}
			NDRWriter reply = new NDRWriter(true, null);
			reply.setAlignmentEnabled(true);
			RpcConnection.writeFaultPdu(reply, ex);
			reply.writePlaceholder(8);
			byte[] body = out.toByteArray();
			reply.writeBytes(body, 0, body.length, null);
			connection.sendFragments(reply, callId, contextId, 0L);
		}
		catch (ErrorCodeException e)
		{
			connection.sendResponse(e, callId, contextId);
		}
		catch (Throwable t)
		{
			Log.printStackTrace(t);
			connection.sendResponse(new ErrorCodeException(0x8001FFFFL), callId, contextId); // RPC_E_UNEXPECTED
		}
	}
}
