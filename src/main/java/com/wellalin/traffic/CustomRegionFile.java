/*
 * Reads and writes a text file that describes a tree of named regions. The file holds a format
 * version, a description, a level count, comma-separated per-level region counts and level names,
 * and then a REGIONDATA marker. Each line after the marker is one region: its count of leading '-'
 * gives its depth, and six '|'-separated fields fill a CustomRegionFileRegionRec. load rebuilds
 * the tree under a fixed level-0 root, and writeFile walks the tree depth-first in the same
 * layout.
 */
package com.wellalin.traffic;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.StringTokenizer;

public class CustomRegionFile
{
	public int formatVersion;
	public String description="None";
	public int[]levelRegions;
	public String[]levelNames;
	public String REGIONDATA;

	/**
	 * Needs setNumberOfLevels or load to have run first, because levelNames is null until then.
	 */
	public int getNumberOfLevels() {
		return levelNames.length;
	}

	/**
	 * Replaces both per-level arrays with fresh ones of the given length, discarding any earlier
	 * values.
	 */
	public void setNumberOfLevels(final int value) {
		levelRegions = new int[value];
		levelNames = new String[value];
	}
	
	public interface RegionNode {
		ArrayList<CustomRegionFileRegionRec> getRegions();
		CustomRegionFileRegionRec addRegion();
		int getLevel();
		RegionNode getParent();
	}
	public static class CustomRegionFileRegionRec implements RegionNode {
		private RegionNode parent;
		public final int level;
		public String someId;
		public String name;
		public String href;
		public String roadCL;
		public String population;
		public String weatherURL;

		private CustomRegionFileRegionRec(RegionNode parent, int level) {
			this.parent = parent;
			this.level = level;
		}
		
		private final ArrayList<CustomRegionFileRegionRec> regions = new ArrayList<CustomRegionFileRegionRec>();
		public ArrayList<CustomRegionFileRegionRec> getRegions() {
			return regions;
		}

		public CustomRegionFileRegionRec addRegion() {
			// Each child sits one level below its parent, so regions added to the root get level 1
			// and are written with one '-'.
			final CustomRegionFileRegionRec result = new CustomRegionFileRegionRec(this, level+1);
			regions.add(result);
			return result;
		}
		
		public int getLevel() {
			return level;
		}
		
		public RegionNode getParent() {
			return parent;
		}
	}
	
	/**
	 * The root itself is never written; only its descendants appear in the file. load adds regions
	 * under it without clearing it first.
	 */
	private final CustomRegionFileRegionRec root = new CustomRegionFileRegionRec(null, 0);
	
	public CustomRegionFileRegionRec getRegionRoot() {
		return root;
	}

	public void load(final File f) throws Exception
	{
      BufferedReader fr = new BufferedReader(new FileReader(f));
      try {
	    	formatVersion = Integer.parseInt(fr.readLine());
	      // Any version other than 1 stops reading after the first line and leaves all other
	      // fields unchanged.
	      if (formatVersion != 1) {
	        return;
	      }
	      description = fr.readLine();
	      setNumberOfLevels(Integer.parseInt(fr.readLine()));
	      // StringTokenizer skips empty tokens, so the trailing comma that writeFile puts after
	      // the last value is harmless.
	      final StringTokenizer regionsPerLevelStr = new StringTokenizer(fr.readLine(),",");
	      final StringTokenizer levelNamesStr = new StringTokenizer(fr.readLine(),",");
	      for (int i=0;i<getNumberOfLevels();i++)
	      {
	        levelRegions[i]=Integer.parseInt(regionsPerLevelStr.nextToken());
	        levelNames[i]=levelNamesStr.nextToken();
	      }
	      // Lines are skipped up to the REGIONDATA marker, compared ignoring case, which also
	      // passes over the blank line that writeFile writes before it.
	      REGIONDATA=fr.readLine();
	      while (!REGIONDATA.equalsIgnoreCase("REGIONDATA")) REGIONDATA = fr.readLine();
	      RegionNode currentParent = root;
	      
	      // the number of leading '-' gives the depth of each region line
	      for (String str=fr.readLine(); str!=null && str.length()!=0; str=fr.readLine())
	      {
	      	// Reading stops at end of file or at the first empty line.
	      	int level=0;
	      	for (int i=0;i<str.length() && str.charAt(i)=='-';i++) level++;
	      	// Trace: "-A" (level 1) goes under the root. "--B" (level 2) is deeper than root level
	      	// + 1, so the parent moves down to A, the root's last child. A following "-C" climbs
	      	// from A back to the root, because A's level 1 is not below 1. Moving down takes one
	      	// step per line, while climbing repeats until the parent is shallower than the line.
	      	if (level> currentParent.getLevel()+1) currentParent = currentParent.getRegions().get(currentParent.getRegions().size()-1);
	      	else while (currentParent.getLevel()>=level) currentParent = currentParent.getParent();

	      	// Each region line must supply all six fields. Consecutive '|' count as one separator
	      	// here.
	      	final StringTokenizer levelDetails = new StringTokenizer(str.substring(level),"|");
	      	final CustomRegionFileRegionRec rec = currentParent.addRegion();
	      	rec.someId = levelDetails.nextToken();
	      	rec.name = levelDetails.nextToken();
	      	rec.href = levelDetails.nextToken();
	      	rec.roadCL = levelDetails.nextToken();
	      	rec.population = levelDetails.nextToken();
	      	rec.weatherURL = levelDetails.nextToken();
	      }
	    }
	    finally
	    {
	    	fr.close();
	    }
	}
	
	/**
	 * Always writes version 1, whatever formatVersion holds.
	 */
	public void writeFile(final File f) throws Exception {
		final PrintWriter out = new PrintWriter(f);
		try {
			out.println(1);
			out.println(description);
			out.println(getNumberOfLevels());
			for (int x=0; x < levelRegions.length; x++)
			{
				out.print(levelRegions[x]);
				out.print(',');
			}
			out.println();
			for (int x=0; x < levelNames.length; x++)
			{
				out.print(levelNames[x]);
				out.print(',');
			}
			out.println();
			out.println();
			out.println("REGIONDATA");
			for(int r=0;r<root.regions.size();r++) {
				final CustomRegionFileRegionRec cfrr = root.regions.get(r);
				print(out, cfrr);
			}
		} finally {
			out.close();
		}
	}
	
	/**
	 * Writes a region and then its children recursively, so a parent always precedes its
	 * descendants, which load needs in order to attach them.
	 */
	private void print(final PrintWriter out, final CustomRegionFileRegionRec cfrr) {
		for (int l=0; l<cfrr.level; l++) out.print('-');
		out.print(cfrr.someId);
		out.print('|'); 
		out.print(cfrr.name);
		out.print('|'); 
		out.print(toField(cfrr.href));
		out.print('|'); 
		out.print(toField(cfrr.roadCL));
		out.print('|'); 
		out.print(toField(cfrr.population));
		out.print('|'); 
		out.print(toField(cfrr.weatherURL));
		out.print('|'); 
		out.println();
		for(int r=0;r<cfrr.regions.size();r++) {
			print(out, cfrr.regions.get(r));
		}
	}
	
	/**
	 * A null optional field becomes a single space, so the bar-separated line keeps a token in
	 * that slot. After a reload it reads back as " " rather than null.
	 */
	private String toField(final String value) {
		return value!=null ? value : " ";
	}
}
