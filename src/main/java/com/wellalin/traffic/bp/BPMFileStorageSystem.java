/*
 * Maps a process ID and its instance IDs to paths under a base directory. The definition lives at
 * procID/def.xml and automatic-run files under procID/auto. Each instance's activity, properties,
 * history and error files sit under procID/instanceId. Most methods only build File objects;
 * makeProcDirs, newReportOutput and deleteActivity touch the disk.
 */
package com.wellalin.traffic.bp;

import java.io.File;

public class BPMFileStorageSystem {

	private final File procDir, autoFolder;
	public static final String AUTO = "auto";

	public BPMFileStorageSystem(File hd, String procID) {
		procDir = new File(hd, procID);
		autoFolder = new File(procDir, AUTO);
	}

	public String getProcId() {
		return procDir.getName();
	}

	public File getProcessDefinitionFile() {
		return new File(procDir, "def.xml");
	}

	public void makeProcDirs(boolean isAuto) {
		procDir.mkdirs();
		if (isAuto) {
			// mkdir creates one level only, which works because procDir was just created.
			autoFolder.mkdir();
		}
	}
	
	public File getAutoProperties() {
		return new File(autoFolder, "properties.xml");
	}

	public File getAutoActivity() {
		return new File(autoFolder, "activity.xml");
	}

	public File getInstanceProperties(String instanceId) {
		// Resolves to the same path as getActivityProperties.
		return new File(new File(procDir, instanceId), ("properties.xml"));
	}

	public File getProcDir() {
		return procDir;
	}

	
	public File getAutoDir() {
		return autoFolder;
	}

	public File getBusinessProcess(String instanceId) {
		return new File(procDir, instanceId);
	}

	public File newReportOutput(String instanceID) {
		File result = getBusinessProcess(instanceID);
		result.mkdirs();
		return result;
	}

	/**
	 * CURRENT INSTANCE
	 */
	public File getCurrentActivity(String instanceId) {
		return new File(getBusinessProcess(instanceId), "activity.xml");
	}

	public File getCurrentError(String instanceId) {
		return new File(getBusinessProcess(instanceId), "error.txt");
	}

	public File getActivityProperties(String instanceId) {
		return new File(getBusinessProcess(instanceId), "properties.xml");
	}

	public File getActivityRunHistory(String instanceId) {
		return new File(getBusinessProcess(instanceId), "history.txt");
	}

	public void deleteActivity(String instanceId) {
		getCurrentActivity(instanceId).delete();
		getActivityRunHistory(instanceId).delete();
		getActivityProperties(instanceId).delete();
		// File.delete removes a directory only when it is empty, hence the files are deleted
		// first.
		getBusinessProcess(instanceId).delete();
	}
}
