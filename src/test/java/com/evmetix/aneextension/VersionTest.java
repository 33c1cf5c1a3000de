/*
 * Captures standard output while GetVersionCode.main runs, restores the stream in finally even if
 * main throws, and expects exactly 1.0.3 once the output is trimmed.
 */
package com.evmetix.aneextension;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

import air.com.bolan.assistant.GetVersionCode;

public class VersionTest {

	@Test
	public void printsTheVersion() {
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buffer));
		try {
			GetVersionCode.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		assertEquals("1.0.3", buffer.toString().trim());
	}
}
