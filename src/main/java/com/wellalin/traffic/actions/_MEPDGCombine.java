/*
 * Combines several stored MEPDG results into one. Each entry in the request is parsed into a
 * FileDataIndex, and the whole list goes to the MEPDG service together with the user and a
 * required description.
 */
package com.wellalin.traffic.actions;

import bias.app.Application;
import bias.jsp.BIASServletRequestWrapper;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.mepdg.FileDataIndex;
import com.ixnovia.io.StringTool;

import java.util.ArrayList;

public class _MEPDGCombine extends WIMNetAction {

    public _MEPDGCombine() {
        super.setActionId("mepdg_combine");
        super.setDefaultResult(2094, "dg2002");
    }

    @Override
    public String doProcess(Application application, BIASServletRequestWrapper request, WimnetProgressMeter meter) throws Exception {
        ArrayList<FileDataIndex> dataToCombine = new ArrayList<>();
        // The locations value holds entries separated by '|', each written as
        // year_siteOrCombinationId_locId; for example "2019_12_3|2019_14_1" yields two indexes. An
        // entry with fewer than three '_' parts, or with a non-numeric part, throws during
        // parsing, before combineData is called.
        String[] params = StringTool.split(request.getParameter("locations"), '|');
        String desc = request.assertString("_description");
        for (String param : params) {
            // Null entries are skipped instead of parsed.
            if (param != null) {
                String[] data = StringTool.split(param, '_');
                FileDataIndex indexData = new FileDataIndex();
                indexData.year = Integer.parseInt(data[0]);
                indexData.site_Or_CombinationID = Integer.parseInt(data[1]);
                indexData.locID = Integer.parseInt(data[2]);
                dataToCombine.add(indexData);
            }
        }
        super.getWimnetService().getMEPDG().combineData(request.getUser(), dataToCombine, desc);
        return ("ok");
    }
}
