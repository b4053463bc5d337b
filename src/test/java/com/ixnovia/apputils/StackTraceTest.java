package com.ixnovia.apputils;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class StackTraceTest {

	@Test
	void messageIsReadBackFromAStoredTrace() {
		// error ids are stored as the exception message and parsed back from the saved trace text
		String text = StackTrace.toString(new IllegalStateException("1234"));
		StackTrace st = new StackTrace(text);
		assertEquals("1234", st.getMessage());
		assertEquals(text, st.toString());
		// A message that contains a colon is kept whole.
		assertEquals("file: x.dat", new StackTrace(StackTrace.toString(new Exception("file: x.dat"))).getMessage());
		// A trace with no message gives null; \r\n line ends are accepted.
		assertNull(new StackTrace("java.lang.NullPointerException\r\n\tat a.b(c.java:1)\r\n").getMessage());
	}
}
