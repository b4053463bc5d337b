/*
 * Builds the HTML station list for one import job, a matching editor form, and JavaScript snippets
 * that copy values between the two. The constructor loads the job and fixes an ordered array of
 * column objects. toTable, toEditorTable, JScript and getColumn all work by position in that
 * array, so table cell indexes, the editor's "ed_" + field name input IDs and the script cell
 * indexes line up only while that order holds. Each column works out its own value per station,
 * from a station field, the first survey, the job's work-done record or a computed result. Each
 * column also decides whether it is editable.
 */
package com.wellalin.traffic.tagext.laf;

import bias.security.User;

import com.wellalin.htmlutils.CSS_Constants;
import com.wellalin.htmlutils.HTMLAnchor;
import com.wellalin.htmlutils.HTMLTable;
import com.wellalin.htmlutils.HTMLTableRow;
import com.wellalin.traffic.WimnetWebHelper;
import com.wellalin.traffic.actions.importwizard.ImportJob;
import com.wellalin.traffic.actions.importwizard.ImportStationVerifiedStatus;
import com.wellalin.traffic.actions.importwizard.ImportStationWorkDone;
import com.wellalin.traffic.actions.pau.PAUCommandStructure;
import com.wellalin.traffic.common.DataStorageCode;
import com.wellalin.traffic.common.MessageLabel;
import com.wellalin.traffic.common.StationFieldEnum;
import com.wellalin.traffic.common.StationList;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.common.TrafficSurvey;
import com.wellalin.traffic.common.TrafficSurveyFieldEnum;
import com.wellalin.traffic.common.TrafficSurveyList;
import com.wellalin.traffic.tagext.LanguageLabel;

public class StationSetupWizard {
    
    /**
     * Callers can change its public fields after construction; toTable and toEditorTable read them
     * each time they render.
     */
    public final StationSetupWizardOptions options;
    public final JScript jscript=new JScript();
    /**
     * Order defines column positions in the table and in the scripts; getCoordinateField relies on
     * the coordinate column being last.
     */
    private StationSetupWizardCol[] headers;
    public final ImportJob job;
      
    public class JScript {
    
        /**
         * Returns a JavaScript expression, not a value; the parameter is the name of a script
         * variable holding a zero-based data row index, and "+1" skips the header row, e.g. "r"
         * with 16 columns gives rows[r+1].cells[15].innerHTML.
         */
        public String getLatLng(String rowID_JSParam_FieldName) {
          int coordFieldID=getCoordinateField();  
          return "document.getElementById(\"tballstations\").rows["+rowID_JSParam_FieldName+"+1].cells["+coordFieldID+"].innerHTML";        
        }                
        
        /**
         * With the 16 columns built in the constructor this returns 15, the coordinate column.
         */
        public int getCoordinateField() {
            return getHeaders().length-1;
        }
        
        /**
         * Emits one assignment per editable named column, copying the clicked row's cell text into
         * the editor input "ed_<field>".
         */
        public String getEditRecord(String rowID_JSParam_FieldName) {
          StringBuilder result=new StringBuilder();
          result.append("var rw = document.getElementById(\"tballstations\").rows["+rowID_JSParam_FieldName+"+1];");
          StationSetupWizardCol[] cols=getHeaders();
          int i=0;
          for (StationSetupWizardCol col : cols) {
            if (col.getFieldName()!=null)
              if (col.canEdit())  
                result.append("document.getElementById(\"ed_"+col.getFieldName()+"\").value = rw.cells["+i+"].innerHTML;");
            // The index advances for every column, including skipped ones, so it stays equal to
            // the cell position in the table row.
            i++;  
          }    
          return result.toString();
        }        
        
        /**
         * Emits statements that blank every editable input, using the same ID rule as
         * getEditRecord.
         */
        public String getNewRecord() {
          StringBuilder result=new StringBuilder();
          StationSetupWizardCol[] cols=getHeaders();
          for (StationSetupWizardCol col : cols) 
            if (col.getFieldName()!=null)
              if (col.canEdit())  
                result.append("document.getElementById(\"ed_"+col.getFieldName()+"\").value = '';");
          return result.toString();
        }
        
        /**
         * Builds a JavaScript string expression yielding comma-separated name=value pairs, e.g.
         * 'stationId=' + document.getElementById("ed_stationId").value.replace(...) + ',region=' +
         * ...; only editable columns with a field name take part.
         */
        public String getReturnEditRecordAsCSV() {
          StringBuilder result=new StringBuilder();
          StationSetupWizardCol[] cols=getHeaders();
          int i=0;
          for (StationSetupWizardCol col : cols) 
            if (col.canEdit() && col.getFieldName()!=null) {
              // The first pair opens the quoted literal; later pairs close the previous value with
              // + ',' so commas fall only between pairs.
              if (i>0)
                  result.append(" + ',");
              else
                  result.append("'");
              result.append(col.getFieldName());
              result.append("=' + ");
              result.append("document.getElementById(\"ed_");
              result.append(col.getFieldName());
              result.append("\").value");              
              // Chains one .replace call per MASK constant onto each value, swapping its
              // getText(true) text for its tag.
              for (PAUCommandStructure.MASK m : PAUCommandStructure.MASK.values()) {
                  result.append(".replace(\"");
                  result.append(m.getText(true));
                  result.append("\", \"");
                  result.append(m.getTag());
                  result.append("\")");
              }
              i++;  // counts only the editable fields written so far
            }    
          
          
          return result.toString();
        }           
        
        /**
         * Returns only ";", an empty JavaScript statement.
         */
        public String getValidate() {
          StringBuilder result=new StringBuilder();                            
          result.append(";");
          return result.toString();
        }
                    
    }
    
    /**
     * Loads the job by key through the web service, then builds the columns that every rendering
     * method shares.
     */
    public StationSetupWizard(User user, long jobKey) {        
          job=WimnetWebHelper.getWimnetService().getImportStationWizard().getJob(jobKey);
          this.options = new StationSetupWizardOptions(user);
          // Columns given the "editValue" handler are editable; mapBookRef gets no handler and so
          // stays read-only. A null type is derived from the station field.
          headers=new StationSetupWizardCol[] {
                 new CheckBoxCol(this, job),
                 new StationSetupWizardCol(this, job, StationFieldEnum.stationId, "editValue", ColFieldType.text),
                 new PrimaryRegionCol(this, job, "editValue"),
                 new StationSetupWizardCol(this, job, StationFieldEnum.city, "editValue", null),
                 new StationSetupWizardCol(this, job, StationFieldEnum.road, "editValue", null),
                 new StationSetupWizardCol(this, job, StationFieldEnum.description, "editValue", ColFieldType.clob),
                 new StationSetupWizardCol(this, job, StationFieldEnum.route, "editValue", null),
                 new StationSetupWizardCol(this, job, StationFieldEnum.exitNum, "editValue", null),
                 new StationSetupWizardCol(this, job, StationFieldEnum.LRSId, "editValue", null),
                 new StationSetupWizardCol(this, job, StationFieldEnum.LRSDFO, "editValue", null),
                 new Directionality(this, job),
                 new ActualNumberOfCounters(this, job),
                 new StationSetupWizardCol(this, job, StationFieldEnum.mapBookRef, null, null),
                 new DataStorageCol(this, job),
                 new SpeedLimit(this, job),
                 new StationSetupWizardCol(this, job, StationFieldEnum.coordinate, "editValue", ColFieldType.clob)
          };          
    }        
    
    public StationSetupWizardCol[] getHeaders() {
        return headers;
    }

    public enum TrafficSurveyPropertyEnum {
        stationid, date, numberofcounters
    }
  
    public HTMLTable toTable() throws Exception {
        
        // The header row comes straight from the column objects, so its order matches the cell
        // order used below.
        HTMLTable table=new HTMLTable(headers, null);
        table.setId("tballstations");        
        table.setStyleClass("tablelist tballstationsstyle");
        table.getHeaderRow(0).setStyleClass("tdsubtitle");
        
        boolean toggle=true;        
        // sortBy gives a new ordering of the loaded stations; a null sortBy keeps the order the
        // job returns.
        StationList stations=job.loadStations();
        if (options.sortBy!=null)

            stations=stations.sortBy(options.sortBy);
        
        for (TrafficMonitoringStation station : stations) {
                        
            // The work-done record is loaded per station by client ID and handed to every column;
            // CheckBoxCol reads its verification statuses from it.
            ImportStationWorkDone iwd=job.loadWorkDone(station.getClientID());                                    
                        
            // Replaces the station's surveys with a list holding only this job's survey, so survey
            // columns can read it with getSurvey(0). If loading fails, the station keeps whatever
            // surveys it had.
            try {
                TrafficSurveyList surveys=new TrafficSurveyList();
                surveys.add(job.loadSurvey(station.getClientID()));
                station.setSurveys(surveys);
            }
            catch (Exception ex) {
               
            }
            
            
            HTMLTableRow row = table.addBodyRow();
            // Row styles alternate, starting with "tddataon" on the first station.
            row.setStyleClass(toggle? "tddataon" : "tddataoff");             
            int i=0;
            // Cell i receives the value of header i, keeping cells aligned with the header order.
            for (StationSetupWizardCol col : headers)
                row.getCell(i++).setValue(col.getValue(station, iwd));            
            toggle=!toggle;            
        }
        
        // Column settings are applied after all rows exist. Numeric columns are right-aligned, and
        // each column with an onClick handler gets it as the click handler for its body cells.
        int i=0;
        for (StationSetupWizardCol col : headers) {
            if (col.fieldType==ColFieldType.numeric)
                table.columnOperations(i).setTextAlign(CSS_Constants.right);
            if (col.onClick!=null)
                table.columnOperations(i).setBodyOnClickHandler(col.onClick);
            i++;
        }
        return table;     
    }
    
    /**
     * Adds one editor row per editable column, in header order. Numeric columns use addNumeric;
     * text and clob both use addText, differing only in the final flag; htmlobject columns use
     * addHTML.
     */
    public HTMLTable toEditorTable() {
        
        NameValueTableEditor result=new NameValueTableEditor(options.user, null, false, true);
        for (StationSetupWizardCol col : headers) {
           NameValueTableEditor.NVTRowObject nv=null;
           if (col.canEdit()) {
               switch (col.fieldType) {
                   case numeric:
                       nv=result.addNumeric(col, 0);
                       break;
                   case text:
                       nv=result.addText(col.getMessageID(), null, null, true);
                       break;
                   case clob:
                       nv=result.addText(col.getMessageID(), null, null, false);
                       break;                   
                   case htmlobject:
                       nv=result.addHTML(col, null);
                       break;                   
                   default:
                   
               }
               // The "ed_" + field name ID is what the JScript snippets look up with
               // getElementById.
               nv.setValueID("ed_"+col.getFieldName());
               // Always true here, since the shown canEdit implementations are constant and this
               // branch runs only for editable columns.
               nv.editable=col.canEdit();               
           }
        }
        // Each button row is added only when its handler is set, with fixed IDs btnValidate and
        // btnSubmit.
        if (options.onValidate!=null)
            result.addButtonRow(1459, 130, options.onValidate).setValueID("btnValidate");      
        if (options.onSubmitEditor!=null)
             result.addButtonRow(405, 130, options.onSubmitEditor).setValueID("btnSubmit");      
        HTMLTable tb=result.toTable();
        tb.setStyleClass("tablelist");
        return tb;
    }
    
    /**
     * Chooses the editor control in toEditorTable and right alignment for numeric columns in
     * toTable.
     */
    public enum ColFieldType { htmlobject, numeric, text, clob};
    
    /**
     * Base column that reads a StationFieldEnum from the station. A column is editable exactly
     * when it has an onClick handler. With a null field it gives a null value, a null label, a
     * null field name and message ID 0.
     */
    public class StationSetupWizardCol implements MessageLabel {
        
        public String onClick=null;
        public final ColFieldType fieldType;
        protected final StationSetupWizard wiz;
        protected final ImportJob job;
        private StationFieldEnum field=null;
       
        /**
         * When type is null, the type comes from field.numberOrText(): true gives numeric,
         * otherwise text. That path needs a non-null field.
         */
        public StationSetupWizardCol(StationSetupWizard wiz, ImportJob job, StationFieldEnum stationField, String onClickHandler, ColFieldType type) {
            this.wiz=wiz;
            this.job=job;
            this.field=stationField;
            this.onClick=onClickHandler;
            if (type!=null)
                fieldType=type;
            else
                fieldType=field.numberOrText()? ColFieldType.numeric : ColFieldType.text;
        }

        
        public Object getValue(TrafficMonitoringStation stn, ImportStationWorkDone info) {            
            return field!=null ? field.getValue(stn) : null;
        }
        
        public boolean canEdit() {
            return onClick!=null;
        }
          
        @Override
        public String toString() {
            // The label is looked up through LanguageLabel, with this column acting as the
            // MessageLabel that supplies getMessageID.
            return field!=null? LanguageLabel.getMessage(this, null) : null;
        }

        public String getFieldName() {
          return field!=null? field.name() : null;  
        }

        @Override
        public int getMessageID() {
            return field!=null? field.getMessageID() : 0;
        }
        
    }
    
    /**
     * Base for columns read from the station's first survey. It passes a null station field and a
     * null handler to the parent, so it is read-only unless canEdit is overridden. Its name and
     * message ID come from the survey field enum.
     */
    public abstract class SurveyInStationSetupWizardCol extends StationSetupWizardCol {
                
        private TrafficSurveyFieldEnum sfield;        
        
        public SurveyInStationSetupWizardCol(StationSetupWizard wiz, ImportJob job, TrafficSurveyFieldEnum sfield, ColFieldType ft) {
            super(wiz, job, null, null, ft);
            this.sfield=sfield;
        }

        
        /**
         * A missing survey list, an empty list or a failing getSurveyValue all give null instead
         * of throwing.
         */
        public final Object getValue(TrafficMonitoringStation stn, ImportStationWorkDone info) {           
            try {
                    return this.getSurveyValue(stn.getSurveys().getSurvey(0));
            }
            catch (Exception ex) {};               
            return null;        
        }
                
        @Override
        public final String getFieldName() {
          return sfield.name();
        }

        @Override
        public int getMessageID() {
            return sfield.getMessageID();
        }
        
        public abstract Object getSurveyValue(TrafficSurvey survey);
    
        
        
    }
    
    /**
     * Marker column showing "o". It has no handler, so it is never editable and stays out of the
     * editor and the scripts.
     */
    public class CheckBoxCol extends StationSetupWizardCol {
        public CheckBoxCol(StationSetupWizard wiz, ImportJob job) {
            super(wiz, job, null, null, ColFieldType.htmlobject);
        }
        
        @Override
        public Object getValue(TrafficMonitoringStation station, ImportStationWorkDone info) {
            // Collects problem statuses into a tooltip, e.g. an unverified coordinate and an
            // invalid region give "Coordinate: Unverified Region: INVALID". The marker then
            // becomes an anchor with that title; otherwise the plain string "o" is returned. info
            // must be non-null.
            StringBuilder label=new StringBuilder();
            
            addMessage("Station ID", info.stationIDStatus, label);
            addMessage("Coordinate", info.coordinateStatus, label); 
            addMessage("Region", info.regionStatus,label);
            addMessage("Directions", info.directionStatus,label);
            if (label.length()>0) {
                HTMLAnchor a=new HTMLAnchor("#", "o");
                a.setStyleClass("stationanchor");
                a.setTitle(label.toString());
                return a;
            }
            else
                return "o";
        }
        
        /**
         * Only unverified and invalid statuses add text, with a space before every entry but the
         * first. status must be non-null, since switching on a null enum throws
         * NullPointerException.
         */
        private void addMessage(String property, ImportStationVerifiedStatus status,  StringBuilder result) {
            switch (status) {
                case unverified:                        
                    if (result.length()>0)
                        result.append(' ');
                    result.append(property);
                    result.append(": ");
                    result.append("Unverified");
                    break;
                case invalid:
                    if (result.length()>0)
                        result.append(' ');
                    result.append(property);
                    result.append(": ");
                    result.append("INVALID");
                    break;
                default:
                    break;
            }
        }
        
    }
    
    /**
     * Editable region column whose header label is the job metadata's region name. If loading the
     * metadata fails, prRegion stays null and toString returns null.
     */
    public class PrimaryRegionCol extends StationSetupWizardCol {
        
        private String prRegion;
        
        public PrimaryRegionCol(StationSetupWizard wiz, ImportJob job, String onClick) {
            super(wiz, job, StationFieldEnum.region, onClick, ColFieldType.text);
            try {
               prRegion=job.loadMetaData().regionName;
            }
            catch (Exception ex) {};
        }
        
        @Override
        public String toString() {
            return prRegion; 
        }
    }
    
    /**
     * Keeps the dsc field for getFieldName and getColumn, but its value comes from
     * DataStorageCode.toCode(station) instead of the field. It has no handler, so it is read-only.
     */
    public class DataStorageCol extends StationSetupWizardCol {
        public DataStorageCol(StationSetupWizard wiz, ImportJob job) {
            super(wiz, job, StationFieldEnum.dsc, null, ColFieldType.text);
        }  

        @Override
        public Object getValue(TrafficMonitoringStation station, ImportStationWorkDone info) {
           return DataStorageCode.toCode(station);
        }
         
    }
    
    
    
    /**
     * Numeric column holding the survey's actual counters used. canEdit is forced true, so it
     * appears in the editor and in the CSV as "counters". Its onClick is still null, so its table
     * cells get no click handler.
     */
    public class ActualNumberOfCounters extends SurveyInStationSetupWizardCol {
                        
        public ActualNumberOfCounters(StationSetupWizard wiz, ImportJob job) {            
            super(wiz, job, TrafficSurveyFieldEnum.counters, ColFieldType.numeric); 
        }
        
        @Override
        public Object getSurveyValue(TrafficSurvey survey) {
            return survey.field.actualCountersUsed;           
        }        
        
        @Override
        public String toString() {
            return "Counters";
        }
        
        @Override
        public boolean canEdit() {
            return true;
        }
    }    
    
    /**
     * Shows the directions of the station's logging positions joined with "/". With a null field
     * it has no field name and is skipped by the scripts.
     */
    public class Directionality extends StationSetupWizardCol {        

        public Directionality(StationSetupWizard wiz, ImportJob job) {
            super(wiz, job, null, null, ColFieldType.text);
        }                

        @Override
        public Object getValue(TrafficMonitoringStation stn, ImportStationWorkDone info) {
            return LocationLabeling.getDirections(stn.getLoggingPositions(), "/");
        }        
        
        @Override
        public String toString() {
            return "Dir"; 
        }
        
        @Override
        public boolean canEdit() {
            return false;
        }        
    }
    
    /**
     * Shows the first position's speed cut to an int, e.g. 55.9 becomes 55. A station with no
     * positions shows 0.
     */
    public class SpeedLimit extends StationSetupWizardCol {
                
        public SpeedLimit(StationSetupWizard wiz, ImportJob job) {
            super(wiz, job, null, null, ColFieldType.numeric);
        }

        @Override
        public Object getValue(TrafficMonitoringStation stn, ImportStationWorkDone info) {
            if (stn.size()>0)
                return (int) stn.getPosition(0).getSpeed();
            else
                return 0;
        }
        
        
        
        @Override
        public String toString() {
            return "SpLm"; 
        }
        
        @Override
        public boolean canEdit() {
            return false;
        }
    }
    
    
    /**
     * sortBy defaults to stationId; setting it to null leaves stations in load order in toTable.
     */
    public class StationSetupWizardOptions extends WidgetOptions {
        public String onSubmitEditor;
        public String onValidate;
        
        private StationSetupWizardOptions(User user) {
            super(user);
        }
        
        public StationFieldEnum sortBy=StationFieldEnum.stationId;
    }

    /**
     * Returns the index of the first header whose station field matches, or -1, e.g. city gives 3
     * and region gives 2. Passing null returns 0, because CheckBoxCol has no field.
     */
    public int getColumn(StationFieldEnum field) {
      for (int i=0; i<headers.length; i++) 
          if (headers[i].field==field)
          return i;
      return -1;
   
    }
    
}
