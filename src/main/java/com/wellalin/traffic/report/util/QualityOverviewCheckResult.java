/*
 * Keeps one record per station, stored in the inherited map under the station id, and each record
 * holds up to 31 days of daily quality figures. addStationResult finds or creates the record,
 * passes the metrics to a QualityOverviewReportResult for analysis and then stores that day's
 * values in the record. toString turns a record into a comma-separated line and fromString reads
 * it back; convertRecord uses fromString to rebuild a record for a site id. The line holds the
 * station key, then a pair of filter flags for each day, then five blocks of 31 numbers.
 */
package com.wellalin.traffic.report.util;

import bias.security.User;

import com.wellalin.traffic.qa.StandardDailyQualityMetrics;
import com.ixnovia.io.StringTool;

public class QualityOverviewCheckResult extends MapReportResult   {

	private QualityOverviewReportResult r=new QualityOverviewReportResult();
	
	public QualityOverviewCheckResult() {}

	public void addStationResult(User user,StandardDailyQualityMetrics m) throws Exception {
		QualityOverviewCheckResultRecord rec=getStationRecord(m.getStationId());
		if(rec==null) {
			rec=new QualityOverviewCheckResultRecord();
			rec.stationId=m.getStationId();
			// Storing the new record under the station id lets later days of the same station
			// reuse it.
			super.put(rec.stationId, rec);
		}

		r.analyseStation(user,m);

		rec.setResult(m);

	}

	public QualityOverviewCheckResultRecord getStationRecord(String stationId) {
		return(QualityOverviewCheckResultRecord)super.get(stationId);
	}

	@Override
	protected Object convertRecord(String siteid, String record) throws Exception {
		QualityOverviewCheckResultRecord rec=new QualityOverviewCheckResultRecord();
		rec.fromString(record);
		rec.stationId=siteid;
		return rec;
	}



	public static class QualityOverviewCheckResultRecord {


		public void setResult(StandardDailyQualityMetrics metrics) {
			setResult(
					metrics.dayOfMonth,
					metrics.affectsVolClass(),
					metrics.getHoursRecorded(),
					Math.round(metrics.getTotalVolume()),
					Math.round(metrics.getTruckVolume()),
					(int)Math.round(metrics.getLastVol()),
					(int)Math.round(metrics.getTruckLastTotal()));
		}


		/**
		 * Every array is indexed by dayOfMonth-1, so the day must be 1 to 31 or the write throws
		 * ArrayIndexOutOfBoundsException.
		 */
		private void setResult(int dayOfMonth,boolean[] affectsVolClassFilters,int numHours,int vols,int truckVols,int lastVols,int lastTruckVols) {

			
			hasResults[dayOfMonth-1]=true;
			// This stores the metrics' own array in place of the default two-element array.
			this.isTimeFiltered[dayOfMonth-1]=affectsVolClassFilters;
			data_numhours[dayOfMonth-1]=numHours;
			data_vols[dayOfMonth-1]=vols;
			data_trucks[dayOfMonth-1]=truckVols;
			data_lastvols[dayOfMonth-1]=lastVols;
			data_lasttrucks[dayOfMonth-1]=lastTruckVols;
		}

		private int MAX_LENGTH=31;


		/**
		 * Two flags per day: index 0 is read from the volume flag and index 1 from the class flag
		 * of the serialised line.
		 */
		private boolean isTimeFiltered[][]=new boolean[MAX_LENGTH][2];

		private boolean[] hasResults=new boolean[MAX_LENGTH];
		private int[] data_numhours=new int[MAX_LENGTH];
		private  int[] data_vols=new int[MAX_LENGTH];
		private int[] data_trucks=new int[MAX_LENGTH];
		private int[] data_lastvols=new int[MAX_LENGTH];
		private int[] data_lasttrucks=new int[MAX_LENGTH];

		public  boolean hasResult(int dayOfMonth) {
			return hasResults[dayOfMonth-1];
		}

		public boolean[] isDayFiltered(int dayOfMonth) {
			return isTimeFiltered[dayOfMonth-1];
		}

		public  double getVols(int dayOfMonth) {
			return data_vols[dayOfMonth-1];
		}
		public double getLastVols(int dayOfMonth) {
			return data_lastvols[dayOfMonth-1];
		}
		public  double getTruckVols(int dayOfMonth) {
			return data_trucks[dayOfMonth-1];
		}
		public double getTruckLastVols(int dayOfMonth) {
			return data_lasttrucks[dayOfMonth-1];
		}
		public  int getNumHours(int dayOfMonth) {
			return data_numhours[dayOfMonth-1];
		}

		public String stationId;
		public int stationKey;

		public QualityOverviewCheckResultRecord() {

		}

		public void fromString(String value) {
			String d[]=StringTool.split(value,',');
			int index=0;
			stationKey=Integer.parseInt(d[index++]);

			for(int i=0;i<MAX_LENGTH;i++) {
				int vol=Integer.parseInt(d[index++]);
				int cls=Integer.parseInt(d[index++]);
				// A negative volume flag marks a day without results, and that day's flags keep
				// their earlier values. For example, "-1,-1" gives no result, while "1,0" gives a
				// result with only the volume flag set.
				if(vol<0) {
					hasResults[i]=false;
				} else {
					hasResults[i]=true;
					isTimeFiltered[i][0]=vol>0;
					isTimeFiltered[i][1]=cls>0;
				}
			}
			// These blocks are read for every day, including days without results, for which
			// toString writes 0.
			for(int i=0;i<MAX_LENGTH;i++) {
				data_numhours[i]=Integer.parseInt(d[index++]);
			}
			for(int i=0;i<MAX_LENGTH;i++) {
				data_vols[i]=Integer.parseInt(d[index++]);
			}
			for(int i=0;i<MAX_LENGTH;i++) {
				data_trucks[i]=Integer.parseInt(d[index++]);
			}
			for(int i=0;i<MAX_LENGTH;i++) {
				data_lastvols[i]=Integer.parseInt(d[index++]);
			}
			for(int i=0;i<MAX_LENGTH;i++) {
				data_lasttrucks[i]=Integer.parseInt(d[index++]);
			}

		}

		@Override
		public String toString() {
			StringBuffer result=new StringBuffer();

			result.append(stationKey);
			result.append(',');

			for(int i=0;i<MAX_LENGTH;i++) {
				if(hasResults[i]) {
					result.append(isTimeFiltered[i][0]?"1":"0");
					result.append(',');
					result.append(isTimeFiltered[i][1]?"1":"0");
				} else {
					// fromString reads this pair as a day without results.
					result.append("-1,-1");
				}
				// Every value, including the last one, is followed by a comma, so the line ends
				// with a comma.
				result.append(',');

			}

			appendArray(data_numhours,result);
			appendArray(data_vols,result);
			appendArray(data_trucks,result);
			appendArray(data_lastvols,result);
			appendArray(data_lasttrucks,result);

			return result.toString();
		}

		private void appendArray(int[] values,StringBuffer result) {
			for(int i=0;i<values.length;i++) {
				// Writing 0 for days without results keeps each block at exactly 31 values.
				if(hasResults[i]) {
					result.append(values[i]);
				} else {
					result.append("0");
				}
				result.append(',');

			}
		}
	}
}
