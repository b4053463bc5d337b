package com.wellalin.traffic.actions.upload;

import bias.jsp.BIASServletRequestWrapper;

import com.wellalin.traffic.ArchiveManager;
import com.wellalin.traffic.WimnetProgressMeter;

import java.io.File;
import java.util.ArrayList;

public class ArchiveUpload extends UploadableItem {

	public ArchiveUpload() {
	}

	/**
	 * Imports the first uploaded file as an archive zip file.
	 *
	 * @param files
	 * @param request
	 * @param progressMeter
	 * @return "ok"
	 * @throws Exception
	 */
	@Override
	public String receive(ArrayList<File> files, BIASServletRequestWrapper request, WimnetProgressMeter progressMeter)
			throws Exception {

		// Only the first file is used; an empty list throws IndexOutOfBoundsException before any
		// import starts.
		uploadArchive(files.get(0), progressMeter);

		return "ok";
	}

	private void uploadArchive(File f, WimnetProgressMeter pm) throws Exception {
		ArchiveManager am = super.getService().getArchiveManager();

		// The import runs threaded, so this returns before the archive is fully loaded and
		// progress is reported through pm.
		am.importArchiveZipFileThreaded(f, pm);
	}
}
