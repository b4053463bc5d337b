/*
 * Keeps each balancing rule definition as one content item in a topic that the constructor finds
 * or creates. storeRule removes the station's items and then adds one per definition in list
 * order, with order numbers from 0. The new content id is written back into each definition. Every
 * read starts with a search of the whole topic and filters it in memory. getRule keeps the items
 * of one station and sorts them by order. isPartOfRule goes through the rules of every station
 * that getStationIDs lists.
 */
package com.wellalin.traffic.balancing;

import bias.app.contman.ContentKey;
import bias.app.contman.ContentManagementService;
import bias.app.contman.ContentTopic;
import bias.app.contman.StreamNotFoundException;
import bias.app.contman.WebContent;

import com.wellalin.traffic.WimnetServiceImpl;
import com.wellalin.traffic.udvclass.VB2JavaSyntax;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Keeps traffic balancing rules in the content management service, one content item per rule
 * definition: named by the station id, keyed by station id, kind of rule (hourly or annual),
 * order and compiled class, with the scripts as the data of the item.
 */
public class PsTrafficBalancingRulesImpl implements PsTrafficBalancingRules {

	private static final String STREAM_NAME = "trafficbalancing";

	private static final String KEY_STATIONID = "stationid";
	private static final String KEY_HOURLY = "hourly";
	private static final String KEY_ORDER = "order";
	private static final String KEY_CLASSNAME = "classname";

	private static final String DATA_LEFTSIDE = "leftside";
	private static final String DATA_RIGHTSIDE = "rightside";
	private static final String DATA_COMPILED = "compiled";

	private final ContentManagementService cms;
	private final int topicID;

	public PsTrafficBalancingRulesImpl(WimnetServiceImpl svc) throws Exception {
		cms = svc.getApplication().getServices().getContentManagementService();
		int id;
		// The topic is looked up by name; when it does not exist yet, it is created with the four
		// key parts that every item is later keyed by.
		try {
			id = cms.getTopic(STREAM_NAME).getId();
		} catch (StreamNotFoundException ex) {
			ContentTopic topic = new ContentTopic();
			topic.setName(STREAM_NAME);
			topic.setDescription("traffic balancing rules");
			topic.setTextSearchable(false);
			topic.getProfile().addPart(KEY_STATIONID, KEY_STATIONID);
			topic.getProfile().addPart(KEY_HOURLY, KEY_HOURLY);
			topic.getProfile().addPart(KEY_ORDER, KEY_ORDER);
			topic.getProfile().addPart(KEY_CLASSNAME, KEY_CLASSNAME);
			id = cms.createTopic(topic);
		}
		topicID = id;
	}

	@Override
	public List<TrafficBalancingRuleDefinitionStorageImpl> getRule(String stationID) throws Exception {
		List<WebContent> items = new ArrayList<WebContent>();
		// The search returns every item of the topic, so the station filter is applied here; the
		// id is matched ignoring case, so "ABC" finds items stored as "abc".
		for (WebContent wc : cms.search(topicID)) {
			if (stationID.equalsIgnoreCase(wc.getKey().getPart(KEY_STATIONID))) {
				items.add(wc);
			}
		}
		// Sorting by the stored order number returns definitions as they were listed when stored:
		// items with orders 2, 0, 1 come back as 0, 1, 2.
		items.sort((a, b) -> Integer.compare(a.getKey().getPartAsInt(KEY_ORDER), b.getKey().getPartAsInt(KEY_ORDER)));
		List<TrafficBalancingRuleDefinitionStorageImpl> result = new ArrayList<TrafficBalancingRuleDefinitionStorageImpl>();
		for (WebContent wc : items) {
			result.add(toDefinition(wc));
		}
		return result;
	}

	@Override
	public void storeRule(String userName, String stationID, boolean hourlyOrAnnual, List<TrafficBalancingRuleDefinitionStorageImpl> rules) throws Exception {
		// Deleting first makes this a replacement; an empty list leaves the station with no items,
		// so isBalanced then returns false.
		deleteRule(stationID);
		int order = 0;
		for (TrafficBalancingRuleDefinitionStorageImpl def : rules) {
			// Every definition takes the kind given here, and this overwrites the value it carried
			// in.
			def.hourlyOrAnnual = hourlyOrAnnual;
			WebContent wc = new WebContent();
			wc.setName(stationID);
			wc.setDescription(def.comment);
			wc.setOwner(userName);
			wc.getKey().addPart(KEY_STATIONID, stationID);
			wc.getKey().addPart(KEY_HOURLY, hourlyOrAnnual);
			wc.getKey().addPart(KEY_ORDER, order++);
			wc.getKey().addPart(KEY_CLASSNAME, def.className);
			// put returns the id of the new item; it is kept in the definition and then used to
			// attach the scripts as the item's data.
			def.contentID = cms.put(topicID, wc);
			cms.addData(topicID, def.contentID, toData(def), false);
		}
	}

	@Override
	public void deleteRule(String stationID) throws Exception {
		for (WebContent wc : cms.search(topicID)) {
			if (stationID.equalsIgnoreCase(wc.getKey().getPart(KEY_STATIONID))) {
				cms.deleteContentItem(topicID, wc.getId());
			}
		}
	}

	@Override
	public List<String> getStationIDs() throws Exception {
		List<String> result = new ArrayList<String>();
		for (WebContent wc : cms.search(topicID)) {
			String stationID = wc.getKey().getPart(KEY_STATIONID);
			// Duplicates are dropped by exact comparison, while getRule matches ids ignoring case.
			if (stationID != null && !result.contains(stationID)) {
				result.add(stationID);
			}
		}
		return result;
	}

	@Override
	public boolean isBalanced(String stationID) throws Exception {
		// All definitions are loaded, with their data, just to check that the list is not empty.
		return getRule(stationID).size() > 0;
	}

	/**
	 * The locations of an hourly rule are the first item in each bracket of its left side (the
	 * output) and of its right side (the inputs), e.g. "[1001 Any lane]".
	 */
	@Override
	public boolean isPartOfRule(int locid) throws Exception {
		String id = Integer.toString(locid);
		// Each station listed leads to another full search of the topic in getRule.
		for (String stationID : getStationIDs()) {
			for (TrafficBalancingRuleDefinitionStorageImpl def : getRule(stationID)) {
				// Annual rules are skipped, because they name stations by their AADT, not
				// locations.
				if (!def.hourlyOrAnnual) {
					continue;
				}
				List<String> objects = new ArrayList<String>();
				if (def.leftSideRule != null) {
					objects.addAll(VB2JavaSyntax.getBracketContents('[', ']', def.leftSideRule));
				}
				if (def.rightSideOriginalScript != null) {
					objects.addAll(VB2JavaSyntax.getBracketContents('[', ']', def.rightSideOriginalScript));
				}
				for (String object : objects) {
					String trimmed = object.trim();
					int space = trimmed.indexOf(' ');
					// The first word of the trimmed bracket text is compared as text. "1001 Any
					// lane" gives "1001", which matches locid 1001. A bracket with no space is
					// compared whole.
					if ((space > 0 ? trimmed.substring(0, space) : trimmed).equals(id)) {
						return true;
					}
				}
			}
		}
		return false;
	}

	private TrafficBalancingRuleDefinitionStorageImpl toDefinition(WebContent wc) throws Exception {
		TrafficBalancingRuleDefinitionStorageImpl result = new TrafficBalancingRuleDefinitionStorageImpl();
		result.contentID = wc.getId();
		result.comment = wc.getDescription();
		// The kind of rule comes from the item's key, not from its data.
		result.hourlyOrAnnual = wc.getKey().getPartAsBoolean(KEY_HOURLY);
		result.className = wc.getKey().getPart(KEY_CLASSNAME);
		byte[] data = cms.getData(topicID, wc.getId());
		// With missing or empty data, the three script fields stay null.
		if (data != null && data.length > 0) {
			Properties props = new Properties();
			props.load(new ByteArrayInputStream(data));
			result.leftSideRule = props.getProperty(DATA_LEFTSIDE);
			result.rightSideOriginalScript = props.getProperty(DATA_RIGHTSIDE);
			result.rightSideCompiledScript = props.getProperty(DATA_COMPILED);
		}
		return result;
	}

	private static byte[] toData(TrafficBalancingRuleDefinitionStorageImpl def) throws Exception {
		Properties props = new Properties();
		// A null script is left out, because Properties rejects null values; getProperty then
		// gives null back in toDefinition.
		if (def.leftSideRule != null) {
			props.setProperty(DATA_LEFTSIDE, def.leftSideRule);
		}
		if (def.rightSideOriginalScript != null) {
			props.setProperty(DATA_RIGHTSIDE, def.rightSideOriginalScript);
		}
		if (def.rightSideCompiledScript != null) {
			props.setProperty(DATA_COMPILED, def.rightSideCompiledScript);
		}
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// The format that Properties.store writes is the same one that Properties.load reads back
		// in toDefinition.
		props.store(bos, null);
		return bos.toByteArray();
	}
}
