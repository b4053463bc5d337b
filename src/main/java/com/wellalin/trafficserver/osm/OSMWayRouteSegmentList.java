package com.wellalin.trafficserver.osm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class OSMWayRouteSegmentList extends ArrayList<OSMWayRouteSegment>{

	private static final long serialVersionUID = 1L;

	//cycle through our barbs to find one that is unused / available
	public OSMWayRouteSegment.SegmentInDir getNextOpenStartSegment(int passID){
		for ( OSMWayRouteSegment s : this) {
			if(s.getFirstPoint().segments.size() == 1){
				OSMWayRouteSegment.SegmentInDir v = s.getAvailableDirSegment(passID);
				if(v != null)
					return v;
			}
		}
		for ( OSMWayRouteSegment s : this) {
			if(s.getLastPoint().segments.size() == 1){
				OSMWayRouteSegment.SegmentInDir v = s.getAvailableDirSegment(passID);
				if(v != null)
					return v;
			}
		}
		//else no more live Segment
		return null;
	}


	public OSMWayRouteSegmentList sortByDirectionality(OSMWayRouteSegment tiebreakOneWayRoads){
		if(size() > 1)
			Collections.sort(this, new SortOSMWayRouteSegmentListByDirectionality(tiebreakOneWayRoads));
		return this;
	}
	//interrogate the arrangement of wayroutesegments at the joints
	public static class SortOSMWayRouteSegmentListByDirectionality implements Comparator<OSMWayRouteSegment> {

		private final OSMWayRouteSegment tiebreakOneWayRoads;

		//the given segment is used to break ties when both compared segments are one-way roads
		public SortOSMWayRouteSegmentListByDirectionality(OSMWayRouteSegment tiebreakOneWayRoads) {
			this.tiebreakOneWayRoads = tiebreakOneWayRoads;
		}

		private int doTieBreakOneWayroads(OSMWayRouteSegment o1, OSMWayRouteSegment o2){
			OSMNodeLatLongCoordinate A = tiebreakOneWayRoads.getFirstPoint();
			OSMNodeLatLongCoordinate B = tiebreakOneWayRoads.getLastPoint();
			OSMWayRouteSegment.PointOrderEnum _o1,  _o2;
			//try 1st vertex order
			_o1 = o1.getPointOrder(A.getID());
			_o2 = o2.getPointOrder(A.getID());
			if( _o1 != OSMWayRouteSegment.PointOrderEnum.none && _o2 != OSMWayRouteSegment.PointOrderEnum.none){
				// Negative when o1 ends at the node and o2 starts there: last(1) - first(2) = -1,
				// so o1 sorts first.
				return _o1.ordinal() - _o2.ordinal();
			}
			//try 2nd vertex order
			_o1 = o1.getPointOrder(B.getID());
			_o2 = o2.getPointOrder(B.getID());
			if( _o1 != OSMWayRouteSegment.PointOrderEnum.none && _o2 != OSMWayRouteSegment.PointOrderEnum.none){
				return _o1.ordinal() - _o2.ordinal();
			}
			//else fall back to the 2nd vertex order
			return _o1.ordinal() - _o2.ordinal();
		}

		//two-way roads sort before one-way roads
		@Override
		public int compare(OSMWayRouteSegment o1, OSMWayRouteSegment o2) {
			int _o1 = o1.isOneWay() ? 1 : 2;
			int _o2 = o2.isOneWay() ? 1 : 2;
			//special case
			if(_o1 == 1 && _o2 == 1){
				return doTieBreakOneWayroads(o1, o2);
			}
			// Two-way (2) against one-way (1) gives 1 - 2 = -1, so two-way ways come first.
			return _o2 - _o1;
		}
	}

}
