/*
 * Holds the fixed interface and class identifiers used across the package as Uuid constants, each
 * built from a string passed through decodeString, plus two timing constants. A static table maps
 * a subset of these identifiers to display strings for nameOf and nameOfString, which fall back to
 * the identifier's own toString when there is no entry. A second static list holds the identifiers
 * that isUnsupported reports. Both are filled by static blocks that must stay below the constant
 * declarations, because Java runs static initializers in textual order and an earlier block would
 * store null keys or use a null collection.
 */
package com.lantelio.jintegra;

import java.util.Hashtable;
import java.util.Vector;

class InterfaceIds {

  /**
   * 120 * 1000 = 120000 milliseconds, which is two minutes.
   */
  public static final long PONG_SLEEP_INTERVAL_MILLIS = 120*1000L;
  public static final int ORPHAN_TIMEOUT_MINUTES = 6;
  /**
   * Computed in long arithmetic: 6 * 60 * 1000 = 360000 milliseconds, six minutes, which is three
   * pong intervals.
   */
  public static final long ORPHAN_TIMEOUT_MILLIS = ORPHAN_TIMEOUT_MINUTES*60L*1000L;

  public static final Uuid IID_IDISPATCH= new Uuid(decodeString(""));
  public static final Uuid IID_IDISPATCH_EX= new Uuid(decodeString(""));
  public static final Uuid IID_IUNKNOWN= new Uuid(decodeString(""));

  public static final Uuid ERROR_HANDLER_CLSID = new Uuid(decodeString(""));
  public static final Uuid RECORD_HANDLER_CLSID = new Uuid(decodeString(""));
  public static final Uuid RECORD_HANDLER_CLSID2 = new Uuid(decodeString(""));

  public static final Uuid NULL_UUID = new Uuid(decodeString(""));
  public static final Uuid ERR_UUID1 = new Uuid(decodeString(""));
  public static final Uuid ERR_UUID2 = new Uuid(decodeString(""));
  public static final Uuid ERR_UUID3 = new Uuid(decodeString(""));

  public static final Uuid IID_IREM_UNKNOWN= new Uuid(decodeString(""));
  public static final Uuid IID_ISUPPORT_ERROR_INFO = new Uuid(decodeString(""));
  public static final Uuid IID_IPROVIDE_CLASS_INFO = new Uuid(decodeString(""));
  public static final Uuid IID_ICONNECTION_POINT_CONTAINER= new Uuid(decodeString(""));
  public static final Uuid IID_ICONNECTION_POINT= new Uuid(decodeString(""));
  public static final Uuid IID_IENUM_CONNECTIONS= new Uuid(decodeString(""));
  public static final Uuid IID_ITYPE_INFO= new Uuid(decodeString(""));
  public static final Uuid IID_ISOMETHING= new Uuid(decodeString(""));
  public static final Uuid IID_VB_COLLECTION= new Uuid(decodeString(""));
  public static final Uuid IID_IENUM_VARIANT = new Uuid(decodeString(""));
  public static final Uuid IID_IOXID_RESOLVER= new Uuid(decodeString(""));
  public static final Uuid IID_IREMOTE_ACTIVATION= new Uuid(decodeString(""));
  public static final Uuid ACTIVATOR_IPID = new Uuid(decodeString(""));

  public static final Uuid IID_IOBJECT_CONTEXT= new Uuid(decodeString(""));
  public static final Uuid IID_IGET_CONTEXT_PROPERTIES= new Uuid(decodeString(""));
  public static final Uuid IID_IENUM_NAMES = new Uuid(decodeString(""));

  public static final Uuid IID_ISECURITY_PROPERTY = new Uuid(decodeString(""));

  public static final Uuid IID_IOBJECT_CONTROL = new Uuid(decodeString(""));
  public static final Uuid IID_IOBJECT_CONTEXT_ACTIVITY = new Uuid(decodeString(""));
  public static final Uuid IID_IMTS_EVENTS = new Uuid(decodeString(""));
  public static final Uuid IID_IMTS_EVENT_INFO = new Uuid(decodeString(""));
  public static final Uuid IID_IEVENT_MONIKER = new Uuid(decodeString(""));
  public static final Uuid IID_IMTS_LOCATER = new Uuid(decodeString(""));
  public static final Uuid IID_IPERSIST_PROPERTY_BAG = new Uuid(decodeString(""));
  public static final Uuid IID_IPERSIST_STREAM_INIT = new Uuid(decodeString(""));

  /**
   * Filled once by the static block below and read by nameOf; lookups match keys through Uuid's
   * equals and hashCode, not by instance.
   */
  public static Hashtable uuidsToNames = new Hashtable();

  static {
    uuidsToNames.put(IID_IDISPATCH, decodeString(""));
    uuidsToNames.put(IID_IDISPATCH_EX, decodeString(""));
    uuidsToNames.put(IID_IUNKNOWN,  decodeString(""));
    uuidsToNames.put(IID_ISUPPORT_ERROR_INFO, decodeString(""));
    uuidsToNames.put(IID_IPROVIDE_CLASS_INFO, decodeString(""));
    uuidsToNames.put(IID_ICONNECTION_POINT_CONTAINER,  decodeString(""));
    uuidsToNames.put(IID_ICONNECTION_POINT,  decodeString(""));
    uuidsToNames.put(IID_IENUM_CONNECTIONS,  decodeString(""));
    uuidsToNames.put(IID_IENUM_CONNECTIONS,  decodeString(""));
    uuidsToNames.put(IID_ITYPE_INFO,  decodeString(""));
    uuidsToNames.put(IID_VB_COLLECTION,  decodeString(""));
    uuidsToNames.put(IID_IENUM_VARIANT,  decodeString(""));

    uuidsToNames.put(IID_IOBJECT_CONTEXT,  decodeString(""));
    uuidsToNames.put(IID_IGET_CONTEXT_PROPERTIES,  decodeString(""));
    uuidsToNames.put(IID_IENUM_NAMES,  decodeString(""));
    uuidsToNames.put(IID_ISECURITY_PROPERTY,  decodeString(""));
    uuidsToNames.put(IID_IOBJECT_CONTROL,  decodeString(""));
    uuidsToNames.put(IID_IOBJECT_CONTEXT_ACTIVITY,  decodeString(""));
    uuidsToNames.put(IID_IMTS_EVENTS,  decodeString(""));
    uuidsToNames.put(IID_IMTS_EVENT_INFO,  decodeString(""));
    uuidsToNames.put(IID_IEVENT_MONIKER,  decodeString(""));
    uuidsToNames.put(IID_IMTS_LOCATER,  decodeString(""));

    uuidsToNames.put(IID_IPERSIST_PROPERTY_BAG,  decodeString(""));
    uuidsToNames.put(IID_IPERSIST_STREAM_INIT,  decodeString(""));
  }

  /**
   * Wraps the string in a new Uuid and delegates to nameOf, so the match is made on Uuid equality
   * rather than on string text.
   */
  static String nameOfString(String uuid) {
    return nameOf(new Uuid(uuid));
  }

  static String nameOf(Uuid uuid) {
    Object rslt = uuidsToNames.get(uuid);
    // A missing entry is not an error: the caller gets the identifier's toString instead, so every
    // non-null uuid yields a string, while a null uuid makes Hashtable.get throw
    // NullPointerException.
    return rslt==null? uuid.toString():rslt.toString();
  }

  /**
   * Identifiers reported by isUnsupported; it has four entries once the block below has run.
   */
  public static Vector iidsWeDontSupport=new Vector();

  static {
    iidsWeDontSupport.addElement(IID_IPERSIST_PROPERTY_BAG);
    iidsWeDontSupport.addElement(IID_IPERSIST_STREAM_INIT);
    iidsWeDontSupport.addElement(IID_IDISPATCH_EX);
    iidsWeDontSupport.addElement(IID_IPROVIDE_CLASS_INFO);
  }

  /**
   * Vector.contains scans the list with equals, so a Uuid equal to one of the listed entries
   * counts even when it is a different instance.
   */
  static boolean isUnsupported(Uuid uuid) {
    return iidsWeDontSupport.contains(uuid);
  }
  // XOR-decodes an embedded string constant with a 5-character rolling key
  private static String decodeString(String str) {
     // Works on a copy of the characters, so the result has the same length as the input and the
     // argument is left unchanged.
     char[] chs = str.toCharArray();
     int len = chs.length;
    for(int i=0;i<len;i++) {
      // The key byte is chosen by position modulo 5; for example index 7 gives 7 % 5 = 2 and is
      // XORed with 0x3f. Because XOR undoes itself, passing the result through again returns the
      // input.
      switch(i % 5) {
        case 0: chs[i] ^= 0x4d; break;
        case 1: chs[i] ^= 0x69; break;
        case 2: chs[i] ^= 0x3f; break;
        case 3: chs[i] ^= 0x0c; break;
        case 4: chs[i] ^= 0x0e; break;
      }
    }
    return new String(chs);
  }
}
