/*
 * Gathers what the decoder learns about one workbook: the station ID parsed from the file name,
 * the project information sheet and the data sheets in the order they were added. Leg count, class
 * count and class names come from the first data sheet only. The date comes from the project
 * sheet's survey date, so a data sheet and projectInformation must both be set before those
 * getters are used.
 */
package com.wellalin.traffic.codecs.swatalliance;

import com.wellalin.traffic.codecs.hrtraffic.StationIDPlusDir;
import com.wellalin.traffic.processor.ExcelTrafficFileDecoder;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SwatAllianceHeader implements ExcelTrafficFileDecoder.SpreadsheetHeader, Iterable<SwatAllianceSheetData>
{

	// spreadsheet.rawFile.getName()
	private final String fileName;
	
	private final List<SwatAllianceSheetData> sheetsWithData = new ArrayList<SwatAllianceSheetData>();
	
	protected ProjectInformationSheet projectInformation = null;

	public final StationIDPlusDir stationID;
	
	SwatAllianceHeader(String fileName) {
		this.fileName = fileName;
		stationID = StationIDPlusDir.parseStationID(fileName);
	}

	protected void add(SwatAllianceSheetData s) {
		sheetsWithData.add(s);
	}

	/**
	 * Throws IndexOutOfBoundsException when no data sheet has been added.
	 */
	public SwatAllianceSheetData getFirstSheet() {
		return sheetsWithData.get(0);
	}
	
	
	@Override
	public String getStationID() {
		return stationID.stationID;
	}

	@Override
	public boolean isMetricOrUSC() {
		return true;
	}

	public int numberOfLegs() {
		return getFirstSheet().numberOfLegs();
	}

	public int numberOfClasses() {
		return getFirstSheet().numberOfClasses();
	}

	public String[] getClassNames() {
		return getFirstSheet().getClassNames();
	}

	@Override
	public long getDate() {
		// Returns 0 when the project sheet has no survey date row or its text does not parse.
		return projectInformation.getSurveyDate();
	}

	public int numberOfSheets() {
		return sheetsWithData.size();
	}

	public SwatAllianceSheetData getSheet(int i) {
		return sheetsWithData.get(i);
	}

	@Override
	public Iterator<SwatAllianceSheetData> iterator() {
		return sheetsWithData.iterator();
	}
	
	
}
