/*
 * Parses news feeds from the "feeds" array of the JSON object passed to BaseConfig under the key
 * "news", building one Feed per element that is an object. Feed is an inner class, so each
 * instance belongs to a NewsConfig and reads strings through the optString that NewsConfig
 * inherits.
 */
package com.allerio.android.config;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class NewsConfig extends BaseConfig {
    
    private ArrayList<Feed> feeds;

    public NewsConfig(JSONObject json) {
        super("news", json);
        fromJSON(json);
    }

    @Override
    public void fromJSON(JSONObject json) {
        // Creates a new list on each call, so parsing again replaces the feeds instead of
        // appending to them. With no feeds array the list is empty, not null.
        feeds = new ArrayList<Feed>();
        JSONArray list = json.optJSONArray("feeds");
        if (list != null) {
            for (int i = 0; i < list.length(); i++) {
                JSONObject o = list.optJSONObject(i);
                if (o != null) {
                    Feed f = new Feed(o);
                    feeds.add(f);
                }
            }
        }
    }

    /**
     * Returns the stored list itself, so changes a caller makes show up in this config.
     */
    public ArrayList<Feed> getFeeds() {
        return feeds;
    }
    
    public class Feed {

        private String name;
        private String icon;
        private String articleGroupName;
        private boolean isRss;
        private String rssUrl;
        
        public Feed(JSONObject json) {
            name             = optString(json, "name");
            icon             = optString(json, "icon");
            isRss            = json.optBoolean("isRss");
            rssUrl           = optString(json, "rssUrl");
            // articleGroupName stays null when articleGroup is missing. isRss above reads false
            // when its key is missing.
            JSONObject group = json.optJSONObject("articleGroup");
            if (group != null) {
                articleGroupName = optString(group, "name"); 
            }
        }

        public String getName() {
            return name;
        }

        public String getIcon() {
            return icon;
        }

        public String getArticleGroupName() {
            return articleGroupName;
        }

        public boolean isRss() {
            return isRss;
        }

        public String getRssUrl() {
            return rssUrl;
        }

                
    }

}
