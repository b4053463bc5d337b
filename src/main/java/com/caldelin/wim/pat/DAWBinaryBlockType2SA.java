package com.caldelin.wim.pat;

import com.wellalin.traffic.common.ByteUtils;
import com.wellalin.traffic.common.WimnetTally;

import java.io.PrintStream;

import org.bralevan.wimnet.Record21;
import org.bralevan.wimnet.Record30;
import org.bralevan.wimnet.Record70;

/**
 * trivial class to provide access to custom data for south african vbv files <strong>NB this block currently doesn't support DateInfo
 * blocks</strong>
 */
public class DAWBinaryBlockType2SA extends DAWBinaryBlockType2 {
	private PrintStream out = System.out;

	/**
	 * sequence number taken from header byte 8
	 * @see com.caldelin.wim.pat.DAWBinaryBlock#sequenceNumber()
	 */
	@Override
	public int sequenceNumber() {
		// Signed header byte, so values above 127 come back negative.
		return this.getHeader()[8];
	}

	/**
	 * Contains record 21 (speed and headway recordings)
	 */
	private Record21[] record21;
	/** Contains data for record 30 */
	private Record30[] record30;
	/** Contains data for record 70 */
	private Record70[] record70;

	/**
	 * @param original
	 */
	public DAWBinaryBlockType2SA(DAWBinaryBlock original) {
		super(original);
	}

	/**
	 * @see com.caldelin.wim.pat.DAWBinaryBlockType2#doInit()
	 */
	@Override
	protected void doInit()
		throws Exception {
		// Must be set before add, because addSequence1 sizes its array from numClasses.
		this.numClasses = 18;
		// Self-add parses this block's own data according to its sequence number.
		this.add(this);
	}

	/**
	 * adds lane class data to this object
	 * @see com.caldelin.wim.pat.DAWBinaryBlockType2#add(com.caldelin.wim.pat.DAWBinaryBlockType2)
	 */
	@Override
	public void add(final DAWBinaryBlockType2 savalue)
		throws Exception {

		DAWBinaryBlockType2SA value = (DAWBinaryBlockType2SA) savalue;
		// Only sequences 1 and 3 carry data; every other sequence is ignored.
		if (value.sequenceNumber() == 1) {
			this.addSequence1(value);
		}
		else {
			if (value.sequenceNumber() == 3) {
				this.addSequence3(value);
			}
		}
	}

	/**
	 * add values from sequence 1
	 * @param savalue
	 * @throws Exception
	 */
	private void addSequence1(final DAWBinaryBlockType2SA savalue)
		throws Exception {
		int index;
		// Replaces the array on each call, so repeated calls overwrite the counts instead of
		// summing them.
		this.numInClass = new int[this.numLanes][this.numClasses];
		for (int lane = 1; lane < this.numberOfLanes() + 1; lane++) {
			for (int vehclass = 1; vehclass < this.numberOfClasses() + 1; vehclass++) {
				// Class counts start at data byte 12, with 36 bytes per lane when there are 18
				// classes.
				index = 12 + (lane - 1) * (this.numberOfClasses() * 2) + (vehclass - 1) * 2;
				// the last class is stored at index zero
				int actualVehClass = vehclass >= this.numberOfClasses() ? 0 : vehclass;
				this.numInClass[lane - 1][actualVehClass] = ByteUtils.convertMotorolaToIntel(savalue.data[index + 1],
						savalue.data[index]);
			}
		}
	}

	/**
	 * add values from sequence 3
	 * @param savalue
	 * @throws Exception
	 */
	private void addSequence3(final DAWBinaryBlockType2SA savalue)
		throws Exception {
		int offset_to_speedbins = 72;
		int index;
		// Each call builds new records, discarding earlier speed data.
		this.record21 = new Record21[this.numberOfLanes()];
		for (int i = 0; i < this.numberOfLanes(); i++)
			this.record21[i] = new Record21();
		int BINS = this.record21[0].Number_of_Vehicles_in_Speed_Bin.length;

		// TODO CHECK INTEL OR MOTOROLA FORMAT
		for (int lane = 0; lane < this.numberOfLanes(); lane++) {
			// Bins are fixed at a start of 60 and a width of 10.
			this.record21[lane].H_Speed_Bin_Boundaries[0] = 60;
			this.record21[lane].H_Speed_Bin_Boundaries[1] = 70;
			for (int bin = 0; bin < BINS; bin++) {
				// Speed bins start at byte 72, one two-byte count per bin, laid out lane after
				// lane.
				index = offset_to_speedbins + 2 * (lane * BINS + bin);
				this.record21[lane].Number_of_Vehicles_in_Speed_Bin[bin] = ByteUtils.convertMotorolaToIntel(savalue.data[index + 1],
						savalue.data[index]);
			}
		}
	}

	/**
	 * add speed properties to data
	 * @see com.caldelin.wim.pat.DAWBinaryBlockType2#addOtherPropertiesToTally(com.wellalin.traffic.common.WimnetTally, int)
	 */
	@Override
	protected void addOtherPropertiesToTally(WimnetTally result, int lane) {
		// The caller passes a 1-based lane; record21 is indexed from 0.
		lane--;
		if (this.record21 == null) {
			return;
		}
		// speed information
		result.setSpeedProperties(this.record21[lane].Number_of_Vehicles_in_Speed_Bin.length, this.record21[lane].H_Speed_Bin_Boundaries[1]
				- this.record21[lane].H_Speed_Bin_Boundaries[0], this.record21[lane].H_Speed_Bin_Boundaries[0]);
		for (int i = 0; i < this.record21[lane].Number_of_Vehicles_in_Speed_Bin.length; i++)
			result.setVehSpeedCount(i, this.record21[lane].Number_of_Vehicles_in_Speed_Bin[i]);
		// headway information
		result.setProperty("sumhvs", this.record21[lane].Sum_of_heavy_vehicle_speeds);
		result.setProperty("numshv", this.record21[lane].Number_of_short_heavy_vehicles);
		result.setProperty("nummhv", this.record21[lane].Number_of_medium_heavy_vehicles);
		result.setProperty("numlhv", this.record21[lane].Number_of_long_heavy_vehicles);
		result.setProperty("numhs2s", this.record21[lane].Number_of_Headway_shorter_than_2_seconds);
		result.setProperty("numhsph", this.record21[lane].Number_of_Headway_shorter_the_programmed_headway);

	}

	/**
	 * trivial method to make nice print of value
	 * @param value
	 * @return string rep of value
	 */
	private String makeNice(int value) {
		StringBuffer result = new StringBuffer();
		if (value < 100) {
			result.append('0');
			if (value < 10) {
				result.append('0');
			}
		}
		result.append(value);
		result.append(',');
		return result.toString();
	}
}
