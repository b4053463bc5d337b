/*
 * Loads a delimited lidar vehicle-info text file, skipping its header line, and turns each line
 * into an MLFFVehicleInfoRec. It then builds a RawTrafficData with vehicle fields, channels and a
 * classification scheme, and writes it to a file. convert runs loadCSV, toRTD (which calls toRec
 * for each record) and the encoder in that order. The shared options object sets the delimiter, id
 * source, date pattern and scheme. Subclasses change options in their constructor and override
 * line parsing.
 */
package com.wellalin.traffic.codecs.vanjee;

import com.ixnovia.apputils.CopyUtils;

import solvedex.formats.io.RawTrafficDataFileTXTEncoder;
import solvedex.traffic.formats.RawFmtUtils;
import solvedex.traffic.formats.RawTrafficData;
import solvedex.traffic.formats.RawTrafficDataFilename;
import solvedex.traffic.formats.StationLabelElementField;
import solvedex.traffic.formats.TallyRecordsDef;
import solvedex.traffic.formats.VehicleFieldsEnum;
import solvedex.traffic.formats.VehicleRec;
import solvedex.traffic.formats.WKClassificationSystemName;
import solvedex.traffic.formats.operators.aus.IxdalinLength4Classifier;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class MLFFVehicleInfoDecoder {
	
	
	
	/**
	 * Recognises this format by its header line.
	 */
	public static boolean matches(String firstLine) {
		return firstLine.startsWith("VehNo\tinTime\toutTime");
	}
	
	/**
	 * Each scheme both defines the tally class header (set) and assigns each vehicle's class
	 * (applyTC).
	 */
	public enum MLFFVehicleInfoDecoderVehClassEnum {
					
		china8() {

			@Override
			public void applyTC(MLFFVehicleInfoRec rec, VehicleRec result) {
				// The class value is the ordinal of the merger type, e.g. da_ke_che gives 2.
				result.setTCValue(rec.Merger_Vehicle_Type.ordinal());								
			}

			@Override
			public void set(TallyRecordsDef T) {
				// Passes the count of merger types excluding unassigned, which is 9.
				T.TC.setAll("china8", MergerVehicleTypeEnum.values().length-1, 0);
			}
			
		},

		ixdalin23length() {
			// One classifier instance per constant, reused for every vehicle.
			IxdalinLength4Classifier c=new IxdalinLength4Classifier();

			@Override
			public void applyTC(MLFFVehicleInfoRec rec, VehicleRec result) {
				// Works on the filled VehicleRec, not on the raw record, so toRec calls applyTC
				// after setting dimensions and speed.
				c.apply(result);
			}


			@Override
			public void set(TallyRecordsDef T) {
				WKClassificationSystemName._ixdalin4bin.set(T);				
			}
			
		};
		
		public abstract void set(TallyRecordsDef T);
		
		public abstract void applyTC(MLFFVehicleInfoRec rec, VehicleRec result);
		
		
		
		
	}

	
	public static class MLFFVehicleInfoDecoderOptions {
					
		public char DELIM='\t';
		
		
		/** if true the vehicle id is taken from VehNo, otherwise from VehTrackID
		 */		
		
		public boolean ID_is_VehNo_Or_VehTrackID=true;

		
		
		final SimpleDateFormat sdf=RawFmtUtils.simpleDateFormat("yyyy-MM-dd HH:mm:ss");
	
		/** classification scheme applied to the vehicles
		 */
		public MLFFVehicleInfoDecoderVehClassEnum TC=MLFFVehicleInfoDecoderVehClassEnum.china8;		
		
	}
	
	/**
	 * Final reference, but its fields are mutable; subclasses reassign them in their constructors.
	 */
	public final MLFFVehicleInfoDecoderOptions	options=new MLFFVehicleInfoDecoderOptions();
	
	public List<MLFFVehicleInfoRec> loadCSV(File f) throws Exception  {
		List<MLFFVehicleInfoRec> result=new ArrayList<MLFFVehicleInfoRec>();		
		List<String> lines = CopyUtils.loadStrings(f);
		// Index 0 is the header; a file with only a header gives an empty list.
		for (int i = 1; i < lines.size(); i++) {
			String[] fields = RawFmtUtils.split(lines.get(i), options.DELIM);
			MLFFVehicleInfoRec rec = this.toMLFFVehicleInfoRec(fields);
			result.add(rec);			
		}			
		
		return result;
	}
	
	/**
	 * converts the fields of one data line into a record
	 * 
	 * @param fields fields of the line
	 * @return the record
	 * @throws Exception
	 */
	protected MLFFVehicleInfoRec toMLFFVehicleInfoRec(String[] fields) throws Exception {
		MLFFVehicleInfoRec result=new MLFFVehicleInfoRec();
		result.VehNo=Long.parseLong(fields[0]);
		result.inTime=options.sdf.parse(fields[1]).getTime();
		result.outTime=options.sdf.parse(fields[2]).getTime();
		result.VehTrackID=Long.parseLong(fields[3]);
		result.Veh485ID=Integer.parseInt(fields[4]);
		// The integer is used as an ordinal; a value outside 0..9 throws
		// ArrayIndexOutOfBoundsException.
		result.Merger_Vehicle_Type=MergerVehicleTypeEnum.values()[Integer.parseInt(fields[5])];
		
		result.Merger_Vehicle_Label=fields[6];
		result.VehicleLength=Double.parseDouble(fields[7]);
		result.VehicleWidth=Double.parseDouble(fields[8]);
		result.VehicleHeight=Double.parseDouble(fields[9]);
		result.VehicleSpeed=Double.parseDouble(fields[10]);
		result.AxleNum=Integer.parseInt(fields[11]);
		result.inLaneNo=Integer.parseInt(fields[12]);
		result.outLaneNo=Integer.parseInt(fields[13]);
		result.PointCloud_VehicleType_Label=fields[14];
		result.Vehicle_PointCloudImage_Path=fields[15];
		
		return result;
	}



	
	public RawTrafficData toRTD(File srcFile,List<MLFFVehicleInfoRec> records) {
		RawTrafficData result=new RawTrafficData();
		// The file date is set to the moment of conversion, not taken from the data.
		result.header.F.FD=System.currentTimeMillis();
		result.header.F.FV.addSourceFile(srcFile);
		
		options.TC.set(result.header.T);
		
		
		// add all desired vehicle fields
		result.header.VV.addField(VehicleFieldsEnum.vehicleid);
		result.header.VV.addField(VehicleFieldsEnum.height);
		result.header.VV.addField(VehicleFieldsEnum.width);
		result.header.VV.addField(VehicleFieldsEnum.length);		
		result.header.VV.addField(VehicleFieldsEnum.vclass);
		result.header.VV.addField(VehicleFieldsEnum.speed);
		result.header.VV.addField(VehicleFieldsEnum.naxles);
		
		// Both entry and exit lanes are collected in a set, so each lane is added as a channel
		// once.
		HashSet<Integer> channels=new HashSet<>();		
		for (MLFFVehicleInfoRec v:records) {
			channels.add(v.inLaneNo);
			channels.add(v.outLaneNo);
		}
		
		for (Integer ch:channels) {
			result.header.S.addChannel(ch);
		}
		
		int numAxles=0;
		for (MLFFVehicleInfoRec r:records) {
			// Each observation is placed on its exit lane at its exit time.
			VehicleRec veh=result.header.VV.create(r.outLaneNo,r.outTime);
			
			this.toRec(r,veh);
			numAxles+=veh.naxles();
			
			result.addObservation(veh);								
		}
		
		// If every record has zero axles, as when AxleNum is never parsed, the axle column is
		// dropped.
		if (numAxles==0) {
			result.header.VV.removeField(VehicleFieldsEnum.naxles);
		}
		
		result.setStationStartStopFromObservations();
		
		return result;
	}

	
	
	private void toRec(MLFFVehicleInfoRec in,VehicleRec result) {
		result.id=options.ID_is_VehNo_Or_VehTrackID?in.VehNo:in.VehTrackID;
		result.heightMeters=in.VehicleHeight;
		result.widthMeters=in.VehicleWidth;
		result.lengthMeters=in.VehicleLength;
		
		// Any sign on the speed is discarded.
		result.speedKph=Math.abs(in.VehicleSpeed);
		
		result.naxles=in.AxleNum;
				
		options.TC.applyTC(in,result);		
				
	}

	
	/**
	 * Requires at least one data line, since the output filename's start date comes from the last
	 * record's entry time. A null stationID leaves both the header station id and the filename
	 * station unset.
	 */
	public File convert(File input, String stationID, String description, File outputDir) throws Exception {
		List<MLFFVehicleInfoRec> records = loadCSV(input);
		RawTrafficData rtd = this.toRTD(input, records);
		rtd.header.S.SL.addStationLabel(StationLabelElementField.description,description);
		
		RawTrafficDataFilename fn=new RawTrafficDataFilename();
		fn.setStartDate(RawFmtUtils.newGregorianCalendar(records.get(records.size()-1).inTime));		
		if (stationID!=null) {
			rtd.header.S.SI.set(stationID);
			fn.setStationID(stationID);
		}
		File result=new File(outputDir,fn.toString());
		RawTrafficDataFileTXTEncoder.writeData(result, rtd);
		return result;			
	}


	
}
