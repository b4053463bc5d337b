/*
 * Keeps each truth-in-data issue as its own properties file, under a tid folder in the variable
 * data directory, with one subfolder per record type and the file named by the issue's numeric id.
 * Adding takes a fresh id from the service. Listing and record-id lookups scan every file of a
 * type and parse each one back. Removal by id checks each type folder in turn. init must run
 * first, because it sets the home folder and the service that every other method uses.
 */
package com.wellalin.traffic.ps;

import com.wellalin.traffic.ApplicationCustomizationFactory;
import com.wellalin.traffic.PropertiesIO;
import com.wellalin.traffic.WimnetServiceImpl;
import com.wellalin.traffic.common.CoreDataTypeEnum;
import com.wellalin.traffic.common.TruthInDataIssue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class FileBasedPsTruthInData implements PsTruthInData
{
	@Override public void init(WimnetServiceImpl service) throws Exception
	{
		this.service = service;
		// The layout is variableDataDir/tid/<enum name>/<id>. getFolder builds these paths from
		// home, so home must be set before anything else runs.
		home = new File(service.getConfiguration().getVariableDataDir(), "tid");
		for (CoreDataTypeEnum type : CoreDataTypeEnum.values())
		{
			File folder = getFolder(type);
			// mkdirs does nothing to folders that already exist, so stored issues survive repeated
			// startups.
			folder.mkdirs();
		}
	}

	@Override public void start() throws Exception { }

	@Override public void programOptionsSet(ApplicationCustomizationFactory customizations) throws Exception { }

	@Override public long add(TruthInDataIssue issue) throws Exception
	{
		// The id becomes the file name, and later listings recover it from that name. This method
		// does not assign the id to the issue object.
		long id = this.service.uniqueId();
		File file = new File(getFolder(issue.RecordType), Long.toString(id));
		save(issue, file);
		return id;
	}

	@Override public void listAll(TIDReceiver receiver) throws Exception
	{
		for (CoreDataTypeEnum type : CoreDataTypeEnum.values())
		{
			listByType(type, receiver);
		}
	}

	@Override public void listByType(CoreDataTypeEnum type, TIDReceiver receiver) throws Exception
	{
		File folder = getFolder(type);
		for (File f : folder.listFiles())
		{
			TruthInDataIssue tid = load(f);
			// The id is not among the stored properties, only in the file name, so it is restored
			// here after each load.
			tid.id = Long.parseLong(f.getName());
			receiver.receive(tid);
		}
	}

	@Override public List<TruthInDataIssue> listByRecordId(CoreDataTypeEnum type, String recordid) throws Exception
	{
		ArrayList<TruthInDataIssue> result = new ArrayList<TruthInDataIssue>();
		File folder = getFolder(type);
		for (File f : folder.listFiles())
		{
			TruthInDataIssue tid = load(f);
			if (tid.RecordIdMatches(recordid))
			{
				tid.id = Long.parseLong(f.getName());
				result.add(tid);
			}
		}
		return result;
	}

	@Override public void updateRecordId(CoreDataTypeEnum type, String oldRecordId, String newRecordId) throws Exception
	{
		File folder = getFolder(type);
		for (File f : folder.listFiles())
		{
			TruthInDataIssue tid = load(f);
			tid.id = Long.parseLong(f.getName());
			// Only matching files are rewritten, in place under the same name, so their ids stay
			// the same.
			if (tid.RecordIdMatches(oldRecordId))
			{
				tid.RecordId = newRecordId;
				save(tid, f);
			}
		}
	}

	@Override public boolean remove(long id) throws Exception
	{
		// The search stops at the first type folder that holds a file with this id and returns
		// true. It returns false when no folder has one.
		for (CoreDataTypeEnum type : CoreDataTypeEnum.values())
		{
			File file = new File(getFolder(type), Long.toString(id));
			if (file.exists())
			{
				file.delete();
				return true;
			}
		}
		return false;
	}

	@Override public boolean removeByRecordId(CoreDataTypeEnum type, String recordId) throws Exception
	{
		File folder = getFolder(type);
		boolean result = false;
		// Unlike remove, every matching file in the folder is deleted. The result is true if at
		// least one file matched.
		for (File f : folder.listFiles())
		{
			TruthInDataIssue tid = load(f);
			if (tid.RecordIdMatches(recordId))
			{
				f.delete();
				result = true;
			}
		}
		return result;
	}

	@Override public void update(TruthInDataIssue issue) throws Exception
	{
		// An id of 0 is skipped without writing anything.
		if (issue.id == 0)
			return;
		// Deleting first across all type folders lets an issue move when its RecordType changes.
		// For example, id 42 stored under one type is removed there and rewritten in the new
		// type's folder.
		remove(issue.id);

		File file = new File(getFolder(issue.RecordType), Long.toString(issue.id));
		save(issue, file);
	}

	private File getFolder(CoreDataTypeEnum type)
	{
		return new File(home, type.name());
	}

	private void save(TruthInDataIssue issue, File f) throws Exception
	{
		Properties props = new Properties();
		// RecordType and Status are stored by enum name, so both must be non-null. load reverses
		// this with valueOf.
		props.setProperty("recordtype", 	issue.RecordType.name());
		props.setProperty("timelogged", 	Long.toString(issue.DateLogged));
		// Null text fields are written as empty strings, because Properties cannot hold null
		// values.
		props.setProperty("analyst", 		notNull(issue.Analyst));
		props.setProperty("recordid", 		notNull(issue.RecordId));
		props.setProperty("description", 	notNull(issue.IssueDescription));
		props.setProperty("ispublic", 		Boolean.toString(issue.isPublic));
		props.setProperty("status", 		issue.Status.name());
		props.setProperty("yearfrom", 		Integer.toString(issue.YearFrom));
		props.setProperty("yearto", 		Integer.toString(issue.YearTo));
		props.setProperty("otherrecs", 		notNull(issue.OtherAffectedRecords));
		props.setProperty("publicinfo", 	notNull(issue.PublicExplanation));
		props.setProperty("whatwedid", 		notNull(issue.WhatWeDid));
		props.setProperty("influence", 		notNull(issue.PotentialInfluence));
		PropertiesIO.store(props, f);
	}

	private String notNull(String value)
	{
		return (value != null) ? value : "";
	}

	private String toNull(String value)
	{
		// Empty strings turn back into null, so empty and null both load as null. For example,
		// Analyst "" is saved as "" and comes back as null.
		if ((value!= null) && (value.length() == 0))
			return null;
		return value;
	}

	private TruthInDataIssue load(File f) throws Exception
	{
		Properties props = PropertiesIO.load(f);
		TruthInDataIssue issue = new TruthInDataIssue();
		// A missing numeric or enum key fails to parse here. The exception is ispublic, which
		// parseBoolean reads as false when it is absent or not "true".
		issue.RecordType = 			CoreDataTypeEnum.valueOf(props.getProperty("recordtype"));
		issue.DateLogged = 			Long.parseLong(props.getProperty("timelogged"));
		issue.Analyst = 			toNull(props.getProperty("analyst"));
		issue.RecordId = 			toNull(props.getProperty("recordid"));
		issue.IssueDescription = 	toNull(props.getProperty("description"));
		issue.isPublic = 			Boolean.parseBoolean(props.getProperty("ispublic"));
		issue.Status = 				TruthInDataIssue.TIDRecordStatus.valueOf(props.getProperty("status"));
		issue.YearFrom = 			Integer.parseInt(props.getProperty("yearfrom"));
		issue.YearTo = 				Integer.parseInt(props.getProperty("yearto"));
		issue.OtherAffectedRecords =toNull(props.getProperty("otherrecs"));
		issue.PublicExplanation = 	toNull(props.getProperty("publicinfo"));
		issue.WhatWeDid = 			toNull(props.getProperty("whatwedid"));
		issue.PotentialInfluence = 	toNull(props.getProperty("influence"));
		return issue;
	}

	private WimnetServiceImpl service;
	private File home;
}
