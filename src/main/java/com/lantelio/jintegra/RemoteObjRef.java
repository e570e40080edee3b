/*
 * Lets code holding any generated proxy reach the Dispatch underneath it.
 */
package com.lantelio.jintegra;

/** Implemented by the generated proxies of remote interfaces: the Dispatch behind them. */
public interface RemoteObjRef
{
	Dispatch getJintegraDispatch();
}
