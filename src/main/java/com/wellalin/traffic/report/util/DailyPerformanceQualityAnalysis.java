/*
 * Holds one day's quality results for a site. These are a set of issue names, one integer per
 * vendor status record, and one string per diagnostic, placed by its position in the diagnostics
 * list given at construction. Plain fields carry the day's time, vehicle count, steer mass,
 * recorded hours and the class and weight issue flags.
 */
package com.wellalin.traffic.report.util;

import com.wellalin.traffic.common.VehicleStatusRecordEnum;
import com.wellalin.traffic.qa.QADiagnosticsProperty;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class DailyPerformanceQualityAnalysis
{
	private HashSet<String> issue=new HashSet<>();
	private List<QADiagnosticsProperty> dailyList;
	private String[] dailyListValues;
	/**
	 * Maps each diagnostic id to its index in the list, which is also its slot in dailyListValues.
	 */
	private HashMap<String,Integer> dailyListRelates=new HashMap<>();
	private int vendorValues[];
	private boolean hasClassIssue, hasWeightIssue;
	//values useful for daily Collection QAs
	private long time, numVehs;
	private int steerMass, recordedHours;
	private int recordedHoursWithZero6And7Day;

	public DailyPerformanceQualityAnalysis(VehicleStatusRecordEnum[] rcds, List<QADiagnosticsProperty> dailyDiagnosticsList)
		{
			// One vendor slot per status record, so setValue indices follow the order of the
			// record array.
			vendorValues = new int[rcds.length];
			dailyList = dailyDiagnosticsList;
			dailyListValues = new String[dailyList.size()];
			for(int i = 0; i < dailyDiagnosticsList.size();i++)
			{
				dailyListRelates.put( dailyDiagnosticsList.get(i).getId(),i);
			}
		}
	
	public boolean hasIssue()
	{
		if(issue.size()>0)
			return true;
		else 
			return false;
	}
	
	//should only be called if hasIssue is true
	public String getIssue()
	{
		// A HashSet prints as a bracketed, comma-separated list in no fixed order.
		return  issue.toString();
	}
	
	public boolean hasClassIssue()
	{
		return hasClassIssue;
	}
	
	public boolean hasWeightIssue()
	{
		return hasWeightIssue;
	}

	public void setHasWeightIssue(boolean weightIssue)
	{
		this.hasWeightIssue= weightIssue;
	}

	public void setHasClassIssue(boolean classIssue)
	{
		this.hasClassIssue = classIssue;
	}
	
	public void setTime(long time)
	{
		this.time = time;
	}
	
	public long getTime()
	{
		return this.time;
	}

	public void setNumVehicles(long numVehicles)
	{
		this.numVehs = numVehicles;
	}
	
	public long getNumVehs()
	{
		return this.numVehs;
	}

	public void setSteerMass(int steermass)
	{
		this.steerMass = steermass;
	}
	
	public int getSteerMass()
	{
		return this.steerMass;
	}

	public void setRecordedHoursWithZero6And7Day(int hours)
	{
		this.recordedHoursWithZero6And7Day = hours;
	}
	
	public int getRecordedHoursWithZero6And7Day()
	{
		return this.recordedHoursWithZero6And7Day;
	}
	public void setRecordedHours(int hours)
	{
		this.recordedHours = hours;
	}
	
	public int getRecordedHours()
	{
		return this.recordedHours;
	}

	public int numberOfVendorFields()
	{
		return vendorValues.length;
	}

	public int getVendorValue(int index)
	{
		return vendorValues[index];
	}
	
	public final int numberOfDiagnosticFields()
	{
		return dailyList.size();
	}

	public String getDiagnosticValue(int index)
	{
		return dailyListValues[index];
	}
	
	public void  setDiagnosticValue(String diagnostic, String value)
	{
		// Looks up the slot the constructor assigned to this diagnostic id.
		int pos=dailyListRelates.get(diagnostic);
		try
		{
			dailyListValues[pos]= value;
		}
		
		catch(Exception e)
		{
		}

	}
	
	public boolean hasIssue(String diagnostic)
	{
		return issue.contains(diagnostic);
	}

	public void addIssue(String name)
	{
		// A name added twice is kept once.
		issue.add(name);		
	}

	public void setValue(int fieldIndex, int fieldProperty) 
	{
		vendorValues[fieldIndex]= fieldProperty;
		
	}
}
