/*
 * Turns traffic monitoring stations into text lines of one chosen instruction kind, building each
 * line through a PAURawDataWriter. The constructor registers three editable parameters
 * (instruction, group description, org key), and setParameters replaces their values by position.
 * writeHeader binds the raw writer to the output and emits header comments. write then prints one
 * or more lines per station, depending on the instruction, and flushes. A group passed to
 * writeHeader replaces the group description that addstationtogroup uses later, so that header
 * call must come before the station writes for the group to apply.
 */
package com.wellalin.traffic.common;

import bias.security.User;

import com.wellalin.traffic.actions.download.MimeInfo;
import com.wellalin.traffic.filters.PAURawDataWriter;

import java.io.PrintStream;

public class PAUStationInfoWriter extends SiteWriter {

    private final PAURawDataWriter pauWriter = new PAURawDataWriter();
    private InstructionType instruction = InstructionType.addstationtogroup;
    private String groupDesc = "changeme";
    private String orgKey = "%ORG%";
	private final StationWriterParameters params = new StationWriterParameters(3); 
	public PAUStationInfoWriter() {
		// Each option label is the constant name, a dash and its description, for example
		// "deletestation - Delete station".
		InstructionType [] v = InstructionType.values();
		String [] inst_opts = new String[v.length];
		for ( int i = 0 ; i < v.length ; i ++) {
			inst_opts[i] = v[i].name() + " - " + v[i].getDescription();
		}
		params.addEnum(0, "Instruction", instruction.toString(), inst_opts);
		params.add(1, "Group description", groupDesc);
		params.add(2, "Org Key", orgKey);
	}
	
	@Override
	public final String getId() {
		return "pau";
	}

	@Override
	public final int getMessageID() {
		return 400;
	}

	@Override
	public final String getExtension() {
		return "pau";
	}

	@Override
	public final MimeInfo getMimetype() {
		return MimeInfo.MIME_TXT;
	}

	@Override
	public boolean requiresLocations() {
		return false;
	}

	@Override
	public  void setParameters(final String[] params ) throws Exception {
		instruction = InstructionType.valueOf(params[0]);
		groupDesc = params[1];
		orgKey = params[2];
	}


	@Override
	public StationWriterParameters getParameters(final User user) {
		return params;
	}
	
	@Override
	protected void writeHeader(final PrintStream pw, final SiteGroup group, final User user) throws Exception {
		pauWriter.setAddress(pw);
		pauWriter.setOptions(true, false, "Sets station properties");
		// setup the proc.
		pauWriter.init(null);
		if ( group != null ) {
			groupDesc = group.getDescription();
			pauWriter.printComment("Group '"+group.getDescription()+"'");
			pauWriter.printComment(pauWriter.toCreateStationToGroup(group));
		}
		// For createstationf the header also emits the create-group text for a region group named
		// after the placeholder region, which matches the region every station line uses under
		// that instruction.
		if (instruction == InstructionType.createstationf) {
			pauWriter.printComment("Group '"+forcedPrimaryRegion+"'");
			SiteGroup pRegion = new SiteGroup();
			pRegion.setDescription(forcedPrimaryRegion);
			pRegion.setCategory(StationGroupCategory.regn);
			pauWriter.printComment(pauWriter.toCreateStationToGroup(pRegion));
		}
	}

	private String forcedPrimaryRegion = "TEMP_PRIMARY_REGION";
	@Override
	public void write(final PrintStream writer, final TrafficMonitoringStation station, final User user ) throws Exception {
		switch ( instruction ) {
		case createstation :
			writer.println(pauWriter.toCreateStation(station, station.getPrimaryRegionName()));
			break;
		case createstationf :
			writer.println(pauWriter.toCreateStation(station, forcedPrimaryRegion));
			if (station.getLoggerSiteId() != null) {
				writer.println(pauWriter.toSetStationProp(station.getClientID(), "proc_loggersiteid", station.getLoggerSiteId()));
			}
			break;
		case setstationprop :
			writer.println(pauWriter.toSetStationProp(station));
			break;
		case setlocprop :
			// Prints one location-property line per position, for indices 0 up to size minus one;
			// a station with no positions prints nothing.
			for ( int i = 0 ; i < station.size() ; i ++ ) {
				writer.println(pauWriter.toSetLocationProp(station.getPosition(i)));
			}
			break;
		case addstationtogroup:
			writer.println(pauWriter.toAddStationToGroup(station, groupDesc));
			break;
		case deletestation:
			writer.println(pauWriter.toDeleteStation(station.getClientID(), true));
			break;
		case tcdbaddstation:
			writer.println(pauWriter.toTCDBAddStation(orgKey, station));
			break;
		}
		writer.flush();
	}

	public enum InstructionType implements NameDescriptionInterface {
		createstation("Create the station"),
		createstationf("Create the station with a false primary region and logger id (if supplied). Use this if the station does not carry region information"),
		setstationprop("Set properties of the station"),
		setlocprop("Set properties of locations"),
		addstationtogroup("Add station to a group"),
		deletestation("Delete station"),
		tcdbaddstation("TCDB add station");
		private String info;
		private InstructionType(String info) {
			this.info = info;
		}

		@Override
		public String getId() {
			return name();
		}
		
		@Override
		public String getDescription() {
			return info;
		}
	}
}
