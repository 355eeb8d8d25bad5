/*
 * Declares the "tracks" entity: a fixed attribute schema handed to the EGEntity constructor,
 * field-name constants that extend CommonFields, and a factory that returns a blank Track with the
 * same schema.
 */
package com.allerio.android.model;

import com.allerio.android.db.EGAttribute;
import com.allerio.android.db.EGAttributeEmbedded;
import com.allerio.android.db.EGAttributeReference;
import com.allerio.android.db.EGEntity;

public class Track extends EGEntity {
    public static String ENTITY_NAME = "tracks";

    /**
     * Schema shared by every Track: name, colour and priority use the TrackFields keys, the icon
     * is embedded with the ICON_ATTRS sub-schema, and createdBy/modifiedBy are references built
     * with USERNAME.
     */
    protected static final EGAttribute[] ATTRS = {
            new EGAttribute(TrackFields.NAME, EGAttribute.Type.STRING, true),
            new EGAttribute(TrackFields.COLOUR, EGAttribute.Type.STRING),
            new EGAttribute(TrackFields.PRIORITY, EGAttribute.Type.LONG),
            new EGAttributeEmbedded(TrackFields.ICON, ICON_ATTRS),
            new EGAttributeReference("createdBy", USERNAME),
            new EGAttributeReference("modifiedBy", USERNAME),
            new EGAttribute("createdDate", EGAttribute.Type.DATE),
            new EGAttribute("modifiedDate", EGAttribute.Type.DATE),
            new EGAttribute("_id", EGAttribute.Type.STRING),
    };

    public static interface TrackFields extends EGEntity.CommonFields {
        public static final String NAME = "name";
        public static final String COLOUR = "colour";
        public static final String PRIORITY = "priority";
        public static final String ICON= "icon";
    }

    public Track() {
        super(ENTITY_NAME, ATTRS);
    }

    @Override
    public EGEntity createInstance() {
        return new Track();
    }
}
