/*
 * Decodes a binary vehicle file from the 1000-series device into Vehicle objects. doProduce reads
 * a 130-byte header, then loops over records that each start with a one-byte type id. Vehicle
 * records are parsed, interpreted and forwarded one at a time, tally records are read past, and
 * any other id stops decoding. The site's first position must resolve first, because its id is
 * stamped on every vehicle. Configuration, station and metadata calls are handed to a shared
 * binary reader built for this file type.
 */
package com.caldelin.wim.peek;

import com.wellalin.traffic.common.ByteUtils;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.filters.DecoderConfigurationData;
import com.wellalin.traffic.filters.EquipmentVendor;
import com.wellalin.traffic.filters.MetaDataFieldList;
import com.wellalin.traffic.filters.TrafficFileDecoder;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

public class Peek1000PVRReader extends TrafficFileDecoder {
	private int locid = -1;
	private final PEEKBinaryReader prnReader;

	public Peek1000PVRReader() {
		super.getInfo().key = "peek_1000_pvr";
		super.getInfo().dataTypes.setWIMStandardProperties(false);
		super.getInfo().description = "Peek ADR 1000 WIM";
		super.getInfo().setVendor(EquipmentVendor.Peek);
		super.getInfo().device = "ADR 1000 WIM";
		super.getInfo().setFormatAsBinary();
		super.getInfo().setChannel(1, 8);
		super.getInfo().canExtractTabularMetaData = true;

		this.prnReader = PEEKBinaryReader.createDecoderForPVR();
	}

	@Override
	public void doProduce(final String address) throws Exception {
		final File f = new File(address);
		final InputStream reader = new FileInputStream(f);
		try {
			try {
		        // If this fails, throwCannotGetLocation is called before any record is read.
		        locid = this.getSite().getPosition(0).getId();
			} catch (Exception ex) {
				throwCannotGetLocation(f, ex);
			}

			byte[] headerbytes = new byte[130];
			reader.read(headerbytes, 0, 130);
			// 59 is passed to the header parser as the vehicle position for this layout.
			PeekHeaderRecord header = new PeekHeaderRecord(headerbytes, 59);
			int id_vehicle_record = header.id_vehicle_record;

			final byte[] record_type_id = new byte[1];
			while (reader.available() > 0) {
				reader.read(record_type_id);
				if (record_type_id[0] == header.id_vehicle_record) {
					// A bad vehicle record is forwarded as an exception, and decoding carries on
					// with the next type id.
					try {
						final PeekVehicleRecord vehicle = readVehicle(reader, header);
						final Vehicle v = interpret(header, vehicle);
						forward(v);
					} catch (Exception ex){
						forward(ex);
					}
				} else if (record_type_id[0] == PeekTallyRecord.ID_2000_TALLY_RECORD) {
					readTally(reader);
				} else {
					// An unknown record has no known length, so reading cannot resume and the file
					// is abandoned here.
					throwFatalError(record_type_id[0], f, "Unknown record in file: " + record_type_id[0]);	
				}
			}
		} finally {
			reader.close();
		}
	}
	
    @Override
    protected final void configSet(final DecoderConfigurationData value) throws Exception {
        	// Configuration goes to the shared reader, which also answers the metadata and station
        	// calls below.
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
     * Axle masses and spacings are divided by 1000, so a raw spacing of 1350 gives 1.35.
     */
    private Vehicle interpret(final PeekHeaderRecord header,
			final PeekVehicleRecord rec) {
		final Vehicle result = new Vehicle(rec.numaxles);
		result.setLocId(locid);
		result.setSpeed(rec.getSpeed());
		result.setTime(rec.getTime());
		for (int i = 0; i < rec.numaxles; i++) {
			result.getAxle(i).setMass(rec.getMass(i) / 1000.0);
			result.getAxle(i).setSpacing(rec.getSpacing(i) / 1000.0);
		}

		return result;
	}

	/**
	 * After its type id, a record is 12 fixed bytes, one length byte, then the rest. The length
	 * byte is read unsigned and counts two bytes beyond what remains, so 0xFA (250) leaves 248
	 * bytes to read. The header time is the base, and the hour offset passed is always 0.
	 */
	private PeekVehicleRecord readVehicle(final InputStream in,
			final PeekHeaderRecord header) throws Exception {
		final byte[] fixed_section = new byte[12];
		in.read(fixed_section);
		final byte[] size_variable = new byte[1];
		in.read(size_variable);
		final int size_remaining = ByteUtils
				.signedToUnsigned(size_variable[0]) - 2;
		final byte[] variable_section = new byte[size_remaining];
		in.read(variable_section);
		final PeekVehicleRecord result = new PeekVehicleRecord(fixed_section,
				variable_section, header.getTime(), 0);
		return result;
	}

	/**
	 * Consumes a fixed-size tally block so that the next read lands on a type id. The caller does
	 * not use the decoded tally.
	 */
	private PeekTallyRecord readTally(final InputStream in) throws Exception {
		final byte[] tally = new byte[PeekTallyRecord.SIZE_2000];
		in.read(tally);
		final PeekTallyRecord result = new PeekTallyRecord(tally);
		return result;
	}
}
