/*
 * Builds RawTrafficData tally sets of annual or monthly station statistics (AADT, accuracy, truck
 * percent, K30/D30, ESAL, SADT, directional split, class mix) and writes tallies through the
 * inherited text encoder. Most builders follow the same order: create a RawTrafficData, set its
 * header for the tally duration through WellalinPRNData, declare channels and only the tally
 * fields that have data, then create one tally per key of the driving map and fill the other
 * fields from maps looked up by that same key. The multi-year and monthly builders then sort the
 * tallies, compute AADT percent change between successive tallies and set station start and stop
 * from the tally times. writeTallyStructure instead writes a decoder TallyStructure to a file
 * named from its station and start time.
 */
package com.caldelin.wim.wellalin;

import com.wellalin.traffic.common.LoggingPosition;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.TrafficMath;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.processor.OneValueTrafficFileDecoder;

import solvedex.formats.io.RawTrafficDataFileTXTEncoder;
import solvedex.traffic.formats.ChannelData;
import solvedex.traffic.formats.ChannelDirEnum;
import solvedex.traffic.formats.ChannelLaneData;
import solvedex.traffic.formats.RawFmtUtils;
import solvedex.traffic.formats.RawTrafficData;
import solvedex.traffic.formats.RawTrafficDataFilename;
import solvedex.traffic.formats.TallyCountField;
import solvedex.traffic.formats.TallyDurationEnum;
import solvedex.traffic.formats.TrafficMonitoringTallyFieldNamespace;
import solvedex.traffic.formats.TrafficMonitoringTallyFieldNamespace_ArrayFieldsEnum;
import solvedex.traffic.formats.VehicleTallyRec;
import solvedex.traffic.formats.WKClassificationSystemName;

import java.io.File;
import java.util.Map;

/**
 * Its static builders do the assembling, and an instance is the encoder bound to one output file.
 */
public class WellalinPRNWriter extends RawTrafficDataFileTXTEncoder {

	/**
	 * The target file is handed to the encoder superclass, which owns the writer used by println.
	 */
	public WellalinPRNWriter(File f) throws Exception {
		super(f);
	}

	/**
	 * Builds the combined channel-0 annual set with no directional split, then writes it to
	 * result. The data is built before result is checked, so a null result still runs the build
	 * and its exceptions, then returns false without writing.
	 */
	@SuppressWarnings("unchecked")
	public static boolean writeAnnualStats_Combined(File result,
			Map<Integer, Double> aadtByYear,
			Map<Integer, Integer> aadtAccuracyByYear,
			Map<Integer, Double> truckpctByYear, 
			Map<Integer, Double> k30ByYear, Map<Integer, Double> d30ByYear,
			Map<Integer, double[]> class14CountByYear,
			Map<Integer, Double> esalByYear,
			Map<Integer, Double> sadtByYear, TrafficMonitoringStation tms) throws Exception {
		RawTrafficData data = writeAnnualStats_Combined(aadtByYear,
				aadtAccuracyByYear, truckpctByYear,
				k30ByYear, d30ByYear, class14CountByYear,
				esalByYear, sadtByYear,
				null, tms);
		if (result == null)
			return false;
		writeData(result, data);
		return true;
	}

	/**
	 * Builds one year's per-class ESAL tallies. Each key of esalclsByChannel gives one channel and
	 * one tally, and each non-null array element becomes a field named from its index, so element
	 * 3 goes to "esalcls3". This builder does not sort tallies or compute percent change.
	 */
	public static RawTrafficData writeAnnualStatsOneYear(int year,
			Map<Integer, Double[]> esalclsByChannel, 
			TrafficMonitoringStation tms
			) throws Exception {

		RawTrafficData data = new RawTrafficData();

		// Direction and lane come from the station's logging position for each channel. Any
		// exception in that lookup is swallowed, so such a channel keeps whatever default
		// direction and lane addChannel gave it.
		for (Integer channel : esalclsByChannel.keySet()) { 
			ChannelData cd = data.header.S.addChannel(channel);
			try {
				LoggingPosition lp = tms.getPositionFromChannel(channel);
				ChannelDirEnum dir = ChannelDirEnum.fromCode(lp
						.getDirection().code());
				cd.to1.setDir(dir);
				cd.to1.lane = ChannelLaneData.fromCode(lp
						.getLaneAsInt());
			} catch (Exception e) {
			}
		}
		// add channel 0 for station
		int CHANNEL_ID0 = 0;
		// Channel 0 stands for the station and is added after the per-channel entries.
		data.header.S.addChannel(CHANNEL_ID0);

		WellalinPRNData.setHeader(data.header, TallyDurationEnum.year, null);
		WellalinPRNData.applyStationHeader(tms, true, data.header);
		
		// The FHWA scheme is applied only when TC reports it is not recording and at least one
		// channel is present.
		if (!data.header.T.TC.isRecording()
				&& esalclsByChannel != null && esalclsByChannel.size() > 0) {
			// set fhwa class scheme
			WKClassificationSystemName._fhwaschemef.set(data.header.T);
		}
		for (Integer channel : esalclsByChannel.keySet()) { 
			// Each tally pairs the map's channel with channel 0 as its second channel argument.
			VehicleTallyRec tallyR = data.header.T.create(channel,
					CHANNEL_ID0,
					0L);
			// The time is set to the given year with month index 0 and day 1, the start of the
			// year.
			tallyR.setTime(year, 0, 1, 0);
			data.addTally(tallyR);

			Double []esalclsValue = esalclsByChannel.get(channel); 
			if (esalclsValue != null) {
				for (int cls = 0; cls < esalclsValue.length; cls++) {
					Double esa = esalclsValue[cls];
					if (esa != null) {
						// The field is added to the header before its value is set, so the column
						// exists for this tally. Null elements skip both steps.
						TallyCountField tcf = TrafficMonitoringTallyFieldNamespace_ArrayFieldsEnum.fromID("esalcls" + cls);
						data.header.T.TF.addField(tcf);
						tcf.set(esa, data.header.F.FU, tallyR);
					}
				}
			}
		}
		return data;
	}
	
	/**
	 * Per-channel annual builder. Every array is indexed by channel number from 0 to tms.size()
	 * minus 1, and each map is keyed by year. Whether a field is declared depends only on element
	 * 0, so channel 0 with no AADT years makes the whole result null.
	 */
	public static RawTrafficData writeAnnualStats_Channels(Map<Integer, Double>[] aadtByYear, 
			Map<Integer, Integer>[] aadtAccuracyByYear, Map<Integer, Double>[] truckpctByYear,
			Map<Integer, double[]>[] class14CountAvgPerDayByYear, 
			Map<Integer, Double>[] wgtesalByYear, Map<Integer, Double>[] sadtByYear, 
			Map<Integer, Double>[] annualDirectionalByYear, TrafficMonitoringStation tms)
			throws Exception {

		if (aadtByYear[0].size() == 0)
			return null;

		String wgtesal = "wgtesal";

		RawTrafficData data = new RawTrafficData();

		WellalinPRNData.setHeader(data.header, TallyDurationEnum.year, null);

		for (int channel=0; channel<tms.size(); channel++) {
			// Each channel takes the direction code of its station position, with -1 passed as its
			// last argument.
			data.header.S.addChannel(channel, tms.getPosition(channel).getDirection().code(), -1);
		}

		// AADT, accuracy and AADT percent change are always declared. The optional fields that
		// follow appear only when channel 0's map has entries.
		data.header.T.TF.addField(TrafficMonitoringTallyFieldNamespace.aadt);
		data.header.T.TF.addField(TrafficMonitoringTallyFieldNamespace.qc);
		data.header.T.TF.addField(TrafficMonitoringTallyFieldNamespace.aadtpctchange);
		if (truckpctByYear != null && truckpctByYear[0].size() > 0)
			data.header.T.TF
					.addField(TrafficMonitoringTallyFieldNamespace.truckpct);
		if (wgtesalByYear != null && wgtesalByYear[0].size() > 0)
			data.header.T.TF.addField(wgtesal);

		if (annualDirectionalByYear != null && annualDirectionalByYear[0].size() > 0)
			data.header.T.TF
					.addField(TrafficMonitoringTallyFieldNamespace.annualsplit);
		if (sadtByYear != null && sadtByYear[0].size() > 0)
			data.header.T.TF.addField(TrafficMonitoringTallyFieldNamespace.sadt);

		// set the station's class scheme
		if (class14CountAvgPerDayByYear != null
				&& class14CountAvgPerDayByYear[0].size() > 0)
			WKClassificationSystemName.fromName(tms.getVehicleClassifier()).set(
					data.header.T);

		// Years drive the loop, so a year missing from aadtByYear for a channel gets no tally even
		// when other maps have a value for it. Each (channel, year) pair yields one tally.
		for (int channel=0; channel<tms.size(); channel++) {
			for (Map.Entry<Integer, Double> e : aadtByYear[channel].entrySet()) {
				VehicleTallyRec rec = data.header.T.create(channel, 0, 0L);
				rec.setTime(e.getKey(), 0, 1, 0);	

				TrafficMonitoringTallyFieldNamespace.aadt.set((double) e
						.getValue(), data.header.F.FU, rec);

				if (aadtAccuracyByYear != null) {
					Integer accuracy = aadtAccuracyByYear[channel].get(e.getKey());
					TrafficMonitoringTallyFieldNamespace.qc.set(accuracy,
							data.header.F.FU, rec);
				}
				if (truckpctByYear != null) {
					Double truckpctValue = truckpctByYear[channel].get(e.getKey());
					if (truckpctValue != null) {
						TrafficMonitoringTallyFieldNamespace.truckpct.set(
								truckpctValue, data.header.F.FU, rec);
					}
				}
				if (sadtByYear != null) {
					Double sadtValue = sadtByYear[channel].get(e.getKey());
					if (sadtValue != null) {
						TallyCountField tcf = TrafficMonitoringTallyFieldNamespace.fromID("sadt");
						tcf.set(sadtValue, data.header.F.FU, rec);
					}
				}
				
				// directional split
				if (annualDirectionalByYear != null) {
					Double splitValue = annualDirectionalByYear[channel].get(e.getKey());
					if (splitValue != null) {
						TallyCountField tcf = TrafficMonitoringTallyFieldNamespace
								.fromID("annualsplit");
						tcf.set(splitValue, data.header.F.FU, rec);
					}
				}

				if (class14CountAvgPerDayByYear != null) {
					double[] classMixValue = class14CountAvgPerDayByYear[channel].get(e
							.getKey());
					if (classMixValue != null) {
						// The loop runs over the scheme's class count. For example, a 15-class
						// scheme with a 13-value mix fills classes 0 to 12 and skips 13 and 14,
						// and extra mix values past the scheme are ignored.
						for (int vc = 0; vc < rec.countsVehType.length; vc++) {
							try {
								rec.countsVehType.add(vc,
										classMixValue[vc]);
							} catch (ArrayIndexOutOfBoundsException ex) {
								// the class mix may have fewer entries than
								// the class scheme
							}
						}
					}
				}
				if (wgtesalByYear != null) {
					Double wgtesalValue = wgtesalByYear[channel].get(e.getKey());
					if (wgtesalValue != null)
						rec.userdefined.setValue(wgtesal, wgtesalValue);
				}
				data.addTally(rec);
			}
		}
		data.sortTallies();
		// must sort, before calling compute pct change
		computePctChange(data, TrafficMonitoringTallyFieldNamespace.aadtpctchange);
		// Station start and stop are taken from the earliest and latest tally times once all
		// tallies are present.
		data.setStationStartStopFromTallies(false);

		return data;
	}

	/**
	 * Combined annual builder. It writes one channel-0 tally per year in aadtByYear, holding the
	 * station totals.
	 */
	@SuppressWarnings("unchecked")
	public static RawTrafficData writeAnnualStats_Combined(
			Map<Integer, Double> aadtByYear,
			Map<Integer, Integer> aadtAccuracyByYear,
			Map<Integer, Double> truckpctByYear, 
			Map<Integer, Double> k30ByYear, Map<Integer, Double> d30ByYear,
			Map<Integer, double[]> class14CountAvgPerDayByYear,
			Map<Integer, Double> wgtesalByYear,
			Map<Integer, Double> sadtByYear,
			Map<Integer, Double> annualDirectionalByYear, TrafficMonitoringStation tms)
			throws Exception {

		if (aadtByYear.size() == 0)
			return null;

		// integer used to indicate that stats represent all channels combined
		int CHANNEL_ID = 0;

		String wgtesal = "wgtesal";

		RawTrafficData data = new RawTrafficData();

		WellalinPRNData.setHeader(data.header, TallyDurationEnum.year, null);

		// the combined channel's direction is the concatenation of all destination directions
		int []destDirs = tms.getLoggingPositions().destinationDirections();
		
		StringBuilder sb = new StringBuilder();
		for(int i:destDirs)
			sb.append(i);
		
		// Digits are joined in array order, so destinations {1, 5} give "15" and the code 15. Too
		// many directions for an int makes parseInt throw NumberFormatException.
		int combinDestDirs = Integer.parseInt(sb.toString());
		data.header.S.addChannel(CHANNEL_ID, combinDestDirs,
		0);

		data.header.T.TF.addField(TrafficMonitoringTallyFieldNamespace.aadt);
		// accuracy
		data.header.T.TF.addField(TrafficMonitoringTallyFieldNamespace.qc);
		data.header.T.TF
				.addField(TrafficMonitoringTallyFieldNamespace.aadtpctchange);

		if (truckpctByYear != null && truckpctByYear.size() > 0)
			data.header.T.TF
					.addField(TrafficMonitoringTallyFieldNamespace.truckpct);

		// K30 and D30 have no namespace constants here, so they are looked up by ID both when
		// declared and when set.
		if (k30ByYear != null && k30ByYear.size() > 0)
			data.header.T.TF.addField(TrafficMonitoringTallyFieldNamespace
					.fromID("k030"));
		if (d30ByYear != null && d30ByYear.size() > 0)
			data.header.T.TF.addField(TrafficMonitoringTallyFieldNamespace
					.fromID("d030"));

		if (wgtesalByYear != null && wgtesalByYear.size() > 0)
			data.header.T.TF.addField(wgtesal);

		if (annualDirectionalByYear != null && annualDirectionalByYear.size() > 0)
			data.header.T.TF
					.addField(TrafficMonitoringTallyFieldNamespace.annualsplit);
		if (sadtByYear != null && sadtByYear.size() > 0)
			data.header.T.TF.addField(TrafficMonitoringTallyFieldNamespace.sadt);

		// set the station's class scheme
		if (class14CountAvgPerDayByYear != null
				&& class14CountAvgPerDayByYear.size() > 0)
			WKClassificationSystemName.fromName(tms.getVehicleClassifier()).set(
					data.header.T);

		// Both channel arguments are 0 because the tally covers all channels.
		for (Map.Entry<Integer, Double> e : aadtByYear.entrySet()) {
			VehicleTallyRec tallyR = data.header.T.create(
					CHANNEL_ID /* channel 0 is for all */,
					CHANNEL_ID /* channel 0 is for all */,
					0L);
			tallyR.setTime(e.getKey(), 0, 1, 0);
			TrafficMonitoringTallyFieldNamespace.aadt.set((double) e
					.getValue(), data.header.F.FU, tallyR);

			if (aadtAccuracyByYear != null) {
				Integer accuracy = aadtAccuracyByYear.get(e.getKey());
				TrafficMonitoringTallyFieldNamespace.qc.set(accuracy,
						data.header.F.FU, tallyR);
			}

			if (truckpctByYear != null) {
				Double truckpctValue = truckpctByYear.get(e.getKey());
				if (truckpctValue != null)
					TrafficMonitoringTallyFieldNamespace.truckpct.set(
							truckpctValue, data.header.F.FU, tallyR);
			}

			if (k30ByYear != null) {
				Double k30Value = k30ByYear.get(e.getKey());

				if (k30Value != null) {
					TallyCountField tcf = TrafficMonitoringTallyFieldNamespace
							.fromID("k030");
					tcf.set(k30Value, data.header.F.FU, tallyR);
				}
			}
			if (d30ByYear != null) {
				Double d30Value = d30ByYear.get(e.getKey());

				if (d30Value != null) {
					TallyCountField tcf = TrafficMonitoringTallyFieldNamespace
							.fromID("d030");
					tcf.set(d30Value, data.header.F.FU, tallyR);
				}
			}
			if (sadtByYear != null) {
				Double sadtValue = sadtByYear.get(e.getKey());

				if (sadtValue != null) {
					TallyCountField tcf = TrafficMonitoringTallyFieldNamespace
							.fromID("sadt");
					tcf.set(sadtValue, data.header.F.FU, tallyR);
				}
			}

			if (annualDirectionalByYear != null) {
				Double splitValue = annualDirectionalByYear.get(e.getKey());

				if (splitValue != null) {
					TallyCountField tcf = TrafficMonitoringTallyFieldNamespace
							.fromID("annualsplit");
					tcf.set(splitValue, data.header.F.FU, tallyR);
				}
			}

			if (class14CountAvgPerDayByYear != null) {
				double[] classMixValue = class14CountAvgPerDayByYear.get(e
						.getKey());
				if (classMixValue != null) {
					for (int vc = 0; vc < tallyR.countsVehType.length; vc++) {
						try {
							tallyR.countsVehType.add(vc,
									classMixValue[vc]);
						} catch (ArrayIndexOutOfBoundsException ex) {
							// the class mix may have fewer entries than
							// the class scheme
						}
					}
				}
			}

			if (wgtesalByYear != null) {
				Double wgtesalValue = wgtesalByYear.get(e.getKey());
				if (wgtesalValue != null)
					tallyR.userdefined.setValue(wgtesal, wgtesalValue);
			}
			data.addTally(tallyR);
		}
		data.sortTallies();
		// must sort, before calling compute pct change
		computePctChange(data, TrafficMonitoringTallyFieldNamespace.aadtpctchange);
		data.setStationStartStopFromTallies(false);

		return data;
	}

	/**
	 * Decodes a map key into a year and a zero-based month.
	 */
	public static class MonthlyStatsIndex {
		public final int year;
		public final int month_JanEq0;

		// plain years (below 2100) have month 0, otherwise the index is yyyymm
		private MonthlyStatsIndex(int index) {
			// Keys below 2100 are plain years with month 0. Larger keys are yyyymm, so 201903
			// gives month 3 and year 2019.
			if (index < 2100) {
				this.year = index;
				this.month_JanEq0 = 0;
			} else {
				this.month_JanEq0 = index % 100;
				this.year = (index - month_JanEq0) / 100;
			}
		}

		/**
		 * Inverse of the constructor for monthly keys, so (2019, 3) gives 201903. Month 0 gives
		 * 201900, which decodes back to year 2019 and month 0.
		 */
		public static int toMonthlyIndex(int yr, int month) {
			return yr * 100 + month;
		}
	}

	/**
	 * Monthly combined builder. Keys are decoded by MonthlyStatsIndex, and only AADT, truck
	 * percent, K30 and D30 are read. The accuracy, class count and wgtesal parameters are never
	 * read.
	 */
	@SuppressWarnings("unchecked")
	public static RawTrafficData writeMonthlyStats_Combined(
			Map<Integer, Double> aadtBy_INDEX,
			Map<Integer, Integer> aadtAccuracyBy_INDEX_INGORED,
			Map<Integer, Double> truckpctBy_INDEX, 
			Map<Integer, Double> k30_INDEX, Map<Integer, Double> d30_INDEX,
			Map<Integer, int[]> class14CountBy_INDEX_INGORED,
			Map<Integer, Double> wgtesalBy_INDEX_INGORED) throws Exception {

		// integer used to indicate that stats represent all channels combined
		int CHANNEL_ID = 0;

		RawTrafficData data = new RawTrafficData();

		WellalinPRNData.setHeader(data.header, TallyDurationEnum.month, null);

		// Only channel 0 is declared, without direction or lane.
		data.header.S.addChannel(CHANNEL_ID);

		data.header.T.TF.addField(TrafficMonitoringTallyFieldNamespace.aadt);
		if (truckpctBy_INDEX != null && truckpctBy_INDEX.size() > 0)
			data.header.T.TF
					.addField(TrafficMonitoringTallyFieldNamespace.truckpct);

		if (k30_INDEX != null && k30_INDEX.size() > 0)
			data.header.T.TF.addField(TrafficMonitoringTallyFieldNamespace
					.fromID("k030"));
		if (d30_INDEX != null && d30_INDEX.size() > 0)
			data.header.T.TF.addField(TrafficMonitoringTallyFieldNamespace
					.fromID("d030"));

		for (Map.Entry<Integer, Double> e : aadtBy_INDEX.entrySet()) {
			MonthlyStatsIndex INDEX = new MonthlyStatsIndex(e.getKey());

			VehicleTallyRec rec = data.header.T.create(
					CHANNEL_ID /* channel 0 is for all */,
					CHANNEL_ID /* channel 0 is for all */,
					0L);
			// The decoded month goes straight into setTime as a zero-based month.
			rec.setTime(INDEX.year, INDEX.month_JanEq0, 1, 0);
			TrafficMonitoringTallyFieldNamespace.aadt.set(e.getValue(),
					data.header.F.FU, rec);

			if (truckpctBy_INDEX != null) {
				Double truckpctValue = truckpctBy_INDEX.get(e.getKey());
				if (truckpctValue != null)
					TrafficMonitoringTallyFieldNamespace.truckpct.set(
							truckpctValue, data.header.F.FU, rec);
			}

			if (k30_INDEX != null) {
				Double k30Value = k30_INDEX.get(e.getKey());
				if (k30Value != null)
					TrafficMonitoringTallyFieldNamespace.fromID("k030").set(
							k30Value, data.header.F.FU, rec);
			}
			if (d30_INDEX != null) {
				Double d30Value = d30_INDEX.get(e.getKey());
				if (d30Value != null)
					TrafficMonitoringTallyFieldNamespace.fromID("d030").set(
							d30Value, data.header.F.FU, rec);
			}
			data.addTally(rec);
		}
		data.sortTallies();
		// must sort, before calling compute pct change
		computePctChange(data, TrafficMonitoringTallyFieldNamespace.aadtpctchange);

		data.setStationStartStopFromTallies(false);

		return data;
	}

	/**
	 * Gathers each tally's year and AADT in iteration order into parallel arrays, hands them to
	 * TrafficMath.calculateGrowth, then writes each growth rate back to the tally at the same
	 * position. The order-based pairing is why callers sort first.
	 */
	private static void computePctChange(RawTrafficData data,
			TallyCountField aadtpctchange) throws Exception {
		if (data.numberOfTallies() <= 1)
			// avoid growth rate computation if no tallies or just 1
			// (nothing to compute)
			return;

		int[] years = new int[data.numberOfTallies()];
		double[] aadt = new double[data.numberOfTallies()];
		int i = 0;
		for (VehicleTallyRec rec : data.tallies()) {
			years[i] = RawFmtUtils.getYear(rec.getTime());
			// An AADT of zero or below is passed as NaN, not as a real value.
			if (rec.trafficmonitoring.aadt > 0)
				aadt[i] = rec.trafficmonitoring.aadt;
			else
				aadt[i] = Double.NaN;

			i++;
		}

		// yearly growth rate
		double[] growth = TrafficMath.calculateGrowth(years, aadt);
		i = 0;
		for (VehicleTallyRec rec : data.tallies()) {
			if (!Double.isNaN(growth[i]))
				aadtpctchange.set(growth[i] * 100.0, null /*
														 * no need to apply user
														 * units, since growth
														 * percents
														 */, rec);
			i++;
		}
	}

	/**
	 * Wraps the TallyStructure in WellalinPRNData and writes it into outputDir. The file name is
	 * built from the station ID, a calendar at the structure's start time and 0L. Returns the
	 * written file.
	 */
	public static File writeTallyStructure(File outputDir,
			OneValueTrafficFileDecoder.TallyStructure ts) throws Exception {
		WellalinPRNData data = new WellalinPRNData(ts);

		RawTrafficDataFilename fileName = RawTrafficDataFilename
				.create(ts.stationID, TimeUtils.newCalendar(ts
						.getStartTime()), 0L);
		File result = new File(outputDir, fileName.toString());
		writeData(result, data);
		return result;
	}

	/**
	 * Every line ends in CRLF whatever the platform separator is. The writer is flushed after each
	 * line, so written lines reach the underlying writer before the next one begins.
	 */
	@Override
	protected void println(String data) {
		this.pw.print(data);
		this.pw.print("\r\n");
		// flush
		pw.flush();
	}
}
