/*
 * Contract for loading a StationList from a file with string parameters, identified by an id and
 * described by a MIME type and file extension.
 */
package com.wellalin.traffic.common;

import com.wellalin.traffic.actions.download.MimeInfo;

import java.io.File;

public interface SiteReader extends MessageLabel 
{
	public String getId();
	
	public StationList read(File from, String[] params) throws Exception;
	
	public MimeInfo getMimetype();
	public String getExtension();	
}
