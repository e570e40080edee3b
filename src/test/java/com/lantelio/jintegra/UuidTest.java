/*
 * Checks that a Uuid survives its text form and its 16-byte binary forms. Random ones go through
 * toString and parsing, a fixed one through toBytes and ByteArrayReader, and a network-order one
 * through a DataInputStream.
 */
package com.lantelio.jintegra;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class UuidTest {
   @Test
   void aNewUuidParsesBackFromItsText() throws Exception {
      Uuid uuid = new Uuid();
      String text = uuid.toString();
      // toString gives lower-case hex in the 8-4-4-4-12 grouping.
      assertTrue(text.matches("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}"), text);
      // Parsing accepts upper case as well.
      assertEquals(uuid, new Uuid(text.toUpperCase()));
      assertFalse(uuid.equals(new Uuid()));
   }

   @Test
   void theBinaryFormReadsBackToTheSameText() throws Exception {
      Uuid uuid = new Uuid("00020400-0000-0000-c000-000000000046");
      // Data1 00020400 is stored low byte first, so bytes 0 to 2 are 00, 04, 02; byte 8 is the
      // first clock-sequence byte, c0.
      byte[] bytes = uuid.toBytes();
      assertEquals(16, bytes.length);
      // little-endian time fields, then the clock sequence and node as they stand
      assertEquals(0x00, bytes[0]);
      assertEquals(0x04, bytes[1]);
      assertEquals(0x02, bytes[2]);
      assertEquals((byte)0xc0, bytes[8]);
      assertEquals(uuid, new Uuid(new ByteArrayReader(true, new java.io.ByteArrayInputStream(bytes), null)));

      // 16 bytes in network order, fields with their high bit set
      byte[] net = NdrStreamTest.hex("f1234567 89ab cdef 8123 456789abcdef");
      assertEquals(new Uuid("f1234567-89ab-cdef-8123-456789abcdef"),
            new Uuid(new java.io.DataInputStream(new java.io.ByteArrayInputStream(net))));
   }
}
