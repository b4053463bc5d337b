/*
 * Storage options that say which statistics and per-vehicle values a site keeps. There are 28
 * boolean flags, all false by default, plus one integer threshold. toString renders the flags as a
 * fixed 28-character mask in declaration order. Each character is its letter when the flag is set,
 * or '_' when it is clear. The threshold does not appear in the mask.
 */
package com.caldelin.wim.viper;

public final class ViperBinaryStorage extends ViperBinaryRecord {
	
	public ViperBinaryBaseSettings baseSettings;
	/**
	 * Because every flag defaults to false, a fresh record prints 28 underscores.
	 */
	public boolean store_VBV_text = false;
	public boolean store_Log = false;
	public boolean store_axle_weight_stats = false;
	public boolean store_class_stats = false;
	public boolean store_gapds_stats = false;
	public boolean store_gross_weight_stats = false;
	public boolean store_headway_stats = false;
	public boolean store_speed_kph_stats = false;
	public boolean store_speed_mph_stats = false;
	public boolean store_trigger_stats = false;
	public boolean store_VBV_axle_count = false;
	public boolean store_VBV_axle_spacing = false;
	public boolean store_VBV_axle_weights = false;
	public boolean store_VBV_chassis_height = false;
	public boolean store_VBV_data = false;
	public boolean store_VBV_distance_gap = false;
	public boolean store_VBV_gross_weight = false;
	public boolean store_VBV_headway_distance = false;
	public boolean store_VBV_headway_time_gap = false;
	public boolean store_VBV_length = false;
	public boolean store_VBV_loop_on_time = false;
	public boolean store_VBV_overhang = false;
	public boolean store_VBV_temperature = false;
	public boolean store_VBV_time_gap = false;
	public boolean store_VBV_wheelbase = false;
	public boolean store_VBV_waveforms = false;
	public boolean store_volume_stats = false;
	public boolean store_VBV_unclassified_waveforms = false;
	/**
	 * This value is left out of toString, so two records whose masks match can still differ here.
	 */
	public int store_VBV_Waveforms_Min_Gross_Weight = 0;
	
	
	
	/**
	 * Each flag takes a distinct letter: uppercase for text, log, the statistics flags and volume
	 * statistics, and lowercase for the per-vehicle values. Case therefore separates pairs such as
	 * 'W' and 'w'. For example, with only store_Log and store_volume_stats set, the result is
	 * "_L", then 24 underscores, then "V_", which is 28 characters.
	 */
	@Override
	public String toString() {
	    final StringBuilder result = new StringBuilder();
	    
	    appendIf(store_VBV_text, 'T', result);
	    appendIf(store_Log, 'L', result);
	    appendIf(store_axle_weight_stats, 'X', result);
	    appendIf(store_class_stats, 'C', result);
	    appendIf(store_gapds_stats, 'G', result);
	    appendIf(store_gross_weight_stats, 'W', result);
	    appendIf(store_headway_stats, 'H', result);
	    appendIf(store_speed_kph_stats, 'K', result);
	    appendIf(store_speed_mph_stats, 'M', result);
	    appendIf(store_trigger_stats, 'R', result);
	    appendIf(store_VBV_axle_count, 'c', result);
	    appendIf(store_VBV_axle_spacing, 's', result);
	    appendIf(store_VBV_axle_weights, 'w', result);
	    appendIf(store_VBV_chassis_height, 'h', result);
	    appendIf(store_VBV_data, 'v', result);
	    appendIf(store_VBV_distance_gap, 'i', result);
	    appendIf(store_VBV_gross_weight, 'g', result);
	    appendIf(store_VBV_headway_distance, 'd', result);
	    appendIf(store_VBV_headway_time_gap, 'b', result);
	    appendIf(store_VBV_length, 'l', result);
	    appendIf(store_VBV_loop_on_time, 'n', result);
	    appendIf(store_VBV_overhang, 'o', result);
	    appendIf(store_VBV_temperature, 'y', result);
	    appendIf(store_VBV_time_gap, 't', result);
	    appendIf(store_VBV_wheelbase, 'e', result);
	    appendIf(store_VBV_waveforms, 'a', result);
	    appendIf(store_volume_stats, 'V', result);
	    appendIf(store_VBV_unclassified_waveforms, 'u', result);

	    return result.toString();
	}
	
	/**
	 * Appends exactly one character per call, which keeps the mask length equal to the number of
	 * calls.
	 */
	private void appendIf(boolean value, char addChar, StringBuilder result) {
	    result.append(value ? addChar : '_');
	}
	
	
	
}
