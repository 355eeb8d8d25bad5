/*
 * Turns one app-config JSON object into typed settings and then into navigation entries. fromJSON
 * reads the setup, artwork, design, widgets and labels sections into fields and per-widget config
 * objects, which the getters expose. getModule, getModules and getInfoModule turn widget links and
 * info pages into AlleRioModule entries, each carrying an icon resource and an Intent, and recurse
 * through nested lists via getNavIntent. The static getLocalConfigJSON and updateRemoteConfig keep
 * the raw JSON text under the CONFIG_PREFS key of the default shared preferences; a caller loads
 * that text, wraps it in a JSONObject and passes it to the constructor. The info pages gathered
 * during fromJSON are the shared state that the module builders resolve ids against.
 */
package com.allerio.android.config;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.allerio.android.R;
import com.allerio.android.activities.CalendarTabsActivity;
import com.allerio.android.activities.DashboardGridActivity;
import com.allerio.android.activities.DashboardTabsActivity;
import com.allerio.android.activities.ExhibitorListActivity;
import com.allerio.android.activities.ExhibitorTabsActivity;
import com.allerio.android.activities.FindPeopleTabActivity;
import com.allerio.android.activities.HTMLDetailsActivity;
import com.allerio.android.activities.InboxTabActivity;
import com.allerio.android.activities.MapLandingActivity;
import com.allerio.android.activities.NavigationListActivity;
import com.allerio.android.activities.NewsBlogActivity;
import com.allerio.android.activities.PreferencesActivity;
import com.allerio.android.activities.ProductTabsActivity;
import com.allerio.android.activities.SocialTabsActivity;
import com.allerio.android.activities.SpeakerListActivity;
import com.allerio.android.activities.TwitterActivity;
import com.allerio.android.net.Network;
import com.allerio.android.social.FlickrPhotosetListActivity;
import com.allerio.android.social.YouTubeListActivity;
import com.allerio.android.utils.SharedPreferencesCompat;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

/**
 * Provides access to all configuration data derived from an App Config JSON object.
 * 
 */
public class AppConfig {

    /**
     * Used as a key inside the default shared preferences, not as a preferences file name;
     * getLocalConfigJSON reads the whole config text from it, and both it and updateRemoteConfig
     * write to it.
     */
    public static final String CONFIG_PREFS = "app_config";
    /**
     * Layout names compared against dashboard and link layout strings: TYPE_GRID selects the grid
     * home activity and the grid icon lookup, TYPE_TABS selects tab icons and in-app remote pages,
     * and any other value falls to list icons.
     */
    public static final String TYPE_LIST = "list";
    public static final String TYPE_TABS = "tabs";
    public static final String TYPE_GRID = "grid";

    /**
     * Icon set names matched by getPrimaryIconSetColour; only the plain colour names there get a
     * colour of their own, so the bg_ names resolve to the white colour like any unknown name.
     */
    private static final String ICON_SET_WHITE = "white";
	private static final String ICON_SET_BLUE = "blue";
	private static final String ICON_SET_RED = "red";
	private static final String ICON_SET_BLACK = "black";
	private static final String ICON_SET_BG_BLUE = "bg_blue";
	private static final String ICON_SET_BG_GREY = "bg_grey";
	private static final String ICON_SET_BG_CYAN = "bg_cyan";
	private static final String ICON_SET_BG_NAVY = "bg_navy";

	private static final String ICON_SET_ORANGE = "orange";
	private static final String ICON_SET_PURPLE = "purple";
	private static final String ICON_SET_LIME = "lime";
	private static final String ICON_SET_SILVER = "silver";
	private static final String ICON_SET_GREEN = "green";
	
    /**
     * Read through optInt, so it holds an int value widened to long and is 0 when appId is
     * missing.
     */
    private long namespace;
    
    private String eventName;
    private String eventNameId;
    private String eventNameShort;
    /**
     * This initial zone stays only when the setup section is absent; otherwise fromJSON passes the
     * same zone as the fallback for a missing timeZone.
     */
    private String eventTimeZone = "Europe/London";
    private String feedbackEmail;
    
    private String urbanAirshipMasterSecret;
    private String urbanAirshipAppSecret;
    private String urbanAirshipKey;
    private String gaAccount;

    private String flurryAccount;
    
    /**
     * These three keep their initial values when setup is missing; with setup present, optBoolean
     * supplies false, false and true for absent keys.
     */
    private boolean isSecureApp = false;
    private boolean isSecureFavourites = false;
    private boolean isFavouritesEnabled = true;
    
    private DashboardConfig dashboard;
    private MyInboxConfig myInbox;

    private NewsConfig news;

    private BaseConfig myEvent;
    
    private NewsSocialConfig newsAndSocial;

    private BaseConfig myFavouriteExhibitors;
    private BaseConfig myAgenda;
    private BaseConfig myFavouriteSpeakers;
    private BaseConfig settings;

    private FlickrConfig flickr;
    private TwitterConfig twitter;
    private YouTubeConfig youtube;

    private ProductConfig products;

    private ExhibitorConfig exhibitors;

    private ScheduleConfig schedule;

    private SpeakerConfig speakers;

    private MappingConfig mapping;

    private FindPeopleConfig findPeople;
    
    private ColourConfig navBarColour;
    private ColourConfig backgroundColour;
    /**
     * The has... flags change only when the matching artwork object exists, and the URL fields
     * beside them are read whether or not the flag becomes true.
     */
    private boolean hasNavBarLogoArtwork = false;
    private String navBarLogoUrl_high;
    private String navBarLogoUrl_medium;
    private boolean hasDashboardBackgroundArtwork = false;
    private String dashboardBackgroundUrl_high;
    private String dashboardBackgroundUrl_high_long;
    private String dashboardBackgroundUrl_medium;
    private String primaryIconSet;
    
    private String defaultNewsThumbnailUrl_high;
    private String defaultNewsThumbnailUrl_medium;

    
    /**
     * labels and nouns are replaced with fresh maps on every fromJSON call, as is infoPages.
     */
    private HashMap<String, String> labels;
    private HashMap<String, Noun> nouns;

    /**
     * Info pages keyed by id, merged from the dashboard, myevent and newssocial widgets;
     * getInfoPage and the module builders resolve every info link and child id against this map.
     */
    private HashMap<Long, InfoPageConfig> infoPages;

    /**
     * All parsing happens in fromJSON, so a constructed instance already holds every section the
     * JSON contained.
     */
    public AppConfig(JSONObject appJSON) {
        fromJSON(appJSON);
    }

    
    /**
     * Each section is read only when present, and an absent section leaves its fields untouched.
     * Calling this again on an existing instance therefore keeps values from the earlier JSON for
     * missing setup, artwork, design, widgets and products entries, while labels, nouns and
     * infoPages are always rebuilt. Without a widgets section every widget config stays null, and
     * getHomeActivityIntent dereferences dashboard.
     */
    public void fromJSON(JSONObject appJSON) {
        namespace = appJSON.optInt("appId");
        eventName = appJSON.optString("title");
        eventNameShort = BaseConfig.optString(appJSON, "shortName");
        eventNameId = BaseConfig.optString(appJSON, "name");


        // setup section
        JSONObject o = appJSON.optJSONObject("setup");
        // optJSONObject returns null both for a missing key and for a non-object value, so either
        // case skips the whole section.
        if(o != null) {
            eventTimeZone = BaseConfig.optString(o, "timeZone", "Europe/London");
            
            urbanAirshipMasterSecret = BaseConfig.optString(o, "urbanAirshipMasterSecret");
            urbanAirshipAppSecret = BaseConfig.optString(o, "urbanAirshipAppSecret");
            urbanAirshipKey = BaseConfig.optString(o, "urbanAirshipKey");
            gaAccount = BaseConfig.optString(o, "gaAccount");
            
            // The literal text "null" is the fallback both here and in getFlurryAccount, so
            // callers compare against that string rather than against a null reference.
            flurryAccount = BaseConfig.optString(o, "flurryAccountAndroid", "null");

            isSecureApp = o.optBoolean("isSecureApp", false);
            isSecureFavourites = o.optBoolean("isSecureFavourites", false);
            
            // A fixed fallback address is used when setup lacks feedbackEmail.
            feedbackEmail = BaseConfig.optString(o, "feedbackEmail", "feedback@events.example");

            isFavouritesEnabled = o.optBoolean("isFavouritesEnabled", true);
        }
        

        // artwork section
        o = appJSON.optJSONObject("artwork");
        if(o != null) {
            
            // dashboard background
            JSONObject bgArtwork = o.optJSONObject("dashboardBackground");
            if(bgArtwork != null) {
                JSONObject mdpiArtworkSizes = bgArtwork.optJSONObject("androidMDPI");
                JSONObject hdpiArtworkSizes = bgArtwork.optJSONObject("androidHDPI");
                JSONObject lhdpiArtworkSizes = bgArtwork.optJSONObject("androidLHDPI");
                // Background artwork counts as present when any one of the three density objects
                // exists; for example, a lone androidHDPI object still sets the flag to true.
                if(mdpiArtworkSizes != null || hdpiArtworkSizes != null || lhdpiArtworkSizes != null) {
                    hasDashboardBackgroundArtwork = true;
                } else {
                    hasDashboardBackgroundArtwork = false;
                }
                
                dashboardBackgroundUrl_high = BaseConfig.optString(bgArtwork, "androidHDPIUrl");
                dashboardBackgroundUrl_high_long = BaseConfig.optString(bgArtwork, "androidLHDPIUrl");
                dashboardBackgroundUrl_medium = BaseConfig.optString(bgArtwork, "androidMDPIUrl");
            }
            
            // navbar logo
            JSONObject nbLogo = o.optJSONObject("navBarLogo");
            if(nbLogo != null) {
                JSONObject mdpiArtworkSizes = nbLogo.optJSONObject("androidMDPI");
                JSONObject hdpiArtworkSizes = nbLogo.optJSONObject("androidHDPI");
                // The navbar logo has only two density variants, so an androidLHDPI object here
                // does not affect the flag.
                if(mdpiArtworkSizes != null || hdpiArtworkSizes != null) {
                    hasNavBarLogoArtwork = true;
                } else {
                    hasNavBarLogoArtwork = false;
                }
                
                navBarLogoUrl_high = BaseConfig.optString(nbLogo, "androidHDPIUrl");
                navBarLogoUrl_medium = BaseConfig.optString(nbLogo, "androidMDPIUrl");
            }

            // default newsfeed thumbnail
            JSONObject newsThumb = o.optJSONObject("defaultNewsThumbnail");
            if(newsThumb != null) {
                defaultNewsThumbnailUrl_high = BaseConfig.optString(newsThumb, "androidHDPIUrl");
                defaultNewsThumbnailUrl_medium = BaseConfig.optString(newsThumb, "androidMDPIUrl");
            }
        }
        

        // design section
        o = appJSON.optJSONObject("design");
        if(o != null) {
            // ColourConfig parses its colour in its constructor, so a colour string that
            // Color.parseColor cannot read throws IllegalArgumentException out of fromJSON.
            navBarColour = new ColourConfig(o.optJSONObject("navBarColour"));
            backgroundColour = new ColourConfig(o.optJSONObject("backgroundColour"));
            primaryIconSet = BaseConfig.optString(o, "primaryIconSet");
        }
        
        // Created before the widgets check, so getInfoPage returns null rather than failing when
        // there is no widgets section.
        infoPages = new HashMap<Long, InfoPageConfig>();

        // widgets section
        o = appJSON.optJSONObject("widgets");
        if(o != null) {
            // Every widget except products is constructed even when its key is missing, in which
            // case a null object is passed to its constructor.
            dashboard = new DashboardConfig(o.optJSONObject("dashboard"));

            news = new NewsConfig(o.optJSONObject("news"));

            flickr = new FlickrConfig(o.optJSONObject("flickr"));
            youtube = new YouTubeConfig(o.optJSONObject("youtube"));
            twitter = new TwitterConfig(o.optJSONObject("twitter"));
            exhibitors = new ExhibitorConfig(o.optJSONObject("exhibitors"));
            schedule = new ScheduleConfig(o.optJSONObject("schedule"));
            speakers = new SpeakerConfig(o.optJSONObject("speakers"));
            mapping = new MappingConfig(o.optJSONObject("mapping"));
            // The plain BaseConfig widgets take their JSON key as the first argument, matching the
            // link type strings that getModule compares against.
            myEvent = new BaseConfig("myevent", o.optJSONObject("myevent"));
            newsAndSocial = new NewsSocialConfig(o.optJSONObject("newssocial"));
            myFavouriteExhibitors = new BaseConfig("myfavouriteexhibitors", o.optJSONObject("myfavouriteexhibitors"));
            myAgenda = new BaseConfig("myagenda", o.optJSONObject("myagenda"));
            myInbox = new MyInboxConfig(o.optJSONObject("myinbox"));
            myFavouriteSpeakers = new BaseConfig("myfavouritespeakers", o.optJSONObject("myfavouritespeakers"));
            settings = new BaseConfig("mysettings", o.optJSONObject("mysettings"));
            findPeople = new FindPeopleConfig(o.optJSONObject("findpeople"));
            
			// the products widget is optional
			if (o.optJSONObject("products") != null) {
				// Left untouched when absent, so on a first parse getProducts returns null and
				// callers must check for it.
				products = new ProductConfig(o.optJSONObject("products"));
			}
            	
            // Later putAll calls overwrite earlier ones, so an id present in both dashboard and
            // newssocial resolves to the newssocial page.
            infoPages.putAll(dashboard.getWidgetInfoPages());
            infoPages.putAll(myEvent.getWidgetInfoPages());
            infoPages.putAll(newsAndSocial.getWidgetInfoPages());
        }


        // labels section
        labels = new HashMap<String, String>();
        o = appJSON.optJSONObject("labels");
        if(o != null) {
            // Every key is copied, including noun keys, whose object values optString turns into
            // their JSON text.
            Iterator<?> keys = o.keys();
            while( keys.hasNext() ){
                String key = (String)keys.next();
                String newName = o.optString(key);
                labels.put(key, newName);
            }
        }

        // nouns
        nouns = new HashMap<String, Noun>();
        // o still refers to the labels object, so nouns come from the same section as labels.
        if (o != null) {
            Iterator<?> keys = o.keys();
            while (keys.hasNext()) {
                String key = (String) keys.next();
                // Example: the key nounSpeaker becomes speaker after dropping the four-character
                // prefix and lowercasing; a noun key whose value is not an object is skipped.
                if (key.startsWith("noun")) {
                    String newKey = key.substring(4);
                    newKey = newKey.toLowerCase();
                    JSONObject currNounRaw = o.optJSONObject(key);
                    if (currNounRaw != null) {
                        Noun currNoun = new Noun(currNounRaw);
                        nouns.put(newKey, currNoun);
                    }
                }
            }
        }
    }


    // GETTERS
    public String getEventName() {
        return eventName;
    }
    
    public String getEventNameId() {
        return eventNameId;
    }

    /**
     * @return The namespace (app id) of the event currently being used.
     */
    public long getNamespace() {
        return namespace;
    }

    public String getEventNameShort() {
        return eventNameShort;
    }

    public String getEventTimeZone() {
        return eventTimeZone;
    }
    
    public String getFeedbackEmail() {
        return feedbackEmail;
    }

    public String getUrbanAirshipMasterSecret() {
        return urbanAirshipMasterSecret;
    }
    
    public String getUrbanAirshipKey() { return urbanAirshipKey; }
    
    public String getUrbanAirshipAppSecret() {
        return urbanAirshipAppSecret;
    }
    
    public String getGaAccount() {
        return gaAccount;
    }
    
    /**
     * Returns the string "null" when the field was never set, for example when setup was missing.
     */
    public String getFlurryAccount() {
        return flurryAccount == null ? "null" : flurryAccount;
    }

    public ColourConfig getNavBarColour() {
        return navBarColour;
    }
    
    /**
     *  @return true if the SDK should force the user to log in before using
     * any functionality at all.
     */
    public boolean isSecureApp() {
        return isSecureApp;
    }
    
    /**
     * @return true if the SDK should ask for authentication to access
     * functionality related to favourites
     */
    public boolean isSecureFavourites() {
        return isSecureFavourites;
    }
    
    /**
     * @return true if the favourites based functionality is enabled
     */
    public boolean isFavouritesEnabled() {
        return isFavouritesEnabled;
    }
    
    /**
     * @return Map of labels from config where key is the name of the label and value the new name.
     */
    public HashMap<String, String> getLabels() {
        // Returns the internal map itself, so changes made by a caller show up in later reads.
        return labels;
    }

    public ColourConfig getBackgroundColour() {
        return backgroundColour;
    }
    
    public String getPrimaryIconSet() {
    	return primaryIconSet;
    }
    
    
    /**
     * highRes selects the HDPI URL; either URL may be null when defaultNewsThumbnail was absent.
     */
    public String getDefaultNewsThumbnailUrl(boolean highRes) {
        if(highRes) {
            return defaultNewsThumbnailUrl_high;
        } else {
            return defaultNewsThumbnailUrl_medium;
        }
    }
    
    public DashboardConfig getDashboard() {
        return dashboard;
    }

    public NewsConfig getNews() {
        return news;
    }

    public BaseConfig getMyEvent() {
        return myEvent;
    }

    public NewsSocialConfig getNewsAndSocial() {
        return newsAndSocial;
    }

    public FlickrConfig getFlickr() {
        return flickr;
    }

    public TwitterConfig getTwitter() {
        return twitter;
    }

    public YouTubeConfig getYouTube() { return youtube; }

    /**
     * Null when the id was not gathered from the three widget sources or when there was no widgets
     * section.
     */
    public InfoPageConfig getInfoPage(long id) {
        return infoPages.get(id);
    }
    
    public ExhibitorConfig getExhibitors() {
        return exhibitors;
    }

    public ScheduleConfig getSchedule() {
        return schedule;
    }

    public SpeakerConfig getSpeakers() {
        return speakers;
    }

    public MappingConfig getMapping() {
        return mapping;
    }

    public BaseConfig getMyFavouriteExhibitors() {
        return myFavouriteExhibitors;
    }

    public BaseConfig getMyAgenda() {
        return myAgenda;
    }

    public MyInboxConfig getMyInbox() {
    	return myInbox;
    }
    
    public BaseConfig getMyFavouriteSpeakers() {
        return myFavouriteSpeakers;
    }
    
    public BaseConfig getSettings() {
        return settings;
    }
    
    /**
     * Null unless some parse found a products object in the widgets section.
     */
    public ProductConfig getProducts() {
        return products;
    }
	
	public FindPeopleConfig getFindPeople() {
		return findPeople;
	}
	

    /**
     * is there a navbar logo to be downloaded from config
     */
    public boolean hasNavBarLogoArtwork() {
        return hasNavBarLogoArtwork;
    }
    
    /**
     * is there a dashboard background to be downloaded from config
     */
    public boolean hasDashboardBackgroundArtwork() {
        return hasDashboardBackgroundArtwork;
    }
    
    /**
     * Retrieve the correctly sized dashboard background url
     * @param xdpi the screen density
     * @param isLHDPI whether the long high density variant is wanted
     */
    public String getDashboardBackground(float xdpi, boolean isLHDPI) {
        // The threshold is strictly greater than 1.0: a density of 1.5 picks the high URL (the
        // long variant when isLHDPI is set), exactly 1.0 picks the medium URL, and isLHDPI is
        // ignored on the medium branch.
        if(xdpi > 1.0f) {
            return isLHDPI ? dashboardBackgroundUrl_high_long : dashboardBackgroundUrl_high;
        } else {
            return dashboardBackgroundUrl_medium;
        }
    }
    
    
    /**
     * Retrieve the correctly sized navbar logo url
     * @param xdpi the screen density
     */
    public String getNavBarLogo(float xdpi) {
        // Uses the same strict threshold as the dashboard background, with no long variant.
        if(xdpi > 1.0f) {
            return navBarLogoUrl_high;
        } else {
            return navBarLogoUrl_medium;
        }
    }
    
    
    /**
     * Retrieve a renamed noun from the config. If no replacement is found
     * within the config then parameter nounId is returned.
     * 
     * @param nounId
     * @param type 0 singular, 1 plural, 2 articled
     */
    public String getNoun(String nounId, int type) {
        // The lookup is exact and nouns are stored in lowercase, so the id must be lowercase; for
        // example, "Speaker" finds nothing and is returned unchanged.
        Noun thisNoun = nouns.get(nounId);
        String payload = nounId;
        if(thisNoun != null) {
            // A type matching none of the three constants leaves payload as nounId.
            switch(type) {
                case Noun.TYPE_SINGULAR:
                    payload = thisNoun.getSingular();
                    break;
                case Noun.TYPE_PLURAL:
                    payload = thisNoun.getPlural();
                    break;
                case Noun.TYPE_ARTICLED:
                    payload = thisNoun.getArticled();
                    break;
            }
        }
        
        return payload;
    }
    
    
    /**
     * Convenience method to retrieve the home intent
     * regardless of the declared home type (DashboardGrid or DashboardTabs).
     */
    public Intent getHomeActivityIntent(Context context) {
        Intent newIntent;
        // Needs dashboard to be non-null, i.e. a widgets section; any layout other than grid,
        // including list, opens the tabs dashboard, and both branches mark the intent with
        // is_home.
        if(dashboard.getLayoutType().equals(TYPE_GRID)) {
            newIntent = new Intent(context, DashboardGridActivity.class);
            Bundle extras = new Bundle();
            extras.putBoolean("is_home", true);
            newIntent.putExtras(extras);
        } else {
            newIntent = new Intent(context, DashboardTabsActivity.class);
            Bundle extras = new Bundle();
            extras.putBoolean("is_home", true);
            newIntent.putExtras(extras);
        }
        
        return newIntent;
    }

    /**
     * Maps the given type to the correct drawable resource.
     *
     * @param iconRaw the icon type as defined in the app config
     *
     * @param layoutType the layout type "list" or "tabs"; grid icons take the overload with a
     * context
     *
     * @return The resource id within the project for the correct
     * drawable from the given layout type (grid or tabs).
     */
    public static int getIconDrawable(String iconRaw, String layoutType) {
        // Passes a null context and a null icon set, which the tab and list lookups below do not
        // use.
        return getIconDrawable(null, iconRaw, layoutType, null);
    }

    /**
     * Maps the given type to the correct drawable resource.
     *
     * @param context reads the packaged icon set's name for grid icons
     * @param iconRaw the icon type as defined in the app config
     * @param layoutType the layout type "grid" or "tabs"
     * @param config the icon set used for grid icons
     *
     * @return The resource id within the project for the correct
     * drawable from the given layout type (grid or tabs).
     */
    public static int getIconDrawable(Context context, String iconRaw, String layoutType, String config) {
    	// Fallback when no mapping is found: list_info for list and grid layouts, replaced by
    	// tab_info_selector for tabs.
    	int iconResource = R.drawable.list_info;

    	Integer customResource = null;
    	// Grid lookups depend on the context and icon set, while tabs and lists use static maps
    	// keyed by the raw icon name; a null or unrecognised layoutType uses the list map.
    	if(AppConfig.TYPE_GRID.equals(layoutType)) {
        	customResource = ImageResourceMaps.getGridIcon(context, config, iconRaw);
    	} else if(AppConfig.TYPE_TABS.equals(layoutType)) {
    		iconResource = R.drawable.tab_info_selector;
            customResource = ImageResourceMaps.TAB_ICONS.get(iconRaw);
        } else {
            customResource = ImageResourceMaps.LIST_ICONS.get(iconRaw);
        }

        // Unboxing happens only when the lookup found an entry, so an unknown icon keeps the
        // fallback.
        if(customResource != null) {
            iconResource = customResource;
        }

        return iconResource;
    }

	/**
	 * Obtain a colour int from resources by the primaryIconSet name.
	 * 
	 * @param icoSet the primaryIconSet name
	 * @return the colour
	 */
	public static int getPrimaryIconSetColour(Context context, String icoSet) {
		  // Each comparison calls equals on icoSet, so it must be non-null; for example, "silver"
		  // gives the silver colour, while "bg_blue" or any unknown name gives white.
		  return icoSet.equals(ICON_SET_BLACK) ? context.getResources().getColor(R.color.icon_set_black) :
			  icoSet.equals(ICON_SET_WHITE) ? context.getResources().getColor(R.color.icon_set_white) :
				  icoSet.equals(ICON_SET_RED) ? context.getResources().getColor(R.color.icon_set_red) :
					  icoSet.equals(ICON_SET_BLUE) ? context.getResources().getColor(R.color.icon_set_blue) :
						  icoSet.equals(ICON_SET_GREEN) ? context.getResources().getColor(R.color.icon_set_green) :
							  icoSet.equals(ICON_SET_LIME) ? context.getResources().getColor(R.color.icon_set_lime) :
								  icoSet.equals(ICON_SET_ORANGE) ? context.getResources().getColor(R.color.icon_set_orange) :
									  icoSet.equals(ICON_SET_PURPLE) ? context.getResources().getColor(R.color.icon_set_purple) :
										  icoSet.equals(ICON_SET_SILVER) ? context.getResources().getColor(R.color.icon_set_silver) :
											  context.getResources().getColor(R.color.icon_set_white);
	}
	
	
	/**
	 * Both overloads only ever add is_secure as true; a null or non-secure config leaves the key
	 * out, so an absent key is the only sign of a non-secure module.
	 */
	private void addSecurity(Context c, Bundle b, BaseConfig cfg) {
		if(cfg != null && cfg.isSecure()) {
			b.putBoolean("is_secure", true);
		}
	}
	
	/**
	 * Same rule for info pages, which have their own config type.
	 */
	private void addSecurity(Context c, Bundle b, InfoPageConfig cfg) {
		if(cfg != null && cfg.isSecure()) {
			b.putBoolean("is_secure", true);
		}
	}

    /**
     * Builds an AlleRioModule from a widget config object and infopage if link to an infopage
     * 
     * @param context
     * @param link
     * @param layoutType
     * @param iconSet
     */
    public AlleRioModule getModule(Context context, WidgetLink link, String layoutType, String iconSet) {
        // newIntent stays null only for an info link whose page id is missing from infoPages, and
        // the resulting module then carries a null intent.
        Intent newIntent = null;
        Bundle extras = new Bundle();
        // Every intent built in this method gets window_title from the link name, including the
        // myevent navigation intent.
        extras.putString("window_title", link.getName());
        
        BaseConfig cfg = null;

        // An info link that resolves returns getInfoModule's result directly, so the extras built
        // here are dropped in favour of those set there.
        if("info".equals(link.getType())) {
            InfoPageConfig info = getInfoPage(link.getInfoPage());
            if(info != null) {
                return getInfoModule(context, info, layoutType, iconSet);
            }
        }
        else if("speakers".equals(link.getType())) {
            newIntent = new Intent(context, SpeakerListActivity.class);
            cfg = speakers;
        }
        else if("schedule".equals(link.getType())) {
            newIntent = new Intent(context, CalendarTabsActivity.class);
            // display_mode is added only when the schedule widget prefers a list; otherwise no
            // display mode extra is sent.
            if(schedule.defaultToList()) {
            	extras.putInt("display_mode", CalendarTabsActivity.DISPLAY_MODE_LIST);
            }
            cfg = schedule;
        }
        else if("exhibitors".equals(link.getType())) {
            newIntent = new Intent(context, ExhibitorTabsActivity.class);
            cfg = exhibitors;
        }
        else if("myfavouriteexhibitors".equals(link.getType())) {
            // The favourite variants open the same activities as exhibitors, speakers and
            // schedule, but add is_favorite set to true.
            newIntent = new Intent(context, ExhibitorListActivity.class);
            extras.putBoolean("is_favorite", true);
            cfg = myFavouriteExhibitors;
        }
        else if("myfavouritespeakers".equals(link.getType())) {
            newIntent = new Intent(context, SpeakerListActivity.class);
            extras.putBoolean("is_favorite", true);
            cfg = myFavouriteSpeakers;
        }
        else if("myagenda".equals(link.getType())) {
            newIntent = new Intent(context, CalendarTabsActivity.class);
            extras.putBoolean("is_favorite", true);
            cfg = myAgenda;
        }
        else if("news".equals(link.getType()))   {
            newIntent = new Intent(context, NewsBlogActivity.class);
            cfg = news;
        }
        else if("mapping".equals(link.getType())) {
            newIntent = new Intent(context, MapLandingActivity.class);
            cfg = mapping;
        }
        else if("newssocial".equals(link.getType())) {
            newIntent = new Intent(context, SocialTabsActivity.class);
            cfg = newsAndSocial;
        }
        else if("twitter".equals(link.getType())) {
            newIntent = new Intent(context, TwitterActivity.class);
            cfg = twitter;
        }
        else if("flickr".equals(link.getType())) {
            newIntent = new Intent(context, FlickrPhotosetListActivity.class);
            cfg = flickr;
        }
        else if("youtube".equals(link.getType())) {
            newIntent = new Intent(context, YouTubeListActivity.class);
            cfg = youtube;
        }
        else if("myinbox".equals(link.getType())) {
            newIntent = new Intent(context, InboxTabActivity.class);
            cfg = myInbox;
        }
        else if("mysettings".equals(link.getType())) {
        	newIntent = new Intent(context, PreferencesActivity.class);
            cfg = settings;
        }
        else if("myevent".equals(link.getType())) {
            // Child modules are built eagerly in list layout with no icon set, then handed to
            // NavigationListActivity as a parcelable list.
            ArrayList<AlleRioModule> children = getModules(context, myEvent.getWidgets(), TYPE_LIST);
            newIntent = getNavIntent(context, children, link.getName());
            cfg = myEvent;
        }
        else if("findpeople".equals(link.getType())) {
        	newIntent = new Intent(context, FindPeopleTabActivity.class);
            cfg = findPeople;
        }
        else if("products".equals(link.getType())) {
			newIntent = new Intent(context, ProductTabsActivity.class);
        	cfg = products;
		}
        else {
            // An unknown link type gets an Intent with no component or action; it still carries
            // window_title, and because cfg stays null it gets no security flag.
            newIntent = new Intent();
        }
        
		if(newIntent != null) {
			// The security flag is added only after the intent is chosen; putExtras merges into
			// any extras the intent already has, such as those set by getNavIntent.
			addSecurity(context, extras, cfg);
			newIntent.putExtras(extras);
		}

        // The link name serves as both the title and the last constructor argument; the icon is
        // resolved with the full overload so grid icon sets apply.
        return new AlleRioModule(link.getName(), getIconDrawable(context, link.getIcon(), layoutType, iconSet), newIntent, link.getName());
    }

    
    public ArrayList<AlleRioModule> getModules(Context context, List<WidgetLink> links, String layoutType) {
        return getModules(context, links, layoutType, null);
    }


    /**
     * Produces one module per link, in order, including modules whose intent is null; iconSet is
     * passed through to the grid icon lookup.
     */
    public ArrayList<AlleRioModule> getModules(Context context, List<WidgetLink> links, String layoutType, String iconSet) {
        ArrayList<AlleRioModule> toReturn = new ArrayList<AlleRioModule>();

        for(int i=0; i < links.size(); i++) {
            AlleRioModule newModule = getModule(context, links.get(i), layoutType, iconSet);
            toReturn.add(newModule);
        }

        return toReturn;
    }
    

    public AlleRioModule getInfoModule(Context context, InfoPageConfig info, String layoutType, String iconSet) {
        Intent newIntent;
        // list builds navigation over the children, page opens local HTML by id, and any other
        // type is treated as a link: it opens inside HTMLDetailsActivity in tabs layout and
        // through ACTION_VIEW otherwise, and without a URL the intent is null. layoutType must be
        // non-null on the URL branch because equals is called on it.
        if("list".equals(info.getType())) {
            newIntent = getNavIntent(context, getInfoModules(context, info), info.getName());
        } else if("page".equals(info.getType())) {
            newIntent = getInfopageHTMLIntent(context, info.getId());
        } else {
            if(info.getUrl() != null) {
                if(layoutType.equals(AppConfig.TYPE_TABS)) {
                    newIntent = getInfopageRemoteURLIntent(context, info.getName(), info.getUrl());
                } else {
                    newIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(info.getUrl()));
                }
            } else {
                newIntent = null;
            }
        }
        
        if(newIntent != null) {
        	// getExtras returns a copy (or null for the ACTION_VIEW intent, which has none), so
        	// the flag only reaches the intent through the putExtras call below.
        	Bundle extras = newIntent.getExtras();
        	if(extras == null) {
        		extras = new Bundle();
        	}
        	addSecurity(context, extras, info);
        	newIntent.putExtras(extras);
        }

        return new AlleRioModule(info.getName(), getIconDrawable(context, info.getIcon(), layoutType, iconSet), newIntent, info.getName());
    }


    public ArrayList<AlleRioModule> getInfoModules(Context context, InfoPageConfig info) {
        ArrayList<AlleRioModule> toReturn = new ArrayList<AlleRioModule>();

        // Each child id must be present in infoPages; list children recursively build their own
        // navigation intents, so the chain of children must end rather than loop back.
        for(int i=0; i < info.getChildren().length; i++) {
            InfoPageConfig child = getInfoPage(info.getChildren()[i]);

            // Children are always built in list layout with no icon set, so a URL child opens
            // through ACTION_VIEW even when its parent sits in tabs.
            AlleRioModule newModule = getInfoModule(context, child, TYPE_LIST, null);
            toReturn.add(newModule);
        }

        return toReturn;
    }
    

    public static Intent getNavIntent(Context context, ArrayList<AlleRioModule> children, String windowTitle) {
        Bundle data = new Bundle();
        // The receiving list activity reads the modules under the key config; AlleRioModule must
        // be Parcelable for this call to compile.
        data.putParcelableArrayList("config", children);
        data.putString("window_title", windowTitle);

        Intent newIntent = new Intent(context, NavigationListActivity.class);
        newIntent.putExtras(data);
        
        return newIntent;
    }


    /**
     * The two HTMLDetailsActivity intents differ in their extras: this one carries only
     * infopage_id and no window_title, while the remote one carries window_title and remote_html.
     */
    public static Intent getInfopageHTMLIntent(Context context, long infopageId) {

        Intent newIntent = new Intent(context, HTMLDetailsActivity.class);
        Bundle data = new Bundle();
        data.putLong("infopage_id", infopageId);
        newIntent.putExtras(data);
        return newIntent;
    }


    public static Intent getInfopageRemoteURLIntent(Context context, String windowTitle, String url) {
        Intent newIntent = new Intent(context, HTMLDetailsActivity.class);
        Bundle data = new Bundle();
        data.putString("window_title", windowTitle);
        data.putString("remote_html", url);
        newIntent.putExtras(data);

        return newIntent;
    }
    
    
	/**
	 * The cached text takes priority: once it has been stored, by the first run of this method or
	 * by updateRemoteConfig, the raw resource is not read again. Returns null if reading fails.
	 */
	public static String getLocalConfigJSON(Context c) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(c);
        
        int resid = R.raw.config;

        String jsonRep = preferences.getString(CONFIG_PREFS, null);
        
        if(jsonRep == null) {
            // read config file into preferences
            try {
                // The resource is read as UTF-8 in 1024-character chunks appended to a
                // StringWriter, and the stream is closed in finally even if a read throws.
                InputStream stream = c.getResources().openRawResource(resid);
                if (stream != null) {
                    // convert stream to string
                    Writer writer = new StringWriter();
                    char[] buffer = new char[1024];
                    try {
                        Reader reader = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
                        int n;
                        while ((n = reader.read(buffer)) != -1) {
                            writer.write(buffer, 0, n);
                        }
                    } finally {
                        stream.close();
                    }
                    
                    jsonRep = writer.toString();
                    
                    // Push to preferences
                    SharedPreferences.Editor edit = preferences.edit();
                    edit.putString(CONFIG_PREFS, jsonRep);
                    // Storing the text makes later calls take the preferences branch.
                    SharedPreferencesCompat.apply(edit);
                    Log.i("AlleRio", "Config from file");
                }
                else {
                    Toast.makeText(c, "Problem opening the file", Toast.LENGTH_SHORT).show();
                }
            } catch(Throwable t) {
                // Any failure while reading ends here with a toast and a null return; nothing is
                // stored, so the next call tries the file again.
                Toast.makeText(c, "Exception: " + t.toString(), Toast.LENGTH_SHORT).show();
            }
        } else {
            Log.i("AlleRio", "Config from prefs");
        }
        
        return jsonRep;
	}
	

    public static boolean updateRemoteConfig(Context context, String mobileVersion) {
        // Delegates with an appId of -1.
        return updateRemoteConfig(context, -1, mobileVersion);
    }
    
	/**
	 * Returns true only when Network returned text, which then replaces the cached config without
	 * being parsed, so the next getLocalConfigJSON returns it. Existing AppConfig instances are
	 * not updated; a new one must be built from the fresh text. A null response leaves the cache
	 * as it was.
	 */
	public static boolean updateRemoteConfig(Context context, long appId, String mobileVersion) {
        boolean success = false;

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        Network net = new Network(context);
        String jsonRep = net.getRemoteConfigJSON(appId, mobileVersion);

        if(jsonRep != null) {
            success = true;
            SharedPreferences.Editor edit = preferences.edit();
            edit.putString(CONFIG_PREFS, jsonRep);
            SharedPreferencesCompat.apply(edit);
        }

        return success;
    }
	


    /**
     * Non-static inner class, so each instance needs an enclosing AppConfig; instances are created
     * in fromJSON for the navbar and background colours.
     */
    public class ColourConfig {

        private String colourHEX;
        /**
         * The initial true is always overwritten in the constructor, where optBoolean gives false
         * if whiteText is missing.
         */
        private boolean whiteText = true;

        private int colour;
        private int altColour;

        public ColourConfig(JSONObject o) {
            colourHEX = BaseConfig.optString(o, "colour");
            // Color.parseColor accepts forms such as #RRGGBB and #AARRGGBB and throws
            // IllegalArgumentException for text it cannot parse.
            colour = Color.parseColor(colourHEX);
            altColour = lighten(colour);

            whiteText = o.optBoolean("whiteText");
        }

        /**
         * Raises the HSV value by 20%: 0.5 becomes 0.6, while 0.9 becomes 1.08, which HSVToColor
         * pins to 1.0, so bright colours barely change. The result is fully opaque because the
         * HSVToColor(float[]) overload uses alpha 0xFF.
         */
        private int lighten(int col) {
            float hsv[] = new float[3];
            Color.colorToHSV(col, hsv);

            hsv[2] *= 1.2;

            return Color.HSVToColor(hsv);
        }

        public String getColourHEX() {
            return colourHEX;
        }

        public int getColour() {
            return colour;
        }

        public int getAltColour() {
            return altColour;
        }

        public boolean isWhiteText() {
            return whiteText;
        }

        public GradientDrawable getGradient() {
            // Builds a new drawable on each call, running from colour at the top to the lighter
            // altColour at the bottom.
            return new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] { colour, altColour });
        }
    }
	
}
