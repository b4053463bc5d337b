/*
 * Defines a code table that always reports itself as system defined and whose volume groups get
 * symbol colour, size and opacity as they are added.
 */
package com.wellalin.traffic.ps;

import com.wellalin.traffic.common.CodeTable;
import com.wellalin.traffic.common.TrafficVolumeGroupSet;

class SystemDefinedStationCodeTable extends TrafficVolumeGroupSet
{		
	public SystemDefinedStationCodeTable(CodeTable.CodeTableApplication tableApp, String shortName, String details)
	{
		super.setDescriptions(shortName, details);
		super.setTableApplication(tableApp);
	}

	@Override
	public final boolean isSystemDefined()
	{
		return true;
	}

	protected final void addGrp(String name, int max, String color, int size, int opacity)
	{
		// The integer maximum is widened by 0.99, so a max of 10 becomes a bound of 10.99 and
		// whole volumes up to 10 stay in this group.
		TrafficVolumeGroupSet.VolumeGroup grp = super.addGroup(name, max + 0.99);
		grp.setSymbolColor(color);
		grp.setSymbolSize(size);
		grp.setSymbolOpacity(opacity);		
	}
}
