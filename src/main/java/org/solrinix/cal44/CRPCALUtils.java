package org.solrinix.cal44;

import com.caldelin.wim.culway.CulwayLegalLoadCalculator;
import com.caldelin.wim.culway.CulwayLegalLoadWithCRPFilesCalculator;
import com.wellalin.traffic.ThrowWimnetException;
import com.wellalin.traffic.WimnetServiceImpl;
import com.wellalin.traffic.WimnetWebHelper;
import com.wellalin.traffic.common.ImageObjectInfo;
import com.wellalin.traffic.common.ImageObjectInfoList;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.TrafficMonitoringStation;

import java.io.File;
import java.util.List;

/**
 * Utility class that implements the specific aspects of handling CRP/Cal files.
 *
 */
public class CRPCALUtils {

    /*
     * Implementation design
     * ---------------------
     * - the ImageObjectInfo is not a local file, but a reference to one on the server, so it requires creating a temporary file
     *   and downloading the actual file to it [in getEffectiveFile]
     */

    /* class members */
    private final CRPCALUtilsContext context;

    /**
     * Uses the shared service from the web helper.
     */
    public CRPCALUtils() {
        this(WimnetWebHelper.getWimnetService());
    }

    public CRPCALUtils(WimnetServiceImpl service) {
        context = new CRPCALUtilsContextDefault(service);
    }

    /**
     * Gets all the crp files of the site sorted by date, each tagged with the date of the following file as "_dateto".
     *
     * @param siteId
     * @return
     * @throws Exception
     */
    public ImageObjectInfoList getCRPFiles(int siteId) throws Exception {
        ImageObjectInfoList result = context.getCRPFiles(siteId);
        result.sortByDate(true);
        // The last file gets no "_dateto" because no later file exists; every other file is tagged
        // with the next file's date in epoch milliseconds.
        for (int i = 0; i < result.size() - 1; i++)
            result.get(i).getKey().addPart("_dateto", Long.toString(result.get(i + 1).getDate().getTime()));
        return result;
    }

    // effective time of the crp file active at the given time,
    // or the current time if there is none

    public long getPreviousTime(long time, int siteId, List<ImageObjectInfo> loadedAndSorted) {
        // Any failure, including no effective file or a failed download, falls back to the current
        // time instead of propagating.
        try {
            CRPFile previousFile = getEffectiveFile(time,siteId,loadedAndSorted );
            if (previousFile == null)
                return TimeUtils.now(false);

            return previousFile.getEffective();
        } catch (Exception ex) {
            return TimeUtils.now(false);
        }
    }

    // date of the first crp file after the given time,
    // or the current time if there is none

    public long getNextTime(long time, List<ImageObjectInfo> loadedAndSorted) {
        ImageObjectInfo nextFile = getNextFile(time,loadedAndSorted );
        if (nextFile == null)
            return TimeUtils.now(false);

        return nextFile.getDate().getTime();
    }

    /**
     * Returns the calculator that should be used for this site, depending on its "usecrp" logger property
     *
     * @param spn
     * @return
     * @throws Exception
     */
    public static CulwayLegalLoadCalculator getCalculator(TrafficMonitoringStation spn) throws Exception {
        // Sites without "usecrp" use the station's fixed load factors; otherwise the CRP file
        // history is fetched and passed to the calculator.
        boolean useCrp = spn.getLoggerProperty("usecrp", false);
        if (!useCrp)
            return new CulwayLegalLoadCalculator(spn.getLoadFactors());
        CRPCALUtils utils = new CRPCALUtils();
        return new CulwayLegalLoadWithCRPFilesCalculator(spn, utils.getCRPFiles(spn.getId()));
    }

    /**
     * Looks at which CRP file is active at a certain time and loads it.
     *
     * @throws Exception
     */
    public CRPFile getEffectiveFile(long time, int siteId, List<ImageObjectInfo> loadedAndSorted) throws Exception {
        // The list must be sorted ascending by date; the search below depends on that order.
        ImageObjectInfo object = null;

        //list is sorted ascending by date, so no file is effective before the first one
        if (loadedAndSorted.size() == 0)
            ThrowWimnetException.noEffectiveCRPFile("current file", time);
        if (time < loadedAndSorted.get(0).getDate().getTime())
            ThrowWimnetException.noEffectiveCRPFile("current file", time);

        //special case, just grab the file if only one crp available
        if (loadedAndSorted.size() != 1) {
            // Picks the file whose date is the last one at or before the time, e.g. files at 10
            // and 20 with time 15 give the file dated 10.
            for (int i = 1; i < loadedAndSorted.size(); i++) {
                if (time < loadedAndSorted.get(i).getDate().getTime()) {
                    object = loadedAndSorted.get(i - 1);
                    break;
                }
            }
        } else {
            object = loadedAndSorted.get(0);
        }

        //if not yet found it, requested time is later than latest crp,
        //use default crp file which is the last one
        if (object == null)
            object = loadedAndSorted.get(loadedAndSorted.size() - 1);

        // download the active CRP file into a temp file and read it
        File f = File.createTempFile("crp", "." + object.getExtension(), context.getTempDir());
        context.writeCRPFile(siteId, object.getContentName(), f);

        CRPFileReader crpReader = new CRPFileReader();
        // The object's date is handed to the reader, presumably becoming the effective time
        // returned by getPreviousTime.
        CRPFile result = crpReader.read(f, object.getDate().getTime());
        f.delete();
        return result;
    }

    //accessor to the next file that is coming up. The first after current time.
    private ImageObjectInfo getNextFile(long time, List<ImageObjectInfo> loadedAndSorted) {
        for (int i = 0; i < loadedAndSorted.size(); i++) {
            // Strictly later only: a file dated exactly at the time is not the next one.
            if (time < loadedAndSorted.get(i).getDate().getTime()) {
                return loadedAndSorted.get(i);
            }
        }
        return null;
    }

    /**
     * Isolates file listing, download and temp location so the selection logic can be run without
     * a live service.
     */
    public static interface CRPCALUtilsContext {

        File getTempDir();

        ImageObjectInfoList getCRPFiles(int siteId) throws Exception;

        void writeCRPFile(int siteId, String contextName, File f) throws Exception;
    }

}
