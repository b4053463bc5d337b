/*
 * Holds the totals and axle factor that the manual validation rules read.
 */
package gov.garrotix.traffic;

public class ManualVehicleValidationData {

    public int getTotalVehicleClass(int vehclass4) {
    return 1;
  }
    
    public int getTotal(){
    return 0;}
    
    public double axleFactor;

}
