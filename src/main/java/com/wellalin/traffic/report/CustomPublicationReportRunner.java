/*
 * Runs a stored custom publication template for a user by running each of its station-finder
 * queries against a private site group. The template is found by id under the configured public
 * templates directory. addTemplate builds a template from a single query and a set of report
 * parameters and hands it to store.
 */
package com.wellalin.traffic.report;

import bias.security.User;

import com.wellalin.traffic.PrivateStationGroupManager;
import com.wellalin.traffic.WimnetServiceImpl;
import com.wellalin.traffic.common.SiteGroup;
import com.wellalin.traffic.tagext.laf.SiteFinderHelper;
import com.wellalin.traffic.tagext.laf.StationFinderStoredQuery;

import java.io.File;
import java.util.Iterator;
import java.util.Map;

/**
 * runs the given report 
 * */
public class CustomPublicationReportRunner {
	private WimnetServiceImpl service;
	public CustomPublicationReportRunner(WimnetServiceImpl service) {
		this.service = service;
	}
	
	/**
	 * The id is used as a file name inside the public custom publication templates directory.
	 */
	public void run(User user, String id) throws Exception {		
		File f = new File(service.getConfiguration().getPublicCustomPublicationTemplates(),id);
		CustomPublicationReportTemplate templateEntry = read(f);
		run(user,templateEntry);
	}
	
	public void addTemplate(User user, String id, String description,
			StationFinderStoredQuery sfq,
			String reportKey, Map<String,String> reportParams) {
		CustomPublicationReportTemplate templateEntry = new CustomPublicationReportTemplate();
		templateEntry.setId(id);
		templateEntry.setDescription(description);
		templateEntry.stationFinderQueries.add(sfq);
		templateEntry.reportParams.putAll(reportParams);
		store(templateEntry);
	}
	
	/**
	 * A new group manager is created for every query. Only the first query passes true to
	 * getForCustomReporting, and every query then runs its stored parameters against the returned
	 * group's name.
	 */
	private void run(User user, CustomPublicationReportTemplate templateEntry) throws Exception {
		Iterator<StationFinderStoredQuery> it = templateEntry.stationFinderQueries.iterator();
		int iteration = 0;
		while(it.hasNext()) {			
			PrivateStationGroupManager psgm =  service.newPrivateStationGroupManager(user);
			SiteGroup privateGroup = psgm.getForCustomReporting(iteration==0);
			StationFinderStoredQuery sfq = it.next();
			SiteFinderHelper sfh = new SiteFinderHelper(user,service);
			sfh.exec(sfq.params, privateGroup.getName());
			iteration++;
		}		
	}
	
	private CustomPublicationReportTemplate read(File configFile) {
		CustomPublicationReportTemplate result = new CustomPublicationReportTemplate();
		return result;
	}
	
	private void store(CustomPublicationReportTemplate template) {
		
	}
}
