/*
 * Survey field states, each paired with a short string key. decodeKey matches that key
 * case-sensitively by scanning all values and returns null for null or unknown keys.
 */
package sytator.domod;

public enum SurveyFieldStatus 
    {
    SCHEDULED("sched"), PLACED("in_service"), TIME_TO_GET("time_ret"), 
      SURVEY_COMPLETE("fin"), INVALID("invalid");
    
    private final String state;
    
    private SurveyFieldStatus(String tss)
        { state = tss;
        }
    
    public String getId() 
        { return state; }

    public static SurveyFieldStatus decodeKey(String key) 
        { if (key == null) return null;    
          for(SurveyFieldStatus result : values())
             if (key.equals(result.state))
                return result;
          return null;
        }
    }
