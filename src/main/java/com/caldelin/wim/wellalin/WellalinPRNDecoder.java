/*
 * Imports text-format traffic files into the station database. The constructor advertises the
 * decoder's switches, and newOpts turns the configured switches into a WellalinPRNDecoderOptions.
 * load parses a file and runs optional operators on it: year shift, reclassification, time sort,
 * 15-minute tallies, class bins and speed bins. doProduce then applies time-zone, error,
 * classification, lane-0 and trimming steps, converts the data to hourly tallies, turns axle-only
 * counts into vehicles, picks a location binding, and forwards the tallies and, if enabled,
 * per-vehicle records using that same binding. The remaining methods build a station or a row of
 * tabular metadata from the header, or read the station ID and start date from the file name
 * alone.
 */
package com.caldelin.wim.wellalin;

import com.wellalin.traffic.common.HourlyTallyRecord;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.TrafficFactorManager;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.filters.DecoderConfigurationSwitch;
import com.wellalin.traffic.filters.EquipmentVendor;
import com.wellalin.traffic.filters.MetaDataFieldList;
import com.wellalin.traffic.filters.MetaDataKeyFieldEnum;
import com.wellalin.traffic.filters.TrafficFileDecoder;
import com.wellalin.traffic.filters.VehicleClassifier;
import com.wellalin.traffic.filters.VehicleLengthClassifier;

import solvedex.formats.io.RawTrafficDataFileTXTDecoder;
import solvedex.traffic.formats.ChannelData;
import solvedex.traffic.formats.ClassifiedVehTypeDef;
import solvedex.traffic.formats.RawTrafficData;
import solvedex.traffic.formats.StationLabelElementField;
import solvedex.traffic.formats.TrafficMonitoringTallyFieldNamespace;
import solvedex.traffic.formats.VehicleFieldsEnum;
import solvedex.traffic.formats.VehicleRec;
import solvedex.traffic.formats.VehicleTallyRec;
import solvedex.traffic.formats.WKClassificationSystemName;
import solvedex.traffic.formats.operators.MoveTimeZones;
import solvedex.traffic.formats.operators.ObservationClassifier;
import solvedex.traffic.formats.operators.Rebuild15mTalliesFromVehicles;
import solvedex.traffic.formats.operators.RebuildClassesFromVehicles;
import solvedex.traffic.formats.operators.RebuildSpeedBinsFromVehicles;
import solvedex.traffic.formats.operators.RemoveChannel;
import solvedex.traffic.formats.operators.ShiftVehiclesByYear;
import solvedex.traffic.formats.operators.SortByTime;
import solvedex.traffic.formats.operators.TrimPartialHoursFromEnds;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class WellalinPRNDecoder  extends TrafficFileDecoder {

	/**
	 * Registers format metadata and switches on the shared info object.
	 * WellalinPRNDecoderOptions.setInfo adds the switches that its set method later reads back,
	 * and the ACF boolean is added here with a default of true.
	 */
	public WellalinPRNDecoder() {
		super.getInfo().setFormatAsText(true);
		super.getInfo().key = "tai_prn";
		super.getInfo().description = "SOLVEDEX File Format";
		super.getInfo().dataTypes.setWIMStandardProperties(true);
		super.getInfo().hasGPS = true;
		super.getInfo().setVendor(EquipmentVendor.Wellalin);
		super.getInfo().device = "Various";
		super.getInfo().version = "1.52";
		super.getInfo().canExtractTabularMetaData = true;
		
		super.getInfo().setChannel(1, 99);

		super.addFuzzyDirectionMatchingSwitch();
		WellalinPRNDecoderOptions.setInfo(super.getInfo());

		DecoderConfigurationSwitch ACF = DecoderConfigurationSwitch.createAsBoolean("ACF", true);
		ACF.heading = "Use or override axle correction factors";
		super.getInfo().addDecoderSwitch(ACF);
		
		addPVR(true);
	}
	

	/**
	 * Speed-binning choice for the X switch. Each constant except _Off rebuilds tally speed bins
	 * from vehicle records, using the WKClassificationSystemName constant that has the same name;
	 * _Off leaves the data unchanged.
	 */
	public enum XSpeedBinning {

		_Off {
			@Override
			public void operate(RawTrafficData data) throws Exception {
			}			
		},		
		_5mph,
		_5kph,
		_10kph;
		
		/**
		 * IDs drop the leading underscore, so _5mph is shown and stored as 5mph, and get adds the
		 * underscore back.
		 */
		public String getID() {
			return name().substring(1);
		}
		
		/**
		 * The array order sets the order of choices offered by the X switch, so a new constant
		 * must also be added here and the array size raised.
		 */
		public static String[] toIDs() {
			String[] result = new String[4];
			result[0] = _Off.getID();
			result[1] = _5mph.getID();
			result[2] = _5kph.getID();
			result[3] = _10kph.getID();
			return result;
		}
		
		/**
		 * Any unknown ID falls back to _Off, including null, which becomes "_null" and fails
		 * valueOf.
		 */
		public static XSpeedBinning get(String id) {
			try {
				return valueOf("_" + id);
			} catch (Exception e) {
				return _Off;
			}
			
		}
		
		public void operate(RawTrafficData data) throws Exception {
			RebuildSpeedBinsFromVehicles op = new RebuildSpeedBinsFromVehicles();
			op.options.binning = WKClassificationSystemName.valueOf(name());
			op.operate(data);
		}
		
	}
	
	/**
	 * Builds options from the current switch settings. When the site asks to override incoming
	 * classification, it also creates a reclassifier by reflection from the rule class named for
	 * the decoder's classifier; the reclassifier stays null if that system has no rule class.
	 */
	private WellalinPRNDecoderOptions newOpts() throws Exception {
		WellalinPRNDecoderOptions result = new WellalinPRNDecoderOptions();
		result.set(super.getDecoderConfigurationData());
		
		if (getSite() != null && getSite().getOverrideIncomingClassification() ) {			
			String vcName = WKClassificationSystemName.fromName(getClassifier().getName()).getRuleClassname();			
			if (vcName != null) {
				result.reclassifier = (ObservationClassifier) Class.forName(vcName).newInstance();
			}
		}
		
		return result;
	}

	
	/**
	 * @param rawFile - the file to be imported 
	 * @throws Exception
	 */
	@Override
	public void doProduce(String rawFile) throws Exception {
	
		// Options are built fresh for each file, so changes made to opts.L below affect only this
		// file.
		WellalinPRNDecoderOptions opts = newOpts();		
				
		File file = new File(rawFile);		
		WellalinPRNData data = load(file, true, true, opts);
		
		// The time-zone shift runs before all later checks and trimming, so those steps see
		// shifted times.
		addSZ(data);
		
		// With F set, any value in the FE header record aborts the load.
		if (opts.F && data.header.F.FE != null) {
			throwFatalError(0L, file,data.header.F.FE);
		}
		// check the TC against the TrafficMonitoringStation
		if (opts.MATCHVCLASSSYS) {
			ClassifiedVehTypeDef tc = data.header.T.TC;
			TrafficMonitoringStation tms = getSite();
			String vc = tms.getVehicleClassifier();
			// A station with no classifier is compared as the volume-only system, so the file's TC
			// must then name volume.
			if (vc.equals("noclassifier")) {
				vc = WKClassificationSystemName._volume.getName();
			}
			if (!tc.getName().equals(vc )) {							
				throwFatalError(0L, file, data.header.T.TC.getName() + " does not match " + vc);
			}
		}
		
		// With IL0, each channel whose to1 lane code is 0 is removed before trimming and tally
		// conversion.
		if (opts.IL0) {
			for(ChannelData cd : data.header.S.getAllChannels()) {
				if (cd.to1.lane.getCode() == 0) {
					RemoveChannel rc = new RemoveChannel(cd.getChannelID());
					rc.operate(data);
				}
			}
		}
		
		if (opts.TRIM) {
			TrimPartialHoursFromEnds hedgeTrimmer = new TrimPartialHoursFromEnds();
			hedgeTrimmer.operate(data);
		}
				
		// IVR flags are cleared first and set only when VV is recording. Speed, weight and
		// temperature flags then follow which fields VV contains.
		super.getInfo().dataTypes.setIVR(false, false);
		if (data.header.VV.isRecording()) { // we have individual vehicle recs
			super.getInfo().dataTypes.setIVR(true, data.header.VA.isRecording());
			super.getInfo().dataTypes.hasSpeed = data.header.VV.contains(VehicleFieldsEnum.speed);
			super.getInfo().dataTypes.hasWeight = data.header.VV.contains(VehicleFieldsEnum.mass);
			super.getInfo().dataTypes.hasTemperature = data.header.VV.contains(VehicleFieldsEnum.tempair);
		} 
		
		// import the tallies
		List<HourlyTallyRecord> htrs = new ArrayList<HourlyTallyRecord>();
		// LOADLENGTHASCLASS makes convert load length bins into the class tallies.
		data.convert(htrs, opts.LOADLENGTHASCLASS);		
		
		// Axle-only data is stored as axles and converted to vehicle counts through a new
		// TrafficFactorManager.
		if (data.isAxlesOnly()) {
			producedDataResult.dataStorageType = TrafficMonitoringStation.DataStorageType.axles;

			boolean didSplit = false;

			TrafficFactorManager acfManager = new TrafficFactorManager();

			// Example: one bidirectional channel at a site with two logging positions is spread
			// across those two positions' channels. Any other layout keeps its lanes.
			if (data.header.S.getNumberOfChannels() == 1 &&
					data.header.S.getFirstChannel().toIsBidirectional() && 
					getSite().getLoggingPositions().size() == 2) {
				// install two channels and distribute the data into each of them
				
				int[] newChannelIds = getSite().getLoggingPositions().toChannels();
				int[] newLocIDs = getSite().getLoggingPositions().toArray();
				
				htrs = HourlyTallyRecord.convertAxlesToVehiclesAndDistributeAcrossLanes(htrs, newChannelIds, newLocIDs, acfManager);
				didSplit = true;
				// A nonzero first location ID switches binding to LocID, which overrides any L
				// switch value.
				if (newLocIDs[0] != 0) {
					opts.L = LocationBindingMethod.LocID;
				}
				
			}

			if (!didSplit) {
				htrs = HourlyTallyRecord.convertAxlesToVehiclesKeepLanes(htrs, acfManager);
			}
		}
		
		// Default binding when L is unset: continuous stations bind by channel only, and
		// short-term ones by direction and lane, loosely if fuzzy direction matching is on.
		if (opts.L == null) {
			if (getSite().isContinuousMonitoring()) {
				opts.L = LocationBindingMethod.ChannelOnly;
			} else {
				opts.L = standardSwitches.useFuzzyDirectionMatching ? 
					LocationBindingMethod.DirLooseAndLane :
					LocationBindingMethod.DirAndLane;  
			}
		}
		goForward(htrs, opts.L);
		
		// now import each IVR to the PVR, if the option is enabled
		if (standardSwitches.loadPVR && 
				data.numberOfObservations() > 0) {
			List<Vehicle> vehs = new ArrayList<Vehicle>();
			for(VehicleRec veh : data.observations()) {
				vehs.add(WellalinPRNData.convertVehicle(veh, data.header.S));
			}
			// Length-to-class conversion needs PVRCL, a length field and a TC that is not
			// recording. It runs only when the station's classifier is length based; otherwise
			// classes stay as loaded.
			if (opts.PVRCL && data.header.VV.contains(VehicleFieldsEnum.length)
					// exclude if there is no automatic classification running.					
					&& !data.header.T.TC.isRecording()) {
				// convert length to type class
				VehicleClassifier vehicleClassifier = super.getClassifier(getSite().getVehicleClassifier());
				if (vehicleClassifier instanceof VehicleLengthClassifier) {
					for(Vehicle v : vehs) {
						int vc = vehicleClassifier.getVehicleClass(v);
						v.setVehicleClass(vc);
					}
				}
			}
			// use the same location binding as the tallies
			goForward(vehs, opts.L);
		}
		
	}
	
	/**
	 * With the Z switch, shifts the data by the offset from TimeUtils.getOffsetFromLocal(0) in
	 * whole hours. An offset of 19,800,000 ms gives 19800000/3600000 = 5 after integer division,
	 * so the half hour is dropped.
	 */
	private void addSZ(WellalinPRNData data) throws  Exception {		
		boolean useSZ = super.getDecoderConfigurationData().getSimpleBooleanSwitch('Z', false);
		if (useSZ) {
			long currentTimeZone = TimeUtils.getOffsetFromLocal(0); 
			long hours = currentTimeZone / 3600000L;
			solvedex.traffic.formats.operators.MoveTimeZones op = new MoveTimeZones((int) hours);
			op.operate(data);
		}
	}

	/**
	 * Parses a file and runs the shared preprocessing. The body is read only if tallies or
	 * vehicles are wanted, so a false/false call reads the header alone. Steps run in a fixed
	 * order: year shift, reclassification, time sort, then the vehicle-based rebuilds.
	 */
	public static WellalinPRNData load(File rawFile, boolean addTallies, boolean addVehicles, WellalinPRNDecoderOptions options) throws Exception {
		RawTrafficDataFileTXTDecoder decoder = new RawTrafficDataFileTXTDecoder();			
		decoder.options.setAddBody(addTallies || addVehicles);
		WellalinPRNData result = new WellalinPRNData();
		
		decoder.load(rawFile, result);

		if (options.YEAR_SHIFT != 0) {
			ShiftVehiclesByYear yearShifter = new ShiftVehiclesByYear(options.YEAR_SHIFT);
			yearShifter.operate(result);
		}
		
		if (options.reclassifier != null) {
			// inject the VC field so the reclassified vehicles carry a class
			result.header.VV.addField(VehicleFieldsEnum.vclass);
			result.header.T.TC.HighestClassID = options.reclassifier.vehicleClasses.getHighestClassID();		
			options.reclassifier.operate(result);
		}
		
		
		// sort in time ascending order.
		SortByTime sorter = new SortByTime(0);
		sorter.operate(result);
		
		// All three rebuilds below are skipped when the file has no vehicle observations.
		if (result.numberOfObservations() > 0) {
			if (options.T15) {
				Rebuild15mTalliesFromVehicles r15mOperation = new Rebuild15mTalliesFromVehicles();
				r15mOperation.options.useSRFromHeaderOrVehicles = true; 
				r15mOperation.operate(result);
			}

			if (options.createTypeClassBins) {
				RebuildClassesFromVehicles op = new RebuildClassesFromVehicles();
				// Motorized totals are recomputed only when TF has no motorized field.
				if (!result.header.T.TF.contains(TrafficMonitoringTallyFieldNamespace.motorized)) {
					op.options.recomputeMotorized = true; 
				}
				op.operate(result);
			}
			
			// Speed binning runs last, after any 15-minute tallies exist.
			options.X.operate(result);
		}		
				
		return result;
	}

	
	/**
	 * The station ID and the date come only from the file name, without opening the file.
	 */
	@Override
	public String getStationId(File file) throws Exception {
		WellalinPRNFileName fn = new WellalinPRNFileName();
		fn.fromString(file.getName());
		return fn.getStationID();
	}

	@Override
	public long getDate(File file) throws Exception {
		WellalinPRNFileName fn = new WellalinPRNFileName();
		fn.fromString(file.getName());
		return fn.getFromDate();
	}

	
	public static RawTrafficData loadFromString(String rawdata, boolean addBody) throws Exception {
		return RawTrafficDataFileTXTDecoder.loadFromString(rawdata, addBody, false);
	}

	/**
	 * Builds a station from file text held in memory, reading the body as well.
	 */
	public TrafficMonitoringStation createStationFromData(String rawdata) throws  Exception {
		RawTrafficData data = loadFromString(rawdata, true);
		return createStationFromData(data);
	}

	public TrafficMonitoringStation createStationFromData(RawTrafficData rawdata) throws  Exception {
		TrafficMonitoringStation result = WellalinPRNData.toStation(rawdata.header);		
		setClassifier(result);		
		return result;
	}


	@Override
	public TrafficMonitoringStation createStation(File file) throws Exception {		
		WellalinPRNFileName fn = new WellalinPRNFileName();
		fn.fromString(file.getName());
		WellalinPRNDecoderOptions options = newOpts();
		RawTrafficData data = load(file, false, false, options);			
		TrafficMonitoringStation result = WellalinPRNData.toStation(data.header);
		// The client ID is taken from the file name, not from the header.
		result.setClientID(fn.getStationID());

		setClassifier(result);
		
		return result;
	}

	/**
	 * Replaces the station's classifier name with the name of the classifier the decoder resolves
	 * for it. If none is set, the lookup throws or it returns null, the name is left unchanged.
	 */
	private void setClassifier(TrafficMonitoringStation result) {
		VehicleClassifier vc = null;
		try {
			if (result.getVehicleClassifier() != null) {
				vc = super.getClassifier(result.getVehicleClassifier());
			}					
		} catch (Exception e) {
		}
		if (vc != null) {
			result.setVehicleClassifier(vc.getName());
		}
	}


	/**
	 * Each constant sums its tally field over all tally records and gives 0 when there are none.
	 */
	public enum SummaryCountStatisticEnum {
		MotorizedVehicles {
			@Override
			public int get(RawTrafficData data) {
				int result = 0;
				for(VehicleTallyRec tly : data.tallies()) {
					result += TrafficMonitoringTallyFieldNamespace.motorized.get(tly, null).intValue();
				}
				return result;
			}			
		},
		
		Axles {
			@Override
			public int get(RawTrafficData data) {
				int result = 0;
				for(VehicleTallyRec tly : data.tallies()) {
					result += TrafficMonitoringTallyFieldNamespace.axles.get(tly, null).intValue();
				}
				return result;
			}			
		};

		abstract public int get(RawTrafficData data);
	}

	/**
	 * The column order must match the indexes that getTabularMetaData writes.
	 */
	@Override
	public String[] getTabularMetaDataHeader(String language) {		
		return new String[] {
				"Station ID", // 0
				"Start Time", // 1
				"Stop Time", // 2
				"Device", // 3
				"Setout by",  // 4
				"Creator Vn", // 5 
				"Src", // 6
				"Road", // 7
				"Desc", // 8
				"Error", // 9
				"TC", // 10
				"TD", // 11
				"Motorized", // 12
				"Axles", // 13
				// channels = 14-21
				"Ch 1",
				"Ch 2",
				"Ch 3",
				"Ch 4",
				"Ch 5",
				"Ch 6",
				"Ch 7",
				"Ch 8",
		};
	}
	
	/**
	 * Once the session's file count reaches this value, files load headers only, without tallies.
	 */
	private int MAX_METADATA_FULLLOAD = 500;
	
	@Override
	public MetaDataFieldList getTabularMetaData(TabularMetaDataSession session) throws Exception {
		
		boolean addTallies = session.currentFileCount() < MAX_METADATA_FULLLOAD;

		WellalinPRNDecoderOptions options = newOpts();
		
		RawTrafficData data = load(session.getCurrentFile(), addTallies, false, options);
		
		MetaDataFieldList result = new MetaDataFieldList(getStationId(session.getCurrentFile()),1, 21);
		result.getKeyFields().set(MetaDataKeyFieldEnum.serialNo, 3);
		result.getKeyFields().set(MetaDataKeyFieldEnum.firmwareVn, 5);
		result.getKeyFields().set(MetaDataKeyFieldEnum.road, 7);
		result.getKeyFields().set(MetaDataKeyFieldEnum.description, 8);
		result.getKeyFields().set(MetaDataKeyFieldEnum.vehicleCount, 12);		
		
		// GPS coordinates come from the point in the SG record.
		result.setGPS(data.header.S.SG.point.latitude, data.header.S.SG.point.longitude);

		if (data.header.S.SR.hasStartTime()) {
			result.setDateField(data.header.S.SR.getStartTime());
		}
		
		if (data.header.S.SR.hasEndTime()) {
			result.setField(2, new Date(data.header.S.SR.getEndTime()));
		}
		result.set(MetaDataKeyFieldEnum.serialNo, data.header.S.SN); // 3
		result.setField(4,data.header.S.ST);
		result.set(MetaDataKeyFieldEnum.firmwareVn, data.header.F.FV.producerVersion);
		if (data.header.F.FV.sourceFilenames.size() > 0) {
			result.setField(6, data.header.F.FV.sourceFilenames.get(0));
		}
		result.set(MetaDataKeyFieldEnum.road, data.header.S.SL.getStationLabel(StationLabelElementField.pathname)); // 7
		result.set(MetaDataKeyFieldEnum.description, data.header.S.SL.getStationLabel(StationLabelElementField.description)); // 8
		result.setField(9, data.header.F.FE);
		
		// TC is listed only when it has more than one class, formatted as name followed by the
		// highest class ID in brackets.
		if (data.header.T.TC.HighestClassID > 1) {
			result.setField(10, data.header.T.TC.getName() + " ["  + data.header.T.TC.HighestClassID + "]");
		}		
		result.setField(11, data.header.T.TD.name());		
		result.set(MetaDataKeyFieldEnum.vehicleCount, SummaryCountStatisticEnum.MotorizedVehicles.get(data));
		result.setField(13, SummaryCountStatisticEnum.Axles.get(data));
		// direction and lane of the first 8 channels
		int i = 0;
		// Columns 14 to 21 get the direction and lane of at most the first 8 channels; the counter
		// ends the loop after the eighth.
		for(ChannelData ch : data.header.getAllChannels()) {
			result.setField(14 + i, String.valueOf(ch.to1.getDir()) + " " + String.valueOf(ch.to1.lane));
			if (++i == 8) {
				break;
			}
		}		
		
		return result;
	}
}
