/*
 * Holds a map export request: the map extent, base map, operational layers of point features and
 * output image size, filled in by the setup methods and read by ExportWebMapSpec_JSONRenderer.
 * setupFromImageZoom turns a zoom level into meters per pixel, setupFromImage turns pixel sizes
 * into kilometres, and setupFromExtent computes the corner coordinates and pixel height and
 * creates a point layer. addSimpleMarker then appends markers to such a layer, so a setup call has
 * to come before any marker is added.
 */
package com.wellalin.traffic.thirdparty.esri;

import com.ixnovia.apputils.LatLngPoint;
import com.ixnovia.math.Geodesy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ExportWebMapSpec {


    /**
     * Centres a rectangle of the given size on the point and stores its south-west and north-east
     * corners as the extent. Example: 4 km by 3 km gives a half-diagonal of 2.5 km and a bearing
     * of atan2(4, 3) ≈ 53.13°, so the corners lie 2500 m away at 233.13° and 53.13°. img_widthKm
     * must be non-zero because the pixel height divides by it. Each call appends one more point
     * layer.
     */
    public void setupFromExtent(double c_lat, double c_lng, double img_widthKm, double img_heightKm, int img_widthPx) {
        double distanceKm = Math.sqrt((img_widthKm * img_widthKm) + (img_heightKm * img_heightKm)) / 2.0;

        // corners of the extent: south-west and north-east of the centre, along the diagonal's bearing
        double bearingDeg = Math.toDegrees(Math.atan2(img_widthKm, img_heightKm));
        LatLngPoint minPoint = Geodesy.LatLongFromLength(c_lat, c_lng, 180.0 + bearingDeg, distanceKm * 1000.0);
        LatLngPoint maxPoint = Geodesy.LatLongFromLength(c_lat, c_lng, bearingDeg, distanceKm * 1000.0);

        mapOptions.extent_x[0] = minPoint.longitude;
        mapOptions.extent_y[0] = minPoint.latitude;

        mapOptions.extent_x[1] = maxPoint.longitude;
        mapOptions.extent_y[1] = maxPoint.latitude;

        // The pixel height keeps the extent's aspect ratio: 800 px wide at 4 km by 3 km gives
        // rint(800 × 3 / 4) = 600 px.
        this.exportOptions.outputSize[0] = img_widthPx;
        this.exportOptions.outputSize[1] = (int) Math.rint(img_widthPx * img_heightKm / img_widthKm);

        final EWM_OperationalLayer ol = new EWM_OperationalLayer();
        ol.id = "The_Points";
        ol.opacity = 1.0;
        operationalLayers.add(ol);

        // The markers that addSimpleMarker adds for this layer go into the first sublayer of this
        // collection.
        final EWM_FeatureCollection c = ol.createFeatureCollection();

        final EWM_FSLayerInformation layer = c.addLayer("Points", "esriGeometryPoint");
        layer.featureSet.geometryType = "esriGeometryPoint";
        layer.layerDefinition.drawingInfo.setSimpleRenderer(ArcGISSymbol.SMS_Style.esriSMSCircle, 10);

    }

    /**
     * Example: 1024 × 768 px at 2 m per pixel gives an extent of 2.048 km by 1.536 km.
     */
    public void setupFromImage(double c_lat, double c_lng, int img_widthPx, int img_heightPx, double metersPerPixel) {
        final double img_widthM = metersPerPixel * img_widthPx;
        final double img_heightM = metersPerPixel * img_heightPx;
        setupFromExtent(c_lat, c_lng, img_widthM / 1000.0, img_heightM / 1000.0, img_widthPx);
    }

    /**
     * Example: zoom 10 gives 156543.034 / 1024 ≈ 152.87 m per pixel.
     */
    public void setupFromImageZoom(double c_lat, double c_lng, int img_widthPx, int img_heightPx, int zoomlevel) {
        // meters per pixel at zoom level 0, halved for each zoom level
        final double metersPerPixel = 156543.034 / Math.pow(2.0, zoomlevel);
        setupFromImage(c_lat, c_lng, img_widthPx, img_heightPx, metersPerPixel);
    }

    /**
     * toLayer indexes operationalLayers, and the marker goes into the first sublayer of that
     * layer's feature collection, so that layer must come from a setup call. latLng holds latitude
     * then longitude, and the geometry stores longitude as x and latitude as y. The marker starts
     * red and opaque, and the returned symbol lets the caller change it.
     */
    public ArcGISSymbol addSimpleMarker(int toLayer, double[] latLng, ArcGISSymbol.SMS_Style style, int size) {

        final EWM_Feature f = new EWM_Feature();
        f.geometry.x = latLng[1];
        f.geometry.y = latLng[0];
        f.setSimple(style, size);
        f.symbol.setRGB(255, 0, 0);
        f.symbol.setAlpha(255);

        operationalLayers.get(toLayer).featureCollection.layers.get(0).featureSet.features.add(f);

        return f.symbol;

    }


    /**
     * These nested classes are inner, non-static classes, so each instance is created from an
     * ExportWebMapSpec instance, as the setup and marker methods do.
     */
    public class EWM_FeatureSet {
        public final List<EWM_Feature> features = new ArrayList<EWM_Feature>();
        public String geometryType;
    }

    /**
     * symbol stays null until setSimple runs, and the JSON renderer expects every feature to have
     * one.
     */
    public class EWM_Feature {
        public final EWM_Geometry geometry = new EWM_Geometry();
        public final HashMap<String, Object> attributes = new HashMap<String, Object>();
        public ArcGISSymbol symbol = null;

        public void setSimple(ArcGISSymbol.SMS_Style style, int size) {
            symbol = new ArcGISSymbol.SM_Symbol(style);
            symbol.size = size;
        }
    }

    /**
     * wkid 4326 marks x and y as WGS 84 longitude and latitude in degrees.
     */
    public class EWM_Geometry {
        public double x;
        public double y;
        public int spatialReference_wkid = 4326;
    }


    public class EWM_BaseMap {
        public String title;
        public ArcGISOnlineService baseMapLayer = ArcGISOnlineService.World_Street_Map;
        public double opacity = 1.0;
        public String type;
    }


    public class EWM_FeatureCollection {
        public final List<EWM_FSLayerInformation> layers = new ArrayList<EWM_FSLayerInformation>();

        public EWM_FSLayerInformation addLayer(String name, String geometryType) {
            final EWM_FSLayerInformation result = new EWM_FSLayerInformation();
            result.layerDefinition.name = name;
            result.layerDefinition.geometryType = geometryType;

            layers.add(result);
            return result;
        }
    }

    public class EWM_FSLayerInformation {
        public final ArcGISLayerInformation layerDefinition = new ArcGISLayerInformation();
        public final EWM_FeatureSet featureSet = new EWM_FeatureSet();
    }


    /**
     * The renderer writes scale only when it is positive, so -1 means unset; showAttribution and
     * rotation are written only when true or non-zero.
     */
    public class EWM_MapOptions {
        public boolean showAttribution = false;
        public final double[] extent_x = new double[2];
        public final double[] extent_y = new double[2];
        public int extent_spatialReference_wkid;
        public int spatialReference_wkid = 4326;
        public int rotation;

        public double scale = -1;

        public long[]time;
    }

    public class EWM_ExportOptions {
        public final int[]outputSize = new int[2];
        public int dpi;
    }

    /**
     * The renderer writes minScale and maxScale only when they are zero or more, so -1 means
     * unset; opacity is written only when it differs from 1.0.
     */
    public class EWM_OperationalLayer {
        public String id;
        public String title;
        public double opacity = 1.0;
        public double minScale = -1.0;
        public double maxScale = -1.0;
        public String url;
        public int[]bandIds;
        public EWM_FeatureCollection featureCollection;

        public EWM_FeatureCollection createFeatureCollection() {
            featureCollection = new EWM_FeatureCollection();
            return featureCollection;
        }
    }

    /**
     * The JSON renderer turns these four objects into the web map JSON.
     */
    public final EWM_MapOptions mapOptions = new EWM_MapOptions();
    public final List<EWM_OperationalLayer> operationalLayers = new ArrayList<EWM_OperationalLayer>();
    public final EWM_BaseMap baseMap = new EWM_BaseMap();
    public final EWM_ExportOptions exportOptions = new EWM_ExportOptions();
    public String layoutOptions;

}
