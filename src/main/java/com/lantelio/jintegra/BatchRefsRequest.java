package com.lantelio.jintegra;

import java.io.IOException;
import java.util.Vector;

class BatchRefsRequest
  extends Rpc
{
  int count;
  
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
    writer.begin(decode(""));
    
    writeBindRequest(writer);
    
    writer.writeUnsignedLong((long) count, decode(""), decode(""));
    
    writer.end();
  }
  
  void readBody(ByteArrayReader reader)
    throws IOException
  {
    boolean flowFlag = Dispatch.flowFlag;
    reader.begin(decode(""));
    readResponse(reader);
    reader.readUnsignedLong(decode(""), decode(""));
    
    reader.readUnsignedLong(decode(""), decode(""));
    
    long ncount = reader.readUnsignedLong(decode(""), decode(""));
    
    Vector oids = new Vector();
    Vector refs = new Vector();
    // the flow flag decides whether the bound check or the read comes first
    int i = 0;
    boolean checkOid = !flowFlag;
    while (true)
    {
      if (checkOid)
      {
        if (i < ncount)
        {
          checkOid = false;
          continue;
        }
        if (!flowFlag)
        {
          int j = 0;
          boolean checkRef = !flowFlag;
          while (true)
          {
            if (checkRef)
            {
              if (j < ncount)
              {
                checkRef = false;
                continue;
              }
              reader.readUnsignedLong(decode(""), decode(""));
              reader.readUnsignedLong(decode(""), decode(""));
              reader.end();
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
        reader.readUnsignedLong(decode(""), decode(""));
        oids.addElement(new Long(reader.readUnsignedLong(decode(""), decode(""))));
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
