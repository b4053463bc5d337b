/*
 * Holds a language's numbered UI messages. build picks a subclass by language name through
 * reflection. load fills the subclass defaults, optionally converts them to HTML Unicode, then
 * applies numeric-key overrides from a properties file. get reads ids below SERIES_INTERVAL from
 * this table and higher ids from the series table passed to build.
 */
package com.wellalin.traffic.tagext.laf.lang;

import com.ixnovia.io.StringTool;

import java.io.File;
import java.io.FileInputStream;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

/**
 * Abstract class for common behaviour for all LanguageResource classes.
 *
 * Language specific subclasses supply their default messages through loadDefault;
 * messages that are not translated are left unset.
 */
public abstract class LanguageResource
{
	public static final String LANG_PACKAGE="com.wellalin.traffic.tagext.laf.lang";
	
	/**
	 * Indexed by message id, so ids run from 0 to 2399; entries never set stay null.
	 */
	private String[] messages = new String[2400];
	private String[][] FP_messages = null;
	protected static final String SPARE = "";
	
	public final EncodingInformation character_encoding = EncodingInformation.UTF_8;

	public static final int SERIES_INTERVAL = 10000;
		
	abstract protected void loadDefault(String[] messages, boolean USAOrBritish);
	public abstract boolean convertToUnicode();
	public abstract String getLanguageName();
	
	/**
	 * Loads the default messages, then overrides them with the values in the given
	 * property file. Returns the number of overridden messages.
	 */
	@SuppressWarnings("unchecked")
	public int load(File overrideFile, boolean USAOrBritish) throws Exception
	{
		 loadDefault(messages, USAOrBritish);
		 
		// Conversion runs before the override file is read, so override values are stored as
		// written.
		if (convertToUnicode()) {
	        for (int i=0; i<messages.length; i++) {
	            String m = messages[i];
	            if (m != null) {
	                messages[i] = StringTool.toHTMLUnicode(m);
	            }
	        }
		}
		 
		 int numberOfUserDefined = 0;
		 
		 // Any failure ends the override step silently: a missing or unreadable file, a
		 // non-numeric key, or an id outside the table. Overrides applied before the failure stay
		 // and are counted; a missing file returns 0.
		 try {
			Properties p = new Properties();
	   	    FileInputStream fis = new FileInputStream(overrideFile);
	   	    try {
	   	    	 p.load(fis);
	   	    } finally {
	   	    	fis.close();
	   	    }
	   	 	Iterator<Map.Entry<Object, Object>> it = p.entrySet().iterator();

	   	 	while (it.hasNext()) {
	   	 		Map.Entry<Object, Object> ent = it.next();
	   	 		int messid = Integer.parseInt(ent.getKey().toString());
	   	 		String value = ent.getValue().toString();
	   	 		messages[messid] = value;
	   	 		numberOfUserDefined++;
	   	 	}
		 } catch (Exception e) {
		}
		return numberOfUserDefined;
	}

	public void override(int messid, String newValue) {
		messages[messid] = newValue;
	}

	public String get(int messid)
	{
		if (messid < SERIES_INTERVAL) {
			return messages[messid];
		} else {
			// Higher ids split into a series and an index, e.g. 20015 reads FP_messages[2][15].
			final int FP_Series = messid / SERIES_INTERVAL;
			final int FP_Message = messid % SERIES_INTERVAL;
			return FP_messages[FP_Series][FP_Message];
		}
	}
	
	public String getContinueMessage() {
		return messages[291];
	}
	
	// returns Month names for supported languages.
	public String[] getMonths() {
	
	    String[] result = new String[12];
		for (int i=0; i<12; i++) {
			// Month names are read in order from ids 176 to 187.
			result[i] = messages[176+i];
		}
		return result;
	}

	public final String[] getAll()
	{
		// Returns the backing array itself, so callers see later overrides, and any change they
		// make is also seen by get.
		return messages;
	}
	
	public final static LanguageResource build(String language, File overrideFile, boolean USAOrBritish, String[][] FP) throws Exception {

		String classname = LANG_PACKAGE + "." + language;
		LanguageResource result = null;
		
		try {
			// For example, language "es" loads com.wellalin.traffic.tagext.laf.lang.es. Any
			// failure to find, instantiate or cast the class falls back to an en instance.
			Class lang = Class.forName(classname);
			result = (LanguageResource) lang.newInstance();
		} catch (Throwable ex) {
			result = new en();
		}
		
		result.load(overrideFile, USAOrBritish);
		// The series table is attached only after load, so loading messages does not depend on it.
		result.FP_messages = FP;
		return result;
	}

}
