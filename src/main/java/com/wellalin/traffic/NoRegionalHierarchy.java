package com.wellalin.traffic;

import com.wellalin.traffic.common.RegionalHierarchy;

import java.io.File;
import java.util.ArrayList;

final class NoRegionalHierarchy extends RegionalHierarchy {

	private final CustomRegionFile fileData=new CustomRegionFile();
	private boolean isExtended=false;
	private ArrayList<CustomRegionDefinition>[] regionData;

	public NoRegionalHierarchy(){
	}

	public void init(RegionalHierarchyConf conf) throws Exception{
	}

	public final String getStateCode(){
		return "";
	}

	public final String getDescription(){
		return fileData.description;
	}

	public final boolean isExtended(){
		return isExtended;
	}

	/**
	 * Region indexes start at 1, so index 1 maps to list slot 0. An unknown region returns null,
	 * but a bad level index is not caught.
	 */
	public RegionDefinition getDefinition(int levelIndex, int regionIndex){
		try{
			return regionData[levelIndex].get(regionIndex-1);
		}catch(IndexOutOfBoundsException ex){
			return null;
		}
	}

	public int getNumberOfRegions(int levelIndex){
		// A negative level returns 0 regions. A level past the end still throws if levels were
		// loaded.
		if (levelIndex<0)
			return 0;

		return fileData.levelRegions!=null ? fileData.levelRegions[levelIndex] : 0;
	}

	public int getPrimaryRegionalLevel(){
		return 0;
	}

	public String getRegionLevelName(int levelIndex){
		return fileData.levelNames!=null ? fileData.levelNames[levelIndex] : null;
	}

	public int numberOfRegionalLevels(){
		return fileData.levelRegions!=null ? fileData.levelRegions.length : 0;
	}

	public void loadFromFile(File f) throws Exception{
		fileData.load(f);

		// Raw generic array; each slot holds the regions of one level in file order.
		regionData=new ArrayList[fileData.getNumberOfLevels()];

		for (int i=0;i<fileData.getNumberOfLevels();i++)
			regionData[i]=new ArrayList<CustomRegionDefinition>();

		int parentRegionIndex=-1;

        for (CustomRegionFile.CustomRegionFileRegionRec rec : fileData.getRegionRoot().getRegions()){
			// now we flip the reverse order, so the App will have 0 as the top of the hierarchy
			int levelIndex=fileData.getNumberOfLevels()-rec.level;

			// Only the top level has no parent, so it keeps the previous parent value, which is -1
			// for the first record.
			if (levelIndex<fileData.getNumberOfLevels()-1)
				parentRegionIndex=regionData[levelIndex+1].size();// make the parent region the last size of the next (higher level). Since these are added sequentially and
																	// they are in hierarchical order, the next level will always be the last

			int regionIndex=regionData[levelIndex].size()+1;// note, automatically building an ID from the position doesn't work when you have recursion because different branches diverge
			CustomRegionDefinition region=new CustomRegionDefinition();

			region.setup(this, levelIndex, regionIndex, rec.name, parentRegionIndex);

			regionData[levelIndex].add(region);
		}

		// Only set after a successful load; a failed load leaves the hierarchy unextended.
		isExtended=true;
	}

	public class CustomRegionDefinition extends RegionDefinition{
		public CustomRegionDefinition(){
			super();
		}

		public void setup(RegionalHierarchy parent, int levelIndex, int regionIndex, String name, int parentRegionIndex){
			super.setup(parent, levelIndex, regionIndex, name, parentRegionIndex);
		}
	}
}
