/*
 * Builds one remote procedure call, sends it in fragments and rebuilds its reply, while subclasses
 * supply the operation itself through writeBody, readBody, getOpnum and getOperationName. invoke
 * serializes the body once into requestData and cuts it into fragments sized from the connection's
 * limit and the optional auth trailer. Each fragment goes out with its own PDU header. invoke then
 * joins the reply fragments into responseData and passes it to readBody. setVersion must run
 * before writeBindRequest. readResponse and readException parse a list of reply entries and keep
 * any carried exception in error, which getError returns.
 */
package com.lantelio.jintegra;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

abstract class Rpc implements RpcCallSide
{
	private byte[]				requestData;
	private byte[]				responseData;
	long						callId;
	Uuid						interfaceId	= null;
	int							versionMajor	= 0;
	int							versionMinor	= 0;
	BindContext					connection;
	/**
	 * Fixed once in the static block as 8 plus a value from the header-constant provider; invoke
	 * works on a local copy, so per-call additions never change this shared value.
	 */
	private static int			headerSize	= 0;
	/**
	 * When an auth trailer is present, header plus data are padded to a multiple of this, as is
	 * the placeholder in writeAuthTrailer.
	 */
	private static int			blockSize		= 16;
	/**
	 * Set only by readException and stays null otherwise.
	 */
	AutomationException			error;


	//----------------------------------------------------------------------
	static
	{
		IRpcCommonHeader	header = (IRpcCommonHeader)InternalInstanciator.getObj(new HeaderConstantsKey()) ;
		headerSize = 8 + header.getValue(21)  ;
	}
	//----------------------------------------------------------------------
	AutomationException getError()
	{
		return error;
	}
	//----------------------------------------------------------------------
	abstract int getOpnum();
	//----------------------------------------------------------------------
	abstract String getOperationName();
	//----------------------------------------------------------------------
	void setInterfaceId(Uuid id)
	{
		interfaceId = id;
	}
	//----------------------------------------------------------------------
	void setVersion(int major, int minor)
	{
		versionMajor = major;
		versionMinor = minor;
	}
	//----------------------------------------------------------------------
	final void writeBindRequest(NDRWriter writer) throws IOException
	{
		// A zero major version means setVersion was never called, so the bind request is refused.
		if (versionMajor == 0)
			throw new RuntimeException(ErrorMessages.COM_VERSION_NOT_INITIALIZED_IN_RPC);
		
		writer.beginGroup			(decode(""));
		writer.beginGroup			(decode(""));

		writer.writeShortLabeled		(versionMajor,		decode(""), decode(""));
		writer.writeShortLabeled		(versionMinor,		decode(""), decode(""));
		writer.endGroup();

		writer.writeLowWord					(0,				decode(""), decode(""));

		writer.writeLowWord					(0,				decode(""), decode(""));
		
		// The field is overwritten with what CausalityTracker.enter returns, so this written UUID
		// and the one later passed to CausalityTracker.exit in invoke are that value, not what
		// setInterfaceId stored.
		interfaceId = CausalityTracker.enter(callId, getOperationName());
		writer.writeUuid				(interfaceId,	decode(""));

		writer.writeLowWord(0,					decode(""), decode(""));

		writer.endGroup() ;
	}
	//----------------------------------------------------------------------
	private final void writeAuthTrailer(BindContext connection, NDRWriter writer) throws IOException
	{
		// Unauthenticated connections get no trailer, matching the zero trailerSize invoke uses
		// for NullAuth.
		if (connection.getAuth() instanceof NullAuth)
			return ;
		writer.setAlignmentEnabled(true) ;
		writer.beginGroup(decode(""));
		long	contextId = connection.getAuthContextId() ;
		int		authLengthStartPos = writer.getPosition() ;
		
		writer.writePlaceholder(blockSize) ;
		// number of bytes added to reach the block boundary
		int authDataLength = writer.getPosition() - authLengthStartPos ;
		writer.writeByteLabeled(RpcBind.AUTH_TYPE, decode(""), decode(""));
		writer.writeByteLabeled(2, decode(""), decode(""));
		writer.writeByteLabeled(authDataLength, decode(""), decode(""));
		writer.writeByteLabeled(0, decode(""), decode(""));
		writer.writeLowWord				(contextId,		decode(""), decode(""));
		// The 16-byte checksum area is sent as a fixed value with first byte 1 and the rest zero.
		byte[]	checksum = new byte[16] ;
		checksum[0] = 1 ;
		writer.writeBytes		(checksum, 0, checksum.length,		decode(""));
		writer.endGroup() ;
	}
	//----------------------------------------------------------------------
	void readResponse(ByteArrayReader in) throws IOException
	{
		// Read once per call; when true, an error entry is followed by one more int and another
		// length-sized block that must also be consumed.
		boolean			D = Dispatch.alternateFlow;
		Uuid			contextUuid;
		Uuid			trUuid;
		byte[]			dummy;
		long sLength = 0;
		long length = 0;
		in.beginGroup(decode(""));
		in.readUnsignedInt(decode(""), decode(""));
		// The first int is skipped; if the second is zero there is no entry list and only the
		// outer group is closed.
		if (in.readUnsignedInt(decode(""), decode("")) != 0)
		{
			in.beginGroup(decode(""));
			sLength = checkLength(in.readUnsignedInt(decode(""), decode("")));
			
			in.readUnsignedInt(decode(""), decode(""));
			for (int i = 0; i < sLength; i++)
			{
				in.beginGroup(decode(""));
				in.align(8);
				// Only the first entry carries its own UUID; later ones are compared as NULL_UUID,
				// so they still count as errors whenever trUuid equals ERR_UUID3.
				contextUuid = i == 0 ? in.readUuid(decode(""), decode("")) : InterfaceIds.NULL_UUID ;
				// Passing through checkLength means a corrupt length raises IOException instead of
				// causing a negative or oversized array.
				length = checkLength(in.readUnsignedInt(decode(""), decode("")));
				trUuid = in.readUuid(decode(""), decode("")) ;
				// check for exception on the call
				if ((contextUuid.equals(InterfaceIds.ERR_UUID1) || contextUuid.equals(InterfaceIds.ERR_UUID2) || contextUuid.equals(InterfaceIds.NULL_UUID)) && trUuid.equals(InterfaceIds.ERR_UUID3))
				{
					dummy = new byte[(int)length];
					in.readFully (dummy, null);
					readException(in, dummy);
					if ( D )
					{
						in.readUnsignedInt(decode(""), decode(""));
						dummy = new byte[(int)length] ;
						in.readFully (dummy, decode(""));
					}
				}
				else{
					// Non-error entries are consumed and discarded: one int, then length bytes.
					in.readUnsignedInt(decode(""), decode(""));
					dummy = new byte[(int)length] ;
					in.readFully (dummy, decode(""));

				}
				
				in.endGroup() ;
			}
			in.align(8);
			in.endGroup();
		}
		
		in.endGroup() ;
	}
	//----------------------------------------------------------------------
	private int checkLength(long length) throws IOException
	{
		// No declared length can exceed the assembled reply, so its size is the bound; before a
		// reply exists, only the int range applies.
		long limit = responseData != null ? responseData.length : Integer.MAX_VALUE;
		if (length < 0 || length > limit)
			throw new IOException("Invalid length in RPC response: " + length);
		return (int) length;
	}
	//----------------------------------------------------------------------
	void readException(ByteArrayReader reader, byte[] data) throws IOException
	{
		// A fresh reader over the payload restarts alignment at its own start; after StdObjRef
		// parses what it needs, the remaining bytes are read off so the payload is fully consumed.
		ByteArrayReader exin = reader.fromBytes	 (data);
		exin.setAlignmentEnabled(true) ;
		StdObjRef ref = new StdObjRef (false, false, exin);
		exin.readFully (new byte[data.length - exin.getPosition()], decode(""));
		error = ref.getException();
	}
	//----------------------------------------------------------------------
	boolean expectsNoReply()
	{
		// Returning true makes invoke release the call id right after sending, without waiting for
		// or parsing a reply.
		return false;
	}
	//----------------------------------------------------------------------
	byte[] getRequestData()
	{
		return requestData;
	}
	//----------------------------------------------------------------------
	byte[] getResponseData()
	{
		return responseData;
	}
	//----------------------------------------------------------------------
	void invoke(BindContext bindContext, Uuid objectId, long callId, Uuid interfaceId) throws IOException
	{
		// Fails before any field is set; the finally block below is not reached on this path.
		if (!bindContext.inUse)
			throw new RuntimeException(ErrorMessages.ATTEMPT_TO_USE_CONNECTION_HANDLER_NOT_IN_USE);
		else
		{
			try
			{
				this.connection = bindContext;
				this.callId = callId;
				// The parameter shadows the field, so it chooses the interface and context id
				// here, while the finally block reads this.interfaceId.
				bindContext.selectInterface(interfaceId) ;
				NDRWriter		writer = bindContext.newWriter() ;
				writer.setAlignmentEnabled(true) ;
				// leave room for the request header in front of the body
				writer.reserve	(objectId == null ? 24 : 40);
				writeBody(writer);
				// The full body is built before sending so its total length can go into every
				// fragment header and the loop can slice it.
				requestData = writer.toByteArray() ;
				
				Vector				fragments = new Vector();
				int									MAX_FRAGMENT_SIZE = bindContext.getMaxFragmentSize() ;
				boolean							firstPacket = true;
				int									maxFragmentDataSize;
				// Shadowing the static field keeps the extra 16 bytes for an object UUID local to
				// this call.
				int									headerSize = this.headerSize;
				int									trailerSize;
				
				headerSize += objectId == null ? 0 : 16;
				trailerSize = bindContext.getAuth() instanceof NullAuth ? 0 : 24;
				// Example with a header of 24, a trailer of 24 and a limit of 1024: 1024 - 48 =
				// 976; (976 + 24) % 16 = 8, so padding 8 leaves 968, and 968 + 24 = 992 is
				// block-aligned.
				maxFragmentDataSize = MAX_FRAGMENT_SIZE - headerSize - trailerSize;
				if (trailerSize != 0)
				{
					// header and data together must end on a block boundary
					int		padding = blockSize - ((maxFragmentDataSize + headerSize) % blockSize);
					// padding equal to blockSize means the sum is already aligned, so nothing is
					// removed.
					maxFragmentDataSize -= (padding == blockSize ? 0 : padding) ;
				}

				
				ByteArrayReader		rin;
				long							rpcCallId = bindContext.nextCallId();
				int								currentPosition = 0;
				
				
				while (currentPosition < requestData.length)
				{
					int		remaining = requestData.length - currentPosition;
					// Continuing the example, a 2000-byte request goes out as slices of 968, 968
					// and 64 bytes.
					int		dataSize = remaining > maxFragmentDataSize ? maxFragmentDataSize : remaining;
					
					int		fragmentSize = dataSize + headerSize + trailerSize ;

					if (trailerSize != 0)
					{
						int		padding = blockSize - ((dataSize + headerSize) % blockSize);
						// The last slice above gets 64 + 24 + 24 = 112, and (64 + 24) % 16 = 8
						// adds 8 more, giving 120.
						fragmentSize += (padding == blockSize ? 0 : padding) ;
					}
					
					// Uses the same test as dataSize, so the last flag marks exactly the slice
					// that holds the remainder.
					boolean	lastPacket = remaining <= maxFragmentDataSize;
					int		flags = 0;
					IRpcCommonHeader		flagHeader = (IRpcCommonHeader)InternalInstanciator.getObj(this) ;
					
					flags |= 
					(firstPacket	? flagHeader.getValue(24) : 0) |
					(lastPacket	? flagHeader.getValue(25) : 0) |
					(objectId != null ? flagHeader.getValue(27) : 0);

					firstPacket = false;
					
					// The final argument, 16, is the auth length and matches the checksum size
					// written by writeAuthTrailer.
					RpcPduHeader	pduHeader = new RpcPduHeader (flagHeader.getValue(0),
					flags,
					rpcCallId,
					fragmentSize,
					bindContext.getAuth() instanceof NullAuth ? 0 : 16) ;
					writer = bindContext.newWriter() ;
					pduHeader.write (writer) ;
					// Every fragment carries the whole request length, not its own slice size.
					writer.writeLowWord 	(requestData.length,									decode(""), decode(""));
					
					
					writer.writeShortLabeled (bindContext.getContextId(interfaceId),							decode(""), decode(""));
					writer.writeShortLabeled (getOpnum(),												decode(""), decode(""));
					
					if (objectId != null)
						writer.writeUuid (objectId, decode(""));						
					
					writer.writeBytes (requestData, currentPosition, dataSize,	null);
					currentPosition += dataSize;
					writer.setAlignmentEnabled(true) ;
					writeAuthTrailer (bindContext, writer) ;
					byte[]	b2 = writer.toByteArray() ;
					bindContext.send(b2) ;
					writer.logBytes(writer.toByteArray()) ;					
				}
				
				
				if ( expectsNoReply() )
				{
					// No reply will arrive to consume this call id, so it is released directly.
					bindContext.releaseCall(new Long(rpcCallId));
				}
				else
				{
					fragments = bindContext.receiveFragments(new Long(rpcCallId));
					byte[] firstFragment = (byte[])fragments.firstElement();
					boolean	bigEndian ;
					rin = bindContext.newReader(firstFragment) ;
					bigEndian = rin.isBigEndian() ;
					RpcPduHeader	responseHeader = new RpcPduHeader(rin);
					IRpcCommonHeader	responseHeaderContants = (IRpcCommonHeader)InternalInstanciator.getObj(this) ;
					
					if (responseHeader.getPacketType() == responseHeaderContants.getValue(1))
					{
						int stubSize = (int)rin.readUnsignedInt(decode(""), decode(""));
						rin.readShort(decode(""), decode(""));
						rin.readByte(decode(""), decode(""));
						rin.readByte(decode(""), decode(""));

						// Example: a 200-byte fragment with auth length 16 gives 16 + 8 + 24 = 48,
						// so bytes 24 to 175 (152 bytes) are stub data.
						trailerSize = responseHeader.getAuthLength();
						if (trailerSize != 0)
							trailerSize += 8 ;
						trailerSize += 24 ;			// header bytes in front of the stub data
						
						int						available = 0;
						for (Enumeration e = fragments.elements(); e.hasMoreElements();)
						{
							byte[]	fragment = (byte[])e.nextElement();
							if (fragment.length < trailerSize)
								throw new IOException("Invalid fragment length in RPC response: " + fragment.length);
							available += fragment.length - trailerSize;
						}
						// The capacity is only a size hint; taking the minimum keeps a large
						// declared stub size from reserving more than the fragments can supply.
						ByteArrayOutputStream	bout = new ByteArrayOutputStream (stubSize < 0 ? 0 : Math.min(stubSize, available));
						Enumeration				fragmentEnum = fragments.elements();
						
						while (fragmentEnum.hasMoreElements())
						{
							byte[]packetData = (byte[])fragmentEnum.nextElement();
							bout.write (packetData, 24, packetData.length - trailerSize);
						}
						responseData = bout.toByteArray();
						
						writer.logBytes(responseData);
						// The first fragment's byte order is reused so the joined stub data
						// decodes the same way.
						rin = bindContext.newReader(responseData, bigEndian) ;
						rin.setAlignmentEnabled(true) ;
						readBody (rin);
					}
					else if (responseHeader.getPacketType() ==	responseHeaderContants.getValue(2))
					{
						// A fault packet is logged with its code and turned into an
						// AutomationException; readBody is not called.
						ErrorCodeException		rpcException = new ErrorCodeException(rin);
						writer.logBytes(firstFragment);
						Object[] args = new Object[] {Long.toString(rpcException.getErrorCode()), getOperationName(), Long.toString(rpcCallId)};
						
						Log.logInfo(ErrorMessages.translate(ErrorMessages.RPC_FAULT_RECEIVED, args));
						// Throw new Com Exception
						throw new AutomationException(rpcException.getErrorCode(), ErrorMessages.INVOKE);
					}
					else{
						// Any packet type other than response or fault is a protocol error.
						Object[] args = new Object[] {getOperationName(), Long.toString(rpcCallId), Integer.toString(responseHeader.getPacketType())};
							
						Log.logInfo(ErrorMessages.translate(ErrorMessages.RPC_PROTOCOL_ERROR, args));
						throw new RuntimeException(ErrorMessages.translate(ErrorMessages.EXPECTED_RESPONSE_BUT_GOT, Integer.toString(responseHeader.getPacketType())));
					}
				}
				return;
			}
		finally 
		{
			// Exit is recorded only when a call id and the interface field are set.
			if (callId != 0 && this.interfaceId != null)
				CausalityTracker.exit(callId, getOperationName(), this.interfaceId);
			// Runs on every path after the in-use check, including thrown exceptions and calls
			// that expect no reply.
			BindContext.release(bindContext);
		}
	}
	}
	//----------------------------------------------------------------------
	private static String decode(String src) {
		// XORs each char with a key that repeats every five positions, so applying it twice
		// returns the input.
		char[] chars = src.toCharArray();
		for (int ix = 0; ix < chars.length; ++ix) {
			char key;
			switch (ix % 5) {
			case 0: key = 'T'; break;
			case 1: key = '9'; break;
			case 2: key = 0x1C; break;
			case 3: key = '\b'; break;
			default: key = '}'; break;
			}
			chars[ix] ^= key;
		}
		return new String(chars);
	}
	//----------------------------------------------------------------------
	abstract void writeBody(NDRWriter writer) throws IOException;
	/**
	 * Receives a reader over the joined stub data, with alignment enabled and the reply's byte
	 * order.
	 */
	abstract void readBody(ByteArrayReader reader) throws IOException;
}
