/*
 * Holds the key/value properties of a GTF file header and turns them into a single-position
 * TrafficMonitoringStation. The header is filled either by GTFFileReader.readHeader or by
 * fromRTCHeader from an RTCHeader. The site name is kept twice: SITE as read, and a client id
 * derived in setSITE, which toStation uses.
 */
package gov.obdeza.traffic.trafficorder;

import com.wellalin.traffic.common.Compass;
import com.wellalin.traffic.common.TrafficMonitoringStation;

import java.util.Date;

public class GTFHeader {
	
	public double ATDF_REVISION;
	public String SITE=null;
	/**
	 * Stays empty unless setSITE receives a value longer than three characters with a dot at index
	 * 2.
	 */
	private  String SITECorrected="";
	public String DESC;
	public String DIRN;
	public int LANE;
	public String HEADING;
	public String GEOREF;
	public int UTCTIMEZONE;
	public String MODE;
	public int INTERVAL;
	public String QUANTUM; // e.g. AXLEPAIRS
	public String DETECTOR;
	public String CLASSIFICATION;
	public int CLASS_BINS;
	public int ERROR_BINS;
	public String SPEED;
	public int SPEED_BINS;
	public String SURVEYOR;
	public String INSTRUMENT;
	public String SERIALID;
	public String TRANSLATOR;
	public String FORM;
	public Date startDate;
	public Date endDate;
	public int totalCount;
	
	public void setSITE(String value) {
		SITE=value;
		if (value == null) {
			return;
		}
		// Drop the dot at position 2 to form the client id
		if (value.length() > 3 && value.charAt(2) == '.') {
			// For example "12.345" becomes "12345".
			SITECorrected = value.substring(0, 2) + value.substring(3);
		}
	}
	
	public boolean isAxlePairs() {
		// Requires QUANTUM to be set; a header written by GTFFileWriter has it empty, which gives
		// false.
		return QUANTUM.equalsIgnoreCase("AXLEPAIRS");
	}
	
	public String getSiteClientID() {
		return SITECorrected;
	}
	
	public void fromRTCHeader(RTCHeader header) throws Exception {
		startDate=header.getCountStartDate().getTime();
		endDate=header.getLastRecordEndDate().getTime();
		// SITE is assigned directly here, not through setSITE, so no client id is derived from it.
		SITE=header.getStationId();
		DESC=header.getRoadName();
		DIRN=header.getDirectionCode().name();
		QUANTUM=header.getDetectorType();
		INTERVAL=header.getCountInterval().Minutes;
		DETECTOR=header.getDetectorType();
		CLASSIFICATION="AVCS V1.0";
		CLASS_BINS=header.getOperatingModeEnum().getClassBins();
		INSTRUMENT="TRAFFICORDER V2.04";
		TRANSLATOR="Traffic Server Decoder";
		FORM="CSV";
	}

	public TrafficMonitoringStation toStation() {
		TrafficMonitoringStation result=new TrafficMonitoringStation(1);
		result.setClientID(getSiteClientID());
		result.setDescription(DESC);
		result.setDataStorageType(TrafficMonitoringStation.DataStorageType.vehicletallies);
		// Only 1 bin, 4 bins, or 12 or more bins choose a classifier; any other count sets none.
		if (CLASS_BINS == 1) {
			result.setVehicleClassifier("noclassifier");
		} else if (CLASS_BINS == 4) {
			result.setVehicleClassifier("ixdalin4bin");
		} else if (CLASS_BINS >= 12) {
			result.setVehicleClassifier("ixdalin94");
		}
		result.getPosition(0).setDirection(Compass.fromString(DIRN));
		// -1 is what getInt returns for a missing or malformed LANE, and in that case no lane is
		// set.
		if (LANE != -1) {
			result.getPosition(0).setLane(LANE);
		}
		return result;
	}


}
