/*
 * Carries a traffic data file out of processing; getMessage gives the file's field technician
 * comments when the file reports a QA issue, and null otherwise.
 */
package com.wellalin.traffic.processor;

import com.wellalin.traffic.common.TrafficDataFile;

public class QAProcessingException extends Exception
{
	private static final long serialVersionUID = 1L;
	private TrafficDataFile file;
	private String message;
	
	public QAProcessingException(TrafficDataFile inputFile)
	{
		file = inputFile;
		if(inputFile.hasQAIssue())
		{
			message = inputFile.fieldTechComments();
		}
	}
	
	public TrafficDataFile getTrafficDataFile()
	{
		return file;
	}
	
	@Override
	public String getMessage()
	{
		return message;
	}

}
