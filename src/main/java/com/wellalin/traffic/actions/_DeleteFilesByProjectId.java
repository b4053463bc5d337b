/*
 * Deletes every file of the datasource named by the "projectid" parameter, removing their raw
 * traffic data but keeping raw files. Returns the number of files found.
 */
package com.wellalin.traffic.actions;

import bias.app.Application;
import bias.jsp.BIASServletRequestWrapper;

import com.wellalin.traffic.WimnetProgressMeter;

public class _DeleteFilesByProjectId extends WIMNetAction
{
    public _DeleteFilesByProjectId(){}

    /**
     * <p> Delete all the files for 1 project. </p>
     */
    @Override
    public String doProcess(Application parm1, BIASServletRequestWrapper request, WimnetProgressMeter meter) throws Exception
    {
        String datasourceId = request.assertString("projectid");
        _DeleteFile action = super.getWimnetService().getDeleteFile();
        boolean deleteRawFile = false;
        // The true argument removes raw traffic data.
        int result = action.deleteByDatasource(datasourceId, true, deleteRawFile, request.getUser(), meter);
        return Integer.toString(result);
    }
}
