/*
 * Runs orphanvehicles against proxies. The producer feeds vehicles 1 and 2 at location 7. The file
 * lookup throws file-not-found for vehicle 1 and a SQL timeout for vehicle 2. Deletions are
 * recorded, and only vehicle 1 may be deleted, because a failed lookup does not show that a file
 * is missing.
 */
package com.wellalin.traffic.actions.pau;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.wellalin.traffic.ThrowWimnetException;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.filters.VehicleFilter;
import com.wellalin.traffic.ps.PsFactory;
import com.wellalin.traffic.ps.PsFileControl;
import com.wellalin.traffic.ps.PsSite;
import com.wellalin.traffic.ps.PsVehicle;

import java.io.File;
import java.lang.reflect.Proxy;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * "orphanvehicles" in delete mode over a station with vehicles 1 and 2, where vehicle 1 has no
 * file and the file lookup of vehicle 2 times out.
 */
class RemoveOrphanRecordsTest {

	@TempDir
	File dir;

	@Test
	void deletesOnlyTheVehicleWithoutAFile() throws Exception {
		List<Long> deleted = new ArrayList<>();
		PsVehicle.PsExportVehicle producer = (PsVehicle.PsExportVehicle) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { PsVehicle.PsExportVehicle.class }, (p, m, args) -> {
					// Whatever method is called, both vehicles are pushed into the filter passed
					// as the last argument.
					for (long id = 1; id <= 2; id++) {
						Vehicle v = new Vehicle();
						v.setLocId(7);
						v.setId(id);
						((VehicleFilter) args[args.length - 1]).consume(v);
					}
					return null;
				});
		PsVehicle vehicles = (PsVehicle) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { PsVehicle.class }, (p, m, args) -> {
			if (m.getName().equals("getProducer")) return producer;
			// The third argument of deleteVehicle is taken as the vehicle id.
			if (m.getName().equals("deleteVehicle")) deleted.add((Long) args[2]);
			return null;
		});
		PsFileControl files = (PsFileControl) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { PsFileControl.class }, (p, m, args) -> {
			// args[1] is compared with the Long 1L, so the vehicle id must arrive boxed as a Long;
			// an Integer 1 would fall through to the timeout.
			if (args[1].equals(1L)) ThrowWimnetException.locationFileNotFoundInDB(7, 1);
			throw new SQLException("timeout");
		});
		// Every site call returns a new station.
		PsSite site = (PsSite) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { PsSite.class },
				(p, m, args) -> new TrafficMonitoringStation(1));
		ConsoleFixture fx = new ConsoleFixture(dir);
		fx.ps = new PsFactory() {
			@Override
			public PsVehicle getPsVehicle() {
				return vehicles;
			}

			@Override
			public PsFileControl getPsFileControl() {
				return files;
			}

			@Override
			public PsSite getPsSite() {
				return site;
			}
		};
		String out = fx.run("orphanvehicles", "22,2020-01-01,2020-02-01,false");

		assertEquals(List.of(1L), deleted, out);
	}
}
