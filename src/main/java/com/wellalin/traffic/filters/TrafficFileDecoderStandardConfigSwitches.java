package com.wellalin.traffic.filters;

/**
 * Standard switches available to all traffic decoders that implement them.
 */
public class TrafficFileDecoderStandardConfigSwitches{
	
	/**
	 * If TRUE, directions in files are matched with more lenient tolerances.
	 */
	public boolean useFuzzyDirectionMatching = false;

	/**
	 * Controlled by dropdown, default 0
	 */
	public int HOUR_OFFSET = 0;
	
	
	
	/**
	 * read and save the PVR data?
	 */
	public boolean loadPVR = true;

	
	/**
	 * Sets all of the standard parameters
	 * @param inputs
	 */
	public void setAll(DecoderConfigurationData inputs){
		// Each switch only replaces its field when the input holds a value; otherwise the current
		// field value is kept as the default.
		for(Switches s: Switches.values()) s.set(inputs, this);
	}
	
	/**
	 * Switch enumerations for all the standard traffic file readers. Enumerations define the
	 * settings and help create the meta data that will be shown to the users in the various
	 * interfaces.
	 *
	 */
	public enum Switches{		
		
		B(){
			
			@Override
			public DecoderConfigurationSwitch create(TrafficFileDecoderStandardConfigSwitches defaultValues){
				// 24 options are built from -11 to 12, with options[0] = "-11" and options[23] =
				// "12".
				String[] options = new String[24];
				for(int i=-11;i<13;i++) options[i+11] = Integer.toString(i);
				DecoderConfigurationSwitch timeSwitch = DecoderConfigurationSwitch.createAsEnumerated('B', options, "0");
				timeSwitch.heading = "Time offset in hours";
				timeSwitch.description = "Change all the time stamps by a number of hours";
				return timeSwitch;
			}

			@Override
			public void set(DecoderConfigurationData inputs, TrafficFileDecoderStandardConfigSwitches result){
				// The result is read as an enumerated switch with the current HOUR_OFFSET as the
				// default.
				result.HOUR_OFFSET = inputs.getEnumeratedSwitch('B', result.HOUR_OFFSET);
			}
		}, 
		Q(){	
			
			public DecoderConfigurationSwitch create(TrafficFileDecoderStandardConfigSwitches defaultValues){
				// Q is created with a String key here but read with a char key in set.
				DecoderConfigurationSwitch dcs = DecoderConfigurationSwitch.createAsBoolean("Q", defaultValues.useFuzzyDirectionMatching);
				dcs.heading = "Use lenient direction matching";
				dcs.description = "Allows matching of directions in files with more lenient tolerances";
				dcs.algorithm = "If a channel is coded as either North or East it will bind with any North or East location in the station. If a channel is coded as either South or West it will bind with any South or West location in the station.";
				return dcs;
			}

			@Override
			public void set(DecoderConfigurationData inputs, TrafficFileDecoderStandardConfigSwitches result){
				result.useFuzzyDirectionMatching = inputs.getSimpleBooleanSwitch('Q',result.useFuzzyDirectionMatching);
			}
		},
		
		PVR{
			
			public DecoderConfigurationSwitch create(TrafficFileDecoderStandardConfigSwitches defaultValues){
				DecoderConfigurationSwitch s = DecoderConfigurationSwitch.createAsBoolean("PVR", defaultValues.loadPVR);
				s.heading = "Load per-vehicle data"; 
				return s;
			}

			@Override
			public void set(DecoderConfigurationData inputs, TrafficFileDecoderStandardConfigSwitches result){
				// Unlike B and Q, PVR is read with a String key.
				result.loadPVR = inputs.getSimpleBooleanSwitch("PVR", result.loadPVR);
			}
			
		};
		
		public abstract void set(DecoderConfigurationData inputs, TrafficFileDecoderStandardConfigSwitches result);
		
		public abstract DecoderConfigurationSwitch create(TrafficFileDecoderStandardConfigSwitches defaultValues);

    }//END SWITCH ENUM

}
