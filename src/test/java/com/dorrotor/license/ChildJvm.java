/*
 * Starts this JVM's own java binary with the test class path on a given main class, sending stdout
 * and stderr to temporary files. If the child ends within 60 seconds, its exit code and both
 * outputs come back as strings. The temporary files are deleted whether or not it succeeds.
 */
package com.dorrotor.license;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Runs a main class in its own JVM, for code paths that call System.exit.
 */
class ChildJvm
{
	int exitCode;
	String out;
	String err;

	/**
	 * A null dir leaves the child in this process's working directory, as ProcessBuilder does.
	 */
	static ChildJvm run(File dir, String mainClass, String... args) throws Exception
	{
		List<String> command = new ArrayList<String>();
		command.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
		command.add("-cp");
		command.add(System.getProperty("java.class.path"));
		command.add(mainClass);
		for (String arg : args)
			command.add(arg);
		File outFile = File.createTempFile("child", ".out");
		File errFile = File.createTempFile("child", ".err");
		try {
			Process process = new ProcessBuilder(command).directory(dir)
				.redirectOutput(outFile).redirectError(errFile).start();
			// A child still running after 60 seconds is killed and fails the test.
			if (!process.waitFor(60, TimeUnit.SECONDS)) {
				process.destroyForcibly();
				throw new AssertionError("child JVM did not end");
			}
			ChildJvm result = new ChildJvm();
			result.exitCode = process.exitValue();
			result.out = Files.readString(outFile.toPath());
			result.err = Files.readString(errFile.toPath());
			return result;
		} finally {
			outFile.delete();
			errFile.delete();
		}
	}
}
