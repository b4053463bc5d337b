/*
 * Renderer of type "uniqueValue"; the JSON renderer writes each non-null field1 to field3 and
 * uniqueValueInfos.
 */
package com.wellalin.traffic.thirdparty.esri;

class Unique_Value_Renderer extends EWM_Renderer {

    public ArcGISSymbol defaultSymbol;
    public String defaultLabel;

    public Unique_Value_Renderer() {
        type = "uniqueValue";
    }

    public Object[] uniqueValueInfos = null;

    public String field1;
    public String field2;
    public String field3;
}
