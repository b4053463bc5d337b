/*
 * Keeps one study's metadata (heading, description, owner, id and date, copied from a
 * content-management WebContent) together with the ReportResultList of results filed under it. The
 * byte-array constructor first decodes the result list with ReportResultIO.readMultiple and then
 * copies the metadata. The list constructor adopts the caller's list. toWebContent turns the
 * metadata back into a fresh WebContent.
 */
package com.wellalin.traffic.report.cache;

import bias.app.contman.WebContent;

import com.wellalin.traffic.WimnetServiceImpl;
import com.wellalin.traffic.WimnetWebHelper;
import com.wellalin.traffic.report.ReportResult;
import com.wellalin.traffic.report.ReportResultIO;
import com.wellalin.traffic.report.ReportResultList;

import java.util.Date;

class Study {

	private String heading;
	private String description;
	/**
	 * Starts empty so addResult works on a study built from content alone; the byte and list
	 * constructors replace it before the metadata is copied.
	 */
	private ReportResultList results = new ReportResultList();
	private String owner;
	private int id;
	private Date date;
	
	private WimnetServiceImpl service;
	
	public Study () throws Exception{ 
		service = WimnetWebHelper.getWimnetService(); 
	}

	public Study (WebContent content) throws Exception{ 
		this.construct(content); 
	}
	public Study (WebContent content, byte [] data) throws Exception{ 
		this.construct (content, data); 
	}
	/**
	 * The list is stored by reference, so adds and removes made through this study act on the
	 * caller's object too.
	 */
	public Study (WebContent content, ReportResultList results) throws Exception{
		this.results = results;
		this.construct(content);
	}
	
	private void construct (WebContent content,  byte[] data)throws Exception{
		this.results = ReportResultIO.readMultiple(data);
		this.construct(content);
	}
	
	private void construct (WebContent content)throws Exception{
		this.heading = content.getHeading();
		this.description = content.getDescription();
		this.id = content.getId();
		this.date = content.getDate();
		this.owner = content.getOwner();
	}


	
	public ReportResultList getResults (){
		return this.results;
	}
	
	public void addResult (ReportResult toAdd){
		this.results.add(toAdd);
	}
	public void addResults (ReportResultList toAdd){
		this.results.add(toAdd);
	}
	
	public int getId(){
		return this.id;
	}
	
	public void save ()  throws Exception{
		// repackage
		this.toWebContent(this.getId());
	}
	
	/**
	 * Builds a new WebContent from the stored metadata. The argument, not the stored id, becomes
	 * its id, and the result list is not copied into it.
	 */
	public WebContent toWebContent (int id){
		WebContent content = new WebContent();
		content.setName(this.heading);
		content.setDescription(this.description);
		content.setOwner(this.owner);
		content.setId(id);
		content.setDate(this.date);
		
	return content;
	}
	
	public void delete ()  throws Exception{
	}
	
	public void removeResult(ReportResult result)  throws Exception{
		// delete results
		this.results.remove(result);
	}
	public void removeResults(ReportResultList results)  throws Exception{
		// delete results
		this.results.remove(results);
	}
	
	public String getDescription(){
		return this.description;
	}
}
