/*
 * Decodes a single-lane Metrocount vehicle-by-vehicle file. It loads the file's records and turns
 * each vehicle record into a Vehicle on the lane channel from the header. It then builds hourly
 * tallies from those vehicles and forwards first the tallies and then the vehicles, both bound by
 * channel only. Processing stops with a fatal error when the lane is 0, when no vehicles result,
 * or when no tallies result.
 */
package gov.syranor.traffic;

import com.wellalin.traffic.codecs.metrocount.MCVehicleFileData;
import com.wellalin.traffic.codecs.metrocount.MetrocountProducer;
import com.wellalin.traffic.codecs.metrocount.MetrocountVehicleRec;
import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.filters.TrafficFileDecoder;

import java.io.File;

public class MetrocountTasSingleLaneDecoder extends MetrocountProducer {

	public MetrocountTasSingleLaneDecoder() {
		// The key and description are written into the parent's info object when the decoder is
		// created.
		super.getInfo().key = "metro_text_tas";
		super.getInfo().description ="Metrocount VBV for Tasmania";
	}
	
	@Override
	public void doProduce(String address) throws Exception {
		boolean loadVehicles = true;
		File file = new File(address);
		MCVehicleFileData fileData = loadFileData(file, getSite(), loadVehicles, false);
		// Only the first header lane is read, and every vehicle in the file is assigned to it.
		int lane_channel = fileData.header.getLane(0);
		if (lane_channel == 0) throwFatalError(-1L,file,"Lane is 0");
		for (MetrocountVehicleRec next : fileData.mcVehs) {
			if (next.recordIsVehicle) {
				Vehicle v = next.toVehicle(null, false, null);
				v.setChannel(lane_channel);
				// The hourly tallies take their location from the vehicles.
				v.setLocId(getLocIdFromChannel(lane_channel));
				fileData.addVehicle(v);
			}
		}
		if (fileData.numberOfVehicles()==0) MetrocountProducer.throwFatalError(-1L, file, "No vehicles were produced from MC observations "+fileData.mcVehs.size());
		double speedBinLengthKph = createSpeedBinsKph();
		fileData.buildHourlyTalliesFromVehicles(14, speedBinLengthKph);
		// Tallies come only from vehicles added in the loop above, so a file whose records are all
		// non-vehicles has already stopped at the earlier check.
		if (fileData.tallies.size()==0) MetrocountProducer.throwFatalError(-1L, file, "No tallies were produced from vehicles "+fileData.numberOfVehicles());
		// Tallies are forwarded before the individual vehicles.
		super.goForward(fileData.tallies, TrafficFileDecoder.LocationBindingMethod.ChannelOnly);
        super.goForward(fileData.vehicles(), TrafficFileDecoder.LocationBindingMethod.ChannelOnly);
	}
}
