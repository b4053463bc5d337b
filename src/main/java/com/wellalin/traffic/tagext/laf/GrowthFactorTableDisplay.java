package com.wellalin.traffic.tagext.laf;

import bias.security.User;

import com.wellalin.htmlutils.CSS_Constants;
import com.wellalin.htmlutils.HTMLAnchor;
import com.wellalin.htmlutils.HTMLTable;
import com.wellalin.htmlutils.HTMLTableCell;
import com.wellalin.htmlutils.HTMLTableRow;
import com.wellalin.traffic.WimnetWebHelper;
import com.wellalin.traffic.common.SiteGroup;
import com.wellalin.traffic.report.util.BlanketCountReportResult;
import com.wellalin.traffic.tagext.LanguageLabel;

import java.text.DecimalFormat;
import java.util.Iterator;

/**
 * Use this class to render a growth factor report type to a table object,
 * and downstream into HTML rendering.
 */
public class GrowthFactorTableDisplay {
	
	private DecimalFormat df2 = new DecimalFormat("0.00");
	
	private final User user;
	
	public GrowthFactorTableDisplay(User user) {
		this.user = user;
	}
	
	/**
	 * Renders the growth factors per group. The 0th column
	 * will be the group, columns 1-N will be the fc's, followed by 2
	 * columns. The first column represents the number of stations
	 * used for averaging the row, and the final column is the avg.
	 * The STATEWIDE group is rendered as footer rows: the averages and
	 * observation counts from all groups, followed by the STATEWIDE
	 * averages and its observation counts by road class.
	 *
	 * @param reportResult
	 * @return
	 */
	public HTMLTable toTable(final BlanketCountReportResult reportResult) {
		
		// Twenty road classes give body columns 1 to 20; the table then has 23 columns, so "Obs."
		// sits at index 21 and "Avg" at index 22.
		final int roadClasses = 20;
		
		
		// +1 is for the group column, +2 is for # of stations and overall
		// avg.
		HTMLTable result = new HTMLTable(2,0,1+roadClasses+2);

		result.setCaption(LanguageLabel.getMessage(224, user)).setStyleClass("tdtitle");
		result.setStyleClass("tablelist");

		// The road-class caption spans columns 1 to 20 of the first header row, above the
		// per-class column numbers.
		result.getHeaderRow(0).setColSpan(1,roadClasses,
				LanguageLabel.getMessage(388,user));
		result.getHeaderRow(0).setStyleClass("tdsubtitle");
		
		result.getHeaderRow(1).getCell(0).setValue(LanguageLabel.getMessage(224, user));
		
		for(int i=0;i<roadClasses;++i) {			
			result.getHeaderRow(1).getCell(i+1).setValue(i);
		}
		result.getHeaderRow(1).getCell(result.numberOfColumns()-2).setValue("Obs.");
		result.getHeaderRow(1).getCell(result.numberOfColumns()-1).setValue("Avg");

		final int year = reportResult.getYear();
		
		for(Iterator i=reportResult.getGroupNames();i.hasNext();) {
			
			final String groupName = i.next().toString();
			
			BlanketCountReportResult.NormalLineItem item =
				reportResult.getValues(groupName);
			
			// Stays null when the lookup throws, so the row shows the plain group name instead of
			// a link.
			SiteGroup sg = null;
			try {
				sg = WimnetWebHelper.getWimnetService().getPs().getPsSitegroup().getSiteGroup(groupName);
			}
			catch (Exception ex) {}
			
			// Rows appear in the order getGroupNames yields them; STATEWIDE becomes footer rows,
			// not a body row.
			if(!groupName.equals("STATEWIDE")) {
				addRow(result.addBodyRow(), groupName,sg,year, true,true, item);
			}
			else {
				new FooterRows(item,reportResult,result);
			}
		}
		
		result.columnOperations(0).setTextAlign(CSS_Constants.right);
	
		// # stations for all road classes
		result.columnOperations(result.numberOfColumns()-2)
			.setBodyStyleClass("tdsubtitle1");
	
		result.columnOperations(result.numberOfColumns()-2)
			.setTextAlign(CSS_Constants.right);
			
		result.columnOperations(result.numberOfColumns()-1)
			.setTextAlign(CSS_Constants.right);

		return result;
	}
	class FooterRows {
		HTMLTableRow statewideAVG = null;
		HTMLTableRow statewideCOUNT_BYRFC = null;

		HTMLTableRow allgroupsAVG = null;
		HTMLTableRow allgroupsCOUNT_BYRFC = null;

		private FooterRows(BlanketCountReportResult.NormalLineItem statewideItem,
				final BlanketCountReportResult reportResult,
				final HTMLTable table)
		{
			// Averages by road class across the groups; one entry per class, written to cells
			// rfc+1.
			BlanketCountReportResult.AvgTotal[] currentAverageRoadFC =
				reportResult.getAveragesForRoadClass(true,"STATEWIDE");
			
			// Footer order is fixed: group averages, group observation counts, then STATEWIDE
			// averages and counts.
			allgroupsAVG = table.addFooterRow();
			allgroupsCOUNT_BYRFC = table.addFooterRow();

			statewideAVG = table.addFooterRow();
			statewideCOUNT_BYRFC = table.addFooterRow();

			allgroupsAVG.getCell(0).setValue("Avg. from groups"); 
			allgroupsCOUNT_BYRFC.getCell(0).setValue("Obs. from groups");
			statewideCOUNT_BYRFC.getCell(0).setValue("Obs. for STATEWIDE");

			allgroupsAVG.getCell(0).setStyleClass("tdsubtitle");
			{
				int countResults = 0;
				for(int rfc=0;rfc<currentAverageRoadFC.length;++rfc) {
					// Classes with no results leave both the count and the average cell empty.
					if(currentAverageRoadFC[rfc].countResults>0) {
						allgroupsCOUNT_BYRFC.getCell(rfc+1).setValue(currentAverageRoadFC[rfc].countResults);
						countResults+=currentAverageRoadFC[rfc].countResults;
							allgroupsAVG.getCell(rfc+1)
							.setValue(df2.format(currentAverageRoadFC[rfc].getAvg()*100) + " %");
					}
				}
				// The summed count lands in the column after the last road class, which is the
				// "Obs." column only when there are 20 classes.
				allgroupsCOUNT_BYRFC.getCell(currentAverageRoadFC.length+1).setValue(countResults);
			}

			// STATEWIDE gets station counts as cell titles but no total in the "Obs." column; its
			// own count row supplies that total.
			addRow(statewideAVG,"STATEWIDE",null,reportResult.getYear(), true, false, statewideItem);
			{
				int countResults = 0;
				for(int i=0;i<statewideItem.currentValues.length;++i) {
					// Only classes with at least one station are written and summed.
					if(statewideItem.currentNumberOfStationsUsed[i] > 0) {
						countResults+=statewideItem.currentNumberOfStationsUsed[i];
						statewideCOUNT_BYRFC.getCell(i+1).setValue(statewideItem.currentNumberOfStationsUsed[i]);
					}
				}
				
				statewideCOUNT_BYRFC.getCell(currentAverageRoadFC.length+1).setValue(countResults);
			}
			
			allgroupsAVG.setStyleClass("tdsubtitle1");
			allgroupsCOUNT_BYRFC.setStyleClass("tdsubtitle1");

			statewideAVG.setStyleClass("tdsubtitle1");
			statewideCOUNT_BYRFC.setStyleClass("tdsubtitle1");
		}
	}
	/**
	 * Cell 0 links to the annual road-use view when a site group is known. Value cells are filled
	 * from column 1 onward, one per entry of currentValues.
	 */
	private void addRow(HTMLTableRow row, final String groupName, final SiteGroup sg,
			final int year,
			boolean addCountToTitle,
			boolean addTotalStationsUsed,
			BlanketCountReportResult.NormalLineItem item)
	{
		
		if(sg!=null) {
			HTMLAnchor a = ViewStationHTMLAnchor.viewAnnualRoadUse(groupName, year, sg.getDescription());
			row.getCell(0).setValue(a);
		}
		else {
			row.getCell(0).setValue(groupName);			
		}
		row.getCell(0).setStyleClass("tdsubtitle");

		for(int i=0;i<item.currentValues.length;++i) {
			HTMLTableCell cell = row.getCell(i+1);
			setCellValue(item.currentValues[i],cell);
			// Puts the per-class station count in the cell tooltip.
			if(addCountToTitle) {
				cell.setTitle(Integer.toString(item.currentNumberOfStationsUsed[i]));
			}
		}
		
		if(addTotalStationsUsed) {
			row.getCell(row.numberOfColumns() - 2).setValue(item.currentNumberOfStationsUsed()); //number of stations used
		}

		setCellValue(item.getCurrentAvgValue(),row.getCell(row.numberOfColumns()-1));

	}
	/**
	 * A value of exactly zero is treated as no data: the cell gets a white background and no text.
	 * Any other value is shown as a percentage, for example 0.0345 becomes "3.45 %".
	 */
	private void setCellValue(final double value,HTMLTableCell cell) {
		
		if(value!=0d) {
			final char[] colorCode6 = new char[6];
			// The colour scale takes percent values across 0 to 10. The returned flag picks white
			// text over the computed background.
			final boolean font =
				TallyGridImaging.getRedBlueScale(value*100d, 0.0, 10.0,colorCode6);
			cell.getCellStyle().textStyle.setTextAlign(CSS_Constants.right);
			cell.getCellStyle().textStyle.noWrap();
			cell.getCellStyle().textStyle.setColor(font?"white":"black");
			cell.getCellStyle().backgroundStyle.setBackgroundColor(colorCode6);
						
			cell.setValue(df2.format(value*100d) + " %");
			cell.setTitle(Double.toString(value*100d)+"%");
		}
		else {
			cell.getCellStyle().backgroundStyle.setBackgroundColor("white");
		}
	}
	public HTMLTable toGrowthFrequency(BlanketCountReportResult reportResult) {

		final int FREQ_ID = 20;		
		final int RFC = 20;		
		// One header row and 20 body rows; column 0 holds the RFC, and columns 1 to 40 hold the
		// signed growth bins.
		HTMLTable result = new HTMLTable(1, 20, 0, 41);
		int i;
		result.getHeaderRow(0).getCell(0).setValue("RFC");
		for(i = 0; i < 20; i++){
			// Bin i of the negative set goes to column 20-i and bin i of the positive set to
			// column 21+i, so the two bins of index 0 sit side by side.
			result.getHeaderRow(0).getCell(20 - i).setValue(-i);
			result.getHeaderRow(0).getCell(21 + i).setValue(i);
		}
		for(int rfc = 0; rfc < 20; rfc++){
			HTMLTableRow row = result.getBodyRow(rfc);
			row.getCell(0).setValue(rfc);
			for(i = 0; i < 20; i++){
				row.getCell(20 - i).setValue(reportResult.summary.rfc_by_growth[rfc][1][i]);
				row.getCell(21 + i).setValue(reportResult.summary.rfc_by_growth[rfc][0][i]);
			}
		}
		StatusIcons.applyTableStyling(result, true);
		result.columnOperations(0).setBodyStyleClass("tdsubtitle");
		
		return result;
	}
}
