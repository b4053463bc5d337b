/*
 * Builds HTML widgets for browsing code tables drawn from six sources: a dropdown listing the
 * tables of each source under its own option group, and an HTML table showing one table's rows.
 * Each CodeGroupType constant knows both how to list its tables into a select and how to load one
 * table from its group key. Option values take the form "type.group", which setCodeParam splits
 * back into codeGroupType and codeGroup on the shared options object. createSelect fills the
 * dropdown and preselects the current parameter, while createCodeTable, getRawTableData and
 * toHTMLTable load and render the table those options name.
 */
package com.wellalin.traffic.tagext.laf;

import bias.security.User;

import com.wellalin.htmlutils.HTMLAnchor;
import com.wellalin.htmlutils.HTMLImage;
import com.wellalin.htmlutils.HTMLSelect;
import com.wellalin.htmlutils.HTMLTable;
import com.wellalin.htmlutils.HTMLTableRow;
import com.wellalin.traffic.CoBranding;
import com.wellalin.traffic.ConfigurationArcGISLayer;
import com.wellalin.traffic.WimnetServiceImpl;
import com.wellalin.traffic.WimnetWebHelper;
import com.wellalin.traffic.common.CodeTable;
import com.wellalin.traffic.common.CodeTableImpl;
import com.wellalin.traffic.common.NameDescriptionInterface;
import com.wellalin.traffic.common.NameDescriptionInterfaceImpl;
import com.wellalin.traffic.common.RoadClassification;
import com.wellalin.traffic.common.RoadClassificationSystem;
import com.wellalin.traffic.common.RoadClassificationSystemType;
import com.wellalin.traffic.common.VehicleStatusRecordEnum;
import com.wellalin.traffic.filters.TrafficFileDecoder;
import com.wellalin.traffic.filters.TrafficFileDecoderInfo;
import com.wellalin.traffic.ps.PsCodes;
import com.wellalin.traffic.ps.PsOrganizations;
import com.wellalin.traffic.queries.FileReadersQuery;
import com.wellalin.traffic.thirdparty.esri.ArcGISResultTable;
import com.wellalin.traffic.thirdparty.esri.ArcGISServerStandardQueries;
import com.wellalin.traffic.thirdparty.esri.ArcGISServiceUrl;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class CodeTableWidget
{
	/**
	 * Mutable state shared by every method below: which source and which table in it are current,
	 * plus the JavaScript change handler.
	 */
	public final CodeTableWidgetOptions options;
	private final WimnetServiceImpl service;

	public CodeTableWidget(User u) throws Exception
	{
	  this.options = new CodeTableWidgetOptions(u);
	  this.service = WimnetWebHelper.getWimnetService();
	}
	
	/**
	 * The groups appear in the dropdown in the order of the calls below. Each value is
	 * "type.group", so selectValue(getCodeParam()) marks the current table. With only the
	 * defaults, the parameter is "codetable", which matches no table's value.
	 */
	public HTMLSelect createSelect() throws Exception
	{
		HTMLSelect ct = new HTMLSelect();
		ct.addNullItem(false);
		// The handler is emitted as a call such as "f(this.value)", so onSelectChange must hold
		// only a JavaScript function name.
		if (options.onSelectChange != null) ct.getActions().setOnChange(options.onSelectChange + "(this.value)");
		CodeGroupType.codetable.addCodeTableOptions(service, options, ct);
		CodeGroupType.esriservice.addCodeTableOptions(service, options, ct);
    CodeGroupType.vendorcode.addCodeTableOptions(service, options, ct);
    CodeGroupType.commentcode.addCodeTableOptions(service, options, ct);
    CodeGroupType.roadref.addCodeTableOptions(service, options, ct);
    CodeGroupType.partnerorgs.addCodeTableOptions(service, options, ct);
		ct.selectValue(options.getCodeParam());
		return ct;
	}
	
  /**
   * Reuses the option-building logic of one source by filling a throwaway select, then returns
   * each entry as a {value, text} pair, where the value keeps its "type." prefix.
   */
  public List<String[]> getRawTableInfo(CodeGroupType cgt) throws Exception
  {
    List<String[]> result = new ArrayList<String[]>();
    HTMLSelect select = new HTMLSelect();
    cgt.addCodeTableOptions(service, options, select);
    for (HTMLSelect.HTMLSelectItem item: select.all())
    {
      result.add(new String[] {item.getValue(), item.getText()});
    }
    return result;
  }
	
	/**
	 * Loads the table named by the options and flattens it to {id, description} pairs, dropping
	 * any extra columns.
	 */
	public List<String[]> getRawTableData() throws Exception
	{
		CodeTable codeTable = this.options.codeGroupType.toCodeTable(service, this.options.user, this.options.codeGroup);
		List<NameDescriptionInterface> content = codeTable.getValues();
		List<String[]> result = new ArrayList<String[]>();
		Iterator<NameDescriptionInterface> wcs = content.iterator();
		while (wcs.hasNext())
		{
			NameDescriptionInterface wc = wcs.next();
			result.add(new String[] {wc.getId(), wc.getDescription()});
		}
		return result;
	}
	
	public CodeTable createCodeTable() throws Exception
	{
	  // No table is chosen when the parameter had no dot, e.g. "codetable", so the caller gets
	  // null instead of a lookup.
	  if (this.options.codeGroup == null) return null;
		CodeTable codeTable = this.options.codeGroupType.toCodeTable(service, this.options.user, this.options.codeGroup);
		return codeTable;
	}
	
	/**
	 * Column headers come from the table itself. Any missing first or second header falls back to
	 * a localized message. The caption is the group key and the title is the table's description.
	 */
	public HTMLTable toHTMLTable(CodeTable codeTable)
	{
	  String[] fields = codeTable.get2FieldNames();
	  if (fields[0] == null) fields[0] = this.options.getMessage(261);
	  if (fields[1] == null) fields[1] = this.options.getMessage(217);
		HTMLTable result = new HTMLTable(fields);
		result.setCaption(this.options.codeGroup);
		result.setTitle(codeTable.getDescription());
		
		Iterator<NameDescriptionInterface> i = codeTable.getValues().iterator();
		while (i.hasNext())
		{
			NameDescriptionInterface wc = i.next();
			HTMLTableRow row = result.addBodyRow();
			row.setCellValues(new Object[] {wc.getId(), wc.getDescription()});
			if (wc instanceof NameDescriptionInterfacePlusMore)
			{
			  NameDescriptionInterfacePlusMore wc2 = (NameDescriptionInterfacePlusMore) wc;
			  // Extra values fill columns 2 and up, after id and description. For partner
			  // organizations, the four extras (link, logo, id, country) land in columns 2 to 5,
			  // matching its six headers.
			  for (int i2 =0; i2<wc2.extra.length; i2++) row.getCell(2+i2).setValue(wc2.extra[i2]);
			}
		}
		StatusIcons.applyTableStyling(result, true);
		result.columnOperations(0).setBodyStyleClass("tdsubtitle");
		return result;
	}
	
	/**
	 * Lists every organization id, labelled "Company [CC]" when a country code exists, with
	 * company info as the tooltip. Ids the registry cannot resolve are skipped. A non-null
	 * addDefault adds a leading item whose value is null.
	 */
	public HTMLSelect createOrganizationSelect(String name, String addDefault)
	{
		HTMLSelect brandOptions = new HTMLSelect(name);
    if (addDefault != null) brandOptions.addItem(null, addDefault, false);
    String[] ids = this.service.getPs().getPsOrganizations().getOrgIDs();
    for (String id: ids)
    {
    	CoBranding org = this.service.getPs().getPsOrganizations().getOrganization(id, false);
      if (org != null)
      {
        String companyname = org.companyName;
        if (org.countryCode != null) companyname += " [" + org.countryCode + "]";
        brandOptions.addItem(id, companyname, false).setTitle(org.companyInfo);
      }
    }
    return brandOptions;
	}
	
  /**
   * Inner class, so setCodeParam can write through the enclosing widget's options reference.
   */
  public class CodeTableWidgetOptions extends WidgetOptions
  {
    protected CodeTableWidgetOptions(User u)
    {
      super(u);
    }
    
  	public String onSelectChange = null;
  	public CodeGroupType codeGroupType = CodeGroupType.codetable;
  	
    public String codeGroup;

    /**
     * Null or empty input leaves the current choice untouched. "codetable.ABC" sets type codetable
     * and group "ABC". Only the first dot splits, so "roadref.roadclass.X" yields group
     * "roadclass.X". Without a dot only the type changes and codeGroup keeps its old value. An
     * unknown type name makes valueOf throw IllegalArgumentException.
     */
    public void setCodeParam(String value)
    {
    	if ((value == null) || (value.length() == 0)) return;
      int pos = value.indexOf('.');
      if (pos > -1)
      {
	      String cgt = value.substring(0, pos);
	      CodeTableWidget.this.options.codeGroupType = CodeGroupType.valueOf(cgt);
	      CodeTableWidget.this.options.codeGroup = value.substring(pos+1);
      }
      else
      {
      	CodeTableWidget.this.options.codeGroupType = CodeGroupType.valueOf(value);
      }
    }

    /**
     * Inverse of setCodeParam: "codetable" with group "ABC" gives "codetable.ABC", and with a null
     * group gives just "codetable".
     */
    public String getCodeParam()
    {
    	return codeGroupType.name() +(codeGroup != null ? "." + codeGroup : "");
    }
  }
  
  /**
   * Each source contributes option values prefixed with its own constant name. toCodeTable
   * receives the rest of the value after that prefix.
   */
  public static enum CodeGroupType
  {
    vendorcode
    {
      @Override
      public void addCodeTableOptions(WimnetServiceImpl service, CodeTableWidgetOptions options, HTMLSelect result) throws Exception
      {
        FileReadersQuery.TrafficFileDecoderInfoList vendorCodes = service.getFileReaders().doQueryOnlyWithVendorCodes();
        // The group is added only when at least one decoder defines vendor codes.
        if (vendorCodes.size() > 0)
        {
          HTMLSelect.HTMLOptGroup optGroup = result.addOptGroup(options.getMessage(1342), new String[0], new String[0], null);
          
          Iterator<TrafficFileDecoderInfo> vc = vendorCodes.iterator();
          while (vc.hasNext())
          {
            TrafficFileDecoderInfo e = vc.next();
            optGroup.addItem(this.name() + "." + e.key, e.description, false);
          }
        }
      }
      
      @Override
      public CodeTable toCodeTable(WimnetServiceImpl service, User user, String codeGroup) throws Exception
      {
        FileReadersQuery.TrafficFileDecoderInfoList vendorCodes = service.getFileReaders().doQueryOnlyWithVendorCodes();
        // Looks the decoder up by the key that addCodeTableOptions put after "vendorcode.".
        TrafficFileDecoderInfo tfdi = vendorCodes.get(codeGroup);
        CodeTableImpl cti = new CodeTableImpl(tfdi.key, tfdi.description, 0, null);
        Iterator<VehicleStatusRecordEnum> j1 = java.util.Arrays.asList(tfdi.createVendorCodes()).iterator();
        while (j1.hasNext())
        {
          VehicleStatusRecordEnum e = j1.next();
          // Codes are numbered one above their bit position, so bit 0 is listed as "1".
          cti.add(Integer.toString(e.getBit() + 1), e.getDescription());
        }
        return cti;
      }
    },
    commentcode
    {
      @Override
      public void addCodeTableOptions(WimnetServiceImpl service, CodeTableWidgetOptions options, HTMLSelect result) throws Exception
      {
        FileReadersQuery.TrafficFileDecoderInfoList commentCodes = service.getFileReaders().doQueryOnlyWithCommentCodes();
        if (commentCodes.size() > 0)
        {
          HTMLSelect.HTMLOptGroup optGroup = result.addOptGroup(options.getMessage(2080), new String[0], new String[0], null);
          
          Iterator<TrafficFileDecoderInfo> vc = commentCodes.iterator();
          while (vc.hasNext())
          {
            TrafficFileDecoderInfo e = vc.next();
            optGroup.addItem(this.name() + "." + e.key, e.description, false);
          }
        }
      }
      
      @Override
      public CodeTable toCodeTable(WimnetServiceImpl service, User user, String codeGroup) throws Exception
      {
        // Builds a decoder instance to read its comment coding, then concatenates every enum set
        // into one flat table.
        TrafficFileDecoderInfo tfdi = service.getFileReaders().doQuery(codeGroup);
        TrafficFileDecoder fd = (TrafficFileDecoder) tfdi.createDecoder();
        TrafficFileDecoder.FileCommentCoding fcc = fd.getCommentCodes();
        CodeTableImpl cti = new CodeTableImpl(tfdi.key, tfdi.description, 0, null);
        for (int codeTableID = 0; codeTableID < fcc.numberOfEnums(); codeTableID++)
        {
          Iterator<NameDescriptionInterface> j1 = java.util.Arrays.asList(fcc.getEnumSet(codeTableID)).iterator();
          while (j1.hasNext())
          {
            NameDescriptionInterface ndi = j1.next();
            cti.add(ndi.getId(), ndi.getDescription());
          }
        }
        return cti;
      }
    },
  	codetable
  	{
			@Override
			public void addCodeTableOptions(WimnetServiceImpl service, CodeTableWidgetOptions options, HTMLSelect result) throws Exception
			{
        // Unlike the other sources, this group is always added, even when the user can see no
        // tables. The list comes from getAllCodeTables(options.user).
        PsCodes psCodes = service.getPs().getPsCodes();
        List<CodeTable> psCodeTables = psCodes.getAllCodeTables(options.user);
        Iterator<CodeTable> it = psCodeTables.iterator();
        HTMLSelect.HTMLOptGroup optGroup = result.addOptGroup(options.getMessage(58), new String[0], new String[0], null);
        while (it.hasNext())
        {
          CodeTable m = it.next();
          optGroup.addItem(this.name() + "." + m.getId(), m.getDescription(), false);
        }
			}
			
			@Override
			public CodeTable toCodeTable(WimnetServiceImpl service, User user, String codeGroup) throws Exception
			{
				PsCodes psCodes = service.getPs().getPsCodes();
				return psCodes.getCodes(user, codeGroup);
			}
  	},
  	esriservice
  	{
			@Override
			public void addCodeTableOptions(WimnetServiceImpl service, CodeTableWidgetOptions options, HTMLSelect result)
			{
        List<ConfigurationArcGISLayer> eld = service.getConfiguration().getProgramOptions().getESRILayers(true);
        if (eld.size() > 0)
        {
          HTMLSelect.HTMLOptGroup optGroup = result.addOptGroup(options.getMessage(1852), new String[0], new String[0], null);
          
          for (int i=0; i<eld.size(); i++)
          {
        	ArcGISServiceUrl e = eld.get(i).url;
            // The layer description serves as both the key and the label. toCodeTable finds the
            // layer again through getESRILayer with that same description.
            optGroup.addItem(this.name() + "." + e.description, e.description, false);
          }
        }
			}
			
			@Override
			public CodeTable toCodeTable(WimnetServiceImpl service, User user, String codeGroup) throws Exception
			{
				ConfigurationArcGISLayer layerDef = service.getConfiguration().getProgramOptions().getESRILayer(codeGroup, false);
				ArcGISResultTable data = ArcGISServerStandardQueries.getDataTable(layerDef.url);
				CodeTableImpl cti = new CodeTableImpl(layerDef.url.description, layerDef.url.description, 0, null);
				// If the result lacks an id or description column index, the exception is
				// swallowed and the field names stay as the table was created. toHTMLTable then
				// falls back to its localized headers.
				try
				{ // get the first field and second field names where possible
				  cti.get2FieldNames()[0] = data.headers[data.getArrayIndexOfID()];
				  cti.get2FieldNames()[1] = data.headers[data.getArrayIndexOfDesc()];
				}
				catch (Exception e) { }
				Iterator<String[]> j = data.iterator();
				while (j.hasNext())
				{
					String[] s = j.next();
	        // Each result row contributes the cells found at the id and description column
	        // indexes.
	        cti.add(s[data.getArrayIndexOfID()], s[data.getArrayIndexOfDesc()]);
				}
				return cti;
			}
  	},
    roadref
    {
			@Override
			public void addCodeTableOptions(WimnetServiceImpl service, CodeTableWidgetOptions options, HTMLSelect result) throws Exception
			{
				// One option group per RoadRefTables constant. Values carry two dots, e.g.
				// "roadref.roadclass.X", where X is a classification system id.
				for (RoadRefTables rrt: RoadRefTables.values())
				{
          HTMLSelect.HTMLOptGroup optGroup = result.addOptGroup(rrt.getDescription(), new String[0], new String[0], null);
          List<NameDescriptionInterface> ids = rrt.getTableIDs(service);
          Iterator<NameDescriptionInterface> i = ids.iterator();
          while (i.hasNext())
          {
            NameDescriptionInterface ndi = i.next();
            optGroup.addItem(this.name() + "." + rrt.getId() + "." + ndi.getId(), ndi.getDescription(), false);
          }
				}
			}
			
			@Override
			public CodeTable toCodeTable(WimnetServiceImpl service, User user, String codeGroup) throws Exception
			{
				// Splits the "roadclass.X" remainder into the RoadRefTables name and the system
				// id. The group key must contain a dot here.
				int pos = codeGroup.indexOf('.');
				String refTable = codeGroup.substring(0, pos);
				String tableID = codeGroup.substring(pos+1);
				return RoadRefTables.valueOf(refTable).getTable(service, user, tableID);
			}
			
    },
    partnerorgs
    {
      @Override
      public void addCodeTableOptions(WimnetServiceImpl service, CodeTableWidgetOptions options, HTMLSelect result) throws Exception
      {
        
        HTMLSelect.HTMLOptGroup optGroup = result.addOptGroup("Partner Organizations", new String[0], new String[0], null);
        // One fixed entry, "partnerorgs.partnerorgs". toCodeTable ignores the group key and always
        // builds the organization table.
        optGroup.addItem(this.name() + ".partnerorgs", "Partner Organizations", false);
      }
      
      @Override
      public CodeTable toCodeTable(WimnetServiceImpl service, User user, String codeGroup) throws Exception
      {
        return new PartnerOrgsCodeTable(service.getPs().getPsOrganizations());
      }
      
    };
		  
  	public abstract void addCodeTableOptions(WimnetServiceImpl service, CodeTableWidgetOptions options, HTMLSelect result) throws Exception;
  	
  	public abstract CodeTable toCodeTable(WimnetServiceImpl service, User user, String codeGroup) throws Exception;
  }
  
  /**
   * Divides road classification systems into two lists. The functional type goes to roadclass and
   * every other type goes to roadsys, so each system shows up under exactly one of them.
   */
  enum RoadRefTables implements NameDescriptionInterface
  {
    roadclass("Road functional system tables")
    {
      public List<NameDescriptionInterface> getTableIDs(WimnetServiceImpl service) throws Exception
      {
        ArrayList<NameDescriptionInterface> result = new ArrayList<NameDescriptionInterface>();
        Iterator<RoadClassificationSystem> rfcs = service.getApplicationCustomizationFactory().getRoadClassificationSystemClasses();
        while (rfcs.hasNext())
        {
          RoadClassificationSystem rcs = rfcs.next();
          if (rcs.getType() == RoadClassificationSystemType.functional) result.add((NameDescriptionInterface) rcs);
        }
        return result;
      }
      
      @Override
      public CodeTable getTable(WimnetServiceImpl service, User user, String tableID) throws Exception
      {
        Iterator<RoadClassificationSystem> rfcs = service.getApplicationCustomizationFactory().getRoadClassificationSystemClasses();
        return convert(tableID, rfcs);
      }
    },
    roadsys("Route system tables")
    {
      public List<NameDescriptionInterface> getTableIDs(WimnetServiceImpl service) throws Exception
      {
        ArrayList<NameDescriptionInterface> result = new ArrayList<NameDescriptionInterface>();
        Iterator<RoadClassificationSystem> rfcs = service.getApplicationCustomizationFactory().getRoadClassificationSystemClasses();
        while (rfcs.hasNext())
        {
          RoadClassificationSystem rcs = rfcs.next();
          if (rcs.getType() != RoadClassificationSystemType.functional) result.add((NameDescriptionInterface) rcs);
        }
        return result;
      }
      
      @Override
      public CodeTable getTable(WimnetServiceImpl service, User user, String tableID) throws Exception
      {
        Iterator<RoadClassificationSystem> rfcs = service.getApplicationCustomizationFactory()
          .getRoadClassificationSystemClasses();
        return convert(tableID, rfcs);
      }
    };
    

    private final String desc;
    private RoadRefTables(String d)
    {
      this.desc = d;
    }
    
    @Override
    public String getId()
    {
      return this.name();
    }
    
    @Override
    public String getDescription()
    {
      return this.desc;
    }
    
    public abstract List<NameDescriptionInterface> getTableIDs(WimnetServiceImpl service) throws Exception;
    public abstract CodeTable getTable(WimnetServiceImpl service, User user, String tableID) throws Exception;
    
    /**
     * Linear search of the systems for a matching id, returning null when none matches. Class ids
     * run from 0 up to and including getMaxID, and gaps where getRoadClass returns null are
     * skipped.
     */
    protected CodeTableImpl convert(String tableID, Iterator<RoadClassificationSystem> rfcs)
    {
      while (rfcs.hasNext())
      {
        RoadClassificationSystem rcs = rfcs.next();
        if (rcs.getId().equals(tableID))
        {
          CodeTableImpl result = new CodeTableImpl(rcs.getId(), rcs.getDescription(), rcs.getGCID(), CodeTable.CodeTableApplication.station);
          for (int rfc=0; rfc<=rcs.getMaxID(); rfc++)
          {
            RoadClassification rc = rcs.getRoadClass(rfc);
            if (rc != null)
            {
              result.add(rc.getId(), rc.getExtendedDescription(true)); 
            }
          }
          return result;
        }
      }
      return null;
    }
  }
  
  /**
   * Builds its rows live from the organization registry on each getValues call. The six headers
   * line up with id, name and the four extras each row carries.
   */
  static class PartnerOrgsCodeTable implements CodeTable
  {
    private final PsOrganizations ps;
    private PartnerOrgsCodeTable(PsOrganizations ps)
    {
      this.ps = ps;
    }

    public String getId() { return "partnerorgs"; }

    public String getDescription() { return "Partner Organizations"; }

    public boolean isSystemDefined() { return false; }

    public String[] get2FieldNames() { return new String[] {"ID", "Organization Name", "Homepage", "Logo", "SOLVEDEX ID", "Country"}; }

    public CodeTableApplication getTableApplication() { return CodeTableApplication.other; }

    public long getGCID() { return 0l; }

    public List<NameDescriptionInterface> getValues()
    {
      ArrayList<NameDescriptionInterface> result = new ArrayList<NameDescriptionInterface>();
      String[] orgIDs = ps.getOrgIDs();
      for (String orgID: orgIDs)
      {
        CoBranding org = ps.getOrganization(orgID, false);
        if (org != null)
        {
          HTMLAnchor anchor = null;
          if (org.companyHomepage != null)
          {
            anchor = new HTMLAnchor("http://" + org.companyHomepage, "Visit");
            anchor.setTitle(org.companyHomepage);
            anchor.setToOpenNewWindow();
          }
          HTMLImage logo = null;
          if (org.companyLogo_Url != null)
          {
            logo = new HTMLImage(org.companyLogo_Url);
            logo.setStyleClass("logostyle");
          }
          // A solvedexID of 0 is shown as an empty cell.
          String gcID = (org.solvedexID != 0) ? Long.toString(org.solvedexID) : null;
          result.add(new NameDescriptionInterfacePlusMore(orgID, org.companyName, new Object[]{anchor, logo, gcID, org.countryCode}));
        }
        else { result.add(new NameDescriptionInterfaceImpl(orgID, orgID)); }
      }
      return result;
    }
    
  }
}
