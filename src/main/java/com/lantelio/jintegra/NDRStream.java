/*
 * Holds byte order, offset, alignment switch and trace depth shared by NDR writers and readers,
 * plus static helpers that convert OLE dates and DECIMAL values and dump bytes as hex.
 */
package com.lantelio.jintegra;

import java.io.PrintStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Date;
import java.util.TimeZone;

// Common base of NDRWriter and ByteArrayReader: byte order, position,
// alignment and tracing of an NDR stream (C706 chapter 14).
abstract class NDRStream {

	static PrintStream defaultLog;

	boolean littleEndian;

	PrintStream logStream;

	boolean tracing;

	// Apply NDR alignment before primitives.
	boolean aligned;

	// Bytes written or read so far, the base of the alignment.
	int offset;

	Object inheritedState;

	Object context;

	private int depth;

	NDRStream(boolean littleEndian, PrintStream log) {
		this.littleEndian = littleEndian;
		this.logStream = log;
		this.tracing = log != null;
	}

	final int getPosition() {
		return this.offset;
	}

	final void setAlignmentEnabled(boolean on) {
		this.aligned = on;
	}

	final boolean isBigEndian() {
		return !this.littleEndian;
	}

	// Padding needed so that the next value is aligned to len bytes.
	final int paddingFor(int len) {
		// Example: offset 5 and len 4 give 3 padding bytes; offset 8 gives 0, since the outer %
		// len turns a full len into 0.
		return (len - this.offset % len) % len;
	}

	// Trace nesting only: neither writes nor reads a byte.
	final void beginGroup(String name) {
		if (this.tracing)
			trace(name, null, (String) null);
		// The group's name is traced before depth grows, so the name sits at the outer level and
		// its fields are indented under it; endGroup never takes depth below 0.
		this.depth++;
	}

	final void endGroup() {
		if (this.depth > 0)
			this.depth--;
	}

	final void trace(String name, String type, String value) {
		if (!this.tracing || this.logStream == null)
			return;
		StringBuffer sb = new StringBuffer();
		// Each depth level adds two spaces, then the offset, a tab and the name.
		for (int i = 0; i < this.depth; i++)
			sb.append(' ').append(' ');
		sb.append(this.offset).append('\t').append(name);
		if (type != null)
			sb.append('\t').append(type);
		if (value != null)
			sb.append('\t').append(value);
		this.logStream.println(sb.toString());
	}

	final void trace(String name, String type, int value) {
		trace(name, type, Integer.toString(value));
	}

	final void trace(String name, String type, long value) {
		trace(name, type, Long.toString(value));
	}

	final void trace(String name, String type, byte[] value) {
		if (this.tracing)
			trace(name, type, toHex(value));
	}

	// Hex dump of a whole PDU into the trace.
	final void logBytes(byte[] b) {
		if (this.tracing && this.logStream != null)
			this.logStream.println(toHex(b));
	}

	static String toHex(byte[] b) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < b.length; i++) {
			if (i > 0)
				sb.append((i % 16) == 0 ? '\n' : ' ');
			// Each byte becomes two lowercase hex digits; toHex separates bytes with spaces and
			// starts a new line every 16 bytes, so 0xFF gives "ff".
			sb.append(Character.forDigit((b[i] >> 4) & 0xf, 16));
			sb.append(Character.forDigit(b[i] & 0xf, 16));
		}
		return sb.toString();
	}

	// Days from 1899-12-30, the origin of the OLE Automation DATE, to 1970-01-01.
	private static final double DAYS_TO_1970 = 25569.0;

	private static final double MS_PER_DAY = 86400000.0;

	// OLE Automation DATE ([MS-OAUT] 2.2.25): days since 1899-12-30 local time;
	// before that day the fraction still counts the time of day forward.
	static double javaDateToComDate(Date d) {
		long t = d.getTime();
		// The time zone offset at t makes the count local time; example: t 0 in a zone with offset
		// 0 gives 25569.0, and noon that day gives 25569.5.
		double days = (t + TimeZone.getDefault().getOffset(t)) / MS_PER_DAY
				+ DAYS_TO_1970;
		// Example: the linear value -1.25 becomes -2.75, whole day -2 with fraction .75, the form
		// the OLE DATE uses for times before its origin.
		if (days < 0) {
			double whole = Math.floor(days);
			days = whole - (days - whole);
		}
		return days;
	}

	static Date comDateToJavaDate(double days) {
		if (days < 0) {
			double whole = Math.ceil(days);
			days = whole + (whole - days);
		}
		// Negative dates are first turned back into a linear count, so -2.75 gives -1.25 again
		// before the millisecond conversion.
		long local = Math.round((days - DAYS_TO_1970) * MS_PER_DAY);
		TimeZone tz = TimeZone.getDefault();
		// The offset is looked up a second time at the estimated UTC instant t, so a date near a
		// daylight saving change takes the offset that applies at the result.
		long t = local - tz.getOffset(local);
		return new Date(local - tz.getOffset(t));
	}

	// DECIMAL ([MS-OAUT] 2.2.26): scale, sign (0x80 negative), 96-bit magnitude;
	// ByteArrayReader.readDecimal passes the bytes in their wire order.
	static BigDecimal toBigDecimal(int scale, int sign, long hi32, long lo64) {
		// lo64 is treated as unsigned: its top 63 bits and its lowest bit are added separately, so
		// a negative long still gives a positive magnitude; example: hi32 0, lo64 12345 and scale
		// 2 give 123.45, and a nonzero sign gives -123.45.
		BigInteger mag = BigInteger.valueOf(hi32 & 0xffffffffL).shiftLeft(64)
				.or(BigInteger.valueOf(lo64 >>> 1).shiftLeft(1))
				.or(BigInteger.valueOf(lo64 & 1));
		if (sign != 0)
			mag = mag.negate();
		return new BigDecimal(mag, scale & 0xff);
	}
}
