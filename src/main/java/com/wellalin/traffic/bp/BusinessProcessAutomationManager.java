package com.wellalin.traffic.bp;

import bias.security.User;

import com.wellalin.traffic.WimnetServiceImpl;
import com.wellalin.traffic.common.TimeUtils;
import com.ixnovia.apputils.TProperties;
import com.ixnovia.io.TPropertiesXMLIO;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Manages business process definitions stored as subdirectories of the home directory, one
 * directory per definition id, and runs their automatic "auto" instances.
 */
public class BusinessProcessAutomationManager
{
    // Refers to the top root of the BMP directory
    private File homeDir;
    private File pauseFile;

    private WimnetServiceImpl service;   

    public BusinessProcessAutomationManager()
    {

    }

    /**
     * Must be called before any other method: every other member reads homeDir or service, which
     * stay null until here.
     */
    public void init(WimnetServiceImpl service) throws Exception
    {
        this.homeDir = service.getConfiguration().getBPADir();
        this.homeDir.mkdirs();
        
        this.pauseFile = new File(homeDir, "pause.txt");

        this.service = service;
        // Runs after service is assigned. Any auto activity files left from an earlier run are
        // deleted so that auto instances start fresh.
        this.cleanupAutoInstances();        
    }

    public void start() throws Exception
    {
    	// nothing at present
    }

    public File getHomeDir()
    {
        return homeDir;
    }

    /**
     * Automation is paused while pause.txt exists in the home directory. Creating or deleting that
     * file toggles it with no other call.
     */
    public boolean isOn()
    {
        return !pauseFile.exists();
    }

    /**
     * The class must have a public no-argument constructor and extend BusinessProcessDefinition,
     * otherwise reflection or the cast throws.
     */
    public BusinessProcessDefinition install(String processDefinitionId,
                                             String className,
                                             User user) throws Exception
    {
        //Get an instance of the process class
        BusinessProcessDefinition result = (BusinessProcessDefinition) Class.forName(className).newInstance();

        //Initialize the process pctual name according to the passed in id
        result.init(processDefinitionId, homeDir);
        install(result, user);

        return result;
    }

    /**
     * Installing is idempotent: process.xml and auto.properties are written only when absent, so
     * existing settings survive a reinstall.
     */
    private void install(BusinessProcessDefinition result, User user) throws Exception
    {
        //Ensure all directory structures exist
        result.getFSS().makeProcDirs(result.isAutomatic());

        //Create a file called process.xml which has the classname of the installed process
        if (!result.getFSS().getProcessDefinitionFile().exists())
        {
            TProperties props = new TProperties();
            props.setProperty("classname", result.getClass().getName());
            TPropertiesXMLIO.storeToXML(props, result.getFSS().getProcessDefinitionFile());
        }

        if (result.isAutomatic())
        {
	        //We need an auto.properties file in which the any changes to the definition
    	    //get stored to disk. this is required because the definition itself is a class, and we
    	    //intend to track changes to the property object in the instance of that class.
        	//Since the class cannot be easily serialized (and remains fixed in any event), a
    	    //serialized object corresponding to the instance is kept in a file. NOTE: This implementation
	        //is only as permanenet as version migration is supported by Java.
    	    if (!result.getFSS().getAutoProperties().exists())
        	{
            	TPropertiesXMLIO.storeToXML(result.getProperties(), result.getFSS().getAutoProperties());
                // The single automatic instance always uses the fixed instance id "auto".
                BusinessProcess proc = new BusinessProcess(result, "auto", service);
                proc.save();
        	}
            
            
        } 
    }

    /**
     * Returns how many definitions had an auto activity file deleted. A missing file just makes
     * delete() return false and is not counted.
     */
    public int cleanupAutoInstances()
    {
        int countOfDeletions = 0;

        ArrayList<String> list = this.getDefinitionIds();

        for (String processDefinitionId : list)
        {
            BPMFileStorageSystem fss = new BPMFileStorageSystem(this.homeDir, processDefinitionId);
            boolean wasDeleted = fss.getAutoActivity().delete();

            if (wasDeleted)
                countOfDeletions++;
        }

        return countOfDeletions;
    }

    public BusinessProcessDefinition getProcessDefinition(String processDefinitionId) throws Exception
    {
    	BPMFileStorageSystem fss = new BPMFileStorageSystem(homeDir, processDefinitionId);
        //Get the class name by loading the process.xml
    	TProperties pn = TPropertiesXMLIO.loadFromXML(fss.getProcessDefinitionFile());
        // A process.xml without "classname" passes null to Class.forName, which throws.
        Object x = Class.forName(pn.getProperty("classname", null)).newInstance();
        BusinessProcessDefinition result = (BusinessProcessDefinition) x;
        result.init(fss);
        
        //Load the auto.properties
        TPropertiesXMLIO io = new TPropertiesXMLIO();
        // Saved auto properties overwrite the defaults held in the fresh definition's properties
        // object.
        io.loadFromXML(fss.getAutoProperties(), result.getProperties());
        
        return result;               
    }

    /**
     * Returns the first due automatic definition in directory-listing order, or null when none is
     * due. Definitions whose auto history holds an error are skipped until that error is cleared.
     */
    private BusinessProcessDefinition getNextAutomaticProcess() throws Exception
    {
        
        ArrayList<String> deflist = getDefinitionIds();
        for (String processDefinitionId : deflist)
        {
        	// Any definition directory that fails to load aborts the whole scan with an exception.
        	BusinessProcessDefinition def = getProcessDefinition(processDefinitionId);
        	if (def.shouldAutoRun())
        	{
        		// do not continue to re-try something which is in error
        		if (!def.getAutoHistory().hasError())
        		{
        			return def;
        		}
        	}
        }
        
        return null;
    }

    public BusinessProcess execNextAuto(User user) throws Exception
    {
    	BusinessProcessDefinition def = getNextAutomaticProcess();
        if (def == null) 
        	return null;
        return this.runAuto(user, def);
    }

    public BusinessProcess forceExecAuto(User user, String processDefinitionId) throws Exception
    {
    	return this.runAuto(user, getProcessDefinition(processDefinitionId));
    }
    
    /**
     * Returns null when the auto instance is inactive or already started, so a cycle in progress
     * is not run twice.
     */
    private BusinessProcess runAuto(User user, BusinessProcessDefinition def) throws Exception
    {
    	BusinessProcess result = new BusinessProcess(def, "auto", service);
    	if (result.isActive() && !result.hasStarted())
        {
            //THis is a fresh business process - so record a new execution time in the history
            def.getAutoHistory().recordRun(TimeUtils.now(true), 0, null);
            
            try
            {
                BusinessProcessTask.ProcessTaskData taskData = result.execute(user, null);
                //NOTE: The start of execution time is proactively recorded here - as it is a point of reference
                //to ensure the action history isn't run "twice" in a given cycle - and so the reported time is
                //not necessarily wholly accurate.
                if (taskData != null) def.getAutoHistory().recordRun(TimeUtils.now(true), 1, taskData.processOutput);     
                return result;       
            }
            catch (Exception ex)
            {
                //Record a new execution time with an error.
                def.getAutoHistory().recordRun(TimeUtils.now(true), 2, ex.getMessage());
                // The error is recorded before being rethrown. The recorded error then excludes
                // this definition from getNextAutomaticProcess.
                throw ex;
            }
        }
    	
    	return null;
    }

    /**
     * Returns business processes that have executed for the specified process definition.
     * @param processDefinitionId a name qualifier for the process
     */
    public List<BusinessProcess> getBusinessProcesses(String processDefinitionId) throws Exception
    {
        BusinessProcessDefinition def = getProcessDefinition(processDefinitionId);
        ArrayList<BusinessProcess> result = new ArrayList<BusinessProcess>();
        // listFiles returns null if the process directory is missing, which makes the loop throw
        // NullPointerException.
        File[] keys = def.getFSS().getProcDir().listFiles();
        for (int i = 0; i < keys.length; i++)
        {
            if (keys[i].isDirectory())
            {
                try
                {
                    BusinessProcess bp = new BusinessProcess(def, keys[i].getName(), service);
                    result.add(bp); 
                }
                catch (Exception ex)
                {
                    // An instance directory that cannot be loaded is logged and skipped, so one
                    // bad instance does not hide the others.
                    error(processDefinitionId, ex);
                }
            }
        }
        return result;
    }

    public ArrayList<String> getDefinitionIds()
    {    	   	
    	//This enables retrieval of all process ids, based on those that have installed... 
    	//A list of all process definitions.
    	ArrayList<String> result = new ArrayList<String>();
        // Only subdirectories count as definitions, so pause.txt and other plain files are
        // ignored.
        File[] keys = this.homeDir.listFiles();
        for (int i = 0; i < keys.length; i++)
        {
            if (keys[i].isDirectory())
            {
            	result.add(keys[i].getName());              
            }
        }
        return result;
    }

    public BusinessProcess getProcess(String processDefinitionId, String instanceId) throws Exception
    {
        BusinessProcessDefinition def = getProcessDefinition(processDefinitionId);
        BusinessProcess bp = new BusinessProcess(def, instanceId, service);
        return bp;
    }

    public BusinessProcess startNew(String processDefinitionId, TProperties props, User user) throws Exception
    {
        BusinessProcessDefinition def = getProcessDefinition(processDefinitionId);
        if (def.isAutomatic()) throw new Exception(
                "Business Process '" + def.getDescription() + "' is automatic - it cannot be run on demand");
        //Create a new manual ProcessInstanceId (an auto process instance doesn't need a special id, it's simply 'auto')
        String instanceId = "rep_" + System.currentTimeMillis();
        def.getFSS().newReportOutput(instanceId);
        TPropertiesXMLIO.storeToXML(props, def.getFSS().getInstanceProperties(instanceId));
        BusinessProcess result = new BusinessProcess(def, instanceId, service);
        result.save();
        return result;
    }

    public void edit(String processDefinitionId, String instanceId, TProperties props, User user) throws Exception
    {
        BusinessProcessDefinition def = getProcessDefinition(processDefinitionId);
        // Uses the same steps as startNew but with an existing instance id, rewriting its instance
        // properties.
        def.getFSS().newReportOutput(instanceId);
        TPropertiesXMLIO.storeToXML(props, def.getFSS().getInstanceProperties(instanceId));
        BusinessProcess result = new BusinessProcess(def, instanceId, service);
        result.save();
    }


    private void error(String id, Throwable ex)
    {
        System.err.println("Error retrieving business process " + id + " " + ex);
    }
    
}
