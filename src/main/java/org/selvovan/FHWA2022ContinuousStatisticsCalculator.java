/*
 * Computes annual average daily traffic and truck traffic as day-weighted means in two levels.
 * Each month's average is the mean of its seven weekday averages from the parent class, weighted
 * by that weekday's day count. The annual figure is the mean of the twelve monthly averages,
 * weighted by each month's total days. Day counts come from volumes.data84 or trucks.data84,
 * indexed by zero-based weekday and then month.
 */
package org.selvovan;

import org.sellerio.wimnet.SELLERIOContinuousStatisticsCalculator;

public class FHWA2022ContinuousStatisticsCalculator extends SELLERIOContinuousStatisticsCalculator {


	public double AADT() throws Exception
	{
		int daysInYear = 0;
		double result=0.0;
		for(int m=0; m < 12; m++ )
		{
			double adtm = ADTM(m);
			// Months averaging zero or less are left out of both the sum and the day count. For
			// example, January 1000 over 31 days and March 1200 over 30, with other months empty,
			// give (31000+36000)/61 ≈ 1098.4, and no usable month gives 0.0.
			if( adtm > 0.0 )
			{
				int occ = ADTM_OCC(m);
				result+=(adtm*occ);
				daysInYear+=occ;
			}
		}
		return daysInYear > 0 ? result / daysInYear : 0.0;
	}
	
	public double ADTM(int month) throws Exception
	{
		double result=0.0;
		int days=0;
		for(int dow=0; dow < 7; dow++)
		{
			// The parent methods number weekdays 1 to 7, so dow+1 is passed here, and AWTM_OCC
			// subtracts 1 again to index data84.
			double v = super.AWTM(month, dow+1);
			int occ = AWTM_OCC(month, dow+1);
			if( v > 0.0 )
			{
				result+=(v*occ);
				days+=occ;
			}
		}
		return days > 0 ? (result / days) : 0.0;
	}
	
	public int ADTM_OCC(int month) throws Exception
	{
		int result=0;
	    for(int dow=0; dow < volumes.data84.length; dow++)
	    	result += (volumes.data84[dow][month]).days();
	    return result;
	}
	
	public int AWTM_OCC(int month, int dow)
	{
		int result=0;
		result = (volumes.data84[dow-1][month]).days();
		return result;
	}
	
	 public double AADTT() throws Exception
	  {
	    int daysInYear = 0;
	    double result=0.0;
	    for(int m=0; m < 12; m++ )
	    {
	      // Uses the same weighting as AADT, applied to truck averages and truck day counts.
	      double adtm = AADTTM(m);
	      if( adtm > 0.0 )
	      {
	        int occ = AADTTM_OCC(m);
	        result+=(adtm*occ);
	        daysInYear+=occ;
	      }
	    }
	    return daysInYear > 0 ? result / daysInYear : 0.0;
	  }
	  
	  public double AADTTM(int month) throws Exception
	  {
	    double result=0.0;
	    int days=0;
	    for(int dow=0; dow < 7; dow++)
	    {
	      double v = super.AWTTM(month, dow+1);
	      int occ = AWTTM_OCC(month, dow+1);
	      if( v > 0.0 )
	      {
	        result+=(v*occ);
	        days+=occ;
	      }
	    }
	    return days > 0 ? (result / days) : 0.0;
	  }
	  
	  public int AADTTM_OCC(int month) throws Exception
	  {
	      int result=0;
	      for(int dow=0; dow < trucks.data84.length; dow++)
	        result += (trucks.data84[dow][month]).days();
	      return result;
	  }
	  
	  public int AWTTM_OCC(int month, int dow)
	  {
	      int result=0;
	        result = (trucks.data84[dow-1][month]).days();
	      return result;
	  }
}
