/*
 * Serializes values into an in-memory byte buffer in an NDR-style layout. Byte order comes from
 * the littleEndian flag, and when aligned is set each value is padded to its natural size first.
 * Most writers append to the shared buffer and advance offset by the bytes they count.
 * writePlaceholder pads relative to that offset, so offset must cover everything before the value,
 * including space set aside with reserve. Composite writers such as writeDecimal and writeBstr
 * wrap their fields in beginGroup/endGroup, build on the primitive writers and trace labelled
 * values when tracing is on. A static counter shared by all writers supplies call ids.
 */
package com.lantelio.jintegra;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UTFDataFormatException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Date;

final class NDRWriter extends NDRStream {

	// Writes zero padding so that the next value is aligned to len bytes.
	final void writePlaceholder(int len) throws IOException {
		// With alignment off, no padding is written and values are packed back to back.
		if (!this.aligned)
			return;

		// paddingFor(len) gives how many zero bytes are needed; when it returns 0, nothing is
		// written.
		int k = paddingFor(len);
		if (k > 0) {
			// The zero-filled array goes through writeBytes so that offset and the trace both
			// include the padding.
			writeBytes(new byte[k], 0, k, unmaskString("") + len
					+ unmaskString(""));
		}
	}

	final void flushBuffer() throws IOException {
		this.buffer.flush();
	}

	/**
	 * Stores the low 16 bits of value at offset and offset+1, for example 0x1234 as 34 12 when
	 * little-endian and 12 34 otherwise; the array needs two bytes of room from offset.
	 */
	static void putShort(byte bytes[], int offset, int value,
			boolean littleEndian) {
		if (littleEndian) {
			bytes[offset] = ((byte) ((value >>> 0) & 0xff));
			bytes[(offset + 1)] = ((byte) ((value >>> 8) & 0xff));

			if (!Dispatch.branchFlag)
				return;
		}
		bytes[offset] = ((byte) ((value >>> 8) & 0xff));
		bytes[(offset + 1)] = ((byte) ((value >>> 0) & 0xff));
	}

	/**
	 * Appends len bytes of b from off; only that slice is copied for the trace.
	 */
	final void writeBytes(byte[] b, int off, int len, String desc)
			throws IOException {
		this.buffer.write(b, off, len);
		this.offset += len;
		if ((this.tracing) && (desc != null)) {
			byte[] copy = new byte[len];
			System.arraycopy(b, off, copy, 0, len);
			trace(
					unmaskString(""),
					desc,
					copy);
		}
	}

	final void writeString(String text, String desc)
			throws IOException {
		// getBytes uses the JVM default charset, so the byte count depends on it; no length
		// prefix, terminator or padding is written.
		byte[] bytes = text.getBytes();
		this.buffer.write(bytes, 0, bytes.length);
		this.offset += bytes.length;
		if (this.tracing)
			trace(
					unmaskString(""),
					desc + unmaskString("") + bytes.length
							+ unmaskString(""),
					text);
	}

	final void writeBoolean(boolean b) throws IOException {
		// Writes one unpadded byte: 1 for true, 0 for false.
		this.buffer.write(b ? 1 : 0);
		this.offset += 1;
	}

	/**
	 * Writes eight bytes with no padding; ByteArrayOutputStream.write(int) keeps only the low 8
	 * bits, so each shift selects one byte.
	 */
	final void writeLongRaw(long v) throws IOException {
		ByteArrayOutputStream out = this.buffer;
		if (this.littleEndian) {
			out.write((int) (v >>> 0));
			out.write((int) (v >>> 8));
			out.write((int) (v >>> 16));
			out.write((int) (v >>> 24));
			out.write((int) (v >>> 32));
			out.write((int) (v >>> 40));
			out.write((int) (v >>> 48));
			out.write((int) (v >>> 56));
			if (!Dispatch.branchFlag) {
				this.offset += 8;
				return;
			}
		}

		out.write((int) (v >>> 56));
		out.write((int) (v >>> 48));
		out.write((int) (v >>> 40));
		out.write((int) (v >>> 32));
		out.write((int) (v >>> 24));
		out.write((int) (v >>> 16));
		out.write((int) (v >>> 8));

		out.write((int) (v >>> 0));

		this.offset += 8;
	}

	final void writeLong(long v) throws IOException {
		// Padding comes first so the eight bytes start on an 8-byte boundary.
		writePlaceholder(8);
		writeLongRaw(v);
	}

	/**
	 * Writes the constant 14 as a 2-byte field, a scale byte, a sign byte (128 when negative, 0
	 * otherwise) and then the unscaled magnitude of at most 96 bits as a 4-byte word followed by
	 * an 8-byte word.
	 */
	final void writeDecimal(BigDecimal bd, String desc) throws IOException {
		if (bd.scale() < 0) // a DECIMAL's scale is 0 to 28
			bd = bd.setScale(0);
		String decimalDesc = unmaskString("") + desc;
		beginGroup(decimalDesc);
		if (this.aligned) {
			writePlaceholder(8);
		}

		writeShort(14, unmaskString(""), unmaskString(""));

		writeByte(bd.scale(), unmaskString(""),
				unmaskString(""));

		if (bd.signum() < 0) {
			writeByte(128, unmaskString(""),
					unmaskString(""));
			if (Dispatch.branchFlag)
				writeByte(0,
						unmaskString(""),
						unmaskString(""));
		} else {
			writeByte(0,
					unmaskString(""),
					unmaskString(""));
		}
		bd.toBigInteger();
		int scale = bd.scale();
		// Moving the point right by the scale gives the unscaled integer; for example -12.345
		// (scale 3) becomes -12345 and then 12345 after abs.
		BigDecimal tmp = bd.movePointRight(scale);
		BigInteger bi = tmp.toBigInteger().abs();
		// toByteArray is big-endian two's complement, so a 96-bit magnitude with its top bit set
		// needs 13 bytes, the first being a 0 sign byte.
		byte[] backingArray = bi.toByteArray();

		// The value is accepted when it fits in 12 bytes, or in 13 when the extra leading byte is
		// only the 0 sign byte; anything longer exceeds 96 bits and throws NumberFormatException.
		if ((backingArray.length > 12)
				&& ((backingArray.length != 13) || (backingArray[0] != 0))) {
			throw new NumberFormatException(ErrorMessages.translate(
					ErrorMessages.SIZE_EXCEEDED_COM_DECIMALS_MAX_SIZE, bd,
					Integer.toString(backingArray.length)));
		}

		byte[] tmpArray = backingArray;
		backingArray = new byte[12];
		// The leading 0 sign byte is skipped; for zero, toByteArray gives {0}, so tmpArrayLen is 0
		// and all 12 bytes stay zero.
		int tmpArrayStart = tmpArray[0] == 0 ? 1 : 0;
		int tmpArrayLen = tmpArray.length - tmpArrayStart;
		// The magnitude is right-aligned in 12 bytes; for example 12345 = 0x3039 puts 30 39 in
		// bytes 10 and 11.
		int backingArrayStart = 12 - tmpArrayLen;
		if (tmpArrayLen != 0) {
			System.arraycopy(tmpArray, tmpArrayStart, backingArray,
					backingArrayStart, tmpArrayLen);
		}
		// Splits the 12 bytes into three 32-bit words at offsets 0, 4 and 8.
		long l1 = ByteArrayReader.decodeUint32(false, backingArray, 0);
		long l2 = ByteArrayReader.decodeUint32(false, backingArray, 4);
		long l3 = ByteArrayReader.decodeUint32(false, backingArray, 8);

		writeLowWord(l1, unmaskString(""),
				unmaskString(""));
		// The second and third words are joined into one 64-bit value, the second supplying the
		// upper half.
		long l4 = l2 << 32 | l3;
		// writeLongHeaded pads to 8 before these bytes.
		writeLongHeaded(l4, unmaskString(""),
				unmaskString(""));

		endGroup();
	}

	/**
	 * Pads to 4, then writes four bytes in the stream's byte order and traces the value.
	 */
	final void writeInt(int v, String desc, String dtype) throws IOException {
		ByteArrayOutputStream out = this.buffer;
		writePlaceholder(4);
		if (this.littleEndian) {
			out.write(v >>> 0);
			out.write(v >>> 8);
			out.write(v >>> 16);
			out.write(v >>> 24);
			if (!Dispatch.branchFlag) {
				this.offset += 4;
				if (this.tracing)
					trace(desc, dtype, v);
				return;
			}
		}

		out.write(v >>> 24);
		out.write(v >>> 16);
		out.write(v >>> 8);
		out.write(v >>> 0);
		this.offset += 4;
		if (this.tracing)
			trace(desc, dtype, v);
	}

	/**
	 * Pads to 2, then writes the low 16 bits; for example 14 little-endian becomes 0E 00.
	 */
	final void writeShort(int v, String desc, String dtype) throws IOException {
		ByteArrayOutputStream out = this.buffer;
		writePlaceholder(2);
		if (this.littleEndian) {
			out.write(v >>> 0);
			out.write(v >>> 8);
			if (Dispatch.branchFlag) {
				out.write(v >>> 8);
				out.write(v >>> 0);
			}
		} else {
			out.write(v >>> 8);

			out.write(v >>> 0);
		}

		this.offset += 2;
		if (this.tracing)
			trace(desc, dtype, v);
	}

	/**
	 * No padding, and only the low 8 bits are kept, so 128 is stored as 0x80.
	 */
	final void writeByte(int v, String desc, String dtype) throws IOException {
		this.buffer.write(v);
		this.offset += 1;
		if (this.tracing)
			trace(desc, dtype, v);
	}

	/**
	 * Pads to 4 and writes only the low 32 bits of v; for example -1L becomes FF FF FF FF.
	 */
	final void writeLowWord(long v, String desc, String dtype)
			throws IOException {
		ByteArrayOutputStream out = this.buffer;
		writePlaceholder(4);
		if (this.littleEndian) {
			out.write((int) (v >>> 0));
			out.write((int) (v >>> 8));
			out.write((int) (v >>> 16));
			out.write((int) (v >>> 24));
			if (!Dispatch.branchFlag) {
				this.offset += 4;
				if (this.tracing)
					trace(desc, dtype, v);
				return;
			}
		}

		out.write((int) (v >>> 24));
		out.write((int) (v >>> 16));
		out.write((int) (v >>> 8));

		out.write((int) (v >>> 0));
		this.offset += 4;
		if (this.tracing)
			trace(desc, dtype, v);
	}

	/**
	 * Same layout as writeLongRaw, plus tracing; it adds no padding, so callers that need
	 * alignment use writeLongHeaded.
	 */
	final void writeLongLabeled(long v, String desc, String dtype)
			throws IOException {
		ByteArrayOutputStream out = this.buffer;
		if (this.littleEndian) {
			out.write((int) (v >>> 0));
			out.write((int) (v >>> 8));
			out.write((int) (v >>> 16));
			out.write((int) (v >>> 24));
			out.write((int) (v >>> 32));
			out.write((int) (v >>> 40));
			out.write((int) (v >>> 48));
			out.write((int) (v >>> 56));
			if (!Dispatch.branchFlag) {
				this.offset += 8;
				if (this.tracing)
					trace(desc, dtype, v);
				return;
			}
		}

		out.write((int) (v >>> 56));
		out.write((int) (v >>> 48));
		out.write((int) (v >>> 40));
		out.write((int) (v >>> 32));
		out.write((int) (v >>> 24));
		out.write((int) (v >>> 16));
		out.write((int) (v >>> 8));
		out.write((int) (v >>> 0));
		this.offset += 8;
		if (this.tracing)
			trace(desc, dtype, v);
	}

	final void writeLongHeaded(long v, String desc, String dtype)
			throws IOException {
		writePlaceholder(8);
		writeLongLabeled(v, desc, dtype);
	}

	final void writeShortLabeled(int v, String desc, String dtype)
			throws IOException {
		writeShort(v, desc, dtype);
	}

	final void writeByteLabeled(int v, String desc, String dtype)
			throws IOException {
		writeByte(v, desc, dtype);
	}

	final void writeFloat(float f, String desc, String dtype)
			throws IOException {
		// The float's IEEE 754 bit pattern goes out through writeInt, so it is 4-byte aligned.
		writeInt(Float.floatToIntBits(f), desc, dtype);
	}

	final void writeDouble(double d, String desc, String dtype)
			throws IOException {
		// The double's bit pattern goes out as an 8-byte aligned long.
		writeLongHeaded(Double.doubleToLongBits(d), desc, dtype);
	}

	/**
	 * Same as writeShort but without tracing; writeChars calls it once per character.
	 */
	final void writeShortRaw(int v) throws IOException {
		ByteArrayOutputStream out = this.buffer;
		writePlaceholder(2);
		if (this.littleEndian) {
			out.write(v >>> 0);
			out.write(v >>> 8);
			if (Dispatch.branchFlag) {
				out.write(v >>> 8);
				out.write(v >>> 0);
			}
		} else {
			out.write(v >>> 8);

			out.write(v >>> 0);
		}

		this.offset += 2;
	}

	/**
	 * Writes each char as a 2-byte UTF-16 code unit with no length prefix or terminator, then
	 * traces the whole string once when tracing is on.
	 */
	final void writeChars(String s, String desc) throws IOException {
		boolean flag = Dispatch.branchFlag;
		ByteArrayOutputStream out = this.buffer;
		int k = s.length();
		int i = 0;
		// j switches the loop between the bounds check and writing the char at i.
		int j = flag ? 0 : 1;
		while (true) {
			int ch;
			if (j != 0) {
				if (i < k) {
					j = 0;
					continue;
				}
				ch = this.tracing ? 1 : 0;
				if (!flag) {
					if (ch != 0) {
						trace(unmaskString(""), desc, s);
					}
					return;
				}
			} else {
				ch = s.charAt(i);
			}
			writeShortRaw(ch);
			i++;
			j = 1;
		}
	}

	// Writes the string in modified UTF-8, preceded by its encoded length.
	final void writeUTF(String s) throws IOException {
		boolean flag = Dispatch.branchFlag;
		ByteArrayOutputStream out = this.buffer;
		// The first pass counts encoded bytes: 1 for chars 1 to 127, 2 for char 0 and 128 to 2047,
		// and 3 above 2047, so "aé€" counts 1+2+3 = 6.
		int len = s.length();
		int utfLen = 0;
		int i = 0;
		int j = flag ? 0 : 1;
		while (true) {
			int m;
			if (j != 0) {
				if (i < len) {
					j = 0;
					continue;
				}
				m = utfLen;
				if (!flag) {
					// The length must fit the 2-byte prefix, so anything over 65535 throws
					// UTFDataFormatException.
					if (m > 65535) {
						throw new UTFDataFormatException();
					}
					// The length prefix is always big-endian and unpadded, whatever littleEndian
					// says.
					out.write(utfLen >>> 8 & 0xff);
					out.write(utfLen >>> 0 & 0xff);
					int n = 0;
					int j2 = flag ? 0 : 1;
					while (true) {
						if (j2 != 0) {
							if (n >= len) {
								this.offset += len + 2;
								return;
							}
							j2 = 0;
							continue;
						}
						char ch = s.charAt(n);
						encode: {
							// Char 0 falls through to the two-byte form C0 80, so the encoded
							// bytes contain no zero byte.
							if (ch >= 1 && ch <= 127) {
								out.write(ch);
								if (!flag) {
									break encode;
								}
							}
							if (ch > 2047) {
								out.write(0xE0 | ch >> 12 & 0xf);
								out.write(0x80 | ch >> 6 & 0x3f);
								out.write(0x80 | ch >> 0 & 0x3f);
								this.offset += 2;
								if (flag) {
									out.write(0xC0 | ch >> 6 & 0x1f);
									out.write(0x80 | ch >> 0 & 0x3f);
									this.offset += 1;
								}
							} else {
								out.write(0xC0 | ch >> 6 & 0x1f);
								out.write(0x80 | ch >> 0 & 0x3f);
								this.offset += 1;
							}
						}
						n++;
						j2 = 1;
					}
				}
			} else {
				m = s.charAt(i);
			}
			count: {
				if (m >= 1 && m <= 127) {
					utfLen++;
					if (!flag) {
						break count;
					}
				}
				if (m > 2047) {
					utfLen += 3;
					if (flag)
						utfLen += 2;
				} else {
					utfLen += 2;
				}
			}
			i++;
			j = 1;
		}
	}

	void writeUuid(Uuid uuid, String desc) throws IOException {
		// The Uuid writes its own bytes through this writer; the trace follows.
		uuid.writeTo(this);
		if (this.tracing) {
			trace(unmaskString(""), desc, uuid.toString());
		}
	}

	/**
	 * For a non-null string, writes length, byte count and length again as 4-byte words, then the
	 * chars; "ab" gives 2, 4, 2 and four char bytes. Null gives 0, -1 and 0 with no chars.
	 */
	final void writeBstr(String s, String desc) throws IOException {
		String bstrDesc = unmaskString("") + desc;
		beginGroup(bstrDesc);
		if (s != null) {
			writeLowWord(s.length(), unmaskString(""),
					unmaskString(""));
			// Each char takes two bytes, so the byte count is twice the length.
			writeLowWord(s.length() * 2, unmaskString(""),
					unmaskString(""));
			writeLowWord(s.length(), unmaskString(""),
					unmaskString(""));
			writeChars(s, unmaskString(""));
			if (!Dispatch.branchFlag) {
				endGroup();
				return;
			}
		}

		writeLowWord(0L, unmaskString(""),
				unmaskString(""));
		writeLowWord(-1L, unmaskString(""),
				unmaskString(""));
		writeLowWord(0L, unmaskString(""),
				unmaskString(""));
		writeChars("", unmaskString(""));
		endGroup();
	}

	final void writeDate(Date d, String desc) throws IOException {
		// The date is converted by javaDateToComDate and written as an aligned untraced double;
		// the trace line below carries the date's text.
		double day = NDRStream.javaDateToComDate(d);
		writeDouble(day, null, null);

		trace(unmaskString(""),
				desc, d + "");
	}

	// Decodes a string masked by XOR with a repeating five-value key.
	private static String unmaskString(String str) {
		// Each char is XORed with the key value for its index mod 5; XOR is its own inverse, so
		// applying the same key to the decoded text gives back the input.
		char[] stringChars = str.toCharArray();
		int length = stringChars.length;
		for (int i = 0; i < length; i++) {
			int ch = stringChars[i];
			int mask = 0;
			switch (i % 5) {
			case 0:
				mask = 99;
				break;
			case 1:
				mask = 26;
				break;
			case 2:
				mask = 76;
				break;
			case 3:
				mask = 33;
				break;
			case 4:
				mask = 54;
			}
			ch ^= mask;
			stringChars[i] = (char) ch;
		}
		return new String(stringChars);
	}

	NDRWriter(boolean le, PrintStream ps) {
		super(le, ps);
	}

	/**
	 * Holds every byte written; it grows as needed, and toByteArray returns a copy of it.
	 */
	ByteArrayOutputStream buffer = new ByteArrayOutputStream();

	/**
	 * Shared by all writers and only read or changed while holding counterLock.
	 */
	static long callIdCounter = 1L;

	static Object counterLock = new Object();

	// Moves the alignment base by n bytes without writing them (the PDU
	// header that is put before the stub later).
	final void reserve(int n) {
		this.offset += n;
	}

	byte[] toByteArray() {
		return this.buffer.toByteArray();
	}

	/**
	 * Returns ids from 1 to 65534. When the counter reaches 65535 it resets to 1 before being
	 * read, so after 65534 the next id is 1.
	 */
	long nextCallId() {
		synchronized (counterLock) {
			if (callIdCounter == 65535L) {
				callIdCounter = 1L;
			}
			long id = callIdCounter;
			callIdCounter = id + 1L;
			return id;
		}
	}

	NDRWriter copyWriter() {
		// The copy keeps byte order, log stream and alignment but starts with an empty buffer; its
		// offset is whatever the constructor sets.
		NDRWriter w = new NDRWriter(this.littleEndian, logStream);
		w.aligned = this.aligned;

		return w;
	}

	NDRWriter copyWriterFlagged(boolean newStream) {
		// Only when newStream is true is inheritedState also carried over to the copy.
		if (!newStream) {
			return copyWriter();
		}

		NDRWriter w = copyWriter();
		w.inheritedState = this.inheritedState;

		return w;
	}
}
