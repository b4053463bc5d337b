/*
 * Sends the station-files widget a request whose numeric site id is 0 and whose owner site id is
 * st01. It checks that files are then fetched by 42, the numeric id of the station found under
 * st01.
 */
package com.wellalin.traffic.actions.download;

import static org.junit.jupiter.api.Assertions.assertEquals;

import bias.jsp.BIASServletRequest;
import bias.jsp.BIASServletRequestWrapper;

import com.wellalin.traffic.actions.pau.ConsoleFixture;
import com.wellalin.traffic.common.TrafficDataFileList;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.ps.PsFactory;
import com.wellalin.traffic.ps.PsFileControl;
import com.wellalin.traffic.ps.PsSite;

import java.io.File;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DownloadHTMLWidgetTest {

	@TempDir
	File dir;

	@Test
	void stationFilesInYearByStationIdAreTheStationsFiles() throws Exception {
		ConsoleFixture fx = new ConsoleFixture(dir);
		TrafficMonitoringStation station = new TrafficMonitoringStation(1);
		station.setId(42);
		station.setClientID("st01");
		List<Object> sitesQueried = new ArrayList<>();
		PsSite site = (PsSite) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { PsSite.class },
				(p, m, args) -> m.getName().equals("getStation") && "st01".equals(args[1]) ? station : null);
		PsFileControl files = (PsFileControl) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { PsFileControl.class },
				(p, m, args) -> {
					if (m.getName().equals("getBySite")) {
						// Records the site id of each getBySite call and answers with an empty
						// file list, so the widget has nothing to list.
						sitesQueried.add(args[0]);
						return new TrafficDataFileList();
					}
					return null;
				});
		fx.ps = new PsFactory() {
			@Override
			public PsSite getPsSite() {
				return site;
			}

			@Override
			public PsFileControl getPsFileControl() {
				return files;
			}
		};
		Map<String, String> params = Map.of("_yearfrom", "2020", "siteid", "0", "ownersiteid", "st01");
		BIASServletRequestWrapper request = new BIASServletRequestWrapper((BIASServletRequest) null) {
			@Override
			public int assertInt(String name) {
				// Reads every int parameter from the map; a name missing from it hands
				// Integer.parseInt a null, which throws NumberFormatException.
				return Integer.parseInt(params.get(name));
			}

			@Override
			public String getParameter(String name) {
				return params.get(name);
			}

			@Override
			public boolean getParameter(String name, boolean defaultValue) {
				// Boolean parameters always come back as the caller's default.
				return defaultValue;
			}
		};

		new DownloadHTMLWidget(fx.service).printHTML(DownloadHTMLWidget.WidgetID.stationfilesinyear, request, fx.meter(), new StringWriter());

		// The queried id is 42, not the 0 given in siteid, so the owner site id decided the
		// station.
		assertEquals(List.of(42), sitesQueried);
	}
}
