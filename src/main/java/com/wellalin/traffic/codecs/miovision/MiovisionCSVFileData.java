/*
 * Holds the decoded contents of a Miovision CSV file in two sections: per-vehicle-class
 * turning-movement blocks, and channel count blocks kept in a RawTrafficData. Class blocks are
 * created on demand by get, and each block registers approaches, then turns and crossings under
 * numeric field IDs. Counts are later routed by field ID into a TurningMovementData that the
 * caller passes in, with the vehicle class given as the enum ordinal. rebuildTMD builds tmd from
 * the first class block's approach and turn layout, so blocks must be filled first, and
 * getIntervalMins needs it to have run. The channel section is set up by setChannelBlockTallies
 * before setChannelBlockCount adds tallies, and getChannel finds or creates channels by label.
 */
package com.wellalin.traffic.codecs.miovision;

import com.wellalin.traffic.common.VehicleClassificationSuperType;
import com.wellalin.traffic.processor.TurningMovementData;

import solvedex.traffic.formats.ChannelData;
import solvedex.traffic.formats.ChannelLaneData;
import solvedex.traffic.formats.ChannelLaneUsageType;
import solvedex.traffic.formats.GCTrafficFormatException;
import solvedex.traffic.formats.RawTrafficData;
import solvedex.traffic.formats.StationLabelElementField;
import solvedex.traffic.formats.StationLabels;
import solvedex.traffic.formats.TallyDurationEnum;
import solvedex.traffic.formats.TrafficMonitoringTallyFieldNamespace;
import solvedex.traffic.formats.VehicleTallyRec;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

public class MiovisionCSVFileData {
	
	/**
	 * Its Start_Date is the time origin used by rebuildTMD and by setChannelBlockCount.
	 */
	public final MiovisionFileHeader header = new MiovisionFileHeader();
	public TurningMovementData tmd;

	// File Section 1 : M-class blocks
	
	private ArrayList<MiovisionClassBlockData> classBlocks = new ArrayList<MiovisionClassBlockData>();
	/**
	 * Kept in step with classBlocks by get: the map gives lookup by class, while the list keeps
	 * first-seen order, which fixes the order of the class name lists and which block counts as
	 * the first.
	 */
	private HashMap<MiovisionCSVClassificationEnum, MiovisionClassBlockData> classBlocksIndex = new HashMap<MiovisionCSVClassificationEnum, MiovisionClassBlockData>();
	
    public class MiovisionClassBlockData {
        public final MiovisionCSVClassificationEnum vehClass;

        private MiovisionClassBlockData(MiovisionCSVClassificationEnum vc) { // No approaches are predeclared, they are added one-by-one.
            vehClass = vc;
        }

        public final ArrayList<MiovisionApproachData> approaches = new ArrayList<>();

        /**
         * ApproachBoundDir.fromName runs before the add, so a name it rejects throws and leaves
         * approaches unchanged.
         */
        public MiovisionApproachData addApproach(String approachDirName) throws Exception {
            ApproachBoundDir ad = ApproachBoundDir.fromName(approachDirName);
            MiovisionApproachData data = new MiovisionApproachData(ad);
            approaches.add(data);
            return data;
        }

        /**
         * Linear search over every approach's turns; the first match in approach order wins, and
         * null means the field is not a turn of this class.
         */
        private MiovisionTurn getTurnFromFieldID(int fieldID) {
            for (MiovisionApproachData ad : approaches) {
                for (MiovisionTurn mvt : ad.turns) {
                    if (mvt.fieldID == fieldID) return mvt;
                }
            }
            return null;
        }

        /**
         * Checks the clockwise crossing before the anticlockwise one for each approach; both
         * objects always exist because the approach constructor creates them.
         */
        private MiovisionCrossing getCrossingFromFieldID(int fieldID) {
            for (MiovisionApproachData ad : approaches) {
                if (ad.crossing_cw.fieldID == fieldID) return ad.crossing_cw;
                if (ad.crossing_acw.fieldID == fieldID) return ad.crossing_acw;
            }
            return null;
        }

        /**
         * H_M holds [hour, minute]. A zero count or an unregistered field ID is skipped without
         * error, so fields belonging to other columns can be passed through safely. The class
         * index is the enum ordinal, which fits because rebuildTMD sizes tmd with values().length
         * classes.
         */
        public void addTMCount(int[] H_M, int turnFieldID, int countValue, TurningMovementData result) {
            if (countValue == 0) return;
            MiovisionTurn turn = getTurnFromFieldID(turnFieldID);
            if (turn == null) return;

            result.addTurningMovementCount(
                    turn.approachBound.legCompassDir.getCode(),
                    turn.dir,
                    H_M[0], H_M[1],
                    vehClass.ordinal(), countValue);
        }

        /**
         * Like addTMCount, but the count is filed under the crossing's leg and direction; a
         * crossingDir matching neither branch adds nothing.
         */
        public void addCrossingCount(int[] H_M, int crossingFieldID, int countValue, TurningMovementData result) {
            if (countValue == 0) return;
            MiovisionCrossing cx = getCrossingFromFieldID(crossingFieldID);
            if (cx == null) return;

            if (cx.crossingDir == TurningMovementData.CrossingDir.crossing_cw) {
                result.addCrossingCount(
                        cx.approachBound.legCompassDir,
                        TurningMovementData.CrossingDir.crossing_cw,
                        H_M[0], H_M[1],
                        vehClass.ordinal(), countValue);
            }
            else if (cx.crossingDir == TurningMovementData.CrossingDir.crossing_acw) {
                result.addCrossingCount(
                        cx.approachBound.legCompassDir,
                        TurningMovementData.CrossingDir.crossing_acw,
                        H_M[0], H_M[1],
                        vehClass.ordinal(), countValue);
            }
        }

        @Override
        public String toString() {
            return vehClass.toString();
        }
    }

    public class MiovisionApproachData {
        public final ApproachBoundDir approachBound;
        public String approachLabel; // null, or the label of this approach.

        /**
         * Both crossings are created up front so crossing_cw and crossing_acw are never null,
         * which lets the field ID lookups dereference them without checks.
         */
        public MiovisionApproachData(ApproachBoundDir ad) {
            approachBound = ad;
            crossing_cw = new MiovisionCrossing();
            crossing_cw.approachBound = approachBound;
            crossing_acw = new MiovisionCrossing();
            crossing_acw.approachBound = approachBound;
        }

        public final ArrayList<MiovisionTurn> turns = new ArrayList<MiovisionTurn>();
        public final MiovisionCrossing crossing_cw, crossing_acw;

        public MiovisionTurn addTurn(String toDirLabel, int fieldID) {
            MiovisionTurn turn = new MiovisionTurn();
            turn.approachBound = approachBound;
            turn.dir = TurningMovementData.TurningMovementDir.fromString(toDirLabel);
            turn.fieldID = fieldID;
            turns.add(turn);
            return turn;
        }

        /**
         * Reuses the pre-created crossing objects, so a second label of the same direction
         * overwrites the earlier field ID; a label mapping to neither direction returns null and
         * registers nothing.
         */
        public MiovisionCrossing addCrossing(String label, int fieldID) {
            TurningMovementData.CrossingDir cx = TurningMovementData.CrossingDir.fromString(label);
            if (cx == TurningMovementData.CrossingDir.crossing_cw) {
                crossing_cw.fieldID = fieldID;
                crossing_cw.approachBound = approachBound;
                return crossing_cw;
            }
            else if (cx == TurningMovementData.CrossingDir.crossing_acw) {
                crossing_acw.fieldID = fieldID;
                crossing_acw.approachBound = approachBound;
                return crossing_acw;
            }

            return null;
        }

        @Override
        public String toString() {
            return approachBound.legCompassDir.toString() + " leg " + approachLabel;
        }
    }

    public class MiovisionTurn {
        int fieldID;
        ApproachBoundDir approachBound; // From this entrance/approach ...
        TurningMovementData.TurningMovementDir dir; // ... take this turn ...

        public int getDestinationDir() { // ... to reach this exit/departure direction.
            return dir.getDepartureDir(approachBound.legCompassDir.getCode());
        }

        @Override
        public String toString() {
            return "From " + approachBound.legCompassDir + " to " + dir;
        }

    }

    public class MiovisionCrossing {
        int fieldID;
        ApproachBoundDir approachBound;
        public TurningMovementData.CrossingDir crossingDir;

        @Override
        public String toString() {
            return "Crossing " + approachBound.legCompassDir + " " + crossingDir;
        }
    }

    /**
     * Creates and indexes the block on first request, so repeated calls for one class return the
     * same block.
     */
    public MiovisionClassBlockData get(MiovisionCSVClassificationEnum e) {
    	MiovisionClassBlockData result = classBlocksIndex.get(e);
    	if (result == null) {
    		result = new MiovisionClassBlockData(e);
    		classBlocksIndex.put(e, result);
    		classBlocks.add(result);
    	}
    	return result;
    }
    
    /**
     * Takes the leg and turn layout from the first class block only, so every block is expected to
     * share it; with no blocks, classBlocks.get(0) throws IndexOutOfBoundsException. The class
     * dimension is sized by the full enum, not by the blocks present.
     */
    public void rebuildTMD() {
    	MiovisionClassBlockData cbd = classBlocks.get(0);
    	tmd = new TurningMovementData(header.Start_Date, MiovisionCSVClassificationEnum.values().length, 15);
    	for (MiovisionCSVFileData.MiovisionApproachData mad : cbd.approaches) {
    		for (MiovisionCSVFileData.MiovisionTurn tn : mad.turns) {
    			tmd.addTurningMovement(
    					mad.approachBound.legCompassDir.getCode(),
    					tn.getDestinationDir());
    		}
    		tmd.addCrossing(mad.approachBound.legCompassDir.getCode(), false);
    	}
    }
    
    /**
     * Uses the first class block's approaches, in the order they were added.
     */
    public List<ApproachBoundDir> getAllApproaches() {
    	ArrayList<ApproachBoundDir> result = new ArrayList<ApproachBoundDir>();
    	for (MiovisionApproachData mad : classBlocks.get(0).approaches) {
    		result.add(mad.approachBound);
    	}
    	return result;
    }

    /**
     * True only when exactly one class block exists and its class's super type is not
     * other_nonpowered.
     */
    public boolean isVolumeOnly() {
    	if (this.classBlocks.size()==1)
			return this.classBlocks.get(0).vehClass.vc!=VehicleClassificationSuperType.other_nonpowered;
    	else
    		return false;
    }

    /**
     * Space-separated enum names in block order; e.g. two blocks, Lights then Buses, give "Lights
     * Buses".
     */
    public String getVehicleClassNames() {
		StringBuilder result = new StringBuilder();
		for (int i=0; i<this.classBlocks.size(); i++) {
			if (i>0) result.append(' ');
			result.append ( this.classBlocks.get(i).vehClass.name() );
		}
		return result.toString();
	}

    /**
     * Same order as classBlocks, matching getTMDClasses index by index.
     */
    public List<String> getTMDClassNamesAsList() {
    	ArrayList<String> result  = new ArrayList<String>();
		for (int i=0; i<this.classBlocks.size(); i++) 	
			result.add(this.classBlocks.get(i).vehClass.name());
		return result;
    }
    
    public List<MiovisionCSVClassificationEnum> getTMDClasses() {
    	ArrayList<MiovisionCSVClassificationEnum> result  = new ArrayList<MiovisionCSVClassificationEnum>();
		for (int i=0; i<this.classBlocks.size(); i++) 	
			result.add(this.classBlocks.get(i).vehClass);
		return result;
    }

    // File Section 2 : channel counts blocks
    
    public RawTrafficData channelBlocks; // we will use this format for channel blocks
    
    /**
     * Created lazily, so the channel section exists only once a channel method is called.
     */
    private RawTrafficData getChannelData() {
    	if (channelBlocks==null) channelBlocks = new RawTrafficData();
    	return channelBlocks;
    }
    
    public ChannelData getChannel(String channelDesc, String direction) throws Exception {
    	RawTrafficData rtd = getChannelData();
    	// The raw collection is cast to Collection<Integer> unchecked so the loop can unbox
    	// channel IDs.
    	for (int channelID : (Collection<Integer>) (Collection) rtd.header.S.SL.getChannelsWithLabels()) {
    		StationLabels.LabelSetForElement labelSet = rtd.header.S.SL.getChannelLabel(channelID); 
    		String dir = labelSet.get(StationLabelElementField.to);
    		// A channel matches only when both its "to" label equals direction and its description
    		// equals channelDesc, ignoring case.
    		if ((dir!=null)&&(dir.equalsIgnoreCase(direction))) {
    			String desc = labelSet.get(StationLabelElementField.description);
    			if ((desc!=null)&&(desc.equalsIgnoreCase(channelDesc))) {
    				return rtd.header.S.getChannel(channelID);
    			}
    		}
    	}
    	
    	// OK, no channel with this desc and dir exist
    	ChannelData result = rtd.header.S.addChannel(rtd.header.S.getNumberOfChannels()+1);
    	try {
    		// A direction name that fromName rejects is ignored, leaving the channel's directions
    		// unset; "from" is set to the opposite of "to".
    		ApproachBoundDir dir = ApproachBoundDir.fromName(direction);
    		result.to1.setDir( dir.boundCompassDir );
    		result.from.setDir( result.to1.getDir().getOppositeDir() );
    	}catch (Exception ex) {}
    	try {
    		// e.g. "Lane 2" lowercases to "lane 2", substring(4) gives " 2", trimmed to "2", so
    		// lane code 2. A non-numeric rest makes parseInt throw and skips setting laneType too.
    		if (channelDesc.toLowerCase().startsWith("lane")) {
    			String ln = channelDesc.toLowerCase().substring(4).trim();
    			result.to1.lane = ChannelLaneData.fromCode (Integer.parseInt(ln));
    		}
    		result.to1.laneType = ChannelLaneUsageType.road;
    	} catch (Exception ex) {}
    	// Storing both labels is what lets a later call with the same desc and direction find this
    	// channel.
    	rtd.header.S.SL.addChannelLabel(result.getChannelID(), StationLabelElementField.to, direction);
    	rtd.header.S.SL.addChannelLabel(result.getChannelID(), StationLabelElementField.description, channelDesc);
    	return result;
    }
    
    public void setChannelBlockTallies(int mins, String[] classes) throws GCTrafficFormatException {
    	RawTrafficData rtd = getChannelData();
    	rtd.header.T.TD = TallyDurationEnum.fromMinutes(mins);
    	if (classes.length>1) {
    		// With one class no per-class breakdown is configured; only totals are kept.
    		rtd.header.T.TC.setAll("unknown"+classes.length, classes.length, 0);
    		String[] classNames = new String[classes.length+1];
    		// e.g. classes {"Lights","Buses"} give {null,"Lights","Buses"}, leaving slot 0 for
    		// unknown.
    		for (int i=0;i<classes.length;i++) { classNames[i+1] = classes[i]; } // vehtype=0 is unknown
    		StationLabelElementField.TC.setLabels(rtd.header.S.SL, classNames);
    	}
    	
    	rtd.header.T.TF.addField( TrafficMonitoringTallyFieldNamespace.motorized );
    	
    }
    
    /**
     * Relies on the tally duration set by setChannelBlockTallies to map the minute to a
     * sub-period.
     */
    public void setChannelBlockCount(int daysFromStart, int hour, int min, int channelID, int[] classCounts) throws Exception {
    	RawTrafficData rtd = getChannelData();
    	int period = rtd.header.T.TD.getHourlySubPeriod(min);
    	// The int day and hour sum is widened by 3600L before multiplying; e.g. day 1, hour 7
    	// gives 31 hours, 111,600,000 ms after Start_Date.
    	long hourTime = this.header.Start_Date +( (daysFromStart*24+hour)*3600L*1000);
    	VehicleTallyRec tally = rtd.header.T.create(channelID, period, hourTime);
    	for (int vc=0; vc<classCounts.length; vc++) {
    		tally.trafficmonitoring.totalMotorized += (long)classCounts[vc];
    		// Per-class counts are stored only when more than one class exists, matching
    		// setChannelBlockTallies; the total always sums every class.
    		if (classCounts.length>1) {
    			tally.countsVehType.set(vc+1, classCounts[vc]); // vehtype=0 is unknown, so we += 1
    		}
    	}
    	rtd.addTally(tally);
    }

    // bin size of the turning movement data, in minutes.
    public int getIntervalMins() {
        // tmd is built only by rebuildTMD in this class, so call that first.
        return tmd.getIntervalMins();
    }

}
