/*
 * Serves traffic camera lookups and edits from files on disk. Each numbered index has a properties
 * file and a companion pipe-delimited camera file, both located through the
 * Configuration.CameraConfigOptions held since construction. Every read builds a fresh
 * TrafficCameraIndex through getCameraIndex, which parses the properties and, when asked, the
 * camera rows; nothing is cached between calls. addCamera and removeCamera load the full index
 * with its cameras, change it in memory, then rewrite the whole camera file with a legend line
 * that the loader skips. getCamera resolves a station's camera id to a view: it searches index 0
 * alone when only one index is configured, and otherwise the index whose key prefix matches.
 */
package com.wellalin.traffic;

import bias.security.User;

import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.ixnovia.io.StringTool;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.PrintWriter;
import java.util.Iterator;
import java.util.Properties;

class SimpleTrafficImageNetwork extends CustomTrafficCameraNetwork {
    /**
     * Source of every file location and of the index count, and the only state this class keeps.
     */
    private Configuration.CameraConfigOptions config;

    protected SimpleTrafficImageNetwork(Configuration.CameraConfigOptions config) throws Exception {
        this.config = config;
    }

    /**
     * Loads configuration from properties file.
     */
    private boolean loadIndexFromFile(File indexFile, int indexID, TrafficCameraIndex result, boolean loadCameras) throws Exception {
        // A missing file returns false and leaves result unchanged.
        if (!indexFile.exists()) {
            return false;
        }
        Properties items = PropertiesIO.load(indexFile);
        result.id = indexID;
        // Missing keys give null here, except where getProperty is passed a default.
        result.keyPrefix = items.getProperty("key");
        result.useKeyPrefix = Boolean.parseBoolean(items.getProperty("usekey", "false"));
        result.setUrlTemplate(items.getProperty("camurl"));
        result.credit = items.getProperty("credit");
        result.disclaimer = items.getProperty("disclaimer");
        result.indexUrl = items.getProperty("indexurl");
        // default to image
        result.urlIsImageOrPage = Boolean.parseBoolean(items.getProperty("imgorpg", "true"));

        // default region to one
        final int id = Integer.parseInt(items.getProperty("regionsource", "1"));
        result.setSourceOfRegionParam(id);

        // default image size to zero
        result.imgHeight = Integer.parseInt(items.getProperty("imght", "0"));
        result.imgWidth = Integer.parseInt(items.getProperty("imgwd", "0"));

        // Camera rows live in a separate file per index, so a caller that needs only the header
        // fields passes false and the camera file is not read.
        if (loadCameras) {
            this.loadCamerasFromFile(config.getCameraIds(indexID), result);
        }
        return true;
    }

    /**
     * Writes configuration to properties file.
     */
    private void writeIndexToFile(File indexFile, TrafficCameraIndex result) throws Exception {
        Properties items = new Properties();
        // The stream is opened only after every property is set, so a failing step leaves the
        // existing file untouched.
        FileOutputStream fis = null;
        try {
            // Optional string fields are omitted when null because Properties.setProperty rejects
            // null values; the loader then reads them back as null.
            if (result.keyPrefix != null)
                items.setProperty("key", result.keyPrefix);
            items.setProperty("usekey", Boolean.toString(result.useKeyPrefix));
            // Properties rejects null values, so a null URL template throws here before the file
            // is opened.
            items.setProperty("camurl", result.getUrlTemplate());
            if (result.credit != null)
                items.setProperty("credit", result.credit);
            if (result.disclaimer != null)
                items.setProperty("disclaimer", result.disclaimer);
            if (result.indexUrl != null)
                items.setProperty("indexurl", result.indexUrl);
            items.setProperty("imgorpg", Boolean.toString(result.urlIsImageOrPage));
            items.setProperty("regionsource", "1");
            items.setProperty("imght", Integer.toString(result.imgHeight));
            items.setProperty("imgwd", Integer.toString(result.imgWidth));

            // FileOutputStream truncates any existing file, so the whole index is replaced rather
            // than merged.
            fis = new FileOutputStream(indexFile);
            items.store(fis, null);
        } finally {
            if (fis != null)
                fis.close();
        }
    }

    @Override
    public TrafficCameraView getCamera(TrafficMonitoringStation station, User user) {
        final String cameraId = station.getCameraId();
        // A station without a camera id has no view, and null is returned without searching.
        if (cameraId == null || cameraId.length() == 0) {
            return null;
        }
        // Any failure while loading indexes or resolving the view is swallowed, so callers only
        // ever get a view or null.
        try {
            return newCamera(cameraId, station.getPrimaryRegionName(), station.getCity());
        } catch (Exception ex) {
            return null;
        }
    }

    @Override
    public boolean addCamera(User user, int indexID, TrafficCameraView view) throws Exception {
        final File indexFile = config.getIndexFile(indexID);
        // An index whose properties file does not exist cannot take cameras, so nothing is written
        // and false is returned.
        if (!indexFile.exists()) {
            return false;
        }
        final File cameraF = config.getCameraIds(indexID);
        // createNewFile does nothing when the camera file already exists; it makes sure the file
        // is there before the index is loaded and later rewritten.
        cameraF.createNewFile();
        TrafficCameraIndex cameraIndex = this.getCameraIndex(indexID, true);
        // The index decides whether the view is accepted; on refusal the camera file is left as it
        // was.
        if (!cameraIndex.addCamera(view)) {
            return false;
        }
        // The whole file is rewritten from the in-memory list, not appended to; the null header
        // becomes a single-space legend line through notNull.
        PrintWriter out = new PrintWriter(cameraF);
        try {
            this.printCamerasToFile(cameraIndex.getCameras(), null, out);
        } finally {
            out.close();
        }
        return true;
    }

    @Override
    public boolean removeCamera(User user, int indexID, String cameraID) throws Exception {

        // Unlike addCamera, this method does not check that the index file exists before loading.
        TrafficCameraIndex cameraIndex = this.getCameraIndex(indexID, true);

        // An id that the index does not hold returns false without touching the file.
        if (!cameraIndex.removeCamera(cameraID)) {
            return false;
        }
        PrintWriter out = new PrintWriter(config.getCameraIds(indexID));
        try {
            this.printCamerasToFile(cameraIndex.getCameras(), null, out);
        } finally {
            out.close();
        }
        return true;
    }

    /**
     * Resolves a camera id to a view; stnRegion and stnCity are passed to getUrl on the view that
     * is found.
     */
    private TrafficCameraView newCamera(String cameraId, String stnRegion, String stnCity) throws Exception {
        final TrafficCameraIndex defaultIndex = this.getCameraIndex(0, false);
        String key = null;
        // With key prefixes on, the first three characters of the id select the index, e.g. id
        // ABC0042 gives key ABC. An id shorter than three characters makes substring throw, which
        // getCamera turns into null.
        if (defaultIndex.useKeyPrefix) {
            key = cameraId.substring(0, 3);
        } else {
            key = cameraId;
        }
        TrafficCameraView result = null;
        // With a single index the key is not used and index 0 is searched directly.
        if (this.getNumberOfIndexes() == 1) {
            result = defaultIndex.getCameraById(cameraId);
            if (result != null) {
                result.getUrl(stnRegion, stnCity);
            }
        } else {
            // Any exception here, including a missing view, leaves result null instead of
            // propagating.
            try {
                final TrafficCameraIndex index = this.getCameraIndexByKey(key);
                if (index != null) {
                    result = index.getCameraById(cameraId);
                    result.getUrl(stnRegion, stnCity);
                }
            } catch (Exception e) {
                // camera not found or index unreadable
            }
        }
        return result;
    }

    @Override
    public int getNumberOfIndexes() {
        return this.config.getNumberOfIndexes();
    }

    /**
     * Loads each index header in order without its camera rows and returns the first whose key
     * prefix matches ignoring case, e.g. key abc matches prefix ABC; returns null when none match.
     */
    private TrafficCameraIndex getCameraIndexByKey(String indexKey) throws Exception {
        final int indexes = this.getNumberOfIndexes();
        for (int indexId = 0; indexId < indexes; indexId++) {
            final TrafficCameraIndex index = this.getCameraIndex(indexId, false);
            if (index.keyPrefix.equalsIgnoreCase(indexKey)) {
                return index;
            }
        }
        return null;
    }

    @Override
    public TrafficCameraIndex getCameraIndex(int indexId, boolean addCameras) throws Exception {
        // A new index is built on every call, so changes made to a returned index reach disk only
        // through the write methods.
        TrafficCameraIndex result = new TrafficCameraIndex();
        final File indexFile = config.getIndexFile(indexId);
        // The boolean result is ignored, so a missing index file still yields an index holding
        // only its default field values.
        this.loadIndexFromFile(indexFile, indexId, result, addCameras);
        return result;
    }

    /**
     * Loads cameras from a file.
     * The first line is ignored; each following line has the form:
     * <br/>
     * cameraId|region|routeId|exitNo|description|facing|viewID|lat|lng
     * <br/>
     * Rows that cannot be read are skipped.
     */
    private void loadCamerasFromFile(File fileOfCameraData, TrafficCameraIndex result) throws Exception {
        if (!fileOfCameraData.exists()) {
            return;
        }
        BufferedReader fis = new BufferedReader(new FileReader(fileOfCameraData));
        try {
            // The legend line is discarded unread; printCamerasToFile always writes one, so no
            // camera row is lost by skipping it.
            fis.readLine(); // first line of legend
            while (fis.ready()) {
                String line = fis.readLine();
                // A row is dropped only when splitting it, creating the view from token 0, or
                // adding it fails; the other rows still load.
                try {
                    // Example row ABC0042|R1|I-5|12|Main St|N|7|47.6|-122.3 fills every field
                    // below.
                    final String[] tokens = StringTool.split(line, '|');
                    final TrafficCameraView view = result.newCamera(tokens[0]);
                    // If a field is missing or fails to parse, the fields set before it keep their
                    // values, the rest stay as newCamera left them, and the camera is still added.
                    try { // if these fields are set, populate data
                        view.routeId = tokens[2];
                        view.exitNo = tokens[3];
                        view.description = tokens[4];
                        view.setFacing(tokens[5]);
                        view.viewID = Integer.parseInt(tokens[6]);
                        view.latLng[0] = Double.parseDouble(tokens[7]);
                        view.latLng[1] = Double.parseDouble(tokens[8]);
                    } catch (Exception e) {
                        // ignore
                    }
                    result.addCamera(view);
                } catch (Exception e) {
                    // can't load this row
                }
            }
        } finally {
            fis.close();
        }
    }

    private void printCamerasToFile(Iterator<TrafficCameraView> cameras, String headerLine, PrintWriter out) {
        out.println(notNull(headerLine)); // This is the legend, it will be ignored by loadCamerasFromFile(), but it could be helpful
        out.flush();
        while (cameras.hasNext()) {
            final TrafficCameraView view = cameras.next();
            out.println(this.toString(view));
            out.flush();
        }
    }

    /**
     * Builds one row in the nine-column order that loadCamerasFromFile reads, e.g. ABC0042|
     * |I-5|12|Main St|N|7|47.6|-122.3 when region is null.
     */
    private String toString(TrafficCameraView view) {
        StringBuilder result = new StringBuilder();
        // cameraId does not go through notNull; StringBuilder appends a null as the text null.
        result.append(view.cameraId);
        result.append('|');
        result.append(notNull(view.region));
        result.append('|');
        result.append(notNull(view.routeId));
        result.append('|');
        result.append(notNull(view.exitNo));
        result.append('|');
        result.append(notNull(view.description));
        result.append('|');
        result.append(notNull(view.getFacing()));
        result.append('|');
        result.append(view.viewID);
        result.append('|');
        result.append(view.latLng[0]);
        result.append('|');
        result.append(view.latLng[1]);
        return result.toString();
    }

    /**
     * A single space stands in for null so that each row keeps its nine tokens and fixed column
     * positions.
     */
    private String notNull(String value) {
        if (value == null) {
            return " ";
        }
        return value;
    }

    @Override
    public String getCredit() {
        // The credit comes from index 0 only; if loading it throws, a fixed message is returned
        // instead.
        try {
            return this.getCameraIndex(0, false).credit;
        } catch (Exception ex) {
            return "No cameras available";
        }
    }

    @Override
    public final boolean isExtended() {
        return true;
    }

    @Override
    public void addIndex(User user, TrafficCameraIndex index) throws Exception {
        // The target file is chosen by index.id, and any existing file for that id is overwritten.
        final File file = config.getIndexFile(index.id);
        this.writeIndexToFile(file, index);
    }
}
