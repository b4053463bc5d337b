package solvedex.traffic.formats;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The values the per-vehicle records of a file hold (the VV header record), in the order they are
 * written.
 */
public class VehicleRecordDef implements Iterable<VehicleFieldsEnum> {

	public final List<VehicleFieldsEnum> fields = new ArrayList<VehicleFieldsEnum>();

	/** Adds the field unless it is there already. */
	public void addField(VehicleFieldsEnum field) {
		if (!fields.contains(field)) {
			fields.add(field);
		}
	}

	public void removeField(VehicleFieldsEnum field) {
		fields.remove(field);
	}

	public boolean contains(VehicleFieldsEnum field) {
		return fields.contains(field);
	}

	/** @return true when the file records vehicles */
	public boolean isRecording() {
		return !fields.isEmpty();
	}

	@Override
	public Iterator<VehicleFieldsEnum> iterator() {
		return fields.iterator();
	}

	/**
	 * @param time the local time held as UTC
	 * @return a vehicle on the channel at the time
	 */
	public VehicleRec create(int channelID, long time) {
		return VehicleRec.createNoTZ(channelID, time);
	}
}
