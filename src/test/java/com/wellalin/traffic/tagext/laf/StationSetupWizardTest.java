/*
 * Installs an anonymous service with a plain Configuration and an ImportStationWizard bound to it,
 * then renders the station setup editor for station 7. No input may be named "ed_null", which Java
 * string joining would produce for an input whose field name is null.
 */
package com.wellalin.traffic.tagext.laf;

import static org.junit.jupiter.api.Assertions.assertFalse;

import bias.security.User;

import com.wellalin.htmlutils.HTMLRenderer;
import com.wellalin.traffic.Configuration;
import com.wellalin.traffic.WimnetServiceImpl;
import com.wellalin.traffic.WimnetWebHelper;
import com.wellalin.traffic.actions.importwizard.ImportStationWizard;

import java.io.StringWriter;

import org.junit.jupiter.api.Test;

class StationSetupWizardTest {

	@Test
	void everyEditorInputIsNamedAfterItsField() throws Exception {
		WimnetServiceImpl service = new WimnetServiceImpl() {
			private final Configuration conf = new Configuration();
			private final ImportStationWizard wizard = new ImportStationWizard(this);

			@Override
			public Configuration getConfiguration() {
				return conf;
			}

			@Override
			public ImportStationWizard getImportStationWizard() {
				return wizard;
			}
		};
		WimnetWebHelper.setWimnetService(service);
		StringWriter html = new StringWriter();
		HTMLRenderer.render(html, new StationSetupWizard(new User("admin"), 7).toEditorTable());
		assertFalse(html.toString().contains("ed_null"), html.toString());
	}
}
