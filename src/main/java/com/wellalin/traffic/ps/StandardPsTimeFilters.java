/*
 * Stores time-filter groups and the time filters that belong to them. Groups are kept as a list of
 * resources in an XML file in the variable data directory. Every group call reads that whole file
 * again and writes the whole list back. The filters are kept as content items in one
 * content-management topic: each item's name is its group's content name, its key has an
 * "objectid" part, and its data is the filter's XML bytes. Lookups find a group first, then scan
 * the topic for items that match the group and the object id. Secondary groups have no lookup of
 * their own; their result is built by merging their primary inputs.
 */
package com.wellalin.traffic.ps;

import bias.app.contman.ContentKey;
import bias.app.contman.ContentManagementService;
import bias.app.contman.ContentTopic;
import bias.app.contman.StreamNotFoundException;
import bias.app.contman.WebContent;
import bias.app.contman.WebContentList;
import bias.security.Realm;
import bias.security.Resource;
import bias.security.ResourceList;
import bias.security.User;

import com.wellalin.traffic.ThrowWimnetException;
import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.WimnetServiceImpl;
import com.wellalin.traffic.common.TimeFilter;
import com.wellalin.traffic.common.TimeFilterDayRule;
import com.wellalin.traffic.common.TimeFilterGroup;
import com.wellalin.traffic.common.TimeFilterGroupLevel;
import com.wellalin.traffic.common.TimeFilterRule;
import com.wellalin.traffic.common.TimeFilterXMLReader;
import com.wellalin.traffic.common.TimeFilterXMLWriter;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.TrafficMonitoringStation;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class StandardPsTimeFilters extends PsBase
implements PsTimeFilters 
{
	/**
	 * Id of the content topic for all filter items; it stays 0 until init resolves or creates the
	 * topic, so doAdd and the searches depend on init having run.
	 */
	private int topicid     = 0;
	/**
	 * One reader instance serves both the prototypes file and the per-item XML bytes.
	 */
	private TimeFilterXMLReader reader = new TimeFilterXMLReader();
	private ContentManagementService cms;
	public static final String STREAM_NAME = "timefilters";
	public static final String PROTOTYPE_FILENAME = "timefilters.xml";
	
	private String adminUsername;
	
	@Override
	public void init(WimnetServiceImpl wimnetService) throws Exception {
		this.service = wimnetService;
		try {
			cms = service.getApplication().getServices().getContentManagementService();
			topicid = cms.getTopic(STREAM_NAME).getId();
			try {
				reader.readFromFile(getPrototypesFile(service));
			} catch (Exception ex) {
				migrate(service.getApplication().getRealm(), false);
			}
		} catch (StreamNotFoundException snfe) {
			topicid = addStream(cms);
		}
		adminUsername = service.getAdminUser().getName();
	}
	
	/**
	 * Converts each realm resource whose name starts with "tf_" into a TimeFilterGroup. The result
	 * then replaces the whole prototypes file. When delete is true, the source resources are also
	 * removed from the realm.
	 */
	private void migrate(Realm realm, boolean delete) throws Exception {
		final ResourceList oldRes = realm.getElementManager().getResources();
		final ResourceList newRes = new ResourceList();
		for (int i=0; i < oldRes.size(); i++) {
			Resource resource = oldRes.get(i);
			if (resource.getName().startsWith("tf_")) {
				TimeFilterGroup tfp = new TimeFilterGroup();
				tfp.assign(resource);
				newRes.add(tfp);
				if (delete) {
					realm.getElementManager().deleteResource(null, resource.getResourcename());
				}
			}
		}
		writeAllTimeFilterResources(newRes);
	}
	
	@Override
	public int newGroup(final User addUser, final TimeFilterGroup tfp) throws Exception {
		final ResourceList res = getAllTimeFilterResources();
		tfp.setOwner(addUser.getName());
		res.add(tfp);
		writeAllTimeFilterResources(res);
		return 0;
	}
	
	@Override
	public void editGroup(final User user, final String name, final String description) throws Exception {
		final ResourceList res = getAllTimeFilterResources();
		res.get(name).setDescription(description);
		writeAllTimeFilterResources(res);
	}
	
	public static final File getPrototypesFile(final WimnetServiceImpl wimnetService) throws Exception {
		return new File(wimnetService.getConfiguration().getVariableDataDir(), PROTOTYPE_FILENAME);
	}
	
	/**
	 * Writes the complete list, so any caller must pass every group it wants to keep, not just
	 * changed ones.
	 */
	private void writeAllTimeFilterResources(final ResourceList res) throws Exception {
		final TimeFilterXMLWriter writer = new TimeFilterXMLWriter(getPrototypesFile(getService()));
		writer.write(res);
	}
	
	private ResourceList getAllTimeFilterResources() throws Exception {
		return (ResourceList)reader.readFromFile(getPrototypesFile(getService()));
	}
	
	@Override
	public void add(final User addUser, final TimeFilter tf) throws Exception {
		final TimeFilterGroup tfp = getGroup(tf.getFilterGroupName());
		tf.updateFilterGroup(tfp);
		final int keyid = doAdd(addUser, convert(tf.compress()), tfp.getContentName(), tf.getObjectId());
		tf.setKeyId(keyid);
	}

	/**
	 * The owner falls back to the cached admin name when no user is given or the user has no name.
	 * The item is stored first with put, then its data is attached under the id that put returned.
	 */
	private int doAdd(final User user, final byte[] data, final String contName, final String objectid) throws Exception {
		final WebContent wc = new WebContent();
		wc.setOwner(adminUsername);
		if (user != null) {
			if (user.getName() != null) {
				wc.setOwner(user.getName());
			}
		}
		wc.setName(contName);
		wc.getKey().addPart("objectid", objectid);
		wc.setShouldIndex(false);
		final int id = cms.put(topicid, wc);
		cms.addData(topicid, id, data, false);
		return id;
	}

	@Override
	public void update(
			final User owner, 
			final String filterGroupName, 
			final TimeFilter newTf, 
			final Date from, 
			final Date to, 
			final String objid) throws Exception 
	{
		// Secondary groups are rejected up front. Their filters are derived from primary inputs in
		// getHierarchy and are not stored themselves.
		final TimeFilterGroup tfp = getGroup(filterGroupName);
		if (tfp.getLevel().isSecondary()) {
			ThrowWimnetException.timeFilterCannotUpdateSecondary(filterGroupName);
		}
		
		// Only the field matching the group's level gets the object id. For example, a STATION
		// group with objid "42" gives siteid 42, with locid -1 and sgName null. A non-numeric
		// objid on a LOCATION or STATION level throws NumberFormatException here.
		int siteid = -1; int locid = -1; String sgName = null;
		if (tfp.getLevel() == TimeFilterGroupLevel.LOCATION) {
			locid = Integer.parseInt(objid);
		} else if (tfp.getLevel() == TimeFilterGroupLevel.STATION) {
			siteid = Integer.parseInt(objid);
		} else if (tfp.getLevel() == TimeFilterGroupLevel.STATIONGROUP) {
			sgName = objid;
		}
		
		final TimeFilter oldTf = getHierarchy(sgName, siteid, locid, true, tfp);
		// With no stored filter for this object, the new filter gets the object id and, if it
		// lacks one, the group. It is then stored as a new item instead of being merged.
		if (oldTf==null) {
			newTf.setObjectId(objid);
			if (newTf.getFilterGroupName() == null) {
				newTf.updateFilterGroup(tfp);
			}
			add(owner, newTf);
			return;
		}

		// If the old filter does not pass either end of the range, it is expanded to per-day form
		// before the range is cut out.
		if ((!oldTf.doFilter(from.getTime()) || (!oldTf.doFilter(to.getTime())))) {
			oldTf.decompressToDays();
		}
		
		// The steps run in this order: rules starting in the range are removed, the rest is
		// compressed, then the new filter is merged in with the flag set to true.
		oldTf.deleteStartingBetween(from.getTime(), to.getTime());
		oldTf.compress();
		oldTf.merge(newTf, true);
		
		final byte[] data = convert(oldTf);
		
		// The item is found by the key id that getHierarchy set on oldTf. Its date is moved to the
		// application clock before it is rewritten.
		final WebContent entry = cms.getContentItem(topicid, oldTf.getKeyId());
		entry.setDate(getApplication().getClock().getTime());
		entry.setShouldIndex(false);
		// The stored entry is rewritten with the merged filter.
		cms.update(topicid, entry);
		cms.addData(topicid, entry.getId(), data, false);
		
	}

	private void deleteById(final User addUser, final int id) throws Exception {
		cms.deleteContentItem(topicid, id);
	}
	
	@Override
	public void deleteByGroup(final User addUser, final String name) throws Exception {
		final TimeFilterGroup tfp = getGroup(name);
		if (tfp.getLevel().isSecondary()) {
			return;
		}
        final TimeFilterGroup[] listOfSecondary = getSecondaryInstances(tfp.getName());
        if (listOfSecondary.length > 0) {
        	ThrowWimnetException.timeFilterPrimaryHasSecondary(name, listOfSecondary[0].getName());
        }
		final WebContentList list = this.getByPrototype(tfp);
		for (int i=0; i < list.size(); i++) {
			try {
				deleteById(addUser, list.getContent(i).getId());
			} catch (Exception ex) {}
		}
	}
	
	@Override
	public void deleteGroup(final User addUser, final String name) throws Exception {
		deleteByGroup(addUser, name);
		final TimeFilterGroup[] instances = getSecondaryInstances(name);
		if (instances.length > 0) {
			ThrowWimnetException.timeFilterPrimaryHasSecondary(name, instances[0].getName());
		}
		
		final ResourceList res = getAllTimeFilterResources();
		res.remove(res.get(name));
		writeAllTimeFilterResources(res);
	}
	
	@Override
	public void deleteByObjectId(final User addUser, final TimeFilterGroupLevel level, final String objectid) throws Exception {
		final WebContentList list = getByObjectId(level, objectid);
		for (int i=0; i < list.size(); i++) {
			try {
				deleteById(addUser, list.getContent(i).getId());
			} catch (Exception ex) {}
		}
	}

	/**
	 * Scans every group for secondary ones that list primarygroup as an input. The result is an
	 * empty array, not null, when there are none.
	 */
	private TimeFilterGroup[] getSecondaryInstances(final String primarygroup) throws Exception {
		final ResourceList allres = getAllTimeFilterResources();
		final ArrayList<TimeFilterGroup> secres = new ArrayList<TimeFilterGroup>();
		for (int i=0; i < allres.size(); i++) {
			final TimeFilterGroup sec = (TimeFilterGroup) allres.get(i);
			if (sec.getLevel().isSecondary() && sec.hasPrimaryinput(primarygroup)) {
				secres.add(sec);
			}
		}
		
		final TimeFilterGroup[] result = new TimeFilterGroup[secres.size()];
		for (int i=0; i < secres.size(); i++) {
			result[i] = secres.get(i);
		}
		return result;
	}

	@Override
	public TimeFilterGroup getGroup(final String groupName) throws Exception {
		final ResourceList res = getAllTimeFilterResources();
		// The result is cast from the list entry for that name; the same file read happens on
		// every call.
		return (TimeFilterGroup) res.get(groupName);
	}
	
	@Override
	public TimeFilterGroup getGroupByDescription(final String description) throws Exception {
		final ResourceList res = getAllTimeFilterResources();
		for (int i=0; i < res.size(); i++) {
			if (res.get(i).getDescription().equalsIgnoreCase(description)) {
				return (TimeFilterGroup) res.get(i);
			}
		}
		return null;
	}
	
    /**
     * Scans every item in the topic and keeps those whose heading equals the group's content name,
     * ignoring case. Items with a null heading are skipped by the caught NullPointerException. A
     * null group gives an empty list.
     */
    private WebContentList getByPrototype(final TimeFilterGroup tfp) throws Exception {
		final WebContentList contents = cms.search(topicid);
		final WebContentList result = new WebContentList();
		if (tfp != null) {
			final String contName = tfp.getContentName();
			for (int i=0; i < contents.size(); i++) {
				final WebContent wc = contents.getContent(i);
				final String heading = wc.getHeading();
				try {
					if (heading.equalsIgnoreCase(contName)) {
						result.add(wc);
					}
				} catch (NullPointerException npe) {}
			}
		}
		return result;
	}
	
	@Override
	public List<TimeFilterGroup> getAllGroups() throws Exception {
		final ResourceList res = getAllTimeFilterResources();
		final ArrayList<TimeFilterGroup> result = new ArrayList<TimeFilterGroup>();
		for(int i=0; i< res.size(); i++) {
			final TimeFilterGroup tfp = (TimeFilterGroup) res.get(i);
			try {
				result.add(tfp);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		return result;
	}
	
	@Override
	public List<TimeFilterGroup> getGroups(final TimeFilterGroupLevel level) throws Exception {
		// Levels are compared by identity, so only groups at exactly this level are returned.
		final ArrayList<TimeFilterGroup> result = new ArrayList<TimeFilterGroup>();
		final ResourceList groups = getAllTimeFilterResources();
		for (int i=0; i < groups.size(); i++) {
			final TimeFilterGroup tfp = (TimeFilterGroup)groups.get(i);
			if (tfp.getLevel() == level) {
				result.add(tfp);
			}
		}
		return result;
	}

	/**
	 * Note that also secondary instances of a TimeFilter prototype are returned. 
	 */
    private WebContentList getByObjectId(final TimeFilterGroupLevel level, final String objectid) throws Exception {
    	// The search is limited to 999 items with a matching objectid key part.
    	final ContentKey key = new ContentKey();
    	key.addPart("objectid", objectid);
		final WebContentList contents = cms.search(topicid, key, 999);
		final List<TimeFilterGroup> groups = getGroups(level);
		// filter out duplicates
		HashMap<String, WebContent> byDesc = new HashMap<String, WebContent>();
		for (int i=0; i < contents.size(); i++) {
			final WebContent wc = contents.getContent(i);
				int iid = -1;
				try {
					iid = Integer.parseInt(wc.getKey().getPart("objectid"));
				} catch (Exception ex) {}
				// An item is kept if its heading matches the content name of any group at this
				// level. Keying the map by the item id keeps each item once, even when several
				// groups match.
				for (final TimeFilterGroup g : groups) {
					if (g.getContentName().equalsIgnoreCase(wc.getHeading())) {
						byDesc.put(String.valueOf(wc.getId()), wc);
					}
				}
		}
		
		final WebContentList result = new WebContentList();
		final Iterator<WebContent> it = byDesc.values().iterator();
		while (it.hasNext()) {
			result.add(it.next());
		}
		return result;
	}
    
    /**
     * Returns all TimeFilter for the given prototype name for all objectid's (stations, locations, etc)
     */
    @Override
    public TimeFilter[] getByName(final String filterGroupName) throws Exception {
    	// Each item of the group is resolved again through its own objectid. An entry is null
    	// where no item with non-empty data matches that id.
    	final TimeFilterGroup tfp = getGroup(filterGroupName);
    	final WebContentList list = getByPrototype(tfp);
    	final TimeFilter[] result = new TimeFilter[list.size()];
    	for (int i=0; i < list.size(); i++) {
    		final WebContent wc = list.getContent(i);
    		result[i] = getByNameAndObjectId(filterGroupName, wc.getKey().getPart("objectid"), tfp.getLevel());
    	}
    	return result;
    }
  
    @Override
    public TimeFilter getByNameAndObjectId(final String filterGroupName, final String objectId, final TimeFilterGroupLevel level)
    	throws Exception 
    {
    	// An id that fails to parse leaves locid or siteid at -1. getHierarchy then compares
    	// against the text "-1". A level with no case here leaves all three unset.
    	int locid = -1;
    	int siteid = -1;
    	String stationGroupname = null;
    	try {
    		switch(level) {
    			case LOCATION    : 
    				locid = Integer.parseInt(objectId);
    				break;
    			case STATION     :
    				siteid = Integer.parseInt(objectId);
    				break;
    			case STATIONGROUP:
					stationGroupname = objectId;
					break;
				default:
					break;
    	    }
    	} catch (Exception ex) {}
    	return getHierarchy(stationGroupname, siteid, locid, true, filterGroupName);
    }
    
    @Override
    public TimeFilter getByNameObjectIdAndDateRange(
    		final String filterGroupName, 
    		final String objectId, 
    		final long from, 
    		final long to, 
    		final TimeFilterGroupLevel level) throws Exception
	{
    	// The filter is trimmed in place: rules starting between 0 and from go, and so do rules
    	// starting from to+1 on. For from=1000 and to=2000, the second cut begins at 2001, so a
    	// rule starting exactly at 2000 stays.
    	final TimeFilter result = getByNameAndObjectId(filterGroupName, objectId, level);
    	if (result == null) {
    		return null;
    	}
		result.deleteStartingBetween(0, from);
		result.deleteStartingBetween(to+1, Long.MAX_VALUE);
		return result;
	}

	@Override
	public TimeFilterDayRule getForStation(String filterGroupName, int siteID, long from) throws Exception {
		// The station id is passed as text, for example 42 as "42". Only a day rule is returned; a
		// missing filter or any other rule type raises a record-not-found error keyed like
		// "group:42:from".
		final TimeFilter result = getByNameAndObjectId(filterGroupName, Integer.toString(siteID), TimeFilterGroupLevel.STATION);
		TimeFilterRule rule = result == null ? null : result.getRule(from);
		if (rule instanceof TimeFilterDayRule) {
			return (TimeFilterDayRule)rule;
		}
		throwRecordNotFound("TimeFilterRule", filterGroupName + ":" + siteID + ":" + from);
		return null;
	}
	
	@Override
	public List<TimeFilterDayRule> getForStations(String filterGroupName, long date) throws Exception {
		final ArrayList<TimeFilterDayRule> result = new ArrayList<TimeFilterDayRule>();
		throwMethodNotImplemented("getForStations");
		return result;
	}
	
	@Override
	public List<TimeFilterDayRule> getForStationsInList(String filterGroupName, long date, int[] siteIDs) throws Exception {
		final ArrayList<TimeFilterDayRule> result = new ArrayList<TimeFilterDayRule>();
		throwMethodNotImplemented("getForStationsInList");
		return result;
	}
	
	@Override
	public void setForStation(User user,String filterGroupName,int siteID,long date,String description) throws Exception {
		throwMethodNotImplemented("setForStation");
	}
	
	@Override
	public int editForStation(User user, TimeFilterDayRule rule) throws Exception {
		throwMethodNotImplemented("editForStation");
		return 0;
	}
	
	@Override
	public void clearStationDayFilters(User user, String filterGroupName, Map<Integer, ? extends Set<Long>> datesBySiteID) throws Exception {
		throwMethodNotImplemented("clearStationDayFilters");
	}
	
    @Override
    public TimeFilter getHierarchyForLocation(final String prototypeName, final int locid) throws Exception {
    	// A null group name gives null before any station lookup.
    	if (prototypeName == null) return null;
    	
    	// Looks up the station that holds the location, then resolves the group using both the
    	// station id and locid. This one call therefore covers location-level and station-level
    	// groups, and WORLD too, since getWorldLevel is true.
    	final TrafficMonitoringStation spn = getPs().getPsSite().getStation(PsSiteSingleStationSearchKey.BY_LOCID, locid, true);
    	TimeFilter tf = getHierarchy(null, spn.getId(), locid, true, prototypeName);
    	final ResourceList groups = getPs().getPsSitegroup().getPublicStationGroups(spn.getId());
    	// Each public station group of the station is resolved with getWorldLevel false, so a
    	// WORLD group is not merged again for every station group. The first result becomes the
    	// base when nothing was found yet; later ones are merged into it.
    	for (int grp=0; grp < groups.size(); grp++) {
    		final TimeFilter grptf = getHierarchy(groups.get(grp).getName(), -1, -1, false, prototypeName);
    		if (tf == null) {
    			tf = grptf;
    		} else {
        		tf.merge(grptf, false);
    		}
    	}
    	
    	// The merged result is labelled with the location id, whatever level it came from.
    	if (tf != null) {
    		tf.setObjectId(locid);
    	}
    	return tf;
    }
	
    /*
     * Note that secondary prototypes are not included as objects on a higher level!
     * The secondary prototype are merged into the merge calculation.
     */
    private TimeFilter getHierarchy(
    		final String stationGroupName, 
    		final long siteid, 
    		final long locid, 
    		final boolean getWorldLevel, 
    		final String prototypeName) throws Exception 
    {
    	// A WORLD group asked for with getWorldLevel false gives null, so callers that merge over
    	// station groups see it only once.
    	final TimeFilterGroup tfp = getGroup(prototypeName);
    	if ((tfp.getLevel() == TimeFilterGroupLevel.WORLD) && !getWorldLevel) {
    		return null;
    	}
    	return getHierarchy(stationGroupName, siteid, locid, getWorldLevel, tfp);
    }

    protected TimeFilter getHierarchy(
    		final String stationGroupName, 
    		final long siteid, 
    		final long locid, 
    		final boolean getWorldLevel, 
    		final TimeFilterGroup tfp) throws Exception 
    {

    	// A secondary group starts from an empty filter of its own group. Each primary input is
    	// resolved by name with the same ids and merged into it, and those inputs can themselves
    	// be secondary.
    	if (tfp.getLevel().isSecondary()) {
    		final TimeFilter result = new TimeFilter(tfp);
    		for (int i=0; i < tfp.getPrimaryinputs().length; i++) {
    			final String secondaryname = tfp.getPrimaryinputs()[i];
    			final TimeFilter secondaryTf = getHierarchy(stationGroupName, siteid, locid, getWorldLevel, secondaryname);
    			result.merge(secondaryTf, false);
    		}
    		return result;
    	}

    	// For WORLD level, objectId stays null, so a match comes only from the getWorldLevel
    	// branch below.
    	String objectId = null;

    	if (tfp.getLevel() == TimeFilterGroupLevel.LOCATION) {
    		objectId = Long.toString(locid);
    	} else if (tfp.getLevel() == TimeFilterGroupLevel.STATION) {
    		objectId = Long.toString(siteid);
    	} else if (tfp.getLevel() == TimeFilterGroupLevel.STATIONGROUP) {
    		objectId = stationGroupName;
    	}
    		
    	// The first item that matches and has non-empty data wins. For WORLD with getWorldLevel
    	// true, that is the first item of the group that has data, whatever its objectid. Items
    	// with null or empty data are skipped rather than returned as empty filters.
    	final WebContentList list = getByPrototype(tfp);
    	for (int i=0; i < list.size(); i++) {
    		final WebContent ct = list.getContent(i);
    		boolean isFound = false;
    		
    		if (getWorldLevel) {
        		isFound = (tfp.getLevel() == TimeFilterGroupLevel.WORLD);
    		}
    		
    		if (!isFound) {
    			final String objId = ct.getKey().getPart("objectid");
    			if (objId != null) {
        			isFound = objId.equalsIgnoreCase(objectId);
    			}
    		}

    		if (isFound) {
    			final byte[] rules = cms.getData(topicid, ct.getId());
    			if (rules != null) {
    				if (rules.length > 0) {
    					TimeFilter result = (TimeFilter)reader.read(rules);
    					// The stored filter is tagged with the current group, the requested object
    					// id, which is null for WORLD, and its content id. update needs that id to
    					// rewrite the right item.
    					result.updateFilterGroup(tfp);
    					result.setObjectId(objectId);
    					result.setKeyId(ct.getId());
    					return result;
    				}
    			}
    		}
    	}
		return null;
	}
    
	@Override
	public void clearFilter(
			final User owner, 
			final String prototypeName, 
			final String[] objectIds, 
			final long fromDate, 
			final int numberOfDays, 
			final WimnetProgressMeter meter) throws Exception 
	{
		// The end date is found by calendar date arithmetic on fromDate. For example, numberOfDays
		// 7 gives the same time of day seven calendar days later.
		final GregorianCalendar gcTo = TimeUtils.newCalendar(fromDate);
		gcTo.add(GregorianCalendar.DATE, numberOfDays);
		if (meter != null) {
			meter.setProgressTarget(objectIds.length);
		}
		
		final TimeFilterGroup tfp = getGroup(prototypeName);
		// Each object gets a fresh filter of the group, which update either merges in after
		// cutting out the range or, where nothing is stored yet, adds as a new item. Progress is
		// reported as the count of objects done, against a target equal to the number of ids.
		for (int i=0; i < objectIds.length; i++) {
			final TimeFilter tf = new TimeFilter(tfp);
			tf.setObjectId(objectIds[i]);
			
			update(owner, prototypeName, tf, new Date(fromDate), gcTo.getTime(), tf.getObjectId());
			
			if (meter != null) {
				meter.progress(i+1);
			}
		}
	}
	
	/**
	* Exports the rules of all stored time filters to the receiver.
	* @param out the receiver
	* @return the number of records processed
	*/
	@Override
	public int exportAll(String prototypeName, TimeFilterXMLWriter.ReceiveFilterData out) throws Exception {
		// Scans every item in the topic and reads its filter, tagging it with the item's objectid
		// and content id.
		int count = 0;
		final WebContentList contents = cms.search(topicid);
		for (int i=0; i < contents.size(); i++) {
			final WebContent ct = contents.getContent(i);
			ct.getHeading();
			byte[] rules = cms.getData(topicid, ct.getId());
			if (rules != null) {
				if (rules.length > 0) {
					String objectId = ct.getKey().getPart("objectid");
					TimeFilter result = (TimeFilter)reader.read(rules);
					result.setObjectId(objectId);
					result.setKeyId(ct.getId());
					// The count includes the rule the receiver refuses. If the receiver returns
					// false on the third rule, 3 is returned at once and the remaining items are
					// not read.
					for (int j=0; j < result.size(); j++) {
						count++;
						if (!out.receive(result.get(j))) {
							return count;
						}
					}
				}
			}
		}
		return count;
	}

	@Override
	public int importAll(
			User user, 
			final ImportTimeFilterGroupData supplier, 
			final WimnetProgressMeter meter) throws Exception 
	{
		ThrowWimnetException.methodNotImplemented(this, "importAll");
		return 0;
	}

	/**
	 * Serializes the filter as XML into memory; the bytes are what doAdd and update store as item
	 * data.
	 */
	private byte[] convert(TimeFilter rules) throws Exception {
		final ByteArrayOutputStream bos = new ByteArrayOutputStream();
		final TimeFilterXMLWriter tfw = new TimeFilterXMLWriter(bos);
		tfw.write(rules);
		return bos.toByteArray();
	}

	/**
	 * Creates the topic with profile parts "tf", "objectid" and "level". Any failure is turned
	 * into -1, which init then stores as topicid.
	 */
	private static int addStream(ContentManagementService cms) {
		try {
			final ContentTopic tp = new ContentTopic();
			tp.setName(STREAM_NAME);
			tp.setDescription("time filters");
			tp.getProfile().addPart("tf", "tf");
			tp.getProfile().addPart("objectid", "objectid");
			tp.getProfile().addPart("level", "level");
	        return cms.createTopic(tp);
		} catch (Exception ex) {
			return -1;
		}
	}

	@Override
	public PsTimeFilterReports getReports() { return null; }
	
	@Override
	public String toString() {
		return "PsTimeFilters";
	}
}
