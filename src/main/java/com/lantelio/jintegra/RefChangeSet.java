/*
 * Carries one set of reference changes: a set id, a sequence number, a list of Long values to add
 * and a list to delete. writeBody writes a header followed by two counted arrays, and readChanges
 * parses that same layout back into new lists. readBody reads the reply's setId, pingBackoffFactor
 * and status. writeWithValue writes only the set id, a zero short and one 32-bit value. The
 * no-argument constructor creates empty lists, and the four-argument constructor stores the
 * caller's vectors as passed.
 */
package com.lantelio.jintegra;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

class RefChangeSet
  extends Rpc
{
  /**
   * Elements must be Long values, because writeBody casts each one to Long.
   */
  Vector addList;
  Vector delList;
  long setId;
  /**
   * Set only by readBody.
   */
  int pingBackoffFactor;
  long status;
  int sequenceNum;
  
  public Vector getAdd()
  {
    return addList;
  }
  
  public Vector getDel()
  {
    return delList;
  }
  
  long getSetId()
  {
    return setId;
  }
  
  void setSetId(long s)
  {
    setId = s;
  }
  
  RefChangeSet(Vector addList, Vector delList, long setId, int sequenceNum)
  {
    this.addList = addList;
    this.delList = delList;
    this.setId = setId;
    this.sequenceNum = sequenceNum;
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
    
    // Alignment is turned on before the 64-bit reads and is not turned off when the method ends.
    reader.setAlignmentEnabled(true);
    reader.beginGroup(decode(""));
    // New vectors replace the lists given to the constructor, so parsed values never go into the
    // caller's vectors.
    addList = new Vector();
    delList = new Vector();
    setId = reader.readAlignedLong(decode(""), decode(""));
    sequenceNum = reader.readUnsignedShort(decode(""), decode(""));
    // The 16-bit header counts bound the loops; the 32-bit counts in front of each array are read
    // and discarded.
    int addCount = reader.readUnsignedShort(decode(""), decode(""));
    int delCount = reader.readUnsignedShort(decode(""), decode(""));
    reader.readUnsignedInt(decode(""), decode(""));
    // These two ints match the call id and add count that writeBody writes before the add array.
    reader.readUnsignedInt(decode(""), decode(""));
    reader.beginGroup(decode(""));
    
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
        reader.endGroup();
        // These two ints match the call id and delete count written before the delete array.
        reader.readUnsignedInt(decode(""), decode(""));
        reader.readUnsignedInt(decode(""), decode(""));
        reader.beginGroup(decode(""));
        // The delete array is read only after addCount values have been read; with addCount 2 and
        // delCount 1, two longs are added, then one is deleted.
        if (!flowFlag)
        {
          reader.beginGroup(decode(""));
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
              reader.endGroup();
              if (!flowFlag)
              {
                reader.endGroup();
                // Returns after closing the delete group and the outer group, in that order.
                return;
              }
            }
            long delValue = reader.readAlignedLong(decode(""), decode(""));
            delList.addElement(new Long(delValue));
            i2++;
            checkDel = true;
          }
        }
      }
      long addValue = reader.readAlignedLong(decode(""), decode(""));
      addList.addElement(new Long(addValue));
      i++;
      checkAdd = true;
    }
  }
  
  void writeBody(NDRWriter writer)
    throws IOException
  {
    boolean flowFlag = Dispatch.flowFlag;
    writer.beginGroup(decode(""));
    
    writer.writeLongHeaded(setId, decode(""), decode(""));
    
    writer.writeShortLabeled(sequenceNum, decode(""), decode(""));
    
    // Each size is written twice: as a short in this header and as a 32-bit word just before its
    // array.
    writer.writeShortLabeled(addList.size(), decode(""), decode(""));
    
    writer.writeShortLabeled(delList.size(), decode(""), decode(""));
    
    // A new call id from nextCallId goes before each array, so every write of this body consumes
    // two ids.
    writer.writeLowWord(writer.nextCallId(), decode(""), decode(""));
    
    writer.writeLowWord(addList.size(), decode(""), decode(""));
    
    writer.beginGroup(decode(""));
    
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
        writer.endGroup();
        writer.writeLowWord(writer.nextCallId(), decode(""), decode(""));
        writer.writeLowWord(delList.size(), decode(""), decode(""));
        writer.beginGroup(decode(""));
        // element holds the delete enumeration here before it is cast.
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
              writer.endGroup();
              delElement = writer;
              if (!flowFlag)
              {
                writer.endGroup();
                return;
              }
            }
            else
            {
              delElement = delEnum.nextElement();
            }
            writer.writeLongHeaded(((Long) delElement).longValue(), decode(""), decode(""));
            checkDel = true;
          }
        }
      }
      else
      {
        element = enumer.nextElement();
      }
      writer.writeLongHeaded(((Long) element).longValue(), decode(""), decode(""));
      checkAdd = true;
    }
  }
  
  void readBody(ByteArrayReader reader)
    throws IOException
  {
    reader.beginGroup(decode(""));
    // The reply's set id overwrites the value that was sent.
    setId = reader.readAlignedLong(decode(""), decode(""));
    
    pingBackoffFactor = reader.readUnsignedShort(decode(""), decode(""));
    
    status = reader.readUnsignedInt(decode(""), decode(""));
    
    reader.endGroup();
  }
  
  void writeWithValue(NDRWriter writer, long val)
    throws IOException
  {
    writer.beginGroup(decode(""));
    writer.writeLongHeaded(setId, decode(""), decode(""));
    writer.writeShortLabeled(0, decode(""), decode(""));
    // val goes in the slot where writeBody puts the call id, after a zero short in the
    // sequence-number slot.
    writer.writeLowWord(val, decode(""), decode(""));
    
    writer.endGroup();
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
