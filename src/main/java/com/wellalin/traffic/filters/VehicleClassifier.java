package com.wellalin.traffic.filters;

import com.wellalin.traffic.common.AxleGroupClassifier;
import com.wellalin.traffic.common.EnumVehicleCostType;
import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.common.VehicleClassification;
import com.wellalin.traffic.common.VehicleClassificationSuperType;

import java.util.ArrayList;

/**
 * Top level class for vehicle classifiers.
 * A classifier assigns primary and secondary vehicle classes and the commercial status to vehicles.
 * A non-zero GCID indicates that a standard classification scheme is used.
 */
public abstract class VehicleClassifier extends VehicleFilter {
	protected VehicleClassification[] vehClasses; //array of classifications indexed by reference

	/**
	 * Does nothing by default.
	 */
	public void doInit() throws Exception {
	}

	/**
	 * Defaults to non-standard (ie. 0) event classification
	 * @return Zero for a non-standard VehicleClassifier, otherwise the integer equivalent of the standard classification
	 */
	public long getGCID() {
		return 0;
	} 
	public final boolean hasGCID() {
		return getGCID() != 0;
	}

	/**
	 * Default implementation classifies the vehicle and sets class and commercial status of v
	 */
	public boolean doFilter(Vehicle v) throws Exception {
		int vehclass1, vehclass2;
		// With override set, pre-existing classes are ignored and both classes are recomputed; the
		// secondary class is derived from the freshly computed primary, so the two must be
		// computed in this order.
		if (!v.hasBeenClassified() || getOverrideClassification()) { //override forces reclassification even in the event of pre-existing 
			//category information
			vehclass1 = getVehicleClass(v);
			vehclass2 = getVehicleClass2(vehclass1, v);
		}
		else {
			//otherwise pick up the pre-classified class:
			vehclass1 = v.getVehicleClass();
			vehclass2 = v.getVehicleClass2();
			// Only the pre-classified path regroups; reclassified vehicles are left to
			// getVehicleClass to handle their own grouping.
			if (v.numberOfGroups() == 0 && v.hasAxleInfo()) //regroup vehicles that have axle information but no axle groups
				reGroup(v);
		}
		boolean isComm;
		// The override also discards a pre-set commercial flag, so commercial status always
		// follows the primary class whenever the class itself was recomputed.
		if (!v.hasSetCommercial() || getOverrideClassification()) //if vehicle did not come with pre-set commercial status derive from class:
			isComm = isCommercial(vehclass1);
		else
			isComm = v.isCommercial();

		v.setVehicleClass(vehclass1, vehclass2, isComm);
		return true;
	}

	private boolean overrideClassification=false;
	/**
	 * Returns true only where software has been instructed to discard prior (event classifier) classifications
	 * @return The OverrideClassification property
	 */
	public boolean getOverrideClassification() {
		return overrideClassification;
	}

	/** 
	 * @param value Set to force the classifier to reclassify vehicles which have already been classified, and to derive their commercial 
	 *  status from the class
	 */
	public void setOverrideClassification(boolean value) {
		overrideClassification = value;
	}

	/**
	 * Complete number of vehicle classes (using new references)
	 * @return The number of defined vehicle classes
	 */
	public abstract int getNumberOfClasses();

	/**
	 * @param v The vehicle to classify
	 * @return The primary (default) vehicle classification as an integer reference value. 
	 * @throws Exception 
	 */
	public abstract int getVehicleClass(Vehicle v) throws Exception;

	/**
	 * @param vehClass The primary vehicle class (as an integer reference value)
	 * @return True if vehClass is commercial
	 */
	public final boolean isCommercial(int vehClass) {
		VehicleClassificationSuperType vct = _getVehicleClassType(vehClass);
		// Unknown classes, whose type lookup yields null, count as non-commercial.
		return vct != null && vct.isCommercial();
	}
	
	/** 
	 * Returns the Vehicle Classification for which steering axle weight can be measured
	 * @return The vehicle class to which separate weight limits apply
	 */
	public int getSteerWeightCheckClass() {
		return 0;
	}
	
	/**
	 * Returns the vehicle classification reference attributed when a vehicle couldn't be classified
	 * @return The value of the unclassified vehicle class
	 */
	public int getUnclassified() {
		return 0;
	}
	
	/**
	 * Provides the possibility for insertion of just one secondary vehicle class. Default implementation returns 0 (no second classification)
	 * @param vehclass1 The primary vehicle class
	 * @param aVehicle 
	 * @return 0
	 * @throws Exception 
	 */
	public int getVehicleClass2(int vehclass1, Vehicle aVehicle) throws Exception {
		return 0;
	}

	/**
	 * VehicleClassifier supports use of short descriptions
	 */
	public final String getShortDesc() {
		return shortDesc;
	}
	private String shortDesc;
	public final void setShortDesc(String value) {
		shortDesc=value;
	}
	
	/**
	 * Provides the possibility for insertion of a longer and more detailed description for a secondary vehicle classification. 
	 * Default implementation returns the standard primary class description
	 */
	public String getDescription2() {
		return getDescription();
	}
	
	/**
	 * Provides the possibility for insertion of multiple vehicle classes. 
	 * Default implementation returns empty array
	 * @param aVehicle 
	 * @return The vehicle classes of aVehicle
	 * @throws Exception 
	 */
	public int[] getVehicleClasses(Vehicle aVehicle) throws Exception {
		return new int[0];
	}
	
	/**
	 * Returns the super type of the specified classification
	 * @param vehClass The vehicle class reference
	 * @return The classification super type for vehClass
	 */
	public final VehicleClassificationSuperType getVehicleClassType(int vehClass) {
		try {
			// A property value that is not a VehicleClassificationSuperType makes the cast fail,
			// and the catch turns that into null, the same result as an unknown class.
			Object vcp = getVehicleClassProperty(vehClass,VehicleClassification.VehClassSchemeProperty.class_stype);
			return (VehicleClassificationSuperType)vcp;
		}
		catch(Exception ex) {
			return null;
		}
	}
	/**
	 * Wraps the public lookup a second time so that callers iterating over class ranges never see
	 * an exception from getVehicleClassProperty; any failure is treated as "no super type".
	 */
	private VehicleClassificationSuperType _getVehicleClassType(int vehClass) {
		try {
			return getVehicleClassType(vehClass);
		}
		catch(Exception ex) {
			return null;
		}
	}
	
	/**
	 * The default implementation returns false always
	 * @return True if busses are classed separately to single units
	 */
	public boolean bussesSeparateToSingleUnits() {
		return false;
	}
	
	/**
	 * @param superType The classification super type
	 * @return A list of all vehicle classifications whose superType property is set to superType
	 */
	public final int[] getVehicleClasses(VehicleClassificationSuperType superType) {
		ArrayList<Integer> ids = new ArrayList<Integer>();
		// Inclusive range getMinimum()..getMaximum(); class 0 is skipped by default because
		// getMinimum returns 1. The comparison is by identity, so passing null collects every
		// class whose type cannot be read.
		for(int vehClass=getMinimum();vehClass < getMaximum()+1;vehClass++) {
			VehicleClassificationSuperType vct = _getVehicleClassType(vehClass);
			if (vct == superType)
				ids.add(vehClass);
		}
		int[] result = new int[ids.size()];
		for(int i=0;i<ids.size();i++)
			result[i] = ids.get(i);
		return result;
	}
	
	/**
	 * @param classID Class id
	 * @return 0=unknown;1=car;2=truck;3=error
	 */
	public int isCarTruckError(int classID) {
		VehicleClassificationSuperType vcst = getVehicleClassType(classID);
		if (vcst != null) {
			// Any super type not listed, including one added to the enum later, falls through to 0
			// (unknown).
			switch (vcst) {
			case motorcycles:
				return 1;
			case passenger_cars:
				return 1;
			case light_goods:
				return 1;
			case buses:
				return 1;
			case single_unit_trucks:
				return 2;
			case combination_trucks:
				return 2;
			case error:
				return 3;
			}
		}
		return 0; 
	}

	/**
	 * @return A list of all truck classifications (super type single unit and combination trucks)
	 */
	public int[] getTruckClasses() {
		ArrayList<Integer> trucks = new ArrayList<Integer>();
		// Uses the inclusive range like getVehicleClasses, but selects by isCarTruckError rather
		// than the commercial flag, so it follows the truck super types only.
		for(int classID=getMinimum();classID <= getMaximum();classID++) {
			if (isCarTruckError(classID) == 2)
				trucks.add(classID);
		}
		int[] result = new int[trucks.size()];
		for(int i=0;i<trucks.size();i++)
			result[i] = trucks.get(i);
		return result;
	}
	
	/**
	 * @return All registered vehicle classification types, indexed by class reference
	 */
	public final VehicleClassificationSuperType[] getAllVehicleClassTypes() {
		// Array length is getMaximum()+1 so it can be indexed by class reference directly; entry 0
		// is filled too, unlike getVehicleClasses, and holds null where a class has no type.
		VehicleClassificationSuperType[] result = new VehicleClassificationSuperType[getMaximum() + 1];
		for(int vehClass=0;vehClass < getMaximum()+1;vehClass++) {
			VehicleClassificationSuperType vct = _getVehicleClassType(vehClass);
			result[vehClass] = vct;
		}
		return result;
	}
	
	/**
	 * @param superType 
	 * @param classMix 
	 * @return The sum of classMix for all types matching superType
	 */
	public final double sumVehicleClassificationSuperType(VehicleClassificationSuperType superType, double[] classMix) {
		double result = 0;
		// classMix is indexed by class reference, so classMix[0] is counted for class 0 as well.
		// NaN entries are skipped rather than poisoning the total.
		for(int vehClass=0;vehClass < classMix.length;vehClass++) {
			VehicleClassificationSuperType vct = _getVehicleClassType(vehClass);
			double v = (vct == superType) ? classMix[vehClass] : 0;
			if (!Double.isNaN(v))
				result += v;
		}
		return result;
	}
	
	/**
	 * The sum of all classificationSuperTypes comprising commercial vehicles
	 * @param classMix
	 * @return Total trucks
	 */
	public final double sumTrucks(double[] classMix) {
		double result = 0;
		for(int vehClass=0;vehClass < classMix.length;vehClass++) {
			VehicleClassificationSuperType vct = _getVehicleClassType(vehClass);
			double v = (vct != null && vct.isCommercial()) ? classMix[vehClass] : 0;
			if (!Double.isNaN(v))
				result += v;
		}
		return result;
	}
	
	/**
	 * @param classMix 
	 * @return Average Axles/Vehicle (Unknown vehicles ignored)
	 */
	public final double averageAxlesPerVehicle(double[] classMix) {
		double totalAxles = 0;
		double totalVehicles = 0;
		for(int vehClass=0;vehClass < classMix.length;vehClass++) {
			VehicleClassificationSuperType vct = _getVehicleClassType(vehClass);
			// Classes with no super type and classes whose axles-per-vehicle is missing, zero or
			// unreadable contribute neither vehicles nor axles. Example: mix {_, 10 cars at 2.0, 5
			// trucks at 5.0} gives (20+25)/15 = 3.0.
			double v = (vct != null) ? classMix[vehClass] : 0;
			if (!Double.isNaN(v)) {
				double APV=0;
				try {
					APV=axlesPerVehicle(vehClass);
				}catch ( Exception e ) {}
				if (APV > 0) {
					totalVehicles += v;
					totalAxles = totalAxles + (v * APV);
				}
			}
		}
		// An empty or all-unknown mix returns 0 instead of dividing by zero.
		if (totalVehicles == 0)
			return 0;
		else
			return totalAxles / totalVehicles;
	}
	
	/**
	 * @param classMix 
	 * @return Average Axles/Truck
	 */
	public final double averageAxlesPerTruck(double[] classMix) {
		double totalAxles = 0;
		double totalTrucks = 0;
		for(int vehClass=0;vehClass < classMix.length;vehClass++) {
			// Unlike averageAxlesPerVehicle, a truck class with no axles-per-vehicle value still
			// adds to the truck count with zero axles, pulling the average down.
			if (!Double.isNaN(classMix[vehClass]) ) {
				if (isCommercial(vehClass)) {
					totalTrucks += classMix[vehClass];
					totalAxles = totalAxles + (classMix[vehClass] * axlesPerVehicle(vehClass));
				}
			}
		}
		if (totalTrucks == 0)
			return 0;
		else
			return totalAxles / totalTrucks;
	}

	/**
	 * @param vehClass 
	 * @return Average number of axles per vehicle
	 */
	public final double axlesPerVehicle(int vehClass) {
		Object result=getVehicleClassProperty(vehClass,VehicleClassification.VehClassSchemeProperty.axles_per_vehicle);
		// Any Number subtype is accepted; missing or non-numeric values read as 0, which callers
		// treat as "unknown".
		if (result != null && (result instanceof Number)) {
			Number r = (Number)result;
			return r.doubleValue();
		}
		else
			return 0;
	}
	
	/**
	 * @param vehClass The primary (first) vehicle classification scheme class
	 * @return Minimum and maximum axles for vehClass
	 */
	public final int[] getMinMaxAxles(int vehClass) {
		// Each bound stays 0 when the property is absent or not an Integer, so {0,0} means no axle
		// limits are known.
		int[] result = new int[2];
		Object min=getVehicleClassProperty(vehClass,VehicleClassification.VehClassSchemeProperty.axles_min);
		if (min != null && min instanceof Integer)
			result[0] = (Integer)min;
		Object max=getVehicleClassProperty(vehClass,VehicleClassification.VehClassSchemeProperty.axles_max);
		if (max != null && max instanceof Integer)
			result[1] = (Integer)max;
		return result;
	}
	
	public final double getMinWheelbase(int vehClass) {
		Object value = getVehicleClassProperty(vehClass,VehicleClassification.VehClassSchemeProperty.wbase_min);
		if (value != null) {
			// A non-null value that is not a Number throws ClassCastException here; only null maps
			// to 0.
			Number result = (Number)value;
			return result.doubleValue();
		}
		else
			return 0;
	}
	
	public final double getMaxWheelbase(int vehClass) {
		Object value = getVehicleClassProperty(vehClass,VehicleClassification.VehClassSchemeProperty.wbase_max);
		if (value != null) {
			Number result = (Number)value;
			return result.doubleValue();
		}
		else
			return 0;
	}

	/**
	 * @param vehClass Class reference
	 * @param name Name of property to read
	 * @return Value of property 'name' itemised by vehClass
	 */
	public abstract Object getVehicleClassProperty(int vehClass, VehicleClassification.VehClassSchemeProperty name);
	
	/**
	 * For derived classes which support setting properties of classification scheme members 
	 * @param vehClass Class reference
	 * @param name Name of property to set
	 * @param value Value to set
	 */
	public void setVehicleClassProperty(int vehClass, VehicleClassification.VehClassSchemeProperty name, Object value) {
	}

	/**
	 * Rows are indexed directly by class reference, so only references 0 to 49 can be priced; a
	 * larger reference throws ArrayIndexOutOfBoundsException in getPrice and setPrice. Columns
	 * follow EnumVehicleCostType ordinals, so reordering that enum changes which stored price each
	 * cost type reads.
	 */
	private double[][] price = new double[50][EnumVehicleCostType.values().length];
	/**
	 * @param costType Cost category (eg Highway)
	 * @param vehClass Vehicle classification scheme reference
	 * @return indexed by class reference and price type
	 */
	public final double getPrice(EnumVehicleCostType costType,int vehClass) {
		return price[vehClass][costType.ordinal()];
	}
	/**
	 * @param costType Cost type enumeration
	 * @param vehClass Vehicle classification scheme reference 
	 * @param price Charge for vehClass itemised by costType
	 */
	public final void setPrice(EnumVehicleCostType costType, int vehClass,double price) {
		this.price[vehClass][costType.ordinal()]=price;
	}
	
	/**
	 * Called from within this class to create axle groupings for the given vehicle
	 * @param v Regroup this vehicle
	 */
	public void reGroup(Vehicle v) {
		AxleGroupClassifier.getDefault().reGroup(v);
	}

	private String name;
	private String desc;
	/**
	 * @return 1: Minimum vehicle class reference
	 */
	public int getMinimum() {
		return 1;
	}

	/**
	 * @return Maximum vehicle class reference (the number of classes by default)
	 */
	public int getMaximum() {
		return getNumberOfClasses();
	}

	/**
	 * @param vehclassId 
	 * @return True if the classification exists
	 */
	public boolean hasClassification(int vehclassId) {
		return true;
	}
	
	/**
	 * @param aVehicle 
	 * @return The classification code for aVehicle (obtained by calling getVehicleClass then VehicleCode)
	 * @throws Exception 
	 */
	public String getVehicleCode(Vehicle aVehicle) throws Exception {
		int vehClass = getVehicleClass(aVehicle);
		return getVehicleCode(vehClass);
	}
	
	/**
	 * @param vehClass A primary vehicle classification reference
	 * @return The alphanumeric vehicle code
	 */
	public final String getVehicleCode(int vehClass) {
		String result=null;
		try {
			// An out-of-range reference, an unset array or slot, or a null code all fall back to
			// "-".
			result = vehClasses[vehClass].getCode();
		}catch ( Exception e ) {}
		return result != null ? result : "-";
	}
	
	/**
	 * @param vehClass The primary vehicle class reference
	 * @return The description of 'vehClass' returned by getVehicleClass
	 */
	public String getVehicleDescription(int vehClass) {
		VehicleClassificationSuperType vct = _getVehicleClassType(vehClass);
		if (vct == VehicleClassificationSuperType.error)
			return "Error";
		return "Class " + vehClass;
	}
	
	/**
	 * @param vehClass A primary vehicle classification reference
	 * @return The vehicle record for vehClass
	 */
	public final VehicleClassification getVehicleClassRecord(int vehClass) {
		// Negative references are not checked and throw; references past the end return null, as
		// does an unset slot.
		if (vehClass < vehClasses.length)
			return vehClasses[vehClass];
		else
			return null;
	}
	
	/**
	 * @param vehclass The vehicle classification of the Vehicle to be returned
	 * @return A 'typical' instance of vehicle, defined by its classification; null by default
	 */
	public Vehicle getTypicalVehicle(int vehclass) {
		return null;
	}
	
	/**
	 * @return The name of this vehicle classification scheme
	 */
	public String getName() {
		return name;
	}
	/**
	 * Name property setter
	 * @param value Vehicle Classification Scheme's Name property
	 */
	public void setName(String value)
	{
		this.name=value;
	}
	/**
	 * Campaign specific VehicleClassifiers may define specific descriptions required only by that campaign. 
	 * Even where standardised schemes are implemented, vehicle classifiers may provide supplimentary descriptions designed for use in event reports
	 */
	public String getDescription() {
		return desc;
	}

	/**
	 * @return true when a description is set
	 */
	public boolean hasDescription() {
		return desc != null;
	}
	
	/**
	 * Sets Name and Description properties. For use when maintaining individual VehicleClassifier instances
	 * @param numClasses The number of classes in the new classification
	 * (leave < 0 to use existing array)
	 * @param nm The user readable name of this VehicleClassifier
	 * @param desc The description of this VehicleClassifier
	 */
	public final void setNameDescription(int numClasses, String nm, String desc) {
		// A negative count keeps the current classification array; zero or more replaces it with a
		// new array of empty slots, discarding previous records.
		if (numClasses >= 0)
			vehClasses = new VehicleClassification[numClasses];
		name=nm;
		this.desc=desc;
	}
	
	/**
	 * Creates a classification with the given properties
	 * @param _name
	 * @param st Classification superType
	 * @param apv Axles/Vehicle
	 * @param minAxles
	 * @param maxAxles
	 * @param minWBase Wheelbase minimum
	 * @param maxWBase Wheelbase maximum
	 * @return A partially-configured Classification
	 */
	protected VehicleClassification createVC(String _name, VehicleClassificationSuperType st, double apv, int minAxles, int maxAxles, double minWBase, double maxWBase) {
		VehicleClassification result = new VehicleClassification(_name);
		result.superType = st;
		result.setAverageAxlesPerVehicle(apv);
		result.setMinMaxAxles(minAxles, maxAxles);
		result.setMinMaxWheelbase(minWBase, maxWBase);
		return result;
	}
	
	public String getVersion() {
		return "1.1";
	}

	/**
	 * Level of event classification storage
	 */
	public enum ClassificationHierarchyLevel {
		/**
		 * Primary storage level
		 */
		Primary(0,1995,1987,331),
		/**
		 * Secondary storage level
		 */
		Secondary(1,1996,1988,2081);

		public final String keyValue;
		/**
		 * The ID of the FullVersionCaption label
		 */
		public final int labelID_FullVsSummary;
		/**
		 * The ID of the TabPrimaryCaption label
		 */
		public final int labelID_PrimaryVsSecondary;
		/**
		 * The ID of the ClassID label
		 */
		public final int labelID_ClassID;
		ClassificationHierarchyLevel(int kv, int lb1, int lb2, int lb3) {
			// keyValue is the string form of the first constructor argument: "0" for Primary and
			// "1" for Secondary, matching the cases in fromString.
			keyValue=Integer.toString(kv);
			labelID_FullVsSummary=lb1;
			labelID_PrimaryVsSecondary=lb2;
			labelID_ClassID=lb3;
		}
		public static ClassificationHierarchyLevel fromString(String keyVal) {
			// Null, non-numeric or unrecognised keys all fall back to Primary rather than failing.
			try {
				int kv = Integer.parseInt(keyVal);
				switch(kv) {
				case 0: return Primary;
				case 1: return Secondary;
				}
			}
			catch(Exception ex) {}
			return Primary;
		}
	}
}
