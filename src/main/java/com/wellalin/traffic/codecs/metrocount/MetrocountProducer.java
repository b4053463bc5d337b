/*
 * Decodes vehicle-by-vehicle text reports into vehicle records and hourly tallies. The constructor
 * records what the decoder offers and registers its R, F, X and E switches. The private readHeader
 * reads six fixed lines, then name: value settings, until a column heading line picks a record
 * format from 1 to 8; nextVehRec then hands each later line to the matching fixed-column,
 * index-driven or comma-split parser. loadFileData reads the header and then every remaining line,
 * keeping parse errors rather than stopping, and converts the records; doProduce builds hourly
 * tallies and forwards the tallies, then the vehicles. Station, date and tabular metadata queries
 * read only the header, and station creation may sample up to 100 vehicles to estimate a speed
 * limit.
 */
package com.wellalin.traffic.codecs.metrocount;

import com.wellalin.traffic.common.SpeedMonitor;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.common.TrafficSignalPhase;
import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.filters.DecoderConfigurationSwitch;
import com.wellalin.traffic.filters.EquipmentVendor;
import com.wellalin.traffic.filters.MetaDataFieldList;
import com.wellalin.traffic.filters.TrafficFileDecoder;
import com.ixnovia.io.StringTool;

import solvedex.traffic.formats.RawFmtUtils;

import java.io.File;
import java.io.FileReader;
import java.io.LineNumberReader;
import java.text.SimpleDateFormat;

/**
 * Reads Metrocount vehicle-by-vehicle text reports.
 * The header layout is
 * first line (ignored)
 * software owner
 * file type
 * left blank
 * individual line (station id)
 * status line
 * 
 * then name/value settings and a line of columns that selects the record format.
 */
public class MetrocountProducer extends TrafficFileDecoder
{
	/**
	 * Name of the QC parameter for the rho-fail fraction; the constructor gives it a default of
	 * "0.05".
	 */
	public static final String MC_FRACTION_RHO_FAIL = "fracrhofail";

	public MetrocountProducer()
	{
		super.getInfo().dataTypes.setWIMStandardProperties(true);
		super.getInfo().dataTypes.hasWeight = false;
		super.getInfo().key = "metro_text";
		super.getInfo().description = "Metrocount VBV";
		super.getInfo().setVendor(EquipmentVendor.Metrocount);
		super.getInfo().device = "5600/5700";
		super.getInfo().setFormatAsText(true);
		super.getInfo().qcclassname_vbv = MCQACheck.class.getName();
		super.getInfo().setChannel(1, 2);
		super.getInfo().addKnownContentDoc("ec0", "ec1", "ec2");

		super.getInfo().canExtractTabularMetaData = true;

		/**
		 * Default QC params are the site defaults plus rho fail.
		 */
		SiteFileWriter.getSiteDefaultProps(super.getInfo().stationQCParams);
		// These two values are set after the site defaults are loaded into the same property set,
		// so they apply over any default of the same name.
		super.getInfo().stationQCParams.setProperty(MC_FRACTION_RHO_FAIL, "0.05");
		super.getInfo().stationQCParams.setProperty("qa_ignoremass", "true");

		// With no default, a missing or unknown R value makes getRef fall back to donothing.
		DecoderConfigurationSwitch s = DecoderConfigurationSwitch.createAsEnumerated('R',
				MCStationReferencing.values(), null);
		s.heading = "Default referencing when extracting station information";
		super.getInfo().addDecoderSwitch(s);

		// The F value reaches records only through header.forceCDToAB, and only format 3 records
		// use it.
		s = DecoderConfigurationSwitch.createAsBoolean("F", false);
		s.heading = "Force CD/DC directions into AB/BA";
		super.getInfo().addDecoderSwitch(s);

		// createSpeedBinsKph turns these choices into a bin width in kph, where "Off" gives 0.
		s =  DecoderConfigurationSwitch.createAsEnumerated('X', new String[]{"Off","5mph","5kph","10kph"}, "Off" );
		s.heading = "Create speed bins";
		s.description = "Set this to a non zero to create speed bins with the value given";
		super.getInfo().addDecoderSwitch(s);
		
 
		// Both loadFileData and the speed sampling in readHeader read this value and turn it into
		// the enum by name, falling back to dschannel.
		s = DecoderConfigurationSwitch.createAsEnumerated('E', LocationBindingEnum.values(),  LocationBindingEnum.dschannel.name() );
		s.heading = "Location binding";
		s.description = "Explains how to bind a location ID to each vehicle record";
		super.getInfo().addDecoderSwitch(s);
}

	/**
	 * Number of vehicle classes passed to the hourly tally builder.
	 */
	final protected int NUMBER_CLASSES_KLUDGE = 14;
	
	/**
	 * Loads the vehicle records and forwards both the hourly tallies and the
	 * vehicles.
	 */
	@Override
	public void doProduce(String address) throws Exception
	{
		File file = new File(address);
		MCVehicleFileData fileData = loadFileData(file, getSite(), true, true);

		// The file is fatal only when nothing parsed and errors exist; a file with some good
		// records and some bad lines is still produced, and the first error is reported with the
		// total count.
		if (fileData.numberOfVehicles() == 0 && fileData.errors.size() > 0)
			throwFatalError(0, file, fileData.errors.get(0),
					fileData.errors.size() + " errors found");

		// produce classification and weight tallies.
		double speedBinLengthKph = createSpeedBinsKph();
		// A width of 0, from X set to Off, is passed through unchanged to the tally builder.
		fileData.buildHourlyTalliesFromVehicles(NUMBER_CLASSES_KLUDGE, speedBinLengthKph);
		// Tallies are forwarded before the vehicles, both bound by location id.
		super.goForward(fileData.tallies, LocationBindingMethod.LocID);
		super.goForward(fileData.vehicles(), LocationBindingMethod.LocID);

	}

	/**
	 * The file is opened twice: once for the header (and maybe a speed sample) when building the
	 * station, then again for the full read against that station.
	 */
	public MCVehicleFileData load(File file, boolean useLanesInStationRecord) throws Exception
	{
		TrafficMonitoringStation spn = createStation(file, useLanesInStationRecord);
		return loadFileData(file, spn, true, true);
	}

	public MCVehicleFileData loadFileData(File file, TrafficMonitoringStation spn, boolean loadVehicles,
			boolean convertMCVehsToTSVehs) throws Exception
	{
		MetrocountHeader header = new MetrocountHeader(getRef(), file, getDecoderConfigurationData());
		MCVehicleFileData result = new MCVehicleFileData(header);
		// The finally block closes the reader on every exit, including the early header-only
		// return.
		LineNumberReader reader = new LineNumberReader(new FileReader(file));
		try
		{
			// Speed sampling is off here so no vehicle lines are consumed; the reader is left just
			// after the column heading line.
			readHeader(reader, false, result.header);
			// Header-only loads return before any record is read and before location binding or
			// conversion.
			if (!loadVehicles)
				return result;
			MetrocountVehicleRec next=null;
			// A null result (end of stream, a short line or an unknown format) is skipped. A line
			// that throws has already been consumed by readLine, so the error is recorded and the
			// loop goes on with the next line.
			while (reader.ready())
			{
				try
				{
					 next = nextVehRec(result.header, reader);
					if(next==null)
						continue;
					result.mcVehs.add(next);
				} catch (Exception ex)
				{
					result.addError(ex);
			}
		}
		} finally
		{
			reader.close();
		}
		if (convertMCVehsToTSVehs)
		{
			try
			{
				// If the switch cannot be read or names no enum constant, the exception is
				// swallowed and locBinding keeps the value it already had.
				String locBindingSwitch = this.getDecoderConfigurationData().getEnumeratedSwitch('E', 
						LocationBindingEnum.dschannel.name());
				result.locBinding = LocationBindingEnum.valueOf(locBindingSwitch);
			} catch (Exception ex)
			{

			}
			// Location ids are set up from the header and the station before the records are
			// converted below.
			result.locBinding.setupLocIds(result.header, spn);
			// ARX class numbers are converted only when the station uses an ixdalin94 or
			// ixdalin94X classifier, compared ignoring case.
			boolean convertARXToIxdalin94M =
					(result.header.profile.getSchemeEnum() == Profile.SchemeEnum.arx
					|| result.header.profile.getSchemeEnum() == Profile.SchemeEnum.arxcycle)
					&& (spn.getVehicleClassifier().equalsIgnoreCase("ixdalin94") ||
					spn.getVehicleClassifier().equalsIgnoreCase("austroads94X"));
			// The flag is true only for an arx or arxcycle scheme paired with one of the two
			// classifier names; for example, scheme arxcycle with classifier "IXDALIN94" gives
			// true, while scheme arx with any other classifier gives false.
			result.convertMCVehsToTSVehs(convertARXToIxdalin94M);
		}
		
		

		return result;
	}

	/**
	 * Reads exactly one line per call. Lines under 40 characters, such as blanks and short trailer
	 * lines, return null, and so does any format the header did not set, so under an unknown
	 * format every line is skipped.
	 */
	private MetrocountVehicleRec nextVehRec(MetrocountHeader header, LineNumberReader reader) throws Exception
	{
		String FLastLine = reader.readLine();
		if (FLastLine == null)
			return null;
		if (FLastLine.length() < 40)
			return null;

		switch (header.getFormat())
		{
		case 1:
			return parseFormat1(FLastLine);
		case 6:
			return parseMRWAFormat(FLastLine);
		case 3:
			MetrocountVehicleRec rec = parseFormat3(FLastLine);
			// Only with F set: a direction whose ordinal is past the first two constants is folded
			// to AB when it is a forward direction and to BA otherwise.
			if (header.forceCDToAB && rec.direction.ordinal() > 1)
				rec.direction = rec.direction.isForwardDirection ? CHANNEL_DIR.AB : CHANNEL_DIR.BA;
			return rec;
		case 8:
			return parseStateGrowthFormat(FLastLine);
		case 2:
		case 7:
			return parseFormat2_7(header.getVehicleFieldIndex(), FLastLine);
		case 5:
			return parseSignalsRecord(FLastLine);
		case 4:
			return parseGeneralFormat(header.getVehicleFieldIndex(), FLastLine);
		}
		return null;

	}

	/**
	 * SimpleDateFormat is not thread-safe and these formatters are instance fields, so one decoder
	 * instance must not parse from several threads at once.
	 */
	private SimpleDateFormat sdfFormat1 = TimeUtils.simpleDateFormat("yyyyMMMdd HH:mm:ss");

	/**
	 * Fixed-column layout where substring ends are exclusive. clearSpaces turns padded numbers
	 * such as " 45.2" into "045.2" before parsing. The axle string runs from column 81 to the end,
	 * so a shorter line throws and is recorded as an error by the caller.
	 */
	private MetrocountVehicleRec parseFormat1(String aStr) throws Exception
	{
		MetrocountVehicleRec result = new MetrocountVehicleRec();
		result.axleNum = aStr.substring(0, 8);
		result.ht = Integer.parseInt(aStr.substring(9, 11));
		result.time = sdfFormat1.parse(aStr.substring(12, 30)).getTime();
		result.setDirection(aStr.substring(31, 33));
		result.speed = Double.parseDouble(clearSpaces(aStr.substring(34, 39)));
		result.wheelbase = Double.parseDouble(clearSpaces(aStr.substring(40, 45)));
		try
		{
			// Headway may be blank or unparseable; it is then left at its default and the record
			// is still kept.
			result.headway = Double.parseDouble(clearSpaces(aStr.substring(46, 52)));
		} catch (Exception ex)
		{
		}// possibly missing?

		result.setAxles(Integer.parseInt(clearSpaces(aStr.substring(53, 55))),
				Integer.parseInt(clearSpaces(aStr.substring(56, 58))), aStr.substring(81));
		// rho stuff.
		result.status.setRho(Double.parseDouble(aStr.substring(59, 63)));
		result.vehClass = Integer.parseInt(clearSpaces(aStr.substring(64, 66)));

		return result;
	}

	private SimpleDateFormat sdfFormat2 = TimeUtils.simpleDateFormat("yyyy-MM-dd HH:mm:ss");

	/**
	 * charId is a running cursor: each field starts after the previous field's width from the
	 * header index plus one separator character. For example, with a ds width of 2 and an AxleNum
	 * width of 8, AxleNum starts at 3 and Ht at 12.
	 */
	private MetrocountVehicleRec parseFormat2_7(MCVehicleFileHeaderIndex index, String aStr) throws Exception
	{
		MetrocountVehicleRec result = new MetrocountVehicleRec();
		int charId = 0;
		result.ds = Integer.parseInt(index.ds.getField(charId, aStr));

		charId += 1 + index.ds.length;
		result.axleNum = index.AxleNum.getField(charId, aStr);

		charId += 1 + index.AxleNum.length;
		result.ht = Integer.parseInt(index.Ht.getField(charId, aStr));

		charId += 1 + index.Ht.length;
		String date = index.Date.getField(charId, aStr);

		charId += 1 + index.Date.length;
		String time = index.Time.getField(charId, aStr);

		charId += 1 + index.Time.length;

		// Date and time are joined with one space to match the "yyyy-MM-dd HH:mm:ss" pattern.
		result.time = sdfFormat2.parse(date + " " + time).getTime();
		result.setDirection(index.Dir.getField(charId, aStr));

		charId += 1 + index.Dir.length;
		result.speed = Double.parseDouble(clearSpaces(index.Speed.getField(charId, aStr)));

		charId += 1 + index.Speed.length;
		result.wheelbase = Double.parseDouble(clearSpaces(index.Wbase.getField(charId, aStr)));

		charId += 1 + index.Wbase.length;
		try
		{
			result.headway = Double.parseDouble(clearSpaces(index.Hdwy.getField(charId, aStr)));
		} catch (Exception ex)
		{
		}// possibly missing?

		// The cursor still moves past a failed headway or gap, so the fields after it keep their
		// columns.
		charId += 1 + index.Hdwy.length;
		try
		{
			result.gap = Double.parseDouble(clearSpaces(index.Gap.getField(charId, aStr)));
		} catch (Exception ex)
		{
		}// possibly missing?

		charId += 1 + index.Gap.length;
		int axles = Integer.parseInt(clearSpaces(index.Ax.getField(charId, aStr)));

		charId += 1 + index.Ax.length;
		int groups = Integer.parseInt(clearSpaces(index.Gp.getField(charId, aStr)));

		charId += 1 + index.Gp.length;
		result.status.setRho(Double.parseDouble(index.Rho.getField(charId, aStr)));

		charId += 1 + index.Rho.length;
		result.vehClass = Integer.parseInt(clearSpaces(index.Cl.getField(charId, aStr)));

		charId += 1 + index.Cl.length;
		result.nm = clearSpaces(index.Nm.getField(charId, aStr));

		charId += 1 + index.Nm.length;
		// Whatever follows the name field, trimmed, is the axle spacing string.
		result.setAxles(axles, groups, aStr.substring(charId).trim());

		return result;
	}

	/**
	 * Fixed columns with ds in 0–2 and ht in 2–5. Unlike headway, gap is required here, so a blank
	 * gap field rejects the whole line.
	 */
	private MetrocountVehicleRec parseFormat3(String aStr) throws Exception
	{
		MetrocountVehicleRec result = new MetrocountVehicleRec();
		result.ds = Integer.parseInt(clearSpaces(aStr.substring(0, 2)));
		result.ht = Integer.parseInt(clearSpaces(aStr.substring(2, 5)));
		result.time = sdfFormat2.parse(aStr.substring(6, 25)).getTime();
		result.setDirection(aStr.substring(27, 29));
		result.speed = Double.parseDouble(clearSpaces(aStr.substring(30, 35)));
		result.wheelbase = Double.parseDouble(clearSpaces(aStr.substring(36, 41)));
		try
		{
			result.headway = Double.parseDouble(clearSpaces(aStr.substring(42, 48)));
		} catch (Exception ex)
		{
		}// possibly missing?
		result.gap = Float.parseFloat(clearSpaces(aStr.substring(49, 55)));
		result.setAxles(Integer.parseInt(clearSpaces(aStr.substring(56, 58))),
				Integer.parseInt(clearSpaces(aStr.substring(59, 61))), aStr.substring(79));
		// rho stuff.
		result.status.setRho(Double.parseDouble(aStr.substring(62, 66)));
		result.vehClass = Integer.parseInt(clearSpaces(aStr.substring(67, 69)));
		result.nm = clearSpaces(aStr.substring(70, 78));
		return result;
	}

	/**
	 * Two-digit year via fixY2K. The month is one-based in the text and reduced by 1 for the
	 * Calendar's zero-based month.
	 */
	private MetrocountVehicleRec parseMRWAFormat(String aStr) throws Exception
	{
		MetrocountVehicleRec result = new MetrocountVehicleRec();
		result.axleNum = aStr.substring(0, 6);
		int[] ymdhmsM = new int[7];
		ymdhmsM[0] = Integer.parseInt(aStr.substring(7, 9));
		ymdhmsM[1] = Integer.parseInt(aStr.substring(9, 11)); // month
		ymdhmsM[2] = Integer.parseInt(aStr.substring(11, 13)); // day
		ymdhmsM[3] = Integer.parseInt(aStr.substring(14, 16)); // 24H
		ymdhmsM[4] = Integer.parseInt(aStr.substring(17, 19)); // minute 
		ymdhmsM[5] = Integer.parseInt(aStr.substring(20, 22)); // second
		// The two-digit fraction is hundredths of a second, so "37" becomes 370 ms.
		ymdhmsM[6] = Integer.parseInt(aStr.substring(23, 25))*10; // mS
		result.time = TimeUtils.newCalendar(TimeUtils.fixY2K(ymdhmsM[0]), ymdhmsM[1] - 1, ymdhmsM[2], ymdhmsM[3], ymdhmsM[4],
				ymdhmsM[5],ymdhmsM[6]).getTimeInMillis();
		result.setDirection(aStr.substring(26, 28).trim());
		// Lane is a single character at column 29. No rho is read in this format.
		result.lane = Integer.parseInt(aStr.substring(29, 30));
		result.speed = Double.parseDouble(clearSpaces(aStr.substring(31, 36)));
		result.wheelbase = Double.parseDouble(clearSpaces(aStr.substring(37, 42)));
		try
		{
			result.headway = Double.parseDouble(clearSpaces(aStr.substring(43, 49)));
		} catch (Exception ex)
		{
		}// possibly missing?

		result.setAxles(Integer.parseInt(clearSpaces(aStr.substring(50, 52))),
				Integer.parseInt(clearSpaces(aStr.substring(53, 55))), aStr.substring(62).trim());

		result.vehClass = Integer.parseInt(clearSpaces(aStr.substring(56, 58)));
		result.ht = Integer.parseInt(clearSpaces(aStr.substring(59, 61)));

		return result;
	}

	
	/**
	 * Comma-split record whose first field is a 14-digit yyyyMMddHHmmss timestamp with whole
	 * seconds. It sets span, axle and group counts directly, with no axle string, direction, ds or
	 * ht. Too few fields throws, and the caller records the error.
	 */
	private MetrocountVehicleRec parseStateGrowthFormat(String aStr)
	{
		String[] fields = RawFmtUtils.split(aStr, ',');
		int[] ymdhms = new int[6];
		ymdhms[0] = Integer.parseInt(fields[0].substring(0, 4));
		ymdhms[1] = Integer.parseInt(fields[0].substring(4, 6));// month
		ymdhms[2] = Integer.parseInt(fields[0].substring(6, 8));// day
		ymdhms[3] = Integer.parseInt(fields[0].substring(8, 10));// 24h
		ymdhms[4] = Integer.parseInt(fields[0].substring(10, 12));// minute
		ymdhms[5] = Integer.parseInt(fields[0].substring(12, 14));// sec

		MetrocountVehicleRec result = new MetrocountVehicleRec();
		result.time = TimeUtils.newCalendar(ymdhms[0], ymdhms[1] - 1, ymdhms[2], ymdhms[3], ymdhms[4], ymdhms[5], 0)
				.getTimeInMillis();
		result.speed = Double.parseDouble(fields[1].trim());
		result.spanM = Double.parseDouble(fields[2].trim());
		result.headway = Double.parseDouble(fields[3].trim());
		result.gap = Double.parseDouble(fields[4].trim());
		result.numberOfAxles = Integer.parseInt(fields[5].trim());
		result.numberOfGroups = Integer.parseInt(fields[6].trim());
		result.vehClass = Integer.parseInt(fields[7].trim());

		return result;
	}

	/**
	 * The 23-character pattern matches the substring(15, 38) timestamp in signal records.
	 */
	private SimpleDateFormat sdfFormatSignal = TimeUtils.simpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

	/**
	 * A line counts as a signal phase if the phase's term appears anywhere in it, checked yellow,
	 * red, green in that order. Speed, wheelbase, axles, rho and class are read only for vehicle
	 * lines, while the shared fields below are read for both kinds. Headway and gap are required
	 * here.
	 */
	private MetrocountVehicleRec parseSignalsRecord(String aStr) throws Exception
	{
		MetrocountVehicleRec result = new MetrocountVehicleRec();
		String tmp = "";
		// are we a signals record?
		if (aStr.indexOf(TrafficSignalPhase.PHASE_YELLOW.mcTerm) != -1)
			result.setAsSignalPhase(TrafficSignalPhase.PHASE_YELLOW);
		else if (aStr.indexOf(TrafficSignalPhase.PHASE_RED.mcTerm) != -1)
			result.setAsSignalPhase(TrafficSignalPhase.PHASE_RED);
		else if (aStr.indexOf(TrafficSignalPhase.PHASE_GREEN.mcTerm) != -1)
			result.setAsSignalPhase(TrafficSignalPhase.PHASE_GREEN);
		else
		{
			// a vehicle record
			tmp = this.clearSpaces(aStr.substring(42, 47));
			result.speed = Double.parseDouble(tmp);
			tmp = this.clearSpaces(aStr.substring(48, 53));
			result.wheelbase = Double.parseDouble(tmp);

			tmp = this.clearSpaces(aStr.substring(68, 70));
			String numGroups = this.clearSpaces(aStr.substring(71, 73));
			String axleString = aStr.substring(98);
			result.setAxles(Integer.parseInt(tmp), Integer.parseInt(numGroups), axleString);

			tmp = aStr.substring(74, 78);
			result.status.setRho(Double.parseDouble(tmp));
			tmp = this.clearSpaces(aStr.substring(79, 81));
			result.vehClass = Integer.parseInt(tmp);
		}

		tmp = this.clearSpaces(aStr.substring(0, 2));
		result.ds = Integer.parseInt(tmp);

		tmp = this.clearSpaces(aStr.substring(2, 11));

		tmp = this.clearSpaces(aStr.substring(12, 14));
		result.ht = Integer.parseInt(tmp);

		tmp = aStr.substring(15, 38);
		result.time = sdfFormatSignal.parse(tmp).getTime();

		tmp = aStr.substring(39, 41);
		result.setDirection(tmp);

		tmp = this.clearSpaces(aStr.substring(54, 60));
		result.headway = Double.parseDouble(tmp);

		tmp = this.clearSpaces(aStr.substring(61, 67));
		result.gap = Float.parseFloat(tmp);

		tmp = aStr.substring(82, 90);
		result.nm = clearSpaces(tmp);
		return result;
	}
	

	/**
	 * Splits a comma separated record and lets the header index fill in the
	 * vehicle fields.
	 * 
	 * @param index
	 * @param aStr
	 * @return
	 * @throws Exception
	 */
	private MetrocountVehicleRec parseGeneralFormat(MCVehicleFileHeaderIndex index, String aStr) throws Exception
	{
		// Splits on commas and lets the header's column index decide which field fills which
		// record member.
		MetrocountVehicleRec result = new MetrocountVehicleRec();
		String[] fields = StringTool.split(aStr, ',');
		index.toVehicle(fields, result);
		return result;
	}

	/**
	 * Every space becomes '0', interior ones included: " 45.2" gives "045.2" and "1 2" gives
	 * "102".
	 */
	protected String clearSpaces(String aStr)
	{
		return aStr.replace(' ', '0');
	}

	private MetrocountHeader readHeader(LineNumberReader reader, boolean attemptToReadSpeed,MetrocountHeader result) throws Exception
	{
		// Set before any record is parsed, because format 3 parsing reads it from this header.
		result.forceCDToAB = this.forceCD_To_AB();
		String wholeLine = null;
		// The first line is read and dropped.
		wholeLine = reader.readLine();
		result.softwareOwner = reader.readLine();
		result.fileType = reader.readLine();
		wholeLine = reader.readLine(); // empty line.
		result.individualLine.setValue(reader.readLine(), this.getLengthOfStationID_In_IndividualLine());
		wholeLine = reader.readLine(); // status line

		wholeLine = reader.readLine();// site
		// The loop ends either at a recognised column heading, by setting wholeLine to null, or at
		// end of file. In the second case the format stays unset and later reads return no
		// records.
		while (wholeLine != null)
		{
			if (wholeLine.startsWith("Axle Num"))
			{
				result.setColumns(1, wholeLine);
				wholeLine = null;
				continue;
			}
			if (wholeLine.startsWith("DS Axle"))
			{

				// The same "DS Axle" heading means format 5 for data phase reports and format 2
				// otherwise.
				if (result.fileType.equalsIgnoreCase("Data Phase Report"))
				{
					result.setColumns(5, wholeLine);
				} else
					result.setColumns(2, wholeLine);
				wholeLine = null;
				continue;
			}

			if (wholeLine.startsWith("DS Trig Num"))
			{
				result.setColumns(7, wholeLine);
				wholeLine = null;
				continue;
			}
			if (wholeLine.startsWith("DS Ht"))
			{

				result.setColumns(3, wholeLine);
				wholeLine = null;
				continue;
			}
			if (wholeLine.startsWith("    Date,    Time,Dir,Speed"))
			{

				result.setColumns(4, wholeLine);
				wholeLine = null;
				continue;
			}

			if (wholeLine.startsWith("///Ref No Date Time"))
			{
				result.setColumns(6, wholeLine);
				wholeLine = null;
				continue;
			}

			// state growth format
			if (wholeLine.startsWith("Date  Time,Speed, Span,  Hdwy"))
			{
				result.setColumns(8, wholeLine);
				wholeLine = null;
				continue;
			}

			
			// The name runs up to the first colon and the value starts two characters after it,
			// skipping ": ". "Site:" with nothing after the colon throws and is ignored, while
			// "Site: " gives an empty value. Lines with no colon are skipped.
			int breakPoint = -1;
			breakPoint = wholeLine.indexOf(':');
			if (breakPoint > -1)
			{
				String name = wholeLine.substring(0, breakPoint);
				String value = null;
				try
				{
					value = wholeLine.substring(breakPoint + 2);
					setProperty(name, value, result);
				} catch (StringIndexOutOfBoundsException ex)
				{
				}

			}
			wholeLine = reader.readLine();
		}
		
		/**
		 * No speed limit was recorded: estimate one from a sample of up to 100
		 * vehicles.
		 */
		if (attemptToReadSpeed && result.speedLimit() == 0)
		{
			
			LocationBindingEnum locBinding = LocationBindingEnum.dschannel;
			try
			{
				locBinding = LocationBindingEnum.valueOf(this.getDecoderConfigurationData()
						.getEnumeratedSwitch('E', LocationBindingEnum.dschannel.name()));
			} catch (Exception ex)
			{
			}
			SpeedMonitor mon = SpeedMonitor.createSimple();
			MetrocountVehicleRec next=null;
			while (reader.ready())
			{
				try
				{
					 next = nextVehRec(result, reader);
					// Only records flagged as vehicles are counted; signal phase records are left
					// out of the sample.
					if (next!= null && next.recordIsVehicle)
					{
						Vehicle v =next.toVehicle(locBinding, false, result);
						mon.consume(v);
					}
				} catch (Exception ex)
				{
					// Unlike the full load, the first bad line ends sampling.
					break;
				}
			
				if(mon.vehiclesInSample()==100)
				break;
			}
			
			double avg = mon.estimateLimit(true);
			// Only a positive estimate is kept, truncated to an int: 57.8 becomes 57.
			if(avg > 0)
				result._speedLimit = (int) avg;
			return result;
			
		} else
			return result;

}

	/**
	 * Applies a header setting to the header.
	 * @param name
	 * @param value
	 * @param result
	 * @throws Exception 
	 */
	public static void setProperty(String name, String value, MetrocountHeader result) throws Exception
	{
		// Names are compared ignoring case and unknown names are ignored. "site" starts a new
		// dataset, and most other dataset fields go to the latest one. The first "direction" goes
		// to that dataset; once its direction is set, a later one falls through to the profile
		// branch.
		if (name.equalsIgnoreCase("site"))
			result.addDataset(value);
		else if (name.equalsIgnoreCase("attribute"))
			result.getLatestDataset().Attribute = value;
		else if (name.equalsIgnoreCase("direction") && !result.getLatestDataset().Direction.hasSetLine())
			result.getLatestDataset().Direction.setLine(value);
		// the first direction goes to the dataset, a later one to the profile
		else if (name.equalsIgnoreCase("survey duration"))
			result.getLatestDataset().set_SurveyDuration(value);
		else if (name.equalsIgnoreCase("file"))
			result.getLatestDataset().File = value;
		else if (name.equalsIgnoreCase("zone"))
			result.getLatestDataset().Zone = value;
		else if (name.equalsIgnoreCase("identifier"))
			result.getLatestDataset().Identifier.set(value);
		else if (name.equalsIgnoreCase("algorithm"))
			result.getLatestDataset().Algorithm = value;
		else if (name.equalsIgnoreCase("data type"))
			result.getLatestDataset().Datatype = value;
		else if (name.equalsIgnoreCase("filter time"))
			result.profile.setFilterTime(value);
		else if (name.equalsIgnoreCase("included classes"))
			result.profile.IncludedClasses = value;
		else if (name.equalsIgnoreCase("speed range"))
			result.profile.SpeedRange = value;
		else if (name.equalsIgnoreCase("direction"))
			result.profile.Direction.setLine(value);
		else if (name.equalsIgnoreCase("separation"))
			result.profile.Separation = value;
		else if (name.equalsIgnoreCase("name"))
			result.profile.Name = value;
		else if (name.equalsIgnoreCase("scheme"))
			result.profile.setScheme(value);
		else if (name.equalsIgnoreCase("units"))
			result.profile.Units = value;
		else if (name.equalsIgnoreCase("method"))
			result.profile.Method = value;
		else if (name.equalsIgnoreCase("headway"))
			result.profile.Headway = value;
	}

	/**
	 * Any exception, including a value that names no constant, leaves the result at donothing.
	 */
	private MCStationReferencing getRef()
	{
		MCStationReferencing result = MCStationReferencing.donothing;
		try
		{
			result = MCStationReferencing.valueOf(this.getDecoderConfigurationData().getEnumeratedSwitch('R', null));
		} catch (Exception ex)
		{
		}
		return result;
	}

	private int getLengthOfStationID_In_IndividualLine()
	{
		int defaultValue = 8;
		/*
		 * Read from the decoder switch
		 */
		try
		{
			return this.getDecoderConfigurationData().getEnumeratedSwitch('I', defaultValue);
		} catch (Exception ex)
		{
			return defaultValue;
		}
	}

	private boolean forceCD_To_AB()
	{
		return this.getDecoderConfigurationData().getSimpleBooleanSwitch('F', false);
	}
	
	/**
	 * 5 mph is 5 × 1.609344 = 8.04672 kph. Any value not listed gives 0, which means no speed
	 * bins.
	 */
	protected double createSpeedBinsKph()
	{
		String value = this.getDecoderConfigurationData().getEnumeratedSwitch('X', "Off");
		if (value.equals("10kph"))
			return 10.0d;
		else if (value.equals("5kph"))
			return 5.0d;
		else if (value.equals("5mph"))
			return 8.04672d;
		return 0.0d;
	}

	@Override
	public TrafficMonitoringStation createStation(File file) throws Exception
	{
		// Lanes from the station record are not used in this form.
		return createStation(file, false);
	}

	/**
	 * Builds the station from the file header, estimating the speed limit from
	 * the vehicles when no 'S' switch is set.
	 */
	public TrafficMonitoringStation createStation(File file, boolean useLanes) throws Exception
	{
		// An S value of 0 means none was given, so the limit is estimated from sampled vehicles;
		// otherwise the header is read without sampling and the given limit replaces the header's.
		int speedLimit = super.getDecoderConfigurationData().getEnumeratedSwitch('S', 0);
		MetrocountHeader header = null;

		if (speedLimit == 0)
		{
			header = readHeader(file, true);
		} else
		{
			/**
			 * Speed was specified - force this speed
			 */
			header = readHeader(file, false);
			header._speedLimit = speedLimit;
		}

		return header.toSite(true, false, useLanes);
	}

	@Override
	public String getStationId(File file) throws Exception
	{
		// Each of these queries reads the header again, without speed sampling.
		MetrocountHeader header = readHeader(file, false);
		return header.getStationID();
	}

	@Override
	public long getDate(File file) throws Exception
	{
		MetrocountHeader header = readHeader(file, false);
		return header.getDate();
	}

	@Override
	public String[] getTabularMetaDataHeader(String language)
	{
		// The language is ignored, and the column list comes from the class-day producer.
		return MetrocountClassDayProducer.headerCols;
	}

	@Override
	public MetaDataFieldList getTabularMetaData(TabularMetaDataSession session) throws Exception
	{
		MetrocountHeader header = readHeader(session.getCurrentFile(), false);
		return MetrocountClassDayProducer.toFieldList(header);
	}

	/**
	 * Reads only the header of the file.
	 * @param file
	 * @param readSpeed
	 * @return
	 * @throws Exception
	 */
	public MetrocountHeader readHeader(File file, boolean readSpeed) throws Exception
	{
		// The reader exists only for this call, so any vehicle lines consumed by speed sampling
		// are discarded along with it.
		MetrocountHeader result = new MetrocountHeader(getRef(), file, this.getDecoderConfigurationData());
		LineNumberReader reader = new LineNumberReader(new FileReader(file));
		try
		{
			readHeader(reader, readSpeed, result);
		} finally
		{
			reader.close();
		}
		return result;
	}
	
	
}
