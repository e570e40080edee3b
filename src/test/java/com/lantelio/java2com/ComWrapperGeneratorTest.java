/*
 * Runs Main.analyzeClasses on zipped lists of demo classes and inspects the resulting table, which
 * maps each analysed Class to its ComWrapperGenerator. The tests check that field types are queued
 * for analysis, and that the names table renames or, with an empty value, excludes classes and
 * members by their toString form. They also cover struct declarations written to header and source
 * streams, and check that DISPIDs in the IDL match those in the generated wrapper. An interface
 * such as demo.BarListener fails in computeNames.
 */
package com.lantelio.java2com;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The generator's rules, on classes analysed through Main.analyzeClasses:
 * type mapping, name mappings, struct classes, DISPIDs, and where an interface stops.
 * The listener base class is hidden, so only plain classes get through the analysis.
 */
class ComWrapperGeneratorTest
{
  private static Hashtable analyze (Hashtable names, String... classNames) throws Exception
  {
    // The zip is named after the first class and lists every class given.
    String zip = DemoInput.nameZip (classNames[0] + ".zip", classNames);
    return Main.analyzeClasses (zip, null, "Demo", names);
  }

  private static ComWrapperGenerator gen (Hashtable analysed, String className) throws Exception
  {
    // The table's keys are Class objects, so the name is resolved through GenNetClassLoader to
    // obtain the same key the analysis stored.
    return (ComWrapperGenerator) analysed.get (GenNetClassLoader.getClassForName (className));
  }

  private static String idl (ComWrapperGenerator g)
  {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream ();
    g.writeIdlInterface (new PrintStream (bytes, true));
    return bytes.toString ();
  }

  @Test
  void analysingAnInterfaceStopsAtTheHiddenListenerBase ()
  {
    // the listener base class is loaded by a hidden name, so it is null
    NullPointerException e = assertThrows (NullPointerException.class,
      () -> analyze (new Hashtable (), "demo.BarListener"));
    // The message names the static field listenerBase, which is read while still null.
    assertTrue (e.getMessage ().contains ("ComWrapperGenerator.listenerBase\" is null"), e.getMessage ());
    assertEquals ("computeNames", e.getStackTrace ()[0].getMethodName ());
  }

  @Test
  void typesMapToTheirGeneratedNames () throws Exception
  {
    // Foo's field type Point is queued and analysed with it
    Hashtable analysed = analyze (new Hashtable (), "demo.Foo");
    ComWrapperGenerator foo = gen (analysed, "demo.Foo");
    ComWrapperGenerator point = gen (analysed, "demo.Point");
    // The assertion looks for the field name immediately followed by Point's IDL class name.
    assertTrue (idl (foo).contains ("origin" + point.getIdlClassName ()));
    // every method name starts and ends with the hidden (empty) affixes, so a class keeps no method
    assertTrue (foo.getMethods ().isEmpty ());
    // a type without a generator has no IDL name
    analysed.remove (point.sourceClass);
    assertThrows (RuntimeException.class, () -> idl (foo));
  }

  @Test
  void nameMappingsRenameAndExclude () throws Exception
  {
    Hashtable names = new Hashtable ();
    // Keys take the toString form of a Class or Field, or a bare member name; an empty value
    // excludes that class or member.
    names.put ("class demo.Foo", "MyFoo");
    names.put ("count", "Cnt");
    names.put ("public int demo.Point.x", "");
    Hashtable analysed = analyze (names, "demo.Foo");
    ComWrapperGenerator foo = gen (analysed, "demo.Foo");
    assertEquals ("MyFoo", foo.getIdlClassName ());
    assertEquals ("Cnt", ComWrapperGenerator.memberName (foo.sourceClass.getField ("count")));
    // Excluding x leaves Point with no fields.
    assertTrue (gen (analysed, "demo.Point").getFields ().isEmpty ());

    // an excluded class is neither analysed nor used as a member type
    names.put ("class demo.Point", "");
    analysed = analyze (names, "demo.Foo");
    assertNull (gen (analysed, "demo.Point"));
    assertFalse (idl (gen (analysed, "demo.Foo")).contains ("origin"));
  }

  @Test
  void structClassesAreDeclaredInHeaderAndIdl () throws Exception
  {
    ComWrapperGenerator foo = gen (analyze (new Hashtable (), "demo.Foo"), "demo.Foo");
    ByteArrayOutputStream header = new ByteArrayOutputStream (), source = new ByteArrayOutputStream ();
    foo.writeFieldDeclarations (new PrintStream (header, true), new PrintStream (source, true), "TLB");
    // The third argument, TLB, must appear in the header together with the Java class name.
    assertTrue (header.toString ().contains ("TLB") && header.toString ().contains ("demo.Foo"));
    assertTrue (source.toString ().contains (foo.getIdlClassName ()));
    // the type sizes are hidden (empty), and a field with an empty size is skipped
    assertFalse (source.toString ().contains ("count"));
  }

  @Test
  void fieldDispidsAgreeBetweenIdlAndWrapper (@TempDir File out) throws Exception
  {
    ComWrapperGenerator foo = gen (analyze (new Hashtable (), "demo.Foo"), "demo.Foo");
    // generate writes the wrapper into out, in a file named after the formatted IID.
    foo.generate (null, out.getPath ());
    String wrapper = DemoInput.readFile (new File (out, ComWrapperGenerator.formatUuid (foo.getIid ())));
    assertEquals (dispids (idl (foo)), dispids (wrapper));
    // The two sets must match and contain exactly three distinct DISPIDs.
    assertEquals (3, dispids (wrapper).size ());
  }

  private static Set dispids (String text)
  {
    Set ids = new HashSet ();
    // A DISPID is a line starting with 4003 and four hex digits; multiline mode anchors ^ at each
    // line start, and the set ignores repeats and order.
    Matcher m = Pattern.compile ("(?m)^4003[0-9a-f]{4}").matcher (text);
    while (m.find ())
      ids.add (m.group ());
    return ids;
  }
}
