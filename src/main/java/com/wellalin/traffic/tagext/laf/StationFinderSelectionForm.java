/*
 * Builds the station finder search form as a two-column HTML table and provides static helpers
 * that build query-string links which pre-fill that same form. printTable gets the station
 * identification scheme and road classification system from the service's customization factory,
 * then createTable adds rows in display order. The first section searches by one station property:
 * a select of search types and configured structure criteria, then a value box, a radius box and
 * an advice area. The second section searches by station group, road class, route, city,
 * monitoring type, status, LRS ID, segment length and station-id fields. createTable reads the
 * shared options object, so callers change it through getOptions before calling printTable. The
 * link helpers reuse the form's input names (_propertymatches, value, _sitegroup, roadclass,
 * roadno, sis_N), so renaming a form field means changing the matching link code too.
 */
package com.wellalin.traffic.tagext.laf;

import bias.security.User;

import com.caldelin.wim.fhwa.StationRecordFieldEnum;
import com.wellalin.htmlutils.CSS_Constants;
import com.wellalin.htmlutils.HTMLInput;
import com.wellalin.htmlutils.HTMLObject;
import com.wellalin.htmlutils.HTMLObjectList;
import com.wellalin.htmlutils.HTMLRenderer;
import com.wellalin.htmlutils.HTMLSelect;
import com.wellalin.htmlutils.HTMLTable;
import com.wellalin.htmlutils.HTMLTableRow;
import com.wellalin.traffic.ConfigurationArcGISLayer;
import com.wellalin.traffic.UnitFormatter;
import com.wellalin.traffic.WimnetWebHelper;
import com.wellalin.traffic.common.RecognizedStructureType;
import com.wellalin.traffic.common.RoadClassificationSystem;
import com.wellalin.traffic.common.ShapeType;
import com.wellalin.traffic.common.StationIdentification;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.common.UrbanAreaList;
import com.wellalin.traffic.tagext.LanguageLabel;

import java.io.Writer;
import java.util.List;

public class StationFinderSelectionForm {
	/**
	 * Name of the second (non-primary) group select; the form and the link builders that target
	 * that select both read it.
	 */
	private static String KEY_SITEGROUP2 = "_sitegroup2";
	
	/**
	 * Inner (non-static) class, so each instance belongs to a form; createTable reads its fields
	 * each time the table is built.
	 */
	public class StationFinderSelectionFormOptions {
		public boolean hasFHWA;
		public boolean hasGIS;
		/**
		 * Defaults to true; showStationIdFilters returns it, and when false createTable adds none
		 * of the sis_N station-id rows.
		 */
		public boolean useStationIdentification = true;
		public boolean showStationIdFilters(){
			return useStationIdentification;
		}
		/**
		 * Used both as the id of the advice div and as the second argument of the updateAdvice
		 * call on the property select, so both stay in step.
		 */
		public String adviceDIVId = "advice";
		/**
		 * Copied into the primary-region select's onchange; the key-up handler below is attached
		 * to the value box only when non-null.
		 */
		public String onChangePrimaryRegion = null;
		public String onStationPropertyValueChange = null;
	}
	
	/**
	 * One options object per form; getOptions returns this live instance, so changes made through
	 * it affect the next printTable.
	 */
	private final StationFinderSelectionFormOptions options = new StationFinderSelectionFormOptions();
	

	public StationFinderSelectionFormOptions getOptions() {
		return options;
	}

	/**
	 * Writes the rendered table to out; rfcs may be null, and createTable then shows an error icon
	 * in place of the road class select.
	 */
	public void printTable(Writer out, User user, SiteFinderHelper.UIFormParameters currentParams) throws Exception {
		StationIdentification sid = WimnetWebHelper.getWimnetService().getApplicationCustomizationFactory().newStationIdentification();
		RoadClassificationSystem rfcs = WimnetWebHelper.getWimnetService().getApplicationCustomizationFactory().getRoadClassificationSystem();
		
		UrbanAreaList cities = null;
		
		HTMLTable table = createTable(user, currentParams, sid, rfcs, cities);
		HTMLRenderer.render(out, table);
	}
	
	/**
	 * Adds rows strictly top to bottom, so the order of the addBodyRow calls is the order of rows
	 * on the page.
	 */
	private HTMLTable createTable(User user, SiteFinderHelper.UIFormParameters currentParams, StationIdentification sid, RoadClassificationSystem rfcs, UrbanAreaList cities) throws Exception {
		HTMLTableRow row = null;
		UnitFormatter uf = UnitFormatter.create(user);
		HTMLTable result = new HTMLTable(0, 0, 2);
		result.setStyleClass("tablelist sfselect");
		result.getHeaderObject().setId("tablelistbody");
		result.getTableStyle().boxStyle.setWidthPx(600);
		result.setCaption(LanguageLabel.getMessage(1372, user)).setStyleClass("tdtitle");

		// Subtitle row spanning both columns above the property section.
		addSpanningRow(result.addBodyRow(), LanguageLabel.getMessage(1371, user), "tdsubtitle");
				
		
		// 1 by property
		
		HTMLSelect propertyMatches = new HTMLSelect("_propertymatches");
		propertyMatches.setId("_propertymatches");
		// Each change of the chosen search type calls updateAdvice with the new option value and
		// the advice div's id.
		propertyMatches.getActions().setOnChange("updateAdvice(this.value, '"+options.adviceDIVId+"')");
		// Lists only search types that are property or group searches and are licensed for the
		// current FHWA/GIS flags; structureid is left out because the loop below adds it once per
		// configured criterion with an index suffix.
		for (SiteFinderHelper.StationFinderSearchType sftt: SiteFinderHelper.StationFinderSearchType.values()){
			if (sftt.isByStationPropertyOrGroup() && sftt.isLicensed(options.hasFHWA,options.hasGIS))
				if (sftt != SiteFinderHelper.StationFinderSearchType.structureid){
					propertyMatches.addItem(sftt.getByStationProperty(), LanguageLabel.getMessage(sftt.getPropertyMatchesLabelId(), user), false);
				}
		}
		
		// inject feature IDs
		HTMLSelect.HTMLOptGroup optGroupStructures = null;
		HTMLSelect.HTMLOptGroup optGroupAreas = null;
		// Point criteria go into a structures group and area criteria into an areas group; other
		// shape types are skipped. Each group is created on its first matching criterion, so a
		// group never appears empty.
		List<ConfigurationArcGISLayer.StationFinderSearchCriteria> sfCriteria = WimnetWebHelper.getWimnetService().getConfiguration().getProgramOptions().getAllStationFinderSearchCriteria();
		for (ConfigurationArcGISLayer.StationFinderSearchCriteria sc: sfCriteria){
			if (sc.getStructureType().isShapeType(ShapeType.point)){
				if (optGroupStructures == null)
					optGroupStructures = propertyMatches.addOptGroup(LanguageLabel.getMessage(1982, user), new Object[0], new Object[0], null);
				
				// option value is "structureid.<criteria index>"
				String structureidName = SiteFinderHelper.StationFinderSearchType.structureid.name() + "." + sc.getIndex();
				// The option text is the DB field description, while the tooltip shows feature
				// name and DB field, e.g. a criterion with index 3 gives value "structureid.3".
				HTMLSelect.HTMLSelectItem item = optGroupStructures.addItem(structureidName, sc.dbFieldDescription, false);
				item.setTitle(sc.getFeatureName() + " ("+sc.dbFieldName+")"); // field name is a tooltip
			} else if (sc.getStructureType().isShapeType(ShapeType.area)){
				if (optGroupAreas == null)
					optGroupAreas = propertyMatches.addOptGroup(LanguageLabel.getMessage(2018, user), new Object[0], new Object[0], null);
				
				String structureidName = SiteFinderHelper.StationFinderSearchType.structureid.name() + "." + sc.getIndex();
				HTMLSelect.HTMLSelectItem item = optGroupAreas.addItem(structureidName, sc.dbFieldDescription, false);
				item.setTitle(sc.getFeatureName() + " ("+sc.dbFieldName+")"); // field name is a tooltip
			}
		}
		
		// Runs after all options, the optgroup items included, have been added, so a previous
		// structureid.N choice can be restored.
		propertyMatches.selectValue(currentParams.getByStationProperty());
		propertyMatches.setTitle(LanguageLabel.getMessage(538,user));
		
		HTMLObjectList stationPropertyRight = new HTMLObjectList();
		
		stationPropertyRight.addHTML(propertyMatches);
		stationPropertyRight.addText(" = ");
		
		// Named "value", the same parameter the by_site links fill in.
		HTMLInput propertyValue = HTMLInput.newEdit("value", currentParams.getByStationValue(), 30, -1);
		propertyValue.setId("property");
		if (options.onStationPropertyValueChange != null) propertyValue.getActions().setOnKeyUp(options.onStationPropertyValueChange);
		stationPropertyRight.addHTML(propertyValue);
		
		// The radius is held in km and multiplied to metres before formatting in the user's major
		// distance unit with one decimal, e.g. 2.5 km is passed as 2500.
		String currentDistance = uf.formatMajorDistance(currentParams.getCentroidRadiusKm()*1000, 1);
		
		HTMLInput distanceFromCentroidRadius = HTMLInput.newEdit("centroidradius", currentDistance, 3, 10);
		distanceFromCentroidRadius.getTextStyle().setTextAlign(CSS_Constants.right);
		distanceFromCentroidRadius.setId("crad");
		
		// Wraps the radius box in a span with id crad_div, then appends a label for "crad" that
		// shows the distance unit.
		HTMLObjectList hidingDistanceDiv = stationPropertyRight.addSPAN("crad_div", distanceFromCentroidRadius);
		hidingDistanceDiv.setStyleClass("centroidradius_style");
		hidingDistanceDiv.addLabel("crad", " "+uf.getMajorDistanceUnits());
		
		// A city select is added only when a city list is supplied.
		if (cities != null){
			CityListRenderer clr = new CityListRenderer(user);
			HTMLSelect citySelect = clr.toSelect("cityselect", cities);
			HTMLObjectList hidingCityDiv = stationPropertyRight.addSPAN("city_div", citySelect);
			hidingCityDiv.setStyleClass("citydiv_style");
		}
		
		stationPropertyRight.addBR();
		
		// Advice div starts with "-" and is the target that updateAdvice receives.
		stationPropertyRight.addDIV(options.adviceDIVId, "-");

		row = result.addBodyRow();
		// add2Cells also sets the right-hand list's tooltip to this label; the property select
		// keeps its own title because it sits inside the list.
		add2Cells(row, LanguageLabel.getMessage(538, user), stationPropertyRight);
		
		row.getRowStyle().textStyle.setVerticalAlign("top");
		// With the row aligned to the top and a 10px top margin, the label stays level with the
		// first line of the multi-line right cell.
		row.getCell(0).getCellStyle().boxStyle.setMargin(10, 0, 0, 0);
		
		row = result.addBodyRow();
		// Display selects for the first section use ids ending in 1 and the second section uses 2,
		// so both sets can sit on one page with distinct ids.
		HTMLObjectList labelAndCheckbox1 = makeTableMapView(user, 
			"displaymap1", "cb1_displaymap", currentParams.getMapDisplayOption(),
			"displaytable1", "cb1_displaytable", currentParams.getTableDisplayOption());
		add2Cells(row, LanguageLabel.getMessage(1691, user), labelAndCheckbox1);
		
		row = result.addBodyRow();
		// "by_site" is passed to addToStationFinder and matches the _querytype of the property
		// links.
		HTMLObjectList labelButtonAndCheckbox2 = makeSearchButton(user, "appendtolist1", "cb1_append", currentParams.getAppendOrStartOver(), "by_site");
		addSpanningRow(row, labelButtonAndCheckbox2, null);
		row.getRowStyle().textStyle.setTextAlign(CSS_Constants.right);
		
		// 2 by site group
		row = result.addBodyRow();
		
		// Subtitle row that starts the station group section.
		row.setColSpan(0, 2, LanguageLabel.getMessage(1080, user));
		row.setStyleClass("tdsubtitle");
		
		// "_sitegroup" is the primary-region select that the region links target; it offers a
		// blank item for no region, and the current group is set both on the widget and on the
		// rendered select.
		StationGroupSelect sgs1 = new StationGroupSelect(user, "_sitegroup");
		sgs1.setSelectedGroupName(currentParams.getPrimaryRegionalGroupName());
		sgs1.options.onchange = options.onChangePrimaryRegion;
		sgs1.options.setNoSelection( StationGroupSelect.NoSelection.BLANK_ITEM);
		HTMLSelect primaryRegions = sgs1.printJustPrimaryRegionCategory(true);
		primaryRegions.selectValue(currentParams.getPrimaryRegionalGroupName());
		row = result.addBodyRow();
		add2Cells(row, SiteHTMLListWidget.getPrimaryRegionLevelName(user), primaryRegions);

		row = result.addBodyRow();
		// Second group select lists every category except the primary region, private groups
		// included.
		StationGroupSelect sgs2 = new StationGroupSelect(user, KEY_SITEGROUP2);
		sgs2.setSelectedGroupName(currentParams.getOtherStationGroupName());
		sgs2.setShowprivate(true);
		HTMLSelect otherRegions = sgs2.printExceptPrimaryRegionCategory();
		add2Cells(row, LanguageLabel.getMessage(1352, user), otherRegions);
		
		row = result.addBodyRow();
		RoadFCSelectWidget rfc = new RoadFCSelectWidget();
		
		String roadClassTag = LanguageLabel.getMessage(388, user);
		// Without a road classification system the row shows an error icon with message 1044
		// instead of a select.
		if (rfcs != null){
			HTMLSelect rfcSelect = rfc.toSelect(rfcs, "roadclass", currentParams.getRFC());
			add2Cells(row, LanguageLabel.getMessage(1366, user, roadClassTag), rfcSelect);
		} else {
			add2Cells(row, LanguageLabel.getMessage(1366, user, roadClassTag), StatusIcons.getErrorImage(LanguageLabel.getMessage(1044, user)));
		}
		
		row = result.addBodyRow();
		
		HTMLInput routeId = HTMLInput.newEdit("roadno", currentParams.getRouteId(), -1, -1);
		String routeIdTag = LanguageLabel.getMessage(1205, user);
		add2Cells(row, LanguageLabel.getMessage(1366,user,routeIdTag), routeId);
		// Cell ids can be set only after add2Cells has filled the row's cells.
		row.getCell(1).setId("td_roadno");
		
		row = result.addBodyRow();
		HTMLInput city = HTMLInput.newEdit("city", currentParams.getCity(),-1,-1);
		String cityTag = LanguageLabel.getMessage(1314, user);
		add2Cells(row, LanguageLabel.getMessage(1366, user, cityTag), city);
		row.getCell(1).setId("td_city");
		
		
		// monitoring type and active status
		row = result.addBodyRow();
		HTMLObjectList deviceWidgets = new HTMLObjectList();
		
		// Item -1 with no label acts as "any", item 0 carries label 1395, and the remaining items
		// are the counting-method codes with their labels.
		HTMLSelect mt = new HTMLSelect(TrafficMonitoringStation.TAG_MONITYPE);
		mt.addItem(-1, null, false);
		mt.addItem(0, LanguageLabel.getMessage(1395, user), false);
		int[] fieldValues = StationRecordFieldEnum.Method_of_Traffic_Volume_Counting.get2001Options();
		// Actually, these all are just 2001 imported values
		for (int i = 0; i < fieldValues.length; i++){
			String desc = StationRecordFieldEnum.Method_of_Traffic_Volume_Counting.get2001Label(fieldValues[i]);
			mt.addItem(fieldValues[i], desc, false);
		}
		String moniTypeTag = LanguageLabel.getMessage(427, user);
		mt.selectValue(currentParams.getMonitoringType());
		mt.setTitle(LanguageLabel.getMessage(1366,user,moniTypeTag));
		// add2Cells later sets the tooltip of the whole widget list, while this select keeps the
		// title set above.
		deviceWidgets.addHTML(mt);
		HTMLSelect activeStatus = new HTMLSelect("active");
		// Each item is preselected by comparing the current status code with 0, 1 or 2; 0 has an
		// empty label.
		activeStatus.addItem(0, "", currentParams.getActiveStatus() == 0);
		activeStatus.addItem(1, LanguageLabel.getMessage( 1368, user), currentParams.getActiveStatus() == 1);
		activeStatus.addItem(2, LanguageLabel.getMessage( 1602, user), currentParams.getActiveStatus() == 2);
		String activeStatusTag = LanguageLabel.getMessage(1367, user);
		activeStatus.setTitle(LanguageLabel.getMessage(1366,user,activeStatusTag));
		deviceWidgets.addSpacer();
		deviceWidgets.addHTML(activeStatus);
		add2Cells(row, LanguageLabel.getMessage(1366, user, moniTypeTag), deviceWidgets);

		
		row = result.addBodyRow();
		HTMLSelect hasLRSID = new HTMLSelect("haslrsidcode");
		// Values are the strings "-1", "0" and "1"; -1 with no label is the unfiltered choice.
		hasLRSID.addItem("-1", null, currentParams.getHasLRSIDCode()==-1);
		hasLRSID.addItem("0", "Has LRS ID", currentParams.getHasLRSIDCode()==0);
		hasLRSID.addItem("1", "Does not have LRS ID", currentParams.getHasLRSIDCode()==1);
		
		add2Cells(row, LanguageLabel.getMessage(314, user), hasLRSID);
		
		row = result.addBodyRow();
		HTMLObjectList segmentLengths = new HTMLObjectList();
		
		// The bounds array holds [min, max] in km; a bound above -1 is converted to metres and
		// formatted to three decimals (0.5 km is passed as 500), and -1 shows an empty box.
		HTMLInput seglmin = HTMLInput.newEdit("seglmin", currentParams.getTrafficSegmentLengthBetween()[0]>-1? uf.formatMajorDistance(currentParams.getTrafficSegmentLengthBetween()[0]*1000,3) : "", 5, -1);
		seglmin.setTitle(LanguageLabel.getMessage(1965, user) + " " + LanguageLabel.getMessage(1864, user));
		HTMLInput seglmax = HTMLInput.newEdit("seglmax", currentParams.getTrafficSegmentLengthBetween()[1]>-1? uf.formatMajorDistance(currentParams.getTrafficSegmentLengthBetween()[1]*1000,3) : "", 5, -1);
		seglmax.setTitle(LanguageLabel.getMessage(1965, user) + " " + LanguageLabel.getMessage(1864, user));
		
		seglmin.getTextStyle().setTextAlign(CSS_Constants.right);
		seglmax.getTextStyle().setTextAlign(CSS_Constants.right);
		
		segmentLengths.addHTML(seglmin);
		segmentLengths.addText(" : ");
		segmentLengths.addHTML(seglmax);
		segmentLengths.addText(" "+uf.getMajorDistanceUnits());
		
		add2Cells(row, LanguageLabel.getMessage(1965, user), segmentLengths);
		
		
		// site id
		if (options.showStationIdFilters()){ // site Id pieces
			// Each station-id field i gets inputs named sis_i, the same name that
			// getSimpleLinkForSearchByStationIdField builds from its field id.
			StationIdentification.StationIdentificationFieldDefinition[] sif = sid.getFieldDefinitions(user);
			if (sif != null){
				for (int i = 0; i < sif.length; i++){
					String SIS_NAME = "sis_"+i;
					String currentSisValue=currentParams.getStationNamingConventionParameter(i);
					
					String title = null;
					HTMLObject o = null;
					HTMLSelect enumValues = null;
					// Labels are paired with values by index, so the labels array must be at least
					// as long as the values array; a null item comes first as "no filter".
					if (sif[i].hasEnumeratedValues() && 
							sif[i].getFieldType() != StationIdentification.StationIdentificationFieldEnum.Generic_Boolean){
						// boolean fields never use the enumerated values list here
						enumValues = new HTMLSelect(SIS_NAME);
						enumValues.addNullItem(true);
						String lbls[] = sif[i].getEnumeratedLabels();
						String values[] = sif[i].getEnumeratedValues();
						for (int x = 0; x < values.length; x++){
							enumValues.addItem(values[x], lbls[x], false);
						}

						
						enumValues.selectValue(currentSisValue); 
						o = enumValues;
					}
					// Integer fields fall back to a right-aligned edit and String fields to a
					// plain edit; Boolean fields fall back to a true/false select labelled by the
					// first two enumerated labels, so at least two labels are needed. Other field
					// types leave title null and get no row.
					switch (sif[i].getFieldType()){
					// if one of the types below has enumerated labels, use them
					case Generic_Integer:
						title = sif[i].getTitle();
						if (o == null){
							o = HTMLInput.newEdit(SIS_NAME, currentSisValue, -1, -1);
							HTMLInput inp = (HTMLInput)o;
							inp.getTextStyle().setTextAlign("right");
						}
						break;
					case Generic_Boolean:
						title = sif[i].getTitle(); 
						String lbls[] = sif[i].getEnumeratedLabels();
						if (o == null){
							HTMLSelect hs = new HTMLSelect(SIS_NAME);
							hs.addNullItem(true);
							hs.addItem("true", lbls[0], false);
							hs.addItem("false", lbls[1], false);
							o = hs;
							hs.selectValue(currentSisValue);						
						}
						break;
					case Generic_String:
						title = sif[i].getTitle();
						if (o == null)
							o = HTMLInput.newEdit(SIS_NAME, currentSisValue, -1, -1);
					}
					// A row is added only for field types handled above; the label is message 1366
					// filled with the field title.
					if (title != null){
						row = result.addBodyRow();
						add2Cells(row, LanguageLabel.getMessage(1366, user, title), o);
						row.getCell(0).getCellStyle().fontStyle.setItalic();
					}
				}
			}
		}
			
		// Display options for the group section, defaulting to the same saved choices as the first
		// section.
		row = result.addBodyRow();
		HTMLObjectList labelAndCheckbox2 = makeTableMapView(user, 
				"displaymap2", "cb2_displaymap", currentParams.getMapDisplayOption(),
				"displaytable2", "cb2_displaytable", currentParams.getTableDisplayOption());
		add2Cells(row, LanguageLabel.getMessage(1691, user), labelAndCheckbox2);
		
		row = result.addBodyRow();
		// "by_sitegroup" matches the _querytype that getByStationGroup writes into links.
		HTMLObjectList makeTableButton = makeSearchButton(user, "appendtolist2", "cb2_append", currentParams.getAppendOrStartOver(), "by_sitegroup");
		addSpanningRow(row, makeTableButton, null);
		row.getRowStyle().textStyle.setTextAlign(CSS_Constants.right);
		
		return result;
	}


	/**
	 * Adds a publication section: a year box left blank when the year is 0 or less, then one row
	 * per criterion holding a statistic select and from/to limits.
	 */
	private void addByPublicationTab(SiteFinderHelper.UIFormParameters currentParams, User user, HTMLTable result) throws Exception {
		HTMLTableRow row = result.addBodyRow();
		row.setColSpan(0, 2,"By Publications");
		row.setStyleClass("tdsubtitle");
		
		row = result.addBodyRow();

		HTMLInput year = HTMLInput.newEdit("pub_year", currentParams.getPubYear() > 0? Integer.toString(currentParams.getPubYear()) : "", 5, -1);
		year.getTextStyle().setTextAlign(CSS_Constants.right);
		add2Cells(row, "Year", year);
			
		PublicationStatisticSelection pss = new PublicationStatisticSelection();
		
		for (SiteFinderHelper.PubCriteria criteria: currentParams.getAllCriteria()){
			row = result.addBodyRow();
			
			HTMLObjectList clist = new HTMLObjectList();
			
			// A fresh select is built per criterion, then renamed pubstat_<ID> and given the
			// criterion's pubKey as id.
			HTMLSelect selectProps = pss.getStatistics(null, true, true, user);
			selectProps.setName("pubstat_"+criteria.ID);
			selectProps.setId(criteria.pubKey);
			clist.addHTML(selectProps);
			clist.addText(" from ");
			// Null limits show empty boxes; names end in the criterion ID, while the label shows
			// ID+1, so ID 0 reads "Criteria 1".
			HTMLInput edFrom = HTMLInput.newEdit("pubfrom_"+criteria.ID, criteria.valueFrom != null? criteria.valueFrom.toString() : "", 6, -1);
			edFrom.getTextStyle().setTextAlign(CSS_Constants.right);
			edFrom.setTitle("Lower limit. Leave blank if there is no lower limit");
			clist.addHTML(edFrom);
			clist.addText(" to ");
			HTMLInput edTo = HTMLInput.newEdit("pubto_"+criteria.ID, criteria.valueTo != null? criteria.valueTo.toString() : "", 6, -1);
			edTo.getTextStyle().setTextAlign(CSS_Constants.right);
			edTo.setTitle("Upper limit. Leave blank if there is no upper limit");
			clist.addHTML(edTo);
			
			add2Cells(row, "Criteria " + (criteria.ID+1), clist);
		}
		
		HTMLObjectList makeTableButton = makeSearchButton(user, "appendtolist3", "cb3_append", currentParams.getAppendOrStartOver(), "by_publication");
		addSpanningRow(row, makeTableButton, null);
		
		row.getRowStyle().textStyle.setTextAlign(CSS_Constants.right);
		
	}


	/**
	 * Merges columns 0 to 2 into one cell holding label; the row style is changed only when a
	 * class is given.
	 */
	private void addSpanningRow(HTMLTableRow row, Object label, String styleClass){
		row.setColSpan(0, 2, label);
		if (styleClass != null)
			row.setStyleClass(styleClass);
	}
	
	/**
	 * Label cell is right-aligned and the value cell left-aligned, neither wrapping. When left is
	 * non-null, its text replaces any tooltip set earlier on right.
	 */
	private void add2Cells(HTMLTableRow row, Object left, HTMLObject right){
		row.getCell(0).setValue(left);
		row.getCell(0).getCellStyle().textStyle.setTextAlign(CSS_Constants.right);
		row.getCell(0).getCellStyle().textStyle.noWrap();
		row.getCell(1).setValue(right);
		
		row.getCell(1).getCellStyle().textStyle.setTextAlign(CSS_Constants.left);
		row.getCell(1).getCellStyle().textStyle.noWrap();
		if (left != null)
			right.setTitle(left.toString());		
	}

	/**
	 * Builds the "show map" and "show table" selects, each listing every ResultDisplayOption and
	 * preselecting the matching default.
	 */
	private HTMLObjectList makeTableMapView(User user, 
			String showMapVariableName, String cbMapId, SiteFinderHelper.ResultDisplayOption defaultShowMap,
			String showTableVariableName, String cbTableId, SiteFinderHelper.ResultDisplayOption defaultShowTable){
		HTMLObjectList result = new HTMLObjectList();
		
		result.addDIV(null, LanguageLabel.getMessage(227,user)).setStyleClass("displaylabel");
		result.addText(" ");
		
		HTMLSelect cbMap = new HTMLSelect(showMapVariableName);
		for (SiteFinderHelper.ResultDisplayOption mo: SiteFinderHelper.ResultDisplayOption.values()){
			cbMap.addItem(mo.getId(), mo.getDescription(), mo == defaultShowMap);
		}
		cbMap.setTitle(LanguageLabel.getMessage(1691,user) + " " + LanguageLabel.getMessage(227,user));
		cbMap.setId(cbMapId);
		result.addHTML(cbMap);
		
		result.addBR();
		
		result.addDIV(null, LanguageLabel.getMessage(1749,user)).setStyleClass("displaylabel");
		result.addSpacer();
		
		HTMLSelect cbTable = new HTMLSelect(showTableVariableName);
		for (SiteFinderHelper.ResultDisplayOption mo: SiteFinderHelper.ResultDisplayOption.values()){
			cbTable.addItem(mo.getId(), mo.getDescription(), mo == defaultShowTable);
		}
		cbTable.setTitle(LanguageLabel.getMessage(1691,user) + " " + LanguageLabel.getMessage(1749,user));
		cbTable.setId(cbTableId);
		result.addHTML(cbTable);
		
		return result;
	}
	
	/**
	 * Adds a labelled append checkbox, checked when defaultAppendValues is true, and a 100-wide
	 * button that calls addToStationFinder with addJS_Param.
	 */
	private HTMLObjectList makeSearchButton(User user, String appendToListVariableName, String cbAppendId, boolean defaultAppendValues, String addJS_Param){
		HTMLObjectList result = new HTMLObjectList();
		
		result.addLabel(cbAppendId, LanguageLabel.getMessage(229,user));
		HTMLInput cbAppend = HTMLInput.newCheckbox(appendToListVariableName, null, defaultAppendValues);
		cbAppend.setId(cbAppendId);
		result.addHTML(cbAppend);
		
		HTMLInput btn = HTMLInput.newButton(LanguageLabel.getMessage(953,user), "addToStationFinder('"+addJS_Param+"')");
		btn.setSize(100);
		result.addHTML(btn);
		
		return result;
	}
	

	// very simple helpers for sites 

	public static String getSimpleLinkForSearchByLatLong(String stationID, double radius){
		// The radius is appended to the value text, e.g. station "S1" with radius 2.0 yields
		// "...&value=S1&centroidradius=2.0".
		return getSimpleLinkForSearchByStationProp(SiteFinderHelper.StationFinderSearchType.proximity, stationID+"&centroidradius="+radius);
	}
	
	public static String getSimpleLinkForSearchByLatLong(double lat, double lng, double radius){
		// Latitude and longitude share one value, e.g. 45.1, -93.2 and 5.0 give
		// "value=45.1,-93.2&centroidradius=5.0".
		return getSimpleLinkForSearchByStationProp(SiteFinderHelper.StationFinderSearchType.latlng, lat+","+lng+"&centroidradius="+radius);
	}

	public static String getSimpleLinkForSearchByRoad(String roadName){
		return getSimpleLinkForSearchByStationProp(SiteFinderHelper.StationFinderSearchType.roadname, roadName);
	}
	
	public static String getSimpleLinkForSearchByCityName(String cityName){
		return getSimpleLinkForSearchByStationProp(SiteFinderHelper.StationFinderSearchType.city, cityName);
	}

	public static String getSimpleLinkForSearchBySurveyDeviceID(String surveydeviceid){
		return getSimpleLinkForSearchByStationProp(SiteFinderHelper.StationFinderSearchType.surveydeviceid, surveydeviceid);
	}

	public static String getSimpleLinkForSearchBySurveyProjectID(String surveyprojectid){
		return getSimpleLinkForSearchByStationProp(SiteFinderHelper.StationFinderSearchType.surveyprojectid, surveyprojectid);
	}

	public static String getSimpleLinkForSearchByCityStructureType(String cityFeatureID){
		// Tries city-center criteria first and city-boundary criteria second, both with radius
		// 5.0; returns null when neither structure type is configured.
		String result = getSimpleLinkForSearchByStructure(RecognizedStructureType.citycenter, cityFeatureID, 5.0);
		if (result == null)
			result = getSimpleLinkForSearchByStructure(RecognizedStructureType.cityboundary, cityFeatureID, 5.0);
		return result;
	}
	
	public static String getSimpleLinkForSearchByStructure(RecognizedStructureType st, String featureID, double radius){
		
		// Returns null when no search criteria exist for that structure type, so callers must
		// handle a missing link.
		ConfigurationArcGISLayer.StationFinderSearchCriteria sc = WimnetWebHelper.getWimnetService().getConfiguration().getProgramOptions().getESRISearchCriteria(st);
		if (sc == null)
			return null;
		String structureidName = SiteFinderHelper.StationFinderSearchType.structureid.getByStationProperty() + "." + sc.getIndex();
		// The radius is appended to the value text, so the link carries a separate centroidradius
		// parameter, e.g. "F12&centroidradius=5.0".
		return getSimpleLinkForSearchByStationProp(structureidName, featureID+"&centroidradius="+radius);
	}
	
	public static String getSimpleLinkForSearchByLRSId(String lrsId){
		return getSimpleLinkForSearchByStationProp(SiteFinderHelper.StationFinderSearchType.lrs_id, lrsId);
	}
	
	
	public static String getSimpleLinkForSearchByRoute(String routeId){
		return getSimpleLinkForSearchByStationProp(SiteFinderHelper.StationFinderSearchType.roadnumber, routeId);
	}

	public static String getSimpleLinkForSearchByParentStation(String stationID){
		return getSimpleLinkForSearchByStationProp(SiteFinderHelper.StationFinderSearchType.parentstationid, stationID);
	}
	
	/**
	 * Converts the search type to its property name and delegates to the string overload.
	 */
	private static String getSimpleLinkForSearchByStationProp(SiteFinderHelper.StationFinderSearchType propType, String propValue){
		return getSimpleLinkForSearchByStationProp(propType.getByStationProperty(), propValue);
	}
		
	/**
	 * Produces "?actionid=sitefinder&_querytype=by_site&_propertymatches=<name>&value=<value>",
	 * with a null value written as empty.
	 */
	private static String getSimpleLinkForSearchByStationProp(String propName, String propValue){
		StringBuilder result = new StringBuilder();
		result.append("?actionid=sitefinder&_querytype=by_site&");
		result.append("_propertymatches");
		result.append('=');
		result.append(propName);
		result.append("&value=");
		result.append(propValue != null? propValue : "");
		return result.toString();
	}
	
	public static String getSimpleLinkForSearchByRegionAndRFC(String regionName, int rfc){
		// The RFC code fills roadclass, and the region fills the primary _sitegroup select.
		return getByStationGroup("roadclass", Integer.toString(rfc), "_sitegroup", regionName);
	}
	
	
	public static String getSimpleLinkForSearchByOtherGroupAndRFC(String groupName, int rfc){
		return getByStationGroup("roadclass", Integer.toString(rfc), KEY_SITEGROUP2, groupName);
	}


	public static String getSimpleLinkForSearchByRegionAndDeviceType(String regionName, int moniType){
		return getByStationGroup(TrafficMonitoringStation.TAG_MONITYPE, Integer.toString(moniType), "_sitegroup", regionName);
	}
	
	

	public static String getSimpleLinkForSearchByStationIdField(String stationGroup, int fieldId, String value){
		// Targets the form's sis_<fieldId> input, paired with the second group select.
		return getByStationGroup("sis_" + fieldId, value, KEY_SITEGROUP2, stationGroup);
	}
	
	
	public static String getSimpleLinkForSearchByRegionAndRoute(String regionName, String routeId){
		return getByStationGroup("roadno", routeId, "_sitegroup", regionName);
	}

	public static String getSimpleLinkForAnyTMGID(){
		// Null value gives "&value=" with nothing after it, matching any TMG ID.
		return getSimpleLinkForSearchByStationProp(TrafficMonitoringStation.TAG_TMGID, null);
	}
	
	public static String getSimpleLinkForSearchByRegionAndOtherGroup(String regionName, String otherGroupname){
		return getByStationGroup("_sitegroup", regionName, KEY_SITEGROUP2, otherGroupname);
	}
	
	public static String getSimpleLinkForPrimaryRegion(String regionName){
		// With no second name, only the primary region parameter is written.
		return getByStationGroup("_sitegroup", regionName, null, null);
	}
	
	// station group search link with one required and one optional parameter
	private static String getByStationGroup(String field1_Name, String field1_Value, String field2_Name, String field2_Value){
		StringBuilder sb = new StringBuilder();

		sb.append("?actionid=sitefinder&_querytype=by_sitegroup&");
		sb.append(field1_Name);
		sb.append('=');
		sb.append(field1_Value);
		if (field2_Name != null){
			sb.append('&');
			sb.append(field2_Name);
			sb.append('=');
			if (field2_Value != null)
				sb.append(field2_Value);
		}
		return sb.toString();
	}
}
