package com.wellalin.traffic.processor;

import bias.jsp.WebMessageInfo;

import com.wellalin.traffic.tagext.laf.MessageBox;

import java.io.File;
import java.io.PrintWriter;

/**
 * The ShutdownErrorFile is written (overwriting an existing file)
 * when the datasource has an error that prevents it from working.
 * Deleting the file restarts the data source.
 */
public class DS_ShutdownErrorFile {
	
	private final File sdef;
	private final String dsName;
	
	/**
	 * 
	 * @param dsName short name of datasource with only visible characters, but no
	 * spaces, like dashes and underscores
	 * @param srcF folder in which the shutdown file is written
	 */
	public DS_ShutdownErrorFile(String dsName, File srcF ) {
		this.dsName=dsName;
		// The file name is built from dsName, which is why the name must avoid spaces and path
		// characters.
		this.sdef = new File(srcF, dsName + "-shutdown.html" );
	}
	
	@Override
	public String toString() {
		return this.sdef.getAbsolutePath();
	}
	
	/**
	 * fileBeingProcessed is not used when building the message.
	 */
	public void write( Object fileBeingProcessed, 
			Throwable errorCausingShutdown )
			throws Exception {
		MessageBox msgBox = new MessageBox();
		WebMessageInfo info = new WebMessageInfo();
		info.setHeader("Data source was shutdown");
		info.setDetails("The " + dsName + " data source was shutdown due to an error preventing it from working" );
		info.setMessage("After correcting the error, delete this file to restart the data source");
		info.setException(errorCausingShutdown);
		
		// PrintWriter truncates any existing file, so each shutdown replaces the previous message.
		PrintWriter err = new PrintWriter(sdef);
		try {
			err.println("<html><body>");
			msgBox.error(info, err );
			err.println("</body></html>");
		}
		finally {
			// PrintWriter hides I/O errors, so a failed write here throws nothing.
			err.flush();
			err.close();
		}
	}
	
	/**
	 * Do not write to or otherwise modify the file - that is
	 * done by {@link #write(Object, Throwable)}.
	 * @return the non-null &lt;datasource&gt;-shutdown.html file
	 */
	public File getFile() {
		return sdef;
	}
	
	public boolean exists() {
		return this.sdef.exists();
	}

}
