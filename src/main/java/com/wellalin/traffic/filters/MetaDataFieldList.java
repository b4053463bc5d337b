package com.wellalin.traffic.filters;

import com.wellalin.traffic.common.LanePurpose;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.TrafficMonitoringStation;

import solvedex.traffic.formats.LatLongCoordinate;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

public class MetaDataFieldList {

	public final LatLongCoordinate latLong = new LatLongCoordinate();
		
	/** Metadata fields! **/
	private MetaDataField[] fieldData;
	
	/** offset address within the file **/
	public String fileOffsetAddress;
	/**
	 * Name of the data source.
	 */
	public String dataSourceName;

	/**
	 * The raw file.
	 */
	public File rawFile;
	
	// per-lane metadata
	private ArrayList<MataDataLaneInfo> laneInfo;

	public static class KeyFields {
		// hard-code stationID for MetaDataFieldList
		protected final int stationID = 0;

		protected int collectionDate = -1;
		protected int vehicleCount = -1;
		protected int road = -1;
		protected int firmwareVn = -1;
		protected int serialNo = -1;
		protected int description = -1;
		
		public void set (MetaDataKeyFieldEnum field, int col) {
			field.setIndex(this, col);
		}
	}
	final protected KeyFields keyFields = new KeyFields();
	
	public MetaDataFieldList(String stationId, int collectionDateField, int numberOfOtherFields) {
		// One extra slot beyond the other fields is kept for the station ID at index 0.
		this.fieldData = new MetaDataField[numberOfOtherFields+1];
		this.keyFields.collectionDate = collectionDateField;
		this.setField(0, stationId);  // field 0 holds the station ID
	}

	public boolean hasLaneInfo() { return laneInfo!=null; }
	public ArrayList<MataDataLaneInfo> getLaneInfo() { return laneInfo; }
	public void setLaneInfo(ArrayList<MataDataLaneInfo> value) { laneInfo = value; }

	public void addLaneInfo(MataDataLaneInfo value) {
		if (laneInfo==null) laneInfo = new ArrayList<MataDataLaneInfo>();
		laneInfo.add(value);
	}
	public void addLaneInfo(int toDir, LanePurpose lp) {
		MataDataLaneInfo info = new MataDataLaneInfo();
		if (lp!=null) info.lanePurpose = lp.getIndex();
		info.toDir = toDir;
		addLaneInfo(info);
	}

	/**
	 * Always true, because latLong is final and created with the object; use latLong.isSet() to
	 * tell if a position was given.
	 */
	public boolean hasGPS() { return latLong!=null; }

	public void setGPS(double lat, double lng) {
		// A latitude of exactly 0 is taken as no position and ignored.
		if (lat!=0) latLong.setLatLng(lat, lng);
	}
	public void setGPS(LatLongCoordinate coord) {
		if (coord.isSet()) latLong.setFrom(coord);
	}
	
	/** Set a field to a specific value  **/
	public	void set(MetaDataKeyFieldEnum f, Object value) {
		// Key fields with no column assigned are skipped without error.
		if (f.has(keyFields)) setField(f.getIndex(keyFields), value);
	}

	/**
	 * Copy all key fields to a station.
	 * @param result Place to copy the key fields to.
	 */
	public void copyKeyFieldsToStation(TrafficMonitoringStation result) {
		// station id becomes the client id
		result.setClientID(getStationId());
		if (latLong.isSet()) result.setLatLng(latLong.latitude, latLong.longitude);
		
		Object road = MetaDataKeyFieldEnum.road.getValue(this);
		result.setRoad(road!=null ? road.toString() : null);
		Object desc = MetaDataKeyFieldEnum.description.getValue(this);
		result.setDescription(desc!=null ? desc.toString() : null);
	}

	/** Set a field at an index to a specific value **/
	public	void setField(int index, Object data) {
		fieldData[index] = new MetaDataField(data);
	}
 
	/** Set the date of collection of this collection **/
	public void setDateField(long date) { setDateField(new Date(date)); }

	public void setDateField(Date date) {
		if (keyFields.collectionDate>-1) {
			setField(keyFields.collectionDate, date);
		}
	}
	
	public void addFieldIssue(int highlightFieldId, int knownIssueId, boolean warningOrError) {
		// test against reporting nothing
		if (knownIssueId==0) return;
		
		// Fields never set are null and cannot hold an issue, so those are skipped.
		if (fieldData[highlightFieldId]!=null) fieldData[highlightFieldId].addIssue(knownIssueId, warningOrError);
	}
	
	public void setRawFile(File value) { rawFile = value; }
	
	/** What is this collection's station ID? May return null. **/
	public String getStationId() {
		// Field 0 is set in the constructor, so the array is never empty here.
		if (fieldData.length>0 && fieldData[0].value!=null) return fieldData[0].value.toString();

		return null;
	}

	/** Return the key fields relative to this item... **/
	public KeyFields getKeyFields() { return keyFields; }

	/** What is this collection's serial number? May return null. **/
	public String getSerialNumber() {
		Object result = MetaDataKeyFieldEnum.serialNo.getValue(this);
		if (result!=null) return result.toString();
		return null;
	}
	
	/** What was the date of collection by this collection? May return 0. **/
	public	long getCollectionDate() {
		if (MetaDataKeyFieldEnum.collectionDate.has(this.keyFields)) {
			// The bounds check covers a collection date column beyond this list's field count.
			if (fieldData.length>this.keyFields.collectionDate && fieldData[this.keyFields.collectionDate]!=null) {
				Object f = fieldData[this.keyFields.collectionDate].value;
				if (f!=null) {
					// Only Long and Date values count; any other type, including a stored
					// Exception, gives 0.
					if (f instanceof Long) {
						return (Long)f;
					} else if (f instanceof Date) {
						return ((Date)f).getTime();
					}
				}
			}
		}
		return 0;
	}

	/**
	 * Does collection date match the expected year?
	 * @param expectedYear
	 * @return True if year matches or there is no date.
	 */
	public boolean collectionDateMatchesYear(int expectedYear) {
		long cd = this.getCollectionDate();
		// A date of 0 or below counts as no date and matches any year.
		if (cd > 0) {
			GregorianCalendar gc = TimeUtils.newCalendar(cd);
			return gc.get(GregorianCalendar.YEAR)==expectedYear;
		}
		return true;
	}

	/** Return the number of fields in this *specific* collection **/
	public int numberOfFields() { 
		return fieldData.length;
	}

	/** Return the value of a field at a specific index **/
	public MetaDataField getField(int index) {
		return fieldData[index];
	}

	/** Return a map of the number of occurrences of a key's value. **/
	public static Map<Object, Integer> countFields(Collection<MetaDataFieldList> list, MetaDataKeyFieldEnum f) {
		Map<Object,Integer> result = new HashMap<Object,Integer>();
		for (MetaDataFieldList fieldData : list) {
			Object key = f.getValue(fieldData);
			// Lists without a value for the key are left out of the counts.
			if (key!=null) {
				Integer e = result.get(key);
				if (e==null) result.put(key, 1);
				else result.put(key, e+1);
			}
		}
		return result;
	}

}
