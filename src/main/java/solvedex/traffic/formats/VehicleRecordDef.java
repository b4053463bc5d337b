package solvedex.traffic.formats;

/**
 * The values the per-vehicle records of a file hold (the VV header record), in the order they are
 * written.
 */
public class VehicleRecordDef extends FieldsRecordDef<VehicleFieldsEnum> {

	public void removeField(VehicleFieldsEnum field) {
		fields.remove(field);
	}

	/**
	 * @param time the local time held as UTC
	 * @return a vehicle on the channel at the time
	 */
	public VehicleRec create(int channelID, long time) {
		// No time zone is applied; the time is taken as already local.
		return VehicleRec.createNoTZ(channelID, time);
	}
}
