package com.wellalin.traffic.codecs.timemark;

import solvedex.traffic.formats.RawFmtUtils;
import solvedex.traffic.formats.RawTrafficDataHeader;
import solvedex.traffic.formats.StationLabelElementField;
import solvedex.traffic.formats.TallyDurationEnum;
import solvedex.traffic.formats.TrafficMonitoringTallyFieldNamespace;

/**
A timemark encapsulates the initial lines of the timemark file format
*/			
public class TimeMarkHeaderRecord 
{
	public String dataFile;
	public String siteCode;
	/** 
	day and time of the start of the data file
	*/
	public long startDate;
	/**
	Another station positioning layout information
	*/
	public String sensorLayout;
	/**
	The spacing between sensors,
	in meters or in feet
	*/
	private double sensorSpacing;
	public void setSensorSpacing(double value) { sensorSpacing = value; }
	/**
	 * Feet are converted by 12 inches of 0.0254 m, so a spacing of 10 ft gives 3.048 m.
	 */
	public double getSensorSpacingMeters() {
		return isMetric ? sensorSpacing : (sensorSpacing * 12 * 0.0254); 
	} 
	/**
	A file may contain many channels ($CHAN:1)
	This indicates the first channel we should be expecting in the file
	*/
	public String firstChannelInCSFile;
	/** The raw first line  containing the definition of the columns
	used for the vehicle records
	*/
	private String columnsLine;
	/** The columns of the columns line, split on commas
	*/
	private String[] cols;
	/** 
	The scale factor for lengths x 10 so we have to divide by 10
	*/
	public double LENGTH_SCALE = 0.1;
	public double SPEED_SCALE = 1;
	private boolean isMetric = true;
	
	
	public TimeMarkHeaderRecord()
	{
		super();
		// Tallies default to hourly; a decoder may change the duration after the header is read.
		rtdheader.T.TD
			= TallyDurationEnum.hr;
	}
	
	public void setVolColumns(String value)
	{
		//#NAME: 1,G1VOL 
		columnsLine = value;
		cols = solvedex.traffic.formats.RawFmtUtils.split(columnsLine, ',');
		rtdheader.T.TF.addField(TrafficMonitoringTallyFieldNamespace.axles);
		// An empty site code is filled from the third column, so the site code must be set before
		// this is called.
		if (siteCode.length() == 0) {
			siteCode = cols[2];
		}
	}
	
	
	public TMVehicleRecordFieldSet vrs = null;
	
	public void setPVRColumns(String value)
	{
		columnsLine = value;
		// determine the vehicle record layout
		vrs
			= TMVehicleRecordFieldSet.getPVRType(columnsLine);
		cols = solvedex.traffic.formats.RawFmtUtils.split(columnsLine, ',');
		
		// the units of measure are indicated by the column header 
		isMetric = true;
		if (columnsLine.indexOf(" (m)") > -1) {
			LENGTH_SCALE = 1.0; SPEED_SCALE = 1.0;
		}
		else if (columnsLine.indexOf(" (cm") > -1) {
			LENGTH_SCALE = 0.01; SPEED_SCALE = 1;
		}
		else if (columnsLine.indexOf(" (dm") > -1) {
			LENGTH_SCALE = 0.1; SPEED_SCALE = 1; // 1 dm  
		}
		else if (columnsLine.indexOf(" (ft") > -1) {
			// 0.3048 m per foot; speeds in miles per hour are scaled by 1.609344 to km/h.
			LENGTH_SCALE = 0.30479999999999996;		
			SPEED_SCALE = 1.609344; 	// to convert from miles to kmph
			isMetric = false;
		}
		else if (columnsLine.indexOf(" (in") > -1) {
			LENGTH_SCALE = 0.0254;		
			SPEED_SCALE = 1.609344; 	// to convert from miles to kmph
			isMetric = false;
		}
		else {
			LENGTH_SCALE = 0.0254;		
			SPEED_SCALE = 1.609344; 	// to convert from miles to kmph
			isMetric = false;
		}
		// a totals layout carries per-class columns starting at the 4th column
		if (vrs == TMVehicleRecordFieldSet.tmtotals)
		{
			// The first three columns are not class counts, so 8 columns give 5 classes.
			rtdheader.T.TC.setAll("unknown", cols.length-3, 0);
			rtdheader.T.TF.addField(TrafficMonitoringTallyFieldNamespace.motorized);
			// labels are stored from index 1
			String[] labels = new String[cols.length-2];
			// Labels are filled from index 1, so index 0 stays null.
			for (int vc = 0; vc < cols.length-3; vc++)
			{
				labels[vc+1] =  cols[vc+3];        
			}
			StationLabelElementField.TC.setLabels(rtdheader.S.SL, labels);
		}
	}
	
	public String getColumnsLine() {
		return columnsLine;
	}
	public String[] getCols() { 
		return cols; 
	}
	public boolean isMetricOrUSCustomary() { 
		return isMetric; 
	}
	
	public final RawTrafficDataHeader rtdheader = new RawTrafficDataHeader();
}
