package com.lantelio.jintegra;

import java.io.ByteArrayInputStream;
import java.io.IOException;

/**
 * Common header of an RPC PDU.
 */

final class RpcPduHeader implements RpcPdu {

  private static final int OFFSET_FRAG_LEN = 8;

  private static final int OFFSET_AUTH_LEN = 10;

  private static final int OFFSET_CALL_ID = 12;

  private static final int FLAGS_INDEX = 3;

  private static final int LENGTH_FIELD_SIZE = 4;

  private int packetType;

  private int packetFlags;

  // data representation label: little-endian integers, ASCII, IEEE floats (C706 12.6.3.1, 14.1)
  private byte pad[] = { 0x10, 0, 0, 0 };

  private int fragLength = 72;

  private int authLength;

  private long callId;

  int getFragLength() {
    return fragLength;
  }

  int getAuthLength() {
    return authLength;
  }

  int getPacketType() {
    return packetType;
  }

  long getCallId() {
    return callId;
  }

  boolean hasObjectUuid() {
    final IRpcCommonHeader constants = (IRpcCommonHeader) InternalInstanciator.getObj(this);
    return (packetFlags & constants.getValue(27)) == constants.getValue(27);
  }

  /**
   * Checks the first-fragment flag of a raw header.
   * 
   * @param bs
   *          the header.
   * @throws IOException
   *           if something goes wrong.
   * @return if this is the first fragment or not.
   */
  static boolean isFirstFragment(byte[] bs) throws IOException {
    final IRpcCommonHeader constants = (IRpcCommonHeader) InternalInstanciator.getObj(new FirstFragmentProbe());
    return (bs[FLAGS_INDEX] & constants.getValue(27)) != 0;
  }

  /**
   * Checks whether a raw header's integers are little-endian: any of the upper
   * four bits of the fifth header byte set (C706 14.1).
   * 
   * @param header
   *          the array of bytes to test.
   * @return indicates whether the bits are set or not.
   */
  static boolean isLittleEndian(final byte[] header) {
    return (header[4] & 0xF0) != 0;
  }

  static byte readPacketType(byte[] bs) throws IOException {
    return bs[2];
  }

  static int readFragLength(byte[] bs, boolean isLittleEndian) throws IOException {
    final ByteArrayInputStream inputStream = new ByteArrayInputStream(bs, OFFSET_FRAG_LEN, 2);
    final ByteArrayReader reader = new ByteArrayReader(isLittleEndian, inputStream, null);
    return reader.readUnsignedShort(null, null);
  }

  static long readCallId(byte[] bs, boolean isLittleEndian) throws IOException {
    return ByteArrayReader.decodeUint32(isLittleEndian, bs, OFFSET_CALL_ID);
  }

  /**
   * Checks the last-fragment flag of a raw header.
   * 
   * @param bs
   *          the array of bytes.
   * @throws IOException
   *           if something goes wrong.
   * @return boolean indicating if the last-fragment flag is set or not.
   */
  static boolean isLastFragment(byte[] bs) throws IOException {
    final IRpcCommonHeader constants = (IRpcCommonHeader) InternalInstanciator.getObj(new LastFragmentProbe());
    return (bs[FLAGS_INDEX] & constants.getValue(25)) != 0;
  }

  /**
   * Sets the fragment length and the auth length.
   * 
   * @param packet
   *          the RPC pdu to write to.
   * @param fLength
   *          the length of the fragment.
   * @param aLength
   *          the authentication length.
   * @param isLittleEndian
   *          whether the network endianess is little or not.
   * @throws IOException
   *           if something goes wrong.
   */
  static void writeLengths(byte packet[], int fLength, int aLength, boolean isLittleEndian) throws IOException {
    final NDRWriter writer = new NDRWriter(isLittleEndian, null);
    writer.writeShortLabeled(fLength, null, null);
    writer.writeShortLabeled(aLength, null, null);
    byte[] t = writer.toByteArray();
    System.arraycopy(t, 0, packet, OFFSET_FRAG_LEN, 2);
    System.arraycopy(t, 2, packet, OFFSET_AUTH_LEN, 2);
  }

  RpcPduHeader(int pt, int pflags, long callId) throws IOException {
    this(pt, pflags, callId, 0, 0);
  }

  RpcPduHeader(int pt, int pflags, long callId, int fLength) throws IOException {
    this(pt, pflags, callId, fLength, 0);
  }

  RpcPduHeader(int pt, int pFlags, long callId, int fLength, int authLength) throws IOException {
    packetType = pt;
    packetFlags = pFlags;
    fragLength = fLength;
    this.authLength = authLength;
    this.callId = callId;
  }

  final void write(NDRWriter writer) throws IOException {
    writer.beginGroup(decodeString(""));
    final IRpcCommonHeader constants = (IRpcCommonHeader) InternalInstanciator.getObj(this);
    writer.writeByteLabeled(constants.getValue(22), decodeString(""), decodeString(""));
    writer.writeByteLabeled(constants.getValue(23), decodeString(""), decodeString(""));
    writer.writeByteLabeled(packetType, decodeString(""), decodeString(""));
    writer.writeByteLabeled(packetFlags, decodeString(""), decodeString(""));
    writer.writeBytes(pad, 0, 4, decodeString(""));
    writer.writeShortLabeled(fragLength, decodeString(""), decodeString(""));
    writer.writeShortLabeled(authLength, decodeString(""), decodeString(""));
    if( packetType != constants.getValue(8) ) {
      writer.writeLowWord(callId, decodeString(""), decodeString(""));
    }
    writer.endGroup();
  }

  /**
   * Decode this RPC PDU header.
   * 
   * @param reader
   *          the reader to read from and decode the header.
   * @throws IOException
   *           if reading fails.
   */
  RpcPduHeader(ByteArrayReader reader) throws IOException {
    reader.beginGroup(decodeString(""));
    reader.readUnsignedByte(decodeString(""), decodeString(""));
    reader.readUnsignedByte(decodeString(""), decodeString(""));
    packetType = reader.readUnsignedByte(decodeString(""), decodeString(""));
    packetFlags = reader.readUnsignedByte(decodeString(""), decodeString(""));
    reader.readFully(pad, decodeString(""));
    fragLength = reader.readUnsignedShort(decodeString(""), decodeString(""));
    authLength = reader.readUnsignedShort(decodeString(""), decodeString(""));
    callId = reader.readUnsignedInt(decodeString(""), decodeString(""));
    reader.endGroup();
  }

  private static String decodeString(String s) {
    char ac[] = s.toCharArray();
    for( int i = 0, j = ac.length; i < j; i++ )
      ac[i] = (char) (ac[i] ^ "L|2-r".charAt(i % "L|2-r".length()));

    return new String(ac);
  }
}
