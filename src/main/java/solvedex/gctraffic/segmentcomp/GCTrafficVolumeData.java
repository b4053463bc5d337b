package solvedex.gctraffic.segmentcomp;

public interface GCTrafficVolumeData {
    public boolean hasVolumeData();
    
    public int getYear();
    
    /**
     * The AADT as a whole number.
     */
    public int getAADT();
    
    public double getAADTChange();
    
    /**
     * 
     * @return estimate of future AADT or zero if not available
     */
    public int getAADTFuture20();
    
    /**
     * K30 factor. Zero or less means it is absent.
     */
    public double getK30();

    public double getD30();
}
