/*
 * Creates time filter groups and loads time filter rules into them. doProcess turns the request
 * into a level, a name, a description and, for secondary levels, a list of primary input group
 * names, and then calls addTimeFilter. addTimeFilter validates the inputs, stores the group and
 * logs the action. doProcessFile makes sure a location-level group exists and then reads rules
 * from a file through the stream overload, which parses XML rules, stamps them with the object id
 * and adds them.
 */
package com.wellalin.traffic.actions;

import bias.app.Application;
import bias.jsp.BIASServletRequestWrapper;
import bias.security.User;

import com.wellalin.traffic.ThrowWimnetException;
import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.common.TimeFilter;
import com.wellalin.traffic.common.TimeFilterGroup;
import com.wellalin.traffic.common.TimeFilterGroupLevel;
import com.wellalin.traffic.common.TimeFilterXMLReader;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.StringTokenizer;

public class _TimeFilterAdd extends WIMNetAction
{
	public _TimeFilterAdd()
	{
	}

   public String doProcess(Application app, BIASServletRequestWrapper r, WimnetProgressMeter progressMeter) throws Exception
   {
   		TimeFilterGroupLevel level = TimeFilterGroupLevel.fromString(r.getParameter("level"));
		String[] primaryinputs = null;
		// Primary inputs are parsed only for secondary levels; for other levels the array stays
		// null.
		if (level.isSecondary())
		{
			String pi = r.assertString("primaryinputs");
			StringTokenizer sk = new StringTokenizer(pi, ",");
			// countTokens sizes the array exactly, e.g. "a,b,c" gives three entries; empty tokens
			// are skipped.
			primaryinputs = new String[sk.countTokens()];
			int i = 0;
			while (sk.hasMoreTokens())
			{
				primaryinputs[i] = sk.nextToken();
				i++;
			}
		}
		String name = r.getParameter("name");
		this.addTimeFilter(r.getUser(), level, name, r.getParameter("description"), primaryinputs);
    	return "ok";
	}

	public int addTimeFilter(User user, TimeFilterGroupLevel level, String name, String desc, String[] primaryinputs) throws Exception
	{
		// A missing name is replaced by a service-generated unique id.
		if (name == null)
		{
    		name = Long.toString(super.getWimnetService().uniqueId());
		}
    	TimeFilterGroup tfp = new TimeFilterGroup();
		tfp.setLevel(level);
		tfp.setName(name);
		tfp.setOwner(user.getName());
    	tfp.setDescription(desc);
    	if (level.isSecondary())
    	{
    		// check primaryinputs ok
    		if (primaryinputs.length < 2)
    		{
    			ThrowWimnetException.timeFilterSecondaryNeedsPrimaryInputs(tfp.getName());
    		}
    		for (int i = 0; i < primaryinputs.length; i++)
    		{
    			// Each input group is fetched and checked, so a secondary group can only combine
    			// groups that are not themselves secondary.
    			if (this.getWimnetService().getPs().getPsTimeFilters().getGroup(primaryinputs[i]).getLevel().isSecondary())
    			{
    				ThrowWimnetException.timeFilterSecondaryCannotUseSecondary(primaryinputs[i]);
    			}
    		}
    		tfp.setPrimaryinputs(primaryinputs);
    	}
    	// The value returned by newGroup is passed back to the caller, and the log entry is
    	// written only after the group is stored.
    	int result = this.getWimnetService().getPs().getPsTimeFilters().newGroup(user, tfp);
    	super.log(user, "addtimefilter", tfp.getName());
    	return result;
	}

	/**
	 * creates the location level group if it does not exist, then adds the rules read from the file
	 */
    public void doProcessFile(User addUser, String filterGroupName, int objectid, String filename) throws Exception
    {
    	try
    	{
			// Any exception from the lookup is taken to mean the group is missing, and a
			// LOCATION-level group is created with that name.
			this.getWimnetService().getPs().getPsTimeFilters().getGroup(filterGroupName);
		}
    	catch (Exception ex)
    	{
	    	TimeFilterGroup tfp = new TimeFilterGroup();
			tfp.setLevel(TimeFilterGroupLevel.LOCATION);
			tfp.setName(filterGroupName);
			tfp.setOwner(addUser.getName());
	    	this.getWimnetService().getPs().getPsTimeFilters().newGroup(addUser, tfp);
	    }
		// The file stream is closed in the finally block even when parsing or adding fails.
		FileInputStream fis = new FileInputStream(filename);
		try
		{
			doProcess(addUser, filterGroupName, Integer.toString(objectid), fis);
		}
		finally
		{
			fis.close();
		}
    }

    public void doProcess(User addUser, String filterGroupName, String objectid, InputStream in) throws Exception
    {
		TimeFilterXMLReader tfr = new TimeFilterXMLReader();
		// The reader's result is cast to TimeFilter, so a different type of object would raise
		// ClassCastException.
		TimeFilter rules = (TimeFilter)tfr.read(in);
		rules.setObjectId(objectid);
		this.getWimnetService().getPs().getPsTimeFilters().add(addUser, rules);
    }
}
