/*
 * Wraps a signed product license and answers which modules and limits it grants. validate must run
 * first: it checks the signature and copies each module flag into a boolean field. Until then
 * every flag is false. Most module getters also return true when the test module is granted; the
 * USA, Australia and South Africa flags do not. Decoder lists and station limits are read from
 * license properties on each call.
 */
package com.wellalin.traffic;

import com.ixnovia.licensing.LicenseException;
import com.ixnovia.licensing.ProductLicense;

import java.io.File;
import java.util.Collection;
import java.util.HashSet;
import java.util.StringTokenizer;

/** Exposes the licensed modules and limits of a product license. */
public class TrafficServerLicense
{
//-----------------------------------
    private ProductLicense license;
    /**
     * Used only by hasWIMShot to reach the configured real-time data directory.
     */
    private WimnetServiceImpl service;
    public TrafficServerLicense(WimnetServiceImpl service,ProductLicense lic)
    {
        this.service = service;
        license = lic;
    }
    public ProductLicense getLicenseData() {return license;}
//-----------------------------------

    private boolean hasTest = false;
    
    public boolean hasTest() {return hasTest;}

//-----------------------------------

    private boolean hasFHWA = false;
    
    public boolean hasFHWA() {return hasFHWA;}

//-----------------------------------

    private boolean hasAus = false;
    
    public boolean hasAus() {return hasAus;}

//-----------------------------------

    private boolean hasRSA = false;

    public boolean hasRSA() {return hasRSA;}

//-----------------------------------

    private boolean hasGIS = false;
    
    /**
     * The test module enables this and the other getters below that check hasTest first.
     */
    public boolean hasGIS()
    {
        if(hasTest()) return true;
        return hasGIS;
    }

//-----------------------------------

    /** Although this is licensed separatly, programmatiaclly, this is merely a case of 
     * determing whether the Web-Based Datalogger Data Path is configured, or not. */
    public boolean hasWIMShot()
    {
        // Any exception while reading the configuration makes this report true; only a configured
        // path that does not exist gives false.
        try
        {
            File f = new File(this.service.getConfiguration().getRTDataDir());
            return f.exists();
        }
        catch(Exception ex)
        {}
        return true;
    }
    
//-----------------------------------

    private boolean hasWimnet = false;

    public boolean hasWimnet()
    {
        if(hasTest()) return true;          
        return hasWimnet;
    }

//-----------------------------------

    private boolean hasSurveys = false;
   
    public boolean hasSurveys()
    {
      if(hasTest()) return true;
      // Granted by its own module or by the USA module.
      return hasFHWA() || hasSurveys;
    }
            
//-----------------------------------

    private boolean hasAADT = false;

    public boolean hasAADT()
    {
      if(hasTest()) return true;
      return hasAADT;
    }

//-----------------------------------    

    private boolean hasUMan = false;

    public boolean hasUserMan()
    {
      if(hasTest()) return true;
      return hasUMan;
    }
    
//-----------------------------------    

    private boolean hasTemplateReports = false;

    public boolean hasTemplateReports()
    {
      if(hasTest()) return true;
      return hasTemplateReports;
    }

//-----------------------------------

    private boolean hasTrafficReports = false;

    public boolean hasTrafficReports()
    {
      if(hasTest()) return true;
      return hasTrafficReports;
    }

//-----------------------------------

    private boolean hasTCDB = false;
    private boolean hasUDVC = false;

    public boolean hasUDVC()
    {
      if(hasTest()) return true;
      return hasUDVC;
    }
    
//-----------------------------------    

    private boolean hasSytaTor = false;

    public boolean hasSytaTor()
    {
      if(hasTest()) return true;
      return hasSytaTor;
    }

//-----------------------------------

    public String getCompany()
    {
        return license.getCompany();
    }

    public String getCompanyId()
    {
        return license.getCompanyId();
    }
    
//-----------------------------------

    public String getOwner()
    {
        return license.getOwner();
    }
    
//-----------------------------------

    public String getName()
    {
        return license.getName();
    }

//-----------------------------------

    public Collection<String> getDecoders()
    {
        HashSet<String> result = new HashSet<>();
        // The property holds a comma-separated list; only the whole string is trimmed, so "a, b"
        // yields "a" and " b".
        String decoders = license.getProperty("fileformats");
        if(decoders == null) return result;
        
        decoders = decoders.trim();
        
        StringTokenizer sk = new StringTokenizer(decoders,",");
        while(sk.hasMoreElements())
            result.add(sk.nextElement().toString());

        return result;
    }

    public boolean isLicensedDecoder(String decoderId)
    {
        try
        {
            
            Collection<String> decoders = getDecoders();
            // An empty list, including a missing property, means every decoder is licensed.
            if(decoders.size() == 0) return true;
            if(hasTest()) return true;
            return decoders.contains(decoderId);
        }
        catch(Exception ex)
        { }
        // Reached only when reading the decoders throws.
        return false;
    }

//-----------------------------------

    public int getMaxVBVStations(int defaultValue)
    {
    	try
    	{
    		// A missing or non-numeric property makes parseInt throw, and the caller's default is
    		// returned.
    		return Integer.parseInt(this.license.getProperty("maxvbvlocations")); 
    	}
    	catch(Exception ex)
    	{
    		return defaultValue;
    	}
    }
    public int getMaxCountStations(int defaultValue)
    {
    	try
    	{
    		return Integer.parseInt(this.license.getProperty("maxcclocations")); 
    	}
    	catch(Exception ex)
    	{
    		return defaultValue;
    	}
    }

//-----------------------------------

    private boolean hasModule(String module)
    {
        try
        {
            // A module counts only when its value is "true" in any letter case; any exception
            // during the lookup gives false.
            return this.license.getModule(module).getValue().equalsIgnoreCase("true");
        }
        catch(Exception e)
        {
            return false;
        }
    }
    
//-----------------------------------

    public boolean hasModule(TrafficServerLicenseModule module)
    {
        // The enum constant's name is the key looked up in the license.
        return hasModule(module.getId());
    }
    
//-----------------------------------

    public void validate() throws LicenseException
    {
        /* First check the signature */
        this.license.validate();

        // Reached only when the signature check does not throw; a failed check leaves the flags as
        // they were.
        hasFHWA = hasModule(TrafficServerLicenseModule.fhwa);
        hasAus = hasModule(TrafficServerLicenseModule.culr);
        hasRSA = hasModule(TrafficServerLicenseModule.rsa);
        hasGIS = hasModule(TrafficServerLicenseModule.gisr);
        hasTest = hasModule(TrafficServerLicenseModule.test);
        
        hasWimnet = hasModule(TrafficServerLicenseModule.vbvr);
        
        hasAADT = hasModule(TrafficServerLicenseModule.aadt);
        
        hasSurveys = hasModule(TrafficServerLicenseModule.surv);
                
        hasUMan = hasModule(TrafficServerLicenseModule.uman);        
        
        hasUDVC = hasModule(TrafficServerLicenseModule.udvc);
        
        hasTemplateReports = hasModule(TrafficServerLicenseModule.trep);
        
        hasTrafficReports = hasModule(TrafficServerLicenseModule.trar);
        
        hasSytaTor = hasModule(TrafficServerLicenseModule.vbms);
        
        hasTCDB = true;
    }

}
