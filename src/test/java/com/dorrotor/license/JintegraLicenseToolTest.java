/*
 * Builds a one-entry jar in a temporary directory and runs JintegraLicenseTool's main in a child
 * JVM with the arguments cmd and x.jar. It expects exit code 0, an IllegalArgumentException from
 * the constructor printed to stderr, and the jar's bytes unchanged.
 */
package com.dorrotor.license;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The license tool starts on a jar and leaves it as it was. */
class JintegraLicenseToolTest
{
	@TempDir
	File dir;

	@Test
	void toolStartsOnAJarAndStopsAtItsTempDirectoryProperty() throws Exception
	{
		File jar = new File(dir, "x.jar");
		Manifest manifest = new Manifest();
		manifest.getMainAttributes().putValue("Manifest-Version", "1.0");
		// The manifest is written by the constructor, and close finishes the jar before its bytes
		// are captured.
		JarOutputStream out = new JarOutputStream(new FileOutputStream(jar), manifest);
		out.putNextEntry(new JarEntry("a.txt"));
		out.write("a".getBytes());
		out.close();
		byte[] before = Files.readAllBytes(jar.toPath());

		ChildJvm child = ChildJvm.run(dir, JintegraLicenseTool.class.getName(), "cmd", "x.jar");

		// the constructor reads a property whose name is a hidden string
		assertEquals(0, child.exitCode);
		assertTrue(child.err.contains("java.lang.IllegalArgumentException"), child.err);
		assertTrue(child.err.contains("JintegraLicenseTool.<init>"), child.err);
		// The byte comparison shows that the tool wrote nothing to the jar before failing.
		assertArrayEquals(before, Files.readAllBytes(jar.toPath()));
	}
}
