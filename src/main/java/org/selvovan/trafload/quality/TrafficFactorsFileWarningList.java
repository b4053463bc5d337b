/*
 * Keeps warnings in the order they were added and exposes them only through add, size and indexed
 * get.
 */
package org.selvovan.trafload.quality;

import java.util.ArrayList;

public class TrafficFactorsFileWarningList {

    private ArrayList<TrafficFactorsFileWarning> list = new ArrayList();

    public void add(TrafficFactorsFileWarning warning) {
        list.add(warning);
    }

    public int size() {
        return list.size();
    }

    public TrafficFactorsFileWarning get(int index) {
        return list.get(index);
    }

}
