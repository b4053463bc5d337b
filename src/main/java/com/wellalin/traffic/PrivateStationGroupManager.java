package com.wellalin.traffic;

import bias.security.User;

import com.wellalin.traffic.common.SiteGroup;
import com.wellalin.traffic.common.StationGroupCategory;
import com.wellalin.traffic.common.TimeUtils;

/**
 * Hands out per-user site groups reserved for system features, found by a description built from
 * the user name and enum id.
 */
public class PrivateStationGroupManager {
  public enum SystemPrivateStationGroup {
    stationfinder, /* Private group for pr reports to operate on the stationfinder */ 
    stationfinderARC, /* Private group for pr reports to operate on the stationfinder for arc traffic */
    cpr; /* Private group for Custom Program Reports */
    
    public String getId() { return this.name(); }
  }

  private WimnetServiceImpl service;
  private User user;
  protected PrivateStationGroupManager(User user,  WimnetServiceImpl service) throws NullPointerException {
    // Called only to throw NullPointerException at construction rather than on first use.
    user.getName(); // fails fast on a null user
    this.user = user;
    this.service =service;
  }

  public SiteGroup getForStationFinder(boolean clearFirst) throws Exception {
    return getOrCreatePrivateGroup(SystemPrivateStationGroup.stationfinder, clearFirst);
	}

  public SiteGroup getForCustomReporting(boolean clearFirst) throws Exception {
    return getOrCreatePrivateGroup(SystemPrivateStationGroup.cpr, clearFirst);
  }
  /**
   * Example: user "jdoe" and cpr give "jdoe_cpr"; this is stored as the group description, not its
   * name.
   */
  private String createName(SystemPrivateStationGroup privateGroupId) { return this.user.getName() + "_" + privateGroupId.getId(); }

  public String getNameForArcStationFinder() throws Exception {
    return createName(SystemPrivateStationGroup.stationfinderARC);
  }
  /**
   * Any failure to look up (or to clear) the group is treated as absent, and a new group is
   * created with a fresh numeric name from service.uniqueId().
   */
  private SiteGroup getOrCreatePrivateGroup(SystemPrivateStationGroup privateGroupId, boolean clearFirst) throws Exception {
    String privateGroupName = createName(privateGroupId);
    SiteGroup result = null;
    try {
      result = service.getPs().getPsSitegroup().getSiteGroupByDescription(privateGroupName);
      if (clearFirst) {
        // Clearing goes by the stored group name, which differs from the description used for
        // lookup.
        service.getPs().getPsSitegroup().removeAllStationsFromGroup(this.user, result.getName());
      }
    } catch (Exception ex) {
      result = new SiteGroup();
      result.setCategory(StationGroupCategory.reprt);
      result.setName(Long.toString(service.uniqueId()));
      result.setDescription(privateGroupName);
      result.setIspublic(false);
      result.setOwner(this.user.getName());
      result.setYear(TimeUtils.currentYear());
      service.getPs().getPsSitegroup().addSiteGroup(user, result);
    }
    return result;
  }
  public void clearAll() throws Exception {
    for (SystemPrivateStationGroup psg : SystemPrivateStationGroup.values()) {
      // Looks the group up by its description, then clears it by the stored group name.
      SiteGroup group;
      try {
        group = service.getPs().getPsSitegroup().getSiteGroupByDescription(this.createName(psg));
      } catch (Exception ex) {
        continue; // group not created for this user
      }
      service.getPs().getPsSitegroup().removeAllStationsFromGroup(this.user, group.getName());
    }
  }
	
}
