/*
 * Describes one decoder configuration switch for display: its id, kind, default value and allowed
 * options, built only through static factories for boolean, headless, enumerated and free-text
 * switches. The factory used fixes how the default is stored, a Boolean for simple booleans and a
 * String otherwise, and getDefaultValue reads it back to match. Heading, description and algorithm
 * are public fields that no factory sets.
 */
package com.wellalin.traffic.filters;

/**
 * An AdHoc class to store decoder configuration switches.
 */
public class DecoderConfigurationSwitch
{
	private String id;	

	public String getId()
	{
		return id;
	}
	
	public String heading;
	
	public String description;
	
	public String algorithm;
	
	/**
	 * Private, so each instance comes from a factory that fixes its switch kind.
	 */
	private DecoderConfigurationSwitch(String id, SwitchCodeType switchCodeType) {
		this.id = id;
		this.switchCodeType = switchCodeType;
	}

	public static DecoderConfigurationSwitch createAsBoolean(String id, boolean defaultValue) {
		DecoderConfigurationSwitch result = new DecoderConfigurationSwitch(id, SwitchCodeType.simpleboolean);		
		result.defaultValue = defaultValue;		
		return result;
	}
	
	/**
	 * Headless simply means that there is no ID to the switch.	
	 * 
	 * @param options
	 * @param defaultValue
	 */
	public static DecoderConfigurationSwitch createAsHeadless(String[] options, String defaultValue) {
		// Headless switches have a null id, so getId and getBooleanId return null for them.
		DecoderConfigurationSwitch result = new DecoderConfigurationSwitch(null, SwitchCodeType.headless);
		result.defaultValue = defaultValue;
		
		// A null options array leaves the empty array from the field initializer in place.
		if (options != null) {
			result.enumeratedOptions = options;
		}
		
		return result;
	}

	public static DecoderConfigurationSwitch createAsEnumerated(char switchId, String[] options, String defaultOption) {
		DecoderConfigurationSwitch result = new DecoderConfigurationSwitch(Character.toString(switchId), SwitchCodeType.enumerated);
		result.defaultValue = defaultOption;
		
		if (options != null) {
			result.enumeratedOptions = options;
		}
		
		return result;
	}
	
	public static DecoderConfigurationSwitch createAsEnumerated(char switchId, Enum[] options, String defaultOption) {
		// Enum constants become their names in declaration order; the default option stays a plain
		// string and is not checked against them.
		String[] soptions = new String[options.length];
		
		int i = 0;
		for (Enum e : options) {
			soptions[i++] = e.name();
		}
			
		return createAsEnumerated(switchId, soptions, defaultOption);
	}
	
	public static DecoderConfigurationSwitch createAsString(char switchId, String defaultValue) {
		DecoderConfigurationSwitch result = new DecoderConfigurationSwitch(Character.toString(switchId), SwitchCodeType.freetext);
		result.defaultValue = defaultValue;
		return result;
	}
		
	/**
	 * Each option is quoted and followed by a space, so options a and b give "'a' 'b' " with a
	 * trailing space.
	 */
	public String getEnumeratedOptionsAsString() {
		if (enumeratedOptions == null) {
			return "";
		}
		
		StringBuilder sb = new StringBuilder();
		
		for (int i=0;i<enumeratedOptions.length;i++) {
			sb.append("'");
			sb.append(enumeratedOptions[i]);
			sb.append("' ");
		}
		
		return sb.toString();
	}
		
	
	public String getBooleanId() {
		return id;
	}
    
	private SwitchCodeType switchCodeType;
    
	public SwitchCodeType switchType() {
		return switchCodeType;
	}
	
	/**
	 * The factories assign the caller's array itself to this field.
	 */
	public String[] enumeratedOptions = new String[0];
	
	private Object defaultValue;
	
	public boolean getDefaultValueAsBoolean()
	{
		// The unboxing cast throws ClassCastException for a switch whose default was stored as a
		// String, meaning any switch not made by createAsBoolean.
		return (Boolean)defaultValue;
	}
	
	public String getDefaultValue()
	{
		// Boolean defaults become "true" or "false"; every other kind returns its stored string,
		// which may be null.
		if (switchCodeType == SwitchCodeType.simpleboolean) {
			return Boolean.toString(getDefaultValueAsBoolean());
		}
		
		return (String) defaultValue;
	}
	
	public enum SwitchCodeType {
		/**
		 * eg: -inbound//+inbound
		 */
		simpleboolean,
		
		/**
		 * eg : "<0>" or "<1>"
		 */
		headless,
		
		/**
		 * eg: "-tt<60>"
		 * 		"-dr<e>"
		 */
		enumerated, 
		
		/**
		 * eg: "-sl<eastlaw>"
		 */
		freetext
		
	}
}
