/*
 * The same tally download as its parent, but served without zipping.
 */
package com.wellalin.traffic.actions.download;

public class TalliesDownloadNoZip extends TalliesDownload
{
	public boolean isZipped() { return false; }
}
