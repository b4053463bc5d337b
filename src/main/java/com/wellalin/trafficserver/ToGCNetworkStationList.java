/*
 * Converts a site group into a station list by returning a new GCNetworkStationList, without
 * reading any fields of the given group.
 */
package com.wellalin.trafficserver;

import com.wellalin.traffic.common.SiteGroup;

import solvedex.traffic.network.GCNetworkStationList;

import java.util.function.Function;

public class ToGCNetworkStationList implements Function<SiteGroup, GCNetworkStationList> {

  @Override
  public GCNetworkStationList apply(SiteGroup t) {

    GCNetworkStationList result = new GCNetworkStationList();
    return result;
  }

}
