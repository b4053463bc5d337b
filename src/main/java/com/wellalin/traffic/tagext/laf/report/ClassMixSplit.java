/*
 * Builds a class-by-lane split table. Rows are vehicle classes, one column per lane gives each
 * class's share in that lane, and a final column totals counts across lanes. The cache-based
 * toTableResult gathers one ClassMixResult per location in the site's custom sort order and passes
 * them to the array-based toTableResult. That method fills the body cells, then six footer rows:
 * totals, lane split, truck count, truck share, axles per vehicle and axles per truck. Lane index
 * i in the result array maps to builder column 1+i throughout.
 */
package com.wellalin.traffic.tagext.laf.report;

import com.wellalin.htmlutils.HTMLTable;
import com.wellalin.traffic.WimnetWebHelper;
import com.wellalin.traffic.common.CustomLocationSorter;
import com.wellalin.traffic.common.LoggingPosition;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.filters.VehicleClassifier;
import com.wellalin.traffic.report.ReportResult;
import com.wellalin.traffic.report.cache.ReportCacheItem;
import com.wellalin.traffic.report.util.ClassMixResult;
import com.wellalin.traffic.tagext.laf.StandardReportTableBuilder;

import java.text.DecimalFormat;

public class ClassMixSplit extends ReportHTMLDisplay {
	
	@Override
	public HTMLTable toTable(Object ... params) throws Exception {
		return toTableResult( (ReportCacheItem)params[0], 
				              (VehicleClassifier)params[1] );
	}
	
	public HTMLTable toTableResult(ReportCacheItem reportcache, VehicleClassifier classifier) throws Exception {
		
		//apply site-specific lane sorting
    	CustomLocationSorter comp = WimnetWebHelper.getWimnetService().getApplicationCustomizationFactory().getCustomLocationSorter();

    	// Results follow the sorted location order, so result index i becomes lane column 1+i.
    	ClassMixResult[] result = toClassMixResult(reportcache,comp);
 		TrafficMonitoringStation tms = reportcache.getRequest().getSite();

    	HTMLTable table = toTableResult(result, tms, classifier); 

		return(table);

	}
	
	public HTMLTable toTableResult(ClassMixResult[] result, TrafficMonitoringStation tms, VehicleClassifier classifier) throws Exception {
	    
	    boolean showCounts = false; //percentages vs actual counts
	    
	    DecimalFormat df2 = new DecimalFormat( "0.00" ); // %

	
	    boolean hasFHWA = WimnetWebHelper.getWimnetService().getLicense().hasFHWA();

	    // The row count comes from the first result's histogram, so the array needs at least one
	    // entry, and every lane's histogram is read with the same category indexes.
	    StandardReportTableBuilder wizard = new StandardReportTableBuilder(options.user, result[0].getHistogram().size()); 
	
	    boolean showChannelsInReports = WimnetWebHelper.getWimnetService().getConfiguration().getProgramOptions().showChannelsInReports();
	    
	    //column headers: vehicle class descriptors
	    wizard.addStandardColumn(StandardReportTableBuilder.EnumStandardTableColumnType.VEHCLASS, classifier).setColumnHeaderLabelId(940);
	    
	    //add one column per lane, where "column key" identifies the lane
	    for (int i=0; i<tms.size(); i++) {
	        LoggingPosition lp = tms.getPosition(i);
	        // showCounts is fixed to false here, so every lane column shows percentages with two
	        // decimals.
	        StandardReportTableBuilder.EnumStandardTableColumnType colType = showCounts ? StandardReportTableBuilder.EnumStandardTableColumnType.VEHCOUNT : StandardReportTableBuilder.EnumStandardTableColumnType.PERCENT;
	        int decimalPlaces = showCounts ? 0 : 2;
	        StandardReportTableBuilder.StandardTableWizardColumn column = wizard.addStandardColumn(lp, colType, hasFHWA, showChannelsInReports);
	        column.setNumberOfDecimalPlaces(decimalPlaces);
	    }
	    // This column follows the lanes at index result.length+1 and holds counts summed across
	    // lanes.
	    wizard.addStandardColumn(StandardReportTableBuilder.EnumStandardTableColumnType.VEHCOUNT).setColumnHeaderLabelId(174);
	    
	    //overall totals across all lanes
	    long overallVehs = 0;
	    long overallTrucks = 0;
	
        //for each vehicle class, report total volume and truck percentage:
        for (int clas=0; clas<result[0].getHistogram().size(); clas++) { 
	        long sumCount = 0;
	        // Each row's class ID comes from the first lane; the other lanes are read at the same
	        // index.
	        int vClass = result[0].getVehicleClassId(clas);
	        wizard.setBodyCellValue(clas, 0, vClass);
	        //one value for each lane:
	        for (int i=0; i<result.length; i++) { 
	            long numberInLane     = result[i].getVehicleClassCount(clas);
	            double cellValue      = showCounts ? numberInLane : result[i].getHistogram().getFraction(clas);
		    	//offset of 1, body column 1 is for collection program lane 0
	            wizard.setBodyCellValue(clas, 1+i, cellValue);
	            sumCount              += numberInLane;
	        }
	        // The count is summed across lanes, so 40 and 60 in two lanes give 100; this total
	        // also feeds overallVehs.
	        wizard.setBodyCellValue(clas, result.length+1, sumCount); 
	        //update for rows/columns "TOTAL" (not percentage columns):
	        overallVehs += sumCount;
        }
        
        //footer rows
        Object[] sumRow      = new Object[2+result.length];
        Object[] perLaneSplit = new Object[2+result.length];
	    Object[] sumTrucks   = new Object[2+result.length];
	    Object[] perTrucks   = new Object[2+result.length];
	    Object[] axlesPerVehicle            = new Object[2+result.length];
	    Object[] axlesPerTruck            = new Object[2+result.length];

        int[] totalTrucks        = new int[result.length];
        int[] totalTruckAxles    = new int[result.length];
        
        //order of aggregations:
	    sumRow[0]      = options.getMessage(174);
	    perLaneSplit[0] = options.getMessage(313);
	    sumTrucks[0]   = options.getMessage(1742);
	    perTrucks[0]   = options.getMessage(304);
	    axlesPerVehicle[0]   = options.getMessage(312);
	    axlesPerTruck[0]   = options.getMessage(1695);
	
	    for (int lane=0; lane<result.length; lane++) { 
	        
	        //footer row 1: traffic split between lanes
	        double sum = 0;
	    	// Total across all lanes. It is recomputed on each lane pass and gives the same value
	    	// every time.
	    	for (int i=0; i<result.length; i++) {
	    		sum += result[i].getHistogram().getTotal();
	    	}

	    	//note offset of 1: column 0 holds the row label
	    	sumRow[lane+1]      = result[lane].getHistogram().getTotal();
	    	// Lane share of all traffic: 300 of 1200 vehicles gives 0.25.
	    	perLaneSplit[lane+1] = result[lane].getHistogram().getTotal()/sum;
	
	        //footer row 2: total # and percentage of trucks in given lane
	        for (int i=0; i<result[lane].getHistogram().size(); i++) {
	            int vehclass = result[lane].getVehicleClassId(i);
	
	            // A null classifier leaves the truck counts and axle sums at zero.
	            if ((classifier != null) && (classifier.isCommercial(vehclass))) {
	                long trucksInLane = result[lane].getVehicleClassCount(i);
	                totalTrucks[lane]     += trucksInLane;
	                overallTrucks         += trucksInLane;
	                // Axle totals weight each commercial class by its count; 10 trucks of 5 axles
	                // add 50.
	                totalTruckAxles[lane] += classifier.axlesPerVehicle(vehclass) * trucksInLane;
	            }
	        }	        
	        
	        sumTrucks[lane+1]      = totalTrucks[lane];
	        // Truck share reads the lane total back from the footer cell through its string form.
	        perTrucks[lane+1]      = totalTrucks[lane] / Double.parseDouble( sumRow[lane+1].toString() );
	        // A lane without trucks leaves axles per truck null, so that cell stays blank.
	        if (totalTrucks[lane] > 0) {
	        	axlesPerTruck[lane+1]      = (double) totalTruckAxles[lane] / (double) totalTrucks[lane];
	        }
        
	        
	        //footer row 3: avg axles per vehicle
	        double axlesPerVeh = 0;
	        for (int i=0; i<result[lane].getHistogram().size(); i++) {
	            int vehclass = result[lane].getVehicleClassId(i);
	            if (classifier != null) {
	            	// Average axles are weighted by class fraction: 0.9 at 2 axles plus 0.1 at 5
	            	// axles gives 2.3.
	            	axlesPerVeh += classifier.axlesPerVehicle(vehclass) * result[lane].getHistogram().getFraction(i);
	            }
	        }
	        axlesPerVehicle[lane+1]   = axlesPerVeh;
	        
       
	    }

	    sumRow[result.length+1] = overallVehs;
	    sumTrucks[result.length+1] = overallTrucks;
	    if (overallVehs > 0) {
	    	// The overall truck share is preformatted text, so 150 trucks of 1200 vehicles gives
	    	// "12.50 %". It stays empty when no vehicles were counted.
	    	perTrucks[result.length+1] = df2.format(100.0 * overallTrucks / overallVehs) + " %";
	    }
        wizard.addFooterRow( sumRow,   true, false ); 
        wizard.addFooterRow( perLaneSplit  );
        wizard.addFooterRow( sumTrucks,   true, false ); 
        wizard.addFooterRow( perTrucks );
        wizard.addFooterRow( axlesPerVehicle,   true, false ); 
        wizard.addFooterRow( axlesPerTruck,   true, false ); 
      
        if (options.addContouring) {
        	StandardReportTableBuilder.ContouringOptions contouringOptions = new StandardReportTableBuilder.ContouringOptions();
            contouringOptions.floorCalculatedFromRange(0.2);
            // Contouring covers columns 1 through result.length, the lane columns, and leaves the
            // class column and the total column plain.
            wizard.addBodyContouring(1, 1+result.length-1, contouringOptions); //skip column 0 and Total column
        }

        if (overallVehs == 0) {
        	options.setReportHasNoData();
        }
        
        HTMLTable t = wizard.generateHTMLTable();
		t.columnOperations(0).setBodyStyleClass("tdsubtitle"); 

        return(t);

	}

	private ClassMixResult[] toClassMixResult(ReportCacheItem reportcache, CustomLocationSorter comp) throws Exception {
		int[] locids = reportcache.getSortedLocIds(comp);
		ClassMixResult[] result = new ClassMixResult[ reportcache.size() ];
		for (int i=0; i<reportcache.size(); i++) {
			// Each location's result is looked up by its sorted ID. The first result that carries
			// an error stops the table by rethrowing its exception.
			ReportResult rr = reportcache.getResultData(locids[i]);
			if (rr.hasError()) {
				throw rr.getException();
			}
			result[i] = (ClassMixResult)rr;
		}
		return(result);
	}

}
