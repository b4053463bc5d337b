package com.wellalin.traffic;

import com.wellalin.traffic.common.Compass;

public class TrafficCameraView {
    private TrafficCameraIndex index;

    public TrafficCameraView(String cid) {
        this.cameraId = cid;
    }
    
    public TrafficCameraView(String cid, TrafficCameraIndex ix) {
        this(cid);
        index = ix;
    }
    
    /**
     * the index's setting, or true when there is no index.
     * @return 
     */
    public boolean urlIsImageOrPage() {
        return index != null ? index.urlIsImageOrPage : true;
    }
    
    public String getDisclaimer() {
        return index != null ? index.disclaimer : null;
    }
    
    private String _url = null;
    
    /** 
     * generates, or returns the cached value
     * @param stnRegion
     * @param stnCity
     * @return 
     */
    public String getUrl( String stnRegion, final String stnCity) {
        if (index == null) {
            return null;
        }
        if (_url != null) {
            return _url;
        }
        _url = index.toUrl(cameraId, viewID, region, stnRegion, stnCity);
        return _url;
    }
    
    public final int[] defaultWidthHeight = new int[2];

    public Compass compass = Compass.NORTH();
    private String facing; // eg. "Southeast" or "North South" etc.
    
    /**
     * If parsing fails, the text is kept as facing and compass keeps its previous value.
     */
    public void setFacing(String facingOrCardinalDirection) {
        try {
            compass = Compass.fromString(facingOrCardinalDirection);
        } catch(Exception ex) {
            facing = facingOrCardinalDirection;
        }
    }
    
    /**
     * A stored free-text facing wins over the compass.
     */
    public String getFacing() {
        return facing != null ? facing : compass.toString();
    }
    
    public final String cameraId;
    
    public String description;
     
    public String region; // two letter state code or similar.
    
    public String routeId; // optional; may be blank.
    
    public String exitNo;  // optional; may be blank.

    public int viewID = 0;
    
    public boolean imageCycles() {
        // Only values below -1 mean cycling; 0 and -1 do not.
        return viewID < -1;
    }
    
    public final double[] latLng = new double[2];   

    
}
