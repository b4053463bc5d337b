package com.wellalin.traffic.report;

import com.wellalin.traffic.WimnetException;
import com.wellalin.traffic.filters.VehicleFilter;
import com.wellalin.traffic.publish.PublishedAnnualRecord;
import com.wellalin.traffic.report.cache.ReportCacheItem;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * The result of running a report over one stream (a location, a direction or a combined set).
 * A result is the end of the report's filter chain: the vehicles and tallies it is fed build it up
 * through its doFilter hooks. Each kind of result writes its own data with writeStream and reads
 * it back with readStream; the header values (report name, stream, time range and arguments) are
 * kept here and are restored from the cached request, not from the data file.
 */
public abstract class ReportResult extends VehicleFilter {

	private String reportName;
	private String reportVersion;
	private int streamId;
	private long fromTime;
	private long toTime;
	private long created;
	private long runTime;
	/**
	 * info and args start empty, not null.
	 */
	private String info = "";
	private Properties args = new Properties();
	private int actualDataHours;
	/**
	 * null means no error; hasError tests this.
	 */
	private WimnetException exception;
	private ReportCacheItem cache;

	/**
	 * The file the result was last read from, or null.
	 */
	public File loadedFile;

	/**
	 * Reads the result data, as written by writeStream.
	 */
	public abstract void readStream(InputStream in) throws Exception;

	/**
	 * Writes the result data, ending lines with EOL.
	 */
	public abstract void writeStream(OutputStream os, String EOL) throws Exception;

	public void writeFile(File f, String EOL) throws Exception {
		OutputStream os = new FileOutputStream(f);
		try {
			writeStream(os, EOL);
		} finally {
			os.close();
		}
	}

	public void readFile(String filename) throws Exception {
		InputStream in = new FileInputStream(filename);
		try {
			readStream(in);
		} finally {
			in.close();
		}
		// Set only after a successful read; a failed read leaves the previous value.
		loadedFile = new File(filename);
	}

	/**
	 * Merges this result with another of the same kind, e.g. the results of two locations, into
	 * a new result; neither input is meant to be used afterwards.
	 *
	 * @throws CannotMergeResultException when the results are of different kinds or their data
	 *             does not fit together
	 */
	public ReportResult add(ReportResult other) throws CannotMergeResultException {
		// Subclasses override doAdd, not add.
		return doAdd(other);
	}

	/**
	 * Results that can be merged override this; by default merging is not available.
	 */
	protected ReportResult doAdd(ReportResult other) throws CannotMergeResultException {
		// The default refusal carries CODE_NOT_AVAILABLE.
		throw new CannotMergeResultException(this, CannotMergeResultException.CODE_NOT_AVAILABLE);
	}

	public String getReportName() {
		return reportName;
	}

	public void setReportName(String value) {
		reportName = value;
	}

	public String getReportVersion() {
		return reportVersion;
	}

	public void setReportVersion(String value) {
		reportVersion = value;
	}

	/**
	 * @param streamType the ordinal of the request's stream type, which the result does not keep
	 * @param streamId the location id of the stream, 0 for a combined result
	 */
	public void setStreamId(int streamType, int streamId) {
		this.streamId = streamId;
	}

	public void setStreamId(int streamId) {
		this.streamId = streamId;
	}

	public int getStreamId() {
		return streamId;
	}

	public long getFromTime() {
		return fromTime;
	}

	public void setFromTime(long value) {
		fromTime = value;
	}

	public long getToTime() {
		return toTime;
	}

	public void setToTime(long value) {
		toTime = value;
	}

	/**
	 * The time the request was made.
	 */
	public long getCreated() {
		return created;
	}

	public void setCreated(long value) {
		created = value;
	}

	public long getRunTime() {
		return runTime;
	}

	public void setRunTime(long value) {
		runTime = value;
	}

	/**
	 * A free description, e.g. the one given when the result was added to a study.
	 */
	public String getInfo() {
		return info;
	}

	public void setInfo(String value) {
		info = value;
	}

	public Properties getArgs() {
		return args;
	}

	public void setArgs(Properties value) {
		args = value;
	}

	/**
	 * The error that stopped the report on this stream, or null.
	 */
	public WimnetException getException() {
		return exception;
	}

	public void setException(WimnetException value) {
		exception = value;
	}

	public boolean hasError() {
		return exception != null;
	}

	/**
	 * The number of hours that had data in the period reported on.
	 */
	public int getActualDataHours() {
		return actualDataHours;
	}

	public void setActualDataHours(int value) {
		actualDataHours = value;
	}

	/**
	 * The annual record to publish from this result; results that can be published override this.
	 *
	 * @throws ReportNotAvailableException for results that have no publication
	 */
	public PublishedAnnualRecord toPublication() throws Exception {
		ReportNotAvailableException ex = new ReportNotAvailableException();
		// The report name and the method name become the exception's parameters.
		ex.setParams(getReportName(), "toPublication");
		throw ex;
	}

	/**
	 * The cache item the result was read from, which holds its request.
	 */
	public void setCache(ReportCacheItem value) {
		// This must be set before getRequest is called.
		cache = value;
	}

	/**
	 * The request the result was made for, read through its cache item.
	 */
	public ReportRequest getRequest() throws Exception {
		// cache is null until setCache is called, so calling this before then throws
		// NullPointerException.
		return cache.getRequest();
	}
}
