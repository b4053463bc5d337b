/*
 * Forecasts future AADT per station and publishes the result under a future-AADT statistic.
 * compute starts a publication job, then streams aadt publications since the first year, either
 * statewide or for one station group, through _ComputeAndPrintToFile. That filter groups records
 * by station, fits a growth line and writes one key=value text file per station into a log
 * directory named after the job filter. Files of archived stations are then deleted, and if
 * loadToDB is set every file left in the directory is read back by FutureValueRecIO and inserted
 * into the job as one summary record. The directory is the only hand-off between computing and
 * loading, so that order must hold.
 */
package com.wellalin.traffic.adt;

import com.wellalin.traffic.PropertiesIO;
import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.WimnetServiceImpl;
import com.wellalin.traffic.actions._PublishAnnualStatisticsDirectlyToDB;
import com.wellalin.traffic.common.AnnualPublicationAccuracy;
import com.wellalin.traffic.common.AnnualPublicationLaneRecord;
import com.wellalin.traffic.common.AnnualPublicationStationRecord;
import com.wellalin.traffic.common.NameDescriptionInterface;
import com.wellalin.traffic.common.PublicationJob;
import com.wellalin.traffic.common.PublicationStationRecordList;
import com.wellalin.traffic.common.SiteGroup;
import com.wellalin.traffic.common.TrafficMath;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.filters.VehicleFilter;
import com.wellalin.traffic.ps.InsertTreatmentOfExisting;
import com.wellalin.traffic.ps.PsPublications;
import com.wellalin.traffic.ps.PsSiteSearchKey;
import com.wellalin.traffic.publish.PublishedAnnualRecord;
import com.wellalin.traffic.publish.PublishedValueKeys;

import solvedex.gctraffic.segmentcomp.FutureValueRec;
import solvedex.gctraffic.segmentcomp.GCSegmentComputationServiceInputs;

import java.io.File;
import java.io.PrintWriter;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

/**
 * For every site, a line of best fit is computed over the years from a specified
 * first year up to the computation year. The annual change is applied to the current
 * ADT to get an estimate for the ADT a number of years ahead. This is printed to a file.
 * This file is subsequently loaded and written to the database.
 */
public class FutureAADTComputer {
	/**
	 * Key used to read both the annual result and its accuracy from every published record.
	 */
	private static final String AADT = "aadt";
	protected FutureAADTComputer(WimnetServiceImpl svc, WimnetProgressMeter m) {
		this.service = svc;
		this.meter = m;
	}
	/**
	 * Shared by both phases: its df4 formats the equation, audit entries and file values, and its
	 * load reads the same files back.
	 */
	private final FutureValueRecIO fvio = new FutureValueRecIO();
	
	private final WimnetServiceImpl service;
	private final WimnetProgressMeter meter;

	public void compute(FutureAADTParameters params) throws Exception {
		// Validation runs before the job is started, so bad parameters leave no job behind.
		params.assertOK();
		PublicationJob jb = new PublicationJob();
		jb.getParameter().set(params.getComputationYear(), "STATEWIDE");
		// The job is opened with overwrite treatment, and its filter also supplies the names of
		// the log directory and the audit file.
		PsPublications.PsPublicationsConsumer job = service.getPs().getPsPublications().startJob(
				meter.getUser(), null, 
				PublicationJob.PubJobOperationType.futureaadt.getId(),
				jb.getParameter().toString(), InsertTreatmentOfExisting.overwrite
				);
		VehicleFilter pubJobFilter = job.getFilter();
		try {
			// The mkdir result is not checked; files already in this directory are loaded at the
			// end along with the new ones.
			File logDir = new File(service.getConfiguration().getLogDir(), pubJobFilter.getDescription());
			logDir.mkdir();
			File auditFile = service.getConfiguration().getAnnualStatsJobLogFile(pubJobFilter.getDescription());
			AnnualStatsAuditor auditor = new AnnualStatsAuditor(auditFile, 
					ADTFactory.EST_METHOD.INTERPOLATE_VOL, 
					_PublishAnnualStatisticsDirectlyToDB.FilterByDataType.all);
			try {
				meter.action("Computing", "Forecasts");
				_ComputeAndPrintToFile capf = new _ComputeAndPrintToFile(logDir, params, auditor, meter);
				try {
					// A station group description narrows the query to that group; otherwise every
					// aadt publication since the first year is read.
					if (params.stationGroupDesc != null) {
						SiteGroup sg = service.getPs().getPsSitegroup().getSiteGroupByDescription(params.stationGroupDesc);
						service.getPs().getPsPublications().getPublicationsByStationGroup(
								sg,
								params.getFirstYear(), 
								"aadt",
								false, 
								capf
								);
					} else {
						service.getPs().getPsPublications().getPublicationSinceYear(params.getFirstYear(),
								new String[] {"aadt"},
								capf);
					}
				} finally {
					// Runs even when the query throws, so the last buffered station is still
					// fitted and written; doClose swallows its own errors.
					capf.doClose();
				}
				meter.action("Archived Stations", "Removing");
				// Removes the file of every archived station so that archived stations are never
				// loaded.
				_DeleteArchivedStations archiveStationDeleter = new _DeleteArchivedStations(logDir);
				service.getPs().getPsSite().getStations(
						PsSiteSearchKey.BY_ARCHIVED,
						null,
						false,
						false,
						-1,
						archiveStationDeleter
						);
				meter.action("Archived Stations", "Removed "+archiveStationDeleter.countDeletions);
				// With loadToDB off, the per-station files are the only output.
				if (params.loadToDB) {
					File[] files = logDir.listFiles();
					meter.action("Loading Publications", files.length);
					List<FutureStationValueRec> futureRecs = new ArrayList<FutureStationValueRec>();
					for (File f : files) {
						FutureStationValueRec fvr =  fvio.load(f);
						futureRecs.add(fvr);
					}
					// The statistic key is built from futureYears, so each forecast horizon is
					// published under its own key.
					loadToDB(futureRecs, PublishedValueKeys.PUB_AADT_FUTURE(params.futureYears),
							job);
				}
			} finally {
				// The auditor is closed before the job filter, in reverse order of opening.
				auditor.close();
			}
		} finally {
			pubJobFilter.close();
		}
	}

	/**
	 * Inserts one summary record per station into the job, reporting progress by position without
	 * adding each step to the history.
	 */
	private void loadToDB(List<FutureStationValueRec> futureRecs, String statistic, PsPublications.PsPublicationsConsumer job) throws Exception {
		meter.setProgressTarget(futureRecs.size());
		meter.setAddProgressUpdatesToHistory(false);
		int i=0;
		for(FutureStationValueRec fvr : futureRecs) {
			meter.progress(i++);
			AnnualPublicationStationRecord stnrec = toAnnualPublicationStationRecord(fvr, statistic, fvio.df4);
			job.insert(stnrec);
		}
	}

	/**
	 * Builds a station summary whose value is the future AADT and whose comment keeps the fit
	 * details: record count, corrected change, equation, r-squared, current value and the rounded
	 * current-year AADT, e.g. 12345.6 becomes valcy=12346.
	 */
	private AnnualPublicationStationRecord toAnnualPublicationStationRecord(FutureStationValueRec fvr, String statistic, DecimalFormat df) {
		AnnualPublicationLaneRecord summary = new AnnualPublicationLaneRecord();
		summary.setAsSummaryRec();
		summary.setStationId(fvr.getClientID());
		summary.year = fvr.year;
		summary.value = fvr.value_future;
		summary.property = statistic;
		summary.comment = "recs="+fvr.records()+","+
				"chg="+df.format(fvr.changepct_corrected)+","+
				fvr.equation+","+
				"rsq="+df.format(fvr.rsq)+","+
				"val="+df.format(fvr.value)+","+
				"valcy="+((int)Math.rint(fvr.value_currentyear))
				;
		return new AnnualPublicationStationRecord(summary);
	}
	/**
	 * The results are accumulated in memory in the filter.
	 * As each station changes the details are used to compute the line of best fit.
	 * The results are then printed to a file with the station id as the file name.
	 */
	private class _ComputeAndPrintToFile extends VehicleFilter {
		private File dirToStoreData;
		/**
		 * Starts empty, so the first record always looks like a station change, and the flush it
		 * triggers sees no records and only logs an audit line.
		 */
		private String currentStationID = "";
		private final ArrayList<PublishedAnnualRecord> currentRecs = new ArrayList<PublishedAnnualRecord>();
		/**
		 * Zero means no record for the computation year has been seen for this station; it is
		 * reset at each station change.
		 */
		private double currentYearAADT;
		private final FutureAADTParameters params;
		private final AnnualStatsAuditor auditor;
		private final WimnetProgressMeter.MeterCounter mc;
		private _ComputeAndPrintToFile(File tempDir, FutureAADTParameters params, AnnualStatsAuditor auditor,
				WimnetProgressMeter m) {
			this.dirToStoreData = tempDir;
			this.params = params;
			this.auditor = auditor;
			this.mc = m.createCounter(1000);
		}
		/**
		 * Copies years and aadt values into parallel arrays in list order; the arrays are sized
		 * from currentRecs, which is the list passed in every call.
		 */
		private TrafficMath.ForecastInfo computeLineOfBestFit(List<PublishedAnnualRecord> sortedRecs) throws Exception {
			// 1. get the basics :-
			int[] years = new int[currentRecs.size()];
			double[] values = new double[currentRecs.size()];
			for (int i=0; i < sortedRecs.size(); i++) {
				years[i] = sortedRecs.get(i).getYear();
				values[i] = sortedRecs.get(i).getAnnualResult(AADT);
			}
			// 2. compute line of best fit:
			TrafficMath.YearAndValueInputs inputs = new TrafficMath.YearAndValueInputs(years, values);
			TrafficMath.ForecastInfo result = TrafficMath.calculateGrowth(inputs, params.getComputationYear());
			return result;
		}
		/**
		 * Returns true only when a file was written; audit lines record each way it can fail:
		 * fewer than two values, no current-year AADT or an invalid line, or a current value of
		 * zero.
		 */
		private boolean computeAndPrint() throws Exception {
			// compute and print the equation to a file.
			if (currentRecs.size()<2) {
				auditor.log(true, currentStationID, "lineofbestfit", "error_too_few_values|"+currentRecs.size());
				return false;
			} else {
				// Records are sorted by their natural order before fitting and before being copied
				// into the file record.
				Collections.sort(currentRecs);
				TrafficMath.ForecastInfo line = computeLineOfBestFit(currentRecs);
				if (currentYearAADT != 0 && line.isValid()) {
					FutureStationValueRec fvrec = new FutureStationValueRec(currentStationID);
					fvrec.currentRecs.addAll(currentRecs);
					fvrec.grad = line.getGradient();
					fvrec.rsq = line.getRsq();
					fvrec.equation = line.getLineEquation(fvio.df4);
					fvrec.year = params.getComputationYear();
					fvrec.year_future = params.getFutureYear();
					fvrec.value_currentyear = currentYearAADT;
					// The chosen algorithm combines the fitted value at the computation year with
					// the actual current-year AADT.
					double currentValue = params.algorithm.getCurrentYearValue(line.valueCurrent(), currentYearAADT);
					fvrec.value = currentValue;
					double fractionChange = 0;
					double correctedAPR = 0;
					if (currentValue != 0) {
						// Example: a linear rate of 0.02 gives 2%; if getCorrectedAPR returns 2
						// and the current value is 10000, the increase is 200 a year, and with
						// futureYears 20 the future value is 200 * 20 + 10000 = 14000.
						fractionChange = line.getLinearRate();
						correctedAPR = params.getCorrectedAPR(100.0D*fractionChange);
						// now apply the rate to the current value
						double futureAADTIncreasePerYear = correctedAPR / 100.0D * currentValue;
						
						fvrec.changepct = 100.0D*fractionChange;
						fvrec.changepct_corrected=correctedAPR;
						fvrec.value_annualincrease = futureAADTIncreasePerYear;
						fvrec.value_future = futureAADTIncreasePerYear * params.futureYears + currentValue;
					}
					boolean result;
					if (currentValue != 0) {
						auditor.log(true, currentStationID, "lineofbestfit", 
								fvio.df4.format(fractionChange)+"|"+
								fvio.df4.format(correctedAPR)
								);
						// One file per station, named by station id; an existing file with that
						// name is replaced.
						File dataFile = new File(dirToStoreData, currentStationID+".txt");
						fvio.store(fvrec, dataFile);
						result = true;
					} else {
						auditor.log(true, currentStationID, "lineofbestfit", 
								"error_currentvalue_is_0");
						result = false;
					}
					return result;
				} else {
					auditor.log(true, currentStationID, "lineofbestfit", "error_invalid");
					return false;
				}
			}
		}
		/**
		 * A new station id first flushes the previous station through computeAndPrint, then clears
		 * the buffer, so records of one station must arrive together.
		 */
		private ArrayList<PublishedAnnualRecord> getRecs(String stationID) throws Exception {
			if (currentStationID.equals(stationID)) {
				return currentRecs;
			} else {
				computeAndPrint();
				currentRecs.clear();
				currentYearAADT = 0;
				currentStationID = stationID;
				return currentRecs;
			}
		}
		/**
		 * Accepts a single published record or a whole station record list; any other type fails
		 * the cast.
		 */
		public boolean doFilterOther(Object o) throws Exception {
			if (o instanceof PublishedAnnualRecord) {
				PublishedAnnualRecord rec = (PublishedAnnualRecord) o;
				doFilterPublishedAnnualRecord(rec);
			} else {
				PublicationStationRecordList list = (PublicationStationRecordList) o;
				doFilterPublicationStationRecordList(list);
			}
			return false;
		}

		/**
		 * Each station record is wrapped so that both input shapes go through one path.
		 */
		private final void doFilterPublicationStationRecordList(PublicationStationRecordList list) throws Exception {
			for (AnnualPublicationStationRecord rec : list) {
				PublishedAnnualRecord par = new PublishedAnnualRecord(rec);
				doFilterPublishedAnnualRecord(par);
			}
		}
		/**
		 * The counter includes records that are then skipped as estimated; skipped records neither
		 * switch station nor set the current-year AADT.
		 */
		private final void doFilterPublishedAnnualRecord(PublishedAnnualRecord rec) throws Exception {
			mc.add();
			if (params.includeData == UseData.actual ) {
				if (AnnualPublicationAccuracy.isEstimated(rec.getAnnualAccuracy(AADT))) {
					return;
				}
			}
			ArrayList<PublishedAnnualRecord> recs = getRecs(rec.getClientID());
			recs.add(rec);
			if (rec.getYear() == params.getComputationYear()) {
				currentYearAADT = rec.getAnnualResult(AADT);
			}
		}
		/**
		 * Flushes the last station, which no later station change would trigger.
		 */
		public void doClose() {
			try {
				computeAndPrint();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Holds one station's forecast; currentRecs is filled only while computing, since files read
	 * back carry just the stored record count.
	 */
	private static class FutureStationValueRec extends FutureValueRec {
		final List<PublishedAnnualRecord> currentRecs = new ArrayList<PublishedAnnualRecord>();
		public String equation;
		public int year;

		private FutureStationValueRec(String stationID) {
			super(stationID);
		}

		@Override
		public int records() {
			// A loaded record keeps its count in records; a freshly computed one has no stored
			// count and counts its list.
			return this.records > 0 ? this.records : currentRecs.size();
		}
	}

	/**
	 * Writes and reads the per-station text files as key=value lines read back through
	 * PropertiesIO.
	 */
	public class FutureValueRecIO {
		/**
		 * Root locale symbols keep the decimal point as '.', whatever the default locale, so
		 * Double.parseDouble can read the values back.
		 */
		final DecimalFormat df4 = new DecimalFormat("0.0000", DecimalFormatSymbols.getInstance(Locale.ROOT));

		public FutureStationValueRec load(File f) throws Exception {
			Properties p = PropertiesIO.load(f);
			return fromProps(p);
		}

		/**
		 * The per-year lines are not read back; a missing key makes the parsing throw.
		 */
		private FutureStationValueRec fromProps(Properties p) {
			String currentStationID = p.getProperty("stationid");
			FutureStationValueRec result = new FutureStationValueRec(currentStationID);
			result.records = Integer.parseInt(p.getProperty("records"));
			result.grad = Double.parseDouble(p.getProperty("lobf.grad"));
			result.rsq = Double.parseDouble(p.getProperty("lobf.rsq"));
			result.equation = p.getProperty("lobf.equation");
			result.year = Integer.parseInt(p.getProperty("lobf.year"));
			result.year_future = Integer.parseInt(p.getProperty("lobf.year.future"));
			result.value = Double.parseDouble(p.getProperty("lobf.value"));
			result.value_currentyear = Double.parseDouble(p.getProperty("lobf.value.currentyear"));
			result.value_annualincrease = Double.parseDouble(p.getProperty("lobf.value.annualincrease"));
			result.value_future = Double.parseDouble(p.getProperty("lobf.value.future"));
			result.changepct = Double.parseDouble(p.getProperty("lobf.changepct"));
			result.changepct_corrected = Double.parseDouble(p.getProperty("lobf.changepct.corrected"));
			return result;
		}

		public void store(FutureStationValueRec fvrec, File dataFile) throws Exception {
			PrintWriter out = new PrintWriter(dataFile);
			try {
				store(fvrec, out);
			} finally {
				out.close();
			}
		}

		private void store(FutureStationValueRec fvrec, PrintWriter out) throws Exception {
			out.println("stationid=" + fvrec.getClientID());
			out.println("records=" + fvrec.records());
			// One line per year with the rounded AADT and its accuracy, e.g. 2015=12000 followed
			// by the accuracy.
			for (PublishedAnnualRecord  rec : fvrec.currentRecs) {
				out.println(rec.getYear() + "="
					+(int)Math.rint(rec.getAnnualResult(AADT))+" "
					+rec.getAnnualAccuracy(AADT));
				out.flush();
			}
			out.println("lobf.grad="+df4.format(fvrec.grad));
			out.println("lobf.rsq="+df4.format(fvrec.rsq));
			out.println("lobf.equation="+fvrec.equation);
			out.println("lobf.year="+fvrec.year);
			out.println("lobf.year.future="+fvrec.year_future);
			out.println("lobf.value.currentyear="+df4.format(fvrec.value_currentyear));
			// computeAndPrint only stores records with a nonzero value, so there the first branch
			// is taken.
			if (fvrec.value != 0) {
				out.println("lobf.value="+df4.format(fvrec.value));
				out.println("lobf.value.annualincrease="+df4.format(fvrec.value_annualincrease));
				out.println("lobf.value.future="+df4.format(fvrec.value_future));
				out.println("lobf.changepct="+df4.format(fvrec.changepct));
				out.println("lobf.changepct.corrected="+df4.format(fvrec.changepct_corrected));
			} else {
				out.println("lobf.value=0");
				out.println("lobf.value.annualincrease=0");
				out.println("lobf.value.future=0");
				out.println("lobf.changepct=0");
				out.println("lobf.changepct.corrected=0");
			}
			out.flush();
		}
	}

	/**
	 * For each archived station, deletes that station's file if one exists; only successful
	 * deletions are counted.
	 */
	private static class _DeleteArchivedStations extends VehicleFilter {
		private File dirToStoreData;
		public int countDeletions = 0;

		private _DeleteArchivedStations(File tempDir) {
			this.dirToStoreData = tempDir;
		}

		public boolean doFilterOther(Object o) throws Exception {
			TrafficMonitoringStation station = 
				(TrafficMonitoringStation) o;
			File dataFile = new File(dirToStoreData, station.getClientID() + ".txt");
			if (dataFile.delete()) {
				countDeletions++;
			}
			return true;
		}
	}
	
	/**
	 * Chooses whether estimated aadt values take part in the fit: actual skips records whose aadt
	 * accuracy is estimated.
	 */
	public static enum UseData implements NameDescriptionInterface {
		all("All data"), 
		actual("Use only actual counts") 
		;
		private final String d;
		UseData(String desc) {
			this.d = desc;
		}
		public String getId() {
			return this.name(); 
		}
		public String getDescription() {
			return d;
		}
	}
	/**
	 * The computation year is fixed at construction and overrides getComputationYear; the fields
	 * below default to all data, loading into the database and no station group.
	 */
	public static class FutureAADTParameters 
	extends GCSegmentComputationServiceInputs.FutureValueInputs {
		private final int yearEnding; // force caller to pass 

		public FutureAADTParameters(int yr) {
			super(null);
			this.yearEnding = yr;
		}
		public UseData includeData = UseData.all;
		public boolean loadToDB = true;
		public String stationGroupDesc=null;
		
		@Override
		public int getComputationYear() {
			return this.yearEnding;
		}
		/**
		 * Rejects an empty or inverted APR tolerance range, a missing inclusion rule or algorithm,
		 * and horizons under five years.
		 */
		private void assertOK() throws Exception {
			if (minAPR >= maxAPR) {
				throw new Exception("Invalid annual percentage change rate tolerance");
			}
			if (this.includeData == null) {
				throw new Exception("Data inclusion rule not set");
			}
			if (this.algorithm==null) {
				throw new Exception("Algorithm not set");
			}
			if (futureYears < 5) {
				throw new Exception("Number of years must be 5 or more");
			}
		}
	}
}
