/*
 * Base for formats that write traffic monitoring stations to a file. Callers either call write
 * with a list or a single station, or call open to get a StationAndPublicationFilter, feed it
 * stations with consume and then close it. The filter is built around this writer and its
 * formatting hooks. Subclasses supply the id, MIME type, per-station output and whether locations
 * are needed, and may override the header and footer hooks or publish their settings through
 * StationWriterParameters. newInstance creates a writer by class name and hands it any parameters.
 */
package com.wellalin.traffic.common;

import bias.security.User;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.actions.download.EnumCharset;
import com.wellalin.traffic.actions.download.MimeInfo;
import com.wellalin.traffic.filters.VehicleFilter;

import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;

public abstract class SiteWriter implements MessageLabel
{
	public abstract String getId();
	
	/**
	 * Opens a filter for writing stations to the given file.
	 * @param includePublicStationsWithNoGPS include public stations that have no GPS location
	 */
	public final StationAndPublicationFilter open(File to, SiteGroup grouping, boolean includePublicStationsWithNoGPS, User u, WimnetProgressMeter meter) throws Exception {
		// The returned filter is bound to this writer instance.
		return new _SiteWriterFilter(to, includePublicStationsWithNoGPS, this, grouping, u, meter);
	}

	public final StationAndPublicationFilter open(File to, SiteGroup grouping, User u, WimnetProgressMeter meter) throws Exception {
		// Defaults to including public stations that lack a GPS location.
		return open(to, grouping, true, u, meter);
	}	


	public final void write(File to, StationList list, SiteGroup grouping, User u) throws Exception {
		// A null list writes nothing: open is never called.
		if (list==null)
			return;
		// No progress meter is passed on this path.
		StationAndPublicationFilter w=open(to, grouping, true, u, null);
		try
		{
			for (TrafficMonitoringStation s : list) {
				w.consume(s);}
		}
		finally {
			// Closing in finally ends the output even when consume throws partway through.
			w.close();}
		
	}

	public final void write(File to, TrafficMonitoringStation s, User u) throws Exception {
		StationList list=new StationList();
		list.add(s);
		// A single station is written as a one-element list with no grouping.
		write(to, list, null, u);
	}



	// ################ initialization

	public void setParameters(String[] values) throws Exception {
		
	}
	
	public static final SiteWriter newInstance(String className, String[] params) throws Exception {
		// The class must have an accessible no-argument constructor and be a SiteWriter; otherwise
		// reflection or the cast throws.
		SiteWriter result=(SiteWriter)Class.forName(className).newInstance();
		// setParameters is skipped for null params, and the base implementation ignores any values
		// it gets.
		if (params!=null)
			result.setParameters(params);
		return result;}
		
	public StationWriterParameters getParameters(final User u) {
		// Base writers expose no parameters, which is an empty array.
		return new StationWriterParameters(0);}
	
	public class StationWriterParameter {
		public String desc, value;
		/**
		 * Despite its name this is a field, holding the allowed option ids or null when none were
		 * set.
		 */
		public String[] getEnumOptions;
		
		public boolean hasOptions() {
			return getEnumOptions!=null && getEnumOptions.length>0;}
		
		public void setEnumOptions(NameDescriptionInterface[] options) {
			this.getEnumOptions=new String[options.length];
			for (int i=0; i < options.length; i++)
				this.getEnumOptions[i]=options[i].getId();
		}
	}
	
	
	public class StationWriterParameters 
	{
		public final StationWriterParameter[] parameters;
		
		public StationWriterParameters(int number) {
			// The array size fixes how many parameters can be added; add with a paramId at or
			// beyond it throws ArrayIndexOutOfBoundsException.
			this.parameters=new StationWriterParameter[number];
		}
		
		public void add(int paramId,final String desc, final String defaultValue) {
			parameters[paramId]=new StationWriterParameter();
			parameters[paramId].desc=desc;
			parameters[paramId].value=defaultValue;
		}
		
		public void addEnum(int paramId, final String desc, final String defaultValue, final String[] options) {
			add(paramId, desc, defaultValue);
			parameters[paramId].getEnumOptions=options;
		}

		public void addEnum(int paramId, final String desc, final NameDescriptionInterface defaultValue, final NameDescriptionInterface[] options) {
			// Enum options are stored by id, so the default is recorded as defaultValue.getId().
			add(paramId, desc, defaultValue.getId());
			parameters[paramId].setEnumOptions(options);
		}

		public void addBoolean(int paramId, final String name, final boolean defaultValue) {
			// Booleans are enums with the options true and false, and the default is stored in
			// that string form.
			addEnum(paramId, name, Boolean.toString(defaultValue), new String[]{"true", "false"});
		}

		public void setValue(int index, String value) {
			// A slot never filled by add is also ignored, through the NullPointerException it
			// raises here.
			try { parameters[index].value=value; }
			catch (Exception e) { } // the requested index doesn't exist.
		}
	}

	// ############### formatting methods
	
	protected void writeHeader(PrintStream ps, SiteGroup group, User u) throws Exception {
		// do nothing by default. 
	}
	
	/**
	 * Header and footer hooks do nothing here; formats that need framing override them.
	 */
	protected void writeFooter(OutputStream out, User u) throws Exception {
		// do nothing by default.
	}
	
	/**
	 * Formats one station onto the stream.
	 */
	public abstract void write(PrintStream out, TrafficMonitoringStation station, User u) throws Exception;
	
	// ############### metadata

	public abstract MimeInfo getMimetype();
	public EnumCharset getCharset() {
		// null means this writer declares no specific charset.
		return null;}
	public String getExtension() {
		// Derived from the MIME type, so a subclass that changes getMimetype changes the extension
		// too.
		return getMimetype().getExtension();}
	
	/**
	 * True if the station locations have to be loaded before writing;
	 * otherwise they are presumed to be already filled.
	 */
	public abstract boolean requiresLocations();
	public boolean requiresSummariesOrExtendedProperties() {
		return false;}
	public boolean requiresPrimaryRegion() {
		return false;}

	// ################
	
	public static abstract class StationAndPublicationFilter extends VehicleFilter
	{
		public abstract boolean doFilter(TrafficMonitoringStation value) throws Exception;
	}
}
