/*
 * Lists report templates from the template manager as WebContent entries. getTemplatesSystem first
 * adds a few templates by name, some only under the Aus licence, then walks every template the
 * manager holds. That second pass skips those in ADDED_INDIVIDUALLY, so the named ones are not
 * listed twice. Each template becomes a name, description, owner and key parts, and a template
 * that cannot be fetched or converted is silently left out.
 */
package com.wellalin.traffic.queries;

import bias.app.contman.ContentTopic;
import bias.app.contman.WebContent;
import bias.app.contman.WebContentList;

import com.wellalin.traffic.templates.Template;
import com.wellalin.traffic.templates.TemplateManager;

import java.util.Iterator;

/**
 * report template query from Wimnet
 * <p>
 * Returns a WebContentList of report templates. Each returned value contains
 * <ul>
 * <li>Name is the template key
 * <li>Description is the template heading
 * <li>Owner is the template owner
 * <li>Key parts definition, numresults, version and templatetype
 * </ul>
 */
public class ReportTemplateQuery extends WimnetQuery
{
    public WebContentList query() throws Exception
    {
        WebContentList result = new WebContentList();
        this.getTemplatesSystem(result);
        return result;
    }

    public ContentTopic getStream() throws Exception
    {
    ContentTopic result = new ContentTopic();
    // The stream topic for this query is named "reporttemplate".
    result.setName("reporttemplate");
    return result;
    }

    /**
     * Templates that are left out of the general template list.
     */
    private String ADDED_INDIVIDUALLY[] = {
            "steeraxlereport",
            "adtestimates",
            "culwayreport",
            "acfreport",
            "elnorel_enforce_report",
            "vr_enf_list",
            "indvehdens",
            "fhwaspectra", "fhwasubmittal","sanralsubmittal","acfreport","growthfactorreport","auswimreportbymonth"};

    /**
     * Adds system templates.
     * @param result The result set.
     */
    public void getTemplatesSystem(WebContentList result) throws Exception
    {
        TemplateManager manager = super.getWimnetService().getTemplateManager();
        // Named templates are added with checkHidden false so the skip list does not apply to
        // them, and they come first in the result, ahead of the manager's general list.
        addCheckHidden(manager, "steeraxlereport", result, false);

        addCheckHidden(manager, "culwayreport", result, false);

        if (getWimnetService().getLicense().hasAus())
        {
            addCheckHidden(manager, "elnorel_enforce_report", result, false);
            addCheckHidden(manager, "vr_enf_list", result, false);
            addCheckHidden(manager, "indvehdens", result, false);
            addCheckHidden(manager, "auswimreportbymonth", result, false);
        }

        if (getWimnetService().getLicense().hasAADT() && getWimnetService().getLicense().hasTest())
        {
        }

        // The general pass skips every key in ADDED_INDIVIDUALLY, which keeps the named templates
        // above from appearing twice.
        Iterator<Template> iterator = manager.getTemplates().iterator();
        while (iterator.hasNext())
        {
            Template def = iterator.next();
            addCheckHidden(def, result, true);
        }
    }

    private boolean isHiddenTemplate(String name)
    {
        for (int i=0;i<ADDED_INDIVIDUALLY.length;i++)
        {
            // Exact, case-sensitive match against ADDED_INDIVIDUALLY; a listed name that
            // getTemplatesSystem does not add by name, such as "adtestimates", appears in no
            // result at all.
            if (name.equals(ADDED_INDIVIDUALLY[i]))
                return true;
        }
        return false;
    }

    private void addCheckHidden(TemplateManager manager, String name, WebContentList result, boolean checkHidden)
    {
        Template def = null;
        // A lookup that throws ends this call without adding anything; a null result is dropped by
        // the overload below.
        try{def = manager.get(name);}catch(Exception ex){return;}
        addCheckHidden(def, result, checkHidden);
    }

    private void addCheckHidden(Template def, WebContentList result, boolean checkHidden)
    {
        if (def==null)
            return;

        if (checkHidden && isHiddenTemplate(def.getKey()))
            return;

        // A conversion failure drops just this template.
        try
        {
            WebContent wc = this.convertSystemTemplate(def);
            result.add(wc);
        }
        catch(Exception e){}
    }


    private WebContent convertSystemTemplate(Template template)
    {
        WebContent result = new WebContent();
        result.setOwner(template.getOwner());
        result.setName(template.getKey());
        result.setDescription(template.getHeading());
        result.getKey().addPart("definition", template.getDefinition());
        // numresults is the template's size(), and templatetype is "system" or "userdefined"
        // depending on isSystem().
        result.getKey().addPart("numresults", template.size());
        result.getKey().addPart("version", template.getVersion());
        result.getKey().addPart("templatetype", template.isSystem() ? "system" : "userdefined");
        return result;
    }
}
