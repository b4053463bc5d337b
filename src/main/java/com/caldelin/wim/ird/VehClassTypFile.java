/*
 * Parses a text file of vehicle class definitions into a header and a list of TypFileRecord
 * entries. decode skips a run of comments, reads the header block, skips another run of comments,
 * then turns each later block of lines into a record until a block comes back empty. Blocks are
 * separated by blank lines, and '#' lines inside a block are dropped. Each record can derive a
 * VehicleClassification and a typical Vehicle whose spacings follow its axle groups.
 */
package com.caldelin.wim.ird;

import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.common.VehicleClassification;
import com.ixnovia.io.StringTool;

import java.io.File;
import java.io.FileReader;
import java.io.LineNumberReader;
import java.util.ArrayList;
import java.util.List;

public class VehClassTypFile {

  enum AxleMarking {
    s,d,t,q;

    /**
     * A marking's axle count comes from its position in s, d, t, q, giving 1, 2, 3 and 4.
     */
    public int numberOfAxles() {
      return ordinal()+1;
    }
  }

  /**
   * decode returns a header holding these initial values, because createHeaderRecord does not
   * change it.
   */
  public class TypFileHeader {
    int flag_of_compliance_data = 0;
    int tandem_spacing = 251;
    int tridem_spacing = 501;
    int tridem_equal_spacing_tolerance = 15;
    int quadrem_spacing = 751;
    int quadrem_equal_spacing_tolerance = 15;
    int number_of_vehicle_classes = 75;
    int undefinable_vehicle_classes = 74;
    int error_vehicle_classes = 0;
    int autocalibration_vehicle_type = 30;
    int number_of_vehicle_types = 53;
  }
    
  public class TypFileRecord {
    public int vehicle_classification;
    public int number_of_axles;
    public int[] list_of_minimum_axles_spacings;
    public int[] list_of_maximum_axles_spacings;
    public AxleMarking[] list_of_axle_markings;
    public int[] list_of_minimum_axle_weights;
    public int[] list_of_maximum_axle_weights;
    public int minimum_gvw;
    public int maximum_gvw;
    public int minimum_vehicle_length;
    public int maximum_vehicle_length;
    public final int[] minimum_bumper_distance = new int[2];
    public final int[] maximum_bumper_distance = new int[2];
    public int compliance_data_table;

    public VehicleClassification toVehicleClassification() {      
      VehicleClassification result = new VehicleClassification("Class " + this.vehicle_classification);
      result.setAverageAxlesPerVehicle(this.number_of_axles);
      result.setMinMaxAxles(this.number_of_axles, this.number_of_axles);
      
      return result;
    }
    
    /**
     * list_of_axle_markings holds one marking per axle, so after reading a marking the loop skips
     * ahead by that marking's axle count. Example: s d d t t t gives [1, 2, 3], with i stepping 0,
     * 1, 3, 6.
     */
    public int [] computeAxlesPerGroup() {
      List<Integer> tmp = new ArrayList<Integer>();
      
      // each group marking covers as many markings as it has axles
      int i = 0;
      while(i < this.list_of_axle_markings.length) {
        tmp.add(this.list_of_axle_markings[i].numberOfAxles());
        i += this.list_of_axle_markings[i].numberOfAxles() - 1;
        i++;
      }
      
      int [] result = new int [tmp.size()];
      for(int j = 0; j < tmp.size(); j++) {
        result[j] = tmp.get(j);
      }
      return result;
    }
    
    /**
     * The first axle of every group gets spacing 6.0 and the other axles of that group get 1.7.
     * For groups [1, 2, 3], the six axles get 6.0, 6.0, 1.7, 6.0, 1.7, 1.7.
     */
    public Vehicle getTypicalVehicle() {      
      Vehicle result = new Vehicle(this.number_of_axles);
      int [] ag = this.computeAxlesPerGroup();
      int axleID = 0;
      for(int axlesInGroup : ag) {
        result.getAxle(axleID++).setSpacing(6.0);
        for(int axle = 1; axle < axlesInGroup; axle++) {
          result.getAxle(axleID++).setSpacing(1.7);
        }
      }
      
      return result;
    }
  }

  private void createHeaderRecord(List<String> lines,TypFileHeader result) {
  }

  private char COMMENT_MARKER = '#';
  
  enum LineDataType {
    comment, data, blank;
  }
  
  private int MAX_VALUE = Short.MAX_VALUE; //32767

  /**
   * Null (end of file) and empty lines both count as blank. A line whose first character is the
   * comment marker is reported but not stored, so the marker must be in the first column to be
   * seen. Any other line is stored trimmed.
   */
  private LineDataType readLine(LineNumberReader reader,List<String> result) throws Exception {
    String line;
    line = reader.readLine();

    if(line != null && line.length() != 0) {
      if(line.charAt(0) == COMMENT_MARKER) {
        return LineDataType.comment;
      }
    } else {
      return LineDataType.blank;
    }

    result.add(line.trim());

    return LineDataType.data;
  }

  /**
   * Collects data lines up to and including the next blank line, which is consumed. At end of file
   * this returns an empty list, which is what ends decode; two blank lines in a row also give an
   * empty block and end decoding there.
   */
  private List<String> readBlock(LineNumberReader reader) throws Exception {
    ArrayList result = new ArrayList();

    LineDataType ldt = LineDataType.data;
    while(ldt != LineDataType.blank) {
      ldt = this.readLine(reader,result);
    }

    return result;
  }

  /**
   * Passes a null list, so it expects the run of comments to end with a blank line, which it also
   * consumes.
   */
  private void readComments(LineNumberReader reader) throws Exception {
    LineDataType ldt = LineDataType.comment;
    while(ldt == LineDataType.comment) {
      ldt = this.readLine(reader,null);
    }
  }

  /**
   * Reads one field per line in a fixed order: class number, axle count, min and max spacings,
   * axle markings split on single spaces, min and max axle weights, min and max gvw, min and max
   * length, two bumper-distance pairs, then the compliance table. Lines beyond these are ignored,
   * and an unknown marking makes AxleMarking.valueOf throw IllegalArgumentException.
   */
  private TypFileRecord createTypFileRecord(List<String> lines) {
    int line = 0;
    TypFileRecord result = new TypFileRecord();
    result.vehicle_classification = Integer.parseInt(lines.get(line++));
    result.number_of_axles = Integer.parseInt(lines.get(line++));
    result.list_of_minimum_axles_spacings = StringTool.splitInt(lines.get(line++), " ");
    result.list_of_maximum_axles_spacings = StringTool.splitInt(lines.get(line++), " ");
    String[] am = StringTool.split(lines.get(line++), ' ');
    result.list_of_axle_markings = new AxleMarking[am.length];
    for(int i = 0; i < am.length; i++) {
      result.list_of_axle_markings[i] = AxleMarking.valueOf(am[i]);
    }
    result.list_of_minimum_axle_weights = StringTool.splitInt(lines.get(line++), " ");
    result.list_of_maximum_axle_weights = StringTool.splitInt(lines.get(line++), " ");
    result.minimum_gvw = Integer.parseInt(lines.get(line++));
    result.maximum_gvw = Integer.parseInt(lines.get(line++));
    result.minimum_vehicle_length = Integer.parseInt(lines.get(line++));
    result.maximum_vehicle_length = Integer.parseInt(lines.get(line++));
    int[] s1 = StringTool.splitInt(lines.get(line++), " ");
    result.minimum_bumper_distance[0] = s1[0];
    result.minimum_bumper_distance[1] = s1[1];
    int[] s2 = StringTool.splitInt(lines.get(line++), " ");
    result.maximum_bumper_distance[0] = s2[0];
    result.maximum_bumper_distance[1] = s2[1];
    result.compliance_data_table = Integer.parseInt(lines.get(line++));

    return result;
  }

  public TypFileHeader decode(File dataFile, List<TypFileRecord> records) throws Exception {
    TypFileHeader header = new TypFileHeader();
    LineNumberReader reader = new LineNumberReader(new FileReader(dataFile));
    try {
      this.readComments(reader);
      List<String> headerLines = this.readBlock(reader);
      this.createHeaderRecord(headerLines, header);
      this.readComments(reader);
      for(List<String> dataLines = this.readBlock(reader); dataLines.size() > 0; dataLines = this.readBlock(reader)) {
        TypFileRecord typRec = this.createTypFileRecord(dataLines);
        records.add(typRec);
      }
    } finally {
      reader.close();
    }
    return header;
  }
}
