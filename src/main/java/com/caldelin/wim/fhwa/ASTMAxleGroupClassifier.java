/*
 * Splits a vehicle's axles into consecutive groups and tags each with an axle group type. classify
 * builds, for every axle, a helper holding cumulative distances from that axle to each later one.
 * It starts at axle 0, lets that axle's helper decide how many axles its group takes, adds the
 * group, and jumps to the first axle after it until all axles are grouped. A vehicle with no axles
 * gets no group; a single axle becomes one group.
 */
package com.caldelin.wim.fhwa;

import com.wellalin.traffic.common.AxleGroup;
import com.wellalin.traffic.common.AxleGroupClassifier;
import com.wellalin.traffic.common.AxleGroupType;
import com.wellalin.traffic.common.Vehicle;

class ASTMAxleGroupClassifier extends AxleGroupClassifier{

	@Override
	public void classify(Vehicle aVehicle) {
		if (aVehicle == null || aVehicle.numberOfAxles() == 0)
            return;
		
		if (aVehicle.numberOfAxles() == 1){
			aVehicle.addGroup(0, 0);
			return;
		}
		
		AxleToGroupCalculationItem[] axleCalcItems = new AxleToGroupCalculationItem[aVehicle.numberOfAxles()];
		
		for(int i=0; i < axleCalcItems.length; i++){
			axleCalcItems[i] = new AxleToGroupCalculationItem(i, aVehicle);
		}
		
		int vFirstUngroupedAxle = 0;
		do {
			axleCalcItems[vFirstUngroupedAxle].calculateGroup();
			int axlesInGroup = axleCalcItems[vFirstUngroupedAxle].axlesInGroup; 
			// Group ends are inclusive, so axlesInGroup 3 starting at axle 2 covers axles 2 to 4.
			AxleGroup group = aVehicle.addGroup(vFirstUngroupedAxle, 
					                            vFirstUngroupedAxle + axlesInGroup - 1);
			group.setAxleGroupType(axleCalcItems[vFirstUngroupedAxle].groupType);

			vFirstUngroupedAxle += axlesInGroup;
			
		} while (vFirstUngroupedAxle < aVehicle.numberOfAxles());
	}
	
	class AxleToGroupCalculationItem{
		public int axleIndex;
	    public int axlesInGroup;
	    public AxleGroupType groupType;
	    public double averageDistance;
	    /**
	     * Span windows: a group of n axles fits when the span to its n-th axle is above entry n-1
	     * and at most entry n, so tandem is (1, 2.44], tri (2.44, 3.0], quad (3.0, 3.8].
	     */
	    private double[] CUTOFF_LENGTHS = new double[]{-0.0000001, 1, 2.44, 3.0, 3.8};
	    
	    public double[] distanceToAxle;
	    
		public AxleToGroupCalculationItem(int index, Vehicle vehicle){
			axleIndex = index;
			// distanceToAxle[0] stays 0 and entry k sums getSpacing of axles index+1 to index+k,
			// so the length equals the axles from this one to the end.
			distanceToAxle = new double[vehicle.numberOfAxles()-index];
			for(int i = index + 1; i < vehicle.numberOfAxles(); i++) {
				distanceToAxle[i - index] = distanceToAxle[i - index - 1] + vehicle.getAxle(i).getSpacing();
			}
		}
		
		public void calculateGroup(){
			_calculateGroupAxles_Type_Distance();
			if (this.axlesInGroup == 1)
				return;
			
			if (axlesInGroup < distanceToAxle.length)
			{
				// Gap from the group's last axle to the next; if it is more than 0.6 below the
				// average spacing, that last axle leaves the group. E.g. a tri spanning 2.8
				// averages 1.4, so a next gap of 0.7 (< 0.8) cuts it to a tandem.
				double distToNextAxle = distanceToAxle[axlesInGroup] - distanceToAxle[axlesInGroup - 1];
				
				if (distToNextAxle < averageDistance-0.6)
				{
					axlesInGroup--;
					if (this.axlesInGroup == 1)
					{
						averageDistance = 0;
						groupType = AxleGroupType.SINGLE_DUAL;
					}
					else
					{
						averageDistance = distanceToAxle[axlesInGroup - 1] / (axlesInGroup - 1);
						switch (axlesInGroup){
							case 2:
								if (groupType == AxleGroupType.TRI_DUAL)
									groupType = AxleGroupType.TANDEM_DUAL;
								break;
							case 3:
								if (groupType == AxleGroupType.QUAD_DUAL)
									groupType = AxleGroupType.TRI_DUAL;
								break;
						}
					}
				}
			}
		}
		
		public void _calculateGroupAxles_Type_Distance(){
			int axlesToGroup = 0;
			
			// Tried from quad down to single, so the widest type whose window matches wins.
			axlesToGroup = hasQuadGroup();
			if (axlesToGroup > 0){
				groupType = AxleGroupType.QUAD_DUAL;
				axlesInGroup = axlesToGroup;
				averageDistance = distanceToAxle[axlesInGroup - 1] / (axlesInGroup - 1);
				return;
			}
			
			axlesToGroup = hasTriGroup();
			if (axlesToGroup > 0){
				groupType = AxleGroupType.TRI_DUAL;
				axlesInGroup = axlesToGroup;
				averageDistance = distanceToAxle[axlesInGroup - 1] / (axlesInGroup - 1);
				return;
			}
			
			axlesToGroup = hasTandemGroup();
			if (axlesToGroup > 0){
				groupType = AxleGroupType.TANDEM_DUAL;
				axlesInGroup = axlesToGroup;
				averageDistance = distanceToAxle[axlesInGroup - 1] / (axlesInGroup - 1);
				return;
			}
			
			axlesToGroup = hasSingleGroup();
			if (axlesToGroup > 0){
				groupType = AxleGroupType.SINGLE_DUAL;
				axlesInGroup = axlesToGroup;
				averageDistance = 0;
				return;
			}
			
			axlesInGroup = 1;
			groupType = AxleGroupType.SINGLE_DUAL;
			return;
		}
		
		private int hasSingleGroup(){
			return hasAnyKindOfGroup(1);
		}
		
		private int hasTandemGroup(){
			return hasAnyKindOfGroup(2);
		}

	    private int hasTriGroup(){
	    	return hasAnyKindOfGroup(3);
	    }

	    private int hasQuadGroup(){
	    	return hasAnyKindOfGroup(4);
	    }

	    /**
	     * Starts at the n-th axle and keeps the furthest axle whose span still falls in this
	     * type's window, stopping at the first miss; returns 0 if too few axles remain or the n-th
	     * axle misses. For single, span 0 always fits, so the result is at least 1.
	     */
	    private int hasAnyKindOfGroup(int _groupType){
	    	int countAxles = 0;
	        if (distanceToAxle.length < _groupType) 
	            return 0;
	        for (int i = _groupType; i < distanceToAxle.length + 1; i++)
	        {
	            double checkDist =  distanceToAxle[i - 1];
	            if ((checkDist > CUTOFF_LENGTHS[_groupType - 1]) && (checkDist <= CUTOFF_LENGTHS[_groupType]))
	                countAxles = i;
	            else
	                return countAxles;
	        }
	        return countAxles;
	    }
	}
}
