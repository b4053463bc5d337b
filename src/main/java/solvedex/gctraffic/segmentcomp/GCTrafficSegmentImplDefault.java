/*
 * Holds one traffic segment's data for one year as composed parts: referencing attributes, volume
 * data, vehicle class percentages, processing records and a start/center/end geometry. Each part
 * is a nested class that implements the matching read interface and adds setters and a copyFrom
 * that pulls values through the source's interface getters. The volume part reads its year back
 * from the owning segment, so setYear on the segment is what its getYear reports. Class
 * percentages live in arrays indexed by class ID from 1 up to the scheme's maxClassID, with index
 * 0 unused.
 */
package solvedex.gctraffic.segmentcomp;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class GCTrafficSegmentImplDefault implements GCTrafficSegment {
    
    
    protected int year;
    protected final GCTrafficSegmentReferencingDataImplDefault referencing = new GCTrafficSegmentReferencingDataImplDefault();
    
    /**
     * Copies only the referencing attributes and the geometry points; year, volume, class and
     * processing data of this segment stay as they were.
     */
    public void copyRefs(GCTrafficSegment other) {
        referencing.copyFrom(other.getReferencing());
        getGeometry().copyFrom(other.getGeometry());
    }
    
    /**
     * Receives this segment during field initialization and keeps it only so that its getYear can
     * delegate to the segment's year later.
     */
    protected final VolumeDataImplDefault volumeData = new VolumeDataImplDefault(this);
    /**
     * Assigned in the constructor rather than inline because its arrays are sized from the scheme
     * passed in.
     */
    protected final ClassSystemDataImplDefault classSystemData;
    protected final GCTrafficSegmentProcessDataImplDefault processing = new GCTrafficSegmentProcessDataImplDefault();
    protected final GCTrafficSegmentReferencingGeometry geom = new GCTrafficSegmentReferencingGeometry();
    /**
     * Field initializers run before this body, so every part but the class data already exists
     * here.
     */
    public GCTrafficSegmentImplDefault(GCTrafficClassDataScheme scheme) {
        this.classSystemData = new ClassSystemDataImplDefault(scheme);
    }

    public String toString() {
        // Processing and geometry are not included in this text.
        return year+" "+referencing.toString()+" "+volumeData.toString()+" "+classSystemData.toString();
    }
    
      
    public static final class  GCTrafficSegmentReferencingDataImplDefault implements GCTrafficSegmentReferencing {

        public long segmentKey;
        public String clientSegmentID;
        public int rfc;
        public int sysid;
        public String regionID;
        public String routeID;
        public int dir;
        public String desc;
        public String lrsID;
        private double startKm;
        private double endKm;
        private double lengthKm;
        
        public GCTrafficSegmentReferencingDataImplDefault() {
        }
        
        /**
         * Length is copied as its own value; it is not derived from start and end, and setLinear
         * never changes it.
         */
        public void copyFrom(GCTrafficSegmentReferencing other) {
            this.segmentKey = other.getSegmentKey();  
            this.clientSegmentID = other.getClientSegmentID();
            this.rfc = other.getRoadFC();
            this.sysid = other.getRoadSysID();
            this.regionID = other.getRegionID();
            this.routeID = other.getRouteID();
            this.dir = other.getDirection();
            this.desc = other.getDescription();
            this.lrsID = other.getLRSID();
            this.startKm = other.getStartKm();
            this.endKm = other.getEndKm();
            setLengthKm(other.getLengthKm());
        }
        
        @Override
        public final long getSegmentKey() {return segmentKey;}

        
        @Override
        public final String getClientSegmentID() {return clientSegmentID;}
        
        @Override
        public final int getRoadFC() {return rfc;}
        
        @Override
        public final int getRoadSysID() {return this.sysid;}
        
        @Override
        public final String getRegionID() {return regionID;}

        @Override
        public final String getRouteID() { return this.routeID;}

        @Override
        public int getDirection() {
            return dir;
        }

        @Override
        public boolean isOneWay() {
            // Any positive direction code counts as one-way; zero or a negative code returns
            // false.
            return dir > 0;
        }
        
        @Override
        public String getLRSID() {
            return lrsID;
        }
        
        @Override
        public double getStartKm() {
            return startKm;
        }
        
        @Override
        public double getEndKm() {
            return endKm;
        }

        @Override
        public double getLengthKm() {
            return lengthKm;
        }
        
        @Override
        public String getDescription() {return desc;}

        /**
         * Sets only start and end; lengthKm keeps its old value until setLengthKm is called.
         */
        public void setLinear(double st, double en) {
            this.startKm = st;
            this.endKm = en;
        }

        public void setLengthKm(double valueKm) {
            this.lengthKm = valueKm;
        }
        
        public String getRegionIDRFCKey() {
            // Upper-cases the region and joins it to the road class code, so region "north" with
            // class 3 gives "NORTH_3" and a null region gives "_3".
            return (getRegionID()!=null ? getRegionID().toUpperCase() : "")+"_"+getRoadFC();
        }
        
        public String getRegionIDRouteKey() {
            // Null parts become empty strings, so region "north" with route "i5" gives "NORTH_I5"
            // and both null give "_".
            return (getRegionID()!=null ? getRegionID().toUpperCase() : "")+"_"+(this.routeID!=null ? this.routeID.toUpperCase() : "");
        }
        
        /**
         * Null IDs add nothing and SYS appears only for a positive system ID, e.g. "A12 RFC=3
         * REG=N RTE=5 DIR=0".
         */
        public String toString() {
            StringBuilder result = new StringBuilder();
            if (this.clientSegmentID!=null) result.append(clientSegmentID);
            result.append(" RFC=");
            result.append(rfc);
            result.append(" REG=");
            if (this.regionID!=null) result.append(regionID);
            result.append(" RTE=");
            if (this.routeID!=null) result.append(routeID);
            result.append(" DIR=");
            result.append(dir);
            if (sysid > 0) {
                result.append(" SYS=");
                result.append(sysid);
            }

            return result.toString();
        }

        
    }
    
    @Override
    public final int getYear() {return year;}
    public void setYear(int yvalue) {year = yvalue;}

    @Override
    public GCTrafficSegmentReferencing getReferencing() {
        return referencing;
    }
    public GCTrafficSegmentReferencingDataImplDefault getReferencingImpl() {
        return referencing;
    }

    @Override
    public GCTrafficVolumeData getVolumeData() {
        return this.volumeData;
    }
    public VolumeDataImplDefault getVolumeDataImpl() {
        return this.volumeData;
    }

    @Override
    public GCTrafficClassData getClassData() {
        return this.classSystemData;
    }
    public ClassSystemDataImplDefault getClassSystemDataImpl() {
        return this.classSystemData;
    }

    @Override
    public GCTrafficSegmentProcessData getProcessData() {
        return processing;
    }
    
    public GCTrafficSegmentProcessDataImplDefault getProcessDataImpl() {
        return processing;
    }


    @Override
    public GCTrafficSegmentReferencingGeometry getGeometry() {
        return geom;
    }
    
    
    public static class VolumeDataImplDefault implements GCTrafficVolumeData {
        /**
         * NaN marks that no change value has been set, which hasAADTChange tests; the other fields
         * start at zero.
         */
        protected double aadtChange = Double.NaN;
        protected double aadt, aadtFuture20;
        private double K30;
        private double D30;
        private GCTrafficSegment parent;
        
        public VolumeDataImplDefault(GCTrafficSegment segment) {
            this.parent = segment;
        }

        @Override
        public int getYear() {
            return parent.getYear();
        }
        
        @Override
        public boolean hasVolumeData() {
            // Zero or negative AADT is treated as having no volume data.
            return aadt > 0;
        }
        
        public boolean hasKD() {
            return K30 > 0 && D30 > 0;
        }
        
        @Override
        public final int getAADT() {return (int)aadt;}
        
        public void setAADT(double value) {this.aadt = value;}
        
        @Override
        public int getAADTFuture20() { return (int)this.aadtFuture20; }

        @Override
        public final double getAADTChange() { return this.aadtChange; }
        
        public void setAADTChange(double value) { this.aadtChange = value; }
        public final boolean hasAADTChange() { return !Double.isNaN(this.aadtChange);}

        @Override
        public double getK30() {
            return this.K30;
        }

        @Override
        public double getD30() {
            // The stored D30 passes through DFactor.adjusted on every read, while toString prints
            // the stored value as it is.
            return DFactor.adjusted(this.D30);
        }
        
        /**
         * The future value is stored as a double and truncated only when getAADTFuture20 reads it.
         */
        public void set(double aadt, double k30, double d30, double fv20) {
            this.aadt = aadt;
            setKD(k30, d30);
            this.aadtFuture20 = fv20;
        }

        public void setKD(double k30, double d30) {
            this.K30 = k30;
            this.D30 = d30;
        }

        public void setAADTKD(GCTrafficVolumeData other) {
            set(other.getAADT(), other.getK30(), other.getD30(), other.getAADTFuture20());
        }

        /**
         * The year is not copied because this part always reports its owning segment's year.
         */
        public void copyFrom(GCTrafficVolumeData other) {
            this.setAADTKD(other);
            this.aadtChange = other.getAADTChange();
        }
        
        @Override
        public String toString() {
            return "AADT="+aadt+" K="+this.K30+" D="+this.D30;
        }
    }


  

    
    public static class ClassSystemDataImplDefault implements GCTrafficClassData {
 
        protected double[] percent;
        protected double[] percentpeak;
        private GCTrafficClassDataScheme scheme;
        /**
         * Used only for an empty average: NO_SCHEME with zero-length arrays, so getSum is 0,
         * hasClassData is false and any class lookup is out of bounds.
         */
        private ClassSystemDataImplDefault() {         
            scheme = GCTrafficClassDataScheme.NO_SCHEME;
            percent= new double[0];
            percentpeak = new double[0];
        }
        protected ClassSystemDataImplDefault(GCTrafficClassDataScheme sch) {
            this.scheme = sch;
            percent = new double[1+sch.maxClassID];
            percentpeak = new double[1+sch.maxClassID];
        }
        
        @Override
        public double getClassPct(int classID) {
            // No bounds check; classID must lie within the array, from 1 up to the scheme's
            // maxClassID for normally sized data.
            return percent[classID];
        }
        
        @Override
        public double getClassPeakPct(int classID) {
            return percentpeak[classID];
        }
        
        @Override
        public GCTrafficClassDataScheme getScheme() {
            return this.scheme;
        }

        @Override
        public boolean hasClassData() {
            // Looks only at the total percentages; peak values do not count toward having class
            // data.
            return getSum() > 0.0;
        }
        
        @Override
        public double getPctTrucks() {
            return this.scheme.getTruckPct(this);
        }
        
        public double getPeakSU() {
            // Fixed indexes 5 and 6 need arrays of length at least 7, that is a scheme with
            // maxClassID of 6 or more.
            return percentpeak[5];
        }

        public double getPeakCU() {
            return percentpeak[6];
        }
        
        public double getSum() {
            double result = 0;
            for (double d : percent) {result += d;}
            return result;
        }
        
        /**
         * Replaces the scheme and allocates new arrays sized from the source's scheme; index 0
         * stays 0.
         */
        public void copyFrom(GCTrafficClassData src) {
            this.scheme  = src.getScheme();
            this.percent = new double[1+src.getScheme().maxClassID];
            this.percentpeak = new double[1+src.getScheme().maxClassID];
            for(int classID=1;classID<=src.getScheme().maxClassID;classID++) {
                this.percent[classID] = src.getClassPct(classID);
                this.percentpeak[classID] = src.getClassPeakPct(classID);
            }
        }
        
        public void setPct(double [] newPercent, double [] newPeak) {
            // Both arrays are sized from newPercent alone, so three values give length 4 filled at
            // 1 to 3; newPeak must not be longer than newPercent, and the scheme is left
            // unchanged.
            percent = new double[1+newPercent.length];
            percentpeak= new double[1+newPercent.length];
            for(int i=0;i<newPercent.length;i++)
                setPct(i+1, newPercent[i]);
            for(int i=0;i<newPeak.length;i++)
                setPctPeak(i+1, newPeak[i]);
        }
        
        public void setPct(int classid, double pct) {
            // Small negatives down to -0.01 are accepted and stored as given, e.g. -0.005; -0.02
            // throws.
            if (pct < -.01) {
                throw new IllegalArgumentException("PCT "+pct);
            }
            this.percent[classid] = pct;
        }
         
        public void setPctPeak(int classid, double pctpeak) {
            if (pctpeak < -.01) {
                throw new IllegalArgumentException("PCT "+pctpeak);
            }
            this.percentpeak[classid] = pctpeak;
        }
        
        public String toString() {
            return "Class Sum="+getSum();
        }
            
        /**
         * The first element fixes the scheme and array size, and later elements must have the same
         * size, since each is looped to its own maxClassID. For two inputs with class 5 at 10 and
         * 20 the result holds 15; an empty input gives the no-scheme instance.
         */
        public static ClassSystemDataImplDefault createAsAverage(Iterable<GCTrafficClassData> data) {
            int count = 0;
            double[] sumTotal = null;
            double[] sumPeak = null;
            GCTrafficClassDataScheme scheme = null;
            for (GCTrafficClassData c : data) {
                if (count==0) {
                    sumTotal = new double[1+c.getScheme().maxClassID];
                    sumPeak = new double[1+c.getScheme().maxClassID];
                    scheme = c.getScheme();
                }
                count++;
                for(int classID=1;classID<=c.getScheme().maxClassID;classID++) {
                    sumTotal[classID] += c.getClassPct(classID);
                    sumPeak[classID] += c.getClassPeakPct(classID);
                }
            }
            
            if (scheme == null) {
                return new ClassSystemDataImplDefault();
            }
            
            // build the result instance as an average
            ClassSystemDataImplDefault result = new ClassSystemDataImplDefault(scheme);
            for (int classID=1;classID<=result.getScheme().maxClassID;classID++) {
                // Count is always positive here, since a scheme was found only if at least one
                // element was seen.
                double pct = count > 0 ? sumTotal[classID]/count : 0.0;
                double peak = count > 0 ? sumPeak[classID]/count : 0.0;
                result.setPct(classID,pct);
                result.setPctPeak(classID, peak);
            }
            return result;
        }
        
    }

     public static class GCTrafficSegmentProcessDataImplDefault implements GCTrafficSegmentProcessData {
        private int v_method;
        private int c_method;
        private String comment;
        /**
         * Both lists are public and mutable, so callers fill them directly; copyFrom clears them
         * before adding.
         */
        public final List<String> v_sids = new ArrayList<>();
        public final List<String> c_sids = new ArrayList<>();
        @Override
        public int getVolumeMethod() { return v_method; }

        @Override
        public Collection<? extends String> getVolumeStationIDs() {
            return v_sids;
        }

        @Override
        public int getClassMethod() {return c_method;}
        
        public void setCMethod(int value) {c_method = value;}

        @Override
        public Collection<? extends String> getClassStationIDs() {
            return c_sids;
        }

        public void setVMethod(int v_method) {
            this.v_method = v_method;
        }
        

        @Override
        public String getComment() {
            return this.comment;
        }
        
        public void setComment(String c) {
            this.comment = c;
        }

        /**
         * Station ID lists are cleared and refilled in place, keeping the same list objects that
         * callers may hold.
         */
        public void copyFrom(GCTrafficSegmentProcessData src) {
            this.v_method = src.getVolumeMethod();
            this.c_method = src.getClassMethod();
            this.v_sids.clear(); this.v_sids.addAll(src.getVolumeStationIDs());
            this.c_sids.clear(); this.c_sids.addAll(src.getClassStationIDs());
            this.comment = src.getComment();
        }
        
        
        public String toString() {
            // Shows only the two method codes, not the station IDs or comment.
            return "v="+v_method+" c="+c_method;
        }

     }
    
}
