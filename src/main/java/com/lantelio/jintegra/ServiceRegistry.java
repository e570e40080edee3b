/*
 * Only logs: one RPC_LISTENER_STARTED message for each string binding that LocalConnectionHandler
 * returns.
 */
package com.lantelio.jintegra;

// Announces the DCOM services of this JVM once they listen.
final class ServiceRegistry
{
	static void initialize()
	{
		String[] bindings = LocalConnectionHandler.getStringBindings();
		for (int i = 0; i < bindings.length; i++)
			Log.logInfo(ErrorMessages.translate(ErrorMessages.RPC_LISTENER_STARTED, bindings[i]));
	}
}
