/*
 * Sends a bind header with no further arguments and reads back one object reference, which getRef
 * then returns. A zero marker where the reference pointer should be means none was sent. The code
 * then tries to read one more unsigned int as an error code, logs it and throws a
 * RuntimeException, and ref is left unset.
 */
package com.lantelio.jintegra;

import java.io.IOException;

class EnumConnPointsResponse
  extends Rpc
{
  StdObjRef ref;
  
  StdObjRef getRef()
  {
    return ref;
  }
  
  String getOperationName()
  {
    return decode("");
  }
  
  void writeBody(NDRWriter writer)
    throws IOException
  {
    writer.beginGroup(decode(""));
    
    writeBindRequest(writer);
    writer.endGroup();
  }
  
  void readBody(ByteArrayReader reader)
    throws IOException
  {
    reader.beginGroup(decode(""));
    
    readResponse(reader);
    
    reader.beginGroup(decode(""));
    // A zero here means the reference pointer is absent.
    if (reader.readUnsignedInt(decode(""), decode("")) == 0L)
    {
      long err = 0L;
      try
      {
        err = reader.readUnsignedInt(decode(""), decode(""));
      }
      catch (IOException ignored) {} // err stays 0 if no error code can be read
      Log.logInfo(ErrorMessages.translate(ErrorMessages.NO_PPCP_IN_RESPONSE_TO_ENUM_CONNECTION_POINTS, Long.toString(err)));
      throw new RuntimeException(ErrorMessages.NO_PPCP_IN_RESPONSE);
    }
    ref = new StdObjRef(false, reader);
    
    reader.endGroup();
    
    // These two endGroup calls close the outer groups in reverse order of opening; the inner one
    // closed just above.
    reader.endGroup();
  }
  
  int getOpnum()
  {
    return 7;
  }
  
  // XOR with a repeating five-character key
  private static String decode(String encoded)
  {
    char[] chars = encoded.toCharArray();
    int i = 0;
    for (int j = chars.length; i < j; i++) {
      chars[i] = ((char)(chars[i] ^ "_l\0165+".charAt(i % 5)));
    }
    return new String(chars);
  }
}
