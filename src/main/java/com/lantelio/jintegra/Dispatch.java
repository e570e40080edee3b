package com.lantelio.jintegra;

import com.lantelio.spi.Executor;

import java.security.AccessController;

/** Base of the proxies of remote objects; holds the runtime's shared state. */
public class Dispatch {
   // the code's control flags: always false
   static boolean flowFlag, branchFlag, alternateFlow, controlFlag;

   static String versionInfo = ErrorMessages.INTERNAL_VERSION;

   private static Executor executor;
   private static boolean executorStarted;

   /** The thread pool, installed by ThreadManagerInit on first use. */
   static synchronized Executor getExecutor() {
      if (executor == null && !executorStarted) {
         executorStarted = true;
         AccessController.doPrivileged(new ThreadManagerInit());
      }
      return executor;
   }

   static void setExecutor(Executor newExecutor) {
      executor = newExecutor;
   }

   /** Nothing to prepare: the native (in-process COM) mode needs a Windows host. */
   static void prepare() {
   }

   static void completeInit() {
   }

   static boolean isBackgroundReleaseEnabled() {
      return getExecutor().isThreadingAvailable();
   }

   static boolean isNativeMode() {
      return false;
   }

   static boolean isNativeAvailable(boolean check) {
      return false;
   }
}
