/*
 * Tags or untags individual vehicles ticked in a form for one location. It uses a vehicle tag
 * consumer that is always opened and is closed in a finally block, and it returns the consumer's
 * tag count as the response text.
 */
package com.wellalin.traffic.actions;

import bias.app.Application;
import bias.jsp.BIASServletRequestWrapper;
import bias.security.User;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.ps.TagConsumer;

import java.util.Iterator;
import java.util.Map;

public class _TagVehicles extends WIMNetAction {

	@Override
	public String doProcess(Application app, BIASServletRequestWrapper request,
			WimnetProgressMeter meter) throws Exception {
		int locid = request.assertInt("_locid");
		int tagid = request.assertInt("tagid");
		boolean tagOrUntag = request.getParameter("taguntag", true);
		User user = request.getUser();
		Map<String,String> ids = request.getParameterMap("v_", false);
		TagConsumer tagger = getWimnetService().getPs().getPsVehicle().getTagConsumer(user, locid);
		try {
            Iterator<Map.Entry<String, String>> iter = ids.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry<String, String> entry = iter.next();
                // Strips the v_ prefix, e.g. v_42 gives vehicle id 42; only entries whose value
                // checkBoxValue accepts are tagged.
                String id = entry.getKey().substring(2);
                if (checkBoxValue(entry.getValue()))
                    tagger.tag(Long.parseLong(id), tagid, tagOrUntag);
            }
        } finally {
            tagger.close();
        }
		// The count is read from the tagger after the finally block has closed it.
		return Integer.toString(tagger.numberOfTags());
	}

}
