package org.ixdalin.wimnet;

import com.caldelin.wim.wellalin.WellalinPRNData;
import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.common.VehicleClassification;
import com.wellalin.traffic.common.VehicleClassificationSuperType;
import com.wellalin.traffic.filters.VehicleClassifier;

import solvedex.traffic.formats.operators.aus.Ixdalin94Classifier;

/**
 * the Ixdalin 94 classifier class, delegating classification to Ixdalin94Classifier.
 */
@SuppressWarnings("deprecation")
public class IxdalinClassifier2 extends VehicleClassifier 
{

	private final Ixdalin94Classifier arc = new Ixdalin94Classifier();
	
	public IxdalinClassifier2() {
		super();
		super.setNameDescription(16, "Ixdalin 94[2]", "Ixdalin 94[2]");
		initVehClasses();
	}
	protected void initVehClasses() {
		vehClasses[0] = super.createVC("Unknown",VehicleClassificationSuperType.error,2.0,0,25,0,100);
		vehClasses[1] = super.createVC("Short Vehicle (incl. motorcycle)",VehicleClassificationSuperType.passenger_cars,2.0,2,2,1,100);
		vehClasses[1].setCode("SV");
		vehClasses[2] = super.createVC("Short Vehicle Towing"			 ,VehicleClassificationSuperType.passenger_cars,3.2,3,5,1,100);
		vehClasses[2].setCode("SVT");
		vehClasses[3] = super.createVC("2 Axle"							 ,VehicleClassificationSuperType.single_unit_trucks,2.0,2,2, 1  ,100);
		vehClasses[3].setCode("TB2");
		vehClasses[4] = super.createVC("3 Axle Rigid"					 ,VehicleClassificationSuperType.single_unit_trucks,3.0,3,3, 1  ,100);
		vehClasses[4].setCode("TB3");
		vehClasses[5] = super.createVC("4,5 Axle Rigid (incl. cranes)"  ,VehicleClassificationSuperType.single_unit_trucks,4.1,4,5, 1  ,100);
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
		vehClasses[15].setCode("BI");
	}
	@Override public String getVersion()
	{
	    // do not change the format of this string
	    return "2";
	}
	public long getGCID()
	{
		// Shares the GCID of IxdalinClassifier, so the two cannot be told apart by this id.
		return 1462772971356L;
	}
	public int getNumberOfClasses()
	{
		// Fixed at 13 regardless of the table holding 16 entries.
		return 13;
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
		if (vehClass < vehClasses.length)
			return vehClasses[vehClass].get(property);
		return null;
	}
    public boolean bussesSeparateToSingleUnits() { return false ; }


	/*--------------------------------------------------------------------------------
	 * The Vehicle Class Algorithm
	 *--------------------------------------------------------------------------------
	 */

	@Override
	/**
	 * returns the class of the first matching Ixdalin 94 rule
	 */
	public int getVehicleClass(Vehicle aVehicle) throws Exception
	{
		// The arguments to convertVehicle control how the vehicle is converted; the QC status is
		// taken from the vendor status. getFirstMatch means rule order in the delegate decides
		// ties.
		int result = arc.vehicleClasses.getFirstMatch(
				WellalinPRNData.convertVehicle(
						aVehicle, 
						true, 
						false, 
						WellalinPRNData.SetQCFromEnum.vendorstatus)).vehClassID();
		return result;
	}
	/**
	 * implementation.
	 * 1 short vehicles and motorcycles
	 * 2 short vehicles towing and rigid trucks
	 * 3 articulated vehicles
	 * 4 B Doubles and double road trains
	 */
	@Override public int getVehicleClass2(int vehclass1,Vehicle aVehicle) throws Exception
	{
		// Same grouping as IxdalinClassifier, so both give identical second-level bins for a
		// given class.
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
	
	
}
