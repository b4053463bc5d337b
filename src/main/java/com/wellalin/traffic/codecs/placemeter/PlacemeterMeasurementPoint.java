/*
 * Describes a measurement point; the CSV decoder fills only its metric list, one raw column name
 * per location column, so metrics() equals the number of count slots each record gets.
 */
package com.wellalin.traffic.codecs.placemeter;

import java.util.ArrayList;
import java.util.List;

public class PlacemeterMeasurementPoint{
    public enum MeasurementPointType{
        turnstile,
        doorway,
        area,}

    private List<String> metrics =new ArrayList<String>();
    /**
    * @return how many measurement values are reported in metrics as whole numbers
    */
    public int metrics(){
        return metrics.size();
    }
    
    /**
     * Duplicate names are kept, each adding a slot.
     */
    public void addMetric(String value){
        metrics.add(value);
    }
    
    public MeasurementPointType type;
    public long id;
    public String name;
    public final double[] location =new double[2];
    public final List<PMClassification> classes =new ArrayList<PMClassification>();

    public enum PMClassification{
        all,
        bike,
        ped,}

    public class PlacemeterMetric{
        public String ID;
        public String name;
    }
}
