/*
 * Generates random test traffic: per-class vehicle tallies for a given volume, and individual
 * Vehicle objects built from axle-group segments. Each vehicle factory creates a Vehicle with a
 * random speed, adds one or two segments through addSegment, then jitters every axle spacing after
 * the first. Segment builders split the mass evenly over the axles, form axle groups, label them
 * through AxleGroupClassifier, and register the group range on the vehicle. A tractor or rigid
 * segment must start an empty vehicle; trailer, pig and dog segments need a segment already
 * present.
 */
package com.wellalin.traffic.common;

public class RandomVehicleFactory {
/**
 * newSpeed spreads speeds uniformly over RANDOM_SPEED ± 4, i.e. 76 to 84 at the default; being
 * public and mutable, a change affects every vehicle created afterwards.
 */
public static double RANDOM_SPEED=80.0;

	public WimnetTally simulateTallyByVolume_FHWA(int volume,
			double fractionTrucks) {
		int NUMBER_OF_CLASSES = 13;
		// The spread is 10 % of volume, so the total lands within ±5 %; volume 1000 gives a value
		// in [950, 1050), truncated for the count.
		double vol = monteCarlo(volume, (double) volume * 0.10);
		WimnetTally tally = new WimnetTally();
		tally.setNumberOfClassTallies(NUMBER_OF_CLASSES);
		tally.setVehCount((int) vol);

		// Standard FHWA class distribution, expressed as fractions of volume
		double[] fractions = new double[NUMBER_OF_CLASSES + 1];
		// Index 0 stays unused, so each class number indexes its own fraction.
		fractions[1] = 0.018066847;
		fractions[2] = 0.686540198; // car
		fractions[3] = 0.018066847; // light truck
		fractions[4] = 0.045167118; // bus
		fractions[5] = 0.009033424;
		fractions[6] = 0.005420054;
		fractions[7] = 0.018066847;

		fractions[8] = 0.027100271;
		fractions[9] = 0.117434508;
		fractions[10] = 0.036133695;
		fractions[11] = 0.009033424;
		fractions[12] = 0.009033424;
		fractions[13] = 0.000903342;

		// Classes 1–3 form the car share and 4–13 the truck share of the standard mix.
		double standardDistFractionCars = fractions[1] + fractions[2]
				+ fractions[3];
		double standardDistFractionTrucks = 0;
		for (int i = 4; i < NUMBER_OF_CLASSES + 1; i++) {
			standardDistFractionTrucks = standardDistFractionTrucks
					+ fractions[i];
		}

		double fractionCars = 1.0 - fractionTrucks;

		// Rescaling keeps each class's proportion within its share; with fractionTrucks 0.1, class
		// 2 becomes 0.686540198 × 0.9 / 0.722673892 ≈ 0.855 of the volume.
		for (int i = 1; i < 4; i++) {
			fractions[i] = fractions[i] * fractionCars / standardDistFractionCars;
		}

		// The divisor is the fixed standard truck sum, so it is never zero; fractionTrucks 0 makes
		// every truck class zero.
		for (int i = 4; i < NUMBER_OF_CLASSES + 1; i++) {
			fractions[i] = fractions[i] * fractionTrucks
					/ standardDistFractionTrucks;
		}

		for (int vehclass = 1; vehclass < NUMBER_OF_CLASSES + 1; vehclass++) {
			// Each count is truncated, so the class counts can sum to slightly less than the
			// total.
			tally.setVehClassCount(vehclass, (int) (vol * fractions[vehclass]));
		}

		return tally;
	}

	// take an average and plus/minus deviation from uniformly distributed
	// random number
	private double monteCarlo(double average, double stdDev) {
		// Math.random() is in [0,1), so the result is uniform over [average - stdDev/2, average +
		// stdDev/2).
		double diff = Math.random() - 0.5;
		return average + diff * stdDev;
	}

	/**
	 * Codes 10 and 20 require a vehicle with no axles, and 30, 40 and 50 require one with a
	 * segment. Codes 30 and 40 ignore Group2Axles, and any other code throws VehicleException.
	 */
	static public void addSegment(Vehicle aVehicle, int aSegmentID, int Group1Axles, int Group2Axles, 
			double span,double tonnes) throws VehicleException {

    switch(aSegmentID) {

         case 10 : addTractor(aVehicle, Group1Axles, Group2Axles,span,tonnes); break;
         case 20 : addRigid(aVehicle,Group1Axles,Group2Axles,span,tonnes); break;
         case 30 : addTrailer(aVehicle,Group1Axles,span,tonnes); break;
         case 40 : addPig(aVehicle,Group1Axles,span,tonnes); break;
         case 50 : addDog(aVehicle,Group1Axles,Group2Axles,span,tonnes); break;
         default : throw new VehicleException("Cannot add this segment to the current vehicle");

    }

   }
	
	private static Vehicle newVehicle(int locid) {
		// Every generated vehicle starts with id 0.
		Vehicle result = new Vehicle(0);
		result.setLocId(locid);
		result.setSpeed(newSpeed());
		return result;
	}
	
   
	public static Vehicle TwoAxle(int locid) {
		Vehicle v = newVehicle(locid);
				
		// A failed segment is swallowed, so the vehicle is returned with whatever axles were added
		// before the failure.
		try {
			// One steer and one rear axle, span 4.5–6.5 and total mass 4–8 split between them.
			addSegment(v, 20, 1, 1,random(5.5,2), random(6,4));  
		} catch (Exception e) {
			// segment errors are ignored
		} 

		randomizeAxleSpacing(v);
		
		return v;
	}
	
	public static Vehicle ThreeAxle(int locid) {
		Vehicle v = newVehicle(locid);
				
		try {
			addSegment(v, 20, 1, 2, random(5.5,2), random(10,4)); 
		} catch (Exception e) {
			// segment errors are ignored
		} 
		
		randomizeAxleSpacing(v);
		
		return v;
	}

	public static Vehicle FiveAxle(int locid) {
		Vehicle v = newVehicle(locid);

		try {
			// A tractor with one steer and two drive axles plus a two-axle trailer gives five
			// axles.
			addSegment(v, 10, 1, 2, random(4,1), random(12, 4));
			addSegment(v, 30, 2, 0, random(7, 2), random(16, 10));
		} catch (Exception e) {
			// segment errors are ignored
		} 

		randomizeAxleSpacing(v);
		
        return v;
	}
	
	public static Vehicle SixAxle(int locid) {
		Vehicle v = newVehicle(locid);
		try {
			// Tractor axles 1 + 2 and a three-axle trailer make six.
			addSegment(v, 10, 1, 2, random(4,1), random(15, 8));
			addSegment(v, 30, 3, 0, random(7, 2), random(20, 10));

		} catch (Exception e) {
			// segment errors are ignored
		} 

		randomizeAxleSpacing(v);
		
        return v;
	}
	
	public static Vehicle RigidTrailerCombo(int locid) {
		Vehicle v = newVehicle(locid);

		try {
			// A 1 + 2 rigid followed by a dog with two front and two rear axles gives seven axles.
			addSegment(v, 20, 1, 2, random(4,1), random(10, 6));
			addSegment(v, 50, 2, 2, random(7,2), random(25, 15));

		} catch (Exception e) {
			// segment errors are ignored
		} 

		randomizeAxleSpacing(v);
		
        return v;
	}
	
	public static Vehicle anything(int locid) {
		// Cumulative thresholds give 25 % two-axle, 15 % three-axle, 45 % five-axle, 10 % six-axle
		// and 5 % rigid-trailer vehicles.
		double r = Math.random();
		if(r<0.25) return TwoAxle(locid);
		if(r<0.4) return ThreeAxle(locid);
		if(r<0.85) return FiveAxle(locid);
		if(r<0.95) return SixAxle(locid);
		return RigidTrailerCombo(locid);
	}
	
	private static void randomizeAxleSpacing(Vehicle v) {	
		
		// Starting at 1 leaves the lead axle's 0.0 spacing alone; each other spacing moves by up
		// to ±0.5, so a 1.5 spacing ends in [1.0, 2.0).
		for (int i = 1; i < v.numberOfAxles(); i++) {
			double newspacing = random(v.getAxle(i).getSpacing(), 1);
			v.getAxle(i).setSpacing(newspacing);
		}
	}
	
	
    private  static void addRigid(Vehicle aVehicle,int SteerAxles,int RearAxles,double spacing,double tonnes) throws VehicleException {

        int m;

        if (aVehicle.numberOfAxles()!=0) throw new VehicleException(VehicleException.CANT_ADD_SEGMENT);

        if ((SteerAxles<=0)||(RearAxles<=0)) throw new VehicleException(VehicleException.NOT_ENOUGH_AXLES);

        // Every axle carries the same share; 10 tonnes over 1 steer and 2 rear axles gives about
        // 3.33 each.
        double mass=tonnes/(SteerAxles+RearAxles);

        AxleGroup vGroup=new AxleGroup();

        // The lead axle has spacing 0.0, axles within a group sit 1.5 apart, and the rear group
        // starts spacing behind the last steer axle.
        vGroup.addAxle(aVehicle.addAxle(mass,0.0));

        for (m=1;m<SteerAxles;m++) vGroup.addAxle(aVehicle.addAxle(mass,1.5));

        // Group indices 0 and 1 are fixed because this segment only goes on an empty vehicle.
        AxleGroupClassifier.getDefault().markGroup(aVehicle, vGroup, 0);
        aVehicle.addGroup(vGroup);

        vGroup=new AxleGroup();

        vGroup.addAxle(aVehicle.addAxle(mass,spacing));

        for (m=1;m<RearAxles;m++) vGroup.addAxle(aVehicle.addAxle(mass,1.5));

        AxleGroupClassifier.getDefault().markGroup(aVehicle, vGroup, 1);
        aVehicle.addGroup(vGroup);

        aVehicle.addSegment(0,1,20);

        return;

    }

    /**
     * Builds the same layout as addRigid but records the segment with code 10.
     */
    private  static void addTractor(Vehicle aVehicle,int SteerAxles,int RearAxles,double span,double tonnes) throws VehicleException  {

        int m;

        if (aVehicle.numberOfAxles()!=0) throw new VehicleException(VehicleException.CANT_ADD_SEGMENT);

        if ((SteerAxles<=0)||(RearAxles<=0)) throw new VehicleException(VehicleException.NOT_ENOUGH_AXLES);

        double mass=tonnes/(SteerAxles+RearAxles);

        AxleGroup vGroup=new AxleGroup();

        vGroup.addAxle(aVehicle.addAxle(mass,0.0));

        for (m=1;m<SteerAxles;m++) vGroup.addAxle(aVehicle.addAxle(mass,1.5));

        AxleGroupClassifier.getDefault().markGroup(aVehicle, vGroup, 0);
        aVehicle.addGroup(vGroup);

        vGroup=new AxleGroup();

        vGroup.addAxle(aVehicle.addAxle(mass,span));

        for (m=1;m<RearAxles;m++) vGroup.addAxle(aVehicle.addAxle(mass,1.5));

        AxleGroupClassifier.getDefault().markGroup(aVehicle, vGroup, 1);
        aVehicle.addGroup(vGroup);

        aVehicle.addSegment(0,1,10);

        return;

    }

    private  static void addTrailer(Vehicle aVehicle,int Axles,double span,double tonnes) throws VehicleException  {

        int vGroups,m;

        AxleGroup vGroup;

        if (aVehicle.numberOfSegments()==0) throw new VehicleException(VehicleException.CANT_ADD_SEGMENT);

        if (Axles<=0) throw new VehicleException(VehicleException.NOT_ENOUGH_AXLES);

        vGroup=new AxleGroup();

        // The group count before adding is the index this group takes, used for both the
        // classifier and the segment range.
        vGroups=aVehicle.numberOfGroups();

        vGroup.addAxle(aVehicle.addAxle(tonnes/(double)Axles,span));

        for (m=1;m<Axles;m++) vGroup.addAxle(aVehicle.addAxle(tonnes/(double)Axles,1.5));

        AxleGroupClassifier.getDefault().markGroup(aVehicle, vGroup, vGroups);
        aVehicle.addGroup(vGroup);

        aVehicle.addSegment(vGroups,vGroups,30);

        return;

   }

    /**
     * Builds the same single group as addTrailer but records it with code 40.
     */
    private  static void addPig(Vehicle aVehicle,int Axles,double span,double tonnes) throws VehicleException  {

        int vGroups,m;

        AxleGroup vGroup;

        if (aVehicle.numberOfSegments()==0) throw new VehicleException(VehicleException.CANT_ADD_SEGMENT);

        if (Axles<=0) throw new VehicleException(VehicleException.NOT_ENOUGH_AXLES);

        vGroup=new AxleGroup();

        vGroups=aVehicle.numberOfGroups();

        vGroup.addAxle(aVehicle.addAxle(tonnes/(double)Axles,span));

        for (m=1;m<Axles;m++) vGroup.addAxle(aVehicle.addAxle(tonnes/(double)Axles,1.5));

        AxleGroupClassifier.getDefault().markGroup(aVehicle, vGroup, vGroups);
        aVehicle.addGroup(vGroup);

        aVehicle.addSegment(vGroups,vGroups,40);

        return;

   }

    private  static void addDog(Vehicle aVehicle,int FrontAxles,int RearAxles,double span,double tonnes) throws VehicleException  {

        int vGroups,m;

        double mass;

        AxleGroup vGroup;

        if (aVehicle.numberOfSegments()==0) throw new VehicleException(VehicleException.CANT_ADD_SEGMENT);

        if ((FrontAxles<=0)||(RearAxles<=0)) throw new VehicleException(VehicleException.NOT_ENOUGH_AXLES);

        vGroup=new AxleGroup();

        vGroups=aVehicle.numberOfGroups();

        mass=tonnes/(FrontAxles+RearAxles);

        vGroup.addAxle(aVehicle.addAxle(mass,span));

        for (m=1;m<FrontAxles;m++) vGroup.addAxle(aVehicle.addAxle(mass,1.5));

        AxleGroupClassifier.getDefault().markGroup(aVehicle, vGroup, vGroups);
        aVehicle.addGroup(vGroup);

        vGroup=new AxleGroup();

        // The rear group begins a fixed 5.0 behind the front group, whatever the span.
        vGroup.addAxle(aVehicle.addAxle(mass,5.0));

        for (m=1;m<RearAxles;m++) vGroup.addAxle(aVehicle.addAxle(mass,1.5));

        AxleGroupClassifier.getDefault().markGroup(aVehicle, vGroup, vGroups+1);
        aVehicle.addGroup(vGroup);

        // The segment covers the two groups just added, at vGroups and vGroups + 1.
        aVehicle.addSegment(vGroups,vGroups+1,50);

        return;

   }
	
	
	
   private static double random(double midpoint, double spread) {
	// Uniform over [midpoint - spread/2, midpoint + spread/2).
	double r = (Math.random() - 0.5)*spread+midpoint;
	
	return r;

   }

   private static double newSpeed() {
	   return random(RANDOM_SPEED,8);
   }
}
