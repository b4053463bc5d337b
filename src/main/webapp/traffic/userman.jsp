<%@ page contentType="text/html; charset=UTF-8"
	import="bias.security.Group, bias.security.User, com.wellalin.htmlutils.HTMLRenderer, com.wellalin.htmlutils.HTMLTable,
		com.wellalin.traffic.TrafficServerSecuredResource, com.wellalin.traffic.TrafficServerSecurityBroker, com.wellalin.traffic.WimnetWebHelper,
		com.wellalin.traffic.tagext.LanguageLabel, com.wellalin.traffic.tagext.laf.SecuredResourceSelectorWidget,
		com.wellalin.traffic.tagext.laf.UserGroupSelector" %>
<%--
  User management (userman), included by ip.jsp: the user groups (UserGroupSelector, with "All users")
  and the users of the group that _groupname names (the group parameter of add_user2), all users
  without one, each linking to userman_user; for a group also the permissions of its resources and
  the data sources it owns (SecuredResourceSelectorWidget).
--%>
<%
	User user = WimnetWebHelper.getUser(request);
	TrafficServerSecurityBroker security = WimnetWebHelper.getWimnetService().getSecurityBroker();
	String groupname = request.getParameter("_groupname");
	Group group = groupname != null && groupname.length() > 0 ? security.getUserGroup(groupname) : null;
	UserGroupSelector groups = new UserGroupSelector(user);
	groups.options.addAllUsers = true;
	groups.options.selected = groupname;
	HTMLRenderer.render(out, groups.toSelector("_groupname", security.getAllUserGroups(null)));
	SecuredResourceSelectorWidget widget = new SecuredResourceSelectorWidget(user,
		group != null ? group.getDescription() : LanguageLabel.getMessage(1431, user), security);
	boolean canEditUsers = security.hasWriteAccess(user, TrafficServerSecuredResource.USER_MANAGEMENT);
	HTMLRenderer.render(out, widget.toUserList(security.getUsers(group != null ? group.getName() : null, true, true), canEditUsers,
		group != null ? group.getName() : null));
	if (group != null) {
		HTMLRenderer.render(out, widget.showAllResourcesTable(group));
		HTMLTable datasources = widget.toDatasourcesTable(group);
		if (datasources != null)
			HTMLRenderer.render(out, datasources);
	}
%>
