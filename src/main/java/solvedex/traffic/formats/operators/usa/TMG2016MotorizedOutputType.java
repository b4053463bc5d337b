package solvedex.traffic.formats.operators.usa;

/**
 * The motorized traffic files of a TMG 2016 (2001 or 2013 layout) submission. The constant name is
 * also the extension of the file written.
 */
public enum TMG2016MotorizedOutputType {
	/** hourly volume, one record per channel and day (card 3) */
	VOL,
	/** vehicle classification, one record per channel and hour (card C) */
	CLA,
	/** speed bins, one record per channel and hour */
	SPD,
	/** per vehicle weight records (card W) */
	PVF;
}
