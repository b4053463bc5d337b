/*
 * Builds an unlicensed service with its configuration and custom link store under a temporary
 * directory, and writes 60 report menu links to disk. It then prints the menu for admin. The
 * service is installed globally and also returned by the menu's getService. The test checks that
 * the last screen group of the reports area holds all 60 links, each titled with its own
 * description.
 */
package com.wellalin.traffic.tagext.laf;

import static org.junit.jupiter.api.Assertions.assertEquals;

import bias.security.User;

import com.wellalin.productsupport.ScreenStructure;
import com.wellalin.productsupport.ScreenStructure.ScreenGroup;
import com.wellalin.traffic.CompatibilityModeOptions;
import com.wellalin.traffic.Configuration;
import com.wellalin.traffic.ExternalLink;
import com.wellalin.traffic.ExternalLinkLocationType;
import com.wellalin.traffic.ExternalLinkManager;
import com.wellalin.traffic.SpatialType;
import com.wellalin.traffic.TrafficServerLicense;
import com.wellalin.traffic.WimnetServiceImpl;
import com.wellalin.traffic.WimnetWebHelper;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class NavigationWidget2Test {

	@TempDir
	File dir;

	@Test
	public void customLinkMenuEntryShowsItsOwnDescription() throws Exception {
		WimnetServiceImpl service = new WimnetServiceImpl() {
			private final Configuration conf = new Configuration() {
				@Override
				public File getStationFinderQueriesDir() {
					return new File(dir, "queries");
				}
			};
			// The manager reads from dir/links, the same tree the loop below writes each link
			// under, in menu/reports.
			private final ExternalLinkManager links = new ExternalLinkManager(new File(dir, "links"), this);

			@Override
			public Configuration getConfiguration() {
				return conf;
			}

			// an unlicensed service: no product licence, no modules
			private final CompatibilityModeOptions compatibility = new CompatibilityModeOptions(null, SpatialType.valueOf("normal"), new TrafficServerLicense(this, null));

			@Override
			public CompatibilityModeOptions getCompatibility() {
				return compatibility;
			}

			@Override
			public ExternalLinkManager getCustomLinks() {
				return links;
			}
		};
		// Installed globally so that code reaching the service through WimnetWebHelper sees this
		// one too.
		WimnetWebHelper.setWimnetService(service);
		// enough report links for their counter values to run past title ids of the static menu,
		// such as 215 ("Export")
		for (int i = 0; i < 60; i++) {
			ExternalLink link = new ExternalLink();
			link.setAll("link" + i, ExternalLinkLocationType.menu, "reports", "Link " + i, "http://example.com/" + i, "admin");
			File f = new File(dir, "links/menu/reports/link" + i);
			f.getParentFile().mkdirs();
			link.store(f);
		}
		NavigationWidget2 menu = new NavigationWidget2() {
			@Override
			protected WimnetServiceImpl getService() {
				return service;
			}
		};
		menu.overrideAllLicensesExceptTest = true;
		ScreenStructure ss = menu.printMenuItems(dir, new User("admin"), false, false, true, false, false, null, null);

		ScreenStructure.Area reports = ss.getArea("reports");
		// The custom links are taken to be the last screen group of the reports area.
		ScreenGroup links = reports.getScreenGroup(reports.numberOfScreenGroups() - 1);
		assertEquals(60, links.numberOfScreens());
		for (int s = 0; s < links.numberOfScreens(); s++) {
			ScreenStructure.Screen link = links.getScreen(s);
			// An id such as "link12" gives "12" after its first four characters, so the title must
			// be "Link 12". A link whose id matched a static menu title would show a different
			// title and fail here.
			assertEquals("Link " + link.id.substring(4), link.getTitle());
		}
	}
}
