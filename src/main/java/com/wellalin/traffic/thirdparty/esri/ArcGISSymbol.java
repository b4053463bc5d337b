package com.wellalin.traffic.thirdparty.esri;

/**
 * Base for marker symbols. Each subclass sets type in its constructor.
 */
public abstract class ArcGISSymbol {

    // the color value is specified in [red, green, blue, alpha] in the 0-255 range
    public final int[] color = {0, 0, 0, 255};

    public int size;     // integer
    public double angle;    // numeric
    public double xoffset;  // numeric
    public double yoffset;  // numeric

    protected String type;        //"esriPMS" or "esriSMS"
    public String contentType;  // string

    public double width, height; //numeric

    /**
     * Leaves alpha unchanged. Values are not range-checked, and 0–255 is expected.
     */
    public void setRGB(int r, int g, int b) {
        color[0] = r;
        color[1] = g;
        color[2] = b;
    }

    /**
     * Alpha uses the same 0–255 range; 255 is the default.
     */
    public void setAlpha(int value) {
        color[3] = value;
    }

    public String getType() {
        return type;
    }

    // ES Symbol Marker JSON object
    // Value for type :
    // "esriSMS"
    public static class SM_Symbol extends ArcGISSymbol {
        /**
         * Style is fixed at construction, with type "esriSMS".
         */
        public final SMS_Style style;

        public SM_Symbol(SMS_Style style) {
            super();
            this.type = "esriSMS";
            this.style = style;
        }
    }

    public enum SMS_Style {
        esriSMSCircle,
        esriSMSCross,
        esriSMSDiamond,
        esriSMSSquare,
        esriSMSX
    }

    // ES Picture Marker Symbol JSON object
    // Value for type :
    // "esriPMS"
    public static class PM_Symbol extends ArcGISSymbol {
        public String url;
        public String imageData;

        public PM_Symbol() {

            this.type = "esriPMS";
        }

    }

    public enum SLS_Style {
        esriSLSDash,
        esriSLSDashDotDot,
        esriSLSDot,
        esriSLSNull,
        esriSLSSolid
    }

}
