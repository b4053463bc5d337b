/*
 * Writes a GCFM command script as JSON text built by hand through a PrintWriter. The constructor
 * emits the opening brace and VERSION, and printTitleAndComment must come next because it writes
 * the header fields and opens the COMMANDS array. After that, each print command method appends
 * one object, and close ends the array and the document. The commands counter puts the separating
 * comma before every command after the first.
 */
package com.wellalin.traffic.thirdparty.gcfm;

import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.List;
import java.util.function.Supplier;

/**
 * GCFM command script writer
 * */
public class GCFMScriptWriter implements Closeable{
	private final File src;
	private final PrintWriter pw;
	
	private GCFMScriptWriter(Writer w, File f) {
		this.src = f;
		// A PrintWriter is used as given; any other writer is wrapped.
		this.pw = w instanceof PrintWriter ? (PrintWriter)w : new PrintWriter(w);
		// Writes JSON by hand; values are escaped, names are not, so quotes or backslashes in a
		// name produce invalid JSON.
		printStart();
	}
	public GCFMScriptWriter(Writer w) {
		this(w, null);
	}
	public GCFMScriptWriter(PrintStream ps) {
		this(new PrintWriter(ps), null);
	}
	/**
	 * Only this constructor records the file, which makes close release the writer it opened.
	 */
	public GCFMScriptWriter(File f) throws FileNotFoundException {
		this(new PrintWriter(f), f);
	}


	private void printStart() {
		pw.println("{");
		pw.println("\"VERSION\": 1,");
	}
	
	private void printNameValue( String name, String value ) {
		// Every header pair ends with a comma, which holds only because the COMMANDS array always
		// follows it.
		pw.println("  \"" + name + "\": \"" + ( value != null ? escape(value) : "") + "\",");
	}

	/** Escapes backslashes and double quotes so the value stays a valid JSON string. */
	private static String escape( String value ) {
		return value == null ? null : value.replace("\\", "\\\\").replace("\"", "\\\"");
	}

	/**
	 * Comment and version text are joined with ". " only when both are present; a null comment and
	 * no supplier give an empty COMMENT, and AUTHOR is left out when null.
	 */
	public void printTitleAndComment(String title, String comment, Supplier<String> versionSupplier, String author) {
		StringBuilder c = new StringBuilder();
		
		if( comment != null )
			c.append(comment);
		
		if( versionSupplier != null ) {
			if( c.length() > 0 )
				c.append(". ");
			c.append(versionSupplier.get());
		}
		
		printNameValue("TITLE", title);
		printNameValue("COMMENT", c.toString());

		if( author != null )
			printNameValue("AUTHOR", author);
		
		pw.println( "  \"COMMANDS\": [");
		pw.flush();
	}
	
	private int commands = 0;
	
	/**
	 * addTrailingComma must be true exactly when the caller writes more members before
	 * closeCommand; otherwise the object gets a dangling comma or two members with none between
	 * them.
	 */
	private void openCommand( String NAME, String COMMENT, boolean addTrailingComma ) {
		if( commands > 0 )
			pw.println(",");
		
		commands++;

		pw.print( "    {");
		pw.print( "    \"NAME\": \"" + NAME + "\"" );
		if( COMMENT != null ) {
			pw.println( ",");
			pw.println( "      \"COMMENT\": \"" + escape(COMMENT)+ "\"");
		}
		if( addTrailingComma ) {
			pw.println(",");
		}
	}
	
	private void closeCommand( int padBlanks ) {
		for( int i = 0; i < padBlanks; i++ ) pw.print(' ');
		pw.print( '}');
		pw.flush();
	}
	
	/**
	 * Values go one per line with a comma before each after the first, and an empty list yields an
	 * empty array. The cursor is left after ']' with no newline so the caller can append a comma.
	 */
	private void printArray( int padBlanks, String name, List<String> values) { 
		StringBuilder line = new StringBuilder();
		for( int i = 0; i < padBlanks; i++ ) line.append(' ');
		
		line.append('\"').append(name).append("\": [");
		pw.println(line.toString());
		int v = 0;
		for( String gcfuri : values ) {
			if( v > 0 )
				pw.println(",");
			v++;
			pw.print( "          \"" + escape(gcfuri) + "\"");
			pw.flush();
		}
		
		pw.println();
		
		for( int i = 0; i < padBlanks; i++ ) pw.print(' ');
		pw.print(']');
	}
	
	public void printDownloadVideos(List<String> gcuris, String localpath, String comment) {
		// An empty list becomes a command holding only the "No data available!" comment and no
		// trailing comma, so nothing more may be written into it. A single URI is written as
		// "uri", several as the "uris" array.
		openCommand("downloadvideo", gcuris.size()==0 ? "No data available!" : comment, gcuris.size() > 0 );
		if( gcuris.size() == 0 ) {
			closeCommand(4);
			return;
		}
		try {
			if( gcuris.size() == 1 )
				printNV(6, "uri", gcuris.get(0), false);
			else 
				printArray(6, "uris", gcuris);
			
			if( localpath != null ) {
				// Separates the uri or uris member from localpath.
				pw.println(',');
				printNV(6, "localpath", localpath, false);
			}
		}finally {
			// The finally block still closes the object if writing a member fails.
			closeCommand(4);
		}
	}

	public void printImportGCFs(List<String> gcuris, String comment) {
		// Unlike printDownloadVideos, an empty list still writes an empty uris array, so the
		// trailing comma is always needed.
		openCommand("importgcf", gcuris.size()==0 ? "No data available!" : comment, true );
		printArray(6, "uris", gcuris);
		closeCommand(4);
	}

	public void printImportGCF(String gcuri, String comment) {
		openCommand("importgcf", comment, true );
		printNV(6, "uri", gcuri, false);
		closeCommand(4);
	}

	/** print a name : value pair to a line */
	private void printNV( int padBlanks, String name, String value, boolean addTrailingComma ) {
		StringBuilder line = new StringBuilder();
		for( int i = 0; i < padBlanks; i++ ) line.append(' ');
		
		line.append('\"').append(name).append("\": ").append('\"').append(escape(value)).append('\"');
		if( addTrailingComma )
			line.append(',');
		
		pw.println(line.toString());
	}

	//change the station id being used for the same gcfuri data of a (virtual) station
	public void printChangeStationID(String stationid_old, String stationid_new, String comment) {
		openCommand("changestationid", comment, true );
		
		printNV(6, "oldid", stationid_old, true);
		printNV(6, "newid", stationid_new, false);

		closeCommand(4);
	}
	
	/** print a comment-only command to the script */
	public void printCommentCommand(String comment) {
		// A null comment writes nothing and leaves the command count unchanged.
		if( comment == null )
			return;
		openCommand("comment", comment, false);
		closeCommand(4);
	}
	/** clear the cache associated with a particular traffic or video server */
	public void printClearCache(String serviceURL) {
		openCommand("gc_clearcache", null, true);
		printNV(6, "serviceurl", serviceURL, false);
		closeCommand(4);
	}

	@Override
	public void close() throws IOException {
		// Works with no commands written, leaving COMMANDS empty. A writer or stream supplied by
		// the caller is only flushed here, never closed.
		pw.println();
		pw.println( "  ]"); //close COMMANDS:
		pw.println( "}");//end of JSON
		pw.flush();
		if( src != null )
			pw.close();
	}
}
