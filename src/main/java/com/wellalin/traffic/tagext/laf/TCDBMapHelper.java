/*
 * Maps each kind of traffic map page to a strategy that fills a list of station symbols and, when
 * a screen controller is given, sets that screen's subtitle. Callers pick a MapType constant and
 * call addSymbols with a key string. The key's meaning depends on the constant: a link URL, a
 * group or datasource name, a numeric id or a comma-separated list. Each constant looks its data
 * up through the shared service from WimnetWebHelper.getWimnetService() and appends
 * MapStationSymbol objects to the caller's list. The constants also carry a sidebar width and two
 * optional script names kept for callers.
 */
package com.wellalin.traffic.tagext.laf;

import bias.security.User;

import com.wellalin.traffic.ApplicationFeature;
import com.wellalin.traffic.CustomTrafficCameraNetwork;
import com.wellalin.traffic.ExternalLink;
import com.wellalin.traffic.ExternalLinkLocationType;
import com.wellalin.traffic.TrafficCameraIndex;
import com.wellalin.traffic.TrafficCameraView;
import com.wellalin.traffic.TrafficMapExtensions;
import com.wellalin.traffic.UnitFormatter;
import com.wellalin.traffic.WimnetWebHelper;
import com.wellalin.traffic.actions.importwizard.ImportJob;
import com.wellalin.traffic.actions.importwizard.ImportMetaData;
import com.wellalin.traffic.common.LoggingPosition;
import com.wellalin.traffic.common.SiteGroup;
import com.wellalin.traffic.common.StationList;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.mepdg.CombinationMetaData;
import com.wellalin.traffic.mepdg.FileDataIndex;
import com.wellalin.traffic.processor.DataSource;
import com.wellalin.traffic.ps.PsSiteSearchKey;
import com.ixnovia.io.StringTool;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Iterator;
import java.util.List;

public class TCDBMapHelper {
	/**
	 * Each constant passes (sidebar width, init script name, station-click script name) to the
	 * constructor and overrides addSymbols; a null name means that constant has none.
	 */
	public enum MapType {
		WebMap(0, null, null) {
			@Override
			public void addSymbols(User user, String WEB_MAP, CentralScreenController csc,
					HttpServletRequest request, List<MapStationSymbol> result)
					throws Exception {
				// The key is treated as a link URL and matched against the custom links of the
				// arcgisonline type; no symbols are added, only the subtitle when a link is found.
				ExternalLink el = WimnetWebHelper.getWimnetService().getCustomLinks().getLinkFromURL(ExternalLinkLocationType.arcgisonline, WEB_MAP);
				if (el != null && csc != null) {
					csc.setScreenSubtitle(el.getDescription());
				}
			}
        },
		SymbologyFromGroup(0, "initSymbologyFromGroupMap", "clickedStation") {
            @Override
            public void addSymbols(User user, String groupName, CentralScreenController csc,
            		HttpServletRequest request,
                    List<MapStationSymbol> result)
                    throws Exception {
                // The key is a site group name, and that group's description becomes the subtitle.
                SiteGroup stationGroup = WimnetWebHelper.getWimnetService().getPs().getPsSitegroup().getSiteGroup(groupName);
                WimnetWebHelper.getWimnetService().getPs().getPsSitegroup().getStationStationGroups(groupName, true);
                
                if (csc != null) {
                    csc.setScreenSubtitle(stationGroup.getDescription());
                }
            }
        },
        StationGroup(0, "initStationGroupMap", null) {
			@Override
			public void addSymbols(User user, String groupName, CentralScreenController csc,
					HttpServletRequest request,
					List<MapStationSymbol> result)
					throws Exception {
				// A null group name skips every lookup, leaving both the subtitle and the result
				// list untouched.
				if (groupName != null) {
    				SiteGroup sg = WimnetWebHelper.getWimnetService().getPs().getPsSitegroup().getSiteGroup(groupName);
    				
    				StationList stations = new StationList();
    				WimnetWebHelper.getWimnetService().getPs().getPsSite().getStations(PsSiteSearchKey.BY_STATIONGROUP, groupName, false, false, -1, stations);
    				
    				if (csc != null) {
    					csc.setScreenSubtitle(sg.getDescription());
    				}
				}
			}
		},
        ShortTermSurvey(600, "initDatasourceAnalysisMap", "clickedStationDS") {
			@Override
			public void addSymbols(User user, String datasourceName, CentralScreenController csc,
					HttpServletRequest request,
					List<MapStationSymbol> result)
					throws Exception {
				// The key is a datasource name, and the subtitle is its description prefixed with
				// "Analyzing ".
				DataSource ds = WimnetWebHelper.getWimnetService().getDataloader().getDataSource(datasourceName);

				if (csc != null) {
					csc.setScreenSubtitle("Analyzing " + ds.getProps().getDescription());
				}

				// add the markers
				List<ShortTermSurveyAnalysisTable.SurveyAnalysisId> saRecs = ShortTermSurveyAnalysisTable.getSurveyAnalysisRecsFromCache(user, datasourceName);
				// One symbol per cached survey-analysis record for this user and datasource, in
				// list order.
				for (ShortTermSurveyAnalysisTable.SurveyAnalysisId said : saRecs) {
					result.add(new MapStationSymbol(said));
				}
			}
		},
        AnnualPubMap(0,  "initSymbolsMap", null) {
			@Override
			public void addSymbols(User user, String KEY, CentralScreenController csc, 
					HttpServletRequest request,
					List<MapStationSymbol> result)
					throws Exception {
			}
		},
        GeoJSON(0,  "initSymbolsMap", null) {
			@Override
			public void addSymbols(User user, String KEY, CentralScreenController csc, 
					HttpServletRequest request,
					List<MapStationSymbol> result)
					throws Exception {
				request.getParameter("_filename");
			}
		}, 
        Cameras(0,  "initSymbolsMap", "clickedCameraNear") {
			@Override
			public void addSymbols(User user, String KEY, CentralScreenController csc, 
					HttpServletRequest request,
					List<MapStationSymbol> result)
					throws Exception {

				// All camera indexes of the configured network are visited in order, and each
				// camera of each index becomes one symbol.
				CustomTrafficCameraNetwork camNetwork = WimnetWebHelper.getWimnetService().getApplicationCustomizationFactory().getCameraNetwork();

				for (int i = 0; i < camNetwork.getNumberOfIndexes(); i++) {
					TrafficCameraIndex tci = camNetwork.getCameraIndex(i, true);
					
					// As in the other variants, the subtitle is set only when a controller is
					// given.
					if (i == 0 && csc != null) {
						// show the credit of the first camera index as subtitle
						csc.setScreenSubtitle(tci.credit);
					}

					// The counter restarts at 0 for every index, so generated ids are unique only
					// within one index: two cameras in index 0 and one in index 1 get 0, 1 and 0.
					int fake_siteid = 0;

					for (Iterator<TrafficCameraView> it = tci.getCameras(); it.hasNext();) {
						result.add(new MapStationSymbol(it.next(), fake_siteid++));
					}
				}
			}
		}, 
		SFQuery(0, "initStationGroupMap", null) {
			@Override
			public void addSymbols(User user, String sfQueryID,
					CentralScreenController csc, HttpServletRequest request,
					List<MapStationSymbol> result) throws Exception {
				// The key is a stored site-finder query id; running it yields a private station
				// group whose stations are then fetched.
				SiteFinderHelper sfh = SiteFinderHelper.execFromStoredQuery(user, sfQueryID);
				StationList stations = new StationList();
				WimnetWebHelper.getWimnetService().getPs().getPsSite().getStations(PsSiteSearchKey.BY_STATIONGROUP, sfh.getPrivateStationGroupName(), false, false, -1, stations);
				if (csc != null) {
					// The subtitle comes from the stored query's description, looked up again by
					// the same id.
					StationFinderStoredQuery.StoredQueryInfo info = StationFinderStoredQuery.getQueryInfoFromID(sfQueryID);
					csc.setScreenSubtitle(info.getDescription());
				}
			}
		},
		MEPDGCombine(0, "initSymbolsMap", null) {
			@Override
			public void addSymbols(User user, String KEY,
					CentralScreenController csc, HttpServletRequest request,
					List<MapStationSymbol> result) throws Exception {
				// The key must be a decimal integer combination id; anything else throws
				// NumberFormatException before any lookup or subtitle change.
				int combID = Integer.parseInt(KEY);
				CombinationMetaData combData = WimnetWebHelper.getWimnetService()
						.getMEPDG()
						.readCombinationData(combID);
				
                if (csc != null) {
                    csc.setScreenSubtitle(combData.infoDesc);
                }
                
				StationList combStations = new StationList();
				WimnetWebHelper.getWimnetService().getPs().getPsSite().getStations(PsSiteSearchKey.BY_SITEIDLIST,
						combData.getSiteIDs(),
						false, false, -1, combStations);
				convertMEPDG(combData, combStations, result);
			}

			// Appends one green symbol per station in station-list order; a station gets year and
			// lane info only when the combination has file data for its id and that data's
			// location id matches one of the station's logging positions.
			void convertMEPDG(CombinationMetaData combData, StationList stns, List<MapStationSymbol> result) {
				for (TrafficMonitoringStation station : stns) {
					MapStationSymbol symbol = new MapStationSymbol(station);
					result.add(symbol);
					
					symbol.symbol.setSymbolColor("green");
					
					FileDataIndex fd = combData.getFileDataFromSiteID(station.getId());
					
					if (fd != null) {
						LoggingPosition lp = station.getPositionById(fd.getLocID());
						if (lp != null) {
							// add year and lane id
							symbol.addInfo(fd.year, "Lane", lp.getLaneAsInt());
						}
					}
				}
			}
			
		}, 
		
		AppFeature(0, "initSymbolsMap", "clickedAppFeatureSymbol") {
			@Override
			public void addSymbols(User user, String mapID,
					CentralScreenController csc, HttpServletRequest request,
					List<MapStationSymbol> result) throws Exception {
				// Unlike most constants this one needs a non-null request: the feature pack key
				// comes from the fp parameter and an extra map argument from param0, while the key
				// names the map within that pack.
				String fpKey = request.getParameter("fp");
				
				ApplicationFeature fp = 
						WimnetWebHelper.getWimnetService().getFeatures().getFeaturePack(fpKey);
				
				String param0 = request.getParameter("param0");
				
				TrafficMapExtensions.TrafficMapInfo mapInfo = fp.getTrafficMapExtensions().getTrafficMap(mapID, param0);
				
                if (csc != null) {
                    csc.setScreenSubtitle(mapInfo.getTitle());
                }
                
				convertFeatureTrafficMap(mapInfo, UnitFormatter.create(user), result);
			}


			// Each point the map info returns for this formatter becomes one symbol, in the order
			// returned.
			void convertFeatureTrafficMap(TrafficMapExtensions.TrafficMapInfo mapInfo, UnitFormatter uf, List<MapStationSymbol> result) {
				List<TrafficMapExtensions.TrafficMapPoint> points = mapInfo.getPoints(uf);
				for (TrafficMapExtensions.TrafficMapPoint pt : points) {
					MapStationSymbol symbol = new MapStationSymbol(pt);
					result.add(symbol);
				}
			}
			
		},
		
				
		/**
		 * The key is a comma-separated list of import job ids, and each job's stations are drawn
		 * in their own color.
		 */
		StatWiz(400, "initSymbolsMap", "clickedStatWiz") {
			@Override
			public void addSymbols(User user, String KEY,
					CentralScreenController csc, HttpServletRequest request,
					List<MapStationSymbol> result) throws Exception {
				// Seven colors are used in turn, so an eighth job wraps back to navy.
				final String colors[] = new String[] {"navy", "red", "green", "black", "purple", "orange", "yellow"};
				final String[] keys = StringTool.split(KEY, ',');
				
				int i = 0;
				int count = 0;
				// i walks the color array and wraps at its length, while count numbers the jobs
				// actually processed; null entries are skipped and advance neither. With key
				// "11,12" the jobs get navy and red, and counts 0 and 1.
				for (String k : keys) {
					if (k != null) {
						// Each entry must parse as a long, or NumberFormatException ends the call
						// with earlier jobs' symbols already in result.
						long key = Long.parseLong(k);
						ImportJob job = WimnetWebHelper.getWimnetService().getImportStationWizard().getJob(key);
						StationList wiz_stations = job.loadStations();
						ImportMetaData meta = job.loadMetaData();
						convertStationWizard(count, wiz_stations, meta, colors[i++], result);
						if (i == colors.length) i = 0;
						count++;
					}
				}
			}
			
			// Stations with id 0 take the job's count as id before the symbol is built, so the
			// station objects loaded by the job change in place; all symbols of one job share its
			// color and size 7.
			void convertStationWizard(int fake_siteid, StationList stns, ImportMetaData meta, String color, List<MapStationSymbol> result) {
				for (TrafficMonitoringStation station : stns) {
					if (station.getId() == 0) {
						station.setId(fake_siteid); // use fake local siteid key
					}
					MapStationSymbol symbol = new MapStationSymbol(station);
					symbol.symbol.setSymbolColor(color);
					symbol.symbol.setSymbolSize(7);
					result.add(symbol);
				}
			}
		},

		SurveyProgress(400, "initSymbolsMap", null) {
			@Override
			public void addSymbols(User user, String KEY,
					CentralScreenController csc, HttpServletRequest request,
					List<MapStationSymbol> result) throws Exception {
				// The key is "region" or "region,types": the first part must parse as an int, and
				// the optional second part is passed on as the survey types, or null when absent.
				String keys[] = StringTool.split(KEY, ',');
				NetworkCountScheduleDisplay ncsd = new NetworkCountScheduleDisplay(user);
				
				String surveyTypes = keys.length > 1 ? keys[1] : null;
				NetworkCountScheduleDisplay.NetworkRegionHTMLTable table = ncsd.toRegionTable(Integer.parseInt(keys[0]), surveyTypes);
				// One symbol per point of the region table, in table order.
				for (TrafficMapExtensions.TrafficMapPoint pt : table.points) {
					MapStationSymbol symbol = new MapStationSymbol(pt);
					result.add(symbol);
				}
				
                // Key "3,AB" gives "Survey Progress: 3, AB"; key "3" gives "Survey Progress: 3, ".
                if (csc != null) {
                    csc.setScreenSubtitle(
                    		"Survey Progress: " + keys[0] + ", " + (surveyTypes != null ? surveyTypes : ""));
                }
			}
		},
		Uplink(0,"initSymbolsMap", null) {
			@Override
			public void addSymbols(User user, String datasourceName, 
					CentralScreenController csc, HttpServletRequest request,
					List<MapStationSymbol> result)
					throws Exception {
				// Same steps as ShortTermSurvey: datasource lookup, "Analyzing" subtitle and one
				// symbol per cached analysis record; only the constructor values differ, with no
				// sidebar and no click name.
				DataSource ds = WimnetWebHelper.getWimnetService().getDataloader().getDataSource(datasourceName);

				if (csc != null) {
					csc.setScreenSubtitle("Analyzing " + ds.getProps().getDescription());
				}

				// add the markers
				List<ShortTermSurveyAnalysisTable.SurveyAnalysisId> saRecs = ShortTermSurveyAnalysisTable.getSurveyAnalysisRecsFromCache(user, datasourceName);
				for (ShortTermSurveyAnalysisTable.SurveyAnalysisId said : saRecs) {
					result.add(new MapStationSymbol(said));
				}
			}
        },

		TrackObjects(400, "initSymbolsMap", null) {
			@Override
			public void addSymbols(User user, String KEY,
					CentralScreenController csc, HttpServletRequest request,
					List<MapStationSymbol> result) throws Exception {
				WimnetWebHelper.getWimnetService().getSecurityBroker().getAllUserGroups(null);
			}
		}
		;
		
		/**
		 * Sidebar width given per constant; zero means no sidebar, as hasSidebar reports.
		 */
		public final int widthOfSideBar;
		public final String jscriptInit;
		/**
		 * Click script name, or null for constants that set none.
		 */
		public final String onClickStation;
		
		MapType(int wosb, String jsi, String onCs) {
			widthOfSideBar = wosb;
			jscriptInit = jsi;
			onClickStation = onCs;
		}
		
		public boolean hasSidebar() {
			return widthOfSideBar > 0;
		}

		/**
		 * Fills result only by appending, so existing entries stay. csc may be null, and then no
		 * subtitle is set; request is read only by constants that need parameters. The meaning of
		 * KEY is fixed by each constant, and lookup or parse failures propagate as exceptions.
		 */
		public abstract void addSymbols(User user, String KEY, CentralScreenController csc, HttpServletRequest request, List<MapStationSymbol> result) throws Exception;
	}	
	
}
