/*
 * Runs the one-time setup of Dispatch as a PrivilegedAction in a fixed order: prepare Dispatch,
 * get an executor from Manager using the executor and manager classes, install and configure that
 * executor, then call completeInit. run always returns null and signals failure only by throwing.
 */
package com.lantelio.jintegra;

import com.lantelio.spi.Executor;
import com.lantelio.spi.Manager;

import java.security.PrivilegedAction;

class ThreadManagerInit implements PrivilegedAction {
  static Class executorClass = Executor.class;
  static Class managerClass = ThreadManagerInit.class;

  public Object run() {
    try {
      Dispatch.prepare();
    }
    catch(RuntimeException re) {
      System.out.println(re);
      // Rethrows as a plain RuntimeException that carries only the message, after printing the
      // original exception to standard output.
      throw new RuntimeException(re.getMessage());
    }
    // Both class fields start non-null, so loadClass runs only if a field has been set to null,
    // and the loaded class is then cached in that field.
    Executor ex=(Executor)Manager.get(
      executorClass == null ?
        (executorClass = loadClass(decodeClassName("")))
        :
        executorClass,
      managerClass== null ?
        (managerClass= loadClass(decodeClassName("")))
        :
        managerClass

    );
    Dispatch.setExecutor(ex);
    // Checked right after setExecutor, so a null from Manager.get stops setup before the timeout
    // is set or completeInit runs.
    if(Dispatch.getExecutor()==null) {
      throw new RuntimeException(ErrorMessages.NO_SPI_THREAD_MANAGER);
    }
    Dispatch.getExecutor().setIdleThreadTimeout(SystemSettings.readTimeoutMillis());
    Dispatch.completeInit();
    return null;
  }
  static Class loadClass(String name) {
    try {
      return Class.forName(name);
    }
    catch(ClassNotFoundException cnf) {
      // Turns the checked exception into an Error that keeps the message, so callers such as run
      // need no throws clause.
      throw new NoClassDefFoundError(cnf.getMessage());
    }
  }
  // XOR-decodes an embedded class name with a 5-character rolling key
  private static String decodeClassName(String str) {
     char[] chs = str.toCharArray();
     int len = chs.length;
    for(int i=0;i<len;i++) {
      switch(i % 5) {
        case 0: chs[i] ^= 0x3d; break;
        case 1: chs[i] ^= 0x32; break;
        case 2: chs[i] ^= 0x3c; break;
        case 3: chs[i] ^= 0x10; break;
        case 4: chs[i] ^= 0x4a; break;
      }
    }
    return new String(chs);
  }
}
