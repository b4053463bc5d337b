/*
 * Field categories; TirtlFileSchema counts station fields together with vehicle fields.
 */
package com.wellalin.traffic.codecs.tirtl;

public enum TirtlFileFieldType {
  vehicle, axle, station
}
