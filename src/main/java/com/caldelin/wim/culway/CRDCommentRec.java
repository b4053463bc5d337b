package com.caldelin.wim.culway;

import com.wellalin.traffic.common.Compass;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.TrafficMonitoringStation;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

/**
 * A class to decode CRD comments (commonly know as station code lines and versions lines).
 *
 */
public class CRDCommentRec {

	/**
	 * Station Code lines.
	 * 
	 *
	 */
	public class StationCodeLine {
		
		/**
		 * Station/Site Code
		 */
		public String SC;
		
		/**
		 * Logger id and lane
		 */
		public String LD;
		
		/**
		 * Comment.
		 */
		public String description;
		
		/**
		 * @return the lane
		 */
		public int getLane() {
			// Only the first character of LD is the lane, so lanes above 9 cannot be shown; a
			// non-digit throws NumberFormatException, and a null LD throws NullPointerException.
			return Integer.parseInt(LD.substring(0,1));
		}
		
		/**
		 * @return the direction
		 */
		public String getDir() {
			// Everything after the lane digit is the direction, for example "1N" gives lane 1 and
			// direction "N".
			return LD.substring(1);
		}  
		
		
		/**
		 * The calibration factors
		 */
		public CulwayCalibrationFactors cf = new CulwayCalibrationFactors();
	}  
	
	/**
	 * Version lines.
	 * 
	 *
	 */
	public class VersionLine {
		
		/**
		 * Version
		 */
		public String version;
		
		/**
		 * End of line number. 
		 */
		public String endOfLineNum;
	}
	
	private Date m_Date = null;
	private boolean isVersionLine;
	/**
	 * A shared static SimpleDateFormat is not thread-safe, so concurrent setLine calls on
	 * different records can corrupt parsing.
	 */
	private static SimpleDateFormat format = TimeUtils.simpleDateFormat("yyyyMMdd HHmm");
	private String _line;
	 

	
	/**
	 * Create
	 */
	public CRDCommentRec()  {

	}
 
	public CRDCommentRec(String value) throws Exception {
 		setLine(value);
	}
	
	/**
	 * @param s the line
	 * @throws Exception 
	 */
	public void setLine(String s) throws Exception {
		// expand the two digit year to four digits
		char Ychar = s.charAt(1);
		// Character 1 starts a two-digit year: '9' becomes 19xx, and '0' to '6' become 20xx, the
		// window the tally records use.
		if(Ychar == '9' )s=s.charAt(0) + "19" + s.substring(1);
		if(Ychar >= '0' && Ychar <= '6' )s=s.charAt(0) + "20" + s.substring(1);
		// After expansion, characters 1 to 13 hold "yyyyMMdd HHmm", so a line shorter than 14
		// characters throws.
		m_Date = format.parse(s.substring(1, 14));
		// Requires "FFFF" after position 0; a match at the very start does not count.
		isVersionLine = s.indexOf("FFFF") > 0;
		_line = s;
	}
	
	/**
	 * @return the timestamp recorded on the commment record
	 */
	public Date getLoggerTime() {
		return m_Date;
	}  
	
	/**
	 * @return true if comment record contains a timestamp 
	 */
	public boolean hasTime() { 
		return m_Date != null;
	}
	
	/**
	 * @return true if comment record is a version line
	 */
	public boolean isVersionLine() {
		return this.isVersionLine;
	}

	/**
	 * Determine if the [possible] station code line has a SC= component. Not guaranteed to be a station code line.
	 * @return true if we can find "SC="
	 */
	public boolean isStationCodeLine() {
		try {
			// Only true when "SC=" is found after position 0; a null line is caught and treated as
			// false.
			return _line.indexOf("SC=") > 0;
		} catch (Exception ex) {
			return false;
		}
	}
	
	/**
	 * Convert to a full TrafficMonitoringStation. Contains all known calibration information. Instead of failing if a particular value cannot be obtained,
	 * it is left at its default value. 
	 * @return the traffic monitoring station and its positions
	 * @throws Exception
	 */
	public TrafficMonitoringStation toStation() throws Exception {
		StationCodeLine scl = toStationCodeLine();
		// Builds a single-position station whose lane, direction and calibration come from this
		// line; the speed limit is fixed at 100.
		TrafficMonitoringStation result = new TrafficMonitoringStation(1);
		result.setClientID(scl.SC);
		result.setFileFormatReader("crd");
		result.setDataStorageType(TrafficMonitoringStation.DataStorageType.vbv);
		result.setVehicleClassifier("ixdalin94");
		result.getPosition(0).setLane(scl.getLane());
		result.getPosition(0).setDirection(Compass.fromString(scl.getDir()));
		Properties props = new Properties();
		scl.cf.addInto(props);
		result.getPosition(0).addLoggerProperties(props);  
		result.setSpeedLimit(100.0);
  		return result;
	}
	
	/**
	 * Break down the comment line
	 * @return the station code line components
 	 */
	public StationCodeLine toStationCodeLine() throws Exception {
		StationCodeLine result = new StationCodeLine();
 		// The description starts after the second space and ends at the next comma; without a
 		// comma it stays null.
 		int fromIndex = _line.indexOf(' ');
		fromIndex = _line.indexOf(' ', fromIndex+1);	
		int toIndex = _line.indexOf(',', fromIndex);
		if (toIndex>-1) {
			result.description = _line.substring(fromIndex, toIndex).trim();
		}
		fromIndex = _line.indexOf("SC=");
		if (fromIndex>-1) {
			toIndex = _line.indexOf(',', fromIndex);
			// A key with an empty value, such as "SC=,", leaves the field null.
			if (toIndex > fromIndex + 3) {
				result.SC = _line.substring(fromIndex+3,toIndex);
			}
		}
		fromIndex = _line.indexOf("LD=");
		if (fromIndex>-1) {
			toIndex = _line.indexOf(',', fromIndex);
			if (toIndex > fromIndex + 3) {
				result.LD = _line.substring(fromIndex+3,toIndex);
			}
		}
		fromIndex = _line.indexOf("IL=");
		if (fromIndex>-1) {
			toIndex = _line.indexOf(',', fromIndex);
			if (toIndex > fromIndex + 3) {
				result.cf.setInfluenceLength(Double.parseDouble(_line.substring(fromIndex+3,toIndex)));
			} else {
				// For the calibration keys an empty value becomes 0, while a missing key leaves
				// the default untouched.
				result.cf.setInfluenceLength(0);
			}
		}
		fromIndex = _line.indexOf("SE=");
		if (fromIndex>-1) {
			toIndex = _line.indexOf(',', fromIndex);
			if (toIndex > fromIndex + 3) {
				result.cf.setSensitivity(Double.parseDouble(_line.substring(fromIndex+3,toIndex)));
			} else {
				result.cf.setSensitivity(0);
			} 	 
		}
		fromIndex = _line.indexOf("PW=");
		if (fromIndex>-1) {
			toIndex = _line.indexOf(',', fromIndex);
			if (toIndex > fromIndex + 3) {
				result.cf.setNonLinearPower(Double.parseDouble(_line.substring(fromIndex+3,toIndex)));
			} else {
				result.cf.setNonLinearPower(0);
			} 	
		}
		// ST is read to the end of the line with no trailing comma; when "ST=" is absent indexOf
		// gives -1, so parsing starts at 2, fails, and the steer factor becomes 0.
		fromIndex = _line.indexOf("ST=") + 3;
		try {
		  result.cf.setSteerFactor(Double.parseDouble(_line.substring(fromIndex)));
		} catch (Exception ex) {
		  result.cf.setSteerFactor(0);
		}
			
 		return result;
	}
  
	/**
	 * Unpack a version line
	 * @return the version components
	 */
	public VersionLine toVersionLine() {
		VersionLine result = new VersionLine();
		// The version is the text between the first 'V' and the next space; the first 'V' anywhere
		// in the line is taken.
		int from = _line.indexOf('V');
		if (from>-1) {
			int to = _line.indexOf(' ', from);
			if (to>-1) {
				result.version = _line.substring(from+1, to);
			}			
		}		
		return result;
	}
  
}
