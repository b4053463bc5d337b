/*
 * Exposes a site-file codec through the SiteReader and CoordinateReader interfaces. It passes read
 * and getCoordinates to one SiteFileWriter built in the constructor, and reports a fixed message
 * id, text MIME type and "sit" extension.
 */
package com.caldelin.wim.metrocount;

import com.wellalin.traffic.actions.download.MimeInfo;
import com.wellalin.traffic.codecs.metrocount.SiteFileWriter;
import com.wellalin.traffic.common.CoordinateReader;
import com.wellalin.traffic.common.SiteReader;
import com.wellalin.traffic.common.StationCoordinates;
import com.wellalin.traffic.common.StationList;

import java.io.File;
import java.util.List;

public class SiteFileReaderTSInterface implements SiteReader, CoordinateReader{
	private SiteFileWriter reader;	
	public SiteFileReaderTSInterface() {
		super();
		reader=new SiteFileWriter();
	}
	@Override
	final public String getId() {
		return reader.getId();
	}

	@Override
	final public int getMessageID() {
		return 747;
	}

	@Override
	final public MimeInfo getMimetype() {
		return MimeInfo.MIME_TXT;
	}

	@Override
	final public String getExtension() {
		return "sit";
	}

	@Override
	public List<StationCoordinates> getCoordinates(File file,CoordinateReaderParams params) throws Exception {
		return reader.getCoordinates(file, params);
	}

	@Override
	public StationList read(File file, String[] params) throws Exception {
		return reader.read(file, params);
	}

}
