/*
 * Builds HTML tables that describe one imported traffic data file for a monitoring station, plus a
 * helper that copies escaped lines of a raw file into a table cell. printSummaryTable fills a
 * three-column label/value/link table, adding different rows depending on whether the file has
 * data and on the station type. printDetailsTable sorts the station's location ids, fetches each
 * location's import file into a parallel array, and hands both arrays to toDetailsTable, where
 * sorted location i always owns column i+1. The print helpers then append rows in a fixed order,
 * reading named test and diagnosis strings from each file. All labels and unit formatting come
 * from the user-bound options, whose onClickSummaryButton must be set before printing to get a
 * re-import button.
 */
package com.wellalin.traffic.tagext.laf;

import bias.security.User;

import com.wellalin.htmlutils.CSS_Constants;
import com.wellalin.htmlutils.HTMLAnchor;
import com.wellalin.htmlutils.HTMLInput;
import com.wellalin.htmlutils.HTMLObjectList;
import com.wellalin.htmlutils.HTMLTable;
import com.wellalin.htmlutils.HTMLTableCell;
import com.wellalin.htmlutils.HTMLTableRow;
import com.wellalin.traffic.ApplicationCustomizationFactory;
import com.wellalin.traffic.WimnetDictionary;
import com.wellalin.traffic.WimnetWebHelper;
import com.wellalin.traffic.common.HumanActivityClock;
import com.wellalin.traffic.common.ImportFile;
import com.wellalin.traffic.common.LoggingPosition;
import com.wellalin.traffic.common.NameDescriptionInterface;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.TrafficDataFile;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.common.VehicleStatusRecordEnum;
import com.wellalin.traffic.filters.TrafficFileDecoder;
import com.wellalin.traffic.filters.TrafficFileDecoderInfo;
import com.wellalin.traffic.processor.DataSource;
import com.wellalin.traffic.qa.QaDiagnoser;
import com.wellalin.traffic.qa.QaStandardVehCheck;
import com.wellalin.traffic.report.util.ReportPeriodType;
import com.wellalin.traffic.tagext.LanguageLabel;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.text.DecimalFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.HashMap;

/**
 * HTMLTable rendering of DataSourceFile Data quality.
 * 
 * @see com.wellalin.traffic.common.ImportFile
 */
public class DatasourceFileQuality {  
  /**
   * Maximum number of vehicles before download link is not shown.
   *  
   */
  public int MAX_DOWNLOADVEHS=20000;
  
  /**
   * The options reference is final, but its public fields such as onClickSummaryButton stay
   * writable and are read on every print call.
   */
  public DatasourceFileQuality(User u){ options=new DatasourceFileQualityOptions(u);}
  
  public final DatasourceFileQualityOptions options;
  /**
   * Its constructor is private, so only the enclosing class can create instances, always for the
   * user passed to DatasourceFileQuality.
   */
  public static class DatasourceFileQualityOptions extends WidgetOptions {
    private DatasourceFileQualityOptions(User u){
      super(u);
    }
    /**
     * Name of a JavaScript function; when non-null, the summary table gets a footer button whose
     * click calls this function with the file id.
     */
    public String onClickSummaryButton=null;
  } 
    /**
   * Make table the summarizes the top information about a data, including the offset and number of vehicles.
   * 
   * @param tFile data source file
   * @param spn matching station
   * @return HTMLTable
   */
  public HTMLTable printSummaryTable(TrafficDataFile tFile,TrafficMonitoringStation spn){
    // One footer row is requested only when a button will be placed in it, matching the
    // getFooterRow(0) call below; body rows use cells 0, 1 and 2 for label, value and link.
    HTMLTable table=new HTMLTable(0,0,(this.options.onClickSummaryButton!=null)?1:0,3);
    table.setCaption(options.getMessage(739));//Summary
    // Link for downloading the raw file from the data source at this file's offset.
    HTMLAnchor ad=ViewStationHTMLAnchor.downloadRawFile(tFile.getDatasourceName(),tFile.getOffsetAddress(),true);
    ad.setText(options.getMessage(762));//Download
    addSummaryRow(897,tFile.getOffsetAddress(),ad,table);//Data source file offset
    addSummaryRow(1364,options.uf.formatDateTime(new Date(tFile.getImportTime())),null,table); //Data import time
    final String VIEW_LABEL=options.getMessage(497);//View
    addSummaryRow(152,tFile.getDatasourceName(),ViewStationHTMLAnchor.viewDatasource(tFile.getDatasourceName(),VIEW_LABEL),table);//data source name
    ad=ViewStationHTMLAnchor.viewStation(spn,VIEW_LABEL);
    addSummaryRow(293,spn.getClientID()+" ["+spn.getId()+"]",ad,table);//station name
    // The route and road rows are added even when the value is missing, with null value and link,
    // so the row set does not depend on station data.
    if (spn.getPostedRouteNumber()!=null && spn.getPostedRouteNumber().length()>0){
      ad=new HTMLAnchor(StationFinderSelectionForm.getSimpleLinkForSearchByRoute(spn.getPostedRouteNumber()),VIEW_LABEL);
      addSummaryRow(1205,spn.getPostedRouteNumber(),ad,table);//posted route
    } else addSummaryRow(1205,null,null,table);
    if (spn.getRoad()!=null && spn.getRoad().length()>0){
      ad=new HTMLAnchor(StationFinderSelectionForm.getSimpleLinkForSearchByRoad(spn.getRoad()),VIEW_LABEL);
      addSummaryRow(238,spn.getRoad(),ad,table);//on road
    }else addSummaryRow(238,null,null,table);
    // Rows after this point need first and last record times, so they appear only when the file
    // has data; otherwise only placeholder time rows are shown.
    if (tFile.hasData()){
      GregorianCalendar gc=TimeUtils.newCalendar(tFile.getFirstTime());
      // Location id of position 0 is used for both availability links, so the station must have at
      // least one logging position here.
      int locid=spn.getPosition(0).getId();
      ad=ViewStationHTMLAnchor.availableData(ReportPeriodType.day,spn.getId(),locid,gc,VIEW_LABEL);
      addSummaryRow(463,options.uf.formatDateTime(new Date(tFile.getFirstTime())),ad,table);//first file time
      gc=TimeUtils.newCalendar(tFile.getLastTime());
      ad=ViewStationHTMLAnchor.availableData(ReportPeriodType.day,spn.getId(),locid,gc,VIEW_LABEL);
      addSummaryRow(464,options.uf.formatDateTime(new Date(tFile.getLastTime())),ad,table);//last file time
      if (spn.isVBV()){
        String href=ViewStationHTMLAnchor.downloadVehiclesInFile(tFile.getId());
        // The download link is offered only for 1 to MAX_DOWNLOADVEHS-1 vehicles: with the default
        // 20000, a file holding 19999 vehicles gets a link, while 0 or 20000 get none.
        if (tFile.getVehiclesInDatabase()>0 && tFile.getVehiclesInDatabase()<MAX_DOWNLOADVEHS){
          ad=new HTMLAnchor(href,options.getMessage(762));//Download
          ad.setToOpenNewWindow();
        }else ad=null;
        addSummaryRow(1743,Integer.toString(tFile.getVehiclesInDatabase()),ad,table);//vehicles in db
      }
      // The comment row comes right after the vehicle row and only in the has-data branch.
      addCommentRow(tFile.getDatasourceName(), tFile.fieldTechComments(), table);
      if (tFile.getSurveyId()>0){
        ad=ViewStationHTMLAnchor.viewSurvey(tFile.getSurveyId(),VIEW_LABEL);
        addSummaryRow(1120,Integer.toString(tFile.getSurveyId()),ad,table);//survey id
      }else addSummaryRow(1120,"-",null,table);//survey id
      DecimalFormat df0=new DecimalFormat("0");
      DecimalFormat df3=new DecimalFormat("0.000");
      // The end time is pushed one day past the last record time, so the report's range extends a
      // full day past that time.
      HTMLAnchor volSplit_ADT=ViewStationHTMLAnchor.volumeSplitDailyReport(spn.getId(),tFile.getFirstTime(),tFile.getLastTime()+TimeUtils.MSEC_IN_DAY,null,VIEW_LABEL);
      addSummaryRow(1092,df0.format(tFile.getDBSummary().getADT()),volSplit_ADT,table);//ADT
      double adtt=tFile.getDBSummary().getFractionTrucks();
      // Truck fraction is shown as a percentage with three decimals: 0.1234 becomes "12.340"; a
      // zero fraction adds no row at all.
      if (adtt>0){
        HTMLAnchor volSplit_ADTT=ViewStationHTMLAnchor.volumeSplitDailyReport(spn.getId(),tFile.getFirstTime(),tFile.getLastTime()+TimeUtils.MSEC_IN_DAY,"numtrucks",VIEW_LABEL);
         addSummaryRow(304,df3.format(adtt*100),volSplit_ADTT,table);//ADTT
      }
      // Factor rows come from the previous AADT information and only apply to short-term
      // monitoring stations.
      if (spn.isShortTermMonitoring()){//short term only   
        addSummaryRow(1740,
           df3.format(tFile.getDBSummary().getPreviousAADTInfo().getFactorAll()),null,table);//factor All
        String seasonalDaily=df3.format(tFile.getDBSummary().getPreviousAADTInfo().getSeasonalFactor())+" , "+df3.format(tFile.getDBSummary().getPreviousAADTInfo().getDayOfWeekFactor());
        addSummaryRow(1379,seasonalDaily,null,table);//seasonal, daily
        addSummaryRow(1093,df3.format(tFile.getDBSummary().getPreviousAADTInfo().getACF()),null,table);//axle correction factor
      }
    }else {
      // Message 8 fills both time rows in place of dates when the file has no data.
      addSummaryRow(463,options.getMessage(8),null,table);//first file time
      addSummaryRow(464,options.getMessage(8),null,table);//last file time
    }
    if (options.onClickSummaryButton!=null){
      final HTMLTableRow buttonRow=table.getFooterRow(0);
      // The onclick text is the function name followed by the file id in parentheses, e.g.
      // "reimport(42)" for function reimport and file 42.
      HTMLInput button=HTMLInput.newButton(options.getMessage(740),options.onClickSummaryButton+"("+tFile.getId()+")");//Re-import
      button.setSize(100);
      buttonRow.setColSpan(button);
      // Cell 0 of the footer row holds the spanned button, so right-aligning it pushes the button
      // to the table's right edge.
      buttonRow.getCell(0).getCellStyle().textStyle.setTextAlign(CSS_Constants.right);
    }
    // Column 0 holds the message labels and is styled as a right-aligned subtitle column.
    table.columnOperations(0).setBodyStyleClass("tdsubtitle");
    table.columnOperations(0).setTextAlign(CSS_Constants.right);
    StatusIcons.applyTableStyling(table,false);
    return table;
  }
  
  
  /**
   * Always adds the Comments row with the plain comment first. If the file's data source uses a
   * decoder whose info declares comment codes, a configured decoder is built and
   * DatasourceFileInfoLink.setComment rewrites the value cell using those codes; any exception on
   * the way leaves the plain text in place.
   */
  private void addCommentRow(String dsName,String comment,HTMLTable table) {
     HTMLTableRow row = addSummaryRow(330,comment,null,table);//Comments
     try {
       //on any failure the plain comment stays
      DataSource datasource = WimnetWebHelper.getWimnetService().getDataloader().getDataSource(dsName);
      // The decoder info is looked up by the decoder name stored in the data source properties.
      TrafficFileDecoderInfo decoderInfo = WimnetWebHelper.getWimnetService().getFileReaders().getLicensed(datasource.getProps().getDecoder());
      if (decoderInfo.hasCommentCodes){
         TrafficFileDecoder decoder = (TrafficFileDecoder) datasource.createDecoder();
         // Config must be applied before asking the decoder for its comment codes.
         decoder.setConfig(datasource.getProps().getDecoderConfig());
         DatasourceFileInfoLink.setComment(decoder.getCommentCodes(),comment, row.getCell(1));
      }
    } catch (Exception e) {
    } 
  }
  
  /**
   * Appends one body row with the label from a message id, the value and an optional link; null
   * value or link leave those cells empty. The row is returned so callers can work on its cells.
   */
  private HTMLTableRow addSummaryRow(int labelId,String value,HTMLAnchor link,HTMLTable table){
    HTMLTableRow row=table.addBodyRow();
    row.getCell(0).setValue(options.getMessage(labelId));
    row.getCell(1).setValue(value);
    row.getCell(2).setValue(link);
    return row;
  }
  
  /**
   * Make table with the per lane import details and quality checks of a data file.
   * 
   * @param tFile data source file
   * @param spn matching station
   * @return HTMLTable
   */
  public HTMLTable printDetailsTable(TrafficDataFile tFile,TrafficMonitoringStation spn) throws Exception {
    final ApplicationCustomizationFactory custom=WimnetWebHelper.getWimnetService().getApplicationCustomizationFactory();
    // This sorted order fixes the column order of the whole details table; every array built below
    // is indexed the same way.
    int[] sorted_locids=custom.getCustomLocationSorter().sortLocIds(spn.getLoggingPositions().toArray(), spn);
    //put imports in array in sorted order
    final ImportFile[] sortedImportFiles=new ImportFile[sorted_locids.length];
    final String[] locationNames=new String[sorted_locids.length];
    LocationContextWidget contextW=custom.getSiteContextWidget(options.user);
    for (int i=0;i<sorted_locids.length;i++){
      locationNames[i]=contextW.getLocationInfo(spn.getPositionById(sorted_locids[i]));
      try {
        // A location whose channel file cannot be fetched keeps a null entry; every later loop
        // skips null entries, leaving that column's cells blank.
        sortedImportFiles[i]=tFile.getChannelFile(sorted_locids[i]);
      } catch (Exception e){
        sortedImportFiles[i]=null;
        continue;
      }
    }
    // The decoder info may be null; SystemQCDictionary and the vendor-code step both check for
    // that.
    TrafficFileDecoderInfo info=WimnetWebHelper.getWimnetService().getFileReaders().getLicensed(spn.getFileFormatReader());
    final WimnetDictionary dict=WimnetWebHelper.getWimnetService().getDictionary();
    return toDetailsTable(tFile,spn,sorted_locids,locationNames,sortedImportFiles,info,custom.getHumanActivityClock(),dict);
  }
  
  private HTMLTable toDetailsTable(TrafficDataFile tFile,TrafficMonitoringStation spn,
      int[] sorted_locids,String[] locationNames,ImportFile[] sortedImportFiles
      ,TrafficFileDecoderInfo info,HumanActivityClock hac,WimnetDictionary dict) throws Exception {
    //init output
    final HTMLTable result=new HTMLTable(2,0,sorted_locids.length+1);
    result.setCaption("Lane Details").setStyleClass("tdtitle");
    result.setStyleClass("tablelist");
    final HTMLTableRow headerDirTo=result.getHeaderRow(0);
    headerDirTo.setStyleClass("tdsubtitle");
    final HTMLTableRow headerLocID=result.getHeaderRow(1);
    headerLocID.setStyleClass("tdsubtitle");
    headerLocID.getCell(0).setValue("Loc ID");
    //print top rows
    for (int i=0;i<sorted_locids.length;i++){
      final LoggingPosition lp=spn.getPositionById(sorted_locids[i]);
      final HTMLAnchor locLink=ViewStationHTMLAnchor.viewLocation(sorted_locids[i],Integer.toString(sorted_locids[i]));
      headerDirTo.getCell(1+i).setValue(LocationLabeling.getInfo_ClientIDFromTo_Lane(lp,this.options.user));
      headerDirTo.getCell(1+i).setTitle(options.uf.formatSpeed(lp.getSpeed())+" "+options.uf.getSpeedUnits());
      headerLocID.getCell(1+i).setValue(locLink);
      headerLocID.getCell(1+i).setTitle("Channel "+lp.getChannel());
    }
    // Per-column overall status: a missing "wimnet.qa.test.result" diagnosis counts as passed
    // through hasPassed(null), so green is also the default.
    HTMLTableRow row2=newRow(result,options.getMessage(725),CSS_Constants.left);//Data Quality
    newSubTitle(result,options.getMessage(1741));//Import Summary
    for (int i=0;i<sortedImportFiles.length;i++){
      final ImportFile file=sortedImportFiles[i];
      if (file==null) continue;
      HTMLTableCell cell=row2.getCell(i+1);
      if (hasPassed(file.getDiagnosis("wimnet.qa.test.result"))){//default status
        cell.getCellStyle().backgroundStyle.setBackgroundColor("#E0FFE0");//light green
        cell.setValue(options.getMessage(285));
      }else {
        cell.getCellStyle().backgroundStyle.setBackgroundColor("#FFFF99");//yellowish
        cell.setValue(options.getMessage(284));
      }
    }
    // All info rows are created first and then filled in one loop, so the rows keep this order
    // whatever each file holds.
    HTMLTableRow row3=newRow(result,options.getMessage(743),CSS_Constants.right);//"Data Duration" //print import file information (same for all)
    HTMLTableRow row4=newRow(result,options.getMessage(261),CSS_Constants.right);//"Tally ID Range" //print import file information (same for all)
    HTMLTableRow row5=newRow(result,options.getMessage(741),CSS_Constants.right);//"All vehicles" 
    HTMLTableRow row6=newRow(result,options.getMessage(1742),CSS_Constants.right);//"Trucks" 
    HTMLTableRow row7_VehsInDB=null;//"Vehicles in database" if vbv 
    HTMLTableRow row8_PVRLink=null;//"Vehs IDs database" if vbv
    // Rows 7 and 8 exist only for vehicle-by-vehicle stations; the fill loop repeats the isVBV
    // check before touching them, since they are null otherwise.
    if (spn.isVBV()){
      row7_VehsInDB=newRow(result,options.getMessage(1743),CSS_Constants.right);//"Vehicles in database" 
      row8_PVRLink=newRow(result,options.getMessage(261),CSS_Constants.right);//"Tally ID Range" 
    }
    for (int i=0;i<sortedImportFiles.length;i++){
      ImportFile file=sortedImportFiles[i];
      if (file==null) continue;
      row3.getCell(i+1).setValue(file.getHoursInFile());
      final String ln = file.getStartTallyId()+" to "+file.getEndTallyId();
      row4.getCell(i+1).setValue(ln);
      row5.getCell(i+1).setValue(sortedImportFiles[i].getVehiclesInFile());
      row6.getCell(i+1).setValue(sortedImportFiles[i].getTrucksInFile());
      if (spn.isVBV()){
        row7_VehsInDB.getCell(i+1).setValue(file.getVehiclesInDatabase());
        // The vehicle id range links appear only when the file stored vehicles; otherwise that
        // cell stays empty.
        if (file.getVehiclesInDatabase()>0){
          //make a pvr range link
          HTMLObjectList pvrIDLinks=new HTMLObjectList();
          HTMLAnchor startLink=ViewStationHTMLAnchor.viewVehicle(file.getLocId(),file.getStartVehId(),true, false);
          pvrIDLinks.addHTML(startLink);
          pvrIDLinks.addText(" to ");
          HTMLAnchor endLink=ViewStationHTMLAnchor.viewVehicle(file.getLocId(),file.getEndVehId(),true,false);
          pvrIDLinks.addHTML(endLink);
          row8_PVRLink.getCell(i+1).setValue(pvrIDLinks);
        }
      }
    }
    //Tally Quality 
    newSubTitle(result,options.getMessage(523));//Tally Data Quality
    SystemQCDictionary qcDict=new SystemQCDictionary(info);
    // The boolean picks the display: false shows the observation as a true/false flag, true shows
    // its number. Each test row is placed right after the observations it belongs to, and the call
    // order here is the row order on screen.
    printObservation3("qa.obs.tlyexcludeduplicates",tFile,sortedImportFiles,false,dict,qcDict,result);
    printObservation3("qa.obs.timeseqtly",tFile,sortedImportFiles,true,dict,qcDict,result);
    printObservation3("qa.obs.timeboundstly",tFile,sortedImportFiles,true,dict,qcDict,result);
    printPeakHourInfo(tFile,sortedImportFiles,spn,hac,result);
    // printTest3 fills a row the caller has just appended, so its place is fixed at this point of
    // the sequence.
    printTest3("wimnet.qa.test.numtlytimeerrors.result",null,tFile,sortedImportFiles,dict,result.addBodyRow());
    printObservation3("qa.obs.tlyignorespeed",tFile,sortedImportFiles,false,dict,qcDict,result);
    printObservation3("qa.obs.overspeedthreshtly",tFile,sortedImportFiles,true,dict,qcDict,result);
    printObservation3("qa.obs.underspeedthreshtly",tFile,sortedImportFiles,true,dict,qcDict,result);
    printTest3("wimnet.qa.test.numtlyspeederrors.result",null,tFile,sortedImportFiles,dict,result.addBodyRow());
    printObservation3("qa.obs.overlap",tFile,sortedImportFiles,true,dict,qcDict,result);
    printTest3("wimnet.qa.test.overlap.result",null,tFile,sortedImportFiles,dict,result.addBodyRow());
    printLongestTimeGap(tFile,sortedImportFiles,spn,dict,qcDict,result);
    printTest3("wimnet.qa.test.timegap.result",null,tFile,sortedImportFiles,dict,result.addBodyRow());
    //vehicle quality 
    if (spn.isVBV()){
      newSubTitle(result,options.getMessage(522));//Vehicle Data Quality
      printObservation3("qa.obs.excludefailures",tFile,sortedImportFiles,false,dict,qcDict,result);
      printObservation3("qa.obs.ignorespeed",tFile,sortedImportFiles,false,dict,qcDict,result);
      printSpeedLimit(spn,sorted_locids,result);
      printObservation3("qa.obs.overspeedthresh",tFile,sortedImportFiles,true,dict,qcDict,result);
      printObservation3("qa.obs.underspeedthresh",tFile,sortedImportFiles,true,dict,qcDict,result);
      printTest3("wimnet.qa.test.numspeederrors.result",null,tFile,sortedImportFiles,dict,result.addBodyRow());
      printObservation3("qa.obs.ignoremass",tFile,sortedImportFiles,false,dict,qcDict,result);
      printObservation3("qa.obs.overmassthresh",tFile,sortedImportFiles,true,dict,qcDict,result);
      printObservation3("qa.obs.undermassthresh",tFile,sortedImportFiles,true,dict,qcDict,result);
      printTest3("wimnet.qa.test.nummasserrors.result",null,tFile,sortedImportFiles,dict,result.addBodyRow());
      printObservation3("qa.obs.overlengththresh",tFile,sortedImportFiles,true,dict,qcDict,result);
      printObservation3("qa.obs.underlengththresh",tFile,sortedImportFiles,true,dict,qcDict,result);
      printObservation3("qa.obs.minaxles",tFile,sortedImportFiles,true,dict,qcDict,result);
      printObservation3("qa.obs.maxaxles",tFile,sortedImportFiles,true,dict,qcDict,result);
      printObservation3("qa.obs.deconcat",tFile,sortedImportFiles,true,dict,qcDict,result);
      printObservation3("qa.obs.concat",tFile,sortedImportFiles,true,dict,qcDict,result);
      printTest3("wimnet.qa.test.numlengtherrors.result",null,tFile,sortedImportFiles,dict,result.addBodyRow());
      printObservation3("qa.obs.timeseq",tFile,sortedImportFiles,true,dict,qcDict,result);
      printObservation3("qa.obs.timebounds",tFile,sortedImportFiles,true,dict,qcDict,result);
      printTest3("wimnet.qa.test.numvehtimeerrors.result",null,tFile,sortedImportFiles,dict,result.addBodyRow());
      {
        // An empty row spanning all columns separates the vehicle checks from the device
        // diagnostics that follow.
        final HTMLTableRow blank=result.addBodyRow();
        blank.setColSpan(0,1+sortedImportFiles.length,null);

      }
    }//if
    //print vendor diagnostic tests and properties
    ImportFile firstFile=null;
    // Property names of the first non-null file drive the extra rows for all columns; when every
    // file is null, the table ends here.
    for (int x=0;x<sortedImportFiles.length;x++) if (sortedImportFiles[x]!=null){firstFile=sortedImportFiles[x];break;}
    if (firstFile==null) return result;
    //print all the extra properties
    int countMonitoringDeviceProps=0;
    Enumeration<?> en;
    en=firstFile._getTestAsProperties().propertyNames();
    while (en.hasMoreElements()){
      String name=en.nextElement().toString();
      // Keeps names with a period at index 8 or later: "qa.obs.overlap" has none and is skipped,
      // while "qa.obs.dev.temp" has one at index 10 and gets its own row.
      if (name.indexOf('.',"qa.obs.".length()+1)>-1){
        // The counter is shared with the diagnosis loop below, so the subtitle is added once,
        // before whichever extra row comes first.
        if (countMonitoringDeviceProps==0) newSubTitle(result,options.getMessage(530));//Extended Monitoring Device Diagnostics
        this.printObservation3(name,tFile,sortedImportFiles,true,dict,qcDict,result);
        countMonitoringDeviceProps++;
      }
    }
    //print the proper vendor code names
    VehicleStatusRecordEnum[] vendorCodes=null;
    // Vendor code descriptions are used only when the decoder info exists and declares them.
    if (info!=null && info.hasVendorCodes()) vendorCodes=info.createVendorCodes();
    //add vendor diagnostics
    en=firstFile._getDiagnosisAsProperties().propertyNames();
    while (en.hasMoreElements()){
      String name=en.nextElement().toString();
      if (isSystemQATestResult(name)){
        if (countMonitoringDeviceProps==0) newSubTitle(result,options.getMessage(530));//Extended Monitoring Device Diagnostics
        //for a vendor test use the vendor code description as label when available
        String vcodeStr=null;
        // A result of -1 means the name is not a vendor test; the label then stays null and
        // printTest3 looks the name up in the dictionary.
        int vcode=QaDiagnoser.getVENDOR_CODE(name);
        if (vcode>-1){
          // The fallback label is one-based: vendor code 0 shows as "Vendor Diagnostic Test 1".
          // The decoder's description replaces it only when the code array is long enough to
          // index.
          vcodeStr="Vendor Diagnostic Test "+(vcode+1);
          if (vendorCodes!=null && vendorCodes.length>vcode){
            vcodeStr=vendorCodes[vcode].getDescription();
          }
        }
        printTest3(name,vcodeStr,tFile,sortedImportFiles,dict,result.addBodyRow());
        countMonitoringDeviceProps++;
      }
    }
    return result;
  }
  
  /**
   * Appends a row whose first cell spans all columns and shows the label.
   */
  private HTMLTableRow newSubTitle(HTMLTable result,String label){
    HTMLTableRow row=result.addBodyRow();
    row.setStyleClass("tdsubtitle");
    row.setColSpan(0,row.numberOfColumns(),label);
    return row;
  }
  /**
   * Appends a data row with the label in cell 0; a non-null alignment applies to every value cell,
   * so column 0 keeps its own style.
   */
  private HTMLTableRow newRow(HTMLTable result,String label,String cellAlign){
    HTMLTableRow row=result.addBodyRow();
    row.setStyleClass("tddataoff");
    row.getCell(0).setValue(label);
    if (cellAlign!=null) for (int i=1;i<row.numberOfColumns();i++){
      row.getCell(i).getCellStyle().textStyle.setTextAlign(cellAlign);
    }
    return row;
  }
  
  /**
   * A null value counts as passed. A numeric value passes only when it equals 1, so "1.0" passes
   * and "0" or "2" do not. Any other text passes only when it is exactly "ok", case-sensitive.
   */
  private boolean hasPassed(String value){
    if (value==null) return true;
    try {
      return Double.parseDouble(value)==1;
    } catch (Exception e){
      // not numeric, compare as text below
    }
    return value.equals("ok");
  }
 
  /**
   * Label lookup runs in three steps: the decoder's system check descriptions, then the dictionary
   * for the current user (its exceptions ignored), then the raw name itself, so the result is
   * never null.
   */
  private String interpret(String name,WimnetDictionary dic,SystemQCDictionary qcDict){
    String myDict=qcDict.interpret(name);
    try {
      if (myDict==null) myDict=dic.lookup(options.user,name);
    } catch (Exception e){
    }
    if (myDict==null) myDict=name;
    return myDict;
  }

  private void printSpeedLimit(TrafficMonitoringStation spn,int[] sorted_locids,HTMLTable table){
    final HTMLTableRow row=newRow(table,"Speed Limit",CSS_Constants.right);//Speed is a numeric value
    for (int i=0;i<sorted_locids.length;i++) {
      // Location id 0 is skipped and its speed cell stays empty.
      if (sorted_locids[i]!=0){
        String speedLimit=options.uf.formatSpeed(spn.getPositionById(sorted_locids[i]).getSpeed());
        row.getCell(i+1).setValue(speedLimit);
      }
    }
  }
  
  /**
   * Each file's test value becomes "-" when missing. Otherwise it is parsed as a number. In flag
   * mode it shows "true" when positive and "false" otherwise. In number mode a whole value loses
   * its decimals, e.g. "12.0" becomes "12", while "2.50" keeps its original text. Null files leave
   * a null entry and so an empty cell.
   */
  private void printObservation3(String name,TrafficDataFile tFile,ImportFile[] sortedImportFiles
      ,boolean asDoubleOrBoolean,WimnetDictionary dic,SystemQCDictionary qcDict,HTMLTable table){
    String myDict=interpret(name,dic, qcDict);
    String[] values=new String[sortedImportFiles.length];
    for (int i=0;i<sortedImportFiles.length;i++){
      final ImportFile file=sortedImportFiles[i];
      if (file==null) continue;
      String value=file.getTest(name);
      if (value==null) value="-";
      else {
        Double v=Double.parseDouble(value);
        if (!asDoubleOrBoolean){
          value=(v.doubleValue()>0)?"true":"false";
        } else {
          // v%1==0 tests for a whole number; rint then int conversion gives its integer text.
          if (v.doubleValue()%1==0) value=Integer.toString((int)Math.rint(v.doubleValue()));//remove trailing decimals
        }
      }
      values[i]=value;
    }
    final HTMLTableRow row=newRow(table,myDict,CSS_Constants.right);
    for (int i=0;i<values.length;i++){
      HTMLTableCell cell=row.getCell(i+1);
        cell.setValue(values[i]);
    }
  }
  
  private void printTest3(String name,String defaultLabel,TrafficDataFile tFile,ImportFile[] sortedImportFiles
      ,WimnetDictionary dic,HTMLTableRow outRow) throws Exception {
    // A given default label is used as is; otherwise the dictionary lookup result replaces the
    // name, and the name stays only when the lookup throws.
    String myDict=(defaultLabel!=null)?defaultLabel:name;
    try {
      if (defaultLabel==null) myDict=dic.lookup(options.user,name);
    } catch (Exception e){
    }
    // Column 0 of test rows is bold and right-aligned, which sets test results apart from
    // observation rows.
    outRow.getCell(0).getCellStyle().textStyle.setTextAlign(CSS_Constants.right);
    outRow.getCell(0).getCellStyle().fontStyle.setBold();
    outRow.getCell(0).setValue(myDict);
    for (int i=0;i<sortedImportFiles.length;i++){
      ImportFile file=sortedImportFiles[i];
      if (file==null) continue;
      HTMLTableCell cell=outRow.getCell(i+1); // +1 b/c 0 is the label
      String value=file.getDiagnosis(name);
      // A missing diagnosis shows a gray "N/A". Otherwise hasPassed picks "OK" or a yellow
      // "WARNING", so a missing value reads as N/A here even though hasPassed alone would treat it
      // as passed.
      if (value==null) setNA(cell);
      else {
        cell.getCellStyle().textStyle.setTextAlign(CSS_Constants.left);
        if (hasPassed(value)) cell.setValue("OK");
        else {
          cell.getCellStyle().backgroundStyle.setBackgroundColor("#FFFF99");//yellowish
          cell.setValue("WARNING");
        }
      }//else
    }//for
  }
  
  /**
   * Marks a cell as not available: gray, right-aligned "N/A" text.
   */
  private void setNA(HTMLTableCell cell){
    cell.setValue("N/A");
    cell.getCellStyle().textStyle.setTextAlign(CSS_Constants.right);
    cell.getCellStyle().textStyle.setColor("gray");
  }
  
  private void printLongestTimeGap(TrafficDataFile tFile,ImportFile[] sortedImportFiles,TrafficMonitoringStation stn
      ,WimnetDictionary dic,SystemQCDictionary qcDict,HTMLTable table){
    //print the longest reported gap in hours
    final String title=interpret("qa.obs.tlylongestgap",dic,qcDict);
    final HTMLTableRow hoursrow=newRow(table,title,CSS_Constants.right);
    for (int i=0;i<sortedImportFiles.length;i++){
      // "-" is written first so that a null file or a missing or non-numeric value leaves the dash
      // when the parse below throws.
      hoursrow.getCell(i+1).setValue("-");
      try {
        // The gap is stored in milliseconds and shown in whole hours by integer division:
        // 9,000,000 ms is 2.5 hours and shows as 2.
        long gapMSec=Math.round(Double.parseDouble(sortedImportFiles[i].getTest("qa.obs.tlylongestgap")));
        hoursrow.getCell(i+1).setValue((gapMSec/TimeUtils.MSEC_IN_HOUR));
      }catch(Exception e){
      }
    }
  }

  /**
   * Each column gets "-" unless the file has a qa.obs.phmin value of 0 or more. The expected peak
   * window then runs from phmin to qa.obs.phmax, which defaults to 23. Any exception, a null file
   * included, leaves "-" and puts the message in the cell tooltip.
   */
  private void printPeakHourInfo(TrafficDataFile tFile,ImportFile[] sortedImportFiles,TrafficMonitoringStation stn
      ,HumanActivityClock hac,HTMLTable table){
    //print the peak hours per day of week
    final HTMLTableRow hoursrow=newRow(table,"Peak hours by DOW",CSS_Constants.right);
    for (int i=0;i<sortedImportFiles.length;i++){
      try {
        hoursrow.getCell(i+1).setValue("-");
        int min=sortedImportFiles[i].getTest("qa.obs.phmin",-1);
        if (min>-1) {
          int max=sortedImportFiles[i].getTest("qa.obs.phmax",23);
          hoursrow.getCell(i+1).setValue(makePeakPeriodTable(sortedImportFiles[i],min,max,hac));
        }
      }catch(Exception ex){
        hoursrow.getCell(i+1).setTitle(ex.getMessage());
      }
    }
  }
  
  /**
   * Builds a nested table for one file: one header row of day names, a "PH" row of peak hours and
   * a "Vol" row of peak volumes. Column 0 holds row labels and columns 1 to 7 hold the days.
   */
  private HTMLTable makePeakPeriodTable(ImportFile importFile,int min,int max,HumanActivityClock hac){
    final HTMLTable peakHoursDOW=new HTMLTable(1, 2,0,8);    
    peakHoursDOW.setStyleClass("tbph");
    peakHoursDOW.getHeaderRow(0).setStyleClass("tbph tdsubtitle");
    peakHoursDOW.setBodyCell(0,0,"PH");
    peakHoursDOW.setBodyCell(1,0,"Vol");
    for (int dow=0;dow<7;dow++){
      // Day names come from message ids 205 to 211, one per day in order.
      peakHoursDOW.getHeaderRow(0).getCell(dow+1).setValue(LanguageLabel.getMessage(205+dow,null));
      try {
        // The day index passed to QaDiagnoser is one-based; a day whose values are missing or
        // non-numeric throws here and its cells stay empty.
        int ph_h=(int)Math.rint(Double.parseDouble(importFile.getTest(QaDiagnoser.PEAK_HOURS_TLY(dow+1))));
        int ph_v=(int)Math.rint(Double.parseDouble(importFile.getTest(QaDiagnoser.PEAK_HOURS_VOL_TLY(dow+1))));
        peakHoursDOW.setBodyCell(0,dow+1, ph_h);//column 0 holds the row labels
        peakHoursDOW.setBodyCell(1,dow+1, ph_v);
        // A weekday with traffic is flagged when its peak hour falls outside the window: with min
        // 6 and max 9, a weekday peak at hour 17 with volume 350 is marked, but the same peak with
        // volume 0 is not.
        if (hac.isWeekday(dow+1) && (ph_v>0) && (ph_h<min || ph_h>max)){
          peakHoursDOW.getBodyRow(0).getCell(dow+1).setStyleClass("tbpherr");
        }
      }catch(Exception e){
      }
    }
    peakHoursDOW.columnOperations(0).setBodyStyleClass("tbph tdsubtitle");
    return peakHoursDOW;
  }
  
  /**
   * "wimnet.qa.test." is 15 characters, so the search needs a period at index 16 or later and
   * another after it. "wimnet.qa.test.numspeederrors.result" has only one, so it is not a match;
   * "wimnet.qa.test.dev.code.result" has periods at 18 and 23, so it is. The prefix itself is not
   * checked.
   */
  private boolean isSystemQATestResult(String name){
    int nextperiod=name.indexOf('.',"wimnet.qa.test.".length()+1);
    if (nextperiod==-1) return false;
    int resultperiod=name.indexOf('.',(1+nextperiod));
    return (resultperiod>-1);
  }
  
  /**
   * Maps the decoder's system vehicle check ids to their descriptions. A null decoder info, or any
   * exception while reading the checks, leaves the map empty or partly filled, and lookups then
   * fall through to the dictionary.
   */
  static class SystemQCDictionary {
    private HashMap<String,String> descriptions=new HashMap<String,String>();
    private SystemQCDictionary(TrafficFileDecoderInfo info){
      if (info!=null) {
        try {
          QaStandardVehCheck.QCSystemVehicleChecks qc=info.newQCSystemVehicleChecks();
          if (qc!=null) for (int i=0;i<qc.numberOfSystemVehicleChecks();i++) {
            NameDescriptionInterface ndi=qc.systemVehicleCheck(i);
            descriptions.put(ndi.getId(), ndi.getDescription());
          }
        } catch (Exception lackInterface){//ok nothing
        }
        try {
          info.newQCSystemTallyChecks();
        } catch (Exception lackInterface2){
          //ok nothing
        }
      }
    }
    
    /**
     * Returns null for unknown names, which lets interpret try its next source.
     */
    public String interpret(String name){      
      return descriptions.get(name);  
    }
  }
  
  /**
   * Display lines from a file in a table cell.
   * @param f raw data file
   * @param lines maximum number of lines to read
   * @param addPre add HTML pre tag
   * @param onClickLine JS function name for click badge. Null if no JS hilighting
   * @param cell cell to put output
   * @return number of lines printed
   */
  public int printLinesFromRawFile(File f,final int lines,boolean addPre,String onClickLine,HTMLTableCell cell) throws Exception {
    // A missing file returns 0 and leaves the cell untouched.
    if (!f.exists()) return 0;
    int linesPrinted=0;
    // The buffer starts with the opening pre tag when asked; the closing tag is added after
    // reading.
    StringBuilder sb=new StringBuilder((addPre)?"<pre>":"");
    BufferedReader reader=new BufferedReader(new FileReader(f));
    try {
      for (int i=0;i<lines;i++){
        // Once the reader reports not ready, the remaining iterations do nothing, so fewer than
        // the requested lines may be printed.
        if (reader.ready()) {
          if (onClickLine!=null) {
            // Each line is wrapped in a clickable span that calls the given function with the span
            // and the zero-based line index, e.g. "hl(this, 3)" for the fourth line.
            sb.append("<span class=\"rawline\" onclick=\"");
            sb.append(onClickLine+"(this, "+i+")\"");
            sb.append(">");
          }
          appendEscaped(sb,String.valueOf(reader.readLine()));
          if (onClickLine!=null) sb.append("</span>"); 
          sb.append("<br />");
          linesPrinted++;
        }
      }//for
    } finally {
      // The reader is closed in finally so the file handle is released even when reading throws.
      reader.close();
    }
    if (addPre) sb.append("</pre>");
    // The cell value is replaced only when at least one line was read; an empty file leaves the
    // cell as it was.
    if (linesPrinted>0) cell.setValue(sb.toString());
    return linesPrinted;
  }
  
  /**
   * Replaces the five HTML special characters with entities so raw file text shows literally
   * inside the cell, e.g. "a<b" becomes "a&lt;b".
   */
  private static void appendEscaped(StringBuilder sb,String text){
    for (int i=0;i<text.length();i++){
      char c=text.charAt(i);
      switch (c){
        case '&': sb.append("&amp;"); break;
        case '<': sb.append("&lt;"); break;
        case '>': sb.append("&gt;"); break;
        case '"': sb.append("&quot;"); break;
        case '\'': sb.append("&#39;"); break;
        default: sb.append(c);
      }
    }
  }
  
}
