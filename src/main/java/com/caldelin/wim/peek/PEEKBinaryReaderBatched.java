/*
 * Batch variant of the binary reader, registered under its own key. For one raw file it collects
 * the files that PeekBinFileIdentifier.findSimilarFiles returns, loads and converts each one with
 * the inherited methods, and concatenates all their tallies.
 */
package com.caldelin.wim.peek;

import com.wellalin.traffic.common.HourlyTallyRecord;
import com.wellalin.traffic.processor.SiteFromFileIdentifier;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class PEEKBinaryReaderBatched extends PEEKBinaryReader 
{

	public PEEKBinaryReaderBatched()
	{
		super.getInfo().key = "peek_3000_tally_batched";
		super.getInfo().description = "Peek ADR 3000 (Batch)";
	}
	
	@Override protected List<HourlyTallyRecord> toTallies(File currentRawFile)
			throws Exception
	{
		ArrayList<HourlyTallyRecord> result = new ArrayList<HourlyTallyRecord>();
		Collection<File> binfiles = PeekBinFileIdentifier.findSimilarFiles(currentRawFile);
		for (File f : binfiles)
		{
			PeekFile peekFile = loadPeekFile(f);
			List<HourlyTallyRecord> fileTallies = convertFileToTallies(peekFile);
			// Tallies are appended in the order the collection iterates and are not merged, so
			// hours that appear in more than one file appear more than once.
			result.addAll(fileTallies);
		}
		return result;
	}
	
	@Override public SiteFromFileIdentifier getNativeFileIdentifier() throws Exception
	{
		return new PeekBinFileIdentifier();
	}


}
