/*
 * Deletes raw files by name from the datasource given in "datasource_name". The names come from
 * the ticked checkbox parameters in the request.
 */
package com.wellalin.traffic.actions;

import bias.app.Application;
import bias.jsp.BIASServletRequestWrapper;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.processor.DataSource;

import java.util.ArrayList;
import java.util.Iterator;

public class _DeleteFileByName extends WIMNetAction
{
    public _DeleteFileByName(){}

    @Override
    public String doProcess(Application parm1, BIASServletRequestWrapper request, WimnetProgressMeter ignore) throws Exception
    {
        ArrayList<String> files = getSelectedFileIdsFromCheckboxes(request);
        String datasourceId = request.getParameter("datasource_name");
        DataSource ds = getWimnetService().getDataloader().getDataSource(datasourceId);
        for(String file: files){
          ds.deleteRawFile(file);
        }
        // Returns null instead of a status string such as "ok".
        return null;
    }

    /**
     * Get the file names from the selected check boxes.
     * @param request
     * @return
     */
    public static ArrayList<String> getSelectedFileIdsFromCheckboxes(BIASServletRequestWrapper request)
    {
        Iterator<String> props = request.getParameterNames();
        ArrayList<String> fileIds = new ArrayList<String>();
        while (props.hasNext())
        {
            String name = props.next();
            // Only parameters whose names start with "cb" are considered.
            if (name.startsWith("cb"))
            {
                // The name is split at the first underscore, so "cb_a_b" yields "a_b". A "cb" name
                // with no underscore is skipped.
                int siteIdIndex = name.indexOf("_");
                if (siteIdIndex != -1)
                {
                    String fileid = name.substring(siteIdIndex + 1);
                    fileIds.add(fileid);
                }
            }
        }
        return fileIds;
    }

}
