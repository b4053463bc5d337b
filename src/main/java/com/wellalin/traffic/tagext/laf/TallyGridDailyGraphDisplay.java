/*
 * Renders a report's daily totals as an HTML grid with one row per week and seven day cells.
 * write() moves a calendar back to the start of the week that holds the report's first time. For
 * each week it builds a DailyCellData per day from the hourly volumes, picks each cell's
 * gray-scale colour and sets one graph scale shared by the whole week. printCells then writes each
 * cell with an optional checkbox, total, hour count and a 24-column bar graph from toDayGraph. The
 * fields of options2 choose which parts appear and, through a StyleNameSelector, which CSS classes
 * the graph table and its columns get.
 */
package com.wellalin.traffic.tagext.laf;

import bias.security.User;

import com.wellalin.htmlutils.HTMLImage;
import com.wellalin.htmlutils.HTMLInput;
import com.wellalin.htmlutils.HTMLRenderer;
import com.wellalin.htmlutils.HTMLTable;
import com.wellalin.traffic.common.LocationContext;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.report.util.HourlyTallyResult;
import com.wellalin.traffic.report.util.TallyResultCombined;

import java.io.PrintWriter;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * This is a grid where each cell is formatted according to the value
 *  given in the cell. 
 *  
 */

public class TallyGridDailyGraphDisplay extends TallyGridDisplay {
	/**
	 * Holds the graph-cell settings, kept apart from the inherited options used for messages,
	 * brightness, contrast and the bar image.
	 */
	public final TallyGridDailyGraphDisplayOptions options2;

	public TallyGridDailyGraphDisplay(User u) {
		super(u);
		// Sets the pattern for the week label printed in the first column of each row.
		super.setDateformat("yyyy-MM-dd");
		options2=new TallyGridDailyGraphDisplayOptions(u);
	}
	
	/**
	 * @return returns hourly volumes of seven days starting from the given day
	 */
	private int[][] getWeeklyVolumes(HourlyTallyResult reportresult, int startingFrom) {
		// Each day's long volumes are cast to int, so values outside the int range are truncated.
		int[][] result=new int[7][];
		for(int j=0; j<7; j++) {
			long[] v=reportresult.get(startingFrom+j);
			result[j]=new int[v.length];
			for(int i=0; i<v.length; i++) {
				result[j][i]=(int)v[i];
			}
		}
		return(result);
	}

	/**
	 * @return number of hours on each day of the week
	 */
	private int[] getWeeklyHours(HourlyTallyResult reportresult, int startingFrom) {
		// Counts, for each of the seven days, how many of the hours 0 to 23 report a result.
		int[] result=new int[7];
		for(int j=0; j<7; j++) {
			for(int h=0; h<24; h++) {
				if(reportresult.hasResult(startingFrom+j, h)) {
					result[j]++;
				}
			}
		}
		return(result);
	}
	/**
	 * @param trc
	 * @param context
	 * @param writer
	 * @param hasLink
	 * @return Returns an empty array of seven columns
	 * @throws Exception
	 */
	@Override
	public int[] write(
			TallyResultCombined trc, 
			LocationContext context, 
			PrintWriter writer, 
			boolean hasLink
	) throws Exception {
		HourlyTallyResult reportresult = trc.hres;
		if(options.printSelect) {
			printTimeFilterSelectJavascriptTop(reportresult, getTimefilter(), writer);
		}

		final int maxImgHeightPx=100; 
		
		double maxDayVolume=reportresult.getMaxDay();
		
		GregorianCalendar gc=TimeUtils.newCalendar(reportresult.getFromTime());
		// Example: a first day with DAY_OF_WEEK 4 gives dayCounter -3, so gc moves back three days
		// and the first row asks reportresult for day indices -3 to 3.
		int dayCounter=1-gc.get(Calendar.DAY_OF_WEEK);
		gc.add(Calendar.DATE, dayCounter);
			
		long maxHourVolumeInWeek;
		
		writer.println("<!-- MAX: " + maxDayVolume + " -->");

		writer.println("<form name=\"fmTimeFilter\">");
		writer.println("<table class=\"tallygrid\" cellspacing=\"0\">");
		writer.print("  <tr class=\"tallygridaxis\"><td>&nbsp;</td>");
		for(int i=0; i<7; i++) {
			writer.print("<td>" + super.options.getMessage(205+i) + "</td>");
		}
		writer.println("  </tr>");
	
		boolean showCheckBox=getTimefilter() != null;
		// counti keeps counting across rows, so the checkboxes are named cb0, cb1 and so on with
		// no repeats; rows stop once a week's first day index reaches getDays().
		for(int counti=0; dayCounter<reportresult.getDays(); dayCounter+=7) {
			writer.print("<tr><td class=\"tallygridaxis\" nowrap>");
			writer.print(super.sdf.format(gc.getTime()));
			writer.println("</td>");
			
			DailyCellData[] weeklyCellData=new DailyCellData[7];
			int[][] _weeklyResult=getWeeklyVolumes(reportresult, dayCounter);
			int[] _hoursInWeek=getWeeklyHours(reportresult, dayCounter);
			maxHourVolumeInWeek=0;
			
			for(int j=0; j<7; j++) {
				// The calendar moves forward before each cell is filled, so cell j's date is the
				// row label's date plus j+1 days.
				gc.add(Calendar.DATE, 1);
				weeklyCellData[j] = new DailyCellData(_weeklyResult[j]);

				weeklyCellData[j].hoursInWeek=_hoursInWeek[j];
				weeklyCellData[j].date=gc.getTimeInMillis();
				// This per-day scale is replaced below whenever the week has a non-zero hour; when
				// every hour is 0 it stays 0, and toDayGraph then draws every column at 0 px.
				weeklyCellData[j].setScaleFromImgHeight(maxImgHeightPx);
				// The day's total is weighed against the report's largest daily total; the call
				// fills c, which printCells uses as the hex background, and its result picks white
				// over black text.
				weeklyCellData[j].font=TallyGridImaging.getGrayScale(weeklyCellData[j].totalDayVolume, maxDayVolume, 0, options.brightness, options.contrast, weeklyCellData[j].c);
				if(showCheckBox) {
					weeklyCellData[j].cb=HTMLInput.newCheckbox("cb" + (counti), null, false);
				}
				counti++;

				if(weeklyCellData[j].maxHourVolumeInDay>maxHourVolumeInWeek) {
					maxHourVolumeInWeek=weeklyCellData[j].maxHourVolumeInDay;
				}
			}
			// One scale for the whole week puts all seven graphs on the same axis: a week's peak
			// hour of 250 gives 100/250 = 0.4, so an hour of 125 is drawn 50 px high.
			for(int j=0; j<7; j++) {
				if(maxHourVolumeInWeek>0) {
					weeklyCellData[j].scale=(double)maxImgHeightPx/maxHourVolumeInWeek;
				}
			}
			
			printCells(writer, weeklyCellData);
			writer.println();
			writer.println("</tr>");
		}
		writer.println("</table>");
		writer.println("</form>");
		writer.flush();
		
		if(options.printSelect) {
			printTimeFilterSelectJavascriptBottom(reportresult.getFromTime(), reportresult.getToTime(), super.getTimefilter()!=null, writer);
		}
				
		// The returned array is seven zeros.
		return(new int[7]);
	}
	
	private void printCells(PrintWriter writer, DailyCellData[] weeklyCellData) {
		for(int j=0; j<weeklyCellData.length; j++) {
			String bgcolor=new String(weeklyCellData[j].c);
			writer.println("<td style=\"text-align: center; background-color: #" + bgcolor + "; vertical-align: bottom;\">");
			if(weeklyCellData[j].cb!=null) {
				HTMLRenderer.render(writer, weeklyCellData[j].cb);
			}
			if(options2.showTotals) {
				writer.print("<font color=\"" + (weeklyCellData[j].font ? "white" : "black") + "\">");
				writer.print(weeklyCellData[j].totalDayVolume);
				writer.print("</font>");
			}
			if(options2.showDayHours) {
				writer.print(weeklyCellData[j].hoursInWeek);
			}
			if(options2.showGraph) {
				writer.println("<br />");
				HTMLTable table=toDayGraph(weeklyCellData[j].date, j, weeklyCellData[j].weeklyResult, weeklyCellData[j].scale, bgcolor);
				
				HTMLRenderer.render(writer, table);
			}
			writer.println("</td>");
		}
	}
	
	/**
	 * Per-cell values computed in write() and read back by printCells.
	 */
	private class DailyCellData {
		// checkbox
		HTMLInput cb;
		// hourly volumes of one day, drawn as a graph inside the cell
		int[] weeklyResult;
		int hoursInWeek;
		double scale;
		boolean font;
		public DailyCellData(int[] wr) {
			weeklyResult=wr;
			// Field initializers run before this body, so the sums start at zero; only the first
			// 24 entries are read, so wr needs at least 24.
			for(int h=0; h<24; h++) {
				totalDayVolume+=wr[h];
				if(wr[h]>maxHourVolumeInDay) {
					maxHourVolumeInDay=wr[h];
				}
			}
			
			
		}
        char[] c=new char[6];
		
		long date;
		
		// total of the day
		long totalDayVolume;

		// this value is needed for graph view
		long maxHourVolumeInDay=0;
		
		/**
		 * Does nothing when the day's peak hour is 0, leaving scale at its default of 0.
		 */
		public void setScaleFromImgHeight(int maxImgHeightPx) {
			if(maxHourVolumeInDay>0) {
				scale=(double)maxImgHeightPx/maxHourVolumeInDay;
			}
		}
	}
	/**
	 * @param date
	 * @param scale value for such S can be given that H * S = img_height_for_value_H
	 * @param background_rgb in Hex RGB color format "ffffff"-"000000" null for skip
	 * @return table where each colum style comes from styleClassSelector
	 */
	public HTMLTable toDayGraph(long date, int dayOfWeek, int[] volumes_24, double scale, String background_rgb) {
		// The table has 24 columns, but the loop below fills one column for each entry in
		// volumes_24.
		HTMLTable table=new HTMLTable(1, 24);
		table.setStyleClass(options2.styleClassSelector.getTableStyleClassName(date, dayOfWeek));
		
		if(background_rgb!=null) {
			table.getTableStyle().backgroundStyle.setBackgroundColor(background_rgb);
		}

		int maxVol=0;
		for(int v : volumes_24) {
			if(v>maxVol) {
				maxVol=v;
			}
		}
		// Stops the division below from dividing by zero when every hour is 0.
		if(maxVol==0) {
			maxVol=1;
		}
		// Example: a scale of -100 with a peak of 250 becomes 0.4, so the tallest column is 100
		// px.
		if(scale<=0) {
			// a non-positive scale gives the height of the highest column
			scale=-scale / maxVol;
		}
		for(int h=0; h<volumes_24.length; h++) {
			// Integer.MIN_VALUE entries are drawn as zero and shown as 0 in the title.
			final int V = volumes_24[h]!=Integer.MIN_VALUE ? volumes_24[h] :  0;
			// Math.rint rounds to the nearest pixel, and halves go to the even value.
			int height_px=(int)Math.rint(scale * V);
			HTMLImage image=new HTMLImage(options.img);
			image.setHeight(height_px);
			
			if(options2.showVolumesAltInGraph) {
				image.setTitle(Integer.toString(V));
			}
			image.setStyleClass(options2.styleClassSelector.getColumnStyleClassName(V));
			table.setBodyCell(0, h, image);
		}
		return(table);
	}
	
	/**
	 * Supplies CSS class names for a day's graph table and for each column by its count.
	 */
	public interface StyleNameSelector {
		String getTableStyleClassName(long date, int dayOfWeek);
		String getColumnStyleClassName(long countValue);
	}
	
	/**
	 * Returns null for both names; it is the selector until another is set.
	 */
	private class DefaultStyleNameSelector implements StyleNameSelector {

		@Override
		public String getTableStyleClassName(long date, int dayOfWeek) {
			return(null);
		}

		@Override
		public String getColumnStyleClassName(long countValue) {
			return(null);
		}
	}
	
	/**
	 * Example: prefix "day" gives "daytable" for every table and "daycol" for every column.
	 */
	private class ConstantStyleNameSelector implements StyleNameSelector {
		private ConstantStyleNameSelector(String prefix) {
			tableStyle=prefix + "table";
			colStyle=prefix + "col";
		}

		private String tableStyle;
		private String colStyle;
		
		@Override
		public String getTableStyleClassName(long date, int dayOfWeek) {
			return(tableStyle);
		}

		@Override
		public String getColumnStyleClassName(long countValue) {
			return(colStyle);
		}
		
	}

	/**
	 * Options. There are widget options and Daily Graph display options.
	 * 
	 */
	public class TallyGridDailyGraphDisplayOptions extends WidgetOptions {
		private TallyGridDailyGraphDisplayOptions(User u) {
			super(u);
		}

		public boolean showTotals=true;
		public boolean showDayHours=false;
		public boolean showGraph=true;
		public boolean showVolumesAltInGraph=false;
		
		/**
		 * toDayGraph calls this selector for the table and for every column.
		 */
		private StyleNameSelector styleClassSelector=new DefaultStyleNameSelector();

		public void setStyleClassNameSelector(StyleNameSelector value) {
			styleClassSelector=value;
		}

		/**
		 * Replaces the current selector with one that returns fixed names built from prefix.
		 */
		public void setDefaultClassNameSelector(String prefix) {
			setStyleClassNameSelector(new ConstantStyleNameSelector(prefix));
		}
	}
}
