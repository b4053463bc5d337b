/*
 * Reads a text file line by line with one line of lookahead. The constructors consume the header
 * lines and buffer the first record, readLine hands back the buffered line and reads the next one,
 * and ready reports whether a line is buffered.
 */
package com.caldelin.wim.trafficvision;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

public class TrafficTextFileReader implements Closeable {

	private BufferedReader reader;
	private String         lastLine = null;
	private String[]       headers;
	private int            lineNumber = 0;
	


	/**
	 * Takes exactly headerLines lines as headers whatever their content; with zero, headers stays
	 * null.
	 */
	public TrafficTextFileReader(File address, int headerLines) throws IOException{
		reader = new BufferedReader(new FileReader(address));
		try {
			if (headerLines > 0){
				headers = new String[headerLines];
				for (int i=0; i < headerLines; i++){
					lastLine = reader.readLine();
					headers[i] = lastLine;
				}
			}
			this.lastLine = reader.readLine();

		}catch (IOException ex) {
			// The reader is closed before rethrowing because the caller never gets an object to
			// close.
			close();
			throw ex;
		}
	}
	
	public TrafficTextFileReader(File address, char headerChar) throws IOException{
		reader = new BufferedReader(new FileReader(address));
		try {
			if (headerChar != 0){
				ArrayList<String> headerLines = new ArrayList<String>();
				// Stops at end of file, at an empty line, or at a line not starting with
				// headerChar; that line stays buffered as the first record.
				while (    true
						&& (lastLine = reader.readLine()) != null
						&& lastLine.length() > 0
						&& lastLine.charAt(0) == headerChar            // deus header tag
						){
					headerLines.add(lastLine);
				}

				headers = new String[headerLines.size()];
				headerLines.toArray(headers);
			}
			else {           // there are no header lines, only records
				this.lastLine = reader.readLine();
			}
		} 
		catch (IOException ex) {
			close();
			throw ex;
		}
	}  // TrafficTextFileReader


	public final String[] getHeaderLines(){
		return this.headers;
	}

	
	/**
	 * The finally block reads ahead after the buffered line is chosen for return; lineNumber
	 * counts records returned, not header lines.
	 */
	public String readLine() throws Exception {
		lineNumber++;
		try {
			return this.lastLine;
		}
		finally {
			this.lastLine = reader.readLine();
		}
	}
	
	public boolean ready() {
		return this.lastLine != null;
	}
	
	public int getLineNumber(){
		return this.lineNumber;
	}
	
	@Override
	public void close() throws IOException{
		reader.close();
	}
}
