package com.wellalin.traffic.tagext.laf;

import bias.security.User;

import com.caldelin.wim.fhwa.StationRecordFieldEnum;
import com.wellalin.htmlutils.HTMLInput;
import com.wellalin.htmlutils.HTMLSelect;
import com.wellalin.htmlutils.HTMLTableRow;
import com.wellalin.htmlutils.HTMLTextArea;
import com.wellalin.htmlutils.ScriptActions;
import com.wellalin.traffic.TrafficServerLicense;
import com.wellalin.traffic.WimnetWebHelper;
import com.wellalin.traffic.common.Compass;
import com.wellalin.traffic.common.LanePurpose;
import com.wellalin.traffic.common.LoggingPosition;
import com.wellalin.traffic.common.NameDescriptionInterface;
import com.wellalin.traffic.tagext.LanguageLabel;

import java.io.Writer;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Generates look and feel for editing {@link LoggingPosition loggingpositions}.
 *
 * <h3>Form fields</h3>
 * Setting form widgets are created from a combination of the {@link StationRecordFieldEnum} and the provided
 * {@link TrafficServerLicense}. The 2001 fields are used to determine the option values and map the current selections
 * for {@link LoggingPosition}.
 * <pre>
 * 
 * <b>Form Field</b>          <b>Description</b>
 *
 * tmg_4					Direction To
 * tmg_5					Lane Of Travel	
 * tmg_104					Direction From
 * ref_road					Road, only with a test license
 * ref_description			Description
 * ref_mfr					Lane purpose
 * ref_deslane				Design Lane, only with an FHWA license
 * </pre>
 */
public class LocationSetupWidget
{

	/**
	 * Renders a {@link LoggingPosition},
	 * title is in left cell, value is in right cell for table.
	 * @param lp {@link LoggingPosition} to render
	 * @param user {@link User} user for language to use
	 */
	public List<HTMLTableRow> toRows(LoggingPosition lp, User user) throws Exception
	{
		List<HTMLTableRow> result = new ArrayList<HTMLTableRow>();
		// Not multi-edit and no onChange script, so field names are the plain names and no select
		// gets a change handler.
		List<LocProperty> list = toPropertyList(lp, false, null, user, WimnetWebHelper.getWimnetService().getLicense());
		for (LocProperty rp : list)
		{
			HTMLTableRow row = new HTMLTableRow(2);
			row.getCell(0).getCellStyle().textStyle.noWrap();
			row.getCell(0).setValue(rp.title);
			row.getCell(1).setValue(rp.values);
			result.add(row);
		}
		return result;

	}

	/**
	 * Create rows for a given {@link LoggingPosition}.
	 * @param pos {@link LoggingPosition} to edit
	 * @param addLocIdToFormParamName true if loc id should be appended to the name of the variable. Use true if doing multiedit.
	 * @param javascriptOnChange Javascript to set for each select box
	 * @param user {@link User} user for language to use
	 * @param license {@link TrafficServerLicense} deciding which optional fields are shown
	 * @return row properties containing title/value pairs.
	 * @throws Exception
	 */
	public List<LocProperty> toPropertyList(LoggingPosition pos, boolean addLocIdToFormParamName, String javascriptOnChange, User user, TrafficServerLicense license) throws Exception
	{
		List<LocProperty> rows = new ArrayList<LocProperty>();
		String paramName = null;
		// The road edit box is shown only with a test license and allows up to 120 characters in a
		// 40-column box.
		if (license.hasTest())
		{
			paramName = encodeFormParam(pos, addLocIdToFormParamName, "ref_road");
			HTMLInput road = HTMLInput.newEdit(paramName, formatNull(pos.getRoad(), ""), 40, 120);
			printRow(238, user, road, rows);
		}

		// Lane purpose comes first, then lane of travel, directions to and from, the optional
		// design lane, and the description last; toRows lists them in this same order.
		printRow(1279, user, toLanePurpose(user, addLocIdToFormParamName, pos), rows);
		paramName = encodeFormParam(pos, addLocIdToFormParamName, "tmg_5");
		// Options come from the 2001 Lane_of_Travel field, and the current lane number is matched
		// against their ids as text.
		HTMLSelect laneOfTravel = createFromWebContent(paramName, pos.getLaneAsInt(), StationRecordFieldEnum.Lane_of_Travel.get2001FieldAsNameDescriptionInterface());
		addOnChangeAction(javascriptOnChange, laneOfTravel.getActions());
		printRow(413, user, laneOfTravel, rows);

		paramName = encodeFormParam(pos, addLocIdToFormParamName, "tmg_4");
		// The true argument gives the "to" direction and false gives the "from" direction; both
		// are posted under their own TMG field names.
		HTMLSelect directionsTo = toDirectionSelect(paramName, pos.getDirection(true));
		addOnChangeAction(javascriptOnChange, directionsTo.getActions());
		printRow(LanguageLabel.getMessage(260, user) + " : " + LanguageLabel.getMessage(1041, user), directionsTo, rows);

		paramName = encodeFormParam(pos, addLocIdToFormParamName, "tmg_104");
		HTMLSelect directionsFrom = toDirectionSelect(paramName, pos.getDirection(false));
		addOnChangeAction(javascriptOnChange, directionsFrom.getActions());
		printRow(LanguageLabel.getMessage(260, user) + " : " + LanguageLabel.getMessage(1040, user), directionsFrom, rows);


		if (license.hasFHWA())
		{
			paramName = encodeFormParam(pos, addLocIdToFormParamName, "ref_deslane");
			// Rendered as a True/False select and shown only with an FHWA license.
			HTMLSelect designLane = HTMLSelect.createTrueFalse(paramName, "True", "False", pos.isDesignLane());
			addOnChangeAction(javascriptOnChange, designLane.getActions());
			printRow(1331, user, designLane, rows);
		}

		paramName = encodeFormParam(pos, addLocIdToFormParamName, "ref_description");
		HTMLTextArea textArea = HTMLTextArea.newTextArea(paramName, formatNull(pos.getDescription(), ""), 2, 30);
		printRow(217, user, textArea, rows);

		return rows;

	}

	/**
	 * Prints a map widget to pick or show a site location.
	 * 
	 * There are two modes for this method: when a callback function is given, script
	 * is written that reads and sets the Lat/Lng fields on the page and a site is created;
	 * otherwise the site is only selected.
	 * @param latlng <code>double[]</code> containing latitude and then longitude.
	 * @param title Title displayed over the map
	 * @param details Text shown with the map
	 * @param mapSetLatLngCallbackFunction The name of the function written to the page
	 * which takes two arguments, latitude and longitude, or null to only select the site.
	 * @param mapForwardToCallback Optional, if set then this function is also invoked when the location changes.
	 * @param LAT_ID id tag for latitude on page.
	 * @param LNG_ID id tag for longitude on page.
	 * @param user {@link User}
	 * @param writer destination for HTML/JS.
	 * @throws Exception
	 */
	public static void printMapButton(double[] latlng, String title, String details,
			String mapSetLatLngCallbackFunction, String mapForwardToCallback,
			String LAT_ID, String LNG_ID, User user, Writer writer)	throws Exception
	{
		// The formatter is created and thrown away; it has no effect on the output.
		new DecimalFormat("0.000000");
		GISWidget giswidget = WimnetWebHelper.getWimnetService().getApplicationCustomizationFactory().getGISWidget();
		// With a callback name the page gets the callback_setup function, which reads the current
		// lat/lng from the inputs, and the callback itself, which writes picked coordinates back;
		// without one the map only shows the site.
		if (mapSetLatLngCallbackFunction != null)
		{
			writer.write("&nbsp;&nbsp;");
			writer.write("<script type=\"text/javascript\">");
			writer.write("  function " + mapSetLatLngCallbackFunction + "_setup() {");
			writer.write("    var result = [];");
			writer.write("    result.push(Number(document.getElementById('" + LAT_ID + "').value));");
			writer.write("    result.push(Number(document.getElementById('" + LNG_ID + "').value));");
			writer.write("    return result;");
			writer.write("  }");

			writer.write("  function " + mapSetLatLngCallbackFunction + "(lat, lng) {");
			writer.write("    document.getElementById('" + LAT_ID + "').value = lat;");
			writer.write("    document.getElementById('" + LNG_ID + "').value = lng;");
			if (mapForwardToCallback != null)
				writer.write("    " + mapForwardToCallback + "(lat, lng);");
			writer.write("  }");
			writer.write("</script>");
			// latlng must hold at least two entries, latitude then longitude, or this throws
			// ArrayIndexOutOfBoundsException.
			giswidget.createSite(latlng[0], latlng[1], mapSetLatLngCallbackFunction + "_setup", title, details, mapSetLatLngCallbackFunction, user, writer);
		}
		else
		{
			giswidget.selectSite(latlng[0], latlng[1], title, details, null,	null, user, writer);
		}
	}

	/**
	 * Generates directions select box.
	 * @param paramName Form parameter name to use
	 * @param selectedValue Value to select. May be an integer representing Compass code or compass
	 * direction indicate by N, NE, S, SW, etc.
	 */
	private HTMLSelect toDirectionSelect(String paramName, Object selectedValue)
	{
		// Numeric codes are tried first; a value of 0 or a failed parse falls back to parsing a
		// compass name such as "NE". If both fail, dir stays 0.
		int dir = 0;
		try
		{
			// A null selectedValue throws here and is swallowed, leaving dir at 0.
			dir = Integer.parseInt(selectedValue.toString());
		}
		catch (Exception e)
		{
		}

		try
		{
			if (dir == 0)
				dir = Compass.fromString(selectedValue.toString()).code();
		}
		catch (Exception e)
		{
		}

		HTMLSelect result = createFromWebContent(paramName, dir, StationRecordFieldEnum.Direction_of_Travel_Code.get2001FieldAsNameDescriptionInterface());
		return result;
	}

	/**
	 * Adds javascript to run when the resulting form is changed,
	 * unless the javascript is Null in which case nothing is added.
	 * @param javascriptOnChange
	 * @param script {@link ScriptActions}
	 */
	private void addOnChangeAction(String javascriptOnChange, ScriptActions script)
	{
		if (javascriptOnChange != null)
			script.setOnChange(javascriptOnChange);
	}

	/**
	 * Encodes variable name to include the ID of the position when
	 * <code>useLocIdParam</code> is true, otherwise the plain variable name is returned.
	 * See {@link #encodeFormParam(LoggingPosition, String)}.
	 * @param pos {@link LoggingPosition}
	 * @param useLocIdParam
	 * @param varName
	 */
	private static String encodeFormParam(LoggingPosition pos, boolean useLocIdParam, String varName)
	{
		// When multi-edit is off, passing null for the position gives the bare variable name.
		return encodeFormParam(useLocIdParam ? pos : null, varName);
	}

	/**
	 * Encodes var name plus position ID, or just the var name if the position is null.
	 * @param pos
	 * @param varName
	 */
	public static String encodeFormParam(LoggingPosition pos, String varName)
	{
		if (pos == null)
			return varName;
		// For example "tmg_5" for position 12 becomes "tmg_5_12", so each position in a multi-edit
		// gets its own field.
		return varName + '_' + pos.getId();
	}

	/**
	 * <h1>Lane Purpose</h1>
	 * Creates the select for the <em>purpose</em> or <em>function</em> of this data collection
	 * lane, for instance mainline, ramps or hov lane.
	 * @param user
	 */
	public static HTMLSelect toLanePurpose(User user, boolean addLocIdToFormParamName, LoggingPosition pos)
	{
		String name = encodeFormParam(pos, addLocIdToFormParamName, "ref_mfr");
		HTMLSelect lanePurpose = new HTMLSelect(name);
		// The arrays are sized for the seven purposes below; a new purpose needs both the size and
		// a new entry changed.
		Integer[] ids = new Integer[7];
		String[] names = new String[7];

		ids[0] = LanePurpose.mainlane.getIndex();
		names[0] = LanguageLabel.getMessage(LanePurpose.mainlane, user);

		ids[1] = LanePurpose.frontage.getIndex();
		names[1] = LanguageLabel.getMessage(LanePurpose.frontage, user);

		ids[2] = LanePurpose.rampon.getIndex();
		names[2] = LanguageLabel.getMessage(LanePurpose.rampon, user);

		ids[3] = LanePurpose.rampoff.getIndex();
		names[3] = LanguageLabel.getMessage(LanePurpose.rampoff, user);

		ids[4] = LanePurpose.hov.getIndex();
		names[4] = LanguageLabel.getMessage(LanePurpose.hov, user);

		ids[5] = LanePurpose.cturn.getIndex();
		names[5] = LanguageLabel.getMessage(LanePurpose.cturn, user);

		ids[6] = LanePurpose.cross.getIndex();
		names[6] = LanguageLabel.getMessage(LanePurpose.cross, user);

		// The position's current purpose is selected; getMFR must not return null.
		lanePurpose.addItems(ids, names, pos.getMFR().getIndex());

		return lanePurpose;
	}

	/**
	 * Converts a message ID to a t8n message.
	 * @param titleId
	 * @param user
	 * @param values
	 * @param rows
	 */
	private void printRow(int titleId, User user, Object values, List<LocProperty> rows)
	{
		printRow(LanguageLabel.getMessage(titleId, user), values, rows);
	}


	private void printRow(String title, Object values, List<LocProperty> rows)
	{
		LocProperty result = new LocProperty();
		result.title = title;
		result.values = values;
		rows.add(result);
	}


	/**
	 * Creates a select list with items from given {@link NameDescriptionInterface} data.
	 * @param name Field name
	 * @param selectedValue value of Selected item or Null.
	 * @param data items to add
	 */
	public static HTMLSelect createFromWebContent(String name, Object selectedValue, List<NameDescriptionInterface> data)
	{
		HTMLSelect result = new HTMLSelect(name);
		// A blank entry is always the first option, so an unmatched or null value leaves the
		// choice empty.
		result.addNullItem(false);
		for (int i = 0; i < data.size(); i++)
		{
			NameDescriptionInterface wc = data.get(i);
			result.addItem(wc.getId(), wc.getDescription(), false);
		}
		// Selection is matched as text, so Integer and String ids compare equal, for example 3 and
		// "3".
		result.selectValue(selectedValue != null ? selectedValue.toString() : null);
		return result;
	}

	/**
	 * Used to set the default value from a string.
	 * @param value
	 * @param defaultValue
	 */
	private String formatNull(String value, String defaultValue)
	{
		return value == null ? defaultValue : value;
	}

	/**
	 * Inner, non-static class, so instances are tied to an enclosing LocationSetupWidget.
	 */
	public class LocProperty
	{
		public String title;
		public Object values;

		public void setTitle(int titleId, User user)
		{
			title = LanguageLabel.getMessage(titleId, user);
		}
	}

}
