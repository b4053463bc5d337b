/*
 * Builds HTML select drop-downs listing a user's station groups, grouped into optgroups by
 * category, by year or by region. A caller creates one instance, tunes the shared options object,
 * then calls one print method. Each print method fetches groups from the service, may overwrite
 * options.noselection and printStationsNotIngroup, and builds the select through newHTMLSelect.
 * That method places the optional no-selection entry and the virtual station entries before any
 * group. toSelect then adds one optgroup per category through addCategory, plus a final optgroup
 * for private groups; the preselected entry is matched by name, ignoring case, against
 * options.selectedGroupname.
 */
package com.wellalin.traffic.tagext.laf;

import bias.security.User;

import com.wellalin.htmlutils.HTMLSelect;
import com.wellalin.traffic.WimnetServiceImpl;
import com.wellalin.traffic.WimnetWebHelper;
import com.wellalin.traffic.common.RegionalHierarchy;
import com.wellalin.traffic.common.SiteGroup;
import com.wellalin.traffic.common.SiteGroupList;
import com.wellalin.traffic.common.StationGroupCategory;
import com.wellalin.traffic.common.VirtualStationGroup_AllStations;
import com.wellalin.traffic.common.VirtualStationGroup_StationsWithoutAGroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;

public class StationGroupSelect {
  
  /**
   * Returns the text after a leading "-D", e.g. "-D3" gives "3"; any other id gives null. id must
   * not be null.
   */
  public static final String getRegionParentLevel(String id) {
    if (id.startsWith("-D")) {
      return id.substring("-D".length());
    }
    return null;
  }

  private WimnetServiceImpl svc = null;
  public final StationGroupSelectOptions options;
  
  public StationGroupSelect(User user, String selectName) {
    this.options = new StationGroupSelectOptions(user);
    options.htmlName = selectName;
    svc = WimnetWebHelper.getWimnetService();
  }
  
  /**
   * Ready-made select that starts with the "please select" prompt and preselects defaultsg.
   */
  public static StationGroupSelect createAsWimnetSelectSiteGroup(User user, String name, String defaultsg) {
    StationGroupSelect result = new StationGroupSelect(user, name);
    result.setNoselection(NoSelection.PLEASE_SELECT);
    result.setSelectedGroupName(defaultsg);
    return result;
  }
  
  public void setSelectedGroupName(String value) {
    options.selectedGroupname = value;
  }
  

  
  /**
   * Stores only the numeric code; NoSelection.fromCode turns it back into a kind when the select
   * is built.
   */
  public void setNoselection(NoSelection value) {
    options.noselection = value.code;
  }
  public void setShowprivate(boolean value) {
    options.showPrivate = value;
  }
  
  public void setOnchange(String value) {
    options.onchange = value;
  }
  
  /**
   * Forces no leading no-selection entry and passes null categories, so toSelect lists the groups
   * under every category of the user.
   */
  public HTMLSelect printGroups(SiteGroupList stationGroups) throws Exception {
    options.noselection = NoSelection.NONE.code;
    return toSelect(stationGroups, null);
  }
  
  //where no category is given, all categories of the user are printed
  public HTMLSelect print(StationGroupCategory ... sgSelectedCategories) throws Exception {
    StationGroupCategory[] sgSelected = null;
    if (sgSelectedCategories==null || sgSelectedCategories.length==0) {
      sgSelected = svc.getPs().getPsSitegroup().getStationGroupCategories(options.user);
    }
    else sgSelected = sgSelectedCategories;
    
    SiteGroupList stationGroups = svc.getSecurityBroker().getUserStationGroups(
      options.user, true, options.showPrivate);
    
    return toSelect(stationGroups, sgSelected);
  }
  /**
   * Builds an option label from an optional "name: ", the description and an optional "
   * [clientId]" added only when a survey client id exists; with both flags, name A12, description
   * North and client C7 give "A12: North [C7]".
   */
  public static class StationGroupInfoFormatter implements Function<SiteGroup, String> {
    
    public boolean addClientNameToLabel = false;
    public boolean addProjectNameToLabel = false;
    
    @Override
    public String apply(SiteGroup sg) {
      StringBuilder text = new StringBuilder();
      if (addProjectNameToLabel) {
        text.append(sg.getName());
        text.append(": ");
      }
      text.append(sg.getDescription());
      if (addClientNameToLabel) {
        if (sg.getSurveyClientID() != null) {
          text.append(" [");
          text.append(sg.getSurveyClientID());
          text.append("]");
        }
      }
      return text.toString();
    }
  }
  /**
   * Shared state read by every builder method; several print methods overwrite noselection and
   * printStationsNotIngroup, so those values persist into later calls on the same instance.
   */
  public static class StationGroupSelectOptions extends WidgetOptions {
    private StationGroupSelectOptions(User user) {
      super(user);
    }
    public String htmlName;
    public final StationGroupInfoFormatter infoFormatter = new StationGroupInfoFormatter();
    /**
     * CSS classes read by addOption by index: 0 public, 1 non-public, 2 public and registered;
     * entries start null.
     */
    public String[] styleForPublicPrivateRegistered = new String[3];
    
    public String selectedGroupname;
    public int size = -1;
    /**
     * Holds a NoSelection code; -1 is NONE, so by default no leading entry is added.
     */
    private int noselection = -1;
    public void setNoSelection(NoSelection selection) { noselection = selection.code; }
    public boolean showPrivate = false;
    public String onchange = null;
    public boolean printAllStations = false;
    public boolean printStationsNotIngroup = false;
    /**
     * addCategory skips groups whose year is below this; -1 keeps any group whose year is -1 or
     * more.
     */
    public int sinceYear = -1;
  }
  
  public static enum NoSelection {
    /**
     * The PLEASE_SELECT and USE_MSG codes double as message ids for the prompt text.
     */
    BLANK_ITEM(-2), NONE(-1), PLEASE_SELECT(491), USE_MSG(0);
    public final int code;
    NoSelection(int c) { code = c; }
    /**
     * Maps a stored code back to a kind: 491 is PLEASE_SELECT, any other code of 0 or more is
     * USE_MSG with that code as message id, -1 is NONE, and anything below -1 is BLANK_ITEM; e.g.
     * 316 yields USE_MSG.
     */
    public static NoSelection fromCode(int c) {
      if (c==PLEASE_SELECT.code) return PLEASE_SELECT;
      else if (c>=USE_MSG.code) return USE_MSG;
      else if (c==NONE.code) return NONE;
      else return BLANK_ITEM;
    }
  }

  /**
   * A null category array means every category of the user. Each category list gets its registered
   * flags set first, because addCategory styles options by them.
   */
  private HTMLSelect toSelect(
    SiteGroupList stationGroups, StationGroupCategory[] sgSelectedTypeNames) throws Exception {
    
    HTMLSelect result = newHTMLSelect();
    
    // Collect all the private groups into a sublist 
    SiteGroupList privateGroups = new SiteGroupList();
    // When any private group exists, the category optgroups leave private groups out and they
    // appear once, in the final optgroup labelled by message 479.
    for (SiteGroup sg : stationGroups) {
      if (sg.isPrivate()) privateGroups.add(sg);
    }
    
    StationGroupCategory[] sgAllTypes = svc.getPs().getPsSitegroup().getStationGroupCategories(options.user);
    
    if (sgSelectedTypeNames==null) {
      for (int i=0; i<sgAllTypes.length; i++) {
        SiteGroupList sglist = stationGroups.getCategory(sgAllTypes[i]);
        svc.getApplicationCustomizationFactory().getStationBusinessRules().setIsRegistered(sglist);

        addCategory(sgAllTypes[i].getDescription(), sglist, privateGroups.size() > 0, result);
      }
    }
    else for (int i=0; i<sgSelectedTypeNames.length; i++) {
      SiteGroupList sglist = stationGroups.getCategory(sgSelectedTypeNames[i]);
      svc.getApplicationCustomizationFactory().getStationBusinessRules().setIsRegistered(sglist);
      
      addCategory(sgSelectedTypeNames[i].getDescription(), sglist, privateGroups.size() > 0, result);
    }
    // Add a category for private groups
    if (privateGroups.size() > 0)
    {
      addCategory(options.getMessage(479), privateGroups, false, result);
    }
    
    return result;
  }  

  private void addOptionalNoSelection(HTMLSelect result) {
    
    NoSelection noselection = NoSelection.fromCode(options.noselection);
    
    if (noselection==NoSelection.PLEASE_SELECT) {
      // A null item whose label is message 491, never preselected.
      result.addNullItem(options.getMessage(options.noselection), false);
    }
    else if (noselection==NoSelection.USE_MSG) {
      // A pseudo group named "_" labelled by the stored message id, selected when
      // selectedGroupname is "_".
      SiteGroup nositegroup = new SiteGroup();
      nositegroup.setName("_");
      nositegroup.setDescription(options.getMessage(options.noselection));
      result.addItem(nositegroup.getName(), 
        nositegroup.getDescription(), isSelected(nositegroup.getName(), options.selectedGroupname));
    }
    else if (noselection == NoSelection.BLANK_ITEM){
      // An empty value and label, selected only when selectedGroupname is the empty string.
      SiteGroup nositegroup = new SiteGroup();
      nositegroup.setName("");
      nositegroup.setDescription("");
      result.addItem(nositegroup.getName(), 
        nositegroup.getDescription(), isSelected(nositegroup.getName(), options.selectedGroupname));
    }
  }  

  /**
   * Adds one optgroup for rl, or nothing and null when rl is empty. rl is sorted in place, so the
   * caller's list changes order. Groups below sinceYear, and private ones when
   * excludePrivateGroups is set, are skipped; if all are skipped the optgroup is still added,
   * empty.
   */
  public HTMLSelect.HTMLOptGroup addCategory(String description, 
    SiteGroupList rl, boolean excludePrivateGroups, HTMLSelect out) throws Exception {
    
    if (rl.size() == 0) return null;
    
    rl.sort();
    
    ArrayList<String> names = new ArrayList<String> ();
    ArrayList<String> values = new ArrayList<String> ();  
    ArrayList<String> styles = new ArrayList<String> ();
    
    boolean exclude = true;
    for (int j = 0; j < rl.size(); j++) {
      SiteGroup sg = rl.getGroup(j);
      if (sg.getYear() >= options.sinceYear) {
      
        exclude = excludePrivateGroups && sg.isPrivate();

        if (!exclude) {
          names.add(sg.getName());
          values.add(sg.getDescription());
          // Registered wins over private: a registered private group gets "grpreg", and a group
          // that is neither gets no class.
          styles.add(sg.isRegistered() ? "grpreg" : sg.isPrivate() ? "grprivate" : null);
        }
      }
    }
    
    return out.addOptGroup(description, names, values, styles, options.selectedGroupname);
    
  }

  
  
  /**
   * Years are sorted ascending and walked backwards, so years 2019, 2021 and 2020 give optgroups
   * 2021, 2020, 2019; the groups within a year are styled by addOption from
   * styleForPublicPrivateRegistered.
   */
  public void addYearSubCategories(SiteGroupList rl, HTMLSelect out) {
    
    List<Integer> years = rl.getYears();
    Collections.sort(years);
      
    for (int i=years.size()-1; i>=0; i--) {
      int year = years.get(i);
      SiteGroupList sgYears = rl.getByYear(year).sortByDescription(true);
      
      HTMLSelect.HTMLOptGroup og = out.addOptGroup(Integer.toString(year));
      for (int j=0; j < sgYears.size(); j++) {
        addOption(sgYears.getGroup(j), options.selectedGroupname, options.styleForPublicPrivateRegistered, og);
      }
    }      
  }

  
  /**
   * Only report-category groups, with a blank leading entry; the group fetch passes true as its
   * third argument regardless of options.showPrivate.
   */
  public HTMLSelect printJustReportCategory() throws Exception {
    SiteGroupList stationGroups = svc.getSecurityBroker().getUserStationGroups(
      options.user, true, true);
    
    options.printStationsNotIngroup = false;
    options.noselection = NoSelection.BLANK_ITEM.code;
    return toSelect(stationGroups, 
      new StationGroupCategory[] {StationGroupCategory.reprt});
  }
  

  /**
   * Job category groups, grouped by year with the newest year first.
   */
  public HTMLSelect printJustJobCategory() throws Exception {

    // Must be set before newHTMLSelect, which reads it to add the leading entry.
    options.noselection = NoSelection.BLANK_ITEM.code;

    SiteGroupList sglistjobs = getJustJobCategory();


    HTMLSelect sg_jobs = newHTMLSelect();
    addYearSubCategories(sglistjobs, sg_jobs);  

    return sg_jobs;
  }

  //job category groups from sinceYear on
  public SiteGroupList getJustJobCategory() throws Exception {
    SiteGroupList stationGroups = svc.getSecurityBroker().getUserStationGroups(
      options.user, true, options.showPrivate);

    return stationGroups.getCategory(StationGroupCategory.job)
      .getAtLeastYear(options.sinceYear);
  } 

  public HTMLSelect printJustPrimaryRegionCategory(boolean addAllGroupsInDistrictsOption) 
    throws Exception {
    RegionalHierarchy hierarchy 
      = svc.getApplicationCustomizationFactory().getRegionalHierarchy();

    int primaryRegionLevel = hierarchy.getPrimaryRegionalLevel();
    List<RegionalHierarchy.RegionDefinition> primaryRegionDefs 
      = hierarchy.getRegionDefinitionsAtLevel(primaryRegionLevel);


    // The regional structure is used only when the primary level has definitions and its first one
    // is not top level; otherwise the plain region category list is built with a blank leading
    // entry.
    if (primaryRegionDefs.size() > 0 && !primaryRegionDefs.get(0).isTopLevel()) {
      SiteGroupList stationGroups = svc.getPs().getPsSitegroup()
        .getSiteGroupsByCategory(options.user, false, 
          StationGroupCategory.regn);
      // Assume the categories form a strict hierarchy, where the parent 
      // category is always one level higher in the hierarchy than the 
      // subcategory.


      String districtLevelName = hierarchy.getRegionLevelName(
        primaryRegionLevel+1);

      RegionOptGroupStructure regionOptGroupStructure = new RegionOptGroupStructure(
        stationGroups, primaryRegionDefs, districtLevelName);

      HTMLSelect select = newHTMLSelect();
      // This branch keeps whatever noselection and printStationsNotIngroup are currently in
      // options.
      regionOptGroupStructure.addAsHTMLOptGroup(select, 
        addAllGroupsInDistrictsOption, options.selectedGroupname);

      return select;
    }
    else {
      SiteGroupList stationGroups = svc.getSecurityBroker()
        .getUserStationGroups(options.user, true, false);

      options.printStationsNotIngroup = false;
      options.noselection = NoSelection.BLANK_ITEM.code;
      return toSelect(stationGroups, 
        new StationGroupCategory[] {StationGroupCategory.regn});
    }
  }

  /**
   * Leading entries come in a fixed order: the no-selection entry, then all stations (message
   * 1834), then stations without a group (message 316); each virtual entry is selected when its
   * name matches selectedGroupname.
   */
  private HTMLSelect newHTMLSelect() {
    
    HTMLSelect result = new HTMLSelect(options.htmlName);
    if (options.onchange!=null) result.getActions().setOnChange(options.onchange);
    if (options.size>0) result.setSize(options.size);
    
    addOptionalNoSelection(result);
    if (options.printAllStations) {
      VirtualStationGroup_AllStations group = 
        new VirtualStationGroup_AllStations(options.getMessage(1834));
      result.addItem(group.getName(), group.getDescription(), 
        isSelected(group.getName(), options.selectedGroupname));
    }

    if (options.printStationsNotIngroup) {
      VirtualStationGroup_StationsWithoutAGroup group =
        new VirtualStationGroup_StationsWithoutAGroup(options.getMessage(316));
      result.addItem(group.getName(), 
        group.getDescription(), isSelected(group.getName(), options.selectedGroupname));
    }

    result.setStyleClass(options.styleClass);
    return result;
  }


  public HTMLSelect printExceptPrimaryRegionCategory() throws Exception {
    return printExceptPrimaryRegionCategory(NoSelection.BLANK_ITEM.code);
  }

  
  /**
   * noSelectionID is stored as is and read through NoSelection.fromCode, so e.g. 316 shows message
   * 316 as a leading "_" entry.
   */
  public HTMLSelect printExceptPrimaryRegionCategory(int noSelectionID) throws Exception {

    StationGroupCategory[] sgAllTypes = svc.getPs().getPsSitegroup()
      .getStationGroupCategories(options.user);

    
    // The array is sized to the full list and then trimmed to the categories other than regn.
    StationGroupCategory[] sgAllExceptionPRG = new StationGroupCategory[sgAllTypes.length];
    int xI = 0;
    for (int i = 0; i < sgAllTypes.length; i++) {
      if (sgAllTypes[i] != StationGroupCategory.regn) {
        sgAllExceptionPRG[xI] = sgAllTypes[i];
        xI++;
      }
    }
    // E.g. categories regn, job, reprt leave xI at 2, and the array becomes job, reprt.
    sgAllExceptionPRG = Arrays.copyOf(sgAllExceptionPRG, xI);
    SiteGroupList stationGroups = 
      svc.getSecurityBroker().getUserStationGroups(
        options.user, true, options.showPrivate);
    options.printStationsNotIngroup = false;
    options.noselection = noSelectionID;
    return toSelect(stationGroups, sgAllExceptionPRG);
  }
  
  /**
   * Lists categories rather than groups: the value is the enum name, the label its description,
   * and only the entry identical to selected is preselected; null entries are skipped, and the
   * leading entries from newHTMLSelect still come first.
   */
  public HTMLSelect toCategorySelect(StationGroupCategory[] list, StationGroupCategory selected) {
    HTMLSelect result = newHTMLSelect();
    
    for (int i=0; i<list.length; i++) {
      if (list[i]==null) continue;
      result.addItem(list[i].name(), list[i].getDescription(), list[i] == selected);
    }
    
    return result;
  }
  
  private void addOption(SiteGroup sg, String selectedValue, 
    String[] cssForPublicPrivateRegistered, HTMLSelect.HTMLOptGroup og) 
  {
    
    // The array must have at least three entries.
    String cssClass = null;
    if (sg.isPublic()) cssClass = sg.isRegistered() 
      ? cssForPublicPrivateRegistered[2] 
      : cssForPublicPrivateRegistered[0];
    else cssClass = cssForPublicPrivateRegistered[1];
    
    
    HTMLSelect.HTMLSelectItem item = og.addItem(sg.getName(), 
      options.infoFormatter.apply(sg), isSelected(sg.getName(), selectedValue));

    // The hover title joins the name and the survey client id, e.g. "A12: C7".
    if (sg.getSurveyClientID()!=null) {
      StringBuilder title = new StringBuilder(sg.getName());
      title.append(": ").append(sg.getSurveyClientID());
      item.setTitle(title.toString());
    }
    item.setStyleClass(cssClass);
  }
  
    /**
     * Compares names ignoring case; a null selectedValue gives false, and a null value throws
     * inside the try and also ends as false.
     */
    private boolean isSelected(String value, String selectedValue) {
      try { return value.equalsIgnoreCase(selectedValue); }
      catch (Exception ex) { 
        if (value!=null && value.equals("") && selectedValue==null) return true;
        else return false; 
      }
    }  

}
