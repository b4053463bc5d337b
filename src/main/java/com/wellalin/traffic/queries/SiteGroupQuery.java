/*
 * Lists the site groups a web request asks for, converted into sorted web content. query reads
 * _querytype from the request tag and picks a filter: the groups the user can read, the groups in
 * one category, the groups a named user group can or cannot read, or all groups. Each filter
 * starts from the persistence layer's site-group list and checks read access through the realm's
 * authorization.
 */
package com.wellalin.traffic.queries;

import bias.app.contman.ContentTopic;
import bias.app.contman.WebContent;
import bias.app.contman.WebContentList;
import bias.security.Group;
import bias.security.Realm;
import bias.security.Resource;
import bias.security.ResourceList;
import bias.security.ResourceNotFoundException;
import bias.security.User;

import com.wellalin.traffic.WimnetServiceImpl;
import com.wellalin.traffic.WimnetWebHelper;
import com.wellalin.traffic.common.SiteGroup;
import com.wellalin.traffic.common.SiteGroupList;
import com.wellalin.traffic.common.StationGroupCategory;

public class SiteGroupQuery extends WimnetQuery
{
	public SiteGroupQuery()
	{
		super();
	}
	public SiteGroupQuery(WimnetServiceImpl service)
	{
		super(service);
	}
	public WebContentList query() throws Exception
	{
		User user = super.getUser();
		// The query type defaults to user, and an unknown type yields an empty list.
		String querytype = tag.getParameter("_querytype","user");
		if (querytype.equalsIgnoreCase("user"))
			return convert(getAllForUser(user));
		else if (querytype.equalsIgnoreCase("category"))
			return convert(getAllInCategory(user,StationGroupCategory.valueOf(tag.assertString("category"))));
		else if (querytype.equalsIgnoreCase("group"))
			return convert(getAllForUserGroup(WimnetWebHelper.getWimnetService().getPs().getRealm(),user,tag.assertString("_groupname"),tag.assertString("inout").equals("in")));

		else if (querytype.equalsIgnoreCase("all"))
			return convert(getAll(user));		
		return new WebContentList();
	}
	private SiteGroupList getAll(User caller) throws Exception
	{
		return getWimnetService().getPs().getPsSitegroup().getSiteGroups(true,false,caller);
	}
	public SiteGroupList getAllInCategory(User user,StationGroupCategory category) throws Exception
	{
		SiteGroupList result = new SiteGroupList();
		SiteGroupList list = getWimnetService().getPs().getPsSitegroup().getSiteGroups(true,false,user);
		for (int i=0;i<list.size();i++)
		{
			SiteGroup sg = list.getGroup(i);
			try
			{
				// An exception thrown for one group is swallowed, so that group is left out and
				// the rest are still checked.
				if (sg.getCategory() == category && getWimnetService().getPs().getRealm().getAuthorization().hasReadAccess(user, sg.getResourcename()))
						result.add(sg);
			} catch (Exception e) {}
		}
		return result;
	}
	public SiteGroupList getAllForUser(User user) throws Exception
	{
		SiteGroupList result = new SiteGroupList();
		ResourceList groups = getAll(user);
		for (int i=0;i<groups.size();i++)
		{
			String sgname = groups.get(i).getResourcename();
			// Groups from getAll are kept only if the user also has read access by resource name.
			if (getWimnetService().getPs().getRealm().getAuthorization().hasReadAccess(user,sgname))
				result.add(groups.get(i));
		}		
		return result;
	}
	private SiteGroupList getAllForUserGroup(Realm realm,User user,String userGroupName,boolean inOut) throws Exception
	{
		SiteGroupList result = new SiteGroupList();
		ResourceList siteGroups = getAllForUser(user);
		for (int i=0;i<siteGroups.size();i++)
		{
			String sgname = siteGroups.get(i).getResourcename();
			try
			{
				// Both lookups run again for each site group. A ResourceNotFoundException skips
				// that site group only.
				Resource sitegroup = realm.getElementManager().getResource(sgname);
				Group userGroup = realm.getElementManager().getGroup(userGroupName);
	
				// Comparing with inOut lets one test serve both modes: true keeps the groups
				// readable by the user group, and false keeps the groups it cannot read.
				if (realm.getAuthorization().hasReadAccess(userGroup, sitegroup) == inOut)
					result.add(siteGroups.get(i));					
			} catch (ResourceNotFoundException e) {}
		}
		return result;
	}
	public ContentTopic getStream() throws Exception
	{
		ContentTopic result = new ContentTopic();
		result.setDescription("Site group query");
		result.setName("sitegroupquery");
		return result;
	}
	private static WebContentList convert(ResourceList sitegroups)
	{
		WebContentList result = new WebContentList();
		for (int i=0;i<sitegroups.size();i++)
			result.add(convert((SiteGroup)sitegroups.get(i)));
		return result.sortByDescription(true);
	}
	private static WebContent convert(SiteGroup sitegroup)
	{
		WebContent result = new WebContent();
		result.assign(sitegroup);
		// The public, category and polygon attributes go into the content key so the page can read
		// them with each entry.
		result.getKey().addPart("ispublic",sitegroup.isPublic());
		result.getKey().addPart("category",sitegroup.getCategoryAsString());
		result.getKey().addPart("ispolygon",sitegroup.isPolygon());
		return result;
	}
}
