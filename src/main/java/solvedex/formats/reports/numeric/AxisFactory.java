package solvedex.formats.reports.numeric;

import solvedex.formats.reports.AxisNumericData;
import solvedex.formats.reports.XAxisData;

/**
 * Makes the x axes that reports share.
 */
public class AxisFactory {

	/**
	 * @return the 24 hours of a day, 0 to 23
	 */
	public static XAxisData createHODAxis() {
		// Hours take the Interval scale of WKAxisFieldEnum.hour.
		return new AxisNumericData("Hour of day", 0, 24, 1, WKAxisFieldEnum.hour.scale);
	}
}
