/*
 * Builds an HTML select of users sorted by a shared helper. Each option's value is the user name
 * and its label reads "lastname, firstname". A no-user item comes first unless options.addNoUser
 * is turned off.
 */
package com.wellalin.traffic.tagext.laf;

import bias.security.User;
import bias.security.UserList;

import com.wellalin.htmlutils.HTMLSelect;

import java.util.List;

public class UserSelectorWidget
{
	public final UserSelectorWidgetOptions options;

	public UserSelectorWidget(User user)
	{
		this.options = new UserSelectorWidgetOptions(user);
	}

	public HTMLSelect toSelect(UserList _users)
	{
		List<User> users = SecuredResourceSelectorWidget.toSortedUsers(_users);
		HTMLSelect result = new HTMLSelect();
		if(options.addNoUser)
			result.addNullItem(true);
		for(User u : users)
		{
			result.addItem(u.getName(), u.getLastname() + ", " + u.getFirstname(), false);
		}
		return result;
	}

	public class UserSelectorWidgetOptions extends WidgetOptions
	{
		private UserSelectorWidgetOptions(User u) {super(u);}
		public boolean addNoUser = true;
	}
}
