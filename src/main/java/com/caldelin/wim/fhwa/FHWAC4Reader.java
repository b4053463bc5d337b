package com.caldelin.wim.fhwa;

import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.common.WimnetObject;
import com.wellalin.traffic.common.WimnetTally;
import com.wellalin.traffic.dao.BasicIMDConsumer;
import com.wellalin.traffic.filters.DecoderConfigurationData;
import com.wellalin.traffic.filters.DecoderConfigurationSwitch;
import com.wellalin.traffic.filters.TrafficFileDecoder;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Reads the fixed-column card files of the FHWA Traffic Monitoring Guide: the C (classification)
 * card, and with it the W (weight), 3 (volume) and I (per vehicle) records that may share the
 * file, and the legacy 4 and 7 cards. Each line is one record, told apart by its first column
 * (see {@link TMGRecordType}); the column layouts are those of {@link FHWAC4Formatter}.
 * <p>
 * Classification and volume records become hourly tallies, weight and per-vehicle records
 * become vehicles. A record is bound to the location of the station whose lane and direction of
 * travel it names. Station (S) records and speed (D) records are not data and are skipped, but a
 * station record is used, where present, to build the station of the file.
 */
public class FHWAC4Reader extends TrafficFileDecoder {

	/** The edition of the Traffic Monitoring Guide the cards follow. */
	public static enum TMG_Version {
		/** the cards before the 2001 guide: record types 7, 4, 3 and imperial units */
		v_old,
		/** the 2001 guide: two-digit years, metric weights (100 kg) and spacings (0.1 m) */
		v_2001,
		/** the 2013 guide: four-digit years */
		v_2013;

		/** true for the 2001 guide and later */
		public boolean isNewVersion() {
			return this != v_old;
		}

		/** the version named, or v_2001 when the name is unknown or null */
		public static TMG_Version fromName(String name) {
			for (TMG_Version v : values())
				if (v.name().equalsIgnoreCase(name))
					return v;
			return v_2001;
		}
	}

	/**
	 * Weight cards only give the hour of each vehicle. When set, each vehicle that falls on the
	 * same time as the one before it is moved on by one millisecond more, so the vehicles of an
	 * hour keep their file order and distinct times.
	 */
	protected boolean addFakeMSecsToVBV = false;

	private TMG_Version version = TMG_Version.v_2001;

	private final FHWAC4Formatter formatter = new FHWAC4Formatter();

	/** the time of the last vehicle read and how many fake milliseconds it got */
	private long lastVehicleBaseTime = Long.MIN_VALUE;
	private int fakeMSecs = 0;

	public FHWAC4Reader() {
		super();
		super.getInfo().key = "fhwac4";
		super.getInfo().description = "TMG C-card record";
		super.getInfo().dataTypes.setClassVolumeStandardProperties();
		super.getInfo().setFormatAsText(true);

		DecoderConfigurationSwitch v = DecoderConfigurationSwitch.createAsEnumerated('v', TMG_Version.values(), TMG_Version.v_2001.name());
		v.heading = "TMG version";
		v.description = "The edition of the Traffic Monitoring Guide that the records follow";
		super.getInfo().addDecoderSwitch(v);

		DecoderConfigurationSwitch m = DecoderConfigurationSwitch.createAsBoolean("m", addFakeMSecsToVBV);
		m.heading = "Separate vehicle times";
		m.description = "If true, vehicles that share a time are given one millisecond more each, in file order";
		super.getInfo().addDecoderSwitch(m);
	}

	@Override
	protected void configSet(DecoderConfigurationData value) throws Exception {
		super.configSet(value);
		version = TMG_Version.fromName(value.getEnumeratedSwitch('v', version.name()));
		addFakeMSecsToVBV = value.getSimpleBooleanSwitch('m', addFakeMSecsToVBV);
	}

	/** The edition of the guide the records are read as. */
	public TMG_Version isNewFormat() {
		return version;
	}

	/** The number of records read by {@link #createSite(String)} to find the lanes of the station. */
	protected int numberOfRecordsToReadToGetTheStation() {
		return 100;
	}

	@Override
	public void doProduce(String infile) throws Exception {
		TMGSiteNavigator tmgStation = getSite() != null ? new TMGSiteNavigator(getSite()) : createSite(infile);
		doProduce(infile, isNewFormat(), tmgStation, true, -1, true);
	}

	/**
	 * Reads every record of the file.
	 *
	 * @param infile the card file
	 * @param version the edition the records follow
	 * @param tmgStation the station whose locations the records are bound to
	 * @param bindByLaneAndDirection when true each record gets the location of the station with
	 *        its lane and direction of travel; when false, or when there is none, it gets
	 *        defaultLocId
	 * @param defaultLocId the location of records that are not bound
	 * @param forward true passes the data down the pipe (vehicles only when per-vehicle loading
	 *        is on) and returns an empty list; false passes nothing on and returns the data, in
	 *        file order
	 */
	protected List<WimnetObject> doProduce(String infile, TMG_Version version, TMGSiteNavigator tmgStation, boolean bindByLaneAndDirection,
		int defaultLocId, boolean forward) throws Exception {
		List<WimnetObject> result = new ArrayList<WimnetObject>();
		File file = new File(infile);
		resetFakeMSecs();
		LineNumberReader reader = new LineNumberReader(new FileReader(file));
		try {
			while (true) {
				FHWACardRecord rec;
				try {
					rec = Next(reader, version);
				} catch (EndOfCards end) {
					break;
				} catch (Exception ex) {
					if (forward)
						forwardCorruptRecord(ex, reader.getLineNumber());
					continue;
				}
				if (rec == null)
					continue;
				List<WimnetObject> objects = toWimnetObjects(rec, tmgStation, bindByLaneAndDirection, defaultLocId);
				if (!forward) {
					result.addAll(objects);
					continue;
				}
				for (WimnetObject o : objects) {
					if (o instanceof Vehicle)
						goForward(Collections.singletonList((Vehicle) o), LocationBindingMethod.LocID);
					else if (o instanceof WimnetTally)
						forward((WimnetTally) o);
				}
			}
		} finally {
			reader.close();
		}
		return result;
	}

	/**
	 * Reads every record of the file into the consumer: vehicles and tallies alike, each bound to
	 * its location in the station.
	 */
	public void readAll(String infile, TMGSiteNavigator tmgStation, BasicIMDConsumer consumer) throws Exception {
		List<WimnetObject> all = doProduce(infile, isNewFormat(), tmgStation, true, -1, false);
		for (WimnetObject o : all) {
			if (o instanceof Vehicle)
				consumer.consume((Vehicle) o);
			else if (o instanceof WimnetTally)
				consumer.consume((WimnetTally) o);
		}
	}

	/** Thrown by {@link #Next} at the end of the file. */
	private static final class EndOfCards extends IOException {
		private static final long serialVersionUID = 1L;
	}

	/**
	 * Reads the next line as a card record.
	 *
	 * @return the record, or null for a blank line, a station or speed record, or a record type
	 *         this reader does not know
	 * @throws IOException at the end of the file, or when the line is not a valid record of its
	 *         type (the message gives the line number)
	 */
	protected FHWACardRecord Next(LineNumberReader reader, TMG_Version version) throws IOException {
		String line = reader.readLine();
		if (line == null)
			throw new EndOfCards();
		if (line.trim().length() == 0)
			return null;
		try {
			return parse(line, version);
		} catch (RuntimeException ex) {
			IOException result = new IOException("Line " + reader.getLineNumber() + ": not a valid record: " + line);
			result.initCause(ex);
			throw result;
		}
	}

	/** Parses one card line; null for the lines that are not data. */
	protected FHWACardRecord parse(String line, TMG_Version version) {
		TMGRecordType type = TMGRecordType.fromID(line.charAt(0));
		if (type == null)
			return null;
		switch (type) {
			case RECORD_WEIGHT:
				if (version == TMG_Version.v_old)
					return formatter.parseC7_Old(line);
				if (version == TMG_Version.v_2013)
					return parseW_2013(line);
				return formatter.parseC7_New(line);
			case RECORD_WEIGHT_OLD:
				return formatter.parseC7_Old(line);
			case RECORD_CLASS:
				if (version == TMG_Version.v_old)
					return formatter.parseC4_Old(line);
				// the 2001 parser also recognises the 2013 layout by its length
				return formatter.parseC4_2001(line);
			case RECORD_CLASS_OLD:
				return formatter.parseC4_Old(line);
			case RECORD_VOLUME:
				// legacy: 3-column hours from column 17 (89 long); 2001: 141 long; 2013: 143 long
				if (version == TMG_Version.v_old || line.length() < 120)
					return formatter.parseC3_Old(line);
				if (version == TMG_Version.v_2013 || line.length() >= 143)
					return formatter.parseC3_2013(line);
				return formatter.parseC3_2001(line);
			case RECORD_PVF:
				return formatter.parsePVF_2013(line);
			default:
				return null;
		}
	}

	/**
	 * The 2013 weight record as {@link FHWAC4Formatter#formatC7_2013(FHWAC7Rec)} writes it:
	 * four-digit year, speed in mph, total weight in 6 columns, the first axle weight in 5 columns
	 * and then 4 columns of spacing and 5 of weight for each further axle. The values are brought
	 * back to the units of the 2001 record (100 kg, 0.1 m).
	 */
	private FHWAC7Rec parseW_2013(String value) {
		FHWAC7Rec result = new FHWAC7Rec();
		result.setStateCode(FHWACardRecord.getInteger(value, 1, 3));
		result.setStationId(value.substring(3, 9));
		result.setDirection(FHWACardRecord.getInteger(value, 9, 10));
		result.setLane(FHWACardRecord.getInteger(value, 10, 11));
		result.setDate(FHWACardRecord.getInteger(value, 11, 15), FHWACardRecord.getInteger(value, 15, 17), FHWACardRecord.getInteger(value, 17, 19),
			FHWACardRecord.getInteger(value, 19, 21));
		result.VehicleClass = FHWACardRecord.getInteger(value, 21, 23);
		result.setSpeedMPH(FHWACardRecord.getInteger(value, 23, 26));
		result.NumberOfAxles = FHWACardRecord.getInteger(value, 32, 34);
		result.Masses[0] = FHWACardRecord.getInteger(value, 34, 39) / formatter.KG_TO_HUNDREDLBS;
		double total = result.Masses[0];
		for (int i = 1; i < result.NumberOfAxles && i < result.Masses.length; i++) {
			int start = 39 + (i - 1) * 9;
			result.Spacings[i] = FHWACardRecord.getInteger(value, start, start + 4) * formatter.TO_FEET;
			result.Masses[i] = FHWACardRecord.getInteger(value, start + 4, start + 9) / formatter.KG_TO_HUNDREDLBS;
			total += result.Masses[i];
		}
		result.TotalWeightOfVehicle = total;
		return result;
	}

	/**
	 * The data of one record: a vehicle for a weight or per-vehicle record, one tally for a
	 * classification record, 24 hourly tallies for a volume record.
	 */
	protected List<WimnetObject> toWimnetObjects(FHWACardRecord rec, TMGSiteNavigator tmgStation, boolean bindByLaneAndDirection, int defaultLocId)
		throws Exception {
		int locid = defaultLocId;
		if (bindByLaneAndDirection && tmgStation != null)
			locid = tmgStation.getLocIdFromLaneDir(rec.getLane(), rec.getDirection(), defaultLocId);
		rec.setLocId(locid);

		List<WimnetObject> result = new ArrayList<WimnetObject>(1);
		if (rec instanceof FHWAC7Rec) {
			FHWAC7Rec w = (FHWAC7Rec) rec;
			// the legacy card is in imperial units (100 lb), the later ones metric
			boolean isMetric = !isLegacyWeightCard(w);
			Vehicle veh = w.toVehicle(locid, isMetric);
			veh.setLane(rec.getLane());
			veh.setDirTo(rec.getDirection());
			veh.setTime(fakeTime(veh.getTime()));
			result.add(veh);
		} else if (rec instanceof FHWAC4Rec) {
			WimnetTally tly = ((FHWAC4Rec) rec).toTally();
			tly.setLocId(locid);
			result.add(tly);
		} else if (rec instanceof FHWAC3Rec) {
			FHWAC3Rec v = (FHWAC3Rec) rec;
			for (int hour = 0; hour < 24; hour++) {
				WimnetTally tly = v.asTally(locid, hour);
				tly.setLane(rec.getLane());
				result.add(tly);
			}
		}
		return result;
	}

	/** Legacy weight cards carry a functional class and a 3-character station id. */
	private boolean isLegacyWeightCard(FHWAC7Rec w) {
		return version == TMG_Version.v_old || (w.getStationId() != null && w.getStationId().length() == 3);
	}

	private void resetFakeMSecs() {
		lastVehicleBaseTime = Long.MIN_VALUE;
		fakeMSecs = 0;
	}

	private long fakeTime(long time) {
		if (!addFakeMSecsToVBV)
			return time;
		if (time == lastVehicleBaseTime)
			fakeMSecs++;
		else {
			lastVehicleBaseTime = time;
			fakeMSecs = 0;
		}
		return time + fakeMSecs;
	}

	/**
	 * Builds the station of a card file: from its station (S) record when it has one, otherwise
	 * from the state, station id, direction and lane of its first records (see
	 * {@link #numberOfRecordsToReadToGetTheStation()}), one location for each lane and direction
	 * seen.
	 *
	 * @return the station, or null when the file holds no record to build it from
	 */
	public TMGSiteNavigator createSite(String infile) throws Exception {
		TMGSiteNavigator result = null;
		Set<String> lanes = new HashSet<String>();
		int count = 0;
		LineNumberReader reader = new LineNumberReader(new FileReader(infile));
		try {
			String line;
			while (count < numberOfRecordsToReadToGetTheStation() && (line = reader.readLine()) != null) {
				if (line.trim().length() == 0)
					continue;
				StationRecord sr = null;
				TMGRecordType type = TMGRecordType.fromID(line.charAt(0));
				if (type == TMGRecordType.RECORD_STATION) {
					sr = new StationRecord(line.length() < 213);
					try {
						sr.setFromString(line);
					} catch (Exception ex) {
						continue; // too short to be a station record
					}
				} else {
					FHWACardRecord rec;
					try {
						rec = parse(line, isNewFormat());
					} catch (RuntimeException ex) {
						continue;
					}
					if (rec == null)
						continue;
					count++;
					sr = rec.toStationRecord();
				}
				String key = sr.toStationID(true) + ":" + sr.getDirection_of_Travel_Code() + ":" + sr.getLane_of_Travel();
				if (!lanes.add(key))
					continue;
				result = result == null ? new TMGSiteNavigator(sr) : result.addStationOrCreateSite(sr);
			}
		} finally {
			reader.close();
		}
		return result;
	}

	@Override
	public TrafficMonitoringStation createStation(File file) throws Exception {
		TMGSiteNavigator nav = createSite(file.getAbsolutePath());
		if (nav == null)
			throwFatalError(0, file, "There is not enough data to determine the station record");
		return nav.getSite();
	}
}
