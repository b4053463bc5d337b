/*
 * Builds an HTML table that lists stations together with their logging positions, one group of
 * body rows per station. toTable walks the station list and hands each station to addRows, which
 * adds one row per logging position, or a single row when the station has none. addStation fills
 * columns 0 to 5 on the first row of each group, and addLocation fills columns 6 to 9 on every
 * row. The speed column is formatted through the per-user options built in the constructor.
 */
package com.wellalin.traffic.tagext.laf;

import bias.security.User;

import com.wellalin.htmlutils.CSS_Constants;
import com.wellalin.htmlutils.HTMLTable;
import com.wellalin.htmlutils.HTMLTableRow;
import com.wellalin.traffic.common.LoggingPosition;
import com.wellalin.traffic.common.LoggingPositionComparators;
import com.wellalin.traffic.common.LoggingPositionList;
import com.wellalin.traffic.common.StationList;
import com.wellalin.traffic.common.TrafficMonitoringStation;

import java.util.Comparator;

//===========================================================================
public class SiteHTMLListWithLocationsWidget
	{
	// Constructor
	public SiteHTMLListWithLocationsWidget(User u_)
		{
		this.options=new SiteHTMLListWithLocationsWidgetOptions(u_);		
		}

	//Options
	private Comparator <LoggingPosition> sortBy=LoggingPositionComparators.getSortByLHD();

	//-----------------------------------------------------------------------
	public HTMLTable toTable(StationList stationlist)
		{
		// The header has ten labels and leaves index 5 empty, which matches the blank cell that
		// addStation writes; location data starts at index 6.
		HTMLTable result=new HTMLTable(1,0,0,10);

		(result.getHeaderRow(0))
			.setCellValues(new Object[]
				{"Station ID","Road","Route","Description","Logger ID",null,
					"Direction","Lane","Speed","Client ID"
				});

		// The toggle flips once per station, not once per row, so every row of a station shares
		// one style class: a first station's three rows get tddataon and the next station's rows
		// get tddataoff.
		boolean toggle=false;

		for (TrafficMonitoringStation station : stationlist)
			{
			addRows(station,result, toggle);
			toggle=!toggle;
			}

		result.columnOperations(0).setBodyStyleClass("tdsubtitle");

		// Column 8 holds the formatted speed that addLocation writes.
		result.columnOperations(8).setTextAlign(CSS_Constants.right);
		
		// Shared styling is applied only after all body rows exist.
		StatusIcons.applyTableStyling(result,false);
		
		return(result);
		}

	//-----------------------------------------------------------------------
	private void addRows(TrafficMonitoringStation station, HTMLTable result, boolean toggle)
		{
		LoggingPositionList locs=station.getLoggingPositions();
		
		// A station with no logging positions still gets exactly one row, with its location
		// columns 6 to 9 left unset.
		if(locs.size()==0)
			{
			HTMLTableRow row=result.addBodyRow();
			
			addStation(station,row);
			
			row.setStyleClass(toggle?"tddataon":"tddataoff");
			
			return;
			}
		
		// The positions are sorted with sortBy before any rows are added, so the row order follows
		// that comparator.
		locs.sortBy(this.sortBy);
		
		for(int i=0;i<locs.size();i++)
			{
			HTMLTableRow row=result.addBodyRow();
			
			row.setStyleClass(toggle?"tddataon":"tddataoff");
			
			// Only the first row of a group carries the station columns, so the positions below it
			// appear under that station.
			if(i==0)
				{
				addStation(station,row);
				}
			
			addLocation(locs.getPosition(i),row);
			}
		}

	//-----------------------------------------------------------------------
	private void addStation(TrafficMonitoringStation station, HTMLTableRow row)
		{
		int col=0;
		
		(row.getCell(col++)).setValue(station.getClientID());
		
		(row.getCell(col++)).setValue(station.getRoad());
		
		(row.getCell(col++)).setValue(station.getPostedRouteNumber());
		
		(row.getCell(col++)).setValue(station.getDescription());
		
		(row.getCell(col++)).setValue(station.getLoggerSiteId());
		
		(row.getCell(col++)).setValue(null);
		}

	//-----------------------------------------------------------------------
	private void addLocation(LoggingPosition lp,HTMLTableRow row)
		{
		// Location columns begin at 6, right after the five station columns and the blank column
		// 5.
		int col=6;
		
		// If getDirection throws, the direction-to value goes into the same cell instead.
		try
			{ (row.getCell(col)).setValue(lp.getDirection()); }
		catch (Exception ex)
			{ (row.getCell(col)).setValue(lp.getDirectionTo()); }
		
		// The column advances outside the try, so both branches continue at column 7 for the lane.
		col++;
		
		(row.getCell(col++)).setValue(lp.getLaneAsInt());

		(row.getCell(col++)).setValue(options.uf.formatSpeed(lp.getSpeed()));

		(row.getCell(col++)).setValue(lp.getClientID());
		}

	//===========================================================================
	public class SiteHTMLListWithLocationsWidgetOptions extends WidgetOptions
		{
		/**
		 * The constructor is private, so only the enclosing widget creates its options.
		 */
		private SiteHTMLListWithLocationsWidgetOptions(User u_)
			{
			super(u_);
			}
		}
	public final SiteHTMLListWithLocationsWidgetOptions options;
////////////////////////////////////
	}
