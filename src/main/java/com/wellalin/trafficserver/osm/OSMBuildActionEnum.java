/*
 * Names the actions a build script can run on OSM data, each a constant that overrides execute for
 * one ID. Downloads go through an OSMLoaderInterface and are collected into OSMBuildActionResults,
 * and removals then edit the relations collected there. So removals only reach relations already
 * downloaded into the same results object.
 */
package com.wellalin.trafficserver.osm;

import solvedex.gcfuri.drivers.OSMLoader;

import org.osm.OSMWay;

public enum OSMBuildActionEnum {
	
	/**
	 * Returns null, and records nothing, when the loader has no relation or the wrapper holds no
	 * relation; otherwise the relation's source file is moved into the destination folder under
	 * its ID.
	 */
	download_relation(){
		public Object execute(long ID, OSMLoaderInterface osmL, OSMBuildActionResults results)
				throws Exception {
			OSMLoader.OSMRelationFull rel=osmL.getRelation(ID);
			if(rel==null)return null;
			if(rel.relation==null)return null;
			results.moveToDestinationFolder(rel.relation.source, ID);
			results.relations.add(rel);
			return rel;
		}
	}, 
	download_way(){
		public Object execute(long ID, OSMLoaderInterface osmL, OSMBuildActionResults results)
				throws Exception {
			OSMWay way=osmL.getWay(ID);
			if(way==null)return null;
			results.moveToDestinationFolder(way.source, ID);
			results.ways.add(way);
			return way;
		}
	}, 
	/**
	 * Counts the downloaded relations that reported removing the way; a way present in two
	 * relations yields 2, and absent everywhere yields 0.
	 */
	remove_way(){
		public Object execute(long ID, OSMLoaderInterface osmL, OSMBuildActionResults results)
				throws Exception {
			int removed=0;
			for(OSMLoader.OSMRelationFull rel:results.relations){
				boolean didRemove=rel.removeWay(ID);
				if(didRemove) {
					removed+=1;
				}
			}
			return removed;
		}
	}, 
	remove_node(){
		@Override
		public Object execute(long ID, OSMLoaderInterface osmL, OSMBuildActionResults results) throws Exception {
			return results.removeNode(ID);
		}
	}, 
	;
	
	public abstract Object execute(long ID, OSMLoaderInterface osmL, OSMBuildActionResults results)throws Exception;
	
	/**
	 * Runs the single-ID action for each ID in order; the slot for an ID holds that call's result,
	 * possibly null, and the first exception stops the whole batch.
	 */
	public final Object[] execute(long[] IDs, OSMLoaderInterface osmL, OSMBuildActionResults results)
			throws Exception {
		Object[] result=new Object[IDs.length];
		
		int i=0;
		for(long ID:IDs){
			result[i]=execute(ID, osmL, results);
			i++;
		}
		return result;
	}
}
