/*
 * A road link between two nodes, with per-direction length in km and speed in km/h held in
 * two-element arrays. The endpoints are stored twice: node_dir1 for one direction and node_dir2
 * for the other. The geometric tests (intersects, nodesOnLink, isParallelTo,
 * findIntersectionAndCreateRoadNode) use java.awt.geom.Line2D, treating latitude as x and
 * longitude as y on a flat plane. Which nodes the two arrays hold depends on the setter used:
 * setNodes gives node_dir2 the reversed ids, while setEnd0Node and setEnd1Node put the same node
 * object at the same index in both arrays.
 */
package com.wellalin.traffic.common;

import java.awt.geom.Line2D;
import java.io.Serializable;

public class RoadLink extends RoadReferencingObject implements Serializable {
	private static final long serialVersionUID = 2L;
	private RoadNode[] node_dir1 = new RoadNode[2]; //for bidirectional roads: direction FROM->TO
	private RoadNode[] node_dir2 = new RoadNode[2]; //for bidirectional roads: direction TO->FROM
	private String[] node_description;
	private double[] length; //in KM
	private double[] speed; //in KPH 
	
	private int road_id;
	private int route_id;	   
	
	/**
	 * Creates four separate RoadNode objects, so an id change made through setNode_dir1(int[])
	 * does not reach node_dir2 until the setEnd*Node methods make the arrays share objects.
	 */
	public RoadLink() {
		node_dir1[0] = new RoadNode();
		node_dir1[1] = new RoadNode();
		node_dir2[0] = new RoadNode(); 
		node_dir2[1] = new RoadNode();
		node_description = new String[2];
		
		length = new double[2];
		speed = new double[2];
	}
	
	/**
	 * Returns false when the other link's two ends are at the same place, or when the links share
	 * any endpoint. Otherwise it checks whether the node_dir1 segments cross. Under
	 * Line2D.linesIntersect, segments that touch or overlap along a line also count as crossing.
	 */
	public boolean intersects(RoadLink roadLink) {
		if(roadLink.node_dir1[0].isAtSamePlace(roadLink.node_dir1[1])) {
			return false;
		}
		
		if(shareNode(roadLink)) {
			return false;
		}
		return Line2D.linesIntersect(this.getNode_dir1()[0].getLatitude(), 
									 this.getNode_dir1()[0].getLongitude(), 
									 this.getNode_dir1()[1].getLatitude(), 
									 this.getNode_dir1()[1].getLongitude(), 
									 roadLink.getNode_dir1()[0].getLatitude(), 
									 roadLink.getNode_dir1()[0].getLongitude(), 
									 roadLink.getNode_dir1()[1].getLatitude(), 
									 roadLink.getNode_dir1()[1].getLongitude());
	}
	
	/**
	 * True when either node_dir1 endpoint of the given link lies on this link's segment. Distance
	 * must be exactly 0, with no tolerance.
	 */
	public boolean nodesOnLink(RoadLink link) {
		return 0==Line2D.ptSegDist(this.getNode_dir1()[0].getLatitude(), 
									 			this.getNode_dir1()[0].getLongitude(), 
									 			this.getNode_dir1()[1].getLatitude(), 
									 			this.getNode_dir1()[1].getLongitude(),
									 			link.getNode_dir1()[0].getLatitude(), 
									 			link.getNode_dir1()[0].getLongitude()  ) ||  0 == Line2D.ptSegDist(this.getNode_dir1()[0].getLatitude(), 
						 			this.getNode_dir1()[0].getLongitude(), 
						 			this.getNode_dir1()[1].getLatitude(), 
						 			this.getNode_dir1()[1].getLongitude(),
						 			link.getNode_dir1()[1].getLatitude(), 
						 			link.getNode_dir1()[1].getLongitude()  );
	}
	
	/**
	 * If they share a node and are parallel
	 * @param link with which nodes are checked
	 * @return
	 */
	public boolean formStrightLine(RoadLink link) {
		return shareNode(link) && isParallelTo(link);
	}
	
	/**
	 * Parallel links are rejected before the crossing test, so collinear overlapping links give
	 * false here even though intersects would report true.
	 */
	public boolean intersectsNotParallel(RoadLink roadLink) {
		if(!isParallelTo(roadLink)) {
			return intersects(roadLink);
		}
		return false;
	}
	
	/**
	 * Slope is the latitude change over the longitude change, e.g. (0,0)-(2,1) gives 0.5.
	 * Comparison is exact. If a link's two ends coincide, its slope is NaN, which matches nothing.
	 */
	public boolean isParallelTo(RoadLink roadLink) {
		double thisSlope = (this.getNode_dir1()[0].getLatitude()-this.getNode_dir1()[1].getLatitude())/(this.getNode_dir1()[0].getLongitude()-this.getNode_dir1()[1].getLongitude());
		double roadlinkSlope = (roadLink.getNode_dir1()[0].getLatitude()-roadLink.getNode_dir1()[1].getLatitude())/(roadLink.getNode_dir1()[0].getLongitude()-roadLink.getNode_dir1()[1].getLongitude());
		// Slopes must match in sign and size; two vertical links count as parallel whatever the
		// sign of their infinity.
		return thisSlope==roadlinkSlope || (Double.isInfinite(thisSlope) && Double.isInfinite(roadlinkSlope));
	}
	
	/**
	 * Intersects the infinite line through this link's node_dir1 ends with the line through the
	 * other link's node_dir2 ends, so the point may lie beyond either segment.
	 */
	public RoadNode findIntersectionAndCreateRoadNode(RoadLink link) {
		if(link.node_dir1[0].getLatitude()==20 || link.node_dir1[1].getLatitude()==20 || link.node_dir2[0].getLongitude()==20 || link.node_dir2[1].getLongitude()==20) {
			System.out.print("FOUND ODD");
		}
		return findIntersectionAndCreateRoadNode(this.getNode_dir1()[0].getLatitude(), 
				 			this.getNode_dir1()[0].getLongitude(), 
				 			this.getNode_dir1()[1].getLatitude(), 
			 				this.getNode_dir1()[1].getLongitude(),
			 				link.getNode_dir2()[0].getLatitude(), 
	 						link.getNode_dir2()[0].getLongitude(),
	 						link.getNode_dir2()[1].getLatitude(), 
	 						link.getNode_dir2()[1].getLongitude());
	}
	 
	/**
	 * Intersection point of the two infinite lines through (x1,y1)-(x2,y2) and (x3,y3)-(x4,y4).
	 * @return the intersection as a new node, or null if the lines are parallel
	 */
	public RoadNode findIntersectionAndCreateRoadNode(double x1, double y1, double x2, double y2,
            double x3, double y3, double x4, double y4) {
	        // Zero when the lines are parallel or coincident; that case returns null instead of
	        // dividing by zero.
	        double commonDenominator = (x1-x2)*(y3-y4) - (y1-y2)*(x3-x4);
	        if (commonDenominator != 0) {
	             // Example: lines (0,0)-(2,2) and (0,2)-(2,0) give a denominator of -8 and x =
	             // -8/-8 = 1, and likewise y = 1, so the node is at (1,1).
	             double x = ((x1*y2-y1*x2)*(x3-x4)-(x1-x2)*(x3*y4-y3*x4) ) / commonDenominator;
	             double y = ((x1*y2-y1*x2)*(y3-y4)-(y1-y2)*(x3*y4-y3*x4) ) / commonDenominator;
	             return new RoadNode(0, x, y);
	        }
	        return null;
	    }
	 
	 /**
	  * Checks all 16 pairings of this link's four stored endpoints against the other link's four.
	  * It compares by position through isAtSamePlace, not by object identity.
	  */
	 public boolean shareNode(RoadLink link) {
		 if(this.node_dir1[0].isAtSamePlace(link.node_dir1[0])) {
			 return true;
		 } else if(this.node_dir1[0].isAtSamePlace(link.node_dir1[1])) {
			 return true;
		 } else if(this.node_dir1[0].isAtSamePlace(link.node_dir2[0])) {
			 return true;
		 } else if(this.node_dir1[0].isAtSamePlace(link.node_dir2[1])) {
			 return true;
		 } else if(this.node_dir1[1].isAtSamePlace(link.node_dir1[0])) {
			 return true;
		 } else if(this.node_dir1[1].isAtSamePlace(link.node_dir1[1])) {
			 return true;
		 } else if(this.node_dir1[1].isAtSamePlace(link.node_dir2[0])) {
			 return true;
		 } else if(this.node_dir1[1].isAtSamePlace(link.node_dir2[1])) {
			 return true;
		 } else if(this.node_dir2[0].isAtSamePlace(link.node_dir1[0])) {
			 return true;
		 } else if(this.node_dir2[0].isAtSamePlace(link.node_dir1[1])) {
			 return true;
		 } else if(this.node_dir2[0].isAtSamePlace(link.node_dir2[0])) {
			 return true;
		 } else if(this.node_dir2[0].isAtSamePlace(link.node_dir2[1])) {
			 return true;
		 } else if(this.node_dir2[1].isAtSamePlace(link.node_dir1[0])) {
			 return true;
		 } else if(this.node_dir2[1].isAtSamePlace(link.node_dir1[1])) {
			 return true;
		 } else if(this.node_dir2[1].isAtSamePlace(link.node_dir2[0])) {
			 return true;
		 } else if(this.node_dir2[1].isAtSamePlace(link.node_dir2[1])) {
			 return true;
		 }
		 return false;
	 }
	
	 /**
	  * 
	  * @return true if both nodes are the exact same
	  */
	 public boolean hasSameStartAndEndNode() {
		 // Compares references, so two distinct nodes at the same position still give false.
		 return node_dir1[0]==node_dir1[1];
	 }
	
	/**
	 * Stores one node object at index 0 of both direction arrays, so later changes to that node
	 * show in both.
	 */
	public void setEnd0Node(RoadNode newNode) {
		node_dir1[0] = newNode;
		node_dir2[0] = newNode;
	}
	public void setEnd1Node(RoadNode newNode) {
		node_dir1[1] = newNode;
		node_dir2[1] = newNode;
	}
	
	public RoadNode getEnd0Node() {
		return node_dir1[0];
	}
	public RoadNode getEnd1Node() {
		return node_dir1[1];
	}
	
	public RoadNode[] getNode_dir1() {
		return node_dir1;
	}
	/**
	 * Changes the ids of the node objects already in place. value needs at least two elements.
	 */
	public void setNode_dir1(int[] value) {
		node_dir1[0].setId(value[0]);
		node_dir1[1].setId(value[1]);
	}
	
	/**
	 * dir1_or_2 true selects node_dir1; startOrEnd true selects index 0, false selects index 1.
	 */
	public void setNode(boolean dir1_or_2, boolean startOrEnd, RoadNode value) {
		if(dir1_or_2) {
			node_dir1[startOrEnd? 0 : 1] = value;
		}else {
			node_dir2[startOrEnd? 0 : 1] = value;
		}
	}
	
	public RoadNode[] getNode_dir2() {
		return node_dir2;
	}
	public void setNode_dir2(int[] value) {
		node_dir2[0].setId(value[0]);
		node_dir2[1].setId(value[1]);
	}
	
	/**
	 * Also sets Nodes for node_dir2 properly.
	 * @param nodeFrom
	 * @param nodeTo
	 */
	public void setNodes(int nodeFrom, int nodeTo) {
		node_dir1[0].setId(nodeFrom);
		node_dir1[1].setId(nodeTo);
		node_dir2[0].setId(nodeTo);
		node_dir2[1].setId(nodeFrom);
	}
	
	public String[] getNode_description() {
		return node_description;
	}
	public void setNode_description(String[] node_description) {
		this.node_description = node_description;
	}
	public double[] getLength() {
		return length;
	}
	/**
	 * Keeps the caller's array itself, so later edits to it change this link's lengths.
	 */
	public void setLength(double[] valuesKm) {
		this.length = valuesKm;
	}
	/**
	 * Gives both directions the same length.
	 */
	public void setLength(double valueKm) {
		this.length = new double[] {valueKm, valueKm};
	}
	
	public double[] getSpeed() {
		return speed;
	}
	public void setSpeed(double[] valuesKph) {
		this.speed = valuesKph;
	}
	/**
	 * Gives both directions the same speed.
	 */
	public void setSpeed(double valueKph) {
		this.speed = new double[] {valueKph, valueKph};
	}
	
	public int getRoad_id() {
		return road_id;
	}
	public void setRoad_id(int road_id) {
		this.road_id = road_id;
	}
	
	public int getRoute_id() {
		return route_id;
	}
	public void setRoute_id(int route_id) {
		this.route_id = route_id;
	}
	
	public void setNode_dir10(RoadNode node) {
		this.node_dir1[0] = node;
	}
	
	public void setNode_dir11(RoadNode node) {
		this.node_dir1[1] = node;
	}
		
	
	public void setNode_dir20(RoadNode node) {
		this.node_dir2[0] = node;
	}
	
	public void setNode_dir21(RoadNode node) {
		this.node_dir2[1] = node;
	}
	
	/**
	 * 
	 * @return true if this link represents a non-crossing segment between links, else is a real link having a crossing...
	 */
	public boolean isSegment() {
		return node_dir1[0].getNodeCode()==100 && node_dir1[1].getNodeCode()==100;
	}
	
}
