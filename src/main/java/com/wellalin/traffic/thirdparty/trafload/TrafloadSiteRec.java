/*
 * Holds one station's values in the column layout that TrafloadSiteIO writes, with public fields
 * read directly. The constructor wraps the station in a TMGSiteNavigator and copies the station
 * id, a station ID string, the location text, and the direction and lane of travel for indexes 0
 * and 1. Every other field keeps its declared default, so the exported line depends on these
 * defaults as much as on the station.
 */
package com.wellalin.traffic.thirdparty.trafload;

import com.caldelin.wim.fhwa.TMGSiteNavigator;
import com.wellalin.traffic.common.TrafficMonitoringStation;

class TrafloadSiteRec {
	public int site_id;
	public String site_name;
	public String adt_type;
	public String adt_display_type;
	public String wim_type;
	public int ref_adt_site_id;
	public int ref_wim_site_id; 
	public int sgrp_id;
	public int dgrp_id;
	public int todgrp_id;
	public String obs_date_2sm; 
	public int ce_qual_flag_1b;
	public int aadtt_3ab;
	public int ttc_group_3b;
	public double CV1;
	public int CVa;
	public int CVb;
	public int CVc;
	public double CV3b;
	public String description;
	public String VC_site_ID;
	public String LS_site_ID;
	public int twrg_id;
	public int twrg_id_SW;
	/**
	 * Unlike most fields, wgrp_id and LS_type default to 1 and the two scheme fields below to -1;
	 * fields left unset stay 0, 0.0 or null.
	 */
	public int wgrp_id = 1;
	public int LS_type = 1;
	public int VC_VCScheme = -1;
	public int WIM_VCScheme = -1; 
	public int WIM_design_dir_NE;
	public int WIM_design_lane_NE;
	public String curve_type;
	public int input_type = 0;
	public double annual_pct_increase = 0;
	public double annual_pct_increase_comb = 0;
	public double annual_vol_increase = 0;
	public double annual_vol_increase_comb = 0;
	public double overall_pct_increase = 0;
	public double overall_pct_increase_comb = 0;
	public double overall_vol_increase = 0;
	public double overall_vol_increase_comb = 0;
	public int year_base = 0;
	public int year_forecast = 0;
	public int vol_base = 0;
	public int vol_base_comb = 0;
	public int vol_forecast = 0;
	public int vol_forecast_comb = 0; 
	public String end_of_seasonal_ls;
	public String begin_current_ls;
	public int WIM_design_dir_SW = 0;
	public int WIM_design_lane_SW = 0;
	public String input_date_from;
	public String input_date_to;
	public int output_default_hdf = 0;
	public int has_vc_data = 0;
	public String valid_directions;
	public String valid_lane_and_directions;

	public TrafloadSiteRec(TrafficMonitoringStation input) {
		TMGSiteNavigator tmg = new TMGSiteNavigator(input);

		site_id = input.getId();
		// The same get2001StationID value also fills VC_site_ID and LS_site_ID below.
		site_name = tmg.get2001StationID();
		description = tmg.getStationLocation();

		// Index 0 fills the _SW direction and lane fields and index 1 fills the _NE ones.
		WIM_design_dir_SW = tmg.getDirectionOfTravelTo(0);
		WIM_design_lane_SW = tmg.getLaneOfTravel(0);
		VC_site_ID = tmg.get2001StationID();
		WIM_design_dir_NE = tmg.getDirectionOfTravelTo(1);
		WIM_design_lane_NE = tmg.getLaneOfTravel(1);
		LS_site_ID = tmg.get2001StationID();
	}
}
