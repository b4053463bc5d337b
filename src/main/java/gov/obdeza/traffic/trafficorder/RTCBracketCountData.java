/*
 * Holds counts for one bracket or a sum of brackets: a volume, optional per-class counts and an
 * optional 1-kph speed histogram, each allocated only on setup. addSpeed fills the histogram and a
 * running total used for the average, and add merges another instance in, allocating any missing
 * array at the other's length.
 */
package gov.obdeza.traffic.trafficorder;

import java.util.ArrayList;
import java.util.List;

public class RTCBracketCountData
{
	  public int volume;
	  public boolean hasClassCounts()
	  {
	    return classCounts != null; 
	  }
	  public void setupClasses(int maxBin)
	  {
		  // Sized maxBin+1 so class numbers 0..maxBin index it directly.
		  classCounts = new int[1+maxBin];
	  }
	  public int[] classCounts;
	  public boolean hasSpeeds()
	  {
	    return speeds1Kph != null; 
	  }
	  public void setupSpeeds()
	  {
	    speeds1Kph = new int[150];
	  }
	  public int[] speeds1Kph; //0..149 in 1kph blocks

	  public int[] to10KphBins(int bins)
	  {
	    // Needs speeds set up first. Each bin sums ten 1-kph cells; e.g. bins=5 sums cells 0..49
	    // and drops 50..149.
	    int[] result = new int[bins];
	    final int INC=10;      
	    for (int kph = 0; kph<speeds1Kph.length; kph+=INC)
	    {
	     if (kph >= result.length * INC) break;
	     for (int i=0;i<INC && kph+i<speeds1Kph.length;i++)
	     {
	        result[kph / INC] += speeds1Kph[kph + i];
	     }
	    }
	    return result;
	  }

		private int countSpeedVehs;
		private double sumSpeeds;

		public void addSpeed(int kph, int additionalVehicles){		
			// Needs setupSpeeds first; speeds of 150 and up skip the histogram but still count
			// toward the average.
			if (kph <= 0) return;
			if (additionalVehicles == 0) return;
			if (kph < speeds1Kph.length) speeds1Kph[kph] += additionalVehicles;
		    sumSpeeds += ( additionalVehicles * kph );
		    countSpeedVehs += additionalVehicles;
		}
		
	  public double getAvgSpeed()
	  {
		    return countSpeedVehs > 0 ? sumSpeeds / countSpeedVehs : 0D;
	  }

	  public void add(RTCBracketCountData d)
	  {
		    volume += d.volume;
		if (d.hasClassCounts())
		{

		    if (!hasClassCounts())
		    {
		      // The loop below assumes this array is at least as long as d's.
		      classCounts = new int[d.classCounts.length];
		    }
		    for (int i=0;i<d.classCounts.length;i++)
		    {
		      classCounts[i] += d.classCounts[i];
		    }
		}
		if (d.hasSpeeds())
		{
		    if (!hasSpeeds())
		    {
		      speeds1Kph = new int[d.speeds1Kph.length];
		    }
		    for (int i=0;i<d.speeds1Kph.length;i++)
		    {
		      speeds1Kph[i] += d.speeds1Kph[i];
		    }    	    
		        
		    // Speed totals merge only when d has speeds, keeping the average consistent with the
		    // histogram.
		    countSpeedVehs += d.countSpeedVehs;
		    sumSpeeds += d.sumSpeeds;
		}
	  }
	  public final List<SpeedClassEvent> vehEvents = new ArrayList<SpeedClassEvent>();
}
