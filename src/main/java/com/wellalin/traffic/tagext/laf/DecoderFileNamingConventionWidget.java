package com.wellalin.traffic.tagext.laf;

import bias.security.User;

import com.wellalin.htmlutils.HTMLSelect;
import com.wellalin.htmlutils.HTMLTable;
import com.wellalin.htmlutils.HTMLTableRow;
import com.wellalin.traffic.tagext.LanguageLabel;

import java.util.ArrayList;

/**
 * TMTRAFFIC file naming conventions
 */
public class DecoderFileNamingConventionWidget {

	public final DecoderFileNamingConventionWidgetOptions options;

	/** CONSTRUCTOR */
	public DecoderFileNamingConventionWidget(User user) {
		options = new DecoderFileNamingConventionWidgetOptions(user);
	}


	/**
	 * Returns a HTMLSelect with all the naming conventions priority options, or all priority options selected. 
	 * This can be used for selecting the naming convention priority and for display options used in drop down list
	 * @param attrName Component ID/name of the multiselect
	 * @param currentValue Current selected item.
	 * @return
	 */
	public HTMLSelect getAllOptionsAsHTMLSelect(String attrName, String currentValue) {
			
		// A null value falls back to "_C", which is Decoder_Default's code with the "_" prefix
		// added in addOptGroup.
		if (currentValue == null)
			currentValue = "_C"; // decoder default is the default one
		
		HTMLSelect result = new HTMLSelect(attrName);
		
		// Supply the options
		DecoderFileNamingConventionOptGroup.General.addOptGroup(result, options.user, currentValue);
		DecoderFileNamingConventionOptGroup.Other_Systems.addOptGroup(result, options.user, currentValue);
		DecoderFileNamingConventionOptGroup.Prefix.addOptGroup(result, options.user, currentValue);
		DecoderFileNamingConventionOptGroup.Suffix.addOptGroup(result, options.user, currentValue);
		return result;
	}
	
	/** Added opt groups for decoder file naming options  */
	public enum DecoderFileNamingConventionOptGroup
	{
		/** 58: General */
		General(58),
		/** 1607: Other file formats and traffic systems */
		Other_Systems(1607),
		/** 1608: Part of file name before the traffic data - to identify the site */
		Prefix(1608),
		/** 1609: Part of the file name after the traffic data - to identify the site */
		Suffix(1609);
		
		/**
		 * Label id for the group title, resolved per user in addOptGroup.
		 */
		public int titleId;
		
		private DecoderFileNamingConventionOptGroup(int id) {
			this.titleId = id;
		}
		
		/** Add optgroup to the HTML select combo box */
		private void addOptGroup(HTMLSelect result, User user, String currentValue) {
			// In this method "names" holds the option values ("_" + code, e.g. "_S3") and "values"
			// holds the displayed descriptions.
			ArrayList<String> names = new ArrayList<String>();
			ArrayList<String> values = new ArrayList<String>();
			
			// Supply description options
			DecoderFileNamingConventionOption[] allOptions = DecoderFileNamingConventionOption.values();
			// Every option is scanned for each group, so options appear in enum declaration order
			// within their group. Reordering the constants reorders the list.
			for (int i=0;i<allOptions.length;i++) {
				DecoderFileNamingConventionOption option = allOptions[i];
				if (option.namingGroup == this) {
					names.add("_" + option.code);
					
					// The description index fills the label's argument: First_03_digits passes
					// "3", Before_Dot passes ".", and options without an index pass "0".
					String description = LanguageLabel.getMessage(option.titleId,user,option.indexForDescription);
					values.add(description);
				}
			}
			
			result.addOptGroup(LanguageLabel.getMessage(this.titleId,user), names, values, currentValue);
		}
	}

	/** All file naming convention options
	 * Numeric or text arguments are passed as the index for the description
	 * and constructed automatically from it by simple overloading
	 */
	public enum DecoderFileNamingConventionOption
	{
		/**Site Identifier assigned from TMTRAFFDEC module */
		Decoder_Default("C",1572,DecoderFileNamingConventionOptGroup.General),
		
		/**Part of file name - before hyphen, underscore, comma or dot */		
		File_Name("N",1745,DecoderFileNamingConventionOptGroup.General),
		
		/** Directory name - The directory is scanned and its name is used as a site ID if possible */
		Folder_name("D",449,DecoderFileNamingConventionOptGroup.General),
				 
		/** Folder Name (Recursive to root folder) */
		Folder_name_recursive("R",450,DecoderFileNamingConventionOptGroup.General),
				
		/** File header which also requires the header tag from Site Pairings table */
		File_Header("F",1138,DecoderFileNamingConventionOptGroup.General),
		
		/** File content (Recursive) */
		File_Header_recursive("K",1098,DecoderFileNamingConventionOptGroup.General),

		/** All files which start with current date followed by 4 digit id*/
		Y4MD_StationId("XMDS",1610,DecoderFileNamingConventionOptGroup.General),  		
		
		/** All files which start with current date followed by 2 digit id*/
		Y2MD_StationId("YMDS",1611,DecoderFileNamingConventionOptGroup.General),  		

		/** All files which start with current year (4 digits), month (2) and day (2).  
		Suggested decoder standard for ZPE */
		StationId_MDY("ZMDY",1612,DecoderFileNamingConventionOptGroup.General),
		
		/** SurveyID prefix (5 digits, e.g. 01251-1_11...) */
		Survey_SurveyID("U1",1120,DecoderFileNamingConventionOptGroup.General), 

		/** Old method for survey projects - serial number first */
		Survey_SerialNumber("U2",1715,DecoderFileNamingConventionOptGroup.General), 
		
		// ----------------------------------------------------------------------------------
		/** LTPP count type db */
		LTPP_Count_type_DB("L",1613,DecoderFileNamingConventionOptGroup.Other_Systems), 
		
		/** LTPP type 2 (416515_13_2001_9243_0.asc) */
		LTPP_Type_2("P1_4",1614,DecoderFileNamingConventionOptGroup.Other_Systems),
		
		/** Filename begins with P3 (SCATS) */
		SCATS("P3_8",1139,DecoderFileNamingConventionOptGroup.Other_Systems), 
		
		/**ECM Hestia - priority ngt file naming convention - uses R2 header for the folder 1*/
		ECM_Hestia("R2",1615,DecoderFileNamingConventionOptGroup.Other_Systems), 
					
		/**ECM Hestia Data - the header of a .xml file is used as a site serial number reference. This reference is used to look up the respective site id in site pairings */
		ECM_Hestia_Data("G",1649,DecoderFileNamingConventionOptGroup.Other_Systems), 
		
		/**ETG Server card - the header of files of the ETG EC server card is used as a site serial number. This ID is used to look up the respective site id in the site pairings */
		ETG_Server_Card("H",2074,DecoderFileNamingConventionOptGroup.Other_Systems), 
		
		// ----------------------------------------------------------------------------------
		/**TxDOT_WIM file naming convention */
		TxDOT_WIM("T1",1616,DecoderFileNamingConventionOptGroup.Other_Systems),
		
		/** Multicom CONV file priority - W file header associated to site id contained at the end of W file */
		Multicom("M",2026,DecoderFileNamingConventionOptGroup.Other_Systems), 		
		
		/** PeekBin - check for veh files - TC-50 */
		PeekBin("V0_0",2180,DecoderFileNamingConventionOptGroup.Other_Systems),
		
		/** PeekBin AK */
		PeekBinAK("V0_12",2181,DecoderFileNamingConventionOptGroup.Other_Systems),
		
		/** IRD STR/EVE/IMG - file name is A1530216, siteid is 01 */
		IRD_iSINC_IMG("A",2277,DecoderFileNamingConventionOptGroup.Other_Systems),
		
		/** VR.Xxxx. The X before the N is the one going towards metro. Site id: Xx */
		ElnoRel_SiteXNRoute("U10",2218,DecoderFileNamingConventionOptGroup.Other_Systems), 
		
		
		// ---------------------------------------------------------------------------------
		/** PREFIX OPTIONS - Extract the first 1 digit from the file name */
		First_01_digits("S1",1617,DecoderFileNamingConventionOptGroup.Prefix),
		 
		/** Extract the first 2 digits from the file name */
		First_02_digits("S2",1618,DecoderFileNamingConventionOptGroup.Prefix,2),
		
		/** Extract the first 3 digits from the file name */
		First_03_digits("S3",1618,DecoderFileNamingConventionOptGroup.Prefix,3),
		
		/** Extract the first 4 digits from the file name */
		First_04_digits("S4",1618,DecoderFileNamingConventionOptGroup.Prefix,4),

		/** Extract the first 5 digits from the file name */
		First_05_digits("S5",1618,DecoderFileNamingConventionOptGroup.Prefix,5),

		/** Extract the first 6 digits from the file name */
		First_06_digits("S6",1618,DecoderFileNamingConventionOptGroup.Prefix,6),

		/** Extract the first 7 digits from the file name */
		First_07_digits("S7",1618,DecoderFileNamingConventionOptGroup.Prefix,7),
		
		/** Extract the first 8 digits from the file name */
		First_08_digits("S8",1618,DecoderFileNamingConventionOptGroup.Prefix,8),
		
		/** Extract the first 9 digits from the file name */
		First_09_digits("S9",1618,DecoderFileNamingConventionOptGroup.Prefix,9),
		
		/** Extract the first 10 digits from the file name */
		First_10_digits("S10",1618,DecoderFileNamingConventionOptGroup.Prefix,10),
		
		/** Extract the first 11 digits from the file name */
		First_11_digits("S11",1618,DecoderFileNamingConventionOptGroup.Prefix,11),
		
		/** Extract the first 12 digits from the file name */
		First_12_digits("S12",1618,DecoderFileNamingConventionOptGroup.Prefix,12),		
		
		/** Extract the first 13 digits from the file name */
		First_13_digits("S13",1618,DecoderFileNamingConventionOptGroup.Prefix,13),				
		
		/** Extract the first 14 digits from the file name */
		First_14_digits("S14",1618,DecoderFileNamingConventionOptGroup.Prefix,14),					
				
		/** Extract the first 15 digits from the file name */
		First_15_digits("S15",1618,DecoderFileNamingConventionOptGroup.Prefix,15),					

		/** Extract the first 16 digits from the file name */
		First_16_digits("S16",1618,DecoderFileNamingConventionOptGroup.Prefix,16),					
		
		/** Extract before hyphen from file name */
		Before_Hyphen("B-",1633,DecoderFileNamingConventionOptGroup.Prefix,"-"),
						
		/** Extract before underscore from file name */
		Before_Underscore("B_",1633,DecoderFileNamingConventionOptGroup.Prefix,"_"),		
	
		/** Extract before dot from file name */
		Before_Dot("B.",1633,DecoderFileNamingConventionOptGroup.Prefix,"."),				
		
		
		// ---------------------------------------------------------------------------------
		/** SUFFIX OPTIONS - Extract the last 1 digit from the file name */
		Last_01_digits("E1",1619,DecoderFileNamingConventionOptGroup.Suffix),
		
		/** Extract the last 2 digits from the file name */
		Last_02_digits("E2",1620,DecoderFileNamingConventionOptGroup.Suffix,2),	
		
		/** Extract the last 3 digits from the file name */
		Last_03_digits("E3",1620,DecoderFileNamingConventionOptGroup.Suffix,3),

		/** Extract the last 4 digits from the file name */
		Last_04_digits("E4",1620,DecoderFileNamingConventionOptGroup.Suffix,4),

		/** Extract the last 5 digits from the file name */
		Last_05_digits("E5",1620,DecoderFileNamingConventionOptGroup.Suffix,5);
		
		
		// -- Exposure properties
		public DecoderFileNamingConventionOptGroup namingGroup;
		public String code;
		public int titleId;
		
		/** Start options */
		private  DecoderFileNamingConventionOption(String code, int titleId, DecoderFileNamingConventionOptGroup group)
		{
			// Options without an index get 0, which reaches the label as "0".
			this(code,titleId,group,0);
		}
		
		/** With index for description */
		private  DecoderFileNamingConventionOption(String code, int titleId, DecoderFileNamingConventionOptGroup group, int descriptionIndex) {
			// Numeric indexes are turned into text, so all options share the String constructor.
			this(code,titleId,group,Integer.toString(descriptionIndex));
		}

		/** With index for description */
		private  DecoderFileNamingConventionOption(String code, int titleId, DecoderFileNamingConventionOptGroup group, String descriptionIndex)
		{
			this.code = code;
			this.titleId = titleId;
			this.namingGroup = group;
			this.indexForDescription = descriptionIndex;
		}
		
		/**
		 * This initializer runs before the body of the String constructor, so the value set in
		 * that body is the one kept.
		 */
		public String indexForDescription = null;
	}

	/**
	 * Convert the options to a table - used in documentation
	 * @param user
	 * @return
	 */
	public HTMLTable toTableDocumentation(User user) {
		
		// The empty name matters little because the select is only read for its items to build the
		// table.
		HTMLSelect select = this.getAllOptionsAsHTMLSelect("", "");
		
		HTMLTable table = new HTMLTable(1,0,2);
		
		table.getHeaderRow(0).getCell(0).getCellStyle().boxStyle.setWidthPx(50);
		table.getHeaderRow(0).getCell(0).setValue("Id");
		
		table.getHeaderRow(0).getCell(1).getCellStyle().boxStyle.setWidthPx(500);
		table.getHeaderRow(0).getCell(1).setValue("Meaning");
		
		// Top-level items are opt groups; updateRowWithItem flattens them into single rows.
		for (int i=0;i<select.numberOfItems();i++) {
			// Load the rows with the values - do not know the depth of evaluation
			this.updateRowWithItem(table,select.get(i));
		}
		
		return table;
	}
	
	/**  Recursive fill of the table */
	private void updateRowWithItem(HTMLTable table, HTMLSelect.HTMLSelectItem item) {

		// Opt groups recurse into their items and add no row of their own. Only leaf options
		// produce rows.
		if (item instanceof HTMLSelect.HTMLOptGroup) {
			HTMLSelect.HTMLOptGroup optGroup = (HTMLSelect.HTMLOptGroup) item;
			for (int i=0;i<optGroup.numberOfItems();i++)
				this.updateRowWithItem(table, optGroup.getItems().get(i));
		}
		else {
			// Create a new row and fill with values
			HTMLTableRow row = table.addBodyRow();
			// Id holds the option value, e.g. "_B-", and Meaning holds the localized description.
			row.getCell(0).setValue(item.getValue());
			row.getCell(1).setValue(item.getText());
		}
		
	}
	
	// Options for the decoder widget
	public static class DecoderFileNamingConventionWidgetOptions extends WidgetOptions
	{
		/** Supports FHWA data types */
		public boolean hasFHWA;
		/** Supports IXDALIN data types */
		public boolean hasAus;
		
		/**
		 * The constructor is private, so these options are only created by the widget's
		 * constructor.
		 */
		private DecoderFileNamingConventionWidgetOptions(User u) {
			super(u);
		}
	}
	

}
