package com.wellalin.traffic.archive;

/**
 * The description of an archive of station data: where it is, how large it is, where it came
 * from and the period of traffic data it holds.
 */
public class UTCArchiveEntry {

	/** The id of the archive: the name of its directory. */
	public String address;

	public String description;

	/** The station group (region) the traffic data was taken from. */
	public String region;

	/** Size of the archive in bytes. */
	public long size;

	/**
	 * These bounds are set together by setDates or singly by the setters below.
	 */
	private long fromDate;
	private long toDate;
	private String timeFilter;
	private String fromClientOrg;
	private String fromServer;

	/**
	 * @param timeFilter the time filter applied to the traffic data, or null
	 */
	public void setDates(long fromDate, long toDate, String timeFilter) {
		// The time filter changes only here. setFromDate and setToDate move one bound and leave
		// the filter as it is.
		this.fromDate = fromDate;
		this.toDate = toDate;
		this.timeFilter = timeFilter;
	}

	public long getFromDate() {
		return fromDate;
	}

	public void setFromDate(long value) {
		fromDate = value;
	}

	public long getToDate() {
		return toDate;
	}

	public void setToDate(long value) {
		toDate = value;
	}

	/**
	 * This value is null when no filter was given to setDates.
	 */
	public String getTimeFilter() {
		return timeFilter;
	}

	/**
	 * @return the organisation that made the archive
	 */
	public String getFromClientOrg() {
		return fromClientOrg;
	}

	public void setFromClientOrg(String value) {
		fromClientOrg = value;
	}

	/**
	 * @return the server the archive was made on
	 */
	public String getFromServer() {
		return fromServer;
	}

	public void setFromServer(String value) {
		fromServer = value;
	}
}
