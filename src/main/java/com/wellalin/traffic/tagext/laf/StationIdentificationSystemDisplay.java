/*
 * Renders a station identifier as HTML in one of three styles chosen in the options. toString
 * first decodes the identifier into idSystem. The chosen style then reads the decoded fields back
 * with getFields and re-encodes the corrected identifier with toStationId. A decoding exception is
 * captured rather than thrown, so each style decides whether and how to show it. The options
 * object is created per display and is mutable through getOptions, so it must be configured before
 * toString is called.
 */
package com.wellalin.traffic.tagext.laf;

import bias.security.User;

import com.wellalin.htmlutils.CSS_Constants;
import com.wellalin.htmlutils.HTMLAnchor;
import com.wellalin.htmlutils.HTMLRenderer;
import com.wellalin.htmlutils.HTMLTable;
import com.wellalin.htmlutils.HTMLTableRow;
import com.wellalin.traffic.WimnetWebHelper;
import com.wellalin.traffic.common.NameDescriptionInterface;
import com.wellalin.traffic.common.RegionalHierarchy;
import com.wellalin.traffic.common.RegionalHierarchy.RegionDefinition;
import com.wellalin.traffic.common.StationIdentification;
import com.wellalin.traffic.common.StationIdentification.StationIdentificationField;
import com.wellalin.traffic.common.StationIdentification.StationIdentificationFieldDefinition;
import com.wellalin.traffic.common.StationIdentification.StationIdentificationFieldEnum;
import com.wellalin.traffic.ps.PsSite;

public class StationIdentificationSystemDisplay {
	/**
	 * Holds the decoded state: decode's result is not returned but read back through getFields and
	 * toStationId, so each toString call overwrites what the previous one left.
	 */
	private StationIdentification idSystem;
	private RegionalHierarchy hierarchy;
	private PsSite psStation;
	private final StationIdentificationSystemDisplayOptions options;
	
	public StationIdentificationSystemDisplay(User user, StationIdentification obj, RegionalHierarchy hier, PsSite psStation) {
		this.idSystem = obj;
		this.hierarchy = hier;
		this.psStation = psStation;
		// The user is kept inside the options and passed to every getFields and
		// getFieldDefinitions call, so field visibility follows that user.
		this.options = new StationIdentificationSystemDisplayOptions(user);
	}
	
	public StationIdentificationSystemDisplayOptions getOptions() {
		return this.options;
	}
	
	/**
	 * Decodes the station Id and renders it in the configured display style.
	 * @param stationId 
	 * @return
	 */
	public String toString(String stationId) {
		// decode the station Id first
		Exception decodingError = null;
		try {
			// Rendering continues after a failed decode so that whatever fields were filled in can
			// still be shown next to the error.
			idSystem.decode(stationId, hierarchy);
		} catch (Exception ex) {
			decodingError = ex;
		}
		
		switch(options.displayStyle) {
		case simplehtml:
			return toSimpleHTMLText(stationId, idSystem.getFields(options.user), decodingError);
		case tablerow:
			return to2CellTableRow(stationId, idSystem.getFields(options.user), decodingError);
		case interpretedtable:
			return toInterpretedTable(stationId, decodingError);
		}
		// Needed because the switch has no default; each of the three current styles returns
		// above.
		return "";
	}
	
	/**
	 * Print two cell table
	 * @param originalStationId
	 * @param fields
	 * @param decodingError
	 * @return
	 */
	private String to2CellTableRow(String originalStationId, StationIdentification.StationIdentificationField[] fields, Exception decodingError) {
		
		// Emits bare tr rows with no enclosing table, so the caller must supply one; the decoding
		// error and the original identifier are not shown in this style.
		StringBuilder sb = new StringBuilder();
		
		if (options.displayExpandedFields)
			for (int i=0; i<fields.length; i++)
				if (fields[i] != null) {
					sb.append("<tr><td>");
					sb.append(fields[i].getDefinition().getTitle());
					sb.append("</td><td>");
					sb.append(fields[i].getInterpretedValue());
					sb.append("</td></tr>");
				}
		
		if (options.displayCorrectedStationId) {
			sb.append("<tr><td>");
			sb.append("Corrected Id");
			sb.append("</td><td>");
			if (options.correctedStationIdOnClick!=null) {
				// Format index 0 is the corrected identifier; with an onclick handler it becomes a
				// link, otherwise it is HTML-escaped text.
				sb.append(makeLink(idSystem.toStationId(0), options.correctedStationIdOnClick));
			} else {
				sb.append(escapeHtml(idSystem.toStationId(0)));
			}
			sb.append("</td></tr>");
		}
		
		return sb.toString();
	}
	
	/**
	 * Builds a three-column Property/Value/Interpretation table, followed by one row per extra
	 * display format and, if decoding failed, an error row.
	 */
	private String toInterpretedTable(String stationId, Exception decodingError) {
		StationIdentificationField[] fields = idSystem.getFields(options.user);
		StationIdentificationFieldDefinition[] defs = idSystem.getFieldDefinitions(options.user);
		String errorMsg = decodingError!=null ? decodingError.getMessage() : null; 	
		HTMLTable table = new HTMLTable(new String[] { "Property", "Value", "Interpretation" });
		table.setStyleClass("tablelist");
		table.getTableStyle().boxStyle.setWidthPct(100);
		
		// identification fields
		RegionDefinition rd = null;
		// fields and defs are parallel arrays indexed by the same i. A null field still gets a row
		// showing only its title.
		for (int i=0; i<fields.length; i++)
			if (fields[i]!=null) {

				// A primary-region field expands into one row per level of its region hierarchy
				// instead of a single row.
				if (defs[i].getFieldType()==StationIdentificationFieldEnum.Primary_Region) {
					try {
						rd = (RegionDefinition)fields[i].getRawValue();
					} catch (ClassCastException e) {
						// FIXME: handle
					}
					if (rd!=null)
						printHierarchy(table, rd.getHierarchy(), rd, fields[i]);
					else {
						HTMLTableRow row = table.addBodyRow();
						row.setStyleClass("tddataoff");
					}
				} else {
					HTMLTableRow row = table.addBodyRow();
					row.getRowStyle().textStyle.noWrap();

					// Fundamental or derived definitions get the dimmed row class; all other
					// definitions get an italic title instead.
					if (defs[i].fundamentalOrDerived()) 
						row.setStyleClass("tddataoff");

					row.getCell(0).setValue(defs[i].getTitle());
					if (!defs[i].fundamentalOrDerived())
						row.getCell(0).getCellStyle().fontStyle.setItalic();

					if (defs[i].getFieldType()==StationIdentificationFieldEnum.Generic_Boolean) {
						Boolean boolean_value = (Boolean)fields[i].getRawValue();
						// Boolean values appear only in the Interpretation column: true takes
						// label 0 and false takes label 1, so labels {"Yes","No"} with false show
						// "No".
						row.getCell(2).setValue(defs[i].getEnumeratedLabels()[boolean_value ? 0 : 1]);
					} else {
						row.getCell(1).setValue(fields[i].getRawValue());
						row.getCell(1).getCellStyle().textStyle.setTextAlign(CSS_Constants.center);
						
						if (fields[i].hasInterpretedValue())
							row.getCell(2).setValue(fields[i].getInterpretedValue());
						
						String href = fields[i].getHRef();
						if (href!=null) {
							HTMLAnchor a = new HTMLAnchor(href, fields[i].getHRefLabel());
							a.setToOpenNewWindow();
						}
					}
				}
			} else {
				
				// print an empty row
				
				HTMLTableRow row = table.addBodyRow();
				row.getCell(0).setValue(defs[i].getTitle());
				if (!defs[i].fundamentalOrDerived())
					row.getCell(0).getCellStyle().fontStyle.setItalic();
			}

		// Rows are labelled from 1 while formats are indexed from 0, so format 0 appears as
		// "Display 1" with its re-encoded identifier.
		NameDescriptionInterface[] otherFormats = idSystem.getDisplayFormats();
		if (otherFormats!=null) {
			for (int displayFormatID=0; displayFormatID<otherFormats.length; displayFormatID++) {
				HTMLTableRow row = table.addBodyRow();
				row.getCell(0).setValue("Display " + (displayFormatID+1));
				row.getCell(1).setValue(idSystem.toStationId(displayFormatID));
				row.getCell(1).getCellStyle().textStyle.setTextAlign(CSS_Constants.center);
				row.getCell(2).setValue(otherFormats[displayFormatID].getDescription());
			}
		}
		
		if (errorMsg!=null) {
			HTMLTableRow row = table.addBodyRow();
			
			row.setStyleClass("rederror");
			// The raw identifier is escaped before being placed in the three-column error row.
			row.setColSpan(0, 3, "The identifier '"+escapeHtml(stationId)+"' does not conform with " + idSystem.getSystemName());
		}
		return HTMLRenderer.toString(table);
	}
	
	/**
	 * 
	 * @param originalStationId
	 * @param fields
	 * @param decodingError may be null
	 * @return
	 */
	private String toSimpleHTMLText(String originalStationId, StationIdentificationField[] fields, Exception decodingError) {
		// if there is an error, print the details
		StringBuilder sb = new StringBuilder();
		
		// An exception here is swallowed, so null simply means no corrected identifier is
		// available for the link and the existence check.
		String correctedStationId = null;
		try {
			correctedStationId = idSystem.toStationId(0); 	// not an error yet if exception
		} catch (Exception e) {}
		
		// Expanded fields are listed only when decoding failed, to show how far the identifier
		// could be interpreted.
		if (decodingError!=null && options.displayExpandedFields)
			for (int i=0; i<fields.length; i++)
				if (fields[i]!=null) {
					sb.append(fields[i].getDefinition().getTitle());
					sb.append(": ");
					sb.append(fields[i].getInterpretedValue());
					sb.append("<br />");
				}
			
		if (decodingError!=null) {
			sb.append(getError(decodingError, originalStationId));
			sb.append("<br />");
		}
				
		if (options.displayCorrectedStationId) {
			if (options.correctedStationIdOnClick!=null) {
				if (correctedStationId!=null)
					sb.append(makeLink(correctedStationId, options.correctedStationIdOnClick));
			} else {
				// Without an onclick handler the identifier is re-encoded here and printed as
				// escaped text.
				String s = idSystem.toStationId(0);
				if (s!=null)
					sb.append(escapeHtml(s));
			}
			
			if (options.displayExistsLabel) {
				StationExistenceCheck c = new StationExistenceCheck(correctedStationId, originalStationId, psStation, options.checkTMGStationID);
				
				if (c.found()) {
					sb.append(' ');
					// When the stored station's identifier differs from the corrected one,
					// ignoring case, it is linked as well so the user can reach the actual match.
					if (!c.existingStationId.equalsIgnoreCase(correctedStationId)) {
						sb.append(makeLink(c.existingStationId, options.correctedStationIdOnClick));
						sb.append(' ');
					}
					sb.append(StatusIcons.getOkIcon("Found as " + c.ruleUsedToFind.getDescription()));
				} else {
					sb.append(' ');
					sb.append(StatusIcons.getErrorIcon("Not Found"));
				}
			}
			sb.append("<br />");
		}
		
		return sb.toString();
	}
	
	/**
	 * Adds a row for the region and, recursively, for each of its parents.
	 * @param result
	 * @param hier
	 * @param region
	 * @param field
	 */
	private void printHierarchy(HTMLTable result, RegionalHierarchy hier, RegionDefinition region, StationIdentificationField field) {
		// Recursion stops once a region has no parent.
		if (region==null) 
			return;
		
		String fieldHRef = null;
		String fieldHRefLabel = null;
		
		HTMLTableRow row = result.addBodyRow();
		// Only the first call carries the decoded field and gets the dimmed row. Ancestor calls
		// pass null and are rendered in italics.
		if (field!=null) {
			row.setStyleClass("tddataoff");
			fieldHRef = field.getHRef();
			fieldHRefLabel = field.getHRefLabel();
		} else {
			row.getCell(0).getCellStyle().fontStyle.setItalic();
			row.getCell(0).setValue(hier.getRegionLevelName(region.getLevelIndex()));
		}
		
		row.getCell(0).setValue(hier.getRegionLevelName(region.getLevelIndex()));
		
		row.getCell(1).getCellStyle().textStyle.setTextAlign(CSS_Constants.center);
		// The value column shows the region index, and the interpretation column shows the name,
		// linked when the hierarchy supplies a URL.
		row.getCell(1).setValue(region.getRegionIndex());
		
		if (field == null) 
			row.getCell(2).getCellStyle().fontStyle.setFontStyle("italic");
		
		String url = hier.getUrl(region);
		
		if (url!=null) {
			HTMLAnchor a = new HTMLAnchor(url, region.getName());
			a.setToOpenNewWindow();
			row.getCell(2).setValue(a);
		}
		else
			row.getCell(2).setValue(region.getName());
		
		if (fieldHRef!=null) {
			HTMLAnchor a = new HTMLAnchor(fieldHRef, fieldHRefLabel);
			a.setToOpenNewWindow();
		}

		// Walks up to the parent region, adding one row per level until the root.
		printHierarchy(result,hier,region.getParent(),null);		
	}

	String notNull(String value) {
		return value!=null ? value : "";
	}


	/**
	 * Inner class with a private constructor, so only the enclosing display can create it.
	 */
	public class StationIdentificationSystemDisplayOptions extends WidgetOptions {
		public boolean checkTMGStationID;
		private StationIdentificationSystemDisplayOptions(User user) {
			super(user);
			// The identifier check defaults from the service license and can be overridden
			// afterwards.
			checkTMGStationID = WimnetWebHelper.getWimnetService().getLicense().hasFHWA();
		}

		public DisplayStyle displayStyle = DisplayStyle.simplehtml;
		public boolean displayExpandedFields = false;
		public String correctedStationIdOnClick = null;
		public boolean displayCorrectedStationId = true;
		public boolean displayExistsLabel = true;
	}

	private String makeLink(String stationId, String onclick) {
		StringBuilder sb = new StringBuilder();
		sb.append("<a href=\"#\" onclick=\"");
		sb.append(onclick);
		sb.append("('");
		sb.append(escapeHtml(escapeJsString(stationId)));
		sb.append("')\">");
		sb.append(escapeHtml(stationId));
		sb.append("</a>");
		return sb.toString();
	}

	/**
	 * Null passes through as null; the five HTML-significant characters become entities.
	 */
	private static String escapeHtml(String value) {
		if (value == null)
			return null;
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

	private static String escapeJsString(String value) {
		if (value == null)
			return null;
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if (Character.isLetterOrDigit(c) || c == ' ' || c == '-' || c == '_' || c == '.')
				sb.append(c);
			else
				sb.append(String.format("\\u%04x", (int) c));
		}
		return sb.toString();
	}
	
	/**
	 * Returns the same fixed message whatever the exception or identifier.
	 */
	private String getError(Exception ex, String attemptedStationId) {
		return "Invalid station Id";
	}
	

	/**
	 * Selects which of the three render methods toString uses.
	 */
	public enum DisplayStyle {
		simplehtml,
		tablerow,
		interpretedtable
	};

}
