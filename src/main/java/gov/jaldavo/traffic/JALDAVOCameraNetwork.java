/*
 * Exposes a read-only camera network with one index whose cameras render as embedded players.
 * getCamera turns a station's camera id into a view that is tied to the shared index and sized 390
 * by 320, while the add and remove hooks always refuse. The index's toUrl builds each embed from
 * the camera id, a fresh unique id from the Wimnet service, and the index URL.
 */
package gov.jaldavo.traffic;

import bias.security.User;

import com.wellalin.traffic.CustomTrafficCameraNetwork;
import com.wellalin.traffic.TrafficCameraIndex;
import com.wellalin.traffic.TrafficCameraView;
import com.wellalin.traffic.WimnetWebHelper;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.thirdparty.trafficland.EmbeddedCamera;

public class JALDAVOCameraNetwork extends CustomTrafficCameraNetwork {

    //defaultWidthHeight = {width, height}
    private final int[] defaultWidthHeight = {390, 320};
    /**
     * One instance serves every index id, since getCameraIndex returns it regardless of its
     * arguments.
     */
    private TrafficCameraIndex camIndex = new JALDAVOCameraNetworkIndex("jaldavo");

    @Override
    public TrafficCameraView getCamera(TrafficMonitoringStation station, User user) {

        String cameraId = station.getCameraId();
        // Stations with a null or empty camera id get no view, and null is returned.
        if ((cameraId != null) && (cameraId.length() != 0)) {
            TrafficCameraView result = new TrafficCameraView(cameraId, camIndex);
            // Values are copied element by element, so the view never holds this network's array.
            result.defaultWidthHeight[0] = defaultWidthHeight[0];
            result.defaultWidthHeight[1] = defaultWidthHeight[1];
            return result;
        } else {
            return null;
        }

    }

    @Override
    public boolean canAddCamera() {
        return false;
    }

    @Override
    public boolean addCamera(User user, int indexID, TrafficCameraView view) throws Exception {
        return false;
    }

    @Override
    public boolean removeCamera(User user, int indexID, String cameraID) throws Exception {
        return false;
    }

    @Override
    public String getCredit() {
        return "Video Provided by JALDAVO";
    }

    @Override
    public int getNumberOfIndexes() {
        return 1;
    }

    @Override
    public TrafficCameraIndex getCameraIndex(int indexId, boolean addCameras) throws Exception {
        return camIndex;
    }

    @Override
    public boolean isExtended() {
        return true;
    }

    public class JALDAVOCameraNetworkIndex extends TrafficCameraIndex {

        private EmbeddedCamera trafficLand = new EmbeddedCamera();

        public JALDAVOCameraNetworkIndex(String system) {
            trafficLand.setSystem(system);
            super.id = 0;
            super.credit = "LA 511";
            super.indexUrl = "http://hb.511la.org";
            super.urlIsImageOrPage = false;
        }

        @Override
        public String toUrl(String cameraId, int viewID, String viewRegion, String stnRegion, String stnCity) {
            // viewID and the region and city arguments do not affect the result, and a new unique
            // id is fetched on each call.
            return trafficLand.getTrafficLandEmbed(cameraId, Long.toString(WimnetWebHelper.getWimnetService().uniqueId()), indexUrl);
        }

    }

}
