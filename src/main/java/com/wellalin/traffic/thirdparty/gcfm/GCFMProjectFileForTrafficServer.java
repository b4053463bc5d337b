package com.wellalin.traffic.thirdparty.gcfm;

import com.wellalin.traffic.actions.upload._SiteListener;
import com.wellalin.traffic.common.SiteGroup;
import com.wellalin.traffic.common.StationGroupCategory;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.common.TrafficSurveyProject;

import solvedex.domod.GCFMProjectFile;
import solvedex.traffic.formats.RawTrafficDataPlusFilename;

import java.util.ArrayList;
import java.util.List;

/**
 * Project file whose survey project is keyed by the numeric project id.
 */
public class GCFMProjectFileForTrafficServer extends GCFMProjectFile { 
	final public TrafficSurveyProject surveyProject;
	

	/** attempt to derive ID from file name: just chop off at the first occurrence of ".gcp" in the name and make the preceding part the id*/
	public static String getIDFromFileName( String gcpFilename ) {
		// Matching ignores case but the returned part keeps its original case, e.g. "1234.GCP"
		// gives "1234"; null means the name holds no ".gcp".
		final int pos = gcpFilename.toLowerCase().indexOf(".gcp");
		
		if( pos > -1 )
			return gcpFilename.substring(0, pos);
		
		return null;
	}
	
	public GCFMProjectFileForTrafficServer( String projectID ) {
		// projectID must parse as a long; otherwise NumberFormatException is thrown before the
		// site group is built.
		super( Long.parseLong(projectID) );
		
		SiteGroup sg = new SiteGroup();
		// The id doubles as the site group name, and the site group's description follows setName
		// below.
		sg.setName(projectID);
		sg.setCategory(StationGroupCategory.job);
		surveyProject = new TrafficSurveyProject(sg);
	}
	
	public String projectID() {
		return surveyProject.getSurveyProjectId();
	}
	@Override
	public void setName(String value) {
		super.setName(value);
		this.surveyProject.getStationGroup().setDescription(value);
	}
	@Override
	public void setDescription(String value) {
		super.setDescription(value);
	}
	
	/**
	 * Each call wraps the data in new station objects, so mappings set on an earlier result are
	 * not kept.
	 */
	public List<GCFMProjectFileStation> rawFiles(){
		List<GCFMProjectFileStation> result = new ArrayList<GCFMProjectFileStation>();
		
		for( GCFMProjectData d : this )
			result.add(new GCFMProjectFileStation(d));
		
		return result;
	}

	public static class GCFMProjectFileStation {
		final public GCFMProjectData p;
		
		/** attribute to map the file to an existing project site.  */
		public TrafficMonitoringStation existingStation;
		
		/** attribute to map the file to a potentially new project site. */
		public _SiteListener.StationImport_OneResult stationCreatedResult;
		
		public SiteGroup regionGroup;
		
		public GCFMProjectFileStation(GCFMProjectData p) {
			this.p = p;
		}

		public RawTrafficDataPlusFilename gcf() {
			return p.t;
		}
	}

	/**
	 * Apply name, description, category link from project site group to a new site group
	 * */
	public void applyProjectGroup(SiteGroup group) {
		group.setName(surveyProject.getSurveyProjectId());
		group.setDescription(surveyProject.getDescription());
		group.setCategory(surveyProject.getStationGroup().getCategory());
	}
}
