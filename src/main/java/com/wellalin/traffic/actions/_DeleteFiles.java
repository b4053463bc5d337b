/*
 * Reads file ids from the ticked checkbox parameters and deletes those files through the shared
 * delete-file action. Raw traffic data is removed and raw files are kept.
 */
package com.wellalin.traffic.actions;

import bias.app.Application;
import bias.jsp.BIASServletRequestWrapper;

import com.wellalin.traffic.WimnetProgressMeter;

import java.util.ArrayList;
import java.util.Iterator;

public class _DeleteFiles extends WIMNetAction
{
    public _DeleteFiles()
    {
    }

    @Override
    public String doProcess(Application parm1, BIASServletRequestWrapper request, WimnetProgressMeter meter) throws Exception
    {
        long[] fileIds_array = getSelectedFileIdsFromCheckboxes(request);
        _DeleteFile df = super.getWimnetService().getDeleteFile();
        boolean removeRawTrafficData = true;
        boolean deleteRawFiles = false;
        // A year filter of 0 turns filtering off, so every submitted id is deleted.
        df.deleteFiles(fileIds_array, 0, removeRawTrafficData, deleteRawFiles, request.getUser(), meter);
        // Returns the number of ids submitted; the count returned by deleteFiles is not used.
        return Integer.toString(fileIds_array.length);
    }

    // GET ALL ID NUMBERS FROM CHECK BOXES
    public static final long[] getSelectedFileIdsFromCheckboxes(BIASServletRequestWrapper request)
    {
        Iterator<String> props = request.getParameterNames();
        ArrayList<Long> fileIds = new ArrayList<Long>();
        while (props.hasNext())
        {
            String name = props.next();
            if (name.startsWith("cb"))
            {
                int siteIdIndex = name.indexOf("_");
                if (siteIdIndex != -1)
                {
                    // Long.parseLong throws if the text after the first underscore is not a
                    // number, e.g. "cb_12x". That fails the request before any delete starts.
                    long fileid = Long.parseLong(name.substring(siteIdIndex + 1));
                    fileIds.add(fileid);
                }
            }
        }
        long[] fileIds_array = new long[fileIds.size()];
        for(int i=0; i<fileIds.size(); i++)
        {
          fileIds_array[i] = fileIds.get(i).longValue();
        }
        return fileIds_array;
    }
    
}
