/*
 * Recognises two layouts of a turning-movement count workbook and, for each layout, reads its
 * summary sheet into a TurningMovementExcelCover and finds the worksheet for one approach
 * direction. compute tests a summary sheet against the constants in declaration order, so V1 is
 * chosen when its marker cell matches and V2 otherwise. V1's getSheet looks legs up in the routes
 * held by the cover, so readSummarySheet should fill the cover before getSheet is called. Both
 * readers walk down a label column and a value column one row per field, so the order of reads
 * must match the sheet's row order.
 */
package gov.miteza.traffic;

import com.wellalin.traffic.common.Compass;
import com.wellalin.traffic.thirdparty.ms.Spreadsheet;
import com.wellalin.traffic.thirdparty.ms.WorkSheet;
import gov.miteza.traffic.TurningMovementXLSDecoder.TM_ROUTE;
import gov.miteza.traffic.TurningMovementXLSDecoder.TurningMovementExcelCover;

public enum TurningMovementXLSVariantEnum {
	V1 {
		@Override
		public boolean match(WorkSheet summary) {
			// V1 is recognised by cell B3 starting with the county marker; a null cell gives
			// false.
			String B3 = summary.asString('B', 3);
			if (B3 == null)
				return false;
			return B3.startsWith("COUNTY ====");
		}

		@Override
		public void readSummarySheet(WorkSheet s, TurningMovementExcelCover result) throws Exception {
			result.firstClassColumn = 0;
			final char HEADER_COL = 'B'; //Where are strings like 'LEG # (X)' or 'ROUTE #' placed
			final char COL = 'C'; //Where do we find the actual values
			// Fields are read top-down from row 3, and each row++ moves to the next field, so an
			// extra template row would shift every later value.
			int row = 3;
			result.COUNTY = s.asString(COL, row++);
			result.LOCATION = s.asString(COL, row++);
			result.DATE = s.asString(COL, row++);
			result.DAY_OF_WEEK = s.asString(COL, row++);
			result.PERIOD_OF_COUNT = s.asString(COL, row++);
			int numbRoutDescription = 0;
			// Up to four route rows follow the header fields; the loop stops at the first label
			// without LEG or ROUTE, leaving row on that label for the factor fields.
			for (int i=0; i<4; i++) {
				String routeType = s.asString(HEADER_COL, row);
				if (routeType.indexOf("LEG") > -1
						|| routeType.indexOf("ROUTE") > -1) {
					result.ROUTES[i] = new TM_ROUTE();
					String description = s.asString(COL, row);
					// Counts non-blank descriptions so the check after the loop can demand one for
					// every route read.
					if (description.trim().length() > 0)
						numbRoutDescription++;

					result.ROUTES[i].description = description;
					if (routeType.indexOf("LEG") > -1) {
						int start = routeType.indexOf("LEG") + 3;
						// Skips "LEG" plus one separator character and reads a single digit from
						// the header cell, so "LEG 2 (N)" gives id 2; only ids 0-9 can be read.
						result.ROUTES[i].id = Integer.parseInt( s.asString(HEADER_COL, row).substring(start + 1, start + 2));
					} else if (routeType.indexOf("ROUTE") > -1) {
						// Same as the LEG case with a five-letter keyword, so "ROUTE 3" gives id
						// 3.
						int start = routeType.indexOf("ROUTE") + 5;
						result.ROUTES[i].id = Integer.parseInt( s.asString(HEADER_COL, row).substring(start + 1, start + 2));
					}

					// Direction is taken from the first of "(N", "(S", "(E", "(W" found in the
					// description; for example, "MAIN ST (NB)" gives north.
					if (result.ROUTES[i].description.indexOf("(N") > -1) { //Get direction from description string
						result.ROUTES[i].direction = Compass.NORTH();
					} else if (result.ROUTES[i].description.indexOf("(S") > -1) {
						result.ROUTES[i].direction = Compass.SOUTH();
					} else if (result.ROUTES[i].description.indexOf("(E") > -1) {
						result.ROUTES[i].direction = Compass.EAST();
					} else if (result.ROUTES[i].description.indexOf("(W") > -1) {
						result.ROUTES[i].direction = Compass.WEST();
					} else {
						// A single route without such a marker clears HAS_DIRECTIONS for the whole
						// cover.
						result.HAS_DIRECTIONS = false;
					}

					result.numberOfRoutes++;
				} else {
					break;
				}
				row++;
			}

			// Thrown when any route read has a blank description.
			if (numbRoutDescription != result.numberOfRoutes) {
				throw new TurningMovementXLException("Number of lane discrepancy");
			}

			//Construct directions automatically - if none provided
			if (!result.HAS_DIRECTIONS) {
				for (int idx = 0; idx < result.numberOfRoutes; idx++) {
					TM_ROUTE r = result.ROUTES[idx];
					if (r.direction == null) {
						// Routes without a parsed direction get codes 1, 3, 5, 7 by position; for
						// example, idx 2 gives code 5.
						result.ROUTES[idx].direction = Compass.fromCode((idx*2)+1);
					} else {
						// When HAS_DIRECTIONS is false, routes that did parse a direction are
						// replaced by its opposite.
						result.ROUTES[idx].direction = result.ROUTES[idx].direction.getOppositeDirectionCompass();
					}
				}
			}

			// The seven numeric rows after the routes are read with 0d as the fallback argument.
			result._24_HR_ATR_COUNT = s.asDouble(COL, row++, 0d);
			result._9_HR_ATR_COUNT = s.asDouble(COL, row++, 0d);
			result.MAN_ATR_FACTOR = s.asDouble(COL, row++, 0d);
			result.ATR_FACTOR = s.asDouble(COL, row++, 0d);
			result.MONTHLY_FACTOR = s.asDouble(COL, row++, 0d);
			result.DAILY_FACTOR = s.asDouble(COL, row++, 0d);
			result.EXPANSION_FACTOR = s.asDouble(COL, row++, 0d);
			result.STATION_ID = s.asString(COL, row++);

			// V1 summaries hold no interval row, so the interval is fixed at 60 minutes.
			result.TIME_INTERVAL_MINUTES = 60;
		}

		@Override
		public WorkSheet getSheet(Spreadsheet wb, TurningMovementExcelCover cover, int compassDirection) {
			// A negative index means the cover has no leg in that direction; sheets are named by
			// 1-based position, so index 0 reads "LEG1".
			int index = cover.getIndexOfLeg( Compass.fromCode(compassDirection) );
			if (index < 0)
				return null;

			return wb.getSheet("LEG" + (index + 1));
		}
	},
	V2 {
		@Override
		public boolean match(WorkSheet summary) {
			// Accepts any sheet, which makes V2 the fallback; it must stay after V1 in declaration
			// order.
			return true;
		}

		@Override
		public void readSummarySheet(WorkSheet s, TurningMovementExcelCover result) throws Exception {
			result.firstClassColumn = 2;
			final char HEADER_COL = 'A'; //Where are strings like 'LEG # (X)' or 'ROUTE #' placed
			final char COL = 'B'; //Where do we find the actual values
			// V2 starts at row 4 with labels in column A and has two extra rows, hours counted and
			// interval, before the routes.
			int row = 4;
			result.COUNTY = s.asString(COL, row++);
			result.LOCATION = s.asString(COL, row++);
			result.DATE = s.asString(COL, row++);
			result.DAY_OF_WEEK = s.asString(COL, row++);
			result.PERIOD_OF_COUNT = s.asString(COL, row++);

			result.TOTAL_HOURS_COUNTED = s.asInt(COL, row++);
			result.TIME_INTERVAL_MINUTES = s.asInt(COL, row++);

			for (int i=0; i<4; i++) {
				String routeType = s.asString(HEADER_COL, row);
				if (routeType.indexOf("LEG") > -1
						|| routeType.indexOf("ROUTE") > -1) {
					result.ROUTES[i] = new TM_ROUTE();
					result.ROUTES[i].description = s.asString(COL, row);
					// Direction comes from a compass word in the label, not from the description;
					// an unrecognised label aborts the read.
					if (routeType.indexOf("NORTH") > -1) {
						result.ROUTES[i].direction = Compass.NORTH();
					} else if (routeType.indexOf("SOUTH") > -1) {
						result.ROUTES[i].direction = Compass.SOUTH();
					} else if (routeType.indexOf("EAST") > -1) {
						result.ROUTES[i].direction = Compass.EAST();
					} else if (routeType.indexOf("WEST") > -1) {
						result.ROUTES[i].direction = Compass.WEST();
					} else {
						throw new Exception("Cannot decoder direction " + routeType);
					}

					result.numberOfRoutes++;
				} else {
					break;
				}
				row++;
			}

			result._24_HR_ATR_COUNT = s.asDouble(COL, row++, 0d);
			result._9_HR_ATR_COUNT = s.asDouble(COL, row++, 0d);
			result.MAN_ATR_FACTOR = s.asDouble(COL, row++, 0d);
			result.ATR_FACTOR = s.asDouble(COL, row++, 0d);
			result.MONTHLY_FACTOR = s.asDouble(COL, row++, 0d);
			result.DAILY_FACTOR = s.asDouble(COL, row++, 0d);
			result.EXPANSION_FACTOR = s.asDouble(COL, row++, 0d);
			result.STATION_ID = s.asString(COL, row++);

			// Optional LAT and LONG rows: LONG is checked on the row after latitude when latitude
			// was present, otherwise on the same row.
			if (s.asString(HEADER_COL, row).contains("LAT"))
				result.LATITUDE = s.asDouble(COL, row++, 0d);
			if (s.asString(HEADER_COL, row).contains("LONG"))
				result.LONGITUDE = s.asDouble(COL, row++, 0d);
		}

		@Override
		public WorkSheet getSheet(Spreadsheet wb, TurningMovementExcelCover cover, int compassDirection) {
			// Codes 1, 3, 5 and 7 select the sheets N, E, S and W; any other code returns null.
			if (compassDirection == 1) {
				return wb.getSheet("N");
			} else if (compassDirection == 3) {
				return wb.getSheet("E");
			} else if (compassDirection == 5) {
				return wb.getSheet("S");
			} else if (compassDirection == 7) {
				return wb.getSheet("W");
			}
			return null;
		}
	};


	/**
	 * Keeps its message in its own field, read through getMsg; V1 throws it when the count of
	 * descriptions differs from the count of routes.
	 */
	public static class TurningMovementXLException extends Exception {
		final private String msg;

		public TurningMovementXLException(String msg) {
			this.msg = msg;
		}

		public String getMsg() {
			return msg;
		}
	}

	public abstract boolean match(WorkSheet summary);
	public abstract void readSummarySheet(WorkSheet s, TurningMovementExcelCover cover) throws Exception;
	public abstract WorkSheet getSheet(Spreadsheet wb, TurningMovementExcelCover cover, int direction);

	/**
	 * Returns the first constant whose match accepts the sheet, checked in declaration order.
	 */
	public static TurningMovementXLSVariantEnum compute(WorkSheet sheet) {
		for(TurningMovementXLSVariantEnum result : values()) {
			if (result.match(sheet))
				return result;
		}
		return V2;
	}
}
