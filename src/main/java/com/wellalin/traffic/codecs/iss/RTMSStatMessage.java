/*
 * Holds one statistics message: its timestamp and number, one zone per channel with volume, class
 * counts, headway, occupancy and speed, and the per-vehicle (PV) records listed inside it. The
 * reader fills the fields. RTMSFile sums the zones into hourly tallies and turns the PV records
 * into vehicles, mapping each PV class code to a class number from 1 to 6.
 */
package com.wellalin.traffic.codecs.iss;

import com.wellalin.traffic.common.VSOTrafficFlowCount;
import com.wellalin.traffic.common.VehicleSummary;

import solvedex.formats.units.EnumShortLengthUnit;
import solvedex.formats.units.EnumSpeedUnit;

import java.util.ArrayList;

public class RTMSStatMessage {
	protected static class VehClassData {
		private VehClassData(RTMSStatMessageZone parent) {
			zone = parent;
		}

		protected final RTMSStatMessageZone zone;
		protected int MID_SIZE_1;
		protected int MID_SIZE_2;
		protected int LONG_VEH_1;
		protected int LONG_VEH_2;
		protected int XLONG_VEH;

		public void clear() {
			MID_SIZE_1 = 0;
			MID_SIZE_2 = 0;
			LONG_VEH_1 = 0;
			LONG_VEH_2 = 0;
			XLONG_VEH = 0;
		}

		/**
		 * Short vehicles are whatever volume the other five classes leave, floored at 0. E.g.
		 * volume 10 with MID_SIZE_1 2 and LONG_VEH_1 1 gives 7.
		 */
		public int SHORT() {
			int result = zone.Volume - MID_SIZE_1 - MID_SIZE_2 - LONG_VEH_1 - LONG_VEH_2 - XLONG_VEH;
			if (result < 0) {
				return 0;
			}
			return result;
		}

		/**
		 * Index 0 holds the derived short count and indexes 1 to 5 hold the counted classes by
		 * ascending size, the same order in which getPVehClass numbers classes 1 to 6.
		 */
		public int[] classVolumes() {
			int[] classVolumes = new int[6];

			classVolumes[0] = SHORT();
			classVolumes[1] = MID_SIZE_1;
			classVolumes[2] = MID_SIZE_2;
			classVolumes[3] = LONG_VEH_1;
			classVolumes[4] = LONG_VEH_2;
			classVolumes[5] = XLONG_VEH;

			return classVolumes;
		}

	}

	public long time;
	public int messageNumber;

	public RTMSStatMessage(int numberOfZones) {
		ZONES = new RTMSStatMessageZone[numberOfZones];
		for (int i = 0; i < ZONES.length; i++) {
			ZONES[i] = new RTMSStatMessageZone();
		}
	}

	public static class RTMSStatMessageZone extends VSOTrafficFlowCount {
		public final VehClassData CLASS = new VehClassData(this);
		public int AVG_HEADWAY;

		public double SIDEFRD_SPD() {
			return super.SpeedKph;
		}

		@Override
		public void clear() {
			CLASS.clear();
			AVG_HEADWAY = 0;
			super.clear();
		}
	}

	public final int numberOfZones() {
		return ZONES.length;
	}

	public final RTMSStatMessageZone[] ZONES;

	public static class PV {
		private RTMSStatMessage msg;

		private PV(RTMSStatMessage msg) {
			this.msg = msg;
		}

		protected long time;
		int RTMS_ID;
		int Lane;
		String Class;
		double SpeedKph;
		double LengthM;
		int Dwell;

		public long getTime() {
			// A PV whose own time was never parsed keeps 0 and falls back to its message's
			// timestamp.
			return time > 0 ? time : msg.time;
		}

		public int getVehicleClass() {
			return msg.getPVehClass(Class);
		}

		VehicleSummary toVehicle() {
			VehicleSummary result = new VehicleSummary();
			result.setTime(getTime());
			result.setSpeed(SpeedKph);
			result.setChannel(Lane);
			result.setVehicleClass(getVehicleClass());
			result.setLength(LengthM);
			return result;
		}
	}

	public final ArrayList<PV> pv = new ArrayList<PV>();
	public EnumSpeedUnit pv_speedunits = EnumSpeedUnit.kph;
	public EnumShortLengthUnit pv_lengthunits = EnumShortLengthUnit.meter;

	public int numberOfClasses() {
		return 6;
	}

	/**
	 * The record is appended before its fields are parsed, so a failed parse must be undone with
	 * pvParseError straight away.
	 */
	public PV nextPV() {
		PV result = new PV(this);
		pv.add(result);
		return result;
	}

	public void pvParseError() {
		pv.remove(pv.size() - 1);
	}

	public int numberOfPv() {
		return pv.size();
	}

	public PV getPV(int index) {
		return pv.get(index);
	}

	/**
	 * Primary codes are compared exactly, except the extra-long code, which matches in any case.
	 * The alternative Sm/Med/Trk/Lrg codes then map to 1 to 4, and any other code counts as class
	 * 1.
	 */
	private int getPVehClass(String pvClass) {
		if (pvClass.equals(RTMSVehClass.Reg.pvID)) {
			return 1;
		} else if (pvClass.equals(RTMSVehClass.M_1.pvID)) {
			return 2;
		} else if (pvClass.equals(RTMSVehClass.M_2.pvID)) {
			return 3;
		} else if (pvClass.equals(RTMSVehClass.L_1.pvID)) {
			return 4;
		} else if (pvClass.equals(RTMSVehClass.L_2.pvID)) {
			return 5;
		} else if (RTMSVehClass.Xlg.matches(pvClass)) {
			return 6;
		}

		// alternative class identifiers
		else if (pvClass.equals(RTMSVehClass.Sm.pvID)) {
			return 1;
		} else if (pvClass.equals(RTMSVehClass.Med.pvID)) {
			return 2;
		} else if (pvClass.equals(RTMSVehClass.Trk.pvID)) {
			return 3;
		} else if (pvClass.equals(RTMSVehClass.Lrg.pvID)) {
			return 4;

		}

		else
			return 1;
	}

	public void clear() {
		pv.clear();
		for (int i = 0; i < ZONES.length; i++) {
			ZONES[i].clear();
		}
	}

}
