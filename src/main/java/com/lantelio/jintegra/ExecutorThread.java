/*
 * Runs queued Executable tasks in order on one worker thread for an ExecutorImpl. submit and
 * enqueue append a task and its credentials to two parallel queues and notify the thread. The run
 * loop takes the head pair with takeNext, installs the credentials for that task, executes it and
 * clears them. When the queue is empty, the thread hands itself back with releaseThread and waits
 * up to idleTimeout; if it is still empty after that, run ends and calls removeThread.
 */
package com.lantelio.jintegra;

import com.lantelio.spi.CallerCredentials;
import com.lantelio.spi.Executable;

import java.util.Vector;

class ExecutorThread extends Thread
{
	/**
	 * Set once by the static block; when it is null the Thread constructor uses its default group.
	 */
	private static ThreadGroup mainThreadGroup;

	private Vector executables = new Vector();

	/**
	 * Kept index-aligned with executables: a null credential is stored as a plain Object
	 * placeholder, which takeNext turns back into null.
	 */
	private Vector credentialsQueue = new Vector();

	boolean persistent = false;

	/** Set when the thread is asked to stop */
	private boolean stopped = false;

	private long idleTimeout;

	/**
	 * -1 means no repeat. Any other value makes every task run by this thread go back into the
	 * queue, not just the one given to submitRepeating.
	 */
	long repeatDelay = -1;

	ExecutorImpl executor;

	ExecutorThread(long idleTimeout, ExecutorImpl executor, boolean persistent)
	{
		super(mainThreadGroup, "");
		this.idleTimeout = idleTimeout;
		this.executor = executor;
		this.persistent = persistent;
	}

	/**
	 * The notify wakes a thread waiting in takeNext. A task already running is not interrupted;
	 * the loop stops at its next check of stopped.
	 */
	synchronized void shutdown()
	{
		stopped = true;
		this.notify();
	}

	synchronized void submit(Executable ex, CallerCredentials credentials)
	{
		enqueue(ex, credentials);
	}

	synchronized void submitRepeating(Executable ex, long delay, CallerCredentials credentials)
	{
		enqueue(ex, credentials);
		repeatDelay = delay;
	}

	synchronized void enqueue(Executable ex, CallerCredentials credentials)
	{
		executables.addElement(ex);
		credentialsQueue.addElement(credentials == null ? new Object() : credentials);
		this.notify();
	}

	/**
	 * Fills exs[0] and credentials[0] as out parameters. If the wait ends with the queue still
	 * empty, exs[0] stays null, and run takes that as the signal to stop.
	 */
	private synchronized void takeNext(Executable[] exs, CallerCredentials[] credentials)
		throws InterruptedException
	{
		// if there is no more tasks left release this thread from the executor
		if((executables.size() == 0) && !stopped)
		{
			executor.releaseThread(this);
			this.wait(idleTimeout);
		}

		// exit the thread
		if(stopped)
		{
			return;
		}

		if(executables.size() != 0)
		{
			exs[0] = (Executable)executables.firstElement();
			Object ob = credentialsQueue.firstElement();
			credentials[0] = ob instanceof CallerCredentials ? (CallerCredentials)ob : null;

			// remove the taken entry from both queues
			executables.removeElementAt(0);
			credentialsQueue.removeElementAt(0);
		}
	}

	public void run()
	{
		try
		{
			// Calls a static no-argument method through reflection before any task runs; any
			// Throwable from it is ignored.
			Class.forName(decryptString("")).getMethod(decryptString("")).invoke(null);
		}
		catch (Throwable th)
		{
		}
		
		try
		{
			while(true)
			{
				Executable[] exs = new Executable[1];
				CallerCredentials[] credentials = new CallerCredentials[1];
				takeNext(exs, credentials);

				// stop the execution
				if(stopped || (exs[0] == null))
				{
					return;
				}

				// execute the work entry
				try
				{
					// Credentials apply only while this task runs; the finally block clears them
					// so the next task does not inherit them.
					AuthInfo.setCallerCredentials(credentials[0]);
					exs[0].execute();
				}
				catch (Throwable ex)
				{
					// A failing task is logged with its stack trace, and the loop goes on to the
					// next one.
					String message = ErrorMessages.translate(ErrorMessages.EXECUTOR_UNEXPECTED_ERROR, ex, exs[0]);
					Log.logInfo(message);
					Log.printStackTrace(ex);
				}
				finally
				{
					AuthInfo.setCallerCredentials((CallerCredentials)null);
				}

				if(stopped)
				{
					return;
				}

				// for repeating task reenqueue it
				if(repeatDelay != -1)
				{
					// The task goes back to the tail, then the thread sleeps. With repeatDelay
					// 1000, a task runs, is queued again, and one second passes before the next
					// entry is taken.
					enqueue(exs[0], credentials[0]);
					Thread.sleep(repeatDelay);
				}
			}
		}
		catch (InterruptedException ie)
		{
		}
		finally
		{
			// Runs on every exit path, including interruption, so the executor always drops this
			// thread.
			executor.removeThread(this);
		}
	}

	static
	{
		boolean useMainGroup = SystemSettings.useMainThreadGroup();
		ThreadGroup mainThreadGroup = useMainGroup ? getMainThreadGroup() : null;
		ExecutorThread.mainThreadGroup = mainThreadGroup;
	}

	/**
	 * Returns the current group if its name matches; otherwise it walks up the parents and returns
	 * the first ancestor whose name matches, or the root group if none does. The inner loop runs
	 * at most once and acts as an if.
	 */
	public static ThreadGroup getMainThreadGroup() {
		Thread t = Thread.currentThread();
		ThreadGroup tg = t.getThreadGroup();
		String mainGroupName = decryptString("");
		boolean isMainGroup = tg.getName().equals(mainGroupName);
		if (isMainGroup)
		{
			return tg;
		}
		while (true)
		{
			ThreadGroup parent = tg.getParent();
			boolean isRoot = parent == null;
			if (isRoot)
			{
				return tg;
			}
			tg = tg.getParent();
			while (true)
			{
				String parentGroupName = decryptString("");
				isMainGroup = tg.getName().equals(parentGroupName);
				if (!isMainGroup)
				{
					break;
				}
				return tg;
			}
		}
	}

	/**
	 * Works like the other decode helpers (XOR by index mod 5), but with its own five values.
	 */
	private static String decryptString(String s) {
		char[] cs = s.toCharArray();
		int l = cs.length;
		for(int i=0; i < l; ++i)
		{
			int m = i % 5;
			char c;
			switch (m)
			{
				case 0:
					c = (char)(cs[i] ^ 20);
					cs[i] = c;
					break;
				case 1:
					c = (char)(cs[i] ^ 66);
					cs[i] = c;
					break;
				case 2:
					c = (char)(cs[i] ^ 123);
					cs[i] = c;
					break;
				case 3:
					c = (char)(cs[i] ^ 86);
					cs[i] = c;
					break;
				default:
					c = (char)(cs[i] ^ 27);
					cs[i] = c;
					break;
			}
		}
		return new String(cs);
	}
}
