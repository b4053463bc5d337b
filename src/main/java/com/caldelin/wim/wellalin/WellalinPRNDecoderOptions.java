/*
 * Holds the decoder's switch values. set copies them from the configured switches, using defaults
 * when a switch is absent, and setInfo registers the matching switch definitions on a decoder's
 * info. Some fields and switch keys differ (MATCHVCLASSSYS is MVC, LOADLENGTHASCLASS is LLASCLA,
 * YEAR_SHIFT is S), so a renamed key must change in both methods. reclassifier and
 * createTypeClassBins are never read from switches.
 */
package com.caldelin.wim.wellalin;

import com.wellalin.traffic.filters.DecoderConfigurationData;
import com.wellalin.traffic.filters.DecoderConfigurationSwitch;
import com.wellalin.traffic.filters.TrafficFileDecoder;
import com.wellalin.traffic.filters.TrafficFileDecoderInfo;

import solvedex.traffic.formats.operators.ObservationClassifier;

public class WellalinPRNDecoderOptions {

	public boolean T15 = false;
	public boolean createTypeClassBins = true;

	/**
	 * Null means unset, and the decoder then picks a binding from the station type.
	 */
	public TrafficFileDecoder.LocationBindingMethod L = null;
	public boolean F = false;

	/** 
	 * Ignore lane 0 channels
	 */
	public boolean IL0 = false;
	public boolean PVRCL = false;
	public boolean MATCHVCLASSSYS = false;


	public boolean TRIM = false;
	
	public WellalinPRNDecoder.XSpeedBinning X = WellalinPRNDecoder.XSpeedBinning._Off;


	/**
	 * Protected so that the decoder in the same package can set it; null means no
	 * reclassification.
	 */
	protected ObservationClassifier reclassifier;

	public boolean LOADLENGTHASCLASS = false;
	
	/**
	 * Whole years passed to ShiftVehiclesByYear; 0 skips the shift.
	 */
	public int YEAR_SHIFT = 0;
	
	public void set(DecoderConfigurationData data) {

		T15 = data.getSimpleBooleanSwitch("T15", false);
		
		// An unknown name makes valueOf throw, unlike X and S, which fall back to defaults.
		String _L = data.getEnumeratedSwitch('L', null);
		if (_L != null) {
			L = TrafficFileDecoder.LocationBindingMethod.valueOf(_L);
		}


		F = data.getSimpleBooleanSwitch("F", false);
		IL0 = data.getSimpleBooleanSwitch("IL0", false);
		TRIM = data.getSimpleBooleanSwitch("TRIM", false);
		
		X = WellalinPRNDecoder.XSpeedBinning.get(data.getEnumeratedSwitch('X', null));

		PVRCL = data.getSimpleBooleanSwitch("PVRCL", false);

		MATCHVCLASSSYS = data.getSimpleBooleanSwitch("MVC", false);
		
		LOADLENGTHASCLASS = data.getSimpleBooleanSwitch("LLASCLA", false);
		
		// A value that is not an integer, such as "abc", leaves the shift at 0.
		String _YEAR_SHIFT = data.getEnumeratedSwitch('S', null);
		if (_YEAR_SHIFT != null) {
			try {
				YEAR_SHIFT = Integer.parseInt(_YEAR_SHIFT);
			} catch (Exception e) {
				YEAR_SHIFT = 0;
			}
		}
		
		
	}
	
	public static void setInfo(TrafficFileDecoderInfo target) {
		// The ChannelOnly default shown here does not reach L on its own, because set assigns L
		// only when the switch has a value.
		DecoderConfigurationSwitch L = DecoderConfigurationSwitch.createAsEnumerated('L', TrafficFileDecoder.LocationBindingMethod.values(), TrafficFileDecoder.LocationBindingMethod.ChannelOnly.name());
		L.heading = "Method of station binding";
		L.description = "This can be used to load continuous data by lane and direction instead of by channel";
		L.algorithm = "If you have not set the option and the station is short term, it will use either "
			+  TrafficFileDecoder.LocationBindingMethod.DirLooseAndLane + " or " + TrafficFileDecoder.LocationBindingMethod.DirAndLane;
		
		target.addDecoderSwitch(L);
				
		DecoderConfigurationSwitch T15 = DecoderConfigurationSwitch.createAsBoolean("T15", false);
		T15.heading = "Convert individual vehicle records to 15 minute tallies";
		target.addDecoderSwitch(T15);
		
		DecoderConfigurationSwitch X = DecoderConfigurationSwitch.createAsEnumerated('X', WellalinPRNDecoder.XSpeedBinning.toIDs(), WellalinPRNDecoder.XSpeedBinning._Off.getID());
		X.heading = "Create speed bins";
		X.description = "Set this to create speed bins in Tallies";
		X.algorithm = "This only works if there are tallies in the data or T15 is true";
		target.addDecoderSwitch(X);
		
		DecoderConfigurationSwitch F = DecoderConfigurationSwitch.createAsBoolean("F", false);
		F.heading = "Fail to load if the FE field contains an error";
		F.algorithm = "The FE record may be used to commmunicate an error in creating the file. If this switch is set to true, a file with an FE record will fail to load";
		target.addDecoderSwitch(F);
		
		DecoderConfigurationSwitch IL0 = DecoderConfigurationSwitch.createAsBoolean("IL0", false);
		IL0.heading = "Ignore lane 0";
		IL0.description = "Use this if there are spurious channels with lane 0 in the data file";
		IL0.algorithm = "If this switch is set to true, channels with lane = 0 will be ignored";
		target.addDecoderSwitch(IL0);
		
		DecoderConfigurationSwitch TRIM = DecoderConfigurationSwitch.createAsBoolean("TRIM", false);
		TRIM.heading = "Trim partial hours";
		TRIM.algorithm = "If the SR record starts or ends at a minute other than 00, remove the partial hours.";
		target.addDecoderSwitch(TRIM);
		
		DecoderConfigurationSwitch PVRCL = DecoderConfigurationSwitch.createAsBoolean("PVRCL", false);
		PVRCL.heading = "Convert PVR lengths to type classes";
		PVRCL.description = "Use this if the PVR file contains vehicle lengths and no TC record";
		PVRCL.algorithm = "If this switch is set to true, vehicles will be given a type class based on their lengths";
		 target.addDecoderSwitch(PVRCL);
		
		DecoderConfigurationSwitch MATCHVCLASSSYS = DecoderConfigurationSwitch.createAsBoolean("MVC", false);
		MATCHVCLASSSYS.heading = "Fail to load if the TC field does not match the Station record";
		MATCHVCLASSSYS.algorithm = "If this switch is set to true, the TC record must match the Native Classification in the Station record";
		target.addDecoderSwitch(MATCHVCLASSSYS);

		DecoderConfigurationSwitch LOADLENGTHASCLASS = DecoderConfigurationSwitch.createAsBoolean("LLASCLA", false);
		LOADLENGTHASCLASS.heading = "Load length data as class";
		LOADLENGTHASCLASS.algorithm = "If this switch is set to true, legth bins will be loaded into the class tallies";
		target.addDecoderSwitch(LOADLENGTHASCLASS);
		
		// Registered as a string switch with default "0", which set parses as an integer.
		DecoderConfigurationSwitch YEAR_SHIFT = DecoderConfigurationSwitch.createAsString('S', "0");
		YEAR_SHIFT.heading = "Shift the data by years";
		YEAR_SHIFT.algorithm = "Shift the data in the file by X years";
		target.addDecoderSwitch(YEAR_SHIFT);
	}



}
