/*
 * Renderer of type "simple" that draws features with one marker symbol built from the given style
 * and size.
 */
package com.wellalin.traffic.thirdparty.esri;

class Simple_Renderer extends EWM_Renderer {
    public String label;
    public String description;

    public final ArcGISSymbol symbol;

    public Simple_Renderer(ArcGISSymbol.SMS_Style style, int size) {
        type = "simple";
        symbol = new ArcGISSymbol.SM_Symbol(style);
        symbol.size = size;
    }
}
