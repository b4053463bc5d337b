/*
 * Decodes comma-separated TIRTL text files into Vehicle objects and passes each one to the base
 * decoder's pipeline, one line at a time. doProduce reads each line and calls set, which parses
 * the fixed fields through readCommon. When a ninth field is present, set calls setupAxleInfo to
 * fill axle spacings and a combined status. A line that fails to parse is forwarded as an error
 * and reading continues. The date and time formats are instance fields that every parse call
 * reuses.
 */
package com.caldelin.wim.tirtl;

import com.wellalin.traffic.codecs.tirtl.AXLE_STATUS;
import com.wellalin.traffic.codecs.tirtl.TirtlQACheck;
import com.wellalin.traffic.codecs.tirtl.TirtlReader2;
import com.wellalin.traffic.codecs.tirtl.TirtlRecord;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.filters.EquipmentVendor;
import com.wellalin.traffic.filters.TrafficFileDecoder;

import java.io.BufferedReader;
import java.io.FileReader;
import java.text.SimpleDateFormat;
import java.util.StringTokenizer;

/**
 * file reader for TIRTL data
 * 
 * 
 */
public class TirtlReader extends TrafficFileDecoder {
		
	/**
	 * defines the maximum portion of poor data that is allowed. If the station has more poor records than allowed, the
	 * station failed quality control.
	 */
	public static final String TIRTL_FRACTION_POOR_FAIL = "fracnpoor";

	public TirtlReader() {
		super();
		// Turns off the standard WIM properties, and the next line clears hasWeight, so this
		// format carries no weights.
		super.getInfo().dataTypes.setWIMStandardProperties(false);

		super.getInfo().dataTypes.hasWeight = false;

		super.getInfo().key = "tirtl";
		super.getInfo().description = "TIRTL 1";
		super.getInfo().setVendor(EquipmentVendor.CEOS);
		super.getInfo().device = "TIRTL";
		super.getInfo().setFormatAsText(true);
		super.getInfo().qcclassname_vbv = TirtlQACheck.class.getName();
		
		super.getInfo().setChannel(1, 8); // doesn't really have a channel
		
		// Default station QC threshold of 0.05, meaning up to 5% poor records, as described for
		// TIRTL_FRACTION_POOR_FAIL.
		super.getInfo().stationQCParams.setProperty(TIRTL_FRACTION_POOR_FAIL, "0.05");
		super.getInfo().stationQCParams.setProperty("failpoor", "true");
		
	}

	@Override
	public int bytesPerDay(int ADT) {
		// Size estimate of about 113 bytes per vehicle line; for example, ADT 1000 gives 113000
		// bytes.
		return 113 * ADT;
	}

	@Override
	public void doProduce(String address) throws Exception {

		BufferedReader in = new BufferedReader(new FileReader(address));
		
		try {
			// Checked once per file; when true, any vehicle of class 0 is relabelled as class 14
			// below.
			boolean usingAustralianMCycles = TirtlReader2.usingMCycles(super.getSite());
			
			String myLine = null;
			while ((myLine = in.readLine()) != null) {
				// The per-line try means a bad line is forwarded as an exception without ending
				// the rest of the file.
				try {
					TirtlRecord rec = new TirtlRecord();
					set(myLine, rec);
					Vehicle veh = rec.toVehicle();
						
					if (veh.getVehicleClass() == 0 && usingAustralianMCycles == true) {
						veh.setVehicleClass(14);
					}
					
					super.goForward(veh);
				} catch (Exception ex) {
					forward(ex);
				}
			}
			
		} finally {
			// Runs even when the site lookup or forwarding throws, so the file is closed on every
			// path.
			in.close();
			in = null;
		}

	}

	public boolean set(String record, TirtlRecord rec) throws Exception {
		boolean result = readCommon(record, rec);
		// Axle details are read only when readCommon found the extra field; otherwise the record
		// keeps just the common fields.
		if (result) {
			
			setupAxleInfo(rec);
		}
		return result;
	}
	

	/**
	 * The parsed date and time are added together, so the time's millis act as an offset from the
	 * date.
	 */
	private SimpleDateFormat dateFormat = TimeUtils.simpleDateFormat("d/MM/yyyy");
	private SimpleDateFormat timeFormat = TimeUtils.simpleDateFormat("H:mm:ss");

	/**
	 * reads the common fields of a TIRTL record.
	 * 
	 * @param record
	 * @param rec
	 * @return true if the record has extra axle info
	 * @throws Exception
	 */
	private boolean readCommon(String record, TirtlRecord rec) throws Exception {

		// Token order is date, time, lane, speed in kph, axle count, length in metres, class
		// number, class name, then an optional extra field; a missing required token throws out to
		// doProduce.
		StringTokenizer tok = new StringTokenizer(record, ",");
		rec.Time = dateFormat.parse(tok.nextToken()).getTime();
		rec.Time += timeFormat.parse(tok.nextToken()).getTime();
		rec.Lane_ShouldBeChannel = Integer.parseInt(tok.nextToken());
		rec.SpeedKph = Double.parseDouble(tok.nextToken());
		rec.NumberOfAxles = Integer.parseInt(tok.nextToken());
		rec.LengthM = Double.parseDouble(tok.nextToken());
		rec.VehicleClass = Integer.parseInt(tok.nextToken());
		rec.VehicleClassName = tok.nextToken();
		// nextToken throws when there is no ninth field, and that is how a false return is chosen.
		try {
			rec.extrainfo = tok.nextToken();
			return true;
		} catch (Exception ex2) {
			return false;
		}

	}


	private boolean setupAxleInfo(TirtlRecord rec) {
		boolean newOrOld = true;
		rec.setupExtraAxleInfo();
		StringTokenizer tok = new StringTokenizer(rec.extrainfo, " ");
		// The first extra token replaces the Time set by readCommon, divided by 1000; for example,
		// 1500000 becomes 1500.
		rec.Time = Long.parseLong(tok.nextToken()) / 1000L;
		String statusField = tok.nextToken();
		// The new status format is tried first; if it throws, the old format is used, and the
		// choice is kept for every axle field below.
		try {
			rec.VendorStatus = rec.getStatusNew(statusField);
			newOrOld = true;
		} catch (Exception ex) {
			rec.VendorStatus = AXLE_STATUS.getStatusOld(statusField).getBit();	//set override to old
			newOrOld = false;
		}
		// Reads one spacing and status pair for each axle from 1 to NumberOfAxles-1, so three
		// axles read two pairs and axle 0 gets none.
		for (int i = 1; i < rec.NumberOfAxles; i++) {
			double spacing = Double.parseDouble(tok.nextToken());
			statusField = tok.nextToken();
			int axleDesc = newOrOld ? rec.getStatusNew(statusField) : AXLE_STATUS.getStatusOld(statusField).getBit() ;
			// VendorStatus takes the first non-GOOD axle status it meets; once it is not GOOD,
			// later axles leave it unchanged.
			if (rec.VendorStatus == AXLE_STATUS.GOOD.getBit()) {
				rec.VendorStatus = axleDesc;
			}	//FIXME: should use quality class
			// The raw spacing is divided by 1000, so 1350 becomes 1.35; VehiclePattern multiplies
			// by 1000 again when matching.
			rec.getAxles().getAxle(i).setSpacing(spacing / 1000.0);
		}
		return newOrOld;
	}

}
