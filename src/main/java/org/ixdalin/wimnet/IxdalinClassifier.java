package org.ixdalin.wimnet;

import com.wellalin.traffic.common.AxleGroupClassifier;
import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.common.VehicleClassification;
import com.wellalin.traffic.common.VehicleClassificationSuperType;
import com.wellalin.traffic.filters.VehicleClassifier;

import org.ixdalin.wimnet.cranetrucks.PermitVehicleIdentifier;

@SuppressWarnings("deprecation")
public class IxdalinClassifier extends VehicleClassifier 
{
	/**
	 * Spacings and wheelbases are compared against these in the same units as axle spacings, on
	 * inclusive bounds.
	 */
	public final static double MOTORCYCLE_WBASE = 1.7;
	public final static double CAR_DISTANCE = 3.2;
	public final static double GROUP_LENGTH = 2.1;
	public final static double QUAD_DOG_SPACING = 3.5;
		
	public IxdalinClassifier() {
		super();
		super.setNameDescription(17, "Ixdalin 94", "Ixdalin 94");
		initVehClasses();
	}
	protected void initVehClasses() {
		// Class 0 and class 13 are both error classes; 13 is what getVehicleClass returns when no
		// rule matches.
		vehClasses[0] = super.createVC("Unknown",VehicleClassificationSuperType.error,2.0,0,25,0,100);
		vehClasses[1] = super.createVC("Short Vehicle (incl. motorcycle)",VehicleClassificationSuperType.passenger_cars,2.0,2,2,1,100);
		vehClasses[1].setCode("SV");
		vehClasses[2] = super.createVC("Short Vehicle Towing"			 ,VehicleClassificationSuperType.passenger_cars,3.2,3,5,1,100);
		vehClasses[2].setCode("SVT");
		vehClasses[3] = super.createVC("2 Axle"							 ,VehicleClassificationSuperType.single_unit_trucks,2.0,2,2, 1  ,100);
		vehClasses[3].setCode("TB2");
		vehClasses[4] = super.createVC("3 Axle Rigid"					 ,VehicleClassificationSuperType.single_unit_trucks,3.0,3,3, 1  ,100);
		vehClasses[4].setCode("TB3");
		// With crane trucks enabled, getVehicleClass also returns this class for permit crane
		// vehicles.
		vehClasses[5] = super.createVC("4 or 5 Axle Rigid (incl. cranes)"  ,VehicleClassificationSuperType.single_unit_trucks,4.1,4,5, 1  ,100);
		vehClasses[5].setCode("T4");
		vehClasses[6] = super.createVC("3 Axle Articulated"				 ,VehicleClassificationSuperType.combination_trucks,3.0,3,3, 1  ,100);
		vehClasses[6].setCode("ART3");
		vehClasses[7] = super.createVC("4 Axle Articulated"			 ,VehicleClassificationSuperType.combination_trucks,4.0,4,4, 1  ,100);
		vehClasses[7].setCode("ART4");
		vehClasses[8] = super.createVC("5 Axle Articulated"			 ,VehicleClassificationSuperType.combination_trucks,5.0,5,5, 1  ,100);
		vehClasses[8].setCode("ART5");
		vehClasses[9] = super.createVC("6 Axle Articulated"			 ,VehicleClassificationSuperType.combination_trucks,6.05,6,7, 1  ,100);
		vehClasses[9].setCode("ART6");
		vehClasses[10] = super.createVC("B Double",VehicleClassificationSuperType.combination_trucks,7.9,6,9, 1,100);
		vehClasses[10].setCode("BD");
		vehClasses[11] = super.createVC("Double Road Train",VehicleClassificationSuperType.combination_trucks,11.1,7,12, 1,100);
		vehClasses[11].setCode("DRT");
		vehClasses[12] = super.createVC("Triple Road Train",VehicleClassificationSuperType.combination_trucks,14.1,8,15, 1,100);
		vehClasses[12].setCode("TRT");
		vehClasses[13] = super.createVC("Error", VehicleClassificationSuperType.error,2,0,25,0,100);
		vehClasses[13].setCode("ERR");
		vehClasses[14] = super.createVC("Motorcycle", VehicleClassificationSuperType.motorcycles,2,2,2,1,1.7);
		vehClasses[14].setCode("MC");
		vehClasses[15] = super.createVC("Bicycle", VehicleClassificationSuperType.other_nonpowered,2,2,2,0.6,1.2);
		vehClasses[15].setCode("CYCLE");
	}
	@Override public String getVersion()
	{
	    // do not change the format of this string
	    return "4";
	}
	public long getGCID()
	{
		return 1462772971356L;
	}
	@Override public void doInit() throws Exception
	{
	    super.doInit();
	}
	public int getNumberOfClasses()
	{
		// Example: with motorcycles and bicycles on and cranes off this is 15.
		return 13 + 
			(getUsesMotorcycles()?1:0) + 
			(getUsesBicycles()?1:0) + 
			(getUsesCraneTrucks()?1:0);
	}
	public int getMinimum() { return 1; }

	public boolean getUsesMotorcycles()   { return false ; }
    public boolean getUsesCraneTrucks()   { return false ; }
    public boolean getUsesBicycles()      { return false ; }
    
	/**
     * returns the vehicle class id which is the class to use for steering axle weight checks.
     */
    public final int getSteerWeightCheckClass() { return 9; }
    
	/**
	 * property interface
	 */
	public Object getVehicleClassProperty(int vehClass,VehicleClassification.VehClassSchemeProperty property)
	{
		// Negative class ids are not checked and throw ArrayIndexOutOfBoundsException.
		if (vehClass < vehClasses.length)
			return vehClasses[vehClass].get(property);
		return null;
	}
    public boolean bussesSeparateToSingleUnits() { return false ; }

	public boolean getUsesRigidQuadDogs() 
	{
		return forceQuadDogsToClass9  ;
	}
	/**
	 * when set, rigid quad dogs are assigned to class 9.
	 */
	private boolean forceQuadDogsToClass9 = false;
	/**
	 * sets whether rigid quad dogs are assigned to class 9.
	 */
	public void assignRigidQuadDogstoClass9(boolean value) {
		forceQuadDogsToClass9 = value ;
	}
	/**
	 * @param veh Vehicle object
	 * @return true if it is a rigid quad dog
	 * EFFECTS: checks for a 1 2 2 2 group vehicle with a short spacing between the last two groups
	 */
	public boolean isRigidQuadDog(Vehicle veh)
	 	{ 
		// Checks group count first so toGroupArray always has four entries to index.
		if (veh.numberOfGroups()!=4) 
			return false ;
		int grps[] = veh.toGroupArray() ;
		if (     grps[0]==1 && 
				 grps[1]==2 && 
				 grps[2]==2 && 
				 grps[3]==2 && 
				 veh.getAxle(5).getSpacing()<QUAD_DOG_SPACING)   // axle 5 (counting from 0) leads the last group
			return true ;
		else
			return false ;
	}
	//------------------------------------------------------------
	// PermitVehicleIdentifier
	//------------------------------------------------------------
	private PermitVehicleIdentifier permitVehicleIdentifier = new PermitVehicleIdentifier();
	public PermitVehicleIdentifier getPermitVehicleIdentifier() { return permitVehicleIdentifier;}
	
	//--------------------------------------------------------------------------------------
	// Vehicle Class Algorithm
	//--------------------------------------------------------------------------------------

	/**
	 * implementation
	 */
	@Override public int getVehicleClass(Vehicle aVehicle) throws Exception
	{
		// Groups are rebuilt first because every later rule reads numberOfGroups and group
		// spacings.
		AxleGroupClassifier.getDefault().reGroup(aVehicle);

        if (getUsesCraneTrucks()) {
        	int craneTruckId = permitVehicleIdentifier.getVehicleClass(aVehicle);
        	// Crane detection runs before all axle rules, so a permit vehicle never reaches the
        	// axle-count tests.
        	if (craneTruckId > 0) return 5;
        }
		// single axle vehicles
		if (aVehicle.numberOfAxles() == 1) {
			return 1;
		}
		// two axle vehicles
		if (aVehicle.numberOfAxles() == 2) {
			// Motorcycle test must precede the short vehicle test, since any wheelbase up to 1.7
			// also passes the 3.2 limit.
			if (getUsesMotorcycles() && 
					aVehicle.wheelBase() <= MOTORCYCLE_WBASE) return 14;
			if (aVehicle.wheelBase() <= CAR_DISTANCE) return 1;
			return 3;
		}
	
		// short vehicles towing: up to 5 axles in 3 groups
		if (aVehicle.numberOfGroups() == 3 && 
			aVehicle.getAxle(1).getSpacing() >= GROUP_LENGTH &&
			aVehicle.getAxle(1).getSpacing() <= CAR_DISTANCE &&
			aVehicle.getAxle(2).getSpacing() >= GROUP_LENGTH &&
			aVehicle.numberOfAxles() <= 5 )
		   return 2; 

		// rigid trucks in two groups
		if (aVehicle.numberOfGroups() == 2) {
			if (aVehicle.numberOfAxles() == 3) {
				return 4;
			}
			return 5;
		}
	
		// three axle articulated vehicles
		if (aVehicle.numberOfGroups() == 3 &&
			aVehicle.numberOfAxles() == 3 &&
			aVehicle.getAxle(1).getSpacing() > CAR_DISTANCE) {
		   return 6;
		}
	
		// four axle articulated vehicles
		if (aVehicle.numberOfAxles() == 4 && 
			aVehicle.numberOfGroups() > 2) {
	   	   return 7;
		} 
	
	 	// five axle articulated vehicles
		if (aVehicle.numberOfAxles() == 5 && 
			aVehicle.numberOfGroups() > 2) {
		   return 8;
		}

		// six axle articulated vehicles, and longer vehicles in three groups
	    if (aVehicle.numberOfAxles() == 6 && 
	        aVehicle.numberOfGroups() > 2 ||
	        (aVehicle.numberOfAxles() > 6 &&
	        aVehicle.numberOfGroups() == 3)) 
	        return 9 ;
	    
		// B Double vehicles - these have four axle groups.
		if (aVehicle.numberOfAxles() > 6 && 
			aVehicle.numberOfGroups() == 4)
		{
			// Quad dogs go to class 9 only when assignRigidQuadDogstoClass9 was set true.
			if (getUsesRigidQuadDogs() && this.isRigidQuadDog(aVehicle)) 
				return 9 ;
			else
				return 10 ; 
		}
		
		// double road trains have five or six axle groups
		if (aVehicle.numberOfAxles() > 6 && 
			(aVehicle.numberOfGroups() == 5 || 
			aVehicle.numberOfGroups() == 6)) {
		   return 11;
		}
		
	
		// triple road trains
		if (aVehicle.numberOfAxles() > 6 && 
			aVehicle.numberOfGroups() > 6) {
		   return 12;
		}
	
		// anything else is an error
		return 13; 
	}
	@Override public int getVehicleClass2(int vehclass1,Vehicle aVehicle) throws Exception
	{
		// Motorcycles fold into bin 1; classes 12 and up, and 0, fall to getUnclassified.
		if (vehclass1 == 1 || vehclass1==14 )
			return 1;
		else if (vehclass1 >= 2 && vehclass1 < 6)  // short vehicles towing and rigid trucks
			return 2;
		else if (vehclass1 >= 6 && vehclass1 < 10) // articulated vehicles
			return 3;
		else if (vehclass1 >= 10 && vehclass1 < 12) // B Doubles and double road trains
			return 4;
		else
			return getUnclassified();
	}
	
	/**
	 * sets a property of a vehicle class.
	 */
	public  void setVehicleClassProperty(int vehClass,VehicleClassification.VehClassSchemeProperty prop,Object value)
	{
		if (vehClass < vehClasses.length)
			vehClasses[vehClass].set(prop,value);
	}
	/**
	 * returns a name for the vehicle class
	 * @param vehClass int identifier of class for this classifier
	 * @return String description of vehicle for this class.
	 */
	@Override
	public String getVehicleDescription(int vehClass)
	{
		// Ids beyond the table fall back to the parent's description.
		if (vehClass < vehClasses.length)
			return vehClasses[vehClass].getName();
		return super.getVehicleDescription(vehClass);
	}
	public String getGroupDescription(int groupclass){
		switch (groupclass ) { 
			case 1 : return "SAST steer";
			case 2 : return "TAST steer";
			case 3 : return "SADT non-steer"; 
			case 4 : return "TADT";
			case 5 : return "TRDT";
			case 6 : return "QADT";
		}
		return "unknown";
	 }
	 public double getGrouplength () { return GROUP_LENGTH;}
	
}
