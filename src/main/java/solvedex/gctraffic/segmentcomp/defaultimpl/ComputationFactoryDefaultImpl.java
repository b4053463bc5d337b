/*
 * Supplies the default computation objects. init records a project directory, and each
 * createContext call builds a new context; that context creates its directory tree and owns one
 * segment file store, which its change and select data objects share. createPsChange and
 * createPsSelect return those objects from the given context. createMathAndCodes returns one
 * instance held for the factory's lifetime. createContext reads the directory set by init, so init
 * runs first.
 */
package solvedex.gctraffic.segmentcomp.defaultimpl;

import solvedex.gctraffic.segmentcomp.ComputationFactory;
import solvedex.gctraffic.segmentcomp.ComputationalContext;
import solvedex.gctraffic.segmentcomp.MathAndCodes;
import solvedex.gctraffic.segmentcomp.SegmentPubComputerChangeData;
import solvedex.gctraffic.segmentcomp.SegmentPubComputerSelectData;

import java.io.File;

public class ComputationFactoryDefaultImpl implements ComputationFactory{
    private MathAndCodes mathAndCodes=new MathAndCodesDefaultImpl();
    
    private File dir;
            
    @Override
    public void init(Object data) throws Exception {
        dir=new File(data.toString());
    }

    @Override
    public ComputationalContext createContext(String title, Object param) throws Exception {
        return new CTX(dir,title);
    }

    @Override
    public SegmentPubComputerChangeData createPsChange(ComputationalContext context) {
        // Only contexts made by createContext can be passed in; any other ComputationalContext
        // fails this cast with ClassCastException.
        CTX ctx=(CTX) context;
        return ctx.change;
    }

    @Override
    public SegmentPubComputerSelectData createPsSelect(ComputationalContext context) {
        CTX ctx=(CTX) context;
        return ctx.select;
    }

    @Override
    public MathAndCodes createMathAndCodes() {
        return mathAndCodes;
    }
    
    static class CTX extends ComputationalContext{
        private final GCSegmentFileIO io;
        final SegmentPubComputerSelectDataDefaultImpl select;
        final SegmentPubComputerChangeDataDefaultImpl change;
        
        public CTX(File dir, String title) throws Exception {
            super(new ComputationProgressMeterDefaultImpl());
            this.io=new GCSegmentFileIO(dir);
            this.io.mkdirs();
            this.change=new SegmentPubComputerChangeDataDefaultImpl(io);
            this.select=new SegmentPubComputerSelectDataDefaultImpl(io);
        }
    }
    
    
}
