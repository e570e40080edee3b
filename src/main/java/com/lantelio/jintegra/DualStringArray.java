/*
 * Holds the string bindings and security bindings of a DCOM dual string array, reads them from a
 * ByteArrayReader and writes them back through an NDRWriter. Both constructors allocate fixed
 * arrays of 255 slots, which the add methods or the parsing loop fill in order, tracked by
 * stringCount and securityCount. A tag 7 binding sets the key that equals and hashCode compare,
 * and an object id is appended to it in brackets when the key has none. next walks the tag 7
 * bindings from a cursor that rewind resets, and toString caches its text until a binding is
 * added.
 */
package com.lantelio.jintegra;

final class DualStringArray implements java.io.Serializable
{
 static final int TAG_STRING_BINDING = 7;
 static final int TAG_BYTE = 8;
 static final int TAG_WORD = 12;
 static final int TAG_GUID = 13;
 static final int TAG_DWORD = 14;
 static final int TAG_OBJECT = 18;
 static final int TAG_LIMIT = 10;
 static final int LOW_FIVE_BITS = 31;
 static final int MAX_UNSIGNED_SHORT = 65535;

 static final int HEADER_SIZE = 4;
 
 private static final int MAX_ENTRIES = 255;
 
 /**
  * Number of filled slots in the three parallel security arrays; index i of each describes the
  * same binding.
  */
 private int securityCount;
 private int[] securityAuthnSvcs;
 private int[] securityAuthzSvcs;
 private String[] securityPrincipals;


 /**
  * Number of filled slots in tags and strings, which are parallel by index.
  */
 private int stringCount;
 private int[] tags;
 private String[] strings;
 /**
  * Address of a tag 7 binding, possibly followed by "[objectId]"; null until such a binding is
  * added, and equals, hashCode and getObjectId dereference it.
  */
 private String key;
 /**
  * Set to null by both add methods so that toString rebuilds it.
  */
 private String cachedString;

 /**
  * Cursor for next; -1 places it before the first entry, so the first next() call examines index
  * 0.
  */
 private int currentIndex = -1;
 private int objectId = -1;

 public String toString()
 {
  if (this.cachedString != null)
   return this.cachedString;
  
  this.cachedString = decode("");

  for (int i = 0; i < stringCount; i++)
  {
   if (i != 0)
   {
    this.cachedString += decode("");
   }   
   
   this.cachedString += decode("") + 
                   Integer.toHexString(tags[i]) + 
                   decode("") + 
                   strings[i] + "";
  }

  this.cachedString += decode("");

  for (int i = 0; i < securityCount; i++)
  {
   if (i != 0)
   {
    this.cachedString += decode("");
   }

   this.cachedString += decode("") +
                        Integer.toHexString(securityAuthnSvcs[i]) +
                        decode("") + 
                        Integer.toHexString(securityAuthzSvcs[i]) +
                        decode("") + 
                        securityPrincipals[i] +
                        "";   
  }

  this.cachedString += "";

  return this.cachedString;
 }

 public boolean equals(Object obj)
 {
  DualStringArray dsa = (DualStringArray)obj;
  if (dsa == null)
   return false;
  return this.key.equals(dsa.key);
 }

 public int hashCode()
 {
  return this.key.hashCode();
 }

 void rewind()
 {
  this.currentIndex = -1;
 }

 // a string binding is the network address with the endpoint in brackets ([MS-DCOM] 2.2.19.3)
 String next()
 {
  // Steps past the entry last returned, then skips entries whose tag is not 7 until one matches or
  // the array runs out.
  this.currentIndex++;
  while (true)
  {
   if (this.currentIndex >= this.strings.length)
    return null;
   if (this.tags[this.currentIndex] == TAG_STRING_BINDING)
    break;
   this.currentIndex++;
  }
  String rc;
  String str = this.strings[this.currentIndex];
  // Drops the bracketed part, e.g. "host[135]" returns "host"; a binding without a bracket comes
  // back whole.
  int n = str.indexOf("[");
  if (n == -1)
   rc = str;
  else
   rc = str.substring(0, n);
  return rc;
 }

 String getKey()
 {
  return this.key;
 }

 String getName()
 {
  if (this.key == null)
   return null;
  String rc;
  // Example: key "host[5]" gives "host".
  int n1 = this.key.indexOf("[");
  if (n1 == -1)
   rc = this.key;
  else
   rc = this.key.substring(0, n1);
  return rc;
 }

 void setObjectId(int objId)
 {
  this.objectId = objId;

  if (this.key == null)
   return;

  // Appends the id only when the key has no bracket yet, so an existing endpoint or id is kept,
  // and an id of -1 leaves the key unchanged.
  int n1 = this.key.indexOf("[");
  if (n1 == -1 && this.objectId != -1)
  {
   this.key += "[" + this.objectId + "]";
  }  
 }

 int getObjectId()
 {
  int objId;
  // Prefers the number in the key's brackets, e.g. "host[42]" yields 42; with no bracket it falls
  // back to objectId, and -1 there means no id was set, so it throws.
  int n1 = this.key.indexOf("[");
  if (n1 == -1)
  { 
   if (this.objectId == -1)
    throw new RuntimeException(decode("") + this.toString());   
   objId = this.objectId;
  }
  else
  {
   int n2 = this.key.indexOf("]");
   objId = Integer.parseInt(this.key.substring(n1+1,n2));
  }
  return objId;
 }

 DualStringArray()
 {
  this.stringCount = 0;
  // Capacity is fixed at MAX_ENTRIES, and callers must keep each count below it because the add
  // methods index the arrays directly.
  this.tags = new int[MAX_ENTRIES];
  this.strings = new String[MAX_ENTRIES];

  this.securityCount = 0;
  this.securityAuthnSvcs = new int[MAX_ENTRIES];
  this.securityAuthzSvcs = new int[MAX_ENTRIES];
  this.securityPrincipals = new String[MAX_ENTRIES];
 }

 void addSecurityBinding(int authnSvc, int authzSvc, String principal)
 { 
  this.cachedString = null;
  this.securityAuthnSvcs[this.securityCount] = authnSvc;
  this.securityAuthzSvcs[this.securityCount] = authzSvc;
  this.securityPrincipals[this.securityCount] = principal;
  this.securityCount++;
 }

 void addStringBinding(int tag, String str)
 { 
  this.cachedString = null;
  // Each tag 7 binding replaces the key, so the last one added wins; the objectId is appended as
  // in setObjectId.
  if (tag == TAG_STRING_BINDING)
  {
   key = str;
   int n1 = key.indexOf("[");
   if (n1 == -1 && this.objectId != -1)
   {
    key += "[" + this.objectId + "]";
   }
  }
  this.tags[this.stringCount] = tag;
  this.strings[this.stringCount] = str;
  this.stringCount++;
 }

 DualStringArray(ByteArrayReader in) throws java.io.IOException
 {
  this.stringCount = 0;
  this.tags = new int[MAX_ENTRIES];
  this.strings = new String[MAX_ENTRIES];

  this.securityCount = 0;
  this.securityAuthnSvcs = new int[MAX_ENTRIES];
  this.securityAuthzSvcs = new int[MAX_ENTRIES];
  this.securityPrincipals = new String[MAX_ENTRIES];

  in.beginGroup(decode(""));
  // Both header values count 16-bit units, so they are doubled below to get byte positions.
  int length = in.readUnsignedShort(decode(""), decode(""));
  int securityLength = in.readUnsignedShort(decode(""), decode(""));

  // the string bindings end at the security offset, the whole array at its length
  int lengthLimit = in.getPosition() + securityLength * 2 - 3;
  int bindingEnd = in.getPosition() + length * 2 - 2;

  while (in.getPosition() < lengthLimit - 2)
  {
   in.beginGroup(decode(""));
   this.tags[this.stringCount] = 
    in.readUnsignedShort(decode(""), decode(""));
   this.strings[this.stringCount] = 
    in.readWideZeroTerminated(decode(""));

   if (this.tags[this.stringCount] == TAG_STRING_BINDING)
   {
    // Only the first tag 7 binding sets the key here, and currentIndex is left on it, so a next()
    // call made without rewind starts after it.
    if (this.key == null)
    {
      currentIndex = this.stringCount;
      this.key = this.strings[this.stringCount];
      int n1 = this.key.indexOf("[");
      if (n1 == -1 && this.objectId != -1)
      {
       this.key += "[" + this.objectId + "]";
      }
    }
   }

   this.stringCount++;
   // The check comes after the increment, so at most 254 entries are accepted.
   if (this.stringCount == MAX_ENTRIES)
    throw new RuntimeException(ErrorMessages.TOO_MANY_STRING_BINDINGS);
   in.endGroup();
  }

  // Consumes the word that ends the string bindings, which write emits as 0.
  in.readUnsignedShort(decode(""), decode(""));

  while (in.getPosition() < bindingEnd - 2)
  {
   in.beginGroup(decode(""));
   this.securityAuthnSvcs[this.securityCount] = 
     in.readUnsignedShort(decode(""), decode(""));
   this.securityAuthzSvcs[this.securityCount] = 
     in.readUnsignedShort(decode(""), decode(""));
   this.securityPrincipals[this.securityCount] = 
    in.readWideZeroTerminated(decode(""));
   this.securityCount++;
   if (this.securityCount == MAX_ENTRIES)
    throw new RuntimeException(ErrorMessages.TOO_MANY_SECURITY_BINDINGS);
   in.endGroup();
  }
  // Consumes the word that ends the security bindings.
  in.readUnsignedShort(decode(""), decode(""));
  in.endGroup();
 } 

 int size()
 {
  // Counts 16-bit units: 4 for the header words, then for each string binding its tag, characters
  // and NUL, and for each security binding its two service words, characters and NUL. Example: one
  // binding "host" and no security bindings gives 4 + 1 + 4 + 1 = 10.
  int strsize = HEADER_SIZE;
  for (int i = 0; i < stringCount; i++)
  {   
   strsize += 1 + strings[i].length() + 1;   
  }
  for (int i = 0; i < securityCount; i++)
  {
   strsize += 2 + securityPrincipals[i].length() + 1;
  }
  return strsize;
 }

 private int computeSize()
 {
  // Offset of the security bindings in 16-bit units: each string binding's tag, characters and
  // NUL, plus 1 for the zero terminator word; "host" alone gives 1 + 4 + 1 + 1 = 7.
  int strsize = 0;
  for (int i = 0; i < stringCount; i++)
  {   
   strsize += 1 + strings[i].length() + 1;   
  }
  strsize += 1;
  return strsize;
 }

 // strings are wide characters with a terminating NUL ([MS-DCOM] 2.2.19.3, 2.2.19.4)
 void write(NDRWriter out) throws java.io.IOException
 {
  out.beginGroup(decode(""));
  // An empty array is written as a single zero word, with no header counts or terminators.
  if (this.stringCount == 0)
  {
   out.writeLowWord(0L, decode(""), decode(""));
   out.endGroup();
  }
  else
  {  
   // These header words are the total length, size() - 2, and the security offset, both in 16-bit
   // units, which the parsing constructor reads back as length and securityLength.
   out.writeShortLabeled(this.size() - 2 , decode(""), decode(""));
   out.writeShortLabeled(this.computeSize(), decode(""),  decode(""));
   for (int i = 0; i < this.stringCount; i++)
   {   
    out.beginGroup(decode(""));
    out.writeShortLabeled(this.tags[i], decode(""),  decode(""));
    out.writeChars(this.strings[i] + "\0", decode(""));
    out.endGroup();   

   }
   // Zero word that ends the string bindings.
   out.writeShortLabeled(0, decode(""),  decode(""));
   
   for (int i = 0; i < this.securityCount; i++)
   {
    out.beginGroup(decode(""));
    
    out.writeShortLabeled(this.securityAuthnSvcs[i], decode(""),  decode(""));
    out.writeShortLabeled(this.securityAuthzSvcs[i], decode(""),  decode(""));
    out.writeChars(this.securityPrincipals[i] + "\0", decode(""));
    out.endGroup();
   }
   // Zero word that ends the security bindings.
   out.writeShortLabeled(0, decode(""),  decode(""));
   out.endGroup();   
  }
 }

 private static String decode(String arg)
 {
  // XORs each character with one of five constants picked by its position modulo 5, so applying
  // the method twice restores the input.
  char[] s = arg.toCharArray();
  int len = s.length;
  int k;
  for (int i = 0; i < len; i++)
  {
    switch (i % 5)
    {
       case 0: k = 47;
          break;
       case 1: k = 41;
          break;
       case 2: k = 54;
          break;
       case 3: k = 101;
          break;
       default: k = 85;
    }
    s[i] = (char)(s[i] ^ k);
  }
  return new String(s);
 }
}
