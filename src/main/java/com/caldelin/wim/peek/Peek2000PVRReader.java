/*
 * Decodes binary vehicle files from the 2000-series device into Vehicle objects. A 160-byte header
 * is parsed first with vehicle position 62, and the rest of the file is a run of records, each led
 * by a one-byte type id. Each vehicle record is decoded using the hour offset carried over from
 * the previous vehicle, then interpreted and forwarded. Tally records are read and dropped.
 * Configuration, metadata and station lookups go to a shared binary reader built for this file
 * type.
 */
package com.caldelin.wim.peek;

import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.filters.DecoderConfigurationData;
import com.wellalin.traffic.filters.EquipmentVendor;
import com.wellalin.traffic.filters.MetaDataFieldList;
import com.wellalin.traffic.filters.TrafficFileDecoder;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

public class Peek2000PVRReader extends TrafficFileDecoder {
	private final PEEKBinaryReader prnReader;
	
	public Peek2000PVRReader(){
		super.getInfo().key = "peek_2000_pvr";
		super.getInfo().dataTypes.setWIMStandardProperties(false);
		super.getInfo().description = "Peek ADR 2000 WIM";
		super.getInfo().setVendor(EquipmentVendor.Peek);
		super.getInfo().device="ADR 2000 WIM";
		super.getInfo().setFormatAsBinary();
		super.getInfo().setChannel(1, 8);
		super.getInfo().canExtractTabularMetaData = true;
		
		this.prnReader = PEEKBinaryReader.createDecoderForPVR();
	}
    @Override
    protected final void configSet(final DecoderConfigurationData value) throws Exception {
        	prnReader.configSet(value);
    }
	
	/**
	 * Vehicle position passed to the header parser for this layout.
	 */
	public static final int ADR_2000_POS = 62;
    /**
     * These three fields are protected and non-final, so the header position, tally id and tally
     * size can differ from the defaults shown.
     */
    protected int VEHICLE_POS = ADR_2000_POS;
    protected int TALLY_REC_ID = PeekTallyRecord.ID_2000_TALLY_RECORD;
    protected int TALLY_SIZE = PeekTallyRecord.SIZE_2000;
    public static final int ADR_2000_HEADER_SIZE = 160;
    
    /**
     * The class is copied as read, with no shift. Length, masses and spacings are divided by 1000,
     * so a raw length of 16500 gives 16.5.
     */
    private Vehicle interpret(PeekHeaderRecord header, PeekVehicleRecord rec){
        Vehicle result = new Vehicle(rec.numaxles);
        result.setChannel(rec.getLane());
        result.setSpeed(rec.getSpeed());
        result.setTime(rec.getTime());
        result.setLength(rec.length/1000.0);
        result.setVehicleClass(rec.vehClass);
        for(int i=0;i<rec.numaxles;i++){
            result.getAxle(i).setMass(rec.getMass(i)/1000.0);
            result.getAxle(i).setSpacing(rec.getSpacing(i)/1000.0);
        }
        return result;
    }	

    /**
     * Decodes against the site currently assigned to this decoder.
     */
    @Override
    public void doProduce(final String address) throws Exception {  
    	doProduce(address, this.getSite());
    }

    private void doProduce(final String name, final TrafficMonitoringStation stn) throws Exception {
    	final FileInputStream reader = new FileInputStream(name);
        try{
            
            final byte[] headerbytes = new byte[ADR_2000_HEADER_SIZE];
            reader.read(headerbytes,0, headerbytes.length);
            PeekHeaderRecord header = new PeekHeaderRecord(headerbytes, this.VEHICLE_POS);
            PeekVehicleRecord vehicle = null;
            // Passed from each vehicle into the next, so each record's time is read relative to
            // the one before it.
            int wierdHourOffset=0;
            long last_time=0;
            int vehid=0;
            
            final byte[] record_type_id = new byte[1];
            while (reader.available() > 0) {
                reader.read(record_type_id);
                if(record_type_id[0] == header.id_vehicle_record){
                    try{
                        // Records must be read in file order, because each decode depends on the
                        // hour offset left by the previous one.
                        vehicle = readVehicle2000(reader, header, wierdHourOffset);
                        wierdHourOffset = vehicle.getHourOffset();
                        Vehicle v = interpret(header, vehicle);
                        last_time = v.getTime();
                        // Counts only vehicles decoded without error, and a corrupt record is
                        // labelled with this count.
                        vehid++;
                        this.goForward(v);
                    }catch(Exception ex){
                        super.forwardCorruptRecord(ex, vehid);
                    }
                }else if(record_type_id[0] == TALLY_REC_ID){
                    // Reads past the tally so that the next byte read is a type id.
                    readTally(reader);
                }else{
                    // An unknown record's length, and so the next record boundary, cannot be known.
                    throwFatalError(vehid, new File(name), "Unknown record in file: " + record_type_id[0]);
                }
            }
        }finally{
            reader.close();
        }
    }

    /**
     * Read a vehicle record following its record type id (1byte)
     * @param in InputStream open at cursor
     * @param header Header record metadata
     * @param wierdHourOffset Hour offset taken from the previous vehicle record
     * @return the decoded vehicle record
     * @throws Exception
     */
    private PeekVehicleRecord readVehicle2000(InputStream in, PeekHeaderRecord header, int wierdHourOffset) throws Exception{
        // After the type id, the record body is 11 fixed bytes followed by two length bytes.
        byte[] fixed_section = new byte[11];
        in.read(fixed_section);
        byte[] dummy = new byte[2];
        in.read(dummy);
        // The second length byte counts itself and the byte before it, and is read as an unsigned
        // byte.
        int size_remaining = (dummy[1] & 0xFF)-2;
        // Example: a second length byte of 0x20 (32) leaves 30 bytes in the variable section.
        byte[] variable_section = new byte[size_remaining];
        in.read(variable_section);
        PeekVehicleRecord result = new PeekVehicleRecord(fixed_section, variable_section,
                header.getTime(),wierdHourOffset);
        return result;
    }
    
    /**
     * A tally is 9 fixed bytes, two length bytes, then a variable part sized the same way as in
     * the vehicle record. A length byte below 2 would give a negative size, so it is clamped to 0
     * and nothing more is read.
     */
    private PeekTallyRecord readTally(InputStream in) throws Exception{
        byte[] fixed_section = new byte[9];
        in.read(fixed_section);
        byte[] dummy = new byte[2];
        in.read(dummy);
        int size_remaining = (dummy[1] & 0xFF)-2;
        if(size_remaining < 0) size_remaining = 0;
        byte[] variable_section = new byte[size_remaining];
        in.read(variable_section);
        // Only the variable part is passed on; the fixed bytes are read just to advance the
        // stream.
        PeekTallyRecord result = new PeekTallyRecord(variable_section);
        return result;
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
}
