/*
 * Sorts reflected methods and fields by name, breaking ties such as overloads by their toString
 * text, which includes the parameter types. The node argument is unused.
 */
package com.lantelio.java2com;

import java.lang.reflect.Member;
import java.util.Comparator;

/**
 * Orders methods and fields by name, then by signature.
 */
class MemberComparator implements Comparator
{
  MemberComparator (MemberTreeNode node)
  {
  }

  public int compare (Object o1, Object o2)
  {
    int c = ((Member) o1).getName ().compareTo (((Member) o2).getName ());
    return c != 0 ? c : o1.toString ().compareTo (o2.toString ());
  }
}
