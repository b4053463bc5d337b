/*
 * Builds Wikipedia and Wikimedia Commons addresses by plain concatenation with no URL encoding, so
 * entries and offsets must already be path-safe.
 */
package com.wellalin.traffic.thirdparty.wikipedia;

public class Wikipedia
{
	public String getURL( String language, String entry )
	{
		// A null language falls back to "en", so (null, "Road") yields the en host with /wiki/Road
		// appended.
		return "http://"+(language!=null?language:"en")+".wikipedia.org/wiki/"+entry;
	}
	
	public String getEnglishURL( String entry )
	{
		return getURL( "en", entry );
	}
	
	private String uploadThumb = "http://upload.wikimedia.org/wikipedia/commons/thumb";
	private String uploadCommons = "http://upload.wikimedia.org/wikipedia/commons";
	
	/**
	 * The offset is appended as is, so it needs its own leading slash.
	 */
	public String getUploadThumb( String offset )
	{
		return uploadThumb+offset;
	}
	
	public String getUploadCommons( String offset )
	{
		return uploadCommons+offset;
	}
}
