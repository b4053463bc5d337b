/*
 * Builds the HTML tables for a security administration page: a resource grid with read and write
 * checkboxes for one group, a list of a group's data sources, and user lists, either flat or split
 * by region group. The data comes from the TrafficServerSecurityBroker, and most labels come from
 * numbered messages in the user's language via options or LanguageLabel. The generated checkboxes
 * and the delete button call grantRead, revokeRead, grantWrite, revokeWrite and deleteSelected,
 * which script on the page must define.
 */
package com.wellalin.traffic.tagext.laf;

import bias.security.Group;
import bias.security.GroupList;
import bias.security.Resource;
import bias.security.ResourceList;
import bias.security.User;
import bias.security.UserList;

import com.wellalin.htmlutils.CSS_Constants;
import com.wellalin.htmlutils.HTMLAnchor;
import com.wellalin.htmlutils.HTMLInput;
import com.wellalin.htmlutils.HTMLSelect;
import com.wellalin.htmlutils.HTMLTable;
import com.wellalin.htmlutils.HTMLTableRow;
import com.wellalin.traffic.TrafficServerSecurityBroker;
import com.wellalin.traffic.UserPreferences;
import com.wellalin.traffic.processor.DataSource;
import com.wellalin.traffic.tagext.LanguageLabel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SecuredResourceSelectorWidget
  {
  private final SecuredResourceSelectorWidgetOptions options;
  private final TrafficServerSecurityBroker security;
  /**
   * Description of the group being shown; it is inserted into the table captions.
   */
  private final String userGroupdesc;
  
  public SecuredResourceSelectorWidget (User user, String userGroupdesc, TrafficServerSecurityBroker security)
    {
    options = new SecuredResourceSelectorWidgetOptions (user);
    this.userGroupdesc = userGroupdesc;
    this.security = security;
    }
  
  public HTMLTable showAllResourcesTable (Group group)
    throws Exception
    {
    // Alternates the row classes: the first data row gets tddataoff and the second tddataon. The
    // flag carries on across both sections, so the striping is not reset after the subtitle row.
    boolean dataOn = true;
    final HTMLTable t = new HTMLTable (
                                    new String [] {
                                                  options.getMessage (261),
                                                  options.getMessage (217),
                                                  options.getMessage (1738),
                                                  options.getMessage (1434),
                                                  options.getMessage (428)
                                                  }
                                    );
      t.setCaption (LanguageLabel.getMessage (1433, options.user, userGroupdesc)).setStyleClass ("tdtitle");
      t.setStyleClass ("tablelist");
      
      t.getHeaderRow (0).setStyleClass ("tdsubtitle");
      ResourceList res_NonSG_System = security.getResourcesOfType (TrafficServerSecurityBroker.TrafficServerResourceType.systemDefined);
      HTMLTableRow tr = null;
      for (int i = 0; i < res_NonSG_System.size (); i++)
        {
        final Resource r = res_NonSG_System.get (i);
        tr = t.addBodyRow ();
        tr.setStyleClass (dataOn ? "tddataoff" : "tddataon");
        dataOn = !dataOn;
        addToRow (r, group, tr);
        }
      final ResourceList res_NonSG_NonSystem = security.getResourcesOfType (TrafficServerSecurityBroker.TrafficServerResourceType.otherData);
      // The otherData subtitle row is added only when such resources exist. With none, the table
      // holds just the system-defined rows.
      if (res_NonSG_NonSystem.size () > 0)
        {
        tr = t.addBodyRow ();
        tr.setStyleClass ("tdsubtitle");
        tr.setColSpan (options.getMessage (1772));
        for (int i = 0; i < res_NonSG_NonSystem.size (); i++)
          {
          final Resource r = res_NonSG_NonSystem.get (i);
          tr = t.addBodyRow ();
          tr.setStyleClass (dataOn ? "tddataoff" : "tddataon");
          dataOn = !dataOn;
          addToRow (r, group, tr);
          }
        }
      // Every body cell in column 0 is styled as a subtitle, including the resource names and the
      // otherData title row.
      t.columnOperations (0).setBodyStyleClass ("tdsubtitle");
    return t;
    }
  
  /**
   * Fills five cells in header order: name, description, action list, read checkbox and write
   * checkbox.
   */
  private void addToRow (Resource r, Group group, HTMLTableRow tr)
    throws Exception
    {
    tr.getCell (0).setValue (r.getName ());  
    tr.getCell (1).setValue (r.getDescription ());
    final TrafficServerSecurityBroker.RegisteredActionId [] actionIds = security.getActionIdsForResource (r.getName ());
    // Cell 2 stays empty when no action ids are registered for the resource.
    if (actionIds.length > 0)
      {
      final HTMLSelect s = toActionIdHTMLSelect (actionIds);
      tr.getCell (2).setValue (s);
      }
    HTMLInput cbRead = null;
    // Each checkbox shows the current access, and clicking it calls the opposite operation. A
    // group with read access gets a checked box that calls revokeRead('name'). The resource name
    // is placed inside the quotes as it is.
    if (security.hasReadAccess (group, r))
      {
      cbRead = HTMLInput.newCheckbox (null, null, true);
      cbRead.getActions ().setOnClick ("revokeRead('" + r.getName () + "')");
      }
    else
      {
      cbRead = HTMLInput.newCheckbox (null, null, false);
      cbRead.getActions ().setOnClick ("grantRead('" + r.getName () + "')");
      }
    tr.getCell (3).setValue (cbRead);
    HTMLInput cbWrite = null;
    if (security.hasWriteAccess (group, r))
      {
      cbWrite = HTMLInput.newCheckbox (null, null, true);
      cbWrite.getActions ().setOnClick ("revokeWrite('" + r.getName () + "')");
      }
    else
      {
      cbWrite = HTMLInput.newCheckbox (null, null, false);
      cbWrite.getActions ().setOnClick ("grantWrite('" + r.getName () + "')");
      }
    tr.getCell (4).setValue (cbWrite);
    tr.getCell (0).getCellStyle ().textStyle.setTextAlign (CSS_Constants.left);
    tr.getCell (3).getCellStyle ().textStyle.setTextAlign (CSS_Constants.center);
    tr.getCell (4).getCellStyle ().textStyle.setTextAlign (CSS_Constants.center);
    }
  
  /**
   * Splits the ids into an "Actions" and a "Screens" option group, with each id used as both label
   * and value. A true isActionOrScreen counts as an action, and an empty group is left out.
   */
  private HTMLSelect toActionIdHTMLSelect (TrafficServerSecurityBroker.RegisteredActionId [] actionIds)
    {
    final ArrayList<String> actions = new ArrayList<>();
    final ArrayList<String> screens = new ArrayList<>();
    for (TrafficServerSecurityBroker.RegisteredActionId actionId : actionIds)
      if (actionId.isActionOrScreen ())
        actions.add (actionId.getActionId ());
      else
        screens.add (actionId.getActionId ());
    final HTMLSelect s = new HTMLSelect ();
    if (actions.size () > 0)
      s.addOptGroup ("Actions", actions, actions, null, null);
    if (screens.size () > 0)
      s.addOptGroup ("Screens", screens, screens, null, null);
    return s;
    }
  
  /**
   * Returns null when the group has no data sources, so callers must check for null before
   * rendering.
   */
  public HTMLTable toDatasourcesTable (Group group)
    throws Exception
    {
    final List<DataSource> dsList = security.getDatasourcesForGroup (group);
    HTMLTable dsTable = null;
    if (dsList.size () > 0)
      {
      dsTable = new HTMLTable (new String [] {options.getMessage (169), options.getMessage (217), options.getMessage (1602) } );
      dsTable.setCaption (LanguageLabel.getMessage (2014, options.user, userGroupdesc));
      for (DataSource ds: dsList)
        {
        final HTMLTableRow row = dsTable.addBodyRow ();
          final HTMLAnchor a = ViewStationHTMLAnchor.viewDatasource (ds.getProps ().getId (), ds.getProps ().getDescription ());
        // An archived source shows message 1602, the same text as the third column header; any
        // other source leaves that cell empty.
        row.setCellValues (new Object [] {ds.getProps ().getYear (), a, ds.getProps ().isArchived () ? options.getMessage (1602) : null });
        }
      StatusIcons.applyTableStyling (dsTable, true);
      }
    return dsTable;
    }
  
  /**
   * Builds one section per region group: a blank spacer row before every section except the first,
   * a title row with the region description, and then that region's users sorted by last name. A
   * user in several regions appears in each of them, and a user in no region is not listed.
   */
  public HTMLTable toUserListGroupByRegion (UserList userList, boolean canEditUsers, String userGroupname)
    throws Exception
    {
    final HTMLTable result = newTable ();
    result.getHeaderRow (0).setStyleClass ("tdsubtitle");
    final GroupList regionGroups = security.getAllUserGroups (TrafficServerSecurityBroker.UserGroupType.region);
    for (int i = 0; i < regionGroups.size (); i++)
      {
      if (i > 0)
        {
        HTMLTableRow rw = result.addBodyRow ();
        rw.setStyleClass ("tddataoff");
        rw.setColSpan ("&nbsp;");
        }
      HTMLTableRow titleRow = result.addBodyRow ();
        titleRow.setColSpan (regionGroups.get (i).getDescription ());
        titleRow.setStyleClass ("tdsubtitle");
      UserList usersInRegion = filter (userList, regionGroups.get (i));
      addUsersToTable (result, usersInRegion, canEditUsers, userGroupname);
      }
    // Only user rows are left without a class, so they get tddataon while the spacer and title
    // rows keep their own classes.
    for (int i = 0; i < result.numberOfBodyRows (); i++)
      if (result.getBodyRow (i).getStyleClass () == null)
        result.getBodyRow (i).setStyleClass ("tddataon");
    return result;
    }
  
  /**
   * Membership is checked by the group's name in each user's group list, not by object identity.
   */
  private UserList filter (UserList users, Group grp)
    {
    UserList result = new UserList ();
    for (int i = 0; i < users.size (); i++)
      if (users.get (i).getGroups ().contains (grp.getName ()))
        result.add (users.get (i));
    return result;
    }
  
  /**
   * Eleven headers, with the first null over the checkbox column. They line up with cells 0 to 10
   * filled in addUserToRow.
   */
  private HTMLTable newTable ()
    {
    return new HTMLTable (null, options.getMessage (1), options.getMessage (17), options.getMessage (18), options.getMessage (1409), 
                                options.getMessage (2163), options.getMessage (2142), options.getMessage (19), options.getMessage (510), "Work Vehicle", "GCID");
    }

  public HTMLTable toUserList (UserList userList, boolean canEditUsers, String userGroupname)
    throws Exception
    {
    final HTMLTable result = newTable ();
    // The count in the caption is the size of the whole list passed in.
    result.setCaption (LanguageLabel.getMessage (1435, options.user, userGroupdesc) + " (" + userList.size () + ")");
    addUsersToTable (result, userList, canEditUsers, userGroupname);
    StatusIcons.applyTableStyling (result, true);
    
    // The delete button uses the same condition as the row checkboxes in addUserToRow, so it
    // appears only when those checkboxes do.
    if (canEditUsers && userGroupname != null)
      {
      final HTMLTableRow tr = result.addBodyRow ();
      final HTMLInput BnDelete = HTMLInput.newButton (options.getMessage (1430), "deleteSelected()");
      tr.setColSpan (BnDelete);
      tr.getCell (0).getCellStyle ().textStyle.setTextAlign (CSS_Constants.right);
      }
    return result;
    }
  
  private void addUsersToTable (HTMLTable result, UserList userList, boolean canEditUsers, String userGroupname)
    throws Exception
    {
    // Checkbox names follow the sorted order: cb_0, cb_1 and so on. They restart at cb_0 on each
    // call, so in toUserListGroupByRegion every region's boxes reuse the same names.
    final List<User> users = toSortedUsers (userList);
    for (int i = 0; i < users.size (); i++)
      addUserToRow (new UserPreferences (users.get (i)), result.addBodyRow (), canEditUsers, userGroupname, "cb_" + i);
    }
  
  private void addUserToRow (UserPreferences u, HTMLTableRow tr, boolean canEditUsers, String userGroupname, String cbName)
    {
      String username = UserPreferences.UserPreferencesFieldEnum.username.get (u);
      // The checkbox value is the username.
      if (canEditUsers && userGroupname != null)
        tr.getCell (0).setValue (HTMLInput.newCheckbox (cbName, username, false));
      tr.getCell (1).setValue (ViewStationHTMLAnchor.viewUser (username, username));
        // Administrators get a green background and a tooltip. A user whose sign-on status is
        // false then gets a red background, which overrides the green, so an administrator with
        // that status shows red.
        if (security.isAdmin (u.getUserObject ()))
          {
          tr.getCell (1).setTitle ("Administrator");
          tr.getCell (1).getCellStyle ().backgroundStyle.setBackgroundColor ("#E0FFE0");
          }
        if (!u.getSignonStatus ())
          tr.getCell (1).getCellStyle ().backgroundStyle.setBackgroundColor ("#FFE0E0");
      tr.getCell (2).setValue (UserPreferences.UserPreferencesFieldEnum.firstname.get (u));
      tr.getCell (3).setValue (UserPreferences.UserPreferencesFieldEnum.lastname.get (u));
      tr.getCell (4).setValue (UserPreferences.UserPreferencesFieldEnum.role.get (u));
      tr.getCell (5).setValue (UserPreferences.UserPreferencesFieldEnum.region.get (u));
      tr.getCell (6).setValue (UserPreferences.UserPreferencesFieldEnum.corpid1.get (u));
      tr.getCell (7).setValue (UserPreferences.UserPreferencesFieldEnum.email.get (u));
      tr.getCell (8).setValue (UserPreferences.UserPreferencesFieldEnum.phone.get (u));
      tr.getCell (9).setValue (UserPreferences.UserPreferencesFieldEnum.vehicleid.get (u));
      tr.getCell (10).setValue (UserPreferences.UserPreferencesFieldEnum.gcid.get (u));
    }
  
  
  /**
   * Copies the users into a list and sorts them by last name, ignoring case. Collections.sort is
   * stable, so users with equal last names keep their UserList order.
   */
  public static List<User> toSortedUsers (UserList users)
    {
    List<User> result = new ArrayList<>();
    for (int i = 0; i < users.size (); i++)
      result.add (users.get (i));
    Collections.sort (result, new SortUsersByLastName ());
    return result;
    }

  
  private static class SortUsersByLastName
  implements Comparator<User>
    {
    @Override
      public int compare (User o1, User o2)
        {
        // A null last name is treated as empty, so it sorts before every non-empty name.
        String ln1 = o1.getLastname ();
        if (ln1 == null)
          ln1 = "";
        String ln2 = o2.getLastname ();
        if (ln2 == null)
          ln2 = "";
      return ln1.compareToIgnoreCase (ln2);
      }
    }
  
  
  public class SecuredResourceSelectorWidgetOptions
  extends WidgetOptions
    {
    /**
     * The constructor is private, so only the enclosing widget creates these options.
     */
    private SecuredResourceSelectorWidgetOptions (User u)
      {super (u);}
    }
  }
