package com.wellalin.traffic.actions;

import bias.app.Application;
import bias.jsp.BIASServletRequestWrapper;
import bias.security.User;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.common.ImportFile;
import com.wellalin.traffic.common.TrafficDataFile;
import com.wellalin.traffic.common.TrafficDataFileList;

/**
 * Searches the repository for the raw data file given by the fileid parameter (or the
 * files selected by checkboxes) and shifts all the time stamps by a specified number of hours.
 *
 * @jsp-param fileid optional
 * @jsp-param hours mandatory
 * @jsp-order-by
 * @jsp-filter-where
 */
public class _ShiftTimesById extends WIMNetAction
{
    /**
     * doProcess.
     *
     * @param application a {@link bias.app.Application} object.
     * @param request a {@link bias.jsp.BIASServletRequestWrapper} object.
     * @param meter a {@link com.wellalin.traffic.WimnetProgressMeter} object.
     * @return a {@link java.lang.String} object.
     * @throws java.lang.Exception if any.
     */
    @Override
    public String doProcess(Application application, BIASServletRequestWrapper request, WimnetProgressMeter meter) throws Exception
    {
        final User user = request.getUser();
        final int hours = request.assertInt("hours");

        long[] fileIds_array = new long[0];
        // -1 is the default for an absent "fileid", and it switches to the checkbox selection, so
        // -1 can never be requested as a real file id.
        long fileID = request.getParameter("fileid", -1L);
        if (fileID == -1L)
        {
            fileIds_array = _DeleteFiles.getSelectedFileIdsFromCheckboxes(request);
        } else
        {
            fileIds_array = new long[]{fileID};
        }
        return doProcess(user, hours, fileIds_array, meter);
    }

    private String doProcess(User user, int hours, long[] fileids, WimnetProgressMeter meter) throws Exception
    {
        // The per-file progress ticks are not added to the meter history.
        meter.setAddProgressUpdatesToHistory(false);

        // In the first pass every id is resolved before anything is shifted, so a lookup that
        // throws aborts the request with no times changed.
        meter.action("Selecting files", fileids.length);
        meter.setProgressTarget(fileids.length);

        int total = 0;
        TrafficDataFileList files = new TrafficDataFileList();
        for (long fileId : fileids)
        {
            TrafficDataFile file = getWimnetService().getPs().getPsFileControl().getImportFile(fileId);
            files.addFile(file);
            // total++ reports the value before the increment, so progress runs 0..n-1 over n
            // files.
            meter.progress(total++);
        }

        meter.action("Moving times", files.size());
        meter.setProgressTarget(files.size());

        total = 0;
        meter.progress(0L);
        for (TrafficDataFile file : files)
        {
            // A failure in one file is reported against its offset address and the loop continues.
            // Files shifted earlier stay shifted.
            try
            {
                moveFileTime(user, file, hours);
            } catch (Exception ex)
            {
                meter.error(file.getOffsetAddress(), ex);
            }
            meter.progress(total++);
        }
        return "ok";
    }

    /**
     * moveFileTime.
     *
     * @param user a {@link bias.security.User} object.
     * @param file a {@link com.wellalin.traffic.common.TrafficDataFile} object.
     * @param hours a int.
     * @throws java.lang.Exception if any.
     */
    public void moveFileTime(User user, TrafficDataFile file, int hours) throws Exception
    {
        // Null files and files without data are skipped without an error and without a log entry.
        if (file == null) return;
        if (!file.hasData()) return;

        ImportFile[] files = file.getChannelFiles();
        for (int i = 0; i < files.length; i++)
        {
            // Tallies and vehicles are shifted separately by their id ranges, and only where that
            // channel has rows in the database.
            if (files[i].getTalliesInDatabase() > 0)
            {
                getWimnetService().getPs().getPsQuality().shiftTallyTimes(user, files[i].getLocId(), files[i].getStartTallyId(), files[i].getEndTallyId(), hours);
            }

            if (files[i].getVehiclesInDatabase() > 0)
            {
                // The vehicle id range is cast to int for this call, but the tally range is passed
                // as returned.
                getWimnetService().getPs().getPsQuality().shiftVehicleTimes(user, files[i].getLocId(), (int) files[i].getStartVehId(), (int) files[i].getEndVehId(), hours);
            }
        }
        // The entry "site:file:hours:firstTime" is written only after every channel shifted
        // without throwing.
        this.log(user, "altertimes", file.getSiteId() + ":" + file.getId() + ":" + hours + ":" + file.getFirstTime());
    }

}
