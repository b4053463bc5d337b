package com.wellalin.traffic.qa;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

/**
 * Set of data for which alerts are processed.
 */
public class QualityAlertList implements Iterable<QualityAlert>
{
    private final List<QualityAlert> data = new ArrayList<>();
	/**
	 * IDs are kept alongside the list so contains is a set lookup; duplicates stay in the list but
	 * the set holds each ID once.
	 */
	private HashSet<String> alertIDs = new HashSet<>();
	
    public void add(QualityAlert alert) {
        data.add(alert);
		// Alerts of the same class share an ID, so the set cannot count alerts; use size for that.
		alertIDs.add(alert.getId());
    }
    public void addAll(QualityAlertList alerts) {
        for (QualityAlert a : alerts) add(a);
    }
    
    public QualityAlert get(int index) { return data.get(index); }
    
	public boolean contains(String alertId) { return alertIDs.contains(alertId); }
	
    public int size() { return data.size(); }
    public void clear() {
        data.clear();
		alertIDs.clear();
	}
    
    public boolean hasAlert() { return size() > 0; }
    
	/**
	 * Determines if any alert in this list affects the whole station.
	 * @return 
	 */
    public boolean hasAffectsStationAlert() {
        for (QualityAlert alert: data) {
            if (alert.affectsStation()) return true;
        }
        return false;
    }

	/**
	 * Selects all of the QualityAlert objects with the same affected data type.
	 * @param affectedData to search for (returns subset)
	 * @return
	 */
	public QualityAlertList select(AlertAffectedData affectedData) {
		QualityAlertList result = new QualityAlertList();
		for (QualityAlert qa : data) {
			// Compared by identity, so this relies on each affected-data value being a single
			// instance.
			if (qa.getAffectedData() == affectedData) result.add(qa); 
		}
		return result;
	}

    /**
	 * Determines if any alert in this list affects per-location data.
	 * @return 
	 */
    public boolean hasAffectsLocationAlert() {
        for (QualityAlert alert: data) {
            if (alert.affectsLocation()) return true;
        }
        return false;
    }
    
	/**
	 * 
	 * @return String list (comma separated list) of alerts contained in the list
	 */
    @Override public String toString() {
        // An empty list gives an empty string; two alerts give "a,b" with no spaces.
        if (data.size() == 0) return "";
        if (data.size() == 1) return data.get(0).getId();
        
        StringBuilder result = new StringBuilder(data.get(0).getId());
        for (int i = 1; i < data.size(); i++) result.append(',').append(data.get(i).getId());
        return result.toString();
    }

    @Override public Iterator<QualityAlert> iterator() { return data.iterator(); }
  }
