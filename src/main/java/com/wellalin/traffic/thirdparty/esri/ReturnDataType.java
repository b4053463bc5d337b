package com.wellalin.traffic.thirdparty.esri;

/**
 * What a layer query returns instead of the full features; each is sent as its own flag
 * parameter set to true (see {@link ArcGISQuery#toURLParams()}).
 */
public enum ReturnDataType {
    /** only the number of features that match */
    returnCountOnly,
    /** the features with their details */
    returnDetails,
    /** only the object ids of the features that match */
    returnIdsOnly
}
