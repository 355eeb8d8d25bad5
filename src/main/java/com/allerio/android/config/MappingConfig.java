/*
 * Parses venue, background and floor-plan settings from one JSON object passed to BaseConfig under
 * the key "mapping". fromJSON walks three optional sub-objects (venue, mainBackground and navFile)
 * plus a few top-level flags and labels, and the getters return the stored values. Two methods
 * derive values: getBackgroundImageUrl picks one of two stored URLs, and getFormattedAddress joins
 * the address parts into one multi-line string.
 */
package com.allerio.android.config;

import org.json.JSONObject;

public class MappingConfig extends BaseConfig {
    
    private String venueName;
    private String venueTelephone;
    private String venueTelephone2;
    private String venueFax;
    private String venueEmail;
    private String venueWeb;
    private String venueAddress1;
    private String venueAddress2;
    private String venueAddress3;
    private String venueTown;
    private String venueCounty;
    private String venueCountry;
    private String venuePostCode;
    private String venueThumbUrl;
    
    private String backgroundImageUrl_high;
    private String backgroundImageUrl_medium;

    private String androidMappingNavFile;
    private String androidMappingNavFileMd5;
    private String androidMappingNavFileId;
    private boolean interactiveMapsAvailable = false;
    private boolean staticMapsAvailable = false;

    private String interactiveMappingLabel;
    private String staticMappingLabel;
    private String venueLabel;
    

    public MappingConfig(JSONObject json) {
        super("mapping", json);
        fromJSON(json);
    }

    public void fromJSON(JSONObject json) {
        // One variable is reused for each top-level sub-object in turn. When a sub-object, or a
        // nested contact, address or country object, is missing, its fields are not assigned and
        // keep their current value, which is null on the first parse.
        JSONObject seg;

        seg = json.optJSONObject("venue");
        if (seg != null) {
            venueName = optString(seg, "name");
            venueThumbUrl = optString(seg, "imageUrl");
            
            JSONObject contact = seg.optJSONObject("contact");
            if (contact != null) {
                venueTelephone = optString(contact, "telephone");
                venueTelephone2= optString(contact, "telephone2");
                venueFax       = optString(contact, "fax");
                venueEmail     = optString(contact, "email");
                venueWeb       = optString(contact, "www");
            }
            
            JSONObject address = seg.optJSONObject("address");
            if (address != null) {
                venueAddress1 = optString(address, "address1");
                venueAddress2 = optString(address, "address2");
                venueAddress3 = optString(address, "address3");
                venueTown     = optString(address, "town");
                venueCounty   = optString(address, "county");
                venuePostCode = optString(address, "postCode");
                
                // The country is itself an object, and only its name is kept.
                JSONObject country = address.optJSONObject("country");
                if (country != null) {
                    venueCountry  = optString(country, "name");
                }
            }
        }
        
        seg = json.optJSONObject("mainBackground");
        if (seg != null) {
            backgroundImageUrl_high   = optString(seg, "androidHDPIUrl");
            backgroundImageUrl_medium = optString(seg, "androidMDPIUrl");
        }

        seg = json.optJSONObject("navFile");
        if (seg != null) {
            // The file name, id and md5Hash are stored as strings for the caller. Nothing here
            // loads the file or checks the hash.
            androidMappingNavFile = optString(seg, "name");
            androidMappingNavFileId = optString(seg, "id");
            androidMappingNavFileMd5 = optString(seg, "md5Hash");
        }

        // Both flags read false when their key is missing, matching the field initializers.
        interactiveMapsAvailable = json.optBoolean("enableInteractiveFloorplans", false);
        staticMapsAvailable = json.optBoolean("enableStaticMaps", false);
        interactiveMappingLabel = optString(json, "interactiveMappingLabel");
        staticMappingLabel = optString(json, "staticMappingLabel");
        venueLabel = optString(json, "venueLabel");
    }

    public String getVenueName() {
        return venueName;
    }

    public String getVenueTelephone() {
        return venueTelephone;
    }

    public String getVenueTelephone2() {
        return venueTelephone2;
    }

    public String getVenueFax() {
        return venueFax;
    }

    public String getVenueEmail() {
        return venueEmail;
    }

    public String getVenueWeb() {
        return venueWeb;
    }

    public String getVenueAddress1() {
        return venueAddress1;
    }

    public String getVenueAddress2() {
        return venueAddress2;
    }

    public String getVenueAddress3() {
        return venueAddress3;
    }

    public String getVenueTown() {
        return venueTown;
    }

    public String getVenueCounty() {
        return venueCounty;
    }

    public String getVenueCountry() {
        return venueCountry;
    }

    public String getVenuePostCode() {
        return venuePostCode;
    }

    public String getVenueThumbUrl() {
        return venueThumbUrl;
    }

    public String getAndroidMappingNavFile() {
        return androidMappingNavFile;
    }

    public String getAndroidMappingNavFileMd5() {
        return androidMappingNavFileMd5;
    }
    
    public String getAndroidMappingNavFileId() {
        return androidMappingNavFileId;
    }
    public boolean isInteractiveMapsAvailable() {
        return interactiveMapsAvailable;
    }
    
    public boolean isStaticMapsAvailable() {
        return staticMapsAvailable;
    }
    
    
    /**
     * true picks the HDPI URL and false the MDPI one. Either may be null if mainBackground was
     * absent.
     */
    public String getBackgroundImageUrl(boolean isHigh) {
        return isHigh ? backgroundImageUrl_high : backgroundImageUrl_medium;
    }
    
    /**
     * Appends each non-null part followed by a newline, with country last and no newline after it.
     * Only null parts are skipped, so an empty string still adds a blank line. With address1 "A",
     * town "T" and all other parts null, the result is "A\nT\n". With every part null it is the
     * empty string.
     */
    public String getFormattedAddress() {
        String s = "";
        s += (venueAddress1 != null ? venueAddress1 + "\n" : "");
        s += (venueAddress2 != null ? venueAddress2 + "\n" : "");
        s += (venueAddress3 != null ? venueAddress3 + "\n" : "");
        s += (venueTown     != null ? venueTown + "\n" : "");
        s += (venueCounty   != null ? venueCounty + "\n" : "");
        s += (venuePostCode != null ? venuePostCode + "\n" : "");
        s += (venueCountry  != null ? venueCountry : "");
        return s;
    }
    
    

}
