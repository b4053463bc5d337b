/*
 * Decodes a Trafficorder GTF text file into hourly vehicle tallies, and builds a station
 * description from the same file's header. doProduce first calls readHeader, which reads key=value
 * lines into a GTFHeader up to the line ending in BEGINS. It then maps the header direction to a
 * site position id. Each later line, up to the one ending in ENDS, is parsed by readRec and added
 * to a single GTFHourlyRecord; when a record no longer fits the current hour, that hour is
 * forwarded as a WimnetTally and cleared. createStation reuses readHeader alone, so both paths
 * rely on the header parser stopping at BEGINS.
 */
package gov.obdeza.traffic.trafficorder;

import com.wellalin.traffic.ThrowWimnetException;
import com.wellalin.traffic.common.Compass;
import com.wellalin.traffic.common.LoggingPosition;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.common.WimnetTally;
import com.wellalin.traffic.filters.EquipmentVendor;
import com.wellalin.traffic.filters.TrafficFileDecoder;

import java.io.File;
import java.io.FileReader;
import java.io.LineNumberReader;
import java.util.StringTokenizer;

public class GTFFileReader extends TrafficFileDecoder {
	
	public GTFFileReader() {
		super.getInfo().dataTypes.setClassVolumeStandardProperties();
		super.getInfo().key = "rtagtf";
		super.getInfo().description = "Trafficorder GTF";
		super.getInfo().setVendor(EquipmentVendor.OBDEZA);
		super.getInfo().device = "N/A";
		super.getInfo().setFormatAsText(true);
		super.getInfo().setChannel(1,8);
	}

	@Override
	public void doProduce(String filename) throws Exception {
		File f = new File(filename);
		FileReader fis=new FileReader(f);
		LineNumberReader lnr=new LineNumberReader(fis);
		try {
			GTFHeader header=new GTFHeader();
			readHeader(lnr,header);			
			int locid=getLocIdFromDir(header);		
			
			boolean isAxlePairsOrVolumes=header.isAxlePairs();
			// For axle-pair files acf is 2, and toTally computes round(2*pairs/2), so 37 pairs
			// give 37 vehicles. For volume files acf stays 0 but is not used, because the
			// conversion flag passed to toTally is false.
			double acf=0;
			if (isAxlePairsOrVolumes) {
				acf=2;
			}
			GTFHourlyRecord hourlyTally=new GTFHourlyRecord(header.INTERVAL);
			boolean hourOpen=false;
			String nextLine=lnr.readLine();
			while (!nextLine.endsWith("ENDS")) {
				GTFRecord rec=new GTFRecord();
				readRec(nextLine, rec);
				// add returns false when the record's slot lies outside the hour being collected.
				// The full hour is then forwarded and cleared (toTally with true) before the
				// record is added again, so it starts the next hour.
				if (!hourlyTally.add(rec)) {
					WimnetTally tly=hourlyTally.toTally(true,isAxlePairsOrVolumes,acf);
					tly.setLocId(locid);
					super.forward(tly);
					hourlyTally.add(rec); // Put the current one in
				}
				hourOpen=true;
				// The hour still open when ENDS is read is forwarded after the loop.
				nextLine=lnr.readLine();
			}
			// If no data lines appear between BEGINS and ENDS, nothing is forwarded.
			if (hourOpen) {
				WimnetTally tly=hourlyTally.toTally(true,isAxlePairsOrVolumes,acf);
				tly.setLocId(locid);
				super.forward(tly);
			}
		} finally {
			lnr.close();
		}
		
	}

	/**
	 * Returns the id of the first site position whose direction equals the compass code parsed
	 * from DIRN; if none matches, ThrowWimnetException.locationNotFound is called with the
	 * direction.
	 */
	private int getLocIdFromDir(GTFHeader header) throws Exception {
		Compass c=Compass.fromString(header.DIRN);
		TrafficMonitoringStation spn=super.getSite();
		for(int i=0;i<spn.size();i++) {
			LoggingPosition result=spn.getPosition(i);
			if (c.code() == result.getDirection(true)) { // direction
				return result.getId();
			}
		}

		ThrowWimnetException.locationNotFound(header.DIRN,"any");
		return 0;
	}

	/**
	 * Expects the comma-separated layout date,time,char1,char2,count that GTFFileWriter.toString
	 * produces. A missing field makes StringTokenizer throw NoSuchElementException, and a
	 * non-integer count throws NumberFormatException.
	 */
	public void readRec(String line, GTFRecord result) {
		StringTokenizer st=new StringTokenizer(line,",");
		result.date=st.nextToken();
		result.time=st.nextToken();
		result.char1=st.nextToken();
		result.char2=st.nextToken();
		result.count=Integer.parseInt(st.nextToken());
	}

	/**
	 * Keys are matched with startsWith in this order, so a longer key that shares a prefix must be
	 * tested first: SPEED_BINS is checked before SPEED, otherwise a SPEED_BINS line would fill
	 * SPEED. Unrecognised lines are only printed, not rejected.
	 */
	public void readHeader(LineNumberReader reader, GTFHeader result) throws Exception {
		String nextLine=reader.readLine();
		while (!nextLine.endsWith("BEGINS")) {
			if (nextLine.startsWith("[") || nextLine.length() == 0) {
				// Section markers and blank lines are skipped
			} else if (nextLine.startsWith("REVISION")) {
				result.ATDF_REVISION=getDouble(nextLine);
			} else if (nextLine.startsWith("SITE")) {
				result.setSITE(getString(nextLine));
			} else if (nextLine.startsWith("DESC")) {
				result.DESC=getString(nextLine);
			} else if (nextLine.startsWith("LANE")) {
				// getInt yields -1 for a missing or non-numeric value, and toStation treats a LANE
				// of -1 as no lane.
				result.LANE=getInt(nextLine,-1);
			} else if (nextLine.startsWith("HEADING")) {
				result.HEADING=getString(nextLine);
			} else if (nextLine.startsWith("GEOREF")) {
				result.GEOREF=getString(nextLine);
			} else if (nextLine.startsWith("UTCTIMEZONE")) {
				result.UTCTIMEZONE=getInt(nextLine,-1);
			} else if (nextLine.startsWith("MODE")) {
				result.MODE=getString(nextLine);
			} else if (nextLine.startsWith("INTERVAL")) {
				result.INTERVAL=getInt(nextLine,-1);
			} else if (nextLine.startsWith("QUANTUM")) {
				result.QUANTUM=getString(nextLine);
			} else if (nextLine.startsWith("DETECTOR")) {
				result.DETECTOR=getString(nextLine);
			} else if (nextLine.startsWith("CLASSIFICATION")) {
				result.CLASSIFICATION=getString(nextLine);
			} else if (nextLine.startsWith("CLASS_BINS")) {
				result.CLASS_BINS=getInt(nextLine,-1);
			} else if (nextLine.startsWith("SPEED_BINS")) {
				result.SPEED_BINS=getInt(nextLine,-1);
			} else if (nextLine.startsWith("SURVEYOR")) {
				result.SURVEYOR=getString(nextLine);
			} else if (nextLine.startsWith("SERIALID")) {
				result.SERIALID=getString(nextLine);
			} else if (nextLine.startsWith("INSTRUMENT")) {
				result.INSTRUMENT=getString(nextLine);
			} else if (nextLine.startsWith("TRANSLATOR")) {
				result.TRANSLATOR=getString(nextLine);
			} else if (nextLine.startsWith("FORM")) {
				result.FORM=getString(nextLine);
			} else if (nextLine.startsWith("DIRN")) {
				result.DIRN=getString(nextLine);
			} else if (nextLine.startsWith("ERROR_BINS")) {
				result.ERROR_BINS=getInt(nextLine,-1);
			} else if (nextLine.startsWith("SPEED")) {
				result.SPEED=getString(nextLine);
			} else {
				System.out.println("Trafficorder unknown header property: " + nextLine);
			}
			nextLine=reader.readLine();
		}
	}

	/**
	 * Takes everything after the first '=' and trims it, so "LANE = 2" gives "2"; with no '=' the
	 * whole trimmed line is returned.
	 */
	private String getString(String line) {
		return line.substring(line.indexOf('=')+1).trim();
	}

	
	/**
	 * Falls back to 0 when the value is not a number.
	 */
	private double getDouble(String line) {
		try {
			return Double.parseDouble(getString(line));
		} catch (Exception ex) {
			return 0;
		}
	}
	
	private int getInt(String line, int defaultValue) {
		try {
			return Integer.parseInt(getString(line));
		} catch (Exception ex) {
			return defaultValue;
		}
	}

	@Override
	public TrafficMonitoringStation createStation(File file) throws Exception {
		// Only the header is read; the data lines are left unread.
		FileReader fis=new FileReader(file);
		try {
			LineNumberReader lnr=new LineNumberReader(fis);
			GTFHeader header=new GTFHeader();
			readHeader(lnr, header);
			TrafficMonitoringStation result=header.toStation();
			return result;
		} finally {
			fis.close();
		}
	}
	
}
