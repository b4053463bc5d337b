/*
 * Builds a table from short parameter, tally, QA and publishing keys to readable labels, and
 * answers lookups against it. The constructor fills two maps once: single keys go in dict, and
 * numbered keys made by the two putInArrayDictionary helpers go in startsWithDict. Many labels
 * come from the supplied LanguageResource at that moment; the rest are fixed English text. After
 * construction the maps are only read: lookup checks dict, then startsWithDict, then returns the
 * key itself. Order inside the constructor matters, because a later put replaces an earlier one
 * for the same key and some entries copy labels put before them.
 */
package com.wellalin.traffic;

import bias.security.User;

import com.wellalin.traffic.common.NameDescriptionInterface;
import com.wellalin.traffic.common.StandardTallyProperties;
import com.wellalin.traffic.common.StationFieldEnum;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.common.VehicleClassificationSuperType;
import com.wellalin.traffic.publish.PublishedValueKeys;
import com.wellalin.traffic.qa.atr.QCBenchmarkParamEnum;
import com.wellalin.traffic.tagext.laf.lang.LanguageResource;

import java.util.HashMap;

/**
 * Each instance holds labels already resolved through the LanguageResource given to its
 * constructor, so labels in another language need another instance.
 */
public class WimnetDictionary {

	/**
	 * Maps each key exactly to its label. lookup checks this map first, so a key found here hides
	 * the same key in startsWithDict.
	 */
	private HashMap<String, String> dict = new HashMap<String, String>();

	/**
	 * Holds the numbered keys made by putInArrayDictionary. lookup reads it with an exact-key get,
	 * so a key matches only if it equals a generated key, for example "qz2" but not "qz2x".
	 */
	private HashMap<String, String> startsWithDict = new HashMap<String, String>();

	/**
	 * Maps each array element to the definition text followed by its position plus
	 * incrementOffset. For {"a","b"} with "x " and offset 0, this stores "a" as "x 0" and "b" as
	 * "x 1". A repeated element keeps the label of its last position.
	 */
	private void putInArrayDictionary(final String[] array,
			final String definition, final int incrementOffset) {
		for (int i = 0; i < array.length; i++) {
			startsWithDict.put(array[i], definition + (i + incrementOffset));
		}
	}

	/**
	 * Builds the keys base+start through base+end inclusive and labels them through the array
	 * overload. The number in each label is the array position plus incrementOffset, not the
	 * number in the key, so the two agree only when start equals incrementOffset.
	 */
	private void putInArrayDictionary(final String base, final int start,
			final int end, final String definition, final int incrementOffset) {
		// The inclusive range needs end-start+1 slots, so 0..3 gives 4. An end one below start
		// gives an empty array and no entries. Any lower end makes the size negative, and the
		// array creation throws NegativeArraySizeException.
		String[] array = new String[end - start + 1];
		for (int i = start; i < end + 1; i++) {
			array[i - start] = base + i;
		}
		putInArrayDictionary(array, definition, incrementOffset);
	}

	/**
	 * Labels fetched through language.get are stored as Strings here, so this instance keeps them
	 * even if the LanguageResource changes later. The crd and metro_text entries further down copy
	 * labels that must already be in dict.
	 */
	public WimnetDictionary(final LanguageResource language) {
		// The labels read "number of vehicle class " followed by the tag's index, counted from 0
		// in the order of CLASS_TALLY_TAGS.
		putInArrayDictionary(StandardTallyProperties.CLASS_TALLY_TAGS,
				"number of vehicle class ", 0);
		// Makes keys qz0..qz3 with labels ending 0..3 in startsWithDict. The plain "qz" key is put
		// in dict further down, so both forms resolve.
		putInArrayDictionary("qz", 0, 3,
				"quiescent zero on gauge ", 0);
		dict.put("numdbvehs", language.get(1743));
		dict.put("numvehs", language.get(382));
		dict.put("numtrucks", language.get(1742));
		dict.put("numfilevehs", "number of file vehicles");
		dict.put("rv", language.get(1902));
		dict.put("numdbtlys", "number of stored tallies");
		dict.put("numtlys", "number of hourly tallies");
		dict.put("numfiletlys", "number of file tallies");
		dict.put("spl", language.get(1901));
		dict.put("avgspeed", language.get(702));
		dict.put(StandardTallyProperties.StandardMeteorologicalProperties.TEMPERATURE.getId(),
				language.get(StandardTallyProperties.StandardMeteorologicalProperties.TEMPERATURE.getMessageID()));
		dict.put("numnomas", "number of zero weight");
		dict.put("numnonzerostatus",
				"number of vehicles with non zero status");
		// Sub-interval labels are numbered from 0 by position in SUB_PERIOD_VOL.
		putInArrayDictionary(StandardTallyProperties.SUB_PERIOD_VOL,
				"number of vehicles in sub-interval ", 0);
		dict.put("ddls", "count of DDL records");
		dict.put("cvwf", "commercial vehicle weighing faults");
		dict.put("cvcf", "commercial vehicle classification faults");
		dict.put("carf", "car failures");
		dict.put("stor", "storage errors");
		dict.put("taly", "tally errors");
		
		dict.put("fracdetfaults", "Maximum acceptable fraction of detector faults");
		dict.put("maxstorageerrors", "Maximum acceptable number of storage errors");
		dict.put("maxnonbase64errors", "Maximum acceptable number of non-BASE64 errors");
		dict.put("a2dlimit", "Maximum acceptable number of a2d overrange errors");
		
		dict.put("ddlrecovercars", "Processing should recover car records from DDL (firmware 4.19)");
		dict.put("ddlrecovercvs", "Processing should recover cv records from DDL (firmware 4.19)");
		dict.put("ddlmincvaxlemass", "Minimum axle weight that distinguishes cv from car records in DDL (firmware 4.19)");
		
		dict.put("minstraindumpvar", "Minimum trough to peak distance of Culway strain dump");
		dict.put("minvehiclemass", "Minimum weight for filtering vehicles in standard report (tonnes)");
		dict.put("diagerrlimit", "Diagnostics daily error limit");
		dict.put("usecrp", "Use CRP files for data processing");
		dict.put("gvm_cor", "GVM overload correction factor (tonnes)");
		dict.put("gvm_tol", "GVM overload tolerance");
		dict.put("tare_tol", "Tare weight tolerance");

		dict.put("fracnonzerovalid", "Maximum acceptable fraction of vehicles with validity code failures");
		dict.put("filternonzerosta", "Fail any vehicles with non-zero validity code");
		
		dict.put("fracnpoor", "Maximum acceptable fraction of vehicles with 'Poor' axles");
		dict.put("failpoor", "Fail any vehicles with 'Poor' axles");
		
		dict.put("mode", "Mode");
		dict.put("state", "State");
		dict.put("det", "Detector spacing (m)");
		dict.put("deba", "Debounce detector A");
		dict.put("debb", "Debounce detector B");
		
		dict.put("rhofail", "Minimum value of axle correlation before vehicle fails");
		dict.put("fracrhofail", "Maximum acceptable fraction of vehicles with axle correlation failures");
		dict.put("steer", "steer factor");
		dict.put("nlp", "power factor");
		dict.put("inf", "influence length (m)");
		dict.put("sens", "sensitivity");
		// This is the second put for "det". The lower-case text replaces the "Detector spacing
		// (m)" label put above, so lookups of "det" return this one.
		dict.put("det", "detector spacing (m)");
		
		
		dict.put("qa.obs.timeseqtly", language.get(1899));
		dict.put("qa.obs.overlap", language.get(1903));
		dict.put("qa.obs.timeboundstly", language.get(1904));
		dict.put("qa.obs.tlylongestgap", "Longest time gap");
		dict.put("qa.obs.underspeedthreshtly", language.get(1905));
		dict.put("qa.obs.overspeedthreshtly", language.get(1906));
		dict.put("qa.obs.tlyexcludefailures", language.get(1910));
		dict.put("qa.obs.tlyignorespeed", language.get(1911));
		dict.put("qa.obs.tlyexcludeduplicates", language.get(1912));
		dict.put("wimnet.qa.test.numtlyspeederrors.result", language.get(1907));
		dict.put("wimnet.qa.test.numtlytimeerrors.result", language.get(1908));
		dict.put("wimnet.qa.test.overlap.result", language.get(1909));

		dict.put("wimnet.qa.test.timegap.result", "Time gap test");
		dict.put("qa.obs.timeseq", language.get(1891));
		dict.put("qa.obs.timebounds", language.get(1895));
		dict.put("qa.obs.undermassthresh", language.get(1882));
		dict.put("qa.obs.overmassthresh", language.get(1883));
		dict.put("qa.obs.underspeedthresh", language.get(1884));
		dict.put("qa.obs.overspeedthresh", language.get(1885));
		dict.put("qa.obs.underlengththresh", language.get(1886));
		dict.put("qa.obs.overlengththresh", language.get(1887));
		dict.put("qa.obs.overwbasethresh", language.get(1888));
		dict.put("qa.obs.minaxles", language.get(1889));
		dict.put("qa.obs.maxaxles", language.get(1890));
		dict.put("qa.obs.concat", language.get(1892));
		dict.put("qa.obs.deconcat", language.get(1893));
		dict.put("qa.obs.shrink", language.get(1894));

		dict.put("qa.obs.excludefailures", "exclude vehicles which fail");
		dict.put("qa.obs.ignorespeed", "ignore speed tests");
		dict.put("qa.obs.ignoremass", "ignore weight tests");
		dict.put("wimnet.qa.test.numspeederrors.result", "vbv speed test");
		dict.put("wimnet.qa.test.nummasserrors.result", "vbv weight test");
		dict.put("wimnet.qa.test.numlengtherrors.result",
				"vbv classification test");
		dict.put("wimnet.qa.test.numvehtimeerrors.result", "vbv clock test");

		dict.put("sl", "background signal level");
		dict.put("a2d", "analogue to digital overranges");
		dict.put("s1s2", "sensor 1 &gt; sensor 2");
		dict.put("s2s1", "sensor 2 &gt; sensor 1");
		dict.put("g40ac", "greater than 40 axles");
		dict.put("l2ac", "less than 2 axles");
		dict.put("st", "number below the strain threshold");
		dict.put("ps", "power supply error");
		dict.put("qz", "quiescent zero");
		dict.put("ct", "car tally");
		dict.put("as", "individual axle speed is &gt; +- 12.5 % of average");
		dict.put("sf", "steer faults");
		dict.put("lv", "logged vehicles");

		// Each copy reads the current value of its base key, so the base entries above must be put
		// first. Copying a key not yet put would store null, which lookup treats as a miss and
		// falls through.
		dict.put("qa.obs.crd.as", dict.get("as"));
		dict.put("qa.obs.crd.numvehs", "Number of vehicles");
		dict.put("qa.obs.crd.s1s2", dict.get("s1s2"));
		dict.put("qa.obs.crd.ps", dict.get("ps"));
		dict.put("qa.obs.crd.st", dict.get("st"));
		dict.put("qa.obs.crd.sf", dict.get("sf"));
		dict.put("qa.obs.crd.a2d", dict.get("a2d"));
		dict.put("qa.obs.crd.g40ac", dict.get("g40ac"));
		dict.put("qa.obs.crd.s1s2", dict.get("s1s2"));
		dict.put("qa.obs.crd.s2s1", dict.get("s2s1"));
		dict.put("qa.obs.crd.ct", dict.get("ct"));
		dict.put("qa.obs.crd.rv", "reverse vehicles");
		dict.put("qa.obs.crd.lv", dict.get("lv"));
		dict.put("qa.obs.crd.l2ac", dict.get("l2ac"));
		dict.put("wimnet.qa.test.crd.a2d.result", "A2D test");
		dict.put("wimnet.qa.test.crd.loggerstorage.result", "storage test");
		dict.put("wimnet.qa.test.crd.detfaults.result", "detector faults test");
		dict.put("wimnet.qa.test.crd.sensorcheck.result",
				"strain gauge test");
		dict.put("wimnet.qa.test.crd.tallyerrors.result",
				"tally record error test");
		dict.put("wimnet.qa.test.crd.nonbase64errors.result",
				"total number of non-base 64 errors");
		
		// Some keys carry HTML entities such as "&gt;", so the labels are meant to be emitted into
		// markup as they are.
		dict.put("wimnet.qa.test.hitrac.test.fracnonzerovalid.result", 
				"Validity code test");
		dict.put("qa.obs.tirtl.fair",
				"Number of vehicles with at least 1 'Fair' axle");
		dict.put("wimnet.qa.test.tirtl.pooraxle.result", 
				"Poor axles test");
		
		// Reuses the rhofail label put earlier in this constructor, so both keys show the same
		// text.
		dict.put("qa.obs.metro_text.rhofail", dict
				.get("rhofail"));
		dict.put(
				"wimnet.qa.test.metro_text.rhofail.result",
				"Detector correlation test");
		dict.put("aadt", language.get(700));
		dict.put("aadtt", language.get(701));
		dict.put("aawt", language.get(1841));
		dict.put("adtm", "annual daily traffic for the month");
		dict.put("awtm", "annual weekday traffic for the month");
		dict.put("spdavg", language.get(702));
		dict.put("wgtfrt", language.get(703));
		dict.put("wgtesal", language.get(704));
		dict.put("vkt", language.get(705));
		dict.put("vmt", language.get(706));
		// The keys for the four vehicle super types come from PublishedValueKeys rather than
		// literals, so they follow the key form that class builds.
		dict.put(
				PublishedValueKeys.PUB_VOLCLASS(VehicleClassificationSuperType.motorcycles),
				language.get(1842));
		dict.put(
				PublishedValueKeys.PUB_VOLCLASS(VehicleClassificationSuperType.passenger_cars),
				language.get(1943));
		dict.put(
				PublishedValueKeys.PUB_VOLCLASS(VehicleClassificationSuperType.single_unit_trucks),
				language.get(1843));
		dict.put(
				PublishedValueKeys.PUB_VOLCLASS(VehicleClassificationSuperType.combination_trucks),
				language.get(1844));
		dict.put("axlepv", language.get(312));
		dict.put("axlept", language.get(1942));
		dict.put("actualhours", language.get(656));
		dict.put("linklen", language.get(1846));
		dict.put("countraw", language.get(655));
		// Adds one entry per day index 0 to 6 for each of the two profile keys. Each label joins
		// the profile text and the day text with ": ", and the day text comes from message id 205
		// plus the index, so index 2 reads message 207.
		for(int dow = 0; dow < 7; dow++) {
			dict.put(PublishedValueKeys.PUB_AADAILYPROFILE(dow), language.get(1944) + ": "+language.get(205+dow));
			dict.put(PublishedValueKeys.PUB_AADAILYTRUCKPROFILE(dow), language.get(1945) + ": "+language.get(205+dow));	
		}
		
		dict.put("road", language.get(StationFieldEnum.road.getLabelId()));
		dict.put("region",
				language.get(StationFieldEnum.region.getLabelId()));
		// Replaces the fixed "State" label put earlier with the localized message, so "state"
		// resolves to the language resource text.
		dict.put("state", language.get(782)); 
		dict.put("height", language.get(952));
		dict.put("longitude", language.get(951));
		dict.put("latitude", language.get(950));
		dict.put("datecreated", language.get(StationFieldEnum.dateCreated.getLabelId()));
		dict.put("datearchive", language.get(StationFieldEnum.dateArchived.getLabelId()));
		dict.put("fileformat", language.get(StationFieldEnum.decoderid.getLabelId()));
		dict.put("volestmethod", "volume estimation method");
		dict.put("correction", "correction");
		dict.put("overrideclassification", "override vehicle classification");
		dict.put("emulator", "tally emulator");
		dict.put("tarecalculatorclass", "tare calculator");

		
		
		dict.put("vehicleclassifierclass",
				language.get(StationFieldEnum.classification.getLabelId()));
		dict.put("excludefailures", "exclude vehicles with failures");
		dict.put("excludefailurestly", "exclude tallies with failures");
		dict.put("excludeduplicatestly", "treat duplicate tallies");
		dict.put(QCBenchmarkParamEnum.minaxlelength.getId(),
				"min axle spacing");
		dict.put(QCBenchmarkParamEnum.maxaxlelength.getId(),
				"max axle spacing");
		dict.put(QCBenchmarkParamEnum.avgsteermass.getId(),
				"average steer weight");
		dict.put(QCBenchmarkParamEnum.maxaxlemass
				.getId(), "maximum axle weight");
		dict.put("speedrange", "speed range");
		dict.put("minaxlecount", "minimum axle count");
		dict.put("maxaxlecount", "maximum axle count");
		dict.put("ignoremass", "ignore weight");
		dict.put("ignorespeed", "ignore speed");
		dict.put("ignorespeedtly", "ignore tallied speed issues");
		
		dict.put("sitedatatype", language.get(198));
		
		// Registers every DataStorageType constant under its id with its own localized message, so
		// a new constant gets a label without an edit here.
		for (TrafficMonitoringStation.DataStorageType dst :  TrafficMonitoringStation.DataStorageType.values()) {
			dict.put(dst.getId(), language.get(dst.getMessageID()));
		}
		
	}

	/**
	 * Look up the display string of a NameDescriptionInterface
	 */
	public String lookup(final User user, final NameDescriptionInterface nd)
			throws Exception {
		// Resolves by the object's id, so the label comes from the same tables as a plain string
		// lookup. A null nd throws NullPointerException here, before the null check in the other
		// overload.
		return lookup(user, nd.getId());
	}


	/**
	 * Resolves a key in three steps and never returns null: dict, then startsWithDict, then the
	 * key itself. For example, "aadt" returns its localized text, "qz2" misses dict and returns
	 * "quiescent zero on gauge 2", and an unknown "foo" returns "foo".
	 */
	public String lookup(final User user, final String id)
			throws Exception {
		// A null key gives an empty string rather than an exception.
		if (id == null) {
			return "";
		}
		// A null value stored under a key counts the same as an absent key here.
		String tempRes = dict.get(id);
		if (tempRes != null) {
			return tempRes;
		}
		
		tempRes = startsWithDict.get(id);
		if (tempRes != null) {
			return tempRes.toString();
		}
		// Falling back to the key shows an unknown id as its raw text instead of blank output.
		return id.toString();
	}

}
