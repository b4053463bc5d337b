/*
 * Each constant pairs a list of spreadsheet classes from getRaw with the World Keys class ids at
 * the same positions in getWKClassIDs_1based, and getFromWK repeats that pairing as a switch.
 * applyWKCounts reads a raw count array indexed by InnoTechClassSystem ordinal and adds to both
 * the per-class counts and the motorized, bicycle and pedestrian totals of a tally. The two
 * crossing methods add pedestrian and bike counts from two separate arrays, cw and acw, guided by
 * the index fields set in the constructor. Every method adds to the tally and none clears it, so
 * repeated calls for one tally accumulate.
 */
package com.wellalin.traffic.codecs.innovarytech;

import solvedex.traffic.formats.VehicleTallyRec;
import solvedex.traffic.formats.WKClassificationSystemName;

/**
 * The classification systems that Innovary Tech files can give us:
 * the names (or tabs) used, how many classes there are, and what they map to in our World Keys
 */
public enum InnoTechClassSystemSet {
	/**
	 * Pedestrians sit at getRaw position 3 and go to WK class 7; the raw bike index is -1 but WK
	 * class 8 is set, so here only applyWKBikeCrossingData adds bikes.
	 */
	MB(WKClassificationSystemName._hpmsvehsumpbp,3,-1,7 ,8
	) {
		@Override
		public int[] getWKClassIDs_1based() {return new int[]{2,5,6,7};}

		@Override
		public InnoTechClassSystem[] getRaw() { return new InnoTechClassSystem[]{InnoTechClassSystem.Car,
				InnoTechClassSystem.HeavyRigid,
				InnoTechClassSystem.HeavyArticulated,
				InnoTechClassSystem.Pedestrians}; }

		@Override
		public void applyWKCounts(int[] rawInnoTechClassSystemCounts, VehicleTallyRec result) {
			// Raw indices are InnoTechClassSystem ordinals, not getRaw positions: 0 Car, 3
			// HeavyRigid, 4 HeavyArticulated, 6 Pedestrians, so the array needs at least seven
			// entries.
			result.countsVehType.add(2,rawInnoTechClassSystemCounts[0]);
			result.countsVehType.add(5,rawInnoTechClassSystemCounts[3]);
			result.countsVehType.add(6,rawInnoTechClassSystemCounts[4]);
			result.countsVehType.add(7,rawInnoTechClassSystemCounts[6]);

			result.trafficmonitoring.totalMotorized+=rawInnoTechClassSystemCounts[0];
			result.trafficmonitoring.totalMotorized+=rawInnoTechClassSystemCounts[3];
			result.trafficmonitoring.totalMotorized+=rawInnoTechClassSystemCounts[4];

			result.trafficmonitoring.totalPedestrians+=rawInnoTechClassSystemCounts[6];
		}

		@Override
		public InnoTechClassSystem getFromWK(int wkid_1) {
		    switch (wkid_1) {
		    	case 2: return InnoTechClassSystem.Car;
		    	case 5: return InnoTechClassSystem.HeavyRigid;
		        case 6: return InnoTechClassSystem.HeavyArticulated;
		        case 7: return InnoTechClassSystem.Pedestrians;
		        default:return null;
		    }
		}
	},
	/**
	 * Every index argument is -1, so both crossing methods add nothing for this layout.
	 */
	MB_MotorizedOnly(WKClassificationSystemName._ixdalin4bin,-1,-1,
			-1, -1
	) {
		@Override
		public int[] getWKClassIDs_1based() {return new int[]{1,2,3};}

		@Override
		public InnoTechClassSystem[] getRaw() { return new InnoTechClassSystem[]{InnoTechClassSystem.Car,
				InnoTechClassSystem.HeavyRigid,
				InnoTechClassSystem.HeavyArticulated}; }

		@Override
		public void applyWKCounts(int[] rawInnoTechClassSystemCounts, VehicleTallyRec result) {
			// Same ordinals as MB, but sent to WK classes 1 to 3 and with no pedestrian count.
			result.countsVehType.add(1,rawInnoTechClassSystemCounts[0]);
			result.countsVehType.add(2,rawInnoTechClassSystemCounts[3]);
			result.countsVehType.add(3,rawInnoTechClassSystemCounts[4]);

			result.trafficmonitoring.totalMotorized+=rawInnoTechClassSystemCounts[0];
			result.trafficmonitoring.totalMotorized+=rawInnoTechClassSystemCounts[3];
			result.trafficmonitoring.totalMotorized+=rawInnoTechClassSystemCounts[4];
		}

		@Override
		public InnoTechClassSystem getFromWK(int wkid_1) {
		    switch (wkid_1) {
		    	case 1: return InnoTechClassSystem.Car;
		    	case 2: return InnoTechClassSystem.HeavyRigid;
		        case 3: return InnoTechClassSystem.HeavyArticulated;
		        default:return null;
		    }
		}
	},

	/**
	 * Only cars and trucks; with every index -1 the crossing methods do nothing.
	 */
	TMC1(WKClassificationSystemName._cartruck,-1,-1,
			-1, -1
	) {
		@Override
		public int[] getWKClassIDs_1based() {return new int[]{1,2};}

		@Override
		public InnoTechClassSystem[] getRaw() { return new InnoTechClassSystem[]{InnoTechClassSystem.Car, InnoTechClassSystem.Truck,}; }

		@Override
		public void applyWKCounts(int[] rawInnoTechClassSystemCounts, VehicleTallyRec result) {
			// Truck is ordinal 1, so only the first two entries of the raw array are read.
			result.countsVehType.add(1,rawInnoTechClassSystemCounts[0]);
			result.countsVehType.add(2,rawInnoTechClassSystemCounts[1]);

			result.trafficmonitoring.totalMotorized+=rawInnoTechClassSystemCounts[0];
			result.trafficmonitoring.totalMotorized+=rawInnoTechClassSystemCounts[1];
		}

		@Override
		public InnoTechClassSystem getFromWK(int wkid_1) {
		    switch (wkid_1) {
		        case 1: return InnoTechClassSystem.Car;
		        case 2: return InnoTechClassSystem.Truck;
		        default:return null;
		    }
		}
	},
	/**
	 * Pedestrians are getRaw position 3 and WK class 4; with no WK bike index, bike crossing data
	 * is skipped.
	 */
	TMC2(WKClassificationSystemName._cartruckbusped,3,-1,
			4,-1
	) {
		@Override
		public int[] getWKClassIDs_1based() {return new int[]{1,2,3,4};}

		@Override
		public InnoTechClassSystem[] getRaw() { return new InnoTechClassSystem[]{InnoTechClassSystem.Car,
				InnoTechClassSystem.Truck,InnoTechClassSystem.Bus, InnoTechClassSystem.Pedestrians}; }

		@Override
		public void applyWKCounts(int[] rawInnoTechClassSystemCounts, VehicleTallyRec result) {
			result.countsVehType.add(1,rawInnoTechClassSystemCounts[0]);
			result.countsVehType.add(2,rawInnoTechClassSystemCounts[1]);
			result.countsVehType.add(3,rawInnoTechClassSystemCounts[2]);
			// Pedestrians come from ordinal 6 and land in WK class 4, while bus joins the
			// motorized total.
			result.countsVehType.add(4,rawInnoTechClassSystemCounts[6]);

			result.trafficmonitoring.totalMotorized+=rawInnoTechClassSystemCounts[0];
			result.trafficmonitoring.totalMotorized+=rawInnoTechClassSystemCounts[1];
			result.trafficmonitoring.totalMotorized+=rawInnoTechClassSystemCounts[2];

			result.trafficmonitoring.totalPedestrians+=rawInnoTechClassSystemCounts[6];
		}
		@Override
		public InnoTechClassSystem getFromWK(int wkid_1) {
		    switch (wkid_1) {
		        case 1: return InnoTechClassSystem.Car;
		        case 2: return InnoTechClassSystem.Truck;
		        case 3: return InnoTechClassSystem.Bus;
		        case 4: return InnoTechClassSystem.Pedestrians;
		        default:return null;
		    }
		}
	},
	/**
	 * Bikes are getRaw position 4 and pedestrians position 5, sent to WK classes 8 and 7.
	 */
	TMC3(WKClassificationSystemName._hpmsvehsumpbp,5,4,
			7, 8
	) {
		// The order 2,5,6,4,8,7 lines up one to one with getRaw below, which getRawNameForWKClass
		// relies on.
		@Override
		public int[] getWKClassIDs_1based() {return new int[]{2,5,6,4,8,7};}
		@Override
		public InnoTechClassSystem[] getRaw() { return new InnoTechClassSystem[]{
					InnoTechClassSystem.Car,
					InnoTechClassSystem.HeavyRigid,
					InnoTechClassSystem.HeavyArticulated,
					InnoTechClassSystem.Bus,
					InnoTechClassSystem.Cyclists,
					InnoTechClassSystem.Pedestrians
					}; }
		@Override
		public void applyWKCounts(int[] rawInnoTechClassSystemCounts, VehicleTallyRec result) {
			result.countsVehType.add(2,rawInnoTechClassSystemCounts[0]);// Car
			result.countsVehType.add(5,rawInnoTechClassSystemCounts[3]);// Heavy Rigid
			result.countsVehType.add(6,rawInnoTechClassSystemCounts[4]);// Heavy Articulated

			result.countsVehType.add(4,rawInnoTechClassSystemCounts[2]);// Bus
			result.countsVehType.add(8,rawInnoTechClassSystemCounts[5]);// Bike
			result.countsVehType.add(7,rawInnoTechClassSystemCounts[6]);// Ped

			// Bus (ordinal 2) joins car and both heavy classes in the motorized total; bikes and
			// pedestrians go only to their own totals.
			result.trafficmonitoring.totalMotorized+=rawInnoTechClassSystemCounts[0];
			result.trafficmonitoring.totalMotorized+=rawInnoTechClassSystemCounts[3];
			result.trafficmonitoring.totalMotorized+=rawInnoTechClassSystemCounts[4];
			result.trafficmonitoring.totalMotorized+=rawInnoTechClassSystemCounts[2];

			result.trafficmonitoring.totalBicycles+=rawInnoTechClassSystemCounts[5];
			result.trafficmonitoring.totalPedestrians+=rawInnoTechClassSystemCounts[6];
		}

		@Override
		public InnoTechClassSystem getFromWK(int wkid_1) {
		    switch (wkid_1) {
		    	case 2: return InnoTechClassSystem.Car;
		    	case 5: return InnoTechClassSystem.HeavyRigid;
		        case 6: return InnoTechClassSystem.HeavyArticulated;
		        case 4: return InnoTechClassSystem.Bus;
		        case 8: return InnoTechClassSystem.Cyclists;
		        case 7: return InnoTechClassSystem.Pedestrians;
		        default:return null;
		    }
		}
	}
	;
	/**
	 * Classification system that the WK class ids of this layout belong to.
	 */
	public final WKClassificationSystemName WK;
	//where ped & bike row data are, -1 if there aren't any
	public final int rawpedestrianIndex_0;
	public final int rawbikeIndex_0;
	//where we put then in the WK tally
	public final int WKpedestrianIndex;
	public final int WKbikeIndex;

	InnoTechClassSystemSet(WKClassificationSystemName wk,int A_0basedPedIndex,int B_0basedBikeIndex,int WKpedestrianIndex,int WKbikeIndex) {
		this.WK = wk;
		this.rawpedestrianIndex_0 = A_0basedPedIndex;
		this.rawbikeIndex_0 = B_0basedBikeIndex;
		this.WKpedestrianIndex=WKpedestrianIndex;
		this.WKbikeIndex=WKbikeIndex;
	}

	/**
	 * Must have the same length and order as getRaw; position i of one names the same class as
	 * position i of the other.
	 */
	public abstract int[] getWKClassIDs_1based();//numbers for this excel file (1 to however many)
	public abstract InnoTechClassSystem[] getRaw();
	/**
	 * Callers must pass counts indexed by InnoTechClassSystem ordinal.
	 */
	public abstract void applyWKCounts(int[] rawInnoTechClassSystemCounts, VehicleTallyRec result);

	/**
	 * Adds pedestrian and bike counts from up to two arrays; a null array is skipped, and each
	 * kind is added only when both its raw and WK index are set. For TMC3, with the one-place
	 * shift, pedestrians come from element 6 and bikes from element 5.
	 */
	public void applyWKPedCrossingData(int[] cw_raw, int[] acw_raw, VehicleTallyRec result) {
		// Note: int[0] is ground truth, the class values are offset by one
		if(WKpedestrianIndex>=0 && rawpedestrianIndex_0>-1) {
			if(cw_raw!=null) {
				result.trafficmonitoring.totalPedestrians+=cw_raw[rawpedestrianIndex_0+1];
				result.countsVehType.add(WKpedestrianIndex,cw_raw[rawpedestrianIndex_0+1]);
			}
			if(acw_raw!=null) {
				result.trafficmonitoring.totalPedestrians+=acw_raw[rawpedestrianIndex_0+1];
				result.countsVehType.add(WKpedestrianIndex,acw_raw[rawpedestrianIndex_0+1]);
			}
		}
		if(WKbikeIndex>=0 && rawbikeIndex_0>-1) {
			if(cw_raw!=null) {
				result.trafficmonitoring.totalBicycles+=cw_raw[rawbikeIndex_0+1];
				result.countsVehType.add(WKbikeIndex,cw_raw[rawbikeIndex_0+1]);
			}
			if(acw_raw!=null) {
				result.trafficmonitoring.totalBicycles+=acw_raw[rawbikeIndex_0+1];
				result.countsVehType.add(WKbikeIndex,acw_raw[rawbikeIndex_0+1]);
			}
		}
	}

	/**
	 * Uses element 0 of each array as the bike count, adding it to totalBicycles and to the WK
	 * bike class; layouts without a WK bike index return at once, and a null array is skipped.
	 */
	public void applyWKBikeCrossingData(int[] cw, int[] acw, VehicleTallyRec result) {
		if(WKbikeIndex<0)
			return;
		if(cw!=null) {
			result.trafficmonitoring.totalBicycles+=cw[0];
			result.countsVehType.add(WKbikeIndex,cw[0]);
		}
		if(acw!=null) {
			result.trafficmonitoring.totalBicycles+=acw[0];
			result.countsVehType.add(WKbikeIndex,acw[0]);
		}
	}

	/**
	 * Finds wkid_1 in getWKClassIDs_1based and returns the tab name at the same position in
	 * getRaw, or null if absent; for TMC3, 8 is at position 4, giving "Cyclists".
	 */
	public String getRawNameForWKClass(int wkid_1) {
		int[] wkids = getWKClassIDs_1based();
		InnoTechClassSystem[] raw = getRaw();
		for (int i=0;i<wkids.length;i++)
			if(wkids[i]==wkid_1)
				return raw[i].getTabName();
		return null;
	}

	/**
	 * Must agree with the pairing of getWKClassIDs_1based and getRaw; ids outside it give null.
	 */
	public abstract InnoTechClassSystem getFromWK(int wkid_1);
}
