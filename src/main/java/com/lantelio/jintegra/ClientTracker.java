/*
 * Keeps a process-wide count of active clients that is read, raised and lowered only while holding
 * one static lock. canIAllowClient admits a client by raising the count, but only while it is
 * below the caller's limit. removeConnection lowers it again, never below zero. The static
 * initializer registers a single instance with Cleaner, so objectUnreferenced also lowers the
 * count for each unreferenced object whose class name lacks a fixed prefix.
 */
package com.lantelio.jintegra;

class ClientTracker
    implements Unreferenced
{
    private static Integer activeCount = new Integer(0);
    private static Object lock = new Object();

    private ClientTracker()
    {
    }

    /**
     * Called through the Cleaner registration made in the static block; objects whose class name
     * starts with the decoded prefix leave the count unchanged.
     */
    public void objectUnreferenced(Object obj)
    {
        String str = obj.getClass().getName();

        if (!str.startsWith(decode("")))
            removeConnection();
    }

    protected static int getCurrenyActiveObjects()
    {
        synchronized (lock)
        {
            return activeCount.intValue();
        }
    }

    /**
     * The test and the increment share one lock, so two callers cannot both take the last free
     * slot; with limit 2 and a count of 1 this returns true and sets the count to 2, and the next
     * call returns false.
     */
    protected static boolean canIAllowClient(int limit)
    {
        synchronized (lock)
        {
            try
            {
                if (activeCount.intValue() < limit)
                {
                    activeCount = new Integer(activeCount.intValue() + 1);

                    return true;
                }
            }
            catch (Exception ex)
            {
                // Exception throwing not expected
            }

            return false;
        }
    }

    protected static void removeConnection()
    {
        synchronized (lock)
        {
            try
            {
                // Keeps the count at zero or above: from 0 the test is -1 >= 0, which is false, so
                // extra releases do nothing.
                if ((activeCount.intValue() - 1) >= 0)
                {
                    activeCount = new Integer(activeCount.intValue() - 1);
                }
            }
            catch (Exception ex)
            {
                // Exception throwing not expected
            }
        }
    }

    // Restores an XOR-masked string literal.
    private static String decode(String s) {
        char[] chars = s.toCharArray();
        for (int i = 0, length = chars.length; i < length; i++)
            chars[i] ^= "\032\t-[g".charAt(i % 5);
        return new String(chars);
    }

    private static ClientTracker instance = null;

    /**
     * Runs once when the class loads, so the listener exists before any client is counted.
     */
    static
    {
        instance = new ClientTracker();

        Cleaner.addUnreferencedListener(instance);
    }
}
