/*
 * Tallies the axle groups of each vehicle into seven per-type summaries. For each group it passes
 * the group's unloaded mass and legal mass, which the legal load calculator works out from the
 * group's position and the vehicle's group count. doFilter always returns true, so the report only
 * records vehicles and never drops one. Non-commercial vehicles are left out only after
 * setUseShortVehiclesInGroupReport(false); the flag starts true.
 */
package com.caldelin.wim.culway.report;

import com.caldelin.wim.culway.CulwayLegalLoadCalculator;
import com.wellalin.traffic.common.AxleGroup;
import com.wellalin.traffic.common.AxleGroupType;
import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.filters.VehicleFilter;

import java.util.ArrayList;

/**
 * Summarise axle groups by group type.
 */
public class StandardGroupReport extends VehicleFilter {

	private ArrayList<StandardGroupClassReport> m_Groups = new ArrayList<StandardGroupClassReport>();

	private CulwayLegalLoadCalculator legal;

	public StandardGroupReport(CulwayLegalLoadCalculator llc, StandardGroupClassReport.MASS_UNITS tonnesKiloNewtons) {
		this.legal = llc;
		// Seven slots, matching the indexes 0 to 6 that getGroupByType returns.
		for( int i=0;i<7;i++ ) {
			m_Groups.add(new StandardGroupClassReport(tonnesKiloNewtons));
		}
	}
	
	private boolean useCarsInGroupReport = true;

	@Override
	public boolean doFilter(Vehicle vehicle) throws Exception
	{
		// leave cars out unless they are to be included
		if( useCarsInGroupReport || vehicle.isCommercial() ) { 
			// each group
			for( int i=0;i<vehicle.numberOfGroups();i++ ) {
				AxleGroup group = vehicle.getGroup(i);
				// update
				getGroupByType(group.getAxleGroupTypeEnum()).addGroup(
						group, 
						legal.getUnloadedGroupMass( group, i, vehicle.numberOfGroups() ),
						legal.getLegalGroupMass( group, i, vehicle.numberOfGroups(), vehicle.getTime() )
						);
			}
		}
		return true;
	}

	private StandardGroupClassReport getGroupByType( AxleGroupType groupclass ) {
		// Slot 0 gathers every type not listed, and single non-steer and single dual groups share
		// slot 3, so their counts are combined.
		switch(groupclass) {
		case SINGLE_STEER:
			return getClassReport(1);
		case SINGLE_NONSTEER:
			return getClassReport(3);
		case TANDEM_SINGLE_STEER:
			return getClassReport(2);
		case SINGLE_DUAL:
			return getClassReport(3);
		case TANDEM_DUAL:
			return getClassReport(4);
		case TRI_DUAL:
			return getClassReport(5);
		case QUAD_DUAL:
			return getClassReport(6);
		default:
			return getClassReport(0); // other group types
		}
	}

	public int numberOfClasses() {
		return m_Groups.size();
	}

	public StandardGroupClassReport getClassReport( int index ) {
		return m_Groups.get( index );
	}

	/**
	 * Sums the tallied group counts over all seven slots; for example, 3 single steer groups and 3
	 * tandem dual groups give 6.
	 */
	public int getNumber()
	{
		int result = 0;
		for( int i=0;i<m_Groups.size();i++ ) { 
			result += getClassReport(i).getNumber();
		}
		return result;
	}

	public int getNumberAxles()
	{
		int result = 0;
		for( int i=0;i<m_Groups.size();i++ ) { 
			result += getClassReport(i).getNumberAxles();
		}
		return result;
	}

	public void setUseShortVehiclesInGroupReport(boolean value)
	{
		this.useCarsInGroupReport=value;
	}

}
