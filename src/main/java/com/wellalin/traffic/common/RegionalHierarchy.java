/*
 * Defines an extension point for a nested set of regions, where subclasses supply each level's
 * name, its region count and the region at a given level and index. Region indices are 1-based
 * within a level, and a region's parent sits at the next higher level index, so children are found
 * one level down. The final helpers loop from 1 to getNumberOfRegions and call getDefinition to
 * build lookups, lists, totals and site groups. RegionDefinition holds one region's identity, its
 * statistics and a key-value store of public and private facts.
 */
package com.wellalin.traffic.common;

import com.wellalin.traffic.ExtensionFrameworkComponent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class RegionalHierarchy implements ExtensionFrameworkComponent {

	@Override
	public final String getExtensionName(){return "Regional Hierarchy";}
	
	@Override
	public final String getExtensionDescription(){
		return getDescription();
	}

	@Override
	public boolean isExtended(){
		return true;
	}

	public static class RegionalHierarchyConf {
		
		/**
		 * Fixed at ten slots. An unset slot is null, and getUrlPattern then returns the caller's
		 * default, while an index outside 0 to 9 throws.
		 */
		public final String[] urlPatterns = new String[10];
		
		public String getUrlPattern(int index, String defaultValue){
			return urlPatterns[index] != null ? urlPatterns[index] : defaultValue;
		}
	}
	
	public void init(RegionalHierarchyConf conf) throws Exception {}

	public abstract String getStateCode();
	public abstract int numberOfRegionalLevels();
	public abstract int getPrimaryRegionalLevel();
	public final String getPrimaryRegionName(){
		int level = getPrimaryRegionalLevel();
		return getRegionLevelName(level);
	}

	public String getDescription(){
		int primaryLevel = getPrimaryRegionalLevel(); 
		// Joins the region count and the level name: 12 regions on a level named "Counties" give
		// "12 Counties".
		return getNumberOfRegions(primaryLevel) + " " + getRegionLevelName(primaryLevel);
	}
	
	public abstract String getRegionLevelName(int levelIndex);
	
	public String getRegionLevelNameForDisplay(RegionDefinition rd){return null;}

	public abstract int getNumberOfRegions(int levelIndex);

	public abstract RegionDefinition getDefinition(int levelIndex, int regionIndex);
	
	/**
	 * Compares names ignoring case by upper-casing both, and returns the first match, or null when
	 * there is none. A null name throws before the loop.
	 */
	public final RegionDefinition getFromName(int levelIndex, String regionName){
		String rd1U = regionName.toUpperCase();
		int numRegions = getNumberOfRegions(levelIndex);
		for(int regionIndex = 0; regionIndex < numRegions; regionIndex++){
			RegionDefinition rd = getDefinition(levelIndex, regionIndex+1);
			String rd2U = rd.getName().toUpperCase();
			if(rd1U.equals(rd2U))return rd;
		}
		return null;
	}

	public final RegionDefinition getPrimaryRegion(String name){
		return getFromName(getPrimaryRegionalLevel(), name);
	}

	public final SiteGroupList toStationGroupList(int levelIndex){
		int numRegions = getNumberOfRegions(levelIndex);
		SiteGroupList result = new SiteGroupList();
		for(int regionIndex = 0; regionIndex < numRegions; regionIndex++){
			SiteGroup sg = toStationGroup(levelIndex, regionIndex + 1);
			result.add(sg);
		}
		return result;
	}

	/**
	 * Only the primary level gets a name, set to the region index as text, and the category regn.
	 * Other levels get only the description and regn2.
	 */
	public final SiteGroup toStationGroup(int levelIndex, int regionIndex){
		RegionDefinition def = getDefinition(levelIndex, regionIndex);
		SiteGroup result = new SiteGroup();
		result.setDescription(def.getName());
		if(levelIndex == getPrimaryRegionalLevel()){
			result.setName(Integer.toString(regionIndex)); // for primary regional level only
			result.setCategory(StationGroupCategory.regn);
		}else{
			result.setCategory(StationGroupCategory.regn2);
		}
		return result;
	}

	public int getPopulationAtLevel(int levelIndex){
		int result = 0;
		int numRegions = getNumberOfRegions(levelIndex);
		for(int regionIndex = 0; regionIndex < numRegions; regionIndex++){
			result += getDefinition(levelIndex, regionIndex + 1).getPopulation();
		}
		return result;
	}

	/**
	 * Each += narrows the double sum back to int, so fractions are dropped at every step: areas
	 * 1.5 and 1.5 give 1 and then 2.
	 */
	public int getAreaSqKmAtLevel(int levelIndex){
		int result = 0;
		int numRegions = getNumberOfRegions(levelIndex);
		for(int regionIndex = 0; regionIndex < numRegions; regionIndex++){
			result += getDefinition(levelIndex, regionIndex + 1).getAreaSqKm();
		}
		return result;
	}

	public final List<RegionDefinition> getRegionDefinitionsAtLevel(int levelIndex){
		int numRegions = getNumberOfRegions(levelIndex);
		List<RegionDefinition> result = new ArrayList<RegionDefinition>();
		for(int regionIndex = 0; regionIndex < numRegions; regionIndex++){
			result.add(getDefinition(levelIndex, regionIndex+1));
		}
		return result;
	}

	public final List<RegionDefinition> getRegionDefinitionsOfParent(RegionDefinition parent){
		return getRegionDefinitionsOfParent(parent.getLevelIndex(), parent.getRegionIndex());
	}
	
	/**
	 * Children live one level below the parent, so the scan covers level parentLevelIndex-1 and
	 * keeps the regions whose parent index equals parentRegionIndex. Null definitions are skipped.
	 */
	public final List<RegionDefinition> getRegionDefinitionsOfParent(int parentLevelIndex, int parentRegionIndex){
		int numRegions = getNumberOfRegions(parentLevelIndex-1);
		List<RegionDefinition> result = new ArrayList<RegionDefinition>();
		for(int regionIndex = 0; regionIndex < numRegions; regionIndex++){
			RegionDefinition rd = getDefinition(parentLevelIndex-1, regionIndex+1);
			if(rd != null && rd.getParentRegionIndex() == parentRegionIndex) result.add(rd);
		}		
		return result;
	}

	public final List<RegionDefinition> getPrimaryRegions(){
		return getRegionDefinitionsAtLevel(getPrimaryRegionalLevel());
	}

	public final SiteGroupList getPrimaryRegionsAsStationGroups(){
		return toStationGroupList(getPrimaryRegionalLevel());
	}

	protected String getPublicContentURL(String clientID, String fileName){
		return "https://trafficserver.example/content/" + clientID + "/" + fileName;
	}
	
	/**
	 * Default hooks: no thumbnail and a width of 500 pixels unless a subclass overrides them.
	 */
	public String getThumbnailImg(RegionDefinition def){
		return null;
	}

	public int getThumbnailWidthPx(int regionLevel){
		return 500;
	}
	
	public String getUrl(RegionDefinition def){
		return null;
	}

	/**
	 * Fields keep their defaults until setup is called. getParent and getUrl go through the stored
	 * hierarchy, so they need setup first.
	 */
	public static abstract class RegionDefinition implements GeoLocationReference {
		
		private int level;
		private int id;
		private String name;
		protected String description;
		private int parentRegionIndex;
		private RegionalHierarchy hierarchy;
		private int population, populationYear;
		private double areaSqKm;
		private String timeZone;
		private int numberOfCarRegistrations;

		private final double[] latlng = new double[2];
		/**
		 * Holds public facts under their title and private ones under the key with an underscore
		 * prefix, so both kinds share one map.
		 */
		private final Map<String, Object> otherFacts = new HashMap<String, Object>();
		
		/**
		 * Lets getPublicDataTitles skip filtering until the first private fact is added.
		 */
		private boolean hasPrivateData = false;
		
		public void addPrivateInformation(String key, Object value){
			otherFacts.put("_" + key, value);
			hasPrivateData = true;
		}
		
		@Override
		public final long getGeoLocationID(){ // get public geo loc id
			// setGeoLocationID stores the value as a Long, and it is cast back here. An absent
			// value gives 0, and a non-Long value under this title throws ClassCastException.
			Object result = getPublicInformation("geolocid");
			return result != null ? (Long)result : 0;
		}

		public final void setGeoLocationID(long value){ // sets public geo loc id
			addPublicInformation("geolocid", value);
		}
		
		public Object getPrivateInformation(String key){
			return otherFacts.get("_" + key);
		}

		public void addPublicInformation(String title, Object data){
			otherFacts.put(title, data);
		}

		public Collection<String> getPublicDataTitles(){
			// With no private facts the map's own key set is returned as a live view. Otherwise a
			// new list holds the keys without the underscore prefix.
			if(!hasPrivateData) return otherFacts.keySet();
			Collection<String> result = new ArrayList<String>();
			for(Map.Entry<String, Object> e : otherFacts.entrySet()){
				if(!e.getKey().startsWith("_")) result.add(e.getKey());
			}
			return result;
		}
		
		public Object getPublicInformation(String title){
			return otherFacts.get(title);
		}
		
		public final int getLevelIndex(){
			return level;
		}
		
		public final int getRegionIndex(){
			return id;
		}

		public int getCode(){
			return getRegionIndex();
		}
		
		public final String getName(){
			return name;
		}

		public final String getDescription(){
			return description;
		}

		public String getLabel(){
			return name;
		}
		
		public String get_ISO3166_2(){
			return null;
		}

		public NameDescriptionInterface getRegionOrganizationType(){
			return null;
		}
		
		/**
		 * Left-pads the region index with zeros: index 7 and length 3 give "007". A number longer
		 * than length is returned whole.
		 */
		public String asZeroPaddedString(int length){
			String digit = Integer.toString(id);
			StringBuilder result = new StringBuilder();
			for(int i=digit.length();i<length;i++) result.append('0');
			result.append(digit);
			return result.toString();
		}
		
		public final int getParentRegionIndex(){
			return parentRegionIndex;
		}
		
		protected void setup(RegionalHierarchy hierarchy, int levelIndex, int regionIndex, String name, int parentRegionIndex){
			this.hierarchy = hierarchy;
			this.level = levelIndex;
			this.id = regionIndex;
			this.name = name;
			this.parentRegionIndex = parentRegionIndex;
		}
		
		public void setupStatistics(int population, int populationYear, double areaSqKm, 
				double managedLengthOfCenterlineKm, double totalLengthOfCenterlineKm,
				double managedLengthOfLanesKm, double totalLengthOfLanesKm, int numberOfCarRegistrations){
			this.population = population;
			this.populationYear = populationYear;
			this.areaSqKm = areaSqKm;
			// Splits the network length into a managed part and the rest: a total of 120 km with
			// 80 managed stores 80 and 40.
			networkLength.setLengthOfPavedCenterlineKm(managedLengthOfCenterlineKm, totalLengthOfCenterlineKm - managedLengthOfCenterlineKm);
			networkLength.setLengthOfPavedLanesKm(managedLengthOfLanesKm, totalLengthOfLanesKm - managedLengthOfLanesKm);
			this.numberOfCarRegistrations = numberOfCarRegistrations;
		}
		
		public final RegionalHierarchy getHierarchy(){
			return hierarchy;
		}
		
		public final RegionDefinition getParent(){
			// The parent is the region numbered parentRegionIndex at the next higher level index.
			return hierarchy.getDefinition(this.level + 1, parentRegionIndex);
		}
		
		public final boolean isTopLevel(){
			// Indices start at 1, so a parent index of 0 or below marks a region with no parent.
			return parentRegionIndex < 1;
		}
		
		public String getUrl(){
			return hierarchy.getUrl(this);
		}
		
		public int getPopulation(){
			return population;
		}

		public int getPopulationYear(){
			return populationYear;
		}
		
		public final RoadNetworkLengthInformation networkLength = new RoadNetworkLengthInformation();
		
		public double getAreaSqKm(){
			return areaSqKm;
		}
		
		public double getPopulationDensity(){
			// Population divided by area, or 0 when the area is zero or negative: 5000 people on
			// 20 km² give 250.
			return areaSqKm > 0 ? (double)population/areaSqKm : 0;
		}
		public int getNumberOfCarRegistrations(){
			return numberOfCarRegistrations;
		}
		
		public String getTimezone(){
			return timeZone;
		}

		public double[] getLatLng(){
			// Returns the internal array, so writes by the caller change this region's position.
			return latlng;
		}

		public void setLatLng(double lat, double lng){
			latlng[0] = lat;
			latlng[1] = lng;
		}
		
		@Override
		public String toString(){
			return getName();
		}

	}

}
