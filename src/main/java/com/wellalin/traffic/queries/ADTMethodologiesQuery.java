/*
 * Answers a web query listing the AADT methodologies known to ADTFactory: estimators, calculators
 * or coverage-rule data checks. query reads the "_querytype" value from the inherited tag, matches
 * it without regard to case and turns the chosen name-to-description map into a list of web
 * content items. An unrecognised type yields an empty list rather than an error.
 */
package com.wellalin.traffic.queries;

import bias.app.contman.ContentTopic;
import bias.app.contman.WebContent;
import bias.app.contman.WebContentList;

import com.wellalin.traffic.adt.ADTFactory;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ADTMethodologiesQuery extends WimnetQuery
    {
    public WebContentList query() throws Exception
        {
        String queryType=tag.assertString("_querytype");
        if (queryType.equalsIgnoreCase("estimators"))
            return getEstimators();
	else if (queryType.equalsIgnoreCase("calculators"))
            return getCalculators();
	else if (queryType.equalsIgnoreCase("datachecks"))
            return getDatachecks();
	else	
	    return new WebContentList();
        }
    public ContentTopic getStream() throws Exception
        {
        // Describes the content topic this query serves, under the fixed name "adtmethodologies".
        ContentTopic result=new ContentTopic();
        result.setName("adtmethodologies");
        result.setDescription("methodologies for estimating and calculating aadt and related statistics");
        return result;
        }
    private WebContentList getDatachecks()
	{
	return interpret(ADTFactory.getAllCoverageRules());
	}
    private WebContentList getEstimators()
	{
	return interpret(ADTFactory.getAllEstimators());
	}
    private WebContentList getCalculators()
	{
	return interpret(ADTFactory.getAllCalculators());
	}
    private WebContentList interpret(HashMap<String,String> hm)
	{
	WebContentList result=new WebContentList();
	// Entries come out in HashMap iteration order, which is unspecified, so the list order is not
	// sorted or guaranteed.
	Iterator<Map.Entry<String,String>> it=hm.entrySet().iterator();
	while (it.hasNext())
	    {
	    Map.Entry<String,String> entry=it.next();
	    result.add(interpret(entry.getKey(),entry.getValue()));
	    }
	return result;
	}

    /**
     * Each map key becomes the item name and its value the item description.
     */
    public WebContent interpret(String name,String desc)
	{
	WebContent result=new WebContent();
	result.setName(name);
	result.setDescription(desc);
	return result;
	}
    
    }
