package solvedex.domod;

import sytator.domod.PointObject;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * One data row of a dynamic form.
 * The fields of the form determine which keys can hold a value.
 *
 * @see PointObject
 *
 */
public class DynamicFormData extends PointObject
{
	public final long projectID; // project
	public final long formSchemaID;
	public final long formRecordID;
	public long timeCreated() { return super.coordinateTime; }
	public long lastUpdated;
	public String userCreated;
	
	/**
	 * A zero record ID marks a row not yet stored; any other value is taken as an existing record.
	 */
	public boolean isNew() { return formRecordID == 0; }

	protected DynamicFormData(long projectID, long formSchemaID, long formRecordID, Collection<DynamicFormField> fields)
	{
		this.projectID = projectID;
		this.formSchemaID = formSchemaID;
		this.formRecordID = formRecordID;

		// Every field name becomes a key holding null, so setValue can later accept exactly these
		// names.
		for (DynamicFormField field : fields) {
			addField(field.name);
		}
	}
	
	private Map<String,Object> values = new HashMap<String,Object>();
	protected void addField(String name)
	{
		values.put(name, null);
	}
	public Set<String> keySet() { return values.keySet(); }
	/**
	 * Keys with no value are copied too, with null values, so the target sees every field of the
	 * form.
	 */
	public void copyTo(Map<String,Object> result)
	{
		result.putAll(values);
	}
	
	public Object getValue(String key) { return values.get(key); }
	/**
	 * A key that is present but holds null yields the default, just like a key that is absent.
	 */
	public Object getValue(String key, Object defaultValue) {
		Object result = values.get(key);
		return result == null ? defaultValue : result;
	}
	
	public int getInt(String key) {
		return getInt(key, 0);
	}
	public int getInt(String key, int defaultValue) {
		// With the default passed through, a null here only happens when the default path is
		// skipped, so the check below is a fallback.
		Object result = getValue(key, defaultValue);
		if (result == null) {
			return defaultValue;
		}

		if (result instanceof String) {
			if (result.toString().length() == 0) {
				return defaultValue;
			}
			// Strings are parsed as doubles and truncated, so "3.9" gives 3 and "-3.9" gives -3; a
			// non-numeric string throws NumberFormatException.
			return (int)Double.parseDouble(result.toString());
		}

		//FIXME put in other case for java.util.Date?
		if (result instanceof Number) {
			return ((Number)result).intValue();
		}
		return defaultValue;
	}
	public double getDouble(String key) {
		Object result = getValue(key);
		if (result == null) {
			return 0.0;
		}

		if (result instanceof String) {
			// An empty or non-numeric string throws NumberFormatException here, unlike getInt,
			// which returns the default for an empty string.
			return Double.parseDouble(result.toString());
		}
		
		//FIXME put in other case for java.util.Date?
		if (result instanceof Number) {
			return ((Number)result).doubleValue();
		}
		return 0.0;
	}
	public long getLong(String key) {
		Object result = getValue(key);
		if (result == null) {
			return 0L;
		}
		
		if (result instanceof String) {
			// Parsing as a double first accepts "12.7" and truncates it to 12.
			return (long)Double.parseDouble(result.toString());
		}
		
		//FIXME put in other case for java.util.Date?
		if (result instanceof Number) {
			return ((Number)result).longValue();
		}
		return 0L;
	}
	
	public boolean getBoolean(String key) {
		Object result = getValue(key);
		if (result == null) {
			return false;
		}
		
		if (result instanceof String) {
			// Only "true", in any letter case, gives true; every other string gives false.
			return Boolean.parseBoolean(result.toString());
		}
		
		if (result instanceof Boolean) {
			return (boolean)result;
		}
		
		//FIXME put in other case for java.util.Date?
		return false;
	}
	
	public String getString(String key) {
		Object result = getValue(key);
		if (result == null) {
			return null;
		}
		return result.toString();
	}
	
	public Date getDate(String key) {
		Object result = getValue(key);
		if (result == null) {
			return null;
		}
		
		if (result instanceof Date) {
			return (Date)result;
		}
		
		if (result instanceof Number) {
			// Numbers are read as milliseconds since the epoch.
			return new Date(((Number)result).longValue());
		}
		return null;
	}
	
	/**
	 * Set an existing value
	 * @param name
	 * @param value
	 * @return false if value does not exist. true if successfully set to new value
	 */
	public boolean setValue(String name, Object value)
	{
		// Only names added by addField can be set; an unknown name is ignored and reported by
		// returning false.
		if (!values.containsKey(name)) {
			return false;
		}
		values.put(name, value);
		return true;
	}
	
	/**
	 * Label to distinguish this instance from other instances of a Form, and to identify the form.
	 * Should there be an isEmpty?
	 * @return form schema ID and form record ID, separated by a colon
	 */
	public String getLabel()
	{
		// For example, schema 7 and record 0 give "7:0", so unsaved rows of one schema share a
		// label.
		return formSchemaID + ":" + formRecordID;
	}

	
	/*
	 * Setters and getters for "public" attributes
	 *
	 * These constants are the field names under which the values are stored.
	 */
	
	public static final String STATION_ID = "station_id";
	public String getStationID() { return getString(STATION_ID); }
	/**
	 * The return value of setValue is dropped, so this does nothing when the form has no
	 * station_id field.
	 */
	public void setStationID(String value) { setValue(STATION_ID, value); }

	public static final String NOTES = "notes";
	public String getNotes() { return getString(NOTES); }
	public void setNotes(String value) { setValue(NOTES, value); }
}
