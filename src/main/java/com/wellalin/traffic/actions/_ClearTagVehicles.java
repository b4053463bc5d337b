/*
 * Sets one tag on the ticked vehicles of a location, through a tag consumer opened for the calling
 * user and that location, and answers "ok".
 */
package com.wellalin.traffic.actions;

import bias.app.Application;
import bias.jsp.BIASServletRequestWrapper;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.ps.TagConsumer;

import java.util.Iterator;
import java.util.Map;

public class _ClearTagVehicles extends WIMNetAction {

	@Override
	public String doProcess(Application app, BIASServletRequestWrapper request, WimnetProgressMeter meter) throws Exception {
		
		int locid = request.assertInt("_locid");
		// With no tagid parameter, the ticked vehicles are set to tag 0.
		int tagid = request.getParameter("tagid", 0);

		Map<String,String> ids = request.getParameterMap("v_", false);
		
		TagConsumer tagger = getWimnetService().getPs().getPsVehicle().getTagConsumer(request.getUser(), locid);
		try {
			Iterator<Map.Entry<String,String>> iter = ids.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry<String, String> entry = iter.next();
				// substring(2) drops the two-character v_ prefix from the key, so v_1234 becomes
				// vehicle id 1234.
				String id = entry.getKey().substring(2);
				
				// if is checked then we want to change the status of that vehicle using this tagId
				if (checkBoxValue(entry.getValue())) {
					tagger.setToTag(Long.parseLong(id), tagid);
				}
			}
		} finally {
			// Closing in finally releases the consumer even when parsing an id or setting a tag
			// fails part way through.
			tagger.close();
		}
		
		return "ok";
	}
}
