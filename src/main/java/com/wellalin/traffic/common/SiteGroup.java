/*
 * Holds a named group of traffic monitoring sites as a security resource, with its year, category,
 * ownership, display settings and a block of survey-scheduling fields. Almost every member is a
 * plain getter or setter over one field. The few derived answers (resource name, archived state,
 * GIS value fallback, project id lookup and size) are computed on demand from those fields.
 * Station membership is kept either as an explicit id list or, when no list is set, as a bare
 * count supplied through setSize.
 */
package com.wellalin.traffic.common;

import bias.security.Resource;

import solvedex.traffic.formats.LatLongCoordinate;

import java.util.List;

public class SiteGroup extends Resource 
{
	private static final long serialVersionUID = 1L;
	public static final String SG_PREFIX="sg_";

	private int year;
	private StationGroupCategory category;
	private boolean isPolygon, isPublic;
	private String owner;
	private String coBrand;
	private String icon;
	private String gisFieldValue;
	/**
	 * commentDescription and commentCodeTable are written only together, through
	 * setCommentInformation.
	 */
	private String commentDescription=null, commentCodeTable;
	private String surveyClientID;
	private String surveyContractorID;
	/**
	 * Public and final, so callers share and change this one coordinate object in place; it can
	 * never be replaced.
	 */
	public final LatLongCoordinate coordinate = new LatLongCoordinate();

	/**
	 * Three alternate project id slots: slots 0 and 1 hold alternative ids 1 and 2, and slot 2
	 * holds the GC project id as a decimal string.
	 */
	private final String[] surveyProjectID_Alt=new String[3];
	private String surveyDataType;
	private int surveyDurationHours;
	private long 
		surveyStartAfter, 
		surveyFinishBefore,
		surveyResultsDueBy;
	private boolean isSurveyActive;
	private String surveyReviewerAssigned;
	private String surveyQCData;
	private List<String> siteIds;
	private String polygon, purpose;
	private boolean isRegistered;
	private long archiveDate;

	/**
	 * Station count that size() uses only when siteIds is null; being transient, it is not kept by
	 * Java serialization and reads back as 0.
	 */
	private transient int countStations;

	private int rampWorkflow;
	
	
	public SiteGroup() { }

	// ############### survey methods

	public String getCommentDescription() {
		return this.commentDescription;}

	public void setCommentInformation(String description, String code_table) {
			this.commentDescription=description;
			this.commentCodeTable=code_table;
		}

	public String getCommentCodeTable() {
		return commentCodeTable;}

	public String getPurpose() { return purpose;}
	public void setPurpose(final String value) { this.purpose=value;}

	public String getSurveyQCData() {
		return surveyQCData;}

	public void setSurveyQCData(final String value) {
		this.surveyQCData=value;}

	@Override
	public String getResourcename() { 
		// The resource name is the group name with SG_PREFIX in front, so a group named north is
		// known as the resource sg_north.
		return SG_PREFIX+getName();}




	public int getYear() { 
		return year;}
	public void setYear(int value) { 
		year=value;}
	public boolean hasYear() {
		// A year of zero or below counts as no year set.
		return year>0;}
	public long getArchiveDate() {
		return archiveDate;}
	public void setArchiveDate(long value) {
		archiveDate=value;}
	public boolean isArchived() {
		// Zero means not archived; any other value, including a negative one, marks the group as
		// archived.
		return archiveDate!=0;}

	public StationGroupCategory getCategory() {
		return category;}
	public String getCategoryAsString() {
		return category==null?null:category.toString();}
	public void setCategory(StationGroupCategory cat) {
		category=cat;}

	public boolean isPolygon() { 
		return isPolygon;}
	public void setIsPolygon(boolean value) { 
		isPolygon=value;}
	public String getPolygon() { 
		return polygon;}
	public void setPolygon(String value) { 
		polygon=value;}
	public boolean isPublic() { 
		return isPublic;}
	public boolean isPrivate() {
		return !isPublic();}
	public void setIspublic(boolean value) { 
		isPublic=value;}
	
	public String getOwner() { 
		return owner;}
	public void setOwner(String value) { 
		owner=value;}
	
	public String getCoBranding() { 
		return coBrand;}
	public void setCoBranding(String value) { 
		coBrand=value;}
	
	public String getIcon() { 
		return icon;}
	public void setIcon(String value) { 
		icon=value;}

	public String getGISFieldValue(boolean useDescriptionAsDefault) { 
		// An explicit GIS value wins; otherwise the inherited description is returned only when
		// the caller asks for that default, else null.
		return gisFieldValue!=null?
				gisFieldValue:
				useDescriptionAsDefault?
					getDescription():
					null;}
	
	public void setGISFieldValue(String value) { 
		gisFieldValue=value;}

	public int getRampWorkflow() {
		return rampWorkflow;
	}

	public void setRampWorkflow(int value) { 
		rampWorkflow=value;}
	
	public String getSurveyClientID() { 
		return surveyClientID;}
	public void setSurveyClientID(String value) { 
		surveyClientID=value;}
	
	public String getSurveyContractorID() { 
		return surveyContractorID;}
	public void setSurveyContractorID(String value) { 
		surveyContractorID=value;}
	
	public String getSurveyProjectId(int index) { 
		// Index 0 or below returns the group name itself, and 1 to 3 map to array slots 0 to 2, so
		// getSurveyProjectId(3) yields the GC id string; 4 or more throws
		// ArrayIndexOutOfBoundsException.
		return index<1?getName():surveyProjectID_Alt[index-1];}
	// only the alternative ids 1 and 2 are settable here; slot 3 holds the GC project id
	public void setSurveyProjectId(int index, String value) { 
		// Out-of-range indexes are ignored silently, so setSurveyProjectId(3, v) leaves the GC id
		// untouched.
		if (index<1 || index > 2)
			return;
		surveyProjectID_Alt[index-1]=value;}
	public void setGCSurveyProjectID(long gcid) {
		surveyProjectID_Alt[2]=Long.toString(gcid);}
	public long getGCSurveyProjectID() { 
		// An unset slot reads as 0; otherwise the string stored by setGCSurveyProjectID is parsed
		// back, so 4711 round-trips to 4711.
		return surveyProjectID_Alt[2]==null?0:Long.parseLong(surveyProjectID_Alt[2]);}
	
	public void setSurveyDataType(String value) {
		surveyDataType=value;}
	public String getSurveyDataType() {
		return surveyDataType;}

	public void setSurveyDurationHrs(int hours) {
		surveyDurationHours=hours;}
	public int getSurveyDurationHrs() {
		return surveyDurationHours;}
	

	public void setSurveyStartAfter(long value) { 
		surveyStartAfter=value;}
	public long getSurveyStartAfter() { 
		return surveyStartAfter;}
	
	public void setSurveyFinishBefore(long value) { 
		surveyFinishBefore=value;}
	public long getSurveyFinishBefore() { 
		return surveyFinishBefore;}
	
	/**
	 * Each group starts with the default rule from getDefault(null).
	 */
	private TrafficSurveyFieldRetrieveTimeComputer surveyRetrieveComputer=TrafficSurveyFieldRetrieveTimeComputer.getDefault(null);
	public TrafficSurveyFieldRetrieveTimeComputer getSurveyDurationRule() { 
		return surveyRetrieveComputer;}
	public void setSurveyDurationRule(TrafficSurveyFieldRetrieveTimeComputer c) { 
		// Passing null reinstates the default rule instead of storing null.
		if (c==null)
			surveyRetrieveComputer=TrafficSurveyFieldRetrieveTimeComputer.getDefault(null);
		else
			surveyRetrieveComputer=c;}
	
	public long getSurveyResultsDueBy() { 
		return surveyResultsDueBy;}
	public void setSurveyResultsDueBy(long value) { 
		surveyResultsDueBy=value;}
	
	public boolean getSurveyIsActive() { 
		return isSurveyActive;}
	public void setSurveyIsActive(boolean value) { 
		isSurveyActive=value;}
	
	public String getSurveyReviewerAssigned() { 
		return surveyReviewerAssigned;}
	public void setSurveyReviewerAssigned(String value) { 
		surveyReviewerAssigned=value;}

	// ###############

	public void setIsRegistered(boolean value) {
		isRegistered=value;}

	public boolean isRegistered() {
		return isRegistered;}

	public int compareTo(Object obj) {
		// The cast means a non-SiteGroup argument throws ClassCastException; the ordering itself
		// is delegated to compareDesc.
		return this.compareDesc((SiteGroup)obj);}

	// ############### sites
	
	/**
	 * @return list of (String) StationIds, or null if none were set.
	 */
	public List<String> getSiteIds() {
		return siteIds;}
	
	public void setSites(List<String> sites) {
		this.siteIds=sites;}
	
	public int size() {
		// An explicit id list takes priority: with three ids set, size() is 3 even if setSize(10)
		// was called.
		return siteIds==null?
				countStations:
				siteIds.size();}
	
	public void setSize(int n) {
		countStations=n;}
}
