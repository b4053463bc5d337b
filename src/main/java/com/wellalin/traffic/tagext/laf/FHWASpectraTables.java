/*
 * Builds HTML tables and chart output for the traffic factors file held in a load spectra result.
 * The constructor runs a QA pass on the file and keeps its warnings for the error table. It then
 * creates six inner chart objects that share the file and format options through init. Each chart
 * offers toTable, renderChart to a Writer or a File, and toJSON; renderJSON writes the JSON to a
 * file only when it is not null. Several tables shade value cells with a gray scale computed from
 * each value and format them through setCell.
 */
package com.wellalin.traffic.tagext.laf;

import bias.security.User;

import com.wellalin.htmlutils.CSS_Constants;
import com.wellalin.htmlutils.HTMLTable;
import com.wellalin.htmlutils.HTMLTableCell;
import com.wellalin.htmlutils.HTMLTableRow;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.report.util.FHWA2002dgLoadSpectraResult;
import com.wellalin.traffic.tagext.LanguageLabel;

import java.io.File;
import java.io.PrintWriter;
import java.io.Writer;
import java.text.DecimalFormat;

import org.selvovan.trafload.TrafficFactorsFile;
import org.selvovan.trafload.quality.TrafficFactorsFileQA;
import org.selvovan.trafload.quality.TrafficFactorsFileWarningList;

public class FHWASpectraTables
{
	
	private FHWA2002dgLoadSpectraResult reportresult;
	/**
	 * Shared three-decimal format used for the error table values and passed to setCell by the
	 * chart tables.
	 */
	private DecimalFormat df = new DecimalFormat("0.000");
	/**
	 * Set once in the constructor; getTbErr sizes its body from this list, so it must be filled
	 * before any error table is built.
	 */
	private TrafficFactorsFileWarningList warnings;
		
	/*
	 runs the QA checks on the traffic factors file and prepares the spectra charts
	*/
	public FHWASpectraTables(FHWA2002dgLoadSpectraResult data,
			StandardReportTableFactory.ReportTableFormatOptions options)
	{
		this.reportresult = data;
		
		// The QA pass runs before the charts are created, so warnings is already set when any
		// caller reaches getTbErr.
		TrafficFactorsFileQA qa = new TrafficFactorsFileQA();
		this.warnings = qa.test(this.reportresult.getFile());

		// These six public fields are declared near the end of the class; each chart gets the same
		// file and options objects.
		VCD = init(new VCDChart(), this.reportresult.getFile(), options);
		ALF = init(new ALFChart(), this.reportresult.getFile(), options);
		MAF = init(new MAFChart(), this.reportresult.getFile(), options);
		HDF = init(new HDFChart(), this.reportresult.getFile(), options);
		APT = init(new APTChart(), this.reportresult.getFile(), options);
		GTI = init(new GTIChart(), this.reportresult.getFile(), options);
	}
	
	/**
	 * Both fields are set before doInit runs, because the HDF and APT doInit overrides read
	 * options.user to build their labels.
	 */
	private GoogleSpectraChart init(GoogleSpectraChart chart, TrafficFactorsFile file,
			StandardReportTableFactory.ReportTableFormatOptions options)
	{
		chart.file = file;
		chart.options = options;
		chart.doInit();
		return chart;
	}
	
	private HTMLTable newHTMLTable(String caption, int rows, int cols, boolean hasFooter,
			String styleID)
	{
		// The arguments give one header row, the body row count, a footer row only when requested,
		// and the column count; the getHeaderRow(0) and getFooterRow(0) calls below rely on these
		// counts.
		HTMLTable result = new HTMLTable(1, rows, hasFooter ? 1 : 0, cols);
		result.setStyleClass("tablelist" + " " + styleID);
		// tdtitle is applied to the object that setCaption returns, matching GTI's
		// getCaption().setStyleClass call.
		result.setCaption(caption).setStyleClass("tdtitle");
		result.getHeaderRow(0).setStyleClass("tdsubtitle");
		if (hasFooter)
		{
			result.getFooterRow(0).setStyleClass("tdsubtitle1");
		}
		return result;
	}
	
	/**
	 * A null color leaves the background unchanged. fontcolor true gives white text. The caller
	 * passes the factor already scaled, so a fraction of 0.125 sent as 12.5 shows "12.500".
	 */
	private void setCell(HTMLTableCell cell, double factor, boolean fontcolor, char[] c, 
			DecimalFormat df)
	{
		if (c!=null)
		{
			cell.getCellStyle().backgroundStyle.setBackgroundColor(c);
		}
		cell.getCellStyle().textStyle.setColor(fontcolor?"white":"black");
		cell.getCellStyle().textStyle.setTextAlign(CSS_Constants.right);
		cell.setValue(df.format(factor));
	}
	
	/*
	 ---> get an HTML error report of the warnings
	*/
	public HTMLTable getTbErr()
 	{
		// There is one body row per warning; an empty list gives a table with only the header.
		HTMLTable tbErr = newHTMLTable("Error List", warnings.size(), 4, false, "err");
		
		tbErr.getHeaderRow(0).setCellValues(
	   			new String[] // header text
    			{
    				"Data set",
    				"Message",
    				"Field",
    				"Value"
    			});
		for(int i=0;i<warnings.size(); i++)
		{
			HTMLTableRow row3 = tbErr.getBodyRow(i);
			row3.getCell(0).setValue(warnings.get(i).getDataobject().getSuffixUppercase());
			row3.getCell(1).setValue(warnings.get(i).getIssue());
			row3.getCell(2).setValue(warnings.get(i).getFieldname());
			// The field value is numeric and uses the shared three-decimal format, right-aligned
			// below.
			row3.getCell(3).setValue(df.format(warnings.get(i).getFieldvalue()));
			row3.getCell(3).getCellStyle().textStyle.setTextAlign(CSS_Constants.right);
		}
   		// Column 1 holds the QA messages.
   		tbErr.columnOperations(1).setBodyStyleClass("rederror");
   		return tbErr;
 	}
//-----------------------------------------------------------------------------------------------------
	
	// General traffic inputs, shown as a name/value table
	public class GTIChart extends GoogleSpectraChart
	{
		@Override
		public String toJSON()
				throws Exception
		{
			// A null return makes renderJSON skip writing any file.
			return null;
		}

		@Override
		public String renderChart(Writer out)
				throws Exception
		{
			// Returns null without writing anything to out.
			return null;
		}

		@Override
		public HTMLTable toTable()
		{
			NameValueTableEditor result = new NameValueTableEditor(options.user, "General Traffic Inputs", true, false);
			result.setColumnHeaders("Name", "Value");
			result.addNumeric("Two-way AADTT", "aadtt", file.getGeneralTrafficInputs().Initial2WayAADTT, 7, 7);
			result.addNumeric("Number of lanes", "nlanes", file.getGeneralTrafficInputs().NumberOfLanesInDesignDirection,2, 2);
			result.addNumeric("Percent trucks in design direction","pcttdesdir",
					file.getGeneralTrafficInputs().PercentTruckDesignDirection,2,2);
			result.addNumeric("Percent trucks in design lane","pcttdeslanes",
					file.getGeneralTrafficInputs().PercentTruckDesignLane,2,2);
			result.addNumeric("Operational speed","opspeed", file.getGeneralTrafficInputs().OperationalSpeedMPH,2,2); 
			
			// The editor's table gets the same classes as the tables from newHTMLTable, plus
			// collapsed borders.
			HTMLTable table = result.toTable();
			table.setStyleClass("tablelist");
			table.getTableStyle().boxStyle.borderStyle.collapse();
			table.getCaption().setStyleClass("tdtitle");
			table.getHeaderRow(0).setStyleClass("tdsubtitle");

			return table;
		}
		
	}

	// chart and table for Vehicle Distribution percentages
	public class VCDChart extends GoogleSpectraChart
	{
		@Override
		public String toJSON()
				throws Exception
		{
			return null;
		}

		@Override
		public String renderChart(Writer out)
				throws Exception
		{
			// Index 0 holds class 4 and index 9 holds class 13, so each class number is offset by
			// 4.
			double[] fractions = file.getVehicleClassDistribution().getClassFractions(1.00); // 4, 5, 6, 7, 8, 9, 10, 11, 12, 13
			int[] data = new int[10];
			for(int vehclass=4; vehclass<14; vehclass++)
			{
				// Math.rint rounds half to even, so 0.1234 becomes 12 and 0.125 (12.5) becomes 12.
				data[vehclass-4] = (int)Math.rint(100.00*fractions[vehclass-4]);
			}
			FHWASpectraVCDLabels labeling = new FHWASpectraVCDLabels(options.user);
			return GoogleChartWidget.chart(data, labeling, options, out);
		}

		@Override
		public HTMLTable toTable()
		{

			HTMLTableRow row2;
			char[] cf_color = new char[6];
			boolean cf_fontcolor;

			// Ten body rows, one for each of classes 4 to 13.
			HTMLTable tbVCD = newHTMLTable(LanguageLabel.getMessage(1529, options.user), 10, 2, false, "vcd");
	   		tbVCD.getHeaderRow(0).getCell(0).setValue("Vehicle Class");
	   		tbVCD.getHeaderRow(0).getCell(1).setValue("Fraction");

	   		// Loop fills vehicle class distribution information in two columns
			double[] classFractions = file.getVehicleClassDistribution().getClassFractions(1.00);
   			for(int vehclass=4; vehclass<14; vehclass++)
       		{   				
   				// getGrayScale fills cf_color in place and returns the flag for white text.
   				cf_fontcolor = TallyGridImaging.getGrayScale(classFractions[vehclass-4], 0.80, 0.00, 0.75, 1.00, cf_color);
   				row2 = tbVCD.getBodyRow(vehclass-4);
   				row2.getCell(0).setValue("Class " + vehclass);
   				// The value is shown as a percentage, so 0.0523 appears as "5.230".
   				setCell(row2.getCell(1), classFractions[vehclass-4]*100.00, cf_fontcolor, cf_color, df);
       		}
   			tbVCD.columnOperations(0).setBodyStyleClass("tdsubtitle");
	   		return tbVCD;
		}
		
	}
	
	public class FHWASpectraVCDLabels extends GoogleChartWidget.SimpleXYLabels
	{

		private User u;
		
		public FHWASpectraVCDLabels(User user)
		{
			super(LanguageLabel.getMessage(72, user), null, LanguageLabel.getMessage(163, user), "Percent");
			u = user;
		}
		@Override
		public String getCategoryX(int catID)
		{
			// Adds 4 to the category index, so category 0 is labeled as class 4.
			return LanguageLabel.getMessage(331, u, Integer.toString(catID+4));
		}
	}
	
	public class ALFChart extends GoogleSpectraChart
	{
		@Override
		public String toJSON()
				throws Exception
		{
			return null;
		}

		@Override
		public String renderChart(Writer out)
				throws Exception
		{
			out.write("<b>NO ALF CHART</b>");
			out.flush();
			return "NONE";
		}

		@Override
		public HTMLTable toTable()
		{
					char[] color = new char[6];
					boolean fontcolor;
					HTMLTableRow rowX;
					double split;

			// Twelve columns hold four axle groups of three: increment or spacer, weight bound,
			// and share.
			HTMLTable tbALF = newHTMLTable(LanguageLabel.getMessage(1531, options.user),
		    				FHWA2002dgLoadSpectraResult.INCREMENTS, 12, false, "alf");
	   		
	   		tbALF.getHeaderRow(0).setCellValues(new String[] {"Inc", "Weight", "Single", "&nbsp;", "Weight", "Tandem", 
	   				"&nbsp;", "Weight", "Tridem", "&nbsp;", "Weight", "Quad"});
	   		// Columns 3, 6 and 9 are the spacer columns between groups.
	   		tbALF.getHeaderRow(0).getCell(3).getCellStyle().boxStyle.setWidthPx(30);
	   		tbALF.getHeaderRow(0).getCell(6).getCellStyle().boxStyle.setWidthPx(30);
	   		tbALF.getHeaderRow(0).getCell(9).getCellStyle().boxStyle.setWidthPx(30);

	   		// empty groups get a sum of 1 to avoid dividing by zero
	   		double[] groupSums = new double[4];
   			for(int groupid=0; groupid<4; groupid++)
   			{
   				// The group total is used to normalize each increment's count into a share.
   				groupSums[groupid] = reportresult.getGroup(groupid).sum();
   				if (groupSums[groupid]==0d)
   				{
   					// With a sum of 1 an empty group's shares all stay 0, and those cells show in
   					// silver text.
   					groupSums[groupid] = 1d;						
   				}
   			}
   			
	   		for(int i=0; i<FHWA2002dgLoadSpectraResult.INCREMENTS; i++)
	   		{
	   			rowX = tbALF.getBodyRow(i);
	   			rowX.setStyleClass("tddataoff");
	   			for(int groupid=0; groupid<4; groupid++)
	   			{
	   				split = reportresult.getGroup(groupid).get(i);
	   				// Example: a count of 25 in a group summing to 200 gives 0.125, shown as
	   				// "12.500".
	   				split /= groupSums[groupid];
   					fontcolor = TallyGridImaging.getGrayScale(split, 0.35, 0.00, 0.75, 1.00, color);
   					// Only group 0's first column shows the increment number (1-based); the other
   					// groups' first columns stay empty as spacers.
   					rowX.getCell(groupid*3+0).setValue(groupid==0?Integer.toString(i+1):"");
   					// The bound is multiplied by 1000 before display.
   					rowX.getCell(groupid*3+1).setValue(reportresult.getBound(groupid, i)*1000);
   					setCell(rowX.getCell(groupid*3+2), split*100.00, fontcolor, color, df);
   					// This runs after setCell so that the silver color replaces the black or white
   					// text it set.
   					if (split==0d)
   					{
   						rowX.getCell(groupid*3+2).getCellStyle().textStyle.setColor("silver");
   					}
	   			}
	   		}

	   		tbALF.columnOperations(0).setBodyStyleClass("tdsubtitle");
	   		tbALF.columnOperations(1).setBodyStyleClass("colwgt");
	   		// Spacer columns take tddataon, which sets them apart from the tddataoff body rows.
	   		tbALF.columnOperations(3).setBodyStyleClass("tddataon");
	   		tbALF.columnOperations(4).setBodyStyleClass("colwgt");
	   		tbALF.columnOperations(6).setBodyStyleClass("tddataon");
	   		tbALF.columnOperations(7).setBodyStyleClass("colwgt");
	   		tbALF.columnOperations(9).setBodyStyleClass("tddataon");
	   		
	   		return tbALF;
		}
		
	}
	
	// Monthly adjustment factors  
	public class MAFChart extends GoogleSpectraChart
	{
		@Override
		public String toJSON()
				throws Exception
		{
			return null;
		}

		@Override
		public String renderChart(Writer out)
				throws Exception
		{
			// Returns "NONE", which renderChart(File) passes back to its caller.
			out.write("<b>NO MAF CHART</b>");
			out.flush();
			return "NONE";
		}

		@Override
		public HTMLTable toTable()
		{
			try
			{
				// Any exception gives an empty HTMLTable(0) instead, so the rest of the report can
				// still be built.
				return StandardReportTableFactory.classMixMonthResultAsFactors(
						file.getMonthlyAdjustmentFactors()._getData(), options, 4, true);
			}
			catch(Exception ex)
			{
				return new HTMLTable(0);
			}
		}
		
	}

	// Hourly distribution factors
	public class HDFChart extends GoogleSpectraChart
	{
	
		private FHWASpectraHDFLabels labeling;
		
		@Override
		protected void doInit() {
			// The labels are built once, after init has set options.
			labeling = new FHWASpectraHDFLabels(options.user);
		}
		
		@Override
		public String toJSON()
				throws Exception
		{
			double data[] = file.getHourlyTruckDistribution().getFractions();
			// Example: 0.04567 is scaled to 4.567, then Math.round(456.7) gives 457, so the value
			// becomes 4.57.
			round(data, 100.00, 100.00);
			return GoogleChartWidget.toColumnChartData(labeling, toObjectArray(data));
		}

		@Override
		public String renderChart(Writer out)
				throws Exception
		{
			
			double[] fractions = file.getHourlyTruckDistribution().getFractions();
			int[] data = new int[24];
			for(int hour=0; hour<24; hour++)
			{
				// The chart takes whole percents rounded with rint; the table below keeps three
				// decimals.
				data[hour] = (int)Math.rint(100.00*fractions[hour]);
			}

			return GoogleChartWidget.chart(data, labeling, options, out);

		}

		@Override
		public HTMLTable toTable()
		{

			HTMLTableRow rowH;
			char[] color = new char[6];
			boolean fontcolor;
			
			// Twenty-four body rows for the hours, plus a footer row for the total.
			HTMLTable tbHF = newHTMLTable(LanguageLabel.getMessage(1528, options.user), 24, 2, true, "hdf");
	   		tbHF.getHeaderRow(0).setCellValues(new String[] {"Hour", "Percent"});

			double[] fractions = file.getHourlyTruckDistribution().getFractions();
	   		for(int hour=0; hour<24; hour++)
	   		{
	   			rowH = tbHF.getBodyRow(hour);
   				// Each row shows its hour as an AM/PM time with zero minutes.
   				rowH.getCell(0).setValue(TimeUtils.AM_PM_Time(hour, 0));
   				fontcolor = TallyGridImaging.getGrayScale(fractions[hour], 0.25, 0.00, 0.75, 1.00, color);
   				setCell(rowH.getCell(1), fractions[hour]*100.00, fontcolor, color, df);
	   		}
	   		tbHF.getFooterRow(0).getCell(0).setValue("Total");
	   		// NOTE: We can do better than this in terms of rounding errors...
	   		setCell(tbHF.getFooterRow(0).getCell(1), 100.00, false, null, df);

   			tbHF.columnOperations(0).setBodyStyleClass("tdsubtitle");
	   		return tbHF;
 		}
	}
	
	// Axles per truck
	public class APTChart extends GoogleSpectraChart
	{
	
		/**
		 * Uses the vehicle class labels because its JSON data is per class, indexed from class 4.
		 */
		private FHWASpectraVCDLabels labeling;
		
		@Override
		protected void doInit() {
			labeling = new FHWASpectraVCDLabels(options.user);
		}
		
		@Override
		public String toJSON()
				throws Exception
		{
			double data[] = file.getVehicleClassDistribution().getClassFractions(1.00);
			round(data, 100.00, 100.00);
			return GoogleChartWidget.toColumnChartData(labeling, toObjectArray(data));
	
		}
	
		@Override
		public String renderChart(Writer out)  throws Exception
		{
			// Returns null without writing a chart.
			return null;
		}
	
		@Override
		public HTMLTable toTable()
		{
			HTMLTableRow row1;
			// A fixed all-'f' color used as the background of every group cell.
			char[] color = {'f','f','f','f','f','f'};
	   		char[] cf_color = new char[6];
	   		boolean cf_fontcolor;
	
			HTMLTable tbAPT = newHTMLTable(LanguageLabel.getMessage(1530, options.user), 10, 7, false, "apt");
		   
			tbAPT.getHeaderRow(0).getCell(0).setValue("Vehicle Class");
	   		tbAPT.getHeaderRow(0).getCell(1).setValue("%");
	
	   		tbAPT.getHeaderRow(0).getCell(2).setValue("Single");
	   		tbAPT.getHeaderRow(0).getCell(3).setValue("Tandem");
	   		tbAPT.getHeaderRow(0).getCell(4).setValue("Tridem");
	   		tbAPT.getHeaderRow(0).getCell(5).setValue("Quad");
	   		tbAPT.getHeaderRow(0).getCell(6).setValue("Total Axles");

			double[] classFractions = file.getVehicleClassDistribution().getClassFractions(1.00);
			// Rows are indexed by class minus 4; columns 0 to 3 are the single, tandem, tridem and
			// quad groups placed in table columns 2 to 5.
			double[][] groupFractions = file.getVehicleClassDistribution().getGroupsPerVehicle();
   			double avgAxlesPerVeh;
   			for(int vehclass=4; vehclass<14; vehclass++)
       		{   				
   				row1 = tbAPT.getBodyRow(vehclass-4);
   				row1.getCell(0).setValue("Class " + vehclass);
   				cf_fontcolor = TallyGridImaging.getGrayScale(classFractions[vehclass-4], 0.80, 0.00, 0.75, 1.00, cf_color);
   				setCell(row1.getCell(1), classFractions[vehclass-4]*100.00, cf_fontcolor, cf_color, df);

   				for(int groupid=0; groupid<4; groupid++)
   				{
   					// Zero or negative group values leave the cell blank.
   					if (groupFractions[vehclass-4][groupid] > 0d)
   					{
   						setCell(row1.getCell(groupid+2), groupFractions[vehclass-4][groupid], false,color,df);
   					}
   				}
   				// getClassInfo takes the class number itself, not the offset index used for the
   				// arrays.
   				avgAxlesPerVeh = file.getVehicleClassDistribution().getClassInfo(vehclass).getTotalAvgAxles();
   				// The total axles cell stays blank when the average is not positive.
   				if (avgAxlesPerVeh > 0d)
   				{
   					setCell(row1.getCell(6), avgAxlesPerVeh, false, null, df);
   				}
   						
       		}
   			tbAPT.columnOperations(0).setBodyStyleClass("tdsubtitle");
   			tbAPT.columnOperations(6).setBodyStyleClass("tdsubtitle1");
	   		   
	   		return tbAPT;
		
		}
	}
	
	public class FHWASpectraHDFLabels extends GoogleChartWidget.SimpleXYLabels
	{

		public FHWASpectraHDFLabels(User user)
		{
			super(LanguageLabel.getMessage(1528, user), null, "Hour of Day", "Percent");
		}
		
		@Override
		public String getCategoryX(int catID)
		{
			// The category index is the hour, so 0 shows as midnight in AM/PM form.
			return TimeUtils.AM_PM_Time(catID, 0);
		}
	}
	
	
	/**
	 * Assigned once in the constructor and read by callers to fetch each chart's table or output.
	 */
	public GoogleSpectraChart VCD;
	public GoogleSpectraChart ALF;
	public GoogleSpectraChart MAF;
	public GoogleSpectraChart HDF;
	public GoogleSpectraChart APT;
	public GoogleSpectraChart GTI;

		
	/**
	 * It is a non-static inner class, so the subclasses can use the outer class's newHTMLTable,
	 * setCell, df and reportresult.
	 */
	public abstract class GoogleSpectraChart
	{
		protected TrafficFactorsFile file;
		protected StandardReportTableFactory.ReportTableFormatOptions options;
		/**
		 * No-op hook called by init after file and options are set; subclasses override it to
		 * build state that needs options.
		 */
		protected void doInit(){};
		
		/**
		 * Scales each value and rounds it to the given precision, in place.
		*/
		protected void round(double[] data, double precision, double scale)
		{
			for(int i=0; i<data.length; i++)
			{
				// Example with scale 100 and precision 100: 0.123456 becomes 1234.56, rounds to
				// 1235, and ends as 12.35.
				data[i] = Math.round(scale*data[i]*precision)/precision;
			}
		}
		
		protected Object[] toObjectArray(double[] data)
		{
			Object[] result = new Object[data.length];
			for(int i=0; i<data.length; i++)
			{
				result[i] = Double.valueOf(data[i]);
			}
			return result;
		}
		
		
		public abstract String toJSON() throws Exception;
		
		public abstract String renderChart(Writer out) throws Exception;
		
		public abstract HTMLTable toTable();
		
		/**
		 * @param f File to which chart is written
		 * @return The result of rendering the chart into the file
		 */
		public final String renderChart(File f) throws Exception {
			// PrintWriter creates or truncates the file. It is closed in finally even if rendering
			// throws, and the subclass's return value is passed through.
			PrintWriter out = new PrintWriter(f);
			try {
				return renderChart(out);
			} finally {
				out.close();
			}
		}
		
		public final void renderJSON(File f) throws Exception {
			String json = toJSON();
			// A null JSON result leaves the file neither created nor changed.
			if (json==null) return;
			PrintWriter out = new PrintWriter(f);
			try {
				out.println(json);
				out.flush();
			} finally {
				out.close();
			}
		}
	}
	
}
