/*
 * Holds a query result as rows of string values under a header array whose size is fixed at
 * construction. Rows are kept and iterated in the order they were added. Two column indexes record
 * where the id and the description sit, and both stay 0 until set.
 */
package com.wellalin.traffic.thirdparty.esri;

import java.util.ArrayList;
import java.util.Iterator;

public class ArcGISResultTable implements Iterable<String[]>
{
 public final String[] headers;
 public long totalCountRecs;
 private int arrayIndexOfID;
 private int arrayIndexOfDesc;
 private final ArrayList<String[]> data = new ArrayList<String[]>();

 public int getArrayIndexOfID()
 {
  return arrayIndexOfID;
 }
 
 public void setArrayIndexOfID(int value)
 {
  this.arrayIndexOfID = value;
 }

 public int getArrayIndexOfDesc()
 {
  return arrayIndexOfDesc;
 }
 
 public void setArrayIndexOfDesc(int value)
 {
  this.arrayIndexOfDesc = value;
 }
 
 public ArcGISResultTable(int numberOfFields)
 {
   this.headers = new String[numberOfFields];
 }
 
 public void setHeader(int field,String fieldName)
 {
   // field must be below the size given to the constructor, or the array store throws.
   headers[field] = fieldName;
 }

 public void add(String[] fieldValues)
 {
   this.data.add(fieldValues);
 }

 @Override
 public Iterator<String[]> iterator()
 {
  return this.data.iterator();
 }
}
