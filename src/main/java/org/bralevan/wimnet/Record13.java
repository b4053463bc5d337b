package org.bralevan.wimnet;

import com.wellalin.traffic.common.Vehicle;

public class Record13 extends RecordTraffic {

	int H_Vehicle_Classification_Scheme_I;
	int H_Number_of_Vehicle_Classes_in_Scheme_I;
	int	H_Vehicle_Classification_Scheme_II; //Optional, if needed
	int H_Number_of_Vehicle_Classes_in_Scheme_II;
	
	int H_Previous_Vehicle_Reference_Number;
	int H_Max_Gap_Follow_Vehicle; //statistics
	//GAP == Space in MS
	
	int H_Max_Differential_Speed_Follow_Vehicle;
	
	byte Physical_Lane_Number; //TODO P0/L0 handle this
	byte Direction_Code; //P0/L0 Remove
	
	int Speed; 
	int Length;
	int Bumper_to_1st_Axle_spacing; //Distance from vehicle front to 1st axle or 999 if sensor not omitted
	byte Chassis_Height_Code; //0= No data, 1 <45 dm, 2 < 80 dm, 3 otherwise; P0/L0 Remove

	byte Tag_Code; //0 = Vehicle not tagged, 1 = tagged; P0/L0 Remove

	byte Following_Vehicle_Code; //0 not used, 1 = vehicle not following, //2 = Following
	byte Failure_Code; //P0/L0 remove; 0=OK = Minor warning equipment, 9 = Any out of specifications

	int	Vehicle_Class_Code_I;
	int	Vehicle_Class_Code_II; //remove

	int Number_of_Axles; 
	
	int[] Axle_Weight = new int[40]; //0-6553.5, TODO: implement Array list

	int[] Axle_Spacing = new int[40];//verify the number 40, seems unusual
	
	/**
	 * Turns a height code into a representative height; codes outside 1 to 3, including 0, give 0.
	 */
	public static double getChassisHeight(byte chassisCode){
		
		switch(chassisCode){
		
			case 1: return 40d;
			case 2: return 62d;
			case 3: return 90d;
		}
		
		return 0d; //error
	}
	
	public static byte getChassisCode(double chassisHeightDecimetres){
		
		// Zero or negative height is treated as missing; limits match the code bands, e.g. 45.0
		// gives 2.
		if(chassisHeightDecimetres <= 0d)
			return 0;	//missing
		else if(chassisHeightDecimetres < 45d)
			return 1;
		else if(chassisHeightDecimetres < 80d)
			return 2;
		
		return 3;
	}
	
	public Vehicle toVehicle(boolean isMetric){
		
		double mass = 1;
		double length = 1;
		double speed = 1;
		
		// Non-metric data is scaled to metric: mass by about 0.4535, length by 2.54 and speed by
		// 1.609344.
		if(!isMetric){
			//imperial units present in the data, output is metric
			mass = 0.4535147392290249d;
			length = 2.54d;
			speed = 1.609344d;
		}
				
		Vehicle v = new Vehicle(Number_of_Axles);
		
		v.setLocId(Logical_Lane_Number);
		v.setTime(Date_Time);
		v.setSpeed(speed*(double)Speed);	//convert BRALEVAN kph to internal
		v.setChassis(getChassisHeight(Chassis_Height_Code));
		v.setVehicleClass(Vehicle_Class_Code_I);
		v.setVehicleClass2(Vehicle_Class_Code_II);
		v.setLength(length*((double)Length)/100d);	//convert BRALEVAN centimetres to metres
		v.setVendorstatus(Failure_Code);
		v.setFlowvalue(Following_Vehicle_Code == 2, 1); //follower code

		if(Number_of_Axles > 0){
			
			//pre space set to zero;
			v.getAxle(0).setMass(mass*(((double)Axle_Weight[0])/10d));

			for(int i=1; i<Number_of_Axles; ++i){
				
				v.getAxle(i).setMass(mass*(((double)Axle_Weight[i])/10d));
				// The spacing ahead of axle i is read from slot i-1.
				v.getAxle(i).setSpacing(length*(((double)Axle_Spacing[i-1])/100d)); //convert centimetres to metres
				
			}//for i
		}
		
		return v;
	}
	
	public void fromVehicle(Vehicle v){
		
		Record_Code = 13;
		
		Edit_Code = v.getTransmetrictag() == 0 ? 0 : 2;

		Date_Time = v.getTime();
		Direction_Code = 0;
		
		Speed = roundSpeed(v.getSpeed()); //convert internal metric to BRALEVAN kph
		
		Length = (int)Math.round(v.getLength()*100d); //convert length metres to centimetres
		
		Bumper_to_1st_Axle_spacing = 999;	
		Chassis_Height_Code = getChassisCode(v.getChassis());
		
		Tag_Code = (byte) (v.getTransmetrictag() > 0 ? 1 : 0);
		
		Following_Vehicle_Code = (byte) (v.isFollowing() ? 2 : 1);
		
		Failure_Code = (byte) (v.getVendorstatus() > 0 ? 9 : 0);
		
		Vehicle_Class_Code_I = v.getVehicleClass();
		Vehicle_Class_Code_II =  v.getVehicleClass2();
		
		Number_of_Axles = v.numberOfAxles();
		// Axle count is clamped to the 40-slot arrays so writes cannot go past them.
		if(Number_of_Axles > Axle_Weight.length) Number_of_Axles = Axle_Weight.length;
		
		if(v.hasAxleInfo()){
		
			for(int i=0; i<Number_of_Axles; ++i){
				
				Axle_Weight[i] = (int) Math.round(v.getAxle(i).getMass()*10d); //convert internal mass to BRALEVAN units
				// Spacing is written to slot i, but toVehicle reads axle i's spacing from slot
				// i-1.
				if(i > 0) Axle_Spacing[i] = (int) Math.round(v.getAxle(i).getSpacing()*100d); //convert space metric/internal (metres) to bralevan units(centimetres)
			}
		}
	}
}
