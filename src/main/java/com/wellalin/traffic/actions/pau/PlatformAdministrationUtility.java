package com.wellalin.traffic.actions.pau;

import bias.security.User;

import com.wellalin.traffic.Configuration;
import com.wellalin.traffic.TrafficServerLicense;
import com.wellalin.traffic.UserPreferences;
import com.wellalin.traffic.WimnetException;
import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.WimnetServiceImpl;
import com.wellalin.traffic.WimnetWebHelper;
import com.wellalin.traffic.actions.PAUCommandFactory;
import com.wellalin.traffic.actions.pau.ui.LogFileMonitor;
import com.wellalin.traffic.actions.pau.ui.MonitorFactory;
import com.wellalin.traffic.balancing.actions.ManageTrafficBalancingRules;
import com.wellalin.traffic.sectioncomp.pau.ComputeSegments;
import com.wellalin.traffic.sectioncomp.pau.CopySegmentsCurrentToAll;
import com.wellalin.traffic.sectioncomp.pau.CreateSegmentCurrent;
import com.wellalin.traffic.sectioncomp.pau.DeleteBatchData;
import com.wellalin.traffic.sectioncomp.pau.EditSegmentCurrent;
import com.wellalin.traffic.sectioncomp.pau.EditSegmentHistory;
import com.wellalin.traffic.sectioncomp.pau.ExportSegments;
import com.wellalin.traffic.sectioncomp.pau.ImportSegments;
import com.wellalin.traffic.sectioncomp.pau.SegmentAttach;
import com.wellalin.traffic.sectioncomp.pau.SegmentFinder;
import com.wellalin.traffic.sectioncomp.pau.VerifySegments;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;

/**
 * The platform administration utility (PAU): the administration console of the server. It holds
 * the administration commands ({@link WellalinSystemCommand}) by name, the built-in ones and
 * those of each customization or feature pack given through its {@link PAUCommandFactory}, and
 * runs them one line at a time, from the console or from a script file.
 * <p>
 * A command line is the command name, a space, then its parameters separated by commas (see
 * {@link PAUCommandStructure}). The line "help" lists the commands, "help command" prints the
 * help of a command.
 * <p>
 * Script files ("name.pau") are kept in the PAU directory with their output ("name.txt"), and can
 * be searched afterwards.
 */
public class PlatformAdministrationUtility {

	/** The console line that prints help. */
	private static final String HELP = "help";

	private static final String SCRIPT_EXTENSION = ".pau";

	private WimnetServiceImpl service;

	/** The commands by lower case name. */
	private final TreeMap<String, WellalinSystemCommand> commands = new TreeMap<String, WellalinSystemCommand>();

	/**
	 * Registers the built-in commands.
	 */
	public void init(WimnetServiceImpl svc) throws Exception {
		// Set before anything else; meters and the PAU directory come from the service.
		this.service = svc;
		register(new AddActionResource());
		register(new AddADT());
		register(new AddChatRoom());
		register(new AddDailyFilesToGlobalSC());
		register(new AddDSFilesToRelay());
		register(new AddLocation());
		register(new AddPermissionsResource());
		register(new AddPhotoFilesToRelay());
		register(new AddPub());
		register(new AddPubGC());
		register(new AddPubMonth());
		register(new AddPubRange());
		register(new AddResource());
		register(new AddRoute());
		register(new AddStationRelationship());
		register(new AddUrbanArea());
		register(new AddUserGroup());
		register(new AddVehicleGroups());
		register(new AdjustMasses());
		register(new AirStrike());
		register(new Archive());
		register(new AssertCondition());
		register(new AssignStationGroup());
		register(new AssignSurveyCycle());
		register(new AssignUserToUserGroup());
		register(new BackFillTally());
		register(new BPAInstall());
		register(new CalculateGrowthFactors());
		register(new CalculatePHVDHV());
		register(new CalculateWIMAnnualStatsAU());
		register(new CameraAdd());
		register(new CameraIndex());
		register(new CameraRemove());
		register(new ChangeStationFromStatsToVBV());
		register(new ClearVehicleTags());
		register(new CloneStation());
		register(new CollapseStation());
		register(new CombinePubStat());
		register(new CompileQCFilterReport());
		register(new ComputeFutureAADT());
		register(new ComputeHPMSMissing());
		register(new ComputeSDFactors());
		register(new ComputeSegments());
		register(new ComputeSpeedStats());
		register(new ControlDataloader());
		register(new CopyPubStat());
		register(new CopySegmentsCurrentToAll());
		register(new CreateDatasource());
		register(new CreatePhysicalStationByJoining());
		register(new CreateSegmentCurrent());
		register(new CreateStation());
		register(new CreateStationGroup());
		register(new CreateTimeFilter());
		register(new CreateVirtualStationByJoining());
		register(new CustomLinkAdd());
		register(new DatabaseStats());
		register(new DatasourceLoadGCFile());
		register(new DaysOfWeekPerMonth());
		register(new DBTableExtract());
		register(new DeArchive());
		register(new DeArchiveXML());
		register(new DeleteActionResource());
		register(new DeleteBatchData());
		register(new DeleteComputationErrorGroups());
		register(new DeleteContentFile());
		register(new DeleteEmptyPubJobs());
		register(new DeleteFactorTable());
		register(new DeleteFile());
		register(new DeleteLocation());
		register(new DeletePublicaton());
		register(new DeleteRawData());
		register(new DeleteResource());
		register(new DeleteStation());
		register(new DeleteStationGroup());
		register(new DeleteStationImportWizard());
		register(new DeleteStationRelationship());
		register(new DeleteTimeFilter());
		register(new ECMFileAnalysis());
		register(new EditAnnualStatsRules());
		register(new EditFileComment());
		register(new EditRawFile());
		register(new EditSegmentCurrent());
		register(new EditSegmentHistory());
		register(new ExecOS());
		register(new ExecPAUInternal());
		register(new ExportSegments());
		register(new FindDuplicateVehicles());
		register(new ForEach());
		register(new GCFileAnalysis());
		register(new GetStationProperty());
		register(new GPSConvert());
		register(new ImportSegments());
		register(new LoadNewDatasources());
		register(new LTPPFileAnalysis());
		register(new MakeStationGroupPublic());
		register(new ManageGCUser());
		register(new ManageTrafficBalancingRules());
		register(new MEPDGOperations());
		register(new MergeStationGroup());
		register(new Messages());
		register(new MoveDSFile());
		register(new NewFactorTable());
		register(new NewSurveyContract());
		register(new NewSurveyCount());
		register(new OpenDB_AddIntersection());
		register(new PATRAudit());
		register(new PAUSearch());
		register(new PeekFileAnalysis());
		register(new PubsClusterStats());
		register(new PubsDefineAdHocStatistic());
		register(new PubsEditLaneData());
		register(new PubsFindZeros());
		register(new QCStations());
		register(new QuarantineRawFile());
		register(new ReadStationsFromDatasource());
		register(new RebuildArcSiteGroupList());
		register(new RebuildPermissions());
		register(new ReclassifyAxleGroups());
		register(new RegisterExtension());
		register(new RegisterScreen());
		register(new RelaySinc());
		register(new RemoveOrphanRecords());
		register(new RemoveStationsFromGroup());
		register(new ReportTemplateExec());
		register(new RolloverFactors());
		register(new RoundPublications());
		register(new RTCFileAnalysis());
		register(new RunQCForPermanents());
		register(new RunQCForWIM());
		register(new SegmentAttach());
		register(new SegmentFinder());
		register(new SendMessage());
		register(new SetCityStats());
		register(new SetCoBrandPartnerProperty());
		register(new SetFactor());
		register(new SetRegionStats());
		register(new SetStationGroup());
		register(new SetStationProperty());
		register(new SetStationRegion());
		register(new SetStationWizardProperty());
		register(new SetTimeFilterBySurveyStatus());
		register(new SetVariable());
		register(new SetVehicleClassData());
		register(new ShiftTimesByFileId());
		register(new ShowActivityMonitor());
		register(new ShowArchive());
		register(new ShowDatasources());
		register(new ShowGroup());
		register(new ShowGroups());
		register(new ShowPubJobs());
		register(new ShowRegions());
		register(new ShowStation());
		register(new ShowTally());
		register(new ShowVehicle());
		register(new ShowVehicleStats());
		register(new StationContent());
		register(new StationCopyProp());
		register(new StationFileConverter());
		register(new StationFinder());
		register(new StationQCParams());
		register(new StationWizardPropertyAction());
		register(new StoreAdHocReportDefinition());
		register(new SurveyAudit());
		register(new SurveyBindFile());
		register(new SurveyChangeState());
		register(new SurveyDelete());
		register(new SurveyInvocing());
		register(new SurveyInvoicing());
		register(new SurveyRandomize());
		register(new SurveySequence());
		register(new SurveySetNote());
		register(new SurveyUnbindFile());
		register(new SurveyUpdateSetProperty());
		register(new TIDAdd());
		register(new TIDDelete());
		register(new TIDList());
		register(new TidyStationData());
		register(new TidyStationField());
		register(new TimeFilterAddition());
		register(new TimeFilterFixDuplicates());
		register(new TimeFilterUpdate());
		register(new TimeFilterUpdate2());
		register(new TirtlFileAnalysis());
		register(new UnloadDatasource());
		register(new UnloadFile());
		register(new UpdateProgramOption());
		register(new UpdateProgramOptionESRILayer());
		register(new UpdateStationId());
		register(new VerifySegments());
		register(new Version());
		register(new VersionCreateRestorePoint());
		register(new VersionDiff());
		register(new VersionSearch());
		register(new ViperFileAnalysis());
		register(new WizardNewClient());
	}

	private void register(WellalinSystemCommand command) {
		// Locale.ROOT keeps lower-casing independent of the server's locale (e.g. the Turkish
		// dotless i). A later command of the same name replaces the earlier one.
		commands.put(command.getCommand().toLowerCase(Locale.ROOT), command);
	}

	/**
	 * Makes the PAU directory, where scripts and their output are kept.
	 */
	public void start() throws Exception {
		// The result is not checked; a folder that already exists is fine.
		getLogDir().mkdirs();
	}

	/**
	 * Registers the commands of a customization or feature pack. A command with the name of one
	 * already registered replaces it. A factory or command that fails is added to errors, and the
	 * other commands are still registered. A factory that lists no class names (null) adds none.
	 */
	public void initFeatureCommands(PAUCommandFactory factory, Configuration config, TrafficServerLicense license, List<Exception> errors) {
		try {
			// A factory whose init fails registers none of its commands.
			factory.init(config, license);
		} catch (Exception ex) {
			errors.add(ex);
			return;
		}
		List<String> classNames = factory.getClassnames();
		if (classNames == null) {
			return;
		}
		for (String className : classNames) {
			try {
				// Each class needs a public no-argument constructor; a class that is not a
				// WellalinSystemCommand fails the cast and is reported like any other failure.
				WellalinSystemCommand command = (WellalinSystemCommand) Class.forName(className).getDeclaredConstructor().newInstance();
				// Set before registering, so the command knows its factory from its first use.
				command.setFactory(factory);
				register(command);
			} catch (Exception ex) {
				errors.add(new Exception("Command " + className + " of " + factory.getId() + " cannot be loaded", ex));
			}
		}
	}

	/**
	 * @return the command of the name, ignoring case, or null if there is none
	 */
	private WellalinSystemCommand getCommand(String name) {
		return name != null ? commands.get(name.toLowerCase(Locale.ROOT)) : null;
	}

	/**
	 * Runs one command line on the console.
	 *
	 * @param command the name of the command, or "help"
	 * @param params the parameters of the command, separated by commas; may be null
	 * @param monitorType how the output is written, see {@link MonitorFactory.MonitorType}
	 * @param showMessage true to write the start and end of the console page around the output
	 * @param out where the output is written
	 */
	public void doProcess(String command, String params, String monitorType, boolean showMessage, User user, PrintWriter out) throws Exception {
		MonitorDisplay display = MonitorFactory.create(monitorType, out);
		if (showMessage) {
			display.printStart(new UserPreferences(user));
		}
		ScriptExecutionEnvironment env = new ScriptExecutionEnvironment(false, display, user);
		// The console shows the output only, without the "> line" echo.
		env.setEchoCommands(false);
		WimnetProgressMeter meter = service.newProgressMeter(this, user);
		try {
			// Blank parameters give the bare command; e.g. "showstation" with "a,b" becomes
			// "showstation a,b".
			String line = params != null && params.trim().length() > 0 ? command + " " + params : command;
			execLine(line, env, meter);
			// The console line's transactions are closed at once; execLine catches the command's
			// own errors, so this is reached.
			closeTransactions(env);
		} finally {
			// Completed even when closing the transactions fails, so the meter does not stay
			// running.
			meter.completed();
			if (showMessage) {
				display.printEnd();
			}
		}
	}

	/**
	 * Runs a script file, writing its output to a log file.
	 *
	 * @param scriptErrorsBeforeExit the number of errors that stop the script; less than 1 for no
	 * limit
	 * @return the number of commands run
	 */
	public int runScript(File script, File output, User user, boolean echoCommands, boolean overrideStationBackup, int scriptErrorsBeforeExit, WimnetProgressMeter meter) throws Exception {
		LogFileMonitor display = new LogFileMonitor(output);
		try {
			ScriptExecutionEnvironment env = new ScriptExecutionEnvironment(true, display, user);
			env.setEchoCommands(echoCommands);
			env.overrideStationBackup = overrideStationBackup;
			env.scriptErrorsBeforeExit = scriptErrorsBeforeExit;
			try {
				// Transactions are closed before the log is ended, so their errors still reach the
				// output file.
				return runScript(script, env, meter);
			} finally {
				closeTransactions(env);
			}
		} finally {
			display.printEnd();
		}
	}

	/**
	 * Runs the lines of a script file one by one, in the given environment. Lines starting with
	 * "#" are comments. The script stops when a command asks it to (see
	 * {@link ScriptExecutionEnvironment#stop(String)}), when the meter is interrupted, or when
	 * the environment's number of errors is reached (if that number is above 0). The commands'
	 * transactions are left open: the caller that made the environment closes them once, when its
	 * run ends, so a script run from another ("pauexec") joins the transactions of its caller.
	 *
	 * @return the number of commands run
	 */
	public int runScript(File script, ScriptExecutionEnvironment env, WimnetProgressMeter meter) throws Exception {
		// Recomputed on every run from the limit, so a limit below 1 never stops the script.
		env.payAttentionToErrors = env.scriptErrorsBeforeExit > 0;
		MonitorDisplay display = env.getMonitor();
		// Scripts are read as UTF-8 whatever the platform default.
		BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(script), StandardCharsets.UTF_8));
		try {
			int lineNumber = 0;
			for (String line = reader.readLine(); line != null; line = reader.readLine()) {
				lineNumber++;
				// Checked before each line, so an interrupted script does not run the line it
				// stopped at.
				if (!meter.shouldContinue()) {
					display.printWarning("Script interrupted at line " + lineNumber);
					break;
				}
				meter.action(script.getName(), Integer.toString(lineNumber));
				execLine(line, env, meter);
				// Checked after the line that asked to stop, so that line's work is done.
				if (env.shouldStop()) {
					display.printWarning("Script stopped at line " + lineNumber + ": " + env.getStopMessage());
					break;
				}
				if (env.payAttentionToErrors && env.excessiveErrors()) {
					display.printError("Script stopped at line " + lineNumber + " after " + env.numberOfErrors + " errors");
					break;
				}
			}
		} finally {
			reader.close();
		}
		// Includes the comment lines, which execLine counts too.
		return env.getOperationCount();
	}

	/**
	 * Runs one line of a script or the console. An error is written to the display and counted
	 * in the environment.
	 */
	private void execLine(String line, ScriptExecutionEnvironment env, WimnetProgressMeter meter) {
		PAUCommandStructure cmd = new PAUCommandStructure(line);
		if (cmd.isComment()) {
			// Counted as an operation, marked as a comment.
			env.addOperation(true);
			return;
		}
		if (!cmd.isValid()) {
			// An invalid line is skipped quietly: no echo, no count and no error.
			return;
		}
		MonitorDisplay display = env.getMonitor();
		if (env.getEchoCommands()) {
			display.println("> " + line.trim());
		}
		// Variables are filled in before the help check and the command look-up.
		cmd.initVariables(env);
		try {
			// Help is never counted as an operation and never logged.
			if (cmd.getCommand().equalsIgnoreCase(HELP)) {
				printHelp(cmd, env.getUser(), display);
				return;
			}
			WellalinSystemCommand command = getCommand(cmd.getCommand());
			if (command == null) {
				throw new Exception("Unknown command: " + cmd.getCommand());
			}
			// Counted before running, so a command that fails is still counted.
			env.addOperation(false);
			long start = System.currentTimeMillis();
			command.exec(cmd, display, meter);
			// Only a command that finished without an exception is logged.
			if (command.getInfo().shouldLog) {
				command.log(env.getUser(), command.getCommand(), cmd.getParamsAsString());
			}
			if (env.getLogTimes()) {
				display.println((System.currentTimeMillis() - start) + " ms");
			}
		} catch (Exception ex) {
			// Unknown commands, failed help and failed commands all count as errors; the next line
			// still runs.
			env.numberOfErrors++;
			env.setLastResult(ex);
			// A WimnetException is shown as its interpreted header for the user; otherwise the
			// message, or toString when there is none.
			display.printError(ex instanceof WimnetException ? WimnetWebHelper.getExceptionHandler().interpret(ex, env.getUser()).getHeader()
				: ex.getMessage() != null ? ex.getMessage() : ex.toString());
			if (env.getDumpStackTrace()) {
				for (StackTraceElement e : ex.getStackTrace()) {
					display.println("  at " + e);
				}
			}
		}
	}

	private void closeTransactions(final ScriptExecutionEnvironment env) {
		env.closeTxn(new ScriptExecutionEnvironment.CommandTxnErrorHandler() {
			@Override
			public void handleError(ScriptExecutionEnvironment.CommandTxnCacheItem cic, Exception ex) {
				// Errors closing transactions are counted after the script's own error check, so
				// they never stop it.
				env.numberOfErrors++;
				env.getMonitor().printError(cic.getCommand().getCommand() + ": " + ex.getMessage());
			}
		});
	}

	/**
	 * "help" lists the commands that may be shown to users, with their summaries; "help command"
	 * prints the help of the command, and "help command,topic" its extended help on the topic.
	 */
	private void printHelp(PAUCommandStructure cmd, User user, MonitorDisplay display) throws Exception {
		if (cmd.numberOfParams() == 0) {
			display.printTitle("Commands");
			for (WellalinSystemCommand command : commands.values()) {
				// Hidden commands are left out of the list, but "help name" still prints their
				// help.
				if (command.visibility().isPublicHelp()) {
					display.println(command.getCommand() + " : " + command.getSummaryInformation(user));
				}
			}
			return;
		}
		// Case is ignored, as for running a command.
		WellalinSystemCommand command = getCommand(cmd.getParam(0));
		if (command == null) {
			throw new Exception("Unknown command: " + cmd.getParam(0));
		}
		display.printTitle(command.getCommand());
		display.printSubtitle(command.getSummaryInformation(user));
		if (command.getContextInfo(user) != null) {
			display.println(command.getContextInfo(user));
		}
		command.printHelpUsage(user, display);
		if (cmd.numberOfParams() > 1) {
			command.printExtendedHelpUsage(cmd.getParam(1), user, display);
		}
	}

	/**
	 * @return the directory of scripts and their output
	 */
	public File getLogDir() {
		return service.getConfiguration().getPAUDir();
	}

	/**
	 * @return the output file of a script: its name with ".txt" in place of its extension
	 */
	public File getOutputTXT(File script) {
		return sibling(script, ".txt");
	}

	/**
	 * @return the station backup file of a script: its name with ".xml" in place of its extension
	 */
	public File getOutputStationXML(File script) {
		return sibling(script, ".xml");
	}

	private static File sibling(File file, String extension) {
		String name = file.getName();
		int dot = name.lastIndexOf('.');
		// Only the last extension is replaced: "run.pau" gives "run.txt", "a.b.pau" gives
		// "a.b.txt", "run" gives "run.txt". A leading dot is no extension: ".pau" gives
		// ".pau.txt".
		return new File(file.getParentFile(), (dot > 0 ? name.substring(0, dot) : name) + extension);
	}

	/**
	 * Finds the lines of the scripts in the PAU directory that hold every keyword, newest script
	 * first, and hands them to the listener until it asks to stop.
	 *
	 * @param caseSensitive false to ignore case
	 * @return the number of lines read
	 */
	public int search(String[] keyWords, boolean caseSensitive, PAUScriptSearchListener listener, WimnetProgressMeter meter) throws Exception {
		// The extension is matched ignoring case. Null when the directory cannot be listed.
		File[] scripts = getLogDir().listFiles((dir, name) -> name.toLowerCase(Locale.ROOT).endsWith(SCRIPT_EXTENSION));
		if (scripts == null) {
			return 0;
		}
		// Newest first; Long.compare avoids the overflow of subtracting times.
		Arrays.sort(scripts, (a, b) -> Long.compare(b.lastModified(), a.lastModified()));
		List<String> words = new ArrayList<String>();
		for (String k : keyWords) {
			// Keywords are lower-cased once here, not for every line.
			words.add(caseSensitive ? k : k.toLowerCase(Locale.ROOT));
		}
		int linesRead = 0;
		for (File script : scripts) {
			meter.action("search", script.getName());
			BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(script), StandardCharsets.UTF_8));
			try {
				// Line number within this script, from 1; linesRead counts across all scripts.
				int lineID = 0;
				for (String line = reader.readLine(); line != null; line = reader.readLine()) {
					lineID++;
					linesRead++;
					String text = caseSensitive ? line : line.toLowerCase(Locale.ROOT);
					boolean all = true;
					// With no keywords, or an empty one, every line matches.
					for (String w : words) {
						if (text.indexOf(w) < 0) {
							all = false;
							break;
						}
					}
					// A listener answering false ends the search at once; the count includes the
					// line just found.
					if (all && !listener.found(script, lineID, line)) {
						return linesRead;
					}
				}
			} finally {
				reader.close();
			}
		}
		return linesRead;
	}
}
