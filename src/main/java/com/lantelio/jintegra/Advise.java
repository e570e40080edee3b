/*
 * RPC with operation number 5 that sends a marshalled IUnknown reference and reads back a cookie
 * and a status code. The constructor marshals the proxy, writeBody sends it after the bind request
 * and a call id, and readBody stores the returned cookie.
 */
package com.lantelio.jintegra;

import java.io.IOException;

class Advise extends Rpc {
  StdObjRef objRef;
  long hresult = 0;
  long cookie;

  public StdObjRef getObjRef() {
    return objRef;
  }
  long getCookie() {
    return cookie;
  }
  public void setCookie(long cookie) {
    this.cookie=cookie;
  }
  /**
   * Marshalling happens at construction, so its IOException surfaces here rather than when the
   * call is written.
   */
  Advise(Object iUnknownProxy) throws IOException {
    this.objRef = ObjectRegistry.marshal(iUnknownProxy, InterfaceIds.IID_IUNKNOWN, null);
  }
  String getOperationName() {
    return decodeString("");
  }
  void writeBody(NDRWriter out) throws IOException {
    out.beginGroup(decodeString(""));
    writeBindRequest(out);
    out.writeLowWord(out.nextCallId(),decodeString(""),decodeString(""));
    objRef.write(out, InterfaceIds.IID_IUNKNOWN, false);
    out.endGroup();
  }
  void readBody(ByteArrayReader in) throws IOException {
    in.beginGroup(decodeString(""));
    readResponse(in);
    cookie = in.readUnsignedInt(decodeString(""),decodeString(""));
    hresult = in.readUnsignedInt(decodeString(""),decodeString(""));
    // A nonzero status throws before endGroup runs, and the cookie read just before it stays
    // stored.
    if (hresult != 0) {
      throw new AutomationException(hresult);
    }
    in.endGroup();
  }

  int getOpnum() {
    return 5;
  }

  // XOR-decodes an obfuscated string literal
  private static String decodeString(String s) {
    // Applies its own five XOR constants by position, so applying it twice restores the input.
    char[] data = s.toCharArray();
    int mylen = data.length;
    for (int i = 0; i < mylen; i++) {
      switch(i % 5) {
        case 1: data[i] ^= 46; break;
        case 2: data[i] ^= 36; break;
        case 3: data[i] ^= 64; break;
        case 4: data[i] ^= 6; break;
        default:data[i] ^= 124; break;
      }
    }
    return new String(data);
  }
}
