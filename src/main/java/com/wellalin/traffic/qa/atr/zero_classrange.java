/*
 * Abstract station-level class alert that fires when the summed station volume over an inclusive
 * class range is exactly zero. Subclasses pass only the range bounds and a description, which is
 * used by both getDescription and the interpretation.
 */
package com.wellalin.traffic.qa.atr;

public abstract class zero_classrange extends StationDailyQualityAlertForClass
{
	private int lowerClass,upperClass;
	private String descriptionOfRange;
	
	/** e.g. this(4,13,"Trucks"); will allow detecting no trucks */
    public zero_classrange(int LowerClass,int UpperClass,String descriptionOfRange)
    {
    	this.lowerClass=LowerClass;this.upperClass=UpperClass;this.descriptionOfRange=descriptionOfRange;
    }
    
    @Override public final boolean checksStation()
    {
        return true;
    }
    
    public String getDescription()
    {
        return "Check volume of " + descriptionOfRange + " is not zero";
    }
    
    @Override public void getAlgorithm(AlgorithmInfo result) 
    {
    }
    
    public QAInterpretation interpret() throws Exception
	{
		return new QAInterpretation("Volume of " + descriptionOfRange + " was zero");	
	}

    @Override public boolean isClassTriggered() throws Exception
    {
    	return (this.countClass()==0);
    }
    
    private int countClass()
    {
        int result=0;
        // Both bounds are included, so (1,3) adds classes 1, 2 and 3. An inverted range adds
        // nothing, so it always triggers.
        for (int vehClass = lowerClass;vehClass<upperClass+1;vehClass++)
        {
            result+=this.getStationChecks().getClassVolume(vehClass);
        }
        return result;    
    }
}
