/*
 * Exposes the same site-file codec as a SiteWriter. Station and header output go to one
 * SiteFileWriter built in the constructor, and the User argument is never passed on. The writer
 * offers a single parameter, a Subtype enum defaulting to DEFAULTV4, and setParameters hands the
 * chosen values to the codec.
 */
package com.caldelin.wim.metrocount;

import bias.security.User;

import com.wellalin.traffic.actions.download.MimeInfo;
import com.wellalin.traffic.codecs.metrocount.SiteFileWriter;
import com.wellalin.traffic.common.SiteGroup;
import com.wellalin.traffic.common.SiteWriter;
import com.wellalin.traffic.common.TrafficMonitoringStation;

import java.io.PrintStream;

public class SiteFileWriterTSInterface extends SiteWriter {
	private SiteFileWriter writer;
	
	public SiteFileWriterTSInterface() {
		super();
		writer=new SiteFileWriter();
	}
	@Override
	final public int getMessageID() {
		return 747;
	}

	@Override
	final public String getId() {
		return writer.getId();
	}

	@Override
	public void write(PrintStream printStream, TrafficMonitoringStation station, User user) throws Exception {
		writer.write(printStream, station);
	}

	@Override
	final public String getExtension() {
		return "sit";
	}

	@Override
	final public MimeInfo getMimetype() {
		return MimeInfo.MIME_TXT;
	}

	@Override
	public boolean requiresLocations() {
		return true;
	}
	@Override
	public void setParameters(String[] params) throws Exception {
		writer.setParameters(params);
	}
	@Override
	public StationWriterParameters getParameters(User user) {
		// A one-slot parameter set, so index 0 is the only valid position and holds the subtype
		// choice.
		StationWriterParameters result = new StationWriterParameters(1);
		result.addEnum(0, "Subtype", SiteFileWriter.FormatSubtypeEnum.DEFAULTV4, SiteFileWriter.FormatSubtypeEnum.values());
		return result;
	}
	@Override
	protected void writeHeader(PrintStream printStream, SiteGroup group, User u) throws Exception {
		writer.writeHeader(printStream, group);
	}
}
