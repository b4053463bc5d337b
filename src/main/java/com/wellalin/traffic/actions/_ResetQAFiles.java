/*
 * Sets the load status of each checked file to COMPLETED and returns the number updated as a
 * string. The file ids come from request parameter names made of the "cb" prefix followed by the
 * id.
 */
package com.wellalin.traffic.actions;

import bias.app.Application;
import bias.jsp.BIASServletRequestWrapper;
import bias.security.User;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.WimnetWebHelper;
import com.wellalin.traffic.common.TrafficDataFile;

import java.util.Iterator;

public class _ResetQAFiles extends WIMNetAction {

    public static final String CB_STARTS_WITH = "cb";


	public String doProcess(Application application,BIASServletRequestWrapper request,WimnetProgressMeter meter)  throws Exception{
		int result = 0;
		User user = request.getUser();
        Iterator<String> props = request.getParameterNames();
        while (props.hasNext()) {
            String name = props.next();
            // Only names with the "cb" prefix are considered, and only checked ones, as judged by
            // checkBoxValue, are updated.
            if (name.startsWith(CB_STARTS_WITH)) {
                if (WIMNetAction.checkBoxValue(request.getParameter(name))) {
                    // The id is the rest of the name: "cb42" gives file 42. A suffix that is not a
                    // long throws NumberFormatException.
                    long fileid = Long.parseLong(name.substring(CB_STARTS_WITH.length()));
                    WimnetWebHelper.getWimnetService().getPs().getPsFileControl().updateStatus(user, fileid, TrafficDataFile.EnumLoadStatus.COMPLETED);
                    result++;
                }
            }
        }
		return Integer.toString(result);
	}


}
