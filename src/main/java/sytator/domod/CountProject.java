package sytator.domod;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;

public class CountProject implements IdDescInterface, TimedInterface, Serializable 
    {
    private static final long serialVersionUID = 1L;
    
    private String clientProjectID;
    /**
     * Public and untouched by copyFrom, so copies keep their own value.
     */
    public String projectID2;
    private String myProjectID;
    private long gcProjectID;
    private String name;
    public String description;
    private String timeZone;

    /** The coordinates for the project */
    public final double[] coordinate = new double[2];
    
    /** The radius of the project location in KM */
    public double radiusKm;
    
    public CountProject(long gcProjectID, String clientProjectID) 
        { this.clientProjectID = clientProjectID;
          this.gcProjectID = gcProjectID;
        }

    @Override
    public Object getId() 
        { return clientProjectID; }

    public String getClientProjectID()
        { return clientProjectID;
        }

    public String getMyProjectID()
        { return myProjectID;
        }

    public void setMyProjectID(String value)
        { myProjectID = value;
        }
    
    public long getGCProjectID()
        { return gcProjectID;
        }
    
    public void setGCProjectID(long value)
        { gcProjectID = value;
        }

    public String getName()
        { return name;
        }

    public void setName(String value)
        { name = value;
        }

    @Override
    public String getDescription()
        { return (description != null) ? description : clientProjectID;
        }

    public String getTimeZone() 
        { return timeZone; }

    public void setTimeZone(String value) 
        { timeZone = value; }

    @Override
    public long getTime() 
        { return (countStart > 0) ? countStart : startAfter; }

    public final ProjectClientInfo client = new ProjectClientInfo();
    
    /**
     * Flag indicating if this project is currently active.
     */
    private boolean active;
    
    /**
     * ID of the user that was designated as the person who created this
     * project.
     */
    private long userIDThatCreated;

    /**
     * UTC date/time of when this project was created.
    */
    public long created;
    
    /**
     * The date/time the count should start, in UTC.
     */
    public long countStart;
    
    /**
     * The time (in UTC) when the count is due.
     */
    public long countDue;
    
    /**
     * The date to start after.
     */
    public long startAfter;

    /**
     * The date to finish before.
     */
    public long finishBefore;
    
    /** The status of this project */
    public String status;
    
    public boolean active() 
        { return active;
        }

    public void setActive(boolean value) 
        { active = value;
        }
    
    public static class ProjectClientInfo implements Serializable
        {    
        /**
         * The ID of the organization owning this project.
         */
        public long orgID;
        
        public String otherID;
        
        /**
         * The name of the client owning this project.
         */
        public String name;

        /**
         * The e-mail of the client.
         */
        public String email;

        /**
         * Field-by-field copy, so this instance stays the one held in the final client field.
         */
        public void copyFrom(ProjectClientInfo other) 
            { this.orgID = other.orgID;
              this.otherID = other.otherID;
              this.name = other.name;
              this.email = other.email;
            }

        }

    /** 
     * @return the survey duration in hours
     */
    public int surveyhours() {
        return durationHrs;
    }

    /** 
    * The duration of the count collections, in hours.
    */
    public int durationHrs;

    public void setCreatorID(long value) {
        this.userIDThatCreated = value;
    }
    
    public long getCreatorID() {
        return userIDThatCreated;
    }

    /**
     * Linear search returning the first survey with the ID, or null when none matches.
     */
    public CountSurvey getSurveyByID(long surveyID)
        { for(CountSurvey s : currentSurveys)
             if (s.getSurveyID() == surveyID)
                 return s;
          return null;
        }

    private boolean hasVideoAnalysis = false;
    
    public void setVideoAnalysis(boolean value) 
        { hasVideoAnalysis = value;
        }

    public boolean hasVideoAnalysis() 
        { return hasVideoAnalysis;
        }

    /**
     * Does not copy name, description, timeZone, active, creator, countDue-related project ID2,
     * coordinate, radiusKm or the survey list; a copy needs those set separately.
     */
    public void copyFrom(CountProject other)
        { this.gcProjectID = other.gcProjectID;
          this.clientProjectID = other.clientProjectID;
          this.myProjectID = other.myProjectID;
          this.hasVideoAnalysis = other.hasVideoAnalysis;
          this.created = other.created;
          this.countStart = other.countStart;
          this.countDue = other.countDue;
          this.startAfter = other.startAfter;
          this.finishBefore = other.finishBefore;
          this.durationHrs = other.durationHrs;
          this.status = other.status;
          // The client object is final, so its contents are copied rather than the reference
          // replaced.
          this.client.copyFrom(other.client);
        }

    /**
     * Wildcard type means nothing can be added through this reference except null; callers fill it
     * through a cast or the concrete list.
     */
    public final Collection<? extends CountSurvey> currentSurveys = new ArrayList<CountSurvey>();

    /**
     * Averages only surveys with a coordinate; returns {0, 0} when none has one.
     */
    public double[] getCenterFromSurveys() 
        { return PointObject.getCenter(currentSurveys); }
}
