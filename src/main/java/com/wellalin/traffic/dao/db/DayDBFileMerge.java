/*
 * Merges several DayDBFile sources into one time-ordered stream of forwarded records. The
 * constructor keeps only non-null, non-empty sources and holds one pending record per source.
 * doProduce then calls checkSources to pick the source whose pending record is earliest. It
 * forwards records from that source until another source's record is due. currentTime, currentId
 * and nextTime are shared between these two methods.
 */
package com.wellalin.traffic.dao.db;

import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.common.WimnetComment;
import com.wellalin.traffic.common.WimnetObject;
import com.wellalin.traffic.common.WimnetTally;
import com.wellalin.traffic.dao.DayDBFile;
import com.wellalin.traffic.filters.TrafficFileDecoder;

public class DayDBFileMerge extends TrafficFileDecoder {

  private DayDBFile[] sources;
  private WimnetObject[] currentObjects;
  private long currentTime = -1;
  private int currentId = -1;
  private long nextTime = -1;
  private int nextId = -1;

  public DayDBFileMerge(DayDBFile[] source) throws Exception {
    int countSources = 0;
    for (int i=0; i<source.length; i++)
          //Skip missing and empty sources
          if (source[i] != null)
            if (source[i].length() > 0) countSources ++;
    // With no usable source there is nothing to merge, so construction fails before any array is
    // allocated.
    if (countSources == 0) TrafficFileDecoder.throwFatalError
        (0L, null,
         "Nothing to merge");
    sources = new DayDBFile[countSources];
    countSources = 0;
    for (int i=0; i<source.length; i++)
          //Skip missing and empty sources
          if (source[i] != null)
            if (source[i].length() > 0) {
      sources [countSources] = source[i];
      countSources ++;
    }
    // Holds each source's next unforwarded record; null marks an exhausted source.
    currentObjects = new WimnetObject[sources.length];
    for (int i=0; i<sources.length; i++)
      if (!sources[i].EOF()) {
        WimnetObject obj = sources[i].read();
        currentObjects[i] = obj;
      }
  }

  public void doProduce(String address) throws Exception {
    while (checkSources()){
      //Forward objects from the current source until another source has an earlier one
      while (currentTime <= nextTime) {
        // Dispatches on the record type so each kind reaches its own forward overload.
        if (currentObjects [currentId] instanceof WimnetTally) {
          forward((WimnetTally)currentObjects [currentId]);
        }
        else if (currentObjects [currentId] instanceof Vehicle) {
          forward((Vehicle)currentObjects [currentId]);
        }
        else if (currentObjects [currentId] instanceof WimnetComment) {
          forward((WimnetComment)currentObjects [currentId]);
        }
        else {
          // Unknown object, propagate it anyway
          forwardOther(currentObjects [currentId]);
        }
        // EOF is checked after forwarding because the pending record was already read. An
        // exhausted source is set to null, and currentTime jumps to Long.MAX_VALUE so the run
        // ends.
        if (sources[currentId].EOF()) {
          currentObjects [currentId] = null;
          currentTime = Long.MAX_VALUE;
          break;
        }
        else {
          currentObjects[currentId] = sources[currentId].read();
          // Adding 1 means a record with the same time as another source's pending record ends the
          // run, so checkSources picks again. Ties go to the lower source index because that scan
          // uses a strict less-than. For example, with source 0 at 10 and 20 and source 1 at 20,
          // source 0 forwards both of its records before source 1.
          currentTime = currentObjects[currentId].getTime() + 1;
        }
      }
    }
  }

  /** This method finds the entries with the smallest and next smallest timestamps
  and tells whether any entries remain */
  private boolean checkSources() {
    // nextTime stays at Long.MAX_VALUE when only one source remains, so doProduce drains that
    // source without picking again.
    currentTime = Long.MAX_VALUE;
    nextTime = Long.MAX_VALUE;
    for (int i=0; i<sources.length; i++)
      if (currentObjects [i] != null) {
        //Get the entry with smallest timestamp
        if (currentObjects [i].getTime() < currentTime) {
          currentTime = currentObjects [i].getTime();
          currentId = i;
        }
      }
    for (int i=0; i<sources.length; i++)
      if (currentObjects [i] != null)
        if (i != currentId) {
          //Get the smallest timestamp among the other sources
          if (currentObjects [i].getTime() < nextTime) {
            nextTime = currentObjects [i].getTime();
            nextId = i;
          }
        }
    for (int i=0; i<sources.length; i++)
      if (currentObjects [i] != null) return true;
    return false;
  }
}
