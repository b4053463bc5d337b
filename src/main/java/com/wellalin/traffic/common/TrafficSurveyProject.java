/*
 * Presents a site group as a survey project. Nearly every getter and setter reads or writes the
 * wrapped SiteGroup, so changes are seen by anything else holding that group. Only the count-time
 * granularity and the recount months live in this object itself. QC benchmarks are loaded once,
 * from the group's survey QC data, when the project is built.
 */
package com.wellalin.traffic.common;

import com.wellalin.traffic.qa.ShortTermQCBenchmarks;

public class TrafficSurveyProject  {

  private TrafficSurveyProjectCountTimeGranularity ctg;
  
  private SiteGroup sg;
  
  private int defaultRecountMonths = 3;
  
  public final ShortTermQCBenchmarks qcData = new ShortTermQCBenchmarks();
        
  public TrafficSurveyProject(SiteGroup sg)  {
    this.sg = sg;
    try {
      // Any exception here is swallowed, so a project is still created when the group's QC data is
      // absent or unreadable.
      this.qcData.setFromCSV( sg.getSurveyQCData());
    }  catch (Exception e) {
      // do nothing
    }
  }
                 
  public String getSurveyProjectId()  {
    // Index 0 is taken as the main survey project id.
    return this.getSurveyProjectId(0);
  }
  
  public String getSurveyProjectId(int index)  {
    return this.sg.getSurveyProjectId(index);
  }
  
  public long getGCSurveyProjectID()  {
    return this.sg.getGCSurveyProjectID();
  }
  
  public TrafficSurveyFieldRetrieveTimeComputer getRetrieveComputer()  {
    return this.sg.getSurveyDurationRule();
  }
  
  public void setRetrieveComputer(TrafficSurveyFieldRetrieveTimeComputer value)  {
    this.sg.setSurveyDurationRule(value);
  }
  
  public int getSurveyProjectId_AsInt(int index, int defaultValue)  {
    try {
      // A non-numeric id such as A12, or any other failure in the lookup, yields defaultValue.
      return Integer.parseInt(this.getSurveyProjectId(index));
    }  catch (Exception possible)  {
       return defaultValue;
    }
  }
  
  public void setSurveyProjectId(int index, String value)  {
    this.sg.setSurveyProjectId(index, value);
  }
  
  public String getDescription()  {
    return this.sg.getDescription();
  }
  
  public SiteGroup getStationGroup()  {
    return this.sg;
  }
  
    public void setContractorID(String value)  {
      this.sg.setSurveyContractorID(value);
    }
    
    public String getSurveyClientID()  {
      return this.sg.getSurveyClientID();
    }
    
    public void setSurveyClientID(String cliid)  {
      this.sg.setSurveyClientID(cliid);
    }
    
    public void setContractPurpose(String value)  {
      this.sg.setPurpose(value);
    }
    
    public int getYear()  {
      return this.sg.getYear();
    }
    
    public boolean isCurrent()    {
      return this.sg.getSurveyIsActive();
    }
    
    public void setCurrent(boolean value)  {
      this.sg.setSurveyIsActive(value);
    }
    
    public TrafficSurveyProjectCountTimeGranularity getCountTimeGranularity()    {
      return this.ctg;
    }
    
    public void setCountTimeGranularity(TrafficSurveyProjectCountTimeGranularity ctg)  {
      this.ctg=ctg;
    }
    
    public void setDataType(TrafficSurveyType value)  {
      // The type is stored in the group as its id string. getDataType maps it back with fromID,
      // which gives null for an id no type carries.
      this.sg.setSurveyDataType(value.getId());
    }      
    
    public TrafficSurveyType getDataType()  {
      return TrafficSurveyType.fromID(this.sg.getSurveyDataType());
    }
        
    public void setDurationHrs(int hrs)  {
      this.sg.setSurveyDurationHrs(hrs);
    }
    
    /**
     * This no-argument form reads the group's survey duration hours back.
     */
    public int setDurationHrs()  {
      return this.sg.getSurveyDurationHrs();
    }
    
    public void setSurveyTimeFrames(long startAfter, long finishBefore, long resultsDueBy)  {
      this.sg.setSurveyStartAfter(startAfter);
      this.sg.setSurveyFinishBefore(finishBefore);
      this.sg.setSurveyResultsDueBy(resultsDueBy);
    }

    
    /**
     * Always 3, as nothing in this class assigns the field after its initializer.
     */
    public int getDefaultRecountMonths()  { return this.defaultRecountMonths; }
}
