/*
 * Finds image files in a tree laid out as root/station/day/subfolder/image. getFiles gathers the
 * folders and hands each one to the inherited scan. countFiles totals image sizes. The station id
 * and date are read from the ancestor folder names, so a file at root/A/B/C/x gives station A and
 * a date parsed from B with the yyyyMMdd pattern.
 */
package com.caldelin.wim.ird;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.WimnetWebHelper;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.processor.FileInfo;
import com.wellalin.traffic.processor.SiteFromFileIdentifier;
import com.wellalin.traffic.processor.StationIdCannotBeFoundException;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class ISINCImageNamingConvention extends SiteFromFileIdentifier {


	private final SimpleDateFormat sdf = TimeUtils.simpleDateFormat("yyyyMMdd");
	
	public ISINCImageNamingConvention() throws Exception {
	}


	/**
	 * A progress meter is used only when more than five folders are found. A failed progress
	 * update ends the scan early, but the finally block still marks the meter completed.
	 */
	@Override
	public void getFiles(FileInfoReceiver receiver, boolean returnNotReadyToLoad) {
		WimnetProgressMeter pm = null;
		List<File> dirs = getDirs(getRootFolder());
		if (dirs.size() > 5) {
			pm = WimnetWebHelper.getWimnetService().newProgressMeter(this, WimnetWebHelper.getWimnetService().getAdminUser());
			pm.setProgressTarget(dirs.size());
			pm.setAddProgressUpdatesToHistory(false);
			try {
				pm.action("Number of folders", Integer.toString(dirs.size()));
			} catch (Exception e) {
			}
		}
		try {
			// Folders are scanned in the order getDirs returns them, starting with the root
			// itself.
			for (int i=0; i < dirs.size(); i++) {
				super.getFiles(dirs.get(i), receiver, false, returnNotReadyToLoad);
				if (pm != null) {
					try {
						pm.progress(i+1);
					} catch (Exception e) {
						return;
					}
				}
			}
		} finally {
			if (pm != null) {
				pm.completed();
			}
		}
	}

	@Override
	protected void countFiles(long[] result) {
		// Walks exactly four levels; a null listing at station, day or subfolder level skips that
		// entry.
		File dir = getRootFolder();
        File[] stations = dir.listFiles();
        for (File stationDir : stations) {
            File[] days = stationDir.listFiles();
            if (days == null) {
            	continue;
            }
            for (File day : days) {
            	File[] subfolders = day.listFiles();
            	if (subfolders == null) {
            		continue;
            	}
            	for (File subfolder : subfolders) {
            		File[] images = subfolder.listFiles();
            		if (images == null) {
            			continue;
            		}
            		for (File image : images) {
                        // Adds the length of each image to result[2]; plain files met where a
                        // folder is expected are skipped.
                        result[2] += image.length();
            		}
            	}
            }
        }
	}
	
	
	
	/**
	 * Returns the root followed by every directory below it, depth first, leaving out any
	 * directory named did together with everything under it.
	 */
	private List<File> getDirs(File root) {
		ArrayList<File> result = new ArrayList<File>();
		result.add(root);
		File[] dirs = root.listFiles();
		if (dirs == null) {
			return result;
		}
		for (int i=0; i<dirs.length; i++) {
			if (dirs[i].isDirectory() && !dirs[i].getName().equals("did")) {
				result.addAll(getDirs(dirs[i]));
			}
		}
		return result;
	}

	@Override
	public String getStationIdFromFile(FileInfo readyFile) throws StationIdCannotBeFoundException {

		// Three parents up from the file is the station folder: image, then subfolder, day and
		// station.
		return readyFile.getAddress().getParentFile().getParentFile().getParentFile().getName();
		
	}

	@Override
	public long getDateFromFile(FileInfo readyFile) throws Exception {
		// Two parents up is the day folder, whose name must match yyyyMMdd or parse throws.
		return sdf.parse(readyFile.getAddress().getParentFile().getParentFile().getName()).getTime();
	}
}
