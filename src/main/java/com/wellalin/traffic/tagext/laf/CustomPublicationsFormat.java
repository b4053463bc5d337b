/*
 * Supplies the columns of a station publication listing: site reference columns taken from a
 * configured list of station fields, and four fixed location reference columns describing a
 * logging position. Callers use countSiteReferenceFields to bound the column index, then ask for
 * each column's title, link, size, numeric flag and value. The site methods all index the same
 * fieldTypes array, which the constructor builds once, either from a comma-separated field list or
 * from eight defaults. Station identification system fields are resolved through the field
 * definitions of the StationIdentification passed to the first constructor.
 */
package com.wellalin.traffic.tagext.laf;

import bias.security.User;

import com.wellalin.traffic.ExtensionFrameworkComponent;
import com.wellalin.traffic.UnitFormatter;
import com.wellalin.traffic.common.LoggingPosition;
import com.wellalin.traffic.common.RegionalHierarchy;
import com.wellalin.traffic.common.RoadClassificationSystem;
import com.wellalin.traffic.common.StationFieldEnum;
import com.wellalin.traffic.common.StationIdentification;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.tagext.LanguageLabel;
import com.ixnovia.io.StringTool;

import java.util.ArrayList;

public final class CustomPublicationsFormat
	implements ExtensionFrameworkComponent {

	private StationIdentification sid;
	/**
	 * These are sid's field definitions. For station identification system fields the label id is
	 * used as an index into this array.
	 */
	private StationIdentification.StationIdentificationFieldDefinition[] sis;
	private RegionalHierarchy hier;
	private final RoadClassificationSystem   rfcSystem;

	/**
	 * Site reference columns in display order; the col argument of every site method indexes this
	 * array.
	 */
	private StationFieldEnum[] fieldTypes;

	/**
	 * do we want to render FHWA field?
	 */
	private boolean hasFHWA = false;

	public CustomPublicationsFormat(
		boolean hasFHWA,
		StationIdentification sid,
		RegionalHierarchy hier,
		RoadClassificationSystem   rfcSystem,
		String fields) throws Exception {
		
		this.hasFHWA = hasFHWA;
		this.sid = sid;
		this.sis = sid.getFieldDefinitions(null);
		this.hier = hier;
		this.rfcSystem = rfcSystem;
		
		// A null field list, or one of three characters or fewer, falls back to the eight default
		// fields; for example, "abc" uses the defaults.
		if (fields!=null && fields.length()>3)
			configure(fields);
		else
			useDefaultFieldTypes();
	}

	/**
	 * use this one when a summary is to be produced showing ONLY location reference fields
	 */
	public CustomPublicationsFormat(boolean hasFHWA, RoadClassificationSystem rfcSystem) {
		// sid, sis and hier stay null here, and the location reference methods below use none of
		// them.
		this.hasFHWA = hasFHWA;
		this.rfcSystem = rfcSystem;
		useDefaultFieldTypes();
	}
	
	@Override
	public final String getExtensionName() {
		return "Publications Format";
	}

	@Override
	public String getExtensionDescription() {
		return "Default";
	}

	@Override
	public boolean isExtended() {
		return false;
	}

	private void useDefaultFieldTypes() {
		
		fieldTypes = new StationFieldEnum[8];
		fieldTypes[0] = StationFieldEnum.stationId;
		fieldTypes[1] = StationFieldEnum.region;
		fieldTypes[2] = StationFieldEnum.route;
		fieldTypes[3] = StationFieldEnum.road;
		fieldTypes[4] = StationFieldEnum.RFC;
		fieldTypes[5] = StationFieldEnum.LRSId;
		fieldTypes[6] = StationFieldEnum.LRSDFO;
		fieldTypes[7] = StationFieldEnum.city;
	}

	private void configure(String fieldSetup) throws Exception {

		// Each comma-separated token is mapped to a station field, with the station id column
		// always first. Tokens that throw or map to no station field are dropped, and tokens that
		// map to the same field are kept as repeated columns.
		String[] fields = StringTool.split(fieldSetup,',');

		ArrayList<StationFieldEnum> list = new ArrayList	<StationFieldEnum>();
		
		list.add(StationFieldEnum.stationId);
		for (String fld:fields)
			try {
				StationLAFRec.FieldNameEnum fn = StationLAFRec.FieldNameEnum.fromID(fld);
				if (fn.stationField!=null)
					list.add(fn.stationField);
			}
			catch (Throwable ex) {
				//ignore
			}
		
		fieldTypes = new StationFieldEnum[list.size()];
		for (int i=0;i<list.size();i++)
			fieldTypes[i] = list.get(i);
	}

	public int countSiteReferenceFields() {
		return fieldTypes.length;
	}

	public String getSiteReferenceName(int col, User user) {
		// For identification system fields the label id is an index into sis, so the title comes
		// from the field definition rather than from a language label.
		if (fieldTypes[col].isStationIdSystem())
			return sis[fieldTypes[col].getLabelId()].getTitle();

		return getReferenceName(
			fieldTypes[col].getLabelId(),
			user);
	}

	public String getReferenceName(int labelId, User user) {

		// A label id of zero or less has no message and gives null.
		if (labelId > 0)
			return LanguageLabel.getMessage(labelId, user);
		else
			return null;
	}

	public String getStationReferenceHRef(TrafficMonitoringStation spn, int col, User user) {

		// LRSDFO, and any field type not listed, gets no link (null).
		switch (fieldTypes[col]) {

			case stationId :
				return ViewStationHTMLAnchor.viewStation(spn.getClientID()).getHref();
	
			case region :
				return StationFinderSelectionForm
						.getSimpleLinkForSearchByRegionAndOtherGroup(spn.getPrimaryRegionName(),null);
	
			case route :
				return StationFinderSelectionForm.getSimpleLinkForSearchByRoute(
						spn.getPostedRouteNumber());
	
			case road :
				return StationFinderSelectionForm.getSimpleLinkForSearchByRoad(spn.getRoad());
	
			case RFC :
				return StationFinderSelectionForm.getSimpleLinkForSearchByRegionAndRFC(spn.getPrimaryRegionName(),spn.getRoadClassAsInt());
	
			case LRSId :
				return StationFinderSelectionForm.getSimpleLinkForSearchByLRSId(spn.getLRSId());
	
			case LRSDFO :
				return null;
	
			case city :
				return StationFinderSelectionForm.getSimpleLinkForSearchByCityName(spn.getCity());
	
			default :
				return null;
		}
	}

	/**
	 * returns the maximum size of the value field for the site reference.
	 */
	public int sizeOfStationReferenceHeaderField(int referenceColumn) {

		return fieldTypes[referenceColumn].getFieldLength();
	}

	/**
	 * is the site reference field numeric?
	 */
	public boolean stationReferenceHeaderFieldIsNumeric(int referenceColumn) {

		// Identification system fields count as numeric only when their definition is a generic
		// integer; other fields take the answer from the enum.
		if (fieldTypes[referenceColumn].isStationIdSystem())
			return sis[fieldTypes[referenceColumn].getLabelId()]
				.getFieldType()
				== StationIdentification.StationIdentificationFieldEnum.Generic_Integer;
		else
			return fieldTypes[referenceColumn].numberOrText();
	}

	public Object getSiteReferenceValue(
		TrafficMonitoringStation spn,
		int col,
		UnitFormatter uf) {

		if (fieldTypes[col].isStationIdSystem()) {
			try {
				// Decodes the station's client id into a fresh instance from sid and returns the
				// fcol-th field's interpreted value. Any failure during decoding or lookup returns
				// an empty string.
				int fcol = fieldTypes[col].getLabelId();
				StationIdentification x = sid.newInstance();
				x.decode(spn.getClientID(), hier);
				return x.getFields(null)[fcol].getInterpretedValue();
			} catch (Exception ex) {
				return "";
			}
		} else if (fieldTypes[col] == StationFieldEnum.RFC) {
			try {
				// Parses the formatted value as a road class id and replaces it with that class's
				// public id. If parsing fails (for example, with a formatted value "abc") or the
				// lookup throws, the formatted value is returned unchanged.
				int rfcAsInt = Integer.parseInt(fieldTypes[col].getFormattedValue(spn, uf));
				return 	rfcSystem.getRoadClass(rfcAsInt).getPublicId();
			} catch (Exception ex) {
				return fieldTypes[col].getFormattedValue(spn, uf);
			}
			
		} else
			return fieldTypes[col].getFormattedValue(spn, uf);
	}

	/* ------------------ LOCATION REFERENCE METHODS -------------- */

	public String getLocationReferenceName(int col, User user) {

		// Columns 2 and 3 share label 260, and any column outside 0 to 3 has no name.
		switch (col) {
			case 0 : return LanguageLabel.getMessage(261, user);
			case 1 : return LanguageLabel.getMessage(240, user);
			case 2 : return LanguageLabel.getMessage(260, user);
			case 3 : return LanguageLabel.getMessage(260, user);
			default : return null;
		}
	}

	public String getLocationReferenceValue(
		LoggingPosition position,
		int col,
		UnitFormatter user) {
			
		String result = null;
		try {
			// Column 0 returns the position id directly. Columns 1 to 3 go through result, so a
			// null value, or an unknown column, becomes "-".
			switch (col) {
				case 0 :
					String s = Integer.toString(position.getId());
					return s;
	
				case 1 :
					result = position.getLane(hasFHWA);
					break;
				case 2 :
					result = position.getDirectionTo(hasFHWA);
					break;
				case 3 :
					try {
						// If the direction cannot be turned into text, for example when it is
						// null, the direction-to value is used instead.
						result = position.getDirection().toString();
					}
					catch (Exception ex) {
						result = position.getDirectionTo();
					}
					break;
				default:
					break;
			}
		}
		catch (Exception ex) {
			// Any other exception from the position is shown as its message in place of a value.
			return ex.getMessage();
		}
		if (result!=null)
			return result;
		else
		return "-";
	}
}
