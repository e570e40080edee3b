package com.lantelio.jintegra;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * GetJvmMoniker 127.0.0.1 port, in a child JVM (main ends with System.exit). The
 * moniker's OBJREF names IID_IDISPATCH and ACTIVATOR_IPID, both hidden (empty): writing
 * the first of them is where the program stops, after it has built the host[port] binding.
 */
class GetJvmMonikerTest
{
	@Test
	void monikerRunsUpToTheHiddenDispatchIid() throws Exception
	{
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		Process p = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"),
			"com.lantelio.jintegra.GetJvmMoniker", "127.0.0.1", "4711").redirectErrorStream(true).start();
		InputStream in = p.getInputStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] b = new byte[4096];
		// The output is drained to end of stream before waitFor, so the child cannot block on a
		// full pipe.
		for (int n; (n = in.read(b)) > 0; )
			out.write(b, 0, n);
		// waitFor with a limit returns false if the child is still running after 60 seconds.
		assertTrue(p.waitFor(60, TimeUnit.SECONDS));
		String output = out.toString();
		assertNotEquals(0, p.exitValue(), output);
		assertTrue(output.contains("StringIndexOutOfBoundsException"), output);
		int write = output.indexOf("Uuid.writeTo");
		int objRef = output.indexOf("StdObjRef.writeObjRef");
		int main = output.indexOf("GetJvmMoniker.main");
		// Innermost frame first: the throwing Uuid.writeTo, then StdObjRef.writeObjRef, then main,
		// so the indices must rise in that order.
		assertTrue(write > 0 && write < objRef && objRef < main, output);
	}
}
