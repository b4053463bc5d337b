/*
 * Reads, writes and deletes user treatment files, found either per data-file offset or per station
 * through the DataSource. The files are line based: override station ID, tag status and source of
 * treatment, then comma-separated rows. In each row the fourth field is a location ID and the
 * second field is its lane data value. save writes this layout and load reads it into a
 * UserTreatmentFileData.
 */
package com.wellalin.traffic.processor;

import com.ixnovia.io.StringTool;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Map;

public class UserTreatmentFileSystem {

    public UserTreatmentFileSystem() {

    }

    /**
     * Returns false when there is no file, as well as when the delete fails.
     */
    public boolean deleteUserTreatment(DataSource ds, String offsetAddress) {
        File utFile = getUserTreatmentForFile(ds, offsetAddress);
        if (utFile != null && utFile.exists()) {
            return utFile.delete();
        }
        return false;
    }

    public boolean hasUserTreatmentForFile(DataSource ds, String offsetAddress) {
        File utFile = getUserTreatmentForFile(ds, offsetAddress);
        return utFile != null && utFile.exists();
    }

    public boolean hasUserTreatmentForStation(DataSource ds, String stationID) {
        File utFile = getUserTreatmentForStation(ds, stationID);
        return utFile != null && utFile.exists();
    }

    /**
     * @param stationID Can be null
     */
    public UserTreatmentFileData getUserTreatment(DataSource ds, String stationID, String offsetAddress) {

        // The per-file treatment takes priority; if it fails to load, the station file is tried
        // next, and a failure there returns null.
        File treatmentFile = getUserTreatmentForFile(ds, offsetAddress);
        if (treatmentFile.exists()) {
            UserTreatmentFileData result = new UserTreatmentFileData();
            try {
                load(treatmentFile, result);
                return result;
            } catch (Exception e) {
            }
        }
        if (stationID != null) {
            File stationFile = getUserTreatmentForStation(ds, stationID);
            if (stationFile != null && stationFile.exists()) {
                UserTreatmentFileData result = new UserTreatmentFileData();
                try {
                    load(stationFile, result);
                    return result;
                } catch (Exception e) {
                    return null;
                }
            }
        }

        return null;
    }

    private File getUserTreatmentForFile(DataSource ds, String offsetAddress) {
        return ds.getOtherLinkedDataFiles(offsetAddress).getUserTreatmentFile();
    }

    private File getUserTreatmentForStation(DataSource ds, String stationID) {
        return ds.getTreatmentFileForStation(stationID);
    }

    private void load(File f, UserTreatmentFileData result) throws IOException {
        FileReader fs = new FileReader(f);
        BufferedReader br = new BufferedReader(fs);
        try {
            // An empty first line gives an empty override ID, which hasOverrideStationID reports
            // as unset.
            result.overrideStationId = br.readLine();

            // A non-numeric tag status throws NumberFormatException, which getUserTreatment
            // catches.
            result.tagStatus = Integer.parseInt(br.readLine());

            result.sourceOfTreatment = br.readLine();

            String strLine = null;
            while ((strLine = br.readLine()) != null) {
                String[] parts = StringTool.split(strLine, ',');
                // Rows need at least four fields; for example, "-1,2,-1,17,-1" maps location 17 to
                // lane data 2.
                result.add(Integer.parseInt(parts[3]), Integer.parseInt(parts[1]));
            }
        } finally {
            br.close();
        }
    }

    public void save(DataSource ds, String offsetAddress, String source, String stationID, int tagStatus, Map<Integer, Integer> lanes) throws Exception {

        // PrintWriter creates or truncates the file, so an earlier treatment is replaced.
        File file = getUserTreatmentForFile(ds, offsetAddress);
        PrintWriter pw = new PrintWriter(file);
        try {
            // A null station ID or source is written as an empty line, so the three header lines
            // that load expects are always present.
            pw.println(stationID != null ? stationID : "");
            pw.println(tagStatus);
            pw.println(source != null ? source : "");
            pw.flush();
            for (int lp : lanes.keySet()) {
                StringBuilder line = new StringBuilder();
                // The -1 fields pad the row so that the location ID lands in field 3 and the lane
                // data in field 1, the positions load reads.
                line.append("-1");
                line.append(',');
                line.append(lanes.get(lp));
                line.append(',');
                line.append("-1");
                line.append(',');
                line.append(lp);
                line.append(',');
                line.append("-1");
                pw.println(line.toString());
                pw.flush();
            }
        } finally {
            pw.close();
        }
    }
}
