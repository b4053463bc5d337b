package solvedex.traffic.formats;

/**
 * What the tallies of a file record: their duration (TD), the classes (TC), speed bins (TS) and
 * length bins (TL) they count by, and the values they hold (TF).
 */
public class TallyRecordsDef {

	public TallyDurationEnum TD = TallyDurationEnum.off;
	public final ClassifiedVehTypeDef TC = new ClassifiedVehTypeDef();
	public final ClassifiedSpeedDef TS = new ClassifiedSpeedDef();
	public final ClassifiedLengthDef TL = new ClassifiedLengthDef();
	public final TallyCountDef TF = new TallyCountDef();

	/**
	 * @param subPeriod the sub-period in the hour from 1, or 0 for a whole period
	 * @param time the start of the hour, or of the period when it is not within an hour
	 * @return a tally with the bins of these records
	 */
	public VehicleTallyRec create(int channelID, int subPeriod, long time) {
		// The tally takes its bins and fields from these definitions.
		VehicleTallyRec result = new VehicleTallyRec(this, channelID, subPeriod);
		result.setTime(time);
		return result;
	}

	/**
	 * Sets the duration from its length in minutes.
	 *
	 * @throws GCTrafficFormatException when no duration has that length
	 */
	public void setPeriod(int minutes) throws GCTrafficFormatException {
		// Month and year cannot be set this way: 0 minutes gives off.
		TD = TallyDurationEnum.fromMinutes(minutes);
	}

	/** @return how many tallies a channel has in an hour, 0 for durations of an hour or more */
	public int periodsPerHour() {
		return TD.periodsPerHour();
	}

	/** @return true when the file records tallies */
	public boolean isRecording() {
		return TD != TallyDurationEnum.off;
	}
}
