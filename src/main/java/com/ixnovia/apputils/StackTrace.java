package com.ixnovia.apputils;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * The text of an exception's stack trace, kept so it can be stored and read back (for example
 * from a properties or error file) after the exception itself is gone.
 */
public class StackTrace {

	private final String text;
	private final String message;

	/**
	 * Captures the trace as printed by the throwable itself.
	 */
	public StackTrace(Throwable th) {
		this.text = toString(th);
		// The real message, which may hold newlines or ": "; the text constructor recovers only
		// the rest of the first line.
		this.message = th.getMessage();
	}

	/**
	 * Wraps a trace that was printed earlier. The message is taken from the first line, which
	 * printStackTrace writes as "class name: message".
	 */
	public StackTrace(String text) {
		this.text = text;
		this.message = messageOf(text);
	}

	private static String messageOf(String text) {
		if (text == null) {
			return null;
		}
		String firstLine = text;
		int eol = firstLine.indexOf('\n');
		if (eol >= 0) {
			firstLine = firstLine.substring(0, eol);
		}
		firstLine = firstLine.trim();
		// "java.lang.IllegalStateException: closed" gives "closed"; an exception without a message
		// prints no ": " and gives null.
		int sep = firstLine.indexOf(": ");
		if (sep < 0) {
			return null;
		}
		return firstLine.substring(sep + 2);
	}

	/**
	 * @return the message of the exception, or null when it had none
	 */
	public String getMessage() {
		return message;
	}

	/**
	 * @return the whole trace text
	 */
	@Override
	public String toString() {
		return text;
	}

	/**
	 * @return the stack trace that th prints, as text
	 */
	public static String toString(Throwable th) {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		th.printStackTrace(pw);
		// Flushed before the buffer is read, so no text is lost.
		pw.flush();
		return sw.toString();
	}
}
