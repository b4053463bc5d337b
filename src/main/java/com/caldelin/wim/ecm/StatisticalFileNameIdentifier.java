/*
 * Finds station files under a root folder whose station subfolders are named ST plus six
 * characters, using each subfolder's DATA directory when present. File listing and counting walk
 * those folders through the inherited per-directory methods. The station id comes from the folder
 * name after ST, read as an integer, and a file's date from its name via
 * StatisticalFileNamingConvention.
 */
package com.caldelin.wim.ecm;

import com.wellalin.traffic.processor.FileInfo;
import com.wellalin.traffic.processor.SiteFromFileIdentifier;
import com.wellalin.traffic.processor.StationIdCannotBeFoundException;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.List;

public class StatisticalFileNameIdentifier extends SiteFromFileIdentifier {
	
	protected void getFiles(FileInfoReceiver receiver, boolean returnNotReadyToLoad ) {
		List<File> stDirs = getDirs(getRootFolder());
		for (File stDir:stDirs) {
			super.getFiles(stDir, receiver, false, returnNotReadyToLoad);
		}
	}
	
	private List<File> getDirs(File root) {
		ArrayList<File> result = new ArrayList<File>();
		// A missing or unreadable root makes list return null, which is handled as no folders.
		String[] stDirs = getRootFolder().list(new STDirFilter());
		if (stDirs == null) {
			return result;
		}
		for (String stDir:stDirs) {
			File dir = new File(getRootFolder(), stDir);
			dir = FileIndexBuilder.getStationDataDir(dir);
			result.add(dir);
		}
		return result;
	}
	@Override
	protected void countFiles(long[] result) {
		List<File> dirs = getDirs(getRootFolder());
		for (File d:dirs) {
			super.countFiles(d, result);
		}
	}
	public String getStationIdFromFile(FileInfo readyFile) throws StationIdCannotBeFoundException {
		File theDir = null;
		// Files inside DATA take their station from the folder above. Example:
		// root/ST000123/DATA/x gives folder ST000123 and id "123", with leading zeros dropped by
		// the int round-trip.
		if (readyFile.getAddress().getParentFile().getName().equals("DATA")) {
			theDir = readyFile.getAddress().getParentFile().getParentFile();
		} else {
			theDir = readyFile.getAddress().getParentFile();
		}
		String result = theDir.getName().substring(2);
		try {
			return Integer.toString(Integer.parseInt(result));
		} catch (Exception ex) {
			super.throwStationIdCannotBeFound(readyFile, ex);
			return null;
		}
	}
		
	public long getDateFromFile(FileInfo readyFile) throws Exception {
		StatisticalFileNamingConvention sfnc = new StatisticalFileNamingConvention();
		sfnc.fromStatFile(readyFile.getAddress());
		return sfnc.getFromDate();
	}
	public String getStartsWith() {
		return "F";
	}
	class STDirFilter implements FilenameFilter {
		@Override
		public boolean accept(File dir, String name) {
			return name.toUpperCase().startsWith("ST") && (name.length()==8);
		}
	};
}
