/*
 * Extension contract for linear referencing. After init with the configuration, an implementation
 * resolves a record ID and measure to a result, finds the nearest result to a position within a
 * radius, and converts between positions and measures along a record.
 */
package com.wellalin.traffic;

import com.wellalin.traffic.common.Compass;
import com.wellalin.traffic.common.TrafficMonitoringStation;

public interface CustomLinearReferencingService extends ExtensionFrameworkComponent {

	public void init(final Configuration configuration, final ApplicationCustomizationFactory applicationConfiguration)  throws Exception;
	
	public LRSResult getLRS(final String RecordID, final double kilometerPointMeters) throws Exception;

	public LRSResult getNearest(final double[] position, final double lookupRadius) throws Exception;
        
        public double getMeasure(final String RecordID, final double[] position) throws Exception;

        public double[] getLatLongHeight(final String RecordID, final double measure) throws Exception;

        /**
         * A lookup result is a station built with super(0), plus a REC_ID; the helpers below add
         * its lanes.
         */
        public static class LRSResult extends TrafficMonitoringStation {

		private static final long serialVersionUID = 3L;

		public long REC_ID;

		public LRSResult() {
			super(0);
		}

		public void addLanes(final int number, final int dirTo){
			for(int i = 0 ; i < number ; i++ ) {			
				// The second argument is recomputed as size()+1 on every pass, so it follows the
				// number of positions already held.
				super.addPosition(0,  super.size()+1, 1, 0, dirTo);
			}
		}
		/**
		 * Adds all primary-direction lanes first and the opposite-direction lanes after them, with
		 * the reverse direction from Compass.getOppositeDirection.
		 */
		public void addDirections(final int numberPrimary, final int numberOpposite, final int primaryDir)
		{
			addLanes(numberPrimary, primaryDir);
			addLanes(numberOpposite, Compass.getOppositeDirection(primaryDir));
		}

	};
	
}
