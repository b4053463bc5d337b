/*
 * Renders the "Pending Imports" table, one row per import job key. For each key it loads the job's
 * metadata from the wizard, fills a row in enum declaration order, adds to the record totals and
 * appends the key to a comma list. A key whose load throws gets an error row instead. With more
 * than one key, a footer shows the totals and an "All" map link built from the keys that loaded.
 */
package com.wellalin.traffic.tagext.laf;

import bias.security.User;

import com.wellalin.htmlutils.CSS_Constants;
import com.wellalin.htmlutils.HTMLAnchor;
import com.wellalin.htmlutils.HTMLInput;
import com.wellalin.htmlutils.HTMLTable;
import com.wellalin.htmlutils.HTMLTableRow;
import com.wellalin.traffic.actions.importwizard.ImportMetaData;
import com.wellalin.traffic.actions.importwizard.ImportStationWizard;
import com.wellalin.traffic.common.TimeUtils;

import java.text.SimpleDateFormat;
import java.util.Collection;

public class StationSetupWizardFiles {
    
    /**
     * The ordinal is the column index. title is the header text, and ordering is the flag passed
     * to sortRows along with that column.
     */
    public enum StationSetupWizardFileField {
        
        stage("Job Stage", false),
        client("Client", true),
        date("Entered", false), 
        contractid("Contract ID", true), 
        description("Description", true),                
        filename("File name", true),
        fileformat("File format", true), 
        recs("Records", true), 
        recs_nocoords("No coords", false),
        map("Map", false),
        delete(null, false);       
              
        private String title;
        private boolean ordering;
                
        StationSetupWizardFileField(String title, boolean ordered) {
            this.title=title;
            ordering=ordered;
        }
    };
    
    public class StationSetupWizardFilesOptions extends WidgetOptions {
        /**
         * Formats each job key in the Entered column; DateFormat.format treats a Number as epoch
         * milliseconds, so the key is shown as a timestamp.
         */
        public final SimpleDateFormat sdf;
        public StationSetupWizardFileField sortBy;

        
        private StationSetupWizardFilesOptions(User user) {
            super(user);
            sdf=TimeUtils.simpleDateFormat(user);
        }        
        
        /**
         * When set, it is attached to row 0 of every column, one per enum constant.
         */
        public String onClickHeader=null;
    }
    
    public final StationSetupWizardFilesOptions options;
    private ImportStationWizard wizard;
    
    public StationSetupWizardFiles(User user, ImportStationWizard wizard) {
        this.options = new StationSetupWizardFilesOptions(user);
        this.wizard=wizard;
    }
    
    public HTMLTable toTable(Collection<Long> keys) throws Exception {
          int countStations=0;
          int countStationsNo_Coords=0;
          
          HTMLTable table=new HTMLTable(StationSetupWizardFileField.stage.title,
                                        StationSetupWizardFileField.client.title,
                                        StationSetupWizardFileField.date.title,
                                        StationSetupWizardFileField.contractid.title,
                                        StationSetupWizardFileField.description.title,
                                        StationSetupWizardFileField.filename.title,
                                        StationSetupWizardFileField.fileformat.title,
                                        StationSetupWizardFileField.recs.title,                                         
                                        StationSetupWizardFileField.recs_nocoords.title,
                                        StationSetupWizardFileField.map.title,
                                        StationSetupWizardFileField.delete.title);                                        
          table.setCaption("Pending Imports");
          if (options.onClickHeader!=null)                     
              for (StationSetupWizardFileField f : StationSetupWizardFileField.values()) 
                  table.columnOperations(f.ordinal()).setColumnOnClickHandler(0, options.onClickHeader);          
                  
          StringBuilder allKeys=new StringBuilder();
          
          for (Long key : keys) {
              try {
                  ImportMetaData metaData=wizard.getJob(key).loadMetaData();                                            
                  countStations+=metaData.initialNumberOfRecords;
                  countStationsNo_Coords+=metaData.numberOfStationsWithNoCoord;                  
                  addRow(key, table.addBodyRow(), metaData);                  
                                                     
                  // Commas go only between keys, e.g. 101,102; keys that failed to load are left
                  // out.
                  if (allKeys.length()>0)
                      allKeys.append(',');                  
                  allKeys.append(key);                  
              }
              catch (Exception ex) {
                  addErrorRow(key, table.addBodyRow(), ex);
              }
          }
          
          // The check counts every key, failed ones included, while the totals and the "All" link
          // cover only the keys that loaded.
          if (keys.size()>1) {              
              HTMLAnchor a=ViewStationHTMLAnchor.viewTrafficMap("StatWiz", allKeys.toString(), null, null);              
              a.setToOpenNewWindow();                   
              a.setText("All");
              
              HTMLTableRow footer=table.addFooterRow();              
              footer.getCell(StationSetupWizardFileField.map.ordinal()).setValue(a);             
              
              footer.getCell(StationSetupWizardFileField.recs.ordinal()).setValue(countStations);
              footer.getCell(StationSetupWizardFileField.recs_nocoords.ordinal()).setValue(countStationsNo_Coords);                  
          }          
          
          
          table.columnOperations(StationSetupWizardFileField.recs.ordinal()).setTextAlign(CSS_Constants.right);
          table.columnOperations(StationSetupWizardFileField.recs_nocoords.ordinal()).setTextAlign(CSS_Constants.right);
          
          // Sorting runs after all body rows, error rows included, have been added.
          if (options.sortBy!=null)          
                table.sortRows(options.sortBy.ordinal(), options.sortBy.ordering);          
          
          StatusIcons.applyTableStyling(table, true);
          
          return table;        
      }
    
    /**
     * Styles cell 1 as an error, places the exception message across the middle columns, and still
     * offers a Delete button in the last cell so a broken job can be removed.
     */
    private void addErrorRow(Long key, HTMLTableRow row, Exception ex) {
        row.getCell(1).setStyleClass("rederror");
        row.setColSpan(1, row.numberOfColumns()-2, ex.getMessage());
        row.getCell(row.numberOfColumns()-1).setValue(HTMLInput.newButton("Delete", "onclickDelete('"+key+"')"));                
    }
    
     /**
      * Cells are filled in enum order through the running index, so the order here must match the
      * enum and the table headers. The record count links to the newsite2 action for this key.
      */
     private void addRow(Long key, HTMLTableRow row, ImportMetaData metaData) {
          int i=0;         
          row.getCell(i++).setValue(metaData.jobCycle.currentStage);          
          row.getCell(i++).setValue(metaData.client);                    
          row.getCell(i++).setValue(options.sdf.format(key));          
          row.getCell(i++).setValue(metaData.contractID);          
          row.getCell(i++).setValue(metaData.description);
          row.getCell(i++).setValue(metaData.fileName);                     
          row.getCell(i++).setValue(metaData.fileFormat);                      
          row.getCell(i++).setValue(new HTMLAnchor("?actionid=newsite2&_key="+key, metaData.initialNumberOfRecords));          
          row.getCell(i++).setValue(metaData.numberOfStationsWithNoCoord);                                
          
          HTMLAnchor a=ViewStationHTMLAnchor.viewTrafficMap("StatWiz", Long.toString(key), null, null);
                                        
          a.setToOpenNewWindow();                   
          a.setText("Map");          
          row.getCell(i++).setValue(a);                   
 
          row.getCell(i++).setValue(HTMLInput.newButton("Delete", "onclickDelete('"+key+"')"));                          
      }
          
}
