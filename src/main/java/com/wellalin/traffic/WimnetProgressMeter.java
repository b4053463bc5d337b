/*
 * Tracks one running command: it records its start, progress, errors and a rolling history of
 * events, reports each step to the shared ActivityMonitor and an optional toolbar chatlet, and
 * lets another thread stop it cooperatively. The worker thread calls action, progress and error,
 * and these all pass through speak. speak is synchronized with events(), so readers on other
 * threads always get a consistent copy of the history. interrupt() only sets a flag, which speak
 * checks on the next action or progress call and then throws InterruptedException. completed() or
 * close() must be called at the end so the monitor releases the meter. MeterCounter wraps a meter
 * for counting loops, and BIASMeter wraps it for the ProgressMeter interface.
 */
package com.wellalin.traffic;

import bias.app.log.ApplicationLogger;
import bias.jsp.WebMessageInfo;
import bias.security.User;

import com.wellalin.traffic.chatlet.ToolbarChatlet;
import com.wellalin.traffic.common.TimeUtils;
import com.ixnovia.apputils.ProgressMeter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * used for wimnet web command implementation to start / stop / monitor 
 * command execution (visible, executing in current thread)
 * and report to central process (other Threads)
 */
public class WimnetProgressMeter  implements AutoCloseable {
	
	/**
	 * Upper bound on the history list: speak drops the oldest entry once the list has reached this
	 * size, so with 10 the eleventh event evicts the first.
	 */
	public static int MAX_MESSAGES=10;
	private ApplicationLogger logfile;
	private ActivityMonitor monitor;
	private String activityGroup;
	private  Object owner;
	private int operationId;
	/**
	 * Stays zero unless it is set elsewhere; hasParent treats only values above zero as a real
	 * parent.
	 */
	private int parentOperationId;
	private final ToolbarChatlet toolbarChatlet;
	private User user;
	private long start;
	private long progress, progressTarget;
	private int errors;
	private String lastAction;
	private String crid;
	private boolean interruptable;	
	/**
	 * Guarded by this object's lock, because it is written in speak and copied in events, and both
	 * are synchronized.
	 */
	private final List<ActivityEvent> messages=new ArrayList<ActivityEvent>();
	/**
	 * When false, progress updates still reach the chatlet but stay out of the history, so
	 * frequent progress calls do not push action events out of the bounded list.
	 */
	private boolean addProgressUpdatesToHistory=true;
	private boolean visible=true;
	
	public WimnetProgressMeter(ActivityMonitor monitor, ApplicationLogger logfile, Object owner, 
			User user, String activityGroup, int operationId, String crid, boolean interruptable, ToolbarChatlet toolbarChatlet) {
		this.monitor=monitor;
		this.logfile=logfile;
		this.owner=owner;
		this.user=user;
		this.activityGroup=activityGroup;
		this.operationId=operationId;
		this.toolbarChatlet=toolbarChatlet;
		this.crid=crid;
		this.interruptable=interruptable;
		// Normalised so that getCallerRequestId and toString never yield null.
		if(this.crid==null) this.crid="";

		start=TimeUtils.now(true);
		// The start event is recorded without an interruption check. Any exception while building
		// or reporting it, including one from a null owner, is swallowed, so construction always
		// completes.
		try { speak(true,false,false,"start",owner.toString()); } catch(Exception iex)  { /* ignore this */ }
	}
	
	public void setInvisible(){
		this.visible=false;
	}
	
	public boolean visible(){
		return this.visible;
	}
	
	public void action(String action, long time) throws InterruptedException {
		action(action, Long.toString(time));
	}

	public void action(String action, String value) throws InterruptedException {
		// Actions update lastAction and the monitor and enter the history. Once interrupt() has
		// been called, they throw InterruptedException instead.
		speak(true,true,true,action, value);
	}
	
	public void setAddProgressUpdatesToHistory(boolean addProgressUpdatesToHistory) {
		this.addProgressUpdatesToHistory=addProgressUpdatesToHistory;
	}
	
	public void setProgressTarget(long target) {
		// Resets progress so that a new target starts from zero percent.
		progress=0; progressTarget=target;
	}
	
	public void progress(long value) throws InterruptedException {
		// The value is stored before speak runs, so getProgress reflects it even if speak then
		// throws because of an interruption.
		progress=value;
		
		// throws an exception if the process needs to be interrupted
		speak(addProgressUpdatesToHistory,false,true,"progress", Long.toString(value));
	}
	
	public void error(String message, Throwable exception) {
		// Counted before reporting, so getErrors includes errors whose report failed.
		errors++;
		// convert into user displayable formats
		try { speak(true,true,false,message, interpretError(exception));; } catch(Exception iex) { /* ignore this */ }
		// log internally
		if(exception!=null) {
			// Only errors that carry an exception are logged. The user-facing report above runs
			// with interruption disabled, so errors are still recorded after interrupt().
			log(2,activityGroup,message,exception);
		}
	}
	
	/**
	 * Builds the display text as the header, a space, then the details, using the shared exception
	 * handler, which is created on demand if the web helper was not initialised.
	 */
	private String interpretError(Throwable exception) {
		// convert into user displayable formats
		WebMessageInfo info=WimnetWebHelper.getExceptionHandler().interpret(exception, user);
		return info.getHeader()+" "+info.getDetails();		
	}
	
	public void log(int level, String category, Object context, Throwable exception) {
		// Without a log file, only the stack trace is printed to standard output, and messages
		// without an exception are dropped.
		if(logfile==null) {
			if(exception != null) {
				exception.printStackTrace(System.out);
			}
			return;
		}
		logfile.log(level,owner,category,context,exception);
	}
	
	protected synchronized void speak(boolean addHistory, boolean setLastAction, boolean allowInterruption, String action, String parameter) throws InterruptedException {
		// Checked first, so an interrupted call records nothing and reaches neither the monitor
		// nor the chatlet.
		if(allowInterruption && !shouldContinue) throw new InterruptedException();
		if(setLastAction) { lastAction=action + ":" + parameter;
			this.monitor.updateLastAction(action,parameter); }
		if(addHistory) {
			ActivityEvent ev=new ActivityEvent();
			ev.action=action;
			ev.parameter=parameter;
			if(messages.size()>=MAX_MESSAGES) messages.remove(0);
			messages.add(ev);
		}
	    // Chatlet reports are sent on every call, whether or not the event enters the history.
	    if (toolbarChatlet!= null) {
	        this.toolbarChatlet.speak(owner.toString(), user.getName(), activityGroup, action, parameter);
	    }
	}
	
	
	public void completed() {
		try { speak(true,false,false,"end",owner.toString()); } catch(Exception e) { /* ignore this */ }
		// Releases the meter from the monitor even if the end event could not be reported.
		monitor.release(this);
	}


	// AutoCloseable
	public void close() {
	    // Lets the meter be used in try-with-resources, so the monitor release happens on every
	    // exit path.
	    completed();
	}
	
	// cancellation
	public boolean shouldContinue=true;
	/**
	 * Only action and progress calls check the flag; error, completed and the start event ignore
	 * it, so those still go through after interruption.
	 */
	public void interrupt() {
		// the monitored process is stopped on its next interaction with this meter
		shouldContinue=false;
	}
	public boolean interruptable() { return interruptable; }
	public boolean shouldContinue() { return shouldContinue; }
	public synchronized Iterator<ActivityEvent> events() {
		List<ActivityEvent> copy=new ArrayList<ActivityEvent>();
		// Copied under the lock so callers can iterate while the worker keeps adding and evicting
		// events.
		Iterator<ActivityEvent> ii=messages.iterator(); while(ii.hasNext()) copy.add(ii.next());
		return copy.iterator();
	}

	
	// accessor methods
	
	public User getUser() { return this.user; }
	
	public Object getOwner() { return owner; }

	public void reassignOwner(Object newOwner) {
		this.owner=newOwner;
	}
	
	public long getStart() {
		return start;
	}
	
	public long getDuration() {
		// Time elapsed since construction, in TimeUtils units, divided by 1000; integer division
		// drops any remainder.
		return (TimeUtils.now(true)-start)/1000;
	}
	
	public String getGroup() {
		return activityGroup;
	}
	
	public int getId() { 
		return operationId; 
	}

	public boolean hasParent() {
		return parentOperationId>0;
	}

	public int getParentOperationId() {
		return parentOperationId;
	}

	public String getCallerRequestId() {
		return crid;
	}
	
	public String getLastAction() {
		return this.lastAction;
	}

	public long getProgress() {
		return progress;
	}
	
	public long getProgressTarget() {
		return progressTarget;
	}
	
	public int getPercentComplete() {
		// Rounded to the nearest whole percent: progress 37 of target 200 gives 18.5 and returns
		// 19. A target of zero or below returns 0 instead of dividing by zero, and results above
		// 100 occur when progress exceeds the target.
		if(progressTarget>0) return (int)Math.round((double)progress/(double)progressTarget*100D); else return 0;
	}
	
	public int getErrors() {
		return this.errors;
	}
	
	// describing
	public String toString() {
		return operationId +  " " + crid + " " + user +" "+progress+ " " + lastAction;
	}
	
	
	public MeterCounter createCounter(int fireEvery) {
		return new MeterCounter(this,fireEvery);
	}
	
	public BIASMeter createBIASMeter() {
		return new BIASMeter(this);
	}
	
	/**
	 * create a dummy instance that doesnt interfere at all
	 * @param user
	 */
	public static WimnetProgressMeter createDummy(User user) {
		return new DummyWimnetProgressMeter(user);
	}

	/**
	 * Overrides each method that would otherwise use the null monitor, logger or chatlet, so the
	 * meter can be passed around without any reporting.
	 */
	private static class DummyWimnetProgressMeter  extends WimnetProgressMeter {
		
		private DummyWimnetProgressMeter(User user) {
			super(null,null,null,user,null,0,null,true, null);
			setAddProgressUpdatesToHistory(false);
		}
		
		public void log(int level, String category, Object context, Throwable exception) {
			// don't do it
		}
		
		protected synchronized void speak(boolean addHistory, boolean setLastAction, boolean allowInterruption, String action, String parameter) throws InterruptedException {
			// don't report anything
		}
		
		public void completed() {
			// nothing to release
		}
		
	}
	
	/**
	 * counts processes
	 */
	public static class MeterCounter {

		private WimnetProgressMeter meter;
		/**
		 * currentCount counts calls since the last report, and totalCounted counts all calls since
		 * the last reset.
		 */
		private long fireEvery, currentCount=0, lastValue, totalCounted;

		public MeterCounter(WimnetProgressMeter meter, long fireEvery) {
			this.meter=meter;
			setInterval(fireEvery);
		}

		public void setInterval(long fireEvery) {
			this.fireEvery=fireEvery;
		}
		
		/**
		 * With fireEvery 3, calls one and two only set the meter's progress field directly, with
		 * no history, chatlet or interruption check. Call three goes through progress(3), which
		 * may throw, and restarts the interval. A fireEvery of zero or less reports on every call.
		 */
		public void add() throws InterruptedException {
			lastValue=currentCount++;
			totalCounted++;
			if(currentCount>=fireEvery) {
				meter.progress(totalCounted); currentCount=0;
			} else meter.progress=totalCounted;
		}
		
		/**
		 * Unlike add, calls between reports leave the meter's progress untouched, so getProgress
		 * lags until the next report.
		 */
		public void update(long newTime) throws InterruptedException {
			lastValue=newTime;
			currentCount++;
			totalCounted++;
			if(currentCount>=fireEvery) {
				meter.progress(totalCounted); currentCount=0;
			}
		}
		
		/**
		 * With no action nothing is reported, so no InterruptedException actually arises here.
		 */
		public void reset() {
			try {
				reset(null);
			}catch(InterruptedException iex){
				// ignore
			}
		}
		
		public void reset(String action) throws InterruptedException {
			currentCount=totalCounted=lastValue=0;
			// Counters are cleared before the action is reported, so they are reset even if that
			// report throws.
			if(action!=null) meter.action(action,"reset");
		}
		
		public void setProgressTarget(long target) {
			meter.setProgressTarget(target);
		}
		
		public WimnetProgressMeter getMeter() {
			return meter;
		}

		public long totalCounted() {
			return totalCounted;
		}
	}
	
	/**
	 * Adapts the meter to the ProgressMeter interface and swallows interruptions, so work driven
	 * through it keeps running after interrupt() while its action and progress reports stop.
	 */
	public class BIASMeter implements ProgressMeter {

		private WimnetProgressMeter parent;
		
		public BIASMeter(WimnetProgressMeter parent) {
			this.parent=parent;
		}
		
		public void action(String action) {
			try {
				parent.action(action, "");
			} catch(InterruptedException iex) {
				// ignore
			}
		}
		public void progress(long size) {
			try {
				parent.progress(size);
			} catch(InterruptedException iex) {
				// ignore
			}
		}
		public void error(String action, Exception ex) {
			parent.error(action, ex);
		}
	}

}
