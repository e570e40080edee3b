package com.lantelio.jintegra;

import java.io.IOException;
import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.Date;
import java.util.Vector;

/**
 * Converts Java values into a format that can be sent to a COM server, and
 * vice-versa.
 */
public class Marshaller
{
	MemberDesc memberDesc;	// input
	Uuid cid;				// input
	Object[] args;			// input on write, output on read

	int comVersion = 0;		// input
	int flags = 0;			// input

	// temporary variables (only used by some methods)
	static volatile int callCounter;
	ByteArrayReader stream;						// temporary variable
	boolean firstPass;
	Vector pointerIds = new Vector();

	static Class enumerationClass = java.util.Enumeration[].class;

	Marshaller(Uuid iid, int vtblIndex, Object[] args)
		throws IOException, AutomationException
	{
		memberDesc = InterfaceDesc.find(iid, vtblIndex);
		this.args = args;
	}

	Marshaller(MemberDesc memberDesc)
		throws IOException, AutomationException
	{
		this.memberDesc = memberDesc;
	}

	void setCid(Uuid cid)
	{
		this.cid = cid;
	}

	String getName()
	{
		return memberDesc.name;
	}

	void setComVersionAndFlags(int comVersion, int flags)
	{
		this.comVersion = comVersion;
		this.flags = flags;
	}

	Marshaller(ByteArrayReader stream)
	{
		this.stream = stream;
	}

	/**
	 * Read method results into a new argument list. Parameters that are not
	 * IN only get an Object[1]-like holder of their declared parameter type.
	 * @param stream the stream to read from
	 * @return the new argument array
	 */
	Object[] readResults(ByteArrayReader stream)
		throws IOException
	{
		// keep the old values so they can be copied into the new array
		Object[] oldArgs = args;

		// match this array to method parameters (exc. return parameter)
		args = new Object[memberDesc.params.length-1];
		if (oldArgs != null)
			for (int i = 0; i < oldArgs.length && i < args.length; i++)
				args[i] = oldArgs[i];

		this.stream = stream;
		Class[] paramTypes = memberDesc.paramTypes;
		if (memberDesc.method != null)
			paramTypes = memberDesc.method.getParameterTypes();
		for (int i = 0; i < args.length; i++)
		{
			Object arg;
			if (!memberDesc.params[i].isIn())
			{
				// nothing is read for this argument, it only gets a holder
				args[i] = Array.newInstance(paramTypes[i].getComponentType(), 1);
				continue;
			}

			arg = readParam(memberDesc.name, memberDesc.params[i]);

			if (!memberDesc.params[i].isNoCopy())
			{
				if (memberDesc.params[i].isOut())
				{
					args[i] = Array.newInstance(paramTypes[i].getComponentType(), 1);
					Array.set(args[i], 0, arg);
				}
				else
					args[i] = arg;
			}
			// else keep the original value
		}

		if(!pointerIds.isEmpty())
			throw new RuntimeException(ErrorMessages.UNCLAIMED_POINTER_IDS);

		return args;
	}

	void writeArgs(NDRWriter out, Object returnValue)
		throws IOException
	{
		out.reserve(8);
		for (int i = 0; i < args.length; i++)
			if (memberDesc.params[i].isOut())
				writeParam(memberDesc.name, memberDesc.params[i], args[i], out);

		// the return value, unless the method returns VT_VOID (24)
		int last = memberDesc.params.length-1;
		if (last >= 0 && memberDesc.params[last].isRetval() &&
			memberDesc.params[last].vt != 24)
		{
			Object[] args = {returnValue};
			writeParam(memberDesc.name, memberDesc.params[last], args, out);
		}
	}

	NDRWriter buildRequest()
		throws IOException
	{
		NDRWriter out = new NDRWriter(true, null);
		if (comVersion == 0)
			throw new RuntimeException(ErrorMessages.COM_VERSION_NOT_INITIALIZED);
		out.reserve(40);

		out.setAlignmentEnabled(true);
		out.beginGroup(memberDesc.name + decodeString(""));
		out.beginGroup(decodeString(""));
		out.beginGroup(decodeString(""));
		out.writeLowWord(comVersion, decodeString(""), decodeString(""));
		out.writeLowWord(flags, decodeString(""), decodeString(""));
		out.endGroup();

		// ORPCTHIS ([MS-DCOM] 2.2.13.1) goes on: reserved1, cid, extensions
		out.writeLowWord(0L, decodeString(""), decodeString(""));
		out.writeUuid(cid, decodeString(""));
		out.writeLowWord(0L, decodeString(""), decodeString(""));
		out.endGroup();

		for (int i = 0; i < memberDesc.params.length; i++)
		{
			if (memberDesc.params[i].isIn())
				writeParam(memberDesc.name, memberDesc.params[i], args[i], out);
		}
		return out;
	}

	private void writeParam(String name, Param param, Object arg, NDRWriter stream)
		throws IOException
	{
		firstPass = true;
		int vt = param.vt & ~0x4000; // without VT_BYREF
		if (param.isOut())
			arg = Array.get(arg, 0);
		if (param.isArray() && param.fixedArrayDimensions == null)
		{
			// written as a VT_ARRAY variant
			Variant v = new Variant(param.name, vt | 0x2000, arg);
			v.write(stream, param.name);
		}
		else if (param.isArray())
		{
			stream.writePlaceholder(getAlignment(param));
			for (int i  = 0; i < param.fixedArrayDimensions[0]; i++)
			{
				// unpack array (each element is converted to an Object)
				writeValue(param, Array.get(arg, i), name + decodeString("")+param.name + "" + i + "", stream);
			}
			firstPass = false;
			for (int i = 0; i < param.fixedArrayDimensions[0]; i++)
			{
				// unpack array (each element is converted to an Object)
				writeValue(param, Array.get(arg, i), name + decodeString("")+param.name + "" + i + "", stream);
			}
		}
		// Does the array have a size?
		else if (param.arraySizeParamIndex != -1)
		{
			// Retrieve the size from the argument that holds it.
			int size;
			if (memberDesc.params[param.arraySizeParamIndex].isOut())
				size = ((Number)Array.get(args[param.arraySizeParamIndex], 0)).intValue();
			else
				size = ((Number)args[param.arraySizeParamIndex]).intValue();

			// Write it down.
			stream.writeLowWord(size, decodeString(""), decodeString(""));
			stream.writeLowWord(0L, decodeString(""), decodeString(""));
			stream.writeLowWord(size, decodeString(""), decodeString(""));

			// Deal with single objects.
			if (size == 1 && !arg.getClass().isArray())
			{
				writeValue(param, arg, name + decodeString("")+param.name, stream);
				firstPass = false;
				writeValue(param, arg, name + decodeString("")+param.name, stream);
				return;
			}

			// Unpack array (each element is converted to an Object)
			for (int i = 0; i < size; i++)
				writeValue(param, Array.get(arg, i), name + decodeString("")+param.name + "" + i + "", stream);
			firstPass = false;
			for (int i = 0; i < size; i++)
				writeValue(param, Array.get(arg, i), name + decodeString("")+param.name + "" + i + "", stream);
		}
		else
		{
			writeValue(param, arg, name + decodeString("")+param.name, stream);
			firstPass = false;
			writeValue(param, arg, name + decodeString("")+param.name, stream);
		}
	}

	private Object readParam(String name, Param param)
		throws IOException
	{
		firstPass = true;
		int vt = param.vt & ~0x4000; // without VT_BYREF

		// Is it an array?
		if (param.isArray())
		{
			// Does the array have fixed dimensions? If it doesn't, it is read
			// as a variant behind a pointer that can be null.
			if (param.fixedArrayDimensions == null)
				return stream.readInt(param.name + decodeString(""), decodeString("")) != 0
					? new Variant(param.name).read(stream, param.vt) : null;

			// make sure array has only 1 dimension
			if (param.fixedArrayDimensions.length != 1)
				throw new RuntimeException(
					ErrorMessages.CANNOT_HANDLE_MULTI_DIMENTIONAL_ARRAYS);

			Object array = Array.newInstance(
				param.field.getType().getComponentType(), param.fixedArrayDimensions[0]);

			stream.align(getAlignment(param));
			for (int i = 0; i < param.fixedArrayDimensions[0]; i++)
			{
				// unpack array (each element is converted to an Object)
				Object element = readNamedValue(param, null, param.name + "" + i + "");
				if (element != null)
					Array.set(array, i, element);
			}
			firstPass = false;
			for (int i = 0; i < param.fixedArrayDimensions[0]; i++)
			{
				Object element = Array.get(array, i);
				element = readNamedValue(param, element, param.name + "" + i + "");
				if (element != null)
					Array.set(array, i, element);
			}
			return array;
		}

		// See if array has an argument which specifies the array size.
		if (param.arraySizeParamIndex != -1)
		{
			// Work out the array size.
			stream.readUnsignedInt(decodeString(""), decodeString(""));
			stream.readUnsignedInt(decodeString(""), decodeString(""));
			long size = stream.readUnsignedInt(decodeString(""), decodeString(""));
			if (size > Integer.MAX_VALUE)
				throw new IOException("array size " + size);

			// Retrieve the values. The elements are collected as they are read,
			// so the array only grows as far as the stream actually holds data.
			firstPass = true;
			Vector elements = new Vector();

			// Unpack array (each element is converted to an Object)
			for (int i = 0; i < size; i++)
				elements.addElement(readNamedValue(param, null, param.name + "" + i + ""));
			Object array = Array.newInstance(param.assocClass, elements.size());
			for (int i = 0; i < elements.size(); i++)
				Array.set(array, i, elements.elementAt(i));
			firstPass = false;
			for (int i = 0; i < size; i++)
				Array.set(array, i, readNamedValue(param, Array.get(array, i), param.name + "" + i + ""));
			return array;
		}

		// Read the first pass.
		Object result = readNamedValue(param, null, param.name);
		firstPass = false;
		return readNamedValue(param, result, param.name);
	}

	private void writeValue(Param param, Object arg, String name, NDRWriter stream)
		throws IOException
	{
		int vt = param.vt & ~0x4000; // without VT_BYREF
		Uuid assocUuid = param.assocUuid;
		if (firstPass)
		{
			Number number = arg instanceof Number ? (Number)arg : null;
			if (number == null)
			{
				if (arg instanceof Character)
				{
					char c = ((Character)arg).charValue();
					number = new Short((short)c);
				}
				else
					number = new Long(0L);
			}
			switch(vt) {
			case 2:		// VT_I2
			case 18:	// VT_UI2
				stream.writeShort(number.shortValue(), name, decodeString(""));
				return;

			case 3:		// VT_I4
			case 19:	// VT_UI4
			case 22:	// VT_INT
			case 23:	// VT_UINT
			case 24:	// VT_VOID
				stream.writeInt(number.intValue(), name, decodeString(""));
				return;

			case 4:		// VT_R4
				stream.writeFloat(number.floatValue(), name, decodeString(""));
				return;

			case 5:		// VT_R8
				stream.writeDouble(number.doubleValue(), name, decodeString(""));
				return;

			case 6:		// VT_CY
			case 20:	// VT_I8
			case 21:	// VT_UI8
				stream.writeLongHeaded(number.longValue(), name, decodeString(""));
				return;

			case 7:		// VT_DATE
				stream.writeDate((Date)arg, name);
				return;

			case 8:		// VT_BSTR
				stream.writePlaceholder(4);
				stream.writeString(decodeString(""), decodeString(""));
				return;

			case 9:		// VT_DISPATCH, can be null
				stream.writePlaceholder(4);
				stream.writeLowWord(arg == null ? 0L : stream.nextCallId(), decodeString(""), decodeString(""));
				return;

			case 10:	// VT_ERROR
			case 25:	// VT_HRESULT
				stream.writeLowWord(number.longValue(), name, decodeString(""));
				return;

			case 11:	// VT_BOOL
				if (arg != null) {
					stream.writeShort(((Boolean)arg).booleanValue() ? -1 : 0, name, decodeString(""));
					return;
				}
				stream.writeShort(0, name, decodeString(""));
				return;

			case 12:	// VT_VARIANT
				stream.writePlaceholder(4);
				stream.writeString(decodeString(""), decodeString(""));
				return;

			case 13:	// VT_UNKNOWN, can be null
				stream.writePlaceholder(4);
				stream.writeLowWord(arg == null ? 0L : stream.nextCallId(), decodeString(""), decodeString(""));
				return;

			case 14:	// VT_DECIMAL
				stream.writeDecimal((BigDecimal) arg, name);
				return;

			case 16:	// VT_I1
			case 17:	// VT_UI1
				stream.writeByteLabeled(number.byteValue(), name, decodeString(""));
				return;

			case 29:	// VT_USERDEFINED
				if (param.assocKind == 1) // TKIND_RECORD
				{
					writeStruct(arg, stream);
					return;
				}
				stream.writePlaceholder(4);
				stream.writeLowWord(arg == null ? 0L : stream.nextCallId(), decodeString(""), decodeString(""));
				return;

			case 30:	// VT_LPSTR
				String s = (String)arg;
				if (s == null)
					s = "";
				if (s.length() == 0 || s.charAt(s.length() - 1) != 0)
					s = s + "\0"; // a [string] counts its terminating NUL (C706 14.3.4)
				stream.writeLowWord(s.length(), decodeString(""), decodeString(""));
				stream.writeLowWord(0L, decodeString(""), decodeString(""));
				stream.writeLowWord(s.length(), decodeString(""), decodeString(""));
				stream.writeString(s, name);
				return;

			case 31:	// VT_LPWSTR, can be null
				if (arg == null)
					return;
				s = (String)arg;
				if (s == null)
					s = "";
				if (s.length() == 0 || s.charAt(s.length() - 1) != 0)
					s = s + "\0"; // a [string] counts its terminating NUL (C706 14.3.4)
				stream.writeLowWord(s.length(), decodeString(""), decodeString(""));
				stream.writeLowWord(0L, decodeString(""), decodeString(""));
				stream.writeLowWord(s.length(), decodeString(""), decodeString(""));
				stream.writeChars(s, name);
				return;

			case 36:	// VT_RECORD
				writeStruct(arg, stream);
				return;

			default:
				throw new RuntimeException(
					ErrorMessages.translate(ErrorMessages.CANNOT_HANDLE_COM_TYPE,
					name, Integer.toString(vt)));
			}
		}
		switch(vt) {
		case 8:		// VT_BSTR
			stream.writeBstr((String)arg, name);
			return;

		case 9:		// VT_DISPATCH, can be null
			if (arg != null)
			{
				Uuid iid = assocUuid == null ? InterfaceIds.IID_IDISPATCH : assocUuid;
				ObjectRegistry.marshal(arg, iid, null).write(stream, iid, false);
			}
			return;

		case 12:	// VT_VARIANT
		{
			// a missing value is sent as VT_ERROR with DISP_E_PARAMNOTFOUND
			Variant argV = arg == null ? new Variant(name, 10, 2147614724L)
									   : new Variant(name, 12, arg);
			stream.writePlaceholder(8);
			argV.writeTo(stream);
			return;
		}

		case 13:	// VT_UNKNOWN, can be null
			if (arg != null)
			{
				Uuid iid = assocUuid == null ? InterfaceIds.IID_IUNKNOWN : assocUuid;
				ObjectRegistry.marshal(arg, iid, null).write(stream, iid, false);
			}
			return;

		case 29:	// VT_USERDEFINED
			if (param.assocKind == 1) // TKIND_RECORD
			{
				writeStruct(arg, stream);
				return;
			}
			if (arg != null)
				ObjectRegistry.marshal(arg, assocUuid, null).write(stream, assocUuid, false);
			return;

		case 36:	// VT_RECORD
			writeStruct(arg, stream);
			return;

		default:
			return;
		}
	}

	void writeStruct(Object arg, NDRWriter stream)
		throws IOException
	{
		StructDesc sd = StructDesc.forClass(arg.getClass());
		Param[] params = sd.fields;
		if (params == null)
			throw new RuntimeException(
				ErrorMessages.translate(ErrorMessages.DO_NOT_KNOW_HOW_TO_MARSHAL, sd));
		if (firstPass)
			stream.writePlaceholder(sd.getAlignment());
		stream.beginGroup(decodeString("") + sd.targetClass);
		for (int i = 0; i < params.length; i++)
		{
			Object field = null;
			try {
				field = params[i].field.get(arg);
			} catch (IllegalAccessException e2) {
				Log.logInfo(ErrorMessages.translate(
					ErrorMessages.MARSHALLER_CANNOT_GET_FIELD, e2, params[i].field));
				throw new RuntimeException(
					ErrorMessages.translate(
						ErrorMessages.MARSHALLER_CANNOT_GET_FIELD,
						e2, params[i].field));
			}
			int vt = params[i].vt & ~0x4000; // without VT_BYREF

			// Is it an array?
			if (params[i].isArray())
			{
				// Does the array have fixed dimensions? If it doesn't, it's
				// written as a variant behind a pointer.
				if (params[i].fixedArrayDimensions == null) {
					if(firstPass)
					{
						stream.writePlaceholder(4);
						stream.writeString(decodeString(""), decodeString(""));
					}
					else
					{
						Variant v = new Variant(params[i].name, vt | 0x2000, field);
						NDRWriter stream2 = stream.copyWriter();
						v.writeEmbedded(stream2, params[i].name);
						stream.writePlaceholder(4);
						byte[] data = stream2.toByteArray();
						stream.writeBytes(data, 0, data.length, decodeString(""));
					}
					continue;
				}

				if(firstPass)
				{
					stream.writePlaceholder(getAlignment(params[i]));
					for (int j = 0; j < params[i].fixedArrayDimensions[0]; j++)
					{
						writeValue(params[i], Array.get(field, j), params[i].name, stream);
					}
				}
				else
				{
					for (int j = 0; j < params[i].fixedArrayDimensions[0]; j++)
					{
						writeValue(params[i], Array.get(field, j), params[i].name + "" + j + "", stream);
					}
				}

				continue;
			}

			writeValue(params[i], field, params[i].name, stream);
		}
		stream.endGroup();
	}

	void readOutArgs(ByteArrayReader stream)
		throws IOException
	{
		this.stream = stream;
		for (int i = 0; i < memberDesc.params.length; i++)
			if (memberDesc.params[i].isOut())
			{
				Object result = readParam(memberDesc.name, memberDesc.params[i]);
				try
				{
					if(args[i] == null) {
						args[i] = new Object[] { null };
					}
					Array.set(args[i], 0, result);
				}
				catch (IllegalArgumentException e)
				{
					// the holder's element type does not accept the value read
					if (args[i].getClass() == (enumerationClass == null ? (enumerationClass = loadClass(decodeString(""))) : enumerationClass))
					{
						Array.set(args[i], 0, new VariantEnumeration(result));
						continue;
					}
					Class targetClass = args[i].getClass().getComponentType();
					if (!targetClass.isArray() || !result.getClass().isArray())
					{
						Object args[] = {result, this.args[i],
							this.memberDesc.params[i]};
						throw new RuntimeException(
							ErrorMessages.translate(
								ErrorMessages.MARSHALLER_CANNOT_SET_VALUE,
								args));
					}
					try
					{
						Array.set(args[i], 0, Variant.coerceArray(result, targetClass.getComponentType()));
					}
					catch (Throwable t)
					{
						Object args[] = {result, this.args[i], this.memberDesc.params[i]};
						throw new RuntimeException(
							ErrorMessages.translate(
							ErrorMessages.MARSHALLER_CANNOT_SET_VALUE,
							args));
					}
				}
			}

		if(!pointerIds.isEmpty())
			throw new RuntimeException(ErrorMessages.translate(ErrorMessages.UNCLAIMED_POINTER_IDS, pointerIds));
	}

	Marshaller()
	{
	}

	Object readStruct(Class assocClass, Object obj)
		throws IOException
	{
		StructDesc sd = StructDesc.forClass(assocClass);
		Param[] params = sd.fields;
		if (params == null)
			throw new RuntimeException(
				ErrorMessages.translate(ErrorMessages.DO_NOT_KNOW_HOW_TO_MARSHAL, assocClass));

		// In the first pass, we are only interested in aspects of the record
		// we can do right now. Any stuff pointed to by any of the fields is ignored
		// and set to null. In the second pass we fill in all the null fields
		// previously passed.
		if (firstPass)
			stream.align(sd.getAlignment());
		stream.beginGroup(decodeString("") + sd.targetClass + decodeString("")+firstPass);

		// the structure is created on the first pass
		if (obj == null)
		{
			if (!firstPass)
				throw new RuntimeException(ErrorMessages.STRUCTURE_NULL_ON_SECOND_PASS);
			try {
				obj = assocClass.newInstance();
			} catch (InstantiationException e) {
				Log.logInfo(ErrorMessages.translate(ErrorMessages.CREATE_INSTANCE_EXCEPTION, e, assocClass));
				throw new RuntimeException(ErrorMessages.translate(ErrorMessages.CREATE_INSTANCE_EXCEPTION, e, assocClass));
			} catch (IllegalAccessException e2) {
				Log.logInfo(ErrorMessages.translate(ErrorMessages.CREATE_INSTANCE_EXCEPTION, e2, assocClass));
				throw new RuntimeException(ErrorMessages.translate(ErrorMessages.CREATE_INSTANCE_EXCEPTION, e2, assocClass));
			}
		}
		for (int i = 0; i < params.length; i++)
		{
			Object field = null;

			// Is it an array?
			if (params[i].isArray())
			{
				if (params[i].fixedArrayDimensions != null) {
					// make sure array has only 1 dimension
					if (params[i].fixedArrayDimensions.length != 1)
						throw new RuntimeException(
							ErrorMessages.CANNOT_HANDLE_MULTI_DIMENTIONAL_ARRAYS);

					if (firstPass)
						field = Array.newInstance(
							params[i].field.getType().getComponentType(), params[i].fixedArrayDimensions[0]);
					else try
					{
						field = params[i].field.get(obj);
						if(field == null)
						    Log.logInfo(ErrorMessages.translate(ErrorMessages.INTERNAL_ERROR_ON, obj));

					}
					catch (IllegalAccessException iae) {
						Log.logInfo(ErrorMessages.translate(
							ErrorMessages.MARSHALLER_CANNOT_GET_FIELD, iae, params[i].field));
						throw new RuntimeException(
							ErrorMessages.translate(
								ErrorMessages.MARSHALLER_CANNOT_GET_FIELD, iae, params[i].field));
					}
					if (firstPass)
						stream.align(getAlignment(params[i]));

					for (int j = 0; j < params[i].fixedArrayDimensions[0]; j++)
					{
						Object f = firstPass ? null : Array.get(field, j);
						f = readNamedValue(params[i], f, params[i].name + "" + j + "");
						if (f != null)
							Array.set(field, j, f);
					}
				}
				// Without fixed dimensions the array is a variant behind a pointer.
				else if (firstPass)
				{
					int ref = stream.readInt(params[i].name + decodeString(""), decodeString(""));
					pointerIds.addElement(new Integer(ref));
				}
				else
				{
					int ref = ((Integer)pointerIds.firstElement()).intValue();
					pointerIds.removeElementAt(0);
					if(ref != 0)
						field = new Variant(params[i].name).read(stream, params[i].vt);
				}
			}
			else{
				if (!firstPass)
				{
					try
					{
						field = params[i].field.get(obj);
					}
					catch (IllegalAccessException iae) {
						Log.logInfo(ErrorMessages.translate(
							ErrorMessages.MARSHALLER_CANNOT_GET_FIELD, iae, params[i].field));
						throw new RuntimeException(
							ErrorMessages.translate(
								ErrorMessages.MARSHALLER_CANNOT_GET_FIELD, iae, params[i].field));
					}
				}
				field = readValue(params[i], field);
			}

			// stick the data we've got now into the field
			if(field != null)
				try
				{
					params[i].field.set(obj, field);
				}
				catch (IllegalAccessException iae) {
					Log.logInfo(ErrorMessages.translate(
						ErrorMessages.MARSHALLER_CANNOT_SET_FIELD, iae, params[i].field));
					throw new RuntimeException(
						ErrorMessages.translate(
							ErrorMessages.MARSHALLER_CANNOT_SET_FIELD, iae, params[i].field));
				}
		}
		stream.endGroup();
		return obj;
	}

	private Object readValue(Param param, Object parent)
		throws IOException
	{
		return readNamedValue(param, parent, param.name);
	}

	private Object readNamedValue(Param param, Object parent, String name)
		throws IOException
	{
		int vt = param.vt & ~0x4000; // without VT_BYREF
		// pointer data is not read until the second pass, so as not to mess up
		// the offsets of the first pass
		if(firstPass)
		{
			switch(vt) {
			case 2:		// VT_I2
			case 18:	// VT_UI2
				return new Short(stream.readShort(decodeString(""), name));
			case 3:		// VT_I4
			case 19:	// VT_UI4
			case 22:	// VT_INT
			case 23:	// VT_UINT
				return new Integer(stream.readInt(decodeString(""), name));
			case 4:		// VT_R4
				return new Float(stream.readFloatLogged(decodeString(""), name));
			case 5:		// VT_R8
				return new Double(stream.readDoubleLogged(decodeString(""), name));
			case 6:		// VT_CY
			case 20:	// VT_I8
			case 21:	// VT_UI8
				return new Long(stream.readAlignedLong(decodeString(""), name));
			case 7:		// VT_DATE
				return stream.readDate(name);
			case 8:		// VT_BSTR
			case 9:		// VT_DISPATCH
			case 12:	// VT_VARIANT
			case 13:	// VT_UNKNOWN
				break;
			case 10:	// VT_ERROR
			case 25:	// VT_HRESULT
				return new Long(stream.readUnsignedInt(name, decodeString("")));
			case 11:	// VT_BOOL
				return new Boolean(stream.readShort(name, decodeString("")) != 0);
			case 14:	// VT_DECIMAL
				return stream.readDecimal(name);
			case 16:	// VT_I1
			case 17:	// VT_UI1
				return new Byte((byte)stream.readUnsignedByte(decodeString(""), name));
			case 29:	// VT_USERDEFINED
			{
				// TKIND_DISPATCH, TKIND_INTERFACE, TKIND_COCLASS
				if (param.assocKind != 4 && param.assocKind != 3 && param.assocKind != 5)
				{
					if (param.assocKind == 1) // TKIND_RECORD
						return readStruct(param.assocClass, parent);
					throw new RuntimeException(
						ErrorMessages.translate(
							ErrorMessages.TKIND_NOT_SUPPORTED,
							Integer.toString(param.assocKind), param));
				}
				int ref = stream.readInt(name + decodeString(""), decodeString(""));
				pointerIds.addElement(new Integer(ref));
				return null;
			}
			case 30:	// VT_LPSTR
			{
				int length = (int)stream.readUnsignedInt(decodeString(""), decodeString(""));
				stream.readUnsignedInt(decodeString(""), decodeString(""));
				stream.readUnsignedInt(decodeString(""), decodeString(""));
				if (length < 0)
					throw new IOException("string length " + (length & 0xFFFFFFFFL));
				String s = stream.readBytesAsString(length, name);
				if (length != 0 && s.charAt(length - 1) == '\0')
					s = s.substring(0, length - 1);
				return s;
			}
			case 31:	// VT_LPWSTR
			{
				int length = (int)stream.readUnsignedInt(decodeString(""), decodeString(""));
				stream.readUnsignedInt(decodeString(""), decodeString(""));
				stream.readUnsignedInt(decodeString(""), decodeString(""));
				if (length < 0)
					throw new IOException("string length " + (length & 0xFFFFFFFFL));
				String s = stream.readFixedString(name, length);
				if (length != 0 && s.charAt(length - 1) == '\0')
					s = s.substring(0, length - 1);
				return s;
			}
			case 36:	// VT_RECORD
				return readStruct(param.assocClass, parent);
			default:
				throw new RuntimeException(
					ErrorMessages.translate(
						ErrorMessages.CANNOT_HANDLE_COM_TYPE,
					name, Integer.toString(vt)));
			}
			// only the pointer id is read in the first pass; zero means NULL
			int ref = stream.readInt(name + decodeString(""), decodeString(""));
			pointerIds.addElement(new Integer(ref));
			return null;
		}

		// second pass
		switch(vt) {
		// values read completely in the first pass
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
		case 7:
		case 10:
		case 11:
		case 14:
		case 16:
		case 17:
		case 18:
		case 19:
		case 20:
		case 21:
		case 22:
		case 23:
		case 25:
		case 30:
		case 31:
			return parent;

		case 36:	// VT_RECORD
			return readStruct(param.assocClass, parent);

		case 29:	// VT_USERDEFINED: a record was read inline, no pointer id queued
			if (param.assocKind == 1) // TKIND_RECORD
				return readStruct(param.assocClass, parent);
		default:
		{
			// the pointer id read in the first pass
			int ref = ((Integer)pointerIds.firstElement()).intValue();
			pointerIds.removeElementAt(0);
			if (ref == 0)
				return null;
			switch (vt)
			{
			case 8:		// VT_BSTR
				return stream.readWideString(name);
			case 9:		// VT_DISPATCH
			case 13:	// VT_UNKNOWN
			{
				StdObjRef stdObjRef = new StdObjRef(false, stream);
				Object result = ObjectRegistry.unwrapRef(stdObjRef);
				return result == null ? InterfaceDesc.createProxy(stdObjRef, stdObjRef.iid) : result;
			}
			case 12:	// VT_VARIANT
			{
				Variant variant = new Variant(name);
				stream.align(8);
				variant.readFrom(stream);
				return variant.getVARIANT();
			}
			case 29:	// VT_USERDEFINED
			{
				if (param.assocKind != 4 && param.assocKind != 3 && param.assocKind != 5)
				{
					if (param.assocKind == 1) // TKIND_RECORD
						return readStruct(param.assocClass, parent);
					throw new RuntimeException(
						ErrorMessages.translate(
							ErrorMessages.TKIND_NOT_SUPPORTED,
							Integer.toString(param.assocKind), param));
				}
				StdObjRef stdObjRef = new StdObjRef(false, stream);
				Object result = ObjectRegistry.unwrapRef(stdObjRef);
				if (result != null)
					return result;
				if (param.assocClass != null)
					return param.wrap(stdObjRef);
				return InterfaceDesc.createProxy(stdObjRef, param.assocUuid);
			}
			default:
				throw new RuntimeException(
					ErrorMessages.translate(
						ErrorMessages.CANNOT_HANDLE_COM_TYPE,
					name, Integer.toString(vt)));
			}
		}
		}
	}

	static int getAlignment(Param param)
	{
		switch (param.vt & ~0x4000) // without VT_BYREF
		{
		case 2:		// VT_I2
		case 11:	// VT_BOOL
		case 18:	// VT_UI2
			return 2;
		case 3:		// VT_I4
		case 4:		// VT_R4
		case 8:		// VT_BSTR
		case 9:		// VT_DISPATCH
		case 10:	// VT_ERROR
		case 13:	// VT_UNKNOWN
		case 19:	// VT_UI4
		case 22:	// VT_INT
		case 23:	// VT_UINT
		case 25:	// VT_HRESULT
		case 30:	// VT_LPSTR, after its 4-byte counts
		case 31:	// VT_LPWSTR
			return 4;
		case 5:		// VT_R8
		case 6:		// VT_CY
		case 7:		// VT_DATE
		case 12:	// VT_VARIANT
		case 20:	// VT_I8
		case 21:	// VT_UI8
			return 8;
		case 16:	// VT_I1
		case 17:	// VT_UI1
			return 1;
		case 29:	// VT_USERDEFINED
			// interface pointers: TKIND_DISPATCH, TKIND_INTERFACE, TKIND_COCLASS
			if (param.assocKind == 4 || param.assocKind == 3 || param.assocKind == 5)
				return 4;
			break;
		case 36:	// VT_RECORD
			break;
		default:
			Log.logInfo(ErrorMessages.translate(
				ErrorMessages.UNKNOWN_ALIGNMENT_FOR, param));
			return 0;
		}
		if (param.isArray())
			return 4;
		return StructDesc.forClass(param.assocClass).getAlignment();
	}

	static Class loadClass(String path)
	{
		try
		{
			return Class.forName(path);
		}
		catch (ClassNotFoundException cnfe)
		{
			throw new NoClassDefFoundError(cnfe.getMessage());
		}
	}

    
	private static String decodeString(String input)
    {
		char[] buffer = input.toCharArray();
		int size = buffer.length;
    	
		for (int i = 0; i < size; i++)
    	{
    		int key = 0;
    		switch(i % 5)
    		{
    		  case 0: key = 'q'; break;
    		  case 1: key = 'Y'; break;
    		  case 2: key = '>'; break;
    		  case 3: key = '%'; break;
    		  default: key = 'Q'; break;
    		}
    		buffer[i] = (char)(buffer[i] ^ key);
    	}
        
		return new String(buffer);
    }

}
