/*
 * Implements the "dataloader" console command: the first parameter picks one instruction from the
 * nested enum, and doPerform switches on it to drive the service's data loader, its data source
 * groups, or the status-toggle and new-data-source helpers. Data sources are found by description,
 * except deletecache, which tries the name first and then the description. Year rolling checks an
 * existing data source's properties, clones them under a new unique id with the year replaced in
 * description and source folder, and creates that clone. Only alloff, yearon and yeararchive
 * return a value, as text; every other instruction returns null.
 */
package com.wellalin.traffic.actions.pau;

import bias.security.User;

import com.wellalin.traffic.ThrowWimnetException;
import com.wellalin.traffic.TrafficServerDirectoryOffset;
import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.actions._NewDS;
import com.wellalin.traffic.actions._ToggleDatasourceStatus;
import com.wellalin.traffic.common.NameDescriptionInterface;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.processor.DataLoader;
import com.wellalin.traffic.processor.DataSource;
import com.wellalin.traffic.processor.DataSourceProperties;
import com.ixnovia.io.StringTool;

import java.util.List;

public class ControlDataloader extends WellalinSystemCommand {
	
	@Override
	public void initInfo(WellalinSystemCommandInfo result) {
		result.command = "dataloader";
		result.summaryInfo = "Controls the data loader or individual data sources";
		result.contextInfo = "Starts, stops or performs other management functions";
		result.returnValue = null;
		result.isLongRunning = true;
		result.printResultOnCompletion=CompletionPrintOperation.printok;
	}
	
	@Override
	protected String doPerform(PAUCommandStructure command, ScriptExecutionEnvironment env, MonitorDisplay consoleOut, WimnetProgressMeter meter) throws Exception {
		// The parameter is lowercased before Enum.valueOf, so "Start" matches start; an unknown
		// word throws IllegalArgumentException before anything is changed.
		ControlDataloaderInstruction instruction = ControlDataloaderInstruction.valueOf(command.getParam(0).toLowerCase());
		DataLoader dataLoader = super.getService().getDataloader();
		Object result = null;
		switch (instruction) {
			case start:
				// With only the instruction, the whole loader schedule is switched and no data
				// source status changes; with a second parameter, only that data source is set
				// active and the schedule is left alone.
				if (command.numberOfParams()==1) {
					dataLoader.updateSchedule(true);
				} else {
					DataSource ds = dataLoader.getDataSourceFromDescription(command.getParam(1));
					_ToggleDatasourceStatus toggle = new _ToggleDatasourceStatus();
					toggle.doProcess(env.getUser(), ds.getName(), DataSourceProperties.DSStatus.active);
				}
				break;
			case stop:
				// Mirrors start: one parameter stops the schedule, two set only the named data
				// source to stopped.
				if (command.numberOfParams()==1) {
					dataLoader.updateSchedule(false);
				} else {
					DataSource ds = dataLoader.getDataSourceFromDescription(command.getParam(1));
					_ToggleDatasourceStatus toggle = new _ToggleDatasourceStatus();
					toggle.doProcess(env.getUser(), ds.getName(), DataSourceProperties.DSStatus.stopped);
				}
				break;
			case alloff:
				result = dataLoader.switchOffAllActiveDatasources();
				break;
			case yearon:
				// The year variable is declared here but its scope is the whole switch block, so
				// yeararchive below reuses it and must assign it again.
				int year = command.getParamAsInt(1);
				result = dataLoader.switchOnYear(year);
				break;
			case yeararchive:
				year = command.getParamAsInt(1);
				result = dataLoader.archiveYear(year);
				break;
			case deletecache:
				// With no second parameter every data source's stats summary is reloaded;
				// otherwise the single data source is looked up by name or description through
				// getDatasource.
				if (command.numberOfParams()==1) {
					dataLoader.reloadStatsSummary();
				} else {
					DataSource ds = getDatasource(command.getParam(1));
					ds.reloadStatsSummary();
				}
				break;
			case deleteds:
				deleteDS(command.getParam(1));
				break;
			case deletesdef:
				deleteSDEF(command.getParam(1));
				break;
			case dsrollyear:
				String dsDesc = command.getParam(1);
				DataSource ds = dataLoader.getDataSourceFromDescription(dsDesc);
				// These checks only print warnings and break, so the command still completes; for
				// example, a data source with year 2014 passes and is rolled to 2015, while one
				// with year 1985 is refused here before rollDatasourceYear's own checks.
				if (ds==null) {
					consoleOut.printWarning("Data source not found from description: '" + dsDesc + "'");
				} else if (ds.getProps().getYear() < 1990) {
					consoleOut.printWarning("Data source year is too old: '" + ds.getProps().getYear() + "'");
				} else {
					int nextYear = ds.getProps().getYear() + 1;
					rollDatasourceYear(env.getUser(), ds.getProps(), nextYear);
				}
				break;
			case dsgrouprollyear:
				// The group description is parameter 1 and the source year is parameter 2; only
				// members whose year equals that source year are rolled, each to sourceYear+1, so
				// with 2015 a 2015 member becomes 2016 and a 2014 member is skipped.
				int sourceYear = command.getParamAsInt(2);
				List<DataSource> datasources = dataLoader.getGroups().getDatasources(command.getParam(1));
				for (DataSource datasource : datasources) {
					// A failure on one data source is printed as a warning with its description,
					// and the loop goes on to the rest of the group.
					try {
						if (datasource.getProps().getYear()==sourceYear) {
							rollDatasourceYear(env.getUser(), datasource.getProps(), sourceYear+1);
						}
					} catch (Exception ex) {
						consoleOut.printWarning(datasource.getProps().getDescription() + ": " + ex.getMessage());
					}
				}
				break;
			case newdsgroup:
				dataLoader.getGroups().add(command.getParam(1));
				break;
			case deldsgroup:
				dataLoader.getGroups().remove(command.getParam(1));
				break;
			case dsgroupon:
				dataLoader.getGroups().switchActive(command.getParam(1), true);
				break;
			case dsgroupoff:
				dataLoader.getGroups().switchActive(command.getParam(1), false);
				break;
			case createsf:
				// Reuses the ds variable declared in the dsrollyear case, which shares the switch
				// block's scope.
				ds = dataLoader.getDataSourceFromDescription(command.getParam(1));
				_NewDS delegate = new _NewDS();
				delegate.createDir(ds.getProps().getSourceFolder());
				break;
		}
		// The result object becomes text through toString; null stays null.
		return result==null ? null : result.toString();
	}


	/**
	 * Looks the data source up by description, calls the not-found helper when nothing matches,
	 * then removes it by its internal name.
	 */
	private void deleteDS(String desc) throws Exception {
		DataSource ds = super.getService().getDataloader().getDataSourceFromDescription(desc);
		if (ds==null) {
			ThrowWimnetException.dataSourceNotFoundException(desc);
		}
		getService().getDataloader().removeDataSource(ds.getName());
	}
	
	/**
	 * Removes the data source's shutdown error file; if the file is already gone, File.delete just
	 * returns false, which is not checked.
	 */
	private void deleteSDEF(String desc) throws Exception {
		DataSource ds = super.getService().getDataloader().getDataSourceFromDescription(desc);
		if (ds==null) {
			ThrowWimnetException.dataSourceNotFoundException(desc);
		}
		ds.getShutdownErrorFile().delete();
	}
	
	/**
	 * Tries an exact lookup by name first; any exception from it is taken as "not found by name"
	 * and the string is tried again as a description.
	 */
	private DataSource getDatasource(String nameOrDesc) throws Exception {
		try {
			return super.getService().getDataloader().getDataSource(nameOrDesc);
		} catch (Exception ex) {
			DataSource value = super.getService().getDataloader().getDataSourceFromDescription(nameOrDesc);
			if (value==null) {
				ThrowWimnetException.dataSourceNotFoundException(nameOrDesc);
			}
			return value;
		}
	}
	
	/**
	 * Checks run in order and each one calls throwException: the data source must not be archived,
	 * must hold continuous data, and must be no more than three years older than the current year.
	 * In current year Y, year Y-3 passes and Y-4 is refused.
	 */
	private void rollDatasourceYear(User user, DataSourceProperties existingProps, int nextYear) throws Exception {
		if (existingProps.isArchived()) {
			super.throwException("Data source is archived", existingProps);
		}
		if (!existingProps.isPermData()) {
			super.throwException("Data source does not refer to continuous data", existingProps);
		}
		if (existingProps.getYear() < TimeUtils.currentYear()-3) {
			super.throwException("Data source is too old", existingProps);
		}
		
		// The year must appear as text in both the description and the absolute source folder
		// path, because the new description is made by replacing that text.
		String existingYearString = Integer.toString(existingProps.getYear());
		if (!existingProps.getDescription().contains(existingYearString)) {
			super.throwException("Data source description does not contain the year " + existingYearString, existingProps);
		}
		if (!existingProps.getSourceFolder().getAbsolutePath().contains(existingYearString)) {
			super.throwException("Data source 'source folder' does not contain the year " + existingYearString, existingProps);
		}
		
		String nextYearString = Integer.toString(nextYear);
		// The new id comes from the loader for the target year and the same decoder, so it does
		// not clash with the existing one.
		String dsNewName = getService().getDataloader().createUniqueDSId(nextYear, existingProps.getDecoder());
		// Every occurrence of the old year is replaced, e.g. "ACR 2011" rolled to 2012 becomes
		// "ACR 2012".
		String newDesc = StringTool.replaceAll(existingProps.getDescription(), existingYearString, nextYearString);
		DataSourceProperties newProps = existingProps.clone(dsNewName);
		
		newProps.setDescription(newDesc);
		newProps.setYear(nextYear);
		
		TrafficServerDirectoryOffset tsdlOld = existingProps.getTSDL();
		// The new source folder is derived from the directory offset with the year swapped, not by
		// editing the path string checked above.
		TrafficServerDirectoryOffset tsdl = tsdlOld.replaceYear(existingProps.getYear(), nextYear);
		newProps.setSourceFolder(tsdl);
		
		_NewDS newDS = new _NewDS();
		newDS.doProcess(newProps, true, true /*modeTriggered*/);
	}

	@Override
	public void printHelpUsage(User user, MonitorDisplay out) {
		out.printCommandSyntax(getCommand(),"instruction[,dsparam]");
		out.printHelpParameter("instruction", ParamRequiredStatus.always, "Must be one of the options", null, ControlDataloaderInstruction.values());
		out.printHelpParameter("dsparam", ParamRequiredStatus.depends, "The parameter that applies to the selected instruction");
		
		out.printExample(getCommand(), ControlDataloaderInstruction.start.getId(),"Starts the data loader", "This does not change the status of any data source");
		out.printExample(getCommand(), ControlDataloaderInstruction.start.getId() + ",ACR 2011","Switches on the data source 'ACR 2011'", null);
		out.printExample(getCommand(), ControlDataloaderInstruction.alloff.getId(),"Switches off all data sources that are currently on", "This does not stop the data loader");
		// Concatenating the enum constant uses its name, the same text getId returns.
		out.printExample(getCommand(), ControlDataloaderInstruction.yearon + ",2011","Switches on all data sources that are assigned to 2011, and switches off any others that are currently on", "This does not start the data loader");
		out.printExample(getCommand(), ControlDataloaderInstruction.yeararchive + ",2011","Archives all data sources that are assigned to 2011", null);
		out.printExample(getCommand(), ControlDataloaderInstruction.deletecache + ",My Datasource","Deletes the report cache of the 'My Datasource' data source",null);
		out.printExample(getCommand(), ControlDataloaderInstruction.dsrollyear + ",My Datasource", "Clones 'My Datasource' data source to the current year", null);
		out.printExample(getCommand(), ControlDataloaderInstruction.dsgrouprollyear + ",Northern Region,2015", "Clones all datasources in 'Northern Region' group from 2015 to the current year", null);
	}

	/**
	 * Each constant's name is the instruction word typed on the command line, matched after
	 * lowercasing; the description and parameter texts are only used in help output, and
	 * dsgrouprollyear alone has a second parameter text.
	 */
	enum ControlDataloaderInstruction implements NameDescriptionInterface {
		start("Starts the dataloader or a selected data source", "Optional. To start one data source only, set 'dsparam' to a data source description"),
		stop("Stops the dataloader or a selected data source", "Optional. To stop one data source only, set 'dsparam' to a data source description"),
		alloff("Switches OFF all data sources that are currently on", null),
		yearon("Switches ON all data sources for the given year","A year"),
		yeararchive("Archives all data sources for the given year","A year"),
		deletecache("Deletes the report cache of all data sources or a selected data source", "Optional. To delete one data source cache only, set 'dsparam' to a data source description"),
		deleteds("Deletes a data source", "Datasource description"),
		deletesdef("Deletes a shut down error file", "Datasource description"),
		dsrollyear("Creates a continuous datasource and advances its year", "Datasource description"),
		dsgrouprollyear("Rolls all continuous datasources in a datasource group for a selected source year", "Description of the datasource group", "A year to roll forwards"),
		newdsgroup("Creates a data source group", "Description of the datasource group"),
		deldsgroup("Removes a data source group", "Description of the datasource group"),
		dsgroupon("Switches on all data sources in the given data source group","Description of the datasource group"),
		dsgroupoff("Switches off all data sources in the given data source group","Description of the datasource group"),
		createsf("Recreates a datasource's source folder", "Datasource description");

		private String desc;
		private String dsParam1Info;
		private String dsParam2Info;
		
		/**
		 * Two-argument form for instructions with at most one parameter; the second parameter text
		 * stays null and is left out of the description.
		 */
		ControlDataloaderInstruction(String desc, String dsParam1Info) {
			this(desc, dsParam1Info, null);
		}
		
		ControlDataloaderInstruction(String desc, String dsParam1Info, String dsParam2Info) {
			this.desc = desc;
			this.dsParam1Info = dsParam1Info;
			this.dsParam2Info = dsParam2Info;
		}
		
		@Override
		public String getId() {
			return super.name();
		}

		@Override
		public String getDescription() {
			// Builds the help text by appending each non-null parameter text, e.g. yearon gives
			// "Switches ON all data sources for the given year. 'dsparam': A year", while alloff
			// gives only its description.
			StringBuilder sb = new StringBuilder(desc);
			if (dsParam1Info != null) {
				sb.append(". 'dsparam': ");
				sb.append(dsParam1Info);
			}
			if (dsParam2Info != null) {
				sb.append(". 'dsparam2': ");
				sb.append(dsParam2Info);
			}
			return sb.toString();
		}
	}
	
}
