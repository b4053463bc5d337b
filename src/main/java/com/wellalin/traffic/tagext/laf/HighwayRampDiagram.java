/*
 * Renders a highway ramp diagram as HTML through a pluggable renderer. The constructor reads the
 * drive-side setting once from the service configuration. print builds a model from the station
 * and hands it to renderHTML, which picks a renderer only when right-side drive is set. Callers
 * change the public options before rendering, and the renderer reads them.
 */
package com.wellalin.traffic.tagext.laf;

import bias.security.User;

import com.wellalin.traffic.WimnetWebHelper;
import com.wellalin.traffic.common.HighwayRampModel;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.tagext.ConvertWriter;

import java.io.PrintWriter;
import java.io.Writer;

public class HighwayRampDiagram {

    public class HighwayRampDiagramOptions extends WidgetOptions {

        private HighwayRampDiagramOptions(User user) {
            super(user);
        }

        /**
         * Both dimensions default to 1000 pixels unless the caller overrides them.
         */
        public int diagramHeightPx = 1000, diagramWidthPx = 1000;
        public String roadSurfaceColor, lineColor;
        public boolean showValues;
        public boolean valuesAreEditable;
        public boolean showLaneInfo, laneInfoIsEditable;

    }

    interface HighwayLineDiagramRenderer {

        void render(HighwayRampModel hw, HighwayRampDiagramOptions options, PrintWriter tex) throws Exception;

    }       
    
    /**
     * This value is captured at construction, so print does not see configuration changes made
     * afterwards.
     */
    private boolean driveOnRight;
    private final TrafficMonitoringStation stationData;
    public final HighwayRampDiagramOptions options;

    public HighwayRampDiagram(User user, TrafficMonitoringStation stn) {
        options = new HighwayRampDiagramOptions(user);
        stationData = stn;
        driveOnRight = WimnetWebHelper.getWimnetService().getConfiguration().getProgramOptions().getDriveRightOrLeft();
    }

    public void renderHTML(HighwayRampModel hrm, boolean driveRightOrLeft, Writer writer) throws Exception {
        HighwayLineDiagramRenderer renderer = null;
        // only right-side drive has a renderer; left-side drive renders nothing
        if (driveRightOrLeft) {
            renderer = new HighwayLineDiagramJavascriptRenderer_RightSideDrive();
        }

        if (renderer != null) {
            // The same options instance is passed on, so settings such as showLaneInfo made on
            // diagram.options reach the renderer.
            renderer.render(hrm, options, ConvertWriter.toPW(writer));
        }
    }

    public void print(Writer out) throws Exception {
        // Builds a fresh model from the stored station on every call and uses the constructor-time
        // drive side.
        renderHTML(new HighwayRampModel(stationData), this.driveOnRight, out);
    }
}
