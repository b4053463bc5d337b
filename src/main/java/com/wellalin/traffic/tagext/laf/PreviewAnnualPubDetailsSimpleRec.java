package com.wellalin.traffic.tagext.laf;

import bias.security.User;

import com.wellalin.htmlutils.CSS_Constants;
import com.wellalin.htmlutils.HTMLAnchor;
import com.wellalin.htmlutils.HTMLRenderer;
import com.wellalin.htmlutils.HTMLTableRow;
import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.WimnetWebHelper;
import com.wellalin.traffic.common.AnnualPublicationStationRecord;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.filters.VehicleFilter;
import com.wellalin.traffic.ps.PsPublications;
import com.wellalin.traffic.ps.PsSite;
import com.wellalin.traffic.ps.PsSiteSearchKey;
import com.wellalin.traffic.publish.PublishedValueKeys;
import com.wellalin.traffic.report.cache.ReportCacheKey;
import com.wellalin.traffic.tagext.ConvertWriter;
import com.wellalin.traffic.tagext.LanguageLabel;
import com.ixnovia.io.XMLWriter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.PrintWriter;
import java.io.Writer;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;

/**
 * Read an 'advanced' query on cached annual publication data from a local cache
 * file (or refresh this if necessary) using a unique key for this query.
 */
public class PreviewAnnualPubDetailsSimpleRec {

	private File cacheDir;
	private PsSite psStation;
	private PsPublications psPubs;
	
	public final PreviewAnnualPubDetailsSimpleRecOptions options;

	/**
	 * Number of columns before the statistics: link to publication, station, road, RFC, LRS id and
	 * city. Each row and the header add getNumberOfStatsToShow() to this.
	 */
	private static final int FIXED_COLS = 6;

	public PreviewAnnualPubDetailsSimpleRec(User user) throws Exception
	{
		this.cacheDir = WimnetWebHelper.getWimnetService().getReporter().getCache().getDir();
		psStation = WimnetWebHelper.getWimnetService().getPs().getPsSite();
		psPubs = WimnetWebHelper.getWimnetService().getPs().getPsPublications();
		options = new PreviewAnnualPubDetailsSimpleRecOptions(user);
	}
	
	/** Which parameters to get from the database and show to the user */
	enum StatsSetEnum 
	{
		/**
		 * The property keys fetched for each record. "actualhours" is fetched but not counted in
		 * getNumberOfStatsToShow(), so volclass shows 5 stats from 6 keys.
		 */
		volclass {
			@Override
			public String[] get() { return new String[] {"aadt", "aadtt", PublishedValueKeys.PUB_K(30), PublishedValueKeys.PUB_D(30), PublishedValueKeys.PUB_PHD(30), "actualhours"}; }
			@Override
			public int getNumberOfStatsToShow() { return 5; }
		},
		/**
		 * Adds the class 9 ESAL average column, so this set shows 6 statistics from 7 keys.
		 */
		wim {
			@Override
			public String[] get() { return new String[] {"aadt", "aadtt", PublishedValueKeys.PUB_K(30), PublishedValueKeys.PUB_D(30), PublishedValueKeys.PUB_PHD(30), PublishedValueKeys.PUB_ESALAVGCLASS(9), "actualhours"}; }
			@Override
			public int getNumberOfStatsToShow() { return 6; }
		}
		;
		public abstract String[] get(); 
		public abstract int getNumberOfStatsToShow();
	}

	/** Print the publication records of a job as a table with header and footer, using the cache file when it is still fresh.
	 * 
	 * @param jobKey The unique server reference from a previously queued job
	 * @return number of records shown */
	public int print(String jobKey, boolean forceRefresh, java.io.Writer out, WimnetProgressMeter m) throws Exception
	{
		// The cache folder depends on user name, report type and job, so each user gets a separate
		// cached copy of the same job.
		ReportCacheKey key = ReportCacheKey.generateKey(options.user.getName(), "previewpubs", jobKey);
		File reportDir = new File(cacheDir, key.toString());
		File cacheFile = new File(reportDir, options.statsSetIndex + ".dat");
		PreviewAnnualPubDetailsReportCache cache = new PreviewAnnualPubDetailsReportCache(cacheFile);
		
		int result = 0;
		// statsSetIndex must be a valid ordinal of StatsSetEnum, otherwise an
		// ArrayIndexOutOfBoundsException is thrown here.
		StatsSetEnum statsSetEnum = StatsSetEnum.values()[options.statsSetIndex];
		PrintWriter pwJsp = ConvertWriter.toPW(out);
		// For volclass 6 + 5 = 11 columns, for wim 6 + 6 = 12. This must match the cells that
		// toHeader and toRow fill.
		final int TOTAL_COLS = FIXED_COLS + statsSetEnum.getNumberOfStatsToShow(); 
		HTMLTableRow th = new HTMLTableRow(TOTAL_COLS);
	    th.setStyleClass("tdsubtitle");					
		toHeader(statsSetEnum, th);
		// The header goes out before any query, so the table starts even while the cache is
		// rebuilt.
		printHeader(th, pwJsp);
		// A refresh rewrites the cache file and then streams that same file out, so fresh and
		// cached output look identical.
		if (cache.stillFresh()==false || forceRefresh)
		{
			PreviewWriterQuery filter = new PreviewWriterQuery(m);
			try
			{
				m.action("reading pubs", jobKey);
				psPubs.getRecordsByJob(jobKey, statsSetEnum.get(), filter);
				m.action("joining stations", filter.getRecords().size());
				// A failed station join is ignored, so rows still print, only without the station
				// details.
				try
				{
					filter.joinStationInfo(psStation, false, jobKey);
				}
				catch (Exception e) { } // allow query to hit stations we can't match
				m.action("writing cache", cacheFile.getAbsolutePath());
				// The per-report folder may not exist yet on the first run for this key.
				cacheFile.getParentFile().mkdirs(); // just in case there's not yet a folder
				PrintWriter pwFile = new PrintWriter(cacheFile);
				try
				{
					PreviewTableWriter writer = new PreviewTableWriter(statsSetEnum, pwFile);
					m.setProgressTarget(filter.getRecords().size());
					writer.printAll(filter.getRecords(), m);
				}
				finally
				{
					// The file must be closed before readRaw opens it, or buffered rows would be
					// missing from the screen.
					pwFile.close();
				}
				m.action("building screen", filter.getRecords().size());
				// The count comes from the rows written to the file, not from the size of the
				// record list.
				result = cache.readRaw(pwJsp);
			}
			finally
			{
				filter.close();
			}
			printFooter(result, TOTAL_COLS, pwJsp);
		}
		else
		{
			m.action("reading cache", cacheFile.getAbsolutePath());
			result = cache.readRaw(pwJsp);
			printFooter(result, TOTAL_COLS, pwJsp);
		}
		
		return result;
	}
	
	/** Fill the header row with the column labels */	
	private void toHeader(StatsSetEnum statsSetEnum, HTMLTableRow th) throws Exception
	{
		int col = 0;
		// The order of these labels must match the cell order in PreviewTableWriter.toRow.
		th.getCell(col++).setValue(options.getMessage(169));
		th.getCell(col++).setValue(options.getMessage(293));
		th.getCell(col++).setValue(options.getMessage(238));
		th.getCell(col++).setValue(options.getMessage(1097));
		th.getCell(col++).setValue(options.getMessage(314));
		th.getCell(col++).setValue(options.getMessage(1314));
		th.getCell(col++).setValue(options.getMessage(262));
		th.getCell(col++).setValue(options.getMessage(304));
		th.getCell(col++).setValue(LanguageLabel.getMessage(1156, options.user, new String[] {"30"}));
		th.getCell(col++).setValue(LanguageLabel.getMessage(1157, options.user, new String[] {"30"}));
		// Only the wim set has the ESAL column. Without this check, the header would have one
		// label too many for volclass.
		if (statsSetEnum==StatsSetEnum.wim)
		{
			th.getCell(col++).setValue(LanguageLabel.getMessage(346, options.user, new String[] {"9"}));
		}
		th.getCell(col++).setValue(options.getMessage(656));
	}

	/** Start the report table, ready to append rows to it */
	private void printHeader(HTMLTableRow th, PrintWriter pw) throws Exception
	{
		pw.println("<table class=\"tablelist\">");
		pw.println("<thead>");
		HTMLRenderer.HTMLTableRowRenderer renderer = new HTMLRenderer.HTMLTableRowRenderer();
		// An XMLWriter passed in is reused, so its state is shared with the page output.
		XMLWriter xml = pw instanceof XMLWriter ? (XMLWriter)pw : new XMLWriter(pw);
		renderer.renderRow(xml, th, false); 
		pw.println("</thead>");
		pw.println("<tbody>");
		pw.flush();
	}
	
	/** Close table tags corresponding to those opened in above method */
	private void printFooter(int countResults, int colSpan, PrintWriter pw) throws Exception
	{
		pw.println("</tbody>");
		pw.println("<tfoot>");
		// colSpan makes the count cell span the full width of the table.
		pw.println("<tr><td colspan=\"" + colSpan + "\">" + options.getMessage(495) + ": " + countResults + "</td></tr>");
		pw.println("</tfoot>");
		pw.println("</table>");
		pw.flush();
	}
	
	/** Options the user can choose for this report. */
	public static class PreviewAnnualPubDetailsSimpleRecOptions extends WidgetOptions
	{
		private PreviewAnnualPubDetailsSimpleRecOptions(User user)
		{
			super(user);
		}
		
		/** User wants to see the contents of the n-th enum value in StatsSetEnum */
		public int statsSetIndex = 0;
	}

	/** All the stats we want to print in one record in the report */
	private static class RecToPrint extends StationLAFRec
	{
		public int year;
		public double aadt;
		public double previousAADT;
		public int previousYear;
		public double aadtt;
		public double KFactor;
		public double DFactor;
		public double esaClass9;
		public int peakHourDate;
		public int actualhours;
	}

	/** A report cache file which can be read from a known location on demand. */
	private class PreviewAnnualPubDetailsReportCache
	{
		private String DELIM = "|";
		private File cacheFile;
		
		public PreviewAnnualPubDetailsReportCache(File f)
		{
			cacheFile = f;
		}
		
		/** Does the cache file exist and is it no more than an hour old? */
		public boolean stillFresh()
		{
			if (cacheFile.exists() == false)
			{
				return false;
			}
			long timeSinceCreate = System.currentTimeMillis() - cacheFile.lastModified();
			// Files older than one hour (TimeUtils.MSEC_IN_HOUR) are rebuilt, so published values
			// shown are at most an hour stale.
			if (timeSinceCreate > TimeUtils.MSEC_IN_HOUR)
			{
				return false;
			}
			return true;
		}
		
		/** Open the cache file and copy contents directly to the specified writer.
		 * returns a count of records actually printed, checked by counting the number of &lt;tr in the raw output. */
		public int readRaw(PrintWriter out) throws Exception
		{
			BufferedReader reader = new BufferedReader(new FileReader(cacheFile));
			try
			{
				int result = 0;
				// Stops when ready() reports no buffered input, not only at end of file.
				while (reader.ready() == true)
				{
					String line = reader.readLine();
					out.println(line);
					// Each rendered row line starts with "<tr", so counting those lines gives the
					// number of records written.
					if (line.startsWith("<tr"))
					{
						result++;
					}
				}
				return result;
			}
			finally
			{
				reader.close();
			}
		}
	}

	/** Writes report records as HTML table rows to the given writer. */
	private static class PreviewTableWriter extends VehicleFilter
	{
		private DecimalFormat df0 = new DecimalFormat("0");
		private DecimalFormat df1 = new DecimalFormat("0.0");
		private boolean colorToggle = true;
		private HTMLRenderer.HTMLTableRowRenderer rowRenderer;
		private long timeToPrint;
		/** By applying rules for common sense, these are something to highlight to the user */
		public final WarningLights warnings = new WarningLights();
		private final StatsSetEnum statsSet;
		private XMLWriter xml;

		public PreviewTableWriter(StatsSetEnum statsSet, PrintWriter o)
		{
			this.xml = new XMLWriter(o);
			rowRenderer = (HTMLRenderer.HTMLTableRowRenderer)HTMLRenderer.lookupDelegate(new HTMLTableRow(1));
			this.statsSet = statsSet;
		}

		/** Write all content in one go to the writer provided in the constructor */
		public void printAll(List<RecToPrint> recs, WimnetProgressMeter m) throws Exception
		{
			// Counter takes 200 as its argument, the same as in PreviewWriterQuery.
			WimnetProgressMeter.MeterCounter counter = m.createCounter(200);
			for (RecToPrint rec : recs)
			{
				printRec(rec);
				counter.add();
			}
		}
		
		@Override
		public boolean doFilterOther(Object obj) throws Exception
		{
			long a = System.currentTimeMillis();
			printRec((RecToPrint)obj);
			timeToPrint += System.currentTimeMillis() - a;
			return true;
		}

		private void printRec(RecToPrint rec)
		{
			// Flipped before each row, so row 1 gets "tddataoff", row 2 "tddataon", and so on.
			colorToggle = !colorToggle;
			HTMLTableRow row = toRow(rec, colorToggle);
			rowRenderer.renderRow(xml, row, true);
		}
		
		private HTMLTableRow toRow(RecToPrint rec, boolean colorToggle)
		{
			HTMLTableRow row = new HTMLTableRow(FIXED_COLS + statsSet.getNumberOfStatsToShow());
			row.setStyleClass(colorToggle ? "tddataon" : "tddataoff");
			row.getRowStyle().textStyle.setTextAlign(CSS_Constants.right);
					
			// START POPULATING CELLS
			
			int colID = 0;
			
			HTMLAnchor detailsHRef = ViewStationHTMLAnchor.viewAnnualPublicationForStation(rec.wellalinId, rec.year, Integer.toString(rec.year));
			row.getCell(colID).setValue(detailsHRef);
			colID++;
			
			HTMLAnchor a = ViewStationHTMLAnchor.viewStation(rec.stationId);
			row.getCell(colID).setValue(a);
			colID++;
			
			row.getCell(colID).setValue(rec.getRoadOrDescription());
			row.getCell(colID).getCellStyle().textStyle.setTextAlign(CSS_Constants.left);
			colID++;
			
			row.getCell(colID).setValue(rec.RFC);
			colID++;

			row.getCell(colID).setValue(rec.LRSId);
			colID++;

			row.getCell(colID).setValue(rec.city);
			row.getCell(colID).getCellStyle().textStyle.setTextAlign(CSS_Constants.left);
			colID++;

			row.getCell(colID).setValue(df0.format(rec.aadt));
			colID++;
			
			// Truck share is skipped when AADT is zero, which leaves the cell empty. Example:
			// aadtt 1200 / aadt 10000 gives "12.0".
			if (rec.aadt>0)
			{
				double fractionTrucks = rec.aadtt / rec.aadt;
				row.getCell(colID).setValue(df1.format(fractionTrucks * 100));
				if (warnings.fractionTrucks(fractionTrucks))
				{
					row.getCell(colID).getCellStyle().backgroundStyle.setBackgroundColor("#FFFF99");
				}
			}
			colID++;

			Object kFactor = null;
			// A positive peak-hour date turns the K factor into a link to that day's volume
			// report. Zero or less shows plain text.
			if (rec.peakHourDate>0)
			{
				// Calculate the date of the peak hour as a day offset from the start of that year
				GregorianCalendar gc = TimeUtils.newCalendar(rec.year, 0, 1);
				// Adds peakHourDate days to 1 January of the record's year, e.g. 45 gives 15
				// February.
				gc.add(GregorianCalendar.DAY_OF_WEEK, rec.peakHourDate);

				// Link the value to the volume by hour report for that day
				HTMLAnchor anc = com.wellalin.traffic.tagext.laf.ViewStationHTMLAnchor.viewVolumeByHourReportSplit(gc, rec.wellalinId, df1.format(rec.KFactor * 100)); 
				kFactor = anc;
			}
			else
			{
				// K is stored as a fraction, so 0.095 shows as "9.5".
				kFactor = df1.format(rec.KFactor * 100);
			}

			row.getCell(colID).setValue(kFactor);
			if (warnings.KFactor(rec.KFactor))
			{
				row.getCell(colID).getCellStyle().backgroundStyle.setBackgroundColor("#FFFF99");
			}
			colID++;
			
			row.getCell(colID).setValue(df1.format(rec.DFactor * 100));
			if (warnings.DFactor(rec.DFactor))
			{
				row.getCell(colID).getCellStyle().backgroundStyle.setBackgroundColor("#FFFF99");
			}
			colID++;
			
			// Must stay in step with the matching check in toHeader, or the columns shift.
			if (statsSet==StatsSetEnum.wim)
			{
				row.getCell(colID).setValue(df1.format(rec.esaClass9));
				if (warnings.esaClass9(rec.esaClass9))
				{
					row.getCell(colID).getCellStyle().backgroundStyle.setBackgroundColor("#FFFF99");
				}
				colID++;
			}

			row.getCell(colID).setValue(rec.actualhours);
			if (warnings.hours(rec.actualhours))
			{
				row.getCell(colID).getCellStyle().backgroundStyle.setBackgroundColor("#FFFF99");
			}
			colID++;
			
			return row;
		}
		
	}
	
	/** A way of storing some facts about some rows of a table so that it can be coloured in if any of its values warrant attention but without repeated String conversions */
	static class WarningLights {

		public boolean DFactor(double value) {
			// Flags a direction split of 90% or more, or 10% or less.
			return value >= 0.90 || value <= 0.10;
		}

		public boolean KFactor(double value) {
			// Flags a K factor of 17% or more, or 6% or less.
			return value >= 0.17 || value <= 0.06;
		}

		public boolean fractionTrucks(double value) {
			// A share of exactly 0 is not flagged; only values between 0 and 1% or 40% and above
			// are.
			return value >= 0.40 || (value>0 && value<0.01); 
		}

		public boolean esaClass9(double value) {
			return value < 1 || value > 5;
		}

		public boolean hours(double value) {
			// Flags a record covering less than a single day of hours.
			return value < 24;
		}
		
	}

	/** Receives records from the query and collects the values of each station into one record. */
	private static class PreviewWriterQuery extends VehicleFilter
	{
		private WimnetProgressMeter.MeterCounter meter;
		private RecToPrint currentRec = new RecToPrint();
		private ArrayList<RecToPrint> records = new ArrayList<RecToPrint>();

		public PreviewWriterQuery(WimnetProgressMeter m)
		{
			meter = m.createCounter(200);
		}
		public ArrayList<RecToPrint> getRecords() { return records; }
		
		@Override
		public boolean doFilterOther(Object obj) throws Exception
		{
			addPublicationStationRecord((AnnualPublicationStationRecord)obj);
			return true;
		}
		
		/** Collect values into the current record, starting a new record when the station changes */
		public void addPublicationStationRecord(AnnualPublicationStationRecord rec) throws Exception 
		{
			// Records are grouped by consecutive client ID, so input must arrive sorted by
			// station. Otherwise one station ends up as several rows. Only the first record of a
			// group sets the year.
			if (rec.getClientID().equals(currentRec.stationId)==false)
			{
				currentRec = new RecToPrint();
				records.add(currentRec);
				currentRec.stationId = rec.getClientID();
				currentRec.year = rec.getYear();
			}
			if (rec.getProperty().equals("aadt"))
			{
				currentRec.aadt = rec.getOverallValue();
			}
			else if (rec.getProperty().equals("pctcv"))
			{
				currentRec.aadtt = rec.getOverallValue();
			}
			else if (rec.getProperty().equals("aadtt"))
			{
				currentRec.aadtt = rec.getOverallValue();
			}
			else if (rec.getProperty().equals(PublishedValueKeys.PUB_K(30)))
			{
				currentRec.KFactor = rec.getOverallValue();
			}
			else if (rec.getProperty().equals(PublishedValueKeys.PUB_D(30)))
			{
				currentRec.DFactor = rec.getOverallValue();
			}
			else if (rec.getProperty().equals("actualhours"))
			{
				currentRec.actualhours = (int)rec.getOverallValue();
			}
			else if (rec.getProperty().equals(PublishedValueKeys.PUB_PHD(30)))
			{
				// Rounded to the nearest whole day before the cast.
				currentRec.peakHourDate = (int)Math.rint(rec.getOverallValue());
			}
			else if (rec.getProperty().equals(PublishedValueKeys.PUB_ESALAVGCLASS(9)))
			{
				currentRec.esaClass9 = rec.getOverallValue();
			}
		}
		
		/** Populate road, LRS, and site name properties on each record by querying site database to join the sites found
		 * with the extra info in the publications. 
		 * @throws Exception */
		private void joinStationInfo(PsSite psStation, boolean getExtraStationProperties, String jobKey) throws Exception
		{
			String[] sids = new String[records.size()];
			for (int i=0; i<records.size(); i++)
			{
				sids[i] = records.get(i).stationId;
			}
			StationListFilter sl = new StationListFilter();
			boolean attachLocations = false;
			// Stations are looked up by the publication job key rather than by the collected sids,
			// and -1 is passed as given.
			psStation.getStations(PsSiteSearchKey.BY_PUBLICATIONJOBKEY, jobKey, getExtraStationProperties, attachLocations, -1, sl);
			for (int i=0; i<records.size(); i++)
			{
				RecToPrint r = records.get(i);
				TrafficMonitoringStation stn = sl.getStation(r.stationId);
				// Records with no matching station keep their default fields, including null
				// wellalinId.
				if (stn!=null)
				{
					r.wellalinId = stn.getId();
					r.numLanes = stn.getLoggingPositions().size();
					r.RFC = stn.getRoadClassAsInt();
					r.LRSId = stn.getLRSId();
					r.road = stn.getRoad();
					r.route = stn.getPostedRouteNumber();
					r.city = stn.getCity();
					r.description = stn.getDescription();
					r.region = stn.getPrimaryRegionName();
				}
			}
		}
		
	}
	
	private static class StationListFilter extends VehicleFilter
	{
		private HashMap<String, TrafficMonitoringStation> stations = new HashMap<String, TrafficMonitoringStation>();
		@Override
		public boolean doFilterOther(Object obj) throws Exception {
			TrafficMonitoringStation station = (TrafficMonitoringStation)obj;
			// Keyed by client ID; a duplicate ID keeps the last station received.
			stations.put(station.getClientID(), station);
			return true;
		}
		public TrafficMonitoringStation getStation(String stationId)
		{
			return stations.get(stationId);
		}
	}
	
}
