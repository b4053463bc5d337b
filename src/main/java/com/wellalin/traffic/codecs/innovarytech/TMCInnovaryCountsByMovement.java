/*
 * Holds turning-movement counts for one vehicle class as an 8-by-8 grid. Rows are approach
 * directions and columns are movements, both in the orders the constructor fixes. Instances of the
 * same shape are merged with add. sum and sumApproach give totals, and toString reports the class
 * name, tab name and grand total.
 */
package com.wellalin.traffic.codecs.innovarytech;

import com.wellalin.traffic.processor.TurningMovementData;

import solvedex.traffic.formats.ChannelDirEnum;

import java.util.ArrayList;
import java.util.List;

public class TMCInnovaryCountsByMovement {
	/**
	 * Row index is a position in approachOrdering and column index a position in movementOrdering,
	 * so every instance is 8 by 8.
	 */
	final int[][] values;
	public final String vehicleClassName;
	public final ClassSystemElement vehicleClass;
	final List<ChannelDirEnum> approachOrdering = new ArrayList<ChannelDirEnum>();
	final List<TurningMovementData.TurningMovementDir> movementOrdering = new ArrayList<TurningMovementData.TurningMovementDir>();
	
	@Override
	public String toString() {
		return vehicleClassName+" "+vehicleClass.getTabName()+" "+sum();
	}
	protected TMCInnovaryCountsByMovement(ClassSystemElement classSystem,String vcName) {
		this.vehicleClass=classSystem;
		this.vehicleClassName=vcName;
		
		// Rows run n, ne, e … nw; sumApproach reads row getCode()-1, so it relies on each
		// direction's code being one more than its position in this list.
		approachOrdering.add(ChannelDirEnum.n);// = {n,ne,e,se,s,sw,w,nw}
		approachOrdering.add(ChannelDirEnum.ne);
		approachOrdering.add(ChannelDirEnum.e);
		approachOrdering.add(ChannelDirEnum.se);
		approachOrdering.add(ChannelDirEnum.s);
		approachOrdering.add(ChannelDirEnum.sw);
		approachOrdering.add(ChannelDirEnum.w);
		approachOrdering.add(ChannelDirEnum.nw);
		
		//Innovary uses TurningMovementDir
		movementOrdering.add(TurningMovementData.TurningMovementDir.hardleft);
		movementOrdering.add(TurningMovementData.TurningMovementDir.left);
		movementOrdering.add(TurningMovementData.TurningMovementDir.bearleft);
		movementOrdering.add(TurningMovementData.TurningMovementDir.through);
		movementOrdering.add(TurningMovementData.TurningMovementDir.bearright);
		movementOrdering.add(TurningMovementData.TurningMovementDir.right);
		movementOrdering.add(TurningMovementData.TurningMovementDir.hardright);
		movementOrdering.add(TurningMovementData.TurningMovementDir.uturn);
		
		// Allocated only after both orderings are filled, because the dimensions come from their
		// sizes (8 approaches by 8 movements).
		values = new int[approachOrdering.size()][movementOrdering.size()];
	}
	/**
	 * Resolves the departure direction for a movement made from the given approach.
	 * @param approach
	 * @param dir
	 * @return
	 */
	public ChannelDirEnum getDepartureDir(ChannelDirEnum approach,TurningMovementData.TurningMovementDir dir) {
		// The movement turns the approach code into a departure code, which is used directly as an
		// index into ChannelDirEnum.values(), so that code must equal the constant's declaration
		// position.
		return ChannelDirEnum.values()[dir.getDepartureDir(approach.getCode())];
	}
	
	/**
	 * Totals the eight movement counts in the row for d, found as d.getCode()-1.
	 */
	public int sumApproach(ChannelDirEnum d) {
		int result=0;
		for(int t=0;t<values[0].length;t++) {
			result+=values[d.getCode()-1][t];
		}
		return result;
	}
	/**
	 * Adds other's grid cell by cell into this one and leaves other unchanged; the loops assume
	 * other has the same 8-by-8 shape, which the shared constructor guarantees.
	 */
	protected void add(TMCInnovaryCountsByMovement other) {
		for(int i=0;i<other.values.length;i++) {
			for(int j=0;j<other.values[0].length;j++) {
				values[i][j]+=other.values[i][j];
			}
		}
	}
	/**
	 * Grand total over every approach and movement cell.
	 */
	public int sum() {
		int result=0;
		for(int i=0;i<values.length;i++) {
			for(int j=0;j<values[0].length;j++) {
				result+=values[i][j];
			}
		}
		return result;
	}
}
