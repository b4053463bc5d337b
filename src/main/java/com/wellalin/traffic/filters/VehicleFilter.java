/*
 * Builds a tree of filter stages through which vehicles, tallies, properties, comments, exceptions
 * and other objects are pushed. Each consume method counts the input in the FilterSummary, asks an
 * overridable doFilter hook for a verdict and maps that verdict through the mode. On a pass it
 * hands the item to every child in insertion order. Subclasses override doInit, doClose and the
 * doFilter hooks, and may forward extra items themselves. init must run before data flows so site
 * and props are set; init and close both handle this node first and then recurse into the
 * children, so a child is still open while its parent's doClose forwards to it.
 */
package com.wellalin.traffic.filters;

import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.common.WimnetComment;
import com.wellalin.traffic.common.WimnetProperty;
import com.wellalin.traffic.common.WimnetTally;
import com.ixnovia.apputils.TProperties;
import com.ixnovia.apputils.TProperty;

import java.io.PrintStream;
import java.util.Properties;

public class VehicleFilter implements AutoCloseable {
	private final static boolean WARNINGS = false;
	public static final int MODE_PASS_IF_TRUE = 0;
	public static final int MODE_PASS_IF_FALSE = 1;
	public static final int MODE_ALWAYS_PASS = 2;
	public static final int MODE_ALWAYS_REJECT = 3;
	/**
	 * Static counter that gives each new instance the next id, starting at 0; getFilterId returns
	 * that value and print shows it.
	 */
	private static int ID = 0;
	
	private int id;
	private int mode = MODE_PASS_IF_TRUE;
	/**
	 * Set true by init before doInit runs; the base doInit resets it to false, so it stays true
	 * only when a subclass overrides doInit without calling the base version.
	 */
	private boolean subclass_init;
	/**
	 * Child stages, grown by one slot on each join; an empty array means items stop at this node.
	 */
	private VehicleFilter filters[] = new VehicleFilter[0];
	private TrafficMonitoringStation site;
	private TProperties props;
	/**
	 * -1 until setLocId is called.
	 */
	private int locid = -1;
	private FilterSummary summary = new FilterSummary();
	
	public VehicleFilter() {
		id = ID++;
	}
	
	public void setLocId(int value) {
		locid = value;
	}
	
	public int getLocId() {
		return locid;
	}
	
	public FilterSummary getSummary() {
		return summary;
	}
	
	public final int getFilterId() {
		return id;
	}
	
	public final void init(TrafficMonitoringStation station) throws Exception {
		init(station,(TProperties)null);
	}
	
	/**
	 * A null _props gives an empty TProperties.
	 */
	public final void init(TrafficMonitoringStation station, Properties _props) throws Exception {
		TProperties newProps = new TProperties();
		if (_props != null) newProps.putAll(_props);
		init(station,newProps);
	}

	/**
	 * Children receive the caller's processProps rather than this node's props. When it is
	 * non-null they share one object, so values added by addProcessProperty in this doInit are
	 * visible to children initialised afterwards. When it is null, each node builds its own empty
	 * set.
	 */
	public final void init(TrafficMonitoringStation station, TProperties processProps) throws Exception {
		site = station;
		props = processProps;
		if (props == null) props = new TProperties();
		subclass_init = true;
		doInit();
		for (int i=0;i<filters.length;i++) filters[i].init(site,processProps);
	}
	
	/**
	 * An exception from doClose is passed to warning, which does nothing in the base class, and
	 * the children are still closed afterwards.
	 */
	public final void close() {
		try { doClose(); }
		catch (Exception ex) { warning(""+ex); }
		for (int i=0;i<filters.length;i++) filters[i].close();
	}
	
	public VehicleFilter getFilter(int index) { 
		return filters[index];
	}

	public int countChildren() {
		return filters.length;
	}

	/**
	 * Drops every child without closing it.
	 */
	public void clear() {
		filters = new VehicleFilter[0];
	}

	/**
	 * Loads the class by name and calls its no-argument constructor; a missing class, a missing
	 * constructor or a class that is not a VehicleFilter throws.
	 */
	public final VehicleFilter insert(String filterClassname) throws Exception {
		VehicleFilter filter = (VehicleFilter)(Class.forName(filterClassname).newInstance());
		return insert(filter);
	}

	/**
	 * Places filter between this node and its current children. The existing children are joined
	 * to filter after any children it already has, then filter becomes the only child. Example: A
	 * with children [B, C] inserting D gives A -> [D] and D -> [B, C].
	 */
	public final VehicleFilter insert(VehicleFilter filter) {
		for (int i=0;i<filters.length;i++) filter.join(filters[i]);
		filters = new VehicleFilter[0];
		return join(filter);
	}
	
	public final VehicleFilter join(String filterClassname) throws Exception {
		VehicleFilter filter = (VehicleFilter)(Class.forName(filterClassname).newInstance());
		return join(filter);
	}

	/**
	 * Copies the array into one a slot longer, so each join costs time proportional to the number
	 * of children. The same filter joined twice receives each item twice.
	 */
	public final VehicleFilter join(VehicleFilter filter) {
		VehicleFilter oldFilters[] = filters;
		filters = new VehicleFilter[oldFilters.length+1];
		for (int i=0;i<oldFilters.length;i++) filters[i] = oldFilters[i];
		filters[oldFilters.length] = filter;
		return filter;
	}
	
	/**
	 * Values above MODE_ALWAYS_REJECT are ignored and leave the old mode in place.
	 */
	public void setMode(int value) {
		if (value > MODE_ALWAYS_REJECT) return;
		mode = value;
	}
	
	public int getMode() {
		return mode;
	}
	
	/**
	 * Maps the hook's verdict to a pass decision; any mode outside the four constants passes
	 * everything.
	 */
	private boolean shouldForward(boolean filterResult) {
		switch (mode) {
			case MODE_PASS_IF_TRUE:return filterResult;
			case MODE_PASS_IF_FALSE:return !filterResult;
			case MODE_ALWAYS_PASS:return true;
			case MODE_ALWAYS_REJECT:return false;
			default:return true;
		}
	}
	
	//reserved method name for the 'consume' (main entry point)
	public final void consume(Vehicle vehicle) throws Exception {
		// Counted before filtering, so rejected vehicles are included in the input count.
		summary.numberVehiclesIn++;
		if (shouldForward(doFilter(vehicle))) forward(vehicle);
	}
	
	//reserved method name for the 'consume' (main entry point)
	public final void consume(TrafficMonitoringStation station) throws Exception {
		// Stations have no counter or hook of their own and go through the generic object path.
		consumeOther(station);
	}
	
	//reserved method name for the 'consume' (main entry point)
	public final void consume(WimnetTally tally) throws Exception {
		summary.numberTalliesIn++;
		if (shouldForward(doFilter(tally))) forward(tally);
	}
	
	//reserved method name for the 'consume' (main entry point)
	public final void consume(WimnetProperty property) throws Exception {
		summary.numberOtherIn++;
		if (shouldForward(doFilter(property))) forward(property);
	}

	//reserved method name for the 'consume' (main entry point)
	public final void consume(WimnetComment comment) throws Exception {
		summary.numberOtherIn++;
		if (shouldForward(doFilter(comment))) forward(comment);
	}

	//reserved method name for the 'consume' (main entry point)
	public final void consumeOther(Object object) throws Exception {
		summary.numberOtherIn++;
		if (shouldForward(doFilterOther(object))) forwardOther(object);
	}

	//reserved method name for the 'consume' (main entry point)
	public final void consume(Throwable exception) throws Exception {
		// Exceptions are not counted in the summary.
		if (shouldForward(doFilter(exception))) forward(exception);
	}
	
	/**
	 * Indents two spaces per level and falls back to the class name when printDesc is false or
	 * getDescription returns null. It then recurses into the children one level deeper.
	 */
	public void print(int level,PrintStream out,boolean printDesc) {
		for (int i=0;i<level;i++) out.print("  ");
		String desc = null;
		if (printDesc) desc = getDescription();
		if (desc == null) desc = getClass().getName();
		out.print(desc);
		out.print(" [id="+id);
		out.print(" vin="+summary.numberVehiclesIn);
		out.print(" vout="+summary.numberVehiclesOut);
		out.print(" tin="+summary.numberTalliesIn);
		out.print(" tout="+summary.numberTalliesOut);
		out.print(" locid="+getLocId());
		out.print(" init="+subclass_init);
		out.println(']');
		out.flush();
		for (int i=0;i<filters.length;i++) filters[i].print(level+1,out,printDesc);
	}
	
	public void print() {
		print(0,System.out,true);
	}
	
	protected TrafficMonitoringStation getSite() {
		return site;
	}
	
	/**
	 * Returns null when the name is absent.
	 */
	protected String getProcessProperty(String name) {
		String result = null;
		if (props != null) {
			TProperty p = props.getProperty(name);
			if (p != null) return p.getValue();
		}
		return result;
	}

	protected boolean getProcessProperty(String name, boolean defaultValue) {
		// A missing name yields defaultValue; Boolean.valueOf yields false for unknown text
		// rather than throwing.
		String value = getProcessProperty(name);
		if (value == null) return defaultValue;
		try { return Boolean.valueOf(value); }
		catch (Exception ex) { return defaultValue; }
	}

	/**
	 * A missing name reaches parseLong as null and, like non-numeric text, falls back to
	 * defaultValue.
	 */
	protected long getProcessProperty(String name, long defaultValue) {
		try { return Long.parseLong(getProcessProperty(name)); }
		catch (Exception ex) { return defaultValue; }
	}

	protected Properties getProcessProperties() {
		if (props != null) return props.toSimpleProperties();
		return null;
	}

	protected TProperties getProcessProperties2() {
		return props;
	}

	protected void addProcessProperty(String name, int value) {
		addProcessProperty(name,Integer.toString(value));
	}
	
	/**
	 * A null name or value is ignored. props is set by init, so this must be called after init.
	 */
	protected void addProcessProperty(String name, String value) {
		if (name == null) return;
		if (value == null) return;
		props.setProperty(name,value);
	}
	
	/**
	 * Counts the vehicle as out before the children run, then hands it to each child in order; an
	 * exception from one child stops the rest.
	 */
	protected final void forward(Vehicle vehicle) throws Exception {
		summary.numberVehiclesOut++;
		for (int i=0;i<filters.length;i++) filters[i].consume(vehicle);
	}
	
	protected final void forward(WimnetTally tally) throws Exception {
		summary.numberTalliesOut++;
		for (int i=0;i<filters.length;i++) filters[i].consume(tally);
	}
	
	/**
	 * Null entries are skipped, and each non-null tally is counted and forwarded as a single tally
	 * would be.
	 */
	protected final void forward(WimnetTally[] tallies) throws Exception {
		for (int i=0;i<tallies.length;i++) {
			if (tallies[i] == null) continue;
			forward(tallies[i]);
		}
	}
	
	/**
	 * Not counted in the summary.
	 */
	protected final void forward(Throwable exception) throws Exception {
		for (int i=0;i<filters.length;i++) filters[i].consume(exception);
	}
	
	protected final void forward(WimnetProperty object) throws Exception {
		summary.numberOtherOut++;
		for (int i=0;i<filters.length;i++) filters[i].consume(object);
	}
	
	protected final void forwardProperty(String name, String value) throws Exception {
		forward(new WimnetProperty(name,value));
	}
	
	protected final void forwardProperty(String name, int value) throws Exception {
		forward(new WimnetProperty(name,value));
	}
	
	protected final void forwardProperty(String name, boolean value) throws Exception {
		forward(new WimnetProperty(name,Boolean.toString(value)));
	}
	
	protected final void forward(WimnetComment comment) throws Exception {
		summary.numberOtherOut++;
		for (int i=0;i<filters.length;i++) filters[i].consume(comment);
	}

	/**
	 * Children receive the object through consumeOther, so it reaches their doFilterOther hook.
	 */
	protected final void forwardOther(Object object) throws Exception {
		summary.numberOtherOut++;
		for (int i=0;i<filters.length;i++) filters[i].consumeOther(object);
	}
	
	/**
	 * Base hooks: doInit marks that no subclass initialisation ran, doClose does nothing, and
	 * every doFilter passes the item.
	 */
	protected void doInit() throws Exception { subclass_init = false; }
	
	protected void doClose() throws Exception { }

	protected boolean doFilter(Vehicle vehicle) throws Exception {
		return true;
	}
	
	protected boolean doFilter(WimnetTally tally) throws Exception {
		return true;
	}
	
	protected boolean doFilter(WimnetProperty prop) throws Exception {
		return true;
	}

	protected boolean doFilter(WimnetComment comment) throws Exception {
		return true;
	}

	protected boolean doFilter(Throwable exception) throws Exception {
		return true;
	}

	protected boolean doFilterOther(Object object) throws Exception {
		return true;
	}
	
	/**
	 * The base implementation discards the message.
	 */
	protected void warning(String value) { }
	
	public String getDescription() {
		return null;
	}
	
	/**
	 * Depth-first search in child order that compares the exact runtime class name and returns the
	 * first match or null.
	 */
	public VehicleFilter find(String filterClassName) {
		if (this.getClass().getName().equals(filterClassName)) return this;
		for (int i=0;i<filters.length;i++) {
			VehicleFilter res = filters[i].find(filterClassName);
			if (res != null) return res;
		}
		return null;
	}
	
	/**
	 * Follows only the first child at each level and returns the last node on that chain.
	 */
	public VehicleFilter findEnd() {
		if (filters.length > 0) return filters[0].findEnd();
		return this;
	}
}
