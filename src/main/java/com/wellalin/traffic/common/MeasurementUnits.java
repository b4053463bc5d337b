/*
 * Groups two enums that describe units of measure: FundamentalUnitType names a measured quantity
 * such as speed or length. Each DerivedUnitType is a concrete unit tagged with one of those
 * quantities and two message IDs that label it. Callers choose the label form through getMessageID
 * for the full name or getUnitShortTermID for the short form.
 */
package com.wellalin.traffic.common;

public class MeasurementUnits {

	public enum FundamentalUnitType implements NameDescriptionInterface {

		oth("other"), vol("volume"), spd("speed"), cls("class"), wgt("weight"), len("length"), prs("pressure"), ara("area"), tim(
			"time"), tmp("temperature"), env("environmental"), esa("damage");

		private String title = "";

		private FundamentalUnitType(String title) {
			this.title = title;
		}

		/**
		 * Returns the constant name, such as "spd", while getDescription returns the readable
		 * title, such as "speed".
		 */
		@Override
		public String getId() {
			return name();
		}

		@Override
		public String getDescription() {
			return title;
		}
	}

	public enum DerivedUnitType implements MessageLabel {

		kg(FundamentalUnitType.wgt, -1, 0x1e1), tn(FundamentalUnitType.wgt, -1, 0x1e8), kn(FundamentalUnitType.wgt, -1, 0x1e3),

		mm(FundamentalUnitType.len, 0x837, 0x838), m(FundamentalUnitType.len, -1, 0x1e0), km(FundamentalUnitType.len, 0x738,
			0x7fa), sqkm(FundamentalUnitType.ara, -1, 0x7fb),

		kph(FundamentalUnitType.spd, -1, 0x1e2), lbs(FundamentalUnitType.wgt, -1, 0x1e5), kip(FundamentalUnitType.wgt, -1, 0x1e7),

		degc(FundamentalUnitType.tmp, -1, 0x7fd), degf(FundamentalUnitType.tmp, -1, 0x7fe),

		ft(FundamentalUnitType.len, -1, 0x1e4), mi(FundamentalUnitType.len, 0x739, 0x1e9), sqmi(FundamentalUnitType.ara, -1,
			0x7fc), mph(FundamentalUnitType.spd, -1, 0x1e6),

		hours(FundamentalUnitType.tim, -1, 0x7ab), days(FundamentalUnitType.tim, -1, 0x464),

		kpa(FundamentalUnitType.prs, -1, 0x836), pct(FundamentalUnitType.oth, -1, 0x3ad);

		public final FundamentalUnitType	fundamentalType;
		private int							unitNameID;
		private int							unitShortID;	// ID of a short word. Shorter information, shorter form

		private DerivedUnitType(FundamentalUnitType fut, int unitNameLb, int unitShortLb) {
			this.fundamentalType = fut;
			this.unitNameID = unitNameLb;
			this.unitShortID = unitShortLb;
			
			// if no name specified, just use short ID
			if(unitNameLb < 1) {
				unitNameID = unitShortID;
			}
		}

		@Override
		public int getMessageID() {
			return unitNameID;
		}
		
		public int getUnitShortTermID() {
			return unitShortID;
		}
	}

}
