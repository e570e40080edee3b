/*
 * Bind-acknowledgement PDU that reuses RpcBindPdu's writer and parser, supplying only its own tag
 * and packet type. It overrides readBody so that any auth trailer after the context id is skipped
 * rather than passed to an Auth object.
 */
package com.lantelio.jintegra;

import java.io.IOException;

final class RpcBindAckPdu extends RpcBindPdu {

  String getTag() {
    return decodeString3("");
  }

  int getPacketType() {
    return ((IRpcCommonHeader) InternalInstanciator.getObj(this)).getValue(7);
  }

  RpcBindAckPdu(RpcAlterContext bind, long assoc, String secondaryAddress) {
    super(bind, assoc, secondaryAddress);
  }

  RpcBindAckPdu(ByteArrayReader reader, RpcPduHeader pduh) throws IOException {
    // Passes a null Auth, which works only because the readBody override below never uses it.
    super(reader, pduh, null);
  }

  void readBody(ByteArrayReader reader, Auth auth) throws IOException {
    // skip
  }

  private static String decodeString3(String s) {
    char ac[] = s.toCharArray();
    for( int i = 0, j = ac.length; i < j; i++ )
      ac[i] = (char) (ac[i] ^ "\026`V\r9".charAt(i % "\026`V\r9".length()));

    return new String(ac);
  }
}
