package com.wellalin.traffic.processor;

import com.wellalin.traffic.common.TimeUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;

/**
 * The statistics summary and ShutdownErrorFile for a single data
 * source.
 */
public class DS_Cache  {
	
	/**
	 * The "summary.txt" file in the subfolder named exactly the same as
	 * the datasource name
	 */
	private File statsSummary;
	private File storageBase;

	private final DS_ShutdownErrorFile shutdownErrorFile;
	
	/**
	 * The fields are persisted one per line by storeSummary and read back in the same order by
	 * reloadSummary. Adding a field means changing both methods in step.
	 */
	public static class DS_SummaryLine {
		
		/**
		 * Time the summary was last written
		 */
		public long cacheWrittenAt;
		
		/**
		 * Number of files waiting to be loaded
		 */
		public int waiting;
		
		public int failLoad;
		
		public int failQuality;
		
		public int completed;
		

		public long timeSinceLastLoadEvent() {
			// A lastLoadEvent of 0 means no load has happened yet, and it is reported as 0 elapsed
			// time.
			if( this.lastLoadEvent==0 )
				return 0;
			else
				return TimeUtils.now(true)-this.lastLoadEvent;
		}
		
		/**
		 * True if the summary was written after the last load event and
		 * there are any files
		 */
		public boolean isFresh() {
			// Strictly later, so a summary written in the same millisecond as a load counts as
			// stale. Empty sources are never fresh.
			return cacheWrittenAt > lastLoadEvent && getTotalFiles()>0;
		}
		
		public long lengthOfDataFiles;

		public int numberOfStations_Actual;
		public int numberOfStations_Expected;

		public String surveyProjectDescription;

		/**
		 * Date of the last event that changed the state of data loading
		 */
		public long lastLoadEvent;

		/**
		 * @return the total number of files
		 */
		public int getTotalFiles() {
			return (waiting + failLoad + failQuality + completed );
		}

		/**
		 * @return sum of {@link #failQuality} and {@link #completed}
		 */
		public int getTotalLoaded() {
			return failQuality + completed;
		}

		/**
		 * @return sum of {@link #waiting} and {@link #failLoad}
		 */
		public int getTotalNotLoaded() {
			return waiting + failLoad;
		}

		/**
		 * Only the file counts and lengths are summed. Stations, description, timestamps and
		 * lastLoadEvent are left unchanged.
		 */
		public void add(DS_SummaryLine val) {
			this.waiting += val.waiting;
			this.failLoad += val.failLoad;
			this.failQuality += val.failQuality;
			this.completed += val.completed;
			this.lengthOfDataFiles += val.lengthOfDataFiles;
		}
	}
	
	
	
	/**
	 * The summary persisted in the summary.txt file
	 */
	public final DS_SummaryLine summaryLine = new DS_SummaryLine();
	
	/**
	 * SimpleDateFormat is not thread-safe. Its only users here are the two synchronized methods,
	 * which share one lock.
	 */
	private SimpleDateFormat sdf = TimeUtils.simpleDateFormat( "yyyy/MM/dd HH:mm:ss");
	
	/**
	 * Creates the cache with a summary.txt in a subfolder of cacheDir and
	 * a &lt;dsName&gt;-shutdown.html file in the datasource location.
	 * @param dsName name of the data source. Used for the subdirectory and the
	 * &lt;dsName&gt;-shutdown.html
	 * @param dsSrcFolder The source location to write the error html file
	 * @param cacheDir The folder to persist the summary file
	 */
	public DS_Cache(String dsName, File dsSrcFolder, File cacheDir ) {
		// The name of each datasource has to be unique
		this.storageBase = new File(cacheDir, dsName );
		// The result of mkdirs is ignored. A failure shows up later, when the summary is written.
		this.storageBase.mkdirs();
		
		shutdownErrorFile = new DS_ShutdownErrorFile(dsName, dsSrcFolder);

		this.statsSummary = new File(this.storageBase, "summary.txt" );
		// Any parse failure leaves the summary partly or wholly at its defaults, and construction
		// still succeeds.
		if( hasStatsSummary() )
			try {
				this.reloadSummary();
			} catch( Exception e ) { // Expected - may not have the same number of fields in it!
			}
	}
	
	public boolean hasStatsSummary() {
		return statsSummary.exists();
	}
	
	/**
	 * Removes/clears the reader summary cache
	 */
	public void clearCache() {
		this.statsSummary.delete();
	}
	
	public synchronized void reloadSummary() throws Exception {
		BufferedReader lir = new BufferedReader( new FileReader( statsSummary ));
		try {
			// A file shorter than expected gives a null line and an exception. Fields read before
			// that point keep their new values.
			this.summaryLine.cacheWrittenAt = sdf.parse(lir.readLine()).getTime();

			this.summaryLine.waiting = Integer.parseInt(lir.readLine());
			this.summaryLine.failLoad = Integer.parseInt(lir.readLine());
			this.summaryLine.failQuality = Integer.parseInt(lir.readLine());
			this.summaryLine.completed = Integer.parseInt(lir.readLine());
			this.summaryLine.numberOfStations_Actual = Integer.parseInt(lir.readLine());
			this.summaryLine.numberOfStations_Expected = Integer.parseInt(lir.readLine());
			// An empty description is stored as an empty string. It is read back as "", not null.
			this.summaryLine.surveyProjectDescription = lir.readLine();
			
			this.summaryLine.lastLoadEvent = sdf.parse(lir.readLine()).getTime();
			
			this.summaryLine.lengthOfDataFiles = Long.parseLong(lir.readLine());
		}
		finally {
			lir.close();
		}
	}
	
	
	
	public DS_SummaryLine getSummary() {
		return this.summaryLine;
	}
	
	public synchronized void storeSummary() throws Exception {
		// The write time is set before opening the file, so it changes in memory even if the write
		// fails.
		this.summaryLine.cacheWrittenAt = TimeUtils.now(true);
		PrintWriter pw = new PrintWriter( this.statsSummary );
		try {
			pw.println(sdf.format(this.summaryLine.cacheWrittenAt));

			pw.println(this.summaryLine.waiting);
			pw.println(this.summaryLine.failLoad);
			pw.println(this.summaryLine.failQuality);
			pw.println(this.summaryLine.completed);
			pw.println(this.summaryLine.numberOfStations_Actual);
			pw.println(this.summaryLine.numberOfStations_Expected);
			pw.println( ((this.summaryLine.surveyProjectDescription!=null)?this.summaryLine.surveyProjectDescription:""));
			// When no load has happened, 0 is formatted here as the epoch date and parsed back to
			// 0.
			pw.println(sdf.format(this.summaryLine.lastLoadEvent));
			pw.println(this.summaryLine.lengthOfDataFiles);
		}
		finally {
			pw.flush();
			pw.close();
		}
	}
	
	public DS_ShutdownErrorFile getShutdownErrorFile() {
		return this.shutdownErrorFile;
	}

	/**
	 * The folder of this cache, which contains our file(s).
	 */
	public File getCacheHome() {
		return this.storageBase;
	}
}
