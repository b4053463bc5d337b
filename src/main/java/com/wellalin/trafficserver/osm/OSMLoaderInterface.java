/*
 * Fetches full OSM relations and ways by ID for the build actions.
 */
package com.wellalin.trafficserver.osm;

import solvedex.gcfuri.drivers.OSMLoader;

import org.osm.OSMWay;

public interface OSMLoaderInterface {

	OSMLoader.OSMRelationFull getRelation(long ID) throws Exception;

	OSMWay getWay(long ID) throws Exception;

}
