package com.lantelio.java2com;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The generator's rules, on classes analysed through Main.analyzeClasses:
 * type mapping, name mappings, struct classes, listener events, DISPIDs, input modes.
 */
class ComWrapperGeneratorTest
{
  private static Hashtable analyze (Hashtable names, String... classNames) throws Exception
  {
    String zip = DemoInput.nameZip (classNames[0] + ".zip", classNames);
    return Main.analyzeClasses (zip, null, "Demo", names);
  }

  private static ComWrapperGenerator gen (Hashtable analysed, String className) throws Exception
  {
    return (ComWrapperGenerator) analysed.get (GenNetClassLoader.getClassForName (className));
  }

  private static String idl (ComWrapperGenerator g)
  {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream ();
    g.writeIdlInterface (new PrintStream (bytes, true));
    return bytes.toString ();
  }

  @Test
  void typesMapToTheirGeneratedNames () throws Exception
  {
    // Shape's return type Point is queued and analysed with it
    Hashtable analysed = analyze (new Hashtable (), "demo.Shape");
    ComWrapperGenerator shape = gen (analysed, "demo.Shape");
    ComWrapperGenerator point = gen (analysed, "demo.Point");
    assertTrue (idl (shape).contains ("origin" + point.getIdlInterfaceName ()));
    // a type without a generator has no IDL name
    analysed.remove (point.sourceClass);
    assertThrows (RuntimeException.class, () -> idl (shape));
  }

  @Test
  void nameMappingsRenameAndExclude () throws Exception
  {
    Hashtable names = new Hashtable ();
    names.put ("class demo.Foo", "MyFoo");
    names.put ("count", "Cnt");
    names.put ("public abstract int demo.Point.x()", "");
    Hashtable analysed = analyze (names, "demo.Foo");
    ComWrapperGenerator foo = gen (analysed, "demo.Foo");
    assertEquals ("MyFoo", foo.getIdlClassName ());
    assertEquals ("Cnt", ComWrapperGenerator.memberName (foo.sourceClass.getField ("count")));
    assertTrue (gen (analysed, "demo.Point").getMethods ().isEmpty ());

    // an excluded class is neither analysed nor used as a member type
    names.put ("interface demo.Point", "");
    analysed = analyze (names, "demo.Foo");
    assertNull (gen (analysed, "demo.Point"));
    assertFalse (idl (gen (analysed, "demo.Foo")).contains ("origin"));
  }

  @Test
  void savedMappingsNumberOverloadedMethods () throws Exception
  {
    Hashtable names = new Hashtable ();
    Hashtable analysed = analyze (names, "demo.Shape");
    gen (analysed, "demo.Shape").saveNameMappings ();
    Set moves = new HashSet ();
    moves.add (names.get ("public abstract void demo.Shape.move(int,int)"));
    moves.add (names.get ("public abstract void demo.Shape.move(demo.Point)"));
    assertEquals (new HashSet (Arrays.asList ("move", "move2")), moves);
  }

  @Test
  void structClassesAreDeclaredInHeaderAndIdl () throws Exception
  {
    ComWrapperGenerator foo = gen (analyze (new Hashtable (), "demo.Foo"), "demo.Foo");
    ByteArrayOutputStream header = new ByteArrayOutputStream (), source = new ByteArrayOutputStream ();
    foo.writeFieldDeclarations (new PrintStream (header, true), new PrintStream (source, true), "TLB");
    assertTrue (header.toString ().contains ("TLB") && header.toString ().contains ("demo.Foo"));
    assertTrue (source.toString ().contains (foo.getIdlClassName ()));
    // the type sizes are hidden (empty), and a field with an empty size is skipped
    assertFalse (source.toString ().contains ("count"));
  }

  @Test
  void listenerInterfacesGetAnEventsFile (@TempDir File out) throws Exception
  {
    Hashtable analysed = analyze (new Hashtable (), "demo.BarListener");
    gen (analysed, "demo.BarEvent").generate (null, out.getPath ());
    assertEquals (1, out.list ().length);
    ComWrapperGenerator bar = gen (analysed, "demo.BarListener");
    bar.generate (null, out.getPath ());
    String[] files = out.list ();
    assertEquals (3, files.length);
    // the events file is the one not named from the interface IID
    String events = null;
    for (int i = 0; i < files.length; i++)
      if (!files[i].equals (ComWrapperGenerator.formatUuid (bar.getIid ()))
        && DemoInput.readFile (new File (out, files[i])).contains ("demo.BarListener"))
        events = files[i];
    assertTrue (DemoInput.readFile (new File (out, events)).contains ("fired"));
  }

  @Test
  void fieldDispidsAgreeBetweenIdlAndWrapper (@TempDir File out) throws Exception
  {
    ComWrapperGenerator foo = gen (analyze (new Hashtable (), "demo.Foo"), "demo.Foo");
    foo.generate (null, out.getPath ());
    String wrapper = DemoInput.readFile (new File (out, ComWrapperGenerator.formatUuid (foo.getIid ())));
    assertEquals (dispids (idl (foo)), dispids (wrapper));
    assertEquals (3, dispids (wrapper).size ());
  }

  private static Set dispids (String text)
  {
    Set ids = new HashSet ();
    Matcher m = Pattern.compile ("(?m)^4003[0-9a-f]{4}").matcher (text);
    while (m.find ())
      ids.add (m.group ());
    return ids;
  }

  @Test
  void blankInputTakesTheFilesOfTheCurrentFolder ()
  {
    // the test runs in a folder with files; with the class suffix hidden each is taken as a class name
    assertThrows (ClassNotFoundException.class, () -> Main.analyzeClasses (" ", null, "Demo", new Hashtable ()));
  }
}
