/*
 * Computes station-level monthly values from a published annual record for one statistic key:
 * totals, accuracy, fractions of AADT, AADT-weighted averages, the first lane's value and the lane
 * minimum. Each method prefers a station's summary record when one exists and otherwise works from
 * its lane records. An empty lane set is reported through resultNotPublished with the year and
 * key.
 */
package com.wellalin.traffic.publish;

import com.wellalin.traffic.ThrowWimnetException;
import com.wellalin.traffic.common.AnnualPublicationStationRecord;

class ComputerHelper
{
	public double _SC_TotalValuesAcrossLanes(int month, String key, PublishedAnnualRecord data) throws ResultNotPublishedException
	{
		AnnualPublicationStationRecord apsr = data.getStationRecord(key);
		// A summary record overrides the lanes completely; lane values are summed only when it is
		// absent.
		if (apsr.getSummaryRecord() != null)
		{
			return apsr.getSummaryRecord().getMonthValue(month);
		}
		
		if (apsr.numberOfLanes() == 0)
		{
			ThrowWimnetException.resultNotPublished(data.getYear(), -1, key);
		}
		
		return apsr.getSumLaneValueForMonth(month);
	}
	
	/**
	 * Accuracy of the summary record, or else of the last lane.
	 */
	public double _SC_AccuracyAcrossLanes(int month, String key, PublishedAnnualRecord data) throws ResultNotPublishedException
	{
		double result = 0.0;
		AnnualPublicationStationRecord apsr = data.getStationRecord(key);

		if (apsr.getSummaryRecord() != null)
		{
			return apsr.getSummaryRecord().accuracy;
		}

		int[] locids = apsr.getLocIds();
		if (locids.length == 0)
		{
			ThrowWimnetException.resultNotPublished(data.getYear(), -1, key);
		}		
		for (int i = 0; i < locids.length; i++)
		{
			int next = apsr.getLaneRecordAtLocation(locids[i]).accuracy;
			result = next;
		}
		
		return result;
	}
	
	/**
	 * Station total of the key for the month as a fraction of the station's AADT total.
	 */
	public double _SC_FractionOfAADT_AveragedAcrossLanes(int month, String key, PublishedAnnualRecord data) throws ResultNotPublishedException
	{
		// Each total comes from the summary record if present, otherwise from the lane sum, so the
		// two stations may be resolved differently. For example, a total of 300 over an AADT of
		// 1200 yields 0.25; an AADT of zero yields 0.0 instead of dividing.
		double totalNumber = 0.0, totalAADT = 0.0;
		AnnualPublicationStationRecord apsr = data.getStationRecord(key);		
		AnnualPublicationStationRecord aadt = data.getStationRecord("aadt");
		
		if (apsr.hasSummaryRecord())
		{
			totalNumber = apsr.getSummaryRecord().getMonthValue(month);
		}
		else
		{
			totalNumber = apsr.getSumLaneValueForMonth(month);
		}
		if (Double.isNaN(totalNumber))
		{
			ThrowWimnetException.resultNotPublished(data.getYear(), -1, key);
		}
		
		if (aadt.hasSummaryRecord())
		{
			totalAADT = aadt.getSummaryRecord().getMonthValue(month);
		}
		else
		{
			totalAADT = aadt.getSumLaneValueForMonth(month);
		}
		
		if (Double.isNaN(totalAADT))
		{
			ThrowWimnetException.resultNotPublished(data.getYear(), -1, "aadt");
		}		
		
		if (totalAADT == 0.0) return 0.0;
		return totalNumber/totalAADT;
	}
	
	/**
	 * Average of the key's lane values for the month, weighted by each lane's AADT.
	 */
	public double _SC_AverageAcrossLanes_WeightedByAADT(int month, String key, PublishedAnnualRecord data) throws ResultNotPublishedException
	{
		double totalNumber = 0.0, totalAADT = 0.0;
		AnnualPublicationStationRecord apsr = data.getStationRecord(key);
		AnnualPublicationStationRecord aadt = data.getStationRecord("aadt");
		int[] locids = apsr.getLocIds();
		
		if (locids.length == 0)
		{
			ThrowWimnetException.resultNotPublished(data.getYear(), -1, key);
		}
		
		// Each lane value is multiplied by that lane's AADT; lanes valued 50 and 70 with AADT 100
		// and 300 give (5000 + 21000) / 400 = 65.
		for (int i = 0; i < locids.length; i++)
		{
			double aadtValue = aadt.getLaneRecordAtLocation(locids[i]).getMonthValue(month);
			totalNumber += apsr.getLaneRecordAtLocation(locids[i]).getMonthValue(month) * aadtValue;
			totalAADT += aadtValue;
		}
		
		if (totalAADT == 0.0) return 0.0;
		return totalNumber/totalAADT;
	}
	
	public double _SC_FirstValue(int month, String key, PublishedAnnualRecord data) throws ResultNotPublishedException
	{
		int[] locids = data.getLocIds();
		if (locids.length == 0)
		{
			ThrowWimnetException.resultNotPublished(data.getYear(), -1, key);
		}
		
		// The result comes from the first location id in the order getLocIds returns.
		return data.getMonthlyResult(locids[0], month, key);
	}
	
	public double _LaneMin(int month, String key, PublishedAnnualRecord data) throws ResultNotPublishedException
	{
		// Starting at Double.MAX_VALUE lets any real value replace it; if none does, NaN is
		// returned. A NaN month value never passes the less-than test, so it cannot become the
		// minimum.
		double result = Double.MAX_VALUE;
		int[] locids = data.getLocIds();
		if (locids.length == 0)
		{
			ThrowWimnetException.resultNotPublished(data.getYear(), -1, key);
		}

		for (int i = 0; i < locids.length; i++)
		{
			double monthValue = data.getMonthlyResult(locids[i], month, key);
			if (monthValue != Double.NaN && monthValue < result)
			{
				result = monthValue;				
			}
		}
		
		if (result != Double.MAX_VALUE)
		{
			return result;
		}
		else
		{
			return Double.NaN;
		}
	}	
}
