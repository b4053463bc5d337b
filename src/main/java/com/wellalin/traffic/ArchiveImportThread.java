/*
 * Imports an archive on a separate thread, keeps the imported structure in result and reports any
 * failure to the progress meter.
 */
package com.wellalin.traffic;

import com.wellalin.traffic.archive.ArchiveStructure;

class ArchiveImportThread extends Thread {
	
	private ArchiveManager am;
	private WimnetProgressMeter meter;
	private String archiveId;
	public ArchiveStructure result;
	
	public ArchiveImportThread(ArchiveManager am, String archiveId, WimnetProgressMeter meter) {
		super.setName("Archive manager:"+archiveId);
		this.am = am;
		this.archiveId = archiveId;
		this.meter = meter;
	}
	
	public void run() {
		try {
			result = am.importArchive(archiveId, meter);
			// Reached only if the import succeeded, so a failed archive stays on disk.
			am.deleteArchive(archiveId);
		}
		catch(Exception ex) {
			meter.error("importarchive",ex);
		}
	}
	
	public String toString() {
		return "archive import";
	}
}
