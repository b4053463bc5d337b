/*
 * Runs a session-scoped wizard that places a highway ramp model at a chosen location.
 * processRequest keeps one instance per HTTP session under a fixed attribute. The first request
 * only creates the instance, and later requests apply the submitted step. Step 1 builds a standard
 * model from orientation and overpass flags, stores the coordinates on its station, and searches
 * for nearby stations around that point. getStepId reports 0 until a model exists and 1
 * afterwards, and renderDiagram draws that model with editable lane info.
 */
package com.wellalin.traffic.tagext.laf;

import bias.jsp.BIASServletRequestWrapper;
import bias.security.User;

import com.wellalin.htmlutils.HTMLSelect;
import com.wellalin.traffic.WimnetWebHelper;
import com.wellalin.traffic.common.HighwayRampModel;
import com.wellalin.traffic.common.LoggingPosition;
import com.wellalin.traffic.common.StationList;
import com.wellalin.traffic.ps.PsSiteSearchKey;

import jakarta.servlet.http.HttpServletRequest;

import java.io.Writer;

public class HighwayRampDiagramWizard {

    private HighwayRampModel highway;
    private StationList nearbyStations = new StationList();
    private static String ATTRIBUTE_ID = "newstationwizard";
    public final String PARAM_STEPID = "stepid";
    public final String PARAM_NS_OR_EW = "ns_or_ew";
    public final String PARAM_HASOVERPASS = "hasoverpass";
    public final String PARAM_FRONTAGE_ARE_BIDIR = "frontagearebidir";

    private final User user;

    private HighwayRampDiagramWizard(User u) {
        user = u;
    }

    public static HighwayRampDiagramWizard processRequest(HttpServletRequest request) throws Exception {
        // getSession(true) creates a session when none exists, so the lookup always has a session
        // to read.
        HighwayRampDiagramWizard wizard = (HighwayRampDiagramWizard) request.getSession(true).getAttribute(ATTRIBUTE_ID);
        // Step parameters sent with the very first request are ignored, because a new wizard is
        // only stored, not interpreted.
        if (wizard == null) {
            wizard = new HighwayRampDiagramWizard(WimnetWebHelper.getUser(request));
            request.getSession(true).setAttribute(ATTRIBUTE_ID, wizard);
        } else { // wizard already in session: apply the submitted step

            BIASServletRequestWrapper req = WimnetWebHelper.getRequest(request);
            wizard.interpretStep(req);
        }
        return wizard;
    }

    private void interpretStep(BIASServletRequestWrapper req) throws Exception {
        // A missing stepid defaults to 1, so a follow-up request without it still re-runs station
        // selection and replaces the current model.
        int stepId = req.getParameter(this.PARAM_STEPID, 1);

        switch (stepId) {
            case 1:
                double[] latLng = new double[2];
                // Missing coordinates default to 0.0, so a request carrying only latitude 45.5
                // selects the point (45.5, 0.0).
                latLng[0] = req.getParameter("latitude", 0.0);
                latLng[1] = req.getParameter("longitude", 0.0);
                // Orientation defaults to true; the overpass and frontage flags default to false.
                boolean NS_or_EW = req.getParameter(this.PARAM_NS_OR_EW, true);
                boolean hasOverpass = req.getParameter(this.PARAM_HASOVERPASS, false);
                boolean frontRoadsAreBiDir = req.getParameter(this.PARAM_FRONTAGE_ARE_BIDIR, false);

                this.selectInitialStation(latLng, NS_or_EW, hasOverpass, frontRoadsAreBiDir);
                break;
        }
    }

    public int getStepId() {
        if (highway == null) {
            // 0 means no model has been built yet, and renderDiagram would pass a null model to
            // the renderer.
            return 0;
        } else {
            return 1;
        }
    }

    public double[] getSelectedLatLng() {
        if (highway != null) {
            return this.highway.getStation().getLatLng();
        } else {
            // Without a model this returns {0.0, 0.0} rather than null, so callers can index it
            // directly.
            return new double[2];
        }
    }

    private void selectInitialStation(double[] latLng, boolean NS_or_EW, boolean hasOverpass, boolean frontageRoadsAreBiDirectional) throws Exception {
        this.highway = HighwayRampModel.createStandardModel(NS_or_EW, hasOverpass);
        this.highway.getStation().setLatLng(latLng[0], latLng[1]);

        // A fresh list replaces earlier results, so repeating step 1 does not accumulate stations
        // from previous points.
        nearbyStations = new StationList();
        double radius=2;
        // The BY_CENTROID search takes latitude, longitude and radius in this order; matches are
        // written into nearbyStations.
        double[] param = {latLng[0], latLng[1], radius};
        WimnetWebHelper.getWimnetService().getPs().getPsSite().getStations(PsSiteSearchKey.BY_CENTROID, param,
                true, true, 100, nearbyStations);
    }

    public void renderDiagram(Writer out) throws Exception {
        // No station is given because renderHTML draws the model passed to it, and print, which
        // uses the station, is not called here.
        HighwayRampDiagram diagram = new HighwayRampDiagram(this.user, null);
        diagram.options.showLaneInfo = true;
        diagram.options.laneInfoIsEditable = true;

        // The drive side is read fresh on each call and passed explicitly, so the diagram's stored
        // value is not used.
        boolean driveOnRight = WimnetWebHelper.getWimnetService().getConfiguration().getProgramOptions().getDriveRightOrLeft();
        diagram.renderHTML(this.highway, driveOnRight, out);
    }

    public HTMLSelect getSelectedLane(LoggingPosition currentLane) {
        HTMLSelect result = new HTMLSelect();

        return result;
    }

}
