/*
 * Holds one decoded log: its column layout and the crossing records read under it.
 */
package com.wellalin.traffic.codecs.kistler;

import java.util.ArrayList;

public class KistlerWIMLoggerDataFile {
  public final KistlerWIMLoggerHeader header = new KistlerWIMLoggerHeader();
  public final ArrayList<FullCrossingRecord> vehicles = new ArrayList<>();
}
