package com.ixnovia.apputils;

/**
 * Receives the progress of a long task.
 */
public interface ProgressMeter {

	/**
	 * The task has started the named step.
	 */
	void action(String action);

	/**
	 * The task has got through size more units (bytes, records) of work.
	 */
	void progress(long size);

	/**
	 * The named step failed with ex.
	 */
	void error(String action, Exception ex);
}
