/*
 * Base for objects that render to a PrintWriter. The final write overloads adapt a Writer, a file
 * name or an OutputStream to the one abstract method.
 */
package com.caldelin.htmlutils;

import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Writer;

public abstract class HTMLDynamicObject {

	public final void write(Writer writer) throws Exception { 
		PrintWriter out = writer instanceof PrintWriter ? (PrintWriter) writer : new PrintWriter(writer);
		write(out); 
	}
	
	public final void write(String fileName) throws Exception {
		PrintWriter stream = new PrintWriter(fileName);
		// The finally block closes the file even when rendering throws.
		try { write(stream); } finally { stream.close(); }
	}
	
	public final void write(OutputStream stream) throws Exception {
		PrintWriter out = new PrintWriter(stream);
		write(out);
		// The stream belongs to the caller and is not closed here, so flushing pushes out the
		// PrintWriter's buffered text.
		out.flush();
	}

	public abstract void write(PrintWriter out) throws Exception;
	
}
