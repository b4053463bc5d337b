/*
 * Builds an HTML table for one drill-down level of available raw data, with one row per histogram
 * category showing a label, a count and a horizontal bar. writeTable gets the activity clock and
 * calls createTable. createTable reads the "datatype" report argument to choose the header labels,
 * link targets and bar scale. It then fills each row, using filterPeriodnames for the label and
 * getRowColor for the background, and ends with a totals row. The options object is built from the
 * user and supplies font size, bar scale, bar height and localized messages.
 */
package com.wellalin.traffic.tagext.laf;

import bias.security.User;

import com.wellalin.htmlutils.CSSBorderStyle;
import com.wellalin.htmlutils.CSS_Constants;
import com.wellalin.htmlutils.HTMLAnchor;
import com.wellalin.htmlutils.HTMLImage;
import com.wellalin.htmlutils.HTMLRenderer;
import com.wellalin.htmlutils.HTMLTable;
import com.wellalin.traffic.WimnetKeys;
import com.wellalin.traffic.WimnetWebHelper;
import com.wellalin.traffic.common.HumanActivityClock;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.report.util.HistogramReportResult;
import com.wellalin.traffic.report.util.ReportPeriodType;
import com.ixnovia.math.Histogram;
import com.ixnovia.math.HistogramCategory;

import java.io.Writer;
import java.util.GregorianCalendar;

public class AvailableRawDataWidget
{
	/**
	 * Created once per widget from the user and read by every rendering step, so callers can
	 * change its public fields before calling writeTable.
	 */
	public final ARDWOptions options;

	public AvailableRawDataWidget(User user)
	{
		options = new ARDWOptions(user);
	}

	/**
	 * Non-static inner class with a private constructor, so an instance is only created by the
	 * enclosing widget's constructor.
	 */
	public class ARDWOptions extends WidgetOptions
	{
		private ARDWOptions(User user)
		{
			super(user);
		}

		/**
		 * A value of 0 or less leaves the table and link font sizes unchanged; a positive value is
		 * applied in pixels.
		 */
		public int fontSize = 0;
		/**
		 * Target bar width in pixels, divided by the expected or actual largest count to give
		 * pixels per unit.
		 */
		public double scale = 450.0;
		/**
		 * Height in pixels of every bar image.
		 */
		public int imgHeight = 12;
		public boolean linkToReportOrScript = true;
	}

	/**
	 * No station coordinates are passed, so getRowColor receives a null position for the daylight
	 * check.
	 */
	public void writeTable(Writer out, HistogramReportResult reportresult)
	{
		HumanActivityClock clock = WimnetWebHelper.getWimnetService().getApplicationCustomizationFactory().getHumanActivityClock();
		HTMLTable table = createTable(reportresult,null,clock);
		HTMLRenderer.render(out,table);
	}

	/**
	 * The table has one header row and result.size()+1 body rows with three columns; the extra
	 * body row holds the total.
	 */
	private HTMLTable createTable(HistogramReportResult reportresult, double[] station_latlng, HumanActivityClock clock)
	{
		Histogram result = reportresult.getHistogram();
		ReportPeriodType nextLevel = null;
		int nextLevelLabelId = 0;
		int currentLevelLabelId = 0;
		// Only the entries for the current level are overwritten; the rest keep these defaults and
		// are used to build calendars for row labels and colors.
		int[] year_month_day = {2000,0,1};
		double graphscale = 1.0;

		//determine the data set we are currently looking at: total, years, months, days, or hours
		String dataType = reportresult.getArgs().getProperty("datatype");
		if (dataType == null)
		{
			dataType = "all";
		}

		// Enum.valueOf throws IllegalArgumentException if the argument names no ReportPeriodType
		// constant.
		ReportPeriodType currentLevel = ReportPeriodType.valueOf(dataType);
		String href = WimnetKeys.IP_JSP + "?actionid=report_availdata_out&_heading=availdata";


		switch (currentLevel)
		{
		case all:
			nextLevel = ReportPeriodType.year;
			nextLevelLabelId = 169; //year
			currentLevelLabelId = 1124;
			// Fixed scale per day of a year: 450/366 ≈ 1.23 px per unit, so a count of 100 draws a
			// 123 px bar.
			graphscale = options.scale / 366.0;
			break;

		case year:
			year_month_day[0] = Integer.parseInt(reportresult.getArgs().getProperty("year"));
			href += "&key_year=" + year_month_day[0] + "&_yearfrom=" + year_month_day[0];
			nextLevel = ReportPeriodType.month;
			nextLevelLabelId = 170; //month
			currentLevelLabelId = 1124;
			// Fixed scale per day of a month: 450/31 ≈ 14.5 px, so a count of 20 gives a 290 px
			// bar.
			graphscale = options.scale / 31;
			break;

		case month:
			year_month_day[0] = Integer.parseInt(reportresult.getArgs().getProperty("year"));
			year_month_day[1] = Integer.parseInt(reportresult.getArgs().getProperty("month"));
			href += "&key_year=" + year_month_day[0] + "&_yearfrom=" + year_month_day[0]
							+ "&key_month=" + year_month_day[1] + "&_monthfrom=" + year_month_day[1];
			nextLevel = ReportPeriodType.day;
			nextLevelLabelId = 171; //day
			currentLevelLabelId = 741;
			// Scales to the largest row, so that row fills exactly options.scale; with a maximum
			// of 300 and a scale of 450, each unit is 1.5 px.
			graphscale = options.scale / getMaxResults(result);
			break;

		case day:
			year_month_day[0] = Integer.parseInt(reportresult.getArgs().getProperty("year"));
			year_month_day[1] = Integer.parseInt(reportresult.getArgs().getProperty("month"));
			year_month_day[2] = Integer.parseInt(reportresult.getArgs().getProperty("day"));
			// At day level the link is replaced rather than extended, pointing to the individual
			// tally report for this location and date.
			href = "?actionid=report/indtally_out&_locid=" + reportresult.getLocId() + "&key_year=" + year_month_day[0] + "&_yearfrom=" + year_month_day[0]
							+ "&key_month=" + year_month_day[1] + "&_monthfrom=" + year_month_day[1]
							+ "&key_day=" + year_month_day[2] + "&_dayfrom=" + year_month_day[2];
			nextLevel = ReportPeriodType.hour;
			nextLevelLabelId = 172; //hour
			currentLevelLabelId = 741;
			graphscale = options.scale / getMaxResults(result);
			break;
		case hour:
			nextLevel = ReportPeriodType.vehicles;
			break;
		default:
			break;
		}

		// Every row link passes the next level as its datatype, so following it renders the same
		// widget one level deeper.
		href += "&key_datatype=" + nextLevel;

		HTMLTable table = new HTMLTable(1, result.size()+1, 3);
		if (options.fontSize > 0)
		{
			table.getTableStyle().fontStyle.setFontSizePx(options.fontSize);
		}
		table.setStyleClass("tablelist");

		table.getHeaderRow(0).setStyleClass("tdsubtitle");
		table.getHeaderRow(0).getCell(0).setValue(options.getMessage(nextLevelLabelId)) ;
		table.getHeaderRow(0).getCell(0).getCellStyle().boxStyle.setWidthPx(60);
		table.getHeaderRow(0).getCell(1).setValue(options.getMessage(currentLevelLabelId)) ;
		table.getHeaderRow(0).getCell(1).getCellStyle().boxStyle.setWidthPx(80);
		table.getHeaderRow(0).getCell(2).setValue(options.getMessage(175)) ; //Availability chart:


		for (int row = 0; row < result.size(); row++)
		{
			HistogramCategory cat = result.getCategory(row);
			if (currentLevel == ReportPeriodType.all)
			{
				// At the top level the categories are read in reverse, so the last category
				// appears in the first row.
				cat = result.getCategory(result.size() - row - 1);
			}
			// The category's lower bound, truncated to int, is both the link key and the number
			// shown in the label.
			int bin = (int) cat.getLow();
			double rowValue = cat.getNumber();
			table.getBodyRow(row).getRowStyle().textStyle.setLineHeight(1);
			// A null color means the row keeps the style from the table's CSS class.
			String bgRowColor = getRowColor(currentLevel,station_latlng,clock,bin,rowValue,year_month_day);
			if (bgRowColor != null)
			{
				table.getBodyRow(row).getRowStyle().backgroundStyle.setBackgroundColor(bgRowColor);
			}
			for (int c = 0; c < 3; c++)
			{
				table.getBodyRow(row).getCell(c).getCellStyle().boxStyle.setPadding(1);
			}
			// Adds the selected period, for example "&key_month=3&_monthfrom=3" for bin 3 at year
			// level.
			String hr = href + "&key_" + nextLevel + "=" + bin + "&_" + nextLevel + "from=" + bin;
			String linkText = filterPeriodnames(nextLevel, bin,year_month_day);

			// Only rows with data get a link and a bar; empty rows show plain text and leave the
			// chart cell blank.
			if (rowValue > 0)
			{
				HTMLAnchor anchor = new HTMLAnchor(hr,linkText);
				table.setBodyCell(row,0,anchor);
				if (options.fontSize > 0)
				{
					anchor.getFontStyle().setFontSizePx(options.fontSize);
				}
			}
			else
			{
				table.setBodyCell(row, 0, linkText);
			}
			table.getBodyRow(row).getCell(0).getCellStyle().textStyle.noWrap();
			table.getBodyRow(row).getCell(0).getCellStyle().textStyle.setTextAlign(CSS_Constants.right);

			// The count cell shows the category value truncated to an int.
			table.setBodyCell(row, 1, (int)rowValue);
			table.getBodyRow(row).getCell(1).getCellStyle().textStyle.setTextAlign(CSS_Constants.right);

			if (rowValue > 0)
			{
				HTMLImage img = new HTMLImage(WimnetKeys.RES_DIR + "graph_bar.gif");
				img.setHeight(options.imgHeight);
				// Bar width is the count times graphscale, rounded; at the fixed year scale a
				// count of 20 becomes round(290.3) = 290 px.
				img.setWidth((int) Math.round(rowValue * graphscale));
				table.setBodyCell(row,2,img);

				table.getBodyRow(row).getCell(2).getCellStyle().textStyle.setTextAlign(CSS_Constants.left);
			}
		}

		// The totals row sits after the last category row; its first two cells get a border and
		// hold the localized label and the histogram total.
		setTopline(table.getBodyRow(result.size()).getCell(0).getCellStyle().boxStyle.borderStyle);
		setTopline(table.getBodyRow(result.size()).getCell(1).getCellStyle().boxStyle.borderStyle);
		table.getBodyRow(result.size()).getCell(1).getCellStyle().textStyle.setTextAlign(CSS_Constants.right);
		table.getBodyRow(result.size()).getCell(0).setValue(options.getMessage(174)); //total:
		table.getBodyRow(result.size()).getCell(1).setValue(result.getTotal());
		return table;
	}

	/**
	 * Only the first of the four border widths is non-zero, so a single one-pixel solid black edge
	 * is drawn.
	 */
	private void setTopline(CSSBorderStyle borderStyle)
	{
		borderStyle.borderWidth()[0] = 1;
		borderStyle.borderWidth()[1] = 0;
		borderStyle.borderWidth()[2] = 0;
		borderStyle.borderWidth()[3] = 0;
		borderStyle.setBorderStyle("solid");
		borderStyle.setBorderColor("black");
	}

	/**
	 * Turns a bin number into the label for the level being listed: a localized month name, a
	 * weekday name with the day number, a zero-padded hour, or the plain number.
	 */
	private String filterPeriodnames(ReportPeriodType type, int position,int[] year_month_day)
	{
		switch (type)
		{
		case month:
			return options.getMessage(176+position); //typically 176 + [1-12]
		case day:
			GregorianCalendar cal = TimeUtils.newCalendar(year_month_day[0] , year_month_day[1], position); //day is 1-31 not 0-31
			// Calendar.DAY_OF_WEEK runs from 1 to 7, so weekday names come from messages 205 to
			// 211, followed by the day number.
			return options.getMessage(204+cal.get(GregorianCalendar.DAY_OF_WEEK)) + " " + String.valueOf(position);
		case hour:
			// Hour 7 becomes "07:00" and hour 14 becomes "14:00".
			return (position < 10 ? "0" : "") + String.valueOf(position) + ":00";
		default:
			return String.valueOf(position);
		}
	}

	/**
	 * When listing days of a month, weekday rows are white; when listing hours of a day, daylight
	 * hours are white. All other cases return null.
	 */
	private String getRowColor(ReportPeriodType type, double[] latlng, HumanActivityClock clock, int position, double rowValue, int[] year_month_day)
	{
		switch (type)
		{
		case month:
			GregorianCalendar cal = TimeUtils.newCalendar(year_month_day[0] , year_month_day[1], position); //day is 1-31 not 0-31
			return clock.isWeekday(cal) ? "white": null;
		case day:
			cal = TimeUtils.newCalendar(year_month_day[0] , year_month_day[1], year_month_day[2], position,0,0,0);
			return clock.isDaylightHour(latlng, cal) ? "white" : null;
		default:
			return null;
		}
	}

	/**
	 * Returns the largest category count truncated to int, or 0 for an empty histogram.
	 */
	private int getMaxResults(Histogram result)
	{
		int maxresults = 0;
		for (int i = 0; i < result.size(); i++)
		{
			int bin = (int) result.getCategory(i).getNumber();
			if (bin > maxresults)
			{
				maxresults = bin;
			}
		}
		return maxresults;
	}
}
