/*
 * Manages archives kept as subdirectories of the configured archive directory, each named by its
 * archive id. Creating one builds an archive structure from server data for a station group and
 * date range. The structure is then written into a new directory named with the current time.
 * Importing reads a directory back into the server, either directly or on an ArchiveImportThread
 * that deletes the directory afterwards. A zip file is first unpacked into a directory named after
 * the file.
 */
package com.wellalin.traffic;

import bias.security.User;

import com.wellalin.traffic.archive.ArchiveImporter;
import com.wellalin.traffic.archive.ArchiveStructure;
import com.wellalin.traffic.archive.ArchiveStructureBuilder;
import com.wellalin.traffic.archive.ArchiveWriter;
import com.wellalin.traffic.archive.UTCArchiveEntry;
import com.wellalin.traffic.common.MessageLabel;
import com.wellalin.traffic.common.NameDescriptionInterface;
import com.wellalin.traffic.common.TimeUtils;
import com.ixnovia.io.Zipper;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

public class ArchiveManager {

	private WimnetServiceImpl service;

	public ArchiveManager(WimnetServiceImpl service) {
		this.service = service;
	}

	public void deleteArchive(String archiveid) {
		File f = new File(getArchiveDirectory(),archiveid);
		deleteDir(f);
	}

	public File createArchive(
		boolean groupIDIsNameOrDesc,
		String stationGroupID_or_ALL, 
		Date from, 
		Date to, 
		String timeFilter,
		boolean addTallyData,
		boolean addVBVData,
		ArchiveFormat format,
		User user,
		WimnetProgressMeter utilityThreadMeter) throws Exception {
		// The day fields are read from these calendars, so the months passed to the builder are
		// Calendar.MONTH values, which count January as 0.
		GregorianCalendar fromDate = TimeUtils.newCalendar(from.getTime());
		GregorianCalendar toDate = TimeUtils.newCalendar(to.getTime());

		ArchiveStructureBuilder ab = new ArchiveStructureBuilder();
		ArchiveStructure as = ab.createFromServer(
			groupIDIsNameOrDesc,
			stationGroupID_or_ALL, 
			fromDate.get(Calendar.YEAR),
			fromDate.get(Calendar.MONTH),
			fromDate.get(Calendar.DAY_OF_MONTH),
			toDate.get(Calendar.YEAR),
			toDate.get(Calendar.MONTH),
			toDate.get(Calendar.DAY_OF_MONTH),
			timeFilter,
			addTallyData, 
			addVBVData, 
			format,
			user,
			utilityThreadMeter);

		ArchiveWriter archiveWriter = newWriter();
		archiveWriter.writeFromServer(as, user, utilityThreadMeter);
	
		// The directory the writer created under the archive directory.
		return archiveWriter.getDir();
	}

	public File getArchiveDirectory() {
		return new File(service.getConfiguration().getArchiveDirectory());
	}
	
	public File getArchiveDirectory(String archiveID) {
		return new File(getArchiveDirectory(), archiveID);
	}

	public List<UTCArchiveEntry> getArchives() {
		List<UTCArchiveEntry> data = new ArrayList<UTCArchiveEntry>();
		File f = getArchiveDirectory();
		// listFiles gives null when the directory is missing or unreadable, which yields an empty
		// list.
		File[] archives = f.listFiles();
		if (archives != null) {
			for(int i = 0; i < archives.length; i++) {
				if (archives[i].isDirectory()) {
					// A subdirectory that cannot be read as an archive structure is left out of
					// the list silently.
					try {
						ArchiveStructureBuilder builder = new ArchiveStructureBuilder();
						ArchiveStructure structure = builder.createFromDirectory(archives[i].getAbsolutePath());
						UTCArchiveEntry entry = structure.getEntry();
						data.add(entry);
					}
					catch(Exception e) {
					}
				}
			}
		}

		return data;
	}

	public ArchiveStructure importArchive(String archiveId, WimnetProgressMeter meter) throws Exception {
		File f = new File(getArchiveDirectory(), archiveId);
		ArchiveImporter ai = new ArchiveImporter(service);
		return ai.importToServer(f, meter);
	}
	
	/**
	 * Returns as soon as the thread starts; the caller follows progress through the meter.
	 */
	public void importArchiveThreaded(String archiveId, WimnetProgressMeter meter) throws Exception {
		ArchiveImportThread t = new ArchiveImportThread(this, archiveId, meter);
		t.start();
	}

	public void importArchiveZipFileThreaded(File f, WimnetProgressMeter meter) throws Exception {
		String archiveId = extractZipIntoArchiveDir(f);
		importArchiveThreaded(archiveId, meter);
	}
	
	private String extractZipIntoArchiveDir(File f) throws Exception {
		// The archive id is the file name up to the first dot, so "archive_123.zip" gives
		// "archive_123". A name with no dot makes indexOf return -1, and substring then throws.
		int endIndex = f.getName().indexOf('.');
		String archiveId = f.getName().substring(0,endIndex);
		File archiveFile = new File(getArchiveDirectory(), archiveId);
		// An existing directory with the same id is reported through ThrowWimnetException before
		// any unzipping.
		if (archiveFile.exists()) {
			ThrowWimnetException.cantRenameFile(f.getAbsolutePath(), archiveFile.getAbsolutePath());
		}
		
		Zipper.unzipTo(f, archiveFile);
		
		return archiveId;
	}
	
	/**
	 * Deletes files and subdirectories before the directory itself, because File.delete fails on a
	 * non-empty directory. Failed deletes are ignored.
	 */
	private void deleteDir(File f) {
		File[] files = f.listFiles();
		if (files == null) {
			return;
		}
		
		for(int i = 0; i < files.length; i++) {
			if (files[i].isFile()) {
				files[i].delete();
			}
			if (files[i].isDirectory()) {
				deleteDir(files[i]);
			}
		}
		
		f.delete();
	}
	
  private ArchiveWriter newWriter() throws Exception {
		// The millisecond time in the name gives each created archive its own directory.
		File f = new File(getArchiveDirectory(), "archive_"+System.currentTimeMillis());
		return new ArchiveWriter(f);
	}

	/**
	 * Archive output formats, each with a message label id and a display description; getId
	 * returns the constant name.
	 */
	public static enum ArchiveFormat implements NameDescriptionInterface, MessageLabel {
		
		binary(1821,"Binary"),
		text(726,"Text"),
		csv(2007,"CSV"),
		solvedex(2223,"SOLVEDEX");

		private String desc;
		private int messageID;

		ArchiveFormat(int m, String d) {
			this.messageID = m;
			this.desc = d;
		}
		
		public int getMessageID() {
			return messageID;
		}

		public String getId() {
			return name();
		}
		
		public String getDescription() {
			return desc;
		}

		/**
		 * Also accepts boolean strings: null or "true" give binary, and "false" gives text.
		 * Anything else must match a constant name exactly, for example "csv", or valueOf throws
		 * IllegalArgumentException.
		 */
		public static ArchiveFormat fromString(String value) {
			if (value == null) {
				return binary;
			}
			if (value.equalsIgnoreCase("true")) {
				return binary;
			}
			if (value.equalsIgnoreCase("false")) {
				return text;
			}

			return valueOf(value);
		}
	}
	
}
