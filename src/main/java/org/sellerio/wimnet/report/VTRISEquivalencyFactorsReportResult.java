/*
 * Accumulates vehicle counts, axle counts and flexible and rigid ESAL sums per commercial vehicle
 * class, each split into legally loaded (index 0) and overloaded (index 1). The classifier-based
 * constructor builds one ESALClassRec per commercial class and a table from class id to position.
 * addVehicle then updates the matching record, and the getters sum or average across records.
 * writeStream and readStream serialise the parameters and every per-class array as text lines in
 * one fixed order, so the two must stay in step.
 */
package org.sellerio.wimnet.report;

import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.common.VehicleClassificationSuperType;
import com.wellalin.traffic.filters.VehicleClassifier;
import com.wellalin.traffic.report.ReportResult;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;

public class VTRISEquivalencyFactorsReportResult extends ReportResult
{
	
	/**
	 * Defaults kept by the no-argument constructor; the other constructor and readStream replace
	 * all four.
	 */
	public double RigidPt = 2.5; 
	public double FlexPt = 2.5;
	public double D = 228.00; 
	public double SN = 127;
	
	/**
	 * One record per tracked class, in the order getTruckClasses returns them. It is null until
	 * setNumberOfClasses runs, so getters need the classifier constructor or a readStream first.
	 */
	private ESALClassRec[] classData;
	/**
	 * Maps a vehicle class id to its position in classData, or -1 when the class is not tracked;
	 * class ids must lie in 0..199.
	 */
	private int[] index = new int[200];

	public VTRISEquivalencyFactorsReportResult()
	{
	}

	
	public VTRISEquivalencyFactorsReportResult(VehicleClassifier classifier, double RigidPt, double FlexPt, double D, double SN) {
		this.RigidPt = RigidPt;
		this.FlexPt = FlexPt;
		this.D = D;
		this.SN = SN;
		// setNumberOfClasses must run before the loop: it creates the records and resets every
		// index entry to -1, so only commercial classes become mapped.
		int[] truckClasses = getTruckClasses(classifier);
		setNumberOfClasses(truckClasses.length);
		for (int i = 0; i < truckClasses.length; i++) {
			classData[i].classId = truckClasses[i];
			index[classData[i].classId] = i;
			// If the classifier throws, superTypeID keeps its default of -1.
			try {
				VehicleClassificationSuperType st = classifier.getVehicleClassType(truckClasses[i]);
				classData[i].superTypeID = st.ordinal();
			} catch (Exception e) {
				;
			}
		}
	}
	/**
	 * Scans from the classifier minimum to its maximum inclusive and keeps commercial classes in
	 * ascending order; for example, minimum 1 and maximum 13 with classes 4 to 13 commercial gives
	 * ten ids.
	 */
	private int[] getTruckClasses(VehicleClassifier classifier) {
		ArrayList<Integer> v = new ArrayList<Integer>();
		int minClass = classifier.getMinimum();
		int maxClass = classifier.getMaximum();
		for (int i = minClass; i < maxClass + 1; i++) {
			if (classifier.isCommercial(i)) v.add(i);
		}
		int [] result = new int[v.size()];
		for (int i = 0; i < v.size(); i++) {
			result[i] = v.get(i);
		}
		return (result);
	}	
	
	/**
	 * Replaces all records with zeroed ones and clears the index table, so any counts gathered so
	 * far are discarded.
	 */
	public void setNumberOfClasses(int value)
	{	
		classData = new ESALClassRec[value];
		for(int i=0;i<value;i++) classData[i] = new ESALClassRec();
		for(int i=0;i<index.length;i++) index[i] = -1;
	}

	public int getNumberOfClasses()
	{	
		return classData.length;
	}

	/**
	 * The argument is a position in classData, not a vehicle class id.
	 */
	public ESALClassRec getVehClassData(int index)
	{
		return classData[index];
	}
	
	public void addVehicle(Vehicle veh, boolean isLegallyLoaded, double flex, double rigid)
	{
		int vehClass = veh.getVehicleClass();
		
        // Legal vehicles go to index 0 and overloaded ones to index 1; every accumulator array in
        // ESALClassRec uses this split.
        int storageIndex = (isLegallyLoaded ? 0 : 1);
		
        try
        {
        	// Classes without a mapping are dropped. A class id below 0 or above 199 throws on the
        	// index lookup and is dropped by the catch below.
        	if(index[vehClass] < 0)
        	{
        		return;
        	}
	 		ESALClassRec rec = classData[index[vehClass]];
	 		
	 		if(rec == null)
	 		{
	 			// Invalid vehicle class, return.
	 			return;
	 		}
	 		
	 		// For example, an overloaded five-axle vehicle of a tracked class with flex 1.2 adds 1
	 		// vehicle, 5 axles and 1.2 flexible ESALs at index 1 of its record.
	 		rec.vehicleCount[storageIndex]++;
	 		rec.axleCount[storageIndex] += veh.numberOfAxles();
	 		rec.flexibleClassESALs[storageIndex] += flex;
	 		rec.rigidClassESALs[storageIndex] += rigid;
			 
		}
		catch(ArrayIndexOutOfBoundsException ex)
		{
			//ERROR - INVALID VEHCLASS, vehicle is ignored
		}
	}
	
	/**
	 * storageIndex must be 0 or 1.
	 */
	public int getVehsWeighed(int storageIndex)
	{ 
		int result=0;
		for(int i=0;i<getNumberOfClasses();i++)
		{
			result+=classData[i].vehicleCount[storageIndex];
		}
		return result;
	} 
	
	public int getVehsWeighed()
	{ 
		return getVehsWeighed(0) + getVehsWeighed(1); 
	} 
	
	public int getAxlesWeighed(int storageIndex)
	{ 
		int result=0;
		for(int i=0;i<getNumberOfClasses();i++)
		{
			result+=classData[i].axleCount[storageIndex];
		}
		return result;
	} 
	
	public int getAxlesWeighed()
	{ 
		return getAxlesWeighed(0) + getAxlesWeighed(1); 
	} 
	
	public double getFlexESAL(int storageIndex)
	{
		double result=0;
		for(int i=0;i<getNumberOfClasses();i++)
		{
			result+=classData[i].flexibleClassESALs[storageIndex];
		}
		return result;
	}
	
	public double getFlexESAL()
	{
		return getFlexESAL(0) + getFlexESAL(1);
	}

	/**
	 * Divides total ESALs by total vehicles across classes, weighting each class by its count. For
	 * example, 4 ESALs over 2 vehicles plus 4 over 8 gives 8/10 = 0.8, not the mean of 2 and 0.5.
	 * No vehicles gives 0.
	 */
	public double getAverageFlexESAL(int storageIndex)
	{
		double esals = 0.0;
		int vehs = 0;
		for(int i=0;i<getNumberOfClasses();i++)
		{
			esals += classData[i].flexibleClassESALs[storageIndex];
			vehs += classData[i].vehicleCount[storageIndex];
		}
		if(vehs == 0){return 0.0;} 
		else
		{
			return esals/vehs;
		}
	}
	
	/**
	 * Same weighting as getAverageFlexESAL, taken over both storage indexes together.
	 */
	public double getTotalAverageFlexESAL()
	{
		int vehCount = getVehsWeighed();
		
		if(vehCount == 0) return 0.0;
		else
		{
			return getFlexESAL() / vehCount;
		}
	}
	
	public double getRigidESAL(int storageIndex)
	{
		double result=0;
		for(int i=0; i<getNumberOfClasses(); i++)
		{
			result += classData[i].rigidClassESALs[storageIndex];
		}
		return result;
		
	}
	
	public double getRigidESAL()
	{
		return getRigidESAL(0) + getRigidESAL(1);
	}
	
	public double getAverageRigidESAL(int storageIndex)
	{
		double esals = 0.0;
		int vehs = 0;
		for(int i=0;i<getNumberOfClasses();i++)
		{
			esals += classData[i].rigidClassESALs[storageIndex];
			vehs += classData[i].vehicleCount[storageIndex];
		}
		if(vehs == 0){return 0.0;} 
		else
		{
			return esals/vehs;
		}
	}
	
	public double getTotalAverageRigidESAL()
	{
		int vehCount = getVehsWeighed();
		
		if(vehCount == 0) return 0.0;
		else
		{
			return getRigidESAL() / vehCount;
		}
	}
	
	
	
	/**
	 * Expects the layout writeStream produces: four parameter lines, the class count, then
	 * comma-separated class ids and super types. After those come, for index 0 and then index 1,
	 * the vehicle counts, axle counts, flexible ESALs and rigid ESALs.
	 */
	@Override
	public void readStream(InputStream in) throws Exception {
		
		BufferedReader br = new BufferedReader(new InputStreamReader(in));
		
		try
		{
			this.RigidPt = Double.parseDouble(br.readLine());
			this.FlexPt = Double.parseDouble(br.readLine());	
			this.D = Double.parseDouble(br.readLine());		
			this.SN = Double.parseDouble(br.readLine());		
			int numClasses = Integer.parseInt(br.readLine());
			// Recreates the records with the read count before they are filled; the index table is
			// left all -1.
			setNumberOfClasses(numClasses);
			
			
			// primary key info
			int [] classIds = new int[numClasses];
			int[] SU_MU = new int [numClasses];
			
			// the measurements of interest...
			int [][] vehicleCount = new int[2][numClasses];
			int [][] axleCount = new int[2][numClasses];
			
			double [][] rigidClassESALs = new double[2][numClasses];
			double [][] flexibleClassESALs = new double[2][numClasses];
			
			// Entries that fail to parse, or lie past the array length, are skipped and leave
			// zero.
			readArrayInt(br.readLine(), classIds);
			readArrayInt(br.readLine(), SU_MU);
			
			for(int storageIndex = 0; storageIndex < 2; storageIndex++)
			{
				readArrayInt(br.readLine(), vehicleCount[storageIndex]);
				readArrayInt(br.readLine(), axleCount[storageIndex]);
				readArrayDouble(br.readLine(), flexibleClassESALs[storageIndex]);
				readArrayDouble(br.readLine(), rigidClassESALs[storageIndex]);
			}
			
			for(int i = 0; i < numClasses; i++)
			{	
				classData[i].classId = classIds[i];
				classData[i].superTypeID = SU_MU[i];
				
				for(int storageIndex = 0; storageIndex < 2; storageIndex++)
				{
					classData[i].vehicleCount[storageIndex] = vehicleCount[storageIndex][i];
					classData[i].axleCount[storageIndex] = axleCount[storageIndex][i];
					classData[i].flexibleClassESALs[storageIndex] = flexibleClassESALs[storageIndex][i];
					classData[i].rigidClassESALs[storageIndex] = rigidClassESALs[storageIndex][i];
				}
				
				
			}
		}
		finally
		{
			// Closing the reader also closes the given input stream.
			br.close();
		}
	}
	
	private int [] getVehClassIds()
	{
		int [] result = new int[classData.length];
		for(int i = 0; i < classData.length; i++)
		{
			result[i] = classData[i].classId;
		}
		return result;
	}
	
	private int [] getSU_MUs()
	{
		int [] result = new int[classData.length];
		for(int i = 0; i < classData.length; i++)
		{
			result[i] = classData[i].superTypeID;
		}
		return result;
	}
	
	@Override
	public void writeStream(OutputStream os, String EOL) throws Exception 
	{
		PrintWriter pw = new PrintWriter(os);
		try
		{
			// Per-class records are transposed into one array per measure and storage index,
			// matching the row order readStream expects.
			int numClasses = getNumberOfClasses();
			
			int [][] vehicleCount = new int[2][numClasses];
			int [][] axleCount = new int[2][numClasses];
			
			double [][] rigidClassESALs = new double[2][numClasses];
			double [][] flexibleClassESALs = new double[2][numClasses];
			
			for(int i = 0; i < numClasses; i++)
			{	
				for(int storageIndex = 0; storageIndex < 2; storageIndex++)
				{
					vehicleCount[storageIndex][i] = classData[i].vehicleCount[storageIndex];
					axleCount[storageIndex][i] = classData[i].axleCount[storageIndex];
					flexibleClassESALs[storageIndex][i] = classData[i].flexibleClassESALs[storageIndex];
					rigidClassESALs[storageIndex][i] = classData[i].rigidClassESALs[storageIndex];
				}
			}
			
			// Doubles are written in Java's default string form, which Double.parseDouble reads
			// back.
			pw.print(RigidPt + EOL);
			pw.print(FlexPt + EOL);
			pw.print(D + EOL);
			pw.print(SN + EOL);
			pw.print(numClasses + EOL);
			
			printArrayInt(getVehClassIds(), pw, EOL);
			printArrayInt(getSU_MUs(), pw, EOL);
			
			for(int storageIndex = 0; storageIndex < 2; storageIndex++)
			{
				printArrayInt(vehicleCount[storageIndex], pw, EOL);
				printArrayInt(axleCount[storageIndex], pw, EOL);
				printArrayDouble(flexibleClassESALs[storageIndex], pw, EOL);
				printArrayDouble(rigidClassESALs[storageIndex], pw, EOL);
			}
			
			
		}
		finally
		{
			// The writer is only flushed, not closed, so the caller's stream stays open.
			pw.flush();
		}		
		
	}
	
	private void readArrayDouble(String line, double [] result)
	{
		String [] str = line.split(",");
		for(int i = 0; i<str.length; i++)
		{
			try
			{
				result[i] = Double.parseDouble(str[i]);
			}
			catch(Exception ex)
			{
				;
			}
		}
	}
	private void readArrayInt(String line, int [] result)
	{
		String [] str = line.split(",");
		for(int i = 0; i<str.length; i++)
		{
			try
			{
				result[i] = Integer.parseInt(str[i]);
			}
			catch(Exception ex)
			{
				;
			}
		}
	}	
	
	
	private void printArrayDouble(double [] values, PrintWriter pw, String EOL)
	{
		for(int i = 0; i<values.length-1;i++)
		{
			pw.print( values[i] + ",");
			pw.flush();
		}
		// The last value ends with EOL instead of a comma; the array must hold at least one value.
		pw.print(values[values.length-1] + EOL);
		pw.flush();
	}
	private void printArrayInt(int [] values, PrintWriter pw, String EOL)
	{
		for(int i = 0; i<values.length-1;i++)
		{
			pw.print( values[i] + ",");
			pw.flush();
		}
		pw.print(values[values.length-1] + EOL);
		pw.flush();
	}
	
	//**********************************************************
	// INNER CLASS
	////////////////////////////////////////////////////////////
	
	public class ESALClassRec
	{	
		public int classId;
		/**
		 * Ordinal of the class's super type, or -1 when it could not be looked up.
		 */
		public int superTypeID = -1;
		
		//Index 0 holds legally loaded vehicles, index 1 overloaded vehicles
		public int[] vehicleCount = new int[2];
		public int[] axleCount = new int[2];
		
		public double[] flexibleClassESALs = new double[2];
		public double[] rigidClassESALs = new double[2];
		
		public int getTotalVehicles()
		{
			return vehicleCount[0] + vehicleCount[1];		
		}
		
		/**
		 * Share of vehicles at index 1; for example, 3 overloaded of 12 gives 0.25, and no
		 * vehicles gives 0.
		 */
		public double getFractionVehiclesOverloaded()
		{
			int total = getTotalVehicles();
			
			//if zero vehicles there cannot be non-zero errors
			if(total == 0){ return 0.0; }
			else
			{
				return (double)vehicleCount[1]/total;		
			}
		}
		
		public int getTotalAxles()
		{
			return axleCount[0] + axleCount[1];		
		}
		
		public double getTotalFlexibleESALs()
		{
			return flexibleClassESALs[0] + flexibleClassESALs[1];		
		}
		
		/**
		 * Share of flexible ESALs from overloaded vehicles; a zero total returns 0 instead of
		 * dividing.
		 */
		public double getFractionFlexibleESALsOverloaded()
		{
			double total = getTotalFlexibleESALs();
			
			//if zero vehicles there cannot be non-zero errors
			if(total == 0){ return 0.0; }
			else
			{
				return flexibleClassESALs[1]/total;		
			}
		}
		
		public double getTotalRigidESALs()
		{
			return rigidClassESALs[0] + rigidClassESALs[1];		
		}
		
		public double getFractionRigidESALsOverloaded()
		{
			double total = getTotalRigidESALs();

			//if zero vehicles there cannot be non-zero errors
			if(total == 0){ return 0.0; }
			else
			{
				return rigidClassESALs[1]/total;		
			}
		}
		
		/**
		 * Average ESALs per vehicle for one storage index, or 0 when that index has no vehicles.
		 */
		public double getFlexibleESALsPerVehicle(int storageIndex)
		{
			if(vehicleCount[storageIndex] == 0) {return 0.0;}
			else
			{
				return flexibleClassESALs[storageIndex]/vehicleCount[storageIndex];
			}
		}
		
		/**
		 * Pools both indexes before dividing, so the result is weighted by each index's vehicle
		 * count.
		 */
		public double getTotalFlexibleESALsPerVehicle()
		{
			int vehCount = vehicleCount[0] + vehicleCount[1];
			if(vehCount == 0) {return 0.0;}
			else
			{
				double esals = flexibleClassESALs[0] + flexibleClassESALs[1];
				return esals/vehCount;
			}
		}
		
		public double getRigidESALsPerVehicle(int storageIndex)
		{
			if(vehicleCount[storageIndex] == 0) {return 0.0;}
			else
			{
				return rigidClassESALs[storageIndex]/vehicleCount[storageIndex];
			}
		}
		
		public double getTotalRigidESALsPerVehicle()
		{
			int vehCount = vehicleCount[0] + vehicleCount[1];
			if(vehCount == 0) {return 0.0;}
			else
			{
				double esals = rigidClassESALs[0] + rigidClassESALs[1];
				return esals/vehCount;
			}
		}

	}

}
