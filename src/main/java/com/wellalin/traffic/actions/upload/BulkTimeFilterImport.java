/*
 * Feeds a CSV time-filter file to PsTimeFilters as an ImportTimeFilterGroupData source in two
 * passes. The constructor parses the whole file once to build the filter groups, each group's
 * object IDs, each group's earliest and latest start values, the rule count and a
 * station-ID-to-site-ID cache. Only then does it open a fresh reader, so nextRule can stream the
 * same file line by line. Station-level rules are rewritten to carry the numeric site ID in both
 * passes, so the cached object IDs and the streamed rules agree.
 */
package com.wellalin.traffic.actions.upload;

import bias.security.User;

import com.wellalin.traffic.actions.download.TimeFiltersDownload;
import com.wellalin.traffic.common.TimeFilterDayRule;
import com.wellalin.traffic.common.TimeFilterGroup;
import com.wellalin.traffic.common.TimeFilterGroupLevel;
import com.wellalin.traffic.common.TimeFilterRule;
import com.wellalin.traffic.ps.PsSite;
import com.wellalin.traffic.ps.PsSiteSingleStationSearchKey;
import com.wellalin.traffic.ps.PsTimeFilters;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

class BulkTimeFilterImport implements PsTimeFilters.ImportTimeFilterGroupData {
	private final BufferedReader reader;
	private final User user;

	private HashMap<String, Integer> stationIdsToSiteIds = new HashMap<String, Integer>();
	private TimeFilterGroup[] allTimeFilterGroups;
	private HashMap<String, long[]> startEndDates = new HashMap<String, long[]>();
	private HashMap<String, Set<String>> groupObjectIds = new HashMap<String, Set<String>>();
	private int countRules = 0;

	/**
	 * user must be set before the cache pass, because that pass stamps its name as the owner of
	 * each new group.
	 */
	public BulkTimeFilterImport(File inputFile, PsSite ps, User user) throws Exception {
		this.user = user;
		cacheStationIdsAndDates(inputFile, ps);
		reader = new BufferedReader(new FileReader(inputFile));
	}

	private void cacheStationIdsAndDates(File inputFile, PsSite ps) throws Exception {

		HashMap<String, TimeFilterGroup> filterGroups = new HashMap<String, TimeFilterGroup>();

		List<TimeFilterDayRule> rules = TimeFiltersDownload.loadRulesAsCSV(inputFile);

		for (TimeFilterDayRule rule : rules) {
			countRules++;
			if (rule.getLevel() == TimeFilterGroupLevel.STATION) {
				// Each distinct station ID is looked up once and repeated rules reuse the cached
				// site ID; nextRule later depends on this map holding every station seen here.
				Integer siteId = stationIdsToSiteIds.get(rule.getObjectId());
				if (siteId == null) {
					siteId = ps
							.getStation(PsSiteSingleStationSearchKey.BY_STATIONID, rule.getObjectId(), false).getId();
					// cache the ID
					stationIdsToSiteIds.put(rule.getObjectId(), siteId);
				}
				rule.setObjectId(siteId.toString());
			}

			Set<String> ids = groupObjectIds.get(rule.getFilterGroupName());
			if (ids == null) {
				ids = new LinkedHashSet<String>();
				groupObjectIds.put(rule.getFilterGroupName(), ids);
			}
			// LinkedHashSet keeps first-seen order and drops repeats, so three rules on the same
			// object add one ID.
			ids.add(rule.getObjectId());

			TimeFilterGroup filterGroup = filterGroups.get(rule.getFilterGroupName());
			long[] seDates = null;

			if (filterGroup == null) {
				filterGroup = new TimeFilterGroup();
				filterGroup.setOwner(user.getName());
				filterGroup.setName(rule.getFilterGroupName());
				filterGroup.setLevel(rule.getLevel());
				filterGroup.setDescription(rule.getFilterGroupName());

				filterGroups.put(rule.getFilterGroupName(), filterGroup);
				// Starting at {MAX, MIN} lets the first rule set both ends; starts of 100, 50 and
				// 200 leave {50, 200}. Both slots track getStarting, not an end time.
				seDates = new long[]{Long.MAX_VALUE, Long.MIN_VALUE};
				startEndDates.put(rule.getFilterGroupName(), seDates);
			} else {
				seDates = startEndDates.get(rule.getFilterGroupName());
			}

			if (rule.getStarting() < seDates[0]) {
				seDates[0] = rule.getStarting();
			}

			if (rule.getStarting() > seDates[1]) {
				seDates[1] = rule.getStarting();
			}
		}

		allTimeFilterGroups = new TimeFilterGroup[filterGroups.size()];
		{
			int i = 0;
			for (Iterator<TimeFilterGroup> iter = filterGroups.values().iterator(); iter.hasNext(); ) {
				allTimeFilterGroups[i++] = iter.next();
			}
		}
	}

	@Override
	public String[] getObjectIds(String name) {
		// Returns the cached object IDs of the rules in the named group.
		Set<String> ids = groupObjectIds.get(name);
		if (ids == null) {
			// An unknown group yields an empty array, not null.
			return new String[0];
		}
		return ids.toArray(new String[ids.size()]);
	}

	@Override
	public long[] getRuleStartEndDates(String group) {
		// Returns the cached array itself, or null for a group the file did not contain.
		return startEndDates.get(group);
	}

	@Override
	public int numberOfRules() {

		return countRules;
	}

	@Override
	public TimeFilterGroup[] getTimeFilterGroups() throws Exception {
		return allTimeFilterGroups;
	}

	@Override
	public TimeFilterRule nextRule() throws Exception {
		// Returns null once the reader reports no ready input, which signals that there are no
		// more rules.
		if (reader.ready()) {
			TimeFilterDayRule rule = TimeFiltersDownload.parseRuleAsCSV(reader.readLine());

			// station rules refer to the cached site ID

			if (rule.getLevel() == TimeFilterGroupLevel.STATION) {
				Integer siteId = stationIdsToSiteIds.get(rule.getObjectId());
				rule.setObjectId(siteId.toString());
			}

			return rule;
		} else {
			return null;
		}
	}

	/**
	 * Closes the second-pass reader; close failures are discarded.
	 */
	public void doClose() {
		try {
			reader.close();
		} catch (Exception ex) {

		}
	}
}
