/*
 * Describes one attribute field of a map layer: its alias, name, type, length and whether it is
 * editable.
 */
package com.wellalin.traffic.thirdparty.esri;

public class ArcGISDBField
{
 public String alias;
 public String name;
 public EsriFieldType type;
 public int length;
 public boolean editable;
}
