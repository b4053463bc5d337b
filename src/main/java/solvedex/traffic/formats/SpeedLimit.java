package solvedex.traffic.formats;

import solvedex.formats.units.UnitConverter;

/**
 * The speed limits of a station as its labels give them: a channel's own limit, else the
 * station's.
 */
public class SpeedLimit {

	private final RawTrafficDataStation S;
	private final UnitsUsed units;

	/**
	 * @param units the units the labels give speeds in; null for metric
	 */
	public SpeedLimit(RawTrafficDataStation S, UnitsUsed units) {
		this.S = S;
		this.units = units;
	}

	/**
	 * @return the limit of the channel in km/h; 0 when neither the channel nor the station has a
	 *         limit that is a number
	 */
	public double getSpeedLimitKph(int channelID) {
		String value = S.SL.getChannelLabel(channelID, StationLabelElementField.speedlimit);
		// A channel's own limit wins. The station's limit is used only when the channel has none.
		if (value == null) {
			value = S.SL.getStationLabel(StationLabelElementField.speedlimit);
		}
		if (value == null) {
			return 0;
		}
		try {
			double limit = Double.parseDouble(value.trim());
			// With no units the label is taken as already metric and is not converted.
			UnitConverter uc = (units != null) ? StationLabelElementField.speedlimit.getUnitConverter(units) : null;
			return (uc != null) ? uc.toMetric(limit) : limit;
		} catch (NumberFormatException ex) {
			return 0;
		}
	}
}
