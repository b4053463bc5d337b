/*
 * Adapts the segment computation library's factory interface to this application. init must run
 * first: it casts its argument to PsSegmentsCurrentImpl and builds one MathAndCodesImpl, which is
 * shared by a single select-data object and a single change-data object. Until init runs, the
 * create methods return null. createContext wraps the caller's WimnetProgressMeter in a TSContext
 * whose progress meter tags actions with the context title.
 */
package com.wellalin.traffic.sectioncomp.gcimpl;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.sectioncomp.dbimpl.PsSegmentsCurrentImpl;

import solvedex.gctraffic.segmentcomp.ComputationFactory;
import solvedex.gctraffic.segmentcomp.ComputationalContext;
import solvedex.gctraffic.segmentcomp.MathAndCodes;
import solvedex.gctraffic.segmentcomp.SegmentPubComputerChangeData;
import solvedex.gctraffic.segmentcomp.SegmentPubComputerSelectData;

public class ComputationFactoryImpl implements ComputationFactory {

    private SegmentPubComputerSelectDataImpl psselect;
    private SegmentPubComputerChangeData pschange;
    private MathAndCodesImpl mathAndCodes;

    @Override
    public void init(Object data) throws Exception {
            // The cast throws ClassCastException if init is given any other type.
            PsSegmentsCurrentImpl ps = (PsSegmentsCurrentImpl) data;

            // One instance is shared, so the select object, the change object and
            // createMathAndCodes all use the same class scheme and codes.
            mathAndCodes = new MathAndCodesImpl();
            psselect = new SegmentPubComputerSelectDataImpl( ps,mathAndCodes);
            pschange = new SegmentPubComputerChangeDataImpl( ps,mathAndCodes );
    }

    @Override
    public ComputationalContext createContext(String title, Object param) {
        // The parameter must be a WimnetProgressMeter. Progress updates made through it are then
        // kept out of its history.
        WimnetProgressMeter meter = (WimnetProgressMeter ) param;
        meter.setAddProgressUpdatesToHistory(false);
        return new TSContext(title, meter);
    }

    @Override
    public SegmentPubComputerSelectData createPsSelect(ComputationalContext context) {
        // The context is ignored, and every call returns the same instance created in init.
        return psselect;
    }

    @Override
    public SegmentPubComputerChangeData createPsChange(ComputationalContext context) {
        return pschange;
    }

    @Override
    public MathAndCodes createMathAndCodes()   {
        return mathAndCodes;
    }

    /**
     * The constructor is private, so only createContext in this factory builds contexts.
     */
    public class TSContext extends ComputationalContext {
        private TSContext(String task, WimnetProgressMeter m)  {
            super( new ComputationProgressMeterImpl(task,m));
        }


    } // class TSContext

}
