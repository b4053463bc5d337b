package com.wellalin.productsupport;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * The menu structure of the application's screens, in three levels: areas (the menu bar), screen
 * groups in an area (its menu items), and screens in a group (a submenu). It is read from a
 * structure file of properties, one block of keys per entry:
 * <pre>
 * area.{id}.title={titleId}          area.{id}.order={n}
 * screengroup.{id}.title={titleId}   screengroup.{id}.area={area id}
 * screengroup.{id}.order={n}         screengroup.{id}.link={script}   (optional)
 * screen.{id}.title={titleId}        screen.{id}.screengroup={group id}
 * screen.{id}.order={n}              screen.{id}.link={script}        (optional)
 * </pre>
 * Titles are kept apart, as title.{titleId}={text}, so that the structure serves every language.
 * A group whose area is not in the file, or a screen whose group is not, is left out.
 */
public class ScreenStructure {

	private final List<Area> areas = new ArrayList<>();
	/**
	 * Held as given, not copied; addTitle writes into the caller's Properties.
	 */
	private final Properties titles;

	/**
	 * @param structureFile the structure properties, in the platform's encoding
	 * @param titles the title texts, title.{titleId}={text}
	 */
	public ScreenStructure(File structureFile, Properties titles) throws IOException {
		this.titles = titles;
		Properties p = new Properties();
		try (Reader in = new FileReader(structureFile)) {
			p.load(in);
		}
		// The prefixes do not overlap: "screen." does not match "screengroup." keys, because the
		// character after "screen" there is 'g'.
		Map<String, Properties> areaProps = entries(p, "area.");
		Map<String, Properties> groupProps = entries(p, "screengroup.");
		Map<String, Properties> screenProps = entries(p, "screen.");

		Map<String, ScreenGroup> groups = new HashMap<>();
		// Areas are built first so that groups can find their area by id. Iteration is in HashMap
		// order, so areas, groups and screens have no set order until sort().
		for (Map.Entry<String, Properties> a : areaProps.entrySet()) {
			Area area = new Area();
			fill(area, a.getKey(), a.getValue());
			areas.add(area);
		}
		for (Map.Entry<String, Properties> g : groupProps.entrySet()) {
			// A missing area property gives null, which getArea matches to nothing, so that group
			// is dropped.
			Area area = getArea(g.getValue().getProperty("area"));
			if (area != null) {
				ScreenGroup group = new ScreenGroup();
				// fill sets ss before addScreenGroup, so the group keeps this structure.
				fill(group, g.getKey(), g.getValue());
				area.addScreenGroup(group);
				// Only groups placed in an area are recorded here, so screens of dropped groups
				// are dropped too.
				groups.put(group.id, group);
			}
		}
		for (Map.Entry<String, Properties> s : screenProps.entrySet()) {
			String groupId = s.getValue().getProperty("screengroup");
			// A missing screengroup property gives null, which finds no group, so that screen is
			// dropped.
			ScreenGroup group = groups.get(groupId);
			if (group != null) {
				Screen screen = new Screen();
				fill(screen, s.getKey(), s.getValue());
				screen.screengroups = groupId;
				group.addScreen(screen);
			}
		}
	}

	public int numberOfAreas() {
		return areas.size();
	}

	public Area getArea(int index) {
		// Throws IndexOutOfBoundsException outside 0 to numberOfAreas() - 1.
		return areas.get(index);
	}

	/**
	 * @return the area with this id, or null when there is none
	 */
	public Area getArea(String id) {
		for (Area a : areas) {
			if (a.id != null && a.id.equals(id)) {
				return a;
			}
		}
		return null;
	}

	/**
	 * @return the title text, or null when there is none for this id
	 */
	public String getTitle(int titleId) {
		// For example, titleId 12 looks up "title.12".
		return titles.getProperty("title." + titleId);
	}

	public void addTitle(int titleId, String title) {
		titles.setProperty("title." + titleId, title);
	}

	/**
	 * Orders the areas, the groups of each area and the screens of each group by their order
	 * numbers; entries of equal order keep their places.
	 */
	public void sort() {
		// List.sort is stable. Before sort, equal orders are in HashMap order, and they keep that
		// relative order afterwards.
		Comparator<StructureObject> byOrder = Comparator.comparingInt(o -> o.order);
		areas.sort(byOrder);
		for (Area a : areas) {
			a.groups.sort(byOrder);
			for (ScreenGroup g : a.groups) {
				g.screens.sort(byOrder);
			}
		}
	}

	// -----------------------------------------------------------------
	// Private part
	// -----------------------------------------------------------------

	/**
	 * Splits keys "{prefix}{id}.{attribute}" into one set of attributes per id.
	 */
	private static Map<String, Properties> entries(Properties p, String prefix) {
		Map<String, Properties> result = new HashMap<>();
		for (String key : p.stringPropertyNames()) {
			// The last dot separates the id from the attribute, so ids may contain dots:
			// "screen.a.b.title" gives id "a.b" and attribute "title".
			int dot = key.lastIndexOf('.');
			// Rejects an empty id, as in "area.title", where the dot sits at 4 and the prefix
			// length is 5, or in "area..title".
			if (key.startsWith(prefix) && dot > prefix.length()) {
				String id = key.substring(prefix.length(), dot);
				result.computeIfAbsent(id, k -> new Properties()).setProperty(key.substring(dot + 1), p.getProperty(key));
			}
		}
		return result;
	}

	private void fill(StructureObject o, String id, Properties p) {
		o.id = id;
		o.ss = this;
		// A missing title or order defaults to 0. Spaces are trimmed, but a non-number throws
		// NumberFormatException out of the constructor.
		o.titleId = Integer.parseInt(p.getProperty("title", "0").trim());
		o.order = Integer.parseInt(p.getProperty("order", "0").trim());
		// A missing link gives null, which means the entry opens the screen of its id.
		o.setLink(p.getProperty("link"));
	}

	/**
	 * What the three levels share: an id (the screen it opens, when it has no link), an order
	 * number, a title id and an optional link script.
	 */
	public abstract static class StructureObject {
		public String id;
		/**
		 * Lower numbers sort first; the value is 0 when absent from the file.
		 */
		public int order;
		/** 0 stands for a divider */
		public int titleId;
		/** the structure whose titles this entry takes */
		protected ScreenStructure ss;
		private String link;

		/**
		 * @return the title text of titleId, or null when there is none
		 */
		public String getTitle() {
			// ss is null for an entry that has not been added to a structure.
			return ss == null ? null : ss.getTitle(titleId);
		}

		/**
		 * @return the script run when the entry is chosen, or null to open the screen of its id
		 */
		public String getLink() {
			return link;
		}

		public void setLink(String value) {
			this.link = value;
		}
	}

	/**
	 * A menu on the menu bar, holding screen groups.
	 */
	public static class Area extends StructureObject {
		private final List<ScreenGroup> groups = new ArrayList<>();

		public int numberOfScreenGroups() {
			return groups.size();
		}

		public ScreenGroup getScreenGroup(int index) {
			return groups.get(index);
		}

		/**
		 * @return the group with this id, or null when the area has none
		 */
		public ScreenGroup getScreenGroup(String id) {
			for (ScreenGroup g : groups) {
				if (g.id != null && g.id.equals(id)) {
					return g;
				}
			}
			return null;
		}

		/**
		 * Appends the group to this area's menu; a group that has no structure yet takes this
		 * area's.
		 */
		public void addScreenGroup(ScreenGroup group) {
			// Records this area on the group; a group that already has a structure keeps its own
			// ss.
			group.addArea(this);
			if (group.ss == null) {
				group.ss = ss;
			}
			groups.add(group);
		}
	}

	/**
	 * A menu item: it opens a screen itself, or it holds screens as a submenu.
	 */
	public static class ScreenGroup extends StructureObject {
		private final List<Screen> screens = new ArrayList<>();
		private Area area;

		/**
		 * Records the area whose menu the group is in.
		 */
		public void addArea(Area value) {
			// Overwrites any earlier value: a group added to two areas records only the last one.
			this.area = value;
		}

		/**
		 * Appends the screen to the submenu; it takes this group's titles.
		 */
		public void addScreen(Screen screen) {
			// Always replaces the screen's structure, unlike addScreenGroup, which keeps an
			// existing one.
			screen.ss = ss;
			// A group id already set on the screen is kept.
			if (screen.screengroups == null) {
				screen.screengroups = id;
			}
			screens.add(screen);
		}

		public int numberOfScreens() {
			return screens.size();
		}

		public Screen getScreen(int index) {
			return screens.get(index);
		}

		/**
		 * @return whether the group is placed in an area's menu
		 */
		public boolean hasMenu() {
			return area != null;
		}

		/**
		 * @return whether choosing the group itself does something: it has a link, or an id naming
		 *         the screen it opens
		 */
		public boolean hasInternalMenu() {
			// fill always sets the id, so this is true for every group read from the file.
			return getLink() != null || id != null;
		}
	}

	/**
	 * An entry of a group's submenu.
	 */
	public static class Screen extends StructureObject {
		/** the id of the group the screen is in */
		public String screengroups;
	}
}
