/*
 * Supplies vehicle QA checks through the QA interface. Each enum constant tests one condition on a
 * vehicle, and the interface methods expose the check count, each check's name and description by
 * index, and a per-vehicle array of failure flags. That array is indexed by each check's error id,
 * so ids must stay 0 to n-1 with no gaps or repeats. A writer field backs helpers that log check
 * failures to a file.
 */
package org.bralevan.wimnet;

import com.wellalin.traffic.common.NameDescriptionInterface;
import com.wellalin.traffic.common.NameDescriptionInterfaceImpl;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.common.WimnetProperty;
import com.wellalin.traffic.qa.QaStandardVehCheck;

import java.io.PrintWriter;

public class SANRALQA implements QaStandardVehCheck.QCSystemVehicleChecks {

    public enum SANRALQACheck {
        QA_ERR_SINGLE_AXLE(0, "singleaxle", "Single axle") {
            @Override
            public boolean passed(final Vehicle veh) {
                // A vehicle with one or no axles fails.
                return veh.numberOfAxles()>1;
            }
        },
        
        QA_ERR_SCHEMES_DONT_MATCH(1, "schemesmatch", "Schemes dont match") {
        	// Each enum constant is a single instance, so this classifier is shared by every call.
        	private Scheme9Classifier scheme9 = new Scheme9Classifier();
            @Override
            public boolean passed(final Vehicle veh) {
                // Passes when the Scheme 9 classifier reports that the primary and secondary
                // classes match.
                return scheme9.checkVehicleClassSchemesMatch(veh.getVehicleClass(), veh.getVehicleClass2());
            }
        },
        
        QA_ERR_LENGTH_LESS_THAN_WBASE(2, "lengthwbase", "Length less that wheelbase") {
            @Override
            public boolean passed(final Vehicle veh) {
                return (veh.getLength() >= veh.wheelBase());
            }
        },
	    
        ERR_BAD_RECORD(3, "failc", "Failure code") {
            @Override
            public boolean passed(final Vehicle veh) {
                // Any nonzero vendor status counts as a failure.
                return (veh.getVendorstatus() == 0);
            }
        },

        /**
         * This semicolon ends the constant list before the fields and constructor.
         */
        ;

        private int errID;
        private String code;
        private String desc;

       
        SANRALQACheck(int errID, String code, String desc) {
            this.errID = errID;
            this.code = code;
            this.desc = desc;
        }
        
        public String getDescription() {
            return desc;
        }

        public int getErrCode() {
            return errID;
        }

        public abstract boolean passed(final Vehicle veh);

    }

    private PrintWriter pw;

    public void doInit(TrafficMonitoringStation station) throws Exception {
    }

    public int numberOfSystemVehicleChecks() {
        return SANRALQACheck.values().length;
    }

    public NameDescriptionInterface systemVehicleCheck(int index) {
        // Index follows declaration order; an out-of-range index throws
        // ArrayIndexOutOfBoundsException.
        final SANRALQACheck qc = SANRALQACheck.values()[index];
        // Check names are the fixed prefix plus the short code, e.g. qa.obs.bralevan.singleaxle.
        return new NameDescriptionInterfaceImpl("qa.obs.bralevan." + qc.code, qc.getDescription());
    }

    public boolean[] systemVehicleChecks(Vehicle veh) {

    	final boolean[] result = new boolean[SANRALQACheck.values().length];

    	for(final SANRALQACheck qc : SANRALQACheck.values()) {
    		// True means failed, so passed is negated; e.g. a two-axle vehicle gets false at slot
    		// 0.
    		result[qc.getErrCode()] = !qc.passed(veh);
    	}

        return result;
    }
    
    public WimnetProperty[] getOtherSystemVehicleProperties() {
    	// Returns null rather than an empty array when there are no extra properties.
    	return null;
    }
    
    
    private void openFile(String fileName) throws Exception {
        pw = new PrintWriter(fileName);
    }

    private void closeFile() throws Exception {
        if (pw != null) {
            pw.close();
        }
    }

    /**
     * Does nothing unless a file is open and a check is given; otherwise writes the check's
     * constant name, a comma and the line, flushing after each entry.
     */
    protected void writeVehicleError(SANRALQACheck errorId, Vehicle veh, String line) throws Exception {
        if (pw == null) {
            return;
        }
        if (errorId == null) {
            return;
        }
        pw.print(errorId);
        pw.print(',');
        pw.println(line);
        pw.flush();
    }


}
