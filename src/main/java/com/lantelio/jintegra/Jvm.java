/*
 * Holds this JVM's object id as a static field, starting at 1.
 */
package com.lantelio.jintegra;

/**
 * This Java VM as a COM object: the object that the JVM moniker (GetJvmMoniker) names by
 * OID, and the context of this VM's client sessions (proxies owned by a Jvm never expire).
 */
final class Jvm
{
	static long oid = 1L;
}
