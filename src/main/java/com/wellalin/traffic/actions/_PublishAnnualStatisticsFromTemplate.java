/*
 * Publishes stored "adtestimates" template results as annual statistics, returning the count
 * published as a string. The simple path publishes every item in the result with both accuracies
 * set to 0. The other path publishes only the item ids keyed in the cb_ parameter map, taking
 * per-item accuracies from the totalaccuracy_ and truckaccuracy_ maps. Both paths open a
 * publication job only when the publications schema version is above 1, hand each item to
 * _PublishAnnualStatistics.publishStandardVolumesNew, and close the job filter in finally. An
 * empty stored result, or a run that publishes nothing, is passed to
 * ThrowWimnetException.noResultsToPublish.
 */
package com.wellalin.traffic.actions;

import bias.app.Application;
import bias.jsp.BIASServletRequestWrapper;
import bias.security.User;

import com.wellalin.traffic.ThrowWimnetException;
import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.WimnetWebHelper;
import com.wellalin.traffic.common.PublicationJob;
import com.wellalin.traffic.filters.VehicleFilter;
import com.wellalin.traffic.ps.InsertTreatmentOfExisting;
import com.wellalin.traffic.report.cache.ReportCacheItem;
import com.wellalin.traffic.templates.Template;
import com.wellalin.traffic.templates.TemplateResult;

import java.util.Iterator;
import java.util.Map;

public class _PublishAnnualStatisticsFromTemplate extends WIMNetAction {

	
		
	public _PublishAnnualStatisticsFromTemplate() {
	}

	/**
	 * (-) overwrite		boolean
	 * (-) templateresult	string
	 * (-) usesimple		boolean
	 * (-) cb_key			boolean (ignored when usesimple)
	 * (-) totalaccuracy_key	int (ignored when usesimple)
	 * (-) truckaccuracy_key	int (ignored when usesimple)
	 * (-) comm_key				string (ignored when usesimple)
	 * 
	 */
	public String doProcess(Application application,BIASServletRequestWrapper request,WimnetProgressMeter meter)  throws Exception{

		// usesimple defaults to false, so the selective path is taken unless it is explicitly
		// requested.
		boolean useSimple = request.getParameter("usesimple", false);
		int numberOfResults = 0;
		if (useSimple) {
			numberOfResults = publish(request.getUser(),
					request.assertString("templateresult"), request.getParameter("overwrite", true), meter);
		}
		else {
			// Each getParameterMap call collects request parameters by prefix. The keys of the cb_
			// map decide which items are published.
			numberOfResults = publish(request.getUser(),
					request.assertString("templateresult"),
					request.getParameterMap("cb_", true),
					request.getParameterMap("totalaccuracy_", true),	
					request.getParameterMap("truckaccuracy_", true),
					request.getParameterMap("comm_", true),
					request.getParameter("overwrite", true),
					meter);
		}
		return Integer.toString(numberOfResults);
		
	}

	public int publish(User user, String templateresult, boolean overwrite, WimnetProgressMeter meter) throws Exception {
		
//		get the result
		TemplateResult tr = WimnetWebHelper.getWimnetService().getTemplateManager().get("adtestimates").getResult(templateresult);
		
		if (tr.size() == 0) {
			ThrowWimnetException.noResultsToPublish(templateresult);
		}		
		
		int numberOfResultsPublished = 0;

		// Schema versions 1 and below get no job. filter then stays null and is passed as null to
		// every publishStandardVolumesNew call.
		boolean usesNewSchema = getWimnetService().getPs().getPsPublications().schemaVersion() > 1;

		VehicleFilter filter = null;

		// overwrite (default true) selects overwrite; otherwise existing publications are merged.
		InsertTreatmentOfExisting treatment = overwrite ? InsertTreatmentOfExisting.overwrite : InsertTreatmentOfExisting.merge;
		
		if (usesNewSchema) {
			filter = getWimnetService().getPs().getPsPublications().startJob(user, null,PublicationJob.PubJobOperationType.annualstats.getId(), "fromtemplate",treatment).getFilter();
		}
		
		try {
//			go through all selected items
			Iterator<String> it = tr.getItemIds();
			_PublishAnnualStatistics pas = new _PublishAnnualStatistics();
			while (it.hasNext()) {
				// The meter receives the 1-based number of the item about to be published, so the
				// first item reports 1.
				meter.progress(numberOfResultsPublished+1);
				String id = it.next();
//				get the cache item
				ReportCacheItem cacheitem = tr.getItem(id);
				// This path has no per-item values, so both accuracies are fixed at 0.
				Object aadt_accuracy = "0";
				Object truck_accuracy = "0";
				Object comment = null;
	//			publish this item
				pas.publishStandardVolumesNew(filter, cacheitem,user, Integer.parseInt(aadt_accuracy.toString()) , Integer.parseInt(truck_accuracy.toString()));
				numberOfResultsPublished++;
			}
		}
		finally {			
			// finish transaction here
			if (usesNewSchema) {
				// Guarded by the same flag that created filter, because filter is null when no job
				// was started.
				filter.close();	
			}
		}
		
		// Reaching here with 0 means the iterator yielded nothing even though tr.size() was
		// non-zero.
		if (numberOfResultsPublished == 0) {
			ThrowWimnetException.noResultsToPublish(templateresult);
		}
		
		return numberOfResultsPublished;
	}




	public int publish(User user, String templateresult, Map templateIds, Map aadtAccuracy, Map truckAccuracy, Map comments, boolean overwrite, WimnetProgressMeter meter) throws Exception {
		
//		get the result
		Template def = WimnetWebHelper.getWimnetService().getTemplateManager().get("adtestimates");
		TemplateResult tr = def.getResult(templateresult);
		
		if (tr.size() == 0) {
			ThrowWimnetException.noResultsToPublish(templateresult);
		}		
		
		int numberOfResultsPublished = 0;
		
		VehicleFilter filter = null;
		
		boolean usesNewSchema = getWimnetService().getPs().getPsPublications().schemaVersion() > 1;


		InsertTreatmentOfExisting treatment = overwrite ? InsertTreatmentOfExisting.overwrite : InsertTreatmentOfExisting.merge;
		
		if (usesNewSchema) {
			filter = getWimnetService().getPs().getPsPublications().
				startJob(user, null,PublicationJob.PubJobOperationType.annualstats.getId(), "fromtemplate",treatment).getFilter();
		}
		try {
//			go through all selected items
			Iterator it = templateIds.keySet().iterator();
			_PublishAnnualStatistics pas = new _PublishAnnualStatistics();
			while (it.hasNext()) {
				meter.progress(numberOfResultsPublished+1);
				String id = it.next().toString();
				
//				get the cache item
				ReportCacheItem cacheitem = tr.getItem(id);
				// A missing accuracy defaults to "0". Values are parsed with Integer.parseInt, so
				// a non-numeric entry such as "high" throws NumberFormatException and stops the
				// loop.
				Object aadt_accuracy = aadtAccuracy.get(id);
				if (aadt_accuracy == null) {
					aadt_accuracy = "0";
				}
				Object truck_accuracy = truckAccuracy.get(id);
				if (truck_accuracy == null) {
					truck_accuracy = "0";
				}
				Object comment = comments.get(id);
	//			publish this item
				pas.publishStandardVolumesNew(filter, cacheitem,user, Integer.parseInt(aadt_accuracy.toString()) , Integer.parseInt(truck_accuracy.toString()));
				numberOfResultsPublished++;
			}
		}
		finally {			
			// finish transaction here
			if (usesNewSchema) {
				filter.close();	
			}
		}
		
		if (numberOfResultsPublished == 0) {
			ThrowWimnetException.noResultsToPublish(templateresult);
		}
		
		return numberOfResultsPublished;
	}

	


}
