/*
 * Tags or untags the vehicle tallies ticked in a form for one location. A tally tag consumer is
 * opened only when v_ parameters exist and is closed in a finally block.
 */
package com.wellalin.traffic.actions;

import bias.app.Application;
import bias.jsp.BIASServletRequestWrapper;
import bias.security.User;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.ps.TagConsumer;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class _TagTallies extends WIMNetAction {

	@Override
	public String doProcess(Application app, BIASServletRequestWrapper request,
			WimnetProgressMeter meter) throws Exception {
		int locid = request.assertInt("_locid");
		int tagid = request.assertInt("tagid");
		User user = request.getUser();
		
		boolean tagOrUntag = request.getParameter("taguntag", true);
		// Keys keep their v_ prefix, which substring(2) strips below, e.g. v_987 gives tally id
		// 987.
		Map<String,String> ids = request.getParameterMap("v_", false);
		Set<Map.Entry<String,String>> s = ids.entrySet();
		if (s.size() > 0) {
			TagConsumer tagger = getWimnetService().getPs().getPsVehicleTallies().getTagConsumer(locid, user);
			try {
                Iterator<Map.Entry<String, String>> iter = s.iterator();
                while (iter.hasNext()) {
                    Map.Entry<String, String> entry = iter.next();
                    String id = entry.getKey().substring(2);
                    // Unticked entries are skipped; a non-numeric id makes parseLong throw, and
                    // the finally block still closes the tagger.
                    if (checkBoxValue(entry.getValue()))
                        tagger.tag(Long.parseLong(id), tagid, tagOrUntag);
                }
            } finally {
                tagger.close();
            }
		}
		return "ok";
	}

}
