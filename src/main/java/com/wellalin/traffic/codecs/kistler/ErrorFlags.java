/*
 * Lists two error flags, each given a short name and a description.
 */
package com.wellalin.traffic.codecs.kistler;

public enum ErrorFlags {
  f00("Out of Spec", "Vehicle driving out of specifications"),
  f01("Vehicle Processing Error", "Cannot process vehicle");
  ErrorFlags(String name, String desc) {
  }
}
