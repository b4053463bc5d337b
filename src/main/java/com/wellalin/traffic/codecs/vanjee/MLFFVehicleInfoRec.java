package com.wellalin.traffic.codecs.vanjee;

public class MLFFVehicleInfoRec {
		
	/** 
	 * vehicle sequence number, may not be unique */	
	long	VehNo;
	/** time the vehicle was registered by the lidar unit */	
	long	inTime;
		
	/**
	 * Time the vehicle left the unit, used as the observation time.
	 */
	long	outTime;
		
	long	VehTrackID;
	int	Veh485ID;
	MergerVehicleTypeEnum	Merger_Vehicle_Type;	
	String	Merger_Vehicle_Label;
	double	VehicleLength;
	double	VehicleWidth;
	double	VehicleHeight;
	
	/** is km/hr */
	double	VehicleSpeed;
	int	AxleNum;
	int	inLaneNo;
	
	int	outLaneNo;		
	String	PointCloud_VehicleType_Label;
	String	Vehicle_PointCloudImage_Path;
	
	
	
	
}
