/*
 * Receives start and end tags for records at a location, optionally per vehicle class, and reports
 * how many tags it holds.
 */
package com.wellalin.traffic.ps;

import java.io.Closeable;

public interface TagConsumer extends Closeable
{
	public void tag(long recordnumber, int locid, boolean starttag) throws Exception;
	public void tag(long recordnumber, int locid, int vehClass, boolean tag) throws Exception;
	public void setToTag(long timeofevent, int locid) throws Exception;
	public int numberOfTags();
}
