/*
 * Builds an HTML select listing the survey types that the survey schedule returns for the options'
 * user, using each type's id as the value and its description as the label. When addNoselection is
 * set, an empty entry comes first and is selected if no value is given.
 */
package com.wellalin.traffic.tagext.laf;

import bias.security.User;

import com.wellalin.htmlutils.HTMLRenderer;
import com.wellalin.htmlutils.HTMLSelect;
import com.wellalin.traffic.common.TrafficSurveyType;
import com.wellalin.traffic.ps.PsSurveySchedule;

import java.io.Writer;

/**
 * Select from usual survey types
 *
 */
public class TrafficSurveyTypeSelect {
	
	public TrafficSurveyTypeSelect(PsSurveySchedule ps, User user) {
		this.psSched = ps;
		this.options = new TrafficSurveyTypeSelectOptions(user);
	}
	
	private PsSurveySchedule psSched;
	/**
	 * An inner (non-static) class, so it can only be created through an enclosing instance; the
	 * constructor does this.
	 */
	public class TrafficSurveyTypeSelectOptions extends WidgetOptions{
		private TrafficSurveyTypeSelectOptions(User u){
			super(u);
		}
		/***
		 * A "no-selection" option can be added at the start of the list
		 */
		public boolean addNoselection = false;
	}
	public final TrafficSurveyTypeSelectOptions options;
	
	/***
	 * Create select to choose the type of traffic survey
	 */
	public void print(Writer out, 
			String name, String selected) throws Exception{
		HTMLRenderer.render(out, toSelect(
				name, selected));
	}
	
	public HTMLSelect toSelect(String name, String selected) throws Exception{
		TrafficSurveyType[] surveyTypes = psSched.getSurveyTypes(this.options.user);
		// Parallel arrays: index i holds the id and description of the same survey type.
		String[] surveyTypeIds = new String[ surveyTypes.length ];
		String[] surveyDescriptions = new String[ surveyTypes.length ];
		for (int i=0; i< surveyTypes.length; i++){
			surveyTypeIds[i] = surveyTypes[i].getId();
			surveyDescriptions[i] = surveyTypes[i].getDescription();
		}
		HTMLSelect selectSurveyType  = new HTMLSelect();
		selectSurveyType.setName(name);
		if(options.addNoselection){
			// The empty entry is selected only when no selection is passed in.
			selectSurveyType.addItem(null, null, selected == null);
		}
		selectSurveyType.addItems(surveyTypeIds, surveyDescriptions, selected);
		return selectSurveyType;
	}
}
