/*
 * Nests values: each node holds a Double that starts null and a fixed array of empty child nodes
 * created up front.
 */
package solvedex.opengeodb.statistics;

public class OpenGeoDBValue {
    public Double value;
    public final OpenGeoDBValue[] values;

    public OpenGeoDBValue(int number){
        this.values = new OpenGeoDBValue[number];
        for(int i=0;i<number;i++) this.values[i] = new OpenGeoDBValue();
    }

    public OpenGeoDBValue(){
        this(0);
    }
}
