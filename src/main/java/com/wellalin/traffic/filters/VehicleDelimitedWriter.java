package com.wellalin.traffic.filters;

import com.wellalin.traffic.MetricUnitFormatter;
import com.wellalin.traffic.UnitFormatter;
import com.wellalin.traffic.WimnetWebHelper;
import com.wellalin.traffic.common.AxleGroupClassifier;
import com.wellalin.traffic.common.FreightCalculator;
import com.wellalin.traffic.common.LoggingPosition;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.TrafficTag;
import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.common.VehicleTextGraphics;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

/**
 * Delimited vehicle writer. The extending classes
 * can add their own column headers, use this filter as a base for their
 * proprietary formats
 * 
 * Columns: "LOCID","CHANNELID","DIRTO","LANE","VEHID","DATE","TIME","SPEED","NAXLES","NGRPS","PATTERN","VEHCLASS",
 * "GVM","TARE","FREIGHT","ESA","LEGAL","LEGALCODE","LENGTH","VEHCLASS2","TAG","CODE","AXLE_OVERFLOW","GROUP_OVERFLOW"
 * ,"A1_MASS","A1_SPACE","G1_MASS","G1_TYPE"
 * 
 */
public class VehicleDelimitedWriter extends VehicleConsumer {	

	public static final String DEFAULT_DATE_FORMAT = "dd/MM/yyyy";
	public static final String DEFAULT_TIME_FORMAT = "HH:mm:ss.SSS";

	public class VehicleDelimitedWriterOptions {
		public UnitFormatter uf = new MetricUnitFormatter("en");

		public void setUF(String value) {
			if (value != null) {
				uf = UnitFormatter.create("en", value);
			}
		}

		public String Delimiter = ",";

		public void setDelimiter(String value) {
			if (value != null) {
				Delimiter = value;
			}
		}

		public boolean printZeroIfNull = false;
		/**
		 * Whether we print zero if there is no mass recorded for axle, groups or gvm
		 * @param printifnull
		 */
		public void setPrintZeroIfNull(String printifnull) {
			if (printifnull != null) {
				printZeroIfNull = Boolean.valueOf(printifnull);
			}
		}

		public boolean printHeader = true;

		public void setPrintHeader(String printheader) {
			if (printheader != null) {
				printHeader = Boolean.valueOf(printheader);
			}
		}

		public boolean printLocId_As_DBKey_Or_ClientID = true;

		public void setPrintLocidKeyOrClient(String value) {
			if (value != null) {
				printLocId_As_DBKey_Or_ClientID = Boolean.valueOf(value);
			}
		}

		public int MaxAxles = 10;

		public void setMaxAxles(String maxaxles) {
			if (maxaxles != null) {
				// An unparsable value throws NumberFormatException out of beforeOpen. The column
				// count of every line depends on this value.
				MaxAxles = Integer.parseInt(maxaxles);
			}
		}

		public int MaxGroups = 5;

		public void setMaxGroups(String maxgroups) {
			if (maxgroups != null) {
				MaxGroups = Integer.parseInt(maxgroups);
			}	
		}

		public DecimalFormat IdFormat = new DecimalFormat("000000000");
		public SimpleDateFormat DateFormat = TimeUtils
				.simpleDateFormat(DEFAULT_DATE_FORMAT);

		public void setDateFormat(String value) {
			if (value != null) {
				DateFormat = TimeUtils.simpleDateFormat(value);
			}
		}

		public SimpleDateFormat TimeFormat = TimeUtils
				.simpleDateFormat(DEFAULT_TIME_FORMAT);

		public void setTimeFormat(String value) {
			if (value != null) {
				TimeFormat = TimeUtils.simpleDateFormat(value);
			}
		}

		public int MassFormat = 3;

		public void setMassFormat(String massformat) {
			if (massformat != null) {
				// Keeps the count of characters after the first '.', so "0.000" gives 5 - 1 - 1 =
				// 3 decimals. With no '.', indexOf is -1 and the result is the full length, so
				// "000" gives 3.
				MassFormat = massformat.length() - massformat.indexOf(".") - 1;
			}
		}

		public int SpaceFormat = 2;

		public void setSpaceFormat(String spaceformat) {
			if (spaceformat != null) {
				// Works the same way as the mass format: "0.00" gives 2 decimals. This digit count
				// is also used for speed.
				SpaceFormat = spaceformat.length() - spaceformat.indexOf(".") - 1;
			}
		}

		public DecimalFormat ESALFormat = new DecimalFormat("0.000"); // 3
																		// decimal
																		// points

		public StandardAxle esalCalculator = null;
		public EnforcementFilter legalClassifier = null;	//overall vehicle legal classifier
		public FreightCalculator freightCalculator = null;

		public boolean printDirAndChannel = true;

		public void setPrintDirAndChannel(String value) {
			if (value != null) {
				printDirAndChannel = Boolean.valueOf(value);
			}
		}
	}
	//for derived classes so they do not have to reinvent when reading values in
	public final VehicleDelimitedWriterOptions getOptions()
	{
		return options;
	}
	
	//for getting formatter in derived classes
	public final UnitFormatter getUnitFormatter()
	{
		return options.uf;
	}

	public final VehicleDelimitedWriterOptions options = new VehicleDelimitedWriterOptions();
	private VehicleTextGraphics vtg = new VehicleTextGraphics();

	public VehicleDelimitedWriter() {
		super(1, true);
	}

	@Override
	public void beforeOpen() throws Exception {
		try {
			// Builds one lane/direction entry per logging position, so lookups by locid can be
			// served without asking the site again for each vehicle.
			int[] locids = super.getSite().getLoggingPositions().toArray();
			laneDirs = new LaneDirInfo[locids.length];
			for (int i = 0; i < locids.length; i++) {
				LoggingPosition lp = super.getSite().getPositionById(locids[i]);
				laneDirs[i] = new LaneDirInfo(locids[i]);
				laneDirs[i].lane = lp.getLane();
				laneDirs[i].dir = lp.getDirectionTo();
				laneDirs[i].channelID = lp.getChannel();
				laneDirs[i].clientID = lp.getClientID();
			}
		} catch (Exception ex) {
			// this might happen if site container is not initialized
			laneDirs = new LaneDirInfo[1];
			// Falls back to a single placeholder entry with locid 0 and "?" fields, so
			// cacheLaneDir is never null.
			laneDirs[0] = new LaneDirInfo(0);
		}

		// default: the first one and lane might change
		cacheLaneDir = laneDirs[0];
		
		// Options are read before writeHeader, because the header's columns depend on
		// printDirAndChannel, MaxAxles and MaxGroups. A null property leaves the default in place.
		options.setDelimiter(getProcessProperty("delimiter"));

		options.setUF(getProcessProperty("units"));

		options.setDateFormat(getProcessProperty("vwdateformat"));
		options.setTimeFormat(getProcessProperty("vwtimeformat"));
		options.setMassFormat(getProcessProperty("massformat"));
		options.setSpaceFormat(getProcessProperty("spaceformat"));
		options.setMaxAxles(getProcessProperty("maxaxles"));
		options.setMaxGroups(getProcessProperty("maxgroups"));
		options.setPrintZeroIfNull(getProcessProperty("printifnull"));
		options.setPrintHeader(getProcessProperty("printheader"));
		options.setPrintLocidKeyOrClient(getProcessProperty("locidkeyorclient"));
		options.setPrintDirAndChannel(getProcessProperty("printdirandchannel"));

		// these are optional properties -------------------------------------
		options.esalCalculator = createESALCalculator(); //class from program options, default otherwise
		options.legalClassifier = createLegalClassifier(); // may be implemented by derived classes
		options.freightCalculator = createFreightClassifier();

		// The header comes after the calculators are created, since getColumnHeadings calls
		// getCustomFixedHeaders and a subclass may depend on that setup.
		if (options.printHeader) {
			this.writeHeader(); // column headings line
		} else {
			extraVehicleHeaders = getCustomFixedHeaders();
		}
	}

	/**
	 * Derived classes should override this method to get their own legal classification
	 * @return EnforcementFilter or null
	 */
	protected EnforcementFilter createLegalClassifier() throws Exception {
		return null;
	}
	/**
	 * Derived classes should override this method to get their own freight classification
	 * @return FreightCalculator or null
	 */
	protected FreightCalculator createFreightClassifier() throws Exception {
		//uses the tare calculator class from program options, if available
		FreightCalculator result = new FreightCalculator(); //default implementation
		try {
			// If the class name is missing, unknown or not a FreightCalculator, the default
			// instance built above is kept.
			result = (FreightCalculator) Class.forName(
					WimnetWebHelper.getWimnetService()
							.getConfiguration().getProgramOptions().getTareCalculatorClass())
					.newInstance();

		} catch (Exception e) {
			// use the default one
		}
		if (result!=null){
			result.init(getSite());
		}
		return result;
	}
	
	protected StandardAxle createESALCalculator() throws Exception {
		StandardAxle result = new StandardAxle(); //default implementation
		
		//uses the ESAL calculator class from program options, if available
		try {
			// Any failure in loading the configured class leaves the default StandardAxle, so the
			// result is never null here.
			result = (StandardAxle) Class.forName(
					WimnetWebHelper.getWimnetService()
							.getConfiguration().getProgramOptions().getESALCalculatorClass())
					.newInstance();

		} catch (Exception e) {
			// use the default one
		}
		result.init(getSite());
		return result;
	}

	private String[] extraVehicleHeaders;

	/**
	 * Derived classes should override this method to add their own headers if any
	 * @return extra header names or null
	 */
	protected String[] getCustomFixedHeaders(){
		return null;
	}

	/**
	 * Derived classes should override this method to add their own fields if any
	 * @param vehicle
	 * @param result
	 */
	protected void getCustomFixedFields(Vehicle vehicle, String[] result){
		// to be implemented in derived classes
	}

	/**
	 * Returns the array of column headings - in order
	 */
	public String[] getColumnHeadings() {
		ArrayList<String> headings = new ArrayList<String>();
		// Also caches the extra headers that toLine uses. When printHeader is false, beforeOpen
		// caches them directly.
		extraVehicleHeaders = getCustomFixedHeaders();
		
		headings.add("LOCID");
		//add channel and dir?
		if (options.printDirAndChannel)
		{
			headings.add("CHANNELID");
			headings.add("DIRTO");
		}
		headings.add("LANE");
		headings.add("VEHID");
		headings.add("DATE");
		headings.add("TIME");
		headings.add("SPEED");
		headings.add("NAXLES");
		headings.add("NGRPS");
		headings.add("PATTERN");
		headings.add("VEHCLASS");
		headings.add("GVM");
		headings.add("TARE");
		headings.add("FREIGHT"); //freight from freight calculator
		headings.add("ESA");
		headings.add("LEGAL"); //legal mass
		headings.add("LEGALCODE"); //legal vehicle code
		headings.add("LENGTH");
		headings.add("VEHCLASS2");
		headings.add("TAG");
		headings.add("CODE"); // vendor status
		headings.add("AXLE_OVERFLOW");
		headings.add("GROUP_OVERFLOW");
		if (extraVehicleHeaders!=null)
		{
			for (String eh : extraVehicleHeaders)
			{
				headings.add(eh);
			}
		}
		// Each axle gets a mass column and a spacing column, and each group a mass and a type. The
		// defaults of 10 axles and 5 groups add 30 columns after the fixed ones.
		for (int i = 0; i < options.MaxAxles; i++) {
			headings.add("A" + (i + 1) + "_MASS");
			headings.add("A" + (i + 1) + "_SPACE");
		}

		for (int i = 0; i < options.MaxGroups; i++) {
			headings.add("G" + (i + 1) + "_MASS");
			headings.add("G" + (i + 1) + "_TYPE");
		}

		String[] result = new String[headings.size()];
		headings.toArray(result);
		return result;
	}

	protected final void writeHeader() {
		println(toHeaderLine());
	}

	public String toHeaderLine() {
		String[] header = getColumnHeadings();
		// Assumes at least one heading, which always holds because LOCID is added first.
		StringBuilder result = new StringBuilder(header[0]);
		for (int i = 1; i < header.length; i++) {
			append(result, header[i]);
		}
		return result.toString();
	}

	private LaneDirInfo[] laneDirs;
	private LaneDirInfo cacheLaneDir;

	/**
	 * A locid with no entry gets a fresh placeholder each call, and the cache is left unchanged.
	 */
	final protected LaneDirInfo setCurrentLaneDir(int locid) {
		if (locid == cacheLaneDir.locID) {
			return cacheLaneDir;
		}
		// so this means we are dealing with another locid
		try {
			for (int i = 0; i < laneDirs.length; i++) {
				if (laneDirs[i].locID == locid) {
					cacheLaneDir = laneDirs[i];
					return cacheLaneDir;
				}
			}
		} catch (Exception ex) {
			// fall through to a default entry
		}

		return new LaneDirInfo(locid);
	}

	@Override
	public boolean doFilter(Vehicle vehicle) throws Exception {
		println(toLine(vehicle));
		return true;
	}

	public String toLine(Vehicle vehicle) throws Exception {
		// Group columns and NGRPS below need group info, so vehicles without it are regrouped
		// here.
		if (!vehicle.hasGroupInfo()) {
			// just in case
			AxleGroupClassifier.getDefault().reGroup(vehicle);
		}

		double freightTonnes = 0.0; // just default
		if (options.freightCalculator != null) {
			// A zero tare counts as not yet set. The calculated tare is written back into the
			// vehicle, which changes its state for later consumers.
			if (vehicle.getTareMass() == 0.0) {
				vehicle.setTareMass(options.freightCalculator
						.calculateTare(vehicle));
			}
			freightTonnes = options.freightCalculator.calculateFreight(vehicle);
		}
		
		double legalTonnes = 0.0;
		if (options.legalClassifier != null) {
			legalTonnes = options.legalClassifier.getLegalGVM(vehicle);
		} else {
			legalTonnes = vehicle.getLegalMass();
		}

		double esal = 0.0; // 0 by default
		if (options.esalCalculator != null) {
			esal = options.esalCalculator.calculateESA(vehicle);
		}

		LaneDirInfo LD = setCurrentLaneDir(vehicle.getLocId());
		StringBuilder line = new StringBuilder();
		// The column order here must match getColumnHeadings exactly. Any field added there needs
		// a matching append in the same position.
		if (options.printLocId_As_DBKey_Or_ClientID) {
			line.append(LD.locID);
		} else {
			line.append(LD.clientID);
		}

		if (options.printDirAndChannel)
		{
			append(line, LD.channelID);
			append(line, LD.dir);
		}
		append(line, LD.lane);

		
		append(line, options.IdFormat.format(vehicle.getId()));
		append(line, options.DateFormat.format(vehicle.getDate()));
		append(line, options.TimeFormat.format(vehicle.getDate()));
		append(line, options.uf.convertSpeed(vehicle.getSpeed(),
				options.SpaceFormat));

		append(line, vehicle.numberOfAxles());
		append(line, vehicle.numberOfGroups());
		// group pattern, groups separated by "-" and quoted
		append(line, "\"" + vtg.getGroupPattern(vehicle, "-") + "\""); // grouped
		append(line, vehicle.getVehicleClass());
		// Passes true here, so a zero GVM, tare, freight or legal mass always prints "0", whatever
		// printZeroIfNull says.
		append(line, convertMass(vehicle.getMass(), options.uf, true));
		append(line, convertMass(vehicle.getTareMass(), options.uf, true));
		append(line, convertMass(freightTonnes, options.uf, true));
		append(line, options.ESALFormat.format(esal));
		
		append(line, convertMass(legalTonnes, options.uf, true));
		append(line, options.legalClassifier!=null?
				options.legalClassifier.getVehicleCode(vehicle) : " ");
		append(line, convertDistance(vehicle.getLength(), options.uf, true));		
		append(line, vehicle.getVehicleClass2());		
		TrafficTag tt = new TrafficTag(vehicle.getTransmetrictag());
		append(line, tt.toString());
		append(line, vehicle.getVendorstatus());
		// Flags 1 when the vehicle has more axles or groups than there are columns; the extra ones
		// are dropped from the line.
		append(line, vehicle.numberOfAxles() > options.MaxAxles ? 1 : 0);
		append(line, vehicle.numberOfGroups() > options.MaxGroups ? 1 : 0);
		
		if (extraVehicleHeaders!=null)
		{
			String[] extraVehicleData = new String[extraVehicleHeaders.length];
			getCustomFixedFields(vehicle, extraVehicleData);
			StringBuilder x = new StringBuilder();
			for (int i=0;i<extraVehicleData.length;i++)
			{
				append(x, extraVehicleData[i]);
			}						
			// Each extra value carries its own leading delimiter, so the field count matches
			// extraVehicleHeaders. A null entry prints as "null".
			line.append(x);
		}

		int numaxles = vehicle.numberOfAxles();
		for (int i = 0; i < options.MaxAxles; i++) {
			if (i < numaxles) {
				append(line, convertMass(vehicle.getAxle(i).getMass(),
						options.uf, options.printZeroIfNull));
			} else {
				append(line, convertMass(0.0, options.uf, options.printZeroIfNull));
			}

			// Spacing for axle i is read from axle i+1, so A1_SPACE is the gap between axles 1 and
			// 2, and the last real axle gets an empty or "0" spacing.
			if (i < numaxles -1) {
				append(line, convertDistance(vehicle.getAxle(i + 1)
						.getSpacing(), options.uf, options.printZeroIfNull));
			} else {
				append(line, options.printZeroIfNull ? "0" : ""); // last
																	// axle
																	// does
																	// not
																	// have a
																	// spacing
			}
		}

		int numgroups = vehicle.numberOfGroups();
		for (int i = 0; i < options.MaxGroups; i++) {
			if (i < numgroups) {
				append(line, convertMass(vehicle.getGroup(i).getMass(),
						options.uf, options.printZeroIfNull));
				append(line, vehicle.getGroup(i).getAxleGroupType());
			} else {
				append(line, convertMass(0.0, options.uf, options.printZeroIfNull));
				append(line, options.printZeroIfNull ? "0" : "");
			}
		}

		return line.toString();
	}

	private void append(StringBuilder result, Object value) {
		// Every value gets a leading delimiter, so the first field of a line must be appended
		// directly, without this helper.
		result.append(options.Delimiter);
		result.append(value);
	}

	protected String convertDistance(double dist, UnitFormatter uf, boolean zeroIfNull) {
		// An exact 0.0 is treated as "no value", so a real zero distance can't be told apart from
		// a missing one.
		if (dist==0.0)
		{
			return zeroIfNull? "0" : "";
		}
		return uf.convertDistance(dist, options.SpaceFormat);
	}

	private String convertMass(double mass, UnitFormatter uf, boolean zeroIfNull) {
		if (mass==0.0)
		{
			return zeroIfNull? "0" : "";
		}
		return uf.convertMass(mass, options.MassFormat);
	}

	class LaneDirInfo {
		public final int locID;

		protected LaneDirInfo(int locid) {
			locID = locid;
		}

		public String lane = "?";
		public String dir = "?";
		public String clientID = "?";
		public int channelID = -1;
	}
}
