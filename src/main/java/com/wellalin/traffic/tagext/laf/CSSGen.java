/*
 * Builds a menu stylesheet and a main stylesheet for one user. It reads each template, swaps
 * placeholder tags for the user's values or fixed defaults, and writes the result to the output
 * folder. generateFromTemplate chooses the banner image and builds a map of tags to values for
 * each file, then passes each map to replaceTagsAndWrite, which loads the template with read. The
 * banner is the default stripes image, or comes from getBannerImageStateFlag when the user's
 * profile asks for the state flag.
 */
package com.wellalin.traffic.tagext.laf;

import bias.security.User;

import com.wellalin.traffic.Configuration_ProgramOptions;
import com.wellalin.traffic.TrafficServerLicense;
import com.wellalin.traffic.UserPreferences;
import com.wellalin.traffic.WimnetKeys;
import com.wellalin.traffic.WimnetWebHelper;
import com.ixnovia.io.StringTool;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;

/**
 * Generates the CSS files from templates, filling in the user's
 * presentation settings.
 */
public class CSSGen
{
	private String menu_winxpFile = "menu_winxp.css";
	private String ssFile = "stylesheet.css";



	public CSSGen() throws Exception
	{
	}

	//takes a template and a hashmap of user-specific settings, then writes the file.
	private void replaceTagsAndWrite(HashMap<String,String[]> data, File fromTemplateFilename, File toCSSFile, User user) throws Exception
	{

		// The whole template is held in memory as one string while the tags are replaced.
		String file = read(fromTemplateFilename);
		for (String key:data.keySet())
		{
			// Each map value holds the user's value at index 0 and a default at index 1; the
			// default is used only when the user's value is null. Tags not found in the template
			// are skipped.
			if (file.contains(key))
			{
				String[] user_and_default_values = data.get(key);
				if (user_and_default_values[0] != null)
				{
					file = StringTool.replaceAll(file, key, user_and_default_values[0]);
				}
				else
				{
					file = StringTool.replaceAll(file, key, user_and_default_values[1]);
				}
			}
		}

		// Creates or truncates the output file, and the finally block closes it even if printing
		// fails.
		PrintWriter pw = new PrintWriter(toCSSFile);

		try
		{
			pw.print(file);
			pw.flush(); //ensure that the data actually gets to the file
		}
		finally
		{
			pw.close();
		}
	}
        
        private String read(File f) throws IOException
        {
            StringBuilder sb = new StringBuilder();
            BufferedReader input =  new BufferedReader(new FileReader(f));

            try {
              String line = null; //not declared within while loop
              // Lines are rejoined with the platform line separator, so the output uses that
              // platform's line endings and always ends with a separator.
              while (( line = input.readLine()) != null){
                sb.append(line);
                sb.append(System.getProperty("line.separator"));
              }
            }
            finally {
              input.close();
            }
            return sb.toString();
        }

	/**
	 * Holds the banner image reference and the left offset in pixels for the banner title,
	 * starting with the default stripes image and a 15 px offset.
	 */
	public static class BannerImage
	{
		public String jpg = null;
		public int bannerTitleLeftSpace = 15;

		private BannerImage(int defaultStripesVersion)
		{
			jpg = StatusIcons.TRAFFICSERVER_STRIPES(defaultStripesVersion);
		}

		/**
		 * Builds a CSS background value. A reference starting with "http" is used as is; any other
		 * is prefixed with res_path, giving for example "url('<res_path>Flag_Texas.jpg')
		 * no-repeat".
		 */
		public String toUrl(String res_path)
		{
			StringBuilder result = new StringBuilder();
			result.append("url('");
			if (jpg.startsWith("http"))
			{
				result.append(jpg);
			}
			else
			{
				result.append(res_path);
				result.append(jpg);
			}
			result.append("') no-repeat");
			return result.toString();
		}

	}

	public static BannerImage getBannerImageStateFlag()
    {
    	return getBannerImageStateFlag(
    			WimnetWebHelper.getWimnetService().getLicense(),
    			WimnetWebHelper.getWimnetService().getConfiguration().getProgramOptions(),
    			WimnetWebHelper.getWimnetService().getCompatibility().getReleaseNumber()
    	);
    }

    /**
     * Resolves the state-flag banner in order of precedence. A configured image with its
     * configured offset wins outright. Otherwise, with hasFHWA, the offset comes from the options
     * and known state numbers pick a flag image and offset. Then, with hasAus and a state set, a
     * "logo_<state>.png" image with a 12 px offset overrides everything. If none apply, the
     * default stripes image is kept.
     */
    private static BannerImage getBannerImageStateFlag(TrafficServerLicense license, Configuration_ProgramOptions options,int tsVersion)
    {
		BannerImage result = new BannerImage(tsVersion);

		String img = options.getPresentationOptions().getStateFlagBannerImg();
		if (img != null && img.length() > 0)
		{
			result.jpg = img;
			result.bannerTitleLeftSpace = options.getPresentationOptions().getStateFlagBannerImgOffsetPx();
			return result;
		}


    	if (license.hasFHWA())
    	{
    		result.bannerTitleLeftSpace = options.getPresentationOptions().getStateFlagBannerImgOffsetPx();
    		// State numbers not listed keep the default image but use the configured offset.
    		switch(options.getStateAsInt())
    		{
    		case 4:  result.jpg="Flag_Arizona.jpg"; result.bannerTitleLeftSpace=20; break;
    		case 22: result.jpg="Flag_Louisiana.jpg"; result.bannerTitleLeftSpace=50; break;
    		case 27: result.jpg="Flag_Minnesota.jpg"; result.bannerTitleLeftSpace=50; break;
    		case 28: result.jpg="Flag_Mississippi.jpg"; result.bannerTitleLeftSpace=35; break;
    		case 33: result.jpg="Flag_NewHampshire.jpg"; result.bannerTitleLeftSpace=50; break;
    		case 48: result.jpg="Flag_Texas.jpg"; result.bannerTitleLeftSpace=35; break;
    		case 54: result.jpg="Flag_WestVirginia.jpg"; result.bannerTitleLeftSpace=35; break;
    		case 90: result.jpg="Flag_Saskatchewan.jpg"; result.bannerTitleLeftSpace=35;
    		}
    	}

    	if (license.hasAus())
    	{
    		String state = options.getState();
    		if (state != null)
    		{
    			state = state.toLowerCase();
    			// The state name is lowercased to form the file name, so "NSW" becomes
    			// "logo_nsw.png".
    			result.jpg = "logo_" + state + ".png";
				result.bannerTitleLeftSpace = 12;
    		}
    	}
    	return result;
    }


	public void generateFromTemplate(File CSSTemplateFolder, File pathToOutput, int tsVersion, User user) throws Exception
	{
		// No files are written without a user, since the preferences and profile come from it.
		if (user == null)
		{
			return;
		}

		File CSSOutput_1 = new File(pathToOutput, menu_winxpFile);
		File CSSOutput_2 = new File(pathToOutput, ssFile);

		//check that the files don't already exist
		if (CSSOutput_1.exists() && CSSOutput_2.exists())
		{
			// Generation is skipped only when both files exist; if just one is present, both are
			// regenerated.
			return;
		}

		//make sure the CSS directory exists
		CSSOutput_1.getParentFile().mkdirs();

		//decide on the banner image. If the user chose the state flag, get it;
		//otherwise, use the default header banner.
		String bannerImgKey = (String)user.getProfile().get("_bannerimage");
		BannerImage bannerImg= null;
		if (bannerImgKey != null && bannerImgKey.equals("stateflag"))
		{
			bannerImg = getBannerImageStateFlag();
		}
		else
		{
			bannerImg = new BannerImage(tsVersion);
		}


		UserPreferences userPrefs = new UserPreferences(user);

		HashMap<String,String[]> winXP_data = new HashMap<>();
		// Both entries are the same URL, so the banner tag is always replaced with the chosen
		// image.
		winXP_data.put("<BANNER_IMG>",new String[] {bannerImg.toUrl(WimnetKeys.RES_DIR),bannerImg.toUrl(WimnetKeys.RES_DIR)});
		winXP_data.put("<BANNER_FONTCOLOR>",new String[] {userPrefs.getColor_BannerFont(),"#000000"});
		// The offset is always set on the BannerImage, so the "15" default here is never used.
		winXP_data.put("<BANNER_TITLE_LEFT_SPACE>",new String[] {Integer.toString(bannerImg.bannerTitleLeftSpace),"15"});

		//now actually write the menu_winxp.css file
		replaceTagsAndWrite(
			winXP_data,
			new File(CSSTemplateFolder, menu_winxpFile),
			CSSOutput_1,
			user
		);

		//now that the first file has been generated, begin generating the second
		HashMap<String,String[]> ss_data = new HashMap<>();
		// Each default applies only when the matching UserPreferences getter returns null.
		ss_data.put("<tdtitlelecolor>",new String[] {userPrefs.getColor_TableHeader(),"#324d5b"});
		ss_data.put("<tdtitlelefontcolor>",new String[] {userPrefs.getColor_TableHeaderFont(),"#FFFFFF"});
		ss_data.put("<LINKCOLOR>",new String[] {userPrefs.getColor_Link(),"blue"});
		ss_data.put("<TABLE_CELLPADDING>",new String[]{Integer.toString(userPrefs.getTableCellPadding()),"4"});

		//write the file
		replaceTagsAndWrite(
			ss_data,
			new File(CSSTemplateFolder,ssFile),
			CSSOutput_2,
			user
		);
	}
}
