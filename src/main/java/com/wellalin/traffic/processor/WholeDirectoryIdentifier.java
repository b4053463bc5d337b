/*
 * Derives a station id from the folder that holds each file, and lists files folder by folder
 * below the root. With openSubdirs set, every nested directory is visited and the id is cut from
 * the first path segment under the root, skipping startFolderNamePos characters. Otherwise the id
 * is the name of the file's own directory. When folderIsStringOrInt is false, the id must parse as
 * an integer. Dates come from the owner decoder, or are 0 when no owner was given.
 */
package com.wellalin.traffic.processor;

import com.wellalin.traffic.filters.TrafficFileDecoder;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class WholeDirectoryIdentifier extends SiteFromFileIdentifier {
	private boolean openSubdirs = false;
	private int startFolderNamePos;
	private boolean folderIsStringOrInt;
	private TrafficFileDecoder owner;

	public WholeDirectoryIdentifier(boolean openSubdirs, int startFolderNamePos, boolean folderIsStringOrInt) {
		this.openSubdirs = openSubdirs;
		this.startFolderNamePos = startFolderNamePos;
		this.folderIsStringOrInt = folderIsStringOrInt;
	}
	
	public WholeDirectoryIdentifier(TrafficFileDecoder owner, boolean folderIsStringOrInt) {
		this(false, 0, folderIsStringOrInt);
		this.owner = owner;
	}

	@Override
	public String getStationIdFromFile(FileInfo readyFile) throws StationIdCannotBeFoundException {
		String result = null;
		String theDir = readyFile.getDirectory();
		if (openSubdirs) {
			// The cut starts just past the root path and its separator. For example, root "/data",
			// directory "/data/s12/x" and startFolderNamePos 1 give fromPos 6 and toPos 9, so the
			// id is "12".
			int fromPos = getRootFolder().getAbsolutePath().length();
			if (theDir.charAt(fromPos) == File.separatorChar) {
				fromPos++;
			}
			int toPos = theDir.indexOf(File.separatorChar, fromPos);
			if (toPos == -1) {
				toPos = theDir.length();
			}
			result = theDir.substring(fromPos + startFolderNamePos, toPos);
		} else {
			File f = new File(theDir);
			result = f.getName();
		}

		if (folderIsStringOrInt) {
			return result;
		}

		try {
			// Parsing and printing again normalises the id, so "007" becomes "7". A non-numeric
			// name raises StationIdCannotBeFoundException carrying both the name and the
			// directory.
			return Integer.toString(Integer.parseInt(result));
		} catch (NumberFormatException ex) {
			throw new StationIdCannotBeFoundException(readyFile, new NumberFormatException(result + " [" + theDir + "]"));
		}

	}

	/**
	 * Collects directories depth-first, each parent before its contents, without root itself. A
	 * listing that returns null yields no entries.
	 */
	protected final List<File> getDirs(File root, boolean drill) {
		File[] dirs = root.listFiles();
		ArrayList<File> result = new ArrayList<File>();
		if (dirs != null) {
			for (File d : dirs) {
				if (d.isDirectory()) {
					result.add(d);
					if (drill) {
						result.addAll(getDirs(d, drill));
					}
				}
			}
		}
		return result;
	}

	@Override
	public void getFiles(FileInfoReceiver receiver, boolean returnNotReadyToLoad) {
		// Only subdirectories are scanned, so files lying directly in the root folder are never
		// passed to the receiver.
		List<File> dirs = getDirs(getRootFolder(), openSubdirs);
		for (File d : dirs) {
			super.getFiles(d, receiver, false, returnNotReadyToLoad);
		}
	}

	@Override
	protected void countFiles(long[] result) {
		List<File> dirs = getDirs(getRootFolder(), openSubdirs);
		for (File d : dirs) {
			super.countFiles(d, result);
		}
	}

	@Override
	public long getDateFromFile(FileInfo readyFile) throws Exception {
		return owner != null ? owner.getDate(readyFile.getAddress()) : 0;
	}
}
