/*
 * Turns an ExportWebMapSpec into web map JSON text by building nested HashMaps and arrays and
 * passing them to SimpleJSONWriter.writeDataObject. The public toJSON walks the spec from the top
 * down. The private overloads handle, in turn, map options, operational layers, feature collection
 * sublayers, layer definitions, drawing info, feature sets, features, geometries, symbols and
 * fields. Most optional values are left out while they hold a default or unset marker (null, zero,
 * -1, an opacity of 1.0), so the JSON carries mainly what was set.
 */
package com.wellalin.traffic.thirdparty.esri;

import com.ixnovia.io.json.SimpleJSONWriter;

import java.util.HashMap;
import java.util.Map;

public class ExportWebMapSpec_JSONRenderer {


    /**
     * The result holds mapOptions, baseMap and exportOptions, plus operationalLayers when that
     * list is non-null.
     */
    public String toJSON(ExportWebMapSpec ewms) {
        final HashMap<String, Object> result = new HashMap<String, Object>();

        result.put("mapOptions", toJSON(ewms.mapOptions));

        final HashMap<String, Object> HM_baseMap = new HashMap<String, Object>();

        if (ewms.baseMap.title != null)
            HM_baseMap.put("title", ewms.baseMap.title);

        // The base map always has exactly one baseMapLayers entry, built from the chosen service's
        // URL; its opacity is written only when it is below 1.0.
        final HashMap<String, Object> HM_baseMapLayer = new HashMap<String, Object>();
        HM_baseMapLayer.put("url", ewms.baseMap.baseMapLayer.getUrl());

        if (ewms.baseMap.opacity < 1.0)
            HM_baseMapLayer.put("opacity", ewms.baseMap.opacity);

        HM_baseMap.put("baseMapLayers", new Object[]{HM_baseMapLayer});

        result.put("baseMap", HM_baseMap);

        if (ewms.operationalLayers != null) {
            // Layers are written in list order, so array index i matches the toLayer index that
            // addSimpleMarker uses.
            final Map<String, Object>[] HM_OpLayers = new HashMap[ewms.operationalLayers.size()];
            for (int i = 0; i < ewms.operationalLayers.size(); i++)
                HM_OpLayers[i] = toJSON(ewms.operationalLayers.get(i));

            result.put("operationalLayers", HM_OpLayers);
        }

        final HashMap<String, Object> HM_exportOptions = new HashMap<String, Object>();
        // outputSize is passed as the int array itself, [width, height], and dpi is added only
        // when it is positive.
        HM_exportOptions.put("outputSize", ewms.exportOptions.outputSize);

        if (ewms.exportOptions.dpi > 0)
            HM_exportOptions.put("dpi", ewms.exportOptions.dpi);

        result.put("exportOptions", HM_exportOptions);

        return SimpleJSONWriter.writeDataObject(result);
    }

    /**
     * Index 0 of the extent arrays becomes xmin/ymin and index 1 becomes xmax/ymax, so
     * setupFromExtent's south-west corner becomes the minimum. The spatial reference is always
     * written.
     */
    private HashMap<String, Object> toJSON(ExportWebMapSpec.EWM_MapOptions mapOptions) {
        final HashMap<String, Object> HM_mapOptions = new HashMap<String, Object>();
        final HashMap<String, Object> HM_mapOptions_extent = new HashMap<String, Object>();

        HM_mapOptions_extent.put("xmin", mapOptions.extent_x[0]);
        HM_mapOptions_extent.put("ymin", mapOptions.extent_y[0]);
        HM_mapOptions_extent.put("xmax", mapOptions.extent_x[1]);
        HM_mapOptions_extent.put("ymax", mapOptions.extent_y[1]);

        HM_mapOptions.put("extent",HM_mapOptions_extent);

        if (mapOptions.showAttribution)
            HM_mapOptions.put("showAttribution",mapOptions.showAttribution);

        if (mapOptions.rotation != 0)
            HM_mapOptions.put("rotation",mapOptions.rotation);

        if (mapOptions.scale > 0.0)
            HM_mapOptions.put("scale",mapOptions.scale);

        final HashMap<String, Object> HM_spatialReference = new HashMap<String, Object>();
        HM_spatialReference.put("wkid", mapOptions.spatialReference_wkid);

        HM_mapOptions.put("spatialReference",HM_spatialReference);

        return HM_mapOptions;
    }


    private Map<String, Object> toJSON(ExportWebMapSpec.EWM_OperationalLayer layer) {
        final HashMap<String, Object> result = new HashMap<String, Object>();

        // id is put unconditionally, and the keys below only when set.
        result.put("id", layer.id);

        if (layer.title != null)
            result.put("title", layer.title);

        if (layer.opacity != 1.0)
            result.put("opacity", layer.opacity);

        if (layer.minScale >= 0.0)
            result.put("minScale", layer.minScale);

        if (layer.maxScale >= 0.0)
            result.put("maxScale", layer.maxScale);

        if (layer.url != null)
            result.put("url", layer.url);

        // Only a layer that has a feature collection gets one, and each sublayer becomes a
        // layerDefinition/featureSet pair.
        if (layer.featureCollection != null) {
            final HashMap<String, Object> HM_fc = new HashMap<String, Object>();

            final Map<String, Object>[] ARR_layers = new HashMap[layer.featureCollection.layers.size()];

            for (int i = 0; i < layer.featureCollection.layers.size(); i++)
                ARR_layers[i] = toJSON(layer.featureCollection.layers.get(i));

            HM_fc.put("layers", ARR_layers);
            result.put("featureCollection", HM_fc);
        }

        return result;
    }


    private Map<String, Object> toJSON(ExportWebMapSpec.EWM_FSLayerInformation layer) {
        final HashMap<String, Object> result = new HashMap<String, Object>();

        result.put("layerDefinition", toJSON(layer.layerDefinition));
        result.put("featureSet", toJSON(layer.featureSet));

        return result;
    }

    /**
     * name, geometryType and drawingInfo are always written, and fields only when the list is
     * non-empty.
     */
    private Map<String, Object> toJSON(ArcGISLayerInformation layer) {
        final HashMap<String, Object> result = new HashMap<String, Object>();
        result.put("name", layer.name);
        result.put("geometryType", layer.geometryType);
        final Map<String, Object> drawingInfo = toJSON(layer.drawingInfo);
        result.put("drawingInfo", drawingInfo);

        if (layer.fields.size() > 0) {
            final Map<String, Object>[] HM_fields = new HashMap[layer.fields.size()];

            for (int i = 0; i < layer.fields.size(); i++)
                HM_fields[i] = toJSON(layer.fields.get(i));

            result.put("fields", HM_fields);

        }

        return result;
    }


    /**
     * drawingInfo.renderer must be non-null. Its type is always written, and the extra keys depend
     * on its concrete class; any other renderer class gets only its type.
     */
    private Map<String, Object> toJSON(ArcGISLayerInformation.EWM_DrawingInfo drawingInfo) {
        final HashMap<String, Object> result = new HashMap<String, Object>();
        final HashMap<String, Object> HM_renderer = new HashMap<String, Object>();

        HM_renderer.put("type", drawingInfo.renderer.type);

        if (drawingInfo.renderer instanceof Simple_Renderer) {

            final Simple_Renderer sr = (Simple_Renderer) drawingInfo.renderer;

            if (sr.symbol != null)
                HM_renderer.put("symbol", toJSON(sr.symbol));

        } else if (drawingInfo.renderer instanceof Unique_Value_Renderer) {
            final Unique_Value_Renderer uvr = (Unique_Value_Renderer) drawingInfo.renderer;

            if (uvr.field1 != null)
                HM_renderer.put("field1", uvr.field1);

            if (uvr.field2 != null)
                HM_renderer.put("field2", uvr.field2);

            if (uvr.field3 != null)
                HM_renderer.put("field3", uvr.field3);

            // uniqueValueInfos goes to the writer as the raw array, with no conversion.
            if (uvr.uniqueValueInfos != null)
                HM_renderer.put("uniqueValueInfos", uvr.uniqueValueInfos);


        }

        result.put("renderer", HM_renderer);

        return result;
    }


    /**
     * Features are written in insertion order, and an empty list gives an empty features array.
     */
    private Map<String, Object> toJSON(ExportWebMapSpec.EWM_FeatureSet fs) {
        final HashMap<String, Object> result = new HashMap<String, Object>();
        result.put("geometryType", fs.geometryType);

        final Map<String, Object> ARR_features[] = new HashMap[fs.features.size()];

        for (int i = 0; i < fs.features.size(); i++)
            ARR_features[i] = toJSON(fs.features.get(i));

        result.put("features", ARR_features);

        return result;
    }


    /**
     * The symbol is converted with no null check, so every feature needs one, as addSimpleMarker
     * ensures.
     */
    private Map<String, Object> toJSON(ExportWebMapSpec.EWM_Feature feature) {
        final HashMap<String, Object> result = new HashMap<String, Object>();

        final Map<String, Object> HM_geometry = toJSON(feature.geometry);

        result.put("geometry", HM_geometry);

        result.put("symbol", toJSON(feature.symbol));

        return result;
    }


    /**
     * x and y are written as stored, which is longitude and latitude when addSimpleMarker set
     * them.
     */
    private Map<String, Object> toJSON(ExportWebMapSpec.EWM_Geometry geometry) {
        final HashMap<String, Object> result = new HashMap<String, Object>();

        result.put("x", geometry.x);
        result.put("y", geometry.y);

        final HashMap<String, Object> sr = new HashMap<String, Object>();
        sr.put("wkid", geometry.spatialReference_wkid);

        result.put("spatialReference", sr);

        return result;

    }

    /**
     * Angle, offsets, size, width and height are dropped when zero, and the other optional keys
     * when null; color and type are always written. The two instanceof checks are independent, so
     * each symbol is tested against both subclasses.
     */
    private Map<String, Object> toJSON(ArcGISSymbol symbol) {
        final HashMap<String, Object> result = new HashMap<String, Object>();

        if (symbol.angle != 0.0)
            result.put("angle", symbol.angle);

        result.put("color", symbol.color);

        if (symbol.xoffset != 0.0)
            result.put("xoffset", symbol.xoffset);

        if (symbol.yoffset != 0.0)
            result.put("yoffset", symbol.yoffset);

        result.put("type", symbol.getType());

        if (symbol instanceof ArcGISSymbol.PM_Symbol) {
            final ArcGISSymbol.PM_Symbol PMs = (ArcGISSymbol.PM_Symbol) symbol;

            if (PMs.url != null)
                result.put("url", PMs.url);

            if (PMs.imageData != null)
                result.put("imageData", PMs.imageData);
        }

        if (symbol instanceof ArcGISSymbol.SM_Symbol) {
            final ArcGISSymbol.SM_Symbol SMs = (ArcGISSymbol.SM_Symbol) symbol;

            // The style is written as the enum constant's name, for example esriSMSCircle.
            if (SMs.style != null)
                result.put("style", SMs.style.name());
        }

        if (symbol.contentType != null)
            result.put("contentType", symbol.contentType);

        if (symbol.size != 0)
            result.put("size", symbol.size);

        if (symbol.width != 0.0)
            result.put("width", symbol.width);

        if (symbol.height != 0.0)
            result.put("height", symbol.height);


        return result;
    }

    /**
     * editable appears only when false, so a value of true is implied by its absence; length is
     * written only when positive.
     */
    private Map<String, Object> toJSON(ArcGISDBField field) {
        final HashMap<String, Object> result = new HashMap<>();

        result.put("name", field.name);
        result.put("type", field.type);

        if (field.alias != null)
            result.put("alias", field.alias);

        if (field.length > 0)
            result.put("length", field.length);

        if (!field.editable)
            result.put("editable", field.editable);

        return result;
    }
}
