package com.wellalin.traffic.tagext.laf;

import com.wellalin.htmlutils.HTMLRenderer;
import com.wellalin.htmlutils.HTMLSelect;
import com.wellalin.traffic.common.RoadClassification;
import com.wellalin.traffic.common.RoadClassificationSystem;

import java.io.PrintWriter;
import java.util.ArrayList;

/**
 * Creates a select menu from a RoadClassificationSystem.
 * Renders an option for "not classified".
 */
public class RoadFCSelectWidget {
	/**
	 * Prints an HTML select (dropdown) to the output stream
	 * @param rfcs road functional classification system
	 * @param name the name of the widget
	 * @param selectedValue the ID value of the option that should be selected
	 * @param out the output stream
	 */
	public void print(RoadClassificationSystem rfcs, String name, int selectedValue, PrintWriter out) throws Exception {
		HTMLSelect select = toSelect(rfcs, name, selectedValue);
		HTMLRenderer.render(out, select);
	}

	/**
	 * Converts the road functional classification system to an HTML select (dropdown)
	 * @param rfcs road functional classification system
	 * @param name the name of the select
	 * @param selectedValue the ID value of the option that should be selected
	 * @return the select widget in HTML
	 */
	public HTMLSelect toSelect(RoadClassificationSystem rfcs, String name, int selectedValue) throws Exception {
		HTMLSelect select = new HTMLSelect(name);

		String [] categories = rfcs.getCategories();
		// Without categories every class goes into one flat list after the "not classified" entry,
		// in ID order.
		if(categories==null) {
			select.addNullItem("(" + rfcs.getDescription() + ")", false);
			// IDs run from 0 to getMaxID inclusive; gaps where getRoadClass returns null are
			// skipped rather than rendered.
			for(int i=0; i<=rfcs.getMaxID(); i++)      {
				RoadClassification rc = rfcs.getRoadClass(i);
				if(rc != null) select.addItem(rc.getIdAsInt(), rc.getExtendedDescription(false), selectedValue == rc.getIdAsInt());
			}
			return select;
		}

		//Render an option for "not assigned"
		select.addNullItem("(" + rfcs.getDescription() + ")", false);

		// One option group per category, in the order getCategories returns them; each pass
		// rescans every ID, so the cost is categories times IDs.
		for(int i=0; i<categories.length; i++) {
			ArrayList<String> names = new ArrayList<String>();
			ArrayList<String> values = new ArrayList<String>();

			for(int r=0; r<=rfcs.getMaxID(); r++)         {
				RoadClassification rc = rfcs.getRoadClass(r);
				if(rc==null) continue;

				// getCategory is dereferenced here, so every non-null class must have a category
				// when the system defines categories.
				if(rc.getCategory().equals(categories[i]))          {
					names.add(rc.getId());
					values.add(rc.getExtendedDescription(false));
				}
			}
			// The selected value is passed as a string because option values in groups are the
			// string IDs from getId.
			select.addOptGroup(categories[i], names, values, Integer.toString(selectedValue));
		}
		return select;
	}
}
