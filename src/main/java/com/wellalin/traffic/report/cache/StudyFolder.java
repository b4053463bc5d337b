/*
 * Manages one user's studies, which are content items under the content-management topic
 * "studyfolder", and tracks a single current study in memory. The constructor creates a per-user
 * cache directory. setCurrentStudy or addStudy must run before any method that goes through
 * getCurrentStudy, since that throws when nothing is selected. Report names come from the separate
 * "reportindex" topic. UI tab and ready levels live in an in-memory map of strings.
 */
package com.wellalin.traffic.report.cache;

import bias.app.contman.ContentKey;
import bias.app.contman.ContentManagementService;
import bias.app.contman.WebContent;
import bias.app.contman.WebContentList;
import bias.security.User;

import com.wellalin.traffic.ThrowWimnetException;
import com.wellalin.traffic.WimnetWebHelper;
import com.wellalin.traffic.common.SiteGroup;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.report.ReportResult;
import com.wellalin.traffic.report.ReportResultList;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * @full studyfolder is something like a folder on a disk, but now in the internet on your favorite computer wizard
 * a studyfolder contains studies, each study can contain many reports
 */


public class StudyFolder {

	private ReportCache cache;
	private HashMap keys;

	/**
	 * Maps a state name to its level, stored as a decimal string.
	 */
	private HashMap states;

	/**
	 * Null until setCurrentStudy or addStudy runs; removeCurrentStudy sets it back to null.
	 */
	private Study currentStudy;

	private User user;
	
	// tabs
	public final static String TAB_STATE 	= "_tab";
	/**
	 * Levels kept under TAB_STATE. getState gives 0 for an unset name, so TAB_STUDY is the
	 * default.
	 */
	public final static int TAB_STUDY		= 0;
	public final static int TABE_READY		= 1;
	public final static int TAB_OPTION		= 2;

	// ready state
	public final static String READY_STATE 	= "_ready";
	/**
	 * Levels kept under READY_STATE; READY_LOCATION is the default for the same reason.
	 */
	public final static int READY_LOCATION 	= 0;
	public final static int READY_REPORT 	= 1;
	
	/**
	 * Key part on a study's content item that holds the next id countId hands out.
	 */
	private final String KEY_GENERATOR = "gen_id";
	private String cacheDir;
	
	private ContentManagementService service;

	/**
	 * Plain concatenation, so cacheDir must end with a separator: "/cache/" and user "u1" give
	 * "/cache/u1/". The boolean from mkdirs is ignored, so an existing directory passes silently.
	 */
	public StudyFolder(String cacheDir, ReportCache cache, User theUser) throws Exception{
		this.cacheDir = cacheDir + theUser.getName() + "/";
		new File(this.cacheDir).mkdirs(); // create this user their own directoru

		this.cache = cache;
		
		this.states = new HashMap();
		
		this.user = theUser;

	}
	
	// groups

	private String getPrivateGroupPath (String groupname){
		// The group "north" maps to the user's directory plus "sg_north.txt".
		return this.cacheDir+"sg_"+groupname+".txt";
	}

	/**
	 * Reads the group by name from the Wimnet service's site-group store.
	 */
	public SiteGroup getPrivateGroup(String groupname) throws Exception{
		SiteGroup result = WimnetWebHelper.getWimnetService().getPs().getPsSitegroup().getSiteGroup(groupname);
		return result;
	}
	
	// studies

	private Study getCurrentStudy() throws Exception{
		// Throws through the helper when nothing is selected, so callers get an exception rather
		// than null.
		if (currentStudy==null) ThrowWimnetException.noStudySelected();
		return currentStudy;
	}

	public void setCurrentStudy (int studyid) throws Exception{
		
		// Loads the item and its stored bytes. Without bytes the study starts with an empty result
		// list; otherwise the bytes are decoded into results.
		WebContent content = this.getService().getContentItem(this.getTopicId(),studyid);
		byte [] bytes = this.getService().getData(this.getTopicId(), content.getId());

		if (bytes == null) this.currentStudy=new Study(content);
		else this.currentStudy=new Study(content,bytes);
	}
	
	/**
	 * Turns the no-study exception from getCurrentStudy into false.
	 */
	public boolean hasSelectedStudy(){
		try{
			this.getCurrentStudy();
			return true;
		}catch (Exception ex){}
		
		return false;
	}

	/**
	 * Missing names give 0; a stored value that is not numeric makes parseInt throw.
	 */
	public int getState ( String stateLevel ) {
		String state = (String)this.states.get(stateLevel);
		if (state != null){
			return Integer.parseInt(state);
		}else return 0;
	}

	public void setState (String state, int stateLevel ){
		this.states.put(state,String.valueOf(stateLevel));
	}

	public String getStudyTitle (int studyid ) throws Exception{
		return this.getService().getContentItem(this.getTopicId(), studyid).getHeading();
	}

	public java.util.Iterator getAvailableStudies() throws Exception{
		// search on key
		ContentKey searchKey = new ContentKey();
		// Only studies whose _owner key part equals this user's name are found.
		searchKey.addPart("_owner", user.getName());
		WebContentList list = this.getService().search(this.getTopicId(), searchKey, Integer.MAX_VALUE);
		list.sortByHeading(true);
		// The ids go into a HashSet, whose iteration order does not follow the heading sort above.
		Set result = new HashSet();
		for (int i=0;i<list.size();i++) result.add(list.getContent(i).getId());
		return result.iterator();
	}

	/**
	 * get reportresults from a certain study depending on a reportid
	 */
	public ReportResultList getByReportID(String reportid) throws Exception{
		ReportResultList major = this.getCurrentStudy().getResults();
		ReportResultList result = new ReportResultList ();

		for (int i=0;i<major.size();i++){
			ReportResult minor = major.get(i);
			this.debug(minor.getReportName());
			// Matching ignores case. A result whose name comparison throws, for example on a null
			// name, is skipped by the empty catch.
			try{
				if (minor.getReportName().equalsIgnoreCase(reportid)) result.add (minor);
			}catch (Exception ex){};
		}

		return result;
	}
	
	/**
	 * @param locid the logging position's id
	 * @return the client id of the logging position
	 */
	public String getLocationClientID (int locid) throws Exception{
		return WimnetWebHelper.getWimnetService().getPs().getPsSite().getLoggingPosition(locid).getClientID();
	}

	public java.util.Iterator getReportIDs() throws Exception{
		HashSet result = new HashSet();

		// Gathers each distinct report name across the current study's results; duplicates
		// collapse in the set.
		ReportResultList major = this.getCurrentStudy().getResults();

		for (int i=0;i<major.size();i++){
			ReportResult minor = major.get(i);
			result.add(minor.getReportName());
			this.debug(minor.getReportName());
		}

		return result.iterator();
	}

	public String getReportName (String id) throws Exception{
		WebContentList items = this.getReportContent();

		for (int i=0;i<items.size();i++){
			// Returns the info key part of the first reportindex item whose name matches id
			// ignoring case, or null when none matches.
			if (items.getContent(i).getName().equalsIgnoreCase(id)) return items.getContent(i).getKey().getPart("info");
		}

		return null;
	}

	public String getDescription() throws Exception{
		return this.getCurrentStudy().getDescription();
	}
	
	public String getDescription(int studyid) throws Exception{
		return this.getService().getContentItem(this.getTopicId(),studyid).getDescription();
	}

	public int addStudy (String heading, String description, boolean setAsCurrent) throws Exception{
		return this.addStudy (heading, description, new ReportResultList(), setAsCurrent);
	}

	public int addStudy (String heading, String description, ReportResultList results, boolean setAsCurrent) throws Exception{
		WebContent study = new WebContent ();
		study.setName(heading);
		study.setDescription(description);
		study.setOwner(this.user.getName());
		study.setDate(new Date(TimeUtils.now(true)));
		// The id returned by put is written back onto the content before it seeds the Study, so
		// the Study's id matches the stored item.
		int id = this.getService().put(this.getTopicId(),study);
		study.setId(id);

		// The new study becomes current with the given results, and is then saved.
		this.currentStudy = new Study(study, results);
		this.getCurrentStudy().save();
		
		return id;
	}

	public void addResult (String key, String desc) throws Exception {
	}

	public void addResult (ReportResult result, String desc) throws Exception{
		// Tags the result with the description before adding it to the current study.
		result.setInfo(desc);
		this.getCurrentStudy().addResult(result);
		this.getCurrentStudy().save();
	}

	public void addResults (ReportResultList result, String desc) throws Exception{

		// Every result in the list gets the same description before the whole list is added.
		for (int i=0;i<result.size();i++){
			result.get(i).setInfo(desc);
		}
		this.getCurrentStudy().addResults(result);
		this.getCurrentStudy().save();
	}

	public void removeStudy(int id) throws Exception{
		// Deletes only the content item. A current study with the same id stays selected.
		this.getService().deleteContentItem(this.getTopicId(), id);
	}

	public void removeCurrentStudy() throws Exception{
		this.getCurrentStudy().delete();
		// Cleared after delete, so later study calls throw until another study is selected.
		this.currentStudy = null;
	}

	public void removeResult (ReportResult result) throws Exception{
		this.getCurrentStudy().removeResult(result);
		this.getCurrentStudy().save();
	}

	public void removeResult (int id) throws Exception{
		this.getCurrentStudy().save();
	}


	public void removeResults (ReportResultList result) throws Exception{
		this.getCurrentStudy().removeResults(result);
		this.getCurrentStudy().save();
	}

	private WebContentList getReportContent() throws Exception{
		// The reportindex topic is looked up by name on every call.
		int topicid = this.getService().getTopic("reportindex").getId();
		return this.getService().search(topicid);
	}

	private ReportCacheItemList filter ( ReportCacheItemList reports ){
		ReportCacheItemList newList = new ReportCacheItemList ();
		for (int i=0;i<reports.size();i++){
			try{
				if (this.keys.get(reports.get(i).getKey())!=null) newList.add(reports.get(i));
			}catch (Exception ex){}
		}

		return newList;
	}

	/**
	 * filter accepts only those report headings that have results in the current study
	 */
	private Set filter (WebContentList reportnames)throws Exception{
		HashSet subList = new HashSet();

		for (int i=0;i<reportnames.size();i++){
			if (this.getByReportID(reportnames.getContent(i).getHeading()).size()>0) subList.add(reportnames.getContent(i).getHeading());
		}

		return subList;
	}
	
	private ContentManagementService getService() throws Exception{
		// Fetched once from the Wimnet application's services and then reused.
		if (this.service==null){
			this.service = WimnetWebHelper.getWimnetService()
					.getApplication().getServices().getContentManagementService();
		}
		return this.service;
	}
	
	/**
	 * @return topic id for a wimnet study (this folder)
	 * @throws Exception
	 */
	private int getTopicId () throws Exception{
		// The studyfolder topic is looked up by name on every call.
		return this.getService().getTopic("studyfolder").getId();
	}

	/**
	 * @return the next available key for a study's result attached to the study
	 */
	private synchronized int countId() throws Exception{
		WebContent cont = this.getService().getContentItem(this.getTopicId(), this.getCurrentStudy().getId());
		int result = 0;
		try{
		// A missing or non-numeric counter counts as 0. A stored 4 returns 4 and writes 5 back to
		// the item.
		result = Integer.parseInt(cont.getKey().getPart(this.KEY_GENERATOR));
		}catch (Exception e){}
		cont.getKey().addPart(this.KEY_GENERATOR, result+1);
		this.getService().update(this.getTopicId(),cont);

		return result;
	}

	/**
	 * Writes to standard output, prefixed with the runtime class.
	 */
	private void debug(String s){
		System.out.println(this.getClass()+" "+ s);
	}
}
