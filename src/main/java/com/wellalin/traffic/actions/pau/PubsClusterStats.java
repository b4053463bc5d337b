/*
 * Implements the pubcluster command, which groups the stations of a site group by their most
 * recent published annual statistics using Ward's minimum variance clustering. doPerform fills a
 * PubsClusterStatsParams from the arguments and fetches the records. It turns each record into an
 * observation vector through the chosen AnalysisType or the statistics named on the command line,
 * checks the observation count, and runs the analyzer until ClusterAnalysisObserver reaches the
 * target cluster count. Each resulting cluster is printed as a table of its centroid and member
 * stations, and the cluster count is returned.
 */
package com.wellalin.traffic.actions.pau;

import bias.security.User;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.common.NameDescriptionInterface;
import com.wellalin.traffic.common.SiteGroup;
import com.wellalin.traffic.publish.PublishedAnnualRecord;
import com.wellalin.traffic.publish.PublishedValueKeys;
import com.wellalin.traffic.publish.ResultNotPublishedException;
import com.ixnovia.math.clusteranalysis.Cluster;
import com.ixnovia.math.clusteranalysis.ClusterAnalyzer;
import com.ixnovia.math.clusteranalysis.WardsMinimumVarianceMethod;
import com.ixnovia.math.optimisation.Observation;

public class PubsClusterStats extends WellalinSystemCommand{
  /** Minimum and maximum number of observations */
  private int[] MINMAX_OBSERVATIONS = new int[] {5, 1000};
  
  @Override
  protected void initInfo(WellalinSystemCommandInfo info){
    info.command = "pubcluster";
    info.visibility = CommandVisibility.experimental;
    info.summaryInfo = "Performs cluster analysis on published statistics using Ward's method";
    info.returnValue = "Number of clusters";
    info.printResultOnCompletion = CompletionPrintOperation.printreturnvalue;
    info.isLongRunning = true;
    info.since = 69;
    info.contextInfo = "Use this to find sets of stations (clusters) that share similar published data characteristics";
  }  
  
  protected String doPerform(PAUCommandStructure command, ScriptExecutionEnvironment env, MonitorDisplay consoleOut, WimnetProgressMeter meter)throws Exception{
    PubsClusterStatsParams params = new PubsClusterStatsParams();
    
    try{
      // An unknown or missing method name is ignored, which leaves the default rawpubs.
      params.atype = AnalysisType.valueOf(command.getParam(0));
    }catch(Exception e){}
    
    params.clusters = command.getParam(1, 3);    
    params.group = super.getService().getPs().getPsSitegroup().getSiteGroupByDescription(command.getParam(2));  
    
    // Every argument after the group description becomes a statistic key, in order; for example,
    // rawpubs,3,group,aadt,aadtt gives aadt and aadtt.
    if (command.numberOfParams()>3){
      //Pubs from command line      
      params.pubsFromCommandLine = new String[command.numberOfParams()-3];
      for (int i=0;i<params.pubsFromCommandLine.length;i++){
        params.pubsFromCommandLine[i] = command.getParam(i+3);
      }
    }
    
    // For class5vs9 and volvstrucks this is the type's predefined key list; for rawpubs it is the
    // command-line list, which stays null if no statistics were given.
    String[] pubs = params.getPubsToQuery();    

    meter.action("Selecting", "Recent publications");
    PublishedAnnualRecord[] recs = super.getService().getPs().getPsPublications().getMostRecentPublications(params.group.getName(), pubs[0], pubs, null);
    
    ClusterAnalyzer ca = new WardsMinimumVarianceMethod();
    ca.addDimensions(params.getDimensions());
        
    int observations=0;
    // Null records, and stations missing a needed statistic (signalled by
    // ResultNotPublishedException), are left out and not counted. Each added observation keeps the
    // record itself as its ID, which printClusterResults reads back.
    for (PublishedAnnualRecord par : recs){
      if (par!=null){
        try{
          double[] dataToAdd = params.getObsData(par);
          ca.addObservation(par, dataToAdd);        
          observations++;
        }catch(ResultNotPublishedException rnp){}
      }
    }
    
    if (observations<=MINMAX_OBSERVATIONS[0]){
      super.throwException("Too few observations in this group", observations + " should be greater than " + MINMAX_OBSERVATIONS[0]);
    }
    if (observations>MINMAX_OBSERVATIONS[1]){
      super.throwException("Too many observations in this group", observations + " should be less than " + MINMAX_OBSERVATIONS[1]);
    }
    meter.action("Clustering", Integer.toString(observations));
    // Progress is measured from one cluster per observation down to the target.
    ClusterAnalysisObserver observer = new ClusterAnalysisObserver(params.clusters, observations, meter);
    
    ca.run(observer);
    

    for (int i=0;i<ca.numberOfClusters();i++){
      printClusterResults(ca.getCluster(i), i+1, params, consoleOut);
    }
    
    
    // Returns the number of clusters the analyzer ended with, which is also the number of tables
    // printed.
    return Integer.toString(ca.numberOfClusters());
  }
  
  /**
   * The first row shows the cluster centroid. Then each member gets one row, with values
   * recomputed from the record held in its observation ID, so the columns follow getDimensions.
   */
  private void printClusterResults(Cluster c, int clusterIndex, PubsClusterStatsParams params, MonitorDisplay out)throws Exception{
    String dims[] = params.getDimensions();
    double[] centroid = c.getCurrentCentroid();

    out.printTitle("Cluster " + clusterIndex);
    String[] headerRow = new String[1+dims.length];
    headerRow[0] = "Station ID";
    for (int x=0;x<dims.length;x++){
      headerRow[x+1] = dims[x];
    }
    out.printHeaderRow(headerRow);
    Object[] values = new Object[1+dims.length];
    
    values[0] = "Center";
    for (int x=0;x<dims.length;x++){
      values[x+1] =  centroid[x];
    }
    out.printBodyRow(values);
    for (Observation o : c.getObservations()){
      PublishedAnnualRecord par = (PublishedAnnualRecord)o.ID;
      values[0] = par.getClientID();
      
      double[] obs = params.getObsData(par);
      for (int x=0;x<dims.length;x++){
        values[x+1] = obs[x];
      }      
      out.printBodyRow(values);
    }
    out.printCloseTable();
  }  
  
  public void printHelpUsage(User user, MonitorDisplay out){
    out.printCommandSyntax(getCommand(), "method,clusters,groupdesc,pub1,pub2,pub3");
    out.printHelpParameter("method", ParamRequiredStatus.always           , "Method of analysis", null, AnalysisType.values()); 
    out.printHelpParameter("clusters", ParamRequiredStatus.always, "Target number of clusters");    
    out.printHelpParameter("groupdesc", ParamRequiredStatus.always, "Description of the station group containing stations that should be analyzed");    
    out.printHelpParameter("pub1", ParamRequiredStatus.depends, "The first published statistic used in the 'rawpubs' analysis");    
    out.printHelpParameter("pub2", ParamRequiredStatus.depends, "The second published statistic used in the 'rawpubs' analysis");    
    out.printHelpParameter("pub3", ParamRequiredStatus.notrequired, "A third, optional published statistic used in the 'rawpubs' analysis");
    out.println("This command can use either two or three statistics. Stations which dont have all selected statistics are not analyzed");    
    
    out.printExample(getCommand(), "rawpubs,3,Axle Factor Group,aadt,aadtt", "Generate 3 clusters using total and truck volumes in the 'Axle Factor Group'", null);    
  }  
  
  /**
   * Each type supplies an observation vector and its column labels. rawpubs has no query list and
   * returns null from both methods, which tells PubsClusterStatsParams to use the command-line
   * statistics instead.
   */
  enum AnalysisType implements NameDescriptionInterface{
    rawpubs("Raw statistics", null){ //Take the pubs info from the command line
      public double[] getObsData(final PublishedAnnualRecord rec)throws Exception{
        return null;
      }
      public String[] getDimensions(){
        return null;
      }
    }
    ,class5vs9("Class 5 vs Class 9 truck percentages"
      ,new String[]{"aadt", "aadtt", PublishedValueKeys.PUB_VOLCLASS(5), PublishedValueKeys.PUB_VOLCLASS(9)}
    ){
      // Gives class 5 and class 9 volumes as percentages of aadtt: with aadtt 200, class 5 at 50
      // and class 9 at 100, the vector is 25.0 and 50.0.
      public double[] getObsData(final PublishedAnnualRecord rec)throws Exception{
        double aadtt = rec.getOverallValue("aadtt");
        double[] result = new double[2];
        result[0] = (100.0d * rec.getOverallValue(PublishedValueKeys.PUB_VOLCLASS(5)))/aadtt;
        result[1] = (100.0d * rec.getOverallValue(PublishedValueKeys.PUB_VOLCLASS(9)))/aadtt;   
        return result;
      }
      public String[] getDimensions(){
        String[] result = new String[]{"Class 5%", "Class 9%"};
        return result;
      }
    }
    ,volvstrucks("Volume vs percent trucks"
        ,new String[] {"aadt", "aadtt"}
    ){
      // The second value is the plain ratio of aadtt to aadt; for example, 1500 over 10000 gives
      // 0.15.
      public double[] getObsData(final PublishedAnnualRecord rec)throws Exception{
        double[] result = new double[2];
        result[0] = rec.getOverallValue("aadt");
        result[1] = rec.getOverallValue("aadtt")/result[0];        
        return result;
      }      
      public String[] getDimensions(){
        return new String[]{"Volume","% Trucks"};
      }      
    }    
    ;
    
    private final String desc;
    private final String[] queryPubs;
    
    
    /**
     * A null query list is what marks a type as taking its statistics from the command line.
     */
    public boolean usePubsFromCommandLine(){
      return queryPubs==null;
    }
    
    AnalysisType(String d, String[] ps){
      desc = d;
      queryPubs = ps;
    }

    public String getId(){
      return name();
    }

    public String getDescription(){
      return desc;
    }
    
    public abstract double[] getObsData(final PublishedAnnualRecord rec)throws Exception;
    public abstract String[] getDimensions();
  }
  
  private class PubsClusterStatsParams{
    public AnalysisType atype = AnalysisType.rawpubs;
    public int clusters = 3;
    public SiteGroup group;
    public String[] pubsFromCommandLine;
   
    public String[] getPubsToQuery(){
      return atype.usePubsFromCommandLine() ? pubsFromCommandLine : atype.queryPubs;
    }
   
    /**
     * For rawpubs the vector holds one value per command-line statistic, in argument order.
     */
    public double[] getObsData(final PublishedAnnualRecord par)throws Exception{
      double[] result = atype.getObsData(par);
      if (result!=null){
        return result; //Use the get obs data for a pre-defined analysis type
      }
      
      //Get from command line 
      result = new double[pubsFromCommandLine.length];
      for (int id=0;id<pubsFromCommandLine.length;id++){
        result[id] = par.getOverallValue(pubsFromCommandLine[id]);
      }
      
      return result;
    }
    
    
    public String[] getDimensions(){
      String[] result = atype.getDimensions();
      if (result!=null){
        return result;
      }
      return pubsFromCommandLine;
    }
  }
  
  
  
  /**
   * Reports progress as clusters merge and decides when merging stops.
   */
  class ClusterAnalysisObserver implements ClusterAnalyzer.ClusterAnalysisObserver{
    public final int targetClusters;
    private WimnetProgressMeter meter;
    private final int initClusters;
    
    private ClusterAnalysisObserver(int targetClusters, int initialClusters, WimnetProgressMeter meter){
      this.meter = meter;
      this.initClusters = initialClusters;
      this.targetClusters = targetClusters;
      
      meter.setProgressTarget(initClusters);
      meter.setAddProgressUpdatesToHistory(false);
      
    }

    /**
     * Returns true while more clusters remain than the target. With 50 observations and a target
     * of 3, a call at 3 clusters sets progress to 47 and returns false. An interrupt from the
     * meter also returns false.
     */
    public boolean onStep(int numberOfClusters, ClusterAnalyzer ca) {
      try{
        meter.progress(initClusters-numberOfClusters);
      }catch(InterruptedException ex){
        return false;
      }
      return numberOfClusters > targetClusters;
    }
    
    
  }

  
  
  
}
