/*
 * Round-trips Variants through NDRWriter and ByteArrayReader and checks the wire layout at fixed
 * offsets: the wireVARIANT header, the 8-byte alignment of its arm, BSTR counts and SAFEARRAY
 * bounds. The helpers writer, reader and dword are also used by StdObjRefTest. Both sides turn
 * alignment on, since the offsets checked here include the NDR padding.
 */
package com.lantelio.jintegra;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Date;

import org.junit.jupiter.api.Test;

class VariantTest
{
	static NDRWriter writer()
	{
		NDRWriter out = new NDRWriter(true, null);
		out.setAlignmentEnabled(true);
		return out;
	}

	static ByteArrayReader reader(byte[] data)
	{
		ByteArrayReader in = new ByteArrayReader(true, new ByteArrayInputStream(data), null);
		in.setAlignmentEnabled(true);
		return in;
	}

	/**
	 * Writes v, reads it into a new Variant and fails if any bytes are left, so a reader that
	 * stops short of the writer is caught.
	 */
	static Variant roundTrip(Variant v) throws Exception
	{
		NDRWriter out = writer();
		v.writeTo(out);
		ByteArrayReader in = reader(out.toByteArray());
		Variant back = new Variant("back");
		back.readFrom(in);
		assertEquals(0, in.available(), "bytes left after " + v);
		return back;
	}

	static Date date(int year, int month, int day, int hour, int minute)
	{
		Calendar c = Calendar.getInstance();
		// clear zeroes seconds and milliseconds so the date round-trips exactly; Calendar months
		// start at 0, hence month - 1.
		c.clear();
		c.set(year, month - 1, day, hour, minute);
		return c.getTime();
	}

	@Test
	void eachTypeWrittenReadsBackEqual() throws Exception
	{
		// Each row is a VARTYPE and a value: VT_I2, VT_I4, VT_R8, VT_BSTR with a non-ASCII
		// character and empty, VT_BOOL both ways, VT_DATE on a leap day, VT_DECIMAL, VT_CY,
		// VT_ERROR, VT_UI1, VT_I8 at its minimum, VT_R4, and VT_EMPTY and VT_NULL with no value;
		// (byte)200 is -56 in Java, so VT_UI1 must give back that same Byte.
		Object[][] cases = {
			{new Integer(2), new Short((short)-12345)},
			{new Integer(3), new Integer(-7654321)},
			{new Integer(5), new Double(-1234.5678)},
			{new Integer(8), "h\u00e9llo"},
			{new Integer(8), ""},
			{new Integer(11), Boolean.TRUE},
			{new Integer(11), Boolean.FALSE},
			{new Integer(7), date(2024, 2, 29, 13, 45)},
			{new Integer(14), new BigDecimal("-12345678901234567.8901")},
			{new Integer(6), new Long(123456789L)},			// VT_CY: 12345.6789
			{new Integer(10), new Long(0x80020004L)},
			{new Integer(17), new Byte((byte)200)},
			{new Integer(20), new Long(Long.MIN_VALUE)},
			{new Integer(4), new Float(0.25f)},
			{new Integer(0), null},
			{new Integer(1), null},
		};
		for (int i = 0; i < cases.length; i++)
		{
			int vt = ((Integer)cases[i][0]).intValue();
			Variant back = roundTrip(new Variant("v" + i, vt, cases[i][1]));
			// The VT read back is the one written, not one derived from the Java value.
			assertEquals(vt, back.getVT(), "vt of case " + i);
			assertEquals(cases[i][1], back.getVARIANT(), "value of case " + i);
		}

		// VT 12 with an int[] is written as an array of VT_I4, 0x2000 | 3 = 0x2003, with the
		// element type taken from the Java array.
		Variant ints = roundTrip(new Variant("a", 12, new int[] {1, -2, 3}));
		assertEquals(0x2003, ints.getVT());
		assertArrayEquals(new int[] {1, -2, 3}, (int[])ints.getVARIANT());
		Variant doubles = roundTrip(new Variant("a", 12, new double[] {0.5, -1e300}));
		assertArrayEquals(new double[] {0.5, -1e300}, (double[])doubles.getVARIANT());
		// null elements of a String[] come back as null, not as empty strings.
		Variant strings = roundTrip(new Variant("a", 12, new String[] {"one", null, "three"}));
		assertArrayEquals(new String[] {"one", null, "three"}, (String[])strings.getVARIANT());
		Object[] mixed = {new Integer(4), "x", Boolean.TRUE, null, new double[] {2.0}};
		Variant variants = roundTrip(new Variant("a", 12, mixed));
		// An Object[] stays an array of VARIANTs, 0x2000 | 12 = 0x200c, each element keeping its
		// own type.
		assertEquals(0x200c, variants.getVT());
		Object[] mixedBack = (Object[])variants.getVARIANT();
		assertEquals(5, mixedBack.length);
		// The nested double[] is checked on its own after the loop, because arrays are not equal
		// by equals.
		for (int i = 0; i < 4; i++)
			assertEquals(mixed[i], mixedBack[i]);
		assertArrayEquals(new double[] {2.0}, (double[])mixedBack[4]);
	}

	static long dword(byte[] b, int at)
	{
		return ByteArrayReader.decodeUint32(true, b, at);
	}

	static double dayAt(byte[] b, int at)
	{
		// Joins two little-endian dwords, low one first, into the bits of a double; << binds
		// tighter than |.
		return Double.longBitsToDouble(dword(b, at) | dword(b, at + 4) << 32);
	}

	static byte[] bytes(Variant v) throws Exception
	{
		NDRWriter out = writer();
		v.writeTo(out);
		return out.toByteArray();
	}

	@Test
	void wireVariantAlignsItsArmAndCountsItsSize() throws Exception
	{
		byte[] b = bytes(new Variant("i", 3, new Integer(0x01020304)));
		// 24 bytes = clSize of 3 units of 8: clSize and a reserved dword, then vt and reserved
		// words up to offset 16, the 4-byte discriminant, then the 4-byte value.
		assertEquals(24, b.length);
		assertEquals(3, dword(b, 0));				// clSize in 8-byte units
		assertEquals(3, b[8]);						// vt
		assertEquals(3, dword(b, 16));				// discriminant
		assertEquals(0x01020304, dword(b, 20));

		b = bytes(new Variant("d", 5, new Double(1.5)));
		// A double's arm starts at the next 8-byte boundary: the discriminant ends at 20, 4 bytes
		// of padding follow, and the value sits at 24 to 32.
		assertEquals(32, b.length);
		assertEquals(1.5, dayAt(b, 24));

		// a variant after a 4-byte value starts at the next 8-byte boundary
		NDRWriter out = writer();
		out.writeLowWord(7L, null, null);
		new Variant("s", 3, new Integer(9)).writeTo(out);
		b = out.toByteArray();
		// The leading dword fills 0 to 4, zero padding fills 4 to 8, then comes the 24-byte
		// variant.
		assertEquals(8 + 24, b.length);
		assertEquals(0, dword(b, 4));
		ByteArrayReader in = reader(b);
		in.readUnsignedInt(null, null);
		// The reader is aligned here before readFrom, matching the padding the writer put in.
		in.align(8);
		Variant back = new Variant("s");
		back.readFrom(in);
		assertEquals(new Integer(9), back.getVARIANT());
	}

	@Test
	void bstrCarriesCharacterAndByteCounts() throws Exception
	{
		byte[] b = bytes(new Variant("s", 8, "abc"));
		// The BSTR arm at 20 is a non-zero referent, and the conformant string follows with counts
		// in characters, bytes and characters.
		assertTrue(dword(b, 20) != 0);				// referent
		assertEquals(3, dword(b, 24));				// maximum count
		assertEquals(6, dword(b, 28));				// length in bytes
		assertEquals(3, dword(b, 32));				// actual count
		// Characters are UTF-16LE: 'a' and then a zero high byte.
		assertEquals('a', b[36]);
		assertEquals(0, b[37]);
		// 42 = 36 + 3 characters of 2 bytes each; nothing pads the end.
		assertEquals(42, b.length);

		b = bytes(new Variant("s", 8, null));
		assertEquals(0, dword(b, 20));				// a null BSTR is a null pointer
		// A null string round-trips as null, not as an empty string.
		assertNull(roundTrip(new Variant("s", 8, null)).getVARIANT());
	}

	@Test
	void safeArrayIsConformantAndBounded() throws Exception
	{
		byte[] b = bytes(new Variant("a", 0x2002, new short[] {7, 8, 9}));
		// vt is a little-endian short at offset 8: VT_ARRAY | VT_I2.
		assertEquals(0x2002, b[8] & 0xff | (b[9] & 0xff) << 8);
		assertTrue(dword(b, 20) != 0 && dword(b, 24) != 0);	// wirePSAFEARRAY: pointer to pointer
		// The offsets below count from at, where the SAFEARRAY body begins after the two pointers.
		int at = 28;
		assertEquals(1, dword(b, at));				// conformance of rgsabound
		assertEquals(1, b[at + 4]);					// cDims
		assertEquals(2, dword(b, at + 8));			// cbElements
		assertEquals(2, dword(b, at + 16));			// SF_I2
		assertEquals(3, dword(b, at + 20));			// clSize
		assertEquals(3, dword(b, at + 28));			// cElements
		assertEquals(0, dword(b, at + 32));			// lLbound
		assertEquals(3, dword(b, at + 36));			// conformance of the elements
		assertEquals(7, b[at + 40]);
		// I2 elements take 2 bytes each from at + 40, so 7, 8 and 9 sit at at + 40, 42 and 44;
		// their low bytes are checked.
		assertEquals(9, b[at + 44]);
		b = bytes(new Variant("e", 0x200a, new Long[] {new Long(0x80020004L)}));
		// A VT_ERROR array marks its body SF_ERROR, 10, at the offset where the I2 array had
		// SF_I2.
		assertEquals(10, dword(b, at + 16));		// SF_ERROR

		// a SAFEARRAY parameter, as the marshaller sends one: pointer and array
		NDRWriter out = writer();
		// write, unlike writeTo, sends the parameter form: a pointer followed by the array, with
		// no VARIANT around it.
		new Variant("p", 0x2008, new String[] {"x", "yz"}).write(out, "p");
		// A null array is written as a null pointer only, which is read back as 0 below.
		new Variant("q", 0x2003, null).write(out, "q");
		ByteArrayReader in = reader(out.toByteArray());
		assertTrue(in.readInt(null, null) != 0);
		// read's second argument, 8, is the expected element VT, BSTR, which matches the strings
		// sent here.
		assertArrayEquals(new String[] {"x", "yz"}, (Object[])new Variant("p").read(in, 8));
		assertEquals(0, in.readInt(null, null));
		assertEquals(0, in.available());

		// elements of another type than expected come as the wire gives them
		out = writer();
		new Variant("p", 0x2003, new int[] {5}).write(out, "p");
		in = reader(out.toByteArray());
		in.readInt(null, null);
		// Asked for BSTR elements, the reader still returns the int[] the wire carries.
		assertArrayEquals(new int[] {5}, (int[])new Variant("p").read(in, 8));
	}
}
