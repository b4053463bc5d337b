package com.wellalin.traffic;

import java.io.File;

/** Class to reference both absolute and relative directories that represent a single site. The directory may have any location, but relative locations are relative to the program's data service root directory */
public class TrafficServerDirectoryOffset
{
// ----------------------------------------------------------------------------    
    public static final String PROTOCOL = "tsdl://";

// ----------------------------------------------------------------------------    

    
    private final File actualPath;
    /**
     * Null marks a path that lies outside the data loader root; isOffset and toString test for
     * this.
     */
    private final String offsetPath;
        
// ----------------------------------------------------------------------------    

    public TrafficServerDirectoryOffset(WimnetServiceImpl svc,String filePath)
    {
        // Takes the root from the service configuration, so the service must be configured before
        // this constructor runs.
        this(
                svc.getConfiguration().getProgramOptions().getDataloaderRoot(),
                filePath);
    }
    
    public TrafficServerDirectoryOffset(File dlRoot,String filePath)
    {
                
        if(filePath.startsWith(PROTOCOL))
        {
            offsetPath = filePath.substring(PROTOCOL.length());
            actualPath = new File(dlRoot,offsetPath);
        }
        else if(filePath.startsWith(dlRoot.getAbsolutePath() + File.separator))
        {
            // The +1 skips the separator after the root, so root "/data" and "/data/site7" give
            // offset "site7". A path that only shares a prefix, such as "/data2/x", does not match.
            offsetPath = filePath.substring(dlRoot.getAbsolutePath().length() + 1);
            actualPath = new File(filePath);
        }
        else
        {            
            offsetPath = null;
            actualPath = new File(filePath);
        }
    }
    
    /**
     * Used by replaceYear to set both fields directly, without classifying the path again.
     */
    private TrafficServerDirectoryOffset(String ofP,File acP)
    {
        this.offsetPath = ofP;
        this.actualPath = acP;
    }
    
    public TrafficServerDirectoryOffset replaceYear(int thisYear,int nextYear)
    {
        // Plain string replacement changes every occurrence of the digits in the path, including
        // digits inside other numbers or names.
        String actualPath = this.actualPath.getAbsolutePath().replace(
                Integer.toString(thisYear),
                Integer.toString(nextYear));
        
        String offsetPath = (this.offsetPath != null) ?
        
                this.offsetPath.replace(
                    Integer.toString(thisYear),
                    Integer.toString(nextYear)) : null;        
        
        return new TrafficServerDirectoryOffset(offsetPath,new File(actualPath));
    }
    
    static public TrafficServerDirectoryOffset createAsOffset(Object ... offset)
    {
        // Only the first element is stripped of the prefix, and the caller's array is changed in
        // place; an empty array throws.
        if(offset[0].toString().startsWith(PROTOCOL))
            offset[0] = offset[0].toString().substring(PROTOCOL.length());
        
        StringBuilder path = new StringBuilder(PROTOCOL);
        for(int i = 0; i < offset.length; ++i)
        {
            if(i > 0)
                path.append('/');
            path.append(offset[i]);
        }
        
        return new TrafficServerDirectoryOffset(WimnetWebHelper.getWimnetService(),path.toString());
    }
    
    public String getOffsetPath()
    {
        return offsetPath;
    }
                
// ----------------------------------------------------------------------------    

    public boolean isOffset()
    {
        return offsetPath != null;
    }
    
    public File getAbsoluteFile()
    {
        return actualPath;
    }
    
    public String getAbsolutePath()
    {
        return actualPath.getAbsolutePath();
    }
    
// ----------------------------------------------------------------------------    
    
    @Override
    public final String toString()
    {
        if(isOffset())
            return PROTOCOL + offsetPath;
        else
            return getAbsolutePath();
    }
}
