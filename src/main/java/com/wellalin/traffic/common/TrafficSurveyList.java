/*
 * Keeps surveys in insertion order in a list and indexes them by survey id in a map, so ordered
 * iteration and lookup by id share one store. add appends to the list only when the id is new.
 * containsSurvey and getSurveyById read the map, while the other readers walk the list. Filtering
 * methods build fresh lists through add.
 */
package com.wellalin.traffic.common;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public class TrafficSurveyList implements Iterable<TrafficSurvey>  {
  protected final List<TrafficSurvey> data = new ArrayList<>();  
  protected HashMap<Integer, TrafficSurvey> ids = new HashMap<>();
  
  public TrafficSurvey getSurvey(int index) { 
    return data.get(index); 
  }

  public void addAll(Iterable<TrafficSurvey> surveys)  {
    for (TrafficSurvey srv : surveys)  add(srv);
  }  
  
  public boolean add(TrafficSurvey value) { 
    // With a repeated id the map takes the new survey but the list keeps the earlier one, so
    // getSurveyById and iteration can then return different objects. The result is true in every
    // case.
    final TrafficSurvey prevResult = this.ids.put(value.getSurveyId(), value);
    if (prevResult == null)  {
      // this is a new value
      data.add(value);
    }
    
    return true;
  }
  
  public boolean remove(TrafficSurvey mts)  {
    if (mts==null)  return false;
    if (data.remove(mts))  {
      // The map entry is removed by id alone, and only after the list removal succeeds.
      this.ids.remove(mts.getSurveyId());
      return true;
    }
    return false;
  }
  
  public int size() { return data.size(); }
  
  public HashSet<String> toStationIds()  {
    HashSet<String> result = new HashSet<>();
    for (TrafficSurvey s : data) result.add(s.getStationId());
    return result;
  }
  
  public String[] toStationIdArray()  {
    // The order follows the hash set, not the order of the surveys.
    Collection<String> set = this.toStationIds();
    String[] result = new String[set.size()];
    int i = 0;
    for (String sid : set)  {
      result[i]=sid;
      i++;
    }
    return result;
  }
  
  public List<Integer> toSurveyIds()  {
    ArrayList<Integer> result = new ArrayList<>();
    for (TrafficSurvey s : data) result.add(s.getSurveyId());
    return result;
  }
  
  public boolean containsSurvey(int surveyId)  {
    return ids.containsKey(surveyId);
  }
  
  public Iterator<TrafficSurvey> iterator()  {
    return data.iterator();
  }
  
  public TrafficSurveyList getScheduledSinceYear(int earliestYear)  {
    TrafficSurveyList result = new TrafficSurveyList();
    for (TrafficSurvey ts : data)  {
      if (ts.getScheduledStartTime_YMDH()[0] >= earliestYear)  {
        result.add(ts);
      }
    }
    return result;
  }
  
  public TrafficSurvey getSurveyById(int surveyID)  {
    return ids.get(surveyID);
  }

  public TrafficSurveyList select(TrafficSurveyFieldEnum key, Object value)  {
    TrafficSurvey target = new TrafficSurvey();
    // The target carries only the value parsed into the chosen field. A survey is kept when
    // key.compare reports it equal to that target.
    key.setValue(target, value.toString());
    TrafficSurveyList result = new TrafficSurveyList();
    for (TrafficSurvey srv : data)  {
      if (0 == key.compare(srv, target))  {
         result.add(srv);
      }
    }
    return result;
  }
  
  
  public void sortByTime()  {
    // Only the list is reordered; the id map needs no change.
    this.data.sort(TrafficSurveyFieldEnum.starttime);
  }
  
  public interface KludgeLatLong  {
    public List<String> getStationIDs();
    public List<String> getStationIDsWithNoLatLong();
    public boolean getLocationData();
    public boolean getExtendedProperties();
    public void setLatLongForStationID(TrafficMonitoringStation tms); // attach the data to the station
  }
}
