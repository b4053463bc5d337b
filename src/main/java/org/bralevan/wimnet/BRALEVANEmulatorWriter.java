/*
 * Writes BRALEVAN output while feeding every filtered vehicle to a multi-lane emulator it owns.
 * The emulator is created and initialised with this writer before the parent's open step, and
 * closed before the parent's close step.
 */
package org.bralevan.wimnet;

import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.common.WimnetTally;

public class BRALEVANEmulatorWriter extends BRALEVANWriter {

    private BRALEVANEmulatorMulti emulator;

    public BRALEVANEmulatorWriter() {
        super();
    }

    public void beforeOpen() throws Exception {
        setOptions(true, true, true);
        this.emulator = new BRALEVANEmulatorMulti();

        emulator.init(this);

        super.beforeOpen();
    }

    public boolean doFilter(Vehicle vehicle) throws Exception {
        emulator.receive(vehicle);
        return super.doFilter(vehicle);
    }

    public boolean doFilter(WimnetTally tally) throws Exception {
        return super.doFilter(tally);
    }

	public void beforeClose() {
        // Any failure closing the emulator is swallowed so the parent close still runs.
        try {
            emulator.close();
        } catch (Exception ex) {
        }
        super.beforeClose();
	}
    

}
