/*
 * Writes each tally as one delimited text line and can parse such a line back into a WimnetTally.
 * beforeOpen builds parallel arrays of the site's logging location ids and their lanes, and it
 * reads the optional delimiter and dateformat process properties. toString and fromString need the
 * same delimiter and date format to round-trip. checkLane looks up lanes in the arrays and caches
 * the last match, and vehicles only update the last seen vehicle id.
 */
package com.wellalin.traffic.filters;

import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.common.WimnetTally;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.StringTokenizer;

public class WimnetTallyWriter extends VehicleConsumer {
	private DecimalFormat tallyhourformat = new DecimalFormat("00");
	private DecimalFormat tallycountformat = new DecimalFormat("00000");
	private DecimalFormat idformat = new DecimalFormat("00000000000");
	private SimpleDateFormat m_DateFormat = TimeUtils
			.simpleDateFormat("yyyyMMdd");

	private long lastvehid = 0;
	private String m_Delimiter = " ";
	private int[] locids;
	private int[] lanes;

	@Override
	public String getDescription() {
		return "writes out a delimited tally file";
	}

	public WimnetTallyWriter() {
		super(5, true);
	}

	@Override
	public void beforeOpen() throws Exception {
		try {
			// If the site lookup fails at any point, both arrays are emptied, so every lane lookup
			// returns 0.
			locids = super.getSite().getLoggingPositions().toArray();
			lanes = new int[locids.length];
			for (int i = 0; i < locids.length; i++) {
				lanes[i] = super.getSite().getPositionById(locids[i])
						.getLaneAsInt();
			}
		} catch (Exception ex) {
			locids = new int[] {};
			lanes = new int[] {};
		}
		if (getProcessProperty("delimiter") != null)
			m_Delimiter = getProcessProperty("delimiter");
		String dateformat = getProcessProperty("dateformat");
		if (dateformat != null)
			m_DateFormat = TimeUtils.simpleDateFormat(dateformat);
	}

	@Override
	public boolean doFilter(Vehicle vehicle) throws Exception {
		this.lastvehid = vehicle.getId();
		return true;
	}

	@Override
	public boolean doFilter(WimnetTally tally) throws Exception {
		writeTally(tally);
		return true;
	}

	public WimnetTally fromString(String value) throws Exception {
		// Fields are read in the order toString writes them. The lane and hour tokens are skipped,
		// so with the default yyyyMMdd format the time becomes the start of the day. Every
		// character of the delimiter separates tokens.
		StringTokenizer st = new StringTokenizer(value, m_Delimiter);
		WimnetTally result = new WimnetTally();
		result.setLocId(Integer.parseInt(st.nextToken()));
		st.nextToken();
		result.setId(Long.parseLong(st.nextToken()));
		result.setTime(m_DateFormat.parse(st.nextToken()).getTime());
		st.nextToken();
		result.setVehId(Long.parseLong(st.nextToken()));
		result.setVehCount(Integer.parseInt(st.nextToken()));
		String nameValue;
		int delimPos;
		while (st.hasMoreTokens()) {
			nameValue = st.nextToken();
			// Each remaining token must be name=value; a token without '=' makes substring throw.
			delimPos = nameValue.indexOf('=');
			result.setProperty(nameValue.substring(0, delimPos), Double
					.parseDouble(nameValue.substring(delimPos + 1)));
		}
		return result;
	}

	public String toString(WimnetTally tally) {
		StringBuffer result = new StringBuffer();
		result.append(tally.getLocId()).append(m_Delimiter);
		result.append(checkLane(tally.getLocId()));
		result.append(m_Delimiter);
		result.append(tally.getId()).append(m_Delimiter);
		result.append(m_DateFormat.format(new Date(tally.getDay()))).append(
				m_Delimiter);
		// Hour, vehicle id and count are zero-padded, so hour 7 gives "07" and count 42 gives
		// "00042".
		result.append(tallyhourformat.format(tally.getHour())).append(
				m_Delimiter);
		result.append(idformat.format(tally.getVehId())).append(m_Delimiter);
		result.append(tallycountformat.format(tally.getVehCount())).append(
				m_Delimiter);
		Iterator en = tally.getKeys();
		String name;
		double value;
		while (en.hasNext()) {
			name = (String) en.next();

			value = tally.getProperty(name, 0.0);

			// Every property pair is followed by the delimiter, so the line ends with a delimiter.
			result.append(name).append('=').append(value).append(m_Delimiter);
		}

		return result.toString();
	}

	private void writeTally(WimnetTally tally) {
		println(toString(tally));
	}

	private int currentLane = 0;
	private int currentLocId = -1;

	private int checkLane(int locid) {
		// Repeated calls for the same location skip the search. currentLocId starts at -1, so the
		// first call always searches, and an unknown location returns 0 without changing the
		// cache.
		if (locid == currentLocId)
			return this.currentLane;
		try {
			for (int i = 0; i < locids.length; i++)
				if (locids[i] == locid) {
					currentLocId = locid;
					currentLane = lanes[i];
					return currentLane;
				}
		} catch (Exception ex) {
		}
		return 0;
	}
}
