/*
 * Turns station rows from a blanket count report into CSV lines. The constructor prints the
 * header. Each doFilterOther call parses one string array, computes growth through TrafficMath,
 * then prints and flushes one row.
 */
package com.wellalin.traffic.actions.download.publications;

import com.wellalin.traffic.common.DataFormatting;
import com.wellalin.traffic.common.TrafficMath;
import com.wellalin.traffic.filters.VehicleFilter;

import java.io.PrintWriter;
import java.text.DecimalFormat;

public class BlanketCountReportGlue extends VehicleFilter
{
private PrintWriter out_;
private DataFormatting df_;
private DecimalFormat df3_=new DecimalFormat("0.000");

public BlanketCountReportGlue(PrintWriter pw, DataFormatting rounding)
	{
	out_=pw; df_=rounding;
	out_.println("stationid,roadfc,currentAADT,previousAADT,currentYear,previousYear,growth");
	}
public boolean doFilterOther(Object object)
        throws Exception
	{
	// Expects at least six entries: id, road class, current and previous AADT, then current and
	// previous year. A non-numeric entry throws NumberFormatException.
	String stationdata[]=(String[]) object;
	int currentADT=Integer.parseInt(stationdata[2]);
        int previousAADT=Integer.parseInt(stationdata[3]); 
        int currentYear=Integer.parseInt(stationdata[4]); 
        int previousYear=Integer.parseInt(stationdata[5]); 
        double growth=TrafficMath.calculateGrowth(currentADT,currentYear, previousAADT,previousYear);		
	StringBuilder line=new StringBuilder();	
	line.append('"');line.append(stationdata[0]);line.append('"'); line.append(',');
	line.append(Integer.parseInt(stationdata[1])); line.append(',');
	line.append(df_.format(currentADT)); line.append(',');
	line.append(df_.format(previousAADT)); line.append(',');       
	line.append(currentYear); line.append(',');
	line.append(previousYear); line.append(',');
	// Growth is printed with three decimals, so 0.04567 prints as 0.046.
	line.append(df3_.format(growth));
	out_.println(line.toString());        out_.flush();	
	return true;
	}

}
