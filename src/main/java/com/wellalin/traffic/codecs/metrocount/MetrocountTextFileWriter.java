/*
 * Writes vehicle records as space-delimited text lines in a MetroCount individual-vehicle layout.
 * export points the inherited VehicleConsumer output at a "-indveh.txt" file, builds a station
 * from the data header, then feeds each observation that passes vehicleFilter through doFilter,
 * which turns it into one line; close runs in a finally block. beforeOpen prints a fixed title
 * block and the column title line before the first vehicle and clears precedingVehicle, so
 * headways start fresh in each file. Column order for both the title line and the vehicle lines
 * comes from index, set up for format version 4.
 */
package com.wellalin.traffic.codecs.metrocount;

import com.caldelin.wim.wellalin.WellalinPRNData;
import com.wellalin.traffic.common.AxleGroupClassifier;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.filters.DecoderConfigurationData;
import com.wellalin.traffic.filters.VehicleConsumer;

import solvedex.gcf.export.SolveDexExportFactory;
import solvedex.gcf.export.SolveDexExportInfo;
import solvedex.traffic.formats.RawTrafficData;
import solvedex.traffic.formats.RawTrafficDataFilename;
import solvedex.traffic.formats.RawTrafficDataHeader;
import solvedex.traffic.formats.VehicleFieldsEnum;
import solvedex.traffic.formats.VehicleRec;
import solvedex.traffic.formats.VehicleTallyRec;

import java.io.File;
import java.util.function.Predicate;

public class MetrocountTextFileWriter extends VehicleConsumer implements SolveDexExportFactory.SolveDexExportSingle {

	/**
	 * Shared by printHeader and toString, so the title line and each vehicle line list their
	 * fields in the same order.
	 */
	public final MCVehicleFileHeaderIndex index = new MCVehicleFileHeaderIndex();
	private char DELIM = ' ';
	
	private Predicate<VehicleRec> vehicleFilter;
	private Predicate<VehicleTallyRec> tallyFilter;
	
	public MetrocountTextFileWriter() {
		super(1, false);
		index.setupForFormatVersion4VBV();
	}
	

	/**
	 * Stored for the next export; only vehicleFilter is handed to data.observations there.
	 */
	public void setFilters(Predicate<VehicleRec> vehicleFilter, Predicate<VehicleTallyRec> tallyFilter) {
		this.vehicleFilter = vehicleFilter;
		this.tallyFilter = tallyFilter;
	}
	
	
	@Override
	protected void beforeOpen() throws Exception {
		// Writes the title block and the column title line; setPrintHeader(false) suppresses both.
		printHeader(true);
		// Without this reset the first vehicle of a new file would get a headway measured from the
		// last vehicle of the previous file.
		precedingVehicle = null;
	}

	private void printHeader(boolean printHugeTitleBlock) {
		if (!printHeader)
			return;
		if (printHugeTitleBlock)
			print4Header(super.getSite());
		// Title fields are joined by DELIM and the line ends with one extra DELIM before the
		// newline, matching the trailing DELIM of each vehicle line.
		String[] titleLine = index.toTitleLine(true);
		for (int i=0; i<titleLine.length; i++) {
			if (i > 0)
				super.print(DELIM);
			super.print(titleLine[i]);
		}
		super.print(DELIM);
		super.println();
	}
	
	/**
	 * Direction given to every vehicle written: true becomes "AB" and false "BA" in
	 * MetrocountVehicleRec.fromVehicle; it stays true unless setCurrentDirection is called.
	 */
	private boolean currentDirection = true;
	private Vehicle precedingVehicle;
	private boolean printHeader = true;
	public void setCurrentDirection(boolean AB_or_BA) {
		currentDirection = AB_or_BA;
	}
	
	public void setPrintHeader(boolean value) {
		printHeader = value;
	}
	
	@Override
	public boolean doFilter(Vehicle veh) throws Exception {
		// make sure the vehicle is grouped :)
		if (veh.numberOfGroups() == 0) {
			// Vehicles without axle groups are regrouped with the default classifier so the group
			// fields have values.
			AxleGroupClassifier.getDefault().reGroup(veh);
		}
		String line = toString(veh, currentDirection);
		super.println(line);
		// Kept so the next vehicle's headway is measured against this one.
		precedingVehicle = veh;
		return true;
	}
	
	/**
	 * Missing fields are written as a single space, so with DELIM ' ' the fields ["a", null, "c"]
	 * give "a   c " with three spaces in the middle, which keeps the column count the same on
	 * every line.
	 */
	private String toString(Vehicle veh, boolean dir) throws Exception {
		MetrocountVehicleRec mcRec = new MetrocountVehicleRec();
		
		mcRec.fromVehicle(veh, dir, precedingVehicle);
		String[] fields = index.fromVehicle(mcRec);
		StringBuilder result = new StringBuilder();
		for (int i=0; i<fields.length; i++) {
			if (i > 0)
				result.append(DELIM);
			if (fields[i] != null)
				result.append(fields[i]);
			else {
				result.append(" ");
			}
		}
		result.append(DELIM);
		return result.toString();
	}
	
	private MetrocountHeader toHeader(File file, TrafficMonitoringStation station) {
		MCStationReferencing sRef = MCStationReferencing.taps;
		DecoderConfigurationData config = new DecoderConfigurationData(null);
		
		MetrocountHeader result = new MetrocountHeader(sRef, file, config);
		
		
		return result;
	}

	private void printHugeTitleBlock(TrafficMonitoringStation station) {
		super.println();
		super.println("MetroCount Traffic Executive");
		super.println("Analysis Export");
		super.println();
		
		super.println("CustomList-1 -- English (ENA)"); // output switch for other languages?
		
		super.println();
		super.println("Datasets:");
		super.println("Site: [" + station.getClientID() + "] " + station.getRoad() + " " + station.getDescription());

		super.println("Direction:  6 - West bound A>B, East bound B>A., Lane: 0");
		
		super.println("Survey Duration:  8:46 Sunday, 23 November 2008 => 18:11 Sunday, 30 November 2008");
		super.println("File: C:\\TRANSMETRIC_PLACEBO.EC0 (Plus)");
		super.println("Identifier: N5991KT3 MC56-L5 [MC55] (c)Microcom 19Oct04");
		super.println("Algorithm:  Factory default");
		super.println("Data type:  Axle sensors - Paired (Class/Speed/Count)");
		
		super.println();
		super.println("Profile:");
		
		super.println("Filter time:  9:00 Sunday, 23 November 2008 => 9:00 Sunday, 30 November 2008");
		super.println("Included classes: 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13");
		super.println("Speed range:  10 - 160 km/h.");
		super.println("Direction:  East, West (bound)");
		super.println("Separation: All - (Headway)");
		super.println("Name: Factory default profile"); // improve?
		super.println("Scheme: Vehicle classification (IxdaLin94)"); // improve
		super.println("Units:  Metric (meter, kilometer, m/s, km/h, kg, tonne)");
		
		super.println();
		super.println("Column Legend:");
		super.println(" 0  [Date]  User defined date picture");
		super.println(" 1  [Time]  User defined time picture");
		super.println(" 2  [Dir]   Direction code");
		super.println(" 3  [Speed] Vehicle speed");
		super.println(" 4  [Wbase] Vehicle wheelbase");
		super.println(" 5  [Hdwy]  Vehicle headway");
		super.println(" 6  [Ax]    Vehicle axles");
		super.println(" 7  [Gp]    Vehicle axle groups");
		
		super.println(" 8  [Cl]    Vehicle class");
		
		super.println();
	}
	


	/**
	 * Fixed text block; only the Site line depends on the station, through its client ID, road and
	 * description.
	 */
	private void print4Header(TrafficMonitoringStation station) {
		super.println(""); // blank line
		super.println("SAMPLE SURVEYS");
		super.println("Individual Vehicles");
		super.println("");
		super.println("19360_0002 1 S Individual 1 -- English (ENA)");
		super.println("");
		super.println("Datasets: ");

		super.println("Site:   [" + station.getClientID() + "] " + station.getRoad() + " " + station.getDescription());
		super.println("Attribute:      20482#6067");
		super.println("Direction:      3 - South bound, A hit first. Lane: 1");
		super.println("Survey Duration:  13:05 Monday, 12 August 2013 => 12:01 Wednesday, 21 August 2013");
		super.println("Zone: ");
		super.println("File:   19360_0002 10 30 20482#6067 2013-08-21 1201.EC1 (PlusB)");
		super.println("Identifier:     CC33BT0E MC56-L5 [MC55] (c)Microcom 19Oct04");
		super.println("Algorithm:      Factory default (v3.21 - 15275)");
		super.println("Data type:      Axle sensors - Paired (Class/Speed/Count)");
		super.println("");
		super.println("Profile:");
		super.println("Filter time:    0:00 Tuesday, 13 August 2013 => 0:00 Wednesday, 21 August 2013");
		super.println("Included classes: 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13");
		super.println("Speed range:    10 - 160 km/h.");
		super.println("Direction:      South (bound)");
		super.println("Separation:     All - (Headway)");
		super.println("Name:   TAPS Primary Dir ARX");
		super.println("Scheme: Vehicle classification (ARX)");
		super.println("Units:  Metric (meter, kilometer, m/s, km/h, kg, tonne)");
		super.println("");
		super.println("");	
	}

	@Override
	public SolveDexExportInfo getInfo() {
		SolveDexExportInfo result = new SolveDexExportInfo();
		result.version = "1.02";
		result.description = "Metrocount Individual Vehicles";
		result.manufacturer = "Metrocount";
		result.ext = "txt";
		return result;
	}

	String headerFormat = null;
	@Override
	public void init(String param) throws Exception {
		// The export parameter is only stored in headerFormat.
		headerFormat = param;
	}

	@Override
	public boolean canExport(RawTrafficDataFilename fileName, RawTrafficDataHeader header) {
		// Only data whose vehicle fields include a vehicle class can be written.
		return header.VV.contains(VehicleFieldsEnum.vclass);		
	}


	@Override
	public String export(RawTrafficDataFilename fileName, RawTrafficData data, File dirToWriteData, boolean metricOrUSCustomary) throws Exception {
		// Output name is the input name without extension plus "-indveh.txt", e.g. a base name
		// "site1" gives "site1-indveh.txt" inside dirToWriteData.
		File output = new File(dirToWriteData,  fileName.toStringNoExt() + "-indveh.txt");
		super.setAddress(output);
		
		TrafficMonitoringStation tms = WellalinPRNData.toStation(data.header);
		// Calls the inherited init overload taking a station, not init(String).
		init(tms);
		
		try {
			data.observations(vehicleFilter, v -> {
				Vehicle veh = WellalinPRNData.convertVehicle(v, data.header.S);
				try {
					doFilter(veh);
				} catch (Exception e) {
					// The lambda cannot throw checked exceptions, so they are wrapped; the wrapper
					// leaves observations and the finally block still closes the output.
					throw new RuntimeException(e);
				}
			});
		} finally {
			close();
		}
		// Only the name is returned; callers resolve it against dirToWriteData, as the multi-file
		// writer does.
		return output.getName();
	}
}
