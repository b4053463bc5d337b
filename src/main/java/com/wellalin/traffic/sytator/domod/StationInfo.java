/*
 * Holds a count station's channel layout and road attributes on top of the base count station.
 * Channels sit in a map keyed by channel ID, where addChannel creates or updates them and
 * getDirections reads their directions back.
 */
package com.wellalin.traffic.sytator.domod;

import sytator.domod.CountStation;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class StationInfo extends CountStation implements Serializable {

	private static final long serialVersionUID = 1L;

	public static class ChannelDirData implements Serializable {

		private static final long serialVersionUID = 1L;

		public int Dir;
		public int Lane;
		public int Usage;

		/**
		 * Copies values into this existing object, which is how a channel's final from and to
		 * members are refreshed without being replaced.
		 */
		public void copyFrom(final ChannelDirData other) {
			Dir = other.Dir;
			Lane = other.Lane;
			Usage = other.Usage;
		}
	}

	public static class StationChannel implements Serializable {

		private static final long serialVersionUID = 1L;

		public StationChannel(int ch) {
			this.ID = ch;
		}

		public int ID;
		public final ChannelDirData from = new ChannelDirData();
		public final ChannelDirData to = new ChannelDirData();

		public void copyFrom(final StationChannel other) {
			ID = other.ID;
			from.copyFrom(other.from);
			to.copyFrom(other.to);
		}
	}

	/**
	 * When entries come from addChannel, each key equals the ID of the channel stored under it.
	 */
	public final Map<Integer, StationChannel> channels = new HashMap<Integer, StationChannel>();

	/**
	 * Reuses the channel already stored under this ID, or creates and stores a new one. It then
	 * overwrites only from.Dir, to.Dir and to.Usage, so Lane and from.Usage keep their earlier
	 * values.
	 */
	public StationChannel addChannel(int channelID, int dirFrom, int dirTo, int usageTo) {
		StationChannel sc = channels.get(Integer.valueOf(channelID));
		if(sc == null) {
			sc = new StationChannel(channelID);
			channels.put(Integer.valueOf(channelID), sc);
		}
		sc.from.Dir = dirFrom;
		sc.to.Dir = dirTo;
		sc.to.Usage = usageTo;
		return sc;
	}

	public String primaryRegion, city, area, road;
	public double dfo, lrsdfokm, speedkph;
	public String lrsid;
	public int lanes;
	public String route;
	public int direction;
	public String exitno;

	/**
	 * True gathers each channel's to.Dir and false each from.Dir into a new set, so repeats
	 * collapse: to directions 1, 1, 3 give {1, 3}, and no channels give an empty set.
	 */
	public Set<Integer> getDirections(boolean to_or_from) {
		Set<Integer> result = new HashSet<Integer>();
		if(to_or_from) {
			for(StationChannel c: channels.values()) {
				result.add(Integer.valueOf(c.to.Dir));
			}
		} else {
			for(StationChannel c: channels.values()) {
				result.add(Integer.valueOf(c.from.Dir));
			}
		}
		return result;
	}

}
