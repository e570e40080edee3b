/*
 * Builds a request with a bind header and a 32-bit count, then parses the reply into a list of
 * Long cookies followed by a list of object references. The caller passes the count to the
 * constructor, and once the body has been read, getRefs returns the parsed references. Both lists
 * only grow by appending, so reading a second reply into the same instance adds to the earlier
 * entries.
 */
package com.lantelio.jintegra;

import java.io.IOException;
import java.util.Vector;

class BatchRefsRequest
  extends Rpc
{
  int count;
  /**
   * Holds one Long per item of the first reply loop, taken from the second of the two unsigned
   * ints read for that item; no getter exposes it.
   */
  Vector cookies = new Vector();
  Vector refs = new Vector();
  
  Vector getRefs()
  {
    return refs;
  }
  
  BatchRefsRequest(int count)
    throws IOException
  {
    this.count = count;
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
    
    // The count goes out as the low 32-bit word, the only argument after the bind request.
    writer.writeLowWord(count, decode(""), decode(""));
    
    writer.endGroup();
  }
  
  void readBody(ByteArrayReader reader)
    throws IOException
  {
    boolean flowFlag = Dispatch.flowFlag;
    reader.beginGroup(decode(""));
    readResponse(reader);
    // This value and the next are read and discarded before the item count.
    reader.readUnsignedInt(decode(""), decode(""));
    
    reader.readUnsignedInt(decode(""), decode(""));
    
    // fetched bounds both loops; with fetched 2, two int pairs are read, then two references, then
    // two trailing ints.
    long fetched = reader.readUnsignedInt(decode(""), decode(""));
    
    // the flow flag decides whether the bound check or the read comes first
    int i = 0;
    boolean checkOid = !flowFlag;
    while (true)
    {
      if (checkOid)
      {
        if (i < fetched)
        {
          checkOid = false;
          continue;
        }
        if (!flowFlag)
        {
          // The reference loop runs only after the cookie loop has consumed fetched pairs.
          int j = 0;
          boolean checkRef = !flowFlag;
          while (true)
          {
            if (checkRef)
            {
              if (j < fetched)
              {
                checkRef = false;
                continue;
              }
              // The two values after the references are read and dropped before the group is
              // closed.
              reader.readUnsignedInt(decode(""), decode(""));
              reader.readUnsignedInt(decode(""), decode(""));
              reader.endGroup();
              if (!flowFlag) {
                return;
              }
            }
            else
            {
              refs.addElement(new StdObjRef(false, false, reader));
            }
            j++;
            checkRef = true;
          }
        }
      }
      else
      {
        // The first int of each pair is skipped and only the second is kept.
        reader.readUnsignedInt(decode(""), decode(""));
        cookies.addElement(new Long(reader.readUnsignedInt(decode(""), decode(""))));
      }
      i++;
      checkOid = true;
    }
  }
  
  int getOpnum()
  {
    return 3;
  }
  
  // XOR with a repeating five-character key
  private static String decode(String encoded)
  {
    char[] chars = encoded.toCharArray();
    int i = 0;
    for (int j = chars.length; i < j; i++) {
      chars[i] = ((char)(chars[i] ^ "v\032*Q\025".charAt(i % 5)));
    }
    return new String(chars);
  }
}
