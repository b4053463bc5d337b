/*
 * Contract for a pluggable application feature of the traffic server. A feature describes itself
 * through ApplicationFeatureInfo and declares install, init and start hooks that take the server.
 * It contributes business processes, screens, XML and JSON downloads and widgets. It also hands
 * out sub-interfaces for station management, other records, maps, reports and security. Link
 * selectors are Closeable and produce dated information links that sort by date.
 */
package com.wellalin.traffic;

import bias.jsp.BIASServletRequestWrapper;
import bias.security.User;

import com.wellalin.traffic.bp.BusinessProcessDefinition;
import com.wellalin.traffic.common.NameDescriptionInterface;
import com.wellalin.traffic.common.RegionalHierarchy;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.common.UrbanArea;
import com.ixnovia.io.json.SimpleJSONWriter;

import java.io.Closeable;
import java.io.PrintWriter;
import java.util.List;

public interface ApplicationFeature extends ExtensionFrameworkComponent {
	/**
	 * Name and description are not stored here; each call reads them from the wrapped feature, so
	 * they follow its extension name and description.
	 */
	public static class ApplicationFeatureInfo implements NameDescriptionInterface {
		private ApplicationFeature f;
		private String id;
		public final String version;
		public String helpID;
		public String clientID;
		/**
		 * Build bounds. The constructor sets only the minimum, so maxTrafficServerBuild stays 0
		 * and clientID stays null unless assigned.
		 */
		public int minTrafficServerBuild;
		public int maxTrafficServerBuild;
		public ApplicationFeatureInfo(ApplicationFeature f, String id, String version, String helpID, int minBuild) {
			this.f = f;
			this.id = id;
			this.version = version;
			this.helpID = helpID;
			this.minTrafficServerBuild = minBuild;
	    }
	    public final String getName() {return f.getExtensionName();}
		public final String getDescription() {return f.getExtensionDescription();}
		public final String getId() {return id;}
		/**
		 * Gives the feature name, the word Version and the version string, separated by spaces.
		 */
		public String toString() {
			return getName()+" Version "+version;
		}
	}
	public ApplicationFeatureInfo getInfo();


	/*
	 * Installation and startup
	 */
	void install(WimnetServiceImpl server) throws Exception;
	void init(WimnetServiceImpl server) throws Exception;
	void start() throws Exception;


	/**
	 * Describes one configurable program option; required defaults to false.
	 */
	public static class ProgramOptionItem {
		public int labelID;
		public String varName;
		public String defaultValue;
		public String meaning;
		public Class valueType;
		public int size;
		public boolean required = false;
	}


	/*
	 * Service configuration UI
	 */
	public List<BusinessProcessDefinition> getBusinessProcesses();

	ScreensAndActionsExtension getScreensAndActions();

	public boolean printXMLServiceDownload(String serviceName, BIASServletRequestWrapper reqWrapper, User user, PrintWriter pw) throws Exception;

	public boolean printJSONServiceDownload(String serviceName, BIASServletRequestWrapper request, User user, SimpleJSONWriter out) throws Exception;

	boolean printWidget(String widgetName, BIASServletRequestWrapper request, User user, PrintWriter out) throws Exception;

	void changedProgramOptions() throws Exception;


	/*
	 * service extensions
	 */
	AFStationManagement getStationManagement();
	AFOtherRecordManagement getOtherRecordManagement();
	TrafficMapExtensions getTrafficMapExtensions();
	AFReportExtensions getReportExtensions();
	AFSecurity getSecurity();

	public interface AFSecurity {
		String[] getResourceNames();
		void addUser(User user) throws Exception;
	}
	public interface AFReportExtensions {

	}
	public interface AFStationManagement {
		void deleteStation(User user, String stationId) throws Exception;
		void changeStationID(User user, String oldId, String newId) throws Exception;
		void changeCoordinate(User user, int index, double[] coordinates) throws Exception;
		StationLinkSelector getLinkSelector(String linkType, long startDate, long endDate, User user);
	}
	public interface AFOtherRecordManagement {
		RegionLinkSelector getRegionLinkSelector(String linkType, long startDate, long endDate, User user);
		RouteLinkSelector getRouteLinkSelector(String linkType, long startDate, long endDate, User user);
		CityLinkSelector getCityLinkSelector(String linkType, long startDate, long endDate, User user);
	}
	/**
	 * Extends Closeable, so a selector can be used in try-with-resources; getFeature returns the
	 * feature that produced it.
	 */
	public interface AFLinkSelector extends Closeable  {
		ApplicationFeature getFeature();
	}
	public interface StationLinkSelector extends AFLinkSelector {
		List<StationInformationLink> getInfoLinks(TrafficMonitoringStation station, String returnType);
	}
	public interface RegionLinkSelector extends AFLinkSelector {
		List<StationInformationLink> getInfoLinks(RegionalHierarchy.RegionDefinition region, String returnType);
	}
	public interface RouteLinkSelector extends AFLinkSelector {
		List<StationInformationLink> getInfoLinks(String routeName);
	}
	public interface CityLinkSelector extends AFLinkSelector {
		List<StationInformationLink> getInfoLinks(UrbanArea city, String returnType);
	}
	public class StationInformationLink implements Comparable<StationInformationLink> {
		public long date;
		public String param;
		public String label;
		public String linkToURL;
		@Override
		public int compareTo(StationInformationLink arg0) {
			if (this.date > arg0.date)
				return 1;
			else if (arg0.date > date)
				return -1;
			else
				return 0;
		}
	}
}
