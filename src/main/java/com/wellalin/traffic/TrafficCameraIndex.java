/*
 * Describes one camera source: a URL template, an image size, credit and disclaimer texts, and the
 * camera views built from it. Views are kept both in a list, which gives the iteration order, and
 * in a map keyed by camera ID; addCamera and removeCamera update both so they stay in step. toUrl
 * fills the template for one camera, taking the region argument from the source chosen by
 * sourceOfRegionParam.
 */
package com.wellalin.traffic;

import java.text.DecimalFormat;
import java.text.Format;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Builds camera URLs from a MessageFormat template: {0} is the camera ID, {1} the current time, {2} the region,
 * {3} a random number and {4} the view ID.
 */
public class TrafficCameraIndex {
    public int id;
    public String keyPrefix;    

    public TrafficCameraIndex() {}
    /**
     * Stores the template directly rather than through setUrlTemplate, so useViewID keeps its
     * default of false.
     */
    public TrafficCameraIndex(int id, boolean urlIsImageOrPage, String name, String url_index, final String cameraUrlTemplate) {
        this.id = id;
        this.urlIsImageOrPage = urlIsImageOrPage;
        this.credit = name;
        this.indexUrl = url_index;
        this.cameraUrlTemplate = cameraUrlTemplate;
    }

    public boolean useKeyPrefix = false;
    
    private boolean useViewID = false;  // set when the template uses the view ID ({4}).
    
    private String cameraUrlTemplate;
    public boolean urlIsImageOrPage;
    
    public void setUrlTemplate(final String s) {
        cameraUrlTemplate = s;
        if (s == null) {
            useViewID = false;
        } else {
            useViewID = s.contains("{4}");
        }
    }

    public String getUrlTemplate() {
        return cameraUrlTemplate;
    }
    
    /**
     * UseIndex keeps the region passed in; the other two values replace it with the station's
     * region or city, even when that value is null.
     */
    public String toUrl(String cameraID, int viewID, String region, final String stnRegion, final String stnCity) {
        switch(sourceOfRegionParam) {
            case UseStationRegion: region = stnRegion; break;
            case UseStationCity: region = stnCity; break;
        }
        
        try {
            Object[] args = { cameraID, System.currentTimeMillis(), region, Math.random(), viewID };
            MessageFormat mf = new MessageFormat(cameraUrlTemplate);
            Format[] formats = mf.getFormatsByArgumentIndex();
            // Arguments 1 and 4 are numbers; without a format in the template, MessageFormat would
            // apply the locale's number format and give, for example, "1,234" for view 1234, so
            // DecimalFormat("0") makes it print plain digits. The length check skips indexes above
            // the highest one the template uses.
            for (int i : new int[] { 1, 4 }) {
                if (i < formats.length && formats[i] == null) {
                    mf.setFormatByArgumentIndex(i, new DecimalFormat("0"));
                }
            }
            return mf.format(args);
        } catch(NullPointerException npe) {
            return null;  // no template set
        }
    }

    /**
     * Copies the index's image size into the view; if the ID is already present, addCamera refuses
     * the view, but it is still returned.
     */
    public TrafficCameraView newCamera(String cameraId) {
        TrafficCameraView cv = new TrafficCameraView(cameraId, this);
        // eg. 640x480;  640x360 ;   1280x720 , 1920x1080,    
        cv.defaultWidthHeight[0] = imgWidth;
        cv.defaultWidthHeight[1] = imgHeight;
        addCamera(cv);
        return cv;
    }
    
    public static enum SourceOfRegionParam {
        UseIndex,
        UseStationRegion,
        UseStationCity
    }

    /**
     * Maps an enum ordinal (0 UseIndex, 1 UseStationRegion, 2 UseStationCity); any other value
     * leaves the setting unchanged.
     */
    public void setSourceOfRegionParam(int i) {
        SourceOfRegionParam[] values = SourceOfRegionParam.values();
        if (i >= 0 && i < values.length) {
            sourceOfRegionParam = values[i];
        }
    }
    public SourceOfRegionParam sourceOfRegionParam = SourceOfRegionParam.UseStationRegion;
    
    public String indexUrl; // command to download the camera index.
    
    public String credit;
     
    public String disclaimer;
    
    public int imgWidth;
    public int imgHeight;

    /* ======================================================== */

    private final ArrayList<TrafficCameraView> cams = new ArrayList();
    private final HashMap<String, TrafficCameraView> viewIndex = new HashMap();

    public Iterator<TrafficCameraView> getCameras() {
        return cams.iterator();
    }
    public int numberOfCameras() { return cams.size(); }

    public boolean addCamera(TrafficCameraView t) {
        if (viewIndex.containsKey(t.cameraId)) return false;
        cams.add(t);
        viewIndex.put(t.cameraId, t);
        return true;
    }
    
    /**
     * Removes the view from both collections; an unknown ID returns false and changes nothing.
     */
    public boolean removeCamera(String cameraId) {
        TrafficCameraView result = viewIndex.get(cameraId);
        if (result == null) {
            return false;
        }
        cams.remove(result);
        viewIndex.remove(cameraId);
        return true;
    }

    public TrafficCameraView getCameraById(final String camID) {
        return viewIndex.get(camID);
    }
}
