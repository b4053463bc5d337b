/*
 * Classifies vehicles against crane truck definitions, each stored in the inherited vehClasses
 * array at the index of its crane truck ID. IDs are the axle count times ten plus a final digit.
 * Because of this, getVehicleClass only scans the ten slots for the vehicle's axle count and
 * returns the first matching ID, or the unclassified value. Registration also tracks the class
 * count and the lowest and highest IDs.
 */
package org.ixdalin.wimnet.cranetrucks;

import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.common.VehicleClassification;
import com.wellalin.traffic.filters.VehicleClassifier;

/** Classifies permit vehicles such as crane trucks, using each definition's crane truck ID as its class.
 */
public class PermitVehicleIdentifier extends VehicleClassifier {
	private int numberOfClasses = 0;
	/**
	 * Starts high so that the first registered ID replaces it.
	 */
	private int minCraneTruckId = 99999999;
	private int maxCraneTruckId;

	public PermitVehicleIdentifier() {
		super.setNameDescription(121, "Permit Vehicle Classifier - Australia",
			  	"Classifies several kinds of permit vehicles, such as crane trucks");
		addDefinition(new DEMAG_AC_80_2_ALL_TERRAIN_MOBILE_CRANE_4_AXLE());
		addDefinition(new LIEBHERR_LTM_1090_4_1_MOBILE_CRANE_4_AXLE());
		addDefinition(new LIEBHERR_LTM_1330_MOBILE_CRANE_7_AXLE_WITH_3_AXLE_DOLLY());
		addDefinition(new LIEBHERR_LTM_1050_1_MOBILE_CRANE_3_AXLE());
		addDefinition(new LIEBHERR_MK_100_MOBILE_CRANE_5_AXLE());
		addDefinition(new TADANO_TL_200M_5_TRUCK_MOUNTED_CRANE_3_AXLE());
		addDefinition(new TEREX_FRANNA_MAC_25_MOBILE_CRANE_2_AXLE());
	}

	/** register a new classification */
  private void addDefinition(CraneTruckDefinition def) {
  	// Only empty slots raise the count, so a second definition with the same ID replaces the first
  	// without counting twice.
  	if (vehClasses[def.getCraneTruckId()] == null) numberOfClasses++;
  	vehClasses[def.getCraneTruckId()] = def;
  	if (def.getCraneTruckId() > maxCraneTruckId) maxCraneTruckId = def.getCraneTruckId();
  	if (def.getCraneTruckId() < minCraneTruckId) minCraneTruckId = def.getCraneTruckId();
	}
  
  
	@Override
	public int getVehicleClass(Vehicle vehicle) throws Exception {
		// For example, a 4-axle vehicle scans indices 40 to 49, which hold IDs 41 and 42.
		int fromIndex = vehicle.numberOfAxles() * 10;
		int toIndex = fromIndex + 10;
		if (fromIndex >= vehClasses.length-1) return getUnclassified();
		for (int i = fromIndex; i < toIndex; i++) {
			// Slots are scanned in ID order, so if two definitions match, the lower ID wins.
			if (vehClasses[i] != null && vehClasses[i].matches(vehicle))  {
				CraneTruckDefinition cd = (CraneTruckDefinition)vehClasses[i];
				return cd.getCraneTruckId(); 
			}
		}
		return getUnclassified();
	}
	
  @Override
	public int getMinimum() { return minCraneTruckId; }
  
  public int getMaximum() { return maxCraneTruckId; }
  
  public int getNumberOfClasses() { return numberOfClasses; }
  
  public Object getVehicleClassProperty(int vehClass, VehicleClassification.VehClassSchemeProperty property) {
  	// IDs above the highest registered one return null without indexing the array.
  	if (vehClass > maxCraneTruckId) return null;
  	if (vehClasses[vehClass] != null)
  		return vehClasses[vehClass].get(property);
  	else return null;
  }
  
  public CraneTruckDefinition getDefinition(int craneTruckID) {
  	return (CraneTruckDefinition)vehClasses[craneTruckID];
  }
  
  public boolean hasClassification(int vehclass) {
    return getDefinition(vehclass) != null;
  }
  
	@Override
	public String getVehicleDescription(int vehclass) {
  	CraneTruckDefinition def = (CraneTruckDefinition)vehClasses[vehclass];
    if (def != null) {
    	String result = def.getManufacturer() + " : " + def.getModel();
			return result;
		}
	  // IDs with no definition fall back to the inherited description.
	  return super.getVehicleDescription(vehclass);
	}
	
  @Override
	public Vehicle getTypicalVehicle(int vehclass) {
  	CraneTruckDefinition def = (CraneTruckDefinition)vehClasses[vehclass];
		if (def == null) return null;
		return def.getTypicalVehicle();
	}
	
	public String getVersion() { return "1.3"; }
}
