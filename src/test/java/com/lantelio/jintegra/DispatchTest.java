/*
 * Describes a two-method interface for a test IID, exports a Calc object, and calls it through the
 * Dispatch proxy by vtable slot. The static block registers the description before proxy() asks
 * InterfaceDesc to build a proxy for the IID. Out-values travel back through the argument array,
 * so add's sum lands in the array passed as its last argument.
 */
package com.lantelio.jintegra;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

/** A call through a typed interface of a remote object, by vtable index, over loopback. */
class DispatchTest
{
	@AfterAll
	static void closeConnections() throws Exception
	{
		Loopback.unpool();
	}

	static final Uuid IID = new Uuid("7d1e2f30-0001-4c66-8b88-0123456789ab");

	/**
	 * The Java shape of the remote interface; the descriptor below maps its methods to slots.
	 */
	public interface Calculator
	{
		int add(int a, int b) throws AutomationException;
		void fail(int code) throws AutomationException;
	}

	public static class Calc implements Calculator
	{
		public int add(int a, int b) { return a + b; }
		public void fail(int code) throws AutomationException { throw new AutomationException(code, "no"); }
	}

	static
	{
		MemberDesc add = new MemberDesc("add", new Class[] {Integer.TYPE, Integer.TYPE},
			new Param[] {new Param("a", 3, 2, 8, null, null), new Param("b", 3, 2, 8, null, null),
				new Param("result", 3, 20, 8, null, null)});
		MemberDesc fail = new MemberDesc("fail", new Class[] {Integer.TYPE},
			new Param[] {new Param("code", 3, 2, 8, null, null), new Param("", 24, 8, 0xCDCDCDCD, null, null)});
		// The first slot is 3, so add takes slot 3 and fail takes slot 4, the numbers the tests
		// pass to vtblInvoke.
		InterfaceDesc.descriptors.put(IID, new InterfaceDesc(IID, Calculator.class, null, 3, new MemberDesc[] {add, fail}));
		InterfaceDesc.register(IID);
	}

	static Dispatch proxy() throws Exception
	{
		StdObjRef ref = Loopback.export(new Calc(), IID);
		Dispatch d = (Dispatch)InterfaceDesc.createProxy(ref.queryInterface(IID, null), IID);
		return d;
	}

	@Test
	void callReturnsTheServerMethodsResult() throws Exception
	{
		// The third element is a one-slot int array that receives add's result: 2 + 40 leaves 42
		// in it.
		Object[] args = {new Integer(2), new Integer(40), new int[1]};
		proxy().vtblInvoke("add", 3, args);
		assertEquals(42, ((int[])args[2])[0]);
	}

	@Test
	void failingCallRaisesAutomationException() throws Exception
	{
		// the method's code comes back in the ORPCTHAT's error OBJREF; while that names the hidden
		// IID_IUNKNOWN the server cannot write it and faults the call instead (RPC_E_UNEXPECTED)
		assertThrows(AutomationException.class,
			() -> proxy().vtblInvoke("fail", 4, new Object[] {new Integer(0x80040005), null}));
	}
}
