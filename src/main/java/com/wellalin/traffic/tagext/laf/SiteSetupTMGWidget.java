/*
 * Adds TMG station-record rows to the site setup form, but only when a station is being edited.
 * addRows adds a subtitle row, then wraps the station in a TMGSiteNavigator and passes it to
 * addTMGRows. That method appends either a list row (toTMGListRow) or an edit row (printTMGEdit)
 * for each record field, both inherited from SiteSetupWidget. One classification field is chosen
 * according to the options. The FIPS county code edit row gets a census lookup link built by
 * getCountyLookup.
 */
package com.wellalin.traffic.tagext.laf;

import com.caldelin.wim.fhwa.StationRecordFieldEnum;
import com.caldelin.wim.fhwa.TMGSiteNavigator;
import com.wellalin.htmlutils.HTMLAnchor;
import com.wellalin.htmlutils.HTMLObject;
import com.wellalin.htmlutils.HTMLTableRow;
import com.wellalin.traffic.WimnetWebHelper;
import com.wellalin.traffic.common.RegionalHierarchy;
import com.wellalin.traffic.common.TrafficMonitoringStation;

import gov.uscensus.CensusDotGov;

import java.util.ArrayList;

import org.selvovan.CountyDistrictRegionalHierarchy;

//===========================================================================
public class SiteSetupTMGWidget extends SiteSetupWidget
	{	
	//-----------------------------------------------------------------------
	@Override
	protected boolean useTMG()
		{ return(true); }

	//-----------------------------------------------------------------------
	@Override
	protected void addRows(StationSetupOperation operation,
		TrafficMonitoringStation spn, SiteSetupWidgetOptions options,
		ArrayList <HTMLTableRow> rows) throws Exception
		{
		// For any other operation the method returns without adding rows, so the rows list stays
		// as the caller passed it.
		if(operation!=StationSetupOperation.editstation)
			{
			return;
			}

		{
		// The title row has two cells, and setColSpan spans both of them with the text of message
		// 411.
		HTMLTableRow tmgTitle=new HTMLTableRow(2);

		tmgTitle.setColSpan(0,2,options.getMessage(411));

		tmgTitle.setStyleClass("tdsubtitle");

		rows.add(tmgTitle);
		}

		// A new navigator is built from the station on each call.
		addTMGRows(new TMGSiteNavigator(spn),options,rows);
		}

	//-----------------------------------------------------------------------
	private void addTMGRows(TMGSiteNavigator tmg,SiteSetupWidgetOptions options,
		ArrayList <HTMLTableRow> rows)
		throws Exception
		{
		// The order of these adds is the order in which the fields appear in the form.
		rows.add(toTMGListRow(tmg,StationRecordFieldEnum.Sample_Type_for_TMAS));

		rows.add(toTMGListRow(tmg,StationRecordFieldEnum.Method_of_Traffic_Volume_Counting));

		rows.add(toTMGListRow(tmg,StationRecordFieldEnum.Sample_Type_for_Vehicle_Classification));

		rows.add(toTMGListRow(tmg,StationRecordFieldEnum.Method_of_Vehicle_Classification));

		rows.add(toTMGListRow(tmg,StationRecordFieldEnum.Algorithm_for_Vehicle_Classification));

		// Exactly one of the two classification fields is shown, chosen by the options.
		if(options.useTMG2013_or_2001_ClassGroups())
			{
			rows.add(toTMGListRow(tmg,StationRecordFieldEnum.Vehicle_Classification_Groupings));	
			}
		else
			{
			rows.add(toTMGListRow(tmg,StationRecordFieldEnum.Classification_System_for_Vehicle_Classification));
			}
		

		rows.add(toTMGListRow(tmg,StationRecordFieldEnum.Sample_Type_for_Truck_Weight));

		rows.add(toTMGListRow(tmg,StationRecordFieldEnum.Method_of_Truck_Weighing));

		rows.add(toTMGListRow(tmg,StationRecordFieldEnum.Calibration_of_Weighing_System));

		rows.add(toTMGListRow(tmg,StationRecordFieldEnum.Method_of_Data_Retrieval));
		
		rows.add(toTMGListRow(tmg,StationRecordFieldEnum.Type_of_Sensor));
		
		rows.add(toTMGListRow(tmg,StationRecordFieldEnum.Second_Type_of_Sensor));
		
		rows.add(toTMGListRow(tmg,StationRecordFieldEnum.Primary_Purpose));

		
		// Of the edit rows, only the FIPS county code row passes an extra object, the lookup link;
		// all others pass null.
		rows.add(printTMGEdit(tmg,StationRecordFieldEnum.LTPP_Site_Identification,null));
		rows.add(printTMGEdit(tmg,StationRecordFieldEnum.TMG_Station_ID,null));
		rows.add(printTMGEdit(tmg,StationRecordFieldEnum.Previous_Station_ID,null));
		rows.add(printTMGEdit(tmg,StationRecordFieldEnum.FIPS_County_Code,getCountyLookup(tmg)));
		rows.add(toTMGListRow(tmg,StationRecordFieldEnum.HPMS_Sample_Type));
		rows.add(printTMGEdit(tmg,StationRecordFieldEnum.HPMS_Sample_Identifier,null));
		rows.add(toTMGListRow(tmg,StationRecordFieldEnum.National_Highway_System));		
		
		rows.add(toTMGListRow(tmg,StationRecordFieldEnum.Posted_Route_Signing));
		rows.add(toTMGListRow(tmg,StationRecordFieldEnum.Concurrent_Route_Signing));
		}

	//-----------------------------------------------------------------------
	@SuppressWarnings("boxing")
	private HTMLObject getCountyLookup(TMGSiteNavigator tmg)
		{
		// This label is kept whenever the county cannot be resolved.
		String label="Reference";
		
		String regionName=tmg.getSite().getPrimaryRegionName();
		
		// Without a primary region name, the hierarchy lookup is skipped entirely.
		if(regionName!=null)
			{
			// Any exception during the hierarchy lookup is swallowed and leaves the label as
			// Reference.
			try
				{
				RegionalHierarchy.RegionDefinition rd=WimnetWebHelper.getWimnetService()
					.getApplicationCustomizationFactory().getRegionalHierarchy()
					.getPrimaryRegion(regionName);
				
				// Only county-type regions carry a FIPS code; a county region named Northside with
				// code 5 gives the label "Northside: 5".
				if(rd instanceof CountyDistrictRegionalHierarchy.RegionalHierarchyCounty)
					{
					CountyDistrictRegionalHierarchy.RegionalHierarchyCounty cdrh=
						(CountyDistrictRegionalHierarchy.RegionalHierarchyCounty)rd;
					
					label=regionName+": "+Integer.toString(cdrh.getFipsCode());
					}
				}
			catch(Exception ex)
				{
				// Swallow, just not using County/FIPS
				}
			}
			
		CensusDotGov census=new CensusDotGov();
		
		// The configured program state is the default link target, and the navigator's FIPS state
		// code replaces it when positive: 6 becomes "6", while 0 or less keeps the configured
		// state.
		String state=WimnetWebHelper.getWimnetService().getConfiguration()
			.getProgramOptions().getState();
		
		int fipsCode=tmg.getFIPSStateCode();
		
		if(fipsCode>0)
			{
			state=Integer.toString(fipsCode);
			}
		
		// The link points at the census FIPS lookup for that state, with the label as its text.
		return new HTMLAnchor(census.getFipsLookup(state),label);
		}			

	//-----------------------------------------------------------------------
	@Override
	public String getExtensionDescription()
		{ return("TMG Stations"); }
	}
