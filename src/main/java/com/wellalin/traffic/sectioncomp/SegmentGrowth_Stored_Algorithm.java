/*
 * Serves a segment growth matrix loaded once from a data file in the constructor. recompute does
 * nothing, and get returns that same matrix for any year. The description is the matrix title.
 */
package com.wellalin.traffic.sectioncomp;

import java.io.File;

public class SegmentGrowth_Stored_Algorithm implements SegmentGrowthAlgorithm {
	private SegmentGrowthMatrix matrix;
	
	public SegmentGrowth_Stored_Algorithm(File dataFile) throws Exception{
		matrix = SegmentGrowthMatrix.load(dataFile);
	}
	
	@Override
	public String getDescription()
	{
		return matrix.title;
	}
	
	@Override
  public void recompute(int year) throws Exception {
	  // do nothing - this is pre-computed
  }

	@Override
  public SegmentGrowthMatrix get(int year) throws Exception {
	  return matrix;
  }
}
