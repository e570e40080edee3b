/*
 * Inspects one Java class by reflection and writes COM-facing output for it: IDL interface, event
 * interface and coclass declarations, constant modules, field property declarations, predefinition
 * lines, and generated Java source files named after a formatted IID. The constructor fixes the
 * UUIDs, reusing cached ones for a known class name. It then decides whether the type is
 * creatable, computes IDL names, and collects public methods and fields. Each referenced type it
 * meets is queued on Main.classesToAnalyze so another generator is built for it. The writers look
 * those generators up in Main.classesAnalyzed and throw a RuntimeException when one is missing, so
 * analysis must finish before writing starts. Dispatch IDs come from static counters and a static
 * table shared by all instances, so the order of writer calls and the resets of
 * nextInterfaceDispId decide the numbers.
 */
package com.lantelio.java2com;

import com.lantelio.jintegra.Uuid;
import com.lantelio.jintegra.Version;

import java.awt.TextField;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

class ComWrapperGenerator
{
	/**
	 * The reflected type this generator describes; it is set once in the constructor and read by
	 * every writer.
	 */
	Class		sourceClass;
	
	/**
	 * The three bases keep class-method, interface-method and field dispatch IDs in separate
	 * ranges. dispId adds a counter starting at 1 to the first two, and the writers add a 1-based
	 * field index to the third, so the second field gets 0x40030002.
	 */
	static final int CLASS_DISPID_BASE = 0x60030000;
	static final int INTERFACE_DISPID_BASE = 0x50030000;
	static final int FIELD_DISPID_BASE = 0x40030000;
	static boolean	debug = false;
	/**
	 * When true, generate writes method bodies and a descriptor table inline; when false it writes
	 * a separate dispatch stub per method and field and no table.
	 */
	static boolean inlineDispatch = true;
	/**
	 * Set by any constructor that finds an interface method it could not collect, and never reset
	 * here, so it records that at least one class in the run had one.
	 */
	static boolean hasUnusableMethods = false;

	/**
	 * The first three UUIDs are replaced by cached values when classNameCache already holds the
	 * class name; typeLibId is always fresh.
	 */
	private Uuid	clsid;
	private Uuid	iid;
	private Uuid	eventIid;
	private Uuid	typeLibId;
	private String	simpleName;
	private String	javaName;
	/**
	 * True for interfaces, abstract classes and classes without a public no-argument constructor;
	 * such types get no coclass and a null idlClassName.
	 */
	private boolean	notCreatable;
	/**
	 * Lowercased names of the field properties already written, recreated on each
	 * writeIdlInterface call so that fields differing only by case are written once.
	 */
	private Hashtable	fieldNames;
	/**
	 * Counts how often each method name has been declared so that later overloads get a number
	 * appended; writeIdlInterface seeds it and replaces it for the event interface pass.
	 */
	private Hashtable	methodNameCounts;
	/**
	 * Methods accepted by collectMethod, in getMethods order; every writer walks this list, and
	 * its order decides which dispatch numbers each method receives.
	 */
	private Vector		methodList;
	/**
	 * Fields written as properties; static final integral constants that fit in an int go only to
	 * intConstants and are kept out of this list.
	 */
	private Vector		fieldList;
	/**
	 * Static final byte, short, int or long fields whose value lies within the int range.
	 */
	private Vector		intConstants;
	/**
	 * Static final String fields; collectField also adds each of them to fieldList.
	 */
	private Vector		stringConstants;
	private String idlClassName;
	private String idlInterfaceName;
	private boolean isListener;
	private String typelibName;
	/**
	 * Parameter types of the single-argument methods that collectMethod treats as source
	 * registrations on classes; each one becomes a source interface of the coclass.
	 */
	private Vector		eventParamTypes;
	
	/**
	 * Keys are a member's toString, a member's plain name, or a type's toString; a zero-length
	 * value excludes that member or type. It is shared by reference, and saveNameMappings writes
	 * into it.
	 */
	private static Hashtable nameMappings;
	
	/**
	 * Must be called before any instance is built and before memberName or isSkippedType runs,
	 * because both read the table without a null check.
	 */
	static void setNameMappings(Hashtable n)
	{
		nameMappings = n;
	}
	
	/**
	 * Maps a dotted class name to an array of three strings holding the clsid, iid and eventIid,
	 * so classes met again through the same cache keep their UUIDs.
	 */
	private static Hashtable classNameCache = new Hashtable();
	
	/**
	 * Replaces the shared cache; constructors store new entries in whichever table is set at the
	 * time they run, and getClassNameCache returns that same table.
	 */
	static void setClassNameCache(Hashtable c)
	{
		classNameCache = c;
	}
	
	static Hashtable getClassNameCache()
	{
		return classNameCache;
	}
	
	/**
	 * Text placed at the head of each generated source file and in the inline descriptor line;
	 * when it is empty, nothing is added.
	 */
	static String headerComment = "";
	
	/**
	 * Reads a system property once, when the class loads; if the property is absent or reading it
	 * throws, the empty default stays.
	 */
	static
	{
		try
		{
			String h = System.getProperty(decode(""));
			if (h != null)
				headerComment = h;
		}
		catch (Exception e)
		{
		}
	}
	
	boolean hasErrors = false;
	
	/**
	 * Returns notCreatable, so it is also true for abstract classes and for classes without a
	 * public no-argument constructor, not only for Java interfaces.
	 */
	public boolean isInterface()
	{
		return notCreatable;
	}
	
	public Uuid getIid()
	{
		return iid;
	}
	
	public String getIdlClassName()
	{
		return idlClassName;
	}
	
	public String getIdlInterfaceName()
	{
		return idlInterfaceName;
	}
	
	/**
	 * Returns the live list rather than a copy, so a caller that edits it changes what every later
	 * writer emits.
	 */
	public Vector getMethods()
	{
		return methodList;
	}
	
	public Vector getFields()
	{
		return fieldList;
	}
	
	/**
	 * Gives every collected method a unique name and stores it in nameMappings under its toString,
	 * where memberName looks first. The first method with a name keeps it. Later overloads get the
	 * next count that no collected method already uses as a name. For example, three methods named
	 * foo plus an existing method foo2 become foo, foo3 and foo4.
	 */
	public void saveNameMappings()
	{
		Enumeration e = methodList.elements();
		while (e.hasMoreElements())
		{
			Method m = (Method)e.nextElement();
			String n = memberName(m);
			// A method that already has a signature mapping keeps that name, and the count for the
			// name restarts at 1.
			if (nameMappings.get(m.toString()) != null)
			{
				methodNameCounts.put(n, new Integer(1));
			}
			else
			{
				Integer count = (Integer)methodNameCounts.get(n);
				if (count == null)
				{
					methodNameCounts.put(n, new Integer(1));
				}
				else
				{
					Integer newCount = new Integer(count.intValue() + 1);
					boolean notUnique = true;
// The labelled continue restarts the scan at the first method whenever a candidate such as foo2 is
// taken, so the counter stops only on a name that no collected method has.
check_again:
					while (notUnique)
					{
						String nameWithCount = n + newCount;
						Enumeration e2 = methodList.elements();
						while (e2.hasMoreElements())
						{
							Method m2 = (Method)e2.nextElement();
							String n2 = memberName(m2);
							if (n2.equals(nameWithCount))
							{
								newCount = new Integer(newCount.intValue() + 1);
								notUnique = true;
								continue check_again;
							}
						}
						notUnique = false;
					}
					methodNameCounts.remove(n);
					methodNameCounts.put(n, newCount);
					n += newCount;
				}
				// Stored under the full signature so that memberName's first lookup returns it
				// from now on.
				nameMappings.put(m.toString(), n);
			}
		}
	}

	/**
	 * Writes forward declarations: one for the interface, a second one only when isListener is
	 * set, and one for the coclass only when the type is creatable.
	 */
	void writeIdlHeader(PrintStream s)
	{
		s.println(decode("") + idlInterfaceName + "");
		if (isListener)
			s.println(decode("") + idlInterfaceName + "");
		if (idlClassName != null)
			s.println(decode("") + idlClassName + "");
	}

	/**
	 * Looks up the member's full toString first, then its plain name with '$' turned into '.', and
	 * otherwise returns that plain name. A mapping of length zero yields null, which the
	 * collectors treat as "exclude this member".
	 */
	static String memberName(Member m)
	{
		String s = m.toString();
		s = (String)nameMappings.get(s);
		if (s != null)
			return s.length() == 0 ? null : s.replace('$', '.');
		s = (String)nameMappings.get(m.getName().replace('$', '.'));
		if (s != null)
			return s.length() == 0 ? null : s.replace('$', '.');
		return m.getName().replace('$', '.');
	}
	
	void writeConstants(PrintStream s)
	{
		writeIntConstants(s);
		writeStringConstants(s);
	}
	
	/**
	 * Writes nothing when there are no integer constants; otherwise it writes an opening line, one
	 * line per constant, and a closing line. Each value is read statically with f.get(null) and
	 * printed through longValue. Excluded (null) names and names already written are skipped, so
	 * two fields mapped to the same name keep only the first. A field whose read fails is reported
	 * and skipped, and the rest of the list is still written.
	 */
	void writeIntConstants(PrintStream s)
	{
		if (intConstants.size() == 0)
			return;
		s.println(decode("") + idlInterfaceName + decode(""));
		Vector written = new Vector();
		Enumeration e = intConstants.elements();
		while (e.hasMoreElements())
		{
			Field f = (Field)e.nextElement();
			try
			{
				String n = memberName(f);
				if ((n != null) && (written.indexOf(n) == -1))
				{
					Number o = (Number)f.get(null);
					s.println(decode("") + idlInterfaceName + "" + n
						+ decode("") + o.longValue() + "");
					written.addElement(n);
				}
			}
			catch (Exception exc)
			{
				System.out.println(Messages.translate(Messages.UNEXPECTED_EXCEPTION, exc));
			}
		}
		s.println(decode("") + idlInterfaceName + decode(""));
		s.println("");
	}
	
	/**
	 * Works like writeIntConstants, but each line is prefixed with simpleName and the value is
	 * escaped before printing. A failed read, including a null value reaching toCharArray, is
	 * reported and that constant is skipped.
	 */
	void writeStringConstants(PrintStream s)
	{
		if (stringConstants.size() == 0)
			return;
		s.println(decode("") + idlInterfaceName + decode(""));
		Vector written = new Vector();
		Enumeration e = stringConstants.elements();
		while (e.hasMoreElements())
		{
			Field f = (Field)e.nextElement();
			try
			{
				String n = memberName(f);
				if ((n != null) && (written.indexOf(n) == -1))
				{
					String o = (String)f.get(null);
					String t = "";
					char[] c = o.toCharArray();
					// Escape control characters and backslashes
					for (int i = 0; i < c.length; i++)
					{
						// Every other character is copied unchanged, one at a time.
						switch (c[i])
						{
							case '\t':
								t = t + decode("");
								break;
							case '\n':
								t = t + decode("");
								break;
							case '\f':
								t = t + decode("");
								break;
							case '\r':
								t = t + decode("");
								break;
							case '\\':
								t = t + decode("");
								break;
							default:
								t = t + c[i];
						}
					}
					s.println(decode("") + simpleName + "" + n
						+ decode("") + t + decode(""));
					written.addElement(n);
				}
			}
			catch (Exception exc)
			{
				System.out.println(Messages.translate(Messages.UNEXPECTED_EXCEPTION, exc));
			}
		}
		s.println(decode(""));
		s.println("");
	}
	
	/**
	 * Writes to predef a header holding typeLibId, the given typelibUuid and the dotted source
	 * class name, and to source a header holding typeLibId. Then, for each field, it writes one
	 * line to each stream. Array fields, fields whose type has no typeSizes entry, and fields
	 * whose entry equals the code tested below write nothing.
	 */
	void writeFieldDeclarations(PrintStream predef, PrintStream source, String typelibUuid)
	{
		predef.println(decode(""));
		predef.println(decode("") + typeLibId + decode(""));
		predef.println(decode("") + typelibUuid + decode(""));
		predef.println(decode(""));
		predef.println(decode(""));
		predef.println(decode("") + sourceClass.getName().replace('$', '.') + decode(""));
		predef.println(decode(""));
		source.println(decode(""));
		source.println("");
		source.println(decode("") + typeLibId + "");
		source.println("");
		source.println(decode(""));
		source.println("");
		Hashtable dispids = new Hashtable();
		Enumeration e = fieldList.elements();
		// The loop ends only through the branch that writes both closing lines, so the closings
		// appear even when fieldList is empty.
		for (;;)
		{
			if (!e.hasMoreElements())
			{
				predef.println(decode(""));
				source.println(decode("") + idlClassName + decode(""));
				break;
			}
			Field f = (Field)e.nextElement();
			String mapping = (String)typeSizes.get(f.getType());
			if (f.getType().isArray())
				continue;
			if (mapping == null)
				continue;
			if (mapping.equals(decode("")))
				continue;
			String nm = memberName(f);
			source.println(decode("") + idlTypeName(f.getType()) + " " + nm + "");
			predef.println(decode("") + f.getName().replace('$', '.')
					+ decode("") + mapping + decode(""));
		}
	}
	
	/**
	 * Writes the dispatch interface under iid, declaring each collected method with an ID from
	 * dispId and each field as properties. For listeners it then writes an event interface under
	 * eventIid that repeats the same methods with a fresh name-count table. For creatable types it
	 * closes with a coclass under clsid that lists the interface and the source interfaces in
	 * eventParamTypes. nextInterfaceDispId is reset to 1 before each method pass, so
	 * interface-declared methods get the same numbers in both interfaces.
	 */
	void writeIdlInterface(PrintStream s)
	{
		s.println("");
		s.println(decode(""));
		s.println(decode("") + iid + decode(""));
		s.println(decode("") + javaName + decode(""));
		s.println(decode(""));
		s.println(decode(""));
		s.println("");
		s.println(decode("") + idlInterfaceName + decode(""));

		// The two seeded names start at count 1, so a collected method that bears either name is
		// declared with a 2 appended unless Main.mapAll is set.
		methodNameCounts.put(decode(""), new Integer(1));
		methodNameCounts.put(decode(""), new Integer(1));
		// Field properties are numbered from 1 within this call, and a field dropped as a
		// case-only duplicate still uses up its number; with fields A, a and B, B gets
		// FIELD_DISPID_BASE + 3.
		int id = 1;
		nextInterfaceDispId = 1;
		Enumeration e0 = methodList.elements();
		while (e0.hasMoreElements())
		{
			Method m = (Method)e0.nextElement();
			writeMethodDecl(s, m, dispId(m));
		}
		// Reset here so that duplicate suppression looks only at the fields of this interface.
		fieldNames = new Hashtable();
		Enumeration e1 = fieldList.elements();
		while (e1.hasMoreElements())
		{
			Field f = (Field)e1.nextElement();
			writeFieldProperty(s, f, id++);
		}
		
		s.println(decode(""));
		if (isListener)
		{
			s.println("");
			s.println(decode("") + eventIid + decode(""));
			s.println(decode("") + javaName + decode(""));
			s.println("");
			s.println(decode("") + idlInterfaceName + decode(""));
			s.println(decode(""));
			s.println(decode(""));
			methodNameCounts = new Hashtable();
			methodNameCounts.put(decode(""), new Integer(1));
			methodNameCounts.put(decode(""), new Integer(1));
			nextInterfaceDispId = 1;
			Enumeration e = methodList.elements();
			while (e.hasMoreElements())
			{
				Method m = (Method)e.nextElement();
				writeMethodDecl(s, m, dispId(m));
			}
			s.println(decode(""));
		}
		// Non-creatable types end after their interfaces, with no coclass.
		if (notCreatable)
		{
			s.println("");
			return;
		}
		s.println("");
		s.println(decode("") + clsid + decode(""));
		s.println(decode("") + javaName + decode(""));
		s.println("");
		s.println(decode("") + idlClassName + decode(""));
		s.println(decode("") + idlInterfaceName + "");
        Enumeration e = eventParamTypes.elements();
        while (e.hasMoreElements())
        {
            Class c = (Class) e.nextElement();
            // Each source interface must already have its own generator; if one is missing, the
            // whole write stops with a RuntimeException.
            ComWrapperGenerator g = (ComWrapperGenerator) Main.classesAnalyzed.get(c);
            if (g == null)
            {
        		throw new RuntimeException(Messages.translate(Messages.CANNOT_FIND_WRAPPER_FOR_SOURCE_INTERFACE, c));
            }
            s.println(decode("") + g.idlInterfaceName + "");
        }
		s.println(decode(""));
		s.println("");
	}
	
	/**
	 * Writes a getter property, adds a setter only when the field is not final, and adds a second
	 * setter form only when the field also has a complex type; all of them share FIELD_DISPID_BASE
	 * + id. The signature text is cut to 200 characters, with a marker appended. n is not null
	 * here, because collectField keeps only fields whose name is not null.
	 */
	void writeFieldProperty(PrintStream s, Field f, int id)
	{
		String fname = f.toString();
		if (fname.length() > 200)
			fname = fname.substring(0, 200) + decode("");
		String n = memberName(f);
		
		// Suppress duplicate field names which differ only by case
		if (fieldNames.get(n.toLowerCase()) != null)
			return;
		fieldNames.put(n.toLowerCase(), new Integer(1));

		s.println(decode("") + Integer.toHexString(FIELD_DISPID_BASE + id)
			+ decode("") + fname + decode(""));
		s.println(decode("") + n + decode("") + idlTypeName(f.getType())
			+ decode(""));
		s.println("");
		if (!Modifier.isFinal(f.getModifiers()))
		{
			s.println(decode("") + Integer.toHexString(FIELD_DISPID_BASE + id)
				+ decode("") + fname + decode(""));
			s.println(decode("") + n + decode("") +
					 idlTypeName(f.getType()) + decode(""));
			s.println("");
			if (isComplexType(f.getType()))
			{
				s.println(decode("") + Integer.toHexString(FIELD_DISPID_BASE + id)
					+ decode("") + fname + decode(""));
				s.println(decode("") + n + decode("") +
					idlTypeName(f.getType()) + decode(""));
				s.println("");
			}
		}
	}

	/**
	 * Writes an ID line holding the hex dispid and the signature cut to 200 characters, then the
	 * declaration. Unless Main.mapAll is set, repeated names get the running count appended: the
	 * first foo stays foo, the next becomes foo2, then foo3. Parameters are numbered from 1, and a
	 * non-void return adds one more entry.
	 */
	void writeMethodDecl(PrintStream s, Method m, int dispid)
	{
		String mname = m.toString();
		if (mname.length() > 200)
			mname = mname.substring(0, 200) + decode("");
		s.println(decode("") + Integer.toHexString(dispid) + decode("") + mname + decode(""));
		String name = memberName(m);
		if (!Main.mapAll)
		{
			Integer count = (Integer)methodNameCounts.get(name);
			if (count == null)
				methodNameCounts.put(name, new Integer(1));
			else
			{
				Integer newCount = new Integer(count.intValue() + 1);
				methodNameCounts.remove(name);
				methodNameCounts.put(name, newCount);	// keep track of higher count
				name += newCount;
			}
		}
		String start = decode("") + name + "";
		s.print(start);
		String argIndent = "";
		// The indent is as wide as the opening text, so each parameter after the first, and the
		// return entry, lines up under the first parameter.
		for (int i = 0; i < start.length(); i++)
			argIndent += " ";
		Class[] parms = m.getParameterTypes();
		for (int j = 0; j < parms.length; j++)
		{
			if (j != 0)
			{
				s.println("");
				s.print(argIndent);
			}
			s.print(decode("") + idlTypeName(parms[j]) + decode("") + (j + 1));
		}
		Class ret = m.getReturnType();
		if (ret != Void.TYPE)
		{
			if (parms.length != 0)
			{
				s.println("");
				s.print(argIndent);
			}
			s.print(decode("") + idlTypeName(ret) + decode(""));
		}
		s.println(decode(""));
		s.println("");
	}

	/**
	 * True for any non-primitive, non-array type other than String, Number and CharSequence;
	 * fields of such types get the extra setter form.
	 */
	private boolean isComplexType(Class c)
	{
		if (c.isPrimitive() || c.isArray())
			return false;
		// Each test of the form "field == null ? (field = loadClass(...)) : field" uses the cached
		// Class and loads the class by name only if the field has been cleared.
		if ((c == (stringClass == null ? (stringClass = loadClass(decode(""))) : stringClass))
			|| (c == (numberClass == null ? (numberClass = loadClass(decode(""))) : numberClass))
			|| (c == (charSequenceClass == null ? (charSequenceClass = loadClass(decode(""))) : charSequenceClass))
			)
			return false;
		return true;
	}
	
	/**
	 * Types in idlTypeNames use their fixed name, and every array type maps to one fixed name. Any
	 * other type must have a generator in Main.classesAnalyzed and is named by that generator's
	 * coclass name when it is creatable, otherwise by its interface name; a missing generator
	 * throws RuntimeException.
	 */
	private String idlTypeName(Class c)
	{
		String t = (String)idlTypeNames.get(c);
		if (t != null)
			return t;
		if (c.isArray())
			return decode("");
		ComWrapperGenerator g = (ComWrapperGenerator)Main.classesAnalyzed.get(c);
		if (g == null)
		{
			throw new RuntimeException(Messages.translate(Messages.CANNOT_FIND_WRAPPER_FOR, c));
		}
		return (g.idlClassName != null ? g.idlClassName : g.idlInterfaceName) + "";
	}
	
	/**
	 * Overwrites the characters at indexes 11, 16, 21 and 26 of the prefix plus the Uuid text with
	 * underscores. Those indexes depend on both the prefix length and the Uuid text layout, and a
	 * string shorter than 27 characters makes setCharAt throw StringIndexOutOfBoundsException.
	 */
	static String formatUuid(Uuid g)
	{
		StringBuffer s = new StringBuffer(decode("") + g);
		s.setCharAt(11, '_');
		s.setCharAt(16, '_');
		s.setCharAt(21, '_');
		s.setCharAt(26, '_');
		return s.toString();
	}
	
	/**
	 * Writes one descriptor per parameter through typeDecl, named with its 0-based index and
	 * marked as a parameter, then one descriptor for the return type marked as a result; the
	 * dispid argument is not read.
	 */
	void writeMethodParams(Method m, int dispid, PrintStream s)
	{
		s.println(decode(""));
		Class parms[] = m.getParameterTypes();
		for (int i = 0; i < parms.length; i++)
		{
			s.print(decode(""));
			s.print(typeDecl(parms[i], decode("") + i, false));
			s.println(decode(""));
		}
		s.print(decode(""));
		s.print(typeDecl(m.getReturnType(), decode(""), true));
		s.println("");
		s.println(decode(""));
	}
	
	/**
	 * For a non-void result it first writes a declaration built from baseTypeName and
	 * returnTypeCode. Next it writes one argument entry per parameter: the primitiveIdl name plus
	 * the index for primitives, and the bare index otherwise. It then writes a line with the
	 * method name and its dispid, followed by a handler block containing
	 * Messages.UNEXPECTED_EXCEPTION_TEXT. Non-void methods get a final line with the base type
	 * name.
	 */
	void writeMethodBody(Method m, int dispid, PrintStream s)
	{
		Class result = m.getReturnType();
		if (result != Void.TYPE)
		{
			s.println(decode("") + baseTypeName(result)
				+ decode("") + returnTypeCode(result) + decode(""));
		}
		else
			s.println(decode(""));
		Class parms[] = m.getParameterTypes();
		s.print(decode(""));
		for (int i = 0; i < parms.length; i++)
		{
			if (parms[i].isPrimitive())
				s.print(decode("") + primitiveIdl.get(parms[i]) + decode("") + i + decode(""));
			else
				s.print("" + i + decode(""));
		}
		s.println(decode(""));
		s.println(decode(""));
		s.println(decode("") + m.getName().replace('$', '.')
			+ decode("") + dispid + decode(""));
		s.println(decode(""));
		s.println(decode("") + Messages.UNEXPECTED_EXCEPTION_TEXT + decode(""));
		s.println(decode(""));
		if (result != Void.TYPE)
			s.println(decode("") + baseTypeName(result)
				+ decode(""));
	}
	
	/**
	 * A non-interface counts as a COM class when its direct superclass is baseWrapperClass or when
	 * it is assignable to interfaceBaseClass. An interface counts only when getField finds a
	 * public field with the fixed name whose type is String. Any Throwable from that lookup, such
	 * as NoSuchFieldException, returns false. The prints guarded by the toString checks only write
	 * to standard output and do not change the result.
	 */
	static boolean isComClass(Class c)
	{
		if (c.toString().indexOf(decode("")) != -1)
			System.out.println(Messages.translate(Messages.WAS_GENERATED_BY_COM2JAVA, c));
		if (!c.isInterface())
		{
			if (c.getSuperclass() == (baseWrapperClass == null ? (baseWrapperClass = loadClass(decode(""))) : baseWrapperClass))
				return true;
			if ((interfaceBaseClass == null ? (interfaceBaseClass = loadClass(decode(""))) : interfaceBaseClass).isAssignableFrom(c))
			{
				if (c.toString().indexOf(decode("")) != -1)
					System.out.println(Messages.YES);
				return true;
			}
			return false;
		}
		try
		{
			if (c.toString().indexOf(decode("")) != -1)
				System.out.println("" + (c.getField(decode("")).getType()
					== (stringClass == null ? (stringClass = loadClass(decode(""))) : stringClass)));
			return (c.getField(decode("")).getType()
				== (stringClass == null ? (stringClass = loadClass(decode(""))) : stringClass));
		}
		catch (Throwable ex)
		{
			return false;
		}
	}
	
	/**
	 * Skips classes that are already COM wrappers, reports progress to status or to standard
	 * output, then writes one source file named from formatUuid(iid) in outputDir. Per method it
	 * writes a dispatch stub only when inlineDispatch is false, and a typed method only for
	 * interfaces. Then come field stubs (only without inline dispatch) and the inline descriptor
	 * table. Listeners also get a second file named from formatUuid(eventIid).
	 */
	void generate(TextField status, String outputDir) throws IOException
	{
		if (isComClass(sourceClass))
			return;
		if (status != null)
			status.setText(Messages.translate(Messages.CREATING_WRAPPER_FOR, sourceClass));
		else
			System.out.println(Messages.translate(Messages.CREATING_WRAPPER_FOR, sourceClass));
		boolean isInterface = sourceClass.isInterface();
		String filePrefix = formatUuid(iid) + decode("");
		String filename = filePrefix + decode("");
		File file = new File(outputDir, filename);
		// FileOutputStream creates the file or truncates an existing one with the same name.
		PrintStream s = new PrintStream(new FileOutputStream(file));
		if (headerComment.length() != 0)
			s.println(decode("") + headerComment + "");
		s.println(decode(""));
		s.print(decode("") + filePrefix + decode(""));
		if (isInterface)
			s.print(decode("") + sourceClass.getName().replace('$', '.'));
		s.println(decode(""));
		s.println(decode("") + sourceClass.getName().replace('$', '.') + decode(""));
		s.println("");
		s.println(decode("") + Version.getVersion() + decode(""));
		s.println("");
		// Only interface sources get this extra block carrying the iid.
		if (isInterface)
		{
			s.println(decode("") + filePrefix + decode(""));
			s.println(decode("") + iid + decode(""));
			s.println(decode(""));
			s.println("");
		}
		Vector names = new Vector();
		// The local counter starts at 0 and is printed with 7 added, so the first method uses 7;
		// it advances for every method, including skipped ones, so numbers follow methodList
		// positions.
		int dispid = 0;
		Enumeration e0 = methodList.elements();
		while (e0.hasMoreElements())
		{
			Method m = (Method)e0.nextElement();
			Class parms[] = m.getParameterTypes();
			Class result = m.getReturnType();
			if (!inlineDispatch)
			{
				s.print(decode("") + (dispid + 7) + decode(""));
				s.println(decode("") + sourceClass.getName().replace('$', '.') + decode(""));
				for (int i = 0; i < parms.length; i++)
				{
					s.print(decode("") + baseTypeName(parms[i]) + decode("") + i + decode(""));
					s.println(paramDecl(parms[i], "" + i) + "");
				}
				s.println(decode(""));
				if (result != Void.TYPE)
					s.println(decode("") + baseTypeName(result)
						+ decode("") + returnTypeCode(result) + "");
				s.println(decode(""));
				if (result != Void.TYPE)
					s.print(decode(""));
				else
					s.print(decode(""));
				s.print(decode("") + m.getName().replace('$', '.') + "");
				for (int i = 0; i < parms.length; i++)
				{
					if (i != 0)
						s.print(decode(""));
					s.print("" + i);
				}
				s.println(decode(""));
				s.println(decode(""));
				if (result != Void.TYPE)
					s.println(decode("") + outParamDecl(result, decode("")) + "");
				s.println(decode(""));
				s.println(decode(""));
			}
			// For classes only the stub above is written; dispid still advances so that later
			// stubs keep their positions.
			if (!isInterface)
			{
				dispid++;
				continue;
			}
			// The overload key runs from the method name to the closing parenthesis of toString:
			// "public abstract void p.Q.foo(int,java.lang.String)" gives
			// "foo(int,java.lang.String)", so a second method with the same name and parameters is
			// written once.
			String sig = m.toString();
			String nsig = sig.substring(sig.indexOf(m.getName().replace('$', '.')));
			nsig = nsig.substring(0, nsig.indexOf(')') + 1);
			if (names.contains(nsig))
			{
				dispid++;
				continue;
			}
			names.addElement(nsig);
			// sig keeps everything from the closing parenthesis onward, so a throws clause such as
			// ") throws java.io.IOException" is copied onto the generated method.
			sig = sig.substring(sig.indexOf(')'));

			s.print(decode("") + baseTypeName(result) + " "
				+ m.getName().replace('$', '.') + "");
			for (int i = 0; i < parms.length; i++)
			{
				if (i != 0)
					s.print(decode(""));
				s.print(baseTypeName(parms[i]) + decode("") + i);
			}
			s.println(sig + decode(""));
			if (inlineDispatch)
				writeMethodBody(m, 7 + dispid, s);
			else
			{
				s.println(decode(""));
				s.println(decode("") + m.getName().replace('$', '.') + decode(""));
				for (int i = 0; i < parms.length; i++)
				{
					s.println(decode("") + outParamDecl(parms[i], "" + i) + "");
				}
				s.println(decode("") + m.getName().replace('$', '.') + decode("") + (7 + dispid) + decode(""));
				if (result != Void.TYPE)
				{
					s.print(decode("") + baseTypeName(result) + decode(""));
					s.println(paramDecl(result, decode("")) + "");
				}
				s.println(decode(""));
				if (result != Void.TYPE)
					s.println(decode(""));
				s.println(decode(""));
				s.println(decode(""));
				s.println(decode(""));
			}
			s.println(decode(""));
			dispid++;
		}
		
		// The loop visits every field, but with inline dispatch each pass continues at once;
		// otherwise each field takes one ID for its getter, another if it is not final, and a
		// third if it also has a complex type.
		Enumeration e1 = fieldList.elements();
		while (e1.hasMoreElements())
		{
			Field f = (Field)e1.nextElement();
			if (inlineDispatch)
				continue;
			s.print(decode("") + (dispid + 7) + decode(""));
			s.println(decode("") + sourceClass.getName().replace('$', '.') + decode(""));
			s.println(decode("") + outParamDecl(f.getType(), decode("") + f.getName().replace('$', '.')) + "");
			s.println(decode(""));
			s.println(decode(""));
			dispid++;
			
			// Final fields get only the getter stub.
			if (Modifier.isFinal(f.getModifiers()))
				continue;
			s.print(decode("") + (dispid + 7) + decode(""));
			s.println(decode("") + sourceClass.getName().replace('$', '.') + decode(""));
			s.println(decode("") + f.getName().replace('$', '.') + decode("")
				+ paramDecl(f.getType(), f.getName().replace('$', '.')) + "");
			s.println(decode(""));
			s.println(decode(""));
			dispid++;
			
			if (isComplexType(f.getType()))
			{
				s.print(decode("") + (dispid + 7) + decode(""));
				s.println(decode("") + sourceClass.getName().replace('$', '.') + decode(""));
				s.println(decode("") + f.getName().replace('$', '.') + decode("")
					+ paramDecl(f.getType(), f.getName().replace('$', '.')) + "");
				s.println(decode(""));
				s.println(decode(""));
				dispid++;
			}
		}
		// The table repeats the methods in methodList order, and interface-declared methods are
		// numbered from 1 again because the counter is reset. Class methods reuse their cached IDs
		// from dispIds. Fields use FIELD_DISPID_BASE plus a 1-based index, the same numbering
		// writeIdlInterface uses.
		if (inlineDispatch)
		{
			s.println(decode(""));
			String prefix = headerComment.length() == 0 ? "" : headerComment + "";
			s.println(decode("") + iid + decode("") + prefix + filePrefix + decode(""));
			int index = 0;
			nextInterfaceDispId = 1;
			Enumeration e2 = methodList.elements();
			while (e2.hasMoreElements())
			{
				Method m = (Method)e2.nextElement();
				s.println(decode("") + m.getName().replace('$', '.') + decode(""));
				s.println(decode("") + Integer.toHexString(dispId(m)) + "");
				s.print(decode(""));
				Class parms[] = m.getParameterTypes();
				for (int i = 0; i < parms.length; i++)
				{
					s.print(idlTypeRef(parms[i]) + decode(""));
				}
				s.println(decode(""));
				writeMethodParams(m, index + 7, s);
				index++;
			}
			Enumeration e3 = fieldList.elements();
			int fieldId = 0;
			while (e3.hasMoreElements())
			{
				Field f = (Field)e3.nextElement();
				fieldId++;
				s.println(decode("") + f.getName().replace('$', '.') + decode(""));
				s.println(decode("") + Integer.toHexString(FIELD_DISPID_BASE + fieldId) + "");
				s.println(decode(""));
				s.println(decode(""));
				s.print(decode(""));
				s.print(typeDecl(f.getType(), decode(""), true));
				s.println(decode(""));
				index++;
				
				if (!Modifier.isFinal(f.getModifiers()))
				{
					s.println(decode("") + f.getName().replace('$', '.') + decode(""));
					s.println(decode("") + Integer.toHexString(FIELD_DISPID_BASE + fieldId) + "");
					s.println(decode("") + idlTypeRef(f.getType()) + decode(""));
					s.println(decode(""));
					s.print(decode(""));
					s.print(typeDecl(f.getType(), decode(""), false));
					s.println(decode(""));
					s.print(decode(""));
					s.print(typeDecl(Void.TYPE, decode(""), true));
					s.println(decode(""));
					index++;
					
					if (isComplexType(f.getType()))
					{
						s.println(decode("") + f.getName().replace('$', '.') + decode(""));
						s.println(decode("") + Integer.toHexString(FIELD_DISPID_BASE + fieldId) + "");
						s.println(decode("") + idlTypeRef(f.getType()) + decode(""));
						s.println(decode(""));
						s.print(decode(""));
						s.print(typeDecl(f.getType(), decode(""), false));
						s.println(decode(""));
						s.println(decode(""));
						s.print(typeDecl(Void.TYPE, decode(""), true));
						s.println(decode(""));
						index++;
					}
				}
			}
			s.println(decode(""));
			s.println(decode(""));
		}
		s.println("");
		s.close();
		// Listener interfaces get a second file holding one handler for each event method.
		if (isListener)
		{
			filePrefix = formatUuid(eventIid) + decode("");
			filename = filePrefix + decode("");
			file = new File(outputDir, filename);
			PrintStream sevents = new PrintStream(new FileOutputStream(file));
			if (headerComment.length() != 0)
				sevents.println(decode("") + headerComment + "");
			sevents.println(decode(""));
			sevents.println(decode("") + filePrefix + decode("")
				+ sourceClass.getName().replace('$', '.') + decode(""));
			sevents.println(decode("") + sourceClass.getName().replace('$', '.')
				+ decode(""));
			sevents.println("");
			sevents.println("");
			sevents.println(decode("") + Version.getVersion() + decode(""));
			sevents.println("");
			sevents.println(decode("") + filePrefix + decode(""));
			sevents.println(decode("") + eventIid + decode(""));
			sevents.println(decode(""));
			sevents.println("");
			// The methods are read again from getMethods, but only those also in methodList and
			// whose names are not in excludedMethods are written, so the order matches methodList.
			Method methods[] = sourceClass.getMethods();
			nextInterfaceDispId = 1;
			for (int j = 0; j < methods.length; j++)
			{
				String name = methods[j].getName().replace('$', '.');
				if (excludedMethods.contains(name) || !methodList.contains(methods[j]))
					continue;
				String fullSig = methods[j].toString();
				String sig = fullSig.substring(fullSig.indexOf(')'));
				Class parms[] = methods[j].getParameterTypes();
				// Void methods get a full handler. Parameters are typed with typeName. Each
				// argument entry carries a size code parsed from the typeSizes entry of the
				// element type, 9 when the type has none, with 0x2000 added for arrays.
				if (methods[j].getReturnType() == Void.TYPE)
				{
					sevents.print(decode("") + name + "");
					for (int i = 0; i < parms.length; i++)
					{
						sevents.print(typeName(parms[i]) + decode("") + (i + 1));
						if (i != parms.length - 1)
							sevents.print("");
					}
					sevents.println(sig + decode(""));
					sevents.println(decode(""));
					sevents.print(decode(""));
					for (int i = 0; i < parms.length; i++)
					{
						Class c = parms[i].isArray()
							? parms[i].getComponentType()
							: parms[i];
						String sizeCode = (String)typeSizes.get(c);
						int size = sizeCode == null ? 9 : (Integer.parseInt(sizeCode));
						if (parms[i].isArray())
						{
							size += 0x2000;
							sevents.print(decode("") + (i + 1) + decode("") + (size) + decode("") + typeName(parms[i]) + decode("") + (i + 1) + decode(""));
						}
						else
							sevents.print(decode("") + (i + 1) + decode("") + (size) + decode("") + (i + 1) + decode(""));
					}
					sevents.println(decode(""));
					// Both branches call dispId once per written method after the counter reset,
					// so the numbers advance in step with the event interface declared in the IDL.
					sevents.println(decode("") + name + decode("") + dispId(methods[j]) + decode(""));
					sevents.println(decode(""));
					sevents.println(decode(""));
					sevents.println(decode(""));
					sevents.println(decode(""));
					sevents.println("");
				}
				else
				{
					// Methods with a non-void return are reported on standard error and get a stub
					// carrying the non-conformance message instead of a handler.
					System.err.println(Messages.translate(Messages.METHOD_DECL_NOT_CONFIRMED_TO_EVENT_STANDARD, fullSig));
					dispId(methods[j]);	// the IDL numbers this method too
					sevents.print(decode("") + baseTypeName(methods[j].getReturnType())
						+ " " + methods[j].getName().replace('$', '.') + "");
					for (int i = 0; i < parms.length; i++)
					{
						if (i != 0)
							sevents.print(decode(""));
						sevents.print(baseTypeName(parms[i]) + decode("") + i);
					}
					sevents.println(sig + decode(""));
					sevents.println(decode("") + Messages.METHOD_NOT_CONFORMED_TO_STANDARD_EVENT_SPEC
						+ decode(""));
					sevents.println(decode(""));
				}
			}
			sevents.println("");
			sevents.close();
		}
	}

	/**
	 * Only one array level is removed: int[][] becomes the name of int[], which is "[I", followed
	 * by the suffix.
	 */
	String typeName(Class c)
	{
		if (!c.isArray())
			return c.getName().replace('$', '.');
		return c.getComponentType().getName().replace('$', '.') + decode("");
	}

	/**
	 * Loaded by name once, when the class loads; it is null if loading throws any Exception.
	 */
	private static final Class listenerBase = loadTargetClass();
	private static Hashtable	returnTypeCodes;
	private static Hashtable	inParamCodes;
	private static Hashtable	outParamCodes;
	private static Hashtable	primitiveIdl;
	private static Vector 		excludedMethods;
	/**
	 * Types that queueType never adds to the analysis queue.
	 */
	private static Vector 		builtinClasses;
	/**
	 * Fixed IDL names for the primitive types and the four built-in reference types; every other
	 * type is named through its own generator.
	 */
	private static Hashtable    idlTypeNames;
	/**
	 * Size codes keyed by type, including void and Object; typeDecl and writeFieldDeclarations
	 * treat a missing entry as a type with no size code.
	 */
	private static Hashtable	typeSizes;
	/**
	 * Interface methods with these names do not trigger the uncompiled-wrapper warning when
	 * collectMethod rejects them.
	 */
	private static Vector		safeMethodNames;
	static Class stringClass = String.class;
	static Class numberClass = Number.class;
	static Class charSequenceClass = CharSequence.class;
	static Class baseWrapperClass = com.lantelio.jintegra.Dispatch.class;
	static Class interfaceBaseClass = com.lantelio.jintegra.RemoteObjRef.class;
	static Class objectClass = Object.class;
	
	private static Class loadTargetClass()
	{
		try
		{
			return Class.forName(decode(""));
		}
		catch (Exception ex)
		{
			return null;
		}
	}
	
	/**
	 * Static initializers run in textual order, so the Class fields above are already set here and
	 * each ternary reuses them instead of loading by name.
	 */
	static
	{
		excludedMethods = new Vector();
		builtinClasses = new Vector();
		idlTypeNames = new Hashtable();
		typeSizes = new Hashtable();
		returnTypeCodes = new Hashtable();
		inParamCodes = new Hashtable();
		outParamCodes = new Hashtable();
		primitiveIdl = new Hashtable();
		safeMethodNames = new Vector();
		safeMethodNames.addElement(decode(""));
		safeMethodNames.addElement(decode(""));
		safeMethodNames.addElement(decode(""));
		safeMethodNames.addElement(decode(""));
		safeMethodNames.addElement(decode(""));
		safeMethodNames.addElement(decode(""));
		safeMethodNames.addElement(decode(""));
		builtinClasses.addElement((stringClass == null ? (stringClass = loadClass(decode(""))) : stringClass));
		builtinClasses.addElement((numberClass == null ? (numberClass = loadClass(decode(""))) : numberClass));
		builtinClasses.addElement((objectClass == null ? (objectClass = loadClass(decode(""))) : objectClass));
		builtinClasses.addElement((charSequenceClass == null ? (charSequenceClass = loadClass(decode(""))) : charSequenceClass));
		idlTypeNames.put(Boolean.TYPE, decode(""));
		idlTypeNames.put(Byte.TYPE, decode(""));
		idlTypeNames.put(Short.TYPE, decode(""));
		idlTypeNames.put(Character.TYPE, decode(""));
		idlTypeNames.put(Integer.TYPE, decode(""));
		idlTypeNames.put(Long.TYPE, decode(""));
		idlTypeNames.put(Float.TYPE, decode(""));
		idlTypeNames.put(Double.TYPE, decode(""));
		idlTypeNames.put((stringClass == null ? (stringClass = loadClass(decode(""))) : stringClass), decode(""));
		idlTypeNames.put((objectClass == null ? (objectClass = loadClass(decode(""))) : objectClass), decode(""));
		idlTypeNames.put((numberClass == null ? (numberClass = loadClass(decode(""))) : numberClass), decode(""));
		idlTypeNames.put((charSequenceClass == null ? (charSequenceClass = loadClass(decode(""))) : charSequenceClass), decode(""));
		inParamCodes.put(Boolean.TYPE, decode(""));
		inParamCodes.put(Byte.TYPE, decode(""));
		inParamCodes.put(Short.TYPE, decode(""));
		inParamCodes.put(Character.TYPE, decode(""));
		inParamCodes.put(Integer.TYPE, decode(""));
		inParamCodes.put(Long.TYPE, decode(""));
		inParamCodes.put(Float.TYPE, decode(""));
		inParamCodes.put(Double.TYPE, decode(""));
		inParamCodes.put((stringClass == null ? (stringClass = loadClass(decode(""))) : stringClass), decode(""));
		inParamCodes.put((objectClass == null ? (objectClass = loadClass(decode(""))) : objectClass), decode(""));
		inParamCodes.put((numberClass == null ? (numberClass = loadClass(decode(""))) : numberClass), decode(""));
		inParamCodes.put((charSequenceClass == null ? (charSequenceClass = loadClass(decode(""))) : charSequenceClass), decode(""));
		typeSizes.put(Void.TYPE, decode(""));
		typeSizes.put(Boolean.TYPE, decode(""));
		typeSizes.put(Byte.TYPE, decode(""));
		typeSizes.put(Short.TYPE, "");
		typeSizes.put(Character.TYPE, "");
		typeSizes.put(Integer.TYPE, "");
		typeSizes.put(Long.TYPE, "");
		typeSizes.put(Float.TYPE, "");
		typeSizes.put(Double.TYPE, "");
		typeSizes.put((stringClass == null ? (stringClass = loadClass(decode(""))) : stringClass), "");
		typeSizes.put((objectClass == null ? (objectClass = loadClass(decode(""))) : objectClass), decode(""));
		typeSizes.put((numberClass == null ? (numberClass = loadClass(decode(""))) : numberClass), "");
		typeSizes.put((charSequenceClass == null ? (charSequenceClass = loadClass(decode(""))) : charSequenceClass), decode(""));
		primitiveIdl.put(Boolean.TYPE, decode(""));
		primitiveIdl.put(Byte.TYPE, decode(""));
		primitiveIdl.put(Short.TYPE, decode(""));
		primitiveIdl.put(Character.TYPE, decode(""));
		primitiveIdl.put(Integer.TYPE, decode(""));
		primitiveIdl.put(Long.TYPE, decode(""));
		primitiveIdl.put(Float.TYPE, decode(""));
		primitiveIdl.put(Double.TYPE, decode(""));
		outParamCodes.put(Boolean.TYPE, decode(""));
		outParamCodes.put(Byte.TYPE, decode(""));
		outParamCodes.put(Short.TYPE, decode(""));
		outParamCodes.put(Character.TYPE, decode(""));
		outParamCodes.put(Integer.TYPE, decode(""));
		outParamCodes.put(Long.TYPE, decode(""));
		outParamCodes.put(Float.TYPE, decode(""));
		outParamCodes.put(Double.TYPE, decode(""));
		outParamCodes.put((stringClass == null ? (stringClass = loadClass(decode(""))) : stringClass), decode(""));
		outParamCodes.put((objectClass == null ? (objectClass = loadClass(decode(""))) : objectClass), decode(""));
		outParamCodes.put((numberClass == null ? (numberClass = loadClass(decode(""))) : numberClass), decode(""));
		outParamCodes.put((charSequenceClass == null ? (charSequenceClass = loadClass(decode(""))) : charSequenceClass), decode(""));
		returnTypeCodes.put(Boolean.TYPE, decode(""));
		returnTypeCodes.put(Byte.TYPE, "");
		returnTypeCodes.put(Short.TYPE, "");
		returnTypeCodes.put(Character.TYPE, "");
		returnTypeCodes.put(Integer.TYPE, "");
		returnTypeCodes.put(Long.TYPE, "");
		returnTypeCodes.put(Float.TYPE, decode(""));
		returnTypeCodes.put(Double.TYPE, decode(""));
		returnTypeCodes.put(Void.TYPE, "");
	}
	
	/**
	 * Non-primitive types are referenced by baseTypeName plus a suffix; primitive types by their
	 * primitiveIdl name plus a suffix.
	 */
	static String idlTypeRef(Class c)
	{
		if (!c.isPrimitive())
			return baseTypeName(c) + decode("");
		return primitiveIdl.get(c) + decode("");
	}
	
	/**
	 * allowedVariants is 2 for parameters, 20 for results and 8 for a void result; array types are
	 * described as Object. Types with a size code use the first form. Types with neither a size
	 * code nor a generator use the second. Types with a generator also carry its iid, both raw and
	 * through formatUuid.
	 */
	static String typeDecl(Class type, String name, boolean isResult)
	{
		int allowedVariants = isResult ? 20 : 2;
		if ((isResult) && (type.equals(Void.TYPE)))
			allowedVariants = 8;
		if (type.isArray())
			type = objectClass == null ? (objectClass = loadClass(decode(""))) : objectClass;
		String size = (String)typeSizes.get(type);
		if (size != null)
		{
			return ""
				+ name + decode("") + size + decode("")
				+ allowedVariants + decode("");
		}
		ComWrapperGenerator g = (ComWrapperGenerator)Main.classesAnalyzed.get(type);
		if (g == null)
		{
			return ""
				+ name + decode("")
				+ allowedVariants + decode("");
		}
		
		// The type has a generated wrapper
		return ""
			+ name + decode("")
			+ allowedVariants + decode("")
			+ g.iid + decode("")
			+ formatUuid(g.iid) + decode("") + decode("");
	}
	
	/**
	 * Types with an in-parameter code use it directly. Other non-array types are written by name,
	 * with the formatted iid appended when a generator exists. For arrays whose element is not
	 * primitive, String, Number or CharSequence, a nested array uses its inner element, so Foo[][]
	 * uses Foo, while Foo[] uses Foo and repeats its name. Arrays of primitive or built-in
	 * elements, such as int[], use the last form.
	 */
	static String paramDecl(Class type, String name)
	{
		String t = (String)inParamCodes.get(type);
		if (t != null)
			return t + "" + name + decode("");
		if (!type.isArray())
		{
			ComWrapperGenerator g = (ComWrapperGenerator)Main.classesAnalyzed.get(type);
			if (g == null)
			{
				return "" + type.getName().replace('$', '.') + decode("") + name + decode("");
			}
			return "" + type.getName().replace('$', '.') + decode("") + name
				+ decode("") + formatUuid(g.iid) + decode("") + decode("");
		}
		Class prim = type.getComponentType();
		if (!prim.isPrimitive()
			&& (prim != (stringClass == null ? (stringClass = loadClass(decode(""))) : stringClass))
			&& (prim != (numberClass == null ? (numberClass = loadClass(decode(""))) : numberClass))
			&& (prim != (charSequenceClass == null ? (charSequenceClass = loadClass(decode(""))) : charSequenceClass))
			)
		{
			if (prim.isArray())
			{
				Class sec = prim.getComponentType();
				return "" + sec.getName().replace('$', '.') + decode("") + name
					+ decode("");
			}
			return "" + prim.getName().replace('$', '.') + decode("") + decode("")
				+ name + decode("") + prim.getName().replace('$', '.') + decode("");
		}
		return "" + prim.getName().replace('$', '.') + decode("") + name
			+ decode("");
	}
	
	/**
	 * Types with an out-parameter code use it. Non-array types use one form without a generator
	 * and another carrying the generator's raw iid. Every array type uses one shared form.
	 */
	static String outParamDecl(Class type, String name)
	{
		String t = (String)outParamCodes.get(type);
		if (t != null)
			return t + name + decode("") + name + decode("");
		if (!type.isArray())
		{
			ComWrapperGenerator g = (ComWrapperGenerator)Main.classesAnalyzed.get(type);
			if (g == null)
			{
				return decode("") + name + decode("") + name + decode("");
			}
			return decode("") + name + decode("") + name
				+ decode("") + g.iid + decode("");
		}
		return decode("") + name + decode("") + name + decode("");
	}
	
	/**
	 * Every type missing from returnTypeCodes, including every reference type, gets the same
	 * fallback code.
	 */
	static String returnTypeCode(Class type)
	{
		String t = (String)returnTypeCodes.get(type);
		if (t == null)
			t = decode("");
		return t;
	}

	/**
	 * Assigns four fresh UUIDs and then reuses cached ones when the dotted class name is known. It
	 * settles creatability, computes names, and collects methods, then fields; collecting queues
	 * every referenced type for analysis.
	 */
	ComWrapperGenerator(Class type, String typelibName)
	{
		clsid = new Uuid();
		iid = new Uuid();
		eventIid = new Uuid();
		typeLibId = new Uuid();
		fieldNames = new Hashtable();
		methodNameCounts = new Hashtable();
		methodList = new Vector();
		fieldList = new Vector();
		intConstants = new Vector();
		stringConstants = new Vector();
		eventParamTypes = new Vector();

		if (debug)
			System.out.println(type);
		sourceClass = type;

		this.typelibName = typelibName;

		// A missing entry is filled from the fresh UUIDs, so later generators for the same class
		// name, sharing this cache, get identical IDs.
		String[] info = (String[])classNameCache.get(type.getName().replace('$', '.'));
		if (info == null)
		{
			info = new String[]
			{
				clsid.toString(),
				iid.toString(),
				eventIid.toString()
			};
			classNameCache.put(type.getName().replace('$', '.'), info);
		}
		else
		{
			clsid = new Uuid(info[0]);
			iid = new Uuid(info[1]);
			eventIid = new Uuid(info[2]);
		}
		// Creatability is decided in turn: interfaces, then abstract classes, then classes without
		// a public no-argument constructor, which getConstructor() with no arguments reports by
		// throwing NoSuchMethodException.
		notCreatable = type.isInterface();
		if (!notCreatable)
		{
			int mods = type.getModifiers();
			notCreatable = (mods & Modifier.ABSTRACT) != 0;
		}
		if (!notCreatable)
		{
			try
			{
				type.getConstructor();
			}
			catch (NoSuchMethodException ex)
			{
				notCreatable = true;
			}
		}
		
		// Must run after notCreatable is final, because the choice between interface-only and
		// coclass names depends on it.
		computeNames();

		// getMethods and getFields return public members only, inherited ones included.
		Method methods[] = type.getMethods();
		boolean warned = false;
		for (int i = 0; i < methods.length; i++)
		{
			boolean collected = collectMethod(methods[i]);
			// Each method is still collected; the warning is printed at most once per interface,
			// for a rejected method whose name is not in safeMethodNames.
			if (!warned && type.isInterface() && !collected
				&& !safeMethodNames.contains(methods[i].getName().replace('$', '.')))
			{
				System.err.println(Messages.translate(Messages.GENERATED_WRAPPERS_WILL_NOT_COMPILE, methods[i]));
				warned = true;
				hasUnusableMethods = true;
			}
		}
		Field fields[] = type.getFields();
		for (int j = 0; j < fields.length; j++)
		{
			collectField(fields[j]);
		}
	}
	
	/**
	 * Builds simpleName by removing each period and upper-casing the letter after it, then the
	 * first letter: "java.awt.geom.Point2D$Double" becomes "java.awt.geom.Point2D.Double" and then
	 * "JavaAwtGeomPoint2DDouble". Also sets javaName, isListener and the IDL names.
	 */
	private void computeNames()
	{
		simpleName = sourceClass.getName().replace('$', '.');
		for (;;)
		{
			int period = simpleName.indexOf('.');
			if (period == -1)
				break;
			String prefix = simpleName.substring(0, period);
			String suffix = simpleName.substring(period + 1);
			suffix = suffix.substring(0, 1).toUpperCase() + suffix.substring(1);
			simpleName = prefix + suffix;
		}
		// Uppercase the first letter
		simpleName = simpleName.substring(0, 1).toUpperCase() + simpleName.substring(1);

		javaName = decode("") + sourceClass.getName().replace('$', '.') + decode("");
		
		// An interface assignable to the listener base gets an event interface
		isListener = sourceClass.isInterface() && listenerBase.isAssignableFrom(sourceClass);

		// Class.toString gives "class p.Q" or "interface p.Q", and that text is the key for a
		// whole-type name override.
		String baseName = (String)nameMappings.get(sourceClass + "");
		if (baseName == null)
			baseName = simpleName;
		
		// A non-creatable type gets only an interface name; its null idlClassName tells
		// writeIdlHeader to skip the coclass and idlTypeName to use the interface name.
		if (notCreatable)
		{
			idlInterfaceName = baseName;
			idlInterfaceName = idlInterfaceName.replace('$', '.');
			idlClassName = null;
		}
		else
		{
			idlInterfaceName = "" + baseName;
			idlInterfaceName = idlInterfaceName.replace('$', '.');
			idlClassName = baseName;
			idlClassName = idlClassName.replace('$', '.');
			isListener = false;
		}
	}
	
	/**
	 * Returns whether the method joined methodList. Excluded names are rejected. For classes,
	 * methods matching the first prefix and suffix pair are rejected. A single-argument method
	 * matching the second pair has its argument type queued; on a class it is also recorded as a
	 * source interface and rejected. Methods whose return or parameter types are skipped are
	 * rejected last.
	 */
	private boolean collectMethod(Method m)
	{
		if (debug)
			System.out.println(decode("") + m);
		if (memberName(m) == null)
			return false;
		String name = m.getName().replace('$', '.');
		Class[] parms = m.getParameterTypes();
		if (name.startsWith(decode("")) && name.endsWith(decode(""))
			&& !sourceClass.isInterface())
		{
			return false;
		}
		if (name.startsWith(decode("")) && name.endsWith(decode(""))
			&& (parms.length == 1))
		{
			// Queued before the skip checks, so the registered type is analyzed even when this
			// method is rejected.
			queueType(parms[0]);
			if (!sourceClass.isInterface())
			{
				// Inserting at index 0 puts the latest type first, so the coclass lists source
				// interfaces in reverse getMethods order.
				eventParamTypes.insertElementAt(parms[0], 0);
				return false;
			}
		}
		if (isSkippedType(m.getReturnType()))
			return false;
		for (int j = 0; j < parms.length; j++)
		{
			if (isSkippedType(parms[j]))
				return false;
		}
		
		// Add to the list if all checks passed.
		methodList.addElement(m);
		// Queued only after the method is accepted, so the types of rejected methods are not
		// analyzed.
		queueType(m.getReturnType());
		for (int k = 0; k < parms.length; k++)
		{
			queueType(parms[k]);
		}
		return true;
	}
	
	/**
	 * Drops fields with excluded names or skipped types. Static final integral constants that fit
	 * in an int go only to intConstants. Static final Strings go to stringConstants and also
	 * become properties. For example, a static final long holding 5000000000L exceeds 2147483647,
	 * so it stays a plain property. A failed read is reported, and the field still becomes a
	 * property.
	 */
	private void collectField(Field f)
	{
		if (debug)
			System.out.println(decode("") + f);
		if (memberName(f) == null)
			return;
		if (isSkippedType(f.getType()))
			return;
		
		if (Modifier.isFinal(f.getModifiers()) && Modifier.isStatic(f.getModifiers()))
		{
			try
			{
				Object o = f.get(null);
				if ((o instanceof Integer) || (o instanceof Long)
						 || (o instanceof Short) || (o instanceof Byte))
				{
					long v = ((Number)o).longValue();
					if ((v >= Integer.MIN_VALUE) && (v <= Integer.MAX_VALUE))
					{
						intConstants.addElement(f);	// add it to the integer-constant list, not the field list
						queueType(f.getType());
						return;
					}
				}
				else if (o instanceof String)
				{
					stringConstants.addElement(f);
				}
			}
			catch (Exception exc)
			{
				System.err.println(Messages.translate(Messages.UNEXPECTED_EXCEPTION, exc));
			}
		}
		fieldList.addElement(f);
		queueType(f.getType());
	}
	
	/**
	 * At most two array levels are removed, with suffix text added for arrays: String[][] gives
	 * java.lang.String plus the suffix, while int[][][] gives "[I", the name of int[], plus the
	 * suffix.
	 */
	static String baseTypeName(Class c)
	{
		if (!c.isArray())
			return c.getName().replace('$', '.');
		Class t = c.getComponentType();
		if (t.isArray())
			return t.getComponentType().getName().replace('$', '.') + decode("");
		return t.getName().replace('$', '.') + decode("");
	}
	
	/**
	 * COM wrapper classes are skipped. Otherwise the innermost element type is skipped only when
	 * nameMappings maps its toString to a zero-length name.
	 */
	static boolean isSkippedType(Class type)
	{
		if (isComClass(type))
			return true;
		while (type.isArray())
			type = type.getComponentType();
		String override = (String)nameMappings.get(type + "");
		if ((override != null) && (override.length() == 0))
			return true;
		return false;
	}
	
	/**
	 * Adds a type to Main.classesToAnalyze unless it is primitive, skipped, already queued,
	 * already analyzed or built in; arrays are replaced by their innermost element type first.
	 */
	static void queueType(Class type)
	{
		// Unwrap array types
		while (type.isArray())
		{
			type = type.getComponentType();
		}
		
		if (isSkippedType(type))
			return;
		if (!type.isPrimitive())
		{
			if ((!Main.classesToAnalyze.contains(type))
					&& (!Main.classesAnalyzed.containsKey(type))
						&& (!builtinClasses.contains(type)))
			{
				if (debug)
					System.out.println(decode("") + Messages.translate(Messages.ADDING_TYPE, type));
				Main.classesToAnalyze.addElement(type);
			}
		}
	}
	
	/**
	 * Methods declared in an interface take the next interface counter value, so their ID depends
	 * on call order and on resets by the writers. Class methods climb through the superclasses
	 * below Object while getMethod still finds the same name and parameters, and key the cache on
	 * the topmost match. An override therefore shares its ancestor's ID: with C.foo overriding
	 * B.foo, which overrides A.foo, all three use A.foo's number.
	 */
	static int dispId(Method m)
	{
		Method realMethod = m;
		String name = m.getName().replace('$', '.');
		Class[] params = m.getParameterTypes();
		Class clazz = m.getDeclaringClass();
		if (clazz.isInterface())
		{
			return INTERFACE_DISPID_BASE + (nextInterfaceDispId++);
		}
		
		try
		{
			clazz = clazz.getSuperclass();
			while ((clazz != null) && (clazz != (objectClass == null ? (objectClass = loadClass(decode(""))) : objectClass)))
			{
				realMethod = clazz.getMethod(name, params);
				clazz = clazz.getSuperclass();
			}
		}
		catch (NoSuchMethodException ex)
		{
			// Keep the topmost declaration found so far.
		}
		
		// The cache is static, so an ID persists across every generator in the run; the first
		// class method gets CLASS_DISPID_BASE + 1, which is 0x60030001.
		Integer dispid = (Integer)dispIds.get(realMethod);
		if (dispid == null)
		{
			dispid = new Integer(CLASS_DISPID_BASE + (nextDispId++));
			dispIds.put(realMethod, dispid);
		}
		return dispid.intValue();
	}
	
	/**
	 * Next class-method offset, advanced only when a method is seen for the first time, and never
	 * reset here.
	 */
	static int nextDispId = 1;
	/**
	 * Next interface-method offset; the writers reset it to 1 before each pass that must number
	 * from the start.
	 */
	static int nextInterfaceDispId = 1;
	/**
	 * Maps the topmost declaring Method to its Integer class-method dispatch ID.
	 */
	static Hashtable dispIds = new Hashtable();

	/**
	 * Turns ClassNotFoundException into NoClassDefFoundError, an Error, which catch (Exception)
	 * blocks do not intercept.
	 */
	static Class loadClass(String name)
	{
		try
		{
			return Class.forName(name);
		}
		catch (ClassNotFoundException ex)
		{
			throw new NoClassDefFoundError(ex.getMessage());
		}
	}
	
	// Strings in this class are stored XOR-encoded with a five-byte key.
	private static String decode(String s)
	{
		// Each character is changed on its own and the length is kept; XOR undoes itself, so
		// running the routine twice returns the input.
		char[] c = s.toCharArray();
		int length = c.length;
		for (int i = 0; i < length; i++)
		{
			int key;
			// The cases cycle with the index: index 7 gives 7 % 5 = 2 and uses the third value,
			// while index 5 reuses the first.
			switch (i % 5)
			{
				case 0:
					key = 105;
					break;
				case 1:
					key = 32;
					break;
				case 2:
					key = 76;
					break;
				case 3:
					key = 17;
					break;
				default:
					key = 28;
					break;
			}
			c[i] = (char)(c[i] ^ key);
		}
		return new String(c);
	}
	
}
