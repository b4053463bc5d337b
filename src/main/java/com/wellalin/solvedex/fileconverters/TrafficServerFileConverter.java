package com.wellalin.solvedex.fileconverters;

import com.caldelin.wim.wellalin.WellalinPRNData;
import com.wellalin.traffic.common.LoggingPosition;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.common.WimnetTally;
import com.wellalin.traffic.filters.TrafficFileDecoder;
import com.wellalin.traffic.filters.TrafficFileDecoderInfo;
import com.wellalin.traffic.filters.VehicleFilter;
import com.wellalin.traffic.filters.VehicleProcessTree;

import solvedex.GenericCountFileFormat;
import solvedex.SolveDexRawFileConverter;
import solvedex.SolveDexRawFileConverterOptions;
import solvedex.formats.io.RawTrafficDataFileTXTEncoder;
import solvedex.traffic.formats.AxleFieldsEnum;
import solvedex.traffic.formats.RawFmtUtils;
import solvedex.traffic.formats.RawTrafficDataFilename;
import solvedex.traffic.formats.TimedObject;
import solvedex.traffic.formats.TrafficMonitoringTallyFieldNamespace;
import solvedex.traffic.formats.UnitsUsed;
import solvedex.traffic.formats.VehicleFieldsEnum;
import solvedex.traffic.formats.VehicleRec;
import solvedex.traffic.formats.WKClassificationSystemName;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.function.Predicate;

/**
 * Converts the raw files of one of the program's own single-station decoders into a GC raw traffic
 * data file. The decoder reads the station from the file ({@link TrafficFileDecoder#createStation})
 * and decodes the file for it as a data source would; the adapter filter of {@link WellalinPRNData}
 * gathers the vehicles and tallies it forwards.
 *
 * @see TrafficServerFileConverterFactory
 */
public class TrafficServerFileConverter implements SolveDexRawFileConverter {

	private final TrafficFileDecoderInfo info;

	TrafficServerFileConverter(TrafficFileDecoderInfo info) {
		this.info = info;
	}

	/**
	 * The kind of file the decoder reads: a spreadsheet decoder reads excel files, a binary decoder
	 * binary ones and the others text.
	 */
	static GenericCountFileFormat toGenericFormat(TrafficFileDecoderInfo info) {
		// Any format other than spreadsheet or binary counts as text.
		switch (info.getFormat()) {
			case spreadsheet:
				return GenericCountFileFormat.excel;
			case binary:
				return GenericCountFileFormat.binary;
			default:
				return GenericCountFileFormat.text;
		}
	}

	@Override
	public GenericCountFileFormat getGenericFormat(File inputFile) {
		return toGenericFormat(info);
	}

	/**
	 * True when the decoder recognizes the file as one of its own ({@link TrafficFileDecoder#isRecognized}
	 * above 0); a decoder that recognizes no file by itself is used only when its format is named.
	 */
	@Override
	public boolean canConvert(File inputFile) throws Exception {
		// A new decoder is made for every check. Zero or below means the file is not recognized.
		return info.createDecoder().isRecognized(inputFile) > 0;
	}

	@Override
	public SolveDexRawFileConverterOptions createOptions() {
		return new SolveDexRawFileConverterOptions();
	}

	/**
	 * Passes the vehicles and then the tallies of the file whose time is one of the times.
	 */
	@Override
	public void fetchRawRecords(File inputFile, Iterable<Long> times, Predicate<TimedObject> receiver) throws Exception {
		// The whole file is decoded, without a way to stop; the times only choose what is passed
		// on.
		WellalinPRNData data = decode(inputFile, createOptions(), rec -> true);
		// A set for the look-ups; a time listed twice still passes each record once.
		Set<Long> wanted = new HashSet<Long>();
		for (Long t : times) {
			wanted.add(t);
		}
		// Vehicles come before tallies, each in the sorted order decode leaves them in.
		List<TimedObject> records = new ArrayList<TimedObject>(data.observations());
		records.addAll(data.tallies());
		for (TimedObject rec : records) {
			// A receiver answering false ends the whole pass, not just this record.
			if (wanted.contains(rec.getTime()) && !receiver.test(rec)) {
				return;
			}
		}
	}

	/**
	 * Writes the file as station_start_0, the station being the one the decoder finds for the file.
	 */
	@Override
	public String convert(File inputFile, File outputDir, SolveDexRawFileConverterOptions options, Predicate<Object> shouldContinue) throws Exception {
		WellalinPRNData data = decode(inputFile, options, shouldContinue);
		// The name is the station id, the start of the recorded range (set in decode from tallies
		// and vehicles) and sequence 0.
		RawTrafficDataFilename name = RawTrafficDataFilename.create(data.header.S.SI.getValue(),
				RawFmtUtils.newGregorianCalendar(data.header.S.SR.getStartTime()), 0);
		RawTrafficDataFileTXTEncoder.writeData(new File(outputDir, name.toString()), data);
		return name.toString();
	}

	private WellalinPRNData decode(File inputFile, SolveDexRawFileConverterOptions options, final Predicate<Object> shouldContinue) throws Exception {
		TrafficFileDecoder decoder = (TrafficFileDecoder) info.createDecoder();
		// The decoder reads this file, as a data source's decoder reads its address.
		decoder.setAddress(inputFile.getAbsolutePath());
		TrafficMonitoringStation station = decoder.createStation(inputFile);

		WellalinPRNData data = new WellalinPRNData();
		// metricOrUSCustomary true selects metric units, false US customary.
		data.header.F.FU.setFrom((options.metricOrUSCustomary ? UnitsUsed.SystemOfUnits.metric : UnitsUsed.SystemOfUnits.uscustomary).createDefault());
		data.header.F.FV.addSource(inputFile.getName());
		data.setHeaderFromStation(station);
		// Set after the station header, so the id the decoder finds in the file replaces any the
		// station header gave.
		data.header.S.SI.set(decoder.getStationId(inputFile));
		WKClassificationSystemName classes = WKClassificationSystemName.fromName(station.getVehicleClassifier());
		// fromName is null for a classification it does not know; the tally header then names no
		// classes.
		if (classes != null) {
			classes.set(data.header.T);
		}

		// asks shouldContinue for each record, and gives a record that the decoder bound to a
		// position by direction or lane, not by channel, the channel of that position
		decoder.join(new VehicleFilter() {
			@Override
			protected boolean doFilter(Vehicle vehicle) throws Exception {
				check(vehicle);
				// Channel 0 means the decoder gave no channel; the position's channel is looked up
				// by location id.
				if (vehicle.getChannel() == 0) {
					vehicle.setChannel(getChannel(vehicle.getLocId()));
				}
				return true;
			}

			@Override
			protected boolean doFilter(WimnetTally tally) throws Exception {
				check(tally);
				if (tally.getChannel() == 0) {
					tally.setChannel(getChannel(tally.getLocId()));
				}
				return true;
			}

			private void check(Object rec) throws Exception {
				if (!shouldContinue.test(rec)) {
					// Throwing stops the decoding mid-file; the exception leaves decode, convert
					// and fetchRawRecords alike.
					throw new Exception("The conversion of " + inputFile.getName() + " was stopped");
				}
			}

			private int getChannel(int locId) {
				LoggingPosition lp = station.getPositionById(locId);
				// An unknown position leaves the channel at 0.
				return lp != null ? lp.getChannel() : 0;
			}
		}).join(data.createAdapterFilter(true));
		// Runs the decoder over the file through the filter chain above; the records are in data
		// once this returns.
		new VehicleProcessTree(decoder, station, new Properties()).process();

		// Tally fields and the start and stop from tallies are set only when the file has tallies.
		if (data.numberOfTallies() > 0) {
			data.header.T.TF.addField(TrafficMonitoringTallyFieldNamespace.motorized);
			data.header.T.TF.addField(TrafficMonitoringTallyFieldNamespace.axles);
			data.sortTallies();
			data.setStationStartStopFromTallies(false);
		}
		// Vehicle fields are declared only for what the decoder's data types say it delivers;
		// class and length always.
		if (data.numberOfObservations() > 0) {
			data.header.VV.addField(VehicleFieldsEnum.vclass);
			if (info.dataTypes.hasSpeed) {
				data.header.VV.addField(VehicleFieldsEnum.speed);
			}
			data.header.VV.addField(VehicleFieldsEnum.length);
			if (info.dataTypes.hasWeight) {
				data.header.VV.addField(VehicleFieldsEnum.mass);
			}
			if (info.dataTypes.hasVBVAxles()) {
				data.header.VV.addField(VehicleFieldsEnum.naxles);
				data.header.VA.fields.add(AxleFieldsEnum.aspace);
				if (info.dataTypes.hasWeight) {
					data.header.VA.fields.add(AxleFieldsEnum.amass);
				}
			}
			// Sorted before the loop, so the range is updated with the vehicle times in time
			// order.
			data.sortObservations();
			for (VehicleRec veh : data.observations()) {
				data.header.S.SR.update(veh.getTime());
			}
		}
		return data;
	}
}
