/*
 * Checks that _DeleteVehicles.doProcess goes on to the next checked vehicle after a deletion
 * fails, and then throws that same failure. The stub request returns v_7 and v_8 as the checked
 * parameters. The PsVehicle proxy sets the error for id 7 and reports one vehicle for any other
 * id.
 */
package com.wellalin.traffic.actions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import bias.jsp.BIASServletRequest;
import bias.jsp.BIASServletRequestWrapper;
import bias.security.User;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.WimnetServiceImpl;
import com.wellalin.traffic.ps.PsFactory;
import com.wellalin.traffic.ps.PsVehicle;
import com.wellalin.traffic.ps.VehicleDeletionInfo;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

public class _DeleteVehiclesTest {

	@Test
	public void aFailedDeletionOfACheckedVehicleIsReported() throws Exception {
		Exception failure = new Exception("vehicle 7 is locked");
		List<Long> tried = new ArrayList<>();
		PsVehicle vehicles = (PsVehicle) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {PsVehicle.class}, (proxy, method, args) -> {
			VehicleDeletionInfo info = new VehicleDeletionInfo();
			// The vehicle id is the proxied call's third argument, and each id is recorded so the
			// order of attempts can be checked.
			tried.add((Long) args[2]);
			if ((Long) args[2] == 7) info.error = failure;
			else info.setVehicles(1);
			return info;
		});
		PsFactory ps = new PsFactory() {
			@Override
			public PsVehicle getPsVehicle() {
				return vehicles;
			}
		};
		WimnetServiceImpl service = new WimnetServiceImpl() {
			@Override
			public PsFactory getPs() {
				return ps;
			}
		};
		_DeleteVehicles action = new _DeleteVehicles() {
			@Override
			public WimnetServiceImpl getWimnetService() {
				return service;
			}
		};
		User user = new User("admin");
		// A LinkedHashMap keeps v_7 before v_8, which fixes the expected order [7, 8].
		Map<String, String> checked = new LinkedHashMap<>();
		checked.put("v_7", "on");
		checked.put("v_8", "on");
		BIASServletRequestWrapper request = new BIASServletRequestWrapper((BIASServletRequest) null) {
			@Override
			public User getUser() {
				return user;
			}

			@Override
			public int assertInt(String name) {
				// Every required int parameter reads as 3, and optional ones fall back to their
				// defaults.
				return 3;
			}

			@Override
			public int getParameter(String name, int defaultValue) {
				return defaultValue;
			}

			@Override
			public Map<String, String> getParameterMap(String prefix, boolean removePrefix) {
				return checked;
			}
		};

		assertSame(failure, assertThrows(Exception.class, () -> action.doProcess(null, request, WimnetProgressMeter.createDummy(user))));
		// Both ids were tried, so the failure on 7 did not stop the deletion of 8.
		assertEquals(List.of(7L, 8L), tried);
	}
}
