/*
 * Runs this class's main in a child JVM. The child exports an object, adds references to it, runs
 * ShutdownHook directly, and prints the reference count from before the hook and whether the
 * registry still holds the object. The parent reads the child's last line and checks both.
 */
package com.lantelio.jintegra;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

import org.junit.jupiter.api.Test;

// At shutdown the ShutdownHook gives back every reference the client side
// holds; its own JVM, since it ends every exporter's references for good.
class ShutdownHookTest {
	static final Uuid IID = new Uuid("5d0e0000-0000-1111-2222-333344445555");

	// the child: a reference to an object this JVM exports, then the hook
	public static void main(String[] args) throws Exception {
		StdObjRef ref = Loopback.export(new Object(), IID);
		// Adds 2 references on top of those the export took; the parent expects the count read
		// next to be 7.
		ref.addRef(2, null);
		long held = ObjectRegistry.findByUuid(ref.ipid).refCount;
		// Called directly rather than installed, so its effect can be printed before the JVM
		// exits.
		new ShutdownHook().run();
		System.out.println(held + " " + (ObjectRegistry.findByUuid(ref.ipid) == null ? "released" : "held"));
		// System.exit ends the child whatever threads are left running.
		System.exit(0);
	}

	@Test
	void theHookReleasesEveryReferenceHeld() throws Exception {
		// Uses the same java binary and class path as the running tests; the child's stderr goes
		// to the test output, so its failures show.
		Process p = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
				"-cp", System.getProperty("java.class.path"), ShutdownHookTest.class.getName()).redirectError(ProcessBuilder.Redirect.INHERIT).start();
		BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
		String last = null;
		// Only the last line counts, so anything printed before the result is ignored.
		for (String line; (line = in.readLine()) != null;)
			last = line;
		p.waitFor();
		assertEquals("7 released", last);
	}
}
