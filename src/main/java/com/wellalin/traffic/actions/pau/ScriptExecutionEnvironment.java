/*
 * Holds the per-run state that PAU commands share: a map of named variables whose names ignore
 * case, run counters, the last result or error, a stop flag and a cache of per-command transaction
 * items. getVariable answers the built-in VariableCode names from live state, such as the
 * formatter, counters, user, service and log file. Any other name is read from the map.
 * setVariable sends UNITS to a new UnitFormatter and stores every other name in the map. The
 * logging flags are kept as "true"/"false" strings in that map, with boolean getters and setters
 * around them. Commands register items with addToCommandTxnCache, and closeTxn later closes every
 * registered item, passing any failure to a handler that the caller supplies.
 */
package com.wellalin.traffic.actions.pau;

import bias.security.User;

import com.wellalin.traffic.UnitFormatter;
import com.wellalin.traffic.WimnetServiceImpl;
import com.wellalin.traffic.WimnetWebHelper;
import com.wellalin.traffic.actions.pau.ui.LogFileMonitor;
import com.wellalin.traffic.common.NameDescriptionInterface;
import com.wellalin.traffic.common.TimeUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Maintains the current context for script execution
 * 
 */
public class ScriptExecutionEnvironment {
  
  /**
   * Keys are stored upper-cased by setVariable and looked up upper-cased, so "log_echo" and
   * "LOG_ECHO" are the same entry.
   */
  private HashMap<String, String> variables = new HashMap<String, String>();
  

  /**
   * Holds one item per command name, so a second add for the same command replaces the first;
   * closeTxn does not empty it.
   */
  private HashMap<String, CommandTxnCacheItem> commandCache = new HashMap<String, CommandTxnCacheItem>();
  
  
  private User user;
  private UnitFormatter uf;
  private MonitorDisplay out;
  public final boolean isScript;
  
  /**
   * LOG_ERROR_TRACE and LOG_ECHO start as "true". LOG_TIMES is left unset, so getLogTimes reads
   * the "" default and Boolean.parseBoolean turns that into false.
   */
  public ScriptExecutionEnvironment(boolean isScript, MonitorDisplay monitor, User user) throws Exception {
    this.out = monitor;
    this.user = user;
    this.isScript = isScript;
    
    this.uf = UnitFormatter.create(user);
    
    
    this.setDumpStackTrace(true);
    this.setEchoCommands(true);
    
  }
  
  
  /**
   * Returns null unless this run is a script and the monitor is a LogFileMonitor; the LOG_FILE
   * variable reads its path through here.
   */
  public File getScriptLogFile() {
    if (!this.isScript) {
      return null;
    }
    
    if (this.out instanceof LogFileMonitor) {
      LogFileMonitor lfm = (LogFileMonitor)this.out;
      
      return lfm.getFile();
    }
    return null;
  }
  
  
  public User getUser() {
    return user;
  }
  public final WimnetServiceImpl getService() {
    return WimnetWebHelper.getWimnetService();
  }
  
  
  // LOG_ERROR_TRACE
  public boolean getDumpStackTrace() {
    // parseBoolean ignores case and treats any other text, including "", as false, so setting this
    // variable to "yes" turns traces off.
    return Boolean.parseBoolean(this.getVariable(VariableCode.LOG_ERROR_TRACE.name()));
  }
  public void setDumpStackTrace(boolean value) {
    this.setVariable(VariableCode.LOG_ERROR_TRACE.name(), Boolean.toString(value));
  }
  
  
  
  /**
   * Read inverted by doStationBackup and reported as OVERRIDE_BACKUPS; it is a field, not a map
   * entry, so setVariable with that name leaves it unchanged.
   */
  public boolean overrideStationBackup = false;
  
  
  public boolean doStationBackup() {
    return !this.overrideStationBackup;
  }
  

  // Error count
  public boolean payAttentionToErrors = false;
  /**
   * This is the threshold used by excessiveErrors; with the default of 0, that check is true from
   * the start, because 0 >= 0.
   */
  public int scriptErrorsBeforeExit = 0;
  public int numberOfErrors = 0;
  
  /**
   * Counts non-comment operations only; getOperationCount and OP_COUNT both return it.
   */
  private int opId = 0;
  private int numberOfComments = 0;
  
  private String lastResult;
  private Exception lastError;
  
  private String stopMessage;
  
  
  // LOG_ECHO
  public boolean getEchoCommands() {
    return Boolean.parseBoolean(this.getVariable(VariableCode.LOG_ECHO.name()));
  }
  public void setEchoCommands(boolean value) {
    this.setVariable(VariableCode.LOG_ECHO.name(), Boolean.toString(value));
  }
  

  // LOG_TIMES
  public boolean getLogTimes() {
    return Boolean.parseBoolean(this.getVariable(VariableCode.LOG_TIMES.name()));
  }
  public void setLogTimes(boolean value) {
    this.setVariable(VariableCode.LOG_TIMES.name(), Boolean.toString(value));
  }
  
  
  /**
   * The two setLastResult overloads keep the value and the error exclusive of each other.
   * clearLastResult resets only the value, so lastResultHadError still reports an earlier
   * exception after it.
   */
  public void setLastResult(Exception e) {
    this.lastError = e;
    this.lastResult = null;
  }
  public void setLastResult(String value) {
    this.lastResult = value;
    this.lastError = null;
  }
  public void clearLastResult() {
    this.lastResult = null;
  }
  public String getLastResult() {
    return this.lastResult;
  }
  public boolean lastResultHadError() {
    return this.lastError != null;
  }

  
  /**
   * Example: with scriptErrorsBeforeExit 3, this gives false at 0 to 2 errors and true from 3
   * onward.
   */
  public boolean excessiveErrors() {
    return this.numberOfErrors >= this.scriptErrorsBeforeExit;
  }
  
  
  public void addOperation(boolean isComment) {
    if (isComment) {
      this.numberOfComments ++;
    } else {
      this.opId++;
    }
  }
  public int getOperationCount() {
    return this.opId;
  }
  public MonitorDisplay getMonitor() {
    return  this.out;
  }
  
  
  /**
   * Items are closed one by one; if one close throws, handler.handleError gets that item and the
   * exception, and the loop goes on to the rest.
   */
  public void closeTxn (CommandTxnErrorHandler handler) {
    Iterator<CommandTxnCacheItem> it = this.commandCache.values().iterator();
    while (it.hasNext()) {
      CommandTxnCacheItem cc = it.next();
      try {
        cc.close(handler);
      }
      catch (Exception ex) {
        handler.handleError(cc, ex);
      }
    }
  }
  
  
  /**
   * Nothing in this class clears shouldStop, so once stopped the environment stays stopped.
   */
  public void stop(String message) {
    this.shouldStop = true;
    this.stopMessage = message;
  }
  
  
  private boolean shouldStop = false;
  public boolean shouldStop() {
    return this.shouldStop;
  }
  public String getStopMessage() {
    return this.stopMessage;
  }
  
  
  public UnitFormatter getUnits() {
    return this.uf;
  }
  
  
  /**
   * UNITS, in any case, rebuilds the formatter with UnitFormatter.create("en", value) and is not
   * stored. Any other name is stored upper-cased, including read-only codes, whose stored value
   * getVariable never returns because the switch answers them first.
   */
  public void setVariable(String varName, String varValue) {
    if (varName.equalsIgnoreCase(VariableCode.UNITS.name())) {
      this.uf = UnitFormatter.create ("en", varValue);
    } else {
      this.variables.put(varName.toUpperCase(), varValue);
    }
  }
  
  
  public String getVariable(String varName) {
    return this.getVariable(varName, "");
  }
  
  
  /**
   * Built-in codes are resolved first. The computed ones ignore defaultValue, so LAST_RESULT and
   * LOG_FILE can return null. The LOG_ flags have no case and fall through to the map, as do
   * unknown names. SEQUENCE asks the service for a new unique id on every read.
   */
  public String getVariable(String varName, String defaultValue) {
    VariableCode code = VariableCode.fromString(varName);
    if (code != null) { 
      switch (code) {
        case UNITS:
          return this.uf.toString();
        case LAST_RESULT:
          return this.lastResult;
        case CURRENT_TIME:
          return Long.toString(TimeUtils.now(true));
        case CURRENT_USER:
          return this.user.getName();
        case SEQUENCE:
          return Long.toString(this.getService().uniqueId());
        case ERROR_COUNT:
          return Integer.toString(this.numberOfErrors);
        case COMMENT_COUNT:
          return Integer.toString(this.numberOfComments);
        case OP_COUNT:
          return Integer.toString(this.opId);
        case LOG_FILE:
          File logFile = this.getScriptLogFile();
          return logFile != null ? logFile.getAbsolutePath() : null;
        case OVERRIDE_BACKUPS:
          return  Boolean.toString(this.overrideStationBackup);
          
      }
    }
    
    String value = this.variables.get(varName.toUpperCase());
    return value != null ? value : defaultValue;
  }
  
  
  public enum VariableCode implements NameDescriptionInterface {
    UNITS("The units being used (for some but not all commands)", true),
    LAST_RESULT("The value of the last operation", false),
    CURRENT_TIME("The current time as a Long", false),
    CURRENT_USER("The name of the current user", false),
    SEQUENCE("A Long value gauranteed to be unique", false),
    ERROR_COUNT("The current number of errors", false),
    COMMENT_COUNT("The current number of comments found in the script file", false),
    OP_COUNT("The current number of commands found in the script file, not including comments", false),
    LOG_FILE("The current PAU script log file", false),
    LOG_ERROR_TRACE("Whether to write out the stack trace in the log file when there is an error. Setting this to false can reduce the size of a log file", true),
    LOG_ECHO("Whether to echo the command line in the log file", true),
    LOG_TIMES("Whether to print the current time after each command completes. This allows you to see how long commands ran for", true),
    OVERRIDE_BACKUPS("Whether to override backup of station records", false);
    
    private boolean canSet;
    private String desc;
    private VariableCode(String d, boolean canSet) {
      this.desc = d;
      this.canSet = canSet;
    }
    /**
     * The settable codes are UNITS and the three LOG_ flags, each of which setVariable handles or
     * stores in the map; every other code is computed.
     */
    public boolean isReadOnly() {
      return !this.canSet;
    }
    
    /**
     * valueOf throws for unknown names; the throw is turned into null so that getVariable treats
     * the name as a plain variable.
     */
    public static VariableCode fromString(String str) {
      try {
        return VariableCode.valueOf(str.toUpperCase());
      }
      catch (Exception ex) {
        return null;
      }
    }

    @Override
    public String getDescription() {
      return this.desc;
    }
    @Override
    public String getId() {
      return this.name();
    }

  }

  
  
  
  public interface CommandTxnCacheItem {
    WellalinSystemCommand getCommand();
    
    void close(CommandTxnErrorHandler handler) throws Exception;
    
  }
  

  public interface CommandTxnErrorHandler {
    void handleError(CommandTxnCacheItem cic, Exception ex);
  }
  
  /**
   * Keyed by the command's getCommand() string, which getCommandTxnCacheItem uses for lookup.
   */
  public void addToCommandTxnCache(CommandTxnCacheItem ct) {
    this.commandCache.put(ct.getCommand().getCommand(), ct);
  }
  public CommandTxnCacheItem getCommandTxnCacheItem(WellalinSystemCommand cmd) {
    return this.commandCache.get(cmd.getCommand());
  }
  
  /**
   * The name is a fresh service unique id, a dot and ext, inside the user's "pau" folder; building
   * the File object does not create the file on disk.
   */
  public File createTempFile(String ext) throws Exception {
    return new File(this.getTempFolder(), this.getService().uniqueId() + "." + ext);
  }
  /**
   * Resolved on each call through makeUserReportFolder for this user with the "pau" argument.
   */
  public File getTempFolder() throws Exception {
    return this.getService().getConfiguration().makeUserReportFolder(this.user, "pau", null).reportToFolder;
  }
  


}
