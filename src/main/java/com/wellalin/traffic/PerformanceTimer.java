package com.wellalin.traffic;

import java.io.PrintStream;
import java.util.HashMap;

/**
 * Mechanism for recording the times taken by an operation and reporting them
 * in readable form.
 */
public class PerformanceTimer {
  
  /**
   * General interface common to catching and processing subthreads of the main thread.
   *
   */
  public interface PerformanceTimerThread {
    /**
     * @return Performance timer for the task in question.
     */
    public PerformanceTimer getTimer();
  }

  /**
   * Time of the previous checkpoint (or lap start); each checkpoint's duration is measured from
   * it.
   */
  private long lastCheckPointTime = 0L;
  /**
   * Per-lap timestamps indexed like checkPointNames; named checkpoints are zeroed after every
   * finishLap, while Start and Finish are kept so lastLapTime reports the last finished lap.
   */
  public final long[] checkPointTimes;
  /**
   * Accumulated durations per checkpoint across all laps, never reset.
   */
  public final long[] totalCheckPointTimes;
  private String[] checkPointNames;
  private int lapCount = 0;
  private Object timedObject; 
  private PrintStream printTimingInfoOnFinish = null;
  private HashMap<String, Integer> checkPointToTimingIndex = new HashMap<String, Integer>();
  
  public PerformanceTimer(Object timedObject) {
    final int MAX_CHECKPOINTS = 100;
    this.timedObject = timedObject;
    // One slot beyond MAX_CHECKPOINTS so index 0 is Start and index 100 is Finish, leaving 1..99
    // for named checkpoints.
    checkPointTimes = new long[MAX_CHECKPOINTS + 1];
    totalCheckPointTimes = new long[MAX_CHECKPOINTS + 1];
    checkPointNames = new String[MAX_CHECKPOINTS + 1];
    checkPointToTimingIndex.put("Start", 0);  // Start is always first so it has this index
    checkPointNames[0] = "Start";
    checkPointToTimingIndex.put("Finish", MAX_CHECKPOINTS); //  Finish is always last so it has this index
    checkPointNames[MAX_CHECKPOINTS] = "Finish";
  }
  
  /**
   * Sets the reference time and records Start; a lap without startLap measures its first
   * checkpoint from the previous lap's Finish.
   */
  public void startLap(Object context) {
    lastCheckPointTime = System.currentTimeMillis();
    checkPointTimes[0] = lastCheckPointTime;
  }

  public void finishLap(Object context) {
    // Records Finish before printing, so the printed totals include this lap.
    checkpoint(context, "Finish");
    lapCount++;
    if (printTimingInfoOnFinish != null) {
      printTimingInfoOnFinish.println(this);
    }
    // Clears only named per-lap timestamps; Start, Finish and the running totals are kept.
    for (int i = 1; i < checkPointTimes.length - 1; i++) checkPointTimes[i] = 0;
  }
  
  public int getLapCount() { return lapCount; }
  
  public long lastLapTime() { return checkPointTimes[checkPointTimes.length - 1] - checkPointTimes[0]; }
  
  public String getCheckPointName(int index) {
    return checkPointNames[index];
  }
  
  /**
   * Excludes the pre-registered Start and Finish entries.
   */
  public int numberOfCheckPoints() { return checkPointToTimingIndex.size() - 2; }
  
  public void checkpoint(Object context, String cpName) {
    long thisCheckPointTime = System.currentTimeMillis();
    long duration = thisCheckPointTime - lastCheckPointTime;
    lastCheckPointTime = thisCheckPointTime;
    Integer currentCheckPointId = checkPointToTimingIndex.get(cpName);
    if (currentCheckPointId == null) {
      // New names take the next free index: with only Start and Finish mapped, size()-1 is 1. The
      // 100th new name would reach index 100 and overwrite Finish, and later ones overflow the
      // arrays.
      currentCheckPointId = checkPointToTimingIndex.size() - 1;
      checkPointToTimingIndex.put(cpName, currentCheckPointId);
      checkPointNames[currentCheckPointId] = cpName;
    }
    checkPointTimes[currentCheckPointId] = thisCheckPointTime;
    totalCheckPointTimes[currentCheckPointId] += duration;
  }
  
  /**
   * @param value stream to which timing info should be printed when job finishes.
   * Set to null to stop.
   */
  public void setPrintTimingInfo(PrintStream value) { printTimingInfoOnFinish = value; }
  
  @Override
  public String toString() {
    StringBuilder result = new StringBuilder();
    result.append(timedObject.toString());
    result.append(" lap=");
    result.append(this.lapCount);
    result.append(':');
    // Prints Start plus every named checkpoint (indices 0..n); Finish lives at the last index and
    // is appended separately.
    for (int i = 0; i < numberOfCheckPoints() + 1; i++) {
      result.append(' ');
      result.append(getCheckPointName(i));
      result.append('=');
      result.append(totalCheckPointTimes[i]);
      result.append(" ms");
    }
    result.append(" Finish=");
    result.append(totalCheckPointTimes[totalCheckPointTimes.length - 1]);
    result.append(" ms");
    return result.toString();
  }

}
