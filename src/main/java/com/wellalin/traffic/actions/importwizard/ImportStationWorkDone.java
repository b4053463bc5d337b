/*
 * Holds one station's validation statuses, its selection value and its last edited field with that
 * field's previous value. It converts to and from Properties, storing each status as its enum
 * ordinal.
 */
package com.wellalin.traffic.actions.importwizard;

import com.wellalin.traffic.common.StationFieldEnum;

import java.util.Properties;

public class ImportStationWorkDone
{
	public ImportStationVerifiedStatus stationIDStatus = ImportStationVerifiedStatus.unverified;
	public int selected;
	public ImportStationVerifiedStatus regionStatus = ImportStationVerifiedStatus.unverified;
	public ImportStationVerifiedStatus coordinateStatus = ImportStationVerifiedStatus.unverified;
	public ImportStationVerifiedStatus directionStatus = ImportStationVerifiedStatus.unverified;
	
	public String lastOperationValue;
	public StationFieldEnum lastOperationField;

	
	
	/**
	 * Overwrites any earlier record, so only the latest operation is kept.
	 */
	public void recordOperation(StationFieldEnum field,Object previousValue)
	{
		this.lastOperationField = field;
		this.lastOperationValue = previousValue != null ? previousValue.toString() : null;
	}
	
	/**
	 * Null field and value are written as empty strings, because Properties rejects null values.
	 */
	public Properties toProperties()
	{
		Properties result = new Properties();
		result.setProperty("selected", Integer.toString(selected));
		result.setProperty("status.stationid", Integer.toString(this.stationIDStatus.ordinal()));
		result.setProperty("status.region", Integer.toString(this.regionStatus.ordinal()));
		result.setProperty("status.coordinate", Integer.toString(this.coordinateStatus.ordinal()));
		result.setProperty("status.directions", Integer.toString(this.directionStatus.ordinal()));
		result.setProperty("op.0.field", this.lastOperationField != null ? this.lastOperationField.name() : "");
		result.setProperty("op.0.value",this.lastOperationValue != null ? this.lastOperationValue.toString() : "");
		
		return result;
	}
	/**
	 * The selected, ID and region keys are parsed outside the try, so a missing or non-numeric
	 * value throws. A failure inside the try leaves the remaining fields as they were. An empty
	 * stored value comes back as "" rather than null.
	 */
	public void fromProperties(Properties props)
	{
		this.selected = Integer.parseInt(props.getProperty("selected"));
		// Ordinals depend on the order of the status constants, so reordering that enum changes
		// what stored files mean.
		this.stationIDStatus = ImportStationVerifiedStatus.values()[Integer.parseInt(props.getProperty("status.stationid"))];
		this.regionStatus = ImportStationVerifiedStatus.values()[Integer.parseInt(props.getProperty("status.region"))];
		try
		{
			// an empty field name means no operation has been recorded
			String field = props.getProperty("op.0.field");
			this.lastOperationField = field != null && field.length() != 0 ? StationFieldEnum.valueOf(field) : null;
			this.lastOperationValue = props.getProperty("op.0.value");
			this.coordinateStatus = ImportStationVerifiedStatus.values()[Integer.parseInt(props.getProperty("status.coordinate"))];
			this.directionStatus = ImportStationVerifiedStatus.values()[Integer.parseInt(props.getProperty("status.directions"))];
		}
		catch(Exception ex) {}
	}
}
