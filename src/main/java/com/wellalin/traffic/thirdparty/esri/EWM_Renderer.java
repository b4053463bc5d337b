package com.wellalin.traffic.thirdparty.esri;

/**
 * Subclasses set type in their constructors, for example "classBreaks".
 */
abstract class EWM_Renderer {

    //renderer type, e.g. classBreaks
    public String type;

}
