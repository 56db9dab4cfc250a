/*
 * Calls the key generator in process to check the MQL line it writes. A second JVM runs it with no
 * argument to check the usage text and exit status 1.
 */
package com.lanvebex.i3dx.appsinstall;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DSLKeyGeneratorTest {

	@Test
	void writesTheKeyCommandWithSixteenDistinctCharacters(@TempDir Path dir) throws Exception {
		Path file = dir.resolve("key.mql");
		DSLKeyGenerator.main(new String[] { file.toString() });

		// MULTILINE lets ^ and $ match at line breaks, so the command can be any line of the file.
		Matcher m = Pattern.compile("^mod prog MyAppsParameters property DSLauncher_Key value \"([A-Za-z0-9]{16})\";$", Pattern.MULTILINE)
				.matcher(Files.readString(file));
		assertTrue(m.find());
		// Counting distinct characters shows that none of the sixteen repeats.
		assertEquals(16, m.group(1).chars().distinct().count());
	}

	@Test
	void wrongArgumentCountPrintsUsageAndExitsWithOne() throws Exception {
		// The child JVM reuses this JVM's binary and class path, so it can load the class under
		// test.
		Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
				System.getProperty("java.class.path"), DSLKeyGenerator.class.getName()).start();
		String err = new String(p.getErrorStream().readAllBytes());
		assertEquals(1, p.waitFor());
		assertTrue(err.startsWith("Usage:"));
	}
}
