/*
 * Stores relationships between monitoring stations as small text files under an "sr" folder in the
 * service's variable data directory. Each relationship has one key file "<id>.key" in that folder
 * holding four lines: type, parent ID, child ID and key (blank when there is none). Each station
 * also gets its own folder of index files, "<id>.p" when it is the parent (holding the child ID)
 * and "<id>.c" when it is the child (holding the parent ID). Reads go from a station's folder to
 * the shared key files, and writes and deletes keep all three files in step.
 */
package com.wellalin.traffic.ps;

import com.wellalin.traffic.WimnetServiceImpl;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.common.TrafficMonitoringStationRelationship;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

/**
 * Text file persister station relationships
 */
public class PsStationRelationships {

    private File homeDir;
    private WimnetServiceImpl service;
    private PsBase ps;

    /**
     * Creates the "sr" folder up front so later file writes have a place to go.
     */
    public PsStationRelationships(WimnetServiceImpl service, PsBase ps) {
        homeDir = new File(service.getConfiguration().getVariableDataDir(),"sr");
        homeDir.mkdirs();
        this.service = service;
        this.ps = ps;
    }

    /**
     * Returns an empty list when the station has no folder; otherwise loads one relationship per
     * index file and fills in the id and side that only the file name carries.
     */
    public List<TrafficMonitoringStationRelationship> getRelationships(String stationId) throws Exception {
        ArrayList<TrafficMonitoringStationRelationship> result
                = new ArrayList<TrafficMonitoringStationRelationship>();
        File folder = new File(homeDir, stationId);
        if (folder.exists()) {
            for (File r : folder.listFiles()) {
                // Drops the two-character suffix, so "42.p" gives id 42 and key file "42.key".
                long id = Long.parseLong(r.getName().substring(0, r.getName().length()-2));
                File f = getKeyFile(id);
                TrafficMonitoringStationRelationship rel = loadRelationship(f);
                // A trailing 'p' means the queried station is the parent in this relationship and
                // sets the flag true; "42.c" sets it false.
                rel.ownerIsParentOrChild = r.getName().charAt(r.getName().length()-1) == 'p' ? true : false;
                rel.id = id;
                result.add(rel);
            }
        }
        return result;
    }

    public long addRelationship(TrafficMonitoringStationRelationship rel) throws Exception {

        // Parent and child IDs are compared ignoring case, so "ab" and "AB" count as the same
        // station.
        if (rel.getParentId().equalsIgnoreCase(rel.getChildId()))
            ps.throwException("Parent and child ids cannot be the same", rel.getParentId());

        // The parent station's client ID names the folder scanned below for earlier relationships.
        TrafficMonitoringStation stn1
                = service.getPs().getPsSite()
                    .getStation(PsSiteSingleStationSearchKey.BY_STATIONID, rel.getParentId(), false);
        service.getPs().getPsSite()
                .getStation(PsSiteSingleStationSearchKey.BY_STATIONID, rel.getChildId(), false);

        // Check for existing relationship:
        File folder = new File(homeDir, stn1.getClientID());
        if (folder.exists()) {
            File[] files = folder.listFiles();
            // Only the "p" index files are checked, so only relationships where this station is
            // the parent can match.
            for (File f : files) {
                if (f.getName().endsWith("p")) {
                    long relId = getPCId(f);
                    File keyFile = getKeyFile(relId);
                    TrafficMonitoringStationRelationship oldRel = loadRelationship(keyFile);
                    // Matching is decided by the relationship's equals method on the loaded
                    // record.
                    if (oldRel.equals(rel))
                        ps.throwException("Relationship exists between these two stations", oldRel.getRelType());
                }
            }
        }

        // Should be okay - make new file:
        rel.id = service.uniqueId();
        // The key file is written before either index file, so a failure part way leaves no index
        // file pointing to a missing key.
        File keyFile = getKeyFile(rel.id);
        PrintWriter out = new PrintWriter(keyFile);
        try {
            out.println(rel.getRelType());
            out.println(rel.getParentId());
            out.println(rel.getChildId());
            // A null key is stored as a blank line, which loadRelationship reads back as no key.
            out.println(rel.getKey() != null ? rel.getKey() : "");
        }
        finally {
            out.flush(); out.close();
        }

        // The parent's index file records the child ID, and the child's records the parent ID, so
        // each side can find the other.
        File parentFile = getPCFile(rel.getParentId(), rel.id, true);
        out = new PrintWriter(parentFile);
        try { out.println(rel.getChildId()); } finally { out.flush(); out.close(); }

        File childFile = getPCFile(rel.getChildId(), rel.id, false);
        out = new PrintWriter(childFile);
        try { out.println(rel.getParentId()); } finally { out.flush(); out.close(); }

        return rel.id;
    }

    /**
     * Returns false if no key file has this id. The key file is read first to find both station
     * folders and is deleted last.
     */
    public boolean removeRelationship(long id) throws Exception {
        File f = getKeyFile(id);
        if (!f.exists()) return false;
        TrafficMonitoringStationRelationship rel = loadRelationship(f);
        getPCFile(rel.getParentId(), id, true).delete();
        getPCFile(rel.getChildId(), id, false).delete();
        f.delete();
        return true;
    }

    /**
     * Reads up to four lines in order. A missing line gives null, and a blank fourth line leaves
     * the key unset.
     */
    public TrafficMonitoringStationRelationship loadRelationship(File keyFile) throws Exception {
        TrafficMonitoringStationRelationship result = new TrafficMonitoringStationRelationship();
        BufferedReader br = new BufferedReader(new FileReader(keyFile));
        try {
            result.setRelType(br.readLine());
            result.setParentId(br.readLine());
            result.setChildId(br.readLine());
            String key = br.readLine();
            if (key != null && key.length() > 0) result.setKey(key);
        }
        finally {
            br.close();
        }
        return result;
    }

    /**
     * Key files sit directly in the "sr" folder, for example id 42 gives "sr/42.key".
     */
    private File getKeyFile(long id) {
        return new File(homeDir, id+".key");
    }

    /**
     * Creates the station's folder as a side effect. For example, ("S1", 42, true) gives
     * "sr/S1/42.p".
     */
    private File getPCFile(String stationId, long id, boolean parent_or_child) {
        File folder = new File(homeDir, stationId);
        folder.mkdirs();
        return new File(folder, id +"."+ (parent_or_child?"p":"c"));
    }

    /**
     * Removes only the index files inside this station's own folder. The key files and the other
     * station's index files are left in place.
     */
    public void deleteStationRelationships(String stationId) {
        File folder = new File(homeDir, stationId);
        if (folder.exists()) {
            File[] files = folder.listFiles();
            for (File f : files) {
                f.delete();                
            }
        }
    }

    /**
     * Parses the id the same way as getRelationships, by dropping the last two characters of the
     * name.
     */
    private long getPCId(File f) {
        String id = f.getName().substring(0, f.getName().length()-2);
        return Long.parseLong(id);
    }
}
