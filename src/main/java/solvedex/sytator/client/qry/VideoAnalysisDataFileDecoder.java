/*
 * Turns JSON files from video-analysis projects into VideoProjectData, classification systems,
 * buttons, signals, screen labels and dynamic forms. decodeCompleteFile parses a file through
 * toObject and then hands it to convert. convert walks the project cameras, the survey cameras and
 * the class definitions, and setCameraDef fills each camera with its files, buttons, signals and
 * labels. The parse*File methods read one JSON file and reuse the same to* converters that convert
 * uses. Parse errors from toObject propagate out of every method that takes a File.
 */
package solvedex.sytator.client.qry;

import com.wellalin.traffic.sytator.domod.StationInfo;
import com.ixnovia.io.json.JSONArrayFacade;
import com.ixnovia.io.json.JSONObjectFacade;
import com.ixnovia.io.json.SimpleJSONParser;

import sytator.domod.CountClassificationSystem;
import sytator.utils.TimeAndDateUtils;

import solvedex.domod.DynamicForm;
import solvedex.domod.DynamicFormField;
import solvedex.domod.DynamicFormFieldType;
import solvedex.domod.VideoCameraDef;
import solvedex.domod.VideoCameraFile;
import solvedex.domod.VideoProjectData;

import java.io.File;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Map;

public class VideoAnalysisDataFileDecoder
{
	
	/**
	 * Every date read by this decoder goes through this one zone selection, both for ISO strings
	 * and for the start calendar fallback.
	 */
	private final TimeAndDateUtils.TimeZoneSelection tz; 
	
	//Constructor:
	
	public VideoAnalysisDataFileDecoder(final TimeAndDateUtils.TimeZoneSelection tz)
	{
		this.tz = tz;
	}
	
	//End Constructor
	
	
	//Start Methods
	
	public VideoProjectData decodeCompleteFile(final File f) throws Exception
	{
		final VideoProjectData result = new VideoProjectData();
		convert(toObject(f), result);
		return result;
	}
	
	private JSONObjectFacade toObject(File f) throws Exception
	{
		final Map parsed = SimpleJSONParser.parseObject(f, (String) null);
		
		return new JSONObjectFacade(parsed);
	}
	
	public void convert(final JSONObjectFacade json, final VideoProjectData result)
	{
		result.projectName = json.getString("projectname", null);
		result.formID = json.getLong("formid", 0);
		
		JSONObjectFacade oc1;
		JSONArrayFacade arrCams = json.getArray("cameras");
		
		// Top-level cameras are optional, and so is the cameras array of each survey.
		if(arrCams != null)
		{
			for(int i = 0; i < arrCams.size(); i++)
			{
				oc1 = arrCams.getObject(i);		
				
				// The camera is registered on the project before setCameraDef fills it, and
				// cameras are kept in array order.
				final VideoCameraDef cam = result.addCamera();
				
				setCameraDef(oc1, cam);
			}
		}
		
		final JSONArrayFacade arrSurveys = json.getArray("surveys");
		
		if(arrSurveys != null)
		{
			for(int s = 0; s < arrSurveys.size(); s++)
			{
				final JSONObjectFacade ocS = arrSurveys.getObject(s);
				
				final String surveyID = ocS.getString("surveyid");
				
				arrCams = ocS.getArray("cameras");
				
				// getOrAddSurvey is only called inside this loop, so a survey entry whose cameras
				// array is missing or empty adds nothing to the result.
				if(arrCams != null)
				for(int i = 0; i < arrCams.size(); i++)
				{
					oc1 = arrCams.getObject(i);		
					
					final VideoCameraDef cam = result.getOrAddSurvey(surveyID).addCamera();
					
					setCameraDef(oc1, cam);
				}
			}
		}
		
		// These go through the same toClassSystem that parseClassFile uses for a standalone file.
		final JSONArrayFacade arrClassDefs = json.getArray("classdefinitions");
		
		if(arrClassDefs != null)
		{
			for(int i = 0; i < arrClassDefs.size(); i++)
			{
				oc1 = arrClassDefs.getObject(i);
				
				final CountClassificationSystem cs = toClassSystem(oc1); 
				
				result.addClassificationSystem(cs);
			}
		}
	}	
	
	public void setCameraDef(final JSONObjectFacade oc1, final VideoCameraDef cam)
	{
		cam.uniqueID = oc1.getLong("id");
		// offset defaults to 0 when absent, while the other camera keys are read without defaults.
		cam.offsetSeconds = oc1.getInt("offset", 0);
		cam.latitude = oc1.getDouble("latitude");
		cam.longitude = oc1.getDouble("longitude");
		cam.direction.setDegrees(oc1.getDouble("direction"));
		
		cam.label = oc1.getString("label");
		cam.description = oc1.getString("description");
		
		//TODO: QC data
		cam.defaults.classSystemID = oc1.getLong("classrecid");
		
		JSONObjectFacade oc2;
		
		oc1.getObject("qc");
		
		// Like buttons, signals and labels, fileset is optional.
		final JSONArrayFacade arrFileset = oc1.getArray("fileset");
		
		// Each fileset entry becomes a VideoCameraFile that parseVideoCameraFile registers on this
		// camera.
		if(arrFileset != null)
		for(int j = 0; j < arrFileset.size(); j++)
		{
			oc2 = arrFileset.getObject(j);
			
			parseVideoCameraFile(oc2, cam);
		}
		
		JSONArrayFacade arrButtons = oc1.getArray("buttons");
		
		if(arrButtons != null)
		{
			for(int j = 0; j < arrButtons.size(); j++)
			{
				final VideoProjectData.VideoAnalysisButton btn = toButton(arrButtons.getObject(j));
				
				cam.addButton(btn);
			}
		}
		
		final JSONArrayFacade arrSignals = oc1.getArray("signals");
		
		if(arrSignals != null)
		{
			for(int j = 0; j < arrSignals.size(); j++)
			{
				final VideoProjectData.VideoAnalysisSignal sig = toSignal(arrSignals.getObject(j));
				
				cam.addSignal(sig);
			}
		}
		
		final JSONArrayFacade arrLabels = oc1.getArray("labels");
		
		if(arrLabels != null)
		{
			for(int j = 0; j < arrLabels.size(); j++)
			{
				final VideoProjectData.VideoAnalysisScreenLabel label = toScreenLabel(arrLabels.getObject(j));
				
				cam.addScreenLabel(label);
			}
		}
	}
	
	/**
	 * One analyzed-file JSON is added to cam exactly as a fileset entry inside setCameraDef would
	 * be.
	 */
	public VideoCameraFile parseAnalyzedFileData(final File analyzedFileData, final VideoCameraDef cam) throws Exception
	{
		final JSONObjectFacade oc2 = toObject(analyzedFileData);
		
		return parseVideoCameraFile(oc2, cam);
	}
	
	private VideoCameraFile parseVideoCameraFile(final JSONObjectFacade oc2, final VideoCameraDef cam) 
	{
		// The file is added to the camera before its fields are set, so it stays on the camera
		// even if a later read throws.
		final VideoCameraFile fil = cam.addFile(oc2.getString("name"));
		fil.size = oc2.getLong("size", 0);
		fil.setDurationSeconds(oc2.getInt("duration", 0));
		fil.label = oc2.getString("label");
		
		// The starttime ISO string is tried first, and a result of 0 sends control to the
		// structured start object below.
		fil.date = tz.getISODate(oc2, "starttime", 0);

		if(fil.date == 0)
		{
			final JSONObjectFacade oc4 = oc2.getObject("start");
			
			if(oc4 != null)
			{
				// JSON months count from 1 and Calendar months from 0, so month 3 becomes 2
				// (March). The minute is set separately because newCalendar only goes as far as
				// the hour.
				final GregorianCalendar start = TimeAndDateUtils.newCalendar
						(tz, oc4.getInt("year"), oc4.getInt("month") - 1, oc4.getInt("day"), oc4.getInt("hour"));
				start.set(Calendar.MINUTE, oc4.getInt("minute"));
				fil.date = start.getTimeInMillis();
			}
		}
		fil.lastEditTime = tz.getISODate(oc2, "lastedited", 0);
		
		final JSONObjectFacade oc3 = oc2.getObject("analysis");
		
		if(oc3 != null)
		{
			fil.analysis.analystName = oc3.getString("name");
			fil.analysis.costCents = oc3.getInt("costcents", 0);
			fil.analysis.invoiceID = oc3.getString("invoiceid");
			fil.analysis.assignedAt = tz.getISODate(oc3, "assigned", 0);
			fil.analysis.completedAt = tz.getISODate(oc3, "completed", 0);
			fil.analysis.vehicles = oc3.getInt("vehicles", 0);
			// A default of -1 keeps a missing timetaken apart from a real value of 0 seconds.
			fil.analysis.timeTakenSec = oc3.getInt("timetaken", -1);
			if(oc3.getBoolean("donotassign", false))
				fil.analysis.setDoNotAssign();
		}
		return fil;
	}
	
	public CountClassificationSystem parseClassFile(final File f) throws Exception
	{
		final JSONObjectFacade obj = toObject(f);
		
		return toClassSystem(obj);
	}
	
	public CountClassificationSystem toClassSystem(final JSONObjectFacade json)
	{
		final CountClassificationSystem result = new CountClassificationSystem();
		
		result.domain = json.getString("domain");
		result.name = json.getString("name");
		result.description = json.getString("description");
		result.organization = json.getString("organization");
		result.scale = json.getString("scale");
		result.units = json.getString("units");
		
		final JSONArrayFacade cats = json.getArray("categories");
		
		if(cats != null)
			for(int i = 0; i < cats.size(); i++)
			{
				final JSONObjectFacade cat = cats.getObject(i);
				
				result.addCategory
				(
						 cat.getString("name"),
						 cat.getDouble("value"),
						 cat.getString("description")
				);
			}
		
		return result;
	}
		
	public VideoProjectData.VideoAnalysisButton parseButtonFile(final File f) throws Exception
	{
		final JSONObjectFacade obj = toObject(f);
		
		return toButton(obj);
	}
	
	public VideoProjectData.VideoAnalysisButton toButton(final JSONObjectFacade json)
	{
		final JSONObjectFacade click = json.getObject("click");
		
		int classcode = 0;
		
		if(click != null)
			classcode = click.getInt("classcode", 0);
		
		VideoProjectData.VideoAnalysisButton result = null;
		 
		// A click.classcode above 0 makes a single-class button (classcode 5 gives a
		// SingleClassTouchButton with classcode 5). A classcode of 0 or below, or a missing click
		// object, makes a ChannelTouchButton.
		if(classcode > 0)
		{
			final VideoProjectData.SingleClassTouchButton btn = new VideoProjectData.SingleClassTouchButton();
			btn.classcode = classcode;
			btn.channelID = json.getInt("channelid", 0);
			
			result = btn;
		}
		else
		{
			final VideoProjectData.ChannelTouchButton btn = new VideoProjectData.ChannelTouchButton();
			
			final JSONObjectFacade json_channel = json.getObject("channel");
			
			// A full channel object takes precedence, and without one only the channel ID is taken
			// from channelid.
			if(!parseChannelData(json_channel, btn.channel))
				btn.channel.ID = json.getInt("channelid");
			
			result = btn;
		}
		
		// The fields shared by both button kinds are set only after the button type has been
		// chosen.
		result.buttonID = json.getLong("id", 0); 
		toRecData(json, "name", result);
		
		if (click != null)
		{
			result.click_pausecode = click.getInt("pausecode");
			result.click_hotkey = click.getInt("hotkey");
		}
		
		final JSONObjectFacade ofArrow = json.getObject("arrow");
		
		if (ofArrow != null)
		{
			result.arrow.screenDirectionDegrees = ofArrow.getInt("screendirection", 0);
		}
		
		return result;
	}
	
	private boolean parseChannelData(final JSONObjectFacade json, final StationInfo.StationChannel result)
	{
		if(json == null)
			return false;
		
		// The JSON key here is channel_id, unlike the channelid used on the button itself.
		result.ID = json.getInt("channel_id");
		parseChannelDirData(json.getObject("from"), result.from);
		parseChannelDirData(json.getObject("to"), result.to);
		
		return true;
	}
	
	private void parseChannelDirData(final JSONObjectFacade json, final StationInfo.ChannelDirData result)
	{
		result.Dir = json.getInt("dir");
		result.Lane = json.getInt("lane");
		// usage is optional, and when reading it fails Usage keeps whatever value it already had.
		try{
			result.Usage = json.getInt("usage");
		}catch(Exception ex){
			
		}
	}
	
	public VideoProjectData.VideoAnalysisSignal parseSignalFile(final File f) throws Exception
	{
		final JSONObjectFacade obj = toObject(f);
		
		return toSignal(obj);
	}
	
	public VideoProjectData.VideoAnalysisSignal toSignal(final JSONObjectFacade json)
	{
		final VideoProjectData.VideoAnalysisSignal result = new VideoProjectData.VideoAnalysisSignal();
		
		result.id = json.getString("id");
		toRecData(json, "name", result);
		
		return result;
	}
	
	public VideoProjectData.VideoAnalysisScreenLabel parseScreenLabelFile(final File f) throws Exception
	{
		final JSONObjectFacade obj = toObject(f);
		
		return toScreenLabel(obj);
	}
	
	public VideoProjectData.VideoAnalysisScreenLabel toScreenLabel(final JSONObjectFacade json)
	{
		final VideoProjectData.VideoAnalysisScreenLabel result = new VideoProjectData.VideoAnalysisScreenLabel();
		
		toRecData(json, "label", result);
		
		return result;
	}
	
	/**
	 * Buttons and signals take their label from "name" and screen labels from "label". The
	 * position, size and color keys are the same for all three.
	 */
	private void toRecData(final JSONObjectFacade json, final String labelField, final VideoProjectData.VideoAnalysisRectangularData result)
	{
		result.label = json.getString(labelField);
		result.topPx = json.getInt("top");
		result.leftPx = json.getInt("left");
		result.widthPx = json.getInt("width");
		result.heightPx = json.getInt("height");
		result.color = json.getString("color");
	}

	public DynamicForm toDynamicForm(final File f) throws Exception
	{
		final JSONObjectFacade obj = toObject(f);
		
		return toDynamicForm(obj);
	}
	
	public DynamicForm toDynamicForm(final JSONObjectFacade obj)
	{
		final DynamicForm result = new DynamicForm();
		
		try
		{
			// The form ID is optional, and when reading it fails the form keeps its own default
			// ID.
			result.setFormID(obj.getLong("formid"));
		}
		catch(Exception ex) {}
		
		result.title = obj.getString("title");
		result.projectID = obj.getLong("projectid");
		result.lastUpdate = tz.getISODate(obj, "lastupdate", 0);
		
		final JSONObjectFacade fields = obj.getObject("fields");
		// Fields are keyed "1", "2", and so on, and reading stops at the first missing key. With
		// keys 1, 2 and 4, only fields 1 and 2 are added.
		for(int i = 1; i < 1000; i++)
		{
			final JSONObjectFacade fieldData = fields.getObject(Integer.toString(i));
			
			if(fieldData == null)
				break;
			
			addDynamicFormField(fieldData, result);
		}
		
		final JSONObjectFacade fieldgroups = obj.getObject("fieldgroups");
		
		if(fieldgroups != null)
		{
			// Unlike fields, missing keys here are skipped rather than ending the loop. With keys
			// 1, 2 and 4, all three groups are added, and only keys 1 to 19 are checked.
			for(int i = 1; i < 20; i++)
			{
				final JSONObjectFacade fieldGroupData = fieldgroups.getObject(Integer.toString(i));
				
				if(fieldGroupData != null)
				{
					result.addFieldGroup(fieldGroupData.getString("label"));
				}
			}
		}
		return result;
	}
	
	public void addDynamicFormField(final JSONObjectFacade fieldData, final DynamicForm result)
	{
		// The name defaults to null when absent, and the label is read without a default.
		final DynamicFormField field = result.addField
				(fieldData.getString("name", null), fieldData.getString("label"));
		field.type = DynamicFormFieldType.fromString(fieldData.getString("type"));
		field.notNull = fieldData.getBoolean("required", false);
		// An order of -1 marks a field that gave no order.
		field.order = fieldData.getInt("order", -1);
		field.units = fieldData.getString("units");
		
		final JSONArrayFacade options = fieldData.getArray("options");
		// A field without an options array is complete at this point.
		if(options == null) return;
		
		for(int i = 0; i < options.size(); i++)
		{
			final JSONObjectFacade jof = options.getObject(i);
			field.addOption(jof.getString("label"), jof.getString("value"));
		}		
	}
}
