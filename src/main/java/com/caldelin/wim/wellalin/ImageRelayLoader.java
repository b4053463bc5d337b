/*
 * Describes a non-text content loader through getInfo and reads a file's date and station from the
 * folders above it, expecting a layout of station/yyyyMMdd/subfolder/file.
 */
package com.caldelin.wim.wellalin;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.filters.EquipmentVendor;
import com.wellalin.traffic.filters.TrafficFileContentLoader;
import com.wellalin.traffic.filters.TrafficFileDecoderInfo;

import java.io.File;
import java.text.SimpleDateFormat;

public class ImageRelayLoader extends TrafficFileContentLoader {
	@Override
	public int load(final File rawContentFile, final WimnetProgressMeter.MeterCounter counter) throws Exception {
		return 0;
	}

	@Override
	public long getDate(final File dayFile) throws Exception {
		SimpleDateFormat sdf = TimeUtils.simpleDateFormat("yyyyMMdd");
		// The grandparent folder name, for example 20240305, is parsed as yyyyMMdd; a name in any
		// other form makes parse throw ParseException.
		return sdf.parse(dayFile.getParentFile().getParentFile().getName()).getTime();
	}

	@Override
	public TrafficFileDecoderInfo getInfo() {
		// A new info object is built on every call, so changes made to a returned object are not
		// seen by later calls.
		TrafficFileDecoderInfo result = new TrafficFileDecoderInfo(this);
		result.setFormatAsText(false);
		result.key = "tai_image";
		result.description = "Content Relay Loader";
		result.dataTypes.setWIMStandardProperties(false);
		result.hasGPS = false;
		result.setVendor(EquipmentVendor.IRD);
		result.device = "iSINC";
		result.version = "1";
		result.canExtractTabularMetaData = false;
		result.setChannel(1, 99);
		return result;
	}

	@Override
	public int isRecognized(final File testFile) {
		return 0;
	}

	@Override
	public String getStationId(final File sourceFile) throws Exception {
		// The great-grandparent folder, one level above the date folder, names the station.
		return sourceFile.getParentFile().getParentFile().getParentFile().getName();
	}
}
