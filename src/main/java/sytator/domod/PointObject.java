/*
 * Extends a latitude/longitude point with a coordinate timestamp, which it reports as its time.
 * Static helpers average or bound collections of points and skip any point whose isSet is false.
 */
package sytator.domod;

import com.ixnovia.apputils.LatLngPoint;
import com.ixnovia.math.BoundingBox;

public abstract class PointObject extends LatLngPoint implements TimedInterface
    {
    public long coordinateTime;
    
    @Override
    public long getTime() 
        { return coordinateTime; }

    /**
     * Input is ordered longitude first. A single 360-degree shift wraps values just outside the
     * range, so 190 becomes -170 and -200 becomes 160.
     */
    public void setLatLngFromLngLat(double[] lngLat)
        { this.latitude = lngLat[1];
          this.longitude = lngLat[0];
          if (this.longitude < -180)
             this.longitude += 360;
          else if (this.longitude > 180)
                  this.longitude -= 360; 
        }
            
    public final boolean hasCoordinate() { return isSet(); }

    public void copyFrom(PointObject other) 
        { super.setFrom(other);
          this.coordinateTime = other.coordinateTime;
        }
    
    /**
     * Returns the arithmetic mean of the set points as latitude then longitude, so latitudes 10
     * and 20 average to 15. Null input or no set points gives {0, 0}.
     */
    public static double[] getCenter(Iterable<? extends LatLngPoint> points)
        { final double[] result = new double[2];
          if (points == null)
             return result;
          int count = 0;
          for(LatLngPoint cs : points)
             if (cs.isSet())
                { result[0] += cs.latitude;
                  result[1] += cs.longitude;
                  ++count;
                }
          
          if (count > 0)
             { result[0] /= count;
               result[1] /= count;
               }
          return result;
        }
    
    public static BoundingBox getBoundingBox(Iterable<? extends LatLngPoint> points)
        { BoundingBox result = new BoundingBox();
          for(LatLngPoint po : points)
             if (po.isSet())
                result.add(po.toLatLngHeight());
          return result;
        }
    }
