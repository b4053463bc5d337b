/*
 * Converts raw traffic data headers into stations and writes them as site XML to a file, serving
 * as a BiConsumer of a file and a header collection.
 */
package com.wellalin.traffic.common;

import com.caldelin.wim.wellalin.WellalinPRNData;

import solvedex.traffic.formats.RawTrafficDataHeader;

import java.io.File;
import java.io.PrintStream;
import java.util.Collection;
import java.util.function.BiConsumer;

/**
 * Wraps WellalinPRNData.toStation, then sends the stations to SiteXMLWriter.
 */
public class SiteXMLFromGCWriter implements BiConsumer<File, Collection<RawTrafficDataHeader>> {

	
	@Override
	public void accept(File f, Collection<RawTrafficDataHeader> headers) {
		try {
			// Opening the stream creates or truncates the file.
			PrintStream out=new PrintStream(f);
			try {
				printAll(out, headers);}
			finally {
				out.close();}
		}
		catch (Exception x) {
			// BiConsumer.accept cannot throw checked exceptions, so any failure is rethrown
			// wrapped in a RuntimeException.
			throw new RuntimeException(x);}
	}
	
	public void printAll(PrintStream out, Collection<RawTrafficDataHeader> headers) throws Exception {
		StationList sites=new StationList();
		// Stations keep the collection's iteration order, and then one SiteXMLWriter formats them
		// all in a single call.
		for (RawTrafficDataHeader h : headers) {
			TrafficMonitoringStation site=WellalinPRNData.toStation(h);
			sites.add(site);}
		SiteXMLWriter writer=new SiteXMLWriter();
		writer.format(sites, out);
	}

}
