/*
 * Renders one hour of traffic tallies as an HTML table, with one column per tally and one row per
 * kind of count. The public print method gathers the unit formatter, decoder info and dictionary,
 * then HourlyTallyTable.setup sorts the tallies, decides from their contents which row groups to
 * show, creates all rows, and finally adds columns. Each added column appends one cell to every
 * existing row, so every row must exist before the first addColumn call. createHTMLTable then
 * reads the finished model into an HTMLTable with a header row, optional subtitle rows and data
 * rows, and HTMLRenderer writes it out.
 */
package com.wellalin.traffic.tagext.laf;

import bias.security.User;

import com.wellalin.htmlutils.CSS_Constants;
import com.wellalin.htmlutils.HTMLRenderer;
import com.wellalin.htmlutils.HTMLTable;
import com.wellalin.htmlutils.HTMLTableCell;
import com.wellalin.htmlutils.HTMLTableRow;
import com.wellalin.traffic.UnitFormatter;
import com.wellalin.traffic.WimnetDictionary;
import com.wellalin.traffic.WimnetWebHelper;
import com.wellalin.traffic.common.HourlyTallyRecord;
import com.wellalin.traffic.common.LengthTallyRecord;
import com.wellalin.traffic.common.StandardTallyProperties;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.WimnetTally;
import com.wellalin.traffic.filters.TrafficFileDecoderInfo;
import com.wellalin.traffic.tagext.LanguageLabel;

import java.io.Writer;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class TallyHTMLRenderer {
	
	public TallyHTMLRenderer() {
		
	}

	/**
	 * Looks up the licensed decoder info for decoderId and the shared dictionary from the web
	 * helper's service. It also builds a formatter for the user's units, then delegates to the
	 * private overload.
	 */
	public void print(WimnetTally[] tallies, String decoderId, User user,
			Writer out) {

		this.print(tallies, user, UnitFormatter.create(user),
				WimnetWebHelper.getWimnetService().getFileReaders()
						.getLicensed(decoderId), WimnetWebHelper
						.getWimnetService().getDictionary(), out);
	}

	private void print(WimnetTally[] tallies, User user, UnitFormatter uf,
			TrafficFileDecoderInfo info, WimnetDictionary dic, Writer out) {

		// setup must run before createHTMLTable, which reads columns, rows and ymdh from the
		// populated model.
		HourlyTallyTable htt = new HourlyTallyTable(info, dic);
		htt.setup(user, uf, tallies);
		HTMLTable table = createHTMLTable(htt, uf, user);
		HTMLRenderer.render(out, table);
	}

	/**
	 * Decides whether a tally key belongs to the fixed rows rather than getting a non-standard row
	 * of its own. It matches exact names, the prefixes "ca", "vc", "spd" and "len", and
	 * three-character names of 'p' followed by two digits. For example, "ca3" and "spdst" match by
	 * prefix, "p07" matches because parseInt("07") succeeds, and "px1" or "p7" do not. A null name
	 * throws because equals is called on it.
	 */
	public static boolean isSystemTally(String tallyname) {

		// one of our standard tally names
		if (tallyname.equals("numvehs") || tallyname.equals("numcstal")
				|| tallyname.equals("avgspeed")
				|| tallyname.equals("avgocc") || tallyname.equals("spl")
				|| tallyname.equals("numaxles")
				|| tallyname.equals("numspdtal")
				|| tallyname.equals("numlental")) {
			return true;
		}

		// class tally
		if (tallyname.length() >= 2 && tallyname.substring(0, 2).equals("ca")) {
			return true;
		}
		if (tallyname.length() >= 2 && tallyname.substring(0, 2).equals("vc")) {
			return true;
		}
		if (tallyname.length() >= 3
				&& tallyname.substring(0, 3).equals("spd")) {
			return true;
		}
		if (tallyname.length() >= 3
				&& tallyname.substring(0, 3).equals("len")) {
			return true;
		}

		if (tallyname.length() == 3 && tallyname.charAt(0) == 'p') {
			try {
				Integer.parseInt(tallyname.substring(1, 3));
			} catch (Exception ex) {
				return false;
			}
			return true;
		}
		return false;
	}

	private HTMLTable createHTMLTable(HourlyTallyTable htt, UnitFormatter uf,
			User user) {
		// Two leading columns hold the row title and the units, so tally column n is rendered at
		// cell n + 2.
		HTMLTable result = new HTMLTable(1, 0, 0, htt.columns.size() + 2);
		result.setStyleClass("tablelist");

		result.getHeaderRow(0).setStyleClass("tdsubtitle");
		GregorianCalendar gc = TimeUtils.newCalendar(htt.ymdh.year,
				htt.ymdh.month, htt.ymdh.day);
		String dateTime = uf.formatDate(gc.getTime()) + " "
				+ LanguageLabel.getMessage(954 + htt.ymdh.hour, user);
		result.getHeaderRow(0).getCell(0).setValue(dateTime);
		result.getHeaderRow(0).getCell(0).getCellStyle().fontStyle.setBold();
		result.getHeaderRow(0).getCell(1).setValue(
				LanguageLabel.getMessage(1362, user));
		for (int col = 0; col < htt.columns.size(); col++) {
			if (!htt.columns.get(col).isSummaryColumn()) {
				result.getHeaderRow(0).getCell(col + 2).setValue(
						htt.columns.get(col).tallyId);
			} else {
				result.getHeaderRow(0).getCell(col + 2).setValue(
						LanguageLabel.getMessage(917, user));
			}
		}

		// Only the non-standard rows are sorted, by id. Standard rows keep the order setup created
		// them in, which addColumn relies on.
		htt.sortNonStandardRows();
		for (int row = 0; row < htt.numberOfRows(); row++) {
			HourlyTallyTableRow httr = htt.getRow(row);
			String styleClass = httr.standardOrNonStandard ? "tddataon"
					: "tddataoff";
			// A row that starts a group, such as the first class, length, speed-bin or vendor-code
			// row, is preceded by a spanning subtitle row.
			if (httr.isFirstInSet()) {
				HTMLTableRow subTitleRow = result.addBodyRow();
				subTitleRow.setStyleClass("tdsubtitle");
				subTitleRow.setColSpan(LanguageLabel.getMessage(
						httr.tallySetTitleID, user));
			}

			HTMLTableRow bodyRow = result.addBodyRow();
			bodyRow.setStyleClass(styleClass);
			bodyRow.getCell(0).setValue(htt.getRowTitle(row));
			bodyRow.getCell(1).setValue(httr.units);
			for (int col = 0; col < htt.columns.size(); col++) {
				HTMLTableCell cell = bodyRow.getCell(col + 2);
				HourlyTallyTableCell dataCell = htt.getDataCell(row, col);
				cell.setValue(dataCell.toString());
				if (dataCell.isBold){
					cell.getCellStyle().fontStyle.setBold();
				}
				cell.getCellStyle().textStyle.setTextAlign(CSS_Constants.right);
				// A duplicate column is styled as an error. The summary style is set afterwards
				// for summary columns.
				if (htt.columns.get(col).isDuplicate) {
					cell.setStyleClass("rederror");
				}
				if (htt.columns.get(col).isSummaryColumn()) {
					cell.setStyleClass("tdsubtitle");
				}
			}
		}

		return result;
	}

	/**
	 * Table model: columns plus two row lists. Standard rows are indexed before non-standard rows,
	 * and each row holds one cell list that is read by column index.
	 */
	class HourlyTallyTable {
		private DecimalFormat df0 = new DecimalFormat("0");
		private DecimalFormat df1 = new DecimalFormat("0.0");
		private DecimalFormat df2 = new DecimalFormat("0.00");

		public ArrayList<HourlyTallyTableCol> columns = new ArrayList<HourlyTallyTableCol>();
		public ArrayList<HourlyTallyTableRow> standardRows = new ArrayList<HourlyTallyTableRow>();
		public ArrayList<HourlyTallyTableRow> nonStandardRows = new ArrayList<HourlyTallyTableRow>();
		private HashMap<String, HourlyTallyTableRow> standardRowsLookup = new HashMap<String, HourlyTallyTableRow>();
		private HashMap<String, HourlyTallyTableRow> nonStandardRowsLookup = new HashMap<String, HourlyTallyTableRow>();

		private WimnetDictionary dic;

		private HashMap<String, String> decoderInfo = new HashMap<String, String>();

		public HourlyTallyTable(TrafficFileDecoderInfo info,
				WimnetDictionary dic) {
			this.dic = dic;
		}

		/**
		 * Tries the decoderInfo map first, then the dictionary. If the dictionary throws, the raw
		 * id is shown as the row label.
		 */
		private String lookup(User user, String id) {
			if (decoderInfo != null) {
				String prop = decoderInfo.get(id);
				if (prop != null) {
					return prop;
				}
			}

			try {
				return dic.lookup(user, id);
			} catch (Exception ex) {
			}
			return id;
		}

		/**
		 * titleOfSet of 0 means no group subtitle. The lookup map is keyed by label, not by id.
		 */
		private HourlyTallyTableRow addStandardRow(String id, String label,
				DecimalFormat df, int titleOfSet) {
			HourlyTallyTableRow row = new HourlyTallyTableRow(df, true);
			if (titleOfSet != 0) {
				row.setTitleOfNewSet(titleOfSet);
			}
			row.id = id;
			row.description = label;

			this.standardRows.add(row);
			this.standardRowsLookup.put(label, row);
			return row;
		}

		/**
		 * Returns the existing row when the id was already seen, so a property found in several
		 * tallies yields a single row.
		 */
		private HourlyTallyTableRow addNonStandardRow(User user, String id,
				DecimalFormat df) {
			HourlyTallyTableRow result = this.nonStandardRowsLookup.get(id);
			if (result != null) {
				return result;
			}
			result = new HourlyTallyTableRow(df, false);
			result.description = lookup(user, id);
			result.id = id;
			this.nonStandardRowsLookup.put(id, result);
			this.nonStandardRows.add(result);
			return result;
		}

		/**
		 * Builds a column for one tally and appends its cells to the rows. The first rows are
		 * filled by position: subperiod, tag, vehicle count, average speed and axles, in the same
		 * order and under the same option flags that setup used to create them. If the two orders
		 * diverge, values land in the wrong rows. The remaining standard rows and all non-standard
		 * rows are filled by looking up each row's id in the tally.
		 */
		private HourlyTallyTableCol addColumn(WimnetTally tally,
				HourlyTallyTableOptions options, UnitFormatter uf,
				boolean highlight) {
			HourlyTallyTableCol column = new HourlyTallyTableCol(tally.getId(),
					tally.getSubperiod(), tally.getSubPeriodStartMinute());

			// Because the tallies are sorted by subperiod, tallies with the same subperiod are
			// adjacent. Comparing only with the previous column is therefore enough to flag a
			// repeated start minute and subperiod pair.
			if (this.columns.size() > 0
					&& this.columns.get(this.columns.size() - 1).equals(column)) {
				column.isDuplicate = true;
			}

			int standardRowsIndex = 0;
			if (options.showSubPeriods) {
				this.standardRows.get(standardRowsIndex++).addCell(
						tally.getSubperiod(), false);
			}
			if (options.showWellalinTag) {
				this.standardRows.get(standardRowsIndex++).addCell(
						tally.getTransmetrictag(), false);
			}
			this.standardRows.get(standardRowsIndex++).addCell(
					tally.getVehCount(), highlight);
			if (options.showSpeedAvg) {
				this.standardRows.get(standardRowsIndex++).addCell(
						uf.convertSpeed(tally.getAvgSpeed(), 2), highlight);
			}
			if (options.showAxles) {
				this.standardRows.get(standardRowsIndex++).addCell(
						tally.getAxleCount(), highlight);
			}
			for (int row = standardRowsIndex; row < this.standardRows.size(); row++) {
				HourlyTallyTableRow nsr = this.standardRows.get(row);
				nsr.addCell(tally, nsr.id, highlight);
			}
			for (int row = 0; row < this.nonStandardRows.size(); row++) {
				HourlyTallyTableRow nsr = this.nonStandardRows.get(row);
				nsr.addCell(tally, nsr.id, highlight);
			}
			this.columns.add(column);
			return column;
		}

		public final TimeUtils.DateTimeElements ymdh = new TimeUtils.DateTimeElements();

		/**
		 * With no tallies nothing is built, and ymdh keeps its default values.
		 */
		public void setup(User user, UnitFormatter uf, WimnetTally[] tallies) {
			if (tallies.length == 0) {
				return;
			}
			Arrays.sort(tallies, new TallyColumnSort());

			HourlyTallyTableOptions options = calculateOptions(tallies);

			// The date and hour come from the first tally after sorting.
			ymdh.year = tallies[0].getYear();
			ymdh.month = tallies[0].getMonth();
			ymdh.day = tallies[0].getDate();
			ymdh.hour = tallies[0].getHour();

			if (options.showSubPeriods) {
				this.addStandardRow(null, LanguageLabel.getMessage(1361, user),
						df0, 0);
			}
			if (options.showWellalinTag) {
				this.addStandardRow(null, LanguageLabel.getMessage(1019, user),
						df0, 0);
			}
			this.addStandardRow(null, LanguageLabel.getMessage(382, user), df0,
					0);
			if (options.showSpeedAvg) {
				HourlyTallyTableRow httr = this.addStandardRow("avgspeed",
						LanguageLabel.getMessage(702, user), df1, 0);
				httr.units = uf.getSpeedUnits();
				//this is just a label
			}
			if (options.showAxles) {
				this.addStandardRow("numaxles",
						LanguageLabel.getMessage(1363, user), df0, 0);
			}
			if (options.showClasses) {
				int maxClasses = 0;
				for (int i = 0; i < tallies.length; i++) {
					if (tallies[i].getNumberOfClassTallies() > maxClasses) {
						maxClasses = tallies[i].getNumberOfClassTallies();
					}
				}
				if (maxClasses > 0) {
					// Rows run from class 0 to maxClasses inclusive. For example, a largest count
					// of 3 gives four rows using tags 0–3 and labels numbered 0–3.
					for (int vehclass = 0; vehclass < maxClasses + 1; vehclass++) {
						this.addStandardRow(
								StandardTallyProperties.CLASS_TALLY_TAGS[vehclass],
								LanguageLabel.getMessage(331, user, Integer
										.toString(vehclass)), df0,
								(vehclass == 0) ? 271 : 0);
					}
				}
			}
			if (options.showLengths) {
				int maxLengths = 0;
				for (int i = 0; i < tallies.length; i++) {
					LengthTallyRecord tlr = tallies[i].getLengthTallies();
					if (tlr.getNumberOfBins() > maxLengths) {
						maxLengths = tlr.getNumberOfBins();
					}
				}
				if (maxLengths > 0) {
					// One row per length bin, with labels numbered from 1. For example, 4 bins
					// give labels 1–4 with tags 0–3.
					for (int lengthclass = 0; lengthclass < maxLengths; lengthclass++) {
						this.addStandardRow(
								StandardTallyProperties.LENGTH_TALLY_TAGS[lengthclass],
								LanguageLabel.getMessage(2081, user, Integer
										.toString(lengthclass + 1)), df0,
								(lengthclass == 0) ? 277 : 0);
					}
				}
			}
			if (options.showSpeedBins) {
				// add full sets of bins for each lane
				HourlyTallyRecord.HourlySpeedTallyRecord[] speedRecs = new HourlyTallyRecord.HourlySpeedTallyRecord[tallies.length];
				for (int i = 0; i < tallies.length; i++) {
					try {
						// A tally whose speeds cannot be read leaves a null entry, which shows as
						// an empty cell.
						speedRecs[i] = tallies[i].getSpeeds();
					} catch (Exception ex) {
					}
				}
				this.showSpeedRecs(speedRecs, uf);
			}
			int maxVendorCodes = -1;
			if (options.showVendorCodes) {
				for (int i = 0; i < tallies.length; i++) {
					WimnetTally.VendorCodeTally vct = tallies[i].getVendorCodes();
					if (vct.maxCode > maxVendorCodes) {
						maxVendorCodes = vct.maxCode;
					}
				}
				if (maxVendorCodes > 0) {
					// Creates maxCode + 1 rows, numbered from 1 in the labels. For example,
					// maxCode 2 gives rows for codes 0–2 labelled 1–3. No rows are added when the
					// largest code is 0 or below.
					for (int vcd = 0; vcd < maxVendorCodes + 1; vcd++) {
						this.addStandardRow(
								StandardTallyProperties.VENDOR_CODES[vcd],
								LanguageLabel.getMessage(2133, user, Integer
										.toString(vcd + 1)), df0,
								(vcd == 0) ? 1342 : 0);
					}
				}
			}

			// add non-standard rows for any non-standard tallies
			for (int i = 0; i < tallies.length; i++) {
				// Every key not recognised by isSystemTally becomes a non-standard row. All such
				// rows must exist before addColumn runs below.
				Iterator<Map.Entry<String, Double>> it = tallies[i].entrySet();
				while (it.hasNext()) {
					Map.Entry<String, Double> entry = it.next();
					if (isSystemTally(entry.getKey())) {
						continue;
					}
					this.addNonStandardRow(user, entry.getKey(), df2);

				}
			}

			int totalVehCount = 0;
			int numberOfFullTallies = 0;
			for (int col = 0; col < tallies.length; col++) {
				// Only the first column is highlighted, which makes its value cells bold.
				addColumn(tallies[col], options, uf, col == 0);
				if (!tallies[col].isSubPeriod()) {
					totalVehCount += tallies[col].getVehCount();
					numberOfFullTallies++;
				}
			}

			// add a summary column if there is more than one full tally
			if (numberOfFullTallies > 1) {

				// The summary tally carries only the summed vehicle count of the full
				// (non-subperiod) tallies. Setting tallyId to -1 marks it as the summary column.
				// For example, full tallies of 120 and 80 vehicles give a summary of 200.
				WimnetTally tly = new WimnetTally();
				tly.setVehCount(totalVehCount);

				HourlyTallyTableCol col = addColumn(tly, options, uf, true);
				col.tallyId = -1;
			}
		}

		private void showSpeedRecs(
				HourlyTallyRecord.HourlySpeedTallyRecord[] speedRecs,
				UnitFormatter uf) {

			double[] speedStartKph;
			double[] binWidthKph;

			// The row count is the largest bin count among the non-null records.
			int maxSpeedBins = 0;
			speedStartKph = new double[speedRecs.length];
			binWidthKph = new double[speedRecs.length];
			for (int i = 0; i < speedRecs.length; i++) {
				if (speedRecs[i] != null) {
					speedStartKph[i] = speedRecs[i].firstRegularBinKph();
					binWidthKph[i] = speedRecs[i].regularBinWidthKph();

					// nth regular speed bin is from this start
					// speedStartKph+n*binWidthKph up to this start
					// speedStartKph+(n+1)*binWidthKph

					if (speedRecs[i].numberOfBins() > maxSpeedBins) {
						maxSpeedBins = speedRecs[i].numberOfBins();
					}
				}
			}

			for (int speedBin = 0; speedBin < maxSpeedBins; speedBin++) {
				// Titles come from the first record only. When that record is null, the fallback
				// "Speed n" numbering is used.
				String title = getSpeedBinTitle(speedBin, speedRecs[0], uf);
				HourlyTallyTableRow row = addStandardRow("spdst", title, df0,
						(speedBin == 0) ? 272 : 0);

				for (int lane = 0; lane < speedRecs.length; lane++) {
					// Add the speed bin value
					if (speedRecs[lane] != null) {
						// Lanes with a null record get an empty cell, so later columns stay
						// aligned with the header.
						row.addCell(speedRecs[lane].getCount(speedBin),
								(speedBin == 0));
					} else {
						row.addNullCell();
					}
				}
			}
		}

		/**
		 * Labels bin n with the start of bin n and the start of bin n+1. For example, bin 2 is
		 * labelled from the start of bin 2 to the start of bin 3.
		 */
		private String getSpeedBinTitle(int speedBin,
				HourlyTallyRecord.HourlySpeedTallyRecord rec, UnitFormatter uf) {
			StringBuilder result = new StringBuilder("Speed ");
			if (rec != null) {
				result.append(uf.formatSpeed(rec.getSpeedBinStart(speedBin)));
				result.append(" - ");
				result.append(uf.formatSpeed(rec.getSpeedBinStart(speedBin + 1)));
			} else {
				result.append(speedBin + 1);
			}
			return result.toString();
		}

		/**
		 * A flag is turned on if any tally has a nonzero or present value of that kind. Once set,
		 * a flag stays on for the whole table.
		 */
		private HourlyTallyTableOptions calculateOptions(WimnetTally[] tallies) {
			HourlyTallyTableOptions result = new HourlyTallyTableOptions();
			for (int i = 0; i < tallies.length; i++) {
				if (tallies[i].getTransmetrictag() != 0) {
					result.showWellalinTag = true;
				}
				if (tallies[i].getAvgSpeed() != 0.00) {
					result.showSpeedAvg = true;
				}
				if (tallies[i].hasSpeedBins()) {
					result.showSpeedBins = true;
				}
				if (tallies[i].hasLengthTallies()) {
					result.showLengths = true;
				}
				if (tallies[i].getAxleCount() != 0) {
					result.showAxles = true;
				}
				if (tallies[i].getNumberOfClassTallies() > 0) {
					result.showClasses = true;
				}
				if (tallies[i].getVendorCodes().hasCodes) {
					result.showVendorCodes = true;
				}
				if (tallies[i].getSubperiod() > 0) {
					result.showSubPeriods = true;
				}
			}
			return result;
		}

		public String getRowTitle(int row) {
			return getRow(row).description;
		}

		public HourlyTallyTableCell getDataCell(int row, int col) {
			HourlyTallyTableRow rowC = getRow(row);
			return rowC.cells.get(col);
		}

		/**
		 * Maps a flat row index across both lists. For example, with 5 standard rows, row 6 is
		 * non-standard row 1.
		 */
		private HourlyTallyTableRow getRow(int row) {
			if (row < this.standardRows.size()) {
				return this.standardRows.get(row);
			}
			return this.nonStandardRows.get(row - this.standardRows.size());
		}

		public int numberOfRows() {
			return standardRows.size() + nonStandardRows.size();
		}

		public void sortNonStandardRows() {
			Collections.sort(this.nonStandardRows);
		}
	}

	/**
	 * Column header data. Subperiod and start minute identify a column for duplicate detection.
	 */
	static class HourlyTallyTableCol {
		/**
		 * the tally id, or -1 for the summary column
		 */
		public long tallyId;
		/**
		 * the start minute of the column
		 */
		public int startMinute;
		public int subPeriod;
		public boolean isDuplicate = false;

		public HourlyTallyTableCol(long tallyId, int subPeriod, int startMinute) {
			this.tallyId = tallyId;
			this.subPeriod = subPeriod;
			this.startMinute = startMinute;
		}

		/**
		 * This overloads rather than overrides Object.equals. It is chosen in addColumn only
		 * because the static type there is HourlyTallyTableCol, and collection methods such as
		 * contains would not use it.
		 */
		public boolean equals(HourlyTallyTableCol column) {
			return (this.startMinute == column.startMinute && this.subPeriod == column.subPeriod);
		}

		public boolean isSummaryColumn() {
			return this.tallyId < 0;
		}
	}

	/**
	 * A rendered row. Its cells list is indexed by column, and its DecimalFormat controls how
	 * every cell in it is printed.
	 */
	class HourlyTallyTableRow implements Comparable<HourlyTallyTableRow> {

		public int tallySetTitleID;
		public String id;
		public String description;
		/**
		 * True for standard rows, which get the "tddataon" style; false rows get "tddataoff".
		 */
		public boolean standardOrNonStandard;

		public void setTitleOfNewSet(int titleIDOfSet) {
			this.tallySetTitleID = titleIDOfSet;
		}

		public boolean isFirstInSet() {
			return tallySetTitleID > 0;
		}

		public String units = "";
		private DecimalFormat format;
		public ArrayList<HourlyTallyTableCell> cells = new ArrayList<HourlyTallyTableCell>();

		public HourlyTallyTableRow(DecimalFormat df,
				boolean standardOrNonStandard) {
			this.format = df;
			this.standardOrNonStandard = standardOrNonStandard;
		}

		public HourlyTallyTableCell addCell(double value, boolean highlight) {
			HourlyTallyTableCell result = new HourlyTallyTableCell();
			this.cells.add(result);
			result.row = this;
			result.setValue(value, highlight);
			return result;
		}

		/**
		 * An empty cell keeps its column position and renders as an empty string.
		 */
		private HourlyTallyTableCell addNullCell() {
			HourlyTallyTableCell result = new HourlyTallyTableCell();
			this.cells.add(result);
			result.row = this;
			return result;
		}

		public HourlyTallyTableCell addCell(WimnetTally tally, String id,
				boolean highlight) {
			// A tally without this property gets an empty cell rather than a zero.
			if (!tally.hasProperty(id)) {
				return addNullCell();
			}
			return addCell(tally.getProperty(id, 0.0), highlight);
		}

		/**
		 * Orders by id, which sortNonStandardRows uses to sort non-standard rows alphabetically.
		 */
		public int compareTo(HourlyTallyTableRow o) {
			return id.compareTo(o.id);
		}
	}

	/**
	 * Holds one value and whether it was set and should be bold. Formatting is delegated to the
	 * owning row.
	 */
	static class HourlyTallyTableCell {
		private HourlyTallyTableRow row;
		private double val;
		private boolean hasValue = false;
		private boolean isBold = false;

		public void setValue(double v, boolean makeBold) {
			val = v;
			hasValue = true;
			isBold = makeBold;
		}

		public double getValue() {
			return val;
		}

		public boolean hasValue() {
			return hasValue;
		}

		/**
		 * Uses the row's pattern. For example, 12.6 prints as "13" under "0" and 52.27 prints as
		 * "52.3" under "0.0".
		 */
		public String toString() {
			if (hasValue) {
				return row.format.format(val);
			}
			return "";
		}
	}

	/**
	 * Sorts by subperiod, then by id. For example, subperiod 0 tallies come before subperiod 1,
	 * and within a subperiod lower ids come first.
	 */
	class TallyColumnSort implements Comparator<WimnetTally> {
		public int compare(WimnetTally o1, WimnetTally o2) {
			int result = o1.getSubperiod() - o2.getSubperiod();
			if (result == 0) {
				return (int) (o1.getId() - o2.getId());
			}
			return result;
		}
	}

	/**
	 * Each flag both adds a row group in setup and, for the fixed rows, shifts the positions that
	 * addColumn fills.
	 */
	class HourlyTallyTableOptions {
		public boolean showWellalinTag = false;
		public boolean showSpeedAvg = false;
		public boolean showSpeedBins = false;
		public boolean showAxles = false;
		public boolean showClasses = false;
		public boolean showVendorCodes = false;
		public boolean showLengths = false;
		public boolean showSubPeriods = false;
	}
}
