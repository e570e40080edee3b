/*
 * Decodes NDR-marshalled primitives, strings, decimals, UUIDs and dates from an InputStream,
 * keeping a running byte count in the inherited offset field. Each typed reader pads to the
 * value's natural boundary when the inherited aligned flag is set, assembles bytes in the order
 * chosen by littleEndian, advances offset and emits a trace entry. Composite readers such as
 * readDecimal and readWideString are built from the primitive readers inside beginGroup/endGroup,
 * so their padding and offset stay consistent. fromBytes spawns a child reader over a byte array
 * that shares this reader's context.
 */
package com.lantelio.jintegra;

import java.io.ByteArrayInputStream;
import java.io.DataInput;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.UTFDataFormatException;
import java.math.BigDecimal;
import java.util.Date;

/**
 * Padding is computed from offset, so every byte consumed must go through a method that advances
 * it; bytes read straight from input would shift all later alignment.
 */
final class ByteArrayReader extends NDRStream {
	/**
	 * Set only by the four-argument constructor; null for readers built any other way, including
	 * those from fromBytes.
	 */
	String label;

String getLabel() {
		return label;
	}
	
	/**
	 * The child keeps the byte order and shares context but gets the default log stream and no
	 * label, and it aligns against its own offset rather than this reader's.
	 */
	ByteArrayReader fromBytes(byte[] b) {		
		ByteArrayInputStream bais = new ByteArrayInputStream(b);
		ByteArrayReader it = new ByteArrayReader(littleEndian, bais, NDRStream.defaultLog);
		it.context = this.context;			
		return it;
	}	

	private InputStream input;

	ByteArrayReader(boolean littleEndian, InputStream is, PrintStream out) {
		super(littleEndian, out);
		this.input = is;
		this.littleEndian = littleEndian;
	}

	ByteArrayReader(boolean littleEndian, InputStream is, PrintStream out, String label) {
		super(littleEndian, out);
		this.input = is;
		this.littleEndian = littleEndian;
		this.label = label;
	}

	final int available() throws IOException {
		return input.available();
	}

	/**
	 * Example: offset 5, bound 4 gives partial 1, so 3 padding bytes are read and dropped through
	 * readFully, which moves offset to 8; an offset already on the boundary reads nothing. A bound
	 * of 0 throws ArithmeticException.
	 */
	final void align(int bound) throws IOException {
		int partial = offset % bound;
		if (partial != 0) {
			int skip = bound - partial;
			if (skip != 0)
				readFully(new byte[skip], xorChars(""));
		}
	}

	/**
	 * Aligns to 4, then passes this reader to the Uuid constructor; tracing is checked here before
	 * the value is formatted.
	 */
	Uuid readUuid(String param, String type) throws IOException {
		if (aligned) {
			align(4);
		}
		Uuid u = new Uuid(this);
		if (tracing)
			trace(param, type, u.toString());
		return u;
	}

	/**
	 * Reads a 16-byte decimal: a discarded 2-byte field, sign byte, scale byte, 32-bit high part
	 * and 64-bit low part. From an 8-aligned start the high part ends at offset 8 past that start,
	 * so the low part's own 8-byte alignment adds no padding.
	 */
	BigDecimal readDecimal(String param) throws IOException {
		beginGroup(xorChars("") + param);
		if (aligned) {
			align(8);
		}
		readShort(xorChars(""), xorChars(""));
		int sign = readByte(xorChars(""), xorChars(""));
		int scale = readByte(xorChars(""), xorChars(""));
		long high = readUnsignedInt(xorChars(""), xorChars(""));
		long low = readAlignedLong(xorChars(""), xorChars(""));
		endGroup();
		return toBigDecimal(sign, scale, high, low);
	}

	/**
	 * Reads exactly n bytes with no raw-byte trace (facility is null) and decodes them with the
	 * platform default charset.
	 */
	String readBytesAsString(int n, String param) throws IOException {
		byte[] b = new byte[n];
		readFully(b, null);
		String tmp = new String(b);
		if (tracing)
			trace(xorChars(""), param, tmp);
		return tmp;
	}

	final void readFully(byte[] b, String facility) throws IOException {
		readFullyRange(b, 0, b.length, facility);
	}

	/**
	 * Loops because InputStream.read may return fewer bytes than asked; a -1 result throws
	 * EOFException. offset grows by length only once the whole range has arrived, so a failed read
	 * leaves it unchanged. The range is copied out for the trace only when tracing is on and
	 * facility is non-null.
	 */
	final void readFullyRange(byte[] b, int offset, int length, String facility)
			throws IOException {
		int n = 0;
		InputStream in = this.input;
		boolean alternate = Dispatch.alternateFlow;
		for (;;) {
			int count;

			if (n < length) {
				count = in.read(b, offset + n, length - n);
			} else {
				if (alternate)
					continue;
				this.offset += length;
				boolean log = tracing;
				if (alternate)
					continue;
				if (log && facility != null) {
					byte[] copy = new byte[length];
					System.arraycopy(b, offset, copy, 0, length);
					trace(xorChars(""), facility, copy);
				}
				break;
			}
			if (count < 0)
				throw new EOFException();
			n += count;
		}
	}

	/**
	 * Aligns to 2 even though only one byte is consumed; any nonzero byte reads as true.
	 */
	final boolean readBoolean() throws IOException {
		if (aligned) {
			align(2);
		}
		int ch = this.input.read();
		if (ch < 0)
			throw new EOFException();
		offset++;
		return (ch != 0);
	}

	/**
	 * Each in.read returns -1 at end of stream, so OR-ing the four results is negative if any byte
	 * is missing. Little-endian bytes 01 02 03 04 give 0x04030201. Unlike readUuid, trace is
	 * called without checking tracing.
	 */
	final int readInt(String param, String type) throws IOException {
		if (aligned) {
			align(4);
		}
		InputStream in = this.input;
		int ch1 = in.read();
		int ch2 = in.read();
		int ch3 = in.read();
		int ch4 = in.read();
		if ((ch1 | ch2 | ch3 | ch4) < 0)
			throw new EOFException();
		int n = 0;
		if (littleEndian) {
			n = (ch4 << 24) + (ch3 << 16) + (ch2 << 8) + (ch1 << 0);
			if (Dispatch.alternateFlow) {
				n = (ch1 << 24) + (ch2 << 16) + (ch3 << 8) + (ch4 << 0);
			}
		} else {
			n = (ch1 << 24) + (ch2 << 16) + (ch3 << 8) + (ch4 << 0);
		}
		offset += 4;
		trace(param, type, n);
		return n;
	}

	/**
	 * The final cast sign-extends: little-endian FF FF builds 65535, returned as -1.
	 */
	final short readShort(String param, String type) throws IOException {
		if (aligned) {
			align(2);
		}
		InputStream in = this.input;
		int ch1 = in.read();
		int ch2 = in.read();
		if ((ch1 | ch2) < 0)
			throw new EOFException();
		int n = 0;
		if (littleEndian) {
			n = (ch2 << 8) + (ch1 << 0);
			if (Dispatch.alternateFlow) {
				n = (ch1 << 8) + (ch2 << 0);
			}
		} else {
			n = (ch1 << 8) + (ch2 << 0);
		}
		offset += 2;
		trace(param, type, (short) n);
		return (short) n;
	}

	/**
	 * Reinterprets the 4 bytes from readInt, with the same alignment, as IEEE float bits.
	 */
	final float readFloat() throws IOException {
		return Float.intBitsToFloat(readInt(null, null));
	}

	/**
	 * No alignment. A byte 0xFF is traced as 255 but returned as -1 because of the cast.
	 */
	final int readByte(String param, String type) throws IOException {
		int n = this.input.read();
		if (n < 0)
			throw new EOFException();
		offset++;
		trace(param, type, n);
		return (byte) n;
	}

	/**
	 * Neither aligns nor traces, but still advances offset by 2.
	 */
	final char readChar() throws IOException {
		InputStream in = this.input;
		int ch1 = in.read();
		int ch2 = in.read();
		if ((ch1 | ch2) < 0)
			throw new EOFException();
		offset += 2;
		if (littleEndian)
			return (char) ((ch2 << 8) + (ch1 << 0));
		return (char) ((ch1 << 8) + (ch2 << 0));
	}

	/**
	 * Built in long so the top bit stays unsigned: FF FF FF FF yields 4294967295 rather than -1.
	 */
	final long readUnsignedInt(String param, String type) throws IOException {
		if (aligned) {
			align(4);
		}
		InputStream in = this.input;
		long ch1 = in.read(), ch2 = in.read(), ch3 = in.read(), ch4 = in.read();
		if ((ch1 | ch2 | ch3 | ch4) < 0)
			throw new EOFException();
		long n = 0;
		if (littleEndian) {
			n = ((ch4 << 24) | (ch3 << 16) | (ch2 << 8) | (ch1 << 0));
			if (Dispatch.alternateFlow) {
				n = ((ch1 << 24) | (ch2 << 16) | (ch3 << 8) | (ch4 << 0));
			}
		} else {
			n = ((ch1 << 24) | (ch2 << 16) | (ch3 << 8) | (ch4 << 0));
		}
		offset += 4;
		trace(param, type, n);
		return n;
	}

	/**
	 * Result stays in 0..65535 because it is never cast to short.
	 */
	final int readUnsignedShort(String param, String type) throws IOException {
		if (aligned) {
			align(2);
		}
		InputStream in = this.input;
		int ch1 = in.read();
		int ch2 = in.read();
		if ((ch1 | ch2) < 0)
			throw new EOFException();
		int n = 0;
		if (littleEndian) {
			n = (ch2 << 8) + (ch1 << 0);
			if (Dispatch.alternateFlow) {
				n = (ch1 << 8) + (ch2 << 0);
			}
		} else {
			n = (ch1 << 8) + (ch2 << 0);
		}
		offset += 2;
		trace(param, type, n);
		return n;
	}

	/**
	 * Returns 0..255, unlike readByte, which returns the signed value.
	 */
	final int readUnsignedByte(String param, String type) throws IOException {
		int n = this.input.read();
		if (n < 0)
			throw new EOFException();
		offset++;
		trace(param, type, n);
		return n;
	}

	/**
	 * Reads from the given DataInput rather than input, so offset is not advanced. The 2-byte
	 * prefix is a byte length and count tracks bytes consumed; buf is sized to it because each
	 * char takes at least one byte. Example: C3 A9 takes the two-byte case, giving (0x03 << 6) |
	 * 0x29 = 0xE9.
	 */
	final String readModifiedUtf(DataInput in) throws IOException {
		boolean alternate = Dispatch.alternateFlow;
		int n = in.readUnsignedShort();
		char[] buf = new char[n];
		int c1, c2, c3;
		int count = 0, len = 0, cn = count;
		for (;;) {
			if (cn < n) {
				c1 = in.readUnsignedByte();
				switch (c1 >> 4) {
				case 0:
				case 1:
				case 2:
				case 3:
				case 4:
				case 5:
				case 6:
				case 7: {
					/* 0xxxxxxx */
					count++;
					buf[len++] = (char) c1;
					if (alternate)
						break;
					break;
				}
				case 12:
				case 13: {
					/* 110x xxxx 10xx xxxx */
					count += 2;
					// Rejects a multi-byte sequence that would run past the declared byte length.
					if (count > n)
						throw new UTFDataFormatException();
					c2 = in.readUnsignedByte();
					if ((c2 & 0xC0) != 0x80)
						throw new UTFDataFormatException();
					buf[len++] = (char) (((c1 & 0x1F) << 6) | (c2 & 0x3F));
					if (alternate)
						break;
					break;
				}
				case 14: {
					/* 1110 xxxx 10xx xxxx 10xx xxxx */
					count += 3;
					if (count > n)
						throw new UTFDataFormatException();
					c2 = in.readUnsignedByte();
					c3 = in.readUnsignedByte();
					if (((c2 & 0xC0) != 0x80) || ((c3 & 0xC0) != 0x80))
						throw new UTFDataFormatException();
					buf[len++] = (char) (((c1 & 0x0F) << 12)
							| ((c2 & 0x3F) << 6) | ((c3 & 0x3F) << 0));
					if (alternate)
						break;
					break;
				}
				// A continuation byte in lead position, or a lead byte of four or more bytes, is
				// rejected.
				default:
					/* 10xx xxxx, 1111 xxxx */
					throw new UTFDataFormatException();
				}
				cn = count;
				if (alternate)
					continue;
			} else {
				break;
			}
		}
		// The number of chars produced may be less than n
		return new String(buf, 0, len);
	}

	/**
	 * Stops early when skip returns 0 or less, so the result may be below n. offset is not
	 * updated.
	 */
	final int skipBytes(int n) throws IOException {
		int total = 0, cur = 0;
		InputStream in = this.input;
		boolean alternate = Dispatch.alternateFlow;
		for (;;) {
			if (total < n && (cur = (int) in.skip(n - total)) > 0) {
				total += cur;
				cur = total;
				if (alternate)
					continue;
			} else {
				cur = total;
				break;
			}
		}
		return cur;
	}

	/**
	 * Static byte-array form of readUnsignedInt; bytes[offset..offset+3] must exist, or an
	 * ArrayIndexOutOfBoundsException is thrown.
	 */
	static long decodeUint32(boolean littleEndian, byte[] bytes, int offset) {
		long ch1 = bytes[offset + 0] & 0xFF;
		long ch2 = bytes[offset + 1] & 0xFF;
		long ch3 = bytes[offset + 2] & 0xFF;
		long ch4 = bytes[offset + 3] & 0xFF;
		long n = 0;
		if (littleEndian) {
			n = ((ch4 << 24) | (ch3 << 16) | (ch2 << 8) | (ch1 << 0));
			if (Dispatch.alternateFlow) {
				n = ((ch1 << 24) | (ch2 << 16) | (ch3 << 8) | (ch4 << 0));
			}
		} else {
			n = ((ch1 << 24) | (ch2 << 16) | (ch3 << 8) | (ch4 << 0));
		}
		return n;
	}

	/**
	 * The first of three uint32 header words gives the number of 16-bit units to read; the other
	 * two are read and dropped. Each unit goes through readUnsignedShort, so it is 2-aligned when
	 * aligned is set.
	 */
	String readWideString(String facility) throws IOException {
		boolean alternate = Dispatch.alternateFlow;
		beginGroup(xorChars(""));
		StringBuffer buf = new StringBuffer();
		long n = readUnsignedInt(xorChars(""), xorChars(""));
		readUnsignedInt(xorChars(""), xorChars(""));
		readUnsignedInt(xorChars(""), xorChars(""));
		int i = 0;
		for (;;) {
			if (i >= n) {
				trace(xorChars(""), facility, buf.toString());
				endGroup();
				break;
			}
			char c = (char) readUnsignedShort(null, null);
			buf.append(c);
			i++;
			if (alternate)
				break;
		}
		return buf.toString();
	}

	/**
	 * Reads single bytes until a zero byte. Each byte becomes the char with the same code
	 * (0..255), and offset counts the consumed terminator too.
	 */
	String readNarrowString(String facility) throws IOException {
		boolean alternate = Dispatch.alternateFlow;
		beginGroup(xorChars(""));
		StringBuffer buf = new StringBuffer();
		int n = this.input.read();
		for (;;) {
			offset++;
			if (n == 0) {
				trace(xorChars(""), facility, buf.toString());
				endGroup();
				break;
			}
			if (n < 0)
				throw new EOFException();
			char c = (char) n;
			buf.append(c);
			n = this.input.read();
			if (alternate)
				break;
		}
		return buf.toString();
	}

	/**
	 * Reads 16-bit units up to and including a zero unit, which is consumed but not appended; it
	 * has no trace group.
	 */
	String readWideZeroTerminated(String facility) throws IOException {
		boolean alternate = Dispatch.alternateFlow;
		StringBuffer buf = new StringBuffer();
		int n = readUnsignedShort(null, null);
		for (;;) {
			if (n == 0) {
				trace(xorChars(""), facility, buf.toString());
				break;
			}
			char c = (char) n;
			buf.append(c);
			n = readUnsignedShort(null, null);
			if (alternate)
				break;
		}
		return buf.toString();
	}

	/**
	 * Reads exactly length 16-bit units with no terminator; a length of 0 or less yields an empty
	 * string that is still traced.
	 */
	String readFixedString(String facility, int length) throws IOException {
		boolean alternate = Dispatch.alternateFlow;
		StringBuffer buf = new StringBuffer();
		int i = 0;
		for (;;) {
			if (i >= length) {
				trace(xorChars(""), facility, buf.toString());
				break;
			}
			char c = (char) readUnsignedShort(null, null);
			buf.append(c);
			i++;
			if (alternate)
				break;
		}
		return buf.toString();
	}

	/**
	 * Never aligns; callers needing 8-byte alignment use readAlignedLong. Little-endian 01
	 * followed by seven 00 bytes gives 1.
	 */
	long readHyperRaw(String param, String type) throws IOException {
		long ch1 = this.input.read();
		long ch2 = this.input.read();
		long ch3 = this.input.read();
		long ch4 = this.input.read();
		long ch5 = this.input.read();
		long ch6 = this.input.read();
		long ch7 = this.input.read();
		long ch8 = this.input.read();
		if ((ch1 | ch2 | ch3 | ch4 | ch5 | ch6 | ch7 | ch8) < 0)
			throw new EOFException();
		long n = 0;
		if (littleEndian) {
			n = ((ch8 << 56) | (ch7 << 48) | (ch6 << 40) | (ch5 << 32)
					| (ch4 << 24) | (ch3 << 16) | (ch2 << 8) | (ch1 << 0));
			if (Dispatch.alternateFlow) {
				n = ((ch1 << 56) | (ch2 << 48) | (ch3 << 40) | (ch4 << 32)
						| (ch5 << 24) | (ch6 << 16) | (ch7 << 8) | (ch8 << 0));
			} else {
				offset += 8;
				trace(param, type, n);
				return n;
			}
		}
		n = ((ch1 << 56) | (ch2 << 48) | (ch3 << 40) | (ch4 << 32)
				| (ch5 << 24) | (ch6 << 16) | (ch7 << 8) | (ch8 << 0));
		offset += 8;
		trace(param, type, n);
		return n;
	}

	/**
	 * Aligns to 8 even when the aligned flag is off.
	 */
	long readAlignedLong(String param, String type) throws IOException {
		align(8);
		return readHyperRaw(param, type);
	}

	/**
	 * The inner read passes null labels so the value is traced once, as a float, rather than as
	 * raw int bits.
	 */
	final float readFloatLogged(String param, String type) throws IOException {
		float val = Float.intBitsToFloat(readInt(null, null));
		trace(param, type, val + "");
		return val;
	}

	final double readDoubleLogged(String param, String type) throws IOException {
		double val = Double.longBitsToDouble(readAlignedLong(null, null));
		trace(param, type, val + "");
		return val;
	}

	/**
	 * Reads the COM date as an 8-aligned double, then converts it with the inherited
	 * comDateToJavaDate.
	 */
	final Date readDate(String facility) throws IOException {
		double comDate = readDoubleLogged(null, null);
		Date date = comDateToJavaDate(comDate);
		trace(xorChars(""), facility, date.toString());
		return date;
	}

	/**
	 * XORs each char with one of five constants picked by index mod 5; applying it twice restores
	 * the input.
	 */
	private static String xorChars(String toXor) {
		char[] orig = toXor.toCharArray();
		int len = orig.length;
		for (int i = 0; i < len; i++) {
			char c = orig[i];
			int randomish = 0;
			switch (i % 5) {
			case 0:
				randomish = 0x66;
				break;
			case 1:
				randomish = 0xf;
				break;
			case 2:
				randomish = 0x41;
				break;
			case 3:
				randomish = 0x16;
				break;
			default:
				randomish = 0x2f;
				break;
			}
			orig[i] = (char) (c ^ randomish);
		}
		return new String(orig);
	}

}
