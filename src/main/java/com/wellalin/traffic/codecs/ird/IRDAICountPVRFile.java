/*
 * Holds one decoded AI Count per-vehicle file: a header of named station fields and a list of
 * vehicle records in file order. The decoder fills both. setGCF then copies the header onto a
 * RawTrafficDataHeader, declaring units, station identity, base-direction channels, per-vehicle
 * fields and the classification scheme.
 */
package com.wellalin.traffic.codecs.ird;

import solvedex.traffic.formats.ChannelDirEnum;
import solvedex.traffic.formats.RawTrafficDataHeader;
import solvedex.traffic.formats.StationLabelElementField;
import solvedex.traffic.formats.UnitsUsed;
import solvedex.traffic.formats.VehicleFieldsEnum;

import java.util.ArrayList;
import java.util.List;

public class IRDAICountPVRFile {
	/**
	 * Not static, so each header belongs to an enclosing file object; the file creates its own
	 * through the header field.
	 */
	public class IRDAICountPVRFileHeader {
		public String Data_File;
		public String AI_Count_Version;
		public String Station_Number;
		public String Site;
		public String Location;
		public long Report_Start_Time;
		public ChannelDirEnum Base_Direction;
		public double[] latitude_longitude=new double[2];
		public int Lane_number_Base_direction;
		public int Lane_number_second_direction;
		public String Classification_Type;
		public String Unit_Serial_Number;

		/**
		 * Reads the leading number before the first space, e.g. "13 Class" gives 13; returns -1
		 * when there is no space or the leading text is not an integer.
		 */
		public int numberOfClasses() {
			int pos=Classification_Type.indexOf(' ');
			if (pos>-1) {
				try {
					return Integer.parseInt(Classification_Type.substring(0, pos));
				} catch(Exception e) {
					return -1;
				}
			}
			return -1;
		}
		protected void setGCF(RawTrafficDataHeader header) {
			// Units are set first because toGCF later converts vehicle speeds using this header's
			// speed unit.
			UnitsUsed.SystemOfUnits.uscustomary.set(header.F.FU);
			header.F.FV.producerVersion=this.AI_Count_Version;
			header.F.FV.sourceFilenames.add(Data_File);
			header.S.SI.set(Station_Number);
			header.S.SL.addStationLabel(StationLabelElementField.description, Location);
			header.S.SN.add(Unit_Serial_Number);
			header.S.SR.setStartTime(Report_Start_Time);
			header.S.SG.setLatLng(latitude_longitude);
			// Adds channels 1..N for the base-direction lanes, with channel ID equal to lane
			// number; other lanes are added later by toGCF as vehicles appear.
			for(int l=0;l<this.Lane_number_Base_direction;l++) {
				header.S.addChannel(l+1,this.Base_Direction.getCode(),l+1);
			}
			header.VV.addField(VehicleFieldsEnum.vclass);
			header.VV.addField(VehicleFieldsEnum.speed);
			header.VV.addField(VehicleFieldsEnum.imgfile);
			header.T.TC.setName(Classification_Type);
			// Becomes -1 when the classification type has no leading number.
			header.T.TC.HighestClassID= this.numberOfClasses();
		}

	}

	public static class IRDAICountPVR {
		public long CollectionTime;
		public ChannelDirEnum Direction;
		public int Lane;
		public int Class;
		public int SpeedMPH;
		public int videoFileNum;
		public int FrameNum;
		public String ImageFileName;
	}

	public final IRDAICountPVRFileHeader header=new IRDAICountPVRFileHeader();
	public final List<IRDAICountPVR> vehicles = new ArrayList<IRDAICountPVR>();
}
