/*
 * Converts between Java values and the NDR wire form of a COM VARIANT and of SAFEARRAYs. An
 * instance holds a label, a VARTYPE and a value, and the constructor first normalises nested
 * Variants, VT_VARIANT and Character. writeTo lays out the body in a separate writer so that its
 * length can be patched into the leading clSize before the bytes are copied out. writeArm and
 * readArm switch on the VARTYPE after handling the BYREF and ARRAY flags. writeSafeArray and
 * readSafeArray call back into them for each element. When the wire's element type disagrees with
 * the expected one, reading follows the wire.
 */
package com.lantelio.jintegra;

import java.io.IOException;
import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.Date;

/**
 * A VARIANT: a VARTYPE and a Java value, with its wire form, the wireVARIANT
 * of [MS-OAUT] 2.2.29 and the SAFEARRAY of [MS-OAUT] 2.2.30.
 */
public class Variant
{
	/**
	 * Label passed with every value written or read, and shown in error messages and toString.
	 * Array elements get the label plus their index, so element 3 of "arr" is "arr3".
	 */
	String name;
	int vt;				// VT_EMPTY until a value is given or read
	Object value;

	Variant(String name)
	{
		this.name = name;
	}

	/** vt 12 (VT_VARIANT) takes the VARTYPE of the value. */
	Variant(String name, int vt, Object value)
	{
		this.name = name;
		// A Variant argument is unwrapped and its own VARTYPE wins, even when vt is not 12.
		if (value instanceof Variant)
		{
			vt = ((Variant)value).vt;
			value = ((Variant)value).value;
		}
		else if (vt == 12)
			vt = vtOf(value);
		// A Character is stored as a Short of the same code, matching the VT_UI2 (18) that vtOf
		// gives it; for example, 'A' becomes 65.
		if (value instanceof Character)
			value = new Short((short)((Character)value).charValue());
		this.vt = vt;
		this.value = value;
	}

	int getVT()
	{
		return vt;
	}

	Object getVARIANT()
	{
		return value;
	}

	// the VARTYPE a Java value is sent as
	static int vtOf(Object value)
	{
		// Null maps to VT_EMPTY, so a null scalar travels as an empty VARIANT.
		if (value == null)
			return 0;					// VT_EMPTY
		if (value instanceof Character)
			return 18;					// VT_UI2
		// Arrays get the VT_ARRAY flag 0x2000 added to their element type; for example, char[]
		// gives 0x2000 | 18 = 0x2012.
		if (value.getClass().isArray())
			return 0x2000 | elementVt(value.getClass().getComponentType());
		int vt = elementVt(value.getClass());
		// A 12 here means StructDesc gave 12, 36 or 9. A lone object travels as VT_DISPATCH, while
		// in an array the element type stays 12, so each element is sent as a VARIANT.
		return vt == 12 ? 9 : vt;		// any other object: VT_DISPATCH
	}

	private static int elementVt(Class type)
	{
		// char is tested before StructDesc so that char elements map to VT_UI2.
		if (type == Character.TYPE)
			return 18;
		int vt = StructDesc.vtOf(type);
		// 36 and 9 are folded into 12, so object-like elements become VARIANT elements; vtOf turns
		// a scalar 12 back into 9.
		return vt == 36 || vt == 9 ? 12 : vt;
	}

	//------------------------------------------------------------------
	// wireVARIANT

	/** The wireVARIANT, at an 8-byte boundary; its referent is the caller's. */
	void writeTo(NDRWriter out) throws IOException
	{
		// written apart first, for clSize: the size in 8-byte units
		NDRWriter body = out.copyWriter();
		// This first 4-byte word is only a placeholder; its bytes are overwritten with clSize
		// below, once the body length is known.
		body.writeLowWord(0L, name, "");
		body.writeLowWord(0L, "", "");				// rpcReserved
		body.writeShort(vt, "", "");
		body.writeShort(0, "", "");
		body.writeShort(0, "", "");
		body.writeShort(0, "", "");
		// The union discriminant repeats vt, flags included.
		body.writeLowWord(vt, "", "");				// union discriminant
		writeArm(body, vt, value);
		byte[] data = body.toByteArray();
		// Rounds the body up to whole 8-byte units; for example, a 26-byte body gives (26 + 7) / 8
		// = 4.
		int clSize = (data.length + 7) / 8;
		// Writes clSize into bytes 0 to 3 in the writer's byte order: little-endian puts the low
		// byte at index 0, big-endian at index 3.
		for (int i = 0; i < 4; i++)
			data[out.littleEndian ? i : 3 - i] = (byte)(clSize >>> (8 * i));
		out.writePlaceholder(8);
		// The body, already laid out with its own alignment by the copy writer, is appended as raw
		// bytes.
		out.writeBytes(data, 0, data.length, null);
	}

	/** A VT_EMPTY wireVARIANT. */
	static void writeNull(NDRWriter out) throws IOException
	{
		new Variant("").writeTo(out);
	}

	private void writeArm(NDRWriter out, int vt, Object value) throws IOException
	{
		// BYREF always writes a non-zero referent id, even for a null value. After the flag is
		// stripped, VT_VARIANT gets a second pointer and a nested wireVARIANT typed from the
		// value. Every other type falls through and writes the value itself.
		if ((vt & 0x4000) != 0)		// VT_BYREF: a pointer to the value
		{
			out.writeLowWord(out.nextCallId(), name, "");
			vt &= ~0x4000;
			if (vt == 12)
			{
				out.writeLowWord(out.nextCallId(), name, "");
				new Variant(name, 12, value).writeTo(out);
				return;
			}
		}
		// A null array writes a single zero pointer. Otherwise writeSafeArray writes the inner
		// wireSAFEARRAY pointer, so two non-zero pointers precede the header.
		if ((vt & 0x2000) != 0)		// VT_ARRAY: a wirePSAFEARRAY
		{
			out.writeLowWord(value == null ? 0L : out.nextCallId(), name, "");
			if (value != null)
				writeSafeArray(out, vt & 0xfff, value);
			return;
		}
		// Any non-Number value, null included, becomes 0, so the numeric arms write zero instead
		// of failing. The Boolean, Date, String and BigDecimal arms use value directly.
		Number number = value instanceof Number ? (Number)value : new Long(0L);
		switch (vt)
		{
		case 0:		// VT_EMPTY
		case 1:		// VT_NULL
			return;
		case 2:		// VT_I2
		case 18:	// VT_UI2
			out.writeShort(number.shortValue(), name, "");
			return;
		case 3:		// VT_I4
		case 10:	// VT_ERROR
		case 19:	// VT_UI4
		case 22:	// VT_INT
		case 23:	// VT_UINT
			out.writeLowWord(number.longValue(), name, "");
			return;
		case 4:		// VT_R4
			out.writeFloat(number.floatValue(), name, "");
			return;
		case 5:		// VT_R8
			out.writeDouble(number.doubleValue(), name, "");
			return;
		// The Long is written unscaled, so a currency value must arrive already multiplied by
		// 10000; for example, 1.5 arrives as 15000.
		case 6:		// VT_CY, the value times 10000
		case 20:	// VT_I8
		case 21:	// VT_UI8
			out.writeLongHeaded(number.longValue(), name, "");
			return;
		case 7:		// VT_DATE
			out.writeDate((Date)value, name);
			return;
		case 8:		// VT_BSTR
			out.writeLowWord(value == null ? 0L : out.nextCallId(), name, "");
			if (value != null)
				out.writeBstr((String)value, name);
			return;
		case 9:		// VT_DISPATCH
		case 13:	// VT_UNKNOWN
			out.writeLowWord(value == null ? 0L : out.nextCallId(), name, "");
			if (value != null)
			{
				// The IID sent with the object reference follows vt: IDispatch for 9, IUnknown for
				// 13.
				Uuid iid = vt == 9 ? InterfaceIds.IID_IDISPATCH : InterfaceIds.IID_IUNKNOWN;
				ObjectRegistry.marshal(value, iid, null).write(out, iid, false);
			}
			return;
		case 11:	// VT_BOOL
			// TRUE is written as -1 (all bits set); anything else, null included, is written as 0.
			out.writeShort(Boolean.TRUE.equals(value) ? -1 : 0, name, "");
			return;
		case 14:	// VT_DECIMAL
			out.writeDecimal((BigDecimal)value, name);
			return;
		case 16:	// VT_I1
		case 17:	// VT_UI1
			out.writeByte(number.byteValue(), name, "");
			return;
		default:
			// Any VARTYPE without an arm ends up here, including a bare 12 without BYREF and any
			// other number. The exception carries the label and the number.
			throw new RuntimeException(ErrorMessages.translate(
				ErrorMessages.CANNOT_HANDLE_COM_TYPE, name, Integer.toString(vt)));
		}
	}

	/** Reads a wireVARIANT at an 8-byte boundary; its referent is the caller's. */
	void readFrom(ByteArrayReader in) throws IOException
	{
		// clSize is read and dropped; the reader advances field by field rather than skipping
		// clSize * 8 bytes.
		in.readUnsignedInt(name, "");				// clSize
		in.readUnsignedInt("", "");					// rpcReserved
		vt = in.readUnsignedShort("", "");
		in.readUnsignedShort("", "");
		in.readUnsignedShort("", "");
		in.readUnsignedShort("", "");
		in.readUnsignedInt("", "");					// union discriminant
		// vt keeps the BYREF and ARRAY flags exactly as read from the wire.
		value = readArm(in, vt);
	}

	private Object readArm(ByteArrayReader in, int vt) throws IOException
	{
		if ((vt & 0x4000) != 0)		// VT_BYREF
		{
			// A zero pointer yields null, and no value follows on the wire.
			if (in.readUnsignedInt(name, "") == 0)
				return null;
			vt &= ~0x4000;
			if (vt == 12)
			{
				if (in.readUnsignedInt(name, "") == 0)
					return null;
				// The nested wireVARIANT starts at an 8-byte boundary, matching writeTo.
				in.align(8);
				Variant v = new Variant(name);
				v.readFrom(in);
				return v.value;
			}
		}
		if ((vt & 0x2000) != 0)		// VT_ARRAY: a wirePSAFEARRAY
			return in.readUnsignedInt(name, "") == 0 ? null : readSafeArray(in, vt & 0xfff);
		switch (vt)
		{
		case 0:
		case 1:
			return null;
		case 2:
		case 18:
			return new Short(in.readShort(name, ""));
		case 3:
		case 19:
		case 22:
		case 23:
			// These are read as signed ints, so a VT_UI4 of 0xFFFFFFFF comes back as -1.
			return new Integer(in.readInt(name, ""));
		case 10:
			// VT_ERROR is read unsigned into a Long, so a code such as 0x80004005 stays positive.
			return new Long(in.readUnsignedInt(name, ""));
		case 4:
			return new Float(in.readFloatLogged(name, ""));
		case 5:
			return new Double(in.readDoubleLogged(name, ""));
		case 6:
		case 20:
		case 21:
			// VT_CY comes back as the raw Long, still scaled by 10000.
			return new Long(in.readAlignedLong(name, ""));
		case 7:
			return in.readDate(name);
		case 8:
			return in.readUnsignedInt(name, "") == 0 ? null : in.readWideString(name);
		case 9:
		case 13:
		{
			if (in.readUnsignedInt(name, "") == 0)
				return null;
			StdObjRef objRef = new StdObjRef(false, in);
			Object local = ObjectRegistry.unwrapRef(objRef);
			// A reference to an object exported by this process resolves back to that local
			// object; otherwise a proxy is built for the IID on the wire.
			return local != null ? local : InterfaceDesc.createProxy(objRef, objRef.iid);
		}
		case 11:
			// Any non-zero short reads as true, not only -1.
			return new Boolean(in.readShort(name, "") != 0);
		case 14:
			return in.readDecimal(name);
		case 16:
		case 17:
			// VT_I1 and VT_UI1 both become a signed Byte, so an unsigned 200 comes back as -56.
			return new Byte((byte)in.readUnsignedByte(name, ""));
		default:
			throw new RuntimeException(ErrorMessages.translate(
				ErrorMessages.CANNOT_HANDLE_COM_TYPE, name, Integer.toString(vt)));
		}
	}

	//------------------------------------------------------------------
	// SAFEARRAY

	/** A SAFEARRAY parameter, a wirePSAFEARRAY: a unique pointer to a wireSAFEARRAY. */
	void write(NDRWriter out, String name) throws IOException
	{
		// A null value writes one zero pointer and nothing more.
		out.writeLowWord(value == null ? 0L : out.nextCallId(), name, "");
		if (value != null)
			writeSafeArray(out, vt & 0xfff, value);
	}

	/** The wireSAFEARRAY, the outer pointer written by the caller. */
	void writeEmbedded(NDRWriter out, String name) throws IOException
	{
		// No outer pointer is written here. A null value still writes the inner zero pointer.
		writeSafeArray(out, vt & 0xfff, value);
	}

	/** Reads a wireSAFEARRAY of elements of type vt; the outer pointer is the caller's. */
	Object read(ByteArrayReader in, int vt) throws IOException
	{
		// The flags above 0xfff are dropped and VT_ARRAY is set; for example, read(in, 8) leaves
		// vt as 0x2008.
		this.vt = 0x2000 | (vt & 0xfff);
		value = readSafeArray(in, vt & 0xfff);
		return value;
	}

	// SF_TYPE ([MS-OAUT] 2.2.8) for elements of type vt
	private static int sfTypeOf(int vt)
	{
		// Groups VARTYPEs by wire element size. BOOL shares SF_I2, R4 shares SF_I4, and R8, CY and
		// DATE share SF_I8. Types that cannot be elements here, such as 14, give -1.
		switch (vt)
		{
		case 16: case 17:
			return 16;			// SF_I1
		case 2: case 11: case 18:
			return 2;			// SF_I2
		case 3: case 4: case 19: case 22: case 23:
			return 3;			// SF_I4
		case 10:
			return 10;			// SF_ERROR
		case 5: case 6: case 7: case 20: case 21:
			return 20;			// SF_I8
		case 8: case 9: case 12: case 13:
			return vt;			// SF_BSTR, SF_DISPATCH, SF_VARIANT, SF_UNKNOWN
		default:
			return -1;
		}
	}

	// wireSAFEARRAY ([MS-OAUT] 2.2.30.10), one dimension: its unique pointer
	// (wirePSAFEARRAY points to it), then the array
	private void writeSafeArray(NDRWriter out, int vt, Object array) throws IOException
	{
		// A null array writes only a zero pointer; the caller's pointer word has already been
		// written.
		out.writeLowWord(array == null ? 0L : out.nextCallId(), name, "");
		if (array == null)
			return;
		int sfType = sfTypeOf(vt);
		if (sfType == -1)
			throw new RuntimeException(ErrorMessages.translate(
				ErrorMessages.CANNOT_HANDLE_COM_TYPE, name, Integer.toString(0x2000 | vt)));
		int n = Array.getLength(array);
		// FADF_HAVEVARTYPE is always set. Elements default to 4 bytes, which covers SF_I4,
		// SF_ERROR and pointer-sized BSTR, DISPATCH and UNKNOWN entries; a VARIANT element is 16.
		int features = 0x80;								// FADF_HAVEVARTYPE
		int elementSize = 4;
		switch (sfType)
		{
		case 16: elementSize = 1; break;
		case 2: elementSize = 2; break;
		case 20: elementSize = 8; break;
		case 8: features |= 0x100; break;					// FADF_BSTR
		case 13: features |= 0x200; break;					// FADF_UNKNOWN
		case 9: features |= 0x400; break;					// FADF_DISPATCH
		case 12: features |= 0x800; elementSize = 16; break;	// FADF_VARIANT
		}
		// rgsabound's conformance is 1 because only one dimension is ever written.
		out.writeLowWord(1L, name, "");						// conformance of rgsabound
		out.writeShort(1, "", "");							// cDims
		out.writeShort(features, "", "");
		out.writeLowWord(elementSize, "", "");				// cbElements
		out.writeLowWord(0L, "", "");						// cLocks
		out.writeLowWord(sfType, "", "");					// union discriminant
		// The count n fills the clSize/Size word.
		out.writeLowWord(n, "", "");						// clSize or Size
		out.writeLowWord(out.nextCallId(), "", "");			// pointer to the elements
		out.writeLowWord(n, "", "");						// rgsabound: cElements
		// The lower bound is 0, so Java index i is element i on the wire.
		out.writeLowWord(0L, "", "");						//			  lLbound

		// The element conformance repeats n before the elements.
		out.writeLowWord(n, "", "");						// conformance of the elements
		if (sfType == 8 || sfType == 9 || sfType == 12 || sfType == 13)
		{
			// the element pointers first, then what they point to
			for (int i = 0; i < n; i++)
				out.writeLowWord(Array.get(array, i) == null && sfType != 12 ? 0L : out.nextCallId(), "", "");
			for (int i = 0; i < n; i++)
			{
				Object element = Array.get(array, i);
				if (sfType == 12)
					new Variant(name + i, 12, element).writeTo(out);
				else if (element != null && sfType == 8)
					out.writeBstr((String)element, name);
				else if (element != null)
				{
					// vt equals sfType here (9 or 13), so this picks the same IID as writeArm.
					Uuid iid = vt == 9 ? InterfaceIds.IID_IDISPATCH : InterfaceIds.IID_IUNKNOWN;
					ObjectRegistry.marshal(element, iid, null).write(out, iid, false);
				}
			}
			return;
		}
		// Fixed-size elements go through writeArm with the element vt; for example, Boolean
		// elements under vt 11 become -1/0 shorts.
		for (int i = 0; i < n; i++)
			writeArm(out, vt, Array.get(array, i));
	}

	private Object readSafeArray(ByteArrayReader in, int vt) throws IOException
	{
		// A zero inner pointer gives null, and no header follows.
		if (in.readUnsignedInt(name, "") == 0)			// the wireSAFEARRAY pointer
			return null;
		in.readUnsignedInt(name, "");					// conformance of rgsabound
		// Any number of dimensions is accepted. The count is their product and the result is one
		// flat Java array; for example, 2 by 3 gives 6 elements.
		int dims = in.readUnsignedShort("", "");
		in.readUnsignedShort("", "");					// fFeatures
		in.readUnsignedInt("", "");						// cbElements
		in.readUnsignedInt("", "");						// cLocks
		int sfType = (int)in.readUnsignedInt("", "");
		in.readUnsignedInt("", "");						// clSize or Size
		long pointer = in.readUnsignedInt("", "");
		// SF_HAVEIID carries a 16-byte IID, which is read and dropped.
		if (sfType == 0x800d)							// SF_HAVEIID
			in.readUuid("", "");
		long count = 1;
		for (int i = 0; i < dims; i++)
		{
			count *= in.readUnsignedInt("", "");			// cElements
			in.readInt("", "");							// lLbound
		}
		// On a mismatch, the SF_TYPE number itself is used as the element VARTYPE, and SF_HAVEIID
		// is read as VT_UNKNOWN. For example, expecting 3 but receiving SF_I8 (20) reads Longs.
		// Expecting 11 with SF_I2 on the wire matches, so the elements stay booleans.
		if (sfTypeOf(vt) != sfType)
		{
			// the elements as the wire gives them
			vt = sfType == 0x800d ? 13 : sfType;
			if (sfTypeOf(vt) == -1)
				throw new RuntimeException(ErrorMessages.translate(
					ErrorMessages.CANNOT_HANDLE_COM_TYPE, name, Integer.toString(sfType)));
		}
		// A zero element pointer gives an empty array. Otherwise the conformance word is always
		// consumed. The read fails if that conformance is below count, or if count exceeds the
		// bytes left, so a corrupt count cannot size the allocation below.
		if (pointer == 0)
			count = 0;
		else if (in.readUnsignedInt("", "") < count || count > in.available())
			throw new IOException("array size " + count);

		// Fixed types get primitive arrays, so their elements are never null.
		Object array = Array.newInstance(javaTypeOf(vt), (int)count);
		if (sfType == 8 || sfType == 9 || sfType == 12 || sfType == 13 || sfType == 0x800d)
		{
			// All pointers are read before any referent, mirroring the writer's order.
			long[] pointers = new long[(int)count];
			for (int i = 0; i < count; i++)
				pointers[i] = in.readUnsignedInt("", "");
			for (int i = 0; i < count; i++)
			{
				// A zero pointer leaves that element null.
				if (pointers[i] == 0)
					continue;
				if (vt == 12)
				{
					in.align(8);
					Variant v = new Variant(name + i);
					v.readFrom(in);
					Array.set(array, i, v.value);
				}
				else if (vt == 8)
					Array.set(array, i, in.readWideString(name));
				else
				{
					StdObjRef objRef = new StdObjRef(false, in);
					Object local = ObjectRegistry.unwrapRef(objRef);
					Array.set(array, i, local != null ? local : InterfaceDesc.createProxy(objRef, objRef.iid));
				}
			}
			return array;
		}
		// Fixed-size elements are read one by one with readArm.
		for (int i = 0; i < count; i++)
			Array.set(array, i, readArm(in, vt));
		return array;
	}

	// the Java array element type for elements of type vt
	private static Class javaTypeOf(int vt)
	{
		// VT_ERROR uses boxed Long because readArm returns Long for it. Dispatch, unknown, variant
		// and any other type get Object.
		switch (vt)
		{
		case 2: case 18: return Short.TYPE;
		case 3: case 19: case 22: case 23: return Integer.TYPE;
		case 10: return Long.class;
		case 4: return Float.TYPE;
		case 5: return Double.TYPE;
		case 6: case 20: case 21: return Long.TYPE;
		case 7: return Date.class;
		case 8: return String.class;
		case 11: return Boolean.TYPE;
		case 16: case 17: return Byte.TYPE;
		default: return Object.class;
		}
	}

	/** The array as an array of componentType, element by element. */
	static Object coerceArray(Object array, Class componentType)
	{
		// Always builds a new array. Number elements are narrowed or widened to a primitive target
		// through Number's xxxValue; for example, Integer 70000 to byte gives 112. Nested arrays
		// are converted recursively, and anything else is stored as is, with Array.set rejecting
		// what does not fit.
		int n = Array.getLength(array);
		Object result = Array.newInstance(componentType, n);
		for (int i = 0; i < n; i++)
		{
			Object element = Array.get(array, i);
			if (element instanceof Number && componentType.isPrimitive())
			{
				Number number = (Number)element;
				if (componentType == Byte.TYPE)
					element = new Byte(number.byteValue());
				else if (componentType == Short.TYPE)
					element = new Short(number.shortValue());
				else if (componentType == Integer.TYPE)
					element = new Integer(number.intValue());
				else if (componentType == Long.TYPE)
					element = new Long(number.longValue());
				else if (componentType == Float.TYPE)
					element = new Float(number.floatValue());
				else if (componentType == Double.TYPE)
					element = new Double(number.doubleValue());
			}
			else if (element != null && element.getClass().isArray() && componentType.isArray())
				element = coerceArray(element, componentType.getComponentType());
			Array.set(result, i, element);
		}
		return result;
	}

	public String toString()
	{
		return name + " vt=" + vt + " " + value;
	}
}
