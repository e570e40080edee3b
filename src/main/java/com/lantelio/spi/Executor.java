/*
 * Runs Executable tasks either once, with a context and caller credentials and returning a
 * boolean, or repeatedly at an interval. It also keeps a per-thread context object that can be
 * read, set, cleared and released, and sets how long idle threads live.
 */
package com.lantelio.spi;

/** The thread pool that runs incoming calls and background tasks. */
public interface Executor {
   boolean executeOnce(Executable executable, Object context, CallerCredentials credentials);

   void executeRepeatedly(Executable executable, long interval);

   Object getCurrentThreadContext();

   void setCurrentThreadContext(Object context);

   void clearCurrentThreadContext();

   void releaseThreadContext(Object context);

   boolean isThreadingAvailable();

   void setIdleThreadTimeout(long timeout);
}
