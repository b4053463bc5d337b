/*
 * Pairs a user-facing field name with an optional StationFieldEnum column, and from that pair
 * decides which table an update targets, how its value is typed and which column name to use. A
 * name with no matching enum is treated as a text property stored in siteprops under its own name.
 */
package com.wellalin.traffic.ps;

import com.wellalin.traffic.common.StationFieldEnum;

class DBPropDef {
	
	public String userFieldName;
	
	public final StationFieldEnum dbField;
	
	protected DBPropDef(StationFieldEnum sfe) {
		dbField = sfe;
		userFieldName = dbField.getPAUStationCodeNoPrefix(); 
		if (userFieldName == null) {
			userFieldName = "";
		}
	}
	
	protected DBPropDef(String ufn) {
		this.userFieldName = ufn;
		if (userFieldName == null) {
			userFieldName = "";
		}
		dbField = StationFieldEnum.getFromPAUStationCodeNoPrefix(userFieldName);
		if (dbField == null) {
			// With no matching enum, the user name itself becomes the column name.
			dbFieldName = userFieldName; 
		}
	}
	
	/**
	 * Checks run in order: the SITES table wins, then SITEPROPS, and otherwise nothing is updated.
	 * Names without an enum always go to siteprops.
	 */
	UpdateWhatTable updateSITES_or_SITEPROPS() {
		if (dbField != null) {
			if (dbField.inSITESTable()) {
				return UpdateWhatTable.sites;
			} else {
				if (dbField.inSITEPROPSTable()) {
					return UpdateWhatTable.siteprops;
				}
			}
			return UpdateWhatTable.nothing;
		} else {
			return UpdateWhatTable.siteprops;
		}
	}
	
	boolean valueIsStringOrNumeric() {
		return dbField == null ? true : !dbField.numberOrText();
	}
	
	boolean potentialSITESNChar() {
		return dbField == null ? false :dbField.potentialSITESNChar();
	}
	
	private String dbFieldName = null;
	
	/**
	 * Uses the enum's dbFieldName first, then dbOtherPropFieldName. The fallback field is null for
	 * instances built from an enum.
	 */
	public String dbFieldName() {
		if (dbField != null) {
			//default, i.e. an internal field that *has* been defined as a property
			 if (dbField.dbFieldName != null) {
				return dbField.dbFieldName;
			}
			if (dbField.dbOtherPropFieldName != null) {
				return dbField.dbOtherPropFieldName;
			} 
		}
		return dbFieldName;
	}
	
	
	boolean usePreviousSitesPS = false;

	
	@Override
	public boolean equals(Object userField) {
		return userFieldName.equals(userField.toString());
	}
	
	@Override
	public final String toString() {
		return userFieldName;
	}
	
}
