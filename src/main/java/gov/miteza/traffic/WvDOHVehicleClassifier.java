/*
 * Defines a 19-entry vehicle classification scheme and answers questions about it from that table.
 * The constructor fills the inherited vehClasses array: slot 0 is an error class, slots 1 to 16
 * are the vehicle classes, and 17 and 18 are bicycle and pedestrian. The remaining methods read
 * that table or fixed values: the class count and range, a scheme identifier, and a property
 * lookup. getTypicalVehicle builds a sample vehicle per class, using the table's axle count and
 * hard-coded spacings.
 */
package gov.miteza.traffic;

import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.common.VehicleClassification;
import com.wellalin.traffic.common.VehicleClassificationSuperType;
import com.wellalin.traffic.filters.VehicleClassifier;

public class WvDOHVehicleClassifier extends VehicleClassifier {
	
	 /**
	  *  A constructor for the WvDOHVehicleClassifier class that sets
	  *  the name, description and classes of the classification scheme.
	  */
	public WvDOHVehicleClassifier() {
		super();
		
        // The count 19 matches the slots 0 through 18 assigned below, and this call runs before
        // any of them are filled.
        super.setNameDescription(19, "WvDOHVehicleClassifier", "WV DOH Vehicle Classifier (16 + 2 classes)");
		// Slots 1 to 16 are the classes bounded by getMinimum and getMaximum; slot 0 and slots 17
		// and 18 fall outside that range.
		vehClasses[ 0] = createVC(  "Error",    VehicleClassificationSuperType.error,                   0.0,       0, 0,       0.0,     50.0);
		
		vehClasses[ 1] = createVC(  "C / PU",   VehicleClassificationSuperType.passenger_cars,          2.0,       2, 2,       0.0,     50.0);
        vehClasses[ 1].setDescription("FHWA 1, 2, 3");
		
		vehClasses[ 2] = createVC(  "SU 2-AX",  VehicleClassificationSuperType.single_unit_trucks,      2.0,       2, 2,       0.0,     50.0);
		vehClasses[ 2].setDescription("Single Unit, 2 axle. FHWA 5");
		
		vehClasses[ 3] = createVC(  "SU 3-AX",  VehicleClassificationSuperType.single_unit_trucks,      3.0,       3, 3,       0.0,     50.0);
		vehClasses[ 3].setDescription("Single Unit, 3 axle. FHWA 6 not carrying coal");
		
		vehClasses[ 4] = createVC(  "SU 4-AX",  VehicleClassificationSuperType.single_unit_trucks,      4.0,       4, 4,       0.0,     50.0);
		vehClasses[ 4].setDescription("Single Unit, 4 axle. FHWA 7 not carrying coal");
		
		// Classes 5 and 6 carry the same axle figures as 3 and 4 and differ by name and
		// description; getTypicalVehicle also marks them commercial. Classes 10 to 12 mirror 7 to
		// 9 in the same way.
		vehClasses[ 5] = createVC( "SU 3-AX C", VehicleClassificationSuperType.single_unit_trucks,      3.0,       3, 3,       0.0,     50.0);
		vehClasses[ 5].setDescription("Single Unit, 3 axle. FHWA 6 carrying coal");
		
		vehClasses[ 6] = createVC( "SU 4-AX C", VehicleClassificationSuperType.single_unit_trucks,      4.0,       4, 4,       0.0,     50.0);
		vehClasses[ 6].setDescription("Single Unit, 4 axle. FHWA 7 carrying coal");
		
		vehClasses[ 7] = createVC(  "CU 3-AX",  VehicleClassificationSuperType.combination_trucks,      3.0,       3, 3,       0.0,     50.0);
		vehClasses[ 7].setDescription("Combination Unit, 3 axle. FHWA 8 not carrying coal");
		
		vehClasses[ 8] = createVC(  "CU 4-AX",  VehicleClassificationSuperType.combination_trucks,      4.0,       4, 4,       0.0,     50.0);
		vehClasses[ 8].setDescription("Combination Unit, 4 axle. FHWA 8 not carrying coal");
		
		vehClasses[ 9] = createVC(  "CU 5-AX",  VehicleClassificationSuperType.combination_trucks,      5.0,       5, 5,       0.0,     50.0);
		vehClasses[ 9].setDescription("Combination Unit, 5 axle. FHWA 9 not carrying coal");
		
		vehClasses[10] = createVC( "CU 3-AX C", VehicleClassificationSuperType.combination_trucks,      3.0,       3, 3,       0.0,     50.0);
		vehClasses[10].setDescription("Combination Unit, 3 axle. FHWA 8 carrying coal");
		
		vehClasses[11] = createVC( "CU 4-AX C", VehicleClassificationSuperType.combination_trucks,      4.0,       4, 4,       0.0,     50.0);
		vehClasses[11].setDescription("Combination Unit, 4 axle. FHWA 8 carrying coal");
		
		vehClasses[12] = createVC( "CU 5-AX C", VehicleClassificationSuperType.combination_trucks,      5.0,       5, 5,       0.0,     50.0);
		vehClasses[12].setDescription("Combination Unit, 5 axle. FHWA 9 carrying coal");
		
		vehClasses[13] = createVC( "CU 6-AX C", VehicleClassificationSuperType.combination_trucks,      6.0,       6, 6,       0.0,     50.0);
		vehClasses[13].setDescription("Combination Unit, 6 axle. FHWA 10 carrying coal");
		
		vehClasses[14] = createVC( "MU 5-AX",   VehicleClassificationSuperType.combination_trucks,      5.0,       5, 5,       0.0,     50.0);
		vehClasses[14].setDescription("Multi-trailer Unit, 5 axle. FHWA 11 not carrying coal");
		
		vehClasses[15] = createVC( "MU 6-AX",   VehicleClassificationSuperType.combination_trucks,      6.0,       6, 6,       0.0,     50.0);
		vehClasses[15].setDescription("Multi-trailer Unit, 6 axle. FHWA 12 not carrying coal");
		
		// Bus is the only entry whose two integer arguments differ, 3 and 5; every other entry
		// repeats one value.
		vehClasses[16] = createVC(  "Bus",      VehicleClassificationSuperType.buses,                   3.0,       3, 5,       0.0,     50.0);
		vehClasses[16].setDescription("Bus. FHWA 4");
		
		// Bicycle and pedestrian are the only entries with 0.0 as the last argument; every other
		// slot, including the error slot, uses 50.0.
		vehClasses[17] = createVC(  "BIKE",     VehicleClassificationSuperType.other_nonpowered,        0.0,       0, 0,       0.0,      0.0);
		vehClasses[17].setDescription("Bicycle");
		
		vehClasses[18] = createVC(  "PED",      VehicleClassificationSuperType.other_nonpowered,        0.0,       0, 0,       0.0,      0.0);
		vehClasses[18].setDescription("Pedestrian");

		
	}

	@Override
	public int getNumberOfClasses()
	{
		// Subtracting one leaves out the error slot: with the 19 entries built in the constructor
		// this returns 18.
		return vehClasses.length-1;
	}

	@Override
	public int getMinimum() 
	{
		// Together with getMaximum this spans classes 1 ("C / PU") to 16 ("Bus"), so the error,
		// bicycle and pedestrian slots are outside the reported range.
		return 1;
	}

	@Override
	public int getMaximum() 
	{
		return 16;
	}
	
	@Override
	public long getGCID()
	{
		return 1465294059594L;
	}	

	/**
	 * Class 9 in this table is "CU 5-AX". The method is final, so subclasses cannot change it.
	 */
	@Override
	public final int getSteerWeightCheckClass()	
	{
		return 9;
	}

	@Override
	public int getVehicleClass(Vehicle aVehicle) throws Exception
	{
		if (aVehicle.numberOfAxles()==2) {
			
		
		}
		
		return 0;
	}
	
	@Override
	public Vehicle getTypicalVehicle(int vehclass) {
        // The axle count comes from the class table, so it must agree with the highest axle index
        // set in the switch below. For example, class 13 is built with 6 axles and sets axles 1 to
        // 5.
        Vehicle result = new Vehicle((int)axlesPerVehicle(vehclass));        
        result.setVehicleClass(vehclass);
        // AXLE_PAIR_SPACE is used for the gaps within tandem groups. TRUCK_AXLE_SPACE is the first
        // gap for every combination and multi-trailer class, 7 to 15.
        double AXLE_PAIR_SPACE = 1.2;
        double TRUCK_AXLE_SPACE = 5.1816;
        
        // Axle 0 is never given a spacing; each case sets axles 1 up to the axle count minus one.
        switch (vehclass) {
        	case 1: // C / PU
        		result.getAxle(1).setSpacing(3.3);
        		break;
        	case 2: // 2AX SU
        		result.getAxle(1).setSpacing(4.0);
        		break;
        	case 3: // 3AX SU
        		result.getAxle(1).setSpacing(4.0);
        		result.getAxle(2).setSpacing(AXLE_PAIR_SPACE);
        		break;
        	case 4: // 4AX SU
        		result.getAxle(1).setSpacing(4.0);
        		result.getAxle(2).setSpacing(AXLE_PAIR_SPACE);
        		result.getAxle(3).setSpacing(AXLE_PAIR_SPACE);
        		break;
        	case 5: //3AX SU-C
        		// The coal-carrying classes 5, 6 and 10 to 13 are the only ones flagged
        		// commercial.
        		result.setCommercial(true);
        		result.getAxle(1).setSpacing(4.0);
        		result.getAxle(2).setSpacing(AXLE_PAIR_SPACE);
        		break;
        	case 6: // 4AX SU-C
        		result.setCommercial(true);
        		result.getAxle(1).setSpacing(4.0);
        		result.getAxle(2).setSpacing(AXLE_PAIR_SPACE);
        		result.getAxle(3).setSpacing(AXLE_PAIR_SPACE);
        		break;
        	case 7: //3AX CU
        		result.getAxle(1).setSpacing(TRUCK_AXLE_SPACE);
        		result.getAxle(2).setSpacing(4.5);
        		break;
        	case 8: // 4AX CU
        		result.getAxle(1).setSpacing(TRUCK_AXLE_SPACE);
        		result.getAxle(2).setSpacing(4.5);
        		result.getAxle(3).setSpacing(AXLE_PAIR_SPACE);
        		break;
        	// With 5 axles, the spacings on axles 1 to 4 are 5.1816, 1.2, 9.4 and 1.2, which sum
        	// to 16.9816.
        	case 9: // 5AX CU
        		result.getAxle(1).setSpacing(TRUCK_AXLE_SPACE);
        		result.getAxle(2).setSpacing(AXLE_PAIR_SPACE);
        		result.getAxle(3).setSpacing(9.4);
        		result.getAxle(4).setSpacing(AXLE_PAIR_SPACE);
        		break;
        	case 10: // 3AX CU-C
        		result.setCommercial(true);
        		result.getAxle(1).setSpacing(TRUCK_AXLE_SPACE);
        		result.getAxle(2).setSpacing(4.5);
        		break;
        	case 11: // 4AX CU-C
        		result.setCommercial(true);
        		result.getAxle(1).setSpacing(TRUCK_AXLE_SPACE);
        		result.getAxle(2).setSpacing(4.5);
        		result.getAxle(3).setSpacing(AXLE_PAIR_SPACE);
        		break;
        	case 12: //5AX CU-C
        		result.setCommercial(true);
        		result.getAxle(1).setSpacing(TRUCK_AXLE_SPACE);
        		result.getAxle(2).setSpacing(AXLE_PAIR_SPACE);
        		result.getAxle(3).setSpacing(9.4);
        		result.getAxle(4).setSpacing(AXLE_PAIR_SPACE);
        		break;
        	case 13: //6AX CU-C
        		result.setCommercial(true);
        		result.getAxle(1).setSpacing(TRUCK_AXLE_SPACE);
        		result.getAxle(2).setSpacing(AXLE_PAIR_SPACE);
        		result.getAxle(3).setSpacing(9.4);
        		result.getAxle(4).setSpacing(AXLE_PAIR_SPACE);
        		result.getAxle(5).setSpacing(AXLE_PAIR_SPACE);
        		break;
        	case 14: //5AX MU
        		result.getAxle(1).setSpacing(TRUCK_AXLE_SPACE);
        		result.getAxle(2).setSpacing(6.4);
        		result.getAxle(3).setSpacing(2.7);
        		result.getAxle(4).setSpacing(6.6);
        		break;
        	case 15: //6AX MU
        		result.getAxle(1).setSpacing(TRUCK_AXLE_SPACE);
        		result.getAxle(2).setSpacing(AXLE_PAIR_SPACE);
        		result.getAxle(3).setSpacing(6.0);
        		result.getAxle(4).setSpacing(2.7);
        		result.getAxle(5).setSpacing(6.8);
        		break;
        	// The bus is built with the table's axle figure of 3, so it gets spacings only on
        	// axles 1 and 2.
        	case 16: // Bus
        		result.getAxle(1).setSpacing(7.02);
        		result.getAxle(2).setSpacing(AXLE_PAIR_SPACE);
        		break;
        		
        }

        // For class 0, 17, 18 or any other value outside 1 to 16, no case matches, so the vehicle
        // comes back with its class set but no spacings.
        return result;
 
	}

	@Override
	public Object getVehicleClassProperty(int vehClass, VehicleClassification.VehClassSchemeProperty property) {
		// An index at or past the array length returns null instead of throwing. With 19 entries,
		// 18 returns a pedestrian property and 19 returns null.
		if (vehClass<vehClasses.length)
			return vehClasses[vehClass].get(property);
		else
			return null;		
	}
}
