/*
 * Holds the header details read from a spreadsheet traffic count and turns them into a station id,
 * a date and a metadata row for the spreadsheet decoder. Raw cell values sit in the public
 * attributes object, and getStationID, getDate and toMetaData read it fresh on each call rather
 * than caching. Three schema objects record where the movement, pedestrian crossing and bike
 * crossing tables sit, each starting with -1 positions until filled in after construction. The
 * nested WhichField, WhichFieldWithCol and LegWithFields types describe which column of a crossing
 * sheet holds which count, grouped by leg.
 */
package com.wellalin.traffic.codecs.innovarytech;

import com.wellalin.traffic.filters.MetaDataFieldList;
import com.wellalin.traffic.processor.ExcelTrafficFileDecoder;
import com.wellalin.traffic.processor.TurningMovementData;

import solvedex.traffic.formats.ChannelDirEnum;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class InnoTechAbstractHeader implements ExcelTrafficFileDecoder.SpreadsheetHeader {
	/**
	 * Plain field holder filled from header cells; IntervalMins starts at 15 unless overwritten.
	 */
	public static class InnoTechAbstractHeaderAttributes {
		public String Study_Name;
		public String Start_Time;
		public String Type;
		public String Classification;
		public int IntervalMins = 15;

		public String stationID;

		/**
		 * Null or empty text gives null, a value that parses to a whole number loses its decimal
		 * part, and anything else, such as "12.5" or "A12", is returned exactly as stored; the
		 * parse failure for non-numeric text is caught and ignored.
		 */
		public String getStationID() {
			if (stationID == null || stationID.length() == 0) {
				return null;
			}
			// whole numbers read from a cell come back as e.g. "123.0"
			try {
				double d1 = Double.parseDouble(stationID);
				// Math.rint(d1)==d1 holds only for integral values, so "45.0" becomes "45".
				if (Math.rint(d1) == d1)
					return Integer.toString((int) d1);
			} catch (Exception e1) {
			}
			return stationID;
		}

		public Date Start_Date;// also has time!!
	}

	public final InnoTechAbstractHeaderAttributes attributes = new InnoTechAbstractHeaderAttributes();

	@Override
	public String getStationID() {
		return attributes.getStationID();
	}

	public boolean hasData() {
		return false;
	}

	@Override
	public boolean isMetricOrUSC() {
		return true;
	}

	public String[] getTabularMetaDataHeader() {
		return new String[] { "Site Code", "Start Date", "Study Name", "Start Time", "Type", "Classification" };
	}

	/**
	 * Field indices 2 to 5 match the positions of Study Name, Start Time, Type and Classification
	 * in getTabularMetaDataHeader.
	 */
	public MetaDataFieldList toMetaData() {
		MetaDataFieldList result = new MetaDataFieldList(getStationID(), 1, 5);
		result.setDateField(getDate());
		result.setField(2, attributes.Study_Name);
		result.setField(3, attributes.Start_Time);
		result.setField(4, attributes.Type);
		result.setField(5, attributes.Classification);

		return result;
	}

	/**
	 * Each schema is created empty here and is filled in later; the pedestrian and bike schemas
	 * are separate instances of the same type.
	 */
	public final InnoTechAbstractHeader.SheetSchema movementSheetSchema = new InnoTechAbstractHeader.SheetSchema();
	public final InnoTechAbstractHeader.CrossingSheetSchema pedCrossingSheetSchema = new InnoTechAbstractHeader.CrossingSheetSchema();
	public final InnoTechAbstractHeader.CrossingSheetSchema bikeCrossingSheetSchema = new InnoTechAbstractHeader.CrossingSheetSchema();

	public TurningMovementData.TypeOfCrossingDataEnum hasCrossings() {
		return TurningMovementData.TypeOfCrossingDataEnum.combined;
	}

	/**
	 * Returns 0 when there is no start date. Otherwise getTimezoneOffset gives the minutes to add
	 * to local time to reach UTC (300 at UTC-5), and subtracting them shifts the instant back: a
	 * local 08:00 at UTC-5 is the instant 13:00Z, and minus 300 minutes gives 08:00Z.
	 */
	@Override
	public long getDate() {
		if (attributes.Start_Date == null)
			return 0;
		int minutes = attributes.Start_Date.getTimezoneOffset();
		Instant i = attributes.Start_Date.toInstant();
		long result = i.minus(minutes, ChronoUnit.MINUTES).toEpochMilli();

		// the local wall-clock time is returned as if it were UTC, without any time zone or DST offset
		attributes.Start_Date.getTime();

		return result;
	}

	/**
	 * Locates one table on a sheet; each position is -1 until set, and isSet is true only once the
	 * title row and both header columns are known.
	 */
	public static class SheetSchema {
		protected int dataTitleRow = -1;
		protected int headerNamesCol = -1;
		protected int headerValuesCol = -1;
		public int numberOfTitleRows = 1;

		/**
		 * With dataTitleRow 4 and one title row this returns 5; before the title row is set it
		 * returns numberOfTitleRows - 1.
		 */
		public int getFirstRowOfValues() {
			return dataTitleRow + numberOfTitleRows;
		}

		public boolean isSet() {
			if (dataTitleRow == -1)
				return false;
			if (headerNamesCol == -1)
				return false;
			if (headerValuesCol == -1)
				return false;
			if (dataTitleRow == -1)
				return false;
			return true;
		}
	}

	enum WhichField { Unknown, Peds_CW, Peds_CCW, Peds_Combined, Cyclists;

		/**
		 * Blanks are trimmed and inner spaces become underscores before a case-insensitive match,
		 * so "peds cw" matches Peds_CW; "Peds" and "Bicycles" are aliases for Peds_Combined and
		 * Cyclists, and any other text gives Unknown.
		 */
		static WhichField fromName(String n) {
			n = n.trim().replace(' ', '_');
			if (n.equalsIgnoreCase("Peds")) {
				return WhichField.Peds_Combined;
			}
			if (n.equalsIgnoreCase("Bicycles")) {
				return WhichField.Cyclists;
			}
			for (WhichField w : WhichField.values()) {
				if (w.name().equalsIgnoreCase(n)) {
					return w;
				}
			}
			return Unknown;
		}
	}

	/**
	 * Pairs a column index with the count type found in that column's title.
	 */
	static class WhichFieldWithCol {
		final WhichField f;
		final int col;

		public WhichFieldWithCol(int legtitlecol, WhichField fromName) {
			col = legtitlecol;
			f = fromName;
		}

		@Override
		public String toString() {
			return col + " " + f.name();
		}
	}

	/**
	 * One leg direction with the crossing-count columns that belong to it, kept in the order they
	 * were added.
	 */
	static class LegWithFields {
		LegWithFields(ChannelDirEnum d) {
			Leg = d;
		}

		ChannelDirEnum Leg;
		public final List<WhichFieldWithCol> fields = new ArrayList<>();

		public void addField(int legtitlecol, WhichField fromName) {
			fields.add(new WhichFieldWithCol(legtitlecol, fromName));
		}

		@Override
		public String toString() {
			return Leg.toString() + " " + fields.size();
		}
	}

	/**
	 * Adds, to the table position, the legs of a crossing sheet, each with its own columns, in
	 * list order.
	 */
	public static class CrossingSheetSchema extends InnoTechAbstractHeader.SheetSchema {
		List<InnoTechAbstractHeader.LegWithFields> legOrdering = new ArrayList<>();
	}
}
