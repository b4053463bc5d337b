/*
 * Field type names matched by valueOf; getFields maps any name that does not match to
 * esriFieldTypeString.
 */
package com.wellalin.traffic.thirdparty.esri;

public enum EsriFieldType {
    esriFieldTypeOID,
    esriFieldTypeGlobalID,
    esriFieldTypeString,
    esriFieldTypeDouble,
    esriFieldTypeGeometry,
    esriFieldTypeInteger,
    esriFieldTypeDate,
    esriFieldTypeBlob,
}
