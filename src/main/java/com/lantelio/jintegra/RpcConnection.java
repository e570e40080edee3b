/*
 * Serves one inbound RPC connection. newPDU reads each PDU from the stream, dispatches it by
 * packet type and writes replies to the OutputStream given at construction. A bind records the
 * client's maximum receive fragment size, which later caps response fragments, and marks
 * authentication pending. The auth step checks NTLM credentials against the state of the last bind
 * ack. Multi-fragment requests are reassembled per call id before being passed to the OXID
 * resolver. Connection listeners are static and shared by all connections.
 */
package com.lantelio.jintegra;

import com.lantelio.spi.CallerCredentials;
import com.lantelio.spi.PDUFeedable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

class RpcConnection implements PDUFeedable, RpcCallSide {

  private String[] bindings;
  private int localPort;
  private InetAddress address;
  private int port;

  /**
   * Post-incremented for each bind ack, so acks on this connection carry association group numbers
   * 1, 2, 3 and so on.
   */
  private int nextAssocGroup = 1;
  /**
   * Shared by every connection, so a listener added here is consulted for all of them.
   */
  private static Vector connectionListeners = new Vector();
  private String productName = "";

  /**
   * Set by a bind and cleared by the next request without an object UUID, which is the point where
   * listeners learn of the new connection.
   */
  private boolean authPending = false;

  /**
   * Taken from the client's bind; it is zero until a bind arrives.
   */
  private int maxFragmentSize;
  private CallerCredentials callerCredentials;
  private Uuid activityId;
  /**
   * Maps a call id (Long) to the buffer collecting that call's fragments while more are expected.
   */
  private Hashtable fragmentBuffers = new Hashtable();

  private PrintStream logStream;

  /**
   * Last bind ack sent; its NTLM state is used by the auth step and released by the first request
   * PDU.
   */
  private RpcBindPdu currentPdu;

  private int pduCount;
  private OutputStream output;

  RpcConnection(OutputStream out, String[] bindings, int localPort, InetAddress address, int port) {
    this.bindings = bindings;
    this.localPort = localPort;
    output = out;
    this.address = address;
    this.port = port;
  }

  /**
   * Parses the bind, keeps its max receive fragment size for splitting responses, and sends the
   * ack. It then takes the server UUID as the activity id and marks authentication pending.
   */
  private final void handleBindRequest(ByteArrayReader in) throws IOException {
    RpcBind bind = new RpcBind(in);

    maxFragmentSize = bind.getMaxRecvFrag();

    sendPdu(bind);

    activityId = bind.getServerUuid();
    authPending = true;
  }

  /**
   * Length fields are patched into the serialized bytes by RpcPduHeader.writeLengths, because the
   * total size is known only after writing.
   */
  private final RpcBindPdu sendPdu(RpcBind ack) throws IOException {
    NDRWriter out  = new NDRWriter(true, logStream);
    currentPdu = new RpcBindPdu(ack, nextAssocGroup++, localPort+"");
    currentPdu.write(out);
    byte[] bytes = out.toByteArray();

    RpcPduHeader.writeLengths(bytes, bytes.length, currentPdu.getAuthLength(), true);
    out.logBytes(bytes);

    output.write(bytes);

    return currentPdu;
  }

  /**
   * The caller counts as authenticated only when the bind produced NTLM state and the message
   * carries an NT response. Otherwise the domain and user are kept but marked unauthenticated.
   */
  private void handleAuthRequest(ByteArrayReader in) throws IOException {
    RpcPduHeader header = new RpcPduHeader(in);
    PduMessage message = new PduMessage(in, header);

    if (currentPdu.ntlm != null && message.ntResponse != null) {
      boolean authSucceeded =
          currentPdu.ntlm.authenticate(message.domain, message.user, message.ntResponse, message.lmResponse);
      callerCredentials = new CallerCredentialsImpl(message.domain, message.user, authSucceeded);
      return;
    }
    callerCredentials = new CallerCredentialsImpl(message.domain, message.user, false);
  }

  /**
   * Answers with an ack that reuses the request's call id; the auth length is written as zero.
   */
  private void handleAlterContext(ByteArrayReader in) throws IOException {
    RpcPduHeader header = new RpcPduHeader(in);

    RpcAlterContext alterContext = new RpcAlterContext(in, header);
    activityId = alterContext.getServerUuid();

    RpcBindPdu response = new RpcBindAckPdu(alterContext, alterContext.getCallId(), localPort+"");

    NDRWriter out = new NDRWriter(true, logStream);
    response.write(out);
    byte[] bytes = out.toByteArray();

    RpcPduHeader.writeLengths(bytes, bytes.length, 0, true);
    out.logBytes(bytes);

    output.write(bytes);
  }

  static void setLogStream(PrintStream stream) {
  }

  static void addConnectionListener(ConnectionListener listener) {
    connectionListeners.addElement(listener);
  }

  static void removeConnectionListener(ConnectionListener listener) {
    connectionListeners.removeElement(listener);
  }

  /**
   * Listeners are called in registration order. For a new connection, the first listener returning
   * false ends the loop with an IOException, which propagates out through handleRequest and
   * newPDU. Without credentials, listeners see a null domain, a null user and false.
   */
  private final void notifyConnectionListeners(boolean isNewConnection) throws IOException {
    Enumeration enumeration = connectionListeners.elements();
    while (enumeration.hasMoreElements()) {
      ConnectionListener listener = (ConnectionListener) enumeration.nextElement();
      if (isNewConnection) {
        String domain = callerCredentials == null ? null : callerCredentials.getCallerDomain();
        String user = callerCredentials == null ? null : callerCredentials.getCallerUser();
        boolean authenticated = callerCredentials == null ? false : callerCredentials.isCallerAuthenticated();
        if (!listener.newConnection(address, domain, user, authenticated))
          throw new IOException(ErrorMessages.CONNECTION_LISTENER_REJECTED_CONNECTION);
      } else {
        listener.connectionClosed(address);
      }
    }
  }

  /**
   * After the common header, reads the alloc hint, context id and opnum, plus the object UUID and
   * activity data when the header flag is set.
   */
  private final void handleRequest(ByteArrayReader in) throws IOException {
    RpcPduHeader header = new RpcPduHeader(in);

    long allocHint = in.readUnsignedInt("", "");
    int contextId = in.readUnsignedShort("", "");
    int opNum = in.readUnsignedShort("", "");

    Uuid objectUuid = null;
    Uuid activityUuid = null;

    if (header.hasObjectUuid()) {
      objectUuid = in.readUuid("", "");
      in.setAlignmentEnabled(true);
      activityUuid = readActivityUuid(in);
    }

    in.setAlignmentEnabled(true);

    // Requests aimed at an object go to OxidResolver.context together with the caller credentials;
    // all others go to OxidResolver.instance without them.
    if (objectUuid != null) {
      productName = ErrorMessages.PRODUCT_NAME + "";

      OxidResolver.context.handleRequest(this, in, opNum, header.getCallId(), contextId, objectUuid, activityUuid,
          header.getAuthLength(), callerCredentials, logStream);

      return;
    }

    // Runs once per bind, on the first request without an object UUID.
    if (authPending) {
      productName = ErrorMessages.PRODUCT_NAME + "";

      authPending = false;
      notifyConnectionListeners(true);
    }

    OxidResolver.instance.handleRequest(this, in, opNum, header.getCallId(), contextId, objectUuid, activityUuid,
        header.getAuthLength(), logStream);
  }

  /**
   * Walks a nested structure to reach the activity UUID; every other field is read only to advance
   * the reader. The reader is left 8-byte aligned when extents are present.
   */
  private final Uuid readActivityUuid(ByteArrayReader in) throws IOException {
    in.beginGroup("");
    in.beginGroup("");
    in.readUnsignedShort("", "");
    in.readUnsignedShort("", "");
    in.endGroup();
    in.readUnsignedInt("", "");
    in.readUnsignedInt("", "");

    Uuid activityUuid = in.readUuid("", "");

    long count = in.readUnsignedInt("", "");
    // A zero count means no extent array follows.
    if (count != 0)
    {
      in.beginGroup("");
      count = in.readUnsignedInt("", "");
      in.readUnsignedInt("", "");
  
      for (int i = 0; i < count; i++) {
        in.beginGroup("");
        // the array pointer, its size and the extent pointers come once, before the first extent
        if (i == 0)
          in.readUuid("", "");
  
        long size = in.readUnsignedInt("", "");
  
        in.readUuid("", "");
        in.readUnsignedInt("", "");
        // Each extent's body is skipped using its declared size.
        skipBytes(in, size);
      }
      in.align(8);
      in.endGroup();
    }
    in.endGroup();

    return activityUuid;
  }

  /**
   * Discards size bytes through a buffer of at most 4096 bytes; for example, 10000 is read as
   * 4096, 4096 and 1808. A size of zero reads nothing.
   */
  private static void skipBytes(ByteArrayReader in, long size) throws IOException {
    byte[] buffer = new byte[(int) Math.min(size, 4096)];
    while (size > 0) {
      int n = (int) Math.min(size, buffer.length);
      in.readFullyRange(buffer, 0, n, null);
      size -= n;
    }
  }

  /**
   * Drops any partly reassembled calls, then tells each listener that the connection closed.
   */
  public void connectionClosed() {
    fragmentBuffers.clear();
    try {
      notifyConnectionListeners(false);
    }
    catch (IOException e) {
    }
  }

  /**
   * First reads a fixed-size prefix whose length comes from RPC_COMMON. It takes the fragment
   * length from that prefix and then reads the remainder, so the whole fragment sits in one array.
   */
  public void newPDU(InputStream in) throws IOException {
    IRpcCommonHeader RPC_COMMON = (IRpcCommonHeader) InternalInstanciator.getObj(this);
    pduCount++;
    ByteArrayReader startBytes = new ByteArrayReader(true, in, logStream);

    byte[] startHead = new byte[RPC_COMMON.getValue(21)];
    startBytes.readFullyRange(startHead, 0, startHead.length, null);

    int fragLength = RpcPduHeader.readFragLength(startHead, true);

    // A fragment length shorter than the prefix is logged and the PDU is dropped without reading
    // further.
    if (fragLength < startHead.length) {
      Object[] values = new Object[] { productName, Integer.toString(pduCount), Integer.toString(startHead.length),
          Integer.toString(fragLength) };
      Log.logInfo(ErrorMessages.translate(ErrorMessages.PDU_HEADER_LARGER_THAN_BODY, values));

      startBytes.logBytes(startHead);
      return;
    }

    byte[] bytes = new byte[fragLength];

    System.arraycopy(startHead, 0, bytes, 0, startHead.length);
    startBytes.readFullyRange(bytes, startHead.length, fragLength - startHead.length, null);

    byte packetType = RpcPduHeader.readPacketType(bytes);
    if (packetType == RPC_COMMON.getValue(3)) {
      startBytes.logBytes(bytes);
      handleBindRequest(new ByteArrayReader(true, new ByteArrayInputStream(bytes), logStream));
    } else if (packetType == RPC_COMMON.getValue(6)) {
      handleAlterContext(new ByteArrayReader(true, new ByteArrayInputStream(bytes), logStream));
    } else if (packetType == RPC_COMMON.getValue(8)) {
      handleAuthRequest(new ByteArrayReader(true, new ByteArrayInputStream(bytes), logStream));
    } else if (packetType == RPC_COMMON.getValue(0)) {
      // The first request PDU after a bind closes that bind's NTLM state and drops it.
      if (currentPdu.ntlm != null) {
        currentPdu.ntlm.close();
        currentPdu.ntlm = null;
      }
      Long key = new Long(RpcPduHeader.readCallId(bytes, true));
      ByteArrayOutputStream bout = (ByteArrayOutputStream) fragmentBuffers.get(key);

      boolean isFirstFragment = false;

      // A request with no pending buffer and the last-fragment flag set is handled at once,
      // without buffering.
      if (bout == null) {
        isFirstFragment = true;
        if (RpcPduHeader.isLastFragment(bytes)) {
          startBytes.logBytes(bytes);
          handleRequest(new ByteArrayReader(true, new ByteArrayInputStream(bytes),
              logStream));
          return;
        }
      }

      ByteArrayReader in2 = startBytes.fromBytes(bytes);
      RpcPduHeader header = new RpcPduHeader(in2);
      int authLength = header.getAuthLength();
      // The tail stripped from each fragment is the auth length, plus 8 for the sec_trailer, plus
      // the pad length read from the trailer's third byte. For example, auth 16 with pad 4 strips
      // 28 bytes.
      if (authLength != 0) {
        authLength += 8;
        // the auth pad before the sec_trailer goes too ([MS-RPCE] 2.2.2.11)
        authLength += bytes[bytes.length - authLength + 2] & 0xff;
      }

      // The request header is 24 bytes, or 40 with an object UUID. Later fragments are appended
      // without it, so the buffer holds one header followed by the joined stub data.
      int offSet = 24 + (header.hasObjectUuid() ? 16 : 0);

      if (isFirstFragment) {
        // The alloc hint only sizes the buffer; a value read as negative or larger than the
        // fragment falls back to the fragment length. For example, hint 100 with a 24-byte header
        // in a 200-byte fragment gives 124.
        int allocSize = (int) in2.readUnsignedInt("", "");

        int initialSize = (allocSize < 0 || allocSize > bytes.length) ? bytes.length : allocSize + offSet;
        bout = new ByteArrayOutputStream(initialSize);
        fragmentBuffers.put(key, bout);

        // The first fragment keeps its header, so the reassembled bytes parse like a single
        // request.
        bout.write(bytes, 0, bytes.length - authLength);
      } else {
        if (!RpcPduHeader.isLastFragment(bytes)) {
          bout.write(bytes, offSet, bytes.length - authLength - offSet);
        } else {
          bout.write(bytes, offSet, bytes.length - authLength - offSet);

          // Removed before handling, so a later call reusing this id starts a new buffer.
          fragmentBuffers.remove(key);

          byte[] finalBytes = bout.toByteArray();
          in2.logBytes(finalBytes);

          handleRequest(new ByteArrayReader(true, new ByteArrayInputStream(finalBytes), logStream));
        }
      }
    } else {
      // Any other packet type is logged, and processing ends with a RuntimeException.
      startBytes.logBytes(bytes);

      Object[] values = new Object[] { productName, Integer.toString(pduCount), Integer.toString(packetType) };
      Log.logInfo(ErrorMessages.translate(ErrorMessages.NON_REQUEST_PDU_RECEIVED_IN_CONNECTION_SERVER, values));

      throw new RuntimeException(ErrorMessages.translate(ErrorMessages.EXPECTED_REQUEST_BUT_GOT, Integer.toString(packetType)));
    }
  }

  /**
   * Serializes the exception as stub data behind a header built from two RPC_COMMON values and the
   * call id. It then patches the lengths with no auth, writes and flushes. Being synchronized, its
   * bytes cannot interleave with those of sendFragments.
   */
  final synchronized void sendResponse(ErrorCodeException ex, long callId, int contextId) {
    IRpcCommonHeader RPC_COMMON = (IRpcCommonHeader) InternalInstanciator.getObj(this);

    try {
      NDRWriter out = new NDRWriter(true, logStream);
      ex.writeTo(out);
      byte[] stubBytes = out.toByteArray();

      NDRWriter out2 = new NDRWriter(true, logStream);
      RpcPduHeader header = new RpcPduHeader(RPC_COMMON.getValue(2), RPC_COMMON.getValue(26),
          callId);

      header.write(out2);

      out2.writeBytes(stubBytes, 0, stubBytes.length, null);

      byte[] bytes = out2.toByteArray();

      RpcPduHeader.writeLengths(bytes, bytes.length, 0, true);
      out2.logBytes(bytes);

      output.write(bytes);

      output.flush();
    }
    catch (IOException e) {
    }
  }

  /**
   * With no exception, writes two zero words. Otherwise it serializes the error object reference
   * twice: first into a scratch writer to learn its size, then into a writer obtained from out
   * through copyWriterFlagged, whose bytes are appended.
   */
  static final void writeFaultPdu(NDRWriter out, AutomationException ex) throws IOException {
    out.beginGroup("");
    out.writeLowWord(0, "", "");

    if (ex == null) {
      out.writeLowWord(0, "", "");
      out.endGroup();
    } else {
      out.writeLowWord(out.nextCallId(), "", "");
      out.beginGroup("");
      out.writeLowWord(1, "", "");
      out.writeLowWord(0, "", "");
      out.beginGroup("");
      out.writeUuid(new Uuid(""), "");

      NDRWriter st = new NDRWriter(true, null);
      StdObjRef.writeErrorCustomObjRef(st, ex);
      byte[] stb = st.toByteArray();
      // The size leaves out the first 4 bytes and is rounded up to a multiple of 8; for example,
      // 61 bytes give 57, padded to 64.
      int totalSizeAfterModeAndSize = stb.length - 4;
      // round the size up to a multiple of 8
      int paddedTotalSize = totalSizeAfterModeAndSize;
      int padding = 8 - (paddedTotalSize % 8);
      if (padding != 8) {
        paddedTotalSize += padding;
      }
      out.writeLowWord(paddedTotalSize, "", "");
      out.writeUuid(new Uuid(""), "");
      st = out.copyWriterFlagged(true);
      StdObjRef.writeErrorCustomObjRef(st, ex);
      stb = st.toByteArray();
      out.writeBytes(stb, 0, stb.length, null);
    }
  }

  /**
   * Splits the stub into fragments of at most maxFragmentSize minus the 24-byte header. The first
   * fragment carries one flag and the fragment reaching the end carries another, so a payload that
   * fits gets both. For example, a maximum of 1024 with 2500 bytes gives fragments of 1000, 1000
   * and 500.
   */
  final synchronized void sendFragments(NDRWriter st, long callId, int contextId, long authContextId) {
    IRpcCommonHeader RPC_COMMON = (IRpcCommonHeader) InternalInstanciator.getObj(this);

    int headerSize = 24;
    int maxFrag = maxFragmentSize - headerSize;
    try {
      byte[] stb = st.toByteArray();
      int streamPos = 0;
      while (streamPos < stb.length) {
        int fragSize = stb.length - streamPos;
        if (fragSize > maxFrag) {
          // Once a fragment is cut short, authContextId stays zero, so the auth trailer appears
          // only when the whole payload fits in one fragment.
          authContextId = 0;
          fragSize = maxFrag;
        }
        int fragFlags = 0;
        if (streamPos == 0) {
          fragFlags |= RPC_COMMON.getValue(24);
        }
        if (fragSize == stb.length - streamPos) {
          fragFlags |= RPC_COMMON.getValue(25);
        }
        NDRWriter out2 = new NDRWriter(true, logStream);
        RpcPduHeader header = new RpcPduHeader(RPC_COMMON.getValue(1),
            fragFlags, callId);
        header.write(out2);
        // Each fragment repeats the total stub length, not its own size.
        out2.writeLowWord(stb.length , "", "");
        out2.writeShortLabeled(contextId , "", "");
        out2.writeByteLabeled(0 , "", "");
        out2.writeByteLabeled(0 , "", "");
        out2.writeBytes(stb, streamPos, fragSize, null);

        // optional auth trailer: padding length, the auth context id and a 16-byte block
        if (authContextId != 0) {
            out2.beginGroup("");
            // The placeholder is written with alignment enabled, and the bytes it spans are
            // recorded as the pad length in the trailer.
            int startUUID = out2.getPosition();
            out2.setAlignmentEnabled(true);
            out2.writePlaceholder(16);
            int endUUID = out2.getPosition();
            int payloadLength = endUUID - startUUID;
            out2.writeByteLabeled(RpcBind.AUTH_TYPE, "", "");
            out2.writeByteLabeled(2, "", "");
            out2.writeByteLabeled(payloadLength, "", "");
            out2.writeByteLabeled(0, "", "");
            out2.writeLowWord(authContextId, "", "");
            byte[] b16 = new byte[16];
            b16[0] = 1;
            out2.writeBytes(b16, 0, 16, "");
            out2.endGroup();
        }

        byte[] bytes = out2.toByteArray();

        // An auth length of 16 matches the 16-byte block written with the trailer.
        RpcPduHeader.writeLengths(bytes, bytes.length, authContextId == 0 ? 0 : 16,
            true);
        out2.logBytes(bytes);

        output.write(bytes);

        output.flush();
        
        streamPos += fragSize;
      }
    }
    catch (IOException e) {
    }
  }

}
