package com.wellalin.traffic.common;

/**
 * Defines functions for classification of Axle Groups into classes
 * of prime mover and trailing vehicles
 * i.e. AxleGroup in an Auto class.
 */
public abstract class AxleGroupClassifier {

	/**
	 * This is a shared instance with a 2.1 m maximum spacing inside a group.
	 */
	private static SimpleGroupClassifier defaultClassifier = new SimpleGroupClassifier(2.1);

	public static SimpleGroupClassifier getDefault(){
		return defaultClassifier;
	}

	public static SimpleGroupClassifier newSimpleGroupClassifier(double groupLength){
		return new SimpleGroupClassifier(groupLength);
	}

	/**
	 * Clears existing groups of the supplied vehicle and classifies it again.
	 * @param aVehicle
	 */
	public final void reGroup(Vehicle aVehicle) {
		if (aVehicle == null || !aVehicle.hasAxleInfo()) {
			return;
		}
		// Groups are cleared first because classify assumes the vehicle has no groups yet.
		aVehicle.clearGroups();
		classify(aVehicle);
	}
	
	/**
	 * Classify and add AxleGroups to Vehicle
	 * @param aVehicle
	 */
	protected abstract void classify(Vehicle aVehicle);

	
	
	public static class SimpleGroupClassifier extends AxleGroupClassifier {
		private double maxLength;

		public SimpleGroupClassifier(double maxLength){
			this.maxLength = maxLength;
		}
		

		/**
		 * Groups supplied vehicle into groups according to max group length.
		 * WARNING: this only works for vehicles which don't hold groups already.
		 * @param aVehicle
		 */
		@Override
		protected void classify(Vehicle aVehicle) {

			// classify single axle vehicle
			if(aVehicle.numberOfAxles() == 1){
				aVehicle.addGroup(0, 0);
				return;
			}

			int vFirstUngroupedAxle = 0;
			AxleGroup ag;
			int vGroupId = 0; // zero-based axle group id counter

			for (int i = 1; i < aVehicle.numberOfAxles(); i++) {
				// A spacing larger than maxLength starts a new group, and equal spacing stays in
				// the current group. For example, spacings 3.5, 1.3 with a 2.1 limit give groups
				// {0} and {1,2}.
				if (aVehicle.getAxle(i).getSpacing() > maxLength) {
					ag = aVehicle.addGroup(vFirstUngroupedAxle, i - 1);
					this.markGroup(aVehicle, ag, vGroupId);
					vGroupId++;
					vFirstUngroupedAxle = i;
				}
			}

			// The last run of axles is always closed as the final group.
			ag = aVehicle.addGroup(vFirstUngroupedAxle, aVehicle.numberOfAxles()-1);
			this.markGroup(aVehicle, ag, vGroupId);
			
		}

		/**
		 * Marks group type according to its numeric order in the vehicle
		 * @param veh
		 * @param aGroup
		 * @param GroupId zero-based order of the group in the vehicle
		 */
		public void markGroup(Vehicle veh, AxleGroup aGroup, int GroupId){

			// mark prime mover
			if(GroupId == 0){
				// The first group is always treated as steering.
				if(aGroup.numberOfAxles() == 1){
					aGroup.setAxleGroupType(AxleGroupType.SINGLE_STEER);
				} else {
					aGroup.setAxleGroupType(AxleGroupType.TANDEM_SINGLE_STEER);
				}
				return;
			}
			
			// mark trailing groups
			switch(aGroup.numberOfAxles()){
				case 1:
					// Only a two-axle vehicle whose second axle is within 3.2 m counts as single
					// non-steer; otherwise single dual.
					if(GroupId==1 
							&& veh.numberOfAxles()==2
							&& veh.getAxle(1).getSpacing() <= 3.2){
						aGroup.setAxleGroupType(AxleGroupType.SINGLE_NONSTEER);
						break;
					}
					aGroup.setAxleGroupType(AxleGroupType.SINGLE_DUAL);
					break;
				case 2:
					aGroup.setAxleGroupType(AxleGroupType.TANDEM_DUAL);
					break;
				case 3:
					aGroup.setAxleGroupType(AxleGroupType.TRI_DUAL);
					break;
				// Groups of more than 4 axles match no case and keep their existing type,
				// UNKNOWN_GROUP for a new group.
				case 4:
					aGroup.setAxleGroupType(AxleGroupType.QUAD_DUAL);
					break;
			}

		}
		
		public double getMaxLength(){
			return maxLength;
		}
	}

	
}
