/*
 * Renders two HTML tables for a vehicle classifier: a summary of its identity and settings, and a
 * rules table with one row per defined class. The constructor stores the classifier in the options
 * and turns off the axle columns for length classifiers and enforcement filters. Both table
 * methods read that flag and the other display settings from the shared options object, which
 * callers may change between construction and rendering.
 */
package com.wellalin.traffic.tagext.laf;

import bias.security.User;

import com.wellalin.htmlutils.HTMLAnchor;
import com.wellalin.htmlutils.HTMLInputButton;
import com.wellalin.htmlutils.HTMLTable;
import com.wellalin.htmlutils.HTMLTableRow;
import com.wellalin.traffic.ExternalLink;
import com.wellalin.traffic.UnitFormatter;
import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.common.VehicleClassificationSuperType;
import com.wellalin.traffic.common.VehicleTextGraphics;
import com.wellalin.traffic.filters.EnforcementFilter;
import com.wellalin.traffic.filters.VehicleClassifier;
import com.wellalin.traffic.filters.VehicleLengthClassifier;

import java.util.List;

public class VehicleClassifierTableDisplay
{
	public final VehicleClassifierTableDisplayOptions options;

	public VehicleClassifierTableDisplay(VehicleClassifier f, User user)
	{
		this.options = new VehicleClassifierTableDisplayOptions(user);
		this.options.f = f;

		if(f instanceof VehicleLengthClassifier)
			this.options.canShowAxles = false;
		if(f instanceof EnforcementFilter)
			this.options.canShowAxles = false;
	}




	public HTMLTable toInfoTable()
	{
		HTMLTable tb = new HTMLTable(0, 0, 2);
		tb.setStyleClass("tablelist");
		tb.setCaption(options.getMessage(295)).setStyleClass("tdtitle");
		tb.addBodyRow().setCellValues(new Object[]{options.getMessage(503), options.f.getShortDesc() + ": " + options.getMessage(10) + " " + options.f.getVersion()});
		tb.addBodyRow().setCellValues(new Object[]{options.getMessage(217), options.f.getDescription()});

		// For these two classifier kinds, an extra row puts a note in the value column and leaves
		// the label cell empty.
		if(options.f instanceof EnforcementFilter)
		{
			HTMLTableRow row = tb.addBodyRow();
			row.getCell(1).setValue(options.getMessage(2097));
		}
		if(options.f instanceof VehicleLengthClassifier)
		{
			HTMLTableRow row = tb.addBodyRow();
			row.getCell(1).setValue(options.getMessage(2098));
		}
		tb.addBodyRow().setCellValues(new Object[]{options.getMessage(926), options.f.getNumberOfClasses()});
		tb.addBodyRow().setCellValues(new Object[]{options.getMessage(925), options.f.getUnclassified()});

		// Enforcement filters skip the bus and steer-weight rows. The steer-weight row appears
		// only when its class is above zero.
		if(!(options.f instanceof EnforcementFilter))
		{
			tb.addBodyRow().setCellValues(new Object[]{options.getMessage(2095), options.f.bussesSeparateToSingleUnits() ? options.getMessage(1549) : options.getMessage(1548)});
			if(options.f.getSteerWeightCheckClass() > 0)
				tb.addBodyRow().setCellValues(new Object[]{options.getMessage(2096), options.f.getSteerWeightCheckClass()});
		}
		tb.addBodyRow().setCellValues(new Object[]{options.getMessage(445), options.getMessage(1020)});
		if(options.f.hasGCID())
		{
			HTMLAnchor a = toGCLink(options.f);
			tb.addBodyRow().setCellValues(new Object[]{options.getMessage(2239), a});
		}
		// Each link becomes a value-only row that opens in a new window.
		if(options.links != null)
			for(ExternalLink el : options.links)
		{
			HTMLTableRow row = tb.addBodyRow();
			HTMLAnchor a = new HTMLAnchor(el.getURL(), el.getDescription());
			a.setToOpenNewWindow();
			row.getCell(1).setValue(a);
		}
		if(options.onTestClicked != null)
		{
			HTMLInputButton btn = new HTMLInputButton();
			btn.setLabel("Test with GC Data");
			// The button calls the named script function with the classifier name in quotes, e.g.
			// a value fn gives fn('name').
			btn.getActions().setOnClick(options.onTestClicked+"('"+options.f.getName()+"')");
			tb.addBodyRow().setCellValues(new Object[]{null, btn}); 
		}

		if(options.cssSummaryFirstCol != null)
			tb.columnOperations(0).setBodyStyleClass(options.cssSummaryFirstCol);

		return tb;
	}

	public static HTMLAnchor toGCLink(VehicleClassifier f)
	{
		return toGCLink(f.getGCID(), null);
	}

	/**
	 * With no label, the id itself, boxed as a Long, becomes the link text.
	 */
	public static HTMLAnchor toGCLink(long clsid, Object label)
	{
		HTMLAnchor a = new HTMLAnchor("https://solvedex.com/visual/cls.jsp?id=" + clsid, label == null ? Long.valueOf(clsid) : label);
		a.setToOpenNewWindow();
		return a;
	}



	public HTMLTable toRulesTable()
	{
		UnitFormatter uf = UnitFormatter.create(options.user);
		double[] lengthCutoffs = null;
		if(options.f instanceof VehicleLengthClassifier)
		{
			VehicleLengthClassifier vlc = (VehicleLengthClassifier) options.f;
			lengthCutoffs = vlc.getCutoffLengths();
		}

		// Four leading columns plus the last column make 5, and the axle display adds six more for
		// 11.
		HTMLTable tbRules = new HTMLTable(1, 0, 0, options.canShowAxles ? 11 : 5);
		tbRules.setStyleClass(options.styleClass);
		tbRules.getHeaderRow(0).setStyleClass("tdsubtitle");
		tbRules.setCaption(options.getMessage(1446)).setStyleClass("tdtitle");
		int col=0;
		tbRules.getHeaderRow(0).getCell(col++).setValue(options.getMessage(261));
		tbRules.getHeaderRow(0).getCell(col++).setValue(options.getMessage(1184));
		tbRules.getHeaderRow(0).getCell(col++).setValue(options.getMessage(217));
		tbRules.getHeaderRow(0).getCell(col++).setValue(options.getMessage(2101));
		if(options.canShowAxles)
		{
			tbRules.getHeaderRow(0).getCell(col++).setValue(options.getMessage(1444));
			tbRules.getHeaderRow(0).getCell(col++).setValue(options.getMessage(312));
			tbRules.getHeaderRow(0).getCell(col++).setValue(options.getMessage(110));
			tbRules.getHeaderRow(0).getCell(col++).setValue(options.getMessage(592));
			tbRules.getHeaderRow(0).getCell(col++).setValue(options.getMessage(2099));
			tbRules.getHeaderRow(0).getCell(col++).setValue(options.getMessage(2100));
		}
		tbRules.getHeaderRow(0).getCell(col++).setValue(options.getMessage(1445));

		// The toggle flips before each row is added, so the first rule row is tddataoff.
		boolean toggle = true;
		// Classes run from minimum to maximum inclusive, and numbers with no classification get no
		// row.
		for(int i = options.f.getMinimum(); i < options.f.getMaximum() + 1; i++)
		{
			if(options.f.hasClassification(i))
				try
				{
					// This is read before the row is added, so a class whose axle range throws is
					// skipped with no partial row. Failures after this point leave the row partly
					// filled.
					int[] minMaxles = options.f.getMinMaxAxles(i);

					toggle = !toggle;
					HTMLTableRow rwRule = tbRules.addBodyRow();
					rwRule.setStyleClass(toggle ? "tddataon" : "tddataoff");
					col=0;
					rwRule.getCell(col++).setValue(i);
					rwRule.getCell(col++).setValue(options.f.getVehicleCode(i));
					rwRule.getCell(col).setValue(options.f.getVehicleDescription(i));
					// Class i spans cutoff i-1 to cutoff i after a line break, e.g. class 2 shows
					// cutoffs[1] to cutoffs[2]. Class 0 gets no range.
					if(lengthCutoffs != null && i > 0)
					{
						String cutoffString = "<br />" + uf.formatDistance(lengthCutoffs[i - 1], 1) + "-&gt;" + uf.formatDistance(lengthCutoffs[i], 1);
						rwRule.getCell(col).setValue(options.f.getVehicleDescription(i) + cutoffString);
					}
					col++;
					VehicleClassificationSuperType vcst = options.f.getVehicleClassType(i);
					rwRule.getCell(col++).setValue(vcst != null ? options.getMessage(vcst.getLabelId()) : null);
					if(options.canShowAxles)
					{
						rwRule.getCell(col++).setValue(options.f.isCommercial(i) ? "Commercial" : "Private");
						rwRule.getCell(col++).setValue(options.f.axlesPerVehicle(i));
						rwRule.getCell(col++).setValue(minMaxles[0]);
						rwRule.getCell(col++).setValue(minMaxles[1]);
						rwRule.getCell(col++).setValue(uf.formatDistance(options.f.getMinWheelbase(i), 2));
						rwRule.getCell(col++).setValue(uf.formatDistance(options.f.getMaxWheelbase(i), 2));
						// A failure while drawing the typical vehicle leaves only that last cell
						// empty.
						try
						{
							Vehicle veh = options.f.getTypicalVehicle(i);
							if(veh != null)
							{
								VehicleTextGraphics vtg = new VehicleTextGraphics();
								vtg.setSpacePerDivision(2.0);
								vtg.setVehicle(veh);
								rwRule.getCell(col++).setValue(HTMLArrowGlyphs.West+" "+vtg.toString());
							}
						}
						catch(Exception e)
						{
						}
					}
					// Numeric styling goes on the class number and, with axles, on columns 5 to 9:
					// axles per vehicle, min and max axles, and min and max wheelbase. It is set
					// inside the loop, so a table with no rendered rows gets none.
					tbRules.columnOperations(0).setBodyStyleClass(options.cssNumericData);
					if(options.canShowAxles)
					{
						tbRules.columnOperations(5).setBodyStyleClass(options.cssNumericData);
						tbRules.columnOperations(6).setBodyStyleClass(options.cssNumericData);
						tbRules.columnOperations(7).setBodyStyleClass(options.cssNumericData);
						tbRules.columnOperations(8).setBodyStyleClass(options.cssNumericData);
						tbRules.columnOperations(9).setBodyStyleClass(options.cssNumericData);
					}
				}
				catch(Exception e)
				{
				}
		}

		return tbRules;
	}


	/**
	 * The classifier and the axle flag are private, so only the outer class sets them, while the
	 * public strings and links shape the rendering.
	 */
	public static class VehicleClassifierTableDisplayOptions extends WidgetOptions
	{
		private VehicleClassifier f;
		private VehicleClassifierTableDisplayOptions(User u)
		{
			super(u);
			this.styleClass = "tablelist";
		}
		private boolean canShowAxles = true;
		public String cssNumericData;
		public String cssSummaryFirstCol;
		public String onTestClicked;
		public List<ExternalLink> links;
	}
}
