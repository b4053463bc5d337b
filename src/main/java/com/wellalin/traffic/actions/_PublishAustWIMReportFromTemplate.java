/*
 * Publishes Australian standard WIM report results. publishReport takes a single cached
 * "auswimreport" result for the current user and publishes it under an austwimreport job.
 * publishTemplate walks every result of a stored "auswimreportbymonth" template under one auswim
 * job and can delete that stored result afterwards. Each path starts a job through
 * PsPublications.startJob, feeds records into the job's VehicleFilter with consumeOther, and
 * closes the filter in finally.
 */
package com.wellalin.traffic.actions;

import bias.app.Application;
import bias.jsp.BIASServletRequestWrapper;
import bias.security.User;

import com.wellalin.traffic.ThrowWimnetException;
import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.common.PublicationJob;
import com.wellalin.traffic.filters.VehicleFilter;
import com.wellalin.traffic.ps.InsertTreatmentOfExisting;
import com.wellalin.traffic.publish.PublishedAnnualRecord;
import com.wellalin.traffic.report.ReportResult;
import com.wellalin.traffic.report.cache.ReportCacheItem;
import com.wellalin.traffic.report.cache.ReportCacheKey;
import com.wellalin.traffic.report.util.AustralianStandardWIMReportResult;
import com.wellalin.traffic.templates.Template;
import com.wellalin.traffic.templates.TemplateResult;

import java.util.Iterator;

public class _PublishAustWIMReportFromTemplate extends WIMNetAction{

	public _PublishAustWIMReportFromTemplate() {}

	/**
	 * Params:
	 * (-) templateresult	string			The id of the stored result(s)
	 * (-) overwrite		boolean
	 * 
	 */
	public String doProcess(Application application,BIASServletRequestWrapper request,WimnetProgressMeter meter)  throws Exception{
		
		// overwrite defaults to true.
		publishReport(request.getUser(), request.assertString("templateresult"), request.getParameter("overwrite", true));
		
		return "ok";
	}
	
	private void publishReport(User user, String requestID, boolean overwrite) throws Exception{
		// The cache key combines the user's name, the report type and the request id, so only this
		// user's cached report is found.
		ReportCacheKey cacheKey = ReportCacheKey.generateKey(user.getName(),"auswimreport",requestID);
		ReportCacheItem cacheItem = getWimnetService().getReporter().getCache().retrieve(cacheKey);
		// Only the first result in the cache item is published, and it must be an
		// AustralianStandardWIMReportResult.
		AustralianStandardWIMReportResult repres = (AustralianStandardWIMReportResult) cacheItem.get(0);
		if (repres.hasError()) {
			// A result with an error returns silently before any job is started, so nothing is
			// published and no exception is raised.
			return;
		}
		InsertTreatmentOfExisting treatment = overwrite ? InsertTreatmentOfExisting.overwrite : InsertTreatmentOfExisting.merge;
		
		// Job description is the annual-stats year and the station id separated by a space.
		String desc = repres.getAnnualStatsYearInfo().year+" "+repres.getRequest().getStationId();
		VehicleFilter filter = getWimnetService().getPs().getPsPublications().
			startJob(user, null,PublicationJob.PubJobOperationType.austwimreport.getId(), desc,treatment).getFilter();
		
		try {
			// toWIMPublicationsOnly supplies the single record that is consumed into the job.
			PublishedAnnualRecord rec = repres.toWIMPublicationsOnly();
			filter.consumeOther(rec);
		}
		finally {			
				filter.close();	
		}	
	}
	
	public int publishTemplate(User user, String templateresult, boolean overwrite, boolean deleteTemplateAfterPublish, WimnetProgressMeter meter) throws Exception {
		
//		get the template        	
		Template def = getWimnetService().getTemplateManager().get("auswimreportbymonth");
//		get the result
		TemplateResult tr = def.getResult(templateresult);
		
		if (tr.size() == 0) {
			ThrowWimnetException.noResultsToPublish(templateresult);
		}		
		
		int numberOfResultsPublished = 0;
		
		Iterator<String> itemIds = tr.getItemIds();
		InsertTreatmentOfExisting treatment = overwrite ? InsertTreatmentOfExisting.overwrite : InsertTreatmentOfExisting.merge;
		
		VehicleFilter filter = getWimnetService().getPs().getPsPublications().
			startJob(user, null,PublicationJob.PubJobOperationType.auswim.getId(), tr.getDescription(),treatment).getFilter();
		try {
			while (itemIds.hasNext()) {
				String id = itemIds.next();
				ReportCacheItem cacheitem = tr.getItem(id);
				// Every result inside every cache item is tried. Results reporting an error are
				// skipped without being counted.
				for (int i = 0; i < cacheitem.size(); i++) {
					try {
						ReportResult repres = cacheitem.get(i);
						if (!repres.hasError()) {
							PublishedAnnualRecord rec = repres.toPublication();
							filter.consumeOther(rec);
							numberOfResultsPublished++;
						}
						// meter may be null here, unlike the doProcess paths, so each use is
						// guarded.
						if (meter != null) {
							meter.progress(numberOfResultsPublished+1);
						}
					}
					catch (Exception ex){
						if (meter != null)
							meter.error(templateresult, ex);
					}
				}
				
			}
		}
		finally {			
				filter.close();	
		}
				
		// Checked after the filter is closed, so a job that published nothing has still been
		// finished.
		if (numberOfResultsPublished == 0) {
			ThrowWimnetException.noResultsToPublish(templateresult);
		}
		
		if (deleteTemplateAfterPublish) {
			// Deletion happens only after at least one result was published, because a zero count
			// is handed to noResultsToPublish first.
			getWimnetService().getTemplateManager().deleteReport(def.getKey(), tr.getId());
		}
		return numberOfResultsPublished;
	}

	

}
