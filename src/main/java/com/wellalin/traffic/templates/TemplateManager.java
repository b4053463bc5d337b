package com.wellalin.traffic.templates;

import com.wellalin.traffic.ThrowWimnetException;
import com.wellalin.traffic.WimnetServiceImpl;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.report.cache.ReportCacheItem;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Properties;

/**
 * Manages the templates in the template directory
 */
public class TemplateManager {
	
	private File templateDir;
	
	public TemplateManager(WimnetServiceImpl service){
		this.templateDir = new File(service.getConfiguration().getTemplateDir());
	}
	
	
	public Template get(String id) throws Exception {
		List<Template> macros = getTemplates();
		ListIterator<Template> it = macros.listIterator();
		while (it.hasNext()) {
			Template m = it.next();
			// Keys are matched case-insensitively; the first match in listing order wins.
			if (m.getKey().equalsIgnoreCase(id))
				return m;
		}
		// Throws, so the null return below is never reached in practice.
		ThrowWimnetException.cannotFindTemplate(id);
		return null;
	}
	
	/**
	 * get an item from a template result
	 */
	public ReportCacheItem getCacheItem(String templateId,String resultId,String streamId) throws Exception {
		return get(templateId).getResult(resultId).getItem(streamId);
	}	
	
	
	/**
	 * returns a list of complete templates
	 */
	public List<Template> getTemplates() throws Exception {
		List<Template> result = new ArrayList<Template>();
		try {
			File[] files = this.templateDir.listFiles(new TemplateFileFilter());
			// listFiles returns null when the template directory is missing; the loop then throws,
			// which is reported as a missing directory.
			for(File f: files) {
				Template md = new Template(f);
				try {
					// A template whose def.txt will not load is left out of the list, not
					// reported.
					md.load();
					result.add(md);
				}catch (Exception ex) {
					//don't add this one...
				}
			}
		}catch (Exception ex) {
			ThrowWimnetException.directoryNotFound(templateDir.getAbsolutePath());
		}
		return result;	
	}
	
	/**
	 * Installs a new template keyed by the current time
	 */
	public Template install(Map<String,String> props) throws Exception {
		return install(props, Long.toString(TimeUtils.now(true)));
	}
	
	
	public Template install(Map<String,String> props, String newKey) throws Exception {
		if(props==null){
			props=new HashMap<String,String>();
		}		
		// Expected to throw; without a key no directory can be made.
		if(newKey==null){ 
			ThrowWimnetException.templateHasNoId(props.get(Template.KEY_NAME));
		}
		File f = new File(this.templateDir, newKey);
		// A plain file with this name is replaced by the template directory.
		if (f.isFile())
			f.delete();
		f.mkdirs();
		Template m = new Template(f);		
		m.load(props);
		// Writing def.txt is what makes the directory pass TemplateFileFilter.
		m.store();
		return m;
	}
	
	/**
	 * Update an existing Template
	 */
	public void update(String macroid, Properties props) throws Exception {
		Template template = get(macroid);
		// Replaces every property with the given set, not a merge.
		template.load(props);
		template.store();
	}
	
	/**
	 * The report zip file for a macro of a specific report id
	 * @return the zip file
	 */
	public File getReportZip(String macroid, String reportid) throws Exception {
		String homeDir = get(macroid).getHomeDir();
		File base = new File(homeDir).getCanonicalFile();
		// Rejects ids that resolve outside the template home, such as "../other".
		File dir = new File(base, reportid).getCanonicalFile();
		if (!base.equals(dir.getParentFile()))
			throw new IOException("Invalid report id: " + reportid);
		return new File(new File(homeDir, reportid), 
				Template.FILE_RESULTZIP);
	}
	
	/**
	 * Deletes a Template, all its reports and history etc.
	 */
	public void deleteTemplate(String macroid) throws Exception{
		Template m = get(macroid);
		m.delete();
	}
	
	/**
	 * Deletes one report of a Template
	 */
	public void deleteReport(String macroid, String reportid) throws Exception{
		get(macroid).deleteResult(reportid);
	}

	public String toString() {
		return "TemplateManager";
	}	
};
