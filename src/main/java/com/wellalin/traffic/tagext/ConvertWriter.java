package com.wellalin.traffic.tagext;

import java.io.PrintWriter;
import java.io.Writer;

/**
 * Adapts any Writer to a PrintWriter so callers can use print methods on tag output.
 */
public class ConvertWriter {
	
// the output needs to be wrapped inside a PrintWriter
	public static PrintWriter toPW(Writer out) {
// handle the case where out is a PW
		if (out instanceof PrintWriter) return (PrintWriter) out;

		// The new PrintWriter wraps out, so closing it also closes the given writer.
		return new PrintWriter(out);
	}
}
