/*
 * Holds what marshalling needs for one parameter or struct field: the VARTYPE bits, the
 * IN/OUT/RETVAL flags, the associated type, and the Field when it describes a struct member. The
 * predicates only test bits, so flags 6 (IN|OUT) make a parameter input, output and by-reference
 * at once.
 */
package com.lantelio.jintegra;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;

/**
 * Describes one parameter of a member, or one field of a struct: its
 * VARTYPE, direction and associated type.
 */
public class Param
{
	// flags, as the descriptions and the generator write them
	static final int IN = 2;
	static final int OUT = 4;
	static final int RETVAL = 16;

	String name;
	int vt;
	int flags;
	int assocKind;				// TKIND of the associated type, TKIND_MAX (8) for none
	Uuid assocUuid;
	Class assocClass;
	int[] fixedArrayDimensions;
	int arraySizeParamIndex = -1;
	Field field;				// the field of a struct member

	public Param(String name, int vt, int flags, int assocKind, Uuid assocUuid, Class assocClass)
	{
		this.name = name;
		this.vt = vt;
		this.flags = flags;
		this.assocKind = assocKind;
		this.assocUuid = assocUuid;
		this.assocClass = assocClass;
	}

	boolean isIn()
	{
		return (flags & IN) != 0;
	}

	boolean isOut()
	{
		return (flags & OUT) != 0;
	}

	boolean isRetval()
	{
		return (flags & RETVAL) != 0;
	}

	// no description marks a parameter whose value is kept as it was sent
	boolean isNoCopy()
	{
		return false;
	}

	boolean isArray()
	{
		// Bit 0x2000 is the array bit StructDesc sets for Java array fields; fixed dimensions
		// count as an array too.
		return fixedArrayDimensions != null || (vt & 0x2000) != 0;
	}

	boolean isByReference()
	{
		// Either bit 0x4000 or the OUT flag alone makes the parameter by-reference.
		return (vt & 0x4000) != 0 || isOut();
	}

	/**
	 * The proxy of the parameter's interface type around a reference read:
	 * the associated class, built by its one-argument constructor.
	 */
	Object wrap(StdObjRef objRef) throws IOException
	{
		// Uses the first public one-argument constructor that accepts the StdObjRef. A failure in
		// that constructor becomes an IOException; if no constructor matches, the generic proxy
		// for assocUuid is created instead.
		Constructor[] constructors = assocClass.getConstructors();
		for (int i = 0; i < constructors.length; i++)
		{
			Class[] types = constructors[i].getParameterTypes();
			if (types.length != 1 || !types[0].isInstance(objRef))
				continue;
			try
			{
				return constructors[i].newInstance(new Object[] {objRef});
			}
			catch (InvocationTargetException e)
			{
				throw new IOException(e.getTargetException().toString());
			}
			catch (Exception e)
			{
				throw new IOException(e.toString());
			}
		}
		return InterfaceDesc.createProxy(objRef, assocUuid);
	}
}
