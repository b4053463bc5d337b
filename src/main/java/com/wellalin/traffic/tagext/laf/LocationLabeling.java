/*
 * Static helpers that turn lane locations into short display strings made of direction, lane
 * number, lane purpose, channel or daily count. Direction text comes from the location's direction
 * objects, and if that conversion throws, the stored raw direction is used instead. Numeric
 * compass codes become names through Compass.
 */
package com.wellalin.traffic.tagext.laf;

import bias.security.User;

import com.wellalin.traffic.common.Compass;
import com.wellalin.traffic.common.LanePurpose;
import com.wellalin.traffic.common.LoggingPosition;
import com.wellalin.traffic.common.LoggingPositionList;
import com.wellalin.traffic.tagext.LanguageLabel;

public class LocationLabeling {

    /**
     * For example, ("2", "N", 1200) gives "Ln: 2 Dir: N [1200]".
     */
    public static String toString(String lane, String dir, int ADT) {
        return "Ln: " + lane + " Dir: " + dir  + " [" + ADT + "]" ;
    }
    
	public static String toDescDirtoLane(LoggingPosition lp) {
		return "Loc: " + lp.getDescription() + "  " + toDirtoLane(lp);
	}
	
	public static String toDirtoLane(LoggingPosition lp) {
		return "Dir: " + lp.getDirectionTo() + " Lane: " + lp.getLane();
	}
    
    /**
     * If Compass.toString throws for the code, the raw number is used instead, so dir 99 and lane
     * 2 would give "99, 2".
     */
    public static String toLaneDirString(int lane, int dir) {
        try {
            return Compass.toString(dir) + ", " + lane;
        } catch (Exception ex) {
            return dir + ", " + lane;
        }
    }
    
    public static String toLaneDirString(LanePurpose purpose, int lane, int dir, User user) {
        return LanguageLabel.getMessage(purpose, user) + " " + toLaneDirString(lane, dir);
    }
		
	/**
	 * true selects the from-direction and false the to-direction, each falling back to its raw
	 * string on an exception.
	 */
	public static String getDirString(LoggingPosition lp, boolean fromOrTo) {
		if (fromOrTo) {
			try {
				return lp.getFromDirection().toString();
			} catch (Exception ex) {
				return lp.getDirectionFrom();
			}
		} else {
			try {
				return lp.getDirection().toString();
			} catch (Exception ex) {
				return lp.getDirectionTo();
			}			
		}
	}
	
	/**
	 * Uses the to-direction, for example "N, 2". Lane purposes other than mainlane get a localized
	 * suffix such as "N, 2 (label)".
	 */
	public static String getLaneDirString(LoggingPosition lp, boolean hasFHWA, User user) {
		StringBuilder result = new StringBuilder(getDirString(lp, false));
		result.append(", ");
		result.append(lp.getLaneAsInt());
		if (lp.getMFR() != LanePurpose.mainlane) {
			result.append(" (");
			result.append(LanguageLabel.getMessage(lp.getMFR(), user));
			result.append(')');
		}		
		return result.toString();
	}

	public static String getLaneDirStringPlusChannel(LoggingPosition lp, boolean hasFHWA, User user) {
		return getLaneDirString(lp, hasFHWA, user) + " Ch " + Integer.toString(lp.getChannel());
	}

	public static String getLaneDirStringWithMFRAndChannel(LoggingPosition lp, boolean hasFHWA, User user) {
		return getLaneDirString(lp, hasFHWA, user) + " " + lp.getMFR().getShortId() + " Ch=" + lp.getChannel();
	}

	/**
	 * Starts with the client id when present, then "from to direction, lane", using the direction
	 * code from getDirection(true).
	 */
	public static String getInfo_ClientIDFromTo_Lane(LoggingPosition lp, User user) {
		StringBuilder result = new StringBuilder();
		if (lp.getClientID()!=null)
			{ result.append(lp.getClientID()); result.append(' '); }
		result.append(getDirString(lp, true));
		result.append(" to ");
		result.append(toLaneDirString(lp.getLaneAsInt(), lp.getDirection(true)));
		return result.toString();
	}
	
	/**
	 * Returns null when there are no destination directions. Invalid codes are skipped, but their
	 * delimiter is still added, so valid, invalid, valid with "," gives "A,,B".
	 */
	public static String getDirections(LoggingPositionList lps, String delim) {
		int[] dest = lps.destinationDirections();
		if (dest.length == 0) return null;
		StringBuilder result = new StringBuilder();
		for (int i=0; i<dest.length; i++) {
			if (delim != null && i>0) result.append(delim);
			if (Compass.isValid(dest[i]))
			result.append(Compass.fromCode(dest[i]).toString());
		}
		return result.toString();
	}
}
