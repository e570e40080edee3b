/*
 * Round-trips calls through Marshaller without a network. A client Marshaller, built from the IID,
 * slot and argument array, writes the request. A server Marshaller, built from the registered
 * MemberDesc, reads it with readResults and answers with writeArgs. The client then reads the
 * out-values back into its own argument array. The static block must register the interface before
 * any test looks it up; compute, move and fill take slots 7, 8 and 9 from the first slot 7.
 */
package com.lantelio.jintegra;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.Date;

import org.junit.jupiter.api.Test;

class MarshallerTest
{
	static final Uuid IID = new Uuid("5b0c4a10-1111-4222-8333-444455556666");

	public static class Point
	{
		public int x;
		public double y;
		public short z;
	}

	public static class Box
	{
		public boolean open;
		public Point corner;
		public BigDecimal weight;
	}

	/** The Java type the test interface describes. */
	public static class Target
	{
		public double compute(int count, double ratio, Date when, BigDecimal amount, boolean flag,
			String name, int[] list, Object obj, int[] total) { return 0; }
		public Box move(Box box) { return box; }
		public void fill(int n, short[] values) {}
	}

	/**
	 * Ten params for nine classes: the last, result, has no Java argument type and carries the
	 * return value.
	 */
	static MemberDesc compute = new MemberDesc("compute",
		new Class[] {Integer.TYPE, Double.TYPE, Date.class, BigDecimal.class, Boolean.TYPE,
			String.class, int[].class, Object.class, int[].class},
		new Param[] {
			new Param("count", 3, 2, 8, null, null),
			new Param("ratio", 5, 2, 8, null, null),
			new Param("when", 7, 2, 8, null, null),
			new Param("amount", 14, 2, 8, null, null),
			new Param("flag", 11, 2, 8, null, null),
			new Param("name", 31, 2, 8, null, null),
			new Param("list", 0x2003, 2, 8, null, null),
			new Param("obj", 9, 2, 8, null, null),
			new Param("total", 0x4003, 4, 8, null, null),
			new Param("result", 5, 20, 8, null, null)});
	static MemberDesc move = new MemberDesc("move", new Class[] {Box.class},
		new Param[] {
			new Param("box", 29, 2, 1, null, Box.class),
			new Param("result", 36, 20, 1, null, Box.class)});
	static MemberDesc fill;
	static
	{
		// arraySizeParamIndex 0 ties the length of values to parameter 0, n, and the array is sent
		// with that count.
		Param values = new Param("values", 2, 2, 8, null, Short.TYPE);
		values.arraySizeParamIndex = 0;
		fill = new MemberDesc("fill", new Class[] {Integer.TYPE, short[].class},
			new Param[] {new Param("n", 3, 2, 8, null, null), values, new Param("", 24, 8, 0xCDCDCDCD, null, null)});
		InterfaceDesc desc = new InterfaceDesc(IID, Target.class, null, 7, new MemberDesc[] {compute, move, fill});
		InterfaceDesc.descriptors.put(IID, desc);
		InterfaceDesc.register(IID);
	}

	/** The client's request up to the in-arguments, and the reader after its ORPCTHIS. */
	static ByteArrayReader request(Marshaller client) throws Exception
	{
		// A fixed causality id, so the ORPCTHIS check below can compare it.
		client.setCid(new Uuid("00000000-0000-0000-0000-0000000000c1"));
		// Major 5 sits in the low 16 bits and minor 7 in the high ones: 5 | 7 << 16 = 0x00070005.
		// Read back little-endian, that gives 5 and then 7.
		client.setComVersionAndFlags(5 | 7 << 16, 0);
		ByteArrayReader in = VariantTest.reader(client.buildRequest().toByteArray());
		// ORPCTHIS ([MS-DCOM] 2.2.13.1), read as the server reads it
		assertEquals(5, in.readUnsignedShort(null, null));
		assertEquals(7, in.readUnsignedShort(null, null));
		// The flags and reserved words are read past unchecked.
		in.readUnsignedInt(null, null);
		in.readUnsignedInt(null, null);
		assertEquals(new Uuid("00000000-0000-0000-0000-0000000000c1"), in.readUuid(null, null));
		// A zero extensions pointer, so the in-arguments follow directly.
		assertEquals(0, in.readUnsignedInt(null, null));
		return in;
	}

	static ByteArrayReader reply(Marshaller server, Object returnValue) throws Exception
	{
		NDRWriter out = VariantTest.writer();
		// The server writes its out-values and return value into a fresh stream, which is then
		// opened for the client.
		server.writeArgs(out, returnValue);
		return VariantTest.reader(out.toByteArray());
	}

	@Test
	void inArgumentsAndOutArgumentsCrossTheWire() throws Exception
	{
		Date when = VariantTest.date(2001, 9, 9, 1, 46);
		Object[] args = {new Integer(3), new Double(0.5), when, new BigDecimal("-7.25"), Boolean.TRUE,
			"name", new int[] {4, 5}, null, new int[1], null};
		// Ten elements: nine parameters, then a slot that readOutArgs fills with an Object[]
		// holding the return value. args[8] is the counter the server changes.
		Marshaller client = new Marshaller(IID, 7, args);
		ByteArrayReader in = request(client);

		Marshaller server = new Marshaller(InterfaceDesc.forIid(IID).memberAt(7));
		// Only the nine parameters come back; the result slot has no in-value.
		Object[] received = server.readResults(in);
		assertEquals(0, in.available());
		assertEquals(9, received.length);
		for (int i = 0; i < 6; i++)
			assertEquals(args[i], received[i]);
		assertArrayEquals(new int[] {4, 5}, (int[])received[6]);
		assertNull(received[7]);
		((int[])received[8])[0] = 99;

		// The reply carries 99 for total and 2.5 as the return value, which readOutArgs stores
		// into args[8] and args[9].
		ByteArrayReader out = reply(server, new Double(2.5));
		client.readOutArgs(out);
		assertEquals(0, out.available());
		assertEquals(99, ((int[])args[8])[0]);
		assertEquals(new Double(2.5), ((Object[])args[9])[0]);
	}

	@Test
	void structTravelsThroughItsDescription() throws Exception
	{
		Box box = new Box();
		box.open = true;
		box.corner = new Point();
		box.corner.x = -3;
		box.corner.y = 6.5;
		box.corner.z = 12;
		box.weight = new BigDecimal("1.125");
		Object[] args = {box, null};
		// Slot 8 is move.
		Marshaller client = new Marshaller(IID, 8, args);
		ByteArrayReader in = request(client);

		Marshaller server = new Marshaller(InterfaceDesc.forIid(IID).memberAt(8));
		Box received = (Box)server.readResults(in)[0];
		assertEquals(0, in.available());
		assertEquals(true, received.open);
		assertEquals(-3, received.corner.x);
		assertEquals(6.5, received.corner.y);
		assertEquals(12, received.corner.z);
		assertEquals(new BigDecimal("1.125"), received.weight);

		// The server's copy is changed, so the reply has to carry the struct back for the client
		// to see 40.
		received.corner.x = 40;
		client.readOutArgs(reply(server, received));
		Box back = (Box)((Object[])args[1])[0];
		assertEquals(40, back.corner.x);
		assertEquals(new BigDecimal("1.125"), back.weight);
		// a struct aligns as its widest field
		assertEquals(8, StructDesc.forClass(Box.class).getAlignment());
		// The parameter takes its struct's alignment.
		assertEquals(8, Marshaller.getAlignment(move.params[0]));
	}

	@Test
	void sizedArrayIsConformantAndVaried() throws Exception
	{
		// Slot 9 is fill; n = 3 matches the three shorts.
		Marshaller client = new Marshaller(IID, 9, new Object[] {new Integer(3), new short[] {-1, 2, 300}, null});
		ByteArrayReader in = request(client);
		// n comes first as a plain int. The array follows with maximum count 3, offset 0 and
		// actual count 3, all taken from n.
		assertEquals(3, in.readInt(null, null));
		assertEquals(3, in.readUnsignedInt(null, null));		// maximum count
		assertEquals(0, in.readUnsignedInt(null, null));		// offset
		assertEquals(3, in.readUnsignedInt(null, null));		// actual count

		in = request(new Marshaller(IID, 9, new Object[] {new Integer(3), new short[] {-1, 2, 300}, null}));
		Object[] received = new Marshaller(InterfaceDesc.forIid(IID).memberAt(9)).readResults(in);
		assertArrayEquals(new short[] {-1, 2, 300}, (short[])received[1]);
		assertEquals(0, in.available());
	}

	@Test
	void stringsCountTheirTerminatingNul() throws Exception
	{
		// Only the string matters here; list and obj are null.
		Marshaller client = new Marshaller(IID, 7, new Object[] {new Integer(0), new Double(0), new Date(0),
			BigDecimal.ZERO, Boolean.FALSE, "ab", null, null, new int[1], null});
		ByteArrayReader in = request(client);
		// Skips the five fixed arguments; the boolean occupies a short on the wire.
		in.readInt(null, null);
		in.readDoubleLogged(null, null);
		in.readDate(null);
		in.readDecimal(null);
		in.readShort(null, null);
		// "ab" is sent with maximum 3, offset 0 and actual 3: two characters plus the NUL, each a
		// 16-bit unit.
		assertEquals(3, in.readUnsignedInt(null, null));
		assertEquals(0, in.readUnsignedInt(null, null));
		assertEquals(3, in.readUnsignedInt(null, null));
		assertEquals('a', in.readUnsignedShort(null, null));
		assertEquals('b', in.readUnsignedShort(null, null));
		assertEquals(0, in.readUnsignedShort(null, null));
		// a string's counts are 4-byte values
		assertEquals(4, Marshaller.getAlignment(compute.params[5]));
	}
}
