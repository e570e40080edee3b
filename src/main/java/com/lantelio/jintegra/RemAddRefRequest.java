/*
 * Asks the peer to add references to one interface. After the bind header it writes an entry count
 * of one, then a single entry made of the interface identifier, the number of references to add
 * and a zero. The reply carries a status for that entry; a nonzero status is logged and thrown as
 * an AutomationException. A normal return therefore means the status was zero.
 */
package com.lantelio.jintegra;

import java.io.IOException;

class RemAddRefRequest
  extends Rpc
{
  Uuid iid;
  int addRefs;
  
  RemAddRefRequest(Uuid iid, int addRefs)
  {
    this.iid = iid;
    this.addRefs = addRefs;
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
    
    // The entry count of one appears both as a short and as a 32-bit word ahead of the array.
    writer.writeShortLabeled(1, decode(""), decode(""));
    
    writer.writeLowWord(1L, decode(""), decode(""));
    
    writer.beginGroup(decode(""));
    
    writer.writeUuid(iid, decode(""));
    writer.writeLowWord(addRefs, decode(""), decode(""));
    
    // The zero is written as the third field of the entry.
    writer.writeLowWord(0L, decode(""), decode(""));
    
    writer.endGroup();
    
    writer.endGroup();
  }
  
  void readBody(ByteArrayReader reader)
    throws IOException
  {
    reader.beginGroup(decode(""));
    
    readResponse(reader);
    // This unsigned int, read before the status group, is discarded.
    reader.readUnsignedInt(decode(""), decode(""));
    
    reader.beginGroup(decode(""));
    
    long res = reader.readUnsignedInt(decode(""), decode(""));
    // Status 0 passes; any other value, for example 5, is logged and then thrown with that code.
    if (res != 0L)
    {
      Log.logInfo(ErrorMessages.translate(ErrorMessages.ERROR_ATTEMPTING_TO_REM_ADD_REF, Long.toString(res)));
      throw new AutomationException(res);
    }
    reader.endGroup();
    reader.endGroup();
  }
  
  int getOpnum()
  {
    return 4;
  }
  
  // XOR with a repeating five-character key
  private static String decode(String encoded)
  {
    char[] chars = encoded.toCharArray();
    int i = 0;
    for (int j = chars.length; i < j; i++) {
      chars[i] = ((char)(chars[i] ^ "\032\031z,s".charAt(i % 5)));
    }
    return new String(chars);
  }
}
