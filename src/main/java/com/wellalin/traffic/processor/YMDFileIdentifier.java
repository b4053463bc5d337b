/*
 * Reads the station id and the date from fixed character positions in the names of files lying
 * directly in the root folder. By default the id is three characters starting at index 7, and the
 * date is "yyMMdd" at the start of the name.
 */
package com.wellalin.traffic.processor;

import com.wellalin.traffic.common.TimeUtils;

import java.text.SimpleDateFormat;

public class YMDFileIdentifier extends SiteFromFileIdentifier {
	private int siteStartsAt = 7;
	private int siteLength = 3;
	private int dateStartsAt = 0;
	private String format;
	private SimpleDateFormat sdf;

	public YMDFileIdentifier() {
		format = "yyMMdd";
		sdf = TimeUtils.simpleDateFormat(format);
	}

	public YMDFileIdentifier(int siteStartsAt, int siteLength, int dateStartsAt, String dateFormat) {
		this.siteStartsAt = siteStartsAt;
		this.siteLength = siteLength;
		this.dateStartsAt = dateStartsAt;
		this.format = dateFormat;
		sdf = TimeUtils.simpleDateFormat(format);
	}

	@Override
	public void getFiles(FileInfoReceiver receiver, boolean returnNotReadyToLoad) {
		super.getFiles(super.getRootFolder(), receiver, false, returnNotReadyToLoad);
	}

	@Override
	protected void countFiles(long[] result) {
		super.countFiles(super.getRootFolder(), result);
	}

	@Override
	public String getStationIdFromFile(FileInfo fi) throws StationIdCannotBeFoundException {
		// If the name ends before the id would, the rest of the name is taken. For example,
		// "240131_ABC" has length 10 and len is 10, so the id is "ABC".
		int len = siteStartsAt + siteLength;
		if (len >= fi.getName().length()) {
			return fi.getName().substring(siteStartsAt);
		} else {
			return fi.getName().substring(siteStartsAt, len);
		}
	}

	@Override
	public long getDateFromFile(FileInfo readyFile) throws Exception {
		// The slice is exactly as long as the pattern text, so each pattern letter lines up with
		// one name character. For example, "yyMMdd" reads six characters from dateStartsAt.
		return sdf.parse(
				readyFile.getName().substring(dateStartsAt, dateStartsAt + format.length())
				).getTime();
	}
}
