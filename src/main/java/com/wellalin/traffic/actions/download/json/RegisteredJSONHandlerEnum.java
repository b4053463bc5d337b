/*
 * Registers every JSON service under a short ID: each constant's name is the ID, and its
 * createHandler override builds a handler for that service. HelpJSON walks values() to list all
 * services under these names in declaration order, so reordering constants reorders the help
 * output and renaming one changes its published ID. The help, mepdg, primaryregions,
 * pubannualsummary and wimqc entries build the handlers shown alongside this enum.
 */
package com.wellalin.traffic.actions.download.json;

import com.wellalin.traffic.WimnetWebHelper;

public enum RegisteredJSONHandlerEnum
{
	/**
	 * Every call returns a new handler instance; no handler is shared between calls.
	 */
	help { public TrafficServerJSONHandler createHandler() { return new HelpJSON(); }},
	mepdg { public TrafficServerJSONHandler createHandler() { return new MEPDGResultJSON(); }},
	datasources { public TrafficServerJSONHandler createHandler() { return new DatasourcesJSON(); }},
	datasourcesurveyanalysis { public TrafficServerJSONHandler createHandler() { return new DatasourceSurveyAnalysisJSON(); }},
	viewstation { public TrafficServerJSONHandler createHandler() { return new ViewStationJSON(); }},
	viewstationgroup { public TrafficServerJSONHandler createHandler() { return new ViewStationGroupJSON(); }},
	stationsingroup { public TrafficServerJSONHandler createHandler() { return new StationsInGroupJSON(); }},
	stationfinder { public TrafficServerJSONHandler createHandler() { return new StationFinderJSON(); }},
	stationsnear { public TrafficServerJSONHandler createHandler() { return new StationsNearJSON(); }},
	closestsurvey { public TrafficServerJSONHandler createHandler() { return new ClosestSurveyJSON(); }},
	stationiwviewstation { public TrafficServerJSONHandler createHandler() { return new StationWizardJSON(); }},
	surveyvolumequery { public TrafficServerJSONHandler createHandler() { return new SurveyVolumeQueryJSON(); }},
	primaryregions { public TrafficServerJSONHandler createHandler() { return new PrimaryRegionsQueryJSON(); }},
	routes { public TrafficServerJSONHandler createHandler() { return new RoutesQueryJSON(); }},
	cities { public TrafficServerJSONHandler createHandler() { return new CitiesQueryJSON(); }},

	codes { public TrafficServerJSONHandler createHandler() { return new CodeTableJSON(); }},
	pubannualsummary { public TrafficServerJSONHandler createHandler() { return new PublicationsAnnualSummaryJSON(); }},
	stationrefinfo { public TrafficServerJSONHandler createHandler() { return new StationRefInfoJSON(); }},
	/**
	 * Same factory pattern, written out with an explicit override.
	 */
	tsinstance
	{ 
		@Override
		public TrafficServerJSONHandler createHandler()
		{
			return new TrafficServerInstanceQueryJSON();
		}
	},

	/**
	 * The constructor argument is read from the running service's compatibility settings at each
	 * creation, not fixed when the enum loads.
	 */
	surveyprojects { public TrafficServerJSONHandler createHandler() { return new SurveyProjectsJSON(WimnetWebHelper.getWimnetService().getCompatibility().shouldFixBug(2194)); }},
	surveyprojectsmesc { public TrafficServerJSONHandler createHandler() { return new SurveyProjectsMESCJSON(); }},
	pubannualgcfm { public TrafficServerJSONHandler createHandler() { return new GroupTrafficDataAsImportGCFMScript(); }},
	ccsvalidationgcfm { public TrafficServerJSONHandler createHandler() { return new CCSValidationAsImportGCFMScript(); }},
	surveysinyeargcfm { public TrafficServerJSONHandler createHandler() { return new SurveysInYearAsImportGCFMScript(); }},
	surveysinregiongcfm { public TrafficServerJSONHandler createHandler() { return new SurveysInRegionAsImportGCFMScript(); }},
	userssurveyprojects { public TrafficServerJSONHandler createHandler() { return new UsersSurveyProjectsJSON(); }},
	surveysinproject { public TrafficServerJSONHandler createHandler() { return new SurveysInProjectJSON(); }},
	surveysinregion { public TrafficServerJSONHandler createHandler() { return new SurveysInProjectJSON(); }},

	templateresults { public TrafficServerJSONHandler createHandler() { return new TemplateResultFilesJSON(); }},
	organizations { public TrafficServerJSONHandler createHandler() { return new CobrandJSON(); }},
	wimqc { public TrafficServerJSONHandler createHandler() { return new MonthlyQCWIM(); }};


	/**
	 * Abstract, so each constant must supply its own body; a constant added without one does not
	 * compile.
	 */
	public abstract TrafficServerJSONHandler createHandler();
}
