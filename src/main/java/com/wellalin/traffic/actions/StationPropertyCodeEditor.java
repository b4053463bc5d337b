/*
 * Routes a property code and a text value to the right setter on a TrafficMonitoringStation. The
 * constructor registers one StnPropertyEditor per fixed field in a map keyed by its id.
 * updateProperty tries that map first, and only when no editor matches does it fall back to prefix
 * rules that store reference, processing, 2001TMG, logger or QA properties, converting some values
 * through UnitFormatter on the way. getProperty reads back along the same two paths. Each update
 * returns a StationPropertyChangeInformation that tells the caller whether a fixed field, some
 * other property, or nothing was changed.
 */
package com.wellalin.traffic.actions;

import bias.security.User;

import com.wellalin.traffic.UnitFormatter;
import com.wellalin.traffic.common.NameDescriptionInterface;
import com.wellalin.traffic.common.StationFieldEnum;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.qa.atr.QCBenchmarkParamEnum;
import com.wellalin.traffic.tagext.LanguageLabel;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Edits station properties.  Fixed properties are handled by a registered StnPropertyEditor, looked up by its id.
 * Other properties are identified by the prefixes 'ref_', 'proc_', 'tmg_', 'logger_' and 'qa_':
 * 
 * Reference properties ('ref_'): arbitrary key,value pairs associated with the site.
 * 
 * 2001TMG properties ('tmg_'): keyed by a numeric id.
 * 
 * Processing properties ('proc_').
 * 
 * Logger properties ('logger_').
 * 
 * QA properties ('qa_').
 */
public class StationPropertyCodeEditor implements Iterable<StationPropertyCodeEditor.StnPropertyEditor>{
	
	/**
	 * Keyed by StnPropertyEditor.getId(), so every registered editor needs a distinct id: put
	 * replaces an earlier editor that has the same id.
	 */
	private HashMap<String, StnPropertyEditor> fixedPropertyEditors = new HashMap<String, StnPropertyEditor>();

	public StationPropertyCodeEditor()	{
		addToPropertyEditors(new SetStationId());
		addToPropertyEditors(new SetPhysicality());
		addToPropertyEditors(new SetLoggerSiteId());
		addToPropertyEditors(new SetParentStationId());
		addToPropertyEditors(new SetCameraId());
		addToPropertyEditors(new SetRoad());
		addToPropertyEditors(new SetPostedRouteNumber());
		addToPropertyEditors(new SetDescription());
		addToPropertyEditors(new SetCity());
		addToPropertyEditors(new SetRoadClass());
		addToPropertyEditors(new SetMonitoringType());
		addToPropertyEditors(new SetCreated());
		addToPropertyEditors(new SetArchived());

		addToPropertyEditors(new SetLRSId());
		addToPropertyEditors(new SetLRSDFO());
		addToPropertyEditors(new SetLRSSegmentDFOStart());
		addToPropertyEditors(new SetLRSSegmentDFOEnd());
		addToPropertyEditors(new SetLatitude());
		addToPropertyEditors(new SetLongitude());
	}
	
		
	/**
	 * Iterates the HashMap values, so the order is not the registration order used in the
	 * constructor.
	 */
	public Iterator<StnPropertyEditor> iterator()	{
		return fixedPropertyEditors.values().iterator();
	}

	private void addToPropertyEditors(StationPropertyCodeEditor.StnPropertyEditor fe)	{
		fixedPropertyEditors.put(fe.getId(), fe);
	}
	

	/**
	 * Returns the editor that handled the value, or null when the code is not a fixed-property id;
	 * any exception from the editor's set reaches the caller.
	 */
	private StationPropertyCodeEditor.StnPropertyEditor updateFixedProperty(TrafficMonitoringStation ref, String property, String newvalue, UnitFormatter manager) throws Exception {
		StationPropertyCodeEditor.StnPropertyEditor pEd = getPropertyEditor(property);
		
		if (pEd != null) {
			pEd.set(ref, newvalue, manager);
			return pEd;
		}

		return null;
	}
	
	/**
	 * Updates the specified property of the specified site.
	 */
	public StationPropertyChangeInformation updateProperty(TrafficMonitoringStation station, String property, String value, UnitFormatter manager) throws Exception {
		
		StationPropertyChangeInformation result = new StationPropertyChangeInformation();
		
		// Fixed editors take precedence: a code that matches an editor id is never handled by the
		// prefix rules below, even if it starts with one of those prefixes.
		StationPropertyCodeEditor.StnPropertyEditor fixedField = updateFixedProperty(station, property, value, manager);
		if (fixedField != null) {
			result.changeType = StationPropertyChangeInformation.PropertyChangeType.fixed;
			result.fixedField = fixedField.fieldDisplay;
			result.isCoordinate = fixedField.isCoordinate();
			return result;
		}
        if (property.startsWith("ref_")) {
        	String refprop = property.substring("ref_".length());
			value = modifyRefPropUnits(refprop, value, manager);
        	station.setReferenceProperty(refprop, value);
			result.changeType = StationPropertyChangeInformation.PropertyChangeType.other;
        } else if(property.startsWith("proc_")) {
			station.setProcessingProperty(property.substring("proc_".length()), value);
			result.changeType = StationPropertyChangeInformation.PropertyChangeType.other;
        } else if(property.startsWith("tmg_")) {
			// The text after "tmg_" must be an integer, otherwise NumberFormatException
			// propagates; for example "tmg_12" gives id 12.
			int _2001id = Integer.parseInt(property.substring("tmg_".length()));
			if (property.equals(TrafficMonitoringStation.TAG_LRSDFO)) {
				// For this one tag the value is parsed as a major distance and stored as the
				// Double.toString of the result.
				String lrs_dfo = Double.toString(manager.parseMajorDistance(value));
				station.set2001TMGProperty(_2001id, lrs_dfo);
			} else {
				station.set2001TMGProperty(_2001id, value);
			}
			result.changeType = StationPropertyChangeInformation.PropertyChangeType.other;
        } else if (property.startsWith("logger_")) {
			station.setLoggerProperty(property.substring("logger_".length()), value);
			result.changeType = StationPropertyChangeInformation.PropertyChangeType.other;
        } else if (property.startsWith("qa_")) {
        	String qaprop = property.substring("qa_".length());
			value = modifyQAPropUnits(qaprop, value, manager);
			station.setQAProperty(qaprop, value);
			result.changeType = StationPropertyChangeInformation.PropertyChangeType.other;
        } 
        return result; 
	}

	/**
	 * Only "dfostart" and "dfoend" are parsed as major distances and stored as the Double.toString
	 * of the result; every other reference key passes through unchanged.
	 */
	public String modifyRefPropUnits(String refprop, String value, UnitFormatter manager) {
		if ((refprop.equals("dfostart")) ||
				(refprop.equals("dfoend"))) {
			return Double.toString(manager.parseMajorDistance(value));
		} else return value;
	}

	/**
	 * The four mass benchmark parameters go through parseMass and the length ones (including
	 * "deconcatlength") through parseDistance; any other QA key is returned as given.
	 */
	public String modifyQAPropUnits(String qaprop, String value, UnitFormatter manager) {
		if ((qaprop.equals(QCBenchmarkParamEnum.avgsteermass.getId())) ||
				(qaprop.equals(QCBenchmarkParamEnum.minaxlemass.getId())) ||
				(qaprop.equals(QCBenchmarkParamEnum.maxaxlemass.getId())) ||
				(qaprop.equals(QCBenchmarkParamEnum.mintruckmass.getId()))) {
			return Double.toString(manager.parseMass(value));
		} else if ((qaprop.equals(QCBenchmarkParamEnum.minaxlelength.getId())) || 
				(qaprop.equals(QCBenchmarkParamEnum.maxaxlelength.getId())) || 
				(qaprop.equals("deconcatlength"))) {
			return Double.toString(manager.parseDistance(value));
		} else return value;
	}

	/**
	 * Adds a set of reference properties to an existing site; keys matching a fixed property editor update that property instead.
	 * @param ref
	 * @param manager
	 * @param site
	 * @throws Exception
	 */
	public void addReferenceProperties(Map<String, String> ref, UnitFormatter manager, TrafficMonitoringStation site) throws Exception	{
		// Keys are given the "ref_" prefix so they can match a fixed editor id. When nothing
		// matches, the key is stored without the prefix; for example "city" is tried as "ref_city"
		// and otherwise stored as reference property "city". Values stored this way skip
		// modifyRefPropUnits.
		Iterator<Map.Entry<String, String>> it = ref.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String, String> e = it.next();
			String key = e.getKey();
			if (!key.startsWith("ref_"))
				key = "ref_" + key;
			if (updateFixedProperty(site, key, e.getValue(),manager) == null)
				site.setReferenceProperty(key.substring("ref_".length()), e.getValue());
		}
	}

	public void addTMGProperties(Map<String, String> tmg, UnitFormatter manager, TrafficMonitoringStation site) throws Exception	{
		Iterator<Map.Entry<String, String>> it = tmg.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String, String> e = it.next();
			String key = e.getKey();
			if (!key.startsWith("tmg_"))
				key = "tmg_" + key;
			// The key after "tmg_" must parse as an integer. An exception stops the loop partway
			// through, and entries already applied stay on the station.
			if (updateFixedProperty(site, key, e.getValue(),manager) == null)
				site.set2001TMGProperty(Integer.parseInt(key.substring("tmg_".length())), e.getValue());
		}
	}
	
	/**
	 * Editor-backed codes return the editor's formatted value. Other codes are looked up by their
	 * full code in _getAllProperties, and null is returned when nothing is found. Only
	 * "proc_datevalid" is reformatted: it is parsed as a long, turned into a calendar by
	 * TimeUtils.newCalendar and printed as yyyy/MM/dd.
	 */
	public Object getProperty(String code, TrafficMonitoringStation station, UnitFormatter uf)	{
		Object result = null;
		StationPropertyCodeEditor.StnPropertyEditor editor = getPropertyEditor(code);
		
		if (editor != null)
			result = editor.get(station, uf);
		else	{
			String prop = station._getAllProperties().get(code);
			if (prop != null) {
				if ( code.contentEquals("proc_datevalid"))	{
					SimpleDateFormat sdf = TimeUtils.simpleDateFormat("yyyy/MM/dd");
					result = sdf.format(TimeUtils.newCalendar( Long.parseLong(prop)).getTime());
				}
				else result = station._getAllProperties().get(code);
			}
		}

		return result;
	}
	
	/**
	 * Returns null when no editor is registered under the code.
	 */
	private StationPropertyCodeEditor.StnPropertyEditor getPropertyEditor(String code)	{
		StationPropertyCodeEditor.StnPropertyEditor result = fixedPropertyEditors.get(code);
		if (result != null)	return result;
		return null;
	}
	
	

	/**
	 * Base for the fixed-field editors. Subclasses supply getStationCode and normally set
	 * fieldDisplay; while fieldDisplay is null, get returns null, set does nothing and
	 * getDescriptionId returns 0.
	 */
	public static abstract class StnPropertyEditor implements NameDescriptionInterface	{
		
		protected StationFieldEnum fieldDisplay;
		
		/**
		 * Joins the first code element with the second one when it exists and is not null, for
		 * example {"a","b"} gives "ab" and {"a", null} gives "a"; the array needs at least one
		 * element.
		 */
		public final String getId()	{
			String[] code = getStationCode();
			StringBuilder result = new StringBuilder();
			result.append(code[0]);
			if (code.length > 1 && code[1] != null)
				result.append(code[1]);
			return result.toString();
		}
		
		public final String getDescription()	{
			return getDescription(null);
		}
		
		public final String getDescription(User user) {
			return LanguageLabel.getMessage(getDescriptionId(), user);
		}

        public int getDescriptionId() {
            return (fieldDisplay != null) ? fieldDisplay.getLabelId() : 0;
        }

		public String get(TrafficMonitoringStation station, UnitFormatter format)	{
			if (fieldDisplay != null) {
				return fieldDisplay.getFormattedValue(station,format);
			}
			return null;
		}

		public void set(TrafficMonitoringStation station, String value, UnitFormatter format) throws Exception {
			if (fieldDisplay != null) {
				// Empty strings are turned into null first, so the field receives null rather than
				// an empty string.
				fieldDisplay.setValue(station, makeNull(value));
			}
		}
		
		/**
		 * An overload taking a String, not an override of Object.equals; it compares the id with
		 * the given text.
		 */
		public final boolean equals(String value) {
			return getId().equals(value);
		}
		
		protected final String makeNull(String value)	{
			if (value != null && value.length()> 0)	return value;
			else return null;
		}

		/**
		 * A null or empty value gives 0 instead of a parse error; otherwise it returns the getTime
		 * value of the parsed date.
		 */
		protected long getDate(String value, UnitFormatter format) throws Exception	{
			String v= makeNull(value);
			if (v == null)	return 0;
			else return format.parseDate(v).getTime();
		}

		/**
		 * A null or empty value gives 0; otherwise the text is parsed as a major distance.
		 */
		protected double convertMajorDistance(String value, UnitFormatter format ) throws Exception {
			String v= makeNull(value);	
			if (v == null)	return 0;
			else return format.parseMajorDistance(value);
		}

		public String getValidValues()	{
			return null;
		}
		
		public abstract String[] getStationCode();   
		
		/**
		 * Unlike get and set, this requires fieldDisplay to be set.
		 */
		public String getDBField()	{
			return fieldDisplay.dbFieldName;
		}
		
		public final StationFieldEnum getFieldDisplayCode()	{
			return fieldDisplay;
		}
		
		/**
		 * Subclasses return true here so that updateProperty marks the change as a coordinate
		 * change.
		 */
		protected boolean isCoordinate()	{ return false; }
		
	}

}
