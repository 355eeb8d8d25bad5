/*
 * Parses one node of a tree of info pages from JSON, keeping the raw JSON text, its own fields,
 * the IDs of its children and the ID of its parent. fromJSON does all the work and the getters
 * return what it stored. convertList turns the collected child IDs into a primitive array.
 */
package com.allerio.android.config;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class InfoPageConfig {

    public static final String TYPE_PAGE    = "page";
    public static final String TYPE_LIST    = "list";
    public static final String TYPE_LINK    = "link";
    
    /**
     * Parent ID stored when the JSON has no parent object.
     */
    public static final long NONE= -1;
    
    private long          id;
    private long          parent;
    private String        json;
    private String        type;
    private int           noChildren;
    private String        name;
    private String        icon;
    private long[]        children;
    private String        url;
    private boolean       isSecure;
    
    public InfoPageConfig(JSONObject json) {
        fromJSON(json);
    }
    
    public void fromJSON(JSONObject json) {
        this.json       = json.toString();
        id              = json.optLong("id");
        name            = BaseConfig.optString(json, "name");
        type            = BaseConfig.optString(json, "type");
        icon            = BaseConfig.optString(json, "icon");
        // Read from its own key, not counted from the children array, so it can differ from
        // getChildren().length.
        noChildren      = json.optInt("noChildren");
        url             = BaseConfig.optString(json, "url");
        isSecure        = json.optBoolean("isSecure", false);
        
        ArrayList<Long> childIds = new ArrayList<Long>();
        JSONArray children = json.optJSONArray("children");
        
        if (children != null) {
            // Elements that are not objects are skipped, and an object with no id adds 0. For
            // [{"id":5},"x",{"id":7}] the result is {5, 7}.
            for (int i = 0; i < children.length(); i++) {
                JSONObject config = children.optJSONObject(i);
                if (config != null) {
                    childIds.add(config.optLong("id"));
                }
            }
        }
        this.children = convertList(childIds);
        
        JSONObject p = json.optJSONObject("parent");
        if (p != null) {
            // A parent object without an id yields 0, not NONE.
            parent = p.optLong("id");
        } else {
            parent = NONE;
        }
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getJSON() {
        return json;
    }

    public String getType() {
        return type;
    }

    public String getIcon() {
        return icon;
    }

    public long[] getChildren() {
        return children;
    }

    public int getNoChildren() {
        return noChildren;
    }

    public long getParent() {
        return parent;
    }

    public String getUrl() {
        return url;
    }

    public boolean isSecure() {
        return isSecure;
    }

    
    
    /**
     * Copies the values in iteration order. An empty list gives an empty array, and a null element
     * throws a NullPointerException when unboxed.
     */
    public static long[] convertList(List<Long> list) {
        long[] ret = new long[list.size()];
        Iterator<Long> iterator = list.iterator();
        for (int i = 0; i < ret.length; i++)
        {
            ret[i] = iterator.next().longValue();
        }
        return ret;
    }
    
    
}
