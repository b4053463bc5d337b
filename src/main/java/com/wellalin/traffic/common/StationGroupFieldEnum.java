/*
 * Binds each editable station group attribute to a pair of conversions between a string and the
 * matching SiteGroup property, so one attribute can be written or read through a single constant.
 * Each constant supplies its own setValue and getValue bodies. The constructor records a
 * description, optional extra help, and, for survey and ramp fields, the one category the field is
 * meant for. Setters differ on bad text: year and surveyprojidgc let the parse exception reach the
 * caller, most survey fields swallow it and leave the group unchanged, and category and
 * surveyhours substitute a default.
 */
package com.wellalin.traffic.common;

import com.wellalin.traffic.qa.ShortTermQCBenchmarks;

/**
 * Note that this enum has methods for both setting the name-value pair
 * and extracting the value.
 **/
 
public enum StationGroupFieldEnum  implements NameDescriptionInterface {
  id("Group name is the ID",null,null){
    public void setValue(SiteGroup sg, String value){sg.setName(value);}
    public String getValue(SiteGroup group){return group.getName();}
  
  },
  description("Description of the station group",null,null){
    public void setValue(SiteGroup sg, String value){sg.setDescription(value);}
    public String getValue(SiteGroup group){return group.getDescription();}
  },
  purpose("More information about the purpose and intent of the station group",
    null,null){
    public void setValue(SiteGroup sg, String value){sg.setPurpose(value);}
    public String getValue(SiteGroup group){return group.getPurpose();}
  },
  category("Station group category",
    "More help on the options is available in 'createstationgroup' command",
    null){
    // An unknown or null name makes valueOf throw, and the catch files the group under other
    // instead of failing. Names must match the constant names exactly: "regn" succeeds, but "REGN"
    // becomes other.
    public void setValue(SiteGroup sg, String value){
      StationGroupCategory groupcat = null;
      try{
        groupcat = StationGroupCategory.valueOf(value);
      }catch(Exception ex){
        groupcat = StationGroupCategory.other;
      }
      sg.setCategory(groupcat);
    }
    public String getValue(SiteGroup group){
      return group.getCategoryAsString();
    }
  },
  year("Year",null,null){
    // Unlike most numeric fields, non-numeric or null text throws NumberFormatException to the
    // caller, and the year is not changed.
    public void setValue(SiteGroup sg, String value){sg.setYear(Integer.parseInt(value));}
    public String getValue(SiteGroup group){return Integer.toString(group.getYear());}
  },
  commentdesc("Title of the comment field",null,null){
    // Description and code table are stored through one setter, so each of these two fields passes
    // the other's current value back in. That way, setting commentdesc and then commentcodes, in
    // either order, keeps both.
    public void setValue(SiteGroup sg, String value){
      sg.setCommentInformation(value, sg.getCommentCodeTable());}
    public String getValue(SiteGroup group){return group.getCommentDescription();}
  },
  commentcodes(
    "ID of a code table to associate with the comments",
    null,null){
    public void setValue(SiteGroup sg, String value){
      sg.setCommentInformation(sg.getCommentDescription(), value);}
    public String getValue(SiteGroup group){return group.getCommentCodeTable();}
  },
  cobrand("ID of a company (cobrand) associated with this group",null,null){
    public void setValue(SiteGroup sg, String value){sg.setCoBranding(value);}
    public String getValue(SiteGroup group){return group.getCoBranding();}
  },
  icon("URL of an icon associated with this group",null,null){
    public void setValue(SiteGroup sg, String value){sg.setIcon(value);}
    public String getValue(SiteGroup group){return group.getIcon();}
  },
  gisfield(
    "The value in a GIS layer field that matches this group description",
    null,null){
    public void setValue(SiteGroup sg, String value){sg.setGISFieldValue(value);}
    public String getValue(SiteGroup group){return group.getGISFieldValue(false);}
  },
  /**
   * This and the fields below record job in appliesOnlyToCategory. setValue does not check it, so
   * these fields can be written on a group of any category.
   */
  contractorid("Survey contractor ID",null,StationGroupCategory.job){
    public void setValue(SiteGroup sg, String value){sg.setSurveyContractorID(value);}
    public String getValue(SiteGroup group){return group.getSurveyContractorID();}        
  },
  surveyprojid2("Survey project ID 2",null,StationGroupCategory.job){
    // Slot 1 holds the second project ID and slot 2 the third, matching the numbers in the field
    // names; no field here reaches slot 0.
    public void setValue(SiteGroup sg, String value){
      sg.setSurveyProjectId(1, value);}
    public String getValue(SiteGroup group){return group.getSurveyProjectId(1);}
  },
  surveyprojid3("Survey project ID 3",null,StationGroupCategory.job){
    public void setValue(SiteGroup sg, String value){
      sg.setSurveyProjectId(2, value);}
    public String getValue(SiteGroup group){return group.getSurveyProjectId(2);}
  },
  surveyprojidgc("SOLVEDEX project ID",null,StationGroupCategory.job){
    // A null value stores 0. Any other text must parse as a long, or NumberFormatException reaches
    // the caller. getValue returns the number as text, so a null write reads back as "0".
    public void setValue(SiteGroup sg, String value){
      if (value==null)
      sg.setGCSurveyProjectID(0L);
      else sg.setGCSurveyProjectID(Long.parseLong(value));
    }
    public String getValue(SiteGroup group){
      return Long.toString(group.getGCSurveyProjectID());
    }
  },
  surveyclientid("Survey client ID",null,StationGroupCategory.job){
    public void setValue(SiteGroup sg, String value){
      sg.setSurveyClientID(value);}
    public String getValue(SiteGroup group){return group.getSurveyClientID();}
  },
  /**
   * The help text is built once, when the enum class initialises, by calling
   * ShortTermQCBenchmarks.getCSVDocs.
   */
  surveyqcdata("Survey QC data","CSV format: "+ShortTermQCBenchmarks.getCSVDocs(),
    StationGroupCategory.job){
    public void setValue(SiteGroup sg, String value){sg.setSurveyQCData(value);}
    public String getValue(SiteGroup group){return group.getSurveyQCData();}        
  },
  surveyreviewer("Survey reviewer",null,StationGroupCategory.job){
    public void setValue(SiteGroup sg, String value){
      sg.setSurveyReviewerAssigned(value);}
    public String getValue(SiteGroup group){
      return group.getSurveyReviewerAssigned();}
  },
  surveydata("Survey data type",null,StationGroupCategory.job){
    public void setValue(SiteGroup sg, String value){sg.setSurveyDataType(value);}
    public String getValue(SiteGroup group){return group.getSurveyDataType();}
  },
  surveyhours("Survey duration, in hours",null,StationGroupCategory.job){
    // Unparseable or null text is swallowed and stores 0 hours, so "abc" and "0" have the same
    // effect.
    public void setValue(SiteGroup sg, String value){
      int hrs=0;
      try{
        hrs=Integer.parseInt(value);}catch(Exception e){}
      sg.setSurveyDurationHrs(hrs);}
    public String getValue(SiteGroup group){
      return Integer.toString(group.getSurveyDurationHrs());}
  },
  surveystartafter("Survey must start after",null,StationGroupCategory.job){
    // A bad number is ignored and the previous value is kept, unlike surveyhours, which resets to
    // 0. The same holds for surveyfinishbefore and surveydueby.
    public void setValue(SiteGroup sg, String value){
      try{
        sg.setSurveyStartAfter(Long.parseLong(value));
      }catch(Exception e){}
    }
    public String getValue(SiteGroup group){
      return Long.toString(group.getSurveyStartAfter());}
  },
  surveyfinishbefore("Survey counting must finish before",null,StationGroupCategory.job){
    public void setValue(SiteGroup sg, String value){
      try{
        sg.setSurveyFinishBefore(Long.parseLong(value));
      }catch(Exception e){}
    }
    public String getValue(SiteGroup group){
      return Long.toString(group.getSurveyFinishBefore());}    
  },
  surveydurationrule(
    "Rule to compute survey duration",
    "More help available in the TrafficSurveyFieldRetrieveTimeComputer options",
    StationGroupCategory.job){
    public void setValue(SiteGroup sg, String value){
      // The value must be a TrafficSurveyFieldRetrieveTimeComputer constant name. Otherwise
      // valueOf throws and the stored rule is left as it was.
      try{
        sg.setSurveyDurationRule(TrafficSurveyFieldRetrieveTimeComputer.valueOf(value));      
      }catch(Exception e){}
    }
    public String getValue(SiteGroup group){
      return group.getSurveyDurationRule().getId();}
  },
  surveydueby("Survey results due by",null,StationGroupCategory.job){
    public void setValue(SiteGroup sg, String value){
      try{sg.setSurveyResultsDueBy(Long.parseLong(value));
      }catch(Exception e){}
    }
    public String getValue(SiteGroup group){
      return Long.toString(group.getSurveyResultsDueBy());
    }
  },
  surveyactive("Survey active status",null,StationGroupCategory.job){
    public void setValue(SiteGroup sg, String value){
      // Boolean.parseBoolean accepts only "true", in any letter case, as true. Anything else,
      // including null or "yes", marks the survey inactive.
      try{
        sg.setSurveyIsActive(Boolean.parseBoolean(value));
      }catch(Exception e){}
    }
    public String getValue(SiteGroup group){
      return Boolean.toString(group.getSurveyIsActive());
    }
  },
  rampwf("Ramp balancing workflow",null,StationGroupCategory.ramp){    
    public void setValue(SiteGroup sg, String value){
      try{
        // The workflow must be an integer; otherwise the stored workflow is unchanged.
        sg.setRampWorkflow(Integer.parseInt(value));
      }catch(Exception e){}
    }
    public String getValue(SiteGroup group){
      return Integer.toString(group.getRampWorkflow());}        
  };
    
  /**
   * Null for the general fields, which were given no category.
   */
  public final StationGroupCategory appliesOnlyToCategory;
  private String desc = null;
  public final String moreHelp;
  
  private StationGroupFieldEnum(String desc,String moreHelp,StationGroupCategory appliesTo){
    this.desc=desc;
    this.moreHelp=moreHelp;
    this.appliesOnlyToCategory=appliesTo;
  }
  
  public String getDescription(){return this.desc;}
  public String getId(){return this.name();}

  /**
   * Each constant overrides both methods. For example, year parses "2020" on write and returns
   * Integer.toString of the stored year on read.
   */
  public abstract void setValue(SiteGroup sg,String value);
  public abstract String getValue(SiteGroup group);
  

}
