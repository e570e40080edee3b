/*
 * Encodes and parses connection-oriented RPC bind-style PDUs. The first constructor copies
 * negotiation values from an RpcBind. write() then emits the common header, fragment sizes,
 * association group, secondary address and a single presentation-context entry, followed by an
 * auth trailer built from NTLMAuthenticate when authLength is nonzero. The reading constructor
 * parses an acknowledgement layout and throws unless its result and acceptance fields are 1 and 0,
 * then hands any auth trailer to readPayload and readBody. Credentials and the random source are
 * static, loaded once in the static block and shared by every instance.
 */
package com.lantelio.jintegra;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.Random;

class RpcBindPdu implements RpcPdu {

  /**
   * Set as authLength when the RpcBind requested authentication; write() later replaces it with
   * the measured trailer size.
   */
  private static final int AUTH_TRAILER_SIZE = 40;

  /**
   * When null, write() sends random bytes in place of a negotiate token and leaves the target name
   * empty.
   */
  private static String credentials;

  private Uuid interfaceId;

  private int interfaceVersion;

  int maxXmitFrag;

  int maxRecvFrag;

  long assocGroup;

  /**
   * Holds the negotiate token during write(); once write() finishes it holds the eight zero bytes
   * written second.
   */
  byte[] ntlmToken;

  String targetName;

  long authContextId;

  boolean authenticated = false;

  String secondaryAddress;

  long callId;

  /**
   * Zero means no auth trailer is written or read. After write() it counts the bytes from start to
   * the end of the trailer.
   */
  int authLength;

  long flags;

  NTLMAuthenticate ntlm;

  static Random random;

  final int getAuthLength() {
    return authLength;
  }

  boolean isAuthenticated() {
    return authenticated;
  }

  long getAssocGroup() {
    return assocGroup;
  }

  long getAuthContextId() {
    return authContextId;
  }

  int getMaxXmitFrag() {
    return maxXmitFrag;
  }

  String getTag() {
    return decodeString("");
  }

  int getPacketType() {
    return ((IRpcCommonHeader) InternalInstanciator.getObj(this)).getValue(4);
  }

  /**
   * authLength is set only as a marker telling write() to emit the trailer; its final value is
   * computed there.
   */
  RpcBindPdu(RpcBind bind, long assocGroup, String secondaryAddress) {
    interfaceId = bind.getInterfaceId();
    interfaceVersion = bind.getInterfaceVersion();
    maxXmitFrag = bind.getMaxXmitFrag();
    maxRecvFrag = bind.getMaxRecvFrag();
    callId = bind.getCallId();
    this.assocGroup = assocGroup;
    this.secondaryAddress = secondaryAddress;
    authContextId = bind.getAuthContextId();
    flags = bind.getFlags();
    if( bind.getAuthLength() != 0 )
      authLength = AUTH_TRAILER_SIZE;
  }

  void write(NDRWriter writer) throws IOException {
    writer.beginGroup(getTag());
    IRpcCommonHeader header = (IRpcCommonHeader) InternalInstanciator.getObj(this);
    // The three-argument RpcPduHeader leaves fragment and auth lengths at zero; getPacketType()
    // dispatches to a subclass override when one exists.
    new RpcPduHeader(getPacketType(), header.getValue(26), callId).write(writer);
    writer.writeShortLabeled(maxXmitFrag, decodeString(""), decodeString(""));
    writer.writeShortLabeled(maxRecvFrag, decodeString(""), decodeString(""));
    writer.writeLowWord(assocGroup, decodeString(""), decodeString(""));
    writer.beginGroup(decodeString(""));
    // The length goes out as a 16-bit value followed by the string, so secondaryAddress must be
    // non-null.
    writer.writeShortLabeled(secondaryAddress.length(), decodeString(""), decodeString(""));
    writer.writeString(secondaryAddress, decodeString(""));
    writer.endGroup();
    writer.setAlignmentEnabled(true);
    writer.writePlaceholder(4);
    writer.beginGroup(decodeString(""));
    // A count of 1 matches the single entry written below, which carries interfaceId and
    // interfaceVersion.
    writer.writeByteLabeled(1, decodeString(""), decodeString(""));
    writer.writeByteLabeled(0, decodeString(""), decodeString(""));
    writer.writeShortLabeled(0, decodeString(""), decodeString(""));
    writer.beginGroup(decodeString(""));
    writer.writeShortLabeled(0, decodeString(""), decodeString(""));
    writer.writeShortLabeled(0, decodeString(""), decodeString(""));
    writer.beginGroup(decodeString(""));
    writer.writeUuid(interfaceId, decodeString(""));
    writer.writeLowWord(interfaceVersion, decodeString(""), decodeString(""));
    writer.endGroup();
    writer.endGroup();
    writer.endGroup();

    // This flag selects the layout below: the target name's length is written twice, 48 replaces
    // 40, and the name is appended after both tokens.
    boolean targetRequested = ((flags & PureAuth.FLAG_REQUEST_TARGET) != 0);

    if( authLength != 0 ) {
      try {
        // Reset before the attempt so that a failed negotiate still leaves a non-null name for the
        // length fields.
        targetName = ""; // default is blanks
        if( credentials != null ) {
          ntlm = new NTLMAuthenticate(credentials);
          ntlmToken = ntlm.negotiate();
          targetName = ntlm.getServerName();
        }
      }
      catch( Exception e ) {
        // A failure is only logged; the trailer is still written, with random bytes if no token
        // was produced.
        Log.logInfo(ErrorMessages.translate(ErrorMessages.INITIALIZING_AUTH_EXCEPTION, e));
      }
      writer.beginGroup(decodeString(""));
      writer.writeByteLabeled(RpcBind.AUTH_TYPE, decodeString(""), decodeString(""));
      writer.writeByteLabeled(2, decodeString(""), decodeString(""));
      writer.writeByteLabeled(0, decodeString(""), decodeString(""));
      writer.writeByteLabeled(0, decodeString(""), decodeString(""));
      writer.writeLowWord(authContextId, decodeString(""), decodeString(""));
      // start is taken after the four single bytes and the context id, so the final authLength
      // excludes them.
      int start = writer.getPosition();
      writer.writeString(decodeString(""), decodeString(""));
      writer.writePlaceholder(4);
      writer.writeLowWord(2L, decodeString(""), decodeString(""));

      if( targetRequested ) {
        writer.writeShortLabeled(targetName.length(), decodeString(""), decodeString(""));
        writer.writeShortLabeled(targetName.length(), decodeString(""), decodeString(""));
        writer.writeLowWord(48L, decodeString(""), decodeString(""));
        // Only this branch sets bit 0x10000 and clears bit 0x1; for example, flags 0x5 become
        // 0x10004.
        writer.writeLowWord((flags | 0x10000) & ~0x1, decodeString(""), decodeString(""));
      }
      else {
        writer.writeShortLabeled(0, decodeString(""), decodeString(""));
        writer.writeShortLabeled(0, decodeString(""), decodeString(""));
        writer.writeLowWord(40L, decodeString(""), decodeString(""));
        writer.writeLowWord(flags, decodeString(""), decodeString(""));
      }

      // without an NTLM token, send random bytes instead
      if( ntlmToken == null ) {
        // Exactly eight token bytes are written whatever the token's length; a missing token
        // becomes eight SecureRandom bytes.
        ntlmToken = new byte[8];
        random.nextBytes(ntlmToken);
      }
      writer.writeBytes(ntlmToken, 0, 8, decodeString(""));

      // A fresh zero-filled array is written as the second eight bytes and also replaces the
      // field.
      ntlmToken = new byte[8];
      writer.writeBytes(ntlmToken, 0, 8, decodeString(""));

      if( targetRequested ) {
        writer.writeLowWord(0L, decodeString(""), decodeString(""));
        writer.writeLowWord(targetName.length(), decodeString(""), decodeString(""));
        writer.writeString(targetName, decodeString(""));
      }
      writer.endGroup();
      // Replaces the marker value 40 with the real size; the target branch adds eight bytes plus
      // the name's written length.
      authLength = writer.getPosition() - start;
    }
    writer.endGroup();
  }

  /**
   * The caller supplies the already parsed common header; getTag() here dispatches to a subclass
   * override such as RpcBindAckPdu's.
   */
  RpcBindPdu(ByteArrayReader reader, RpcPduHeader pduh, Auth auth) throws IOException {
    reader.beginGroup(getTag());
    maxXmitFrag = reader.readUnsignedShort(decodeString(""), decodeString(""));
    maxRecvFrag = reader.readUnsignedShort(decodeString(""), decodeString(""));
    assocGroup = reader.readUnsignedInt(decodeString(""), decodeString(""));

    reader.beginGroup(decodeString(""));

    int los = reader.readUnsignedShort(decodeString(""), decodeString(""));
    // The secondary address is read and discarded; its 16-bit length decides how many bytes are
    // consumed.
    reader.readBytesAsString(los, decodeString(""));
    reader.endGroup();
    // Skips padding so the result list starts on a four-byte boundary.
    reader.align(4);

    reader.beginGroup(decodeString(""));
    int result = reader.readUnsignedByte(decodeString(""), decodeString(""));
    reader.readUnsignedByte(decodeString(""), decodeString(""));
    reader.readUnsignedShort(decodeString(""), decodeString(""));
    // Any value other than 1 aborts with a RuntimeException before the entry is parsed.
    if( result != 1 )
      throw new RuntimeException(ErrorMessages.translate(ErrorMessages.EXPECTED_RESULT_EQUAL_TO_ONE_BUT_GOT,
          Integer.toString(result)));
    reader.beginGroup(decodeString(""));
    int tag2Res = reader.readUnsignedShort(decodeString(""), decodeString(""));
    int tag2Reason = reader.readUnsignedShort(decodeString(""), decodeString(""));
    // A nonzero first field is logged and then thrown; the second field appears only in the
    // message.
    if( tag2Res != 0 ) {
      Log.logInfo(ErrorMessages.translate(ErrorMessages.EXPECTED_ACCEPTANCE_BUT_GOT, tag2Res, tag2Reason));
      throw new RuntimeException(ErrorMessages.translate(ErrorMessages.EXPECTED_ACCEPTANCE_BUT_GOT, tag2Res, tag2Reason));
    }
    reader.beginGroup(decodeString(""));

    // The UUID and 32-bit version are consumed only to advance the reader.
    reader.readUuid(decodeString(""), decodeString(""));
    reader.readUnsignedInt(decodeString(""), decodeString(""));
    reader.endGroup();
    reader.endGroup();

    reader.endGroup();

    // The trailer is parsed only when the header reports a nonzero auth length, so auth may be
    // null otherwise.
    if( pduh.getAuthLength() != 0 )
      readPayload(reader, auth);
    reader.endGroup();
  }

  /**
   * Discards four single bytes, stores the context id, then delegates the remainder to readBody,
   * which subclasses may override.
   */
  void readPayload(ByteArrayReader reader, Auth auth) throws IOException {
    reader.beginGroup(decodeString(""));
    reader.readUnsignedByte(decodeString(""), decodeString(""));
    reader.readUnsignedByte(decodeString(""), decodeString(""));
    reader.readUnsignedByte(decodeString(""), decodeString(""));
    reader.readUnsignedByte(decodeString(""), decodeString(""));
    authContextId = reader.readUnsignedInt(decodeString(""), decodeString(""));
    readBody(reader, auth);
    reader.endGroup();
  }

  void readBody(ByteArrayReader reader, Auth auth) throws IOException {
    // auth must be non-null here; RpcBindAckPdu overrides this method because it passes null.
    auth.read(reader);
  }

  static {
    // Runs once per class load; every instance shares these values.
    credentials = SystemSettings.getServerCredentials();
    random = new SecureRandom();
  }

  /**
   * XORs each character with a repeating five-character key; applying it twice returns the input.
   */
  private static String decodeString(String s) {
    char ac[] = s.toCharArray();
    for( int i = 0, j = ac.length; i < j; i++ )
      ac[i] = (char) (ac[i] ^ "X*[Ky".charAt(i % "X*[Ky".length()));

    return new String(ac);
  }
}
