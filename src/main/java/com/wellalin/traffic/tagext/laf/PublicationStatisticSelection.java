/*
 * Builds a select box of published statistics and renders it; print simply calls getStatistics and
 * writes the result. The items are the user's codes of the published-areas system code, optionally
 * preceded by a blank no-selection item. They are optionally followed by an option group of the
 * custom annual publication definitions flagged for ad hoc search.
 */
package com.wellalin.traffic.tagext.laf;

import bias.security.User;

import com.wellalin.htmlutils.HTMLRenderer;
import com.wellalin.htmlutils.HTMLSelect;
import com.wellalin.traffic.WimnetWebHelper;
import com.wellalin.traffic.common.NameDescriptionInterface;
import com.wellalin.traffic.ps.PsCodes;
import com.wellalin.traffic.ps.PsPublications;
import com.wellalin.traffic.publish.PublishedPropertyDefinition;
import com.wellalin.traffic.tagext.LanguageLabel;

import java.io.Writer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Generates the DropDownList for selecting a published statistic.
 * 
 * 
 */
public class PublicationStatisticSelection {

	/** Renders the statistic select box. */
	public void print(String nameOfControl, boolean addBlankNoSelection, boolean addCustomAnnualStats, User user,
			Writer out) throws Exception {
		HTMLSelect select = this.getStatistics(nameOfControl, addBlankNoSelection, addCustomAnnualStats, user);
		HTMLRenderer.render(out, select);
	}

	/**
	 *
	 * Builds the selection box of published statistics, optionally followed by a
	 * group of the custom annual statistics usable in ad hoc searches.
	 *
	 * @return the statistic select box
	 */
	public HTMLSelect getStatistics(String nameOfControl, boolean addBlankNoSelection, boolean addCustomAnnualStats, User user)
			throws Exception {

		HTMLSelect selectProps = new HTMLSelect(nameOfControl);
		if (addBlankNoSelection) {
			selectProps.addNullItem(true);
		}

		// Codes are added in the order returned, with the id as value, the description as text,
		// and none selected.
		List<NameDescriptionInterface> list = WimnetWebHelper.getWimnetService().getPs().getPsCodes()
				.getCodes(user, PsCodes.SystemCode.CODE_PUBLISHEDAREAS.getId()).getValues();

		for (Iterator<NameDescriptionInterface> it = list.iterator(); it.hasNext();) {
			NameDescriptionInterface wc = it.next();

			selectProps.addItem(wc.getId(), wc.getDescription(), false);
		}

		if (addCustomAnnualStats) {

			PsPublications.CustomAnnualPublications cap = WimnetWebHelper.getWimnetService().getPs().getPsPublications()
					.getCustomAnnualPublications();

			List<PublishedPropertyDefinition> defs = cap.getAllDefinitions();

			// The group is added whenever any definition exists, so it is empty when none is
			// flagged for ad hoc search.
			if (defs.size() > 0) {

				ArrayList<String> names = new ArrayList<String>();
				ArrayList<String> values = new ArrayList<String>();

				for (Iterator<PublishedPropertyDefinition> ppdIt = defs.iterator(); ppdIt.hasNext();) {
					PublishedPropertyDefinition ppd = ppdIt.next();
					if (ppd.useInAdHocSearch()) {
						names.add(ppd.getId());
						values.add(ppd.getDescription());
					}
				}
				// Ids and descriptions go in matching positions of the two lists, so each id lines
				// up with its description.
				selectProps.addOptGroup(LanguageLabel.getMessage(577, user), names, values, null);
			}
		}
		return selectProps;
	}

}
