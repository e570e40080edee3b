/*
 * Builds, once per class, the Param list used to marshal a record type and caches it in a shared
 * table. There is one entry per public, non-static, non-transient field, each with a VARTYPE from
 * vtOf, and array fields get the array bit on their element's VARTYPE. getAlignment derives the
 * record's NDR alignment from these entries.
 */
package com.lantelio.jintegra;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Describes a Java class that stands for an NDR struct (a COM record): its
 * public fields, in declaration order, each with the VARTYPE it is sent as.
 */
class StructDesc
{
	static Hashtable descriptors = new Hashtable();

	Class targetClass;
	Param[] fields;

	static synchronized StructDesc forClass(Class targetClass)
	{
		StructDesc sd = (StructDesc)descriptors.get(targetClass);
		if (sd == null)
		{
			sd = new StructDesc(targetClass);
			descriptors.put(targetClass, sd);
		}
		return sd;
	}

	StructDesc(Class targetClass)
	{
		this.targetClass = targetClass;
		Field[] declared = targetClass.getDeclaredFields();
		Vector params = new Vector();
		for (int i = 0; i < declared.length; i++)
		{
			int modifiers = declared[i].getModifiers();
			// Only fields declared by this class count; inherited fields are never included.
			if (!Modifier.isPublic(modifiers) || Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers))
				continue;
			Class type = declared[i].getType();
			boolean array = type.isArray();
			if (array)
				type = type.getComponentType();
			int vt = vtOf(type);
			// Example: a public double[] field gets vt 5 | 0x2000 = 0x2005, with double.class as
			// its associated class.
			Param param = new Param(declared[i].getName(), array ? vt | 0x2000 : vt, Param.IN,
				vt == 36 ? 1 : 8, null, type); // TKIND_RECORD, else TKIND_MAX
			param.field = declared[i];
			params.addElement(param);
		}
		// With no qualifying field, fields stays null, and getAlignment treats that as alignment
		// 1.
		if (params.size() > 0)
		{
			fields = new Param[params.size()];
			params.copyInto(fields);
		}
	}

	// the VARTYPE a field of this Java type is sent as
	static int vtOf(Class type)
	{
		if (type == Boolean.TYPE || type == Boolean.class)
			return 11;
		if (type == Byte.TYPE || type == Byte.class)
			return 17;
		if (type == Short.TYPE || type == Short.class)
			return 2;
		if (type == Integer.TYPE || type == Integer.class)
			return 3;
		if (type == Long.TYPE || type == Long.class)
			return 20;
		if (type == Float.TYPE || type == Float.class)
			return 4;
		if (type == Double.TYPE || type == Double.class)
			return 5;
		if (type == String.class)
			return 8;
		if (type == Date.class)
			return 7;
		if (type == BigDecimal.class)
			return 14;
		if (type == Object.class)
			return 12;
		if (type.isInterface())
			return 9;
		// Any other class is taken as a nested record, including an array element that is itself
		// an array.
		return 36;
	}

	/** NDR alignment of the struct: the largest alignment of its fields. */
	int getAlignment()
	{
		int alignment = 1;
		for (int i = 0; fields != null && i < fields.length; i++)
		{
			// Arrays count as 4 whatever their elements, so a double[] field alone gives 4, while
			// a plain field's alignment comes from Marshaller.
			int a = fields[i].isArray() ? 4 : Marshaller.getAlignment(fields[i]);
			if (a > alignment)
				alignment = a;
		}
		return alignment;
	}
}
