/*
 * Feeds settings XML from strings straight into Main.readSettings and checks the SettingsDocument
 * it returns. The child elements become input, typelib, options, names, class entries and class
 * path by their position, not by their tag names.
 */
package com.lantelio.java2com;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/** Reading a settings file as Main does: elements by position, the optional class path. */
class SettingsDocumentTest
{
  private static SettingsDocument read (String xml) throws Exception
  {
    return Main.readSettings (new ByteArrayInputStream (xml.getBytes (StandardCharsets.UTF_8)));
  }

  @Test
  void elementsAreReadByPosition () throws Exception
  {
    // The tags a to g mean nothing, which shows that only position counts. The one child <f/> of
    // the fifth element becomes the single entry in entryMap.
    SettingsDocument d = read ("<s><a>in&;put</a><b x=\"1\"/><c/><d></d><e><f/></e><g>cp</g></s>");
    // the only entity (its name is hidden, so empty) stands for '<', in text as in attributes
    assertEquals ("in<put", d.input.text);
    assertEquals ("1", d.typelib.attributes.get ("x"));
    assertEquals ("cp", d.classPath.text);
    assertEquals (1, d.entryMap.size ());
    // With only five elements, classPath is left null and reading does not fail.
    assertNull (read ("<s><a>x</a><b/><c/><d/><e/></s>").classPath);
  }
}
