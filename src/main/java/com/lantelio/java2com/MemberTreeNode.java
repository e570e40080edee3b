/*
 * Tree node that exposes either a Java class's reflected methods and fields or a named list of
 * strings through one index-based field API. Class nodes take their members from a
 * ComWrapperGenerator, sort them once in the constructor, and address methods first, then fields,
 * by one combined index. Global nodes read and edit a Vector of names. Nodes of any other kind
 * report no fields.
 */
package com.lantelio.java2com;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Vector;

class MemberTreeNode extends CheckableNode {
  static final int KIND_NONE = 0;
  static final int KIND_CLASS = 1;
  static final int KIND_GLOBAL = 2;
  static final int KIND_OTHER = 3;

  private int kind;  // KIND_CLASS or KIND_GLOBAL
  private String name;  // name of the global or the java class name
  private Vector names;  // used only for globals
  private ComWrapperGenerator typeInfo;  // used only for classes

  /**
   * Builds a non-class node; the Vector reference is stored as is, so addField, removeField and
   * updateFieldName change the caller's list.
   */
  public MemberTreeNode(int kind, String name, Vector names) {
    this.kind = kind;
    this.name = name;
    this.names = names;
  }

  public MemberTreeNode(ComWrapperGenerator typeInfo) {
    this.typeInfo = typeInfo;

    // sort the functions and fields
    MemberComparator comparator = new MemberComparator(this);
    // Sorting here, before any index lookup, sets the order that getFieldName and
    // getFieldSignature index into.
    Collections.sort(typeInfo.getMethods(), comparator);
    Collections.sort(typeInfo.getFields(), comparator);

    name = typeInfo.sourceClass.toString();
    int pos = name.lastIndexOf("");
    if (pos != -1) {
      name = name.substring(pos + 1, name.length());
    }
    this.kind = KIND_CLASS;
  }

  public boolean isClass() {
    return kind == KIND_CLASS;
  }

  public boolean isGlobalMapping() {
    return kind == KIND_GLOBAL;
  }

  /**
   * Indices below the method count select a method and the rest select a field: with 3 methods and
   * 2 fields, idx 4 gives field 1.
   */
  public String getFieldName(int idx) {
    if (isGlobalMapping()) {
      return (String)names.get(idx);
    } else if (isClass()) {
      int nMethods = typeInfo.getMethods().size();
      if (idx < nMethods) {
        Method method = (Method)typeInfo.getMethods().get(idx);
        String signature = method.toString();
        // Keeps the text between the first '(' and the first ')' of Method.toString(), so a method
        // run(int, String) yields "int,java.lang.String".
        String params = signature.substring(signature.indexOf('(') + 1, signature.indexOf(')'));
        return method.getName() + "" + params + "";
      } else {
        Field field = (Field)typeInfo.getFields().get(idx - nMethods);
        return field.getName();
      }
    } else {
      return decodeString("");
    }
  }

  public String getFieldSignature(int idx) {
    if (isGlobalMapping()) {
      return getFieldName(idx);
    } else if (isClass()) {
      int nMethods = typeInfo.getMethods().size();
      if (idx < nMethods) {
        Object method = typeInfo.getMethods().get(idx);
        return method.toString();
      } else {
        Object field = typeInfo.getFields().get(idx - nMethods);
        return field.toString();
      }
    } else {
      return "";
    }
  }

  /**
   * The sum spans the same combined range as getFieldName, so valid indices run from 0 to this
   * count minus 1.
   */
  public int getFieldCount() {
    if (isGlobalMapping()) {
      return names.size();
    } else if (isClass()) {
      int nMethods = typeInfo.getMethods().size();
      int nFields = typeInfo.getFields().size();
      return nMethods + nFields;
    } else {
      return 0;
    }
  }

  public void addField(String name) {
    names.add(name);
  }

  public void removeField(String name) {
    names.remove(name);
  }

  /**
   * oldName must be in the list, because otherwise indexOf returns -1 and setElementAt throws
   * ArrayIndexOutOfBoundsException; only the first match is replaced.
   */
  public void updateFieldName(String oldName, String newName) {
    int pos = names.indexOf(oldName);
    names.setElementAt(newName, pos);
  }

  public String getFullClassname() {
    if (isClass()) {
      return typeInfo.sourceClass.toString();
    } else {
      return name;
    }
  }

  /**
   * Needs a class node, since only the class constructor sets typeInfo.
   */
  public String getCOMName() {
    return typeInfo.isInterface() ? typeInfo.getIdlInterfaceName() : typeInfo.getIdlClassName();
  }

  public String toString() {
    return name;
  }

  // XOR-decodes an obfuscated string literal
  private static String decodeString(String s) {
    // XORs each char with one of five constants chosen by index mod 5, so running it twice on a
    // string gives that string back.
    char[] data = s.toCharArray();
    int mylen = data.length;
    for (int i = 0; i < mylen; i++) {
      switch(i % 5) {
        case 1: data[i] ^= 53; break;
        case 2: data[i] ^= 39; break;
        case 3: data[i] ^= 106; break;
        case 4: data[i] ^= 58; break;
        default: data[i] ^= 33; break;
      }
    }
    return new String(data);
  }
}
