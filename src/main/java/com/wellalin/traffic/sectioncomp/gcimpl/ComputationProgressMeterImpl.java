/*
 * Adapts a WimnetProgressMeter to the library's ComputationProgressMeter. Each action message is
 * sent together with the task name fixed at construction, and progress values pass straight
 * through.
 */
package com.wellalin.traffic.sectioncomp.gcimpl;

import com.wellalin.traffic.WimnetProgressMeter;

import solvedex.gctraffic.segmentcomp.ComputationProgressMeter;

public class ComputationProgressMeterImpl implements ComputationProgressMeter {

    protected WimnetProgressMeter tsMeter;
      private String task;

      public ComputationProgressMeterImpl(String task, WimnetProgressMeter meter)
      {
            this.task = task;
            this.tsMeter = meter;
      }

    @Override
    public void action(String msg) throws Exception {
          tsMeter.action(task, msg);
    }

    @Override

    public void progress(long value) throws Exception {
        tsMeter.progress(value);
    }
}
