/*
 * Renders each vehicle or tally it receives as one line of text and prints that line. doFilter
 * stores the item as the current object, toString draws it according to options, and any non-null
 * result goes to the superclass println. A vehicle becomes an optional id, channel, date, time and
 * class prefix, then an axle picture and an optional speed, mass and length. A tally becomes a
 * zero-padded hour and a bar scaled by its vehicle count. The setters and toString share m_Object,
 * so toString always describes whatever object was set last.
 */
package com.wellalin.traffic.common;

import com.wellalin.traffic.filters.VehicleConsumer;

import java.io.PrintStream;
import java.text.DecimalFormat;
import java.util.StringTokenizer;

/**
 * Text rendering of vehicles and tallies. The output is controlled with
 * the public options.
 *
 */
public class VehicleTextGraphics extends VehicleConsumer {
	
	public final VehicleTextGraphicsOptions options = new VehicleTextGraphicsOptions();
	
	public class VehicleTextGraphicsOptions {
		
		public boolean showVehID = false;
		public boolean showVehicle = true;
		private boolean showSubperiods = false;
		
		private boolean showClass = false;
		private boolean showSpeed = false;
		public boolean showWeight = false;
		public boolean showLength = false;
		
		/**
		 * The value -1 turns the filter off; any other non-negative value suppresses vehicles of
		 * that class.
		 */
		public int filterOutClass = -1;   
		
		private boolean showChannel = false;
		public boolean showVehDate = false;
		public boolean showVehTime = false;
		
		/** drawn between wheels */
		private char VEH_SPACE = '-';
		/** drawn for each axle */
		private char VEH_WHEEL = 'o';
		
		/** drawn for each volume division of a tally */
		private char TALLY_ICON = '-';
		
		/** one space is drawn for each this many metres of axle spacing */
		private double m_SpacePerDivision = 1.5;

		/** one tally icon is drawn for each this many vehicles */
		private double m_VolumePerDivision = 20;

		/**
		 * Writes through the enclosing renderer's options field rather than through this, so it
		 * changes the options that toString reads even when called on another instance of this
		 * class.
		 */
		public void setShowOptions(boolean showClass, boolean showSubperiods,
				boolean showChannel, boolean showSpeed) {
			VehicleTextGraphics.this.options.showClass = showClass;
			VehicleTextGraphics.this.options.showSubperiods = showSubperiods;
			VehicleTextGraphics.this.options.showChannel = showChannel;
			VehicleTextGraphics.this.options.showSpeed = showSpeed;

		}
	
	}
	
	private DecimalFormat df3 = new DecimalFormat("0.000");
	
	/**
	 * Holds the Vehicle or WimnetTally to render; null or any other type makes toString return
	 * null.
	 */
	private Object m_Object;
	
	public VehicleTextGraphics() {
		super(3, false);
	}
	
	public VehicleTextGraphics(PrintStream out) {
		this();
		super.setAddress(out);
	}

	@Override
	protected boolean doFilter(Vehicle vehicle) throws Exception {
		setVehicle(vehicle);
		String str = toString();
		if (str != null) super.println(str);
		return true;
	}
	
	
	@Override
	protected boolean doFilter(WimnetTally tally) throws Exception {
		setTally(tally);
		String str = toString();
		if (str != null) super.println(str);
		return true;
	}
	
	
	public void setVehicle(Vehicle veh) {
		m_Object = veh;
	}
	
	public void setTally(WimnetTally tally) {
		m_Object = tally;
	}

	public void setVolumePerDivision(int value) {
		// Values below 1 are raised to 1 so that each tally icon moves the bar counter forward.
		if (value < 1) value = 1;
		options.m_VolumePerDivision = value;
	}
	
	public void setSpacePerDivision(double value) {
		// Clamped to at least 0.1 metres; any division under one metre switches the wheel to the
		// larger 'O'.
		if (value < 0.1) value = 0.1;
		options.m_SpacePerDivision = value;
		if (options.m_SpacePerDivision < 1) {
			options.VEH_WHEEL = 'O';
		} else {
			options.VEH_WHEEL = 'o';
		}
	}
	
	
	/** general utility function to create an array of numbers from strings, 
	 * specifically for number of axles in groups. */
	public int[] convertGroupPattern(String pattern, String delim) throws Exception {
		// For example, "1-2-3" with "-" gives {1, 2, 3}, and a non-numeric token throws
		// NumberFormatException.
		StringTokenizer st = new StringTokenizer(pattern,delim);
		int[] result = new int[st.countTokens()];
		int i = 0;
		while (st.hasMoreTokens()) {
			result[i] = Integer.parseInt(st.nextToken());
			i++;
		}
		return result;
	}
	
	
	/** group pattern of the current vehicle */
	public String getGroupPattern() {
		if (m_Object instanceof Vehicle) {
			return getGroupPattern((Vehicle)m_Object, "-");
		} else {
			return "";
		}
	}
	
	/** number of axles in each group, separated by delim */
	public String getGroupPattern(Vehicle veh, String delim) {
		// With groups of 1, 2 and 3 axles and "-" this gives "1-2-3"; a null delim joins the
		// counts as "123".
		if (veh.numberOfGroups()==0) return "0";
        StringBuilder result = new StringBuilder();
        result.append(veh.getGroup(0).numberOfAxles());
        for (int i=1; i<veh.numberOfGroups(); i++) {
        	if (delim != null) result.append(delim);
        	result.append(veh.getGroup(i).numberOfAxles());
        }
        return result.toString();
	}

	@Override
	public String toString(){
		// Returns null, so nothing is printed, when there is no object, vehicles are hidden, the
		// vehicle's class is filtered out, the tally is a hidden sub-period, or the object is of
		// another type.
		if (m_Object == null) return null;
		if (m_Object instanceof Vehicle) {
			if (!options.showVehicle) {
				return null;
			} else {
				Vehicle m_Veh = (Vehicle)m_Object;
				if (options.filterOutClass > -1) {
					if (m_Veh.getVehicleClass() == options.filterOutClass) return null;
				}
				final StringBuilder b = new StringBuilder();
				if (options.showVehID) {
					b.append('[');
					b.append(m_Veh.getId());
					b.append(']');
				}
				if (options.showChannel) {
					b.append('[');
					b.append(m_Veh.getChannel());
					b.append(']');
				}
				if (options.showVehDate) {
					b.append(' ');
					b.append(TimeUtils.formatDate(m_Veh.getDate()));
				}
				if (options.showVehTime) {
					b.append(' ');
					b.append(TimeUtils.formatTime(m_Veh.getDate()));
				}
				if (options.showClass) {
					b.append(" [");
					b.append(m_Veh.getVehicleClass());
					b.append(']');
				}
				if (m_Veh.numberOfAxles()>0) {
					b.append(' ');
					b.append(toVehicleAxlePic(m_Veh));
				}
				if (options.showSpeed) {
					b.append(" [");
					b.append(m_Veh.getSpeed());
					b.append(']');
				}
				if (options.showWeight) {
					b.append(" [");
					b.append(df3.format(m_Veh.getMass()));
					b.append(']');
				}
				if (options.showLength) {
					b.append(" [");
					b.append(df3.format(m_Veh.getLength()));
					b.append(']');
				}
				return b.toString();
			}
		} else if (m_Object instanceof WimnetTally) {
			WimnetTally m_Tally = (WimnetTally)m_Object;
			// Sub-period tallies print only when showSubperiods is set; all other tallies always
			// print.
			if (((m_Tally.isSubPeriod()) && (options.showSubperiods)) || (!m_Tally.isSubPeriod())) {
				int pocet;
				StringBuffer b = new StringBuffer();
				if (options.showChannel)
					b.append('[').append(m_Tally.getChannel()).append(']');
				b.append('[');
				// Pads the hour with a zero, so 7 prints as [07].
				if (m_Tally.getHour()<10) b.append('0');
				b.append(m_Tally.getHour());
				b.append(']');				
				
				pocet = 0;
				int count = m_Tally.getVehCount();
				// Draws one icon for each started division. For example, 45 vehicles at 20 per
				// division add icons at counters 0, 20 and 40, which gives three icons followed by
				// " 45". A count of 0 draws no icons.
				while ((count>pocet)) {
					b.append(options.TALLY_ICON);
					pocet += options.m_VolumePerDivision;
					// cap the bar at 100 icons
					if (pocet/options.m_VolumePerDivision > 100) {
						// The check runs after the increment, so at 20 per division the bar stops
						// at 101 icons (counter 2020) before the count is appended.
						b.append(' ');
						b.append(count);
						return b.toString();
					}
				}
				b.append(' ');
				b.append(count);
				return b.toString();
			} else {
				return null;
			}
		}
		return null;
	}

	/**
	 * Draws a wheel for the first axle. Then, for each later axle, it draws one space mark for
	 * each full division its spacing covers, followed by a wheel. At 1.5 m per division, a 4.0 m
	 * spacing gives "o--o" and a 1.2 m spacing gives "oo".
	 */
	public String toVehicleAxlePic(Vehicle m_Veh) {
		StringBuilder b = new StringBuilder();
		b.append(options.VEH_WHEEL);
		for (int i=1; i<m_Veh.numberOfAxles();i++) {
			double space = options.m_SpacePerDivision;
			try {
				while (space <= m_Veh.getAxle(i).getSpacing()) {
					b.append(options.VEH_SPACE);
					space += options.m_SpacePerDivision;
				}
			} catch (ArrayIndexOutOfBoundsException e) {
				// If reading the axle throws ArrayIndexOutOfBoundsException, a single space mark
				// is drawn for that gap.
				b.append(options.VEH_SPACE);			
			}
			b.append(options.VEH_WHEEL);
		};
		return b.toString();
	}

}
