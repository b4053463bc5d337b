/*
 * Exports a traffic monitoring station as one comma-separated text line for the "trafload" format,
 * declared with the CSV mime type but saved with a txt extension. write hands the station to
 * toString, which builds a TrafloadSiteRec and appends its 56 fields in a fixed order through
 * three formatters, then prints the line. The order of the format calls is the column layout of
 * the output, so moving a call shifts every later column.
 */
package com.wellalin.traffic.thirdparty.trafload;

import bias.security.User;

import com.wellalin.traffic.actions.download.MimeInfo;
import com.wellalin.traffic.common.SiteWriter;
import com.wellalin.traffic.common.TrafficMonitoringStation;

import java.io.PrintStream;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class TrafloadSiteIO extends SiteWriter {
	
	public final String getId(){ return "trafload"; }
	public final int getMessageID(){ return 749; }
	public final MimeInfo getMimetype(){ return MimeInfo.MIME_CSV; }
	public String getExtension(){ 
		return "txt";
	}
	public boolean requiresLocations(){ return true; }
	

	/**
	 * Each call writes exactly one line for one station and flushes so the record reaches the
	 * stream at once.
	 */
	public void write(final PrintStream writer, final TrafficMonitoringStation site, final User user ) throws Exception{
		writer.println(this.toString(site));
		writer.flush();
	}

	//------------------------------------------ Class Construction -----------------------------------------------------------

	public TrafloadSiteIO() {
		super ();
	}

	/**
	 * Format the site as a single comma-separated record and return it as a string.
	 */
	public String toString(TrafficMonitoringStation nav) {

		final StringBuffer result = new StringBuffer();
		// The record sets only a few fields from the station; the rest keep their defaults, so
		// most numbers print as 0, 1, -1 or 0.00 and most strings as empty fields.
		final TrafloadSiteRec rec = new TrafloadSiteRec(nav);

		formatIntField(result,rec.site_id,true);
		formatStrField(result,rec.site_name,true);
		formatStrField(result,rec.adt_type,true);
		formatStrField(result,rec.adt_display_type,true);
		formatStrField(result,rec.wim_type,true);
		formatIntField(result,rec.ref_adt_site_id,true);
		formatIntField(result,rec.ref_wim_site_id,true);
		formatIntField(result,rec.sgrp_id,true);
		formatIntField(result,rec.dgrp_id,true);
		formatIntField(result,rec.todgrp_id,true);
		formatStrField(result,rec.obs_date_2sm,true);
		formatIntField(result,rec.ce_qual_flag_1b,true);
		formatIntField(result,rec.aadtt_3ab,true);
		formatIntField(result,rec.ttc_group_3b,true);
		formatDoubleField(result,rec.CV1,true);
		formatIntField(result,rec.CVa,true);
		formatIntField(result,rec.CVb,true);
		formatIntField(result,rec.CVc,true);
		formatDoubleField(result,rec.CV3b,true);
		formatStrField(result,rec.description,true);
		formatStrField(result,rec.VC_site_ID,true);
		formatStrField(result,rec.LS_site_ID,true);
		formatIntField(result,rec.twrg_id,true);
		formatIntField(result,rec.twrg_id_SW,true);
		formatIntField(result,rec.wgrp_id,true);
		formatIntField(result,rec.LS_type,true);
		formatIntField(result,rec.VC_VCScheme,true);
		formatIntField(result,rec.WIM_VCScheme,true);
		formatIntField(result,rec.WIM_design_dir_NE,true);
		formatIntField(result,rec.WIM_design_lane_NE,true);
		formatStrField(result,rec.curve_type,true);
		formatIntField(result,rec.input_type,true);
		formatDoubleField(result,rec.annual_pct_increase,true);
		formatDoubleField(result,rec.annual_pct_increase_comb,true);
		formatDoubleField(result,rec.annual_vol_increase,true);
		formatDoubleField(result,rec.annual_vol_increase_comb,true);
		formatDoubleField(result,rec.overall_pct_increase,true);
		formatDoubleField(result,rec.overall_pct_increase_comb,true);
		formatDoubleField(result,rec.overall_vol_increase,true);
		formatDoubleField(result,rec.overall_vol_increase_comb,true);
		formatIntField(result,rec.year_base,true);
		formatIntField(result,rec.year_forecast,true);
		formatIntField(result,rec.vol_base,true);
		formatIntField(result,rec.vol_base_comb,true);
		formatIntField(result,rec.vol_forecast,true);
		formatIntField(result,rec.vol_forecast_comb,true);
		formatStrField(result,rec.end_of_seasonal_ls,true);
		formatStrField(result,rec.begin_current_ls,true);
		formatIntField(result,rec.WIM_design_dir_SW,true);
		formatIntField(result,rec.WIM_design_lane_SW,true);
		formatStrField(result,rec.input_date_from,true);
		formatStrField(result,rec.input_date_to,true);
		formatIntField(result,rec.output_default_hdf,true);
		formatIntField(result,rec.has_vc_data,true);
		formatStrField(result,rec.valid_directions,true);
		// Only this last field passes false, so the line ends without a trailing comma and holds
		// 55 commas.
		formatStrField(result,rec.valid_lane_and_directions,false);

		return result.toString();
	}


	/**
	 * A value is written as it is between double quotes, so "ABC" becomes "ABC" in quotes; null
	 * writes nothing, leaving an empty field such as ",," between its neighbours.
	 */
	private void formatStrField(StringBuffer sb, String value, boolean addComma) {
		if( value != null ) {
			sb.append('"');
			sb.append(value);
			sb.append('"');
		}
		if( addComma ) {
			sb.append(',');
		}
	}

	/**
	 * Ints are written in plain decimal, so -1 becomes "-1".
	 */
	private void formatIntField(StringBuffer sb, int value, boolean addComma) {
		sb.append(value);
		if( addComma ) {
			sb.append(',');
		}
	}

	/**
	 * US symbols force a period as the decimal mark whatever the default locale, so it never
	 * clashes with the comma separator; "0.00" always gives two decimals, e.g. 0.5 becomes "0.50"
	 * and 3.14159 becomes "3.14". The formatter is shared by all calls on this instance.
	 */
	private DecimalFormat df = new DecimalFormat("0.00", new DecimalFormatSymbols(Locale.US));
	private void formatDoubleField(StringBuffer sb, double value, boolean addComma) {
		sb.append(df.format(value));
		if( addComma ) {
			sb.append(',');
		}
	}

}
