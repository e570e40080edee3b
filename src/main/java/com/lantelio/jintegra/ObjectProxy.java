/*
 * Maps a target Java object onto COM calls. Late-bound calls reach performIDispatchInvoke by
 * DISPID, and that DISPID indexes a name table built once from the target's public methods and
 * bean properties. Typed calls reach invokeMember by vtable index through an InterfaceDesc, and
 * are served by the target or by a delegate registered with addIntermediary. Both paths end in the
 * shared invoke helper, which coerces numeric arguments and turns Java failures into
 * AutomationExceptions with DISP_E codes. The event helpers use bean introspection of the target
 * to find the add and remove listener methods for a sink's listener interface.
 */
package com.lantelio.jintegra;

import java.beans.EventSetDescriptor;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.EventListener;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The server side of an exported Java object: its members by name and DISPID,
 * invoking them by reflection, and the listener methods of an event source.
 */
abstract class ObjectProxy
{
	Object target;
	Object owner;
	long countZeroTime = 0;				// -1 never, 0 not armed, else when the delayed release is due
	Hashtable bridgesByIid = new Hashtable();
	static long countZeroDelay = 0;		// how long an object stays exported after its last client reference

	private Hashtable intermediaries = new Hashtable();
	/**
	 * Both stay null until makeNames runs. namesById holds upper-cased names, so element i has
	 * DISPID i + 1, and idsByName is the reverse map.
	 */
	private Hashtable idsByName;
	private Vector namesById;
	private Object observer;

	ObjectProxy(Object target, Object owner)
	{
		this.target = target;
		this.owner = owner;
	}

	/** Releases the object when its delayed release is due. */
	abstract void dispose();

	void setObserver(Object observer)
	{
		this.observer = observer;
	}

	/** The name of the sink proxy class registered for an events IID, or null. */
	static String classNameFor(Uuid iid)
	{
		InterfaceDesc desc = InterfaceDesc.forIid(iid);
		return desc == null || desc.targetClass == null ? null : desc.targetClass.getName();
	}

	Class findClass(String className) throws ClassNotFoundException
	{
		return className == null ? null : Class.forName(className);
	}

	/** The listener interface a sink proxy class implements. */
	Class listenerTypeOf(Class clazz)
	{
		if (clazz == null)
		{
			return null;
		}
		// Only interfaces declared directly on clazz are checked, not those of its superclasses,
		// and the first EventListener subtype found wins.
		Class[] interfaces = clazz.getInterfaces();
		for (int i = 0; i < interfaces.length; i++)
		{
			if (EventListener.class.isAssignableFrom(interfaces[i]))
			{
				return interfaces[i];
			}
		}
		return null;
	}

	/** The target's method that adds a listener of the given type. */
	Method findAddListenerMethod(String className, Class listenerType) throws NoSuchMethodException
	{
		EventSetDescriptor[] events = eventSets();
		for (int i = 0; i < events.length; i++)
		{
			// This is an identity comparison, so the listener type must be exactly listenerType
			// and not a subtype; className only names the failure.
			if (events[i].getListenerType() == listenerType)
			{
				return events[i].getAddListenerMethod();
			}
		}
		throw new NoSuchMethodException(className);
	}

	Method findRemoveListenerMethod(Method addMethod) throws NoSuchMethodException
	{
		EventSetDescriptor[] events = eventSets();
		for (int i = 0; i < events.length; i++)
		{
			if (events[i].getAddListenerMethod().equals(addMethod))
			{
				return events[i].getRemoveListenerMethod();
			}
		}
		throw new NoSuchMethodException(String.valueOf(addMethod));
	}

	private EventSetDescriptor[] eventSets() throws NoSuchMethodException
	{
		try
		{
			return Introspector.getBeanInfo(target.getClass()).getEventSetDescriptors();
		}
		catch (IntrospectionException e)
		{
			throw new NoSuchMethodException(e.getMessage());
		}
	}

	/** The object that serves the members of an interface in place of the target. */
	void addIntermediary(Uuid iid, Object delegate)
	{
		intermediaries.put(iid, delegate);
	}

	/** Initialises the target's interfaces, whose descriptions register themselves as they load. */
	void loadInterface(Uuid iid)
	{
		// Stops as soon as the IID's description exists. Each class up the superclass chain has
		// its direct interfaces initialised, load failures are ignored, and superinterfaces of
		// those interfaces are never visited.
		for (Class c = target.getClass(); c != null && InterfaceDesc.forIid(iid) == null; c = c.getSuperclass())
		{
			Class[] interfaces = c.getInterfaces();
			for (int i = 0; i < interfaces.length; i++)
			{
				try
				{
					Class.forName(interfaces[i].getName(), true, interfaces[i].getClassLoader());
				}
				catch (Throwable t)
				{
				}
			}
		}
	}

	/** The DISPID of a public method or property of the target, by its upper-cased name; -1 if none. */
	synchronized int getIdOfName(String name)
	{
		makeNames();
		// No upper-casing happens here, because addName stores names upper-cased: "getValue" gives
		// -1 where "GETVALUE" finds the id.
		Integer id = (Integer)idsByName.get(name);
		return id == null ? -1 : id.intValue();
	}

	// DISPIDs from 1, in the order of the target's public methods, then its properties
	private void makeNames()
	{
		if (idsByName != null)
		{
			return;
		}
		idsByName = new Hashtable();
		namesById = new Vector();
		// getMethods includes inherited public methods, such as those of Object, so names like
		// TOSTRING get DISPIDs too.
		Method[] methods = target.getClass().getMethods();
		for (int i = 0; i < methods.length; i++)
		{
			addName(methods[i].getName());
		}
		PropertyDescriptor[] properties = properties();
		for (int i = 0; i < properties.length; i++)
		{
			addName(properties[i].getName());
		}
	}

	private void addName(String name)
	{
		// Upper-casing merges overloads and case variants into one DISPID, since getX() and
		// getX(int) both become GETX. Example: methods getX and setX, then property x, give GETX
		// 1, SETX 2, X 3; a name already present is skipped.
		name = name.toUpperCase();
		if (!idsByName.containsKey(name))
		{
			namesById.addElement(name);
			idsByName.put(name, new Integer(namesById.size()));
		}
	}

	private PropertyDescriptor[] properties()
	{
		try
		{
			return Introspector.getBeanInfo(target.getClass()).getPropertyDescriptors();
		}
		catch (IntrospectionException e)
		{
			return new PropertyDescriptor[0];
		}
	}

	/**
	 * IDispatch::Invoke: the method of that DISPID taking as many arguments,
	 * or for a property get or put ([MS-OAUT] 3.1.4.4 flags 2, 4) its accessor.
	 */
	Variant performIDispatchInvoke(int dispid, long flags, Variant[] args) throws AutomationException
	{
		String name;
		// Only the name lookup holds the lock, so the reflective call below runs without it and a
		// long-running method does not block other lookups.
		synchronized (this)
		{
			makeNames();
			if (dispid < 1 || dispid > namesById.size())
			{
				throw new AutomationException(0x80020003L); // DISP_E_MEMBERNOTFOUND
			}
			name = (String)namesById.elementAt(dispid - 1);
		}
		Object[] values = new Object[args.length];
		for (int i = 0; i < args.length; i++)
		{
			values[i] = args[i] == null ? null : args[i].getVARIANT();
		}
		Method method = null;
		Method[] methods = target.getClass().getMethods();
		for (int i = 0; i < methods.length && method == null; i++)
		{
			// Methods are tried first and must match the argument count. The first match in
			// getMethods order wins, so overloads with equal counts are never told apart by type.
			if (methods[i].getName().toUpperCase().equals(name) && methods[i].getParameterTypes().length == values.length)
			{
				method = methods[i];
			}
		}
		PropertyDescriptor[] properties = properties();
		for (int i = 0; i < properties.length && method == null; i++)
		{
			// Properties are tried only if no method matched. Flag 4 selects the write accessor
			// and any other flags the read accessor. The argument count is not checked, so a
			// mismatch surfaces from invoke as DISP_E_TYPEMISMATCH, and a missing accessor keeps
			// the search going.
			if (properties[i].getName().toUpperCase().equals(name))
			{
				method = (flags & 4) != 0 ? properties[i].getWriteMethod() : properties[i].getReadMethod();
			}
		}
		if (method == null)
		{
			throw new AutomationException(0x8002000EL); // DISP_E_BADPARAMCOUNT
		}
		Object result = invoke(method, target, values);
		// A void method gives null. Any other result is wrapped as type 12, the VARTYPE StructDesc
		// also gives Object fields, under the upper-cased member name.
		return method.getReturnType() == Void.TYPE ? null : new Variant(name, 12, result);
	}

	/** A typed call: the member at a vtable index of the interface, on the target or the interface's intermediary. */
	Object invokeMember(InterfaceDesc desc, int methodNumber, Object[] args) throws AutomationException
	{
		MemberDesc member = desc.memberAt(methodNumber);
		if (member == null)
		{
			throw new AutomationException(0x80020003L); // DISP_E_MEMBERNOTFOUND
		}
		Object obj = intermediaries.get(desc.id);
		if (obj == null)
		{
			obj = target;
		}
		Method method = member.member instanceof Method ? (Method)member.member : null;
		try
		{
			if (method == null)
			{
				// When the description holds no Method, one is looked up by name and parameter
				// types, on the description's target class if set and else on the receiver's
				// class.
				method = (desc.targetClass != null ? desc.targetClass : obj.getClass()).getMethod(member.name, member.paramTypes);
			}
		}
		catch (NoSuchMethodException e)
		{
			throw new AutomationException(0x80020003L, e.toString());
		}
		return invoke(method, obj, args);
	}

	private static Object invoke(Method method, Object obj, Object[] args) throws AutomationException
	{
		Class[] types = method.getParameterTypes();
		try
		{
			// Arguments are coerced in place, so the caller's array changes. The loop stops at the
			// shorter length and leaves any count mismatch for Method.invoke to reject.
			for (int i = 0; i < args.length && i < types.length; i++)
			{
				args[i] = coerce(args[i], types[i]);
			}
			return method.invoke(obj, args);
		}
		catch (InvocationTargetException e)
		{
			Throwable t = e.getTargetException();
			if (t instanceof AutomationException)
			{
				throw (AutomationException)t;
			}
			// Any other exception becomes DISP_E_EXCEPTION, with its class name as the source and
			// its message, or "null", as the description.
			throw new AutomationException(0x80020009L, t.getClass().getName(), String.valueOf(t.getMessage())); // DISP_E_EXCEPTION
		}
		catch (IllegalAccessException e)
		{
			throw new AutomationException(0x80020003L, e.toString());
		}
		catch (IllegalArgumentException e)
		{
			throw new AutomationException(0x80020005L, e.toString()); // DISP_E_TYPEMISMATCH
		}
	}

	// a VARIANT's number as the primitive or wrapper type the parameter takes
	private static Object coerce(Object value, Class type)
	{
		// For a primitive parameter isInstance is always false, so an Integer passed for an int is
		// rebuilt as an equal Integer. Narrowing follows Java's conversions: a Double 3.9 for an
		// int gives 3, and a Long 4294967297 gives 1.
		if (!(value instanceof Number) || type.isInstance(value))
		{
			return value;
		}
		Number n = (Number)value;
		if (type == Integer.TYPE || type == Integer.class)
			return new Integer(n.intValue());
		if (type == Long.TYPE || type == Long.class)
			return new Long(n.longValue());
		if (type == Short.TYPE || type == Short.class)
			return new Short(n.shortValue());
		if (type == Byte.TYPE || type == Byte.class)
			return new Byte(n.byteValue());
		if (type == Double.TYPE || type == Double.class)
			return new Double(n.doubleValue());
		if (type == Float.TYPE || type == Float.class)
			return new Float(n.floatValue());
		return value;
	}
}
