/*
 * Keeps ad hoc report queries as pairs of files named by a numeric id in an adhocreport folder
 * under the service's template directory. The id.properties file holds the title, description,
 * user name and menu visibility, and id.query holds the grouping plus numbered stationkey.N and
 * pubkey.N entries. saveAsNewQuery writes both files under a fresh id from the service,
 * listQueries reads them back into AdHocReportStoredQueryInfo objects, and removeReportByDesc
 * finds a report by description through listQueries and deletes both files.
 */
package com.wellalin.traffic.tagext.laf;

import bias.security.User;

import com.wellalin.traffic.PropertiesIO;
import com.wellalin.traffic.WimnetWebHelper;
import com.wellalin.traffic.common.NameDescriptionInterface;
import com.ixnovia.io.StringTool;

import java.io.File;
import java.io.FilenameFilter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class AdHocReportStoredQuery {

	/**
	 * Only .properties files drive the listing, so a .query file without its partner never
	 * appears, while a missing .query file just leaves grouping null and the key lists empty.
	 */
	public static List<AdHocReportStoredQueryInfo> listQueries(){
		List<AdHocReportStoredQueryInfo> result = new ArrayList<AdHocReportStoredQueryInfo>();
		File home = getHome();
		File[] qryFiles = home.listFiles(new QryFilenameFilter());
		if(qryFiles == null){
			return result; //no files!
		}
		for(File propFile : qryFiles){
			AdHocReportStoredQueryInfo info = new AdHocReportStoredQueryInfo();
			int pos = propFile.getName().indexOf('.');
			// The id is the part of the name before the first dot, so "1234.properties" gives
			// 1234.
			info.id = Long.parseLong(propFile.getName().substring(0, pos));
			try{
				Properties p = PropertiesIO.load(propFile);
				info.reportDesc = p.getProperty("description"); //report description
				// The entry is added as soon as the properties file loads, so a missing or unknown
				// menuvisibility, which makes valueOf throw, leaves it listed with the default
				// ispublic visibility.
				result.add(info);
				info.userName = p.getProperty("username");
				info.visibility = StationFinderStoredQuery.InformationVisibility.valueOf(p.getProperty("menuvisibility"));
			}catch(Exception ex){
				//ignore - continue
			}
			File qryFile = new File(propFile.getParentFile(), info.id +".query");
			try{
				Properties p = PropertiesIO.load(qryFile);
				info.grouping = p.getProperty("grouping");
				// Only indices 0 to 99 are read; gaps are skipped, and keys past 99 are dropped
				// from the lists.
				for(int i=0;i<100;i++){
					String pubkey = p.getProperty("pubkey."+i);
					if(pubkey != null)info.pubkeys.add(pubkey);
					String stnkey = p.getProperty("stationkey."+i);
					if(stnkey != null)info.stationkeys.add(stnkey);
				}
				
			}catch(Exception ex){
				//ignore - continue
			}			
		}
		return result;
	}
	
	private static class QryFilenameFilter implements FilenameFilter{
		public QryFilenameFilter(){
			
		}

		public boolean accept(File dir, String name) {
			return name.endsWith(".properties");
		}
		
	}
	
	private static File getHome(){
		return new File(WimnetWebHelper.getWimnetService().getConfiguration().getTemplateDir(), "adhocreport");
	}
	
	public static long removeReportByDesc(String desc){
		List<AdHocReportStoredQueryInfo> qry = listQueries();
		for(AdHocReportStoredQueryInfo info : qry){
			// Matching ignores case and stops at the first hit, so with duplicate descriptions
			// only one report is deleted per call; -1 means nothing matched.
			if(info.getDescription().equalsIgnoreCase(desc)){
				File homeDir = getHome();
				File propFile = new File(homeDir, info.getId() + ".properties");
				propFile.delete();
				File queryFile = new File(homeDir, info.getId() + ".query");
				queryFile.delete();
				return info.id;
			}
		}
		return -1l;
	}
	public static long saveAsNewQuery(User user, String desc, String stationKeys, String pubKeys, String grouping) throws Exception{
		AdHocReportStoredQueryInfo info = new AdHocReportStoredQueryInfo();
		info.userName = user.getName();
		info.reportDesc = desc;
		info.grouping = grouping;
		info.addStationKeys(StringTool.split(stationKeys, ';'));
		info.addPublicationKeys(StringTool.split(pubKeys, ';'));
		File homeDir = getHome();
		// The folder may not exist yet on the first save.
		homeDir.mkdirs();
		long id = WimnetWebHelper.getWimnetService().uniqueId();
		File propFile = new File(homeDir, id + ".properties");
		PrintWriter propPw = new PrintWriter(propFile);
		try{
			println(propPw, "title", id);
			println(propPw, "description", info.reportDesc);
			println(propPw, "username", info.userName);
			println(propPw, "menuvisibility", info.visibility.name());
		}finally{
			propPw.close();
		}
		File queryFile = new File(homeDir, id + ".query");
		PrintWriter queryPw = new PrintWriter(queryFile);
		try{
			println(queryPw, "grouping", info.grouping); //grouping
			// Keys are numbered from 0 in list order, which matches what listQueries reads, though
			// it stops at index 99.
			for(int i=0;i<info.stationkeys.size();i++){ //station keys
				println(queryPw, "stationkey." + i, info.stationkeys.get(i));
			}
			for(int i=0;i<info.pubkeys.size();i++){ //publication keys			
				println(queryPw, "pubkey." + i, info.pubkeys.get(i));
			}
		}finally{
			queryPw.close();
		}
		return id;
	}
	
	private static void println(PrintWriter out, String name, Object value){
		out.print(name);
		out.print("=");
		// A null value is written as an empty string after the equals sign, so the key is still
		// present.
		out.println(value!=null ? value.toString() : "");
		out.flush();
	}
	
	/**
	 * The outer class fills id directly, and getId exposes it as a decimal string for
	 * NameDescriptionInterface.
	 */
	public static class AdHocReportStoredQueryInfo implements NameDescriptionInterface{
		private long id;
		public String userName;
		public String reportDesc;
		public StationFinderStoredQuery.InformationVisibility visibility = StationFinderStoredQuery.InformationVisibility.ispublic;
		public final ArrayList<String> stationkeys = new ArrayList<String>();
		private void addStationKeys(String[] keys){
			for(String key : keys)
				stationkeys.add(key);
		}
		
		public final ArrayList<String> pubkeys = new ArrayList<String>();
		public String grouping;
		private void addPublicationKeys(String[] keys){
			for(String key : keys)
				pubkeys.add(key);			
		}

		public String getId() {
			return Long.toString(id);
		}

		public String getDescription() {
			return reportDesc;
		}
		
		
	}
}
