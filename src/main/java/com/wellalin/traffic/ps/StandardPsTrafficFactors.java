package com.wellalin.traffic.ps;

import bias.app.Application;
import bias.app.contman.ContentKey;
import bias.app.contman.ContentTopic;
import bias.app.contman.StreamNotFoundException;
import bias.app.contman.WebContent;
import bias.app.contman.WebContentList;
import bias.security.User;

import com.wellalin.traffic.ThrowWimnetException;
import com.wellalin.traffic.WimnetServiceImpl;
import com.wellalin.traffic.common.EstimationProfile;
import com.wellalin.traffic.common.EstimationProfileList;

/**
 * Saves and retrieves {EstimationProfile}s to/from the content management service
 *
 */
public class StandardPsTrafficFactors extends PsBase implements PsTrafficFactorsAndBands {

  /**
   * Name of the content-management topic that holds every profile; addStream creates it under this
   * name and every lookup resolves it by this name.
   */
  private static String STREAM_NAME = "volumeprofiles";

  // ----- variables -----
  private int streamid;

  @Override
  public void init(WimnetServiceImpl svc) throws Exception {
    super.service = svc;

    // If the topic is missing, it is created and then looked up again. When creation fails
    // (addStream returns -1), the second getTopic throws and init fails.
    try {
      streamid = super.service.getApplication().getServices().getContentManagementService().getTopic(STREAM_NAME).getId();
    } catch (StreamNotFoundException snfe) {
      addStream(svc.getApplication());
      streamid = super.service.getApplication().getServices().getContentManagementService().getTopic(STREAM_NAME).getId();
    }
  }

  @Override
  public void deletePeriod(User user, String periodName) throws Exception {
    // get all the content
    ContentKey key = new ContentKey();
    // Every item whose "period" key part equals the given value is deleted. The search is capped
    // at 10000 items, so only that many are removed per call.
    key.addPart("period", periodName);
    WebContentList list =
            super.getApplication().getServices().getContentManagementService().search(streamid, key, 10000);

    for (int i = 0; i < list.size(); i++) {
      WebContent wc = list.getContent(i);
      super.getApplication().getServices().getContentManagementService().deleteContentItem(streamid, wc.getId());
    }
  }

  @Override
  public void delete(User user, String name) throws Exception {
    // Only the first match by name is deleted. If nothing matches, getAsContent throws a not-found
    // exception before anything is deleted.
    WebContent wc = getAsContent(name).getContent(0);
    super.getApplication().getServices().getContentManagementService().deleteContentItem(streamid, wc.getId());
  }

  @Override
  public void update(User user, EstimationProfile profile) throws Exception {
    // An update is an add with updateIfExist set. An unnamed profile still gets a fresh name here
    // and is stored as new.
    add(user, profile, true);
  }

  @Override
  public void add(User user, EstimationProfileList results, boolean updateIfExist) throws Exception {
    for (int i = 0; i < results.size(); i++) {
      EstimationProfile profile = results.get(i);
      add(user, profile, updateIfExist);
    }
  }

  @Override
  public void add(User user, EstimationProfile profile, boolean updateIfExist) throws Exception {
    // find out if it is a new profile or is going to replace and old one
    boolean isNew = false;
    String currName = profile.getName();
    // A null or empty name marks a new profile. It is given a "vp_" name from uniqueName before
    // being stored, and the caller's object is changed.
    if (currName == null || currName.length() == 0) {
      isNew = true;
      profile.setNames(uniqueName(), profile.getStationGroupName());
    }

    EstimationProfile existing = null;
    if (!isNew) {
      // looks to see if we can find the same by that name
      try {
        existing = get(profile.getName());
      } catch (Exception e) {
      }
    }

    // Without updateIfExist an existing profile of the same name is refused, as
    // PsTrafficFactorsAndBands documents, instead of being overwritten.
    if (existing != null && !updateIfExist) {
      throwException("Traffic factor profile already exists", profile.getName());
    }

    WebContent newcontent = convert(profile);
    newcontent.setOwner(user.getName());
    newcontent.setShouldIndex(false);  // don't want the search engine to index pages
    if (existing == null) {
      getApplication().getServices().getContentManagementService().put(streamid, newcontent);
    } else {
      // The stored item's id is copied so that update replaces the existing item. If several items
      // share the name, the first search result is the one replaced.
      WebContent oldcontent = super.getApplication().getServices().getContentManagementService().
              search(streamid, profile.getName()).getContent(0);
      newcontent.setId(oldcontent.getId());
      getApplication().getServices().getContentManagementService().update(streamid, newcontent);
    }

  }

  @Override
  public EstimationProfileList getAll() throws Exception {
    return convert(getAllAsContent());
  }

  /**
   * Returns the volume profiles for a specific factor type (annual, seasonal, daily etc)
   * @param factorType the required FactorType
   * @return a List of EstimationProfiles with the requested factor type
   * @throws Exception on error
   */
  @Override
  public EstimationProfileList getProfiles(EstimationProfile.FactorType factorType) throws Exception {
    WebContentList data = getByFactorType(factorType);
    return convert(data);
  }

  /**
   * Returns the volume profiles for a specific factor type (annual, seasonal, daily etc) applicable in
   * a specific year
   * @param year the year identifier
   * @param factorType the required FactorType
   * @return a List of EstimationProfiles with the requested factor type
   * @throws Exception on error
   */
  @Override
  public EstimationProfileList getProfilesForYear(EstimationProfile.FactorType factorType, int year) throws Exception {
    // The year filter runs in memory, after every profile of the factor type has been loaded.
    return getProfiles(factorType).getForYear(year);
  }

  /**
   * Returns all the profiles belonging to a particular year
   * @param year the year
   * @return list of factors
   * @throws Exception on error
   */
  @Override
  public EstimationProfileList getByYear(int year) throws Exception {
    ContentKey key = new ContentKey();
    // Matches on the "_yearfrom" key part, so only profiles starting in that year are returned,
    // capped at 1000 results.
    key.addPart("_yearfrom", year);

    WebContentList list = super.getApplication().getServices().getContentManagementService().
            search(streamid, key, 1000);
    return convert(list);
  }

  @Override
  public WebContentList getAllAsContent() throws Exception {
    return getApplication().getServices().getContentManagementService().search(streamid);
  }

  @Override
  public EstimationProfile get(String name) throws Exception {
    try {
      // Any lookup or conversion failure is reported as profile-not-found. That call is expected
      // to throw, so the return null after it is a fallback only.
      return convert(getAsContent(name).getContent(0));
    } catch (Exception ex) {
      ThrowWimnetException.volumeProfileNotFound(name);
    }
    return null;
  }

  @Override
  public WebContentList getAsContent(String name) throws Exception {

    // Every error, including a failure to create the stream, is swallowed. An empty result and any
    // failure both end in the not-found exception.
    try {
      // the catch block will attempt to add the stream if it is not present
      // we don't want errors from the catch block to be thrown
      // but then if not found by name, throw an exception file not found
      try {
        WebContentList result = super.getApplication().getServices().getContentManagementService().
                search(streamid, name);
        if (result.size() != 0) {
          return result;
        }
      } catch (StreamNotFoundException ex) {
        addStream(getApplication());
      }
    } catch (Exception e) {
    }

    ThrowWimnetException.volumeProfileNotFound(name);
    return null;
  }

  @Override
  public EstimationProfileList getByStationGroup(String sgname) throws Exception {
    EstimationProfileList all = getAll();
    EstimationProfileList result = new EstimationProfileList();
    for (int i = 0; i < all.size(); i++) {
      EstimationProfile ep = all.get(i);
      // Profiles with no station group never match, even when sgname is null.
      if (ep.getStationGroupName() != null && ep.getStationGroupName().equals(sgname)) {
        result.add(ep);
      }
    }
    return result;
  }

  /**
   * Gets the stored content of all profiles of a factortype (S/D, W/D, H).
   * @param factorType the required FactorType
   * @return the matching content items
   */
  private WebContentList getByFactorType(EstimationProfile.FactorType factorType) throws Exception {
    // get all the content
    ContentKey key = new ContentKey();
    // The factor type's id is stored under the "period" key part, so this search and deletePeriod
    // use the same key.
    key.addPart("period", factorType.getId());
    return super.getApplication().getServices().getContentManagementService().search(streamid, key, 1000);
  }

  private static int addStream(Application _app) {
    try {
      ContentTopic tp = new ContentTopic();
      tp.setName(STREAM_NAME);
      tp.setDescription("volume profiles for qa");
      tp.setTextSearchable(false);

      // The topic's key profile lists the parts that convert(EstimationProfile) writes. Adding a
      // new key part there likely needs a matching entry here.
      tp.getProfile().addPart("groupname", "groupname");
      tp.getProfile().addPart("datatype", "volume");
      tp.getProfile().addPart("period", EstimationProfile.FactorType.SeasonalAndDaily.getId());
      tp.getProfile().addPart("_yearfrom", "_yearfrom");
      tp.getProfile().addPart("_tableinfo", "_tableinfo");

      // Returns -1 when creating the topic fails, for example when the user is not allowed to add
      // one.
      return _app.getServices().getContentManagementService().createTopic(tp);
    } catch (Exception ex) {
      // user is not allowed to add a topic
      return -1;
    }
  }

  private WebContent convert(EstimationProfile profile) {
    WebContent result = new WebContent();

    result.setName(profile.getName());
    result.setDescription(profile.getDescription());
    result.getKey().addPart("groupname", profile.getStationGroupName());
    result.getKey().addPart("datatype", profile.getDatatype());
    result.getKey().addPart("period", profile.getPeriod().getId());
    result.getKey().addPart("_yearfrom", profile.getYear());
    result.getKey().addPart("_tableinfo", profile.getTableInfoAsString());

    for (int i = 0; i < profile.size(); i++) {
      // Values are stored as key parts "p0", "p1", and so on. For example, three values become p0,
      // p1 and p2, and the reading convert parses them back by index.
      result.getKey().addPart("p" + i, "" + profile.getValue(i));
    }

    return result;
  }

  private String uniqueName() {
    StringBuilder result = new StringBuilder("vp_");
    result.append(service.uniqueId());
    return result.toString();
  }

  private EstimationProfileList convert(WebContentList content) throws Exception {
    EstimationProfileList result = new EstimationProfileList();
    for (int i = 0; i < content.size(); i++) {
      result.add(convert(content.getContent(i)));
    }
    return result;
  }

  private EstimationProfile convert(WebContent content) throws Exception {
    EstimationProfile.FactorType ft = null;
    try {
      // A missing or unknown period falls back to Annual, so a profile always has a factor type.
      ft = EstimationProfile.FactorType.fromId(content.getKey().getPart("period"));
    } catch (Exception ex) {
      ft = EstimationProfile.FactorType.Annual;
    }

    EstimationProfile result = new EstimationProfile(ft);

    result.setNames(content.getName(), content.getKey().getPart("groupname"));
    result.setDescription(content.getDescription());

    result.setDatatype(content.getKey().getPart("datatype"));

    int group = 0;

    try {
      // The "group" part is never written by convert(EstimationProfile), so for stored items this
      // normally stays 0.
      group = content.getKey().getPartAsInt("group");
    } catch (Exception e) {
    }

    int year = 0;
    try {
      year = content.getKey().getPartAsInt("_yearfrom");
    } catch (Exception e) {
    }
    result.setYearAndGroup(year, group);

    try {
      result.setTableInfoAsString(content.getKey().getPart("_tableinfo"));
    } catch (Exception e) {
    }

    // The number of values comes from the factor type's size, not from the stored parts. Missing
    // or unparsable values keep the profile's default.
    for (int i = 0; i < result.size(); i++) {
      try {
        result.setValue(i, Double.parseDouble(content.getKey().getPart("p" + i)));
      } catch (Exception e) {
      }
    }

    return result;
  }
}
