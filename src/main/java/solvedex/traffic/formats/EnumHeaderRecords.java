package solvedex.traffic.formats;

/**
 * Header records that well-known classification systems and settings refer to by name.
 */
public enum EnumHeaderRecords {
	/** the vehicle classes the tallies count by */
	TC,
	/** the speed bins the tallies count by */
	TS,
	/** the time zone of the station's clock, e.g. "+10:00" */
	SZ;

	/**
	 * @return the values of this record in the header, as written in a file: TC the name and the
	 *         highest class, TS the name, bins, regular step and first step in km/h, SZ the time
	 *         zone; an empty array when the header does not have the record
	 */
	public String[] getValues(RawTrafficDataHeader header) {
		switch (this) {
		case TC:
			// An empty array, not a row of blanks, tells the caller that the header lacks the
			// record.
			if (!header.T.TC.isRecording()) {
				return new String[0];
			}
			return new String[] { header.T.TC.getName(), Integer.toString(header.T.TC.HighestClassID) };
		case TS:
			if (!header.T.TS.isRecording()) {
				return new String[0];
			}
			ClassifiedSpeedDef ts = header.T.TS;
			// The values are in the order of ClassifiedSpeedDef.setFrom: the regular step comes
			// before the first step.
			return new String[] { ts.getName(), Integer.toString(ts.numberOfBins), Double.toString(ts.getOtherBinStepKph()),
					Double.toString(ts.getFirstBinStepKph()) };
		default:
			// Every constant other than TC and TS lands here, so a new constant would return the
			// time zone.
			return (header.S.SZ != null) ? new String[] { header.S.SZ } : new String[0];
		}
	}
}
