/*
 * Scans a source folder for raw traffic files whose names match a configured prefix and extension,
 * and hands each match to a FileInfoReceiver. A filename filter (NextFileCounter or
 * NextFileFinder) tallies each match by its load status, reads the station id and date from it,
 * and passes it to the receiver. The receiver collects FileInfo objects, converts them to
 * TrafficDataFile entries, or caches waiting files that callers take one at a time. init must run
 * before any other call, because it sets the root folder, the status calculator and the
 * waiting-file cache that the scans use.
 */
package com.wellalin.traffic.processor;

import com.wellalin.traffic.common.TrafficDataFile;
import com.wellalin.traffic.common.TrafficDataFileList;
import com.wellalin.traffic.filters.DecoderConfigurationData;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

public abstract class SiteFromFileIdentifier {
	
	/**
	 * Holds one file the scan could not identify, with the exception raised; info is null when the
	 * receiver did not record the FileInfo.
	 */
	public static class UnknownFileReceiveError {
		
		public File file;
		public Exception ex;
		public FileInfo info;
		
		/**
		 * Prefers the FileInfo's offset address when one was recorded and otherwise falls back to
		 * the raw file name.
		 */
		public String getFileName() {
			if(info != null) return info.getOffsetAddress();
			return file.getName();
		}
		
	}
	
	/**
	 * Keeps every received FileInfo in arrival order and appends failures to the caller's error
	 * list.
	 */
	public static class _CollectFileInfo implements FileInfoReceiver {

		public final ArrayList<FileInfo> result = new ArrayList<FileInfo>();
		public final List<UnknownFileReceiveError> errors;
		
		public _CollectFileInfo(List<UnknownFileReceiveError> errors) {
			this.errors = errors;
		}
		
		@Override
		public boolean receive(FileInfo info) {
			this.result.add(info);
			return true;
		}

		@Override
		public void receiveError(File file, FileInfo finfo, Exception ex) {
			UnknownFileReceiveError error = new UnknownFileReceiveError();
			error.file = file;
			error.ex = ex;
			errors.add(error);
		}
		
	}
	
	/**
	 * Turns each received FileInfo into a TrafficDataFile in result and records failures with
	 * their FileInfo attached.
	 */
	public static class _ConvertFileInfoToTrafficDataFileReceiver implements FileInfoReceiver {
		
		public final TrafficDataFileList result = new TrafficDataFileList();		
		public final List<UnknownFileReceiveError> errors;
		
		public _ConvertFileInfoToTrafficDataFileReceiver(List<UnknownFileReceiveError> errs) {
			// A null list is replaced by a private one, so errors are still recorded but the
			// caller cannot see them.
			this.errors = errs != null ? errs : new ArrayList<UnknownFileReceiveError>();
		}
		
		@Override
		public boolean receive(FileInfo info) {
			TrafficDataFile tdf = TrafficDataFile.createAsFileInfoReceiver(info);
			this.result.addFile(tdf);
			return true;
		}

		@Override
		public void receiveError(File file, FileInfo fileInfo, Exception ex) {
			UnknownFileReceiveError info = new UnknownFileReceiveError();
			info.file = file;
			info.ex = ex;
			info.info = fileInfo;
			if(this.errors != null) this.errors.add(info);
		}
		
	}
	
	/**
	 * Fixed-size buffer of WAITING files that is handed out in order and refilled by rescanning
	 * the source once the current batch runs out.
	 */
	private final class _WaitingFileCache implements FileInfoReceiver {

		private FileInfo[] readyFileCache;
		private int readyFileCacheIndex = 0;
		private int numberInCache = 0;
		private SiteFromFileIdentifier sffid;
		private DataSource.RawFileStatusCalculator statusCalc;
		
		/**
		 * size must be at least one, because nextFile reads slot 0 after a reload.
		 */
		public _WaitingFileCache(int size, SiteFromFileIdentifier id, DataSource.RawFileStatusCalculator statusCalc) {
			this.sffid = id;
			this.readyFileCache = new FileInfo[size];
			this.statusCalc = statusCalc;
		}
		
		@Override
		public boolean receive(FileInfo info) {
			
			// A false return does not stop the folder listing, so any file that arrives after the
			// cache is full is dropped here.
			if(numberInCache >= this.readyFileCache.length) return false;
			TrafficDataFile.EnumLoadStatus status = statusCalc.loadStatus(info);
			if(status == TrafficDataFile.EnumLoadStatus.WAITING) 
				this.readyFileCache[this.numberInCache++] = info;
			// Reports whether there is still room. For example, with size 2 the second WAITING
			// file fills the cache and the method returns false.
			return this.numberInCache < this.readyFileCache.length;
		}

		@Override
		public void receiveError(File f, FileInfo info, Exception ex) {
		}
		
		/**
		 * With removeFromCache false this only peeks. For example, with size 3 and two WAITING
		 * files found, calls return a, then b, then find slot 2 empty, rescan and start again from
		 * slot 0.
		 */
		public FileInfo nextFile(boolean removeFromCache) {
			FileInfo result = readyFileCache[readyFileCacheIndex];
			if(result != null) {
				if(removeFromCache) {
					readyFileCache[readyFileCacheIndex] = null;
					readyFileCacheIndex++;
					if(readyFileCacheIndex >= readyFileCache.length) readyFileCacheIndex = 0;
				}
				return result;
			}
			// An empty slot means the batch is used up, so the folder is rescanned; if slot 0 is
			// still empty after that, no file is waiting.
			reload();
			if(readyFileCache[0] == null) return null;
			// The recursion ends after one level, because the reload sets the index to 0 and slot
			// 0 is known to be filled.
			return nextFile(removeFromCache);
		}
		
		/**
		 * Clears the buffer and asks the subclass's getFiles to scan again with only loadable
		 * files and this cache as the receiver.
		 */
		private void reload() {
			readyFileCache = new FileInfo[readyFileCache.length];
			readyFileCacheIndex = 0;
			numberInCache = 0;
			this.sffid.getFiles(this, false);
		}
				
	}

	public static interface FileInfoReceiver {
		
		public boolean receive(FileInfo info);
		public void receiveError(File f, FileInfo info, Exception ex);
	
	}
	
	/**
	 * Default for the prefix, extension and station prefix, so that these are never null after
	 * init.
	 */
	protected static String BLANK = "";
			
	private String dsname;
	
	private File sourceFolder;
	private DataSource.RawFileStatusCalculator statusCalc;

	private _WaitingFileCache waitingFileCache;

	/**
	 * Index 0 holds the start offset of the station id in a file name and index 1 its length.
	 */
	private final int[] m_StationID = new int[2];
	private String m_EndsWith = BLANK;
	private String m_StartsWith = BLANK;
	private String m_AppendToFront = BLANK;
	private int m_Year;
	
	private String projectID;

	public final void init(String dsname, File sourceF, int cacheFileLength, DataSource.RawFileStatusCalculator statusCal, 
			int StationIDStarts, 
			int StationIDLength, 
			String startsWith, 
			String endsWith, 
			String appendToFront, 
			int year, 
			String decoderConfig,
			String projectID)
		throws Exception {

		this.dsname = dsname;
		this.sourceFolder = sourceF;
		this.statusCalc = statusCal;
	
		// cacheFileLength sets how many waiting files one rescan can buffer.
		this.waitingFileCache = new _WaitingFileCache(cacheFileLength, this, statusCal);
	
		m_StationID[0] = StationIDStarts;
		m_StationID[1] = StationIDLength;
		if(startsWith != null) this.m_StartsWith = startsWith;
		if(endsWith != null) this.m_EndsWith = endsWith;
		if(appendToFront != null) this.m_AppendToFront = appendToFront;
		this.m_Year = year;

		this.projectID = projectID;
		
		// The decoder configuration hook runs only for a non-empty string.
		if(decoderConfig != null && decoderConfig.length() > 0)
			this.configSet(new DecoderConfigurationData(decoderConfig));
		
	}
	
	/**
	 * Subclasses can override this to read decoder settings; the base does nothing.
	 */
	protected void configSet(DecoderConfigurationData data) throws Exception {
	}
	
	public File getRootFolder() {
		return sourceFolder;
	}
	
	public String getReadyExtension() {
		return m_EndsWith;
	}
	
	public int getYear() {
		return m_Year;
	}
	
	public String getProjectID() {
		return this.projectID;
	}
	
	public String extractStationID(String fileName) {
		// Returns the whole name when no length is set or the name ends before start plus length.
		// Otherwise start 2 and length 4 on "AB1234X.dat" give "1234".
		if(m_StationID[1] <= 0 || m_StationID[0] + m_StationID[1] > fileName.length()) return fileName;
		return fileName.substring(m_StationID[0], m_StationID[0] + m_StationID[1]);
    }

	public String getStartsWith() {
		return m_StartsWith;
	}

	public String getAppendToFront() {
		return m_AppendToFront;
	}

	public boolean rootDirExists() {
		return sourceFolder.exists();
	}

	public boolean rootDirCanWork() {
		return sourceFolder.canRead();
	}
	
	/**
	 * Peeking may trigger a full rescan when the buffer is used up.
	 */
	public final boolean isReady() {
		return waitingFileCache.nextFile(false) != null;
	}

	public final FileInfo getNextReadyFile() {
		return waitingFileCache.nextFile(true);
	}
	
	/**
	 * With returnNotReadyToLoad false only loadable files reach the receiver; with true every
	 * matching file does.
	 */
	protected abstract void getFiles(FileInfoReceiver receiver, boolean returnNotReadyToLoad);
	
	/**
	 * Subclasses add their counts into result; see the protected countFiles for the slot layout.
	 */
	protected abstract void countFiles(long[] result);
	
	public abstract String getStationIdFromFile(FileInfo file) throws StationIdCannotBeFoundException;
	public abstract long getDateFromFile(FileInfo file) throws Exception;
	
	protected final int getFiles(File searchFolder, FileInfoReceiver receiver, boolean useBlankIfStationIfNotFound, boolean returnNotReadyToLoad) {
		
		if(searchFolder.exists()) {
			// The root folder's absolute path length becomes the character count passed to each
			// FileInfo, and returnReadyToLoad is always true here.
			NextFileFinder ff = new NextFileFinder(this, receiver, this.getStartsWith(), this.getReadyExtension(), getAppendToFront(), useBlankIfStationIfNotFound, statusCalc, sourceFolder.getAbsolutePath().length(), true, returnNotReadyToLoad);
			// The filter does all the work as a side effect and rejects every entry, so the
			// returned array is not needed; only files directly in searchFolder are examined, not
			// subfolders.
			searchFolder.listFiles(ff);
			// This is the number of WAITING files seen in this folder, whichever files were passed
			// on.
			return ff.filesFoundNotLoaded;
		} else {
			return 0;
		}
		
	}

	/**
	 * Adds to result instead of overwriting it, so one array can sum several folders: slot 0 holds
	 * waiting files, slot 1 failed loads and slot 2 total bytes.
	 */
	protected final void countFiles(File searchFolder, long[] result) {
		
		if(searchFolder.exists()) {
			NextFileCounter ff = newNextFileCounter();
			searchFolder.listFiles(ff);
			result[0] += ff.filesFoundNotLoaded;
			result[1] += ff.filesFoundFailedLoad;
			result[2] += ff.sizeOfAllFiles;
		}
		
	}

	protected TrafficDataFile.EnumLoadStatus getLoadStatus(FileInfo info) {
		return statusCalc.loadStatus(info);
	}

	/**
	 * Only files with LOAD_ERROR or WAITING status are returned, each tagged with this source's
	 * name; errors may be null.
	 */
	public final TrafficDataFileList getAllNotLoadedFiles(List<UnknownFileReceiveError> errors) {
		_ConvertFileInfoToTrafficDataFileReceiver r = new _ConvertFileInfoToTrafficDataFileReceiver(errors);
		this.getFiles(r, false);
		for(TrafficDataFile tdf: r.result) 
			tdf.setDatasourceName(dsname);
		return r.result;
	}

	/**
	 * Returns every file that matches the name pattern, whatever its load status.
	 */
	public final ArrayList<FileInfo> getAllRawFiles(List<UnknownFileReceiveError> unknownFiles) {
		_CollectFileInfo r = new _CollectFileInfo(unknownFiles);
		this.getFiles(r, true);
		return r.result;
	}
	
	/**
	 * Subclasses can override this to supply their own counter for countFiles.
	 */
	protected NextFileCounter newNextFileCounter() {
		return new NextFileCounter(this.getStartsWith(), this.getReadyExtension(), statusCalc, sourceFolder.getAbsolutePath().length());
	}
	
	/**
	 * Filename filter that counts matching files by load status and gives each one to doAccept
	 * along with whether it can be loaded.
	 */
	public static class NextFileCounter implements FileFilter {

		private final Function<String, Boolean> acceptStartAndEnd;
		private DataSource.RawFileStatusCalculator statusCalc; 
		private int removeChars = 0;
		
		public int filesExamined;
		public int filesFoundFailedLoad;
		public int filesFoundNotLoaded;
		public int filesFoundLoaded;
		public long sizeOfAllFiles;
		
		public NextFileCounter(String startsWith, String ext, DataSource.RawFileStatusCalculator statusCalc, int removeChars) {
			this.acceptStartAndEnd = new AcceptStartAndEndOfFilename(startsWith, ext);
			this.statusCalc = statusCalc;
			this.removeChars = removeChars;
		}
		
		@Override
		public final boolean accept(File pathname) {
			
			if(pathname.isDirectory()) return false;
			
			if(acceptStartAndEnd.apply(pathname.getName())) {
				// Built for each name match, before the status check, so that doAccept receives it
				// even when no status calculator is set.
				FileInfo fi = new FileInfo(removeChars, pathname.getAbsolutePath());
				boolean canLoad = false;
			    // Without a calculator, the status stays unset and canLoad stays false.
			    if(statusCalc != null)
			    {
			        TrafficDataFile.EnumLoadStatus status = statusCalc.loadStatus(fi);
			        fi.setStatus(status);
			        switch (status) {
					case LOAD_ERROR:
				        canLoad = true;
				        filesFoundFailedLoad++;
				        sizeOfAllFiles += pathname.length();
						break;
					// A QC error counts as loaded and cannot be reloaded, whereas a LOAD_ERROR
					// file can be retried.
					case QC_ERROR:
						canLoad = false;
				        filesFoundLoaded++;
				        sizeOfAllFiles += pathname.length();
						break;
					case WAITING:
				        canLoad = true;
				        filesFoundNotLoaded++;
				        sizeOfAllFiles += pathname.length();
						break;
					case COMPLETED:
				        canLoad = false;
				        filesFoundLoaded++;
				        sizeOfAllFiles += pathname.length();
						break;
					// Any other status is neither counted nor added to the size, and leaves
					// canLoad false.
					default:
						break;
			        }
			    }
				doAccept(fi, pathname, canLoad);
			}
			
			// Counts every non-directory entry, including names that fail the pattern.
			filesExamined++;
			// Always false, so listFiles collects nothing and the filter is used only for its
			// counting and doAccept.
			return false;
		}
		
		protected boolean doAccept(FileInfo fi, File rawPathname, boolean canLoad) {
			return true;
		}
		
	}
	
	/**
	 * Case-insensitive prefix and suffix test; a blank prefix or suffix matches any name.
	 */
	public static class AcceptStartAndEndOfFilename implements Function<String, Boolean> {

		private boolean ACCEPT_NULLS = false;
		
		private final String m_Starts;
		private final String m_Ends;

		public AcceptStartAndEndOfFilename(String startsWith, String ext) {
			this.m_Ends = ext == null ? BLANK: ext.toLowerCase();
			this.m_Starts = startsWith == null ? BLANK: startsWith.toLowerCase();
		}

		@Override
		public Boolean apply(String name) {
			// A null name is always rejected.
			if(name == null) return ACCEPT_NULLS;
			
			String lwrCaseName = name.toLowerCase();
			
		     return acceptStartOfFile(lwrCaseName) && acceptEndOfFile(lwrCaseName);
		}
		
	    private boolean acceptEndOfFile(String fileNameLwrCase)
	    {
	        if (m_Ends.length() == 0) return true;
	        return fileNameLwrCase.endsWith(m_Ends);
	    }
	    
	    private boolean acceptStartOfFile(String fileNameLwrCase)
	    {
	        if (m_Starts.length() == 0) return true;
	        return fileNameLwrCase.startsWith(m_Starts);
	    }
	    
    }
	
	/**
	 * Adds station id and date lookup to the counter and forwards the enriched FileInfo to a
	 * receiver.
	 */
	private static class NextFileFinder extends NextFileCounter {

		private final boolean returnReadyToLoad;
		private final boolean returnNotReadyToLoad;
		private final boolean useBlankIfStationIdNotFound;
		private final String appendToFrontOfStationID;
		private final FileInfoReceiver receiver;
		private final SiteFromFileIdentifier identifier;
		
		public NextFileFinder(SiteFromFileIdentifier identifier, FileInfoReceiver receiver, String startsWith, String ext, String appendToFront, boolean useBlankIfStationIdNotFound, DataSource.RawFileStatusCalculator statusCalc, int removeChars, boolean returnReadyToLoad, boolean returnNotReadyToLoad) {
			super(startsWith, ext, statusCalc, removeChars);
			this.identifier = identifier;
			this.receiver = receiver;
			this.returnReadyToLoad = returnReadyToLoad;
			this.returnNotReadyToLoad = returnNotReadyToLoad;
			this.useBlankIfStationIdNotFound = useBlankIfStationIdNotFound;
			this.appendToFrontOfStationID = appendToFront;
		}
	
		@Override
		public final boolean doAccept(FileInfo fi, File rawPathname, boolean canLoad) {
			
			// Since getFiles passes returnReadyToLoad as true, this reduces to canLoad when
			// returnNotReadyToLoad is false and to every file when it is true.
			if((this.returnReadyToLoad == canLoad) || (this.returnNotReadyToLoad != canLoad)) {
			
				try {
					
					String loggerId = null;
					long date = 0;
					try {
						loggerId = identifier.getStationIdFromFile(fi);
					} catch(Exception ex) {
						// When blanks are allowed, a failed lookup leaves loggerId null and the
						// file still goes to the receiver.
						if(!this.useBlankIfStationIdNotFound) throw ex;
					}
	
					// The prefix is added only to an id that was found; for example, prefix "N"
					// and id "0123" give "N0123".
					if(this.appendToFrontOfStationID != null && loggerId != null)
						loggerId = appendToFrontOfStationID + loggerId;
	
					try {
						date = identifier.getDateFromFile(fi);
					} catch(Exception ex) {
						// Doesn't need to stop processing.  Non essential.
					}
	
					// When the date lookup fails, the date stays 0.
					fi.setLoggerIdDateInFileName(loggerId, date, null);
					
					// The receiver's answer is returned, but accept ignores what doAccept returns.
					return receiver.receive(fi);
				} catch (StationIdCannotBeFoundException ex) {
					receiver.receiveError(rawPathname, fi, ex);
				} catch (Exception ex) {
					receiver.receiveError(rawPathname, fi, ex);
				}
				
			}
			// Also reached after an error was passed to receiveError, or when the file was
			// filtered out.
			return true;
			
		}
		
	}

	protected void throwStationIdCannotBeFound(FileInfo file, Exception reason) throws StationIdCannotBeFoundException {
		throw new StationIdCannotBeFoundException(file, reason);
	}

	/**
	 * Wraps the text in a plain Exception as the cause.
	 */
	protected void throwStationIdCannotBeFound(FileInfo file, String reason) throws StationIdCannotBeFoundException {
		this.throwStationIdCannotBeFound(file, new Exception(reason));
	}
	
	
}
