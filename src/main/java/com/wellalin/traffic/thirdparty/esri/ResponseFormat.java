/*
 * Values for the request's f parameter, sent by enum name, for example json.
 */
package com.wellalin.traffic.thirdparty.esri;

public enum ResponseFormat {
    pjson,
    json,
    html,
    amf
}
