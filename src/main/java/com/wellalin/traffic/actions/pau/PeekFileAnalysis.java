/*
 * Implements the peekdataop command, which works on the raw binary files of a data source chosen
 * by its description. The first argument picks an EnumCommands constant. analyze loads every raw
 * file through the source's PEEKBinaryReader and lists, with its header start and end dates, each
 * file for which loading or the tally-within-header check throws FileDecoderException. editfile
 * quarantines the file once as a backup, then overwrites a fixed-width ASCII field in place
 * through EditFile. Each edit is logged by field name, while the command itself is registered not
 * to log and to print nothing on completion.
 */
package com.wellalin.traffic.actions.pau;

import bias.security.User;

import com.caldelin.wim.peek.PEEKBinaryReader;
import com.caldelin.wim.peek.PeekFile;
import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.common.NameDescriptionInterface;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.processor.DataSource;
import com.wellalin.traffic.processor.FileDecoderException;
import com.wellalin.traffic.processor.FileInfo;
import com.wellalin.traffic.processor.SiteFromFileIdentifier;
import com.ixnovia.apputils.TreeCopy;
import com.ixnovia.io.StringTool;

import java.io.EOFException;
import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class PeekFileAnalysis extends WellalinSystemCommand{
  @Override
  protected void initInfo(WellalinSystemCommandInfo info){
    info.command = "peekdataop";
    info.summaryInfo = "Check that the body of a PRN file falls within the from and to date of the header";
    info.returnValue = null;
    info.isLongRunning = true;	
    info.shouldLog = false;
    info.printResultOnCompletion = CompletionPrintOperation.printnothing;       
  }
  
  protected String doPerform(PAUCommandStructure command, ScriptExecutionEnvironment env, MonitorDisplay consoleOut, WimnetProgressMeter meter) throws Exception{
    // Enum.valueOf needs the exact constant name and throws IllegalArgumentException for any other
    // first argument, so only analyze or editfile get through.
    EnumCommands commandType = EnumCommands.valueOf(command.getParam(0));
    
    switch(commandType){
    	case editfile:
    		return editBinFile(command, env.getUser());
      case analyze: return analyze(command, env, consoleOut);
    }    
    return null;
  }

  @Override
  public void printHelpUsage(User user, MonitorDisplay out){
    out.printHelpMultipleCommandSyntax(EnumCommands.values(), true);
    out.printCommandSyntax(getCommand(), EnumCommands.analyze.getId() + ",datasourcedesc");
    out.printHelpConstant(EnumCommands.analyze);
    out.printHelpParameter("datasourcedesc", ParamRequiredStatus.always, "The description of the datasource");
    out.printExample(getCommand(), EnumCommands.analyze.getId() + ",2016 CCS", "Analyze files in the data source '2016 CCS' ensuring all data falls between the start and end date in the header. ", null);
    
    out.printCommandSyntax(getCommand(), EnumCommands.editfile.getId() + ",datasourcedesc,fileoffset,editfield,newvalue");
    out.printHelpConstant(EnumCommands.editfile);
    out.printHelpParameter("datasourcedesc", ParamRequiredStatus.always, "The description of the datasource");
    out.printHelpParameter("fileoffset", ParamRequiredStatus.always, "Offset from the datasource source directory");
    out.printHelpParameter("editfield", ParamRequiredStatus.always, "Field to edit", null, EditFile.EnumEditField.values());    
    out.printHelpParameter("newvalue", ParamRequiredStatus.always, "The new vaule of the field");
    out.printExample(getCommand(), EnumCommands.editfile.getId() + ",2016 CCS,41003700180000000000001030123010.bin,stationid,123", "Sets the station id of file 41003700180000000000001030123010.bin to 123", null);
  }  
  
  /**
   * Reads params 1 to 4 as data source description, file offset, field name and new value, edits
   * the raw file in place, then logs the data source name, offset and value under a key built from
   * the field name.
   */
  public String editBinFile(PAUCommandStructure command, User user)throws Exception{  	
    DataSource ds = getService().getDataloader().getDataSourceFromDescription(command.getParam(1));
    String offsetAddress = command.getParam(2);
    File quarantineFile = ds.getQuarantineFile(offsetAddress);
    File f = ds.getRawFile(offsetAddress);
    
    // The quarantine file's existence is the only guard. The first edit of an offset quarantines
    // the raw file and calls TreeCopy.copyFile with the quarantine and raw paths; later edits of
    // that offset leave the backup untouched and change the raw file directly.
    if (!quarantineFile.exists()){ //Only back up once!
    	ds.quarantineFile(offsetAddress, true, true);    	    	
    	TreeCopy.copyFile(quarantineFile, f);
    }
    
    EditFile editor = new EditFile(f);    
    EditFile.EnumEditField field = EditFile.EnumEditField.valueOf(command.getParam(3));
    String newId = command.getParam(4);
    editor.edit(newId, field);
    
    super.log(user, "peekdataop_edit_" + field.name(), ds.getName()+ ":" + offsetAddress + ":" + newId);
    return "ok";
  }
  

  
  /**
   * Writes a three-column table. A row is printed only in the FileDecoderException handler, and
   * its dates come from the header of the PeekFile loaded for that file, formatted with the user's
   * date format.
   */
  private String analyze(PAUCommandStructure command, ScriptExecutionEnvironment env, MonitorDisplay consoleOut)throws Exception{
	consoleOut.printHeaderRow("File", "Start Date", "End Date");
	SimpleDateFormat sdf = TimeUtils.simpleDateFormat(env.getUser());
	  
    DataSource ds = getService().getDataloader().getDataSourceFromDescription(command.getParam(1));
    PEEKBinaryReader reader = (PEEKBinaryReader)ds.createDecoder();

    List<SiteFromFileIdentifier.UnknownFileReceiveError> unknownFiles = new ArrayList();
    List<FileInfo> files = ds.getAllRawFiles(unknownFiles);    
    
    for (FileInfo file : files){
    	PeekFile peekBin = null;
		try{
			peekBin = reader.loadPeekFile(file.getAddress(), false);
			// NullPointerException and EOFException from loading or checking are swallowed, so
			// such files produce no row and the loop moves on to the next file.
			reader.assertTalliesFallWithinHeader(peekBin, file.getAddress());
		}catch(NullPointerException npe){	
		}catch(EOFException eof){		
		}catch(FileDecoderException fde){
			consoleOut.printBodyRow(file.getName(), sdf.format(TimeUtils.newCalendar(peekBin.header.getStartDate()).getTime()), sdf.format(TimeUtils.newCalendar(peekBin.header.getEndDate()).getTime()));			
		}
    }
    consoleOut.printCloseTable();
    return "ok";
  }
  
  private enum EnumCommands implements NameDescriptionInterface{
    analyze("Preform basic analysis on the files")
    ,editfile("Edit an attribute of a file")
    ;
    
    private String desc;
    
    EnumCommands(String desc){
      this.desc = desc;
    }

    public String getId(){
      return name();
    }

    public String getDescription(){
      return desc;
    }  
    
  }
  
  /**
   * Changes one fixed-width field by reading the whole file into memory, replacing the field's
   * bytes, and writing the array back from offset zero. The file keeps its length and every other
   * byte.
   */
  private static class EditFile{
    private final File f;

    protected EditFile(File f){
      this.f = f;
    }
    
    
    protected void edit(String newID, EnumEditField field) throws Exception{
      String newStationid = formatStationSiteID(newID, field);
    
      byte[] file = new byte[(int) f.length()];

      RandomAccessFile raf = new RandomAccessFile(f, "r");  
  	  try{
  		  raf.read(file);
  	  }finally{
  		  raf.close();
  	  }
    	    	  
      //Update the bytes
      byte[] newStationIDBytes = newStationid.getBytes(Charset.forName("US-ASCII"));
      
      // Each ASCII byte lands at the field's start index plus its position. For stationid, the
      // value 123 becomes 000000000123 and fills bytes 28 to 39; for siteid it fills bytes 41 to
      // 52.
      for(int idx = 0; idx < newStationIDBytes.length; idx++){
    	  file[idx + field.getStartIndex()] = newStationIDBytes[idx]; 
      }
            
      RandomAccessFile rafWriter = new RandomAccessFile(f, "rw");
      try{
    	  rafWriter.write(file);  	  
      }finally{
    	  rafWriter.close();
      }    	        
    }
    
    /**
     * Rejects any value longer than the field, such as a 13-character station id against the
     * 12-byte limit, before the file is read. Shorter values are padded to exactly the field
     * length using the field's side flag and pad character.
     */
    private String formatStationSiteID(String id, EnumEditField field) throws Exception{
      if (id.length() > field.getLength()){
        throw new Exception(field.name() + " has a max length of " + field.getLength() + " digits");      
      }
      
      return StringTool.pad(id, field.getLength(), field.getLeftOrRightPad(), field.getPaddingChar());      
    }
    
    
    /**
     * Each constant gives a byte offset into the file, a fixed width and padding rules. The two
     * fields do not overlap: stationid covers bytes 28 to 39 and siteid covers 41 to 52.
     */
    protected enum EnumEditField implements NameDescriptionInterface{
      stationid("Edit the station id field.  ", 28, 12, true, '0')
      ,siteid("Edit the site id field.  ", 41, 12, true, '0')
      ;
      
      private String desc;
      private int startIndex;
      private int length;
      private boolean leftOrRightPad;
      private char paddingChar;
      
      EnumEditField(String desc
        , int startIndex
        , int length
        , boolean leftOrRightPad
        , char paddingChar
      ){
        this.desc = desc;
        this.startIndex = startIndex;
        this.length = length;
        this.leftOrRightPad = leftOrRightPad;
        this.paddingChar = paddingChar;
      }
  
      public String getId(){
        return name();
      }
  
      /**
       * Builds help text from the field's settings; for stationid this gives 'Edit the station id
       * field.  Max length of 12 and is left padded with 0'.
       */
      public String getDescription(){
        StringBuilder sb = new StringBuilder();
        sb.append(desc);
        sb.append( "Max length of ");
        sb.append( length);
        sb.append( " and is ");
        sb.append( leftOrRightPad ? "left" : "right");
        sb.append(" padded with ");
        sb.append(paddingChar);
        
  
        return sb.toString();
      }  
      
      public int getStartIndex(){
        return startIndex;
      }
      
      public int getLength(){
        return length;
      }
      
      public boolean getLeftOrRightPad(){
        return leftOrRightPad;
      }
      
      public char getPaddingChar(){
        return paddingChar;
      }
    }
  }
    
}
