package com.lantelio.jintegra;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

class RefChangeSet
  extends Rpc
{
  Vector addList;
  Vector delList;
  long sequence;
  int flags;
  long expiry;
  int count;
  
  public Vector getAdd()
  {
    return addList;
  }
  
  public Vector getDel()
  {
    return delList;
  }
  
  long getSequence()
  {
    return sequence;
  }
  
  void setSequence(long s)
  {
    sequence = s;
  }
  
  RefChangeSet(Vector addList, Vector delList, long seq, int count)
  {
    this.addList = addList;
    this.delList = delList;
    sequence = seq;
    this.count = count;
  }
  
  RefChangeSet()
  {
    addList = new Vector();
    delList = new Vector();
  }
  
  String getOperationName()
  {
    return decode("");
  }
  
  void readChanges(ByteArrayReader reader)
    throws IOException
  {
    boolean flowFlag = Dispatch.flowFlag;
    
    reader.setMode(true);
    reader.begin(decode(""));
    addList = new Vector();
    delList = new Vector();
    sequence = reader.readHyper(decode(""), decode(""));
    count = reader.readUnsignedShort(decode(""), decode(""));
    int addCount = reader.readUnsignedShort(decode(""), decode(""));
    int delCount = reader.readUnsignedShort(decode(""), decode(""));
    reader.readUnsignedLong(decode(""), decode(""));
    reader.readUnsignedLong(decode(""), decode(""));
    reader.begin(decode(""));
    
    // the flow flag decides whether the bound check or the read comes first
    int i = 0;
    boolean checkAdd = !flowFlag;
    while (true)
    {
      if (checkAdd)
      {
        if (i < addCount)
        {
          checkAdd = false;
          continue;
        }
        reader.end();
        reader.readUnsignedLong(decode(""), decode(""));
        reader.readUnsignedLong(decode(""), decode(""));
        reader.begin(decode(""));
        if (!flowFlag)
        {
          reader.begin(decode(""));
          int i2 = 0;
          boolean checkDel = !flowFlag;
          while (true)
          {
            if (checkDel)
            {
              if (i2 < delCount)
              {
                checkDel = false;
                continue;
              }
              reader.end();
              if (!flowFlag)
              {
                reader.end();
                return;
              }
            }
            long delValue = reader.readHyper(decode(""), decode(""));
            delList.addElement(new Long(delValue));
            i2++;
            checkDel = true;
          }
        }
      }
      long addValue = reader.readHyper(decode(""), decode(""));
      addList.addElement(new Long(addValue));
      i++;
      checkAdd = true;
    }
  }
  
  void writeBody(NDRWriter writer)
    throws IOException
  {
    boolean flowFlag = Dispatch.flowFlag;
    writer.begin(decode(""));
    
    writer.writeHyper(sequence, decode(""), decode(""));
    
    writer.writeUnsignedShort(count, decode(""), decode(""));
    
    writer.writeUnsignedShort(addList.size(), decode(""), decode(""));
    
    writer.writeUnsignedShort(delList.size(), decode(""), decode(""));
    
    writer.writeUnsignedLong(writer.nextReferentId(), decode(""), decode(""));
    
    writer.writeUnsignedLong((long) addList.size(), decode(""), decode(""));
    
    writer.begin(decode(""));
    
    // the flow flag decides whether the element check or the write comes first
    Enumeration enumer = addList.elements();
    boolean checkAdd = !flowFlag;
    while (true)
    {
      Object element;
      if (checkAdd)
      {
        if (enumer.hasMoreElements())
        {
          checkAdd = false;
          continue;
        }
        writer.end();
        writer.writeUnsignedLong(writer.nextReferentId(), decode(""), decode(""));
        writer.writeUnsignedLong((long) delList.size(), decode(""), decode(""));
        writer.begin(decode(""));
        element = delList.elements();
        if (!flowFlag)
        {
          Enumeration delEnum = (Enumeration) element;
          boolean checkDel = !flowFlag;
          while (true)
          {
            Object delElement;
            if (checkDel)
            {
              if (delEnum.hasMoreElements())
              {
                checkDel = false;
                continue;
              }
              writer.end();
              delElement = writer;
              if (!flowFlag)
              {
                writer.end();
                return;
              }
            }
            else
            {
              delElement = delEnum.nextElement();
            }
            writer.writeHyper(((Long) delElement).longValue(), decode(""), decode(""));
            checkDel = true;
          }
        }
      }
      else
      {
        element = enumer.nextElement();
      }
      writer.writeHyper(((Long) element).longValue(), decode(""), decode(""));
      checkAdd = true;
    }
  }
  
  void readBody(ByteArrayReader reader)
    throws IOException
  {
    reader.begin(decode(""));
    sequence = reader.readHyper(decode(""), decode(""));
    
    flags = reader.readUnsignedShort(decode(""), decode(""));
    
    expiry = reader.readUnsignedLong(decode(""), decode(""));
    
    reader.end();
  }
  
  void writeWithValue(NDRWriter writer, long val)
    throws IOException
  {
    writer.begin(decode(""));
    writer.writeHyper(sequence, decode(""), decode(""));
    writer.writeUnsignedShort(0, decode(""), decode(""));
    writer.writeUnsignedLong(val, decode(""), decode(""));
    
    writer.end();
  }
  
  int getOpnum()
  {
    return 2;
  }
  
  // XOR with a repeating five-character key
  private static String decode(String encoded)
  {
    char[] chars = encoded.toCharArray();
    int i = 0;
    for (int j = chars.length; i < j; i++) {
      chars[i] = ((char)(chars[i] ^ "\001ElCk".charAt(i % 5)));
    }
    return new String(chars);
  }
}
