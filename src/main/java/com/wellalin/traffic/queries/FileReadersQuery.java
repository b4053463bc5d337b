/*
 * Builds and serves a registry of traffic file decoders: afterInit instantiates each known decoder
 * class by reflection and records its TrafficFileDecoderInfo in the all list. When the license
 * permits a decoder's key, the info also goes into the licensed list. Lookups and the filtered
 * queries (QA, vendor codes, comment codes) read those two shared lists, so afterInit must run
 * before query, getLicensed, createLicensedSelect or any doQuery method. A test license, a null
 * license or one naming no decoders makes every registered decoder count as licensed. The class
 * also hands out fixed default load factors and site QA parameters, choosing US customary or
 * metric values from the formatter type, along with per-decoder QC parameters, tally properties
 * and vendor codes.
 */
package com.wellalin.traffic.queries;

import bias.app.contman.ContentTopic;
import bias.app.contman.WebContentList;

import com.caldelin.wim.culway.CulwayLocationLoadFactors;
import com.wellalin.htmlutils.HTMLSelect;
import com.wellalin.traffic.ExtensionClassConfigurationFile;
import com.wellalin.traffic.TrafficServerLicense;
import com.wellalin.traffic.USCustomaryUnitFormatter;
import com.wellalin.traffic.UnitFormatter;
import com.wellalin.traffic.WimnetServiceImpl;
import com.wellalin.traffic.common.StandardTallyProperties;
import com.wellalin.traffic.common.VehicleStatusRecordEnum;
import com.wellalin.traffic.filters.BasicTrafficFileDecoder;
import com.wellalin.traffic.filters.EquipmentVendor;
import com.wellalin.traffic.filters.TrafficFileDecoder;
import com.wellalin.traffic.filters.TrafficFileDecoderInfo;
import com.wellalin.traffic.qa.QaStandardTallyCheck;
import com.wellalin.traffic.qa.atr.QCBenchmarkParamEnum;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

public class FileReadersQuery
	extends
		WimnetQuery
{
	/**
	 * License captured once by the service constructor; it stays null with the no-argument
	 * constructor or when fetching it throws.
	 */
	private TrafficServerLicense lic = null;
	/**
	 * Defaults to true, so if the constructor fails before reading the license, availableDecoders
	 * treats every registered decoder as licensed.
	 */
	private boolean hasTest = true;
	private WimnetServiceImpl service;
	/**
	 * Optional source of extra decoder class names; afterInit loads these with the External marker
	 * required.
	 */
	private ExtensionClassConfigurationFile externalDecodersFile;

	/**
	 * Every decoder that loaded, in registration order; filled by afterInit.
	 */
	private TrafficFileDecoderInfoList all;
	/**
	 * Subset of all whose keys the cached license allows; filled alongside all in afterInit.
	 */
	private TrafficFileDecoderInfoList licensed;

	public static final String FRAC_NON_ZERO_VALID = "fracnonzerovalid";

	public FileReadersQuery(WimnetServiceImpl s)
	{
		super(s);
		// Any exception is swallowed and assignments stop at the failing step. For example a
		// throwing getLicense leaves lic null, hasTest true, and service and externalDecodersFile
		// null, which makes afterInit skip custom and external decoders.
		try {
			this.lic = s.getLicense();
			this.hasTest = this.lic.hasTest();
			this.service = s;
			this.externalDecodersFile = s.getConfiguration().getExternalDecodersFile();
		}
		catch (Exception ex) {
		}
	}

	public static String READERKEY_ECM_HESTIA = "ecm_b";

	/**
	 * Property names starting with this prefix are treated as vendor codes by isVendorCode.
	 */
	public static final String VENDOR_CODE_PREFIX = "vdr.";
	public static final String VENDOR_CODE_VAL_SUFFIX = ".val";

	/**
	 * Leaves lic, service and externalDecodersFile null and hasTest true.
	 */
	public FileReadersQuery()
	{
	}

	/**
	 * Dispatches on the _querytype tag parameter, compared case-insensitively. "qaonly" builds a
	 * fresh filtered list from the service's current license on every call, "all" returns every
	 * registered decoder, and any other value, including the empty default, returns the licensed
	 * list. Both lists come from afterInit.
	 */
	public WebContentList query()
		throws
			Exception
	{
		String queryType = this.tag.getParameter("_querytype", "");
		if (queryType.equalsIgnoreCase("qaonly")) {
			return doQueryOnlyWithQA().toContent();
		}
		else if (queryType.equalsIgnoreCase("all")) {
			return all.toContent();
		}
		else {
			return this.licensed.toContent();
		}
	}

	/**
	 * Holds decoder infos both in a map keyed by info.key, for lookup, and in a list, for ordered
	 * iteration, sorting and rendering.
	 */
	public static class TrafficFileDecoderInfoList
	{
		private HashMap<String, TrafficFileDecoderInfo> decoders = new HashMap<String, TrafficFileDecoderInfo>();
		private List<TrafficFileDecoderInfo> list = new ArrayList<TrafficFileDecoderInfo>();

		/**
		 * put replaces an existing map entry, but the list is only appended to when the key was
		 * new. For example adding A then B, both with key "x", leaves get("x") returning B while
		 * iteration and size still see only A.
		 */
		public void add(TrafficFileDecoderInfo info)
		{
			if (decoders.put(info.key, info) == null) {
				list.add(info);
			}
		}

		public TrafficFileDecoderInfo get(String key)
		{
			return decoders.get(key);
		}

		public Iterator<TrafficFileDecoderInfo> iterator()
		{
			return list.iterator();
		}

		public int size()
		{
			return list.size();
		}

		/**
		 * Keys in current list order, so an earlier sort changes the result; pairs index for index
		 * with getAllDescriptions.
		 */
		public List<String> getAllKeys()
		{
			List<String> result = new ArrayList<String>();
			Iterator<TrafficFileDecoderInfo> it = this.iterator();
			while (it.hasNext()) {
				TrafficFileDecoderInfo e = it.next();
				result.add(e.key);
			}
			return result;
		}

		public List<String> getAllDescriptions()
		{
			List<String> result = new ArrayList<String>();
			Iterator<TrafficFileDecoderInfo> it = this.iterator();
			while (it.hasNext()) {
				TrafficFileDecoderInfo e = it.next();
				result.add(e.description);
			}
			return result;
		}

		/**
		 * Distinct non-null vendors in list order of first appearance, deduplicated by vendor id;
		 * infos without a vendor are skipped. When two vendor objects share an id, only the first
		 * one met is returned.
		 */
		public List<EquipmentVendor> getVendors()
		{
			HashSet<String> hs = new HashSet<String>();
			List<EquipmentVendor> result = new ArrayList<EquipmentVendor>();
			Iterator<TrafficFileDecoderInfo> it = this.iterator();
			while (it.hasNext()) {
				TrafficFileDecoderInfo e = it.next();
				if (e.getVendor() != null && !hs.contains(e.getVendor().getId())) { // each vendor only once
					hs.add(e.getVendor().getId());
					result.add(e.getVendor());
				}
			}
			return result;
		}

		/**
		 * Matches by reference (==), not equals, so the argument should be an instance taken from
		 * these infos, such as one returned by getVendors. An info whose vendor is a different
		 * object with the same id is left out. Matching infos keep their relative order.
		 */
		public TrafficFileDecoderInfoList getDevicesFromVendor(EquipmentVendor vendor)
		{
			TrafficFileDecoderInfoList result = new TrafficFileDecoderInfoList();
			Iterator<TrafficFileDecoderInfo> it = this.iterator();
			while (it.hasNext()) {
				TrafficFileDecoderInfo e = it.next();
				if (e.getVendor() != null) {
					if (e.getVendor() == vendor) {
						result.add(e);
					}
				}
			}
			return result;
		}

		/**
		 * Sorts the list in place and returns this for chaining; the map is untouched, so get
		 * results do not change.
		 */
		public TrafficFileDecoderInfoList sortByDescription()
		{
			Collections.sort(list, new SortByDescription());
			return this;
		}

		public TrafficFileDecoderInfoList sortByVendor()
		{
			Collections.sort(list, new SortByVendor());
			return this;
		}

		/**
		 * One content entry per info in current list order, so a repeated key appears only once.
		 */
		public WebContentList toContent()
		{
			WebContentList result = new WebContentList();
			Iterator<TrafficFileDecoderInfo> it = this.iterator();
			while (it.hasNext()) {
				TrafficFileDecoderInfo e = it.next();
				result.add(e.toContent());
			}
			return result;
		}
	}

	/**
	 * Reads the license from the service at call time rather than the one cached by the
	 * constructor, though the cached hasTest flag still applies.
	 */
	public TrafficFileDecoderInfoList doQueryOnlyWithQA()
		throws
			Exception
	{
		return this.doQueryOnlyWithQA(getWimnetService().getLicense());
	}

	public TrafficFileDecoderInfoList doQueryOnlyWithVendorCodes()
		throws
			Exception
	{
		return this.doQueryOnlyWithVendorCodes(getWimnetService().getLicense());
	}

	public TrafficFileDecoderInfoList doQueryOnlyWithCommentCodes()
		throws
			Exception
	{
		return this.doQueryOnlyWithCommentCodes(getWimnetService().getLicense());
	}

	/**
	 * Builds a select grouped by vendor from the licensed list. Vendors are sorted by their
	 * natural order, and within each group that vendor's devices are sorted by description, with
	 * decoder keys as option values and descriptions as labels. Licensed decoders without a vendor
	 * get no option. The optional null item is preselected only when selectedValue is null.
	 */
	public HTMLSelect createLicensedSelect(String name,
											String selectedValue,
											String noSelectionText)
	{
		HTMLSelect result = new HTMLSelect(name);
		if (noSelectionText != null) {
			result.addNullItem(noSelectionText, selectedValue == null);
		}
		List<EquipmentVendor> vendors = this.licensed.getVendors();
		Collections.sort(vendors);
		Iterator<EquipmentVendor> it = vendors.iterator();
		while (it.hasNext()) {
			EquipmentVendor vendor = it.next();
			// A new list per vendor, so sorting it below leaves the order of licensed itself
			// unchanged.
			TrafficFileDecoderInfoList devices = this.licensed.getDevicesFromVendor(vendor);
			devices.sortByDescription();

			result.addOptGroup(vendor.getDescription(), devices.getAllKeys(), devices.getAllDescriptions(), selectedValue);
		}
		return result;
	}

	/**
	 * Returns the license's decoder keys, or every key registered in all when the override flag is
	 * set (test license), the license is null, or the license lists no decoders. During afterInit
	 * the fallback sees only the keys registered so far.
	 */
	private Collection<String> availableDecoders(boolean overrideIfNoFormats, TrafficServerLicense license)
		throws
			Exception
	{
		Collection<String> decoders = (license!=null)
										? license.getDecoders()
										: new ArrayList<String>();
		if (overrideIfNoFormats || decoders.size() == 0) {
			// fall back to every known decoder
			decoders = this.all.getAllKeys();
		}
		return decoders;
	}

	/**
	 * Fills fixed tare, max load and threshold values at indices 4 down to 1 for the steer, drive
	 * and trailer groups; steer indices 3 and 4 are zero in both unit systems. US customary values
	 * are passed as strings through formatter.parseMass, while metric values are set as raw
	 * numbers. A null formatter takes the metric branch.
	 */
	public CulwayLocationLoadFactors doQueryLoadFactors(UnitFormatter formatter)
	{
		CulwayLocationLoadFactors result = new CulwayLocationLoadFactors();

		if (isUSCustomary(formatter)) {
			result.getSteerGroup().setTare(4, 0);
			result.getSteerGroup().setTare(3, 0);
			result.getSteerGroup().setTare(2, formatter.parseMass("9"));
			result.getSteerGroup().setTare(1, formatter.parseMass("9"));

			result.getSteerGroup().setMaxLoad(4, 0);
			result.getSteerGroup().setMaxLoad(3, 0);
			result.getSteerGroup().setMaxLoad(2, formatter.parseMass("24"));
			result.getSteerGroup().setMaxLoad(1, formatter.parseMass("13"));

			result.getSteerGroup().setThreshold(4, 0);
			result.getSteerGroup().setThreshold(3, 0);
			result.getSteerGroup().setThreshold(2, formatter.parseMass("29"));
			result.getSteerGroup().setThreshold(1, formatter.parseMass("17"));


			result.getDriveGroup().setTare(4, formatter.parseMass("9"));
			result.getDriveGroup().setTare(3, formatter.parseMass("9"));
			result.getDriveGroup().setTare(2, formatter.parseMass("9"));
			result.getDriveGroup().setTare(1, formatter.parseMass("10"));

			result.getDriveGroup().setMaxLoad(4, formatter.parseMass("60"));
			result.getDriveGroup().setMaxLoad(3, formatter.parseMass("44"));
			result.getDriveGroup().setMaxLoad(2, formatter.parseMass("36"));
			result.getDriveGroup().setMaxLoad(1, formatter.parseMass("20"));

			result.getDriveGroup().setThreshold(4, formatter.parseMass("66"));
			result.getDriveGroup().setThreshold(3, formatter.parseMass("50"));
			result.getDriveGroup().setThreshold(2, formatter.parseMass("40"));
			result.getDriveGroup().setThreshold(1, formatter.parseMass("34"));


			result.getTrailerGroup().setTare(4, formatter.parseMass("9"));
			result.getTrailerGroup().setTare(3, formatter.parseMass("9"));
			result.getTrailerGroup().setTare(2, formatter.parseMass("9"));
			result.getTrailerGroup().setTare(1, formatter.parseMass("6"));

			result.getTrailerGroup().setMaxLoad(4, formatter.parseMass("44"));
			result.getTrailerGroup().setMaxLoad(3, formatter.parseMass("44"));
			result.getTrailerGroup().setMaxLoad(2, formatter.parseMass("36"));
			result.getTrailerGroup().setMaxLoad(1, formatter.parseMass("20"));

			result.getTrailerGroup().setThreshold(4, formatter.parseMass("60"));
			result.getTrailerGroup().setThreshold(3, formatter.parseMass("50"));
			result.getTrailerGroup().setThreshold(2, formatter.parseMass("42"));
			result.getTrailerGroup().setThreshold(1, formatter.parseMass("25"));
		}
		else {
			result.getSteerGroup().setTare(4, 0);
			result.getSteerGroup().setTare(3, 0);
			result.getSteerGroup().setTare(2, 6.0);
			result.getSteerGroup().setTare(1, 4.0);

			result.getSteerGroup().setMaxLoad(4, 0);
			result.getSteerGroup().setMaxLoad(3, 0);
			result.getSteerGroup().setMaxLoad(2, 11.0);
			result.getSteerGroup().setMaxLoad(1, 6.0);

			result.getSteerGroup().setThreshold(4, 0);
			result.getSteerGroup().setThreshold(3, 0);
			result.getSteerGroup().setThreshold(2, 13.0);
			result.getSteerGroup().setThreshold(1, 7.5);


			result.getDriveGroup().setTare(4, 7.0);
			result.getDriveGroup().setTare(3, 5.7);
			result.getDriveGroup().setTare(2, 6.0);
			result.getDriveGroup().setTare(1, 4.5);

			result.getDriveGroup().setMaxLoad(4, 27.0);
			result.getDriveGroup().setMaxLoad(3, 20.0);
			result.getDriveGroup().setMaxLoad(2, 16.5);
			result.getDriveGroup().setMaxLoad(1, 9.0);

			result.getDriveGroup().setThreshold(4, 31.0);
			result.getDriveGroup().setThreshold(3, 23.0);
			result.getDriveGroup().setThreshold(2, 19.0);
			result.getDriveGroup().setThreshold(1, 11.0);


			result.getTrailerGroup().setTare(4, 7.0);
			result.getTrailerGroup().setTare(3, 5.7);
			result.getTrailerGroup().setTare(2, 4.7);
			result.getTrailerGroup().setTare(1, 2.5);

			result.getTrailerGroup().setMaxLoad(4, 27.0);
			result.getTrailerGroup().setMaxLoad(3, 20.0);
			result.getTrailerGroup().setMaxLoad(2, 16.5);
			result.getTrailerGroup().setMaxLoad(1, 9.0);

			result.getTrailerGroup().setThreshold(4, 31.0);
			result.getTrailerGroup().setThreshold(3, 23.0);
			result.getTrailerGroup().setThreshold(2, 19.0);
			result.getTrailerGroup().setThreshold(1, 11.0);
		}

		return result;
	}

	/**
	 * Returns a fresh Properties of default vehicle-by-vehicle QA settings. The plain entries are
	 * the same in both unit systems; only the benchmark defaults and deconcatlength depend on the
	 * formatter.
	 */
	public Properties doQueryStandardSiteVBVQAParams(UnitFormatter formatter)
	{
		Properties result = new Properties();

		result.setProperty("minaxlecount", "2");
		result.setProperty("maxaxlecount", "16");
		result.setProperty("worsttimegap", "1000");

		result.setProperty("fraclengtherr", "0.05");

		result.setProperty("excludefailures", "false");
		result.setProperty("speedrange", "0.5");
		result.setProperty("fracmasserr", "0.05");
		result.setProperty("fracspeederr", "0.05");
		
		// A null formatter counts as metric, as isUSCustomary returns false for it.
		final boolean useMetric = !isUSCustomary(formatter);

		// Each QC benchmark entry uses the enum's id as key and its default for the chosen unit
		// system, stored through toString.
		result.setProperty(QCBenchmarkParamEnum.avgsteermasstol.getId(), 
							QCBenchmarkParamEnum.avgsteermasstol.getBenchmarkDefaultValue(useMetric).toString());
		result.setProperty(QCBenchmarkParamEnum.maxaxlelength.getId(), 
				 			QCBenchmarkParamEnum.maxaxlelength.getBenchmarkDefaultValue(useMetric).toString());
		result.setProperty(QCBenchmarkParamEnum.minaxlelength.getId(), 
			 				QCBenchmarkParamEnum.minaxlelength.getBenchmarkDefaultValue(useMetric).toString());
		result.setProperty(QCBenchmarkParamEnum.maxaxlemass.getId(), 
			 				QCBenchmarkParamEnum.maxaxlemass.getBenchmarkDefaultValue(useMetric).toString());
		result.setProperty(QCBenchmarkParamEnum.avgsteermass.getId(),
			 				QCBenchmarkParamEnum.avgsteermass.getBenchmarkDefaultValue(useMetric).toString());
		

		
		// Metric stores 20 directly; US customary stores the result of passing 60 to
		// convertFeetToMeters, rendered with Double.toString.
		if (useMetric) {
			result.setProperty("deconcatlength", "20");
		}
		else {
			result.setProperty("deconcatlength", Double.toString(USCustomaryUnitFormatter.convertFeetToMeters(60, 0.0)));
		}

		return result;
	}

	/**
	 * Returns null for a null id, an id getLicensed does not find, or a decoder without vendor
	 * codes; otherwise the array the decoder info creates.
	 */
	public VehicleStatusRecordEnum[] doQueryLoggerSiteVendorCodes(String loggerid)
	{
		if (loggerid == null) {
			return null;
		}
		VehicleStatusRecordEnum[] result = null;
		TrafficFileDecoderInfo info = getLicensed(loggerid);
		if (info != null) {
			if (info.hasVendorCodes()) {
				result = info.createVendorCodes();
			}
		}
		return result;
	}

	/**
	 * property must be non-null; the match is a case-sensitive check for the "vdr." prefix.
	 */
	public static boolean isVendorCode(String property)
	{
		return property.startsWith(VENDOR_CODE_PREFIX);
	}

	/**
	 * Merges the decoder's station QC parameters into the caller's Properties, overwriting keys
	 * already there; nothing changes for a null or unknown id.
	 */
	public void doQueryLoggerSiteQAParams(String loggerid,
										  UnitFormatter formatter,
										  Properties result)
		throws
			Exception
	{
		if (loggerid != null) {
			TrafficFileDecoderInfo info = getLicensed(loggerid);
			if (info != null) {
				result.putAll(info.stationQCParams);
			}
		}
	}

	/**
	 * Like doQueryLoggerSiteQAParams but returns a new Properties holding only the decoder's
	 * location QC parameters, empty for a null or unknown id.
	 */
	public Properties doQueryLocationQAParams(String loggerid,
												UnitFormatter formatter)
		throws
			Exception
	{
		Properties result = new Properties();
		if (loggerid != null) {
			TrafficFileDecoderInfo info = getLicensed(loggerid);
			if (info != null) {
				result.putAll(info.locationQCParams);
			}
		}
		return result;
	}

	/**
	 * Standard tally property names come first when addStandard is set, followed by the decoder's
	 * own; duplicates between the two are kept.
	 */
	public List<String> doQueryLoggerTallyProps(String loggerid, boolean addStandard)
		throws
			Exception
	{
		ArrayList<String> result = new ArrayList<String>();
		if (addStandard) {
			result.add("numdbvehs");
			result.add("rv");
			result.add("numnonzerostatus");
			result.add("avgspeed");
			result.add("avgocc");
			result.add(StandardTallyProperties.StandardMeteorologicalProperties.TEMPERATURE.getId());
			result.add(StandardTallyProperties.StandardMeteorologicalProperties.TEMPERATURE_SURFACE.getId());
		}
		if (loggerid != null) {
			TrafficFileDecoderInfo info = getLicensed(loggerid);
			if (info != null) {
				result.addAll(info.tallyProps);
			}
		}
		return result;
	}

	/**
	 * Only an instance of USCustomaryUnitFormatter or a subclass counts; any other formatter is
	 * metric.
	 */
	private boolean isUSCustomary(UnitFormatter formatter)
	{
		if (formatter != null) {
			return formatter instanceof USCustomaryUnitFormatter;
		}
		// no formatter: metric
		return false;
	}

	/**
	 * Null when getLicensed does not find the decoder; otherwise a new checks object from the
	 * decoder info.
	 */
	public QaStandardTallyCheck.QCSystemTallyChecks getQCSystemTallyChecks(String loggerid)
								throws Exception
	{
		TrafficFileDecoderInfo info = getLicensed(loggerid);
		if (info != null) {
			return info.newQCSystemTallyChecks();
		}
		return null;
	}

	/**
	 * Returns the shared list itself, so sorting it through sortByDescription or sortByVendor
	 * reorders the registry for every later caller.
	 */
	public TrafficFileDecoderInfoList doQueryAll()
		throws
			Exception
	{
		return this.all;
	}

	/**
	 * Looks up by key in all, ignoring the license.
	 */
	public TrafficFileDecoderInfo doQuery(String name)
	{
		return this.all.get(name);
	}

	/**
	 * Checked against the cached license and hasTest flag; with a test, null or empty license
	 * every registered key counts.
	 */
	public boolean isLicensed(String decoderId)
		throws
			Exception
	{
		return this.availableDecoders(hasTest, this.lic).contains(decoderId);
	}

	/**
	 * With a test license any registered decoder is returned, otherwise only licensed ones; null
	 * when not found. hasTest is asked of the license on each call rather than read from the
	 * cached flag, so lic must be non-null.
	 */
	public TrafficFileDecoderInfo getLicensed(String decoderId)
	{
		TrafficFileDecoderInfoList list = this.lic.hasTest() ? this.all : this.licensed;
		return list.get(decoderId);
	}

	public ContentTopic getStream()
		throws
			Exception
	{
		ContentTopic result = new ContentTopic();
		result.setName("wimnetfilereaders");
		result.setDescription("input file readers");
		return result;
	}

	/**
	 * Adds only when the key appears in the given collection; TrafficFileDecoderInfoList.add then
	 * keeps a repeated key out of the list.
	 */
	private void addIfLicensed(TrafficFileDecoderInfoList result,
								Collection<String> licensedDecoders,
								TrafficFileDecoderInfo info)
	{
		if (licensedDecoders.contains(info.key)) {
			result.add(info);
		}
	}

	/**
	 * Instantiates the class by reflection through its no-argument constructor; it must be a
	 * BasicTrafficFileDecoder or the cast throws. Its External marker must match
	 * mustExtendExternal: built-in and custom classes pass false and must not carry it,
	 * external-file classes pass true and must carry it, and otherwise an exception names the
	 * class.
	 */
	private TrafficFileDecoderInfo getInfo(String decoderClassName, boolean mustExtendExternal)
		throws
			Exception
	{
		BasicTrafficFileDecoder decoder = (BasicTrafficFileDecoder)Class.forName(decoderClassName).newInstance();
		if (mustExtendExternal != decoder instanceof TrafficFileDecoder.External) {
			throw new Exception("Decoder" + (mustExtendExternal ? " not" : " ") + " marked 'External': " + decoderClassName);
		}
		TrafficFileDecoderInfo info = decoder.getInfo();
		return info;
	}

	private void add(List<String> cannotLoadList, String decoderClassName)
	{
		add(cannotLoadList, decoderClassName, false);
	}

	/**
	 * Catches Throwable so missing classes, linkage errors or failing constructors only record the
	 * class name, and loading carries on with the next one. all.add runs before availableDecoders
	 * so that, under the fallback, the current key is already present and the decoder also lands
	 * in licensed. If the license lookup throws after all.add, the class is both registered and
	 * reported as failed.
	 */
	private void add(List<String> cannotLoadList, String decoderClassName, boolean mustExtendExternal)
	{
		try {
			TrafficFileDecoderInfo info = getInfo(decoderClassName, mustExtendExternal);
			this.all.add(info);

			Collection<String> licensedDecoders = availableDecoders(hasTest, this.lic);
			addIfLicensed(this.licensed, licensedDecoders, info);
		}
		catch (Throwable ex) {
			cannotLoadList.add(decoderClassName);
		}
	}

	/**
	 * Keeps the registration order of all, selecting decoders that have any kind of QC and that
	 * the given license allows.
	 */
	private TrafficFileDecoderInfoList doQueryOnlyWithQA(TrafficServerLicense license)
		throws
			Exception
	{
		Collection<String> licensedDecoders = availableDecoders(hasTest, license);
		TrafficFileDecoderInfoList result = new TrafficFileDecoderInfoList();
		Iterator<TrafficFileDecoderInfo> it = this.all.iterator();
		while (it.hasNext()) {
			TrafficFileDecoderInfo info = it.next();
			if (info.hasAnyKindOfQC()) {
				addIfLicensed(result, licensedDecoders, info);
			}
		}
		return result;
	}

	/**
	 * Same filtering as doQueryOnlyWithQA, but on whether the decoder has vendor codes.
	 */
	private TrafficFileDecoderInfoList doQueryOnlyWithVendorCodes(TrafficServerLicense license)
		throws
			Exception
	{
		Collection<String> licensedDecoders = availableDecoders(hasTest, license);
		TrafficFileDecoderInfoList result = new TrafficFileDecoderInfoList();
		Iterator<TrafficFileDecoderInfo> it = this.all.iterator();
		while (it.hasNext()) {
			TrafficFileDecoderInfo info = it.next();
			if (info.hasVendorCodes()) {
				addIfLicensed(result, licensedDecoders, info);
			}
		}
		return result;
	}

	/**
	 * Same filtering again, here reading the hasCommentCodes field directly.
	 */
	private TrafficFileDecoderInfoList doQueryOnlyWithCommentCodes(TrafficServerLicense license)
		throws
			Exception
	{
		Collection<String> licensedDecoders = availableDecoders(hasTest, license);
		TrafficFileDecoderInfoList result = new TrafficFileDecoderInfoList();
		Iterator<TrafficFileDecoderInfo> it = this.all.iterator();
		while (it.hasNext()) {
			TrafficFileDecoderInfo info = it.next();
			if (info.hasCommentCodes) {
				addIfLicensed(result, licensedDecoders, info);
			}
		}
		return result;
	}

	/**
	 * Rebuilds both lists from scratch, so calling it again discards earlier results. Built-in
	 * decoders register first in the fixed order below, which stays the list order until sorted.
	 * Then come custom datasource classes from the customization factory, custom decoder classes
	 * from the features, and finally classes named in the external decoders file.
	 */
	@Override
	public void afterInit()
	 	throws
			Exception
	{
		this.all = new TrafficFileDecoderInfoList();
		this.licensed = new TrafficFileDecoderInfoList();
		List<String> cannotLoadList = new ArrayList<String>();

		add(cannotLoadList, "com.caldelin.wim.culway.CRDReader");
		add(cannotLoadList, "com.caldelin.wim.culway.DCDReader");
		add(cannotLoadList, "com.caldelin.wim.culway.DCDReaderNoTallies");
		add(cannotLoadList, "com.caldelin.wim.culway.MLCReader");
		add(cannotLoadList, "com.caldelin.wim.ecm.ECMBinReader");
		add(cannotLoadList, "com.caldelin.wim.ecm.ECMStatisticalFile");
		add(cannotLoadList, "com.caldelin.wim.ecm.DecomECMReader");
		add(cannotLoadList, "com.caldelin.wim.ecm.WIMStatMergeDecoder");
		add(cannotLoadList, "com.wellalin.traffic.codecs.ecm.HeraStatMemXMLDecoder");
		add(cannotLoadList, "com.wellalin.traffic.codecs.iss.RTMSStatReader");
		add(cannotLoadList, "com.wellalin.traffic.codecs.iss.AutoscopeFileDecoder");
		add(cannotLoadList, "com.wellalin.traffic.codecs.etg.LVDBinaryDecoder");
		add(cannotLoadList, "com.wellalin.traffic.codecs.etg.ETGServerCardFormat");
		add(cannotLoadList, "com.wellalin.traffic.codecs.etg.ETGLogFormat");
		add(cannotLoadList, "com.caldelin.wim.fhwa.FHWAC4Reader");
		add(cannotLoadList, "com.caldelin.wim.fhwa.FHWAC7Reader");
		add(cannotLoadList, "com.caldelin.wim.fhwa.OldFHWAReader");
		add(cannotLoadList, "com.caldelin.wim.fhwa.FHWACardSplitter");
		add(cannotLoadList, "com.caldelin.wim.goldenriver.Marksman660_CLSBinaryReader");
		add(cannotLoadList, "com.caldelin.wim.goldenriver.Marksman660_CLSPlusDRNBinaryReader");
		add(cannotLoadList, "com.caldelin.wim.goldenriver.Marksman660_CLSByDRNBinaryReader");
		add(cannotLoadList, "com.caldelin.wim.goldenriver.Marksman660_CNTBinaryReader");
		add(cannotLoadList, "com.caldelin.wim.goldenriver.Marksman660_TextReader");
		add(cannotLoadList, "com.caldelin.wim.goldenriver.GR69TextReader");
		add(cannotLoadList, "com.caldelin.wim.goldenriver.M210LoggingStud");
		add(cannotLoadList, "com.caldelin.wim.goldenriver.M500ExcelDecoder");
		add(cannotLoadList, "com.caldelin.wim.goldenriver.M500ISFDecoder");
		add(cannotLoadList, "com.caldelin.wim.goldenriver.M720TextDecoder");
		add(cannotLoadList, "com.caldelin.wim.gtt.GTTMDBDecoder");
		add(cannotLoadList, "com.caldelin.wim.hitrac.HiTracBinDecoder");
		add(cannotLoadList, "com.caldelin.wim.hitrac.HiTrac100Parser");
		add(cannotLoadList, "com.caldelin.wim.hitrac.HiTrac88Parser");
		add(cannotLoadList, "com.caldelin.wim.ird.IRDP4NReader");
		add(cannotLoadList, "com.caldelin.wim.ird.IRDTCC540FileReader");
		add(cannotLoadList, "com.caldelin.wim.ird.IRDFileReader");
		add(cannotLoadList, "com.caldelin.wim.ird.IRD502FileReader");
		add(cannotLoadList, "com.caldelin.wim.ird.IRD501FileReader");
		add(cannotLoadList, "com.caldelin.wim.jamar.JamarJCDDecoder");
		add(cannotLoadList, "com.caldelin.wim.jamar.JamarJCDSplitter");
		add(cannotLoadList, "com.caldelin.wim.jamar.JamarApollyonText");
		add(cannotLoadList, "com.caldelin.wim.jamar.JamarTMDecoder");
		add(cannotLoadList, "com.caldelin.wim.mettlertoledo.MTWIMReader");
		add(cannotLoadList, "com.wellalin.traffic.codecs.metrocount.MetrocountProducer");
		add(cannotLoadList, "com.wellalin.traffic.codecs.metrocount.ECOProducer");
		add(cannotLoadList, "com.wellalin.traffic.codecs.metrocount.MetrocountClassDayProducer");
		add(cannotLoadList, "com.caldelin.wim.mikros.MikrosA05Reader_NoSpaces");
		add(cannotLoadList, "com.caldelin.wim.mikros.MikrosXTXFileReader");
		add(cannotLoadList, "com.caldelin.wim.mikros.MikrosZippedFileReader");
		add(cannotLoadList, "com.caldelin.wim.mikros.MikrosIMGClassReader");
		add(cannotLoadList, "com.caldelin.wim.pat.DAW100ReaderUS");
		add(cannotLoadList, "com.caldelin.wim.pat.DAW100WVReader");
		add(cannotLoadList, "com.caldelin.wim.pat.DAW100SAReader");
		add(cannotLoadList, "com.caldelin.wim.pat.DAW100AusReader");
		add(cannotLoadList, "com.caldelin.wim.pat.DAW190Reader");
		add(cannotLoadList, "com.caldelin.wim.pat.DAW200Reader");
		add(cannotLoadList, "com.caldelin.wim.pat.DAW400Reader");
		add(cannotLoadList, "com.caldelin.wim.pat.AVC100Reader");
		add(cannotLoadList, "com.caldelin.wim.pat.DAWTextReader");
		add(cannotLoadList, "com.caldelin.wim.peek.PEEKBinaryReader");
		add(cannotLoadList, "com.caldelin.wim.peek.PEEKBinaryReaderBatched");
		add(cannotLoadList, "com.caldelin.wim.peek.PEEKMonthlyTextReader");
		add(cannotLoadList, "com.caldelin.wim.peek.PeekBinaryAggergator");
		add(cannotLoadList, "com.caldelin.wim.peek.PeekBinaryZipReader");
		add(cannotLoadList, "com.caldelin.wim.peek.TDPDailyDataFileFormat");
		add(cannotLoadList, "com.caldelin.wim.peek.Peek1000PVRReader");
		add(cannotLoadList, "com.caldelin.wim.peek.Peek2000PVRReader");
		add(cannotLoadList, "com.caldelin.wim.peek.Peek3000PVRReader");
		add(cannotLoadList, "com.caldelin.wim.peek.Peek4000PVRReader");
		add(cannotLoadList, "com.caldelin.wim.peek.PeekPVRReader");
		add(cannotLoadList, "com.caldelin.wim.peek.PeekPVRAggregator");
		add(cannotLoadList, "com.caldelin.wim.phoenix.PhoenixReader");
		add(cannotLoadList, "com.caldelin.wim.phoenix.PhoenixVBVBinaryReader");
		add(cannotLoadList, "com.caldelin.wim.redflex.SmartCamFileReader");
		add(cannotLoadList, "com.caldelin.wim.scats.SCATSTextFileReader");
		add(cannotLoadList, "com.caldelin.wim.scats.SCATSBinFileReader");
		add(cannotLoadList, "com.caldelin.wim.siwim.SIWIMFileReader");
		add(cannotLoadList, "com.wellalin.traffic.codecs.timemark.TimeMarkDecoder");
		add(cannotLoadList, "com.wellalin.traffic.codecs.timemark.TimeMarkVolClsSpdDecoder");
		add(cannotLoadList, "com.wellalin.traffic.codecs.timemark.TimeMarkVolDecoder");
		add(cannotLoadList, "com.caldelin.wim.tirtl.TirtlReader");
		add(cannotLoadList, "com.wellalin.traffic.codecs.tirtl.TirtlReader2");
		add(cannotLoadList, "com.caldelin.wim.tirtl.TCFDecoder");
		add(cannotLoadList, "com.caldelin.wim.ttm.T30DataDeckTextFileReader");
		add(cannotLoadList, "com.wellalin.traffic.processor.SpreadsheetImportProcessor");
		add(cannotLoadList, "com.wellalin.traffic.processor.SpreadsheetImportProcessor$Gaylard");
		add(cannotLoadList, "com.wellalin.traffic.filters.VehicleDelimitedParser");
		add(cannotLoadList, "com.caldelin.wim.wellalin.XLSTableDecoder");
		add(cannotLoadList, "com.caldelin.wim.wellalin.WellalinPRNDecoder");
		add(cannotLoadList, "com.caldelin.wim.wellalin.TPSRealTimeFile");
		add(cannotLoadList, "com.caldelin.wim.wellalin.ImageRelayLoader");
		add(cannotLoadList, "com.wellalin.solvedex.fileconverters.GCConverterDecoder");
		add(cannotLoadList, "com.caldelin.wim.wellalin.GC_FileCombiner");
		add(cannotLoadList, "com.caldelin.wim.viper.ViperFileReaderASCII");
		add(cannotLoadList, "com.caldelin.wim.viper.ViperFileReaderBinary");
		add(cannotLoadList, "com.caldelin.wim.viper.Viper24HourFileReader");
		add(cannotLoadList, "com.caldelin.wim.viper.decoder2.ViperBinary2");
		add(cannotLoadList, "com.caldelin.wim.viper.decoder2.ViperBinaryVWIM_2_0_2_15");
		add(cannotLoadList, "gov.lorderio.traffic.PRNAxlePairReader");
		add(cannotLoadList, "com.caldelin.wim.citylink.WIMSReader");
		add(cannotLoadList, "com.caldelin.wim.citylink.CityLinkSplitter");
		add(cannotLoadList, "com.wellalin.traffic.codecs.wavetronix.HD125TextDecoder");
		add(cannotLoadList, "com.wellalin.traffic.codecs.wavetronix.HD125XMLDecoder");
		add(cannotLoadList, "com.wellalin.traffic.codecs.wavetronix.CMDDataXMLSplitter");
		add(cannotLoadList, "org.bralevan.wimnet.BRALEVANReader");
		add(cannotLoadList, "com.caldelin.wim.ird.IRDTCCBinaryReader");
		add(cannotLoadList, "com.caldelin.wim.diamond.UniversalBinaryFormatReaderNoTallies");
		add(cannotLoadList, "com.caldelin.wim.ird.UniversalBinSplitter");
		add(cannotLoadList, "com.caldelin.wim.roadwaydata.RoadRunnerCSVDecoder");
		add(cannotLoadList, "com.caldelin.wim.trafficvision.TrafficVisionDailyCameraFile");
		add(cannotLoadList, "com.caldelin.wim.trafficvision.TrafficVisionVLogCSVDecoder");
		add(cannotLoadList, "com.caldelin.wim.aadi.REDFileDecoder");
		add(cannotLoadList, "com.caldelin.wim.ecocounter.EcoCounterDecoder");
		add(cannotLoadList, "com.wellalin.traffic.codecs.miovision.MiovisionCSVDecoder");
		add(cannotLoadList, "com.caldelin.wim.countingcars.PCTasExcelDecoder");
		add(cannotLoadList, "com.wellalin.traffic.codecs.houstonradar.ArmadilloDecoder");
		add(cannotLoadList, "com.wellalin.traffic.codecs.houstonradar.DatFileDecoder");
		add(cannotLoadList, "com.wellalin.traffic.codecs.houstonradar.TetryonDecoder");
		add(cannotLoadList, "com.wellalin.traffic.codecs.vehiclecounts.PicoCountTextDecoder");
		add(cannotLoadList, "com.wellalin.traffic.codecs.vehiclecounts.PicoCountTextTalliesDecoder");
		add(cannotLoadList, "com.wellalin.traffic.codecs.vehiclecounts.PicoCountTextAxleHitsDecoder");
		add(cannotLoadList, "com.caldelin.wim.flir.TraficonCameraDecoder");
		add(cannotLoadList, "com.wellalin.traffic.codecs.kistler.KistlerWIMDecoder");
		add(cannotLoadList, "com.wellalin.traffic.thirdparty.chapsys.MV03Decoder");
		add(cannotLoadList, "com.wellalin.traffic.codecs.logiroad.LogiroadTextDecoder");
		add(cannotLoadList, "com.wellalin.traffic.codecs.mhcorbin.HDMSequentialDataDecoder");
		add(cannotLoadList, "com.wellalin.traffic.codecs.cross.CrossClassDecoder");
		add(cannotLoadList, "com.wellalin.traffic.codecs.kistler.KistlerJSONDataDecoder");
		add(cannotLoadList, "com.wellalin.traffic.codecs.navturk.NavturkCSVSplitter");
		add(cannotLoadList, "com.caldelin.wim.unidata.UniDataProducer");
		add(cannotLoadList, "com.wellalin.traffic.codecs.afemas.TDLDecoder");
		add(cannotLoadList, "com.wellalin.traffic.codecs.placemeter.PlacemeterCSVDecoder");
		add(cannotLoadList, "com.wellalin.traffic.codecs.qualitycounts.QualityCountsClassificationReportDecoder");
		add(cannotLoadList, "com.wellalin.traffic.codecs.rythm.InsyncCSVDecoder");
		add(cannotLoadList, "gov.obdeza.traffic.trafficorder.GTFFileReader");
		add(cannotLoadList, "gov.obdeza.traffic.trafficorder.NewRTCReader");
		// Custom sources are read only when the constructor stored the service.
		if (this.service != null) {
			List<String> customFormats = this.service.getApplicationCustomizationFactory().getCustomDatasourceClasses();
			if (customFormats != null) {
				Iterator<String> itCC = customFormats.iterator();
				while (itCC.hasNext()) {
					String customClassName = itCC.next();
					add(cannotLoadList, customClassName);
				}
			}
			customFormats = this.service.getFeatures().getCustomDecoderClasses();
			if (customFormats != null) {
				Iterator<String> itCC = customFormats.iterator();
				while (itCC.hasNext()) {
					String customClassName = itCC.next();
					add(cannotLoadList, customClassName);
				}
			}
		}
		// A failure to load the file itself is ignored, while each listed class that fails is
		// still recorded; these classes must carry the External marker.
		if (this.externalDecodersFile != null) {
			try {
				List<ExtensionClassConfigurationFile.ExtensionClass> classNames = this.externalDecodersFile.load();
				Iterator<ExtensionClassConfigurationFile.ExtensionClass> itCN = classNames.iterator();
				while (itCN.hasNext()) {
					ExtensionClassConfigurationFile.ExtensionClass cn = itCN.next();
					add(cannotLoadList, cn.className, true);
				}
			}
			catch (Exception ex) {
			}
		}
		// Thrown only after every class has been tried, so all and licensed already hold the
		// decoders that did load. For example two failures give "Failed to load 2 decoders: a.B
		// c.D".
		if (cannotLoadList.size() > 0) {
			StringBuilder err = new StringBuilder("Failed to load ");
			err.append(cannotLoadList.size());
			err.append(" decoders:");
			Iterator<String> itCannotLoad = cannotLoadList.iterator();
			while (itCannotLoad.hasNext()) {
				String c = itCannotLoad.next();
				err.append(' ');
				err.append(c);
			}
			throw new Exception(err.toString());
		}
	}

	@Override
	public String toString()
	{
		// Fixed label, independent of the registry's contents.
		return "FileDecoderRegistry";
	}
}
