/*
 * Parses a classification summary line (type 90) into an end timestamp, period length, lane and
 * per-class vehicle counts. It checks the period length against the minimum duration the file
 * header records for that type. The header set by the base class must be present before
 * doInterpret runs, since it supplies both the class count and the duration. The parsed end time
 * then yields the start time, the minute of the hour and the sub-period index.
 */
package com.caldelin.wim.mikros;

import com.wellalin.traffic.ThrowWimnetException;
import com.wellalin.traffic.common.TimeUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class MikrosXTXSummaryRecord extends MikrosXTXRecord {
	
	private int[] classSummary;
	private int[] speedSummary;
	
	/**
	 * e=erroneous, otherwise blank
	 */
	public String editCode;

	private Date endDate;

	public int durationMins;
	
	public int endMinute;
	
	public int lane;

	private int classVehicles;

	/**
	 * With shiftErrorToEnd false the internal array itself is returned; with true, a copy is
	 * rotated so slot 0 moves last, e.g. [e,a,b,c] becomes [a,b,c,e].
	 */
	public int[] getVehicleClasses(boolean shiftErrorToEnd) {
		if (!shiftErrorToEnd)
			return classSummary;
		int[] result = new int[classSummary.length];
		for (int i = 1 ; i< classSummary.length ; i++) 
			result[i-1] = classSummary[i];
		result[classSummary.length - 1] = classSummary[0];
		return result;
	}
	
	public long getStartTimeMSecs() {
		return endDate.getTime() - getDurationMSecs();
	}

	public long getDurationMSecs() {
		return durationMins * TimeUtils.MSEC_IN_MINUTE;
	}
	
	/*
	 * @return the sub-period to which the timestamp of this record belongs to
	 */
	public int getSubperiod() throws Exception {
		assert durationMins > 0;		
		if (durationMins == 60)
			return 0;
		// Minute 0 is treated as 60, so with 15-minute periods an end at :00 gives 4 and an end at
		// :30 gives 2.
		int MinToUse = (endMinute == 0) ? 60 : endMinute;
		return MinToUse / durationMins;
	}

	private SimpleDateFormat sdf = TimeUtils.simpleDateFormat("yyMMdd HHmm");
	
	@Override
	protected void doInterpret(String line, String recordType, FORMATS formats) throws Exception {
		int intType = MikrosXTXRecord.numericRecordType(recordType);
		if (intType == DLI_CLASSIFICATION_SUMMARY) {
			editCode = line.substring(3, 4);
			String dateTime = line.substring(5, 16);
			endDate = sdf.parse(dateTime);
			durationMins = Integer.parseInt(line.substring(17, 19));
			assertDuration(durationMins);
			lane = Integer.parseInt(line.substring(20, 22));
			classSummary = new int[header.numberOfClasses()];
			classVehicles = 0;
			for (int i = 0 ; i< classSummary.length ; i++) {
				// Each count is four digits in a five-character slot starting at column 23, so
				// class 2 is read from columns 33 to 36.
				int vehs = Integer.parseInt(line.substring(23 + i*5, 27 + i*5));
				classSummary[i] = vehs;
				classVehicles += vehs;
			}
		}
		else if (intType == DLI_SPEED_SUMMARY) {
			speedSummary = new int[header.numberOfSpeeds()];
		}
		if (endDate != null)
			endMinute = TimeUtils.newCalendar(endDate.getTime()).get(Calendar.MINUTE);
	}

	public boolean isEndHourRecord() {
		return endMinute == 0;
	}

	public int numberOfVehicles() {
		return classVehicles;
	}

	public void assertDuration(int duration) throws Exception {
		int sumDur = header.getMinimumDuration(pad(DLI_CLASSIFICATION_SUMMARY));
		if (duration != sumDur)
			ThrowWimnetException.talliedDurationIsVariable(sumDur, duration);
	}

}
