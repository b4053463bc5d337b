/*
 * Decodes binary vehicle files from the 3000-series device through a random-access file, so the
 * parser can step back when record lengths disagree. A 120-byte header supplies the date at
 * midnight. Each vehicle record after it has a 14-byte fixed part and a variable part that holds
 * axle spacings and then axle weights. The first nonzero hour counter becomes the base, and each
 * vehicle's time is the header date plus its hours and minutes past that base. Decoding ends at
 * end of file, or quietly when resynchronisation runs off the end.
 */
package com.caldelin.wim.peek;

import com.wellalin.traffic.common.ByteUtils;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.filters.DecoderConfigurationData;
import com.wellalin.traffic.filters.EquipmentVendor;
import com.wellalin.traffic.filters.MetaDataFieldList;
import com.wellalin.traffic.filters.TrafficFileDecoder;

import java.io.File;
import java.io.RandomAccessFile;

public class Peek3000PVRReader extends TrafficFileDecoder {
    final public static int ADR_3000_HEADER_SIZE=120;
    
	private final PEEKBinaryReader prnReader;
	
    public Peek3000PVRReader(){
		super.getInfo().key = "peek_3000_pvr";
		super.getInfo().dataTypes.setWIMStandardProperties(false);
		super.getInfo().description = "Peek ADR 3000 WIM";
		super.getInfo().setVendor(EquipmentVendor.Peek);
		super.getInfo().device="ADR 3000";
		super.getInfo().setFormatAsBinary();
		super.getInfo().canExtractTabularMetaData = true;
		super.getInfo().setChannel(1, 8);

		this.prnReader = PEEKBinaryReader.createDecoderForPVR();
    }
    
    @Override
    public void doProduce(final String address) throws Exception {
    	final RandomAccessFile raf = new RandomAccessFile(address,"r");
        try{
            
            final byte[] headerbytes = new byte[ADR_3000_HEADER_SIZE];
            raf.read(headerbytes,0, headerbytes.length);
            final PEEKPVRHeaderRecord header = new PEEKPVRHeaderRecord(headerbytes);
            // Milliseconds of the header date at midnight, added to each vehicle's time of day.
            final long offset = header.getDate();
            
            PeekPVRVehicleRecord vehicle = null;
            // Zero means no base yet. While records report hour 0, each later record is tried
            // until one gives a nonzero value.
            long hrOffset=0;
            
            while(raf.getFilePointer() < raf.length()){
                try{
                    vehicle = this.readVehicle3000(raf);
                    if(hrOffset==0) hrOffset = vehicle.getHourOffset();
                    final Vehicle v = this.interpret(vehicle,offset,hrOffset);
                    this.goForward(v);
                }catch(RunOffTheRailsException ex){
                    return;
                }
            }
        }finally{
            raf.close();
        }
    }

    @Override
    protected final void configSet(final DecoderConfigurationData value) throws Exception {
        	prnReader.configSet(value);
    }
    
    @Override
    public String[] getTabularMetaDataHeader(String language) {
	    return prnReader.getTabularMetaDataHeader(language);
	}
	@Override
	public MetaDataFieldList getTabularMetaData(TabularMetaDataSession session)
			throws Exception {
	    return prnReader.getTabularMetaData(session);
	}
	
	@Override
	public TrafficMonitoringStation createStation(File f) throws Exception {
		return prnReader.createStation(f);
	}
	
	@Override
	public String getStationId(File file) throws Exception {
        return prnReader.getStationId(file);
    }

    /**
     * Axles are added in order with a mass and a space from the variable part, and axle 0 always
     * gets space 0.
     */
    private Vehicle interpret(final PeekPVRVehicleRecord vehicle, final long offset, final long hrOffset) throws Exception{
        final Vehicle veh = new Vehicle();
        for(int i=0;i<vehicle.numberOfAxles();i++){
            veh.addAxle(vehicle.getAxleMass(i), vehicle.getAxleSpace(i));
        }
        // A raw speed byte of 100 gives about 93.03.
        veh.setSpeed(1.609344*ByteUtils.signedToUnsigned(vehicle.fixed[8]) / 1.73);
        veh.setChannel(vehicle.getLane());
        veh.setTime(offset + vehicle.getTimeOfDay(hrOffset));
        // The class byte is zero-based, so a raw 0 becomes class 1.
        veh.setVehicleClass(vehicle.fixed[9]+1);
        return veh;
    }
    
    /**
     * Reads the fixed part and checks that the length byte agrees with the axle count. The
     * variable part must hold 2 bytes per axle weight, 2 per gap and 3 more, so 3 axles need 13
     * bytes and a length byte of 17.
     */
    private PeekPVRVehicleRecord readVehicle3000(final RandomAccessFile raf) throws Exception{
        final int VEH_REC_ID = 0x87;
        final PeekPVRVehicleRecord veh = new PeekPVRVehicleRecord();
        raf.read(veh.fixed);
        int cnt=0;
        int expectedLength = veh.numberOfAxles()*2+(veh.numberOfAxles()-1)*2+3;
        int recordLength = veh.recordLength();
        // Resynchronise on the next vehicle record id when the lengths disagree
        while(expectedLength != recordLength){
            // Steps back to one byte after the start of the rejected fixed part, so the scan
            // cannot find the same record id again.
            raf.seek(raf.getFilePointer()-veh.fixed.length+1);
            while(raf.read() != VEH_REC_ID){
                if(raf.getFilePointer() >= raf.length()) throw new RunOffTheRailsException();
            }
            // The scan consumed the id byte, so it is written back and only the other 13 bytes are
            // read.
            raf.read(veh.fixed, 1, veh.fixed.length-1);
            veh.fixed[0] = (byte) VEH_REC_ID;
            expectedLength = veh.numberOfAxles()*2+(veh.numberOfAxles()-1)*2+3;
            recordLength = veh.recordLength();
            cnt++;
            // Stops with an error after more than 200 failed resynchronisations on one record.
            if(cnt > 200) throw new Exception("PVR Watchdog barked");
        }
        veh.variable = new byte[recordLength];
        raf.read(veh.variable);
        
        return veh;
    }
    
    static private class PeekPVRVehicleRecord {
        public byte[] fixed = new byte[14];
        public byte[] variable;
        
        public int numberOfAxles(){
            // Read as a signed byte, so counts above 127 come out negative.
            return fixed[6];
        }
        
        public int recordLength(){
            // The length byte counts 4 bytes beyond the variable part.
            return fixed[11]- 4;
        }
        
        /**
         * Returns every fixed byte and then every variable byte as space-separated hex; variable
         * must already have been read.
         */
        public String toHEXString(){
            String result="";
            for(int i=0;i<fixed.length;i++){
                result += Integer.toHexString(ByteUtils.signedToUnsigned(fixed[i])) + " ";
            }
            for(int i=0;i<variable.length;i++){
                result += Integer.toHexString(ByteUtils.signedToUnsigned(variable[i])) + " ";
            }
            return result;
        }
        
        /**
         * Combines fixed bytes 4 and 3 into the running hour counter.
         */
        public long getHourOffset(){
            return ByteUtils.convertMotorolaToIntel(fixed[4],fixed[3]);
        }
        
        /**
         * Hours come from the gap between this record's counter and the base. Minutes come from
         * fixed bytes 1 and 2 divided by 1000, and seconds are always 0. Example: a counter of 5
         * against a base of 3 with a raw 30000 gives two hours and thirty minutes, or 9,000,000
         * ms.
         */
        public long getTimeOfDay(final long hrOffset){
            final int s = 0;
            final int m = ByteUtils.convertMotorolaToIntel(fixed[2],fixed[1]) / 1000;
            final int h = (int)(this.getHourOffset() - hrOffset);
            final long msec = TimeUtils.MSEC_IN_HOUR*h + 60000*m + 1000*s;
            return msec;
        }
        
        public double getAxleMass(final int axle){
            // Axle weights follow the axle spacings
            int offset = 2*(this.numberOfAxles()-1);
            // For 3 axles the spacings take bytes 3 to 6, so axle 0's weight uses bytes 7 and 8
            // and axle 1's uses bytes 9 and 10.
            offset += 4;
            offset += (axle*2);
            final int units = ByteUtils.convertMotorolaToIntel(variable[offset],variable[offset-1]);
            // Two divisions follow: a raw 2000 gives about 2.205 after the first and about 1.0
            // after the second.
            final double kips = units / 907.0;
            final double tonnes = kips / 2.205;
            return tonnes;
        }
        
        public double getAxleSpace(final int axle){
            // The front axle has no spacing ahead of it.
            if(axle==0){
                return 0;
            }
            // The gap for axle 1 sits in bytes 3 and 4 and the gap for axle 2 in bytes 5 and 6; a
            // raw 1350 gives 1.35.
            int offset =3;
            offset += (axle-1)*2;
            final int mm = ByteUtils.convertMotorolaToIntel(variable[offset+1],variable[offset]);
            return mm / 1000.0;
        }
        
        public int getLane(){
            // The lane is the top seven bits of fixed byte 5 plus one, so a raw 6 gives lane 4.
            final int channel = (ByteUtils.signedToUnsigned(fixed[5])) >> 1;
            return (channel+1);
        }
    }
    
    static private class PEEKPVRHeaderRecord implements TrafficFileHeader{
        private byte[] header;
        public PEEKPVRHeaderRecord(final byte[] header){
            this.header = header;
        }
        
        /**
         * This header yields no station id; the method always returns null.
         */
        @Override
        public String getStationID() {
            return null;
        }

        @Override
        public boolean isMetricOrUSC() {
            return true;
        }
        
        /**
         * Day, month and two-digit year sit in bytes 5, 6 and 7. The month is one-based in the
         * file and is shifted down for the calendar, and the year goes through fixY2K.
         */
        public long getDate(){
            int year2D = header[7];
            int year = TimeUtils.fixY2K(year2D);
            return TimeUtils.newCalendar(year, header[6]-1, header[5]).getTime().getTime();
        }
    }

}
