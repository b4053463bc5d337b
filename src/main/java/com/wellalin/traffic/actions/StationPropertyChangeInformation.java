/*
 * Records how one station property update was classified, and tallies those records per site. Each
 * StationPropertyChangeInformation describes a single change, and
 * PropertyChangeCountSummary.update folds each one into per-type counts and a flag that says
 * whether a coordinate moved.
 */
package com.wellalin.traffic.actions;

import com.wellalin.traffic.common.StationFieldEnum;

public class StationPropertyChangeInformation {
	
	public static enum PropertyChangeType { none, fixed, other }
	public PropertyChangeType changeType = PropertyChangeType.none;
	
	public StationFieldEnum fixedField;
	public boolean isCoordinate = false;
	
	public static class PropertyChangeCountSummary {
		public int countFixed = 0, countVariable = 0, countNone = 0;
		/**
		 * countNone is left out, so updates that matched neither a fixed field nor a prefix rule
		 * are not counted as changes.
		 */
		public int totalChanges()	{ return countFixed + countVariable; }
		public boolean coordinateWasChanged = false;
		public final int siteID;
		
		public PropertyChangeCountSummary(int siteID)	{ this.siteID = siteID; }
		
		public void update(StationPropertyChangeInformation changeInfo) {
			switch (changeInfo.changeType) {
			case none:	countNone++; break;
			case fixed:	countFixed++; 
									// Only fixed changes can set this flag, and once it is set it
									// stays true for the rest of the summary.
									if (changeInfo.isCoordinate) coordinateWasChanged = true;
									break;
			case other:	countVariable++; break;
			}
		}
	}
	
}
