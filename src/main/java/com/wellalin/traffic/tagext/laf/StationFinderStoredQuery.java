/*
 * Stores saved station finder searches as pairs of property files in the configured queries
 * directory. The file <id>.query holds the form parameters, and <id>.properties holds the title,
 * description, owner, units and menu visibility. Static methods list, filter and look up the saved
 * info, saveAsNewQuery writes a new pair, and loadFromID reads both files and turns the parameters
 * into form parameters. QueryStorageSchema owns all file naming, reading and writing, and a query
 * is listed only if its .properties file loads.
 */
package com.wellalin.traffic.tagext.laf;

import bias.security.User;

import com.wellalin.traffic.PropertiesIO;
import com.wellalin.traffic.UnitFormatter;
import com.wellalin.traffic.WimnetWebHelper;
import com.wellalin.traffic.common.NameDescriptionInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * A pre-configured station finder search
 *
 */
public class StationFinderStoredQuery {
	
	public final StoredQueryInfo info;
	public final SiteFinderHelper.UIFormParameters params;
	
	private StationFinderStoredQuery(StoredQueryInfo info, Map myparams) throws Exception {		
		this.info=info;
		// Units come from the info file, so the parameters are read in the units the query was
		// saved with.
		this.params = SiteFinderHelper.UIFormParameters.fromProperties(myparams,info.units);
	}
	
	/**
	 * @return List of available queries
	 */
	public static List<StoredQueryInfo> getQueryInfo() {
		return QueryStorageSchema.getAllQueryInfo();
	}
	
	/**
	 * Get query info for menu use
	 * @return Menu info
	 * @throws Exception
	 */
	public static List<StoredQueryInfo> getQueryInfoForPublicMenus() throws Exception {
		List<StoredQueryInfo> result = new ArrayList<StoredQueryInfo>();
		List<StoredQueryInfo> all = QueryStorageSchema.getAllQueryInfo();
		for (StoredQueryInfo sfsq: all) {
			if (sfsq.menuVisibility == InformationVisibility.ispublic)
				result.add(sfsq);
		}
		return result;
	}
	
	public static StoredQueryInfo getQueryInfoFromID(String queryID) throws Exception {
		QueryStorageSchema f = new QueryStorageSchema(queryID);
		return f.loadQueryInfo();
	}
	
	/**
	 * @param desc Description of wanted query
	 * @return First match
	 */
	public static StoredQueryInfo getQueryInfoFromDescription(String desc) {
		// Scans the directory on each call. The match is the first one in file listing order, and
		// null means nothing matched.
		List<StoredQueryInfo> list = getQueryInfo();
		for (StoredQueryInfo sqi: list) {
			if (sqi.description.equalsIgnoreCase(desc)) {
				return sqi;
			}
		}
		return null;
	}


	public static StationFinderStoredQuery loadFromID(String queryID) throws Exception {
		QueryStorageSchema sfqd = new QueryStorageSchema(queryID);		
		return new StationFinderStoredQuery(sfqd.loadQueryInfo(), sfqd.loadSFProps());
	}
	
	public void updateQueryInfo(String queryID, StoredQueryInfo _info) throws Exception {
		QueryStorageSchema qss = new QueryStorageSchema(queryID);
		qss.saveInfo(_info);
	}
	
	
	/**
	 * Save query as new station finder query dataset
	 * @param user User that created query
	 * @param paramMap Parameters obtained from LaF StationFinder widget
	 * @throws Exception
	 */
	public static void saveAsNewQuery(User user, Map<String, String> paramMap) throws Exception {
		String queryID = Long.toString(WimnetWebHelper.getWimnetService().uniqueId());
		UnitFormatter uf = UnitFormatter.create(user);
		// A missing sftitle makes the StoredQueryInfo constructor throw, so nothing is written.
		StoredQueryInfo info = new StoredQueryInfo(paramMap.get("sftitle"));
		info.moreInfo = paramMap.get("sfdescription");		
		// Stores the unit type ID of the creating user's formatter, so loading reads values in the
		// same units.
		info.units = uf.getUnitType().getId();
		info.userName = user.getName();
		QueryStorageSchema schema = new QueryStorageSchema(queryID);
		schema.save(paramMap, info);	
	}
	
	public static class StoredQueryInfo implements NameDescriptionInterface  {
		public String queryID;
		private String description;
		public String moreInfo;
		public String userName;
		/**
		 * Units to display.
		 */
		public String units;
	
		/**
		 * The description is required because the info file stores it as the title, and reloading
		 * rejects a file without one.
		 */
		public StoredQueryInfo(String d) throws Exception {
			if (d == null)
				throw new Exception("Description not set!");
			this.description = d;
		}		
		
		/**
		 * Can this query be shown as a menu?
		 */
		public InformationVisibility menuVisibility = InformationVisibility.ispublic;
		@Override
		public String getId() {
			return queryID;
		}
		
		@Override
		public String getDescription() {
			return description;
		}
		
		public void copyFrom(StoredQueryInfo i) {
			this.queryID = i.queryID;
			this.description = i.description;
			this.moreInfo = i.moreInfo;
			this.userName = i.userName;
			this.units = i.units;
			this.menuVisibility = i.menuVisibility;
		}
	}
	
	public enum InformationVisibility {
		ispublic,
		isprivate;
	}
	
	/**
	 * Responsible for storing and accessing query data
	 */
	static class QueryStorageSchema {	

		File stationFinderFile;
		File infoFile;
		
		private String id;
		
		QueryStorageSchema(String queryID) {
			this.id = queryID;
			// Both paths are checked when the schema is built, so a bad ID fails before any file
			// is read or written.
			stationFinderFile = queryFile(queryID, ".query");
			infoFile = queryFile(queryID, ".properties");
		}			

		private static File queryFile(String queryID, String extension) {
			File dir = getSFQueriesDir();
			File f = new File(dir, queryID + extension);
			try {
				// Accepts the ID only if the resolved file sits directly inside the queries
				// directory. An ID such as ../x, or one containing a separator, resolves elsewhere
				// and is rejected, and an I/O failure while resolving is reported the same way.
				File parent = f.getCanonicalFile().getParentFile();
				if (parent == null || !parent.equals(new File(dir, ".").getCanonicalFile())) {
					throw new IllegalArgumentException("Invalid query ID: " + queryID);
				}
			} catch (IOException e) {
				throw new IllegalArgumentException("Invalid query ID: " + queryID, e);
			}
			return f;
		}

		private static File getSFQueriesDir() {
			return WimnetWebHelper.getWimnetService().getConfiguration().getStationFinderQueriesDir();
		}
		
		public static QueryStorageSchema fromPropsFile(File propsFile) {
			// strip the ".properties" extension
			String id = propsFile.getName().substring(0, propsFile.getName().length() - 11);
			return new QueryStorageSchema(id);
		}
		
		/**
		 * @return ID that identifies this query
		 */
		public String getID() {
			return id;
		}
		
		public Properties loadSFProps() throws Exception {
			return PropertiesIO.load(stationFinderFile);
		}
		
		public static ArrayList<StoredQueryInfo> getAllQueryInfo() {
			ArrayList<StoredQueryInfo> result = new ArrayList<StoredQueryInfo>();
			// listFiles returns null when the directory is missing or unreadable, which gives an
			// empty list.
			File files[] = getSFQueriesDir().listFiles();
			if (files != null) {
				for (File f: files) {
					// Matches any name ending in properties, with or without a dot. Files whose
					// info fails to load are left out.
					if (f.getName().endsWith("properties")) {
						QueryStorageSchema sfqs = fromPropsFile(f);
						try {
							result.add(sfqs.loadQueryInfo());
						} catch (Exception e) {
							// ignore
						}
					}
				}
			}
			return result;
		}
		
		private void saveInfo(StoredQueryInfo info) throws Exception {
			Properties myparams = new Properties();
			myparams.setProperty("title",info.description);
			if (info.moreInfo != null) 
				myparams.setProperty("description", info.moreInfo);
			// username and units must be non-null, because Properties rejects null values; only
			// the description is optional.
			myparams.setProperty("username",info.userName);
			myparams.setProperty("units",info.units);
			myparams.setProperty("menuvisibility",info.menuVisibility.name());
			FileOutputStream fis = new FileOutputStream(infoFile);
			try {
				myparams.store(fis, info.description);
			} finally {
				fis.close();
			}
		}
		
		private StoredQueryInfo loadQueryInfo() throws Exception {
			Properties myparams = PropertiesIO.load(infoFile);
			
			StoredQueryInfo result = new StoredQueryInfo(myparams.getProperty("title"));				
			result.queryID = getID();
			result.moreInfo = myparams.getProperty("description");
			result.userName = myparams.getProperty("username");
			result.units = myparams.getProperty("units");
			try {
				// Falls back to the key spelled menuvisibilty when menuvisibility is absent. If
				// neither key is present, or the value is not a constant name, the default
				// ispublic stays.
				String mv = myparams.getProperty("menuvisibility");
				if (mv == null)
					mv = myparams.getProperty("menuvisibilty");
				result.menuVisibility = InformationVisibility.valueOf(mv);
			} catch (Exception e) {
				// ignore
			}
			
			return result;
		}
		
		public void saveSFProps(Properties myparams) throws Exception {			
				FileOutputStream fis = new FileOutputStream(stationFinderFile);
				try {
					myparams.store(fis, null);
				} finally {
					fis.close();
				}			
		}
		
		public void save(Map<String,String> paramMap, StoredQueryInfo info) throws Exception {
			Properties props = new Properties();
			// Copy useful properties fields
			Iterator<String> params = paramMap.keySet().iterator();
			while (params.hasNext()) {
				String param = params.next();
				if (isUsefulProperty(param)) {
					String value = paramMap.get(param);
					if (value != null) {
						props.setProperty(param, value);
					}
				}
			}
			// The query file is written before the info file, and listings find queries only
			// through their info file.
			saveSFProps(props);
			saveInfo(info);
		}
		
		private boolean isUsefulProperty(String name) {
			// Names are compared case-insensitively, so ActionID is dropped as well.
			if (name.equalsIgnoreCase("oncontinue"))
				return false;
			if (name.equalsIgnoreCase("actionid"))
				return false;
			if (name.equalsIgnoreCase("sftitle"))
				return false;
			if (name.equalsIgnoreCase("sfdescription"))
				return false;
			return true;
		}
		
	}
}
