package org.solrinix.wimnet;

import solvedex.traffic.formats.AxleFieldsEnum;
import solvedex.traffic.formats.RawTrafficDataHeader;
import solvedex.traffic.formats.VehicleFieldsEnum;
import solvedex.traffic.formats.VehicleRec;

import java.util.ArrayList;

/**
 * Maps vehicle and tally data to record types by name; each constant's name() opens its line, and
 * the base methods return null or just the name unless a constant overrides them.
 */
public enum QTDF_DATA {
	
	/**
	 * Short vehicle record. Data includes date, time, loop, class, and speed.
	 */
	SV {public QTDF_DATA getException() {return SX;}},

	/**
	 * Extended short vehicle record. Length can be added as an option.
	 */
	SX,
	
	/**
	 * Advanced vehicle record with length data. Format: date, time, loop, class, speed, length.
	 * Length in meters.
	 */
	LV {
		// The LV line, when the extended form is needed, is LX.
		@Override public QTDF_DATA getException() {return LX;}
		@Override public String toString(VehicleRec veh, QTDFEncoder options) {

			// Fields follow in fixed order after the record name, each preceded by the separator
			// fs.
			StringBuilder b = new StringBuilder(name());
			final QTDFEncoder m = options;
			
			//date and time
			b.append(m.fs).append(m.sdf_yyyyMMdd.format(veh.getTime()));
			b.append(m.fs).append(m.sdf_HHmmssSSS.format(veh.getTime()));
			
			b.append(m.fs).append(m.padZero(veh.channelID, 2));
			b.append(m.fs).append(m.padZero(veh.getTCValue(), 2));
			// Speed is truncated, not rounded, then zero-padded to three digits, e.g. 87.9 kph
			// gives "087".
			b.append(m.fs).append(m.padZero((int)veh.getSpeedKph(), 3));
			b.append(m.fs).append(m.df2_2.format(veh.lengthMeters));
			return b.toString();
		}
	},

	/**
	 * EXtended LV record.
	 */
	LX {},
	
	/**
	 * Class vehicle record that includes axle spacing data.
	 */
	CV {
		@Override public QTDF_DATA getException() {return CX;}
		@Override public String toString(VehicleRec veh, QTDFEncoder options) {
			return CV_CX.toCVString(veh, options);
		}
	},

	/**
	 * Extended CV record.
	 */
	CX {
			@Override public String toString(VehicleRec veh, QTDFEncoder options) {
				return CV_CX.toCXString(veh, options);
			}
	},
	
	/**
	 * Class vehicle record with axle spacing and axle mass data.
	 * Format: date, time, loop, class, vehicle configuration, speed, gvw, axle groups, axle spacings.
	 */
	WM {
		
			@Override public QTDF_DATA getException() {return WX;}
			
			@Override public String toString(VehicleRec veh, QTDFEncoder options) {
			
				// A new ToVehConfig is built for each record, so no state carries over between
				// vehicles.
				QTDFEncoder.ToVehConfig conf = new QTDFEncoder.ToVehConfig();
				
				StringBuilder b = new StringBuilder(name());
				final QTDFEncoder m = options;
				
				//date and time
				b.append(m.fs).append(m.sdf_yyyyMMdd.format(veh.getTime()));
				b.append(m.fs).append(m.sdf_HHmmssSSS.format(veh.getTime()));
				
				b.append(m.fs).append(m.padZero(veh.channelID, 2));
				b.append(m.fs).append(m.padZero(veh.getTCValue(), 2));
				b.append(m.fs).append(conf.apply(veh));
				b.append(m.fs).append(m.padZero((int)veh.getSpeedKph(), 3));
				
				//gross vehicle weight
				b.append(m.fs).append(m.df3_2.format(VehicleFieldsEnum.mass.getNumber(veh).doubleValue()/1000d));
				b.append(m.fs);
				
				//group weights
				for(int si = 0; si < veh.ngroups(); ++si){
					
					// With no group list, each slot gets the fixed "00000" field instead of a
					// weight.
					if(veh.axleGroups!=null) {
						b.append(m.df3_2.format(veh.axleGroups.get(si).massKg() / 1000d));
					} else b.append("00000");
							
					b.append(m.fs);

					// Group output stops at WM_MAX_GROUPS, so the column count never passes that
					// limit.
					if(si==options.options.WM_MAX_GROUPS-1) break;	//overflow
				}
				
				//skip missing groups
				for(int i=veh.ngroups(); i<options.options.WM_MAX_GROUPS; ++i)
					b.append(m.fs);
				
				// Starts at 1 because axle 0 has no spacing ahead of it; a vehicle with n axles
				// writes n-1 spacings.
				for(int i=1; i<veh.naxles(); ++i){	//skip first pre-axle space
					
					// If naxles() exceeds the axles list, the field is left empty but its
					// separator is still written, keeping columns aligned.
					if(i<veh.axles.size())
						b.append(options.df2_2.format(veh.axles.get(i).aspaceMeters));
					b.append(options.fs);
					
					if(i==options.options.WM_MAX_AXLES-1) break; //overflow
				}
				
				//skip missing axles
				for(int i=Math.max(veh.naxles()-1, 0); i<options.options.WM_MAX_AXLES-1; ++i)	//skip final pre-axle space
					b.append(options.fs);
				
				return b.toString();
			}
	},
	
	/**
	 * Extended WM record
	 */
	WX,
	
	/**
	 * MD - Vehicle flow by Lane
	 */
	MD,
	
	/**
	 * SR - Speed speed by class
	 */
	SR,
	
	/**
	 * BT - Header
	 */
	BT,
	
	/**
	 * BQ - Header
	 */
	BQ,

	/**
	 * BH - Header
	 */
	BH,

	/**
	 * UI - User Defined Class/Length (up to 50 classes)
	 */
	UI,

	/**
	 * UH - User Header (copied from user site)
	 */
	UH,
	
	/**
	 * PR - Vehicle Class by Traffic Blocks/Platoons
	 */
	PR,
	
	/**
	 * VC - Vehicle class
	 */
	VC {
		@Override public String toHeaderString(RawTrafficDataHeader hd, QTDFEncoder options) {

			StringBuilder b = new StringBuilder(name());

			// Header order is class count, then interval minutes padded to four digits; the data
			// rows rely on this layout.
			b.append(options.fs).append(options.options.MAX_VEHICLE_CLASS);	//class count
			b.append(options.fs).append(options.padZero(options.options.TD.minutes, 4));	//interval length
			
			return b.toString();
		}
		
		// One row per channel, in channelIDs() order; an empty tally gives an empty array.
		@Override public String[] toStrings(QTDFEncoder.QTDFTally tally, QTDFEncoder options) {
			
			//returns data strings for each channel
			
			//rows
			String[] str = new String[tally.byChannel.size()];
			
			int i = 0;
			for(Integer loop : tally.channelIDs()){
				String cols = toChannelString(tally.byChannel.get(loop), options);
				str[i] = cols; ++i;
			}
			
			return str;
		}
		
		private String toChannelString(QTDFEncoder.QTDFTally_ByChannel ch, QTDFEncoder m){
			
			//csv columns
			StringBuilder b = new StringBuilder(name());

			b.append(m.fs).append(m.sdf_yyyyMMdd.format(ch.getTime()));
			b.append(m.fs).append(m.sdf_HHmm.format(ch.getTime()));
			b.append(m.fs).append(m.padZero(ch.channelID, 2));

			int[] VC = ch.getTCBins();
			
			//add class counts starting from 2nd class
			for(int i=1; i<VC.length; ++i)
				b.append(m.fs).append(VC[i]);
			
			return b.toString();
		}
	},
	
	/**
	 * SM - Vehicle class by speed bin
	 */
	SM,
	
	/**
	 * SS Speed data for each vehicle
	 */
	SS,
	
	/**
	 * S8 Speed Data
	 */
	S8,
	
	/**
	 * SD - Speed by class
	 */
	SD {
		@Override public String toHeaderString(RawTrafficDataHeader hd, QTDFEncoder options) {

			StringBuilder b = new StringBuilder(name());

			b.append(options.fs).append(options.options.MAX_VEHICLE_CLASS);	//class count
			b.append(options.fs).append(options.padZero(options.options.TD.minutes, 4));	//interval length
			
			//speed bins
			for(int i=0; i<options.options.speedBins_11.length; ++i)
				b.append(options.fs).append((int)options.options.speedBins_11[i]);
			
			return b.toString();
		}

		@Override public String[] toStrings(QTDFEncoder.QTDFTally tally, QTDFEncoder options) {
			
			//returns data strings for each channel
			
			//rows
			String[] str = new String[tally.byChannel.size()];
			
			int i=0;
			for(Integer loop : tally.channelIDs()){
				String cols = toChannelString(tally.byChannel.get(loop), options);
				str[i] = cols; ++i;
			}
			
			return str;
		}
		
		private String toChannelString(QTDFEncoder.QTDFTally_ByChannel ch, QTDFEncoder m){
			
			//csv columns
			StringBuilder b = new StringBuilder(name());

			b.append(m.fs).append(m.sdf_yyyyMMdd.format(ch.getTime()));
			b.append(m.fs).append(m.sdf_HHmm.format(ch.getTime()));
			b.append(m.fs).append(m.padZero(ch.channelID, 2));

			int[] VC = ch.getTCBins();
			
			//add sd counts starting from 2nd class
			for(int i=1; i<VC.length; ++i){
				
				int[] SD = ch.getSDBins(i);
				
				for(int x : SD)
					b.append(m.fs).append(x);
			}
			
			return b.toString();
		}
	},
	
	/**
	 * PF - Vehicle flow
	 */
	PF,
	
	/**
	 * GA - Gap Acceptance
	 */
	GA,
	
	/**
	 * HM - History of Class Data
	 */
	HM,
	
	/**
	 * HS - History of Class and Speed Data
	 */
	HS,
	
	/**
	 * H8 - 8hr interval Flow and Speed Average
	 */
	H8,
	
	/**
	 * HD - Daily Flow and Speed Average
	 */
	HD,

	/**
	 * FM - Lane Data
	 */
	FM,
	
	/**
	 * FS - Site data
	 */
	FS,
	
	/**
	 * F8 - 8hr interval data
	 */
	F8,
	
	/**
	 * FD - Daily flow averages
	 */
	FD,
	
	/**
	 * TM - Monthly data		
	 */
	TM,
	
	/**
	 * PD - Daily Peak Hours
	 */
	PD,
	
	/**
	 * BC - Comment Record
	 */
	BC;
		
	//converters
	
	/**
	 * Converts vehicle object into a csv string.
	 *  
	 * @param veh vehicle to convert.
	 * 
	 * @return vehicle string or null for classification records.
	 */
	public String toString(VehicleRec veh, QTDFEncoder options){
		return null;
	}
	
	/**
	 * Converts tally data into a csv string[] ignoring vehicle records.
	 * 
	 * @param tally Tally data to process.
	 * @param options QTDF options and parameters.
	 * @return Tally csv strings (one per recorder channel) or null for non-tally records.
	 */
	public String[] toStrings(QTDFEncoder.QTDFTally tally, QTDFEncoder options){
		return null;
	}
	
	/**
	 * Returns data header csv string without data field descriptions (i.e. COLxNOx)
	 * @param hd ticd header with field information.
	 * @return csv string of  headers or record name if not implemented.
	 */
	public String toHeaderString(RawTrafficDataHeader hd, QTDFEncoder options) {return name();}
	
	/**
	 * Gives the extended record type used when a vehicle does not fit this one; null means there
	 * is none.
	 */
	public QTDF_DATA getException() {return null;}

	/**
	 * Axle spacing with axle mass gives WM, spacing alone gives CV, and anything else falls back
	 * to LV.
	 */
	public static QTDF_DATA fromHeader_V(RawTrafficDataHeader hd){

		//vehicle ticd headers
		//axle pre-spacing > Class Vehicle record
		if(hd.VA.contains(AxleFieldsEnum.aspace)){

			if(hd.VA.contains(AxleFieldsEnum.amass))
				return QTDF_DATA.WM;
			else return QTDF_DATA.CV;

		}else return QTDF_DATA.LV;
	}
	
	/**
	 * May return an empty array when the header has neither class nor speed fields.
	 */
	public static QTDF_DATA[] fromHeader_T(RawTrafficDataHeader hd){
		
		ArrayList<QTDF_DATA> list = new ArrayList<QTDF_DATA>();
		
		//tally ticd headers
		if(hd.VV.contains(VehicleFieldsEnum.vclass))
			list.add(QTDF_DATA.VC);
		
		if(hd.VV.contains(VehicleFieldsEnum.speed))
			list.add(QTDF_DATA.SD);
		
		QTDF_DATA[] x = new QTDF_DATA[list.size()];
		list.toArray(x);
		
		return x;
	}
}
