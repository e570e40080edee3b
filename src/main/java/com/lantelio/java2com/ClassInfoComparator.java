/*
 * Sorts ComWrapperGenerator objects by sourceClass.getName(). The dialog argument is ignored, and
 * any other element type fails with a ClassCastException.
 */
package com.lantelio.java2com;

import java.util.Comparator;

/**
 * Orders class generators by the name of their Java class.
 */
class ClassInfoComparator implements Comparator
{
  ClassInfoComparator (NameMappingDialog dialog)
  {
  }

  public int compare (Object o1, Object o2)
  {
    return ((ComWrapperGenerator) o1).sourceClass.getName ()
      .compareTo (((ComWrapperGenerator) o2).sourceClass.getName ());
  }
}
