package com.wellalin.traffic.common;

/**
 * Represents the status of the survey field hardware - whether its in service, ready to
 * fetch from the road, finished etc.
 *
 * This is typically used for surveys performed using equipment in the field that is left out
 * on the road for days, or weeks, as opposed to real-time counters, which would always be in service.
 *
 */
public enum SurveyFieldStatus implements NameDescriptionInterface
{
    /**
     * The first value is the stored key read by decodeKey; the boolean says whether the logger is
     * out on the road.
     */
    SCHEDULED ("sched", "Survey Scheduled", false),
    PLACED    ("in_service", "Counting", true),
    TIME_TO_GET ("time_ret", "Ready to Retrieve", true),
    SURVEY_COMPLETE  ("fin", "Retrieved", false),
    INVALID ("invalid", "Invalid", false);

    private final String  state;
    private final String  desc;
    private final boolean loggerInPlaceOnRoad;

    SurveyFieldStatus(String state, String desc, boolean loggerInPlaceOnRoad)
    {
        this.state = state;
        this.desc  = desc;
        this.loggerInPlaceOnRoad = loggerInPlaceOnRoad;
    }

    /**
     * Returns null both for a null key and for one that matches no state.
     */
    public static SurveyFieldStatus decodeKey(String key)
    {
    	if (key == null)
    	{
    		return null;
    	}

        for (SurveyFieldStatus result : values())
        {
			if (key.equals(result.state))
			{
				return result;
			}
        }

        return null;
    }

    @Override
	public String getId()
    {
    	return this.state;
    }

    @Override
	public String getDescription()
    {
    	return this.desc;
    }

    public boolean isLoggerInPlace()
    {
    	return this.loggerInPlaceOnRoad;
    }
}
