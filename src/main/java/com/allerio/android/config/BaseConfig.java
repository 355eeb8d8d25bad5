package com.allerio.android.config;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Contains the base configuration settings common to all sections
 * 
 */
public class BaseConfig
{
    public static final int SPONSOR_LINK_TYPE_NONE = 0;
    public static final int SPONSOR_LINK_TYPE_INFO = 1;
    public static final int SPONSOR_LINK_TYPE_EXHIBITOR = 2;


    private String title;
    private String type;
    
    private boolean isSecure;
    private ArrayList<WidgetLink> widgets;
    private boolean showSponsor;
    private int sponsorLinkType;
    private String sponsorBannerUrl;
    private long sponsorInfoPage;
    private long sponsorExhibitor;
    
    /**
     * Number of tabs shown before the overflow starts; with overflow, one slot holds the overflow
     * entry.
     */
    private static final int TAB_LIMIT = 4;
    protected int tabLimit;

    /**
     * Construct the config object
     * @param type The name of the section
     * @param object The JSON object with settings and widgets array
     */
    public BaseConfig(String type, JSONObject object)
    {
        this.type = type;
        // This runs before tabLimit is set, so fromJSONBase sees tabLimit as 0.
        fromJSONBase(object);
        
        tabLimit = TAB_LIMIT;
    }       
    
    /**
     * Pull the section's own settings out of the JSON; the sections that have any override it
     * @param object The JSON with the section's settings
     */
    public void fromJSON(JSONObject object)
    {
    }

    /**
     * Pull data out of the JSON
     * @param object The JSON with settings and widgets array
     */
    public void fromJSONBase(JSONObject object)
    {        
        // extract and store Widget links
        ArrayList<WidgetLink> widgets = new ArrayList<WidgetLink>();
        
        JSONArray ws = object.optJSONArray("widgets");
        if(ws != null)
        {
            // Entries that are not objects are skipped.
            for(int i = 0; i < ws.length(); i++)
            {
                JSONObject o = ws.optJSONObject(i);
                if(o != null)
                {
                    WidgetLink w = new WidgetLink(o);
                    widgets.add(w);
                }
            }
        }
        this.widgets = widgets;
        
        // get sponsor info
        JSONObject sponsor = object.optJSONObject("sponsor");
        // With no sponsor object the sponsor fields stay false, 0 and null.
        if(sponsor != null) {
            this.sponsorLinkType = sponsor.optInt("linkType");
            this.showSponsor = sponsor.optBoolean("showBanner");
            this.sponsorBannerUrl = optString(sponsor, "bannerUrl");
            JSONObject infoPage = sponsor.optJSONObject("infoPage");
            if(infoPage != null)
            {
                this.sponsorInfoPage = infoPage.optLong("id");
            }
            JSONObject exhibitor = sponsor.optJSONObject("exhibitor");
            if(exhibitor != null)
            {
                this.sponsorExhibitor = exhibitor.optLong("id");
            }
        }
        
        isSecure = object.optBoolean("isSecure", false);
        
        title = optString(object, "title");
    }
    
    /**
     * Get a hashmap of the infopages and their ids, from within this config.
     */
    public HashMap<Long, InfoPageConfig> getWidgetInfoPages(){
        HashMap<Long, InfoPageConfig> map = new HashMap<Long,InfoPageConfig>();
        for(WidgetLink w : widgets){
            if("info".equals(w.getType())){
                try {
                    // A widget without an infoPage adds nothing, because addInfoPages ignores
                    // null.
                    addInfoPages(new JSONObject(w.getJSON()).optJSONObject("infoPage"), map);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return map;
    }
    
    /**
     * Populate all child and current infoPages into the map.
     * @param object
     * @param map
     */
    private void addInfoPages(JSONObject object, HashMap<Long, InfoPageConfig> map){
        // Walks the page tree depth first; a later page with a duplicate id replaces the earlier
        // one.
        if(object != null){
            InfoPageConfig cfg = new InfoPageConfig(object);
            map.put(cfg.getId(), cfg);
            JSONArray children = object.optJSONArray("children");
            for(int i=0; children != null && i< children.length(); i++){
                addInfoPages(children.optJSONObject(i), map);
            }
        }
    }
    
    /**
     * This is the string which correspond to the section, and is used to 
     * lookup the corresponding dashboard and splash screen images.
     */
    public String getType()
    {
        return type;
    }

    public boolean isSponsorDisplayed() {
        return showSponsor;
    }
    
    public int getSponsorLinkType() {
        return sponsorLinkType;
    }

    public String getSponsorBannerUrl() {
        return sponsorBannerUrl;
    }

    public long getSponsorInfoPage() {
        return sponsorInfoPage;
    }

    public long getSponsorExhibitor() {
        return sponsorExhibitor;
    }


    public boolean isSecure() {
        return isSecure;
    }
    
    public String getTitle()
    {
        return title;
    }
    
    public ArrayList<WidgetLink> getWidgets()
    {
        return widgets;
    }
    
    public boolean requiresTabOverflow() {
        // Overflow is needed only when widgets outnumber tabLimit; with 5 widgets and a limit of
        // 4, tabs get widgets 0-2 and overflow gets 3-4.
        return widgets.size() > tabLimit;
    }
    
    public List<WidgetLink> getTabWidgets() {
        // The subList views are backed by widgets, so changing widgets invalidates them.
        return requiresTabOverflow() ? widgets.subList(0, tabLimit - 1) : widgets;
    }
    
    public List<WidgetLink> getTabOverflowWidgets() {
        // Returns null rather than an empty list when there is no overflow.
        return requiresTabOverflow() ? widgets.subList(tabLimit - 1, widgets.size()) : null;
    }
   
    
    /**
     * Null safe convert of JSON optString to String. Fields containing the
     * literal "null" are treated as null; a blank string is still returned as is.
     * @param o JSON Object field.
     * @param key Field name.
     * @param def Default String.
     * @return Processed JSON field as String, or default String.
     */
    public static String optString(JSONObject o, String key, String def)
    {
        String s = o.has(key) ? optString(o, key) : null;
        return (s != null) ? s : def;
    }
    
    /**
     * Null safe convert of JSON optString to String. Fields containing the
     * literal "null" are treated as null; a blank string is still returned as is.
     * @param o JSON Object field.
     * @param key Field name.
     * @return Processed JSON field as String, or null.
     */
    public static String optString(JSONObject o, String key)
    {
        String s = o.optString(key);
        if(s == null || s.equals("null"))
            s = null;
        return s;
    }

}
