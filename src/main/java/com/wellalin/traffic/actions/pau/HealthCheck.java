package com.wellalin.traffic.actions.pau;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.common.NameDescriptionInterface;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Checks on the health of the server's storage: how many files each folder of the variable
 * data directory holds, how large they are and when they last changed.
 */
public final class HealthCheck {

	private HealthCheck() {
	}

	/**
	 * The folders of the variable data directory whose purpose is known.
	 */
	public enum RecognizedDir implements NameDescriptionInterface {
		archives("Archives of station data"),
		bpa("Business process automation"),
		brands("Co-branding images and styles"),
		cameras("Traffic camera images"),
		customlinks("Custom links"),
		dataloader("Data loader working files"),
		db("Database files"),
		fp("Feature packs"),
		importwiz("Station import wizard jobs"),
		kml("KML map layers"),
		lang("Language overrides"),
		logs("Log files"),
		networkdefs("Road network definitions"),
		packages("Software packages"),
		pau("Administration scripts and their logs"),
		qcreports("Daily quality control reports"),
		qcreportsmonthly("Monthly quality control reports"),
		regions("Region definitions"),
		segments("Traffic segments"),
		speedlimits("Speed limits"),
		templates("Templates"),
		tid("Truth in data issues"),
		vehclass("Vehicle classification schemes"),
		versioning("Station restore points"),
		vimages("Vehicle images"),
		volumebands("Traffic volume bands"),
		warnings("Warning messages shown on screens");

		private final String description;

		private RecognizedDir(String description) {
			this.description = description;
		}

		@Override
		public String getId() {
			return name();
		}

		@Override
		public String getDescription() {
			return description;
		}
	}

	/**
	 * The files in a folder and the folders below it.
	 */
	public static class DirFilterInfo {
		/** Name of the folder; "." for the files directly in the directory checked. */
		public String Dir;
		/** Number of files. */
		public long Files;
		/** Total size of the files, in bytes. */
		public long Size;
		/** Size of the largest file, in bytes. */
		public long Largest;
		/** Last modification time of the newest file, 0 if there are no files. */
		public long LastModified;

		private DirFilterInfo(String dir) {
			this.Dir = dir;
		}

		/**
		 * @return the known purpose of the folder, or null if it is not a known folder
		 */
		public NameDescriptionInterface getRecognizedDir() {
			for (RecognizedDir d : RecognizedDir.values()) {
				// Exact, case-sensitive match of the folder name against the enum names; "." and
				// unknown folders give null.
				if (d.name().equals(Dir)) {
					return d;
				}
			}
			return null;
		}

		private void add(File file) {
			Files++;
			// File.length is 0 for a file that cannot be read or has gone meanwhile.
			Size += file.length();
			Largest = Math.max(Largest, file.length());
			// Stays 0 while no file has been added.
			LastModified = Math.max(LastModified, file.lastModified());
		}

		private void addTree(File dir, WimnetProgressMeter meter) throws InterruptedException {
			File[] children = dir.listFiles();
			// Null when the folder cannot be listed; it then adds nothing, without an error.
			if (children == null) {
				return;
			}
			for (File child : children) {
				if (child.isDirectory()) {
					// Files of nested folders are added to this entry; nested folders get no entry
					// of their own.
					addTree(child, meter);
				} else {
					add(child);
				}
			}
			// Reported after every folder walked, nested ones too, with the entry's running file
			// count.
			meter.action(Dir, Long.toString(Files));
		}
	}

	/**
	 * @param dir the directory to check, usually the variable data directory
	 * @return one entry for the files directly in the directory, then one per folder in it, by
	 * name
	 */
	public static ArrayList<DirFilterInfo> buildConfigFileDirInfo(File dir, WimnetProgressMeter meter) throws Exception {
		ArrayList<DirFilterInfo> result = new ArrayList<DirFilterInfo>();
		File[] children = dir.listFiles();
		// A directory that cannot be listed gives an empty list, without even the "." entry.
		if (children == null) {
			return result;
		}
		// Files sort by path, so the folders come out by name.
		Arrays.sort(children);
		// The "." entry is always first, even when the directory holds no files directly.
		DirFilterInfo top = new DirFilterInfo(".");
		result.add(top);
		for (File child : children) {
			if (child.isDirectory()) {
				DirFilterInfo info = new DirFilterInfo(child.getName());
				info.addTree(child, meter);
				result.add(info);
			} else {
				top.add(child);
			}
		}
		return result;
	}
}
