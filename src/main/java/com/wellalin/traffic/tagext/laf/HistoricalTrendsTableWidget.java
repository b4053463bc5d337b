package com.wellalin.traffic.tagext.laf;

import bias.security.User;

import com.wellalin.htmlutils.CSSBorderStyle;
import com.wellalin.htmlutils.CSS_Constants;
import com.wellalin.htmlutils.HTMLTable;
import com.wellalin.htmlutils.HTMLTableRow;
import com.wellalin.traffic.UnitFormatter;
import com.wellalin.traffic.WimnetServiceImpl;
import com.wellalin.traffic.WimnetWebHelper;
import com.wellalin.traffic.common.DataFormatting;
import com.wellalin.traffic.common.PublicationStationRecordList;
import com.wellalin.traffic.common.StationFieldEnum;
import com.wellalin.traffic.common.StationIdentificationComparator;
import com.wellalin.traffic.common.StationList;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.TrafficMath;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.filters.VehicleFilter;
import com.wellalin.traffic.ps.PsPublications;
import com.wellalin.traffic.ps.PsSiteSearchKey;
import com.wellalin.traffic.publish.PublishedAnnualRecord;
import com.wellalin.traffic.publish.PublishedAnnualRecordSet;
import com.wellalin.traffic.report.util.AnnualPublicationsReportResult;
import com.wellalin.traffic.tagext.LanguageLabel;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/** A tie into the back-end that tallies the historical numbers into
 * a {@link HTMLTable} that can be used to generate, for example,
 * a PDF.
 * <br><br>Use {@link HistoricalTrendsTableWidgetOptions} to control
 * any behaviour. Derived from {@link WidgetOptions}.
 */
public class HistoricalTrendsTableWidget {
	
	/**
	 * Public so callers can adjust behaviour before calling toTable or makeSimpleTable.
	 */
	public final HistoricalTrendsTableWidgetOptions options;
	private final WimnetServiceImpl svc;
	
	public HistoricalTrendsTableWidget(User u){

		this.options = new HistoricalTrendsTableWidgetOptions(u);
		this.svc = WimnetWebHelper.getWimnetService();
	}
	
	/** See {@link HistoricalTrendsTableWidget}.
	 */
	public HTMLTable toTable(AnnualPublicationsReportResult result) throws Exception {
		
		StationList stationsInGroup = new StationList();
		// Loads the group's stations into stationsInGroup. They are matched to records by client
		// ID, and also supply the reference columns and the grouping.
		this.svc.getPs().getPsSite().getStations(PsSiteSearchKey.BY_STATIONGROUP, result.getRequest().getSitegroup(), false,false, -1, stationsInGroup);
		this.svc.getPs().getPsSitegroup().attachPrimaryRegions(stationsInGroup);
		
		CustomPublicationsFormat customFormat = this.svc.getApplicationCustomizationFactory().getCustomPublicationsFormat();
		// Cell values are rounded with the method selected by options.roundingMethod.
		DataFormatting dataFormat = DataFormatting.createFromID(options.roundingMethod);
		
		return toTable(
				result.getResult(), stationsInGroup, result.getRequest().getYear(), TimeUtils.currentYear(), customFormat, dataFormat
				);
	}
	
	/** See {@link HistoricalTrendsTableWidget}.
	 */
	private HTMLTable toTable(
			PublishedAnnualRecordSet recordSet, StationList stationsInGroup, int firstYear, int lastYear, 
			CustomPublicationsFormat customFormat,
			DataFormatting dataFormat
			) throws Exception {
		
		int numberOfStationFields = customFormat.countSiteReferenceFields();
		int numberOfYears = lastYear - firstYear + 1;
		
		// Column count is the station reference fields, plus one per year, plus three for growth,
		// fit and forecast. For example, 3 fields and 2015 to 2020 (6 years) gives 12 columns.
		HTMLTable table = new HTMLTable(1, 0, 0, numberOfStationFields+numberOfYears + 3);
		
		// Set table header
		// First columns are the station reference fields
		for(int col = 0; col < numberOfStationFields; col++){
			table.getHeaderRow(0).getCell(col).setValue(customFormat.getSiteReferenceName(col,this.options.user));
		}
		
		// The following columns up to the last three are the
		// individual years
		for(int year = firstYear; year < lastYear + 1; year++){
			// Maps a year to its header column. With 3 station fields and years 2015 to 2020,
			// yearOrder true puts 2015 in column 3 and 2020 in column 8. The default false
			// reverses this, so 2020 is in column 3 and 2015 in column 8.
			// CurrentStationResult.toRow must use the same mapping.
			int cell = ( options.yearOrder ? 
					(numberOfStationFields + (year - firstYear)) : 
					 (numberOfStationFields + (lastYear - year)));
			table.getHeaderRow(0).getCell(cell).setValue(year);
		}

		// Last columns are the growth, the fit and the forecast
		table.getHeaderRow(0).getCell(numberOfStationFields + numberOfYears + 0).setValue(options.getMessage(519) + " %");
		table.getHeaderRow(0).getCell(numberOfStationFields + numberOfYears + 1).setValue(options.getMessage(2129));
		
		// Header of the forecast column is the forecast year
		final String header = "[" + (lastYear + options.numberOfForecastYears) + "]";
		table.getHeaderRow(0).getCell(numberOfStationFields + numberOfYears + 2).setValue(header);
		
		// Now for the individual cells
		ArrayList<CurrentStationResult> records = toResults(recordSet, stationsInGroup, firstYear, lastYear, options.PROPERTY);
		
		// optionally insert the group-by stuff and a summary row
		StationGroupByRowAdder groupByAdder = null;
		RowSummaryAdder sumamryRowAdder = null;
		
		// In group-by mode the rows follow the sorted station list, not the record order. Buckets
		// without a matching station, and stations without a bucket, are left out of the table.
		if(options.groupBy != null){
			
			// Only addresses the need to order by group-by characteristic
			List<TrafficMonitoringStation> stations = stationsInGroup.asList();
			StationIdentificationComparator.sortBy(stations, options.groupBy);
			
			ArrayList<CurrentStationResult> newRecords = new ArrayList<CurrentStationResult>();
			for(TrafficMonitoringStation stn : stations){
				if(stn.associatedReference != null){
					CurrentStationResult csr = (CurrentStationResult)stn.associatedReference;
					newRecords.add(csr);
				}
			}
			records = newRecords;
			groupByAdder = new StationGroupByRowAdder(options.groupBy, options.user, options.uf, table);
			groupByAdder.options.align = CSS_Constants.left;
			groupByAdder.options.styleClass = "tdsubtitle";
			
			sumamryRowAdder = new RowSummaryAdder(table, options.growthDecimalFormat, options.groupBy);
			// Summary goes before the group-by header
			groupByAdder.options.listener = sumamryRowAdder;
		}
		
		TrafficMonitoringStation lastStation = null;
		boolean toggle = true;
		for(CurrentStationResult rec : records){
			
			if((groupByAdder != null) && groupByAdder.checkStation(rec.station)){
				
				// This is a new header
				toggle = true;
			}
			
			lastStation = rec.station;
			// A group header sets toggle to true, so after this flip the first row of every group
			// is "tddataoff" and the following rows alternate.
			toggle = !toggle;			

			HTMLTableRow currentStationRow = rec.toRow(table, customFormat, options.uf, 
					options.lowerBoundGrowthRate, dataFormat, 
					sumamryRowAdder);
			
			// Styling
			currentStationRow.setStyleClass(toggle ? "tddataon" : "tddataoff");	
			
		}
		
		// Summary for the last group
		if(sumamryRowAdder != null && lastStation != null){
			// beforeAdd only fires when a new group starts, so the final group's average has to be
			// written here.
			sumamryRowAdder.beforeAdd(options.groupBy.getFormattedValue(lastStation, options.uf));
		}
		
		// Any status flags
		StatusIcons.applyTableStyling(table, false);
		
		return table;
	}
	
	/**Translate the Published records into a simpler set of buckets. Each bucket collects one "station" worth of data.
	 * The recordSet is assumed to be ordered so that the records for a single station are
	 * together in the recordSet.
	 */
	private ArrayList<CurrentStationResult> toResults(PublishedAnnualRecordSet recordSet, 
			StationList stationsInGroup, int firstYear, int lastYear, String PROPERTY) throws Exception
	{

		int numberOfYears = lastYear-firstYear + 1;
		// Placeholder bucket so the first record always starts a new row
		CurrentStationResult currentStationResult = new CurrentStationResult(null, firstYear, numberOfYears);

		ArrayList<CurrentStationResult> result =  new ArrayList<CurrentStationResult>();		
		for(PublishedAnnualRecord par : recordSet){
			
			// Check if the current row is for a new station, and if so add in and prepare
			// a new bucket.
			if(currentStationResult.isNewRow(par.getClientID())){

				currentStationResult = new CurrentStationResult(par.getClientID(), firstYear, numberOfYears);
				
				// Lets link the currentStationResult to each TrafficMonitoringStation so
				// so we can readily have the (bucketized) results available to follow
				// the "group by" ordering if required.
				currentStationResult.station = stationsInGroup.getSiteFromClientId(par.getClientID());
				if(currentStationResult.station != null){
					// This back-link is what the group-by branch in toTable follows to reorder the
					// buckets.
					currentStationResult.station.associatedReference = currentStationResult;
				}
				
				
				result.add(currentStationResult);
			}

			// Append the putative published values
			if(par.getYear() > 0){
				currentStationResult.add(par.getYear(), par.getAnnualResult(PROPERTY));
			}
		}

		return result;		
	}
	
	/** Buckets of results for any total number of
	 * years. This has to handle both a missing year
	 * in between and a fully formed sequence of years.
	 */
	class CurrentStationResult{
				
		// The (row) header of the station
		private  String stationID;
		// The value for each year
		private  double[] results;
		// The year of each slot
		private  int[] years;
		// Which of the results 'fingers' on the year line has a result
		private boolean[] hasResult;
		
		// How many values were added
		private int numberOfResults = 0;

		// The year of the first slot
		private int firstYear;
		
		private double sumVehs;
		
		// The station (may be null)
		private TrafficMonitoringStation station;
		
		/** Creates a bucket "row" for the value the station takes each year for the input
		 * firstYear up to firstYear + numberOfYears - 1.
		 */
		public CurrentStationResult(String stationID, int firstYear, int numberOfYears) {
			
			this.stationID = stationID;
			
			// populated from any calls to add, or not at all
			results = new double[numberOfYears];
			
			// populated form earliest year
			years = new int[numberOfYears];
			hasResult = new boolean [numberOfYears];
			
			// Loop may not be evaluated, but this populates the years.
			for(int i = 0; i < numberOfYears; i++){
				years[i] = firstYear + i;
			}
			
			this.firstYear = firstYear;
		}
		public void add(int year, double value){
			sumVehs += value;
			years[year - firstYear] = year;
			results[year - firstYear] = value;
			hasResult[year - firstYear] = true;
			numberOfResults++;
		}

		/** True if there are values for at least two
		 * years.
		 */
		public boolean hasGrowth(){
			// Growth needs at least two data points. With fewer, the growth, fit and forecast
			// cells stay empty.
			return(numberOfResults >= 2);
		}

		/** Uses linear regression on what it knows to work out the growth,
		 * falling back to the lower bound rate if the fitted rate is below it.
		 */
		public TrafficMath.ForecastInfo getGrowth(double lowerBoundGrowthRate) {
			// Only want values that were actually in the input data.
			ArrayList<Integer> xV = new ArrayList<Integer>();
			ArrayList<Double> yV = new ArrayList<Double>();
			
			// Only years with a value go into the regression, so gaps are skipped rather than
			// treated as zero. For example, data for 2015, 2016 and 2018 gives three points.
			for(int i = 0; i < years.length; i++){
				// Don't add any gaps to the data
				if(hasResult[i]){
					xV.add(years[i]);
					yV.add(results[i]);
				}
			}
			int[] _years = new int[xV.size()];
			double[] _values = new double[xV.size()];
			for(int i = 0; i < _years.length; i++){
				_years[i] = xV.get(i);
				_values[i] = yV.get(i);
			}
			
			TrafficMath.ForecastInfo result = TrafficMath.calculateGrowth(new TrafficMath.YearAndValueInputs(_years,_values), TimeUtils.currentYear());
			
			// Clamp the rate to the lower bound
			double rate = result.getLinearRate();
			// The default lower bound is negative infinity, so no rate is replaced unless a bound
			// is set. A replaced rate keeps the fitted average volume and is flagged wasCutoff,
			// which later gives its growth cell a yellow background.
			if(rate < lowerBoundGrowthRate){
				double avgVehs = result.getAvgVehicles();
				result = new TrafficMath.FixedGrowthRate(TimeUtils.currentYear(),lowerBoundGrowthRate, avgVehs);
				result.wasCutoff = true;
			} 
			
			return(result);
		}
		
		/**
		 * The year must lie within firstYear..firstYear+length-1, otherwise the array index is out
		 * of range.
		 */
		public boolean hasValue(int year) {return(hasResult[year-firstYear]);}
		public double getValue(int year) {return(results[year-firstYear]);}
		
		public String getStationID() {return(stationID);}
		
		public boolean isNewRow(String otherStationID){
			return( (!otherStationID.equals(this.stationID)));
		}
				
		/**Appends this object to the table as a new row.
		 * 
		 * @param table
		 * @param customFormat
		 * @param uf
		 * @param lowerBoundGrowthRate
		 * @param dataFormat
		 * @param sumamryRowAdder
		 * @return the added row
		 */
		public HTMLTableRow  toRow(HTMLTable table, CustomPublicationsFormat customFormat, UnitFormatter uf,
			 double lowerBoundGrowthRate, DataFormatting dataFormat, 
			 RowSummaryAdder sumamryRowAdder)
		{
			
			int numberOfStationFields = customFormat.countSiteReferenceFields();
			
			// Add the row for this station
			HTMLTableRow currentStationRow = table.addBodyRow();
										
			// Columns after the station fields are the actual "data"
			for(int cell = 0; cell < this.years.length; cell++){							
				if(this.hasValue(firstYear+cell)){

					double vv = this.getValue(firstYear+cell);
					int cellID = (options.yearOrder ? 
									(numberOfStationFields + cell) : 
									(numberOfStationFields + years.length - cell - 1));
					currentStationRow.getCell(cellID).setValue(dataFormat.format(vv));
					currentStationRow.getCell(cellID).getCellStyle().textStyle.setTextAlign(CSS_Constants.right);
				}
			}
			
			// Last three columns are the growth, the fit and the forecast
			if(hasGrowth()){
				
				TrafficMath.ForecastInfo growth = getGrowth(lowerBoundGrowthRate);

				// The rate is a fraction shown as a percent. With the default format, 0.025
				// displays as 2.500.
				currentStationRow.getCell(currentStationRow.numberOfColumns()-3).setValue(options.growthDecimalFormat.format(100.0*growth.getLinearRate()));
				double rsq = growth.getRsq();
				// An infinite R squared is shown as "0" instead of the formatted infinity symbol.
				currentStationRow.getCell(currentStationRow.numberOfColumns()-2).setValue(Double.isInfinite(rsq) ? "0" : options.growthDecimalFormat.format(rsq));
				
				currentStationRow.getCell(currentStationRow.numberOfColumns()-1).setValue(
						options.growthDecimalFormat.format(growth.valueLinearProjected(options.numberOfForecastYears)));
				
				// Only stations that actually have a growth value count toward their group's
				// average.
				if(sumamryRowAdder != null){
					sumamryRowAdder.addGrowth(growth.getLinearRate());
				}
				
				currentStationRow.getCell(currentStationRow.numberOfColumns()-3).getCellStyle().textStyle.setTextAlign(CSS_Constants.right);
				if(growth.wasCutoff){
					currentStationRow.getCell(currentStationRow.numberOfColumns()-3).getCellStyle().backgroundStyle.setBackgroundColor("#FFFF99");
				}
				
				currentStationRow.getCell(currentStationRow.numberOfColumns()-2).getCellStyle().textStyle.setTextAlign(CSS_Constants.right);
				currentStationRow.getCell(currentStationRow.numberOfColumns()-1).getCellStyle().textStyle.setTextAlign(CSS_Constants.right);
			}
					
			// Do these last, so that any issues are displayed last and given most focus
			if(station != null){
				for(int col = 0; col < numberOfStationFields; col++){

					Object refField = null;

					// TODO efficiency - the (possibly) useless calling of viewStation()
					// and statusIcons().
					if(col == 0) {
						// viewStaion()
						refField =   ViewStationHTMLAnchor.viewStation(this.station.getClientID());
						// the optional statusIcons()
						StatusIcons.setCellStyle(currentStationRow.getCell(col), this.station);
						
					} else {

						refField = customFormat.getSiteReferenceValue(this.station,col, uf);
					}
					
					currentStationRow.getCell(col).setValue(refField);
					
					if(customFormat.stationReferenceHeaderFieldIsNumeric(col)){
						currentStationRow.getCell(col).getCellStyle().textStyle.setTextAlign(CSS_Constants.right);
					}
				}

			} else {
				// if no station, just dump in the clientID
				currentStationRow.getCell(0).setValue(stationID);
			}
			
			
			return(currentStationRow);
		}
	}
	
	/** Write a summary row, average growth for each group of the group-by property.
	 * Add this objects as a listener to {@link StationGroupByRowAdder}.
	 */
	private class RowSummaryAdder implements StationGroupByRowAdder.StationGroupByRowAdderEventListener{
		
		private HTMLTable table;
		private double sumGrowth = 0;
		private int countGrowthValues = 0;
		private DecimalFormat df;
		
		// The property the stations are grouped by
		private StationFieldEnum groupingName;
		private RowSummaryAdder(HTMLTable t, DecimalFormat d, StationFieldEnum groupingName){
			this.table = t;
			this.df = d;
			this.groupingName = groupingName;
		}

		@Override
		public boolean beforeAdd(Object oldGroupingProperty) {
			
			// A group average is written only when the group has two or more growth values. The
			// counters are reset either way, so a group with a single value gets no summary row.
			if(this.countGrowthValues > 1){
				
				// append a summary for this group
				HTMLTableRow row = table.addBodyRow();
		
				// The average goes in the growth column, and the label spans every column before
				// it. For example, rates of 0.02 and 0.04 display as 3.000.
				int span = row.numberOfColumns()-3;
				row.getCell(span).setValue( df.format((100.0 *sumGrowth)/ (double)(countGrowthValues)));
				row.getCell(span).getCellStyle().textStyle.setTextAlign(CSS_Constants.right);
				
				row.setColSpan(0,span,  oldGroupingProperty + " Average (" + countGrowthValues + " values)");
				row.getCell(0).getCellStyle().textStyle.setTextAlign(CSS_Constants.right);
				
				row.setStyleClass("tdsubtitle1");
			}
			sumGrowth = 0;
			countGrowthValues = 0;

			return true;
		}

		@Override
		public void afterAdd(Object newGroupingProperty) {}
		
		/** Increment the subtotals.
		 */
		public void addGrowth(double rate) {
			sumGrowth += rate;
			countGrowthValues ++;		
		}
	}
		
	/** Builds a simple table of yearly values per station with a growth column.
	 * @param years the number of years before endYear to start from.
	 */
	public HTMLTable makeSimpleTable(int years, int endYear, String property, StationList sl, 
			User user,  
			PsPublications psPubs) throws Exception{
		
		// Worked example: years=5 and endYear=2020 give startYear 2015, header years 2015 to 2020,
		// and 8 columns in total (ID, six years, growth).
		int startYear = endYear - years;
		HTMLTable result = new HTMLTable(1, 0, 0, 3 + years);
		
		result.setId(options.domID);
		result.setStyleClass(options.tableStyleclass());
		
		result.getTableStyle().boxStyle.borderStyle.collapse();
		
		// Header
		result.getHeaderRow(0).getCell(0).setValue("Station ID");
		result.getHeaderRow(0).setStyleClass("tdsubtitle");
		
		
		// Year columns
		for(int i = 0; i <= years; i++){
			int year = startYear + i;
			result.getHeaderRow(0).getCell(1+i).setValue(year);
		}
	
		// last column
		result.getHeaderRow(0).getCell(result.numberOfColumns()-1).setValue(LanguageLabel.getMessage(519, user) + " %");
		
		// Table plumbing goes in here, but does not get results.
		StickThePubsInTheTable filter = new StickThePubsInTheTable(result, 1, startYear, endYear, options);
		
		// This is where the actual getting of data happens.
		psPubs.getPublicationsByStations(sl.getClientIds(), startYear, endYear, property, true /*use client id */, filter);
		
		return(result);
		
	}
	
	/** The plumbing to format the input {@link PublicationStationRecordList} into
	 * a row in the table.
	 */
	class StickThePubsInTheTable extends VehicleFilter{

		// The table the rows go into
		private HTMLTable table;
		
		// The column which has the start year
		private int startYearAtCol;
		private int[] years;
		
		// Options
		private HistoricalTrendsTableWidgetOptions ops;
		
		public StickThePubsInTheTable(
				HTMLTable table, int startYearAtCol, int startYear, int endYear,
				HistoricalTrendsTableWidgetOptions ops
				)
		{
			this.table = table;
			this.startYearAtCol = startYearAtCol;
			
			// This holds every year from startYear to endYear inclusive, one slot per year.
			this.years = new int[(endYear - startYear) + 1];
			for(int i = 0; i < years.length; i++){
				years[i] = startYear + i;
			}
			this.ops = ops;
		}
		
		@Override
		public boolean doFilterOther(Object data) throws Exception{
			
			addToRow(this.table.addBodyRow(), ( PublicationStationRecordList)data);
			return true;
		}
	
		/** The individual formatting for this widget, including
		 * the formatting and data entry specific to the format of the
		 * {@link PublicationStationRecordList} results data type.
		 */
		private void addToRow(HTMLTableRow row, PublicationStationRecordList data){
			
			row.setStyleClass(ops.aadtRowStyleClass);
			row.getRowStyle().textStyle.setTextAlign(CSS_Constants.right);

			// Column 0 is identification of the station
			row.getCell(0).setValue(data.getClientID());
			
			double[] values = new double[ this.years.length];
			// Years without a record stay NaN in the values passed to calculateGrowth.
			for(int i =0; i < values.length; i++){
				// Missing value is a NAN
				values[i] = Double.NaN;
			}
			
			for(int i = 0; i < data.size(); i++){
				// The slot index is counted from the first year, so a record year outside
				// startYear..endYear indexes beyond the array.
				int indexYear = data.getAnnualRec(i).getYear()-years[0];
				double value = data.getAnnualRec(i).getOverallValue();
				values[indexYear] = value;
				
				// Gets column
				int col = this.startYearAtCol + indexYear;
				// The cell shows the value truncated to an int, while the unrounded value is kept
				// for the growth calculation.
				row.getCell(col).setValue((int)value);
			}
			// Growth is only computed when there are at least two records.
			if(data.size() > 1){
				
				TrafficMath.ForecastInfo growth = TrafficMath.calculateGrowth(new TrafficMath.YearAndValueInputs(this.years,values), TimeUtils.currentYear());
				char[] redBlue = new char[6];
				// Fills six characters of colour scaled by the rate between 0 and
				// maxFractionForColoring. These are then used as the growth cell's background.
				TallyGridImaging.getRedBlueScale(growth.getLinearRate(), 0, ops.maxFractionForColoring, redBlue);
				
				row.getCell(row.numberOfColumns()-1).setValue(ops.growthDecimalFormat.format(  growth.getLinearRate()*100));
				row.getCell(row.numberOfColumns()-1).getCellStyle().backgroundStyle.setBackgroundColor(redBlue);	
			}
			
			// Border on the first year column
			CSSBorderStyle border = row.getCell(startYearAtCol).getCellStyle().boxStyle.borderStyle; 
			// The same border style is applied to the first year column and the growth column,
			// setting them apart from their neighbours.
			border.setOneBorder(3,1,"solid", "black");
			
			// Border on the growth column
			border = row.getCell(row.numberOfColumns() -1).getCellStyle().boxStyle.borderStyle; 
			border.setOneBorder(3,1,"solid", "black");
		}	
	}
	
	/**Options driving the behaviour of the table. These can be set on a one-time basis as
	 * class fields.
	 */
	public class HistoricalTrendsTableWidgetOptions
	extends WidgetOptions{
		
		public String PROPERTY;

		private HistoricalTrendsTableWidgetOptions(User u) {
			super(u);
			styleClass = "tablelist";
		}

		// Setting to true makes the first year displayed closest
		// to the station columns.
		public boolean yearOrder = false;
		
		public String tableStyleclass()
		{
			return(styleClass);
		}
		
		// Growth fraction at which the red/blue colouring is at its strongest
		public double maxFractionForColoring = 0.30;
		/** Style class for the rows of the simple table.
		 */
		public String aadtRowStyleClass = null;
		// Format of the growth, fit and forecast values
		public DecimalFormat growthDecimalFormat = new DecimalFormat("0.000");	
	
		public StationFieldEnum groupBy;

		/** Sets groupBy from its name, ignoring unknown names.
		 */
		public void setGroupBy(String value){
			
			// Unknown or null names are swallowed, so groupBy keeps its previous value. It starts
			// as null, which means no grouping.
			try{
				groupBy = StationFieldEnum.valueOf(value);
			} catch(Exception e){
				
			}
		}
		
		public boolean addASummaryRow = true;
		
		// How many years to forecast.
		public int numberOfForecastYears =20;
		
		// Method used to display/round data value in cells
		public int roundingMethod;			
		
		// Growth rates below this are replaced by this fixed rate.
		public double lowerBoundGrowthRate = Double.NEGATIVE_INFINITY;
		
	}
}
