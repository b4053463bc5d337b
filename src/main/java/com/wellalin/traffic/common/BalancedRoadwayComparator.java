/*
 * Compares two roadways station by station, matching points by client ID, and returns a map from
 * ID to the differences found. Only IDs with at least one difference get a key. Each list is
 * filled in three passes: a removal for an ID found only on the left, an addition for one found
 * only on the right, then role and compass-direction entries for IDs on both sides. List order
 * within a roadway is not compared.
 */
package com.wellalin.traffic.common;

import com.wellalin.traffic.common.BalancedRoadway.RampBalancingPoint;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class BalancedRoadwayComparator {
	/**
	 * One difference for one station; left is null for an addition and right is null for a
	 * removal.
	 */
	public class DifferenceItem implements Comparable<DifferenceItem>{
		public final DifferenceTypeEnum type;
		public final RampBalancingPoint left;
		public final RampBalancingPoint right;
		
		private DifferenceItem(DifferenceTypeEnum t, RampBalancingPoint l, RampBalancingPoint r){
			this.type = t;
			this.left = l;
			this.right = r;
		}
		
		/**
		 * Uses the left ID when the left point exists, otherwise the right one; when both exist
		 * they share the ID.
		 */
		public String getId(){
			if( this.left != null ){
				return this.left.getId();
			}else{
				return this.right.getId();
			}
		}

		/**
		 * Joins the type's info for both sides, e.g. "rampon rampoff" for a role change, or " S7"
		 * for an addition, where the null left side gives an empty string.
		 */
		public String getDescription(){
			return this.type.getInfo(this.left) + " " + this.type.getInfo(this.right);
		}
		
		/**
		 * Orders by station ID, then by enum declaration order: role, compassdir, stationadd,
		 * stationremove.
		 */
		@Override
		public int compareTo(DifferenceItem o) {
			int result = this.getId().compareTo(o.getId());
			if( result != 0 ){
				return result;
			}
			
			return this.type.compareTo(o.type);
		}
	}
	
	/**
	 * role and compassdir dereference their point, so items of those types are only built with
	 * both sides present.
	 */
	public static enum DifferenceTypeEnum{
		role{
			public Object getInfo(RampBalancingPoint l) {				
				return l.getRole();
			}
		},
		compassdir{
			public Object getInfo(RampBalancingPoint ramp) {
				return ramp.getCompassDir();
			}
		},
		stationadd{
			public Object getInfo(RampBalancingPoint l) {
				return l != null ? l.getId() : "";
			}
		},
		stationremove{
			public Object getInfo(RampBalancingPoint l) {
				return l != null ? l.getId() : "";
			}
		};

		public abstract Object getInfo(RampBalancingPoint point);
	}


	
	public Map<String,List<DifferenceItem>> diff(BalancedRoadway left,BalancedRoadway right){

		HashMap<String,List<DifferenceItem>> result =  new HashMap<String, List<BalancedRoadwayComparator.DifferenceItem>>();
		
		//find stations removed
		for(Iterator<RampBalancingPoint> iter = left.iterator();iter.hasNext();){
			RampBalancingPoint l = iter.next();
			RampBalancingPoint r = right.get( l.getId() );
			if( r == null ){
				List<DifferenceItem> items = getOrAdd(l.getId(),result);
				items.add(new DifferenceItem(DifferenceTypeEnum.stationremove,l,r));
			}
		}

		
		//find stations added
		for(Iterator<RampBalancingPoint> iter = right.iterator();iter.hasNext();){
			RampBalancingPoint r = iter.next();
			RampBalancingPoint l = left.get( r.getId() );
			if( l == null ){
				List<DifferenceItem> items = getOrAdd(r.getId(),result);
				items.add(new DifferenceItem(DifferenceTypeEnum.stationadd,l,r));
			}
		}
		
		//find stations that have changed attributes
		for(Iterator<RampBalancingPoint> iter = left.iterator();iter.hasNext();){
			RampBalancingPoint l = iter.next();
			RampBalancingPoint r = right.get( l.getId() );
			if( r != null ){
				if( l.getRole() != r.getRole() ){
					List<DifferenceItem> items = getOrAdd(l.getId(),result);
					items.add(new DifferenceItem(DifferenceTypeEnum.role,l,r));
				}
				
				if( l.getCompassDir() != r.getCompassDir() ){
					List<DifferenceItem> items = getOrAdd(l.getId(),result);
					items.add(new DifferenceItem(DifferenceTypeEnum.compassdir,l,r));
				}
			}
		}
		
		return result;
    }
	
	private List<DifferenceItem> getOrAdd(String stationID,HashMap<String,List<DifferenceItem>> from){
		List<DifferenceItem> items = from.get(stationID);
		if( items == null ){
			items = new ArrayList<DifferenceItem>();
			from.put(stationID, items);
		}
		return items;
	}
}
