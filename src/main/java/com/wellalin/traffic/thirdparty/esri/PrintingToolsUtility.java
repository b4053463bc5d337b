/*
 * Sends a web map to the ArcGIS Online print utility and reads back the URL of the printed file.
 * Callers fill params, whose spec, format and layout defaults are set when the object is built,
 * and then call getOutput. It renders the spec to JSON, sends it with the other parameters through
 * ArcGISServer.doQuery, and copies the first result and all messages into a PTU_Output.
 */
package com.wellalin.traffic.thirdparty.esri;

import java.util.HashMap;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class PrintingToolsUtility {

    public final PTU_Input params = new PTU_Input();

    /**
     * A null layout, format or output file is left out of the request. The rendered JSON is also
     * printed to standard output. Parsing expects a results array with at least one entry whose
     * value has a url; if not, a cast, index or toString call throws and the exception propagates
     * to the caller.
     */
    public final PTU_Output getOutput() throws Exception {
        final HashMap<String,String> url_params = new HashMap<>();
        if (params.Layout_Template != null)
            url_params.put("Layout_Template", params.Layout_Template);

        if (params.Format != null)
            url_params.put("Format", params.Format.name());

        if (params.Output_File != null)
            url_params.put("Output_File", params.Output_File);

        final ExportWebMapSpec_JSONRenderer jsonRenderer = new ExportWebMapSpec_JSONRenderer();

        final String Web_Map_as_JSON = jsonRenderer.toJSON(params.Web_Map_as_JSON);

        System.out.println(Web_Map_as_JSON);

        url_params.put("Web_Map_as_JSON", Web_Map_as_JSON);


        // f=json asks for a JSON response, which the JSONObject parsing below depends on.
        url_params.put("f",ResponseFormat.json.name());


        final ArcGISOnline arcGIS = new ArcGISOnline();

        final JSONObject json;
        json = ArcGISServer.doQuery(arcGIS.printUtility, url_params, false);

        final PTU_Output result = new PTU_Output();

        final JSONArray results = (JSONArray)json.get("results");

        final JSONObject results_1 = (JSONObject)results.get(0);

        result.dataType = results_1.get("dataType").toString();
        result.paramName = results_1.get("paramName").toString();

        final JSONObject value = (JSONObject)results_1.get("value");

        result.value_url = value.get("url").toString();

        final JSONArray messages = (JSONArray)json.get("messages");

        result.messages = new String[messages.size()];
        for (int i = 0; i < result.messages.length; i++)
            result.messages[i] = messages.get(i).toString();

        return result;
    }

    public enum PTU_Input_Format{
        PNG8,
        PDF,
        PNG32,
        JPG,
        GIF,
        EPS,
        SVG,
        SVGZ
    }

    public class PTU_Input {
        public final ExportWebMapSpec Web_Map_as_JSON = new ExportWebMapSpec();
        public PTU_Input_Format Format = PTU_Input_Format.PNG32;
        public String Layout_Template = "MAP_ONLY";
        public String Output_File;
    }

    public class PTU_Output {
        public String paramName;
        public String dataType;
        public String value_url;
        public String[]messages;
    }
}
