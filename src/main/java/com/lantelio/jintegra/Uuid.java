/*
 * Represents a 16-byte identifier as separate numeric fields plus a lowercase, interned text form
 * that every constructor fills. There are three ways to build one: from text, where only the
 * string is kept until writeTo first parses it; from 16 bytes read off a stream; or freshly
 * generated from the clock, a shared counter and the local node. toString builds the 8-4-4-4-12
 * text once and caches it, toBytes caches the written form, and equals and hashCode both rest on
 * that interned text.
 */
package com.lantelio.jintegra;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.util.Random;

/** Represents a DCOM UUID (Universally Unique Identifier). The default
  * constructor generates a new UUID. A UUID can also be constructed
  * from its string representation, for example
  * "00000000-0000-0000-c000-000000000046", or read from the next
  * 16 bytes of a ByteArrayReader or a DataInputStream. */
public final class Uuid
{
   /**
    * Held in a long so the unsigned 32-bit value stays non-negative; for example, bytes ff ff ff
    * ff give 4294967295, which Long.toHexString prints as eight digits.
    */
   private long timeLow;
   private int timeMid;
   private int timeHiAndVersion;
   private int clockSeqHiAndReserved;
   private int clockSeqLow;
   /**
    * Stays null for a text-built instance until writeTo parses the string. Generated instances
    * point at the shared static localNode array, and toString tests for that by reference.
    */
   private int[] node = null;
   /**
    * Computed once in each constructor from the interned text, so hashCode agrees with equals.
    */
   private int hashValue;
   /**
    * Parses the characters from stringOffset up to, but not including, endIndex as hex; a non-hex
    * character throws NumberFormatException.
    */
   private static int parseHex(String s, int stringOffset, int endIndex)
   {
      return Integer.parseInt(s.substring(stringOffset, endIndex), 16);
   }
   /** Creates a UUID identifier using the supplied string representation.
     * Uppercase letters in the supplied string are converted to lower case. */
   public Uuid(String stringForm)
   {
      // Lowercased and interned so that equals can compare by reference with instances built from
      // bytes, whose toString also produces lowercase digits; the numeric fields stay unset until
      // writeTo.
      cachedString = stringForm.toLowerCase().intern();
      hashValue = cachedString.hashCode();
   }
   /** Creates a UUID identifier from the binary representation that
     * begins at the next position of the supplied ByteArrayReader. */
   Uuid(ByteArrayReader reader) throws java.io.IOException
   {
      // Reads fields in the order 4, 2, 2, 1 and 1 bytes, then 6 node bytes, which is the same
      // order that writeTo emits them.
      timeLow = reader.readUnsignedInt(null, null);
      timeMid = reader.readUnsignedShort(null, null);
      timeHiAndVersion = reader.readUnsignedShort(null, null);
      clockSeqHiAndReserved = reader.readUnsignedByte(null, null);
      clockSeqLow = reader.readUnsignedByte(null, null);
byte[] nodeBytes = new byte[6];
reader.readFully(nodeBytes, null);
      // Reading the node bytes back through a ByteArrayInputStream yields each one as 0 to 255
      // rather than as a signed byte.
      ByteArrayInputStream buffer =  new ByteArrayInputStream(nodeBytes);
      node = new int[6];
      int i =  0;
      while(i < 6)
      {
         node[i] = buffer.read();
         i++;
      }
      // Calling toString here fills and interns cachedString, so a Uuid read from bytes equals a
      // text-built one with the same text.
      this.hashValue = toString().hashCode();
   }
   Uuid(java.io.DataInputStream dataInput) throws java.io.IOException
   {
      // The mask turns the signed int into its unsigned value; for example, -1 becomes 0xFFFFFFFF.
      timeLow = dataInput.readInt() & 0xFFFFFFFFL;
      timeMid = dataInput.readUnsignedShort();
      timeHiAndVersion = dataInput.readUnsignedShort();
      clockSeqHiAndReserved = dataInput.readUnsignedByte();
      clockSeqLow = dataInput.readUnsignedByte();
      node = new int[6];
      int i =  0;
      while(i < 6)
      {
         node[i] = dataInput.read();
         i++;
      }
      this.hashValue = toString().hashCode();
   }
   /**
    * Parses the text into a temporary Uuid and returns its binary form through toBytes; the text
    * must follow the 8-4-4-4-12 layout that writeTo expects.
    */
   static byte[] stringToBytes(String UUID) throws java.io.IOException
   {
      Uuid dcomuuid = new Uuid(UUID);
      return dcomuuid.toBytes();
   }
   /**
    * Encodes once through writeTo and keeps the array in bytes, so every later call returns that
    * same array.
    */
   byte[] toBytes() throws java.io.IOException
   {
      if (bytes == null)
      {
         NDRWriter buffer = new NDRWriter(true, null);
         writeTo(buffer);
         bytes = buffer.toByteArray();
      }
      return bytes;
   }
   /** Creates a new UUID from the current time in milliseconds, a 14 bit
     * clock sequence counter and the address of the local host. */
   public Uuid()
   {
      final long currentTime = System.currentTimeMillis();
      int clockSeq;
      // The counter is shared across threads, so the read and increment happen under lock. It
      // yields 0 first, then counts up to 0x3FFF and wraps to 1, so it stays within 14 bits.
      synchronized(lock)
      {
         if (clockSequence >= 0x4000) clockSequence =  1;
         clockSeq = (clockSequence++) ;
      }
      // Example: currentTime 0x0000018C12345678 gives timeLow 0x12345678 and timeMid 0x018C, and
      // timeHiAndVersion becomes 0x000 | 0x1000 = 0x1000.
      timeLow = currentTime & 0xFFFFFFFFL;
      timeMid = (int)((currentTime >>> 32) & 0xFFFFL);
      timeHiAndVersion = (int)((currentTime >>> 48) & 0xFFFL);
      timeHiAndVersion |= 0x1000;
      // Example: clockSeq 0x123 gives clockSeqLow 0x23 and clockSeqHiAndReserved 0x01 | 0x80 =
      // 0x81; the 0x3F mask keeps six high bits next to the low byte.
      clockSeqLow = clockSeq & 0xFF;
      clockSeqHiAndReserved = (clockSeq >>> 8) & 0x3F;
      clockSeqHiAndReserved |= 0x80;
      // Shares the static array instead of copying it; toString relies on that reference to reuse
      // the precomputed nodeHex.
      node = localNode;
      this.hashValue = toString().hashCode();
   }
   private String cachedString = null;
   /** Returns a String representation of the UUID. For example
     * "00000000-0000-0000-c000-000000000046".
     *
     * @return the string representation of the UUID */
   public String oldToString()
   {
      // Used by toString when legacyFormat is set. It returns the cached text if there is one;
      // otherwise it appends each field's hex digits in order and interns and caches the result,
      // as toString does.
      if (cachedString != null) return cachedString;
      StringBuffer buffer = new StringBuffer(36) ;
      StringBuffer hex = new StringBuffer(Long.toHexString(timeLow));
      switch (hex.length())
      {
      case 1:
         hex.insert(0, xorDecode(""));
         break;
      case 2:
         hex.insert(0, xorDecode(""));
         break;
      case 3:
         hex.insert(0, xorDecode(""));
         break;
      case 4:
         hex.insert(0, xorDecode(""));
         break;
      case 5:
         hex.insert(0, xorDecode(""));
         break;
      case 6:
         hex.insert(0, xorDecode(""));
         break;
      case 7:
         hex.insert(0, "");
      }
      buffer.append(new StringBuffer().append(hex).append("").toString());
      hex = new StringBuffer(Integer.toHexString(timeMid));
      switch (hex.length())
      {
      case 1:
         hex.insert(0, xorDecode(""));
         break;
      case 2:
         hex.insert(0, xorDecode(""));
         break;
      case 3:
         hex.insert(0, "");
      }
      buffer.append(new StringBuffer().append(hex).append("").toString());
      hex = new StringBuffer(Integer.toHexString(timeHiAndVersion));
      switch (hex.length())
      {
      case 1:
         hex.insert(0, xorDecode(""));
         break;
      case 2:
         hex.insert(0, xorDecode(""));
         break;
      case 3:
         hex.insert(0, "");
      }
      buffer.append(new StringBuffer().append(hex).append("").toString());
      hex = new StringBuffer(Integer.toHexString(clockSeqHiAndReserved));
      if (hex.length() == 1) hex.insert(0, "");
      buffer.append(hex);
      hex = new StringBuffer(Integer.toHexString(clockSeqLow));
      if (hex.length() == 1) hex.insert(0, "");
      buffer.append(new StringBuffer().append(hex).append("").toString());
      if(node == localNode)
      {
         buffer.append(nodeHex);
      } else {
         for (int i = 0; i < node.length; i++)
         {
            buffer.append(node[i] < 16 ? "" : "");
            buffer.append(Integer.toHexString(node[i] & 255));
         }
      }
      cachedString = buffer.toString().intern();
      return cachedString;
   }
   public String toString()
   {
      // Every constructor has already filled the cache, so this normally returns at once.
      if (cachedString != null) return cachedString;
      if (legacyFormat) return oldToString();
      // text form template of RFC 4122 section 3: 8-4-4-4-12 hex digits
      char[] text = "00000000-0000-0000-0000-000000000000".toCharArray() ;
      // Each field's digits are copied right-aligned to end just before its slot's boundary, and
      // the template supplies the leading zeros. For example, timeMid 0x18c copies "18c" at 13 - 3
      // = 10, giving "018c" in positions 9 to 12; a value wider than its slot gives a negative
      // offset and arraycopy throws.
      char[] hex = Long.toHexString(timeLow).toCharArray();
      System.arraycopy(hex, 0, text, 8- hex.length, hex.length);
      hex = Integer.toHexString(timeMid).toCharArray();
      System.arraycopy(hex, 0, text, 13 - hex.length, hex.length);
      hex = Integer.toHexString(timeHiAndVersion).toCharArray();
      System.arraycopy(hex, 0, text, 18 - hex.length, hex.length);
      hex = Integer.toHexString(clockSeqHiAndReserved).toCharArray();
      System.arraycopy(hex, 0, text, 21 - hex.length, hex.length);
      hex = Integer.toHexString(clockSeqLow).toCharArray();
      System.arraycopy(hex, 0, text, 23 - hex.length, hex.length);
      // Generated instances take the precomputed node text; others build two digits per octet and
      // copy the twelve characters into place from index 24.
      if(node == localNode)
      {
char[] nodeChars = nodeHex.toCharArray();
System.arraycopy(nodeChars, 0, text, 24, nodeChars.length);
      } else {
         final StringBuffer buffer = new StringBuffer() ;
         int i =  0;
         while(i < node.length)
         {
            buffer.append(node[i] < 16 ? "0" : ""); // two hex digits an octet (RFC 4122 section 3)
            buffer.append(Integer.toHexString(node[i] & 255));
            i++;
         }
char[] nodeChars = buffer.toString().toCharArray();
System.arraycopy(nodeChars, 0, text, 24, nodeChars.length);
      }
      // Interned so that equal texts become the same object, which equals relies on.
      cachedString = new String(text).intern();
      return cachedString;
   }
   final void writeTo(NDRWriter stream) throws java.io.IOException
   {
int i;
// Only text-built instances reach here. The fields are parsed from fixed positions of the
// 8-4-4-4-12 text, for example clockSeqHiAndReserved from 19 to 21 and node octet i from 24 + 2i;
// once node is set, later calls skip this step.
if(node == null)
{
         timeLow = Long.valueOf(cachedString.substring( 0, 8), 16);
         timeMid = parseHex(cachedString, 9, 13);
         timeHiAndVersion = parseHex(cachedString, 14, 18);
         clockSeqHiAndReserved = parseHex(cachedString, 19, 21);
         clockSeqLow = parseHex(cachedString, 21, 23);
         node = new int[6];
          i =  0;
         while(i < node.length)
         {
            node[i] = parseHex(cachedString, 24 + (i * 2), 24 + (i * 2) +2);
            i++;
         }
      }
      // Writes 16 bytes in the same field order that the reading constructors consume.
      stream.writeLowWord(timeLow, null, null);
      stream.writeShortLabeled(timeMid, null, null);
      stream.writeShortLabeled(timeHiAndVersion, null, null);
      stream.writeByteLabeled(clockSeqHiAndReserved, null, null);
      stream.writeByteLabeled(clockSeqLow, null, null);
      i =  0;
      while(i < node.length)
      {
         stream.writeByteLabeled(node[i], null, null);
         i++;
      }
   }
   /** Returns a hash code for the UUID. */
   public int hashCode()
   {
      // Fixed at construction from the interned text.
      return hashValue;
   }
   /** Tests if two UUIDs are equals. */
   public boolean equals(Object other)
   {
      // Compares the interned texts by reference; because every instance interns its text, equal
      // texts are the same String object.
      return ((Uuid)other).cachedString == cachedString;
   }
   /**
    * Guards clockSequence across threads in the generating constructor.
    */
   private static Object lock = new Object() ;
   private static int clockSequence = 0;
   /**
    * Filled once by the static block and shared by every generated instance.
    */
   private static int[] localNode = new int[6] ;
   private static String nodeHex = null;
   /**
    * Cache filled by toBytes.
    */
   byte[] bytes;
   /**
    * When true, toString delegates to oldToString for any text not already cached.
    */
   static boolean legacyFormat = false;
static
{
	{
		 byte[] hwAddr = null;
		try 
		{
			// An IPv4 address gives 4 bytes, so the last two node entries stay 0; a longer address
			// contributes only its first six bytes.
			hwAddr = InetAddress.getLocalHost().getAddress();
		}
		catch (Throwable t) 
		{
			// On any failure, including an unresolvable host, this logs the cause and uses six
			// random bytes as the node.
			Log.logInfo(ErrorMessages.translate(ErrorMessages.CANNOT_GENERATE_UUIDS_USING_IP_ADDRESS, t));
			hwAddr = new byte[6];
			new Random().nextBytes(hwAddr);
		}
		for (int i = 0; i < hwAddr.length && i < 6; i++) 
		{
			localNode[i] = hwAddr[i] & 0xFF;
		}
		// Precomputes the node text once so generated instances skip per-octet formatting.
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < localNode.length; i++)
		{
			sb.append(localNode[i] < 16?"0":""); // two hex digits an octet (RFC 4122 section 3)
			sb.append(Integer.toHexString(localNode[i] & 0xFF));
		}
		nodeHex = sb.toString();
		legacyFormat = false;
		// Read once at class load.
		legacyFormat = SystemSettings.isLegacyUuidFormat();
	}
}
/**
 * XORs each character with one of five constants chosen by its position modulo 5 and returns the
 * new string; an empty input returns an empty string.
 */
private static String xorDecode(String Bytes)
{
	int c;

	char [] b = Bytes.toCharArray();
	char b2 [] = b;
	int len = b2.length;

	for(int x=0;x<len;++x)
	{
		switch(x%5)
		{
			case 0:
				c = 'a';
				break;
			case 1:
				c = 118;
				break;
			case 2:
				c = 18;
				break;
			case 3:
				c = '1';
				break;
				default:
				c = '_';
		}
		b[x] ^= c;
	}
	return new String(b);
}
}
