/*
 * Models one vehicle detected at a site: its axles and the groups and segments built on them, plus
 * its speed, masses, temperatures, classification, QA status and flow position. Axles are the base
 * list; groups hold axles and segments hold groups. Deleting or clearing axles therefore clears
 * groups, and changing groups clears segments. Distances come from summing axle spacings from axle
 * 1 onward, so axle 0's spacing never counts. Regrouping and segment building are handed to
 * AxleGroupClassifier and SegmentClassifier, which read and fill these lists through the public
 * methods.
 */
package com.wellalin.traffic.common;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class Vehicle extends WimnetObject implements Cloneable
{
	private final List<Axle> FAxleList = new ArrayList<>();
	private final List<AxleGroup> FGroupList = new ArrayList<>();
	private final List<VehicleSegment> FSegmentList = new ArrayList<>();

	private int m_Img;

	private double speed = 0;

	/**
	 * Four pavement load figures, read and written by slot: 0 ESA, 1 cemented, 2 asphalt, 3
	 * subgrade.
	 */
	private double sa[] = new double[4];
	private int m_Flowvalue; // -ve is preceded by vehicle

	private int m_VehicleClass = 0;
	private int m_VehicleClass2 = 0;
	protected double grossMass = 0;

	private double m_TareMass = 0;
	private double m_LegalMass = 0;
	private boolean isCommercial = false;
	private boolean hasSetCommercial = false;
	private boolean hasBeenClassified = false;

	private String licensePlate = null;
	private int qaStatus = 0;
	private String qaInfo;

	private int interveningVehicles = 0;

	private double length = 0;

	private double steerMass1 = 0;
	private double steerMass2 = 0;
	private double chassis;

	private int temperature_air;
	private int temperature_surface;

	private VehicleStatusRecord status;

	private int concatenationStatus = 0;

	private int channel;
	private int lane;
	private int dirTo;

	private Object srcRec; // Pointer to a source record (e.g. a WimlogElem)

	private VehicleClassificationList m_ClassificationList = new VehicleClassificationList();

	public Vehicle()
	{
	}


	/**
	 * Makes aNumAxles axles built with new Axle(0), which splitFromFront then fills with masses
	 * and spacings.
	 */
	public Vehicle(final int aNumAxles)
	{
		for (int i = 0; i < aNumAxles; i++)
			addAxle(new Axle(0));
	}

	public Vehicle getClone() throws CloneNotSupportedException
	{
		return (Vehicle) this.clone();
	}

	// Splits the first n axles of the vehicle to a dummy vehicle
	// acceptable values for n are 1..numAxles-1
	// split axles are removed from the current vehicle
	public Vehicle splitFromFront(final int frontAxles) throws Exception {
		// A zero split has no meaning and throws, while a split at or past the axle count leaves
		// the vehicle whole and returns it unchanged.
		if (frontAxles == 0)
			throw new Exception();

		if (frontAxles >= numberOfAxles())
			return this;

		// The front part copies this vehicle's place, speed, time and temperatures, gets length 0
		// and concatenation status 1, and takes the first frontAxles masses and spacings.
		final Vehicle frontVehicle = new Vehicle(frontAxles);
		frontVehicle.setLocId(getLocId());
		frontVehicle.setLane(getLane());
		frontVehicle.setChannel(getChannel());
		frontVehicle.setDirTo(getDirTo());
		frontVehicle.setSpeed(getSpeed());
		frontVehicle.setLength(0);
		frontVehicle.setTime(getTime());
		frontVehicle.setConcatenationStatus(1);
		frontVehicle.setTemperatureAir(getTemperatureAir());
		frontVehicle.setTemperatureSurface(getTemperatureSurface());

		for (int i = 0; i < frontAxles; i++) {
			frontVehicle.getAxle(i).setMass(FAxleList.get(i).getMass());
			frontVehicle.getAxle(i).setSpacing(FAxleList.get(i).getSpacing());
		}

		// Delay the remaining vehicle by the travel time of the split-off front section
		final double msecgap = getAxleOffset(frontAxles)
				/ (getSpeed() / 3600);
		// The gap is in milliseconds because metres divided by km per second gives thousandths of
		// a second. For example, an offset of 4.5 m at 90 km/h gives 4.5 / 0.025 = 180 ms.
		setTime(getTime() + (long) msecgap);

		// Remove the axles from the vehicles list
		for (int i = 0; i < frontAxles; i++)
			FAxleList.remove(0);

		// Groups and segments referred to the removed axles, so they are dropped, and the reset
		// length, mass, steer split and class make later readers recompute or reclassify the rear
		// part.
		FGroupList.clear();
		FSegmentList.clear();

		length = 0;
		grossMass = 0;

		setSteerMass_Split(0, 0);
		declassify();

		return frontVehicle;
	}

	public void setQA(final int value, final String info)
	{
		qaStatus = value;
		qaInfo = info;
	}

	/**
	 * True only when the QA status is 0; any other code counts as failed.
	 */
	public boolean getQA()
	{
		return (qaStatus == 0);
	}

	public int getQAStatus()
	{
		return qaStatus;
	}

	public String getQAInfo()
	{
		return qaInfo;
	}

	public Date getDate()
	{
		return new Date(getTime());
	}

	public double getSpeed() {
		return speed;
	}

	public void setSpeed(final double speedKph)
	{
		speed = speedKph;
	}

	public void setChassis(final double value) {
		chassis = value;
	}

	public double getChassis() {
		return chassis;
	}


	public void setGrossMass(final double value)
	{
		grossMass = value;
	}

	/**
	 * A positive explicit gross mass wins, and otherwise the axle masses are summed, so after
	 * setGrossMass(0) the mass comes from the axles.
	 */
	public double grossMass()
	{
		if (grossMass > 0)
			return grossMass;
		double vSum = 0;
		for (int i = 0; i < numberOfAxles(); i++)
			vSum = vSum + getAxle(i).getMass();
		return vSum;
	}

	public double getMass()
	{
		return grossMass();
	}

	public void setTareMass(final double value)
	{
		m_TareMass = value;
	}

	public double getTareMass()
	{
		return m_TareMass;
	}

	public void setLegalMass(final double value)
	{
		m_LegalMass = value;
	}

	public double getLegalMass()
	{
		return m_LegalMass;
	}

	public double getOverhang()
	{
		return length - wheelBase();
	}


	/**
	 * Sums spacings of axles 1 onward and falls back to the value set through setWheelbase only
	 * when that sum is not positive, such as when no spacings are recorded.
	 */
	public double wheelBase()
	{
		double vSum = 0;
		for (int i = 1; i < numberOfAxles(); i++)
			vSum = vSum + getAxle(i).getSpacing();
		return (vSum > 0) ? vSum : wheelBase;
	}

	protected double wheelBase = 0;

	public void setWheelbase(final double valueM)
	{
		wheelBase = valueM;
	}

	public double getLength()
	{
		return length;
	}

	public void setLength(final double lengthMeters)
	{
		length = lengthMeters;
	}

	public int getTemperatureAir()
	{
		return temperature_air;
	}

	public void setTemperatureAir(final int celcius)
	{
		temperature_air = celcius;
	}

	public int getTemperatureSurface()
	{
		return temperature_surface;
	}

	public void setTemperatureSurface(final int celcius)
	{
		temperature_surface = celcius;
	}

	public int getLane() {
		return lane;
	}

	public void setLane(final int value) {
		lane = value;
	}


	public int getDirTo() {
		return dirTo;
	}

	public void setDirTo(final int value) {
		dirTo = value;
	}

	public int getChannel() {
		return channel;
	}

	public void setChannel(final int value) {
		channel = value;
	}

	public int getConcatenationStatus() {
		return concatenationStatus;
	}

	public void setConcatenationStatus(final int value) {
		concatenationStatus = value;
	}

	public double getSteerMass_S1()
	{
		return steerMass1;
	}

	public double getSteerMass_S2()
	{
		return steerMass2;
	}

	public void setSteerMass_Split(final double S1, final double S2)
	{
		this.steerMass1 = S1;
		this.steerMass2 = S2;
	}

	/**
	 * A relative difference: S1 = 5.5 and S2 = 5.0 give 0.1. A zero S2 returns 0 rather than
	 * dividing.
	 */
	public double getSteerMass_Ratio()
	{
		return (steerMass2 != 0) ? steerMass1 / steerMass2 - 1.0 : 0;
	}

	public double getSteerMass_Residual()
	{
		return steerMass1 - steerMass2;
	}

	public double getSteerMass()
	{
		try
		{
			// With no axles the list lookup throws and the catch turns that into 0.
			return getAxle(0).getMass();
		}
		catch (final Exception ex)
		{
			return 0;
		}
	}

	public int getFlowvalue()
	{
		return m_Flowvalue;
	}

	public void setFlowvalue(final int value)
	{
		m_Flowvalue = value;
	}

	public void setFlowvalue(final boolean isFollowing, final int vehiclesAhead)
	{
		// Sign carries following and magnitude the count, so (true, 3) stores -3. A count of 0
		// stores 0 either way, which isFollowing then reads as not following.
		m_Flowvalue = (isFollowing) ? -vehiclesAhead : vehiclesAhead;
	}

	public boolean isFollowing()
	{
		return (m_Flowvalue < 0);
	}

	public int getVehiclesAhead()
	{
		return Math.abs(m_Flowvalue);
	}

	public double getESA()
	{
		return sa[0];
	}

	public double getSA_Cemented()
	{
		return sa[1];
	}

	public double getSA_Asphalt()
	{
		return sa[2];
	}

	public double getSA_Subgrade()
	{
		return sa[3];
	}


	public void setESA(final double esa) {
		sa[0] = esa;
	}

	public void setSA(final double esa, final double cemented, final double asphalt, final double subgrade) {
		sa[0] = esa;
		sa[1] = cemented;
		sa[2] = asphalt;
		sa[3] = subgrade;
	}



	public int getImg() {
		return m_Img;
	}

	public void setImg(final int value) {
		m_Img = value;
	}


	/**
	 * Only this setter marks the vehicle classified; setVehicleClass2 leaves the flag alone, and
	 * declassify clears the flag but keeps the stored class numbers.
	 */
	public void setVehicleClass(final int value) {
		m_VehicleClass = value;
		hasBeenClassified = true;
	}


	public void setVehicleClass2(final int value) {
		m_VehicleClass2 = value;
	}

	public void declassify() {
		hasBeenClassified = false;
	}


	public int getVehicleClass() {
		return m_VehicleClass;
	}

	public int getVehicleClass2() {
		return m_VehicleClass2;
	}

	public void setVehicleClass(final int class1, final int class2, final boolean isCommercial) {
		setVehicleClass(class1);
		setVehicleClass2(class2);
		setCommercial(isCommercial);
	}

	public void setCommercial(final boolean value) {
		isCommercial = value;
		hasSetCommercial = true;
	}



	public boolean isCommercial() {
		return isCommercial;
	}

	public boolean hasSetCommercial() {
		return hasSetCommercial;
	}

	public boolean hasBeenClassified() {
		return hasBeenClassified;
	}

	/**
	 * Indices past the end clamp to the last axle. With spacings [0, 3.5, 1.2], index 2 gives 3.5
	 * + 1.2 = 4.7 m and index 0 gives 0.
	 */
	public double getAxleOffset(int AxleTo)
	{
		if (AxleTo >= numberOfAxles())
			AxleTo = numberOfAxles() - 1;

		double vRes = 0;
		for (int i = 1; i < AxleTo + 1; i++)
			vRes += getAxle(i).getSpacing();
		return vRes;
	}

	public double getAxleOffset(final Axle AxleTo)
	{
		int vAxleTo;
		try
		{
			// Matches by reference, so an axle not in this vehicle returns offset 0, the same as
			// axle 0.
			vAxleTo = axleIndex(AxleTo);
		}
		catch (final Exception ex)
		{
			return 0;
		}
		return getAxleOffset(vAxleTo);
	}

	public double getOffsetToCenterOfGroup(final int aGroup)
	{
		return getOffsetToCenterOfGroup(getGroup(aGroup));
	}

	public double getOffsetToCenterOfGroup(final AxleGroup aGroup)
	{
		// Adds the group's first axle position to half the group's own length.
		final double vResult = getAxleOffset(aGroup.getAxle(0))
				+ aGroup.groupLength() / 2;
		return vResult;
	}

	public int axleIndex(final Axle aAxle) throws Exception
	{
		for (int i = 0; i < numberOfAxles(); i++)
			if (getAxle(i) == aAxle)
				return i;
		throw new Exception("Axle not found");
	}

	public double distanceBetweenAxles(final int AxleFrom, final int AxleTo)
	{
		// Negative when AxleFrom lies behind AxleTo.
		return getAxleOffset(AxleTo) - getAxleOffset(AxleFrom);
	}

	public double distanceBetweenAxles(final Axle AxleFrom, final Axle AxleTo)
	{
		return getAxleOffset(AxleTo) - getAxleOffset(AxleFrom);
	}

	/**
	 * The upper index is exclusive, so massOfSection(0,2) sums axles 0 and 1 only, and AxleTo is
	 * clamped to the number of axles.
	 */
	public double massOfSection(int AxleFrom, int AxleTo)
	{
		double vResult = 0;
		if (AxleFrom < 0)
			AxleFrom = 0;
		if (AxleTo > numberOfAxles())
			AxleTo = numberOfAxles();
		for (int i = AxleFrom; i < AxleTo; i++)
			vResult = vResult + getAxle(i).getMass();
		return vResult;
	}

	public void reclassifyGroups()
	{
		AxleGroupClassifier.getDefault().reGroup(this);
	}

	public int[] toGroupArray()
	{
		// Same shape as axlesInGroups, one entry per group in list order.
		final int result[] = new int[numberOfGroups()];
		for (int i = 0; i < result.length; i++)
			result[i] = getGroup(i).numberOfAxles();
		return result;
	}

	public void reclassifySegments()
	{
		SegmentClassifier.Classify(this);
	}

	public String asSegmentString()
	{
		return SegmentClassifier.asSegmentLongString(this);
	}

	public VehicleClassificationList getClassificationList()
	{
		return m_ClassificationList;
	}

	public boolean hasAxleInfo()
	{
		return (numberOfAxles() > 0);
	}

	public boolean hasAxleSpacing()
	{
		// Looks at every axle, including axle 0, so a spacing only on the first axle still counts.
		for (final Iterator<Axle> i = FAxleList.iterator(); i.hasNext();)
		{
			final Axle a = i.next();
			if (a.getSpacing() > 0)
				return true;
		}
		return false;
	}

	public int numberOfAxles()
	{
		return FAxleList.size();
	}

	public Axle getAxle(final int pos)
	{
		return FAxleList.get(pos);
	}

	public void addAxle(final Axle value)
	{
		FAxleList.add(value);
	}

	public void addAxleAt(final Axle value, final int index)
	{
		FAxleList.add(index, value);
	}

	public Axle addAxle(final double aMass, final double aSpacing)
	{
		final Axle vAxle = new Axle(aMass, aSpacing);
		addAxle(vAxle);
		return vAxle;
	}

	public void deleteAxle(final int index)
	{
		if (index > FAxleList.size() - 1)
			return;
		if (index < 0)
			return;
		// Groups are cleared before removing the axle because they hold references to the old axle
		// positions. Out-of-range indices return before anything is cleared.
		clearGroups();
		FAxleList.remove(index);
	}

	public void clearAxles()
	{
		clearGroups();
		FAxleList.clear();
	}

	public void deleteLastAxle()
	{
		// Unlike deleteAxle there is no range check, so with no axles the list's remove throws
		// after groups have already been cleared.
		clearGroups();
		FAxleList.remove(FAxleList.size() - 1);
	}

	//
	// GROUPS
	//
	public boolean hasGroupInfo()
	{
		return (FGroupList.size() > 0);
	}

	protected int m_NumberOfGroups = 0;

	public void setNumberOfGroups(final int value)
	{
		m_NumberOfGroups = value;
	}

	public int numberOfGroups()
	{
		return FGroupList.size();
	}

	public AxleGroup getGroup(final int pos)
	{
		return FGroupList.get(pos);
	}

	public void addGroup(final AxleGroup value)
	{
		FGroupList.add(value);
	}

	public AxleGroup addGroup(final int fromAxle, final int toAxle)
	{
		final AxleGroup aGroup = new AxleGroup();
		addGroup(aGroup);
		// Both ends are inclusive, so (1, 2) groups axles 1 and 2. The group is appended before
		// its axles are looked up.
		for (int i = fromAxle; i < toAxle + 1; i++)
		{
			final Axle vAxle = getAxle(i);
			aGroup.addAxle(vAxle);
		}
		return aGroup;
	}

	public void deleteGroup(final int index)
	{
		if (index > FGroupList.size() - 1)
			return;
		if (index < 0)
			return;
		// Segments are built from groups, so they are dropped whenever a group goes.
		clearSegments();
		FGroupList.remove(index);
	}

	public void clearGroups()
	{
		clearSegments();
		FGroupList.clear();
	}

	// Get a list of number of axles in groups
	// Returns an array, i.e. [2,3,2] means 2 axle group, a 3 axle group and 2 axle group

	public int[] axlesInGroups()
	{
		final int result[] = new int[FGroupList.size()];
		for (int i = 0; i < result.length; i++)
			result[i] = FGroupList.get(i).size();
		return result;
	}

	//
	// SEGMENTS
	//

	public int numberOfSegments()
	{
		return FSegmentList.size();
	}

	public VehicleSegment getSegment(final int value)
	{
		return FSegmentList.get(value);
	}

	public void addSegment(final VehicleSegment value)
	{
		FSegmentList.add(value);
	}

	public void addSegment(final int from, final int to, final int SegmentType)
	{
		final VehicleSegment aSegment = new VehicleSegment(SegmentType);
		// Group indices are inclusive at both ends, and the segment is appended only after every
		// group lookup has succeeded.
		for (int i = from; i < to + 1; i++)
		{
			final AxleGroup vGroup = getGroup(i);
			aSegment.addGroup(vGroup);
		}
		addSegment(aSegment);
	}

	public void deleteSegment(final int index)
	{
		if (index > FSegmentList.size() - 1)
			return;
		if (index < 0)
			return;
		FSegmentList.remove(index);
	}

	public void clearSegments()
	{
		FSegmentList.clear();
	}

	public Object getSrcRec()
	{
		return srcRec;
	}

	public void setSrcRec(final Object value)
	{
		srcRec = value;
	}

	public String getLicensePlate()
	{
		return licensePlate;
	}

	public void setLicensePlate(final String value)
	{
		licensePlate = value;
	}

	// HEADWAY
	/*
	 * The distance in metres covered by the preceding vehicle at its speed
	 * between its passing time and this vehicle's passing time, less the
	 * wheelbase of the preceding vehicle
	 */
	public double headway(final Vehicle precedingVehicle)
	{
		// Example: the preceding vehicle at 72 km/h (20 m/s) passing 2000 ms earlier with a 5 m
		// wheelbase gives 40 - 5 = 35 m.
		return precedingVehicle.getSpeed()/3.6
				* (getTime()-precedingVehicle.getTime())
				/1000
				-precedingVehicle.wheelBase()
				;
	}

	// OCCUPANCY
	/*
	 * The amount of time that this vehicle spends within the sensor zone of the
	 * detector, measured in milliseconds, estimated from the vehicle length
	 * (or wheelbase when no length is known) and speed
	 */
	public long occupancyMSecs()
	{
		double l = getLength();
		if(l <= 0.0)
			l = wheelBase();
		// Example: 12 m at 54 km/h (15 m/s) gives 1000 * 12 / 15 = 800 ms.
		return (long)(1000.0 * l / (getSpeed()/3.6));
	}
}
