/*
 * Runs Executable tasks on daemon ExecutorThread workers that are picked in one of three ways. A
 * null context uses an uncapped pool of non-persistent threads. A non-null context in keyed mode
 * gets one persistent thread per context, so all of its tasks go to that thread. Any other context
 * uses a shared pool of persistent threads capped at maxThreads, and callers block until a thread
 * is free. releaseThread moves a worker from the busy list to the idle list of its pool, and
 * removeThread drops it from the bookkeeping. This object's monitor guards all lists, and
 * releaseThread's notify wakes callers blocked in acquireSharedThread.
 */
package com.lantelio.jintegra;

public class ExecutorImpl implements com.lantelio.spi.Executor {

    private boolean keyedMode;

    /**
     * Keyed-mode registry from each context object to its own thread; its size is the count
     * checked against maxThreads.
     */
    private java.util.Hashtable threadsByContext;

    /**
     * Inverse of threadsByContext, also used by the current-thread context accessors with
     * Thread.currentThread() as the key.
     */
    private java.util.Hashtable contextsByThread;

    private java.util.Vector busyThreads;

    private java.util.Vector idleThreads;

    private java.util.Vector busyOnceThreads;

    private java.util.Vector idleOnceThreads;

    /**
     * Numbers the names of keyed threads; shared-pool threads use threadNameCounter instead.
     */
    private int keyedThreadCount;

    /**
     * Passed to each ExecutorThread constructor, so a change only reaches threads created
     * afterwards.
     */
    private long idleThreadTimeout;

    private int maxThreads;

    private long threadNameCounter;

    public ExecutorImpl() {
        this.keyedMode = SystemSettings.useKeyedThreads();
        this.threadsByContext = new java.util.Hashtable();
        this.contextsByThread = new java.util.Hashtable();
        this.busyThreads = new java.util.Vector();
        this.idleThreads = new java.util.Vector();
        this.busyOnceThreads = new java.util.Vector();
        this.idleOnceThreads = new java.util.Vector();
        this.maxThreads = SystemSettings.getMaxThreads();
        this.threadNameCounter = 0L;
    }

    /**
     * When Dispatch.flowFlag is false, each persistent-thread branch returns after its first
     * cleanup, so a keyed thread is only unmapped and a shared one only leaves the shared lists;
     * when it is true, control falls through and clears every list. A keyed thread with no mapped
     * context returns at once.
     */
    synchronized void removeThread(ExecutorThread executorthread) {
        boolean flag = Dispatch.flowFlag;
        if (executorthread.persistent) {
            if (keyedMode) {
                Object obj = contextsByThread.remove(executorthread);
                if (obj == null)
                    return;
                threadsByContext.remove(obj);
                if (!flag)
                    return;
            }
            busyThreads.removeElement(executorthread);
            idleThreads.removeElement(executorthread);
            if (!flag)
                return;
        }
        busyOnceThreads.removeElement(executorthread);
        idleOnceThreads.removeElement(executorthread);
    }

    /**
     * removeElement succeeds only for a thread that is currently busy, so releasing the same
     * thread twice cannot add it to an idle list twice.
     */
    void releaseThread(ExecutorThread executorthread) {
        if (executorthread.persistent) {
            boolean flag = false;
            synchronized (this) {
                if (busyThreads.removeElement(executorthread)) {
                    flag = true;
                    idleThreads.addElement(executorthread);
                    // Wakes one caller waiting in acquireSharedThread now that the busy count has
                    // dropped.
                    notify();
                }
            }
        } else {
            // No notify is needed here because acquireOnceThread never waits.
            synchronized (this) {
                if (busyOnceThreads.removeElement(executorthread))
                    idleOnceThreads.addElement(executorthread);
            }
        }
    }

    // Waits until fewer than maxThreads shared threads are busy, then reuses an idle one or creates a new one.
    private synchronized ExecutorThread acquireSharedThread() {
        // The loop goes on only while Dispatch.flowFlag is false; an InterruptedException is
        // swallowed and the condition checked again, so the method never returns null.
        boolean flag = Dispatch.flowFlag;
        while (true) {
            if (busyThreads.size() != maxThreads && !flag) {
                ExecutorThread executorthread;
                if (idleThreads.size() != 0) {
                    // Idle threads are reused from the front of the list, so the one released
                    // earliest goes first.
                    executorthread = (ExecutorThread) idleThreads.firstElement();
                    idleThreads.removeElementAt(0);
                } else {
                    executorthread = new ExecutorThread(idleThreadTimeout, this, true);
                    executorthread.setDaemon(true);
                    executorthread.setName((new StringBuffer(String.valueOf(xorDecode("")))).append(threadNameCounter++).toString());
                }
                busyThreads.addElement(executorthread);
                return executorthread;
            }
            try {
                wait();
            } catch (InterruptedException interruptedexception) {
            }
        }
    }

    /**
     * Unlike the shared pool there is no cap and no waiting: an idle non-persistent thread is
     * reused or a new one is made.
     */
    private synchronized ExecutorThread acquireOnceThread() {
        ExecutorThread executorthread = null;
        if (idleOnceThreads.size() != 0) {
            executorthread = (ExecutorThread) idleOnceThreads.firstElement();
            idleOnceThreads.removeElementAt(0);
        } else {
            executorthread = new ExecutorThread(idleThreadTimeout, this, false);
            executorthread.setDaemon(true);
            executorthread.setName(xorDecode(""));
        }
        busyOnceThreads.addElement(executorthread);
        return executorthread;
    }

    /**
     * Returns false only in keyed mode, when a new context would exceed maxThreads; the
     * null-context and shared-pool paths always return true, the shared path possibly after
     * blocking.
     */
    public boolean executeOnce(com.lantelio.spi.Executable executable, Object obj, com.lantelio.spi.CallerCredentials callercredentials) {
        ExecutorThread executorthread;
        if (obj == null) {
            executorthread = acquireOnceThread();
            executorthread.submit(executable, callercredentials);
            // A reused idle thread is already running, so start is called only on a new one;
            // starting a thread twice throws IllegalThreadStateException.
            if (executorthread.isAlive()) {
                return true;
            }
            executorthread.start();
            return true;
        }
        if (keyedMode) {
            synchronized (this) {
                executorthread = (ExecutorThread) threadsByContext.get(obj);
                if (executorthread == null) {
                    // With maxThreads 4 and four contexts already mapped, a fifth distinct context
                    // is refused, while each of the four keeps its own thread.
                    if (threadsByContext.size() >= maxThreads)
                        return false;
                    executorthread = new ExecutorThread(idleThreadTimeout, this, true);
                    executorthread.setDaemon(true);
                    executorthread.setName((new StringBuffer(String.valueOf(xorDecode("")))).append(keyedThreadCount++).toString());
                    executorthread.start();
                    threadsByContext.put(obj, executorthread);
                    contextsByThread.put(executorthread, obj);
                }
            }
            // Enqueueing happens outside the lock, after the thread exists and both map entries
            // are in place.
            executorthread.enqueue(executable, callercredentials);
            return true;
        }
        executorthread = acquireSharedThread();
        if (executorthread == null) {
            return false;
        }
        executorthread.enqueue(executable, callercredentials);
        if (executorthread.isAlive()) {
            return true;
        }
        executorthread.start();
        return true;
    }

    /**
     * Returns null when the current thread has no entry; this map also holds the keyed threads'
     * entries.
     */
    public Object getCurrentThreadContext() {
        return contextsByThread.get(Thread.currentThread());
    }

    public void setCurrentThreadContext(Object obj) {
        contextsByThread.put(Thread.currentThread(), obj);
    }

    public void clearCurrentThreadContext() {
        contextsByThread.remove(Thread.currentThread());
    }

    /**
     * The repeating thread is non-persistent and goes into no list, so no pool cap applies to it;
     * its name ends with the executable's toString.
     */
    public void executeRepeatedly(com.lantelio.spi.Executable executable, long interval) {
        ExecutorThread executorthread = new ExecutorThread(idleThreadTimeout, this, false);
        executorthread.setDaemon(true);
        executorthread.setName((new StringBuffer(String.valueOf(xorDecode("")))).append(executable).toString());
        executorthread.submitRepeating(executable, interval, null);
        executorthread.start();
    }

    /**
     * Only asks the thread to shut down; the map entries stay until removeThread unmaps them.
     */
    public void releaseThreadContext(Object obj) {
        ExecutorThread executorthread = (ExecutorThread) threadsByContext.get(obj);
        if (executorthread == null)
            return;
        executorthread.shutdown();
    }

    /**
     * Starts a daemon thread with no task, which ends at once; any Throwable from creating or
     * starting it, such as a SecurityException, makes this return false.
     */
    public boolean isThreadingAvailable() {
        try {
            Thread thread = new Thread(xorDecode(""));
            thread.setDaemon(true);
            thread.start();
        } catch (Throwable throwable) {
            return false;
        }
        return true;
    }

    public void setIdleThreadTimeout(long timeout) {
        idleThreadTimeout = timeout;
    }

    /**
     * XORs each char with a key char chosen by its position modulo 5 (position 7 uses case 2), so
     * applying it twice gives back the input.
     */
    private static String xorDecode(String s) {
        char ac[] = s.toCharArray();
        int i = ac.length;
        for (int j = 0; j < i; j++) {
            char c;
            switch (j % 5) {
                case 0:
                    c = 'y';
                    break;

                case 1:
                    c = '\n';
                    break;

                case 2:
                    c = '\004';
                    break;

                case 3:
                    c = ':';
                    break;

                default:
                    c = 'y';
                    break;
            }
            ac[j] = (char) (ac[j] ^ c);
        }

        return new String(ac);
    }

}
