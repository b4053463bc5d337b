/*
 * Answers web queries for time filters and returns them as web content. query reads _querytype
 * from the request tag and returns the groups at one level, a single filter found by heading and
 * object id, or all groups. getFromIds turns the object id into the form each level needs before
 * the persistence lookup.
 */
package com.wellalin.traffic.queries;

import bias.app.contman.ContentTopic;
import bias.app.contman.WebContentList;
import bias.security.User;

import com.wellalin.traffic.WimnetServiceImpl;
import com.wellalin.traffic.common.TimeFilter;
import com.wellalin.traffic.common.TimeFilterGroup;
import com.wellalin.traffic.common.TimeFilterGroupLevel;

import java.util.List;

public class TimeFiltersQuery extends WimnetQuery
{

	private static final String BY_HEADING = "byheading";

	private static final String BY_LEVEL = "bylevel";

	private static final String BY_ID = "byid";

	private static final String PARAM_INCLUDE_GLOBALS = "includeglobal";
	private static final String PARAM_OBJECTID = "objectid";


	public TimeFiltersQuery()
	{
		super();
	}
	public TimeFiltersQuery(WimnetServiceImpl s)
	{
		super(s);
	}
	public WebContentList query() throws Exception
	{
		// A missing query type becomes "", which falls through to listing all groups.
		return query(tag.getParameter("_querytype",""));
	}
	public WebContentList query(String querytype) throws Exception
	{
		if (querytype.equalsIgnoreCase(BY_LEVEL))
			return convertGroup(getWimnetService().getPs().getPsTimeFilters().getGroups(TimeFilterGroupLevel.fromString(tag.assertString("_query"))));
		else if (querytype.equalsIgnoreCase(BY_ID))
		{
			TimeFilterGroupLevel level = TimeFilterGroupLevel.fromString(tag.assertString("level"));
			return getFromIds(getUser(),tag.getParameter(PARAM_OBJECTID),tag.assertString("_heading"),level);
		}
		else
			return convertGroup(getWimnetService().getPs().getPsTimeFilters().getAllGroups());		
	}

	public ContentTopic getStream() throws Exception
	{
		ContentTopic result = new ContentTopic();
		result.setDescription("Time filters query");
		result.setName("timefiltersquery");
		return result;
	}
	private WebContentList convertGroup(List<TimeFilterGroup> groups)
	{
		WebContentList result = new WebContentList();
		for (int i=0;i<groups.size();i++)
			result.add(groups.get(i).toContent());
		return result;
	}
	private WebContentList getFromIds(User addUser,String objectId,String name,TimeFilterGroupLevel level) throws Exception
	{
		String param=null;
		switch (level)
		{
		case LOCATION:
			// Parsing and re-formatting turns an id like "007" into "7". A non-numeric or missing
			// id throws NumberFormatException.
			param = Integer.toString(Integer.parseInt(objectId));
			break;
		case STATION:
			param = Integer.toString(Integer.parseInt(objectId));
			break;
		case STATIONGROUP:
			// Station-group ids are passed through unchanged, and WORLD and any level without a
			// case leave the parameter null.
			param = objectId;
			break;
		case WORLD:
			param=null;
			break;
		}

		// SECONDARY skips the parameter built above and reads the object id as a location number.
		// Any failure, including a bad number, gives an empty list.
		if (level == TimeFilterGroupLevel.SECONDARY)
		{			
			try
			{
				TimeFilter tf = getWimnetService().getPs().getPsTimeFilters().getHierarchyForLocation(name,Integer.parseInt(objectId));
				return tf.toContentList();
			} catch (Exception ex)
			{
				return new WebContentList();
			}
		}
		TimeFilter tf = getWimnetService().getPs().getPsTimeFilters().getByNameAndObjectId(name,param,level);
		// A heading with no matching filter gives an empty list rather than null.
		if (tf==null) return new WebContentList();
		return tf.toContentList();						
	}
}
