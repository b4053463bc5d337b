package com.caldelin.wim.fhwa;

import com.wellalin.traffic.report.util.FHWA2002dgLoadSpectraResult;

/**
 * 
 * This class fills in the spectra of months without observations
 *  from the measured spectra of the other months.
 * 
 */
public class SimpleSpectraEstimator {
public void estimate(FHWA2002dgLoadSpectraResult result){
	
	// Indexed by group (0-3), class id minus 4 (classes 4-13) and load increment.
	double[][][] avg_spectra = new double[4][10][FHWA2002dgLoadSpectraResult.INCREMENTS];
	
	System.out.println("SimpleSpectraEstimator said PLEASE FIX ME");
	int observedmonths=0;
	for (int month=0;month<12;month++){
	 if (result.countInMonth(month)==0) continue;
	 observedmonths++;

	 for (int groupid=0;groupid<4;groupid++){
  
		 for (int classid=4;classid<14;classid++){
   
		       // The spectra of the months with observations are summed here and divided
		       // by the number of those months when filling.
		       double[] currentspectra=result.getGroup(groupid).get(month, classid);
		       for (int inc=0;inc<FHWA2002dgLoadSpectraResult.INCREMENTS;inc++){
		  	    avg_spectra[groupid][classid-4][inc]+=currentspectra[inc];

		       }//for inc

	       }//for classid
		
	   }//for groupid
	 
	}//for months
for (int month=0;month<12;month++){
	
	//if there are no observations in this month
	  if (result.countInMonth(month)==0 && observedmonths>0){
       
	    for (int classid=4;classid<14;classid++){
	    for (int groupid=0;groupid<4;groupid++){
	    	        for (int inc=0;inc<FHWA2002dgLoadSpectraResult.INCREMENTS;inc++){		    	
			  			
		    	        result.getGroup(groupid).set(month,classid,inc,avg_spectra[groupid][classid-4][inc]/observedmonths);
			  	    
			    		
	               }//for inc
					}//for groupid   
		 }//for classid
      }//if	 
	}//for month
}//estimate
}//class simpleestimator
