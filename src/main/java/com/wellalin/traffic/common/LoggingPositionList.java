/*
 * Holds an ordered list of LoggingPosition entries and answers lookups and filtered views over it.
 * Filter methods such as getDirection, getPurpose and getPositionByPositive build new lists that
 * share the same LoggingPosition objects, so a change to an entry shows in every list holding it.
 * Lookups by ID, client ID, channel or lane scan linearly and return the first match or null, in
 * insertion order unless sortBy has reordered the list.
 */
package com.wellalin.traffic.common;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class LoggingPositionList implements Serializable, Iterable<LoggingPosition> {

	public static final long serialVersionUID = 2L;

	private final List<LoggingPosition> m_List = new ArrayList<LoggingPosition>();

	/**
	 * Null values are dropped silently, so lists filled through this method hold no null entries.
	 */
	public void _addPosition(LoggingPosition value) {

		if(value == null) {
			return;
		}

		m_List.add(value);
	}
	
	public void _addAll(LoggingPositionList list) {
		m_List.addAll(list.m_List);
	}

	public void _clear() {
		m_List.clear();
	}

	/**
	 * Sums each entry's lane span rather than counting entries; spans 1, 2 and 1 give 4 for three
	 * entries.
	 */
	public int numberOfLanes() {
		int result = 0;

		for(LoggingPosition lp : m_List) {
			result += lp.getLaneSpan();
		}

		return result;
	}

	/**
	 * The argument is a list index, not an ID; an out-of-range index throws
	 * IndexOutOfBoundsException from the ArrayList.
	 */
	public LoggingPosition getPosition(int value) {
		return m_List.get(value);
	}
	
	public LoggingPosition getPositionById(int locid) {
		
		for(LoggingPosition lp : m_List) {
			if(lp.getId() == locid) {
				return lp;
			}				
		}
		
		return null;
	}


	// return all locations in a particular communication/flow/magnetic direction
	public LoggingPositionList getPositionByPositive(boolean positiveOrNeg) {
		LoggingPositionList result = new LoggingPositionList();

		if(positiveOrNeg) {
			for(LoggingPosition lp : m_List) {
				
				if(lp.getDirection().positiveDirection()) {
					result._addPosition(lp);
				}
				
			}

		} else {

			for(LoggingPosition lp : m_List) {
				if(!lp.getDirection().positiveDirection()) {
					result._addPosition(lp);
				}				
			}
		}

		return result;
	}

	/**
	 * Removes the first entry whose client ID equals lp's ignoring case, which can be a different
	 * object from lp; when nothing matches, the lookup yields null and no matching entry is
	 * removed.
	 */
	public void _remove(LoggingPosition lp) {
		LoggingPosition pos = getPositionByClientId(lp.getClientID());
		m_List.remove(pos);
	}
	
	public LoggingPosition getPositionByClientId(String clientId) {
		
		for(LoggingPosition lp : m_List) {
			
			// Entries with a null client ID are skipped, and a null argument matches nothing
			// because equalsIgnoreCase returns false for null.
			if( (lp.getClientID() != null) && (lp.getClientID().equalsIgnoreCase(clientId))) {
				return lp;
			}
		}

		return null;
	}

	public int[] toArray() {
		int[] res = new int[m_List.size()];

		for(int i = 0; i < m_List.size(); i++) {
			res[i] = getPosition(i).getId();
		}

		return res;
	}

	public LoggingPosition[] asArray() {
		LoggingPosition[] lps = new LoggingPosition[this.size()];

		for(int i = 0; i < lps.length; i++) {
			lps[i] = getPosition(i);
		}

		return lps;
	}

	public int[] toChannels() {
		int[] result = new int[this.size()];

		for(int i = 0; i < this.size(); i++) {
			result[i] = getPosition(i).getChannel();
		}

		return result;
	}

	public int size() {
		return m_List.size();
	}

	public Set<Integer> destinationDirectionsAsSet() {
		HashSet<Integer> result = new HashSet<Integer>();

		for(LoggingPosition lp : m_List) {
			result.add(lp.getDirection(true));
		}

		return result;
	}

	/**
	 * Copies the distinct destination direction codes; their order follows HashSet iteration and
	 * is not defined.
	 */
	public int[] destinationDirections() {
		Set<Integer> dirs = this.destinationDirectionsAsSet();
		int[] result = new int[dirs.size()];

		Iterator<Integer> it = dirs.iterator();
		for(int i = 0; it.hasNext(); i++) {
			result[i] = it.next();
		}

		return result;
	}

	public Set<Integer> originDirectionsAsSet() {
		HashSet<Integer> result = new HashSet<Integer>();

		for(LoggingPosition lp : m_List) {
			result.add(lp.getDirection(false));
		}

		return result;
	}

	public LoggingPositionList getDirectionTo(Compass c) {
		return this.getDirection(c.code(), true);
	}

	public LoggingPositionList getDirection(int value, boolean toOrFrom) {
		LoggingPositionList result = new LoggingPositionList();

		for(LoggingPosition lp : m_List) {
			if(lp.getDirection(toOrFrom) == value) {
				result.m_List.add(lp);
			}
		}

		return result;
	}

	public LoggingPositionList getPurpose(LanePurpose purpose) {
		LoggingPositionList result = new LoggingPositionList();

		for(LoggingPosition lp : m_List) {
			if(lp.getMFR() == purpose) {
				result.m_List.add(lp);
			}
		}

		return result;
	}

	public LoggingPosition getPositionByChannel(int channel) {
		for(LoggingPosition lp : m_List) {
			if(lp.getChannel() == channel) {
				return lp;
			}
		}

		return null;
	}

	// TODO: use an index
	public LoggingPosition getPositionByLane(int value) {
		for(LoggingPosition lp : m_List) {
			if(lp.getLaneAsInt() == value) {
				return lp;
			}
		}

		return null;
	}

	/**
	 * Narrows to entries whose destination direction is dirTo, then returns the first one on the
	 * given lane, or null.
	 */
	public LoggingPosition getPosition(int dirTo, int lane) {
		return this.getDirection(dirTo, true).getPositionByLane(lane);
	}

	/**
	 * The result has one slot per requested ID in the same order; an ID that is not found leaves
	 * null in its slot, e.g. [5, 9] with no 9 gives [position 5, null].
	 */
	public LoggingPosition[] order(int[] locids) {
		LoggingPosition[] result = new LoggingPosition[locids.length];

		for(int i = 0; i < locids.length; i++) {
			result[i] = this.getPositionById(locids[i]);
		}

		return result;
	}

	/**
	 * Sorts the backing list in place, so later index-based calls and iteration see the new order.
	 */
	public void sortBy(Comparator<LoggingPosition> comparator) {
		Collections.sort(m_List, comparator);
	}

	@Override
	public Iterator<LoggingPosition> iterator() {
		return m_List.iterator();
	}

	public void clear() {
		m_List.clear();
	}
}
