/*
 * Declares the in-memory shape of a Miovision XML data file: a version and bin size, groups
 * holding class lists and time bins of volumes, approaches, and movements that refer to approaches
 * by integer index.
 */
package com.wellalin.traffic.codecs.miovision;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MiovisionXMLDecoder {

	// the file is not read; an empty data structure is returned.
	public MiovisionXMLDataFile load(File f) throws Exception {
		MiovisionXMLDataFile result = new MiovisionXMLDataFile();
		return result;
	}
	
	// top-level structure
	
	public class MiovisionXMLDataFile {
		
		public int Version;
		public int BinSize;
		
		public final List<Group> groups = new ArrayList<Group>(); 
		
		public final List<Approach> approaches = new ArrayList<Approach>();
		
		public final List<Movement> movements = new ArrayList<Movement>();
		
	}

	public class Group {
		public String Name;
		public int GroupType;
		public final List<Integer> Classes = new ArrayList<Integer>();
		public final List<Bin> Bins = new ArrayList<Bin>();
		public int CustomClassificationID;
	}
	
	public class Bin {
		public long Time;
		public final List<Integer> Volumes = new ArrayList<Integer>();
	}

	public class Approach {
		public String Name;
		public String Type;
	}

	public class Movement {
		public String Name;
		
		public int InApproachIndex;
		public int OutApproachIndex;
		
		public String MovementClassificationType;
		public String CrosswalkDirection;
		public boolean IsEstimated;
		public boolean OnRed;

		public int LaneNumber;

	}

}
