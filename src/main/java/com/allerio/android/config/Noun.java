/*
 * Holds the articled, plural and singular forms of one term, built either from a JSON object or
 * from three strings. Only the JSON constructor runs the forms through StringUtils.titleCase, and
 * only the non-null ones.
 */
package com.allerio.android.config;

import com.allerio.android.utils.StringUtils;

import org.json.JSONObject;

/**
 * Class for encapsulating terminology.
 */
public class Noun {

    /**
     * Three form selectors numbered 0 to 2. Nothing in this class reads them.
     */
    public static final int TYPE_SINGULAR = 0;
    public static final int TYPE_PLURAL = 1;
    public static final int TYPE_ARTICLED = 2;

    /**
     * Term keys. This class does not look them up itself.
     */
    public static final String KEY_VENUE = "venue";
    public static final String KEY_SESSIONS = "sessions";
    public static final String KEY_SUBSESSIONS = "subsessions";
    public static final String KEY_KEYSPEAKERS = "keyspeakers";
    public static final String KEY_SPEAKERS = "speakers";
    public static final String KEY_CHAIRS = "chairs";
    public static final String KEY_COCHAIRS = "cochairs";
    public static final String KEY_TRACKS = "tracks";
    public static final String KEY_EXHIBITORS = "exhibitors";
    public static final String KEY_FLOORPLANS = "floorplans";
    public static final String KEY_STATICMAPS = "staticmaps";
    public static final String KEY_STANDS = "stands";
    public static final String KEY_PRODUCTS = "products";
    public static final String KEY_VISITORS = "visitors";

    private String articled;
    private String plural;
    private String singular;

    public Noun(JSONObject json) {
        articled = BaseConfig.optString(json, "articled");
        if (articled != null) articled = StringUtils.titleCase(articled);

        plural = BaseConfig.optString(json, "plural");
        if (plural != null)   plural = StringUtils.titleCase(plural);

        singular = BaseConfig.optString(json, "singular");
        if (singular != null) singular = StringUtils.titleCase(singular);
    }

    /**
     * Stores the three strings exactly as given, with no title-casing and no null checks, so the
     * caller decides the case.
     */
    public Noun(String articled,
                String plural,
                String singular) {
        this.articled = articled;
        this.plural   = plural;
        this.singular = singular;
    }


    public String getArticled() {
        return articled;
    }

    public String getPlural() {
        return plural;
    }

    public String getSingular() {
        return singular;
    }

}
