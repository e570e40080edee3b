/*
 * Checks a license by calling, through reflection, a method named by a stored object on a stored
 * target object, passing it two StringBuffers. setTargetAndMethod must run before check, or the
 * null target fails inside check's try block. A false precondition and every failure during lookup
 * or invocation end in a LicenseException.
 */
package com.dorrotor.license;

import com.lantelio.spi.License;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/*
 * License that delegates the check, via reflection, to a named method
 * of a target object taking two StringBuffer arguments.
 */

public class ReflectiveLicense implements License {
    public ReflectiveLicense() {
    }
    
    /**
     * methodName must be a String by the time check runs; otherwise the cast in check fails and is
     * reported as a LicenseException.
     */
    protected void setTargetAndMethod(Object target, Object methodName) {
        this.target = target;
        this.methodName = methodName;        
    }
    
    /**
     * This one type fills both parameter slots. It is set when the class is initialized, so the
     * loadClass branches in check run only if something sets it to null.
     */
    static Class classSbSb = StringBuffer.class;

    /**
     * Returns true only when the invoked method returns normally. The method's own return value is
     * ignored.
     */
    public boolean check(boolean valid, StringBuffer buf, StringBuffer authBf) {
        if (!valid) 
           throw new LicenseException(xorDecode(""));

        try {
            Class targetClass = target.getClass();
            Class[] argTypeClasses = new Class[2];
            argTypeClasses[0] = (classSbSb == null ?
                    classSbSb = loadClass(xorDecode("")) : classSbSb);
            argTypeClasses[1] = (classSbSb == null ?
                    classSbSb = loadClass(xorDecode("")) : classSbSb);
            // getMethod finds only public methods, including inherited ones, whose two parameters
            // are exactly StringBuffer.
            Method m = targetClass.getMethod((String) methodName, argTypeClasses);
            Object[] methodArgs = {buf, authBf};    
            m.invoke(target, methodArgs);
            return true;
        } catch (Throwable t) {
            JintegraHelpers.logError( t );
            if( t instanceof LicenseException )
                throw new LicenseException( t.getMessage() );
            else if( t instanceof InvocationTargetException ){
                InvocationTargetException iTE = ( InvocationTargetException )t;
                JintegraHelpers.logError( iTE.getTargetException() );
                if( iTE.getTargetException() instanceof LicenseException )
                    throw new LicenseException( iTE.getTargetException().getMessage() );
            }
            throw new LicenseException(xorDecode(""));
        }//end catch
    }

    /**
     * The NoClassDefFoundError thrown here is still caught by check's Throwable handler.
     */
    static Class loadClass(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
    
    // Decodes a string obfuscated with a repeating five-value XOR key.
    private static String xorDecode(String strparam_) {
        String strRet__ = null;
        char[] passCharArray = strparam_.toCharArray();
        final int nSize   = passCharArray.length;
        // The key repeats by position, so index 0 and index 5 both use 10. Since XOR undoes
        // itself, applying the same key twice restores the input.
        for(int i=0;i<nSize;i++){
            int key;
            switch (i % 5) {
                case 0:
                    key = 10;
                    break;
                case 1:
                    key = 36;
                    break;
                case 2:
                    key = 86;
                    break;
                case 3:
                    key = 78;
                    break;
                default:
                    key = 16;
                    break;
            }
            passCharArray[i] = (char)(passCharArray[i] ^ key);
        }//end for()
        strRet__ = new String( passCharArray );
        return strRet__;
    }//end xorDecode()
    
    protected Object target = null;
    protected Object methodName = null;
}
