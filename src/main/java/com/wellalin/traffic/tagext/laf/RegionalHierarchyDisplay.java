/*
 * Renders a regional hierarchy as an HTML table with one row per region, nested from the top level
 * down, plus optional per-region statistics and totals. printAsTable fills a shared labels object
 * and the station counts, then calls printLevelRows recursively from each top-level region. Each
 * call adds its region's row and then its children's rows, and passes a RegionalSummaryLine back
 * up so that parents collect their children's station, road, population and area figures. A
 * subtotal row follows any group whose children are at the primary level. The grand totals can be
 * rendered as a separate property/units/total table. generateTable builds a flat list of
 * lowest-level regions, each with its ancestor names and ids.
 */
package com.wellalin.traffic.tagext.laf;

import bias.security.User;

import com.wellalin.htmlutils.CSS_Constants;
import com.wellalin.htmlutils.HTMLAnchor;
import com.wellalin.htmlutils.HTMLObjectList;
import com.wellalin.htmlutils.HTMLRenderer;
import com.wellalin.htmlutils.HTMLTable;
import com.wellalin.htmlutils.HTMLTableCell;
import com.wellalin.htmlutils.HTMLTableRow;
import com.wellalin.traffic.UnitFormatter;
import com.wellalin.traffic.WeatherService;
import com.wellalin.traffic.WimnetWebHelper;
import com.wellalin.traffic.common.RegionalHierarchy;
import com.wellalin.traffic.common.SiteGroup;
import com.wellalin.traffic.common.StationGroupCategory;
import com.wellalin.traffic.ps.MagicStationGroupingList;
import com.wellalin.traffic.ps.PsSiteGroup;
import com.wellalin.traffic.tagext.LanguageLabel;

import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

/**
 * Displays information about the {@link RegionalHierarchy} in an HTML table.
 * @see #printAsTable(Writer, RegionalHierarchy, User)
 */
public class RegionalHierarchyDisplay {
	/**To retrieve PS station info*/
	public PsSiteGroup psG=null;
	/**
	 * Options controlling how the display works
	 */
	public final RegionalHierarchyDisplayOptions options = new RegionalHierarchyDisplayOptions();

	/**
	 * Reads the PS site group, the option flags and the weather service from the shared Wimnet
	 * service, so printAsTable depends on the state set here.
	 */
	public RegionalHierarchyDisplay() {
		psG = WimnetWebHelper.getWimnetService().getPs().getPsSitegroup();
		// the licence is queried, but the release 6 features are always enabled
		WimnetWebHelper.getWimnetService().getLicense().hasFHWA();
		// With this constant true, the flags below turn on area, population, density, road length,
		// weather and the summary table, and turn off timezone, so getDisplayCols returns
		// 2+1+1+1+1+1 = 7.
		boolean weAreRunningARelease6 = true;
      options.displayStationCount = true;
      options.displayStationLink = true;
      options.displayArea = weAreRunningARelease6;
      options.displayPopulation = weAreRunningARelease6;
      options.displayRoadLength = weAreRunningARelease6;
      options.displayTimezone = false;
      options.displayWeatherAlerts = weAreRunningARelease6;
      options.onShowMapThumb = null;
      options.showSummaryTable = weAreRunningARelease6;
      // Only read by printLevelRows, and only when displayWeatherAlerts is set.
      weather = WimnetWebHelper.getWimnetService().getApplicationCustomizationFactory().getWeatherService();
	}

	/**
	 * Configuration data for a {@link RegionalHierarchyDisplay}
	 */
	
	public class RegionalHierarchyDisplayOptions {
		/**
		 * If <code>true</code>, then the links to view the stations will be
		 * displayed in the table
		 */
		public boolean displayStationLink = true;
		/**
		 * If <code>true</code>, then the number of stations in each zone is displayed
		 */
		public boolean displayStationCount = true;
		public boolean displayArea = true;
		public boolean displayPopulation = true;
		/**
		 * Density needs both inputs, so its column exists only when both the area and the
		 * population columns do.
		 */
		public boolean displayPopulationDensity() {
			return displayArea && displayPopulation;
		}
		public boolean displayRoadLength = true;
		public boolean displayTimezone = true;
		public boolean displayWeatherAlerts = false;
		public boolean showSummaryTable = false;
		public String summaryTableStyle = "tablelist";
		public String summaryRowStyle = "tdsubtitle1";
		public String headerStyle = "tdsubtitle";
		/**
		 * <ul>
		 * <li>
		 * If provided, then a mouseover is added to the name cell of each region
		 * that has a thumbnail image, invoking this JavaScript function. The parameters are
		 * param(0) = regionalLevel (integer)
		 * param(1) = regionIndex (integer)
		 * param(2) = label (String)
		 * param(3) = thumbnail image (String)
		 * param(4) = thumbWidthPx (integer)
		 * </li>
		 * </ul>
		 */
		public String onShowMapThumb;

		/**
		 * Counts the statistic columns that follow the two columns per regional level; the station
		 * link takes two cells (all stations and permanent stations), and every other enabled flag
		 * takes one.
		 */
		public int getDisplayCols() {
			int result = 0;
			if (displayStationLink)
				result += 2;
			if (displayWeatherAlerts)
				++result;
			if (displayArea)
				++result;
			if (displayPopulation)
				++result;
			if (displayPopulationDensity())
				++result;
			if (displayRoadLength)
				++result;
			if (displayTimezone)
				++result;
			return result;
		}
	}
	
	/**
	 * Line in the report
	 */
	public class RegionalReportLine {
		/**
		 * An array for each region title. The length of the array is equal to the
		 * number of title levels.
		 */
		public final String[] regionTitles;
		/**
		 * An array for each region Id. The length of the array is equal to the
		 * number of title levels.
		 */
		public final int[] regionIds;
		public int numberOfStations;
		
		/**
		 * Both arrays are indexed with the top level at 0; ids default to 0, which the title line
		 * keeps.
		 */
		public RegionalReportLine(int numberOfTitles) {
			this.regionTitles = new String[numberOfTitles];
			this.regionIds = new int[numberOfTitles];
		}
	}
	
  /**
   * Returns a title line followed by one line per lowest-level region, each carrying that region's
   * name and id plus those of all its ancestors.
   */
  public List<RegionalReportLine> generateTable(User user, RegionalHierarchy hierarchy) throws Exception {
  	ArrayList<RegionalReportLine> result = new ArrayList<RegionalReportLine>();
  	// Level 0 is the lowest level; regions are fetched from it and their parents are walked
  	// upward.
  	final int lowestRegions = hierarchy.getNumberOfRegions(0);
  	
  	// titles for the columns
  	{
  		RegionalReportLine rl = new RegionalReportLine(hierarchy.numberOfRegionalLevels());
  		for (int levelIndex=0; levelIndex < hierarchy.numberOfRegionalLevels(); ++levelIndex) {
  			// Reverses the level order, so slot 0 holds the top level's name; with 3 levels, slot
  			// 0 gets level 2, slot 1 gets level 1 and slot 2 gets level 0.
  			rl.regionTitles[levelIndex] = hierarchy.getRegionLevelName(hierarchy.numberOfRegionalLevels()-levelIndex-1);
  		}
  		result.add(rl);
  	}

  	for (int r=0; r < lowestRegions; ++r) {
  		// Region indexes passed to getDefinition start at 1, hence r+1.
  		final RegionalHierarchy.RegionDefinition rd0 = hierarchy.getDefinition(0, r+1);
  		int x = hierarchy.numberOfRegionalLevels()-1;
  		RegionalReportLine rl = new RegionalReportLine(hierarchy.numberOfRegionalLevels());
			// The lowest region fills the last slot; the loop below fills earlier slots with its
			// ancestors.
			rl.regionTitles[x] = rd0.getName();
			rl.regionIds[x] = rd0.getRegionIndex();
			
  		RegionalHierarchy.RegionDefinition rd = rd0;
  		// Each step moves one level up through getParent and one slot to the left; with 3 levels,
  		// the parent goes in slot 1 and the grandparent in slot 0.
  		for (int levelIndex=1; levelIndex < hierarchy.numberOfRegionalLevels(); ++levelIndex) {
  			x = hierarchy.numberOfRegionalLevels()-levelIndex-1;
  			rd = rd.getParent();
  			rl.regionTitles[x] = rd.getName();
  			rl.regionIds[x] = rd.getRegionIndex();
  		}
  		result.add(rl);
  	}
  	return result;
  }
  
	private class PrimaryRegionInfoRec {
		SiteGroup group;
		RegionalHierarchy.RegionDefinition primaryRegion;
		int permStations;
		int shortTermStations;
	}
	
  /**
   * Accumulates the statistics for one region or subtree; printLevelRows fills one per call and
   * merges it into its caller's.
   */
  private class RegionalSummaryLine {
  	public int shortTermStations, permStations;
  	public double roadLength;
  	public int population;
  	public double area;
  	public final String regionName;
  	public int getAllStations() {
  		return shortTermStations+permStations;
  	}
  	public double populationDensity() {
  		// Returns 0 rather than dividing when the area is zero or negative.
  		return area > 0 ? population/area : 0;
  	}
  	public RegionalSummaryLine(String rn) {
  		this.regionName = rn;
  	}
  	/**
  	 * Adds the statistics of the value to this object.
  	 */
  	public void add(final RegionalSummaryLine value) {
  		// Sums every statistic; regionName is not merged and keeps the receiver's value.
  		shortTermStations += value.shortTermStations;
  		permStations += value.permStations;
  		roadLength += value.roadLength;
  		population += value.population;
  		area += value.area;
  	}
  }
  
  /**
   * Reused labels, units, etc...
   */
  private class RegionalReportLabels {
  	/**
  	 * Filled once at the start of printAsTable and handed down the recursion, so each localized
  	 * label is looked up only once per render.
  	 */
  	public UnitFormatter uf;
  	
  	public String UNITS, VIEW, TOTAL, PROPERTY;
  	public String ALL_STATIONS, PERM_STATIONS, POPULATION, ROADLENGTH;
  	public String ROADLENGTH_UNITS, AREA, AREA_UNITS;
  	public String POPULATION_DENSITY, POPULATION_DENSITY_UNITS, WEATHER;
  }
  
  /**
   * Displays the table
   * @throws Exception
   */
  public void printAsTable(final Writer out, final RegionalHierarchy hierarchy, final User user) throws Exception {
  	// Builds the labels, the header row and the station counts, recurses over the top-level
  	// regions, renders the main table and then, if enabled, the summary table built from the
  	// accumulated totals.
  	final RegionalReportLabels labels = new RegionalReportLabels();
  	labels.uf = UnitFormatter.create(user);
  	labels.UNITS =  LanguageLabel.getMessage(1362, user);
  	labels.VIEW =  LanguageLabel.getMessage(497, user);
  	labels.TOTAL =  LanguageLabel.getMessage(174, user); // Total
  	labels.ALL_STATIONS = LanguageLabel.getMessage(1834, user);
  	labels.PERM_STATIONS = LanguageLabel.getMessage(1463, user);
  	labels.POPULATION = LanguageLabel.getMessage(2221, user);
  	labels.ROADLENGTH = "Road CL";
  	labels.ROADLENGTH_UNITS = "'000 " + labels.uf.getMajorDistanceUnits();
  	labels.AREA = LanguageLabel.getMessage(2220, user);
  	labels.AREA_UNITS = labels.uf.getMajorAreaUnits();
  	labels.POPULATION_DENSITY = LanguageLabel.getMessage(2222, user);
  	labels.POPULATION_DENSITY_UNITS = "/ "+labels.AREA_UNITS;
  	labels.WEATHER = LanguageLabel.getMessage(1782, user);
  	labels.PROPERTY = LanguageLabel.getMessage(538, user);
  	
  	// Two columns per level (an id/code cell and a name cell) plus the statistic columns; with 3
  	// levels and the constructor's options, that is 3*2+7 = 13 columns.
  	final HTMLTable table = new HTMLTable(1, 0, hierarchy.numberOfRegionalLevels()*2+options.getDisplayCols());
  	table.setStyleClass(options.summaryTableStyle);
  	table.getTableStyle().boxStyle.borderStyle.collapse();
  	{
  		final HTMLTableRow hr = table.getHeaderRow(0);
  		hr.setStyleClass(options.headerStyle);
  		for (int h=0; h < hierarchy.numberOfRegionalLevels(); ++h) {
  			// Each level's header spans its pair of columns, with the highest level at the left;
  			// with 3 levels, level 2 starts at column 0, level 1 at column 2 and level 0 at column
  			// 4.
  			final int colIndex = (hierarchy.numberOfRegionalLevels()-h-1)*2;
  			hr.setColSpan(colIndex, 2, hierarchy.getRegionLevelName(h));
  		}
  		// The statistic headers start right after the level columns, in the same order in which
  		// printLevelRows fills the values: stations, road length, population, area, density,
  		// weather.
  		int col = hierarchy.numberOfRegionalLevels()*2;
  		if (options.displayStationLink) {
  			hr.getCell(col++).setValue(labels.ALL_STATIONS);
  			hr.getCell(col++).setValue(labels.PERM_STATIONS);
  		}
  		if (options.displayRoadLength) {
  			final HTMLObjectList list = new HTMLObjectList();
  			list.addText(labels.ROADLENGTH);
  			list.addBR();
  			list.addText(labels.ROADLENGTH_UNITS);
  			hr.getCell(col++).setValue(list);
  		}
  		if (options.displayPopulation)
  			hr.getCell(col++).setValue(labels.POPULATION);
  		if (options.displayArea) {
  			final HTMLObjectList list = new HTMLObjectList();
  			list.addText(labels.AREA);
  			list.addBR();
  			list.addText(labels.AREA_UNITS);
  			hr.getCell(col++).setValue(list);
  		}
  		if (options.displayPopulationDensity()) {
  			final HTMLObjectList list = new HTMLObjectList();
  			list.addText(labels.POPULATION_DENSITY);
  			list.addBR();
  			list.addText(labels.POPULATION_DENSITY_UNITS);
  			hr.getCell(col++).setValue(list);
  		}
  		if (options.displayWeatherAlerts)
  			hr.getCell(col++).setValue(labels.WEATHER);
  	}
  	final MagicStationGroupingList stationsPerPrimaryRegion = new MagicStationGroupingList(20);

  	if (options.displayStationCount)
  		psG.getCountStationsByDeviceTypes(user, StationGroupCategory.regn, stationsPerPrimaryRegion);
  	// Collects the grand totals across every top-level subtree; they feed only the summary table.
  	final RegionalSummaryLine dummyTotals = new RegionalSummaryLine("");

  	// Only the top level is iterated here; the lower levels are reached through the recursion in
  	// printLevelRows.
  	final List<RegionalHierarchy.RegionDefinition> defs = hierarchy.getRegionDefinitionsAtLevel(hierarchy.numberOfRegionalLevels()-1);
  	for (final RegionalHierarchy.RegionDefinition rd : defs) {
  		printLevelRows(table, hierarchy, rd, labels, stationsPerPrimaryRegion, dummyTotals);
  	}
  	HTMLRenderer.render(out, table);
		if (options.showSummaryTable) {
			out.write("<br />");
			final HTMLTable summaryTable = generateSummaryTable(hierarchy, dummyTotals, labels);
			HTMLRenderer.render(out, summaryTable);
		}
  }
  
  /**
   * Prints the row for this region and one row for each child.
   * @param table table to add to.
   */
  private void printLevelRows(final HTMLTable table, final RegionalHierarchy hierarchy, final RegionalHierarchy.RegionDefinition rd,
  		final RegionalReportLabels labels, 
  		final MagicStationGroupingList stationsPerPrimaryRegion, final RegionalSummaryLine summaryData) {
  	
  	// Only primary-level rows get the station link and statistic cells; rows at other levels get
  	// just the name.
  	final boolean isPrimaryRegion = hierarchy.getPrimaryRegionalLevel()==rd.getLevelIndex();
  	final HTMLTableRow row = table.addBodyRow();
  	// The first of this region's two columns, counted from the left; for the top level of a
  	// 3-level hierarchy it is 0, and for level 0 it is 4.
  	final int colIndex = (hierarchy.numberOfRegionalLevels()-rd.getLevelIndex()-1)*2;
  	Object cellValue = null;
  	if (rd.getName() == null)
  		throw new RuntimeException(rd+" has no name");
  	final StringBuilder name = new StringBuilder(rd.getName());
  	
		// An optional suffix, such as a level name, is appended to the displayed name after a
		// space.
		String appendRegionLevelName = hierarchy.getRegionLevelNameForDisplay(rd);
		if (appendRegionLevelName != null) {
			name.append(' ');
			name.append(appendRegionLevelName);
		}
  	// Primary regions link to their station view; other regions link to the hierarchy's URL in a
  	// new window if one exists, or otherwise show plain text.
  	if (isPrimaryRegion) {
  		cellValue = ViewStationHTMLAnchor.viewPrimaryRegion(name.toString(), name.toString());
  	} else {
  		String url = hierarchy.getUrl(rd);
  		if (url != null) {
  			HTMLAnchor a = new HTMLAnchor(url, name.toString());
    		a.setToOpenNewWindow();
    		cellValue = a;
    	} else
  			cellValue = name.toString();
  	}
  	
  	StringBuilder function = null;
  	// The mouseover is attached only when a function name is configured and the region has a
  	// thumbnail.
  	if (options.onShowMapThumb != null) {
  		String img = hierarchy.getThumbnailImg(rd);
			if (img != null) {
				int widthPx = hierarchy.getThumbnailWidthPx(rd.getLevelIndex());
				
				// Builds a call such as fn(1, 7, 'label', 'img', 120), with the label and image
				// wrapped in single quotes and the numbers bare, matching the parameter order
				// documented on onShowMapThumb.
				function = new StringBuilder(options.onShowMapThumb);
				function.append('(');
				function.append(rd.getLevelIndex());
				function.append(", ");
				function.append(rd.getRegionIndex());
				function.append(", '");
				function.append(rd.getLabel());
				function.append("', '");
				function.append(img);
				function.append("', ");
				function.append(widthPx);
				function.append(")");
  		}
  	}

		if (isPrimaryRegion) {
  		row.getCell(colIndex+1).setValue(cellValue);
  	} else {
  		// Non-primary names span to the end of the row because they have no statistic cells; with
  		// 13 columns and colIndex 0, the span is 12.
  		final int span = row.numberOfColumns()-(colIndex+1);
  		row.setColSpan(colIndex+1, span, cellValue);
  	}
  	if (function != null)
  		row.getCell(colIndex+1).getActions().setOnMouseOver(function.toString());
  	
		// Below the top level, the region index fills a merged cell covering all columns to the
		// left of the name; at the top level, cell 0 holds the region code.
		if (colIndex > 0)
			row.setColSpan(0, colIndex+1, rd.getRegionIndex());
		else
  		row.getCell(0).setValue(rd.getCode());
  	row.getCell(0).getCellStyle().textStyle.setTextAlign(CSS_Constants.right);
  	// Children are printed after this row, depth first, so each subtree appears directly under its
  	// parent.
  	final List<RegionalHierarchy.RegionDefinition> defs = hierarchy.getRegionDefinitionsOfParent(rd);
  	final RegionalSummaryLine totalDataAtLevel = new RegionalSummaryLine(rd.getName());
  	
  	// Each child gets its own accumulator, which is added to this level's total after the child's
  	// subtree has been printed.
  	for (int i=0; i < defs.size(); ++i) {
  		final RegionalSummaryLine tempData = new RegionalSummaryLine(null);
  		printLevelRows(table, hierarchy, defs.get(i), labels, stationsPerPrimaryRegion, tempData);
  		totalDataAtLevel.add(tempData);
  	}
  	// Merges the children's totals into the caller's accumulator; a primary region's own figures
  	// are added to the same caller accumulator below.
  	summaryData.add(totalDataAtLevel);
  	if (defs.size() > 0)  {
  		// A subtotal row is added only under parents whose first child is at the primary level,
  		// after all of those children's rows.
  		if (hierarchy.getPrimaryRegionalLevel() == defs.get(0).getLevelIndex()) {
  			final HTMLTableRow summaryRow = table.addBodyRow();
  			summaryRow.setStyleClass(options.summaryRowStyle);
  			addSummaryRow(totalDataAtLevel, summaryRow, labels, colIndex);
  			summaryRow.getRowStyle().textStyle.setVerticalAlign(CSS_Constants.top);
  		}
  	}
  	if (isPrimaryRegion) {
  		row.setStyleClass("tddataoff");

  		// Print our column data into the summary data
  		int extraColId = hierarchy.numberOfRegionalLevels()*2;
  		
  		if (options.displayStationLink) {
  			// Station groupings are matched by region name, not by id.
  			if (stationsPerPrimaryRegion.hasGrouping(rd.getName())) {
  				final MagicStationGroupingList.MagicStationGrouping stationGroup = stationsPerPrimaryRegion.getGrouping(rd.getName());
  				// Device-type slots 0 to 2 are summed as short-term stations and slot 3 is counted
  				// as permanent; each total is added to the caller's accumulator.
  				final int shortTerm = stationGroup.count_of_monitype[0]+stationGroup.count_of_monitype[1]+stationGroup.count_of_monitype[2];
  				final int permStations = stationGroup.count_of_monitype[3];
  				summaryData.shortTermStations += shortTerm;
  				summaryData.permStations += permStations;
  				
  				HTMLAnchor all = ViewStationHTMLAnchor.stationList(stationGroup.sgName, null);
  		    if (options.displayStationCount)
  		    	all.setText(shortTerm+permStations);
  		    else
  		    	all.setText(labels.VIEW);
    		  row.getCell(extraColId).setValue(all);
    		  row.getCell(extraColId+1).setValue(permStations);
    		} else
    			row.getCell(extraColId).setValue(0L);
    		// The post-increments here advance the index past both station columns.
    		row.getCell(extraColId++).getCellStyle().textStyle.setTextAlign(CSS_Constants.right);
    		row.getCell(extraColId++).getCellStyle().textStyle.setTextAlign(CSS_Constants.right);
    	}
    	
    	if (options.displayRoadLength) {
    		if (rd.networkLength.getManagedCenterlineKm() > 0) {
    			// The managed centreline length is in kilometres, so multiplying by 1000 passes
    			// metres to the formatter, shown with 1 decimal; the accumulator keeps kilometres.
    			row.getCell(extraColId).setValue(labels.uf.formatMajorDistance(rd.networkLength.getManagedCenterlineKm()*1000, 1));
    			row.getCell(extraColId).getCellStyle().textStyle.setTextAlign(CSS_Constants.right);
    			summaryData.roadLength += rd.networkLength.getManagedCenterlineKm();
    		}
    		++extraColId;
    	}
    	
    	if (options.displayPopulation) {
    		if (rd.getPopulation() > 0) {
    			summaryData.population += rd.getPopulation();
    			row.getCell(extraColId).setValue(rd.getPopulation());
    			row.getCell(extraColId).getCellStyle().textStyle.setTextAlign(CSS_Constants.right);
    		}
    		++extraColId;
    	}
    	
  		if (options.displayArea) {
  			// A zero or negative area leaves the cell blank and adds nothing to the totals; the
  			// area is in square kilometres, so multiplying by 1e6 passes square metres, formatted
  			// with 0 decimals.
  			if (rd.getAreaSqKm() > 0) {
  				summaryData.area += rd.getAreaSqKm();
  				String sqr_area = labels.uf.formatMajorArea(rd.getAreaSqKm()*1e6, 0);
  				row.getCell(extraColId).setValue(sqr_area);
  				row.getCell(extraColId).getCellStyle().textStyle.setTextAlign(CSS_Constants.right);
  			}
  			++extraColId;
  		}
  		
    	if (options.displayPopulationDensity()) {
    		// Density is shown only when both the area and the population are positive.
    		if (rd.getAreaSqKm() > 0 && rd.getPopulation() > 0) {
    			row.getCell(extraColId).setValue(getPopulationDensity(rd.getPopulation(), rd.getAreaSqKm(), labels));
    			row.getCell(extraColId).getCellStyle().textStyle.setTextAlign(CSS_Constants.right);
    		}
    		++extraColId;
  		}
  		
    	if (options.displayWeatherAlerts) {
    		// A null URL leaves the weather cell empty.
    		String url = weather.getWeatherAlerts(rd); 
    		
  			if (url != null) {
      		HTMLAnchor a = new HTMLAnchor(url, labels.VIEW);
      		a.setToOpenNewWindow();
    			row.getCell(extraColId).setValue(a);
  			}
    		++extraColId;
    	}

  	} else {
  		row.setStyleClass("tddataon");
  	}
  }
  
  /**
   * Converts the area into the user's major area unit at 2 decimals, parses that text back and
   * rounds people per unit with Math.rint; for 1000 people and a formatted area of "2.50" it
   * returns 400. The formatter must return text that Double.parseDouble accepts, or a
   * NumberFormatException propagates.
   */
  private int getPopulationDensity(double people, double sqr_area_km, final RegionalReportLabels labels) {
  	String sqr_area = labels.uf.formatMajorArea(sqr_area_km*1e6, 2); // #.##
  	double sqr_area_d = Double.parseDouble(sqr_area);
  	double result = people / sqr_area_d;
  	return (int)Math.rint(result);
  }
  
  private void addSummaryRow(final RegionalSummaryLine summaryData, final HTMLTableRow summaryRow, final RegionalReportLabels labels, int colIndex) {
  	// Skips this parent's own pair of columns; for a parent at colIndex 2 in a 3-level table,
  	// "Total" goes in column 4, the name in column 5, and the values start at column 6.
  	colIndex += 2;
  	summaryRow.getCell(colIndex++).setValue(labels.TOTAL);
  	summaryRow.getCell(colIndex++).setValue(summaryData.regionName);
  	if (options.displayStationCount) {
  		addSummaryCell(summaryRow.getCell(colIndex++), summaryData.getAllStations());
  		addSummaryCell(summaryRow.getCell(colIndex++), summaryData.permStations);
  	}
  	if (options.displayRoadLength)
  		addSummaryCell(summaryRow.getCell(colIndex++), labels.uf.formatMajorDistance(summaryData.roadLength*1000, 0));
  	if (options.displayPopulation)
  		addSummaryCell(summaryRow.getCell(colIndex++), summaryData.population);
  	if (options.displayArea)
  		addSummaryCell(summaryRow.getCell(colIndex++), labels.uf.formatMajorArea(summaryData.area*1e6, 0));
  	if (options.displayPopulationDensity()) {
  		String value = null;
  		// The density cell gets a null value, so it is empty but right-aligned.
  		addSummaryCell(summaryRow.getCell(colIndex), value);
  		++colIndex;
  	}
  }
  
  /**
   * Sets the value and right-aligns it, as the numeric cells in the main rows are.
   */
  private void addSummaryCell(final HTMLTableCell cell, final Object value) {
  	cell.setValue(value);
  	cell.getCellStyle().textStyle.setTextAlign(CSS_Constants.right);
  }

	private WeatherService weather;
  
  /**
   * Generates a summary table with # stations, rd length, population, area
   */
  private HTMLTable generateSummaryTable(final RegionalHierarchy hierarchy, final RegionalSummaryLine summary, final RegionalReportLabels labels) {
  	// Three columns: property, units and total.
  	final HTMLTable result = new HTMLTable(1, 0, 3);
  	result.setStyleClass("tablelist");
  	{
  		final HTMLTableRow hr = result.getHeaderRow(0);
  		hr.setStyleClass("tdsubtitle");
  		hr.setCellValues(new Object[] { labels.PROPERTY, labels.UNITS, labels.TOTAL});
  	}
  	// Lists the region count of every level, from the top level down to level 0, with no units.
  	for (int i=hierarchy.numberOfRegionalLevels()-1; i >= 0; --i) {
  		printSummaryRow(result.addBodyRow(), hierarchy.getRegionLevelName(i), null, hierarchy.getNumberOfRegions(i));
  	}
  	
  	if (options.displayStationCount) {
  		printSummaryRow(result.addBodyRow(), labels.ALL_STATIONS, null, Integer.toString(summary.getAllStations()));
  		printSummaryRow(result.addBodyRow(), labels.PERM_STATIONS, null, Integer.toString(summary.permStations));
  	}
  	if (options.displayRoadLength)
  		printSummaryRow(result.addBodyRow(), labels.ROADLENGTH, labels.ROADLENGTH_UNITS, labels.uf.formatMajorDistance(summary.roadLength*1000, 0));
  	if (options.displayPopulation)
  		printSummaryRow(result.addBodyRow(), labels.POPULATION, null, Integer.toString(summary.population));
  	if (options.displayArea)
  		printSummaryRow(result.addBodyRow(), labels.AREA, labels.AREA_UNITS, labels.uf.formatMajorArea(summary.area*1e6, 0));
  	if (options.displayPopulationDensity()) {
  		// Density is calculated only when the total area is positive; otherwise the row is left
  		// out.
  		if (summary.area > 0) {
  			int density = getPopulationDensity(summary.population, summary.area, labels);
  			printSummaryRow(result.addBodyRow(), labels.POPULATION_DENSITY, labels.POPULATION_DENSITY_UNITS, density);
  		}
  	}
  	return result;
  }
  
  /**
   * Writes label, units and value into the three columns and right-aligns the value cell, which
   * has its own style.
   */
  private void printSummaryRow(final HTMLTableRow hr, final String label, final String units, final Object value) {
  	hr.setCellValues(new Object[] { label, units, value});
  	hr.setStyleClass("tdsubtitle");
  	hr.getCell(2).setStyleClass("tddataoff");
  	hr.getCell(2).getCellStyle().textStyle.setTextAlign(CSS_Constants.right);
  }
}
