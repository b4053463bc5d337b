/*
 * Loads every file in a directory of JSON sighting exports and turns them into one RawTrafficData.
 * Each file, decompressed first when needed, holds a "data" array whose objects become HareRecord
 * values. Each record has an optional vehicle-detector event and an optional mass-detector event,
 * and once both are read, _recompute derives the axle count and the imputed error codes. toGCF
 * then builds a header with one channel per distinct lane and a VehicleRec per record. The result
 * is optionally plate-hashed and sorted, and doProduce converts and forwards each observation
 * downstream.
 */
package com.wellalin.traffic.codecs.tirtl;

import com.caldelin.wim.wellalin.WellalinPRNData;
import com.wellalin.traffic.filters.TrafficFileDecoder;
import com.ixnovia.io.json.JSONArrayFacade;
import com.ixnovia.io.json.JSONObjectFacade;
import com.ixnovia.io.json.SimpleJSONParser;

import solvedex.traffic.formats.AxleFieldsEnum;
import solvedex.traffic.formats.AxleRec;
import solvedex.traffic.formats.ChannelData;
import solvedex.traffic.formats.LatLongCoordinate;
import solvedex.traffic.formats.RawFmtUtils;
import solvedex.traffic.formats.RawTrafficData;
import solvedex.traffic.formats.StationLabelElementField;
import solvedex.traffic.formats.VehicleFieldsEnum;
import solvedex.traffic.formats.VehicleRec;
import solvedex.traffic.formats.WKClassificationSystemName;
import solvedex.traffic.formats.operators.HashVehicleIDs;
import solvedex.traffic.formats.operators.RawTrafficDataOperator;

import java.io.File;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class HareJSONReader extends TrafficFileDecoder {

	public RawTrafficDataOperator convertNumberPlates = null;
	
	/**
	 * Selects a SHA-256 vehicle-ID hasher, which loadDir applies to the whole result after
	 * conversion; false removes it.
	 */
	public void setHashNumberPlates(boolean yesOrNo) throws Exception {
		if( yesOrNo ) {
			HashVehicleIDs hasher = new HashVehicleIDs();
			hasher.setSHA256();
			convertNumberPlates = hasher;
		}
		else
			convertNumberPlates = null;
	}
	
	@Override
	public void doProduce(String rawFile) throws Exception {
		RawTrafficData data = loadDir(new File(rawFile));
		for( VehicleRec veh : data.observations() )
			goForward(WellalinPRNData.convertVehicle(veh, data.header.S));
	}
	
	public RawTrafficData loadDir(File f) throws Exception {
		// Passing a single file still loads every file in its parent directory.
		File dir = null;
		if( f.isFile() )
			dir = f.getParentFile();
		else
			dir = f;
		if( !dir.exists() )
			return null;
		ArrayList<HareRecord> vehs = new ArrayList<HareRecord>();
		// A fresh reader does the parsing, so only this instance's plate hasher is applied below.
		HareJSONReader reader = new HareJSONReader();
		for( File file : dir.listFiles() ) {
			if( file.isFile() ) {
				List<HareRecord> hareRecs = reader.loadHareRecords(file);
				if( hareRecs!=null )
					vehs.addAll(hareRecs);
			}
		}
		RawTrafficData result = reader.toGCF(vehs);
		
		if( convertNumberPlates!=null )
			convertNumberPlates.operate(result);
		
		result.sortObservations();
		
		return result;
	}
	
	private Map<HeavyVehicleClassScheme,Integer> countHeavyVehicleClasses(List<HareRecord> recs){
		HashMap<HeavyVehicleClassScheme,Integer> result = new HashMap<HeavyVehicleClassScheme,Integer>();
		for( HareRecord h : recs ) {
			// Names such as "HV4.5" become HV4_5; a name outside the enum makes valueOf throw.
			HeavyVehicleClassScheme v = HeavyVehicleClassScheme.valueOf(h.vehicleDetector.heavyVehicleClass.replace('.', '_'));
			Integer count = result.get(v);
			if( count==null )
				result.put(v, 1);
			else
				result.put(v, count+1);
		}
		return result;
	}

	public static enum HeavyVehicleClassScheme {
		HV4_5, HV8, HV12
	}

	public static enum TruckClassScheme {
		NULL,
		A_Double_1_HPFV, A_Double_2_HPFV, A_Double_3_HPFV,
		Double_Double, Double_Double_HPFV_NC,
		Double_Tri, Double_Tri_HPFV_NC,
		HPFV_NC,
		Quad_Tri, Quad_Tri_HPFV,
		Quad_Quad, Quad_Quad_HPFV,
		Tri_Double, Tri_Double_HPFV_NC,
		Tri_Tri, Tri_Tri_HPFV_NC
	}
	
	private Map<TruckClassScheme,Integer> countTruckClasses(List<HareRecord> recs){
		HashMap<TruckClassScheme,Integer> result = new HashMap<TruckClassScheme,Integer>();
		for( HareRecord h : recs ) {
			TruckClassScheme v = TruckClassScheme.NULL;
			// A missing truck class is counted under NULL. Dashes and spaces become underscores,
			// so "A-Double 1 HPFV" maps to A_Double_1_HPFV.
			if( h.vehicleDetector.truckClass != null )
				v = TruckClassScheme.valueOf(h.vehicleDetector.truckClass.replace('-', '_').replace(' ', '_'));
			Integer count = result.get(v);
			if( count==null )
				result.put(v, 1);
			else
				result.put(v, count+1);
		}
		return result;
	}	
	
	public List<HareRecord> loadHareRecords(File f) throws Exception {
		File f2 = checkDecompress(f, TirtlReader2.COMPRESSED.toStrings() );
		if( !f2.getName().endsWith(".json") )
			return null; //only .json files are loaded, after any decompression
		JSONObjectFacade o = loadJSONObject(f2);
		// A file that differs from the input is the decompressed copy, deleted once it has been
		// parsed.
		if( !f2.equals(f) )
			f2.delete();
		return toHareRecs(o);
	}
	
	public static JSONObjectFacade loadJSONObject(File f) throws Exception {
		Map o = SimpleJSONParser.parseObject(f, null);
		return new JSONObjectFacade(o);
	}	
	
	private List<HareRecord> toHareRecs(JSONObjectFacade o) {
		List<HareRecord> result = new ArrayList<HareRecord>();
		// Expects a top-level "data" array; each element becomes one record, in array order.
		JSONArrayFacade data = o.getArray("data");
		for( int i=0; i<data.size(); i++ ) {
			JSONObjectFacade evt = data.getObject(i);
			HareRecord harerec = toHareRecord(evt);
			result.add(harerec);
		}
		return result;
	}
	
	private RawTrafficData toGCF( List<HareRecord> vehs ) {
		
		HashSet<String> detectorLanes = new HashSet<String>();
		for( HareRecord harerec : vehs ) {
			detectorLanes.add(harerec.vehicleDetector.lane);
		}
		HashMap<String, ChannelData> channelsByID = new HashMap<String, ChannelData>();
		
		RawTrafficData result = new RawTrafficData();
		// The vehicle field list fixes the columns each VehicleRec carries, and the axle list
		// holds spacing and mass per axle.
		WKClassificationSystemName._ixdalin94.set(result.header.T);
		result.header.VV.addField(VehicleFieldsEnum.vehicleid);
		result.header.VV.addField(VehicleFieldsEnum.naxles);
		result.header.VV.addField(VehicleFieldsEnum.vclass);
		result.header.VV.addField(VehicleFieldsEnum.idtag);
		result.header.VV.addField(VehicleFieldsEnum.lat);
		result.header.VV.addField(VehicleFieldsEnum.lng);
		result.header.VV.addField(VehicleFieldsEnum.height);
		result.header.VV.addField(VehicleFieldsEnum.center);
		result.header.VV.addField(VehicleFieldsEnum.mass);
		result.header.VA.addField(AxleFieldsEnum.aspace);
		result.header.VA.addField(AxleFieldsEnum.amass);
		

		// Channels are numbered from 1 in HashSet iteration order, so a lane's number does not
		// follow its first appearance in the input. The lane text becomes the channel description.
		int channelID = 1;
		for(String l : detectorLanes) {
			ChannelData cd = result.header.S.addChannel(channelID);
			channelsByID.put(l, cd);
			result.header.S.SL.addChannelLabel(channelID, StationLabelElementField.description, l);
			channelID++;
		} 
		

		for( int i=0; i<vehs.size(); i++ ) {
			HareRecord harerec = vehs.get(i);
			// Station id, position and start time are taken from the first record only.
			if( i==0 ) {
				result.header.S.SI.set(harerec.deviceId);
				result.header.S.SG.point.latitude = harerec.latitude;
				result.header.S.SG.point.longitude = harerec.longitude;
				result.header.S.SR.set(harerec.getTime(), 0L);
			}

			// Every record needs a vehicle-detector event, because both the lane lookup and the
			// time come from it.
			ChannelData cd = channelsByID.get(harerec.vehicleDetector.lane);
			VehicleRec vr = result.header.VV.create(cd.getChannelID(), harerec.getTime());
			harerec.toVehicleRec(vr);
			result.addObservation(vr);
		}
		
		return result;
	}
	

	
	private HareRecord toHareRecord(JSONObjectFacade evt) {
		HareRecord result = new HareRecord();
		result.sightingId = evt.getString("sightingId");
		result.deviceId = evt.getString("deviceId");
		result.latitude = evt.getDouble("latitude");
		result.longitude = evt.getDouble("longitude");
		result.datum = evt.getString("datum");
		result.plateNumber = evt.getString("plateNumber");
		result.direction = evt.getString("direction");
		result.vehicleDetector = toVehicleDetectorEvent(evt.getObject("vehicleDetector"));
		result.massDetector = toMassDetectorEvent(evt.getObject("massDetector"));
		
		// Runs after both detector events are set, since the axle count and error codes depend on
		// both.
		result._recompute();
		
		return result;
	}
	
	private void setCommonDetectorEvent(JSONObjectFacade f, DetectorEvent result) {
		result.deviceId = f.getString("deviceId");
		result.captured = f.getString("captured");
		result.lane = f.getString("lane");
		result.vehicleConfig = f.getString("vehicleConfig");
		// Each axle entry holds one spacing, so a vehicle with n axles lists n-1 entries; a
		// missing array leaves the list empty.
		JSONArrayFacade axles = f.getArray("axles");
		if( axles!=null) {
			for( int i=0; i<axles.size(); i++ ) {
				JSONObjectFacade a = axles.getObject(i);
				
				DetectorAxleEvent axle = result.addAxle();
				axle.spacing = a.getDouble("spacing");				
			}
		}
	}
	
	private VehicleDetectorEvent toVehicleDetectorEvent(JSONObjectFacade f) {
		if( f==null )
			return null;
		VehicleDetectorEvent result = new VehicleDetectorEvent();
		setCommonDetectorEvent(f, result);
		result.vehicleClass = f.getInt("vehicleClass");
		result.heavyVehicleClass = f.getString("heavyVehicleClass") ;
		result.truckClass = f.getString("truckClass") ;
		result.centreDistance = f.getDouble("centreDistance") ;
		result.clearance = f.getDouble("clearance") ;
		// The -1 default marks an absent headway, which then stays null. totalMass in the mass
		// event uses the same pattern.
		double headway = f.getDouble("headway", -1);
		if( headway>-1 )
			result.headway = headway;
		
		return result;
	}
	
	private MassDetectorEvent toMassDetectorEvent(JSONObjectFacade f) {
		if( f==null )
			return null;
		MassDetectorEvent result = new MassDetectorEvent();
		setCommonDetectorEvent(f, result);
		result.measId = f.getString("measId") ;
		int totalMass = f.getInt("totalMass",-1);
		if( totalMass>-1 )
			result.totalMass = totalMass;
		
		JSONArrayFacade axleGroups = f.getArray("axleGroups");
		if( axleGroups!=null) {
			for( int i=0; i<axleGroups.size(); i++ ) {
				JSONObjectFacade a = axleGroups.getObject(i);
				
				MassDetectorAxleGroupEvent axleGroup = result.addAxleGroup();
				axleGroup.mass = a.getInt("mass");
				
			}
		}

		return result;
	}
	
	/**
	 * Flags derived by _recompute; the booleans start true and detection status starts at 0.
	 */
	static class HareImputedErrorCodes {
		public int detectionStatus; //0 = both VehicleDetector and MassDetector, 1 = VehicleDetector only, 2 = MassDetector only, 3 = neither
		public boolean vehicleConfigMatch = true;
		public boolean hasAxleGroups = true;
		public boolean axlesOk = true;
	}
	
	static class HareRecord extends LatLongCoordinate {
		private static final long serialVersionUID = 1L;
		public String sightingId;
		public String deviceId;
		public String datum; 
		public String plateNumber;
		public String direction; 
		public VehicleDetectorEvent vehicleDetector;
		public MassDetectorEvent massDetector;		
		
		public HareImputedErrorCodes _errorCodes = new HareImputedErrorCodes();
		public int _naxles;
		
		/**
		 * With a vehicle detector, the axle count is the number of spacings plus one, e.g. 4
		 * spacings give 5 axles. The mass detector's vehicleConfig is split on '-', so "1-2-2"
		 * with three axle groups gives them 1, 2 and 2 axles. A count mismatch leaves every group
		 * at 0 axles and clears vehicleConfigMatch. Fewer than two axles clears axlesOk.
		 */
		private void _recompute() {
			if( vehicleDetector==null && massDetector==null ) {
				_errorCodes.detectionStatus = 3;
				return;
			}
			if( vehicleDetector != null ) {
				_naxles = vehicleDetector.axles.size()+1;
				if( massDetector == null )
					_errorCodes.detectionStatus = 1;
				else {
					// A spacing count that differs between the two detectors clears axlesOk, but
					// the vehicle detector's axle count is kept.
					if( vehicleDetector.axles.size()!= massDetector.axles.size() ) {
						_errorCodes.axlesOk = false;						
					}
				}
			}
			if( massDetector!=null ) {
				int []ags = RawFmtUtils.splitInt(massDetector.vehicleConfig, '-');
				if( massDetector.axleGroups.size()>0 ) {
					if( ags.length == massDetector.axleGroups.size() ) {
						for( int i=0; i<ags.length; i++ )
							massDetector.axleGroups.get(i)._naxles = ags[i];						
					} else
						_errorCodes.vehicleConfigMatch = false;
					if( vehicleDetector==null ) {
						_naxles = massDetector.axles.size()+1;
						_errorCodes.detectionStatus = 2;
					}
				} else
					_errorCodes.hasAxleGroups = false;
			}
			if( _naxles <= 1 )
				_errorCodes.axlesOk = false;			
		}
		
		public long getTime() {
			return vehicleDetector.getTime();			
		}		
		
		private void toVehicleRec(VehicleRec vr) {
			// sightingId must parse as a long, or a NumberFormatException propagates.
			vr.id = Long.parseLong(sightingId);
			vr.setLicensePlate(null, plateNumber);
			vr.getCoordinate().setFrom(this);
			vr.heightMeters = vehicleDetector.clearance;
			vr.setTCValue(vehicleDetector.vehicleClass);
			vr.centerMeters = vehicleDetector.centreDistance;
			if( massDetector!=null && massDetector.totalMass!=null )
				vr.massKg = massDetector.totalMass;
			vr.naxles = _naxles;
			vr.addAxle(); //the first axle has no spacing
			for( int i=0; i<vehicleDetector.axles.size(); i++ ) {
				AxleRec axle = vr.addAxle();
				axle.aspaceMeters = vehicleDetector.axles.get(i).spacing;
			}
			if( massDetector==null )
				return;
			//axle groups cover consecutive axles, each axle gets the group's average mass
			int axleID = 0;
			// Example: groups of 1 and 2 axles with masses 6000 and 16000 give axle masses 6000,
			// 8000 and 8000.
			for( int i=0; i<massDetector.axleGroups.size(); i++ ) {
				MassDetectorAxleGroupEvent ag = massDetector.axleGroups.get(i);
				// An exception ends only the current group. axleID is not advanced for the axle
				// that failed, so the next group resumes at that axle.
				try {
					for( int a=0; a<ag._naxles; a++, axleID++ )
						vr.axles.get(axleID).amassKg = ag._getAvgMass();
				} catch( Exception e ) {}				
			}
			
		}
	};
	
	abstract class DetectorEvent {
		public String deviceId;
		public String captured;		
		public String lane;	
		public String vehicleConfig;

		
		public long getTime() {
			// captured is read by fixed positions: a four-digit year, then two-digit month, day,
			// hour, minute and second, then three-digit milliseconds. Each part follows one
			// separator character whose value is not checked, and digits past the third fraction
			// digit are ignored.
			int []yyyy_MM_dd_HH_mm_ss_MSEC = new int[7];
			yyyy_MM_dd_HH_mm_ss_MSEC[0] = Integer.parseInt( captured.substring(0, 4) );
			yyyy_MM_dd_HH_mm_ss_MSEC[1] = Integer.parseInt( captured.substring(5, 7) );
			yyyy_MM_dd_HH_mm_ss_MSEC[2] = Integer.parseInt( captured.substring(8, 10) );
			yyyy_MM_dd_HH_mm_ss_MSEC[3] = Integer.parseInt( captured.substring(11, 13) );
			yyyy_MM_dd_HH_mm_ss_MSEC[4] = Integer.parseInt( captured.substring(14, 16) );
			yyyy_MM_dd_HH_mm_ss_MSEC[5] = Integer.parseInt( captured.substring(17, 19) );
			yyyy_MM_dd_HH_mm_ss_MSEC[6] = Integer.parseInt( captured.substring(20, 23) );
			// The month is lowered by one because GregorianCalendar months count from zero;
			// minute, second and millisecond are set afterwards.
			GregorianCalendar gc = RawFmtUtils.newGregorianCalendar(
					yyyy_MM_dd_HH_mm_ss_MSEC[0], //year
					yyyy_MM_dd_HH_mm_ss_MSEC[1]-1, //month
					yyyy_MM_dd_HH_mm_ss_MSEC[2], //day
					yyyy_MM_dd_HH_mm_ss_MSEC[3] ); //hour
			gc.set(GregorianCalendar.MINUTE, yyyy_MM_dd_HH_mm_ss_MSEC[4]);
			gc.set(GregorianCalendar.SECOND, yyyy_MM_dd_HH_mm_ss_MSEC[5]);
			gc.set(GregorianCalendar.MILLISECOND, yyyy_MM_dd_HH_mm_ss_MSEC[6]);
			return gc.getTimeInMillis();			
		}
		
		public final List<DetectorAxleEvent> axles = new ArrayList<DetectorAxleEvent>();
		
		public DetectorAxleEvent addAxle() {
			DetectorAxleEvent result = new DetectorAxleEvent();
			axles.add(result);
			return result;
		}
		
	}
	
	class DetectorAxleEvent {
		public Double spacing ;
	}
	
	class VehicleDetectorEvent extends DetectorEvent {
		public int vehicleClass;
		//e.g. HV4.5, HV8, HV12
		public String heavyVehicleClass;
		public String truckClass;
		public double centreDistance;
		public double clearance;

		//null if no headway was given
		public Double headway;
		
	}
	
	class MassDetectorAxleGroupEvent {
		public int _naxles;
		public Integer mass;
		
		/**
		 * Spreads the group mass evenly over its axles. It returns 0 when the group's axle count
		 * is 0, which happens whenever vehicleConfig did not match the number of groups.
		 */
		public double _getAvgMass() {
			if( _naxles > 0 ) {
				return mass.doubleValue() / (double)this._naxles;
			}
			return 0;
		}
	}
	
	class MassDetectorEvent extends DetectorEvent {
		public String measId ;
		public Integer totalMass ;
		
		public final List<MassDetectorAxleGroupEvent> axleGroups = new ArrayList<MassDetectorAxleGroupEvent>(); 
		
		public MassDetectorAxleGroupEvent addAxleGroup() {
			MassDetectorAxleGroupEvent result = new MassDetectorAxleGroupEvent();
			axleGroups.add(result);
			return result;
		}
		
	}		
	
	
}
