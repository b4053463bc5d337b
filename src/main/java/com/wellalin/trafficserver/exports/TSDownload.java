/*
 * Defines an export that a caller runs with the request path items, the servlet request and
 * response, the server, a target File and a value filter. Subclasses write the export into the
 * File and return the download's file name and MIME type; isText tells whether the output is text.
 */
package com.wellalin.trafficserver.exports;

import com.wellalin.trafficserver.TrafficServer;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.util.function.DoublePredicate;

public abstract class TSDownload {

	public abstract TSDownloadType execute(String[] pathitems, HttpServletRequest request, HttpServletResponse resp, TrafficServer ts, File f, DoublePredicate predicate) throws Exception;

	/**
	 * Name and MIME type to send with the file an execute call has written.
	 */
	public static class TSDownloadType {
		public final String fileName;
		public final String mime;
		
		protected TSDownloadType(final String fileName, final String mime) {
			this.fileName = fileName;
			this.mime = mime;
		}
	}

	public abstract boolean isText();

	
}
