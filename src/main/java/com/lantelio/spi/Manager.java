/*
 * Maps a service interface of this package to a new instance of its default implementation by
 * reflection. get takes whichever argument is an interface declared in this same package, looks
 * its name up in the defaults table, and calls that class's no-argument constructor, even one that
 * is not public. Interfaces missing from the table, such as Translate or License, give null.
 */
package com.lantelio.spi;

import java.lang.reflect.Constructor;

/**
 * Finds the implementation of a service interface. Of its two arguments the
 * one that is an interface of this package names the service; the other is
 * the class that asks.
 */
public class Manager {
   // service interface, then the class that implements it by default
   private static final String[][] defaults = {
      { "com.lantelio.spi.Executor", "com.lantelio.jintegra.ExecutorImpl" },
      { "com.lantelio.spi.PDUManager", "com.lantelio.jintegra.PDUManagerImpl" },
      { "com.lantelio.spi.PropertySource", "com.lantelio.jintegra.PropertySourceImpl" },
      { "com.lantelio.spi.Logger", "com.lantelio.jintegra.LoggerImpl" },
      { "com.lantelio.spi.DES", "com.lantelio.jintegra.DESImpl" } };

   public static Object get(Class first, Class second) {
      // If first fails the test, second is taken without being checked.
      Class spi = first.isInterface() && first.getPackage() == Manager.class.getPackage() ? first : second;
      for (int i = 0; i < defaults.length; i++) {
         if (defaults[i][0].equals(spi.getName())) {
            try {
               Constructor c = Class.forName(defaults[i][1]).getDeclaredConstructor();
               c.setAccessible(true);
               return c.newInstance();
            } catch (Exception e) {
               // Any reflection failure becomes an unchecked exception carrying only the cause's
               // toString.
               throw new RuntimeException(e.toString());
            }
         }
      }
      return null; // no implementation, e.g. no Translate: texts stay as they are
   }
}
