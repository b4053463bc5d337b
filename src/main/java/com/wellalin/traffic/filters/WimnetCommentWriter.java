/*
 * Writes one comma-separated line for each vehicle that fails QA, after a header line, in the
 * layout that WimnetCommentReader parses as version 2. Every vehicle is passed on, because
 * doFilter returns true.
 */
package com.wellalin.traffic.filters;

import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.Vehicle;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class WimnetCommentWriter extends VehicleConsumer {
	public static String DATE_FORMAT = "yyyy/MM/dd HH:mm:ss.SSS"; 

	/**
	 * Counts the written lines, so each one gets a 1-based error sequence number in its first
	 * field.
	 */
	private int veh_errid = 0;

	private char DELIM = ',';
	
	private SimpleDateFormat sdf = TimeUtils
	.simpleDateFormat(DATE_FORMAT);
	private DecimalFormat df1 = new DecimalFormat("0.0");
	private DecimalFormat df2 = new DecimalFormat("0.00");

	private int NUM_FIXED_FIELDS = 10;
	
	public WimnetCommentWriter() {
		super(2, true);
	}

	@Override
	public String getDescription() {
		return "writes out the standard EVT file";
	}
	
	@Override
	public boolean doFilter (Vehicle veh)
	throws Exception
	{
		// The header is written when the summary shows exactly one incoming vehicle, ahead of that
		// vehicle's line.
		if (super.getSummary().numberVehiclesIn == 1) 
			writeHeader();
		if (!veh.getQA()) {
			veh_errid++;
			StringBuffer sb = new StringBuffer();
			sb.append(veh_errid).append(DELIM);
			sb.append(veh.getId()).append(DELIM);
			sb.append(sdf.format(new Date(veh.getTime()))).append(DELIM);
			sb.append(veh.numberOfAxles()).append(DELIM);
			sb.append(veh.numberOfGroups()).append(DELIM);
			sb.append(veh.getVehicleClass()).append(DELIM);
			sb.append(df1.format(veh.getSpeed())).append(DELIM);
			sb.append(df2.format(veh.getMass())).append(DELIM);
			sb.append(df2.format(veh.getLength())).append(DELIM);
			// The '|' ends the ten fixed fields; the QA info after it is what the reader splits
			// into space-separated flags.
			sb.append(veh.getVendorstatus())
				.append("|");
			if (veh.getQAInfo() != null) {
				sb.append(veh.getQAInfo());
			}
			
			super.println(sb.toString());
		}
		return true;
	}		
	
	private void writeHeader() {
		// The suffix built from NUM_FIXED_FIELDS, 10_FIXEDFIELDS, is what marks the file as
		// version 2 for the reader.
		super.println("errid,vehid,datetime,naxles,ngroups,vehclass,speed,grossmass,length,status|" + NUM_FIXED_FIELDS + "_FIXEDFIELDS");
	}
	
}
