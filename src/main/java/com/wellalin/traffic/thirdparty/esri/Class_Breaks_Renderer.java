/*
 * A renderer of type classBreaks that also holds a default symbol and that symbol's label.
 */
package com.wellalin.traffic.thirdparty.esri;

class Class_Breaks_Renderer extends EWM_Renderer {

    public ArcGISSymbol defaultSymbol;
    public String defaultLabel;                 //label for the default symbol

    public Class_Breaks_Renderer() {
        type = "classBreaks";
    }
}
