/*
 * Builds an annual class-volume publication. getProperties chooses the published value keys:
 * either a summary by vehicle supertype, or per-class volumes plus per-class hour values. report
 * gathers the group's year results while a progress meter runs. The value set through
 * setShortOrLongVersionOfClassProperties only takes effect when getProperties receives no request.
 */
package com.wellalin.traffic.report.impl;

import bias.security.User;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.common.VehicleClassificationSuperType;
import com.wellalin.traffic.publish.PublishedValueKeys;
import com.wellalin.traffic.report.ReportInfo;
import com.wellalin.traffic.report.ReportRequest;
import com.wellalin.traffic.report.util.AnnualPublicationsReportResult;

public class _ClassPub extends _AnnualRoadUsePub {

  /**
   * This is the fallback used only when getProperties is called with a null request. true selects
   * the summary list.
   */
  private boolean shortOrLongVersionOfClassProperties = false;
  
  public ReportInfo getInfo() {
    //create report info for pubs
    final ReportInfo result =
      ReportInfo.createForPubs("classpub", "1", 
                               true,
                               false,
                               false,
                               true,
                               1095, 
                               1096
      );
    
		// classtype is read by getProperties, where 1 selects the summary list.
		result.addParameters("year", "usepeakhour", "classtype");

		return result;
	}

  public void setShortOrLongVersionOfClassProperties(boolean value) {
     shortOrLongVersionOfClassProperties = value;
  }
  
  /**
   * AADT, AADTT and class volume publication values.
   */
  protected String[] getProperties(
    final ReportRequest request
  ){

    //handle default, but otherwise respect request parameter
    boolean shortOrLong = shortOrLongVersionOfClassProperties;
    // When a request exists, its classtype fully replaces the field. A missing parameter reads as
    // 0 and gives the full list, even if the field is true.
    if( request != null ){
      final int useSummaryOrFullClassSystem = request.getParameter("classtype",0);
      shortOrLong = useSummaryOrFullClassSystem == 1;  
    }
    
    // ERROR_CLASS is appended as the last volume key in both lists.
    final int ERROR_CLASS = 14;

    // The summary list has 8 keys: aadt, aadtt and axlepv, four supertype volumes, and the
    // ERROR_CLASS volume.
    if( shortOrLong ) {
      return new String[]{
        "aadt", "aadtt", "axlepv",
        PublishedValueKeys.PUB_VOLCLASS( VehicleClassificationSuperType.motorcycles),
        PublishedValueKeys.PUB_VOLCLASS( VehicleClassificationSuperType.passenger_cars),
        PublishedValueKeys.PUB_VOLCLASS( VehicleClassificationSuperType.single_unit_trucks),
        PublishedValueKeys.PUB_VOLCLASS( VehicleClassificationSuperType.combination_trucks),
        PublishedValueKeys.PUB_VOLCLASS( ERROR_CLASS)
      };
    }
    
    // The full list has 30 keys: the 3 totals, volumes for classes 1 to 13 plus ERROR_CLASS, and
    // PUB_VOLCLASS_NHOUR keys with argument 1 for classes 1 to 13. There is no NHOUR key for
    // ERROR_CLASS.
    return 
		new String[]{
			"aadt", "aadtt", "axlepv",
		PublishedValueKeys.PUB_VOLCLASS(1),
		PublishedValueKeys.PUB_VOLCLASS(2),
		PublishedValueKeys.PUB_VOLCLASS(3),
		PublishedValueKeys.PUB_VOLCLASS(4),
		PublishedValueKeys.PUB_VOLCLASS(5),
		PublishedValueKeys.PUB_VOLCLASS(6),
		PublishedValueKeys.PUB_VOLCLASS(7),
		PublishedValueKeys.PUB_VOLCLASS(8),
		PublishedValueKeys.PUB_VOLCLASS(9),
		PublishedValueKeys.PUB_VOLCLASS(10),
		PublishedValueKeys.PUB_VOLCLASS(11),
		PublishedValueKeys.PUB_VOLCLASS(12),
		PublishedValueKeys.PUB_VOLCLASS(13),
		PublishedValueKeys.PUB_VOLCLASS(ERROR_CLASS),    
  
   	PublishedValueKeys.PUB_VOLCLASS_NHOUR(1,1),
		PublishedValueKeys.PUB_VOLCLASS_NHOUR(2,1),
		PublishedValueKeys.PUB_VOLCLASS_NHOUR(3,1),
		PublishedValueKeys.PUB_VOLCLASS_NHOUR(4,1),
		PublishedValueKeys.PUB_VOLCLASS_NHOUR(5,1),
		PublishedValueKeys.PUB_VOLCLASS_NHOUR(6,1),
		PublishedValueKeys.PUB_VOLCLASS_NHOUR(7,1),
		PublishedValueKeys.PUB_VOLCLASS_NHOUR(8,1),
		PublishedValueKeys.PUB_VOLCLASS_NHOUR(9,1),
		PublishedValueKeys.PUB_VOLCLASS_NHOUR(10,1),
		PublishedValueKeys.PUB_VOLCLASS_NHOUR(11,1),
			PublishedValueKeys.PUB_VOLCLASS_NHOUR(12,1),    
  PublishedValueKeys.PUB_VOLCLASS_NHOUR(13,1)
          						 
    };
  }
	
	/**
	 * Passes null and false as the fourth and fifth arguments of getGroupYearResults, together
	 * with the meter.
	 */
	public AnnualPublicationsReportResult report(String groupName, int yearFrom, int yearTo, User user) throws Exception {
		WimnetProgressMeter meter = super.getService().newProgressMeter(this, user);
		try {
			return super.getGroupYearResults(groupName, yearFrom, yearTo, null, false, meter);
		} finally {
			// The finally block marks the meter completed even when gathering the results throws.
			meter.completed();
		}
	}
}
