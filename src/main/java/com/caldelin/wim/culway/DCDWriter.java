/*
 * Writes vehicles, tallies and errors as DCD text lines through a DCDFormatter created in
 * beforeOpen, which must run before doFilter or printHeader. The formatter takes a legal load
 * calculator from CRPCALUtils; if that lookup fails and throwErrorIfCRPNotFound is false, it falls
 * back to one built from the site's load factors. Years are two digits unless use4DigitYear is
 * called or a subclass overrides get2DigitYear. The no-argument constructor uses mode 1, which
 * suppresses tallies.
 */
package com.caldelin.wim.culway;

import com.wellalin.traffic.common.LoggingPosition;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.common.WimnetTally;
import com.wellalin.traffic.filters.VehicleConsumer;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.solrinix.cal44.CRPCALUtils;

public class DCDWriter extends VehicleConsumer {

    private DCDFormatter _format;

    private boolean throwErrorIfCRPNotFound = true;
    
    public DCDWriter() {
        super(1, false);
    }

    public DCDWriter(int mode) {
		super(mode, false);
	}

    /**
     * Needs _format, so it is called only after beforeOpen; the commenced time is the current
     * clock, while the comment lines are stamped with the given date.
     */
    protected void printHeader(long date) throws Exception {
    	LoggingPosition lp = getSite().getLoggingPositions().getPositionById(getLocId());

        SimpleDateFormat sdf = TimeUtils.simpleDateFormat(get2DigitYear() ? "yy/MM/dd HHmm:ss" : "yyyy/MM/dd HHmm:ss");

        print("Analysis commenced: ");
        println(sdf.format(new Date()));
        println("Parameter definitions: " + getSite().getDescription());
        println("Site description: " + getSite().getRoad());
        println("Site code/class: " + getSite().getClientID());
        println("Lane/direction: " + lp.getChannel() + " / " + lp.getDirectionTo());
        println();
        println("processing file: " + getSite().getClientID());
    	println(_format.formatComment(date, "CULWAY V4.19 #FFFF"));    	
    	println(_format.formatComment(date, getSite().getRoad()));
    	println(_format.formatComment(date, "LOGGING"));    	
    	// The SEP value comes from the logging position's "det" logger property.
    	println(_format.formatComment(date, "TMO=1000 CAR=0 STH=0 SBC=20 SEP=" + lp.getLoggerProperty("det", null) + " TLY=60 DLY=0 INP=0123"));    
    }
    
    @Override
    protected void beforeOpen() throws Exception {
        super.beforeOpen();
        CulwayLegalLoadCalculator llf = null;
		try {
			llf = CRPCALUtils.getCalculator(getSite());
		} catch (Exception ex) {
			if (throwErrorIfCRPNotFound) {
				throw ex;
			}
			llf = new CulwayLegalLoadCalculator(getSite().getLoadFactors());
		}
        _format = new DCDFormatter(llf);
        // The year width is read here, so use4DigitYear must be called before the stream is
        // opened.
        _format.set2DigitYear(get2DigitYear());
    }

    @Override
    public boolean doFilter(Vehicle vehicle) throws Exception {
        try {
            println(_format.format(vehicle));
        }
        catch (Exception ex) {
            // A vehicle that cannot be formatted is written as a comment carrying the error
            // message, and output continues.
            println(_format.formatComment("Formatting: " + ex.getMessage()));
        }
		return true;
    }

    @Override
    public boolean doFilter(Throwable exception) throws Exception {
		println(_format.formatComment(exception.getMessage()));
		return true;
	}

	@Override
	public boolean doFilter(WimnetTally someobject) throws Exception {
	    // In mode 1 tallies are dropped but still reported as handled.
	    if (!writeTallies()) return true;
        if (someobject instanceof CulwayRawTallyRec) {
            println(_format.formatTallyRec((CulwayRawTallyRec) someobject));
        }
        else {
        	CulwayRawTallyRec rec = new CulwayRawTallyRec();
        	// Other tally types are copied into a raw Culway record first, so one formatter path
        	// serves both.
        	rec.assign(someobject);
        	println(_format.formatTallyRec(rec));
        }
        return true;
	}
	
	private boolean use2DigitYear = true;

	public void use4DigitYear() {
		use2DigitYear = false;
	}

	protected boolean get2DigitYear() {
		return use2DigitYear;
	}
	
	protected final boolean writeTallies() {
	    return getMode() != 1;
	}
	
	/**
	 * Only takes effect if called before beforeOpen, where the calculator lookup happens.
	 */
	public void setThrowErrorIfCRPNotFound(boolean value) {
		this.throwErrorIfCRPNotFound = value;
	}
	
}
