/*
 * Gives the caller's domain and user name, and whether the caller authenticated;
 * Executor.executeOnce takes these alongside a task.
 */
package com.lantelio.spi;

/** Who made the call being served. */
public interface CallerCredentials {
   String getCallerDomain();

   String getCallerUser();

   boolean isCallerAuthenticated();
}
