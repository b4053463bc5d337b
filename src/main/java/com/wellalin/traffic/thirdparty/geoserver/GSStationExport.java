/*
 * Exports traffic monitoring stations as GeoServer text lines through the SiteWriter contract.
 * Each station is first mapped to a GCNetworkStation by ToGCNetworkStation and then formatted by
 * GeoServer_StationExport. Before the first station this instance writes, the header from
 * toHeaderLine is printed. The writer declares ISO-8859-1 plain text, and it asks for locations
 * and a primary region but not for summaries.
 */
package com.wellalin.traffic.thirdparty.geoserver;

import bias.security.User;

import com.wellalin.traffic.actions.download.EnumCharset;
import com.wellalin.traffic.actions.download.MimeInfo;
import com.wellalin.traffic.common.SiteWriter;
import com.wellalin.traffic.common.TrafficMonitoringStation;

import solvedex.gcf.export.multi.GeoServer_StationExport;
import solvedex.traffic.network.GCNetworkStation;

import java.io.PrintStream;
import java.util.function.Function;

public class GSStationExport extends SiteWriter {
	
	/**
	 * The converter and formatter are created once per writer and reused for every station.
	 */
	private final GeoServer_StationExport exporter = new GeoServer_StationExport();
	private final Function<TrafficMonitoringStation, GCNetworkStation> toGeoServerPoint = new ToGCNetworkStation();
	
	@Override
	public int getMessageID() {
		return 2268;
	}

	@Override
	public String getId() {
		return "geoserverstn";
	}


	/**
	 * Counts stations written by this instance and is never reset here, so the header precedes
	 * only its first station.
	 */
	private int numSites=0;

	@Override
	public void write(PrintStream writer, TrafficMonitoringStation station, User user) throws Exception {

		if (numSites==0) {
			// prepend the header
			String headerLine = GeoServer_StationExport.toHeaderLine();
			writer.println(headerLine);
		}

		GCNetworkStation point = toGeoServerPoint.apply(station); 
		String line = exporter.toString(point);
		writer.println(line);

		numSites++;
	}

	@Override
	public EnumCharset getCharset() {
		return EnumCharset.ISO_8859_1;
	}



	@Override
	public MimeInfo getMimetype() {
		return MimeInfo.MIME_TXT;
	}



	@Override
	public boolean requiresLocations() {
		// Station coordinates feed the point geometry, so locations must be loaded.
		return true;
	}



	@Override
	public boolean requiresSummariesOrExtendedProperties() {
		return false;
	}



	@Override
	public boolean requiresPrimaryRegion() {
		// The mapped station's regionname comes from the primary region name, which is why the
		// primary region is required.
		return true;
	}

}
