/*
 * Wraps a raw decoder configuration string and answers queries on it. It handles plus/minus
 * boolean switches found by substring search, single-letter switches taken from space-separated
 * tokens, and case-insensitive headless matches. A null string makes every query return its
 * default, or false.
 */
package com.wellalin.traffic.filters;

import com.ixnovia.io.StringTool;

public class DecoderConfigurationData
{	
	private final String configStr;
	public DecoderConfigurationData(String configStr) {
		this.configStr = configStr;
	}
	
	public String getConfigurationData() {
		return configStr;
	}
	
	public boolean hasData() {
		return configStr != null;
	}
	
	 public boolean getSimpleBooleanSwitch(String switchParam, boolean defaultValue) {
			if (configStr == null) {
				return defaultValue;
			}
			
			//	does a negative exist ...  if yes -> FALSE
			if (configStr.indexOf("-"+switchParam) > -1) {
				return false;
			}
			
			// does a positive exist ...  if yes -> TRUE
			if (configStr.indexOf("+"+switchParam) > -1) {
				return true;
			}

			// fall back to the default ...
			return defaultValue;
		}

		public boolean getSimpleBooleanSwitch(char switchParam, boolean defaultValue) {
			return getSimpleBooleanSwitch(Character.toString(switchParam), defaultValue);
		}
	
	public String getEnumeratedSwitch(char switchId, String defaultValue) {
		
		if (configStr == null) {
			return defaultValue;
		}
		
		// Valid settings
		// -config 
		// <swt:code><value> FZ<25 YK>3
		String[] ids = StringTool.split(configStr, ' ');
		
		// The first token whose first character equals the id wins, and the rest of that token is
		// the value. For example, "FZ<25 YK>3" with 'Y' gives "K>3".
		for (String id : ids) {			
			if ((id != null)&&(id.charAt(0) == switchId)) { 
				return id.substring(1);				
			}
		}
		
		return defaultValue;
	}
	
	public int getEnumeratedSwitch(char switchId, int defaultValue) {
		// A value that is not a whole number throws NumberFormatException. When no token matches,
		// the default is turned into text and parsed back.
		return Integer.parseInt(getEnumeratedSwitch(switchId, Integer.toString(defaultValue)));
	}
	
	public String getFreeTextSwitch(char switchId, String defaultValue) {
		return getEnumeratedSwitch(switchId, defaultValue);
	}

	public boolean hasHeadlessSwitch(String testValue) {
		return (configStr != null)&&(configStr.toLowerCase().indexOf(testValue.toLowerCase()) > -1);
	}

	
	
}
