/*
 * Maps icon names to drawable resource IDs in two ways: two fixed tables keyed by the same 67
 * names, and a reflection lookup that builds a field name at run time. The tables hold constants
 * from the generated R class, so adding an icon means adding a drawable and a put line in each
 * table. getGridIcon needs a Context only to read the fallback icon-set name from string
 * resources. It always returns some drawable ID, ending at the default grid icon when neither name
 * it tries matches.
 */
package com.allerio.android.config;

import android.content.Context;
import android.util.Log;

import com.allerio.android.R;

import java.util.HashMap;
import java.util.Map;

public class ImageResourceMaps {
    // Map containing the drawable resources corresponding to each tab icon
    static final Map<String, Integer> TAB_ICONS = new HashMap<String, Integer>() {{

        // Built with double-brace initialization: an anonymous HashMap subclass whose instance
        // block runs these puts once, when the class loads. Each key maps to the
        // tab_<key>_selector drawable. The map is static final but still mutable, so a put
        // anywhere in the package changes it for every reader. Looking up an absent key returns
        // null, and unboxing that null into an int throws a NullPointerException.
        put("add",           R.drawable.tab_add_selector);
        put("agenda",        R.drawable.tab_agenda_selector);
        put("atoz1",         R.drawable.tab_atoz1_selector);
        put("atoz2",         R.drawable.tab_atoz2_selector);
        put("attendee",      R.drawable.tab_attendee_selector);
        put("breakout",      R.drawable.tab_breakout_selector);
        put("cityguide",     R.drawable.tab_cityguide_selector);
        put("contact",       R.drawable.tab_contact_selector);
        put("coupons",       R.drawable.tab_coupons_selector);
        put("discussions",   R.drawable.tab_discussions_selector);
        put("download",      R.drawable.tab_download_selector);
        put("exhibitor",     R.drawable.tab_exhibitor_selector);
        put("event",         R.drawable.tab_event_selector);
        put("facebook",      R.drawable.tab_facebook_selector);
        put("favexhibitor",  R.drawable.tab_favexhibitor_selector);
        put("favspeaker",    R.drawable.tab_favspeaker_selector);
        put("favourites",    R.drawable.tab_favourites_selector);
        put("faq",           R.drawable.tab_faq_selector);
        put("featured",      R.drawable.tab_featured_selector);
        put("feedback",      R.drawable.tab_feedback_selector);
        put("flag",          R.drawable.tab_flag_selector);
        put("floorplan",     R.drawable.tab_floorplan_selector);
        put("home",          R.drawable.tab_home_selector);
        put("info",          R.drawable.tab_info_selector);
        put("linkedin",      R.drawable.tab_linkedin_selector);
        put("maps",          R.drawable.tab_maps_selector);
        put("messages",      R.drawable.tab_messages_selector);
        put("myagenda",      R.drawable.tab_myagenda_selector);
        put("mydownloads",   R.drawable.tab_mydownloads_selector);
        put("myevent",       R.drawable.tab_myevent_selector);
        put("myphotos",      R.drawable.tab_myphotos_selector);
        put("myschedule",    R.drawable.tab_myschedule_selector);
        put("more",          R.drawable.tab_more_selector);
        put("networking",    R.drawable.tab_networking_selector);
        put("news",          R.drawable.tab_news_selector);
        put("news_social",   R.drawable.tab_news_social_selector);
        put("notes",         R.drawable.tab_notes_selector);
        put("opening",       R.drawable.tab_opening_selector);
        put("photo",         R.drawable.tab_photo_selector);
        put("qrreader",      R.drawable.tab_qrreader_selector);
        put("rate",          R.drawable.tab_rate_selector);
        put("recommendation",R.drawable.tab_recommendation_selector);
        put("register1",     R.drawable.tab_register1_selector);
        put("register2",     R.drawable.tab_register2_selector);
        put("route",         R.drawable.tab_route_selector);
        put("schedule",      R.drawable.tab_schedule_selector);
        put("search",        R.drawable.tab_search_selector);
        put("sector",        R.drawable.tab_sector_selector);
        put("settings",      R.drawable.tab_settings_selector);
        put("share",         R.drawable.tab_share_selector);
        put("share2",        R.drawable.tab_share2_selector);
        put("snapshot",      R.drawable.tab_snapshot_selector);
        put("social",        R.drawable.tab_social_selector);
        put("speakers",      R.drawable.tab_speakers_selector);
        put("ticket",        R.drawable.tab_ticket_selector);
        put("travel",        R.drawable.tab_travel_selector);
        put("travel_accom",  R.drawable.tab_travel_accom_selector);
        put("topic",         R.drawable.tab_topic_selector);
        put("twitter",       R.drawable.tab_twitter_selector);
        put("upload",        R.drawable.tab_upload_selector);
        put("venue",         R.drawable.tab_venue_selector);
        put("video",         R.drawable.tab_video_selector);
        put("widenetwork",   R.drawable.tab_widenetwork_selector);
        put("workshop",      R.drawable.tab_workshop_selector);
        put("food",          R.drawable.tab_food_selector);
        put("wine",          R.drawable.tab_wine_selector);
        put("product",       R.drawable.tab_product_selector);
    }};


    // Map containing drawable resources for the list icons
    static final Map<String, Integer> LIST_ICONS = new HashMap<String, Integer>() {{
        // Uses the same 67 keys in the same order as TAB_ICONS, each pointing at the list_<key>
        // drawable, so every name with a tab icon also has a list icon. Keep the two tables in
        // step when adding or removing a name.
        put("add",           R.drawable.list_add);
        put("agenda",        R.drawable.list_agenda);
        put("atoz1",         R.drawable.list_atoz1);
        put("atoz2",         R.drawable.list_atoz2);
        put("attendee",      R.drawable.list_attendee);
        put("breakout",      R.drawable.list_breakout);
        put("cityguide",     R.drawable.list_cityguide);
        put("contact",       R.drawable.list_contact);
        put("coupons",       R.drawable.list_coupons);
        put("discussions",   R.drawable.list_discussions);
        put("download",      R.drawable.list_download);
        put("exhibitor",     R.drawable.list_exhibitor);
        put("event",         R.drawable.list_event);
        put("facebook",      R.drawable.list_facebook);
        put("favexhibitor",  R.drawable.list_favexhibitor);
        put("favspeaker",    R.drawable.list_favspeaker);
        put("favourites",    R.drawable.list_favourites);
        put("faq",           R.drawable.list_faq);
        put("featured",      R.drawable.list_featured);
        put("feedback",      R.drawable.list_feedback);
        put("flag",          R.drawable.list_flag);
        put("floorplan",     R.drawable.list_floorplan);
        put("home",          R.drawable.list_home);
        put("info",          R.drawable.list_info);
        put("linkedin",      R.drawable.list_linkedin);
        put("maps",          R.drawable.list_maps);
        put("messages",      R.drawable.list_messages);
        put("myagenda",      R.drawable.list_myagenda);
        put("mydownloads",   R.drawable.list_mydownloads);
        put("myevent",       R.drawable.list_myevent);
        put("myphotos",      R.drawable.list_myphotos);
        put("myschedule",    R.drawable.list_myschedule);
        put("more",          R.drawable.list_more);
        put("networking",    R.drawable.list_networking);
        put("news",          R.drawable.list_news);
        put("news_social",   R.drawable.list_news_social);
        put("notes",         R.drawable.list_notes);
        put("opening",       R.drawable.list_opening);
        put("photo",         R.drawable.list_photo);
        put("qrreader",      R.drawable.list_qrreader);
        put("rate",          R.drawable.list_rate);
        put("recommendation",R.drawable.list_recommendation);
        put("register1",     R.drawable.list_register1);
        put("register2",     R.drawable.list_register2);
        put("route",         R.drawable.list_route);
        put("schedule",      R.drawable.list_schedule);
        put("search",        R.drawable.list_search);
        put("sector",        R.drawable.list_sector);
        put("settings",      R.drawable.list_settings);
        put("share",         R.drawable.list_share);
        put("share2",        R.drawable.list_share2);
        put("snapshot",      R.drawable.list_snapshot);
        put("social",        R.drawable.list_social);
        put("speakers",      R.drawable.list_speakers);
        put("ticket",        R.drawable.list_ticket);
        put("travel",        R.drawable.list_travel);
        put("travel_accom",  R.drawable.list_travel_accom);
        put("topic",         R.drawable.list_topic);
        put("twitter",       R.drawable.list_twitter);
        put("upload",        R.drawable.list_upload);
        put("venue",         R.drawable.list_venue);
        put("video",         R.drawable.list_video);
        put("widenetwork",   R.drawable.list_widenetwork);
        put("workshop",      R.drawable.list_workshop);
        put("food",          R.drawable.list_food);
        put("wine",          R.drawable.list_wine);
        put("product",       R.drawable.list_product);
    }};

    /**
     * Returns a drawable ID for the pair, trying up to two field names on R.drawable in turn. For
     * namespace "event" and key "home" it first looks for a field named event_home. If that is
     * absent, it reads the packaged_icon_set string, call it S, and looks for S_home. If that is
     * absent too, it logs a warning and returns grid_icon_default. A null namespace or key is
     * concatenated as the text "null", so it simply fails to match.
     */
    public static int getGridIcon(Context context, String namespace, String key) {
        // First try to load the requested resource by field name
        try {
            // getField finds only public fields, and getInt(null) works because the R constants
            // are static. An IllegalAccessException here jumps to the outer catch, which skips the
            // packaged-set attempt and goes straight to the default.
            return R.drawable.class.getField(namespace + "_" + key).getInt(null);
        } catch (NoSuchFieldException ignored) {
            // If it does not exist try the packaged icon set
            try {
                // The fallback name takes its prefix from string resources rather than from the
                // namespace, so every namespace shares one fallback set. Both of its exceptions
                // are swallowed, and control falls through to the default.
                return R.drawable.class.getField(context.getString(R.string.packaged_icon_set) + "_" + key).getInt(null);
            } catch (NoSuchFieldException ignoredFallback) {
            } catch (IllegalAccessException ignoredFallback) {
            }
        } catch (IllegalAccessException ignored) {
        }

        // If all else fails return the default grid icon
        Log.w("AlleRio", "Resource " + namespace + "_" + key + " not available!");
        // Reached only when both lookups have failed. The warning above names just the first field
        // tried, not the fallback one.
        return R.drawable.grid_icon_default;
    }


}
