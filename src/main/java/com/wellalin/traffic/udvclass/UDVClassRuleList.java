package com.wellalin.traffic.udvclass;

import com.wellalin.traffic.common.Vehicle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * collects UDVCs in a list
 * 
 */
public class UDVClassRuleList {

  private List<UDVClassRule> items;

  public UDVClassRuleList() {
    items = new ArrayList<UDVClassRule>();
  }

  /**
   * add a UDVClassRule to the list collection
   * 
   * @param item
   */
  public synchronized void add(UDVClassRule item) {
    items.add(item);
  }

  /**
   * @return maximum UDVC class number
   */
  public synchronized int maximumClass() {
    // Starting at 0 means an empty list, or one with only negative class numbers, returns 0.
    int result = 0;
    for (int i = 0; i < size(); i++) {
      if (get(i).getClassification() > result) {
        result = get(i).getClassification();
      }
    }
    return result;
  }

  /**
   * Delete UDVC from list by ID
   * 
   * @param id
   */
  public synchronized void deleteById(int id) {
    // Removes only the first rule with this id.
    for (int i = 0; i < size(); i++) {
      if (get(i).getIdAsInt() == id) {
        items.remove(i);
        return;
      }
    }
  }

  /**
   * iterate through UDVCs
   * 
   * @return
   */
  public Iterator<UDVClassRule> iterator() {
    return items.iterator();
  }

  /**
   * Classify the vehicle by the first matching UDVC. If no UDVC matches, the
   * given unclassified value is returned.
   * 
   * @param vehicle
   * @return class number
   */
  public int classify(Vehicle vehicle, int unclassified) {
    // The first matching rule wins, so list order decides the result. orderByVehClass changes that
    // order.
    Iterator<UDVClassRule> it = iterator();
    UDVClassRule u;
    while (it.hasNext()) {
      u = it.next();
      int result = u.classify(vehicle);
      // Only the matching rule can set the commercial flag, and it is never cleared here.
      if (u.isCommercial() && result != u.getUnclassified()) {
        vehicle.setCommercial(true);
      }
      if (result != u.getUnclassified()) {
        return result;
      }
    }
    return unclassified;
  }

  /**
   * Return all received UDVC codes which matches the vehicle
   * 
   * @param vehicle
   * @return all class numbers of the vehicle
   */
  public int[] getVehicleClasses(Vehicle vehicle) throws Exception {
    // Slots are filled in list order, with -1 meaning no match. A rule whose class number is -1 is
    // therefore left out.
    int tempResult[] = new int[items.size()];
    int countMatches = 0;
    int i = 0;
    Iterator<UDVClassRule> it = iterator();
    while (it.hasNext()) {
      UDVClassRule u = it.next();
      int classId = u.classify(vehicle);
      if (classId != u.getUnclassified()) {
        tempResult[i] = classId;
        countMatches++;
      } else {
        tempResult[i] = -1;
      }
      i++;
    }
    if (countMatches == 0) {
      // Returns an empty array, never null.
      return new int[0];
    }
    int result[] = new int[countMatches];
    countMatches = 0;
    for (i = 0; i < tempResult.length; i++) {
      if (tempResult[i] != -1) {
        result[countMatches] = tempResult[i];
        countMatches++;
      }
    }
    return result;
  }

  /**
   * Get UDVC from list by index number
   * 
   * @param index
   * @return UDVC
   */
  public synchronized UDVClassRule get(int index) {
    return items.get(index);
  }

  /**
   * Get UDVC from List by class number
   * 
   * @param classid
   * @return UDVC
   * @throws Exception
   *           if not available
   */
  public synchronized UDVClassRule getByClassId(int classid) throws Exception {
    Iterator<UDVClassRule> it = iterator();
    UDVClassRule rule;
    while (it.hasNext()) {
      rule = it.next();
      if (rule.getClassification() == classid) {
        return rule;
      }
    }
    // A missing class throws a plain Exception. UDVClassFilter catches this to return null.
    throw new Exception();
  }

  /**
   * Get UDVC from List by rule id
   * 
   * @param ruleid
   * @return UDVC
   * @throws Exception
   *           if not available
   */
  public synchronized UDVClassRule getByRuleId(int ruleid) throws Exception {
    Iterator<UDVClassRule> it = iterator();
    UDVClassRule rule;
    while (it.hasNext()) {
      rule = it.next();
      if (rule.getIdAsInt() == ruleid) {
        return rule;
      }
    }
    throw new Exception();
  }

  /**
   * Length / Number Of classes
   * 
   * @return length of UDVC list
   */
  public synchronized int size() {
    return items.size();
  }

  /**
   * Order listed items by vehicle class
   */
  public synchronized void orderByVehClass() {
    // Reordering changes which rule classify matches first.
    Collections.sort(items, new _SortByVehClass());
  }

}
