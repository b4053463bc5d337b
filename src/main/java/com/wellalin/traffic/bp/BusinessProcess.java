/*
 * Runs one instance of a process definition, executing its tasks in order from currentTaskId and
 * persisting progress so a later object can resume. The constructor loads the instance's
 * properties.xml, which is handed to every task. It then restores task index, status, error and
 * per-task timing from activity.xml via loadCurrentInstance. execute advances through the tasks,
 * stopping when a task asks for input or throws, and calls save after each completed task and once
 * at the end. terminate rolls back through the definition and may delete the instance files.
 */
package com.wellalin.traffic.bp;

import bias.app.log.ApplicationLogger;
import bias.jsp.WebMessageInfo;
import bias.security.User;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.WimnetServiceImpl;
import com.wellalin.traffic.WimnetWebHelper;
import com.wellalin.traffic.common.TimeUtils;
import com.ixnovia.apputils.TProperties;
import com.ixnovia.apputils.TProperty;
import com.ixnovia.io.TPropertiesXMLIO;

import java.io.File;

/**
 * A class representing an instance of a business process definition
 */
public class BusinessProcess {

	/**
	 * Rebuilt on load from the saved summary text, so after a reload it is a plain Exception, not
	 * the original type.
	 */
	public Exception lastError;

	/**
	 * Index of the next task to run; it equals processDef.size() once every task has completed.
	 */
	public int currentTaskId = 0;

	/**
	 * Indexed by task number, with one more slot than there are tasks; entries hold 0 or null
	 * until set.
	 */
	private final TaskTrackingInfo[] taskTracking;

	private ApplicationLogger logger;

	private WimnetServiceImpl service;

	private BusinessProcessStatus status = BusinessProcessStatus.NOT_STARTED;

	private final BusinessProcessDefinition processDef;

	private final String instanceId;

	/**
	 * Captures the most recent task state.
	 */
	private final TProperties props;

	public BusinessProcess(BusinessProcessDefinition def, String instanceId,
			WimnetServiceImpl service) throws Exception {

		this.processDef = def;

		this.service = service;
		this.logger = service.getApplication().getLogger();
		this.instanceId = instanceId;

		// an additional task for initialization
		taskTracking = new TaskTrackingInfo[processDef.size() + 1];
		for (int i = 0; i < taskTracking.length; i++) {
			taskTracking[i] = new TaskTrackingInfo();
		}

		props = TPropertiesXMLIO.loadFromXML(getActivityProperties());

		// checking for stored information about this particular workflow
		loadCurrentInstance();
	}

	private File getActivityProperties() {
		return processDef.getFSS().getActivityProperties(instanceId);
	}

	public String getId() {
		// Name of the instance directory, which the instance ID names.
		return getActivityProperties().getParentFile().getName();
	}

	public final boolean isActive() {
		// Defaults to active when the _active key is absent.
		return props.getProperty("_active", "true").equalsIgnoreCase("true");
	}

	public final void setActive(boolean value) {
		// Changes only the in-memory props; save writes a separate property set that does not
		// include it.
		props.setProperty("_active", value ? "true" : "false");
	}

	public final boolean isPaused() {
		return !isActive();
	}

	/**
	 * Execute the process instance.
	 * 
	 * <p>
	 * The technical substance is to identify the current task to process.
	 * 
	 * <p>
	 * Run the task. Progress, errors or waiting status will be
	 * returned with an object. A completion of the task merely runs the
	 * subsequent step.
	 * 
	 * @throws Exception
	 */
	public final BusinessProcessTask.ProcessTaskData execute(User user,
			String userInput) throws Exception {

		// Only a NOT_STARTED or WAITING_FOR_INPUT instance runs, so a process loaded as ERROR
		// returns null here.
		if (status != BusinessProcessStatus.NOT_STARTED
				&& status != BusinessProcessStatus.WAITING_FOR_INPUT) {
			return null;
		}

		BusinessProcessTask.ProcessTaskData result = null;
		status = BusinessProcessStatus.IN_PROGRESS;
		try {
			WimnetProgressMeter meter = service.newProgressMeter(this, user);
			try {
				// Starting from currentTaskId lets a resumed or input-waiting instance continue
				// where it stopped rather than at the first task.
				while (currentTaskId < processDef.size()) {
					BusinessProcessTask task = processDef
							.getTask(currentTaskId);
					meter.action(getId(), task.getId());

					// Rerunning a waiting task overwrites its start time and user with this
					// attempt's.
					taskTracking[currentTaskId].start(user.getName());
					task.init(getActivityProperties().getParentFile(), props,
							meter, service);

					result = task.execute(userInput);

					// if the process is waiting for user input, stop here
					if (result.processResult == false) {
						// currentTaskId is not advanced, so the next execute call reruns this same
						// task with the new input. With three tasks and task 1 waiting, status
						// becomes WAITING_FOR_INPUT and execute(user, "yes") restarts at task 1.
						status = BusinessProcessStatus.WAITING_FOR_INPUT;
						break;
					}

					// input only applies to the current task
					userInput = null;

					// register completion of task and store status
					taskTracking[currentTaskId].completed = TimeUtils
							.now(true);
					currentTaskId++;

					// Saving after each completed task means a failure in a later task resumes
					// from the next one instead of repeating finished work.
					save();
				}
			} finally {
				meter.completed();
			}
		} catch (Exception ex) {
			// The exception is kept rather than rethrown; the save below writes it to activity.xml
			// and error.txt.
			status = BusinessProcessStatus.ERROR;
			lastError = ex;
		}

		if (status != BusinessProcessStatus.WAITING_FOR_INPUT
				&& status != BusinessProcessStatus.ERROR) {
			// Also reached when no task was left to run, in which case result stays null.
			status = BusinessProcessStatus.COMPLETED;
		}
		save();

		return result;
	}

	/**
	 * Remove the business process
	 */
	public void terminate(boolean keepProcessRecord, boolean rollbackDataChanges)
			throws Exception {
		// Rollback happens before the files are removed.
		if (rollbackDataChanges)
			this.processDef.rollback();

		if (keepProcessRecord == false)
			this.processDef.getFSS().deleteActivity(instanceId);
	}

	public int size() {
		return processDef.size();
	}

	public long getTaskStartDate(int taskIndex) {
		return taskTracking[taskIndex].started;
	}

	public long getTaskFinishDate(int taskIndex) {
		return taskTracking[taskIndex].completed;
	}

	public long getDuration(int taskIndex) {
		return taskTracking[taskIndex].getDuration();
	}

	public String getUser(int taskIndex) {
		return taskTracking[taskIndex].userID;
	}

	public String getTaskDescription(int taskIndex) {
		return this.processDef.getTask(taskIndex).getDescription();
	}

	public BusinessProcessStatus getTaskStatus(int taskIndex) {
		// A zero start time marks a task that has never begun.
		if (!taskTracking[taskIndex].hasStarted())
			return BusinessProcessStatus.NOT_STARTED;

		if (!taskTracking[taskIndex].isCompleted()) {
			// An unfinished task reports ERROR only when the whole process is in error; a task
			// waiting for input shows IN_PROGRESS.
			if (this.status == BusinessProcessStatus.ERROR)
				return BusinessProcessStatus.ERROR;
			return BusinessProcessStatus.IN_PROGRESS;
		}

		return BusinessProcessStatus.COMPLETED;
	}

	public BusinessProcessStatus getStatus() {
		return status;
	}

	public boolean hasStarted() {
		return status != BusinessProcessStatus.NOT_STARTED;
	}

	public boolean isWaitingForUserInput() {
		return status == BusinessProcessStatus.WAITING_FOR_INPUT;
	}

	public boolean hasError() {
		return status == BusinessProcessStatus.ERROR;
	}

	/**
	 * Get the current task if it is waiting for user confirmation, otherwise
	 * null.
	 */
	public BusinessProcessUserConfirmActivity getUserInputTask() {
		if (!isWaitingForUserInput()) {
			return null;
		}

		try {
			BusinessProcessTask task = processDef.getTask(currentTaskId);
			if (task instanceof BusinessProcessUserConfirmActivity == false) {
				return null;
			}

			return (BusinessProcessUserConfirmActivity) task;
		} catch (Exception e) {
			return null;
		}
	}

	public int getCurrentTaskId() {
		return currentTaskId;
	}

	public TProperties getProperties() {
		return props;
	}

	class TaskTrackingInfo {

		public long started;
		public long completed;
		public String userID;

		public void start(String _userID) {
			started = System.currentTimeMillis();
			userID = _userID;
		}

		public boolean isCompleted() {
			// Zero stands for unset, so timestamps are compared with 0 instead of a flag.
			return completed > 0;
		}

		public boolean hasStarted() {
			return started > 0;
		}

		public long getDuration() {
			if (isCompleted()) {
				return this.completed - this.started;
			}
			// Until completion the duration runs up to the current time.
			return System.currentTimeMillis() - started;
		}
	}

	/**
	 * Read metadata for current progress of instance.
	 * 
	 * @return false if no progress has been stored yet
	 * @throws Exception
	 */
	private final boolean loadCurrentInstance() throws Exception {

		File currActivityFile = processDef.getFSS().getCurrentActivity(
				instanceId);
		// Without saved progress the defaults stay: task 0 and NOT_STARTED.
		if (currActivityFile.exists() == false) {
			return false;
		}

		TProperties currActivity = TPropertiesXMLIO
				.loadFromXML(currActivityFile);
		currentTaskId = currActivity.getProperty(
				"current_task", 0);

		// A negative stored index is clamped to the first task.
		if (currentTaskId < 0)
			currentTaskId = 0;

		String _lastError = currActivity.getProperty("error", null);
		if (_lastError != null) {
			lastError = new Exception(_lastError);
		}

		String cs = currActivity.getProperty("current_status",
				BusinessProcessStatus.NOT_STARTED.toString());
		// valueOf throws IllegalArgumentException for an unknown name, which the constructor
		// propagates.
		status = BusinessProcessStatus.valueOf(cs);

		// Missing per-task keys leave the entry at 0 or null, i.e. not started.
		for (int i = 0; i < taskTracking.length; i++) {
			TProperty p = currActivity.getProperty("started_" + i);
			if (p != null) {
				taskTracking[i].started = p.asLong();
				if (taskTracking[i].started > 0) {
				}
			}

			p = currActivity.getProperty("completed_" + i);
			if (p != null) {
				taskTracking[i].completed = p.asLong();
			}

			p = currActivity.getProperty("user_" + i);
			if (p != null) {
				taskTracking[i].userID = p.asString();
			}
		}

		return true;
	}

	public final void save() throws Exception {
		// Builds a fresh property set rather than updating props, keyed as loadCurrentInstance
		// reads them back.
		TProperties pn = new TProperties();

		TProperty p = null;
		p = new TProperty("current_task");
		p.setTitle("Current Task");
		p.setValue(currentTaskId);
		pn.put(p);

		p = new TProperty("current_status");
		p.setTitle("Current status");
		p.setValue(status.toString());
		pn.put(p);

		for (int taskId = 0; taskId < taskTracking.length; taskId++) {
			p = new TProperty("started_" + taskId);
			p.setTitle(taskId == 0 ? "Initializing" : "Started Task "
					+ taskId);
			// Times are stored as decimal strings, which loadCurrentInstance reads with asLong.
			p.setValue(Long.toString(taskTracking[taskId].started));
			pn.put(p);

			p = new TProperty("completed_" + taskId);
			p.setTitle(taskId == 0 ? "Initialized" : "Completed Task "
					+ taskId);
			p.setValue(Long.toString(taskTracking[taskId].completed));
			pn.put(p);

			p = new TProperty("user_" + taskId);
			p.setTitle("User for Task " + taskId);
			p.setValue(taskTracking[taskId].userID);
			pn.put(p);
		}

		// -- communicate error status
		if (lastError != null) {

			WebMessageInfo info = WimnetWebHelper.getExceptionHandler()
					.interpret(lastError, (User) null);

			p = new TProperty("error");
			p.setTitle("Error summary");
			// The summary format is class:header:details; loadCurrentInstance turns exactly this
			// text back into lastError.
			p.setValue(lastError.getClass().getName() + ":" + info.getHeader()
					+ ":" + info.getDetails());
			pn.put(p);

			p = new TProperty("error_class");
			p.setTitle("Error class");
			p.setValue(lastError.getClass().getName());
			pn.put(p);

			p = new TProperty("error_header");
			p.setTitle("Error header");
			p.setValue(info.getHeader());
			pn.put(p);

			p = new TProperty("error_details");
			p.setTitle("Error details");
			p.setValue(info.getDetails());
			pn.put(p);

			p = new TProperty("error_advice");
			p.setTitle("Error advice");
			p.setValue(info.getMessage());
			pn.put(p);

			BPMErrorInfo f = new BPMErrorInfo(lastError);
			// The full stack trace goes to error.txt; activity.xml keeps only the interpreted
			// text.
			f.saveTo(processDef.getFSS().getCurrentError(instanceId));
		}

		TPropertiesXMLIO.storeToXML(pn,
				processDef.getFSS().getCurrentActivity(instanceId));
	}

	@Override
	public String toString() {
		return "BPA_Process:" + processDef.getId() + " "
				+ status;
	}

}
