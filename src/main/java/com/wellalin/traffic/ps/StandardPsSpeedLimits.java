/*
 * Keeps speed limits as one XML file per limit in a "speedlimits" folder under the variable data
 * directory, each file named by the limit ID padded with zeros to four digits. init must run
 * first, since it sets and creates that folder. A new limit takes the lowest free ID counting up
 * from 1, and listing recovers each ID from its file name.
 */
package com.wellalin.traffic.ps;

import com.wellalin.traffic.ApplicationCustomizationFactory;
import com.wellalin.traffic.ThrowWimnetException;
import com.wellalin.traffic.WimnetServiceImpl;
import com.wellalin.traffic.common.SpeedLimiter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class StandardPsSpeedLimits implements PsSpeedLimits
{
 private File dataRepository = null;

@Override
public void init(WimnetServiceImpl service) throws Exception
	{
	File f = new File(service.getConfiguration().getVariableDataDir(), "speedlimits");
	setRepository(f);
	}

@Override
public void start() throws Exception
	{
	}

@Override
public void programOptionsSet(ApplicationCustomizationFactory customizations) throws Exception
	{
	}

private void setRepository(File dirName) throws Exception
	{
	dirName.mkdirs();
	// mkdirs can fail quietly, so existence is checked again; dataRepository is set only when the
	// folder is there.
	if (!dirName.exists())
		ThrowWimnetException.directoryNotFound(dirName.getAbsolutePath());
	dataRepository = dirName;
	}

@Override
public SpeedLimiter cloneLimit(int index) throws Exception
	{
	SpeedLimiter limit = getSpeedLimit(index);
	// save the new limit
	int newIndex = addLimit(limit);
	// addLimit saves the file before this runs, so the new ID is set only on the returned object.
	limit.setId(newIndex);
	return limit;
	}

@Override
public int addLimit(SpeedLimiter limit) throws Exception
	{
	// ensure the ID file does not exist
	// if it does, increment the limit ID number until it does not exist:
	// ID numbers start at 1.
	int id = 1;
	File fileName = getLimitFile(id);
	// With 0001.xml and 0003.xml present, the loop stops at 2; IDs freed by remove are reused.
	while (fileName.exists())
		fileName = getLimitFile(++id);
	// save the new limit
	limit.saveToFile(fileName);
	return id;
	}

private File getLimitFile(int id)
	{
	StringBuffer s = new StringBuffer();
	// Pads to four digits: 7 gives 0007.xml, 42 gives 0042.xml; IDs of 1000 or more get no
	// padding.
	if (id < 1000)
		s.append('0');
	if (id < 100)
		s.append('0');
	if (id < 10)
		s.append('0');
	s.append(id);
	s.append(".xml");
	return new File(dataRepository, s.toString());
	}

@Override
public void updateLimit (SpeedLimiter limit) throws Exception
	{
	// Writes over the file for the limit's ID, or creates it when none exists.
	File fileName = getLimitFile(limit.getId());
	// save the new limit
	limit.saveToFile(fileName);
	}

/**
 * read the whole list of speed limits stored in the repository
 */
@Override
public List<SpeedLimiter> getAllSpeedLimits() throws Exception
	{
	List<SpeedLimiter> result = new ArrayList<SpeedLimiter>();
	File[] files = dataRepository.listFiles();
	for (int i=0; i<files.length; i++)
		{
		String n = files[i].getName();
		if (n.endsWith(".xml"))
			{
			int p = n.indexOf('.');
			try	{
				// Takes the text before the first dot, so 0007.xml gives 7; names that do not
				// parse, or files that fail to load, are skipped by the catch.
				int limitIndex = Integer.parseInt(n.substring(0, p));
				SpeedLimiter sl = SpeedLimiter.loadFromFile(files[i]);
				sl.setId(limitIndex);
				result.add(sl);
				}
			catch (Exception e)
				{
				// ignore non-converting values
				}
			}
		}
	return result;
	}

@Override
public String[] getSpeedLimitTypes() throws Exception
	{
	return SpeedLimiter.getTypes();
	}

@Override
public SpeedLimiter getSpeedLimit(int index) throws Exception
	{
	File fileName = getLimitFile(index);
	return SpeedLimiter.loadFromFile(fileName);
	}

@Override
public void remove(int index) throws Exception
	{
	File fileName = getLimitFile(index);
	// The result of delete is ignored, so an absent ID raises no error.
	fileName.delete();
	}
}
