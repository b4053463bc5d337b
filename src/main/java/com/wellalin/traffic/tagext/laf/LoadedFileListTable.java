/*
 * Renders a station's list of loaded traffic data files as HTML tables: a large form with a
 * summary row per file followed by a row per channel file, and a small form with one row per file
 * plus a totals footer. The file list, station and user come in through the constructor and are
 * only read; each builder creates a new table per call. The large form resolves each channel
 * file's location id to a logging position through the station, and both forms end by passing
 * their table to StatusIcons.applyTableStyling.
 */
package com.wellalin.traffic.tagext.laf;

import bias.security.User;

import com.wellalin.htmlutils.CSS_Constants;
import com.wellalin.htmlutils.HTMLAnchor;
import com.wellalin.htmlutils.HTMLImage;
import com.wellalin.htmlutils.HTMLInput;
import com.wellalin.htmlutils.HTMLTable;
import com.wellalin.htmlutils.HTMLTableRow;
import com.wellalin.traffic.common.ImportFile;
import com.wellalin.traffic.common.LoggingPosition;
import com.wellalin.traffic.common.TrafficDataFile;
import com.wellalin.traffic.common.TrafficDataFileList;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.tagext.LanguageLabel;

import java.text.DecimalFormat;
import java.util.Date;

public class LoadedFileListTable
{
	/**
	 * Inner options; showDates adds first and last date columns to the small table.
	 */
	public class LoadedFileListTableOptions extends WidgetOptions
	{
		private LoadedFileListTableOptions(User u)
		{
			super(u);
		}
		
		public boolean showDates = false;
		
	}

	/**
	 * Files to list; toSmallTable shows them in index order, toLargeTable in reverse.
	 */
	private TrafficDataFileList allfiles = null;
	private final User user;
	private TrafficMonitoringStation site = null;
	public final LoadedFileListTableOptions options; 
	
	public LoadedFileListTable(TrafficDataFileList data, TrafficMonitoringStation station, User usr)
	{
		this.allfiles = data;
		this.site = station;
		
		options = new LoadedFileListTableOptions(usr);
		
		user = usr;
	}	
	
	/**
	 * Lists files from the last index to the first, keeping only those whose first time is at or
	 * after fromTime; hasFHWA is passed to each logging position when reading its direction and
	 * lane.
	 */
	public HTMLTable toLargeTable(long fromTime, boolean hasFHWA)
	{
		ImportFile[] files;
		TrafficDataFile trafficfile;
		DecimalFormat df1 = new DecimalFormat("0.0");
		
		// One header row and twelve columns; body rows are appended as files qualify.
		HTMLTable table = new HTMLTable(1, 0, 0, 12);
		HTMLTableRow row = table.getHeaderRow(0);
		
		row.setColSpan(0, 2, options.getMessage(261)+" / QC");
		row.getCell(2).setValue(options.getMessage(164));
		row.getCell(3).setValue(options.getMessage(165));
		row.getCell(4).setValue(options.getMessage(294));
		
		row.getCell(5).setValue(options.getMessage(463));
		row.getCell(6).setValue(options.getMessage(464));
		row.getCell(7).setValue(options.getMessage(741));
		row.getCell(8).setValue(options.getMessage(1742));
		row.getCell(9).setValue("WIM Recs");
		row.getCell(10).setValue(options.getMessage(743));
		row.getCell(11).setValue(options.getMessage(1092));
		
		// Shading flips once per file, after its channel rows, so a file's summary row and all its
		// channel rows share one of tddataon and tddataoff.
		boolean color = false;
		for (int i = allfiles.size() - 1; i > -1;i--)
		{
			trafficfile = allfiles.getFile(i);
			if (trafficfile.getFirstTime() >= fromTime)
			{	

				row = table.addBodyRow();
				row.setStyleClass(color ? "tddataon" : "tddataoff");
				
				//checkbox id=cbc_ value=file id
				row.getCell(0).setValue(HTMLInput.newCheckbox("cbc_" + trafficfile.getId(), Long.valueOf(trafficfile.getId()), false) );
				row.getCell(1).setValue(trafficfile.getId());
				row.getCell(2).getCellStyle().fontStyle.setBold();
				row.getCell(2).getCellStyle().textStyle.setTextAlign(CSS_Constants.right);
				// Columns 2-3 hold the datasource name and 4-6 the raw file download link, both
				// spanned; column 10 is left empty on the summary row.
				row.setColSpan(2, 2, trafficfile.getDatasourceName());

				HTMLAnchor a = ViewStationHTMLAnchor.downloadRawFile(
						trafficfile.getDatasourceName(),
						trafficfile.getOffsetAddress(),
						true);
				row.getCell(4).getCellStyle().fontStyle.setBold();
				row.setColSpan(4, 3, a);

				row.getCell(7).getCellStyle().textStyle.setTextAlign(CSS_Constants.right);
				int vehs = trafficfile.getVehiclesInFile();
				row.getCell(7).setValue(vehs);
				
				row.getCell(8).getCellStyle().textStyle.setTextAlign(CSS_Constants.right);
				int trucks = trafficfile.getTrucksInFile();
				// Trucks show only when positive, with a title giving their share of vehicles; the
				// vehs > 0 test keeps the division off zero, e.g. 25 trucks of 200 vehicles give
				// "12.5%".
				if (trucks > 0)
				{
					row.getCell(8).setValue(trucks);
					if (vehs > 0)
						row.getCell(8).setTitle(df1.format(100.0 * trucks / vehs) + "%");
				}
				
				row.getCell(9).getCellStyle().textStyle.setTextAlign(CSS_Constants.right);
				int wimrecs = trafficfile.getVehiclesInDatabase(); 
				if (wimrecs > 0)
					row.getCell(9).setValue(wimrecs); 
				
				row.getCell(11).getCellStyle().textStyle.setTextAlign(CSS_Constants.right);
				row.getCell(11).setValue(trafficfile.getADT());
								
				// One row per channel file follows the summary row; cell is a running column
				// index, so every cell++ moves the next value one column right.
				files = trafficfile.getChannelFiles();

				for (int j = 0; j < files.length; j++)
				{
					LoggingPosition lp = site.getPositionById(files[j].getLocId());
					int cell = 0;
					
					row = table.addBodyRow();
					row.setStyleClass(color ? "tddataon" : "tddataoff");

					//Status...
					HTMLImage imgA = null;
					String bgcolor = null;
					// Status comes from the parent file, so every channel row of a file in
					// QC_ERROR shows the error icon on yellow, otherwise the OK icon on pale
					// green, across columns 0 and 1.
					if (trafficfile.getStatus() == TrafficDataFile.EnumLoadStatus.QC_ERROR)
					{
						imgA = StatusIcons.getErrorImage(null);
						bgcolor = "#FFFF99";
					}
					else
					{
						imgA = StatusIcons.getOkImage(null);
						bgcolor = "#E0FFE0";
					}
					imgA.getImgStyle().noBorder();
					
					row.getCell(cell++).getCellStyle().backgroundStyle.setBackgroundColor(bgcolor);
					row.getCell(cell).getCellStyle().backgroundStyle.setBackgroundColor(bgcolor);

					//View Datafile link.
					row.getCell(cell++).setValue(ViewStationHTMLAnchor.viewFileDetails(trafficfile, imgA));
					
					// With a matching position the row fills direction, lane and channel in
					// columns 2 to 4, leaving cell at 5 for first time, last time, vehicles,
					// trucks, database vehicles and hours in columns 5 to 10.
					if(lp != null){
						row.getCell(cell++).setValue(lp.getDirectionTo(hasFHWA));
	
						row.getCell(cell).getCellStyle().textStyle.setTextAlign(CSS_Constants.right);
						row.getCell(cell++).setValue(lp.getLane(hasFHWA));
	
						row.getCell(cell).getCellStyle().textStyle.setTextAlign(CSS_Constants.right);
						row.getCell(cell++).setValue(lp.getChannel());
					} else {
						//The file details have a locId with no matching logging position.
						row.getCell(cell).setColSpan(2);
						row.getCell(cell++).setValue(LanguageLabel.getMessage(812, user, 
								new String[] { Integer.toString(files[j].getLocId()) }));
						row.getCell(cell).getCellStyle().textStyle.setTextAlign(CSS_Constants.right);
						row.getCell(cell).getCellStyle().textStyle.setTextAlign(CSS_Constants.right);
						row.getCell(cell++).setValue("");
						
						// A location id with no logging position also tints the whole row pale
						// red.
						row.getRowStyle().backgroundStyle.setBackgroundColor("#FFE0E0");
					}
										
					row.getCell(cell).getCellStyle().textStyle.setTextAlign(CSS_Constants.right);
					row.getCell(cell++).setValue(options.uf.formatDateTime(
							new Date(files[j].getFirstTime())) );
					
					row.getCell(cell).getCellStyle().textStyle.setTextAlign(CSS_Constants.right);
					row.getCell(cell++).setValue(options.uf.formatDateTime(
							new Date(files[j].getLastTime())) );
					
					row.getCell(cell).getCellStyle().textStyle.setTextAlign(CSS_Constants.right);
					row.getCell(cell++).setValue(files[j].getVehiclesInFile());
					
					row.getCell(cell).getCellStyle().textStyle.setTextAlign(CSS_Constants.right);
					if (files[j].getTrucksInFile() > 0)
					{
						row.getCell(cell).setValue(files[j].getTrucksInFile());
						if (files[j].getVehiclesInFile() > 0)
							row.getCell(cell).setTitle(df1.format(100.0 * files[j].getTrucksInFile() /
									files[j].getVehiclesInFile()) + "%");
					}
					
					// Advanced outside the trucks test so the column stays reserved when a channel
					// file has no trucks; the same holds for the database vehicle column below.
					cell++;
					row.getCell(cell).getCellStyle().textStyle.setTextAlign(CSS_Constants.right);
					if (files[j].getVehiclesInDatabase() > 0)
						row.getCell(cell).setValue(files[j].getVehiclesInDatabase());
					
					cell++;
					row.getCell(cell).getCellStyle().textStyle.setTextAlign(CSS_Constants.right);
					row.getCell(cell++).setValue(files[j].getHoursInFile());
				}

				color = !color;
			}
		}

		StatusIcons.applyTableStyling(table, false);
		
		return table;
	}
	
	/**
	 * Builds the compact file table in list order; outputTotals needs at least three elements and
	 * has vehicle, truck and ADT sums added to it, so values already in it carry into the footer.
	 */
	public HTMLTable toSmallTable(int[] outputTotals)
	{
		// Columns are name, details link, vehicles, trucks, ADT, two date columns when showDates,
		// then comments: six columns, or eight with dates, with one body row per file and one
		// footer row.
		HTMLTable datasourceFilesTable = new HTMLTable(1, allfiles.size(), 1, 5 + (options.showDates? 2 : 0) + 1);
		datasourceFilesTable.setCaption(options.getMessage(1051));
		int i=0;
	
		datasourceFilesTable.getHeaderRow(0).getCell(i++).setValue(options.getMessage(152));
		datasourceFilesTable.getHeaderRow(0).getCell(i++).setValue(options.getMessage(897));
		datasourceFilesTable.getHeaderRow(0).getCell(i++).setValue(options.getMessage(741));
		datasourceFilesTable.getHeaderRow(0).getCell(i++).setValue(options.getMessage(1742));
		datasourceFilesTable.getHeaderRow(0).getCell(i++).setValue(options.getMessage(1092));
		if(options.showDates){
			datasourceFilesTable.getHeaderRow(0).getCell(i++).setValue(options.getMessage(463));
			datasourceFilesTable.getHeaderRow(0).getCell(i++).setValue(options.getMessage(464));
		}
		datasourceFilesTable.getHeaderRow(0).getCell(i++).setValue(options.getMessage(330));
	
		for (int x = 0;x < allfiles.size(); x ++)
		{
			i = 0;
			TrafficDataFile tdf =allfiles.getFile(x) ; 

			outputTotals[0] += tdf.getVehiclesInFile();
			outputTotals[1] += tdf.getTrucksInFile();
			outputTotals[2] += tdf.getADT();
	
			datasourceFilesTable.getBodyRow(x).getCell(i++).setValue(tdf.getDatasourceName());
			
			//View Datafile link.
			HTMLAnchor dfqA = ViewStationHTMLAnchor.viewFileDetails(tdf.getSiteId(), tdf.getId(), tdf.getOffsetAddress());
			datasourceFilesTable.getBodyRow(x).getCell(i++).setValue(dfqA);
			
			//Cell for Vehicles
			datasourceFilesTable.getBodyRow(x).getCell(i++).setValue(tdf.getVehiclesInFile());
	
			//Cell for trucks
			datasourceFilesTable.getBodyRow(x).getCell(i++).setValue(tdf.getTrucksInFile());
	
			//Cell for ADT
			datasourceFilesTable.getBodyRow(x).getCell(i++).setValue(tdf.getADT());
			
			//Cells for the start and end dates of the file
			if(options.showDates){
				datasourceFilesTable.getBodyRow(x).getCell(i++).setValue(options.uf.formatDate(tdf.getFirstTime()));
				datasourceFilesTable.getBodyRow(x).getCell(i++).setValue(options.uf.formatDate(tdf.getLastTime()));
				
			}
			// Comments fill the last column only when non-null; as it is the last column, skipping
			// it shifts nothing.
			if(tdf.fieldTechComments() != null)
				datasourceFilesTable.getBodyRow(x).getCell(i++).setValue(tdf.fieldTechComments());
	
			// Columns 2-4 hold the counts and are right-aligned in every row.
			for (int c = 2; c < 5; c ++)
			{
				datasourceFilesTable.getBodyRow(x).getCell(c).getCellStyle().textStyle.setTextAlign(CSS_Constants.right);						
			}
			
		}
		
		// Footer columns 2-4 show outputTotals[0] to [2], e.g. files with 100 and 50 vehicles and
		// a zeroed array put 150 under vehicles.
		for(int c = 2; c < 5; c++)
		{
			datasourceFilesTable.getFooterRow(0).getCell(c).setValue(outputTotals[c-2]);
			datasourceFilesTable.getFooterRow(0).getCell(c).getCellStyle().textStyle.setTextAlign(CSS_Constants.right);
		}
		
		StatusIcons.applyTableStyling(datasourceFilesTable, false);
		
		
		return datasourceFilesTable;
	}
}
