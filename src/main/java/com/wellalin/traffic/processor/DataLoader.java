/*
 * Runs the background loader that repeatedly finds a data source with a waiting file, processes
 * one file from it and optionally relays the results. It also keeps the registry of data sources
 * and their stored properties. init loads the machine schedule and the stored data sources from
 * content storage, then starts a DataLoaderThread whose run loop blocks while the schedule is
 * inactive. Admin calls such as addDataSource, updateDataSource and toggleStatus change the shared
 * allDatasources and rtDatasources maps and persist the properties, and the loop sees those
 * changes on its next search. A nested performance check records how each cycle splits its time
 * between idling, searching, relay pulls and processing, and close ends the loop.
 */
package com.wellalin.traffic.processor;

import bias.app.contman.ContentManagementService;
import bias.app.contman.WebContent;
import bias.app.contman.WebContentList;
import bias.security.User;

import com.wellalin.traffic.LockableOperation;
import com.wellalin.traffic.PerformanceTimer;
import com.wellalin.traffic.ThrowWimnetException;
import com.wellalin.traffic.WimnetException;
import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.WimnetServiceImpl;
import com.wellalin.traffic.WimnetWebHelper;
import com.wellalin.traffic.bp.BusinessProcess;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.TrafficDataFile;
import com.wellalin.traffic.common.TrafficDataFileList;
import com.wellalin.traffic.hurricane.DatasourceSimulator;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;

public class DataLoader implements Runnable, AutoCloseable {
	private final int ALL_YEARS = 0;

	/**
	 * Reserved name of the raw-count data source; add, update and remove pass it to
	 * rawCountDS.assertNotMe, and getDataSource resolves it even though init does not put it in
	 * allDatasources.
	 */
	public final static String RAWCOUNT_DSNAME = "_rawcounts";

	/**
	 * Of these values getStatus only ever returns STARTED or STOPPED; callers compare against the
	 * ID field.
	 */
	public static enum STATUS {
		STOPPING(-1), STOPPED(0), STARTING(1), STARTED(2);

		public final int ID;

		private STATUS(int id) {
			ID = id;
		}
	}

	/**
	 * Milliseconds the loop sleeps between cycles and between inactive checks in trap; getInterval
	 * reports the separate pollingInterval field instead.
	 */
	protected static long POLLING_INTERVAL = 30000;

	protected WimnetServiceImpl service;
	private final UserTreatmentFileSystem utfs = new UserTreatmentFileSystem();
	private MachineSchedule schedule = new MachineSchedule();
	private DataLoaderGroupFile dsgroups;

	private final _DataloaderPerformanceCheck performanceCheck;

	private RawCountDataSource rawCountDS;
	private DataSource archiveImporterDS;

	private final BusinessProcessRunner bpm;

	private int scheduleid;
	private int datasourcesid;
	private int internalpropsid;
	private int pollingInterval = 30000;
	private File dsTempFolderHome;

	/**
	 * Every stored data source keyed by name, filled by init and addDataSource; rtDatasources
	 * holds the subset whose realtime flag is set and is updated alongside it, since
	 * updateRealtimeMode refuses to switch realtime on while it is empty.
	 */
	private HashMap<String, DataSource> allDatasources = new HashMap<>();
	private HashMap<String, DataSource> rtDatasources = new HashMap<>();

	/**
	 * Worker created at the end of init; run reads its timer, so it must be assigned before the
	 * thread starts.
	 */
	private DataLoaderThread t = null;

	protected boolean getContinueRunning() {
		return this.continueRunning;
	}

	/**
	 * Set true when run starts and false by close; the loop, trap, idle and getWaitingDataSource
	 * all check it so a shutdown cuts waits and searches short.
	 */
	private boolean continueRunning = false;

	public static final String GCF_DECODER_ID = "tai_prn";
	/**
	 * Name under which getDataSource returns the archive importer, which, like the raw-count
	 * source, is not added to allDatasources and so is not seen by the loop or by the year and
	 * group operations.
	 */
	public static final String ARCHIVE_DSNAME = "archive";// Data Archive
															// Importer

	private RealtimeReportManager realTime;
	private User adminUser;
	private final DataLoaderToGCRelay gcRelayManager;

	public DataLoader() {
		super();
		this.bpm = new BusinessProcessRunner();
		this.gcRelayManager = new DataLoaderToGCRelay(this);
		this.performanceCheck = new _DataloaderPerformanceCheck(this);
	}

	/**
	 * Steps run in a fixed order: temp folder, the two built-in sources, the group file, the
	 * schedule, the stored data sources, realtime state, and only then the worker thread, so the
	 * maps and schedule are loaded before the loop first reads them.
	 */
	public void init(WimnetServiceImpl svc) throws Exception {
		this.service = svc;
		this.adminUser = service.getAdminUser();
		dsTempFolderHome = service.getConfiguration().getDataLoaderTempDir();
		dsTempFolderHome.mkdirs();

		{
			this.rawCountDS = new RawCountDataSource(RAWCOUNT_DSNAME, dsTempFolderHome, utfs, adminUser, service);

			DataSourceProperties dsAI = new DataSourceProperties(ARCHIVE_DSNAME);
			dsAI.setDescription("The archive importer");
			dsAI.setStationFileIdentifier("_D");

			archiveImporterDS = new DataSource(service.getConfiguration().getDataLoaderTempDir(),
					service.getConfiguration().getProgramOptions().getDataloaderContentRoot());
			archiveImporterDS.init(dsAI, utfs, service);
		}
		dsgroups = new DataLoaderGroupFile(this, new File(dsTempFolderHome, "dlgroups.txt"));

		internalpropsid = service.getConfiguration().getConfigurationStreamId();

		try {
			// If no "schedule" item exists, getContent(0) fails before scheduleid is set, so
			// scheduleid stays 0 and only a new item is created; if the item exists but its data
			// cannot be loaded, scheduleid is already positive and the unreadable item is deleted
			// first.
			scheduleid = getCMS().search(internalpropsid, "schedule").getContent(0).getId();
			schedule.load(getCMS().getData(internalpropsid, scheduleid));
		} catch (Exception ex) {
			if (scheduleid > 0) {
				try {
					getCMS().deleteContentItem(internalpropsid, scheduleid);
				} catch (Exception e) {
				}
			}

			WebContent wc = new WebContent();
			wc.setOwner(adminUser.getName());
			wc.setName("schedule");
			wc.setShouldIndex(false);
			scheduleid = getCMS().put(internalpropsid, wc);
			updateSchedule(schedule); // store the current schedule in the new item
		}

		datasourcesid = service.getConfiguration().getDataloaderStreamId();

		WebContentList wcl = getCMS().search(datasourcesid);
		// Each stored item becomes a DataSource; an item that fails to parse or initialise is
		// skipped silently and the rest still load.
		for (int i = 0; i < wcl.size(); i++) {
			try {
				DataSourceProperties props = new DataSourceProperties(service, wcl.getContent(i));
				DataSource ds = new DataSource(service.getConfiguration().getDataLoaderTempDir(),
						service.getConfiguration().getProgramOptions().getDataloaderContentRoot());
				ds.init(props, utfs, service);
				allDatasources.put(props.getName(), ds);
				if (props.getRealtime())
					rtDatasources.put(props.getName(), ds);
			} catch (Throwable e) {
			}
		}

		try {
			realTime = new RealtimeReportManager(service, internalpropsid, adminUser.getName());
			// If realtime mode was left on while the loader schedule is inactive, the schedule is
			// switched on here so the two states agree.
			if (realTime.getStatus().isOn() && !this.isActive()) // must be
																	// kept
																	// in
																	// sync
				this.updateSchedule(true);
		} catch (Exception ex) {
			// With the compatibility flag set, a failing realtime manager is tolerated and
			// realTime stays null, which getRealtimeStatus handles by returning an off status.
			if (!service.getCompatibility().getIgnoreRealtimeStartupError())
				throw ex;
		}
		t = new DataLoaderThread(this, false);
		t.start();
	}

	@Override
	public void close() {
		// Only signals and interrupts the worker without joining it; the loop leaves at its next
		// check of continueRunning, and the interrupt cuts short any sleep in idle.
		continueRunning = false;
		if (t != null) {
			t.interrupt();
		}
	}

	public void stop() {
		this.close();
	}

	public int getInterval() {
		return pollingInterval;
	}

	/**
	 * Falls back to a default status whose on flag is false when realTime is null, which is the
	 * case after init tolerated a realtime startup failure.
	 */
	public RealtimeModeStatus getRealtimeStatus() {
		try {
			return realTime.getStatus();
		} catch (NullPointerException ex) {
			RealtimeModeStatus result = new RealtimeModeStatus(service, false, null, null, null, -1, 0, null, null,
					false, null, false, false);
			return result;
		}
	}

	public DatasourceSimulator getSimulator() {
		return realTime.getSimulator();
	}

	public UserTreatmentFileSystem getUserTreatmentFileSystem() {
		return utfs;
	}

	private ContentManagementService getCMS() throws Exception {
		return service.getApplication().getServices().getContentManagementService();
	}

	/**
	 * Turning realtime on requires at least one realtime data source, then activates each realtime
	 * source, stops each other active one and switches the loader schedule on; turning it off only
	 * passes the new status to the realtime manager and leaves the data sources as they are.
	 */
	public void updateRealtimeMode(RealtimeModeStatus ms, User user) throws Exception {
		if (ms.isOn() && rtDatasources.size() == 0)
			ThrowWimnetException.RTModeNeedsOneRTDatasource();
		if (ms.isOn()) {
			// in realtime mode only the realtime data sources stay active
			Iterator<String> it = getDataSourceNames();
			while (it.hasNext()) {
				String dsname = it.next();
				DataSourceProperties dsp = getDataSource(dsname).getProps();
				if (dsp.getRealtime()) {
					if (!dsp.isActive()) {
						dsp.setStatus(true);
						updateDataSource(dsp);
					}
				} else if (dsp.isActive()) {
					dsp.setStatus(false);
					updateDataSource(dsp);
				}
			}
			if (!this.isActive())
				this.updateSchedule(true);
		}
		realTime.setStatus(ms, user);
	}

	/**
	 * Returns the live object; the loop's NoClassDefFoundError handler changes its active flag
	 * directly without writing it back to storage.
	 */
	public synchronized MachineSchedule getSchedule() throws Exception {
		return schedule;
	}

	public _DataloaderPerformanceCheck getPerformanceCheck() {
		return performanceCheck;
	}

	/**
	 * Writes the schedule's text form to its content item before replacing the field, so if the
	 * write throws the in-memory schedule is left unchanged; null is ignored.
	 */
	public synchronized void updateSchedule(MachineSchedule value) throws Exception {
		if (value == null)
			return;
		getCMS().addData(internalpropsid, scheduleid, value.toString().getBytes(), false);
		schedule = value;
	}

	/**
	 * Rejects a source folder already used by a data source with a different id (two sources
	 * without a folder also clash), the reserved raw-count name and any change while realtime mode
	 * is locked; then re-initialises the live DataSource, refreshes its place in rtDatasources and
	 * saves the properties, storing the returned content key on them.
	 */
	public DataSource updateDataSource(DataSourceProperties dsp) throws Exception {

		List<DataSource> existingWithSameSourceFolder = this.getDataSourcesFromSourceFolder(dsp.getSourceFolder());
		for (DataSource matchingDS : existingWithSameSourceFolder) {
			if (!matchingDS.getProps().getId().equals(dsp.getId()))
				throw new Exception("This source folder exists in another datasource: " + matchingDS.getProps().getDescription());
		}
		this.rawCountDS.assertNotMe(dsp.getName(), "UPDATE");
		this.service.getLockManager().assertNotLocked(LockableOperation.realtimemode, null);
		// The name must already be registered; updateDataSource does not create data sources.
		DataSource ds = getDataSource(dsp.getName());
		ds.reInit(dsp);
		// Removing before re-adding keeps rtDatasources correct whether the realtime flag was
		// switched on or off.
		rtDatasources.remove(dsp.getName());
		if (dsp.getRealtime())
			rtDatasources.put(dsp.getName(), ds);

		int dbkey = saveDataSourceInDB(dsp, false);
		dsp.setKey(dbkey);

		return ds;
	}

	/**
	 * Finds the stored item by name; with failOrDeleteIfExists true an existing item raises
	 * duplicateProcessor, otherwise it is overwritten in place keeping its id, and with no match a
	 * new item is created. Returns the content id in each case.
	 */
	private int saveDataSourceInDB(DataSourceProperties dsp, boolean failOrDeleteIfExists) throws Exception {
		WebContentList wcl = getCMS().search(datasourcesid, dsp.getName());
		WebContent wc = dsp.toContent();
		if (wcl.size() > 0) {
			int dsid = wcl.getContent(0).getId();
			if (failOrDeleteIfExists)
				ThrowWimnetException.duplicateProcessor(dsp.getName());
			wc.setId(dsid);
			getCMS().update(datasourcesid, wc);
			return dsid;
		}
		return getCMS().put(datasourcesid, wc);
	}

	/**
	 * The properties are saved first so a duplicate name fails before anything is registered in
	 * memory; the new DataSource is then initialised and added to one or both maps.
	 */
	public DataSource addDataSource(DataSourceProperties dsp) throws Exception {
		rawCountDS.assertNotMe(dsp.getName(), "ADD");

		int dbkey = saveDataSourceInDB(dsp, true);
		dsp.setKey(dbkey);

		DataSource ds = new DataSource(service.getConfiguration().getDataLoaderTempDir(),
				service.getConfiguration().getProgramOptions().getDataloaderContentRoot());
		ds.init(dsp, utfs, service);
		allDatasources.put(dsp.getName(), ds);
		if (dsp.getRealtime())
			rtDatasources.put(dsp.getName(), ds);

		DataSource result = getDataSource(dsp.getName());
		// A failure to build the statistics summary does not undo the add; the data source stays
		// registered.
		try {
			result.reloadStatsSummary();
		} catch (Exception e) {
		}// don't fail on this
		return result;
	}

	/**
	 * An unknown name fails at the lookup before anything is removed. The content key is read
	 * before the map removals, and a failed delete in storage is ignored, which leaves the item to
	 * be loaded again by the next init.
	 */
	public void removeDataSource(String name) throws Exception {
		rawCountDS.assertNotMe(name, "REMOVE");

		int dsid = getDataSource(name).getProps().getKey();
		allDatasources.remove(name);
		rtDatasources.remove(name);

		try {
			getCMS().deleteContentItem(datasourcesid, dsid);
		} catch (Exception e) {
		}
	}

	public DataLoaderGroupFile getGroups() {
		return dsgroups;
	}

	/**
	 * For year 2021 this gives the name "balancing2021", the description "2021 Count Balancing"
	 * and the source folder "2021/balancing".
	 */
	public DataSource getCountBalancingDataSource(String userID, int year) throws Exception {
		String DS_NAME = "balancing" + year;
		String desc = year + " Count Balancing";
		String sorcDir = year + "/balancing";
		String dsGroup = "Count Balancing";

		return getBalancingOrBackfill(userID, year, DS_NAME, desc, dsGroup, sorcDir);
	}

	public DataSource getCountBackfillDataSource(String userID, int year) throws Exception {
		String DS_NAME = "backfill" + year;
		String desc = year + " Count Backfill";
		String sorcDir = year + "/backfill";
		String dsGroup = "Backfill";

		// The source may already exist; the ignore-channels flag is set on its live properties on
		// every call but is not saved here.
		DataSource result = getBalancingOrBackfill(userID, year, DS_NAME, desc, dsGroup, sorcDir);
		result.getProps().setIgnoreChannelsWithNoData(true);
		return result;
	}

	/**
	 * Returns the named source if the lookup succeeds; any exception from the lookup is taken as
	 * "not found", and a new source with the GCF decoder, the "_C" station file identifier and no
	 * message file is built and persisted through addDataSource.
	 */
	private DataSource getBalancingOrBackfill(String userID, int year, String DS_NAME, String desc, String dsGroup,
			String sorceDir) throws Exception {
		DataSourceProperties dsp = null;
		try {
			return getDataSource(DS_NAME);
		} catch (Exception ifNotFound) {
			dsp = new DataSourceProperties(DS_NAME);
			dsp.setSourceFolder(sorceDir);
			dsp.setDescription(desc);
			dsp.setYear(year);
			dsp.setOwner(userID);
			dsp.setProduceMsgFile(false);
			dsp.setStationFileIdentifier("_C");
			dsp.setDatasourceGroupTitle(dsGroup);

			dsp.setDecoder(GCF_DECODER_ID);
			dsp.setDecoderConfig("+F");
			return addDataSource(dsp);
		}
	}

	/**
	 * 
	 * @return a constant from this class <br>
	 *         </br>
	 * 
	 *         2: Started 0: Stopped
	 */
	public int getStatus() {
		// Any exception while reading the schedule reports STOPPED, so isActive and trap treat an
		// unreadable schedule as inactive.
		try {
			if (this.getSchedule().isActive())
				return STATUS.STARTED.ID;
			else
				return STATUS.STOPPED.ID;
		} catch (Exception ex) {
			return STATUS.STOPPED.ID;
		}
	}

	public boolean isActive() {
		return getStatus() == STATUS.STARTED.ID;
	}

	/**
	 * Switching off is refused while realtime mode is locked, and switching on while the data
	 * loader is locked. A fresh MachineSchedule carrying only the active flag replaces the stored
	 * one, and switching off also clears the performance counters.
	 */
	public void updateSchedule(boolean doActivate) throws Exception {
		if (!doActivate)
			service.getLockManager().assertNotLocked(LockableOperation.realtimemode, null);
		if (doActivate)
			service.getLockManager().assertNotLocked(LockableOperation.dataloader, null);

		MachineSchedule m = new MachineSchedule();
		m.setIsActive(doActivate);
		updateSchedule(m);
		if (!doActivate)
			this.performanceCheck.reset();
	}

	/**
	 * Note may fail to update some data sources. This will not cause an
	 * exception to be thrown but errors encountered are written to the data
	 * source's shutdown error file.
	 */
	public void reloadStatsSummary() {
		// An error from one data source goes to that source's shutdown error file and does not
		// stop the others.
		Iterator<DataSource> dsIt = allDatasources.values().iterator();
		while (dsIt.hasNext()) {
			DataSource ds = dsIt.next();

			try {
				ds.reloadStatsSummary();
			} catch (Exception ex) {
				ds.writeShutdownErrorFile("Re-indexing data", ex);
			}
		}
	}

	public Iterator<String> getDataSourceNames() {
		return allDatasources.keySet().iterator();
	}

	public Iterator<String> getDataSourceNamesForYear(int year, User owner) {
		return getDataSourceNamesForYear(true, true, year, owner);
	}

	/**
	 * Selects active sources whose relay settings are both active and in pull mode; the loop pumps
	 * the relay for these before it searches for files.
	 */
	private List<DataSource> getDataSourcesWithSupplyChainPull() {
		ArrayList<DataSource> result = new ArrayList<>();
		for (DataSource ds : this.allDatasources.values()) {
			if (ds.getProps().isActive() && ds.getProps().getGCRelayProps().active()
					&& ds.getProps().getGCRelayProps().isPull())
				result.add(ds);
		}
		return result;
	}

	public DataSourceFilter createDatasourceFilter() {
		return new DataSourceFilter();
	}

	/**
	 * The result is always sorted by lowercased description, whatever order the filter returns.
	 */
	public List<DataSource> getDataSources(DataSourceFilter filter, User caller) {
		List<DataSource> result = filter.filter(allDatasources.values(), this.service.getSecurityBroker(), caller);
		Collections.sort(result, new _SortDSByDescription());
		return result;
	}

	/**
	 * 
	 * @param includeNonArchived
	 *            include data sources that are not archived
	 * @param getArchived
	 *            include archived data sources
	 * @param year
	 * @param caller
	 * @return names of the matching data sources, sorted by description
	 */
	public Iterator<String> getDataSourceNamesForYear(boolean includeNonArchived, boolean getArchived, int year,
			User caller) {
		DataSourceFilter filter = createDatasourceFilter();
		filter.setSingleYear(year);
		filter.includeNonArchived = includeNonArchived;
		filter.includeArchived = getArchived;
		List<DataSource> dsInYear = this.getDataSources(filter, caller);
		Collections.sort(dsInYear, new _SortDSByDescription());
		List<String> result = new ArrayList<>();
		for (int i = 0; i < dsInYear.size(); i++) {
			DataSource ds = dsInYear.get(i);
			result.add(ds.getName());
		}

		return result.iterator();
	}

	public void sortByYear(List<DataSource> datsources) {
		Collections.sort(datsources, new _SortByYear());
	}

	/**
	 * 
	 * @return -- ordered in ascending order from earliest to latest
	 */
	public int[] getDataSourceYears(User owner) {
		// The map only records which years are already in the list, and year 0 is skipped; for
		// example, source years 2019, 0, 2021 and 2019 give [2019, 2021].
		Map<Integer, Integer> yearInts = new HashMap<>();
		List<Integer> years = new ArrayList<>();

		for (DataSource ds : this.allDatasources.values()) {
			Integer key = ds.getProps().getYear();
			if (key.intValue() != 0 && !yearInts.containsKey(key)) {
				yearInts.put(key, key);
				years.add(key);
			}
		}

		Collections.sort(years);

		int[] result = new int[years.size()];
		int index = 0;
		Iterator<Integer> it2 = years.iterator();
		while (it2.hasNext()) {
			Integer i = it2.next();
			result[index] = i.intValue();
			index++;
		}

		return result;
	}

	/**
	 * Returns the live key view of rtDatasources, so it reflects later updates.
	 */
	public Iterable<String> getRealtimeDataSourceNames(User owner) {
		return rtDatasources.keySet();
	}

	/**
	 * Looks in allDatasources first, then resolves the reserved raw-count name and the archive
	 * importer name; any other unknown name goes to dataSourceNotFoundException.
	 */
	public DataSource getDataSource(String key) throws NullPointerException {
		DataSource result = allDatasources.get(key);
		if (result == null) {
			if (rawCountDS.isMe(key))
				return rawCountDS.getDS();
			else if (key.equals(ARCHIVE_DSNAME))
				return archiveImporterDS;
			ThrowWimnetException.dataSourceNotFoundException(key);
		}
		return result;
	}

	/**
	 * Find datasoiurces whose source folder = src
	 * 
	 * @param src
	 * @return
	 */
	private List<DataSource> getDataSourcesFromSourceFolder(File src) {
		ArrayList<DataSource> result = new ArrayList<>();
		// A null folder matches the sources that have no folder; otherwise paths are compared with
		// File.compareTo, which compares abstract pathnames as strings, so one folder written in
		// two forms does not match.
		if (src == null) {
			for (DataSource ds : this.allDatasources.values()) {
				if (ds.getProps().getSourceFolder() == null)
					result.add(ds);
			}
			return result;
		}

		for (DataSource ds : this.allDatasources.values()) {
			File sf = ds.getProps().getSourceFolder();
			if (sf != null && sf.compareTo(src) == 0)
				result.add(ds);
		}
		return result;
	}

	/**
	 * 
	 * @param year
	 * @param suffix
	 *            -if this is a ground count export, for example, suffix can be
	 *            datapackageid
	 * @return a data source name of the form year_suffix that is not yet in use
	 */
	public String createUniqueDSId(int year, String suffix) {
		// The counter is appended to the base each time rather than stacked; for example, year
		// 2020 with suffix "p7" tries "2020_p7", then "2020_p7_1", then "2020_p7_2", until a name
		// is not found.
		String explicitNameChosen = year + "_" + suffix;
		String dskey = explicitNameChosen;
		int index = 1;
		boolean dsExists = true;
		while (dsExists) {// in exceptional cases
			try {
				DataSource ds = getDataSource(dskey);// does it exist?
				dsExists = ds != null;
			} catch (NullPointerException ex) { // as expected
				dsExists = false;
			}
			if (dsExists) {// in exceptional cases
				dskey = explicitNameChosen + "_" + index;
				index++;
			}
		}
		return dskey;
	}

	public RawCountDataSource getRawCountDataSourceFromSurveyProjectId(String projectid, User user) throws Exception {
		List<DataSource> list = getDataSourcesFromSurveyProjectId(projectid, user);
		// Exactly one data source must be attached to the project, and zero or several both lead
		// to dataSourceNotFoundException; the result is a new RawCountDataSource over that
		// source's name and temp folder for the given user.
		if (list.size() == 1) {
			DataSource ds = list.get(0);
			return new RawCountDataSource(ds.getName(), ds.getTempDirectory(), utfs, user, this.service);
		}
		ThrowWimnetException.dataSourceNotFoundException(projectid);
		return null;
	}

	/**
	 * 
	 * @param desc
	 * @return the first data source whose description matches (ignoring case),
	 *         or null
	 */
	public DataSource getDataSourceFromDescription(String desc) {
		// The search follows HashMap order, so when several sources share a description, which one
		// is returned is not defined.
		Iterator<DataSource> it = this.allDatasources.values().iterator();
		while (it.hasNext()) {
			DataSource ds = it.next();
			if (desc.equalsIgnoreCase(ds.getProps().getDescription()))
				return ds;
		}
		return null;
	}

	/**
	 * 
	 * @param projId
	 * @return list of data sources attached to this project
	 */
	public List<DataSource> getDataSourcesFromSurveyProjectId(String projId, User caller) {
		// A null id yields an empty list instead of matching every source.
		if (projId == null)
			return new ArrayList<>();
		DataSourceFilter filter = createDatasourceFilter();
		filter.projectID = projId;

		List<DataSource> result = getDataSources(filter, caller);
		return result;
	}

	/**
	 * If updateDataSource rejects the change, the previous status is put back on the shared
	 * properties object before the exception propagates, so memory keeps matching storage.
	 */
	public void toggleStatus(String dsname, DataSourceProperties.DSStatus status) throws Exception {
		DataSourceProperties dsp = this.getDataSource(dsname).getProps();
		DataSourceProperties.DSStatus oldStatus = dsp.getStatusEnum();

		dsp.setStatus(status);
		try {
			this.updateDataSource(dsp);
		} catch (Exception ex) {
			dsp.setStatus(oldStatus);
			throw ex;
		}
	}

	/**
	 * 
	 * @return
	 * @throws Exception
	 *             (only if an unexpected exception occurs. If already stopped, no
	 *             exception will be thrown
	 */
	public int switchOffAllActiveDatasources() throws Exception {
		// Candidates are gathered before any change is made; if one toggle fails, the exception
		// ends the call and the sources already switched stay off. Returns the number of sources
		// selected.
		List<DataSource> result = new ArrayList<>();
		Iterator<DataSource> it = this.allDatasources.values().iterator();
		while (it.hasNext()) {
			DataSource ds = it.next();
			if (ds.getProps().isActive())
				result.add(ds);
		}

		for (DataSource ds : result)
			this.toggleStatus(ds.getName(), DataSourceProperties.DSStatus.stopped);
		return result.size();
	}

	/**
	 * 
	 * @return
	 * @throws Exception
	 *             (only if an unexpected exception occurs. If already active, no
	 *             exception will be thrown)
	 */
	public int switchOnYear(int year) throws Exception {
		// Only non-archived, inactive sources of the given year are switched; sources that are
		// already active are neither toggled nor counted.
		List<DataSource> result = new ArrayList<>();
		Iterator<DataSource> it = this.allDatasources.values().iterator();
		while (it.hasNext()) {
			DataSource ds = it.next();
			if (!ds.getProps().isArchived() && !ds.getProps().isActive() && ds.getProps().getYear() == year)
				result.add(ds);
		}

		for (DataSource ds : result)
			this.toggleStatus(ds.getName(), DataSourceProperties.DSStatus.active);
		return result.size();
	}

	/**
	 * 
	 * @return
	 * @throws Exception
	 *             (only if an unexpected exception occurs. If already archived, no
	 *             exception will be thrown
	 */
	public int archiveYear(int year) throws Exception {
		// Every non-archived source of the year is archived, whether active or not.
		List<DataSource> result = new ArrayList<>();
		Iterator<DataSource> it = this.allDatasources.values().iterator();
		while (it.hasNext()) {
			DataSource ds = it.next();
			if (!ds.getProps().isArchived() && ds.getProps().getYear() == year)
				result.add(ds);
		}

		for (DataSource ds : result)
			this.toggleStatus(ds.getName(), DataSourceProperties.DSStatus.archived);
		return result.size();
	}

	/**
	 * Used by the loop to stop a failing source: it sets the status and saves directly, without
	 * the folder, lock and re-initialisation steps of updateDataSource, and records the cause in
	 * the shutdown error file only when switching off.
	 */
	private void toggleDatasourceReady(String dsname, boolean status, Throwable errorCausingShutdown) throws Exception {
		DataSource ds = getDataSource(dsname);
		DataSourceProperties dsp = ds.getProps();
		dsp.setStatus(status);

		saveDataSourceInDB(dsp, false);

		if (!status && errorCausingShutdown != null)
			ds.writeShutdownErrorFile(null, errorCausingShutdown);
	}

	/**
	 * 
	 * @param ds
	 * @param files
	 * @param deleteRawFile
	 * @param failOnError
	 * @throws Exception
	 */
	public void deleteFiles(DataSource ds, TrafficDataFileList files, boolean deleteRawFile, boolean failOnError)
			throws Exception {
		// Each deletion step has its own catch so one failure does not stop the others; only a
		// failure while building the file definition can reach failOnError. Statistics are
		// reloaded once, after all files.
		for (int i = 0; i < files.size(); i++) {
			TrafficDataFile tdf = files.getFile(i);
			try {

				VehicleFileDefinition vfd = VehicleFileDefinition.createForDataloader(tdf.getOffsetAddress(),
						tdf.getLocIds(), ds.getTempDirectory());

				try {
					if (deleteRawFile)
						vfd.deleteInFile();
				} catch (Exception ex) {
				}

				try {
					vfd.deleteDidFile(false, deleteRawFile);
				} catch (Exception e) {
				}

				try {
					vfd.deleteOutFiles(true);
				} catch (Exception it) {
				}
			} catch (Exception ex) {
				if (failOnError)
					throw ex;
			}
		}
		ds.reloadStatsSummary();
	}

	/**
	 * Looks up each path among the loaded files and resets it; with failOnError false a failing
	 * path is skipped, its entry staying null when the lookup itself threw, and the meter advances
	 * to i+1 for each path.
	 */
	public TrafficDataFile[] resetFiles(String datasourceName, String[] originalPaths, boolean failOnError,
			WimnetProgressMeter meter) throws Exception {
		DataSource ds = this.getDataSource(datasourceName);
		TrafficDataFileList loaded = ds.getLoaded(false, false, meter);

		meter.setProgressTarget(originalPaths.length);
		TrafficDataFile[] fi = new TrafficDataFile[originalPaths.length];
		for (int i = 0; i < originalPaths.length; i++) {
			try {
				fi[i] = loaded.getByAddress(originalPaths[i]);
				resetFile(ds, fi[i]);
			} catch (Exception ex) {
				if (failOnError)
					throw ex;
			}
			meter.progress(i + 1);
		}
		return fi;
	}

	/**
	 * removes did files associated with fail to load
	 * 
	 * @param datasourceName
	 * @param meter
	 * @return count of files removed
	 * @throws Exception
	 */
	public int resetFailToLoad(String datasourceName, WimnetProgressMeter meter) throws Exception {
		DataSource ds = this.getDataSource(datasourceName);

		// Walks the whole temp folder tree deleting did files that record a failure to load, then
		// refreshes the statistics so the removed failures stop counting.
		int result = removeDidFiles(ds.getTempDirectory());
		ds.reloadStatsSummary();
		return result;
	}

	/**
	 * Recurses into subfolders and adds up their counts; each matched file is counted when delete
	 * is called on it.
	 */
	private int removeDidFiles(File folder) {
		int result = 0;
		File[] f = folder.listFiles();
		for (File sub : f) {
			if (sub.isDirectory())
				result += removeDidFiles(sub);
			else {
				if (VehicleFileDefinition.isDidFileAFailToLoad(sub)) {
					sub.delete();
					result++;
				}
			}
		}
		return result;
	}

	/**
	 * Error and completion markers are turned back into input and the output files are deleted, so
	 * the file is picked up again; each step ignores its own failure so the next one still runs.
	 */
	private void resetFile(DataSource ds, TrafficDataFile fi) throws Exception {
		File baseFolder = ds.getOutputFolder(fi.getLoadingInfo());
		VehicleFileDefinition vfd = VehicleFileDefinition.createForDataloader(fi.getLoadingInfo(), fi.getLocIds(),
				baseFolder);

		try {
			vfd.markErrorAsInput();
		} catch (Exception eee) {
		}
		try {
			vfd.markCompleteAsInput();
		} catch (Exception eee) {
		}

		try {
			vfd.deleteOutFiles(true);
		} catch (Exception it) {
		}
	}

	/**
	 * Errors go to the error log with their throwable and other messages to the info log; any
	 * failure inside logging is swallowed so it cannot break the loop.
	 */
	protected void log(Object sender, String info, Throwable ex) {
		try {
			if (ex != null)
				WimnetWebHelper.getWimnetService().getApplication().getLogger().error(sender, ex, info);
			else
				WimnetWebHelper.getWimnetService().getApplication().getLogger().info(sender, info, null);
		} catch (Throwable e) {
		}
	}

	protected void logDS(DataSource datasource, WimnetProgressMeter meter, Throwable event) {
		if (datasource != null)
			datasource.log(meter, 2, "procfile", event);
	}

	/**
	 * 
	 * @param lastOneUsed
	 *            - set the return of this method ONLY
	 * @return
	 * @throws FileReaderNotFoundException
	 */
	private DataSource getWaitingDataSource(DataSource lastOneUsed) throws FileReaderNotFoundException {
		// Keeps returning the last source while it still reports ready, so one source is drained
		// before the others are scanned; otherwise it scans all names in map order and returns the
		// first ready one, or null on shutdown or when none is ready.
		if (lastOneUsed != null && lastOneUsed.isReady())
			return lastOneUsed;

		Iterator<String> it = getDataSourceNames();
		while (it.hasNext()) {
			if (!continueRunning)
				return null;// we must ALWAYS return null in this case ==
							// no processing required - just shutdown process

			String name = it.next();
			DataSource ds = getDataSource(name);
			if (ds.isReady())
				return ds;
		}
		return null;
	}

	/**
	 * Maps a station file to a subfolder: sources whose station file identifier is "_D" (ignoring
	 * case), such as the archive importer, get the upper-cased station ID, and all others get
	 * null.
	 */
	static class ComputeSubDirectories implements BiFunction<String, String, String> {
		final DataSource ds;

		ComputeSubDirectories(DataSource datasource) {
			ds = datasource;
		}

		@Override
		public String apply(String stationID, String fileName) {

			String sfi = ds.getProps().getStationFileIdentifier();
			if ("_D".equalsIgnoreCase(sfi)) {
				return stationID.toUpperCase();
			} else
				return null;
		}
	}

	/**
	 * Opening the file for read-write serves as a probe: success means no writer holds it, and any
	 * failure, including missing permission, is read as still being written. The stream is closed
	 * at once.
	 */
	private boolean isBeingWritten(File f) {
		RandomAccessFile stream = null;
		try {
			stream = new RandomAccessFile(f, "rw");
			return false;// success, we have acquired the file
		} catch (Exception e) {
			return true;// failed, file still being written
		} finally {
			if (stream != null)
				try {
					stream.close();
				} catch (IOException e) {
				}
		}
	}

	/**
	 * Guards run so that a second call returns at once instead of starting a second loop over the
	 * same state.
	 */
	private boolean didRun = false;

	@Override
	public void run() {
		if (didRun)
			return;
		didRun = true;
		boolean longWait = true;

		DataSource currentDS = null;
		continueRunning = true;
		// Each cycle blocks while the schedule is inactive, runs one automatic business process,
		// checks the realtime report and pulls relay data, then finds a ready source and processes
		// at most one file from it before deciding whether to sleep.
		while (true) {
			if (!continueRunning)
				return;// normal way out of the loop
			boolean shouldCollectGarbage = false;

			// After a period of inactivity the remembered source is dropped, so the next search
			// rescans every source.
			if (trap())
				currentDS = null;
			if (!continueRunning)
				return;// checked again because trap() may have waited for a
						// shutdown
			t.timer.startLap(this);
			if (bpm.isOn())
				bpm.execNextAuto(adminUser);
			t.getTimer().checkpoint(this, "dlrtstart");
			try {
				this.realTime.checkRunReport();
			} catch (Exception ex2) {
				this.log(this.realTime, null, ex2);// run report has failed
			}
			try {
				// The isCycling flag stops a cycle from starting while one is marked as running;
				// cycleEnd in the finally below clears it.
				if (!this.performanceCheck.isCycling()) {
					this.performanceCheck.cycleStart();
					try {
						performanceCheck.start(TimeTypeCheckActivityEnum.gcrelay);
						List<DataSource> supplyChainDSs = this.getDataSourcesWithSupplyChainPull();
						if (supplyChainDSs.size() > 0) {

							t.getTimer().checkpoint(this, "dlsearchgcrelaystart");
							this.gcRelayManager.pumpGCRelay(supplyChainDSs);
							t.getTimer().checkpoint(this, "dlsearchgcrelayend");
						}
						performanceCheck.end(TimeTypeCheckActivityEnum.gcrelay);
						performanceCheck.start(TimeTypeCheckActivityEnum.searching);
						t.getTimer().checkpoint(this, "dlsearchstart");
						currentDS = getWaitingDataSource(currentDS);
						t.getTimer().checkpoint(this, "dlsearchend");
						performanceCheck.end(TimeTypeCheckActivityEnum.searching);
						if (currentDS != null) {

							User dsOwner = new User(currentDS.getProps().getOwner());
							DataSource.DSProcessResult dsResult = null;
							WimnetProgressMeter meter = service.newProgressMeter(currentDS, dsOwner);
							meter.setAddProgressUpdatesToHistory(false);
							try {

								this.performanceCheck.startProcessing(currentDS.getName());
								t.getTimer().checkpoint(this, "dlprocstart");
								try {

									{
										FileInfo info = currentDS.getNextFile();
										// A file that is missing or still held by a writer is left
										// for a later cycle; the source still counts as found, so
										// no sleep follows.
										if (info.getAddress().exists() && !isBeingWritten(info.getAddress())) {

											dsResult = currentDS.process(dsOwner, info, currentDS.getTempDirectory(),
													t.getTimer(), meter);

											if (currentDS.getProps().getGCRelayProps().isPush()) {
												t.getTimer().checkpoint(this, "dluploadfiletorelaystart");
												this.gcRelayManager.sendToDSRelay(dsResult, info, currentDS);
												t.getTimer().checkpoint(this, "dluploadfiletorelayend");
											}

											if (this.gcRelayManager.sendTMGFilesToGlobalSupplyChain(currentDS)) {
												t.getTimer().checkpoint(this, "dluploadfiletoglobalrelaystart");
												this.gcRelayManager.createDailyTMGFilesAndSendToGlobalRelay(dsResult,
														info, currentDS, meter);
												t.getTimer().checkpoint(this, "dluploadfiletoglobalrelayend");
											}
										}
									}

								} catch (Throwable eee) {
									logDS(currentDS, meter, eee);
									throw eee;// end with error- will be caught
												// in next try
								}

							} finally {
								t.getTimer().checkpoint(this, "dlprocend");
								this.performanceCheck.endProcessing(dsResult);
								meter.completed();// note we always must call
													// end
							}

							// After a source was found the next cycle starts at once, and the loop
							// sleeps for the polling interval only when no source is ready. When
							// an exception skips these assignments, longWait keeps its value from
							// the previous cycle.
							longWait = false;
							shouldCollectGarbage = true;
						} else
							longWait = true;
					} finally {
						this.performanceCheck.cycleEnd();
					}
				}
			} catch (CannotChangeFileStatusException cfe) {
				try {
					toggleDatasourceReady(cfe.getDataSource().getName(), false, cfe);
				} catch (Exception ex) {
					return;
				}
			} catch (FileReaderNotFoundException frnfe) {
				try {
					if (continueRunning)// not during a shutdown
						toggleDatasourceReady(frnfe.getDataSource().getName(), false, frnfe);
				} catch (Exception ex) {
					return;
				}
			} catch (NoClassDefFoundError ncdfe) {
				// A missing class stops the current source and clears the active flag on the
				// in-memory schedule only; that flag is not written back to storage here.
				try {
					toggleDatasourceReady(currentDS.getName(), false, ncdfe);
					this.getSchedule().setIsActive(false);
				} catch (Exception e) {
				}
			} catch (WimnetException ex4) {
				// Only a failed rename stops the current source; other WimnetExceptions are
				// dropped and the loop goes on.
				if (ex4.getExceptionId() == WimnetException.TrafficServerExceptionType.cantRenameFile.getId()) {
					try {
						toggleDatasourceReady(currentDS.getName(), false, ex4);
					} catch (Exception e) {
					}
				}
			} catch (Throwable ex1) {
				log(this, "unknown", ex1);
				// continue with the next cycle
			}
			t.timer.finishLap(this);
			if (longWait)
				wait_a_tick(shouldCollectGarbage);
		}
	}

	/**
	 * Polls every POLLING_INTERVAL while the schedule is inactive and the loader is still running;
	 * returns true if it waited at least once.
	 */
	private boolean trap() {
		boolean wasTrapped = false;
		while (!isActive() && continueRunning) {
			idle(POLLING_INTERVAL);
			wasTrapped = true;
		}

		return wasTrapped;
	}

	private void wait_a_tick(boolean shouldCollectGarbage) {
		long st = 0;
		long ft = 0;
		if (shouldCollectGarbage) {
			st = System.currentTimeMillis();
			System.gc();
			ft = System.currentTimeMillis();
		}

		// Garbage collection time is taken off the sleep: a 30000 ms interval and a 400 ms
		// collection leave 29600 ms, and without collection both stamps are 0, so the full
		// interval is used.
		long sleepFor = POLLING_INTERVAL - (ft - st);
		idle(sleepFor);
	}

	private void idle(long duration) {
		performanceCheck.start(TimeTypeCheckActivityEnum.idle);
		try {
			if (!continueRunning)
				return;
			// An interrupt from close ends the sleep early and is swallowed, and the caller then
			// rechecks continueRunning; a negative duration also throws here, so no wait takes
			// place.
			Thread.sleep(duration);
		} catch (Exception e) {
		}
		performanceCheck.end(TimeTypeCheckActivityEnum.idle);
	}

	@Override
	public String toString() {
		return "dataloader";
	}

	private static class _SortDSByDescription implements Comparator<DataSource> {

		/**
		 * Descriptions are compared lowercased, and a null description counts as an empty string,
		 * so it sorts first.
		 */
		protected int compareByDesc(DataSource obj1, DataSource obj2) {
			String str1 = "";
			if (obj1.getProps().getDescription() != null)
				str1 = obj1.getProps().getDescription().toLowerCase();
			String str2 = "";
			if (obj2.getProps().getDescription() != null)
				str2 = obj2.getProps().getDescription().toLowerCase();
			return str1.compareTo(str2);
		}

		@Override
		public int compare(DataSource obj1, DataSource obj2) {
			return compareByDesc(obj1, obj2);
		}

	}

	private static class _SortByYear extends _SortDSByDescription {
		@Override
		public int compare(DataSource obj1, DataSource obj2) {
			// Newer years come first: 2021 against 2019 gives 2019 - 2021 = -2, so 2021 sorts
			// ahead, and equal years fall back to description order.
			int result = obj2.getProps().getYear() - obj1.getProps().getYear(); // descending
			if (result == 0)
				return this.compareByDesc(obj1, obj2);
			else
				return result;
		}
	}

	/**
	 * Thread that runs the DataLoader's run method under the name "dataloader" and carries the
	 * PerformanceTimer on which the loop records laps and checkpoints.
	 */
	static class DataLoaderThread extends Thread implements PerformanceTimer.PerformanceTimerThread {

		private PerformanceTimer timer;

		/**
		 * creates the dl thread
		 * 
		 * @param obj
		 * @param shouldDebug
		 */
		public DataLoaderThread(DataLoader obj, boolean shouldDebug) {
			super(obj, obj.toString());
			this.timer = new PerformanceTimer(obj);
			// With shouldDebug the timer prints its timings to standard output; init passes false.
			if (shouldDebug)
				this.timer.setPrintTimingInfo(System.out);
		}

		@Override
		public PerformanceTimer getTimer() {
			return timer;
		}

		@Override
		public String toString() {
			return "Dataloader Thread";
		}
	}

	/**
	 * Reads and writes the data loader group file
	 * 
	 *
	 */
	public class DataLoaderGroupFile {

		/**
		 * Text file holding one group description per line; every change reads the whole file and
		 * rewrites it.
		 */
		private final File f;
		private final DataLoader _dl;

		public DataLoaderGroupFile(DataLoader dl, File dataFile) {
			f = dataFile;
			_dl = dl;
		}

		/**
		 * 
		 * @param desc
		 * @return always null
		 */
		public List<DataSource> get(String desc) {
			return null;
		}

		/**
		 * 
		 * @return -a set, always
		 * @throws Exception
		 */
		private HashSet<String> load() throws Exception {
			HashSet<String> set = new HashSet<String>();
			if (!f.exists())
				return set;

			BufferedReader reader = new BufferedReader(new FileReader(f));
			try {
				// Reads lines while the reader reports input is available; duplicate lines
				// collapse in the set.
				while (reader.ready())
					set.add(reader.readLine());
			} finally {
				reader.close();
			}

			return set;
		}

		/**
		 * 
		 * @param set
		 *            the group descriptions to write, one per line
		 * @throws Exception
		 */
		private void write(HashSet<String> set) throws Exception {
			// PrintWriter truncates the file, so the set fully replaces the previous contents.
			PrintWriter pw = new PrintWriter(f);
			try {
				Iterator<String> it = set.iterator();
				while (it.hasNext())
					pw.println(it.next());
				pw.flush();
			} finally {
				pw.close();
			}
		}

		public void add(String desc) throws Exception {
			// Null or empty descriptions are ignored.
			if (desc == null || desc.length() < 1)
				return;
			HashSet<String> set = load();
			set.add(desc);
			write(set);
		}

		public void remove(String desc) throws Exception {
			HashSet<String> set = load();
			set.remove(desc);
			write(set);
		}

		/**
		 * The list is sorted alphabetically, since the set itself has no order.
		 */
		public List<String> getAll() throws Exception {
			ArrayList<String> result = new ArrayList<>();

			HashSet<String> set = load();
			Iterator<String> it = set.iterator();
			while (it.hasNext())
				result.add(it.next());
			Collections.sort(result);
			return result;
		}

		/**
		 * 
		 * @param groupDesc
		 * @return
		 * @throws Exception
		 */
		public List<DataSource> getDatasources(String groupDesc) throws Exception {
			// Matching against the group title is left to each source's properties and uses the
			// outer loader's map.
			List<DataSource> result = new ArrayList<>();

			Iterator<DataSource> it = allDatasources.values().iterator();
			while (it.hasNext()) {
				DataSource ds = it.next();
				// Only sources that are not archived are selected.
				if (!ds.getProps().isArchived()
						&& ds.getProps().matchesDatasourceGroupTitle(groupDesc))
					result.add(ds);
			}
			return result;
		}

		/**
		 * Sets each non-archived member to active or stopped and returns the member count; a
		 * failing toggle throws and leaves the earlier members changed.
		 */
		public int switchActive(String groupDesc, boolean onOrOff) throws Exception {
			List<DataSource> result = getDatasources(groupDesc);
			for (DataSource ds : result)
				toggleStatus(ds.getName(),
						onOrOff ? DataSourceProperties.DSStatus.active : DataSourceProperties.DSStatus.stopped);
			return result.size();
		}

	}

	/**
	 * Runs the next automatic business process once per loop cycle and keeps its outcome;
	 * lastProcess and lastError are cleared first so they describe only the latest run.
	 */
	class BusinessProcessRunner {

		public BusinessProcess lastProcess = null;
		public Throwable lastError = null;

		public boolean isOn() {
			return service.getBPM().isOn();
		}

		public boolean hasError() {
			return this.lastError != null;
		}

		public void execNextAuto(User adminUser) {
			lastProcess = null;
			lastError = null;
			try {
				// Any throwable is kept instead of thrown so a failing process cannot stop the
				// loader loop; the performance check exposes it through getBPAError.
				lastProcess = service.getBPM().execNextAuto(adminUser);
			} catch (Throwable ex) {
				lastError = ex;
			}
		}
	}

	/**
	 * Activities whose time is measured by the performance check:
	 * <ul>
	 * <li>idle- waiting between cycles</li>
	 * <li>searching- looking for a data source with waiting files</li>
	 * <li>processing- processing files</li>
	 * <li>gcrelay- pulling from the supply chain relay</li>
	 * </ul>
	 */
	enum TimeTypeCheckActivityEnum {
		idle, searching, processing, gcrelay
	}

	static class TimeTypeCheck {
		/**
		 * Start stamp of the timing currently open for this activity.
		 */
		long startTime;
		long totalTime; // accumulated time in ms
		int countStartCalls; // number of completed start/end pairs

		public void reset() {
			totalTime = 0;
			countStartCalls = 0;
		}
	}

	/**
	 * Measures how the data loader spends its time. Totals are reset every
	 * REFRESH_PERIOD.
	 */
	public static class _DataloaderPerformanceCheck {

		/**
		 * 600000 ms; totals are cleared when a start call finds that this much time has passed
		 * since the last reset.
		 */
		private int REFRESH_PERIOD = 10 * 60 * 1000;// msec
		private final TimeTypeCheck[] startTimes;
		private long lastReset = 0;

		private long lastAction;

		private String lastDSProcessing;
		private boolean isCycling = false;
		private DataSource.DSProcessResult lastDSProcessingResult = null;

		private long startCycleTime = System.currentTimeMillis();
		private long lastCycleDuration;

		private final DataLoader parent;

		public _DataloaderPerformanceCheck(DataLoader dl) {
			super();
			this.parent = dl;
			// One slot per activity, indexed by the enum's ordinal.
			startTimes = new TimeTypeCheck[TimeTypeCheckActivityEnum.values().length];
			for (int i = 0; i < startTimes.length; i++)
				startTimes[i] = new TimeTypeCheck();
			reset();
		}

		private void reset() {
			for (int i = 0; i < startTimes.length; i++)
				startTimes[i].reset();
			lastReset = System.currentTimeMillis();
		}

		private void start(TimeTypeCheckActivityEnum value) {
			startEndActivity(value, true);
		}

		private void end(TimeTypeCheckActivityEnum value) {
			startEndActivity(value, false);
		}

		/**
		 * start on the data collection cycle
		 */
		private void cycleStart() {
			this.startCycleTime = System.currentTimeMillis();
			this.isCycling = true;
		}

		private void cycleEnd() {
			this.lastCycleDuration = getLastCycleTimeSinceStart();
			this.isCycling = false;
		}

		/**
		 * 
		 * @return true if a data loader cycle is running now
		 */
		public boolean isCycling() {
			return this.isCycling;
		}

		/**
		 * 
		 * @return -duration of the last completed cycle. value undefined if no
		 *         cycle has completed yet since constructor
		 */
		public long getLastCycleDuration() {
			return this.lastCycleDuration;
		}

		/**
		 * 
		 * @return time since the cycle last started
		 */
		public long getLastCycleTimeSinceStart() {
			return System.currentTimeMillis() - this.startCycleTime;
		}

		/**
		 * Clears the previous result so it reads null while a file is processed; endProcessing
		 * stores the new result, which is null when processing threw.
		 */
		private void startProcessing(String currentDS) {
			this.lastDSProcessing = currentDS;
			this.lastDSProcessingResult = null;
			start(TimeTypeCheckActivityEnum.processing);
		}

		private void endProcessing(DataSource.DSProcessResult dsResult) {
			end(TimeTypeCheckActivityEnum.processing);
			this.lastDSProcessingResult = dsResult;
		}

		/**
		 * 
		 * @return name of the data source processed last (or being processed)
		 */
		public String getLastProcessingDS() {
			return this.lastDSProcessing;
		}

		/**
		 * 
		 * @return result of the last processing, or null
		 */
		public DataSource.DSProcessResult lastDSProcessingResult() {
			return this.lastDSProcessingResult;
		}

		/**
		 * 
		 * @return time since last loaded file, or -1 is there are no previous files
		 */
		public long timeSinceLastLoadedFile() {
			return (this.lastDSProcessingResult == null ? -1 : this.lastDSProcessingResult.timeSinceStart());
		}

		/**
		 * 
		 * @param name
		 * @return true if the last data source to process is name
		 */
		public boolean wasLastDSToProcess(String name) {
			if (name == null || this.lastDSProcessing == null)
				return false;
			return name.equals(this.lastDSProcessing);
		}

		/**
		 * A start checks the refresh period and stamps the slot; an end adds the time elapsed
		 * since that stamp and counts one completed pair.
		 */
		private void startEndActivity(TimeTypeCheckActivityEnum activityId, boolean startOrEnd) {
			this.lastAction = System.currentTimeMillis();
			if (startOrEnd) {// start (ms)
				// Resets happen only here, on a start, so the totals can cover more than the
				// period when no activity starts for a while.
				if (this.timeSinceLastReset() > REFRESH_PERIOD)
					reset();
				startTimes[activityId.ordinal()].startTime = System.currentTimeMillis();
			} else {// -end
				startTimes[activityId.ordinal()].totalTime += System.currentTimeMillis()
						- startTimes[activityId.ordinal()].startTime;
				startTimes[activityId.ordinal()].countStartCalls++;
			}
		}

		private long timeSinceLastReset() {
			return System.currentTimeMillis() - this.lastReset;
		}

		/**
		 * 0- idle time 1- searching (including gcrelay) 2- processing. Result
		 * is normalized - total=1.0
		 * 
		 * @return
		 */
		public double[] getTimeFractions() {
			// Example: idle 6000 ms, searching 1000, gcrelay 1000 and processing 2000 give a total
			// of 10000 and fractions [0.6, 0.2, 0.2]; with nothing recorded the result is [1, 0,
			// 0].
			double[] result = new double[3];

			double totalTime = 0;
			for (int i = 0; i < startTimes.length; i++)
				totalTime += startTimes[i].totalTime;
			if (totalTime > 0) {
				result[0] = (double) startTimes[TimeTypeCheckActivityEnum.idle.ordinal()].totalTime / totalTime;
				result[1] = (double) (startTimes[TimeTypeCheckActivityEnum.searching.ordinal()].totalTime
						+ startTimes[TimeTypeCheckActivityEnum.gcrelay.ordinal()].totalTime) / totalTime;
				result[2] = (double) startTimes[TimeTypeCheckActivityEnum.processing.ordinal()].totalTime / totalTime;
			} else
				result[0] = 1;

			return result;
		}

		/**
		 * Average time (time divided by start calls) 0- idle time ms 1-
		 * searching (including gcrelay) ms 2- processing ms
		 * 
		 * @return
		 */
		public double[] getAverageTimes() {
			double[] result = new double[3];

			if (startTimes[TimeTypeCheckActivityEnum.idle.ordinal()].countStartCalls > 0)
				result[0] = (double) startTimes[TimeTypeCheckActivityEnum.idle.ordinal()].totalTime
						/ startTimes[TimeTypeCheckActivityEnum.idle.ordinal()].countStartCalls;

			// Searching and gcrelay are pooled, their times summed and divided by their combined
			// number of completed pairs; for example, 1200 ms over 4 pairs plus 800 ms over 1 pair
			// average 2000 / 5 = 400 ms.
			int countSearch = startTimes[TimeTypeCheckActivityEnum.searching.ordinal()].countStartCalls
					+ startTimes[TimeTypeCheckActivityEnum.gcrelay.ordinal()].countStartCalls;
			if (countSearch > 0)
				result[1] = (double) (startTimes[TimeTypeCheckActivityEnum.searching.ordinal()].totalTime
						+ startTimes[TimeTypeCheckActivityEnum.gcrelay.ordinal()].totalTime) / countSearch;
			if (startTimes[TimeTypeCheckActivityEnum.processing.ordinal()].countStartCalls > 0)
				result[2] = (double) startTimes[TimeTypeCheckActivityEnum.processing.ordinal()].totalTime
						/ startTimes[TimeTypeCheckActivityEnum.processing.ordinal()].countStartCalls;

			return result;
		}

		public double getProcessingCallsPerHour() {
			// The count is divided by the full REFRESH_PERIOD rather than by the time since the
			// last reset, then scaled by TimeUtils.MSEC_IN_HOUR.
			return ((double) startTimes[TimeTypeCheckActivityEnum.processing.ordinal()].countStartCalls / REFRESH_PERIOD
					* TimeUtils.MSEC_IN_HOUR);
		}

		public Throwable getBPAError() {
			return this.parent.bpm.lastError;
		}

		public boolean hasBPAError() {
			return this.parent.bpm.hasError();
		}
	}
}
