/*
 * Decodes a binary file of single-vehicle records. The header is read and dropped: 16 bytes, then
 * 24 hourly blocks whose size comes from switch 'H'. After that, 11-byte record heads are read in
 * a loop. A head with 11 in byte 10 is followed by 4 more head bytes and 4 bytes per axle of
 * spacing and mass data. Each such record becomes a Vehicle with a location id taken from its
 * lane, and is forwarded. One IRDP4VehicleRec buffer is reused for every record, and a read error
 * starts a scan for an '@' byte to find the next record.
 */
package com.caldelin.wim.ird;

import com.wellalin.traffic.common.ByteUtils;
import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.filters.DecoderConfigurationData;
import com.wellalin.traffic.filters.DecoderConfigurationSwitch;
import com.wellalin.traffic.filters.EquipmentVendor;
import com.wellalin.traffic.filters.TrafficFileDecoder;

import java.io.FileInputStream;
import java.io.InputStream;

public class IRDP4NReader extends TrafficFileDecoder {

	/**
	 * Registers the decoder's properties and switch 'H', which IRDP4NHourlyTally reads to size
	 * each hourly header block.
	 */
	public IRDP4NReader() {
		super();

		getInfo().dataTypes.setWIMStandardProperties(false);
		getInfo().key = "ird_p4n";
		getInfo().description = "IRD WIM Format 1";
		getInfo().setVendor(EquipmentVendor.IRD);
		getInfo().device = "unknown";
		getInfo().setFormatAsBinary();
		getInfo().setChannel(1, 8);

		String options[] = { "H" };
		DecoderConfigurationSwitch s = DecoderConfigurationSwitch.createAsHeadless(options, "");
		s.heading = "Specialized header interpretation";
		s.description = "Some implementations of the decoder rely on special interpretations of the fields, such as the lenght of the records";
		getInfo().addDecoderSwitch(s);
	}

	@Override
	public void doProduce(String address) throws Exception {
		// The stream is closed in the finally block even when decoding throws.
		FileInputStream reader = new FileInputStream(address);
		try {
			doProduce(reader);
		} finally {
			reader.close();
		}
	}

	/**
	 * Stays null unless configSet runs before doProduce; IRDP4NHourlyTally then replaces it with
	 * an empty configuration, so the 1400-byte default applies.
	 */
	private DecoderConfigurationData decoderConfig;

	@Override
	protected void configSet(DecoderConfigurationData decoderConfig) throws Exception {
		this.decoderConfig = decoderConfig;
	}

	public void doProduce(InputStream reader) throws Exception {
		IRDP4NHeader header = new IRDP4NHeader();
		reader.read(header.firstPart);
		// The header bytes are only skipped over; nothing read into header is used later.
		for (int i = 0; i < 24; i++)
			reader.read(header.hours[i].data);

		// Carried between records: after a record without axles, the next head is read as 10
		// bytes, and fixed[0] is set to the value left at fixed[14].
		boolean addByte = false;
		byte byteToAdd = 0;
		IRDP4VehicleRec vehicle = new IRDP4VehicleRec();
		while (reader.available() > 0) {
			try {
				readVehicle(reader, vehicle, addByte, byteToAdd);

				if (vehicle.hasAxles()) {
					// The time is seconds * 1000 - 25200000, so 100000 seconds gives 100000000 -
					// 25200000 = 74800000 ms.
					Vehicle d = vehicle.toVehicle(25200000);

					d.setLocId(getLocIdFromLane(vehicle.getLane()));
					forward(d);
				}

				addByte = !vehicle.hasAxles();
				byteToAdd = vehicle.fixed[vehicle.fixed.length - 1];
			} catch (Exception ex) {
				// Errors are not propagated; the loop resumes after the resync, with addByte and
				// byteToAdd left as they were before the failure.
				getBackOnRails(reader, vehicle);
			}
		}
	}

	/**
	 * Fills fixed[1..10] or fixed[0..10], as described above, then reads the rest only when byte
	 * 10 marks axles. The axle count is the signed byte at fixed[14], so 3 axles needs 12 variable
	 * bytes. Negative counts, and counts above 25 (4 * 26 = 104 > 100), throw, and doProduce
	 * catches the exception.
	 */
	public void readVehicle(InputStream reader, IRDP4VehicleRec result, boolean addByte, byte byteToAdd) throws Exception {
		if (addByte) {
			reader.read(result.fixed, 1, 10);
			result.fixed[0] = byteToAdd;
		} else
			reader.read(result.fixed, 0, 11);
		if (result.hasAxles()) {
			reader.read(result.fixed, 11, 4);

			int var = 4 * result.getNaxles();

			if (var < 0)
				throw new Exception();
			if (var > result.variable.length)
				throw new Exception();

			reader.read(result.variable, 0, var);
		}
	}

	/**
	 * Discards bytes up to an '@' and returns once available() reports none. It then refills
	 * fixed[7..10]; bytes 0..6 keep their values from the failed record. If a second read of axle
	 * data fails, the scan starts again by recursion.
	 */
	private void getBackOnRails(InputStream reader, IRDP4VehicleRec result) throws Exception {
		while (reader.read() != '@') {
			if (reader.available() == 0)
				return; // eof
		}
		reader.read(result.fixed, 7, 4);

		if (result.hasAxles()) {
			reader.read(result.fixed, 11, 4);

			int var = 4 * result.getNaxles();

			try {
				reader.read(result.variable, 0, var);
			} catch (Exception ex) {
				getBackOnRails(reader, result);
			}
		}
	}

	/**
	 * Sized by the 'H' switch when it is created, so the configuration must already be set at that
	 * point.
	 */
	class IRDP4NHeader {
		byte firstPart[] = new byte[16];
		IRDP4NHourlyTally hours[] = new IRDP4NHourlyTally[24];

		public IRDP4NHeader() {
			for (int i = 0; i < 24; i++)
				hours[i] = new IRDP4NHourlyTally();
		}
	}

	class IRDP4NHourlyTally {
		byte[] data;

		public IRDP4NHourlyTally() {
			// Assigning here also stores the empty configuration in the outer decoderConfig field.
			if (decoderConfig == null)
				decoderConfig = new DecoderConfigurationData("");

			int len = 1400;
			// Any value that does not parse leaves len at 1400, because the exception is
			// swallowed.
			try {
				len = Integer.parseInt(decoderConfig.getEnumeratedSwitch('H', "1400"));
			} catch (Throwable e) {
			}
			data = new byte[len];
		}
	}

	/**
	 * fixed holds the 15-byte head and variable holds up to 25 axles of 4 bytes. Getters read
	 * single head bytes as signed values.
	 */
	class IRDP4VehicleRec {
		byte fixed[] = new byte[15];
		byte variable[] = new byte[100];

		public boolean hasAxles() {
			// The value 11 in byte 10 is what marks a record that carries axle data.
			return fixed[10] == 11;
		}

		public int getNaxles() {
			return (int) (fixed[14]);
		}

		public int getSpeed() {
			return (int) (fixed[13]);
		}

		public int getLane() {
			return (int) (fixed[8]);
		}

		public long getNumberOfSeconds() {
			// Combines head bytes 3 to 6 through ByteUtils into a count of seconds.
			return ByteUtils.convertMotorolaToIntel(fixed[3], fixed[4], fixed[5], fixed[6]);
		}

		private static final int MAX_AXLES = 25;

		/**
		 * variable holds n-1 two-byte spacings followed by n two-byte masses. Spacings are divided
		 * by 100 and masses by 1000. For 3 axles, bytes 0-3 are the spacings of axles 1 and 2, and
		 * the masses start at offset (3-1)*2 = 4, in bytes 4-9.
		 */
		public Vehicle toVehicle(long timeOffet) {
			Vehicle result = new Vehicle(getNaxles());
			result.setLocId(-1);
			result.setSpeed(getSpeed());
			result.setTime(getNumberOfSeconds() * 1000 - timeOffet);

			for (int i = 1; i < getNaxles(); i++) {
				double spacing = ByteUtils.convertMotorolaToIntel(variable[2 * (i - 1) + 1], variable[2 * (i - 1)]);
				result.getAxle(i).setSpacing(spacing / 100.0d);
			}

			int offset = (getNaxles() - 1) * 2;
			for (int i = 0; i < getNaxles(); i++) {
				double mass = ByteUtils.convertMotorolaToIntel(variable[2 * i + offset + 1], variable[2 * i + offset]);
				result.getAxle(i).setMass(mass / 1000.0d);
			}

			return result;
		}
	}
}
