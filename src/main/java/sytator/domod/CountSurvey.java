/*
 * Abstract point-located survey with a numeric ID that never changes and a field status.
 * Subclasses supply the station ID, which becomes the description, with the numeric ID as text as
 * the fallback.
 */
package sytator.domod;

public abstract class CountSurvey extends PointObject implements IdDescInterface 
    {
    private final long surveyID;

    public CountSurvey(long id)
        { surveyID = id;
        }
    
    public long getSurveyID() 
        { return surveyID; }

    @Override
    public Object getId() 
        { return surveyID; }
    
    public abstract String getStationID();
    
    private SurveyFieldStatus fieldStatus = SurveyFieldStatus.INVALID;
    
    /**
     * Null maps to INVALID, and the initial value is also INVALID, so getFieldStatus never returns
     * null.
     */
    public void setFieldStatus(SurveyFieldStatus v)
        { fieldStatus = (v != null) ? v : SurveyFieldStatus.INVALID;
        }
    
    public final SurveyFieldStatus getFieldStatus()
        { return fieldStatus;
        }
    
    @Override
    public String getDescription()
        { String result = getStationID();
          return (result != null) ? result : Long.toString(surveyID);
        }
        
    }
