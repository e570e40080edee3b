/*
 * Links Dispatch objects built from StdObjRefs to a target, giving each one a numeric cookie.
 * registerDispatch builds a Dispatch reflectively, passes it to the target's register method, and
 * files it under the next cookie. releaseDispatch undoes this through the release method and
 * Cleaner. enumerateRefs pages through the live cookies using an enumeration kept per key across
 * calls until removeEnumerator drops it, and releases made in between are skipped.
 */
package com.lantelio.jintegra;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.Hashtable;

final class DispatchBridge
{
    Object target;

    Method registerMethod;

    Method releaseMethod;

    Object ipid;

    Constructor constructor;

    Uuid uuid;

    static long nextId = 1;

    Hashtable dispatchesById = new Hashtable();

    Hashtable enumeratorsByKey = new Hashtable();

    Object getIpid()
    {
        return this.ipid;
    }

    Uuid getUuid()
    {
        return this.uuid;
    }

    DispatchBridge(Object target, Method registerMethod, Method releaseMethod,
            Class dispatchClass, Object ipid, Uuid uuid)
        throws NoSuchMethodException
    {
        this.target = target;

        this.registerMethod = registerMethod;

        this.releaseMethod = releaseMethod;

        this.ipid = ipid;

        this.uuid = uuid;

        // The dispatch class needs a public constructor taking one argument of the class held in
        // classCache, which starts as StdObjRef; without one, NoSuchMethodException reaches the
        // caller.
        this.constructor = dispatchClass.getConstructor(classCache == null ?
            (classCache = loadClass(decode(""))) : classCache);
    }

    DispatchBridge(Object target, Method registerMethod, Method releaseMethod,
            String dispatchClassName, Object ipid, Uuid uuid)
        throws ClassNotFoundException, NoSuchMethodException
    {
        // The class loaded is the given name plus a fixed suffix, and an unknown name throws
        // ClassNotFoundException.
        this(target, registerMethod, releaseMethod, Class.forName(dispatchClassName + decode("")),
            ipid, uuid);
    }

    long registerDispatch(StdObjRef oref)
        throws InstantiationException, IllegalAccessException, InvocationTargetException
    {
        Object[] args =
        {
            oref
        };

        Dispatch obj = (Dispatch) constructor.newInstance(args);

        try
        {
            // queryInterface may leave the dispatch holding a different reference; when it does,
            // the one passed in is released here. An IOException is ignored and the dispatch is
            // still registered.
            obj.queryInterface();

            if (obj.getObjRef() != oref)
            {
                Cleaner.release(oref);
            }
        }
        catch (IOException ex)
        {
        }

        // The argument array is reused, so the register method receives the new dispatch, not the
        // raw reference.
        args[0] = obj;

        registerMethod.invoke(target, args);

        // The counter is static, so cookies rise across every bridge: the first registration
        // anywhere gets 1, the next gets 2.
        long id = nextId++;

        this.dispatchesById.put(new Long(id), obj);

        return id;
    }

    Dispatch releaseDispatch(long id)
        throws IllegalAccessException, InvocationTargetException
    {
        // Removing before the release call means a second release of the same cookie finds nothing
        // and returns null.
        Dispatch obj = (Dispatch) this.dispatchesById.remove(new Long(id));

        // a cookie that no registration gave
        if (obj == null)
        {
            return null;
        }

        Object[] args =
        {
            obj
        };

        releaseMethod.invoke(target, args);

        Cleaner.release(obj);

        return obj;
    }

    int enumerateRefs(Object enumKey, long[] cookies, StdObjRef[] refs)
        throws IOException
    {
        boolean z = Dispatch.branchFlag;
        {
            // Reusing the stored enumeration lets each call continue where the last one stopped.
            // With 5 live cookies and arrays of length 3, the first call returns 3, the next
            // returns 2, and a third returns 0.
            Enumeration enumeration = (Enumeration) this.enumeratorsByKey.get(enumKey);

            int count = this.dispatchesById.size();

            if (enumeration == null)
            {
                enumeration = this.dispatchesById.keys();

                this.enumeratorsByKey.put(enumKey, enumeration);
            }

            int i = 0;

            for (;;)
            {
                do
                {
                    if (i < cookies.length)
                    {
                        break;
                    }

                    if (!z)
                    {
                        return cookies.length;
                    }
                }
                while (z);

                if (!enumeration.hasMoreElements())
                {
                    return i;
                }

                Long cookie = (Long) enumeration.nextElement();

                // a dispatch released since the enumeration began is passed over
                Dispatch dispatch = (Dispatch) this.dispatchesById.get(cookie);

                if (dispatch == null)
                {
                    continue;
                }

                // refs is filled in step with cookies, so it must be at least as long as cookies.
                cookies[i] = cookie.longValue();

                refs[i] = dispatch.getObjRef();

                i++;
            }
        }
    }

    /**
     * The next enumerateRefs call with this key starts again from the first cookie.
     */
    void removeEnumerator(Object enumKey)
    {
        this.enumeratorsByKey.remove(enumKey);
    }

    private static Class classCache = StdObjRef.class;

    /**
     * Turns the checked ClassNotFoundException into NoClassDefFoundError, so callers need no
     * throws clause.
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

    // Restores an XOR-masked string literal.
    private static String decode(String s) {
        char[] chars = s.toCharArray();
        for (int i = 0, length = chars.length; i < length; i++)
            chars[i] ^= "AuF.y"
                        .charAt(i % 5);
        return new String(chars);
    }

}
