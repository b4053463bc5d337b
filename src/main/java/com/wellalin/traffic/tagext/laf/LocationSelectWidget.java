/*
 * Builds an HTML select that lists a monitoring station's logging positions and marks the location
 * chosen in the current location context. toHTML works out the selected id from the context and
 * hands the station's positions to toSelectObjects. toSelectObjects can add a hidden
 * "_updatecontext" field and then appends the select built by toSelect. The options fields and the
 * id set through setId are read on every render, so they must be set before rendering.
 */
package com.wellalin.traffic.tagext.laf;

import bias.security.User;

import com.wellalin.htmlutils.HTMLInput;
import com.wellalin.htmlutils.HTMLObject;
import com.wellalin.htmlutils.HTMLObjectList;
import com.wellalin.htmlutils.HTMLSelect;
import com.wellalin.traffic.WimnetWebHelper;
import com.wellalin.traffic.common.LocationContext;
import com.wellalin.traffic.common.LoggingPosition;
import com.wellalin.traffic.common.LoggingPositionList;
import com.wellalin.traffic.common.TrafficMonitoringStation;

/**
 * Handles rendering a select box containing the available locations
 * for the monitoring station.
 */
public final class LocationSelectWidget  
{
	private String _name;
	/**
	 * Used both as the value of the optional "no selection" item and as the selected id when the
	 * context does not name a single location, so that item ends up selected.
	 */
	public static final int NO_SELECTION = -1;
	/**
	 * Public so callers can set onChange and noSelection directly before calling toSelect.
	 */
	public final LocationSelectWidgetOptions options;
	/**
	 * Stays null until setId is called, and is passed to each new select as it is.
	 */
	private String id = null;
	
	public LocationSelectWidget(User user, String name)
	{
		this.options = new LocationSelectWidgetOptions(user);
		_name = name;
	}
	
	/**
	 * Falls back to NO_SELECTION unless the context reports exactly one selected location.
	 */
	private int getSelectedValue(LocationContext lc) throws Exception
	{
		if (lc.singleLocationSelected())
			return lc.getLocId();
		else
			return NO_SELECTION;
	}

	public HTMLObject toHTML(LocationContext lc, TrafficMonitoringStation spnav) throws Exception
	{
		int selectedValue = getSelectedValue(lc);
		// Passing true puts the hidden "_updatecontext" field ahead of the select.
		return toSelectObjects(spnav.getLoggingPositions(), selectedValue, true);
	}

	public HTMLSelect toSelect(LoggingPositionList list, int selectedLocId)
	{
		HTMLSelect select = new HTMLSelect(_name);
		select.setId(id);
		if (options.onChange != null)
			select.getActions().setOnChange(options.onChange);
		
		// the "no selection" choice is only added when its text has been set
		if (options.noSelection != null)
		{
			// For example, with selectedLocId -1 this item is the one marked selected.
			select.addItem(NO_SELECTION, options.noSelection, selectedLocId == NO_SELECTION);
		}
		if (list != null)
		{
			// The license is looked up once per render and the same flag is used for every
			// position label.
			boolean hasFHWA = WimnetWebHelper.getWimnetService().getLicense().hasFHWA();
			for (int j = 0; j < list.size(); j++)
			{
				LoggingPosition vPos = list.getPosition(j);
				String desc = LocationLabeling.getLaneDirStringWithMFRAndChannel(vPos, hasFHWA, options.user);
				// The option value is the position id. If no id matches and noSelection is null,
				// no option is marked selected.
				select.addItem(vPos.getId(), desc, selectedLocId == vPos.getId());
			}
		}
		return select;
	}

	public HTMLObjectList toSelectObjects(LoggingPositionList list, int selectedLocId, boolean printUpdateContextField)
	{
		HTMLObjectList result = new HTMLObjectList();
		if (printUpdateContextField)
		{
			HTMLInput edit = HTMLInput.newHidden("_updatecontext", "true");
			result.addHTML(edit);
		}
		result.addHTML(toSelect(list, selectedLocId));
		return result;
	}

	public void setId(String value)
	{
		this.id = value;
	}
	
	public class LocationSelectWidgetOptions extends WidgetOptions
	{
		private LocationSelectWidgetOptions(User user)
		{
			super(user);
		}
		
		/** Javascript to run when the selection changes */
		public String onChange = null;
		
		/** Text to show at top of select when no selection is in effect */
		public String noSelection = null;
		public boolean addDirections = false;
	}

}
