/*
 * Applies one day's time-filter edits for three filter categories (VOL, CLASS, WIM) across many
 * sites in one request. The request gives each category's filter name and its previous selections,
 * then checkbox (cb) and reason (rs) parameters carrying the new state; setAddsAndRemoves on each
 * bundle turns these into the id lists to clear and to add. clearFilters runs first and removes
 * the cleared ids for the date, then doProcess writes a one-day rule with a reason for each added
 * id. If a workflow filter is configured, it also stamps a QC workflow record for every site id
 * taken from the VOL bundle.
 */
package com.wellalin.traffic.actions;

import bias.app.Application;
import bias.jsp.BIASServletRequestWrapper;
import bias.security.User;

import com.wellalin.traffic.QCForCCS;
import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.common.PATRWorkflowData;
import com.wellalin.traffic.common.TimeFilter;
import com.wellalin.traffic.common.TimeFilterGroupLevel;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.ps.PsTimeFilters;

import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class _TimeFilterUpdateMulti extends WIMNetAction {
	
	@Override
	public String doProcess(Application app, BIASServletRequestWrapper request, WimnetProgressMeter m) throws Exception {
		User user = request.getUser();
		// The timestamp is used both as the date to clear and as the start of the one-day window
		// written in doProcess.
		long date = request.assertLong("_datefrom");
		TimeFilterHelperBundle VOL = new TimeFilterHelperBundle(request.assertString("tfVol"));
		TimeFilterHelperBundle CLASS = new TimeFilterHelperBundle(request.assertString("tfClass"));
		// Unlike tfVol and tfClass, the WIM filter name is read without assert, so the request may
		// leave it out.
		TimeFilterHelperBundle WIM = new TimeFilterHelperBundle(request.getParameter("tfWIM"));
		// Order matters here: prior selections are loaded first, then the request's checkboxes and
		// reasons are overlaid, and only after both does setAddsAndRemoves build the lists used
		// below.
		VOL.updateFromPreviousValues(request.getParameter("existing_VOL"));
		CLASS.updateFromPreviousValues(request.getParameter("existing_CLASS"));
		WIM.updateFromPreviousValues(request.getParameter("existing_WIM"));
		convertIntParamsFromCheckboxes(request.getParameterMap().entrySet().iterator(), VOL, CLASS, WIM);
		VOL.setAddsAndRemoves();
		CLASS.setAddsAndRemoves();
		WIM.setAddsAndRemoves();

		// Site ids come from the VOL bundle alone; they drive both the daily workflow pruning and
		// the workflow record loop at the end of doProcess.
		List<Integer> _AllSiteIds = VOL.getSiteIDs();
		QCForCCS.DailyWorkflow dwf = getWimnetService().getQCForCCS().getDailyWorkflow();
		
		if (dwf.isActive() && _AllSiteIds.size() > 0)
			dwf.removeCompletedStations(_AllSiteIds, date);

		// Copied into a primitive array because the doProcess overload below takes int[].
		int[] AllSiteIds = new int[_AllSiteIds.size()];
		int i = 0;
		for (Integer id : _AllSiteIds)
			AllSiteIds[i++] = id;
		
		// Clearing runs before any new rules are written for the same date.
		clearFilters(user, date, VOL.tf, VOL.tfIdsRemove,
								 CLASS.tf, CLASS.tfIdsRemove,
								 WIM.tf, WIM.tfIdsRemove,
								 m);
		
		doProcess(user, date, AllSiteIds,
				  VOL.tf, VOL.tfIdsAdd, VOL.tfAddComments, 
				  CLASS.tf, CLASS.tfIdsAdd, CLASS.tfAddComments, 
				  WIM.tf, WIM.tfIdsAdd, WIM.tfAddComments, 
				  m);
		 
		// Only the VOL filter name is written to the action log.
		super.log(user, "updatetimefilter", VOL.tf);
		return "ok";
	}

	/**
	 * clearFilter takes ids as strings; an empty input gives an empty array.
	 */
	private String[] convertIntArray(int[] ids) {
		String[] result = new String[ids.length];
		for (int i = 0; i < ids.length; i++)
			result[i] = Integer.toString(ids[i]);
		return result;
	}

	/**
	 * Parameter names encode the target: characters 0-1 give the kind ("cb" means checked, "rs"
	 * means a reason), character 2 selects V, C or W, and the numeric id starts at index 4. For
	 * example, "cbV_42" marks VOL id 42 as checked, and "rsW_7" stores that parameter's value as
	 * the reason for WIM id 7.
	 */
	private void convertIntParamsFromCheckboxes(Iterator<Map.Entry<String, String>> params, TimeFilterHelperBundle VOL, TimeFilterHelperBundle CLASS, TimeFilterHelperBundle WIM) {
		while (params.hasNext()) {
			Map.Entry<String, String> param = params.next();
			String name = param.getKey();
			if (name.startsWith("cb")) {
				char VOL_CLASS_WIM = name.charAt(2);
				TimeFilterHelperBundle whichMap = null;
				switch (VOL_CLASS_WIM) {
					case 'V': whichMap = VOL; break;
					case 'C': whichMap = CLASS; break;
					case 'W': whichMap = WIM; break;
				}
				int id = Integer.parseInt(name.substring(4));
				TFCheckbox cb = whichMap.getOrCreate(id);
				// A browser sends a checkbox only when it is ticked, so the parameter being
				// present is enough to set the value to true.
				cb.currentValue = true;
			}
			else if (name.startsWith("rs")) {
				char VOL_CLASS_WIM = name.charAt(2);
				TimeFilterHelperBundle whichMap = null;
				switch (VOL_CLASS_WIM) {
					case 'V': whichMap = VOL; break;
					case 'C': whichMap = CLASS; break;
					case 'W': whichMap = WIM; break;
				}
				int id = Integer.parseInt(name.substring(4));
				TFCheckbox cb = whichMap.getOrCreate(id);
				cb.tfComment = param.getValue(); 
			}
		}
	}

	/**
	 * Each category gets its own progress action, sized by its id count. The id arrays are
	 * dereferenced for .length, so none may be null here.
	 */
	public void clearFilters(User owner, long date, String tfVOL, int[] tfVOLSiteIds, String tfCLASS, int[] tfCLASSSiteIds, String tfWIM, int[]tfWIMLocIds, WimnetProgressMeter m) throws Exception {
		PsTimeFilters ps = getWimnetService().getPs().getPsTimeFilters();

		m.action("Clearing VOL filter", tfVOLSiteIds.length);
		ps.clearFilter(owner, tfVOL, convertIntArray(tfVOLSiteIds), date, 1, m);

		m.action("Clearing CLASS filter", tfCLASSSiteIds.length);
		ps.clearFilter(owner, tfCLASS, convertIntArray(tfCLASSSiteIds), date, 1, m);

		m.action("Clearing WIM filter", tfWIMLocIds.length);
		ps.clearFilter(owner, tfWIM, convertIntArray(tfWIMLocIds), date, 1, m);
	
	}

	/**
	 * For each category whose filter name and id array are both non-null, writes one rule per id
	 * for the one-day window. The reasons array is indexed in step with the ids, so it must be at
	 * least as long. VOL and CLASS rules are written at STATION level and WIM rules at LOCATION
	 * level, and the progress target is reset for each category.
	 */
	public void doProcess(User owner, long date, int AllSiteIds[], 
			String tfVOL, int[] tfVOLSiteIds, String[] tfVOLReasons,
			String tfCLASS, int[] tfCLASSSiteIds, String[] tfCLASSReasons,
			String tfWIM, int[] tfWIMLocIds, String[] tfWIMReasons,
			WimnetProgressMeter m) throws Exception {
		PsTimeFilters ps = getWimnetService().getPs().getPsTimeFilters();

		String tfWorkflow = getWimnetService().getConfiguration().getProgramOptions().getDefaultReportData().getTimeFilter_PATRWorkflow();
		Date fromDate = new Date(date); 
		// The window runs from the given timestamp to exactly one day later.
		Date toDate = new Date(date + TimeUtils.MSEC_IN_DAY);
		
		if (tfVOLSiteIds != null && tfVOL != null) {
			m.setProgressTarget(tfVOLSiteIds.length);
			for (int i = 0; i < tfVOLSiteIds.length; i++) {
				TimeFilter newRules = new TimeFilter(tfVOL, TimeFilterGroupLevel.STATION);
				// An id with no reason text falls back to the category name, here "VOL".
				String reason = tfVOLReasons[i] != null ? tfVOLReasons[i] : "VOL";  
				newRules.add(date, reason);
				ps.update(owner, tfVOL, newRules, fromDate, toDate, Integer.toString(tfVOLSiteIds[i]));
				m.progress(i + 1);
			}
		}
		
		if (tfCLASSSiteIds != null && tfCLASS != null) {
			m.setProgressTarget(tfCLASSSiteIds.length);
			for (int i = 0; i < tfCLASSSiteIds.length; i++) {
				TimeFilter newRules = new TimeFilter(tfCLASS, TimeFilterGroupLevel.STATION);
				String reason = tfCLASSReasons[i] != null ? tfCLASSReasons[i] : "CLASS";  
				newRules.add(date, reason);
				ps.update(owner, tfCLASS, newRules, fromDate, toDate, Integer.toString(tfCLASSSiteIds[i]));
				m.progress(i + 1); 
			}
		}
		 
		if (tfWIMLocIds != null && tfWIM != null) {
			m.setProgressTarget(tfWIMLocIds.length);
			for (int i = 0; i < tfWIMLocIds.length; i++) {
				TimeFilter newRules = new TimeFilter(tfWIM, TimeFilterGroupLevel.LOCATION);
				String reason = tfWIMReasons[i] != null ? tfWIMReasons[i] : "WIM";  
				newRules.add(date, reason);
				ps.update(owner,tfWIM , newRules, fromDate, toDate, Integer.toString(tfWIMLocIds[i]));
				m.progress(i + 1);
			}
		}

		// Workflow records are written for every site id, with a QC entry built from the user's
		// name. This loop reports no progress.
		if (tfWorkflow != null) {
			for (int i = 0; i < AllSiteIds.length; i++) {
				TimeFilter newRules = new TimeFilter(tfWorkflow, TimeFilterGroupLevel.STATION);
				newRules.add(date, PATRWorkflowData.createQC(owner.getName()).toString());
				ps.update(owner, tfWorkflow, newRules, fromDate, toDate, Integer.toString(AllSiteIds[i]));
			}
		}

	}
}
