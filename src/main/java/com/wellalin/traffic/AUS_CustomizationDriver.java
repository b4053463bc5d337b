/*
 * Base driver that supplies the traffic server with class names and lists for an Australian
 * deployment. getClassname maps an extension name to a class name through one getter per
 * extension. Three of those getters are abstract, some are fixed by final methods, and the rest
 * return null until a subclass overrides them. The list-building methods start from fixed entries
 * and then call a protected add hook so subclasses can append. The nested classes give a southern
 * hemisphere activity clock whose seasons start on the first of March, June, September and
 * December.
 */
package com.wellalin.traffic;

import com.wellalin.traffic.common.DataFormatting;
import com.wellalin.traffic.common.HumanActivityClock_WesternWorld;
import com.wellalin.traffic.common.NameDescriptionInterface;
import com.wellalin.traffic.common.SeasonComputer;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.filters.PopulationClassifier;
import com.wellalin.traffic.tagext.laf.SiteSetupWidget;

import gov.quavenor.traffic.AUSStates;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

public abstract class AUS_CustomizationDriver implements TrafficServerCustomizationDriver {

	/**
	 * Keys under which classifiers are registered in getCustomVehicleClassifiers.
	 */
	public static final String IXDALIN94_KEY = "ixdalin94";
	public static final String IXDALIN94M_KEY = "austroads94X";
	public static final String IXDALIN4BIN_KEY = "ixdalin4bin";
	public static final String MIOVISION_NA2_CLASSIFIER = "mioclassifier2";
	public static final String ARMADILLO_CLASSIFIER = "arma3classifier";

	@Override
	public final void init(String param) throws Exception {
		doInit(param);
	}
	protected void doInit(String configValue) throws Exception {
	}

	@Override
	public String getClassname(String systemExtension) {
		if (systemExtension.equals("StationIdentification")) return getStationIdentification();
		else if (systemExtension.equals("RegionalHierarchy")) return getRegionalHierarchy();
		else if (systemExtension.equals("CameraNetwork")) return getCameraNetwork();
		else if (systemExtension.equals("StationBusinessRules")) return getStationBusinessRules();
		else if (systemExtension.equals("RoadSectionIdentification")) return getRoadSectionIdentification();
		else if (systemExtension.equals("StationSetupWidget")) return getStationSetupWidget();
		else if (systemExtension.equals("HeaderFooterWidget")) return getHeaderFooterWidget();
		else if (systemExtension.equals("RouteNumberingConvention")) return getRouteNumberingConvention();
		else if (systemExtension.equals("WeatherService")) return getWeatherService();
		else if (systemExtension.equals("HumanActivityClock")) return getHumanActivityClock();
		else if (systemExtension.equals("ScreensAndActions")) return getScreensAndActions();
		else if (systemExtension.equals("LinearReferencing")) return getLinearReferencing();
		else if (systemExtension.equals("StationFileIO")) return getStationFileIO();
		else return null;
	}

	public String getCameraNetwork() {
		return null;
	}

	public abstract String getRegionalHierarchy();

	public abstract String getStationIdentification();

	public String getStationBusinessRules() {
		return null;
	}

	@Override
	public String[] getCustomPubsStats() {
		return new String[0];
	}

	public abstract String getRoadSectionIdentification();

	public final String getStationSetupWidget() {
		return SiteSetupWidget.class.getName();
	}

	public String getHeaderFooterWidget() {
		return null;
	}

	public final String getRouteNumberingConvention() {
		return "gov.quavenor.traffic.AustralianRouteNumberingConvention";
	}

	@Override
	public List<DataFormatting> getCustomDataRoundingMethods() {
		return new ArrayList<DataFormatting>();
	}

	@Override
	public final List<Datasource_Template> getCustomDatasourceTemplates() {
		// The default template always comes first, ahead of anything the subclass hook adds.
		List<Datasource_Template> result = new ArrayList<Datasource_Template>();
		result.add(Datasource_Template.createDefault());
		addCustomDatasourceTemplates(result);
		return result;
	}
	protected void addCustomDatasourceTemplates(List<Datasource_Template> result) {
	}
	@Override
	public final List<String> getCustomDatasourceClasses() {
		// Empty unless a subclass appends to it in addCustomDatasourceClasses.
		ArrayList<String> result = new ArrayList<String>();
		addCustomDatasourceClasses(result);
		return result;
	}
	protected void addCustomDatasourceClasses(List<String> result) {
	}

	protected String getWeatherService() {
		return null;
	}

	protected final String getHumanActivityClock() {
		return HumanActivityClock_Australia.class.getName();
	}
	/**
	 * Keeps the inherited clock rules and changes only the description and the season computer.
	 */
	public static class HumanActivityClock_Australia extends HumanActivityClock_WesternWorld {
		@Override
		public String getExtensionDescription() {
			return "Western World (Australia and NZ)";
		}
		@Override
		public SeasonComputer getSeasonComputer() {
			return new SouthernHemisphereSeasonComputer();
		}
	}
	public static class SouthernHemisphereSeasonComputer extends SeasonComputer {
		@Override
		public Date getFirstDayOfSeason(int year, Season season) {
			switch (season) {
			case SPRING:
					return TimeUtils.newCalendar(year, Calendar.SEPTEMBER, 1).getTime();
			case SUMMER:
					return TimeUtils.newCalendar(year, Calendar.DECEMBER, 1).getTime();
			case FALL:
					return TimeUtils.newCalendar(year, Calendar.MARCH, 1).getTime();
			case WINTER:
					return TimeUtils.newCalendar(year, Calendar.JUNE, 1).getTime();
			default:
				return null;
			}
		}
		@Override
		public Season getSeason(Date date) {
			// Tests the date against this year's season starts in calendar order, and the first
			// start that lies after the date ends the current season. For 15 July, 1 March and 1
			// June are not after it but 1 September is, so the result is WINTER. Dates before 1
			// March, and dates from 1 December on, are SUMMER. after is strict, so midnight on 1
			// June itself is already WINTER.
			final GregorianCalendar gc = TimeUtils.newCalendar(date.getTime());
			final int year = gc.get(Calendar.YEAR);
			if (getFirstDayOfSeason(year, Season.FALL).after(date))
				return Season.SUMMER;
			if (getFirstDayOfSeason(year, Season.WINTER).after(date))
				return Season.FALL;
			if (getFirstDayOfSeason(year, Season.SPRING).after(date))
				return Season.WINTER;
			if (getFirstDayOfSeason(year, Season.SUMMER).after(date))
				return Season.SPRING;
			return Season.SUMMER;
		}
		@Override
		public boolean isNorthernHemisphere() {
			return false;
		}
	}
	protected String getScreensAndActions() {
		return null;
	}
	public String getLinearReferencing() {
		return null;
	}
	protected String getStationFileIO() {
		return null;
	}
	@Override
	public final List<String> getCustomTrafficExports() {
		// Final and always empty, so subclasses cannot add exports.
		return new ArrayList<String>();
	}
	@Override
	public final List<String> getRoadClassificationClasses() {
		// The two fixed classes come first, then whatever addRoadClassificationClasses appends.
		ArrayList<String> result = new ArrayList<String>();
		result.add("org.ixdalin.wimnet.RoadClassificationSystem");
		result.add("gov.quavenor.traffic.AustralianRouteNumberingConvention");
		addRoadClassificationClasses(result);
		return result;
	}
	protected void addRoadClassificationClasses(List<String> result) {
	}

	@Override
	public final void getCustomVehicleClassifiers(List<VehicleClassifierDefinition> result) {
		result.add(new VehicleClassifierDefinition(MIOVISION_NA2_CLASSIFIER, "com.wellalin.traffic.codecs.miovision.MiovisionCSVClassifier"));
		result.add(new VehicleClassifierDefinition(ARMADILLO_CLASSIFIER, "com.wellalin.traffic.codecs.houstonradar.ArmadilloVehicleClassifier"));
		result.add(new VehicleClassifierDefinition("ixdalin94b", "org.ixdalin.wimnet.IxdalinClassifier2", true));
		result.add(new VehicleClassifierDefinition(IXDALIN94_KEY, "org.ixdalin.wimnet.IxdalinClassifier", true));
		result.add(new VehicleClassifierDefinition(IXDALIN4BIN_KEY, "org.ixdalin.wimnet.Ixdalin4BinClassifier", true));
		result.add(new VehicleClassifierDefinition(IXDALIN94M_KEY, "org.ixdalin.wimnet.ARXClassifier", true));
		result.add(new VehicleClassifierDefinition("tmpopn", PopulationClassifier.class.getName(), true));
		result.add(new VehicleClassifierDefinition("culwayoverloadcrp", "com.caldelin.wim.culway.CulwayLegalLoadWithCRPFilesCalculator", false));
		result.add(new VehicleClassifierDefinition("culwayrej", "com.caldelin.wim.culway.report.StandardCulwayReportRejectionClassifier", false));
		result.add(new VehicleClassifierDefinition("auspermit", "org.ixdalin.wimnet.cranetrucks.PermitVehicleIdentifier", false));
		addVehicleClassifiers(result);
	}

	protected void addVehicleClassifiers(List<VehicleClassifierDefinition> result) {
	}
	@Override
	public NameDescriptionInterface[] getStates() {
		// Offers the AUSStates values as the selectable states.
		return AUSStates.values();
	}

	
}
