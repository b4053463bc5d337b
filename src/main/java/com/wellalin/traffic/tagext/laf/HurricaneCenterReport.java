/*
 * Builds two HTML tables for a hurricane view: one of current storm advisories grouped by basin,
 * read through HurricaneAdvisoryReader, and one of per-station two-direction volume, speed and
 * split read from a text report on disk. Both builders take their style classes, width, title and
 * warning texts from the options object created in the constructor, so callers adjust options
 * before building. Each call creates and returns a new table and keeps no other state.
 */
package com.wellalin.traffic.tagext.laf;

import bias.security.User;

import com.wellalin.htmlutils.CSS_Constants;
import com.wellalin.htmlutils.HTMLAnchor;
import com.wellalin.htmlutils.HTMLObjectList;
import com.wellalin.htmlutils.HTMLTable;
import com.wellalin.htmlutils.HTMLTableRow;
import com.wellalin.traffic.WimnetWebHelper;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.TrafficMath;
import com.wellalin.traffic.hurricane.HurricaneIO;
import com.wellalin.traffic.report.util.HurricaneEvacuationReportResultRecord;
import com.wellalin.traffic.tagext.LanguageLabel;

import gov.noaa.nhc.HurricaneAdvisory;
import gov.noaa.nhc.HurricaneAdvisoryBasin;
import gov.noaa.nhc.HurricaneAdvisoryItem;
import gov.noaa.nhc.HurricaneAdvisoryItemType;
import gov.noaa.nhc.HurricaneAdvisoryReader;

import java.io.File;
import java.text.DecimalFormat;
import java.util.List;

public class HurricaneCenterReport
{
	/**
	 * Display settings shared by both tables; the private constructor means only the enclosing
	 * report creates one, and it sets the table style class to "tablelist".
	 */
	public static class HurricaneCenterReportOptions extends WidgetOptions
	{
		private HurricaneCenterReportOptions(User u)
		{
			super(u);
			styleClass ="tablelist";
		}

		//optional
		public String tableTitle = "Latest Advisories"; //TODO: multi-language

		/**
		 * Applied as a pixel width only when positive; zero or a negative value leaves the table
		 * width unset.
		 */
		public int tableWidth = 800;
		public String hurricaneMessage = "WARNING"; //TODO: multi-language
		public String majorHurricaneMessage = "CONSIDER EVACUATION"; //TODO: multi-language
		public Object graphicsMessage = "Graphics"; //TODO: multi-language

		/** Gets the table classname. */
		public String tableClassname(){ return styleClass; }

		/**
		 * The header class styles the caption; the subheader class styles basin rows, header rows
		 * and the station column; the row class styles data rows.
		 */
		public String headerClassname = "tdtitle";
		public String subHeaderClassname = "tdsubtitle";
		public String rowClassname = "tddataoff";
	}

	public final HurricaneCenterReportOptions options;

	/**
	 * @param u
	 */
	public HurricaneCenterReport(User u)
	{
		this.options = new HurricaneCenterReportOptions(u);
	}

	/**
	 * Builds the advisory table: for each basin with at least one advisory carrying a graphics
	 * item, a spanning basin row, then one two-cell row per advisory with the storm summary and
	 * graphics link in cell 0 and the advisory text blocks in cell 1.
	 */
	public HTMLTable getNHCReportTable()
	{
		// As these builders use the constructor, the arguments read as header rows, body rows,
		// footer rows and columns, so this starts with no rows and two columns and rows are
		// appended per advisory.
		HTMLTable hTable = new HTMLTable(0,0,0,2);
		hTable.setStyleClass(options.tableClassname());
		if(options.tableWidth > 0)
			hTable.getTableStyle().boxStyle.setWidthPx(options.tableWidth);

		// The caption joins label 2039 in the user's language with the configured title, e.g.
		// "<label> - Latest Advisories".
		String title = LanguageLabel.getMessage(2039, options.user)+" - "+options.tableTitle;
		hTable.setCaption(title).setStyleClass(options.headerClassname);

		HurricaneAdvisoryReader 	reader = new HurricaneAdvisoryReader();
		for(HurricaneAdvisoryBasin basin : HurricaneAdvisoryBasin.values())
		{
			// The try covers a whole basin, so any exception while reading or rendering it ends
			// that basin silently; rows already appended for it stay and the loop moves to the
			// next basin.
			try {
			List<HurricaneAdvisory> l = reader.getAdvisoriesWithItemType(
					basin, HurricaneAdvisoryItemType.TYPE_GRAPHICS);

			// The basin heading is added only when the basin has advisories, so empty basins leave
			// no row.
			if(l.size() > 0)
			{
				HTMLTableRow row = hTable.addBodyRow();
				row.setStyleClass(options.subHeaderClassname);
				row.setColSpan(basin.name+" Basin");
			}

			for(int i=0; i< l.size(); i++) {
				HurricaneAdvisory ha = l.get(i);
				HurricaneAdvisoryItem item =
						ha.getItemWithType(HurricaneAdvisoryItemType.TYPE_GRAPHICS);

				HTMLTableRow row = hTable.addBodyRow();
				row.setStyleClass(options.rowClassname);


				HTMLObjectList hol = new HTMLObjectList();
				// Storm type picks the cell 0 styling: hurricanes get a pale red background and
				// the warning text, major hurricanes also the "rederror" class and the evacuation
				// text, tropical storms a yellow background, other types no colour; every branch
				// adds the type name and the storm name as a header whose level argument is the
				// type's index.
				switch(ha.getStormType()) {
				case TYPE_HURRICANE:
					row.getCell(0).getCellStyle().backgroundStyle.setBackgroundColor("#FFE0E0");
					hol.addText(ha.getStormType().getName());
					hol.addHeader(ha.getStormType().getIndex(), ha.getStormName());
					hol.addHeader(3, options.hurricaneMessage);
					break;
				case TYPE_MAJOR_HURRICANE:
					row.getCell(0).setStyleClass("rederror");
					row.getCell(0).getCellStyle().backgroundStyle.setBackgroundColor("#FFE0E0");
					hol.addText(ha.getStormType().getName());
					hol.addHeader(ha.getStormType().getIndex(), ha.getStormName());
					hol.addHeader(3, options.majorHurricaneMessage);
					break;
				case TYPE_TROPICAL_STORM:
					row.getCell(0).getCellStyle().backgroundStyle.setBackgroundColor("#FFFF99");
					hol.addText(ha.getStormType().getName());
					hol.addHeader(ha.getStormType().getIndex(), ha.getStormName());
					break;
				default:
					hol.addText(ha.getStormType().getName());
					hol.addHeader(ha.getStormType().getIndex(), ha.getStormName());
				}

				HTMLAnchor a = new HTMLAnchor(item.getLink(), options.graphicsMessage);
				a.setToOpenNewWindow();
				hol.addHTML(a);
				row.getCell(0).setValue(hol);
				row.getCell(0).getCellStyle().textStyle.setTextAlign(CSS_Constants.center);
				row.getCell(0).getCellStyle().textStyle.noWrap();

				HTMLObjectList advisories = new HTMLObjectList();
				// Collects the text block of each public advisory or graphics item whose block is
				// non-null and non-empty, in the advisory's iteration order, clearing filterText
				// on each added text.
				for(HurricaneAdvisoryItem hai : ha)
				{
					String gb = hai.getGraphicsBlock();
					if((hai.getItemType() == HurricaneAdvisoryItemType.TYPE_PUBLIC_ADVISORY ||
							hai.getItemType() == HurricaneAdvisoryItemType.TYPE_GRAPHICS) &&
							gb != null && gb.length() > 0){
						advisories.addText(gb).filterText = false;
					}
				}

				row.getCell(1).setValue(advisories);
			}

			} catch (Exception e) {}
		}

		return hTable;
	}

	/**
	 * Builds the station speed and volume table from the text report named by HurricaneIO; returns
	 * null when that file does not exist, and exceptions from loading it reach the caller.
	 */
	public HTMLTable getSpeedVolumeTable() throws Exception
	{
		// Find the file on disk.
		HurricaneIO hio = new HurricaneIO();
		File file = new File((WimnetWebHelper.getWimnetService().getDataloader().getRealtimeStatus().getDestinationDir()),
				hio.getTXTFilename());
		if(!file.exists())
			return null;

		DecimalFormat df = new DecimalFormat("0.0");

		// Two header rows over nine columns: row 0 groups columns 2-4 under Direction 1 and 5-7
		// under Direction 2 and labels column 8 Split, row 1 names each column.
		HTMLTable table = new HTMLTable(2,0,0,9);
		table.setStyleClass(options.tableClassname());

		table.getHeaderRow(0).setColSpan(2, 3, "Direction 1");
		table.getHeaderRow(0).setColSpan(5, 3, "Direction 2");
		table.getHeaderRow(0).getCell(8).setValue("Split");
		table.getHeaderRow(1).setCellValues(new String[]{
				"Station ID", "Time",
				"Dir", "Vol", "Spd",
				"Dir", "Vol", "Spd", "%"
		});

		table.getHeaderRow(0).setStyleClass(options.subHeaderClassname);
		table.getHeaderRow(1).setStyleClass(options.subHeaderClassname);

		//read details
		List<HurricaneEvacuationReportResultRecord> recs = hio.loadTXTReport(file);
		for(HurricaneEvacuationReportResultRecord herr : recs){
			HTMLTableRow row = table.addBodyRow();

			row.getCell(0).setValue(herr.getStationID());
			row.getCell(1).setValue(TimeUtils.AM_PM_Time(TimeUtils.getHour(herr.startHour), 0));
			row.getCell(1).getCellStyle().textStyle.noWrap();

			int vol1 = herr.getVolumeByDir(0);
			int vol2 = herr.getVolumeByDir(1);
			double speed1 = herr.getSpeedByDir(0);
			double speed2 = herr.getSpeedByDir(1);
			// Split is the laneSplit result for the two volumes scaled by 100 and shown with one
			// decimal, e.g. a result of 0.625 shows as "62.5".
			double split = 100.0*TrafficMath.laneSplit(vol1, vol2);

			row.getCell(2).setValue(herr.directions[0]);
			row.getCell(5).setValue(herr.directions[1]);

			row.getCell(3).setValue(vol1);
			row.getCell(6).setValue(vol2);

			// increase prominence of higher volume
			row.getCell(vol1 > vol2 ? 3 : 6).getCellStyle().fontStyle.setBold();

			// A speed of zero or less leaves the cell blank; positive speeds keep one decimal,
			// e.g. 54.37 shows as "54.4".
			if(speed1 > 0)
				row.getCell(4).setValue(df.format(speed1));

			if(speed2 > 0)
				row.getCell(7).setValue(df.format(speed2));

			row.getCell(8).setValue(df.format(split));

			row.getCell(3).getCellStyle().textStyle.setTextAlign(CSS_Constants.right);
			row.getCell(4).getCellStyle().textStyle.setTextAlign(CSS_Constants.right);
			row.getCell(6).getCellStyle().textStyle.setTextAlign(CSS_Constants.right);
			row.getCell(7).getCellStyle().textStyle.setTextAlign(CSS_Constants.right);
			row.getCell(8).getCellStyle().textStyle.setTextAlign(CSS_Constants.right);

			row.setStyleClass(options.rowClassname);
		}

		// Body cells of column 0, the station IDs, take the subheader class.
		table.columnOperations(0).setBodyStyleClass(options.subHeaderClassname);

		return table;
	}
}
