/*
 * Shared state for a run of build actions: downloaded relations and ways, plus an optional folder
 * that downloaded source files are moved into.
 */
package com.wellalin.trafficserver.osm;

import solvedex.gcfuri.drivers.OSMLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.osm.OSMWay;

public class OSMBuildActionResults {

	public File destinationFolder=null;
	
	/**
	 * Returns false when no folder is set, there is no source file, or the file is already at
	 * ID.osm; otherwise any existing target is deleted before renaming.
	 */
	public boolean moveToDestinationFolder(File src, long ID){
		if(destinationFolder==null)return false;
		if(src==null)return false;
		File newFile=new File(destinationFolder,ID+".osm");
		if(newFile.equals(src))return false;
		newFile.delete();
		return src.renameTo(newFile);
	}
	
	public List<OSMLoader.OSMRelationFull> relations=new ArrayList<>();
	public List<OSMWay> ways=new ArrayList<>();
	
	/**
	 * The result is the sum of the node counts each relation reports removing, e.g. 2 and 1 give
	 * 3.
	 */
	public int removeNode(long nodeID){
		List<OSMWay> waysWithNode=new ArrayList<>();
		for(OSMWay w:ways){
			if(w.contains(nodeID)){
				waysWithNode.add(w);
			}
		}
		int count=0;
		for(OSMLoader.OSMRelationFull r:relations){
			int num=r.removeNode(nodeID);
			count+=num;
		}
		return count;
	}
}
