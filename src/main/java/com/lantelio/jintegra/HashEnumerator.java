/*
 * Enumerates either the keys or the values of a chained hash table, walking the buckets from the
 * last index down and following each bucket's chain through the entries' next links.
 */
package com.lantelio.jintegra;

import java.util.Enumeration;
import java.util.NoSuchElementException;

class HashEnumerator implements Enumeration
{
 HashtableEntry next;   
 boolean keys;    
 int i;
 HashtableEntry tab[];

 HashEnumerator(HashtableEntry[] table, boolean keys)
 {
  this.tab = table;
  this.keys = keys;
  // i starts past the end and is decremented before each use, so the buckets are visited from
  // length - 1 down to 0.
  this.i = table.length;
 }

 public boolean hasMoreElements()
 {
  // A pending chain entry counts as available without moving i; otherwise scanning stops at the
  // next non-empty bucket, whose entry stays in next for nextElement.
  if (next != null)
  {
   return true;
  }
  else
  {
   while (i-- > 0)
   {
    if ((next = tab[i]) != null)
    {
     return true;
    }
   }
   return false;
  }
 }

 public Object nextElement()
 {
  if (next == null)
  {
   while (i-- > 0)
   {
    if ((next = tab[i]) != null)
    {
     break;
    }   
   }
  }
  if (next != null) 
  {
    HashtableEntry entry = next;
    // Moves to the successor in the chain; when it is null, the next call resumes scanning below
    // bucket i.
    next = entry.next;
    return keys ? entry.key : entry.value;
  }
  else
  {
   throw new NoSuchElementException(decode(""));
  }
 }

 private static String decode(String arg)
 {
  char[] s = arg.toCharArray();
  int len = s.length;
  int k;
  for (int i = 0; i < len; i++)
  {
    switch (i % 5)
    {
       case 0: k = 10;
          break;
       case 1: k = 9;
          break;
       case 2: k = 54;
          break;
       case 3: k = 76;
          break;
       default: k = 18;
    }
    s[i] = (char)(s[i] ^ k);
  }
  return new String(s);
 }
}
