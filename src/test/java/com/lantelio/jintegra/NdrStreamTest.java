/*
 * Tests the NDR codec pair directly. NDRWriter output is either compared with exact bytes or read
 * back with ByteArrayReader. The tests cover alignment, both byte orders, UUID layout, strings,
 * OLE dates, decimals and tracing. The helpers build expected bytes from hex text and make readers
 * with alignment on, so reads skip the same padding that aligned writes insert.
 */
package com.lantelio.jintegra;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Date;

import org.junit.jupiter.api.Test;

class NdrStreamTest {
	/**
	 * Spaces only group the digits and are dropped; each pair of digits becomes one byte, so an
	 * odd trailing digit is ignored.
	 */
	static byte[] hex(String s) {
		s = s.replace(" ", "");
		byte[] b = new byte[s.length() / 2];
		for (int i = 0; i < b.length; i++)
			b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		return b;
	}

	static ByteArrayReader reader(byte[] b, boolean littleEndian) {
		ByteArrayReader r = new ByteArrayReader(littleEndian, new ByteArrayInputStream(b), null);
		r.setAlignmentEnabled(true);
		return r;
	}

	/**
	 * Takes a 1-based month and passes Calendar its 0-based one. clear() zeroes the seconds and
	 * milliseconds, so equal inputs give equal Dates.
	 */
	static Date local(int y, int mon, int d, int h, int min) {
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(y, mon - 1, d, h, min);
		return c.getTime();
	}

	// What NDRWriter writes, ByteArrayReader reads back equal.
	@Test
	void valuesReadBackEqual() throws Exception {
		Uuid uuid = new Uuid("01234567-89ab-cdef-0123-456789abcdef");
		Date date = local(2024, 2, 29, 13, 45);
		NDRWriter w = new NDRWriter(true, null);
		w.setAlignmentEnabled(true);
		w.writeByte(7, null, null);
		// 0xfffffffe has its top bit set; read back unsigned it must give 4294967294, not -2.
		w.writeLowWord(0xfffffffeL, null, null);
		w.writeShortLabeled(-2, null, null);
		w.writeLongHeaded(-5L, null, null);
		w.writeBstr("wire", null);
		w.writeUuid(uuid, null);
		w.writeLowWord(3, null, null); // conformant array of three longs
		for (int i = 0; i < 3; i++)
			w.writeLowWord(i * 10, null, null);
		w.writeDouble(2.5, null, null);
		w.writeDate(date, null);
		w.writeDecimal(new BigDecimal("-12345.678"), null);

		ByteArrayReader r = reader(w.toByteArray(), true);
		assertEquals(7, r.readUnsignedByte(null, null));
		assertEquals(0xfffffffeL, r.readUnsignedInt(null, null));
		assertEquals(-2, r.readShort(null, null));
		assertEquals(-5L, r.readAlignedLong(null, null));
		assertEquals("wire", r.readWideString(null));
		assertEquals(uuid, r.readUuid(null, null));
		assertEquals(3, r.readUnsignedInt(null, null));
		for (int i = 0; i < 3; i++)
			assertEquals(i * 10, r.readUnsignedInt(null, null));
		assertEquals(2.5, r.readDoubleLogged(null, null));
		assertEquals(date, r.readDate(null));
		assertEquals(new BigDecimal("-12345.678"), r.readDecimal(null));
		// Equal final positions show the reader skipped exactly the padding the writer inserted.
		assertEquals(w.getPosition(), r.getPosition());
	}

	// C706 Appendix A: the first three fields in the integer byte order
	@Test
	void uuidIsWrittenInItsWireOrder() throws Exception {
		NDRWriter w = new NDRWriter(true, null);
		w.writeUuid(new Uuid("01234567-89ab-cdef-0123-456789abcdef"), null);
		// 01234567 turns into 67452301, and ab89 and efcd each swap their two bytes, while the
		// last eight bytes stay in text order.
		assertArrayEquals(hex("67452301 ab89 efcd 0123 456789abcdef"), w.toByteArray());
		assertEquals("01234567-89ab-cdef-0123-456789abcdef",
				reader(w.toByteArray(), true).readUuid(null, null).toString());
	}

	@Test
	void primitivesAreAlignedToTheirSizeFromTheStreamStart() throws Exception {
		NDRWriter w = new NDRWriter(true, null);
		w.setAlignmentEnabled(true);
		w.writeByte(1, null, null);
		w.writeShortLabeled(2, null, null); // 1 pad byte
		w.writeByte(3, null, null);
		w.writeLowWord(4, null, null); // 3 pad bytes
		w.writeLowWord(5, null, null);
		w.writeByte(6, null, null);
		w.writeLongHeaded(7, null, null); // 7 pad bytes
		assertArrayEquals(hex("01 00 0200 03 000000 04000000 05000000 06 00000000000000 0700000000000000"),
				w.toByteArray());

		ByteArrayReader r = reader(w.toByteArray(), true);
		assertEquals(1, r.readUnsignedByte(null, null));
		assertEquals(2, r.readUnsignedShort(null, null));
		assertEquals(3, r.readUnsignedByte(null, null));
		assertEquals(4, r.readUnsignedInt(null, null));
		assertEquals(5, r.readUnsignedInt(null, null));
		assertEquals(6, r.readUnsignedByte(null, null));
		assertEquals(7, r.readAlignedLong(null, null));

		// the room reserved for a header moves the base, writes nothing
		NDRWriter body = new NDRWriter(true, null);
		body.setAlignmentEnabled(true);
		// The 4 reserved bytes count toward alignment, so the 8-byte value needs 4 pad bytes: 4 +
		// 8 = 12 bytes are written.
		body.reserve(4);
		body.writeLongHeaded(1, null, null);
		assertEquals(12, body.toByteArray().length);

		// With alignment off nothing is padded: 1 + 4 = 5 bytes.
		NDRWriter off = new NDRWriter(true, null);
		off.writeByte(1, null, null);
		off.writeLowWord(2, null, null);
		assertEquals(5, off.toByteArray().length);
	}

	// a character in the stream's byte order; a narrow string's bytes count towards alignment
	@Test
	void charsAndNarrowStrings() throws Exception {
		// 'A' takes two bytes and "hi" with its NUL takes three, which ends at position 5. Three
		// pad bytes then reach 8 for the int 7.
		ByteArrayReader r = reader(hex("4100 686900 000000 07000000"), true);
		assertEquals('A', r.readChar());
		assertEquals("hi", r.readNarrowString(null));
		assertEquals(7, r.readUnsignedInt(null, null));
		// Big-endian, the same character is 00 41.
		assertEquals('A', reader(hex("0041"), false).readChar());
	}

	@Test
	void bothByteOrdersAndUnsignedValues() throws Exception {
		NDRWriter be = new NDRWriter(false, null);
		be.writeLowWord(0x01020304L, null, null);
		be.writeShortLabeled(0x0506, null, null);
		// Most significant byte first, with no padding because alignment is off.
		assertArrayEquals(hex("01020304 0506"), be.toByteArray());
		ByteArrayReader r = reader(be.toByteArray(), false);
		assertTrue(r.isBigEndian());
		assertEquals(0x01020304L, r.readUnsignedInt(null, null));
		assertEquals(0x0506, r.readUnsignedShort(null, null));

		NDRWriter le = new NDRWriter(true, null);
		le.writeLowWord(0x01020304L, null, null);
		le.writeLongHeaded(0x0102030405060708L, null, null);
		assertArrayEquals(hex("04030201 0807060504030201"), le.toByteArray());

		// All-ones input reads as the largest unsigned values, not as -1.
		r = reader(hex("ffffffff ffff"), true);
		assertEquals(4294967295L, r.readUnsignedInt(null, null));
		assertEquals(65535, r.readUnsignedShort(null, null));
	}

	// [MS-OAUT] 2.2.25: days from 1899-12-30; before it the fraction still runs forward
	@Test
	void oleDates() {
		assertEquals(0.0, NDRStream.javaDateToComDate(local(1899, 12, 30, 0, 0)), 1e-9);
		// Noon on 1900-01-01 is two days plus half a day, 2.5. For 1899-12-29 06:00 the whole part
		// -1 steps one day back, while .25 still adds six hours forward.
		assertEquals(2.5, NDRStream.javaDateToComDate(local(1900, 1, 1, 12, 0)), 1e-9);
		assertEquals(-1.25, NDRStream.javaDateToComDate(local(1899, 12, 29, 6, 0)), 1e-9);
		assertEquals(local(1899, 12, 29, 6, 0), NDRStream.comDateToJavaDate(-1.25));
		assertEquals(local(1900, 1, 1, 12, 0), NDRStream.comDateToJavaDate(2.5));
	}

	// [MS-OAUT] 2.2.26: wReserved, scale, sign, Hi32, Lo64
	@Test
	void decimals() throws Exception {
		NDRWriter w = new NDRWriter(true, null);
		w.setAlignmentEnabled(true);
		w.writeDecimal(new BigDecimal("1.23"), null);
		// 1.23 is stored as 123 with scale 2: scale byte 02, sign 00, Hi32 zero, and Lo64 0x7b =
		// 123.
		assertArrayEquals(hex("0e00 02 00 00000000 7b00000000000000"), w.toByteArray());

		// A negative value, the 96-bit maximum 2^96 - 1, the smallest step at scale 28, and a
		// negative scale all round-trip. compareTo ignores scale, so 1E+3 equals 1000.
		String[] values = { "-1.23", "79228162514264337593543950335", "0.0000000000000000000000000001", "1E+3" };
		for (int i = 0; i < values.length; i++) {
			w = new NDRWriter(true, null);
			w.setAlignmentEnabled(true);
			w.writeDecimal(new BigDecimal(values[i]), null);
			BigDecimal back = reader(w.toByteArray(), true).readDecimal(null);
			assertEquals(0, new BigDecimal(values[i]).compareTo(back), values[i]);
		}
		// more than 96 bits do not fit
		assertThrows(NumberFormatException.class,
				() -> new NDRWriter(true, null).writeDecimal(new BigDecimal("79228162514264337593543950336"), null));
	}

	@Test
	void tracingWritesTheValuesToItsStream() throws Exception {
		ByteArrayOutputStream trace = new ByteArrayOutputStream();
		NDRWriter w = new NDRWriter(true, new PrintStream(trace, true));
		w.beginGroup("g");
		w.writeLowWord(987654, "n", "t");
		w.endGroup();
		assertTrue(trace.toString().contains("987654"));

		// A writer with no trace stream must still accept labels.
		NDRWriter silent = new NDRWriter(true, null);
		silent.writeLowWord(1, "n", "t");
		silent.writeDate(new Date(0), "d");
	}
}
