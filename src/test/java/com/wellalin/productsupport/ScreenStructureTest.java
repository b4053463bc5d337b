/*
 * Writes a menu properties file, loads it with a title table into a screen structure and sorts it.
 * It then checks which areas, screen groups and screens are kept, their order, titles and links,
 * and that entries added later resolve titles the structure was given.
 */
package com.wellalin.productsupport;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ScreenStructureTest {

	@Test
	void readsTheMenuFileIntoSortedLevels(@TempDir File dir) throws Exception {
		// as the navigation widget writes it
		File f = new File(dir, "menu4structure.properties");
		// Areas, screen groups and screens each carry a title number, an order and the parent they
		// belong to. Numbers are looked up as title.<number> in the titles passed in.
		Files.writeString(f.toPath(), "default.screen=changeloc\n"
				+ "area.help.title=292\narea.help.order=20\n\n"
				+ "area.reports.title=33\narea.reports.order=3\n\n"
				+ "screengroup.export.title=215\nscreengroup.export.area=reports\nscreengroup.export.order=6\n\n"
				+ "screengroup.sitefinder.title=230\nscreengroup.sitefinder.area=reports\nscreengroup.sitefinder.order=4\n\n"
				+ "screengroup.null_1.title=49\nscreengroup.null_1.area=help\nscreengroup.null_1.order=21\n"
				+ "screengroup.null_1.link=javascript:window.open('https://support.example/', '_blank');\n\n"
				+ "screen.exportvbv.title=741\nscreen.exportvbv.screengroup=export\nscreen.exportvbv.order=8\n\n"
				+ "screen.exporttallies.title=141\nscreen.exporttallies.screengroup=export\nscreen.exporttallies.order=7\n\n"
				+ "screen.orphan.title=1\nscreen.orphan.screengroup=nosuchgroup\nscreen.orphan.order=9\n");
		Properties titles = new Properties();
		titles.setProperty("title.33", "Reports");
		titles.setProperty("title.141", "Export Tallies");

		ScreenStructure ss = new ScreenStructure(f, titles);
		// Sorting orders each level by its order value.
		ss.sort();

		// Two areas, help and reports; reports, with order 3, comes before help, with order 20.
		assertEquals(2, ss.numberOfAreas());
		ScreenStructure.Area reports = ss.getArea(0);
		assertEquals("reports", reports.id);
		assertEquals("Reports", reports.getTitle());
		// sitefinder, order 4, comes before export, order 6.
		assertEquals("sitefinder", reports.getScreenGroup(0).id);
		ScreenStructure.ScreenGroup export = reports.getScreenGroup("export");
		assertEquals(2, export.numberOfScreens(), "the orphan screen is left out");
		// exporttallies, order 7, comes before exportvbv, order 8, and its title 141 resolves to
		// its text.
		assertEquals("exporttallies", export.getScreen(0).id);
		assertEquals("Export Tallies", export.getScreen(0).getTitle());

		ScreenStructure.ScreenGroup support = ss.getArea("help").getScreenGroup(0);
		// The link is kept as written, quotes included.
		assertEquals("javascript:window.open('https://support.example/', '_blank');", support.getLink());
		assertTrue(support.hasMenu() && support.hasInternalMenu());

		// entries added later take the structure's titles
		ScreenStructure.Screen s = new ScreenStructure.Screen();
		// Registers a title for id 5001 after loading.
		ss.addTitle(5001, "Loop data");
		s.titleId = 5001;
		// The added screen goes to index 2 and takes the group's ID as its screengroups value.
		export.addScreen(s);
		assertEquals("Loop data", export.getScreen(2).getTitle());
		assertEquals("export", s.screengroups);
		// An area that is not in the file gives null.
		assertNull(ss.getArea("processing"));
	}
}
